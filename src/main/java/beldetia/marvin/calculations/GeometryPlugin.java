package beldetia.marvin.calculations;

import beldetia.calculations.Geometry;
import beldetia.calculations.HBondViewer;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.Molecule;
import beldetia.util.StringUtil;

import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Wrapper class for {@link Geometry}.
 * Calculate dreiding energy, distance, angle, dihedral, hindrance,
 * min/max area, and min/max radius.
 * Distance, angle, dihedral and hindrance calculations are based on the
 * lowest energy conformer.
 * Lowest energy conformer calculation is performed only if the molecule
 * is in 2D format (or the plugin option is set accordingly).
 */
public class GeometryPlugin extends CalculatorPlugin {

    /**
     * Names accepted by checkType for each token of the "type" parameter; order matches the
     * default types array.
     */
    private static String[] TYPE_RANGE = {"dreidingenergy", "distance", "angle", "dihedral",
            "hindrance", "minimalprojectionarea", "maximalprojectionarea", "minimalprojectionradius",
            "maximalprojectionradius"};

    /**
     * Default selection is all nine types; setParameters replaces the whole array only when a
     * "type" property is present. getResultTypes returns it, and getResultMolecule and
     * getResultMolecules iterate it.
     */
    private Object[] types = {"dreidingenergy", "distance", "angle", "dihedral",
            "hindrance", "minimalprojectionarea", "maximalprojectionarea", "minimalprojectionradius",
            "maximalprojectionradius"};

    /**
     * The dreiding energy is stored in kcal/mol.
     * It is multiplied with this num to display it in kJ/mol.
     */
    private static final double CALORIE_TO_JOULE = 4.184;

    /**
     * getRemark returns this only when types is null or empty.
     */
    private static final String NO_TYPE_SELECTED_REMARK = "No calculation type selected in the options dialog.";
    /**
     * Static, so a failure message set by one plugin instance is seen by every other instance.
     */
    private static String warningmsg = "";

    private Geometry geometry = null;
    /**
     * Compared with equals in run, so "if2D" and "always" match only with exactly this case; any
     * other value uses the input geometry.
     */
    private String calculateForLEConformer = "if2D";
    private boolean calculateEnergy = true;
    private boolean calculateMoleculeProjection = true;
    private int[] atoms;
    private HBondViewer hbondViewer = null;
    private boolean hbondCalculationSelected = false;
    private int numberOfHBonds = 0;
    /**
     * Indexes of the donor and acceptor atoms that form the hydrogen bonds
     */
    private int[][] hbondDAAtomIndexes = null;
    private boolean molHasHBonds = false;
    /**
     * True selects kcal/mol output for the dreiding energy, false selects kJ/mol.
     */
    private boolean isDefaultEnergyUnit = true;

    public GeometryPlugin() {
        geometry = new Geometry();
        hbondViewer = new HBondViewer();
    }

    private void checkLicense() throws LicenseException {
        if ("SingleModeLicenseEnvironment".equals(licenseEnvironment)) {
            return;
        }
        LicenseHandler.getInstance().checkLicense(getProductName(), licenseEnvironment);
    }

    public String getProductName() {
        return "Geometry Plugin Group";
    }

