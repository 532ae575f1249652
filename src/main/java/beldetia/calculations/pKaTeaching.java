package beldetia.calculations;

import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.io.File;
import java.io.IOException;

/**
 *	This program change the marked ionic groups on molecule.<br>
 *	This program is for the use of createpKaCenterDataFile.java class.
 */
public class pKaTeaching {

    /**
     *  Standardizes the ionic groups of the molecule.
     *
     */
    private pKaTeaching(Molecule m) {
        // Hydrogens are made implicit first so that an N+ or S+ atom that has no explicit H ligand
        // can be told apart by its implicit H count in transformIonic.
        m.implicitizeHydrogens(255);
        // Kekulé form is needed here because the charged centres are rewired through explicit
        // single and double bond types; aromatization is restored afterwards.
        m.dearomatize();
        standardizeIonicGroups(m);
        m.aromatize(MoleculeGraph.AROM_BASIC);
    }

    /**
     *	This method transform the ionic groups on the structure. (e.g. from N+ to N= to N).
     *
     */
    private void standardizeIonicGroups(Molecule mol) {
        // Iterates from the last atom down, because transformIonic may remove a hydrogen atom,
        // which would shift the indices of the atoms after it.
        for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
            MolAtom a = mol.getAtom(i);
            if (a.getAtno() == 7 && a.getCharge() == 1) {
                int radical = a.getRadical();
                // Only N+ atoms whose radical value is not 2, 6 or 10 are converted.
                if (radical != 2 && radical != 6 && radical != 10) {
                    for (int j = a.getEdgeCount() - 1; j >= 0; j--) {
                        MolAtom o = (MolAtom) a.getLigand(j);
                        if (o.getAtno() == 8) {
                            MolBond b = (MolBond) a.getEdge(j);
                            if (b.getType() == 1) {
                                if (o.getCharge() == -1) {
                                    transformIonic(mol, a, o, b);
                                    // Only one N+–O- pair is converted per nitrogen, even if more
                                    // oxygen ligands match.
                                    break;
                                }
                            }
                        }
                    }
                }
            } else if (a.getAtno() == 16 && a.getCharge() == 1) {
                // sc counts the neutral carbons singly bonded to the sulfur; S+–O- is converted
                // only when there are at least two, as in a sulfoxide written as a
                // charge-separated pair.
                int sc = 0;
                MolBond b1 = null;
                MolAtom o1 = null;
                for (int j = a.getEdgeCount() - 1; j >= 0; j--) {
                    MolAtom o = (MolAtom) a.getLigand(j);
                    if (o.getAtno() == 8) {
                        MolBond b = (MolBond) a.getEdge(j);
                        if (b.getType() == 1) {
                            if (o.getCharge() == -1) {
                                // If several O- ligands match, the one with the lowest edge index
                                // is kept, because the loop runs downwards.
                                b1 = b;
                                o1 = o;
                            }
                        }
                    } else if (o.getAtno() == 6) {
                        MolBond b = (MolBond) a.getEdge(j);
                        if (b.getType() == 1) {
                            if (o.getCharge() == 0) {
                                sc++;
                            }
                        }
                    }
                }
                if (b1 != null && sc >= 2) {
                    transformIonic(mol, a, o1, b1);
                }
            }
        }
    }

    /**
     *	This method transform the ionic groups on the structure.
     *
     */
    private void transformIonic(Molecule mol, MolAtom a1, MolAtom a2, MolBond b) {
        // The positive atom of the pair is the one whose hydrogen may be dropped when the bond is
        // raised to a double bond.
        MolAtom a = a1.getCharge() > 0 ? a1 : a2;
        int type;
        // With no implicit H, an explicit H that can be made implicit is removed and the bond
        // stays single; otherwise the bond becomes double to balance the cleared charges.
        if (a.getImplicitHcount() <= 0) {
            type = 2;
            for (int i = a.getEdgeCount() - 1; i >= 0; i--) {
                MolAtom ligand = (MolAtom) a.getLigand(i);
                if (ligand.isImplicitizableH(0)) {
                    mol.removeNode(ligand);
                    type = 1;
                    break;
                }
            }
        } else {
            // An atom that still carries implicit H keeps a single bond, so only the two charges
            // are cleared.
            type = 1;
        }
        b.setType(type);
        a1.setCharge(0);
        a2.setCharge(0);
        // Valences are re-evaluated after the charges and the bond order change, so the implicit H
        // counts follow the new structure.
        a1.valenceCheck();
        a2.valenceCheck();
    }

    /**
     *	This method saves the experimental pKa values and the corresponding atom indices of the molecule.
     *
     *
     *  @param m The molecule holding the pKa and ID properties.
     *  @return A 2D double type array includes the experimental pKa values and the
     *   number of the measured atoms (two lines).
     *
     */
    private static double[][] getExperimentalpKaCouples(Molecule m) {
        double[][] pkaCouple;
        int i = 0;
        int j, jj, k, baseIndex = 1, x;
        double[] pka;
        int[] pkaIndx, atomIndx, idIndx;
        j = 0;
        jj = 0;
        k = m.getPropertyCount();
        pka = new double[k];
        pkaIndx = new int[k];
        atomIndx = new int[k];
        idIndx = new int[k];
        for (k = 0; k < m.getPropertyCount(); k++) {
            String ps = m.getPropertyKey(k);
            String s = "";
            int indx;
            // Keys longer than three characters give a three-letter prefix, and keys of exactly
            // three give a two-letter one, so "ID5" is read as "ID" while "pKa" alone never
            // matches.
            if (ps.length() > 3) {
                s = ps.substring(0, 3);
            } else {
                if (ps.length() > 2) {
                    s = ps.substring(0, 2);
                }
            }
            if (s.equals("pKa") == true || s.equals("pka") == true) {
                try {
                    // The suffix after "pKa" is the pairing number, for example "pKa2" gives 2;
                    // keys with a non-numeric suffix are skipped silently.
                    s = ps.substring(3, ps.length());
                    indx = Integer.parseInt(s);
                    pkaIndx[j] = indx;
                    pka[j] = Double.parseDouble(m.getProperty(ps));
                    j++;
                } catch (NumberFormatException nfe) {
                }
            } else {
                if (s.equals("ID") == true || s.equals("id") == true) {
                    try {
                        s = ps.substring(2, ps.length());
                        indx = Integer.parseInt(s);
                        idIndx[jj] = indx;
                        // The ID property value is read as an atom number; see the later
                        // subtraction of baseIndex.
                        atomIndx[jj] = Integer.parseInt(m.getProperty(ps));
                        jj++;
                    } catch (NumberFormatException nfe) {
                    }
                }
            }
        }	// Find out the shortest length between pKa and atomIndex;
        int ss = 0;
        // The result holds at most min(pKa count, ID count) pairs; slots left without a matching
        // number stay NaN.
        if (j < jj) {
            ss = j;
        } else {
            ss = jj;
        }
        pkaCouple = new double[2][ss];
        for (i = 0; i < ss; i++) {
            pkaCouple[0][i] = Double.NaN;
            pkaCouple[1][i] = Double.NaN;
        }
        x = 0;
        for (i = 0; i < jj; i++) {
            k = 0;
            boolean find = false;
            while (k < j && !find) {
                // Only the first pKa with the same suffix number is used for each ID.
                if (pkaIndx[k] == idIndx[i]) // this special ID number has fondamental pKa value.
                {
                    find = true;
                }
                k++;
            }
            if (find) {
                pkaCouple[0][x] = pka[k - 1]; // Asssign the pka value.
                // Property atom numbers start at 1, so ID value 5 is stored as atom index 4.
                pkaCouple[1][x] = atomIndx[i] - baseIndex; // save the atom index.
                x++;
            }
        }
        return pkaCouple;
    }

    /**
     *	Delete unnecessary sub-directories include their content. (works recursively)
     *
     */
    private static boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            // The contents are deleted first, since File.delete fails on a directory that is not
            // empty; one failure stops the whole deletion.
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }

        return dir.delete();
    }

    /**
     *	Delete unnecessary pKa center files.
     *
     */
    private static void deleteAllUnUsedFiles(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                deleteAllUnUsedFiles(new File(dir, children[i]));
            }
        } else {
            String f = dir.getName();
            int L = f.length();
            // Takes the fifth-from-last character, which for a name like "x3.txt" is the digit
            // before a four-character extension; files whose name has no digit in that place are
            // deleted. A name shorter than five characters throws StringIndexOutOfBoundsException.
            String y = f.substring(L - 5, L - 4);
            try {
                Integer.parseInt(y);
            } catch (NumberFormatException ex) {
                dir.delete();
            }
        }
    }

    /**
     *	Delete unnecessary pKa center directories.
     *
     */
    public static void deleteAllUnUsedDirs(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            // Only directories that are empty at the moment they are visited are removed; a parent
            // that becomes empty after its children are deleted remains.
            if (children.length == 0) {
                dir.delete();
            }
            for (int i = 0; i < children.length; i++) {
                deleteAllUnUsedDirs(new File(dir, children[i]));
            }
        }
    }

    /**
     * This static method calls the neccessary methods to calculate delta pKa values for any acidic or basic.
     * @param importer is an importer for the molecule.
     * @param parentPath is the path for the parent directory of the pKa definition files.
     * @throws NumberFormatException
     * @throws IOException
     */
    static void calculatepKaIncrements(MolImporter importer, String parentPath) throws NumberFormatException, IOException {
        if (parentPath == null || parentPath.length() == 0) {
            parentPath = "pKaReg";
        } else {
            // Either way the data directory is a subdirectory named pKaReg, so an existing one is
            // wiped and rebuilt on every run.
            if (parentPath.endsWith("/")) // if parent directory has values with '/' on the and.
            {
                parentPath += "pKaReg";
            } else {
                parentPath = parentPath + "/pKaReg"; // else adds it to end of the directory path.
            }
        }
// delete previous folder if it exists
        File d = new File(parentPath);
        if (d.exists()) {
            pKaTeaching.deleteDir(d);
        }
// create parameter folder
        createpKaCenterDataFile crpka = new createpKaCenterDataFile();
        crpka.setWorkdirectoryPath(parentPath);
        crpka.initCenterDirectories();

// get the experimental pka values
        Molecule mol = new Molecule();
        int idCount = 0;
        double[][] pKaCouples = (double[][]) null;
        while (importer.read(mol)) {
            // extract the experimental pKa and Id properties.
            pKaCouples = pKaTeaching.getExperimentalpKaCouples(mol);
            // Remember the measured atoms, since standardisation may remove hydrogens before them.
            MolAtom[] pKaAtoms = new MolAtom[pKaCouples[1].length];
            for (int i = 0; i < pKaAtoms.length; i++) {
                double idx = pKaCouples[1][i];
                if (!Double.isNaN(idx) && idx >= 0 && idx < mol.getAtomCount()) {
                    pKaAtoms[i] = mol.getAtom((int) idx);
                }
            }
            // simple chemical structure standardisation.
            new pKaTeaching(mol);
            for (int i = 0; i < pKaAtoms.length; i++) {
                for (int n = 0; pKaAtoms[i] != null && n < mol.getAtomCount(); n++) {
                    if (mol.getAtom(n) == pKaAtoms[i]) {
                        pKaCouples[1][i] = n;
                        break;
                    }
                }
            }
            // Update the parameters.
            crpka.setpKaExpAtomIdCouples(pKaCouples);
            crpka.createpKaCenterDataFile(mol);
        }
        // Runs once, after all molecules have been read, so it sees every centre file that was
        // written.
        crpka.setUnknownpKaParameters();
        pKaTeaching.deleteAllUnUsedFiles(new File(parentPath));
        // Delete useless folders.
        pKaTeaching.deleteAllUnUsedDirs(new File(parentPath));
    }
}
