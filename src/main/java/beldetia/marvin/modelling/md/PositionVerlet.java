/*
 * Advances a molecule by position Verlet steps using three coordinate arrays: c_prev, the current
 * coords inherited from MDTools, and c_next. Each step evaluates the force-field gradient and
 * energy at coords, turns the gradient into accelerations, sets c_next = 2·coords − c_prev +
 * a·dt², estimates velocities by central difference, then shifts coords into c_prev and installs
 * c_next as coords. Update returns an iterator whose next call performs exactly one such step and
 * reports an MDException or null. setStepTime has to run before setTemperature, because the
 * temperature setter rebuilds c_prev from the velocities and dt.
 */
package beldetia.marvin.modelling.md;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Iterator;

public class PositionVerlet extends MDTools implements Integrator {
  
  /**
   * Flat arrays of length atomcount*3, ordered x, y, z per atom like coords.
   */
  double [] c_next, c_prev, a, grad;
  
  double potenergy = 0.0;
  /**
   * Stays 1.0 until setStepTime runs; a c_prev built before then uses this value.
   */
  double dt = 1.0;
  
  ForceField ff = null;
  
  public PositionVerlet(Molecule mol, ForceField forcefield) throws MDException {
    super(mol);
    if( forcefield == null ) {
      throw new MDException( "Force field must be initialized before intergrator called." );
    }
    a = new double[ atomcount * 3 ];
    c_next = new double[ atomcount * 3 ];
    c_prev = new double[ atomcount * 3 ];
    grad = new double[ atomcount * 3 ];
    ff = forcefield;
    // c_prev starts equal to coords, which means zero initial velocity until setTemperature
    // back-projects it.
    for ( int i = 0 ; i < atomcount * 3 ; ++i ) {
      c_prev[i] = coords[i];
      c_next[i] = coords[i];
      grad[i] = 0.0;
      a[i] = 0.0;
    }
  }
  
  public void setStepTime( double femtosectimestep ) throws MDException {
    if( femtosectimestep <= 0.0 ) {
      throw new MDException( "Time step should be positive." );
    }
    dt = femtosectimestep;
  }

  @Override
  public void setTemperature(double temperature) throws MDException {
    super.setTemperature( temperature );
    if( (Debug.debuglevel&0x4) > 0 ) {
      Debug.debugstream.println( "Temperature position update" );
    }
    // Positions one step earlier under the assigned velocities; for example x 1.0, v 0.01 and dt
    // 0.1 give c_prev 0.999.
    for ( int i = 0 ; i < atomcount * 3 ; i++ ) {
      c_prev[i] = coords[i] - velocities[i]*dt; 
    }
  }
  

  public double getPotentialEnergy() {
    return potenergy;
  }

  /**
   * Holds no state of its own: every next call, from this or a fresh iterator, advances the
   * enclosing integrator, so hasNext is always true.
   */
  class UpdateData implements Iterator {

    public boolean hasNext() {
      return true;
    }

