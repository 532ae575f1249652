package beldetia.marvin.modules.win;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WinRegTest {

    /** Output larger than the pipe buffer is read while the command runs, so the call returns. */
    @Test(timeout = 20000)
    public void runCommandReturnsLongOutput() throws Exception {
        assertEquals(200000, WinReg.runCommand("head -c 200000 /dev/zero").length());
    }
}
