/*
 * Imports PDB input through one PDBReader kept for the module's lifetime. initMolImport hands the
 * reader its stream, setOptions changes its settings, and readMol reads one MacroMolecule and
 * converts it into the caller's Molecule. The static read opens a file with a fresh reader at its
 * default settings.
 */
package beldetia.marvin.io.formats.pdb;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.MacroMolecule;
import beldetia.struc.Molecule;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.StringTokenizer;

public class PDBImport extends MolImportModule {

    private PDBReader pdbReader = null;

    public PDBImport() {
	pdbReader = new PDBReader();
    }

    public void initMolImport(MolInputStream is) throws IOException {
	pdbReader.setInput(is);
    }

    public void setOptions(final String opts) {
	if (opts != null) {
	    StringTokenizer tokenizeOpts = new StringTokenizer(opts, ",");
	    while (tokenizeOpts.hasMoreTokens()) {
		String tok = tokenizeOpts.nextToken();
		// The c test stands apart from the chain below, which c then passes without a match; H or
		// +H and -H pass fixed modes to setHydrogenize.
		if (tok.equals("c"))
		    pdbReader.setOmitConnect(true);
		if (tok.equals("b"))
		    pdbReader.setFixBondTypes(false);
		else if (tok.equals("H") || tok.equals("+H"))
		    pdbReader.setHydrogenize(3);
		else if (tok.equals("-H"))
		    pdbReader.setHydrogenize(16);
	    }
	}
    }

    public boolean readMol(Molecule mol) throws IOException {
	mol.clearForImport("pdb");
	try {
		MacroMolecule mm = read();
		// A null from the reader means no molecule was read, reported as false.
		if(mm==null)
		    return false;
		convert(mm, mol);
		return true;
	} catch(MacroMolecule.BadMoleculeException e) {
		// Reader errors are rethrown as a format exception carrying only the message.
		throw new MolFormatException(e.getMessage());
	}
    }

    public Molecule createMol() {
	return new Molecule();
    }

    public MacroMolecule read() throws IOException, MacroMolecule.BadMoleculeException {
	return pdbReader.read();
    }

    public void convert(MacroMolecule mm, Molecule mol) {
	pdbReader.convert(mm, mol);
    }

    public static MacroMolecule read(String fileName) throws IOException, MacroMolecule.BadMoleculeException {
	PDBReader pdbReader = new PDBReader();
	pdbReader.setInput(new MolInputStream(new BufferedInputStream(new FileInputStream(fileName))));
	return pdbReader.read();
    }
}
