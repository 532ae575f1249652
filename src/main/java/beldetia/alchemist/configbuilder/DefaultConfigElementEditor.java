package beldetia.alchemist.configbuilder;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.LayoutManager;

import javax.swing.JLabel;
import javax.swing.JTextArea;

/**
 * The editor of the elements that have no parameters: shows what the
 * element does.
 */
public class DefaultConfigElementEditor extends AbstractConfigElementEditor {

	private final JLabel title = getTitle("");
	private final JTextArea helpText = new JTextArea();

	@Override
	protected void initialize() {
		super.initialize();
		title.setText(element.getTooltip());
		helpText.setText(element.getHelpText());
	}

	@Override
	protected void addComponents() {
		helpText.setEditable(false);
		helpText.setOpaque(false);
		helpText.setLineWrap(true);
		helpText.setWrapStyleWord(true);
		CellConstraints cc = new CellConstraints();
		mainPanel.add(title, cc.xy(2, 2));
		mainPanel.add(helpText, cc.xy(2, 4));
	}

	@Override
	protected LayoutManager getMainLayout() {
		return new FormLayout("4dlu, fill:default:grow, 4dlu", "4dlu, min, 2dlu, fill:default:grow, 4dlu");
	}
}
