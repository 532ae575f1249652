/*
 * Drives a molecular dynamics run on one Molecule. The setters record the force field, integrator,
 * step time, step count, temperature, centering, trajectory and debug choices, and InitMD turns
 * them into a ForceField and an Integrator bound to the molecule. InitMD runs from
 * setInputMolecule and again at the start of RunMD, so choices made later take effect only at the
 * next of those calls. RunMD advances the integrator stepno times and NextStep advances it once;
 * both copy coordinates back into the molecule, tag it with time or step and energy, and may write
 * it to the trajectory stream. The integrator-level setters and getVelocities act on whichever
 * integrator InitMD built last.
 */
package beldetia.marvin.modelling.md;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

public class MolecularDynamics {

  //Input molecule for MD
  private Molecule mol;

  // molecule centering 
  private boolean centerMolecule = false;

  // Step time in femtoseconds
  private double steptime = 0.1;

  // No. of steps to do 
  private int stepno = 1000;

  //Which force field should we use?  
  private int forcefieldtype = FF_DREIDING;

  //Which integrator should we use?
  private int integratortype = INT_VELOCITYVERLET;

  // Temperature in Kelvins
  private double temperature = 300.0;

  // how many steps elapsed so far
  private int elapsedstep = 0;

  // simulation time elapsed
  private double elapsedtime = 0.0;

  // Force fields
  static final int FF_NOTKNOWN = 0;
  /**
   * Codes stored in forcefieldtype; InitMD builds NewDreidingFF for FF_NEWDREIDING and DreidingFF
   * for every other code, FF_MMFF included.
   */
  static final int FF_DREIDING = 1;
  static final int FF_MMFF = 2;
  static final int FF_NEWDREIDING = 3;

  // Integrators
  static final int INT_NOTKNOWN = 0;
  /**
   * Codes stored in integratortype; InitMD maps each of 2 to 5 to its own class and any other code
   * to VelocityVerlet.
   */
  static final int INT_VELOCITYVERLET = 1;
  static final int INT_POSITIONVERLET = 2;
  static final int INT_LEAPFROG = 3;
  static final int INT_STABILIZEDVELOCITYVERLET = 4;
  static final int INT_PROJECTEDVELOCITYVERLET = 5;


  // Force field to USE
  private ForceField ff = null;

  // Integrators
  private Integrator integrator = null;
  /**
   * Energies from the last completed RunMD or NextStep; all three stay 0 until then, and RunMD
   * sets them only once, after its final step.
   */
  private double lastenergy = 0;
  private double lastpotenergy = 0;
  private double lastkinenergy = 0;

  // trajectory constants
  public static final int TRAJ_NONE = 0;
  /**
   * TRAJ_SDF shares the value 2 with TRAJ_MOL, so a test against either constant matches both;
   * setTrajectory selects only these two or TRAJ_NONE.
   */
  public static final int TRAJ_XTC = 1;
  public static final int TRAJ_MOL = 2;
  public static final int TRAJ_SDF = 2;

  // trajectory variables
  private int trajectorytype = TRAJ_NONE;
  /**
   * The dash stands for standard output; setTrajectory also falls back to it when the named file
   * cannot be opened.
   */
  private String trajectoryfile = "-";

  /**
   * Opened by setTrajectory and handed to the MolExporter that saveTrajectory writes through.
   */
  OutputStream trajectorystream = null;
  MolExporter trajectorymolexporter;
  XtcExport trajectoryxtcexport;
  
  /**
   * Leaves mol, ff and integrator null; setInputMolecule must run before RunMD, NextStep or any
   * method that delegates to the integrator, or those calls throw NullPointerException.
   */
  public MolecularDynamics() {

  }

  public MolecularDynamics(Molecule inputmol) throws MDException {
    setInputMolecule(inputmol);
  }

  /**
   * InitMD does not read stepno, so setting the count after the molecule has been set up loses
   * nothing.
   */
  public MolecularDynamics(Molecule inputmol, int steps)
      throws MDException {
    setInputMolecule(inputmol);
    setStepNo(steps);
  }

