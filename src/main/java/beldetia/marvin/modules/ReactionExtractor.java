package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.struc.CGraph;
import beldetia.struc.DPoint3;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

/**
 * Rebuilds the components of a reaction from its arrow: the structures before the arrow become
 * the reactants, those after it the products, those along it the agents.
 * Requests: "init" (the reaction), "setArrowPosition" (DPoint3[] tail and head),
 * "setArrowType" (Integer), "setPieceToAdd" (a graph to add to the reaction first),
 * "setDocument" (the document of the reaction; the reactions are single step, so the arrow of
 * the reaction is used), then "extractReaction".
 */
public class ReactionExtractor implements CallbackIface {
    private RxnMolecule rxn;
    private DPoint3[] arrow;
    private Integer arrowType;
    private CGraph piece;

    public Object callback(String method, Object arg) {
        if ("init".equals(method)) {
            rxn = (RxnMolecule) arg;
            arrow = null;
            arrowType = null;
            piece = null;
        } else if ("setArrowPosition".equals(method)) {
            arrow = (DPoint3[]) arg;
        } else if ("setArrowType".equals(method)) {
            arrowType = (Integer) arg;
        } else if ("setPieceToAdd".equals(method)) {
            piece = (CGraph) arg;
        } else if ("extractReaction".equals(method)) {
            extract();
        }
        return null;
    }

    private void extract() {
        if (rxn == null) {
            return;
        }
        if (piece instanceof Molecule) {
            rxn.addComponent((Molecule) piece, RxnMolecule.REACTANTS);
        }
        if (arrow != null) {
            rxn.setReactionArrow(arrow);
        }
        if (arrowType != null) {
            rxn.setReactionArrowType(arrowType.intValue());
        }
        if (rxn.getReactionArrow() != null) {
            rxn.rebuildStructures();
        }
    }
}
