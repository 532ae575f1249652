package beldetia.marvin.uif.util;

/**
 * A {@link Cloneable} whose {@code clone} method is public, so copies can be made through the
 * interface type.
 */
public interface PublicCloneable extends Cloneable {

    Object clone() throws CloneNotSupportedException;
}
