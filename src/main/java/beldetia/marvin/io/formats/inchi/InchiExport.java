/*
 * Exports a molecule as InChI text by running the Inchi program on temporary files. The molecule
 * is dearomatized and written as an SDfile, Inchi.run writes the output, log and problem files,
 * and the output file is read back as the result. Option strings that parseOption keeps are
 * collected in optC and passed after three forced options. A non-empty problem file becomes an
 * exception carrying the log text, and the temporary files are removed after success and in each
 * caught error.
 */
package beldetia.marvin.io.formats.inchi;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

public class InchiExport extends MolExportModule {

  /**
   * Option strings gathered by parseOption; each is sent to Inchi with the FSEP prefix on every
   * later convert call.
   */
  private Vector optC = new Vector();

  private static String tempFileName = "temp_java_inchi";
  private File tempFileInchi;
  private File tempFileSDF;
  private File tempFileLog;
  private File tempFilePrb;
  /**
   * Option prefix, "/" when the file separator starts with a backslash and "-" otherwise;
   * callInchiC drops the first character either way.
   */
  private static final String FSEP = (System.getProperty("file.separator").startsWith("\\") ? "/" : "-");

  protected void getOptionDescriptors(String fmtname, String optnames, List l) {
  }

  private void removeTempFiles() {
    tempFileInchi.delete();
    tempFileLog.delete();
    tempFileSDF.delete();
    tempFilePrb.delete();
  }

  private void createTempFiles() throws IOException {
    // The suffixes have no dot, so the names end directly in in, sdf, log or prb.
    tempFileInchi = File.createTempFile(tempFileName, "in");
    tempFileSDF = File.createTempFile(tempFileName, "sdf");
    tempFileLog = File.createTempFile(tempFileName, "log");
    tempFilePrb = File.createTempFile(tempFileName, "prb");
    tempFileInchi.deleteOnExit();
    tempFileSDF.deleteOnExit();
    tempFileLog.deleteOnExit();
    tempFilePrb.deleteOnExit();
  }

  public Object convert(Molecule mol)
          throws MolExportException {

    String inchiString = "";
    try {

      createTempFiles();

      BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(tempFileSDF));

      // the InChI library reads aromatic bonds only where it can place the double bonds itself
      Molecule kekule = mol.cloneMolecule();
      kekule.dearomatize();
      byte[] sdf = kekule.toFormat("sdf").getBytes();
      bufferedOutputStream.write(sdf, 0, sdf.length);
      // InchiWrapper to input SDF-s with newline in end
      bufferedOutputStream.write("\n".getBytes(), 0, "\n".getBytes().length);

      bufferedOutputStream.close();

      // convert vector options into String array parameter
      int argsNum = 3 + optC.size();
      // Four file paths, then three forced options, then one slot per optC entry; argsNum already
      // counts the forced three, so two options give 9 elements.
      String[] argss = new String[4 + argsNum];
      // first 4 are minimal input/output
      argss[0] = tempFileSDF.getCanonicalPath();
      argss[1] = tempFileInchi.getCanonicalPath();
      argss[2] = tempFileLog.getCanonicalPath();
      argss[3] = tempFilePrb.getCanonicalPath();

      // next 3 are forced options
      argss[4] = FSEP + "NoLabels";
      argss[5] = FSEP + "STDIO";
      // With this option callInchiC writes InChI=1S// for an empty record instead of listing it as
      // a problem; NoLabels and STDIO take effect only if an InchiFlag has that name.
      argss[6] = FSEP + "WarnOnEmptyStructure";
      // then the option C's
      for (int i = 0; i < optC.size(); i++) {
        argss[7 + i] = FSEP + (String) optC.elementAt(i);
      }

      try {
        // When no atom has a non-zero coordinate, the dearomatized molecule is passed as well, so
        // its parities and cis/trans bonds reach the library as 0D stereo.
        Inchi.run(argss, hasCoordinates(kekule) ? null : kekule);
      } catch (java.io.IOException e) {
        removeTempFiles();
        MolExportException mex = new MolExportException(e.getMessage());
        mex.setStackTrace(e.getStackTrace());
        throw mex;
      } catch (Exception e) {
        // Any other exception loses its own message and is reported with this generic one.
        removeTempFiles();
        throw new MolExportException("CInChI or parameter error.");
      }

      // analyze output with error messages prb
      if (0 != tempFilePrb.length()) {
        BufferedInputStream inprb = new BufferedInputStream(new FileInputStream(tempFileLog));
        String tmpPrb = "The following error occured in the IUPAC software:\n";
        int tmpsize;
        byte[] tmpChPrb = new byte[50];
        while ((tmpsize = inprb.read(tmpChPrb, 0, 50)) != -1) {
          tmpPrb += new String(tmpChPrb, 0, tmpsize);
        }
        inprb.close();
        throw new MolFormatException(tmpPrb);
      }

      // read output file 
      BufferedInputStream inprb = new BufferedInputStream(new FileInputStream(tempFileInchi));
      inchiString = "";
      int size;
      byte[] inchiCh = new byte[50];
      while ((size = inprb.read(inchiCh, 0, 50)) != -1) {
        inchiString += new String(inchiCh, 0, size);
      }
      inprb.close();

    } catch (MolExportException e) {
      removeTempFiles();
      throw e;

    } catch (MolFormatException e) {
      removeTempFiles();
      throw new MolExportException(e.getMessage());
    } catch (IOException e) {
      removeTempFiles();
      throw new MolExportException("Error in temporary files: " + e.getMessage());
    }

    // Windows line ends are reduced to \n; the text holds the InChI line, an AuxInfo line unless
    // suppressed, and an InChIKey only with a Key option.
    inchiString = StringUtil.replaceAll(inchiString, "\r\n", "\n");
    removeTempFiles();
    return inchiString;
  }

  /**
   * An empty molecule, or one with all atoms at the origin, counts as having no coordinates.
   */
  private static boolean hasCoordinates(Molecule mol) {
    for (int i = 0; i < mol.getAtomCount(); i++) {
      MolAtom a = mol.getAtom(i);
      if (a.getX() != 0 || a.getY() != 0 || a.getZ() != 0) {
        return true;
      }
    }
    return false;
  }

  protected int parseOption(String opts, int i) {
    int ii = super.parseOption(opts, i);
    if (ii != i) {
      return ii;
    }

    // An option token runs from i up to the next space, comma, newline or tab, or to the end of
    // opts.
    int j;
    for (j = i; j < opts.length(); j++) {
      char c = opts.charAt(j);
      if (' ' == c || ',' == c || '\n' == c || '\t' == c) {
        break;
      }
    }

    if (i == j) {
      // A separator at i gives an empty token, which is skipped by moving one character on.
      return i + 1;
    } // skip to next option directly

    String s = opts.substring(i, j);

    // Matching is exact and case-sensitive, so "STDIO" is dropped here while "stdio" would pass
    // through to optC.
    if (s.equals("D") ||
            s.equals("EQU") ||
            s.equals("Fnumber") ||
            s.equals("Wnumber") ||
            s.equals("NoLabels") ||
            s.equals("OutputSDF") ||
            s.equals("STDIO") ||
            s.equals("WarnOnEmptyStructure") ||
            s.startsWith("SDF:") ||
            s.equals("CML")) {
      // these are not passed on to the InChI library
    } else {
      // A kept token such as "Key" reaches Inchi as "-Key" or "/Key"; a name that is neither Key
      // nor an InchiFlag name has no effect there.
      optC.add(s);
    }

    i = j;
    return i;
  }
}
