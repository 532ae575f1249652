package beldetia.alchemist.utils;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.SwingPropertyChangeSupport;

/**
 * Customized JComponent for containing File browse button, and model of a file path.
 */
public class AlchemistFileTextBox extends JPanel
{
	public static final int OPEN_FILE_MODE = 0;
	public static final int SAVE_FILE_MODE = 1;

	private static final long serialVersionUID = 8770285887133439479L;
	private JTextField pathText = null;
	private JButton clearButton = null;
	private JButton browseButton = null;
	private JLabel infoLabel = null;
	private AlchemistFileChooser fileChooser = null;
	private SwingPropertyChangeSupport notifier = null;
	private boolean editEnabled = false;
	private String label = null;
	/**
	 * Property name used for every path change event; it is given by the caller, and a null name
	 * still reaches all listeners.
	 */
	private final String PROPERTY_KEY_FILE_PATH;
	private int mode = OPEN_FILE_MODE;

	/**
	 * Creates the parametrized AlchemistFileTextBox.
	 * 
	 * @param mode AlchemistFileTextBox's JFileChooser dialog mode, use constants.
	 * @param defaultChooser AlchemistFileTextBox's JFileChooser.
	 * @param propertyChange PropertyChangeSupport object of AlchemistFileTextBox.
	 * @param infoText Label text left side in AlchemistFileTextBox.
	 * @param lock Path text field is enabled for edit or not.
	 * @param pathFile PropertyKey in AlchemistFileTextBox when fires property change.   
	 */
	public AlchemistFileTextBox(int mode, AlchemistFileChooser defaultChooser, SwingPropertyChangeSupport propertyChange, String infoText, boolean lock, String pathFile)
	{
		this.mode = mode;
		this.fileChooser = defaultChooser;
		this.notifier = propertyChange;
		this.label = infoText;
		this.editEnabled = lock;
		this.PROPERTY_KEY_FILE_PATH = pathFile;
		initialize();
	}

	/**
	 * Creates the parametrized AlchemistFileTextBox to for open file.
	 * 
	 * @param defaultChooser AlchemistFileTextBox's JFileChooser.
	 * @param propertyChange PropertyChangeSupport object of AlchemistFileTextBox.
	 * @param infoText Label text left side in AlchemistFileTextBox.
	 * @param lock Path text field is enabled for edit or not.
	 * @param pathFile PropertyKey in AlchemistFileTextBox when fires property change.   
	 */
	public AlchemistFileTextBox(AlchemistFileChooser defaultChooser, SwingPropertyChangeSupport propertyChange, String infoText, boolean lock, String pathFile)
	{
		this.mode = OPEN_FILE_MODE;
		this.fileChooser = defaultChooser;
		this.notifier = propertyChange;
		this.label = infoText;
		this.editEnabled = lock;
		this.PROPERTY_KEY_FILE_PATH = pathFile;
		initialize();
	}

	/**
	 * 
	 * Internal function for initializes the instance.
	 * 
	 */
	private void initialize() {
		GridBagConstraints gridBagConstraints2 = new GridBagConstraints();

		// Info label
		GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.gridx = 0;
		gridBagConstraints1.gridy = 0;
		infoLabel = new JLabel();
		infoLabel.setText(this.label);

		// Browse button
		GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
		gridBagConstraints3.gridx = 3;
		gridBagConstraints3.gridy = 0;

		// Clear button
		GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
		gridBagConstraints4.gridx = 2;
		gridBagConstraints4.gridy = 0;

		// Path text field
		gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints2.gridy = 0;
		gridBagConstraints2.weightx = 1.0;
		gridBagConstraints2.gridheight = 2;
		gridBagConstraints2.gridx = 1;
		this.setLayout(new GridBagLayout());
		// Only a starting size; the parent layout's sizing overrides it.
		this.setSize(new Dimension(671, 35));
		// The text field is added first because the listener in getPathText() reads clearButton
		// only on later changes, and both exist once initialize() ends.
		this.add(getPathText(), gridBagConstraints2);
		this.add(getClearButton(), gridBagConstraints4);
		this.add(getBrowseButton(), gridBagConstraints3);
		this.add(infoLabel, gridBagConstraints1);
	}

