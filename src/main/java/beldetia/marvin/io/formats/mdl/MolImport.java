/*
 * Parses MDL molfile-family text (molfiles, SDfile records, RXN and Rgroup files, RDfile records)
 * into Molecule objects, one record per readMol call. initMolImport consumes an optional RDfile
 * header, then readMol picks a reader from the first line of the record: readMol0 reads the three
 * header lines and the connection table, while reaction, Rgroup and V3000 blocks go to MolImportX
 * with this instance passed in. All readers share one cursor (currentLine, currentColumn and
 * isCompressed) that readLine, atoiV2, atofV2 and readString move along fixed MDL columns.
 * S-groups declared in the properties block are kept in per-molecule tables indexed by S-group
 * number. After a successful read, readMol fixes dimensions, rescales coordinates, contracts or
 * expands S-groups and turns special MRV_ data S-groups into document settings or structure
 * features.
 */
package beldetia.marvin.io.formats.mdl;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.paint.internal.DrawingUtil;
import beldetia.marvin.util.MolImportUtil;
import beldetia.marvin.util.text.SimpleTeX;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Imports molecules from MDL molfiles, SDfiles, RXN files, Rgroup files and RDfiles.
 */
public class MolImport extends MolImportModule implements StereoConstants {
    
    /**
     * Maps the S-group subtype codes (ALT/RAN/BLO) to subtype values.
     */
    private static final Map SGROUP_SUBTYPES;
    static {
        // readSubtype looks codes up here, so any code other than ALT, RAN or BLO gives null and
        // the M  SST handler turns that into a MolFormatException.
        SGROUP_SUBTYPES = new HashMap();
        SGROUP_SUBTYPES.put("ALT", new Integer(1));
        SGROUP_SUBTYPES.put("RAN", new Integer(2));
        SGROUP_SUBTYPES.put("BLO", new Integer(3));
    }

    /**
     * Scaling mode: the coordinates are scaled by a factor given in the options.
     */
    private static final int XYZSCALE_SET = 1;


    /**
     * Scaling mode: the coordinates are scaled so that the average bond length becomes 1.54.
     */
    private static final int XYZSCALE_AVERAGE = 2;


    /**
     * The molecule block is compressed.
     */
    static final int FMT_COMPRESSED = 0x0001;


    /**
     * The molecule block is in SDfile format.
     */
    static final int FMT_SDF = 0x0002;


    /**
     * MolFile version 3.
     */
    static final int FMT_V3 = 0x0004;


    /**
     * As a 'b' option this gives xyzScale = 1.54 / 1.54 = 1.0 in XYZSCALE_SET mode, so coordinates
     * keep their scale and the average-length rescaling is not applied.
     */
    static final String NOSCALEOPT = "b1.54";


    /**
     * Indexed by the OR of the FMT_ flags, so index 0 is "mol", 2 is "sdf" and 5 (COMPRESSED|V3)
     * is "csmol:V3"; getFormat and tryReadingSDF rely on format values staying within 0..7.
     */
    static final String[] FORMATS = new String[8];
    static {
        for (int i = 0; i < FORMATS.length; i++) {
            StringBuffer sb = new StringBuffer((i & FMT_COMPRESSED) != 0 ? "cs" : "");
            sb.append((i & FMT_SDF) != 0 ? "sdf" : "mol");
            if ((i & FMT_V3) != 0) {
                sb.append(":V3");
            }
            FORMATS[i] = sb.toString();
        }
    }

    /**
     * Every reader pulls lines from this stream, and readLine keeps currentLine in step with it;
     * it must be set through initMolImport or setMolInputStream before readMol is called.
     */
    MolInputStream molInputStream;

    /// the current line of input
    String currentLine;
    /// the current column offset
    int currentColumn;

    /// was the current molecule block compressed?
    private boolean isCompressed;

    /// the scaling mode
    private int xyzScaleMode = 0;
    /// the scaling factor
    private double xyzScale;

    /// the S-group records
    private Sgroup[] sgroups = null;
    /**
     * Bonds from M  SBL lines, indexed by 0-based S-group number; they are paired with the M  CRS
     * list in sgroupConnections, and whichever of the two lines comes second hands both to
     * addCrossingBonds.
     */
    private ArrayList[] sgroupBonds = null;
    /**
     * Crossing-bond lists from M  CRS lines that arrived before the matching M  SBL line, indexed
     * like sgroupBonds.
     */
    private ArrayList[] sgroupConnections = null;

    /// count of S-groups
    private int sgroupCount;

    /// the molfile version
    int molfileVersion;

    /**
     * Option flags parsed by setOptions; each call resets them to false before parsing.
     */
    private boolean skipMMRV = false;
    private boolean expandAllSgroups = false;
    private boolean ungroupAllSgroups = false;
    private boolean noMMoleculeProps = false;

    /**
     * Created lazily by M  SDS EXP lines; S-groups stored here as keys are skipped by the contract
     * and expand passes in readMol, and only setOptions clears the map.
     */
    Map expandedSgroups = null;

    /// stores whether the last data line came from an SED line.
    private boolean isLastSED = false;
    /// RDfile flag
    boolean inputIsRDF = false;
    /**
     * Set by readRgfV2 just before it delegates, and cleared at the start of each readMol.
     */
    private boolean inputIsRgfV2 = false;
    /**
     * Holds FMT_SDF when the molecule's previous input format named an SDfile; every block reader
     * ORs it into the flags it returns, so the SDF bit survives into the format name.
     */
    private int origInputFormatFlags = 0;

    /**
     * Scans the option string one character at a time; the named flags and the RDfile flag are
     * reset first, while the scaling mode and factor change only when a 'b' option appears.
     */
    @Override
    public void setOptions(String opts) {
        skipMMRV = false;
        expandAllSgroups = false;
        ungroupAllSgroups = false;
        noMMoleculeProps = false;
        expandedSgroups = null;
        inputIsRDF = false;
        if (opts != null) {
            for (int i = 0; i < opts.length(); i++) {
                char c = opts.charAt(i);
                // The length guard keeps substring inside the string; the loop does not jump past
                // a matched word, but none of the remaining letters of "nomolp" or "skipMMRV"
                // match another branch.
                if (opts.length() >= i + "nomolp".length() && opts.substring(i, i + 6).equals("nomolp")) {
                    noMMoleculeProps = true;
                } else if (opts.length() >= i + "skipMMRV".length() && opts.substring(i, i + 8).equals("skipMMRV")) {
                    skipMMRV = true;
                } else if (c == 'X' || c == 'U') {
                    if (i + 2 < opts.length() && opts.substring(i + 1, i + 3).equals("sg")) {
                        if (c == 'X') {
                            expandAllSgroups = true;
                        } else {
                            ungroupAllSgroups = true;
                        }
                        // Steps past "sg"; the loop increment then moves to the character after
                        // it.
                        i += 2;
                    } else {
                        throw new IllegalArgumentException("Unknown import option(s) " + opts.substring(i));
                    }
                } else if (c == 'b') {
                    int j;
                    for (j = i + 1; j < opts.length(); j++) {
                        c = opts.charAt(j);
                        // An 'A' right after the 'b' ends the scan with j one past it, so the
                        // substring below is exactly "A".
                        if (j == i + 1 && c == 'A') {
                            j++;
                            break;
                        }
                        if ((c < '0' || c > '9') && c != '.') {
                            break;
                        }
                    }
                    String s = opts.substring(i + 1, j);
                    try {
                        // Worked values: "bA" selects the average mode; "b1.54" gives a factor of
                        // 1.0; "b0.77" gives 1.54 / 0.77 = 2.0.
                        if (s.equals("A")) {
                            xyzScaleMode = XYZSCALE_AVERAGE;
                        } else {
                            double blen = Double.valueOf(s).doubleValue();
                            // A zero bond length falls back to a factor of 1.0 instead of dividing
                            // by zero.
                            xyzScale =  (blen == 0.0) ? 1.0 : 1.54 / blen;
                            xyzScaleMode = XYZSCALE_SET;
                        }
                    } catch (NumberFormatException ex) {
                        // ignored.
                    }
                    i = j;
                }
            }
        }
    }

    /**
     * Checks for an RDfile header: "$RDFILE " must carry version 1 and be followed by a "$DATM"
     * line, otherwise MolFormatException is thrown; any other first line is pushed back so that
     * readMol reads it again.
     */
    @Override
    public void initMolImport(MolInputStream source) throws MolFormatException, IOException {
        setMolInputStream(source);
        String line = source.readLine();
        if (line != null) {
            if (line.startsWith("$RDFILE ")) {
                // Index 8 is just past "$RDFILE " (eight characters), so s starts at the version
                // text.
                String s = line.substring(8);
                if (s.startsWith("1")) {
                    line = source.readLine();
                    if (line != null) {
                        if (line.startsWith("$DATM")) {
                            // RDfile header successfully parsed, do nothing.
                        } else {
                            throw new MolFormatException("Bad RDfile line, \"$DATM\" expected");
                        } // if "$DATM"
                    } else {
                        throw new MolFormatException("Missing \"$DATM\" line in RDfile");
                    } // if line != null
                } else {
                    throw new MolFormatException("Only version 1 RDfiles can be imported");
                } // if "1"
            } else {
                source.putBackLine();
            }// if "$RDFILE"
        }
    }

    /**
     * Sets the main molecule input stream.
     */
    void setMolInputStream(MolInputStream source) {
        molInputStream = source;
    }

