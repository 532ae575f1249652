package beldetia.jchem.cluster.monitor;

import static org.junit.Assert.assertEquals;

import beldetia.jchem.cluster.JChemNodeImpl;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class HeartBeatGeneratorTest {

    @Test(timeout = 20000)
    public void beatingStopsWhenTheMasterFails() throws Exception {
        final AtomicInteger beats = new AtomicInteger();
        HeartBeatMonitor master = new HeartBeatMonitor() {
            public long beat(int port) throws RemoteException {
                assertEquals(1100, port);
                if (beats.incrementAndGet() > 3) {
                    throw new RemoteException("master gone");
                }
                return 50; // the master sets the beat interval
            }
        };
        HeartBeatGenerator generator = new HeartBeatGenerator("localhost", 1099, 1100);

        // returns once the watcher sees no new beat within two intervals
        generator.beat(master);

        assertEquals(4, beats.get());
    }

    @Test(timeout = 20000)
    public void reconnectsAfterAStallBeforeAnySearchNode() throws Exception {
        final AtomicInteger beats = new AtomicInteger();
        final AtomicInteger connects = new AtomicInteger();
        final HeartBeatMonitor master = new HeartBeatMonitor() {
            public long beat(int port) throws RemoteException {
                if (beats.incrementAndGet() > 1) {
                    throw new RemoteException("master gone");
                }
                return 50;
            }
        };
        HeartBeatGenerator generator = new HeartBeatGenerator("localhost", 1099, 1100) {
            public HeartBeatMonitor connect() throws Exception {
                if (connects.incrementAndGet() > 1) {
                    throw new Exception("second connect reached");
                }
                return master;
            }
        };
        // the node starts the generator; no search node has been requested
        JChemNodeImpl node = new JChemNodeImpl(generator);
        generator.join();
        UnicastRemoteObject.unexportObject(node, true);

        assertEquals(2, connects.get());
    }
}
