/*
 * Collects action descriptors, factory descriptors, categories and shortcut data, and installs
 * them into an ActionRegistry and a ShortcutManager. Sets are merged with add, which appends lists
 * without removing duplicates. Installation registers missing categories first, then a
 * PropertiesConfigurer built from the descriptors' per-context properties, then the actions
 * produced by factories, then a stub for each descriptor. A failure for a single action or factory
 * is printed and skipped, so the remaining entries still install.
 */
package beldetia.marvin.uif.builder.impl.action;

import beldetia.marvin.uif.action.ActionProperties;
import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.Category;
import beldetia.marvin.uif.action.PropertiesConfigurer;
import beldetia.marvin.uif.action.manager.ActionStub;
import beldetia.marvin.uif.action.support.DefaultActionGroup;
import beldetia.marvin.uif.module.ActionConfigurer;
import beldetia.marvin.uif.module.ActionFactory;
import beldetia.marvin.uif.shortcut.ShortcutManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Action;

public class ActionSet implements Serializable {

    /**
     * Descriptors added directly or merged from other sets; only installActions registers them,
     * installSharedActions does not.
     */
    private List localActions;

    private List localActionFactories;

    private List categories;

    /**
     * Schemes and shortcuts, installed separately from the actions through installShortcuts.
     */
    private ShortcutsInfo shortcuts;


    public ActionSet() {
        localActions = new ArrayList();
        localActionFactories = new ArrayList(5);
        categories = new ArrayList(5);
        shortcuts = new ShortcutsInfo();
    }

    /**
     * Flattens each descriptor's context map into one configurer keyed by action id and context;
     * for example, a descriptor "open" with contexts "menu" and "toolbar" yields two entries.
     */
    private PropertiesConfigurer createConfigurer(List actions) {
        PropertiesConfigurerImpl result = new PropertiesConfigurerImpl();
        Iterator it = actions.iterator();
        while (it.hasNext()) {
            ActionDescriptor descriptor = (ActionDescriptor)it.next();
            Map contexts = descriptor.getProperties();
            for (Iterator contextIterator = contexts.keySet().iterator(); contextIterator.hasNext();) {
                String context = (String)contextIterator.next();
                result.addActionProperties(descriptor.getID(),
                                           context,
                                           (ActionProperties)contexts.get(context));
            }
        }
        return result;
    }

    /**
     * Appends the other set's actions, factories, categories and shortcuts to this one; the other
     * set is left unchanged, and the appended entries are the same objects rather than copies.
     */
    public void add(ActionSet actionSet) {
        addActions(actionSet);
        addCategories(actionSet);
        addShortcuts(actionSet);
    }

    private void addCategories(ActionSet actionSet) {
        for (Iterator it = actionSet.categories.iterator(); it.hasNext();) {
            addCategory((Category)it.next());
        }
    }

    private void addActions(ActionSet actionSet) {
        localActions.addAll(actionSet.localActions);
        localActionFactories.addAll(actionSet.localActionFactories);
    }

    private void addShortcuts(ActionSet actionSet) {
        shortcuts.add(actionSet.shortcuts);
    }

    public void addAction(ActionDescriptor descriptor) {
        localActions.add(descriptor);
    }

    public void addFactory(ActionFactoryDescriptor desc) {
        localActionFactories.add(desc);
    }

    public ActionDescriptor[] getLocalActions() {
        return (ActionDescriptor[])localActions.toArray(new ActionDescriptor[localActions.size()]);
    }

    /**
     * Returns the same content as getLocalActions, as a fresh array that callers may modify
     * freely.
     */
    public ActionDescriptor[] getActions() {
        return (ActionDescriptor[])localActions.toArray(new ActionDescriptor[localActions.size()]);
    }

    public void addCategory(Category category) {
        categories.add(category);
    }

    public Category[] getCategories() {
        return (Category[])categories.toArray(new Category[categories.size()]);
    }

    public void addShortcut(ShortcutInfo shortcut) {
        shortcuts.addShortcut(shortcut);
    }

    public void addShortcutSchema(SchemeInfo schema) {
        shortcuts.addScheme(schema);
    }

    public ShortcutsInfo getShortcuts() {
        return shortcuts;
    }


    /**
     * Registers the categories and a configurer with no entries; the descriptors and factories
     * held in this set are not installed on this path.
     */
    public void installSharedActions(ActionRegistry registry, ActionConfigurer[] configurers) {
        installCategories(registry);
        installActions(registry, configurers, Collections.EMPTY_LIST, Collections.EMPTY_LIST);
    }

    public void installActions(ActionRegistry registry, ActionConfigurer[] configurers) {
        // Categories go in before the actions so that registerAction can find the category ids
        // those actions refer to.
        installCategories(registry);
        installActions(registry, configurers, localActions, localActionFactories);
    }

