package beldetia.alchemist.utils;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

/**
 * A set of components shown and hidden together.
 */
public class AlchemistComponentSet {

	private final List<Component> components = new ArrayList<Component>();

	public void addComponent(Component component) {
		components.add(component);
	}

	public void setVisible(boolean visible) {
		for (Component c : components) {
			c.setVisible(visible);
		}
	}
}
