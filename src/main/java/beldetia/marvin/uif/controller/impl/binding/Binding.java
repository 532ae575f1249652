package beldetia.marvin.uif.controller.impl.binding;

/**
 * Keeps a component in step with its action and display properties.
 */
public interface Binding {

    /**
     * Stops the binding; the component is left as it is.
     */
    void release();

    /**
     * Reconfigures the component for the context.
     */
    void setContext(ConfigurationContext context);
}
