package beldetia.marvin.calculations;

import beldetia.calculations.HuckelAnalysis;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Plugin, amely a <i>HuckelAnalysis</i> osztály segítségével Hückel-módszerrel
 * számol: E(+)/Nu(-) sorrend, lokalizációs energiák, &#960;-energia, sajátértékek,
 * sajátvektorok, orbitálok és töltéssűrűségek.
 */
public class HuckelAnalysisPlugin extends MajorMicrospeciesAccessorPlugin {
    private static final String WARNING1 = "No aromatic bonds found.";
    private static final String WARNING2 = "No delocalizable bonds found.";
    private static String[] TYPE_RANGE = { 
        "order", "order:e", "order:n", "localizationenergy", "localizationenergy:e", "localizationenergy:n", "pienergy", "eigenvalue", "eigenvector", "orbitals", "electrondensity", "pichargedensity", "chargedensity", "totalchargedensity",
    };
    private HuckelAnalysis huckelAnalysis = null;
    private Object[] types = { "order" };

    private double[] eigenValue = null;
    private double[][] eigenVector = null;
    private double[][] orbitals = null;

    public HuckelAnalysisPlugin() {
        this.huckelAnalysis = new HuckelAnalysis();
    }


    @Override
    public boolean isLicensed() {
        return LicenseHandler.getInstance().
                   isLicensed(getProductName(),licenseEnvironment);
    }

    private void checkLicense() throws LicenseException{
        if("SingleModeLicenseEnvironment".equals(licenseEnvironment)){
            return;
        }
        LicenseHandler.getInstance().
                checkLicense(getProductName(),licenseEnvironment);
    }

    @Override
    public String getProductName() {
        return "Huckel Analysis Plugin";
    }


    /**
     * A <i>setParameters</i> metódus feldolgozza a paramétereket: a számítás
     * típusát ("type"), altípusát ("subtype") és a pontosságot ("precision").
     * @param params Properties
     * @throws PluginException
     */
    @Override
    public void setParameters(Properties params) throws PluginException {
        // Lets the base class read its own parameters first; the keys parsed below are specific to
        // this plugin.
        super.setParameters(params);

        // Bit sum: 2 marks electrophilic and 1 marks nucleophilic. Both flags give 3, which is
        // handled the same as 0.
        int subtypes = 0; // 0 or 3=both; 1=nuc, 2=elec
        String chsubtypes = params.getProperty("subtype");

        if(chsubtypes!=null) {
            chsubtypes = chsubtypes.toLowerCase();
            // Matches any '+' or any letter 'e' anywhere in the lowercased value, so "e", "+" and
            // "e-" all add 2.
            if(chsubtypes.indexOf("+")!=-1||chsubtypes.indexOf("e")!=-1)
                subtypes += 2;
            // Matches any '-' or any letter 'n' anywhere, so a value such as "en" gives 3 and
            // leaves order and localization types unsuffixed.
            if(chsubtypes.indexOf("-")!=-1||chsubtypes.indexOf("n")!=-1)
                subtypes++;
        }

        String chtypes = params.getProperty("type");
        // Without a "type" property the result is the combined E(+)/Nu(-) order.
        if(chtypes==null)
            chtypes = "order";
        chtypes = chtypes.toLowerCase();

        // A comma-separated list gives one result type per token. The array is sized from the
        // token count before the loop fills it.
        StringTokenizer st = new StringTokenizer(chtypes,",");
        types = new String[st.countTokens()];
        int i = 0;
        while(st.hasMoreTokens()) {
            String token = st.nextToken().toLowerCase();
            // Normalization runs before validation, so spaced forms such as "pi energy" are
            // accepted as long as they map onto a TYPE_RANGE entry.
            token = getType(token,subtypes);
            // Checks if the given type is valid. If not, throws an exception.
            checkType(token,TYPE_RANGE);
            types[i++] = token;
        }

        String pr = params.getProperty("precision");
        setDoublePrecision(pr);
    }

