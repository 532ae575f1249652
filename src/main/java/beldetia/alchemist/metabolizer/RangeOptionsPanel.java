/*
 * Holds two percentage thresholds, major and minor, as float fields and edits them through two
 * right-aligned text fields placed beside HTML help text. Typing updates a value only while its
 * field has keyboard focus, and only when the text parses to a number from 0 to 100. When a field
 * loses focus, its text is rewritten from the stored value, which discards any rejected input.
 * setMajorValue and setMinorValue, which the Restore defaults button also uses, set the value and
 * the text together.
 */
package beldetia.alchemist.metabolizer;

import beldetia.alchemist.AlchemistApplication;
import beldetia.alchemist.utils.AlchemistApplicationInnerDialog;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.html.HTMLDocument;

/**
 * Panel for configuring the percentage limits of the metabolite coloring
 * range.
 * 	
 */
public class RangeOptionsPanel extends AlchemistApplicationInnerDialog {
	private static final long serialVersionUID = 3986503134268171521L;

	private static final String RANGE_PANEL_TITLE = "Configure Coloring Range";
	private static final String RANGE_PANEL_TEXT = "Metabolites can be colored by their accumulation or production values. "
			+ "In both cases, major metabolites are green, mediums are orange and minor metabolites are red.";

	private JPanel mainPanel = null;
	private JTextField majorText = null;
	private JTextField minorText = null;
	private JEditorPane majorHelpText = null;
	private JEditorPane minorHelpText = null;
	private JButton defaultsButton = null;

	/**
	 * Defaults of 10 and 1, which String.valueOf shows as "10.0" and "1.0" in the text fields.
	 */
	public static final float MAJOR_DEFAULT = 10f;
	public static final float MINOR_DEFAULT = 1f;

	/**
	 * Source of truth for the getters; the text fields only feed it through their listeners.
	 */
	private float majorValue = MAJOR_DEFAULT;
	private float minorValue = MINOR_DEFAULT;

	/**
	 * Clicking the button gives it focus, so the text fields lack focus and their listeners do not
	 * re-parse the setText calls made by the setters.
	 */
	private Action DEFAULTS_ACTION = new AbstractAction() {
		private static final long serialVersionUID = 2861678949930393805L;

		public void actionPerformed(ActionEvent evt) {
			setMajorValue(MAJOR_DEFAULT);
			setMinorValue(MINOR_DEFAULT);
		}
	};

	/**
	 * Creates and initializes an instance of this class.
	 * 
	 * @param owner
	 *            app which contains this panel
	 * @param previousAction
	 *            the action that brings to the previous panel
	 * @param nextAction
	 *            the action that brings to the next panel
	 */
	public RangeOptionsPanel(AlchemistApplication owner,
			Action previousAction, Action nextAction) {
		super(owner, previousAction, nextAction);
		initialize();
	}

	/**
	 * Initializes the class.
	 */
	private void initialize() {
		setTopText(RANGE_PANEL_TITLE, RANGE_PANEL_TEXT);
		setTopTextVisible(true);

		setMainComponent(getMainPanel());
	}

	private JPanel getMainPanel() {
		if (mainPanel == null) {

			// Columns are margin, growing help text, gap, 30dlu text field, percent label and
			// margin; rows are margin, major row, gap, minor row, gap, button row and margin.
			FormLayout panelLayout = new FormLayout(
					"4dlu, default:grow, 2dlu, 30dlu, pref, 4dlu",
					"4dlu, pref, 2dlu, pref, 4dlu, pref, 4dlu");
			CellConstraints cc = new CellConstraints();

			mainPanel = new JPanel(panelLayout);
			mainPanel.add(getMajorHelpText(), cc.xy(2, 2));
			mainPanel.add(getMinorHelpText(), cc.xy(2, 4));
			mainPanel.add(getMajorText(), cc.xy(4, 2));
			mainPanel.add(getMinorText(), cc.xy(4, 4));
			mainPanel.add(getDefaultsButton(), cc.xy(2, 6, "left, center"));
			mainPanel.add(new JLabel("%"), cc.xy(5, 2));
			mainPanel.add(new JLabel("%"), cc.xy(5, 4));
		}
		return mainPanel;
	}

