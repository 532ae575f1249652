package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * An action which follows one or more bound properties of its
 * {@link SketchPanel}: {@link #propertyChanged()} is called whenever one of
 * them changes.
 */
public abstract class AbstractPropertyAction extends AbstractSketchAction {

    /**
     * The watched property names.
     */
    private final String[] properties;

    /**
     * Listens to all properties, since the panel fires most of them through its own listener
     * list, which named listeners do not reach; the watched ones are picked here.
     */
    private final PropertyChangeListener listener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            for (int i = 0; i < properties.length; i++) {
                if (properties[i].equals(evt.getPropertyName())) {
                    propertyChanged();
                    return;
                }
            }
        }
    };

    /**
     * Creates an action bound to no panel, watching one property.
     * @param property the property name
     */
    public AbstractPropertyAction(String property) {
        this(new String[] {property});
    }

    /**
     * Creates an action bound to no panel, watching properties.
     * @param properties the property names
     */
    public AbstractPropertyAction(String[] properties) {
        this.properties = properties;
    }

    /**
     * Creates an action bound to a panel, watching one property.
     * @param panel the panel
     * @param property the property name
     */
    public AbstractPropertyAction(SketchPanel panel, String property) {
        this(panel, new String[] {property});
    }

    /**
     * Creates an action bound to a panel, watching properties.
     * @param panel the panel
     * @param properties the property names
     */
    public AbstractPropertyAction(SketchPanel panel, String[] properties) {
        super(panel);
        this.properties = properties;
        listen(panel, true);
    }

    // overrides AbstractSketchAction
    @Override
    public void setSketchPanel(SketchPanel panel) {
        listen(getPanel(), false);
        super.setSketchPanel(panel);
        listen(panel, true);
        if (panel != null) {
            propertyChanged();
        }
    }

    private void listen(SketchPanel panel, boolean add) {
        if (panel == null || properties == null) {
            return;
        }
        if (add) {
            panel.addPropertyChangeListener(listener);
        } else {
            panel.removePropertyChangeListener(listener);
        }
    }

    /**
     * Called when a watched property of the panel changed.
     */
    protected abstract void propertyChanged();
}
