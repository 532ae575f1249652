/*
 * Keeps one TCP socket to a JChemServer host and port, with a chunkwise writer and reader over its
 * buffered streams. The constructor reads the tunnel socket timeout and connects at once.
 * getWriter reconnects first when the last read is older than that timeout plus one second, which
 * replaces the reader too, so fetch the reader after the writer.
 */
package beldetia.jchem.cartridge.jcservcli;

import beldetia.jchem.cartridge.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.tunnel.codec.ChunkwiseReader;
import beldetia.jchem.cartridge.tunnel.codec.ChunkwiseWriter;
import beldetia.jchem.cartridge.util.JCartLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Possibility to tunnel data directly to JChemServer instance on the TCP/IP level.
 */
public class TunnletCli {

    private static JCartLogger logger = JCartLogger.getLogger(TunnletCli.class);

    private Socket s;

    private String host;
    private int port;
    /**
     * Compared with elapsed milliseconds in getWriter.
     */
    private int soTimeout;
    private ChunkwiseWriter cw;
    private ChunkwiseReader cr;

    public TunnletCli(String host, int port) throws Exception {
        this.host = host;
        this.port = port;
        soTimeout = RmiDirectory.getTunnelSocketTimeout();
        setup();
    }

    public void close() throws IOException {
        s.close();
    }

    private void setup() throws UnknownHostException, IOException {
        if (logger.isDebugEnabled()) {
            logger.debug("TunnletCli connecting to " + host + ":" + port);
        }
        s = new Socket(host, port);
        cw = new ChunkwiseWriter(new BufferedOutputStream(s.getOutputStream()));
        cr = new ChunkwiseReader(new BufferedInputStream(s.getInputStream()));
    }

    public ChunkwiseWriter getWriter() throws UnknownHostException, IOException {
        // reconnect if the connection has been idle longer than the socket timeout
        long lastReadTime = cr.getLastReadTime();
        // A value of zero or less means nothing has been read yet, so no idle check is made.
        if (lastReadTime > 0) {
            long currentTime = System.currentTimeMillis();
            long diff = currentTime - lastReadTime;

            // Example: with soTimeout 30000, a read 31500 ms ago gives 30500 and reconnects; 31000
            // ms ago gives 30000 and keeps the socket.
            if(diff - 1000 > soTimeout)
            {
                // Close errors are ignored because setup opens a fresh socket regardless.
                try {
                    s.close();
                } catch (Throwable tbl) {

                }

                setup();
            }
        }

        return cw;
    }

    public ChunkwiseReader getReader() {
        return cr;
    }

}
