package beldetia.marvin.modules;

import beldetia.marvin.util.Environment;
import beldetia.marvin.util.InstallFromJar;
import beldetia.util.DotfileUtil;
import beldetia.util.FindCodeBase;

import java.io.File;
import java.io.IOException;
import java.net.URL;

public class Jacozoom {

    public static final String JACOZOOM_VERSION  = "1_0";
    private static File jacozoomDir = null;
    private static String libname = "izmjnicom.dll";
    private static String license = "21100624.LIC";

    /**
     * Must run before install, which relies on jacozoomDir being set here.
     */
    public static void configure() throws SecurityException  {
	if(Environment.UNTRUSTED) {
	    throw(new SecurityException("Non secure context: JacoZoom library is not accessible"));
	}
	jacozoomDir = DotfileUtil.getDotFile("lib/jacozoom-"+JACOZOOM_VERSION);
    }


    public static File install() throws IOException {
	File jacozoomNatlibFile;
	File jacozoomLicenseFile;

	// Fails only when the directory is missing and cannot be created.
	if (!jacozoomDir.exists() && !jacozoomDir.mkdirs()) {
	    throw new IOException("Cannot create "+jacozoomDir.getAbsolutePath());
	}

	jacozoomNatlibFile = new File(jacozoomDir, libname);
	jacozoomLicenseFile = new File(jacozoomDir, license);

	URL codebase = Environment.getCodeBase();
	File localjar = null;
	String natjarname = getNativeJarName(null, null);
	// With a code base URL, the native jar is downloaded into the library directory; otherwise the
	// jar is taken from the local code base directory.
	if(codebase != null) {
	    URL remotejar = new URL(codebase, natjarname);
	    localjar=new File(jacozoomDir, natjarname);
	    Environment.downloadURL(remotejar, localjar);
	} else {
	    String codebasedir = FindCodeBase.getCodeBaseDir();
	    if (Environment.JAVAWEBSTART &&
		!FindCodeBase.isURL(codebasedir)) {
		// Under Java Web Start with a non-URL code base, the jar name carries the "RM" prefix.
		natjarname = getNativeJarName("RM", null);
	    }
	    localjar = new File(codebasedir, natjarname);
	}

	// Files already present are reused and are not extracted again; readability is checked either
	// way.
	if (!jacozoomNatlibFile.exists()) {
	    InstallFromJar.extractFromJar(localjar, libname, jacozoomDir);
	}
	if (!jacozoomNatlibFile.canRead()) {
	    throw new IOException("Cannot find "+jacozoomNatlibFile.getAbsolutePath());
	}
	if (!jacozoomLicenseFile.exists()) {
	    InstallFromJar.extractFromJar(localjar, license, jacozoomDir);
	}
	if (!jacozoomLicenseFile.canRead()) {
	    throw new IOException("Cannot find "+jacozoomLicenseFile.getAbsolutePath());
	}
	return jacozoomNatlibFile;
    }
    

    /*
     * Creates the name of the JacoZoom native jar file. Under Java Web Start
     * the optional cachePrefix and cachePostfix are added to the beginning
     * and the end of the name.
     *
     * @param cachePrefix prefix of the jar name, or null
     * @param cachePostfix postfix of the jar name, or null
     * @return name of the native jar file
     */
    public static String getNativeJarName(String cachePrefix, 
					  String cachePostfix) 
	throws IOException {
	String jarname = "izmcom-natives.jar";
	// The prefix and postfix are applied only under Java Web Start. Example: prefix "RM" gives
	// "RMizmcom-natives.jar".
	if (Environment.JAVAWEBSTART) {
	    if (cachePrefix!=null) {
		jarname=cachePrefix+jarname;
	    }
	    if (cachePostfix!=null) {
		jarname+=cachePostfix;
	    }
	}
	return jarname;
    }
}
