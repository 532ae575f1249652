/*
 * Reads one peptide sequence per input line into a molecule, in one-letter or three-letter
 * notation that is fixed by the options or detected for each line. setOptions must come before
 * initMolImport, which stores the stream and resolves the notation. Each parsed molecule is tagged
 * "peptide:1" or "peptide:3", the prefix PeptideExport checks to read residues back from S-groups.
 */
package beldetia.marvin.io.formats.peptide;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.formats.recognizer.PeptideRecognizer;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * Reads peptide name files in 1-letter or 3-letter peptide form.
 *
 */

public class PeptideImport extends MolImportModule {
    private MolInputStream istream;
    private String options = null;
    /**
     * 1 or 3 for a fixed notation, or -1 to detect the notation for each line.
     */
    private int abbrev;

    public static final String ONE_LETTER_NAME = "1";
    public static final String THREE_LETTER_NAME = "3";

    public void setOptions(String opts) {
        options = opts;
    }

    public void initMolImport(MolInputStream stream) throws IOException {
        istream = stream;

        // The stream format is consulted only when options are non-empty; with no options, every
        // line is detected.
        if ((options == null) || (options.length() == 0)) {
            abbrev = -1;
        } else if (ONE_LETTER_NAME.equals(options.substring(0, 1)) ||
                istream.getFormat().equals("peptide:1")) {
            abbrev = 1;
        } else if (THREE_LETTER_NAME.equals(options.substring(0, 1)) ||
                istream.getFormat().equals("peptide:3")) {
            abbrev = 3;
        } else {
            abbrev = -1;
        }
    }

    /**
     * Returns false only at end of input (a null line); a blank line gives an empty molecule and
     * true, and an unreadable line throws.
     */
    public boolean readMol(Molecule mol) throws IOException {
        String line = istream.readLine();

        // Detection runs for each line; the chosen notation applies to this line only.
        int abbrev = this.abbrev;
        if (abbrev < 0) // detect reader
            abbrev = PeptideRecognizer.canBe3LetterPeptide(line) ? 3 : 1;

        String format = "peptide:" + abbrev;
        mol.clearForImport(format);
        boolean isCorrectFormat = null != line;

        if (isCorrectFormat && "".equals(line.trim())) { // in case of blank line simply return an empty molecule
            return true;
        }

        if (isCorrectFormat && abbrev == 1) { // PeptideReader needs 1-letterset
            // uppercase
            isCorrectFormat = PeptideRecognizer.canBe1LetterPeptide(line);
        }

        // If it cannot be read:
        if (!isCorrectFormat && null != line) {
            // Lines longer than 50 characters are cut to 50 plus "..." in the message.
            final int maxReportLength = 50;
            if (line.length() > maxReportLength) {
                line = line.substring(0, maxReportLength) + "...";
            }
            throw new MolFormatException("Incorrect peptide format: " + line
                    + "\n Use " + "all uppercase for one letter peptides and "
                    + "\"AlaTyrGly\"" + " format for three-letter notation.");
        }

        if (isCorrectFormat) {
            try {
                // Text from the first '{' onward is dropped before conversion.
                int brInd = line.indexOf('{');

                if (brInd > -1)
                    line = line.substring(0, brInd);

                new PeptideReader().convert(mol, line, abbrev == 1);
                mol.setInputFormat(format);
                mol.clean(2, null); // 2D cleaning
            } catch (Exception e) {
                e.printStackTrace();
                throw new MolFormatException(line + " : error in molecule file");
            }
        }

        return isCorrectFormat;
    }

    public Molecule createMol() {
        return new Molecule();
    }
}
