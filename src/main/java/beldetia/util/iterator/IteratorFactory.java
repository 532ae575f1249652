package beldetia.util.iterator;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Factory for creating iterators.
 */
public class IteratorFactory {
	/**
	 * always include the bond
	 */
	public static final int INCLUDE_ALL_BONDS = 0x0;

    /**
     * skip coordination bonds
     */
    public static final int SKIP_COORDINATE_BONDS = 0x1;
	/**
	 * if the neighbour atom is "skippable" that bond is skipped
	 */
    public static final int SKIP_COVALENT_BONDS= 0x2;



    /**
     * includes all atoms
	 */
    public static final int INCLUDE_ALL_ATOMS = 0x0;


    public static final int SKIP_EXPLICIT_H = 0x1;

    public static final int SKIP_MULTICENTER = 0x2;

    public static final int SKIP_LONE_PAIR = 0x4;
    /**
     * skip pseudo atoms
     */
    public static final int SKIP_PSEUDO_ATOM = 0x8;


	/**
	 * convenience flag for skipping every kind of atoms but chemical atoms
	 */
    public static final int INCLUDE_CHEMICAL_ATOMS = 0xE;



    private int bondRelatedBehavior = INCLUDE_ALL_BONDS;
    private int atomRelatedBehavior = INCLUDE_ALL_ATOMS;

    private Molecule molecule = null;

	private boolean skip_multicenter = false;
    private boolean skip_lone_pair = false;
    private boolean skip_explicit_h = false;
    private boolean skip_pseudo_atom = false;

	private boolean skip_coordinate_bond = false;

    public IteratorFactory(Molecule mol,int atomRelatedBehavior,int bondRelatedBehavior) {
        this.molecule = mol;
        this.bondRelatedBehavior = bondRelatedBehavior;
        this.atomRelatedBehavior = atomRelatedBehavior;
        skip_multicenter = (this.atomRelatedBehavior & SKIP_MULTICENTER) != 0;
        skip_lone_pair = (this.atomRelatedBehavior & SKIP_LONE_PAIR) != 0;
        skip_explicit_h = (this.atomRelatedBehavior & SKIP_EXPLICIT_H) != 0;
        skip_pseudo_atom = (this.atomRelatedBehavior & SKIP_PSEUDO_ATOM) != 0;
        skip_coordinate_bond = (this.bondRelatedBehavior & SKIP_COORDINATE_BONDS) != 0;
    }

    public IteratorFactory(Molecule molecule) {
        this.molecule = molecule;
    }

    //------------------------------------------------------------------------



    public AtomIterator createAtomIterator(){
       return new AtomIterator();
    }

    public BondIterator createBondIterator(){
        return new BondIterator();
    }

    /**
     * Creates an atom neighbours iterator starting from a given atom
     *
     */
    public AtomNeighbourIterator createAtomNeighbourIterator(MolAtom start){
        return new AtomNeighbourIterator(start);
    }
    /**
     * Creates a bonds of adjacent neighbours iterator
     * starting from a given atom
     *
     */
    public BondNeighbourIterator createBondNeighbourIterator(MolAtom start){
        return new BondNeighbourIterator(start);
    }


    /**
     * Creates an iterator on RxnMolecule
     * if the molecule is not an RxnMolecule
     * then the iterator has no elements
     *
     */
     public RxnComponentIterator createRxnComponentIterator(){
         return new RxnComponentIterator();
     }

    /**
     * Creates an iterator on Rgraph Components
     * if the molecule is not an RgMolecule
     * then the iterator has no elements
     *
     */
     public RgComponentIterator createRgComponentIterator(){
         return new RgComponentIterator();
     }

    //------------------------------------------------------------------------


	public abstract class NeighbourIterator implements Iterator{

        protected MolAtom atom = null;

        protected int currentBond = 0;
        
        protected MolBond[] virtualBonds = new MolBond[0];