    /**
     * Appends ":e" or ":n" only to the two bare types that have one-sided variants. Every other
     * type, and a token already carrying a suffix, is returned unchanged.
     */
    private String getType(String type, int subtypes) {
        type = getType(type);
        if(type.equals(TYPE_RANGE[0])||// order
           type.equals(TYPE_RANGE[3])  // localizationenergy
        ) {
            if(subtypes==2) type += ":e";
            else if(subtypes==1) type += ":n";
        }
        return type;
    }

    /**
     * Maps a human-readable, space-containing name to its internal key. A token without a space is
     * returned untouched and left for checkType to accept or reject.
     */
    private String getType(String type) {
        if(type.indexOf(" ")==-1) return type;
        {
            // Substring match, so any spaced phrase containing "order" collapses to the combined
            // order type. Subtype suffixes are applied afterwards by the caller.
            if(type.indexOf(TYPE_RANGE[0])!=-1) return TYPE_RANGE[0]; // order
            // Any spaced phrase containing "localization" maps to the combined localization energy
            // type.
            if(type.indexOf("localization")!=-1) return TYPE_RANGE[3]; // localization
            if(type.equals("pi energy")) return TYPE_RANGE[6]; // pi energy
            if(type.equals(TYPE_RANGE[7])) return TYPE_RANGE[7]; // eigenvalue
            if(type.equals(TYPE_RANGE[8])) return TYPE_RANGE[8]; // eigenvector
            if(type.equals(TYPE_RANGE[9])) return TYPE_RANGE[9]; // orbitals
            if(type.equals("electron density")) return TYPE_RANGE[10];
            if(type.equals("pi charge density")) return TYPE_RANGE[11];
            if(type.equals("charge density")) return TYPE_RANGE[12];
            if(type.equals("total charge density")) return TYPE_RANGE[13];
        }
        return type;
    }

    /**
     * Beállítja a molekulát.
     * @param mol Molecule
     * @throws PluginException
     */
    @Override
    protected void setInputMolecule(Molecule mol) throws PluginException {
        huckelAnalysis.setMolecule(mol);
    }

    /**
     * A <i>run</i> metódus a megadott típusoknak megfelelő számításokat végzi el
     * a <i>HuckelAnalysis</i> osztály segítségével.
     * @return boolean 
     * @throws PluginException
     */
    @Override
    public boolean run() throws PluginException {
        // The license is checked before each calculation, not when parameters are set. The
        // single-mode environment skips the check.
        checkLicense();
        for(int i = 0; i < types.length; i++) {
            String type = (String)types[i];
            // Only the calculations needed for the requested types run. The combined order and
            // localization types need both the electrophilic and the nucleophilic pass.
            if(type.equals(TYPE_RANGE[0])) {// order
                huckelAnalysis.calcAtomicElectrophility();
                huckelAnalysis.calcAtomicNucleophility();
            }
            else if(type.equals(TYPE_RANGE[1])) {// order:e
                huckelAnalysis.calcAtomicElectrophility();
            }
            else if(type.equals(TYPE_RANGE[2])) {// order:n
                huckelAnalysis.calcAtomicNucleophility();
            }
            else if(type.equals(TYPE_RANGE[3])) {// localizationenergy
                huckelAnalysis.calcAtomicElectrophility();
                huckelAnalysis.calcAtomicNucleophility();
            }
            else if(type.equals(TYPE_RANGE[4])) { // localizationenergy:e
                huckelAnalysis.calcAtomicElectrophility();
            }
            else if(type.equals(TYPE_RANGE[5])) { // localizationenergy:n
                huckelAnalysis.calcAtomicNucleophility();
            }
            else if(type.equals(TYPE_RANGE[6])||// pienergy
                    type.equals(TYPE_RANGE[7])||// eigenvalue
                    type.equals(TYPE_RANGE[8])||// eigenvector
                    type.equals(TYPE_RANGE[9]) //orbitals
            ) {
                // The π-energy pass feeds all four molecule-level types. The getters below read
                // from huckelAnalysis again rather than from these cached fields.
                huckelAnalysis.calcHMOPiEnergy();
                eigenValue = huckelAnalysis.getRealEigenValue();
                eigenVector = huckelAnalysis.getEigenVector();
                orbitals = huckelAnalysis.getHuckelOrbital();
            }
            else if(type.endsWith("density")) {
                huckelAnalysis.calcHMOChargeDensity();
            }
        }
        // Success means only that no critical error was flagged. An empty result, such as having
        // no aromatic bonds, is still reported as success and surfaces through getWarningMessage.
        return !huckelAnalysis.getCriticalErrorFlag();
    }

