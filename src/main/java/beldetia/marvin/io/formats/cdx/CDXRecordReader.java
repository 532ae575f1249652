/*
 * Treats a whole CDX input as one record. Only a call made at file position 0 parses it through
 * CDXImport into a Molecule, and the record carries that molecule as mrv text. Any call at another
 * position returns null. skipRecord parses the same way.
 */
package beldetia.marvin.io.formats.cdx;

import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.AbstractMRecordReader;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.InputStream;

public class CDXRecordReader extends AbstractMRecordReader
{
    public CDXRecordReader(InputStream input, String options)
	    throws IOException
    {
        super(input, options);
    }

	public MRecord nextRecord()
		throws MRecordParseException, IOException
	{
		long startpos = getFilePointer();

		// A start position other than 0 ends the records.
		if (startpos != 0)
			return null;
		
        int lineno = 0;

		CDXImport cdx = new CDXImport();
		cdx.initMolImport(getMolInputStream());
		Molecule mol = cdx.createMol();
		boolean ok = cdx.readMol(mol);
		
		long endpos = getFilePointer();

		int[] map = { 0 };
		// A failed parse gives null, the same result as running out of records.
		if (ok)
		{
			MRecord mR = new MRecord(
				startpos, endpos, lineno, mol.toFormat("mrv"), null, map);

			return mR;
		}
		else
			return null;
	}

	public MRecord skipRecord()
		throws MRecordParseException, IOException
	{
		return nextRecord();
	}
}
