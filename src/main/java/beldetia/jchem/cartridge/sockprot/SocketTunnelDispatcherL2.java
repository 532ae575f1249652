/*
 * Serves one accepted client socket. run() wraps the socket streams in a chunkwise reader and
 * writer, then loops: it reads a one-byte op selector, builds a tunnlet wrapper, reads the request
 * parameters on this thread and hands execution to WorkUnitManager. While that execution runs, the
 * reading thread keeps reading selectors, so a later byte can cancel or replace the running
 * request. stop() closes the socket and unregisters from SocketTunnelDispatcherL1; it is called
 * from run's finally block, from readParams on a closed stream, and by the L1 dispatcher's
 * shutdown.
 */
package beldetia.jchem.cartridge.sockprot;

import beldetia.jchem.cartridge.tunnel.codec.ChunkwiseReader;
import beldetia.jchem.cartridge.tunnel.codec.ChunkwiseWriter;
import beldetia.jchem.cartridge.tunnel.codec.TransportStreamClosedException;
import beldetia.jchem.cartridge.tunnlets.JChemSearchTunnlet;
import beldetia.jchem.cartridge.tunnlets.Tunnlet;
import beldetia.util.concurrent.workunitmgmt.WorkUnitManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SocketTunnelDispatcherL2 implements Runnable {

    private static Log log = LogFactory.getLog(SocketTunnelDispatcherL2.class);

    // Instance private fields:
    private Socket client;
    private int socketTimeout;

    private ChunkwiseReader cr;
    private ChunkwiseWriter cw;
    private TunnletWrapper tunnletWrapper;

    // Flags
    private volatile boolean halt;
    /**
     * True from just before parameter reading until the submitted execution finishes or the
     * parameters fail; readNextRequest uses it to decide whether a timeout or an incoming byte
     * belongs to a running request. It is volatile because the worker thread clears it.
     */
    private volatile boolean processingRequest;

    /**
     *  @param socketTimeout the SO_TIMEOUT for the socket's read operation in ms
     */
    public SocketTunnelDispatcherL2(Socket client, int socketTimeout)
    throws SocketException {
        this.client = client;
        this.socketTimeout = socketTimeout;
        // Linger is disabled, so close() returns without waiting for unsent data; the -1 linger
        // value is ignored in that case.
        client.setSoLinger(false, -1);
    }

    /**
     * The selector is not consulted; each request gets a new wrapper around a new
     * JChemSearchTunnlet.
     */
    private TunnletWrapper createTunnletWrapper(byte opSelector) {
        // TODO: decide rendezvous class based on opSelector
        return new TunnletWrapper(new JChemSearchTunnlet());
    }

    public void stop() {
        // Halt flag's role: it sends a hint to the thread that the
        // inputStream has been closed.
        halt = true;
        try {
            // Closing the input stream makes a read blocked in readNextRequest fail, so run leaves
            // its loop even when it is not polling halt.
            client.getInputStream().close();
        }
        catch (IOException e) {
            if (log.isErrorEnabled()) {
                log.error("Error while closing socket input streams", e);
            }
        }
        try {
            client.close();
        }
        catch (IOException e) {
            if (log.isErrorEnabled()) {
                log.error("Error while closing socket", e);
            }
        }
        // Unregistering keeps SocketTunnelDispatcherL1.shutdown from stopping this connection
        // again.
        SocketTunnelDispatcherL1.getInstance().remove(this);
    }

    // Implementation of the Runnable interface
    public void run() {
        try {
            // cr and cw are fields because TunnletWrapper uses them from the worker thread as
            // well.
            InputStream in = new BufferedInputStream(client.getInputStream());
            cr = new ChunkwiseReader(in);

            OutputStream out =
                new BufferedOutputStream(client.getOutputStream());
            cw = new ChunkwiseWriter(out);

            while (!halt) {
                // Read opSelector.
                byte opSelector = readNextRequest();
                // -1 comes back when the transport stream closes, and also when a 0xFF byte
                // arrives while no request is running; both end the connection.
                if (opSelector == -1) {
                    break;
                }
                // Create tunnlet.
                tunnletWrapper = createTunnletWrapper(opSelector);
                try {
                    processingRequest = true;
                    if (tunnletWrapper.readParams()) {
                        // In case any error occured while reading the params,
                        // we should skip executing the tunnlet:
                        tunnletWrapper.execute();
                    }
                    else {
                        // Clearing the flag here makes the next idle timeout close the connection
                        // instead of being waited out.
                        processingRequest = false;
                    }
                }
                catch (Throwable tbl) {
                    if (log.isErrorEnabled()) {
                        log.error("Error while reading params", tbl);
                    }
                    // The client gets an error message and the loop goes on to read the next
                    // selector.
                    cw.writeError("Error while reading parameters: " +
                        tbl.getMessage());
                }
            }
        }
        catch (SocketTimeoutException socketTimeoutException) {
            if (log.isDebugEnabled()) {
                log.debug("Socket.read() timed out.");
            }
        }
        catch (Throwable tbl) {
            if (log.isDebugEnabled()) {
                log.debug("error", tbl);
            }
        }
        finally {
            try {
                stop();
            }
            catch (Throwable tbl) {
                if (log.isErrorEnabled()) {
                    log.error("error", tbl);
                }
            }
        }
    }


    // return -1 if stream was closed
    private byte readNextRequest() throws Exception {
        byte opSelector = (byte) 0xfe;
        // The timeout applies to each single-byte read below, for example 60000 ms as passed in by
        // SocketTunnelDispatcherL1.
        client.setSoTimeout(socketTimeout);
        while (true) {
            // Sampled before the blocking read: if a request was running when the wait began, a
            // timeout leads to another wait, so a long-running request never makes the connection
            // time out.
            boolean wasProcessingRequest = processingRequest;
            try {
                opSelector = cr.readExact(1)[0];
            }
            catch (SocketTimeoutException e) {
                if (wasProcessingRequest) {
                    continue;
                }
                throw e;
            }
            catch (TransportStreamClosedException e) {
                if (log.isInfoEnabled()) {
                    log.info("TransportStreamClosedException", e);
                }
                return (byte) -1;
            }
            if (processingRequest) {
                // A 0xFF byte during execution aborts the tunnlet and keeps reading; the abort
                // reason is sent to the client by execute0 once the tunnlet returns.
                if (opSelector == (byte) -1) {
                    tunnletWrapper.abort("Cancelled by user");
                    continue;
                }
                else {
                    // Any other byte aborts the running request and is returned as the start of a
                    // new one, so run builds a new wrapper while the old execution may still be
                    // finishing.
                    tunnletWrapper.abort("Overlapping requests");
                }
            }
            break;
        }
        return opSelector;
    }

    private class TunnletWrapper {

        private Tunnlet tunnlet;
        /**
         * Set by the reading thread in abort and read by the worker thread in execute0.
         */
        private AtomicReference abortReason;

        public TunnletWrapper(Tunnlet tunnlet) {
            this.abortReason = new AtomicReference();
            this.tunnlet = tunnlet;
        }

        void abort(String reason) throws Exception {
            abortReason.set(reason);
            tunnlet.abort();
        }

        /**
         * Returns true only if the tunnlet read its parameters without throwing; a closed stream
         * stops the whole connection, and any other failure is reported to the client.
         */
        boolean readParams() {
            boolean paramsOk = false;
            try {
                tunnlet.readParams(cr);
                paramsOk = true;
            }
            catch (TransportStreamClosedException e) {
                if (log.isErrorEnabled()) {
                    log.error("TransportStreamClosedException", e);
                }
                stop();
            }
            catch (Throwable tbl) {
                if (log.isErrorEnabled()) {
                    log.error("Error while reading request parameters", tbl);
                }
                try {
                    cw.writeError(tbl.getMessage());
                }
                catch (IOException e) {
                    if (log.isErrorEnabled()) {
                        log.error("Error while writing error message back to " +
                            "client", e);
                    }
                }
            }
            return paramsOk;
        }


        void execute() {
            Runnable r = new Runnable() {
                public void run() {
                    try {
                        execute0();
                    } finally {
                        // Cleared in finally so that an exception from execute0 still lets
                        // readNextRequest treat the connection as idle again.
                        processingRequest = false;
                    }
                }
            };
            WorkUnitManager.submit(r);
        }

        /**
         * closeMessage runs only if the tunnlet returned normally. An abort reason takes
         * precedence over an exception, and it is written even after a successful closeMessage.
         */
        void execute0() {
            Throwable error = null;
            try {
                tunnlet.execute(cw);
                cw.closeMessage();
            }
            catch (Throwable tbl) {
                if (log.isErrorEnabled()) {
                    log.error("Error during tunnlet execution", tbl);
                }
                error = tbl;
            }
            String ar = (String) abortReason.get();
            if (ar != null) {
                try {
                    cw.writeError(ar);
                }
                catch (IOException e) {
                    if (log.isErrorEnabled()) {
                        log.error("Error while writing error back to client", e);
                    }
                }
            }
            else if (error != null) {
                try {
                    cw.writeError(error.getMessage());
                }
                catch (IOException e) {
                    if (log.isErrorEnabled()) {
                        log.error("Error while writing error mesg back to " +
                            "client", e);
                    }
                }
            }
        }

    } // end of inner class 'TunnletWrapper'

}
