/*
 * Builds and runs the settings window of the molecule view player: init lays out label and control
 * rows seeded from the player's current values, and actionPerformed writes each edit straight back
 * to the player. Number inputs are clamped and rounded, and the field is restored to the player's
 * value when the text does not parse. State flows both ways between the widgets and the player.
 * The auto-play box enables or disables the delay row, the source combo switches the player's
 * stream iterator, and Defaults and Load change the player first and then refresh the fields from
 * it. Window bounds come from the player's UserSettings at construction and are put back there by
 * exit.
 */
package beldetia.marvin.modelling.gui;

import beldetia.marvin.common.UserSettings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

/**
 * settings dialog of molecule viewer
 */
class MViewSettings implements Runnable, ActionListener
{

	JFrame settingsFrame = null;
	/**
	 * Kept so setDefaults and loadSettings can re-sync the box after they change the player's
	 * auto-play value.
	 */
	private JCheckBox autoPlayCheckBox = null;

	/**
	 * Kept only so the label can be greyed out together with the delay field while auto-play is
	 * off.
	 */
	private JTextField nextDelayMessage = null;
	private JTextField nextDelayTextField = null;
	private JTextField fpsTextField = null;
	private JTextField dummyCycleTextField = null;

	/**
	 * Kept so the label can be enabled and disabled together with the combo in
	 * sourceSelectionChanged.
	 */
	private JTextField sourceChooserMessage = null;

	private JComboBox sourceChooser = null;

	/**
	 * Owner of every setting the dialog edits; the dialog stores no values of its own besides
	 * widget references.
	 */
	private final MViewPlayer viewPlayer;
	
	
	
	public MViewSettings(MViewPlayer viewPlayer)
	{
		this.viewPlayer = viewPlayer;
		// The whole window is built in the constructor, so the player's values,
		// sourceIteratorNames and viewPlayerSettings must already be usable when this object is
		// created.
		init();
	}
	
