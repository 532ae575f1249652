package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.moleculetree.AlchemistTreeView;

/**
 * Radio item that shows the exact mass as the node caption.
 */
public class ExactMassNodeCaptionAction extends AbstractNodeCaptionDataAction {

    private static final long serialVersionUID = 1L;

    public static final String ACTION_ID = "exactMassNodeCaption";

    public ExactMassNodeCaptionAction() {
        super(AlchemistTreeView.NodeCaptionDataType.EXACTMASS);
    }
}
