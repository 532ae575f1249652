package beldetia.marvin.io;

import beldetia.struc.MPropertyContainer;

/**
 * A record reader that reads a file header holding properties of the whole file.
 */
public interface MHeaderReader {

    /** The properties read from the file header, or null if it holds none. */
    MPropertyContainer getMarvinProperties();
}
