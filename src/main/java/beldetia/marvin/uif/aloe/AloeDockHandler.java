/*
 * Mirrors a GUI module's toolbars, and optionally its menu bar, onto a DockPane and a root pane,
 * and writes the user's docking changes back into the module's registry. The constructor listens
 * to the module for a "guiRegistry" property change; setRegistry then tears down the listeners,
 * toolbars and menu bar before rebuilding them all from the new registry. Registry events add or
 * remove single toolbars or the menu bar, while the DockingListener callbacks copy a toolbar's
 * visibility, edge, row and index back into its ToolBarGroup. RegistryHandler forwards to this
 * handler only while getTarget still returns it.
 */
package beldetia.marvin.uif.aloe;

import cb.aloe.swing.tools.DockPane;
import cb.aloe.swing.tools.DockingEvent;
import cb.aloe.swing.tools.DockingListener;

import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.model.RegistryEvent;
import beldetia.marvin.uif.model.RegistryListener;
import beldetia.marvin.uif.model.ToolBarGroup;
import beldetia.marvin.uif.module.GUIModule;
import beldetia.marvin.uif.util.Utils;
import beldetia.marvin.uif.util.listener.AbstractWeakListener;
import beldetia.marvin.uif.util.listener.WeakPropertyChangeListener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JMenuBar;
import javax.swing.JRootPane;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

/**
 * This class allows to duplicate or remove the module toolbars and menubar
 * represented in a {@link DockPane}.
 */
public class AloeDockHandler implements DockingListener {
    private DockPane pane;
    private JRootPane rootPane;
    /**
     * Set when removeMenuBar finds no root pane, or finds the root pane showing some other menu
     * bar; while it is set, addMenuBar leaves the root pane alone. Only setRootPane clears it.
     */
    private boolean rootPaneChanged;
    private JMenuBar menuBar;
    private GUIModule module;
    private GUIRegistry registry;

    private RegistryListener listener;
    /**
     * When false, addMenuBar and removeMenuBar return at once and the root pane's menu bar is
     * never touched.
     */
    private boolean handleMenubar;

    private PropertyChangeListener moduleListener;

    /**
     * Creates an instance for the specified panes that is created over the
     * specified module.
     * 
     * @param rootPane the root panes, it may be null
     * @param pane the docking panes
     * @param module the hosting module
     * @param handleMenubar true if the menubars of the specified module
     *        needs to be set to the root panes during this handler is active
     */
    public AloeDockHandler(JRootPane rootPane, DockPane pane, GUIModule module, boolean handleMenubar) {
        this.module = module;
        this.pane = pane;

        // Listening for the module's "guiRegistry" property lets registryChanged rebuild
        // everything when the module switches to another registry.
        moduleListener = new ModuleHandler(this, module);
        module.addPropertyChangeListener(moduleListener);

        this.handleMenubar = handleMenubar;

        // handleMenubar must already be set here, because setRegistry ends with addMenuBar, which
        // reads it.
        setRegistry(module.getGUIRegistry());

        // During setRegistry the root pane was still null, so addMenuBar only looked up the menu
        // bar; this call is what installs it on the root pane.
        setRootPane(rootPane);
    }

    public void setRootPane(JRootPane rootPane) {
        // The old root pane gives up the module's menu bar before the field changes, and
        // rootPaneChanged is then reset so the new root pane may receive the bar.
        if (this.rootPane != null)
            removeMenuBar();

        this.rootPane = rootPane;

        rootPaneChanged = false;

        if (this.rootPane != null)
            addMenuBar();
    }

    private void setRegistry(GUIRegistry registry) {
        // Everything tied to the old registry is torn down before the field is replaced, because
        // removeListeners has to unregister from the registry it was added to. removeToolBars
        // clears every name the pane reports, not only this module's. A null registry leaves the
        // pane empty and unobserved.
        removeListeners();

        removeToolBars();
        removeMenuBar();

        this.registry = registry;

        if (this.registry != null) {
            addListeners();
            addToolBars();
            addMenuBar();
        }
    }

    /**
     * Called only when a registry is set, so this handler hears docking changes only while it has
     * a registry to write them to.
     */
    private void addListeners() {
        pane.addDockingListener(this);

        if (registry != null) {
            listener = new RegistryHandler(this, registry);
            registry.addRegistryListener(listener);
        }
    }

    private void removeListeners() {
        pane.removeDockingListener(this);

        if (registry != null) {
            registry.removeRegistryListener(listener);
            listener = null;
        }
    }

    /**
     * Adds the menu bar which belongs to the associated module.
     */
    private void addMenuBar() {
        if (registry == null || !handleMenubar)
            return;

        // menuBar is recorded even when it cannot be installed yet, so a later removeMenuBar knows
        // which bar belongs to the module.
        menuBar = module.getMenuBar();

        if (rootPane != null && menuBar != null && !rootPaneChanged) {
            rootPane.setJMenuBar(menuBar);
            rootPane.revalidate();
            rootPane.repaint();
        }
    }

