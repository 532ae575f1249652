package beldetia.marvin.io.formats.inchi;

import beldetia.marvin.util.Environment;
import beldetia.marvin.util.InstallFromJar;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.StereoConstants;
import beldetia.util.DotfileUtil;
import beldetia.util.FindCodeBase;

import io.github.dan2097.jnainchi.InchiAtom;
import io.github.dan2097.jnainchi.InchiBond;
import io.github.dan2097.jnainchi.InchiBondType;
import io.github.dan2097.jnainchi.InchiFlag;
import io.github.dan2097.jnainchi.InchiInput;
import io.github.dan2097.jnainchi.InchiOptions;
import io.github.dan2097.jnainchi.InchiOutput;
import io.github.dan2097.jnainchi.InchiRadical;
import io.github.dan2097.jnainchi.InchiStatus;
import io.github.dan2097.jnainchi.InchiStereo;
import io.github.dan2097.jnainchi.InchiStereoParity;
import io.github.dan2097.jnainchi.JnaInchi;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

public class Inchi {
  static public final String INCHI_VERSION = "1_1";

  private static File inchiDir = null;
  private static String libname = null;

  /**
   * Runs the InChI program on files through the InChI library of jna-inchi: args are the input
   * SDfile, the output, log and problem files, then options ("-" or "/" and an InChI flag; "Key"
   * adds the InChIKey). The output gets an InChI line and, unless AuxNone, an AuxInfo line for
   * each record (an empty one "InChI=1S//" with WarnOnEmptyStructure); a record that fails is
   * written to the problem file, its message to the log.
   */
  public void callInchiC(String[] args) throws IOException {
    callInchiC(args, null);
  }

  /**
   * As {@link #callInchiC(String[])}; a structure without coordinates given as mol (the one
   * record of the input) that holds stereo goes to the library with it as 0D stereo, which the
   * input SDfile cannot carry.
   */
  void callInchiC(String[] args, Molecule mol) throws IOException {
    if (args.length < 4) {
      System.out.println(usage());
      return;
    }
    InchiOptions.InchiOptionsBuilder ob = new InchiOptions.InchiOptionsBuilder();
    boolean key = false;
    boolean warnEmpty = false;
    for (int i = 4; i < args.length; i++) {
      String o = args[i].substring(1);
      if (o.equalsIgnoreCase("Key")) {
        key = true;
      }
      // an option of the InChI program, not of the library (which would read it as -W timeout)
      if (o.equalsIgnoreCase("WarnOnEmptyStructure")) {
        warnEmpty = true;
        continue;
      }
      for (InchiFlag f : InchiFlag.values()) {
        if (f.name().equalsIgnoreCase(o)) {
          ob.withFlag(f);
        }
      }
    }
    InchiOptions opts = ob.build();
    String in = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
    StringBuilder out = new StringBuilder();
    StringBuilder log = new StringBuilder();
    StringBuilder prb = new StringBuilder();
    InchiInput in0D = mol != null ? inchiInput(mol) : null;
    if (in0D != null && in0D.getStereos().isEmpty()) {
      in0D = null;
    }
    for (String rec : in.split("(?m)^\\$\\$\\$\\$\\r?\\n?")) {
      if (rec.trim().length() == 0) {
        continue;
      }
      InchiOutput res = in0D != null ? JnaInchi.toInchi(in0D, opts) : JnaInchi.molToInchi(rec, opts);
      String msg = res.getMessage() != null ? res.getMessage() : res.getLog();
      if (msg != null && msg.length() != 0) {
        log.append(msg).append('\n');
      }
      if (warnEmpty && msg != null
          && msg.indexOf("Empty structure") >= 0) {
        out.append("InChI=1S//\n");
        continue;
      }
      if (res.getStatus() == InchiStatus.ERROR || res.getInchi() == null) {
        prb.append(rec).append("$$$$\n");
        continue;
      }
      out.append(res.getInchi()).append('\n');
      if (res.getAuxInfo() != null && res.getAuxInfo().length() != 0) {
        out.append(res.getAuxInfo()).append('\n');
      }
      if (key) {
        out.append("InChIKey=").append(JnaInchi.inchiToInchiKey(res.getInchi()).getInchiKey()).append('\n');
      }
    }
    Files.write(Paths.get(args[1]), out.toString().getBytes(StandardCharsets.UTF_8));
    Files.write(Paths.get(args[2]), log.toString().getBytes(StandardCharsets.UTF_8));
    Files.write(Paths.get(args[3]), prb.toString().getBytes(StandardCharsets.UTF_8));
  }

