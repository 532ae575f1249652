package beldetia.marvin.paint.internal;

import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;

/**
 * Labels the atoms of the enhanced stereo OR and AND groups: "or1", "&amp;2" and so on.
 */
public class AtomStereoGroupLabeller implements AtomLabelProp, StereoConstants {

    public void setMol(MoleculeGraph mol) {
    }

    public void appendLabel(StringBuffer sb, MolAtom atom, int atomIndex) {
        int t = atom.getStereoGroupType();
        if (t == STGRP_OR || t == STGRP_AND) {
            sb.append(t == STGRP_OR ? "or" : "&");
            sb.append(atom.getStereoGroupNumber());
            sb.append(',');
        }
    }

    public boolean isVisible(MolAtom atom) {
        int t = atom.getStereoGroupType();
        return t == STGRP_OR || t == STGRP_AND;
    }
}
