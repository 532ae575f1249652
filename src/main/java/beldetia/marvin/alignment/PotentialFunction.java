package beldetia.marvin.alignment;

/**
 * Interface for penalty functions, which penalizes strange conformations in order
 * to emulate rigid molecules and/or more precise alignments.
 *
 */
interface PotentialFunction {
      public double getFunctionValue(double x);

      /**
       * Derivative of getFunctionValue with respect to the distance x.
       */
      public double getFunctionDerivate(double x);

      public double getWeight();

      public double getTolerance();

      /**
       * True when x counts as satisfying the constraint.
       */
      public boolean isMatch(double x);
}
