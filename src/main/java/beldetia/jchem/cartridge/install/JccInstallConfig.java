package beldetia.jchem.cartridge.install;

public class JccInstallConfig {
    /** Dry-run flag of the installation. */
    static boolean dryrun;
}
