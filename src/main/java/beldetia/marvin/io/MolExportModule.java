package beldetia.marvin.io;

import beldetia.marvin.util.OptionDescriptor;
import beldetia.marvin.util.text.LocaleUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * Base of the export modules: a module turns molecules into the text or bytes of one format.
 * The caller opens the module with the format and options (<code>"fmt:opts"</code>), converts
 * each molecule and closes it; each step may return a String or byte[] to write, or null.
 * <p>
 * Options common to every format: <code>H</code> adds explicit hydrogens, <code>-H</code>
 * removes them, <code>a</code> (<code>+a</code>, <code>a_gen</code>) aromatizes with the
 * general method, <code>a_bas</code> with the basic one, <code>a_loose</code> loosely,
 * <code>-a</code> dearomatizes.
 */
public abstract class MolExportModule {

    /** Work buffer for the text of the module. */
    protected StringBuffer stringBuffer = new StringBuffer();

    private String encoding;
    private int optionSign;
    private int hydrogenize;
    private int aromatize;
    private boolean dearomatize;

    /**
     * Sets the output encoding (null for the default).
     * @return the format and options to open the module with
     */
    public String setEncoding(String fmtopts, String enc) {
        encoding = enc;
        return fmtopts;
    }

    /** The output encoding, or null for the default. */
    public String getEncoding() {
        return encoding;
    }

    /**
     * Opens the module with the format and options. The value returned is the file header
     * (null if the format has none).
     */
    public Object open(String fmtopts) throws MolExportException {
        return open(fmtopts, null);
    }

    /**
     * Opens the module with the format, options and the global properties of the document.
     * Parses the options with {@link #parseOption}.
     * @exception IllegalArgumentException for an unknown option
     */
    public Object open(String fmtopts, MPropertyContainer props) throws MolExportException {
        hydrogenize = 0;
        aromatize = 0;
        dearomatize = false;
        String opts = null;
        if (fmtopts != null) {
            int i = fmtopts.indexOf(':');
            opts = i >= 0 ? fmtopts.substring(i + 1) : null;
        }
        if (opts != null) {
            int i = 0;
            while (i < opts.length()) {
                char c = opts.charAt(i);
                if (c == ',' || c == ' ' || c == '\t' || c == '\n' || c == '\r') {
                    i++;
                    continue;
                }
                int j = parseOption(opts, i);
                if (j == i) {
                    throw new IllegalArgumentException("Unknown export option \""
                            + opts.substring(i) + "\"");
                }
                i = j;
            }
        }
        return null;
    }

    /** Converts a molecule to its text (String) or binary (byte[]) form. */
    public abstract Object convert(Molecule mol) throws MolExportException;

    /** Closes the module; the value returned is the file footer (null if none). */
    public Object close() throws MolExportException {
        return null;
    }

    /**
     * Tells whether molecules without coordinates may be cleaned before export.
     */
    public boolean isCleanable() {
        return true;
    }

    /** Tells whether the module writes whole documents. */
    public boolean isDocumentExport() {
        return false;
    }

    /**
     * Parses the option at index <code>i</code> of the option string.
     * @return the index after the option, or <code>i</code> if the option is not known here
     */
    protected int parseOption(String opts, int i) throws IllegalArgumentException {
        int j = parseCharIfOptionSign(opts, i);
        if (j >= opts.length()) {
            return i;
        }
        int sign = getOptionSign();
        char c = opts.charAt(j);
        if (c == 'H' && (j + 1 == opts.length() || opts.charAt(j + 1) != '_')) {
            hydrogenize = sign >= 0 ? 1 : -1;
            return j + 1;
        }
        if (c == 'a') {
            int k;
            if ((k = nextOpt(opts, j, "a_gen")) > j) {
                aromatize = MoleculeGraph.AROM_GENERAL;
            } else if ((k = nextOpt(opts, j, "a_day")) > j) {
                aromatize = MoleculeGraph.AROM_DAYLIGHT;
            } else if ((k = nextOpt(opts, j, "a_bas")) > j) {
                aromatize = MoleculeGraph.AROM_BASIC;
            } else if ((k = nextOpt(opts, j, "a_loose")) > j) {
                aromatize = MoleculeGraph.AROM_LOOSE;
            } else if ((k = nextOpt(opts, j, "a")) > j) {
                if (sign < 0) {
                    aromatize = 0;
                    dearomatize = true;
                } else {
                    aromatize = MoleculeGraph.AROM_GENERAL;
                }
            } else {
                return i;
            }
            if (sign >= 0) {
                dearomatize = false;
            }
            return k;
        }
        return i;
    }

    /**
     * Reads a '+' or '-' sign at index <code>i</code>; {@link #getOptionSign()} then gives 1, -1,
     * or 0 if there was no sign.
     * @return the index after the sign
     */
    protected int parseCharIfOptionSign(String opts, int i) {
        optionSign = 0;
        if (i < opts.length()) {
            char c = opts.charAt(i);
            if (c == '+') {
                optionSign = 1;
                ++i;
            } else if (c == '-') {
                optionSign = -1;
                ++i;
            }
        }
        return i;
    }