    /**
     * Reads one record into mol and returns false at end of input or when a reader reports
     * failure; the opening line decides the path, and the later post-processing runs only when a
     * reader succeeded.
     */
    @Override
    public boolean readMol(Molecule mol) throws MolFormatException, IOException {
        boolean rxnRead = false;
        MolInputStream mis = molInputStream;
        String l = mis.readLine();
        if (l == null) return false;
        boolean okay;

        inputIsRgfV2 = false;
        // The molecule's previous input format name, such as "sdf" or "csrdf", sets the SDF flag
        // or switches on RDfile mode before the record is parsed.
        String originfmt = mol.getInputFormat();
        origInputFormatFlags = 0;
        if (originfmt != null) {
            if (originfmt.equals("sdf") || originfmt.equals("cssdf") || originfmt.endsWith(":sdf") || originfmt.endsWith(":cssdf")) {
                origInputFormatFlags |= FMT_SDF;
            }
            if (originfmt.equals("rdf") || originfmt.equals("csrdf") || originfmt.endsWith(":rdf") || originfmt.endsWith(":csrdf")) {
                inputIsRDF = true;
            }
        }
        
        // An RDfile record header ($MFMT or $RFMT) may carry a registry tag on the same line,
        // which is kept as the $REGNO property.
        if (inputIsRDF && (l.startsWith("$MFMT") || l.startsWith("$RFMT"))) {
            if (l.contains("$RIREG") || l.contains("$REREG")) {
                // ss starts at the tag, so "$RFMT $RIREG 12345" gives ss = "$RIREG 12345" and
                // $REGNO = "RI" + "12345" = "RI12345".
                String ss = (l.contains("$RIREG")) ? l.substring(l.indexOf("$RIREG")) : l.substring(l.indexOf("$REREG"));
                mol.setProperty("$REGNO", ss.substring(1, 3) + ss.substring(6).trim());
            }
            // Peeks at the line after the record header and pushes it back, so the chosen
            // sub-reader starts on that line.
            l = mis.readLine();
            mis.putBackLine();
            if (l.startsWith("$RXN")) {
                if (l.startsWith("$RXN V3000")) {
                    okay = readRxnV3(mol) != -1;
                } else {
                    okay = readRxnV2(mol) != -1;
                }
            } else {
                // "$MDL " starts an Rgroup file and anything else a molfile; trySDF is false here
                // because RDfile records carry no "$$$$" separators.
                if (l.startsWith("$MDL ")) {
                    okay = readRgfV2(mol, false);
                } else {
                    okay = readMol0(mol, false);
                }
            }
            // Keeps the "cs" prefix set by the sub-reader, so compressed records become "csrdf"
            // and others "rdf".
            String f = mol.getInputFormat();
            mol.setInputFormat(f != null && f.startsWith("cs") ? "csrdf" : "rdf");
            rxnRead = true;
        } else if (inputIsRDF && (l.startsWith("$MIREG") || l.startsWith("$MEREG")
                || l.startsWith("$RIREG") || l.startsWith("$REREG"))) {
            readLine();
            mol.clearForImport("rdf");
            mol.setProperty("$REGNO", l.substring(1, 3) + l.substring(6).trim());
            okay = true;
            String f = mol.getInputFormat();
            mol.setInputFormat(f != null && f.startsWith("cs") ? "csrdf" : "rdf");
            rxnRead = true;
        } else if (l.startsWith("$RXN")) {
            mis.putBackLine();
            if (l.startsWith("$RXN V3000")) {
                okay = readRxnV3(mol) != -1;
            } else {
                okay = readRxnV2(mol) != -1;
            }
            rxnRead = true;
        } else if (l.startsWith("$MDL ")) {
            mis.putBackLine();
            okay = readRgfV2(mol, true);
        } else if (l.startsWith(">  <")) {
            inputIsRDF = false;
            mol.clear();
            mol.setInputFormat("sdf");
            currentLine = l;
            okay = tryReadingSDF(mol, FMT_SDF);
        } else {
            mis.putBackLine();
            okay = readMol0(mol, true);
        }
        if (okay) {
            // Dimensions are computed before rescaling because rescaleIfRequired reads getDim;
            // when rescaling collapses all atoms it sets the dimension to 0, and initDim runs
            // again so Rgroup and reaction containers take the new values.
            initDim(mol);
            boolean rescaleSuccess = rescaleIfRequired(mol);
            if (!rescaleSuccess) {
                initDim(mol);
            }
            if (mol.getSgroupCount() != 0) {
                // Unless all S-groups are to be expanded or ungrouped, contraction gets flag 4 and
                // expansion gets 4 | 2 = 6; otherwise both passes get 0.
                int cf = 0;
                if (!expandAllSgroups && !ungroupAllSgroups) {
                    cf = 4;
                }
                Sgroup[] sgroups = mol.getSortedSgroups();
                // contract in reverse order if the sgroups are nested:
                for (int i = sgroups.length - 1; i >= 0; i--) {
                    Sgroup sg = sgroups[i];
                    if (sg instanceof Expandable) {
                        Expandable x = (Expandable)sg;
                        // S-groups named by M  SDS EXP lines are left as read and are neither
                        // contracted nor expanded.
                        if (expandedSgroups == null || expandedSgroups.get(x) == null) {
                            x.contract(cf);
                        }
                    }
                }
                int xf = 0;
                if (!expandAllSgroups && !ungroupAllSgroups) {
                    xf = cf | 2;
                }
                for (int i = 0; i < sgroups.length; i++) {
                    Sgroup sg = sgroups[i];
                    if (sg instanceof Expandable) {
                        Expandable x = (Expandable)sg;
                        if (expandedSgroups == null || expandedSgroups.get(x) == null) {
                            x.expand(xf);
                            // Expansion can change the molecule's S-groups, so the sorted list is
                            // fetched again and the loop bound follows its new length.
                            sgroups = mol.getSortedSgroups();
                        }
                    }
                }
                if (ungroupAllSgroups) {
                    mol.ungroupSgroups();
                }
            }
            // Reaction data is recalculated only for RXN and RDfile records, the paths that set
            // rxnRead.
            if (rxnRead) {
                reCalcRxn(mol);
            }
            setReactionArrow(mol);
            
            // An empty structure that carries a registry number is handed to the Beilstein RDfile
            // fix-up.
            if (mol.isEmpty() && mol.getProperty("$REGNO") != null) {
                fixBeilsteinRDF(mol);
            }
            // Special data S-groups are converted after expansion and ungrouping, and
            // coordinate-dependent properties are revalidated after every coordinate change above.
            convertSpecialDataSgroup(mol);
            mol.revalidateCoordDependentProps();    
        }
        return okay;
    }

    /**
     * When molg is the root of an RgMolecule, the document is built on that RgMolecule instead,
     * recursing up through nested roots; otherwise a new MDocument is built on molg itself.
     */
    private MDocument addDocument(MoleculeGraph molg) {
        MDocument mdoc = null;
        MoleculeGraph p = (MoleculeGraph)molg.getParent();
        if (p instanceof RgMolecule && ((RgMolecule)p).getRoot() == molg) {
            mdoc = addDocument(p);
        } else {
            mdoc = new MDocument(molg);
        }
        return mdoc;
    }

    /**
     * The string value associated to a data S-group with the given property is parsed to an integer.
     *
     * @param data
     *            data to be parsed
     * @param mol
     *            the molecule, the data S-group belongs to
     * @param property
     *            the property to be set
     * @param removable
     *            the index of the data S-group
     * @return the integer value of data, or null if it is not a number
     */
    private Integer parseIntData(String data, Molecule mol, String property, int removable) {
        // On a parse failure null is returned before the document or the S-groups are touched.
        int h = 0;
        try {
            h = Integer.parseInt(data);
        } catch (NumberFormatException e) {
            return null;
        }
        MDocument mdoc = mol.getDocument();
        if (mdoc == null) {
            mdoc = addDocument(mol);
        }
        // Page settings are enabled and the data S-group removed only after a successful parse. An
        // unparsable value returns null and keeps the group.
        mdoc.getPageSettings().setEnabled(true);
        // Removes the data S-group by its index, so the caller must step its loop index back by
        // one to revisit the group that moves into this slot.
        mol.ungroupSgroup(removable);
        return h;
    }

    /**
     * The string value associated to a data S-group with the given property is parsed to a double.
     *
     * @param data
     *            data to be parsed
     * @param mol
     *            the molecule, the data S-group belongs to
     * @param property
     *            the property to be set
     * @param removable
     *            the index of the data S-group
     * @return the double value of data, or null if it is not a number
     */
    private Double parseDoubleData(String data, Molecule mol, String property, int removable) {
        // Double.parseDouble ignores leading and trailing whitespace, unlike Integer.parseInt in
        // parseIntData; on success the document is created if needed, page settings are enabled
        // and the group at index removable is removed.
        double h = 0.0;
        try {
            h = Double.parseDouble(data);
        } catch (NumberFormatException e) {
            return null;
        }
        MDocument mdoc = mol.getDocument();
        if (mdoc == null) {
            mdoc = addDocument(mol);
        }
        mdoc.getPageSettings().setEnabled(true);
        mol.ungroupSgroup(removable);
        return h;
    }

    /**
     * Walks down the containers: an RgMolecule visits its root and every Rgroup member, and a
     * RxnMolecule visits its reactants, agents and products; only a plain molecule has its own
     * data S-groups scanned.
     */
    private void convertSpecialDataSgroup(Molecule mol) {
        if (mol instanceof RgMolecule) {
            RgMolecule rgm = (RgMolecule)mol;
            convertSpecialDataSgroup(rgm.getRoot());
            for (int i = 0; i < rgm.getRgroupCount(); i++) {
                for (int j = 0; j < rgm.getRgroupMemberCount(i); j++) {
                    convertSpecialDataSgroup(rgm.getRgroupMember(i, j));
                }
            }
        } else if (mol instanceof RxnMolecule) {
            RxnMolecule rxnm = (RxnMolecule)mol;
            for (int i = 0; i < rxnm.getReactantCount(); i++) {
                convertSpecialDataSgroup(rxnm.getReactant(i));
            }
            for (int i = 0; i < rxnm.getAgentCount(); i++) {
                convertSpecialDataSgroup(rxnm.getAgent(i));
            }
            for (int i = 0; i < rxnm.getProductCount(); i++) {
                convertSpecialDataSgroup(rxnm.getProduct(i));
            }
        } else {
            // getSgroupCount is read again on each pass, and every branch that removes the group
            // at i decrements i so that the group moved into slot i is examined next.
            for (int i = 0; i < mol.getSgroupCount(); i++) {
                Sgroup sg = mol.getSgroup(i);
                if (sg instanceof DataSgroup) {
                    DataSgroup dsg = (DataSgroup)sg;
                    String data = dsg.getData();
                    // The data must be longer than six characters so that a count follows the
                    // "IMPL_H" prefix; for "IMPL_H3" each atom gets an implicit hydrogen count of
                    // 3 minus its explicit hydrogen count.
                    if ("MRV_IMPLICIT_H".equalsIgnoreCase(dsg.getFieldName())
                            && data != null && data.length() > 6 && "IMPL_H".equalsIgnoreCase(data.substring(0,6))) { // implicit hydrogen count
                        String hs = dsg.getData().substring(6);
                        int h;
                        try {
                            h = Integer.parseInt(hs);
                        } catch (NumberFormatException e) {
                            // A non-numeric count leaves the S-group in place and moves on without
                            // decrementing i.
                            continue;
                        }
                        for (int j = 0; j < dsg.getAtomCount(); j++) {
                            MolAtom a = dsg.getAtom(j);
                            int hx = a.getExplicitHcount();
                            a.setImplicitHcount(h - hx);
                        }
                        // The group is removed by index after its atoms are updated, hence the
                        // decrement.
                        mol.ungroupSgroup(i);
                        i--;
                    } else if ("MRV_PAGE_WIDTH".equalsIgnoreCase(dsg.getFieldName()) && data != null) {
                        // parseDoubleData and parseIntData remove the S-group at index i only when
                        // the value parses, else they return null and the group is kept. They also
                        // create the document when it is missing, before page settings are applied.
                        Double value = parseDoubleData(data, mol, "MRV_PAGE_WIDTH", i);
                        // A null value means the group stayed at index i, so the loop continues
                        // without stepping back.
                        if (value == null) continue;
                        mol.getDocument().getPageSettings().setWidth(value);
                        i--;
                    } else if ("MRV_PAGE_HEIGHT".equalsIgnoreCase(dsg.getFieldName()) && data != null) {
                        Double value = parseDoubleData(data, mol, "MRV_PAGE_HEIGHT", i);
                        if (value == null) continue;
                        mol.getDocument().getPageSettings().setHeight(value);
                        i--;
                    } else if ("MRV_PAGE_COLUMN_COUNT".equalsIgnoreCase(dsg.getFieldName()) && data != null) {
                        Integer value = parseIntData(data, mol, "MRV_PAGE_COLUMN_COUNT", i);
                        if (value == null) continue;
                        mol.getDocument().getPageSettings().setColumnCount(value);
                        i--;
                    } else if ("MRV_PAGE_ROW_COUNT".equalsIgnoreCase(dsg.getFieldName()) && data != null) {
                        Integer value = parseIntData(data, mol, "MRV_PAGE_ROW_COUNT", i);
                        if (value == null) continue;
                        mol.getDocument().getPageSettings().setRowCount(value);
                        i--;
                    } else if ("MRV_PAGE_SELECTED".equalsIgnoreCase(dsg.getFieldName()) && data != null) {
                        Integer value = parseIntData(data, mol, "MRV_PAGE_SELECTED", i);
                        if (value == null) continue;
                        mol.getDocument().getPageSettings().setSelectedPage(value);
                        i--;
                    } else if ("MRV_PAGE_LEFT_MARGIN".equalsIgnoreCase(dsg.getFieldName()) && data != null) {
                        Double value = parseDoubleData(data, mol, "MRV_PAGE_LEFT_MARGIN", i);
                        if (value == null) continue;
                        mol.getDocument().getPageSettings().setLeftMargin(value);
                        i--;
                    } else if ("MRV_PAGE_RIGHT_MARGIN".equalsIgnoreCase(dsg.getFieldName()) && data != null) {
                        Double value = parseDoubleData(data, mol, "MRV_PAGE_RIGHT_MARGIN", i);
                        if (value == null) continue;
                        mol.getDocument().getPageSettings().setRightMargin(value);
                        i--;
                    } else if ("MRV_PAGE_TOP_MARGIN".equalsIgnoreCase(dsg.getFieldName()) && data != null) {
                        Double value = parseDoubleData(data, mol, "MRV_PAGE_TOP_MARVIN", i);
                        if (value == null) continue;
                        mol.getDocument().getPageSettings().setTopMargin(value);
                        i--;
                    } else if ("MRV_PAGE_BOTTOM_MARGIN".equalsIgnoreCase(dsg.getFieldName()) && data != null) {
                        Double value = parseDoubleData(data, mol, "MRV_PAGE_BOTTOM_MARGIN", i);
                        if (value == null) continue;
                        mol.getDocument().getPageSettings().setBottomMargin(value);
                        i--;
                    } else if ("MRV_MULTICENTER_ATOM_INDEX".equalsIgnoreCase(dsg.getFieldName()) && data != null) {
                        // The multicenter, coordinate-bond and charge-location converters remove
                        // the data S-group themselves in every case, so i is always stepped back
                        // after them.
                        convertFromDataToMulticenter(dsg, mol);
                        i--;
                    } else if ("MRV_COORDINATE_BOND_TYPE".equalsIgnoreCase(dsg.getFieldName()) && data != null) {
                        convertFromDataToCoordinateBond(dsg, mol);
                        i--;    
                    } else if ("MRV_CHARGE_ON_GROUP".equalsIgnoreCase(dsg.getFieldName()) && data != null) {
                        convertFromDataToChargeLocation(dsg, mol);
                        i--;    
                    }
                }
            }
                
        }
        
    }

