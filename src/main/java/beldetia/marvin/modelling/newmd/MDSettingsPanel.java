/*
 * Builds and runs a Swing window for editing an MDSettings object: temperature and time-step
 * spinners, a thermostat combo box, two check boxes and four buttons. Every edit is written
 * straight into the shared settings object. Spinners report through stateChanged, which matches on
 * the component name. The other controls report through actionPerformed, which matches on the
 * action command. Window bounds and visibility are kept in UserSettings under fixed keys:
 * setUserSettings and run read the bounds back, exit writes them, and setVisible writes the
 * visibility flag.
 */
package beldetia.marvin.modelling.newmd;

import beldetia.marvin.common.UserSettings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Acts as the listener for all its own controls; run repeats the bounds restore from
 * setUserSettings, without restoring visibility.
 */
public class MDSettingsPanel implements Runnable, ActionListener, ChangeListener {

    /**
     * The caller's settings object itself is held, not a copy, so every control edit is visible to
     * the caller at once.
     */
    private MDSettings settings = null;
    private JFrame settingsFrame = null;
    /**
     * Stays null until setUserSettings is called; while it is null, every persistence step is
     * skipped.
     */
    private UserSettings userSettings = null;
    /**
     * Control references are kept so the Defaults action can push the reset values back into the
     * widgets.
     */
    private JSpinner mainTemperatureSpinner = null;
    private JSpinner timeStepSpinner = null;
    private JComboBox thermostatChooser = null;
    private JCheckBox coolCheckBox = null;
    private JCheckBox resistanceCheckBox = null;

    public MDSettingsPanel(MDSettings newSettings) {
	settings = newSettings;
	init();
    }

    public void setVisible(boolean b) {
	if (settingsFrame != null) {
	    settingsFrame.setVisible(b);
	    if (userSettings != null) {
		// The stored flag is read back from the frame after the change, and setUserSettings
		// restores visibility from this same key.
		userSettings.put("viewPlayerShowStreamSettings", Boolean.toString(isVisible()));
	    }
	}
    }

    public boolean isVisible() {
	if (settingsFrame != null) {
	    return settingsFrame.isVisible();
	}
	return false;
    }

    /* Exit method storing the possibly moved position of the window
     * and disposing the frame
     */
    public void exit() {
	if (settingsFrame != null) {
	    // The bounds are stored as decimal strings, which run and setUserSettings parse back with
	    // Integer.parseInt.
	    Rectangle b = settingsFrame.getBounds();

	    if (userSettings != null) {
		userSettings.put("MDSettingsWindowX", Integer.toString(b.x));
		userSettings.put("MDSettingsWindowY", Integer.toString(b.y));
		userSettings.put("MDSettingsWindowWidth", Integer.toString(b.width));
		userSettings.put("MDSettingsWindowHeight", Integer.toString(b.height));
	    }

	    settingsFrame.setVisible(false);
	    settingsFrame.getContentPane().removeAll();
	    settingsFrame.dispose();
	}
    }

