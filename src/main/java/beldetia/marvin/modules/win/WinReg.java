/*
 * Reads a Windows registry value by copying a bundled VBScript to a temp file once and running it
 * through cscript.exe, returning whatever the script prints. A single lazily created instance
 * holds the script file, init_level records whether installation is untried, succeeded or failed,
 * and readReg refuses to run unless it succeeded.
 */
package beldetia.marvin.modules.win;

import beldetia.marvin.util.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Reads Windows registry parameter (be aware only delegates the problem to ReadReg.vbs script)
 */
public class WinReg {
    public static final String INVALID_VALUE = "INVALID VALUE";
    private static boolean DEBUG = false;
    /**
     * Tri-state: 0 means installation not yet tried, 1 means the script is installed, -1 means
     * installation failed with an IOException.
     */
    private static int init_level = 0;
    private static WinReg currentReg = null;
    private File regfile = null; // actual instance of the script

    private WinReg() {
        if (init_level == 0) {
            try {
                regfile = installScript();
                init_level = 1;
            } catch (IOException ioex) {
                init_level = -1;
                System.err.println("WinReg:" + ioex.getMessage());
            }
        }
    }

    public boolean isAvailable() {
        return (init_level == 1);
    }

    public static WinReg currentWinReg() {
        if (currentReg == null) currentReg = new WinReg();
        return currentReg;
    }

    private static File installScript() throws IOException {
        if (!Environment.MSWINDOWS || Environment.UNTRUSTED) //To avoid Untrusted Sandbox
        {
            throw new UnsupportedPlatformException("Windows registry is not accessible");
        }
        File tmpf = File.createTempFile("ReadReg", ".vbs");
        // The copy is removed when the JVM exits; readReg checks that it still exists before each
        // run.
        tmpf.deleteOnExit();
        URL url = WinReg.class.getResource("ReadReg.vbs");
        if (url == null) {
            throw new IOException("Cannot find ReadReg.vbs");
        }
        Environment.downloadURL(url, tmpf);
        return tmpf;
    }

    /**
     * reads one registry parameter by running the script
     */
    public String readReg(String parameter) {
        // Returns null when the script is unavailable, when its file is gone, or when running it
        // fails; otherwise returns the raw text the script printed.
        if (!isAvailable() || !regfile.exists()) return null;
        try {
            String outres = runCommand("cscript.exe //B \"" + regfile + "\" \"" + parameter + "\"");
            return outres;
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (InterruptedException irpe) {
            System.err.println("Script halt");
        }
        return null;
    }

    static String runCommand(String command) throws IOException, InterruptedException {
        Runtime rt = Runtime.getRuntime();
        if (DEBUG) System.err.println(command);
        Process p = rt.exec(command);
        // read output
        InputStream in = p.getInputStream();
        int ch = -1;
        StringBuffer sbuf = new StringBuffer();
        // Output is drained to end of stream before waitFor, so a full output pipe cannot stall
        // the script; each byte read becomes one char.
        while ((ch = in.read()) != -1) {
            sbuf.append((char) ch);
        }
        in.close();
        p.waitFor(); // wait until the script terminates
        return sbuf.toString();
    }

}
