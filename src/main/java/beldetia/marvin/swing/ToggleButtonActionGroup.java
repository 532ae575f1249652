/*
 * Keeps a set of mutually exclusive toggle actions, one per value, plus a hidden "empty" action
 * that is selected when nothing else is. currentIndex holds the selection, with -1 meaning none.
 * Selection changes from setSelectedIndex, setValue or an action becoming selected all update the
 * actions' selected flags and fire one property change named propertyName with the old and new
 * values. Triggering an action also fires an ActionEvent, with the group as source, to the group's
 * action listeners. addTo places the actions in a JMenu as radio items, optionally in a grid, and
 * initInputMap binds the keystrokes stored by setAccelerator or setAccelerators.
 */
package beldetia.marvin.swing;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.KeyStroke;
import javax.swing.event.EventListenerList;

public class ToggleButtonActionGroup implements Serializable {

	
	private static final long serialVersionUID = 5722808204737522586L;
	
	/**
	 * Layout bits for the flags argument of addTo and add; addTo also treats bit value 4 as a
	 * request to register a ToggleButtonActionGroupCleanUp for the menu.
	 */
	public static final int NO_1ST_ROW_IN_2ND_COLUMN = 1;
    public static final int NO_1ST_ROW_IN_3RD_COLUMN = 2;
    
    private boolean enabled = true;
    /**
     * -1 means no selection; in that state emptyAction is the selected action.
     */
    private int currentIndex = -1;
    /**
     * Parallel to actions and keyStrokes: index i in each refers to the same choice. Entries may
     * be null, and setValue(null) matches the first null entry.
     */
    private Object[] values;
    private ToggleButtonAction emptyAction;
    private ToggleButtonAction[] actions;
    private PropertyChangeSupport changeListeners;
    private EventListenerList actionListeners = new EventListenerList();
    private String propertyName;
    /**
     * Collects the empty radio item created by each addTo call so that cleanup can detach them.
     */
    private Vector emptyRadioButtons;
    /**
     * keyStrokes[i] stays null until an accelerator is set for index i, and initInputMap skips
     * such entries.
     */
    private KeyStroke[][] keyStrokes;
    
    /**
     * Attached to every action and to emptyAction, and reacts only when "selected" turns TRUE.
     * setSelectedIndex updates currentIndex before calling setSelected, so the events it triggers
     * find oldi equal to i here and fire nothing twice.
     */
    private class MyPropertyChangeListener implements java.beans.PropertyChangeListener, Serializable {
    	
		
    	public void propertyChange(java.beans.PropertyChangeEvent ev) {
            if(actions == null) {
                return;
            }
            Object src = ev.getSource();
            String key = ev.getPropertyName();
            Object val = ev.getNewValue();
            if(key.equals("selected")) {
                if(src instanceof ToggleButtonAction &&
                   val.equals(Boolean.TRUE)) {
                    for(int i=0; i<actions.length; i++) {
                        if(actions[i] == src) {
                            int oldi = currentIndex;
                            if(oldi != i) {
                                currentIndex = i;
                                if(oldi >= 0)
                                    actions[oldi].setSelected(false);
                                else
                                    emptyAction.setSelected(false);
                                actions[i].setSelected(true);
                                changeListeners.firePropertyChange(
                                    propertyName,
                                    (oldi >= 0? values[oldi] : null),
                                    (i >= 0? values[i] : null));
                            }
                            return;
                        }
                    }
                    // Reached only when the source is none of the regular actions; selecting the
                    // empty action clears a current selection.
                    int oldi = currentIndex;
                    if(emptyAction == src &&
                       oldi >= 0) {
                        currentIndex = -1;
                        actions[oldi].setSelected(false);
                        emptyAction.setSelected(true);
                        changeListeners.firePropertyChange(
                            propertyName, values[oldi], null);
                    }
                }
            }
        }
    }
    
    /**
     * labels must have at least as many entries as values. The group starts with no selection and
     * emptyAction selected, and changeListeners exists before any selection can fire.
     */
    public ToggleButtonActionGroup(String propertyName,
            Object[] values, String[] labels) {
        this.propertyName = propertyName;
        this.values = values;
        actions = new ToggleButtonAction[values.length];
        keyStrokes = new KeyStroke[values.length][];
        createToggleButtonActions(propertyName, labels, values, enabled);
        changeListeners = new PropertyChangeSupport(this);
        emptyRadioButtons = new Vector();
    }
    
