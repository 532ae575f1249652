/*
 * Reads structure dictionaries, tries to import each of their names as a systematic name, and
 * writes the names that fail to import to a tab-separated file beside the structure's SMILES. main
 * opens the output and runs convertDictionary on each input file, which passes each molecule to
 * convert. convert splits the name field, uses computeMolecule for the import attempt and
 * getSmiles for the output structure. The static counters, writer and two maps are shared across
 * all input files, so statistics and ambiguity detection add up over the whole run. The ambiguity
 * report is written last, before the writer is closed.
 */
package beldetia.marvin.io.formats.name.nameimport;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.formats.name.nameexport.TimeLimitedTask;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * One-shot utility to convert existing dictionaries to a <code>.txt</code>
 * file.
 */
public class DictionaryConverter {

    /**
     * Running totals over all dictionaries: nbStructures counts each molecule passed to convert
     * and nbNames each ';'-separated name. nbSystematic and nbDisagree count imported names whose
     * structure matches or differs from the dictionary one, and nbLong counts unimported names
     * over 20 characters, which are dropped.
     */
    static int nbStructures;
    static int nbNames;
    static int nbSystematic;
    static int nbDisagree;
    static int nbLong;
    /**
     * Shared output writer; main must open it before convert runs.
     */
    static BufferedWriter out;

    // Name->SMILES for all imported names (should be 1-1, no ambiguity in either direction)
    static HashMap<String, String> nameToStructure = new HashMap<String, String>();

    // All ambiguous names and all SMILES they imported
    static HashMap<String, Set<String>> ambiguities = new HashMap<String, Set<String>>();


    /**
     * The last argument is the output file and all earlier ones are dictionaries; with a single
     * argument no dictionary is read and the output file stays empty.
     */
    public static void main(String[] args) throws IOException {
        String outFile = args[args.length - 1];
        out = new BufferedWriter(new FileWriter(outFile));
        for (int i = 0; i < args.length - 1; i++) {
            String dictName = args[i];
            convertDictionary(dictName);
        }
        // Runs after all dictionaries, so a name seen in different files can be reported as
        // ambiguous.
        writeAmbiguities(outFile + "-ambiguities.smi");
        out.close();
    }


    private static void convertDictionary(String dictName) throws IOException, MolFormatException {
        MolImporter imp = new MolImporter(dictName);
        while (true) {
            Molecule m;
            try {
                // A record that fails to parse is reported and skipped, and reading goes on with
                // the next one; a null molecule marks the end of the file.
                m = imp.read();
            } catch (MolFormatException e) {
                System.err.println("Error reading source dictionary:");
                e.printStackTrace(System.err);
                continue;
            }
            if (m == null) {
                break;
            }
            convert(m);
        }
    }

    /**
     * Returns the first non-empty value among the "synonym" property, the "NAME" property and the
     * molecule name.
     */
    static String getName(Molecule m) {
        String res = m.getProperty("synonym");
        if (res != null && res.length() > 0) {
            return res;
        }
        res = m.getProperty("NAME");
        if (res != null && res.length() > 0) {
            return res;
        }
        return m.getName();
    }

    static void convert(Molecule m) throws IOException {
        nbStructures++;
        String tradNames = null;
        String smiles = null;

        String synonyms = getName(m);
        if (synonyms.equals("")) {
            return;
        }

        // Example: "benzene;Benzol" yields two names, each lowercased and then tried on its own.
        String[] names = synonyms.split(";");
        for (int i = 0; i < names.length; i++) {
            String name = names[i];
            nbNames++;

            name = Standardize.toLowerCase(name);
            Molecule imported = computeMolecule(name);
            if (imported != null) {
                countImported(name, m, imported);
            } else if (name.length() > 20) {
                nbLong++;
                continue;
            } else {    // Failed to import the name, move it to traditional names
                // The SMILES is computed once per molecule, on the first name that needs it. If it
                // is null or empty, convert returns, skipping the molecule's remaining names and
                // writing nothing for it.
                if (smiles == null) {
                    smiles = getSmiles(m);
                    if (smiles == null) {
                        return;
                    }
                    if (smiles.isEmpty()) {
                        return;     // Don't output ungrouped
                    }
                }
                // Normally this is always true:
                String oldSmiles = nameToStructure.put(name, smiles);
                if (oldSmiles != null) {
                    if (oldSmiles.equals(smiles)) {
                        continue;   // Duplicate name-structure pair
                    }
                    // Ambiguity: store them for later
                    Set<String> structures = ambiguities.get(name);
                    // The set is created holding the earlier SMILES so the first structure is
                    // kept; later conflicts only add the new one.
                    if (structures == null) {
                        structures = new HashSet<String>();
                        ambiguities.put(name, structures);
                        structures.add(oldSmiles);
                    }
                    structures.add(smiles);
                }
                if (tradNames == null) {
                    tradNames = name;
                } else {
                    tradNames = tradNames + ";" + name;
                }
            }
        }

        System.out.println(nbStructures + " structures\t" + nbSystematic
                + "/" + nbNames + " systematic\t"
                + nbDisagree + "/" + nbNames + " disagree\t"
                + nbLong + " long");
        // tradNames is set only after smiles was obtained, so each line pairs a real SMILES with
        // the names joined by ';', e.g. "CCO\tname1;name2".
        if (tradNames != null) {
            out.write(smiles + "\t" + tradNames + "\n");
            out.flush();
        }
    }