    /**
     * Set plugin options.
     * Types can be listed in the type parameter separated by comma.
     * The possible types are dreidingenergy, distance, angle, dihedral,
     * hindrance, minimalprojectionarea, maximalprojectionarea,
     * minimalprojectionradius, maximalprojectionradius.
     * Distance, angle or dihedral types require list of atoms.
     */
    public void setParameters(Properties params) throws PluginException {
        // When absent, the previous types array and the calculation flags stay as they were.
        String chtypes = params.getProperty("type");
        if (chtypes != null) {
            StringTokenizer st = new StringTokenizer(chtypes, ",");
            // StringTokenizer skips empty tokens, so "angle,,distance" gives an array of length 2
            // with no null slots.
            types = new Object[st.countTokens()];
            // The flags follow the listed types; their defaults follow the default types.
            setCalculateEnergy(false);
            setCalculateMoleculeProjections(false);
            int i = 0;
            while (st.hasMoreTokens()) {
                // Lower-cased and stripped of whitespace before checking, so " Angle " is stored
                // as "angle".
                String token = st.nextToken().toLowerCase();
                token = removeWhitespace(token);
                checkType(token, TYPE_RANGE);
                if (token.equals("dreidingenergy")) {
                    setCalculateEnergy(true);
                }
                if (token.equals("hbondcount")) {
                    setHBondCalculation(true);
                }
                if (token.equals("minimalprojectionarea") ||
                    token.equals("maximalprojectionarea") ||
                    token.equals("minimalprojectionradius") ||
                    token.equals("maximalprojectionradius")) {
                    setCalculateMoleculeProjections(true);
                }
                types[i++] = token;
            }
        }
        String pr = params.getProperty("precision");
        setDoublePrecision(pr);
        calculateForLEConformer = params.getProperty("calcforleconformer", "if2D");
        // A non-numeric "optimization" value throws NumberFormatException here, not
        // PluginException.
        setOptimization(Integer.parseInt(
                params.getProperty("optimization", "1")));
        // Any value other than "kcal/mol" (case-insensitive) switches the dreiding energy output
        // to kJ/mol.
        isDefaultEnergyUnit = params.getProperty("energyunit", "kcal/mol").equalsIgnoreCase("kcal/mol");
        setRadiusScaleFactor(Double.parseDouble(
                params.getProperty("radiusscalefactor", "1.0")));

        String atomsString = params.getProperty("atoms");
        if (atomsString != null) {
            try {
                // Expects 1-based atom numbers; setAtoms turns them into 0-based indexes.
                int[] atomsArray = StringUtil.parseInts(atomsString);
                setAtoms(atomsArray);
            } catch (NumberFormatException e) {
                throw new PluginException("Atoms are not set properly.");
            }
        }
    }



    /**
     * Set the numbers of all the atoms included in a calculation.
     * Input numbers should start with 1
     * @param atoms array containing the numbers of all the atoms included in a calculation.
     * @throws PluginException if atoms are not set properly.
     */
    private void setAtoms(int[] atoms) throws PluginException {
        // indexes are required instead of atom numbers
        for (int i=0;i<atoms.length;i++){
            // Decrements in place, so the caller's array is changed: numbers 2,5 become indexes
            // 1,4. A number of 0 or less throws after earlier elements were already decremented,
            // and this.atoms keeps its old value.
            if (--atoms[i] < 0){
                throw new PluginException("Atoms are not set properly.");
            }
        }
        this.atoms = atoms;
    }

    public void setProgressMonitor(MProgressMonitor pmon) {
        geometry.setProgressMonitor(pmon);
    }

    /**
     * Returns false.
     * Molecule should contain only one fragment.
     */
    public boolean handlesMultiFragmentMolecules() {
        // Matches checkMolecule, which rejects more than one fragment.
        return false;
    }

    /**
     * Dreiding energy calculation is defined for molecules only.
     * @throws PluginException if molecule is r-grouped, reactions or has multiple fragments.
     */
    public void checkMolecule(Molecule mol) throws PluginException {
        // The superclass checks run first; the rules below add reaction, R-group and fragment
        // limits.
        super.checkMolecule(mol);

        if (mol.isReaction()) {
            throw new PluginException(
                    "Calculation result is not defined for reactions.");
        }
        if (isRgrouped(mol)) {
            throw new PluginException(
                    "Calculation result is not defined for molecules with R-groups.");
        }
        if (mol.getFragCount() > 1) {
            throw new PluginException(
                    "Calculation result is not defined for molecules with multiple fragments.");
        }
    }

    protected void setInputMolecule(Molecule mol) throws PluginException {
        // run and all getters work on the molecule held by geometry.
        geometry.setMolecule(mol);
    }

    public void setCalculateEnergy(boolean e) {
        calculateEnergy = e;
    }

    private boolean getCalculateEnergy() {
        return calculateEnergy;
    }

    /**
     * Set option that determines when to calculate the lowest energy conformer:
     * "if2D" or "always"; any other value uses the input geometry.
     * @param condition when to calculate for the lowest energy conformer.
     */
    public void setCalculateForLEConformer(String condition) {
        // No validation: any value other than "if2D" or "always" means the input geometry is used
        // as is.
        calculateForLEConformer = condition;
    }

