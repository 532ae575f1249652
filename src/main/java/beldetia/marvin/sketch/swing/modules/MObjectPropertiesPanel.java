/*
 * Builds a properties panel for sketch objects (text boxes, polylines, rectangles and anything
 * with a background) and later writes the user's edits back through the editor. The constructor
 * adds only the sub-panels that the selected objects support, and seeds each control with the
 * value all relevant objects share. Control events and focus loss update private fields and
 * per-property "set" flags, and mark changed labels with a small asterisk. `performChanges` then
 * applies only the flagged properties to every object, with editor history turned off until the
 * loop ends. Static helpers compute the shared values from the object array.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.modules.FontAttrPanel;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.modules.MObjectDoubleProp;
import beldetia.marvin.sketch.swing.MolIcon;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.util.text.MStringTokenizer;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MNameTextBox;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MTextBox;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Text and line properties panel for MObject's on the sketcher panel.
 *
 */
public class MObjectPropertiesPanel extends JPanel
implements ActionListener,FocusListener
{
	private static final ResourceBundle res;
	static {
		// If the bundle cannot be loaded, the class prints an error and exits the JVM, so `res` is
		// never null once initialisation has finished.
		ResourceBundle rc = null;
		try {
			rc = MolPanel.getResourceBundle(MObjectPropertiesPanel.class.getName());
		} catch (MissingResourceException ex) {
			System.err.println("MObjectPropertiesPanel.properties not found");
			System.exit(1);
		}
		res = rc;
	}
	//title of the dialog window
	public static final String TITLE = res.getString("title");

	
	/**
	 * The host panel provides the colour chooser dialog, the user settings and the editor that
	 * `performChanges` uses.
	 */
	private SketchPanel sketchPanel;
	/**
	 * Repacked by `setProp` after a label grows an asterisk; also the owner of every error dialog.
	 */
	private JDialog parentDialog;
	/**
	 * The objects being edited; every control's starting value and every edit in `performChanges`
	 * comes from this array.
	 */
	private MObject[] mObjects;
	/**
	 * Set to true by `setArrow` or `setDoubleProp` when input is rejected. Cleared at the start of
	 * `focusLost` and at the end of `actionPerformed`.
	 */
	private boolean badvalue = false;

	//background
	private JLabel bgColorLabel;
	private JButton bgColorButton;
	private Color   bgColorVal;
	/**
	 * Set flags such as this one record whether the user touched a property. `performChanges`
	 * writes a property only when its flag is true, so values the user left alone are kept on each
	 * object.
	 */
	private boolean bgColorSet = false;
	
	//line color
	private JLabel lineColorLabel;
	private JButton lineColorButton;
	private Color   lineColorVal;
	private boolean lineColorSet = false;
	/**
	 * Three parallel arrays that `addLineDoubleProp` grows together, so index i refers to the same
	 * property, label and field in each.
	 */
	private MObjectDoubleProp[] lineDoubleProps = new MObjectDoubleProp[0];
	private JLabel[]            lineDoublePropLabels = new JLabel[0];
	private JTextField[]        lineDoublePropTFs = new JTextField[0];

	//rectangle transformation
	private JLabel    rectTOptionLabel;
	private JComboBox rectTOptionCombo;
	private boolean   rectTOptionSet = false;

	private JLabel    rectTCenterLabel;
	private JComboBox rectTCenterCombo;
	private boolean   rectTCenterSet = false;

	//line end arrows
	private static final int ARROW_LENGTH = 0;
	private static final int ARROW_WIDTH = 1;
	/**
	 * Arrays of length 2 indexed by line end; `createLineEndsPanel` fills both slots, and
	 * `performChanges` skips ends whose combo is still null.
	 */
	private JComboBox[]  arrowCombo = new JComboBox[2];
	private JComboBox[]  arrowDirCombo = new JComboBox[2];
	private JLabel[]     arrowLabels = new JLabel[2];
	private JLabel[]     arrowLengthLabels = new JLabel[2];
	private JLabel[]     arrowWidthLabels = new JLabel[2];
	private JTextField[] arrowLengthTF = new JTextField[2];
	private JTextField[] arrowWidthTF = new JTextField[2];
	/**
	 * Null while the value is unknown; `createLineEndsPanel` then fills it from user settings, and
	 * `setArrow` replaces it only with positive numbers.
	 */
	private Double[]     arrowLengthVals = new Double[2];
	private boolean[]    arrowSet = new boolean[2];
	private Double[]     arrowWidthVals = new Double[2];
	private JButton[]    arrowResetButton = new JButton[2];
	/**
	 * Combo index to arrow flags. Index 0 means no arrow: `performChanges` then writes length and
	 * width 0. Index 1 is a full arrow with flags 0. Indices 2 and 3 are the half-arrow flags.
	 */
	private static final int[] ARROW_FLAGS = {
		0, 0, MPolyline.ARROW_HALF_LEFT, MPolyline.ARROW_HALF_RIGHT
	};

	//text
	private FontAttrPanel textFontPanel;

    
	/**
	 * The layout stacks the sub-panels vertically. The text panel spans two columns, the rectangle
	 * panel sits to the right of the lines panel, and the later panels keep gridwidth 1 unless a
	 * rectangle caused it to be reset to 2.
	 */
	public MObjectPropertiesPanel(SketchPanel skpan, MObject[] mobjs, JDialog pdialog)
	{
		sketchPanel = skpan;
		mObjects = mobjs;
		parentDialog = pdialog;
		
		for (Component parent = sketchPanel;parent != null;parent = parent.getParent()) {
			if (parent instanceof Window) {
				break;
			}
		}
		Container contentPane = this;
		GridBagLayout gbl = new GridBagLayout();
		contentPane.setLayout(gbl);
		GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.insets.top = 5;
		gbc.insets.left = 5;
		gbc.insets.right = 5;
		gbc.insets.bottom = 0;
		gbc.gridwidth = 2;
		gbc.anchor = GridBagConstraints.NORTHWEST;

		// Each sub-panel appears only if at least one object qualifies. Fields of absent panels
		// stay null, which the setters and `performChanges` check before use.
		if (hasText(mObjects)) {
			gbl.setConstraints(contentPane.add(createTextPanel()),gbc);
			gbc.gridy++;
		}
		if (hasLine(mObjects)) {
			gbc.gridwidth = 1;
			gbl.setConstraints(contentPane.add(createLinesPanel()),gbc);
			if (hasRectangle(mObjects)) {
				gbc.gridx++;
				gbl.setConstraints(contentPane.add(createRectangleTransformPanel()),gbc);
				gbc.gridx = 0;
				gbc.gridwidth = 2;
			}
			gbc.gridy++;
			if (hasLineEnds(mObjects)) {
				gbl.setConstraints(contentPane.add(createLineEndsPanel()),gbc);
				gbc.gridy++;
			}
		}
		if (hasBackground(mObjects)) {
			gbl.setConstraints(contentPane.add(createBackgroundPanel()),gbc);
			gbc.gridy++;
		}
    }


	/**
	 * @return true after applying one of the buttons at least once and if the last value user
	 * typed into the textfields were bad.
	 */
	public boolean hasBadValue()
	{
		return badvalue;
	}


	/**
	 * Shows the common background colour, or null when objects differ. `bgColorSet` starts false,
	 * so opening the panel changes nothing.
	 */
	private JPanel createBackgroundPanel()
	{
		ResourceBundle rc = res;

		JPanel panel = SwingUtil.createSubPanel(rc.getString("backgroundLabel"));
		GridBagLayout gbl = new GridBagLayout();
		panel.setLayout(gbl);
		GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();
		gbc.insets.right = 10;

		//color button
		bgColorLabel = new JLabel(rc.getString("colorLabel"));
		gbl.setConstraints(panel.add(bgColorLabel),gbc);
		gbc.gridx++;
		bgColorVal = getBackground(mObjects);
		// The colour chooser button and the reset button send "bgColor" and "resetBgColor", which
		// `actionPerformed` dispatches.
		bgColorButton = FontAttrPanel.createColorChooser(this,"bgColor",bgColorVal);
		bgColorSet = false;
		gbl.setConstraints(panel.add(bgColorButton),gbc);
		gbc.gridx++;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		JButton b = FontAttrPanel.createResetColorButton(this,"resetBgColor");
		gbl.setConstraints(panel.add(b),gbc);
		
		return panel;
	}


	private JPanel createLinesPanel()
	{
		ResourceBundle rc = res;

		String key;
		// The title names an outline for a single rectangle, a line for a single other object, and
		// both for several objects.
		if (mObjects.length == 1) {
			key = (mObjects[0] instanceof MRectangle) ? "lineOutlineLabel" : "lineLabel";
		} else {
			key = "lineLinesAndOutlinesLabel";
		}

		JPanel panel = SwingUtil.createSubPanel(rc.getString(key));
		GridBagLayout gbl = new GridBagLayout();
		panel.setLayout(gbl);
		GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();
		gbc.insets.right = 10;

		//color button
		lineColorLabel = new JLabel(rc.getString("colorLabel"));
		gbl.setConstraints(panel.add(lineColorLabel),gbc);
		gbc.gridx++;
		lineColorVal = getLineColor(mObjects);
		lineColorButton = FontAttrPanel.createColorChooser(this,"lineColor",lineColorVal);
		lineColorSet = false;
		gbl.setConstraints(panel.add(lineColorButton),gbc);
		gbc.gridx++;
		gbl.setConstraints(panel.add(new JLabel()),gbc);
		gbc.gridx++;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		JButton b = FontAttrPanel.createResetColorButton(this,"resetLineColor");
		gbl.setConstraints(panel.add(b),gbc);

		//line thickness
		gbc.gridy++;
		gbc.gridx = 0;
		gbc.insets.top = 5;
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;

		// Registers the thickness row as a double property so that `actionPerformed`, `focusLost`
		// and `performChanges` handle it generically through `lineDoubleProps`.
		addLineDoubleProp(gbl,gbc,panel,
						  SwingConstants.LEFT,
						  "lineThickness","lineThicknessLabel",
						  MolEditor.SET_OBJECT_LINE_THICKNESS,"thickness",mObjects,
						  MPolyline.DEFAULT_THICKNESS,0.0,2);

		// `addLineDoubleProp` leaves fill set to HORIZONTAL, so it is reset here before the filler
		// label and the reset button are added.
		gbc.fill = GridBagConstraints.NONE;

		gbl.setConstraints(panel.add(new JLabel()),gbc);

		gbc.gridx++;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		// The reset command must be "reset" plus the property command with its first letter
		// capitalised ("lineThickness" becomes "resetLineThickness"), because `actionPerformed`
		// rebuilds it that way to find the property.
		gbl.setConstraints(panel.add(createResetButton("resetLineThickness","valueResetToolTip")),gbc);


		// The arc angle row appears only when some polyline has exactly two points, as checked by
		// `hasArc`.
		if (hasArc(mObjects)) {
			//arc angle
			gbc.gridy++;
			gbc.gridx = 0;
			gbc.insets.top = 5;
			gbc.weightx = 0.0;
			gbc.weighty = 0.0;
			addLineDoubleProp(gbl,gbc,panel,
							  SwingConstants.LEFT,
							  "lineArcAngle","lineArcAngleLabel",
							  MolEditor.SET_OBJECT_LINE_ARC_ANGLE,"arcAngle",mObjects,
							  0.0,0.0,0);
			gbc.fill = GridBagConstraints.NONE;
			gbl.setConstraints(panel.add(new JLabel("degrees",SwingConstants.LEFT)),gbc);
			gbc.gridx++;
			gbc.weightx = 1.0;
			gbc.weighty = 1.0;
			gbl.setConstraints(panel.add(createResetButton("resetLineArcAngle","valueResetToolTip")),gbc);
		}

		return panel;
	}


	private JPanel createRectangleTransformPanel()
	{
		ResourceBundle rc = res;

		String key = "rectTransformLabel";

		JPanel panel = SwingUtil.createSubPanel(rc.getString(key));
		GridBagLayout gbl = new GridBagLayout();
		panel.setLayout(gbl);
		GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();
		gbc.insets.right = 10;

		//rectT options
		rectTOptionLabel = new JLabel(rc.getString("rectTOptionLabel"));
		gbl.setConstraints(panel.add(rectTOptionLabel),gbc);
		String[] labels = MStringTokenizer.getStringArrayRC("rectTOptionList",rc);
		rectTOptionCombo = new JComboBox<String>(labels);
		// `getTOption` returns -1 when rectangles disagree, and index -1 leaves the combo with no
		// selection.
		rectTOptionCombo.setSelectedIndex(getTOption(mObjects));
		rectTOptionCombo.setActionCommand("rectTOptions");
		rectTOptionCombo.addActionListener(this);
		gbc.gridx++;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbl.setConstraints(panel.add(rectTOptionCombo),gbc);
		rectTOptionSet = false;

		//rectT center
		rectTCenterLabel = new JLabel(rc.getString("rectTCenterLabel"));
		gbc.gridy++;
		gbc.gridx = 0;
		gbc.insets.top = 5;
		gbc.fill = GridBagConstraints.NONE;
		gbl.setConstraints(panel.add(rectTCenterLabel),gbc);

		labels = MStringTokenizer.getStringArrayRC("rectTCenterList",rc);
		rectTCenterCombo = new JComboBox<String>(labels);
		// Unlike the option combo, a disagreement (-1) here keeps the combo's default first entry
		// rather than clearing the selection.
		int k = getRectangleTCenter(mObjects);
		if (k >= 0) {
			rectTCenterCombo.setSelectedIndex(k);
		}
		rectTCenterCombo.setActionCommand("rectTCenter");
		rectTCenterCombo.addActionListener(this);
		gbc.gridx++;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbl.setConstraints(panel.add(rectTCenterCombo),gbc);
		rectTCenterSet = false;

		return panel;
	}


	private JPanel createLineEndsPanel()
	{
		ResourceBundle rc = res;

		JPanel panel = SwingUtil.createSubPanel(rc.getString("lineEndsLabel"));
		GridBagLayout gbl = new GridBagLayout();
		panel.setLayout(gbl);
		GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();
		gbc.insets.right = 10;
		gbc.insets.top = 5;

		// Builds one row group per line end, for index 1 first and then index 0; each group gets
		// its own action commands suffixed with the index.
		for (int i = 1; i >= 0; i--) {

			arrowLengthVals[i] = getArrowProp(mObjects,i,ARROW_LENGTH);
			arrowWidthVals[i] = getArrowProp(mObjects,i,ARROW_WIDTH);
			int flags = getArrowFlags(mObjects,i);

			gbc.gridx = 0;
			gbc.weightx = 0.0;

			String key = (i == MPolyline.HEAD) ? "arrowHeadLabel" : "arrowTailLabel";
			arrowLabels[i] = new JLabel(rc.getString(key));
			gbl.setConstraints(panel.add(arrowLabels[i]),gbc);
			gbc.gridx++;

			// Computed before defaults are filled in. Controls are enabled only if some polyline
			// has an arrow at this end and all such arrows agree on width.
			boolean enable = (arrowWidthVals[i] != null);

			// Unknown values fall back to the user's saved arrow sizes, so the fields always show
			// a number.
			if (arrowLengthVals[i] == null || arrowWidthVals[i] == null) {
				UserSettings settings = sketchPanel.getUserSettings();
				double length = (i == MPolyline.HEAD) ?
									settings.getSketchArrowHeadLength() :
									settings.getSketchArrowTailLength();
				double width = (i == MPolyline.HEAD) ?
									settings.getSketchArrowHeadWidth() :
									settings.getSketchArrowTailWidth();

				if (arrowLengthVals[i] == null) {
					arrowLengthVals[i] = new Double(length);
				}
				if (arrowWidthVals[i] == null) {
					arrowWidthVals[i] = new Double(width);
				}
			}

			Object[] labels = getArrowIcons(i,flags);
			arrowCombo[i] = new JComboBox<Object>(labels);
			if (enable) {
				// The back flag is masked off so direction does not affect the match. The search
				// starts at 1 because indices 0 and 1 both hold flag 0, and a present arrow with
				// flag 0 must map to index 1. For example, half-right plus back selects index 3,
				// and the direction combo below then shows back.
				for (int j = 1; j < ARROW_FLAGS.length; j++) {
					if (ARROW_FLAGS[j] ==
						(flags & (~(MPolyline.ARROW_BACK_FLAG)))) {

						arrowCombo[i].setSelectedIndex(j);
						break;
					}
				}
			}
			arrowCombo[i].setActionCommand("arrowType"+i);
			arrowCombo[i].addActionListener(this);
			gbl.setConstraints(panel.add(arrowCombo[i]),gbc);
			gbc.gridx++;

			labels = new String[]{
				rc.getString("arrowDirectionForward"),
				rc.getString("arrowDirectionBack")
			};
			arrowDirCombo[i] = new JComboBox<Object>(labels);
			arrowDirCombo[i].setEnabled(enable);
			// Index 1 of the direction combo stands for the back flag; `actionPerformed` and
			// `performChanges` rely on this mapping.
			arrowDirCombo[i].setSelectedIndex(
				((flags & MPolyline.ARROW_BACK_FLAG) != 0) ? 1 : 0);
			arrowDirCombo[i].setActionCommand("arrowDirection"+i);
			arrowDirCombo[i].addActionListener(this);
			gbl.setConstraints(panel.add(arrowDirCombo[i]),gbc);
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = 1.0;
			gbc.gridx++;

			arrowSet[i] = false;

			arrowLengthLabels[i] =
				new JLabel(rc.getString("arrowLengthLabel"),SwingConstants.RIGHT);
			arrowLengthLabels[i].setEnabled(enable);
			gbl.setConstraints(panel.add(arrowLengthLabels[i]),gbc);

			// Length and width fields commit on Enter and on focus loss. Both paths go through
			// `setArrow`, which accepts only positive numbers.
			panel.add(arrowLengthTF[i] = new JTextField(5));
			arrowLengthTF[i].setActionCommand("arrowLength"+i);
			arrowLengthTF[i].setText((arrowLengthVals != null && arrowLengthVals[i] != null) ?
										arrowLengthVals[i].toString() :
										"0");
			arrowLengthTF[i].setEnabled(enable);
			arrowLengthTF[i].addFocusListener(this);
			arrowLengthTF[i].addActionListener(this);
			gbc.gridx++;
			gbc.fill = GridBagConstraints.NONE;
			gbc.weightx = 0.0;
			gbl.setConstraints(arrowLengthTF[i],gbc);
			gbc.gridx++;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = 1.0;

			arrowWidthLabels[i] =	new JLabel(rc.getString("arrowWidthLabel"));
			arrowWidthLabels[i].setEnabled(enable);
			gbl.setConstraints(panel.add(arrowWidthLabels[i]),gbc);

			panel.add(arrowWidthTF[i] = new JTextField(5));
			arrowWidthTF[i].setActionCommand("arrowWidth"+i);
			arrowWidthTF[i].setText((arrowWidthVals != null && arrowWidthVals[i] != null) ?
										arrowWidthVals[i].toString() :
										"0");
										arrowWidthTF[i].setEnabled(enable);
			arrowWidthTF[i].addFocusListener(this);
			arrowWidthTF[i].addActionListener(this);
			gbc.gridx++;
			gbc.fill = GridBagConstraints.NONE;
			gbc.weightx = 0.0;
			gbl.setConstraints(arrowWidthTF[i],gbc);
			gbc.gridx++;
			gbc.weightx = 1.0;
	
			arrowResetButton[i] = createResetButton("resetArrow"+i,"valueResetToolTip");
			arrowResetButton[i].setEnabled(enable);

			gbl.setConstraints(panel.add(arrowResetButton[i]),gbc);

			//lineSkip
			gbc.gridy++;
			gbc.gridx = 5;
			gbc.weightx = 1.0;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			// The editor command is the tail-skip code plus the end index, and the attribute read
			// is "headSkip" or "tailSkip" depending on whether i is the head.
			addLineDoubleProp(gbl,gbc,panel,
							  SwingConstants.RIGHT,
							  "lineSkip"+i,"lineSkipLabel",
							  MolEditor.SET_OBJECT_LINE_TAIL_SKIP+i,(i == MPolyline.HEAD) ? "headSkip" : "tailSkip",mObjects,
							  0.0,0.0,0);
			gbc.weightx = 1.0;
			gbl.setConstraints(panel.add(createResetButton("resetLineSkip"+i,"valueResetToolTip")),
							   gbc);
			gbc.gridy++;

		}

		return panel;
	}


	/**
	 * Arrow detail controls are enabled only when an arrow type other than "none" (index 0) is
	 * chosen and the caller allows it.
	 */
	private void enableArrowProps(int i, boolean enable)
	{
		int k = arrowCombo[i].getSelectedIndex();
		boolean v = (k != 0) && enable;

		arrowDirCombo[i].setEnabled(v);
		arrowLengthLabels[i].setEnabled(v);
		arrowLengthTF[i].setEnabled(v);
		arrowWidthLabels[i].setEnabled(v);
		arrowWidthTF[i].setEnabled(v);
		arrowResetButton[i].setEnabled(v);
	}


	/**
	 * True when a line colour is set or no background colour is set; used to decide whether arrow
	 * details are editable.
	 */
	private boolean isLineVisible()
	{
		return (lineColorVal != null || bgColorVal == null);
	}


	/**
	 * Returns one icon per `ARROW_FLAGS` entry, each a 32x12 horizontal polyline. The scale c =
	 * 0.75*12/0.5 = 18 gives an arrow 14.4 long and 9 wide, and the line thickness is
	 * DEFAULT_THICKNESS*18. The back flag from `flags` is carried into entries 1–3, so the icons
	 * show the current direction.
	 */
	private Object[] getArrowIcons(int i, int flags)
	{
		Object[] icons = new Object[ARROW_FLAGS.length];
		int w = 32;
		int h = 12;

		for (int j = 0; j < icons.length; j++) {
			MPoint p1 = new MPoint(0,0.5 * h,0);
			MPoint p2 = new MPoint(w,0.5 * h,0);
			MPolyline pl = new MPolyline(p1,p2);
			double lw = MPolyline.DEFAULT_THICKNESS;
			double aw = 0.5;
			double al = 0.8;
			double c = 0.75 * h / aw;	//correcting coefficient

			pl.setThickness(c * lw);
			// Entry 0 gets no arrow, which matches the "no arrow" meaning of index 0.
			if (j > 0) {
				int f = ARROW_FLAGS[j] | (flags & MPolyline.ARROW_BACK_FLAG);
				pl.setArrowFlags(i,f);
				pl.setArrowLength(i,c * al);
				pl.setArrowWidth(i,c * aw);
			}
			icons[j] = (new MolIcon(pl,w,h));
		}

		return icons;
	}

	
	private JPanel createTextPanel()
	{
		ResourceBundle rc = res;

		JTextArea msg = null;
		// A warning about the base font and rich text is added when any selected text box has rich
		// text. The resource key depends on whether one object is selected and on how many rich
		// boxes there are.
		int nrich = countRichTextBoxes(mObjects);

		if (nrich != 0) {
			String key;
			if (mObjects.length == 1) {
				key = "baseFontRichTextWarning1";
			} else {
				key = (nrich == 1) ? "baseFontRichTextWarningA" : "baseFontRichTextWarning2";
			}

			msg = new JTextArea(rc.getString(key));
			msg.setEditable(false);
		}

		// Each starting value is the one shared by all relevant objects; a getter returns null, -1
		// or 0 when the objects disagree.
		textFontPanel = new FontAttrPanel(rc.getString("textLabel"),
										  10,
										  getBaseFontFamily(mObjects),
										  getBaseFontStyle(mObjects),
										  getFontScale(mObjects),
										  getColor(mObjects),
										  getHorizontalAlignment(mObjects),
										  getVerticalAlignment(mObjects),
										  msg);

		textFontPanel.setFontFamilyLabel(rc.getString("baseFontLabel"));
		textFontPanel.setSizeLabel(rc.getString("fontScaleLabel"));
		textFontPanel.setSizeToolTip(rc.getString("fontScaleToolTip"));
		return textFontPanel;
	}

    
	private JButton createResetButton(String cmd, String tip)
	{
		ResourceBundle rc = res;

		JButton b = new JButton(rc.getString("reset"));
		b.setActionCommand(cmd);
		b.setToolTipText(rc.getString(tip));
		b.addActionListener(this);        
		return b;
	}


	/**
	 * Dispatches on the action command string. For indexed commands the end index is the single
	 * digit after the prefix; for example, "arrowLength1".charAt(11) is '1', which gives 1.
	 */
	public void actionPerformed(ActionEvent ev)
	{
		ev.getSource();
		String cmd = ev.getActionCommand();
		if (cmd.equals("bgColor")) {
			Color c = sketchPanel.showColorChooserDialog(bgColorVal);
			if (c != null) {
				setBgColorProp(c);
			}
		} else if (cmd.equals("resetBgColor")) {
			setBgColorProp(null);
		} else if (cmd.equals("lineColor")) {
			Color c = sketchPanel.showColorChooserDialog(lineColorVal);
			if (c != null) {
				setLineColorProp(c);
			}
		} else if (cmd.equals("rectTOptions")) {
			rectTOptionCombo.getSelectedIndex();
			// Only the first change flags the property. `performChanges` reads the current combo
			// index, so later changes need no handling here.
			if (!rectTOptionSet) {
				rectTOptionSet = true;
				setProp(rectTOptionLabel);
			}
		} else if (cmd.equals("rectTCenter")) {
			rectTCenterCombo.getSelectedIndex();
			if (!rectTCenterSet) {
				rectTCenterSet = true;
				setProp(rectTCenterLabel);
			}
		} else if (cmd.startsWith("arrowType")) {
			int i = cmd.charAt(9) - '0';
			// Changing the arrow type re-enables or disables the detail controls and marks this
			// end as changed.
			enableArrowProps(i,isLineVisible());
			setArrowProp(i,arrowSet,arrowLabels);
		} else if (cmd.startsWith("arrowDirection")) {
			int i = cmd.charAt(14) - '0';
			int k = arrowCombo[i].getSelectedIndex();
			// Rebuilds the icon list with or without the back flag so the icons show the new
			// direction, then restores the selected type index k.
			int f = ARROW_FLAGS[k];
			if (arrowDirCombo[i].getSelectedIndex() == 1) {
				f |= MPolyline.ARROW_BACK_FLAG;
			}
			arrowCombo[i].setModel(new DefaultComboBoxModel<Object>(getArrowIcons(i,f)));
			arrowCombo[i].setSelectedIndex(k);
			setArrowProp(i,arrowSet,arrowLabels);
		} else if (cmd.startsWith("arrowLength")) {
			int i = cmd.charAt(11) - '0';
			setArrow(i,arrowSet,arrowLabels,arrowLengthVals,arrowLengthTF);
		} else if (cmd.startsWith("arrowWidth")) {
			int i = cmd.charAt(10) - '0';
			setArrow(i,arrowSet,arrowLabels,arrowWidthVals,arrowWidthTF);
		} else if (cmd.equals("resetLineColor")) {
			setLineColorProp(null);
		} else if (cmd.startsWith("resetArrow")) {
			// Reset writes the fixed length 0.8 and width 0.5, not the saved user settings, into
			// both the stored values and the fields.
			sketchPanel.getUserSettings();
			int i = cmd.charAt(10) - '0';
			double length = 0.8;
			double width = 0.5;

			arrowLengthVals[i] = new Double(length);
			arrowWidthVals[i] = new Double(width);
			arrowLengthTF[i].setText(String.valueOf(length));
			arrowWidthTF[i].setText(String.valueOf(width));
			setArrowProp(i,arrowSet,arrowLabels);
		} else {
			// Any other command is matched against the registered double properties, either as an
			// edit command or as its "reset..." form.
			for (int i = 0; i < lineDoubleProps.length; i++) {
				MObjectDoubleProp p = lineDoubleProps[i];
				JTextField tf = lineDoublePropTFs[i];
				String cmdi = p.getActionCommand();
				String resetcmd = "reset"+cmdi.substring(0,1).toUpperCase()+cmdi.substring(1);
				if (cmdi.equals(cmd)) {
					//Line property [cmdi] -->
					setDoubleProp(i);
					break;
				}
				if (resetcmd.equals(cmd)) {
					//Reset line property [cmdi]
					p.setDefault();
					Double v = p.getValue();
					tf.setText((v != null) ? v.toString() :
								String.valueOf(p.getDefaultValue()));
					JLabel l = lineDoublePropLabels[i];
					if (!p.isSet()) {
						setProp(l);
					}
					break;
				}
			}
		}
		badvalue = false;
	}


	/**
	 * Parses the field text into property i. On rejection it shows the exception message and puts
	 * back the last valid value, or the default.
	 */
	private void setDoubleProp(int i)
	{
		MObjectDoubleProp p = lineDoubleProps[i];
		JTextField tf = lineDoublePropTFs[i];
		try {
			p.setValue(tf.getText());
		} catch (IllegalArgumentException ex) {
			badvalue = true;
			JOptionPane.showMessageDialog(parentDialog,ex.getMessage(),"Invalid value",JOptionPane.ERROR_MESSAGE);
			Double v = p.getValue();
			tf.setText((v != null) ?
								v.toString() :
								String.valueOf(p.getDefaultValue()));
			return;
		}
		if (p.isSet()) {
			JLabel l = lineDoublePropLabels[i];
			setProp(l);
		}
	}


	/**
	 * Performs changes in the molecule. 
	 */
	void performChanges()
	{
		UserSettings settings = sketchPanel.getUserSettings();
		MolEditor medit = sketchPanel.getEditor();

		// History is disabled so that the many single edits do not each create a history entry;
		// the finally block turns it back on even if an edit throws.
		medit.setHistorizeEnabled(false);
		try {
			for (int i = 0; i < mObjects.length; i++) {
				MObject o = mObjects[i];
				// A property is applied only if the user changed it and the object supports it.
				// This lets mixed selections share one panel.
				if (bgColorSet && o.hasBackground()) {
					medit.edit(MolEditor.SET_OBJECT_BG,o,bgColorVal);
				}
				if (lineColorSet && o.hasLineColor()) {
					medit.edit(MolEditor.SET_OBJECT_LINE_COLOR,o,lineColorVal);
				}
				for (int j = 0; j < lineDoubleProps.length; j++) {
					MObjectDoubleProp p = lineDoubleProps[j];
					if (p.isSet()) {
						Double v = p.getValue();
						// A set property whose value is null is written as
						// `getDefaultValueToSet()` instead.
						medit.edit(p.getMolEditorCommand(),o,
								   (v != null) ? v.doubleValue() :
								   		p.getDefaultValueToSet());
					}
				}
				if (o instanceof MPolyline) {
					MPolyline pl = (MPolyline)o;
					int cmdarrf = 2;
					int cmdarrl = 4;
					int cmdarrw = 6;
					pl.getFlags();
					for (int j = 0; j < 2; j++) {
						// The arrow combos exist only if the line-ends panel was built; otherwise
						// arrow edits are skipped for every polyline.
						if (arrowCombo[j] != null) {
							double l = 0.0;
							double w = 0.0;
							int k = arrowCombo[j].getSelectedIndex();
							int f = ARROW_FLAGS[k];
							if (k != 0) {
								// With the "none" type (k == 0), length and width stay 0.0.
								l = arrowLengthVals[j];
								w = arrowWidthVals[j];
							}
							if (arrowDirCombo[j].getSelectedIndex() == 1) {
								f |= MPolyline.ARROW_BACK_FLAG;
							}
							if (arrowSet[j]) {
								medit.edit(cmdarrf + j,o,f);
								medit.edit(cmdarrl + j,o,l);
								medit.edit(cmdarrw + j,o,w);
							}
						}
					}
					// The current arrow sizes are saved as the user's defaults. This happens once
					// per polyline in the selection, whether or not the arrows were changed.
					if (arrowLengthVals[MPolyline.HEAD] != null) {
						settings.setSketchArrowHeadLength(arrowLengthVals[MPolyline.HEAD]);
					}
					if (arrowWidthVals[MPolyline.HEAD] != null) {
						settings.setSketchArrowHeadWidth(arrowWidthVals[MPolyline.HEAD]);
					}
					if (arrowLengthVals[MPolyline.TAIL] != null) {
						settings.setSketchArrowTailLength(arrowLengthVals[MPolyline.TAIL]);
					}
					if (arrowWidthVals[MPolyline.TAIL] != null) {
						settings.setSketchArrowTailWidth(arrowWidthVals[MPolyline.TAIL]);
					}
				}
				if (o instanceof MRectangle) {
					if (rectTOptionSet) {
						medit.edit(MolEditor.SET_RECT_TOPTION,o,rectTOptionCombo.getSelectedIndex());
					}
					if (rectTCenterSet) {
						medit.edit(MolEditor.SET_RECT_TCENTER,o,rectTCenterCombo.getSelectedIndex());
					}
				}
				// `textFontPanel` is not null here, because an MTextBox in the selection makes the
				// constructor build the text panel.
				if (o instanceof MTextBox) {
					if (o instanceof MNameTextBox) {
						((MNameTextBox)o).setAutoHeight(true);
					}
					if (textFontPanel.isFontFamilyChanged()) {
						medit.edit(MolEditor.SET_OBJECT_BASE_FONT_FAMILY,o,textFontPanel.getSelectedFontFamily());
					}					
					if (textFontPanel.isFontStyleChanged()) {

						medit.edit(MolEditor.SET_OBJECT_BASE_FONT_STYLE,o,textFontPanel.getSelectedStyle());
					}					
					if (textFontPanel.isFontSizeChanged()) {
						medit.edit(MolEditor.SET_OBJECT_FONT_SCALE,o,textFontPanel.getSelectedSize());
					}					
					if (textFontPanel.isHalignChanged()) {
						medit.edit(MolEditor.SET_OBJECT_HALIGN,o,textFontPanel.getSelectedHalign());
					}					
					if (textFontPanel.isValignChanged()) {
						medit.edit(MolEditor.SET_OBJECT_VALIGN,o,textFontPanel.getSelectedValign());
					}					
				}
				// A null check is needed because colour applies to any object with a colour,
				// including selections that have no text panel.
				if (textFontPanel != null && textFontPanel.isColorChanged()) {
					if (o.hasColor()) {
						medit.edit(MolEditor.SET_OBJECT_COLOR,o,textFontPanel.getSelectedColor());
					}
				}
			}
		} finally {
			medit.setHistorizeEnabled(true);		
		}
	}
	
	
	//FOCUS_LISTENER implementation
	public void focusGained(FocusEvent ev)
	{
	}


	/**
	 * Leaving a field commits its value the same way pressing Enter does, so typed values are not
	 * lost when the user moves to another control.
	 */
	public void focusLost(FocusEvent ev)
	{
		Object src = ev.getSource();
		badvalue = false;

		for (int i = 0; i < lineDoublePropTFs.length; i++) {
			if (lineDoublePropTFs[i] == src) {
				setDoubleProp(i);
			}
		}

		if (src instanceof JTextField) {
			for (int i = 0; i < 2; i++) {
				if (src == arrowLengthTF[i]) {
					setArrow(i,arrowSet,arrowLabels,arrowLengthVals,arrowLengthTF);
				}
				if (src == arrowWidthTF[i]) {
					setArrow(i,arrowSet,arrowLabels,arrowWidthVals,arrowWidthTF);
				}
			}
		}
	}


	/**
	 * A null colour (from reset) is stored as is, and `performChanges` passes it to the editor.
	 * The null check on the button covers selections without a background panel.
	 */
	private void setBgColorProp(Color c)
	{
		if (bgColorButton != null) {
			bgColorVal = c;
			bgColorButton.setBackground(c);
			if (!bgColorSet) {
				bgColorSet = true;
				setProp(bgColorLabel);
			}
		}
	}


	private void setLineColorProp(Color c)
	{
		if (lineColorButton != null) {
			lineColorVal = c;
			lineColorButton.setBackground(c);
			if (!lineColorSet) {
				lineColorSet = true;
				setProp(lineColorLabel);
			}
		}
	}


	/**
	 * Marks end i as changed and adds the asterisk to its label only the first time.
	 */
	private void setArrowProp(int i, boolean[] set, JLabel[] labels)
	{
		if (!set[i]) {
			set[i] = true;
			setProp(labels[i]);
		}
	}


	/**
	 * Prepends a small asterisk using HTML label text and repacks the dialog, because the label
	 * gets wider.
	 */
	private void setProp(JLabel l)
	{
		if (l != null) {
			String s = l.getText();
			l.setText("<html><small>*</small>"+s+"</html>");
			parentDialog.pack();
		}
	}


	private static boolean hasText(MObject[] objs)
	{
		for (int i = 0; i < objs.length; i++) {
			if (objs[i] instanceof MTextBox) {
				return true;
			}
		}
		return false;
	}


	private static boolean hasLine(MObject[] objs)
	{
		for (int i = 0; i < objs.length; i++) {
			if (objs[i] instanceof MPolyline) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Brackets are polylines but get no line-end controls.
	 */
	private static boolean hasLineEnds(MObject[] objs)
	{
		for (int i = 0; i < objs.length; i++) {
			MObject o = objs[i];
			if (o instanceof MPolyline && !(o instanceof MBracket)) {
				return true;
			}
		}
		return false;
	}


	private static boolean hasRectangle(MObject[] objs)
	{
		for (int i = 0; i < objs.length; i++) {
			if (objs[i] instanceof MRectangle) {
				return true;
			}
		}
		return false;
	}


	private static boolean hasArc(MObject[] objs)
	{
		for (int i = 0; i < objs.length; i++) {
			if (objs[i] instanceof MPolyline) {
				if (((MPolyline)objs[i]).getPointCount() == 2) {
					return true;
				}
			}
		}
		return false;
	}


	private static boolean hasBackground(MObject[] objs)
	{
		for (int i = 0; i < objs.length; i++) {
			if (objs[i].hasBackground()) {
				return true;
			}
		}
		return false;
	}


	/**
	 * The same pattern is used by the getters below. Only objects that have the attribute are
	 * compared, the first such value is kept, and null is returned as soon as one differs. For
	 * example, red, red, blue gives null; an empty or unrelated selection also gives null.
	 */
	private static Color getBackground(MObject[] objs)
	{
		Color c = null;
		boolean found = false;
		for (int i = 0; i < objs.length; i++) {
			if (objs[i].hasBackground()) {
				Color c1 = objs[i].getBackground();
				if (found) {
					if (!areEqualObjects(c1,c)) {
						return null;
					}
				} else {
					found = true;
				}
				c = c1;
			}
		}
		return c;
	}


	private static String getBaseFontFamily(MObject[] objs)
	{
		String s = null;
		boolean found = false;
		for (int i = 0; i < objs.length; i++) {
			if (objs[i] instanceof MTextBox) {
				String s1 = ((MTextBox)objs[i]).getBaseFontFamily();
				if (found) {
					if (!areEqualObjects(s1,s)) {
						return null;
					}
				} else {
					found = true;
				}
				s = s1;
			}
		}
		return s;
	}


	/**
	 * Uses -1 both as "no text box" and as "mixed styles".
	 */
	private static int getBaseFontStyle(MObject[] objs)
	{
		int s = -1;
		boolean found = false;
		for (int i = 0; i < objs.length; i++) {
			if (objs[i] instanceof MTextBox) {
				int s1 = ((MTextBox)objs[i]).getBaseFontStyle();
				if (found) {
					if (s != -1 && s != s1) {
						return -1;
					}
				} else {
					found = true;
				}
				s = s1;
			}
		}
		return s;
	}


	/**
	 * Uses 0 as "unknown or mixed scale".
	 */
	private static double getFontScale(MObject[] objs)
	{
		double s = 0;
		boolean found = false;
		for (int i = 0; i < objs.length; i++) {
			if (objs[i] instanceof MTextBox) {
				double s1 = ((MTextBox)objs[i]).getFontScale();
				if (found) {
					if (s != 0 && s != s1) {
						return 0;
					}
				} else {
					found = true;
				}
				s = s1;
			}
		}
		return s;
	}


	private static int getVerticalAlignment(MObject[] objs)
	{
		int a = -1;
		boolean found = false;
		for (int i = 0; i < objs.length; i++) {
			if (objs[i] instanceof MTextBox) {
				int a1 = ((MTextBox)objs[i]).getVerticalAlignment();
				if (found) {
					if (a != a1) {
						return -1;
					}
				} else {
					found = true;
				}
				a = a1;
			}
		}
		return a;
	}


	private static int getHorizontalAlignment(MObject[] objs)
	{
		int a = -1;
		boolean found = false;
		for (int i = 0; i < objs.length; i++) {
			if (objs[i] instanceof MTextBox) {
				int a1 = ((MTextBox)objs[i]).getHorizontalAlignment();
				if (found) {
					if (a != a1) {
						return -1;
					}
				} else {
					found = true;
				}
				a = a1;
			}
		}
		return a;
	}


	private static int countRichTextBoxes(MObject[] objs)
	{
		int n = 0;
		for (int i = 0; i < objs.length; i++) {
			if (objs[i] instanceof MTextBox && ((MTextBox)objs[i]).hasRichText()) {
				n++;
			}
		}
		return n;
	}


	private static Color getColor(MObject[] objs)
	{
		Color c = null;
		boolean found = false;
		for (int i = 0; i < objs.length; i++) {
			if (objs[i].hasColor()) {
				Color c1 = objs[i].getColor();
				if (found) {
					if (!areEqualObjects(c1,c)) {
						return null;
					}
				} else {
					found = true;
				}
				c = c1;
			}
		}
		return c;
	}


	private static Color getLineColor(MObject[] objs)
	{
		Color c = null;
		boolean found = false;
		for (int i = 0; i < objs.length; i++) {
			if (objs[i].hasLineColor()) {
				Color c1 = objs[i].getLineColor();
				if (found) {
					if (!areEqualObjects(c1,c)) {
						return null;
					}
				} else {
					found = true;
				}
				c = c1;
			}
		}
		return c;
	}


	/**
	 * Reads the named attribute as a string and parses it as a double. A missing attribute counts
	 * as null, so one polyline with the attribute and one without gives null.
	 */
	private static Double getLineDoubleProp(MObject[] objs, String s)
	{
		Double d = null;
		boolean found = false;
		for (int i = 0; i < objs.length; i++) {
			if (objs[i] instanceof MPolyline) {
				String v = objs[i].getAttribute(s);
				Double d1 = (v != null) ? Double.valueOf(v) : null;
				if (found) {
					if (!areEqualObjects(d1,d)) {
						return null;
					}
				} else {
					found = true;
				}
				d = d1;
			}
		}
		return d;
	}


	private static int getTOption(MObject[] objs)
	{
		int k = -1;
		boolean found = false;
		for (int i = 0; i < objs.length; i++) {
			if (objs[i] instanceof MRectangle) {
				int k1 = ((MRectangle)objs[i]).getTOption();
				if (found) {
					if (k != k1) {
						return -1;
					}
				} else {
					found = true;
				}
				k = k1;
			}
		}
		return k;
	}


	private static int getRectangleTCenter(MObject[] objs)
	{
		int k = -1;
		boolean found = false;
		for (int i = 0; i < objs.length; i++) {
			if (objs[i] instanceof MRectangle) {
				int k1 = ((MRectangle)objs[i]).getTCenter();
				if (found) {
					if (k != k1) {
						return -1;
					}
				} else {
					found = true;
				}
				k = k1;
			}
		}
		return k;
	}


	/**
	 * Only polylines with a nonzero arrow width at end i are compared, so ends without arrows do
	 * not make the result mixed. The first value found is kept, and any difference returns null.
	 * `what` selects length or width.
	 */
	private static Double getArrowProp(MObject[] objs, int i, int what)
	{
		Double d = null;
		boolean found = false;
		for (int j = 0; j < objs.length; j++) {
			Double d1 = null;
			if (objs[j] instanceof MPolyline) {
				MPolyline pl = ((MPolyline)objs[j]);
				double w = pl.getArrowWidth(i);
				if (w != 0) {
					double l = pl.getArrowLength(i);
					if (what == ARROW_LENGTH) {
						d1 = new Double(l);
					} else if (what == ARROW_WIDTH) {
						d1 = new Double(w);
					}
					if (found) {
						if (!areEqualObjects(d1,d)) {
							return null;
						}
					} else {
						found = true;
						d = d1;
					}
				}
			}
		}
		return d;
	}


	/**
	 * Counts only ends with an arrow, like `getArrowProp`; returns 0 when none are found or when
	 * flags differ.
	 */
	private static int getArrowFlags(MObject[] objs, int i)
	{
		int flags = 0;
		boolean found = false;
		for (int j = 0; j < objs.length; j++) {
			if (objs[j] instanceof MPolyline) {
				MPolyline pl = ((MPolyline)objs[j]);
				double w = pl.getArrowWidth(i);
				if (w != 0) {
					int f = pl.getArrowFlags(i);
					if (found) {
						if (flags != f) {
							return 0;
						}
					} else {
						found = true;
						flags = f;
					}
				}
			}
		}
		return flags;
	}


	/**
	 * Equality that treats two nulls as equal and one null as unequal.
	 */
	private static boolean areEqualObjects(Object o1, Object o2)
	{
		return (o1 == null && o2 == null ||
				o1 != null && o2 != null && o1.equals(o2));
	}


	/**
	 * x starts at -1, so unparsable text falls into the rejection branch together with zero and
	 * negative numbers. On rejection the field shows the stored value, or 0. An accepted value
	 * that differs from the stored one marks the end as changed. The text is normalised, so "2"
	 * becomes "2.0".
	 */
	private void setArrow(int i, boolean[] set, JLabel[] labels,
						  Double[] vals, JTextField[] tf)
	{
		double x = -1;
		try {
			x = Double.valueOf(tf[i].getText()).doubleValue();
		} catch (NumberFormatException ex) {
		}
		if (x > 0) {
			if (vals[i] == null && x != 0 || vals[i] != null && vals[i].doubleValue() != x) {
				setArrowProp(i,set,labels);
				vals[i] = new Double(x);
			}
			tf[i].setText(String.valueOf(x));
		} else {
			x = (vals[i] != null) ? vals[i].doubleValue() : 0;
			tf[i].setText(String.valueOf(x));
			badvalue = true;
			JOptionPane.showMessageDialog(parentDialog,"Positive number expected.","Invalid value",JOptionPane.ERROR_MESSAGE);
		}
	}


	/**
	 * Creates the property with its editor command and defaults, appends it to the three parallel
	 * arrays, and adds a label and a text field in the next two grid cells. gridx is left past the
	 * field, and fill is HORIZONTAL for the caller.
	 */
	private void addLineDoubleProp(GridBagLayout gbl, GridBagConstraints gbc,
								   Container container,
								   int labelAlign,
								   String cmd, String lkey,
								   int medcmd, String propname,
								   MObject[] objs, double def, double def2set, int allowed)
	{
		Double v = getLineDoubleProp(objs,propname);
		ResourceBundle rc = res;
		MObjectDoubleProp p = new MObjectDoubleProp(cmd,medcmd,v,def,def2set,allowed);
		int n = lineDoubleProps.length;
		MObjectDoubleProp[] newprops = new MObjectDoubleProp[n + 1];
		System.arraycopy(lineDoubleProps,0,newprops,0,n);
		newprops[n] = p;
		lineDoubleProps = newprops;

		JLabel label = new JLabel(rc.getString(lkey),labelAlign);
		JLabel[] newlabels = new JLabel[n + 1];
		System.arraycopy(lineDoublePropLabels,0,newlabels,0,n);
		newlabels[n] = label;
		lineDoublePropLabels = newlabels;

		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		gbl.setConstraints(container.add(label),gbc);
		gbc.gridx++;
		JTextField tf = new JTextField(5);
		tf.setActionCommand(cmd);
		// An unknown or mixed value shows the property's default value instead of an empty field.
		tf.setText((v != null) ? v.toString() :
					String.valueOf(p.getDefaultValue()));
		tf.addFocusListener(this);
		tf.addActionListener(this);
		JTextField[] newtf = new JTextField[n + 1];
		System.arraycopy(lineDoublePropTFs,0,newtf,0,n);
		newtf[n] = tf;
		lineDoublePropTFs = newtf;
		gbl.setConstraints(container.add(tf),gbc);
		gbc.gridx++;
	}


}
