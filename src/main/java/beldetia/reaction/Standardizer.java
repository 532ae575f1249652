/*
 * Applies a configured sequence of structure-editing tasks, in place, to a plain molecule, a
 * reaction or an R-group structure. The constructors read a configuration into task records, and
 * init checks their types. If any task is a partial clean, init also creates a changed-atom set.
 * Reaction performers and several edit steps add to that set, so that a later partial clean can
 * hold the untouched atoms fixed. standardize picks its path by structure kind: R-group and
 * reaction structures first get their whole-structure tasks, and then each part goes through
 * standardizeComponent, which runs every active task in configured order and then the optional
 * final clean. A task counts as applied when the value of getGrinvCC changes across it, and these
 * flags drive the final component layout and the applied-task queries.
 */
package beldetia.reaction;

import beldetia.calculations.ElementalAnalyser;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.calculations.ResonancePlugin;
import beldetia.marvin.calculations.TautomerizationPlugin;
import beldetia.marvin.modules.AutoMapper;
import beldetia.marvin.modules.AutoMapperException;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.util.CleanUtil;
import beldetia.marvin.util.Environment;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.TemplateBasedClean;
import beldetia.struc.CGraph;
import beldetia.struc.CNode;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.util.EnhStereoConverter;
import beldetia.util.NumberUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashSet;
import java.util.Hashtable;

import org.apache.commons.lang.SerializationUtils;
import org.dom4j.Element;

/**
 * Standardizes molecules, reactions and R-group structures by running the
 * standardization tasks read from a configuration (aromatization, hydrogen
 * handling, cleaning, stereo handling, tautomerization etc.).
 */

public class Standardizer implements Licensable, Serializable, beldetia.jep.Standardizer {

    /**
     * Name of the "query" task group.
     */
    public static final String GROUP_QUERY = "query";

    /**
     * Name of the "target" task group.
     */
    public static final String GROUP_TARGET = "target";

    /**
     * Set containing only the "target" group.
     */
    public static HashSet SET_TARGET = null;

    static {
        // Filled once at class load. setFinalClean(int, boolean) passes this set as its groups
        // argument.
        SET_TARGET = new HashSet();
        SET_TARGET.add(GROUP_TARGET);
    }

    /**
     * Classpath resource read by getDefaultAbbrevgroups. It is loaded lazily, the first time an
     * alias-to-group task runs on this instance.
     */
    private static final String DEFAULT_ABBREVGROUP_FILE = "/beldetia/marvin/templates/default.abbrevgroup";

    // transient data
    private transient Hashtable abbrevGroups = null;

    /**
     * Passed with the "Standardizer" name on every license query. It starts empty until
     * setLicenseEnvironment replaces it.
     */
    private String licenseEnvironment = "";

    private static final String lineSep;

    private static final String LICENSE_MSG;

    static {
        // The platform line separator joins the lines of the license hint, and checkLicense(int)
        // uses it again to set the hint apart from the handler's own message.
        lineSep = System.getProperty("line.separator");
        LICENSE_MSG = "Action tasks:" + lineSep +
                "Aromatize, Dearomatize, AddExplicitH, RemoveExplicitH, WedgeClean, " + lineSep +
                "ConvertWedgeInterpretation do not require a license key." + lineSep +
                "Remove non-Action elements from Standardizer XML configuration and run again.";
    }

    /**
     * Id of the final-clean record. getAppliedTaskIDs reports it for the extra applied-task slot
     * that lies past the configured tasks.
     */
    public static final String FINAL_CLEAN_ID = "FINAL_CLEAN";

    /**
     * Only the constructors and init read this field. A copy made by newInstance, where it comes
     * back null, works from stdata alone.
     */
    private transient StandardizerConfiguration config = null;
    /**
     * Validated task records in configuration order. Indexes into this array are the task indexes
     * reported by getAppliedTaskIndexes.
     */
    private StandardizerData[] stdata = null;
    /**
     * One flag per task plus one final slot for the final clean. It is reset at the start of each
     * standardize call, so it only ever describes the latest run.
     */
    private boolean[] appliedTask = null;
    /**
     * Final clean record, null until setFinalClean is called. When set, it runs on every component
     * after all configured tasks.
     */
    private StandardizerData cldata = null;
    private transient TemplateBasedClean tbCleaner = null;
    /**
     * Templates used to build a template-based cleaner when a clean task brings no cleaner of its
     * own.
     */
    private Molecule[] cleanTemplates = null;
    private transient TautomerizationPlugin tautomerizationPlugin = null;
    private transient ResonancePlugin resonancePlugin = null;

    private transient NumberUtil numberUtil = null;

    /**
     * Null unless a partial clean is configured. Tasks add the atoms they create or alter, and
     * performClean treats every other atom as fixed. The same instance is handed to reaction
     * performers, so the code clears it and never replaces it.
     */
    private HashSet changedAtomSet = null;
    /**
     * Scratch list for getFixedComponent, which empties it again before returning.
     */
    private ArrayList fixedAtomList = null;

    /**
     * Null means group filtering is off and every task not marked inactive runs.
     */
    private String[] activeGroups = null;
    /**
     * Matched by StandardizerData equality against the configured records in isInactiveTask.
     */
    private HashSet inactiveTasks = null;

    /**
     * When true, each standardize call records how atom indexes moved, readable through
     * getOldToNew and getNewToOld.
     */
    private boolean atomIndexQuery = false;
    /**
     * old2new[i] is the result index of the i-th input atom, or -1 if that atom is gone; new2old
     * is the reverse map.
     */
    private int[] old2new = null;
    private int[] new2old = null;

    /**
     * Created on the first mapping task and reused afterwards. Being transient, it is rebuilt
     * after a serialization copy.
     */
    private transient AutoMapper autoMapper = null;

    /**
     * Set on every standardize call. standardizeComponent uses it to skip neutralization for
     * reaction components.
     */
    private boolean isReaction = false;

    /**
     * Every constructor reads the configuration first and then calls init, which rejects unknown
     * task types with a StandardizerException naming the record index.
     */
    public Standardizer(String configString) throws StandardizerException {
        this.config = new StandardizerConfiguration();
        this.config.read(configString);
        init();
    }

    public Standardizer(File file) throws StandardizerException {
        this.config = new StandardizerConfiguration();
        this.config.read(file);
        init();
    }

    public Standardizer(InputStream inputStream) throws StandardizerException {
        this.config = new StandardizerConfiguration();
        this.config.read(inputStream);
        init();
    }

    public Standardizer(Element configElement, String dir) throws StandardizerException {
        this.config = new StandardizerConfiguration();
        this.config.read(configElement, dir);
        init();
    }

    public Standardizer(Element configElement) throws StandardizerException {
        this(configElement, null);
    }

    /**
     * Deep copy through Java serialization. Transient fields come back null; the plugins, mapper,
     * number helper and abbreviation table are recreated on first use.
     */
    static Standardizer newInstance(Standardizer other) {
        return (Standardizer) SerializationUtils.clone(other);
    }

