package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.moleculetree.AlchemistTreeView;

/**
 * Radio item that colours the node borders by the production of the metabolite.
 */
public class ProductionBorderColorAction extends AbstractBorderAction {

    private static final long serialVersionUID = 1L;

    public static final String ACTION_ID = "productionBorderColor";

    public ProductionBorderColorAction() {
        super(AlchemistTreeView.BorderType.PRODUCTION);
    }
}
