/*
 * Writes a Molecule as PDB text into the shared stringBuffer: a HEADER line, records for six title
 * fields, REVDAT lines, one ATOM or HETATM line per atom, CONECT lines unless turned off, then
 * MASTER and END. Header and title values come from molecule properties prefixed with pdb.,
 * falling back to fixed defaults. open sets storeConnections to true before the inherited open,
 * and a c option read by parseOption can then change it.
 */
package beldetia.marvin.io.formats.pdb;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.modules.ResidueInfo;
import beldetia.marvin.util.text.LocaleUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * Exports molecules in PDB format.
 */
public class PDBExport extends MolExportModule {

    /**
     * Scratch buffer reused by the coordinate formatter on every call.
     */
    private StringBuffer tmpsbuf = new StringBuffer();
    /**
     * Whether CONECT records are written; when off, the bond count in MASTER stays 0.
     */
    private boolean storeConnections;
	
	protected void getOptionDescriptors(String fmtname,String optnames, List l){
		// The H and -H options go to the superclass; further descriptors come from this class's
		// resource bundle.
		super.getOptionDescriptors(fmtname,"H -H",l);
		ResourceBundle rc = LocaleUtil.getResourceBundle(
		    PDBExport.class.getName(), null);
		getOptionDescriptors( rc, fmtname, null, l );
	}	

	public Object open(String fmtopts) throws MolExportException {
	    storeConnections = true;
		return super.open(fmtopts);
	}
	
	protected int parseOption(final String opts,int i) throws IllegalArgumentException
	{
		int ii = super.parseOption(opts, i);
		// A changed position means the superclass consumed the option.
		if (ii != i) return ii;
		if ((i=parseCharIfOptionSign(opts,i)) >= opts.length()) return i;
		char c = opts.charAt(i);
		if (c == 'c') {
            // c with a negative sign turns CONECT output off; c alone or with a positive sign
            // turns it on.
            storeConnections = (getOptionSign() >= 0);
            i++;
        }
		return i;
	}
	
