package beldetia.marvin.uif.action.support;

import beldetia.marvin.uif.action.ActionProperties;

import javax.swing.Action;
import javax.swing.JLabel;

/**
 * This class is a container of label properties. It helps to manage the texts,
 * the mnemonic characters, and the mnemonic indeces.
 */
public class LabelInfo {
	/**
	 * Definition of a no mnemonic key.
	 */
	public static final int NO_MNEMONIC = 0;

	/**
	 * Definition of a mnemonic prefix char. The text char after it will be used
	 * as a mnemonic char. It cannot be the last char in the text.
	 */
	public static final char MNEMONIC_CHAR = '&';

	private String name;
	private int mnemonic;
	private int mnemonicIndex;

	/**
	 * Creates a new instance with all null values.
	 */
	public LabelInfo() {
		this(null);
	}

	/**
	 * Creates a new instance with a name and all null values.
	 * 
	 * @param name the name of the label
	 */
	public LabelInfo(String name) {
		this(name, NO_MNEMONIC);
	}

	/**
	 * Creates an instance with the specified values. The mnemonic index is
	 * calculated automatically.
	 * 
	 * @param name the name of the label
	 * @param mnemonic the mnemonic key code, {@link #NO_MNEMONIC} for no mnemonic
	 */
	public LabelInfo(String name, Integer mnemonic) {
		// A null boxed mnemonic means NO_MNEMONIC; the index is then searched for in the name.
		this(name, mnemonic != null ? mnemonic : NO_MNEMONIC);
	}

	/**
	 * Creates an instance with the specified values. The mnemonic index is
	 * calculated automatically.
	 * 
	 * @param name the name of the label
	 * @param mnemonic the mnemonic key code, {@link #NO_MNEMONIC} for no mnemonic
	 */
	public LabelInfo(String name, int mnemonic) {
		this(name, mnemonic, findMnemonicIndex(name, mnemonic));
	}

	/**
	 * Creates an instance with the specified values.
	 * 
	 * @param name the name of the label
	 * @param mnemonic the mnemonic key code, {@link #NO_MNEMONIC} for no mnemonic
	 * @param mnemonicIndex the mnemonic index, -1 for no mnemonic index
	 */
	public LabelInfo(String name, Integer mnemonic, Integer mnemonicIndex) {
		// Null boxed values turn into NO_MNEMONIC and -1, with no search in the name.
		this(name, mnemonic != null ? mnemonic : NO_MNEMONIC, mnemonicIndex != null ? mnemonicIndex : -1);
	}

	/**
	 * Creates an instance with the specified values.
	 * 
	 * @param name the name of the label
	 * @param mnemonic the mnemonic key code, {@link #NO_MNEMONIC} for no mnemonic
	 * @param mnemonicIndex the mnemonic index, -1 for no mnemonic index
	 */
	public LabelInfo(String name, int mnemonic, int mnemonicIndex) {
		this.name = name;
		this.mnemonic = mnemonic;
		this.mnemonicIndex = mnemonicIndex;
	}

	/**
	 * Parses the values of the specified action
	 *
	 * @param action the action which's values will be used (@see
	 *        Action#getValue)
	 * @return a new LabelInfo instance
	 */
	public static LabelInfo parse(Action action) {
		// The casts throw ClassCastException if the action keeps other types under these keys;
		// null values become NO_MNEMONIC and -1.
		return new LabelInfo(
			(String)action.getValue(Action.NAME),
			(Integer)action.getValue(Action.MNEMONIC_KEY),
			(Integer)action.getValue("DisplayedMnemonicIndex"));
	}

	/**
	 * Parses the specified name.
	 *
	 * @param encodedName the name to parse, may contain a mnemonic prefixed
	 *        char (marked with {@link #MNEMONIC_CHAR}). The mnemonic prefix
	 *        check skips doubled mnemonic prefix chars.
	 * @return a new LabelInfo instance
	 */
	public static LabelInfo parse(String encodedName) {
		if (encodedName == null) {
			return new LabelInfo(null);
		}

		int mnemonicIndex = getMnemonicIndex(encodedName);

		if (mnemonicIndex == -1) {
			return new LabelInfo(decode(encodedName));
		} else {
			// The mnemonic is the upper-cased char right after the marker; getMnemonicIndex never
			// returns the last position, so charAt(mnemonicIndex + 1) stays in range.
			int mnemonic = Character.toUpperCase(encodedName.charAt(mnemonicIndex + 1));

			String prefix = decode(encodedName.substring(0, mnemonicIndex));
			// The suffix starts at the mnemonic char itself, so that char stays in the name and
			// only the marker is dropped.
			String suffix = decode(encodedName.substring(mnemonicIndex + 1));

			// The prefix is decoded before its length is taken, so the index points into the plain
			// name. Example: "A&&B&Cd" gives prefix "A&B", name "A&BCd", mnemonic 'C', index 3.
			return new LabelInfo(prefix + suffix, mnemonic, prefix.length());
		}
	}

