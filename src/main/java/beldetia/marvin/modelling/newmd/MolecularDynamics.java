package beldetia.marvin.modelling.newmd;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.marvin.modelling.mm.Dreiding;
import beldetia.marvin.modelling.mm.ForceField;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

public class MolecularDynamics {
    private MDSettings settings = null;
    
    private Molecule mol;                   //Mol struct. to be modified, modelled molecule
    private int stepno = 1000;              //Number of steps defined for the calculation
    private int elapsedstep = 0;            //Number of elapsed steps since start of calculation
    private double elapsedtime = 0;         //Elapsed time since start of calculation

    private ForceField ff = null;                       //Force field instance
    private OldIntegrator integrator = null;    //Integrator instance

    private double lastenergy = 0;          //Last energy values
    private double lastpotenergy = 0;
    private double lastkinenergy = 0;

    public static final int TRAJ_NONE = 0;  //Trajectory save format types
    public static final int TRAJ_XTC = 1;
    public static final int TRAJ_MOL = 2;
    public static final int TRAJ_SDF = TRAJ_MOL;

    private int trajectorytype = TRAJ_NONE;                     //Type of trajectory format
    private String trajectoryfile = "-";                        //Trajectory output file
    OutputStream trajectorystream = null;                       //Trajectory output stream
    MolExporter trajectorymolexporter;                          //Plain text trajectory exporter

    /**
     * Private constructor for prohibiting empty calls
     */
    private MolecularDynamics() {
    }
    

    /**
     * Public constructor to make explicit the usage of MDSettings
     * @param settings MDSettings to be used
     * @see MDSettings
     */
    public MolecularDynamics(MDSettings settings) {
        this.settings = settings; 
    }
    

    /**
     * Public constructor to make explicit the usage of MDSettings with initial molecule
     * @param settings MDSettings to be used
     * @param inputmol main input molecule of the calculation
     * @throws MDException
     * @see MDSettings
     */
    public MolecularDynamics(MDSettings settings, Molecule inputmol) throws MDException {
        this.settings = settings;
        this.setInputMolecule(inputmol);
    }

    /**
     * Public constructor to make explicit the usage of MDSettings with initial molecule, providing number of steps
     * @param settings MDSettings to be used
     * @param inputmol main input molecule of the calculation
     * @param steps number of steps to be applied
     * @throws MDException
     * @see MDSettings
     */
    public MolecularDynamics(MDSettings settings, Molecule inputmol, int steps) throws MDException {
        // Settings come first, because setInputMolecule runs InitMD, which reads them.
        this.settings = settings;
        this.setInputMolecule(inputmol);
        this.setStepNo(steps);
    }

    /**
     * Sets the no of steps to be applied at calculation
     * @param stepnumber no of steps to be applied
     */
    public void setStepNo(int stepnumber) {
        // Zero or negative step counts are clamped to one, so RunMD always performs at least one
        // step.
        if(stepnumber > 0) this.stepno = stepnumber;
        else this.stepno = 1;
    }

    public void setTrajectory(String trajtype, String trajfile) {

        this.trajectoryfile = trajfile;
        // A null, empty or "-" file name sends the trajectory to standard output.
        if(this.trajectoryfile==null || this.trajectoryfile.length() <= 0 || this.trajectoryfile.equals("-")) {
            this.trajectoryfile = "-";
            trajectorystream = System.out;
        }
        else {
            try {
                trajectorystream = new FileOutputStream(this.trajectoryfile);
            }
            catch(IOException ioex) {
                // If the file cannot be opened the trajectory silently falls back to standard
                // output instead of failing.
                this.trajectoryfile = "-";
                trajectorystream = System.out;
            }
        }

        // The type is reset first, so an unknown format name such as "xtc" leaves trajectory
        // output off even though a stream was opened.
        this.trajectorytype = TRAJ_NONE;
        if(trajtype!=null && trajtype.length() >0) {

            if(trajtype.equalsIgnoreCase("mol")) {
                this.trajectorytype = TRAJ_MOL;
                try {
                    this.trajectorymolexporter = new MolExporter(this.trajectorystream, "mol");
                }
                catch(MolFormatException mfex) {
                    this.trajectorytype = TRAJ_NONE;
                }
                catch(IllegalArgumentException iaex) {
                    this.trajectorytype = TRAJ_NONE;
                }
                catch(IOException ioex) {
                    this.trajectorytype = TRAJ_NONE;
                }
            }

            if(trajtype.equalsIgnoreCase("sdf")) {
                // SDF also maps to TRAJ_MOL because TRAJ_SDF equals TRAJ_MOL; only the exporter
                // format string differs.
                this.trajectorytype = TRAJ_MOL;
                try {
                    this.trajectorymolexporter = new MolExporter(this.trajectorystream, "sdf");
                }
                catch(MolFormatException mfex) {
                    this.trajectorytype = TRAJ_NONE;
                }
                catch(IllegalArgumentException iaex) {
                    this.trajectorytype = TRAJ_NONE;
                }
                catch(IOException ioex) {
                    this.trajectorytype = TRAJ_NONE;
                }
            }

        }
    }