        /**
         * Creates an iterator through adjacent neighbours of an atom.
         *
         * @param atom the atom whose neighbours are iterated.
         */
        public NeighbourIterator(MolAtom atom){
        	// Recomputed here even though the constructor set it, so this writes the shared
        	// factory field again; the one-argument constructor leaves it false.
        	skip_coordinate_bond = (bondRelatedBehavior & IteratorFactory.SKIP_COORDINATE_BONDS)!= 0;
          this.atom = atom;
          // Virtual bonds are built only when coordinate bonds are kept and multicenter atoms are
          // skipped, standing in for the hidden multicenter links.
          if (!skip_coordinate_bond && skip_multicenter){
        	  generateVirtualBonds();
          }
                    // Moves the start index past any filtered leading bonds, so hasNext() is
                    // correct before the first next().
                    int nextBond = nextBondIndex(currentBond-1);

                    if (nextBond != currentBond){
                      currentBond = nextBond;
                    }
        }

        private int getBondCount(){
          return atom.getBondCount()+virtualBonds.length;
        }
        
        protected MolBond getBond(int index){
          if (index<atom.getBondCount()){
            return atom.getBond(index);
          } else {
            // Indices at or past the real bond count address virtualBonds, so real bonds always
            // come first.
            return virtualBonds[index-atom.getBondCount()];
          }
        }        

        
        
        /**
         * Builds the virtual bonds that replace the multicenter connections
         * of the atom.
         */
        private void generateVirtualBonds() {
          ArrayList bonds = new ArrayList();
          
          // bonds from the atom to the coordinate neighbours of its multicenter's central atom
          MolAtom center = getVirtualNeighbour(atom);
          if (center != null) {
            for (int j = 0; j < center.getBondCount(); j++){
              if (center.getBond(j).isCoordinate()) {
                MolAtom otherAtom = center.getBond(j).getOtherAtom(center);
                // Each coordinate partner of the center gets a new bond from this atom with type
                // 9; these bonds are not added to the molecule.
                bonds.add(new MolBond(atom, otherAtom, 9));
              }
            }
          }
          
          // bonds from every member of a coordinated multicenter to the atom
          for (int i = 0; i < atom.getBondCount(); i++) {
            MolBond bond = atom.getBond(i);
            if (bond.isCoordinate()){
              MolAtom otherAtom = bond.getOtherAtom(atom);
              // Atomic number 118 marks a multicenter atom here; its containing sgroup is assumed
              // to exist, or getAtomCount() fails on null.
              if (otherAtom.getAtno()==118){
                MulticenterSgroup sgroup = molecule.findContainingMulticenterSgroup(otherAtom);
                for (int j = 0; j<sgroup.getAtomCount(); j++){
                    bonds.add(new MolBond(sgroup.getAtom(j), atom, 9));
                }
              }
            }            
          }
          
          virtualBonds = new MolBond[bonds.size()];
          bonds.toArray(virtualBonds);
        }

        private MolAtom getVirtualNeighbour(MolAtom atom){
          
          Sgroup sgroup = molecule.findSmallestSgroupContaining(atom);
          // Only a type 14 sgroup is treated as multicenter; a center with no bonds or with any
          // non-coordinate bond gives no virtual neighbour.
          if (sgroup!=null && sgroup.getType() == 14) {
            MulticenterSgroup msgroup = (MulticenterSgroup) sgroup;
            MolAtom center = msgroup.getCentralAtom();
            if ((center != null) && (center.getBondCount() > 0)) {
              if (!msgroup.hasNonCoordinateBond()) {
                return center;
              }
            }
          }
          return null;
        }

        

        
        public boolean hasNext(){
        	return (currentBond<getBondCount());
        }

        /**
         * excluded atom objects depending on its type of:<br>
         * multicenter, pseudo, lone pair and explicit hydrogen
         */
        private boolean isExcludedAtom(MolAtom otherAtom){
            // Numbers 118, 111 and 1 select multicenter, lone pair and hydrogen atoms; each test
            // applies only when its flag is set.
            if (otherAtom.getAtno()==118 && skip_multicenter) return true;
            if (otherAtom.isPseudo() && skip_pseudo_atom) return true;
            if (otherAtom.getAtno()==111 && skip_lone_pair) return true;
            if (otherAtom.getAtno()==1 && skip_explicit_h) return true;
            return false;
            
        }