    /**
     * Boolean form of the license query, while checkLicense() throws a LicenseException instead.
     */
    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("Standardizer", licenseEnvironment);
    }

    private void checkLicense() throws LicenseException {
        LicenseHandler.getInstance().checkLicense("Standardizer", licenseEnvironment);
    }

    public void setLicenseEnvironment(String env) {
        this.licenseEnvironment = env;
    }

    /**
     * Clearing the maps keeps a stale mapping from an earlier molecule from being returned after
     * the mode changes.
     */
    public void setAtomIndexQuery(boolean atomIndexQuery) {
        this.atomIndexQuery = atomIndexQuery;
        // remove existing old2new and new2old mapping data
        new2old = null;
        old2new = null;
    }

    /**
     * Returns the internal array itself, which stays null until a standardize run with the index
     * query on.
     */
    public int[] getOldToNew() {
        return this.old2new;
    }

    public int[] getNewToOld() {
        return this.new2old;
    }

    /**
     * Maps are built from atom identity, so atoms moved, removed or added by tasks are all
     * followed. Example: input A,B,C; B removed and hydrogen H appended gives A,C,H, so old2new =
     * [0,-1,1] and new2old = [0,2,-1].
     */
    private void setAtomIndexData(Molecule mol, MolAtom[] oldAtoms) {
        // set old2new mapping
        this.old2new = new int[oldAtoms.length];
        for (int i = 0; i < oldAtoms.length; i++) {
            int j = mol.indexOf(oldAtoms[i]);
            this.old2new[i] = j;
        }
        // set new2old mapping
        this.new2old = new int[mol.getGraphUnion().getAtomCount()];
        // initialization with -1 for atoms not presented in old atom array
        Arrays.fill(this.new2old, -1);
        // new2old was first filled with -1, so result atoms with no input counterpart, such as
        // added hydrogens, stay -1.
        for (int i = 0; i < oldAtoms.length; i++) {
            int j = this.old2new[i];
            if (j != -1) {
                this.new2old[j] = i;
            }
        }
    }

    public void setCleanTemplates(Molecule[] templates) {
        this.cleanTemplates = templates;
    }

    /**
     * A null group turns filtering off instead of making a one-element array that holds null.
     */
    public void setActiveGroup(String group) {
        setActiveGroups(group != null ? new String[]{group} : null);
    }

    public void setActiveGroups(String[] groups) {
        this.activeGroups = groups;
    }

    public String[] getActiveGroups() {
        return this.activeGroups;
    }

    /**
     * The inactive set wins over groups. Example: with active groups {"query"}, a task tagged
     * {"target"} is skipped, while a task with no groups runs whatever is active.
     */
    private boolean isActiveTask(StandardizerData task) {
        if (isInactiveTask(task)) {
            return false;
        }
        if (this.activeGroups != null && task.groups != null) {
            // both active and task group are set
            for (int i = 0; i < this.activeGroups.length; i++) {
                if (task.groups.contains(this.activeGroups[i])) {
                    return true;
                }
            }
            return false;
        } else {
            // either active and/or task group is not set
            return true;
        }
    }

    /**
     * The string is parsed as a full configuration and its records are matched by equality against
     * the configured tasks. Calls add up until clearInactiveTasks.
     */
    public void setInactiveTasks(String configString) throws StandardizerException {
        StandardizerConfiguration config = new StandardizerConfiguration();
        config.read(configString);
        StandardizerData[] tasks = config.getData();
        if (this.inactiveTasks == null) {
            this.inactiveTasks = new HashSet();
        }
        for (int i = 0; i < tasks.length; i++) {
            this.inactiveTasks.add(tasks[i]);
        }
    }

    public void clearInactiveTasks() {
        if (this.inactiveTasks != null) {
            this.inactiveTasks.clear();
        }
    }

    /**
     * Checks whether the given task was set inactive.
     */
    private boolean isInactiveTask(StandardizerData task) {
        if (this.inactiveTasks != null && this.inactiveTasks.contains(task)) {
            return true;
        }
        return false;
    }

    /**
     * Every known type falls through to the add below, so the validated list keeps the
     * configuration order. Only CLEAN needs extra handling, to note whether any clean is partial.
     */
    private void init() throws StandardizerException {
        StandardizerData[] sdata = this.config.getData();
        boolean partialClean = false;
        // check data
        ArrayList validTasks = new ArrayList(sdata.length);
        for (int i = 0; i < sdata.length; i++) {
            switch (sdata[i].type) {
                case StandardizerData.REACTION:
                case StandardizerData.ACTION:
                case StandardizerData.REMOVAL:
                case StandardizerData.IMPLH:
                case StandardizerData.SGROUPS:
                case StandardizerData.CLEARSTEREO:
                case StandardizerData.ABSOLUTESTEREO:
                case StandardizerData.EXPAND:
                case StandardizerData.TAUTOMERIZE:
                case StandardizerData.MESOMERIZE:
                case StandardizerData.MAPREACTION:
                case StandardizerData.UNMAPATOMS:
                case StandardizerData.CONVERTDOUBLEBONDS:
                case StandardizerData.WEDGECLEAN:
                case StandardizerData.CONVERTWEDGEINTERPRETATION:
                case StandardizerData.NEUTRALIZE:
                case StandardizerData.CLEARISOTOPES:
                case StandardizerData.ALIASTOGROUP:
                case StandardizerData.ALIASTOATOM:
                case StandardizerData.REMOVERGROUPDEFINITIONS:
                case StandardizerData.ENHANCEDSTEREO:
                    break;
                case StandardizerData.CLEAN:
                    if (sdata[i].cleantype == StandardizerData.CLEAN_PARTIAL) {
                        partialClean = true;
                    }
                    break;
                default:
                    // Any other type aborts construction, and the message gives the position of
                    // the record.
                    throw new StandardizerException("record " + i + ": Unknown standardization type: " + sdata[i].type);
            }
            validTasks.add(sdata[i]);
        }
        this.stdata = new StandardizerData[validTasks.size()];
        validTasks.toArray(this.stdata);
        // The extra final slot belongs to the final clean set through setFinalClean.
        this.appliedTask = new boolean[this.stdata.length + 1];
        // Must run after stdata is assigned, because initPartialClean walks stdata to hand the
        // changed-atom set to reaction performers.
        if (partialClean) {
            initPartialClean();
        }
    }


    /**
     * Sets a final partial clean keeping the dimension of the molecule.
     */
    public void setFinalClean() throws StandardizerException {
        setFinalClean(-1);
    }

    /**
     * Sets a final partial clean at the given dimension.
     */
    public void setFinalClean(int dim) throws StandardizerException {
        setFinalClean(dim, true);
    }

    /**
     * Sets a final clean at the given dimension, partial or full.
     */
    public void setFinalClean(int dim, boolean partial) throws StandardizerException {
        setFinalClean(dim, partial, SET_TARGET);
    }

    /**
     * Sets a final clean that runs after all standardization tasks.
     *
     * @param dim     the desired dimension, -1 keeps the dimension of the molecule
     * @param partial if true, a partial clean is performed, otherwise a full clean
     * @param groups  the task groups
     * @throws StandardizerException
     */
    public void setFinalClean(int dim, boolean partial, HashSet groups) throws StandardizerException {
        // The record goes into cldata, not stdata, so it always runs after every configured task,
        // and its applied flag is the last slot.
        this.cldata = new StandardizerData(StandardizerData.CLEAN, FINAL_CLEAN_ID, dim, partial ? StandardizerData.CLEAN_PARTIAL : StandardizerData.CLEAN_FULL, null);
        // partial clean - full clean conversion
        if (partial && this.changedAtomSet == null) {
            initPartialClean();
        }
    }

    /**
     * Creates the changed-atom set and passes that one instance to every reaction task's
     * performer. Atoms the performers touch then land in the set that performClean reads.
     */
    private void initPartialClean() {
        this.changedAtomSet = new HashSet();
        this.fixedAtomList = new ArrayList();
        // pass the changed atom set to the reaction performers
        for (int i = 0; i < this.stdata.length; i++) {
            if (this.stdata[i].type == StandardizerData.REACTION) {
                this.stdata[i].performer.setChangedAtomSet(this.changedAtomSet);
            }
        }
    }

    /**
     * Performs the given action: aromatization, dearomatization or adding
     * explicit hydrogens.
     *
     * @param mol the input structure.
     */
    private void performAction(Molecule mol, int action) throws StandardizerException {
        // Unknown action codes do nothing. Only hydrogenization records changes for the partial
        // clean.
        switch (action) {
            case StandardizerData.ACT_AROMATIZE_BASIC:
                mol.aromatize(MoleculeGraph.AROM_BASIC);
                break;
            case StandardizerData.ACT_AROMATIZE_GENERAL:
                mol.aromatize(MoleculeGraph.AROM_GENERAL);
                break;
            case StandardizerData.ACT_AROMATIZE_LOOSE:
                mol.aromatize(MoleculeGraph.AROM_LOOSE);
                break;
            case StandardizerData.ACT_DEAROMATIZE:
                mol.dearomatize();
                break;
            case StandardizerData.ACT_HYDROGENIZE:
                // The atom count is taken before hydrogenize. The loop below treats every atom
                // from that old count upward as a newly added hydrogen, for example indexes 6 to 8
                // when 6 atoms grow to 9.
                int atomCount = mol.getAtomCount();
                mol.hydrogenize(true);
                // treatment of new hydrogen atoms
                if (this.changedAtomSet != null) {
                    for (int i = mol.getAtomCount() - 1; i >= atomCount; i--) {
                        this.changedAtomSet.add(mol.getAtom(i));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Picks one fragment by atom count or mass and then removes it or keeps only it. The R-group
     * method instead keeps the root of an R-group structure.
     */
    private void performRemoval(Molecule mol, int rmethod, int rmeasure) {
        if (rmethod == StandardizerData.RMETHOD_RGROUPS) {
            performKeepRoot(mol);
            return;
        }
        // With one fragment or none there is nothing to choose between, so the structure is left
        // as it is.
        if (mol.getFragCount() <= 1) {
            return;
        }
        CGraph[] frags = mol.findFrags(SelectionMolecule.class);
        // find largest/smallest component
        int selectedFrag = 0;
        // it is possible to start with selectedFrag = 0 because of at least 2 components
        double measure = getMolMeasure((MoleculeGraph) frags[0], rmeasure);
        // Comparisons are strict, so on a tie the earlier fragment stays selected. Example: atom
        // counts 3, 7, 7 with keep-largest keep fragment 1.
        boolean selectSmallest = rmethod == StandardizerData.RMETHOD_REMOVE_SMALLEST || rmethod == StandardizerData.RMETHOD_KEEP_SMALLEST;
        for (int i = 1; i < frags.length; i++) {
            // the first component is already calculated
            double fragMeasure = getMolMeasure((MoleculeGraph) frags[i], rmeasure);
            if ((selectSmallest && fragMeasure < measure) || (!selectSmallest && fragMeasure > measure)) {
                measure = fragMeasure;
                selectedFrag = i;
            }
        }
        // remove smallest/largest component
        boolean removeFragment = rmethod == StandardizerData.RMETHOD_REMOVE_SMALLEST || rmethod == StandardizerData.RMETHOD_REMOVE_LARGEST;
        // The remove methods delete the selected fragment's nodes from last to first, and the keep
        // methods delete every atom outside it.
        if (removeFragment) {
            for (int i = frags[selectedFrag].getNodeCount() - 1; i >= 0; i--) {
                mol.removeNode(frags[selectedFrag].getNode(i));
            }
        } else { // keep smallest/largest component
            // Fragment ids are indexed by atom index, and the selected fragment's id is read
            // through its first node.
            int[] fragids = mol.getFragIds();
            CNode node = frags[selectedFrag].getNode(0);
            int fragid = fragids[mol.indexOf(node)];
            // Atoms are removed from the highest index down, so lower indexes still match the
            // fragid array taken before any removal.
            for (int i = fragids.length - 1; i >= 0; i--) {
                if (fragids[i] != fragid) {
                    mol.removeNode(i);
                }
            }
        }
    }

    /**
     * For an unknown measure every fragment scores 0.0, so the first fragment is selected.
     */
    private double getMolMeasure(MoleculeGraph mol, int rmeasure) {
        switch (rmeasure) {
            case StandardizerData.RMEASURE_ATOM_COUNT:
                return getAllAtomCount(mol);
            case StandardizerData.RMEASURE_MOL_MASS:
                return mol.getMass();
            default :
                return 0.0;
        }
    }

    /**
     * Uses the elemental analyser's atom count, not the graph's own node count.
     */
    private static int getAllAtomCount(MoleculeGraph mol) {
        ElementalAnalyser elemanal = new ElementalAnalyser();
        elemanal.setMolecule(mol);
        return elemanal.atomCount();
    }

    /**
     * Does nothing for plain molecules or when there are no R-groups. Otherwise the root's atoms
     * are fused into a fresh graph before removeAll empties the structure, and then fused back, so
     * only the root remains.
     */
    private void performKeepRoot(Molecule mol) {
        if (!(mol instanceof RgMolecule)) {
            return;
        }
        RgMolecule rgmol = (RgMolecule) mol;
        if (rgmol.getRgroupCount() == 0) {
            return;
        }
        beldetia.struc.Molecule root = rgmol.getRoot();
        CGraph tmp = root.newInstance();
        tmp.fuse(root);
        rgmol.removeAll();
        rgmol.fuse(tmp);
    }

    /**
     * For a template-based clean the cleaner comes from the task, then from the tbCleaner field,
     * then is built from cleanTemplates. If none of these exists it throws.
     */
    private void performClean(Molecule mol, int dim, int type, TemplateBasedClean tbCleaner) throws StandardizerException {
        if (type == StandardizerData.CLEAN_TEMPLATE_BASED) {
            if (tbCleaner == null) {
                if (this.tbCleaner != null) {
                    tbCleaner = this.tbCleaner;
                } else {
                    if (this.cleanTemplates == null) {
                        throw new StandardizerException("No templates for template based clean.");
                    }
                    tbCleaner = new TemplateBasedClean(this.cleanTemplates);
                }
            }
            // When the cleaner returns null, a molecule that is not already 2D is given a plain 2D
            // clean instead. A SearchException is wrapped.
            try {
                // fall back to a 2D clean if no template matched
                if (tbCleaner.clean(mol) == null && mol.getDim() != 2) {
                    mol.clean(2, null);
                }
            } catch (SearchException e) {
                throw new StandardizerException(e);
            }
            return;
        }
        // -1 means keep the molecule's dimension, and 0D is treated as 2D. Example: dim -1 on a 0D
        // molecule becomes 2, which differs from the current 0, so the partial branch below does a
        // full 2D clean.
        if (dim == -1) {
            dim = mol.getDim();
            if (dim == 0) {
                dim = 2;
            }
        }
        // A full clean ignores the changed-atom set. The partial branch needs that set, which init
        // or setFinalClean creates whenever a partial clean exists.
        if (type == StandardizerData.CLEAN_FULL) {
            mol.clean(dim, null);
            return;
        }
        // partial cleaning
        if (this.changedAtomSet.isEmpty() && dim == mol.getDim()) {
            // Nothing changed and the dimension is already right, so the coordinates are left
            // alone.
            return;
        }
        // Only a 2D to 2D clean keeps fixed atoms in place. Any change of dimension falls back to
        // a full clean.
        if (dim == 2 && dim == mol.getDim()) {
            int[] fixed = getFixedComponent(mol);
            mol.partialClean(dim, fixed, null);
        } else {
            mol.clean(dim, null);
        }
    }

    /**
     * Search fixed component. The method returns a connected component of
     * fixed component atoms.
     *
     * @return The array of indexes of fixed component atoms.
     */
    private int[] getFixedComponent(Molecule mol) {
        // step 1: fixed atom collection
        for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
            // Every atom not in the changed set is fixed. Walking downward puts the fixed list in
            // descending index order.
            MolAtom atom = mol.getAtom(i);
            if (!this.changedAtomSet.contains(atom)) {
                this.fixedAtomList.add(atom);
            }
        }
        // transform fixed atom collection to fixed atom index array
        int[] fixed = new int[this.fixedAtomList.size()];
        // Atoms are turned into current indexes here, after all tasks, so removals made earlier
        // cannot leave stale indexes.
        for (int i = 0; i < fixed.length; i++) {
            MolAtom atom = (MolAtom) this.fixedAtomList.get(i);
            fixed[i] = mol.indexOf(atom);
        }
        // remove fixed atom collection before step 2
        this.fixedAtomList.clear();
        // step 2: find fixed component atoms
        int[] ids = mol.findComponentIds(fixed);
        // search molecule type
        boolean onecomp = true;
        // One shared component id means the fixed atoms form a single connected piece and can all
        // stay fixed. An empty fixed array also ends here.
        for (int i = 1; i < ids.length; i++) {
            if (ids[i - 1] != ids[i]) {
                onecomp = false;
                break;
            }
        }
        if (onecomp) {
            return fixed;
        }
        // multi-component schema
        // find largest component
        int[] counts = new int[mol.getAtomCount()];
        // counts is sized by atom count because component ids are indexes below the atom count.
        for (int i = 0; i < ids.length; i++) {
            counts[ids[i]]++;
        }
        // Takes the id with the most fixed atoms, and the first such id on a tie. Example: fixed
        // [9,8,3,2,1] with ids [0,0,1,1,1] gives id 1 and returns [3,2,1].
        int m = -1;
        int id = -1;
        for (int i = 0; i < ids.length; i++) {
            if (counts[ids[i]] > m) {
                m = counts[ids[i]];
                id = ids[i];
            }
        }
        int j = 0;
        int[] compfixed = new int[m];
        for (int i = 0; i < fixed.length; i++) {
            if (ids[i] == id) {
                compfixed[j++] = fixed[i];
            }
        }
        return compfixed;
    }

    private void performImplH(Molecule mol, int flags) {
        mol.implicitizeHydrogens(flags);
    }

    /**
     * Removes charges one atom at a time by adding or taking away hydrogens. An atom with a
     * neighbour of opposite charge is left alone, so charge-separated pairs keep their charges.
     */
    private void performNeutralize(Molecule mol) {

        for (int i = 0; i < mol.getAtomCount(); i++) {

            MolAtom atom = mol.getAtom(i);
            int charge = atom.getCharge();
            boolean hasNeighbourAtomWithOppositeCharge = false;

            for (int j = 0; j < atom.getBondCount(); j++) {
                int ligandCharge = ((MolAtom) atom.getLigand(j)).getCharge();
                // The product is negative only when the two charges have opposite signs, and it is
                // zero when either atom is neutral.
                if (charge * ligandCharge < 0) {
                    hasNeighbourAtomWithOppositeCharge = true;
                    break;
                }
            }

            // A positive charge is first lowered by the implicit hydrogen count, never below zero,
            // while the implicit count itself is left as it was. Example: +2 with one implicit H
            // becomes +1.
            if (charge > 0 && !hasNeighbourAtomWithOppositeCharge) {

                int implicitHcount;
                if ((implicitHcount = atom.getImplicitHcount()) > 0) {
                    atom.setCharge(Math.max(0, charge - implicitHcount));
                }

                // Bonds are scanned from the last one down, and the loop ends as soon as the
                // charge reaches zero or the bonds run out.
                int j = atom.getBondCount() - 1;
                boolean isExplicitHRemoved = false;

                for (; (charge = atom.getCharge()) > 0 && j >= 0; j--) {
                    MolBond bond = atom.getBond(j);
                    MolAtom hydrogen = bond.getOtherAtom(atom);

                    // Each removable explicit hydrogen takes away one unit of charge. Example: the
                    // +1 left above loses one explicit H and ends neutral.
                    if (hydrogen.isImplicitizableH(255)) {
                        mol.removeEdge(bond);
                        mol.removeNode(hydrogen);
                        charge--;
                        atom.setCharge(charge);
                        isExplicitHRemoved = true;
                    }
                }

                // The atom and its remaining neighbours go into the changed set, so the partial
                // clean may move them after the hydrogens are gone.
                if (this.changedAtomSet != null && isExplicitHRemoved) {
                    this.changedAtomSet.add(atom);

                    for (int k = 0; k <= atom.getBondCount() - 1; k++) {
                        this.changedAtomSet.add(atom.getLigand(k));
                    }
                }
            } else if (charge < 0 && !hasNeighbourAtomWithOppositeCharge) {
                // imitate 'invert' behaviour for nitrogens
                if (atom.getAtno() == 7 && atom.hasAromaticBond()) {
                    // Subtracting a negative charge adds hydrogens: an aromatic nitrogen at -1
                    // gains one implicit H.
                    atom.setImplicitHcount(atom.getImplicitHcount() - charge);
                }

                // Every other negative atom simply becomes neutral, with no hydrogen change.
                atom.setCharge(0);
            }
        }

    }

    /**
     * Mass number 0 is written on every atom.
     */
    private void performClearIsotopes(Molecule mol) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            mol.getAtom(i).setMassno(0);
        }
    }

    /**
     * The flags pick contract, expand or ungroup. Any other value leaves Sgroups unchanged, and a
     * null exclusion set hands the whole job to the molecule's own method.
     */
    private void performSgroups(Molecule mol, int sgact, HashSet sgroupsToExclude) {
        switch (sgact) {
            case StandardizerData.SGROUPS_CONTRACT:
                contractSgroups(mol, sgroupsToExclude);
                break;
            case StandardizerData.SGROUPS_EXPAND:
                expandSgroups(mol, sgroupsToExclude);
                break;
            case StandardizerData.SGROUPS_UNGROUP:
                ungroupSgroups(mol, sgroupsToExclude);
                break;
            default:
                break;
        }
    }

    /**
     * With exclusions, GUI contraction is switched on for the walk and the caller's setting is
     * restored afterwards. Top-level Sgroups are visited from last to first, and children are
     * reached through recursion.
     */
    private static void contractSgroups(Molecule mol, HashSet sgroupsToExclude) {
        if (sgroupsToExclude == null) {
            mol.contractSgroups();
        } else {
            boolean isGUIContracted = mol.isGUIContracted();
            mol.setGUIContracted(true);
            for (int i = mol.getSgroupCount() - 1; i >= 0; --i) {
                Sgroup sgroup = mol.getSgroup(i);
                if (sgroup.getParentSgroup() == null) {
                    contractSgroupsRecursively(sgroup, sgroupsToExclude);
                }
            }
            mol.setGUIContracted(isGUIContracted);
        }
    }

    /**
     * Non-expandable Sgroups are skipped together with their children. A parent is expanded for a
     * while so its children can be handled, and then contracted again unless it is excluded and
     * was already expanded. Excluded groups therefore keep their earlier state.
     */
    private static void contractSgroupsRecursively(Sgroup sgroup, HashSet sgroupsToExclude) {
        if (!(sgroup instanceof Expandable)) {
            return;
        }
        if (sgroup.getChildSgroupCount() != 0) {
            boolean expanded = ((Expandable) sgroup).isExpanded();
            if (!expanded) {
                ((Expandable) sgroup).expand(4);
            }
            for (int i = 0; i < sgroup.getChildSgroupCount(); ++i) {
                Sgroup child = sgroup.getChildSgroup(i);
                contractSgroupsRecursively(child, sgroupsToExclude);
            }
            if (!sgroupsToExclude.contains(sgroup.getSubscript()) ||
                    (sgroupsToExclude.contains(sgroup.getSubscript()) && !expanded)) {
                ((Expandable) sgroup).contract(4);
            }
        } else {
            // A leaf is contracted only when it is not excluded and is currently expanded.
            if (!sgroupsToExclude.contains(sgroup.getSubscript()) &&
                    ((Expandable) sgroup).isExpanded()) {
                ((Expandable) sgroup).contract(4);
            }
        }
    }

    /**
     * Same walk as contractSgroups, with the GUI setting switched on for the walk and then
     * restored.
     */
    private static void expandSgroups(Molecule mol, HashSet sgroupsToExclude) {
        if (sgroupsToExclude == null) {
            mol.expandSgroups();
        } else {
            boolean isGUIContracted = mol.isGUIContracted();
            mol.setGUIContracted(true);
            for (int i = mol.getSgroupCount() - 1; i >= 0; --i) {
                Sgroup sgroup = mol.getSgroup(i);
                if (sgroup.getParentSgroup() == null) {
                    expandSgroupsRecursively(sgroup, sgroupsToExclude);
                }
            }
            mol.setGUIContracted(isGUIContracted);
        }
    }

    private static void expandSgroupsRecursively(Sgroup sgroup, HashSet sgroupsToExclude) {
        if (!(sgroup instanceof Expandable)) {
            return;
        }
        // A parent is expanded for its children. It is contracted again only if it started
        // contracted and is excluded, so a non-excluded parent ends expanded.
        if (sgroup.getChildSgroupCount() != 0) {
            boolean expanded = ((Expandable) sgroup).isExpanded();
            if (!expanded) {
                ((Expandable) sgroup).expand(4);
            }
            for (int i = 0; i < sgroup.getChildSgroupCount(); ++i) {
                Sgroup child = sgroup.getChildSgroup(i);
                expandSgroupsRecursively(child, sgroupsToExclude);
            }
            if (!expanded && sgroupsToExclude.contains(sgroup.getSubscript())) {
                ((Expandable) sgroup).contract(4);
            }
        } else {
            // A leaf is expanded only when it is not excluded and is currently contracted.
            if (!sgroupsToExclude.contains(sgroup.getSubscript()) &&
                    !((Expandable) sgroup).isExpanded()) {
                ((Expandable) sgroup).expand(4);
            }
        }
    }

    /**
     * The array is a snapshot taken before any group is removed. Entries are null-checked and only
     * top-level groups are started from.
     */
    private static void ungroupSgroups(Molecule mol, HashSet sgroupsToExclude) {
        if (sgroupsToExclude == null) {
            mol.ungroupSgroups();
        } else {
            boolean isGUIContracted = mol.isGUIContracted();
            mol.setGUIContracted(true);
            Sgroup[] sgroups = mol.getSgroupArray();
            for (int i = 0; i < sgroups.length; ++i) {
                Sgroup sgroup = sgroups[i];
                if (sgroup != null && sgroup.getParentSgroup() == null) {
                    ungroupSgroupsRecursively(mol, sgroup, sgroupsToExclude);
                }
            }
            mol.setGUIContracted(isGUIContracted);
        }
    }

    /**
     * For an expandable parent, the children are handled first and then the parent is ungrouped.
     * An excluded parent stays, and is contracted again if it started contracted.
     */
    private static void ungroupSgroupsRecursively(Molecule mol, Sgroup sgroup, HashSet sgroupsToExclude) {
        if (sgroup.getChildSgroupCount() != 0) {
            if (sgroup instanceof Expandable) {
                boolean expanded = ((Expandable) sgroup).isExpanded();
                if (!expanded) {
                    ((Expandable) sgroup).expand(4);
                }
                for (int i = 0; i < sgroup.getChildSgroupCount(); ++i) {
                    Sgroup child = sgroup.getChildSgroup(i);
                    ungroupSgroupsRecursively(mol, child, sgroupsToExclude);
                }
                if (sgroupsToExclude.contains(sgroup.getSubscript())) {
                    if (!expanded) {
                        ((Expandable) sgroup).contract(4);
                    }
                } else {
                    mol.ungroupSgroup(sgroup, 0);
                }
            } else {
                // For a non-expandable parent, the child list is copied before the parent can be
                // ungrouped, and then every copied child is visited.
                Sgroup[] sgroups = new Sgroup[sgroup.getChildSgroupCount()];
                for (int i = 0; i < sgroup.getChildSgroupCount(); ++i) {
                    sgroups[i] = sgroup.getChildSgroup(i);
                }
                if (!sgroupsToExclude.contains(sgroup.getSubscript())) {
                    mol.ungroupSgroup(sgroup, 0);
                }
                for (int i = 0; i < sgroups.length; ++i) {
                    ungroupSgroupsRecursively(mol, sgroups[i], sgroupsToExclude);
                }
            }
        } else if (!sgroupsToExclude.contains(sgroup.getSubscript())) {
            // A leaf is ungrouped unless its subscript is excluded.
            mol.ungroupSgroup(sgroup, 0);
        }
    }

    /**
     * Replaces each atom whose alias names an element with a real atom of that element. Bonds are
     * rebuilt with the same flags and the location is copied.
     */
    private void performAliasToAtom(Molecule mol) throws StandardizerException {
        int count = mol.getAtomCount();
        // Walking downward means the appended replacement atoms and the removals never touch
        // indexes still to be visited.
        for (int i = count - 1; i >= 0; --i) {
            MolAtom atom = mol.getAtom(i);
            int atomicNumber;
            if (atom.getAliasstr() != null && (atomicNumber = PeriodicSystem.getAtomicNumber(atom.getAliasstr())) > 0) {
                MolAtom newAtom = new MolAtom(atomicNumber);
                mol.add(newAtom);
                for (int j = atom.getBondCount() - 1; j >= 0; --j) {
                    mol.add(new MolBond(newAtom, (MolAtom) atom.getLigand(j), atom.getBond(j).getFlags()));
                    mol.removeEdge(atom.getBond(j));
                }
                newAtom.setLocation(atom.getLocation());
                mol.removeNode(atom);
            }
        }
    }

    /**
     * The default abbreviation table is loaded on first use and kept for this instance. A read
     * failure is wrapped in a StandardizerException.
     */
    private void performAliasToGroup(Molecule mol) throws StandardizerException {
        if (this.abbrevGroups == null) {
            try {
                this.abbrevGroups = getDefaultAbbrevgroups();
            } catch (IOException e) {
                throw new StandardizerException(e);
            }
        }
        int count = mol.getAtomCount();
        for (int i = count - 1; i >= 0; --i) {
            MolAtom atom = mol.getAtom(i);
            // Only terminal alias atoms, with exactly one bond, whose alias is a known key are
            // replaced.
            if (atom.getEdgeCount() == 1 && atom.getAliasstr() != null &&
                    this.abbrevGroups.containsKey(atom.getAliasstr())) {
                Molecule abbrevGroupMol = ((Molecule) this.abbrevGroups.get(atom.getAliasstr())).cloneMolecule();
                // If dimensions differ, the copy is cleaned to the molecule's dimension, and a
                // copy of the result is stored back under the alias. Later uses at the same
                // dimension then skip the clean.
                if (mol.getDim() != 0 && abbrevGroupMol.getDim() != mol.getDim()) {
                    abbrevGroupMol.clean(mol.getDim(), null);
                    this.abbrevGroups.put(atom.getAliasstr(), abbrevGroupMol.cloneMolecule());
                }
                // The first atom of the group molecule is taken as the group atom and bonded to
                // the alias atom's single neighbour with the old bond flags.
                SgroupAtom sgroupAtom = (SgroupAtom) abbrevGroupMol.getAtom(0);
                mol.add(sgroupAtom);
                mol.add(new MolBond(sgroupAtom, (MolAtom) atom.getLigand(0), atom.getBond(0).getFlags()));
                sgroupAtom.setLocation(atom.getLocation());
                mol.removeEdge(atom.getBond(0));
                mol.removeNode(atom);
            }
        }
    }

    /**
     * Reads every structure in the resource, contracted and marked GUI-contracted. Each is stored
     * under its name and also under its left and right names when these differ, so several keys
     * can share one molecule object.
     */
    private Hashtable getDefaultAbbrevgroups() throws MolFormatException, IOException {
        Hashtable abbrevGroups = new Hashtable();
        MolImporter importer = new MolImporter(Environment.getResourceAsStream(Standardizer.class, DEFAULT_ABBREVGROUP_FILE));
        Molecule mol = null;
        while ((mol = importer.read()) != null) {
            mol.contractSgroups();
            mol.setGUIContracted(true);
            abbrevGroups.put(mol.getName(), mol);
            SgroupAtom sgroupAtom = (SgroupAtom) mol.getAtom(0);
            if (sgroupAtom.getLeftName() != null && !mol.getName().equals(sgroupAtom.getLeftName())) {
                abbrevGroups.put(sgroupAtom.getLeftName(), mol);
            }
            if (sgroupAtom.getRightName() != null && !mol.getName().equals(sgroupAtom.getRightName())) {
                abbrevGroups.put(sgroupAtom.getRightName(), mol);
            }
        }
        return abbrevGroups;
    }

    private void performClearStereo(Molecule mol, int csact) {
        // A 3D molecule is set to dimension 0 before any flag is handled, while 2D molecules keep
        // their dimension.
        if (mol.getDim() == 3) {
            mol.setDim(0);
        }
        // The flags form a bit set, so any mix of chirality, double-bond and wavy-single-bond
        // clearing can run in one task, always in this order.
        if ((csact & StandardizerData.CLEARSTEREO_CHIRALITY) != 0) {
            clearTetrahedralStereo(mol);
        }
        if ((csact & StandardizerData.CLEARSTEREO_DOUBLEBOND) != 0) {
            clearDoubleBondStereo(mol);
        }
        if ((csact & StandardizerData.CLEARSTEREO_SINGLE_UP_OR_DOWN_BOND) != 0) {
            clearSingleUpOrDownBonds(mol);
        }
    }

    /**
     * Clears tetrahedral stereo information from the given molecule. This
     * method also resets the stereo group type of the atoms.
     */
    private static void clearTetrahedralStereo(Molecule mol) {
        // clear parities
        mol.setParity(new int[mol.getAtomCount()], false);
        // reset enhanced stereo based on tetrahedral parities
        for (int i = 0; i < mol.getAtomCount(); i++) {
            // Parities were already zeroed above; this loop drops the enhanced-stereo group mark
            // from every atom as well.
            mol.getAtom(i).setStereoGroupType(MolAtom.STGRP_NONE);
        }
    }

    private static boolean hasConnectedDoubleBond(MolAtom atom) {
        for (int i = 0; i < atom.getBondCount(); i++) {
            if (atom.getBond(i).getType() == 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the up-or-down flags of single bonds whose first atom has no
     * double bond.
     */
    private static void clearSingleUpOrDownBonds(Molecule mol) {
        for (int i = 0; i < mol.getBondCount(); i++) {
            MolBond bond = mol.getBond(i);
            // Only single bonds whose first-stereo bits equal the wavy value are candidates. Only
            // node1 is checked for a double bond.
            if (bond.getType() == 1 && (bond.getFlags() & MolBond.STEREO1_MASK) == MolBond.WAVY) {
                if (!hasConnectedDoubleBond((MolAtom) bond.getNode1())) {
                    bond.setFlags(0, MolBond.STEREO1_MASK);
                }
            }
        }
    }

    /**
     * Clears double-bond stereo information from the given molecule.
     */
    private static void clearDoubleBondStereo(Molecule mol) {
        // A double bond is a candidate when either end is in a ring or canBeCT allows cis/trans.
        // Its stereo is cleared when set, or when a ring end's partner can be a cis/trans node.
        boolean cleared = false;
        // generate ring atom set
        BitSet ringAtomSet = generateRingAtomSet(mol);
        // The connection and bond tables are read once before the loop. The loop only changes
        // flags, so they stay valid.
        int[][] ctab = mol.getCtab();
        int[][] btab = mol.getBtab();
        for (int j = mol.getBondCount() - 1; j >= 0; j--) {
            MolBond bond = mol.getBond(j);
            if (bond.getType() == 2) {
                MolAtom atom1 = bond.getAtom1();
                MolAtom atom2 = bond.getAtom2();
                int index1 = mol.indexOf(atom1);
                int index2 = mol.indexOf(atom2);
                // check whether at least one atom is a ring atom or
                // the bond can be a cis/trans bond
                if (ringAtomSet.get(index1) || ringAtomSet.get(index2) ||
                        mol.canBeCT(index1, index2)) {
                    MolAtom ctAtom1 = bond.getCTAtom1();
                    MolAtom ctAtom4 = bond.getCTAtom4();
                    // Without both reference atoms there is no cis/trans frame, and the bond is
                    // skipped.
                    if (ctAtom1 != null && ctAtom4 != null) {
                        int stereo = mol.getStereo2(bond, ctAtom1, ctAtom4, true);
                        // clear if the bond has stereo or can be a cis/trans ring double bond
                        if (stereo != 0 ||
                                (ringAtomSet.get(index1) && canBeCTNode(atom2, ctab[index2], btab[index2], index1, mol)) ||
                                (ringAtomSet.get(index2) && canBeCTNode(atom1, ctab[index1], btab[index1], index2, mol))) {
                            // Stereo flags are rewritten relative to the same two reference atoms
                            // the stereo was read with.
                            bond.setStereo2Flags(ctAtom1, ctAtom4, 192);
                            cleared = true;
                        }
                    }
                }
            }
        }
        // After at least one change, molecules with coordinates get the wiggly cis/trans bond
        // marks. 0D molecules are left without them.
        if (cleared && mol.getDim() != 0) {
            CleanUtil.setCTWigglyBond(mol);
        }
    }

    /**
     * Generates the ring atom set from the given molecule.
     */
    private static BitSet generateRingAtomSet(Molecule mol) {
        // Union of the atoms of every ring in the SSSR, as a bit set indexed by atom index.
        int[][] sssr = mol.getSSSR();
        BitSet set = new BitSet(mol.getAtomCount());
        for (int i = sssr.length - 1; i >= 0; i--) {
            int[] ring = sssr[i];
            for (int j = ring.length - 1; j >= 0; j--) {
                set.set(ring[j]);
            }
        }
        return set;
    }

    /**
     * Returns whether the given atom can be a cis/trans node of a double bond
     * to the excluded neighbour.
     *
     * @param atom             the atom to check
     * @param neighbourIndices the neighbour atom indices of the atom
     * @param bondIndices      the bond indices of the atom
     * @param excludedIndex    the index of the other double bond atom
     * @param graph            the molecule
     * @return true if the other ligands are single-like bonds with
     *         different graph invariants
     */
    private static boolean canBeCTNode(MolAtom atom, int[] neighbourIndices, int[] bondIndices, int excludedIndex, MoleculeGraph graph) {
        // number of single-like ligands
        int nSingles = 0;
        // btab rows are indexed by the neighbour's atom index, so bondIndices[ligandIndex] is the
        // bond to that neighbour. Any other ligand whose bond type is outside the accepted set
        // rules the atom out.
        for (int i = 0; i < neighbourIndices.length; i++) {
            int ligandIndex = neighbourIndices[i];
            if (ligandIndex != excludedIndex) {
                int bondType = graph.getBond(bondIndices[ligandIndex]).getType();
                if (bondType != 0 && bondType != 1
                        && bondType != 4 && bondType != 6) {
                    return false;
                }
                nSingles++;
            }
        }
        // a single ligand counts as two (implicit hydrogen)
        if (nSingles == 1) {
            nSingles = 2;
        }
        // Zero or three or more counted ligands return false. Exactly one ligand has no partner to
        // compare with, so it passes.
        if (nSingles == 2) {
            int[] g = new int[graph.getAtomCount()];
            graph.getGrinv(g);
            // Each pair of other ligands is compared by graph invariant. Example: ligands a and b
            // with g[a] == g[b] are equivalent, so no cis/trans difference exists and the result
            // is false.
            for (int i = 1; i < neighbourIndices.length; i++) {
                int ligandIndex = neighbourIndices[i];
                if (ligandIndex != excludedIndex) {
                    for (int j = 0; j < i; j++) {
                        int otherIndex = neighbourIndices[j];
                        if (otherIndex != excludedIndex) {
                            if (g[neighbourIndices[i]] == g[neighbourIndices[j]]) {
                                return false;
                            }
                        }
                    }
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Clearing always drops the absolute flag. Setting raises it only when ReactionUtil finds
     * stereo relevant and otherwise also drops it.
     */
    private void performAbsoluteStereo(Molecule mol, int act) {
        switch (act) {
            case StandardizerData.ABSOLUTESTEREO_CLEAR:
                mol.setAbsStereo(false);
                break;
            case StandardizerData.ABSOLUTESTEREO_SET:
                if (ReactionUtil.isAbsoluteStereoRelevant(mol)) {
                    mol.setAbsStereo(true);
                } else {
                    mol.setAbsStereo(false);
                }
                break;
            default:
                break;
        }
    }

    private void performConvertToEnhancedStereo(Molecule mol, int flags) {
        // absolute molecules or forced conversion
        if (mol.isAbsStereo() || (flags & StandardizerData.ENHANCEDSTEREO_ABS) != 0) {
            // Checks run in order: absolute stereo or the forced flag first, then AND, then OR.
            // With none of these the molecule is left unchanged.
            EnhStereoConverter.convert(mol, true);
        } else if ((flags & StandardizerData.ENHANCEDSTEREO_AND) != 0) {
            EnhStereoConverter.convert(mol, false, MolAtom.STGRP_AND);
        } else if ((flags & StandardizerData.ENHANCEDSTEREO_OR) != 0) {
            EnhStereoConverter.convert(mol, false, MolAtom.STGRP_OR);
        }
    }

    private void performWedgeClean(Molecule mol) {
        mol.stereoClean();
    }

    private void performConvertWedgeInterpretation(Molecule mol) {
        // retrieve parities with the current wedge interpretation
        mol.useOnlyFirstAtomInStereoCalculation(false);
        // Parities must be read while the current wedge interpretation is still active. The order
        // of these two phases is what converts the wedges.
        int[] parities = new int[mol.getAtomCount()];
        for (int i = 0; i < parities.length; ++i) {
            parities[i] = mol.getParity(i);
        }
        // set the parities using the first atom interpretation
        mol.useOnlyFirstAtomInStereoCalculation(true);
        // Writing the same parities back under first-atom-only interpretation redraws the wedges
        // so the stereo stays the same.
        mol.setParity(parities, false);
    }

    private void performConvertDoubleBonds(Molecule mol, int act) {
        // 0D molecules get 2D coordinates first, because the bond marks below are drawn from
        // coordinates.
        if (mol.getDim() == 0) {
            mol.clean(2, null);
        }
        switch (act) {
            case StandardizerData.CONVERTDOUBLEBONDS_WIGGLY:
                CleanUtil.setCTWigglyBond(mol);
                break;
            case StandardizerData.CONVERTDOUBLEBONDS_CROSSED:
                CleanUtil.setCTCrossedBond(mol);
                break;
            default:
                break;
        }
    }

    /**
     * When multiplicity of reaction components is not one, this operation
     * will add more copies of the components. Data Sgroups attached to the
     * components define multiplicity.
     */
    private void performReactionExpand(RxnMolecule rxmol, String field) throws StandardizerException {
        // Multiplicities are kept as fractions and then turned into whole copy counts. Components
        // without a matching data Sgroup count as 1.
        Molecule parent = (Molecule) rxmol.getParent();
        DataSgroup[] dgroups = getDataSgroups(rxmol, field);
        if (dgroups.length == 0) {
            return;
        }
        if (this.numberUtil == null) {
            this.numberUtil = new NumberUtil();
        }
        // find multiplicity of each component
        int[][] coefficients = new int[rxmol.getReactantCount() + rxmol.getProductCount() + rxmol.getAgentCount()][];
        // k walks the components in the same order as the copy loop below, by kind and then by
        // component from last to first, so coefficients[k] and multiplicities[k] refer to the same
        // component.
        int k = 0;
        for (int i = 0; i < 3; ++i) {
            for (int j = rxmol.getComponentCount(i) - 1; j >= 0; --j) {
                Molecule structure = rxmol.getComponent(i, j);
                for (int t = 0; t < dgroups.length; ++t) {
                    // A data Sgroup that covers the whole component gives that component's
                    // fraction and is then ungrouped from the parent, so it is not applied again.
                    if (outerDataSgroup(dgroups[t], structure)) {
                        coefficients[k] = findFraction(dgroups[t].getData());
                        parent.ungroupSgroup(dgroups[t]);
                        break;
                    }
                }
                // expand those components that have data Sgroup inside
                int[] factor = performExpand(structure, field);
                // The inner factor [denominator, gcd] turns the fraction into fraction × gcd /
                // denominator. Example: no outer group and an inner factor [2,1] give coefficient
                // [1,2].
                if (coefficients[k] != null) {
                    coefficients[k][0] *= factor[1];
                    coefficients[k][1] *= factor[0];
                } else {
                    coefficients[k] = new int[]{factor[1], factor[0]};
                }
                ++k;
            }
        }
        int[] multiplicities = new int[coefficients.length];
        // Example: coefficients [1,2] and [3,4] give multiplicities [2,3].
        calcMultiplicities(multiplicities, coefficients);
        boolean allOnes = true;
        for (int i = 0; i < multiplicities.length; i++) {
            if (multiplicities[i] != 1) {
                allOnes = false;
                break;
            }
        }
        // All ones means no copies are needed, so the reaction is left as it is.
        if (allOnes) {
            return;
        }
        // expand all components if multiplicity is not one
        k = 0;
        for (int i = 0; i < 3; ++i) {
            for (int j = rxmol.getComponentCount(i) - 1; j >= 0; --j) {
                Molecule structure = rxmol.getComponent(i, j);
                int multiplicity = multiplicities[k++];
                // --multiplicity > 0 adds multiplicity − 1 clones, so 3 gives two copies beside
                // the original. Zero adds nothing and removes nothing.
                while (--multiplicity > 0) {
                    rxmol.addComponent((Molecule) structure.clone(), i);
                }
            }
        }
        // Structures are rebuilt after the components change. Every node then counts as changed
        // for a later partial clean.
        rxmol.rebuildStructures();
        if (this.changedAtomSet != null) {
            this.changedAtomSet.addAll(rxmol.getNodeVector());
        }
    }

    private void performMapReaction(RxnMolecule rxnmol) throws StandardizerException {
        if (this.autoMapper == null) {
            this.autoMapper = new AutoMapper();
        }
        // The auto mapper's style is set before every mapping. A failure is rethrown with the
        // reaction as SMILES to identify it.
        this.autoMapper.setMappingStyle(2);
        try {
            this.autoMapper.map(rxnmol);
        } catch (AutoMapperException e) {
            throw new StandardizerException("Unable to map reaction: " + rxnmol.toFormat("smiles"), e);
        }
    }

    /**
     * Atom map 0 is written on every atom.
     */
    private void performUnmapAtoms(Molecule mol) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            mol.getAtom(i).setAtomMap(0);
        }
    }

    /**
     * A data Sgroup belongs to the whole component only when it has exactly the component's atom
     * count and every one of its atoms has that component as parent.
     */
    private static boolean outerDataSgroup(DataSgroup dgroup, Molecule mol) {
        if (dgroup.getAtomCount() != mol.getAtomCount()) {
            return false;
        }
        for (int i = dgroup.getAtomCount() - 1; i >= 0; --i) {
            if (dgroup.getAtom(i).getParent() != mol) {
                return false;
            }
        }
        return true;
    }

    /**
     * When multiplicity of specific part of the molecule is not one, this
     * operation will add more copies of that molecule part. Data Sgroup
     * attached to that molecule part defines multiplicity.
     */
    private int[] performExpand(Molecule mol, String field) throws StandardizerException {
        // With no matching data Sgroups, the result is the neutral factor [1,1] and the molecule
        // is left unchanged.
        DataSgroup[] dgroups = getDataSgroups(mol, field);
        if (dgroups.length == 0) {
            return new int[]{1, 1};
        }
        if (this.numberUtil == null) {
            this.numberUtil = new NumberUtil();
        }
        // find parts of the molecule connected to data Sgroup
        SelectionMolecule[] parts = findParts(mol, dgroups);
        // find multiplicity of each part
        int mcount = parts[dgroups.length].isEmpty() ? dgroups.length : dgroups.length + 1;
        // Each part covered by a data Sgroup takes that group's fraction. The last, uncovered part
        // exists only if non-empty and is fixed at 1/1.
        int[][] coefficients = new int[mcount][];
        for (int i = 0; i < dgroups.length; ++i) {
            coefficients[i] = findFraction(dgroups[i].getData());
        }
        // parts without data Sgroup have multiplicity one
        if (mcount == dgroups.length + 1) {
            coefficients[dgroups.length] = new int[]{1, 1};
        }
        int[] multiplicities = new int[mcount];
        int[] factor = calcMultiplicities(multiplicities, coefficients);
        // expand parts of the molecule which have more than one multiplicity
        CGraph newpart = mol.newInstance();
        // All copies are collected in one new graph, and clones are taken before the data Sgroups
        // are ungrouped.
        for (int i = 0; i < multiplicities.length; ++i) {
            int multiplicity = multiplicities[i];
            while (--multiplicity > 0) {
                newpart.fuse((CGraph) parts[i].clone());
            }
        }
        for (int i = 0; i < dgroups.length; ++i) {
            mol.ungroupSgroup(dgroups[i]);
        }
        // Fusing the copies in afterward puts them in the changed set, so a partial clean places
        // them and leaves the originals fixed.
        mol.fuse(newpart);
        if (this.changedAtomSet != null) {
            this.changedAtomSet.addAll(newpart.getNodeVector());
        }
        return factor;
    }

    private static DataSgroup[] getDataSgroups(Molecule mol, String field) {
        // Collects Sgroups of type 10 as data Sgroups whose field name equals field, or all of
        // them when field is null.
        int count = mol.getSgroupCount();
        ArrayList dgroupList = new ArrayList(count);
        for (int i = 0; i < count; ++i) {
            Sgroup sgroup = mol.getSgroup(i);
            if (sgroup.getType() == 10 &&
                    (field == null || field.equals(((DataSgroup) sgroup).getFieldName()))) {
                dgroupList.add(sgroup);
            }
        }
        DataSgroup[] dgroups = new DataSgroup[dgroupList.size()];
        dgroupList.toArray(dgroups);
        return dgroups;
    }

    /**
     * Find parts of the molecule connected to the given data Sgroups.
     * 1. array parts.length == dgroups.length + 1
     * 2. parts[i] (0 <= i <  dgroups.length) contains the fragments of the
     *    dgroups[i] data Sgroup atoms
     * 3. parts[dgroups.length] contains all other fragments which are not
     *    covered by the data Sgroups
     */
    private static SelectionMolecule[] findParts(Molecule mol, DataSgroup[] dgroups) {
        int dcount = dgroups.length;
        // collect fragids
        int[] fragids = mol.getFragIds();
        // The fragment array is sized by atom count as a bound on fragment ids. Every entry starts
        // at dcount, the index of the uncovered part.
        int[] fragid2dgroup = new int[fragids.length];
        // initialize fragid2dgroup to outer state
        Arrays.fill(fragid2dgroup, dcount);
        SelectionMolecule[] parts = new SelectionMolecule[dcount + 1];
        for (int i = 0; i < dcount; i++) {
            parts[i] = new SelectionMolecule();
            DataSgroup dgroup = dgroups[i];
            for (int j = dgroup.getAtomCount() - 1; j >= 0; --j) {
                MolAtom atom = dgroup.getAtom(j);
                int index = mol.indexOf(atom);
                int fragid = fragids[index];
                // do not search identical fragments
                if (fragid2dgroup[fragid] != i) {
                    // The check against i finds each fragment once per data Sgroup. A fragment
                    // reached by two data Sgroups ends up in both parts and is left marked with
                    // the later one.
                    mol.findFrag(index, parts[i]);
                    fragid2dgroup[fragid] = i;
                }
            }
        }
        // collect all other parts
        parts[dcount] = new SelectionMolecule();
        // Fragments no data Sgroup reached are gathered into the last part.
        for (int fragid = 0; fragid < fragid2dgroup.length; fragid++) {
            if (fragid2dgroup[fragid] == dcount) {
                mol.findFragById(fragid, parts[dcount]);
            }
        }
        return parts;
    }

    private int[] findFraction(String data) throws StandardizerException {
        // A missing value counts as multiplicity 1/1.
        if (data == null) {
            return new int[]{1, 1};
        }
        try {
            // Example: "3/2" gives [3,2], and "3/0" is rejected. Values without a slash go to the
            // number helper, which must already exist; both callers create it before the first
            // call.
            int k = data.indexOf("/");
            if (k != -1) {
                int numerator = Integer.parseInt(data.substring(0, k).trim());
                int denominator = Integer.parseInt(data.substring(k + 1).trim());
                if (denominator == 0) {
                    throw new StandardizerException("Expand: attached data format error: " + data);
                }
                return new int[]{numerator, denominator};
            } else {
                double value = Double.parseDouble(data.trim());
                return this.numberUtil.findFraction(value);
            }
        } catch (NumberFormatException e) {
            throw new StandardizerException("Expand: attached data format error: " + data, e);
        }
    }

    /**
     * Calculates multiplicities from the given coefficients. The
     * multiplication to the common denominator conserves ratio of the
     * coefficients. The method returns an auxiliary multiplicator for the
     * coefficients.
     *
     * @return [common denominator, greatest common divisor]
     */
    private int[] calcMultiplicities(int[] multiplicities, int[][] coefficients) {
        // The common denominator is the product of all denominators, and it is returned as the
        // first auxiliary value.
        int denominator = 1;
        for (int i = 0; i < coefficients.length; i++) {
            denominator *= coefficients[i][1];
        }
        for (int i = 0; i < coefficients.length; i++) {
            // Each numerator is scaled to that denominator. Example: [1,2] and [3,4] with
            // denominator 8 give [4,6].
            multiplicities[i] = coefficients[i][0] * denominator / coefficients[i][1];
        }
        // Dividing by the gcd gives the smallest whole counts with the same ratio, for example
        // [4,6] over gcd 2 gives [2,3], and the method returns [8,2].
        int gcd = NumberUtil.findGreatestCommonDivisor(multiplicities);
        for (int i = 0; i < coefficients.length; i++) {
            multiplicities[i] /= gcd;
        }
        // auxiliary multiplicators
        return new int[]{denominator, gcd};
    }

    /**
     * The plugin is created once and set to return the canonical form. A molecule refused by
     * checkMolecule is not tautomerized and is only dearomatized.
     */
    private void performTautomerize(Molecule mol) throws StandardizerException {
        if (tautomerizationPlugin == null) {
            tautomerizationPlugin = new TautomerizationPlugin();
            tautomerizationPlugin.setTakeCanonicalForm(true);
            this.tautomerizationPlugin.setLicenseEnvironment("StandardizerLicenseEnvironment");
        }
        boolean inputMoleculeRefused = false;
        try {
            // tautomerization plugin throws PluginException if the calculation cannot be run
            tautomerizationPlugin.checkMolecule(mol);
        } catch (PluginException e) {
            inputMoleculeRefused = true;
        }
        if (!inputMoleculeRefused) {
            try {
                this.tautomerizationPlugin.setMolecule(mol);
                // On success, the molecule's content is replaced by the first result structure,
                // which keeps the caller's molecule object.
                if (this.tautomerizationPlugin.run()) {
                    mol.removeAll();
                    mol.fuse(tautomerizationPlugin.getStructure(0));
                }
            } catch (PluginException e) {
                throw new StandardizerException(e);
            }
        }
        // the result is always dearomatized
        mol.dearomatize();
    }

    /**
     * Built the same way as tautomerization, only with the resonance plugin.
     */
    private void performMesomerize(Molecule mol) throws StandardizerException {
        if (resonancePlugin == null) {
            resonancePlugin = new ResonancePlugin();
            this.resonancePlugin.setLicenseEnvironment("StandardizerLicenseEnvironment");
            this.resonancePlugin.setTakeCanonicalForm(true);
        }
        boolean inputMoleculeRefused = false;
        try {
            // resonance plugin throws PluginException if the calculation cannot be run
            resonancePlugin.checkMolecule(mol);
        } catch (PluginException e) {
            inputMoleculeRefused = true;
        }
        if (!inputMoleculeRefused) {
            try {
                this.resonancePlugin.setMolecule(mol);
                if (this.resonancePlugin.run()) {
                    mol.removeAll();
                    mol.fuse(resonancePlugin.getStructure(0));
                }
            } catch (PluginException e) {
                throw new StandardizerException(e);
            }
        }
        // the result is always dearomatized
        mol.dearomatize();
    }

    private void performReaction(Molecule mol, ReactionPerformer performer) throws StandardizerException {
        // A subgraph-search reaction is applied to the whole molecule at once. Otherwise it is
        // applied fragment by fragment, and an empty molecule is left untouched.
        if (performer.getSearchAttributes().isSubgraphSearch()) {
            processReaction(mol, performer);
        } else {
            if (!mol.isEmpty()) {
                // A copy is kept only for performers without products, since only those can leave
                // every fragment empty.
                Molecule cmol = performer.getProductCount() == 0 ? (Molecule) mol.clone() : null;
                Molecule[] frags = mol.convertToFrags();
                int emptyFragCount = 0;
                for (int i = 0; i < frags.length; i++) {
                    processReaction(frags[i], performer);
                    if (cmol != null && frags[i].isEmpty()) {
                        emptyFragCount++;
                    }
                }
                // If any fragment survives, the molecule is rebuilt from all fragments, empty ones
                // included.
                if (emptyFragCount < frags.length) {
                    mol.removeAll();
                    for (int i = 0; i < frags.length; i++) {
                        mol.fuse(frags[i]);
                    }
                } else {
                    // When every fragment was emptied, the first fragment of the saved copy is
                    // restored, so the molecule never ends up empty. Every remaining atom then
                    // counts as changed.
                    cmol.findFrag(0, frags[0]);
                    mol.removeAll();
                    mol.fuse(frags[0]);
                    if (this.changedAtomSet != null) {
                        // update the changed atom set, keeping the same set instance
                        this.changedAtomSet.clear();
                        this.changedAtomSet.addAll(Arrays.asList(mol.getAtomArray()));
                    }
                }
            }
        }
    }

    /**
     * The performer gets the molecule as its reactant and changes it in place, and a
     * ReactionException is wrapped.
     */
    private void processReaction(Molecule mol, ReactionPerformer performer) throws StandardizerException {
        try {
            performer.setReactant(mol);
            performer.react();
        } catch (ReactionException e) {
            throw new StandardizerException(e);
        }
    }

    private void standardizeReaction(RxnMolecule rxmol, int type) throws SearchException, LicenseException {
        for (int i = 0; i < this.stdata.length; ++i) {
            // Only active tasks of the requested type run here. Type 11 maps the reaction, and
            // type 8 expands it by multiplicity.
            if (this.stdata[i].type == type && isActiveTask(this.stdata[i])) {
                long grinvCC = rxmol.getGrinvCC();
                if (stdata[i].type == 11) {
                    checkLicense(this.stdata[i].type);
                    performMapReaction(rxmol);
                } else if (stdata[i].type == 8) {
                    checkLicense(this.stdata[i].type);
                    performReactionExpand(rxmol, this.stdata[i].datafield);
                }
                // A task counts as applied only if getGrinvCC differs before and after it.
                if (grinvCC != rxmol.getGrinvCC()) {
                    this.appliedTask[i] = true;
                }
            }
        }
    }

    private void standardizeRgMolecule(RgMolecule rgmol, int type) throws SearchException, LicenseException {
        for (int i = 0; i < this.stdata.length; ++i) {
            if (this.stdata[i].type == type && isActiveTask(this.stdata[i])) {
                long grinvCC = rgmol.getGrinvCC();
                // Type 20 tasks, and type 2 tasks with rmethod 5, reduce the structure to its
                // root.
                if (stdata[i].type == 20 ||
                        (stdata[i].type == 2 && stdata[i].rmethod == 5)) {
                    checkLicense(this.stdata[i].type);
                    performKeepRoot(rgmol);
                }
                if (grinvCC != rgmol.getGrinvCC()) {
                    this.appliedTask[i] = true;
                }
            }
        }
    }

    private void standardizeComponent(Molecule mol) throws SearchException, LicenseException {
        for (int i = 0; i < this.stdata.length; ++i) {
            // Every active task runs in configuration order. Task types handled only at reaction
            // or R-group level match no branch here and so change nothing.
            if (isActiveTask(this.stdata[i])) {
                long grinvCC = mol.getGrinvCC();
                // The license is checked before each task, except for the types checkLicense(int)
                // lets through.
                checkLicense(this.stdata[i].type);
                if (stdata[i].performer == null) {
                    if (stdata[i].type == StandardizerData.ACTION) {
                        performAction(mol, this.stdata[i].data);
                    } else if (stdata[i].type == StandardizerData.REMOVAL) {
                        performRemoval(mol, this.stdata[i].rmethod, this.stdata[i].rmeasure);
                    } else if (stdata[i].type == StandardizerData.CLEAN) {
                        performClean(mol, this.stdata[i].dim, this.stdata[i].cleantype, this.stdata[i].getTBCleaner());
                    } else if (stdata[i].type == StandardizerData.IMPLH) {
                        performImplH(mol, this.stdata[i].flags);
                    } else if (stdata[i].type == StandardizerData.SGROUPS) {
                        performSgroups(mol, this.stdata[i].flags, this.stdata[i].sgroups);
                    } else if (stdata[i].type == StandardizerData.CLEARSTEREO) {
                        performClearStereo(mol, this.stdata[i].flags);
                    } else if (stdata[i].type == StandardizerData.ABSOLUTESTEREO) {
                        performAbsoluteStereo(mol, this.stdata[i].flags);
                    } else if (stdata[i].type == StandardizerData.EXPAND) {
                        performExpand(mol, this.stdata[i].datafield);
                    } else if (stdata[i].type == StandardizerData.TAUTOMERIZE) {
                        performTautomerize(mol);
                    } else if (stdata[i].type == StandardizerData.MESOMERIZE) {
                        performMesomerize(mol);
                    } else if (stdata[i].type == StandardizerData.UNMAPATOMS) {
                        performUnmapAtoms(mol);
                    } else if (stdata[i].type == StandardizerData.CONVERTDOUBLEBONDS) {
                        performConvertDoubleBonds(mol, this.stdata[i].flags);
                    } else if (stdata[i].type == StandardizerData.WEDGECLEAN) {
                        performWedgeClean(mol);
                    } else if (stdata[i].type == StandardizerData.CONVERTWEDGEINTERPRETATION) {
                        performConvertWedgeInterpretation(mol);
                    } else if (stdata[i].type == StandardizerData.NEUTRALIZE) {
                        // Neutralization is skipped for reaction components, so charges in
                        // reactions stay as drawn.
                        if (!isReaction) { // short circuit for reactions
                            performNeutralize(mol);
                        }
                    } else if (stdata[i].type == StandardizerData.CLEARISOTOPES) {
                        performClearIsotopes(mol);
                    } else if (stdata[i].type == StandardizerData.ALIASTOGROUP) {
                        performAliasToGroup(mol);
                    } else if (stdata[i].type == StandardizerData.ALIASTOATOM) {
                        performAliasToAtom(mol);
                    } else if (stdata[i].type == StandardizerData.ENHANCEDSTEREO) {
                        performConvertToEnhancedStereo(mol, this.stdata[i].flags);
                    }
                } else {
                    // Reaction tasks carry their own performer and go through performReaction
                    // instead of the type switch.
                    performReaction(mol, this.stdata[i].performer);
                }
                if (grinvCC != mol.getGrinvCC()) {
                    this.appliedTask[i] = true;
                }
            }
        }
        // The final clean always runs last for each component, and its applied flag uses the extra
        // slot.
        if (this.cldata != null) {
            long grinvCC = mol.getGrinvCC();
            performClean(mol, this.cldata.dim, this.cldata.cleantype, this.cldata.getTBCleaner());
            if (grinvCC != mol.getGrinvCC()) {
                this.appliedTask[this.stdata.length] = true;
            }
        }
    }

    private void checkLicense(int type) {
        // action, implicit hydrogen, wedge clean and wedge interpretation tasks are free
        if (type != 1 && type != 4
                && type != 14 && type != 15) {
            // The handler's message is rethrown with the hint listing the tasks that need no
            // license.
            try {
                checkLicense();
            } catch (LicenseException e) {
                throw new LicenseException(e.getMessage() + lineSep + lineSep + LICENSE_MSG);
            }
        }
    }

    /**
     * Standardize the given molecule.
     *
     * @param mol a single molecule
     * @return the standardized structure. The operation returns the same
     *         molecule
     * @throws SearchException
     */
    public Molecule standardize(Molecule mol) throws SearchException, LicenseException {
        // Input atoms are captured before any task runs, so setAtomIndexData can later follow them
        // by identity.
        MolAtom[] oldAtoms = this.atomIndexQuery ? mol.getAtomArray() : null;
        Arrays.fill(this.appliedTask, false);
        RxnMolecule rxmol = RxnMolecule.getReaction(mol);
        // A molecule for which RxnMolecule.getReaction finds a reaction takes the reaction path,
        // unless it is an R-group structure with R-groups, which is checked first.
        this.isReaction = rxmol != null;
        RgMolecule rgmol = (mol instanceof RgMolecule && ((RgMolecule) mol).getRgroupCount() > 0) ? (RgMolecule) mol : null;
        // R-group tasks run on the whole structure first. The root then goes through the full
        // standardize method, and each R-group member goes through standardizeComponent.
        if (rgmol != null) {
            standardizeRgMolecule(rgmol, 2);
            standardizeRgMolecule(rgmol, 20);
            standardize(rgmol.getRoot());
            for (int i = rgmol.getRgroupCount() - 1; i >= 0; --i) {
                for (int j = rgmol.getRgroupMemberCount(i) - 1; j >= 0; --j) {
                    standardizeComponent(rgmol.getRgroupMember(i, j));
                }
            }
        } else if (rxmol != null) {
            // Expansion by multiplicity runs first, then products and reactants are standardized
            // from last to first, and mapping runs last, after the atoms have settled.
            standardizeReaction(rxmol, 8);
            // product standardization
            for (int i = rxmol.getProductCount() - 1; i >= 0; --i) {
                standardizeComponent(rxmol.getProduct(i));
            }
            // reactant standardization
            for (int i = rxmol.getReactantCount() - 1; i >= 0; --i) {
                standardizeComponent(rxmol.getReactant(i));
            }
            standardizeReaction(rxmol, 11);
        } else {
            standardizeComponent(mol);
        }
        // rearrange the components of modified reactions and R-group
        // structures if a clean was performed last
        boolean modified = false;
        // Example: only the final-clean slot set still counts as modified.
        for (int i = 0; i < this.appliedTask.length; ++i) {
            modified |= this.appliedTask[i];
        }
        // Modified reactions and R-group structures are laid out again when a clean ran last,
        // since a clean positions each component on its own.
        if (modified &&
                (rxmol != null || rgmol != null) &&
                (this.cldata != null || isLastTaskClean())) {
            CleanUtil.arrangeComponents(mol);
        }
        // Cleared, not replaced, so the next run starts empty while the performers keep the same
        // set.
        if (this.changedAtomSet != null) {
            this.changedAtomSet.clear();
        }
        // Maps are built last so they reflect every removal and addition made by the tasks.
        if (this.atomIndexQuery) {
            setAtomIndexData(mol, oldAtoms);
        }
        return mol;
    }

    public void standardize(Molecule[] mols) throws SearchException, LicenseException {
        // Index maps hold data for one molecule only. A one-element array is still allowed.
        if (this.atomIndexQuery && mols.length > 1) {
            throw new StandardizerException("Atom index query is only available for a single molecule at a time.");
        }
        for (int i = 0; i < mols.length; ++i) {
            standardize(mols[i]);
        }
    }

    /**
     * Return indexes of applied tasks.
     *
     * @return the array of indexes
     */
    public int[] getAppliedTaskIndexes() {
        // Two passes: count the set flags, then fill an array of exactly that size. The last
        // possible index, stdata.length, is the final clean.
        int count = 0;
        for (int i = 0; i < this.appliedTask.length; ++i) {
            if (appliedTask[i]) {
                count++;
            }
        }
        int[] indexes = new int[count];
        count = 0;
        for (int i = 0; i < this.appliedTask.length; ++i) {
            if (appliedTask[i]) {
                indexes[count++] = i;
            }
        }
        return indexes;
    }

    /**
     * Return IDs of applied tasks.
     *
     * @return the array of IDs
     */
    public String[] getAppliedTaskIDs() {
        int[] indexes = getAppliedTaskIndexes();
        String[] ids = new String[indexes.length];
        for (int i = 0; i < indexes.length; ++i) {
            // An index past the configured tasks can only be the final-clean slot, so it reports
            // cldata's id, FINAL_CLEAN_ID.
            ids[i] = indexes[i] < this.stdata.length ? this.stdata[indexes[i]].id : this.cldata.id;
        }
        return ids;
    }

    /**
     * Returns if no standardization tasks are provided or the last one is a clean.
     *
     * @return true if no standardization tasks are provided or the last one is a clean.
     */
    public boolean isLastTaskClean() {
        // An empty task list counts as true. Group filters and inactive tasks are not considered,
        // only the last configured record.
        return this.stdata.length == 0 || (stdata[this.stdata.length - 1].type == StandardizerData.CLEAN);
    }
}
