/*
 * Pairs a trial parameter with the result a TuningDataTester measured for it; clone makes the
 * independent snapshots FineTuner keeps as bounds.
 */
package beldetia.jchem.cartridge.costestim.calibra;

public class TuningData implements Cloneable {
    double param;
    int result;

    public TuningData(double param, int result) {
        this.param = param;
        this.result = result;
    }


    public int compare(TuningData other) {
        return result - other.result;
    }


    public String toString() {
        return "TuningData[param=" + param + ",result=" + result + "]";
    }


    public Object clone() {
        return new TuningData(param, result);
    }
}