    private void init() {
	settingsFrame = new JFrame("MD settings");
	settingsFrame.setResizable(true);
	JPanel sets = new JPanel(new GridBagLayout());
	javax.swing.border.Border b = BorderFactory.createEmptyBorder(5, 5, 5, 5);
	sets.setBorder(b);

	GridBagConstraints c = new GridBagConstraints();
	c.fill = c.BOTH;
	// Both axes fill and share extra space, so the controls stretch when the resizable frame is
	// enlarged.
	c.weightx = 3.0;
	c.weighty = 1.0;
	JLabel label = new JLabel("Main temperature (K):");
	// The default gridy is RELATIVE (-1), so this first increment gives row 0; the later
	// increments give rows 1 to 6, with the two button pairs in rows 5 and 6.
	c.gridy++;
	c.gridx = GridBagConstraints.LINE_START;
	label.setBorder(b);
	sets.add(label, c);
	// The range is 0 to 5000 K in steps of 50, so a value of 300 steps to 250 or 350. A
	// double-based model yields Double values, which stateChanged casts. SpinnerNumberModel throws
	// if the stored temperature lies outside the range.
	SpinnerNumberModel spinnerModel = new SpinnerNumberModel(settings.getTemperature(), 0.0, 5000.0, 50.0);
	JSpinner spinner = new JSpinner(spinnerModel);
	// stateChanged tells the spinners apart only by this name.
	spinner.setName("temp1");
	spinner.setBorder(b);
	spinner.addChangeListener(this);
	((JSpinner.DefaultEditor) spinner.getEditor()).getTextField().setHorizontalAlignment(SwingConstants.LEFT);
	c.gridx = GridBagConstraints.RELATIVE;
	sets.add(spinner, c);
	mainTemperatureSpinner = spinner;

	label = new JLabel("Time step (fs):");
	c.gridy++;
	c.gridx = GridBagConstraints.LINE_START;
	label.setBorder(b);
	sets.add(label, c);
	// The range is 0 to 3 fs in steps of 0.5; a stored step size outside this range makes the
	// model constructor throw.
	spinnerModel = new SpinnerNumberModel(settings.getStepSize(), 0.0, 3.0, 0.5);
	spinner = new JSpinner(spinnerModel);
	spinner.setName("timestep");
	timeStepSpinner = spinner;
	spinner.setBorder(b);
	spinner.addChangeListener(this);
	((JSpinner.DefaultEditor) spinner.getEditor()).getTextField().setHorizontalAlignment(SwingConstants.LEFT);
	c.gridx = GridBagConstraints.RELATIVE;
	sets.add(spinner, c);

	label = new JLabel("Thermostat:");
	c.gridy++;
	c.gridx = GridBagConstraints.LINE_START;
	label.setBorder(b);
	sets.add(label, c);
	// The list position is used as the thermostat number, so the order of getThermostatNames must
	// match the indices that getThermostat and setThermostat use.
	JComboBox thermoChooser = new JComboBox(settings.getThermostatNames());
	thermostatChooser = thermoChooser;
	thermoChooser.setEditable(false);
	thermoChooser.addActionListener(this);
	thermoChooser.setActionCommand("thermostat");
	thermoChooser.setSelectedIndex(settings.getThermostat());
	c.gridx = GridBagConstraints.RELATIVE;
	thermoChooser.setBorder(b);
	sets.add(thermoChooser, c);

	label = new JLabel("Selective cooling:");
	c.gridy++;
	c.gridx = GridBagConstraints.LINE_START;
	label.setBorder(b);
	sets.add(label, c);
	JCheckBox coolButton = new JCheckBox();
	// This command routes the check box to setCoolInternals in actionPerformed.
	coolButton.setActionCommand("coolInternals");
	coolButton.setHorizontalTextPosition(SwingConstants.LEADING);
	coolButton.setFocusPainted(false);
	coolButton.addActionListener(this);
	c.gridx = GridBagConstraints.RELATIVE;
	coolButton.setBorder(b);
	coolButton.setSelected(settings.isCoolInternals());
	sets.add(coolButton, c);
	coolCheckBox = coolButton;

	label = new JLabel("Virtual resistance:");
	c.gridy++;
	c.gridx = GridBagConstraints.LINE_START;
	label.setBorder(b);
	sets.add(label, c);
	// The variable is reused for the second check box; resistanceCheckBox keeps the reference to
	// it.
	coolButton = new JCheckBox();
	coolButton.setActionCommand("resistance");
	coolButton.setHorizontalTextPosition(SwingConstants.LEADING);
	coolButton.setFocusPainted(false);
	coolButton.addActionListener(this);
	c.gridx = GridBagConstraints.RELATIVE;
	coolButton.setBorder(b);
	coolButton.setSelected(settings.isResistance());
	sets.add(coolButton, c);
	resistanceCheckBox = coolButton;

	// A JButton without an explicit action command reports its label, which is how actionPerformed
	// recognises "Defaults".
	AbstractButton button = new JButton("Defaults");
	button.addActionListener(this);
	c.gridy++;
	c.gridx = GridBagConstraints.LINE_START;
	sets.add(button, c);

	button = new JButton("Load");
	button.addActionListener(this);
	c.gridx = GridBagConstraints.RELATIVE;
	sets.add(button, c);

	button = new JButton("Done");
	button.addActionListener(this);
	c.gridy++;
	c.gridx = GridBagConstraints.LINE_START;
	sets.add(button, c);

	button = new JButton("Save");
	button.addActionListener(this);
	c.gridx = GridBagConstraints.RELATIVE;
	sets.add(button, c);

	settingsFrame.add(sets);
	// pack gives the frame its preferred size; run and setUserSettings fall back on these bounds
	// for any key that is missing.
	settingsFrame.pack();
	settingsFrame.validate();
    }

