package beldetia.alchemist.configbuilder;

import java.awt.Component;

/**
 * The editor of a kind of configuration element.
 */
public interface ConfigElementEditor {

	/**
	 * Binds the editor to the element and returns its component.
	 */
	Component getEditorComponent(ConfigElement element);
}
