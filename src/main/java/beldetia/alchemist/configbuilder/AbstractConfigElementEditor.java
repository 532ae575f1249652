package beldetia.alchemist.configbuilder;

import java.awt.Component;
import java.awt.Font;
import java.awt.LayoutManager;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Base of the element editors: one panel per editor, built once by
 * {@link #addComponents()} with the layout of {@link #getMainLayout()}, and
 * set from the bound element by {@link #initialize()} on each binding.
 */
public abstract class AbstractConfigElementEditor implements ConfigElementEditor {

	/** The element being edited. */
	protected ConfigElement element = null;

	/** The panel of the editor's components. */
	protected JPanel mainPanel = null;

	public Component getEditorComponent(ConfigElement configElement) {
		element = configElement;
		if (mainPanel == null) {
			mainPanel = new JPanel(getMainLayout());
			addComponents();
		}
		initialize();
		return mainPanel;
	}

	protected JPanel getMainPanel() {
		return mainPanel;
	}

	/**
	 * Sets the components from the bound element.
	 */
	protected void initialize() {
	}

	/**
	 * Adds the components to <code>mainPanel</code>.
	 */
	protected abstract void addComponents();

	protected abstract LayoutManager getMainLayout();

	/**
	 * A bold title label.
	 */
	protected JLabel getTitle(String text) {
		JLabel title = new JLabel(text);
		title.setFont(title.getFont().deriveFont(Font.BOLD));
		return title;
	}
}
