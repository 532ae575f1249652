package beldetia.util.concurrent.processors;

import static org.junit.Assert.assertEquals;

import beldetia.util.concurrent.ConcurrentProcessor;
import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.WorkUnit;
import beldetia.util.concurrent.WorkUnitFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.junit.Test;

public class ConcurrentProcessorsTest {

    private static InputProducer numbers(final int n) {
        return new InputProducer() {
            private int i;

            public boolean hasNext() {
                return i < n;
            }

            public Object getNext() {
                return Integer.valueOf(i++);
            }
        };
    }

    private static final WorkUnitFactory SQUARE = new WorkUnitFactory() {
        public WorkUnit createWorkUnit() {
            return new WorkUnit() {
                private int in;

                public void setInput(Object input) {
                    in = ((Integer) input).intValue();
                }

                public Object call() throws Exception {
                    Thread.sleep(in % 3);
                    return Integer.valueOf(in * in);
                }
            };
        }
    };

    private static List drain(ConcurrentProcessor p) throws Exception {
        p.start();
        List out = new ArrayList();
        while (p.hasNext()) {
            out.add(p.getNext());
        }
        p.cleanup();
        return out;
    }

    private static List squares(int n) {
        List l = new ArrayList();
        for (int i = 0; i < n; i++) {
            l.add(Integer.valueOf(i * i));
        }
        return l;
    }

    @Test(timeout = 20000)
    public void inputOrderedKeepsOrder() throws Exception {
        ConcurrentProcessor p = ConcurrentProcessors.create(ConcurrentProcessors.IN_INPUT_ORDER,
                numbers(200), SQUARE);
        p.setWorkerThreadCount(4);
        assertEquals(squares(200), drain(p));
    }

    @Test(timeout = 20000)
    public void pooledUnorderedGivesEveryResult() throws Exception {
        ConcurrentProcessor p = ConcurrentProcessors.createPooledWu(ConcurrentProcessors.UNORDERED,
                numbers(100), SQUARE);
        List out = drain(p);
        Collections.sort(out);
        assertEquals(squares(100), out);
    }

    @Test(timeout = 20000)
    public void failingUnitReportsItsError() throws Exception {
        ConcurrentProcessor p = ConcurrentProcessors.create(ConcurrentProcessors.SINGLE_THREADED,
                numbers(1), new WorkUnitFactory() {
                    public WorkUnit createWorkUnit() {
                        return new WorkUnit() {
                            public void setInput(Object input) {
                            }

                            public Object call() {
                                throw new IllegalStateException("bad");
                            }
                        };
                    }
                });
        try {
            p.getNext();
        } catch (ExecutionException e) {
            assertEquals("bad", e.getCause().getMessage());
            return;
        }
        throw new AssertionError("no ExecutionException");
    }

    /** A producer that fails on every read ends the run, and its error reaches cleanup. */
    @Test(timeout = 20000)
    public void failingProducerEndsTheRun() throws Exception {
        ConcurrentProcessor p = ConcurrentProcessors.create(ConcurrentProcessors.UNORDERED,
                new InputProducer() {
                    public boolean hasNext() {
                        return true;
                    }

                    public Object getNext() throws ExecutionException {
                        throw new ExecutionException(new IllegalStateException("unreadable"));
                    }
                }, SQUARE);
        p.setWorkerThreadCount(2);
        try {
            drain(p);
        } catch (ExecutionException e) {
            assertEquals("unreadable", e.getCause().getMessage());
            return;
        }
        throw new AssertionError("no ExecutionException");
    }
}
