package beldetia.marvin.modelling.struc;

/**
 * Flags of myMolecule. The B_R_ flags are set in bdesc above the bond order bits (1, 2, 4, 8, 16);
 * R_AROMATIC is set in ringflags beside the small ring bit (2).
 */
public interface myMoleculeConstants {
    /** bond in ring */
    public static final int B_R_INRING = 32;
    /** bond in a ring of size 6 or less */
    public static final int B_R_INSMALLRING = 64;
    /** bond in a ring of size 7 to 9 */
    public static final int B_R_INMEDIUMRING = 128;
    /** ring of aromatic bonds only */
    public static final int R_AROMATIC = 1;
}
