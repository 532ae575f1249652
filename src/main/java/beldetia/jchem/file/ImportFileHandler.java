/*
 * Reads molecule records from an input stream and turns each into a MolRecord holding the record
 * text and a filtered set of its properties. collectFileInfo is a static pre-scan that gathers
 * property names and the recognised format into a FileInfo. An instance then returns one record
 * per getRecord call, keeping only properties whose upper-cased name appears in legalFields.
 */
package beldetia.jchem.file;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFileHandler;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.MRecordReader;
import beldetia.struc.MPropertyContainer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class ImportFileHandler{
    /**
     * Matched against upper-cased property keys, so entries must be upper case to match.
     */
    Vector legalFields;
	private MRecordReader reader = null;

    public ImportFileHandler(InputStream is, Vector legalFields) throws IOException {
        this.legalFields=legalFields;
		reader = MFileFormatUtil.createRecordReader(is, null);
    }

    public static FileInfo collectFileInfo(InputStream is, ProgressWriter pw, int maxRecords) throws IOException, MRecordParseException{
        Vector collectedFields=new Vector();
		MRecordReader mrr;
		mrr = MolFileHandler. collectFileInfo(is, maxRecords,collectedFields);
        FileInfo fileInfo=new FileInfo();
        fileInfo.fieldNames=collectedFields;
		String formatString;
		// Walks the chain of encapsulated readers. Each pass overwrites formatString, so the
		// innermost reader's format is the one kept.
		do{
			formatString = mrr.getRecognizedFormat();
			mrr = mrr.getEncapsulatedReader();
		}
		while (mrr!=null);
        fileInfo.setFormatString(formatString);
        return fileInfo;
    }

    public MolRecord getRecord() throws IOException, MRecordParseException{
		MRecord record = reader.nextRecord();
		// A null record means the input is exhausted; callers loop until then.
		if (record == null)
			return null;
		// The header and footer the reader reports are put before and after each record's text, so
		// every MolRecord source carries them.
		String header = reader.getHeaderAsString();
		String footer = reader.getFooterAsString();
		StringBuffer source = new StringBuffer();
		if (header!=null)
			source.append(header);
		source.append(record.getString());
		if (footer!=null)
			source.append(footer);
        MolRecord mRec = new MolRecord(source.toString());
		mRec.setMRecord(record);
		MPropertyContainer props = record.getPropertyContainer();
		String[] fields = props.getKeys();
		for(int x=0;x<fields.length;x++){
            // The upper-cased name is used for matching and storage, but the value is looked up
            // under the original key.
            String fieldName = fields[x].toUpperCase();
            if(legalFields.contains(fieldName)){
                String fieldValue = props.getString(fields[x]);
                mRec.addField(new FieldData(fieldName,fieldValue));
            }
		}
		return mRec;
    }

}