    private void installActions(ActionRegistry registry, ActionConfigurer[] configurers, List actions, List factories) {

        // The properties configurer is added to the registry before any factory action or stub is
        // registered.
        registry.addConfigurer(createConfigurer(actions));
        Iterator it1 = actions.iterator();
        // Actions produced by factories are registered first, then the stubs for the descriptors.
        for (Iterator it2 = factories.iterator(); it2.hasNext();) {
            ActionFactoryDescriptor desc = (ActionFactoryDescriptor)it2.next();
            addFactoryActions(registry, desc, configurers);
        }

        while (it1.hasNext()) {
            ActionDescriptor adesc = (ActionDescriptor)it1.next();
            registerAction(registry, adesc, configurers);
        }
    }

    private void registerAction(ActionRegistry registry, ActionDescriptor adesc, ActionConfigurer[] configurers) {
        try {
            // Descriptors without a class name are skipped unless they are groups, because a group
            // stub is still built from its entries when the class name is null.
            if (adesc.getClassName() == null
                && !(adesc instanceof ActionGroupDescriptor)) {
                return;
            }
            Action action;
            if (adesc instanceof ActionGroupDescriptor) {
                ActionGroupDescriptor gdesc = (ActionGroupDescriptor)adesc;
                action = new ActionGroupStub(gdesc, configurers, registry);
            } else {
                action = new SimpleActionStub(adesc.getClassName(), configurers);
            }
            String categoryID = adesc.getCategoryID();
            // An unknown category id is reported and dropped, so the action is still registered,
            // only without a category.
            if (categoryID != null) {
                if (registry.getCategory(categoryID) == null) {
                    System.err.println("Missing category for action " + adesc.getID());
                    categoryID = null;
                }
            }

            registry.register(adesc.getID(), categoryID, action);

        } catch (Exception e) {
            // Any exception thrown while building or registering the stub is reported with the id
            // and class name, and the loop in installActions continues with the next descriptor.
            System.err.println("Invalid action class for id " + adesc.getID()
                               + " : " + adesc.getClassName());
            e.printStackTrace();
        }
    }

    private void addFactoryActions(ActionRegistry registry,
                                   ActionFactoryDescriptor factoryDesc,
                                   ActionConfigurer[] configurers) {

        try {
            // Creates the factory, runs every configurer on it, then configures each action it
            // returns and registers it under its ACTION_COMMAND_KEY value. Unlike registerAction,
            // the factory's category id is passed on without being checked against the registry.
            ActionFactory factory = factoryDesc.createInstance();
            configure(factory, configurers);
            Action[] actions = factory.createActions();
            for (int i = 0; i < actions.length; i++) {
                configure(actions[i], configurers);
                registry.register((String)actions[i].getValue(Action.ACTION_COMMAND_KEY), factoryDesc.getCategoryID(), actions[i]);
            }
        } catch (Exception e) {
            // One failing factory stops only its own remaining actions; the other factories and
            // descriptors still install.
            System.err.println("Invalid factory class " + factoryDesc.getFactoryClass());
            e.printStackTrace();
        }
    }

    /**
     * A category whose id the registry already knows is left alone, so several sets that share a
     * category register it only once.
     */
    private void installCategories(ActionRegistry manager) {
        Iterator it = categories.iterator();
        while (it.hasNext()) {
            Category category = (Category)it.next();
            if (manager.getCategory(category.getID()) == null) {
                manager.registerCategory(category);
            }
        }
    }

    public void installShortcuts(ShortcutManager manager) {
        shortcuts.installShortcuts(manager);
    }


    /**
     * Applies the configurers in array order; an empty array leaves the factory unchanged.
     */
    private static void configure(ActionFactory factory, ActionConfigurer[] configurers) {
        for (int i = 0; i < configurers.length; i++) {
            configurers[i].configure(factory);
        }
    }

    private static void configure(Action action, ActionConfigurer[] configurers) {
        for (int i = 0; i < configurers.length; i++) {
            configurers[i].configure(action);
        }
    }

    // -- nested classes -- ///////////////////////////////////////////////////

    private static class SimpleActionStub extends ActionStub {

        /**
         * Kept so that init can apply the configurers to the action it receives.
         */
        private ActionConfigurer[] configurers;

        public SimpleActionStub(String className, ActionConfigurer[] configurers) {
            super(className);
            this.configurers = configurers;
        }

        /**
         * The superclass initialisation runs first, then every configurer is applied to the
         * action.
         */
        public void init(Action action) {
            super.init(action);
            ActionSet.configure(action, configurers);
        }
    }


    /**
     * Copies the group's entries and default id at construction; getEntries returns a new array,
     * so later additions to the descriptor do not reach the stub.
     */
    private static class ActionGroupStub extends SimpleActionStub {

        private String[] ids;

        private String defaultID;

        private ActionRegistry registry;

        public ActionGroupStub(ActionGroupDescriptor desc, ActionConfigurer[] configurers, ActionRegistry registry) {
            super(desc.getClassName(), configurers);
            ids = desc.getEntries();
            defaultID = desc.getDefaultID();
            this.registry = registry;
        }

        /**
         * Only a DefaultActionGroup receives the registry, default id and member ids; any other
         * action class gets just the configurers.
         */
        public void init(Action action) {

            super.init(action);
            if (action instanceof DefaultActionGroup) {
                ((DefaultActionGroup)action).init(registry, defaultID, ids);
            }
        }
    }

}