        /**
         *  Get next index conforming the current filtering  
         */
        protected int nextBondIndex(int i){
          i++;

          // Reaching getBondCount() is the end marker that makes hasNext() false; the recursion
          // goes one level deeper for each skipped bond.
          if (i==getBondCount()) return i;


          MolBond bond = getBond(i);
          //skip coordinate bonds if it is set
          //skip if the other end is excluded
          //skip if the originating atom is excluded
           if ((bond.isCoordinate() && skip_coordinate_bond)
                	|| (bond.isCoordinate() && isExcludedAtom(bond.getOtherAtom(this.atom)))
                    || (bond.isCoordinate() && isExcludedAtom(this.atom))){

            return nextBondIndex(i);
           }
           else return i;

        }


        /**
         * Unsupported operation, throws exception
         */
        public void remove(){
            throw new UnsupportedOperationException();
        }        
    }


    public class AtomIterator implements Iterator{
        
        int currentAtom = 0;
        
        /**
         * Creates an iterator through the atoms of the molecule
         *
         */
        public AtomIterator(){
            
            // Starting from -1 lets the same skip logic find the first accepted atom, giving
            // currentAtom the count on an all-filtered molecule.
            int nextAtom = nextAtomIndex(currentAtom-1);

            if (nextAtom != currentAtom){
                currentAtom = nextAtom;
            }
        }

        public boolean hasNext(){
            return (currentAtom<molecule.getAtomCount());

        }


        private int nextAtomIndex(int i){
            i++;

            // The atom count doubles as the end sentinel checked by hasNext().
            if (i==molecule.getAtomCount()) return i;

            MolAtom atom = molecule.getAtom(i);

            if (atom.getAtno() == 118 && skip_multicenter)
                return nextAtomIndex(i);

            if (atom.isPseudo() && skip_pseudo_atom)
                return nextAtomIndex(i);

            if (atom.getAtno() == 111 && skip_lone_pair)
                return nextAtomIndex(i);

            if (atom.getAtno() == 1 && skip_explicit_h)
                return nextAtomIndex(i);

           else return i;

        }

        /**
         * Returns the next atom which conforms the filter rules.
         *
         */
        public MolAtom nextAtom(){
            // next() past the end asks the molecule for an index equal to the atom count, with no
            // hasNext() check here.
            int index = currentAtom;
            currentAtom = nextAtomIndex(currentAtom);
            return molecule.getAtom(index);
        }

        /**
         * Returns the next element of the iteration.
         */
        public Object next(){
          return nextAtom();
        }

        /**
         * Unsupported operation, throws exception.
         */
        public void remove(){
            throw new UnsupportedOperationException();
        }
    }

    public class AtomNeighbourIterator extends NeighbourIterator{
        
        
        
        /**
         * Creates an iterator through adjacent neighbours of an atom.
         *
         * @param atom the atom whose neighbours are iterated.
         */
        public AtomNeighbourIterator(MolAtom atom){
          super(atom);
        }



        public MolAtom nextAtom(){
            // The index is read before advancing, so the returned bond is the current one and
            // currentBond already points at the next accepted bond.
            int index = currentBond;
            currentBond = nextBondIndex(currentBond);
            return getBond(index).getOtherAtom(atom);
        }
        
        public Object next(){
            return nextAtom();
        }
    }

    public class BondNeighbourIterator extends NeighbourIterator{
                
        /**
         * Creates an iterator through the bonds of the atom.
         *
         *
         * @param atom the atom whose bonds are iterated.
         */
        public BondNeighbourIterator(MolAtom atom){
            super(atom);
        }



        /**
         * Returns the next bond which conforms the filter rules.
         */
        public MolBond nextBond(){
            int index = currentBond;
            currentBond = nextBondIndex(index);
            return getBond(index);
        }

