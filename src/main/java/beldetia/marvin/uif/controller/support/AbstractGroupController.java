/*
 * Keeps one lazily created ItemController per Item of an ItemGroup and tells subclasses through
 * contentChanged() when the group's visible content may need rebuilding. The constructor attaches
 * a group listener, a factory listener when a factory is given, and one visibility listener per
 * item. Item additions, removals and moves, "visible" property changes and factory
 * controllerChanged notifications all end in contentChanged(). Subclasses supply createController
 * and read getNormalizedControllerList, which yields visible controllers with leading, trailing
 * and repeated separators dropped. dispose() first disposes cached controllers, then unhooks
 * listeners and clears the group and factory, so it relies on the group still being set.
 */
package beldetia.marvin.uif.controller.support;

import beldetia.marvin.uif.model.GroupEvent;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.model.ItemGroupListener;
import beldetia.marvin.uif.util.listener.AbstractWeakListener;
import beldetia.marvin.uif.util.listener.WeakPropertyChangeListener;

import java.awt.Container;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JSeparator;

/**
 * Helper class for ToolBarController and MenuController subclasses. The class maintains controllers
 * belonging to different Items it listen to group and item changes and notify
 * the extending classes via contentChanged() method.
 */
public abstract class AbstractGroupController {

    /**
     * Null when built with the one-argument constructor; then no factory listener is registered,
     * and createMenuController or createToolBarControler cannot be used.
     */
    private ItemControllerFactory factory;

    private ItemGroup group;

    /**
     * ItemControllers mapped to Item.
     */
    private Map controllerCache;

    /**
     * Listens to item visibility changes.
     */
    private Map visibilityListeners;

    /**
     * Forwards item added, removed and moved events to handleAdd, handleRemove and handleMove.
     */
    private ItemGroupListener groupHandler;

    /**
     * Forwards factory controllerChanged notifications to controllerChanged(String).
     */
    private FactoryHandler factoryHandler;

    public AbstractGroupController(ItemGroup group, ItemControllerFactory factory){
        this.factory = factory;
        this.group = group;

        // Items are the keys, so WeakHashMap drops an entry once its Item is otherwise
        // unreachable, without calling dispose on the controller.
        controllerCache = new WeakHashMap();
        visibilityListeners = new WeakHashMap(5);

        // Must run before registerListeners, which attaches the handlers created here.
        initListeners();

        registerListeners();
    }

    public AbstractGroupController(ItemGroup group){
        this(group, null);
    }

    public ItemControllerFactory getFactory() {
        return factory;
    }

    private void initListeners(){
        // The handlers reach this controller only through getTarget() and skip forwarding when it
        // returns null.
        groupHandler = new GroupChangeHandler(this, group);
        factoryHandler = new FactoryHandler(this, factory);
    }

    //  Registration

    private void registerListeners(){
        group.addItemGroupListener(groupHandler);
        if (factory != null){
            factory.addFactoryListener(factoryHandler);
        }

        // Covers the items present at construction; items added later get their listener in
        // handleAdd.
        for (int i = 0; i < group.getItemCount(); i++) {
            registerListener(group.getItem(i));
        }
    }

    private void registerListener(Item command){
        // Detaching any earlier handler first keeps at most one visibility listener per item, even
        // if registration repeats.
        removeListener(command);

        PropertyChangeListener visibilityHandler = new VisibilityHandler(this, command);
        visibilityListeners.put(command, visibilityHandler);
        command.addPropertyChangeListener(visibilityHandler);
    }

    //  Release

    private void removeListeners(){
        group.removeItemGroupListener(groupHandler);
        if (factory != null){
            factory.removeFactoryListener(factoryHandler);
        }

        for (int i = 0; i < group.getItemCount(); i++) {
            removeListener(group.getItem(i));
        }
    }