  /**
   * Null resets to DREIDING, while a non-null string that matches neither name leaves the current
   * code; matching ignores case. The choice reaches the force field only at the next InitMD.
   */
  public void setForceField(String ffstr) {
    if (ffstr != null) {
      if (ffstr.equalsIgnoreCase("newdreiding")) {
        forcefieldtype = FF_NEWDREIDING;
      }
      if (ffstr.equalsIgnoreCase("dreiding")) {
        forcefieldtype = FF_DREIDING;
      }
    } else {
      forcefieldtype = FF_DREIDING;
    }
    return;
  }

  /**
   * Null resets to velocity Verlet; any non-null string not among the four names leaves
   * integratortype unchanged. Matching ignores case, and the choice applies at the next InitMD.
   */
  public void setIntegrator(String intstr) {
    if (intstr != null) {
      if (intstr.equalsIgnoreCase("positionverlet")) {
        integratortype = INT_POSITIONVERLET;
      }
      if (intstr.equalsIgnoreCase("leapfrog")) {
        integratortype = INT_LEAPFROG;
      }
      if (intstr.equalsIgnoreCase("stabilizedvelocityverlet")) {
        integratortype = INT_STABILIZEDVELOCITYVERLET;
      }
      if (intstr.equalsIgnoreCase("projectedvelocityverlet")) {
        integratortype = INT_PROJECTEDVELOCITYVERLET;
      }
    } else {
      integratortype = INT_VELOCITYVERLET;
    }
    return;
  }

  /**
   * Zero or negative counts become 1, so RunMD always performs at least one step.
   */
  public void setStepNo(int stepnumber) {
    if (stepnumber > 0) {
      stepno = stepnumber;

    } else
      stepno = 1;
    return;
  }

  /**
   * Null or empty text restores 0.1 fs; otherwise Double.valueOf parses it and throws
   * NumberFormatException on non-numeric text. Unlike the double overload the parsed value is not
   * capped, so "0.5" stores 0.5 fs.
   */
  public void setTimeStep(String steptimestr) {
    if (steptimestr != null && steptimestr.length() > 0) {
      steptime = Double.valueOf(steptimestr).doubleValue();
    } else {
      steptime = 0.1;
    }
    return;
  }

  /**
   * Negative values fall back to 300 K while 0 K is kept; the value reaches the integrator at the
   * next InitMD.
   */
  public void setTemperature(double temperatureK) {
    if (temperatureK >= 0) {
      temperature = temperatureK;
    } else {
      temperature = 300.0;
    }
    return;
  }

  /**
   * The output stream is opened before the type is examined, so the file is created even when the
   * type turns out empty or unknown; a file that cannot be opened falls back to System.out.
   */
  public void setTrajectory(String trajtype, String trajfile) {

    trajectoryfile = trajfile;
    if (trajectoryfile == null || trajectoryfile.length() <= 0
        || trajectoryfile.equals("-")) {
      trajectoryfile = "-";
      trajectorystream = System.out;
    } else {
      try {
        trajectorystream = new FileOutputStream(trajectoryfile);
      } catch (IOException e) {
        trajectoryfile = "-";
        trajectorystream = System.out;
      }
    }

    // Reset first so that an empty or unrecognised type disables output; any error while building
    // the exporter also reverts to TRAJ_NONE.
    trajectorytype = TRAJ_NONE;
    if (trajtype != null && trajtype.length() > 0) {
      if (trajtype.equalsIgnoreCase("mol")) {
        trajectorytype = TRAJ_MOL;
        try {
          trajectorymolexporter = new MolExporter(trajectorystream, "mol");
        } catch (MolFormatException e) {
          trajectorytype = TRAJ_NONE;
        }catch (IllegalArgumentException e) {
          trajectorytype = TRAJ_NONE;
        }
        catch (IOException e) {
          trajectorytype = TRAJ_NONE;
        }
      }
      if (trajtype.equalsIgnoreCase("sdf")) {
        trajectorytype = TRAJ_SDF;
        try {
          trajectorymolexporter = new MolExporter(trajectorystream, "sdf" );
        } catch (MolFormatException e) {
          trajectorytype = TRAJ_NONE;
        }catch (IllegalArgumentException e) {
          trajectorytype = TRAJ_NONE;
        }
        catch (IOException e) {
          trajectorytype = TRAJ_NONE;
        }
      }
    }
    return;
  }

