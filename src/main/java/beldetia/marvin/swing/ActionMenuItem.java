/*
 * Binds a JMenuItem to an Action through a listener that holds the item only weakly, so an action
 * that outlives its menu does not keep the item reachable. The constructor copies command,
 * accelerator, mnemonic, small icon, enabled and "selected" values through init. It then registers
 * an ActionPropertyChangeListener whose events pass through the static propertyChange to update
 * text, selection, enabled state and mnemonic. Once the item has been collected, its listener
 * removes itself on the next event. Creating any further listener also drains a shared reference
 * queue and unsubscribes the listeners of collected items. The static helpers are shared with the
 * check-box and radio-button menu items.
 */
package beldetia.marvin.swing;

import beldetia.marvin.util.SwingUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
 * Menu item connected to an action, using button appearance.
 * The button handles action events and property change events.
 * When a new <tt>ActionMenuItem</tt> is initialized, all available properties are read from
 * an <tt>Action</tt> object immediately.
 * <p>
 * For supported action keys see {@link beldetia.marvin.swing.MAction}.
 *
 */
public class ActionMenuItem extends JMenuItem implements MActionComponent {

    private static final long serialVersionUID = 2939865755214258229L;
    /**
     * Counts constructed items minus removeFromAction calls for this class only; the check-box and
     * radio variants keep their own static counters.
     */
    private static int numRefsInActions = 0;

    private transient boolean notInReadObject = true;
    private transient Action action = null;
    private transient Object target;
    /**
     * This is the listener actually registered with the action. It is kept so that
     * removeFromAction can unregister the same instance, because the item does not register
     * itself.
     */
    private PropertyChangeListener listener;

    public ActionMenuItem(Action a) {
        this(a, null);
    }

    ActionMenuItem(Action a, Object t) {
        super((String) a.getValue(Action.NAME));

        init(this, a);

        // The wrapper holds this item through a weak reference, so the action's listener list does
        // not keep the menu item in memory.
        listener = new ActionPropertyChangeListener(this, a);
        a.addPropertyChangeListener(listener);
        numRefsInActions++;
        action = a;
        target = t;
    }

    public Object getCurrentTarget() {
        return target;
    }

    public void removeFromAction() {
        numRefsInActions--;
        action.removePropertyChangeListener(listener);
    }

    public void propertyChange(PropertyChangeEvent ev) {
        if (notInReadObject) {
            propertyChange(this, ev);
        }
    }

    static void init(JMenuItem b, Action action) {
        b.setActionCommand((String) action.getValue(Action.ACTION_COMMAND_KEY));

        KeyStroke accel = (KeyStroke) action.getValue(Action.ACCELERATOR_KEY);
        // The Mac control-shortcut setup runs only when an accelerator is present, and only after
        // setAccelerator has been applied.
        if (accel != null) {
            b.setAccelerator(accel);
            SwingUtil.initCtrlShortcutForMac(b); 
        }
        Integer mnemo = (Integer) action.getValue(Action.MNEMONIC_KEY);
        if (mnemo != null) {
            b.setMnemonic(mnemo.intValue());
        }

        Icon icon = (Icon) action.getValue(Action.SMALL_ICON);
        if (icon != null) {
            b.setIcon(icon);
        }

        b.setEnabled(action.isEnabled());
        Object o = action.getValue("selected");
        // A missing or non-Boolean "selected" value counts as false.
        b.setSelected(o != null && (o instanceof Boolean) && ((Boolean) o).booleanValue());

        b.addActionListener(action);
    }

    static void propertyChange(JMenuItem b, PropertyChangeEvent ev) {
        String key = ev.getPropertyName();
        Object o = ev.getNewValue();
        // Unlike the button helper, this also follows NAME and mnemonic changes. A
        // NullPointerException thrown while setting the text is printed to standard error instead
        // of being thrown out of the event.
        if (key.equals(Action.NAME)) {
            try {
                b.setText((String) o);
            } catch (NullPointerException ex) {
                handleNullPointerException(b, "setText('" + (String) o + "')");
            }
        } else if (key.equals("selected")) {
            boolean s = (o instanceof Boolean) && ((Boolean) o).booleanValue();
            b.setSelected(s);
        } else if (key.equals("enabled")) {
            boolean s = (o instanceof Boolean) && ((Boolean) o).booleanValue();
            b.setEnabled(s);
        } else if (key.equals(Action.MNEMONIC_KEY)) {
            try {
                b.setMnemonic(((Integer) o).intValue());
            } catch (NullPointerException ex) {
                // an NPE thrown by "setMnemonic" is reported instead of propagated
                int c = ((Integer) o).intValue();
                handleNullPointerException(b, "setMnemonic('" + (char) c + "')");
            }
        }
    }

