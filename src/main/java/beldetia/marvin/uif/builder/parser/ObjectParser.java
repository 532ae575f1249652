/*
 * Builds an object tree from a UIF XML descriptor as a SAX handler. startElement creates one
 * object per known tag and pushes it. endElement pops that object and attaches it to the object
 * now on top, so each element's object must suit its enclosing element. A parallel bundle stack
 * holds one BundleInfo per open element, taken from the parent or from the constructor's bundle,
 * and every localized attribute lookup reads the top entry. The object popped when the stack
 * empties becomes the result, which the static parse method returns after driving a pooled SAX
 * parser.
 */
package beldetia.marvin.uif.builder.parser;

import beldetia.marvin.uif.action.ActionProperties;
import beldetia.marvin.uif.action.Category;
import beldetia.marvin.uif.action.manager.LazyActionGroup;
import beldetia.marvin.uif.action.support.DefaultActionProperties;
import beldetia.marvin.uif.action.support.LabelInfo;
import beldetia.marvin.uif.builder.impl.action.ActionDescriptor;
import beldetia.marvin.uif.builder.impl.action.ActionFactoryDescriptor;
import beldetia.marvin.uif.builder.impl.action.ActionGroupDescriptor;
import beldetia.marvin.uif.builder.impl.action.ActionSet;
import beldetia.marvin.uif.builder.impl.action.BundleInfo;
import beldetia.marvin.uif.builder.impl.action.Module;
import beldetia.marvin.uif.builder.impl.action.SchemeInfo;
import beldetia.marvin.uif.builder.impl.action.ShortcutInfo;
import beldetia.marvin.uif.builder.impl.action.ShortcutsInfo;
import beldetia.marvin.uif.builder.impl.config.AddConfigurationEntry;
import beldetia.marvin.uif.builder.impl.config.Configuration;
import beldetia.marvin.uif.builder.impl.config.ConfigurationEntry;
import beldetia.marvin.uif.builder.impl.config.CustomizationInfo;
import beldetia.marvin.uif.builder.impl.config.MenuBarEntry;
import beldetia.marvin.uif.builder.impl.config.ModifyConfigurationEntry;
import beldetia.marvin.uif.builder.impl.config.OrderConfigurationEntry;
import beldetia.marvin.uif.builder.impl.config.PopupConfigurationEntry;
import beldetia.marvin.uif.builder.impl.config.RemoveConfigurationEntry;
import beldetia.marvin.uif.builder.impl.config.ToolBarEntry;
import beldetia.marvin.uif.model.DefaultItem;
import beldetia.marvin.uif.model.DefaultItemGroup;
import beldetia.marvin.uif.model.DefaultToolbarGroup;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.model.Separator;
import beldetia.marvin.uif.model.ToolBarGroup;
import beldetia.marvin.uif.module.ActionFactory;
import beldetia.marvin.uif.resource.BundleUtil;
import beldetia.marvin.uif.util.MappedResourceBundle;
import beldetia.marvin.uif.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Stack;

import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler class for constructing UIF descriptor trees.
 *
 */
public class ObjectParser<T> extends DefaultHandler {

    /**
     * Short-lived holder for an entry element, or a separator inside an action group. handleEntry
     * adds refID to the group and also makes it the default when defaultEntry is set. The no-arg
     * constructor used for separators leaves refID null and defaultEntry false.
     */
    private static class GroupEntryInfo {

        private String refID;
        private boolean defaultEntry;

        public GroupEntryInfo() {
        }

        public GroupEntryInfo(String refID, boolean defaultEntry) {
            this.refID = refID;
            this.defaultEntry = defaultEntry;
        }

        public String getRefID() {
            return refID;
        }

        public void setRefID(String refID) {
            this.refID = refID;
        }

        public boolean isDefaultEntry() {
            return defaultEntry;
        }

        public void setDefaultEntry(boolean defaultEntry) {
            this.defaultEntry = defaultEntry;
        }

    }

    /** Helper class. */
    private static class ActionsInfo {

