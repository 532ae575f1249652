package beldetia.formats;

import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.MRecordReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * static methods to process molecule file.
 */
public class MolFileHandler {

    /**
     * static method for understanding molecule file format.
     *
     * @param inputStream
     * @param maxRecords reading this many records (molecules), not more; 0 means unlimited.
     * @param collectedFields vector of collected field names, uppercase.
     * @return record reader
     * @throws IOException IO error, or file not recognised
     */
    public static MRecordReader collectFileInfo(InputStream inputStream, int maxRecords, Vector collectedFields)
        throws IOException, MRecordParseException {
        MRecordReader mrr;
        MRecord record;
        String fieldName;
        String fields[];
        int x;
        int recordCount;


        // Format detection is left to MFileFormatUtil; a null reader means no format matched.
        mrr = MFileFormatUtil.createRecordReader(inputStream, null);
        if (mrr == null) {
            throw new IOException("File format not recognized.");
        }
        record = null;
        recordCount = 0;
        // Reading advances the returned reader, so callers get it positioned after the records
        // scanned here.
        while ((record = mrr.nextRecord()) != null) {
            fields = record.getPropertyContainer().getKeys();
            for (x = 0; x < fields.length; x++) {
                // Names are folded to upper case before the duplicate check, so "Name" and "NAME"
                // are collected once.
                fieldName = fields[x].toUpperCase();
                if (!collectedFields.contains(fieldName)) {
                    collectedFields.addElement(fieldName);
                }
            }
            recordCount++;
            // This block has no effect on the loop.
            if (recordCount > 100) {
                if (recordCount > 100 && recordCount % 10 == 0) {
                }
            }
            // For example, maxRecords 5 stops after the fifth record; 0 reads to the end.
            if (maxRecords != 0 && recordCount >= maxRecords) {
                break;
            }
        }
        return mrr;
    }
}
