package beldetia.marvin.uif.module;

import javax.swing.Action;

/**
 * Interface for subscribers of the creation of a local action manager.
 * Any component that needs to get notified when an
 * {@link beldetia.marvin.uif.action.ActionRegistry} is created for a GUI is required to implement this interface.
 */
public interface ActionConfigurer {

    /**
     * Called for configuring/initializing an action after its creation.
     *
     * @param action this action gets passed in
     */
    void configure(Action action);

    /**
     * Called for configuring/initializing an action factory after its creation.
     *
     * @param target this factory gets passed in
     */
    void configure(ActionFactory target);
}
