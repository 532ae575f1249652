/*
 * Builds a packed matrix of desired squared distances between atoms ("metrids") from bond lengths,
 * bond angles and chosen dihedrals, and tags each entry with the kind of constraint that produced
 * it. distanceMatrix reads hybridization states and parity flags from the atoms and takes the cis
 * BitSets that getInitialCisPairs builds, so those have to be set beforehand. It works on a clone
 * kept in the static field m, in four passes: bonds, SSSR ring angles, angles around each atom,
 * then a search over neighbour orderings and rotations for each bond's dihedral. Any parities
 * picked along the way are copied back to the input molecule. All matrix access goes through
 * setMetridM, setDistM, getDistM and getTypeM, and setMetridM's type precedence decides which
 * constraint survives on a pair.
 */
package beldetia.marvin.modules;

import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.struc.CEdge;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.SelectionMolecule;

import java.util.BitSet;

/**
 * All methods are static. M is double[2][n][]: M[0] holds squared distances and M[1] holds metrid
 * types, with row i storing each pair (i, j>i) at index j-i-1.
 */
public class DistanceMatrixCalculator {
   static final double LINEAR = Math.PI; // = 180 degree
   static final double TRIGONAL = 2*Math.PI/3; // = 120 degree
   /**
    * The sp3 angle in radians that getAngleFromHybridization returns for state 4.
    */
   static final double TETRAHEDRAL = 1.9106119; //acos(-1/3)
      // ~=109.47degree; 
   static final double TRIGONAL_BIPYRAMIDAL_1 = Math.PI/2; 
      //axial at the overall 5-coordinated center 
   static final double TRIGONAL_BIPYRAMIDAL_2 = 2*Math.PI/3; 
      //equatorial at the 5-coordinated center (could be different for P it is the lowest energy form) 
   static final double TRIGONAL_BIPYRAMIDAL_3 = Math.PI; 
      //axial at equatorial position at 5-coordinated centers 
   static final double OCTAHEDRAL_1 = Math.PI/2; 
   static final double OCTAHEDRAL_2 = Math.PI; 
   //MolBond types
   static final int AROMATIC = 4;
   /**
    * Codes compared with MolBond.getType(); the ring pass counts 4, 6 and 7 as aromatic bonds.
    */
   static final int SINGLE_OR_AROMATIC = 6;
   static final int DOUBLE_OR_AROMATIC = 7;
   static final int SINGLE_OR_DOUBLE = 5;
   static final int SINGLE = 1;
   static final int DOUBLE = 2;
   static final int TRIPLE = 3;
   /**
    * CIS is compared with getStereo2 results in getInitialCisPairs.
    */
   static final int CIS = 128;
   static final int TRANS = 64;
   static final int PARITY_EVEN = 32;
   static final int PARITY_ODD = 16;
   /**
    * 112 is 64+32+16, so setFlags with this mask replaces the even, odd and unspecified bits
    * together.
    */
   static final int PARITY_MASK = 112;
   static final int PARITY_UNSPEC = 64;
   
   //metrid types stored in the distance matrix
   static final int BOND_TYPE = 1;
   /**
    * A lower number is a stronger constraint: under CONDITIONAL a pair holding type 1 (bond) is
    * never replaced by an angle or dihedral, and an angle entry survives later dihedrals.
    */
   static final int BOND_ANGLE_TYPE = 2;
   static final int PLANAR_DIHEDRAL_TYPE = 3; //used in planar ring
   static final int DIHEDRAL_TYPE = 4;
   
   //constants of setMetridM() function
   static final int CONDITIONAL = 1;
   /**
    * setMetridM always writes an unset pair (type 0). Otherwise CONDITIONAL needs a strictly
    * weaker stored type, OVERWRITESAME also replaces an equal type, and UNCONDITIONAL always
    * writes.
    */
   static final int OVERWRITESAME = 2;
   static final int UNCONDITIONAL = 3;
   
   static final double PI=Math.PI; // shorthand
   
   static public double myToDegrees(double r){
      return r*180/Math.PI;
   }
   
   /**
    * Working clone assigned by distanceMatrix; chkParity reads atoms from it, so distanceMatrix
    * must have run first.
    */
   static SelectionMolecule m = null;
   debugPrintout debug;
   
   // hybridization states: 0 = undefined, 2 = sp, 3 = sp2, 4 = sp3
   public static boolean assignHybridizationStates(SelectionMolecule m){
      // Only atoms still at state 0 are changed, so the first bond in index order that touches an
      // atom decides its state; an atom whose aromatic bond comes before its triple bond stays
      // sp2.
      int me = m.getEdgeCount();
      int mn = m.getNodeCount();
      int[][] ctab = m.getCtab();
      for(int i = 0; i < me; i++){
         MolBond b = m.getBond(i);
         if(b.getType() == AROMATIC){
            MolAtom a1 = (MolAtom)b.getNode1();
            MolAtom a2 = (MolAtom)b.getNode2();
            if(a1.getHybridizationState() == 0){
               a1.setHybridizationState(3);
            }
            if(a2.getHybridizationState() == 0){
               a2.setHybridizationState(3);
            }
         }
         if(b.getType() == TRIPLE){
            MolAtom a1 = (MolAtom)b.getNode1();
            MolAtom a2 = (MolAtom)b.getNode2();
            if(a1.getHybridizationState() == 0){
               a1.setHybridizationState(2);
            }
            if(a2.getHybridizationState() == 0){
               a2.setHybridizationState(2);
            }
         }
         if(b.getType() == DOUBLE){
            MolAtom a1 = (MolAtom)b.getNode1();
            MolAtom a2 = (MolAtom)b.getNode2();
            if(a1.getHybridizationState() == 0){
               // Exactly two double bonds, as at the middle atom of C=C=C, make the atom sp; one
               // or three make it sp2.
               if( has2doubleBond(a1))
                  a1.setHybridizationState(2);
               else
                  a1.setHybridizationState(3);
            }
            if(a2.getHybridizationState() == 0){
               if( has2doubleBond(a2))
                  a2.setHybridizationState(2);
               else 
                  a2.setHybridizationState(3);
            }
         }
      }
      // sp survives only with at most two neighbours in ctab; an sp atom with more is set to sp3,
      // as is every atom that no bond typed. The result is always true.
      for(int i=0; i<mn; i++) {
         MolAtom a = m.getAtom(i);
         if(a.getHybridizationState() == 2 && ctab[i].length>2) {
            a.setHybridizationState(4);
         }
         if(a.getHybridizationState() == 0) {
            a.setHybridizationState(4);
         }
      }
      return true;
   }
   
