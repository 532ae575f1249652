package beldetia.marvin.modules.win;

import beldetia.marvin.util.Environment;
import beldetia.util.DotfileUtil;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class InstallMarvinBeans {

    /**
     * Only "x86" maps to i586. Every other os.arch value selects the amd64 native jars.
     */
    static String arch = System.getProperty("os.arch").equals("x86") ? "i586" : "amd64";

    static String beansfiles[] = {
        "MarvinBeans.jar",
        "aloe.jar",
        "backport-util-concurrent.jar",
        "batik-core.jar",
        "chart.jar",
        "forms-1.1.0.jar",
        "freehep-base.jar",
        "freehep-graphics2d.jar",
        "freehep-graphicsio-emf.jar",
        "freehep-graphicsio-pdf.jar",
        "freehep-graphicsio.jar",
        "gluegen-rt.jar",
        "inchi-native-windows-1_1.jar",
        "izmcom-natives.jar",
        "izmcomjni.jar",
        "izmcomtlb.jar",
        "jextexp.jar",
        "jnbtools.jar",
        "jogl.jar",
        "jogl_1.1.0-rc2/gluegen-rt-natives-windows-" + arch + ".jar",
        "jogl_1.1.0-rc2/jogl-natives-windows-" + arch + ".jar",
        "looks-2.1.4.jar",
        "marvinOLEServer.exe"
    };

    /**
     * Downloads MarvinBeans jar and its dependencies from the given URL into
     * the target directory. An existing local file is downloaded again only
     * if its size differs from the remote one.
     *
     * @param downloadurl base URL of the files to download
     * @param targetdir   directory to save the files into
     */
    public InstallMarvinBeans(URL downloadurl, File targetdir)
            throws MalformedURLException, IOException {
        //download MarvinBeans.jar files to targetdir.
        for (int i = 0; i < beansfiles.length; ++i) {
            // Resolved against downloadurl, so the base should end with '/'. Otherwise its last
            // path segment is replaced by the file name.
            URL remoteurl = new URL(downloadurl, beansfiles[i]);
            File localfile = new File(targetdir, beansfiles[i]);
            if (localfile.exists()) {
                URLConnection conn = remoteurl.openConnection();
                // getContentLength returns -1 when the server sends no length. That never equals a
                // file length, so such files are downloaded again every time.
                long clength = conn.getContentLength();
                long flength = localfile.length();
                if (flength != clength) {
                    Environment.downloadURL(remoteurl, localfile);
                }
            } else {
                Environment.downloadURL(remoteurl, localfile);
            }
        }
    } // InstallMarvinBeans

    public static void main(String args[]) throws Exception {
        // Expects the base download URL as the first argument. Files go to the lib/marvinbeans dot
        // directory, the same one MarvinOleServer reads the exe from.
        if (args.length < 1) {
            System.err.println("Missing parameter.");
            System.exit(1);
        }
        URL downloadURL = new URL(args[0]);
        File targetdir = DotfileUtil.getDotFile("lib/marvinbeans");
        new InstallMarvinBeans(downloadURL, targetdir);
    }

} // InstallMarvinBeans