  /**
   * Levels are bit masks: in the code shown, 8 dumps parameters and input atoms, 4 prints per-step
   * energies and coordinates, and 1 and 2 trace the force-field choice and integrator internals. A
   * level of 0 or below resets to 0 with stderr. The parameter dump shows settings as they stand
   * at this call, so call it after the other setters to see final values.
   */
  public void setDebugLevel(int level, String debugoutputstr) {
    Debug.debuglevel = level;
    if (Debug.debuglevel > 0) {
      if (debugoutputstr == null || debugoutputstr.length() <= 0
          || debugoutputstr.equals("-")) {
        Debug.debugstream = System.err;
      } else {
        try {
          FileOutputStream debugfile = new FileOutputStream(debugoutputstr);
          Debug.debugstream = new PrintStream(debugfile);
        } catch (IOException e) {
          Debug.debugstream = System.err;
        }
      }
      if ((Debug.debuglevel & 8) > 0) {
        Debug.debugstream.println("Calculation parameters:");
        Debug.debugstream.println( "Center molecule: " + centerMolecule );
        Debug.debugstream.println("Forcefield code: " + forcefieldtype);
        Debug.debugstream.println("Integrator code: " + integratortype);
        Debug.debugstream.println("Steptime: " + steptime + " fs");
        Debug.debugstream.println("Stepno: " + stepno);
        Debug.debugstream.println("Debuglevel: " + Debug.debuglevel);
        Debug.debugstream.println("Debugoutput: " + debugoutputstr + "\n\n");
      }

    } else {
      Debug.debuglevel = 0;
      Debug.debugstream = System.err;
    }
    return;
  }

  /**
   * Rejects a null or empty molecule, then calls InitMD, which builds the force field and
   * integrator from the settings current at this moment; setters used afterwards need another
   * InitMD, such as the one RunMD performs, to apply.
   */
  public void setInputMolecule(Molecule inputmol) throws MDException {
    mol = inputmol;
    if (mol == null || mol.isEmpty()) {
      throw new MDException("Molecule is empty");
    }
    if ((Debug.debuglevel & 8) > 0) {

      int atoms = mol.getAtomCount();

      Debug.debugstream.println("Atom number: " + mol.getName());
      Debug.debugstream.println("No.\tRendszam\tTomeg\tX\tY\tZ\n");
      for (int i = 0; i < atoms; ++i) {
        MolAtom a = mol.getAtom(i);
        Debug.debugstream
            .println(i + "\t" + a.getAtno() + "\t" + a.getMass() + "\t"
                + a.getX() + "\t" + a.getY() + "\t" + a.getZ());
      }
      Debug.debugstream.println();
    }
    InitMD();
    return;
  }

  /**
   * Sets centering molecule for center of mass in the initialization.
   * 
   * @param centerMolecule bool
   */
  public void setCenterMolecule( boolean centerMolecule ) {
    // Read only by InitMD, so centering happens at the next InitMD, for instance at the start of
    // RunMD.
    this.centerMolecule = centerMolecule;
  }

  public int getStepNo() {
    return stepno;
  }

  public double getTimeStep() {
    return steptime;
  }

  /**
   * Returns the int step counter widened to double.
   */
  public double getCurrentStepNo() {
    return elapsedstep;
  }

  public double getElapsedTime() {
    return elapsedtime;
  }

  public double getLastTotalEnergy() {
    return lastenergy;
  }

  public double getLastPotentialEnergy() {
    return lastpotenergy;
  }

  public double getLastKineticEnergy() {
    return lastkinenergy;
  }

  /**
   * Delegates to the current integrator; before a molecule has been set, integrator is null and
   * this throws NullPointerException.
   */
  public double[] getVelocities() {
    return integrator.getVelocities();
  }

  public void setVelocities(double[] newvelocities) throws MDException {
    integrator.setVelocities(newvelocities);
  }

