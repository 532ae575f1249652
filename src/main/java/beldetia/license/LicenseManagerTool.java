/*
 * Parses the command line into static fields, then either prints a license report through the
 * LicenseHandler singleton or installs a license file. processCmdLine must run before the rest of
 * main, because main reads only the fields it sets. Installing reads the existing license.cxl
 * dotfile and the new file or URL with XMLReader. It drops licenses that forbid server use when
 * the source is a URL, appends the rest and writes the merged list back to the same dotfile.
 */
package beldetia.license;

import beldetia.util.CLQ;
import beldetia.util.DotfileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * A command line tool for license management.
 */
public class LicenseManagerTool {

    private static final String lineSep = System.getProperty("line.separator");

    private static final String HELP_MESSAGE = lineSep +
            "LicenseHandler, (C) 1998-2009 Vendor Ltd," + lineSep +
            "This will install Vendor license files, or lists the available Vendor licenses with their statuses." + lineSep +
            lineSep +
            "Usage:" + lineSep +
            "  license {hltp} [license file path]" + lineSep +
            lineSep +
            "Options:" + lineSep +
            "  -h, --help                     print this help message" + lineSep +
            "  -l, --list <all|valid|invalid> list available licenses" + lineSep +
            "                                   all: all licenses" + lineSep +
            "                                   valid: valid licenses only" + lineSep +
            "                                   invalid: expired licenses only" + lineSep +
            "                                   (default: all)" + lineSep +
            "  -t, --term <license term>      list license(s) of the given term" + lineSep +
            "  -p, --product <product name>   list license(s) of the given product" + lineSep +
            "  <license file path>            install a license file from the given path" + lineSep +
            "  Installation merges the contains of the given license file with the already existing one," + lineSep +
            "  the merged file will be saved to user_home/beldetia/license.cxl" + lineSep +
            lineSep +
            "Example 1: install a license file:" + lineSep +
            "  license c:/Temp/license.cxl" + lineSep +
            "Example 2: list all valid licenses of Standardizer:" + lineSep +
            "  license -p Standardizer" + lineSep +
            "Example 3: list all Evaluation licenses:" + lineSep +
            "  license -t Evaluation" + lineSep +
            "Example 4: list all expired Evaluation licenses:" + lineSep +
            "  license -l invalid -t Evaluation";

    /**
     * Set by processCmdLine and read by main; null means the option was not given.
     */
    private static String product = null;
    private static String term = null;
    private static String list = null;
    private static String path = null;

    /**
     * Holds the licenses read by the latest install, after the server-use filter.
     */
    static ArrayList<License> newLicenses = new ArrayList<License>();


    public static void main(String[] args) throws IOException {
        if (processCmdLine(args)) {
            // Any of -t, -p or -l selects reporting; only when all three are absent is the
            // leftover path installed.
            if (term != null || product != null || list != null) {
                // "valid" maps to expired=false and "invalid" to expired=true; "all" uses the
                // two-argument report. For example "-l invalid -t Evaluation" calls report(null,
                // "Evaluation", true).
                if (list != null && !list.equals("all")) {
                    boolean expired = list.equals("invalid");
                    System.out.println(LicenseHandler.getInstance().report(product, term, expired));
                } else {
                    System.out.println(LicenseHandler.getInstance().report(product, term));
                }
            } else {
                try {
                    LicenseManagerTool.install(path);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }



    public static synchronized void install(String licenseFile) throws Exception {

        InputStream lfis = null;
        boolean serverOnly = false;

        // Only URL sources set serverOnly, so the Server Use filter below never applies to local
        // files.
        if (isURL(licenseFile)) {
            URLConnection conn = new URL(licenseFile).openConnection();
            lfis = conn.getInputStream();
            serverOnly = true;
        } else {
            File lf = new File(licenseFile);
            // A local path that does not exist leaves lfis null, so install returns without
            // touching license.cxl.
            if (lf.exists()) {
                lfis = new FileInputStream(lf);
            }
        }

        if (lfis == null)
            return;

        XMLReader reader = new XMLReader();

        ArrayList<License> licenses = new ArrayList<License>();
        try {
            // When the existing dotfile cannot be opened or parsed, licenses stays empty and the
            // merged file holds only the new licenses.
            InputStream defis = DotfileUtil.open("license.cxl");
            licenses = reader.readXML(defis);
        } catch (Exception ex) {
        	//ok, default does not exist, will be created soon
        }

        newLicenses = reader.readXML(lfis);
        lfis.close();

        // Removing at index i shifts the next element into i, so i-- makes the loop test that
        // element too. With [a, b, c] and b removed, c moves to index 1 and is still checked.
        if (serverOnly) {
            for (int i = 0; i < newLicenses.size(); i++) {
                License lic = newLicenses.get(i);
                if (lic.getRestriction("Server Use").equals("Not Allowed")) {
                    newLicenses.remove(i);
                    i--;
                }
            }
        }

        // New licenses are appended as they are, so a license installed twice appears twice in the
        // merged file.
        licenses.addAll(newLicenses);

        // The dotfile is rewritten from the merged list, replacing its earlier content.
        OutputStream os = DotfileUtil.create("license.cxl");
        XMLWriter writer = new XMLWriter();
        writer.writeXML(licenses, os);
        os.close();
    }

    /**
     * Check whether the given string is an URL.
     *
     * @param path a given path (URL or local filepath)
     * @return true if the path starts with a supported URL scheme
     */
    private static boolean isURL(String path) {
        // The prefix test is case-sensitive, and a Windows path such as c:/Temp/license.cxl
        // matches no scheme, so it is read as a file.
        return path.startsWith("http:/") || path.startsWith("https:/") || path.startsWith("ftp:/") || path.startsWith("file:/");
    }


    protected static boolean processCmdLine(String[] args) {

        // With no arguments the help is shown and false stops main from reporting or installing.
        if (args == null || args.length == 0) {
            System.out.println(HELP_MESSAGE);
            return false;
        }

        CLQ cmdLine = new CLQ(args, null);
        try {
            if (cmdLine.lookup("-h","--help","",1, false, false) != null) {
                System.out.println(HELP_MESSAGE);
                return false;
            }

            CLQ.Parameter tParam = cmdLine.lookup("-t","--term","",2,false,false);
            term = tParam != null ? tParam.getString() : null;

            CLQ.Parameter pParam = cmdLine.lookup("-p","--product","",2,false,false);
            product = pParam != null ? pParam.getString() : null;

            CLQ.Parameter lParam = cmdLine.lookup("-l","--list","",2,false,false);
            // Lowercased, so the -l value is case-insensitive. A -l without a value lists all.
            list = lParam != null ? (lParam.size() > 0 ? lParam.getString().toLowerCase() : "all") : null;
            // Any other -l value rejects the whole command line before the path is read.
            if (list != null && !(list.equals("all") || list.equals("valid") || list.equals("invalid"))) {
                System.out.println("Invalid list option: " + list);
                return false;
            }

            // The argument left over after the options becomes the install path that main uses
            // when no report option is present.
            path = cmdLine.notUsed();

            return true;

        } catch (Exception e) {
            // Any parsing exception is printed and the command does nothing further.
            e.printStackTrace();
            return false;
        }

    }

}
