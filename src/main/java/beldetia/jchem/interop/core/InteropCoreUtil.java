/*
 * Static helpers that turn a Throwable's stack trace into a string. They can also throw a
 * RuntimeException whose message is that trace text.
 */
package beldetia.jchem.interop.core;

import java.io.PrintWriter;
import java.io.StringWriter;

public class InteropCoreUtil {

    private InteropCoreUtil() {
    }

    public static String getStackTrace(Throwable throwable) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        throwable.printStackTrace(printWriter);
        return stringWriter.toString();
    }

    public static void throwRtWithStackTrace(Throwable throwable) {
        throw new RuntimeException(getStackTrace(throwable));
    }
}
