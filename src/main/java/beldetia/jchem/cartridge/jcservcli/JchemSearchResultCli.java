/*
 * Runs a search through a tunnel taken from RmiDirectory and streams the hit ids back chunk by
 * chunk. The constructor writes a single zero byte and then the serialized SearchInfo as one
 * message. getNextHits reads chunks until a null chunk marks the end. dispose closes the tunnel if
 * hits were left unread, or hands it back to RmiDirectory for reuse once they were all read.
 */
package beldetia.jchem.cartridge.jcservcli;

import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.rmi.TableScanResult;
import beldetia.jchem.cartridge.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.tunnel.SearchInfo;
import beldetia.jchem.cartridge.tunnel.codec.ChunkwiseReader;
import beldetia.jchem.cartridge.tunnel.codec.ChunkwiseWriter;
import beldetia.jchem.cartridge.util.JCartLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.UnknownHostException;
import java.rmi.RemoteException;

public class JchemSearchResultCli implements TableScanResult {

    private static JCartLogger logger = JCartLogger.getLogger(JchemSearchResultCli.class);

    private TunnletCli tc;
    /**
     * Buffer for serializing the SearchInfo; it is reset before use.
     */
    private ByteArrayOutputStream bout = new ByteArrayOutputStream();
    /**
     * Set when the end marker arrives or when dispose closes an unfinished tunnel; after that
     * getNextHits returns null without touching the tunnel.
     */
    private volatile boolean exhausted;

    public JchemSearchResultCli(SearchInfo searchInfo) 
        throws UnknownHostException, IOException, Exception {
        tc = RmiDirectory.getTunnlet();
        ChunkwiseWriter cw = tc.getWriter();
        cw.writeExact(new byte[] {(byte) 0});
        bout.reset();
        ObjectOutputStream oos = new ObjectOutputStream(bout);
        oos.writeObject(searchInfo);
        byte[] ser = bout.toByteArray();

        cw.writeMessage(ser);
    }

    /**
     * Closes the tunnel if the results were not used up, otherwise recycles it.
     */
    public void dispose()
         throws RemoteException {
        try {
            // An unfinished stream leaves unread data on the tunnel, so it is closed instead of
            // being recycled.
            if (!exhausted) {
                // if it was not used up, then close connection
                exhausted = true;
                tc.close();
            } else {
                RmiDirectory.recycle(tc);
            }
        } catch (Throwable tbl) {
            tbl.printStackTrace();
            throw new java.rmi.RemoteException(tbl.getMessage());
        }
    }


    public int[] getNextHits() throws java.rmi.RemoteException {
        try {
            if (exhausted) {
                return null;
            }
            ChunkwiseReader cr = tc.getReader();
            byte[] chunk = cr.read();
            if (chunk == null) {
                exhausted = true;
                return null;
            } 
            // Each id takes four bytes, so a 12-byte chunk gives three ids; bytes beyond the last
            // multiple of four are dropped.
            int[] cdIdArray = new int[chunk.length/4];
            final int cdIdArrayLength = cdIdArray.length;
            for (int position = 0; position < cdIdArrayLength; position++) {
                cdIdArray[position] = JFunctions.getFingerprintInInt(chunk, position);
            }
            return cdIdArray;
        } catch (RemoteException re) {
            throw re;
        } catch (Throwable tbl) {
            // Non-remote failures are rethrown as RuntimeException carrying only the message,
            // without the cause.
            throw new RuntimeException(tbl.getMessage());
        }
    }


}
