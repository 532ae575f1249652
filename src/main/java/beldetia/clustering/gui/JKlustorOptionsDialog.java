/*
 * Builds a two-tab Swing options dialog and exposes each control's state through getter and setter
 * pairs. The first tab holds the MCS settings: mode, minimal size and matching flags. The second
 * holds the clustering settings: keep rings, required cluster count and maximum level count. The
 * constructor creates the tab pane and then runs initGUI, whose panel builders create every
 * control that the accessors read. Callers fill the controls with initMCS and initClustering, show
 * the dialog, and read the values back with the getters, because the dialog keeps no separate copy
 * of the settings.
 */
package beldetia.clustering.gui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.SpinnerNumberModel;

/**
 * An Dialog, that can be used change Options of Klustor.
 */
public class JKlustorOptionsDialog extends JKlustorDialog {

	/**
	 * Created in the constructor before initGUI, because createTabbedPane adds both tabs to it.
	 */
	JTabbedPane tabbedPane;

	JPanel mcsPanel;
	
	
	/**
	 * Labels for the matching check boxes and the keep-rings check box.
	 */
	private static final String ATOM_TYPE = "Atom type";
	private static final String BOND_TYPE = "Bond type";
	private static final String CHARGE = "Charge";
	private static final String HYBRIDIZATION = "Hybridization";
	private static final String ISOTOPES = "Isotopes";
    private static final String KEEP_RINGS = "Keep rings";

	/**
	 * These are in one ButtonGroup, so at most one is selected, and none is selected until setMode
	 * or the user picks one.
	 */
	private JRadioButton normalMode;
	private JRadioButton fastMode;
	private JRadioButton veryFastMode;

	/**
	 * Spinner ranges are 1..40 for minimal MCS size, 1..50 for required cluster count and 1..300
	 * for maximum level count, and each starts at 1.
	 */
	private JSpinner minMCSSpinner;
    private JSpinner rccSpinner;
    private JSpinner mlcSpinner;

	private JCheckBox atomTypeCB;
	private JCheckBox bondTypeCB;
	private JCheckBox chargeCB;
	private JCheckBox hybridCB;
	private JCheckBox isotopeCB;
    private JCheckBox keepRingsCB;

	/**
	 * Constructor for JKlustorOptionsDialog
	 * @param owner the owner of this object
	 */
	public JKlustorOptionsDialog(JPanel owner) {
		super(owner);
		// This must come before initGUI, because the tab builders add their panels to this pane.
		tabbedPane = new JTabbedPane();
		setTitle("Options");
		initGUI();
	}


	/**
	 * Pushes the given MCS values into the controls through the setters, so it only works after
	 * construction has built them.
	 */
	public void initMCS(int mode, int minimalMCSSize, 
						boolean atomType, boolean bondType, 
						boolean charge, boolean hybridization, boolean isotopes) {
		setMode(mode);
		setMinimalMCSSize(minimalMCSSize);
		setAtomTypeMatch(atomType);
		setBondTypeMatch(bondType);
		setChargeMatch(charge);
		setHybridizationMatch(hybridization);
		setIsotopeMatch(isotopes);
	}

    /**
     * Pushes the given clustering values into the controls: keepRings to the check box, rcc and
     * maxlc to their spinners.
     */
    public void initClustering(boolean keepRings, int rcc, int maxlc) {
        setKeepRings(keepRings);
        setRequiredClusterCount(rcc);
        setMaximumLevelCount(maxlc);
    }

	/**
	 * Returns the selected MCS mode: 1 normal, 2 fast, 3 very fast, 0 if none is selected.
	 */
	public int getMode() {
		if (normalMode.isSelected()) {
			return 1;
		} else if (fastMode.isSelected()) {
			return 2;
		} else if (veryFastMode.isSelected()) {
			return 3;
		} else {
			return 0;
		}
	}

	/**
	 * Selecting one button deselects the others through the group. Any value other than 1, 2 or 3
	 * leaves the current selection as it is.
	 */
	public void setMode(int mode) {
		switch (mode) {
			case 1: normalMode.setSelected(true); break;
			case 2: fastMode.setSelected(true); break;
			case 3: veryFastMode.setSelected(true); break;
			default: break;
		}
	}

	public int getMinimalMCSSize() {
		// The spinner model holds a Number, and it is read as an int through intValue.
		return ((Number) minMCSSpinner.getValue()).intValue();
	}

	public void setMinimalMCSSize(int minimalMCSSize) {
		// The value goes to the spinner's number model, whose arrows step within 1..40.
		minMCSSpinner.setValue(new Integer(minimalMCSSize));
	}

	public boolean getAtomTypeMatch() {
		return atomTypeCB.isSelected();
	}

	public void setAtomTypeMatch(boolean atomType) {
		atomTypeCB.setSelected(atomType);
	}

	public boolean getBondTypeMatch() {
		return bondTypeCB.isSelected();
	}

	public void setBondTypeMatch(boolean bondType) {
		bondTypeCB.setSelected(bondType);
	}

	public boolean getChargeMatch() {
		return chargeCB.isSelected();
	}

