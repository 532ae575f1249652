/*
 * Builds the Swing pieces and HTML text used to show a completion item: a read-only HTML pane
 * styled like the look and feel's label font, the HTML body describing one item, and a text field
 * that paints a grey hint while empty. The markup from getFullDescription is meant for a pane made
 * by createDescriptionField, which renders text/html. Every member is static and keeps no state.
 */
package beldetia.marvin.util.codeassist;

import beldetia.jep.UserParam;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.text.html.HTMLDocument;

public class CompletableDisplayHelper {
	static final String ARGUMENTS_TITLE = "Arguments:";
	static final String ARGUMENTS_OPTIONAL = "(optional)";
	static final String ARGUMENTS_MULTIPLE = "(multiple)";
	static final String FUNCTION_RETURNS = "Returns ";

	public static JEditorPane createDescriptionField() {
		JEditorPane descriptionField = new JEditorPane();
		descriptionField.setContentType("text/html");
		Font font = UIManager.getFont("Label.font");
		// Copies the label font's family and point size into an HTML body rule, so pane text
		// matches other labels; a 12pt label font gives font-size: 12pt.
		String bodyRule = "body{ font-family: " + font.getFamily() + "; " + "font-size: " + font.getSize() + "pt; }";
		((HTMLDocument) descriptionField.getDocument()).getStyleSheet().addRule(bodyRule);
		descriptionField.setFocusable(false);
		descriptionField.setEditable(false);
		descriptionField.setBackground(new Color(255, 246, 158));
		descriptionField.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		return descriptionField;
	}
	
	public static String getFullDescription(Completable completable) {
		String desc = completable.getDescription();
		// Null or empty descriptions fall back to a fixed text; the argument list and return type
		// are added only for DefaultCompletable items.
		StringBuffer msg = new StringBuffer(desc != null && desc.length() != 0 ? desc : "No description");
		if (completable instanceof DefaultCompletable) {
			UserParam[] params = ((DefaultCompletable) completable).getParameters();
			if(params != null && params.length > 0) {
				msg.append("<br><br><u>");
				msg.append(ARGUMENTS_TITLE);
				msg.append("</u><ul>");
				// Each parameter becomes one line; a mandatory, multiple Number x gives
				// <b>Number</b>&nbsp;x&nbsp;<i>(multiple)</i><br>.
				for (int i = 0; i < params.length; i++) {
					msg.append("<b>");
					msg.append(params[i].getType());
					msg.append("</b>&nbsp;");
					msg.append(params[i].getName());
					msg.append("&nbsp;");
					if (!params[i].isMandatory()) {
						msg.append("<i>");
						msg.append(ARGUMENTS_OPTIONAL);
						msg.append("</i>");
					}
					if (params[i].isMultiple()) {
						msg.append("<i>");
						msg.append(ARGUMENTS_MULTIPLE);
						msg.append("</i>");
					}
					msg.append("<br>"); 
				}
			}
			msg.append("</ul><br>");
			// Constants get no return line; every other type ends with Returns and the bold return
			// type.
			if(completable.getType() != Completable.CompletableType.CONSTANT) {
				msg.append(FUNCTION_RETURNS);
				msg.append("<b>");
				msg.append(((DefaultCompletable) completable).getReturnType());
				msg.append("</b>");
			}
		}
		return msg.toString();
	}

	public static JTextField createTipOnEmptyTextField(final String text) {
		JTextField textField = new JTextField() {
					private static final long serialVersionUID = -7375795683496853261L;

					@Override
					protected void paintComponent(Graphics g) {
						super.paintComponent(g);
						// The hint is painted after normal painting and only while the field is
						// empty, on a copy of the Graphics that is disposed so the grey colour
						// does not carry over.
						if (getText().length() == 0) {
							Graphics2D g2 = (Graphics2D) g.create();
							g2.setColor(Color.GRAY);
							Font font = getFont();
								//draw the tip centred in the empty field
							float height = getFontMetrics(font).getLineMetrics(text, g2).getHeight();
							// Here x is the top offset and y the left offset; a 30-pixel-high
							// field with a 16-pixel line gives x = 7 and a baseline at 7 + 16 - 4
							// = 19.
							float x = (getHeight() - height) / 2;
							float y = (getWidth() - getFontMetrics(font).stringWidth(text)) / 2;
							g2.drawString(text, y, x + height - 4);
							g2.dispose();
						}
					}
				};
		return textField;
	}
}
