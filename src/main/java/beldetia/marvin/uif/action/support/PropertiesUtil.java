package beldetia.marvin.uif.action.support;

import beldetia.marvin.uif.action.ActionProperties;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;

public class PropertiesUtil {
	private PropertiesUtil() {
	}
	
	/**
	 * Loads the properties from the specified action and stores them to the specified action.
	 *
	 * @param src
	 *            the source action
	 * @param dest
	 *            the destination action
	 */
	public static void copy(Action src, Action dest) {
		// Goes through a new properties object, so every key in dest is overwritten, including
		// with null.
		storeToAction(loadFromAction(src), dest);
	}

	/**
	 * Copies the properties from the specified source properties object to the specified destination
	 * object. If a source property is null than it will not be applied to the specified destination
	 * object.
	 *
	 * @param src
	 *            the source properties object
	 * @param dest
	 *            the destination properties object
	 */
	public static void copy(ActionProperties src, ActionProperties dest) {
		// Only non-null source values are copied; dest keeps its own value wherever src has none.
		if (src.getAccelerator() != null)
			dest.setAccelerator(src.getAccelerator());

		if (src.getDisplayedMnemonicIndex() != null)
			dest.setDisplayedMnemonicIndex(src.getDisplayedMnemonicIndex());

		if (src.getLargeIcon() != null)
			dest.setLargeIcon(src.getLargeIcon());

		if (src.getLongDescription() != null)
			dest.setLongDescription(src.getLongDescription());

		if (src.getMnemonicKey() != null)
			dest.setMnemonicKey(src.getMnemonicKey());

		if (src.getName() != null)
			dest.setName(src.getName());

		if (src.getNamePattern() != null)
			dest.setNamePattern(src.getNamePattern());

		if (src.getShortDescription() != null)
			dest.setShortDescription(src.getShortDescription());

		if (src.getSmallIcon() != null)
			dest.setSmallIcon(src.getSmallIcon());

		if (src.getHelpID() != null)
			dest.setHelpID(src.getHelpID());
	}

	/**
	 * Loads the properties from the specified action and stores them to the specified action
	 * properties object.
	 *
	 * @param dest
	 *            the destination properties
	 * @param src
	 *            the source action
	 */
	public static void loadFromAction(ActionProperties dest, Action src) {
		// Each value is set even when the action holds none, so earlier values in dest become
		// null.
		dest.setName((String)src.getValue(Action.NAME));
		dest.setShortDescription((String)src.getValue(Action.SHORT_DESCRIPTION));
		dest.setLongDescription((String)src.getValue(Action.LONG_DESCRIPTION));

		// The cast throws ClassCastException if the action holds a value of another type under
		// this key.
		dest.setMnemonicKey((Integer)src.getValue(Action.MNEMONIC_KEY));

		dest.setDisplayedMnemonicIndex((Integer)src.getValue("DisplayedMnemonicIndex"));
		dest.setAccelerator((KeyStroke)src.getValue(Action.ACCELERATOR_KEY));

		dest.setSmallIcon((Icon)src.getValue(Action.SMALL_ICON));
		dest.setLargeIcon((Icon)src.getValue("LargeIcon"));

		dest.setNamePattern((String)src.getValue("NamePattern"));
		dest.setHelpID((String)src.getValue("HelpID"));
	}

	/**
	 * Loads the properties from the specified action properties and stores them to the specified
	 * action.
	 *
	 * @param dest
	 *            the destination action
	 * @param src
	 *            the source action properties
	 */
	public static void storeToAction(ActionProperties src, Action dest) {
		// Every key is written, so null values in src clear the matching values in dest.
		dest.putValue(Action.NAME, src.getName());
		dest.putValue(Action.SHORT_DESCRIPTION, src.getShortDescription());
		dest.putValue(Action.LONG_DESCRIPTION, src.getLongDescription());
		dest.putValue(Action.MNEMONIC_KEY, src.getMnemonicKey());
		dest.putValue("DisplayedMnemonicIndex", src.getDisplayedMnemonicIndex());
		dest.putValue(Action.ACCELERATOR_KEY, src.getAccelerator());
		dest.putValue(Action.SMALL_ICON, src.getSmallIcon());
		dest.putValue("LargeIcon", src.getLargeIcon());
		dest.putValue("NamePattern", src.getNamePattern());
		dest.putValue("HelpID", src.getHelpID());
	}

	/**
	 * Loads an action properties object from the properties of the specified action.
	 *
	 * @param src
	 *            the source action
	 * @return action properties instance
	 */
	public static ActionProperties loadFromAction(Action src) {
		DefaultActionProperties result = new DefaultActionProperties();
		loadFromAction(result, src);
		return result;
	}

	/**
	 * Configures the name and mnemonic of the specified action properties with the
	 * specified label name.
	 *
	 * @param actionProperties the action properties to be modified
	 * @param name a possible null name label
	 * @see LabelInfo
	 */
	public static void configure(ActionProperties actionProperties, String name) {
		// A null name leaves the properties unchanged, unlike LabelInfo.configure, which clears
		// them.
		if (name == null)
			return;

		LabelInfo lni = LabelInfo.parse(name);
		actionProperties.setName(lni.getName());
		// A name with no marker still sets the mnemonic to 0 and the index to -1.
		actionProperties.setMnemonicKey(new Integer(lni.getMnemonic()));
		actionProperties.setDisplayedMnemonicIndex(new Integer(lni.getMnemonicIndex()));
	}
}
