package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.moleculetree.AlchemistTreeView;

/**
 * Radio item that colours the node borders by the highest accumulation along the metabolic path.
 */
public class HighestAccumulationBorderColorAction extends AbstractBorderAction {

    private static final long serialVersionUID = 1L;

    public static final String ACTION_ID = "highestAccumulationBorderColor";

    public HighestAccumulationBorderColorAction() {
        super(AlchemistTreeView.BorderType.HIGHEST_ACCUMULATION);
    }
}
