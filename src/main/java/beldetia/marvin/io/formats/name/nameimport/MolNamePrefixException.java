package beldetia.marvin.io.formats.name.nameimport;

import beldetia.formats.MolFormatException;

/**
 * Marker for recognized but unsupported prefixes.
 */
public class MolNamePrefixException extends MolFormatException {
    private static final long serialVersionUID = 3657298051643744752L;
}