        /**
         * Stamped onto every action and factory added at its end tag, replacing the category that
         * configureDescriptor or createFactory read from the element's own attribute, even when
         * this value is null.
         */
        private String categoryID;
        /**
         * Collects the actions and factories of one actions element; at that element's end tag
         * this set is merged into the enclosing ActionSet.
         */
        private ActionSet actions;

        /**
         * Creates a new <tt>ActionsInfo</tt> instance.
         *
         * @param   categoryID  the category id
         */
        public ActionsInfo(String categoryID) {
            this.categoryID = categoryID;
            actions = new ActionSet();
        }

        /**
         * Adds an action descriptor.
         *
         * @param   descr   the descriptor
         */
        public void addAction(ActionDescriptor descr) {
            descr.setCategoryID(categoryID);
            actions.addAction(descr);
        }

        /**
         * Adds an action factory descriptor.
         *
         * @param fdescr the factory descriptor
         */
        public void addFactory(ActionFactoryDescriptor fdescr) {
            fdescr.setCategoryID(categoryID);
            actions.addFactory(fdescr);
        }

    }

    /**
     * Objects of the currently open elements, innermost on top; endElement casts the top to
     * whatever type the closing tag expects as its parent, so a misplaced element fails with a
     * ClassCastException.
     */
    private Stack<Object> stack;

    /**
     * Kept at the same depth as stack: push and pop change both, and setBundle swaps one entry
     * without changing the depth.
     */
    private Stack<BundleInfo> bundleStack;

    /**
     * Stays null until the outermost element has closed.
     */
    private T result;

    /**
     * Used only for the root element's bundle entry; nested elements inherit whatever entry their
     * parent holds.
     */
    private ResourceBundle bundle;

    /**
     * Creates a new <tt>ObjectParser</tt> instance.
     */
    public ObjectParser() {
        // With no bundle, getLocalizedAttribute returns raw attribute values until a bundle
        // element supplies one.
        this(null);
    }

    public ObjectParser(ResourceBundle bundle) {
        super();
        this.bundle = bundle;
        stack = new Stack<Object>();
        bundleStack = new Stack<BundleInfo>();
    }

    // DefaultHandler methods
    @Override
    public void startDocument() throws SAXException {
    }

    @Override
    public void endDocument() throws SAXException {
    }

    /**
     * The cast to T in endElement is unchecked, so the caller's type argument is not verified
     * here.
     */
    public T getResult() {
        return result;
    }