    /**
     * Moves the data group's atoms into a new multicenter S-group under the same parent; the data
     * is a 1-based atom index, so "3" makes atom index 2 the central atom, while non-numeric or
     * non-positive data sets no central atom.
     */
    private void convertFromDataToMulticenter(DataSgroup dsg, Molecule mol) {
        String data = dsg.getData();
        MulticenterSgroup msg = new MulticenterSgroup(mol);
        for (int i = 0; i < dsg.getAtomCount(); i++) {
            MolAtom a = dsg.getAtom(i);
            mol.setSgroupParent(a, msg, true);
        }
        if (dsg.getParentSgroup() != null) {
            dsg.getParentSgroup().addChildSgroup(msg);
        }
        int index = -1;
        try {
            index = Integer.parseInt(data);
        } catch (NumberFormatException ex) {
            // handled below.
        }
        if (index > 0) {
            msg.setCentralAtom(mol.getAtom(index - 1));
        }
        // The data S-group is removed whether or not its value parsed.
        mol.ungroupSgroup(dsg);
    }

    /**
     * The data holds a 1-based bond index, so "5" sets the type of bond index 4 to 9; non-numeric
     * or non-positive data only removes the S-group.
     */
    private void convertFromDataToCoordinateBond(DataSgroup dsg, Molecule mol) {
        String data = dsg.getData();
        int index = -1;
        try {
            index = Integer.parseInt(data);
        } catch (NumberFormatException ex) {
            // handled below.
        }
        if (index > 0) {
            mol.getBond(index - 1).setType(9);
        }
        mol.ungroupSgroup(dsg);
    }
    
    private void convertFromDataToChargeLocation(DataSgroup dsg, Molecule mol) {
        String data = dsg.getData();
        int charge;
        try {
            charge = Integer.parseInt(data);
        } catch (NumberFormatException ex) {
            charge = 0;
        }
        // The data S-group must have a parent S-group, because its charge location is set to 2
        // with no null check.
        Sgroup parentSgroup = dsg.getParentSgroup();
        parentSgroup.setChargeLocation(2);
        mol.ungroupSgroup(dsg);
    }

    /**
     * Creates a new molecule for importing.
     */
    @Override
    public Molecule createMol() {
        // RXN streams get an RgMolecule whose root is a RxnMolecule and every other format gets a
        // plain RgMolecule, so readers may cast the molecule to RgMolecule, as readMol0 does for
        // V3000 Rgroup blocks.
        String fmt = molInputStream.getFormat();
        if (fmt.equals("rxn") || fmt.equals("csrxn")) {
            RgMolecule rgmol = new RgMolecule();
            rgmol.setRoot(new RxnMolecule());
            return rgmol;
        } else {
            return new RgMolecule();
        }
    }

    /**
     * Holds the version from the latest properties block: 3 once "M  V30 BEGIN CTAB" is seen,
     * otherwise 2.
     */
    protected int getMolfileVersion() {
        return molfileVersion;
    }

    /**
     * Main internal mol file reader routine.
     */
    private boolean readMol0(Molecule mol, boolean trySDF) throws MolFormatException, IOException {

        mol.getInputFormat();
        // A null header means input ended inside the three header lines, so no molecule is read.
        Object[] hinfo = readHeader();
        if (hinfo == null) return false;
        try {

            mol.getInputFormat();
            // A negative result means the counts line was missing.
            int format = readCtab(mol, hinfo, null, null, null);
            if (format < 0) return false;
            format |= origInputFormatFlags;
            // V3000 blocks may be followed by Rgroup blocks, which are consumed before the "M
            // END" check; the cast relies on createMol having supplied an RgMolecule.
            if ((format & FMT_V3) != 0) {
                while (currentLine.startsWith("BEGIN RGROUP ")) {
                    readRgroupBlockV3((RgMolecule)mol);
                }
                checkEnd();
            }

            // The format name is set after the SDF flag from the previous input format has been
            // merged in.
            mol.setInputFormat(getFormat(format));
            if (trySDF) tryReadingSDF(mol, format);
        } catch (NumberFormatException ex) {
            throw new MolFormatException("Neither in MDL mol nor in SDfile format.", ex);
        }
        
        // The valence check runs only after the properties block has set charges, isotopes and
        // radicals.
        mol.valenceCheck();
        return true;
    }


    private void setReactionArrow(Molecule mol) {
        RxnMolecule rxmol = RxnMolecule.getReaction(mol);
        // getReaction may find no reaction, for example for a plain molfile, and then nothing is
        // done.
        if (rxmol != null) rxmol.setReactionArrow();
    }

    /**
     * Read the 3 header lines of a molfile and collects the strings in an
     * Object[4]. The second member is the int dimensionality, the energy is null
     * if not available.
     *
     * @return null if input ends
     */
    Object[] readHeader() throws IOException {
        final Object[] hinfo = new Object[4];
        int dim = -1;
        for (int i = 0; i < 3; i++) {
            String s = molInputStream.readLine();
            if (s == null) return null;
            if (i == 0 || i == 2) {
                hinfo[i] = s;
            } else if (i == 1 && s.length() >= 22) {
                if (s.charAt(21) == 'D') {
                    dim = s.charAt(20) - '0';
                    if (dim > 3) {
                        dim = -1;
                    }
                }
                Double energy = null;
                if (s.length() > 34) {
                    // The energy is read from columns 34-45; a value of exactly zero counts as
                    // absent, and non-numeric text throws MolFormatException.
                    String s1 = s.substring(34, Math.min(46, s.length())).trim();
                    if (s1.length() > 0) {
                        try {
                            energy = Double.valueOf(s1);
                            if (energy.doubleValue() == 0.0) {
                                energy = null;
                            }
                        } catch (NumberFormatException ex) {
                            throw new MolFormatException("Invalid energy specification in molfile header: \"" + s1 + "\"");
                        }
                    }
                }
                hinfo[3] = energy;
            }
        }
        hinfo[1] = new Integer(dim);
        return hinfo;
    }
    
    
    /**
     * Reads an SDfile field if the molecule input contains one and extracts the file format.
     */
    boolean tryReadingSDF(Molecule mol, int format) throws IOException {
        // Looks at currentLine, the line after the molecule block: a "$$$$" separator is consumed
        // and adds the SDF flag, while any other line is pushed back onto the stream for the next
        // read.
        boolean issdf = false;

        MolInputStream mis = molInputStream;

        final String l = currentLine;
        if (l != null) {
            if (l.startsWith("$$$$")) {
                issdf = true;
            } else {
                mis.putBackLine();
            }
            if (issdf) {
                format |= FMT_SDF;
            }
            // The name comes straight from FORMATS, so unlike getFormat it has no RDfile naming.
            mol.setInputFormat(FORMATS[format]);
        }
        return issdf;
    }
    
    
    /**
     * Internal routine that reads a molecule in mol file format.
     *
     * @param mol the input molecule
     * @param hinfo Object[4]: String {name, comment} Integer{dimension} Double{energy}
     * @param rlogic R-logic holder filled by the M  LOG lines
     * @param rlogicFlags the collected R-logic flags.
     * @param rlogicRanges the collected R-logic ranges.
     */
    int readCtab(Molecule mol, Object[] hinfo, Object[] rlogic, List rlogicFlags, List rlogicRanges) throws MolFormatException, IOException, NumberFormatException {
        // Takes the header fields from readHeader and reads the counts line, the atom, bond and
        // atom list blocks and the properties block, handing V3000 tables to the V3 reader; it
        // returns the format flags, or -1 if the counts line is missing.
        String name = (String)hinfo[0];
        int dim = ((Integer)hinfo[1]).intValue();
        String comment = (String)hinfo[2];
        Double energy = (Double)hinfo[3];
        mol.getInputFormat();

        int format = origInputFormatFlags; // check sdf and rdf.
        if (readLine() == null) return -1;      // line 4 - counts

        // Counts-line fields: atoms in columns 0-2, bonds in 3-5, atom lists in 6-8 and the chiral
        // flag in 12-14.
        int na = atoiV2(3);
        int nb = atoiV2(3);
        int nl = atoiV2(3);
        // Set explicitly because columns 9-11 are skipped, and because atoiV2 does not move the
        // cursor past a blank field.
        currentColumn = 12; // omitting old CTAB version field
        int chiralFlag = atoiV2(3);

        mol.clearForImport(getFormat(format));

        mol.setName(name);
        mol.setComment(comment);
        // Any nonzero chiral flag marks the stereo as absolute.
        mol.setAbsStereo(chiralFlag != 0);
        mol.setDim((dim >= 0) ? dim : 0);
        if (energy != null) {
            mol.setProperty("Energy", energy.toString());
        }

        if (na > 0) {
            // Filled from column 47 of each atom line and read by the bond block to mark stereo
            // care on double bonds.
            final boolean[] stereoCare = new boolean[na];
            format |= readAtomBlockV2(mol, stereoCare);
            format |= readBondBlockV2(mol, stereoCare, nb);
        } else {
            // A table with zero atoms may have no bonds; any bond count then throws.
            if (nb != 0) {
                throw new MolFormatException("Molfile contains bonds but no atoms");
            }
        }

        readAtomListBlockV2(mol, nl);

        // The properties block returns 3 when it meets "M  V30 BEGIN CTAB", leaving currentLine on
        // that line for readCtab2V3.
        molfileVersion = readPropertiesBlockV2(mol, rlogic, rlogicFlags, rlogicRanges);
        if (molfileVersion == 3) {
            format |= FMT_V3;
            readCtab2V3(mol);
        } else {
            mol.endReuse(na);
        }
        mol.setInputFormat(getFormat(format));
        return format;
    }
    
    
    /**
     * In RDfile mode the name is "rdf" or "csrdf" plus ":V3" and the SDF bit is dropped, so
     * COMPRESSED|V3 gives "csrdf:V3"; otherwise FORMATS is indexed directly.
     */
    private String getFormat(int format) {
        if (inputIsRDF) {
            boolean compressed = (format & FMT_COMPRESSED) != 0;
            StringBuffer sb = new StringBuffer(compressed ? "csrdf" : "rdf");
            if ((format & FMT_V3) != 0) {
                sb.append(":V3");
            }
            return sb.toString();
        }
        return  FORMATS[format];
    }
    