    /**
     * A <i>getErrorMessage</i> metódus visszaadja a hibaüzenetet
     * @return String
     */
    @Override
    public String getErrorMessage() {
        if(huckelAnalysis.getCriticalErrorFlag())
            return "Inconsistent molecular structure.";
        return "";
    }

    /**
     * A <i>getWarningMessage</i> metódus figyelmeztetést ad vissza, ha nincs
     * elérhető eredmény (nincs aromás, illetve delokalizálható kötés).
     * @return String
     */
    @Override
    public String getWarningMessage() {
        // The warning text is picked from the first requested type only. Order and localization
        // types need aromatic bonds; the rest need delocalizable ones.
        if(huckelAnalysis.isResultAvailable())
            return "";
        String typestr = types[0].toString().toLowerCase();
        if(typestr.indexOf("order")!=-1||
           typestr.indexOf("localization")!=-1
        )
            return WARNING1;
        return WARNING2;
    }


    /**
     * A <i>getElectrophilicOrder</i> metódus visszaadja az atom E(+) sorrendjét.
     * @param atom int
     * @return int
     */
    public int getElectrophilicOrder(int atom) {
        // The encoded index is mapped to a calculation atom index. -1 means the atom has no
        // result, and the caller receives -1 as the "no value" marker.
        atom = getAtomIndex(atom);
        if(atom==-1)
            return -1;
        return huckelAnalysis.getElectrophilicOrder()[atom];
    }

    /**
     * A <i>getNucleophilicOrder</i> metódus visszaadja az atom Nu(-) sorrendjét.
     * @param atom int
     * @return int
     */
    public int getNucleophilicOrder(int atom) {
        atom = getAtomIndex(atom);
        if(atom==-1)
            return -1;
        return huckelAnalysis.getNucleophilicOrder()[atom];
    }

    /**
     * A <i>getElectrophilicEnergy</i> metódus visszaadja az atom L(+)
     * lokalizációs energiáját.
     * @param atom int
     * @return double
     */
    public double getElectrophilicEnergy(int atom) {
        // NaN is the "no value" marker for energies and densities, just as -1 is for orders. The
        // string and colour methods test for these markers.
        atom = getAtomIndex(atom);
        if(atom==-1)
            return Double.NaN;
        return huckelAnalysis.getElecLocEnergy()[atom];
    }

    /**
     * A <i>getNucleophilicEnergy</i> metódus visszaadja az atom L(-)
     * lokalizációs energiáját.
     * @param atom int
     * @return double
     */
    public double getNucleophilicEnergy(int atom) {
        atom = getAtomIndex(atom);
        if(atom==-1)
            return Double.NaN;
        return huckelAnalysis.getNucLocEnergy()[atom];
    }

    public double getTotalPiEnergy() {
        return huckelAnalysis.getTotalPiEnergy();
    }

    /**
     *Visszaadja a sajátértékeket a <i>HuckelAnalysis.getRealEigenValue()</i> metódus segítségével.
     * @return double[]
     */
    public double[] getRealEigenValue() {
        return huckelAnalysis.getRealEigenValue();
    }

    /**
     *Visszaadja a sajátvektorokat a <i>HuckelAnalysis.getEigenVector()</i> metódus segítségével.
     * @return double[][]
     */
    public double[][] getEigenVector() {
        return huckelAnalysis.getEigenVector();
    }