    /**
     * Each missing key keeps the packed value. For example, if only X is stored, y, width and
     * height stay as packed. A stored non-integer string makes Integer.parseInt throw
     * NumberFormatException.
     */
    public void run() {
	UserSettings propSet = userSettings;
	if (propSet != null) {
	    String prop = propSet.get("MDSettingsWindowX");
	    Rectangle bounds = settingsFrame.getBounds();
	    int x = bounds.x;
	    int y = bounds.y;
	    int xSize = bounds.width;
	    int ySize = bounds.height;
	    if (prop != null) {
		x = Integer.parseInt(prop);
	    }
	    prop = propSet.get("MDSettingsWindowY");
	    if (prop != null) {
		y = Integer.parseInt(prop);
	    }
	    prop = propSet.get("MDSettingsWindowWidth");
	    if (prop != null) {
		xSize = Integer.parseInt(prop);
	    }
	    prop = propSet.get("MDSettingsWindowHeight");
	    if (prop != null) {
		ySize = Integer.parseInt(prop);
	    }
	    settingsFrame.setBounds(x, y, xSize, ySize);
	}
    }

    public void actionPerformed(ActionEvent e) {
	String command = e.getActionCommand();
	System.err.println("Action command is: " + e.getActionCommand());
	// The cast of the source in each branch matches the control that was given that action
	// command.
	if (command.equals("coolInternals")) {
	    settings.setCoolInternals(((JCheckBox) e.getSource()).isSelected());
	} else if (command.equals("resistance")) {
	    settings.setResistance(((JCheckBox) e.getSource()).isSelected());
	} else if (command.equals("thermostat")) {
	    settings.setThermostat(((JComboBox) e.getSource()).getSelectedIndex());
	} else if (command.equals("Defaults")) {
	    // Resets the model first and then mirrors it into the widgets; setSelected on a check box
	    // raises no ActionEvent, so those boxes only mirror the values.
	    settings.setDefaults();
	    coolCheckBox.setSelected(settings.isCoolInternals());
	    resistanceCheckBox.setSelected(settings.isResistance());
	    // Setting the values fires stateChanged, which writes them back to the settings.
	    mainTemperatureSpinner.setValue(new Double(settings.getTemperature()));
	    timeStepSpinner.setValue(new Double(settings.getStepSize()));
	    thermostatChooser.setSelectedIndex(settings.getThermostat());
	}
    }

    public void stateChanged(ChangeEvent e) {
	// Only the two spinners register this listener, so the cast holds and the value is always a
	// Double from their double-based models.
	JSpinner aSpinner = (JSpinner) e.getSource();
	String command = aSpinner.getName();
	if (command.equals("temp1")) {
	    settings.setTemperature((Double) aSpinner.getValue());
	} else if (command.equals("timestep")) {
	    settings.setStepSize((Double) aSpinner.getValue());
	}
	System.err.println("Value changed: " + aSpinner.getName() + ": " + (Double) aSpinner.getValue());
    }

    /**
	 * @return Returns the userSettings.
	 */
	public UserSettings getUserSettings() {
		return userSettings;
	}

    /**
	 * @param userSettings The userSettings to set.
	 */
	public void setUserSettings(UserSettings userSettings) {
		this.userSettings = userSettings;
		UserSettings propSet = userSettings;
	    if (propSet != null) {
		String prop = propSet.get("MDSettingsWindowX");
		Rectangle bounds = settingsFrame.getBounds();
		int x = bounds.x;
		int y = bounds.y;
		int xSize = bounds.width;
		int ySize = bounds.height;
		if (prop != null) {
		    x = Integer.parseInt(prop);
		}
		prop = propSet.get("MDSettingsWindowY");
		if (prop != null) {
		    y = Integer.parseInt(prop);
		}
		prop = propSet.get("MDSettingsWindowWidth");
		if (prop != null) {
		    xSize = Integer.parseInt(prop);
		}
		prop = propSet.get("MDSettingsWindowHeight");
		if (prop != null) {
		    ySize = Integer.parseInt(prop);
		}
		settingsFrame.setBounds(x, y, xSize, ySize);
		// Restoring visibility goes through setVisible, which writes this same key back with the
		// frame's resulting state.
		String visible = propSet.get("viewPlayerShowStreamSettings");
		if (visible != null) {
		    setVisible(Boolean.parseBoolean(visible));
		}
		
	    }
	}
}