    /**
     * Sets the integer parameter, which controls the DebugLevel and Output.
     * Bitwise parameter.
     * @param level Debug level (bitwise)
     * @param debugoutputstr Filename for the debug output
     * @see Debug
     */
    public void setDebugLevel(int level, String debugoutputstr) {
        // Debug level and stream are static, so this setting affects every MolecularDynamics and
        // OldThermostat instance at once.
        Debug.debuglevel = level;
        if(Debug.debuglevel > 0) {
            if(debugoutputstr==null || debugoutputstr.length() <= 0 || debugoutputstr.equals("-"))
                Debug.debugstream = System.err;
            else {
                try {
                    FileOutputStream debugfile = new FileOutputStream(debugoutputstr);
                    Debug.debugstream = new PrintStream(debugfile);
                }
                catch(IOException ioex) {
                    Debug.debugstream = System.err;
                }
            }

            // Bit 8 dumps the settings; it reads settings, so it needs a non-null settings object
            // and prints the current stepno, not one set later.
            if((Debug.debuglevel & 8)>0) {
                Debug.debugstream.println("Calculation parameters:");
                Debug.debugstream.println("TrRot projection: "+settings.isCoolTranslationRotation());
                Debug.debugstream.println("Forcefield: "+settings.getForceFieldNames()[settings.getForceFieldType()]);
                Debug.debugstream.println("Integrator code: "+settings.getIntegratorNames()[settings.getIntegratorType()]);
                Debug.debugstream.println("Steptime: "+settings.getStepSize()+" fs");
                Debug.debugstream.println("Stepno: "+stepno);
                Debug.debugstream.println("Debug level: "+Debug.debuglevel);
                Debug.debugstream.println("Debug output: "+debugoutputstr+"\n\n");
            }
        }
        else {
            // Negative levels are normalised to zero so later bit tests all fail.
            Debug.debuglevel = 0;
            Debug.debugstream = System.err;
        }
    }


    /**
     * Initializes the modelling process by setting the modeled Molecule and
     * by the consequent initialization of force field and integrator objects
     * @param inputmol Modeled molecule, which will be modified
     * @throws MDException
     */
    public void setInputMolecule(Molecule inputmol) throws MDException {
        this.mol = inputmol;
        // A null or atom-free molecule is rejected before InitMD, which would otherwise build a
        // force field on it.
        if(this.mol==null || this.mol.isEmpty()) {
            throw new MDException("Molecule is empty");
        }
        else {
            //=== debug mol info ===
            if((Debug.debuglevel & 8) >0) {
                int atoms = this.mol.getAtomCount();
                Debug.debugstream.println("Atom number: "+this.mol.getName());
                Debug.debugstream.println("No.\tRendszam\tTomeg\tX\tY\tZ\n");
                for(int i=0; i<atoms; i++) {
                    MolAtom a = this.mol.getAtom(i);
                    Debug.debugstream.println(i+"\t"+a.getAtno()+"\t"+a.getMass()+"\t"+a.getX()+"\t"+a.getY()+"\t"+a.getZ());
                }
                Debug.debugstream.println();
            }
            //=== /debug mol info ===
        }
        // Reinitialising here rebuilds the force field and integrator and resets elapsed step and
        // time to zero.
        InitMD();
    }

    /**
     * Gets the real temperature, calculated by the integrator
     * @return value of currently calculated temperature [K]
     */
    public double getLastTemperature() {
        // Throws if no molecule was ever set, because the integrator is created only by InitMD.
        return this.integrator.getRealTemperature();
    }

    /**
     * Gets the number of steps applied at calculation
     * @return Number of steps
     */
    public int getStepNo() {
        return this.stepno;
    }