    /**
     *Visszaadja a Hückel-orbitálok együtthatóit.
     * @return double[][]
     */
    public double[][] getHuckelOrbitalCoefficients() {
        return huckelAnalysis.getHuckelOrbital();
    }

    /**
     * Visszaadja az atom pi töltéssűrűségét (elektronsűrűségét).
     * @param atom int encodedIndex
     * @return double
     */
    public double getPiChargeDensity(int atom) {
        // Pi charge density and electron density share one source array, so both type names give
        // identical values.
        return getElectronDensity(atom);
    }

    /**
     * Visszaadja az atom pi elektronsűrűségét.
     * @param atom int encodedIndex
     * @return double
     */
    public double getElectronDensity(int atom) {
        atom = getAtomIndex(atom);
        if(atom==-1)
            return Double.NaN;
        return huckelAnalysis.getPiCDens()[atom];
    }

    /**
     * Visszaadja az atom teljes töltéssűrűségét.
     * @param atom int encodedIndex
     * @return double
     */
    public double getTotalChargeDensity(int atom) {
        // Total charge density and charge density share one source array.
        return getChargeDensity(atom);
    }

    /**
     * Visszaadja az atom teljes töltéssűrűségét.
     * @param atom int encodedIndex
     * @return double
     */
    public double getChargeDensity(int atom) {
        atom = getAtomIndex(atom);
        if(atom==-1)
            return Double.NaN;
        return huckelAnalysis.getTotCDens()[atom];
    }

    /**
     * Visszaadja a <i>types</i> objektumot, ami tartalmazza az értékeket
     * @return Object[]
     */
    @Override
    public Object[] getResultTypes() {
        return types;
    }

    /**
     * A <i>getTypeString</i> metódus visszaadja a megadott típus szöveges értékét.
     * @param type Object
     * @return String 
     */
    @Override
    public String getTypeString(Object type) {
        String typestr = type.toString().toLowerCase();
        if(typestr.equals(TYPE_RANGE[0])) {
            return "Aromatic E(+)/Nu(-) order";
        }
        if(typestr.equals(TYPE_RANGE[1])) {
            return "Aromatic E(+) order";
        }
        if(typestr.equals(TYPE_RANGE[2])) {
            return "Aromatic Nu(-) order";
        }
        if(typestr.equals(TYPE_RANGE[3])) {
            return "Localization energy L(+)/L(-)";
        }
        if(typestr.equals(TYPE_RANGE[4])) {
            return "Localization energy L(+)";
        }
        if(typestr.equals(TYPE_RANGE[5])) {
            return "Localization energy L(-)";
        }
        if(typestr.equals(TYPE_RANGE[6])) {
            return "Pi energy";
        }
        if(typestr.equals(TYPE_RANGE[7])) {
            return "Eigenvalue";
        }
        if(typestr.equals(TYPE_RANGE[8])) {
            return "Eigenvector";
        }
        if(typestr.equals(TYPE_RANGE[9])) {
            return "Orbitals";
        }
        if(typestr.equals(TYPE_RANGE[10])) {
            return "Electron density";
        }
        if(typestr.equals(TYPE_RANGE[11])) {
            return "Pi charge density";
        }
        if(typestr.equals(TYPE_RANGE[12])) {
            return "Charge density";
        }
        if(typestr.equals(TYPE_RANGE[13])) {
            return "Total charge density";
        }
        return typestr;
    }



    /**
     * A <i>getResultDomain</i> metódus meghatározza az eredmény tartományát.
     * Ha a típus, mint sztring nem a "pienergy", "eigenvalue", "eigenvector" vagy
     * "orbitals" értékek valamelyike, akkor az eredmény atomi (1), ellenkező esetben
     * molekula (2).
     * @param type Object
     * @return int
     */
    @Override
    public int getResultDomain(Object type) {
        // Return value 2 marks a molecule-level result, stored as a molecule property. 1 marks a
        // per-atom result, shown as atom labels. getResultCount must classify the same four types
        // the same way.
        if(type.toString().equals(TYPE_RANGE[6])||
           type.toString().equals(TYPE_RANGE[7])||
           type.toString().equals(TYPE_RANGE[8])||
           type.toString().equals(TYPE_RANGE[9]))
            return MOLECULE;
        else
            return ATOM;
    }