    /**
     * The second pass of reading the S-groups starts here.
     */
    void correctSgroup(Sgroup sg) {
        // Only multiple S-groups get a second-pass correction.
        if (sg instanceof MultipleSgroup) {
            correctMUL((MultipleSgroup)sg);
        }
    }


    /**
     * Checks that the current line ends the molecule block and steps to the next line.
     */
    void checkEnd() throws MolFormatException, IOException {
        // A null currentLine (end of input) is accepted without error; otherwise the block must
        // end on "M  END" or "$MOL", and the cursor moves to the next line.
        final String line = currentLine;
        if (line != null) {
            if (line.startsWith("M  END") || line.startsWith("$MOL")) {
                readLine();
            } else {
                throw new MolFormatException("Molfile does not end with M  END");
            }
        }
    }


    /**
     * Reads the atom block of a molfile.
     * @return The format flags found in the atom records.
     */
    private int readAtomBlockV2(Molecule mol, boolean[] stereoCare) throws MolFormatException, IOException, NumberFormatException {
        // Returns FMT_COMPRESSED when any atom line was compressed, merged with the SDF flag.
        int format = origInputFormatFlags;
        final int na = stereoCare.length;
        boolean allInOrigin = true;

        for (int i = 0; i < na; i++) {
            readLine();
            final int len = currentLine.length();
            // A compressed atom line is 10 characters (4-char x and y plus a 2-char atom code) or
            // 14 with a 4-char z; any other line must be at least 32 characters, enough for the
            // coordinates and the start of the symbol at column 31.
            if (len == 10 || len == 14) {
                isCompressed = true;
            } else {
                isCompressed = false;
                if (len < 32) {
                    throw new MolFormatException("Line too short in atom block.");
                }
            }

            final double x = atofV2();
            final double y = atofV2();

            // A 10-character compressed line has no z, so z is 0.
            final double z = (len != 14 && isCompressed) ? 0.0 : atofV2();
            // x and y within 5e-05 of zero count as the origin; any z outside that band makes the
            // molecule 3D.
            boolean inOrigin = x > -5e-05 && x < 5e-05 && y > -5e-05 && y < 5e-05;
            if (z < -5e-05 || z > 5e-05) {
                mol.setDim(3);
                inOrigin = false;
            }
            allInOrigin &= inOrigin;

            int charge = 0;
            final MolAtom a;

            if (isCompressed) {
                int f = atoiV2(2);

                // The two characters decode to 12 bits: the low 7 bits are the atomic number and
                // bits 7-8 the parity, so 262 (0x106) gives atomic number 6 and parity code 2,
                // which is PARITY_EVEN.
                int atno = f & 0x7f;
                final int p = decodeMDLParity((f >> 7) & 3);

                a = mol.reuseAtom(atno, i);
                a.setXYZ(x, y, z);
                a.setFlags(p, PARITY_MASK);

                format |= FMT_COMPRESSED;
            } else {                                        // atom symbol

                // The symbol sits in columns 31-33; shorter lines give a shorter symbol.
                String symbol = currentLine.substring(31, len < 34 ? len : 34);
                symbol = symbol.trim();
                int atno = decodeSymbol(symbol);
                // A symbol that decodeSymbol cannot resolve gives atomic number 117 and is kept as
                // the atom's alias text.
                if (atno == 0) {
                    atno = 117;  // unknown symbol
                }
                a = mol.reuseAtom(atno, i);

                if (atno == 117) {
                    a.setAliasstr(convertMDL2Short(symbol));
                }
                a.setForSpecIsotopeSymbol(symbol);

                a.setXYZ(x, y, z);

                // Columns are set explicitly because atoiV2 does not advance over blank fields;
                // the mass difference is in columns 34-35.
                currentColumn = 34;

                // The value is an offset from the most frequent natural isotope, so an offset of 1
                // on an element whose most frequent isotope is 12 gives mass number 13.
                final int diso = atoiV2(2);                 // mass difference
                if (diso != 0) {
                    final int a0 = PeriodicSystem.getMostFrequentNaturalIsotope(atno);
                    final int iso = a0 + diso;
                    a.setMassno(iso);
                }

                final int chargecode = atoiV2(3);                // CHARGCODE (ds)
                final int p = decodeMDLParity(atoiV2(3));       // PARITY
                a.setFlags(p, PARITY_MASK);
                // The hydrogen count field stores count + 1, so 1 means zero implicit hydrogens
                // and 0 leaves the count unchanged.
                final int hcount1 = atoiV2(3);      // HC
                if (hcount1 > 0) {
                    a.setImplicitHcount(hcount1 - 1);
                }

                // A '1' in column 47 marks the atom for stereo care.
                stereoCare[i] = len > 47 && currentLine.charAt(47) == '1'; // STBOX was filled?

                currentColumn = 48;
                int v = atoiV2(3);                  // VALENCE
                // Valence 0 in the file becomes -1 and 15 becomes 0; other values are stored
                // unchanged.
                switch (v) {
                case 0: v = -1; break; // no valence
                case 15: v = 0; break; // zero valence
                default: break;        // normal valence
                }
                a.setValenceProp(v);

                // Charge codes 1-3 give charges 3 to 1 and codes 5-7 give -1 to -3, so code 3
                // gives +1 and code 5 gives -1; codes 0 and 4 leave the charge at 0.
                if (!(chargecode == 0 || chargecode == 4)) {
                    charge = 4 - chargecode;
                }
                currentColumn = 60;
                v = atoiV2(3);  // atom map
                // An atom map field of -1 is stored as 0.
                if (v == -1) {
                    v = 0;
                }
                a.setAtomMap(v);
                v = atoiV2(3); // reaction stereo
                a.setReactionStereo(v);
            }
            // Compressed atoms have no charge field and get 0 here; M  CHG lines in the properties
            // block may overwrite the charge later.
            a.setCharge(charge);
        } // atom loop
        // When every atom lies at the origin the molecule has no usable coordinates and gets
        // dimension 0; otherwise it is at least 2D.
        if (allInOrigin) {
            mol.setDim(0);
        } else {
            if (mol.getDim() < 2) {
                mol.setDim(2);
            }
        }
        return format;
    }

    /**
     * Helper method: converts MDL Parity to MolAtom flag value.
     */
    private static int decodeMDLParity(int p) {
        // Codes 1 and 2 map to odd and even parity; 3 and any other code give no parity flag.
        switch (p) {
        case 1:  return PARITY_ODD;
        case 2:  return PARITY_EVEN;
        default: return 0;
        }
    }


    /**
     * Reads the bond block of a molfile.
     * @return The format flags found in the bond records.
     */
    private int readBondBlockV2(Molecule mol, boolean[] stereoCare, int nb) throws MolFormatException, IOException, NumberFormatException {
        // Returns FMT_COMPRESSED when any bond line was compressed, merged with the SDF flag.
        int format = origInputFormatFlags;
        final int na = stereoCare.length;
        for (int j = 0; j < nb; j++) {
            readLine();

            int f;
            final int len = currentLine.length();
            // A compressed bond line is 5 characters (two 2-char atom indices and one type/stereo
            // character); an uncompressed one needs at least 9 for three 3-char fields.
            if (len == 5) {
                isCompressed = true;
            } else {
                isCompressed = false;
                if (len < 9) {
                    throw new MolFormatException("Line too short in bond block.");
                }
            }

            final int isize = isCompressed ? 2 : 3;
            // Only the low 10 bits of each index are kept, so a compressed index can range from 0
            // to 1023 before the range check.
            final int i1 = atoiV2(isize) & 0x3ff;     // Number of the first atom
            final int i2 = atoiV2(isize) & 0x3ff;     // Number of the second atom

            // Indices are 1-based and must name two different atoms of this table.
            if (i1 < 1 || i1 > na || i2 < 1 || i2 > na || i1 == i2) {
                throw new MolFormatException("Invalid atom indices in bond definition (" + i1 + ", " + i2 + ")");
            }

            if (isCompressed) {
                // One character gives 6 bits: the low 3 are the bond type and the rest the stereo
                // code, so value 9 gives type 1 with stereo code 1 (UP).
                f = atoiV2(1);             // Stereo of the bond;
                f = f & 0x07 | convertMolStereoToFlags(f >> 3);
                format |= FMT_COMPRESSED;
            } else {
                int type = atoiV2(3);      // Type of the bond.
                // Bond type 8 is stored as 0; types 1-7 stay as they are and anything outside 1-8
                // throws.
                if (type == 8) {
                    type = 0; // any bond
                } else if (type < 1 || type > 8) {
                    throw new MolFormatException("Bad bond type " + type);
                }
                int stereo = atoiV2(3);    // Stereo of the bond
                stereo = convertMolStereoToFlags(stereo);
                int topology = 0;
                int rCenterState = 0;
                if (currentLine.length() >= 18) {
                    // After the type and stereo fields the column at 9-11 is skipped, and topology
                    // is read from 12-14 when that field is not blank; 1 maps to ring, 2 to chain,
                    // anything else to 0.
                    currentColumn += 3;
                    topology = atoiV2(3);
                    if (topology == 1) {
                        topology = MolBond.TOPOLOGY_RING;
                    } else if (topology == 2) {
                        topology = MolBond.TOPOLOGY_CHAIN;
                    } else {
                        topology = 0;
                    }

                    // Set explicitly so the reacting-center field is read from columns 18-20 even
                    // if the topology field was blank.
                    currentColumn = 18;
                    int rcFlag = atoiV2(3);      // reacting center status
                    if (rcFlag != 0) {
                        rCenterState = parseReactingCenterBlock(rcFlag);
                    }
                }
                f = type | stereo | topology | rCenterState;
                
                // stereo care flag of a double bond
                if (stereoCare[i1 - 1] && stereoCare[i2 - 1] && type == 2) {
                    f |= MolBond.STEREO2_CARE;
                }

            }
            final MolAtom a1 = mol.getAtom(i1 - 1);
            final MolAtom a2 = mol.getAtom(i2 - 1);
            // A repeated bond between the same two atoms is dropped, so the first bond line for a
            // pair wins.
            if (!a1.isBoundTo(a2)) {
                final MolBond b = new MolBond(a1, a2, f);
                mol.add(b);
            }
        } // bond loop
        return format;
    }