  /**
   * The structure of a molecule without coordinates for the InChI library, with the atom
   * parities and the cis/trans double bonds that the molecule holds as 0D stereo.
   */
  static InchiInput inchiInput(Molecule mol) {
    InchiInput in = new InchiInput();
    int n = mol.getAtomCount();
    InchiAtom[] ia = new InchiAtom[n];
    for (int i = 0; i < n; i++) {
      MolAtom a = mol.getAtom(i);
      ia[i] = new InchiAtom(MolAtom.symbolOf(a.getAtno()));
      ia[i].setCharge(a.getCharge());
      if (a.getMassno() > 0) {
        ia[i].setIsotopicMass(a.getMassno());
      }
      int r = a.getRadical();
      ia[i].setRadical(r == 1 ? InchiRadical.DOUBLET : r == 6 ? InchiRadical.SINGLET
          : r == 10 ? InchiRadical.TRIPLET : InchiRadical.NONE);
      ia[i].setImplicitHydrogen(a.getImplicitHcount());
      in.addAtom(ia[i]);
    }
    for (int i = 0; i < mol.getBondCount(); i++) {
      MolBond b = mol.getBond(i);
      int t = b.getType();
      in.addBond(new InchiBond(ia[mol.indexOf(b.getAtom1())], ia[mol.indexOf(b.getAtom2())],
          t == 2 ? InchiBondType.DOUBLE : t == 3 ? InchiBondType.TRIPLE
          : t == MolBond.AROMATIC ? InchiBondType.ALTERN : InchiBondType.SINGLE));
    }
    for (int i = 0; i < n; i++) {
      int p = mol.getParity(i) & StereoConstants.PARITY_MASK;
      MolAtom a = mol.getAtom(i);
      int nb = a.getBondCount();
      if ((p != StereoConstants.PARITY_ODD && p != StereoConstants.PARITY_EVEN) || nb < 3 || nb > 4) {
        continue;
      }
      // the neighbours in index order, hydrogens last
      int[] idx = new int[nb];
      for (int k = 0; k < nb; k++) {
        MolAtom l = (MolAtom) a.getLigand(k);
        idx[k] = mol.indexOf(l) + (l.getAtno() == 1 ? n : 0);
      }
      Arrays.sort(idx);
      InchiAtom[] l = new InchiAtom[4];
      for (int k = 0; k < nb; k++) {
        l[k] = ia[idx[k] % n];
      }
      if (nb == 3) {
        l[3] = a.getImplicitHcount() > 0 ? InchiStereo.STEREO_IMPLICIT_H : ia[i];
      }
      // with an implicit H or lone pair last, an odd atom parity is an even InChI parity
      in.addStereo(InchiStereo.createTetrahedralStereo(ia[i], l[0], l[1], l[2], l[3],
          p == StereoConstants.PARITY_ODD ? InchiStereoParity.EVEN : InchiStereoParity.ODD));
    }
    for (int i = 0; i < mol.getBondCount(); i++) {
      MolBond b = mol.getBond(i);
      MolAtom a2 = b.getAtom1(), a3 = b.getAtom2();
      MolAtom a1 = otherLigand(a2, a3), a4 = otherLigand(a3, a2);
      if (b.getType() != 2 || a1 == null || a4 == null) {
        continue;
      }
      int ct = mol.getStereo2(b, a1, a4) & (StereoConstants.CIS | StereoConstants.TRANS);
      if (ct == StereoConstants.CIS || ct == StereoConstants.TRANS) {
        // EVEN: the two end atoms are on opposite sides
        in.addStereo(InchiStereo.createDoubleBondStereo(ia[mol.indexOf(a1)], ia[mol.indexOf(a2)],
            ia[mol.indexOf(a3)], ia[mol.indexOf(a4)],
            ct == StereoConstants.TRANS ? InchiStereoParity.EVEN : InchiStereoParity.ODD));
      }
    }
    return in;
  }

  /** The first ligand of a other than b, or null. */
  private static MolAtom otherLigand(MolAtom a, MolAtom b) {
    for (int k = 0; k < a.getBondCount(); k++) {
      if (a.getLigand(k) != b) {
        return (MolAtom) a.getLigand(k);
      }
    }
    return null;
  }

  /**
   * @return the usage message of the program: its arguments and options
   */
  static String usage() {
    StringBuilder sb = new StringBuilder();
    sb.append("Usage: Inchi <input SDfile> <output file> <log file> <problem file> [option ...]\n");
    sb.append("Writes the InChI and AuxInfo of each record of the input to the output file, the\n");
    sb.append("messages to the log file and the records that fail to the problem file.\n");
    sb.append("Options start with - (or /):\n");
    sb.append("  -Key                   add the InChIKey of each record\n");
    sb.append("  -AuxNone               omit the AuxInfo lines\n");
    sb.append("  -WarnOnEmptyStructure  write InChI=1S// for a record without atoms\n");
    sb.append("  other InChI options:  ");
    for (InchiFlag f : InchiFlag.values()) {
      if (f != InchiFlag.AuxNone && f != InchiFlag.WarnOnEmptyStructure) {
        sb.append(" -").append(f.name());
      }
    }
    return sb.append('\n').toString();
  }

  private static boolean loaded = false;
  private static Exception instErr = null;


  static {
    // Loading is tried once when the class loads; a failure is stored in instErr instead of
    // thrown, so the class still loads.
    try {
      configure();
      install();
      loaded = true;
    }
    catch (Exception e) {
      instErr = e;
    }
  }

