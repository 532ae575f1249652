/*
 * Holds a user macro's name, macro code and description, reported as a completable of USER_DEFINED
 * type unless setType changes it. Equality, hash code and ordering all use the name alone, so two
 * macros with the same name count as the same entry.
 */
package beldetia.marvin.util.codeassist;

import beldetia.jep.UserParam;

/**
 * User defined completables. This class implements the Completable interface,
 * with additional information about the macro code.
 */
public class UserDefinedCompletable implements Completable, Comparable<Completable> {
	
    private String name, description, macro;
    private Completable.CompletableType type;
    
	public UserDefinedCompletable(String name, String macro) {
		// The description defaults to "No Description".
		this(name, macro, "No Description");
	}
	
    public UserDefinedCompletable(String name, String macro, String description) {
    	this.name = name;
    	this.description = description;
    	this.macro = macro;
		this.type = Completable.CompletableType.USER_DEFINED;
	}

    public String getDescription() {
		return description;
	}

	public String getName() {
		return name;
	}

	public UserParam[] getParameters() {
		// Macros take no parameters, so a new empty array is returned on each call.
		return new UserParam[0];
	}

	public CompletableType getType() {
		return type;
	}

	public void setType(CompletableType type) {
		this.type = type;
	}

	public String getMacro() {
		return macro;
	}

	@Override
	public String toString() {
		return name;
	}

	public int compareTo(Completable o) {
		// Orders by case-sensitive String comparison of names.
		return getName().compareTo(o.getName());
	}

	@Override
		public boolean equals(Object obj) {
		if (obj instanceof UserDefinedCompletable) {
			return this.name.equals(((UserDefinedCompletable) obj).name);
		}
		// Objects that are not UserDefinedCompletable fall back to identity comparison.
		return super.equals(obj);
	}

	@Override
		public int hashCode() {
		return name.hashCode();
	}

	public String getExample() {
		return "No Examples";
	}

}
