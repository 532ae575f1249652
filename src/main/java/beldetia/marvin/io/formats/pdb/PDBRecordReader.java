/*
 * Splits a PDB stream into records that each end at a line starting with END, so ENDMDL lines end
 * a record too. nextRecord keeps the record text and skipRecord does not. Both report the record's
 * start position, first line number and end position.
 */
package beldetia.marvin.io.formats.pdb;

import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.AbstractMRecordReader;
import beldetia.struc.MPropertyContainer;

import java.io.IOException;
import java.io.InputStream;

public class PDBRecordReader extends AbstractMRecordReader 
{
	/**
     * @param istr - the input stream
     */
    public PDBRecordReader(final InputStream istr, final String opts) throws IOException
    {
    	super(istr, opts);
    }

    public MRecord nextRecord() throws MRecordParseException, IOException
    {
    	return nextRecord(false);
    }

    public MRecord skipRecord() throws MRecordParseException, IOException
    {
    	return nextRecord(true);
    }

    private MRecord nextRecord(final boolean skip)
    throws MRecordParseException, IOException
    {
    	boolean insidemol = false;
		// A null buffer marks a skip; endMolecule detects a skip from the null string the same
		// way.
		StringBuffer sb = skip ? null : new StringBuffer();
		// Position and line count are taken before reading, so they point at the record's first
		// line.
		long startpos = getFilePointer();
		int lineno = getLineCount();
		String line;
		int n = 0;
		
        while ((line=readLine()) != null)
        {
			appendLine(sb, line);
			++n;
			if (line.startsWith("END"))
			    break;
        }

		// Lines after the last END still form a record; only a read that yields no line at all
		// returns null.
		if (n != 0)
			return endMolecule(sb != null ? sb.toString() : null, startpos, lineno);

		return null;
    }
    
	private MRecord endMolecule(final String str, final long startpos, final int lineno)
	{
		boolean skip = (str == null);
		int[] map = endRecord(skip);
		// No property container is made when skipping.
		MPropertyContainer pc = skip ? null : new MPropertyContainer();
		long endpos = getFilePointer();
		return new MRecord(startpos, endpos, lineno, str, pc, map);
	}
}
