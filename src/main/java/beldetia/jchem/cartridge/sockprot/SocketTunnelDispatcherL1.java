package beldetia.jchem.cartridge.sockprot;

import beldetia.util.concurrent.workunitmgmt.WorkUnitManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Process-wide singleton that owns the listening socket and keeps track of the live per-connection
 * handlers, so that shutdown() can close all of them.
 */
public class SocketTunnelDispatcherL1 {

    private static Log log = LogFactory.getLog(SocketTunnelDispatcherL1.class);

    private static SocketTunnelDispatcherL1 instance = new SocketTunnelDispatcherL1();

    // Instance private fields:
    private volatile boolean halt;
    private ServerSocket ss;
    private int port;
    private int soTimeout = 60000;
    /**
     * Holds every accepted handler until it calls remove() from its own stop(). Being concurrent,
     * it can be added to by the Listener while shutdown() walks it.
     */
    private Queue implList = new ConcurrentLinkedQueue();

    /**
     * Singleton constructor.
     */
    private SocketTunnelDispatcherL1() {
    }

    public int connect() throws IOException {
        // Create server socket.
        // Listening on port 0 lets a free port be assigned (from
        // within a range defined by the OS or JRE). Upon this socket would
        // automatically assign itself to the assigned port.

        ss = new ServerSocket(0);

        // No setting of SO_TIMEOUT because accept() must not be cancelled
        // until the instance is being shutdown.

        // Get info of the assigned interface
        InetAddress ia = ss.getInetAddress();
        port = ss.getLocalPort();
        // getLocalPort() returns -1 only for an unbound socket.
        if (port == -1) {
            throw new IllegalStateException("Server Socket is unbound");
        }
        if (log.isDebugEnabled()) {
            log.debug("Listening on " + ia + ":" + port);
        }

        // Launch listener thread
        WorkUnitManager.submit(new Listener());

        return port;
    }


    private class Listener implements Runnable {
        public void run() {
            // Closing ss in shutdown() makes accept() throw. The catch below swallows that, and
            // halt then ends the loop.
            while (!halt) {
                try {
                    SocketTunnelDispatcherL2 stWrapper =
                        new SocketTunnelDispatcherL2(ss.accept(), soTimeout);
                    // The handler is registered before it is submitted, so shutdown() can stop it
                    // even before its run() starts.
                    implList.add(stWrapper);
                    if (log.isDebugEnabled()) {
                        log.debug("New SocketTunnelDispatcherL2 created");
                    }
                    WorkUnitManager.submit(stWrapper);
                }
                catch (Throwable tbl) {
                    // Failures after halt come from the shutdown itself, so they are not logged.
                    if (!halt && log.isErrorEnabled()) {
                        log.error("error", tbl);
                    }
                }
            }
        }
    }

    public void remove(SocketTunnelDispatcherL2 stWrapper) {
        synchronized (this) {
            implList.remove(stWrapper);
        }
    }

    public int getPort() {
        return port;
    }

    /**
     * halt is set before ss is closed so that the Listener treats the resulting accept() failure
     * as a normal exit.
     */
    public void shutdown() {
        synchronized (this) {
            // Set halt to true to notify threads that are not blocked
            halt = true;

            // Close input streams of currently active SocketTunnelDispatcherL2s:
            Iterator iterator = implList.iterator();
            while (iterator.hasNext()) {
                SocketTunnelDispatcherL2 std2 =
                    (SocketTunnelDispatcherL2) iterator.next();
                // stop() calls remove(), which takes this same lock again (reentrant). The
                // concurrent queue's iterator tolerates entries removed during the walk.
                std2.stop();
            }

            // Close server socket, ie. cancel accept() in Listener
            try {
                ss.close();
            }
            catch (IOException e) {
                if (log.isErrorEnabled()) {
                    log.error("error", e);
                }
            }
        }
    }

    public static SocketTunnelDispatcherL1 getInstance() {
        return instance;
    }

    public int getSoTimeout() {
        return soTimeout;
    }

}