	/**
	 * Lazy initializer for path text field.
	 * 
	 * @return the fully initialized path text field object.
	 */
	private JTextField getPathText()
	{
		if (pathText == null)
		{
			pathText = new JTextField();
			pathText.setEditable(editEnabled);
			pathText.getDocument().addDocumentListener(new DocumentListener()
			{
				// Attribute changes call handleTextChange(), and so does typing when the field is
				// editable.
				public void changedUpdate(DocumentEvent e)
				{
					handleTextChange();
				}

				public void insertUpdate(DocumentEvent e)
				{
					if (editEnabled)
					{
						handleTextChange();
					}
				}

				public void removeUpdate(DocumentEvent e)
				{
					if (editEnabled)
					{
						handleTextChange();
					}
				}
			});
		}
		return pathText;
	}

	/**
	 * Lazy initializer for file clear button.
	 * 
	 * @return The fully initialized file clear button object.
	 */
	private JButton getClearButton()
	{
		if (clearButton == null)
		{
			clearButton = new JButton();

			ImageIcon icon = new ImageIcon(this.getClass().getResource("/beldetia/alchemist/images/clear.gif"));
			clearButton.setIcon(icon);
			clearButton.setEnabled(false);
			// Shown only when the field is not editable, since an editable field can be cleared by
			// hand.
			clearButton.setVisible(!editEnabled);
			clearButton.setPreferredSize(new Dimension(23, 23));
			clearButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					pathText.setText("");
					handleTextChange();
				}
			});
		}
		return clearButton;
	}

	/**
	 * Lazy initializer for file Browse button.
	 * 
	 * @return The fully initialized file browse button object.
	 */
	private JButton getBrowseButton()
	{
		if (browseButton == null)
		{
			browseButton = new JButton();
			browseButton.setText("Browse...");
			browseButton.setVisible(true);
			browseButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					if (fileChooser != null)
					{
						int state = (mode == SAVE_FILE_MODE ? fileChooser.showSaveDialog(null) : fileChooser.showOpenDialog(null));
						if (state == JFileChooser.APPROVE_OPTION)
						{
							// The chooser's getSelectedFile() has already added the save extension
							// for the active filter.
							pathText.setText(fileChooser.getSelectedFile().getAbsolutePath());
							// Clears the chooser's preview so the next opening of the dialog does
							// not show an old molecule.
							fileChooser.clear();
							handleTextChange();
						}
					}
				}
			});
		}
		return browseButton;
	}

	/**
	 * Getter for the current file path.
	 * @return current file path.
	 */
	public String getFilePath()
	{
		return pathText.getText();
	}

	/**
	 * Setter for filePath
	 * 
	 * @param path of the file.
	 */
	public void setFilePath(String path)
	{
		pathText.setText(path);
		handleTextChange();
	}

	/**
	 * Internal function for handling the button enabling and notifying
	 * listeners of the path change.
	 */
	private void handleTextChange() {
		clearButton.setEnabled(!pathText.getText().equalsIgnoreCase(""));
		// The old value is always null, so the event fires even when the path is unchanged.
		notifier.firePropertyChange(PROPERTY_KEY_FILE_PATH, null, pathText.getText());
	}

	/**
	 * Set clear button is visible.
	 * @param value shows the clear button or not.
	 */
	public void setClearButtonVisible(boolean value)
	{
		clearButton.setVisible(value);
	}

	/**
	 * @return whether the clear button is visible.
	 */
	public boolean isClearButtonVisible()
	{
		return clearButton.isVisible();
	}

	/*(non-Javadoc)
	 * @see javax.swing.JComponent#setEnabled(boolean)
	 */
	public void setEnabled(boolean enable)
	{
		// The clear button stays off for an empty path even when the panel is enabled; the text
		// field and the panel's own enabled state are left alone.
		clearButton.setEnabled(enable && !pathText.getText().equalsIgnoreCase(""));
		browseButton.setEnabled(enable);
	}

	/**
	 * Clearing field
	 */
	public void reset()
	{
		pathText.setText("");
		handleTextChange();
	}

	/**
	 * Property getter for fileDialog's mode.
	 * @return the current mode. 
	 */
	public int getMode()
	{
		return mode;
	}

	/**
	 * Property setter for fileDialog's mode.
	 * @param mode the current mode.
	 */
	public void setMode(int mode)
	{
		this.mode = mode;
	}
}
