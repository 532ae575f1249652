package beldetia.util.concurrent.processors;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;

/**
 * A WorkUnitData which is put into the output queue before its input, and then
 * its result, is known. Readers of the input wait until it is set, readers of
 * the result wait until the result or the error is set.
 */
class ScheduledWorkUnitData extends WorkUnitData {

    private final CountDownLatch inputSet = new CountDownLatch(1);
    private final CountDownLatch done = new CountDownLatch(1);

    /**
     * Creates an instance whose input is set later by setInput.
     */
    public ScheduledWorkUnitData() {
        super(VOID);
    }

    public ScheduledWorkUnitData(Object input) {
        super(input);
        inputSet.countDown();
    }

    protected Object getInput() throws InterruptedException {
        inputSet.await();
        return super.getInput();
    }

    public void setInput(Object input) {
        super.setInput(input);
        inputSet.countDown();
    }

    public void setResult(Object result) {
        super.setResult(result);
        done.countDown();
    }

    public void setError(Throwable error) {
        super.setError(error);
        done.countDown();
    }

    public Object getResult() throws InterruptedException, ExecutionException {
        done.await();
        return super.getResult();
    }
}
