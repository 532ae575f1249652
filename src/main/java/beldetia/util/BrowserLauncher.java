package beldetia.util;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Opens a URL in a web browser: with the browser script of the installation
 * if one is set and exists, otherwise with the desktop's default browser.
 */
public class BrowserLauncher {

    private static String script;

    private BrowserLauncher() {
    }

    /**
     * Sets a script that is run with the URL as its argument to open it.
     */
    public static void setScriptToRunBrowser(String path) {
        script = path;
    }

    /**
     * Opens the URL in a browser.
     * @throws IOException if no browser can be started
     */
    public static void openURL(String url) throws IOException {
        if (script != null && new File(script).isFile() && !RuntimeUtils.isWindows()) {
            new ProcessBuilder(new String[] {"sh", script, url}).start();
            return;
        }
        if (!Desktop.isDesktopSupported()
            || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            throw new IOException("No browser can be started to open " + url);
        }
        try {
            Desktop.getDesktop().browse(new URI(url));
        } catch (URISyntaxException e) {
            throw new IOException("Bad URL: " + url);
        }
    }
}
