/*
 * Finds orientations of a molecule whose 2D projection, as measured by MoleculeProjector, has the
 * smallest or largest area or radius, using gradient optimization over rotations. The class is its
 * own objective for GradientOptimization: setVariables turns a two-component vector into an
 * incremental rotation of the stored molecule copy about its centroid, getFunctionValue measures
 * the projection, and getFunctionGradient estimates slopes by central differences. Results are
 * cached in fields and guarded by the valid flag. setMolecule and setM clear that flag, and run
 * sets it after optimizing from the projector's own maximal and minimal projections. The getters
 * start run or an optimization themselves when the cache is invalid, so setMolecule or the
 * one-argument constructor must come first.
 */
package beldetia.calculations;

import beldetia.marvin.modelling.debug.ErrPrint;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.marvin.modelling.struc.ConformerEquivalenceUtils;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.Molecule;

public class MPOptimizer implements Runnable, GradientOptimization.FunctionToMinimize {

    private Molecule m = null;
    private double[] area = new double[3]; //original, min, max
    private boolean minimize = true;
    private MoleculeProjector mp = null;
    private boolean areaMode = true;
    /**
     * Variables last applied to the molecule; setVariables rotates only by the difference from
     * these, so the stored coordinates accumulate every rotation.
     */
    private double[] previousVariables = null;
    private double[] variables = null;
    private double[] gradient = null;
    private double[] rotation = null;
    /**
     * Finite-difference step for the gradient; the rotation angle is the length of the variable
     * vector, so this is also the probe angle.
     */
    private double step = .0001;
    /**
     * Rotation center, computed lazily as the coordinate centroid in rot and cleared before each
     * optimization so it follows the current coordinates.
     */
    private double[] center = null;
    private double[][] coord = null;
    private double minimalArea = 0;
    private Molecule minimalAreaProjection = null;
    private double maximalArea = 0;
    private Molecule maximalAreaProjection = null;
    private double originalArea = 0;
    private Molecule originalAreaProjection = null;
    //projection by radius
    private double minimalRadius = 0;
    private double maximalRadius = 0;
    private double radius = 0;
    private double origRadius = 0;
    /**
     * True once run has filled the cached extremes; setMolecule and setM reset it, and while it is
     * false the getters recompute.
     */
    private boolean valid = false;
    private double[] radii = null;
    private boolean fullMode = true;


    public MPOptimizer() {

    }

    public MPOptimizer(Molecule m) {

        this.setMolecule(m);

    }

    public void run() {

        MPOptimizer mp = this;

        // A separate projector from the current molecule gives the starting values; it does not
        // replace the mp field the objective uses.
        MoleculeProjector molProj = new MoleculeProjector(m);

        area[0] = molProj.getArea();

        originalArea = area[0];

        origRadius = molProj.radius;

        area[1] = molProj.getMinimalArea();

        area[2] = molProj.getMaximalArea();

        ErrPrint.errPrint("Starting areas:", area);

        // Order matters: getOriginalArea rebuilds mp from the current molecule, then each
        // optimization starts from a clone of an extreme projection; valid stays false throughout
        // so both searches really run.
        if (!valid) {
            getOriginalArea();
            m = maximalAreaProjection.cloneMolecule();
            getMaximalArea();
            m = minimalAreaProjection.cloneMolecule();
            getMinimalArea();
            setValid(true);
        }

    }

    public double[] getFunctionGradient() {


        getFunctionValue();
        // central difference along each variable
        for (int i = 0; i < gradient.length; i++) {
            // The variable is moved by +step and -step in place, and setVariables rotates the
            // molecule by each change. Example: e1=5.0002, e2=4.9998, step 0.0001 gives
            // 0.0004/0.0002 = 2.
            variables[i] += step;
            setVariables(variables);
            double e1 = getFunctionValue();
            variables[i] -= 2 * step;
            setVariables(variables);
            double e2 = getFunctionValue();
            gradient[i] = (e1 - e2) / (2 * step);
            // Adding step back and reapplying returns the molecule to the base orientation before
            // the next variable is probed.
            variables[i] += step;
            setVariables(variables);
        }

        return gradient;
    }

    public double getFunctionValue() {
        double val = 0;


        if (areaMode) {
            mp.setM(m);
            val = mp.calculateArea();
        } else {
            mp.setM(m);
            val = mp.calculateArea();
            // Radius mode still runs calculateArea before reading the projector's radius field.
            val = mp.radius;
        }

        // Maximization minimizes the negative; getMaximalArea and getMaximalRadius negate the
        // result back.
        if (!minimize) val = -val;

        return val;
    }

    public double[] getVariables() {
        return variables;
    }

    public boolean isCancelled() {
        return false;
    }

    public void print() {
        System.err.println();
    }

    public void print(String comment) {
        System.err.println(comment);
    }