    /**
     * Maps the MDL reacting-center code to bond flags; -1 and 15 both mean not a center, 12 maps
     * to make-and-change, and unlisted codes such as 5 give 0.
     */
    int parseReactingCenterBlock(int f) {
        final int rcFlag;
        switch (f) {
        case -1:
        case 15: rcFlag = MolBond.RC_NOT_CENTER; break;
        case 1: rcFlag = MolBond.RC_REACTING_CENTER; break;
        case 2: rcFlag = MolBond.RC_NOT_MODIFIED; break;
        case 4: rcFlag = MolBond.RC_MAKE_OR_BREAK; break;
        case 8: rcFlag = MolBond.RC_CHANGE; break;
        case 12: rcFlag = MolBond.RC_MAKE_AND_CHANGE; break;
        default: rcFlag = 0; break;
        }
        return rcFlag;
    }
    

    /**
     * Reads the atom list block of a molfile, using atoiV2().
     */
    private void readAtomListBlockV2(Molecule mol, int nl) throws MolFormatException, IOException, NumberFormatException {

        // Reads at most nl lines and stops early at end of input or at a line whose first field is
        // not a positive index, pushing that line back for the properties reader.
        MolInputStream mis = molInputStream;

        int na = mol.getAtomCount();
        for (int i = 0; i < nl; i++) {
            if (readLine() == null) return; // abnormal end of file
            // Atom list lines are never compressed, so the compression flag is switched off while
            // they are parsed and restored afterwards.
            final boolean compr = isCompressed;
            isCompressed = false;
            final int index;
            try {
                index = atoiV2(3);
            } catch (NumberFormatException ex) {
                mis.putBackLine(); // push back read line
                return;            // abnormal end of atom list block
            }
            isCompressed = compr;
            // A blank index field reads as 0 and also ends the block.
            if (index < 1) {
                mis.putBackLine(); // push back read line
                return;            // end of atom list block encountered
            }
            if (index > na) {
                throw new MolFormatException("atom index too in atom list block too large, " + index + " > " + na);
            }

            final MolAtom a = mol.getAtom(index - 1);

            // column #5 : 'T' (negative list) or 'F' (positive list)
            final char c = currentLine.charAt(4);
            // Column 4 holds 'T' for a negative list, which sets the atom number to 238, or 'F'
            // for a positive list; any other character throws.
            if (c == 'T') {
                a.setAtno(238);
            } else if (c != 'F') {
                throw new MolFormatException("T or F expected in column 5 of atom list block");
            }

            // A single digit in column 9 gives the entry count, so '3' means three 4-character
            // atomic numbers in columns 10-13, 14-17 and 18-21.
            final int count = currentLine.charAt(9) - '0';
            final int[] list = new int[count];

            currentColumn = 10;
            isCompressed = false;
            for (int j = 0; j < count; j++) {
                list[j] = atoiV2(4);
                if (list[j] < 0) {
                    // The saved compression flag is restored before the throw so that the shared
                    // cursor state stays consistent.
                    isCompressed = compr;
                    throw new MolFormatException("Invalid atomic number " + list[j] + " in atom list block");
                }
            }
            isCompressed = compr;

            a.setList(list);
        } // atom list loop
    } // readAtomListBlockV2()