    /**
     * Dispatch is on localName, not the qualified name; several create methods peek at the stack,
     * so the object they build depends on the enclosing element.
     */
    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        if ("action".equals(localName)) {
            push(createAction(attributes));
        } else if ("action-group".equals(localName)) {
            push(createActionGroup(attributes));
        } else if ("action-set".equals(localName)) {
            push(new ActionSet());
        } else if ("action-ui".equals(localName)) {
            push(createConfiguration(attributes));
        } else if ("actions".equals(localName)) {
            push(createActions(attributes));
        } else if ("add".equals(localName)) {
            // Items nested in this element are collected by handleItem when the top of the stack
            // is not an ItemGroup.
            push(new AddConfigurationEntry(attributes.getValue("path"), attributes.getValue("anchor")));
        } else if ("bundle".equals(localName)) {
            push(createBundle(attributes));
        } else if ("category".equals(localName)) {
            push(createCategory(attributes));
        } else if ("customization".equals(localName)) {
            // Scheme children of this element are built as Configurations, because createScheme
            // checks for a CustomizationInfo on top.
            push(new CustomizationInfo(attributes.getValue("active")));
        } else if ("context".equals(localName)) {
            push(createContext(attributes));
        } else if ("entry".equals(localName)) {
            push(createEntry(attributes));
        } else if ("factory".equals(localName)) {
            push(createFactory(attributes));
        } else if ("item".equals(localName)) {
            push(createItem(attributes));
        } else if ("keyboard-shortcut".equals(localName)) {
            push(createKeyboardShortcut(attributes));
        } else if ("modify".equals(localName)) {
            push(createModifiyEntry(attributes));
        } else if ("module".equals(localName)) {
            push(new Module());
        } else if ("menu".equals(localName)) {
            push(createMenu(attributes));
        } else if ("menubar".equals(localName)) {
            // The menubar group always gets the fixed id "menubar"; no id attribute is read.
            push(new DefaultItemGroup("menubar"));
        } else if ("order".equals(localName)) {
            push(new OrderConfigurationEntry(attributes.getValue("path"), attributes.getValue("itemorder")));
        } else if ("popup".equals(localName)) {
            push(createPopup(attributes));
        } else if ("remove".equals(localName)) {
            // Unlike add and order, remove requires its path attribute.
            push(new RemoveConfigurationEntry(getMandatoryAttribute(attributes, "path")));
        } else if ("scheme".equals(localName)) {
            push(createScheme(attributes));
        } else if ("separator".equals(localName)) {
            // Becomes a GroupEntryInfo inside an action-group and an Item separator anywhere else.
            push(createSeparator(attributes));
        } else if ("shortcuts".equals(localName)) {
            push(createShortcuts(attributes));
        } else if ("toolbar".equals(localName)) {
            push(createToolBar(attributes));
        } else {
            // Any tag not listed stops the parse.
            throw new SAXException("Unknown tag: " + localName);
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        // Popping first makes stack.peek() below the parent of the closing element.
        Object popped = pop();

        if ("action".equals(localName)) {
            ((ActionsInfo) stack.peek()).addAction((ActionDescriptor) popped);
        } else if ("action-ui".equals(localName)) {
            // An action-ui may be the root element; then there is no parent Module, and the check
            // at the end stores it as the result.
            if (!stack.isEmpty()) {
                ((Module) stack.peek()).addConfiguration((Configuration) popped);
            }
        } else if ("actions".equals(localName)) {
            ((ActionSet) stack.peek()).add(((ActionsInfo) popped).actions);
        } else if ("action-group".equals(localName)) {
            ((ActionsInfo) stack.peek()).addAction((ActionGroupDescriptor) popped);
        } else if ("action-set".equals(localName)) {
            ((Module) stack.peek()).setActionSet((ActionSet) popped);
        } else if ("add".equals(localName)) {
            ((Configuration) stack.peek()).addEntry((ConfigurationEntry) popped);
        } else if ("bundle".equals(localName)) {
            // The bundle element's own entry is already popped, so this replaces the parent's
            // entry and later siblings localize through the new bundle.
            setBundle((BundleInfo) popped);
        } else if ("category".equals(localName)) {
            ((ActionSet) stack.peek()).addCategory((Category) popped);
        } else if ("context".equals(localName)) {
            // Context properties are registered on the enclosing action under their own context
            // id.
            DefaultActionProperties props = (DefaultActionProperties) popped;
            ((ActionDescriptor) stack.peek()).addProperties(props.getContextID(), props);
        } else if ("customization".equals(localName)) {
            // nothing to do here!
        } else if ("entry".equals(localName)) {
            // The parent must be an ActionGroupDescriptor.
            handleEntry(popped);
        } else if ("factory".equals(localName)) {
            ((ActionsInfo) stack.peek()).addFactory((ActionFactoryDescriptor) popped);
        } else if ("item".equals(localName)) {
            handleItem((Item) popped);
        } else if ("keyboard-shortcut".equals(localName)) {
            // The parent may be a shortcuts element or the ActionSet directly.
            handleShortcut((ShortcutInfo) popped);
        } else if ("menu".equals(localName)) {
            handleItem((Item) popped);
        } else if ("menubar".equals(localName)) {
            ((Configuration) stack.peek()).addEntry(new MenuBarEntry((ItemGroup) popped));
        } else if ("modify".equals(localName)) {
            ((Configuration) stack.peek()).addEntry((ConfigurationEntry) popped);
        } else if ("module".equals(localName)) {
            // nothing to do here!
        } else if ("order".equals(localName)) {
            ((Configuration) stack.peek()).addEntry((ConfigurationEntry) popped);
        } else if ("popup".equals(localName)) {
            ((Configuration) stack.peek()).addEntry(new PopupConfigurationEntry((ItemGroup) popped));
        } else if ("remove".equals(localName)) {
            ((Configuration) stack.peek()).addEntry((ConfigurationEntry) popped);
        } else if ("scheme".equals(localName)) {
            // Handles both kinds of object that createScheme may have built.
            handleSchema(popped);
        } else if ("separator".equals(localName)) {
            // Handles both kinds of object that createSeparator may have built.
            handleSeparator(popped);
        } else if ("shortcuts".equals(localName)) {
            // nothing to do here!
        } else if ("toolbar".equals(localName)) {
            ((Configuration) stack.peek()).addEntry(new ToolBarEntry((ToolBarGroup) popped));
        } else {
            throw new SAXException("Unknown tag: " + localName);
        }

        // With a single root element the stack empties exactly once, at the root's end tag.
        if (stack.isEmpty()) {
            result = (T) popped;
        }
    }

