package beldetia.marvin.util.codeassist;

import beldetia.jep.UserParam;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

/**
 * The <code>CompletableFactory</code> creates different types of {@link Completable}.
 * 
 *
 */
public class CompletableFactory {
	private CompletableFactory() {
		// constructor is forbidden
	}

	/**
	 * This method parses an input line. The input line can be a description of a Function or PlugIn.
	 * <BR><BR>Syntax:<BR>
	 * <functionName>(<argumentType> <parameterName>[,[<argumentType> <parameterName>[,...<argumentType> <parameterName>]]])
	 * 
	 * @param string  The input line should represent a Function or PlugIn based on FunctionType.
	 * @param type a CompletableType - FunctionType or PlugIn.
	 * @return A Functionm or a PlugIn as a completable item based on input string.
	 * @throws ParseException Throw exceptions if creating is fail
	 */
	static Completable parseString(String string, Completable.CompletableType type) throws ParseException {
		String name = null;
		DefaultCompletable item = null;
		// Only the first '(' and first ')' are used, so nested parentheses are not supported.
		final int lParenIndex = string.indexOf('(');
		final int rParenIndex = string.indexOf(')');

		if (lParenIndex > -1 && rParenIndex > -1) {
			name = string.substring(0, lParenIndex);
			List<UserParam> arguments = new LinkedList<UserParam>();

			// Empty parentheses such as "f()" yield a completable with no parameters.
			if (lParenIndex + 1 < rParenIndex) {
				String[] args = string.substring(lParenIndex + 1, rParenIndex).split(",");

				for (int i = 0; i < args.length; i++) {
					boolean mandatory = true;
					args[i] = args[i].trim();
						//multiple flag
					if (args[i].equalsIgnoreCase("[...")) {
						UserParam pOld = arguments.get(arguments.size() - 1);
						UserParam pNew = new UserParam(pOld.getName(), pOld.getType(), //type
								pOld.isMandatory(), //mandatory
								true, //multiple
								pOld.getDefaultValue()); //default value
						arguments.set(arguments.size() - 1, pNew);
					}
						//optional flag
					else {
						// A leading '[' makes the argument optional; an empty token (for example
						// from "a,,b") makes charAt(0) throw rather than raising ParseException.
						if (args[i].charAt(0) == '[')
							mandatory = false;
						// A mandatory token ending in ']' is the closing part of a repeat marker
						// such as "x]" and is skipped.
						if (args[i].endsWith("]") && mandatory)
							continue;
						else {
							if (!mandatory)
								args[i] = args[i].substring(1, args[i].endsWith("]") ? args[i].length() - 1
										: args[i].length());
							
						// Type and name are split at the first space: "int n" gives type "int" and
						// name "n".
						int sepIndex = args[i].indexOf(' ');
						if (sepIndex > -1) {
							String pType = args[i].substring(0, sepIndex);
							String pName = args[i].substring(sepIndex + 1);
							UserParam p = new UserParam(pName, pType, mandatory);
							arguments.add(p);
						} else {
							throw new ParseException("Not a valid CompletionItem, Invalid Argument: '" + args[i] + "'", -1);
						}
						}
					}
				}
			}
			item = new DefaultCompletable(name, type, arguments.toArray(new UserParam[0]));
		} else {
			throw new ParseException("Not a valid CompletionItem: missing '(' or ')'", -1);
		}
		return item;
	}

	/**
	 * Creates a Completable with the type CompletableType.FUNCTION
	 * @param string The Function Descriptor
	 * @return The Completable represents the function based on the Descriptor
	 */
	public static Completable parseAsFunction(String string) {
		Completable item = null;
		try {
			item = parseString(string, Completable.CompletableType.FUNCTION);
		} catch (ParseException e) {
			//ignoring
		}
		return item;
	}

	/**
	 * Creates a Completable with the type CompletableType.PLUG_IN
	 * @param string The PlugIn Descriptor
	 * @return The Completable represents the PlueIn based on the Descriptor
	 */
	public static Completable parseAsPlugIn(String string) {
		Completable item = null;
		try {
			item = parseString(string, Completable.CompletableType.PLUG_IN);
		} catch (ParseException e) {
			//ignoring
		}
		return item;
	}

	/**
	 * Creates a Completable with the type CompletableType.USER_DEFINED
	 * @param string The UserDefined Descriptor contains varaiable name, description and value
	 * @return The Completable represents the variable
	 */
	public static Completable parseAsMacro(String string) {
		// Expects exactly three tab-separated fields; any other count returns null.
		String[] data = string.split("\t");
		Completable item = null;
		if (data.length == 3) {
			for (int i = 0; i < 3; i++) {
				// Escaped "\t" and "\n" sequences are turned back into real tab and newline
				// characters after splitting, so escaped tabs do not break up the fields.
				data[i] = data[i].replaceAll("\\\\t", "\t");
				data[i] = data[i].replaceAll("\\\\n", "\n");
			}
			item = new UserDefinedCompletable(data[0], data[1], data[2]);
		}
		return item;
	}

}
