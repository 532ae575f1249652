/*
 * Turns a file chooser's selection into a small molecule preview: each new path is counted on a
 * background thread, and the Swing event thread then shows record 0 with first/prev/next/last
 * controls and an "n/total" counter. The worker and the UI share molImporter, molPos, maxMolecules
 * and moleculeFilePath, and UI changes from the worker are posted with invokeLater. Holding prev
 * or next drives a timer that keeps stepping, with a shorter delay on each step. The checkbox
 * either hides the preview or replays the last selection event to rebuild it.
 */
package beldetia.alchemist.utils;

import beldetia.alchemist.AlchemistError;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * <p>Title: Alchemist mview accessory</p>
 *
 * <p>Description: This class is a custom JFileChooser accessory, that lets
 * you preview molfiles.</p>
 */
public class AlchemistMViewAccessory extends JPanel implements PropertyChangeListener
{
	private static final long serialVersionUID = -5123713451624419144L;

	private JCheckBox chkPreview = null;

	private JPanel    mainPanel = null;

	private SimpleAlchemistMoleculeView view = null;

	/**
	 * Most recent loader thread; interrupted when another file is selected so an older count can
	 * stop early.
	 */
	private Thread     thread;
	
	/**
	 * Reader for the file being previewed; the loader thread replaces it and showView seeks in it
	 * for each record shown.
	 */
	private MolImporter molImporter = new MolImporter();

	/**
	 * Path of the last file loaded, compared ignoring case; clearing it lets the same path load
	 * again.
	 */
	private String lastFileName = new String("");

	private JPanel    containerPanel = null;

	private JLabel    statusLabel = null;

	/**
	 * Last selection-change event seen, replayed when the preview checkbox is ticked again.
	 */
	private PropertyChangeEvent lastEvent = null;

	private JPanel    controlPanel = null;

	private JLabel    prevLabel = null;

	private JLabel    nextLabel = null;

	private JLabel    firstLabel = null;

	private JLabel    lastLabel = null;

	private JLabel    countLabel = null;

	/**
	 * Zero-based index of the shown record, kept within 0..maxMolecules-1 by the enabled state of
	 * the navigation labels; set to -1 while a new file loads.
	 */
	private int       molPos;

	/**
	 * Record count from getMolCount, which returns -1 after an interruption or I/O error.
	 */
	private int       maxMolecules = 0;

	private String    moleculeFilePath = null;

    private static final int AUTO_CHANGE_DISABLED = 0;

    private static final int AUTO_CHANGE_BACKWARD = -1;

    private static final int AUTO_CHANGE_FORWARD  = 1;

    /**
     * Step direction for the auto-change timer; a mouse press sets it and the release resets it to
     * disabled.
     */
    private int autoChangeMode;

    /**
     * Set when the timer has stepped during a press, so the click that follows the release does
     * not step a second time.
     */
    private boolean notClick;

    /**
     * Timer ticks since the button was pressed; each tick shortens the next delay.
     */
    private int delayCount;

    private static final int MOLECULE_AUTO_CHANGE_STARTDELAY = 800;

    /**
     * Largest amount taken off the 800 ms start delay, which gives a floor of 200 ms.
     */
    private int MOLECULE_AUTO_CHANGE_DELAY_MOD = 600;

    private static String loading = "Loading";

    private static String cantShow = "Can't show";

