package beldetia.marvin.uif.controller.impl.binding;

import beldetia.marvin.uif.model.DisplayProperties;
import beldetia.marvin.uif.util.listener.WeakPropertyChangeListener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

/**
 * Bindings of components that show no action.
 */
public final class Bindings {

    private Bindings() {
    }

    /**
     * Keeps the component's name (e.g. a toolbar's floating title) equal to the display name
     * and its enabled state following the context.
     */
    public static Binding bindNameAndVisibility(JComponent component, DisplayProperties properties,
                                                ConfigurationContext context) {
        return new NameBinding(component,
                (properties != null) ? properties : new DisplayProperties(), context);
    }

    private static class NameBinding extends ComponentBinding {

        private PropertyChangeListener listener;

        NameBinding(JComponent component, DisplayProperties properties, ConfigurationContext context) {
            super(component, properties, context);
            listener = new NameHandler(this, properties);
            properties.addPropertyChangeListener(listener);
            updateName();
        }

        private void updateName() {
            if (getComponent() != null) {
                getComponent().setName(getPropeties().getDisplayName());
            }
        }

        public void release() {
            if (getPropeties() != null) {
                getPropeties().removePropertyChangeListener(listener);
            }
            super.release();
        }
    }

    private static class NameHandler extends WeakPropertyChangeListener {

        NameHandler(NameBinding target, DisplayProperties source) {
            super(target, source);
        }

        protected void propertyChanged(Object target, Object source, PropertyChangeEvent evt) {
            ((NameBinding) target).updateName();
        }
    }
}
