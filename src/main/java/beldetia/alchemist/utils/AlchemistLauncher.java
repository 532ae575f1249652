package beldetia.alchemist.utils;

import beldetia.alchemist.configbuilder.standardizer.StandardizerConfigBuilderAlchemist;
import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.moleculeeditor.MoleculeFileEditorAlchemist;
import beldetia.alchemist.reactor.ReactorAlchemist;
import beldetia.alchemist.reactor.reactioneditor.ReactionEditorAlchemist;
import beldetia.alchemist.standardizer.StandardizerAlchemist;
import beldetia.alchemist.toxicity.ToxicityViewerAlchemist;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Constructor;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;

public class AlchemistLauncher extends JFrame {

    private static final long serialVersionUID = 3343421093394560591L;
    
    private static final String TITLE = "BeldeTia Alchemist - Launcher";

    /**
     * Holds all launchable classes and their properties.
     */
    private static LaunchableListItem[] launchables = null;
    
    private JPanel pnlContent = null;

	private JScrollPane scrlpLaunchables = null;

	private JList lstLaunchables = null;

	private JPanel pnlMenu = null;

	private JButton buttLaunch = null;

	private JButton buttCancel = null;
    
    /**
     * This is the default constructor
     */
    public AlchemistLauncher() {
        super();
        initialize();
    }
    
    /**
     * Fills up the launchables list with the identifiers of the launchable classes.
     */
    private void loadLauncherProperties() {
        // Requires main to have filled launchables first; constructing the frame any other way
        // throws a NullPointerException here, because the array is still null.
        for (int i = 0; i < launchables.length; i++) {
        	((DefaultListModel) lstLaunchables.getModel()).add(i, launchables[i].getDisplayName());
        }
        // With an empty model nothing can be selected, so Launch is disabled; otherwise the first
        // entry is preselected so Enter or Launch works at once.
        if (lstLaunchables.getModel().getSize() > 0) {
            lstLaunchables.setSelectedIndex(0);
        } else {
        	buttLaunch.setEnabled(false);
        }
    }
    
    /**
     * This method initializes this
     */
    private void initialize() {
        this.setSize(new Dimension(413, 275));
        this.setContentPane(getPnlContent());
        setLocationRelativeTo(null);
        // Closing the window ends the whole JVM, including any component already started from the
        // list.
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setTitle(TITLE);
        // Must run after setContentPane, because getPnlContent is what creates lstLaunchables and
        // buttLaunch that this method fills and disables.
        loadLauncherProperties();
    }