    /**
     * A <i>getResultCount</i> metódus visszaadja az eredmények számát.
     * Ha a megadott típus nem a "pienergy", "eigenvalue", "eigenvector" vagy
     * "orbitals" értékek valamelyike, akkor az atomok számát(getAtomCount())
     * adja vissza, ellenkező esetben pedig eggyel tér vissza.
     * @param type Object
     * @return int
     */
    @Override
    public int getResultCount(Object type) {
        // A molecule-level result has exactly one entry, read with index 0.
        if(type.toString().equals(TYPE_RANGE[6])||
           type.toString().equals(TYPE_RANGE[7])||
           type.toString().equals(TYPE_RANGE[8])||
           type.toString().equals(TYPE_RANGE[9]))
            return 1;
        else
            return getAtomCount();
    }

    /**
     * A <i>getResult</i> metódus visszaadja a megadott típushoz és indexhez
     * tartozó eredményt:
     * -"order": az E(+) és Nu(-) sorrendet tartalmazó int tömb,
     * -"order:e", "order:n": az E(+), illetve Nu(-) sorrend,
     * -"localizationenergy": az L(+) és L(-) lokalizációs energiát tartalmazó double tömb,
     * -"localizationenergy:e", "localizationenergy:n": az L(+), illetve L(-) energia,
     * -"pienergy": a teljes pi energia,
     * -"eigenvalue": a sajátértékek,
     * -"eigenvector": a sajátvektorok,
     * -"orbitals": az orbitál-együtthatók,
     * -"electrondensity", "pichargedensity": az atom pi elektronsűrűsége,
     * -"chargedensity", "totalchargedensity": az atom teljes töltéssűrűsége.
     * @param type Object
     * @param index int
     * @return Object
     * @throws PluginException
     */
    @Override
    public Object getResult(Object type, int index) throws PluginException {
        String typestr = type.toString().toLowerCase();
        if(typestr.equals(TYPE_RANGE[0])) {
            // For the combined types, slot 0 always holds the electrophilic value and slot 1 the
            // nucleophilic value. The label and colour methods depend on this order.
            return new int[] { getElectrophilicOrder(index),
                    getNucleophilicOrder(index) };
        }
        if(typestr.equals(TYPE_RANGE[1])) {
            return new Integer(getElectrophilicOrder(index));
        }
        if(typestr.equals(TYPE_RANGE[2])) {
            return new Integer(getNucleophilicOrder(index));
        }
        if(typestr.equals(TYPE_RANGE[3])) {
            return new double[] { getElectrophilicEnergy(index),
                    getNucleophilicEnergy(index) };
        }
        if(typestr.equals(TYPE_RANGE[4])) {
            return new Double(getElectrophilicEnergy(index));
        }
        if(typestr.equals(TYPE_RANGE[5])) {
            return new Double(getNucleophilicEnergy(index));
        }
        if(typestr.equals(TYPE_RANGE[6])) {
            return new Double(getTotalPiEnergy());
        }
        if(typestr.equals(TYPE_RANGE[7])) {
            return getRealEigenValue();
        }
        if(typestr.equals(TYPE_RANGE[8])) {
            return getEigenVector();
        }
        if(typestr.equals(TYPE_RANGE[9])) {
            return getHuckelOrbitalCoefficients();
        }
        if(typestr.equals(TYPE_RANGE[10])) {
            return new Double(getElectronDensity(index));
        }
        if(typestr.equals(TYPE_RANGE[11])) {
            return new Double(getElectronDensity(index));
        }
        if(typestr.equals(TYPE_RANGE[12])) {
            return new Double(getChargeDensity(index));
        }
        if(typestr.equals(TYPE_RANGE[13])) {
            return new Double(getChargeDensity(index));
        }
        // Reached only for a type outside TYPE_RANGE, which setParameters never stores.
        throw new PluginException("Unknown type: " + type);
    }


