package beldetia.marvin.modules.win;

import beldetia.marvin.util.Environment;
import beldetia.marvin.util.InstallFromJar;
import beldetia.util.DotfileUtil;
import beldetia.util.FindCodeBase;

import java.io.File;
import java.io.IOException;
import java.net.URL;

public class Jacozoom {

    public static final String JACOZOOM_VERSION = "1_0";

    private static File jacozoomDir = null;
    private static String libname = "izmjnicom.dll";
    private static String license = "21100624.LIC";

    /**
     * Sets the local JacoZoom directory.
     * Throws a {@link SecurityException} if the Environment is untrusted.
     */
    public static void configure() throws SecurityException {
        // Must run before install(), which dereferences jacozoomDir.
        if (Environment.UNTRUSTED) {
            throw new SecurityException("Non secure context: JacoZoom library is not accessible");
        }
        jacozoomDir = DotfileUtil.getDotFile("lib/jacozoom-" + JACOZOOM_VERSION);
    }

    /**
     * Downloads neccesary files from the internet into the local user's
     * jacozoomDir directory.
     *
     * @throws IOException Throwed if the files couldn't be created.
     */
    public static File install() throws IOException {
        URL    codebase  = null;
        File   localjar  = null;
        URL    remotejar = null;

        if (jacozoomDir.exists() == false) {
            if (jacozoomDir.mkdirs() == false) {
                throw new IOException("Cannot create " + jacozoomDir.getAbsolutePath());
            }
        }

        File jacozoomNatlibFile = new File(jacozoomDir, libname);
        File jacozoomLicenseFile = new File(jacozoomDir, license);

        codebase = Environment.getCodeBase();
        String codebasedir = FindCodeBase.getCodeBaseDir();
        String natjarname = getNativeJarName(codebasedir);
        
        // Under Web Start with a remote code base directory, that directory overrides
        // Environment.getCodeBase() as the download source.
        if (Environment.JAVAWEBSTART && FindCodeBase.isURL(codebasedir)) {
		codebase = new URL(codebasedir);
	}

	// With a code base URL, the native jar is downloaded into jacozoomDir on every install.
	// Otherwise it is read in place from the code base directory.
	if (codebase != null) {
			remotejar = new URL(codebase, natjarname);
		localjar = new File(jacozoomDir, natjarname);
		Environment.downloadURL(remotejar, localjar);
	} else { // assume that we are running from a directory that properly contains the native jars
		localjar = new File(codebasedir, natjarname);
	}
		
		// The DLL and the license are extracted only when absent, so existing copies are never
		// replaced from a newer jar. canRead then checks both paths.
		if (jacozoomNatlibFile.exists() == false) {
			InstallFromJar.extractFromJar(localjar, libname, jacozoomDir);
		}
		if (jacozoomNatlibFile.canRead() == false) {
			throw new IOException("Cannot find " + jacozoomNatlibFile.getAbsolutePath());
		}

		if (jacozoomLicenseFile.exists() == false) {
			InstallFromJar.extractFromJar(localjar, license, jacozoomDir);
		}
		if (jacozoomLicenseFile.canRead() == false) {
			throw new IOException("Cannot find " + jacozoomLicenseFile.getAbsolutePath());
		}


        return jacozoomNatlibFile;
    }

	/**
	 * Names the jar that holds the native DLL and the license file.
	 */
	public static String getNativeJarName(String codebasedir) throws IOException {
		String jarname;

		jarname = "izmcom-natives.jar";
		// Java Web Start with a local code base uses the "RM" prefixed jar
		if (Environment.JAVAWEBSTART && !FindCodeBase.isURL(codebasedir)) {
			jarname = "RM" + jarname;
		}
		return jarname;
	}

}
