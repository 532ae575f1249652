package beldetia.marvin.io.formats.abbrevgroup;

import beldetia.formats.MFileFormat;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

/**
 * Writes a molecule as an abbreviated group line: the name (the subscript of its superatom
 * S-group, else the molecule name), a tab, the SMILES, the SMILES atom indices of the
 * attachment points, and the names written from the left and the right if they differ.
 */
public class AbbrevGroupExport extends MolExportModule {

    public Object convert(Molecule mol) throws MolExportException {
        Molecule m = mol.cloneMolecule();
        String name = m.getName();
        String leftName = null;
        String rightName = null;
        for (int i = 0; i < m.getSgroupCount(); i++) {
            Sgroup sg = m.getSgroup(i);
            if (sg instanceof SuperatomSgroup) {
                name = sg.getSubscript();
                leftName = ((SuperatomSgroup) sg).getSuperAtom().getLeftName();
                rightName = ((SuperatomSgroup) sg).getSuperAtom().getRightName();
                break;
            }
        }
        // attachment atoms are marked by atom maps 1 and 2 to find them in the SMILES
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            int at = a.getAttach();
            a.setAtomMap(at == 1 ? 1 : (at == 2 ? 2 : (at == 3 ? 1 : 0)));
        }
        m.ungroupSgroups();
        MolExportModule smi = MFileFormat.SMILES.createExportModule();
        smi.open("smiles");
        String s = (String) smi.convert(m);
        smi.close();
        s = s.trim();
        StringBuffer out = new StringBuffer();
        int first = 0, second = 0, k = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '[') {
                int j = s.indexOf(']', i);
                String atom = s.substring(i, j + 1);
                k++;
                int colon = atom.lastIndexOf(':');
                if (colon > 0) {
                    int map = Integer.parseInt(atom.substring(colon + 1, atom.length() - 1));
                    if (map == 1) {
                        first = k;
                    } else if (map == 2) {
                        second = k;
                    }
                    atom = atom.substring(0, colon) + "]";
                    // the attachment takes the place of a hydrogen: an organic subset atom
                    // is written without brackets, so that its hydrogens are implicit
                    String bare = atom.substring(1, atom.length() - 1).replaceFirst("H[0-9]*$", "");
                    if (bare.matches("B|C|N|O|P|S|F|Cl|Br|I|b|c|n|o|p|s")) {
                        atom = bare;
                    }
                }
                out.append(atom);
                i = j;
                continue;
            }
            if ((c == 'C' && i + 1 < s.length() && s.charAt(i + 1) == 'l')
                    || (c == 'B' && i + 1 < s.length() && s.charAt(i + 1) == 'r')) {
                out.append(c).append(s.charAt(++i));
                k++;
                continue;
            }
            if ("BCNOPSFIbcnops*".indexOf(c) >= 0) {
                k++;
            }
            out.append(c);
        }
        StringBuffer sb = new StringBuffer(name);
        sb.append('\t').append(out);
        if (first != 0) {
            sb.append('\t').append(first);
            if (second != 0) {
                sb.append('\t').append(second);
            }
        }
        if (leftName != null && !leftName.equals(name)) {
            sb.append("\tleftName=").append(leftName);
        }
        if (rightName != null && !rightName.equals(name)) {
            sb.append("\trightName=").append(rightName);
        }
        return sb.append('\n').toString();
    }
}
