/*
 * Produces a name string for a molecule by running it through an export module for the given
 * format and trimming the result. A single module is created on the first call and kept; when the
 * format changes, that same module is reopened with the new format rather than replaced. When the
 * module is Licensable, it gets the license environment before each conversion.
 */
package beldetia.license;

import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.Molecule;

public class NameLicenser {
	private static MolExportModule mod;
	private static String fmt = null;

	public static String getName(Molecule mol, String format, String env) throws MolExportException {
		if(mod == null) {
			mod = MFileFormatUtil.createExportModule(format);
			if(mod == null)
				throw new MolExportException("Cannot export in unknown format \"" + format + "\"");
		}
		if(!format.equals(fmt)) {
			fmt = format;
			mod.open(format);
		}
		if(mod instanceof Licensable)
			((Licensable) mod).setLicenseEnvironment(env);
		return ((String) mod.convert(mol)).trim();
	}
}
