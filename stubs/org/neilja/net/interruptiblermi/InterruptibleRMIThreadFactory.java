// Stand-in for the org.neilja interruptible RMI library, which no registry serves: RMI sockets made
// on a thread of InterruptibleRMIThreadFactory are closed when that thread is interrupted, so a
// blocked remote call returns.
package org.neilja.net.interruptiblermi;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadFactory;

public class InterruptibleRMIThreadFactory implements ThreadFactory {

    private static final InterruptibleRMIThreadFactory INSTANCE = new InterruptibleRMIThreadFactory();

    public static InterruptibleRMIThreadFactory getInstance() {
        return INSTANCE;
    }

    /**
     * @return a thread whose interrupt also closes the RMI sockets it opened
     */
    public Thread newThread(Runnable r) {
        return new InterruptibleThread(r);
    }

    /** Remembers the sockets the thread opens through InterruptibleRMISocketFactory. */
    static class InterruptibleThread extends Thread {

        private List<Socket> sockets = new ArrayList<Socket>();

        InterruptibleThread(Runnable r) {
            super(r);
        }

        synchronized void addSocket(Socket s) throws IOException {
            if (isInterrupted()) {
                s.close();
            } else {
                sockets.add(s);
            }
        }

        public void interrupt() {
            super.interrupt();
            synchronized (this) {
                for (Socket s : sockets) {
                    try {
                        s.close();
                    } catch (IOException e) {
                        // already closed
                    }
                }
                sockets.clear();
            }
        }
    }
}