   public static boolean has2doubleBond(MolAtom a){
      int doublebonds = 0;
      for(int i = 0; i < a.getEdgeCount(); i++){
         MolBond b = (MolBond)a.getEdge(i);
         if(b.getType() == DOUBLE)
            doublebonds++;
      }
      // Counts only bonds typed exactly DOUBLE, so an atom with three double bonds gives false.
      return doublebonds == 2? true: false;
   }
   
   /**
    * Moves the molecule's parity into each atom's flags, where getParity and distanceMatrix read
    * it; parities other than EVEN or ODD leave the flags untouched. debug may be null here.
    */
   static public void parityToAtomFlags(SelectionMolecule m,debugPrintout debug){
      //copy the parity information into the atom flags
      if(debug!=null)
         debug.incLevel("Set parity infos.");
      for(int i=0;i<m.getAtomCount();i++){
         if(m.getParity(i)==PARITY_EVEN){
            m.getAtom(i).setFlags(PARITY_EVEN,PARITY_MASK);
            if(debug!=null)
               debug.println("Parity info: "+i+" EVEN");
         } else if(m.getParity(i) == PARITY_ODD){
            if(debug!=null)
               debug.println("Parity info: "+i+" ODD");
            m.getAtom(i).setFlags(PARITY_ODD,PARITY_MASK);
         } else if(debug!=null)
            debug.println("Parity info: "+i+" "+m.getParity(i));
      }
   }
   
   /**
    * Marks, symmetrically, substituent pairs that getStereo2 reports as CIS across a non-single
    * bond. debug must not be null here; incLevel is matched by decLevel before returning.
    */
   static public BitSet[] getInitialCisPairs(SelectionMolecule m,debugPrintout debug){
   	debug.incLevel("Get C/T info");
      int mn = m.getNodeCount();
   	int me = m.getEdgeCount();
      int[][] ctab = m.getCtab();
   	debug.println("Initialize BitSet array");
      BitSet[] cisPair = new BitSet[mn];
      for(int i = 0; i < mn; i++){
         cisPair[i] = new BitSet(mn);
      }
   	debug.println("Walk through bonds");
      for(int b = 0; b < me; b++){
         int ii1 = m.indexOf(m.getBond(b).getAtom1());
         int ii2 = m.indexOf(m.getBond(b).getAtom2());
         // Single bonds carry no cis/trans; aromatic and query bond types are still examined.
         if(m.getBond(b).getType() == SINGLE) continue;
         for(int i = 0; i < ctab[ii1].length; i++){
            int ii0=ctab[ii1][i];
            for(int j=0; j<ctab[ii2].length; j++){
               int ii3=ctab[ii2][j];
               // Drops combinations where a neighbour is the opposite bond atom itself, leaving
               // true substituent pairs ii0-ii1=ii2-ii3.
               if(ii0 == ii2 || ii3 == ii1) continue;
               if(m.getStereo2(ii0,ii1,ii2,ii3) == CIS) {
         			debug.println(ii0+"-"+ii1+"-"+ii2+"-"+ii3+": CIS");
                  cisPair[ii0].set(ii3);
                  cisPair[ii3].set(ii0);
               }
            }
         }
      }
      debug.decLevel();
      return cisPair;
   }
      
