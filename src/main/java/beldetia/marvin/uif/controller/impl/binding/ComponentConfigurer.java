/*
 * A configurer whose configure method does nothing and leaves the component unchanged.
 */
package beldetia.marvin.uif.controller.impl.binding;

import beldetia.marvin.uif.action.ActionProperties;

import javax.swing.JComponent;

public class ComponentConfigurer implements Configurer {

    public void configure(JComponent component, ActionProperties properties, ConfigurationContext context) {
    }

}