    /**
     * Read the properties block of a mol file and return the version found in
     * the file.
     *
     * @param mol
     *            the molecule
     * @param rlogic
     *            R-logic holder filled by the M  LOG lines
     */
    private int readPropertiesBlockV2(Molecule mol, Object[] rlogic, List rlogicFlags, List rlogicRanges) throws MolFormatException, IOException, NumberFormatException {
        char c;
        int i;
        final MolInputStream mis = molInputStream;

        // Property lines are never compressed.
        isCompressed = false;
        currentColumn = 0;
        // End of input or an immediate "$$$$" means a V2 molecule with no properties block.
        if (readLine() == null) return 2;

        if (currentLine.equals("$$$$")) return 2;

        // Returns 3 without consuming the line, so readCtab2V3 starts on "M  V30 BEGIN CTAB".
        if (currentLine.startsWith("M  V30 BEGIN CTAB")) {
            return 3;
        }

        // S-group tables are per molecule and cleared here; the arrays are allocated by the first
        // M  STY line.
        sgroupCount = 0;
        sgroups = null;

        boolean splinfo = false;

        // Reads property lines until a record marker, an SDfile data header, a "$$$$" separator or
        // "M  END"; lines shorter than six characters are skipped.
        while (!currentLine.startsWith("$MOL") && !currentLine.startsWith("$DTYPE ")) {
            if (currentLine.length() >= 6) {
                String s = currentLine.substring(0, 6);
                if (s.startsWith(">") || s.startsWith("$$$$")) {
                    break;
                }
                if (s.equals("M  END")) {
                    // The line after "M  END" is read into currentLine for tryReadingSDF; a
                    // following "$RXN" line is also pushed back onto the stream.
                    s = readLine();
                    if (s != null && s.startsWith("$RXN")) {
                        mis.putBackLine();
                    }
                    break;
                }

                currentColumn = 6;
                int i1, i2, j;

                // The atom index is in columns 3-5 and the alias text is on the next line, read
                // straight from the stream so currentLine stays on the "A  " line; a quoted alias
                // on an atom with number 112 loses its quotes and sets the number to 117.
                if (s.startsWith("A  ")) { // atom alias

                    currentColumn = 3;
                    i = atoiV2(3);
                    final MolAtom a = mol.getAtom(i - 1);
                    s = mis.readLine(); // MDL Alias record
                    if (s.startsWith("'") && s.endsWith("'") && s.length() > 2 && a.getAtno() == 112) {
                        // quoted alias
                        s = s.substring(1, s.length() - 1);
                        a.setAtno(117);
                    } else if (MolfileUtil.isSpecBeilsteinGeneric(s)) {
                        a.setAtno(117);
                    }
                    a.setAliasstr(convertMDL2Short(s));

                } else if (s.startsWith("V  ")) { // atom label record
                    currentColumn = 3;
                    i = atoiV2(3);

                    final MolAtom a = mol.getAtom(i - 1);
                    a.setExtraLabel(currentLine.substring(currentColumn + 1));

                } else if (s.equals("M  CHG")) { // charge   (i1,i2:4)
                    for (i1 = atoiV2(3); i1 > 0; i1--) {
                        j = atoiV2(4);
                        mol.getAtom(j - 1).setCharge(atoiV2(4));
                    }

                } else if (s.equals("M  RAD")) { // radical  (i1,i2:4)
                    int rad;
                    for (i1 = atoiV2(3); i1 > 0; i1--) {
                        j = atoiV2(4);
                        rad = atoiV2(4);
                        setRadical(mol.getAtom(j - 1), rad);
                    }

                } else if (s.equals("M  ISO")) { // isotope  (i1,i2:4)
                    for (i1 = atoiV2(3); i1 > 0; i1--) {
                        final MolAtom a = mol.getAtom(atoiV2(4) - 1);
                        a.setMassno(atoiV2(4));
                    }

                } else if (s.equals("M  LOG")) {
                    // The R-logic reader fills rlogic[0] and rlogic[1], which are appended to the
                    // flag and range lists.
                    readRlogicLine(0, false, rlogic);
                    rlogicFlags.add(rlogic[0]);
                    rlogicRanges.add(rlogic[1]);

                } else if (s.equals("M  RGP")) { // Rgroup Label  (i1,i2:4)
                    for (i1 = atoiV2(3); i1 > 0; i1--) {
                        j = atoiV2(4);
                        int r = atoiV2(4);
                        mol.getAtom(j-1).setRgroup(r);
                    }

                } else if (s.equals("M  APO")) { // Rgroup attachment orders
                    for (i1 = atoiV2(3); i1 > 0; i1--) {
                        j = atoiV2(4);
                        int r = atoiV2(4);
                        mol.getAtom(j-1).setAttach(r);
                    }

                } else if (s.equals("M  ALS")) { // atom list
                    i = atoiV2(4) - 1;
                    final MolAtom a = mol.getAtom(i);
                    int count = atoiV2(3);
                    final int[] list = new int[count];
                    {
                        c = currentLine.charAt(14);
                        if (c == 'T') {
                            a.setAtno(238);
                        } else if (c != 'F') {
                            throw new MolFormatException("Error at \"M  ALS\"");
                        }
                    }

                    for (i2 = 0; i2 < count; i2++) {
                        final int beg = 16 + (i2 << 2);
                        s = currentLine.substring(beg, beg + 4);
                        list[i2] = decodeSymbol(s);
                    }
                    a.setList(list);

                } else if (s.equals("M  LIN")) {
                    for (i = atoiV2(3); i > 0; i--) {
                        final int index = atoiV2(4);
                        int r = atoiV2(4);
                        final MolAtom linkA = mol.getAtom(index - 1);
                        linkA.setMaxRepetitions(r);
                        int outIdx1 = atoiV2(4) - 1;
                        int outer1 = (outIdx1 == -1) ? -1 : linkA.getLigandIndex(mol.getAtom(outIdx1));
                        linkA.setLinkNodeOuterAtom(0, outer1);
                        int outIdx2 = atoiV2(4) - 1;
                        int outer2 = (outIdx2 == -1) ? -1 : linkA.getLigandIndex(mol.getAtom(outIdx2));
                        linkA.setLinkNodeOuterAtom(1, outer2);
                    }

                } else if (s.equals("M  SUB")) { // substitution count
                    for (i1 = atoiV2(3); i1 > 0; i1--) {
                        final MolAtom a = mol.getAtom(atoiV2(4) - 1);
                        int v = atoiV2(4);
                        if (v != 0) {
                            if (v == -1) {
                                v = 0;
                            }
                            a.setQProp("s", v);
                        }
                    }
                } else if (s.equals("M  RBC")) { // ring bond count
                    // Same rule as M  SUB, stored as the "rb" query property.
                    for (i1 = atoiV2(3); i1 > 0; i1--) {
                        final MolAtom a = mol.getAtom(atoiV2(4) - 1);
                        int v = atoiV2(4);
                        if (v != 0) {
                            if (v == -1) {
                                v = 0;
                            }
                            a.setQProp("rb", v);
                        }
                    }
                } else if (s.equals("M  UNS")) { // Unsaturation flag
                    // Any nonzero value is stored as the "u" query property without remapping -1.
                    for (i1 = atoiV2(3); i1 > 0; i1--) {
                        final MolAtom a = mol.getAtom(atoiV2(4) - 1);
                        int v = atoiV2(4);
                        if (v != 0) {
                            a.setQProp("u", v);
                        }
                    }
                } else if (s.equals("M  STY")) {
                    for (i = atoiV2(3); i > 0; i--) {
                        final int sgi = atoiV2(4);
                        if (sgi < 1) {
                            throw new MolFormatException("Bad S-group number " + sgi);
                        }
                        final int sgi0 = sgi - 1;
                        // S-group numbers may skip values, so the arrays grow on demand
                        if (sgroups == null) {
                            sgroups = new Sgroup[sgi0 + 16];
                            sgroupCount = sgi0 + 1;
                            sgroupBonds = new ArrayList[sgi0 + 16];
                            sgroupConnections = new ArrayList[sgi0 + 16];
                        } else if (sgi0 >= sgroups.length) {
                            Sgroup[] tmp = new Sgroup[2 * (sgi0 + 1)];
                            System.arraycopy(sgroups, 0, tmp, 0, sgroups.length);
                            sgroups = tmp;
                            sgroupCount = sgi0 + 1;
                            ArrayList[] btmp = new ArrayList[2 * (sgi0 + 1)];
                            System.arraycopy(sgroupBonds, 0, btmp, 0, sgroupBonds.length);
                            sgroupBonds = btmp;
                            btmp = new ArrayList[2 * (sgi0 + 1)];
                            System.arraycopy(sgroupConnections, 0, btmp, 0, sgroupConnections.length);
                            sgroupConnections = btmp;
                        } else if (sgi0 >= sgroupCount) {
                            sgroupCount = sgi0 + 1;
                        }
                        // The 3-character type code follows a single separator column after the
                        // S-group number.
                        i1 = currentColumn + 1;
                        i2 = i1 + 3;
                        s = currentLine.substring(i1, i2);
                        currentColumn = i2;
                        Integer t = MolfileUtil.getSgroupType(s);
                        if (t == null) {
                            throw new MolFormatException("Unknown S-group type \"" + s + "\"");
                        }
                        final Sgroup sg = createSgroup(mol, t.intValue());
                        sgroups[sgi0] = sg;
                    }
                } else if (s.equals("M  SPL")) {
                    // Each entry names a child and then its parent; with any M  SPL line present,
                    // parents are not inferred after the loop.
                    splinfo = true;
                    for (i = atoiV2(3); i > 0; i--) {
                        final int j_ = readSgroupNumberV2();
                        final int k_ = readSgroupNumberV2();
                        final Sgroup gj = sgroups[j_];
                        final Sgroup gk = sgroups[k_];
                        gk.addChildSgroup(gj);
                    }

                } else if (s.equals("M  SNC")) {                // NNNN
                    for (i = atoiV2(3); i > 0; i--) {
                        final int j_ = readSgroupNumberV2();
                        final int k = atoiV2(4);
                        final Sgroup gj = sgroups[j_];
                        gj.setSubscript("c" + Integer.toString(k));
                    }

                } else if (s.equals("M  SST")) {                // NNNN STYPE
                    for (i = atoiV2(3); i > 0; i--) {
                        int sgi = readSgroupNumberV2();
                        final Sgroup sg = sgroups[sgi];
                        i1 = currentColumn + 1;
                        i2 = i1 + 3;
                        s = currentLine.substring(i1, i2);
                        currentColumn = i2;
                        final Integer t = readSubtype(s);
                        if (t == null) {
                            throw new MolFormatException("Unknown S-group subtype \"" + s + "\"");
                        }
                        sg.setSubType(t.intValue());
                    }
                } else if (s.equals("M  SMT")) {                //   NNN name
                    final int sgi = readSgroupNumberV2();
                    final Sgroup sg = sgroups[sgi];
                    s = currentLine.substring(currentColumn + 1);
                    setSgroupSubscript(sg, s);
                } else if (s.equals("M  SCN")) {
                    for (i = atoiV2(3); i > 0; i--) {
                        int sgi = readSgroupNumberV2();
                        final Sgroup sg = sgroups[sgi];
                        i1 = currentColumn + 1;
                        i2 = i1 + 3;
                        if (i2 > currentLine.length()) {
                            i2 = currentLine.length();
                        }
                        s = currentLine.substring(i1, i2).trim();
                        currentColumn = i2;
                        int t = readSgroupConnectivity(s);
                        sg.setConnectivity(t);
                    }
                } else if (s.equals("M  SDS")) {                // EXP
                    // Only "M  SDS EXP" lines are handled; their S-groups are recorded as expanded
                    // and are left alone by readMol's contract and expand passes.
                    if (currentLine.startsWith("M  SDS EXP")) {
                        currentColumn = 10;
                        for (i = atoiV2(3); i > 0; i--) {
                            final int sgi = readSgroupNumberV2();
                            final Sgroup sg = sgroups[sgi];
                            if (expandedSgroups == null) {
                                expandedSgroups = new HashMap();
                            }
                            expandedSgroups.put(sg, Boolean.TRUE);
                        }
                    }
                } else if (s.equals("M  SAL")) {                // NNN i1:4 i2:4...
                    // Adds each listed 1-based atom to the S-group.
                    final int sgi = readSgroupNumberV2();
                    final Sgroup sg = sgroups[sgi];
                    for (i = atoiV2(3); i > 0; i--) {
                        j = atoiV2(4) - 1;
                        final MolAtom a = mol.getAtom(j);
                        mol.setSgroupParent(a, sg, true);
                    }
                } else if (s.equals("M  SPA")) {                // NNN i1:4 i2:4...
                    int sgi = readSgroupNumberV2();
                    // Only multiple S-groups (type 1) take M  SPA; their listed atoms also become
                    // repeating unit atoms, and other types ignore the line.
                    if (sgroups[sgi].getType() == 1) {
                        final MultipleSgroup sg = (MultipleSgroup)sgroups[sgi];
                        for (i = atoiV2(3); i > 0; i--) {
                            j = atoiV2(4) - 1;
                            final MolAtom a = mol.getAtom(j);
                            mol.setSgroupParent(a, sg, true);
                            sg.setRepeatingUnitAtom(a, true);
                        }
                    }
                } else if (s.equals("M  SBL")) {
                    int sgi = readSgroupNumberV2();
                    final Sgroup sgroup = sgroups[sgi];
                    final MolBond[] bonds = readBondsFromSBL(mol);
                    if (sgroup instanceof RepeatingUnitSgroup) {
                        final RepeatingUnitSgroup sg = (RepeatingUnitSgroup)sgroup;
                        // Bonds are appended to the S-group's list in reverse line order.
                        for (i1 = bonds.length - 1; i1 >= 0; i1--) {
                            if (sgroupBonds[sgi] == null) {
                                sgroupBonds[sgi] = new ArrayList();
                            }
                            sgroupBonds[sgi].add(bonds[i1]);
                        }
                        // Crossing bonds are set at once when an M  CRS list is already stored, or
                        // when the S-group's connectivity is 0, in which case a null connection
                        // list is passed.
                        if (sgroupConnections[sgi] != null ||
                                sgroupConnections[sgi] == null && sg.getConnectivity() == 0) {
                            sg.addCrossingBonds(sgroupConnections[sgi], sgroupBonds[sgi]);
                        }
                    }
                } else if (s.equals("M  CRS")) {
                    int sgi = readSgroupNumberV2();
                    if (sgroups[sgi] instanceof RepeatingUnitSgroup) {
                        final RepeatingUnitSgroup sg = (RepeatingUnitSgroup)sgroups[sgi];
                        ArrayList blist = new ArrayList();
                        MolBond b;
                        // If the matching M  SBL bonds are already stored the crossing bonds are
                        // set now; otherwise the list waits in sgroupConnections for the M  SBL
                        // line.
                        for (i = atoiV2(3) - 1; i >= 0; i--) {
                            j = atoiV2(4) - 1;
                            b = mol.getBond(j);
                            blist.add(b);
                        }
                        if (sgroupBonds[sgi] != null) {
                            sg.addCrossingBonds(blist, sgroupBonds[sgi]);
                        } else {
                            sgroupConnections[sgi] = blist;
                        }
                    }
                } else if (s.equals("M  SDI")) { //  NNN i1 d:10 d:10 d:10 d:10
                    final int sgi = readSgroupNumberV2();
                    i1 = atoiV2(3);
                    final DPoint3 d0 = new DPoint3();
                    final DPoint3 d1 = new DPoint3();
                    // The bracket is the segment from (d0.x, d0.y) to (d1.x, d1.y); for a
                    // repeating unit with connectivity 0, exactly two crossing bonds meeting this
                    // segment cause the brackets to merge.
                    d0.x = atofV2();
                    d0.y = atofV2();
                    d1.x = atofV2();
                    d1.y = atofV2();

                    if (sgroups[sgi] instanceof RepeatingUnitSgroup && sgroups[sgi].getConnectivity() == 0) {
                        // bracket coordinates: merge brackets
                        final RepeatingUnitSgroup sru = (RepeatingUnitSgroup)sgroups[sgi];
                        MolBond[] b = sru.findCrossingBonds();
                        if (b != null) {
                            MolBond[] bonds = DrawingUtil.getCrossingBonds(b, d0, d1);
                            if (bonds.length == 2) {
                                sru.mergeBrackets(bonds[0], bonds[1]);
                            }
                        }
                    }
                } else if (s.equals("M  SDT")) {
                    final int sgi = readSgroupNumberV2();
                    final DataSgroup sg = (DataSgroup)sgroups[sgi];

                    // Skips the separator column; the field name takes 30 characters, the type 2,
                    // the units 20 and the query code 2, and the query operator takes the rest of
                    // the line.
                    currentColumn++;
                    sg.setFieldName(readString(30));
                    final String fieldType = readString(2);
                    sg.setFieldType(fieldType);

                    final String units = readString(20);
                    if (units != null && !units.equals("")) {
                        sg.setUnits(units);
                    }
                    final String qc = readString(2);
                    if (qc != null && !qc.equals("")) {
                        sg.setQueryCode(qc);
                    }
                    final String query_op = readString(-1);
                    if (query_op != null && !query_op.equals("")) {
                        sg.setQueryOp(query_op);
                    }
                } else if (s.equals("M  SDD")) {
                    final int sgi = readSgroupNumberV2();
                    final DataSgroup sg = (DataSgroup)sgroups[sgi];
                    // The display fields are parsed from the current line, and the next data line
                    // starts fresh.
                    currentColumn++;
                    readSDDValue(sg, null);
                    isLastSED = false;
                } else if (s.equals("M  SCD")) {
                    final int sgi = readSgroupNumberV2();
                    final DataSgroup sg = (DataSgroup)sgroups[sgi];
                    currentColumn++;
                    String val = readString(-1);
                    // M  SCD continues the last data line and M  SED ends it: SCD "abc", SCD
                    // "def", SED "gh" build one line "abcdefgh", and a following SCD starts a new
                    // line.
                    final int lastLine = sg.getDataLineCount() - 1;
                    // after an SED line or without data a new line starts
                    if (isLastSED || lastLine == -1) {
                        sg.addDataLine(val);
                    } else {
                        // continuation of the last data line
                        val = sg.getDataLine(lastLine) + val;
                        sg.setDataLine(lastLine, val);
                    }
                    isLastSED = false;
                } else if (s.equals("M  SED")) {
                    final int sgi = readSgroupNumberV2();
                    final DataSgroup sg = (DataSgroup)sgroups[sgi];
                    currentColumn++;

                    String val = readString(-1);
                    final int lastLine = sg.getDataLineCount() - 1;
                    if (!isLastSED && lastLine != -1) {
                        // continuation of the last data line
                        val = sg.getDataLine(lastLine) + val;
                        sg.setDataLine(lastLine, val);
                    } else {
                        sg.addDataLine(val);
                    }
                    isLastSED = true;
                } else if (s.equals("M  MRV") && !skipMMRV) {
                    // Columns 6-9 hold the MRV subtype; " SMA" gives the 1-based atom index in
                    // columns 10-13 and SMARTS text from column 15, while " CTU" marks the listed
                    // bonds with the CTUNSPEC stereo flag.
                    String ss = currentLine.substring(6,10);
                    int stereo = 0;
                    if (ss.equals(" SMA")) {
                        currentColumn = 10;
                        int k = atoiV2(4) - 1;
                        final MolAtom a = mol.getAtom(k);
                        s = currentLine.substring(15);
                        a.setSMARTS(s);
                    } else if (ss.equals(" CTU")) {
                        stereo = CTUNSPEC;
                    }
                    if (stereo != 0) {
                        currentColumn = 10;
                        for (i = atoiV2(3); i > 0; i--) {
                            int k = atoiV2(4) - 1;
                            // A bond index past the end of the bond list throws a format error.
                            if (k >= mol.getBondCount()) {
                                throw new MolFormatException("Bond index " + (k + 1) + " is referenced but the molecule contains" +
                                        " only " + mol.getBondCount() + " bonds.");
                            }
                            final MolBond b = mol.getBond(k);
                            b.setFlags(stereo, CTUMASK);
                        }
                    }
                }
            }

            // End of input also ends the properties block.
            if (readLine() == null) {
                break;
            }
        }
        // Without explicit M  SPL lines, parent S-groups are worked out from the molecule itself.
        if (!splinfo) {
            MolImportUtil.setSgroupParentSgroups(mol);
        }

        MolImportUtil.reparentEmptySgroups(mol);

        // Each top-level S-group takes the next residue number in S-group order, and its children
        // inherit it: if groups 1 and 3 are top-level and 2 is a child of 1, groups 1 and 2 get 0
        // and group 3 gets 1.
        int resSeq = 0;
        if (sgroups != null) {
            for (i = 0; i < sgroups.length; i++) {
                final Sgroup sg = sgroups[i];
                if (sg != null) {
                    if (sg.getParentSgroup() == null) {
                        setResidues(sg, resSeq++);
                    }
                    correctSgroup(sg);
                }
            }
        }
        return 2;
    } // readPropertiesBlockV2()