    /**
     * Changes m in place: atom maps are cleared and S-groups ungrouped before export. An export
     * error gives null, which makes convert drop the molecule.
     */
    private static String getSmiles(Molecule m) {
        removeExtraFeatures(m);
        m.ungroupSgroups();
        try {
            return m.exportToFormat("cxsmiles:u-aeH");
        } catch (MolExportException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static void countImported(String name, Molecule dict, Molecule imported) {
        if (beldetia.marvin.io.formats.name.nameexport.Util.equal(imported, dict)) {
            nbSystematic++;
            System.out.println("Can import systematically: " + name);
        } else {
            nbDisagree++;
        }
    }

    /**
     * Sets every atom map number to 0 so dictionary map numbers are not carried into the exported
     * SMILES.
     */
    private static void removeExtraFeatures(Molecule m) {
        int i = m.getAtomCount();
        while (--i >= 0) {
            MolAtom a = m.getAtom(i);
            a.setAtomMap(0);
        }
    }

    /**
     * Runs the systematic import through TimeLimitedTask with a limit of 5000. Any exception from
     * the import becomes null inside the task, and any exception from the task itself is printed
     * and also gives null, so callers see only a molecule or null.
     */
    static Molecule computeMolecule(final String name) {
        try {
            Molecule result = (Molecule) new TimeLimitedTask(5000,
                    new TimeLimitedTask.Function() {
                        public Object run() {
                            try {
                                return IUPACNameReader.importSystematicName(name);
                            } catch (Exception e) {
                                return null;
                            }
                        }
                    }).getResult();
            return result;
        } catch (Exception e) {
            System.out.println("Exception while importing: " + name);
            e.printStackTrace();
        }
        return null;
    }

    private static void writeAmbiguities(String filename) throws IOException {
        if (ambiguities.size() == 0) {
            return;
        }
        // Writes one "SMILES\tname" line per structure of each ambiguous name whose structures
        // still differ after re-export.
        BufferedWriter w = new BufferedWriter(new FileWriter(filename));
        for (String name : ambiguities.keySet()) {
            Set<String> structures = ambiguities.get(name);
            if (allEqualIgnoringStereo(structures)) {
                continue;
            }
            for (String smiles : structures) {
                w.append(smiles + '\t' + name + '\n');
            }
        }
        w.close();
    }

    /**
     * Re-imports each SMILES and re-exports it with other format options, returning false as soon
     * as one result differs from the first. A parse or export failure is rethrown as Error, which
     * aborts the report.
     */
    private static boolean allEqualIgnoringStereo(Set<String> structures) {
        String firstWithoutStereo = null;
        for (String smiles : structures) {
            try {
                Molecule m = MolImporter.importMol(smiles, "cxsmiles");
                String withoutStereo = m.exportToFormat("cxsmiles:u0-pH");
                if (firstWithoutStereo == null) {
                    firstWithoutStereo = withoutStereo;
                } else if (!firstWithoutStereo.equals(withoutStereo)) {
                    return false;
                }
            } catch (MolFormatException e) {
                throw new Error(e);
            } catch (MolExportException e) {
                throw new Error(e);
            }
        }
        return true;
    }

}