    /**
     * Set the type of optimization.
     * @param opt the type of optimization
     */
    public void setOptimization(int opt){
        geometry.setOptimization(opt);
    }

    /**
     * Calculate the conformer with the lowest energy.
     * @return true if the lowest energy conformer was calculated successfully
     */
    private boolean calculateLowestEnergyConformer(){
        return geometry.calculateLowestEnergyConformer();
    }

    /**
     * Get the lowest energy conformer.
     * @return the lowest energy conformer.
     */
    public Molecule getLowestEnergyConformer() {
        return geometry.getLowestEnergyConformer();
    }

    private void calculateDreidingEnergy(){
        geometry.calculateDreidingEnergy();
    }

    /**
     * Get the dreiding potential energy.
     * @return the dreiding potential energy
     */
    public double getDreidingEnergy(){
        return geometry.dreidingEnergy();
    }

    /**
     * Calculate the 3 dimensional distance between atom1 and atom2
     * in the lowest energy conformer.
     * @param atom1 index of the first atom in the molecule starting from 0.
     * @param atom2 index of the second atom in the molecule starting from 0.
     * @return the distance
     */
    public double getDistance(int atom1, int atom2){
        return geometry.distance(atom1, atom2);
    }

    /**
     * Calculate the 3 dimensional distance
     * in the lowest energy conformer.
     * @param atoms the indexes of the atoms to calculate the distance between,
     * starting from 0.
     * @return the distance
     * @throws PluginException if atoms are not set properly for distance calculation.
     */
    public double getDistance(int[] atoms) throws PluginException{
        // Exactly two indexes are required; atoms stays null when neither setParameters nor
        // getResult(Object, String) supplied any.
        if (atoms == null || atoms.length != 2){
            throw new PluginException("Atoms are not set properly for distance calculation.");
        }
        return geometry.distance(atoms[0], atoms[1]);
    }
    /**
     * Calculate angle formed by atom1,atom2 and atom3
     * in the lowest energy conformer.
     * @param atom1 index of the first atom in the molecule starting from 0.
     * @param atom2 index of the second atom in the molecule starting from 0.
     * @param atom3 index of the third atom in the molecule starting from 0.
     * @return the angle
     */
    public double getAngle(int atom1, int atom2, int atom3){
        return geometry.angle(atom1, atom2, atom3);
    }

    /**
     * Calculate the 3d angle.
     * in the lowest energy conformer.
     * @param atoms the indexes of the atoms forming the angle, starting from 0.
     * @return the angle
     * @throws PluginException if atoms are not set properly for angle calculation.
     */
    public double getAngle(int[] atoms) throws PluginException {
        // Exactly three indexes are required; the middle one is passed second to geometry.angle.
        if (atoms == null || atoms.length != 3){
            throw new PluginException("Atoms are not set properly for angle calculation.");
        }
        return geometry.angle(atoms[0], atoms[1], atoms[2]);
    }

    /**
     * Calculate dihedral formed by atom1,atom2,atom3 and atom4
     * in the lowest energy conformer.
     * @param atom1 index of the first atom in the molecule starting from 0.
     * @param atom2 index of the second atom in the molecule starting from 0.
     * @param atom3 index of the third atom in the molecule starting from 0.
     * @param atom4 index of the fourth atom in the molecule starting from 0.
     * @return the dihedral
     */
    public double getDihedral(int atom1, int atom2, int atom3, int atom4){
        return geometry.dihedral(atom1, atom2, atom3, atom4);
    }

    /**
     * Calculate the 3d dihedral.
     * @param atoms the indexes of the atoms forming the dihedral, starting from 0.
     * @return the dihedral
     * @throws PluginException if atoms are not properly set for dihedral calculaton.
     */
    public double getDihedral(int[] atoms) throws PluginException {
        // Exactly four indexes are required, passed in the given order.
        if (atoms == null || atoms.length != 4){
            throw new PluginException("Atoms are not properly set for dihedral calculaton.");
        }
        return geometry.dihedral(atoms[0], atoms[1], atoms[2], atoms[3]);
    }

    /**
     * Calculate the steric hindrance of atom.
     * in the lowest energy conformer.
     * @param atom index of the atom in the molecule starting from 0.
     * @return the hindrance
     */
    public double getStericHindrance(int atom){
        // Takes an atom index directly; the atoms array is not used for hindrance.
        return geometry.stericHindrance(atom);
    }