    private MolBond[] readBondsFromSBL(Molecule mol) {
        // A 3-char count followed by 4-char 1-based bond indices.
        final int n = atoiV2(3); // Crossing bond count
        final MolBond[] bonds = new MolBond[n];
        for (int j = 0; j < n; j++) {
            final int k = atoiV2(4)-1;
            bonds[j] = mol.getBond(k);
        }
        return bonds;
    }

    /**
     * Returns null when no S-groups were read; otherwise counts the superatom groups, then copies
     * them in S-group order into an array of that size.
     */
    private SuperatomSgroup[] getSuperatomSgroups() {
        if (sgroups == null)
            return null;
        int n = 0;

        for (int i = 0; i < sgroups.length; i++) {
            if (sgroups[i] instanceof SuperatomSgroup) {
                n+=1;
            }
        }
        final SuperatomSgroup[] ssgroups = new SuperatomSgroup[n];
        int k = 0;
        for (int i = 0; i < sgroups.length; i++) {
            if (sgroups[i] instanceof SuperatomSgroup) {
                ssgroups[k++] = (SuperatomSgroup)sgroups[i];
            }
        }
        return ssgroups;
    }

    /**
     * Tries to decode an element symbol. If it fails then it tries again on a
     * slightly converted string.
     *
     * @param s the element symbol
     * @return the Z value
     */
    private int decodeSymbol(String s) {
        // An unknown symbol is retried with its first letter upper case and the rest lower case,
        // so "CL" is tried again as "Cl"; 0 still means unknown.
        int z = MolAtom.numOf(s);
        if (z == 0) {
            s = s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();
            z = MolAtom.numOf(s);
        }
        return z;
    }
    
    /**
     * Parses the display fields of a data S-group from currentLine or, when sddValue is given,
     * from that string, with the cursor restored in the finally block.
     */
    void readSDDValue(DataSgroup sg, String sddValue) {
        String oldCurrentLine = null;
        int oldCurrentColumn = 0;
        if (sddValue != null) {
            oldCurrentLine = currentLine;
            oldCurrentColumn = currentColumn;
            currentLine = sddValue;
            currentColumn = 0;
        }
        try {
            sg.setX(atofV2());
            sg.setY(atofV2());
            // The layout after the two 10-char coordinates: skip 4, flags D, A and U, skip 3, a
            // 3-char character count ("ALL" means 0), a 3-char line count, skip 4, a 1-char tag,
            // skip 2, a 1-char position.
            currentColumn += 4; // skip next 3 fields
            sg.setDataDetached(readString(1).equals("D"));
            sg.setAbsolutePlacement(readString(1).equals("A"));
            sg.setUnitDisplayed(readString(1).equals("U"));
            currentColumn += 3;
            final String numDataDisp = readString(3);
            if (numDataDisp.equals("ALL")) {
                sg.setDisplayedChars(0);
            } else {
                sg.setDisplayedChars(Integer.parseInt(numDataDisp.trim()));
            }
            sg.setDisplayedLines(Integer.parseInt(readString(3).trim()));
            currentColumn += 4; // skip next 3 fields
            String tag = readString(1);
            if (!tag.equals("")) {
                sg.setTag(tag.charAt(0));
            }
            currentColumn += 2; // skip next 1 field
            final String dasp = readString(1);
            if (!dasp.equals("")) {
                sg.setPos(Integer.parseInt(dasp.trim()));
            }
        } finally {
            if (sddValue != null) {
                currentLine = oldCurrentLine;
                currentColumn = oldCurrentColumn;
            }
        }
    }
    
    
    /**
     * Reads a cut string of at most <I>maxLength</I> size from the current line,
     * starting from <I>currentColumn</I>. It decreases the length until the last character
     * is not a white space. maxLength == -1 sets the length until the end of the line.
     *
     * @param maxLength
     *            the maximum length of the returned cut string
     * @return the cut string, null on error
     */
    private String readString(final int maxLength) {
        // Trailing spaces and tabs are dropped, but the cursor always advances by the full
        // maxLength: for "ab  " with maxLength 4 it returns "ab" and moves four columns; maxLength
        // of 0 or less returns the rest of the line.
        final int beginIndex = currentColumn;
        try {
            if (maxLength <= 0) {
                currentColumn = currentLine.length();
                return currentLine.substring(beginIndex);
            } else {
                int length = Math.min(maxLength, currentLine.length() - currentColumn);
                char lastCh = currentLine.charAt(beginIndex + length -1);
                while (length > 0 && (' ' == lastCh || '\t' == lastCh)) {
                    length--;
                    lastCh = currentLine.charAt(currentColumn + length -1);
                }
                currentColumn += maxLength;
                return currentLine.substring(beginIndex, beginIndex + length);
            }
        } catch (IndexOutOfBoundsException e) {
            // the current column is beyond the end of the line
            currentColumn = currentLine.length();
            return null;
        }
    }

    /**
     * Reads an int value from <code>currentLine</code> at the given
     * <code>currentColumn</code> and <code>width</code>.
     */
    int atoiV2(int w) {
        // Reads a w-column integer at the cursor and moves the cursor past it, except when the
        // line is too short or the field is blank, where 0 is returned and the cursor stays put;
        // callers set currentColumn explicitly where fields must line up.
        final int i = currentColumn;

        if (currentLine.length() < i + w) {
            return 0;
        }
        if (isCompressed) {
            int k = 0;
            final String s = currentLine.substring(i, currentColumn = i + w);
            for (int j = 0; j < w; j++) {
                final char c = s.charAt(j);
                // Compressed digits are 6-bit: '0'-'9' give 0-9, 'A'-'Z' give 10-35, 'a'-'z' give
                // 36-61, '+' gives 62 and '-' gives 63, and the first character supplies the
                // lowest bits, so "A1" gives 10 + (1 << 6) = 74.
                final int x = (c == '+') ? 62 : ((c == '-') ? 63 : ((c >= 'a') ?
                        (c - 'a' + 36) : ((c >= 'A') ? (c - 'A' + 10) : c - '0')));
                k |= (x << j * 6);
            }
            return k;
        } else {
            boolean spaceonly = true;
            for (int j = 0; j < w && spaceonly; j++) {
                if (currentLine.charAt(i + j) != ' ') {
                    spaceonly = false;
                }
            }
            if (spaceonly) {
                return 0;
            }
            final String s = currentLine;
            currentColumn = i + w;
            // A field with non-numeric text throws NumberFormatException, which readMol0 reports
            // as a format error.
            return Integer.parseInt(s.substring(i, i + w).trim());
        }
    }
    
    
    /**
     * Reads a coordinate value from <code>currentLine</code> at the given
     * <code>currentColumn</code>.
     */
    private double atofV2() {
        // A compressed coordinate is a 4-char, 24-bit value offset by 0x800000 and divided by
        // 10000, so 0x800000 + 15400 gives 1.54; an uncompressed one is a 10-char field read by
        // Double.valueOf, which ignores surrounding spaces.
        final int i = currentColumn;
        if (isCompressed) {
            final int x = atoiV2(4);
            return (x - 0x800000) / 10000.0;
        } else {
            currentColumn += 10;
            final String s = currentLine;
            return Double.valueOf(s.substring(i, i + 10)).doubleValue();
        }
    }
    
    
    /**
     * Types 0, 1 and 10 get the superatom, multiple and data classes, the six listed codes get
     * repeating-unit groups that keep their type, and any other type gets a plain Sgroup.
     */
    Sgroup createSgroup(Molecule mol, int t) {
        if (t == 0) {
            return new SuperatomSgroup(mol);
        } else if (t == 1) {
            return new MultipleSgroup(mol, true);
        } else if (t == 10) {
            return new DataSgroup(mol);
        } else if (t == 11 || t == 5 ||
                t == 6 || t == 15 ||
                t == 7 || t == 2) {
            return new RepeatingUnitSgroup(mol, t);
        } else {
            return new Sgroup(mol, t);
        }
    }


