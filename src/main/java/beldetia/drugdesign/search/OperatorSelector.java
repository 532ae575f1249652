package beldetia.drugdesign.search;

/**
 * Selects one of the <code>MoleculeModifier</code>s of the search
 * for producing offspring. Only one is allowed per search.
 * 
 * Its selection behaviour may depends on statistical data available.
 * This is done through the 'strategy parameters'. 
 */
public abstract class OperatorSelector extends StrategyObject {

   /**
     * This method is called once before choosing the parents for an offspring generation.
     * @return index of the selected modifier
     */
    public abstract int selectOperator();

    
}
