/*
 * Sends an operator request over a URL connection to a JChem streams endpoint and reads the reply
 * synchronously. callService writes the header and request data through initCall; when a BatchInfo
 * is given, each row of its select statement becomes an entry appended to the request. Whenever
 * the buffered request grows past the outgoing buffer size, it is sent, its reply processed into
 * the BatchInfo, and a fresh request is opened with the same header and data. The last reply is
 * read by a ResponseReader kept in a field, which readMore and cleanup then use.
 */
package beldetia.jchem.cartridge.jcservcli;

import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.batch.BatchInfo;
import beldetia.jchem.cartridge.util.JCartLogger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

public class BlockingClient extends JcsClientBase {
    private static JCartLogger logger = JCartLogger.getLogger(BlockingClient.class);
    
    /**
     * Reader of the most recent callService; readMore continues reading from it and cleanup
     * releases it, doing nothing if no call has been made.
     */
    private ResponseReader reader;

    /**
     * Encodes the request as US-ASCII, sends no batch, asks for all bytes, and decodes the reply
     * with the platform default charset.
     */
    public String callService(String url, String operatorClass, String data) throws Exception {
        byte[] result = callService(
                url, operatorClass, data.getBytes("US-ASCII"), null, Integer.MAX_VALUE);
        return new String(result);
    }

    @Override
    protected byte[] callService(String jcStreamsUrl,
                                    String operatorClass,
                                    byte[] data,
                                    BatchInfo batchInfo,
                                    int nrRequestedBytes) throws Exception {

        ByteArrayOutputStream out = initCall(jcStreamsUrl, operatorClass, data);

        if (batchInfo != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("batchInfo is: " +
                           batchInfo.getClass().getName());
            }

            int count = 0;
            ResultSet rset = null;
            rset = batchInfo.getEntrySelectStatement().executeQuery();
            try {

                checkIfValid(operatorClass, data, rset);

                // Rows are fetched 1000 at a time from the database while entries are built.
                rset.setFetchSize(1000);
                while (rset.next()) {
                    count++;
                    String entry = null;
                    try {
                        entry = batchInfo.getEntryFactory().create(rset);
                    } catch (NullPointerException npe) {
                        JFunctions.trace("NullPointerException: count=" + count);
                        throw npe;
                    }
                    out.write(entry.getBytes("US-ASCII"));

                    // With an outgoing size of 65536, the entry that takes the buffer to e.g.
                    // 65600 bytes triggers the send; the buffer can therefore exceed the limit by
                    // up to one entry.
                    if (out.size() > batchInfo.getOutgoingBufferSize()) {
                        out.flush();
                        out.close();

                        InputStream in = getInputStream(urlConnection);
                        ResponseReader reader = new ResponseReader(in);
                        reader.read();
                        reader.processBatchReceiveBuffer(
                                    batchInfo);

                        // create next batch
                        out = initCall(jcStreamsUrl, operatorClass, data);
                    }
                }
            } finally {
                // Runs on success and failure alike: the result set and the request are closed,
                // and errors from closing are printed rather than thrown.
                try {
                    rset.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    out.flush();
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } else {
            out.close();
        }

        // Reads the reply to the last request, which holds any entries not yet sent;
        // nrRequestedBytes limits how much is read now.
        this.reader = new ResponseReader(getInputStream(urlConnection));
        this.reader.read(nrRequestedBytes);
        if (JFunctions.isProfiling() &&
            operatorClass.startsWith("cached")) {
            JFunctions.newProfilePoint();
        }
        
        this.reader.processBatchReceiveBuffer(batchInfo);
        return this.reader.getRxBuffer().toByteArray();
    }

    /**
     * Returns a byte array representing the read bytes.
     */
    public byte[] readMore(int nrRequestedBytes) throws Exception {
        reader.read(nrRequestedBytes);
        return reader.getRxBuffer().toByteArray();
    }

    /**
     * Rejects getMolPropsBatch calls of the misc operator whose select returns more than one
     * column; other operators and data are not checked.
     */
    private static void checkIfValid(String operatorClass, byte[] data, ResultSet rset) throws Exception {
        if (operatorClass.equals("misc")) {
            String strData = new String(data, "US-ASCII");
            if (strData.startsWith("getMolPropsBatch")) {
                ResultSetMetaData rsmd = rset.getMetaData();
                if (rsmd.getColumnCount() > 1) {
                    throw new RuntimeException("The select statement defined at the first parameter of the insert_mol procedure" +
                    " should contain only the structure column.");
                }
            }
        }        
    }

    public void cleanup() {
        if (reader != null) {
            reader.cleanup();
        }
    }


}