   /**
   *  Fills the distance matrix with the squared distances derived from
   *  the bond lengths, the ring and atom bond angles and the dihedrals
   *  of the bonds, then copies the atom flags (parities) back to m_orig.
   *  distanceAtoms[i] gets the atoms which have a metrid with atom i.
   */
   static public void distanceMatrix(double[][][] M, BitSet[] cis, BitSet[] distanceAtoms, SelectionMolecule m_orig,debugPrintout deb) {
      // Works on an aromatized clone so m_orig's bonds stay as they are; only atom flags are
      // copied back at the end. M must already be sized for mn atoms, and entries it already holds
      // take part in the precedence rules.
      debugPrintout myDebug = deb;
      m = (SelectionMolecule)m_orig.clone();
      m.aromatize(true);
      int mn = m.getNodeCount();
      int me = m.getEdgeCount();
      int[][] ctab = new int[mn][];
      ctab = m.getCtab();
      int[][] btab = new int[mn][];
      btab = m.getBtab();
   	
      myDebug.println("<CENTER><B>Bond lengths</B></CENTER>");
      
      //walk through the bonds and assign the bond lengths
      BitSet bondFor2D = new BitSet(me); 
      // bonds where we would like to have at least
      // a planar position of the two atoms (if dihedral is not fixed)
      for(int i=0; i<me; i++) {
         double len = m.getDesiredLength(m.getBond(i));
         int[] ii = {m.indexOf(m.getBond(i).getAtom1()), m.indexOf(m.getBond(i).getAtom2())};
         myDebug.println(ii[0] +"-"+ ii[1] +" ("+ m.getBond(i).getType() +"): " + len);
         // Bond lengths go in first as type 1, so no angle or dihedral written later with
         // CONDITIONAL or OVERWRITESAME can replace a 1-2 distance.
         setMetridM(M, ii, len, BOND_TYPE, CONDITIONAL,myDebug);
         // A single bond between two sp2 atoms counts as conjugated and, like every non-single
         // bond, is flagged in bondFor2D; those bonds later get eclipsed dihedral slots and
         // PLANAR_DIHEDRAL_TYPE.
         boolean conjugated = (m.getAtom(ii[0]).getHybridizationState() == 3 && m.getAtom(ii[1]).getHybridizationState() == 3);
         if(m.getBond(i).getType() != SINGLE || conjugated)
            bondFor2D.set(i);
      }
   	
   	
      myDebug.println("<CENTER><B>Walk through the rings</B></CENTER>");
   	
      // This local cisPair collects pairs that should sit close together: ring atoms three apart
      // and, in the bond loop, cis substituents taken from the cis argument. bigRingPair holds the
      // same relation for rings of nine or more atoms.
      BitSet[] cisPair = new BitSet[mn];
      for(int i=0; i<mn; i++) {
         cisPair[i] = new BitSet(mn);
      }
   	
      BitSet[] bigRingPair = new BitSet[mn];
      for(int i=0; i<mn; i++) {
         bigRingPair[i] = new BitSet(mn);
      }
   	
      BitSet bondForRing = new BitSet(me); 
      // bonds where we would like to have a planar position of the two atoms
   	
      //Walk through rings where the distances are known and bonds are set
      int[][] sssrAtoms = m.getSSSR();
      // make an CEdge Array for the ring bond
      CEdge[][] allEdges = new CEdge[m.getAtomCount()][m.getAtomCount()];
      // An atom-by-atom lookup of the connecting edge, filled in both directions so ring bonds can
      // be fetched whichever way the ring runs.
      for (int i=0; i < m.getEdgeCount();i++) {
         CEdge myEdge = m.getEdge(i);
         allEdges[m.indexOf(myEdge.getNode1())][m.indexOf(myEdge.getNode2())] = myEdge;
         allEdges[m.indexOf(myEdge.getNode2())][m.indexOf(myEdge.getNode1())] = myEdge;
      }
   
      CEdge[][] rings = new CEdge[sssrAtoms.length][0];
      //write out the rings
      for (int i=0;i<rings.length;i++) {
         rings[i]=new CEdge[sssrAtoms[i].length];
         for (int j=0;j < rings[i].length; j++) {
            // SSSR atoms are taken in ring order, and consecutive atoms (the last wrapping to the
            // first) give the ring bonds; e.g. ring {2,5,7} yields edges 2-5, 5-7 and 7-2.
            rings[i][j] = allEdges[sssrAtoms[i][j]][sssrAtoms[i][(j + 1) % rings[i].length]];
         }
      }
      for(int i=0; i<sssrAtoms.length; i++) {
         int nra=sssrAtoms[i].length;
         boolean aromaticRing = true;
         for(int j=0; j<nra; j++) {
            // A ring is aromatic only if every one of its bonds has one of the three aromatic
            // codes.
            aromaticRing = aromaticRing && (
               ((MolBond)rings[i][j]).getType() == AROMATIC || 
               ((MolBond)rings[i][j]).getType() == SINGLE_OR_AROMATIC || 
               ((MolBond)rings[i][j]).getType() == DOUBLE_OR_AROMATIC);
            // ring atoms three positions apart
            if(nra > 3 && nra < 9){
               // Atoms j and j+3 are the end atoms of a torsion running along the ring, e.g. pairs
               // 0-3, 1-4 and 2-5 in a six-ring {0..5}; in a four-ring j+3 wraps round to the
               // preceding neighbour.
               int i1=sssrAtoms[i][j];
               int i2=(sssrAtoms[i][(j+3)%nra]);
               cisPair[i1].set(i2);
               cisPair[i2].set(i1);
            }
            if(nra >= 9){
               int i1=sssrAtoms[i][j];
               int i2=(sssrAtoms[i][(j+3)%nra]);
               bigRingPair[i1].set(i2);
               bigRingPair[i2].set(i1);
            }
         }
         if (aromaticRing || nra < 5) {
            // The interior angle of a regular polygon, π−2π/n, gives 60°, 90°, 108° and 120° for
            // rings of three, four, five and six atoms. Only aromatic rings and rings smaller than
            // five get these fixed angles.
            double desiredAngle = Math.PI - (2*Math.PI / nra);	//1 - 2 - 3 atoms
            for(int j=0; j<nra; j++) {
               bondFor2D.set(m.indexOf((MolBond)rings[i][j]));
               if (aromaticRing || nra < 5) {
                  int[] ii = {sssrAtoms[i][(j+nra-1)%nra],sssrAtoms[i][j],sssrAtoms[i][(j+1)%nra]};
                  myDebug.println(ii[0] +"-"+ ii[1] +"-"+ ii[2] +": "+myToDegrees(desiredAngle));
                  // OVERWRITESAME lets a later ring replace an angle a fused ring set on the same
                  // end pair. The atom pass below uses CONDITIONAL and so keeps these ring angles.
                  setMetridM(M, ii, desiredAngle, BOND_ANGLE_TYPE, OVERWRITESAME,myDebug);
               }
            }
         }
         String s;
         if(aromaticRing) s=i+" Ar ";
         else s=i+"    ";
      
         for(int j=0; j<nra; j++) {
            s+=" - "+ sssrAtoms[i][j] +" ("+ ((MolBond)rings[i][j]).getType() +")";
         }
      
         myDebug.println(s);
      
         for(int j=0; j<nra; j++) {
            // Every SSSR bond, aromatic or not, goes into bondForRing, which switches the dihedral
            // pass to its ring handling.
            bondForRing.set(m.indexOf((MolBond)rings[i][j]));
         }
      }
   	
      myDebug.println("<CENTER><B>Walk through atoms to assign angles</B></CENTER>");
   	
      for(int i=0; i<mn; i++) {
         myDebug.println("<B>Atom: "+i+"</B>");
         int[] ii={0,i,0};
      	
         // States other than 2, 3 and 4 give 0 and fall back to 90°; centres with five or six
         // neighbours always start at 90°.
         double ang = getAngleFromHybridization( m.getAtom(i).getHybridizationState());
         if(ang == 0 ) {
         	myDebug.println("Default angle not found for center "+i);
            ang = Math.PI/2;
         }
         if(ctab[i].length == 5 || ctab[i].length == 6) ang = Math.PI/2;
      	
         // Example: an sp2 atom in an aromatic five-ring already has 108° on its ring pair (type
         // 2), so totAng=360°−108°=252° is shared by nAng=2, giving 126° to each exocyclic angle.
         // Any pair with type > 0 counts, and its angle is derived from the stored distances.
         if(m.getAtom(i).getHybridizationState() == 3 && ctab[i].length == 3) { //trigonal(Z)
            double totAng=2*PI;
            int nAng = 3;
            for(int j = 0; j < ctab[i].length; j++) {
               ii[0] = ctab[i][j];
               for(int k = 0; k < j; k++) {
                  ii[2] = ctab[i][k];
                  if(getTypeM(M, ii[0], ii[2]) > 0) {
                     //angle already fixed (e.g. by a ring), the rest is shared by the others
                     double angle = getValueFromMetrids(M, ii, 3, 2);
                     nAng--;
                     totAng -= angle;
                  }
               }
            }
            ang = totAng/nAng;
         }
      	
         // Every neighbour pair gets the same angle, but CONDITIONAL keeps any bond or ring angle
         // already on that pair.
         if(ctab[i].length<=4) {
            for(int j=0; j<ctab[i].length; j++) {
               ii[0] = ctab[i][j];
               for(int k=0; k<j; k++) {
                  ii[2]=ctab[i][k];
                  myDebug.println(ii[0] +"-"+ ii[1] +"-"+ ii[2] +": "+m.getAtom(i).getHybridizationState()+" " + myToDegrees(ang));
                  setMetridM(M, ii, ang, BOND_ANGLE_TYPE, CONDITIONAL,myDebug);
               }
            }
         }else{
            for(int j=0; j <ctab[i].length; j++) {
               ii[0]=ctab[i][j];
               for(int k=0;k<j;k++) {
                  boolean toIgnore = false;
                  // The ctab order is read as octahedral, with positions k and k+3 trans: those
                  // three pairs get no entry and every other pair gets 90°.
                  if(ctab[i].length == 6) {
                     toIgnore = (k + 3 == j);
                     ang = PI/2; //actually 0,180,90 in cycle, but need no assignation
                  }
                  // Neighbours 0 and 1 form the axial pair (180°); an axial neighbour with an
                  // equatorial one gets 90°, and two equatorials get 120°.
                  if(ctab[i].length == 5) {
                     if(k + j == 1) ang = PI; //1,3 bond. or the value could be 2/3*PI
                     else if(k <= 1) ang = PI/2;
                     else ang = 2*PI/3;
                  }
                  // Example with 8 neighbours, j=1, k=0: fi1=45° and fi2=0°, y1=−0.5 and y2=0.5,
                  // so the dot product is −0.25+0.75·cos45°≈0.280 and ang≈73.7°. Clamping keeps
                  // acos from getting a value rounded just past ±1.
                  if(ctab[i].length>6){
                     //neighbours placed alternately above and below a circle around the center
                     double om = PI/6;
                     double fi1 = (double)j/ctab[i].length*2*PI;
                     double x1 = Math.sin(fi1)*Math.cos(om);
                     double z1 = Math.cos(fi1)*Math.cos(om);
                     double y1 = ((j%2==0)?1:-1)*Math.sin(om);
                     double fi2 = (double)k/ctab[i].length*2*PI;
                     double x2 = Math.sin(fi2)*Math.cos(om);
                     double z2 = Math.cos(fi2)*Math.cos(om);
                     double y2 = ((k%2==0)?1:-1)*Math.sin(om);
                     double c = x1*x2+y1*y2+z1*z2;
                     if( c > 1) c = 1;
                     if( c < -1) c = -1;
                     ang = Math.acos(c);
                  }
                  if(toIgnore == false) {
                     ii[2]=ctab[i][k];
                     myDebug.println(ii[0] +"-"+ ii[1] +"-"+ ii[2] +": "+m.getAtom(i).getHybridizationState()+" " + myToDegrees(ang));
                     setMetridM(M, ii, ang, BOND_ANGLE_TYPE, CONDITIONAL,myDebug);
                  }
                  else myDebug.println(j+" "+k+ " ignored ");
               }
            }
         }
      }
   	
      myDebug.println("<CENTER><B>Walk through the bonds (dihedrals)</B></CENTER>");
      for(int b=0; b<me; b++){
         myDebug.println("<B>Bond "+b +"</B>");
      
         int[] ii = {0, m.indexOf(m.getBond(b).getAtom1()), m.indexOf(m.getBond(b).getAtom2()), 0};
      	
         //periods
         int np1 = Math.max(getPeriodFromHybridization(m.getAtom(ii[1]).getHybridizationState()),ctab[ii[1]].length-1);
         // np is the number of equally spaced dihedral slots at each end: the hybridization
         // period, or the count of other neighbours if that is larger. An sp3 atom with two
         // neighbours has np=3 but one real atom, so two slots hold −1.
         int np2 = Math.max(getPeriodFromHybridization(m.getAtom(ii[2]).getHybridizationState()),ctab[ii[2]].length-1);
      	
         // Bonds with a terminal atom, or with an end of four or more slots, get no dihedral.
         if(np1*np2*(ctab[ii[1]].length-1)*(ctab[ii[2]].length-1) <= 0 || np1 >= 4 || np2 >= 4) //at least an atom isn't bonded to atoms,
            continue;
         
         myDebug.println("Dihedrals are processed for bond:"+ii[1]+"("+np1+","+(ctab[ii[1]].length-1)+")-"+ii[2]+"("+np2+","+(ctab[ii[2]].length-1)+")");
      	
         int[] atoms1 = new int[np1];
         int[] atoms2 = new int[np2];
      	
         int ind1=0;
         for(int i=0;i<ctab[ii[1]].length;i++){
            if(ctab[ii[1]][i] != ii[2]) {
               atoms1[ind1]=ctab[ii[1]][i];
               ind1++;
            }
         }
         for(int i=(ctab[ii[1]].length-1);i<np1;i++) atoms1[i] = -1;
      	
         int ind2 = 0;
         for(int i=0; i<ctab[ii[2]].length; i++){
            if(ctab[ii[2]][i] != ii[1]) {
               atoms2[ind2]=ctab[ii[2]][i];
               ind2++;
            }
         }
         for(int i=(ctab[ii[2]].length-1);i<np2;i++) atoms2[i] = -1;

         // For a non-single bond, a cis pair from the cis argument forces the bond into bondFor2D
         // and is added to cisPair, so the energy search keeps that pair close.
         if(m.getBond(b).getType() != SINGLE){ // analyse double bond
            for(int i=0; i<ctab[ii[1]].length-1; i++){
               for(int j=0; j<ctab[ii[2]].length-1; j++){
                  if(cis[atoms1[i]].get(atoms2[j])) {
                     bondFor2D.set(b);
            			myDebug.println(atoms1[i]+"-"+ii[1]+"-"+ii[2]+"-"+atoms2[j]+": CIS");
                     cisPair[atoms1[i]].set(atoms2[j]);
                     cisPair[atoms2[j]].set(atoms1[i]);
                  }
               }
            }
            myDebug.println("Higher order bond:"+ii[1]+"("+np1+","+(ctab[ii[1]].length-1)+")-"+ii[2]+"("+np2+","+(ctab[ii[2]].length-1)+")");
         }
         // Do dihedral calculation
         // Find the global minimum for the dihedral rotation
      	
      	
         int nRot=12;
         // nRot trial rotations of side 2: 12 steps of 30°, unless both ends have the same slot
         // count, in which case one slot spacing per step covers every case. For a non-2D bond
         // with equal counts, zeroShift offsets side 2 by half a spacing; sp3–sp3 gives slots at
         // 0°, 120°, 240° against 60°, 180°, 300°, a staggered start.
         double zeroShift=.0;
         int dihed_type=PLANAR_DIHEDRAL_TYPE;
      
         double shiftAngle = 2*Math.PI/np1;
         double[] angleSet1 = new double[np1];
         for(int i=0; i<np1; i++){
         	angleSet1[i]=i*shiftAngle;
         }
         shiftAngle = 2*Math.PI/np2;
         if(np1 == np2){
            nRot = np2; 
            if(!(bondFor2D.get(b) )) zeroShift=shiftAngle/2;
         }
         //non-planar bonds get a free dihedral
         if(!(bondFor2D.get(b))) dihed_type=DIHEDRAL_TYPE;
      	
         double[] angleSet2 = new double[np2];
         for(int i=0; i<np2; i++) {
         	angleSet2[i] = +zeroShift+i*shiftAngle;
         }
         // Possible dihedral rotation
      	
         int[] holes1 = new int[np1];
         // Odometer-style enumeration: holes1[level] is the atoms1 index placed in angle slot
         // level, and iloop1 counts the tries at each level so the code can backtrack.
         int[] iloop1 = new int[np1];
         int ilevel1 = 0;
         boolean firstRound = true;
         // Only an EVEN or ODD flag restricts the orderings tried. A centre without one gets a
         // parity chosen from the winning ordering after the search.
         boolean hasParity1 = (getParity(m.getAtom(ii[1])) == PARITY_EVEN || getParity(m.getAtom(ii[1])) == PARITY_ODD)?true:false;
         int parity1 = PARITY_UNSPEC;
         boolean hasParity2 = (getParity(m.getAtom(ii[2])) == PARITY_EVEN || getParity(m.getAtom(ii[2])) == PARITY_ODD)?true:false;
         int parity2 = PARITY_UNSPEC;
         // lowestEnergy and firstRound span all orderings of both sides, so the result is the best
         // over every ordering and rotation for this bond.
         double lowestEnergy = .0;
      	
         //nested loop on the possible permutations of the neighbours,
         // the outer loop is the first atom
         while(iloop1[0] <= np1 && atoms1[holes1[0]] >= 0) {
         	
            // After each bump the loop restarts at i=−1, so the new index is checked against every
            // lower level again; with holes1[0]=0, a fresh level 1 starting at 0 moves to 1.
            for(int i = 0; i < ilevel1; i++) {
               if(holes1[i] == holes1[ilevel1]) { holes1[ilevel1]++; i = -1; }
            }
         	
            iloop1[ilevel1]++;
         
            // Once every slot on side 1 is filled, the same enumeration runs over side 2 for that
            // ordering.
            if(++ilevel1 == np1) {
               int[] holes2 = new int[np2];
               int[] iloop2 = new int[np2];
               int ilevel2 = 0;
               while(iloop2[0] <= np2 && atoms2[holes2[0]] >= 0) {
               	
                  for(int i=0; i<ilevel2; i++) {
                     if(holes2[i] == holes2[ilevel2]) { holes2[ilevel2]++; i=-1; }
                  }
               	
                  iloop2[ilevel2]++;

                  if(++ilevel2 == np2) {
                  
                     myDebug.startPrint();
                     for(int i=0; i<np1; i++) myDebug.print(" "+atoms1[holes1[i]]);
                     myDebug.print(" -");
                     for(int i=0; i<np2; i++) myDebug.print(" "+atoms2[holes2[i]]);
                     myDebug.println();
                  	
                     //check the parity of the actual permutation
                     boolean parityOK = true;
                     // Only three-slot ends are checked. Side 1 starts chkParity from odd and side
                     // 2 from even, so the same rank order yields opposite parities at the two
                     // ends.
                     if (np1==3) parityOK = (!hasParity1 || (getParity(m.getAtom(ii[1])) == chkParity(false,ii[2],holes1,atoms1)));
                     if (parityOK&&(np2==3)) parityOK = (!hasParity2 || (getParity(m.getAtom(ii[2])) == chkParity(true,ii[1],holes2,atoms2)));
                     myDebug.print(" Parity check: "+ii[1]+":"+getParity(m.getAtom(ii[1]))+"-"+chkParity(false,ii[2],holes1,atoms1));
                     myDebug.println(" | "+ii[2]+":"+getParity(m.getAtom(ii[2]))+"-"+chkParity(true,ii[1],holes2,atoms2));

                     if(parityOK) {
                        // Here shiftAngle becomes the rotation step, 2π/nRot.
                        shiftAngle = 2*Math.PI/nRot;
                     	
                        double bestShift = 0;
                        for(int i=0; i<nRot; i++){ 
                           double energy=0;
                           for(int i1=0; i1<np1; i1++) {
                              int iAt1 = atoms1[holes1[i1]];
                              for(int i2=0; i2<np2; i2++) {
                                 int iAt2 = atoms2[holes2[i2]];
                                 if(iAt1 >=0 && iAt2 >= 0){
                                 
                                    ii[0] = iAt1;
                                    ii[3] = iAt2;
                                 
                                    double ee=0;
                                    // For one rotation, the energy sums over every real
                                    // substituent pair the squared 1–4 distance given by the
                                    // stored lengths and angles at this dihedral.
                                    if(bondForRing.get(b)) {
                                       double dihed =  angleSet1[i1] - (angleSet2[i2] + i * shiftAngle);
                                       ee = getDihedralMetrid(M, ii, dihed);
                                    } else {
                                       double dihed =  angleSet1[i1] - (angleSet2[i2] + i * shiftAngle);
                                       ee = getDihedralMetrid(M, ii, dihed);
                                    }
                                    // Pairs not marked cis add minus their distance, so a larger
                                    // separation lowers the energy. Cis pairs, and the same atom
                                    // reached from both ends (a three-ring), add ten times the
                                    // distance, which pulls them together.
                                    if (!cisPair[iAt1].get(iAt2)&&(ii[0]!=ii[3])) ee*=-1; //preferred
                                    else ee*=10; //penalized
                                    energy+=ee;
                                 }
                              }
                           }
                           // The strict comparison keeps the first of several rotations with equal
                           // energy.
                           if(firstRound || energy < lowestEnergy) {
                              firstRound = false;
                              lowestEnergy = energy;
                              bestShift = i * shiftAngle;
                              // These are the parities of the current best ordering; they are
                              // written to the atoms only after every ordering has been tried.
                              if(np1==3) parity1 = chkParity(false,ii[2],holes1,atoms1);
                              if(np2==3) parity2 = chkParity(true,ii[1],holes2,atoms2);
                           
                              // For a non-ring bond only the first real pair gets a dihedral
                              // entry. For ring bonds hasDihed stays false, and every cis or
                              // big-ring pair is written as PLANAR_DIHEDRAL_TYPE.
                              boolean hasDihed = false;
                              for(int i1=0; i1<np1; i1++) {
                                 int iAt1 = atoms1[holes1[i1]];
                                 for(int i2=0; i2<np2; i2++) {
                                    int iAt2 = atoms2[holes2[i2]];
                                    if(iAt1 >=0 && iAt2 >= 0) {
                                       ii[0] = iAt1;
                                       ii[3] = iAt2;
                                       double dihed=0;
                                       dihed=defDihed(bondForRing.get(b),angleSet1,angleSet2,i1,i2,i*shiftAngle);
                                    	
                                       if (bondForRing.get(b)) myDebug.println("R "+myToDegrees(dihed));
                                       else myDebug.println("  "+myToDegrees(dihed));
                                    	
                                       if(!hasDihed) {
                                          if(cisPair[iAt1].get(iAt2) || bigRingPair[iAt1].get(iAt2)) {
                                             // OVERWRITESAME lets a later, lower-energy rotation
                                             // replace what this bond wrote earlier, but not a
                                             // bond or angle entry on the same pair.
                                             setMetridM(M, ii, dihed, PLANAR_DIHEDRAL_TYPE, OVERWRITESAME,myDebug);
                                          } else { 
                                             if(!bondForRing.get(b)) 
                                                setMetridM(M, ii, dihed, dihed_type, OVERWRITESAME,myDebug);
                                          }
                                          if(!bondForRing.get(b)) hasDihed = true;
                                       }
                                    }
                                 }
                              }
                           }
                        }
                        if(bondForRing.get(b)) {
                            myDebug.println("R +/-"+Math.abs(myToDegrees(bestShift+angleSet2[0]))+" "+lowestEnergy); 
                         }
                        else {
                       		myDebug.println("     "+myToDegrees(bestShift+angleSet2[0])+" "+lowestEnergy);
                        }
                     }
                     // Backtracks side 2: levels whose tries are used up, or whose slot holds a −1
                     // atom, are reset and dropped, then the index advances at the first level
                     // that still has choices.
                     ilevel2--;
                     while((iloop2[ilevel2] == np2-ilevel2 || atoms2[holes2[ilevel2]] < 0) && ilevel2 > 0){ 
                        iloop2[ilevel2]=0; holes2[ilevel2]=0; ilevel2--; 
                     };
                     if(iloop2[ilevel2] < np2-ilevel2) holes2[ilevel2]++; 
                  }
               }
            	
               ilevel1--;
               while((iloop1[ilevel1] == np1-ilevel1 || atoms1[holes1[ilevel1]] < 0) &&ilevel1 > 0) {
                  iloop1[ilevel1] = 0;
                  holes1[ilevel1] = 0;
                  ilevel1--;
               };
               if(iloop1[ilevel1] < np1-ilevel1) holes1[ilevel1]++;	  
            }
         }
         // The chosen parity goes into the clone's flags, so later bonds at this atom see
         // hasParity true and must keep it; bond order therefore decides which bond fixes a free
         // centre.
         if(!hasParity1 && np1==3 && parity1 != PARITY_UNSPEC) { 
            m.getAtom(ii[1]).setFlags(parity1,PARITY_MASK);              
            myDebug.println("Set parity: "+ii[1]+" "+getParity(m.getAtom(ii[1])));
         }
         if(!hasParity2 && np2==3 && parity2 != PARITY_UNSPEC) { 
            m.getAtom(ii[2]).setFlags(parity2,PARITY_MASK);
            myDebug.println("Set parity: "+ii[2]+" "+getParity(m.getAtom(ii[2])));
         }
      }  // end of bond loop
   
   	
      // distanceAtoms[i] gets i itself plus every atom j for which a metrid of any type is stored.
      for(int i=0; i<mn; i++){ 
         distanceAtoms[i] = new BitSet(mn);
         distanceAtoms[i].set(i);
         for(int j=0; j<mn; j++)
            if(getTypeM(M, i, j) > 0){
               distanceAtoms[i].set(j);
            }
      }
   	
      //set back the atom flags
      
      for(int i = 0; i < mn; i++){
         // Flags are matched by atom index, assuming the clone keeps m_orig's atom order; this
         // carries back the parities chosen above.
         m_orig.getAtom(i).setFlags(m.getAtom(i).getFlags());
      }
   	
   }
      
