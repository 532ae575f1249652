package beldetia.marvin.io.formats.abbrevgroup;

import beldetia.formats.MFileFormat;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * Reads abbreviated groups, one a line: the name, a tab, the SMILES of the group, then
 * optionally the tab separated (1-based) SMILES atom indices of the first and second attachment
 * points, and name=value settings (leftName=, rightName=: the names of the group written
 * from the left or the right). The group becomes a superatom S-group of all its atoms, and the
 * molecule is named after the group.
 */
public class AbbrevGroupImport extends MolImportModule {
    private MolInputStream istream;

    public void initMolImport(MolInputStream mis) {
        istream = mis;
    }

    public boolean readMol(Molecule mol) throws MolFormatException, IOException {
        String line = istream.readLine();
        while (line != null && line.startsWith("#")) {
            line = istream.readLine();
        }
        if (line == null) {
            return false;
        }
        mol.clearForImport("abbrevgroup");
        mol.endReuse(0); // the atoms of a reused molecule go
        if (line.trim().length() == 0) {
            return true;
        }
        StringTokenizer st = new StringTokenizer(line, "\t");
        String name = st.nextToken().trim();
        if (!st.hasMoreTokens()) {
            throw new MolFormatException("SMILES missing in abbreviated group line \"" + line + "\"");
        }
        String smiles = st.nextToken().trim();
        int[] attach = new int[2];
        int n = 0;
        String leftName = null;
        String rightName = null;
        while (st.hasMoreTokens()) {
            String s = st.nextToken().trim();
            int eq = s.indexOf('=');
            if (eq >= 0) {
                String key = s.substring(0, eq).toLowerCase();
                if (key.equals("leftname")) {
                    leftName = s.substring(eq + 1);
                } else if (key.equals("rightname")) {
                    rightName = s.substring(eq + 1);
                }
                continue;
            }
            if (s.length() == 0) {
                continue;
            }
            try {
                int k = Integer.parseInt(s);
                if (n < 2) {
                    attach[n++] = k;
                }
            } catch (NumberFormatException ex) {
                throw new MolFormatException("Invalid attachment point \"" + s
                        + "\" in abbreviated group line \"" + line + "\"");
            }
        }
        MolInputStream mis = new MolInputStream(new ByteArrayInputStream(smiles.getBytes()), "smiles");
        MolImportModule mod = MFileFormat.SMILES.createImportModule();
        mod.initMolImport(mis);
        if (!mod.readMol(mol)) {
            throw new MolFormatException("Invalid SMILES in abbreviated group line \"" + line + "\"");
        }
        SuperatomSgroup sg = new SuperatomSgroup(mol);
        for (int i = 0; i < mol.getAtomCount(); i++) {
            mol.setSgroupParent(mol.getAtom(i), sg, true);
        }
        sg.setSubscript(name);
        if (leftName != null) {
            sg.getSuperAtom().setLeftName(leftName);
        }
        if (rightName != null) {
            sg.getSuperAtom().setRightName(rightName);
        }
        for (int j = 0; j < n; j++) {
            int k = attach[j];
            if (k < 1 || k > mol.getAtomCount()) {
                throw new MolFormatException("Attachment point " + k + " out of range in \""
                        + line + "\"");
            }
            MolAtom a = mol.getAtom(k - 1);
            a.setAttach(a.getAttach() | (j + 1), sg);
            if (a.getRadical() > 0 && a.getRadical() <= 3) { // the bond to the group takes the valence its bracket left free
                a.setRadical(a.getRadical() - 1);
            }
        }
        mol.setName(name);
        mol.setInputFormat("abbrevgroup");
        mol.valenceCheck();
        return true;
    }

    public Molecule createMol() {
        return new Molecule();
    }
}
