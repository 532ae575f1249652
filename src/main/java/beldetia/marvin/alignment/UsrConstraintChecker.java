/*
 * Passes map requests to every constraint in the list, each cast to Mappable, so every entry must
 * implement Mappable. map offers the atom and point to all constraints without stopping at the
 * first success and returns true if any accepted; couldFind stops at the first constraint that
 * answers true.
 */
package beldetia.marvin.alignment;

class UsrConstraintChecker {
   
    AssignedConstraintList<AssignedConstraint> constraints;

    public UsrConstraintChecker(AssignedConstraintList constraints) {
        this.constraints=constraints;
    }

     public void resetMap(){
         for (AssignedConstraint ass : constraints) {
            Mappable m = (Mappable) (ass);
            m.resetMap();
        }
     }

     boolean couldFind(int id, int otherId) {
        for (AssignedConstraint ass : constraints) {
            Mappable m = (Mappable) (ass);
            if (m.couldFind(id, otherId)){
                 return  true;
            }
            
        }
        return  false;
     }


    boolean map(int atomSeq, double[] d,int pointID) {
        boolean ret=false;
       for (AssignedConstraint ass : constraints) {
            Mappable m = (Mappable) (ass);
            if (m.tryToMap(atomSeq,d,pointID)){
                ret =true;
            }
        }
       return ret;
    }
    
}
