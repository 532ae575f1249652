package beldetia.marvin.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Extracts entries from a JAR file into a directory.
 */
public class InstallFromJar {

	/**
	 * While false, report prints nothing.
	 */
	private static boolean DEBUG = false;

	/**
	 * Extracts a file from a JAR file and installs it in the specified directory.
	 *
	 * @param jarf the JAR file.
	 *
	 * @param queryentry the name of the entry to extract.
	 *
	 * @param todir the directory for storing the files.
	 *
	 * @throws IOException if an I/O error has occurred.
	 */
	public static void extractFromJar(File jarf, String queryentry, File todir)
		throws IOException {
		// Checked first so the message carries the absolute path.
		if (!jarf.exists()) {
			throw new IOException(jarf.getAbsolutePath() + " is not found.");
		}
		JarFile jarfile = new JarFile(jarf.getAbsolutePath());
		try {
		report(jarfile.getName());
		Enumeration e = jarfile.entries();
		while (e.hasMoreElements()) {
			JarEntry je = (JarEntry) e.nextElement();
			String name = je.getName();
			// Every entry with a matching name is extracted, so a duplicate overwrites the earlier
			// copy.
			if (name.equals(queryentry)) {
				byte[] buf = new byte[8 * 1024];

				installFile(todir, jarfile, name, buf);
			}
		}
		} finally {
			jarfile.close();
		}
	}

	/**
	 * Extracts a file from a JAR file and installs it in the specified directory.
	 */
	private static void installFile(File installDir,
									JarFile jar,
									String fileName,
									byte[] buf
									) throws IOException {
		JarEntry entry = jar.getJarEntry(fileName);
		if (entry == null) {
			throw new IOException(jar.getName() + "does not include " + fileName);
		}
		InputStream is = jar.getInputStream(entry);

		BufferedOutputStream out = null;
		// If fileName holds directories, they are not created. Opening then fails with "Cannot
		// open".
		File outputFile = new File(installDir, fileName);
		try {
			out = new BufferedOutputStream(
						new FileOutputStream(outputFile));
		} catch (Exception e) {
			throw new IOException("Cannot open " + fileName + " for writing");
		}
		try {
			int len;
			// read returns -1 at the end. With a non-empty buffer it never returns 0 before that.
			while ((len = is.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			out.flush();
			out.close();
		} catch (IOException ioe) {
			// A partial file is deleted, and the original exception message is replaced.
			outputFile.delete();
			throw new IOException("Cannot write " + fileName + " to local machine");
		}
		String outputPath;
		try {
			// The path is used only for the report message.
			outputPath = outputFile.getCanonicalPath();
		} catch (IOException ioe) {
			outputPath = outputFile.getAbsolutePath();
		}

		report("Save " + fileName + " from " + jar.getName() + " as " + outputPath);
	}

	/**
	 *  Prints the message to standard error if <CODE>DEBUG</CODE> is enabled.
	 */
	private static void report(String msg) {
		if (DEBUG) {
			System.err.println(msg);
		}
	}

}