    public Object next() {
      MolAtom matom;
      double matommass;

      if ((Debug.debuglevel & 1) > 0) {
        Debug.debugstream.println("NEXT MD step...");
        Debug.debugstream.println("Next atomcount:" + atomcount);
        Debug.debugstream.println("Next length:" + coords.length);
        Debug.debugstream.println("Step time: " + dt + " fs");
        Debug.debugstream.println("Previous coordinates (x y z) Angstrom" );
        for (int i = 0; i < atomcount; ++i) {
        Debug.debugstream.println( i + (new StringBuilder()).append(".\t").append("\t")
            .append(c_prev[i*3]).append("\t").append(c_prev[i*3+1]).append("\t")
            .append(c_prev[i*3+2]).toString());
        }
        Debug.debugstream.println();
        Debug.debugstream.println("Coordinates (x y z) Angstrom" );
        for( int i = 0; i< atomcount; ++i ) {
          matom = mdmol.getAtom(i);
          matommass = matom.getMass();
          Debug.debugstream.println(i + "." + "\t" + matommass + "\t" 
              + coords[i * 3] + "\t" + coords[i * 3 + 1]+ "\t" 
              + coords[i * 3 + 2]);
        }
        Debug.debugstream.println();
        Debug.debugstream.println("Next coordinates (x y z) Angstrom" );
        for (int i = 0; i < atomcount; ++i) {
          Debug.debugstream.println( i + (new StringBuilder()).append(".\t").append("\t")
                .append(c_next[i*3]).append("\t").append(c_next[i*3+1]).append("\t")
                .append(c_next[i*3+2]).toString());
            }
        Debug.debugstream.println();
        Debug.debugstream.println("Velocities (x y z) Angstrom/femtosecond" );
        for( int i = 0; i< atomcount; ++i ) {
          Debug.debugstream.println(i + "."
              + "\t" + velocities[i * 3] + "\t" + velocities[i*3 + 1]
              + "\t" + velocities[i*3 + 2]);
        }
        Debug.debugstream.println(); 
      }
      try {
        // A force-field error ends the step before any array changes and is returned, not thrown.
        grad = ff.Force( coords );
        potenergy = ff.Energy( coords );
      } catch (MDException e) {
        return e;
      }
      
      for (int i = 0; i < atomcount; ++i) {
        matom = mdmol.getAtom(i);
        matommass = matom.getMass();
        // The gradient points uphill, so the minus sign makes the acceleration point toward lower
        // energy; a gradient of 10 on a mass of 1 gives -0.0041868.
        for (int j = 0; j < 3; ++j)
          a[i * 3 + j] = -0.00041868 * grad[i * 3 + j] / matommass;
      }

      if ((Debug.debuglevel & 1) > 0) {
        Debug.debugstream.println("Accelerations (x y z) Angstrom/femtosecond^2" );
        for (int i = 0; i < atomcount; ++i) {
          Debug.debugstream.println(i + "."
             + "\t" + a[i * 3] + "\t" + a[i * 3 + 1]
             + "\t" + a[i*3 + 2]);
          }
        Debug.debugstream.println(); 
      }

      for (int i = 0; i < atomcount; ++i) {
        for (int j = 0; j < 3; ++j) {
          // Example: coords 1.0, c_prev 0.9, a 0 and dt 1 give c_next 1.1 and velocity (1.1 -
          // 0.9)/2 = 0.1, which belongs to the current position, not the new one.
          int ctmp = 3 * i + j;
          c_next[ctmp] = 2*coords[ctmp] - c_prev[ctmp] 
                         + a[ctmp]*dt*dt;
          velocities[ctmp] = (c_next[ctmp] - c_prev[ctmp]) / (2*dt);
        }
      }

      // set new coordinates 
      System.arraycopy( coords, 0, c_prev, 0, coords.length );
      // coords was copied into c_prev just before, so the current positions become the previous
      // ones before c_next replaces them; doing the copy after this call would make c_prev equal
      // the new positions.
      try {
        setCoordinates( c_next ); 
      } catch (MDException e) {
        return e;
      }
      
      if( (Debug.debuglevel&0x2) > 0 ) {
        Debug.debugstream.println( "After MD step..." );
        Debug.debugstream.println( "Coordinates (x y z) Angstrom" );
        for( int i = 0 ; i< atomcount ; ++i ) {
          Debug.debugstream.println( i + "."
                  + "\t" + coords[i*3 ] + "\t" + coords[i*3 + 1] 
                  + "\t" +coords[i*3 + 2] );
          }
        Debug.debugstream.println( "Velocities (x y z) Angstrom/femtosecond" );
        for( int i = 0 ; i< atomcount ; ++i ) {
          Debug.debugstream.println( i + "."
                  + "\t" + velocities[i*3 ] + "\t" + velocities[i*3 + 1] 
                  + "\t" +velocities[i*3 + 2] );
        }
      }
      
      // null signals a step without error
      return null;
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * Each call returns a new iterator; the step itself happens only when next is called on it.
   */
  public Iterator Update() {
    return new UpdateData();
  }

}