    private void createToggleButtonActions(final String propertyName,
            String[] labels, Object[] values, boolean enabled) {
        for(int i=0; i<actions.length; i++) {
            final int index = i;
            // Action name is propertyName, a dash and the value's string form; for example,
            // property "mode" and value 3 give "mode-3".
            actions[i] = new ToggleButtonAction(
                propertyName + "-" + values[i], labels[i]);
            // setSelected runs before the listener is attached, so setting up the initial state
            // fires no group event.
            actions[i].setSelected(i == currentIndex);
            actions[i].setEnabled(enabled);
            actions[i].addPropertyChangeListener(new MyPropertyChangeListener());
            actions[i].addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ev) {
                    String cmd = ev.getActionCommand();
                    Object src = ev.getSource();
                    // Choosing the already selected item fires no property change, but the action
                    // event below is still fired.
                    if(index != getSelectedIndex()) {
                        setSelectedIndex(index);
                    }
                    fireActionEvent(cmd, ToggleButtonActionGroup.this, ev.getModifiers());
                }
            });
        }
        emptyAction = new ToggleButtonAction("empty", "");
        emptyAction.setSelected(currentIndex < 0 ||
            currentIndex >= actions.length);
        emptyAction.addPropertyChangeListener(new MyPropertyChangeListener());
    }
    
    /**
     * EventListenerList stores class and listener pairs, so the loop steps by 2 from the end and
     * notifies the most recently added listener first. One event is shared by all listeners and is
     * built only if a listener exists.
     */
    private void fireActionEvent(String cmd, Object source, int modifiers) {
        ActionEvent ev2 = null;
        Object[] listeners = actionListeners.getListenerList();
        for(int i=listeners.length-2; i>=0; i-=2) {
            if(listeners[i] == ActionListener.class) {
                if(ev2 == null) {
                    ev2 = new ActionEvent(source,
                        ActionEvent.ACTION_PERFORMED, cmd, modifiers);
                }
                ((ActionListener)listeners[i+1]).actionPerformed(ev2);
            }
        }
    }
    
    public Object getValue() {
        return currentIndex >= 0 ? values[currentIndex] : null;
    }
    
    /**
     * Matches the first entry equal to value. null selects the first null entry, or clears the
     * selection when there is none. A non-null value with no match throws IllegalArgumentException
     * and leaves the selection unchanged.
     */
    public void setValue(Object value) {
        if(value == null) {
            for(int i=0; i<values.length; i++) {
                if(values[i] == null) {
                    setSelectedIndex(i);
                    return;
                }
            }
            setSelectedIndex(-1);
            return;
        }
        for(int i=0; i<values.length; i++) {
        	Object vi = values[i];
            if(vi != null && values[i].equals(value)) {
                setSelectedIndex(i);
                return;
            }
        }
        throw new IllegalArgumentException("Invalid value \"" +
            value.toString() + "\"");
    }
    
    public int getSelectedIndex() {
        return currentIndex;
    }
    
    /**
     * Expects -1 or a valid index; an index past the end throws ArrayIndexOutOfBoundsException
     * once currentIndex has already been changed. currentIndex is set before the actions are
     * updated so that the listener above treats the resulting events as no change.
     */
    public void setSelectedIndex(int i) {
        int oldi = currentIndex;
        if(oldi != i) {
            currentIndex = i;
            if(oldi >= 0)
                actions[oldi].setSelected(false);
            else
                emptyAction.setSelected(false);
            if(i >= 0)
                actions[i].setSelected(true);
            else
                emptyAction.setSelected(true);
            changeListeners.firePropertyChange(propertyName,
                (oldi >= 0? values[oldi] : null),
                (i >= 0? values[i] : null));
        }
    }
    
    public boolean isEnabled() {
    	return enabled;
    }
    
    /**
     * The accelerator appears on menu items through ACCELERATOR_KEY, and the stored copy is used
     * by initInputMap, so it must be set before that call.
     */
    public void setAccelerator(int i, KeyStroke accel) {
        actions[i].putValue(Action.ACCELERATOR_KEY, accel);
        keyStrokes[i] = new KeyStroke[] { accel };
    }
    
    /**
     * Only accel[0] is shown on the menu, but initInputMap binds every stroke, so accel must have
     * at least one entry.
     */
    public void setAccelerators(int i, KeyStroke[] accel) {
        actions[i].putValue(Action.ACCELERATOR_KEY, accel[0]);
        keyStrokes[i] = accel;
    }
    
    /**
     * Each stroke is mapped to the value itself, and that value is mapped to the action in the
     * component's action map, so values act as the action-map keys.
     */
    public void initInputMap(JComponent c, int condition) {
    	InputMap imap = c.getInputMap(condition);
    	for(int i=0; i<actions.length; i++) {
    		Action action = actions[i];
    		Object cmd = values[i];
    		KeyStroke[] strokes = keyStrokes[i];
    		if(action != null && strokes != null) {
    			for(int j=0; j<strokes.length; j++)
    				imap.put(strokes[j], cmd);
    			c.getActionMap().put(cmd, action);
    		}
    	}
    }
    
    public boolean isEnabled(int i) {
    	return actions[i].isEnabled();
    }
    
    public void setEnabled(int i, boolean b) {
    	actions[i].setEnabled(b);
    }
    
    /**
     * The enabled field is changed only here; setEnabled(int, boolean) changes a single action
     * without touching it.
     */
    public void setEnabled(boolean b) {
    	enabled = b;
    	for(int i=0; i<actions.length; i++)
    		actions[i].setEnabled(b);
    }
    
    public ActionRadioButtonMenuItem[] addTo(JMenu menu) {
        return addTo(menu, 0, 0, null);
    }
    
    public ActionRadioButtonMenuItem[] addTo(JMenu menu, int maxrows,
            int flags) {
        return addTo(menu, maxrows, flags, null);
    }
    
    /**
     * Each call creates its own ButtonGroup, so exclusivity is per menu. The empty item joins the
     * group but is not added to the menu; selecting emptyAction therefore deselects every visible
     * item. The returned array holds only the visible items. With flag 4 the cleanup object gets
     * the empty item first, followed by the visible ones.
     */
    public ActionRadioButtonMenuItem[] addTo(JMenu menu, int maxrows,
            int flags, Object userObject) {
        ButtonGroup g = new ButtonGroup();
        ActionRadioButtonMenuItem[] mis = add(actions, g, menu, maxrows, flags,
                userObject);
        ActionRadioButtonMenuItem empty = new ActionRadioButtonMenuItem(
                emptyAction, userObject);
        g.add(empty);
        emptyRadioButtons.addElement(empty);
        if((flags & 4) != 0) {
            ActionRadioButtonMenuItem[] mis2 =
                new ActionRadioButtonMenuItem[actions.length+1];
            System.arraycopy(mis, 0, mis2, 1, actions.length);
            mis2[0] = empty;
            new ToggleButtonActionGroupCleanUp(menu, mis2, this);
        }
        return mis;
    }
    
	/**
	 * Items are added to the menu in order, and then arranged in a grid only when maxrows is
	 * positive.
	 */
	protected static ActionRadioButtonMenuItem[] add(
            ToggleButtonAction[] actions, ButtonGroup g, JMenu menu,
            int maxrows, int flags, Object userObject) {
        ActionRadioButtonMenuItem[] mis =
            new ActionRadioButtonMenuItem[actions.length];
        for(int i=0; i<actions.length; i++) {
            menu.add(mis[i] = new ActionRadioButtonMenuItem(
                actions[i], userObject));
            actions[i].setMenuItem(mis[i], flags);
            g.add(mis[i]);
        }
        if(maxrows > 0) {
            // Example: 7 items and maxrows 3 give cols (7+2)/3 = 3 and rows (7+2)/3 = 3; the plain
            // layout fills columns top to bottom, so item 4 goes to column 1, row 1.
            int cols = (mis.length + maxrows - 1) / maxrows;
            int rows = (mis.length + cols - 1) / cols;
            GridBagLayout gbl = new GridBagLayout();
            GridBagConstraints gbc = new GridBagConstraints();
            menu.getPopupMenu().setLayout(gbl);
            for(int i=0; i<mis.length; i++) {
                // Flag 1 leaves row 0 of column 2 empty and packs the later columns into rows 1 to
                // rows-1. With a single row the plain layout is used.
                if((flags & 1) != 0 && rows > 1) {
                    if(i < rows) {
                        gbc.gridx = 0;
                        gbc.gridy = i;
                    } else {
                        // Example with flag 1, 7 items and 3 rows: items 0 to 2 fill column 0,
                        // items 3 and 4 go to rows 1 and 2 of column 1, and items 5 and 6 to rows
                        // 1 and 2 of column 2.
                        int j = i - rows;
                        gbc.gridx = 1 + (i - rows) / (rows - 1);
                        gbc.gridy = 1 + (i - rows) % (rows - 1);
                    }
                } else if((flags & 2) != 0 && rows > 1) {
                    if(i < 2 * rows) {
                        gbc.gridx = i / rows;
                        gbc.gridy = i % rows;
                    } else {
                        int j = i - 2 * rows;
                        gbc.gridx = 2 + (i - 2 * rows) / (rows - 1);
                        gbc.gridy = 1 + (i - 2 * rows) % (rows - 1);
                    }
                } else {
                    gbc.gridx = i / rows;
                    gbc.gridy = i % rows;
                }
                gbl.setConstraints(mis[i], gbc);
            }
        }
    	// Counts every item in the menu, not only those added here, so the menu is disabled only
    	// when it is empty, for example for a group with no values.
    	if(menu.getItemCount() < 1)
    		menu.setEnabled(false);
        return mis;
    }
    
    public void addPropertyChangeListener(PropertyChangeListener l) {
        changeListeners.addPropertyChangeListener(l);
    }
    
    public void removePropertyChangeListener(PropertyChangeListener l) {
        changeListeners.removePropertyChangeListener(l);
    }
    
    public void addActionListener(ActionListener l) {
        actionListeners.add(ActionListener.class, l);
    }
    
    public void removeActionListener(ActionListener l) {
        actionListeners.remove(ActionListener.class, l);
    }
    
    /**
     * Detaches each collected empty item from emptyAction's property listeners and empties the
     * list, so the items from later addTo calls start a fresh list.
     */
    public void cleanup() {
    	Vector v = emptyRadioButtons;
        for(int i=0; i<emptyRadioButtons.size(); i++) {
            PropertyChangeListener l = (PropertyChangeListener)v.elementAt(i);
            emptyAction.removePropertyChangeListener(l);
        }
        v.removeAllElements();
    }
}