    public boolean setVariables(double[] variables) {

        if (rotation == null) {
            double[] rotation = new double[variables.length];
        }

        // Only a vector of the allocated length updates the rotation, which is the change since
        // the previous call. Example: previous (0.1, 0), new (0.1, 0.0001) gives a rotation of (0,
        // 0.0001).
        if (this.variables.length == variables.length) {
            for (int i = 0; i < variables.length; i++) {
                this.rotation[i] = (variables[i] - previousVariables[i]);
                previousVariables[i] = variables[i];
            }
        }
        // Coordinates are read fresh from the molecule, rotated and written back, so rotations
        // compound on the stored copy.
        coord = ConformerEquivalenceUtils.getMolCoordinates(m, coord);
        coord = rot(coord, rotation);
        ConformerEquivalenceUtils.setMolCoordinates(m, coord);
        return true;
    }

    private double[][] rot(double[][] coord, double[] rotation) {
        // The vector's length is the angle, and its unit direction with z=0 is the axis, so
        // rotations are about axes in the x-y plane. Example: (0.0003, 0.0004) gives angle 0.0005
        // about axis (0.6, 0.8, 0).
        double theta = JLinAlg.VLength(rotation);
        double[] a = JLinAlg.VectUnit(2, rotation, 0, null);
        double ax = a[0];
        double ay = a[1];
        double az = 0;
        // The centroid is taken from the coordinates on first use and reused for later rotations
        // until a caller resets center to null.
        if (center == null) {

            center = new double[3];
            for (int i = 0; i < coord.length; i++) {
                center[0] += coord[i][0];
                center[1] += coord[i][1];
                center[2] += coord[i][2];
            }
            center[0] /= coord.length;
            center[1] /= coord.length;
            center[2] /= coord.length;
        }

        coord = MolGeom.rot(coord, theta, center[0], center[1], center[2], ax, ay, az);

        return coord;


    }

    public Molecule getM() {
        return m;
    }

    /**
     * Unlike setMolecule, this stores the projector's areas and extreme projections without
     * comparing them with the original area, and it leaves the coordinate and variable arrays
     * untouched.
     */
    protected void setM(Molecule m) {


        mp = new MoleculeProjector(m);

        area[0] = mp.calculateArea();
        area[1] = mp.getMinimalArea();
        area[2] = mp.getMaximalArea();

        minimalAreaProjection = mp.getMinimalProjection();
        maximalAreaProjection = mp.getMaximalProjection();
        setValid(false);


        this.m = m.cloneMolecule();


    }

    public void scaleRadii(double s) {

        // Has no effect until setMolecule, setM or getOriginalArea has created a projector.
        if (mp != null) {
            mp.scaleRadii(s);
        }
    }

    public void setMolecule(Molecule m) {

        this.m = m.cloneMolecule();
        // The caller's molecule keeps its input orientation as the original projection, while
        // optimization rotates only this.m.
        originalAreaProjection = m.cloneMolecule();
        coord = ConformerEquivalenceUtils.getMolCoordinates(m);
        center = null;
        setValid(false);
        // Two variables, because rot reads only the first two components as the axis direction.
        previousVariables = new double[2];
        variables = new double[2];
        gradient = new double[2];
        rotation = new double[2];

        mp = new MoleculeProjector(m);

        originalArea = mp.calculateArea();

        double area = mp.getMaximalArea();

        // A starting extreme falls back to the input orientation when the projector's is no
        // better. With original 40 and projector maximum 38, the maximum stays 40 and the input
        // molecule is its projection.
        if (area > originalArea) {
            maximalArea = area;
            maximalAreaProjection = mp.getMaximalProjection();
        } else {
            maximalArea = originalArea;
            maximalAreaProjection = m.cloneMolecule();
        }

        area = mp.getMinimalArea();
        if (area < originalArea) {
            minimalArea = area;
            minimalAreaProjection = mp.getMinimalProjection();
        } else {
            minimalArea = originalArea;
            minimalAreaProjection = m.cloneMolecule();
        }
        // The projector's maximal projection also becomes the minimum if its area is lower still.
        area = mp.getMaximalArea();
        if (area < minimalArea) {
            minimalArea = area;
            minimalAreaProjection = mp.getMaximalProjection();
        }

    }

    public boolean isMinimize() {
        return minimize;
    }

    public void setMinimize(boolean minimize) {
        this.minimize = minimize;
    }

    public void setMinimalMode(boolean minimize) {
        setMinimize(minimize);
    }

    public boolean isAreaMode() {
        return areaMode;
    }

    public void setAreaMode(boolean areaMode) {
        this.areaMode = areaMode;
    }

