package beldetia.marvin.util;

/**
 * Describes an option of a file format: its name and a description for the user.
 */
public class OptionDescriptor {

    private final String name;
    private final String description;

    public OptionDescriptor(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
