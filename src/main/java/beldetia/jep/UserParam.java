package beldetia.jep;

/**
 * A parameter of a Chemical Terms function as shown to the user: its name, its type (several
 * types are separated by '/', e.g. "int/atom"), whether it must be given, whether it can be
 * repeated, and its default value.
 */
public class UserParam {

    private String name;
    private String type;
    private boolean mandatory;
    private boolean multiple;
    private String defaultValue;

    public UserParam(String name, String type, boolean mandatory) {
        this(name, type, mandatory, false, null);
    }

    public UserParam(String name, String type, boolean mandatory, boolean multiple,
            String defaultValue) {
        this.name = name;
        this.type = type;
        this.mandatory = mandatory;
        this.multiple = multiple;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public boolean isMultiple() {
        return multiple;
    }

    public String getDefaultValue() {
        return defaultValue;
    }
}