    /**
     * Removes the menu bar from the root pane.
     */
    private void removeMenuBar() {
        if (menuBar == null || !handleMenubar)
            return;

        JRootPane menuBarParent = null;

        // Only the module's own bar is ever cleared from the root pane; any other bar is left in
        // place, and rootPaneChanged stops addMenuBar from replacing it later.
        if (rootPane != null && rootPane.getJMenuBar() == menuBar) {
            menuBarParent = rootPane;
        } else {
            rootPaneChanged = true;
        }

        if (menuBarParent != null && menuBarParent.getJMenuBar() == menuBar) {
            menuBarParent.setJMenuBar(null);
            menuBarParent.revalidate();
            menuBarParent.repaint();
        }

        menuBar = null;
    }

    /**
     * Removes the toolbars from the pane.
     */
    private void removeToolBars() {
        for (String id: pane.getToolBarNames())
            pane.removeToolBar(id);
    }

    /**
     * Adds the toolbars from the module to the pane.
     */
    private void addToolBars() {
        // Each of the module's toolbar IDs is looked up in the current registry; the groups are
        // sorted by anchor, row and index, and their rows are compacted before they are added to
        // the pane in that order.
        List<ToolBarGroup> toolbars = new ArrayList<ToolBarGroup>();

        for (String id: module.getToolBarIDs())
            toolbars.add(module.getGUIRegistry().getToolBar(id));

        Collections.sort(toolbars, new ToolBarComparator());
        normalizeToolbars(toolbars);

        for (ToolBarGroup toolBarGroup: toolbars)
            addToolBar(toolBarGroup.getID());
    }

    /**
     * Reassigns the row indices of the specified sorted toolbar groups, so that
     * the rows of each anchor are numbered consecutively from zero.
     *
     * @param toolbars
     *            the toolbar groups
     */
    private void normalizeToolbars(List<ToolBarGroup> toolbars) {
        // Index information is not used
        String lastAnchor = "dummy";
        int lastRow = -1;
        int currentRow = -1;

        // The placeholder anchor makes the first group open a new anchor. Example: north groups
        // with rows 2, 2, 5 become 0, 0, 1, and a following west group with row 3 restarts at 0.
        for (ToolBarGroup item: toolbars) {
            if (!Utils.equals(lastAnchor, item.getAnchor())) {
                lastAnchor = item.getAnchor();
                lastRow = item.getRow();

                item.setRow(0);
                currentRow = 0;
            } else {
                // This relies on the preceding sort, which guarantees that rows never decrease
                // within one anchor.
                if (item.getRow() > lastRow) {
                    lastRow = item.getRow();
                    currentRow++;
                }

                item.setRow(currentRow);
            }
        }
    }

    /**
     * Registers to the new registry and builds up a new GUI for it.
     */
    private void registryChanged() {
        setRegistry(module.getGUIRegistry());
    }

    private void menuBarChanged(RegistryEvent evt) {
        // The registry's current menu bar decides the case, not the event: null removes the
        // module's bar, and anything else makes addMenuBar install module.getMenuBar().
        if (registry.getMenuBar() == null) {
            removeMenuBar();
        } else {
            addMenuBar();
        }
    }

    private void toolBarAdded(RegistryEvent evt) {
        ToolBarGroup g = (ToolBarGroup)evt.getGroup();

        // If the row is not set, then query the preferred row.
        if (g.getRow() == -1)
            g.setRow(pane.getPreferredRow(getEdge(g.getAnchor())));

        // If the index is still -1, addToolBar lets the pane choose the position.
        addToolBar(evt.getGroup().getID());
    }

    private void toolBarRemoved(RegistryEvent evt) {
        pane.removeToolBar(evt.getGroup().getID());
    }

    @Override
    public void toolBarDocked(DockingEvent evt) {
        toolBarChanged(evt);
    }

    @Override
    public void toolBarFloated(DockingEvent evt) {
        toolBarChanged(evt);
    }

    @Override
    public void toolBarHidden(DockingEvent evt) {
        toolBarChanged(evt);
    }

    private void toolBarChanged(DockingEvent evt) {
        // The pane reports a JToolBar, so its ID is recovered by scanning the pane's names; the
        // null check on the group skips toolbars the registry does not know.
        String toolBarID = getToolBarID(evt.getToolBar());

        ToolBarGroup g = module.getGUIRegistry().getToolBar(toolBarID);

        if (g != null) {
            // Visibility is read back from the pane rather than from the event, so the same code
            // serves the dock, float and hide callbacks.
            g.setVisible(pane.isToolBarVisible(toolBarID));
            g.setAnchor(getAnchor(evt.getEdge()));
            g.setRow(evt.getRow());
            g.setIndex(evt.getIndex());
        }
    }

