package beldetia.marvin.uif.model;

/**
 * A separator between the items of a group; the ID may be null.
 */
public class Separator extends DefaultItem {

    private static final long serialVersionUID = 1L;

    public Separator(String id) {
        super(id, null);
    }

    public boolean isSeparator() {
        return true;
    }

    public String toString() {
        return "---";
    }
}