   //at rings - defined by two neighbours
   //at sp3 bond angles- defined by 2 atoms
   static public double defDihed(boolean ring ,double[] angleSet1,double[] angleSet2,int i1,int i2,double shift) {
      // Returns angleSet1[i1] − (angleSet2[i2] + shift). For ring bonds the value is wrapped into
      // −π..π, e.g. 0 − 240° becomes 120°; other bonds keep the raw difference, which the sin/cos
      // dihedral formula treats the same way.
      double dihed=.0;
      if(ring) {
         //choose the better value if any
         //around 0 the values could be iffy odd
         double dihed1=angleSet1[i1]-(angleSet2[i2]+shift);
         while(dihed1 > Math.PI) dihed1 -= 2*Math.PI;
         while(dihed1 < -Math.PI) dihed1 += 2*Math.PI;
         double dihed2=angleSet1[i1]-(angleSet2[i2]+shift-2*angleSet2[0]);
         while(dihed2 > Math.PI) dihed2 -= 2*Math.PI;
         while(dihed2 < -Math.PI) dihed2 += 2*Math.PI;
      	
         dihed=(dihed1);
      }else{
         dihed=angleSet1[i1]-(angleSet2[i2]+shift);
      }
      return dihed;
   }
   
   /**
    * Returns only the parity bits of the flags: 32 even, 16 odd, 64 unspecified, 0 none.
    */
   static public int getParity(MolAtom a) {
      return (a.getFlags()&PARITY_MASK);
   }
   /**
   *	Computes the parity of the neighbour arrangement given by holes and atoms
   *   around connectedAtom; uses the static molecule m.
   */
   
