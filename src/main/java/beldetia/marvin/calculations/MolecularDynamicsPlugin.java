/*
 * Runs a molecular dynamics simulation on one molecule and returns trajectory frames as they are
 * needed, not all in advance. setParameters configures the MolecularDynamics engine and the
 * sampling times, and setInputMolecule gives the engine a 3D copy of the input. run() must come
 * first: it resets the shared counters, computes the expected frame count and steps until the
 * sampling start to store frame 0. After that, getStructure, getStructures, getResult and the
 * iterator behind getResultSource all call getNextStructure. getNextStructure advances the engine
 * and appends each cloned frame to framesList, so a list index equals a frame number.
 */
package beldetia.marvin.calculations;

import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.modelling.md.MDException;
import beldetia.marvin.modelling.md.MolecularDynamics;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.PluginMDocSource;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;

public class MolecularDynamicsPlugin extends CalculatorPlugin {

    // types understood
    private static String[] TYPE_RANGE = {"structure","structures","count"};

    /**
     * Iterates over frames by calling the outer plugin's frame methods, so iterating also advances
     * the shared simulation state.
     */
    private class ResultIterator implements Iterator {
        public boolean hasNext() {
            return hasNextStructure();
        }
        public Object next() {
            try {
                // Returns null instead of throwing once every frame has been produced; a
                // PluginException from a simulation step becomes a NoSuchElementException.
                return hasNext() ? CalculatorPlugin.getDocument(getNextStructure()) : null;
            } catch (PluginException ex) {
                throw new NoSuchElementException();
            }
        }
        public void remove() throws UnsupportedOperationException {
            throw new UnsupportedOperationException("Element removal is not supported.");
        }
    }

    private static class ResultSource extends PluginMDocSource {
        public ResultSource(Iterator iterator, int maxCount){
          super(iterator,maxCount);
        }
        
        /**
         * k is zero-based, so the label shows k+1. The Energy property is rounded to two decimals
         * with Math.rint, which rounds halves to even: 12.345 gives rint(1234.5) = 1234, shown as
         * 12.34.
         */
        public String getDocLabel(int k, MDocument doc) {
            Molecule mol = (Molecule)doc.getMainMoleculeGraph();
            return "Frame: "+(k+1)+"  Energy: "+(Math.rint(Double.parseDouble(mol.getProperty("Energy"))*100.0)/100.0)+" kcal/mol "+mol.getComment();
        }
    }
    
    // input parameters
    private Object[] types = {"structure"};

    // result
    private MolecularDynamics md = null;
    /**
     * Stored frames in frame-number order; null until run() creates it.
     */
    private ArrayList framesList = null;
    /**
     * True until the first getNextStructure call, which then returns frame 0 stored by run()
     * without stepping again.
     */
    private boolean firstStep = true;
    /**
     * Number of frames already stored in framesList, including frame 0.
     */
    private int currentFrameNumber = 0;
    /**
     * Number of frames expected for the whole run, computed in run() and used as the iterator and
     * result count.
     */
    private int totalFrameNumber = 0;

    // input properties
    private double samplingStartTime = 0.0;
    private double samplingInterval = 10.0; // frames are saved to framesList with this time distance
    /**
     * Also kept here, not only in the engine, because getNextStructure stops stepping at this
     * limit.
     */
    private int stepNumber = 1000;
    
    private MProgressMonitor progressMonitor = null;

    public MolecularDynamicsPlugin() {
        md = new MolecularDynamics();
    }

    public void setForceField(String forcefield) {
        md.setForceField(forcefield);
    }

    public void setIntegrator(String integrator) {
        md.setIntegrator(integrator);
    }

    /**
     * Sets both the local step limit and the engine's step count so they stay equal.
     */
    public void setStepNumber(int stepno) {
        this.stepNumber = stepno;
        md.setStepNo(stepno);
    }

    public void setStepTime(double timestep) {
        // The engine takes the time step as a string.
        md.setTimeStep(Double.toString(timestep));
    }

    public void setInitialTemperature(double temperature) {
        md.setTemperature(temperature);
    }

    public void setSamplingStart(double sampstart) {
        samplingStartTime = sampstart;
    }

    public void setSamplingInterval(double sampinterval) {
        samplingInterval = sampinterval;
    }
    
    public void setCenterMolecule(boolean centerMolecule) {
        md.setCenterMolecule(centerMolecule);
    }        
    
    public void setProgressMonitor(MProgressMonitor pmon) {
        this.progressMonitor = pmon;
    }
    
