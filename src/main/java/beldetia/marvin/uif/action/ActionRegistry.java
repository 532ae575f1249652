package beldetia.marvin.uif.action;

import javax.swing.Action;

/**
 * Holds the actions of a window by ID, their categories and their faces (the properties shown
 * in a given context such as "menu" or "toolbar").
 */
public interface ActionRegistry {

    String[] getActionIDs();

    /**
     * @return the action, or null if no action is registered with the ID
     */
    Action getAction(String id);

    boolean hasAction(String id);

    /**
     * @return the ID the action is registered with, or null
     */
    String getID(Action action);

    /**
     * @return the properties of the action in the face, or null if no action has the ID
     */
    ActionProperties getActionFace(String id, String face);

    String getActionCategoryID(String id);

    Category getCategory(String id);

    void registerCategory(Category category);

    void register(String id, Action action);

    void register(String id, String categoryID, Action action);

    void addConfigurer(PropertiesConfigurer configurer);

    void addRegistryListener(RegistryListener listener);

    void removeRegistryListener(RegistryListener listener);
}
