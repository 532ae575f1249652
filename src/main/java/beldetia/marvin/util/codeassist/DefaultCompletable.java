/*
 * Holds one completion item: its name, kind, parameters, return type, description, examples and
 * categories, with null inputs replaced by the marker strings from Completable. Each shorter
 * constructor fills in one more default and passes on, ending in the seven-argument one. toString
 * renders a call signature that also drives ordering, equality and hashing, so two items with the
 * same rendered signature count as the same item.
 */
package beldetia.marvin.util.codeassist;

import beldetia.jep.UserParam;

/**
 * The <code>DefaultCompletable</code> class represents several types of completion items,
 * such as functions, plug-ins and constants.
 * 
 *
 */
public class DefaultCompletable implements Completable, Comparable<Completable> {
	protected static final String UNCATEGORYZED = "Uncategoryzed";
	private String name;
	private String description;
	private UserParam[] parameters;
	private CompletableType type;
	private String returnType;
	private String[] categories;
	private String examples;
	private String parameterDesc;

	public DefaultCompletable(String name, CompletableType type) {
		this(name, type, new UserParam[0]);
	}

	public DefaultCompletable(String name, CompletableType type, String description) {
		this(name, type, new UserParam[0], UNKNOWN, description);
	}

	public DefaultCompletable(String name, CompletableType type, UserParam[] parameters) {
		this(name, type, parameters, UNKNOWN);
	}

	public DefaultCompletable(String name, CompletableType type, UserParam[] parameters, String returnType) {
		this(name, type, parameters, returnType, NO_DESCRIPTION);
	}

	public DefaultCompletable(String name, CompletableType type, UserParam[] parameters, String returnType, String description) {
		this(name, type, parameters, returnType, description, NO_EXAMPLES);
	}
	
	public DefaultCompletable(String name, CompletableType type, UserParam[] parameters, String returnType, String description, String examples) {
		this(name, type, parameters, returnType, description, examples, new String[] { UNCATEGORYZED });
	}

	/**
	 * Name, parameters, return type and description never stay null, but categories and examples
	 * are stored as given, so matchCategory needs a non-null categories array. The parameter
	 * description always starts as NO_DESCRIPTION and is set separately.
	 */
	public DefaultCompletable(String name, CompletableType type, UserParam[] parameters, String returnType, String description, String examples, String[] categories) {
		this.name = name == null ? UNNAMED : name;
		this.type = type;
		this.parameters = parameters == null ? new UserParam[0] : parameters;
		this.returnType = returnType == null ? UNKNOWN : returnType;
		this.description = description == null ? NO_DESCRIPTION : description;
		this.categories = categories;
		this.examples = examples;
		this.parameterDesc = NO_DESCRIPTION;
	}

	public String getDescription() {
		return description;
	}

	public String getName() {
		return name;
	}

	public UserParam[] getParameters() {
		return parameters;
	}

	public void setParameters(UserParam[] parameters) {
		this.parameters = parameters;
	}

	public CompletableType getType() {
		return type;
	}

	public void setType(CompletableType type) {
		this.type = type;
	}

	public String getReturnType() {
		return returnType;
	}

	public String[] getCategories() {
		return categories;
	}

	public String getExample() {
		return examples;
	}
	
	public String getParameterDescription() {
		return parameterDesc;
	}

	public void setParameterDescription(String description) {
		this.parameterDesc = description;
	}

	/**
	 * Compares the rendered signatures as plain, case-sensitive strings, while equals ignores
	 * case.
	 */
	public int compareTo(Completable o) {
		return toString().compareTo(o.toString());
	}

	@Override
	public String toString() {
		// For a mandatory Number a and an optional, multiple Number b this builds sum(Number a,
		// [Number b, [..., b]]); blank parameter types or names print as Unknown or Unnamed. With
		// no parameters a constant shows its bare name and every other type gets ().
		StringBuilder builder = new StringBuilder(name);
		if (parameters.length > 0) {
			for (int i = 0; i < parameters.length; i++) {
				builder.append((i == 0) ? "(" : ", ");

				if (!parameters[i].isMandatory())
					builder.append("[");

				builder.append(((parameters[i].getType().trim().length() == 0) ? UNKNOWN : parameters[i].getType().trim()) + " ");
				builder.append((parameters[i].getName().trim().length() == 0) ? UNNAMED : parameters[i].getName().trim());

				if (parameters[i].isMultiple()) {
					builder.append(", [..., "
							+ ((parameters[i].getName().trim().length() == 0) ? UNNAMED : parameters[i].getName().trim()) + "]");
				}
				if (!parameters[i].isMandatory())
					builder.append("]");
			}
			builder.append(")");
		} else if(type != CompletableType.CONSTANT) 
			builder.append("()");
		return builder.toString();
	}

	public boolean matchCategory(String category) {
		// Matches ignoring case against each category; an item built with the default categories
		// matches only Uncategoryzed.
		for (int i = 0; i < categories.length; i++) {
			if (categories[i].equalsIgnoreCase(category))
				return true;
		}
		return false;
	}

	public DefaultCompletable cloneCompletable() {
		// The copy shares this item's parameters and categories arrays, and the parameter
		// description is copied explicitly because the constructor would reset it.
		DefaultCompletable clone = new DefaultCompletable(name, type, parameters, returnType, description, examples, categories);
		clone.setParameterDescription(parameterDesc);
		return clone;
	}

	@Override
	public boolean equals(Object obj) {
		// Any two DefaultCompletable objects whose signatures are equal ignoring case are equal;
		// any other object falls back to identity comparison.
		if (obj instanceof DefaultCompletable) {
			return toString().equalsIgnoreCase(obj.toString());
		} else {
			return super.equals(obj);
		}

	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}
}
