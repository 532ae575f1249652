/*
 * A Swing action whose label string can carry a quoted mnemonic prefix and optional [DO:] and
 * [WHAT:] alternate texts, which setNameAndMnemonic splits into the action name and two substitute
 * labels. addTo and insertTo wrap the action in an ActionMenuItem, apply per-item flags to its
 * mnemonic, text and accelerator, and can attach an ActionMenuItemCleanUp. When fired,
 * actionPerformed runs the setActionState and doAction hooks, records the target reported by an
 * MActionComponent source, then re-fires a new event from the action to its own listeners. Extra
 * keystrokes given at construction are bound to a component by initAccelerators.
 */
package beldetia.marvin.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

public class MAction extends AbstractAction {
    private static final long serialVersionUID = 7192487516820206101L;

    /* flags */
    /**
     * MAction.addTo(): automatic removal of the action it components on finalization (or GC).
     */
    public static final int AUTORM = 0x4;
    /**
     * MAction.addTo(): ignore mnemonic characters.
     */
    public static final int NO_MNEMONIC = 0x8;
    /**
     * MAction.addTo(): place the component in a popup menu.
     */
    public static final int IN_POPUP = 0x20;
    /**
     * MAction.addTo(): substitute text after [DO:]
     */
    public static final int USE_DO_LABEL = 0x10;
    /**
     * MAction.addTo(): substitute text after [WHAT:]
     */
    public static final int USE_WHAT_LABEL = 0x40;
    /**
     * MAction.addTo(): disable accelerator.
     */
    public static final int DISABLE_ACCELERATOR = 0x80;
    /**
     * MAction.addTo(): create a component in popup menu.
     */
    public static final int POPUP = AUTORM | NO_MNEMONIC | IN_POPUP;


    /* listener list */
    private EventListenerList listenerList = new EventListenerList();

    /**
     * Kept alongside ACTION_COMMAND_KEY; it becomes the command of events re-fired to listeners
     * and appears in toString.
     */
    private String actionCommand;

    /**
     * Substitute menu texts taken from the label after [DO:] and [WHAT:]; null when that marker is
     * absent.
     */
    private String labelDo = null;
    private String labelWhat = null;

    /**
     * All keystrokes passed to the array constructor, used by initAccelerators; null for the
     * single-keystroke constructors, so nothing is bound for them there.
     */
    private KeyStroke[] accelerators;

    /**
     * Target recorded from the last MActionComponent event source; left unchanged when a later
     * event comes from another kind of source.
     */
    private transient Object lastTarget = null;

    public MAction(String cmd, String label) {
        this(cmd, label, (KeyStroke)null);
    }

    public MAction(String cmd, String label, KeyStroke accel) {
        setNameAndMnemonic(label);
        setActionCommand(cmd);
        if (accel != null) {
            putValue(Action.ACCELERATOR_KEY, accel);
        }
        accelerators = null;
    }

    /**
     * Only the first stroke is stored as ACCELERATOR_KEY, the one menu items display; a non-null
     * array must hold at least one element or accel[0] throws.
     */
    public MAction(String cmd, String label, KeyStroke[] accel) {
        setNameAndMnemonic(label);
        setActionCommand(cmd);
        if (accel != null) {
            putValue(Action.ACCELERATOR_KEY, accel[0]);
        }
        accelerators = accel;
    }

    /**
     * The command string is also the input-map and action-map key used by initAccelerators, so
     * bindings made before a change keep the old key.
     */
    public void setActionCommand(String cmd) {
        actionCommand = cmd;
        putValue(Action.ACTION_COMMAND_KEY, cmd);
    }

    public String getActionCommand() {
        return actionCommand;
    }

    /**
     * A label such as "'f'File" sets mnemonic 'F' (uppercased) and leaves "File"; the prefix is
     * taken only when more text follows it, otherwise any earlier mnemonic is cleared.
     */
    public void setNameAndMnemonic(String label) {
        if (label.startsWith("'") && label.length() > 3 && label.charAt(2) == '\'') {
            putValue(Action.MNEMONIC_KEY, new Integer(Character.toUpperCase(label.charAt(1))));
            label = label.substring(3);
        } else {
            putValue(Action.MNEMONIC_KEY, null);
        }

        int ido = label.indexOf("[DO:]");
        int iwhat = label.indexOf("[WHAT:]");
        // The name is the text before the first marker, and each substitute runs to the other
        // marker if that comes later, else to the end. Example: "Open[DO:]Open file[WHAT:]File"
        // gives ido 4 and iwhat 18, so name "Open", labelDo "Open file", labelWhat "File".
        if (ido >= 0 && iwhat >= 0) {
            int i = Math.min(ido, iwhat);
            putValue(Action.NAME, label.substring(0, i));
            labelDo = label.substring(ido + 5, iwhat > ido ? iwhat : label.length());
            labelWhat = label.substring(iwhat + 7, ido > iwhat ? ido : label.length());
        } else if (ido >= 0) {
            putValue(Action.NAME, label.substring(0, ido));
            labelDo = label.substring(ido + 5);
            labelWhat = null;
        } else if (iwhat >= 0) {
            putValue(Action.NAME, label.substring(0, iwhat));
            labelDo = null;
            labelWhat = label.substring(iwhat + 7);
        } else {
            putValue(Action.NAME, label);
            labelDo = null;
            labelWhat = null;
        }
    }

    /**
     * Same quoted-mnemonic prefix rule as setNameAndMnemonic, applied to the item itself instead
     * of the action.
     */
    private static void setMenuItem(JMenuItem mi, String label) {
        if (label.startsWith("'") && label.length() > 3 && label.charAt(2) == '\'') {
            mi.setMnemonic(Character.toUpperCase(label.charAt(1)));
            label = label.substring(3);
        }
        mi.setText(label);
    }

