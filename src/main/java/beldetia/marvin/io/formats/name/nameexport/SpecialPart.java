/*
 * Holds query molecules that a shared static CxsmilesImport reads from CXSMILES strings during
 * construction. An IOException while reading is rethrown through JavaLangUtil.newRuntimeException.
 * The dictionary holds one entry.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.marvin.io.formats.smiles.CxsmilesImport;
import beldetia.marvin.util.JavaLangUtil;
import beldetia.struc.Molecule;

import java.io.IOException;

public class SpecialPart {
 Molecule query = new Molecule();

    SpecialPart(String query) {
        try {
            smiImporter.readMol(query, this.query);
        }
        catch (IOException e) {
            throw JavaLangUtil.newRuntimeException(e);
        }
    }

    private static CxsmilesImport smiImporter = new CxsmilesImport();

    /**
     * Declared after smiImporter, so the importer already exists when the static initializer
     * builds these entries.
     */
    static SpecialPart[] dictionary = new SpecialPart[] {
        new Ferrocene(),
    };

    static class Ferrocene extends SpecialPart {
        Ferrocene() {
            super(
                "*[#23,#24,#26,#27,#28,#44,#76]*.[#6]-c1cccc1.[#6]-c1cccc1 " +
                "|m:0:4.5.6.7.8,2:10.11.12.13.14,COORDINATE:0.0,1.1|");
        }
    }

    public static void find(Molecule m) {

    }
}
