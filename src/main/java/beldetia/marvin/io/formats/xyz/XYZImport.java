package beldetia.marvin.io.formats.xyz;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.modules.BondsFromCoords;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * Parses a molecule in XYZ format.
 * format:
 * <ul><li> number of atoms</li>
 *     <li> comment line</li>
 *     <li> lines for each atom with chemical symbol and xyz coordinates</li>
 * </ul>
 * <p>
 * The molecule name is taken from line 2 until the first tab character.
 * Additionally, if the text after the first tab in line 2 is numerical,
 * it becomes the Energy property of the molecule.
 *
 */
public class XYZImport extends MolImportModule {

    private String currentLine;

    private int currentColumn;

    private int lineCount;

    protected MolInputStream istream;
    protected BondsFromCoords bondsFromCoords;

    /**
     * Must run before readMol, which uses the bondsFromCoords created here. When parseOption
     * consumes nothing, one character is skipped, so the loop always ends.
     */
    public void setOptions(String opts) {
	bondsFromCoords = new BondsFromCoords();
	bondsFromCoords.initParser();
	if (opts != null) {
	    int i = 0;
	    while(i < opts.length()) {
		char ch = opts.charAt(i); 
		int j = bondsFromCoords.parseOption(opts, i);
		if ( j != i) {
		    i = j;
		} else {
		    ++i;
		}
	    }
	}
    }

    /**
     * Sets the given MolInputStream as the data source for this module to read
     * from.
     */
    public void initMolImport(MolInputStream is) throws IOException {
	istream = is;
    }

    /**
     * Reads a molecule from the current input stream, and returns true. If
     * there is no readable molecule after the current position it returns
     * false. In case of parse error it throws MolFormatException with the
     * corresponding error message.
     */
    public boolean readMol(Molecule mol) throws IOException {
	try {
	    String line;

	    do {
		line = readLine();
		if (line == null) {
		    return false;
		}
		line = line.trim();
	    } while (line.length() != 0 && line.charAt(0) == '#'); // skip comment lines

	    int na = -1; // atom count from the first line
	    String name = ""; // name of the molecule
	    String energystr = null;

	    // The count may have leading whitespace, and anything after it on the line is ignored.
	    if (line.length() > 0) {
		// read the number of atoms
		na = readInteger();
		if (na < 0) {
		    throw new MolFormatException("Atom count is negative: " + na);
		}

		// read the molecule name and other information

		line = readLine();
		if (line == null) {
		    throw new MolFormatException("Cannot read molecule name line in XYZ file");
		}

		// Energy is set only when the text after the first tab parses as a number. It is stored as
		// that trimmed text, not as the parsed value.
		int i = line.indexOf('\t');
		if (i < 0) {
		    i = line.length();
		} else {
		    String s = line.substring(i + 1).trim(); // the property after the first '\t'
		    // if the property is only numerical then it is an Energy
		    // of the structure
		    if (s.length() != 0) {
			try {
			    // this is a formal test for numericity
			    Double.valueOf(s);
			    energystr = s;
			} catch (NumberFormatException ex) {
			}
		    }
		}
		name = line.substring(0, i).trim();

		// subeq. lines are actual coordinates
		line = readLine();
		// The molecule is cleared only after the count and name lines were read, so a failure on
		// those lines leaves it untouched.
		mol.clearForImport("xyz");
		mol.setName(name);
		if (energystr != null) {
		    mol.setProperty("Energy", energystr);
		}
		mol.setDim(3);

		String[] sym = new String[1];
		int atomIndex = 0;
		while (line != null) {
		    int atno = readAtno(sym);
		    double x = readCoordinate();
		    double y = readCoordinate();
		    double z = readCoordinate();
		    MolAtom a = mol.reuseAtom(atno, atomIndex);
		    a.setForSpecIsotopeSymbol(sym[0]);
		    a.setXYZ(x, y, z);

		    // read next line until the declared number of atoms is reached

		    if (atomIndex >= na - 1 && na >= 0) {
			line = null;
		    } else {
			line = readLine();
		    }

		    atomIndex++;
		}

		// Running out of lines before na atoms throws instead of returning a partial molecule.
		if (na >= 0 && na != atomIndex) {
		    throw new MolFormatException("File truncated, only " + atomIndex + " atoms be read from " + na);
		}

		// endReuse gets the number of atoms actually filled in.
		mol.endReuse(atomIndex);

		// Bonds are not stored in the format, so they are derived from the coordinates.
		bondsFromCoords.calc(mol);

		return true;
	    } else {
		return false;
	    }
	} catch (NumberFormatException e) {
	    throw new MolFormatException("Invalid number");
	}
    }

