/*
 * Collects image export settings in a modal dialog and turns them into background images and
 * export parameters. A caller first passes an argument array to modfunc. modfunc builds the size
 * panel, lets subclasses add their own panels through addPanels, and shows the dialog. On OK it
 * scales the image size and returns background images. Later string queries to modfunc read the
 * chosen magnification, background, transparency, size or a configured export module. Listener
 * callbacks write the fields that showDialog saves and restores on cancel, and badvalue links
 * focus validation to the OK button.
 */
package beldetia.marvin.swing.modules;

import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.swing.SaveImageTool;
import beldetia.marvin.util.MarvinModule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class ImageExportOptsDialog extends MarvinModule 
	implements ActionListener, ItemListener, FocusListener 
{
	/**
	 * True until an OK is accepted; showDialog sets it to true before each display, so closing the
	 * dialog any other way counts as a cancel.
	 */
	protected boolean canceled;
	/**
	 * Set by focusLost when a field holds a rejected value, so the next OK action is ignored once;
	 * every action and item event clears it again.
	 */
	protected boolean badvalue = false;
	protected JDialog dialog;
	protected boolean encodeAlpha = false;
	/**
	 * Alpha byte placed in the background color: 0 when the transparent radio button is chosen,
	 * 0xFF when opaque, as derived in setAlpha.
	 */
	protected int alphaValue = 0;
	protected Color bgColor;
	protected boolean isTransparent;
	
	protected JComboBox compressionLevelCombo;
	/**
	 * Index into the combo of levels 0 to 9, which equals the level itself because item i is the
	 * string of i.
	 */
	protected int compressionLevel = 9;
	protected JCheckBox compressionCheckBox;
	protected boolean compressionEnabled = false;
	
	private SaveImageTool saveImageTool;
	private String format;
	private Dimension imageSize;
	private JTextField relMagTextField, absMagTextField;
	private JTextField widthTextField, heightTextField;
	/**
	 * Absolute scale of the image at relative scale 1, given by the caller; the absolute field
	 * shows it times relMagValue.
	 */
	private double absMagValue;
	/**
	 * Factor applied to the original imageSize; each of the four size fields is converted back to
	 * this one value when it loses focus.
	 */
	private double relMagValue = 1.0;
	
	private JCheckBox alphaCheckBox;
	private ButtonGroup alphaGroup;
	private JRadioButton transparentBgRadioBtn, opaqueBgRadioBtn;
	/**
	 * 0 for the transparent radio button, 1 for opaque; kept so the selection can be restored
	 * after a cancel.
	 */
	private int alphaBgIndex = 0;
	
	/**
	 * With an array argument it expects, in order, the original size, the absolute scale as
	 * Double, the background color, the SaveImageTool, the format name and the image count as
	 * Integer. It then shows the dialog and returns the background images, or null on cancel. With
	 * a string argument it answers one of five queries, and any other value returns null.
	 */
	public Object modfunc(Object arg) {
		if (arg instanceof Object []) {
			Object [] args = (Object [])arg;
			
			imageSize = (Dimension)args[0];
			absMagValue = ((Double)args[1]).doubleValue();
			bgColor = (Color)args[2];
			saveImageTool = (SaveImageTool)args[3];
			format = (String)args[4];
			int numImages = ((Integer)args[5]).intValue();
			Component parent = saveImageTool.getParentContainer();
			// Walks up the parent chain to the enclosing Frame, which the modal JDialog takes as
			// its owner.
			while (!(parent instanceof Frame)) {
				parent = parent.getParent();
			}
			dialog = new JDialog((Frame)parent, "Image Export Options", true);
			Container contentPane = dialog.getContentPane();
			GridBagLayout gbl = new GridBagLayout();
			contentPane.setLayout(gbl);
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.gridwidth = 2;
			gbc.weightx = 1.0;
			gbc.weighty = 1.0;
			gbc.anchor = GridBagConstraints.CENTER;
			gbc.insets.top = 10;
			gbc.insets.left = 10;
			gbc.insets.right = 10;
			// The size panel sits in row 0 spanning two columns; addPanels may advance gbc.gridy,
			// so the OK/Cancel row lands one row below whatever the subclass used.
			gbl.setConstraints(addSizePanel(dialog), gbc);
			addPanels(gbl, gbc, dialog);
		
			gbc.anchor = GridBagConstraints.CENTER;
			gbc.insets.top = 20;
			gbc.gridx = 0;
			gbc.gridy++;
			gbc.gridwidth = 2;
			gbl.setConstraints(addOkCancelPanel(dialog), gbc);
			
			// Blocks here because the dialog is modal, and returns once OK or Cancel hides it.
			showDialog();
			if (!canceled) {
				// Scales the caller's Dimension in place, rounding to nearest: a width of 201 at
				// scale 1.5 gives 301.5 + 0.5, truncated to 302.
				imageSize.width = (int)(imageSize.width * relMagValue + 0.5);
				imageSize.height = (int)(imageSize.height * relMagValue + 0.5);
				return createBackgrounds(imageSize, numImages);
			}
		} else {
			if (arg.equals("getMag")) {
				return new Double(relMagValue);
			} else if (arg.equals("getBackground")) {
				return getBackground();
			} else if (arg.equals("isTransparent")) {
				return isTransparent;
			} else if (arg.equals("getImageSize")) {
				return imageSize;	
			} else if (arg.equals("createExportModule")) {
				return createExportModule();
			}
		}
		return null;
	}
	
	public Dimension getImageSize() {
		return imageSize;
	}
	
	public Color getBackground() {
		Color c = null;
		// The returned color carries alphaValue only when alpha is both chosen and supported;
		// otherwise, or if the reflective construction throws, bgColor is returned as is.
		if (encodeAlpha && isAlphaSupported()) {
			try {
				// Looks up the four-int Color constructor (red, green, blue, alpha) and copies the
				// RGB channels of bgColor, with alphaValue as the alpha.
				Constructor cons = Color.class.getConstructor(
					new Class [] {int.class, int.class, int.class, int.class});
				c = (Color)cons.newInstance(new Integer [] {
					new Integer(bgColor.getRed()),
					new Integer(bgColor.getGreen()),
					new Integer(bgColor.getBlue()),
					new Integer(alphaValue)
				});
			} catch (Exception ex) {}
		}
		return (c == null) ? bgColor : c;

	}
	
	// **************** Listener methods **************************************
	
	public void actionPerformed(ActionEvent ev) {
		String cmd = ev.getActionCommand();
		if (cmd.equals("ok")) {
			// An OK arriving right after a rejected field is dropped, which leaves the dialog open
			// with canceled still true; the reset below lets the next click through.
			if (!badvalue) {
				dialog.setVisible(false);
				canceled = false;
			}
		} else if (cmd.equals("cancel")) {
			dialog.setVisible(false);
		}
		badvalue = false;
	}
	
	public void itemStateChanged(ItemEvent ev) {
		Object t = ev.getSource();
		if (t == compressionCheckBox) {
			compressionEnabled = compressionCheckBox.isSelected();
		} else if (t == compressionLevelCombo) {
			// The combo index is used directly as the level, since the items are "0" to "9".
			compressionLevel = compressionLevelCombo.getSelectedIndex();
		} else if (t == alphaCheckBox) {
			setAlpha();
		} else if (t instanceof JRadioButton) {
			JRadioButton b = (JRadioButton)t;
			// Reacts only when a button becomes selected, so the deselect event from the other
			// button in the group does not call setAlpha a second time.
			if (b.isSelected()) {
				setAlpha();
			}
		}
		badvalue = false;
	}
	
	public void focusGained(FocusEvent ev) {
	}
	
	public void focusLost(FocusEvent ev) {
		Object src = ev.getSource();
		badvalue = false;
		if (src instanceof JTextField) {
			JTextField t = (JTextField)src;
			if (t == relMagTextField ||
				t == absMagTextField ||
				t == widthTextField ||
				t == heightTextField)
			{
				// Starting at -1 makes unparsable text fall into the rejected branch, just like
				// zero or negative numbers.
				double x = -1.0;
				try {
					x = Double.valueOf(t.getText()).doubleValue();
				} catch (NumberFormatException ex) {
				}
				// An accepted entry sets relMagValue, and then all four fields are rewritten from
				// it. For example, with an original width of 200, typing 300 in the width field
				// gives 1.5, and a height of 100 becomes 150 after rounding.
				if (x > 0) {
					if (t == relMagTextField) {
						relMagValue = x;
					} else 	if (t == absMagTextField) {
						relMagValue = x / absMagValue;
					} else if (t == widthTextField) {
						// Width and height entries are rounded to whole pixels before being
						// divided by the original size.
						relMagValue = (double)Math.round(x) / (double)imageSize.width;
					} else if (t == heightTextField) {
						relMagValue = (double)Math.round(x) / (double)imageSize.height;
					}
					relMagTextField.setText(String.valueOf(relMagValue));
					absMagTextField.setText(String.valueOf(absMagValue *
						relMagValue));
					widthTextField.setText(String.valueOf((int)
						(relMagValue * imageSize.width + 0.5)));
					heightTextField.setText(String.valueOf((int)
						(relMagValue * imageSize.height + 0.5)));
				} else {
					// On a rejected entry only the edited field is restored from the current
					// relMagValue, and badvalue blocks the following OK once.
					if (t == relMagTextField) {
						relMagTextField.setText(String.valueOf(relMagValue));
					} else 	if (t == absMagTextField) {
						absMagTextField.setText(String.valueOf(absMagValue *
							relMagValue));
					} else if (t == widthTextField) {
						widthTextField.setText(String.valueOf((int)
							(relMagValue * imageSize.width + 0.5)));
					} else if (t == heightTextField) {
						heightTextField.setText(String.valueOf((int)
							(relMagValue * imageSize.height + 0.5)));
					}
					badvalue = true;
					JOptionPane.showMessageDialog(dialog,
						"Scale and sizes must be a positive numbers.",
						"Invalid value", JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}
	
	// **************** Support methods ***************************************
	
	protected Object[] createBackgrounds(Dimension d, int n) {
		// Keeps the 24 RGB bits and sets the top byte to alphaValue when alpha is used and
		// supported, otherwise to fully opaque; white with a transparent background gives
		// 0x00FFFFFF.
		int rgba = bgColor.getRGB() & 0x00FFFFFF;
		rgba |= (encodeAlpha && isAlphaSupported()) ? (alphaValue << 24) : 0xFF000000;
		Component comp = saveImageTool.getParentContainer();
		return SaveImageTool.createBackgroundImages(comp, d, rgba, n);
	}
	
	/**
	 * The base dialog offers no alpha; a subclass returns true to enable the alpha controls and
	 * alpha in the backgrounds.
	 */
	protected boolean isAlphaSupported() {
		return false;
	}
	
	/**
	 * Builds the titled Size panel with relative and absolute scale fields and a nested row for
	 * pixel width and height. All four fields are initialised from relMagValue and registered with
	 * this focus listener.
	 */
	protected JPanel addSizePanel(JDialog dialog) {
		JPanel panel = new JPanel();
		
		dialog.getContentPane().add(panel = new JPanel());
		GridBagLayout sizeLayout = new GridBagLayout();
		panel.setLayout(sizeLayout);
		
		panel.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createTitledBorder("Size"),
			BorderFactory.createEmptyBorder(0, 5, 5, 5)));
		JLabel label;
		panel.add(label = new JLabel("Relative scale:"));
		GridBagConstraints sizeConstraints = new GridBagConstraints();
		sizeConstraints.gridx = 0;
		sizeConstraints.gridy = 0;
		sizeConstraints.insets.right = 10;
		sizeConstraints.weighty = 1.0;
		sizeConstraints.anchor = GridBagConstraints.NORTHWEST;
		sizeLayout.setConstraints(label, sizeConstraints);
		
		panel.add(relMagTextField = new JTextField(17));
		relMagTextField.setText(String.valueOf(relMagValue));
		relMagTextField.addFocusListener(this);
		sizeConstraints.gridx++;
		sizeConstraints.insets.right = 0;
		sizeLayout.setConstraints(relMagTextField, sizeConstraints);
		
		panel.add(label = new JLabel("Absolute scale:"));
		sizeConstraints.gridx = 0;
		sizeConstraints.gridy++;
		sizeConstraints.insets.right = 10;
		sizeLayout.setConstraints(label, sizeConstraints);
		
		panel.add(absMagTextField = new JTextField(17));
		absMagTextField.setText(String.valueOf(relMagValue * absMagValue));
		absMagTextField.addFocusListener(this);
		sizeConstraints.gridx++;
		sizeConstraints.insets.right = 0;
		sizeLayout.setConstraints(absMagTextField, sizeConstraints);
		
		JPanel panel2 = new JPanel();
		panel.add(panel2);
		sizeConstraints.gridx = 0;
		sizeConstraints.gridy++;
		sizeConstraints.gridwidth = 2;
		sizeConstraints.insets.top = 5;
		sizeLayout.setConstraints(panel2, sizeConstraints);
		sizeConstraints.gridwidth = 1;
		
		GridBagLayout innerLayout = new GridBagLayout();
		GridBagConstraints innerConstraints = new GridBagConstraints();
		panel2.setLayout(innerLayout);
		
		panel2.add(label = new JLabel("Width:"));
		innerConstraints.gridx = 0;
		innerConstraints.gridy = 0;
		innerConstraints.anchor = GridBagConstraints.NORTHWEST;
		innerConstraints.insets.right = 10;
		innerLayout.setConstraints(label, innerConstraints);
		
		panel2.add(widthTextField = new JTextField(4));
		// Initial pixel sizes truncate rather than round, while later updates in focusLost add 0.5
		// first.
		widthTextField.setText(String.valueOf((int)(imageSize.width * relMagValue)));
		widthTextField.addFocusListener(this);
		innerConstraints.gridx++;
		innerLayout.setConstraints(widthTextField, innerConstraints);
		
		panel2.add(label = new JLabel("Height:"));
		innerConstraints.gridx++;
		innerLayout.setConstraints(label, innerConstraints);
		
		panel2.add(heightTextField = new JTextField(4));
		heightTextField.setText(String.valueOf((int)(imageSize.height * relMagValue)));
		heightTextField.addFocusListener(this);
		innerConstraints.gridx++;
		innerLayout.setConstraints(heightTextField, innerConstraints);
		
		return panel;
	}
	
	/**
	 * Both buttons report to actionPerformed through the "ok" and "cancel" action commands.
	 */
	protected JPanel addOkCancelPanel(JDialog dialog) {
		JPanel panel = new JPanel();
		dialog.getContentPane().add(panel);
		
		JButton btn;
		panel.add(btn = new JButton("OK"));
		btn.setActionCommand("ok");
		btn.setMnemonic('O');
		btn.addActionListener(this);
		
		panel.add(btn = new JButton("Cancel"));
		btn.setActionCommand("cancel");
		btn.setMnemonic('C');
		btn.addActionListener(this);
		
		return panel;
	}
	
	/**
	 * Saves every option the listeners may change while the dialog is open, and writes them back
	 * unless the dialog closes with an accepted OK. Subclasses with more options override this,
	 * call super and restore their own.
	 */
	protected void showDialog() {
		 double prevRelMagValue = relMagValue;
		 boolean prevEncodeAlpha = encodeAlpha;
		 int prevAlphaValue = alphaValue;
		 int prevAlphaBgIndex = alphaBgIndex;
		 boolean prevCompressionEnabled = compressionEnabled;
		 int prevCompressionLevel = compressionLevel;
		
		canceled = true;
		dialog.pack();
		try {
			// Calls setLocationRelativeTo reflectively; any failure is ignored and the dialog
			// keeps its default position.
			Method m = JDialog.class.getMethod(
				"setLocationRelativeTo", new Class[]{Component.class});
			m.invoke(dialog, new Object[] {saveImageTool.getParentContainer()});
		} catch (Exception ex) {
			
		}
		dialog.setVisible(true);
		if (canceled) {
			encodeAlpha = prevEncodeAlpha;
			alphaValue = prevAlphaValue;
			alphaBgIndex = prevAlphaBgIndex;
			relMagValue = prevRelMagValue;
			compressionEnabled = prevCompressionEnabled;
			compressionLevel = prevCompressionLevel;
		}
	}
	
	/**
	 * Hook for subclass panels: gbc arrives at row 0 with gridwidth 2, and each added row should
	 * increment gbc.gridy.
	 */
	protected void addPanels(GridBagLayout gbl, GridBagConstraints gbc, JDialog dialog) {
	}
	
	/**
	 * Returns a module for the format name given to modfunc, or null if the lookup throws
	 * MolExportException.
	 */
	protected Object createExportModule() {
		try {
			return MFileFormatUtil.createExportModule(format);
		} catch (MolExportException ex) {
		}
		return null;
	}
	
	/**
	 * Registers the check box with this item listener so that compressionEnabled follows it.
	 */
	protected JCheckBox addCompressionCheckBox(JDialog dialog) {
		JCheckBox cb = new JCheckBox("Compression");
		compressionCheckBox = cb;
		cb.setSelected(compressionEnabled);
		cb.addItemListener(this);
		dialog.getContentPane().add(cb);
		return cb;
	}
	
	/**
	 * Titled panel with a level combo preselected to compressionLevel; changes to the selection
	 * reach itemStateChanged.
	 */
	protected JPanel addCompressionLevelPanel(JDialog dialog) {
		JPanel panel;
		
		dialog.getContentPane().add(panel = new JPanel());
		panel.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createTitledBorder("Compression"),
			BorderFactory.createEmptyBorder(0, 5, 5, 5)));
		GridBagLayout levelLayout;
		panel.setLayout(levelLayout = new GridBagLayout());
		JLabel label;
		panel.add(label = new JLabel("Level:"));
		GridBagConstraints levelConstraints = new GridBagConstraints();
		levelConstraints.gridx = 0;
		levelConstraints.gridy = 0;
		levelConstraints.insets.right = 10;
		levelLayout.setConstraints(label, levelConstraints);
		String [] levels = new String[10];
		for (int i = 0; i < levels.length; i++) {
			levels[i] = String.valueOf(i);
		}
		panel.add(compressionLevelCombo = new JComboBox(levels));
		compressionLevelCombo.setSelectedIndex(compressionLevel);
		compressionLevelCombo.addItemListener(this);
		return panel;
	}
	
	/**
	 * Builds the alpha panel with a Use check box, enabled only when isAlphaSupported, and a
	 * Transparent/Opaque radio group preselected from alphaBgIndex. It ends with setAlpha so the
	 * fields and enabled states match the controls before the dialog opens.
	 */
	protected JPanel addAlphaPanel(JDialog dialog) {
		JPanel panel;
		
		dialog.getContentPane().add(panel = new JPanel());
		panel.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createTitledBorder("Alpha channel"),
			BorderFactory.createEmptyBorder(0, 5, 5, 5)));
		GridBagLayout alphaLayout;
		panel.setLayout(alphaLayout = new GridBagLayout());
				
		alphaCheckBox = new JCheckBox("Use");
		alphaCheckBox.setEnabled(isAlphaSupported());
		alphaCheckBox.setSelected(encodeAlpha);
		alphaCheckBox.addItemListener(this);
		panel.add(alphaCheckBox);
		
		GridBagConstraints alphaConstraints = new GridBagConstraints();
		alphaConstraints.gridx = 0;
		alphaConstraints.gridy = 0;
		alphaConstraints.insets.top = 0;
		alphaConstraints.insets.right = 10;
		alphaConstraints.weighty = 1.0;
		alphaConstraints.anchor = GridBagConstraints.NORTHWEST;
		alphaLayout.setConstraints(alphaCheckBox, alphaConstraints);
		
		
		JPanel panel2;
		panel.add(panel2 = new JPanel());
		alphaConstraints.gridx++;
		alphaConstraints.insets.right = 0;
		alphaLayout.setConstraints(panel2, alphaConstraints);
		GridBagLayout bgLayout;
		panel2.setLayout(bgLayout = new GridBagLayout());
		panel2.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createTitledBorder("Background"),
			BorderFactory.createEmptyBorder(0, 5, 5, 5)));
		
		panel2.add(transparentBgRadioBtn = new JRadioButton("Transparent"));
		transparentBgRadioBtn.setSelected(alphaBgIndex == 0);
		transparentBgRadioBtn.addItemListener(this);
		GridBagConstraints bgConstraints = new GridBagConstraints();
		bgConstraints.gridx = 0;
		bgConstraints.gridy = 0;
		bgConstraints.anchor = GridBagConstraints.NORTHWEST;
		bgLayout.setConstraints(transparentBgRadioBtn, bgConstraints);

		panel2.add(opaqueBgRadioBtn = new JRadioButton("Opaque"));
		opaqueBgRadioBtn.setSelected(alphaBgIndex == 1);
		opaqueBgRadioBtn.addItemListener(this);
		bgConstraints.gridy++;
		bgLayout.setConstraints(opaqueBgRadioBtn, bgConstraints);
		
		alphaGroup = new ButtonGroup();
		alphaGroup.add(transparentBgRadioBtn);
		alphaGroup.add(opaqueBgRadioBtn);
		
		setAlpha();
		return panel;
	}
	
	/**
	 * Reads the controls into encodeAlpha, alphaBgIndex and isTransparent, enables the radio
	 * buttons only when alpha is chosen and supported, and derives alphaValue. It needs the
	 * controls that addAlphaPanel creates.
	 */
	private void setAlpha() {
		final boolean alphaSupported = isAlphaSupported();
		encodeAlpha = alphaCheckBox.isSelected();
		// If neither radio button is selected, the previous alphaBgIndex and isTransparent are
		// kept.
		if (transparentBgRadioBtn.isSelected()) {
			alphaBgIndex = 0;
			isTransparent = true;
		} else if (opaqueBgRadioBtn.isSelected()) {
			alphaBgIndex = 1;
			isTransparent = false;
		}
		
		transparentBgRadioBtn.setEnabled(
				encodeAlpha && alphaSupported);
		opaqueBgRadioBtn.setEnabled(
				encodeAlpha && alphaSupported);

		alphaValue = (alphaBgIndex == 0) ? 0x00 : 0xFF;
	}
}
