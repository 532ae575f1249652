package beldetia.alchemist.configbuilder;

/**
 * A configuration element that can be edited in an editor shown in place of
 * the whole configuration builder. Setting the editor mode to "external"
 * (property "Editormode") shows that editor, "default" returns to the
 * builder.
 */
public interface ExternalEditorSupport {

	String PROPERTY_KEY_EDITORMODE = "Editormode";

	String getExternalEditorClassName();

	void setExternalEditor(ConfigElementEditor editor);

	void setEditorMode(String mode);
}