   static public int chkParity(boolean evenParity,int connectedAtom,int[] holes,int[] atoms) {
      // Ranks the three slot atoms plus connectedAtom by index. Empty slots (−1) and hydrogens
      // with atomic number 1 and mass number 0 become Integer.MAX_VALUE, so they rank last. holes
      // and atoms must both have length 3.
      int NOATOM = -1; //imitate the connectedAtom atom number
      int actualParity = PARITY_UNSPEC;
      if(holes.length != 3 || atoms.length != 3) return actualParity;
      int[] iA = {atoms[holes[0]],atoms[holes[1]],atoms[holes[2]],connectedAtom};
      for(int i = 0; i < 4; i++) {
         if(iA[i] == NOATOM) {
            iA[i] = Integer.MAX_VALUE;
         }else{
            if(m.getAtom(iA[i]).getAtno() == 1 && m.getAtom(iA[i]).getMassno() == 0) iA[i]=Integer.MAX_VALUE;
         }
      }
      int[] iO={0,0,0,0};
      int nAt=4;
      for(int i=0; i<nAt; i++) {
         for(int j=0; j<nAt; j++) {
            if(i==j) continue;
            // Two empty slots, two such hydrogens, or a repeated atom leave the order undefined,
            // so the result is PARITY_UNSPEC.
            if(iA[i] == iA[j]) { return actualParity ; } //invalid since same atoms... 
            if(iA[i] > iA[j]) {
               iO[i]++;
            }
         }
      }
      // Sorts the ranks into 0..3 by swaps and flips evenParity at each swap, so the result
      // follows the parity of the permutation; ranks {1,0,2,3} need one swap, so a start of false
      // returns EVEN.
      for(int i = 0; i < nAt-1; i++) {
         if(iO[i] == i) continue;
         for(int j=(i+1); j<nAt; j++) {
            if(iO[j] == i) {//switch i and j
               evenParity = !evenParity ; 
               int iOi = iO[i];
               iO[i] = iO[j];
               iO[j] = iOi;
            }
         }
      }
      if(evenParity) actualParity = PARITY_EVEN;
      else actualParity = PARITY_ODD;
      return actualParity;
   
   }
   
