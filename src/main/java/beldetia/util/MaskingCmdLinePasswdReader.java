package beldetia.util;

import java.io.Console;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a password from the command line without echoing it where the
 * console allows that.
 */
public class MaskingCmdLinePasswdReader {

    private MaskingCmdLinePasswdReader() {
    }

    /**
     * Prints the prompt and reads a line. On an interactive console the
     * typed characters are not shown; otherwise the line is read from the
     * stream.
     * @return the password, or null at the end of the input or for an empty line
     */
    public static char[] getPassword(InputStream in, String prompt) throws IOException {
        Console console = System.console();
        char[] pw;
        if (console != null && in == System.in) {
            pw = console.readPassword("%s", prompt);
        } else {
            System.out.print(prompt);
            System.out.flush();
            StringBuffer sb = new StringBuffer();
            int c;
            while ((c = in.read()) != -1 && c != '\n') {
                if (c != '\r') {
                    sb.append((char) c);
                }
            }
            if (c == -1 && sb.length() == 0) {
                return null;
            }
            pw = sb.toString().toCharArray();
        }
        return (pw == null || pw.length == 0) ? null : pw;
    }
}
