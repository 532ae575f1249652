package beldetia.jchem.cartridge;

/**
 * Thrown when a structure to insert is a duplicate of the stored row with the given id.
 */
public class DuplicateEntryException extends Exception {

    public DuplicateEntryException(int id) {
        super("Duplicate of the structure with cd_id " + id);
    }
}
