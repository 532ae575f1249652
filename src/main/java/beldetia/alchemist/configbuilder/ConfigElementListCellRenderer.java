package beldetia.alchemist.configbuilder;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Shows a configuration element by its name and tooltip; an element without
 * license is grey, and in the configuration list an invalid element is red.
 */
public class ConfigElementListCellRenderer extends DefaultListCellRenderer {

	private static final long serialVersionUID = 1L;

	private final boolean availableList;
	private boolean ignoreLicense = false;

	public ConfigElementListCellRenderer() {
		this(false);
	}

	/**
	 * @param availableList true for the list of the available elements, where
	 *            validity is not shown
	 */
	public ConfigElementListCellRenderer(boolean availableList) {
		this.availableList = availableList;
	}

	public void setIgnoreLicense(boolean ignoreLicense) {
		this.ignoreLicense = ignoreLicense;
	}

	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		if (value instanceof ConfigElement) {
			ConfigElement element = (ConfigElement) value;
			setToolTipText(element.getTooltip());
			if (!ignoreLicense && !element.isLicensed()) {
				setForeground(Color.GRAY);
			} else if (!availableList && !element.isValid()) {
				setForeground(Color.RED);
			}
		}
		return this;
	}
}
