/*
 * Splits a molecule file into a random subset and its complement in two passes over the input.
 * processCmdLine fills the static fields, then main counts the molecules and fixes the sample
 * count. It then splits the sequence into consecutive windows and, on a second read, writes one
 * randomly chosen molecule of each window to the selected file and every other molecule to the
 * not-selected file. The last window takes whatever molecules the earlier windows leave. The
 * output format follows the input: Daylight formats are written as SMILES and mol as SDF.
 */
package beldetia.descriptors;

import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.struc.Molecule;
import beldetia.util.ArgumentException;
import beldetia.util.CmdLine;
import beldetia.util.MolHandler;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Random;

/** Randomly selects a given number (or percentage) of molecules from a larger set.
 *  The input is split into windows of equal size and one molecule is picked at random
 *  from each window. Selected molecules are written to one output file, the rest
 *  to another.
 */

  public class RandomMoleculeSubset{

   /* Fields */

    private static final String NL = System.getProperty("line.separator");
    private static final String PrgName = "RandomMS";
    private static final String PrgHeader = NL + PrgName + " - " +
                  "Select subset of molecules, (C) 2002-2008 Example Corp." + NL;
    private static final String UsageInfo = PrgHeader +
        "Randomly selects given number of molecules from a larger set." + NL +
        "" + NL +
        "Usage: " + PrgName + " <input file> <selected output file> <not selected output file> [<options>]" + NL +
        "" + NL +
        "General options: " + NL + 
        "  -h, --help               this help message" + NL + 
        "  -v, --verbose            verbose" + NL + 
        "" + NL +
        "Subset options:" + NL +
        "  -p, --percentage <value> percentage of molecules to select. Default is 50%. " + NL +
        "  -n, --size <value>       number of molecules to select. Alternative to" + NL + 
        "                             giving percentage." + NL + 
        "" + NL +
        "" + NL;

    private static boolean verbose = false;

    private static String inFileName = null;
    private static String selectedFileName = null;
    private static String notSelectedFileName = null;
    private static int nSamples = 0;
    private static float percentage = 50f;

   /* Methods */

    public static void main(String argv[]) {

      // Resets every option to its default so a second call of main in the same JVM does not
      // inherit the previous run's settings.
      verbose = false;

      inFileName = null;
      selectedFileName = null;
      notSelectedFileName = null;
      nSamples = 0;
      percentage = 50f;

      try {
         if (processCmdLine(argv)) {
            int nMolecules = 0;
            verboseMsg("Reading input file " + inFileName + NL);
            BufferedInputStream inFile = new BufferedInputStream(new FileInputStream(inFileName));
            MolImporter molImp = new MolImporter(new MolInputStream(inFile));
            while (molImp.read() != null) nMolecules++;
            if (nSamples == 0) {
              // Percentage is rounded up, e.g. 50% of 7 molecules gives ceil(3.5) = 4 samples.
              nSamples = (int)Math.ceil((percentage/100) * nMolecules);
            }
            inFile.close();

            verboseMsg("Initializing output file " + selectedFileName + NL);
            PrintStream selectedFile = new PrintStream(new FileOutputStream(selectedFileName));
            verboseMsg("Initializing output file " + notSelectedFileName + NL);
            PrintStream notSelectedFile = new PrintStream(new FileOutputStream(notSelectedFileName));

            // A sample count above the molecule count is capped, which gives a window size of 1
            // and selects every molecule.
            if (nSamples > nMolecules) nSamples = nMolecules;
            // Chooses a window size so that nSamples - 1 full windows leave a non-empty remainder
            // for the last one. With 10 molecules and 5 samples it divides evenly, giving 2. With
            // 4 samples, 10 is not divisible by 3, giving 3 and a last window of 1. With 3
            // samples, 10 divides by 2, so the size drops to 4, leaving 2 for the last window.
            int windowSize = (Math.IEEEremainder(nMolecules, nSamples) == 0) ? nMolecules / nSamples 
                                    : ((Math.IEEEremainder(nMolecules, nSamples - 1)) != 0) ? nMolecules / (nSamples - 1)
                                    : nMolecules / (nSamples - 1) - 1;

            Random r = new Random();

// Define output format
            inFile = new BufferedInputStream(new FileInputStream(inFileName));
            molImp = new MolImporter(new MolInputStream(inFile));
            String inFormat = molImp.getFormat();
            inFormat = (MolHandler.isDaylightFormat(inFormat)) ? "smiles" : inFormat;
            String outFormat = (inFormat.equals("mol")) ? "sdf" : inFormat;
            // Daylight records get a newline after each one; other formats are printed with no
            // separator added.
            String sep = (MolHandler.isDaylightFormat(inFormat)) ? "\n" : "";
            for (int w=0; w < nSamples - 1; w++){
                // Offset of the selected molecule within this window, from 0 to windowSize - 1;
                // records before it go to the not-selected file.
                int n = r.nextInt(windowSize);
                int l = 0; 
                Molecule cm;
                for (; l<n; l++){
                     cm = molImp.read();
                     notSelectedFile.print(cm.toFormat(outFormat) + sep);
                }
                verboseMsg("      Selecting molecule nr." + (w*windowSize + n + 1) + NL);
                cm = molImp.read();
                selectedFile.print(cm.toFormat(outFormat) + sep);
                // Consumes the rest of the window so the next iteration starts exactly at the next
                // window boundary.
                for (l = n + 1; l < windowSize; l++) notSelectedFile.print(molImp.read().toFormat(outFormat) + sep);
            }
            // The last window gets everything left, e.g. 10 molecules, 3 samples and window size 4
            // leave 10 - 8 = 2.
            int nRemaining = nMolecules - windowSize * (nSamples - 1);
            int n = r.nextInt(nRemaining);
            int l = 0;
            for (; l < n; l++){
               notSelectedFile.print(molImp.read().toFormat(outFormat) + sep);
            }
            verboseMsg("      Selecting molecule nr." + ((nSamples - 1)*windowSize + n + 1) + NL);
            selectedFile.print(molImp.read().toFormat(outFormat) + sep);
            for (l = n + 1; l < nRemaining; l++) notSelectedFile.print(molImp.read().toFormat(outFormat) + sep);

            inFile.close();
            selectedFile.close();
            notSelectedFile.close();

            verboseDone();
         }
      }
      catch (Exception ex) {
         // Any failure, argument errors included, ends the run with the message and stack trace
         // printed instead of an exception leaving main.
         System.out.println(ex.getMessage());
         ex.printStackTrace();
      }
    }

   /* Parses the command line; returns false if only the usage info was printed. */
    private static boolean processCmdLine(String argv[]) throws ArgumentException {
      if (argv.length == 0) {
         System.out.println(UsageInfo);
         return false;
      }

      CmdLine cmdLine = new CmdLine(argv);

      if (cmdLine.exists('h', "help")) {
         System.out.println(UsageInfo);
         return false;
      }

      inFileName = cmdLine.getFileName(0);
      if (inFileName == null) {
         throw new ArgumentException("Missing input file name");
      }

      selectedFileName = cmdLine.getFileName(1);
      if (selectedFileName == null) {
         throw new ArgumentException("Missing 'selected' output file name");
      }

      notSelectedFileName = cmdLine.getFileName(2);
      if (notSelectedFileName == null) {
         throw new ArgumentException("Missing 'not selected' output file name");
      }

      verbose = cmdLine.exists('v', "verbose");

      verboseMsg(PrgHeader + NL);

      int nPos = cmdLine.find('n', "size", 1);
      // The value is read from the argument after the flag. When both -n and -p are given, -n wins
      // because main uses percentage only when nSamples is zero.
      if (nPos != -1) nSamples = cmdLine.getInt(nPos + 1);
      int pPos = cmdLine.find('p', "percentage", 1);
      if (pPos != -1) percentage = cmdLine.getFloat(pPos + 1);

      return true;
    }

    private static void verboseMsg(String msg) {
      if (verbose) {
         System.out.print(msg);
         System.out.flush();
      }
    }

    private static void verboseDone() {
      if (verbose) {
         System.out.println(" done");
      }
    }
  }
