package beldetia.jchem.cluster.monitor;

import static org.junit.Assert.assertEquals;

import java.rmi.RemoteException;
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
}
