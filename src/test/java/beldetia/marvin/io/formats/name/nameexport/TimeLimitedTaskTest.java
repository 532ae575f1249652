package beldetia.marvin.io.formats.name.nameexport;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeLimitedTaskTest {

    /** A task started by the caller gives its result once the function has finished. */
    @Test
    public void resultOfAFinishedTask() throws Exception {
        TimeLimitedTask task = new TimeLimitedTask(5000, new TimeLimitedTask.Function() {
            public Object run() {
                return "done";
            }
        });
        task.start();
        task.join();
        assertEquals("done", task.getResult());
    }
}
