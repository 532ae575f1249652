package beldetia.marvin.io.formats.name.nameexport;

import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.io.MolExportException;
import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/** Generates IUPAC names of molecules.
 * 
 */
public class IUPACNamer {

	/** Returns the IUPAC name of the input molecule.
	 *
	 * @param m The input {@link Molecule} object.
	 * @return The name of the Molecule
	 * @throws IUPACNamer.Error An {@link IUPACNamer.Error} exception containing
	 *         the reason why nomenclature failed.
	 */	
	public static String generateName(Molecule m) throws Error {
		// The empty string serves as the license environment.
		return generateName(m, "");
	}

	/** Returns the IUPAC name of the input molecule, checking the license
	 * in the given license environment.
	 */
	public static String generateName(Molecule m, String licenseEnvironment) throws Error {
		return generateName(m, -1, true, licenseEnvironment);
	}

	/** Returns the IUPAC name of the input molecule.
	 * 
	 * In contrast with {@link #generateName(Molecule)}
	 * this method stops computing the name after the given timeout.
	 * 
	 * @param m The input {@link Molecule} object.
	 * @param timeout How many seconds this function should use to compute 
	 * 	the name; -1 means 20 seconds, 0 means no time limit.
	 * @param throwErrors If true, this function throws a
	 * 	{@link IUPACNamer.Error} exception if it cannot generate the 
	 * 	name. If false, it returnes "NO NAME: <molecule in SMILES>"
	 * @return The name of the Molecule
	 * @throws IUPACNamer.Error An {@link IUPACNamer.Error} exception containing
	 *         the reason why nomenclature failed. It throws this if 
	 *         throwErrors is true.
	 */
	public static String generateName(Molecule m, int timeout, boolean throwErrors) throws Error {
		return generateName(m, timeout, throwErrors, "");
	}

	/** Same as {@link #generateName(Molecule, int, boolean)}, checking the
	 * license in the given license environment.
	 */
	public static String generateName(Molecule m, int timeout, boolean throwErrors, String licenseEnvironment) throws Error {
		// The license is checked before any work is done, and its exception is thrown directly,
		// not wrapped in Error.
		checkLicense(licenseEnvironment);
		if (timeout == -1) timeout = 20;
		return IUPACNamerThread.generateName(m, timeout, throwErrors);
	}

	private static void checkLicense(String licenseEnvironment) throws LicenseException {
		LicenseHandler.getInstance().checkLicense("Structure to Name", licenseEnvironment);
	}

	/** A {@link MolExportException} object generated when IUPAC naming fails. 
	 * The cause is retained if present.
	 * If you use this exception as a wrapper
	 * you should use the constructor {@link #Error(String, Throwable)}.
	 * 
	 */
	public static class Error extends MolExportException {
		Error(String message, Throwable cause) {
			// The cause's text is added to the message, so the message stays informative even
			// where the cause is not printed.
			super(message + ": " + cause, cause);
		}

		Error(String message) {
			super(message);
		}
	}

	/** An exception class indicating that the name 
	 * generation process passed the timeout limit
	 *
	 */
	public static class TimeoutError extends Error {
		/** How much time in seconds was allocated for name generation */
		public final int timeout;
		TimeoutError(int timeout) {
			super("Timeout after " + timeout + "s while computing name");
			this.timeout = timeout;
		}
	}

	/**
	 * An exception class indicating that naming is impossible for the structure
	 *
	 */
	public static class UnsupportedError extends RuntimeException {
		UnsupportedError(String message) {
			super("Naming is not supported on this structure: " + message);
		}
	}
	/** Returns the IUPAC name of the molecule given as a SMILES string. */
	public static String generateNameFromSmiles(String smiles) throws Error {
		Molecule m = Util.moleculeFromSmiles(smiles);
		if (m == null)
			throw new Error("Invalid SMILES string");
		return generateName(m);
	}

	public static void main(String args[]) {
		boolean interactive = false, printSmiles = false;
		int arg = 0;
		// Every argument starting with '-' is consumed as an option, and an unknown one only
		// prints a warning. An empty argument would throw at charAt(0).
		while (arg < args.length && args[arg].charAt(0) == '-') {
			String argument = args[arg];
			if (argument.equals("-smiles")) {
				printSmiles = true;
				arg++;
			} else {
				System.out.println("Unknown option: " + argument);
				arg++;
			}
		}
		if (interactive)
			System.out.println("IUPAC Preferred Name calculator\n");
		BufferedReader reader = new BufferedReader(
				new InputStreamReader(System.in));
		try {
			while (true) {
				String line = reader.readLine();
				if (line == null)
					break;
				handleInputLine(line, printSmiles, interactive);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void handleInputLine(String line, boolean printSmiles,
		boolean interactive) {
		try {
			Molecule m = Util.moleculeFromSmiles(line);
			if (m == null) {
				System.out.println("Invalid SMILES string");
				return;
			}
			long time = System.currentTimeMillis();
			// Runs with no timeout, in the calling thread. In -smiles mode errors are not thrown,
			// so the line gets a "NO NAME" result and is not aborted.
			String name = generateName(m, 0, !printSmiles);
			if (printSmiles)
				System.out.println(line + " \"" + name + "\"");
			else
				System.out.println(name);
			time = System.currentTimeMillis() - time;
			if (interactive)
				System.out.println("Generation time: " + time + "ms");
		} catch(Throwable e) {
			System.out.println("Could not generate name:");
			e.printStackTrace(System.out);
		}
	}
}
