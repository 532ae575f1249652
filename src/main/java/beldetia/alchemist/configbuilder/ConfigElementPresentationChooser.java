package beldetia.alchemist.configbuilder;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * Chooses the editor of each kind of configuration element: maps an
 * element class to an editor class and creates one editor instance per
 * editor class, shared by the element classes that use it.
 */
public class ConfigElementPresentationChooser {

	private final Map<Class<?>, Class<?>> editorClasses = new HashMap<Class<?>, Class<?>>();
	private final Map<Class<?>, ConfigElementEditor> editors = new HashMap<Class<?>, ConfigElementEditor>();

	public void put(Class<?> elementClass, Class<?> editorClass) {
		editorClasses.put(elementClass, editorClass);
	}

	/**
	 * The editor of the element class, or null if it has none.
	 * @throws IllegalArgumentException if the editor cannot be created
	 */
	public ConfigElementEditor get(Class<?> elementClass) {
		Class<?> editorClass = editorClasses.get(elementClass);
		if (editorClass == null) {
			return null;
		}
		ConfigElementEditor editor = editors.get(editorClass);
		if (editor == null) {
			try {
				editor = (ConfigElementEditor) editorClass.newInstance();
			} catch (Exception e) {
				throw new IllegalArgumentException("Cannot create editor " + editorClass.getName(), e);
			}
			editors.put(editorClass, editor);
		}
		return editor;
	}

	public void remove(Class<?> elementClass) {
		editorClasses.remove(elementClass);
	}

	public void clear() {
		editorClasses.clear();
		editors.clear();
	}

	/**
	 * The editors created so far.
	 */
	public ConfigElementEditor[] getEditorInstances() {
		Collection<ConfigElementEditor> c = new LinkedHashSet<ConfigElementEditor>(editors.values());
		return c.toArray(new ConfigElementEditor[c.size()]);
	}
}