   /**
    * Writes raw bond and 1–3 distances around idx with setDistM, bypassing setMetridM's
    * precedence, and marks each atom touched in dA. A 1–2 pair already typed as a bond is left
    * alone, and a 1–3 pair is written only when unset or dihedral-typed. The m used here is the
    * argument, not the static field.
    */
   public static void getAtomsAtBondDist(double[][][] M, int idx, BitSet dA, SelectionMolecule m,int[][] ctab,int[][] btab,debugPrintout debug) {
   
      dA.set(idx);
   
      for(int i=0; i<ctab[idx].length; i++){
         int aN1=ctab[idx][i];
         if(aN1 == idx) continue;
      
         MolAtom a1 = m.getAtom(aN1);
         MolBond b1 = m.getBond(btab[idx][aN1]);
         double length1 = m.getDesiredLength(b1);
      
         if(getTypeM(M, aN1, idx) != 1){ //distances for atoms 1-2 should not be overwritten
            setDistM(M, idx, aN1, length1*length1, BOND_TYPE);
            dA.set(aN1);
            debug.println(idx+"-"+aN1);	
         }
      
         for(int j=0; j<ctab[aN1].length; j++){
            int aN2=ctab[aN1][j];
            m.getAtom(aN2);
            MolBond b2 = m.getBond(btab[aN1][aN2]);
            int hybr1 = a1.getHybridizationState();
            double fi1 = getAngleFromHybridization(hybr1); //angle in aNum1
            double length2 = m.getDesiredLength(b2);
         
         
            // aN2 runs over all neighbours of aN1, including idx itself; getTypeM returns −1 for
            // that pair, so the condition skips it.
            if(getTypeM(M, aN2, idx) ==.0 || getTypeM(M, aN2, idx) > 2) {//1-3 distance is set unless a bond or angle defines it
               debug.println(idx+"-"+aN1+"-"+aN2);
               // Law of cosines with the angle at aN1 taken from its hybridization; sp3 with both
               // lengths 1.54 gives 1.54²·2·(1+1/3)≈6.32, about 2.51 apart.
               double lenSin = length2*Math.sin(fi1);
               double lenCos = length2*Math.cos(fi1);
               double dist2 = lenSin*lenSin+(length1-lenCos)*(length1-lenCos);
               setDistM(M, idx, aN2, dist2, BOND_ANGLE_TYPE);
               dA.set(aN2);
            }
         }
      }
   }
   
