/*
 * Describes one installer parameter and the user's answer to it: its name, description, prompt,
 * allowed values, default, and whether it is a password or should be saved. Instances come from
 * pipe-separated lines read by loadFrom, which builds a map keyed by name, or from create and
 * createYesNo for prompts built in code. After prompting, callers store the answer with
 * setUserInput or useDefault and test it with hasUserInput.
 */
package beldetia.jchem.cartridge.install;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds information about parameters for the cartridge installer.
 * Properties are loaded from a text file.
 */
public class ParamProperties {
	private static final Logger logger = Logger.getLogger(ParamProperties.class.getName());

	private String name;
	private String promptMessage;
	
	private String description;
	private String[] allowedValues;
	private String defaultValue;
	/**
	 * Set only by createParapProperties, when the name contains "password"; create leaves it
	 * false.
	 */
	private boolean password;
	private boolean valueToBeSaved;

	/**
	 * Stays null until setUserInput or useDefault is called.
	 */
	private String userInput;

	public String getName() {
		return name;
	}

	public String getPromptMessage() {
		return promptMessage;
	}

	public String getDescription() {
		return description;
	}
	public String[] getAllowedValues() {
		return allowedValues;
	}
	public String getDefaultValue() {
		return defaultValue;
	}
	public void setDefaultValue(String defValue) {
		this.defaultValue = defValue;
	}
	public boolean isPassword() {
		return password;
	}
	public boolean isValueToBeSaved() {
		return valueToBeSaved;
	}

	public String getUserInput() {
		return userInput;
	}
	public void setUserInput(String userInput) {
		this.userInput = userInput;
	}

	/**
	 * Static, so it is shared by every caller; getProperties looks names up here and returns null
	 * for an unknown name.
	 */
	private static Map allParamProperties = new HashMap();

	public static ParamProperties getProperties(String name) {
		return (ParamProperties)allParamProperties.get(name);
	}

	/**
	 * Loads a properties file.
	 */
	public static Map loadFrom(InputStream instream) throws IOException {
		// Lines are read until the end of the stream. When a name appears twice, the later line
		// wins because put replaces the entry. The stream is not closed here, so the caller owns
		// it.
		Map ppmap = new HashMap();

		BufferedReader br = new BufferedReader(new InputStreamReader(instream));
		String line = br.readLine();
		while (line != null) {
			try {
				ParamProperties pp = createParapProperties(line);
				if (pp != null) {
					ppmap.put(pp.getName(), pp);
				}
				line = br.readLine();
			} catch (NoSuchElementException nsee) {
				nsee.printStackTrace();
				throw new IllegalArgumentException("Problem during processing '" + line + "'");
			}
		}

		return ppmap;
	}
	
	public static Map loadFromResource(String resourceFileName) throws IOException {
		// The resource name is resolved under the package directory on the class path, e.g.
		// "params.txt" becomes beldetia/jchem/cartridge/install/params.txt.
		InputStream instream = ParamProperties.class.getClassLoader()
				.getResourceAsStream("beldetia/jchem/cartridge/install/" + resourceFileName);
		
		return loadFrom(instream);
	}
	
	/**
	 * Parses name|description|prompt|allowed|default|save; e.g. "db.port|Port|Enter
	 * port|1521,1522|1521|y" gives allowed {"1521","1522"}, default "1521" and saved true. Blank
	 * lines and '#' lines return null.
	 */
	private static ParamProperties createParapProperties(String line) {
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("Processing line: " + line + "...");
		}
		line      = line.trim();
		if (line.length() == 0 || line.startsWith("#")) {
			// empty or comment
			return null;
		}

		ParamProperties pp = new ParamProperties();
		
		// StringTokenizer skips empty tokens, so "||" acts as a single separator and shifts the
		// later fields; an empty field needs at least a space, which trim then reduces to "".
		StringTokenizer st = new StringTokenizer(line, "|");

		pp.name = st.nextToken().trim();
		pp.description = st.nextToken().trim();
		pp.promptMessage = st.nextToken().trim();
		pp.allowedValues = extractAllowedValues(st.nextToken().trim());
		pp.defaultValue = st.nextToken().trim();

		// Only an exact lowercase "y" marks the value to be saved; "Y" or "yes" do not.
		pp.valueToBeSaved = st.nextToken().trim().equals("y");

		// Case-sensitive substring test on the name.
		pp.password = pp.name.indexOf("password") != -1;
		return pp;
	}

	public static ParamProperties create(String name, String description, String prompt, 
			String[] allowedValues,	String defaultValue) {
		ParamProperties pp = new ParamProperties();
		pp.name = name;
		pp.description = description;
		pp.promptMessage = prompt;
		pp.allowedValues = allowedValues;
		pp.defaultValue = defaultValue;

		return pp;
	}
	
	/**
	 * The name is fixed, so every yes/no parameter carries the same name; valueToBeSaved and
	 * password stay false.
	 */
	public static ParamProperties createYesNo(String description, boolean def) {
		return create(
			"created.in.place",
			description,
			description,
			new String[] {"y", "n"},
			def ? "y" : "n"
		);
	}

	private static String[] extractAllowedValues(String nextToken) {
		nextToken = nextToken.trim();

		// An all-space allowed field yields null rather than an empty array.
		if (nextToken.length() == 0) {
			return null;
		}

		ArrayList l = new ArrayList();

		// Values are not trimmed, so "a, b" gives "a" and " b".
		StringTokenizer st = new StringTokenizer(nextToken, ",");
		while (st.hasMoreTokens()) {
			l.add(st.nextToken());
		}
		String[] av = new String[l.size()];
		l.toArray(av);
		
		return av;
	}
	
	public boolean hasUserInput() {
		String ui = getUserInput();
		// Null, blank and the single character "!" all count as no answer.
		if (ui == null || ui.trim().length() <= 0 || ui.equals("!")) { 
			return false;
		} 
		return true;
	}
	
	public boolean hasDefaultValue() {
		String v = getDefaultValue();
		return v != null && v.trim().length() > 0;
	}
	
	public void useDefault() {
		userInput = defaultValue;
	}
}
