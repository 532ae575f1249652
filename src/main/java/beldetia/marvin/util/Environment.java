package beldetia.marvin.util;

import beldetia.util.FindCodeBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.CodeSource;

import javax.swing.UIManager;

/**
 * The runtime environment: operating system, Java version, applet or Web Start, sandbox.
 */
public class Environment {

    private static final String OS_NAME = getProperty("os.name", "");

    public static final boolean MSWINDOWS = OS_NAME.startsWith("Windows");
    public static final boolean MACOS = OS_NAME.startsWith("Mac");
    public static final boolean LINUX = OS_NAME.startsWith("Linux");

    /**
     * True in a sandbox that does not let the code read the user's settings.
     */
    public static final boolean UNTRUSTED = getProperty("user.home", null) == null;

    /**
     * True when the classes were loaded by an applet class loader.
     */
    public static final boolean APPLET = Environment.class.getClassLoader() != null
            && Environment.class.getClassLoader().getClass().getName().indexOf("Applet") >= 0;

    /**
     * True under Java Web Start, which sets this property.
     */
    public static final boolean JAVAWEBSTART = getProperty("javawebstart.version", null) != null;

    private static final int JAVA_VERSION = javaVersion();
    public static final boolean JAVA14_COMPATIBLE = JAVA_VERSION >= 4;
    public static final boolean JAVA16_COMPATIBLE = JAVA_VERSION >= 6;

    /**
     * Copying images to the clipboard needs the image data flavor of Java 1.4 and clipboard
     * access.
     */
    public static final boolean IMAGECOPY_ENABLED = JAVA14_COMPATIBLE && !UNTRUSTED;

    private static boolean skinEnabled = false;

    private static String getProperty(String name, String def) {
        try {
            return System.getProperty(name, def);
        } catch (SecurityException e) {
            return def;
        }
    }

    /**
     * @return the major Java version, e.g. 4 for "1.4" and 17 for "17"
     */
    private static int javaVersion() {
        String v = getProperty("java.specification.version", "0");
        if (v.startsWith("1.")) {
            v = v.substring(2);
        }
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * @return the code base of the applet, or null outside an applet
     */
    public static URL getCodeBase() {
        if (!APPLET) {
            return null;
        }
        try {
            CodeSource cs = Environment.class.getProtectionDomain().getCodeSource();
            return (cs == null || cs.getLocation() == null) ? null : new URL(cs.getLocation(), ".");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @param cl       class that looks up the resource
     * @param filename resource name
     * @return the URL of the resource, or null if it is not found
     */
    public static URL getLocalURL(Class cl, String filename) throws MalformedURLException {
        return FindCodeBase.getResource(cl, filename);
    }

    /**
     * @param cl   class that looks up the resource
     * @param path resource name
     * @return the stream of the resource, or null if it is not found or cannot be opened
     */
    public static InputStream getResourceAsStream(Class cl, String path) {
        URL url = FindCodeBase.getResource(cl, path);
        if (url == null) {
            return null;
        }
        try {
            return url.openStream();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Copies the contents of the URL into the file, making its folders first.
     */
    public static void downloadURL(URL url, File file) throws IOException {
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create directory " + dir);
        }
        InputStream is = url.openStream();
        try {
            OutputStream os = new FileOutputStream(file);
            try {
                byte[] buf = new byte[8192];
                int n;
                while ((n = is.read(buf)) > 0) {
                    os.write(buf, 0, n);
                }
            } finally {
                os.close();
            }
        } finally {
            is.close();
        }
    }

    /**
     * OLE copy needs Windows and access to the system outside a sandbox.
     */
    public static boolean isOLECopyPlatform() {
        return MSWINDOWS && !UNTRUSTED;
    }

    /**
     * The OLE server runs on Windows outside a sandbox.
     */
    public static boolean isOLEServerPlatform() {
        return MSWINDOWS && !UNTRUSTED;
    }

    public static boolean isOLESupported() {
        return isOLECopyPlatform() && isOLEServerPlatform();
    }

    /**
     * MarvinSpace needs the OpenGL binding.
     */
    public static boolean isMSpaceEnabled() {
        try {
            Class.forName("javax.media.opengl.GLCanvas");
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Installs the Plastic look and feel if it is on the class path.
     *
     * @param force if false, a look and feel other than the default one is kept
     * @return true if the Plastic look and feel is installed
     */
    public static boolean installPlasticLookAndFeel(boolean force) {
        if (!force && !UIManager.getLookAndFeel().getClass().getName()
                .equals(UIManager.getCrossPlatformLookAndFeelClassName())) {
            return false;
        }
        try {
            UIManager.setLookAndFeel("com.jgoodies.looks.plastic.PlasticXPLookAndFeel");
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    public static void setSkinEnabled(boolean b) {
        skinEnabled = b;
    }

    public static boolean isSkinEnabled() {
        return skinEnabled;
    }

    /**
     * @return true if the user is the system administrator
     */
    public static boolean isAdmin() {
        String user = getProperty("user.name", "");
        return MSWINDOWS ? user.equalsIgnoreCase("Administrator") : user.equals("root");
    }
}
