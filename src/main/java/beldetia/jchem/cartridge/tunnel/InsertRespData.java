/*
 * Holds the result of processing one inserted row: the processed structure, SMILES or SMARTS text,
 * formula, mass, hash code, flags, fingerprints, extra and auto-calculated column name/value
 * pairs, and descriptor data. New objects and reset start from the same state, with placeholder
 * structure text and a single-space SMILES instead of nulls.
 */
package beldetia.jchem.cartridge.tunnel;

import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.tunnel.codec.ValueObject;
import beldetia.jchem.cartridge.util.JCartUtil;

/**
 * Data object that can be traversed through the client-server tunnel that wraps the processed row and 
 * the additional data items (e.g. fps, colvals, etc)
 */
public class InsertRespData implements ValueObject {
	/**
	 * reset assigns this same literal again; change both together, or a reset object will differ
	 * from a new one.
	 */
	public String structure = "\n  Empty structure\n\n  0  0  0  0  0  0            999 V2000\nM  END";
	public String smilesOrSmarts = " ";
	public String formula;
	public Double mass;
	public int hashCode;
	public String flags;
	/**
	 * Fingerprint values; the structural fps (if any) follow the ints of the
	 * fingerprint bits (see {@link #setFpsEmpty(InsertReqData)}).
	 */
	public int[] fps;
	public String[][] xColNamesAndValues;
	public String[][] ctColNamesAndValues;
	public byte[] markushData;
	public String[] mdNames;
	public byte[][] mdFps;
	public String genericTautomer;
	
	public void reset() {
		structure = "\n  Empty structure\n\n  0  0  0  0  0  0            999 V2000\nM  END";
		smilesOrSmarts = " ";
		formula = null;
		mass = null;
		hashCode = 0;
		flags = null;
		fps = null;
		xColNamesAndValues = null;
		ctColNamesAndValues = null;
		markushData = null;
		mdNames = null;
		mdFps = null;
		genericTautomer = null;
	}

	public void setFpsEmpty(InsertReqData insertReqData) {
		// Element 0 of fingerPrintProps is read as the bit count, so a null or empty array throws
		// here.
		int numBits = insertReqData.fingerPrintProps[0];
		int intCount = JFunctions.translateBitCountToIntCount(numBits);
		// One slot per fingerprint int plus one per structural fingerprint column; if the bit
		// count translates to 16 ints and there are 2 structural columns, the array holds 18
		// zeros.
		fps = new int[intCount + insertReqData.structuralFpColCount];
		for (int ix = 0; ix < fps.length; ix++) {
			fps[ix] = 0;
		}
	}

	@Override
	public String toString() {
		StringBuffer b = new StringBuffer();
		b.append("structure=").append(structure);
		b.append(", smilesOrSmarts=").append(smilesOrSmarts);
		b.append(", formula=").append(formula);
		b.append(", mass=").append(mass);
		b.append(", hashCode=").append(hashCode);
		b.append(", flags=").append(flags);
		b.append(", fps=").append(fps);
		b.append(", xColNamesAndValues=").append(JCartUtil.flattenStringArrays(xColNamesAndValues));
		b.append(", ctColNamesAndValues=").append(JCartUtil.flattenStringArrays(ctColNamesAndValues));
		b.append(", markushData=").append(markushData);
		b.append(", mdNames=").append(JCartUtil.flattenStringArray(mdNames));
		b.append(", mdFps=").append(mdFps);
		b.append(", genericTautomer=").append(genericTautomer);
		return b.toString();
	}
	
}
