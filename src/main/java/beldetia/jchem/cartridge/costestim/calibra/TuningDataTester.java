/*
 * Contract for filling tuningData.result from tuningData.param.
 */
package beldetia.jchem.cartridge.costestim.calibra;

public interface TuningDataTester
{

    public abstract void test(TuningData tuningData)
    throws Exception;
}