    /**
     * A <i>getResultAsString</i> metódus szöveggé alakítja az eredmény objektumot.
     * @param type Object
     * @param index int
     * @param result Object
     * @return String
     * @throws PluginException
     */
    @Override
    public String getResultAsString(Object type, int index, Object result) throws PluginException {
        // A -1 order or a NaN value becomes an empty string, so atoms without a result get no
        // text.
        if(result instanceof Integer) {
            int x = ((Integer) result).intValue();
            if(x==-1) 
                return "";
            return x +"";
        }
        if(result instanceof Double) {
            double x = ((Double) result).doubleValue();
            if(Double.isNaN(x))
                return "";
            return format(x);
        }
        if(result instanceof int[]) {
            int[] x = (int[]) result;
            // An empty side is left blank but keeps its separator, e.g. {-1, 4} gives "[;4]".
            if(x[0]==-1&&x[1]==-1)
                return "";
            if(x[0]==-1)
                return "[;" + x[1] + "]";
            if(x[1]==-1)
                return "[" + x[0] + ";]";
            return "[" + x[0] + ";" + x[1] + "]";
        }
        if(result instanceof double[]) {
            double[] x = (double[]) result;
            StringBuffer sb = new StringBuffer();
            sb.append("[");
            for(int i = 0; i < x.length; i++) {
                // NaN entries become empty fields while the ';' separators stay, so positions
                // still line up, e.g. {1.5, NaN, 2} gives "[1.5;;2]" when format prints plainly.
                if(Double.isNaN(x[i]))
                    sb.append("");
                else
                    sb.append(format(x[i]));
                if(i<x.length-1)
                    sb.append(";");
            }
            sb.append("]");
            return sb.toString();
        }
        if(result instanceof double[][]) {
            double[][] xx = (double[][]) result;
            StringBuffer sb = new StringBuffer();
            // Rows are written back to back with no separator between them, e.g. "[a;b][c;d]".
            for(int i = 0; i < xx.length; i++) {
                double[] x = xx[i];
                sb.append("[");
                for(int j = 0; j < x.length; j++) {
                    if(Double.isNaN(x[j]))
                        sb.append("");
                    else
                        sb.append(format(x[j]));
                    if(j<x.length-1)
                        sb.append(";");
                }
                sb.append("]");
            }
            return sb.toString();
        }
        throw new PluginException("Invalid result object type: " + result);
    }


    /**
     * A <i>getResultsAsString</i> metódus visszaadja az atomhoz tartozó eredmény
     * címkeként megjelenítendő szövegét (E(+)/Nu(-) sorrend, lokalizációs energia,
     * egyéb esetben a <i>getResultAsString</i> eredménye).
     * @param type Object
     * @param index int
     * @param result Object
     * @return String
     * @throws PluginException
     */
    @Override
    public String getResultsAsString(Object type, int index, Object result) throws PluginException {
        String typestr = type.toString().toLowerCase();
        if(typestr.equals(TYPE_RANGE[0])) { // order
            int[] r = (int[]) result;
            // Order labels are shown 1-based, so a stored rank of 0 prints as "1". Both sides give
            // "E|Nu"; a single available side prints alone.
            if(r[0]!=-1&&r[1]!=-1)
                return (r[0]+1) + "|" + (r[1]+1);
            if(r[0]!=-1)
                return "" + (r[0]+1);
            if(r[1]!=-1)
                return "" + (r[1]+1);
            return "";
        }
        if(typestr.equals(TYPE_RANGE[1])||
           typestr.equals(TYPE_RANGE[2])) { // order:e order:n
            int r = ((Integer) result).intValue();
            if(r!=-1)
                return "" + (r+1);
            return "";
        }
        if(typestr.equals(TYPE_RANGE[3])) { // localizationenergy
            double[] r = (double[]) result;
            if(!Double.isNaN(r[0])&&!Double.isNaN(r[1]))
                return format(r[0]) + "|" + format(r[1]);
            if(!Double.isNaN(r[0]))
                return format(r[0]);
            if(!Double.isNaN(r[1]))
                return format(r[1]);
            return "";
        }
        if(typestr.equals(TYPE_RANGE[4])||
           typestr.equals(TYPE_RANGE[5])) { // localizationenergy:e localizationenergy:n
            // No NaN check here: the raw formatted value is shown, unlike the combined type above.
            double r = ((Double) result).doubleValue();
            return format(r);
        }
        return getResultAsString(type,index,result);
    }