    /**
     * A separator reaches here too, via handleSeparator, with a null refID, so the group receives
     * a null entry.
     */
    private void handleEntry(Object popped) {
        GroupEntryInfo info = (GroupEntryInfo) popped;
        ActionGroupDescriptor group = (ActionGroupDescriptor) stack.peek();
        group.addEntry(info.getRefID());
        if (info.isDefaultEntry()) {
            group.setDefaultID(info.getRefID());
        }
    }

    /**
     * Menus, menubars, popups and other ItemGroups take the item; otherwise the parent must be an
     * add entry.
     */
    private void handleItem(Item item) {
        if (stack.peek() instanceof ItemGroup) {
            ((ItemGroup) stack.peek()).add(item);
        } else {
            ((AddConfigurationEntry) stack.peek()).addItem(item);
        }
    }

    /**
     * Inside a shortcuts element the shortcut joins it; otherwise the parent must be the
     * ActionSet.
     */
    private void handleShortcut(ShortcutInfo shortcut) {
        if (stack.peek() instanceof ShortcutsInfo) {
            ((ShortcutsInfo) stack.peek()).addShortcut(shortcut);
        } else { // keyboard-shortcut without a context
            ((ActionSet) stack.peek()).addShortcut(shortcut);
        }
    }

    /**
     * Pairs with createScheme: a SchemeInfo was created outside a customization element, and a
     * Configuration inside one.
     */
    private void handleSchema(Object popped) {
        if (popped instanceof SchemeInfo) { // shortcuts control
            handleShortcutSchema((SchemeInfo) popped);
        } else {
            ((CustomizationInfo) stack.peek()).addConfiguration((Configuration) popped);
        }
    }

    /**
     * Same parent rule as handleShortcut: a ShortcutsInfo if present, otherwise the ActionSet.
     */
    private void handleShortcutSchema(SchemeInfo scheme) {
        if (stack.peek() instanceof ShortcutsInfo) {
            ((ShortcutsInfo) stack.peek()).addScheme(scheme);
        } else { // scheme without a shortcuts context
            ((ActionSet) stack.peek()).addShortcutSchema(scheme);
        }
    }

    /**
     * Mirrors createSeparator: a GroupEntryInfo means the separator sat in an action group.
     */
    private void handleSeparator(Object popped) {
        if (popped instanceof GroupEntryInfo) {
            handleEntry(popped);
        } else {
            handleItem((Item) popped);
        }
    }

    /**
     * Each new element inherits its parent's BundleInfo; the root gets one wrapping the
     * constructor bundle, which may be null.
     */
    private void push(Object o) {
        if (!bundleStack.isEmpty()) {
            bundleStack.push(bundleStack.peek());
        } else {
            bundleStack.push(new BundleInfo(bundle));
        }
        stack.push(o);
    }