	public void setChargeMatch(boolean charge) {
		chargeCB.setSelected(charge);
	}

	public boolean getHybridizationMatch() {
		return hybridCB.isSelected();
	}

	public void setHybridizationMatch(boolean hybridization) {
		hybridCB.setSelected(hybridization);
	}

	public boolean getIsotopeMatch() {
		return isotopeCB.isSelected();
	}

	public void setIsotopeMatch(boolean isotopes) {
		isotopeCB.setSelected(isotopes);
	}

    public boolean isKeepRings() {
        return keepRingsCB.isSelected();
    }

    public void setKeepRings(boolean keepRings) {
        this.keepRingsCB.setSelected(keepRings);
    }

    public int getRequiredClusterCount() {
        return ((Number) rccSpinner.getValue()).intValue();
    }

    public void setRequiredClusterCount(int requiredClusterCount) {
        rccSpinner.setValue(new Integer(requiredClusterCount));
    }

    public int getMaximumLevelCount() {
        return ((Number) mlcSpinner.getValue()).intValue();
    }
    
    public void setMaximumLevelCount(int maximumLevelCount) {
        mlcSpinner.setValue(new Integer(maximumLevelCount));
    }

    /**
     * Intializes the GUI, creates the components.
     */
    private void initGUI() {
        // Stacks the content vertically: a 7-pixel top gap, the tab pane with 7 pixels on each
        // side, a 17-pixel gap, the button row and an 11-pixel bottom gap.
        getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
        // Runs first because it creates the spinners, buttons and check boxes that every accessor
        // depends on.
        createTabbedPane();

        JPanel tabbedPanel = new JPanel();
        tabbedPanel.setLayout(new BoxLayout(tabbedPanel,BoxLayout.X_AXIS));
        tabbedPanel.add(Box.createRigidArea(new Dimension(7, 0)));
        tabbedPanel.add(tabbedPane);
        tabbedPanel.add(Box.createRigidArea(new Dimension(7, 0)));

        getContentPane().add(Box.createRigidArea(new Dimension(0, 7)));
        getContentPane().add(tabbedPanel);
        getContentPane().add(Box.createRigidArea(new Dimension(0, 17)));

		getContentPane().add(createButtonPane());
		getContentPane().add(Box.createRigidArea(new Dimension(0, 11)));
        
        // Sizes the dialog to the preferred sizes of the stacked components.
        pack();
    }