  /**
   * Public and repeatable: each call drops the previous force field and integrator, builds fresh
   * ones on mol's current coordinates and resets the step and time counters to zero.
   */
  public void InitMD() throws MDException {

    // Set up force field
    switch (forcefieldtype) {
      case FF_NEWDREIDING:
        ff = new NewDreidingFF(mol);
        if ((Debug.debuglevel & 1) > 0)
          Debug.debugstream.println("MMFF Force field selected");
        break;
      default:
        ff = new DreidingFF(mol);
        if ((Debug.debuglevel & 1) > 0)
          Debug.debugstream.println("Dreiding Force field selected");
    }

    // set up integrator
    switch (integratortype) {
      case INT_POSITIONVERLET:
        integrator = new PositionVerlet(mol, ff);
        break;
      case INT_LEAPFROG:
        integrator = new LeapFrog(mol, ff);
        break;
      case INT_STABILIZEDVELOCITYVERLET:
        integrator = new StabilizedVelocityVerlet(mol, ff);
        break;
      case INT_PROJECTEDVELOCITYVERLET:
        integrator = new ProjectedVelocityVerlet(mol, ff);
        break;
      default:
        integrator = new VelocityVerlet(mol, ff);
    }

    // Order matters: PositionVerlet.setTemperature uses dt to back-project previous positions, so
    // the step time has to be in place first.
    integrator.setStepTime(steptime);
    integrator.setTemperature(temperature);

    if ( centerMolecule ) {
      integrator.centerCoordinates();
    }
    
    elapsedstep = 0;
    elapsedtime = 0.0;
  }

  public Molecule RunMD() throws MDException {

    MDException e = null;

    // Sized for all coordinates; each traced step replaces it with the integrator's array.
    double c[] = new double[mol.getAtomCount() * 3];

    // Rebuilding here makes every RunMD restart from mol's current coordinates with counters at
    // zero, and settings made through the integrator-level setters before this call go with the
    // old integrator.
    InitMD();

    if ((Debug.debuglevel & 4) > 0) {
      Debug.debugstream.println("Step time: " + steptime + " fs");
      Debug.debugstream.println("Step number: " + stepno);
    }

    for (int s = 0; s < stepno; ++s) {

      // next performs one step and yields an MDException on failure or null on success; a failure
      // stops the run before the counters move.
      e = (MDException) integrator.Update().next();
      if (e != null)
        throw e;
      elapsedstep++;
      elapsedtime += steptime;
      // Coordinates are copied into mol per step only when tracing or trajectory output needs
      // them; the TRAJ_MOL test also matches sdf output since both constants are 2.
      if ((Debug.debuglevel & 4) > 0 || trajectorytype == TRAJ_MOL
          || trajectorytype == TRAJ_XTC) {
        c = integrator.getCoordinates();
        if ((Debug.debuglevel & 4) > 0) {
          double pot = integrator.getPotentialEnergy();
          double kin = integrator.getKineticEnergy();
          double sum = kin + pot;
          Debug.debugstream.println("Stepno: " + elapsedstep);
          Debug.debugstream.println("Steptime: " + steptime);
          Debug.debugstream.println("Time: " + elapsedtime);
          Debug.debugstream.println("Pot. energy: " + pot + " kcal/mol");
          Debug.debugstream.println("Kin. energy: " + kin + " kcal/mol");
          Debug.debugstream.println("Sum. energy: " + sum + " kcal/mol");

          Debug.debugstream.println("Temperature: "
              + integrator.getTemperature() + " K");
          Debug.debugstream.println("\t\tx\ty\tz");
          for (int i = 0; i < mol.getAtomCount(); i++) {
            Debug.debugstream.println(i + ".\t" + c[i * 3] + "\t"
                + c[i * 3 + 1] + "\t" + c[i * 3 + 2]);
          }
          Debug.debugstream.println();
        }
        // Writes this step's coordinates into mol before saveTrajectory exports it.
        integrator.storeCoordinates(mol, c);
        saveTrajectory( mol );
      }
    }// end for loop

    // Energies are read once after the loop; with 1000 steps of 0.1 fs the accumulated time, and
    // so the comment, is about 100 fs.
    double pot = integrator.getPotentialEnergy();
    double kin = integrator.getKineticEnergy();
    double sum = kin + pot;
    lastenergy = sum;
    lastkinenergy = kin;
    lastpotenergy = pot;
    // Final copy-back so mol holds the last positions even when no per-step copy happened.
    integrator.storeCoordinates( mol, integrator.getCoordinates() );
    mol.setComment( "Time " + Double.toString( elapsedtime ) + " fs" );
    mol.setProperty( "Energy", Double.toString( sum ) );
    return mol;
  }