    /**
     * Gets the number of elapsed steps
     * @return Number of elapsed steps
     */
    public double getCurrentStepNo() {
        return this.elapsedstep;
    }

    public double getElapsedTime() {
        return this.elapsedtime;
    }

    /**
     * Returns with the last calculated total (Ekin + Epot) Energy [kcal/mol]
     * @return Ekin + Epot [kcal/mol]
     */
    public double getLastTotalEnergy() {
        return this.lastenergy;
    }

    /**
     * Returns with the last calculated potential Energy [kcal/mol]
     * @return Epot [kcal/mol]
     */
    public double getLastPotentialEnergy() {
        return this.lastpotenergy;
    }

    /**
     * Returns with the last calculated kinetic Energy [kcal/mol]
     * @return Ekin [kcal/mol]
     */
    public double getLastKineticEnergy() {
        return this.lastkinenergy;
    }

    public double[] getVelocities() {
        return integrator.getVelocities();
    }

    public void setVelocities(double[] newvelocities) throws MDException {
        integrator.setVelocities(newvelocities);
    }

    /**
     * Method for initializing parameters, depending on the current Settings
     * Initializes Forcefield, Integrator schemes.
     */
    public void InitMD() throws MDException {
        // Both branches build the same Dreiding force field; only the debug message depends on the
        // type code.
        switch(settings.getForceFieldType()) {
            case 0:
                ff = new Dreiding(mol);
                if((Debug.debuglevel & 1) > 0)
                    Debug.debugstream.println("MMFF Force field selected");
                break;
            default:
                ff = new Dreiding(mol);
                if((Debug.debuglevel & 1) > 0)
                    Debug.debugstream.println("Dreiding Force field selected");
                break;
        }
        // Every integrator type falls to the default, so a ProjectedVelocityVerlet is always used.
        switch(settings.getIntegratorType()){
            default:
                this.integrator = new ProjectedVelocityVerlet(settings, mol, ff);
                // Fresh random velocities are drawn on every InitMD, so two runs on the same input
                // differ.
                this.integrator.setInitialVelocities();
                elapsedstep = 0;
                elapsedtime = 0;
                break;
        }
    }


    /**
     * Executes the modelling
     * @return Modified molecule
     * @throws MDException
     * @see Molecule
     * @see MDException
     */
    public Molecule RunMD() throws MDException {
        double[] c = new double[mol.getAtomCount()*3];

        // RunMD reinitialises first, so velocities and counters from earlier NextStep calls are
        // discarded and each run starts from new random velocities.
        this.InitMD();

        //=== molekula koordinatainak kiiratasa ===
        if((Debug.debuglevel & 4)>0) {
            Debug.debugstream.println("Step time: "+settings.getStepSize()+" fs");
            Debug.debugstream.println("Step number: "+stepno);
        }

        for(int s = 0; s < stepno; s++) {

            double steptime = settings.getStepSize();

            // The first element yielded by Update carries a failure; null means the step
            // succeeded.
            MDException e = (MDException)integrator.Update().next();

            if(e!=null) {
                throw e;
            }

            // Counters advance only after a successful update, so after an exception they count
            // completed steps.
            elapsedstep++;
            elapsedtime+=steptime;

            //=== ha DEBUG szintu a kimenetunk vagy Trajectory fut, egyebkent
            //    a Velocity Verlet integrator mar frissitette a koordinatakat
            //    es a felesleges frissitesek elkerulese erdekeben ezt nem tesszuk meg
            if((Debug.debuglevel & 4)>0
                    || trajectorytype==TRAJ_MOL
                    || trajectorytype==TRAJ_XTC) {

                c = integrator.getCoordinates();

                if((Debug.debuglevel & 4)>0) {
                    double pot = integrator.getPotentialEnergy();
                    double kin = integrator.getKineticEnergy();
                    double sum = kin + pot;

                    Debug.debugstream.println("Stepno: "+elapsedstep);
                    Debug.debugstream.println("Steptime: "+steptime);
                    Debug.debugstream.println("Time: "+elapsedtime);
                    Debug.debugstream.println("Pot. energy: "+pot+" kcal/mol");
                    Debug.debugstream.println("Kin. energy: "+kin+" kcal/mol");
                    Debug.debugstream.println("Sum. energy: "+sum+" kcal/mol");
                    Debug.debugstream.println("Temperature: "+integrator.getTemperature()+" K");
                    Debug.debugstream.println("\t\tx\ty\tz");
                    for (int i = 0; i < mol.getAtomCount(); i++)
                        Debug.debugstream.println(i+"."+"\t"+c[i*3]+"\t"+c[i*3+1]+"\t"+c[i*3+2]);
                    Debug.debugstream.println();
                }

                //=== molekula koordinatainak belovese ===
                integrator.storeCoordinates(mol,c);

                //=== trajectory fajlba mentes ===
                saveTrajectory(mol);
            }
        }

        double pot = integrator.getPotentialEnergy();
        double kin = integrator.getKineticEnergy();
        double sum = kin + pot;
        lastenergy = sum;
        lastkinenergy = kin;
        lastpotenergy = pot;

        // The molecule receives the final coordinates here even when no per-step copy was made.
        integrator.storeCoordinates(mol,integrator.getCoordinates());

        // Elapsed time is in fs because each step adds getStepSize, which is logged in fs.
        mol.setComment("Time "+Double.toString(elapsedtime)+" fs");
        mol.setProperty("Energy",Double.toString(sum));

        return this.mol;
    }