    private void removeListener(Item command){
        // Items without a recorded handler are skipped, so this is harmless for items never
        // registered.
        if (visibilityListeners.containsKey(command)){
            PropertyChangeListener visibilityHandler = (PropertyChangeListener)
                                                       visibilityListeners.remove(command);
            command.removePropertyChangeListener(visibilityHandler);
        }
    }

    /**
     * Listeners are removed before the fields are nulled, because removeListeners reads group and
     * factory.
     */
    private void disposeImpl(){
        removeListeners();

        groupHandler = null;
        factoryHandler = null;

        group = null;
        factory = null;
    }

    private void disposeChilds(){
        // Only items still in the group are disposed; this must run before disposeImpl clears the
        // group.
        for (int i = 0; i < group.getItemCount(); i++) {
            removeFromCache(group.getItem(i));
        }
    }

    /**
     * After this the group is null, so methods that read it can no longer be called on this
     * controller.
     */
    protected void dispose(){
        disposeChilds();
        disposeImpl();
    }

    protected ItemGroup getGroup(){
        return group;
    }

    protected ItemController getCachedController(Item command){
        return (ItemController)controllerCache.get(command);
    }

    protected void removeFromCache(Item command){
        // The containsKey test separates a missing entry from a cached null, which getController
        // can store when createController returns null.
        if (controllerCache.containsKey(command)){
            ItemController controller = (ItemController)controllerCache.remove(command);
            if (controller != null){
                controller.dispose();
            }
        }
    }

    /**
     * When the factory reports a new controller for an ID, every item with that ID (duplicates
     * included) loses its cached controller, and contentChanged lets the subclass rebuild with
     * freshly created ones. A null ID, or one not in the group, returns without notifying.
     */
    protected void controllerChanged(String itemID){
        if (itemID == null){
            return;
        }

        if (group.getItem(itemID) == null){
            return;
        }

        for (int i = 0; i < group.getItemCount(); i++) {
            if (itemID.equals(group.getItem(i).getID())){
                removeFromCache(group.getItem(i));
            }
        }

        contentChanged();
    }

    protected abstract ItemController createController(Item command);

    /**
     * Delegates to the factory, which must be non-null here.
     */
    protected final MenuItemController createMenuController(Item command){
        return factory.createMenuController(command);
    }

    protected final ToolBarItemController createToolBarControler(Item command){
        return factory.createToolBarController(command);
    }

    /**
     * Creates on first request and caches the result; a null result is stored too, but
     * getCachedController still returns null, so creation is tried again next time.
     */
    protected ItemController getController(Item command){
        ItemController result = getCachedController(command);
        if (result == null){
            result = createController(command);
            controllerCache.put(command, result);
        }

        return result;
    }

    /**
     * Only controllers already created are updated; items never shown have none to refresh.
     */
    public void updateUI() {
        for (int i = 0; i < getGroup().getItemCount(); i++) {
            Item item = getGroup().getItem(i);
            ItemController controller = getCachedController(item);
            if (controller != null) {
                controller.updateUI();
            }
        }
    }

    /**
     * Hides every component after the last visible non-separator. Example: [button, separator,
     * separator] with the button visible gives index 0, so indexes 1 and 2 are hidden. With
     * nothing visible, -1 comes back and all components are hidden.
     */
    public static void updateSeparators(Container container){
        for (int i = findLastVisibleComponent(container) + 1; i < container.getComponentCount(); i++) {
            container.getComponent(i).setVisible(false);
        }
    }

