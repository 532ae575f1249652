package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.moleculetree.AlchemistTreeView;

/**
 * Radio item that colours the node borders by the accumulation of the metabolite.
 */
public class AccumulationBorderColorAction extends AbstractBorderAction {

    private static final long serialVersionUID = 1L;

    public static final String ACTION_ID = "accumulationBorderColor";

    public AccumulationBorderColorAction() {
        super(AlchemistTreeView.BorderType.ACCUMULATION);
    }
}
