package beldetia.marvin.uif.util.listener;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Item listener holding its target weakly; the events are passed to
 * {@link #itemStateChanged(Object, Object, ItemEvent)} while the target lives.
 */
public abstract class WeakItemListener extends AbstractWeakListener implements ItemListener {

    public WeakItemListener(Object target, Object source) {
        super(target, source, ItemListener.class);
    }

    public void itemStateChanged(ItemEvent evt) {
        Object source = getSource();
        Object target = getTarget();
        if (target != null) {
            itemStateChanged(target, source, evt);
        }
    }

    protected abstract void itemStateChanged(Object target, Object source, ItemEvent evt);
}
