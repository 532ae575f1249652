package beldetia.jchem.cartridge.costestim;

/**
 * The cpu, io and network cost of one way of executing an operator.
 */
public class CostFactors {

    private double cpuCost;
    private double ioCost;
    private double networkCost;

    public CostFactors(double cpuCost, double ioCost, double networkCost) {
        this.cpuCost = cpuCost;
        this.ioCost = ioCost;
        this.networkCost = networkCost;
    }

    public double getCpuCost() {
        return cpuCost;
    }

    public double getIoCost() {
        return ioCost;
    }

    public double getNetworkCost() {
        return networkCost;
    }
}