  public static void configure() throws SecurityException {
    // The native library has to be written to disk and loaded, which is refused in an untrusted
    // context.
    if (Environment.UNTRUSTED) {
      throw new SecurityException("Non secure context: InChi library is not accessible");
    }

    // Platform-specific file name, e.g. libinchi.so on Linux.
    libname = System.mapLibraryName("inchi"); //e.g. libinchi.so
    // INCHI_VERSION is part of the directory name, so each version gets its own directory.
    inchiDir = DotfileUtil.getDotFile("lib/inchi-" + INCHI_VERSION);
  }

  public static void install() throws IOException {
    // The InChI library comes with jna-inchi (io.github.dan2097:jna-inchi-all), which loads it
    // from its own jar, so no native jar is extracted below.
    try {
      JnaInchi.getInchiLibraryVersion();
      return;
    } catch (LinkageError e) {
      throw new IOException("Cannot load the InChI library of jna-inchi: " + e.getMessage());
    }
  }

  /** Extracts and loads a native library jar; not called since jna-inchi brings the library. */
  private static void installNative() throws IOException {
    if (!inchiDir.exists()) {
      if (!inchiDir.mkdirs()) {
        throw new java.io.IOException("Cannot create " + inchiDir.getAbsolutePath());
      }
    }

    URL codebase = Environment.getCodeBase();
    // download only if the codebase sets... else extract from client jar
    if (codebase != null) {
      install(codebase);
      return;
    }

    File inchiNatlibFile = new File(inchiDir, libname);
    // An existing library file is reused; nothing is downloaded or extracted.
    if (!inchiNatlibFile.exists()) {
      String codebasedir = FindCodeBase.getCodeBaseDir();
      String natjarname = null;

      if (Environment.JAVAWEBSTART && FindCodeBase.isURL(codebasedir)) {
        codebase = new URL(codebasedir);
        install(codebase);
        return;
      } else if (Environment.JAVAWEBSTART) {
        // Under Web Start the local jar name is prefixed with "RM".
        natjarname = getNativeJarName("RM", null);
      } else {
        natjarname = getNativeJarName(null, null);
      }
      File localjar = new File(codebasedir, natjarname);
      InstallFromJar.extractFromJar(localjar, libname, inchiDir);
    }

    // Exceptions from loading are printed, not rethrown, so install returns normally.
    if (inchiNatlibFile.canRead()) {
      try {
        System.load(inchiNatlibFile.getCanonicalPath());
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }

  }


  private static void install(URL codebase) throws IOException {
    File inchiNatlibFile = new File(inchiDir, libname);
    if (!inchiNatlibFile.exists()) {
      String natjarname = getNativeJarName(null, null);
      URL remotejar = new URL(codebase, natjarname);
      File localjar = new File(inchiDir, natjarname);
      Environment.downloadURL(remotejar, localjar);
      InstallFromJar.extractFromJar(localjar, libname, inchiDir);
    }

    if (inchiNatlibFile.canRead()) {
      // On this path exceptions from loading propagate to the caller.
      System.load(inchiNatlibFile.getCanonicalPath());
    }
  }

  public static String getNativeJarName(String cachePrefix, String cachePostfix) throws IOException {
    String jarname = null;
    if (Environment.MSWINDOWS) {
      jarname = "inchi-native-windows-" + INCHI_VERSION + ".jar";
    } else if (Environment.MACOS) {
      // PowerPC Macs use a separate native jar.
      if ("ppc".equals(System.getProperty("os.arch"))) { //"PowerPC" or "ppc"
        jarname = "inchi-native-macosx-ppc-" + INCHI_VERSION + ".jar";
      } else {
        jarname = "inchi-native-macosx-" + INCHI_VERSION + ".jar";
      }
    } else if (Environment.LINUX) {
      jarname = "inchi-native-linux-" + INCHI_VERSION + ".jar";
    } else {
      throw new IOException("Unsupported platform: no InChi library for this platform");
    }

    // Prefix and postfix are applied only under Web Start.
    if (Environment.JAVAWEBSTART) {
      if (cachePrefix != null) {
        jarname = cachePrefix + jarname;
      }
      if (cachePostfix != null) {
        jarname += cachePostfix;
      }
    }
    return jarname;
  }

  public static void main(String[] args) throws IOException {
    run(args, null);
  }

  /** Loads the library and runs the program, with mol as in {@link #callInchiC(String[], Molecule)}. */
  static void run(String[] args, Molecule mol) throws IOException {
    try {
      // Configure and install run again on every call, so a failed static attempt can still
      // succeed here; callInchiC runs only once loading has succeeded.
      configure();
      install();
      loaded = true;
    }
    catch (Exception e) {
      instErr = e;
    }

    if (!loaded) {
      IOException ioex = new IOException("Cannot load InChi library:" + instErr.getMessage());
      // Keeps the original stack trace on the rethrown exception.
      ioex.setStackTrace(instErr.getStackTrace());
      throw ioex;
    }

    new Inchi().callInchiC(args, mol);
  }
}