    /**
     * Set whether to calculate the molecule projections in the xy, yz, xz planes.
     * @param c true for calculating the projections of the molecule in 3 planes
     * and storing the minimal and maximal areas/radiuses.
     * @see #getMinimalProjectionArea()
     * @see #getMaximalProjectionArea()
     * @see #getMinimalProjectionRadius()
     * @see #getMaximalProjectionRadius()
     */
    public void setCalculateMoleculeProjections(boolean c){
        calculateMoleculeProjection = c;
    }

    /**
     * Calculate the minimal projection on xy,yz,xz planes of the molecule in lowest
     * energy conformer.
     * @return the minimal projection area.
     * @see #setRadiusScaleFactor(double)
     */
    public double getMinimalProjectionArea() {
        return geometry.getMinimalArea();
    }

    /**
     * Calculate the maximal projection on xy,yz,xz planes of the molecule in lowest
     * energy conformer.
     * @return the maximal projection area.
     * @see #setRadiusScaleFactor(double)
     */
    public double getMaximalProjectionArea() {
        return geometry.getMaximalArea();
    }

    /**
     * Calculate the minimal projection circle radius on xy,yz,xz planes of the molecule in lowest
     * energy conformer.
     * @return the minimal projection radius.
     * @see #setRadiusScaleFactor(double)
     */
    public double getMinimalProjectionRadius() {
        return geometry.getMinimalRadius();
    }

    /**
     * Calculate the maximal projection circle radius on xy,yz,xz planes of the molecule in lowest
     * energy conformer.
     * @return the maximal projection radius.
     * @see #setRadiusScaleFactor(double)
     */
    public double getMaximalProjectionRadius() {
        return geometry.getMaximalRadius();
    }

    /**
     * Set radius multiply factor.
     * @param sc  the multiply factor of the radius.
     */
    public void setRadiusScaleFactor(double sc){
        geometry.setRadiusScaleFactor(sc);
    }

    /**
     * Reads only the first conformer the viewer reports. Returns true whenever such a conformer
     * exists, even with zero bonds; hasHBonds tests the count instead.
     */
    private boolean calculateHBonds(Molecule mol) {
        // only the given structure is examined, conformers are not taken
        boolean foundHBond = false;
        // Reset so a count from an earlier molecule cannot remain when no conformer is found.
        numberOfHBonds = 0;  // reset value
        hbondViewer.setTakeConformers(false);
        hbondViewer.setMolecule(mol);
        hbondViewer.calcDACouples();
        // With no conformer, hbondDAAtomIndexes keeps its previous contents, but getHBondCount is
        // 0 so no row is read.
        if (hbondViewer.getConformerCount() == 0) {
            numberOfHBonds = 0;
        } else {
            foundHBond = true;
            numberOfHBonds = hbondViewer.getHBondCountOfConformer(0);
            // One row per bond, holding the two atom indexes of the couple in the order the viewer
            // returns them.
            hbondDAAtomIndexes = new int[numberOfHBonds][];
            for (int bi = 0; bi < numberOfHBonds; bi++) {
                hbondDAAtomIndexes[bi] = new int[2];
                hbondDAAtomIndexes[bi][0] = hbondViewer.getADCoupleOfConformer(0, bi)[0];
                hbondDAAtomIndexes[bi][1] = hbondViewer.getADCoupleOfConformer(0, bi)[1];
            }
        }
        return foundHBond;
    }

    boolean hasHBonds(){
        return numberOfHBonds != 0;
    }

    int getHBondCount(){
        return numberOfHBonds;
    }

    int[] getHBond(int bondIndex){
        // bondIndex must be in 0 to getHBondCount()-1.
        return hbondDAAtomIndexes[bondIndex];
    }

    void setHBondCalculation(boolean hb){
        hbondCalculationSelected = hb;
    }