    /**
     * Drops the element's bundle entry together with its object so both stacks stay aligned.
     */
    private Object pop() {
        bundleStack.pop();
        Object popped = stack.pop();
        return popped;
    }

    private Object createAction(Attributes attrs) throws SAXException {
        ActionDescriptor result = new ActionDescriptor();
        configureDescriptor(attrs, result);
        return result;
    }

    /**
     * Groups without a class attribute are built as LazyActionGroup.
     */
    private Object createActionGroup(Attributes attrs) throws SAXException {
        ActionGroupDescriptor result = new ActionGroupDescriptor();
        configureDescriptor(attrs, result);
        if (result.getClassName() == null) { // set default LazyActionGroup class
            result.setClassName(LazyActionGroup.class.getName());
        }
        return result;
    }

    /**
     * A global scope only prints a warning; the actions are still collected like any others.
     */
    private Object createActions(Attributes attrs) {
        if ("global".equals(attrs.getValue("scope"))) {
            System.err.println("Global actions deprecated!");
        }

        return new ActionsInfo(attrs.getValue("category"));
    }

    /**
     * Explicit mode is on only for the exact value "true". A base that cannot be found surfaces as
     * a SAXException wrapping the MissingResourceException.
     */
    private BundleInfo createBundle(Attributes attrs) throws SAXException {
        String base = getMandatoryAttribute(attrs, "base");
        boolean explicitProperties = "true".equals(attrs.getValue("explicit"));

        try {
            return new BundleInfo(new MappedResourceBundle(BundleUtil.getBundle(base)), explicitProperties);
        } catch (MissingResourceException x) {
            throw new SAXException(x);
        }
    }

    /**
     * The display name is looked up with the prefix "category." plus the id when the attribute is
     * absent.
     */
    private Object createCategory(Attributes attrs) throws SAXException {
        String id = getMandatoryAttribute(attrs, "id");
        return new Category(id, getLocalizedAttribute(attrs, "name", "category." + id, null));
    }

    /**
     * largeIcons stays on unless the attribute is exactly "false"; the id, parent and include
     * attributes are optional.
     */
    private Object createConfiguration(Attributes attrs) throws SAXException {
        String id = attrs.getValue("id");
        Configuration result = new Configuration(id);
        result.setDisplayName(getLocalizedAttribute(attrs, "name", "action-ui." + id, null));
        result.setParent(attrs.getValue("parent"));
        result.setIncludePath(attrs.getValue("include"));
        result.setLargeIcons(!"false".equals(attrs.getValue("largeIcons")));
        return result;
    }

    /**
     * The enclosing element must be an action. The context id serves as suffix, so localized
     * values can differ per context.
     */
    private ActionProperties createContext(Attributes attrs) throws SAXException {
        String contextID = getMandatoryAttribute(attrs, "id");
        String prefix = "action." + ((ActionDescriptor) stack.peek()).getID();
        DefaultActionProperties result = createProperties(attrs, prefix, contextID);
        result.setContextID(contextID);
        return result;
    }

    /**
     * An entry is the group default only when default is exactly "true".
     */
    private Object createEntry(Attributes attrs) {
        return new GroupEntryInfo(attrs.getValue("idRef"), "true".equals(attrs.getValue("default")));
    }

    /**
     * A class that cannot be loaded and a class that does not implement ActionFactory both end as
     * SAXException. The category read here is later replaced by ActionsInfo.addFactory.
     */
    private Object createFactory(Attributes attrs) throws SAXException {
        ActionFactoryDescriptor result = new ActionFactoryDescriptor();
        String className = getMandatoryAttribute(attrs, "class");
        Class<?> clazz;

        try {
            clazz = Class.forName(className);

            if (!ActionFactory.class.isAssignableFrom(clazz)) {
                throw new SAXException("Invalid action factory class " + className);
            }
        } catch (ClassNotFoundException x) {
            throw new SAXException("Invalid action factory class " + className, x);
        }

        result.setFactoryClass(clazz);
        result.setCategoryID(attrs.getValue("category"));
        return result;
    }

