package beldetia.marvin.uif.controller.impl.binding;

import beldetia.marvin.uif.action.ActionProperties;

import javax.swing.JComponent;

/**
 * Sets up a component from action properties in a context.
 */
public interface Configurer {

    void configure(JComponent component, ActionProperties properties, ConfigurationContext context);
}
