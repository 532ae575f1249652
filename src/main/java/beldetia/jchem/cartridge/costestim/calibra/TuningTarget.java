/*
 * Holds a target result and an allowed distance; FineTuner stops once the absolute difference is
 * at most targetResultDelta.
 */
package beldetia.jchem.cartridge.costestim.calibra;

public class TuningTarget
{
    int targetResult;
    int targetResultDelta;
    

    public TuningTarget(int targetResult, int targetResultDelta)
    {
        this.targetResult = targetResult;
        this.targetResultDelta = targetResultDelta;
    }


    public String toString()
    {
        return "TuningTarget[targetResult=" + targetResult + ",targetResultDelta=" + targetResultDelta + "]";
    }
}
