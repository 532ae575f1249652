package beldetia.marvin.io;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.util.IntVector;
import beldetia.util.LongVector;

import java.io.IOException;

/**
* A MRecordReader reads records from a stream. This is the base interface
* for record reader implementations such as MKRecordReader and for decorator
* record readers such as MHeaderReader. Decorator readers encapsulate readers
* for various data formats, and can be chained (forming a "linked list" of
* readers), but the chain always ends up in a non-decorator reader that reads
* a specific data format.
*/
public interface MRecordReader {

    /** Sets the progress monitor, if a forward seek operation exists */
    public void setProgressMonitor(MProgressMonitor pmon);

    /**
    *  Returns a record from the underlying stream if a record is present,
    *  or the null value otherwise. The rec's start position MUST point
    *  to the position where a new field or record (to be read) starts.
    *  It can be obtained by getFilePointer() before the record is read.
    */
    public MRecord nextRecord() throws MRecordParseException, IOException;

    /**
     * Moves past one record without returning it parsed; null at the end of input.
     */
    public MRecord skipRecord() throws MRecordParseException, IOException;

    /**
    * The returned String should match the name of an MFileFormat format.
    */
    public String getRecognizedFormat();

    /**
    * A special String that is read by the record reader before the main record.
    * This is usually a "header" of some sort, and the MRecordImporter will
    * prepend this String to any record before parsing it.
    */
    public String getHeaderAsString();

    /**
    * A special String that is read by the record reader after the main record.
    * This is usually a "footer" of some sort, and the MRecordImporter will
    * append this String to any record before parsing it.
    */
    public String getFooterAsString();

    /** Return (combined) options of this reader and its encapsulated reader */
    public String getOptions();

    public void close() throws IOException;

    /**
     * The next reader in the decorator chain, or null for the reader that reads the data format
     * itself.
     */
    public MRecordReader getEncapsulatedReader();

    public MolInputStream getMolInputStream();

    public long getFilePointer();

    /**
     * The number of lines counted so far.
     */
    public int getLineCount();

    /**
    * Returns true if this reader supports going to an arbitrary position
    * in the input stream. This should be a read-only property of the
    * reader/architecture.
    */
    public boolean isSeekable();

    /**
    * Attempts to seek to the given record position and line number.
    */
    public void seek(long pos, int lineCount, int number) throws IOException;

    /**
    * If the data is part of a property block. Multi-format record
    * readers (e.g. MKRecordReader) have the capability of handling different
    * representations of the data, e.g. molecule file representation vs.
    * property block representation.
    */
    public boolean isPropertyRecord();

    /**
     * Lists record start positions; the line queue receives their line numbers.
     */
    public LongVector detectRecordPositions(IntVector lineQueue)
        throws MolFormatException;

    /**
     * A record number together with its line number, used in messages as "line L [record R]".
     */
    class Position {
        private int recordNumber;
        private int lineNumber;

        public Position(int r, int l) {
            recordNumber = r;
            lineNumber = l;
        }

        public int getRecordNumber() {
            return recordNumber;
        }

        public int getLineNumber() {
            return lineNumber;
        }

        public String toString() {
            return "line " + lineNumber + " [record " + recordNumber + "]";
        }
    }
}