        public Object next(){
            return nextBond();
        }
    }

    public class BondIterator implements Iterator{
      protected int currentBond = 0;
        
        /**
         * Creates an iterator through the bonds of the molecule.
         *
         */
        public BondIterator(){
          // Writes the shared factory flag again from bondRelatedBehavior, which the one-argument
          // constructor leaves at zero.
          skip_coordinate_bond = (bondRelatedBehavior & IteratorFactory.SKIP_COORDINATE_BONDS)!= 0; 
          
            int nextBond = nextBondIndex(currentBond-1);
            if (nextBond != currentBond){
              currentBond = nextBond;
            }
        }

  
        /**
         * Unsupported operation, throws exception.
         */
        public void remove(){
            throw new UnsupportedOperationException();
        }

        public boolean hasNext(){
            return (currentBond<molecule.getBondCount());
        }

        private int nextBondIndex(int i){
          i++;
  
          if (i==molecule.getBondCount()) return i;
  
  
          MolBond bond = molecule.getBond(i);
          //skip coordinate bonds if it is set
           if ((bond.isCoordinate() && skip_coordinate_bond)){
  
            return nextBondIndex(i);
           }
           else return i;
  
        }
        
        public MolBond nextBond(){
            int index = currentBond;
            currentBond = nextBondIndex(currentBond);
            return molecule.getBond(index);
        }

        public Object next(){
            return nextBond();
        }
    }


    public class RxnComponentIterator implements Iterator{
         int index = 0;
         private int nr = 0;
         private int m = 0;
         private int n = 0;
         private RxnMolecule rxn = null;

         public RxnComponentIterator(){
           // For a non-reaction molecule n stays 0, so hasNext() is false at once.
           if (molecule instanceof RxnMolecule){
             rxn = (RxnMolecule) molecule;
             nr = rxn.getReactantCount();
             int np = rxn.getProductCount();
             int na = rxn.getAgentCount();
             // Components come in order reactants, products, agents; e.g. 2 reactants, 1 product,
             // 3 agents gives nr=2, m=3, n=6.
             m = nr+np;
             n = m+na;
           }
         }

         public Molecule nextComponent(){
              Molecule component = null;
              if (index<nr){
                component = rxn.getReactant(index);
              } else if (index<m) {
                component = rxn.getProduct(index-nr);
              } else {
                component = rxn.getAgent(index-m);
              }

              index++;
              return component;
         }

         public boolean hasNext(){
              return (index<n);
         }

        public Object next(){
            return nextComponent();
        }

        /**
         * Unsupported operation, throws exception.
         */
        public void remove(){
            throw new UnsupportedOperationException();
        }
  }

  /**
   * R graph component iterator
   *
   */
  public class RgComponentIterator implements Iterator{
    private RgMolecule rgm = null;
    private int current_rgroup = 0;
    private int current_member = 0;
    private int rgroup_count = 0;

    public RgComponentIterator(){
      if (molecule instanceof RgMolecule){
        rgm = (RgMolecule) molecule;
        rgroup_count = rgm.getRgroupCount();
      }
    }

    public boolean hasNext(){
      // An R-group with no members ends iteration, though later groups may have members; rgm is
      // non-null whenever rgroup_count is above zero.
      return ((current_rgroup<rgroup_count) && (current_member<rgm.getRgroupMemberCount(current_rgroup)));
    }

    public Molecule nextComponent(){
          Molecule component = null;
          component = rgm.getRgroupMember(current_rgroup,current_member);
          current_member++;
          // Moves on to the first member of the next R-group once the current one is used up.
          if (current_member>=rgm.getRgroupMemberCount(current_rgroup)){
            current_rgroup++;
            current_member = 0;
          }
          return component;
    }

    public Object next(){
        return nextComponent();
    }
    /**
     * Unsupported operation, throws exception.
     */
    public void remove(){
        throw new UnsupportedOperationException();
    }


  }


}
