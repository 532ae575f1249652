package beldetia.jchem.cartridge.costestim;

import java.util.StringTokenizer;

/**
 * Holds the costs of an operator decomposed into cpu, io, networkcost.
 * The getIndexCosts() method returns the costs of using the domain index
 * for the specific operator.
 * The getFuncCosts() method returns the costs of using the functional implementation
 * for the specific operator.
 */
public class OperatorCostFactors {

	public static final String ELEMENT_SEPARATOR = ";";
	private SloppyOperatorName opName;
	private CostFactors indexCosts;
	private CostFactors funcCosts;

	/**
	 * Constructor.
	 *
	 * @param opName operator name, matched case-insensitively
	 * @param indexCosts costs of using the domain index
	 * @param funcCosts costs of using the functional implementation
	 */
	public OperatorCostFactors(String opName, CostFactors indexCosts, CostFactors funcCosts) {
		this.opName = new SloppyOperatorName(opName);
		this.indexCosts = indexCosts;
		this.funcCosts = funcCosts;
	}

	/**
	 * Constructor.
	 *
	 * @param opName operator name, matched case-insensitively
	 * @param costFactorsStr a string of type indexCpu;indexIo;indexNetwork;funcCpu;funcIo;funcNetwork
	 */
	public OperatorCostFactors(String opName, String costFactorsStr) {
		this.opName = new SloppyOperatorName(opName);
		// The string must contain exactly six doubles in the order index cpu, io, network, then
		// function cpu, io, network. If fewer are present nextToken throws NoSuchElementException;
		// extra tokens are ignored. Because StringTokenizer skips empty fields, ";;" does not
		// count as a value.
		StringTokenizer tokenizer = new StringTokenizer(costFactorsStr, ELEMENT_SEPARATOR);
		double cpuCost = Double.parseDouble(tokenizer.nextToken());
		double ioCost = Double.parseDouble(tokenizer.nextToken());
		double netCost = Double.parseDouble(tokenizer.nextToken());
		indexCosts = new CostFactors(cpuCost, ioCost, netCost);
		cpuCost = Double.parseDouble(tokenizer.nextToken());
		ioCost = Double.parseDouble(tokenizer.nextToken());
		netCost = Double.parseDouble(tokenizer.nextToken());
		funcCosts = new CostFactors(cpuCost, ioCost, netCost);
	}

	public CostFactors getFuncCosts() {
		return funcCosts;
	}

	public void setFuncCosts(CostFactors funcCosts) {
		this.funcCosts = funcCosts;
	}

	public CostFactors getIndexCosts() {
		return indexCosts;
	}

	public void setIndexCosts(CostFactors indexCosts) {
		this.indexCosts = indexCosts;
	}

	public SloppyOperatorName getOpName() {
		return opName;
	}

	/**
	 * Returns a string with the following format:
	 * indexCpu;indexIo;indexNetwork;funcCpu;funcIo;funcNetwork
	 */
	public String toString() {
		// The output uses the same order and separator as the string constructor, so it can be
		// parsed back by it.
		return
				indexCosts.getCpuCost() + ELEMENT_SEPARATOR
				+ indexCosts.getIoCost() + ELEMENT_SEPARATOR
				+ indexCosts.getNetworkCost() + ELEMENT_SEPARATOR
				+ funcCosts.getCpuCost() + ELEMENT_SEPARATOR
				+ funcCosts.getIoCost() + ELEMENT_SEPARATOR
				+ funcCosts.getNetworkCost();
	}
}
