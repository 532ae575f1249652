package beldetia.marvin.sketch;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.util.MolLoader;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Holds abbreviated groups in parallel arrays that share one index: name, file content and parsed
 * molecule. Only the first size entries are valid, because addAbbrevGroup makes the arrays larger
 * than size.
 */
public class AbbrevGroupCollection {
    private String[] abbrevNames;       // The names of the abbreviated groups
    private String[] fileContents;      // The files as strings (content of a dynamic abbreviations library file)
    private Molecule[] molecules;       // The files as molecules
    private int size;                   // The number of abbreviated groups


    /**
     * Creates an empty abbreviation group collection.
     */
    public AbbrevGroupCollection() {
        abbrevNames = new String[0];
        fileContents = new String[0];
        molecules = new Molecule[0];
        size = 0;
    }

    /**
     * Creates an abbreviation group collection from the given fileContent.
     */
    public AbbrevGroupCollection(String text) {
        // Parses one group per line and stops at the first empty line. A repeated name replaces
        // the content at its first index, so the group keeps its original position.
        Vector anV = new Vector();
        Vector fcV = new Vector();
        Map nameMap = new HashMap();
        LineNumberReader lr = new LineNumberReader(new StringReader(text));
        String[] line;
        do {
            line = readLine(lr);
            if (line!=null && line[0]!=null) {
                Integer idx = (Integer)nameMap.get(line[0]);
                int abbrevIdx = (idx!=null) ? idx.intValue() : -1;
                if (abbrevIdx<0) {
                    nameMap.put(line[0], new Integer(anV.size()));
                    anV.add(line[0]);
                    fcV.add(line[1]);
                    // An alternative name gets its own entry, with the whole line as its content.
                    // The alternative name is put into nameMap, so a later line with that name
                    // replaces this entry.
                    addAlternativeName(line[1], anV, fcV, nameMap);
                } else {
                    fcV.setElementAt(line[1], abbrevIdx);
                }
            }
        } while (line!=null);
        
        int n = anV.size();
        abbrevNames = new String[n];
        fileContents = new String[n];
        // Molecules stay null here and are parsed on demand by getMolecule.
        molecules = new Molecule[n];
        anV.copyInto(abbrevNames);
        fcV.copyInto(fileContents);
        size = n;
    }

    private static void addAlternativeName(String s, Vector anV, Vector fcV, Map nameMap) {
        String lcs = s.toLowerCase();
        // The test is greater than zero, so a key at the very start of the line is not recognized.
        if (lcs.indexOf("rightname=")>0 || lcs.indexOf("leftname=")>0) {
            // Takes the first tab- or space-separated token after the first "name=". For
            // "X\tleftName=OMe y" this gives "OMe". If nothing follows "name=", nextToken throws
            // NoSuchElementException.
            String an = s.substring(lcs.indexOf("name=") + "name=".length());
            StringTokenizer st = new StringTokenizer(an, "\t ");
            an = st.nextToken();
            nameMap.put(an, new Integer(anV.size()));
            anV.add(an);
            fcV.add(s);
        }
    }

    /**
     * Creates an abbreviation group collection from the given molecules.
     */
    public AbbrevGroupCollection(Molecule[] mols) {
        // Starts from zero-length arrays, so the first add allocates 8 slots in addAbbrevGroup.
        this();

        for (int i=0; i<mols.length; ++i) {
            if (mols[i]!=null) {
                add(mols[i]);
            }
        }
    }

    /**
     * Returns the number of abbreviated groups in this collection.
     */
    public int getSize() {
        return size;
    }

    /**
     * Returns the name of the ith abbreviation group.
     */
    public String getAbbrevName(int i) {
        return abbrevNames[i];
    }

    /**
     * Returns the file content of the ith abbreviation group
     * (or null if there is no such content).
     */
    public String getString(int i) {
        return fileContents[i];
    }

    /**
     * Returns a clone of the molecule of the ith abbreviation group
     * (or null if there is no such molecule).
     */
    public Molecule getMolecule(int i)
               throws MRecordParseException, MolFormatException, IOException
    {
        String text = fileContents[i];
        Molecule m = molecules[i];
        // The parsed molecule is cached in molecules[i]. Groups built from molecules have null
        // content and an already-set molecule.
        if (m==null && text!=null) {
            InputStream is = new ByteArrayInputStream(text.getBytes());
            MolInputStream mis = new MolInputStream(is, "abbrevgroup");
            MRecordImporter mri = MolLoader.createImporter(mis, null);
            Molecule mm = mri.readMol(null);
            m = molecules[i] = mm;
        }
        // Returns a clone, so callers cannot alter the cached molecule.
        return (m!=null) ? m.cloneMolecule() : null;
    }

