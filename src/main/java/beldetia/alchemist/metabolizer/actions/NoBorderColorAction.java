package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.moleculetree.AlchemistTreeView;

/**
 * Radio item that draws the node borders without a metabolite colour.
 */
public class NoBorderColorAction extends AbstractBorderAction {

    private static final long serialVersionUID = 1L;

    public static final String ACTION_ID = "noBorderColor";

    public NoBorderColorAction() {
        super(AlchemistTreeView.BorderType.NONE);
    }
}