	/**
	 *
	 * @return JPanel
	 */
	protected JPanel createButtonPane() {
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					setVisible(false);
				}
			});

		// Ok only hides the dialog. The edits stay in the controls, so the caller reads them
		// through the getters afterwards.
		JButton setButton = new JButton("Ok");
		setButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					setVisible(false);
				}
			});
		setButton.setActionCommand("Ok");

		JButton applyButton = new JButton("Apply");
		applyButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt){}
			});

		/*
		 * Make the "Ok" button the default (the one that gets
		 * triggered if the user presses "Enter").
		 */
		getRootPane().setDefaultButton(setButton);

		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.X_AXIS));
		// The glue pushes the Ok button to the right edge, with an 11-pixel gap after it.
		buttonPane.add(Box.createHorizontalGlue());
		buttonPane.add(setButton);
		buttonPane.add(Box.createRigidArea(new Dimension(11, 0)));

		return buttonPane;

	}

		/**
		 * The order of addTab sets the tab order, so MCS Options is tab 0 and Clustering Options
		 * is tab 1.
		 */
		protected void createTabbedPane() {
        JComponent vPanel = createMCSPanel();
        tabbedPane.addTab("MCS Options", vPanel);
 
        JComponent lPanel = createClusteringPanel();
        tabbedPane.addTab("Clustering Options", lPanel);
	}

	/**
	 * Lays out a left column and a right column. The left column holds the size row and the mode
	 * box, and the right column holds the matching check boxes.
	 */
	protected JComponent createMCSPanel() {
        JComponent vPanel = new JPanel(false);
        vPanel.setLayout(new BoxLayout(vPanel,BoxLayout.Y_AXIS));

		JLabel minMCSSizeLabel = new JLabel("Minimal MCS Size: ");
		// The model arguments are initial value 1, minimum 1, maximum 40 and step 1.
		minMCSSpinner = new JSpinner(new SpinnerNumberModel(1,1,40,1));
		minMCSSpinner.setPreferredSize(new Dimension(40,20));
		minMCSSpinner.setMaximumSize(new Dimension(40,20));

		// The action commands differ from the labels, but getMode reads the selection state, not
		// the commands.
		normalMode = new JRadioButton("Normal");
		normalMode.setActionCommand("Exact");
		fastMode = new JRadioButton("Fast");
		fastMode.setActionCommand("Fast");
		veryFastMode = new JRadioButton("Very Fast");
		veryFastMode.setActionCommand("Turbo");

		ButtonGroup rbg = new ButtonGroup();
		rbg.add(normalMode);
		rbg.add(fastMode);
		rbg.add(veryFastMode);
		JPanel rbPanel = new JPanel();
		rbPanel.setLayout(new BoxLayout(rbPanel,BoxLayout.Y_AXIS));
		rbPanel.add(normalMode);
		rbPanel.add(fastMode);
		rbPanel.add(veryFastMode);

		JPanel rbxPanel = new JPanel();
		rbxPanel.setBorder(BorderFactory.createTitledBorder("MCS Mode"));
		rbxPanel.setLayout(new BoxLayout(rbxPanel,BoxLayout.X_AXIS));
		rbxPanel.add(rbPanel);
		rbxPanel.add(Box.createHorizontalGlue());

		JPanel sPanel = new JPanel();
		sPanel.setLayout(new BoxLayout(sPanel,BoxLayout.X_AXIS));
		sPanel.setBorder(BorderFactory.createEmptyBorder(3,3,3,3));
		sPanel.add(minMCSSizeLabel);
		sPanel.add(minMCSSpinner);
		sPanel.add(Box.createHorizontalGlue());

		vPanel.add(Box.createVerticalStrut(12));
		vPanel.add(sPanel);
		vPanel.add(Box.createVerticalStrut(11));
		vPanel.add(rbxPanel);
		vPanel.add(Box.createVerticalStrut(11));

		atomTypeCB = new JCheckBox(ATOM_TYPE);
		atomTypeCB.setActionCommand("Atom type");
		bondTypeCB = new JCheckBox(BOND_TYPE);
		bondTypeCB.setActionCommand("Bond type");
		chargeCB = new JCheckBox(CHARGE);
		chargeCB.setActionCommand("Charge");
		hybridCB = new JCheckBox(HYBRIDIZATION);
		hybridCB.setActionCommand("Hybridization");
		isotopeCB = new JCheckBox(ISOTOPES);
		isotopeCB.setActionCommand("Isotopes");
		JPanel cPanel = new JPanel();
		cPanel.setLayout(new BoxLayout(cPanel,BoxLayout.Y_AXIS));
		// The outer empty border adds 12 pixels above and 11 below, outside the titled frame.
		cPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(12,0,11,0),BorderFactory.createTitledBorder("Matching Parameters")));
		cPanel.add(atomTypeCB);
		cPanel.add(bondTypeCB);
		cPanel.add(chargeCB);
		cPanel.add(hybridCB);
		cPanel.add(isotopeCB);

		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel,BoxLayout.X_AXIS));
		// The struts give a 12-pixel left margin and 11-pixel gaps between the columns and on the
		// right.
		panel.add(Box.createHorizontalStrut(12));
		panel.add(vPanel);
		panel.add(Box.createHorizontalStrut(11));
		panel.add(cPanel);
		panel.add(Box.createHorizontalStrut(11));

		return panel;
	}

	/**
	 * Uses one GridBagConstraints object again and again, so each field set here carries over to
	 * later components until it is changed.
	 */
	protected JComponent createClusteringPanel(){
        JComponent vPanel = new JPanel(false);
		vPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();

		vPanel.setLayout(gbl);

		keepRingsCB = new JCheckBox(KEEP_RINGS);
		c.anchor = GridBagConstraints.WEST;
		// This weighty and the WEST anchor are never reset, so every later row uses them too.
		c.weighty = 2.0;
		c.weightx = 4.0;
		// REMAINDER ends the row, so the check box takes a row to itself.
		c.gridwidth = GridBagConstraints.REMAINDER;
		gbl.setConstraints(keepRingsCB, c);
		vPanel.add(keepRingsCB);

		JLabel requiredClusterCountLabel = new JLabel("Required cluster count");
		rccSpinner = new JSpinner(new SpinnerNumberModel(1,1,50,1));
		rccSpinner.setPreferredSize(new Dimension(50,20));
		rccSpinner.setMaximumSize(new Dimension(50,20));
		// Within a row, the label's weightx of 3 against the spinner's 1 splits extra width 3:1.
		// gridwidth goes back to 1 so the label does not end the row.
		c.gridwidth = 1;
		c.weightx = 3.0;
		gbl.setConstraints(requiredClusterCountLabel, c);
		vPanel.add(requiredClusterCountLabel);
		c.weightx = 1.0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		gbl.setConstraints(rccSpinner, c);
		vPanel.add(rccSpinner);

		JLabel maxLevelCountLabel = new JLabel("Maximum level count");
		// With step 5 and the arrows, the value goes 1, 6, 11 and on to 296. The next step would
		// give 301, which is above 300, so the value stays at 296.
		mlcSpinner = new JSpinner(new SpinnerNumberModel(1,1,300,5));
		mlcSpinner.setPreferredSize(new Dimension(50,20));
		mlcSpinner.setMaximumSize(new Dimension(50,20));
		c.gridwidth = 1;
		c.weightx = 3.0;
		gbl.setConstraints(maxLevelCountLabel, c);
		vPanel.add(maxLevelCountLabel);
		c.weightx = 1.0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		gbl.setConstraints(mlcSpinner, c);
		vPanel.add(mlcSpinner);

        // Returned without a wrapper and added directly as the second tab.
        return vPanel;
    }
}