    public double getMinimalArea() {
        if (!isValid()) {
            setMinimalMode(true);
            areaMode = true;
            center = null;
            // The optimizer drives setVariables and getFunctionValue until the RMS gradient falls
            // below 0.01. If it throws, the trace is printed and the molecule's last orientation
            // is still measured.
            GradientOptimization o = new GradientOptimization(this);
            o.setGradientRMSLimit(.01);
            try {
                o.run();
            } catch (GradientOptimization.GradientOptimizationException e) {
                e.printStackTrace();
            }
            minimalArea = getFunctionValue();

            // Radius mode is switched on briefly to read the radius at the same orientation, then
            // area mode is restored for later calls.
            areaMode = false;
            minimalRadius = getFunctionValue();
            areaMode = true;

            minimalAreaProjection = m.cloneMolecule();
        }
        return minimalArea;
    }

    private void setMinimalArea(double minimalArea) {
        this.minimalArea = minimalArea;
    }

    public double getMaximalArea() {
        if (!isValid()) {
            setMinimalMode(false);
            areaMode = true;
            center = null;
            GradientOptimization o = new GradientOptimization(this);
            o.setGradientRMSLimit(.01);
            try {
                o.run();
            } catch (GradientOptimization.GradientOptimizationException e) {
                e.printStackTrace();
            }
            // Negating undoes the maximization sign flip: a function value of -12.5 records a
            // maximal area of 12.5.
            maximalArea = -getFunctionValue();

            areaMode = false;
            maximalRadius = -getFunctionValue();
            areaMode = true;

            maximalAreaProjection = m.cloneMolecule();
        }
        return maximalArea;
    }

    private void setMaximalArea(double maximalArea) {
        this.maximalArea = maximalArea;
    }

    public double getArea() {
        // An invalid cache starts the full run; after it, valid is true and getOriginalArea
        // returns the stored value without recomputing.
        if (!isValid()) {
            fullMode = false;
            setMinimalMode(true);
            setAreaMode(false);
            run();
        }
        return getOriginalArea();
    }

    public double getOriginalArea() {
        if (!isValid()) {
            // The projector rebuilt from the current molecule also becomes the one the objective
            // uses.
            mp = new MoleculeProjector(m);
            originalArea = mp.calculateArea();
            radius = mp.getRadius();
        }
        return originalArea;
    }

    private void setOriginalArea(double originalArea) {
        this.originalArea = originalArea;
    }

    public double getMinimalRadius() {
        if (!isValid()) {
            // Optimizes only the projected radius and leaves the area results untouched; unlike
            // run, it does not mark the cache valid.
            fullMode = false;
            center = null;
            setMinimalMode(true);
            setAreaMode(false);
            center = null;
            GradientOptimization o = new GradientOptimization(this);
            o.setGradientRMSLimit(.01);
            try {
                o.run();
            } catch (GradientOptimization.GradientOptimizationException e) {
                e.printStackTrace();
            }
            minimalRadius = getFunctionValue();
            areaMode = true;

        }
        return minimalRadius;
    }

    private void setMinimalRadius(double minimalRadius) {
        this.minimalRadius = minimalRadius;
    }

    public double getMaximalRadius() {
        if (!isValid()) {
            center = null;
            fullMode = false;
            setMinimalMode(false);
            setAreaMode(false);
            center = null;
            GradientOptimization o = new GradientOptimization(this);
            o.setGradientRMSLimit(.01);
            try {
                o.run();
            } catch (GradientOptimization.GradientOptimizationException e) {
                e.printStackTrace();
            }
            // Negated back, as in getMaximalArea.
            maximalRadius = -getFunctionValue();
            areaMode = true;
        }
        return maximalRadius;
    }

    private void setMaximalRadius(double maximalRadius) {
        this.maximalRadius = maximalRadius;
    }

    public double getRadius() {
        if (!isValid()) {
            fullMode = false;
            setAreaMode(false);
            run();
        }
        return getOrigRadius();
    }

    public double getOrigRadius() {
        // An invalid cache starts run, which takes origRadius from the starting projector it
        // builds.
        if (!isValid()) {
            fullMode = false;
            setAreaMode(false);
            run();
        }
        return origRadius;
    }

    private void setOrigRadius(double origRadius) {
        this.origRadius = origRadius;
    }

    public boolean isValid() {
        return valid;
    }

    private void setValid(boolean valid) {
        this.valid = valid;
    }

    public Molecule getMinimalAreaProjection() {
        if (!isValid()) {
            fullMode = false;
            setAreaMode(true);
            setMinimalMode(true);
            run();
        }
        return minimalAreaProjection;
    }

    public Molecule getMaximalAreaProjection() {
        // Runs the same full pass as getMinimalAreaProjection; run computes both extremes whatever
        // minimize flag is set here.
        if (!isValid()) {
            fullMode = false;
            setAreaMode(true);
            setMinimalMode(true);
            run();
        }
        return maximalAreaProjection;
    }

    public Molecule getOriginalAreaProjection() {
        // Never recomputed: it is the clone of the molecule passed to setMolecule, or null if only
        // the no-argument constructor was used.
        return originalAreaProjection;
    }
}
