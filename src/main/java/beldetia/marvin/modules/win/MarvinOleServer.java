package beldetia.marvin.modules.win;

import beldetia.marvin.util.Environment;
import beldetia.util.DotfileUtil;
import beldetia.util.FindCodeBase;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

/* Registers marvinOLEServer.exe to the Windows Registry and unregisters it.
 * This class can also be used to get informations about the registration
 * such as the current OLE Server path, or registered ole server path.
 */

public class MarvinOleServer {

    private static final String OLESERVER_REGPATH =
            "HKCR\\MarvinOLE.Document\\protocol\\StdFileEditing\\server\\";
    private static final String OLESERVER_CLID = "HKCR\\MarvinOLE.Document\\CLSID\\";
    private static final String OLESERVEREXE = "marvinOLEServer.exe";
    private static final String INVALID_VALUE = "invalid_value";
    private static boolean DEBUG = false;
    private String registeredOLEServerPath = null;
    private String currentOLEServerPath = null;
    //Singelton
    private static MarvinOleServer moleserv = null;

    private String MarvinDocClsid = null;

    /**
     * Returns the shared instance of the class, creating it on first use.
     *
     * @return Only one instance of the class.
     */
    public static MarvinOleServer currentMarvinOleServer() {
        // All cached paths and the CLSID live on this one instance, so every caller shares the
        // caches.
        if (moleserv == null) {
            moleserv = new MarvinOleServer();
        }
        return moleserv;
    }

    /**
     * Downloads the marvinOLEServer.exe from the internet if neccesary.
     * Initializes the variable "currentOLEServerPath" which holds the path to
     * the OLE Server that is currently intended to be used.
     *
     * @exception IOException if the downloading failed and there is no local
     *                        copy, or the executable cannot be found.
     */
    private void initCurrentOLEServerPath() throws IOException {
        if (currentOLEServerPath != null) {
            return;
        }
        // Set before any work so a failed attempt is not retried. Later calls return early, and
        // runOLEServerExe reports the exe as unavailable.
        currentOLEServerPath = INVALID_VALUE;

        String codebasedir = FindCodeBase.getCodeBaseDir();
        File exefile = null;

        // Under Web Start the exe is refreshed into lib/marvinbeans along with the other beans
        // files. Otherwise it must sit in the code base directory.
        if (Environment.JAVAWEBSTART) {
            File targetdir = DotfileUtil.getDotFile("lib/marvinbeans");
            exefile = new File(targetdir, OLESERVEREXE);
            boolean hasLocalExe = exefile.exists();
            URL remoteurl;
            // A remote code base is used directly. A local one means the files are fetched from
            // "lib" resolved against the Web Start code base.
            if (FindCodeBase.isURL(codebasedir)) {
                remoteurl = new URL(codebasedir);
            } else {
                String jwscb = FindCodeBase.getJwsCodeBase();
                remoteurl = new URL(new URL(jwscb), "lib");
            }
            try {
                new InstallMarvinBeans(remoteurl, targetdir);
            } catch (IOException e) {
                // an earlier local copy can still be used
                if (!hasLocalExe) {
                    throw e;
                }
                System.err.println("Cannot update " + targetdir.getAbsolutePath() + " :\n" + e.getMessage());
            }
        } else {
            exefile = new File(codebasedir, OLESERVEREXE);
        }
        if (!exefile.exists()) {
            throw new IOException("Cannot find " + exefile.getAbsolutePath());
        }
        // Canonical, like the path from getRegisteredOLEServerPath(), so the two are directly
        // comparable.
        currentOLEServerPath = exefile.getCanonicalPath();
    }

    /**
     * Writes jar.properties if needed, then runs marvinOLEServer.exe with
     * the /Register parameter.
     *
     * @throws IOException          if the current path of the
     *                              marvinOLEServer.exe isn't available or an I/O
     *                              exception occur during the exe's run.
     * @throws InterruptedException If the exe's run is interrupted.
     */
    public void register() throws IOException, InterruptedException {

        /*
         * Writes jar.properties into the code base directory if it doesn't
         * exist and the Marvin jar has a non-standard name.
         */
        String codebase = FindCodeBase.getCodeBaseDir();
        File f = new File(codebase, "jar.properties");
        // jar.properties is written only when it is missing and the jar holding
        // beldetia/marvin/Sketch has a name other than MarvinBeans.jar. A write failure is only
        // logged, and registration still proceeds.
        if (!f.exists()) {
            String jarname = FindCodeBase.getJarName("beldetia/marvin/Sketch");
            if (jarname == null || jarname.equals("MarvinBeans.jar")) { // standard install or not local install
                f = null;
            }
            if (f != null) {
                String record = "marvinjar.name=" + jarname;
                try {
                    BufferedOutputStream bout =
                            new BufferedOutputStream(
                                    new FileOutputStream(f));
                    bout.write(record.getBytes(), 0, record.length());
                    bout.close();
                } catch (IOException ioex) {
                    System.err.println("Cannot create " + f.getAbsolutePath());
                }
            }
        }

        runOLEServerExe("/Register");
    }

