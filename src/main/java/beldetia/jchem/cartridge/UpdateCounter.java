package beldetia.jchem.cartridge;

/**
 * This class contains types of the database updates.
 */
public class UpdateCounter {

    public static final int UPDATE = 0;
    public static final int INSERT = 1;
    public static final int INSERT_WITH_ID = 2;
    
    /**
     * Constants only; never instantiated.
     */
    private UpdateCounter() {}
}
