/*
 * Builds CDX bytes in the shared buffer out, using little-endian 16-bit tags and lengths and
 * 32-bit ids. convert writes a fixed header and a page tag with the next id from cID. It then
 * walks a cloned molecule's document objects, printing each one's class to stderr, and closes with
 * two zero tags before returning the buffer. addAtom, addBond and addTextBox each take the current
 * cID, advance it and record the id in the map id. addBond reads its end-atom ids back from that
 * map, so the atoms must be added first.
 */
package beldetia.marvin.io.formats.cdx;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MTextBox;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;

public class CDXExport extends MolExportModule
{
	String format = "cdx";
	/**
	 * Next object id to hand out, starting at 1; each written object takes the current value and
	 * then advances it.
	 */
	int cID = 1;
	/**
	 * Maps each written atom, bond or text box to its id as a decimal string.
	 */
	HashMap id = new HashMap();

	ByteArrayOutputStream out = new ByteArrayOutputStream();

	public boolean isDocumentExport()
	{
		return true;
	}

	/**
	 * Low byte first, so 0x8004 is written as 0x04 then 0x80; bits above 16 are dropped.
	 */
	private void writeInt16(int x) throws IOException
	{
		byte[] buf = new byte[2];
		
		buf[1] = (byte)((x & 0xff00) >>> 8);
		buf[0] = (byte)(x & 0x00ff);

		out.write(buf);
	}

	/**
	 * Bytes go out from least to most significant, so 1 becomes 01 00 00 00.
	 */
	private void writeInt32(int x) throws IOException
	{
		byte[] buf = new byte[4];

		buf[3] = (byte)((x & 0xff000000) >>> 24);
		buf[2] = (byte)((x & 0x00ff0000) >>> 16);
		buf[1] = (byte)((x & 0x0000ff00) >>> 8);
		buf[0] = (byte)(x & 0x000000ff);

		out.write(buf);
	}

	/**
	 * A zero 16-bit tag; convert writes two after the page, while addAtom and addBond write one
	 * after their properties.
	 */
	private void end() throws IOException
	{
		writeInt16(0x0000);
	}

		
		
	public Object convert(Molecule mol)
		throws MolExportException
	{
		try
		{
			// CDX file header
			byte[] header =
				{ 0x56, 0x6a, 0x43, 0x44, 0x30, 0x31, 0x30, 0x30, 0x04, 0x03,
				  0x02, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
				  0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
		
			out.write(header);
			writeInt16(CDXConstants.page);
			writeInt32(cID);
			cID++;
			Molecule temp = mol.cloneMoleculeWithDocument();
			MDocument mDoc = temp.getDocument();
			if (mDoc != null)
			{
				int mCount = mDoc.getObjectCount();
				for (int i = 0; i < mCount; i++)
				{
					MObject mo = mDoc.getObject(i);
					System.err.println(mo.getClass());
				}
			}
			
			end();
			end();
			header = out.toByteArray();
			for (int i = 0; i < out.size(); i++)
			{
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return out.toByteArray();
	}

		private void addTextBox(MObject mo) throws IOException
		{
			MTextBox mt = (MTextBox)mo;

			writeInt16(CDXConstants.t);
			writeInt32(cID);
			cID++;

			id.put(mt, Integer.toString(cID));
		}

		private void addBond(MolBond bond) throws IOException
		{
			writeInt16(CDXConstants.b);
			writeInt32(cID);
			id.put(bond, Integer.toString(cID));
			cID++;
			
			// Each property is a 16-bit tag, a 16-bit byte length, then the value. If an end atom
			// has no id yet, Integer.parseInt gets null and throws NumberFormatException.
			writeInt16(0x0604); // begin atom
			writeInt16(4); // length
			writeInt32(Integer.parseInt((String)id.get(bond.getAtom1())));
			writeInt16(0x0605); // end atom
			writeInt16(4); //  length
			writeInt32(Integer.parseInt((String)id.get(bond.getAtom2())));
			writeInt16(0x0600); // Bond order
			writeInt16(2);
			writeInt16(bond.getType());
			end();
		}
		
		private void addAtom(MolAtom atom) throws IOException
		{
			writeInt16(CDXConstants.n);
			writeInt32(cID);
			id.put(atom, Integer.toString(cID));
			cID++;
			writeInt16(0x0200); // xy position
			writeInt16(8); // dataLength
			// y is negated, so a point above the origin gets a negative value, and y is written
			// before x.
			int pos = -toCDXUnits(atom.getY());
			writeInt32(pos); // y point
			pos = toCDXUnits(atom.getX());
			writeInt32(pos); // x point

			writeInt16(0x0402); // element id
			writeInt16(2); // length
			writeInt16(atom.getAtno());

			// write formal charge
			if (atom.getCharge() != 0)
			{
				writeInt16(0x0421);
				writeInt16(1);
				// OutputStream.write(int) keeps only the low byte, so a charge of -1 is written as
				// 0xff.
				out.write(atom.getCharge());
			}
			
			end();
		}
		
		private int toCDXUnits(double coordinate)
		{
			int cdxBondLength = 0x1e0000;
			// Scales so that 1.54 input units become 0x1e0000: 1.54 gives 1966080, and the int
			// cast truncates toward zero.
			return (int)(coordinate * ((double)cdxBondLength / 1.54));
		}
}
