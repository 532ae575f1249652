/*
 * Wraps a molecule as a property value, built either from a given molecule or by parsing MRV text,
 * and renders it back as text in a chosen format. Java serialization stores the molecule as MRV
 * text and rebuilds it through the same parser when read, so the molecule field itself is never
 * written.
 */
package beldetia.struc.prop;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MDocument;
import beldetia.struc.MProp;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UTFDataFormatException;

public class MMoleculeProp extends MProp {
	private static final long serialVersionUID = -7687559780023024273L;

	/**
	 * Transient because writeObject and readObject carry it as MRV text instead.
	 */
	private transient Molecule molecule;

	public MMoleculeProp(Molecule m) {
		if (m == null)
			throw new NullPointerException("MMoleculeProp cannot be created with null argument");
		molecule = m;
	}

	public MMoleculeProp(String sval) throws MolFormatException {
		parseMolecule(sval);
	}

	private void parseMolecule(String sval) throws MolFormatException {
		MolInputStream mis;
		byte data[] = sval.getBytes();
		try {
			mis = new MolInputStream(new ByteArrayInputStream(data));
		}
		catch (MolFormatException ex) {
			throw ex;
		}
		catch (IOException ex) {
			throw new MolFormatException(ex);
		}
		String format = mis.getFormat();
		// Only text detected as MRV is accepted; any other detected format, or none, ends in the
		// exception below.
		if (format != null && format.equals("mrv")) {
			MolImportModule mi = (MolImportModule)MarvinModule.load("beldetia.marvin.io.formats.cml.MrvImport", null);
			try {
				mi.initMolImport(mis);

				MDocument d = mi.readDocument(new MDocument(new Molecule()));
				molecule = d.getPrimaryMolecule();
			}
			catch (MolFormatException ex) {
				throw ex;
			}
			catch (IOException ex) {
			}
			return;
		}
		throw new MolFormatException("argument is not in MRV format");
	}

	public String convertToString(String fmt, int km) throws MolExportException {
		// With no format given, the molecule's own input format is used, then MRV; "rdf" becomes
		// "rxn" for a reaction and "mol" otherwise.
		if (fmt == null)
			fmt = molecule.getInputFormat();
		if (fmt == null)
			fmt = "mrv";
		else if (fmt.equals("rdf"))
			if (molecule instanceof RxnMolecule)
				fmt = "rxn";
			else
				fmt = "mol";
		// Bit 0 of km adds an export option for MRV and CML only, e.g. km 1 with "mrv" exports as
		// "mrv:-selfrefprops".
		if ((fmt.equals("mrv") || fmt.equals("cml"))
				&&
				(km & 1) != 0)
			fmt += ":-selfrefprops";
		String s = molecule.exportToFormat(fmt);
		// Drops a leading XML declaration up to its first "?>", so "<?xml
		// version=\"1.0\"?>\n<cml>" returns "<cml>".
		if (s.startsWith("<?xml") || s.startsWith("<?XML")) {
			int i = s.indexOf("?>");
			return s.substring(i+2).trim();
		}
		return s;
	}

	public Object getPropValue() {
		return molecule;
	}

	public Molecule getMolecule() {
		return molecule;
	}

	public String getPropType() {
		return "Molecule";
	}

	public String getPropXSDType() {
		return "ENTITY";
	}

	public MProp cloneProp() {
		Molecule m = getMolecule();
		if (m != null) {
			// A molecule held by a document is cloned through the document's main-molecule clone;
			// otherwise the molecule clones itself.
			MDocument doc = m.getDocument();
			if (doc != null)
				m = doc.cloneMainMolecule();
			else
				m = m.cloneMolecule();
		}
		return new MMoleculeProp(m);
	}

	public Object clone() {
		return cloneProp();
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		String sval = in.readUTF();
		// An empty UTF string marks text too long for writeUTF, which writeObject then wrote as a
		// separate object.
		parseMolecule(sval.isEmpty() ? (String)in.readObject() : sval);
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		// km 0 keeps the self-reference option off.
		String s = convertToString("mrv", 0);
		try {
			out.writeUTF(s);
		}
		catch (UTFDataFormatException ex) {
			// text over 65535 encoded bytes: an empty string, then the text as an object
			out.writeUTF("");
			out.writeObject(s);
		}
	}
}
