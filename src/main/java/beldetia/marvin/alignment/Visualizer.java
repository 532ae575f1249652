/*
 * Builds one displayable molecule for an alignment and keeps a flat coordinate array in step with
 * it. init takes the list's super molecule and puts the current super coordinates into it. It then
 * marks ring, internal and external constraints as type-0 bonds between atoms, and appends a
 * marker atom at the target point of each user external constraint. showSteps relies on the fields
 * init sets: it refreshes the list's super coordinates and copies them into the flat array.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

class Visualizer<INT extends InternalLikeConstraint, EXT extends ExternalLikeConstraint,
     MOL extends AlignmentMolecule> {
  Molecule m2show;
  /**
   * Holds atom i's x, y, z at indices 3i, 3i+1 and 3i+2. It is sized in init to include the marker
   * atoms.
   */
  double[] crdOneDim;
  double [][] crd;
  /**
   * Bond lookup for m2show: btab[a][b] is a bond index, or -1 when atoms a and b are not bonded,
   * as read by addInternalConstraint.
   */
  int [][] btab;
  MoleculeList<MOL> ml;
  /**
   * When true, showSteps centers the coordinates before copying them. It starts false and is set
   * false again for user external constraints.
   */
  boolean wantCenter=false;
  
  
  public Visualizer() {
  }
  
 /** 
  * Molekula atomjainak sorszama nem feltetlenul jo, ugyanis a user external
  * constraints keleten hozzatesszuk mar a molekulahoz a plusz atomokat,
  * ezek pedig ertelemszeruen mar a molekulak atomjain tuli indexuek.
  * @param molID molekula sorszama
  * @param atomSeq molekula atom sorszama
  * @param ml objektumfa
  * @return az atom sorszama az m2show indexelesben, vagy -1
 */
  
  private int getAtomSeq(int molID, int atomSeq, MoleculeList<MOL> ml) {
    // pos counts the atoms of every molecule before the match, in list order, giving the atom's
    // index in the combined numbering. For molecules of 5 and 7 atoms, atom 2 of the second gives
    // 5+2=7. An atomSeq at or beyond that molecule's atom count finds nothing and yields -1.
    int at, pos=0;
    for (AlignmentMolecule m: ml) {
      for (at=0; at<m.getM().getAtomCount(); at++) {
        if (m.getMolID()==molID && at==atomSeq) {
          return pos;
        } else {
          pos++;
        }
      }
    }
    return -1;
  }

  public void init(MoleculeList<MOL> ml,AssignedConstraintList<INT> internal,
                   AssignedConstraintList<EXT> external) {
    ConstraintList<RingConstraint> rings;
    int atomCountWithoutExternalUser;
    int atom1, atom2;
    
    this.ml=ml;
    m2show=ml.getSuperMolecule();
    // Records the count before any marker atoms are appended. The final loop fills marker
    // coordinates from this index on.
    atomCountWithoutExternalUser=m2show.getAtomCount();
    btab=m2show.getBtab();
    crd=ml.getSuperCrd((double[][])null);
    MolGeom.putCoordinates(m2show,crd);
    for (AlignmentMolecule m: ml) {
      rings=m.getRingConstraints();
      if (rings!=null) {
        for (RingConstraint rc: rings) {
          atom1=getAtomSeq(m.getMolID(),rc.getAtomD(),ml);
          atom2=getAtomSeq(m.getMolID(),rc.getAtomE(),ml);
          addInternalConstraint(atom1,atom2);
        }
      }
    }
    for (InternalLikeConstraint il: internal) {
      // Constraints disabled by a ring are not drawn.
      if (!il.isDisabledByRing()) {
        atom1=getAtomSeq(il.getMolID(),il.getAtomD(),ml);
        atom2=getAtomSeq(il.getMolID(),il.getAtomE(),ml);
        addInternalConstraint(atom1,atom2);
      }
    }
    for (ExternalLikeConstraint el: external) {
      if (!el.isDisabledByRing()) {
        atom1=-1;
        atom2=-1;
        if (el instanceof ExternalUserConstraint) {
          wantCenter=false;
          ExternalUserConstraint ext=(ExternalUserConstraint)el;
          atom1=getAtomSeq(el.getMolID(),ext.getAssignedAtomSeq(),ml);
          // marker atom at the external target point
          MolAtom at=new MolAtom(16);
          at.setX(ext.getE()[0]);
          at.setY(ext.getE()[1]);
          at.setZ(ext.getE()[2]);
          m2show.add(at);
          // Adding an atom grows the molecule, so the bond table is fetched again to cover the new
          // atom's index.
          btab=m2show.getBtab();
          // The marker just added is the last atom, and it becomes the constraint's second end.
          atom2=m2show.getAtomCount()-1;
        }
        else if (el instanceof ExternalMolecularConstraint) {
          ExternalMolecularConstraint ext=(ExternalMolecularConstraint)el;
          // A molecular constraint links an assigned atom in each of two molecules. Both are
          // mapped into the combined numbering.
          atom1=getAtomSeq(ext.getMolID(),ext.getAssignedAtomSeq(ext.getMolID()),ml);
          atom2=getAtomSeq(ext.getMolID2(),ext.getAssignedAtomSeq(ext.getMolID2()),ml);
        }
        boolean showGauss=false;
        // gaussian potentials (2, 3, 4) are not drawn
        if ((el.getPotToUse()!=2 && el.getPotToUse()!=3 && el.getPotToUse()!=4) || showGauss) {
          addInternalConstraint(atom1,atom2);
        }
      }
    }
    crdOneDim=new double[m2show.getAtomCount()*3];
    // Only the marker atoms' coordinates are copied here. Positions before t are filled by
    // showSteps and never touch this tail. With 10 molecule atoms and 1 marker, the array has 33
    // entries and t starts at 30.
    int t=atomCountWithoutExternalUser*3;
    for (int i=atomCountWithoutExternalUser; i<m2show.getAtomCount(); i++) {
      crdOneDim[t++]=m2show.getAtom(i).getX();
      crdOneDim[t++]=m2show.getAtom(i).getY();
      crdOneDim[t++]=m2show.getAtom(i).getZ();
    }
  }
  
  /**
   * Draws the pair as a type-0 bond: it creates one if btab has no bond for the pair, otherwise it
   * retypes the existing bond.
   */
  private void addInternalConstraint(int atom1, int atom2) {
    MolBond mb;
    MolAtom a1, a2;
    if (btab[atom1][atom2]==-1) {
      a1=m2show.getAtom(atom1);
      a2=m2show.getAtom(atom2);
      mb=new MolBond(a1,a2);
      mb.setType(0);
      m2show.add(mb);
    } else {
      mb=m2show.getBond(btab[atom1][atom2]);
      mb.setType(0);
    }
  }
  
  public void showSteps() {
    int t=0;
    // Passes the existing array so the list can refresh the current coordinates into it.
    crd=ml.getSuperCrd(crd);
    if (wantCenter){
      MolGeom.center(crd);
    }
    // Copies one row per atom, so the marker coordinates at the end of crdOneDim stay as init set
    // them.
    for (int i=0; i<crd.length; i++) {
      crdOneDim[t++]=crd[i][0];
      crdOneDim[t++]=crd[i][1];
      crdOneDim[t++]=crd[i][2];
    }
  }
  
}
