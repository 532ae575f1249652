package beldetia.marvin.uif.action;

import javax.swing.Action;

/**
 * An action that may also keep the extended values "Selected", "LargeIcon",
 * "DisplayedMnemonicIndex", "NamePattern" and "HelpID".
 */
public interface ExtendedAction extends Action {
}