	@Override
	public void run()
	{
	}

	
	private void init()
	{
		settingsFrame = new JFrame("MVPlayer settings");
		settingsFrame.setResizable(true);
		
		JPanel settingsPanel = new JPanel(new GridBagLayout());
		Border emptyBorder = BorderFactory.createEmptyBorder(5,5,5,5);
		settingsPanel.setBorder(emptyBorder);
		
		// One constraints object is reused for every cell. Each row increments gridy and sets
		// gridx to LINE_START for its label, and RELATIVE then places the control right after the
		// label.
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.fill 		= GridBagConstraints.BOTH;
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		JTextField message;

		
		// "Start playing automatically"-checkbox and its message
		
		message = new JTextField("Start playing automatically:");
		message.setEditable(false);
		constraints.gridy = 0;
		constraints.gridx = GridBagConstraints.LINE_START;
		message.setBorder(emptyBorder);
		message.setFocusable(false);
		settingsPanel.add(message,constraints);
		
		JCheckBox autoPlayButton = new JCheckBox();
		autoPlayButton.setActionCommand("autoPlay");
		autoPlayButton.setHorizontalTextPosition(SwingConstants.LEADING);
		autoPlayButton.setFocusPainted(false);
		autoPlayButton.addActionListener(this);
		constraints.gridx = GridBagConstraints.RELATIVE;
		autoPlayButton.setBorder(emptyBorder);
		// Starts from the player's flag, not from a default, so reopening the dialog shows the
		// state in effect.
		autoPlayButton.setSelected(viewPlayer.isAutoPlay());
		settingsPanel.add(autoPlayButton,constraints);
		autoPlayCheckBox = autoPlayButton;
		
		
		// "Delay at next:" text
		
		message = new JTextField("Delay at next:");
		message.setEditable(false);
		message.setFocusable(false);
		++constraints.gridy;
		constraints.gridx = GridBagConstraints.LINE_START;
		message.setBorder(emptyBorder);
		nextDelayMessage = message;
		settingsPanel.add(message,constraints);
		
		// The text is only parsed when the field fires its action event, which a JTextField does
		// on Enter; typing alone changes nothing in the player.
		JTextField textField = new JTextField(Double.toString(viewPlayer.getNextDelay()),5);
		textField.setEditable(true);
		textField.setActionCommand("viewPlayerNextDelay");
		textField.addActionListener(this);
		constraints.gridx = GridBagConstraints.RELATIVE;
		Border bevelBorder = BorderFactory.createBevelBorder(BevelBorder.LOWERED);
		textField.setBorder(bevelBorder);
		settingsPanel.add(textField,constraints);
		nextDelayTextField = textField;
		// Starts out disabled when auto-play is off; the autoPlay branch of actionPerformed keeps
		// this in step afterwards.
		if (!viewPlayer.isAutoPlay())
		{
			nextDelayMessage.setEnabled(false);
			nextDelayTextField.setEnabled(false);
		}

		
		// "Frame per second:" text
		
		message = new JTextField("Frame per second:");
		message.setEditable(false);
		message.setFocusable(false);
		++constraints.gridy;
		constraints.gridx = GridBagConstraints.LINE_START;
		message.setBorder(emptyBorder);
		settingsPanel.add(message,constraints);
		
		textField = new JTextField(Double.toString(viewPlayer.getFps()),5);
		textField.setEditable(true);
		textField.setActionCommand("viewPlayerFPS");
		textField.addActionListener(this);
		constraints.gridx = GridBagConstraints.RELATIVE;
		bevelBorder = BorderFactory.createBevelBorder(BevelBorder.LOWERED);
		textField.setBorder(bevelBorder);
		settingsPanel.add(textField,constraints);
		fpsTextField = textField;

		
		// "Max. number of dummy cycles:" text
		
		message = new JTextField("Max. number of dummy cycles:");
		message.setEditable(false);
		message.setFocusable(false);
		++constraints.gridy;
		constraints.gridx = GridBagConstraints.LINE_START;
		message.setBorder(emptyBorder);
		settingsPanel.add(message,constraints);
		
		textField = new JTextField(Integer.toString(viewPlayer.getDummyCycles()),5);
		textField.setEditable(true);
		textField.setActionCommand("viewPlayerDummyCycles");
		textField.addActionListener(this);
		constraints.gridx = GridBagConstraints.RELATIVE;
		textField.setBorder(bevelBorder);
		settingsPanel.add(textField,constraints);
		dummyCycleTextField = textField;

		
		// source iterators
		
		message = new JTextField("Stream source:");
		message.setEditable(false);
		message.setFocusable(false);
		++constraints.gridy;
		constraints.gridx = GridBagConstraints.LINE_START;
		message.setBorder(emptyBorder);
		sourceChooserMessage = message;
		settingsPanel.add(message,constraints);
		
		// The player's name list is copied into an array for the combo constructor; its order
		// defines the combo indices.
		String[] iteratorNames = new String[viewPlayer.sourceIteratorNames.size()];
		viewPlayer.sourceIteratorNames.toArray(iteratorNames);
		sourceChooser = new JComboBox<>(iteratorNames);
		sourceChooser.setEditable(false);
		sourceChooser.addActionListener(this);
		// Selects the last name, or index -1 (no selection) when the list is empty.
		sourceChooser.setSelectedIndex(iteratorNames.length-1);
		constraints.gridx = GridBagConstraints.RELATIVE;
		sourceChooser.setBorder(bevelBorder);
		sourceChooser.setActionCommand("sourceChooser");
		settingsPanel.add(sourceChooser,constraints);

		// This replaces the model and selects the first entry instead, so the selection made just
		// above does not survive.
		sourceSelectionChanged();	// set the enable state according to the
															//	number of elements in sourceIteratorNames
		
		// Defaults, Load, Done and Save buttons
		
		AbstractButton button = new JButton("Defaults");
		button.addActionListener(this);
		++constraints.gridy;
		constraints.gridx = GridBagConstraints.LINE_START;
		settingsPanel.add(button,constraints);
	
		button = new JButton("Load");
		button.addActionListener(this);
		constraints.gridx = GridBagConstraints.RELATIVE;
		settingsPanel.add(button,constraints);
	
		button = new JButton("Done");
		button.addActionListener(this);
		++constraints.gridy;
		constraints.gridx = GridBagConstraints.LINE_START;
		settingsPanel.add(button,constraints);

		button = new JButton("Save");
		button.addActionListener(this);
		constraints.gridx = GridBagConstraints.RELATIVE;
		settingsPanel.add(button,constraints);

		settingsFrame.add(settingsPanel);
		
		// pack gives the natural size, which remains in use for any bound that has no stored
		// value.
		settingsFrame.pack();
		settingsFrame.validate();

		// set window bounds according to the variables set in the UserSettings
		
		UserSettings propSet = viewPlayer.viewPlayerSettings;
		String prop = propSet.get("viewPlayerSettingsWindowX");
		Rectangle bounds = settingsFrame.getBounds();
		int x = bounds.x;
		int y = bounds.y;
		int xSize = bounds.width;
		int ySize = bounds.height;
		// Each of the four keys overrides its bound on its own. A stored value that is not an
		// integer makes parseInt throw NumberFormatException out of the constructor.
		if (prop != null)	x = Integer.parseInt(prop);
		prop = propSet.get("viewPlayerSettingsWindowY");
		if (prop != null)	y = Integer.parseInt(prop);
		prop = propSet.get("viewPlayerSettingsWindowWidth");
		if (prop != null)	xSize = Integer.parseInt(prop);
		prop = propSet.get("viewPlayerSettingsWindowHeight");
		if (prop != null)	ySize = Integer.parseInt(prop);
		settingsFrame.setBounds(x, y, xSize, ySize);

		// The window appears at construction only when the player asks for it; otherwise show or
		// setVisible must be called later.
		if (viewPlayer.isShowSettings())	setVisible(true);
	}
	
	
	
