/*
 * Static helpers for testing, clearing and replacing bits in int flag words, used by the bond
 * actions.
 */
package beldetia.marvin.sketch.swing.actions.bond;

public final class BitUtil {

    private BitUtil() {
    }
    
    public static boolean isSet(int value, int flag) {
        return (value & flag) != 0;
    }
    
    public static int clear(int value, int flag) {
        return value & ~flag;
    }
    
    public static int getInt(int value, int flag) {
        return value & flag;
    }
    
    /**
     * Clears the bits under mask, then ORs in e unmasked. For example, value 0b1101, mask 0b0110
     * and e 0b0010 give 0b1011.
     */
    public static int setInt(int value, int mask, int e) {
        return (value & ~ mask) | e;
    }
    
    public static int set(int value, int flag, boolean b) {
        return b ? value | flag : clear(value, flag);
    }
    
}