    private Object createItem(Attributes attrs) throws SAXException {
        Item result = new DefaultItem(getMandatoryAttribute(attrs, "id"));
        readItemProperties(result, attrs, "item." + result.getID());
        return result;
    }

    /**
     * commandID must be present but may be empty; for example commandID="" gives a ShortcutInfo
     * with a null command.
     */
    private Object createKeyboardShortcut(Attributes attrs) throws SAXException {
        String keys = getMandatoryAttribute(attrs, "key");
        String schemaID = getMandatoryAttribute(attrs, "scheme");
        String commandID = getMandatoryAttribute(attrs, "commandID");

        if (commandID.length() == 0) {
            commandID = null;
        }

        return new ShortcutInfo(keys, commandID, schemaID);
    }

    private Object createMenu(Attributes attrs) throws SAXException {
        ItemGroup result = new DefaultItemGroup(getMandatoryAttribute(attrs, "id"));
        readItemProperties(result, attrs, "menu." + result.getID());
        return result;
    }

    private Object createModifiyEntry(Attributes attrs) throws SAXException {
        // Each optional attribute stays null when absent. visible is false for any value other
        // than "true", an unknown style becomes -1 (unlike createToolBar, which throws), and a
        // non-numeric row or index throws NumberFormatException.
        Boolean visible = attrs.getValue("visible") != null ? Boolean.valueOf("true".equals(attrs.getValue("visible"))) : null;
        Integer style = attrs.getValue("style") != null ? Integer.valueOf(getStyleInt(attrs.getValue("style"))) : null;
        Integer row = attrs.getValue("row") != null ? Integer.valueOf(attrs.getValue("row")) : null;
        Integer index = attrs.getValue("index") != null ? Integer.valueOf(attrs.getValue("index")) : null;

        return new ModifyConfigurationEntry(getMandatoryAttribute(attrs, "path"), attrs.getValue("name"), attrs.getValue("icon"), visible, style, attrs.getValue("anchor"), row, index);
    }

    private Object createPopup(Attributes attrs) throws SAXException {
        ItemGroup result = new DefaultItemGroup(getMandatoryAttribute(attrs, "id"));
        readItemProperties(result, attrs, "popup." + result.getID());
        return result;
    }

    /**
     * The same tag means a UI configuration inside a customization element and a shortcut scheme
     * elsewhere.
     */
    private Object createScheme(Attributes atts) throws SAXException {
        if (stack.peek() instanceof CustomizationInfo) {
            return createConfiguration(atts);
        } else {
            return createShortcutScheme(atts);
        }
    }

    /**
     * deleted is true only for the exact value "true"; parent is optional.
     */
    private Object createShortcutScheme(Attributes attrs) throws SAXException {
        String id = getMandatoryAttribute(attrs, "id");
        String name = getLocalizedAttribute(attrs, "name", "scheme." + id, null);
        String parent = attrs.getValue("parent");
        boolean deleted = "true".equals(attrs.getValue("deleted"));
        return new SchemeInfo(id, parent, name, deleted);
    }

    /**
     * Peeks at the parent before this element is pushed, so the choice depends on the enclosing
     * element.
     */
    private Object createSeparator(Attributes attrs) {
        if (stack.peek() instanceof ActionGroupDescriptor) {
            return new GroupEntryInfo();
        } else {
            return new Separator(attrs.getValue("id"));
        }
    }

    private Object createShortcuts(Attributes attrs) {
        ShortcutsInfo result = new ShortcutsInfo();
        result.setActive(attrs.getValue("active"));
        return result;
    }

    /**
     * The id is required, while category and class may be null; the prefix used for localized
     * lookups is "action." plus the id.
     */
    private void configureDescriptor(Attributes attrs, ActionDescriptor result) throws SAXException {
        result.setId(getMandatoryAttribute(attrs, "id"));
        result.setCategoryID(attrs.getValue("category"));
        result.setClassName(attrs.getValue("class"));
        loadProperties(result, attrs, "action." + result.getID());
    }