    /**
     * Creates a new molecule object.
     */
    public Molecule createMol() {
	return new Molecule();
    }

    /**
     * Read whitespace chars.
     */
    protected void readws() {
	String line = currentLine;
	int i;
	// Leaves currentColumn at the first non-whitespace character, or at the line end.
	for (i = currentColumn; i < line.length(); ++i) {
	    char c = line.charAt(i);
	    if (c != ' ' && c != '\t' && c != '\r' && c != '\n') {
		break;
	    }
	}
	currentColumn = i;
    }

    /**
     * skips until whitespace and returns index of it.
     */
    protected int findWordEnd() {
	// Does not move currentColumn; callers set it to the returned index once the word is used.
	String line = currentLine;
	int i;
	for (i = currentColumn; i < line.length(); ++i) {
	    char c = line.charAt(i);
	    if (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
		break;
	    }
	}
	return i;
    }

    /**
     * Reads an atom symbol and returns its atomic number. Tries the first two
     * characters, then the whole word, then the first character only.
     */
    private int readAtno(String[] sym) {
	readws();
	String line = currentLine;
	int start = currentColumn;
	int end = findWordEnd();
	if (start < end) {
	    String c0 = line.substring(start, start + 1).toUpperCase();
	    int j = (end > start + 2 ? start + 2 : end);
	    String s = c0 + line.substring(start + 1, j);
	    int atno = MolAtom.numOf(s);
	    sym[0] = s;

	    if (atno == 0) {
		sym[0] = s = c0 + line.substring(start + 1, end).toLowerCase();
		atno = MolAtom.numOf(s);
	    }

	    // The single-letter fallback applies only to words of at least two characters.
	    if (atno == 0 && j == start + 2) {
		sym[0] = c0;
		atno = MolAtom.numOf(c0);
	    }
	    currentColumn = end;
	    return atno;
	} else {
	    sym[0] = null;
	    return 0;
	}
    }

    /**
     * Reads an integer at the current stream position.
     */
    protected int readInteger() throws IOException {
	readws();
	int i = currentColumn;
	int j = findWordEnd();
	if (i < j) {
	    try {
		String s = currentLine.substring(i, j);
		currentColumn = j;
		return Integer.valueOf(s).intValue();
	    } catch (NumberFormatException ex) {
		throw new MolFormatException("Cannot read an integer");
	    }
	}
	throw new MolFormatException("Integer missing");
    }

    /**
     * Reads a coordinate at the current stream position.
     */
    protected double readCoordinate() throws IOException {
	// Coordinates must be on the same line as the symbol, and no further line is read.
	return readCoordinate(false);
    }

    protected double readCoordinate(boolean readLineIfMissing) throws IOException {
	readws();
	int i = currentColumn;
	int j = findWordEnd();
	if (i < j) {
	    try {
		String s = currentLine.substring(i, j);
		currentColumn = j;
		return Double.valueOf(s).doubleValue();
	    } catch (NumberFormatException ex) {
		throw new MolFormatException("Cannot read a coordinate");
	    }
	}
	// With readLineIfMissing, a coordinate may continue on the next line. Only one extra line is
	// read before giving up.
	if (readLineIfMissing && readLine() != null) {
	    return readCoordinate(false);
	} else {
	    throw new MolFormatException("Coordinate missing");
	}
    }

    protected String readLine() throws IOException {
	// Each new line restarts parsing at column 0.
	++lineCount;
	currentColumn = 0;
	return currentLine = istream.readLine();
    }
}