    /**
     * A <i>getResultsAsRGB</i> metódus visszaadja a kívánt típushoz és az eredmény
     * indexéből számított, megfelelő kémiai színkódot (vörös-kék atompöttyökre).
     * @param type Object
     * @param index int
     * @param result Object
     * @return long
     * @throws PluginException
     */
    @Override
    public long getResultsAsRGB(Object type, int index, Object result) throws PluginException {
        String typestr = type.toString().toLowerCase();
        // The colour depends on which sides have a value. The one-sided types below always return
        // their fixed colour, whether or not the value exists.
        if(typestr.equals(TYPE_RANGE[0])) { // order
            int[] r = (int[]) result;
            if(r[0]!=-1&&r[1]!=-1)
                return 1095233372160L;
            if(r[0]!=-1)
                return 16711680L;
            if(r[1]!=-1)
                return 255L;
            return 0L;
        }
        if(typestr.equals(TYPE_RANGE[1])) { // order:e
            return 16711680L;
        }
        if(typestr.equals(TYPE_RANGE[2])) { // order:n
            return 255L;
        }
        if(typestr.equals(TYPE_RANGE[3])) { // localizationenergy
            double[] r = (double[]) result;
            if(!Double.isNaN(r[0])&&!Double.isNaN(r[1]))
                return 1095233372160L;
            if(!Double.isNaN(r[0]))
                return 16711680L;
            if(!Double.isNaN(r[1]))
                return 255L;
            return 0L;
        }
        if(typestr.equals(TYPE_RANGE[4])) { // localizationenergy:e
            return 16711680L;
        }
        if(typestr.equals(TYPE_RANGE[5])) { // localizationenergy:n
            return 255L;
        }
        // Types without their own colouring fall back to the base class colour.
        return getResultAsRGB(type,index,result);
    }

    /**
     * Visszaadja a megjelenítendő molekulát: atomi eredmények esetén az atomok
     * címkéjét és színét állítja be, molekula szintű eredmények esetén
     * molekula-tulajdonságként tárolja azokat.
     * @return Molecule
     * @throws PluginException
     */
    @Override
    public Molecule getResultMolecule() throws PluginException {
        Molecule mol = getDisplayMolecule();
        for(int t = 0; t < types.length; t++) {
            Object type = types[t];
            if(getResultDomain(type)==ATOM){
                // Each atom's label and colour are overwritten for every per-atom type in turn, so
                // with several atom-level types the last one in the list is what stays visible.
                for(int i = mol.getAtomCount()-1; i >= 0; i--) {
                    Object result = getResult(type,i);
                    String label = getResultsAsString(type,i,result);
                    long rgbs = getResultsAsRGB(type,i,result);
                    mol.getAtom(i).setExtraLabel(label);
                    mol.getAtom(i).setExtraLabelColor(rgbs);
                }
            } else {
                // Molecule-level results are stored under the internal type key, not the display
                // string from getTypeString.
                Object result = getResult(type,0);
                mol.setProperty(type.toString(), getResultAsString(type,0,result));
            }
        }
        return mol;
    }

}
