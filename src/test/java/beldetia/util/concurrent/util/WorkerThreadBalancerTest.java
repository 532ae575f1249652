package beldetia.util.concurrent.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class WorkerThreadBalancerTest {

    /** The self-test's job: with a long output queue suspend() returns at once. */
    @Test(timeout = 5000)
    public void suspendReturnsWhenQueueIsLong() throws Exception {
        ArrayBlockingQueue q = new ArrayBlockingQueue(200);
        for (int i = 0; i < 160; i++) {
            q.add(Integer.valueOf(i));
        }
        WorkerThreadBalancer b = new WorkerThreadBalancer(100, 2, q);
        b.suspend();
        b.resume();
    }

    /** A worker stays in suspend() while the output queue is short, and leaves when it grows. */
    @Test(timeout = 5000)
    public void workerWaitsWhileQueueIsShort() throws Exception {
        final ArrayBlockingQueue q = new ArrayBlockingQueue(200);
        final WorkerThreadBalancer b = new WorkerThreadBalancer(100, 2, q);
        final CountDownLatch done = new CountDownLatch(1);
        Thread t = new Thread() {
            public void run() {
                try {
                    b.suspend();
                    done.countDown();
                } catch (InterruptedException e) {
                }
            }
        };
        t.start();
        assertFalse(done.await(200, TimeUnit.MILLISECONDS));
        for (int i = 0; i < 160; i++) {
            q.add(Integer.valueOf(i));
        }
        assertTrue(done.await(2, TimeUnit.SECONDS));
    }
}