    public Molecule NextStep() throws MDException {
        double steptime = settings.getStepSize();

        // Each single step also extends stepno, so getStepNo counts RunMD steps plus NextStep
        // calls.
        stepno++;
        elapsedstep++;
        elapsedtime+=steptime;

        double[] c = new double[mol.getAtomCount()*3];

        // Unlike RunMD, NextStep does not reinitialise and continues from the current integrator
        // state.
        MDException e = (MDException)integrator.Update().next();

        if(e!=null) {
            throw e;
        }

        double pot = integrator.getPotentialEnergy();
        double kin = integrator.getKineticEnergy();
        double sum = kin + pot;

        lastenergy = sum;
        lastkinenergy = kin;
        lastpotenergy = pot;

        if((Debug.debuglevel & 4)>0) {
            Debug.debugstream.println("Stepno: "+elapsedstep);
            Debug.debugstream.println("Steptime: "+steptime);
            Debug.debugstream.println("Time: "+elapsedtime);
            Debug.debugstream.println("Pot. energy: "+pot+" kcal/mol");
            Debug.debugstream.println("Kin. energy: "+kin+" kcal/mol");
            Debug.debugstream.println("Sum. energy: "+sum+" kcal/mol");
            Debug.debugstream.println("Temperature: "+integrator.getTemperature()+" K");
            c = integrator.getCoordinates();
            for(int i=0; i<c.length; i+=3)
            {
                Debug.debugstream.println("\t\tx\ty\tz");
                // The printed index is i, a coordinate offset, so atom 2 appears as 6.
                Debug.debugstream.println(i+"."+"\t"+c[i]+"\t"+c[i+1]+"\t"+c[i+2]);
            }
        }

        c = integrator.getCoordinates();

        integrator.storeCoordinates(mol,c);

        //=== trajectory fajlba mentes ===
        saveTrajectory(mol);

        mol.setComment("MD Step "+Double.toString(elapsedstep));
        mol.setProperty("Energy",Double.toString(sum));

        return this.mol;
    }

    private void saveTrajectory(Molecule mol) {
        // Both tests compare against the same constant; only TRAJ_MOL output is written, so XTC
        // frames are never saved.
        if(this.trajectorytype == TRAJ_SDF || this.trajectorytype == TRAJ_SDF) {
            try {
                this.trajectorymolexporter.write(mol);
            }
            catch(IOException ioex) {
                // Write failures are only printed; the simulation continues without that frame.
                ioex.printStackTrace();
            }
        }
    }

    /**
     * Gets the projection time measured by the integrator
     * @return Projection time, 0 if there is no integrator
     */
    public long getProjectionTime() {
        long projectionTime = 0;
        if(this.integrator!=null) {
            projectionTime = this.integrator.getProjectionTime();
        }
        return projectionTime;
    }

    /**
     * Gets the B matrix time measured by the integrator
     * @return B matrix time, 0 if there is no integrator
     */
    public long getBMatrixTime() {
        long bMatrixTime = 0;
        if(this.integrator!=null) {
            bMatrixTime = this.integrator.getBMatrixTime();
        }
        return bMatrixTime;
    }

    /**
     * Gets the MD time measured by the integrator
     * @return MD time, 0 if there is no integrator
     */
    public long getMdTime() {
        long mdTime = 0;
        if(this.integrator!=null) {
            mdTime = this.integrator.getMdTime();
        }
        return mdTime;
    }


}