	public Object convert(Molecule mol) {
		mol = preconvert(mol);
		StringBuffer sb = stringBuffer;
		// The inherited buffer is reused, so it is cleared first.
		sb.setLength(0);
		sb.append("HEADER    ");
		String classification = mol.getProperty("pdb.classfication");
		if(classification == null || classification.length()==0)
		    classification = "PROTEIN";
		appendLeft(classification, 40);

		// getMonth is 0-based, so skipping that many tokens lands on the month, e.g. 2 skips JAN
		// and FEB to give MAR; the day and the year modulo 100 are zero-padded to two digits.
		Date date = new Date();
		date.setTime(System.currentTimeMillis());
		int mday = date.getDate();
		StringBuffer dateSb = new StringBuffer(mday<10? "0"+mday: String.valueOf(mday));
		dateSb.append('-');
		StringTokenizer st = new StringTokenizer("JAN FEB MAR APR MAY JUN JUL AUG SEP OCT NOV DEC");
		for(int i=date.getMonth(); i>0; i--)
		    st.nextToken();
		dateSb.append(st.nextToken());
		dateSb.append('-');
		if(date.getYear() % 100 < 10)
		    dateSb.append('0');
		dateSb.append(date.getYear() % 100);
		String modDate = dateSb.toString();
		appendLeft(modDate, 12);
		String idCode = mol.getProperty("pdb.idcode");
		if(idCode==null || idCode.length()==0)
		    idCode = "NONE";
		appendLeft(idCode, 4);
		sb.append('\n');

		st = new StringTokenizer("title compnd source keywds expdta author");
		while(st.hasMoreTokens()) {
		    String field = st.nextToken();
		    String val = mol.getProperty("pdb."+field);
		    // Blank values fall back: compnd uses the molecule name when there is one, author gets
		    // a fixed name, and anything still unset is written as NULL.
		    if(val==null || val.length()==0) {
			if(field.equals("compnd")) {
			    String name = mol.getName();
			    if(name!=null && name.length()!=0)
				val = "MOLECULE: "+name;
			} else
			if(field.equals("author")) {
			    val = "Marvin";
			} else {
			    val = null;
			}
		    }
		    if(val==null) {
			val = "NULL";
		    }
		    // Each non-empty line of the value becomes its own record, since the tokenizer skips
		    // empty lines. The first record has two spaces after the field name, and later ones a
		    // continuation number from 1, so the second title line starts TITLE    1.
		    StringTokenizer st2 = new StringTokenizer(val, "\n");
		    int i = 0;
		    while(st2.hasMoreElements()) {
			appendLeft(field.toUpperCase(), 8);
			if(i>0) {
			    appendRight(i, 2, ' ');
			    sb.append(' ');
			} else 
			    sb.append("  ");
			appendLeft(st2.nextToken(), 60);
			sb.append('\n');
			i++;
		    }
		}

		String value = mol.getProperty("pdb.revdat");
		int modNum = 0;
		if(value!=null) {
		    try {
			// Characters 1 to 3 of the stored revision text hold the previous modification number;
			// non-numeric text leaves it 0, so this export is numbered 1.
			modNum = Integer.parseInt(value.substring(1,4).trim());
		    } catch(NumberFormatException ex) {
		    }
		}
		modNum++;
		sb.append("REVDAT ");
		appendRight(modNum, 3, ' ');
		sb.append("   ");
		sb.append(modDate);
		sb.append("         ");
		// 3 is written once earlier revisions exist, 0 for the first.
		sb.append(modNum>1? '3': '0');
		appendChars(34, ' ');
		sb.append('\n');
		// Stored revision lines are copied after the new one.
		if(value!=null) {
		    st = new StringTokenizer(value, "\n");
		    while(st.hasMoreTokens()) {
			sb.append("REVDAT ");
			appendLeft(st.nextToken(), 67);
			sb.append('\n');
		    }
		}

		for(int i=0; i<mol.getNodeCount(); i++) {
		    MolAtom atom = mol.getAtom(i);
		    int resType = atom.getResidueType();
		    // Atoms with a positive residue type are written as ATOM, all others as HETATM; the
		    // serial is the 1-based atom index, which CONECT reuses.
		    sb.append(resType>0? "ATOM  ": "HETATM");
		    appendRight(i+1, 5, ' ');
		    String sym = atom.getSymbol();
		    int atomId = atom.getResidueAtomId();
		    String atomName = ResidueInfo.getAtomName(resType, atomId);
		    if(atomName==null) atomName = sym;
		    // One-letter symbols get two spaces and a 3-column name, longer ones one space and 4
		    // columns, so the name field is 5 columns either way.
		    if(sym.length()==1) {
			stringBuffer.append("  ");
			appendLeft(atomName, 3);
		    } else {
			stringBuffer.append(' ');
			appendLeft(atomName, 4);
		    }

		    stringBuffer.append(' ');
		    String resName = null;
		    int resSeq = 0;
		    // Any nonzero residue type, negative ones too, takes the residue symbol and the atom's
		    // sequence number. Otherwise the containing Sgroup's subscript and 1-based index are
		    // used, and with neither the residue is UNK with number 0.
		    if(resType!=0) {
			resName = Molecule.residueSymbolOf(resType);
			if(resName!=null)
			    resName = resName.toUpperCase();
			resSeq = atom.getResidueSeq();
		    } else {
			Sgroup sg = mol.findSgroupContaining(atom);
			if(sg!=null) {
			    resName = sg.getSubscript();
			    resSeq = mol.indexOf(sg)+1;
			}
		    }
		    appendRight((resName!=null? resName: "UNK"), 3, ' ');
		    stringBuffer.append("  ");
		    appendRight(resSeq, 4, ' ');
		    stringBuffer.append("    ");
		    appendRight(atom.getX());
		    appendRight(atom.getY());
		    appendRight(atom.getZ());
		    //occupancy/temp. factor -- unknown
		    stringBuffer.append("  0.00  0.00          ");
		    appendRight(atom.getSymbol(), 2, ' ');
		    // Non-negative charges get an explicit +, so a neutral atom ends in +0; negative
		    // charges carry their own minus sign.
		    if(atom.getCharge() >= 0)
		    	sb.append('+');
		    sb.append(String.valueOf(atom.getCharge()));
		    sb.append('\n');
		}

		int nb=0;
		if (storeConnections) {
    		for(int i=0; i<mol.getNodeCount(); i++) {
    		    MolAtom atom = mol.getAtom(i);
    		    int nba=0; //neighbours
    		    for(int j=0; j<atom.getEdgeCount(); j++) {
    			MolAtom neighbor = (MolAtom)atom.getLigand(j);
    			// Bonds between two templated atoms of the same positive residue type and sequence
    			// are skipped from both ends.
    			if(atom.getResidueAtomId()>0 && neighbor.getResidueAtomId()>0 && 
    			   atom.getResidueSeq() == neighbor.getResidueSeq() && 
    			   atom.getResidueType() == neighbor.getResidueType() && 
    			   atom.getResidueType() > 0) {
    			    // Connection already defined in residue template
    			    continue;
    			}
    			int neighborIndex = mol.indexOf(neighbor);
    			if(neighborIndex>=0) {
    			    // At most four neighbours go on one CONECT line; the padding is 65 minus five
    			    // per neighbour written so far for this atom.
    			    if(nba%4==0) {
    				if(nba>0) {
    				    appendChars(65-nba*5, ' ');
    				    sb.append('\n');
    				}
    				sb.append("CONECT");
    				appendRight(i+1, 5, ' ');
    			    }
    			    appendRight(neighborIndex+1, 5, ' ');
    			    ++nba;
    			    // nb counts every neighbour written, so a bond written from both of its atoms
    			    // counts twice in MASTER.
    			    ++nb;
    			}
    		    }
    		    if(nba>0) {
    			appendChars(65-nba*5, ' ');
    			sb.append('\n');
    		    }
    		}
        }
		sb.append("MASTER        0    0    0    0    0    0    0    0");
		appendRight(mol.getNodeCount(), 5, ' ');
		sb.append("    0");
		appendRight(nb, 5, ' ');
		sb.append("    0\nEND\n");
		return sb.toString();
	}
	/**
	 * Appends the number right-aligned in a field of the given width, padded with c.
	 */
	protected void appendRight(int v, int width, char c) {
		appendRight(String.valueOf(v), width, c);
	}

	/**
	 * Appends the string right-aligned in a field of the given width, padded with c; a longer
	 * string is written whole.
	 */
	protected void appendRight(String s, int width, char c) {
		appendChars(width - s.length(), c);
		stringBuffer.append(s);
	}

	/**
	 * Appends a coordinate right-aligned in an 8 character field with 3 decimals.
	 */
	private void appendRight(final double t) {
          double y = Math.abs(t);
          int iy = (int)y;
          // The fraction is rounded to thousandths by hand. A round-up to 1000 carries into the
          // integer part, and the last three digits of 000+millis then give .000: 1.9996 yields
          // millis 1000, iy 2 and 2.000. The sign comes from t, and the last 8 characters fix the
          // width, so -12.5 is written as -12.500 after one leading space.
          int millis = (int)(1000*(y-iy) + 0.5);
          if (millis==1000) iy++;
          String padded = "000"+millis;
          int l = padded.length();
          StringBuffer sb = tmpsbuf;
          sb.setLength(0);
              sb.append(t < 0 ? "  -" : "   ");
              sb.append(iy);
          sb.append('.');
          sb.append(padded.substring(l-3,l));

          String text = sb.toString();
          l = text.length();
          stringBuffer.append(text.substring(l-8,l));
    }

}
