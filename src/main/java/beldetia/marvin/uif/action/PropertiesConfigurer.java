package beldetia.marvin.uif.action;

/**
 * Sets the properties of an action for a context (face), e.g. from a configuration or a bundle.
 */
public interface PropertiesConfigurer {

    /**
     * @param id the action ID
     * @param context the face name ("menu", "toolbar", "popup", ...), null for the action itself
     * @param properties the properties to set
     */
    void configure(String id, String context, ActionProperties properties);
}
