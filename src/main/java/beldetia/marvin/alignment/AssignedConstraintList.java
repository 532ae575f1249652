/*
 * A constraint list that can ring-disable all of its constraints at once, test whether each one is
 * assigned to an atom, average their MSD components, and iterate over only those of one molecule.
 */
package beldetia.marvin.alignment;

import java.util.Iterator;

class AssignedConstraintList <TT extends AssignedConstraint>
extends ConstraintList<TT> {

    public AssignedConstraintList() {
    }

    public void setDisabledByRing(boolean disabled) {
        for (AssignedConstraint usr : this) {
            usr.setDisabledByRing(disabled);
        }
    }

    public boolean isAssigned() {
        for (AssignedConstraint ass : this) {
            if (!ass.isAssignedToAtom()) return false;
        }
        return true;
    }

    public double getMSD() {
        
        double msd = 0;
        
        for (AssignedConstraint c : this) {
            msd += c.getMSDComponent();
        }
        
        // An empty list gives 0.0 / 0, which in double arithmetic yields NaN.
        msd /= size();
        
        return msd;
    }

    /**
     * hasNext moves the cursor forward to the next constraint of molID, and next only returns the
     * item under it. Calling hasNext twice skips a match, and next must follow a true hasNext.
     */
    public Iterator<TT> iterator(final int molID) {

        Iterator<TT> ret = new Iterator<TT>() {

            int c = -1;

            public boolean hasNext() {
                while ( ++c < cl.size() ) {
                    if (cl.get(c).isAssignedToMolID(molID)) {
                        return true;
                    }
                }
                return false;
            }

            public TT next() {
                return cl.get(c);
            }

            public void remove() {
                throw new UnsupportedOperationException("Not supported yet.");
            }

        };

        return ret;
    }

}
