/*
 * Export module that writes a molecule as a chemical name from IUPACNamer, one name per line. open
 * resets the static Options and then lets the base class parse the format options. parseOption
 * maps the single-letter options to Options settings and reads "timeout=" into this instance. The
 * timeout and the license environment set through setLicenseEnvironment are passed to every
 * generateName call. isLicensed checks the "Structure to Name" license.
 */
package beldetia.marvin.io.formats.name;

import beldetia.license.Licensable;
import beldetia.license.LicenseHandler;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.formats.name.nameexport.IUPACNamer;
import beldetia.marvin.io.formats.name.nameexport.Options;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.util.List;

public class NameExport extends MolExportModule implements Licensable {
    private String licenseEnvironment = "";
    /**
     * Stays -1 unless a "timeout=" option parses. It is passed unchanged to the namer.
     */
    private int timeout               = -1;

    /**
     * {@inheritDoc}
     * No MolExportModule descriptor is accepted.
     */
    protected void getOptionDescriptors(String formatName, String inputOptions, List descriptor) {
    }

    public Object convert(Molecule m) throws MolExportException {
        // A molecule with no atoms gives a blank line without calling the namer.
        if (m.getAtomCount() == 0) {
            return "\n";
        }

        String name = null;
        try {
            name = IUPACNamer.generateName(m, timeout, true, licenseEnvironment);
        } catch (IUPACNamer.Error e) {
            // Namer errors are wrapped so that callers see only MolExportException.
            throw new MolExportException(e);
        }

        return name + '\n';
    }

    public Object open(String fmtopts, MPropertyContainer props) throws MolExportException {
        // Options keeps its settings in static fields. Resetting them before parsing stops options
        // from an earlier open from carrying over.
        Options.resetToDefault();

        return super.open(fmtopts, props);
    }

    /**
     * Returns the index just past a consumed option. Returning i unchanged means the option was
     * not recognized here. The base class gets the first try.
     */
    protected int parseOption(String options, int i) throws IllegalArgumentException {
        int newI = super.parseOption(options, i);
        if (newI != i) {
            return newI;
        }

        switch (options.charAt(i)) {
            case 'i':
                Options.IUPAC();
                i++;
                break;

            case 'a':
                Options.unicode = false;
                i++;
                break;

            case 't':
                // For "timeout=500,u" with i at 't', end is the comma, timeout becomes 500 and i
                // moves to the comma. A value that fails to parse leaves i unchanged. A 't' not
                // followed by "timeout=" selects traditional naming.
                if (options.substring(i).startsWith("timeout=")) {
                    try {
                        int end = options.indexOf(',', i);
                        if (end == -1) {
                            end = options.length();
                        }
                        timeout = Integer.parseInt(options.substring(i + "timeout=".length(), end));
                        i = end;
                    } catch (Throwable t) {
                        return i;
                    }
                } else {
                    Options.traditional();
                    i++;
                }
                break;

            case 'u':
                Options.unicode = true;
                i++;
                break;

            default:
                return i;
        }
        return i;
    }

    public boolean isCleanable() {
        return false;
    }

    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("Structure to Name");
    }

    public void setLicenseEnvironment(String env) {
        // Stored and passed to IUPACNamer on each conversion.
        this.licenseEnvironment = env;
    }
}