	/**
	 * Parses the specified name properties and configures the specified action
	 * with the found values.
	 *
	 * @param action the action to be configured
	 * @param encodedName the name to parse, may contain a mnemonic prefixed
	 *        char (marked with {@link #MNEMONIC_CHAR}). The mnemonic prefix
	 *        check skips doubled mnemonic prefix chars.
	 * @see #parse(String)
	 */
	public static void configure(Action action, String encodedName) {
		parse(encodedName).configure(action);
	}

	/**
	 * Turns each doubled marker back into one literal marker.
	 */
	private static String decode(String encodedName) {
		// replaceAll takes a regex, but the marker char has no special meaning there, so "&&" is
		// replaced literally.
		return encodedName.replaceAll(new String(
			new char[] { MNEMONIC_CHAR, MNEMONIC_CHAR }), Character
			.toString(MNEMONIC_CHAR));
	}

	/**
	 * Doubles each literal marker so parse does not read it as a mnemonic prefix.
	 */
	private static String encode(String normalName) {
		return normalName.replaceAll(Character.toString(MNEMONIC_CHAR),
			new String(new char[] { MNEMONIC_CHAR, MNEMONIC_CHAR }));
	}

	private static int getMnemonicIndex(String encodedName) {
		if (encodedName == null) {
			return -1;
		}

		int i = encodedName.indexOf(MNEMONIC_CHAR);

		while (i != -1) {
			// A marker in the last position has no char after it, so it is passed over and the
			// search goes on.
			if (i + 1 < encodedName.length()) {
				if (encodedName.charAt(i + 1) == MNEMONIC_CHAR) {
					// Stepping over the second marker of a doubled pair keeps it from being read
					// as the start of a new mnemonic.
					i++;
				} else {
					return i;
				}
			}

			i = encodedName.indexOf(MNEMONIC_CHAR, i + 1);
		}

		return -1;
	}

	private static int findMnemonicIndex(String text, int keyCode) {
		// A null text or NO_MNEMONIC gives -1, which marks no displayed mnemonic.
		if (text == null || keyCode == NO_MNEMONIC) {
			return -1;
		}

		// The key code is cast to a char, so both cases are tried; the earliest match of either
		// case wins, and -1 means neither occurs.
		char uc = Character.toUpperCase((char)keyCode);
		char lc = Character.toLowerCase((char)keyCode);

		int uci = text.indexOf(uc);
		int lci = text.indexOf(lc);

		if (uci == -1) {
			return lci;
		} else if (lci == -1) {
			return uci;
		} else {
			return (lci < uci) ? lci : uci;
		}
	}

	// Getters

	/**
	 * Returns the encoded string representing these properties.
	 *
	 * @return the encoded string, mnemonic prefix chars are doubled
	 */
	public String getEncodedString() {
		if ((mnemonicIndex == -1) || (name == null)) {
			return name;
		}

		// Each part is encoded on its own so only literal markers are doubled; the single marker
		// is put right before the mnemonic char, which opens the suffix.
		return encode(name.substring(0, mnemonicIndex)) + MNEMONIC_CHAR +
			encode(name.substring(mnemonicIndex));
	}

	/**
	 * Gets the name.
	 *
	 * @return the name
	 *
	 * @see LabelInfo#LabelInfo(String)
	 * @see #LabelInfo(String, int)
	 */
	public String getName() {
		return name;
	}

	/**
	 * Gets the mnemonic key code.
	 *
	 * @return the mnemonic value
	 *
	 * @see #LabelInfo(String, int)
	 */
	public int getMnemonic() {
		return mnemonic;
	}

	/**
	 * Gets the mnemonic char index.
	 *
	 * @return the mnemonic char index
	 *
	 * @see #LabelInfo(String, int, int)
	 */
	public int getMnemonicIndex() {
		return mnemonicIndex;
	}

	// Configure

	/**
	 * Configures the specified action with these properties. If a property is
	 * null, than it removes the property from the action.
	 *
	 * @param action the action to configure
	 */
	public void configure(Action action) {
		// All three keys are always written, so a null name still leaves a mnemonic of 0 and an
		// index of -1 on the action.
		action.putValue(Action.NAME, name);
		action.putValue(Action.MNEMONIC_KEY, new Integer(mnemonic));
		action.putValue("DisplayedMnemonicIndex", new Integer(mnemonicIndex));
	}

	/**
	 * Configures the specified label with these properties. If a property is
	 * null, than it removes the property from the label.
	 *
	 * @param label the label to configure
	 */
	public void configure(JLabel label) {
		label.setText(name);
		label.setDisplayedMnemonic(mnemonic);
		label.setDisplayedMnemonicIndex(mnemonicIndex);
	}

	/**
	 * Configures the specified action properties with these properties.
	 *
	 * @param properties the action properties to configure
	 */
	public void configure(ActionProperties properties) {
		properties.setName(name);

		// Without a name the mnemonic values are cleared to null, so a nameless label carries no
		// stale mnemonic.
		if (name != null) {
			properties.setMnemonicKey(new Integer(mnemonic));
			properties.setDisplayedMnemonicIndex(new Integer(mnemonicIndex));
		} else {
			properties.setMnemonicKey(null);
			properties.setDisplayedMnemonicIndex(null);
		}
	}
}