    private static int findLastVisibleComponent(Container container){
        for (int i = container.getComponentCount() - 1; i >= 0; i--) {
            if (container.getComponent(i).isVisible() && !(container.getComponent(i) instanceof JSeparator)){
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns visible controllers. Separator controllers are filtered out if they appear
     * at the (visible) begin or at (visible) end of the group.
     */
    protected List getNormalizedControllerList(){
        // Example, all visible: [sep A, button B, sep C, sep D, button E, sep F] gives [B, D, E].
        // A is dropped because result is empty, D replaces C as the pending separator, and F is
        // never followed by a non-separator.
        List result = new ArrayList();

        // Pending separator, added only when a later visible non-separator controller follows.
        ItemController separator = null;

        for (int i = 0; i < group.getItemCount(); i++) {
            Item command = group.getItem(i);
            if (command.isVisible()){
                ItemController controller = getController(command);
                if (controller != null){
                    if (!command.isSeparator()){
                        if (separator != null){
                            result.add(separator);
                            separator = null;
                        }
                        result.add(controller);
                    } else {
                        // An empty result means no controller has been added yet, so a leading
                        // separator is ignored.
                        if (command.isSeparator() && result.size() != 0){
                            separator = controller;
                        }
                        // first separators are ignored
                    }
                }
            }
        }

        return result;
    }

    /**
     * Only controllers already in the cache are checked, so items not yet created never count as
     * dynamic.
     */
    protected boolean hasVisibleDynamicItem(){
        for (int i = 0; i < group.getItemCount(); i++) {
            ItemController controller = getCachedController(group.getItem(i));

            if (group.getItem(i).isVisible() && controller != null && controller.isDynamic()){
                return true;
            }
        }

        return false;
    }

    protected abstract void contentChanged();

    private void handleVisibilityChange(){
        contentChanged();
    }

    private void disposeChild(Item command){
        removeListener(command);
        removeFromCache(command);
    }

    /**
     * The listener is attached even to a hidden item so that showing it later is noticed. Only a
     * visible addition changes what is displayed.
     */
    private void handleAdd(Item command){
        registerListener(command);
        if (command.isVisible()){
            contentChanged();
        }
    }

    /**
     * Detaches the visibility listener and disposes the cached controller before deciding whether
     * the visible content changed.
     */
    private void handleRemove(Item command){
        disposeChild(command);
        if (command.isVisible()){
            contentChanged();
        }
    }

    private void handleMove(){
        contentChanged();
    }

    /**
     * ItemGroupListener handler
     */
    private static class GroupChangeHandler extends AbstractWeakListener implements ItemGroupListener
    {

        /**
         * The source is passed with the listener interface type to AbstractWeakListener.
         */
        public GroupChangeHandler(AbstractGroupController target, ItemGroup source) {
            super(target, source, ItemGroupListener.class);
        }

        public void itemAdded(GroupEvent e) {
            AbstractGroupController target = (AbstractGroupController) getTarget();
            if (target != null) {
                target.handleAdd(e.getChild());
            }
        }

        public void itemRemoved(GroupEvent e) {
            AbstractGroupController target = (AbstractGroupController) getTarget();
            if (target != null) {
                target.handleRemove(e.getChild());
            }
        }

        public void itemMoved(GroupEvent e) {
            AbstractGroupController target = (AbstractGroupController) getTarget();
            if (target != null) {
                target.handleMove();
            }
        }
    }

    /**
     * Item visibility handler
     */
    private static class VisibilityHandler extends WeakPropertyChangeListener {

        public VisibilityHandler(AbstractGroupController target, Item source) {
            super(target, source);
        }

        protected void propertyChanged(Object target, Object source, PropertyChangeEvent evt) {
            // Other property changes of an item are ignored; only visibility affects which
            // controllers are listed.
            if ("visible".equals(evt.getPropertyName())) {
                ((AbstractGroupController) target).handleVisibilityChange();
            }
        }
    }

    /**
     * ItemControllerFactory handler.
     */
    private static class FactoryHandler extends AbstractWeakListener implements FactoryListener{

        public FactoryHandler(Object target, Object source) {
            super(target, source, FactoryListener.class);
        }

        /**
         * Passes the ID unchanged; null IDs are filtered in the controller's own method.
         */
        public void controllerChanged(String itemID){
            AbstractGroupController target = (AbstractGroupController)getTarget();

            if (target != null){
                target.controllerChanged(itemID);
            }
        }
    }
}
