package beldetia.metabolizer;

import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MetabolizerCalculator {
    private Map treeRootAccumulationsSynthesisCodesMap = Collections.synchronizedMap(new HashMap());
    private Map treeRootAccumulationsMap = Collections.synchronizedMap(new HashMap());
    private Map<String, Map<String, Float>> treeRootSynthesisCodeAccumulationMap = Collections.synchronizedMap(new HashMap());
    private Map<String, Map<String, Float>> treeRootSynthesisCodesAccumulationByPathMap = Collections.synchronizedMap(new HashMap());
    private Map<String, Float> treeRootMaxProductionMap = Collections.synchronizedMap(new HashMap());

    private Map<String, Map<String, Float>> treeRootSynshesisCodeLeafAccumulationMap = Collections.synchronizedMap(new HashMap());
    private static volatile MetabolizerCalculator calculator = new MetabolizerCalculator();

    private MetabolizerCalculator() {}

    public static MetabolizerCalculator getInstance() {
        return calculator;
    }

    /**
     * Calculates the dominance data for the given substrate and its metabolites.
     * It is not absolutely needed to call setAccumulation before calling this method (e.g. if the
     * substrate is a product of a reaction and not a metabolite). However to calculate the substrate
     * transmissivity or recalculate the metabolite transmissivity after adding it to an already existing tree
     * it is necessary to call setAccumulation before this method is called.
     * @param substrate The substrate Molecule
     * @param metabolites The Molecule[] of the metabolites
     */
    public void calculateDominance(Molecule substrate, Molecule[] metabolites) {
        float substrateProduction = 1.0f;
        float substrateSpeed = 0.0f;
        float metaboliteSpeedSum = 0.0f;

        String treeRootSynthesisCode = substrate.getProperty("METABOLIC_TREE_COUNT");
        String substrateSynthesisCode = substrate.getProperty("SYNTHESIS_CODE");

        if(substrate.getProperty("PRODUCTION") != null) {
            substrateProduction = Float.parseFloat(
                    substrate.getProperty("PRODUCTION")
            );

            substrateSpeed = calculateSpeedFromSpeedCategory(Integer.parseInt(substrate.getProperty("SPEED_CATEGORY")));

            String substrateAccu = substrate.getProperty("ACCUMULATION");
            Float substrateAccumulation = substrateAccu != null ? Float.valueOf(substrateAccu): new Float(substrateProduction);

            // The substrate's old accumulation must leave the per-root structures before its new,
            // smaller accumulation is added below, or the old value would stay in the max and
            // major-metabolite calculations. This needs the root's maps to exist already, so
            // setAccumulations (or an earlier calculation on the same root) must have registered
            // it.
            removeAccumulation(substrateAccumulation, substrateSynthesisCode, treeRootSynthesisCode);
        }

        for(int i=0; i < metabolites.length; ++i)
            metaboliteSpeedSum += calculateSpeedFromSpeedCategory(Integer.parseInt(metabolites[i].getProperty("SPEED_CATEGORY")));

        // Transmissivity is the share of the substrate's production passed on to its metabolites,
        // capped at 1. Example: substrate category 3 (speed 1000) and two metabolites of category
        // 1 and 2 (sum 110) give 110/1000 = 0.11; when the metabolites together are at least as
        // fast as the substrate, everything is passed on. With no PRODUCTION property the
        // substrate speed stays 0, so transmissivity is always 1.
        float substrateTransmissivity = (substrateSpeed > metaboliteSpeedSum) ? metaboliteSpeedSum / substrateSpeed: 1.0f;

        int vMax = 0;
        for(int i=0; i < metabolites.length; ++i) {
            Molecule metabolite = metabolites[i];
            String synthesisCode = metabolite.getProperty("SYNTHESIS_CODE");
            String oldAccumulation = metabolite.getProperty("ACCUMULATION");

            // A metabolite that already has an accumulation is being recalculated, so its old
            // value is removed first and counted only once.
            if(oldAccumulation != null)
                removeAccumulation(Float.valueOf(oldAccumulation), metabolite.getProperty("SYNTHESIS_CODE"), treeRootSynthesisCode);

            int speedCategory = Integer.parseInt(metabolite.getProperty("SPEED_CATEGORY"));
            // vMax is the largest speed category among the metabolites, clamped to 5, so stability
            // stays between 0 and 1 for non-negative categories. Example: the fastest metabolite
            // in category 3 gives a stability of 1 - 3/5 = 0.4.
            if(vMax < speedCategory) vMax = speedCategory;
            if(vMax > 5) vMax = 5;

            float vCurrent = calculateSpeedFromSpeedCategory(speedCategory);

            // Production is split among the metabolites in proportion to their speeds. Example:
            // production 1.0, transmissivity 0.11, speeds 10 and 100 out of 110 give 0.01 and 0.1.
            // An empty metabolites array never reaches this line, so the division by a zero sum
            // does not happen here.
            Float production = new Float(substrateProduction * substrateTransmissivity * vCurrent/metaboliteSpeedSum);
            addAccumulation(production, synthesisCode, treeRootSynthesisCode);

            addProduction(production, treeRootSynthesisCode);

            // The accumulation of a metabolite is set equal to its production
            metabolite.setProperty("PRODUCTION", String.valueOf(production));
            metabolite.setProperty("ACCUMULATION", String.valueOf(production));
            // The transmissivity of a metabolite is set to 0
            metabolite.setProperty("TRANSMISSIVITY", "0.0");
        }

        // The substrate keeps the share it does not pass on; with the numbers above that is 1.0 *
        // 0.89 = 0.89. With transmissivity 1 the substrate accumulation becomes 0.
        Float accumulation = new Float(substrateProduction * (1-substrateTransmissivity));

        addAccumulation(accumulation, substrateSynthesisCode, treeRootSynthesisCode);

        // The path maxima depend on the leaf accumulations changed above, so they are rebuilt only
        // after every add and remove for this root.
        recalculateMaxPathAccumulations(treeRootSynthesisCode);

        float stability = 1.0f - vMax/5.0f;

        substrate.setProperty("ACCUMULATION", String.valueOf(accumulation));
        substrate.setProperty("STABILITY", String.valueOf(stability));
        substrate.setProperty("TRANSMISSIVITY", String.valueOf(substrateTransmissivity));
    }

    /**
     * The given substrate accumulation is removed from the accumulations related to the given treeRoot.
     * @param substrateAccumulation The accumulation to remove
     * @param synthesisCode The molecules unique synthesis code
     * @param treeRootSynthesisCode The root ancestor's synthesis code
     */
    private void removeAccumulation(Float substrateAccumulation, String synthesisCode, String treeRootSynthesisCode) {
        // The accumulation value itself is the key here. Equal float values from different
        // molecules share one list of synthesis codes, and the entry is dropped only when its last
        // code is removed.
        Map accumulationsSynthesisCodesMap = (Map) treeRootAccumulationsSynthesisCodesMap.get(treeRootSynthesisCode);
        if(accumulationsSynthesisCodesMap.containsKey(substrateAccumulation)) {
            List synthesisCodes = (List) accumulationsSynthesisCodesMap.get(substrateAccumulation);
            if(synthesisCode != null) {
                synthesisCodes.remove(synthesisCode);
                if(synthesisCodes.isEmpty())
                    accumulationsSynthesisCodesMap.remove(substrateAccumulation);
            }
        }

        ((List)treeRootAccumulationsMap.get(treeRootSynthesisCode)).remove(substrateAccumulation);
        treeRootSynthesisCodeAccumulationMap.get(treeRootSynthesisCode).remove(synthesisCode);
        treeRootSynshesisCodeLeafAccumulationMap.get(treeRootSynthesisCode).remove(synthesisCode);
    }

    /**
     * The accumulations of the given Molecule objects are removed
     * @param iterator The Iterator of the Molecules
     */
    public void removeAccumulations(Iterator iterator) {
        while(iterator.hasNext()) {
            Molecule molecule = (Molecule) iterator.next();

            String accu = molecule.getProperty("ACCUMULATION");
            // A molecule without an ACCUMULATION is removed as 0, the same value
            // addAccumulation(Molecule) registers for it.
            Float accumulation = accu == null?new Float(0.0f):Float.valueOf(accu);
            String synthesisCode = molecule.getProperty("SYNTHESIS_CODE");
            String treeRootSynthesisCode = molecule.getProperty("METABOLIC_TREE_COUNT");

            removeAccumulation(accumulation, synthesisCode, treeRootSynthesisCode);
        }
    }

    /**
     * The accumulations of the given Molecules in the List are removed
     * @param list The List of the Molecules
     */
    public void removeAccumulations(List list) {
        // Iterating holds the list's own lock, so that a synchronized list cannot change while it
        // is being walked.
        synchronized (list) {
            removeAccumulations(list.iterator());
        }
    }

    /**
     * Sets the accumulation values for further calculations
     * @param molecules The Molecules' accumulations
     */
    public void setAccumulations(Molecule[] molecules) {
        // All earlier state is dropped, so the given molecules become the only data for every tree
        // root.
        clear();
        for(int i=0; i < molecules.length; ++i)
            addAccumulation(molecules[i]);

        // Path maxima are built once, after all molecules are added, because each leaf updates
        // every ancestor on its path.
        for(String rootSynthesisCodes: treeRootSynthesisCodeAccumulationMap.keySet())
            recalculateMaxPathAccumulations(rootSynthesisCodes);
    }

    /**
     * Sets the accumulation values for further calculations
     * @param iterator The Iterator of the Molecules
     */
    public void setAccumulations(Iterator iterator) {
        clear();
        while(iterator.hasNext())
            addAccumulation((Molecule) iterator.next());

        for(String rootSynthesisCodes: treeRootSynthesisCodeAccumulationMap.keySet())
            recalculateMaxPathAccumulations(rootSynthesisCodes);
    }
    
    /**
     * Sets the accumulation values for further calculations
     * @param list The List of the Molecules
     */
    public void setAccumulations(List list) {
        synchronized (list) {
            setAccumulations(list.iterator());
        }
    }

    /**
     * Sets the accumulation values for further calculations
     * @param iterable The Iteratable object of the Molecules
     */
    public void setAccumulations(Iterable iterable) {
        synchronized (iterable) {
            setAccumulations(iterable.iterator());
        }
    }

    /**
     * The accumulation and production stored in the properties of the Molecule are added
     * to the calculation data
     * @param molecule The Molecule
     */
    private void addAccumulation(Molecule molecule) {
        String accumulation = molecule.getProperty("ACCUMULATION");
        String production = molecule.getProperty("PRODUCTION");
        String synthesisCode = molecule.getProperty("SYNTHESIS_CODE");
        String treeRootSynthesisCode = molecule.getProperty("METABOLIC_TREE_COUNT");

        // A missing property counts as 0 and not as an error, so partly calculated molecules can
        // still be registered.
        Float accu = new Float(accumulation == null ? "0": accumulation);
        Float prod = new Float(production == null ? "0": production);
        addAccumulation(accu, synthesisCode, treeRootSynthesisCode);
        addProduction(prod, treeRootSynthesisCode);
    }

    private void addProduction(Float prod, String treeRootSynthesisCode) {
        // Only the largest production per root is kept; it becomes the 100% reference in
        // calculateProductionCategory.
        if(!treeRootMaxProductionMap.containsKey(treeRootSynthesisCode) ||
                (float)treeRootMaxProductionMap.get(treeRootSynthesisCode) < prod)
            treeRootMaxProductionMap.put(treeRootSynthesisCode, prod);
    }

    /**
     * The given accumulation is added to the data structures need for later calculations.
     * @param accu The accumulation to add
     * @param synthesisCode The synthesis code of the accumulation
     * @param treeRootSynthesisCode The synthesis code of the root ancestor
     */
    private void addAccumulation(Float accu, String synthesisCode, String treeRootSynthesisCode) {
        // Each root keeps four parallel views of the same accumulation: a plain list (for the
        // max), value to codes (for the major metabolites), code to value, and code to value for
        // the path calculation. removeAccumulation must keep all of them in step.
        if(treeRootAccumulationsMap.containsKey(treeRootSynthesisCode))
            ((List)treeRootAccumulationsMap.get(treeRootSynthesisCode)).add(accu);
        else {
            List accumulations = Collections.synchronizedList(new ArrayList());
            accumulations.add(accu);
            treeRootAccumulationsMap.put(treeRootSynthesisCode, accumulations);
        }

        Map accumulationsSynthesisCodesMap;
        if(treeRootAccumulationsSynthesisCodesMap.containsKey(treeRootSynthesisCode))
            accumulationsSynthesisCodesMap = (Map) treeRootAccumulationsSynthesisCodesMap.get(treeRootSynthesisCode);
        else {
            accumulationsSynthesisCodesMap = new HashMap();
            treeRootAccumulationsSynthesisCodesMap.put(treeRootSynthesisCode, accumulationsSynthesisCodesMap);
        }

        // Duplicate accumulation values add the code to the existing list instead of replacing it.
        if(accumulationsSynthesisCodesMap.containsKey(accu))
            ((List)accumulationsSynthesisCodesMap.get(accu)).add(synthesisCode);
        else {
            List synthesisCodes = Collections.synchronizedList(new ArrayList());
            synthesisCodes.add(synthesisCode);
            accumulationsSynthesisCodesMap.put(accu, synthesisCodes);
        }

        if(treeRootSynthesisCodeAccumulationMap.containsKey(treeRootSynthesisCode))
            treeRootSynthesisCodeAccumulationMap.get(treeRootSynthesisCode).put(synthesisCode, accu);
        else {
            Map<String, Float> synthesisCodeAccumulationMap = new HashMap<String, Float>();
            synthesisCodeAccumulationMap.put(synthesisCode, accu);
            treeRootSynthesisCodeAccumulationMap.put(treeRootSynthesisCode, synthesisCodeAccumulationMap);
        }

        Map<String, Float> leafAccumulationMap;
        if(treeRootSynshesisCodeLeafAccumulationMap.containsKey(treeRootSynthesisCode))
            leafAccumulationMap = treeRootSynshesisCodeLeafAccumulationMap.get(treeRootSynthesisCode);
        else {
            leafAccumulationMap = new HashMap<String, Float>();
            treeRootSynshesisCodeLeafAccumulationMap.put(treeRootSynthesisCode, leafAccumulationMap);
        }

        leafAccumulationMap.put(synthesisCode, accu);
    }

    /**
     * The maximum accumulation values for all paths begining from the root will be
     * calculated and stored in the structures treeRootSynthesisCodesAccumulationByPathMap
     * @param treeRootSynthesisCode The synthesis code of the root ancestor
     */
    private void recalculateMaxPathAccumulations(String treeRootSynthesisCode) {
        Map<String, Float> synthesisCodesAccumulationByPath;
        if(treeRootSynthesisCodesAccumulationByPathMap.containsKey(treeRootSynthesisCode))
            synthesisCodesAccumulationByPath = treeRootSynthesisCodesAccumulationByPathMap.get(treeRootSynthesisCode);
        else {
            synthesisCodesAccumulationByPath = new HashMap<String, Float>();
            treeRootSynthesisCodesAccumulationByPathMap.put(treeRootSynthesisCode, synthesisCodesAccumulationByPath);
        }

        // Maxima are rebuilt from scratch each time, so values of removed molecules do not linger.
        synthesisCodesAccumulationByPath.clear();

        Map<String, Float> leafAccumulationMap = treeRootSynshesisCodeLeafAccumulationMap.get(treeRootSynthesisCode);
        if(leafAccumulationMap != null) {
            for(String synthesisCode: leafAccumulationMap.keySet()) {
                Float accu = leafAccumulationMap.get(synthesisCode);
                int firstIndex, lastIndex;
                String synthCode = synthesisCode;

                // A synthesis code nests its parent inside its outermost parentheses. Each step
                // records the leaf's accumulation for the current code if it is larger, then
                // strips one level, so every ancestor on the path ends up with the largest
                // accumulation found below it. The loop ends when no parentheses are left.
                while(synthCode.length() != 0) {
                    if(!synthesisCodesAccumulationByPath.containsKey(synthCode) ||
                            synthesisCodesAccumulationByPath.get(synthCode) < accu)
                        synthesisCodesAccumulationByPath.put(synthCode, accu);

                    firstIndex = synthCode.indexOf('(');
                    lastIndex = synthCode.lastIndexOf(')');

                    synthCode = firstIndex != -1 && lastIndex != -1 ? synthCode.substring(firstIndex + 1, lastIndex): "";
                }
            }
        }
    }
    
    /**
     * Returns the List of synthesis codes of the major metabolites
     * @return List of synthesis codes
     */
    public List getMajorMetaboliteSynthesisCodeList() {
        return getMajorMetaboliteSynthesisCodeList(0.0f);
    }

    /**
     * Returns the String array of synthesis codes of the major metabolites
     * @return Array of synthesis codes
     */
    public String[] getMajorMetaboliteSynthesisCodes() {
        return getMajorMetaboliteSynthesisCodes(0.0f);
    } 

    /**
     * Returns the synthesis codes of the major metabolites for the given tolerance.
     * @param tolerance The accumulation tolerance
     * @return The String[] of synthesis codes
     */
    public String[] getMajorMetaboliteSynthesisCodes(float tolerance) {
        List synthesisCodeList = getMajorMetaboliteSynthesisCodeList(tolerance);

        return (String[]) synthesisCodeList.toArray(new String[synthesisCodeList.size()]);
    }

    /**
     * Returns the List of synthesis codes of the dominant metabolites for the given toleranace.
     * @param tolerance The accumulation tolerance
     * @return The synthesis codes of the dominant metabolites
     */
    public List getMajorMetaboliteSynthesisCodeList(float tolerance) {
        List synthesisCodes = new ArrayList();
        for(Iterator keyIterator = treeRootAccumulationsSynthesisCodesMap.keySet().iterator(); keyIterator.hasNext();) {
            String treeRootSynthesisCode = (String) keyIterator.next();

            Float maxAccumulation = new Float(calculateMaxAccumulation(treeRootSynthesisCode));

            // With zero tolerance, the codes sharing exactly the maximum accumulation of each
            // root are added. A root with no codes registered under that value adds nothing.
            if(tolerance == 0) {
                List maxCodes = (List)((Map)treeRootAccumulationsSynthesisCodesMap.get(treeRootSynthesisCode)).get(maxAccumulation);
                if(maxCodes != null)
                    synthesisCodes.addAll(maxCodes);
                continue;
            }
            
            // The tolerance is a fraction of the maximum. Example: max 0.8 and tolerance 0.25
            // accept every accumulation of at least 0.6.
            float accumulationTolerance = maxAccumulation * tolerance;
            
            Map accumulationsSynthesisCodesMap = (Map) treeRootAccumulationsSynthesisCodesMap.get(treeRootSynthesisCode);
            for(Iterator iterator = accumulationsSynthesisCodesMap.keySet().iterator(); iterator.hasNext();) {
                Float next = (Float) iterator.next();
                float accu = next;
                if(maxAccumulation - accu <= accumulationTolerance)
                    synthesisCodes.addAll((List)accumulationsSynthesisCodesMap.get(next));
            }
        }

        return synthesisCodes;
    }

    /**
     * Calculates the maximum accumulation of the tree defined by the given root synthesis code.
     * @param treeRootSynthesisCode The synthesis code of the root ancestor.
     * @return The maximum accumulation.
     */
    private float calculateMaxAccumulation(String treeRootSynthesisCode) {
        List accumulations = (List) treeRootAccumulationsMap.get(treeRootSynthesisCode);
        float maxAccumulation = 0f;
        if(accumulations != null) {
            synchronized(accumulations) {
                // The list is sorted in place under its own lock, so the last element is the
                // maximum. An empty list keeps the maximum at 0.
                Collections.sort(accumulations);
                if(!accumulations.isEmpty())
                    maxAccumulation = (Float)accumulations.get(accumulations.size() - 1);
            }
        }

        return maxAccumulation;
    }

    /**
     * Calculates the accumulation category of the molecule
     * @param treeRootSynthesisCode The synthesis code of the ancestor of the metabolic tree
     * @param synthesisCode The synthesis code of the molecule
     * @return The calculated accumulation category between 1 and 5
     */
    public int calculateAccumulationCategory(String treeRootSynthesisCode, String synthesisCode) {
        return calculateAccumulationCategory(treeRootSynthesisCode, synthesisCode, 1.0f, 10.0f);
    }

    /**
     * Calculates the accumulation category of the molecule with respect to the given tolerance
     * boundaries.
     * @param treeRootSynthesisCode The synthesis code of the ancestor of the metabolic tree
     * @param synthesisCode The synthesis code of the molecule
     * @param minimumRange The minimum range percentage of category 1 (default 1%)
     * @param maximumRange The maximum range percentage of category 5 (default 10%)
     * @return The calculated accumulation category between 1 and 5
     */
    public int calculateAccumulationCategory(String treeRootSynthesisCode, String synthesisCode, float minimumRange, float maximumRange) {
        // An unknown root or code counts as accumulation 1.0.
        float accumulation = (treeRootSynthesisCodeAccumulationMap.containsKey(treeRootSynthesisCode) &&
                treeRootSynthesisCodeAccumulationMap.get(treeRootSynthesisCode).containsKey(synthesisCode)) ?
                treeRootSynthesisCodeAccumulationMap.get(treeRootSynthesisCode).get(synthesisCode): 1.0f;

        return calculateAccuCategory(treeRootSynthesisCode, minimumRange, maximumRange, accumulation);
    }

    /**
     * Calculates the accumulation category of the molecule with respect to the given tolerance
     * boundaries.
     * @param treeRootSynthesisCode The synthesis code of the ancestor of the metabolic tree
     * @param minimumRange The minimum range percentage of category 1
     * @param maximumRange The maximum range percentage of category 5
     * @param accumulation The accumulation of the molecule
     * @return The calculated accumulation category between 1 and 5
     */
    private int calculateAccuCategory(String treeRootSynthesisCode, float minimumRange, float maximumRange, float accumulation) {
        float maxAccumulation = calculateMaxAccumulation(treeRootSynthesisCode);
        return calculateCategory(minimumRange, maximumRange, accumulation, maxAccumulation);
    }
    
    /**
     * Calculates the category of the molecule.
     * @param minimumRange The minimum range percentage of category 1
     * @param maximumRange The maximum range percentage of category 5
     * @param accumulation The accumulation of the molecule
     * @param maxAccumulation The maximum accumulation 
     * @return The calculated category between 1 and 5
     */
    private int calculateCategory(float minimumRange, float maximumRange, float accumulation, float maxAccumulation) {
        // The accumulation is taken as a fraction of the maximum and the two range arguments are
        // percentages. Example with the defaults 1 and 10: top = 0.9, diff = (0.9 - 0.01)/3 ≈
        // 0.297, so the borders are ≈ 0.603 and ≈ 0.307. A fraction of 0.5 then falls into
        // category 3. A maximum of 0 makes the fraction infinite or NaN.
        float percent = accumulation / maxAccumulation;

        minimumRange *= 0.01f;
        maximumRange *= 0.01f;

        float top = 1 - maximumRange;
        float diff = (top - minimumRange)/3.0f;

        float border1 = top - diff;
        float border2 = top - 2*diff;

        int dominance = 0;

        if(percent >= top)
            dominance = 5;
        else if(percent <= minimumRange)
            dominance = 1;
        else if(percent < top && percent >= border1)
            dominance = 4;
        else if(percent < border1 && percent >= border2)
            dominance = 3;
        else if(percent < border2 && percent > minimumRange)
            dominance = 2;

        // Values that fit no band, such as NaN, fall back to category 1.
        return dominance > 0 ? dominance: 1;
    }
    
    /**
     * Calculates the accumulation by path category of a molecule. The category is calculated by the maximum
     * path accumulation.
     * @param treeRootSynthesisCode Synthesis code of the root of the tree
     * @param synthesisCode Synthesis code of the molecule
     * @param minimumRange The minimum range percentage of category 1
     * @param maximumRange The maximum range percentage of category 5
     * @return The category of the molecule between 1 and 5
     */
    public int calculateAccumulationByPathCategory(String treeRootSynthesisCode, String synthesisCode,
            float minimumRange, float maximumRange) {

        if(treeRootSynthesisCodesAccumulationByPathMap.containsKey(treeRootSynthesisCode)) {
            Float accu = treeRootSynthesisCodesAccumulationByPathMap.get(treeRootSynthesisCode).get(synthesisCode);

            if(accu == null)
                return 1;

            return calculateAccuCategory(treeRootSynthesisCode, minimumRange, maximumRange, accu);
        }

        return 1;
    }

    /**
     * Calculates the production category of a molecule with respect to the treeRootSynthesisCode.
     * @param production The production value of the molecule
     * @param treeRootSynthesisCode The synthesis code of the root
     * @return The category calculated between 1 and 5
     */
    public int calculateProductionCategory(float production, String treeRootSynthesisCode) {
        return calculateProductionCategory(production, treeRootSynthesisCode, 0.0f, 0.0f);
    }

    /**
     * Calculates the production category of a molecule with respect to the treeRootSynthesisCode and
     * given category boundaries.
     * @param production The production value of the molecule
     * @param treeRootSynthesisCode The synthesis code of the root
     * @param minimumRange The minimum range percentage of category 1 (default 0%)
     * @param maximumRange The maximum range percentage of category 5 (default 0%)
     * @return The category calculated between 1 and 5
     */
    public int calculateProductionCategory(float production, String treeRootSynthesisCode, float minimumRange, float maximumRange) {
        // With both ranges at 0, only the maximum production itself reaches category 5, and the
        // bands split the range from 0 to 1 into thirds. An unknown root uses 1.0 as the maximum.
        return calculateCategory(minimumRange, maximumRange, production, treeRootMaxProductionMap.containsKey(treeRootSynthesisCode) ?
        treeRootMaxProductionMap.get(treeRootSynthesisCode): 1.0f);
    }

    /**
     * Calculates the numerical speed value from the category.
     * @param speedCategory The category of the speed
     * @return The numerical value of the speed
     */
    public static float calculateSpeedFromSpeedCategory(int speedCategory) {
        // Each speed category is a power of ten, so category n is ten times faster than category
        // n-1.
        return (float) Math.pow(10.0, speedCategory);
    }

    /**
     * Returns the List of major metabolites from the given metabolites.
     * @param metabolites The metabolites' array
     * @return The List of major metabolites
     */
    public List calculateMajorMetaboliteList(Molecule[] metabolites) {
        return calculateMajorMetaboliteList(metabolites, 0.0f);
    }
    
    /**
     * Returns the List of major metabolites from the given metabolites.
     * @param metabolites The metabolites
     * @param tolerance The tolerance of the major metabolite calculation
     * @return The List of major metabolites
     */
    public List calculateMajorMetaboliteList(Molecule[] metabolites, float tolerance) {
        return calculateMajorMetaboliteList(Arrays.asList(metabolites), tolerance);
    }

    /**
     * Returns the List of major metabolites from the given metabolites.
     * @param metabolites The metabolites
     * @return The List of major metabolites
     */
    public List calculateMajorMetaboliteList(List metabolites) {
        return calculateMajorMetaboliteList(metabolites, 0.0f);
    }

    /**
     * Returns the List of major metabolites from the given metabolites.
     * @param metabolites The metabolites
     * @param tolerance The tolerance of the major metabolite calculation
     * @return The List of major metabolites
     */
    public List calculateMajorMetaboliteList(List metabolites, float tolerance) {
        // The given metabolites replace all stored data before they are compared, so the result
        // depends only on this list.
        setAccumulations((Molecule[])metabolites.toArray(new Molecule[metabolites.size()]));
        Iterator iterator = metabolites.iterator();

        List majorMetabolites = calculateMajorMetaboliteList(iterator, tolerance);

        return majorMetabolites;
    }

    /**
     * Returns the List of major metabolites from the given metabolites.
     * @param iterator The Iterator of the metabolites
     * @param tolerance The tolerance of the major metabolite calculation
     * @return The List of major metabolites
     */
    public List calculateMajorMetaboliteList(Iterator iterator, float tolerance) {
        List majorMetabolites = new ArrayList();
        while(iterator.hasNext()) {
            Molecule molecule = (Molecule) iterator.next();
            String treeRootSynthesisCode = molecule.getProperty("METABOLIC_TREE_COUNT");
            float maxAccu = calculateMaxAccumulation(treeRootSynthesisCode);
            float metabolicTolerance = maxAccu * tolerance;
            float accu = 0.0f;
            String accumulation = molecule.getProperty("ACCUMULATION");
            if(accumulation != null)
                accu = Float.parseFloat(accumulation);

            // The maximum comes from the molecule's own tree root, so every tree is judged against
            // its own maximum. With zero tolerance only the molecules at the maximum are kept.
            if (maxAccu - accu <= metabolicTolerance)
                majorMetabolites.add(molecule);
        }

        return majorMetabolites;
    }

    /**
     * Returns the List of major metabolites from the given metabolites.
     * @param iterable The Iterable objects of the metabolites
     * @param tolerance The tolerance of the major metabolite calculation
     * @return The List of major metabolites
     */
    public List calculateMajorMetaboliteList(Iterable iterable, float tolerance) {
        synchronized (iterable ) {
            return calculateMajorMetaboliteList(iterable.iterator(), tolerance);
        }
    }

    /**
     * Returns an array of major metabolites from the given metabolites.
     * @param metabolites The array of metabolites
     * @return The array of major metabolites
     */
    public Molecule[] calculateMajorMetabolites(Molecule[] metabolites) {
        return calculateMajorMetabolites(metabolites, 0.0f);
    }

    /**
     * Returns an array of major metabolites from the given metabolites.
     * @param metabolites The array of metabolites
     * @param tolerance The tolerance of the major metabolite calculation
     * @return The array of major metabolites
     */
    public Molecule[] calculateMajorMetabolites(Molecule[] metabolites, float tolerance) {
        List majorMetaboliteList = calculateMajorMetaboliteList(metabolites, tolerance);
        return (Molecule[]) majorMetaboliteList.toArray(new Molecule[majorMetaboliteList.size()]);
    }

    /**
     * Returns an array of major metabolites from the given metabolites.
     * @param metabolites The List of metabolites
     * @return The array of major metabolites
     */
    public Molecule[] calculateMajorMetabolites(List metabolites) {
        return calculateMajorMetabolites(metabolites, 0.0f);
    }

    /**
     * Returns an array of major metabolites from the given metabolites.
     * @param metabolites The List of metabolites
     * @param tolerance The tolerance of the major metabolite calculation
     * @return The array of major metabolites
     */
    public Molecule[] calculateMajorMetabolites(List metabolites, float tolerance) {
        List majorMetaboliteList = calculateMajorMetaboliteList(metabolites, tolerance);
        return (Molecule[])majorMetaboliteList.toArray(new Molecule[majorMetaboliteList.size()]);
    }

    /**
     * Returns an array of major metabolites from the given metabolites.
     * @param iterator The Iterator of the metabolites
     * @param tolerance The tolerance of the major metabolite calculation
     * @return The array of major metabolites
     */
    public Molecule[] calculateMajorMetabolites(Iterator iterator, float tolerance) {
        List majorMetaboliteList = calculateMajorMetaboliteList(iterator, tolerance);
        return (Molecule[]) majorMetaboliteList.toArray(new Molecule[majorMetaboliteList.size()]);
    }

    /**
     * Returns an array of major metabolites from the given metabolites.
     * @param iterable The Iterable objects of the metabolites
     * @param tolerance The tolerance of the major metabolite calculation
     * @return The array of major metabolites
     */
    public Molecule[] calculateMajorMetabolites(Iterable iterable, float tolerance) {
        synchronized (iterable) {
            return calculateMajorMetabolites(iterable.iterator(), tolerance);
        }
    }

    /**
     * Calculates the dominance of each parent and its children and maps the synthesis codes
     * to the resulting accumulation values.
     * @param iterator The Iterator of the Molecules
     * @return The Map of synthesis codes to accumulations
     */
    public Map generateDominanceMap(Iterator iterator) {
        Map dominanceMap = new HashMap();
        Map parentMap = new HashMap();
        Map parentChildrenMap = new HashMap();

        String lastParentCode = null;

        while(iterator.hasNext()) {
            Molecule molecule = (Molecule) iterator.next();
            String synthesisCode = molecule.getProperty("SYNTHESIS_CODE");
            String parentCode = molecule.getProperty("METABOLIZER_PARENTSYNTHESISCODE");

            if(parentCode != null) {
                // Children must arrive grouped by parent. When the parent code changes, the
                // previous group is finished, so a parent whose children appear in two separate
                // runs is calculated twice. A group is used only after its parent molecule has
                // been seen.
                if(lastParentCode == null || !lastParentCode.equals(parentCode)) {
                    if(lastParentCode != null && parentMap.containsKey(lastParentCode))
                        addDatasToDominanceMap(dominanceMap, parentMap, parentChildrenMap, lastParentCode);
                    lastParentCode = parentCode;
                }

                if(!parentChildrenMap.containsKey(parentCode)) {
                    List children = new ArrayList();
                    children.add(molecule);
                    parentChildrenMap.put(parentCode, children);
                } else {
                    List children = (List) parentChildrenMap.get(parentCode);
                    children.add(molecule);
                }
            }

            // Every molecule is recorded as a possible parent after its own parent handling, so a
            // parent has to appear before its children.
            if(synthesisCode != null)
                parentMap.put(synthesisCode, molecule);
        }

        // The last group has no following parent change to trigger it and is finished here.
        if(!parentChildrenMap.isEmpty() && lastParentCode != null && parentMap.containsKey(lastParentCode))
            addDatasToDominanceMap(dominanceMap, parentMap, parentChildrenMap, lastParentCode);

        return dominanceMap;
    }

    private void addDatasToDominanceMap(Map dominanceMap, Map parentMap, Map parentChildrenMap, String lastParentCode){
        List children = (List) parentChildrenMap.get(lastParentCode);
        calculateDominance((Molecule)parentMap.get(lastParentCode),
                (Molecule[])children.toArray(new Molecule[children.size()]));

        dominanceMap.put(lastParentCode, ((Molecule)parentMap.get(lastParentCode)).
                getProperty("ACCUMULATION"));

        for(Iterator childrenIterator = children.iterator(); childrenIterator.hasNext();) {
            Molecule child = (Molecule) childrenIterator.next();
            dominanceMap.put(child.getProperty("SYNTHESIS_CODE"),
                    child.getProperty("ACCUMULATION"));
        }

        // Finished parents and children are dropped so that they are not calculated again.
        children.clear();
        parentChildrenMap.remove(lastParentCode);
        parentMap.remove(lastParentCode);
    }

    public Map generateDominanceMap(Iterable iterable) {
        synchronized (iterable) {
            return generateDominanceMap(iterable.iterator());
        }
    }

    /**
     * Clears all the data generated during the previous calculations. After calling this method
     * the hole calculation will start over.
     */
    public void clear() {
        treeRootAccumulationsMap.clear();
        treeRootAccumulationsSynthesisCodesMap.clear();
        treeRootSynthesisCodeAccumulationMap.clear();
        treeRootSynthesisCodesAccumulationByPathMap.clear();
        treeRootMaxProductionMap.clear();
        treeRootSynshesisCodeLeafAccumulationMap.clear();
    }

    /**
     * Removes the calculation data stored in each structure indexed with the root synthesis code.
     * @param rootSynthesisCode The synthesis code of the root of the tree
     */
    public void removeTreeData(String rootSynthesisCode) {
        // Only this root's entries are removed; other trees keep their data.
        treeRootAccumulationsMap.remove(rootSynthesisCode);
        treeRootAccumulationsSynthesisCodesMap.remove(rootSynthesisCode);
        treeRootMaxProductionMap.remove(rootSynthesisCode);
        treeRootSynshesisCodeLeafAccumulationMap.remove(rootSynthesisCode);
        treeRootSynthesisCodeAccumulationMap.remove(rootSynthesisCode);
        treeRootSynthesisCodesAccumulationByPathMap.remove(rootSynthesisCode);
    }
}
