/*
 * Shows a preview of the molecules in the file currently selected in a JFileChooser, as a panel
 * attached to that chooser. Each selected-file change starts a background thread that opens the
 * file with a shared MolImporter and counts its records. It then hands back to the Swing event
 * thread, which seeks to the record at molPos and passes its primary molecule to a pluggable
 * MoleculeView. Navigation labels move molPos and fire "molPosition" property changes. Holding the
 * previous or next label down drives a timer that repeats the step, faster each time. When loading
 * fails, the view is replaced by a "no preview" status label and the importer is closed.
 */
package beldetia.marvin.common.swing;

import beldetia.formats.MolImporter;
import beldetia.marvin.MolPrinter;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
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
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class MoleculeViewAccessory extends JPanel
               implements PropertyChangeListener {
    
    private static final long serialVersionUID = -5123713451624419144L;

    private JCheckBox chkPreview = null; 
    private JPanel mainPanel = null;
    /**
     * The view is supplied once at construction and is never replaced; viewComponent is the
     * component taken from it in getPnlContainer.
     */
    private MoleculeView view = null;
    private Component viewComponent = null;

    /**
     * The most recently started loader thread; a new selection interrupts it before another one is
     * started.
     */
    private Thread thread;
    /**
     * Shared by the loader thread, which replaces it and counts records, and the event thread,
     * which reads records in showView; close() acts on whichever instance is current.
     */
    private MolImporter molImporter = new MolImporter();
    /**
     * Absolute path of the last handled selection, compared case-insensitively so repeated events
     * for the same file do not reload it; setting it to "" forces the next event through.
     */
    private String lastFileName = new String("");

    private JPanel containerPanel = null;
    private JLabel statusLabel = null;
    /**
     * The latest selected-file event, kept so it can be replayed when the preview checkbox is
     * ticked again.
     */
    private PropertyChangeEvent lastEvent = null;

    private JPanel controlPanel = null;
    private JLabel prevLabel = null;
    private JLabel nextLabel = null;
    private JLabel firstLabel = null;
    private JLabel lastLabel = null;
    private JLabel countLabel = null;

    /**
     * Zero-based index of the displayed record; set to -1 while a file is loading and kept in
     * 0..maxMolecules-1 once a record is shown.
     */
    private int molPos;
    /**
     * Record count from getMolCount; it becomes -1 when counting failed or was interrupted, and 0
     * for an empty file, and both of these end in error().
     */
    private int maxMolecules = 0;
    private String moleculeFilePath = null;

    /**
     * Direction of the press-and-hold stepping: set to forward or backward on mouse press and back
     * to disabled on release.
     */
    private static final int AUTO_CHANGE_DISABLED = 0;
    private static final int AUTO_CHANGE_BACKWARD = -1;
    private static final int AUTO_CHANGE_FORWARD = 1;

    private int autoChangeMode;
    /**
     * Set once the timer has stepped during a press, so the mouseClicked that follows the release
     * does not step a second time; that click clears it again.
     */
    private boolean notClick;
    /**
     * Number of timer firings during the current press, used to shorten the next delay; reset to 0
     * on release.
     */
    private int delayCount;

    /**
     * The first repeat waits 800 ms, and each later firing waits 30 ms less, down to a floor of
     * 800 - 600 = 200 ms.
     */
    private static final int MOLECULE_AUTO_CHANGE_STARTDELAY = 800;
    private int MOLECULE_AUTO_CHANGE_DELAY_MOD = 600;
    
    private static String loading = "Loading";
    private static String cantShow = "<html>No preview<br>available";
    
    /**
     * The timer is stopped and then restarted on each tick so that the newly set initial delay
     * applies to the next firing.
     */
    private Timer autoChangeTimer = new Timer(MOLECULE_AUTO_CHANGE_STARTDELAY, new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            autoChangeTimer.stop();
            notClick = true;
            delayCount++;
            int iDelay;
            
            // Example: at delayCount 5, 150 is not above 600, so the delay is 800 - 150 = 650 ms;
            // at delayCount 21, 630 is above 600, so the delay is the 200 ms floor.
            iDelay = (delayCount * 30) > MOLECULE_AUTO_CHANGE_DELAY_MOD ?
                MOLECULE_AUTO_CHANGE_STARTDELAY - MOLECULE_AUTO_CHANGE_DELAY_MOD :
                    MOLECULE_AUTO_CHANGE_STARTDELAY - (delayCount * 30);
            autoChangeTimer.setInitialDelay(iDelay);
            // If the button was released between firings, the mode is already disabled, so no step
            // is made and the counter is reset.
            if (autoChangeMode != AUTO_CHANGE_DISABLED) {
                if (autoChangeMode == AUTO_CHANGE_FORWARD)
                    nextMolecule();
                if (autoChangeMode == AUTO_CHANGE_BACKWARD)
                    prevMolecule();
                autoChangeTimer.restart();
            } else delayCount = 0;
        }
    });

    /**
     * Uses the built-in MolPrinter-based view.
     */
    public MoleculeViewAccessory(JFileChooser chooser) {
        this(chooser, new DefaultMoleucleView());
    }
        
    /**
     * Registers on the chooser so that its property changes reach propertyChange, then builds the
     * whole component tree, so every panel and label exists once construction returns.
     */
    public MoleculeViewAccessory(JFileChooser chooser, MoleculeView v) {
        super();
        this.view = v;
        chooser.addPropertyChangeListener(this);
        initialize();
    }

    private void initialize() {
        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS)); 
        this.setSize(new Dimension(120, 160));
        this.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        this.setMaximumSize(new Dimension(110, 130));
        this.setMinimumSize(new Dimension(110, 130));
        this.setPreferredSize(new Dimension(120, 160));
        this.add(getPnlMain(), null);
    }

    /**
     * Unticking the box hides the view, the status label and the controls. Ticking it again clears
     * lastFileName, so that replaying lastEvent passes the same-file check and reloads the file.
     */
    private JCheckBox getChkPreview() {
        if (chkPreview == null) {
            chkPreview = new JCheckBox();
            chkPreview.setText("Show preview");
            chkPreview.setMinimumSize(new Dimension(100, 20));
            chkPreview.setPreferredSize(new Dimension(100, 20));
            chkPreview.setSelected(true);
            chkPreview.setMaximumSize(new Dimension(120, 20));
            chkPreview.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (!chkPreview.isSelected()) {
                        viewComponent.setVisible(false);
                        statusLabel.setVisible(false);
                        controlPanel.setVisible(false);
                    } else {
                    // if user already selected a file we should show his
                    // molecule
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

    /**
     * Places the preview checkbox at the bottom and the container holding the view, status label
     * and buttons in the centre.
     */
    private JPanel getPnlMain() {
        if (mainPanel == null) {
            mainPanel = new JPanel();
            mainPanel.setLayout(new BorderLayout());
            mainPanel.setMaximumSize(new Dimension(110, 150));
            mainPanel.setMinimumSize(new Dimension(110, 150));
            mainPanel.setPreferredSize(new Dimension(110, 150));
            mainPanel.add(getChkPreview(), BorderLayout.SOUTH);
            mainPanel.setAlignmentY(JComponent.BOTTOM_ALIGNMENT);
            mainPanel.setAlignmentX(JComponent.RIGHT_ALIGNMENT);
            mainPanel.add(getPnlContainer(), BorderLayout.CENTER);
        }
        return mainPanel;
    }

    /**
     * Runs on the event thread. It seeks the importer to molPos, reads that record and updates
     * which navigation labels are enabled. Example: with maxMolecules 3 and molPos 0, first and
     * previous are disabled, next and last are enabled, and the count reads "1/3". Any exception
     * thrown while seeking or reading switches to the error display.
     */
    private void showView() {
        try {
            viewComponent.setVisible(true);
            statusLabel.setVisible(false);
            controlPanel.setVisible(true);

            molImporter.seekRecord(molPos, null);
            
            view.setMolecule(molImporter.nextDoc().getPrimaryMolecule());
            prevLabel.setEnabled(molPos != 0);
            nextLabel.setEnabled(molPos != maxMolecules - 1);
            firstLabel.setEnabled(prevLabel.isEnabled());
            lastLabel.setEnabled(nextLabel.isEnabled());
            countLabel.setText((molPos + 1) + "/" + maxMolecules);

            // Re-installs the container's look-and-feel delegate, which also revalidates and
            // repaints it after the view and labels have changed.
            containerPanel.updateUI();
            
        } catch (Exception e) {
            error(); 
            return;
        }
    }
    
    /**
     * Reacts only to selected-file changes. A null selection is ignored and leaves the current
     * preview as it is.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        String propertyName = evt.getPropertyName();
        if (JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(propertyName)) {

            lastEvent = evt;
            File selection = (File)evt.getNewValue();

            if (selection != null) {
                moleculeFilePath = selection.getAbsolutePath();
            } else return;

            if (moleculeFilePath.equalsIgnoreCase(lastFileName)) return;
            lastFileName = moleculeFilePath;

            // -1 marks that no record is shown, so the loader later fires "molPosition" from -1 to
            // 0.
            molPos = -1;
            // Interrupting the previous loader makes its count stop early, or its check after
            // counting return, so it does not set maxMolecules for a file that is no longer
            // selected.
            if (thread != null) thread.interrupt();
            viewComponent.setVisible(false);

            view.setMolecule(null);

            // The status reads "Loading" only when preview is enabled; otherwise it is left blank.
            statusLabel.setText(chkPreview.isSelected() ? loading : "");
            statusLabel.setVisible(true);
            controlPanel.setVisible(false);

            // With preview off, nothing is loaded, but the path is already in lastFileName, so
            // ticking the box again relies on clearing it before replaying the event.
            if (!chkPreview.isSelected() || moleculeFilePath == null) return;
            
            // The loader closes the previous importer, opens the new file and counts its records.
            // A positive count then shows record 0 on the event thread; a zero or -1 count goes to
            // error(), unless the thread was interrupted, in which case it returns silently.
            thread = new Thread(new Runnable() {
                public void run() {
                    if (moleculeFilePath == null || !chkPreview.isSelected())
                        return;
                    try {
                        // Closes the old importer before it is replaced, because close() only
                        // reaches the current instance.
                        close();
                        molImporter = new MolImporter();

                        molImporter.setFileName(moleculeFilePath);

                        // Counting consumes records with skipRecord, which is why showView later
                        // seeks back to a record by its index.
                        int count = getMolCount(moleculeFilePath);
                        if (Thread.currentThread().isInterrupted()) return;
                        maxMolecules = count;

                        if (maxMolecules > 0) {
                            SwingUtilities.invokeLater(new Runnable() {
                                 public void run() {
                                     int mp = molPos;
                                     molPos = 0;
                                     firePropertyChange("molPosition", mp, molPos);
                                     statusLabel.setVisible(false);
                                     showView();
                                     repaint();
                                } 
                            });
                        } else error(); 
                    } catch (Exception e) {
                    	// Exceptions raised after this loader has been interrupted by a newer
                    	// selection are ignored, so they do not overwrite the newer preview with
                    	// the error display.
                    	if (Thread.currentThread().isInterrupted()) return;
                    	thread.interrupt();
                    	MoleculeViewAccessory.this.error();
                    }
                }                 
            });            
            // Runs slightly below normal priority so that counting a large file yields to the user
            // interface.
            thread.setPriority(Thread.NORM_PRIORITY -1);
            thread.start();
        }
    }
    
    /**
     * Puts the status label at the top, the view in the centre and the navigation bar at the
     * bottom. The status starts hidden, holding the "No preview" text.
     */
    private JPanel getPnlContainer() {
        if (containerPanel == null) {

            statusLabel = new JLabel();
            statusLabel.setText(cantShow);
            statusLabel.setHorizontalTextPosition(SwingConstants.CENTER);
            statusLabel.setHorizontalAlignment(SwingConstants.CENTER);
            statusLabel.setFont(new Font("SansSerif", Font.BOLD, 11));
            statusLabel.setOpaque(false);
            statusLabel.setVisible(false);

            containerPanel = new JPanel();
            containerPanel.setLayout(new BorderLayout());
            containerPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Color.gray, 1),
                BorderFactory.createEmptyBorder(2, 2, 2, 2)));
            containerPanel.setBackground(Color.white);
            containerPanel.setPreferredSize(new Dimension(106, 126));

            // The view component is fetched once here; all later show and hide calls act on this
            // same instance.
            viewComponent = view.getViewComponent();
            containerPanel.add(viewComponent, BorderLayout.CENTER);
            containerPanel.add(statusLabel,  BorderLayout.NORTH);
            containerPanel.add(getPnlButtons(), BorderLayout.SOUTH);

        }
        return containerPanel;
    }

    /**
     * Horizontal glue on both sides centres the navigation labels. The bar stays hidden until a
     * record is shown.
     */
    private JPanel getPnlButtons() {
        if (controlPanel == null) {
            controlPanel = new JPanel();
            controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.X_AXIS));
            controlPanel.setOpaque(false);
            controlPanel.setVisible(false);
            
            controlPanel.add(Box.createHorizontalGlue());
            controlPanel.add(this.getFirstLabel());
            controlPanel.add(this.getPrevLabel());
            controlPanel.add(this.getCountLabel());
            controlPanel.add(this.getNextLabel());
            controlPanel.add(this.getLastLabel());
            controlPanel.add(Box.createHorizontalGlue());

        }
        return controlPanel;
    }

    /**
     * Clicks act only while the label is enabled, which showView sets from the current position.
     */
    private JLabel getFirstLabel() {
        if (firstLabel == null) {
            firstLabel = new JLabel();
            firstLabel.setIcon(new ImageIcon(this.getClass().getResource("first.gif")));
            firstLabel.setDisabledIcon(new ImageIcon(this.getClass().getResource("first_disabled.gif")));
            firstLabel.setOpaque(false);
            firstLabel.setAlignmentX(JLabel.CENTER_ALIGNMENT);
            firstLabel.addMouseListener(new MouseAdapter() {   
                    public void mouseClicked(MouseEvent e) {
                        if (firstLabel.isEnabled()) {
                            int mp = molPos;
                            molPos = 0;
                            firePropertyChange("molPosition", mp, molPos);
                            showView();
                        }
                    }
                });
        }
        return firstLabel;
    }
    
    /**
     * A press starts the timer stepping backward, and a release stops it and resets the delay. The
     * click that follows steps once only if the timer never fired during that press.
     */
    private JLabel getPrevLabel() {
        if (prevLabel == null) {
            prevLabel = new JLabel();
            prevLabel.setIcon(new ImageIcon(this.getClass().getResource("prev.gif")));
            prevLabel.setDisabledIcon(new ImageIcon(this.getClass().getResource("prev_disabled.gif")));
            prevLabel.setOpaque(false);
            prevLabel.setAlignmentX(JLabel.CENTER_ALIGNMENT);
            prevLabel.addMouseListener(new MouseAdapter() {   
                    public void mousePressed(MouseEvent e) {
                        autoChangeMode = AUTO_CHANGE_BACKWARD;
                        autoChangeTimer.start();
                    }
                    
                    public void mouseReleased(MouseEvent e) {
                        autoChangeMode = AUTO_CHANGE_DISABLED;
                        autoChangeTimer.stop();
                        delayCount = 0;
                    }

                    public void mouseClicked(MouseEvent e) {
                        if (!notClick) {
                            prevMolecule();
                        }
                        notClick = false;
                    }
                    
                });
        }
        return prevLabel;
    }
    
    /**
     * Mirrors the previous label, but steps forward.
     */
    private JLabel getNextLabel() {
        if (nextLabel == null) {
            nextLabel = new JLabel();
            nextLabel.setIcon(new ImageIcon(this.getClass().getResource("next.gif")));
            nextLabel.setDisabledIcon(new ImageIcon(this.getClass().getResource("next_disabled.gif")));
            nextLabel.setOpaque(false);
            nextLabel.setAlignmentX(JLabel.CENTER_ALIGNMENT);
            nextLabel.addMouseListener(new MouseAdapter() {   
                    public void mousePressed(MouseEvent e) {
                        autoChangeMode = AUTO_CHANGE_FORWARD;
                        autoChangeTimer.start();
                    }
                    
                    public void mouseReleased(MouseEvent e) {
                        autoChangeMode = AUTO_CHANGE_DISABLED;
                        autoChangeTimer.stop();
                        delayCount = 0;
                    }

                    public void mouseClicked(MouseEvent e) {
                        if (!notClick){
                            nextMolecule();
                        }
                        notClick = false;
                    }
                });
        }
        return nextLabel;
    }

    /**
     * The enabled check stops the position at the last record, because showView disables next
     * there. Example: with 3 records at molPos 1, this moves to 2 and shows "3/3", and further
     * timer firings do nothing.
     */
    private void nextMolecule() {
        if (nextLabel.isEnabled()) {
            molPos++;
            firePropertyChange("molPosition", molPos - 1, molPos);
            showView();
        }
    }
    
    /**
     * The enabled check stops the position at 0, because showView disables previous there.
     */
    private void prevMolecule() {
        if (prevLabel.isEnabled()) {
            molPos--;
            firePropertyChange("molPosition", molPos + 1, molPos);
            showView();
        }
    }

    /**
     * Jumps to the last record, maxMolecules - 1, when the label is enabled.
     */
    private JLabel getLastLabel() {
        if (lastLabel == null) {
            lastLabel = new JLabel();
            lastLabel.setIcon(new ImageIcon(this.getClass().getResource("last.gif")));
            lastLabel.setDisabledIcon(new ImageIcon(this.getClass().getResource("last_disabled.gif")));
            lastLabel.setOpaque(false);
            lastLabel.setAlignmentX(JLabel.CENTER_ALIGNMENT);
            lastLabel.addMouseListener(new MouseAdapter() {   
                    public void mouseClicked(MouseEvent e) {
                        if (lastLabel.isEnabled()) {
                            int mp = molPos;
                            molPos = maxMolecules - 1;
                            firePropertyChange("molPosition", mp, molPos);
                            showView();
                        }
                    }
                });
        }
        return lastLabel;
    }

    /**
     * "0/0" is only a placeholder until the first call to showView sets the real count.
     */
    private JLabel getCountLabel() {
        if (countLabel == null) {
            countLabel = new JLabel("0/0");
            countLabel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
        }
        return countLabel;
    }

    /**
     * Runs on the event thread, hiding every part of the preview and closing the importer.
     * lastFileName is kept, so selecting the same file again does not reload it unless
     * forceMoleculeReload is called first.
     */
    public void clear() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                view.setMolecule(null);                
                viewComponent.setVisible(false);
                statusLabel.setVisible(false);
                controlPanel.setVisible(false);
                close();
            }
        });
    }

    /**
     * Called from both the loader thread and the event thread; an IOException raised while closing
     * is passed to handleIOException and goes no further.
     */
    public void close() {
        try {
            molImporter.close();
        } catch (IOException e) {
            handleIOException(e);
        }
    }

    /**
     * Empty by default, so failures to close are dropped unless a subclass overrides this method.
     */
    protected void handleIOException(IOException e) {
    }

    /**
     * Counts records by skipping them one by one until skipRecord returns false. Example: a file
     * with three records gives 3. It returns -1 if the thread was interrupted while counting or an
     * IOException occurred.
     */
    private int getMolCount(String fileName) {
        int count = 0;
        MolImporter importer = molImporter;
        boolean canceled = false;

        try {
            while (importer.skipRecord() && !canceled) {
                canceled = Thread.currentThread().isInterrupted();
                count++;
            }            
        } catch (IOException e) {
            canceled = true;
        }

        return canceled ? -1 : count;
    }

    /**
     * Posted to the event thread so it can be called from the loader. It shows the "No preview
     * available" text in place of the view and closes the importer.
     */
    private void error() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                view.setMolecule(null);
                viewComponent.setVisible(false);
                statusLabel.setText(cantShow);
                statusLabel.setVisible(true);
                controlPanel.setVisible(false);
                repaint();
                close();
            }
        });
    }

    /**
     * Forces a reload of the preview if the same file is selected in the chooser.
     * Call this method to force a reload if you know that the file's content has been changed.   
     */
    public void forceMoleculeReload() {
        lastFileName = "";
    }
    
    /**
     * Paints the molecule with a MolPrinter, scaled to fill the panel.
     */
    private static class DefaultMoleucleView extends JPanel implements MoleculeView {

        private MolPrinter printer = new MolPrinter();
        private Dimension size;
        private Rectangle rect;

        public DefaultMoleucleView() {
            printer.setDispopts((printer.getDispopts() | 0x1000) & ~3 | 1);
            setBackground(Color.white);
            setOpaque(true);
            size = new Dimension();
            rect = new Rectangle();
        }

        @Override
        public void setMolecule(Molecule molecule) {
            Molecule mol = molecule;
            // A molecule of dimension 0 is cleaned on a clone, so the object passed in is left
            // unchanged.
            if (mol != null && mol.getDim() == 0) {
                mol = mol.cloneMolecule();
                mol.clean(2, null);
            }
            printer.setMol(mol);
        }

        public Component getViewComponent() {
            return this;
        }
        
        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            // Paints on a copy of the Graphics so that changes the printer makes do not carry over
            // to the caller's context.
            Graphics g2 = g.create();
            // getSize refills the reused Dimension, and maxScale picks the largest scale at which
            // the molecule fits the panel's current size.
            printer.setScale(printer.maxScale(getSize(size)));
            rect.setSize(size);
            printer.paint(g2, rect);
        }
        
    }
    
    /**
     * Interface to implement if you want define your own 
     * molecule view component for the accessory.
     * <p>Call the ({@link #setMolecule(Molecule)}) method
     * to set the displayed molecule.
     * 
     *
     */
    public interface MoleculeView {
        
        /**
         * Sets the molecule which should be displayed by the
         * accessory.
         * @param m a molecule or <tt>null</tt> if nothing should be displayed.
         */
        void setMolecule(Molecule m);
        
        /**
         * Returns the view's visual component which will be added to the
         * the apllication.
         * @return visual component
         */
        Component getViewComponent();
    }

}