  /**
   * Steps the existing integrator once without calling InitMD, so it continues from where RunMD or
   * earlier NextStep calls left off, and it raises stepno so getStepNo counts these extra steps.
   * Counters advance before the step runs, so a failing step still leaves them incremented.
   */
  public Molecule NextStep() throws MDException {

    stepno++;
    elapsedstep++;
    elapsedtime += steptime;
    double c[] = new double[mol.getAtomCount() * 3];
    MDException e = (MDException) integrator.Update().next();

    if (e != null)
      throw e;

    double pot = integrator.getPotentialEnergy();
    double kin = integrator.getKineticEnergy();
    double sum = kin + pot;
    lastenergy = sum;
    lastkinenergy = kin;
    lastpotenergy = pot;

    if ((Debug.debuglevel & 4) > 0) {
      Debug.debugstream.println("Stepno: " + elapsedstep);
      Debug.debugstream.println("Steptime: " + steptime);
      Debug.debugstream.println("Time: " + elapsedtime);
      Debug.debugstream.println("Pot. energy: " + pot + " kcal/mol");
      Debug.debugstream.println("Kin. energy: " + kin + " kcal/mol");
      Debug.debugstream.println("Sum. energy: " + sum + " kcal/mol");

      Debug.debugstream.println("Temperature: " + integrator.getTemperature()
          + " K");
    
      c = integrator.getCoordinates();
      for (int i = 0; i < c.length; i += 3) {
        Debug.debugstream.println("\t\tx\ty\tz");
        Debug.debugstream.println(i + ".\t" + c[i] + "\t" + c[i + 1] + "\t"
            + c[i + 2]);
      }
    }
    c = integrator.getCoordinates();
    integrator.storeCoordinates(mol, c);
    saveTrajectory( mol );
    // elapsedstep is an int widened to double here, so step 3 yields the comment "MD Step 3.0".
    mol.setComment( "MD Step " + Double.toString( elapsedstep ) );
    mol.setProperty( "Energy", Double.toString( sum ) );
    return mol;
  }

  /**
   * Writes only for the mol or sdf types; a write error is printed and the run carries on.
   */
  private void saveTrajectory( Molecule mol ) {    
    if( trajectorytype == TRAJ_MOL || trajectorytype == TRAJ_SDF ) {
      try {
        trajectorymolexporter.write( mol );
      } catch( IOException e ) {
        e.printStackTrace();
      }
    }
  }
  
  /**
   * These four setters change the integrator built by the last InitMD; they shape NextStep calls
   * on it but do not survive the rebuild at the start of RunMD.
   */
  public void setActiveTermostat( boolean activeTermostat, double strength ) {
    integrator.setActiveTermostat( activeTermostat, strength );
  }

  public void setInternalProjection( boolean internalProjection ) {
    integrator.setInternalProjection( internalProjection );
  }

  public void setTranslationRotationProjection( boolean translationRotationProjection ) {
    integrator.setTranslationRotationProjection( translationRotationProjection );
  }

  public void setVirtualResistance( boolean virtualResistance, double resistanceCoeff ) {
    integrator.setVirtualResistance( virtualResistance, resistanceCoeff );
  }

  /**
   * Zero before any integrator exists, otherwise the integrator's own figure; the two getters
   * below follow the same rule.
   */
  public long getProjectionTime() {
    long projectionTime = 0;
    if( integrator != null ) {
      projectionTime = integrator.getProjectionTime();
    }
    return projectionTime;
  }

  
  public long getBMatrixTime() {
    long bMatrixTime = 0;
    if( integrator != null ) {
      bMatrixTime = integrator.getBMatrixTime();
    }
    return bMatrixTime;
  }

  public long getMdTime() {
    long mdTime = 0;
    if( integrator != null ) {
      mdTime = integrator.getMdTime();
    }
    return mdTime;
  }

  /**
   * Set time step in femtoseconds.
   * @param stepSize time step in fs
   */
  public void setTimeStep( double stepSize ) {
      // Caps the step at 0.01 fs: 0.5 stores 0.01 while 0.005 stays 0.005. The new value reaches
      // the integrator at the next InitMD.
      steptime = Math.min( stepSize, 0.01);
  }

  
}