	public void setActionHandler()
	{
		
	}
	
	
	public void show()
	{
		settingsFrame.setVisible(true);
	}
	
	
	public void hide()
	{
		settingsFrame.setVisible(false);
	}
	
	
	public void setVisible(boolean visible)
	{
		settingsFrame.setVisible(visible);
	}
	
	
	public boolean isVisible()
	{
		return settingsFrame.isVisible();
	}
	
	
	public void exit()
	{
		// Bounds are stored under the same four keys init reads, so a dialog built later reopens
		// at this position and size.
		Rectangle bounds = settingsFrame.getBounds();
		viewPlayer.viewPlayerSettings.put("viewPlayerSettingsWindowX", Integer.toString(bounds.x));
		viewPlayer.viewPlayerSettings.put("viewPlayerSettingsWindowY", Integer.toString(bounds.y));
		viewPlayer.viewPlayerSettings.put("viewPlayerSettingsWindowWidth", Integer.toString(bounds.width));
		viewPlayer.viewPlayerSettings.put("viewPlayerSettingsWindowHeight", Integer.toString(bounds.height));
		settingsFrame.setVisible(false);
		// After removeAll and dispose the frame is empty, so showing the settings again needs a
		// new MViewSettings.
		settingsFrame.getContentPane().removeAll();
		settingsFrame.dispose();
	}
	
	
	/**
	 * An ActionEvent can arrive with one of the following commands:
	 * 	# autoPlay
	 *	# viewPlayerNextDelay
	 *	# viewPlayerFPS
	 *	# viewPlayerDummyCycles
	 *	# sourceChooser
	 *	# Defaults, Load, Done, Save
	 */
	public void actionPerformed(ActionEvent e)
	{
		// The commands are the strings set in init; the four buttons use their label text, which
		// is a JButton's default action command.
		String command = e.getActionCommand();
		
		if (command.equals("autoPlay"))
		{
			JCheckBox autoPlay = (JCheckBox) e.getSource();
			// The player takes the box state, and the delay row is then enabled from the player's
			// value rather than from the box.
			viewPlayer.setAutoPlay(autoPlay.isSelected());
			nextDelayMessage.setEnabled(viewPlayer.isAutoPlay());
			nextDelayTextField.setEnabled(viewPlayer.isAutoPlay());
		}
		else if (command.equals("viewPlayerNextDelay"))
		{
			JTextField input = (JTextField) e.getSource();
			try
			{
				double newDelay = Double.parseDouble(input.getText());
				// Negative input is clamped and the value is rounded to thousandths, e.g. "-2"
				// becomes 0.0, and "1.23456" becomes 1234.56, which rounds to 1235 and gives
				// 1.235. The cleaned value is written back into the field before the player gets
				// it.
				if (newDelay < 0.0)	newDelay = 0.0;
				newDelay = Math.round(newDelay * 1000.0) / 1000.0;		// three digits after the decimal point
				synchronized (input)
				{
					input.setText(Double.toString(newDelay));
				}
				viewPlayer.setNextDelay(newDelay);
			}
			catch (Exception exc)
			{
				System.err.println(exc.getMessage());
				// On a parse error the field shows the player's current delay again, so it never
				// keeps text the player did not accept.
				input.setText(Double.toString(viewPlayer.getNextDelay()));
			}
		}
		else if (command.equals("viewPlayerFPS"))
		{
			JTextField input = (JTextField) e.getSource();
			try
			{
				double newFPS = Double.parseDouble(input.getText());
				// The floor is 0.01 and the value is rounded to hundredths, e.g. "0.004" becomes
				// 0.01, and "29.976" becomes 2997.6, which rounds to 2998 and gives 29.98.
				if (newFPS < 0.01)	newFPS = 0.01;		// resolution of two digits after the decimal point
				newFPS = Math.round(newFPS * 100.0) / 100.0;	// two digits after the decimal point
				synchronized (input)
				{
					input.setText(Double.toString(newFPS));
				}
				viewPlayer.setFps(newFPS);
			}
			catch (Exception exc)
			{
				System.err.println(exc.getMessage());
				input.setText(Double.toString(viewPlayer.getFps()));
			}
		}
		else if (command.equals("viewPlayerDummyCycles"))
		{
			JTextField input = (JTextField) e.getSource();
			try
			{
				int newDummy = Integer.parseInt(input.getText());
				// A negative count such as "-3" becomes 0; non-integer text such as "2.5" fails
				// parseInt and the field is reset.
				if (newDummy < 0) newDummy = 0;
				synchronized (input)
				{
					input.setText(Integer.toString(newDummy));
				}
				viewPlayer.setDummyCycles(newDummy);
			}
			catch (Exception exc)
			{
				System.err.println(exc.getMessage());
				input.setText(Integer.toString(viewPlayer.getDummyCycles()));
			}
		}
		else if (command.equals("sourceChooser"))
		{
			JComboBox chooser = (JComboBox) e.getSource();
			// The combo index is used directly as an index into sourceIteratorVector, so this
			// relies on that vector and sourceIteratorNames being in the same order.
			int indx = chooser.getSelectedIndex();
			if (viewPlayer.sourceIteratorVector != null && viewPlayer.sourceIteratorVector.size() > 0)
			{
				// The vector is locked while the player's stream iterator is switched and handed
				// the shared user settings.
				synchronized (viewPlayer.sourceIteratorVector)
				{
					viewPlayer.streamIterator = (StructureStream) viewPlayer.sourceIteratorVector.elementAt(indx);
					if (viewPlayer.streamIterator != null)
						viewPlayer.streamIterator.setUserSettings(viewPlayer.viewPlayerSettings);
				}
			}
		}
		else if (command.equals("Defaults"))
		{
			setDefaults();
		}
		else if (command.equals("Load"))
		{
			loadSettings();
		}
		else if (command.equals("Done"))
		{
			// Done only hides the window; every edit has already been applied when it was entered.
			settingsFrame.setVisible(false);
		}
		else if (command.equals("Save"))
		{
			try
			{
				// Writes out whatever viewPlayerSettings holds at this moment; a failure is
				// reported and the dialog stays open.
				viewPlayer.viewPlayerSettings.save("Settings by MViewPlayer");
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				System.err.println("Saving settings failed.");
			}
		}
		// Every command is logged, including ones that matched no branch.
		System.err.println("Settings command is: "+command);	
	}
	
	
	public void sourceSelectionChanged()
	{
		// Rebuilds the model from the player's current names, so it is meant to be called again
		// whenever that list changes.
		sourceChooser.setModel( new DefaultComboBoxModel<String>(viewPlayer.sourceIteratorNames) );
		// Math.min(0, size-1) gives 0 for any non-empty list and -1 (no selection) for an empty
		// one.
		sourceChooser.setSelectedIndex( Math.min(0, viewPlayer.sourceIteratorNames.size()-1) );
		// Enabled only when there is a real choice: with a single source, or none, both label and
		// combo are greyed out.
		boolean enable = viewPlayer.sourceIteratorNames.size() > 1;
		sourceChooserMessage.setEnabled(enable);
		sourceChooser.setEnabled(enable);
	}
	
	
	private void setDefaults()
	{
		// Resets frames per second, dummy cycles and auto-play to the player's defaults and leaves
		// the next-delay value and its field as they are. The widgets are then refreshed from the
		// getters, so they show what the setters actually stored.
		viewPlayer.setFps(viewPlayer.DEFAULT_FPS);
		viewPlayer.setDummyCycles(viewPlayer.DEFAULT_DUMMYCYCLES);
		viewPlayer.setAutoPlay(viewPlayer.DEFAULT_AUTOPLAY);
		autoPlayCheckBox.setSelected(viewPlayer.isAutoPlay());
		fpsTextField.setText(Double.toString(viewPlayer.getFps()));
		dummyCycleTextField.setText(Integer.toString(viewPlayer.getDummyCycles()));
	}
	
	
	private void loadSettings()
	{
		// When tryToLoad returns false, neither the player nor the widgets are changed.
		if (viewPlayer.viewPlayerSettings.tryToLoad())
		{
			System.err.println("Settings loaded successfully.");
			String prop = viewPlayer.viewPlayerSettings.get("viewPlayerAutoPlay");
			// Each key is applied only if present. A malformed number makes parseDouble or
			// parseInt throw out of actionPerformed, after the keys before it have already been
			// applied.
			if (prop != null)	viewPlayer.autoPlay = Boolean.valueOf(prop).booleanValue();
			prop = viewPlayer.viewPlayerSettings.get("viewLoadWorkingDir");
			if (prop != null)	viewPlayer.workingDirectory = new File(prop);
			prop = viewPlayer.viewPlayerSettings.get("viewPlayerFPS");
			if (prop != null)	viewPlayer.setFps(Double.parseDouble(prop));
			prop = viewPlayer.viewPlayerSettings.get("viewPlayerDummyCycles");
			if (prop != null)	viewPlayer.setDummyCycles(Integer.parseInt(prop));

			// The widgets are refreshed from the player after all keys are applied; the delay
			// row's enabled state is not updated here.
			autoPlayCheckBox.setSelected(viewPlayer.isAutoPlay());
			fpsTextField.setText(Double.toString(viewPlayer.getFps()));
			dummyCycleTextField.setText(Integer.toString(viewPlayer.getDummyCycles()));
		}
		else
		{
			System.err.println("Loading settings failed.");
		}
	}
	
	
	public JFrame getSettingsFrame() {
		return settingsFrame;
	}

	
	public void setSettingsFrame(JFrame settingsFrame) {
		this.settingsFrame = settingsFrame;
	}

	
	public JCheckBox getAutoPlayCheckBox() {
		return autoPlayCheckBox;
	}

	
	public void setAutoPlayCheckBox(JCheckBox autoPlayCheckBox) {
		this.autoPlayCheckBox = autoPlayCheckBox;
	}

	
	public JTextField getNextDelayMessage() {
		return nextDelayMessage;
	}

	
	public void setNextDelayMessage(JTextField nextDelayMessage) {
		this.nextDelayMessage = nextDelayMessage;
	}

	
	public JTextField getNextDelayTextField() {
		return nextDelayTextField;
	}

	
	public void setNextDelayTextField(JTextField nextDelayTextField) {
		this.nextDelayTextField = nextDelayTextField;
	}

	
	public JTextField getFpsTextField() {
		return fpsTextField;
	}

	
	public void setFpsTextField(JTextField fpsTextField) {
		this.fpsTextField = fpsTextField;
	}

	
	public JTextField getDummyCycleTextField() {
		return dummyCycleTextField;
	}

	
	public void setDummyCycleTextField(JTextField dummyCycleTextField) {
		this.dummyCycleTextField = dummyCycleTextField;
	}
	
	
	public JComboBox getSourceChooser() {
		return sourceChooser;
	}
	
	
	public void setSourceChooser(JComboBox sourceChooser) {
		this.sourceChooser = sourceChooser;
	}

	
}
