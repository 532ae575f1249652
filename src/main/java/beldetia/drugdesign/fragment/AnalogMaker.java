/*
 * Entry point that takes exactly one argument, the configuration file path, builds the search from
 * that file through AnalogMakerConfig and runs the search's main loop. Any other argument count
 * prints the usage text to standard error and exits with status 1.
 */
package beldetia.drugdesign.fragment;

import beldetia.jchem.VersionInfo;

import java.io.File;

/**
 * Main class for the program.
 */
public class AnalogMaker
{
    public static final String usageString =
            "JChem AnalogMaker Utility " + VersionInfo.JCHEM_VERSION + ", " +
            "(C) 2003 Example Labs.\n"+
            "Usage: analogMaker [configuration file]\n";


    private static AnalogMakerConfig amc;

    /**
     * Main function
     */

    public static void main(String[] args) {
        if (args.length !=1)
        {
            usage();
            System.exit(1);
        }
        File cFile = new File(args[0]);

        amc = new AnalogMakerConfig(cFile);
        amc.getSearch().mainLoop();


    }

    private static void usage() {
        System.err.println(AnalogMaker.usageString);
    }


}
