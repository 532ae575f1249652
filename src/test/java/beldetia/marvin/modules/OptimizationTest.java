package beldetia.marvin.modules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.BitSet;

import org.junit.Test;

public class OptimizationTest {

    @Test
    public void quickSortOrdersWithTies() {
        final int[] a = {5, 1, 4, 1, 5, 9, 2, 6, 5, 3};
        Optimization.quickSort(0, a.length - 1, new Optimization.Sortable() {
            public boolean isGreater(int i, int j) {
                return a[i] > a[j];
            }

            public void swap(int i, int j) {
                int t = a[i];
                a[i] = a[j];
                a[j] = t;
            }
        });
        assertArrayEquals(new int[] {1, 1, 2, 3, 4, 5, 5, 5, 6, 9}, a);
    }

    @Test
    public void gradOptFindsTheMinimumOfAQuadratic() {
        final double[] var = {5, 5};
        final double[] grad = new double[2];
        Optimization opt = new Optimization(new Optimization.FunctionOptimization() {
            public double GetFunction(BitSet flags) {
                double x = var[0] - 1, y = var[1] + 2;
                if (flags.get(1)) {
                    grad[0] = 2 * x;
                    grad[1] = 20 * y;
                }
                return x * x + 10 * y * y + 3;
            }

            public double[] getVariablesScratch() {
                return var;
            }

            public double[] getGradientsScratch() {
                return grad;
            }
        }, null);
        assertEquals(3, opt.GradOpt(48, 1e-10), 1e-8);
        assertEquals(1, var[0], 1e-4);
        assertEquals(-2, var[1], 1e-4);
    }

    @Test
    public void rictStepPlacesTheAtomFromLengthAngleAndTorsion() {
        // atom 0 is placed; atoms 1-3 are fixed: 0-1 1.5 A, 0-1-2 109.5 degrees, 0-1-2-3 180 degrees
        final double[] x = {0.3, 0.2, 0.1, 0, 0, 0, 1.5, 0, 0, 2.0, 1.4, 0};
        final int[][] icd = {{3, 0, 1}, {4, 0, 1, 2}, {8, 0, 1, 2, 3}};
        final double[] icv = {1.5, Math.toRadians(109.5), Math.PI};
        Optimization.RICT r = new Optimization.RICT() {
            public int getAtomCount() {
                return 4;
            }

            public double[] getCartesianCoordinates() {
                return x;
            }

            public int getDimensionCount() {
                return 3;
            }

            public int getInternalCoordinateCount() {
                return icd.length;
            }

            public int[][] getInternalCoordinateDescriptors() {
                return icd;
            }

            public double[] getInternalCoordinateValues() {
                return icv;
            }

            public double[] getMetric() {
                return new double[] {1, 1, 1};
            }

            public void requestStructureWindow() {
            }
        };
        Optimization.RICTStep step = new Optimization.RICTStep();
        assertEquals(0, step.doSingleAtomStep(r));
        // 109.5 degrees from the 1-2 axis at 1.5 A, trans to atom 3 (in the plane, y < 0)
        assertEquals(1.5 * Math.cos(Math.toRadians(109.5)), x[0], 1e-5);
        assertEquals(-1.5 * Math.sin(Math.toRadians(109.5)), x[1], 1e-5);
        assertEquals(0, x[2], 1e-5);
        assertEquals(1.5, x[6], 0);
    }
}