    public boolean run() throws PluginException {
        // The license is checked on every run, before any calculation starts.
        checkLicense();
        // Lowest energy conformer when "always", or when "if2D" and the input is 0D or 2D. A 0D
        // input therefore reaches this branch and not the 0D exception below.
        if ((calculateForLEConformer.equals("if2D") &&
                (geometry.getInputMolDim() <= 2)) ||
                (calculateForLEConformer.equals("always"))){
            if (!calculateLowestEnergyConformer()){
                // Returns before projections and H-bonds are calculated; getWarningMessage reports
                // this text only while no 3D molecule exists.
                warningmsg = "Calculation failed.";
                return false;
            }
        }else{
            // On the input-geometry path only 0D is rejected; 2D and 3D inputs are used as given.
            if (geometry.getInputMolDim() == 0){
                throw new PluginException("Geometry calculation with molecule in 0 dimension format.");
            }
            // On this path the dreiding energy is calculated only when that type was selected.
            if (getCalculateEnergy()){
                calculateDreidingEnergy();
            }
        }

        // Runs after the geometry is chosen, so projections use the conformer or input geometry
        // picked above.
        if (calculateMoleculeProjection){
            geometry.calculateMoleculeProjection();
        }
        if (hbondCalculationSelected){
            molHasHBonds = calculateHBonds(geometry.get3DMolecule());
        }
        return true;
    }

    public Object getResult(Object type, int index) throws PluginException {
        String typestr = type.toString();
        if (typestr.equalsIgnoreCase("dreidingenergy")){
            // The value is in kcal/mol; kJ/mol conversion happens only in getResultMolecule.
            return new Double(getDreidingEnergy());
        }else if (typestr.equalsIgnoreCase("hbondcount")){
            return new Integer(getHBondCount());
        }else if (typestr.equalsIgnoreCase("distance")){
            // Uses the atoms last set by setParameters or getResult(Object, String).
            return new Double(getDistance(atoms));
        }else if (typestr.equalsIgnoreCase("angle")){
            return new Double(getAngle(atoms));
        }else if (typestr.equalsIgnoreCase("dihedral")){
            return new Double(getDihedral(atoms));
        }else if (typestr.equalsIgnoreCase("hindrance")){
            // index is the atom index for this per-atom type; other types ignore it.
            return new Double(getStericHindrance(index));
        }else if (typestr.equalsIgnoreCase("minimalprojectionarea")){
            return new Double(getMinimalProjectionArea());
        }else if (typestr.equalsIgnoreCase("maximalprojectionarea")){
            return new Double(getMaximalProjectionArea());
        }else if (typestr.equalsIgnoreCase("minimalprojectionradius")){
            return new Double(getMinimalProjectionRadius());
        }else if (typestr.equalsIgnoreCase("maximalprojectionradius")){
            return new Double(getMaximalProjectionRadius());
        }else{
            throw new PluginException("Unknown type: " + type);
        }
    }

    public Object getResult(Object type, String arg) throws PluginException {
        // sets the atoms array from the atom numbers in arg
        if (arg != null) {
            try {
                int[] atomsArray = StringUtil.parseInts(arg);
                setAtoms(atomsArray);
            } catch (NumberFormatException e) {
                throw new PluginException("Atoms are not set properly.");
            }
        }
        // Index 0 does not matter for per-structure types; for hindrance it selects atom 0.
        return getResult(type, 0);
    }

    public String getResultAsString(Object type, int index, Object result)
            throws PluginException {
        if (result instanceof Double) {
            double x = ((Double) result).doubleValue();
            return format(x);
        } else if (result instanceof Integer) {
            return String.valueOf(((Integer) result).intValue());
        } else if (result instanceof Molecule) {
            return ((Molecule)result).toFormat("sdf:-a");
        } else {
            throw new PluginException("Result should be a double, integer " +
            "\n or molecule object instead of: " + result);
        }
    }

    public int getResultCount(Object type) {
        // Per-atom types give one result per atom, all others a single result.
        return getResultDomain(type) == ATOM ? 
                getAtomCount() : 1;
    }

    /** <UL> 
     * <LI> 1 - per atom result
     * <LI> 2 - per struc result
     * </UL> **/
    public int getResultDomain(Object type) {
        String typestr = type.toString();
        if (typestr.equalsIgnoreCase(
                    "hindrance")) {
            // Hindrance is the only per-atom type.
            return ATOM; // per atom result
        }
        return MOLECULE;  // per struc result
    }