    // reports a NullPointerException caught while updating a menu item
    private static void handleNullPointerException(Object b, String where) {
        // Strips the package, for example "beldetia.marvin.swing.ActionMenuItem" becomes
        // "ActionMenuItem"; hashCode is printed in hex.
        String clname = b.getClass().getName();
        // For a class name without a dot, lastIndexOf returns -1 and the full name is kept.
        int k = clname.lastIndexOf('.');
        if (k >= 0) {
            clname = clname.substring(k + 1);
        }
        System.err.println(
                "ActionMenuItem.propertyChange: NullPointerException catched at "
                + clname + '@' + Integer.toString(b.hashCode(), 16)
                + '.' + where);
    }

    /**
     * @serialData byte version (0)
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeByte(0);
        oos.defaultWriteObject();
        oos.writeObject(action);
    }

    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        // Only version 0 is accepted; a larger byte aborts with an IOException before any field is
        // read.
        int version = ois.readByte();
        if (version > 0) {
            throw new IOException("Cannot deserialize menu item with " + "future version (" + version + ")");
        }
        ois.defaultReadObject();
        // The action is transient and is restored by hand. The listener field is not transient, so
        // it comes back through default serialization, and its own readObject wraps the item
        // weakly again.
        action = (Action) ois.readObject();

        SwingUtil.initCtrlShortcutForMac(this);
        notInReadObject = true; // ensure to reactivate the listener

    }

    /**
     * A weak reference to an target component owned by an
     * ActionPropertyChangeListener
     */
    private static class OwnedWeakReference extends WeakReference {

        /**
         * The owner is kept because the referent is already cleared when the reference reaches the
         * queue; the owner is what lets the drain find the listener to unsubscribe.
         */
        private ActionPropertyChangeListener owner;

        OwnedWeakReference(Object target, ReferenceQueue queue,
                ActionPropertyChangeListener owner) {

            super(target, queue);
            this.owner = owner;
        }

        public ActionPropertyChangeListener getOwner() {
            return owner;
        }
    }

    /**
     * A property change listener that holds its target menu item weakly.
     */
    private static class ActionPropertyChangeListener
            implements PropertyChangeListener, Serializable {

        /**
         * A single lazily created queue is shared by all listener instances, and the weak
         * references to menu items are enqueued on it after those items are collected.
         */
        private static ReferenceQueue queue;
        private transient OwnedWeakReference target;
        private Action action;

        private static ReferenceQueue getQueue() {
            // The class lock lets concurrent first calls create only one queue.
            synchronized (ActionPropertyChangeListener.class) {
                if (ActionPropertyChangeListener.queue == null) {
                    ActionPropertyChangeListener.queue = new ReferenceQueue();
                }
            }
            return ActionPropertyChangeListener.queue;
        }

        public ActionPropertyChangeListener(JMenuItem c, Action a) {
            setTarget(c);
            action = a;
        }

        @Override
        public final void propertyChange(PropertyChangeEvent e) {
            JMenuItem target = getTarget();
            if (target == null) {
                // An event that arrives after the item was collected unsubscribes this listener,
                // so stale listeners are removed by the action's own next event.
                getAction().removePropertyChangeListener(this);
            } else {
                actionPropertyChanged(target, getAction(), e);
            }
        }

        /**
         * This protected hook sits between the weak lookup and the shared static update.
         */
        protected void actionPropertyChanged(JMenuItem target, Action action,
                PropertyChangeEvent e) {

            ActionMenuItem.propertyChange(target, e);
        }

        private void setTarget(JMenuItem c) {
            ReferenceQueue queue = getQueue();
            // Check to see if any old items have 
            // been garbage collected.
            OwnedWeakReference r;
            // Each call drains every enqueued reference and unsubscribes its owner from that
            // owner's action, so creating new menu items also cleans up after collected ones.
            while ((r = (OwnedWeakReference) queue.poll()) != null) {
                ActionPropertyChangeListener oldPCL = r.getOwner();
                Action oldAction = oldPCL.getAction();
                if (oldAction != null) {
                    oldAction.removePropertyChangeListener(oldPCL);
                }
            }
            // Registering the reference with the shared queue is what lets a later setTarget find
            // and remove this listener once the item has been collected.
            target = new OwnedWeakReference(c, queue, this);
        }

        public JMenuItem getTarget() {
            if (target == null) {
                return null;
            }
            // Returns null once the item has been collected, or when deserialization restored no
            // item.
            return (JMenuItem) target.get();
        }

        public Action getAction() {
            return action;
        }

        private void writeObject(ObjectOutputStream s) throws IOException {
            s.defaultWriteObject();
            // The weak reference is transient, so the item itself is written after the default
            // fields and is wrapped again on read.
            s.writeObject(getTarget());
        }

        private void readObject(ObjectInputStream s)
                throws IOException, ClassNotFoundException {

            s.defaultReadObject();

            // Restore component from weak reference
            JMenuItem target = (JMenuItem) s.readObject();
            // A null item leaves target null, so getTarget returns null and the first event
            // unsubscribes this listener.
            if (target != null) {
                setTarget(target);
            }
        }
    }
}
