package beldetia.alchemist.configbuilder.configuration.marshalling;

/**
 * Describes one configuration element: its id (the XML element name of the
 * action), display name, implementing class, editor class, tooltip, help text and the
 * license that it needs.
 */
public class Element {

	private String id;
	private String name;
	private String className;
	private String editorClass;
	private String tooltip;
	private String helpText;
	private String license;

	Element(org.dom4j.Element e) {
		id = e.attributeValue("id");
		name = e.attributeValue("name", id);
		className = e.attributeValue("class");
		editorClass = e.attributeValue("editorClass");
		tooltip = e.attributeValue("tooltip", "");
		helpText = e.attributeValue("helpText", tooltip);
		license = e.attributeValue("license");
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * The class of the configuration element, or null for an element without
	 * parameters.
	 */
	public String getClassName() {
		return className;
	}

	public String getEditorClass() {
		return editorClass;
	}

	public String getTooltip() {
		return tooltip;
	}

	public String getHelpText() {
		return helpText;
	}

	public String getLicense() {
		return license;
	}
}
