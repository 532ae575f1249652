package beldetia.marvin.io.formats.cml;

/**
 * Marks the writers of the Marvin document (mrv) format, whose element and attribute names
 * are reserved words of the format.
 */
public interface MrvReservedWords {
}