    /**
     * Fires first after 800 ms, then each tick sets the next delay to 800 - 30 * ticks, down to a
     * floor of 200 ms: tick 1 gives 770 ms, tick 10 gives 500 ms, and from tick 20 on (30 * 20 =
     * 600) it stays at 200 ms.
     */
    private Timer autoChangeTimer = new Timer(MOLECULE_AUTO_CHANGE_STARTDELAY,
            new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                	autoChangeTimer.stop();
                    notClick = true;
                    delayCount++;
                    int nDelay = (delayCount * 30) > MOLECULE_AUTO_CHANGE_DELAY_MOD
                                ? MOLECULE_AUTO_CHANGE_STARTDELAY -
                                  MOLECULE_AUTO_CHANGE_DELAY_MOD
                                : MOLECULE_AUTO_CHANGE_STARTDELAY -
                                  (delayCount * 30);

                    // restart() below starts from the initial delay, so the shorter value takes
                    // effect on the next tick.
                    autoChangeTimer.setInitialDelay(nDelay);
                    if (autoChangeMode != AUTO_CHANGE_DISABLED)
                    {
                        if (autoChangeMode == AUTO_CHANGE_FORWARD)
                        {
                            nextMolecule();
                        }
                        if (autoChangeMode == AUTO_CHANGE_BACKWARD)
                        {
                            prevMolecule();
                        }
                        autoChangeTimer.restart();
                    }
                    else
                    {
                      // Release already stopped the timer; this clears the count if a tick still
                      // arrives with the mode disabled.
                      delayCount = 0;
                    }
                }
            });

	/**
	 * Creates an accessory to be added in the JFileChooser argument
	 * @param fc The filechooser
	 */
	public AlchemistMViewAccessory(JFileChooser fc)
	{
		// Only selected-file changes are acted on; other chooser properties are ignored in
		// propertyChange.
		fc.addPropertyChangeListener(this);
		initialize();
	}

    private void initialize()
    {
    	// view must exist before getPnlMain runs, because getPnlContainer adds it to the layout.
    	view = new SimpleAlchemistMoleculeView(1, 1, false);
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setSize(new Dimension(120, 160));
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        setMaximumSize(new Dimension(110, 130));
        setMinimumSize(new Dimension(110, 130));
        setPreferredSize(new Dimension(120, 160));
        // Building the main panel also creates statusLabel, controlPanel and the navigation
        // labels, which other methods use without null checks.
        add(getPnlMain(), null);
    }

    private JCheckBox getChkPreview()
    {
        if (chkPreview == null)
        {
        	chkPreview = new JCheckBox();
        	chkPreview.setText("Show preview");
        	chkPreview.setMinimumSize(new Dimension(100, 20));
        	chkPreview.setPreferredSize(new Dimension(100, 20));
        	chkPreview.setSelected(true);
            chkPreview.setMaximumSize(new Dimension(120, 20));
            chkPreview.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
				// Unticking only hides the parts. Ticking replays the last event with lastFileName
				// cleared, so propertyChange does not skip the path as unchanged.
				if (!chkPreview.isSelected()) {
					view.setVisible(false);
					statusLabel.setVisible(false);
					controlPanel.setVisible(false);
				} else {
					if (lastEvent != null) {
						lastFileName = "";
						propertyChange(lastEvent);
					}
				}
            }
        });
        }
        return chkPreview;
    }

    private JPanel getPnlMain()
    {
        if (mainPanel == null)
        {
        	mainPanel = new JPanel();
        	mainPanel.setLayout(new BorderLayout());
            mainPanel.setMaximumSize(new Dimension(110, 150));
            mainPanel.setMinimumSize(new Dimension(110, 150));
            mainPanel.setPreferredSize(new Dimension(110, 150));
            mainPanel.add(getChkPreview(), BorderLayout.SOUTH);
            mainPanel.setAlignmentY(1);
            mainPanel.setAlignmentX(1);
            mainPanel.add(getPnlContainer(), BorderLayout.CENTER);
        }
        return mainPanel;
    }

    /**
     * Seeks to molPos, reads that record's primary molecule and sets the navigation state from the
     * position. For example, with 3 records and molPos 2, prev and first are enabled, next and
     * last are disabled, and the counter reads "3/3". Any exception from the seek or read goes to
     * error().
     */
    private void showView()
    {
    	try
    	{
    		view.setVisible(true);
    		statusLabel.setVisible(false);
    		controlPanel.setVisible(true);
    		molImporter.seekRecord(molPos, null);
    		view.setMolecule(0, 0, molImporter.nextDoc().getPrimaryMolecule());
    		prevLabel.setEnabled(molPos != 0);
    		nextLabel.setEnabled(molPos != maxMolecules - 1);
    		firstLabel.setEnabled(prevLabel.isEnabled());
    		lastLabel.setEnabled(nextLabel.isEnabled());
    		countLabel.setText((molPos + 1) + "/" + maxMolecules);
    		containerPanel.updateUI();
    	}
    	catch(Exception ex)
    	{
    		error();
    	}
    }

    /**
     * A null file still updates lastEvent but loads nothing, and the same path (ignoring case) is
     * not reloaded. Any other path interrupts the previous loader, shows the "Loading" status and
     * starts a new worker.
     */
    public void propertyChange(PropertyChangeEvent e) {
        String prop = e.getPropertyName();
        if (prop.equals(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY)) {
            lastEvent = e;
            File newFile = (File) e.getNewValue();
			if (newFile != null) {
				moleculeFilePath = newFile.getAbsolutePath();
				if (!moleculeFilePath.equalsIgnoreCase(lastFileName)) {
					lastFileName = moleculeFilePath;
					// -1 marks that no record of the new file is shown yet.
					molPos = -1;
					if (thread != null)
					{
				        thread.interrupt();
					}
					view.setVisible(false);
					view.clear();
					statusLabel.setText(loading);
					statusLabel.setVisible(true);
					controlPanel.setVisible(false);
				    // The worker reads moleculeFilePath and the checkbox when it runs, not when it
				    // is created.
				    thread = new Thread(
				        new Runnable()
				        {
						    public void run()
						    {
							    if (moleculeFilePath != null)
							    {
							    	if (chkPreview.isSelected())
							    	{
							    		try
							    		{
							    			// Closes the previous file's importer before a new one
							    			// takes its place.
							    			close();
							    			molImporter = new MolImporter();
								    		molImporter.setFileName(moleculeFilePath);
									    	// Counting uses a separate importer, so this one stays
									    	// at its start; 0 means an empty file and -1 means an
									    	// interruption or read error.
									    	maxMolecules = getMolCount(moleculeFilePath);
									    	if (maxMolecules > 0)
									    	{
								                // Showing the first record is posted to the event
								                // thread because it touches Swing components.
								                SwingUtilities.invokeLater(new Runnable()
								                {
								                    public void run()
								                    {
												    	molPos = 0;
												    	statusLabel.setVisible(false);
												    	showView();
												    	AlchemistMViewAccessory.this.repaint();	            	
								                    }
								                });
									    	}
									    	else if (!Thread.currentThread().isInterrupted())
									    	{
									    		error();
									    	}
							    		}
							    		catch (Exception ex)
							    		{
							    			// Exceptions raised after an interruption are dropped
							    			// without showing the error state.
							    			if (Thread.currentThread().isInterrupted()) return;
							    			thread.interrupt();
							    			error();
							    		}
							    	}
							    }
						    }
						});
				    // Runs just below normal priority so counting a large file gives way to the
				    // UI.
				    thread.setPriority(Thread.NORM_PRIORITY - 1);
				    thread.start();
				}
			}
        }
    }

	/**
	 * statusLabel sits above the view and the controls sit below it; the label starts hidden with
	 * the "Can't show" text.
	 */
	private JPanel getPnlContainer()
	{
		if (containerPanel == null)
		{
			statusLabel = new JLabel();
			statusLabel.setText(cantShow);
			statusLabel.setHorizontalTextPosition(SwingConstants.CENTER);
			statusLabel.setHorizontalAlignment(SwingConstants.CENTER);
			statusLabel.setFont(new java.awt.Font("MS Sans Serif", java.awt.Font.BOLD, 11));
			statusLabel.setOpaque(false);
			statusLabel.setVisible(false);
			containerPanel = new JPanel();
			containerPanel.setLayout(new BorderLayout());
			containerPanel.setBorder(BorderFactory.createCompoundBorder(
												BorderFactory.createLineBorder(Color.gray, 1),
												BorderFactory.createEmptyBorder(2, 2, 2, 2)));
			containerPanel.setBackground(Color.white);
			containerPanel.setPreferredSize(new Dimension(106, 126));
			containerPanel.add(view, BorderLayout.CENTER);
			containerPanel.add(statusLabel, BorderLayout.NORTH);						
			containerPanel.add(getPnlButtons(), BorderLayout.SOUTH);
		}
		return containerPanel;
	}

    /**
     * Hidden until a file loads; glue on both sides centres the five controls.
     */
    private JPanel getPnlButtons()
    {
        if (controlPanel == null)
        {
        	controlPanel = new JPanel();
        	controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.X_AXIS));
        	controlPanel.setOpaque(false);
        	controlPanel.setVisible(false);
        	controlPanel.add(Box.createHorizontalGlue());
        	controlPanel.add(getFirstLabel());
        	controlPanel.add(getPrevLabel());
        	controlPanel.add(getCountLabel());
        	controlPanel.add(getNextLabel());
        	controlPanel.add(getLastLabel());
        	controlPanel.add(Box.createHorizontalGlue());
        }
        return controlPanel;
    }

    private JLabel getFirstLabel()
    {
        if (firstLabel == null)
        {
        	firstLabel = new JLabel();
        	firstLabel.setIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/first.gif")));
        	firstLabel.setDisabledIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/first_disabled.gif")));
        	firstLabel.setOpaque(false);
        	firstLabel.setAlignmentX(0.5f);
        	firstLabel.addMouseListener(new MouseAdapter() {
    			public void mouseClicked(MouseEvent e) {
        			// The enabled state set by showView is the only bound check; a click on a
        			// disabled label does nothing.
        			if (firstLabel.isEnabled())
            		{
    					molPos = 0;
                    	showView();
            		}
    			}
        	});
        }
        return firstLabel;
    }

    private JLabel getPrevLabel() 
    {
        if (prevLabel == null)
        {
        	prevLabel = new JLabel();
        	prevLabel.setIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/prev.gif")));
        	prevLabel.setDisabledIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/prev_disabled.gif")));
        	prevLabel.setOpaque(false);
        	prevLabel.setAlignmentX(0.5f);
        	prevLabel.addMouseListener(new MouseAdapter() {
                // Press and release only drive the timer. For a press shorter than 800 ms no tick
                // happens, notClick stays false, and the following click steps once. For a longer
                // hold the ticks do the stepping, and the click only resets notClick.
                public void mousePressed(MouseEvent e)
                {
                    autoChangeMode = AUTO_CHANGE_BACKWARD;
                    autoChangeTimer.start();
                }

                public void mouseReleased(MouseEvent e)
                {
                    autoChangeMode = AUTO_CHANGE_DISABLED;
                    autoChangeTimer.stop();
                    delayCount = 0;
                }

                public void mouseClicked(MouseEvent e)
                {
                    if (!notClick)
                    {
                    	prevMolecule();
                    }
                    notClick = false;
                }
        	});
        }
        return prevLabel;
    }

    private JLabel getNextLabel() 
    {
        if (nextLabel == null)
        {
        	nextLabel = new JLabel();
        	nextLabel.setIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/next.gif")));
        	nextLabel.setDisabledIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/next_disabled.gif")));
        	nextLabel.setOpaque(false);
        	nextLabel.setAlignmentX(0.5f);
        	nextLabel.addMouseListener(new MouseAdapter() {
                // Same press, release and click scheme as the prev label, stepping forward.
                public void mousePressed(MouseEvent e)
                {
                	autoChangeMode = AUTO_CHANGE_FORWARD;
                	autoChangeTimer.start();
                }

                public void mouseReleased(MouseEvent e)
                {
                    autoChangeMode = AUTO_CHANGE_DISABLED;
                    autoChangeTimer.stop();
                    delayCount = 0;
                }

                public void mouseClicked(MouseEvent e)
                {
                	if (!notClick)
                	{
                		nextMolecule();
                	}
                	notClick = false;
                }
        	});
        }
        return nextLabel;
    }

	/**
	 * The guard relies on showView disabling next at the last index, which keeps molPos below
	 * maxMolecules.
	 */
	private void nextMolecule()
	{
		if (nextLabel.isEnabled())
		{
			molPos++;
			showView();
		}
	}

	/**
	 * The guard relies on showView disabling prev at index 0, which keeps molPos at 0 or above.
	 */
	private void prevMolecule()
	{
		if (prevLabel.isEnabled())
		{
			molPos--;
			showView();
		}
	}

    private JLabel getLastLabel() 
    {
        if (lastLabel == null)
        {
        	lastLabel = new JLabel();
        	lastLabel.setIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/last.gif")));
        	lastLabel.setDisabledIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/last_disabled.gif")));
        	lastLabel.setOpaque(false);
        	lastLabel.setAlignmentX(0.5f);
        	lastLabel.addMouseListener(new MouseAdapter() {
    			public void mouseClicked(MouseEvent e) {
        			if (lastLabel.isEnabled())
            		{
    					// With maxMolecules at 5 this shows index 4, displayed as "5/5".
    					molPos = maxMolecules - 1;
                    	showView();
            		}
    			}
        	});
        }
        return lastLabel;
    }

    private JLabel getCountLabel() 
    {
        if (countLabel == null)
        {
        	// Shows "0/0" until the first call to showView.
        	countLabel = new JLabel("0/0");
        	countLabel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
        }
        return countLabel;
    }

    /**
     * Runs on the event thread and also closes the importer, but leaves lastFileName as it is, so
     * reselecting the same path will not reload it unless forceMoleculeReload is called first.
     */
    public void clear()
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
            	view.clear();
            	view.setVisible(false);
				statusLabel.setVisible(false);
				controlPanel.setVisible(false);
				close();
            }
        });
    }

    /**
     * Called from both the worker and the event thread; an IOException is reported through
     * AlchemistError.showError and not rethrown.
     */
    public void close()
    {
		try
		{
	    	molImporter.close();
		}
		catch (IOException ex)
		{
			AlchemistError.showError(ex);
		}
    }

    /**
     * Counts records by skipping them one by one in a throwaway importer, checking for
     * interruption after each skip. For example, 3 records with no interruption return 3, while an
     * interruption or IOException returns -1. The finally block closes the importer in every case.
     */
    private int getMolCount(String moleculeFilePath) throws MolFormatException, IOException
    {
    	int nCount = 0;
    	MolImporter molImporter = new MolImporter();
   		molImporter.setFileName(moleculeFilePath);
   		boolean bInterrupt = false;
    	try
    	{
    		while (molImporter.skipRecord() && !bInterrupt)
    		{
    			bInterrupt = Thread.currentThread().isInterrupted();
    			nCount++;
    		}
    	}
    	catch (IOException ex)
    	{
    		bInterrupt = true;
    	}
    	finally
    	{
    		molImporter.close();
    	}
    	return bInterrupt ? -1 : nCount;
    }

	/**
	 * Posted with invokeLater so the worker thread can call it; it resets the preview to the
	 * "Can't show" state and closes the current importer.
	 */
	private void error()
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				view.clear();
				view.setVisible(false);
				statusLabel.setText(cantShow);
				statusLabel.setVisible(true);
		    	controlPanel.setVisible(false);
				AlchemistMViewAccessory.this.repaint();
		    	close();
			}
		});
	}

	/**
	 * Takes effect only on the next selection event; the next event, even for the same path, then
	 * starts a full reload.
	 */
	public void forceMoleculeReload()
	{
		lastFileName = "";
	}

}