    private void checkLicense() throws LicenseException {
        // No license lookup is done in this environment.
        if ("SingleModeLicenseEnvironment".equals(licenseEnvironment)) {
           return;
        }
        LicenseHandler.getInstance().checkLicense(getProductName(),licenseEnvironment);
    }

    public String getProductName() {
        return "Conformation Plugin Group";
    }

    /*
     * @param params the property list of the plugin
     */
    public void setParameters(Properties params) throws PluginException {

        // the result types
        String chtypes = params.getProperty("type");
        // Replaces the default type list with the comma-separated values; each token is checked
        // against TYPE_RANGE without trimming, so "structure,count" is valid, but a space after
        // the comma makes the second token " count".
        if (chtypes != null) {
            StringTokenizer st = new StringTokenizer(chtypes, ",");
            types = new Object[st.countTokens()];
            for (int i=0;st.hasMoreTokens();) {
                String token = st.nextToken();
                checkType(token,TYPE_RANGE);
                types[i++] = token;
            }
        }
        
        // MD parameters
        setCenterMolecule(true);
        // Any property that is missing falls back to the default shown, so each call resets every
        // MD setting that is not given.
        setForceField(params.getProperty("forcefield", "dreiding"));
        setIntegrator(params.getProperty("integrator", "velocityverlet"));
        // A non-numeric value makes valueOf throw NumberFormatException.
        setStepNumber(Integer.valueOf(params.getProperty("stepno", "1000")).intValue());
        setStepTime(Double.valueOf(params.getProperty("steptime", "0.1")).doubleValue());
        setSamplingStart(Double.valueOf(params.getProperty("savestart", "0")).doubleValue());
        setSamplingInterval(Double.valueOf(params.getProperty("samplinginterval", "10")).doubleValue());
        setInitialTemperature(Double.valueOf(params.getProperty("temperature", "300")).doubleValue());
    }

    public boolean handlesMultiFragmentMolecules() {
        return false;
    }

    public void checkMolecule(Molecule mol) throws PluginException {
        try {
            super.checkMolecule(mol);
            if (mol.isReaction()) {
                throw new PluginException("Calculation result is not defined for reactions.");
            }
            if (isRgrouped(mol)) {
                throw new PluginException("Calculation result is not defined for molecules with R-groups.");
            }
        } catch (PluginException ex) {
            throw (ex);
        }
    }

    protected void setInputMolecule(Molecule mol) throws PluginException {
        // set 3D if necessary
        if (mol.getDim() < 3){
            // Molecules with fewer than three dimensions are cleaned in place to 3D, with the
            // option string shown, before they go to the engine.
            mol.clean(3, "c3[prehydrogenize]");
        }
        try {
            md.setInputMolecule(mol);
        } catch (MDException ex) {
            throw new PluginException(ex);
        }
    }

    public boolean run() throws PluginException {
        checkLicense();
        try {
            // The counters and the list are reset on every run so that a new input starts again
            // from frame 0.
            md.InitMD();
            firstStep = true;
            currentFrameNumber = 0;
            framesList = null;
            // With 1000 steps and a time step of 0.1, total time is 100; with start 0 and interval
            // 10 this gives ceil((100 - 0) / 10) = 10 frames.
            totalFrameNumber = (int)Math.ceil(((double)stepNumber*md.getTimeStep() - samplingStartTime)/samplingInterval);
            if (progressMonitor != null) {
                progressMonitor.initProgressMonitor("Calculating trajectories", 0, totalFrameNumber);  
            }
            framesList = new ArrayList();
            Molecule nextStepMol = null;
            // Steps while the elapsed time is at most the start time, so frame 0 is the first step
            // after the start; with start 0 at least one step is taken.
            while (md.getElapsedTime() <= samplingStartTime) {
                nextStepMol = md.NextStep();
            }
            // run() already counts frame 0 here, but it is returned through the firstStep path of
            // getNextStructure.
            framesList.add(nextStepMol.cloneMolecule());
            ++currentFrameNumber;
            return true;
        } catch (MDException ex) {
            throw new PluginException(ex);
        }
    }

    public PluginMDocSource getResultSource() throws PluginException {
        // The source is bounded by the expected frame count.
        return new ResultSource(new ResultIterator(), getStructureCount());
    }

    /**
     * returns the number of generated 3D structures.
     * @return generated 3D structure count
     */
    public int getStructureCount() {
        return totalFrameNumber;
    }

