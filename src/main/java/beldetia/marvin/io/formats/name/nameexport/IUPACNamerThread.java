/*
 * Computes a molecule's name, either directly or on a worker thread limited by a timeout in
 * seconds. getName starts the worker, waits for it, then rethrows whatever failure run stored in
 * its fields; getNameNoThrow turns a naming error into a "NO NAME" SMILES string.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.marvin.util.MarvinModule;
import beldetia.struc.Molecule;

class IUPACNamerThread extends Thread {
	Molecule m;
	IUPACNamer.Error error;
	RuntimeException runtimeException;
	String computedName;

	static String generateName(Molecule m, int timeout, boolean throwErrors) throws IUPACNamer.Error {
		String name = 
			(throwErrors ? getName(m, timeout) : getNameNoThrow(m, timeout));
		return name;
	}

	private static String getNameNoThrow(Molecule m, int timeout) {
		try {
			return getName(m, timeout);
		} catch (IUPACNamer.Error e) {
			return "NO NAME: " + m.toFormat("smiles");
		}
	}

	static String getName(Molecule m, int timeout) throws IUPACNamer.Error {
		if (timeout == 0) {
			/* no time limit: the name is computed in the calling thread */
			return (new NamingCentral()).getName(m);
		}
		try {
			IUPACNamerThread namer = new IUPACNamerThread(m);
			namer.start();
			// join takes milliseconds, so a timeout of 20 waits 20000 ms.
			namer.join(timeout * 1000);
			// While modules are still loading, the wait is extended in tenth-of-timeout slices,
			// e.g. 2000 ms each for 20 s.
			while (MarvinModule.isModuleLoadingInProgress()) {
				namer.join(timeout * 100);
			}
			if (namer.isAlive()) {
				namer.stop();
				throw new IUPACNamer.TimeoutError(timeout);
			}
			// A stored naming error is rethrown before a stored runtime exception.
			if (namer.error != null)
				throw namer.error;
			if (namer.runtimeException != null)
				throw namer.runtimeException;
			return namer.computedName;
		} catch (InterruptedException e) {
			throw new IUPACNamer.Error("Name generation interrupted", e);
		}
	}

	IUPACNamerThread(Molecule m) {
		this.m = m;
	}

	/**
	 * If either exception is caught, computedName stays null.
	 */
	public void run() {
		try {
			computedName = (new NamingCentral()).getName(m);
		} catch (IUPACNamer.Error e) {
			error = e;
		} catch (RuntimeException e) {
			runtimeException = e;
		}
	}
}
