/*
 * Reads one molecule from a fixed-column Sybyl text record: a header with the atom count and the
 * name, one line per atom, a bond count line, one line per bond, and a trailer whose first field
 * must be 0. readMol walks these sections in that order over the stream stored by initMolImport,
 * which must be called first. The fields line and indx are shared with atoi, which reads
 * successive fixed-width integer fields from the current line.
 */
package beldetia.marvin.io.formats.tripos;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.StringTokenizer;

/**
 * Import filter for Tripos Sybyl format.
 */

public class SybylImport extends MolImportModule {
	private String line;
	private int indx;
	private MolInputStream istream;
	/**
	 * Table from the atom type column to an atomic number; an entry of 0 makes readMol fall back
	 * to the element symbol.
	 */
	static private int[] atypes = new int[35];

	static {
		StringTokenizer st = new StringTokenizer(
			"0 6 6 6 6 7 7 7 8 8 "+		// 0..9
			"16 7 15 1 35 "+			// 10..14
			"17 9 53 16 7 "+			// 15..19
			"0 11 19 20 3 "+			// 20..24
			"13 0 14 7 16 "+			// 25..29
			"16 7 6 6 6 ");				// 30..34
		// Fills atypes in token order; there are 35 tokens, one per slot.
		for (int i=0; st.hasMoreElements(); i++) {
			atypes[i] = Integer.parseInt(st.nextToken());
		}
	}

	public void initMolImport(MolInputStream is) throws IOException {
		this.istream = is;
	}

	public boolean readMol(Molecule mol) throws IOException {
		int linecount = 1;
		MolInputStream mis = istream;

		try {
			int i;
			indx = 0;

			// The header must reach column 28 because the name is cut from columns 8 to 28; the
			// atom count is the first 4-column field.
			if ((line = mis.readLine()) == null || line.length()<28) 
				return false;
			int na = atoi(4);
			mol.clearForImport("sybyl");
			mol.setName(line.substring(8,28).trim());

			boolean allinorigin = true;
			// Atom lines use fixed columns: the type in 4..8, x, y and z in three 9-wide fields
			// starting at 8, and the symbol from 35 on.
			for (i=0; i<na; i++) {
				indx = 0;
				linecount++;
				if ((line = mis.readLine()) == null || line.length()<36) {
					throw new MolFormatException(linecount+": atom line too short");
				} 
				int atype = Integer.parseInt(line.substring(4,8).trim());
				double x = Double.valueOf(line.substring(8,17)).doubleValue();
				double y = Double.valueOf(line.substring(17,26)).doubleValue();
				double z = Double.valueOf(line.substring(26,35)).doubleValue();
				// A coordinate counts as zero within 0.00005. Any nonzero z makes the molecule 3D,
				// and if every atom lies at the origin the dimension is set to 0 after the loop.
				boolean inorigin = x>-0.00005 && x<0.00005 && y>-0.00005 && y<0.00005;
				if (z<-0.00005 || z>0.00005) {
					mol.setDim(3);
					inorigin = false;
				}
				if (allinorigin && !inorigin)
					allinorigin = false;
				int charge = 0;
				String symbol = line.substring(35);
				int atno = 0;
				// Type codes outside the table, or mapped to 0, are resolved from the symbol; if
				// that also gives 0 the line is rejected.
				if (atype>=0 && atype<atypes.length)
					atno = atypes[atype];
				if (atno==0)
					atno = MolAtom.numOf(symbol);
				if (atno==0) {
					throw new MolFormatException(
						linecount+": unknown atom type \""+symbol+"\"");
				}
				MolAtom atom = mol.reuseAtom(atno,i);
				atom.setForSpecIsotopeSymbol(symbol);
				atom.setXYZ(x,y,z);
			}

			if (allinorigin)
				mol.setDim(0);

			// indx is reset before every line because atoi keeps reading from where the last field
			// ended.
			indx = 0;
			linecount++;
			if ((line=mis.readLine())==null || line.length()<4) {
				throw new MolFormatException(linecount+": line too short");
			}
			int nb = atoi(4);
			for (i=0; i<nb; i++) {
				linecount++;
				indx = 0;
				// Bond lines need 25 columns: three 4-wide fields for the id and the two atom
				// numbers, then a 13-wide type field.
				if ((line=mis.readLine())==null || line.length()<25) {
					throw new MolFormatException(linecount+
												 ": bond line too short");
				}
				atoi(4); // skip the bond id number
				// Atom numbers are 1-based in the file, so "   1   2" gives indices 0 and 1, and
				// both must be below na.
				int i1 = atoi(4) - 1;
				int i2 = atoi(4) - 1;
				int t = atoi(13);
				// Type 5 is stored as 4; after that only 1 to 4 and 8 are accepted.
				if (t==5)	// resonant bond
					t = 4;
				if (i1<0 || i1>=na ||
					i2<0 || i2>=na ||
					t<1 ||
					(t>4 && t!=8)) {
					throw new MolFormatException(linecount+": bond error");
				}
				MolBond bond = new MolBond(mol.getAtom(i1),mol.getAtom(i2),t);
				mol.add(bond);
			}

			indx = 0;
			linecount++;
			if ((line=mis.readLine())==null || line.length()<4) {
				throw new MolFormatException(linecount+": line too short");
			}
			// The trailer must start with a count of 0; only then is endReuse given the atom
			// count.
			int n0 = atoi(4);
			if (n0!=0) {
				throw new MolFormatException(linecount+": wrong last line");
			}
			mol.endReuse(na);
		} catch (NumberFormatException e) {
			// Any malformed number in the sections above becomes a MolFormatException carrying the
			// line count reached.
			throw new MolFormatException(linecount+": error in line");
		}
		// Valences are checked only after the whole record has parsed.
		mol.valenceCheck();
		return true;		
	}

	public Molecule createMol() {
		return new Molecule();
	}

	/**
	 * Skipping is not offered; skipMol and skipToNext both report false without reading.
	 */
	public boolean isSkippingSupported() {
		return false;
	}

	public boolean skipMol() {
		return false;
	}

	public boolean skipToNext() {
		return false;
	}

	/**
	 * Parses the next w-wide integer field of line starting at indx, then moves indx to the end of
	 * the field. Leading spaces are skipped and shrink the width: with indx 0 and "   5   3",
	 * atoi(4) parses "5" and sets indx to 4, and the next call parses "3". A line shorter than
	 * indx+w gives 0 and leaves indx where it was.
	 */
	private int atoi(int w) {
		int i = indx;
		if (line.length()<i+w)
			return 0;
		String s = line;
		for (; s.charAt(i)==' '; i++,w--);
		return Integer.parseInt(s.substring(i,indx=i+w));
	}
}