	private JTextField getMajorText() {
		if (majorText == null) {
			majorText = new JTextField();
			majorText.setText(String.valueOf(majorValue));
			majorText.getDocument().addDocumentListener(new DocumentListener() {
				@Override
				public void changedUpdate(DocumentEvent event) {
					// The focus check ignores document events from programmatic setText, such as
					// those from focusLost and the setters, so only user typing is parsed.
					if (majorText.hasFocus()) {
						try {
							float value = Float
									.parseFloat(majorText.getText());
							// Out-of-range or unparsable text leaves majorValue at its last
							// accepted value. Typing 1, 15, then 150 stores 1.0, then 15.0, then
							// keeps 15.0; an empty field throws NumberFormatException and also
							// changes nothing.
							if (value >= 0 && value <= 100) {
								majorValue = value;
							}
						} catch (NumberFormatException e) {
							// do nothing
						}
					}
				}

				@Override
				public void insertUpdate(DocumentEvent e) {
					// Inserts and removes share the same parse, so deleting characters also
					// updates the value.
					changedUpdate(e);
				}

				@Override
				public void removeUpdate(DocumentEvent e) {
					changedUpdate(e);
				}
			});
			majorText.addFocusListener(new FocusListener() {

				@Override
				public void focusGained(FocusEvent e) {
				}

				@Override
				public void focusLost(FocusEvent e) {
					// Replaces whatever was typed with the accepted value, so after the 150
					// example the field shows 15.0 again.
					majorText.setText(String.valueOf(majorValue));
				}
			});
			majorText.setHorizontalAlignment(JTextField.RIGHT);
		}
		return majorText;
	}

	private JTextField getMinorText() {
		if (minorText == null) {
			minorText = new JTextField();
			minorText.setText(String.valueOf(minorValue));
			minorText.getDocument().addDocumentListener(new DocumentListener() {
				@Override
				public void changedUpdate(DocumentEvent event) {
					if (minorText.hasFocus()) {
						try {
							float value = Float
									.parseFloat(minorText.getText());
							// Same 0 to 100 rule as the major field; the two fields are validated
							// independently of each other.
							if (value >= 0 && value <= 100) {
								minorValue = value;
							}
						} catch (NumberFormatException e) {
							// do nothing
						}
					}
				}

				@Override
				public void insertUpdate(DocumentEvent e) {
					changedUpdate(e);
				}

				@Override
				public void removeUpdate(DocumentEvent e) {
					changedUpdate(e);
				}
			});
			minorText.addFocusListener(new FocusListener() {

				@Override
				public void focusGained(FocusEvent e) {
				}

				@Override
				public void focusLost(FocusEvent e) {
					// Restores the text to the stored minor value when focus leaves, discarding
					// rejected input.
					minorText.setText(String.valueOf(minorValue));
				}
			});
			minorText.setHorizontalAlignment(JTextField.RIGHT);
		}
		return minorText;
	}

	private JEditorPane getMajorHelpText() {
		if (majorHelpText == null) {
			majorHelpText = new JEditorPane();
			majorHelpText.setContentType("text/html");
			Font font = UIManager.getFont("Label.font");
			// Copies the look-and-feel label font into a CSS body rule so the HTML help text
			// renders in the same family and size as ordinary labels.
			String bodyRule = "body{ " + "font-family: " + font.getFamily()
					+ "; " + "font-size: " + font.getSize() + "pt; }";
			((HTMLDocument) majorHelpText.getDocument()).getStyleSheet()
					.addRule(bodyRule);
			// Neither focusable nor editable, so the pane acts as a multi-line label and never
			// takes focus from the text fields.
			majorHelpText.setFocusable(false);
			majorHelpText.setEditable(false);
			// Takes the panel's background so the pane blends into it.
			majorHelpText.setBackground(getBackground());
			majorHelpText.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			majorHelpText
					.setText("Metabolites above the this limit will be considered major metabolites<br>"
							+ "(default: higher than 10% of the highest accumulation or production rate)");
		}
		return majorHelpText;
	}

	private JEditorPane getMinorHelpText() {
		if (minorHelpText == null) {
			minorHelpText = new JEditorPane();
			minorHelpText.setContentType("text/html");
			Font font = UIManager.getFont("Label.font");
			String bodyRule = "body{ " + "font-family: " + font.getFamily()
					+ "; " + "font-size: " + font.getSize() + "pt; }";
			((HTMLDocument) minorHelpText.getDocument()).getStyleSheet()
					.addRule(bodyRule);
			minorHelpText.setFocusable(false);
			minorHelpText.setEditable(false);
			minorHelpText.setBackground(getBackground());
			minorHelpText.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			minorHelpText
					.setText("Metabolites below the this limit will be considered minor metabolites<br>"
							+ "(default: lower than 1% of the highest accumulation or production rate)");
		}
		return minorHelpText;
	}

	private JButton getDefaultsButton() {
		if (defaultsButton == null) {
			defaultsButton = new JButton(DEFAULTS_ACTION);
			defaultsButton.setText("Restore defaults");
		}
		return defaultsButton;
	}

	public float getMajorValue() {
		return majorValue;
	}

	public void setMajorValue(float majorValue) {
		// Stores the value without the 0 to 100 check that typed input gets, then rewrites the
		// field text from it.
		this.majorValue = majorValue;
		getMajorText().setText(String.valueOf(this.majorValue));
	}

	public float getMinorValue() {
		return minorValue;
	}

	public void setMinorValue(float minorValue) {
		// Like setMajorValue: any float is stored and then shown in the minor field.
		this.minorValue = minorValue;
		getMinorText().setText(String.valueOf(this.minorValue));
	}
}
