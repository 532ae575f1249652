/*
 * Merges annotations from a tab-separated text into a reaction library, using fixed file paths.
 * Transformations with a non-empty REACTION_ID are indexed by PARENT>>CHILD and grouped by
 * REACTION_ID; both indexes hold the same objects, so properties added through the first appear in
 * the groups. Each library entry, counted from 1 as its ID, gets its group stored as MRV text in
 * EXAMPLE, and every entry is written out.
 */
package beldetia.alchemist.metabolizer.migration;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReactionImporter {

    public static void main(String[] args) throws Exception {
        MolImporter mi = new MolImporter("E:\\temp3\\Biotransformation_Aureus.mrv");
        MolExporter e = new MolExporter(new FileOutputStream("E:\\temp3\\library2.mrv"), "mrv");
        BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream("E:\\temp3\\AUREUS2.txt")));
        Map<String, Molecule> aureus = new HashMap<String, Molecule>();
        Map<String, List<Molecule>> aureusByReactionId = new HashMap<String, List<Molecule>>();
        Molecule m;
        while ((m = mi.read()) != null) {
            if (m.getProperty("REACTION_ID") != null && !m.getProperty("REACTION_ID").equals("")) {
                // The key is built before PARENT and CHILD are cleared, so text lines still find
                // the molecule while the stored examples drop those properties.
                String key = m.getProperty("PARENT") + ">>" + m.getProperty("CHILD");
                aureus.put(key, m);
                m.setProperty("CHILD", null);
                m.setProperty("PARENT", null);

                if (aureusByReactionId.containsKey(m.getProperty("REACTION_ID"))) {
                    aureusByReactionId.get(m.getProperty("REACTION_ID")).add(m);
                } else {
                    List<Molecule> t = new ArrayList<Molecule>();
                    t.add(m);
                    aureusByReactionId.put(m.getProperty("REACTION_ID"), t);
                }

            }
        }

        List<Molecule> library = new ArrayList<Molecule>();
        MolImporter libI = new MolImporter("E:\\temp3\\library.mrv");
        Molecule l;
        while ((l = libI.read()) != null) {
            library.add(l);
        }

        String line = null;
        while ((line = r.readLine()) != null) {
            String key = null;
            String[] split = line.split("\t");
            // A line with fewer than seven columns is printed and the program exits with status 0
            // before the library is written.
            try {
                key = split[1] + ">>" + split[6];
            } catch (Exception ex) {
                System.out.println(line);
                System.exit(0);
            }
            if (aureus.containsKey(key)) {
                Molecule molecule = aureus.get(key);
                molecule.setProperty("Mol_name", split[2]);
                molecule.setProperty("AUREUS reaction name", split[5]);
                if (split.length > 7) {
                    molecule.setProperty("PUBLICATION", split[7]);
                }
                if (split.length > 8) {
                    molecule.setProperty("PUB_YEAR", split[8]);
                }
                // Column 3 names a property whose value is column 4; with ten or more columns,
                // column 9 is appended to the name, e.g. "A" and "B" give property "AB".
                if (split.length >= 10) {
                    molecule.setProperty(split[3] + split[9], split[4]);
                } else {
                    molecule.setProperty(split[3], split[4]);
                }
            }
        }
        // The counter is compared with REACTION_ID strings, so library order must match the
        // numbering used when the transformations were labelled.
        int id = 1;
        for (Molecule molecule : library) {

            String property = molecule.getProperty("EXAMPLE");
            if (aureusByReactionId.containsKey(String.valueOf(id))) {
                List<Molecule> molecules = aureusByReactionId.get(String.valueOf(id));

                // Existing examples are appended after the group, so the new EXAMPLE lists the
                // grouped transformations first.
                if (property != null) {
                    final MolImporter importer = new MolImporter(new ByteArrayInputStream(property.getBytes()));
                    Molecule m1;
                    while ((m1 = importer.read()) != null) {
                        molecules.add(m1);
                    }
                }
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                final MolExporter exporter = new MolExporter(baos, "mrv");
                for (Molecule molecule1 : molecules) {
                    exporter.write(molecule1);
                }
                exporter.close();
                molecule.setProperty("EXAMPLE", baos.toString());
            }
            // Entries with no group are written unchanged.
            e.write(molecule);

            id++;

        }
        e.close();
    }
}
