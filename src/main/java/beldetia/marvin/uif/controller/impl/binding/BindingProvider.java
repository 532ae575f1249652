package beldetia.marvin.uif.controller.impl.binding;

import beldetia.marvin.uif.action.ActionProperties;
import beldetia.marvin.uif.action.support.ActionAdapter;
import beldetia.marvin.uif.model.DisplayProperties;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;

/**
 * Binds components to one action, its face and the item's display properties. Menu items are
 * set up as menu entries, other buttons as toolbar buttons, toggles follow the action's
 * "Selected" value; any other component only follows the enabled state of the context.
 */
public class BindingProvider {

    private final BindingManager manager;

    private final Action action;

    private final ActionProperties face;

    private final DisplayProperties properties;

    /**
     * Provider for an action the registry does not know; the action itself is the face.
     */
    public BindingProvider(BindingManager manager, Action action, DisplayProperties properties) {
        this(manager, action, null, properties);
    }

    public BindingProvider(BindingManager manager, Action action, ActionProperties face,
                           DisplayProperties properties) {
        this.manager = manager;
        this.action = action;
        this.face = (face != null) ? face : new ActionAdapter(action);
        this.properties = properties;
    }

    public void bind(JComponent component) {
        Binding binding;
        ConfigurationContext context = manager.getContext();
        if (component instanceof AbstractButton) {
            AbstractButton button = (AbstractButton) component;
            Configurer configurer = (button instanceof JMenuItem)
                    ? MenuConfigurer.getInstance() : ToolBarButtonConfigurer.getInstance();
            if (button instanceof JToggleButton || button instanceof JCheckBoxMenuItem
                    || button instanceof JRadioButtonMenuItem) {
                binding = new ToggleButtonBinding(button, action, face, properties, configurer, context);
            } else {
                binding = new ButtonBinding(button, action, face, properties, configurer, context);
            }
        } else {
            binding = new ComponentBinding(component,
                    (properties != null) ? properties : new DisplayProperties(), context);
        }
        manager.registerBinding(component, binding);
    }

    public void release(JComponent component) {
        manager.release(component);
    }
}
