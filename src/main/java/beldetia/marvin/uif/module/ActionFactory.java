package beldetia.marvin.uif.module;

import javax.swing.Action;

/**
 * Creates a set of actions at once; each is registered under its ACTION_COMMAND_KEY value.
 */
public interface ActionFactory {

    Action[] createActions();
}