    public Object[] getResultTypes() {
        return types;
    }


    public String getTypeString(Object type) {
        String typestr = type.toString().toLowerCase();
        if (typestr.equals("dreidingenergy")) {
            return "Dreiding energy";
        }else if (typestr.equals("hbondcount")) {
            return "Intramolecular H bond count";
        }else if (typestr.equals("distance")) {
            return "Distance";
        }else if (typestr.equals("angle")) {
            return "Angle";
        }else if (typestr.equals("dihedral")) {
            return "Dihedral";
        }else if (typestr.equals("hindrance")) {
            return "Steric hindrance";
        }else if (typestr.equals("minimalprojectionarea")) {
            return "Minimal projection area";
        }else if (typestr.equals("maximalprojectionarea")) {
            return "Maximal projection area";
        }else if (typestr.equals("minimalprojectionradius")) {
            return "Minimal projection radius";
        }else if (typestr.equals("maximalprojectionradius")) {
            return "Maximal projection radius";
        }
        // Unrecognized names are returned unchanged as their own label.
        return type.toString();
    }


    /**
     * Get the result molecule.
     * Set the result properties of the molecule.
     * @return the result molecule, or null if it has no result properties.
     * @throws PluginException if the result is not a properly set up.
     */
    public Molecule getResultMolecule() throws PluginException {
        Molecule displayMol = geometry.get3DMolecule();
        if (displayMol == null) {
            return null;
        }
        // Cleared first so properties from an earlier call do not stay on the returned molecule.
        displayMol.clearProperties();

        for (int t = 0; t < types.length; t++) {
            Object type = types[t];
            if (getResultDomain(type) == MOLECULE) {
                Object result = getResult(type, 0);

                // Example: 10 kcal/mol is shown as 10 × 4.184 = 41.84 kJ/mol.
                if (type.toString().toLowerCase().equals("dreidingenergy")) {
                    // kJ/mol unless the default kcal/mol unit is selected
                    if (!isDefaultEnergyUnit) {
                        displayMol.setProperty(type.toString(),
                            format(getDreidingEnergy() * CALORIE_TO_JOULE) + " kJ/mol");
                    } else {
                        displayMol.setProperty(type.toString(),
                                    getResultAsString(type, 0, result) + " kcal/mol");
                    }
                } else {
                    displayMol.setProperty(type.toString(),
                            getResultAsString(type, 0, result));
                }
            }
        }
        // null when no per-structure type is selected, for example when only hindrance is chosen.
        return displayMol.getPropertyCount() > 0 ?
                displayMol : null;
    }


    /**
     * {@inheritDoc}.
     */
    public beldetia.struc.Molecule[] getResultMolecules() throws PluginException {
        ArrayList list = new ArrayList();
        Molecule mol = getResultMolecule();
        if (mol != null) {
            list.add(mol);
        }

        // Each per-atom type gets its own molecule, with results stored as atom labels.
        for (int t = 0; t < types.length; t++) {
            Object type = types[t];
            if (getResultDomain(type) == ATOM) {

                // per atom results

                mol = getDisplayMolecule();
                mol.clearProperties();
                // Empty property named after the type marks which result the atom labels hold.
                mol.setProperty(type.toString(), "");
                for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
                    Object result = getResult(type, i);
                    String label = getResultAsString(type, i, result);
                    mol.getAtom(i).setExtraLabel(label);
                }
                list.add(mol);
            }
        }

        // null rather than an empty array when there is nothing to show.
        if (list.size() == 0) {
            return null;
        }
        Molecule[] mols = new Molecule[list.size()];
        list.toArray(mols);
        return mols;
    }

    public String getRemark() {
        // The remark appears only when no type is selected.
        return types != null && types.length != 0 ? null : NO_TYPE_SELECTED_REMARK;
    }

    /**
     * Returns the warning message if no 3D molecule is available,
     * empty string otherwise.
     */
    public String getWarningMessage() {
        return geometry.get3DMolecule() == null ? warningmsg : "";
    }


    /**
     * Returns false.
     */
    public boolean isMultiThreadedRunEnabled() {
        // run and the getters share mutable fields (atoms, H-bond arrays and the static warning),
        // so runs are not done in parallel.
        return false;
    }

}