    private void addToolBar(String key) {
        ToolBarGroup toolbar = module.getGUIRegistry().getToolBar(key);

        int anchor = getEdge(toolbar.getAnchor());
        int row = toolbar.getRow();
        int index = toolbar.getIndex();
        boolean visible = toolbar.isVisible();

        // If either the row or the index is unset (-1), the pane picks the place; otherwise the
        // stored row and index are used.
        if (row == -1 || index == -1) {
            pane.addToolBar(module.getToolBar(toolbar.getID()), toolbar.getID(), anchor, true);
        } else {
            pane.addToolBar(module.getToolBar(toolbar.getID()), toolbar.getID(), anchor, row, index,
                true);
        }

        // Hidden groups are still added to the pane first and only then hidden, so the pane knows
        // them by ID for later docking events.
        if (!visible)
            pane.hideToolBar(toolbar.getID());
    }

    private String getToolBarID(JToolBar toolbar) {
        String[] ids = pane.getToolBarNames();

        for (int i = 0; i < ids.length; i++) {
            if (pane.getToolBar(ids[i]) == toolbar)
                return ids[i];
        }

        return null;
    }

    /**
     * Unknown or null anchors fall back to NORTH, and getAnchor maps unknown edges back to
     * "north", so the two conversions agree on the four edges.
     */
    private int getEdge(String anchor) {
        if ("north".equals(anchor)) {
            return SwingConstants.NORTH;
        } else if ("west".equals(anchor)) {
            return SwingConstants.WEST;
        } else if ("east".equals(anchor)) {
            return SwingConstants.EAST;
        } else if ("south".equals(anchor)) {
            return SwingConstants.SOUTH;
        } else
            return SwingConstants.NORTH;
    }

    private String getAnchor(int edge) {
        switch (edge) {
        case SwingConstants.EAST:
            return "east";

        case SwingConstants.NORTH:
            return "north";

        case SwingConstants.SOUTH:
            return "south";

        case SwingConstants.WEST:
            return "west";

        default:
            return "north";
        }
    }

    /**
     * This class compares the orders of the toolbar groups.
     */
    private static class ToolBarComparator implements Comparator<ToolBarGroup> {
        @Override
        public int compare(ToolBarGroup o1, ToolBarGroup o2) {
            // Groups are ordered with a null anchor first, then alphabetically by anchor (east,
            // north, south, west), then by row, then by index. Row and index are compared by
            // subtraction, so -1 sorts before 0; two north groups in rows 1 and 0 come out in the
            // order row 0, row 1.
            if (o1.getAnchor() == null && o2.getAnchor() != null)
                return -1;
            else if (o1.getAnchor() != null && o2.getAnchor() == null)
                return 1;
            else if (o1.getAnchor() != null) {
                if (!o1.getAnchor().equals(o2.getAnchor())) {
                    return o1.getAnchor().compareTo(o2.getAnchor());
                }
            }

            if (o1.getRow() != o2.getRow()) {
                return o1.getRow() - o2.getRow();
            } else {
                return o1.getIndex() - o2.getIndex();
            }
        }
    }

    /**
     * Each callback fetches the target first and does nothing once getTarget returns null; popup
     * events are ignored because this handler manages only toolbars and the menu bar.
     */
    private static class RegistryHandler extends AbstractWeakListener implements RegistryListener {

        public RegistryHandler(AloeDockHandler target, GUIRegistry source) {
            super(target, source, RegistryListener.class);
        }

        @Override
        public void menuBarChanged(RegistryEvent evt) {
            AloeDockHandler target = (AloeDockHandler)getTarget();
            if (target != null) {
                target.menuBarChanged(evt);
            }
        }

        @Override
        public void popupAdded(RegistryEvent evt) {
        }

        @Override
        public void popupRemoved(RegistryEvent evt) {
        }

        @Override
        public void toolBarAdded(RegistryEvent evt) {
            AloeDockHandler target = (AloeDockHandler)getTarget();
            if (target != null) {
                target.toolBarAdded(evt);
            }
        }

        @Override
        public void toolBarRemoved(RegistryEvent evt) {
            AloeDockHandler target = (AloeDockHandler)getTarget();
            if (target != null) {
                target.toolBarRemoved(evt);
            }
        }

        @Override
        public void menuBarAdded(RegistryEvent evt) {
            AloeDockHandler target = (AloeDockHandler)getTarget();
            if (target != null) {
                target.addMenuBar();
            }
        }

        @Override
        public void menuBarRemoved(RegistryEvent evt) {
            AloeDockHandler target = (AloeDockHandler)getTarget();
            if (target != null) {
                target.removeMenuBar();
            }
        }
    }

    /**
     * This class handles the registry changes of the module.
     */
    private static class ModuleHandler extends WeakPropertyChangeListener {
        public ModuleHandler(AloeDockHandler target, GUIModule source) {
            super(target, source);
        }

        @Override
        protected void propertyChanged(Object target, Object source, PropertyChangeEvent evt) {
            // Only a replaced registry matters; registryChanged rebuilds the listeners, toolbars
            // and menu bar from the module's new registry.
            if ("guiRegistry".equals(evt.getPropertyName())) {
                ((AloeDockHandler)target).registryChanged();
            }
        }
    }
}