   /**
    * Maps 2 to 180°, 3 to 120° and 4 to 109.47°, and anything else to 0, which distanceMatrix
    * treats as unknown.
    */
   static double getAngleFromHybridization(int hybr) {
      if(hybr == 2) return Math.PI;
      else if(hybr == 3) return TRIGONAL;
      else if(hybr == 4)  return TETRAHEDRAL;
      else return .0;
   }
   
   /**
    * The period is the number of dihedral slots a centre offers, and is 0 for an unknown state.
    */
   public static int getPeriodFromHybridization(int hybr) {
      int period = 0;
      if(hybr == 2) period = 1;
      else if(hybr == 3) period = 2; 
      else if(hybr == 4)  period = 3;
      return period;
   }
   
   /**
    * Only for three atoms and type 2: returns the angle at ii[1] from the three stored squared
    * distances by the law of cosines. With all three equal to 1.0, cos=0.5 and the angle is 60°;
    * other combinations return 0.
    */
   public static double getValueFromMetrids(double[][][] M, int[] ii, int numAt,int t) {
      double ang = .0;
      if(numAt == 3 && t == 2) {
      	
         double a2 = getDistM(M, ii[0], ii[1]);
         double b2 = getDistM(M, ii[1], ii[2]);
      	
         double c2 = getDistM(M, ii[0], ii[2]);
      	
         double ab = Math.sqrt(a2*b2);
         double cosang = (a2+b2-c2)/(2*ab);        
         if(Math.abs(cosang) > 1){
         }
         ang = Math.acos(cosang);
      
      }
      return ang;
   }
   
