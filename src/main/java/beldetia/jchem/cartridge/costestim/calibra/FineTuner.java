/*
 * Searches for a parameter value whose tested result lies within a tolerance of a target, assuming
 * the result rises with the parameter. tune tests the start value, then repeatedly moves
 * current.param and re-tests it through the TuningDataTester. Snapshots of current taken before
 * each move become the upper bound after an overshoot or the lower bound after an undershoot.
 * Without an opposite bound the parameter is halved or raised by half; with one, it moves halfway
 * toward that bound.
 */
package beldetia.jchem.cartridge.costestim.calibra;

import beldetia.jchem.cartridge.util.JCartLogger;

public class FineTuner
{
    private static JCartLogger logger = JCartLogger.getLogger(FineTuner.class);

    private TuningTarget tuningTarget;
    private TuningData current;
    private TuningData upper;
    private TuningData lower;
    private TuningDataTester tuningDataTester;


    public FineTuner(TuningTarget tuningTarget, TuningData startData, TuningDataTester tuningDataTester)
    {
        this.tuningTarget = tuningTarget;
        current = startData;
        this.tuningDataTester = tuningDataTester;
    }


    public TuningData tune() throws Exception
    {
        TuningData tp = null;
        tuningDataTester.test(current);
        while (needsMoreTuning())
        {
            tp = calcTuningParam();
            tuningDataTester.test(tp);
        }
        // When the loop runs, tp is always current itself, so the returned object is the mutated
        // startData instance in both cases.
        if (tp == null)
            tp = current;
        return tp;
    }


    private int currentResultDelta()
    {
        return tuningTarget.targetResult - current.result;
    }


    private TuningData calcTuningParam() throws Exception
    {
        if (isCurrentOvershot())
        {
            upper = initReplCandidate(upper);
            upper = replace(upper);
        } else
        {
            lower = initReplCandidate(lower);
            lower = replace(lower);
        }
        return current;
    }


    private TuningData initReplCandidate(TuningData replCandidate)
    {
        if (replCandidate == null)
            replCandidate = (TuningData) current.clone();
        return replCandidate;
    }


    private boolean isCurrentOvershot()
    {
        return currentResultDelta() < 0;
    }


    private TuningData replace(TuningData replCandidate) throws Exception
    {
        int replResultDelta = tuningTarget.targetResult - replCandidate.result;
        // Stops divergence: the current miss may be at most 1.3 times the bound's miss. For
        // example, target 10, bound result 14 and current result 16 give 6 > 5.2, which throws. A
        // bound just cloned from current always passes.
        if (Math.abs(currentResultDelta()) <= Math.abs(replResultDelta) * 1.3)
        {
            replCandidate = calcNewParam(replCandidate);
            return replCandidate;
        } else
        {
            throw new Exception((new StringBuilder(
                    "currentDelta is significantly worse than replacementDelta: ")).append(
                    currentResultDelta()).append(", ").append(replResultDelta).toString());
        }
    }


    private TuningData calcNewParam(TuningData replCandidate)
    {
        TuningData oldCurrent = (TuningData) current.clone();
        double newDelta = -1D;
        TuningData opposite = getOpposite(replCandidate);
        if (logger.isDebugEnabled())
            logger.debug("opposite=" + opposite);
        if (opposite == null)
        {
            int cd = currentResultDelta();
            // Integer |cd|/cd is ±1, so below the target param becomes 1.5 times itself, and above
            // the target it becomes half of itself.
            newDelta = (Math.abs(cd) / cd * current.param) / 2D;
        } else
        {
            newDelta = (opposite.param - current.param) / 2D;
        }
        if (logger.isDebugEnabled())
            logger.debug((new StringBuilder("current.param=")).append(current.param).append(", newDelta=").append(
                    newDelta).toString());
        current.param += newDelta;
        // The pre-move snapshot is returned and becomes the new bound, while current keeps the
        // moved param and its old result until it is tested again.
        return oldCurrent;
    }


    private TuningData getOpposite(TuningData bound)
    {
        if (bound == null)
            throw new IllegalArgumentException("bound is null");
        // Bounds are compared by identity, so this relies on the caller passing the very object
        // stored in upper or lower.
        if (bound == upper)
            return lower;
        else
            return upper;
    }


    private boolean needsMoreTuning()
    {
        return Math.abs(current.result - tuningTarget.targetResult) > tuningTarget.targetResultDelta;
    }


    public String toString()
    {
        return "FineTuner[tuningTarget=" + tuningTarget + ",current=" + current + ",upper=" + upper + ",lower=" +
               lower + "]";
    }


    /**
     * With result = (int) param / 4 and target 10, 600 gives 150, then halving gives 300→75,
     * 150→37, 75→18 and 37.5→9, which is within 1 and stops.
     */
    public static void main(String[] args)
    {
        JCartLogger.setLevel("beldetia", 3);
        try
        {
            TuningTarget tt = new TuningTarget(10, 1);
            TuningData sd = new TuningData(600D, -1);
            TuningDataTester tdt = new TuningDataTester()
            {
                public void test(TuningData tuningData) throws Exception
                {
                    tuningData.result = (int) tuningData.param / 4;
                    System.err.println((new StringBuilder("param=")).append(tuningData.param).append(
                            ", result=").append(tuningData.result).toString());
                }
            };
            FineTuner ft = new FineTuner(tt, sd, tdt);
            ft.tune();
        } catch (Throwable tbl)
        {
            tbl.printStackTrace();
        }
    }
}