    /**
	 * This method initializes pnlContent	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getPnlContent() {
		if (pnlContent == null) {
			pnlContent = new JPanel();
			pnlContent.setLayout(new BorderLayout());
			pnlContent.add(getScrlpLaunchables(), BorderLayout.CENTER);
			pnlContent.add(getPnlMenu(), BorderLayout.SOUTH);
		}
		return pnlContent;
	}

	/**
	 * This method initializes scrlpLaunchables	
	 * 	
	 * @return javax.swing.JScrollPane	
	 */
	private JScrollPane getScrlpLaunchables() {
		if (scrlpLaunchables == null) {
			scrlpLaunchables = new JScrollPane();
			scrlpLaunchables.setViewportView(getLstLaunchables());
			scrlpLaunchables.setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createEmptyBorder(10, 10, 10, 10),
					BorderFactory.createLineBorder(Color.GRAY)));
		}
		return scrlpLaunchables;
	}

	/**
	 * This method initializes lstLaunchables	
	 * 	
	 * @return javax.swing.JList	
	 */
	private JList getLstLaunchables() {
		if (lstLaunchables == null) {
			lstLaunchables = new JList();
			lstLaunchables.setModel(new DefaultListModel());
			lstLaunchables.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			lstLaunchables.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent event) {
					// Only a left-button double click launches; a single click just changes the
					// selection.
					if (event.getButton() == MouseEvent.BUTTON1 && event.getClickCount() == 2) {
						launch(lstLaunchables.getSelectedIndex());
					}
				}
			});
			lstLaunchables.addKeyListener(new KeyAdapter() {
				public void keyTyped(KeyEvent event) {
					// keyTyped delivers the Enter key as the newline character, so this reacts to
					// Enter in the list.
					if (event.getKeyChar() == '\n') {
						launch(lstLaunchables.getSelectedIndex());
					}
				}
			});

		}
		return lstLaunchables;
	}

	/**
	 * This method initializes pnlMenu	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getPnlMenu() {
		if (pnlMenu == null) {
			GridLayout layout = new GridLayout();
			layout.setRows(1);
			layout.setVgap(0);
			layout.setHgap(10);
			layout.setColumns(2);
			pnlMenu = new JPanel();
			pnlMenu.setBorder(BorderFactory.createEmptyBorder(5, 15, 5, 15));
			pnlMenu.setLayout(layout);
			pnlMenu.add(getButtLaunch(), null);
			pnlMenu.add(getButtCancel(), null);
		}
		return pnlMenu;
	}

	/**
	 * This method initializes buttLaunch	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getButtLaunch() {
		if (buttLaunch == null) {
			buttLaunch = new JButton();
			buttLaunch.setText("Launch");
			buttLaunch.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					launch(lstLaunchables.getSelectedIndex());
				}
			});
		}
		return buttLaunch;
	}

	/**
	 * This method initializes buttCancel	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getButtCancel() {
		if (buttCancel == null) {
			buttCancel = new JButton();
			buttCancel.setText("Close");
			buttCancel.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Exits the JVM directly instead of disposing the frame, so any running
					// launched component ends too.
					Runtime.getRuntime().exit(0);
				}
			});
		}
		return buttCancel;
	}

	/**
	 * Creates an instance of the Launcher dialog.
	 *
	 */
	private static void createInstance() {
        // The constructor fills the list from the static launchables array, so this is only valid
        // after main has assigned it.
        AlchemistLauncher dlg = new AlchemistLauncher();
        dlg.setVisible(true);
    }
    
    /**
     * Starts the launcher dialog to lets the user select a component.
     * 
     * @param args command line params
     */
    public static void main(String[] args) {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ex) {
			// ignore, just do not change look and feel
    	}
    	// Display names fill the list in this order, so a list index maps directly to an index in
    	// this array.
    	launchables =
            new LaunchableListItem[] {
        		new LaunchableListItem(StandardizerConfigBuilderAlchemist.class, "Manage Configurations for Standardizer", "", "standardizerconfigbuilder"),	        		
                new LaunchableListItem(StandardizerAlchemist.class, "Standardizer", "", "standardizer"),
                new LaunchableListItem(ReactorAlchemist.class, "Reactor", "", "reactor"),
                new LaunchableListItem(ReactionEditorAlchemist.class, "Reaction Library Editor", "", "reactioneditor"),
                new LaunchableListItem(MetabolizerAlchemist.class, "Metabolizer", "", "metabolizer"),
                new LaunchableListItem(MoleculeFileEditorAlchemist.class, "Molecule file editor", "", "moleculeeditor"),                
                new LaunchableListItem(ToxicityViewerAlchemist.class, "Toxicity viewer", "", "toxicityviewer")};

        // The first argument is matched case-insensitively against each item's command line
        // parameter; a match starts that component without showing the launcher. Any further
        // arguments are ignored.
        if (args.length > 0) {
            for (int i = 0; i < launchables.length; i++) {
                if (args[0].equalsIgnoreCase(launchables[i].getCommandLineParam())) {
                    launchables[i].createAndRun();
                    return;
                }
            }
        }
        // in case we have got no valid command line param
        createInstance();
    }
    
    /**
     * Launches an item of the launchables list.
     * 
     * @param index List index
     */
    private void launch(int index) {
        // getSelectedIndex returns -1 when nothing is selected; the range check turns that, or any
        // out-of-range index, into a no-op.
        if (index >= 0 && index < launchables.length) {
        	// Only hidden, not disposed; the frame stays alive while the launched component runs.
        	setVisible(false);
            launchables[index].createAndRun();            
        }
    }

    /**
     * Property set for an item of the launchables list.
     */
	private static class LaunchableListItem {
        
        /**
         * Human readable name of the launched item.
         */
        private String displayName = null;
        /**
         * Path to the image to be displayed (may be empty string if none)
         */
        private String imagePath = null;
        /**
         * Command line parameter to launch this item.
         */
        private String commandLineParam = null;
        /**
         * Class to be launched.
         */
        private Class itemClass = null;

        /**
         * Constructor for the item.
         * 
         * @param itemClass class to launch
         * @param displayName item name on GUI
         * @param imagePath image file path (may be empty string if none)
         * @param commandLineParam command line parameters to launch this item
         */
        public LaunchableListItem(Class itemClass, String displayName, String imagePath, String commandLineParam) {
            this.itemClass = itemClass;
            this.displayName = displayName;
            this.imagePath = imagePath;
            this.commandLineParam = commandLineParam;
        }

        /**
         * Returns the display name of the item.
         */
        public String toString() {
            return displayName;
        }

        /**
         * @return Returns the commandLineParam.
         */
        public String getCommandLineParam() {
            return commandLineParam;
        }

        /**
         * @return Returns the displayName.
         */
        public String getDisplayName() {
            return displayName;
        }

        /**
         * @return Returns the imagePath.
         */
        public String getImagePath() {
            return imagePath;
        }

        /**
         * @return Returns the itemClass.
         */
        public Class getItemClass() {
            return itemClass;
        }

        /**
         * Launches this item.
         */
        public void createAndRun() {
        	// Runs on a new thread, not the event dispatch thread, so the launcher's caller
        	// returns at once.
        	new Thread(new Runnable() {
        		public void run() {
		            Constructor[] cs = itemClass.getConstructors();
		            for(int i = 0; i < cs.length; i++) {
		                // Only public no-argument constructors are used; the instance must
		                // implement AlchemistLaunchable or the cast throws, which is printed and
		                // swallowed.
		                if(cs[i].getParameterTypes().length == 0) {
		                    try {
		                        ((AlchemistLaunchable)cs[i].newInstance((Object[])null)).launch();
		                    } catch(Exception ex) {
		                        // A failing launch is only printed; the launcher stays hidden and
		                        // nothing is shown to the user.
		                        ex.printStackTrace();
		                    }
		                }
		            }
        		}
        	}).start();
        }
    }

}