    /**
     * Returns an array containing the names of all abbreviation groups
     * in this collection.
     */
    public String[] getAbbrevNames() {
        // The arrays may be longer than size, so only the valid prefix is copied.
        String[] tmp = new String[size];
        System.arraycopy(abbrevNames, 0, tmp, 0, tmp.length);
        return tmp;
    }

    /**
     * Returns an array containing the names of all abbreviation groups
     * in this collection in lowercase.
     */
    public String[] getAbbrevNamesLC() {
        String[] tmp = new String[size];
        for (int i=0; i<size; ++i) {
            tmp[i] = abbrevNames[i].toLowerCase();
        }
        return tmp;
    }

    /**
     * Adds the content of other to this.
     */
    public void add(AbbrevGroupCollection other) {
        int dsize = other.getSize();
        int n = size + dsize;

        // Grows to exactly n entries. Names are not checked for duplicates, and molecule
        // references are shared with other, not cloned.
        if (n>abbrevNames.length) {
            String[] tmps = new String[n];
            System.arraycopy(abbrevNames, 0, tmps, 0, size);
            abbrevNames = tmps;
            tmps = new String[n];
            System.arraycopy(fileContents, 0, tmps, 0, size);
            fileContents = tmps;
            Molecule[] tmpmols = new Molecule[n];
            System.arraycopy(molecules, 0, tmpmols, 0, size);
            molecules = tmpmols;
        }
        System.arraycopy(
            other.abbrevNames, 0,
            this.abbrevNames, this.size,
            dsize
        );
        System.arraycopy(
            other.fileContents, 0,
            this.fileContents, this.size,
            dsize
        );
        System.arraycopy(
            other.molecules, 0,
            this.molecules, this.size,
            dsize
        );
        this.size = n;
    }

    /**
     * Add the abbreviation group found in m
     */
    private void add(Molecule m) {
        int n = m.getSgroupCount();
        if (n!=0) {
            // Sgroups are read from a clone when there are any. With none, the loop does nothing
            // and no copy is made.
            m = m.cloneMolecule();
        }
        for (int i=0; i<n; ++i) {
            Sgroup sg = m.getSgroup(i);
            String s = sg.getSubscript();
            boolean found = false;
            // Names are compared ignoring case, and the first group with a name wins. Later
            // sgroups with the same subscript are dropped.
            for (int j=0; j<size && !found; ++j) {
                if (abbrevNames[j].equalsIgnoreCase(s)) {
                    found = true;
                }
            }
            if (!found) {
                // The index is taken before addAbbrevGroup increments size.
                int j = size;
                addAbbrevGroup();
                abbrevNames[j] = s;
                fileContents[j] = null;
                molecules[j] = sg.createMolecule();
            }
        }
    }

    /**
     * Increase size, reallocate arrays if there is no space.
     */
    private void addAbbrevGroup() {
        // The first allocation is 8 slots, then growth is (size + 1) * 3/2. For example 8 grows to
        // 13, and 13 grows to 21.
        if (size==0 && abbrevNames.length==0) {
            int n = 8;
            abbrevNames = new String[n];
            fileContents = new String[n];
            molecules = new Molecule[n];
        } else if (size==abbrevNames.length) {
            String[] oldNames = abbrevNames;
            String[] oldContents = fileContents;
            Molecule[] oldMols = molecules;
            abbrevNames = new String[(size + 1) * 3/2];
            fileContents = new String[abbrevNames.length];
            molecules = new Molecule[abbrevNames.length];
            System.arraycopy(oldNames, 0, abbrevNames, 0, size);
            System.arraycopy(oldContents, 0, fileContents, 0, size);
            System.arraycopy(oldMols, 0, molecules, 0, size);
        }
        ++size;
    }

    /**
     * Returns null at end of input, on an empty line or on IOException, and each of these ends the
     * constructor loop. A line of only tabs gives a null name, which the caller skips. The whole
     * line, name included, is kept as the content.
     */
    private static String[] readLine(LineNumberReader r) {
        try {
            String line = r.readLine();
            if (line==null || line.length()<=0) {
                return null;
            }
            StringTokenizer st = new StringTokenizer(line, "\t");
            if (st.hasMoreTokens()) {
                String s = st.nextToken();
                return new String[] {s, line};
            } else {
                return new String[] {null, line};
            }
        } catch (IOException ex) {
            return null;
        }
    }
}