    /**
     * returns the next saved structure.
     * @return next 3D structure
     */
    private Molecule getNextStructure() throws PluginException {
        try {
            // First call after run(): returns the stored frame 0 and does not change
            // currentFrameNumber, which is already 1.
            if (firstStep && framesList != null) {
                firstStep = false;
                return (Molecule) framesList.get(0);
            } 
            else {
                Molecule nextStepMol = null;
                // Steps until the elapsed time reaches samplingStartTime + currentFrameNumber *
                // samplingInterval, or until the step limit is reached. Example: start 0, interval
                // 10 and currentFrameNumber 3 step up to time 30.
                while (md.getCurrentStepNo() < stepNumber && md.getElapsedTime() < samplingStartTime + (double)currentFrameNumber * samplingInterval) {
                    nextStepMol = md.NextStep();
                }
                // If the loop took no step because the step limit was reached or the time target
                // was already passed, one more step is taken so a molecule is still returned.
                if (nextStepMol == null){
                    nextStepMol = md.NextStep();
                }
                // The cloned molecule, not the one NextStep returned, is stored and returned.
                nextStepMol = nextStepMol.cloneMolecule();
                framesList.add(nextStepMol);
                ++currentFrameNumber;
                if (progressMonitor != null) {
                    // The progress value equals the stored frame count, matching the maximum set
                    // in run().
                    progressMonitor.setProgressValue(currentFrameNumber);
                } 
                return nextStepMol;
            }
        } catch (MDException ex) {
            throw new PluginException(ex);
        }
    }

    /**
     * @return true if next structure is present
     */
    private boolean hasNextStructure() {
        // With a total of 10, this stays true until frame 9 is stored, so the iterator yields
        // frames 0 to 9.
        return currentFrameNumber < totalFrameNumber;
    }

    /**
     * @return the current frame number that is calculated and saved.
     */
    private int getCurrentFrameNumber() {
        return currentFrameNumber;
    }
    
    /**
     * returns the frame with the given index, calculating frames up to it if needed.
     * @param index the frame number of the desired structure
     * @return the 3D structure indexed by the parameter
     */
    public Molecule getStructure(int index) throws PluginException {
        // Computes frames until frame index is stored. Right after run(), getStructure(2) makes
        // three calls: the first only clears firstStep, and the next two store frames 1 and 2.
        while (getCurrentFrameNumber() <= index){
            getNextStructure();
        }
        return (Molecule)framesList.get(index);
    }
    
    /*
     * calculates all remaining frames and returns every frame
     */
    public Molecule[] getStructures() throws PluginException {
        // Computes every remaining frame before copying the list into an array of the expected
        // size.
        while (getCurrentFrameNumber() < getStructureCount()){
            getNextStructure();
        }
        Molecule[] frames = new Molecule[getStructureCount()];
        framesList.toArray(frames);
        return frames;
    }
    
    public Object[] getResultTypes() {
        return types;
    }

    public int getResultDomain(Object type) {
        return MOLECULES;
    }

    public int getResultCount(Object type) {
        String typestr = type.toString();
        int count = 1;
        // Only "structure" has one result per frame; "structures" and "count" each give a single
        // result.
        if (typestr.equalsIgnoreCase("structure")) {
            count = getStructureCount(); // for geometry count
        }
        return count;
    }
    
    public Object getResult(Object type, int index) throws PluginException {
        String typestr = type.toString();
        if (typestr.equalsIgnoreCase("structure")) { 
            // The index is the frame number and may trigger computing frames up to it.
            return getStructure(index); // index = frame number
        } else if (typestr.equalsIgnoreCase("structures")) {
            return getStructures();
        } else if (typestr.equalsIgnoreCase("count")) {
            return new Integer(getStructureCount());
        } else {
            throw new PluginException("Unknown type: "+type);
        }
    }

    public String getResultAsString(Object type, int index, Object result) throws PluginException {
        if (result instanceof Molecule) {
            // Each molecule is written in SDF with the option string shown; arrays are
            // concatenated in frame order.
            return ((Molecule)result).toFormat("sdf:-a");
        } else if (result instanceof Molecule[]) {
            Molecule[] mols = (Molecule[])result;
            StringBuffer buffer = new StringBuffer();
            for (int i = 0;i < mols.length;++i) {
                buffer.append(mols[i].toFormat("sdf:-a"));
            }
            return new String(buffer);
        } else if (result instanceof Integer) {
            return result.toString();
        } else {
            throw new PluginException("Unknown result: "+result);
        }
    }
}