    /** The sign read by the last {@link #parseCharIfOptionSign} call: 1, -1 or 0. */
    protected int getOptionSign() {
        return optionSign;
    }

    /**
     * Tells whether the option <code>name</code> stands at index <code>i</code>, ended by a
     * separator or the end of the string.
     * @return the index after the option, or <code>i</code> if it is not there
     */
    protected int nextOpt(String opts, int i, String name) {
        int j = i + name.length();
        if (opts.startsWith(name, i)
                && (j == opts.length() || ", :\t\n\r".indexOf(opts.charAt(j)) >= 0)) {
            return j;
        }
        return i;
    }

    /**
     * Applies the common options (H, -H, aromatization) to a molecule before export and expands
     * its S-groups. The molecule is cloned first if it has to change.
     */
    protected Molecule preconvert(Molecule mol) {
        return preconvert(mol, true);
    }

    /**
     * Applies the common options; S-groups are expanded only if <code>expand</code> is true.
     * @return <code>mol</code> itself if nothing had to change, else a changed copy
     */
    protected Molecule preconvert(Molecule mol, boolean expand) {
        return (Molecule) preconvert(mol, expand, MoleculeGraph.AROM_GENERAL, false);
    }

    /**
     * Applies the common options to a molecule graph.
     * @param expand whether S-groups are expanded
     * @param arom the aromatization method used by a bare <code>a</code> option
     * @param forceClone whether a copy is returned even if nothing changes
     * @return <code>mol</code> itself if nothing had to change, else a changed copy
     */
    protected MoleculeGraph preconvert(MoleculeGraph mol, boolean expand, int arom,
            boolean forceClone) {
        boolean sgroups = expand && mol instanceof Molecule
                && ((Molecule) mol).getSgroupCount() != 0;
        if (!forceClone && hydrogenize == 0 && aromatize == 0 && !dearomatize && !sgroups) {
            return mol;
        }
        MoleculeGraph m = (MoleculeGraph) mol.clone();
        if (sgroups) {
            ((Molecule) m).expandSgroups();
        }
        if (dearomatize) {
            m.dearomatize();
        }
        if (hydrogenize != 0) {
            m.hydrogenize(hydrogenize > 0);
        }
        if (aromatize != 0) {
            m.aromatize(aromatize == MoleculeGraph.AROM_GENERAL ? arom : aromatize);
        }
        return m;
    }

    /**
     * Appends the string to {@link #stringBuffer} left aligned in a field of the given width,
     * cut to the width if it is longer.
     */
    protected void appendLeft(String s, int width) {
        if (s.length() > width) {
            s = s.substring(0, width);
        }
        stringBuffer.append(s);
        appendChars(width - s.length(), ' ');
    }

    /** Appends <code>n</code> copies of the character to {@link #stringBuffer}. */
    protected void appendChars(int n, char c) {
        for (int i = 0; i < n; i++) {
            stringBuffer.append(c);
        }
    }

    /**
     * Tells whether the hydrogen count of the atom must be written, because a reader could not
     * get it back from the valence rules: a hetero atom in an aromatic bond that has hydrogens
     * (as the N-H of pyrrole).
     */
    protected boolean isImplicitHcountImportant(MolAtom a) {
        if (a.getAtno() == 6 || a.getAtno() == 1 || a.getImplicitHcount() == 0) {
            return false;
        }
        for (int i = 0; i < a.getBondCount(); i++) {
            if (a.getBond(i).getType() == 4) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the descriptors of the options of the format.
     */
    public OptionDescriptor[] getOptionDescriptors(String fmtname) {
        List l = new ArrayList();
        getOptionDescriptors(fmtname, null, l);
        OptionDescriptor[] a = new OptionDescriptor[l.size()];
        l.toArray(a);
        return a;
    }

    /**
     * Adds the descriptors of the common options named in <code>optnames</code> (separated by
     * spaces; null means all) to the list.
     */
    protected void getOptionDescriptors(String fmtname, String optnames, List l) {
        ResourceBundle rc = LocaleUtil.getResourceBundle(MolExportModule.class.getName(), null);
        getOptionDescriptors(rc, fmtname, optnames, l);
    }

    /**
     * Adds option descriptors from a resource bundle to the list. The bundle key
     * <code>options</code> lists the option names, and each name is the key of its description.
     * @param optnames the names to add separated by spaces, or null for all the bundle lists
     */
    protected void getOptionDescriptors(ResourceBundle rc, String fmtname, String optnames,
            List l) {
        if (optnames == null) {
            try {
                optnames = rc.getString("options");
            } catch (MissingResourceException ex) {
                return;
            }
        }
        StringTokenizer st = new StringTokenizer(optnames);
        while (st.hasMoreTokens()) {
            String name = st.nextToken();
            String desc;
            try {
                desc = rc.getString(name);
            } catch (MissingResourceException ex) {
                continue;
            }
            l.add(new OptionDescriptor(name, desc));
        }
    }
}
