package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.moleculetree.AlchemistTreeView;

/**
 * Radio item that shows the synthesis code as the node caption.
 */
public class SynthesisCodeNodeCaptionAction extends AbstractNodeCaptionDataAction {

    private static final long serialVersionUID = 1L;

    public static final String ACTION_ID = "synthesisCodeNodeCaption";

    public SynthesisCodeNodeCaptionAction() {
        super(AlchemistTreeView.NodeCaptionDataType.SYNTHESISCODE);
    }
}
