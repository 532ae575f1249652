package beldetia.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Starting external programs.
 */
public class RuntimeUtils {

    private RuntimeUtils() {
    }

    /**
     * Whether the operating system is Windows.
     */
    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }

    /**
     * Returns the value of the environment variable, or null.
     */
    public static String getEnvVar(String name) {
        return System.getenv(name);
    }

    /**
     * Runs the command and waits for it.
     * @return what the program wrote to its standard output and error
     * @throws IOException if it cannot be started or its exit code is not 0
     */
    public static String exec(String[] cmd) throws IOException, InterruptedException {
        return exec(cmd, null, 0);
    }

    /**
     * Runs the command with the given text on its standard input and waits
     * for it.
     * @return what the program wrote to its standard output and error
     * @throws IOException if it cannot be started or its exit code is not 0
     */
    public static String exec(String[] cmd, String input) throws IOException, InterruptedException {
        return exec(cmd, input, 0);
    }

    /**
     * Runs the command and waits for it.
     * @param exitCode the exit code expected
     * @return what the program wrote to its standard output and error
     * @throws IOException if it cannot be started or it exits with another code
     */
    public static String exec(String[] cmd, int exitCode) throws IOException, InterruptedException {
        return exec(cmd, null, exitCode);
    }

    private static String exec(String[] cmd, String input, int exitCode)
            throws IOException, InterruptedException {
        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.redirectErrorStream(true);
        Process p = pb.start();
        OutputStream os = p.getOutputStream();
        try {
            if (input != null) {
                os.write(input.getBytes());
            }
        } finally {
            os.close();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(p.getInputStream(), out);
        int code = p.waitFor();
        String output = out.toString();
        if (code != exitCode) {
            throw new IOException(cmd[0] + " exited with code " + code + ": " + output);
        }
        return output;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        out.flush();
    }

    /**
     * Starts the command in the working directory (or the current one if
     * null); its output and error are copied to the given streams.
     */
    public static Procezz startProcess(String[] cmd, File workDir,
                                       PrintStream out, PrintStream err) throws IOException {
        ProcessBuilder pb = new ProcessBuilder(cmd);
        if (workDir != null) {
            pb.directory(workDir);
        }
        return new Procezz(pb.start(), out, err);
    }

    /**
     * A started program whose output is being copied.
     */
    public static class Procezz {

        private final Process process;
        private final Thread outPump;
        private final Thread errPump;

        Procezz(Process process, PrintStream out, PrintStream err) {
            this.process = process;
            this.outPump = pump(process.getInputStream(), out);
            this.errPump = pump(process.getErrorStream(), err);
        }

        private static Thread pump(final InputStream in, final PrintStream out) {
            Thread t = new Thread() {
                public void run() {
                    try {
                        copy(in, out);
                    } catch (IOException e) {
                        // the program has ended
                    }
                }
            };
            t.setDaemon(true);
            t.start();
            return t;
        }

        /**
         * Waits for the program and the copying of its output.
         * @return the exit code
         */
        public int waitFor() throws InterruptedException {
            int code = process.waitFor();
            outPump.join();
            errPump.join();
            return code;
        }

        /**
         * Kills the program.
         */
        public void destroy() {
            process.destroy();
        }
    }
}