    /**
     * Returns a valid S-group number if the source input has one. Input numbers start from 1.
     *
     * @return the S-group number
     */
    private int readSgroupNumberV2() throws MolFormatException {
        // File numbers start at 1 and are checked against the allocated array length; the result
        // is the 0-based slot.
        final int i = atoiV2(4);
        if (sgroups == null || i < 1 || i > sgroups.length) {
            throw new MolFormatException("Bad S-group number " + i);
        }
        return i - 1;
    }


    /**
     * Checks whether the string contains an SDfile header.
     */
    private static boolean isSDFHeader(String l) {
        // True for a line starting with '>' whose first '<' is followed by a '>' before any other
        // '<', so ">  <MW>" is a header and "> <<x>" is not; a '>' line with no '<' counts only
        // when it contains "DT".
        if (l.startsWith(">")) {
            if (l.indexOf('<') != -1) {
                l = l.substring(l.indexOf('<')).trim();
                if (l.length() != 0 && l.charAt(0) == '<') {
                    for (int i = 1; i < l.length(); i++) {
                        final char c = l.charAt(i);
                        if (c == '<') {
                            return false;
                        } else if (c == '>') {
                            return true;
                        }
                    }
                }
            } else if (l.indexOf("DT") != -1) {
                return true;
            }
        }
        return false;
    }


    /**
     * Every line read through here resets the column to 0 and updates currentLine, which becomes
     * null at end of input.
     */
    String readLine() throws IOException {
        currentColumn = 0;
        return currentLine = molInputStream.readLine();
    }

    // *************** Static helper routines *************
     
    /**
     * Converts the MDL bond stereo value to bond flags.
     */
    private static int convertMolStereoToFlags(int stereo) {
        // Stereo codes 1, 6 and 4 map to UP, DOWN and WAVY, code 3 gives the value 192, and
        // anything else gives no stereo flag.
        if (stereo == 1) {
            return MolBond.UP;
        }
        if (stereo == 6) {
            return MolBond.DOWN;
        }
        if (stereo == 4) {
            return MolBond.WAVY;
        }
        if (stereo == 3) {
            return 192;
        }
        return 0;
    }

    /**
     * Any code other than HH, HT or EU, including an empty one, throws.
     */
    static int readSgroupConnectivity(String s) throws MolFormatException {
        if (s.equals("HH")) {
            return 1;
        }
        if (s.equals("HT")) {
            return 2;
        }
        if (s.equals("EU")) {
            return 0;
        }
        throw new MolFormatException("Unknown S-group connectivity \"" + s + "\"");
    }


    static Integer readSubtype(String s) {
        return (Integer)SGROUP_SUBTYPES.get(s);
    }

    /**
     * Rescales the coordinates of the molecule according to the current module
     * options.
     */
    private boolean rescaleIfRequired(Molecule m) {
        // Scaling happens for V2 molecules in 2D, or whenever a 'b' option set a scale mode; a V2
        // 3D molecule, or a V3 molecule, read without options keeps its coordinates.
        if (((molfileVersion < 3 && m.getDim() == 2)) || xyzScaleMode != 0) {
            double c = xyzScale;
            // The average mode, or a V2 2D molecule with no fixed scale, uses 1.54 divided by the
            // average bond length: an average of 1.0 gives a factor of 1.54, while no bonds or an
            // average within 5e-05 of 0.825 gives 1.54 / 0.825.
            if (xyzScaleMode == XYZSCALE_AVERAGE ||
                    ((molfileVersion < 3 && m.getDim() == 2)
                    && xyzScaleMode != XYZSCALE_SET)) {

                // average bond length scale: blen(mdlmol) = 1.54
                double blen = 0.825;
                if (m.getEdgeCount() > 0) {
                    final double l = m.bondlength();
                    // A zero average length means the atoms overlap: every atom is moved to the
                    // origin, the dimension becomes 0, and false tells readMol to recompute
                    // container dimensions.
                    if (l == 0.0) { // overlapping atoms all over
                        final MoleculeGraph u = m.getGraphUnion();
                        for (int i = 0; i < u.getAtomCount(); i++) {
                            u.getAtom(i).setXYZ(0, 0, 0);
                        }
                        m.setDim(0);
                        return false;
                    } else if (l < 0.82495 || l > 0.82505) {
                        blen = l;
                    }
                }
                // The computed factor is also stored in xyzScale.
                xyzScale = c = 1.54 / blen;
            }

            // The diagonal matrix scales x, y and z uniformly by c.
            final CTransform3D t = new CTransform3D();
            t.m00 = c;
            t.m11 = c;
            t.m22 = c;
            t.m33 = c;
            m.transform(t);

        }
        return true;
    }

    /**
     * Returns the maximum of <code>maxdim</code> and the dimensions of the
     * components in the given part of the reaction.
     */
    private static int initRxnDim(RxnMolecule rxmol, int i, int maxdim) {
        // Returns the larger of maxdim and the dimensions of every component in part i of the
        // reaction.
        for (int j = 0; j < rxmol.getComponentCount(i); j++) {
            final Molecule m = rxmol.getComponent(i, j);
            int d = m.getDim();
            if (d > maxdim) {
                maxdim = d;
            }
        }
        return maxdim;
    }
    
    
    /**
     * Part indices 0, 1 and 2 are combined so that the reaction takes the highest component
     * dimension.
     */
    private static void initRxnDim(RxnMolecule rxmol) {
        int maxdim = initRxnDim(rxmol, 0, 0);
        maxdim = initRxnDim(rxmol, 1, maxdim);
        maxdim = initRxnDim(rxmol, 2, maxdim);
        rxmol.setDim(maxdim);
    }


    /**
     * For an RgMolecule, the dimension of the root is computed first when it is a reaction, then
     * maxed with the dimensions of every Rgroup member; a plain molecule is left unchanged.
     */
    private static void initDim(Molecule m) {
        if (m instanceof RgMolecule) {
            final RgMolecule rgmol = (RgMolecule)m;
            final Molecule root = rgmol.getRoot();
            int maxdim;
            if (root instanceof RxnMolecule) {
                initRxnDim((RxnMolecule)root);
            }
            maxdim = root.getDim();
            for (int i = 0; i < rgmol.getRgroupCount(); i++) {
                for (int j = 0; j < rgmol.getRgroupMemberCount(i); j++) {
                    final Molecule mm = rgmol.getRgroupMember(i, j);
                    int d = mm.getDim();
                    if (d > maxdim) {
                        maxdim = d;
                    }
                }
            }
            m.setDim(maxdim);
        } else if (m instanceof RxnMolecule) {
            initRxnDim((RxnMolecule)m);
        }
    }

    /**
     * The residue type comes from the S-group's subscript and is applied with the same sequence
     * number to all atoms of the group and its descendants.
     */
    static void setResidues(final Sgroup sg, int resSeq) {
        final String resName = sg.getSubscript();
        final int resType = Molecule.residueTypeOf(resName);
        setResiduesRecursively(sg, resSeq, resType);
    }

    private static void setResiduesRecursively(final Sgroup sg, int resSeq, int resType) {
        for (int i = 0; i < sg.getAtomCount(); i++) {
            final MolAtom a = sg.getAtom(i);
            a.setResidueSeq(resSeq);
            a.setResidueType(resType);
        }
        for (int i = 0; i < sg.getChildSgroupCount(); i++) {
            final Sgroup child = sg.getChildSgroup(i);
            setResiduesRecursively(child, resSeq, resType);
        }
    }


    private static void fixBeilsteinRDF(Molecule mol) {
        MolImportUtil.fixBeilsteinRDF(mol);
    }
    
    
    //--- Delegates to MolImportX. ---
    private void reCalcRxn(Molecule mol) {
        MolImportX.reCalcRxn(mol);
    }

    private int readRxnV2(Molecule mol) throws MolFormatException, IOException {
        // MolImportX receives this importer so that it works on the same stream, currentLine and
        // currentColumn as the V2 readers here.
        return MolImportX.readRxnV2(this, mol);
    }
    
    private int readRxnV3(Molecule mol) throws MolFormatException, IOException {
        return MolImportX.readRxnV3(this, mol);
    }
    
    private boolean readRgfV2(Molecule mol, boolean trySDF) throws MolFormatException, IOException {
        // The flag is set before delegating, and readMol clears it again at the start of the next
        // record.
        inputIsRgfV2 = true;
        return MolImportX.readRgfV2(this, mol, trySDF);
    }

    private void readCtab2V3(Molecule mol) throws MolFormatException, IOException {
        MolImportX.readCtab2V3(this, mol);
    }

    private void correctMUL(MultipleSgroup sg) {
        MolImportX.correctMUL(sg);
    }

    private void readRlogicLine(int r1, boolean v3, Object[] rlogic) throws MolFormatException, IOException {
        MolImportX.readRlogicLine(this, r1, v3, rlogic);
    }

    private int[] readAtomBlockV3(Molecule mol, int na) throws MolFormatException, IOException, NumberFormatException {
        return MolImportX.readAtomBlockV3(this, mol, na);
    }
    
    private void readBondBlockV3(Molecule mol, int nb, int[] atomIndex) throws MolFormatException, IOException, NumberFormatException {
        MolImportX.readBondBlockV3(this, mol, nb, atomIndex);
    }

    private void readRgroupBlockV3(RgMolecule mol) throws MolFormatException, IOException {
        MolImportX.readRgroupBlockV3(this, mol);
    }
    

    /**
     * Radical codes 1, 2 and 3 are remapped to 6, 1 and 10; any other code is shifted left 14
     * bits, so 4 becomes 65536.
     */
    static void setRadical(MolAtom a, int rad) {
        int r;
        switch (rad) {
        case 1: r = 6; break;
        case 2: r = 1; break;
        case 3: r = 10; break;
        default: r = rad << 14; break;
        }
        a.setRadical(r);
    }

    /**
     * Round-trips the text through the SimpleTeX form, using mode 1 when converting to TeX and
     * mode 0 when converting back.
     */
    static String convertMDL2Short(String str) {
        String tex = SimpleTeX.convertShort2TeX(str, 1);
        return SimpleTeX.convertTeX2Short(tex, 0);
    }
    
    
    /**
     * Subscripts of multiple S-groups are stored as given, while other types pass through
     * convertMDL2Short; an IllegalArgumentException from setSubscript is rethrown as a
     * MolFormatException with the same message.
     */
    static void setSgroupSubscript(final Sgroup sg, String str) throws MolFormatException {
        if (!(sg instanceof MultipleSgroup)) {
            str = convertMDL2Short(str);
        }
        try {
            sg.setSubscript(str);
        } catch (IllegalArgumentException ex) {
            throw new MolFormatException(ex.getMessage());
        }
    }


}
