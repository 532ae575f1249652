/*
 * Wraps a SetHandler under an optional ID, passing storage and iteration straight through. Adding
 * with a standardizer can first copy the molecule and reset its dimension. print exports the whole
 * set in a chosen format, tagging each molecule with the set ID and its origin codes.
 */
package beldetia.reaction.synthesis;

import beldetia.formats.MolExporter;
import beldetia.reaction.ReactionException;
import beldetia.reaction.Standardizer;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.util.MolHandler;

import java.io.IOException;
import java.io.PrintStream;

public class MoleculeSet implements SetHandler {

	private String id = null;
	private SetHandler sh = null;
	/**
	 * When false, add with a standardizer works on a copy, so the caller's molecule is never
	 * changed.
	 */
	private boolean transform = false;
	
	public MoleculeSet(SetHandler sh) {
		this.sh = sh;
	}

	public MoleculeSet(SetHandler sh, String id) {
		this.sh = sh;
		this.id = id;
	}
	
	public void setTransform(boolean transform) {
		this.transform = transform;
	}
	
	public String getID() {
		return id;
	}
	
	public MolIterator iterator() throws ReactionException {
		return sh.iterator();
	}
	
	public MolIterator iterator(Molecule[] screenMols) throws ReactionException {
		return sh.iterator(screenMols);
	}
	
	public int add(Molecule mol) throws ReactionException {
		return sh.add(mol);
	}

	public int add(Molecule mol, int[] codes, int defcode, boolean doNotStoreDuplicates) throws ReactionException {
		return sh.add(mol, codes, defcode, doNotStoreDuplicates);
	}

	/**
	 * Without transform, a clone with dimension 0 is standardized and stored; with transform, the
	 * caller's own molecule is standardized and stored. A null standardizer skips standardization,
	 * and a SearchException becomes a ReactionException.
	 */
	public int add(Molecule mol, Standardizer standardizer) throws ReactionException {
		if (!transform) {
			mol = (Molecule)mol.clone();
			if (mol.getDim() != 0)
				mol.setDim(0);
		}
		if (standardizer != null) {
			try {
				standardizer.standardize(mol);
			} catch (SearchException e) {
				throw new ReactionException("Standardization failed.", e);
			}
		}
		return sh.add(mol);
	}
	
	/**
	 * Daylight formats get no properties and no 2D cleaning. Other formats set stag to the set ID
	 * when stag is given, field_0 to the origin codes, and clean to 2D. Molecules from a
	 * non-cloning MemSetContent are changed in place.
	 */
	public void print(PrintStream out, String fmt, String stag) throws ReactionException {
		try {
			boolean smi = MolHandler.isDaylightFormat(fmt);
			MolExporter exporter = new MolExporter(out, fmt);
			MolIterator iterator = iterator();
			Molecule mol = null;
			while ( (mol=iterator.next()) != null) {
				if (!smi) {
					if (stag != null)
						mol.setProperty(stag, id);
					mol.setProperty("field_0", getOriginString(iterator.getOriginCodes()));
					// compute 2D coordinates
					mol.clean(2, null);
				}
				exporter.write(mol);
			}
			iterator.close();
			exporter.close();
		} catch (IOException e) {
			throw new ReactionException(e);
		}
	}
	
	public void close() throws ReactionException {
		sh.close();
	}

	/**
	 * For codes {3, 5} this yields "3;5;" with a trailing separator; an empty array gives "".
	 */
	private static String getOriginString(int[] codes) {
		StringBuffer s = new StringBuffer();
		for (int i=0; i<codes.length; i++) {
			s.append(codes[i]);
			s.append(";");
		}
		return new String(s);
	}
	
}