    /**
     * Runs marvinOLEServer.exe with the /unregister parameter.
     *
     * @throws IOException          if the current path of the
     *                              marvinOLEServer.exe isn't available or an I/O
     *                              exception occur during the exe's run.
     * @throws InterruptedException If the exe's run is interrupted.
     */
    public void unregister() throws IOException, InterruptedException {
        runOLEServerExe("/unregister");
    }

    /**
     * It is responsible for calling and executing
     * the marvinOLEServer.exe. If the execution isn't successful
     * a proper exception is thrown; otherwise the method does nothing. If the
     * method is called on an unsupported platform a proper exception is thrown.
     *
     * @param parameter runs the marvinOLEServer with a parameter.
     *                  If the parameter is null, runs it without parameter.
     * @throws IOException                   if the executable isn't available
     *                                       or running it fails.
     * @throws InterruptedException          if the exe's run is interrupted.
     * @throws UnsupportedPlatformException  if the method
     *                                       is called on an unsupported platform.
     */
    private void runOLEServerExe(String parameter)
            throws IOException, InterruptedException {

        if (Environment.isOLEServerPlatform()) {
            // Only the first attempt can throw from here. Afterwards an unusable exe shows up as
            // INVALID_VALUE.
            initCurrentOLEServerPath(); // sets currentOLEServerPath on first call
            if (currentOLEServerPath.equals(INVALID_VALUE)) {
                throw new IOException("marvinOLEServer.exe is not available.");
            }
            String command;
            command = currentOLEServerPath;
            if (parameter != null) {
                command += " " + parameter;
            }
            if (WinReg.currentWinReg().isAvailable()) {
                // Forget the registered OLE Server path, we need to follow
                // any registration change
                registeredOLEServerPath = null;
            }

            try {
                // The exe's output is printed only when DEBUG is set. Failures are rethrown with
                // the command line in the message.
                String res = WinReg.runCommand(command);

                if (DEBUG) {
                    System.err.println("command:" + command + "\n" + res);
                }
            } catch (IOException ioe) {

                IOException ex = new IOException("Unknow I/O exception by " +
                        "running " +
                        "the following " +
                        "command:" + command + "\n");
                throw ex;
            } catch (InterruptedException irpe) {
                InterruptedException ex = new InterruptedException(
                        "Running of " + command +
                        " halt.");
                throw ex;
            }
        } else {
            throw new UnsupportedPlatformException("OLE Server " +
                    "(un)registration " +
                    "is not supported.");
        }
    }

    /**
     * Returns the path of the marvinOLEServer.exe
     * that is already registered to Windows. If the path is invalid then returns null.
     * If the path isn't known yet, the method reads the registry.
     *
     * @return the most current registered path of the marvinOLEServer.exe.
     */
    public String getRegisteredOLEServerPath() {

        // Cached until runOLEServerExe clears it. INVALID_VALUE marks an unregistered or
        // unreadable path and is returned as null.
        if (registeredOLEServerPath == null) {
            String output =
                    WinReg.currentWinReg().readReg(OLESERVER_REGPATH);
            // Values of 5 characters or fewer count as not registered.
            if (output != null && output.length() > 5) {
                // drop the last 5 characters of the registry value
                output = output.substring(0, output.length() - 5);
                File f = new File(output);
                // format the pathname
                try {
                    registeredOLEServerPath = f.getCanonicalPath();
                } catch (IOException ioex) {
                    registeredOLEServerPath = INVALID_VALUE ;
                }

            } else {
                // fine, marvinOLEServer.exe isn't registered or
                // something is wrong
                registeredOLEServerPath = INVALID_VALUE ;
            }
        }
        if (registeredOLEServerPath.equals(INVALID_VALUE )) {
            return null;
        }
        return registeredOLEServerPath;
    }


    /**
     * Returns the document CLSID without braces, or null when it is unavailable. It is read from
     * the registry once and cached.
     */
    public String getMarvinDocClsid() {

        /*
         * Marvin Doc is registered under HKEY_CLASSES_ROOT
         * as "MarvinOLE.Document". The key exists after
         * marvinOLEServer.exe registration. Its CLSID value
         * has the format: {<doc clsid address>}.
        */


        if (MarvinDocClsid == null && WinReg.currentWinReg().isAvailable()) { // initialization
            String reg_entry = OLESERVER_CLID;

            // The first and last characters are cut without being checked, so a value {ABC} gives
            // ABC.
            String output = WinReg.currentWinReg().readReg(reg_entry);
            StringBuffer sbuf = new StringBuffer(output == null ? "" : output);
            if (sbuf.length() != 0) {
                sbuf.deleteCharAt(sbuf.length() - 1);  //cut the '}'
                sbuf.deleteCharAt(0);                    //cut the '{'
                MarvinDocClsid = sbuf.toString();
            } else {
                MarvinDocClsid = INVALID_VALUE;
            }
        } else if (!WinReg.currentWinReg().isAvailable()) {
            // Without registry access the cache is reset to INVALID_VALUE on every call, even if a
            // CLSID was read before.
            MarvinDocClsid = INVALID_VALUE;
        }

        if (MarvinDocClsid.equals(INVALID_VALUE)) {
            return null;
        }
        return MarvinDocClsid;
    }
}