    /**
     * Explicit mode stores one property set under the null (default) context; otherwise one set
     * per known context is gathered.
     */
    private void loadProperties(ActionDescriptor result, Attributes attrs, String prefix) {
        if (getUseExplicitProperties()) {
            result.addProperties(null, createProperties(attrs, prefix, null));
        } else {
            gatherDefaultContexts(result, attrs, prefix);
        }
    }

    /*
     * 	Adds the non-empty properties to the action for the default context
     * 	and for every supported context.
     */
    private void gatherDefaultContexts(ActionDescriptor action, Attributes attrs, String prefix) {
        // Null stands for the default context. Each context gets its own lookup, and a set is
        // added only when it is not empty.
        String[] contexts = new String[]{null, "menu", "popup", "toolpopup", "toolbar"};

        for (int i = 0; i < contexts.length; i++) {
            DefaultActionProperties properties = createProperties(attrs, prefix, contexts[i]);

            if (!properties.isEmpty()) {
                action.addProperties(contexts[i], properties);
            }
        }
    }

    /**
     * The name value is parsed by LabelInfo, which configures the properties from it; each other
     * attribute maps to one property looked up with the same prefix and suffix.
     */
    private DefaultActionProperties createProperties(Attributes attrs, String prefix, String suffix) {
        final DefaultActionProperties result = new DefaultActionProperties();
        LabelInfo labelInfo = LabelInfo.parse(getLocalizedAttribute(attrs, "name", prefix, suffix));
        labelInfo.configure(result);
        result.setSmallIconResource(getLocalizedAttribute(attrs, "icon", prefix, suffix));
        result.setLargeIconResource(getLocalizedAttribute(attrs, "largeicon", prefix, suffix));
        result.setShortDescription(getLocalizedAttribute(attrs, "tooltip", prefix, suffix));
        result.setLongDescription(getLocalizedAttribute(attrs, "helptext", prefix, suffix));
        result.setNamePattern(getLocalizedAttribute(attrs, "namepattern", prefix, suffix));
        result.setHelpID(getLocalizedAttribute(attrs, "helpID", prefix, suffix));
        return result;
    }

    /**
     * Style "icon" maps to 0, "text" to 1 and "icontext" to 2; an absent style gives 0, the same
     * as icon, and any other value stops the parse.
     */
    private Object createToolBar(Attributes attrs) throws SAXException {
        ToolBarGroup result = new DefaultToolbarGroup(getMandatoryAttribute(attrs, "id"));
        readItemProperties(result, attrs, "toolbar." + result.getID());
        String style = attrs.getValue("style");

        if (style != null) {
            if (getStyleInt(style) == -1) {
                throw new SAXException("Unknown toolbar style " + style + "!");
            } else {
                result.setButtonStyle(getStyleInt(style));
            }
        } else {
            result.setButtonStyle(0);
        }

        result.setAnchor(attrs.getValue("anchor"));

        if (attrs.getValue("row") != null) {
            // Integer.parseInt throws NumberFormatException on a non-numeric value, not a
            // SAXException.
            result.setRow(Integer.parseInt(attrs.getValue("row")));
        }

        if (attrs.getValue("index") != null) {
            result.setIndex(Integer.parseInt(attrs.getValue("index")));
        }

        return result;
    }

    /**
     * visible is set only when present, so the item keeps its own default otherwise; any value but
     * "true" hides it.
     */
    private void readItemProperties(Item item, Attributes attrs, String prefix) {
        if (attrs.getValue("visible") != null) {
            item.setVisible("true".equals(attrs.getValue("visible")));
        }

        readDisplayProperties(item, attrs, prefix);
    }

    /**
     * Items without display properties, for which getDisplayProperties returns null, are left
     * unchanged. helpID is read raw here, while name and icon go through the bundle.
     */
    private void readDisplayProperties(Item item, Attributes attrs, String prefix) {
        if (item.getDisplayProperties() == null) {
            return;
        }

        item.getDisplayProperties().setDisplayName(getLocalizedAttribute(attrs, "name", prefix, null));
        item.getDisplayProperties().setHelpID(attrs.getValue("helpID"));
        item.getDisplayProperties().setIconPath(getLocalizedAttribute(attrs, "icon", prefix, null));
    }