    /**
     * Steps run in order: the mnemonic is cleared first, so a prefix inside a substitute label
     * still sets one; when both label flags apply, the WHAT text is set last and wins.
     */
    protected void setMenuItem(JMenuItem mi, int flags) {
        if ((flags & NO_MNEMONIC) != 0) {
            mi.setMnemonic(KeyEvent.VK_UNDEFINED);
        }
        if ((flags & USE_DO_LABEL) != 0 && labelDo != null) {
            setMenuItem(mi, labelDo);
        }
        if ((flags & USE_WHAT_LABEL) != 0 && labelWhat != null) {
            setMenuItem(mi, labelWhat);
        }
        if ((flags & DISABLE_ACCELERATOR) != 0) {
            // Drops the look-and-feel input map for the focused-window condition, where the item's
            // accelerator binding is held, so the key no longer triggers the item.
            SwingUtilities.replaceUIInputMap(mi, JComponent.WHEN_IN_FOCUSED_WINDOW, null);
        }
    }

    /**
     * Returns VK_UNDEFINED when the label carried no mnemonic prefix.
     */
    public int getMnemonic() {
        Integer v = (Integer)getValue(Action.MNEMONIC_KEY);
        return v != null ? v.intValue() : KeyEvent.VK_UNDEFINED;
    }

    public Object getCurrentTarget() {
        return lastTarget;
    }

    /**
     * Order matters: state hook, target capture, doAction, then listeners, so listeners run after
     * the work is done and with getCurrentTarget already updated.
     */
    public void actionPerformed(ActionEvent ev) {
        setActionState(ev);
        Object src = ev.getSource();
        if (src instanceof MActionComponent) {
            lastTarget = ((MActionComponent)src).getCurrentTarget();
        }
        doAction(ev);
        fireActionPerformed(ev);
    }

    protected void setActionState(ActionEvent ev) {}
    protected void doAction(ActionEvent ev) {}

    /**
     * EventListenerList stores class/listener pairs, so the loop steps by two from the end and
     * notifies the most recently added listener first.
     */
    protected final void fireActionPerformed(ActionEvent ev) {
        Object[] listeners = listenerList.getListenerList();
        ActionEvent ev2 = null;
        for (int i = listeners.length-2; i >= 0; i -= 2) {
            if (listeners[i] == ActionListener.class) {
                // One event is built lazily and shared by all listeners; its source is this action
                // rather than the original component, and it carries the action command and the
                // original modifiers.
                if (ev2 == null) {
                    ev2 = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand, ev.getModifiers());
                }
                ((ActionListener)listeners[i+1]).actionPerformed(ev2);
            }
        }
    }

    public final Component addTo(Container menu) {
        return addTo(menu, 0, null);
    }

    public final Component addTo(Container menu, int flags) {
        return addTo(menu, flags, null);
    }

    /**
     * The target t is handed to the ActionMenuItem, and the flags are applied before the item is
     * added to the container.
     */
    public Component addTo(Container menu, int flags, Object t) {
        ActionMenuItem mi = new ActionMenuItem(this, t);
        setMenuItem(mi, flags);
        menu.add(mi);

        if ((flags & AUTORM) != 0) {
            new ActionMenuItemCleanUp(menu, mi);
        }

        return mi;
    }

    /**
     * Only JMenu and JPopupMenu take an index, so any other container throws after the item is
     * built but before a cleanup object is attached; the item gets no target.
     */
    public void insertTo(Container menu, int i, int flags) {
        ActionMenuItem mi = new ActionMenuItem(this);
        setMenuItem(mi, flags);
        if (menu instanceof JMenu) {
            ((JMenu)menu).insert(mi, i);
        } else if (menu instanceof JPopupMenu) {
            ((JPopupMenu)menu).insert(mi, i);
        } else {
            throw new ClassCastException("ActionMenuItem cannot be inserted into "+menu);
        }

        if ((flags & AUTORM) != 0) {
            new ActionMenuItemCleanUp(menu, mi);
        }
    }

    public void addActionListener(ActionListener l) {
        listenerList.add(ActionListener.class, l);
    }

    public void removeActionListener(ActionListener l) {
        listenerList.remove(ActionListener.class, l);
    }

    public void initAccelerators(JComponent c) {
        KeyStroke[] accel = accelerators;
        if (accel != null) {
            initAccelerators(accel, c);
        }
    }

    public String toString() {
        String s = super.toString();
        // Keeps only the text after the last '.', so a default form such as
        // "pkg.OpenAction@1b6d3586" becomes "OpenAction@1b6d3586[open]" for command "open".
        int i = s.lastIndexOf('.');
        StringBuffer sb = new StringBuffer(i >= 0 ? s.substring(i+1) : s);
        sb.append('[');
        sb.append(actionCommand);
        sb.append(']');
        return sb.toString();
    }

    /**
     * Each stroke is bound under both the focused and ancestor-of-focused conditions, so it fires
     * while c or any descendant has focus; the action map then resolves the command key to this
     * action.
     */
    protected void initAccelerators(KeyStroke[] strokes, JComponent c) {
        Object key = getValue(Action.ACTION_COMMAND_KEY);
        for (int i = 0; i < strokes.length; ++i) {
            KeyStroke stroke = strokes[i];
            c.getInputMap(JComponent.WHEN_FOCUSED).put(stroke, key);
            c.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(stroke, key);
        }
        c.getActionMap().put(key, this);
    }
}