   /**
    * Squared distance between the end atoms of a chain with bond lengths l1, l2, l3, angle phy1 at
    * the second atom, phy2 at the third and torsion dihed; x runs along the central bond. With all
    * lengths 1.5 and both angles 120°, x=3.0, so dihed 0 gives 9.0 and dihed π adds y²=6.75 for
    * 15.75.
    */
   public static double getDihedralDistance(double l1, double l2, double l3, double phy1, double phy2, double dihed) {
      double x = l2 - l1*Math.cos(phy1) - l3*Math.cos(phy2);
      double y = l3*Math.sin(phy2)*Math.cos(dihed)-l1*Math.sin(phy1);
      double z = l3*Math.sin(phy2)*Math.sin(dihed);
   	
      return x*x+y*y+z*z;
   }
   
   /**
    * Same computation as getDihedralDistance.
    */
   public static double getDihedralMetrid(double l1, double l2, double l3, double phy1, double phy2, double dihed) {
   
      double x = l2 - l1*Math.cos(phy1) - l3*Math.cos(phy2);
      double y = l3*Math.sin(phy2)*Math.cos(dihed)-l1*Math.sin(phy1);
      double z = l3*Math.sin(phy2)*Math.sin(dihed);
   	
      return x*x+y*y+z*z;
   }
   
   /**
    * Takes the three lengths and two angles from M, so the 0–1, 1–2, 2–3, 0–2 and 1–3 entries must
    * already hold values; in distanceMatrix the bond and angle passes run before the dihedral
    * pass.
    */
   public static double getDihedralMetrid(double[][][] M, int[] ii, double dihed) {
      double l1 = Math.sqrt(getDistM(M, ii[0], ii[1]));
      double l2 = Math.sqrt(getDistM(M, ii[1], ii[2]));
      double l3 = Math.sqrt(getDistM(M, ii[2], ii[3]));
   	
      int[] iii = {ii[0], ii[1], ii[2]};
      double phi1 = getValueFromMetrids(M, iii, 3, 2);  
   
      int[] jjj = {ii[1], ii[2], ii[3]};
      double phi2 = getValueFromMetrids(M, jjj, 3, 2);  
   	
      return getDihedralMetrid(l1, l2, l3, phi1, phi2, dihed);
   }
   
   /**
    * Returns the neighbour of idx2 other than idx1 when idx2 has exactly two neighbours, otherwise
    * −1.
    */
   static public int locateDihedralAtom(int idx0, int idx1, int idx2,int[][] ctab) {
      int aN3=-1;
      if(ctab[idx2].length == 2) aN3 = (ctab[idx2][0] == idx1)?ctab[idx2][1]:ctab[idx2][0];
   
      return aN3;
   }
   
   /**
    * Stores the value and type with no precedence check; pair (5,2) lands at M[*][2][2].
    */
   public static void setDistM(double[][][] M, int i1, int i2, double d, int t) {
   
      int ii1 = Math.min(i1, i2);
      int ii2 = Math.max(i1, i2);
   	
      M[0][ii1][ii2-ii1-1] = d;
      M[1][ii1][ii2-ii1-1] = t;
   }
   
   /**
    * Turns d into a squared distance between the end atoms: a bond gives d², an angle uses the law
    * of cosines on the stored 0–1 and 1–2 distances, and a dihedral uses getDihedralMetrid. ii
    * needs 2, 3 or 4 entries to match, and a repeated index writes nothing. For example, lengths
    * 1.4 and 1.4 at 120° give 1.96+1.96+1.96=5.88.
    */
   public static void setMetridM(double[][][] M, int[] ii, double d, int t, int opt,debugPrintout debug) {
      int numAt = 2;
      double dd=.0;
      if(t == BOND_TYPE) dd = d*d;
   	
      if (t == BOND_ANGLE_TYPE) {
         numAt=3;
         double a2 = getDistM(M, ii[0],ii[1]);
         double b2 = getDistM(M, ii[1],ii[2]);
      
         double ab = Math.sqrt(a2*b2);
         dd = a2+b2-2*ab*Math.cos(d);
      }
      if(t == DIHEDRAL_TYPE || t == PLANAR_DIHEDRAL_TYPE) {
         numAt=4;
         double l1 = Math.sqrt(getDistM(M, ii[0],ii[1]));
         double l2 = Math.sqrt(getDistM(M, ii[1],ii[2]));
         double l3 = Math.sqrt(getDistM(M, ii[2],ii[3]));
      	
         int[] iii = {ii[0], ii[1], ii[2]};
         double phi1 = getValueFromMetrids(M, iii, 3, 2);  
      
         int[] jjj = {ii[1], ii[2], ii[3]};
         double phi2 = getValueFromMetrids(M, jjj, 3, 2);  
      	
         dd = getDihedralMetrid(l1, l2, l3, phi1, phi2, d);
      }
   	 for(int i=0; i<numAt; i++){
         for(int j=0; j<i; j++)
            if(ii[i] == ii[j]) return;
      }
      
      int ii1 = Math.min(ii[0], ii[numAt-1]);
      int ii2 = Math.max(ii[0], ii[numAt-1]);
   
      debug.println("setMetridM: "+ii1+" "+ii2+" "+t+" "+dd);
      double t0 = getTypeM(M, ii1, ii2);
   
   	 if ((t0<=0) || (opt == UNCONDITIONAL) || (opt == CONDITIONAL && t0 > t) || (opt == OVERWRITESAME && t0 >= t)) {
         getValueFromMetrids(M, ii, numAt, t);
         M[0][ii1][ii2-ii1-1] = dd;
         M[1][ii1][ii2-ii1-1] = t;
      } else {
         // A refused write is reported only when it would have changed the stored value or type.
         if( getDistM(M, ii1, ii2) != dd || t != t0) {
            debug.println("Setting the desired metrid was unsuccessful.");
         }
      }
   }
         
   /**
    * Symmetric read of the packed matrix; an atom's distance to itself is 0.
    */
   public static double getDistM(double[][][] M, int i1, int i2) {
      if(i1 == i2) return 0;
   	 if(i1 < i2) return M[0][i1][i2-i1-1];
      else return M[0][i2][i1-i2-1];
   
   }
   
   /**
    * Returns −1 for an atom with itself, 0 for an unset pair, otherwise the stored metrid type.
    */
   public static double getTypeM(double[][][] M, int i1, int i2) {
      if(i1 == i2) return -1;
   	 if(i1 < i2) return M[1][i1][i2-i1-1];
      else return M[1][i2][i1-i2-1];
   }
}