    /**
     * Called after pop has removed the bundle element's own entry, so the top is the parent's
     * entry. Every element has an entry, so the empty check guards only against misuse.
     */
    private void setBundle(BundleInfo info) {
        if (bundleStack.isEmpty()) {
            throw new IllegalStateException();
        }

        bundleStack.pop();
        bundleStack.push(info);
    }

    /**
     * A null BundleInfo counts as non-explicit mode.
     */
    private boolean getUseExplicitProperties() {
        BundleInfo info = bundleStack.peek();
        return info != null ? info.explicitProperties : false;
    }

    /**
     * Null here makes getLocalizedAttribute return raw attribute values.
     */
    private ResourceBundle getBundle() {
        if (bundleStack.isEmpty()) {
            return null;
        } else {
            BundleInfo info = bundleStack.peek();
            return info != null ? info.bundle : null;
        }
    }

    /**
     * Throws only when the attribute is absent; an empty value is returned as it is.
     */
    private static String getMandatoryAttribute(Attributes atts, String name) throws SAXException {
        String result = atts.getValue(name);

        if (result == null) {
            throw new SAXException("Missing mandatory attribute " + name);
        }

        return result;
    }

    /**
     * Without a bundle the raw attribute is returned. In explicit mode only values starting with
     * "%" are looked up, for example "%open.label" uses key "open.label" and falls back to the raw
     * value. Otherwise a bundle lookup happens only when the attribute is absent, using the prefix,
     * attribute name and suffix, then without the suffix; a value written in the attribute always
     * wins.
     */
    protected String getLocalizedAttribute(Attributes attrs, String name, String prefix, String suffix) {
        String attrValue = attrs.getValue(name);

        // Without a bundle no lookup is possible.
        if (getBundle() == null) {
            return attrValue;
        }

        if (getUseExplicitProperties()) {
            // A value without the leading "%" falls through and is returned raw.
            if (isLocalizedID(attrValue)) {
                return Utils.getString(getBundle(), getLocalizedID(attrValue), attrValue);
            }
        } else if (attrValue == null) {
            // The inner unsuffixed lookup runs first and becomes the default of the suffixed one.
            // For example, prefix "action.open", name "icon" and suffix "menu" try the
            // menu-specific key, then the plain key, and give null if neither exists.
            return Utils.getString(getBundle(), prefix, name, suffix,
                    Utils.getString(getBundle(), prefix, name, null, null));
        }

        return attrValue;
    }

    /**
     * Drops the leading "%"; callers check isLocalizedID first.
     */
    private static String getLocalizedID(String attrValue) {
        return attrValue.substring(1);
    }

    private static boolean isLocalizedID(String attrValue) {
        return attrValue != null && attrValue.startsWith("%");
    }

    /**
     * Null or any unlisted value gives -1, which createToolBar rejects and createModifiyEntry
     * passes on.
     */
    private static int getStyleInt(String style) {
        if ("icon".equals(style)) {
            return 0;
        } else if ("text".equals(style)) {
            return 1;
        } else if ("icontext".equals(style)) {
            return 2;
        } else {
            return -1;
        }
    }

    /**
     * A fresh handler per call keeps the stacks unshared. The parser borrowed from
     * SAXParserManager is released in the finally block even when parsing throws, and T is
     * inferred from the caller's assignment.
     */
    public static <T> T parse(InputStream is, ResourceBundle bundle) throws SAXException, IOException {
        final SAXParser parser = SAXParserManager.getInstance().createParser();
        try {
            ObjectParser<T> oparser = new ObjectParser<T>(bundle);
            parser.parse(is, oparser);
            return oparser.getResult();
        } finally {
            SAXParserManager.getInstance().releaseParser(parser);
        }
    }
}
