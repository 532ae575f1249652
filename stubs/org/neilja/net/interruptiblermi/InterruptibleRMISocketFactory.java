// Stand-in for the org.neilja interruptible RMI library, which no registry serves: RMI sockets made
// on a thread of InterruptibleRMIThreadFactory are closed when that thread is interrupted, so a
// blocked remote call returns.
package org.neilja.net.interruptiblermi;

import java.io.IOException;
import java.io.Serializable;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;

/**
 * Plain TCP sockets for RMI; a client socket made on an interruptible thread is closed when that
 * thread is interrupted.
 */
public class InterruptibleRMISocketFactory extends RMISocketFactory implements Serializable {

    public Socket createSocket(String host, int port) throws IOException {
        Socket s = new Socket(host, port);
        Thread t = Thread.currentThread();
        if (t instanceof InterruptibleRMIThreadFactory.InterruptibleThread) {
            ((InterruptibleRMIThreadFactory.InterruptibleThread) t).addSocket(s);
        }
        return s;
    }

    public ServerSocket createServerSocket(int port) throws IOException {
        return new ServerSocket(port);
    }

    /** RMI reuses connections of equal factories. */
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass();
    }

    public int hashCode() {
        return getClass().hashCode();
    }
}
