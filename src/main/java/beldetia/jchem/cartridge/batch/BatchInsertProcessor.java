/*
 * Splits a byte buffer of batch results into entries at each {MOLPROPS_END} marker and hands every
 * entry to processEntry. It also collects cd_id values in fixed chunks of ARRAY_SIZE ints.
 * processJCEntry moves a full chunk into arrayList, and getCdIdArray joins the full chunks and the
 * current partial chunk into one array.
 */
package beldetia.jchem.cartridge.batch;

import beldetia.jchem.cartridge.util.JCartLogger;

import java.util.ArrayList;

public class BatchInsertProcessor extends BatchResultProcessor {
    public static JCartLogger logger = JCartLogger.getLogger(BatchInsertProcessor.class);

    protected String tblSchema;
    protected String tblName;
    protected boolean blob;
    protected int fpCount;
    protected String flags;
    

    /**
     * Full cd_id arrays of ARRAY_SIZE elements each.
     */
    protected ArrayList arrayList = new ArrayList();
    final int ARRAY_SIZE = 4096;
    /**
     * intArray is the chunk being filled, and arrayIx is its count of used slots.
     */
    int[] intArray = new int[ARRAY_SIZE];
    int arrayIx = 0;



    public BatchInsertProcessor(String tblSchema, String tblName, boolean blob, int fpCount, String flags) {
        if (logger.isDebugEnabled()) {
            logger.debug("tblSchema" + tblSchema + ", tblName=" + tblName + ", blob=" + blob + ", fpCount=" + fpCount + ", flags" + flags);
        }
    	this.tblSchema = tblSchema;
    	this.tblName = tblName;
    	this.blob = blob;
    	this.fpCount = fpCount;
    	this.flags = flags;
    }
    

    
    /**
     * Scans byte by byte for the marker. The text between the end of the previous marker and each
     * match becomes one entry. Example: "a{MOLPROPS_END}b" yields only the entry "a", because "b"
     * has no marker after it.
     */
    public void process(byte[] byteArray) throws Exception {
        // Entries are decoded with the same US-ASCII charset, so each byte maps to one char and
        // byte offsets equal string offsets.
        final byte[] text = new String("{MOLPROPS_END}").getBytes("US-ASCII");
        final int textLength = text.length;
        final byte[] buffer = byteArray;
        final int size = buffer.length;
        int endOfLastEntry = 0;
   
        for (int buffIx = 0; buffIx < size; buffIx++) {
            boolean match = true;
            for (int testIx = 0; testIx < textLength && buffIx + testIx < size; testIx++) {
                if (buffer[buffIx + testIx] != text[testIx]) {
                    match = false;
                    break;
                }
            }
            if (match) {
                String entry = new String(buffer, endOfLastEntry, buffIx - endOfLastEntry, "US-ASCII");
                processEntry(entry);
                // Jumps past the marker so that the next entry starts right after it.
                buffIx += textLength;
                endOfLastEntry = buffIx;
            }
        }
    }

    /**
     * The property part starts at 0, or just past the first {ROWID_END} if one is present.
     * Example: "AAB{ROWID_END}xyz" gives 3+11 = 14, so the rest is "xyz".
     */
    protected void processEntry(String entry) throws Exception {
        /* e+ms{MOLPROPS_END}m+ms{MOLPROPS_END}m+ms{MOLPROPS_END}m+ms{MOLPROPS_END}
         * e+ms{ROWID_END}m+ms{MOLPROPS_END}m+ms{MOLPROPS_END}m+ms{MOLPROPS_END}
         */
        int idxMolpropsStart = 0;
        int rowidEndPos = entry.indexOf("{ROWID_END}");
        if (rowidEndPos != -1) {
            idxMolpropsStart = rowidEndPos + "{ROWID_END}".length();
        }
        entry.substring(idxMolpropsStart);
    }
    
    
    
    protected void processJCEntry(String[] molProps) throws Exception {
        // Once the current chunk is full, it is stored whole and a fresh chunk is started, so no
        // chunk is ever regrown or copied.
        if (arrayIx == ARRAY_SIZE) {
            arrayList.add(intArray);
            intArray = new int[ARRAY_SIZE];
            arrayIx = 0;
        }
    }
    
    
    /**
     * Copies the full chunks in order, then the first arrayIx slots of the current chunk. Example:
     * 2 full chunks and arrayIx 10 give 2*4096+10 = 8202 ints.
     */
    public int[] getCdIdArray() {
        int fullArrayCount = arrayList.size();
        int[] buf = new int[fullArrayCount * ARRAY_SIZE + arrayIx];
        int[] source;
        for (int ix = 0; ix < fullArrayCount; ix++) {
            source = (int[])arrayList.get(ix);
            System.arraycopy(source, 0, buf, ix * ARRAY_SIZE, ARRAY_SIZE);
        }
        System.arraycopy(intArray, 0, buf, fullArrayCount * ARRAY_SIZE, arrayIx);
        return buf;
    }

}
