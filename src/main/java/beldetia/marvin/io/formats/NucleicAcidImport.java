package beldetia.marvin.io.formats;

import beldetia.formats.MFileFormat;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Reads one-letter RNA (A, C, G, U) and DNA (A, C, G, T) sequences, one sequence a line, into
 * the nucleic acid molecule: the nucleosides of {@link NucleicAcidSource} ("A", ... for RNA,
 * "dA", ... for DNA) joined 3' to 5' by phosphodiester groups.
 */
public class NucleicAcidImport extends MolImportModule {
    private MolInputStream istream;

    public void initMolImport(MolInputStream mis) {
        istream = mis;
    }

    public boolean readMol(Molecule mol) throws MolFormatException, IOException {
        String line = istream.readLine();
        if (line == null) {
            return false;
        }
        String fmt = istream.getFormat();
        String seq = line.trim().toUpperCase();
        boolean dna = "dna".equals(fmt) || (!"rna".equals(fmt) && seq.indexOf('T') >= 0);
        fmt = dna ? "dna" : "rna";
        mol.clearForImport(fmt);
        mol.endReuse(0); // the atoms of a reused molecule go
        NucleicAcidSource src = NucleicAcidSource.getInstance();
        String[] names = src.getImportNames();
        if (names == null) {
            throw new MolFormatException("Nucleic acid dictionary not available");
        }
        MolAtom prev3 = null;
        for (int i = 0; i < seq.length(); i++) {
            char c = seq.charAt(i);
            if (c == ' ' || c == '\t') {
                continue;
            }
            String name = (dna ? "d" : "") + c;
            int k = indexOf(names, name);
            if (k < 0) {
                throw new MolFormatException("Unknown " + (dna ? "DNA" : "RNA")
                        + " nucleotide '" + c + "' in \"" + line + "\"");
            }
            Molecule m = readSmiles((String) src.getSMILESVector().get(k));
            MolAtom o5 = m.getAtom(src.getImportFirtsAttachPoints()[k] - 1);
            MolAtom o3 = m.getAtom(src.getImportSecondAttachPoints()[k] - 1);
            mol.fuse(m);
            if (prev3 != null) {
                MolAtom p = new MolAtom(15);
                MolAtom oDouble = new MolAtom(8);
                MolAtom oH = new MolAtom(8);
                mol.add(p);
                mol.add(oDouble);
                mol.add(oH);
                mol.add(new MolBond(p, oDouble, 2));
                mol.add(new MolBond(p, oH, 1));
                mol.add(new MolBond(prev3, p, 1));
                mol.add(new MolBond(p, o5, 1));
            }
            prev3 = o3;
        }
        mol.valenceCheck();
        mol.setInputFormat(fmt);
        if (mol.getAtomCount() != 0) {
            mol.clean(2, null);
        }
        return true;
    }

    private static int indexOf(String[] a, String s) {
        for (int i = 0; i < a.length; i++) {
            if (a[i].equals(s)) {
                return i;
            }
        }
        return -1;
    }

    private static Molecule readSmiles(String smiles) throws IOException {
        MolInputStream mis = new MolInputStream(new ByteArrayInputStream(smiles.getBytes()), "smiles");
        MolImportModule mod = MFileFormat.SMILES.createImportModule();
        mod.initMolImport(mis);
        Molecule m = new Molecule();
        if (!mod.readMol(m)) {
            throw new MolFormatException("Bad nucleoside SMILES " + smiles);
        }
        return m;
    }

    public Molecule createMol() {
        return new Molecule();
    }
}
