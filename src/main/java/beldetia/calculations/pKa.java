package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Acid-base microconstant model built on the partial charges from Charge. Per-atom tables use -1
 * (UNKNOWN) as "not assigned". Charge sums skip neighbour indices of MOLATOMS or above.
 *
 * pKa calculator with special pKa parameters and methods for
 * heteroaromatic compounds.
 *
 * Estimates basic pKa values per atom from the charge terms in Charge, driven by the rows of
 * pkaBasicType.
 *
 * Classifies carbon acids next to carbonyl, nitro, nitroso and cyano groups. It writes type codes
 * into per-atom rows of pkaAcidType. In column 0, -2 is treated as "not yet assigned". Column 5
 * set to 4 marks the atom as handled. Column 7 holds a subtype and column 8 a non-aromatic ring
 * index (-1 for none).
 *
 * Assigns an acid type code per atom into pkaAcidType[atom][0], with side slots filled along the
 * way, and reads the basic type codes in pkaBasicType.
 *
 * Subclass of Charge whose fields hold per-atom state read while scoring basic nitrogens.
 *
 * This class calculates the <code>pKa</code> values for a molecule
 *
 * Assigns each basic atom a category in pkaBasicType[i][0] and a subtype in pkaBasicType[i][1].
 * The other columns hold the associated atoms and flags listed below.
 */
public class pKa extends Charge {
      /**
       * This is the divisor for the size-normalised sphere terms.
       */
      private int atomCount;
      /**
       * Both flags are overwritten by the state setters on each call, not accumulated.
       */
      public boolean deprotonation = false;
      public boolean protonation = false;

      /* sphere atoms */
      //atoms reached along the vinyl path
      /**
       * setAtomSphere fills this breadth-first with sphereSize entries followed by -1. The
       * correction helpers read it together with dist.
       *
       * Holds sphereSize atoms filled by getAtomDistances; dist gives each one's distance from the
       * centre atom.
       *
       * Atom indices around the current amine. Only the first sphereSize entries are read.
       *
       * atoms collected by getAtomDistances() / getDelIsland(), in order of collection
       */
      protected int[] sphere;

      // if != -2, indicates the type of the conjugate base
      /*  pka acid/basic main type table */
      /**
       * One row per atom. Column 0 is the acid type, 7 the subtype, 8 a ring index (-1 for none) and 9
       * the keto type. Column 3 is read as a keto root atom, a count or a ylide code, depending on the
       * case.
       *
       * One row per atom: column 0 is the type switched on, 7 the subtype, and 1, 2, 3, 4, 8 and 10
       * hold atom or ring indices read by the formulas. Unhandled types leave the pKa as NaN.
       *
       * Per-atom row read by getNHAcidicpKa: [0] type, [1] aAroma, [2] bAroma, [3] crossAtom, [4]
       * ketoCarbon, [6] ketoCarbon2, [7] subType, [8] rInd. Index 5 is not read here.
       *
       * acid type properties of the atoms, indexed by atom
       */
      protected int[][] pkaAcidType = null;
      // if != -2, indicates the type of the conjugate acid
      // pkaBasicType[i][0] - basic category of atom i,
      // pkaBasicType[i][1] - subtype of basic category,
      // pkaBasicType[i][2] - associated atom (i.e. common carbon in conjugation),
      // pkaBasicType[i][3] - aliphatic amine type,
      // pkaBasicType[i][4] - if i has aromatic neighbour the content is the index of this neighbour (aAtoms !),
      // pkaBasicType[i][5] - special flag for N-alkyl electron acceptor groups,
      // pkaBasicType[i][7] - location of aliphatic amine in semiaromatic rings,
      // pkaBasicType[i][8] - index of the nonaromatic ring last marked by setBasicRindex,
      // pkaBasicType[i][9] - special basicity enhancing structures,
      // pkaBasicType[i][10] - typing of guanidine and amidine nitrogens,
      // pkaBasicType[i][11] - amine nitrogen associated with an amidine nitrogen
      //basic centers' types, only required kinds of information
      /**
       * This table contains basic type information of the possible basic centre atoms.
       * Coloumn length = the number of atoms in the molecule.
       *
       * 0. coloumn:  basic group code.
       *
       * 1. coloumn:  subordinate basic group code, or void.
       *
       * 2. coloumn:  the index of the basic centre atom, or void (imidazol pKa).
       *
       * 3. coloumn:  augmented atom type code.
       *
       * 4. coloumn:  type code of an alpha atom, -5 no matter what it is.
       *
       * 5. coloumn:  presence/absence of a hydrogen atom on the basic centre atom, else void.
       *	0 hydroxy imine
       *	10 OH
       *	20 NH-NH
       *	30 S=CH-N(OH)
       *	40 basic group of amidine
       *	50 basic group of guanidine
       *	60 basic group of biguanidine
       *
       * 6. coloumn:  reserved, =void.
       *
       * 7. coloumn:  type code of an aromatic neigbour.
       *	 200	 simple neighbour
       *	 300	 simple neighbour is delocalised
       *	 400	 (NH)= semicyclic
       * 	 100     vinyl neighbour
       *
       *
       * 8. coloumn:  type code of a neigbour: 1 acetil, 2 acid, void if any neighbour
       *
       *
       * 9. coloumn:  > -1 in a fused ring aromatic system.
       *
       * 10. coloumn: 31 alpha, 32 beta neighbour of guanidin atype, 33 SO2 beta nei, on the same bb. centre.
       *
       *
       * 11. coloumn: index of the four atom amidin fragment centre atom,
       *	 hx imidazol ring: the index of the atom with 1 Hx, if void =-1.
       *
       * Per-atom rows. Columns 0, 1 and 3 are read, and the rows are indexed by the amine as well as
       * by its neighbours.
       *
       * base type properties of the atoms, indexed by atom
       */
      protected int[][] pkaBasicType = null;
      /**
       * Rows are indexed by getNind; storeVinilPath fills up to 12 slots, isJustC reads the first 7,
       * and -1 marks an empty slot.
       */
      protected int[][] vinilPath = null;

      protected int[] pkaActiveAtoms = null;
      protected int[] pkaAtomIndex = null;
      protected int[] aMultiplicity = null;
      protected String[] cInfo = null;
      protected double[] mpk0 = null;
      protected int[] pkaAtoms = null;
      int[] nAtIndex = null;

      //HBT table index atom pair
      /**
       * Maps an atom index to its row in HBT.
       *
       * index of the atom's row in HBT
       */
      protected int[] hbtAIndex = null;

      // nVinilInfo[getNind(n)][k] stores the neighbour of the nonaromatic nitrogen n on its k-th conjugated path,
      // nVinilInfo[getNind(n)][k + 3] stores the atom multiply bonded to that neighbour
      //alkene information of N centers, indexed by getNind
      /**
       * Indexed by getNind(atom), with up to six vinyl atom indices per row. Case 27 treats -1 as an
       * empty slot; case 6 reads slots 0 and 1 without that check.
       *
       * Per-atom rows of six neighbour indices used by the vinylogue-amine sums, with -1 marking an
       * empty slot.
       */
      private int[][] nVinilInfo = null;
      //hydrogencount for minor structure atom
      /**
       * Remaining H count per amine, used up by collectlogPHBond().
       */
      private int[] hCount;
      int aCount;
      int bCount;
      protected int macropKaCount;
      protected int pkaAtomCount;
      /**
       * Rows are reached through hbtAIndex; -1 in a column means no partner or flag is set yet, as the
       * checks below assume.
       *
       * Counter rows reached through hbtAIndex. Columns 23 and 27 are incremented here.
       *
       * hydrogen bond properties, one row per atom (see hbtAIndex)
       */
      protected int[][] HBT = null;
      //table for distance preseve the distance from basic atom
      /**
       * Indexed by atom. Holds each sphere atom's distance from the amine being scored.
       *
       * distances measured from the start atom of getAtomDistances() / getDelIsland()
       */
      protected int[] dist = null;
      // set while the current atom is a phosphine phosphorus
      /**
       * When set, the formulas below switch to their shifted coefficients and offsets.
       */
      boolean phosphine;
      boolean araImine;
      //sphere size
      //size of sphere[] array
      /**
       * Read by the formulas right after getDelIsland calls. Case 120 subtype 2 overwrites it with a
       * ring length, and that value stays in the field.
       *
       * number of atoms collected in sphere
       */
      protected int sphereSize;
      /**
       * Shared working state. setCNAcidicCarbon assigns it as a side effect, and setNO2orCNAcid
       * reads it after its neighbour loop, so calls must not interleave.
       */
      private int acidicCarbon;
      private final int UNKNOWN = -1;
      private final int NOTDELOC = -2;
      public final int OHACID = 1;
      public final int NHACID = 2;
      public final int SHACID = 3;
      public final int CHACID = 4;
      public final int HALOACID = 5;
      private final int SH_Chg_ACID = 6;
      final int large = 1;
      final int small = 0;
      int modelType;
      private final double e = 2.718282;

      /**
       * counts the logP H bonds
       */
      private int logPHBondCounter = 0;
      protected int[] acidAtomType = null;

      private boolean acidTypesAvailable = false;
      private boolean baseTypesAvailable = false;
      private int ArKeto_COOH15 = 10;
      private int COOH15_COOH15 = 15;
      private int COOH15_ASO3H2_17 = 20;

      private final int cis = 1;
      private final int trans = 2;
      /**
       * setHBondTable only increments these counts and never resets them, so repeated calls keep
       * adding.
       */
      private int aliAminCount;
      private int aliCarboxylCount;
      /**
       * Set by calcVinilPath when a skipped group has a nonzero getVinilBreakerInc.
       */
      private boolean vinilPathBreaked = false;
      protected boolean covalentHydration;
      protected boolean radicalAcid;
      protected boolean radicalBase;
      static final int H2O = 0;
      static final int DMSO = 1;
      boolean tautomerCalc = false;
      boolean setSingleAtomHBTable;
      int vCount;
      // charged neighbour (index and atomic number) found by isYlide
      int actIndx;
      int actAtType;
      // associated aromatic neighbour of basic atom
      int actAraNb;

      /**
       * If the critical-error flag is set, construction stops early and every table below stays
       * null.
       */
      public pKa(Molecule m) {
            mol = m;
            setChargeCalcType(true);
            tautomerCalc = false;
            setCriticalErrorFlag();
            if(criticalError) return;
            acidTypesAvailable = false;
            baseTypesAvailable = false;
            covalentHydration = false;
            int i;
            int an = mol.getAtomCount();
            // Each atom gets 12 acid-type and 12 base-type slots, all preset to UNKNOWN. Later
            // code reads slot 0 as "has any type" and slot 5 for the CHACID test.
            pkaAcidType = new int[an][12];
            pkaBasicType = new int[an][12];
            pkaAtomIndex = new int[an];
            hCount = new int[an];
            for(int j=0;j<an;j++){
                  pkaAtomIndex[j]=UNKNOWN;
                  for(i=0;i<12;i++){
                        pkaAcidType[j][i] = UNKNOWN;
                        pkaBasicType[j][i] = UNKNOWN;
                  }
            }
            MolAtom a;
            vCount=0;
            // vCount counts nitrogens plus carbons with charge -1. It sizes nAtIndex, vinilPath
            // and nVinilInfo.
            for(i=0;i<an;i++){
                  a = mol.getAtom(i);
                  if(a.getSymbol().equals("N")) vCount++;
                  else if(a.getCharge()==-1 && a.getSymbol().equals("C")) vCount++;
            }
            int j=0;
            nAtIndex = new int[vCount];
            for(i=0;i<an;i++){
                  a = mol.getAtom(i);
                  if(a.getSymbol().equals("N")){
                        nAtIndex[j] = i;
                        j++;
                  }
            }
            vinilPath = new int[vCount][12];
            for(i=0;i<vCount;i++)
                  for(j=0;j<12;j++)
                        vinilPath[i][j]=UNKNOWN;
            nVinilInfo = new int[vCount][6];
            for(i=0;i<vCount;i++){
                  for(int k=0;k<6;k++)  nVinilInfo[i][k]=UNKNOWN;
            }

      }

      public pKa(){};

      public void setpKaModelType(int mt){
            modelType = mt;
      }

      public double getAcidicpKa(int atom){
            return getApKa(atom);
      }

      public double getBasicpKa(int atom){
            return getBpKa(atom);
      }

      /**
       * Linear search of nAtIndex. Returns -1 when ai is not listed.
       */
      private int getNind(int ai){
            for(int i=0;i<vCount;i++){
                  if(nAtIndex[i]==ai) return i;
            }
            return -1;
      }
      
      /** Propagate info about pk0 values */
      protected void storemicropk0(double[] microK,int[] aIndex){
            mpk0 = new double[MOLATOMS];
            pkaAtoms = new int[aIndex.length];
            int k=0;
            hbtAIndex = new int[MOLATOMS];
            for(int i=0;i<aIndex.length;i++){
                  mpk0[aIndex[i]]=microK[i];
                  pkaAtoms[i] = aIndex[i];
                  if(mpk0[aIndex[i]]==0.0) continue;
                  // tiny index-based offset keeps equal values distinguishable
                  mpk0[aIndex[i]] += i*0.0000001;
                  hbtAIndex[aIndex[i]] = k;
                  k++;
            }
            for(int i=0;i<MOLATOMS;i++){
                  if(aza[i]!=-1 && mpk0[i]==0.0){
                        hbtAIndex[i] = k;
                        k++;
                  }
            }
            // With no valued or aza atoms, HBT is left as it was.
            if(k==0) return;
            HBT = new int[k][29];
            for(int i=0;i<k;i++)
                  for(int j=0;j<29;j++)
                        HBT[i][j]=-1;
      }

      /** Propagate info about pk0 values */
      public void storepk0(double[] microK){
            int ionC=0;
            for(int i=0;i<MOLATOMS;i++){
                  mpk0[i] = microK[i];
                  if(mpk0[i]!=0.0 || aza[i]!=-1){
                        mpk0[i] += i*0.0000001;
                        ionC++;
                  }
            }
            if(ionC!=0){
                  pkaAtoms = new int[ionC];
                  for(int i=0,k=0;i<MOLATOMS;i++){
                        if(mpk0[i]!=0.0 || aza[i]!=-1){
                              pkaAtoms[k] = i;
                              k++;
                        }
                  }
            }
      }

      /**
       * Gives a row index to every atom with a nonzero microK or an aza entry; microK needs
       * MOLATOMS entries. mpk0 is only allocated here, all zeros, and is filled later by storepk0.
       */
      public void initGeneralHBondTable(double[] microK){
            int k=0;
            mpk0 = new double[MOLATOMS];
            hbtAIndex = new int[MOLATOMS];
            for(int i=0;i<MOLATOMS;i++){
                  if(microK[i]!=0.0 || aza[i]!=-1){
                        hbtAIndex[i] = k;
                        k++;
                  }
            }
            if(k==0) return;
            HBT = new int[k][29];
            for(int i=0;i<k;i++)
                  for(int j=0;j<29;j++)
                        HBT[i][j]=-1;
      }

   /** Gets Bond charge */
      private double getBondCharge(int atom){
            double sum = 0.0;
            sum = Qsum[atom];
            String symbol1 = getSymbol(atom);
            for(int j = 0;j<cHtab[atom].length;j++){
                  String symbol2 = getSymbol(cHtab[atom][j]);
                  if((symbol2.equals("H") & symbol1.equals("N")) || symbol2.equals("H"))
                        continue;
                  else sum+=Qsum[cHtab[atom][j]];
            }
            return sum;
      }

      private boolean isNitrogen(int aIndex){
            // The bound check comes first, so neighbour indices of MOLATOMS or more are never
            // looked up.
            if(aIndex<MOLATOMS && getNind(aIndex) != -1) return true;
            return false;
      }

   /** Gets Bond charge summing the Q values of the atom and its carbon neighbours. */
      protected double getBondCharge2(int atom){
            double sum = 0.0;
            sum = Qsum[atom];
            for(int j = 0;j<cHtab[atom].length;j++){
                  int nb = cHtab[atom][j];
                  if (nb < MOLATOMS) {
                    String symbol2 = getSymbol(nb);
                    if(symbol2.equals("C")){
                        if(atomArray[nb].getCharge()!=-1){
                            sum += Qsum[nb];
                        }
                        else sum += 0.25;
                    }
                  }
            }
            return sum;
      }

      /**
       * The atom's own charge is not included. It sums the carbons two bonds away, excluding the
       * atom itself, plus each direct neighbour that has more than one neighbour.
       */
      private double getBondCharge3(int atom){
            double sum = 0.0;
            for(int i=0,j;i<cHtab[atom].length;i++){
                  int nb = cHtab[atom][i];
                  for(j=0;j<cHtab[nb].length;j++){
                        int nnb=cHtab[nb][j];
                        if(nnb==atom || nnb >= MOLATOMS) continue;
                        String Symb = getSymbol(nnb);
                        if(Symb.equals("C"))
                            sum += Qsum[nnb];
                  }
                  if(cHtab[nb].length!=1)
                      sum += Qsum[nb];
            }
            return sum;
      }

      /**
       * For a nitrogen neighbour not charged -1, its whole bond charge is added. Qsum[commonAtom]
       * is then subtracted, so a neutral-carbon commonAtom is not counted twice with the final
       * addition. A carbanion neighbour typed CHACID in slot 5 adds a fixed 0.35.
       */
      private double getBondCharge4(int commonAtom){
            double sum = 0.0;
            for(int i = 0;i<cHtab[commonAtom].length;i++){
                  int nb = cHtab[commonAtom][i];
                  if(isNitrogen(nb)){
                        if(atomArray[nb].getCharge()!=-1){
                              sum += getBondCharge2(nb);
                              sum -= Qsum[commonAtom];
                        }
                  }else if(getSymbol(nb).equals("C")){
                        if(atomArray[nb].getCharge()!=-1)
                              sum += Qsum[nb];
                        else if(pkaAcidType[nb][5]==CHACID)
                              sum += 0.35;
                  }
            }
            sum += Qsum[commonAtom];
            return sum;
      }

      private double getBondCharge5(int atom, double fact){
            double sum = 0.0;
            sum = Qsum[atom];
            for(int j = 0;j<cHtab[atom].length;j++){
                  String symbol2 = getSymbol(cHtab[atom][j]);
                  if(symbol2.equals("C")){
                        // fact scales carbon neighbours only when the atom has fewer than 4
                        // entries in cHtab. With 4 or more, they count at full weight.
                        if(cHtab[atom].length<4){
                              sum += fact * Qsum[cHtab[atom][j]];
                        }
                        else
                              sum += Qsum[cHtab[atom][j]];
                  }
            }
            return sum;
      }

      private double getBondCharge6(int atom){
            double sum = 0.0;
            sum = Qsum[atom];
            for(int j = 0;j<cHtab[atom].length;j++){
                  if(isArA(cHtab[atom][j])){
                        sum += Qsum[cHtab[atom][j]];
                  }
            }
            return sum;
      }

      /**
       * Skips neighbour n and out-of-range indices. The subtraction removes the atom's own charge,
       * which each neighbour's getBondCharge2 already includes when the atom is a neutral carbon.
       */
      private double getBondCharge7(int atom, int n){
            double sum = 0.0;
            sum = Qsum[atom];
            for(int j = 0;j<cHtab[atom].length;j++){
                  int nb = cHtab[atom][j];
                  if(nb<MOLATOMS & nb != atom & nb!=n){
                        sum += getBondCharge2(nb);
                        sum -= Qsum[atom];
                  }
            }
            return sum;
      }

      private double getBondCharge8(int atom, int type){
            double sum = Qsum[atom];
            for(int i = 0;i<cHtab[atom].length;i++){
                  int nb = cHtab[atom][i];
                  if(nb<MOLATOMS){
                        String symb = getSymbol(nb);
                        // This test comes before the element tests, so a carboxy-2 neighbour of
                        // any element adds half of the atom's own charge.
                        if(pg.carboxy[nb]==2)
                              sum+=0.5*Qsum[atom];
                        else if(symb.equals("C")){
                              if(type!=67 && type!=68 && type!=69
                                 && type!=70 && type!=71) sum+=getBondCharge2(nb);
                              else sum+=getBondCharge17(nb);
                              sum-=Qsum[atom];
                        }else if(symb.equals("F")){
                              if(type!=67 && type!=68 && type!=69
                                   && type!=70 && type!=71) sum+=1.3*Qsum[nb];
                              else sum+=-0.3*Qsum[nb];
                        }else if(symb.equals("Cl") || symb.equals("Br") || symb.equals("I")){
                              if(type!=67 && type!=68 && type!=69
                                 && type!=70 && type!=71) sum+=0.3*Qsum[nb];
                              else sum+=-Qsum[nb];
                        }else if(pg.carboxy[nb]!=100){
                              // A neighbour with a base type but no acid type adds -0.25 if
                              // cationic, else half its Qsum. Other neighbours count only when
                              // type is not 67.
                              if(pkaBasicType[nb][0]!=-1 && pkaAcidType[nb][0]<0) {
                                    if(atomArray[nb].getCharge()==1)
                                          sum+=-0.25;
                                    else sum+=0.5*Qsum[nb];
                              }
                              else{
                                    if(type!=67){
                                          if(atomArray[nb].getCharge()!=-1)
                                                sum+=0.75*Qsum[nb];
                                          else {
                                                sum+=0.3*Qsum[nb];
                                          }
                                    }
                              }
                        }
                  }
            }
            return sum;
      }

      private double getBondCharge9(int atom){
            double sum = 0.0;
            sum = Qsum[atom];
            // Reads only the first neighbour. An atom with an empty neighbour list throws
            // ArrayIndexOutOfBoundsException.
            int nb = cHtab[atom][0];
            sum+=Qsum[nb];
            return sum;
      }

      private double getBondCharge10(int atom){
            double sum = 0.0;
            sum = Qsum[atom];
            for(int j = 0;j<cHtab[atom].length;j++){
                  int nb = cHtab[atom][j];
                  String symbol2 = getSymbol(nb);
                  if(symbol2.equals("C")){
                        if(atomArray[nb].getCharge()!=-1){
                              sum += Qsum[nb];
                        }
                  } else if(!symbol2.equals("H"))
                        sum += 0.5*Qsum[nb];
            }
            return sum;
      }

      private double getBondCharge11(int atom){
            double sum = Qsum[atom];
            for(int i = 0;i<cHtab[atom].length;i++){
                  int nb = cHtab[atom][i];
                  String symbol2 = getSymbol(nb);
                  if(symbol2.equals("H")) continue;
                  if(atomArray[nb].getCharge()==0) sum+=Qsum[nb];
                  else{
                        // Any charged heavy neighbour discards the partial sum and returns just
                        // the atom's own charge.
                        return Qsum[atom];
                  }
            }
            return sum;
      }

      private double getBondCharge12(int atom){
            double sum = 0.0;
            sum = Qsum[atom];
            for(int j = 0;j<cHtab[atom].length;j++){
                  int nb = cHtab[atom][j];
                  if (nb < MOLATOMS) {
                    String symbol2 = getSymbol(nb);
                    if(symbol2.equals("C")){
                        if(atomArray[nb].getCharge()!=-1) sum += Qsum[nb];
                        else sum += 0.25;
                    }else if(symbol2.equals("S")){
                        // Sulfur counts only with carboxy code 1000 or 1100. Any other anionic
                        // non-carbon adds a fixed 0.25.
                        if(pg.carboxy[nb]==1000 || pg.carboxy[nb]==1100)
                              sum+=Qsum[nb];
                    }else if(atomArray[nb].getCharge()==-1) sum+=0.25;
                  }
            }
            return sum;
      }

      private double getBondCharge15(int atom){
            double sum = 0.0;
            for(int i=0,j;i<cHtab[atom].length;i++){
                  int nb = cHtab[atom][i];
                  for(j=0;j<cHtab[nb].length;j++){
                        int nnb=cHtab[nb][j];
                        if(nnb==atom || nnb >= MOLATOMS) continue;
                        String Symb = getSymbol(nnb);
                        if(Symb.equals("C"
                                       )){
                              sum += Qsum[nnb];
                              // Same walk as getBondCharge3, with an extra -0.10 for each neutral
                              // second-shell carbon with carboxy code 300.
                              if(pg.carboxy[nnb]==300 && atomArray[nnb].getCharge()==0)
                                    sum+= -0.10;
                        }
                  }
                  if(cHtab[nb].length!=1)
                        sum += Qsum[nb];
            }
            return sum;
      }

      private double getBondCharge16(int atom){
            double sum = 0.0;
            sum = Qsum[atom];
            for(int j = 0;j<cHtab[atom].length;j++){
                  int nb = cHtab[atom][j];
                  if (nb < MOLATOMS) {
                    String symbol2 = getSymbol(nb);
                    if(symbol2.equals("C")){
                        if(atomArray[nb].getCharge()!=-1){
                              sum += Qsum[nb];
                        }
                        else {
                              // An anionic carbon that already has an acid type adds nothing. An
                              // untyped one adds 0.25.
                              if(pkaAcidType[nb][0]!=-1)
                                    sum += 0.0;
                              else sum += 0.25;
                        }
                    }
                  }
            }
            return sum;
      }

      private double getBondCharge17(int atom){
            double sum = 0.0;
            sum = Qsum[atom];
            for(int j = 0;j<cHtab[atom].length;j++){
                  int nb = cHtab[atom][j];
                  if (nb < MOLATOMS) {
                    String symbol2 = getSymbol(nb);
                    if(symbol2.equals("C")){
                        sum += Qsum[nb];
                    }
                  }
            }
            return sum;
      }

      private double getBondCharge18(int atom){
            double sum = 0.0;
            sum = Qsum[atom];
            for(int j = 0;j<cHtab[atom].length;j++){
                  int nb = cHtab[atom][j];
                  if (nb < MOLATOMS) {
                    String symbol2 = getSymbol(nb);
                    // Group 14 neighbours C, Si, Ge and Sn are treated alike.
                    if(symbol2.equals("C") || symbol2.equals("Si") || symbol2.equals("Ge") || symbol2.equals("Sn")){
                        if(atomArray[nb].getCharge()!=-1){
                              sum += Qsum[nb];
                        }
                        else sum += 0.25;
                    }
                  }
            }
            return sum;
      }

      private double getBondCharge19(int atom, int type){
            double sum = Qsum[atom];
            for(int i = 0;i<cHtab[atom].length;i++){
                  int nb = cHtab[atom][i];
                  if(nb<MOLATOMS){
                        String symb = getSymbol(nb);
                        if(symb.equals("C"))
                              sum+=getBondCharge2(nb);
                        else if(pg.carboxy[nb]!=-1 && Qsum[nb]>0.0)
                              sum+=2.0*Qsum[nb];
                  }
            }
            return sum;
      }

      private double getBondCharge20(int n){
            double s=Qsum[n];
            for(int i=0;i<cHtab[n].length;i++){
                  int nb = cHtab[n][i];
                  if(nb<MOLATOMS && isArA(nb))
                        s+= Qsum[nb];
            }
            return s;
      }

      private double getBondCharge21(int ai){
            double s = Qsum[ai];
            for(int i=0;i<cHtab[ai].length;i++){
                  int nb = cHtab[ai][i];
                  // Uses the same subtraction as getBondCharge7, applied to neighbours with
                  // carboxy code 1.
                  if(nb<MOLATOMS && (pg.carboxy[nb]==1)){
                        s+=getBondCharge2(nb);
                        s-=Qsum[ai];
                  }
            }
            return s;
      }

      /**
       * Starts at 0, not at Qsum[ch], and counts only aromatic neighbours.
       */
      private double getBondCharge22(int ch){
            double s=0;
            for(int i=0;i<cHtab[ch].length;i++){
                  int nb = cHtab[ch][i];
                  if((nb<MOLATOMS && isArA(nb))){
                        s+= getBondCharge2(nb);
                        s-= Qsum[ch];
                  }
            }
            return s;
      }

      
      protected double getBondCharge23(int atom){
            double sum = 0.0;
            sum = Qsum[atom];
            int pc;
            for(int j = 0;j<cHtab[atom].length;j++){
                  int nb = cHtab[atom][j];
                  if (nb < MOLATOMS) {
                    String symbol2 = getSymbol(nb);
                    if(symbol2.equals("C")){
                        if(atomArray[nb].getCharge()!=-1) sum += Qsum[nb];
                        else sum += 0.25;
                    }else if(atomArray[nb].getCharge()==1){
                        pc = atomArray[nb].getAtno();
                        if(pc==15 || pc==33 || pc==16 || pc==8) sum+=Qsum[nb];
                        else if(pc==7){ //N
                              if(isArA(nb)) sum+=Qsum[nb];
                              else sum+=getBondCharge2(nb);
                        }
                    }
                  }
            }
            return sum;
      }

      /**
       * Same as getBondCharge2, except an anionic carbon adds nothing in place of 0.25.
       */
      protected double getBondCharge2_0(int atom){
            double sum = 0.0;
            sum = Qsum[atom];
            for(int j = 0;j<cHtab[atom].length;j++){
                  int nb = cHtab[atom][j];
                  if (nb < MOLATOMS) {
                    String symbol2 = getSymbol(nb);
                    if(symbol2.equals("C")){
                       if(atomArray[nb].getCharge()!=-1) sum += Qsum[nb];
                       else sum += 0.0;
                    }
                  }
            }
            return sum;
      }

      private double getRingCharge(int rInd,int atom){
            double sum = 0.0;
            int ra;
            for(int i = 0;i<nonAring[rInd].length;i++){
                  ra = nonAring[rInd][i];
                  sum+=getAccumulatedCharge(ra);
            }
            return sum;
      }

      /**
       * Non-carbon ring atoms weigh 0.35. Example: five carbons at -0.1 and one N at -0.2 give
       * (-0.5 - 0.07) / 6 = -0.095. An empty ring gives NaN.
       */
      private double getAvarageAromaticRingCharge(int rind){
            double sum = 0.0;
            int ra;
            int L=aAtoms[rind].length;
            for(int i = 0;i<L;i++){
                  ra = aAtoms[rind][i];
                  if(getSymbol(ra).equals("C"))
                        sum+=Qsum[ra];
                  else sum+=0.35*Qsum[ra];
            }
            return sum/L;
      }

      /**
       * Same rule as getBondCharge2, using accumulated charges.
       */
      private double getAccumulatedBondCharge2(int atom){
            double sum = 0.0;
            sum = getAccumulatedCharge(atom);

            for(int j = 0;j<cHtab[atom].length;j++){
                  int nb = cHtab[atom][j];
                  if (nb < MOLATOMS) {
                    String symbol2 = getSymbol(nb);
                    if(symbol2.equals("C")){
                        if(atomArray[nb].getCharge()!=-1) sum += getAccumulatedCharge(nb);
                        else sum += 0.25;
                    }
                  }
            }
            return sum;
      }

      /**
       * Reads the first sphereSize entries of sphere. An empty sphere returns true.
       */
      private boolean isJustCarbon(){
            for(int i=0;i<sphereSize;i++){
                  if(!getSymbol(sphere[i]).equals("C"))  return false;
                  if(isArA(sphere[i])) return false;
            }
            return true;
      }

      private double getCONHCharge(int ketoAtom){
            double sum = 0.0;
            sum = Qsum[ketoAtom];
            for(int j = 0;j<cHtab[ketoAtom].length;j++){
                  int nb = cHtab[ketoAtom][j];
                  if(!getSymbol(nb).equals("H")){
                        // Anionic neighbours weigh 0.25, neutral ones 1.0, cationic oxygen is
                        // skipped, and other charged atoms weigh 0.5.
                        double c=atomArray[nb].getCharge();
                        if(c==-1.0)
                              sum+=0.25*Qsum[nb];
                        else if(c==0.0)
                              sum+=Qsum[nb];
                        else if(getSymbol(nb).equals("O")) continue;
                        else
                              sum+=0.5*Qsum[nb];
                  }
            }
            return sum;
      }

      private double getBondCharge14(int sulfur){
            double sum = Qsum[sulfur];
            for(int i = 0;i<cHtab[sulfur].length;i++){
                  int nb = cHtab[sulfur][i];
                  // getBondCharge2 of a carbon adds only carbon neighbours, so the sulfur's own
                  // charge is not added again.
                  if(nb<MOLATOMS && getSymbol(nb).equals("C")){
                        sum+=getBondCharge2(nb);
                  }
            }
            return sum;
      }


      /**
       * Skips hydrogens and the given atom. Carbons count fully, other neighbours at 0.15.
       */
      private double getCONHCharge2(int ketoAtom, int atom){
            double sum = 0.0;
            sum = Qsum[ketoAtom];
            for(int j = 0;j<cHtab[ketoAtom].length;j++){
                  String Symb = getSymbol(cHtab[ketoAtom][j]);
                  int nb = cHtab[ketoAtom][j];
                  if(Symb.equals("H")) continue;
                  nb = cHtab[ketoAtom][j];
                  if(nb!=atom){
                        if(Symb.equals("C"))
                              sum+=Qsum[nb];
                        else sum+=0.15*Qsum[nb];
                  }
            }
            return sum;
      }

      private double getAromaticPiBondCharge(int atom){
            double sum = 0.0;
            sum = Qpi[atom];
            for(int j = 0;j<cHtab[atom].length;j++){
                  if(isArA(cHtab[atom][j]))  sum+=Qpi[cHtab[atom][j]];
            }
            // Aza atoms get a fixed +0.2 on top of the pi-charge sum.
            if(aza[atom]!=-1) sum+=0.2;
            return sum;
      }



    private double getAliAromPiBondCharge(int atom, double fact) {
         double sum = 0.0;
         sum = Qpi[atom];
         // Neighbours indexed at or beyond MOLATOMS are hydrogens and are ignored.
         for (int j = 0; j < cHtab[atom].length; j++) {
              if (cHtab[atom][j] < MOLATOMS) {
                     if (isArA(cHtab[atom][j])) {
                         sum += Qpi[cHtab[atom][j]];
                     }
                    else {
                         // Non-aromatic carbon neighbours add fact times their pi charge, but only
                         // when the atom has fewer than four neighbours.
                         if (cHtab[atom].length < 4) {
                                 String symbol = getSymbol(cHtab[atom][j]);
                                 if (symbol.equals("C")) {
                                         sum += fact * Qpi[cHtab[atom][j]];
                                 }
                         }
                    }
                    // Each +1 neighbour adds a fixed 0.25, whether or not it is aromatic.
                    if (atomArray[cHtab[atom][j]].getCharge() == 1) {
                         sum += 0.25;
                    }
              }
         }
         return sum;
    }

    /** Returns the acidic type of an atom, the value stored in the acidAtomType array.
     *
     *  Value coding is the following:
     *  0 - default (non acidic), also for radical atoms
     *  1 - alcoholic OH
     *  2 - amino NH
     *  3 - thiole SH
     *  4 - carbon CH
     *  5 - halogen (F H,Cl H, Br H, I H) acid
     *  6 - negatively charged SH or S
     *  7 - carbanion
     */
    private int getAcidAtom(int atom) {

        double charge = atomArray[atom].getCharge();
        radicalAcid = false;
        int acidAtom = 0;
        if (charge == 0) {
                String symbol1 = getSymbol(atom);
                String bond = symbol1;
                // Only the first hydrogen neighbour matters. An atom with no hydrogen keeps the
                // bare symbol, so a neutral one stays at type 0.
                for (int i = 0; i < cHtab[atom].length; i++) {
                        String symbol2 = getSymbol(cHtab[atom][i]);
                        if (symbol2.equals("H")) {
                                bond = symbol1 + symbol2;
                                break;
                        }
                }
                if (bond.equals("OH")) {
                        acidAtom = 1;
                }
                else {
                        if (bond.equals("NH")) {
                                // The neighbour count includes hydrogens. An NH with at most two
                                // neighbours counts as acidic only when its basic type is 5 or 3.
                                if (cHtab[atom].length > 2) {
                                        acidAtom = 2;
                                }
                                else {
                                       if (pkaBasicType[atom][0] == 5 || pkaBasicType[atom][0] == 3) {
                                            acidAtom = 2;
                                       }
                               }
                        }
                        else {
                                if (bond.equals("SH")) {
                                        acidAtom = 3;
                                }
                                else {
                                        if (bond.equals("CH")) {
                                                acidAtom = 4;
                                        }
                                        else {
                                                if (bond.equals("FH") || bond.equals("ClH") || bond.equals("BrH") || bond.equals("IH")) {
                                                        acidAtom = 5;

                                                }
                                        }
                                }
                        }
                }
        }
        else {
                if (charge < 0) {
                    String symbol1 = getSymbol(atom);
                    String bond = symbol1;
                    for (int i = 0; i < cHtab[atom].length; i++) {
                            String symbol2 = getSymbol(cHtab[atom][i]);
                            if (symbol2.equals("H")) {
                                    bond = symbol1 + symbol2;
                                    break;
                            }
                    }
                    if (bond.equals("SH") || bond.equals("S")) {
                        acidAtom = 6;
                    }
                    else if (bond.equals("CH") || bond.equals("C")) {
                        acidAtom = 7;
                    }
                }
        }
        // A radical cancels any acidic type found above and raises radicalAcid instead. The flag
        // is reset on every call.
        if (acidAtom != 0) {
                int rc = atomArray[atom].getRadical();
                if (rc != 0) {
                    radicalAcid = true;
                    acidAtom = 0;
                }
        }
        return acidAtom;
    }

	private double getTautomerIncrement(int atom,int alpha) {
	double tInc = 0;
		int xCount = pkaAcidType[atom][9];
		int nb = alpha;
		// Only an alpha atom with exactly three neighbours is scored, so the fixed loop bound of 3
		// stays in range. An acidic nitrogen that has two neighbours or a +1 charge adds 4. A
		// non-acidic -1 nitrogen adds -2.
		if (cHtab[nb].length != 3)
			return 0.0;
		for (int i=0;i<3;i++) {
			int nnb = cHtab[nb][i];
			if (isNitrogen(nnb)) {
				if (pkaAcidType[nnb][0] != 0 &&
					  (pg.carboxy[nnb] != 1200) ) {
					if (cHtab[nnb].length == 2)
						tInc += 4.0;
					else if (atomArray[nnb].getCharge() == 1)
						tInc += 4.0;
				}
				else if (atomArray[nnb].getCharge() == -1)
					tInc += -2.0;
			}
		}
		// In tautomer mode a negative increment is kept. Otherwise the result is -0.65 per count
		// in pkaAcidType[atom][9], so a count of 2 gives -1.3. Outside tautomer mode tInc is
		// returned as is.
		if (tautomerCalc) {
			if (tInc < 0)
				return tInc;
			return -xCount*(0.65);
		}
		else return tInc;
	}

	public void setTautomerCalcFlag(boolean tauCalc) {tautomerCalc = tauCalc;}

    /**
     * Function that sets the acidic types of the atoms (array acidAtomType)
     * and identifies the delocalization state of the acidic atoms.
     */
    public void setAcidTypes() {

         acidAtomType = new int[MOLATOMS];
         for (int i = 0; i < MOLATOMS; i++) {
          acidAtomType[i] = getAcidAtom(i);
          if (acidAtomType[i] != 0) {
              switch (acidAtomType[i]) {
                  case 1  :
								getOHAcidDelocState(i,1);
                                 break;
                  case 2  :
                                  // Without basic type 1000, basic types 5 and 3 take the
                                  // aliphatic NH path. With 1000, subtype 100, 200 or 300 at index
                                  // 7 takes the general NH path instead.
                                  if (pkaBasicType[i][0] != 1000) {
                                     if (pkaBasicType[i][0] == 5 || pkaBasicType[i][0] == 3) {
                     				    getAliNHAcidDelocState(i,2);
                                     }
                                     else {
                                    	 getNHAcidDelocState(i,2);
                                     }
                                  }
                         else {
                     		if (pkaBasicType[i][7] == 100 ||
                        			   pkaBasicType[i][7] == 200 ||
                        			   pkaBasicType[i][7] == 300)
                        		getNHAcidDelocState(i,2);
                     		else if (pkaBasicType[i][0] == 1000)
                     			getAliNHAcidDelocState(i,2);
                     	  }
                                  break;
                  case 3  :
								getOHAcidDelocState(i,3);
                                 break;
                  case 4  :
							     // A CH atom gets a delocalization state only when
							     // pkaAcidType[i][0] is -1.
							     if (pkaAcidType[i][0] == -1)
							     	setCHAcidDelocState(i);
                                 break;
                  case 5  :
							     getHaloAcidDelocState(i,5);
                                 break;
                  case 6  :
								getOHAcidDelocState(i,6);
                                 break;
              } // switch (acidAtomType[i])
          }
         }
    }


    /** Function for obtaining the pK.
     *
     */

    private double getApKa(int atom) {
        double pka = Float.NaN;
        // The order matters. getAcidAtom reads pkaBasicType, so basic types are set first.
        // setAcidBaseCount reads acidAtomType, so it runs after setAcidTypes. Both flags make this
        // happen once per instance.
        if (!baseTypesAvailable) {
           setBasicAtoms();
           baseTypesAvailable = true;
        }
        if (!acidTypesAvailable) {
           setAcidTypes();
           acidTypesAvailable = true;
                   setAcidBaseCount();
        }
        // pka stays NaN when no branch applies. This covers type 0, type 7, and types 2 and 4
        // whose pkaAcidType[atom][0] is -2.
        if (acidAtomType[atom] != 0) {

           switch (acidAtomType[atom]) {
                  case 1  :
                                      pka = getAlcoholicAcidicpKa(atom);
                       break;
                case 2  :
                     if (pkaAcidType[atom][0] != -2)
                           pka = getNHAcidicpKa(atom);
                       break;
                case 3  :  if  ( pkaAcidType[atom][0] != -2)
							   pka = getSHAcidicpKa(atom);
                          else
                          	   pka = -9.0*getBondCharge2(atom) + 8.5;
                          break;
                case 4  : if (pkaAcidType[atom][0] != -2)
                               pka = getCHAcidicpKa(atom);
                             break;
                case 5  :
                       pka = getHaloAcidicpKa(atom);
                             break;
                case 6  :
                           if (pkaAcidType[atom][0] != -2)
                               pka = getSHAcidicpKa(atom);
                           else
                           	   pka = -9.0*getBondCharge2(atom) + 8.5;
                             break;
            }
        }
        return pka;
    }

    /** Function which sets the number of acidic and basic atoms
     */

    private void setAcidBaseCount() {
        int acidicHCount = 0;
        macropKaCount = 0;
        pkaAtomCount = 0;
        for (int atom = 0; atom < MOLATOMS; atom++) {
           acidicHCount = 0;
           int charge = atomArray[atom].getCharge();
           if (pkaAcidType[atom][0] != -1) {
          	 if (pkaAcidType[atom][0] != -2) { 
			     switch (acidAtomType[atom]) {
			        case 3  :
				        			acidicHCount = getHCount(atom);
			                        macropKaCount += acidicHCount;
			        				break;
			        // A charged S adds one for its site plus one per negative charge. A -1 sulfur
			        // adds 2 to macropKaCount but only 1 to pkaAtomCount.
			        case 6  :
			        	 			acidicHCount = 1;
			    					macropKaCount += acidicHCount + (-1)*charge;
			                    	break;
			        default :
			                    	acidicHCount = 1;
			    					macropKaCount += acidicHCount;
			    					break;
             	 	 }
           	 	 }
           		 else {
           		 	switch (acidAtomType[atom]) {
           		 		case 1  :
					        		 acidicHCount = 1;
			              		 	 macropKaCount += acidicHCount;
					                 break;
				   		 case 3  :
					           		 acidicHCount = getHCount(atom);
					                 macropKaCount += acidicHCount;
				        			 break;
				        default :
					                 break;
	         	     }
	         	 }
           }
           else {
           		 // For atoms flagged -1, only charge decides. Negative atoms add 1 - charge.
           		 // Positive atoms add 1 + charge, and only if they carry implicit hydrogens.
           		 if (charge < 0) {
           			 acidicHCount = 1;
           			macropKaCount += acidicHCount + (-1)*charge;
           		 }
           		 else if (charge > 0) {
           		 	if (atomArray[atom].getImplicitHcount() != 0) {
           		 		acidicHCount = 1;
           		 		macropKaCount += acidicHCount + charge;
           		 	}
           		 }
           }

           // A basic site that has not already been counted as acidic adds exactly one macro pKa,
           // so an atom is never counted twice.
           if (pkaBasicType[atom][0] != -1 && pkaBasicType[atom][0] != -2 && acidicHCount == 0) {
                   acidicHCount = 1;
                   macropKaCount += acidicHCount;
           }

           // active atom
           if (acidicHCount != 0) {
               pkaAtomIndex[atom] = acidicHCount;
           }
           pkaAtomCount += acidicHCount;
        }

        pkaActiveAtoms = new int[pkaAtomCount];
        aMultiplicity = new int[pkaAtomCount];
        int ind = 0;
        int c = 0;
        // Turns each per-atom count into a slot range. An entry of -1 means the atom has no slot
        // and is skipped. Otherwise the atom gets as many consecutive slots as its count, and its
        // entry is overwritten with the first slot. Example: counts 1, -1, 2 give pkaActiveAtoms
        // {0,2,2}, aMultiplicity {1,2,2} and pkaAtomIndex {0,-1,1}.
        for (int i=0; i<MOLATOMS; i++) {
			c = pkaAtomIndex[i];
			if (c != -1) {
				pkaAtomIndex[i] = ind;
				for (int j=0; j<c; j++) {
					pkaActiveAtoms[ind] = i;
					aMultiplicity[ind] = c;
					ind++;
				}
        	}
		}
    }

    // Counts the neighbours indexed at or beyond MOLATOMS (the hydrogens).
    private int getHCount(int atom) {
    	int c = 0;
    	for (int i = 0; i<cHtab[atom].length; i++) {
    		int nb = cHtab[atom][i];
    		if (nb >= MOLATOMS) c++;
    	}
    	return c;
    } 

    /** Function for obtaining the number of macro pKa values.
     */
    protected int getMaxpKaCount() {
        return macropKaCount;
    }

    /** Function for obtaining the number of basic atoms.
     */
    private int getBCount() {
        return bCount;
    }

    private int getACount() {
    	return aCount;
    }


    private double getAlcoholicAcidicpKa(int atom) {
     double pka = Float.NaN;
    	 if (pkaAcidType[atom][0] != -2)
    	 		 pka = getOHAcidicpKa(atom);
    	 	else {
                // For -2 alcoholic atoms, a +1 oxygen gets no value and NaN is returned.
                if (atomArray[atom].getCharge() != 1) {
    	 	         double p = setAtomSphere(atom, 5, 0.75);
    	 	         if (isJustCarbon()) {
						pka = 1.55*p - 35.23*getBondCharge2(atom) - 0.49;
    	 	         }
    	 	         else {
						   int alpha = pkaAcidType[atom][8];
						   if (getSymbol(alpha).equals("C")) {
								   pka = -19.26*getBondCharge2(atom) + 1.94*Math.log(setAtomSphere(atom, 3, 0.75)/atomCount) + 9.19;
								   pka = pka + addBetaOHCorrection(alpha);
								   double corr = -1.023*getAccumulatedBondCharge2(alpha) + 0.1945;
								   pka = pka + corr;
						   }
							else {
									pka = -19.26*getBondCharge18(atom) + 1.94*Math.log(setAtomSphere(atom, 3, 0.75)/atomCount) + 9.19;					
									pka = pka + addROHHeteroInc(alpha);
							}
    	 	         }
			}
		}

	   return pka;
    }

	private double addROHHeteroInc(int alpha) {
	
		// Code 1400 on the alpha atom returns -3.6 at once, before any neighbour is examined.
		if (pg.carboxy[alpha] == 1400)
			return -1.8*2;
		double k = 0;
		for (int i=0;i<cHtab[alpha].length;i++) {
			int nb = cHtab[alpha][i];
			if (nb < MOLATOMS) {
				if (acidAtomType[nb] == 1) {
					if (pkaAcidType[nb][0] == -2) {
						if ((pg.carboxy[nb] == 900))
							k += 1.25;
					}
				}
				else if ( (pg.carboxy[nb] == 1000) || (pg.carboxy[nb] == 1100) )
						k += 0.85;
			}
		}
		// Contributions above 2 are scaled. Two 1.25 terms and one 0.85 term give k = 3.35 and 2.2
		// * 1.35 = 2.97. For Ge or Sn the same k gives 2.6 * 2.35 = 6.11.
		if (k > 2) 
			if (!(getSymbol(alpha).equals("Ge")) && !(getSymbol(alpha).equals("Sn")) )
				return 2.2*(k-2);
			else return 2.6*(k-1);												
		else
	        return 0;
	}
    
    private double addBetaOHCorrection(int alpha) {
    	int k = 0;
    	for (int i=0;i<cHtab[alpha].length;i++) {
    		int nb = cHtab[alpha][i];
    		if (nb < MOLATOMS) {
    	   		if (acidAtomType[nb] == 1) {
    				if (pkaAcidType[nb][0] == -2) {
    					if ((pg.carboxy[nb] == 900))
    						k++;
    				}
    			}
		    	else if ( (pg.carboxy[nb] == 1000) || (pg.carboxy[nb] == 1100) )
    				k++;
    		}
    	}
    	// Here k is an integer count, so three or more qualifying neighbours are needed. Three
    	// give 2.2 and four give 4.4.
    	if (k > 2) 
    		return 2.2*(k-2);	
    	else
        	return 0;
    }

    private double getHaloAcidicpKa(int atom) {
        double pka = Float.NaN;
        // Subtypes outside 1 to 4 leave the result NaN.
        switch (pkaAcidType[atom][0]) {
               case 1  : pka = 3.17;
                                    break;
               case 2   : pka = -7;
                                  break;
               case 3   : pka = -8;
                                  break;
                case 4   : pka = -9;
                                  break;
        }
        return pka;
    }

	private int isPOsResRing(int ri1,int ri2,int ch) {
		// Fills distances from ch up to 6 before the ring scan, since dist and isEvenDist are read
		// afterwards.
		getAtomDistances(ch, 6);
		if (ri1 != -1) {
			for (int i=0; i<aAtoms[ri1].length; i++) {
				int ra = aAtoms[ri1][i];
				if (atomArray[ra].getCharge() == 1) {
					if (isEvenDist()) 
			   			return dist[ra];
				}   
			}	   
		}		
		if (ri2  != -1) {
			for (int i=0; i<aAtoms[ri2].length; i++) {
				int ra = aAtoms[ri2][i];
				if (atomArray[ra].getCharge() == 1) {
					if (isEvenDist())
						return dist[ra];	
			  	 }
			}	     
		}
		return -1;
	}
	

	private int isAzaPosRes(int atom) {
		boolean posRes = false;
		getAtomDistances(atom, 4);
		int ri = findSmallestAraRing(atom);
		if (ri != -1) {
			for (int i=0; i<aAtoms[ri].length; i++) {
				int ra = aAtoms[ri][i];
				if (atomArray[ra].getCharge() == 1) {
					if (isEvenDist())
						return dist[ra];	
				}		   
			}	      
		}   
		return -1;
	}
	
	/**
	 * The test looks at every atom in the current sphere, not at a single ring atom. It is true if
	 * any sphere atom lies at distance 2, 4 or 6.
	 */
	private boolean isEvenDist() {
		for (int i=0; i<sphereSize; i++) {
			int atom = sphere[i];
			if (dist[atom] == 2 || dist[atom] == 4 || dist[atom] == 6) 
				return true;
		}
		return false;
	}

  /**
   * Estimates the acidic pKa of one atom from its row in pkaAcidType. Returns NaN for any charged
   * atom, for nitro and nitroso types, and for any type or subtype that has no branch below.
   */
  private double getCHAcidicpKa(int atom ) {
    double pka = Double.NaN;
    double charge = atomArray[atom].getCharge();
    int subType = pkaAcidType[atom][7];
    int rIndex = pkaAcidType[atom][8];
    int ara1 = pkaAcidType[atom][1];
    int ara2 = pkaAcidType[atom][2];
    int ara3 = pkaAcidType[atom][6];
    int araInd1 = pkaAcidType[atom][10];
    int araInd2 = pkaAcidType[atom][11];
    int araInd3 = pkaAcidType[atom][4];
    int ketoRoot = pkaAcidType[atom][3];
    int ketoType = pkaAcidType[atom][9];
    double e, a;
    
    // Every branch calls getDelIsland before getDL or before reading sphereSize; keep that order
    // when adding branches.
    if (charge == 0 ) {
      double dL;
      switch (pkaAcidType[atom][0]) {

        case 7: /* NH+ */
          pka = 9.50;
        break;

        case 1: // COOH
        case 11: // carboxylates
          if (subType == 10) {
	  	    pka = 11.07 - 18.26*getBondCharge8(atom, 11) - 0.56*getDL(atom);
          } else {
            // With at most one carboxy-flagged neighbour, a fixed -1.68 takes the place of the
            // delocalisation term.
            if(justNO2(atom)){
	          pka = 11.07 - 12.26*getBondCharge8( atom, 11)-1.68;
            }
            else{
              getDelIsland(atom,3);
	          pka = 11.07 - 12.26*getBondCharge8( atom, 11)-0.56*getDL(atom);
            }
          }
		  // Keto corrections are added after the base value. Types 1 and 2 lower it by 1.7, and
		  // types 3 and 4 raise it by 3.5.
		  if ((ketoType == 1) || (ketoType == 2)) {
		    pka += -1.7;
		  }
  	      if ((ketoType == 3) || (ketoType == 4)) {
		    pka += 3.5;
		  }
		  if (subType == 10) {
		    pka += 7;
		  }
        break;

        case 2:	//phenol
          getDelIsland(atom,3);
          pka =8.37 - 12.26*getBondCharge8( atom, 11)-0.56*getDL(atom);
		  if (subType == 10) {
		    pka += 7;
		  }
        break;

        case 3: // Aromatic NH
          getDelIsland( atom,3);
          double c = 27;
		  if ((subType == 1) || (subType == 4)) {
		    c = 18;
		  }
		  else {
		    if ((subType == 2) || (subType == 3)) {
		      c = 10;
		    }
		    else {
			  if (subType == 5) {
		        c = 18;
			  }
		    }
		  }
          pka = c - 12.26*getBondCharge8( atom, 3)-0.56*getDL(atom);
        break;

        case 4: // Sp3 NH
          getDelIsland( atom,3);
          pka = 15.07 - 12.26*getBondCharge8( atom,4)-0.56*getDL(atom);
          if ((subType == 2) || (subType == 4)) {
		    pka += -2.0;
		  }
          if (subType == 3) {
		    pka += -8.0;
		  }
        break;

        case 5:// Nitro
		 break;
 
        case 6: // Nitroso
		  break;

        case 31:
          getDelIsland(atom,3);
          pka = 9.8 - 12.26*getBondCharge8( atom, 31)-0.56*getDL(atom);
          if (subType == 2) {
		    pka += -2.5;
		  }
        break;

	    case 510: //Sp1 C-H
          pka = 12.07 - 12.26*getBondCharge2(atom);
		  break;

	    case 520: //Sp2 C-H
	      int L = cHtab[atom].length;
		  int H = atomArray[atom].getImplicitHcount();
		  int m = pkaAcidType[atom][3];

		  if (subType == 5) {
			double r = getAvarageAromaticRingCharge(rIndex);
			pka = 30-52.5*(r+Qsum[atom]);
		  } else if (subType == 10) { 
	        if (H == 3) {
	          double r = getAvarageAromaticRingCharge(rIndex);
              getDelIsland( atom, 10);
			  pka=39.5-52.5*(0.15*r +Qsum[atom])-0.20*sphereSize;
	        } else if (H == 2) {
		      pka=36.00-32.5*getBondCharge2(atom) +6;
			  if(m==2){
		      	getDelIsland( atom,3);
	        	pka = 29.0 - 12.26*getBondCharge8( atom,65)-0.46*getDL(atom);
			  }
	        } else if (H == 1) {
			  if(m==3){
                getDelIsland( atom,3);
		        pka = 26.0 - 12.26*getBondCharge8( atom,65)-0.46*getDL(atom);
			  }else{
		        pka=36.00-32.5*getBondCharge2(atom) +6;
			  }
	        }
		  } else if (subType == 20){

		    double s=setAtomSphere( atom, 4, 0.75)/ atomCount;
            getDelIsland( atom,3);
		    // Only sphere sizes above 2 lower the value. A size of 5 gives inc 3, and sizes of 2
		    // or less give 0.
		    int inc=sphereSize >2 ? sphereSize-2:0;
			double dl=getDL(atom);
 	        if (L == 4) {
			  double cchg=getBondCharge2( atom);

			  if(isNbCharged(atom)==-1)
			  	cchg=cchg+(-0.25);


			  if(isnbCarboxy(atom)){
			  	// 2.718282 stands in for e. With cchg 0 and inc 0 this branch gives 28.8; the two
			  	// branches after it add 1 and 10, giving 29.8 and 38.8.
			  	pka=28.8*Math.pow(2.718282,-1.5818*cchg) -inc;
			  }
			  else if(isDBViniliLike(atom)){
			  	pka=28.8*Math.pow(2.718282,-1.5818*cchg) -inc +1.;
			  }
			  else{
			  	pka=28.8*Math.pow(2.718282,-1.5818*cchg) -inc +10.;
			  }
			  pka=pka+addEsterCorr(atom);

		    } else if (L == 3) {
  			  double y=-35.5*Qsum[atom]-0.5;
		      pka=12.56*s+20.7-dl+y;
            } else if (L == 2) {
		      pka=21.01+0.25*s-17.0*getBondCharge2(atom)-1.65*dl;
            }
		  } else if (subType == 30) {
		    double p = setAtomSphere( atom, 10, 0.75);
			if(isJustCarbon())
		    	pka=1.55*p-35.23*getBondCharge2(atom)-0.49+46.;
			else
		    	pka=1.55*p+5.23*getBondCharge2(atom)-0.49+46.;
   		  }

		  break;


	      case 522: //sp3 C-H  - ylides
          double pp = setAtomSphere( atom, 10, 0.75);
          getDelIsland(atom,10);
		  // The same column 3 that other cases read as a keto root holds the ylide code here.
		  int ylideType = pkaAcidType[atom][3];

	      if (ylideType == 15) {
	        double r = getAvarageAromaticRingCharge(rIndex);
			pka=39.5-52.5*(0.15*r +Qsum[atom])-0.20*sphereSize;
	      } else {
		    // The offset rises with each subtype from 20 to 27, from 6.68 up to 28.68. Subtypes 24
		    // to 27 also add a bond-charge term.
		    if (pkaAcidType[atom][7] == 20) { /* S */
		      pka=1.5*pp + 6.68-0.20*sphereSize;
		    } else if (pkaAcidType[atom][7] == 21) { /* O + */
		      pka=1.5*pp + 7.68-0.20*sphereSize;
		    } else if (pkaAcidType[atom][7] == 22) { /* Ar+ */
		      pka=1.5*pp + 8.68-0.20*sphereSize;
		    } else if (pkaAcidType[atom][7] == 23) { /* N+> */
		      pka=1.5*pp + 9.68-0.20*sphereSize;
		    } else if (pkaAcidType[atom][7] == 24) { /* S+ */
		      pka=1.5*pp-22.26*getBondCharge23(atom) + 12.68-0.20*sphereSize;
		    } else if (pkaAcidType[atom][7] == 25) { /* N| + */
		      pka=1.5*pp-22.26*getBondCharge23(atom) + 18.68-0.20*sphereSize;
		    } else if (pkaAcidType[atom][7] == 26) { /* Ar2+ */
		      pka=1.5*pp-22.26*getBondCharge23(atom) + 23.68-0.20*sphereSize;
		    } else if (pkaAcidType[atom][7] == 27) { /* N= */
		      pka=1.5*pp-22.26*getBondCharge23(atom) + 28.68-0.20*sphereSize;
		    }
	      }

		  break;

	      case 650: // NH2-C=O
	        getDelIsland( atom,3);
           	if(subType ==16){
	        	pka = 9.90 - 12.26*getBondCharge8(atom,65) - 0.46*getDL(atom);
	        }
           	else if(subType ==15){
	        	pka = 13.90 - 12.26*getBondCharge8( atom,65)- 0.46*getDL(atom);
	        }
            else{
	        	pka = 17.90 - 12.26*getBondCharge8( atom,65)- 0.46*getDL(atom);
	        }
 		    if ((ketoType == 1) || (ketoType == 2)) {
		      pka += -1.7;
		    }
  	        if ((ketoType == 3) || (ketoType == 4)) {
		      pka += 3.5;
		    }
   	        if (ketoType == 5) {
		      pka += 8.5;
		    }
		    break;

	  	  case 100: // CHtert ,  alpha-CH
		    getDelIsland( atom, 3);
		    dL = getDL( atom);
            e = setAtomSphere( atom, 4, 0.75);
		    // This is the default for the case. Subtypes 30, 35, 55 and 36 replace it with their
		    // own formula instead of adjusting it.
		    pka=7.72-0.64*getBondCharge8( atom, 100)+1.16*e-1.42*dL;
		    if(subType==30){
		     	pka=9.40-1.64*getBondCharge8( atom, 100)+1.16*e-1.42*dL;
		    	if (isTripleKeto(atom) ){
					pka=pka + (-6.2) ; 
		    	}
		    	else if (isAraConnected(atom)){
		    		pka=pka+(-5.5) ;
		    	}
		    	else{
		    		if(rIndex!=-1)
		    		pka=pka+(-3) ; 
		   			else
		    		pka=pka+(-0.70) ; 
		    	}
		    }
		    else if(subType == 35){
		     	pka=7.72-5.64*getBondCharge8( atom, 100)+1.16*e-1.42*dL;
		    	if (isAraConnected(atom) )
		    		pka=pka+(-3.50) ;
		    	else if (isTripleKeto(atom) ){
		    		pka=pka +(-6.2) ; 
		    	}
		    		
		    	if(rIndex!=-1)
		    		pka=pka +(-6.20) ; 
		    }
		    else if(subType==10 || subType == 15 ){
		    	// The 3.4 increase applies only when the atom is not triple-keto.
		    	if (!isTripleKeto(atom) ){
		    		pka=pka+(3.4)  ;
		    	}
		    	else if (isAraConnected(atom))
		    		pka=pka+(-5.5) ;

		    // Subtype 15 takes this extra -2.5 on top of the subtype 10 adjustments.
		    if(subType == 15)
		    	pka=pka+(-2.5)  ; //1,3-diols
		    }

		    else if(subType == 40){ // FG, 
		    	if (rIndex ==-1)
		    		pka=pka+3; //carboxilate
		    	else{
		    		if (isTripleKeto(atom) ){
		    			pka=pka+(-6.2) ;
		    		}
		    		else
		    			pka=pka+(-2.5) ;
		    	}
		    }
		    
		    else if(subType==50){ //  C-H in pi-excessive ring
		    	a = addDelocCorr( atom, rIndex);
			    pka=  pka - a; 
		    }
		    else if(subType==501){ //  C-H in pi-excessive ring
			    a = addDelocCorr( atom, rIndex);
		    	pka=pka+(-5.) ;
			    pka=  pka - a; 
		    }
		    else if(subType == 55 || subType == 36){ //paraffinic C-H with the effect of other delocalisation nearby
  			  pka=11.07-12.26*getBondCharge8( atom, 100)-0.56*getDL(atom);
		    }  
		    else{
		    	if (isAraConnected(atom) )
		    			pka=pka+(-3.4)  ;
				else  if (isTripleKeto(atom) ){
		    		pka=pka +(-6.2)  ; 
		    	}
		    }
		    if ((ketoType == 1) || (ketoType == 2)) {
			      pka += -1.7;
			    }
	  	        if ((ketoType == 3) || (ketoType == 4)) {
			      pka += 3.5;
			    }
	   	        // For ketoType 5 the added amount depends on the case: 8.5 for 650, 5.5 for 100
	   	        // and 101, 10.5 for 65, and 3.5 elsewhere.
	   	        if (ketoType == 5) {
			      pka += 5.5;
			    }
			    // Halogen corrections come last, after the keto terms.
			    pka += addaCHHaloCorr( atom);
	            break;

	  	   case 120: //Ar-NH- CONH2, NH2
 		     getDelIsland( atom, 3);
 		     dL = getDL( atom);
 		     if(subType ==1 || subType ==2){
 		    	 pka = 14.07 - 6.26*getBondCharge8( atom, 120)-0.56*dL;
 		    	pka =pka +addEsterCorr(atom);
 		     }
 		     else if(subType ==3){
  	 		    pka = 18.07 - 6.26*getBondCharge8( atom, 120)-0.56*dL;
 		    	pka =pka +addEsterCorr(atom);
 		     }
 		     else{
  	 		    pka = 35.07 - 6.26*getBondCharge8( atom, 120)-0.56*dL;
   		    	pka =pka +addEsterCorr(atom);
 		     }
 		     if(subType ==2){
 		    	// rIndex must be a valid ring index here.
 		    	sphereSize=nonAring[rIndex].length;
 		     }
 		     else{
			   getDelIsland( atom, 20);
 		     }
             // This correction is zero at a sphere size of 5. A size of 10 subtracts 1.08, and a
             // size of 2 adds 0.648.
             pka=pka -(0.216*sphereSize-1.08);
 		     break;

	  	   case 101: // alpha-CH2, charged

	  	     getDelIsland(atom,3);
	  	     dL = getDL( atom);
	  	     int ns;
 		     pka = 11.07 - 12.26*getBondCharge8( atom, 101)-0.56*dL;
	  	     if(subType == 20){
	  	    	 pka = pka+7.20;
	  	     }
	  	     else if(subType == 23 || subType == 233){
	  	    	 pka = pka+0.80;
	  	     }
	  	     else if(subType == 21 || subType == 211){
	 		   // The second getDelIsland call, with 4, replaces the earlier delocalisation result.
	 		   // The pka set above is discarded.
	 		   getDelIsland(atom,4);
	 		   dL = getDL( atom);
 			   e = setAtomSphere( atom, 10, 0.75)/ atomCount;
           	   pka=7.72-0.64*getBondCharge8( atom, 101)+1.16*e-1.42*dL;
	  	     }
	  	     else if(subType == 22 || subType == 222){
	  	    	 pka = pka -1.50;
	   		     ns= 10;
	   		     e=setAtomSphere( atom, ns, 0.75)/ atomCount;
		    	 // At e = 0.354 this adds only -0.5632. Each further 0.1 in e adds 0.804.
		    	 a=8.04*(e-0.354)-0.5632;
		    	 pka=pka+a;
	  	     }
	  	     else if(subType == 16){
	  	    	 pka = pka +0.0;
	  	     }
	  	     else if(subType == 15){
	  	    	 pka = pka+0.0;
	  	     }

			  if ((ketoType == 1) || (ketoType == 2)) {
			      pka += -1.7;
			  }
	  	      if ((ketoType == 3) || (ketoType == 4)) {
			      pka += 3.5;
			  }
	   	      if (ketoType == 5) {
			      pka += 5.50;
			  }
	          break;

	  	 case 65: // amide(NH2) amide (OH), lactam

 		     getDelIsland(atom,3);
	  	     if(subType==16){
	 		    pka = 8.80 - 12.26*getBondCharge8( atom, 65) - 0.46*getDL(atom);
	  	     }
		     else if(subType==15){
	           	pka = 12.80 - 12.26*getBondCharge8( atom, 65) - 0.46*getDL(atom);
		     }
		     else if(subType==80){
		    	 pka = 16.80 - 12.26*getBondCharge8( atom, 65) - 0.46*getDL(atom);
		     }
		     else if(subType == 90){
		    	 double r=0.0;
		    	 double inc=0.0;
		    	 double corr=0.0;
		    	 // r adds up amidic bond charges from the NH side and the keto-root side. inc adds
		    	 // a penalty for each ring distance of 2, 4 or 6.
		    	 if(araInd1!=-1 || araInd2!=-1){
		    		r=getBondCharge22(atom); //amidic NH
		    		// This local variable shadows the dist field.
		    		double dist=isPOsResRing(araInd1,araInd2,atom);
		    		if(dist==2.0)
		    			inc=inc+(-0.50);
		    		else  if(dist==4.0)
		    			inc=inc+(-2.0);
		    		else  if(dist==6.0)
		    			inc=inc+(-1.0);
		    	 }
		    	 if(araInd3!=-1){
		    		r=r+getBondCharge22(ketoRoot);
		    	 	double dist=isPOsResRing(araInd3,-1,ketoRoot);
		    	 	if(dist==2.0)
		    			inc=inc+(-1.0);
		    		else  if(dist==4.0)
		    			inc=inc+(-1.0);
		    		else  if(dist==6.0)
		    			inc=inc+(-1.0);
		    	 }
		    	 // Worked values: r -0.30 gives corr 0 + inc, r -0.18 gives about -1.77 + inc, and
		    	 // r -0.10 gives about -2.57 + inc.
		    	 if(r < -0.22 )
		    		 corr=-12.50*r -(3.75)+inc; // polar
		    	 else if( r <-0.15 &&  r >-0.22)
		    		 corr=-19.45*r -(5.27)+inc; //  medium
		    	 else if( r >-0.15)
		    		 corr=-4.32*r -(3)+inc; //  weak

		    	 pka = 16.80 - 12.26*getBondCharge8( atom, 65) - 0.46*getDL(atom)+corr;
		     }
			  if ((ketoType == 1) || (ketoType == 2)) {
			      pka += -1.7;
			  }
	  	      if ((ketoType == 3) || (ketoType == 4)) {
			      pka += 3.5;
			  }
	   	      if (ketoType == 5) {
			      pka += 10.50;
			  }
	   	       break;

	  	 case 67: // amide(NHR), nitrile

 		     getDelIsland(atom,3);
 		     if(subType == 16){
 		    	 pka = 9.30 - 12.26*getBondCharge8(atom,67) - 0.46*getDL(atom);
  		     }
 		     else if(subType == 15){
 		    	 pka = 16.30 - 12.26*getBondCharge8(atom,67) - 0.46*getDL(atom);
  		     }
 		     else
			  if(pkaAcidType[atom][1]==10){
				    pka = 17.0 - 12.26*getBondCharge8( atom,67) - 0.46*getDL(atom);
			  }
			  else{
			    // For this type, keto types 3 and 4 change the base constant instead of adding
			    // 3.5. Only types 1, 2 and 5 are added afterwards.
			    if((ketoType == 3) || (ketoType == 4) ){
  	              	  pka = 31.8 - 12.26*getBondCharge8( atom,67) - 0.46*getDL(atom);
			    }
				else{
		          	pka = 21.8 - 12.26*getBondCharge8(atom,67) - 0.46*getDL(atom);
			  }

			  }
			  if ((ketoType == 1) || (ketoType == 2)) {
			      pka += -1.7;
			  }
	   	      if (ketoType == 5) {
			      pka += 3.5;
			  }

			  // cyanoInc is indexed by atom and must hold an entry for every atom that reaches
			  // this case.
			  pka = pka + cyanoInc[atom];

			  // correction when the atom does not have exactly four neighbours
			  if(cHtab[atom].length != 4){
			  	  pka = pka + 15.5;
			  }
   	          break;


	  	 case 68: // Aldehyde

 		     getDelIsland(atom,3);

	  	     if(subType==16){
	 		  pka = 12.0 - 12.26*getBondCharge8( atom, 68) - 0.46*getDL(atom);
	  	     }
		     else if(subType==15){
             	pka = 19.0 - 12.26*getBondCharge8( atom, 68) - 0.46*getDL(atom);
		     }
		     else{
	              pka = 22.0 - 12.26*getBondCharge8( atom, 68) - 0.46*getDL(atom);
		     }

			  if ((ketoType == 1) || (ketoType == 2)) {
			      pka += -1.7;
			  }
	  	      if ((ketoType == 3) || (ketoType == 4)) {
			      pka += 3.5;
			  }
	   	      if (ketoType == 5) {
			      pka += 3.50;
			  }
	   	       break;

	  	 case 69: // keto

 		     getDelIsland(atom,3);
	  	     if(subType==16){
	 		    pka = 16.8 - 12.26*getBondCharge8( atom, 69) - 0.46*getDL(atom);
	  	     }
		     else if(subType==15){
	           	pka = 20.8 - 12.26*getBondCharge8( atom, 69) - 0.46*getDL(atom);
		     }
		     else{
		    	 pka = 22.80 - 12.26*getBondCharge8( atom, 69) - 0.46*getDL(atom);
		     }

			  if ((ketoType == 1) || (ketoType == 2)) {
			      pka += -1.7;
			  }
	  	      if ((ketoType == 3) || (ketoType == 4)) {
			      pka += 3.5;
			  }
	   	      if (ketoType == 5) {
			      pka += 3.50;
			  }
	   	       break;

	  	 case 70:

 		     getDelIsland(atom,3);
	  	     if(subType==16){
	 		    pka = 10.8 - 12.26*getBondCharge8( atom, 70) - 0.46*getDL(atom);
	  	     }
		     else if(subType==15){
	           	pka = 13.8 - 12.26*getBondCharge8( atom, 70) - 0.46*getDL(atom);
		     }
		     else{
		    	 pka = 16.80 - 12.26*getBondCharge8( atom, 70) - 0.46*getDL(atom);
		     }

			  if ((ketoType == 1) || (ketoType == 2)) {
			      pka += -1.7;
			  }
	  	      if ((ketoType == 3) || (ketoType == 4)) {
			      pka += 3.5;
			  }
	   	      if (ketoType == 5) {
			      pka += 3.50;
			  }
	   	       break;

	  	 case 71:

 		     getDelIsland(atom,3);
	  	     if(subType==16){
	 		    pka = 10.8 - 12.26*getBondCharge8( atom, 71) - 0.46*getDL(atom);
	  	     }
		     else if(subType==15){
	           	pka = 13.8 - 12.26*getBondCharge8( atom, 71) - 0.46*getDL(atom);
		     }
		     else{
		    	 pka = 15.80 - 12.26*getBondCharge8( atom, 71) - 0.46*getDL(atom);
		     }

			  if ((ketoType == 1) || (ketoType == 2)) {
			      pka += -1.7;
			  }
	  	      if ((ketoType == 3) || (ketoType == 4)) {
			      pka += 3.5;
			  }
	   	      if (ketoType == 5) {
			      pka += 3.50;
			  }
	   	       break;

	  	 case 705:
 		     getDelIsland(atom,3);
 		     // Cases 705 and 706 use the case 67 bond charge with a lower constant and no keto
 		     // corrections.
 		     pka = 16.0 - 12.26*getBondCharge8(atom,67) - 0.46*getDL(atom);
	   	       break;

	  	 case 706:
 		     getDelIsland(atom,3);
 		     pka = 15.0 - 12.26*getBondCharge8(atom,67) - 0.46*getDL(atom);
	   	       break;
          }
         } // charge 0

       return pka;
  }

   /**
    * Returns 1 when any in-molecule neighbour has a negative charge, otherwise 0.
    */
   private int isNbCharged(int ai) {
	  int nb;
	  boolean minus = false;
	  boolean plus = false;
	  for (int i = 0; i < cHtab[ai].length; i++) {
	    nb= cHtab[ai][i];
	    // Neighbour indices of MOLATOMS or higher are skipped, so atomArray and pg.carboxy are
	    // only indexed below that bound. The helpers below follow the same rule.
	    if(nb < MOLATOMS){
	      if (atomArray[nb].getCharge() < 0) {
		     minus = true;
		  }
	      else if (atomArray[nb].getCharge() > 0) {
		     plus = true;
		  }
        }
	  }
      if(minus)
    	  return 1;
      else
    	  return 0;
   }

   /**
    * True when at least two neighbours are delocalisable and each of them has a bond of order 2 or
    * more.
    */
   private boolean isDBViniliLike(int atom) {
	  int nb;
	  int c = 0;
	  for (int i = 0; i < cHtab[atom].length; i++) {
	    nb= cHtab[atom][i];
	    if(nb < MOLATOMS){
	      if (delocAble[nb]==1) {
	    	  if(isDBonded( nb)){
	    		c++;
	    	  }
	      }
        }
	  }
      if(c>=2)
    	  return true;
      else
    	  return false;
   }

   private boolean isDBonded(int atom) {
	  int nb;
	  for (int i = 0; i < cHtab[atom].length; i++) {
	    nb= cHtab[atom][i];
	    if(nb < MOLATOMS){
		  // Bond type 2 or more counts, so triple bonds also return true.
		  if(mol.getBond( bHtab[atom][nb]).getType() >= 2){
				return true;
		  }
	    }
	  }
	return false;
   }

   private boolean isnbCarboxy(int atom) {
	  int nb;
	  for (int i = 0; i < cHtab[atom].length; i++) {
	    nb= cHtab[atom][i];
	    if(nb < MOLATOMS){
	      if (pg.carboxy[nb]!=-1) {
	    	  if(isDBonded( nb)){
	    		  return true;
	    	  }
	      }
        }
	  }
	return false;
   }

   /**
    * Adds 2.0 for each oxygen neighbour flagged 2 in pg.carboxy. Two such oxygens give 4.0.
    */
   private double addEsterCorr(int atom) {
	  int nb;
	  double sum = 0;
	  for (int i = 0; i < cHtab[atom].length; i++) {
	    nb= cHtab[atom][i];
	    if(nb < MOLATOMS){
	      if (pg.carboxy[nb]==2 && getSymbol(nb).equals("O")) {
	    		  sum=sum + 2.0;
	      }
        }
	  }
	return sum;
   }

   /**
    * Adds a term for each neighbour flagged 1400: -3.72 for I, -2.2 for Br, -1.4 for any other
    * symbol. One Br and one Cl give -3.6.
    */
   private double addaCHHaloCorr(int atom) {
	  int nb;
	  String symb;
	  double sum = 0;
	  for (int i = 0; i < cHtab[atom].length; i++) {
	    nb= cHtab[atom][i];
	    if(nb < MOLATOMS){
	      if (pg.carboxy[nb]==1400){
	    	  symb=getSymbol( nb);
	    	  if( symb.equals("I"))
		    		  sum=sum + (-3.72);
	    	  else if(symb.equals("Br"))
	    		  sum=sum + (-2.2);
	    	  else
	    		  sum=sum + (-1.4);
	      }
        }
	  }
	return sum;
   }

   /**
    * Returns true when zero or one neighbours are carboxy-flagged, and false for two or more.
    */
   private boolean justNO2(int atom){
	  int nb;
	  int c=0;
	  for (int i = 0; i < cHtab[atom].length; i++) {
	    nb= cHtab[atom][i];
	    if(nb < MOLATOMS){
	  	  if(pg.carboxy[nb] != -1){
	  		 	  c++;
	  	  }
	    }
	  }
	  if(c>1)
		  return false;
	  else
		  return true;

   }
	
	private boolean isTripleKeto(int atom){
        int ketoCount = 0;
        for(int i = 0; i<cHtab[atom].length;i++){
            int nb = cHtab[atom][i];
            // Neighbour indices at or above MOLATOMS are skipped before indexing per-atom arrays.
            if(nb < MOLATOMS && (pg.carboxy[nb] == 1 || pg.carboxy[nb] == 2 || pg.carboxy[nb] == 200 || pg.carboxy[nb] == 500)){
                ketoCount++;
            }
        }
        // Exactly three keto-type neighbours are required; four does not qualify.
        if(ketoCount == 3)
        	return true;
        
        return false;
    }
    
    private double addDelocCorr(int atom, int rIndex){
        int r = 0;
        int arCount = 0;
        double w = 0;
        for(int i =0;i<nonAring[rIndex].length;i++){
            if(delocAble[nonAring[rIndex][i]] == 1){
                r++;
                if(isArA(nonAring[rIndex][i]))
                    arCount++;
            }
        }
        // True when every ring atom but one is delocalizable. The checks return in order, so in
        // this branch triple keto outranks an aromatic neighbour, while below the order is
        // reversed.
        if(r == nonAring[rIndex].length - 1){
            if(arCount >= 2){
                if(isTripleKeto(atom))
                	return 5;
                if(isAraConnected(atom))
                	return 7.5;
                return 1;
            }else{
            	if(isAraConnected(atom))
            		return 3.6;
                if(isPiDeficientRing(rIndex)){
                    return 3.4;
                }
            	return -1;
            }
        }
        if(isAraConnected(atom))
        	return 4.0;
        if(isTripleKeto(atom))
        	return 4.5;
        // Result ranges from 2.5 to 5.9 for rings under six atoms and from 1.0 to 4.4 for larger
        // rings, unless both keto neighbours are ring members.
        if(nonAring[rIndex].length < 6){
        		if(!isBothKetoInRing(atom))
        			return 2.5+ isWitdrawedRing(rIndex);
        	return isWitdrawedRing(rIndex);
        }else if(nonAring[rIndex].length >= 6){
        		if(!isBothKetoInRing(atom))
        			return 1.0+ isWitdrawedRing(rIndex);
        	return isWitdrawedRing(rIndex);
        }
        return 0.0;
    }
    
    private boolean isPiDeficientRing(int rInd){
        int c =0;
        for(int i = 0; i < nonAring[rInd].length; i++){
            int a = nonAring[rInd][i];
            // An atom counts if it is not carbon or carries any group code; three or more such
            // atoms make the ring pi-deficient.
            if(!getSymbol(a).equals("C") || pg.carboxy[a] != -1){
                c++;
            }
        }
        if(c>2)
            return true;
        return false;
    }
    
    private double isWitdrawedRing(int rIndex){
        int polCount = 0;
        int chg = 0;
        boolean hetero = false;
        boolean piDrawer = false;
        for(int i = 0; i < nonAring[rIndex].length; i++){
            int ra = nonAring[rIndex][i];
            chg+= atomArray[ra].getCharge();
            if(pg.carboxy[ra] != -1){
                polCount++;
            }else if(!getSymbol(ra).equals("C")){
                 if(!isSingleBonded(ra))
                      piDrawer = true;
                else
                      hetero = true;
            }
        }
        // Precedence is fixed: three polar group atoms give 3.4 whatever the charge. Charges are
        // summed, so +1 and -1 on the ring cancel.
        if(polCount >= 3)
            return 3.4;
        else if(chg >= 1)
            return 1.7;
        else if(hetero || piDrawer)
            return 1.0;
        return 0;
    }
    
    private boolean isBothKetoInRing(int a){
        int c = 0;
        for(int i = 0; i<cHtab[a].length; i++){
            int nb = cHtab[a][i];
            if(nb < MOLATOMS && (pg.carboxy[nb] == 1 || pg.carboxy[nb] == 2 || pg.carboxy[nb] == 200 || pg.carboxy[nb] == 500) && isInRing[nb])
                c++;
        }
        // Only keto-type neighbours that are themselves ring members count.
        if(c >= 2)
            return true;
        return false;
    }
    
    private boolean isAraConnected(int atom){
    for(int i = 0;i<cHtab[atom].length;i++){
        int nb = cHtab[atom][i];
        if(isArA(nb))
            return true;
        }
    return false;
    }
    
    private boolean isAraKeto(int[] aatom){
          // Reads exactly four slots, so the array must hold at least four; -1 marks an empty
          // slot.
          for(int i=0; i<4; i++){
            if(aatom[i] == -1)
    		continue;
            for(int j = 0;j<cHtab[aatom[i]].length;j++){
                  int nb = cHtab[aatom[i]][j];
                  if(isArA(nb)){
                      return true;
                  }
             }
      }
      return false;
    }
    
    private double getDL(int atom){
       double dl = 0.0;
       int type = pkaAcidType[atom][0];
       int sType = pkaAcidType[atom][7];
       // Reads only the first sphereSize entries of sphere, so both must describe the current
       // atom's surroundings before this runs.
       for(int i = 0; i<sphereSize; i++ ){
          int a = sphere[i];
          switch(pg.carboxy[a]){
		case 1:
                    	if(type == 100){
                            if(isNbNegative(a))
    					dl+= -0.5;
  					else
	  				dl+=1.0;
				}else
					dl+=1.0;
				// Adds to the term above: with charge +1 the total is 3.0, or 1.5 when type 100
				// has a negative neighbour.
				if(atomArray[a].getCharge() == 1)
					dl+= 2.0;
				continue;
		case 2:
                    	if(type == 11){
                    		if(isOxigenConnected(atom))
	                        	dl+=-1.5;
				else
    		                	dl-=0.5;
				}else if(type == 100){
                        	if(sType == 30)
                        		dl+=0.4;
                                else if(sType == 55)
                                        dl+=0.4;
                                else if(sType == 36)
                                        dl+=0.5;
                                
                        }else{
                            dl+=0.0;
                        }
                        continue;
                case 3:
                    	dl+= 0.0;
            		continue;
                case 100:
                        dl+= 1.0;
                    	continue;
                case 200:
                    // Group types 10 and 12 take precedence; the amide test is made on the acid
                    // atom, not on a.
                    if(pg.groupType[a] == 10 || pg.groupType[a] == 12)
				        dl-=  0.7;
                    else if(!isNHCOConnect(atom))
                            dl+=  1.0;
                    else
				        dl+= -0.5;
                    continue;
                case 300:
                        dl+=0.0;
                        continue;
                case 400:
                        dl+=  1.0;
                        // With charge +1 this group contributes 9.0 in total.
                        if(atomArray[a].getCharge() == 1)
                              dl+= 8.0;
                        continue;
                case 500:
                        if(type == 100)
                              dl+= 1.0;
                        continue;
                case 800:
                        dl+=  0.4;
                        continue;
                case 1000:
                        if(getSymbol(a).equals("S") || getSymbol(a).equals("Se") || getSymbol(a).equals("Te"))
                              dl+=  2.0;
                        break;
                case 1300:
                        dl+=  1.0;
                        continue;
		}
		// only atoms without a handled group type (or of type 1000) reach the charge and ring corrections
		if(type == 120){
        		if(atomArray[a].getCharge() == 1){
    				if(sType == 2)
                    		dl+= 1.2;
        			else
                    		dl+= 6.0;
			}else if(!getSymbol(a).equals("C") && isInRing[a]){
                    		if( !isSingleBonded(a)){
                                if(sType == 2)
                                        dl+= 0.7;
                                else
                                        dl+= 6.0;
                        	}else if(!getSymbol(a).equals("N")){
                                if(sType == 2)
					    			dl+= 1.5;
        						else
					    			dl+= 3.0;
                            }
                     }
		}else if(type == 2){
                    if(isArA(a) && !getSymbol(a).equals("C")){
                        if(atomArray[a].getCharge() == 1)
                            dl+= -6.0;
                        else
                            dl+= -3.0;
                    }
                }
        }
	return dl;
}

private boolean isNbNegative(int ketoAtom){
	for(int i =0;i<cHtab[ketoAtom].length;i++){
		int nb = cHtab[ketoAtom][i];
		if(nb < MOLATOMS && atomArray[nb].getCharge() == -1){
			return true;
 		}
	}
	return false;
}

private boolean isNHCOConnect(int carbon){
	for(int i = 0;i<cHtab[carbon].length;i++){
		int nb = cHtab[carbon][i];
 		if(nb < MOLATOMS && isNitrogen(nb))
			return true;
	}
	return false;
}

private boolean isOxigenConnected(int carbon){
        for(int i = 0;i<cHtab[carbon].length;i++){
                int nb = cHtab[carbon][i];
                if(nb < MOLATOMS && getSymbol(nb).equals("O"))
                        return true;
        }
        return false;
}

private double getSHAcidicpKa(int atom){
  double pka = Double.NaN;
  int aAroma = pkaAcidType[atom][1];
  int bAroma = pkaAcidType[atom][2];
  int crossAtom =  pkaAcidType[atom][3];
  int subType = pkaAcidType[atom][7];
  switch(pkaAcidType[atom][0]){
    case 0://ArSH
        if(subType == 10){
            setProtonationState();
        	// setAtomSphere is evaluated before atomCount is read in the same expression, so the
        	// ratio uses the count as it stands after that call. setProtonationState runs first,
        	// so every term here is computed after it.
        	pka = (-2.35*getBondCharge2(atom) + 2.1*((setAtomSphere(atom,10,1))/atomCount) +2.86) + 0.5*getTautomerIncrement(atom,aAroma);
        }
        else{
        	pka = (-2.35*getBondCharge2(atom) + 2.1*((setAtomSphere(atom,10,1))/atomCount) +2.86);
        }
        pka+= cyanoInc[atom];
        return pka;
   case 4:
        pka = -8.05*((getBondCharge(atom)) - Qsum[atom]) + 2.4;
	return pka;
   case 1:// SH
	// Subtype 10 subtracts the atom's own partial charge from the bond charge; others use the bond
	// charge alone with a steeper slope.
	if(subType == 10)
		pka = -8.05*((getBondCharge(atom)) - Qsum[atom]) + 2.4;
	else
   		pka = -80.10000000000001*getBondCharge(atom) + 5.67;
        return pka;
	case 8: //STT 
	case 11: // SC**
  		pka = -7.748*getBondCharge2(atom) + 1.209;
		return pka;
	case 10: // S----*arom
	case 9: // S*arom
        	   pka = -7.748*getBondCharge2(atom) + 1.209;
		   return pka;
	case 13: // S+ -H+
		pka = -9.924*(getBondCharge3(atom) - Qsum[atom]) +  1.255*((setAtomSphere(atom,10,1))/atomCount) + 6.908999999999999;
        	if(subType == 1)
                    pka+=-2.5;
                else if(subType == 2)
                    pka+=-1.0;
                pka+= addBetaCorr(atom);
		return pka;
    case 21:
    	pka = -7.748*getBondCharge2(atom) + 1.209;
        return pka;
	case 25: //enedithiol
			pka = -8.0*Qsum[atom] + 5.39;
			return pka;
	case 26: //-S-H
			pka = -18.2336*Qsum[atom] + 3.03;
        	return pka;
        }
	return pka;
}

private double getOHAcidicpKa(int atom){
	double pka = Double.NaN;
	int aAroma = pkaAcidType[atom][1];
	int bAroma = pkaAcidType[atom][2];
	int crossAtom =  pkaAcidType[atom][3];
    int betaAtom = pkaAcidType[atom][4];
	int alphaAtom =  pkaAcidType[atom][8];
	int subType = pkaAcidType[atom][7];
	int rIndex = pkaAcidType[atom][10];
	switch(pkaAcidType[atom][0]){
	case 0://ArOH
    	if(subType == 10){
			setProtonationState();
			pka = -55.010000000000005*getBondCharge(atom) + 162.36*Qpi[atom]-18.4691 + 1*getTautomerIncrement(atom,aAroma);
		}
		else{
			pka = -55.010000000000005*getBondCharge(atom) + 162.36*Qpi[atom]-18.4691;
		}
		// The hydrogen bond increment sees pka before the ArOH, meta and cyano increments are
		// added.
		pka+=gethBond1Inc(atom,0,pka);
		pka+=getArOHArOHnc(atom);
		pka+=getMetaOHInc(atom);
		pka+= cyanoInc[atom];
		return pka;
	case 1:// ROH
		{
		double incHN = 0.0;
		double bc = getBondCharge(atom);
	    if(subType == 10 || subType == 20 || subType == 30){
			incHN = getHBondInc(atom,bc);
			// gethBond1Inc below is added only when this increment is exactly 0, so at most one of
			// the two hydrogen bond increments applies.
			if(incHN != 0){
				pka = -97.707*(bc) - 9.2063;
				pka+= incHN;
			}else if(subType == 20) {
				pka = -13.05*(bc - Qsum[atom]) + 4.73;
                                if(isChargedRing(rIndex))
                                    pka += -0.6;
			}else if(subType == 30){
				pka = -97.707*(bc) - 9.2063;
			}else{
				pka = -13.05*(bc - Qsum[atom]) + 4.73;
			}
 		}else{
		pka = -97.707*(bc) - 9.2063;
		}
        if(incHN == 0.0){
		pka+=gethBond1Inc(atom,1,pka);
		}
		pka+= cyanoInc[atom];
		return pka;
		}
	case 2:// ROHpri
			pka = -97.707*getBondCharge(atom) - 9.2063;
			return pka;
	case 3://ROHB
                pka =  0.89*Qsum[crossAtom] - 17.87*Qsum[atom] + 1.94*((setAtomSphere(atom,10,1))/atomCount) - 4.26;
                pka+= add2ndIonizationInc(crossAtom,3);
				return pka;
	case 4://ROH+
			pka =  -17.87*Qsum[atom] + 1.94*((setAtomSphere(atom,10,1))/atomCount) - 4.26;
			return pka;
	case 5://ROHRC
		pka = -22.68*Qsum[atom] + 2.56*((setAtomSphere(atom,10,1))/atomCount) - 8.30;
	    return pka;
	case 6://RC---ROH
                pka = -16.54*((getBondCharge3(atom)) - Qsum[atom]) + 2.51*((setAtomSphere(atom,10,1))/atomCount) + 9.87 ;
                pka+=-2.5;

                pka+= addHeteroCorr(bAroma);
				pka+= cyanoInc[atom];
			return pka;
	case 7://COH
	case 14://protonated CO-
                {
                double s = setAtomSphere(atom,3,0.75);
                double c = Qsum[atom];
                // When atomCount is 0 both the formula and the alpha correction are skipped and
                // NaN is returned. The quadratic applies outside [-0.22, -0.18]: c = -0.3 gives
                // -1.257 + 5.697 + 3.895 = 8.33.
                if(atomCount !=0){
                    if(c > -0.18 || c < -0.22){
                        pka = -(13.964*c*c)-18.989*c + 3.895;
                    }else {
                		pka = -126.87*c  - 3.13*(s/atomCount) - 16.88;
                    }
                pka+=addAlphaOHCorrection(pkaAcidType[atom][8]);
                }
                return pka;
                }
	case 8://CO-
             		pka =  -54.3*Qsum[atom]+ 3.06*((setAtomSphere(atom,10,1))/atomCount) - 11.978;
					pka+=addAmideCorrection(betaAtom);
					pka+= cyanoInc[atom];
			        // The malon correction receives the running pka, which already includes the
			        // amide and cyano terms but not the gamma or external terms added after it.
			        pka+=addMalonCorrection(atom,pka);
					pka+=addGammaCOOHCorrection(atom);
					pka+= addExternalHBondCorr(atom);
			   return pka;
   case 9://COHC
   			pka =  -54.3*Qsum[atom]+ 3.06*((setAtomSphere(atom,10,1))/atomCount) - 16.44;
   			   return pka;
   case 10://OPO
			{

			if(pg.carboxy[crossAtom] == 600) {
				//R-X=Y SE
				pka = -25.991*Qsum[crossAtom] + 1.2045;

			}else{
				pka =  -36.937*Qsum[crossAtom] + 2.633;
			}

			double corr = 0.0;
			if(subType == 11){

	   			int inc = getDiPhosporEsterInc(atom);
			if(inc == 0)
	   			corr+= 0.65;
   			else if (inc == 2)
	   			corr+= 0.4;
   			else if(inc == 3)
   				corr+= 1;

   				// Uses pka before corr is added: pka 2.0 adds 0.883. Inc values other than 0, 2
   				// and 3 add nothing here.
   				corr+=-0.2287*pka + 1.340;
   			}else if(subType == 1){
				if(atomArray[betaAtom].getCharge() == -1)
					corr+=-0.8;
				corr += (-2.494) *getMonoPhosphorEsterInc(atom)+ 0.5193;
                                // For subtype 1 the cyano increment goes straight into pka; other
                                // subtypes get none.
                                pka+= cyanoInc[atom];
			} //mono phosporester
			pka+=corr;
			return pka;
			}
   case 11://OPC
    	pka =  -17.87*Qsum[atom] + 1.94*((setAtomSphere(atom,10,1))/atomCount) - 4.26;
        return pka;
   case 12://ROOHSouter
			pka = -22.68*Qsum[atom] + 2.56*((setAtomSphere(atom,10,1))/atomCount) - 7.53;
            return pka;
   case 13://RC---ROHRC
                pka = -16.54*((getBondCharge15(atom)) - Qsum[atom]) + 2.51*((setAtomSphere(atom,10,1))/atomCount) + 9.87 ;
				if(subType == 1)
                                    pka+=-2.5;
                                else if(subType == 2)
                                    pka+=-0.3;
				pka+= addBetaCorr(atom);
                        return pka;
   case 15://CO-COH?
				pka =  -54.3*Qsum[atom]+ 3.06*((setAtomSphere(atom,10,1))/atomCount) - 11.978;
				pka+= addExternalHBondCorr(atom);
				pka+= addCTinc(atom);
				pka+= cyanoInc[atom];
				return pka;
   case 16://OROHAr*^*
				pka = -56.993*Qsum[crossAtom] + 14.14;
                pka+= add2ndIonizationInc(crossAtom,16);
				return pka;
   case 17://ROHAr*^*R
				pka = -36.825*Qsum[crossAtom] + 11.995;
				pka+= add2ndIonizationInc(crossAtom,17);
				return pka;
  	case 18://R-CH-OH
  				pka = -111.5*Qsum[atom] - 24.0;
  				return pka;
  	case 19://ARAr*OH
  				pka = -111.5*Qsum[atom] - 24.0;
  				return pka;
  	case 20://*ARAr-OH*
  				pka = -1.4;
  				return pka;
	case 21://*ARAr*-OH
				pka = 3.32;
				return pka;
	case 22://ROH=O=-
                {
                int nitrogen = pkaAcidType[atom][3];
				double s  = getBondCharge2(nitrogen);
				// Math.pow only sees s of at least 0.057, so it never gets zero or a negative
				// base.
				if(s < 0.057){
                    pka = -7.64*s + 10.23;
                }else{
                	pka = 6.1428*Math.pow(s,-0.1578);
                }
                if(subType == 10)
                	pka-= 2;
				return pka;
                }
	case 23://OH*einol
				{
                int nitrogen = pkaAcidType[atom][3];
                // Reads column 4 of the nitrogen's pkaBasicType row as the keto carbon, so
                // pkaBasicType must be filled for that nitrogen.
                int ketoCarbon =  pkaBasicType[nitrogen][4];
				double s  = getBondCharge2(ketoCarbon);
				pka = -1.93*s + 7.77*(setAtomSphere(atom, 4, 0.75) / atomCount) + 5.3;
				return pka;
				}
	case 24://ROHNprotonated HBond interaction
				{
				double chg=getBondCharge2(betaAtom);
				pka = -19.26*(chg) + 2.51*((setAtomSphere(atom,10,1))/atomCount) + 9.87 ;
				// Subtracting -30.56*chg makes the slope 11.3 for negative charges: chg -0.1 gives
				// 1.926, then -3.056.
				if(chg < 0.0)
					pka-=(-30.56)*chg;
				if(isAraNB(betaAtom))
					pka+=-2.5;
				return pka;
				}
	case 25://Ar-OH*p
				// An atom already at charge -1 keeps NaN.
				if(atomArray[atom].getCharge() != -1){
					pka = 15.7;
				}
				return pka;
	case 26://SOHr
			pka = -18.2336*Qsum[atom] + 3.03;
			return pka;
	case 27://AlkylOH
	        {
                double bc = getBondCharge2(alphaAtom);
	        // 2.718282 is e, so bc = 0 gives 9.77 and larger bc lowers the value.
	        pka = 9.77*Math.pow(2.718282,-0.9434*bc);
	        return pka;
			}
   case 28://RCOOHAlpha
   			pka = 12.15 - 16.94*Qsum[alphaAtom];
   			return pka;
   case 29://ROO-heterobound
			pka = -22.68*Qsum[atom]+ 2.56*((setAtomSphere(atom,10,1))/atomCount) - 3.30;
            return pka;
   case 30://SE--H
			pka =  -54.3*Qsum[atom]		+ 3.06*((setAtomSphere(atom,10,1))/atomCount) - 11.978 - 3;
			pka+=addAmideCorrection(betaAtom);
			pka+= cyanoInc[atom];
			pka+=addMalonCorrection(atom,pka);
			pka+=addGammaCOOHCorrection(atom);
			pka+= addExternalHBondCorr(atom);
			return pka;
    case 31://P#O--H
			pka =  -54.3*Qsum[atom] + 3.06*((setAtomSphere(atom,10,1))/atomCount) - 11.978 - 2.2;
			pka+=addAmideCorrection(betaAtom);
			pka+= cyanoInc[atom];
			pka+=addMalonCorrection(atom,pka);
			pka+=addGammaCOOHCorrection(atom);
			pka+= addExternalHBondCorr(atom);
			return pka;
   case 32://ROHRC=O n - hetero mod
        case 33://ROHRC=OC-beta cH or cD
            {
		double incHN = 0.0;
		double bc = getBondCharge(atom);
	    if(subType == 10 || subType == 20 || subType == 30){
			incHN = getHBondInc(atom,bc);
			if(incHN != 0){
				pka = -97.707*(bc) - 9.2063;
				pka+= incHN;
			}else if(subType == 20){
				pka = -13.05*(bc - Qsum[atom]) + 4.73;
			}else if(subType == 30){
				pka = -97.707*(bc) - 9.2063;
			}else{
				pka = -13.05*(bc - Qsum[atom]) + 4.73;
			}
 		}else{
		pka = -97.707*(bc) + 3.7063;
		}
        if(incHN == 0.0){
		pka+=gethBond1Inc(atom,1,pka);
		}
		pka+= cyanoInc[atom];
		return pka;
	}
	case 34://ROHRC
			return -11.9;
	case 35://*S-OH
                pka = -54.3*Qsum[atom]+ 3.06*((setAtomSphere(atom,10,1))/atomCount) - 10.400;
                pka+=  cyanoInc[atom];
           return pka;
    case 36: // ArO- shikimic
                pka = 3.7928*Math.exp(-5.6818*Qsum[crossAtom]);
                return pka;
    case 37: // -P+OH2
                pka = -114.3*Qsum[atom] - 13.26*getBondCharge2(aAroma) - 5.11;
                return pka;
    case 38:
                pka = -64.3*Qsum[atom] - 13.26*getBondCharge2(aAroma) - 9.11;
                return pka;
	}
	return pka;
}

    protected boolean isAraNB(int ai){
    for(int i = 0; i<cHtab[ai].length;i++){
        if(isArA(cHtab[ai][i]))
            return true;
      }
      return false;
   }
	
    private boolean isChargedRing(int ri){
        for(int i = 0; i<aAtoms[ri].length; i++){
            // Only a charge of exactly +1 marks the ring as charged.
            if(atomArray[aAtoms[ri][i]].getCharge() == 1)
                return true;
        }
        return false;
    }
    
    private double addProtonatedKetoCorr(int atom, int alphaAtom){
    return 0.0;
    }
    
    private double addAlphaOHCorrection(int alpha){
        // Group codes 900 and 1000 raise the value by 4.0 and 1400 lowers it by 3.5; all others
        // add nothing.
        if(pg.carboxy[alpha] == 900 || pg.carboxy[alpha] == 1000)
            return 4.0;
        else if(pg.carboxy[alpha] == 1400)
            return -3.5;
    return 0.0;
    }


    /**
     * Increment when the hydroxyl partner (or an atom paired with this atom) is deprotonated.
     *
     * @param atom atom index of a hydroxyl oxygen.
     * @return pKa increment
     */
    private double getMetaOHInc(int atom) {
        if (HBT != null) {
            if (HBT[hbtAIndex[atom]][14] != -1) {
                int nb = HBT[hbtAIndex[atom]][14];

                if (atomArray[nb].getCharge() == -1) {
                    return 0.6;
                }
                // Any ionizable atom paired with this atom or with its partner also triggers 0.6.
                // hbtAIndex must cover every entry of pkaAtoms.
                for (int i = 0; i < pkaAtoms.length; i++) {
                    int a = pkaAtoms[i];
                    if (HBT[hbtAIndex[a]][14] == atom) {
                        if (atomArray[a].getCharge() == -1) {
                            return 0.6;
                        }
                    } else if (HBT[hbtAIndex[a]][14] == nb) {
                        if (atomArray[a].getCharge() == -1) {
                            return 0.6;
                        }
                    }
                }
            }
        }
        return 0;
    }


    /**
     * Effect of neighboring heteroatoms
     *
     * @param atom atom index
     * @return pKa increment
     */
    private double addHeteroCorr(int atom) {

        // pKa increases by 2 for each neighboring basic center of type 500, 600 or 200
        // that is positively charged or has a negative initial pK.
        int sum = 0;

        for (int i = 0; i < cHtab[atom].length; i++) {
            int nb = cHtab[atom][i];

            // Neighbor indices at or above MOLATOMS are skipped, since the type and atom arrays
            // are only read below it.
            if (nb < MOLATOMS) {
                int bt = pkaBasicType[nb][0];

                if (bt != -1 && (bt == 500 || bt == 600 || bt == 200)) {
                    if (atomArray[nb].getCharge() == 1) {
                        // Each qualifying neighbor adds 2, so two charged ones give 4.
                        sum += 2;
                    } else if (mpk0 != null) {
                        if (mpk0[nb] < 0) {
                            sum += 2;
                        }
                    }
                }
            }
        }
        return sum;
    }


    /**
     * Dissociation of second ionizable group (MPK model)
     *
     * @param crossAtom atom of a ionizable group which has correction from a second ionizable groups dissociation
     * @param type      type of the ionizable group
     * @return pKa increment
     */
    private double add2ndIonizationInc(int crossAtom, int type) {
        // pK shifts if a neighboring atom is negatively charged. (Empirical)
        for (int i = 0; i < cHtab[crossAtom].length; i++) {
            int nb = cHtab[crossAtom][i];
            if (nb < MOLATOMS) {
                if (atomArray[nb].getCharge() == -1) {
                    switch (type) {

                        case 16:
                        case 17:

                            return -2.2;

                        case 3:

                            return 1.5;

                        default:
                    }
                }
            }
        }
        // This 0.3 is returned both when no neighbor is negatively charged and when the type is
        // not 3, 16 or 17. The first negative neighbor of type 3, 16 or 17 decides.
        return 0.3;
    }


    /**
     * Correction based on external H-bonds
     *
     * @param atom atom index
     * @return pKa decrease
     */
    private double addExternalHBondCorr(int atom) {

        double decrease = 0.0d;

        // Model type 1 never gets this correction.
        if (this.modelType == 1) {
            return 0;
        }

        // A zero count skips the correction entirely, which also keeps Math.log away from zero.
        if (this.aliAminCount != 0) {
            int beta = pkaAcidType[atom][4];

            if (beta == -1) {
                return 0d;
            }

            for (int i = 0; i < cHtab[beta].length; i++) {
                int nb = cHtab[beta][i];

                // Any neighbor of the beta atom with basic type 1000 or 3 cancels the whole
                // correction.
                if (nb < MOLATOMS && (pkaBasicType[nb][0] == 1000 || pkaBasicType[nb][0] == 3)) {
                    return 0d;
                }
            }
            if (this.aliAminCount >= 3) {
                decrease = -0.4;
            } else {
                // With one aliphatic amine this gives -0.3, with two about -0.39 (-0.13 * ln 2 -
                // 0.3), and from three on it is capped at -0.4.
                decrease = -0.13 * Math.log(this.aliAminCount) - 0.3;
            }
        }

        return decrease;
    }

    /**
     * getting the number of negatively charged atoms in the group which belongs
     * to the hydroxyl oxygen
     *
     * @param OH hydroxyl oxygen
     * @return the number of negatively charged atoms of the group
     */
    private int getDiPhosporEsterInc(int OH) {
        // OH must belong to a group; a groupIndex of -1 would throw
        // ArrayIndexOutOfBoundsException.
        int gInd = pg.groupIndex[OH];
        int c = 0;
        for (int i = 0; i < pg.groups[gInd].length; i++) {
            int a = pg.groups[gInd][i];
            if (atomArray[a].getCharge() < 0) {
                c++;
            }
        }
        return c;
    }

    /**
     * getting the pK correction from external neighboring group
     * which connected by a monoester bond to this hydroxyl oxygen
     *
     * @param OH hydroxyl oxygen
     * @return pK correction
     */
    private double getMonoPhosphorEsterInc(int OH) {
        int gInd = pg.groupIndex[OH];
        double sum = 0.0f;
        for (int i = 0; i < pg.groups[gInd].length; i++) {
            int a = pg.groups[gInd][i];

            // Only group atoms with exactly two connections are examined. Their non-aromatic
            // neighbors outside every group (groupIndex -1) add their accumulated bond charge.
            if (cHtab[a].length == 2) {
                for (int j = 0; j < cHtab[a].length; j++) {
                    int nb = cHtab[a][j];
                    if (nb < MOLATOMS) {
                        if (!isArA(nb) && pg.groupIndex[nb] == -1) {
                            sum += getAccumulatedBondCharge2(nb);
                        }
                    }
                }
            }
        }
        return sum;
    }

    /**
     * pK correction based on the pK value of hydroxyle groups
     * and the position of theirs against each other
     *
     * @param OH1 hydroxyl oxygen
     * @return pK correction
     */
    private double getArOHArOHnc(int OH1) {
        if (mpk0 != null && HBT != null) {
            int OH2 = HBT[hbtAIndex[OH1]][26];
            if (OH2 != -1) {
                // Equal initial pKs fall to the else branch, so a tied pair both get -1.8.
                if (mpk0[OH1] > mpk0[OH2]) {
                    return 1.8;
                } else {
                    return -1.8;
                }
            }
        }
        return 0;
    }

    /**
     * Effect of beta carbon chain
     *
     * @param atom atom
     * @return pK correction
     */
    private double addBetaCorr(int atom) {
        int alpha = pkaAcidType[atom][8];
        int beta = pkaAcidType[atom][4];

        // triple bond correction
        if (this.mol.getBond(bHtab[alpha][beta]).getType() == 3) {
            return -6;
        }
        // The first neighbor with basic type 1000 or acid type 13 decides, and later neighbors are
        // ignored.
        for (int i = 0; i < cHtab[alpha].length; i++) {
            int nb = cHtab[alpha][i];
            if (nb < MOLATOMS && nb != atom) {

                if (pkaBasicType[nb][0] == 1000) {
                    if (atomArray[nb].getCharge() == 0) {
                        return 0;
                    } else {
                        return 1.5;
                    }
                } else if (pkaAcidType[nb][0] == 13) {
                    if (atomArray[nb].getCharge() == 0) {
                        return -4.5d;
                    } else {
                        return -1;
                    }
                }
            }
        }

        return 0;
    }

    /**
     * @param atom atom index of an aliphatic carboxylic acid.
     * @param mpk  initial pKa (without corrections), called MPK value
     * @return Malone rule correction
     */
    private double addMalonCorrection(int atom, double mpk) {

        // beta atom of carboxylic acid group e.g. of CH2 | COO-
        int betaAtom = pkaAcidType[atom][4];
        double sum = 0;

        if (betaAtom == -1) {
            return 0;
        }

        if (HBT != null && HBT[hbtAIndex[atom]][24] == 1) {
            // sum is overwritten, not accumulated, so the last other acid sharing the beta atom
            // decides the result.
            for (int i = 0; i < MOLATOMS; i++) {
                if (i != atom) {
                    if (pkaAcidType[i][4] == betaAtom) {
                        if (atomArray[i].getCharge() == -1) {
                            // correction when the other acid sharing the beta atom is ionized
                            sum = 0.3158 * Math.pow(2.718282, 0.4425 * mpk);

                        } else {
                            // correction when the other acid sharing the beta atom is neutral
                            sum = -0.0103 * Math.pow(mpk, 3.4332);
                        }
                    }
                }
            }
        }
        // Math.pow of a negative mpk with a non-integer exponent yields NaN, so that case falls
        // back to 0. For mpk 4, an ionized partner gives about 1.85 and a neutral one about -1.20.
        if (!Double.isNaN(sum)) {
            return sum;
        }

        return 0;
    }

    /**
     * Correction by a related acidic group (HBT column 28)
     *
     * @param atom atom
     * @return pKa increment
     */
    private double addGammaCOOHCorrection(int atom) {
        if (HBT != null) {
            if (HBT[hbtAIndex[atom]][28] != -1) {
                int beta1 = pkaAcidType[atom][4];
                int b = HBT[hbtAIndex[atom]][28];
                int beta2 = pkaAcidType[b][4];

                // mpk0 must be set whenever HBT names a partner here, because it is read without a
                // null check.
                double d = mpk0[atom] - mpk0[b];
                double chgA = atomArray[atom].getCharge();
                double chgB = atomArray[b].getCharge();

                if (chgB == -1) {
                    return 1.3;
                }
                // The charge test runs first, so an ionized partner always gives 1.3. The 0.001
                // tolerance treats nearly equal initial pKs as equal.
                if (Math.abs(d) < 0.001) {
                    return 0.0;
                }
                if (d < 0) {
                    if (isInRing[beta1] && isInRing[beta2]) {
                        return 0.45;
                    } else {
                        return 0.0;
                    }
                } else {
                    return 1.3;
                }

            }
        }

        return 0.0;
    }

    /**
     * Correction by a related acidic group (HBT column 25)
     *
     * @param atom atom
     * @return pKa correction
     */
    private double addCTinc(int atom) {
        if (HBT != null) {
            if (HBT[hbtAIndex[atom]][25] != -1) {
                int b = HBT[hbtAIndex[atom]][25];
                double d = mpk0[atom] - mpk0[b];

                double chgA = atomArray[atom].getCharge();
                double chgB = atomArray[b].getCharge();
                if (chgB == -1) {
                    return 1.5;
                }
                if (Math.abs(d) < 0.001) {
                    // Equal initial pKs give -0.5, a lower one -1.5 and a higher one 1.5.
                    return -0.5f;
                }
                if (d < 0) {
                    return -1.5f;
                } else {
                    return 1.5f;
                }

            }
        }

        return 0;
    }

    /**
     * Correction for carboxylic acids based on their amide derivatives.
     *
     * @param betaAtom a carbon atom of a carboxylic acid group
     * @return pKa correction by -0.7
     */
    private double addAmideCorrection(int betaAtom) {
        if (betaAtom == -1) {
            return 0d;
        }

        for (int i = 0; i < cHtab[betaAtom].length; i++) {
            int nb = cHtab[betaAtom][i];
            if (isNitrogen(nb)) {
                // only if amide nitrogen
                if (pg.carboxy[nb] == 200) {
                    return -0.7;
                }
            }
        }
        return 0d;
    }
	
	/**
	 * Returns NaN when the atom carries a charge or its type has no case. Each case returns
	 * straight away, so corrections never carry over from one type to another.
	 */
	private double getNHAcidicpKa(int atom) {
		double charge = atomArray[atom].getCharge();
		double pka = Double.NaN;
		int aAroma = pkaAcidType[atom][1];
		int bAroma = pkaAcidType[atom][2];
		int crossAtom = pkaAcidType[atom][3];
		int ketoCarbon = pkaAcidType[atom][4];
		int ketoCarbon2 = pkaAcidType[atom][6];
		int subType = pkaAcidType[atom][7];
		int rInd = pkaAcidType[atom][8];
		
		double s, w, y, k1, k2, d;
		int aN;
		
		if (charge == 0) {
			switch (pkaAcidType[atom][0]) {
			case 0:			
				// Cases 0, 5 and 29 call setProtonationState before reading bond charges. Keep
				// that order.
				setProtonationState();
			
				s = 0.15 * getHeteroIncrement(atom) + getBondCharge2(atom);
				if (s < -0.34) {				
					pka = -6.1329 * s + 15.88;	
				} else {
					pka = -31.4 * s + 7.66;
				};
				
				pka += getRingResInc(atom); //ring resonance increment
				pka += getAlphaHBond(atom); //alpha hydrogen bond increment
				pka += cyanoInc[atom];
				pka += addCHAcidInc(atom, pka);
				pka += addBetaPyrNInc(atom);				
				
				return pka;
				
			case 1: 
				if (subType == 10) { //ammonium type of N				
					double s_ = Qsum[atom] + Qsum[crossAtom];
				
										
					if (s_ > 0) {						
						// The negative exponent makes pka rise as s_ approaches zero. For s_ = 1,
						// pka = 0.2309 + 4.052 = 4.2829.
						pka = 0.2309 * Math.pow(s_, -0.57429) + 4.052;
					} else {
						w = Qsum[atom] / Qsum[crossAtom];
						pka = 52.0 * (s_ / w) + 6.52;
					}
					
					pka += getHeteroCorrection(aAroma, atom, 1);	
					
					return pka;
					
				} 
				double s_ = Qsum[atom] + Qsum[crossAtom];			
				
				// s_ / w works out to s_ * Qsum[crossAtom] / Qsum[atom].
				w = Qsum[atom] / Qsum[crossAtom];			
				pka = 52.0 * (s_ / w) + 6.52;
				
				return pka;
				
			case 2:
				w = getBondCharge14(crossAtom);
				y = getBondCharge2(atom);
				
				if (subType == 10) {
					s = getBondCharge6(atom);
					if (s <= 0) {
						pka = -43.2 * Qsum[atom] + 11.505 + 2.0;
					} else {
						pka = 3.6811 * Math.pow(s, -0.3859);
					}
					pka += -5.0 * w;
				} else {
					pka = -43.2 * Qsum[atom] + 11.505 + 2.0;
					pka += -8.5 * w;
					if (y < 0.11) {
						pka += 39.695 * y * y - 49.03 * y + 2.73;
					} else {
						pka += -10.0 * y - 1.0;
					}
				}
				
				return pka;
				
			case 3: 
				
				double r = 0;				
				double rr = 0;
				double inc = 0;
				double corr = 0;
				
				r = getBondCharge22(atom);			
				
				if (r < -0.22) {
					corr = -12.5 * r - 3.75 + inc;
				} else if ((r < -0.15) && (r > -0.22)) { //-0.22 < r < -0.15
					corr = -19.45 * r - 5.27 + inc;
				} else if (r > -0.15) {
					corr = -4.32 * r - 3.0 + inc;
				}
								
				// getDelIsland(atom, 3) is called right before every getDL read in this method.
				// Keep each pair together when reordering.
				getDelIsland(atom, 3);
				pka = 16.8 - 12.26 * getBondCharge8(atom, 65) - 0.46 * getDL(atom) + corr;			
								
				if (aza[atom] != -1) { pka += -1.5; } // analine N  aza
				if (isPidefficientRing(aAroma)) { pka += -3.0; }			 
				
				return pka;
				
			case 4: //  imide with one carbamoyl group
				
				r = 0;
				rr = 0;
				inc = 0;
				corr = 0;				
				s = Qsum[atom] + 0.1644;
				
				// Above the threshold a power law is used. Otherwise this falls back to the same
				// bond-charge formula as case 3.
				if (s > 0.01) {				
					pka = 2.5567 * Math.pow(s, -0.4456) + 0.85;					
				} else {
					r = getBondCharge22(atom);
					
					
					if (r < -0.22) {
						corr = -12.5 * r - 3.75 + inc;
					} else if ((r < -0.15) && (r > -0.22)) { // -0.22 < r < -0.15
						corr = -19.45 * r - 5.27 + inc;
					} else if (r > -0.15) {
						corr = -4.32 * r - 3.0 + inc;
					}
					
					
					getDelIsland(atom, 3);
					
					pka = 16.8 - 12.26 * getBondCharge8(atom, 65) - 0.46 * getDL(atom) + corr;
	
				
					if (aza[atom] != -1) {
						pka += -1.5;					
						d = isAzaPosRes(aza[atom]);
						if (d == 2) { pka += -2.0; }
						else if (d == 4) { pka += -2.0; }
					}
				}
							
				double h = getHeteroCorrection(aAroma, atom, 4);
				pka += h; 
								
				if (subType == 100) {
					s = 0;					
					// The carbamide correction is tried only when the hetero correction was zero.
					// If it also gives zero, sAra == 1 adds nothing, and any carboxy type other
					// than 700 adds -1.7.
					if (h == 0) { s = addCarbamideCorrection(ketoCarbon); }
					if (s != 0) {
						pka += s;
					} else if (sAra[atom] == 1) { pka += 0; }
					else if (pg.carboxy[ketoCarbon] != 700) { pka += -1.7; }
					
				} else {
					pka += addCarbamoylCorrection(ketoCarbon); 
				}				

				return pka;
				
			case 5:
				// cyclohexanone test
				setProtonationState();				

				s = getBondCharge2(atom);					
										
				pka = -39.032 * s + 16.784;
				
			
				return pka;
				
			case 6:
				
				s = getBondCharge16(atom);
				if (subType == 20) { // enamin test			
					int vinil = nVinilInfo[getNind(atom)][0];
					// Positively charged vinyl neighbours count for a quarter of their charge sum.
					if (atomArray[vinil].getCharge() == 1) { // +
						s = 0.25 * Qsum[vinil];
					} else {
						s = Qsum[vinil];
					}
					vinil = nVinilInfo[getNind(atom)][1];
					if (atomArray[vinil].getCharge() == 1) {
						s += 0.25 * Qsum[vinil];
					} else {
						s += Qsum[vinil];
					}
					
					s += getBondCharge20(atom);									
										
					// s at or below -1 is fixed at 60, and s of 1 or more leaves pka as NaN. The
					// aza corrections below keep NaN as NaN.
					if (s < 0.05) {					
						if (s > -1) {
							pka = -23.634 * s * s - 42.906 * s + 12.719;
						} else { pka = 60.0; }
					} else if ((s < 1) && (s > 0.05)) {
						pka = 4.3747 * s * s - 9.7368 * s + 11.866;
					}
					
					
				} else if (subType == 10) {//inamid test
					if (s < 0.086) {
						pka = 163.3 * s * s - 38.804 * s + 11.75;
					} else {
						pka = -35.14 * s + 12.64;
					}
				
					pka += 2 * getHeteroCorrection(aAroma, atom, 6);
					pka += addMetaAzaCorr(aAroma, atom);
					
				}else {
					if (s < 0.086) {
						pka = 163.3 * s * s - 38.804 * s + 11.75;
					} else {
						pka = -35.14 * s + 12.64;
					}													
				}
							
				if (aza[atom] != -1) {
					pka += 3.5; 
					if (atomArray[aza[atom]].getCharge() == 1) {
						pka += 2.5;					
					}
					if (sAra[atom] == 1) {
						pka += -4.0;
					}
				}
				
				return pka;
				
			case 7: //7.amid
				if ((subType == 10) || (subType == 20) ) { //cyclic 
					pka = -43.2 * Qsum[atom] + 11.505;
				} else {
					pka = -49.668 * Qsum[atom] + 10.667;
				}
				
				if (subType == 100) { // phenyl
					pka += -1.3;
				}
				// Cyclic subtype 20 gets both the cyclic base formula and this -1.3.
				if (subType == 20) {
					pka += -1.3;
				}
								 
				return pka;
				
			case 8:
				 				
				pka = -49.668 * Qsum[atom] + 10.667;
												
				return pka;
			case 9: 
				// Math.pow(2.718282, x) stands in for e^x. The charge read here is bAroma's, not
				// the atom's own, and Qsum = 0 gives 10.128.
				pka = 10.128 * Math.pow(2.718282, -1.8243 * Qsum[pkaAcidType[atom][2]]);			
				
				if (subType == 100) { pka += -1.7;} // phenyl adiustment
						
				pka += addAmideHaloCorr(atom);
				
				return pka;
			case 10: 
				pka = -49.668 * Qsum[atom] + 10.667;
				
				if (subType == 100) {pka += -2.2;} // phenyl adiustment
	
				
				return pka;
			case 11:
				if (subType == 80) { // pyrrole                                                
					
					pka = -7.14 * getBondCharge2(atom) + 11.51;				
					pka += -2.5 * getBondCharge2(bAroma);
					
				} else if (subType == 70) { // indole
					s = getBondCharge2(atom);
					pka = -7.14 * s + 11.51;
					pka += -1.5;
				} else {
					pka = -33.819 * getBondCharge2(atom) + 14.963;
				
					pka += 2 * getHeteroCorrection(bAroma, ketoCarbon, 11);
				
					if ((subType == 100) && (pg.groupType[atom] == 10)) { pka += 1.8; }
				}			
				
				return pka;
				
			case 12:
				
				s = getCONHCharge(ketoCarbon);
				d = setAtomSphere(ketoCarbon, 3, 0.75);	 
				if (1 + s > 0.8) {
					pka = 0.45299 * Math.pow((1 + s), -6.3512) + 0.67553 * d + 4.975;
				} else {					
					pka = -14.06 * (1 + s) + 13.85 + 0.67553 * d + 4.975 + 0.7;
				}
				
				double hc = getHeteroCorrection(bAroma, ketoCarbon, 12);
					
					
				if (subType == 200) { // aminoacids
					
					if (isOrthoHetero(pkaAcidType[atom][2])) { pka += 1.2; 
					} else { pka += -2.2; }
					
				}else if (subType == 100) { // alpha-beta amides			
					// Subtype 100 discards the estimate built above and replaces it outright, so
					// hc is added only in the last branch.
					pka = -23.37 * getBondCharge2(atom) + 11.607;
				}else {					
					pka += hc;				
				}
							
				return pka;
			case 13:
				pka = -49.668 * Qsum[atom] + 10.667;
				
				return pka;
				
			case 14:				
				pka = -49.668 * Qsum[atom] + 10.667;				
				
				return pka;
				
			case 15:
				// weighted estimate from both atoms, the lower value dominating
				getDelIsland(crossAtom, 3);
				s = 11.07 - 10.26 * getBondCharge19(crossAtom, 11) - 0.56 * getDL(crossAtom);							
				d = setAtomSphere(crossAtom, 4, 0.75) / atomCount;
		
				
				getDelIsland(atom, 3);
				y = 11.07 - 10.26 * getBondCharge19(atom, 11) - 0.56 * getDL(atom);			
				w = setAtomSphere(atom, 4, 0.75) / atomCount;
											
				// The lower estimate gets weight 0.75. For s = 8 and y = 10, pka = 0.75*8 +
				// 0.25*10 = 8.5.
				if (s < y) { pka = 0.75 * s + 0.25 *  y; } else { pka = 0.75 * y + 0.25 * s; }
				pka += 3 * (d - 0.5) + 3 * (w - 0.40);
		
				return pka;
				
			case 16: 
				if (aza[atom] != -1) {
					k1 = getCONHCharge(ketoCarbon);
					k2 = getCONHCharge(ketoCarbon2);				
					pka = -7.95 * (k1 + k2) + 6.97;
				} else {
					pka = -43.2 * Qsum[atom] + 11.805;
				}
		
				if (subType == 100) {
					pka += 1.3;				
					pka += addSideCorr(rInd, atom);
				} else if (subType == 600) {
					pka += 0;
				} else if (subType == 300) {
					w = getSorOCarbamoyl(ketoCarbon, ketoCarbon2);
					// getSorOCarbamoyl returns 0 when neither keto carbon is a 600-type S/O
					// carbamoyl, and that is taken as the default +1.3.
					if (w == 0) { pka += 1.3; }
					else { pka += w; }
					
					pka += addSideCorr(rInd, atom); //valine
					pka += addKetoKetoCorr(ketoCarbon, ketoCarbon2);
				} else if (subType == 500) {
					pka += 1.3;
				} else if (subType != 200) {
					pka += 3.2;
					
					if ((pg.groupType[atom] == 10) && (subType == 400)) { pka += 1.3; } //2,5-piperazine dione
					pka += addKetoKetoCorr(ketoCarbon, ketoCarbon2);
				}else if (subType == 200) {
					pka += addSideCorr(rInd, atom);
				}
				
				pka += cyanoInc[atom];

				return pka;
				
			case 17:	
				
				if (subType != 100) {
					pka = -54.3 * Qsum[atom] + 3.06 * (setAtomSphere(atom, 10, 1.0) / atomCount) + 6.8;
				} else {
					s = getBondCharge2_0(atom);
					d = 1;
					// At the 0.0106 threshold, d = 18.18*0.0106 + 0.81 ≈ 1.003, so the divisor
					// joins d = 1 without a jump.
					if (s > 0.0106) {
						d = 18.18 * s + 0.81;
					}					
					pka = -81 / d * s + 3.06 * (setAtomSphere(atom, 10, 1.0) / atomCount) + 6.8;
				}
				
				if (isInRing[atom]) { pka += -1.2; }
				
				if ((pg.groupProperty[atom] == 410) && (subType != 320)) {
					pka += -4.3;
				}
				pka += cyanoInc[atom];
			
				if (pg.carboxy[ketoCarbon] == 600) {
					pka += 1.5;					
				}
				
				k1 = aza[atom];
				if (k1 != -1) {					
					if (isAnilineAzaN(atom)) {
						pka -= 0.5;						
					} else if (subType != 100) {
						pka -= 2.5;
					}
				}
				
				if (subType == 100) {
					pka -= 2.0;
				} else if (subType == 200) {
					pka += 0.0;
				}
					
				return pka;				
			case 18:													
				pka = 5.9533 * Math.pow(2.718282, -10.1003 * Qsum[atom]) + 6; 
	
				return pka;
			case 19://ketoxim
				pka = -23.73 * getCONHCharge(ketoCarbon) - 14.76 * Qsum[atom] - 0.13 * setAtomSphere(ketoCarbon, 3, 0.75) + 4.49;
				if (pg.carboxy[ketoCarbon] == 600) { pka -= 5.0;} 
						
				k1 = aza[atom];
				if (k1 != -1) {pka += 1.5;}
				
				return pka;
			case 20: 
				if (aza[atom] != -1) {
					k1 = getCONHCharge(ketoCarbon);
					k2 = getCONHCharge(ketoCarbon2);				
					pka = -7.95 * (k1 + k2) + 6.97;
				} else {
					pka = -43.2 * Qsum[atom] + 11.505;
				}
				
				pka += -3.6;
				
				return pka;
			case 21:				
				
				s = getBondCharge2(ketoCarbon) + Qsum[atom];			
		
				if (s < 0.136) {
					pka = -24.618 * s + 13.55;
				} else {
					pka = 0.6224 * Math.pow(s, -1.3858);
				}
				return pka;
			case 22:
				getDelIsland(atom, 3);					
				d = getDL(atom);						
				w = setAtomSphere(atom, 4, 0.75) / atomCount;
				pka = 7.72 - 0.64 * getBondCharge8(atom, 22) + 1.16 * w - 1.42 * d;
				
				pka += getHeteroCorrection(aAroma, atom, 4);
				
				pka += addCarbamoylCorrection(ketoCarbon);
				
				return pka;
			case 23: 
				 
				
				s = getBondCharge2(atom);					
						
				pka = -10 * (s + 0.1997) + 11.6;				 
			
				return pka;	
			case 24: //formamid
				pka = -42.71 * Qsum[atom] + 13.18;
				
				aN = aza[atom];
				if (aN != -1) {
					d = pg.carboxy[aN];				
					if (d != 200 ) { // not COOH
						pka += 1.5;
					}
					if (atomArray[aN].getCharge() == -1) { pka += 4; }
					
				}	
				pka += addHeteroKetoCorrection(ketoCarbon);
				return pka;
				
			case 25: // aliphatic lactam
				if (aza[atom] != -1) {
					k1 = getCONHCharge(ketoCarbon);
					k2 = getCONHCharge(ketoCarbon2);				
					pka = -7.95 * (k1 + k2) + 6.97;
				} else {				
					pka = -43.2 * Qsum[atom] + 11.505;
				}
				
				if (subType == 200) {
					pka -= 2;
				}
				
				if (subType == 100) { // has free carboxymethyl -COOH
					pka += -1.7;				
				} else {
					pka += addCarbamoylCorrection(ketoCarbon); 
				}				
				
				return pka;
				
			case 26: // amide N
				if (aza[atom] != -1) {
					k1 = getCONHCharge(ketoCarbon);
					k2 = getCONHCharge(ketoCarbon2);				
					pka = -7.95 * (k1 + k2) + 6.97;
				} else {
					pka = -43.2 * Qsum[atom] + 11.505;
				}
				
				if (subType == 200) {
					pka += -1.5;						
				} else if (subType == 600) {
					pka += 0;
				} else if (subType != 100) {
					aN = aza[atom];
					if (aN != -1) {
						d = pg.carboxy[aN];				
						if (d != 200 ) { // not COOH
							pka += 1.5;
						}
					} else if (subType == -1) {
						// This applies only with no aza partner and subType -1. It adds 2.8 in a
						// chain and 2.0 in a ring when either keto carbon has carboxy type -1.
						if ((pg.carboxy[ketoCarbon] == -1) || (pg.carboxy[ketoCarbon2] == -1)) {
							if (!isInRing[atom]) {
								pka += 2.8;
							} else { pka += 2.0; }
						}
					}
				}
				
				if (subType == 300) {
					pka -= 1.5;
				} else if (subType == 100) {
					pka += addSideCorr(rInd, atom);
				}
				
				
				
				return pka;
			case 27: // multi enamine nitrogene
				s = 0;
				int vi;
				// Sums over all six vinyl slots, skipping -1. With s = 0, pka = 10.93.
				for (int i = 0; i < 6; i++) {
					vi = nVinilInfo[getNind(atom)][i];
					
					if (vi != -1) {						
						s += getBondCharge12(vi);
						s += -Qsum[vi];		
					}
				}
				
				pka = 10.93 * Math.pow(2.718282, -1.2263 * s);
				
				return pka;
			case 28: // multi enamine nitrogene during tautomery
				
				s = 0;
				
				for (int i = 0; i < 6; i++) {
					vi = nVinilInfo[getNind(atom)][i];
					
					if (vi != -1) {						
						s += getBondCharge12(vi);
						s += -Qsum[vi];		
					}
				}
				
				// The tautomeric form also counts the atom stored in row slot 1.
				s += getBondCharge12(pkaAcidType[atom][1]);	
				s += -Qsum[pkaAcidType[atom][1]];
				
				pka = 10.93 * Math.pow(2.718282, -1.2263 * s);
				
				return pka;
			case 29: // CH unsaturated			
				setProtonationState();
			
				s = 0.15 * getHeteroIncrement(atom) + getBondCharge2(atom);
				if (s < -0.34) {				
					pka = -6.1329 * s + 15.88;	
				} else {
					pka = -31.4 * s + 7.66;
				}
				
				
				pka += getAlphaHBond(atom); //alpha hydrogen bond increment
				pka += cyanoInc[atom];
				pka += addCHAcidInc(atom, pka);			
				
				
				
				return pka;
			case 30: case 31: case 32: 
				
				double bpka = getAliphaticBasicpKa(atom);
				
				// Both branches are the same. The slope changes with the sign of bpka, but both
				// meet at bpka = 0, where pka = 21.43.
				if (subType == -1) {
					if (bpka >= 0) {
						pka = 21.43 * Math.pow(2.718282, 0.0508 * bpka); 
					} else if (bpka < 0) {
						pka = 21.43 * Math.pow(2.718282, 0.0108 * bpka); 
					}
				} else {
					if (bpka >= 0) {
						pka = 21.43 * Math.pow(2.718282, 0.0508 * bpka); 
					} else if (bpka < 0) {
						pka = 21.43 * Math.pow(2.718282, 0.0108 * bpka); 
					}
				}	
				
				
				return pka;
			case 33:
				pka = -62.0 * Qsum[atom] + 13.6;
		
				return pka;
			default: 
				return pka;
			
			
			}
		} 

		
		return pka;		
	}
	
	
	
	private boolean isAnilineAzaN(int atom) {
		
		int nb;
		
		// Entries at or above MOLATOMS are skipped. The method returns true for the first N
		// neighbour that satisfies isAraNBexist.
		for (int i = 0; i < cHtab[atom].length; i++) {
			nb = cHtab[atom][i];			
			
			if ((nb < MOLATOMS) && (getSymbol(nb).equals("N"))) {
				if (isAraNBexist(nb)) { return true; }
 			} 
		}
		return false;
	}
	
	
	
	/**
	 * True only when the smallest aromatic ring holding aromaAtom has more than two non-carbon
	 * atoms. It returns false for -1 or when no ring is found.
	 */
	private boolean isPidefficientRing(int aromaAtom) {
		
		if (aromaAtom == -1) { return false; }
		
		int ridx;
		int hetero = 0;
		
		
		
		ridx = findSmallestAraRing(aromaAtom);
		if (ridx == -1) { return false; }
		
		for (int i = 0; i < aAtoms[ridx].length; i++) {		
			if (!getSymbol(aAtoms[ridx][i]).equals("C")) {			
				hetero += 1;
			}
		}
		
		if (hetero > 2) { return true;	}
		
		return false;		
	}
	
	private boolean isOrthoHetero(int atom) {
		
		int nb;
		
		
		
		for (int i = 0; i < cHtab[atom].length; i++) {
			nb = cHtab[atom][i];
		
			
			if ((isArA(nb)) && !getSymbol(nb).equals("C")) {
				
				return true;
			}
		}
			
		return false;
		
	}
	
	/**
	 * k2 is checked only when k1 is not type 600. The first S or O neighbour in scan order
	 * decides, with S giving -1.7 and O giving -0.7.
	 */
	private double getSorOCarbamoyl(int k1, int k2) {
		int nb;
		
		
		if (pg.carboxy[k1] == 600) {
			for (int i = 0; i < cHtab[k1].length; i++) {
				nb = cHtab[k1][i];
				if (nb < MOLATOMS) {
					if (getSymbol(nb).equals("S")) {
						return -1.7;
					} else if (getSymbol(nb).equals("O")) {
						return -0.7;
					}
				}
			}
		} else if (pg.carboxy[k2] == 600) {
			for (int i = 0; i < cHtab[k2].length; i++) {
				nb = cHtab[k2][i];
				if (nb < MOLATOMS) {
					if (getSymbol(nb).equals("S")) {
						return -1.7;
					} else if (getSymbol(nb).equals("O")) {
						return -0.7;
					}
				}
			}
		}
		
		return 0.0;		
	}
	
	/**
	 * The first neighbour with a matching carboxy type decides: 1400 gives -5.0, and 200, 400, 500
	 * or 600 gives -4.6.
	 */
	private double addAmideHaloCorr(int atom) {
		int t, nb;
		
		for (int i = 0; i < cHtab[atom].length; i++) {
			nb = cHtab[atom][i];
			if (nb < MOLATOMS) {
				t = pg.carboxy[nb];
				if ((t == 200) || (t == 500) || (t == 600) || (t == 400)) { return -4.6; } 
				else if (t == 1400) { return -5.0; }
				
			}
		}		
		
		return 0.0;
	}


    /**
     * Calculates the correction from the substituents of the atoms of the given non-aromatic ring.
     */
    private double addSideCorr(int rInd, int atom) {
        // A ring index of -1 means there is no ring, so no correction applies.
        if (rInd == -1) {
            return 0;
        }

        double sum = 0;
        for (int i = 0; i < nonAring[rInd].length; i++) {
            int ra = nonAring[rInd][i];
            for (int j = 0; j < cHtab[ra].length; j++) {
                int nb = cHtab[ra][j];
                // Neighbour indices at or above MOLATOMS are skipped before any per-atom array is
                // indexed.
                if (nb >= MOLATOMS) {
                    continue;
                }
                // Substituents from the atom's own group are left out so the group does not
                // correct itself.
                if (pg.groupIndex[nb] == pg.groupIndex[atom]) {
                    continue;
                }

                if (pg.carboxy[nb] != -1) {
                    if (pg.carboxy[nb] == 100) {// COOH
                        sum += -2.0;
                    } else if (pg.carboxy[nb] == 400) { // SO3H
                        sum += -3.5;
                    } else if (pg.carboxy[nb] == 200) { // gem
                        sum += -0.5;
                    } else if (pg.carboxy[nb] == 1400) { //pOH
                        sum += -0.3;
                    } else if (pg.carboxy[nb] == 2) { //OH
                        sum += -0.3;
                    } else if (pg.carboxy[nb] == 1) { // SH
                        sum += -0.3;
                    }

                } else if (getSymbol(nb).equals("C") && cHtab[nb].length == 4) { // CH3
                    double r;
                    if (getSymbol(ra).equals("C")) {
                        // For a carbon ring atom the ring atom's own charge is subtracted, which
                        // makes r a charge difference.
                        r = getBondCharge2(nb) - Qsum[ra];
                    } else {
                        r = getBondCharge2(nb);
                    }
                    if (r < 0) {
                        sum += 0.3;
                    }
                }
            }
        }
        return sum;
    }


    /**
     * Sets the increase/decrease of pKa base on an other hetero atom next to
     * a keto group.
     *
     * @param ketoCarbon The keto carbon.
     * @return the increment required.
     */
    private double addHeteroKetoCorrection(int ketoCarbon) {
        String symb = getSymbol(ketoCarbon);
        // Only a phosphorus keto atom changes the pKa, by -3.
        if (symb.equals("P")) {
            return -3.0;
        }
        return 0;
    }


    /**
     * Sets the increase/decrease of ketoAlpha type pKa
     * based on the surrounding ohter keto groups.
     *
     * @param keto1 The ketoAlpha carbon.
     * @param keto2 The ketoAlpha carbon.
     * @return the increment required.
     */
    private double addKetoKetoCorr(int keto1, int keto2) {
        double c = 0;
        for (int i = 0; i < cHtab[keto1].length; i++) {
            int nb = cHtab[keto1][i];
            if (nb >= MOLATOMS) {
                continue;
            }

            int t = pg.carboxy[nb];
            if (t == 100) {
                c += -3.5;
            } else if (t == 400) {
                c -= 4;
            } else if (t == 1200 || t == 1) {
                c += -3.3;
            } else if (t == 2) {
                c += -2.2;
            }
            // A neighbour has a single carboxy code, so this separate test still adds at most one
            // increment per neighbour.
            if (t == 800) {
                c += -2.5;
            }
        }

        for (int i = 0; i < cHtab[keto2].length; i++) {
            int nb = cHtab[keto2][i];
            if (nb >= MOLATOMS) {
                continue;
            }
            int t = pg.carboxy[nb];
            if (t == 100) {
                c += -3.5;
            } else if (t == 400) {
                c -= 4;
            } else if (t == 1200 || t == 1) {
                c += -3.3;
            } else if (t == 2) {
                c += -2.2;
            } else if (t == 800) {
                c += -2.5;
            }
        }

        return c;
    }

    /**
     * Returns true if there is at least one neighbour which has -1 charge.
     *
     * @param atom the atom whose neighbours are checked
     * @return true if a neighbour has -1 charge
     */
    private boolean isNegativeNb(int atom) {
        for (int i = 0; i < cHtab[atom].length; i++) {
            int nb = cHtab[atom][i];
            if (nb >= MOLATOMS) {
                continue;
            }
            if (atomArray[nb].getCharge() == -1) {
                return true;
            }
        }

        return false;
    }


    /**
     * Returns the carbamide correction of the given keto group atom.
     *
     * @param ketoX the keto group atom
     * @return the increment required
     */
    private double addCarbamideCorrection(int ketoX) {
        // Code 700 is excluded before the group type test, so it never gets the carbamide
        // increment.
        if (pg.carboxy[ketoX] == 700) {
            return 0;
        }

        if (pg.groupType[ketoX] == 10 || pg.groupType[ketoX] == 12) {
            return 2;
        }
        return 0;
    }


    private double addCarbamoylCorrection(int ketoX) {
        // Code 700 is exactly the case excluded from the carbamide correction above.
        if (pg.carboxy[ketoX] == 700) {
            return 2.5;
        }
        return 0;
    }


    /**
     * Returns the increment based on the charge of the H-bond partner.
     *
     * @param atom    the atom
     * @param bcharge the charge used in the increment
     * @return the increment
     */
    private double getHBondInc(int atom, double bcharge) {
        double inc = 0;
        // hbtAIndex maps the atom to its HBT row, and column 11 holds the H-bond partner index or
        // -1. Example: bcharge = -0.1 with a +1 partner gives 49.64 * -0.1 + 8.02 = 3.056.
        if (HBT != null && HBT[hbtAIndex[atom]][11] != -1) {
            if (atomArray[HBT[hbtAIndex[atom]][11]].getCharge() == 1) {
                inc = 49.64 * bcharge + 8.02;
            } else {
                inc = 60.77 * bcharge + 9.18;
            }
        }
        return inc;
    }


    private double getRingResInc(int atom) {
        // Columns 0 and 3 of each row are checked. RRPairs must have at least as many rows as the
        // aromatic atom count.
        if (RRPairs != null) {
            int ac = getAromaticAtomCount();
            for (int i = 0; i < ac; i++) {
                if (RRPairs[i][0] == atom || RRPairs[i][3] == atom) {
                    return 2.2;
                }
            }
        }
        return 0;
    }

    private double addCHAcidInc(int nh, double pka) {
        double inc = 0;
        if (HBT != null) {
            int a = HBT[hbtAIndex[nh]][19];

            if (a != -1) {
                // The increment grows with the pKa it corrects: pka = 10 gives -(2.38 - 0.32) =
                // -2.06. Column 19 of the HBT row must not be -1.
                inc = -(0.238 * pka - 0.32);

            }
        }
        return inc;
    }

    private double addBetaPyrNInc(int nh) {
        if (HBT != null) {
            int a = HBT[hbtAIndex[nh]][10];
            if (a != -1 && atomArray[a].getCharge() == 1) {
                return 2.4;
            }
        }

        return 0;
    }

    private double getNHXIncrement(int atom) {
        // Any nitrogen neighbour gives -3 once, however many there are.
        for (int i = 0; i < cHtab[atom].length; i++) {
            int nb = cHtab[atom][i];
            if (nb >= MOLATOMS) {
                continue;
            }
            if (isNitrogen(nb)) {
                return -3.0;
            }
        }
        return 0;
    }


    /**
     * Return the increment for an N atom next to an aromatic carbon neighbour.
     *
     * @return the increment based on the hetero atoms in meta position
     */
    private double addMetaAzaCorr(int aAroma, int atom) {
        int hc = 0;
        for (int i = 0; i < cHtab[aAroma].length; i++) {
            int n = cHtab[aAroma][i];
            if (n == atom) {
                continue;
            }
            if (isArA(n)) {
                for (int j = 0; j < cHtab[n].length; j++) {
                    int nn = cHtab[n][j];
                    if (nn == n) {
                        continue;
                    }
                    if (isArA(nn)) {
                        if (!getSymbol(nn).equals("C")) {
                            hc++;
                        }
                    }
                }
            }
        }

        // Maps the count of non-carbon aromatic atoms found to an increment; a count of 0 returns
        // 0.
        if (hc == 1) return 3.2;
        if (hc == 2) return 4.2;
        if (hc > 2) return 5.;
        return hc;
    }


    /**
     * Calculates the heteroatom correction increment based on the near hetero atoms of the given aromatic carbon.
     *
     * @param aAroma The aromatic carbon.
     * @param atom   The aromatic nitrogen.
     * @return the increment required.
     */
    private double getHeteroCorrection(int aAroma, int atom, int aType) {
        int nCount = 0;
        int oCount = 0;
        int nhCount = 0;
        int nnCount = 0;
        int sCount = 0;

        // Only the first three neighbour entries are read, so aAroma must have at least three
        // entries in cHtab. The nitrogen being corrected is excluded from the counts.
        for (int i = 0; i < 3; i++) {
            int n = cHtab[aAroma][i];
            if (n != atom) {
                if (isNitrogen(n)) {
                    if (cHtab[n].length == 3 & atomArray[n].getCharge() != 1) {
                        nhCount++;
                    } else if (cHtab[n].length == 2 && atomArray[n].getCharge() == -1) {
                        nnCount++;
                    } else {
                        nCount++;
                    }
                } else if (getSymbol(n).equals("O")) {
                    oCount++;
                } else if (getSymbol(n).equals("S")) {
                    sCount++;
                }
            }
        }

        // Example for types 3 and 4: two plain nitrogens and no NH give |2 - 0| * 1.6 = 3.2.
        if (aType == 4 || aType == 3) {
            return Math.abs(nCount - nhCount) * 1.6;
        } else if (aType == 12) { // hydrazone
            double x = nnCount * -3.5;
            if (oCount != 0) {
                return x + Math.abs(nCount + oCount) * 1.2;
            }
            if (nCount != 0 || nhCount == 0) {
                return x + Math.abs(nCount - nhCount) * 1.6;
            }
            return x;
        } else if (aType == 11) { // oxime
            return Math.abs(nCount - nhCount + oCount + sCount) * 1.0;
        } else if (aType == 6) { // imin
            // Example: one plain nitrogen and nothing else gives |2| + 1.2 = 3.2; two or more of
            // one kind add only 0.5.
            double c = Math.abs(2 * nCount - nhCount + 2 * oCount + 2 * sCount) * 1.0;
            if (nCount == 1 || oCount == 1 || sCount == 1) {
                c += 1.2;
            } else if (nCount > 1 || oCount > 1 || sCount > 1) {
                c += 0.5;
            }
            return c;
        } else if (nCount + oCount == 2 || nhCount + oCount == 2) {
            return 1.5;
        }

        return 0;
    }


    /**
     * Sets deprotonation only when an atom of the largest ring found for this atom carries -1;
     * with no ring (index -1) it stays false.
     */
    private void setDeprotonationState(int atom) {
        deprotonation = false;
        int[] rInfo = findLargestRing(atom);

        if (rInfo[0] != -1) {
            int size = aAtoms[rInfo[0]].length;
            int rIndex = rInfo[0];
            for (int i = 0; i < size; i++) {
                if (atomArray[aAtoms[rIndex][i]].getCharge() == -1) {
                    deprotonation = true;
                }
            }
        }
    }


    private void setProtonationState() {
        protonation = false;
        // Stops at the first +1 atom that has a basic type; otherwise protonation stays false.
        for (int i = 0; !protonation & i < pkaAtomCount; i++) {
            int atom = pkaActiveAtoms[i];
            if (atomArray[atom].getCharge() == 1) {
                if (pkaBasicType[atom][0] != -1) {
                    protonation = true;
                }
            }
        }
    }


    /**
     * Returns the H-bond increment if the atom has a nitrogen neighbour with three neighbours.
     *
     * @param atom the atom
     * @return the increment
     */
    private double getHBondCorrection(int atom) {
        double HBondIncrement = 0;
        for (int i = 0; i < cHtab[atom].length; i++) {
            int nb = cHtab[atom][i];
            if (cHtab[nb].length == 3) {
                if (isNitrogen(nb)) {
                    // Assigned, not summed: with several matching neighbours the result is one
                    // increment from the last match.
                    HBondIncrement = -15.96 * Qsum[atom] + 0.4528 + 0.6;
                }
            }
        }
        return HBondIncrement;
    }

    private double getAlphaHBond(int atom) {
        for (int i = 0; i < cHtab[atom].length; i++) {
            int nb = cHtab[atom][i];
            // Requires a negative charge on the atom itself and an aromatic nitrogen neighbour.
            if (isNitrogen(nb) && isArA(nb) & Qsum[atom] < 0) {
                return 2.2;
            }
        }
        return 0;
    }

    /**
     * Calculates the base type dependent pKa value of a given atom.
     *
     * @param atom The atom to consider.
     * @return the pKa value.
     */
    private double getBpKa(int atom) {
        // Atoms or types with no matching branch keep NaN as their result.
        double pka = Double.NaN;

        // Reset on every call so these flags describe only the most recent atom.
        phosphine = false;
        araImine = false;

        getSymbol(atom);
        double charge = atomArray[atom].getCharge();
        int baseType;
        int subBaseType;
        int alphaAtom;
        int nitrogen;
        double bc;
        int hx = -1;

        // The type tables are built on the first call only and later calls reuse them. Base types
        // are set before acid types, and the acid/base count follows the acid types.
        if (!baseTypesAvailable) {
            setBasicAtoms();
            baseTypesAvailable = true;
        }

        if (!acidTypesAvailable) {
            setAcidTypes();
            acidTypesAvailable = true;
            setAcidBaseCount();
        }

        // only neutral atoms get a basic pKa
        if (charge == 0) {

            if (getSymbol(atom).equals("N")) {
                baseType = pkaBasicType[atom][0];
                subBaseType = pkaBasicType[atom][1];


                if (baseType == 200) {
                    setDeprotonationState(atom);

                    pka = -47.59 * Qsum[atom] - 17.26 * (getBondCharge2(atom) - Qsum[atom]) - 1.0 * getHBondCorrection(atom) - 5.97;
                    if (subBaseType == 20) {
                        pka += -1.9;
                    } else if (subBaseType == 10) {
                        pka += 0.52;
                    }

                    pka += getAzaInc(atom);
                    pka += cyanoInc[atom];
                } else if (baseType == 500 || baseType == 600) {
                    bc = getHeteroAtomCharge(atom);

                    if (pkaBasicType[atom][1] == 125) {
                        // Same as bc = 0.6503 * bc - 0.1; for example bc = -0.3 becomes -0.295.
                        bc += -0.3497 * bc - 0.1;
                    }
                    // Example: bc = -0.25 gives 26.825 - 22.207 = 4.618 before the H-bond and
                    // limit corrections.
                    pka = -107.30000000000001 * bc - 22.207;
                    pka += getHBond3(atom, bc);
                    // correction below the charge limit
                    if (bc < -0.2904) {
                        pka -= (-50.0 * bc - 14.52);
                    }
                    if (baseType == 600) {
                        // Type 600 reuses the type 500 line and rescales it, so 10 becomes 11.32.
                        pka = 0.83 * pka + 3.02;
                    }
                    pka += cyanoInc[atom];
                } else if (baseType == 0) {
                    pka = -14.227 * getBondCharge2(atom) - 0.3171 - 0.7;
                    // Base type 0 loses 5 units next to an aza position and 2.2 more for acid
                    // types 22 or 23.
                    if (aza[atom] != -1) {
                        pka -= 5.0;
                    }
                    int nha = this.pkaAcidType[atom][0];
                    if (nha == 22 || nha == 23) {
                        pka -= 2.2;
                    }
                } else if (baseType == 1000) {
                    pka = getAliphaticBasicpKa(atom);
                } else if (baseType == 5) {
                    pka = getAliphaticImidepKa(atom);
                } else if (baseType == 1) {
                    if (cHtab[atom].length == 2) {
                        araImine = true;
                    }
                    pka = getHeteroAnilinepKa(atom);
                } else if (baseType == 2) {
                    pka = getNHCOBasicpKa(atom);
                } else if (baseType == 3) {
                    pka = getGuaAmidinepKa(atom);
                } else if (baseType == 250) {
                    return Double.NaN;
                }

            } else if (getSymbol(atom).equals("C")) {
                baseType = pkaBasicType[atom][0];

                switch (baseType) {
                    case 101:
                        pka = -504.88 * Qsum[atom] - 22.23;
                        // upper limit
                        if (pka > 0.6) {
                            pka = 0.6;
                        }
                        break;
                }
            } else if (getSymbol(atom).equals("O")) {
                baseType = pkaBasicType[atom][0];
                subBaseType = pkaBasicType[atom][1];
                alphaAtom = pkaBasicType[atom][2];
                nitrogen = pkaBasicType[atom][3];
                int v[] = new int[4];

                switch (baseType) {
                    case 4000:
                        if (subBaseType == 100) { //enol
                            pka = -114.3 * Qsum[atom] - 13.26 * getBondCharge2(nitrogen) - 27.67;


                            break;
                        } else {
                            bc = getBondCharge11(nitrogen);
                            pka = -35.0 * (bc - Qsum[atom]);
                        }
                        break;
                    case 4100://alphaOcc
                        bc = getBondCharge11(nitrogen);

                        // Piecewise in the bond charge, with a much steeper slope for non-positive
                        // values.
                        if (bc > 0) {
                            pka = -3.96 * bc - 17.56;
                        } else {
                            pka = -46.0 * bc - 18.0;
                        }
                        break;
                    case 4200:
                        double r = getAvarageAromaticRingCharge(alphaAtom);
                        // Its return value is not used; the call is made before sphereSize is read
                        // on the next line.
                        getDelIsland(atom, 10);
                        pka = -10 - 12.5 * (0.15 * r + Qsum[atom]) - 0.2 * sphereSize;
                        break;
                    case 4300:
                        pka = -56.57 * Qsum[atom] - 24.287;

                        if (subBaseType == 300) {
                            double inc = 0;
                            bc = 0;
                            for (int i = 0; i < 4; i++) {
                                // Columns 11 down to 8 of the basic type row hold up to four atom
                                // indices, with -1 for none.
                                v[i] = pkaBasicType[atom][11 - i];

                                if (v[i] != -1) {
                                    bc += getBondCharge12(v[i]);
                                    bc += -Qsum[v[i]];
                                }

                            }

                            // Example: bc = 0.1 gives -0.725 + 2.75 = 2.025.
                            inc = -7.25 * bc + 2.75;
                            pka += inc;
                        }
                        break;
                    case 2000:
                        nitrogen = pkaBasicType[atom][3];
                        pka = -114.3 * Qsum[atom] - 13.26 * getBondCharge2(nitrogen) - 27.67;
                        break;

                    case 2500:
                        if (subBaseType == 100) {
                            // This subtype gets a fixed value and no charge dependence.
                            pka = -1.8;
                            break;
                        }

                        getAlcoholicAcidicpKa(atom);
                        pka = 0.4374 * getAlcoholicAcidicpKa(atom) - 9.3598;

                        break;

                    case 2600:
                        pka = -33.7 * Qsum[atom] - 15.6;
                        break;
                    case 2700:
                        pka = -6.76 * Qsum[atom] - 6.7;
                        break;
                    case 2800:
                        pka = -33.7 * Qsum[atom] - 15.6;
                        break;
                    case 2900:
                        pka = -33.7 * Qsum[atom] - 15.6;
                        break;
                    case 3000:
                        nitrogen = pkaBasicType[atom][3];
                        bc = getBondCharge11(nitrogen);
                        pka = -35.0 * (bc - Qsum[atom]);

                        double corr = setNitrosoCorrection(nitrogen, atom);
                        pka += corr;
                        break;
                }
            } else if (getSymbol(atom).equals("S")) {
                baseType = pkaBasicType[atom][0];
                nitrogen = pkaBasicType[atom][3];
                switch (baseType) {
                    case 4000:
                        if (aza[nitrogen] != -1) {
                            pka = -114.3 * Qsum[atom] - 13.26 * getBondCharge2(nitrogen) - 27.67;


                            break;
                        } else {
                            bc = getBondCharge11(nitrogen);
                            pka = -35.0 * (bc - Qsum[atom]);
                        }
                        break;
                    case 2000:
                        nitrogen = pkaBasicType[atom][3];
                        pka = -114.3 * Qsum[atom] - 13.26 * getBondCharge2(nitrogen) - 27.67;
                        break;
                    case 3000:
                        nitrogen = pkaBasicType[atom][3];
                        bc = getBondCharge11(nitrogen);
                        pka = -35.0 * (bc - Qsum[atom]);
                        break;
                    case 2900:
                    case 2500:
                    case 2600:
                    case 2800:
                    case 2700:
                        pka = -33.7 * Qsum[atom] - 15.6;
                        break;
                }

            } else if (getSymbol(atom).equals("P")) {
                baseType = pkaBasicType[atom][0];
                subBaseType = pkaBasicType[atom][1];

                // phosphine is set only for the phosphorus types handled here.
                if (baseType == 2000) {
                    phosphine = true;
                    pka = getAliphaticBasicpKa(atom);
                } else if (baseType == 1 && subBaseType < 900) {
                    phosphine = true;
                    pka = getHeteroAnilinepKa(atom);
                }

            }
        }

        return pka;
    }


    /**
     * Column 0 of a basic type row is the main base type and -1 means none.
     */
    protected int getBaseType(int atom) {
        return pkaBasicType[atom][0];
    }

    /**
     * Returns the increment of the first matching substituent in neighbour order, skipping the
     * oxygen itself; with no match it returns 0.
     */
    private double setNitrosoCorrection(int nit, int ox) {
        for (int i = 0; i < cHtab[nit].length; i++) {
            int nb = cHtab[nit][i];
            if (nb >= MOLATOMS) {
                continue;
            }
            if (nb == ox) {
                continue;
            }

            int t = pg.carboxy[nb];
            switch (t) {
                case 100:
                    return -3.5;
                case 1300:
                    return -3.5;
                case 400:
                    return -3.5;
                case 200:
                    return -2.5;
                case 1200:
                    return -2.0;
                case 800:
                    return -2.5;
                case 700:
                    return -2.0;
                case 600:
                    return -2.0;
                case 500:
                    return -2.0;
                case 2:
                    return -1.5;
                case 1:
                    return -2.5;
                case 300:
                    return -1.5;
            }
        }
        return 0;
    }

    private double getNHCOBasicpKa(int atom) {
        int subBaseType = pkaBasicType[atom][1];

        double s = getBondCharge10(atom);

        double pka = Double.NaN;

        // The threshold keeps Math.log on positive input. Natural log: s = 0.05 gives -1.4455 *
        // -2.996 - 8.27 = -3.94, and s = 0.009 gives about -1.46.
        if (s > 0.009) {
            pka = -1.4455 * Math.log(s) - 8.27;
        } else if (Qsum[atom] > 0) {
            // Quadratic in the charge; Qsum = 0.01 gives -0.0543 - 0.3808 + 0.42 = -0.015.
            pka = -543.48 * Qsum[atom] * Qsum[atom] - 38.08 * Qsum[atom] + 0.42;

            if (subBaseType == 201) {
                pka -= 1.4;
            }
        } else {
            pka = -5.38 * Qsum[atom] + 0.25 * setAtomSphere(atom, 4, 0.75) - 2.26;
            if (subBaseType == 201) {
                pka -= 1.4;
            }
        }

        // Every branch is capped at 5 before it is returned.
        if (pka > 5) {
            return 5;
        }

        return pka;
    }
    
    /**
     * Dispatches on the augmented atom type (column 3): 1 aliphatic amine, 2 vinylogue amine, 3
     * cyclohexylamine.
     */
    private double getAliphaticBasicpKa(int atom){
        int baseType = pkaBasicType[atom][0]; 
        int subBaseType  = pkaBasicType[atom][1]; 
        int commonAtom  = pkaBasicType[atom][2]; 
        int aat  = pkaBasicType[atom][3]; 
        int alphaAtom  = pkaBasicType[atom][4]; 
        int hx  = pkaBasicType[atom][5]; 
        int semiAraType  = pkaBasicType[atom][7]; 
        int fusedRing  = pkaBasicType[atom][9]; 
        int agDel  = pkaBasicType[atom][10];
  

        double pka = Double.NaN;
        double c,a;
        int t;

        // Aliphatic amine (e.g. methyl amins, pyrrolidine)
        if(aat==1){
            double inc=0;
            c = getBondCharge2_0(atom);
            a=0.72*setAtomSphere(atom,3,0.75) - 2.3;
            
            if (subBaseType==20 || subBaseType==25){// ch-pi pka: 17.190 * exp(-362.328*Qpi)-2.382
                inc = -26.42*Qpi[atom];
                inc += 3*getAlphaAminInc(atom);
                
                // pka is reassigned outright on the next statement.
                if(phosphine)pka += -4.5;
            }
                
            if(phosphine)pka = -9.98*c + a + inc - 5.6;
            else pka = -29.98*c + a + inc;
            
            // Subtype 44 takes a fixed -2 instead of the aza correction, never both.
            if (subBaseType==44)pka = pka + -2.0;
            else pka += addsAmineAzaCorrection(atom);
   
            pka += cyanoInc[atom];
            pka += addsGammaAmineCorrection(atom);
            t=  agDel;
            // Only codes 31 and 32 (guanidine alpha/beta) are penalised; code 33 adds nothing
            // here.
            if(t==31 || t==32)pka += -3;
            if(semiAraType == 100) pka += -2;
            
        }
        
       
        // Vinyloge-amine (e.g. anilinium(!))
        else if(aat==2){ 
            double inc = 0;
            if (subBaseType==20){
                double bc = 0;
                if(!phosphine){
                    double vi;
                    for(int i=0;i<6;i++){
                        // A row holds up to six atom indices; -1 marks an unused slot and is
                        // skipped.
                        vi = nVinilInfo[getNind(atom)][i];
                        if(vi==-1)continue;
                        bc += getBondCharge12((int)vi);
                        bc -=  Qsum[(int)vi];
                    }

                    // With bc = 0 this gives -6.22; with bc = -0.1 it gives 0.925 - 6.22 = -5.295.
                    inc = -9.25*bc - 6.22;
                }
                else inc =  - 2.31;
            

                if(semiAraType == 100) inc += -1.5; // demand, pentenyl-amin
            
            }
            else if (subBaseType==25){
                double bc = 0;
                if(!phosphine){
                    double vi;
                    for(int i=0;i<6;i++){
                        vi = nVinilInfo[getNind(atom)][i];
                        if(vi==-1)continue;
                        bc += getBondCharge12((int)vi);
                        bc -=  Qsum[(int)vi];
                    }
                    inc = -7.26*bc - 8.31;
                }
                else inc = - 4.31;
                if(semiAraType == 100)inc += -2.5;
            }
        
            // The phosphine variant differs only by the trailing -5.5.
            if(phosphine)pka = -41.44*getBondCharge2_0(atom)+ 20.98*Qsum[atom] + 0.64*setAtomSphere(atom,4,0.75) + 0.03 + inc -5.5;
            else pka = -41.44*getBondCharge2_0(atom)+ 20.98*Qsum[atom] + 0.64*setAtomSphere(atom,4,0.75) + 0.03 + inc ;

            pka += 0.95*getAlphaAminInc(atom);
            // For aromatic neighbour types 200 and 300 both the type-44 penalty and the aza
            // correction are skipped.
            if ( !(semiAraType==300 || semiAraType == 200) ){
                if(subBaseType==44) pka += -2;
                else pka += addsAmineAzaCorrection(atom);
            }

            pka += cyanoInc[atom];
            pka += addsGammaAmineCorrection(atom);
            t=  agDel;
            if(t==31 || t==32)pka += -3;  
                     
        }
        
        // Cyclohexilamine
        else if(aat==3){
            
            double inc = getBondCharge2_0(atom);

            double stericInc = getStericIncrement(atom);   
            
        // The fused-ring formula is used only when there is no aza partner, no steric increment
        // and no cyano increment.
        if(fusedRing!=-1 && aza[atom]==-1 && stericInc==0 && cyanoInc[atom]==0){
                    // 2.38 multiplies first, so the division by atomCount is floating-point;
                    // atomCount must be nonzero.
                    pka = -24.36*inc + 2.38*setAtomSphere(atom,6,0.75)/atomCount + 0.87; 
            }
        else{
                if(phosphine)pka = -40.67*inc + 0.96*setAtomSphere(atom,4,0.75) - 6.95;
                else{
                    if(isInRing[atom])pka = -40.67*inc + 0.96*setAtomSphere(atom,6,0.75) - 9.95;
                    else pka = -40.67*inc + 0.96*setAtomSphere(atom,4,0.75) - 9.95;
                }
        }

            
            if (subBaseType==20 ||subBaseType==25){
                pka += -15.05*Qpi[atom]+1.6; 
                // in tbd we still have a problem: if the carbon is alpha'/beta' to a carbo N/S, splitting can occur:
                // pka += 3.52 * exp(-224.2*Qpi)-1.25, which is -0.5 when no such effect is present
                if(phosphine) pka += -1.9;
            }

            if (hx!=-1){
                // Math.pow(2.718282, x) stands for e^x. With Qsum = -0.05 this adds 2.5*1.051 =
                // 2.63; the second branch at Qsum = -0.12 adds 0.0013*e^6.54, about 0.90. At Qsum
                // <= -0.16 nothing is added.
                if(Qsum[atom]> -0.10)pka += 2.5*Math.pow(2.718282,-Qsum[atom]);
                else if(Qsum[atom]> -0.16)pka +=  0.0013*Math.pow(2.718282,-54.497*Qsum[atom]);
            }

            pka += getAlphaAminInc(atom);
            pka += stericInc;
            if ( !(semiAraType==300 || semiAraType == 200) ){
                if(subBaseType==44) pka +=  -1;
                else pka += addsAmineAzaCorrection(atom);
            }
           
            pka += cyanoInc[atom];

            t=  agDel;
            if(t==31 || t==32)pka += -3; // demand 
            if(semiAraType == 100)pka += -2.5; // demand

            pka += addsGammaAmineCorrection(atom);
            pka += addsBetaAmineCorrection(atom);
                     
        }

        // Caps the estimate at 15. An aat other than 1, 2 or 3 leaves pka as NaN, and NaN fails
        // the comparison, so it is returned unchanged.
        if(pka > 15) return 15;
        else return pka;
        
    }

    /**
     * pka is assigned on every path, so the result is NaN only if an input term is NaN.
     */
    private double getAliphaticImidepKa(int atom){
        int baseType = pkaBasicType[atom][0]; 
        int subBaseType  = pkaBasicType[atom][1]; 
        int commonAtom  = pkaBasicType[atom][2]; 
        int aat  = pkaBasicType[atom][3]; 
        int alphaAtom  = pkaBasicType[atom][4]; 
        int hx  = pkaBasicType[atom][5]; 
        int semiAraType  = pkaBasicType[atom][7]; 
        int fusedRing  = pkaBasicType[atom][9]; 
        int agDel  = pkaBasicType[atom][10];
  

        double pka = Double.NaN;
        double c,iinc;

        c = getBondCharge2(atom);

        iinc=0;
        // iinc is near zero at the threshold (c = -0.288 gives about -0.005) and grows more
        // negative as c falls, e.g. c = -0.30 gives -0.246.
        if (c < -0.288) iinc = 20.12*c+5.79;
        

            // Carboxy code 1800 uses a weaker charge coefficient (-11.09) and a lower offset
            // (-9.18).
            if(pg.carboxy[atom]==1800){ // cytidine (?)
                pka = -11.09*c - 1.22*Qsum[atom] + 2.99*(setAtomSphere(atom,10,1.0)/atomCount) - 9.18 + iinc; 
            }
            else pka = -31.09*c - 1.22*Qsum[atom] + 2.99*(setAtomSphere(atom,10,1.0)/atomCount) - 5.18 + iinc; 
            
            if (aza[atom]!=-1){
               
                // The -3, -5 or -5.55 step depends on the aza partner's basic group code in column
                // 0.
                if(pkaBasicType[aza[atom]][0]==1)pka += -3;
                else if(pkaBasicType[aza[atom]][0]==1000)pka += -5;
                else pka += -5.55;
            }



            if(subBaseType==40){ //vinylogue pka: 16*c + 4.71
                pka += getVinilPathIncrement(atom);
            }
            else if(subBaseType==402){
                pka +=  getVinilPathBreakIncrement(atom);
            }
            else if (subBaseType==45){ 
                pka += 1.3;  
            }
            else if (subBaseType==50){
                pka += 1.1;
            }
            else if (subBaseType==51){
                pka += -2.1;
            }
            else if (subBaseType==60){
                pka += 0.0;
            }
            else if (subBaseType==11){
                pka += -4.5;
            }
    

            
            // hx codes follow column 5: 10 is OH, 20 is NH-NH.
            if (hx==10){
                pka += -2.2;
                // This is continuous at the threshold: c = -0.17 gives 6.8 - 6.8 = 0. c = -0.20
                // gives 8 - 6.8 = 1.2, which is subtracted.
                if(c<-0.17) pka -= -40*c - 6.8;
            }
            else if (hx==20){
                pka += -1;
            }
       
            pka += cyanoInc[atom];

        if(pka > 15) return 15;
        else return pka;
        
    }

    private double getGuaAmidinepKa(int atom){
        int baseType = pkaBasicType[atom][0]; 
        int subBaseType  = pkaBasicType[atom][1]; 
        int commonAtom  = pkaBasicType[atom][2]; 
        int aat  = pkaBasicType[atom][3]; 
        int alphaAtom  = pkaBasicType[atom][4]; 
        int hx  = pkaBasicType[atom][5]; 
        int semiAraType  = pkaBasicType[atom][7]; 
        int fusedRing  = pkaBasicType[atom][9]; 
        int agDel  = pkaBasicType[atom][10];
  

        double pka = Double.NaN;
        int t,sSize;

    
        if(subBaseType==11||subBaseType==1||subBaseType==51||subBaseType==55){
            getDelIsland(commonAtom,15);
            // sphereSize is read right after getDelIsland(commonAtom, 15), so that call has to
            // come first.
            sSize = sphereSize;
            pka =  -11.162*getBondCharge4(commonAtom) + 0.372*setAtomSphere(commonAtom,10,0.75) - 0.138*sSize + 3.71; 
            pka += setGuanidinAzaCorrection(aza[atom]);
            

            if (hx!=-1){
                // Only the Qsum term depends on isCommonHetero; the -3.26 below is applied
                // whenever hx is set.
                if(isCommonHetero(commonAtom)) pka += -11.26*Qsum[commonAtom]*3;
                        pka -=3.26;
            }
            if ( aza[atom] !=-1 ){
                       // When the partner's basic group code is 1, this adds back part of the aza
                       // correction above.
                       if(pkaBasicType[aza[atom]][0]==1)pka += 1.5;// compensate
            }

            if(subBaseType==11) pka += -3.5; // metformin
            else if(subBaseType==51) pka += -1.5;
            else if(subBaseType==55) pka += -2;// linagliptine
            else pka += cyanoInc[atom];// to decrease the pkas, as cyanoamide is usually not very basic

            
        }
        else if(subBaseType==12||subBaseType==14||subBaseType==17||subBaseType==18 ){ // guanidine type
            
            getDelIsland(commonAtom,15);
            sSize = sphereSize;
            pka = -11.162*getBondCharge4(commonAtom) + 0.372*setAtomSphere(commonAtom,10,0.75) - 0.138*sSize + 3.71;
            pka += setGuanidinAzaCorrection(aza[atom]);
            
            if(subBaseType==14)pka += -1.2;
            if(subBaseType==17)pka += -1.7;
            if(subBaseType==18)pka += -4;


            if (hx!=-1)pka -=3.26;

            pka += cyanoInc[atom];
            
        }
        else if(subBaseType==127||subBaseType==128){ // guanylhydrazon  (C=NNH-(C?(=NH)NH2)
            if(subBaseType==128){
                getDelIsland(commonAtom,15);
                sSize = sphereSize;
                pka = -11.162*getBondCharge4(commonAtom) + 0.372*setAtomSphere(commonAtom,10,0.75) - 0.138*sSize + 3.71;
                pka += -2;
            }
            else if(subBaseType==127){
                // Column 11 supplies the index of the four-atom amidine fragment centre.
                pka = -38.52*getBondCharge2(atom) + 9.5*(setAtomSphere(commonAtom,4,0.75)/atomCount) + 3.2*getBondCharge2(pkaBasicType[atom][11]) - 7.6; 
                pka += -2;
            }
            

            pka += setAmidinAzaCorrection(aza[atom]);
            if (hx!=-1){
                        pka -=3.26;
            }
            pka += cyanoInc[atom];
           
        }
        else if(subBaseType==125||subBaseType==126){ //oxamidine, dicyandiamide, guanidine mol. group

            if(subBaseType==126){
                getDelIsland(commonAtom,15);
                sSize = sphereSize;
                pka = -11.162*getBondCharge4(commonAtom) + 0.372*setAtomSphere(commonAtom,10,0.75) - 0.138*sSize + 3.71; 
                pka += -5.5; 
            }
            else if(subBaseType==125){
                pka = -38.52*getBondCharge2(atom) + 9.5*(setAtomSphere(commonAtom,4,0.75)/atomCount) + 3.2*getBondCharge2(pkaBasicType[atom][11]) - 7.6;
                pka += -5.5; 
            }
            
            pka += setAmidinAzaCorrection(aza[atom]);
            if (hx!=-1){
                        pka -=3.26;
            }
            pka += cyanoInc[atom];
            

        }
        else if(subBaseType==72||subBaseType==75){ // T,(C1 subst)
            pka = -31.09*getBondCharge2(atom) - 1.22*Qsum[atom] + 2.99*(setAtomSphere(atom,10,1.0)/atomCount) - 5.18; 
            if (subBaseType==75)pka += -4.7; 

            pka += setAmidinAzaCorrection(aza[atom]);
            if (hx!=-1) pka -=3.26;
            pka += cyanoInc[atom];

            
        }
        else if(subBaseType==2||subBaseType==130||subBaseType==22){ // (=NH) group, T, usually =CH-N<
            // This branch builds the island with depth 2 rather than 15, to match the 2-sphere
            // coefficients below.
            getDelIsland(commonAtom,2);
            sSize = sphereSize;
            pka = -22.08*getBondCharge4(commonAtom) + 0.625*setAtomSphere(commonAtom,2,0.75) - 0.49*sSize - 0.068;

                t = isAmidinImide(commonAtom,atom);
                if(t!=-1){
                    // Only codes 1 to 5 change pka; -1 or any other value leaves it as is, and
                    // case 5 adds 0.
                    switch (t) {
                        case 1:
                            pka += -3.5;// imidazole deriv
                            break;
                        case 2:
                            pka += -2.5;// pyd 0 isocyclic
                            break;
                        case 3:
                            pka += -1.5;// pyrimidine
                            break;
                        case 4:
                            pka += 2.4;
                            break;
                        case 5:
                            pka += 0;// pyridine
                            break;
                    }
                }

                if(subBaseType==130)pka += -2;
                

                pka += setAmidinAzaCorrection(aza[atom]);
                if (hx!=-1) pka -=3.26;
                pka += cyanoInc[atom];

           
        }
        else if(subBaseType==120||subBaseType==121||subBaseType==122||subBaseType==135||subBaseType==136){ // guanidino group, amidine group with OH[acid] substituent on the common atom

            if (subBaseType==120 || subBaseType==121){
                        pka = -38.52*getBondCharge2(atom) + 9.5*(setAtomSphere(commonAtom,4,0.75)/atomCount) + 3.2*getBondCharge2(pkaBasicType[atom][11]) - 7.6; 
                        if(subBaseType==121)pka += -1.5;
            }
            else if (subBaseType==136 || subBaseType==135){
                pka = -38.52*getBondCharge2(atom) + 9.5*(setAtomSphere(commonAtom,4,0.75)/atomCount) + 3.2*getBondCharge2(pkaBasicType[atom][11]) - 7.6;
                if(subBaseType==136)pka += -2;
                else pka += -3.5;
            }
            else if (subBaseType==122){
                getDelIsland(commonAtom,15);
                sSize = sphereSize;
                pka = -11.162*getBondCharge4(commonAtom) + 0.372*setAtomSphere(commonAtom,10,0.75) - 0.138*sSize + 3.71;
            }

            pka += setAmidinAzaCorrection(aza[atom]);
            if (hx!=-1)pka -= 3.26;
            pka += cyanoInc[atom];
              
        }
        // A subBaseType outside every branch above returns NaN, because NaN is never greater than
        // 15.
        if(pka > 15) return 15;
        else return pka;   
    }

    private double getHeteroAnilinepKa(int atom){
        int baseType = pkaBasicType[atom][0]; 
        int subBaseType  = pkaBasicType[atom][1]; 
        int commonAtom  = pkaBasicType[atom][2]; 
        int aat  = pkaBasicType[atom][3]; 
        int alphaAtom  = pkaBasicType[atom][4]; 
        int hx  = pkaBasicType[atom][5]; 
        int semiAraType  = pkaBasicType[atom][7]; 
        int fusedRing  = pkaBasicType[atom][9]; 
        int agDel  = pkaBasicType[atom][10];
  

        double pka = Double.NaN;
        double c;
        int t;

        c = getBondCharge2(atom);

        if(subBaseType==11){  // Hetero aniline (e.g. aminopyridine (!))
            // The araImine, phosphine and carboxy-1820 cases share one formula; only the remaining
            // case uses -61.05 and +2.69601.
            if(araImine) pka =  -51.05*c - 26.24*Qpi[atom] + 59.61677*Qsum[atom]  - 2.69601;
            else if(phosphine) pka =  -51.05*c - 26.24*Qpi[atom] + 59.61677*Qsum[atom]  - 2.69601;
            else if (pg.carboxy[atom]==1820) pka =  -51.05*c - 26.24*Qpi[atom] + 59.61677*Qsum[atom]  - 2.69601;
            else pka =  -61.05*c - 26.24*Qpi[atom] + 59.61677*Qsum[atom]  + 2.69601;
            // The diphenyl penalty applies only to vinylogue-type centres (aat == 2).
            if ( aat==2 && isDiPhenyl(atom) )pka += -1.5;
        }

        else if(subBaseType==901||subBaseType==244){ // pyrrole-like,indole

            pka = -31.09*getBondCharge2(atom) - 1.22*Qsum[atom] + 2.99*(setAtomSphere(commonAtom,4,0.75)/atomCount) - 6.58; 
            if(aza[atom]!=-1){
                // Partner corrections apply only when the aza partner's carboxy code is -1. isArA
                // is tested first, so an aromatic partner takes -2.9 before its subtype is looked
                // at.
                t=  pg.carboxy[aza[atom]];
                if(t==-1){
                    if(isArA(aza[atom]))pka += -2.9;// typical indole 
                    else if(pkaBasicType[aza[atom]][1]==901)pka += -2.9; // pyrrole+pyrrole
                    else if(pkaBasicType[aza[atom]][1]==1000)pka += 0.45;   // pyrrole + Pyridine
                }
                    
            }
            // Subtype 244 is shifted +1.5 on top of the shared 901 formula.
            if (subBaseType==244) pka += 1.5;

            if ( aat==2 && isDiPhenyl(atom)) pka += -1.5;

        }

        else if(subBaseType==902){ // -1 diazole  (pyrazole), R types here and above, pka: -34.95*c - 0.49*Qsum+ 2.65*(setAtomSphere(commonAtom,4,0.75)/atomCount) - 6.63, 
      
            pka = -87.56*Qsum[atom] - 22.28*getBondCharge7(commonAtom,atom) - 14.85; 

        }

        else if(subBaseType==903){ // S-type, 

            // Subtypes 903, 904 and 905 share the Qsum slope. 904 uses offset -23.207 and weight
            // 0.8, and 905 is 904 minus 2.8.
            pka = -107.30000000000001*Qsum[atom] -23.6;
            pka += 0.78*getAliphaticPolInc(atom,4,0.75);

        }
        else if(subBaseType==904){
            pka = -107.30000000000001*Qsum[atom] -23.207;
            pka += 0.8*getAliphaticPolInc(atom,4,0.75);

        }
        else if(subBaseType==905){ 
            pka = -107.30000000000001*Qsum[atom] -23.207;
            pka += 0.8*getAliphaticPolInc(atom,4,0.75);
            pka += -2.8;
        }

        else{ //anilin pka = -61.05*c - Qpi - 1.67*Qsum  + 2.69601
            // Any subtype not listed above falls back to the plain aniline estimate.
            pka = getAnilinepKa(atom);
            if ( aat==2 && isDiPhenyl(atom) )pka += -1.5;
        }

        if(pka > 15) return 15;
        else return pka;   
    }

	private double getAnilinepKa(int atom) {

		int baseType    =  pkaBasicType[atom][0];
		int subBaseType =  pkaBasicType[atom][1];
		int commonAtom  =  pkaBasicType[atom][2];
		int aat         =  pkaBasicType[atom][3];

		int alphaAtom   =  pkaBasicType[atom][4];
		int hx          =  pkaBasicType[atom][5];
		int semiAraType =  pkaBasicType[atom][7];
		int fusedRing   =  pkaBasicType[atom][9];
		int agDel       =  pkaBasicType[atom][10];

		double pka = Double.NaN;

        if (aat == 1) {
            // For primary amines (aat 1) only, the sphere term is divided by atomCount, so it
            // scales with molecule size.
            pka   = -98.068*getBondCharge2(atom) - 306.723*Qsum[atom] + 703.057*Qpi[atom] + 0.912*(setAtomSphere(atom,10,1)/atomCount) - 166.93;
            pka   = pka + addsAminCorrection(atom, 1);
            pka   = pka + cyanoInc[atom];

        }
        else if (aat == 2) {

            if (subBaseType ==  16 || subBaseType == 17) {
                pka   = -40.67*getBondCharge2(atom) + 0.96*setAtomSphere(atom,4,0.75) - 9.95;
                pka   = pka + (subBaseType == 16 ? 3.5 : 0.5);
            }
			else  if (subBaseType ==  15) {
               pka   = -40.67*getBondCharge2(atom) + 0.96*setAtomSphere(atom,4,0.75) - 9.95;
               pka   = pka + (-15.05*Qpi[atom]);
               pka   = pka + addsAminCorrection(atom, 2);
               pka   = pka + cyanoInc[atom];

             }
             else {

               if (phosphine) {
                     pka   = -3.34*getBondCharge6(atom) - 25.64*getAromaticPiBondCharge(atom) + 0.28*getAliphaticPolInc(atom, 10, 0.75) - 2.0;

               } else {
                     pka   = -3.34*getBondCharge6(atom) - 45.64*getAromaticPiBondCharge(atom) + 0.28*getAliphaticPolInc(atom, 10, 0.75) + 7.73;

               }
               pka = pka + getBetaCorrection(atom);
               pka   = pka + addsAminCorrection(atom, 2);
               pka   = pka + cyanoInc[atom];
             }

        }
        else if (aat == 3) {


            if (subBaseType ==  16 || subBaseType == 17) {
                pka   = -40.67*getBondCharge2(atom) + 0.96*setAtomSphere(atom,4,0.75) - 9.95;
                pka   = pka + (subBaseType == 16 ? 2.5 : -0.5);
            }
			else if (subBaseType ==  15) {
               if (phosphine) {
                 pka   = -20.67*getBondCharge2(atom) + 0.96*setAtomSphere(atom,4,0.75) - 10.95;
               } else {
                 pka   = -40.67*getBondCharge2(atom) + 0.96*setAtomSphere(atom,4,0.75) - 9.95;
                 pka   = pka + (-15.05*Qpi[atom]);
               }
               pka   = pka + addsAminCorrection(atom, 3);
               pka   = pka + cyanoInc[atom];
             }
             else {
               if (subBaseType ==  155) {

                  if (phosphine) {
                    pka   = -40.8*getBondCharge6(atom) + 19.36*getAromaticPiBondCharge(atom) + 0.76*getAliphaticPolInc(atom, 10, 0.75) - 9.3 ;

                  } else {
                    pka   = -88.8*getBondCharge6(atom) + 19.36*getAromaticPiBondCharge(atom) + 0.76*getAliphaticPolInc(atom, 10, 0.75) - 9.3 ;
                  }
               } else if (subBaseType == 144) {
                   if (phosphine)
                     pka   = -30.8*getBondCharge6(atom) + 19.36*getAromaticPiBondCharge(atom) - 10 ;
                   else
                     pka   = -88.8*getBondCharge6(atom) + 19.36*getAromaticPiBondCharge(atom) - 10 ;

               } else {
                  if (phosphine) {
                    pka   = -40.67*getBondCharge2(atom) + 0.96*setAtomSphere(atom,4,0.75) - 7.95;
                  } else {
                    pka   = -40.67*getBondCharge2(atom) + 0.96*setAtomSphere(atom,4,0.75) - 9.95;
                  }
               }

               pka = pka + addsGammaAmineCorrection2(atom);
               pka = pka + getBetaCorrection(atom);
               pka   = pka + addsAminCorrection(atom, 3);
               pka   = pka + cyanoInc[atom];
            }
        }

        // The result is capped at 17. A NaN from an aat other than 1, 2 or 3 fails the comparison
        // and is returned unchanged.
        if (pka > 17) return 17;
		else return pka;
    }

    private boolean isDiPhenyl(int a) {
        int c = 0;
        for (int i = 0; i < cHtab[a].length; i++) {
            int nb = cHtab[a][i];
            if (nb < MOLATOMS && isArA(nb)) c++;
        }
        // This is true only for exactly two aromatic neighbours. Three or more give false.
        if (c == 2) return true;
        else  return false;
    }

  	private boolean isCommonHetero(int c) {

        // Any non-carbon atom counts, hydrogen included.
        if (!getSymbol(c).equals("C")) return true;
		else return false;
    }

  	private int isAmidinImide(int common, int amidineN) {

        int guanidine = 1;
        int amidine   = 2;
        int imide     = 3;
        int vinilImi  = 5;

        // Only the first neighbour of common with base type 3 or 5 (other than amidineN) decides
        // the result, so the order of cHtab matters.
        for (int i = 0; i < cHtab[common].length; i++) {
            int nb = cHtab[common][i];

            if (nb < MOLATOMS) {

                if (pkaBasicType[nb][0] == 3 && nb != amidineN) {
                        int st = pkaBasicType[nb][1];

                        if (st == 1 || st == 12 || st == 14) return guanidine;
                        else return amidine;

                } else if (pkaBasicType[nb][0] == 5 && nb != amidineN) {

                       if (pkaBasicType[nb][1] == 40) return vinilImi;
                       else return imide;
                }
            }
        }

        // This is reached only when common has no such neighbour. It returns 4 if an atom two
        // bonds from amidineN, not via common, has base type 5. Otherwise it returns -1.
        for (int i = 0; i < cHtab[amidineN].length; i++) {

             int nb = cHtab[amidineN][i];

             if (nb < MOLATOMS && nb != common) {

                 for (int j = 0; j < cHtab[nb].length; j++) {
                       int nnb = cHtab[nb][j];

                       if (nnb < MOLATOMS && pkaBasicType[nnb][0] == 5 && nnb !=  amidineN) return 4;
                 }
             }
        }

        return -1;

  }

  private double getVinilPathBreakIncrement(int atom) {
        int ind = getNind(atom);

        if (ind == -1) return 0;
        double sum = 0;

        for (int i = 0; i < 12; i++) {
            int nb = vinilPath[ind][i];

            if (nb != -1) {
                sum = sum + getVinilBreakerInc(nb);
            }
        }
        // The cubic is applied only to a nonzero sum, so a path with no breakers yields 0 rather
        // than the constant -0.09189. For example, a sum of 1 gives
        // 0.00022+0.02598+1.04816-0.09189 = 0.98247.
        if (sum!= 0) sum = 0.00022*Math.pow(sum,3)+ 0.02598*Math.pow(sum,2) + 1.04816*sum - 0.09189;

        return sum;
  }

  private double getVinilPathIncrement(int atom) {
        double sum = 0;
        boolean addedYet = false;
        int ind = getNind(atom);

        if (ind == -1) return 0;

        for (int i = 0; i < 12; i++) {
          int nb = vinilPath[ind][i];

          if (nb != -1 && pkaBasicType[nb][0] != -1) {
            // A positive charge is tested before the base type, so a charged path atom always
            // costs 1.5 or 2.5 whatever its type. Without mpk0 it costs 1.5.
            if (atomArray[nb].getCharge() == 1) {
			    if (mpk0 != null) {
                    if (mpk0[nb] > 3) {
                        sum = sum - 2.5;
                    } else {
					    sum = sum - 1.5;
					}
				}
                else sum = sum - 1.5;
            }
            else if (pkaBasicType[nb][0] == 3)
                sum = sum - 2.5;

			else if (pkaBasicType[nb][0] == 1000) {
                // addedYet lets only the first qualifying atom in path order add its +4 or +2
                // bonus. Later ones on the same path add nothing.
                if (pkaBasicType[nb][10] != 31 && pkaBasicType[nb][10] != 32 && !addedYet) {
                    sum = sum + 4;
                    addedYet = true;
                }
            }
			else if (pkaBasicType[nb][0] == 1 && !addedYet) {
				if (pkaBasicType[nb][1] == 15) {
					sum = sum + 4;
					addedYet = true;
				}
				else if (pkaBasicType[nb][1] == 155) {
					sum = sum + 2;
					addedYet = true;
				}
	        }
          }
        }

        return sum;

  }

  private double setAmidinAzaCorrection(int azaAtom) {

        // An azaAtom of -1 means there is no aza atom and no correction.
        if (azaAtom != -1) {
          int t = pg.carboxy[azaAtom];

          if (t == 200 || t == 600 || t == 500) return -6.5;
          else return -3;

        } else return 0;

  }

  private double setGuanidinAzaCorrection(int azaAtom) {

        if (azaAtom != -1) {

           // Group types 10 and 12 take precedence over the carboxy code.
           if (pg.groupType[azaAtom] == 10 || pg.groupType[azaAtom] == 12) return -4;

           else {

              if (pg.carboxy[azaAtom] == 200 || pg.carboxy[azaAtom] == 600) return -7;
              else return -2;

           }

        } else return 0;
  }


  private double addsGammaAmineCorrection(int atom) {
		double sum = 0;

		if (HBT == null || HBT[hbtAIndex[atom]][23] == -1) return  sum;
		// This must run before the loop, which reads sphere, sphereSize and dist. Atoms at
		// distance 4 count only when charged (-1). Those at distance 3 cost 0.6 if charged and 0.4
		// otherwise.
		getAtomDistances(atom, 4);

		for (int i = 0; i < sphereSize; i++) {
        	int a = sphere[i];

        	if (dist[a] == 4 && (pkaBasicType[a][0] == 1000 || pkaBasicType[a][0] == 5) && atomArray[a].getCharge() == 1) {
            	sum--;
        	} else  if (dist[a] == 3 && (pkaBasicType[a][0] == 1000 || pkaBasicType[a][0] == 5)) {
            	if (atomArray[a].getCharge() == 1) sum = sum-0.6;
            	else sum = sum - 0.4;
        	}
      	}
		return sum;
   }


  private double addsGammaAmineCorrection2(int atom) {
		double sum = 0;

		if (HBT == null || HBT[hbtAIndex[atom]][23] == -1) return  sum;
		// Unlike addsGammaAmineCorrection, only distance 4 is scored: -1 for a charged atom and
		// -0.5 for a neutral one.
		getAtomDistances(atom, 4);

		for (int i = 0; i < sphereSize; i++) {

			int a = sphere[i];

			if (dist[a] == 4 && (pkaBasicType[a][0] == 1000 || pkaBasicType[a][0] == 5)) {

				if (atomArray[a].getCharge() == 1) sum--;
				else sum = sum - 0.5;

        	}
		}

		return sum;
  }

  private double addsBetaAmineCorrection(int atom) {
        double sum = 0;

        if (HBT== null || HBT[hbtAIndex[atom]][27] == -1)
          return sum;
        // Only positively charged type-1000 atoms exactly three bonds away count, at -1 each.
        getAtomDistances(atom, 3);

        for (int i = 0; i < sphereSize; i++) {

          int a = sphere[i];

          if (dist[a] == 3 && pkaBasicType[a][0] == 1000 && atomArray[a].getCharge() == 1) {
                sum--;
          }
        }

        return sum;
  }

  /*
  When the amine type is 3 and the aza group type is 500
  no aza correction is applied, otherwise the aza correction is -1.8.
  */
  private double addsAmineAzaCorrection(int atom) {

      // The neighbour codes from isAzaAza take priority. The aza atom's own base type is consulted
      // only when no neighbour carries one of those codes.
      if (aza[atom] != -1 ) {

         int a = aza[atom];
         int t = isAzaAza(atom);

         if (t != -1) {

            if (pkaBasicType[atom][3] == 3)
            {
              if( t == 500)
                return 0;

              return -1.8;
            }

			if (pkaBasicType[atom][3] == 2 && t == 500)
                return (-4.3);

              return -3.3;

         } else if(pkaBasicType[a][0] == 1000 && pkaBasicType[a][3] < 4) {

            if (pkaBasicType[a][10] == 31 || pkaBasicType[a][10] == 32) return -1.2;
            if (isAzaAza(a) != -1)  return -2.5;
            return -2.5;

         } else if (pkaBasicType[a][0] >= 0) {

            if (pkaBasicType[a][1] == 11) {
               return -2.5;
            } else if (atomArray[a].getCharge() == 1) {
               return -1;
            } else  {
               return -2;
            }
         }
      }

      return 0;

  }

  private int isAzaAza(int atom) {
        int z = -1;

        for (int i = 0; i < cHtab[atom].length; i++) {
            int nb = cHtab[atom][i];

            if (nb < MOLATOMS) {
                z = pg.carboxy[nb];

                // This returns the code of the first matching neighbour in adjacency order.
                // Neighbour indices at or above MOLATOMS are skipped.
                if (z == 200 || z == 600 || z == 700 || z == 800 || z == 500) return z;
            }

        }

        return -1;
  }

  private double addsAminCorrection(int atom, int aOrder){
		double sum = 0;

        // Without HBT no amine correction is made and 0 is returned.
        if (HBT != null) {

			if (HBT[hbtAIndex[atom]][12] != -1) sum = sum - 1.2;
			if (HBT[hbtAIndex[atom]][13] != -1) sum = sum + 0.8;
			if (HBT[hbtAIndex[atom]][5] != -1) sum = sum + getAlphaAminInc(atom);

			// correction depends on the amine order (primary / secondary)
			if (HBT[hbtAIndex[atom]][22] != -1)
			{
				if(aOrder == 1)
					sum = sum - 0.6*(HBT[hbtAIndex[atom]][22]+1);
				else if(aOrder == 2)
					sum = sum - 0.6;
			}

		}


        return sum;
	}

	private double getBetaCorrection(int atom) {
        double sum = 0;

        for (int i = 0; i < cHtab[atom].length; i++) {

            // Only non-hydrogen, non-aromatic neighbours with positive Qsum contribute. For
            // example, Qsum 0.01 adds -36.5*0.01+0.125 = -0.24.
            if (!getSymbol(cHtab[atom][i]).equals("H") && Qsum[cHtab[atom][i]] > 0 && !isArA(cHtab[atom][i]))  sum = sum + (-36.5*Qsum[cHtab[atom][i]] + 0.125);
        }
        return sum;
  }

  private double getStericIncrement(int atom) {

      // An atom is marked strained when HBT column 4 holds its own index. isStrained uses the same
      // test.
      if (HBT != null && HBT[hbtAIndex[atom]][4] == atom) return -1.2;

      return 0;
  }

  protected boolean isStrained(int atomInd) {

      if (HBT != null && HBT[hbtAIndex[atomInd]][4] == atomInd) return true;

      return false;
  }

  private double getHeteroIncrement(int atom) {

            double hInc = 0;

            for (int i = 0; i < cHtab[atom].length; i++) {
                int nb = cHtab[atom][i];

                String symb = getSymbol(cHtab[atom][i]);

                boolean buG;
                buG = symb.equals("C");
                boolean buH;
                buH = symb.equals("H");
                // bu is 1 only when the neighbour is neither C nor H, so just heteroatom charges
                // are summed.
                int bu = ((buG  ? 0 : 1) & (buH  ? 0 : 1));

                if (bu != 0) {
                    hInc = hInc + Qsum[nb];
                }
            }

            return hInc;
      }

      private double getHeteroAtomCharge(int atom) {
         double sum = Qsum[atom];

         for (int i = 0; i < cHtab[atom].length; i++) {
            int nb = cHtab[atom][i];
            int vs = getValenceState(nb);

            if (isNitrogen(nb)) {

               // Nitrogens in valence state 9 add nothing. State 12 adds 0.4259*Qsum+0.0747, and
               // any other state adds 0.25*Qsum.
               if (vs != 9) {

                 if (vs == 12) sum = sum + 0.4259*Qsum[nb] + 0.0747;
                 else sum = sum + 0.25*Qsum[nb];

               }
            }

         }

         return sum;
      }

    private int getBondType(int bondIndex) {
      // A negative bond index yields -1 without touching mol.
      if (bondIndex < 0) return -1;
      return mol.getBond(bondIndex).getType();
    }

	private void getHaloAcidDelocState(int atom, int aType) {
        pkaAcidType[atom][5] = aType;
        String symb = getSymbol(atom);
        if (symb.equals("F")) pkaAcidType[atom][0] = 1;
        else if (symb.equals("Cl")) pkaAcidType[atom][0] = 2;
        else if (symb.equals("Br")) pkaAcidType[atom][0] = 3;
        else if (symb.equals("I")) pkaAcidType[atom][0] = 4;
    }

    private int getHeteroAtomCount() {
        int c = 0;

        // This reads the sphere and dist left by the last getAtomDistances call. It counts
        // non-carbon atoms within four bonds that are aromatic or have sAra 1.
        for (int i = 0; i < sphereSize; i++) {
            int a = sphere[i];
            int d = dist[a];

            if (d <= 4) {
                if (isArA(a)) {
                    if (!getSymbol(a).equals("C")) c++;

                } else if (sAra[a] == 1) {

                    if (!getSymbol(a).equals("C")) c++;
                }
            }
        }

        return c;
    }

    // Classifies the acidic group at atom from its alpha neighbour and an aromatic beta neighbour, if any.
    private boolean getOHAcidDelocState(int atom, int aType){
		// Slots written here: 0 type code, 1 aromatic alpha neighbour, 2 aromatic beta atom, 3
		// alpha atom again, 4 beta atom, 5 aType, 6 charged multiply bonded neighbour, 7 subtype,
		// 8 alpha atom, 9 heteroatom count, 10 ring value. Slots this method does not reach keep
		// their previous values.
		pkaAcidType[atom][5] = aType;
		int i, j, sizenb;
        int alphaAtom  = -1, betaAtom = -1, nit = -1;
        int vinbeta = -1;
        int nb = -1, nnb = -1, size = -1, aromaBeta = -1;
        boolean betaAromRoot = false;
		// The scan stops once an aromatic beta atom is found, so the first such path wins.
		for (i = 0, size = cHtab[atom].length; i < size & !betaAromRoot; i++) {
		    nb = cHtab[atom][i];

		    sizenb = cHtab[nb].length;

		    // A terminal neighbour is never searched further. Hydrogens and indices above MOLATOMS
		    // are dropped, and any other terminal atom only becomes the alpha candidate.
		    if (sizenb == 1) {
                if(nb > MOLATOMS){
                   sizenb = 0;
                } else {
                	if(getSymbol(nb).equals("H")) {
                		sizenb = 0;
                	} else{
                		alphaAtom = nb;
                		sizenb = 0;
                	}
                }

            } else {
		        alphaAtom = nb;
		    }
		    // An aromatic alpha neighbour ends classification here. The type is 37 for a cationic
		    // heteroatom, 38 for a neutral one and 0 for carbon. Slots 2, 3, 4, 6 and 8 are not
		    // written on this path.
		    if(isArA(nb)){
		    	aromaBeta = nb;
		    	if(!getSymbol(nb).equals("C")){
		    		if(atomArray[nb].getCharge() == 1){
		    			pkaAcidType[atom][0] = 37;
		    		}
		    		else {
		    			pkaAcidType[atom][0] = 38;
		    		}
		    	} if(getSymbol(nb).equals("C")) {
		    		pkaAcidType[atom][0] = 0;
	    		}
                pkaAcidType[atom][1] = aromaBeta;
                int[] rInfo = findLargestRing(aromaBeta);
                pkaAcidType[atom][10] = rInfo[0];
		        int h = 0;
        		if(rInfo[1] == 1){
        		    pkaAcidType[atom][7] = 10;
        		    h = getHeteroAtomCount();
        		    pkaAcidType[atom][9] = h;
        		}

		    	return true;
		    }
            for (j = 0; j < sizenb & !betaAromRoot; j++) {
		    		nnb = cHtab[nb][j];
		    		if(isArA(nnb)){
		    			alphaAtom = nb;
		    	        betaAromRoot = true; aromaBeta = cHtab[nb][j]; pkaAcidType[atom][2] = aromaBeta;
		    		}
		    }
		}
        String alphaAtomSymb;
		// With no alpha atom, the symbol "H" drives the rules below and index 0 keeps the array
		// reads in range. Slot 8 then holds 0.
		if(alphaAtom == -1){
		   alphaAtomSymb = "H";
		   alphaAtom = 0;
		} else {
			alphaAtomSymb = getSymbol(alphaAtom);
		}
		pkaAcidType[atom][8] = alphaAtom;
        sizenb    = cHtab[alphaAtom].length;
		int bondOrder = 0, os = 0, scount = 0;
		int obondcount = 0, ketoGroup = 0, hydGroup = 0, shydGroup = 0;
		boolean vinil = false;
		int betaAtom2 = -1;
		boolean pCharge = false;
		for (i = 0; i < sizenb; i++) {
		    nnb = cHtab[alphaAtom][i];
		    if (nnb != atom & nnb < MOLATOMS) {
		        String symb;
                bondOrder = getBondType(bHtab[nnb][alphaAtom]);
                // Bond types 2 and 3 count as multiple bonds. To S or O they raise ketoGroup; to
                // anything else they set vinil, with vinbeta holding the last such neighbour.
                if (bondOrder > 1 & bondOrder < 4) {
					symb = getSymbol(nnb);
					if (pg.chargeState[nnb] == 900) 	{ pCharge = true; pkaAcidType[atom][6] = nnb;  }
					if(symb.equals("S")) { ketoGroup++; scount++; }
					else if(symb.equals("O")) { ketoGroup++; obondcount++; }
					else {vinil = true; vinbeta = nnb;}
				} else if (bondOrder == 1) {
					symb = getSymbol(nnb);
                    if (symb.equals("S"))        { shydGroup++; if(pg.carboxy[nnb] == 300) os++;}
					if (symb.equals("O"))        { hydGroup++; if(pg.carboxy[nnb] == 300) os++;}
				    // A neighbour with carboxy 2 becomes betaAtom only if none was seen before,
				    // and any later neighbour of another kind replaces it.
				    if(pg.carboxy[nnb] != 2)  { betaAtom = nnb;}
					else         				    { if(betaAtom == -1) betaAtom = nnb;}
					if(!alphaAtomSymb.equals("C")){
						boolean gg = symb.equals("C");
						if(gg) betaAtom2 = nnb;
					}
		        }

		   }
		}
		int crossAtom = alphaAtom;
		// For a non-carbon alpha atom, the last single-bonded carbon overrides betaAtom.
		if(betaAtom2 != -1) betaAtom = betaAtom2;
		pkaAcidType[atom][3] = crossAtom;

		if(betaAromRoot){
			if(ketoGroup == 1 ){
				if(obondcount == 1 ){
					if(alphaAtomSymb.equals("C")){
						pkaAcidType[atom][0] = 1;
						int[] rInfo = findLargestRing(aromaBeta);
						// Slot 10 is written only when a largest ring exists. Slot 7 rises from 10
						// to 20 to 30 as each ring condition holds in turn.
						if (rInfo[0] != -1)
							pkaAcidType[atom][10] = findSmallestAraRing(aromaBeta);

						if(rInfo[1] == 1) {
							pkaAcidType[atom][7] = 10;
							if(rInfo[2] > 0){
								pkaAcidType[atom][7]  = 20;
								if(pg.carboxy[rInfo[3]] == 1200)
									pkaAcidType[atom][7]  = 30;
							}
						}
						return true;
					}
					else if(alphaAtomSymb.equals("S")) {
						if(vinil){
							pkaAcidType[atom][0] = 29;
							return true;
						}
						else{ pkaAcidType[atom][0] = 2; return true;}
					}
					else if(alphaAtomSymb.equals("N")) {
						pkaAcidType[atom][0] = 32;
						return true;
					}
					else if(alphaAtomSymb.equals("P"))           { pkaAcidType[atom][0] = 3; return true;}
					else if(isHalogen(alphaAtomSymb))           { pkaAcidType[atom][0] = 30;
						int[] rInfo = findLargestRing(aromaBeta);
						if(rInfo[1] == 1) {
							pkaAcidType[atom][7] = 10;
							if(rInfo[2] > 0){
								pkaAcidType[atom][7] = 20;
								if(pg.carboxy[rInfo[3]] == 1200)
									pkaAcidType[atom][7] = 30;
							}
						}
						return true;
					}
				}
				if(scount == 1 ){
					if(alphaAtomSymb.equals("C"))              { pkaAcidType[atom][0] = 33; return true;  }
					else if(alphaAtomSymb.equals("N"))         { pkaAcidType[atom][0] = 3; return true;}
				}
			}
			if(ketoGroup == 2 && obondcount == 2){
				if(alphaAtomSymb.equals("S"))                  { pkaAcidType[atom][0] = 5; return true;}}
			if(vinil)                                          { pkaAcidType[atom][0] = 6; return true;}
			if(alphaAtomSymb.equals("O"))                      { pkaAcidType[atom][0] = 7; return true;}
			if(alphaAtomSymb.equals("As"))          {
				if(hydGroup != 0)          pkaAcidType[atom][0] = 16;
				else                       pkaAcidType[atom][0] = 18;
				return true;
			}
			if(alphaAtomSymb.equals("N"))
			{
				nit = pg.carboxy[alphaAtom];
				if(nit == 700 ||  nit == 500) { pkaAcidType[atom][0] = 23; return true; }
			}
			if(alphaAtomSymb.equals("B"))
			{
				pkaAcidType[atom][8] = alphaAtom;
				pkaAcidType[atom][0] = 27;
				return true;
			}
		}

		if(!betaAromRoot){
			if(ketoGroup == 1 ){
				if(obondcount == 1){
					if(alphaAtomSymb.equals("C"))                   {
						if(hydGroup == 0 && shydGroup == 0) {
							int r = 2;

							// calcExtendedDelocPath must run before maxDelocLength is read. A
							// length below 4 gives type 8, otherwise 15.
							calcExtendedDelocPath(alphaAtom, r);
							if(maxDelocLength < 4) pkaAcidType[atom][0] = 8;
							else pkaAcidType[atom][0] = 15;
							pkaAcidType[atom][4] = betaAtom;
							return true; }

						else                  { pkaAcidType[atom][0] = 26; return true;}
					}
					else if(alphaAtomSymb.equals("S"))              {pkaAcidType[atom][0] = 9; pkaAcidType[atom][4] = betaAtom; return true;}
					else if(alphaAtomSymb.equals("P"))              {
						pkaAcidType[atom][0] = 10;
						pkaAcidType[atom][4] = betaAtom;
						// Slot 7 counts the alpha atom's neighbours with carboxy 2, and becomes 11
						// instead when isEsterChain finds more qualifying group members than os +
						// 1.
						pkaAcidType[atom][7] = getEsterCount(alphaAtom);
						if(isEsterChain(atom, os + 1)) pkaAcidType[atom][7] = 11;
						return true;
					}
					else if(alphaAtomSymb.equals("N"))              {
						pkaAcidType[atom][0] = 21;
						pkaAcidType[atom][4] = betaAtom;
						if(atomArray[alphaAtom].getCharge() == 1) pkaAcidType[atom][0] = 34;
						else if(isNitronicAcid(alphaAtom)) pkaAcidType[atom][0] = 35;
						return true; }
					else if(isHalogen(alphaAtomSymb))               {
						pkaAcidType[atom][0] = 31; pkaAcidType[atom][4] = betaAtom; return true;
					}
				}
				if(scount == 1){
					if(alphaAtomSymb.equals("C"))                   { pkaAcidType[atom][0] = 11; return true;}
					else if(!alphaAtomSymb.equals("C"))             { pkaAcidType[atom][0] = 11; return true;}
				}
			}
			if(ketoGroup == 2 && obondcount == 2){
				if(alphaAtomSymb.equals("S"))                   { pkaAcidType[atom][0] = 12; return true;}
				else if(alphaAtomSymb.equals("N"))              { pkaAcidType[atom][0] = 20; return true;}

			}

			if(vinil){
				if(alphaAtomSymb.equals("N"))
				{
					pkaAcidType[atom][0] = 24;
					pkaAcidType[atom][4] = vinbeta;
					return true;
				}
				pkaAcidType[atom][0] = 13;
				pkaAcidType[atom][4] = vinbeta;
				pkaAcidType[atom][8] = alphaAtom;
				// Slot 7 is set only for an acyclic alpha atom whose vinbeta lies in a ring: 1 if
				// the whole ring is delocalizable, else 2.
				if(!isInRing[alphaAtom] && isInRing[vinbeta]) {
					int ri = getNonARingIndex(vinbeta);
					if(isAllAtomDelocAble(ri))
						pkaAcidType[atom][7] = 1;
					else
						pkaAcidType[atom][7] = 2;
				}
				return true;
			}
			if(alphaAtomSymb.equals("O"))                  {
				pkaAcidType[atom][0] = 14; pkaAcidType[atom][4] = betaAtom; return true;
			}
			else if(alphaAtomSymb.equals("H"))              { pkaAcidType[atom][0] = 25; return true;}
			else if(alphaAtomSymb.equals("As"))              {
				if(hydGroup != 0) pkaAcidType[atom][0] = 17;
				else pkaAcidType[atom][0] = 19;
				return true; }
			else if(alphaAtomSymb.equals("N"))
			{
				nit = pg.carboxy[alphaAtom];
				if(nit == 200 ||  nit == 600 ||  nit == 700 || nit == 500)
				{
					if(sAra[alphaAtom] == 1) pkaAcidType[atom][7] = 10;
					pkaAcidType[atom][0] = 22; return true;
				}

			}
			else if(alphaAtomSymb.equals("B"))
			{
				if(hydGroup == 2) { pkaAcidType[atom][0] = 28;
				pkaAcidType[atom][8] = alphaAtom; } return true;
			}
			else if(alphaAtomSymb.equals("P") && (cHtab[alphaAtom].length == 5)) {
				pkaAcidType[atom][8] = alphaAtom;
				pkaAcidType[atom][0] = 36; return true;
			}
		}
		// -2 marks the atom as having no acid type.
		pkaAcidType[atom][0] = -2;
		return false;

	}

	/**
	 * Counts members of a's group with carboxy 300 that are either two-connected or terminal with
	 * charge -1. With ohCount 2, three such atoms are needed to return true.
	 */
	private boolean isEsterChain(int a, int ohCount){

		int p = pg.groupIndex[a];
		int c = 0;
		for(int i = 0; i < pg.groups[p].length; i++){
			int ai = pg.groups[p][i];
			if(pg.carboxy[ai] == 300){
				if(cHtab[ai].length == 2) c++;
				else if(cHtab[ai].length == 1 && atomArray[ai].getCharge() == -1) c++;
			}
		}

		if(c > ohCount) return true;
		return false;

	}

	private int getEsterCount(int a){
		int i, nb = -1, c = 0;
		for(i = 0; i < cHtab[a].length; i++){
			nb = cHtab[a][i];
			if(nb < MOLATOMS && pg.carboxy[nb] == 2) c++;
        }

		return c;
	}

    private boolean isNitronicAcid(int ai){

    	int nb;

    	for(int i = 0; i < cHtab[ai].length; i++){
    		nb = cHtab[ai][i];
    		if(nb < MOLATOMS){
    			if(getValenceState(ai) == 5) return true;
    		}
    	}

    	return false;
    }

    private boolean isHalogen(String symb){

        if(symb.equals("F") || symb.equals("Cl") || symb.equals("Br") || symb.equals("I")) return true;
         return false;
	}

    // Assigns CH acid types to carbon atoms, after marking keto, nitro and nitrile related acids.
    private void setCHAcidDelocState(int atom){

		// Every carbon starts at -2. A carbon still at -2 further down has not been typed yet, and
		// both carbon passes below test for exactly that.
		for (int i = 0; i < MOLATOMS; i++) { if(getSymbol(i).equals("C")) pkaAcidType[i][0] = -2;}
		for (int i = 0; i < MOLATOMS; i++) {
			if(isNitrogen(i))
			{
				// This heteroatom pass runs first, so anything these calls write into pkaAcidType
				// is already in place when the carbon passes check for -2.
				if(pg.carboxy[i] == 100 || pg.carboxy[i] == 400 || pg.carboxy[i] == 1200) setNO2orCNAcid(i);

				else
					if(pkaBasicType[i][0] == 5) { if(isCHNbExist(pkaBasicType[i][2])) { setKetoAcid(i); } }
			}
			if(getSymbol(i).equals("O") || getSymbol(i).equals("S") || getSymbol(i).equals("Se"))
			{
				if(cHtab[i].length == 1) {
					if(pg.carboxy[i] == 1 || pg.carboxy[i] == 2 || pg.carboxy[i] == 200 || pg.carboxy[i] == 500 ) { setKetoAcid(i); }
				}
				else if(cHtab[i].length == 2 && pg.chargeState[i] == 900) {

					if(pg.carboxy[i] == 1 || pg.carboxy[i] == 2 || pg.carboxy[i] == 200 || pg.carboxy[i] == 500) { setKetoAcid(i); }
				}
			}
		}
		int aNb = 0;
		for (int i = 0; i < MOLATOMS; i++) {
			if(getSymbol(i).equals("C")) {
				if(isInRing[i] && !isArA(i) && isRCH(i) && cHtab[i].length == 4 && pkaAcidType[i][0] == -2) {
					int ri = -1;
					boolean ChdelocRing = false;
					// The non-aromatic ring is tried first and the largest ring is the fallback;
					// ri keeps whichever ring was tested last.
					ri = getNonARingIndex(i);
					ChdelocRing = isCHAcidDelocAbleRing(ri, i);
					if(!ChdelocRing)
					{
						ri = getLargestRingIndex(i);
						ChdelocRing = isCHAcidDelocAbleRing(ri, i);
					}
					if(ChdelocRing) {
						int ra = isSemiAromaticRing(ri);
						// Slot 7 is 1 for ring results 4, 8, 12, 16 or 20. Below, it becomes 2 if
						// the ring holds any non-carbon atom, or 3 for an all-carbon ring with at
						// least two aromatic atoms.
						if(ra == 4 ||  ra == 8 ||  ra == 12 ||  ra == 16 ||  ra == 20)  pkaAcidType[i][7] = 1;
						pkaAcidType[i][8] = ri;
						pkaAcidType[i][5] = 4;
						pkaAcidType[i][0] = 120;
						if(pkaAcidType[i][7] == 1){
							int c = 0;
							for(int j = 0; j < nonAring[ri].length; j++){
								ra = nonAring[ri][j];
								if(isArA(ra)) c++;
								if(!getSymbol(ra).equals("C")) pkaAcidType[i][7] = 2;
							}
							if(pkaAcidType[i][7] != 2 && c >= 2) pkaAcidType[i][7] = 3;
						}
					}
				}
				if(pkaAcidType[i][0] == -2)
				{
					int c = 0, d = 0;   int chg = mol.getAtom(i).getCharge();
					if(isRCH(i) || chg == -1) {
						pkaAcidType[i][0]  = 520;
						if(isYlide(i)) pkaAcidType[i][0]  = 522;
						pkaAcidType[i][5] = 4;
						if(!isArA(i)) {
							if(pkaAcidType[i][0] == 522){
								// actAtType is an atomic number (7 N, 8 O, 16 S, 15 P, 33 As).
								// These map to slot 3 codes 10 or 15, 25, 30 or 35, 40 and 45.
								if(actAtType == 7){
									if(isArA(actIndx)){ pkaAcidType[i][3] =  15;
									getLargestRing(actIndx); pkaAcidType[i][8] = ringIndex; }
									else pkaAcidType[i][3] =  10;
								}
								else if(actAtType == 8)  pkaAcidType[i][3] =  25;
								else if(actAtType == 16) {
									if(isOxoCation(i)) pkaAcidType[i][3] =  35;
									else pkaAcidType[i][3] =  30;
								}
								else if(actAtType == 15) pkaAcidType[i][3] =  40;
								else if(actAtType == 33) pkaAcidType[i][3] =  45;

								// cc is the number of aromatic neighbours of the charged atom, or
								// 0 when that atom is itself aromatic. When i has an aromatic
								// neighbour, slot 7 goes from 20 to 23 as cc goes from 3 to 0;
								// otherwise it goes from 24 to 27.
								int cc = 0;
								if(isArA(actIndx)) cc = 0;
								else cc = isWittingType(actIndx);

								if(isAraNBexist(i)) {
									if(cc == 3) pkaAcidType[i][7] =  20;
									else if(cc == 2) pkaAcidType[i][7] =  21;
									else if(cc == 1) pkaAcidType[i][7] =  22;
									else if(cc == 0) pkaAcidType[i][7] =  23;
								}
								else{
									if(cc == 3) pkaAcidType[i][7] =  24;
									else if(cc == 2) pkaAcidType[i][7] =  25;
									else if(cc == 1) pkaAcidType[i][7] =  26;
									else if(cc == 0) pkaAcidType[i][7] =  27;
								}

							}
							else {
								// Aromatic neighbours take precedence: slot 7 is 10 with their
								// count in slot 3. Failing that, it is 20 with the count of
								// delocalizable neighbours having hconj 0, else 30.
								for(int j = 0; j < cHtab[i].length; j++){
									int nb = cHtab[i][j];
									if(nb < MOLATOMS){
										if(isArA(nb))  { c++; aNb = nb; }
										else
										if(delocAble[nb] != -1){
											if(hconj[nb] == 0) { d++;}
										}
									}
								}
								if(c >= 1) { pkaAcidType[i][7] =  10;
									pkaAcidType[i][3] = c;
									getLargestRing(aNb); pkaAcidType[i][8] = ringIndex; }
								else if(d >= 1){  pkaAcidType[i][7] =  20;
									pkaAcidType[i][3] = d;
								}
								else pkaAcidType[i][7] =  30;
							}
						}
						else {
							// Aromatic carbons get subtype 5 and the index of their largest ring.
							pkaAcidType[i][7] =  5; getLargestRing(i);
							pkaAcidType[i][8] = ringIndex; }
					}
				}
			}
		}
	}

	private boolean isOxoCation(int ai){

		for(int i = 0; i < cHtab[ai].length; i++){
			int nb = cHtab[ai][i];
			if(nb < MOLATOMS && mol.getBond(bHtab[nb][ai]).getType() == 2 && atomArray[nb].getAtno() != 6) return true;
		}

		return false;
	}

	private int isWittingType(int phos){
		int c = 0;
		for(int i = 0; i < cHtab[phos].length; i++){
			int nb = cHtab[phos][i];
			if(nb < MOLATOMS && isArA(nb)) c++;
		}

		return c;
	}

	/**
	 * Aromatic atoms never qualify. A positive P, As, N or S neighbour records actIndx and
	 * actAtType. A P or As neighbour reached by a double bond returns true without recording them.
	 */
	private boolean isYlide(int ai){

		int nb, pc;

		if(isArA(ai)) return false;
		 for(int i = 0; i < cHtab[ai].length; i++)
		 {
			  nb = cHtab[ai][i];
			  if(nb < MOLATOMS)
			  {
				  pc = atomArray[nb].getAtno();
				  if(pc == 15 || pc == 33)
				  {
					  if(mol.getAtom(nb).getCharge() == 1) { actIndx = nb; actAtType = pc; return true; }

				   if((mol.getBond(bHtab[nb][ai]).getType() == 2)) return true;
				  }
				  else if((pc == 7 || pc == 16) && (mol.getAtom(nb).getCharge() == 1)) { actIndx = nb; actAtType = pc; return true; }
			  }
		 }
		 return false;
	}

    /**
     * Starts from a carbonyl-like atom, takes its partner atom nb, and classifies each
     * non-aromatic C-H neighbour of nb. The classification depends on how many keto, ester and
     * amide groups flank that carbon.
     */
    private void setKetoAcid(int ketoAtom) {
        boolean nketo = false;
        int alphaRIndex = -1;
        int nb;

        // For N the partner comes from pkaBasicType column 2. For other atoms it is the first
        // neighbour in cHtab.
        if (getSymbol(ketoAtom).equals("N")) {
            nketo = true;
            nb = pkaBasicType[ketoAtom][2];
        } else {
            nb = cHtab[ketoAtom][0];
            if (isInRing[nb]) {
                alphaRIndex = getNonARingIndex(nb);
            }
        }
        int ketoCount = 0, amideCount = 0, PhamideCount = 0, esterCount = 0, cyanoCount = 0, alphaK = -1;
        boolean aldehyde = false, sKeto = false, seKeto = false, sulphoxide = false, xoxide = false, halfPhenacyl = false;

        if (getSymbol(ketoAtom).equals("S")) {
            sKeto = true;
        } else if (getSymbol(ketoAtom).equals("Se")) {
            seKeto = true;
        }
        if (getSymbol(nb).equals("S")) {
            sulphoxide = true;
        } else if (!getSymbol(nb).equals("C")) {
            xoxide = true;
        }
        // A neighbour index at or above MOLATOMS counts as a hydrogen here, just like an explicit
        // H.
        for (int i = 0; i < cHtab[nb].length; i++) {
            if (cHtab[nb][i] >= MOLATOMS) {
                aldehyde = true;
            } else if (getSymbol(cHtab[nb][i]).equals("H")) {
                aldehyde = true;
            } else if (isArA(cHtab[nb][i])) {
                halfPhenacyl = true;
                alphaK = cHtab[nb][i];
            }
        }
        int ct, chType = -1, ri = 0, okc = 0, oec = 0, ra = 0;
        boolean ChdelocRing = false, araRing = false, semiAromatic = false;

        // Seeds the counts with the starting group itself: 200 or 500 counts as an amide (500 also
        // as the second amide kind), 2 as an ester, anything else as a keto.
        if (pg.carboxy[ketoAtom] == 200 || pg.carboxy[ketoAtom] == 500) {
            amideCount = 1;
            if (pg.carboxy[ketoAtom] == 500) {
                PhamideCount = 1;
            }
        } else if (pg.carboxy[ketoAtom] == 2) {
            oec = 1;
            esterCount = 1;
        } else {
            okc = 1;
            ketoCount = 1;
        }

        int rip = -1;
        int[] xy = new int[]{-1, -1};
        for (int i = 0; i < cHtab[nb].length; i++) {
            int nbc = cHtab[nb][i];
            if (getSymbol(nbc).equals("C")) {
                if (!isArA(nbc)) {
                    if (isRCH(nbc)) {
                        acidicCarbon = nbc;
                        // Each candidate carbon restarts ketoCount and esterCount from the
                        // starting group's own contribution. okc and oec keep that seed value.
                        ketoCount = okc;
                        esterCount = oec;

                        if (!isYlide(acidicCarbon)) {
                            // Later checks overwrite column 9, so when several flags hold the last
                            // one wins. For example, a keto N whose partner is not C ends with 4
                            // (xoxide), not 5.
                            if (sKeto) {
                                pkaAcidType[ acidicCarbon][9] = 1;
                            }
                            if (seKeto) {
                                pkaAcidType[ acidicCarbon][9] = 2;
                            }
                            if (sulphoxide) {
                                pkaAcidType[ acidicCarbon][9] = 3;
                            }
                            if (nketo) {
                                pkaAcidType[ acidicCarbon][9] = 5;
                            }
                            if (xoxide) {
                                pkaAcidType[ acidicCarbon][9] = 4;
                            }
                            araRing = false;
                            int ria = -1, nba = -1, bgKeto = -1;
                            for (int j = 0; j < cHtab[ acidicCarbon].length; j++) {
                                nba = cHtab[ acidicCarbon][j];
                                if (getSymbol(nba).equals("C") && nba != nb) {
                                    ct = pg.carboxy[nba];
                                    if (isDBBonded(nba)) {
                                        bgKeto = nba;
                                        // isGammaKeto looks only across a multiple bond between
                                        // nba and the acidic carbon. It returns up to two sp3 C-H
                                        // carbons on the far side, with -1 in unused slots.
                                        xy = isGammaKeto(nba, acidicCarbon);
                                        if (xy[0] != -1) {
                                            pkaAcidType[ xy[0]][5] = 4;
                                            if (isDBViniliLike(xy[0])) {
                                                pkaAcidType[ xy[0]][0] = 706;
                                            } else {
                                                pkaAcidType[ xy[0]][0] = 705;
                                            }

                                            if (xy[1] != -1) {
                                                pkaAcidType[ xy[1]][5] = 4;
                                                if (isDBViniliLike(xy[1])) {
                                                    pkaAcidType[ xy[1]][0] = 706;
                                                } else {
                                                    pkaAcidType[ xy[1]][0] = 705;
                                                }
                                            }
                                        }
                                    }
                                    if (isArA(nba)) {
                                        araRing = true;
                                        ria = nba;
                                    }
                                    // A 200/500 neighbour is skipped once column 0 is 100. A later
                                    // 1/2 neighbour still overwrites 101 with 100, so the
                                    // ketone/ester type wins whatever the neighbour order.
                                    switch (ct) {
                                        case 200:
                                        case 500:
                                            if (pkaAcidType[ acidicCarbon][0] != 100) {
                                                pkaAcidType[ acidicCarbon][5] = 4;
                                                pkaAcidType[ acidicCarbon][0] = chType = 101;
                                                amideCount++;
                                                if (ct == 500) {
                                                    PhamideCount++;
                                                }
                                            }
                                            break;
                                        case 1:
                                        case 2:
                                            pkaAcidType[ acidicCarbon][5] = 4;
                                            pkaAcidType[ acidicCarbon][0] = chType = 100;
                                            if (ct == 2) {
                                                esterCount++;
                                            } else {
                                                ketoCount++;
                                            }
                                            break;
                                        case 400:
                                            cyanoCount++;
                                            break;
                                    }
                                }
                            }

                            // A ring index found from the partner atom takes priority over the
                            // acidic carbon's own ring.
                            if (alphaRIndex != -1) {
                                ri = alphaRIndex;
                            } else {
                                ri = getNonARingIndex(acidicCarbon);
                            }
                            pkaAcidType[ acidicCarbon][8] = ri;
                            ChdelocRing = isCHAcidDelocAbleRing(ri, acidicCarbon);
                            // Branch order matters. Mixed keto/amide is tested before double
                            // amide, ester/keto, ester/amide, double keto and double ester, and
                            // the first match decides column 7.
                            if (ketoCount >= 1 && amideCount >= 1) {
                                pkaAcidType[ acidicCarbon][7] = 10;
                                if ((ri != -1) && ChdelocRing) {
                                    ra = isSemiAromaticRing(ri);
                                    // ra values 4, 8, 12, 16 and 20 are treated as a semi-aromatic
                                    // ring throughout this method.
                                    if (ra == 4 || ra == 8 || ra == 12 || ra == 16 || ra == 20) {
                                        pkaAcidType[ acidicCarbon][7] = 16;
                                    } else {
                                        pkaAcidType[ acidicCarbon][7] = 15;
                                    }
                                }
                            } else if (amideCount >= 2) {
                                if (ChdelocRing) {
                                    ra = isSemiAromaticRing(ri);
                                    semiAromatic = false;
                                    if (ra == 4 || ra == 8 || ra == 12 || ra == 16 || ra == 20) {
                                        semiAromatic = true;
                                    }
                                    if (PhamideCount == 1) {
                                        if (semiAromatic) {
                                            pkaAcidType[ acidicCarbon][7] = 211;
                                        } else {
                                            pkaAcidType[ acidicCarbon][7] = 21;
                                        }
                                    } else if (PhamideCount == 2) {
                                        if (semiAromatic) {
                                            pkaAcidType[ acidicCarbon][7] = 222;
                                        } else {
                                            pkaAcidType[ acidicCarbon][7] = 22;
                                        }
                                    } else if (semiAromatic) {
                                        pkaAcidType[ acidicCarbon][7] = 233;
                                    } else {
                                        pkaAcidType[ acidicCarbon][7] = 23;
                                    }
                                } else {
                                    pkaAcidType[ acidicCarbon][7] = 20;
                                }
                            } else if (esterCount >= 1 && ketoCount >= 1) {
                                if (ri != -1) {
                                    if (ChdelocRing) {
                                        pkaAcidType[ acidicCarbon][7] = 55;
                                    } else {
                                        pkaAcidType[ acidicCarbon][7] = 30;
                                    }
                                } else {
                                    pkaAcidType[ acidicCarbon][7] = 30;
                                }
                            } else if (esterCount >= 1 && amideCount >= 1) {
                                pkaAcidType[ acidicCarbon][7] = 40;
                            } else if (ketoCount >= 2) {
                                ra = isSemiAromaticRing(ri);
                                semiAromatic = false;
                                if (ra == 4 || ra == 8 || ra == 12 || ra == 16 || ra == 20) {
                                    semiAromatic = true;
                                }

                                // When the ring is not semi-aromatic and ri is -1, column 7 is
                                // left unchanged.
                                if (semiAromatic) {
                                    pkaAcidType[ acidicCarbon][7] = 501;
                                } else if (ri != -1) {
                                    pkaAcidType[ acidicCarbon][7] = 50;
                                }
                            } else if (esterCount >= 2) {
                                if (ChdelocRing) {
                                    pkaAcidType[ acidicCarbon][7] = 36;
                                } else {
                                    pkaAcidType[ acidicCarbon][7] = 35;
                                }
                            } else if (pkaAcidType[ acidicCarbon][0] == -2) {

                                if (esterCount == 1 && araRing) {
                                    if (ChdelocRing) {
                                        ra = isSemiAromaticRing(ri);
                                        if (ra == 4 || ra == 8 || ra == 12 || ra == 16 || ra == 20) {
                                            pkaAcidType[ acidicCarbon][7] = 16;
                                        } else {
                                            pkaAcidType[ acidicCarbon][7] = 15;
                                        }
                                    }
                                    pkaAcidType[ acidicCarbon][5] = 4;
                                    pkaAcidType[ acidicCarbon][0] = 68;
                                } else if (esterCount == 1) {
                                    if (ChdelocRing) {
                                        ra = isSemiAromaticRing(ri);
                                        if (ra == 4 || ra == 8 || ra == 12 || ra == 16 || ra == 20) {
                                            pkaAcidType[ acidicCarbon][7] = 16;
                                        } else {
                                            pkaAcidType[ acidicCarbon][7] = 15;
                                        }
                                    }
                                    pkaAcidType[ acidicCarbon][5] = 4;
                                    pkaAcidType[ acidicCarbon][0] = 69;
                                } else if (ketoCount == 1 && araRing) {
                                    if (ChdelocRing) {
                                        ra = isSemiAromaticRing(ri);
                                        if (ra == 4 || ra == 8 || ra == 12 || ra == 16 || ra == 20) {
                                            pkaAcidType[ acidicCarbon][7] = 16;
                                        } else {
                                            pkaAcidType[ acidicCarbon][7] = 15;
                                        }
                                    }
                                    pkaAcidType[ acidicCarbon][5] = 4;
                                    if (aldehyde) {
                                        pkaAcidType[ acidicCarbon][0] = 71;
                                    } else {
                                        pkaAcidType[ acidicCarbon][0] = 65;
                                        // The first aryl neighbour goes to columns 1 and 10. If
                                        // column 1 is already filled, it goes to columns 2 and 11
                                        // instead.
                                        if (pkaAcidType[ acidicCarbon][1] == -1) {
                                            pkaAcidType[ acidicCarbon][1] = ria;
                                            pkaAcidType[ acidicCarbon][10] = findSmallestAraRing(ria);
                                        } else {
                                            pkaAcidType[ acidicCarbon][2] = ria;
                                            pkaAcidType[ acidicCarbon][11] = findSmallestAraRing(ria);
                                        }
                                        pkaAcidType[ acidicCarbon][3] = nb;
                                        // An aryl group on the carbonyl partner itself
                                        // (halfPhenacyl) gives subtype 90, with that ring in
                                        // column 4. Otherwise the subtype is 80.
                                        if (halfPhenacyl) {
                                            pkaAcidType[ acidicCarbon][4] = findSmallestAraRing(alphaK);
                                            pkaAcidType[ acidicCarbon][7] = 90;
                                        } else {
                                            pkaAcidType[ acidicCarbon][7] = 80;
                                        }
                                    }
                                } else if (ketoCount == 1 && halfPhenacyl) {
                                    if (ChdelocRing) {
                                        ra = isSemiAromaticRing(ri);
                                        if (ra == 4 || ra == 8 || ra == 12 || ra == 16 || ra == 20) {
                                            pkaAcidType[ acidicCarbon][7] = 16;
                                        } else {
                                            pkaAcidType[ acidicCarbon][7] = 15;
                                        }
                                    }
                                    pkaAcidType[ acidicCarbon][5] = 4;
                                    if (aldehyde) {
                                        pkaAcidType[ acidicCarbon][0] = 71;
                                    } else {
                                        pkaAcidType[ acidicCarbon][0] = 650;
                                    }
                                } else if (ketoCount == 1 && !isDBBonded(acidicCarbon)) {
                                    if (ChdelocRing) {
                                        ra = isSemiAromaticRing(ri);
                                        if (ra == 4 || ra == 8 || ra == 12 || ra == 16 || ra == 20) {
                                            pkaAcidType[ acidicCarbon][7] = 16;
                                        } else {
                                            pkaAcidType[ acidicCarbon][7] = 15;
                                        }
                                    }
                                    pkaAcidType[ acidicCarbon][5] = 4;
                                    if (aldehyde) {
                                        pkaAcidType[ acidicCarbon][0] = 70;
                                        // bgKeto is set when another neighbour of the acidic
                                        // carbon carries a multiple bond. That flags column 1 with
                                        // 10.
                                        if (bgKeto != -1) {
                                            pkaAcidType[ acidicCarbon][1] = 10;
                                        }
                                    } else {
                                        pkaAcidType[ acidicCarbon][0] = 67;
                                        if (bgKeto != -1) {
                                            pkaAcidType[ acidicCarbon][1] = 10;
                                        }
                                    }

                                }
                            }
                        }
                    }
                } else {
                    // aromatic carbon next to the carbonyl carbon
                    halfPhenacyl = true;
                }

            }
        }
    }

    /**
     * The outer test requires the nba-acCarb bond order to exceed 1. Only four-connected C-H
     * carbons that are not ring-fusion-like atoms are collected.
     */
    private int[] isGammaKeto(int nba, int acCarb) {
        int nb;
        int[] result = new int[]{-1, -1};
        int k = 0;

        if (mol.getBond(bHtab[nba][acCarb]).getType() > 1) {
            for (int i = 0; i < cHtab[nba].length; i++) {
                nb = cHtab[nba][i];
                if (nb < MOLATOMS && nb != acCarb) {
                    if (cHtab[nb].length == 4 && getSymbol(nb).equals("C") && isRCH(nb)) {
                        if (!isCrossRingBond(nb)) {
                            result[k] = nb;
                            k++;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * True when at least three neighbours are ring atoms, for example a carbon shared between two
     * fused rings.
     */
    private boolean isCrossRingBond(int ai) {
        int c = 0;
        for (int i = 0; i < cHtab[ai].length; i++) {
            int nb = cHtab[ai][i];
            if (nb < MOLATOMS && isInRing[nb]) {
                c++;
            }
        }
        if (c >= 3) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Returns false for -1 or an out-of-range index. Otherwise true if any bond to a real atom has
     * order above 1.
     */
    private boolean isDBBonded(int nba) {
        int nb;
        if (nba == -1 || nba >= MOLATOMS) {
            return false;
        }
        for (int i = 0; i < cHtab[nba].length; i++) {
            nb = cHtab[nba][i];
            if (nb < MOLATOMS && mol.getBond(bHtab[nb][nba]).getType() > 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when every ring atom is delocAble and not hconj. A -1 ring index gives false.
     */
    private boolean isAllAtomDelocAble(int rIndex) {
        if (rIndex == -1) {
            return false;
        }
        int r = 0;
        for (int i = 0; i < nonAring[rIndex].length; i++) {
            if (hconj[nonAring[rIndex][i]] != 1) {
                if (delocAble[nonAring[rIndex][i]] == 1) {
                    r++;
                }
            }
        }
        if (r == nonAring[rIndex].length) {
            return true;
        }
        return false;
    }

    /**
     * The acidic carbon itself must not be delocAble (unless hconj). The ring counts when all
     * atoms but one qualify. Example: a six-membered ring with five qualifying atoms gives true,
     * while six or four give false.
     */
    protected boolean isCHAcidDelocAbleRing(int rIndex, int acidC) {
        if (rIndex == -1) {
            return false;
        }
        if (hconj[acidC] != 1) {
            if (delocAble[acidC] == 1) {
                return false;
            }
        }
        int r = 0;
        for (int i = 0; i < nonAring[rIndex].length; i++) {
            if (hconj[nonAring[rIndex][i]] != 1) {
                if (delocAble[nonAring[rIndex][i]] == 1) {
                    r++;
                }
            }
        }
        if (r == nonAring[rIndex].length - 1) {
            return true;
        }
        return false;
    }

    /**
     * Handles nitro, nitroso and cyano centres. A positively charged group with property 3600
     * short-circuits to its first sp3 C-H neighbour with type 510.
     */
    private void setNO2orCNAcid(int atom) {

        int no = 0, nb, bondOrder, chType, subType, ri, cn = 0, cnCarbon = -1;
        boolean halfPhen = false;
        int[] acidicCarbons = new int[]{-1, -1};
        if (pg.groupProperty[atom] == 3600 && atomArray[atom].getCharge() == 1) {
            int nbCarbon = getNbChCarbon(atom);
            if (nbCarbon != -1) {
                acidicCarbon = nbCarbon;
                pkaAcidType[ acidicCarbon][0] = 510;
                pkaAcidType[ acidicCarbon][5] = 4;
                return;
            }
        }
        if (isArA(atom)) {
            return;
        } else {
            // Counts double-bonded O and records a triple-bonded C. Single-bonded neighbours are
            // collected: acidicCarbon ends as the last one, and acidicCarbons keeps the first and
            // the last.
            for (int j = 0; j < cHtab[atom].length; j++) {
                nb = cHtab[atom][j];
                if (nb >= MOLATOMS) {
                    continue;
                }
                bondOrder = mol.getBond(bHtab[atom][nb]).getType();
                if (bondOrder == 2 && getSymbol(nb).equals("O")) {
                    no++;
                }
                if (bondOrder == 3 && getSymbol(nb).equals("C")) {
                    cn = 1;
                    cnCarbon = nb;
                }
                if (bondOrder == 1) {
                    acidicCarbon = nb;
                    if (acidicCarbons[0] == -1) {
                        acidicCarbons[0] = acidicCarbon;
                    } else {
                        acidicCarbons[1] = acidicCarbon;
                    }
                }
            }
        }
        // Two double-bonded oxygens: the carbon must be non-aromatic, four-connected and carry H.
        if (no == 2) {
            if (isArA(acidicCarbon)) {
                return;
            }
            if (!isRCH(acidicCarbon) | cHtab[acidicCarbon].length != 4) {
                return;
            }

            // the acidic carbon is determined

            if (pkaAcidType[ acidicCarbon][5] == 4) {
                chType = 11;
            } else {
                pkaAcidType[ acidicCarbon][5] = 4;
                chType = 1;
            }

            for (int j = 0; j < cHtab[acidicCarbon].length; j++) {
                nb = cHtab[acidicCarbon][j];
                if (isArA(nb)) {
                    halfPhen = true;
                }
            }
            if (halfPhen) {
                chType = 2;
            }
            pkaAcidType[ acidicCarbon][0] = chType;
        } else if (cn == 1) {
            // setCNAcidicCarbon must succeed before acidicCarbon refers to the carbon on the cyano
            // carbon.
            if (setCNAcidicCarbon(cnCarbon)) {

                chType = 3;
                subType = -1;
                int dd = isDoubleDeloc(acidicCarbon);

                if (dd == 2) {
                    subType = 1;
                } else if (dd == 3) {
                    subType = 2;
                } else if (dd == 5) {
                    subType = 5;
                }
                // The charged-neighbour check runs after isDoubleDeloc, so a value of 1 or 2 here
                // replaces the subtype chosen above.
                int holep = isChgNb(acidicCarbon);
                if (holep == 2) {
                    subType = 3;
                }
                if (holep == 1) {
                    subType = 4;
                }
                // Columns 5 and 8 are always written here, but type and subtype only when column 0
                // is still unassigned.
                pkaAcidType[ acidicCarbon][5] = 4;

                ri = getNonARingIndex(acidicCarbon);
                pkaAcidType[ acidicCarbon][8] = ri;

                // In a delocalisable ring the aryl-neighbour check is skipped. Only two aryl
                // neighbours change the subtype.
                if (isCHAcidDelocAbleRing(ri, acidicCarbon)) {
                    chType = 31;
                    if (isDoubleArA(acidicCarbon)) {
                        subType = 2;
                    }
                } else {
                    for (int j = 0; j < cHtab[acidicCarbon].length; j++) {
                        nb = cHtab[acidicCarbon][j];
                        if (isArA(nb)) {
                            halfPhen = true;
                        }
                    }
                    if (halfPhen) {
                        chType = 4;
                    }
                }
                if (pkaAcidType[ acidicCarbon][0] == -2) {
                    pkaAcidType[ acidicCarbon][0] = chType;
                    pkaAcidType[ acidicCarbon][7] = subType;
                }
            } else {
                // Applies only to a two-atom molecule. The cyano carbon itself gets the type.
                if (MOLATOMS == 2) {
                    chType = 7;
                    pkaAcidType[ cnCarbon][5] = 4;
                    pkaAcidType[ cnCarbon][0] = chType;
                }
            }
        } else if (no == 1) {
            // For a charged single-oxygen centre, each single-bonded neighbour is tried
            // separately.
            if (atomArray[atom].getCharge() == 1) {
                setRNOCHAcid(acidicCarbons[0]);
                if (acidicCarbons[1] != -1) {
                    setRNOCHAcid(acidicCarbons[1]);
                }
                return;
            }
            // Needs the 1200 group and a four-connected C-H acidic carbon. Otherwise nothing is
            // written.
            if (pg.carboxy[atom] == 1200 && isRCH(acidicCarbon) && cHtab[acidicCarbon].length == 4) {
                pkaAcidType[ acidicCarbon][5] = 4;
                chType = 11;
                subType = 10;
                pkaAcidType[ acidicCarbon][0] = chType;
                pkaAcidType[ acidicCarbon][7] = subType;
            }
        }
    }


    /**
     * Returns the first four-connected C-H carbon neighbour, or -1 if there is none.
     */
    private int getNbChCarbon(int atom) {

        int nb;
        for (int i = 0; i < cHtab[atom].length; i++) {
            nb = cHtab[atom][i];
            if (nb < MOLATOMS) {
                if (getSymbol(nb).equals("C") && isRCH(nb)) {
                    if (cHtab[nb].length == 4) {
                        return nb;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Only four-connected, non-aromatic C-H atoms are changed. Any aryl neighbour forces type 2
     * over 1 or 11, and the subtype is always 10.
     */
    private void setRNOCHAcid(int ai) {

        int chType, nb;

        if (isRCH(ai) && cHtab[ai].length == 4) {
            if (!isArA(ai)) {
                if (pkaAcidType[ ai][5] == 4) {
                    chType = 11;
                } else {
                    pkaAcidType[ ai][5] = 4;
                    chType = 1;
                }

                for (int i = 0; i < cHtab[ai].length; i++) {
                    nb = cHtab[ai][i];
                    if (isArA(nb)) {
                        chType = 2;
                    }
                }

                pkaAcidType[ ai][0] = chType;
                pkaAcidType[ ai][7] = 10;
            }
        }
    }

    /**
     * Counts aryl neighbours plus carboxy-group neighbours that are not single bonded. A
     * single-bonded carboxy neighbour instead sets sda.
     */
    private int isDoubleDeloc(int acidicC) {
        int nb;
        int c = 0;
        boolean sda = false;

        for (int i = 0; i < cHtab[acidicC].length; i++) {
            nb = cHtab[acidicC][i];
            if (nb < MOLATOMS) {
                if (isArA(nb)) {
                    c++;
                } else {
                    if (pg.carboxy[nb] != -1) {

                        if (!isSingleBonded(nb)) {
                            c++;
                        } else {
                            sda = true;
                        }
                    }
                }
            }
        }
        // Two counted neighbours plus a single-bonded carboxy neighbour yield 5. Otherwise the
        // count itself is returned, which callers map only for 2 and 3.
        if (sda && c == 2) {
            return 5;
        }
        if (c >= 2) {
            return c;
        } else {
            return c;
        }
    }

    private boolean isDoubleArA(int acidicC) {
        int nb;
        int c = 0;
        for (int i = 0; i < cHtab[acidicC].length; i++) {
            nb = cHtab[acidicC][i];
            if (nb < MOLATOMS && isArA(nb)) {
                c++;
            }
        }
        // Exactly two aryl neighbours; three returns false.
        if (c == 2) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns 2 if any positive neighbour heavier than atomic number 10 has valence state below 5.
     * It returns 1 for any other positive neighbour and -1 when there is none; 2 takes precedence
     * over 1.
     */
    private int isChgNb(int acidicC) {
        int nb;
        boolean holePos = false, pos = false;

        for (int i = 0; i < cHtab[acidicC].length; i++) {
            nb = cHtab[acidicC][i];
            if (nb < MOLATOMS && atomArray[nb].getCharge() > 0) {
                if (atomArray[nb].getAtno() > 10) {
                    if (getValenceState(nb) < 5) {
                        holePos = true;
                    } else {
                        pos = true;
                    }
                } else {
                    pos = true;
                }
            }
        }
        if (holePos) {
            return 2;
        }
        if (pos) {
            return 1;
        }
        return -1;
    }

    /**
     * True when some neighbour is a four-connected carbon with H. An index of -1 gives false.
     */
    private boolean isCHNbExist(int ai) {
        int nb;
        if (ai == -1) {
            return false;
        }
        for (int i = 0; i < cHtab[ai].length; i++) {
            nb = cHtab[ai][i];
            if (nb < MOLATOMS && getSymbol(nb).equals("C") && cHtab[nb].length == 4 && isRCH(nb)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The loop stops at the first H-like neighbour. An index at or above MOLATOMS returns true
     * without the radical check, while an explicit H on a radical atom returns false.
     */
    private boolean isRCH(int atom) {
        int nb;
        for (int i = 0; i < cHtab[atom].length; i++) {
            nb = cHtab[atom][i];
            if (nb >= MOLATOMS) {
                return true;
            }
            if (getSymbol(nb).equals("H")) {
                if (atomArray[atom].getRadical() != 0) {
                    return false;
                }
                return true;
            }
        }
        return false;
    }


    /**
     * Picks the first non-aromatic C-H carbon on the cyano carbon and stores it in acidicCarbon.
     * Returns false, leaving the field unchanged, when there is none.
     */
    private boolean setCNAcidicCarbon(int atom) {
        int nb;
        for (int i = 0; i < cHtab[atom].length; i++) {
            nb = cHtab[atom][i];
            if (getSymbol(nb).equals("C") && !isArA(nb)) {
                if (isRCH(nb)) {
                    acidicCarbon = nb;
                    return true;
                }
            }
        }
        return false;
    }

	/**
	 * Checks run in order and the first match wins: basic type 5, then basic type 3, then
	 * pkaBasicType[atom][3] of 1 to 3. On false, pkaAcidType is left untouched.
	 */
	private boolean getAliNHAcidDelocState( int	atom, int aType ) {
		if (pkaBasicType[atom][0] == 5) {
			pkaAcidType[atom][0] = 33;
			pkaAcidType[atom][5] = aType;
			pkaAcidType[atom][7] = 1;
			if (pg.groupProperty[atom] == 3200) pkaAcidType[atom][7] = 3;
			return true;
		}
		if (pkaBasicType[atom][0] == 3) {
			pkaAcidType[atom][0] = 33;
			pkaAcidType[atom][5] = aType;
			pkaAcidType[atom][7] = 2;
			return true;
		}
		if (pkaBasicType[atom][3] == 1 || pkaBasicType[atom][3] == 2 || pkaBasicType[atom][3] == 3 ) {
			pkaAcidType[atom][0] = 30;
			pkaAcidType[atom][5] = aType;
			if (pkaBasicType[atom][1] == 20 ) {
				pkaAcidType[atom][7] = 20;
			}
			else if (pkaBasicType[atom][1] == 25 ) {
				pkaAcidType[atom][7] = 25;
			}
			return true;
		}

		return false;
	}

	/**
	 * Slot use here: [1] is the aromatic neighbour, [2] the aromatic atom two bonds away, [3] a
	 * neighbour with two or more S/O multiple bonds, [4] a neighbour with one, [6] a side atom,
	 * [7] a modifier code and [8] a ring index. The first branch that matches returns, so the
	 * order of the blocks sets precedence.
	 */
	private boolean getNHAcidDelocState( int atom, int aType) { //atom of that the phc type  must be calculated
		// Written before any test, so it stays set even when the method returns false.
		pkaAcidType[atom][5] = aType;	
		int aAroma=-1, aAroma2 = -1, bAroma = -1, ac = 0, typeHydroxamic = 0;
		boolean anyVinil = false, alphaAromRoot = false, betaAromRoot = false;
        int sizenb=0, ketoCount = 0, j=0, alphaAtom = 0, nb = 0, ridx = 0;

		if ( isArA(atom)) {
			pkaAcidType[atom][0] = 0; 
			return true;
		}

		int size = cHtab[atom].length;

		// is there nearest aromatic atom
		for ( int i=0; i<size; i++) {
			if ( isArA(cHtab[atom][i]) ) {
				if (ac==0) {
					alphaAromRoot = true;
					aAroma = cHtab[atom][i];
					pkaAcidType[atom][1] = aAroma;
                    ac = 1;
				}
				else {
					ac++;
					aAroma2 = cHtab[atom][i];
				}	
			}
		}

		if ( alphaAromRoot) {

			ketoCount  = 0; 
			boolean betaAromAtom = false;
			for ( int i=0; i<size; i++ ) {
				nb = cHtab[atom][i];
				if ( isArA(nb) )
					continue; // skip the aromatic neighbours
				else
					sizenb = cHtab[nb].length;

				// Reset for each neighbour. A count of one or more returns inside this loop, so
				// after the loop ketoCount is always 0.
				ketoCount = 0;

				for (j=0; j<sizenb; j++) {
					int nnb = cHtab[nb][j];
					// Indices at or above MOLATOMS are skipped, as is the way back to atom.
					if ( nnb < MOLATOMS & nnb != atom ) {
						int bondOrder = getBondType( bHtab[nb][nnb] );
						if ( isArA(nnb) ) {
							pkaAcidType[atom][2] = nnb;		
							betaAromAtom = true;
						}	
						// Only bond types 2 and 3 count as multiple bonds.
						if ( bondOrder > 1 & bondOrder < 4) {	
							String symb =  getSymbol( nnb );

							if ( symb.equals("S") || symb.equals("O")) {
								ketoCount++;
							}
							else {
								// Only one vinyl pair is kept per atom, so a later match
								// overwrites an earlier one.
								nVinilInfo[getNind(atom)][0] = nb;
								nVinilInfo[getNind(atom)][1] = nnb;
								anyVinil = true;
							}
						}
					}
				}

				if ( ketoCount > 1 ) {
					int a = nb; 
					pkaAcidType[atom][3] = a;
					int[] rInfo = findLargestRing(aAroma);
					if (rInfo[1] ==1) pkaAcidType[atom][7] = 10;
					if ( betaAromAtom ) {
						pkaAcidType[atom][0] = 1; 
						return true;
					}
					pkaAcidType[atom][0] = 2; 
					return true;
				}

				if ( ketoCount == 1 ) {
					int a = nb; 
					pkaAcidType[atom][4] = a;
					if ( betaAromAtom) {
						if ( isThion(a) ) { 
							pkaAcidType[atom][0] = 23;
							return true;
						}				
						pkaAcidType[atom][0] = 3;
						return true;
					}
					else { 

						if ( isThion(a) ) { 
							if ( isDelocAbleRing(getNonARingIndex(atom)) ) {
								pkaAcidType[atom][7] = 100;
								pkaAcidType[atom][0] = 22;
								return true;
							}
							pkaAcidType[atom][0] = 22;
							return true;
						}
						else if (isDelocAbleRing(getNonARingIndex(atom)) ) {
							pkaAcidType[atom][7] = 100;
							pkaAcidType[atom][0] = 4;
							return true;
						}

						pkaAcidType[atom][0] = 4;
						return true;
					}
				}
			}

			if ( ketoCount == 0 ) { // has no carbonyl neighbours

				// With three or more aromatic neighbours and no beta aromatic atom, neither test
				// matches and control falls through to the beta search.
				if ( betaAromAtom ||  ac == 2 ) {			
					pkaAcidType[atom][0] = 5;

					return true;
				}

				if (ac == 1) {
					int[] rInfo = findLargestRing(aAroma);	

					if (rInfo[1] ==1) pkaAcidType[atom][7] = 10;

					int u = isAraPyridone(atom);
					if (u != -1) {
						pkaAcidType[atom][0] = 28;  
						if (u == 1) pkaAcidType[atom][7] = 10;
						else if (u == 2) pkaAcidType[atom][7] = 20;
					}
					else {
						pkaAcidType[atom][0] = 6;
					    if ( anyVinil ) {   
							pkaAcidType[atom][7] = 20;
					 	}
			     	}
					return true;
			
				}

			}	

		}

		// aromatic atom in beta position
		for ( int i=0; i<size & !betaAromRoot; i++) {
			nb = cHtab[atom][i];
			sizenb = cHtab[nb].length;

			for ( j=0; j<sizenb & !betaAromRoot; j++) {
				if ( isArA(cHtab[nb][j]) ) {
					alphaAtom = nb;
					betaAromRoot = true;
					bAroma = cHtab[nb][j];
					pkaAcidType[atom][2] = bAroma;
				}
			}	
		}

		// The beta route applies only if the linking atom is marked delocalizable.
		if (betaAromRoot & delocAble[alphaAtom] == 1 ) { 

			boolean alphaSO2 = false;
			boolean sideSO2  = false;

			boolean alphaKeto = false;
			boolean sideKeto = false;
			
			int ketoCarbon = -1 , nnb = -1, bondOrder = -1;

			for (int i=0; i<size; i++) {
				nb = cHtab[atom][i];
				sizenb = cHtab[nb].length;
				ketoCount = 0;

				for (j = 0; j<sizenb; j++) {
					nnb = cHtab[nb][j];
					if (nnb < MOLATOMS & nnb != atom ) {
						bondOrder = getBondType( bHtab[nb][nnb] );
						if ( bondOrder > 1 & bondOrder < 4) {
							String symb =  getSymbol( nnb );
							if ( symb.equals("S") || symb.equals("O")) ketoCount++;
						}
					}
				}
						
				if ( ketoCount > 1 ) {
					int a = nb;
					pkaAcidType[atom][3] = a;
					if ( nb == alphaAtom) {
						alphaSO2 = true;
					} 
					else sideSO2 = true;
				}

				if ( ketoCount == 1 ) {
					if ( nb == alphaAtom ) {
						alphaKeto = true;
						ketoCarbon = nb;
						pkaAcidType[atom][4] = ketoCarbon;
					}
					else sideKeto = true;
				}
			}
			
			if ( alphaSO2) {
				if ( isDelocAbleRing(getNonARingIndex(atom)) ) {
					pkaAcidType[atom][7] = 100;
				}
				if ( sideKeto ) {
					pkaAcidType[atom][0] = 7;
					int[] rInfo = findLargestRing(bAroma);
					if (rInfo[1] ==1) {
						// If both a delocalizable ring and a largest-ring flag apply, the result
						// is 20. The flag alone gives 10.
						if (pkaAcidType[atom][7] == 100) pkaAcidType[atom][7] = 20;
						else pkaAcidType[atom][7] = 10;
					}
					return true;
				}
				else if (sideSO2) { 
					pkaAcidType[atom][0] = 8;
					return true;
				}
				pkaAcidType[atom][0] = 9;
				return true;
			}

			else if (alphaKeto) {
				ridx = getNonARingIndex(atom);
				if ( isDelocAbleRing(ridx) ) 
					pkaAcidType[atom][7] = 100;

				if ( sideSO2) {
					pkaAcidType[atom][0] = 10;
					return true;
				} 
				else if ( sideKeto) {
					pkaAcidType[atom][0] = 11;
					if ( sAra[atom] == 1) {
						// Ring size 5 or 7 gives 70. Any other size gives 80.
						if ( nonAring[ridx].length == 5 || nonAring[ridx].length == 7 )
							pkaAcidType[atom][7] = 70;
						else
							pkaAcidType[atom][7] = 80;
					}

					return true;
				}
				if ( isThion ( pkaAcidType [atom][4] ) ) {
					pkaAcidType[atom][7] = 200;
				}
				pkaAcidType[atom][0] = 12;
			return true;
			}

		}

		//  -= Other acids begin =-

		boolean RSO2 = false, RCO = false, doubleRSO2 = false, doubleRCO = false, RCX = false, RCN = false;
        ketoCount = 0;
		int ketoCarbon = -1;
			
		for (int i=0; i<size; i++) {
			nb = cHtab[atom][i];
			sizenb = cHtab[nb].length;
			ketoCount = 0;
					
			for (j = 0; j<sizenb; j++) {
				int nnb = cHtab[nb][j];
				if (nnb < MOLATOMS & nnb != atom ) {
					int bondOrder = getBondType( bHtab[nb][nnb] );
					if ( bondOrder > 1 & bondOrder < 4) {
						String symb =  getSymbol( nnb );
						if (symb.equals("S") ) ketoCount++;
					    else if ( symb.equals("O") )	ketoCount++;
						else if (symb.equals("C") ) {
							RCX = true;
							pkaAcidType[atom][6] = nb;
						}
						else if (symb.equals("N")) {
							RCN = true;
							pkaAcidType[atom][6] = nb;
						}
					}
				}
			}
						
			// Two or more S/O multiple bonds count as a sulfonyl-like centre. A second such
			// neighbour sets doubleRSO2, and slot [3] keeps the last one.
			if ( ketoCount > 1 ) {
				int a = nb;
				pkaAcidType[atom][3] = a;
				if ( !RSO2 ) {
					RSO2 = true;
				} 
				else doubleRSO2 = true;
			}	
			else if ( ketoCount == 1 ) {
				// The first carbonyl-like neighbour goes to [4] and the second to [6]. Slot [6] is
				// also written by the C and N cases above, so the last write wins.
				if ( !RCO ) {
					RCO = true;
					ketoCarbon = nb;
					pkaAcidType[atom][4] = ketoCarbon;
				}
				else {
					doubleRCO = true;
					pkaAcidType[atom][6] = nb;
				}
			}
		}

		// Sulfonyl neighbours take precedence over carbonyl ones.
		if (RSO2) //xSO2NH
		{
			if (RCO) 	{ // SO2NHCO
				pkaAcidType[atom][0] = 13;
				return true;
			}
			else if ( doubleRSO2) {
				pkaAcidType[atom][0] = 14;
				return true;
			}
			pkaAcidType[atom][0] = 15;
			return true;
		}
		else if (RCO) {     //any CONH

			if (doubleRCO) { //CONHCO
				// getBarbital returns 1, 2, 3, or 0 when nothing matches.
				int barbType = getBarbital(atom);
				if ( barbType == 1 ) {
					pkaAcidType[atom][0] = 20;
					return true;
				}
				else if (isThion(pkaAcidType[atom][4]) || isThion(pkaAcidType[atom][6]) ) {
					if (isDelocAbleRing(getNonARingIndex(atom)) ) {
						pkaAcidType[atom][7] = 100;
						pkaAcidType[atom][0] = 25;
						return true;
					}
					if (barbType == 2) pkaAcidType[atom][7] = 200;
					pkaAcidType[atom][0] = 25;
					return true;
				}
				else {
			    	int ri = getNonARingIndex(atom);

				   	if (isDelocAbleRing(ri) ) {
						int z;
				    	// Tags every ring atom's slot [8] with this ring index.
				    	setRindex(ri);
				    	if (isPolRing(ri) )	z = 100;
				   	    else z = 600;
						pkaAcidType[atom][7] = z;

			    	  	pkaAcidType[atom][0] = 16; 	
						return true;
					}
				   	else if (barbType == 2) {
						pkaAcidType[atom][7] = 200;
						pkaAcidType[atom][0] = 16; 	
						setRindex(ri);
						return true;
				
					}
					else if (barbType == 3) {
					   	pkaAcidType[atom][7] = 300;
						pkaAcidType[atom][0] = 16; 	
						setRindex(ri);
						return true;
					}
					else if (ri == -1) {					
						pkaAcidType[atom][7] = 400;
						pkaAcidType[atom][0] = 16; 	// not in a ring
				    	return true;
					}
					pkaAcidType[atom][0] = 16;
						return true;
				}
			}
			else if (RCX) { // XCONH
				int rInd = getNonARingIndex(atom);
				if ( isDelocAbleRing(rInd) ) {
					setRindex(rInd);
					if ( isCondensed(atom, rInd) ) {
						pkaAcidType[atom][7] = 200;
						pkaAcidType[atom][0] = 26;
						return true;
					}

					if ( isPolRing(rInd) ) pkaAcidType[atom][7] = 100;
					else pkaAcidType[atom][7] = 600;
					pkaAcidType[atom][0] = 26;
					return true;
				}
				else if (pg.groupType[atom] == 11 || pg.groupType[atom] == 12) {
						pkaAcidType[atom][7] = 300;
				}
				pkaAcidType[atom][0] = 26;
				return true;
			}

			else if (RCN) {
				int rInd = getNonARingIndex(atom);

				if ( isDelocAbleRing(rInd) ) {
					// Type 16 is set either way. The ring only adds modifier 500.
					pkaAcidType[atom][7] = 500;
					pkaAcidType[atom][0] = 16; 
				}
									
				pkaAcidType[atom][0] = 16;
				return true;
			}
				
			typeHydroxamic = isHydroxamic(atom);
			if (typeHydroxamic == 1) {
				pkaAcidType[atom][0] = 18;
				return true;
			}
			else if (typeHydroxamic == 2) {
				pkaAcidType[atom][0] = 21; 
				return true;
			}

			else if ( isThion(ketoCarbon) ) {
				pkaAcidType[atom][0] = 19;
				return true;
			}

			else if ( (pg.carboxy[ketoCarbon] == 600 || pg.carboxy[ketoCarbon] == 500 ) && isAraXCarbamoyl(ketoCarbon) ) {
				pkaAcidType[atom][0] = 24;
				return true;
			}
			else 
		 	{
				int rInd = getNonARingIndex(atom);
				if ( isDelocAbleRing(rInd) )   pkaAcidType[atom][7] = 100;
		        else if (rInd != -1) 		pkaAcidType[atom][7] = 200;
			
				else if (rInd == -1) {		
					if (isTerminalCONH2(atom)) pkaAcidType[atom][7] = 320;
					else pkaAcidType[atom][7] = 300;
				}
				pkaAcidType[atom][0] = 17;  // Amide  
				return true;
			}
		}

		// Reached only when no sulfonyl or carbonyl neighbour was found.
		int z = isAliPyridone(atom);
		if ( z != -1) {
			pkaAcidType[atom][0] = 27;
			if (z == 1) {
				pkaAcidType[atom][7] = 10;
			}
			else if (z == 2) {
				pkaAcidType[atom][7] = 20;
			}
			return true;
		}

		if (isInRing[atom]) {
			int info = isSemiAromaticRing(getLargestRingIndex(atom) );
			if ( info == 100 || info == 200) {
				pkaAcidType[atom][0] = 29;
				return true;
			}
		}
		
		int uu = isSemiAraNHR( atom);
		if (uu != -1) {
			aAroma = uu;
			pkaAcidType[atom][0] = 6; 
			pkaAcidType[atom][1] = aAroma; 
			pkaAcidType[atom][7] = 10;
			return true;
		}

		// -2 marks an NH that matched no class.
		pkaAcidType[atom][0] = -2;

		return false;
	}

	/**
	 * True when at most one neighbour has carboxy code 200, including none.
	 */
	private boolean isTerminalCONH2( int atomIndex) {
		int conh2Count = 0, nb = 0;
		for ( int i=0; i<cHtab[atomIndex].length; i++) {
			nb = cHtab[atomIndex][i];
			if ( nb < MOLATOMS ) {
				if ( pg.carboxy[nb] == 200 ) conh2Count++;
			}
		}
		
		if ( conh2Count > 1 ) return false;
		return true;
	}

	/**
	 * Returns the first neighbour with sAra set, or -1.
	 */
	private int isSemiAraNHR ( int atomIndex ) {
		int nb = 0;
        for (int i=0; i<cHtab[atomIndex].length; i++) {
			nb = cHtab[atomIndex][i];
			if (nb < MOLATOMS && sAra[nb] == 1 ) {
				return nb;
			}
		}

		return -1;
	}

	/**
	 * Returns isKetoRing's 1 or 2, else -1.
	 */
	private int isAliPyridone( int atom ) {
		if (pkaBasicType[atom][0] == 1000 && pkaBasicType[atom][1] == 25 && isInRing[atom]) {
            int ri = getNonARingIndex(atom);
			int ketoKind = isKetoRing(ri);
			if (ketoKind == 1) return 1;
			else if (ketoKind == 2) return 2;
		}

		return -1;
	}

	private int isAraPyridone( int atom) { 
		if (pkaBasicType[atom][0] == 1 && isInRing[atom]) {
			int ri = getNonARingIndex(atom);
						
			int ketoKind = isKetoRing( ri );

			if (ketoKind == 1) return 1;
			else if (ketoKind == 2) return 2;
		}

		return -1;
	}

	private void setRindex( int rInd) {
		int ra = 0;
		for (int i=0; i<nonAring[rInd].length; i++) {
				ra = nonAring[rInd][i];
				pkaAcidType[ra][8] = rInd;
		}
	}

	/**
	 * A ring counts when at least two ring atoms carry carboxy code -1.
	 */
	private boolean isPolRing ( int rIndex) {
        int polCount = 0, ra =0;

		for ( int i=0; i<nonAring[rIndex].length; i++) {
			ra = nonAring[rIndex][i];
			if ( pg.carboxy[ra] == -1 ) 
				polCount++;
		}

		if ( polCount >= 2 ) return true;
		else return false;
	}

	/**
	 * Uses the side atom in slot [6]. It is true if a neighbour other than atom lies in a
	 * different delocalizable ring.
	 */
	private boolean isCondensed( int atom, int rInd) { 
		int ri, carbon = pkaAcidType[atom][6], nb;
		for ( int i=0; i<cHtab[carbon].length; i++) {
			nb  = cHtab[carbon][i];
			if ( nb < MOLATOMS && nb != atom) {
				ri = getNonARingIndex(nb);
				if ( ri != rInd  && isDelocAbleRing(ri) ) return true;
			}
		}
		
		return false;
	}

    /**
     * All ring atoms must be delocalizable. An index of -1 gives false, and an empty ring would
     * give true because 0 equals 0.
     */
    protected boolean isDelocAbleRing( int rIndex) {
		if (rIndex == -1) return false;

		int delocCount = 0;

		for ( int i=0; i<nonAring[rIndex].length; i++) {
			if ( delocAble[nonAring[rIndex][i]] == 1) delocCount++;
		}

		if ( delocCount == nonAring[rIndex].length ) return true;
		else return false;
	}

	/**
	 * True for a delocalizable ring that has an atom with carboxy code 1 or 1200, or one with 200
	 * or 800 on C or S.
	 */
	private boolean isPolarizedRing ( int rIndex ) {
		if ( isDelocAbleRing( rIndex ) ){ 
			int ra = 0;
			for ( int i=0; i<nonAring[rIndex].length; i++) {
				ra = nonAring[rIndex][i];
				int carboxyType = pg.carboxy[ra];
				int ringAtom = nonAring[rIndex][i];

				if (  carboxyType == 1 || carboxyType == 1200) { 
					return true;
				}

				if ( (carboxyType == 200 || carboxyType == 800 ) && 
					(getSymbol(ringAtom).equals("C") || getSymbol(ringAtom).equals("S"))) {   
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * The first ring atom with code 1 or 1700 decides, so atom order matters.
	 */
	private int isKetoRing( int rIndex ) { 
		for ( int i=0; i<nonAring[rIndex].length; i++ ) {
			if (pg.carboxy[nonAring[rIndex][i]] == 1) return 1;
			if (pg.carboxy[nonAring[rIndex][i]] == 1700) return 2;
		}

		return -1;
	}

	/**
	 * True if any atom two bonds from ketoCarbon is aromatic.
	 */
	private boolean isAraXCarbamoyl( int ketoCarbon) {
		int nb;

		for ( int i=0; i<cHtab[ketoCarbon].length; i++) {
			nb = cHtab[ketoCarbon][i];
			for ( int j=0; j<cHtab[nb].length; j++) {
				if ( isArA(cHtab[nb][j]) ) return true;
			}
		}

		return false;
	}

	/**
	 * Only rings of size 6 or less are scanned. For size 6 with five atoms coded 200 or 500, the
	 * result is 1 when the remaining atom is CH2 and carbons outnumber nitrogens by exactly one (3
	 * C, 2 N). Otherwise it is 2. Smaller rings give 3.
	 */
	private int getBarbital (int nhAtom) {
		int rInd = getNonARingIndex(nhAtom);
		int i=0, ac = 0, ch2 = 0, nb = 0, size = 0,
			nCount = 0, cCount = 0;
		boolean any=false;

		if (rInd != -1) {
			size = nonAring[rInd].length;

			if ( size <= 6) {
				for (i=0; i<size; i++) {
					nb = nonAring[rInd][i];
					if ( pg.carboxy[nb] == 200 || pg.carboxy[nb] == 500 ) {
						ac++;
						if  (isNitrogen(nb)) { // atom is nitrogen
                            nCount++;
						}
						else if (getSymbol(nb).equals("C")) {
							cCount++;
						}
					}
					else if (pg.carboxy[nb] == -1) {
						any = true;
						// Keeps the last atom coded -1.
						ch2 = nb;
					}
				}
			}

			if ( ac == 5 && size ==6 ) {
				if (any) {
					if ( isCH2(ch2) && cCount -nCount == 1 ) return 1;
					return 2;
				}
				return 2;
			}

			if ( ac <= 5 && size < 6) {
				return 3;
			}
		}

		return 0;
	}

	/**
	 * Exactly two H neighbours.
	 */
	private boolean isCH2 ( int atom) {
		int nb = -1, hCount = 0;

		for ( int i=0; i<cHtab[atom].length; i++) {
			nb = cHtab[atom][i];
			if  ( getSymbol(nb).equals("H") ) 
				hCount++;
		}

		if ( hCount == 2 ) return true;

		return false;
	}
				
	/**
	 * True if any S neighbour is bound with bond type 2.
	 */
	private boolean isThion (int ketoCarbon ) {
		int nb = 0, bondOrder = 0;

		for (int i=0; i<cHtab[ketoCarbon].length; i++) {
			nb = cHtab[ketoCarbon][i];
			if  ( getSymbol(nb).equals("S") ) {
				bondOrder  = getBondType( bHtab[ketoCarbon][nb] );
				if ( bondOrder == 2 ) return true;
			}
		}
		return false;
	}

	/**
	 * Reads only the first two neighbours, so cHtab[atom] needs at least two entries. The first
	 * neighbour is checked before the second. Code 900 gives 1, 1000 gives 2, anything else gives
	 * 0.
	 */
	private int isHydroxamic (int atom) {
		int nb1 = cHtab[atom][0], nb2 = cHtab[atom][1];
		int ind = 0;

			if ( nb1 < MOLATOMS ) {
				if ( pg.carboxy[nb1] == 900 )	{		
					ind = 1;
					return ind;
				}
				else if ( pg.carboxy[nb1] == 1000 ) {
					ind =  2;
					return ind;
				}
			}

			if ( nb2 < MOLATOMS ) {
				if ( pg.carboxy[nb2] == 900 )	{
					ind = 1;  
					return ind;
				}
				else if ( pg.carboxy[nb2] == 1000 ) {
					ind = 2;
					return ind;
				}
			} 

		return ind;
    }
		
	/**
	 * Returns the charge of the first H neighbour, or 0 if there is none.
	 */
	private double getHCharge ( int atom ) {
		for ( int i=0; i<cHtab[atom].length; i++) {
			if ( getSymbol( cHtab[atom][i] ).equals("H") )
					return Qsum[cHtab[atom][i]];
			}

		return 0;
	}

    public double setAtomSphere(int atom, int shellCount, double dFact) {

        int MAXSPHERE = shellCount;

        int distance, hCount;
        boolean sChange;
        int [] sAtom;

        int actAtom = atom;

        // This overwrites the shared sphere, sphereSize and atomCount, which later helpers read.
        sphereSize = 0;
        hCount = 0;
        sAtom = new int[MOLATOMS];

        sphere = new int[MOLATOMS];
        for (int i = 0; i < MOLATOMS; i++)
            sphere[i] = -1;
        distance = 1;
        sChange = true;

        double hInc, sum1, sum2, apol;
        hInc = sum1 = sum2 = apol = 0.0;

        double [] res = {0.0, 0.0, 0.0};

        // breadth-first walk over the neighbour shells up to MAXSPHERE
        int i =0;
        while (distance < MAXSPHERE+1 & sChange) {
            sChange = false;
            if (actAtom != -1) {
                int length = cHtab[actAtom].length;
                for (int j = 0; j < length; j++) {
                    int sphereAtom = cHtab[actAtom][j];
                    if (sphereAtom < MOLATOMS) {
                        // An sAtom value of 0 means the atom has not been reached yet. The start
                        // atom is excluded explicitly because its own entry stays 0, and a ring
                        // would otherwise add it back.
                        if ((sAtom[sphereAtom] == 0) & (sphereAtom != atom)) {
                            sAtom[sphereAtom] = distance;
                            sphere[sphereSize] = sphereAtom;
                            sphereSize++;
                        }
                    } else {
                        // Neighbour indices at or above MOLATOMS are hydrogens; they are counted
                        // but never walked. Each adds 0.314*dFact^(distance-1); with dFact 0.5, a
                        // hydrogen in the second shell adds 0.157.
                        hCount++;
                        hInc += 0.314*Math.pow(dFact,distance-1);
                    }
                }
            }
            // A -1 here means every discovered atom has already been expanded.
            if (sphere[i] != -1) {
                actAtom = sphere[i];
                // Atoms are expanded in discovery order, so shells come out breadth-first and each
                // new shell is one deeper than the atom being expanded. Once an atom at MAXSPHERE
                // is expanded, distance becomes MAXSPHERE+1 and the loop ends, so recorded
                // distances stay within 1..MAXSPHERE.
                distance = sAtom[actAtom] + 1;
                sChange = true;
            } else sChange = false;
            i++;
            // sphere holds MOLATOMS slots, so i stops there and cannot index past the buffer.
            if (i == MOLATOMS) sChange = false;
        }

        atomCount = 0;

        for (i = 0; i < sphereSize; i++) {
            int a = sphere[i];
            distance = sAtom[a];
            res = getAtomPol_pKa(a);
            // Heavy atoms are damped the same way; with dFact 0.5, an atom at distance 3 weights
            // res[0] by 0.25. res[1] enters undamped.
            sum1 += Math.pow(dFact, distance - 1) * res[0];
            atomCount++;
            sum2 += res[1];
        }

        sum2 += hCount;
        sum1 = Math.pow((sum1 + hInc), 2);
        // apol = 4*(weighted sum + hInc)^2 / (sum of res[1] + hCount). An atom with no heavy
        // neighbours and no hydrogens gives 0/0, which is NaN in double arithmetic.
        apol = 4 * sum1 / sum2;

        return apol;
    }

    private double getAliphaticPolInc(int atom, int shellCount, double dFact) {

        int MAXSPHERE = shellCount;

        int distance, hCount, s;
        int j;
        boolean sChange;
        int [] sAtom;
        int a;

        int actAtom = atom;

        s = 0;
        hCount = 0;
        sAtom = new int[MOLATOMS];

        int [] c = new int[MOLATOMS];
        for (int i = 0; i < MOLATOMS; i++)
            c[i] = -1;
        distance = 1;
        sChange = true;

        double hInc, sum1, sum2, apol;
        hInc = sum1 = sum2 = apol = 0.0;

        double [] res = {0.0, 0.0, 0.0};

        // same shell walk as setAtomSphere, skipping aromatic atoms
        int i =0;
        while (distance < MAXSPHERE+1 & sChange) {
            sChange = false;
            if (actAtom != -1) {
                int length = cHtab[actAtom].length;
                for (j = 0; j < length; j++) {
                    int sphereAtom = cHtab[actAtom][j];
                    if (sphereAtom < MOLATOMS) {
                        // Aromatic atoms are never recorded, so the walk does not pass through
                        // them. Hydrogens on the atoms it does expand are still counted. The local
                        // buffer leaves sphere and sphereSize alone, but atomCount is overwritten.
                        if ((sAtom[sphereAtom] == 0) & (sphereAtom != atom) && (!isArA(sphereAtom))) {
                            sAtom[sphereAtom] = distance;
                            c[s] = sphereAtom;
                            s++;
                        }
                    } else {
                        hCount++;
                        hInc += 0.314*Math.pow(dFact, distance-1);
                    }
                }
            }
            if (c[i] != -1) {
                actAtom = c[i];
                distance = sAtom[actAtom] + 1;
                sChange = true;
            } else sChange = false;
            i++;
            if (i == MOLATOMS) sChange = false;
        }

        atomCount = 0;

        for (i = 0; i < s; i++) {
            a = c[i];
            distance = sAtom[a];
            res = getAtomPol_pKa(a);
            sum1 += Math.pow(dFact, distance - 1) * res[0];
            atomCount++;
            sum2 += res[1];
        }

        sum2 += hCount;
        sum1 = Math.pow((sum1 + hInc), 2);
        apol = 4 * sum1 / sum2;

        return apol;
    }

    public void setHBondTable() {

        int chg;

        boolean start = true;

        // Every branch only adds into cyanoInc, and some also write HBT, so running this twice
        // doubles each correction. The else-if chain means an atom with pkaAcidType[atom][5] equal
        // to 1 never reaches the basic-type branches. Corrections apply only to neutral atoms,
        // except setAminHCount and the carboxy 500 case.
        for(int i = 0; i< pkaAtomCount; i++) {

            int atom = pkaActiveAtoms[i];
            int acidType1 = pkaAcidType[atom][0];

            if (pkaAcidType[atom][5] == 1) {
                if ((acidType1 == 0) || (acidType1 == 1)) {
                    chg = atomArray[atom].getCharge();

                    if (chg == 0) {
                        int abAtom = (acidType1 == 0 ? pkaAcidType[atom][1] : pkaAcidType[atom][2]);

                        sethBond1(atom, abAtom, acidType1);

                        if (acidType1 == 0) {
                            setSimplePhenol(abAtom, atom);
                            setEsterHbond(atom, abAtom);

                            setArOHDelocalization(atom);
                            setParaMetaCorr(atom, abAtom);
                            setArOHBond(atom, abAtom);
                            setOrthoCorr(atom, abAtom);

                            if (pkaAcidType[atom][7] != 10) setAzaOHBond(atom);
                        }
                        if (acidType1 == 1) {
                            setOrthoEffect(atom, abAtom);
                            setParaMeataEffect(atom, abAtom);
                        }
                    }
                } else if (acidType1 == 15) {
                    chg = atomArray[atom].getCharge();
                    if (chg == 0) setCarboxylCN(atom);
                }

                if ((acidType1 == 8) || (acidType1 == 15)) {
                    chg = atomArray[atom].getCharge();
                    if (chg == 0) {
                        // The helpers below read sphere, sphereSize and dist, so each distance
                        // call stays ahead of them, and its range bounds what they see.
                        getAtomDistances(atom, 10);
                        setAlphaAminInc(atom);
                        setHaloCorrection(atom);
                        setMalonCorrection(atom);
                        setabCOOH(atom);
                        aliCarboxylCount++;
                    }
                } else if (acidType1 == 10) {
                    chg = atomArray[atom].getCharge();
                    if (chg == 0) {
                        // Here distances are measured from pkaAcidType[atom][3], not from the
                        // acidic atom itself.
                        getAtomDistances(pkaAcidType[atom][3], 4);
                        setEWDeffect(atom);
                    }
                } else if (acidType1 == 6) {
                    chg = atomArray[atom].getCharge();
                    if (chg == 0) {
                        getAtomDistances(atom, 4);
                        setSO2Corr(atom);
                    }
                }
            } else if (pkaBasicType[atom][0] == 1000) {
                chg = atomArray[atom].getCharge();
                if (chg == 0) {
                    getAtomDistances(atom, 10);
                    if (pkaBasicType[atom][3] == 3) setStericHidrance(atom);
                    if (isInRing[atom] && !isHeteroNbExist(atom)) setPyrrolidineInc(atom, pkaBasicType[atom][3]);
                    setAminCN(atom);

                    if (mpk0[atom] > 4.0) {
                        if (!isAlphaAmineAcid()) aliAminCount++;
                    }
                }
            } else if (pkaBasicType[atom][0] == 2000) {
                chg = atomArray[atom].getCharge();
                if (chg == 0) {
                    // phosphine is true only for this setAminCN call and is reset afterwards, so
                    // every other setAminCN call sees it false.
                    phosphine = true;
                    getAtomDistances(atom, 10);
                    setAminCN(atom);
                    phosphine = false;
                }
            } else if (pkaBasicType[atom][0] == 200) {
                // This needs at least two entries in cHtab[atom], and the first two must both be
                // carbon.
                if ((getSymbol(cHtab[atom][0]).equals("C")) && (getSymbol(cHtab[atom][1]).equals("C"))) {
                    chg = atomArray[atom].getCharge();
                    if (chg == 0) {
                        getAtomDistances(atom, 3);
                        int ri = findSmallestAraRing(atom);
                        setAzaInc(atom, ri);
                    }
                }
            } else if ((pkaBasicType[atom][0] == 500) || (pkaBasicType[atom][0] == 600)) {
                chg = atomArray[atom].getCharge();
                if (chg == 0) {
                    getAtomDistances(atom, 5);
                    if (pkaBasicType[atom][0] == 500) setHBond3(atom);
                    setHaloAndPyrazineInc(atom);
                    setDecreasedHyperConj(atom);
                    setCyanoCorrection(atom);
                }
            } else if (pkaBasicType[atom][0] == 1) {
                setAminHCount(atom);
                chg = atomArray[atom].getCharge();
                if (chg == 0) {
                    for (int j = 0; j < cHtab[atom].length; j++) {
                        if (isArA(cHtab[atom][j])) {
                            int abAtom = cHtab[atom][j];
                            setAnilinOrthoEffect(atom, abAtom, start);
                            // start is set once for the whole loop, not per atom. Only the first
                            // aromatic neighbour of the first matching atom is passed true; every
                            // later call gets false.
                            start = false;
                            setAnilinParaEffect(atom, abAtom, pkaBasicType[atom][3]);
                        }
                    }
                }
            } else if (pkaAcidType[atom][5] == 2) {
                chg = atomArray[atom].getCharge();
                if (pg.carboxy[atom] == 500) {
                    if (!isArA(atom)) setCarboAmidHBond(atom);
                } else if ((pkaAcidType[atom][0] == 0) && (chg == 0)) {
                    getAtomDistances(atom, 3);
                    setAraNHAliCHAcidInc(atom);
                    setAraNHNO2Inc(atom);
                    setArANHInc(atom);
                } else if ((pkaAcidType[atom][0] == 17) && (chg == 0)) {
                    int a = getKetoRoot(atom);
                    getAtomDistances(a, 10);
                    setCONHHaloCorrection(atom);
                } else if ((pkaAcidType[atom][0] == 16) && (chg == 0)) {
                    getAtomDistances(atom, 10);
                    setCONHHaloCorrection(atom);
                }
            } else if (pkaBasicType[atom][0] == 3) {
                chg = atomArray[atom].getCharge();
                if (chg == 0) {
                    int y = pkaBasicType[atom][1];
                    if ((y == 1) || (y == 2)) {
                        setCHAcidCorrection(atom);
                        if (y == 1) {
                            getAtomDistances(atom, 5);
                            setAminCN(atom);
                        }
                    } else if ((y == 120) || (y == 121) || (y == 122)) {
                        setOrthoAmidinInc(atom);
                        if (sAra[atom] == 1) {
                            getAtomDistances(atom, 4);
                            setCyanoCorrection(atom);
                        }
                    } else {
                        if (sAra[atom] == 1) {
                            getAtomDistances(atom, 4);
                            setCyanoCorrection(atom);
                        }
                    }
                    if (mpk0[atom] > 4.0) {
                        // isAlphaAmineAcid only looks for an atom at distance 2, so range 2 is
                        // enough here.
                        getAtomDistances(atom, 2);
                        if (!isAlphaAmineAcid()) aliAminCount++;
                    }
                }
            } else if (pkaBasicType[atom][0] == 5) {
                chg = atomArray[atom].getCharge();
                if (chg == 0) setHeteroAraCorr(atom);
            } else if (pkaAcidType[atom][5] == 4) {
                chg = atomArray[atom].getCharge();
                if ((pkaAcidType[atom][0] == 67) && (chg == 0)) {
                    getAtomDistances(atom, 5);
                    setCHAcidCorr(atom);
                }
            }
        }
    }

    private void setEWDeffect(int atom) {
        for (int i = 0; i < sphereSize; i++) {
            // Breaking out of the labelled block ends the current atom, so an atom matched at
            // distance 3 is not also tested at 4.
            range: {
                int a = sphere[i];
                if (dist[a] == 3) {
                    if (pg.carboxy[a] == 900) cyanoInc[atom] += 0.25;
                    else if ((pg.carboxy[a] == 3) || (pg.carboxy[a] == 1000)) cyanoInc[atom] += 0.25;
                    break range;
                }
                if (dist[a] ==4) {
                    if (pg.carboxy[a] == 900) cyanoInc[atom] += 0.15;
                    else if ((pg.carboxy[a] == 3) || (pg.carboxy[a] == 1000)) cyanoInc[atom] += -0.1;
                    break range;
                }
            }
        }
    }

    private boolean isHeteroNbExist(int atom) {
        for (int i = 0; i< cHtab[atom].length; i++) {
            int nb = cHtab[atom][i];
            // Indices at or above MOLATOMS are skipped, so hydrogens never count as hetero
            // neighbours.
            if ((nb < MOLATOMS) && (!getSymbol(nb).equals("C"))) return true;
        }
        return false;
    }

    private void setPyrrolidineInc(int atom, int type) {
        int ri = getNonARingIndex(atom);
        if (ri != -1) {
            int size = nonAring[ri].length;
            // This applies only in a four- or five-membered non-aromatic ring; type values other
            // than 2 and 3 add nothing.
            if ((size == 5) || (size == 4)) {
                if (type == 2) cyanoInc[atom] += 1.23;
                else if (type == 3) cyanoInc[atom] += 0.6;
            }
        }
    }

    private void setHaloAndPyrazineInc(int atom) {
        int ri = findSmallestAraRing(atom);
        int rSize = aAtoms[ri].length;
        int nCount = 0;
        int h = 0;

        for (int i = 0; i < rSize; i++) if (getSymbol(aAtoms[ri][i]).equals("N")) nCount++;

        // This loop runs only for a six-membered ring holding one nitrogen. Each carboxy 1400
        // sphere atom whose first neighbour lies in that same aromatic ring adds -0.8.
        if ((nCount == 1) && (rSize == 6)) {
            for (int i = 0; i< sphereSize; i++) {
                int a = sphere[i];
                if (pg.carboxy[a] == 1400) {
                    int nb0 = cHtab[a][0];
                    if ((isArA(nb0)) && (isTheSameAraRing(ri, nb0))) {
                        cyanoInc[atom] += -0.8;
                        h++;
                    }
                }
            }
        }

        // The two-nitrogen test does not check ring size.
        if (nCount == 2) {
            boolean pyrazine = false;
            for (int i = 0; i <rSize; i++) {
                int ra = aAtoms[ri][i];
                if ((ra != atom) && (getSymbol(ra).equals("N"))) {
                    if (dist[ra] == 3) pyrazine = true;
                }
            }
            if (pyrazine) {
                int riL = getLargestAraRingIndex(atom);
                // The value is -2.4 when the largest aromatic ring holding the atom is
                // six-membered, otherwise -1.2.
                if (aAtoms[riL].length == 6) cyanoInc[atom] += -2.4;
                else cyanoInc[atom] += -1.2;
            }
        }
    }

    private void setCHAcidCorr(int cH) {
        double sum = 0.0;
        for (int i = 0; i < sphereSize; i++) {
            int a = sphere[i];
            int d = dist[a];
            int chg = atomArray[a].getCharge();

            if ((pkaBasicType[a][0] != -1) && (chg == 0)) {
                if (mpk0[a] < 0) {
                    // Neutral basic atoms lower the value by mpk0/(d*5), or by mpk0/(d*10) when
                    // mpk0 is negative. For example, mpk0 9 at d 3 gives -0.6, and mpk0 -2 at d 2
                    // gives +0.1. A positively charged basic atom falls through to the next
                    // branch.
                    sum += -mpk0[a] / (d * 10);
                } else {
                    sum += -mpk0[a] / (d * 5);
                }
            } else if (atomArray[a].getCharge() > 0) {
                // Any positively charged atom adds -10/(4d), e.g. -1.25 at d 2. Negatively charged
                // atoms add nothing.
                sum += -10.0/(d * 4.0);
            }

        }
        cyanoInc[cH] += sum;
    }

    private void setHeteroAraCorr(int nitrogen) {
        // This sets its own distances with range 4 rather than relying on the caller.
        getAtomDistances(nitrogen, 4);
        for (int i = 0; i < sphereSize; i++) {
            int a = sphere[i];
            int chg = atomArray[a].getCharge();
            if ((pkaBasicType[a][0] == 200) && (chg == 0)) {
                if (dist[a] == 4) cyanoInc[nitrogen] += 0.5;
                else if (dist[a] == 3) cyanoInc[nitrogen] += 1.0;
            }
        }
    }

    private void setSO2Corr(int oh) {
        for (int i = 0; i < sphereSize; i++) {
            int a = sphere[i];
            if ((pg.carboxy[a] == 800) && (getSymbol(a).equals("S"))) {
                if (dist[a] == 4) cyanoInc[oh] += -1.3;
                else if (dist[a] == 3) cyanoInc[oh] += -2.0;
            }
        }
    }

    private void setArANHInc(int araNH) {
        for (int i = 0; i < cHtab[araNH].length; i++) {
            int nb = cHtab[araNH][i];
            if ((nb < MOLATOMS) && (isArA(nb))) {
                for (int j = 0; j < cHtab[nb].length; j++) {
                    int nnb = cHtab[nb][j];
                    if ((nnb < MOLATOMS) && (!isArA(nnb)) && (getSymbol(nnb).equals("O"))) {
                        int chg = atomArray[nnb].getCharge();
                        if ((pkaAcidType[nnb][0] == 0) && (chg == 0)) {
                            cyanoInc[araNH] += 2.2;
                            // The same 2.2 is shifted from the oxygen to the nitrogen, once per
                            // qualifying oxygen on each aromatic neighbour.
                            cyanoInc[nnb] += -2.2;
                        }
                    }
                }
            }
        }
    }

    private void setAraNHAliCHAcidInc(int nh) {
        for (int i = 0; i < sphereSize; i++) {
            int a = sphere[i];
            if (getSymbol(a).equals("C")) {
                int chg = atomArray[a].getCharge();
                if ((pkaAcidType[a][0] >= 0) && (chg == 0) && (mpk0[a] != 0) && (mpk0[a] < 11)) {
                    if ((dist[a] == 3) || (dist[a] == 2)) cyanoInc[nh] += -1.0;
                    // The carbon is recorded even outside distances 2 and 3, and a later match
                    // overwrites an earlier one. hbtAIndex[nh] must be a valid HBT row.
                    HBT[hbtAIndex[nh]][19] = a;
                }
            }
        }
    }

    private void setAraNHNO2Inc(int nh) {
        for (int i = 0; i < sphereSize; i++) {
            int a = sphere[i];
            if (getSymbol(a).equals("N")) {
                if (pg.carboxy[a] == 1820) {
                    if (dist[a] == 3) cyanoInc[nh] += -0.9;
                    else if (dist[a] == 2) cyanoInc[nh] += -0.9;
                } else if (pg.carboxy[a] == 1300) {
                    if (dist[a] == 3) cyanoInc[nh] += 1.5;
                } else if (isArA(a)) {
                    if (dist[a] == 2) {
                        int ind1 = findSmallestAraRing(a);
                        int ind2 = findSmallestAraRing(nh);
                        // An aromatic nitrogen two steps away counts only if its smallest aromatic
                        // ring differs from that of nh.
                        if (ind1 != ind2) {
                            // Only the last qualifying nitrogen stays recorded in column 10.
                            HBT[hbtAIndex[nh]][10] = a;
                            cyanoInc[nh] += 2.5;
                        }
                    }
                } else if (sAra[a] == 1) {
                    if (dist[a] == 2) {
                        HBT[hbtAIndex[nh]][10] = a;
                        cyanoInc[nh] += 3;
                    }
                } else {
                    if (dist[a] == 2) {
                        int chg = atomArray[a].getCharge();
                        if ((pkaBasicType[a][1] >= 901) && (pkaBasicType[a][1] <= 905) && (chg == 0)) {
                            cyanoInc[nh] += 2.2;
                        }
                    }
                }
            } else if (getSymbol(a).equals("S")) {
                if ((pg.carboxy[a] == 800) && (dist[a] == 3)) cyanoInc[nh] += 2.0;
            } else if (getSymbol(a).equals("C")) {
                if ((pg.carboxy[a] == 1) || (pg.carboxy[a] == 2)) {
                    if (dist[a] == 3) {
                        if (pg.groupType[a] == 18) cyanoInc[nh] += -2.5;
                        else if (pg.groupType[a] == 22) cyanoInc[nh] += -2.0;
                    }
                } else if (pg.carboxy[a] == 200) {
                    if (dist[a] == 3) {
                        if ((pg.groupType[a] == 11) || (pg.groupType[a] == 12)) {
                            cyanoInc[nh] += -2.5;
                        } else {
                            if (isAcidCONH2(a)) cyanoInc[nh] += -1;
                        }
                        if (sAra[a] == 1) cyanoInc[nh] += 0.7;
                    } else if ((sAra[a] == 1) && (dist[a] == 2)) cyanoInc[nh] += 0.7;
                }
            }
        }
    }

    private boolean isAcidCONH2(int ketoCarbon) {
        for (int i = 0; i < cHtab[ketoCarbon].length; i++) {
            int nb = cHtab[ketoCarbon][i];
            // Hydrogen indices are skipped here as well.
            if ((nb < MOLATOMS) && (pkaAcidType[nb][5] == 2)) return true;
        }
        return false;
    }

    private void setOrthoAmidinInc(int atom) {
        int alpha = pkaBasicType[atom][4];
        // Distances are measured from pkaBasicType[atom][4], and each matching atom adds 1.35
        // again.
        getAtomDistances(alpha, 2);
        for (int i = 0; i < sphereSize; i++) {
            int a = sphere[i];
            if ((dist[a] == 2) && ((pg.carboxy[a] == 1000) || (pg.carboxy[a] == 1100)))
                cyanoInc[atom] += 1.35;
        }
    }

    protected boolean isAlphaAmineAcid() {
        // This reads sphere and dist as left by the most recent distance call, so callers set them
        // first.
        for (int i = 0; i < sphereSize; i++) {
            int a = sphere[i];
            if ((dist[a] == 2) && (pg.carboxy[a] == 300)) return true;
        }
        return false;
    }

    private void setArOHDelocalization(int oh) {
        getDelIsland(oh, 11);

        double sum = 0.0;
        int chg = 0;

        for (int i = 0; i < sphereSize; i++) {
            int a = sphere[i];
            int y = dist[a];

            chg = atomArray[a].getCharge();
            // Distances 1 and 2, and anything above 11, have no case and add nothing. Only the
            // -0.5 nitrogen branch checks charge.
            switch (y) {
                case 3 :
                    if (isNitrogen(a)) {
                        if (pg.carboxy[a] == 1300) {
                            sum += -0.15;
                        } else if (pg.carboxy[a] == 1200) {
                            sum += 0.6;
                        }
                    }
                    break;
                case 4:
                case 6:
                case 8:
                case 10:
                    if ((getSymbol(a).equals("C")) && (pg.carboxy[a] == 400)) {
                        // This is linear in distance: about -0.5 at 4, -0.39 at 6 and -0.17 at 10.
                        sum += (0.05556*(double)dist[a] - 0.7222);
                    }
                    break;
                case 5:
                case 7:
                case 9:
                case 11:
                    if (isNitrogen(a)) {
                        if (pg.carboxy[a] == 1300) {
                           // This gives -1.0 at 5, -0.75 at 7, -0.5 at 9 and -0.25 at 11.
                           sum += 0.125 * (double) dist[a] - 1.625;
                        } else if (pg.carboxy[a] == 100) {
                            sum += 0.125 * (double) dist[a] - 1.625;
                        } else if ((chg == 0) && (pkaBasicType[a][0] == 1)
                                    && (pkaBasicType[a][1] == 901)) {
                            sum += -0.5;
                        }
                    } else if (getSymbol(a).equals("C")) {
                        if (pg.carboxy[a] == 400) {
                            // This gives -1.15 at 5 and -0.25 at 11.
                            sum += 0.15 * (double) dist[a] - 1.90;
                        } else if (pg.carboxy[a] == 1) {
                            sum += -0.4;
                        }
                    }
                    break;
            }
        }
        cyanoInc[oh] += sum;
    }



  private void setCarboxylCN(int oh) {

    int b = pkaAcidType[oh][4];
    int alpha1 = pkaAcidType[oh][3];
    boolean find = false;
    int alpha2 = -1;
    int ai2 = -1;
    int nb = -1;
    int ct;
    int c15ID = -1;

    // Stops at the first neighbour of b, other than alpha1, joined by a double or higher bond; the
    // scan below walks the other neighbours of that atom.
    for (int i = 0; i < cHtab[b].length && !find; i++) {
      nb = cHtab[b][i];
      if (nb < MOLATOMS && nb != alpha1) {
        if (mol.getBond(bHtab[b][nb]).getType() >= 2) {
          find = true;
          ai2 = nb;
        }
      }
    }


    // Without such a neighbour no correction is made.
    if (find) {
      boolean hb1 = false;
      boolean hb2 = false;
      if (setArKetoHBond(b, oh)) {
        hb1 = true;
      }
      for (int k = 0; k < cHtab[ai2].length; k++) {
        alpha2 = cHtab[ai2][k];
        if (alpha2 < MOLATOMS && alpha2 != b) {
          int i = alpha2;
          // Ring atoms skip the stereo lookup and take the cis value (2).
          if (isInRing[alpha2]) {
            ct = 2;
          } else {
            ct = isCisorTrans(alpha1, b, ai2, alpha2);
          }

          if (pg.carboxy[i] != -1) {

            // In most cases below, ct 0 (no stereo flag) falls into the else branch and gets the
            // same increment as trans.
            switch (pg.carboxy[i]) {

            case 1:

              if (ct == 2) {
                cyanoInc[oh] += -0.7;
              } else {
                cyanoInc[oh] += -1.1;
              }

              break;

            case 2:

              if (ct == 2) {
                cyanoInc[oh] += -0.75;
              } else {
                cyanoInc[oh] += -1.15;
              }

              break;

            case 100:

              if (ct == 2) {
                cyanoInc[oh] += -0.75;
              } else {
                cyanoInc[oh] += -1.0;
              }

              break;

            case 200:

              if (ct == 2) {
                cyanoInc[oh] += -0.6;
              } else {
                cyanoInc[oh] += -0.85;
              }


              break;

            case 300:

              if ( (isCarboxylHBond(alpha2, alpha1, ct))) {
                int oh2 = getCarboxylOH(alpha2);
                c15ID = pkaAcidType[oh2][0];
                if (! (atomArray[oh2].getCharge() != 0)) {
                  switch (c15ID) {
                  case 15:

                    int beta2 = pkaAcidType[oh2][4];

                    hb2 = false;
                    if (setArKetoHBond(beta2, oh2)) {
                      hb2 = true;
                    }
                    // Pairing is skipped when either carboxyl already has an aryl-keto hydrogen
                    // bond; column 25 partners are written into both rows.
                    if (! (hb1 || hb2)) {
                      if (ct == 1) {
                        HBT[hbtAIndex[oh]][25] = oh2;
                        HBT[hbtAIndex[oh2]][25] = oh;
                      }
                      // Writing COOH15_COOH15 into column 1 marks both alpha atoms as taken, so
                      // isCarboxylHBond rejects them for any later pair because it needs -1 in
                      // both.
                      HBT[hbtAIndex[alpha2]][1] = COOH15_COOH15;
                      HBT[hbtAIndex[alpha1]][1] = COOH15_COOH15;
                    }

                    break;

                  }
                }
              }

              break;

            case 400:

              if (ct == 2) {
                cyanoInc[oh] += -0.7;
              } else {
                cyanoInc[oh] += -0.95;
              }

              break;

            case 500:

              if (ct == 2) {
                cyanoInc[oh] += -0.7;
              } else {
                cyanoInc[oh] += -0.95;
              }

              break;

            case 600:

              if (ct == 2) {
                cyanoInc[oh] += -0.4;
              } else {
                cyanoInc[oh] += -0.6;
              }
              break;

            case 700:

              if (ct == 2) {
                cyanoInc[oh] += -0.7;
              } else {
                cyanoInc[oh] += -0.9;

              }

              break;

            case 1000:

              // Only cis or ring placement counts here, and the increment is positive.
              if (ct == 2) {
                cyanoInc[oh] += 0.4;
              }

              break;

            case 1100:

              if (ct == 2) {
                cyanoInc[oh] += 0.4;
              }
              break;

            case 1400:

              // Only trans counts for this group.
              if (ct == 1) {
                cyanoInc[oh] += -0.3;
              }


              break;

            }
          }

          else if (isArA(alpha2)) {
            // ct 0 adds nothing for an aromatic alpha2.
            if (ct == 1) {
              cyanoInc[oh] += -0.7;
            } else if (ct == 2) {
              cyanoInc[oh] += -0.2;
            }
          }

        }
      }
    }
  }



  private boolean isCarboxylHBond(int alpha2, int alpha1, int ct) {
    int t = HBT[hbtAIndex[alpha2]][1];
    int tt = HBT[hbtAIndex[alpha1]][1];

    // Only a trans pair where neither alpha atom already has a value in HBT column 1 qualifies.
    if ( (ct == 1) && (t == -1) && (tt == -1)) {
      return true;
    }

    return false;
  }

  /**
   * Moves 1.5 between the two sites, so the sum of both increments is unchanged. The atom with the
   * higher mpk0 gains; on a tie oh loses and oh2 gains.
   */
  private void setHbondInc(int oh, int oh2) {
    if (mpk0[oh] > mpk0[oh2]) {
      cyanoInc[oh2] += -1.5;
      cyanoInc[oh] += 1.5;
    }
    else {
      cyanoInc[oh2] += 1.5;
      cyanoInc[oh] += -1.5;
    }
  }

  /**
   * Returns the first atom whose acid column 3 equals alpha, or 0 when none does.
   */
  private int getCarboxylOH(int alpha) {
    int i;
    for (i = 0; i < MOLATOMS; i++) {
      if (pkaAcidType[i][3] == alpha) {
        return i;
      }
    }
    return 0;
  }

  /**
   * The atom's own factor plus 0.15 times that of each heavy neighbour except bb. Example: a
   * carbon with two other carbon neighbours gives 1.7 + 2 × 0.15 × 1.7 = 2.21.
   */
  private double calStericFactor(int atom, int bb) {
    double sf;
    int i;

    double factor = 1.0;
    int nb;
    sf = factor * getStericFactor(atom);

    factor = 0.15;
    for (i = 0; i < cHtab[atom].length; i++) {
      nb = cHtab[atom][i];
      if ( (nb < MOLATOMS)) {
        if (nb != bb) {
          sf += factor * getStericFactor(nb);
        }
      }
    }
    return sf;
  }

  private double getStericFactor(int atom) {
    int protonCount;

    protonCount = atomArray[atom].getAtno();

    switch (protonCount) {
    case 6:
      return 1.7;

    case 7:
      return 1.5;

    case 8:
      return 1.4;

    case 9:
      return 1.35;

    case 17:
      return 1.8;

    case 35:
      return 1.95;

    case 53:
      return 2.15;

    case 15:
      return 1.9;

    case 16:
      return 1.85;

    // Unlisted elements use 1.818 × (0.713 + 0.282177 × Z)^0.25; for Z = 14 that is about 1.818 ×
    // 1.4695 ≈ 2.67.
    default:

      double tmp = 0.713 + 0.28217699999999996 * protonCount;
      return 1.818 * Math.pow(tmp,0.25);


    }
  }

  // 1: trans, 2: cis, 0: neither
  private int isCisorTrans(int atom1, int atom2, int atom3, int atom4) {

    if (mol.getStereo2(atom1, atom2, atom3, atom4) == 128) {
      return 1;
    }
    else {
      if (mol.getStereo2(atom1, atom2, atom3, atom4) == 64)
        return 2;
      else
        return 0;
    }
  }



  /**
   * Reads sphere and dist as they stand, so the caller must already have filled them from this
   * nitrogen; nothing here recomputes them.
   */
  private void setCyanoCorrection(int nitrogen) {

    int ri = findSmallestAraRing(nitrogen);
    int cy = 0;
    boolean semiArAN = false;

    // Gates the distance-2 aromatic nitrogen check and the larger penalty at distance 3.
    if (pkaBasicType[nitrogen][0] == 3 && sAra[nitrogen] == 1) {
      semiArAN = true;
    }


    double sum = 0.0;

    for (int i = 0; i < sphereSize; i++) {

      int atom = sphere[i];
      int d = dist[atom];

      // Distance 2 is handled in this branch, distances 3 and 4 in the else branch; any other
      // distance adds nothing.
      if ( (d != 3) && (d != 4)) {

        if (dist[atom] == 2) {
          if ((getSymbol(atom)).equals("C")) {
            if (pg.carboxy[atom] == 1) {

              if (pg.groupProperty[atom] == 421) {
                cyanoInc[nitrogen] += 2.1;
              }

              else {
                cyanoInc[nitrogen] += 1.5;
              }

            }
          }

          else if ( (getSymbol(atom)).equals("N") && (semiArAN && isArA(atom))) {

            int chg = atomArray[atom].getCharge();

            if (chg == 0) {
              if ( (pkaBasicType[atom][0] == 200) ||
                  (pkaBasicType[atom][0] == 500) ||
                  (pkaBasicType[atom][0] == 600)) {
                cyanoInc[nitrogen] += -2.0;
              }
            }

          }
        }
      }

      else {

        int t = pg.carboxy[atom];


        // The ring test needs some neighbour of the atom to lie on the nitrogen's smallest
        // aromatic ring ri.
        boolean commonRing = false;
        if ( (t == 400) || (t == 1300)) {
          for (int m = 0; ! (commonRing) && (m < cHtab[atom].length); m++) {
            if (isArA(cHtab[atom][m])) {
              if (isTheSameAraRing(ri, cHtab[atom][m])) {

                commonRing = true;

              }
            }
          }
          // Type 400 counts at distance 3 or 4, type 1300 only at distance 3.
          if ( (t == 400) && commonRing) {
            cyanoInc[nitrogen] += -2.0;
          }
          else if ( (t == 1300) && commonRing && (dist[atom] == 3)) {
            cyanoInc[nitrogen] += -1.3;
          }
        }

        if ( (getSymbol(atom)).equals("O")) {

          if (pkaAcidType[atom][0] == 0) {
            if (dist[atom] == 3) {
              int chg = atomArray[atom].getCharge();
              if (chg == 0) {

                // This branch also raises the oxygen's own increment, not just the nitrogen's.
                if (pkaBasicType[nitrogen][0] == 500) {
                  cyanoInc[nitrogen] += 1.0;
                  if (pkaBasicType[nitrogen][1] == 122) {
                    cyanoInc[atom] += 0.7;
                  }
                  else {
                    cyanoInc[atom] += 0.4;
                  }
                }
                else if (pkaBasicType[nitrogen][0] == 600) {
                  cyanoInc[nitrogen] += 0.4;
                  cyanoInc[atom] += 1.5;
                }
              }
            }
          }



          if ( (t == 1000) || (t == 1100)) {
            if (dist[atom] == 3) {
              commonRing = false;
              for (int m = 0; ! (commonRing) && (m < cHtab[atom].length);
                   m++) {
                if (isArA(cHtab[atom][m])) {
                  if (isTheSameAraRing(ri, cHtab[atom][m])) {
                    commonRing = true;
                  }
                }
              }

              if (commonRing) {
                cyanoInc[nitrogen] += 0.6;
              }

            }
          }
        }

        else if ( (getSymbol(atom)).equals("C")) {


          // An mpk0 of exactly 0.0 is skipped; any value below 11 qualifies.
          if (pkaAcidType[atom][0] >= 0) {

            int chg = atomArray[atom].getCharge();
            if ( (chg == 0) &&
                (mpk0[atom] != 0.0) &&
                (mpk0[atom] < 11.0)) {
              if (dist[atom] == 4) {
                // Example: mpk0 4.0 adds -(-0.904 + 3.44) = -2.536; the penalty shrinks as mpk0
                // rises, to about -0.95 near 11.
                cyanoInc[nitrogen] += -
                    (-0.226 * mpk0[atom] + 3.44);
              }
            }
          }

          else {

            // Non-acidic carbons with exactly two cHtab entries, one aromatic, lower the value
            // more at distance 4 than at 3.
            if ((cHtab[atom]).length == 2) {

              if (d == 4) {
                if (isArA(cHtab[atom][0]) || isArA(cHtab[atom][1])) {
                  cyanoInc[nitrogen] += -1.1;
                }
              }

              else if (d == 3) {

                if (isArA(cHtab[atom][0]) || isArA(cHtab[atom][1])) {
                  cyanoInc[nitrogen] += -0.4;
                }

              }
            }
          }
        }


        else if ( (getSymbol(atom)).equals("N")) {

          if ( (isArA(atom)) && (d == 3)) {
            if (pkaBasicType[atom][0] == 200) {
              int chg = atomArray[atom].getCharge();

              if (chg == 0) {
                if (semiArAN) {
                  // With a semi-aromatic nitrogen the penalty is 3.0 rather than 1.5.
                  cyanoInc[nitrogen] += - (1.0 + 2.0);
                }
                else {
                  cyanoInc[nitrogen] += -1.5;
                }
              }

            }
          }

        }

        else if ( (getSymbol(atom)).equals("S")) {
          if (pg.carboxy[atom] == 1) {
            if (dist[atom] == 3) {
              cyanoInc[nitrogen] += -2.0;
            }
          }
          else if (pg.carboxy[atom] == 800) {
            if (dist[atom] == 3) {
              cyanoInc[nitrogen] += -1.5;
            }
          }


        }

      }


    }
  }




  /**
   * An index at or above MOLATOMS counts the same as an explicit H neighbour; either makes the
   * result true.
   */
  private boolean isAldehyde(int atom) {

    int i;
    for (i = 0; i < cHtab[atom].length; i++) {
      if (cHtab[atom][i] >= MOLATOMS) {
        return true;
      }
      if ( (getSymbol(cHtab[atom][i])).equals("H")) {
        return true;
      }
    }
    return false;
  }






  /**
   * Does nothing if OH already has a partner in HBT column 26; partners are written into both
   * rows.
   */
  private void setArOHBond(int OH, int alpha) {

    boolean find = false;

    if (HBT[hbtAIndex[OH]][26] != -1) {
      return;
    }

    int ri = findSmallestAraRing(alpha);

    int i, j;

    int atom;
    int alpha2;
    int ri2;
    int c = 0;

    for (i = 0; ! (find) && (i < MOLATOMS); i++) {
      if ( (hconj[i] == 1) || (pg.carboxy[i] == 1100)) {

        if (isTwoFoldHyperConj(i) || (pg.carboxy[i] == 1100)) {

          // Only acyclic candidates are considered.
          if (! (isInRing[i])) {

            // This overwrites sphere and dist, which other methods read.
            getAtomDistances(i, 3);

            c = 0;
            // c restarts for each candidate i. OH itself and uncharged type-0 oxygens on a
            // different smallest aromatic ring from alpha are counted; the pairing is tried on the
            // second one at distance 3, and the first pairing ends both loops.
            for (j = 0; ! (find) && (j < sphereSize); j++) {
              atom = sphere[j];

              if (dist[atom] == 3) {

                int chg = atomArray[atom].getCharge();

                if ( (pkaAcidType[atom][0] == 0) &&
                    (atom != OH) && (chg == 0)) {
                  alpha2 = pkaAcidType[atom][1];
                  ri2 = findSmallestAraRing(alpha2);

                  if (ri != ri2) {
                    if ( (++c) == 2) {
                      if ( (HBT[hbtAIndex[OH]][26] == -1) &&
                          (HBT[hbtAIndex[atom]][26] == -1)) {
                        find = true;
                        HBT[hbtAIndex[OH]][26] = atom;
                        HBT[hbtAIndex[atom]][26] = OH;
                      }
                    }
                  }

                }
                else if (atom == OH) {
                  if ( (++c) == 2) {
                    if ( (HBT[hbtAIndex[OH]][26] == -1) &&
                        (HBT[hbtAIndex[atom]][26] == -1)) {
                      find = true;
                      HBT[hbtAIndex[OH]][26] = atom;
                      HBT[hbtAIndex[atom]][26] = OH;
                    }
                  }

                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * True only for exactly two aromatic heavy neighbours; three gives false.
   */
  private boolean isTwoFoldHyperConj(int Carbon) {

    int nb;
    int c = 0;

    int i;

    for (i = 0; i < cHtab[Carbon].length; i++) {

      nb = cHtab[Carbon][i];
      if (nb < MOLATOMS) {

        if (isArA(nb)) {
          c++;
        }

      }
    }
    if (c == 2) {
      return true;
    }

    return false;
  }

  private void setAnilinParaEffect(int aniline, int alpha, int aat) {
    // aat 1, 2 and 3 select the hc 2, 1 and 0 tables for type 1300 groups.
    int hc = 3 - aat;
    int t;
    int atom;
    int i;
    int alphaAtom;
    int chg;

    int m;
    int ri = findSmallestAraRing(alpha);
    int d;
    boolean commonRing;
    double sum = 0.0;
    int oNO2Count = 0;

    // Overwrites sphere and dist with distances up to 5 from the aniline.
    getAtomDistances(aniline, 5);

    for (i = 0; i < sphereSize; i++) {
      atom = sphere[i];

      d = dist[atom];
      if ( (d == 3) || (d == 5) || (d == 4)) {

        commonRing = false;
        t = pg.carboxy[atom];
        if ( (t == 1300) || (t == 400) || (t == 900) ||
            (t == 1000) || (t == 1100)) {

          for (m = 0; (! (commonRing)) && (m < cHtab[atom].length); m++) {
            if (isArA(cHtab[atom][m])) {
              if (isTheSameAraRing(ri, cHtab[atom][m])) {
                commonRing = true;
              }
            }
          }
        }

        if ( (t == 1300) && commonRing) {
          if (hc == 2) {
            if (dist[atom] == 5) {
              sum += -0.7;
            } else if (dist[atom] == 3) {
              // The first type 1300 group at distance 3 takes one value, every later one the
              // other; hc 2 with two such groups gives -0.7 + -2.2 = -2.9.
              sum += (++oNO2Count == 1) ? -0.7 : -2.2;
            }
          } else if (hc == 1) {
            if (dist[atom] == 5) {
              sum += -2.2;
            } else if (dist[atom] == 3) {
              sum += (++oNO2Count == 1) ? -1.8 : 2.0;
            }
          } else if (hc == 0) {
            if (dist[atom] == 5) {
              sum += -1.5;
            } else if (dist[atom] == 3) {
              sum += (++oNO2Count == 1) ? 2.0 : 2.0;
            }
          }
        } else if ( (t == 400) && commonRing) {
          if (dist[atom] == 5) {
            sum += -1.5;
          } else if (dist[atom] == 4) {
            sum += -0.5;
          }
        }
        else if ( (t == 900) && commonRing) {
          if (dist[atom] == 5) {
            sum += 0.75;
          }
        }
        else if ( (t == 1000) && commonRing) {
          if (dist[atom] == 5) {
            sum += 0.45;
          }
        }
        else if ( (t == 1100) && commonRing) {
          if (dist[atom] == 5) {
            sum += 0.15;
          }
        }
        else if (dist[atom] == 4) {
          if (isNitrogen(atom)) {

            chg = atomArray[atom].getCharge();

            if ( (pkaBasicType[atom][0] == 1000) ||
                (pkaBasicType[atom][0] == 5)) {

              if (chg == 0) {
                HBT[hbtAIndex[aniline]][23]++;
              }
            }
          }

        }
        else if (dist[atom] == 5) {

          chg = atomArray[atom].getCharge();

          if ( (pkaAcidType[atom][0] == 1) &&
              (pkaAcidType[atom][5] == 1) && (chg == 0)) {

            alphaAtom = pkaAcidType[atom][2];
            commonRing = false;

            if (isArA(alphaAtom)) {

              if (isTheSameAraRing(ri, alphaAtom)) {
                commonRing = true;
              }
            }

            if (commonRing) {
              sum += 0.5;
            }

          }
        }

      }
    }

    // Applied once after the scan.
    cyanoInc[aniline] += sum;

  }


  private void setDecreasedHyperConj(int nitrogen) {

    // ringInfo[0] is used as the ring index into aAtoms and ringInfo[2] selects the branch.
    int[] ringInfo = findLargestRing(nitrogen);
    int nb;
    int chg;
    int an = 0;
    int metaN = 0;

    int Quinoline = 122;
    int Acridine = 600;

    int hypCCount = 0;
    int i, j, k;

    if (ringInfo[2] >= 2) {
      int ri = ringInfo[0];
      for (i = 0; i < aAtoms[ri].length; i++) {
        int ra = aAtoms[ri][i];
        for (j = 0; j < cHtab[ra].length; j++) {
          nb = cHtab[ra][j];
          if (nb < MOLATOMS) {
            chg = atomArray[nb].getCharge();
            if (hconj[nb] == 1) {
              cyanoInc[nitrogen] += -0.4;
            }
            else if ( (chg == 0) && (pkaBasicType[nb][0] == 1)) {
              if (isOrthoNH2(ra, nb)) {
                an++;
              }
            }
          }
        }
      }

      // Needs more than two ortho-amino hits and exactly 2 in ringInfo[2].
      if (an > 2) {
        if (ringInfo[2] == 2) {
          cyanoInc[nitrogen] += -2.2;
        }
      }
    }
    else if (ringInfo[2] == 1) {

      int ri = ringInfo[0];
      for (i = 0; i < aAtoms[ri].length; i++) {
        int ra = aAtoms[ri][i];

        for (j = 0; j < cHtab[ra].length; j++) {
          nb = cHtab[ra][j];

          if (nb < MOLATOMS) {
            if (hconj[nb] == 1) {
              // dist here is whatever the caller left; getAtomDistances is only called further
              // down.
              if (dist[nb] == 2 || dist[nb] == 4) {
                cyanoInc[nitrogen] += -0.32;
              }
              else if (dist[nb] == 3) {
                cyanoInc[nitrogen] += 0.21;
              }
            }
          }
        }
      }
    }

    // Quinoline is matched on column 1 and Acridine on column 0.
    if ( (pkaBasicType[nitrogen][1] == Quinoline) ||
        (pkaBasicType[nitrogen][0] == Acridine)) {

      if (ringInfo[2] >= 1) {
        int ri = ringInfo[0];
        getAtomDistances(nitrogen, 3);
        for (i = 0; i < aAtoms[ri].length; i++) {
          int ra = aAtoms[ri][i];

          for (j = 0; j < cHtab[ra].length; j++) {
            nb = cHtab[ra][j];
            if (nb < MOLATOMS) {
              if (dist[nb] == 3) {
                for (k = 0; k < MOLATOMS; k++) {
                  chg = atomArray[k].getCharge();
                  if (chg == 0 && pkaBasicType[k][0] == 1) {
                    if (pkaBasicType[k][4] == nb) {

                      // ri was copied above, so replacing ringInfo here does not change the ring
                      // being scanned.
                      ringInfo = findLargestRing(nb);
                      int ri2 = ringInfo[0];

                      if (ri2 != ri) {
                        metaN++;
                      }
                    }
                  }
                }
              }
            }
          }
        }

      }
    }

    // Any nonzero count applies the same -1.4 once.
    if (metaN != 0) {
      cyanoInc[nitrogen] += -1.4;
    }

  }



  /**
   * True if ringArA has any nitrogen neighbour other than nh2.
   */
  private boolean isOrthoNH2(int ringArA, int nh2) {
    int nb;

    for (int j = 0; j < cHtab[ringArA].length; j++) {
      nb = cHtab[ringArA][j];
      if (nb < MOLATOMS) {
        if (isNitrogen(nb)) {
          if (nb != nh2) {
            return true;
          }
        }
      }
    }
    return false;
  }



  /**
   * Each uncharged neighbour with acid column 5 equal to 4 adds its own increment, so several
   * neighbours stack.
   */
  private void setCHAcidCorrection(int i) {

    int chg;
    int CHType;

    for (int k = 0; k < cHtab[i].length; k++) {
      int nb = cHtab[i][k];

      if (nb < MOLATOMS) {

        if (pkaAcidType[nb][5] == 4) {
          chg = atomArray[nb].getCharge();
          if (chg == 0) {
            CHType = pkaAcidType[nb][0];

            switch (CHType) {
            case 1:
              cyanoInc[i] += -3.5;
              break;
            case 11:
              cyanoInc[i] += -4.5;
              break;
            case 100:
              cyanoInc[i] += -3.5;
              break;
            case 101:
              cyanoInc[i] += -4.5;
              break;
            }
          }
        }

      }
    }
  }

  /**
   * Looks two bonds out from abAtom, skipping the nh branch; the walk back through nb1 also
   * reaches abAtom. logPHBondCounter is not reset here, so it accumulates across calls.
   */
  private void setCarboAmidHBond(int nh) {

    int abAtom = pkaAcidType[nh][1];
    int nb1;
    int nb2;
    String symb;


    for (int i = 0; i < cHtab[abAtom].length; i++) {
      nb1 = cHtab[abAtom][i];
      if (nb1 != nh) {
        for (int j = 0; j < cHtab[nb1].length; j++) {
          nb2 = cHtab[nb1][j];
          if (nb2 < MOLATOMS) {

            symb = getSymbol(nb2);

            if (pg.carboxy[nb2] == 200 ||
                pg.carboxy[nb2] == 300 ||
                pg.carboxy[nb2] == 1 ||
                pg.carboxy[nb2] == 2 ) {
              logPHBondCounter++;
            }
            else if (symb.equals("F" ) ||
                     symb.equals("Cl") ||
                     symb.equals("Br") ||
                     symb.equals("I" ) ||
                     hconj[nb2] == 1   ) {
              logPHBondCounter--;
            }
          }
        }
      }
    }
  }


  /**
   * Always returns false; the result is the pairing in HBT column 28, written for every match, so
   * the row of atom keeps the last one.
   */
  private boolean setabCOOH(int atom) {
    int betaAtom1 = pkaAcidType[atom][4];
    int betaAtom2;
    int ai, chg;

    for (int i = 0; i < pkaAtomCount; i++) {
      ai = pkaActiveAtoms[i];
      if (ai != atom) {
        chg = atomArray[ai].getCharge();
        if (chg == 0) {
          if ( (pkaAcidType[ai][5] == 1) && (pkaAcidType[ai][0] == 8)) {
            betaAtom2 = pkaAcidType[ai][4];
            if (isNeighbouring(betaAtom1, betaAtom2)) {
              HBT[hbtAIndex[ai]][28] = atom;
              HBT[hbtAIndex[atom]][28] = ai;
            }
          }
        }
      }
    }
    return false;
  }

private boolean isNeighbouring(int target, int pattern) {

  int k;
  int nb;

  // False when either index is -1; otherwise true only if target is a heavy neighbour of pattern.
  if ( (target == -1) || (pattern == -1)) {
    return false;
  }

    for (k = 0; k < cHtab[pattern].length; k++) {
      nb = cHtab[pattern][k];
      if (nb < MOLATOMS) {
        if (nb == target) {
          return true;
        }
      }
    }

  return false;
}

/**
 * Marks only the first other uncharged active atom that shares beta (column 4) but has a different
 * alpha (column 8), then returns true; false when none.
 */
private boolean setMalonCorrection(int atom) {

  int betaAtom = pkaAcidType[atom][4];
  int alphaAtom = pkaAcidType[atom][8];
  int ai, chg;

  for (int i = 0; i < pkaAtomCount; i++) {
    ai = pkaActiveAtoms[i];
    if (ai != atom) {
      chg = atomArray[ai].getCharge();
      if (chg == 0)
        if (pkaAcidType[ai][4] == betaAtom) {
          if (pkaAcidType[ai][8] != alphaAtom) {
            HBT[hbtAIndex[ai]][24] = 1;
            return true;
          }
        }
      }
    }
    return false;
}

    // Scores the groups near a basic nitrogen and accumulates the
    // resulting correction into cyanoInc.
    private void setAminCN(int amine) {
        // Collects all terms except the halogen ones, which are applied separately.
        double sum = 0;

        int[] minDist = new int[3];
        boolean minArADist3 = false, minArADist4 = false, minArADist2 = false;
        boolean rohAdded = false;
        int FCount = 0, ClCount = 0, etinCount = 0;
        // Several atoms of one group can sit in the sphere. Once a branch marks the group, its
        // later atoms are skipped, so the first atom met in sphere order decides the score.
        // Branches that add nothing but still mark the group (137, 599-style zero terms) consume
        // it all the same.
        boolean[] usedGroup = new boolean[pg.gCount];
        int ri = -1, ara2 = -1, ara3 = -1, ara4 = -1;


        for (int i = 0; i < pg.gCount; i++)
            usedGroup[i] = false;

        if (isInRing[amine])
            ri = getNonARingIndex(amine);

        // Scoring follows sphere order, which matters for usedGroup, etinCount and the last-seen
        // aromatic atoms.
        for (int i = 0; i < sphereSize; i++) {
            int a = sphere[i];

            // The chain is keyed on pg.carboxy[a], so each sphere atom falls into exactly one
            // branch, the first that matches.
            if (pg.carboxy[a] == 400) {
                String symb = getSymbol(a);

                if (symb.equals("C")) {
                    if (dist[a] == 1)
                        sum += -10.0;
                    else if (dist[a] == 2) {
                        if (pkaBasicType[amine][0] == 3)
                            sum += -3.0;
                        else if (pkaBasicType[amine][3] == 3)
                            sum += 1.0;
                    } else if (dist[a] == 3) {
                        if (pkaBasicType[amine][0] == 3) {
                            sum += -4.0;
                        } else
                            sum += -1.55;

                    } else if (dist[a] == 4) {
                        if (pkaBasicType[amine][0] == 3)
                            sum += -2.0;
                        else
                            sum += -0.7;

                    } else if (dist[a] > 4) {
                        // dist[a] is an int, but the double numerator keeps the division
                        // fractional. Distance 5 gives -1.0 and distance 10 gives -0.5.
                        if (pkaBasicType[amine][0] == 3)
                            sum += -5.0 / dist[a];
                    }
                }
            } else if (pg.carboxy[a] == 2 || pg.carboxy[a] == 600 ||
                pg.carboxy[a] == 700) {
                if (! usedGroup[pg.groupIndex[a]]) {
                    // minDist is replaced by the returned array before it is read. Index 0 is a
                    // distance, 1 a code and 2 an atom index, which can be -1 (see the checks at
                    // 121 and 249).
                    minDist = findClosestGroupDist(a);
                    if (minDist[0] == 2) {
                        if (minDist[1] == 12 ||
                            minDist[1] == 14) {
                            if (pkaBasicType[amine][3] == 3)
                                sum += 1.2;
                            usedGroup[pg.groupIndex[a]] = true;
                        }
                    } else if (minDist[0] == 4) {
                        if (minDist[1] == 12) {
                            if ((pkaBasicType[amine][3] == 3 ||
                                pkaBasicType[amine][3] == 2) && isREster(a))
                                sum += - 0.7;
                            usedGroup[pg.groupIndex[a]] = true;
                        } else if (minDist[1] == 14) {
                            sum += -0.3;
                            usedGroup[pg.groupIndex[a]] = true;
                        }
                    } else if (minDist[0] == 3) {
                        if (minDist[1] == 12) {
                            if (pkaBasicType[amine][3] == 1)
                                sum += -0.7;
                            else if (pkaBasicType[amine][3] == 2) {
                                if (pkaBasicType[amine][1] == 25)
                                    sum += 2.5;
                                else if (pkaBasicType[amine][1] == 20)
                                    sum += 1.5;
                                else if (isInRing[amine])
                                    sum += -0.6;
                                else
                                    sum += -0.3;
                            } else if (pkaBasicType[amine][3] == 3) {
                                if (pkaBasicType[amine][1] == 25)
                                    sum += 1.2;
                                else if (pkaBasicType[amine][1] == 20)
                                    sum += 0.5;
                                else if (isInRing[amine])
                                    sum += -0.3;
                            }
                            usedGroup[pg.groupIndex[a]] = true;
                        } else if (minDist[1] == 14) {
                            double dd;

                            if (pkaBasicType[amine][3] == 3)
                                dd = -0.3;
                            else
                                dd = -0.5;

                            usedGroup[pg.groupIndex[a]] = true;

                            int y = minDist[2];
                            // ri is -1 when the amine is not in a ring. Both -1 tests come before
                            // isTheSameRing, so it only ever sees real indices.
                            if (ri != -1 && y != -1 &&
                                isInRing[y] && isTheSameRing(ri, y) &&
                                pkaBasicType[amine][3] == 2)
                                dd = -1.0;

                            sum += dd;
                        }
                    }
                }
            } else if (pg.carboxy[a] == 200 || pg.carboxy[a] == 500) {
                if (! usedGroup[pg.groupIndex[a]]) {
                    minDist = findClosestGroupDist(a);
                    // The 2..4 distance range gates every term in this block. The values 5 and
                    // over in the 420 sub-terms below are never reached from here.
                    if (minDist[0] >= 2 && minDist[0] <= 4) {
                        if (minDist[1] == 12) {
                            if (pkaBasicType[amine][3] == 3) {
                                if (minDist[0] == 3)
                                    sum += 0.0;
                                else if (minDist[0] == 2) {
                                    if (pg.carboxy[a] == 500)
                                        sum += 1.2;
                                    else
                                        sum += 1.3;
                                } else
                                    sum += -0.2;

                                usedGroup[pg.groupIndex[a]] = true;

                            } else if (pkaBasicType[amine][3] == 2) {
                                if (minDist[0] == 3)
                                    sum += -0.4;
                                else if (minDist[0] == 2)
                                    sum += 1.64;
                                else
                                    sum += -0.2;

                                usedGroup[pg.groupIndex[a]] = true;
                            } else if (pkaBasicType[amine][3] == 1) {
                                if (pg.groupProperty[a] == 410) {
                                    if (minDist[0] == 2)
                                        sum += -1.2;
                                    else if (minDist[0] == 3)
                                        sum += -0.5;
                                    else
                                        sum += -0.1;

                                    usedGroup[pg.groupIndex[a]] = true;
                                } else if (pg.groupProperty[a] == 409) {
                                    if (minDist[0] == 3)
                                        sum += -0.9;
                                    else if (minDist[0] == 2)
                                        sum += 0.5;
                                    else
                                        sum += -0.2;

                                    usedGroup[pg.groupIndex[a]] = true;
                                }
                            }
                        } else if (minDist[1] == 14) {
                            if (pkaBasicType[amine][3] == 3) {
                                if (minDist[0] == 3)
                                    sum += -0.7;
                                else if (minDist[0] == 2)
                                    sum += 0.3;
                                else if (minDist[0] == 4)
                                    sum += -0.4;
                                else
                                    sum += -0.2;

                                if (pg.groupProperty[a] == 420) {
                                    if (minDist[0] == 4)
                                        sum += -0.6;
                                    else if (minDist[0] == 5)
                                        sum += -0.3;
                                    else if (minDist[0] > 5)
                                        sum += -0.2;
                                }

                                usedGroup[pg.groupIndex[a]] = true;
                            } else if (pkaBasicType[amine][3] == 2) {
                                if (minDist[0] == 3)
                                    sum += -0.4;
                                else if (minDist[0] == 2)
                                    sum += 0.95;
                                else
                                    sum += -0.2;

                                if (pg.groupProperty[a] == 420) {
                                    if (minDist[0] == 4)
                                        sum += -0.3;
                                    else if (minDist[0] == 5)
                                        sum += -0.25;
                                    else if (minDist[0] > 5)
                                        sum += -0.2;
                                }

                                usedGroup[pg.groupIndex[a]] = true;
                            } else if (pkaBasicType[amine][3] == 1) {
                                if (minDist[0] == 3)
                                    sum += -0.6;
                                else if (minDist[0] == 4)
                                    sum += -0.4;
                                else if (minDist[0] == 5)
                                    sum += -0.25;
                                else if (minDist[0] > 5)
                                    sum += -0.2;

                                if (pg.groupProperty[a] == 420) {
                                    if (minDist[0] == 3)
                                        sum += -0.25;
                                    else if (minDist[0] == 4)
                                        sum += -0.4;
                                    else if (minDist[0] == 5)
                                        sum += -0.3;
                                    else if (minDist[0] > 5)
                                        sum += -0.2;
                                }

                                usedGroup[pg.groupIndex[a]] = true;
                            }
                        }
                    }
                    // This test is separate from the 2..4 range test above, so a distance of 5 is
                    // scored here whatever the code in minDist[1].
                    if (minDist[0] == 5) {
                        if (sAra[a] != 1)
                            sum += -0.3;
                        usedGroup[pg.groupIndex[a]] = true;
                    }
                    // The group was unused on entry at 131, so a true value here means this pass
                    // marked it. The ring term is therefore added at most once per group.
                    if (usedGroup[pg.groupIndex[a]]) {
                        int y = minDist[2];
                        if (ri != -1 && y != -1 &&
                            isInRing[y] && isTheSameRing(ri, y)) {
                            if (pkaBasicType[amine][3] == 2)
                                sum += -1.0;
                            else
                                sum += -0.2;
                        }
                    }
                }
            } else if (pg.carboxy[a] == 300) {
                if (dist[a] == 3 && (pkaBasicType[amine][3] == 3 ||
                    pkaBasicType[amine][3] == 2)) {
                    sum += -0.2;

                }
            } else if (pg.carboxy[a] == 900) {
                if (dist[a] == 2) {
                    String symb = getSymbol(a);
                    if (symb.equals("O")) {
                        if (pkaBasicType[amine][3] == 1)
                            sum += 3.0;
                        else if (pkaBasicType[amine][3] == 2) {
                            int t = pkaBasicType[amine][1];
                            if (t == 20 || t == 25)
                                sum += 1.2;
                            else
                                sum += 3.9;

                        } else if (pkaBasicType[amine][3] == 3) {
                            int t = pkaBasicType[amine][1];
                            if (t == 20 || t == 25)
                                sum += 1.2;
                            else
                                sum += 3.9;
                        }
                    }
                } else if (dist[a] == 3) {
                    String symb = getSymbol(a);
                    if (symb.equals("O")) {
                        if (pkaBasicType[amine][3] == 1) { // tert
                            sum += 0.3;
                        } else if (pkaBasicType[amine][3] == 2) { // sec
                            sum += 0.5;
                        } else if (pkaBasicType[amine][3] == 3) { // prim
                            sum += 0.6;
                        }
                    }
                } else if (dist[a] == 4) {
                    String symb = getSymbol(a);
                    if (symb.equals("O"))
                        sum += -0.3;
                } else if (dist[a] == 5) {
                    String symb = getSymbol(a);
                    if (symb.equals("O"))
                        sum += -0.3;
                }
            } else if (pg.carboxy[a] == 1000) {
                if (dist[a] == 2) {
                    String symb = getSymbol(a);
                    if (symb.equals("O")) {
                        if (pkaBasicType[amine][3] == 1)
                            sum += 2.5;
                        else if (pkaBasicType[amine][3] == 2)
                            sum += 3.5;
                        else if (pkaBasicType[amine][3] == 3) {
                            if (isInRing[a])
                                sum += 2.90;
                            else
                                sum += 3.0;
                        }
                    }
                } else if (dist[a] == 3) {
                    String symb = getSymbol(a);
                    if (symb.equals("O")) {
                        if (pkaBasicType[amine][3] == 1)
                            sum += 0.2;
                        else if (pkaBasicType[amine][3] == 2) {
                            if (pg.groupType[a] == 23)
                                sum += 0.6;
                            else
                                sum += 0.4;
                        } else if (pkaBasicType[amine][3] == 3) {
                            if (isInRing[a])
                                if (pg.groupType[a] == 23)
                                    sum += 0.4;
                                else
                                    sum += 0.2;
                            else
                                if (pg.groupType[a] == 23)
                                    sum += 0.7;
                                else
                                    sum += 0.5;
                        }
                    }
                } else if (dist[a] == 4) {
                    String symb = getSymbol(a);
                    if (symb.equals("O")) {
                        if (pg.groupType[a] == 23)
                            sum += -0.2;
                        if (pkaBasicType[amine][0] == 3)
                            sum += 1.0;
                    }
                }
            } else if (pg.carboxy[a] == 1500 || pg.carboxy[a] == 1600) {
                if (! usedGroup[pg.groupIndex[a]]) {
                    minDist = findClosestGroupDist(a);
                    if (minDist[0] == 2) {
                        // When pg.carboxy[amine] is not -1, the group stays unmarked, and its
                        // other atoms in the sphere are tried again.
                        if (pg.carboxy[amine] == -1) {
                            if (! isDBBondedAtom(minDist[2]))
                                sum += -1.0;
                            else if (pkaBasicType[amine][3] == 1)
                                sum += 0.6;
                            else if (pkaBasicType[amine][3] == 3)
                                sum += 1.6;
                            else if (pkaBasicType[amine][3] == 2)
                                sum += 1.7;

                            usedGroup[pg.groupIndex[a]] = true;
                        }
                    } else if (minDist[0] == 3) {
                        double dd = 0.0;

                        if (pkaBasicType[amine][3] == 1)
                            dd = -1.3;
                        else if (pkaBasicType[amine][3] == 3)
                            dd = -0.6;
                        else if (pkaBasicType[amine][3] == 2)
                            dd = -0.7;

                        // For a ring amine, dd is computed but dropped. The group is still marked
                        // and HBT is still incremented.
                        if (! isInRing[amine])
                            sum += dd;

                        usedGroup[pg.groupIndex[a]] = true;
                        // The HBT counters are read elsewhere. Every increment in this method
                        // needs hbtAIndex[amine] to be a valid row of HBT.
                        HBT[hbtAIndex[amine]][23]++;
                    } else if (minDist[0] == 4) {
                        if (! isInRing[amine])
                            sum += -0.6;

                        usedGroup[pg.groupIndex[a]] = true;
                        HBT[hbtAIndex[amine]][23]++;
                    } else if (minDist[0] == 5) {
                        if (! isInRing[amine])
                            sum += -0.3;

                        usedGroup[pg.groupIndex[a]] = true;
                        HBT[hbtAIndex[amine]][23]++;
                    }
                }
            } else if (pg.carboxy[a] == 1400) {
                if (dist[a] == 3) {
                    if (pkaBasicType[amine][3] == 1) {
                        String symb = getSymbol(a);
                        if (symb.equals("Br") || symb.equals("I"))
                            cyanoInc[amine] += -0.5;
                        else if (symb.equals("Cl"))
                            ClCount++;
                        else if (symb.equals("F"))
                            FCount++;

                    } else if (pkaBasicType[amine][3] == 3) { // prim
                        String symb = getSymbol(a);
                        if (symb.equals("Br") || symb.equals("I") )
                            cyanoInc[amine] += -0.3;
                        else if (symb.equals("Cl"))
                            ClCount++;
                        else if (symb.equals("F"))
                            FCount++;

                    } else if (dist[a] == 4) {
                        if (pkaBasicType[amine][3] == 1) {
                            if (isArAConnectHalogen(a))
                                sum += 0.28;
                        } else if (pkaBasicType[amine][3] == 2) {
                            if (isArAConnectHalogen(a))
                                sum += 0.62;
                        } else if (pkaBasicType[amine][3] == 3) {
                            if (isArAConnectHalogen(a))
                                sum += 1.02;
                        }
                    }
                }
            } else if (pg.carboxy[a] == 1) {
                String symb = getSymbol(a);
                if (symb.equals("O")) {
                    if (dist[a] == 4) {
                        if (pkaBasicType[amine][3] == 3)
                            sum += -0.7;
                        else if (pkaBasicType[amine][3] == 1)
                            sum += -0.4;
                        else if (pkaBasicType[amine][3] == 2)
                            sum += -0.3;
                    } else if (dist[a] == 3) {
                        if (pkaBasicType[amine][3] == 1)
                            sum += -0.3;
                        else if (pkaBasicType[amine][3] == 2)
                            sum += 0.7;
                        else if (pkaBasicType[amine][3] == 3)
                            sum += 0.5;
                    } else if (dist[a] > 4) {
                        if (dist[a] == 5) {
                            if (pkaBasicType[amine][0] == 3)
                                sum += -1.2;
                        } else if (pkaBasicType[amine][3] == 3)
                            sum += -0.7;
                        else if (pkaBasicType[amine][3] == 1)
                            sum += -0.2;
                        else if (pkaBasicType[amine][3] == 2)
                            sum += -0.1;
                    }

                    if (isInRing[amine]) {
                        int y = isRingKeto(a);
                        // ri is a non-aromatic ring index of the amine. The term applies only when
                        // isRingKeto finds a ring and it is the same index.
                        if (y != -1 && ri == y)
                            sum += -1.2;
                    }
                }
            } else if (! isArA(a) && sAra[a] != 1) {
                if (sigmaAtomType[a] == 3) {
                    if (pg.carboxy[a] == -1) {
                        if (dist[a] == 2) {
                            if (pkaBasicType[amine][3] == 3)
                                sum += 0.8 * (1.0 + 0.3*etinCount);
                            else if (pkaBasicType[amine][3] == 2)
                                sum += 0.8 * (1.0 + 0.5*etinCount);
                            else if (pkaBasicType[amine][3] == 1)
                                sum += 0.35 * (1.0 + 0.5*etinCount);
                        }
                        // etinCount rises after the term is added, so the factor depends on how
                        // many such atoms came earlier in sphere order. For example, the third one
                        // at distance 2 with pkaBasicType[amine][3] == 3 adds 0.8 * (1.0 + 0.3 *
                        // 2) = 1.28.
                        etinCount++;
                    }
                } else if (dist[a] == 4) {
                    int chg = atomArray[a].getCharge();
                    if (chg == 0) {
                        // This reads the row of the neighbour a, not the amine, so pkaBasicType
                        // needs a row for every atom that can appear in the sphere.
                        if (pkaBasicType[a][0] == 1) {
                            if (pkaBasicType[amine][3] == 3)
                                sum += -0.3;
                            else if (pkaBasicType[amine][3] == 1)
                                sum += -0.35;
                            else if (pkaBasicType[amine][3] == 2)
                                sum += -0.25;

                            if (pkaBasicType[a][1] == 155)
                                sum += -0.2;
                        } else if (pkaBasicType[a][0] == 1000 || pkaBasicType[a][0] == 5 ||
                            pkaBasicType[a][0] == 2000) {
                            HBT[hbtAIndex[amine]][23]++;
                        }
                    }
                } else if (dist[a] == 3) {
                    int chg = atomArray[a].getCharge();
                    if ((pkaBasicType[a][0] != 1000 && pkaBasicType[a][0] != 2000) || chg != 0) {
                        // ri may be -1 here, when the amine is not in a ring. isRingEten receives
                        // it unchanged.
                        if (sigmaAtomType[a] == 2 && isRingEten(a, ri)) {
                            if (pkaBasicType[amine][3] == 3)
                                sum += -0.7;
                            else if (pkaBasicType[amine][3] == 2)
                                sum += -0.4;
                        }
                    } else if (pkaBasicType[amine][3] == 3) {
                        HBT[hbtAIndex[amine]][27]++;
                    } else if (pkaBasicType[amine][3] == 2) {
                        // Here the correction lands on the neighbour's cyanoInc entry. That lets
                        // it take effect even when the amine's own total is unchanged.
                        if (pkaBasicType[a][3] == 3)
                            cyanoInc[a] += -0.5;
                        else if (pkaBasicType[a][3] == 2) {
                            if (isInRing[a] && isInRing[amine]) {
                                if (! isTheSameRing(ri, a))
                                    HBT[hbtAIndex[amine]][23]++;
                            } else
                                HBT[hbtAIndex[amine]][23]++;
                        }
                    } else if (pkaBasicType[amine][3] == 1) {
                        HBT[hbtAIndex[amine]][23]++;
                    }
                } else if (dist[a] == 2) {
                    if (isTertButylGroup(a)) {
                        if (pkaBasicType[amine][3] == 3)
                            sum += -0.45;
                        else if (pkaBasicType[amine][3] == 1)
                            sum += -0.35;
                        else if (pkaBasicType[amine][3] == 2)
                            sum += -0.25;
                    } else if ((pkaBasicType[amine][1] == 20 || pkaBasicType[amine][1] == 25)
                        && pkaBasicType[amine][0] == 1000 && pkaBasicType[a][0] == 1000) {
                        sum += -2.4;
                    }
                }
            } else {

                // Only the last aromatic atom seen at each distance is kept in ara2, ara3 and
                // ara4. The flags stay set once any such atom turns up.
                if (dist[a] == 3) {
                    minArADist3 = true;
                    ara3 = a;
                } else if (dist[a] == 4) {
                    minArADist4 = true;
                    ara4 = a;
                } else if (dist[a] == 2) {
                    minArADist2 = true;
                    ara2 = a;
                }

                // The switch is on atomic number: 8 is oxygen, and 16, 34 and 52 are sulfur,
                // selenium and tellurium, which share one set of terms.
                int protonCount = atomArray[a].getAtno();

                switch (protonCount) {
                case 8:
                    if (pkaBasicType[amine][3] == 3) {
                        if (dist[a] == 3) {
                            sum += 1.5;
                        }
                        if (dist[a] == 4) {
                            sum += 0.5;
                        }
                    } else if (pkaBasicType[amine][3] == 2) {
                        if (dist[a] == 3) {
                            sum += 0.5;
                        }
                        if (dist[a] == 4) {
                            sum += 0.1;
                        }
                    }
                    break;
                case 34:
                case 16:
                case 52:
                    if (pkaBasicType[amine][3] == 3) {
                        if (dist[a] == 3) {
                            sum += 0.75;
                        }
                        if (dist[a] == 4) {
                            sum += 0.25;
                        }
                    } else if (pkaBasicType[amine][3] == 2) {
                        if (dist[a] == 3) {
                            sum += 0.3;
                        }
                        if (dist[a] == 4) {
                            sum += 0.1;
                        }
                    }
                    break;
                default:
                    break;
                }
            }
        }

        // Fluorines count only from the distance-3 halogen branch. One or two add nothing; three
        // give 3 * -0.3 = -0.9.
        if (FCount > 2)
            cyanoInc[amine] += -FCount * 0.3;

        // Two chlorines give 2 * -0.4 = -0.8. A single chlorine adds nothing.
        if (ClCount >= 2)
            cyanoInc[amine] += -ClCount * 0.4;

        // The branches form one priority chain. A strained amine adds 0.0 and blocks every later
        // branch, and a distance-2 aromatic neighbour wins over distance 3, which wins over
        // distance 4. At most one aromatic correction is applied.
        if (pkaBasicType[amine][0] == 1000 || pkaBasicType[amine][0] == 2000) {
            if (isStrained(amine))
                sum += 0.0;
            else if (isAlphaAmineAcid())
                sum += 0.15;
            else if (minArADist2) {
                // ara2 is set whenever minArADist2 is true, so it is never -1 here. The same holds
                // for ara3 at 620 and ara4 at 630.
                if (isPyrroleLike(ara2)) {
                    if (pkaBasicType[amine][3] == 3)
                        sum += 2.3;
                    else if (pkaBasicType[amine][3] == 2)
                        sum += 1.9;
                    else if (pkaBasicType[amine][3] == 1)
                        sum += 1.2;
                } else
                    sum += 0.0;
            } else if (minArADist3) {
                if (pkaBasicType[amine][3] == 3)
                    sum += -0.5;
                else if (pkaBasicType[amine][3] == 2)
                    sum += -0.35;
                else if (pkaBasicType[amine][3] == 1)
                    sum += -0.35;

                if (isPyrroleLike(ara3))
                    sum += 0.5;
            } else if (minArADist4) {
                if (pkaBasicType[amine][3] == 1)
                    sum += -0.15;
                else if (pkaBasicType[amine][3] == 3)
                    sum += -0.2;
                else if (pkaBasicType[amine][3] == 2)
                    sum += -0.3;

                if (isPyrroleLike(ara4))
                    sum += 0.3;
            }
        }

        // The total is written to cyanoInc[amine] only here, after every sphere atom is scored.
        // The halogen terms at 402, 410, 592 and 595 go straight to cyanoInc[amine], and 508
        // writes to cyanoInc[a] (the neighbour, not the amine), so none of those pass through sum.
        cyanoInc[amine] += sum;
    }

	/**
	 * method definition if a given atom is a general pyrrole like atom
	 * (Aromatic nitrogen atom with one connections sp3 or/and sp2 to other atoms
	 * @param ai given aromatic nitrogen atom index
	 * @return TRUE iff the atom is pyrrole like
	 */
	protected boolean isPyrroleLike(int ai) {
		// Pyrrole-like means basic type 250 and nothing else.
		if (pkaBasicType[ai][0] == 250) return true;
		return false;
	}


		/**
		 * check if ethen like group
		 * @param a given atom in question
		 * @param ri given ring index int given atom
		 * @return valid return value TRUE/FALSE
		 */
		protected boolean isRingEten (int a,int ri){
			// A ring index of -1 means no ring and always gives false.
			if (ri == -1) return false;
			if (isArA(a)) return false;
			if (pg.carboxy[a] != -1) return false;
			if (isInRing[a] && isTheSameRing(ri,a)){
				for (int i = 0 ; i < cHtab[a].length;i++){
					int nb = cHtab[a][i];
					// Neighbour indices at or above MOLATOMS are skipped before any bond lookup.
					if (nb<MOLATOMS && (getBondType(bHtab[a][nb]) == 2) && !isTheSameRing(ri,nb))
						return true;
				}
			}
			return false;
		}


		/**
		 * check if atom is a double bonded atom
		 * @param n atom in question
		 * @return TRUE iff given atom is a double bond connected alkene atom
		 */
		protected boolean isDBBondedAtom(int n){
			if (n == -1) return false;
			for (int i = 0; i < cHtab[n].length;i++){
				int nb = cHtab[n][i];

				if (nb < MOLATOMS &&  getBondType(bHtab[n][nb]) == 2) return true;
			}
			return false;
		}

		/**
		 * check if given atom belongs to a given ring
		 * @param ri ring index
		 * @param ai atom atom
		 * @return boolean valid return values TRUE/FALSE
		 */
		protected boolean isTheSameRing(int ri,int ai){
			if (ri == -1) return false;
			for (int i = 0 ; i < nonAring[ri].length;i++){
				if (nonAring[ri][i] == ai) return true;
			}
			return false;
		}

		/**
		 * check if given atom belongs to a given aromatic ring
		 * @param ri ring index
		 * @param ai atom atom
		 * @return boolean valid return values TRUE/FALSE
		 */
		protected boolean isTheSameAraRing(int ri,int ai){
			if (ri == -1) return false;
			for (int i = 0 ; i < aAtoms[ri].length;i++){
				if (aAtoms[ri][i] == ai) return true;
			}
			return false;
		}

		/**
		 * find if given atom is connected to a ring keto group
		 * @param a given carbonyl carbon
		 * @return non-aromatic ring index of the first connected ring atom, or -1
		 */
		protected int isRingKeto(int a){
			for (int i = 0  ; i < cHtab[a].length; i++){
				int nb = cHtab[a][i];
				// Returns the ring of the first in-ring neighbour found, which need not be the
				// ring of the atom itself.
				if (nb < MOLATOMS && isInRing[nb]) return getNonARingIndex(nb);
			}
			return -1;
		}

		/**
		 * find tert butyl like group
		 * @param a carbon in question
		 * @return TRUE iff carbon atom is a tert butylic carbon
		 */
		protected boolean isTertButylGroup(int a){
			if ((pg.carboxy[a] == -1)
					&& getSymbol(a).equals("C")
					&& cHtab[a].length == 4){
				for (int i = 0 ; i < cHtab[a].length;i++){
					int nb = cHtab[a][i];
					// Any neighbour at or above MOLATOMS disqualifies the carbon. All four
					// neighbours must be carbons outside carboxy groups.
					if (nb >= MOLATOMS) return false;
					if (!getSymbol(nb).equals("C")) return false;
					if (pg.carboxy[nb] != -1) return false;
				}
				return true;
			}
			return false;
		}



		/**
		 * check if atom connecting aromatic ring
		 * @param atom in question
		 * @return valid return value TRUE/FALSE
		 */
		protected boolean isArAConnectHalogen (int atom){
			// Only the first neighbour is checked, so the atom must have at least one.
			if (isArA(cHtab[atom][0])) return true;
			return false;
		}


		/**
		 * find the closest distance from the hydrogen carbon to other heteoatom
		 *  in that plane to determine the carboxy pka value
		 * @param atom given connect carbon
		 * @return distance, and the description of the group(ether,alcohol)
		 * and the root connectiing atom index
		 */
		protected int[] findClosestGroupDist(int atom ) {

			int [] info = {0,0,-1};
			info[0] = dist[atom];
			if (getSymbol(atom).equals("C")) info[1] = 12;
			else if (isNitrogen(atom)) info[1] = 14;
			// info[2] stays -1 unless the start atom is in a ring or a closer atom replaces it.
			if (isInRing[atom]) info[2] = atom;
			int gInd = pg.groupIndex[atom];
			// Oxygen is skipped, and dist 0 never wins. info[1] is 12 for carbon and 14 for
			// nitrogen, and any other element leaves it at 0.
			for (int w = 0; w < pg.groups[gInd].length;w++) {
				int a = pg.groups[gInd][w];
				String symb = getSymbol(a);
				if (symb.equals("O")) continue;
				if (a != atom &&
						dist[a] < info[0]
						&& dist[a] != 0) {
					info[0] = dist[a];
					if (symb.equals("C")) info[1] = 12;
					else if (symb.equals("N")) info[1] = 14;
					info[2] = a;
				}
			}
			return info;
		}



		/**
		 * check if given connected atom contain R-CO-O-R ether asociation
		 * @param carbon
		 * @return FALSE if a two-connected ester neighbour lies at distance 3, otherwise TRUE
		 */
		protected boolean isREster (int carbon){
			for (int i = 0; i < cHtab[carbon].length;i++){
				int nb = cHtab[carbon][i];
				if (nb < MOLATOMS && cHtab[nb].length == 2 &&
						pg.carboxy[nb] == 2 && dist[nb] == 3){
					return false;
				}
			}
			return true;
		}


		/**
		 * set ortho substitution effect for pKa determination of benzidine like poly
		 * aniline
		 * @param anil second nitrogen atom index
		 * @param alphaAtom nitrogen connected aromatic carbon atom
		 * @param start not used
		 */

		private void setAnilinOrthoEffect(int anil,int alphaAtom,boolean start){
			int aat = pkaBasicType[anil][3];
			for (int i = 0 ; i < cHtab[alphaAtom].length; i++){
				int nb1 = cHtab[alphaAtom][i];
				if (nb1 == anil) continue;
				for (int j = 0; j < cHtab[nb1].length; j++){
					int nb2 = cHtab[nb1][j];
					if (nb2 >=MOLATOMS) continue;
					if (nb2 == alphaAtom) continue;
					int chg = atomArray[nb2].getCharge();
					if (pkaBasicType[nb2][0] == 1 && chg == 0){
						// Slot 12 links both nitrogens to each other, so both must have valid
						// hbtAIndex entries.
						HBT[hbtAIndex[anil]][12] = nb2;
						HBT[hbtAIndex[nb2]][12] = anil;
					}else if (pkaAcidType[nb2][0] == 0  && chg == 0){
						cyanoInc[anil] += 0.85;
					}else if (!getSymbol(nb2).equals("S")
							&& ((pg.carboxy[nb2] == 1000)
									|| (pg.carboxy[nb2] == 900))) {
						HBT[hbtAIndex[anil]][13] = nb2;
					}

					if (!isArA(nb2)) {
						if (getSymbol(nb2).equals("C") && cHtab[nb2].length == 4) HBT[hbtAIndex[anil]][22]++;
						collectlogPHBond(nb2,anil);

					}
				}
			}
		}


		/**
		 * set amin hydogen count
		 * @param amin basic atom index
		 */
		private void setAminHCount( int amin){
			for (int j = 0; j < cHtab[amin].length; j++){
				int nb = cHtab[amin][j];
				if (getSymbol(nb).equals("H")) hCount[amin]++;
			}
		}
		/**
		 * get cyano inc effect for basic nitrogen if aromatic nitrogen has conjugated
		 * neighbouring groups
		 * @param ArN aromatic nitrogen atom index
		 */
		private void setHBond3 (int ArN){
			// ArN must have at least two neighbours, or these reads go out of bounds.
			int beta1 = 	cHtab[ArN][0];
			int beta2 = cHtab[ArN][1];
			boolean azin = false;
			boolean pyrimidin = false;
			boolean etherInteraction = false;
			boolean tautomerN = false;
			boolean orthoTautomer = false;
			boolean SHtautomer = false;
			boolean SHInc = false;
			int orthoOHCount = 0;
			int esterCount = 0;
			int paraOH = -1;
			int ror = 0;


			int riN = findSmallestAraRing(ArN);
			boolean qr = false;
			int Quinoline = 122;
			int Acridine = 600;

			if (pkaBasicType[ArN][1] == Quinoline
					|| pkaBasicType[ArN][0] == Acridine)
			{
				qr = true;
			}


			// dist holds distances from ArN. Each band from 1 to 5 applies its own increments, and
			// the counters esterCount and ror carry over from one sphere atom to the next.
			for (int i = 0 ; i< sphereSize; i++) {
				int a = sphere[i];
				double chg = atomArray[a].getCharge();
				if (dist[a] == 5){
					int baseType = pkaBasicType[a][0];
					if  (pg.carboxy[a] == 1820){

						cyanoInc[ArN] +=  -0.6;

					} else if (chg == 0){
						if (baseType == 1000){
							cyanoInc[ArN] +=  -0.75;
						}else if (baseType == 3){
							cyanoInc[ArN] +=  -0.75;

						}else if (baseType == 6){
							cyanoInc[ArN] += -0.75;
						}


					}
				}else if (dist[a] == 4){

					int acidType = pkaAcidType[a][5];
					int baseType = pkaBasicType[a][0];
					if  (pg.carboxy[a] == 1820) {
						if (qr){
							// In quinoline or acridine types, only a para-placed group takes the
							// full -3.0; any other position takes -0.6.
							if (isParaPos(a,riN)){
								cyanoInc[ArN] +=  -3.0;
							}else{
								cyanoInc[ArN] +=  -0.6;
							}
						}else{
							cyanoInc[ArN] +=  -3.0;
						}
					} else if (acidType == 1 || acidType == 3){
						if (chg == 0 && pkaAcidType[a][0] == 0){
							int riOH = findSmallestAraRing(pkaAcidType[a][1]);

							if (riOH == riN) {
								paraOH = a;
								if (mpk0[ArN] > 3){
									tautomerN = true;
									SHtautomer = true;

								}else if (acidType == 3) {
									cyanoInc[ArN] +=  -1.0;
									SHInc = true;
								}
							}

						}
					}else if (chg == 0){

						if (baseType == 1000){
							cyanoInc[ArN] +=  -1.0;
						}else if (baseType == 3){
							cyanoInc[ArN] +=  -1.0;

						}else if (baseType == 6){
							cyanoInc[ArN] += -0.7;
						}

					}

				}else if (dist[a] == 3){

					if (chg == 0){
						if (pkaAcidType[a][5] == 1){
							if (pkaAcidType[a][0] == 1){
								HBT[hbtAIndex[ArN]][11] = a;
								HBT[hbtAIndex[a]][11] = ArN;
							}else if (pkaAcidType[a][0] == 5){
								// The increment applies only when ArN's mpk0 is below -2.5.
								if (mpk0[ArN] < -2.5) cyanoInc[ArN] +=  3.85;
							}else if ((pkaAcidType[a][0] == -2)){
								cyanoInc[ArN] +=  0.9;

							}
						}else if ((pkaAcidType[a][5] == 3)){
							if ((pkaAcidType[a][0] == -2)){
								cyanoInc[ArN] +=  0.65;
							}
						}

					}
				}else if (dist[a] == 2){


					if (pg.carboxy[a] == 1820) {
						cyanoInc[ArN] +=  -0.6;
					}else 	if (pkaAcidType[a][5] == 2){
						if (chg == 0){
							if (pkaAcidType[a][0] == 4){
								double inc = getArNInc(a);
								// getArNInc returns 0 when no listed neighbour matches, so 0
								// selects the default 1.3.
								if (inc == 0)  cyanoInc[ArN] +=  1.3;
								else cyanoInc[ArN] += inc;
							}else if (pkaAcidType[a][0] == 2 || pkaAcidType[a][0] == 6 ){
								cyanoInc[ArN] += getArNInc(a);
							}else if (pkaAcidType[a][0] == 0){
								cyanoInc[ArN] +=  -0.9;
							}

						}
					}else if ((pkaAcidType[a][5] == 1)|| pkaAcidType[a][5] == 3){
						if (chg == 0 && pkaAcidType[a][0] == 0 &&
								mpk0[ArN] > 3){
							tautomerN = true;
							orthoTautomer = true;
							if (pkaAcidType[a][5] == 3) SHtautomer = true;
						}
					}else if (pg.carboxy[a] == 2){
						// The first ester at distance 2 adds 2.4 and each later one adds 4, so the
						// result depends on how many esters the sphere holds.
						cyanoInc[ArN] += (esterCount == 0) ? 2.4 : 4;
						esterCount++;
					}else if ((pg.carboxy[a] == 1000)
							|| (pg.carboxy[a] == 1100)){
						// The first ether adds 0.7 (0.2 when sulfur) and allows the pyrimidine
						// bonus below. A second one adds 1.5 and clears etherInteraction again.
						if (ror == 0){
							if (isSOR(a)){
								cyanoInc[ArN] +=  0.2;
							}else{
								cyanoInc[ArN] +=  0.7;
							}
							etherInteraction = true;
						}else{
							cyanoInc[ArN] +=  1.5;
							etherInteraction = false;
						}
						ror++;
					}else 	if (isNitrogen(a)){

						if (isArA(a)) {
							if (cHtab[a].length == 2) {
								pyrimidin = true;
							}else if (cHtab[a].length == 3){
								cyanoInc[ArN] +=  -0.9;
							}
						}else{
							double inc = getArNInc(a);
							cyanoInc[ArN] +=  inc;
						}
					} else 	if (aza[a] != -1 && !isArA (a)
							&& pg.carboxy[a] == -1){
						cyanoInc[ArN] +=  2.0;
					}
				}else if (dist[a] == 1){
					if (isArA(a) && cHtab[a].length == 2){
						// azin blocks the paraOH corrections applied after the loop.
						azin = true;
					}
				}

			}
			if (pyrimidin){
				if  (etherInteraction){
					cyanoInc[ArN] +=  1.4;
				}
			}

			if (tautomerN) {
				if (SHtautomer) {

					// Linear in Qsum. Qsum = 0 gives 7.35, and Qsum = -0.1 gives 3.03.
					cyanoInc[ArN] +=  43.210 * Qsum[ArN] + 7.35;


					// Without the ortho case, tautomerN can only have been set in the para branch,
					// which also sets paraOH, so paraOH is a valid index here.
					if (!orthoTautomer) cyanoInc[paraOH] +=  3.1;
					else if (paraOH != -1 && !azin) cyanoInc[paraOH] += -1.0;
				}else {
					cyanoInc[ArN] +=  30.769 * Qsum[ArN] + 4.865;
					if (!orthoTautomer) cyanoInc[paraOH] +=  2.1;
					else if (paraOH != -1 && !azin) cyanoInc[paraOH] += -1.5;
				}
			}else if (paraOH != -1 && !SHInc && !azin) cyanoInc[paraOH] += -1.9;

		}

		private boolean isParaPos(int a, int riN){
			for (int i = 0; i < cHtab[a].length;i++){
				int nb = cHtab[a][i];
				if (nb < MOLATOMS && isArA(nb) && isTheSameAraRing(riN, nb)) {
					return true;
				}
			}
			return false;
		}
		private double getArNInc(int a){
			for (int i = 0 ; i < cHtab[a].length;i++){
				int nb = cHtab[a][i];
				if (nb < MOLATOMS) {
					// The first neighbour that matches decides the result; later neighbours are
					// not examined.
					if (pg.carboxy[nb] == 100){
						return	-4.5;
					}else 	if (pg.carboxy[nb] == 1200) {
						return	-2.5;
					}else 	if (pg.carboxy[nb] == 400) {
						return	-3.5;
					}else 	if (pg.carboxy[nb] == 800) {
						return	-3.0;
					}else 	if (pkaBasicType[nb][0] == 1000) {
						// This is a side effect on the neighbour. Every call that reaches this
						// neighbour lowers its increment by another 1.0.
						cyanoInc[nb] += -1.0;
						return	2.5;
					}
				}
			}
			return 0;
		}

		private boolean isSOR(int atom){
			int protonCount = atomArray[atom].getAtno();
			if (protonCount == 16) return true;
			else return false;
		}
		/**
		 * get cyano inc effect for basic nitrogen if aromatic nitrogen has hbond with
		 * a carboxy or amin group
		 * @param ArN aromatic nitrogen atom index
		 * @param ncharge nitrogen charge
		 */
		private double getHBond3(int ArN,double ncharge) {
			double inc = 0;
			if (HBT != null) {
				if (HBT[hbtAIndex[ArN]][11] != -1) {
					// Use the anion formula when the bonded partner has charge -1. At ncharge = 0
					// the two branches give 3.12 and 1.93.
					if (atomArray[HBT[hbtAIndex[ArN]][11]].getCharge() == -1) {
						inc = (10.65 * ncharge + 3.12);
					} else {
						inc = (-5.38 * ncharge + 1.93);
					}
				}
			}
			return inc;
		}



		private void setAzaInc(int atom,int ri){
			for (int i = 0 ; i < sphereSize; i++){
				int a = sphere[i];
				if (dist[a] == 2){
					int chg = atomArray[a].getCharge();
					if (pg.carboxy[a] == 1){
						if (!getSymbol(a).equals("C")){
							if (getSymbol(a).equals("S")){
								cyanoInc[atom] +=  -2.2;
							}
						}
					}else if ((pg.carboxy[a] == 200) || (pg.carboxy[a] == 500)){
						if (getSymbol(a).equals("C")){
							cyanoInc[atom] +=  -0.8;
						}else{
							cyanoInc[atom] +=  -1.27;
						}
					}else if ((pg.carboxy[a] == 1300
							|| (pg.carboxy[a] == 400))){
						cyanoInc[atom] +=  -2.2;
					}else if (pg.carboxy[a] == 1820) {
						cyanoInc[atom] +=  -1.6;
					}else if (pkaBasicType[a][3] == 1 && chg == 0){
						if (getSymbol(a).equals("N")) cyanoInc[atom] +=  1.7;
					}else if (pkaBasicType[a][3] == 2 && chg == 0){
						if (getSymbol(a).equals("N") && !isArA(a)){
							cyanoInc[atom] +=  0.7;
						}
					}else 	if (isNitrogen(a)  && isCrossArA(a)){
						cyanoInc[atom] +=  1.87;
					}
				}else if (dist[a] == 3){
					int chg = atomArray[a].getCharge();
					if ((pg.carboxy[a] == 1300)
							|| (pg.carboxy[a] == 400)){
						if (getSymbol(a).equals("C") || isNitrogen(a)) {
							cyanoInc[atom] +=  -0.7;
						}
					}else if (getSymbol(a).equals("N")){
						if (isArA(a)) {
							if (((pkaBasicType[a][0] == 500)
									|| (pkaBasicType[a][0] == 600)) && chg==0) {
								int ind = findSmallestAraRing(atom);
								if (isTheSameAraRing(ind,a)) cyanoInc[atom] +=  -2.7;
								else cyanoInc[atom] +=  -0.0;
							}
						}else {
							if (sAra[a] == 1
									&& pkaAcidType[a][0] < 0
									&& chg == 0) cyanoInc[atom] +=  1.0;
						}
					}



				}

				// This block runs for every sphere atom, outside the distance branches. Slot 19
				// ends up holding the last neutral acidic carbon found, and getAzaInc reads it.
				if (getSymbol(a).equals("C")){
					int chg = atomArray[a].getCharge();
					if (pkaAcidType[a][0] >= 0 && chg == 0){
						if (mpk0[a] != 0 && mpk0[a] < 11
								&& (dist[a] == 3 || dist[a] == 2)) {
							// The correction falls as mpk0 rises. mpk0 = 5 gives -(−1.13 + 3.44) =
							// -2.31, and mpk0 = 10 gives -1.18. Only nonzero mpk0 below 11 at
							// distance 2 or 3 counts.
							cyanoInc[atom] +=  -(-0.226 * mpk0[a] + 3.440);
						}
						HBT[hbtAIndex[atom]][19] = a;
					}
				}
			}
		}

		/**
		 * Returns the count of non-carbon atoms in aromatic ring ri, not a boolean.
		 */
		private int isMultiHeteroRing(int ri){
			int c = 0;
			for (int i = 0 ; i < aAtoms[ri].length; i++){
				int ra = aAtoms[ri][i];
				if (!getSymbol(ra).equals("C")) c++;
			}
			return c;
		}

		/**
		 * check if aromatic atom has 3 alternate sp3 cross aromatic connectivity
		 * @param ai atom in question
		 * @return valid return value TRUE/FALSE
		 */
		protected boolean isCrossArA(int ai){

			if (!isArA(ai)) return false;
			int c = 0;
			for (int i = 0; i < cHtab[ai].length; i ++){
				int nb = cHtab[ai][i];
				// Counts aromatic neighbours joined by bond type 4. The atom qualifies only with
				// exactly three of them and zero charge.
				if (nb < MOLATOMS && isArA(nb) && mol.getBond(bHtab[nb][ai]).getType() == 4) c++;
			}
			if (c == 3 && atomArray[ai].getCharge() == 0) {
				return true;
			}
			return false;
		}



		private double getAzaInc(int basicAtom){
			if (HBT != null) {
				if (HBT[hbtAIndex[basicAtom]][19] != -1) {
					int a = HBT[hbtAIndex[basicAtom]][19];
					// Only a charged carbon recorded in slot 19 costs -3.5. A neutral one, a
					// missing table or an unset slot gives 0.
					if (atomArray[a].getCharge() != 0) return -3.5;
				}
			}
			return 0;
		}


		private void setHaloCorrection (int atom){
			int haloCount = 0;
			for (int i = 0; i < sphereSize; i++){
				int a = sphere[i];
				// Only atoms at distance 3 or more count toward either halogen term.
				if (dist[a] >=3) {
					String symb = getSymbol(a);
					if (symb.equals("F") || symb.equals("Cl")){
						haloCount++;
					}else if (symb.equals("Br") || symb.equals("I")){
						// Bromine and iodine are weighted by 1/dist, and dist is at least 3 here,
						// so each one adds at most -0.33.
						cyanoInc[atom] +=  -1.0/ dist[a];
					}
				}
			}
			// The fluorine and chlorine term is -0.05n² + 0.45n: one halogen adds 0.4, two add
			// 0.7, four add 1.0, and nine bring it back to 0.
			cyanoInc[atom] +=  -0.05 * haloCount * haloCount + 0.45 * haloCount;


		}

		private void setCONHHaloCorrection (int atom){
			int haloCount = 0;
			double sum = 0;
			for (int i = 0; i < sphereSize; i++){
				int a = sphere[i];
				if (dist[a] == 1){
					if (pg.carboxy[a] == 1400){
						sum += -1.5;
					}else if (pg.carboxy[a] == 400){
						sum += -4.5;
					}
				}else if (dist[a] == 2){
					if (pg.carboxy[a] == 1400){
						sum += -1.8;
					}else if (pg.carboxy[a] == 400){
						sum += -3.0;
					}
				}else if (dist[a] == 3){
					if (pg.carboxy[a] == 1400){
						sum += -1.1;
					}else if (pg.carboxy[a] == 400){
						sum += -2.2;
					}
				}else if (dist[a] == 4){
					if (pg.carboxy[a] == 1400){
						sum += -0.6;
					}else if (pg.carboxy[a] == 400){
						sum += -1.5;
					}
				}else if (dist[a] > 4){
					if (pg.carboxy[a] == 1400){
						sum += -0.25;
					}else if (pg.carboxy[a] == 400){
						sum += -0.3;
					}
				}
			}
			sum +=  -0.05 * haloCount * haloCount + 0.45 * haloCount;
			// For hydrazide NH, one third of the sum is used: -4.5 becomes -1.5.
			if (isHydrazideNHAcid(atom)) cyanoInc[atom] +=  sum/3;
			else	cyanoInc[atom] +=  sum;
		}


		private boolean isHydrazideNHAcid(int ai) {
			for (int i = 0 ; i < cHtab[ai].length; i++) {
				int nb = cHtab[ai][i];
				if (nb < MOLATOMS && pg.carboxy[nb] == 1820) return true;
			}
			return false;
		}

		private int getKetoRoot(int nh){
			int gi = pg.groupIndex[nh];
			for (int i = 0 ; i < cHtab[nh].length; i++){
				int nb = cHtab[nh][i];
				if (nb < MOLATOMS && pg.groupIndex[nb] == gi){
					return nb;
				}
			}
			// Returns 0 when no neighbour shares the group, which cannot be told apart from atom
			// 0.
			return 0;
		}

		private void setAlphaAminInc(int ai){
			for (int i = 0 ; i < sphereSize; i++){
				int a = sphere[i];
				if (dist[a] == 3){
					int chg = atomArray[a].getCharge();
					if (chg == 0){
						if (((pkaBasicType[a][0] == 1000)
								|| (pkaBasicType[a][0] == 1))
								& (pkaBasicType[a][3] == 3)){
							// The increment goes to the neighbour's slot 5, not to ai. Each match
							// adds 100, which getAlphaAminInc later counts.
							HBT[hbtAIndex[a]][5] += 100;
						}else if (((pkaBasicType[a][0] == 1000)
								|| (pkaBasicType[a][0] == 1))
								& (pkaBasicType[a][3] == 2)){
							HBT[hbtAIndex[a]][5] += 100;
						}else 	if ((pkaBasicType[a][0] == 1000) & (pkaBasicType[a][3] == 1)) {
							HBT[hbtAIndex[a]][5] += 100;
						}
					}else if (chg == 1){
						// A positively charged atom at distance 3 lowers ai by 1.0.
						cyanoInc[ai] +=  -1.0;
					}
				}
			}
		}

		private double getAlphaAminInc(int basicAtom){
			double sum = 0;
			if (HBT != null) {
				// number of alpha amine contributions counted in steps of 100
				int y = (HBT[hbtAIndex[basicAtom]][5] + 1)/100;
				if (y == 1) sum = 1.8;
				else if (y == 2) sum = 4.4;
				else if (y == 3) sum = 5.4;
			}
			return sum;
		}
		/**
		 * check if given -OH group can be keto tautomer via arcoss aromatic ring bond
		 * @param beta beta atom index connected to basin -OH atom
		 * @param oh basin -OH atom
		 * @return TRUE iff tautomer is possible
		 */
		private boolean setArKetoHBond(int beta, int oh){
			if (!isInRing[beta]) return false;
			for (int i = 0 ; i < cHtab[beta].length; i++){
				int nb = cHtab[beta][i];
				if (nb <MOLATOMS && pg.carboxy[nb] == 1 && isInRing[nb]) {
					for (int j = 0; j < cHtab[nb].length; j++){
						int nnb = cHtab[nb][j];
						if (nnb < MOLATOMS && isArA(nnb)){
							int alpha = pkaAcidType[oh][3];
							// The method returns at the first match, so the 2.3 increment and the
							// slot 1 mark are applied at most once per call.
							cyanoInc[oh] += 2.3;
							HBT[hbtAIndex[alpha]][1] = ArKeto_COOH15;
							return true;
						}
					}
				}


			}
			return false;
		}

    private void setOrthoEffect(int cooh, int aAtom){
        int noCount=0, nhCount=0, fCount=0;
        double sf = 0.0;

        // Walks the atoms two bonds out from aAtom on every side except cooh, i.e. the ortho
        // substituents of the acid.
        for (int i=0; i < cHtab[aAtom].length; i++) {
            int nb1 = cHtab[aAtom][i];
            if (nb1 != cooh) {
                for (int j=0; j < cHtab[nb1].length; j++) {
                    int nb2 = cHtab[nb1][j];
                    if ((nb2 < MOLATOMS) & (nb2 != aAtom)) {
                        if (getSymbol(nb2).equals("F")) {
                            cyanoInc[cooh] += 1.00;
                        } else if (getSymbol(nb2).equals("O")) {
                            if ((pg.carboxy[nb2]==1000) || (pg.carboxy[nb2] == 1100)) {
                                cyanoInc[cooh] += 0.85;
                            } else if (pg.carboxy[nb2] == 2) {
                                cyanoInc[cooh] += 0.75;
                            }
                        } else if (getSymbol(nb2).equals("C")) {
                            if (pg.carboxy[nb2] == 2) {
                                cyanoInc[cooh]+= 0.35;
                            } else if (pg.carboxy[nb2] == 200) {
                                cyanoInc[cooh]+= 0.70;
                            } else if (pg.carboxy[nb2] == 1) {
                                if (isAraKeto(nb2)) {
                                    cyanoInc[cooh] += -8.6085*Qsum[nb2]+1.0257;
                                } else {
                                    cyanoInc[cooh] += 1.0;
                                }
                            } else if (hconj[nb2] == 1 && !isInRing[nb2]) {
                                cyanoInc[cooh] += -0.20;
                            }
                        } else if (isNitrogen(nb2)) {
                            if (pg.carboxy[nb2] == 1300) {
                                noCount++;
                                // The first 1300 group adds 0.50 and each further one adds 0.90.
                                cyanoInc[cooh] += (noCount == 1) ? 0.50 : 0.50 + 0.40;
                            } else if (pg.carboxy[nb2] == 500) {
                                cyanoInc[cooh] += 0.30;
                            } else if (pkaBasicType[nb2][0] == 1 && atomArray[nb2].getCharge() == 0) {
                                nhCount++;
                                // The first neutral amine uses the steeper charge slope and later
                                // ones use -3.90.
                                if (nhCount == 1) {
                                    cyanoInc[cooh]+= -5.5594* Qsum[nb2];
                                } else {
                                    cyanoInc[cooh]+= -3.90* Qsum[nb2];
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private void setParaMeataEffect(int atom, int abAtom){

        // Distances here are measured from abAtom, while the increments go to atom.
        getAtomDistances(abAtom,4);
        int[] rInfo=findLargestRing(abAtom);
        int type = 0;
        int ring1=rInfo[0];
        boolean find = false;
        boolean find2 = false;
        for(int i=0;i<sphereSize;i++){
            int a=sphere[i];
            if( dist[a]==4 ){
                // type is overwritten by every distance-4 atom, so the correction after the loop
                // uses the code of the last one in sphere order.
                type=pg.carboxy[a];
                if( (type==1300 || type==400) ){
                    for(int j=0;j<cHtab[a].length;j++){
                        if( isArA(cHtab[a][j]) ) {
                            rInfo=findLargestRing(cHtab[a][j]);
                            int ring2=rInfo[0];
                            if( ring2==ring1 ){
                                find=true;
                            }
                        }
                    }
                }
            }else if( dist[a]==3 ){
                int basicType=pkaBasicType[a][0];
                if( ( basicType==1 ) && atomArray[a].getCharge()==0 ){
                    find2=false;
                    // Once a ring-linked 1300/400 group has been found, no amine is tested any
                    // more.
                    for(int k=0;(!find)&&(k<cHtab[a].length);k++){
                        if( isArA(cHtab[a][k]) ){
                            rInfo=findLargestRing(cHtab[a][k]);
                            int ring2=rInfo[0];
                            if( ring2==ring1 ){
                                find2=true;
                            }
                        }
                    }
                    if( find2 ) {
                        cyanoInc[atom]+=0.75;
                    }
                }
            }else if( dist[a]==2 ){
                if( ( pkaBasicType[a][0]==500 || pkaBasicType[a][0]==600 ) && atomArray[a].getCharge()==0 ) {
                    cyanoInc[atom]+=0.20;
                }
            }
        }
        if( find ){
            if( type==1300 ) {
                cyanoInc[atom]+=-0.15;
            } else if( type==400 ){
                cyanoInc[atom]+=-0.40;
            }
        }
    }

    private boolean isAraKeto(int atom){
        int cc=0;
        for(int i=0;i<cHtab[atom].length;i++){
            int nb=cHtab[atom][i];
            if( nb<MOLATOMS ){
                if( isArA(nb) ){
                    cc++;
                }
            }
        }
        // Exactly two aromatic neighbours, not one and not three.
        if(cc==2){
            return true;
        }
        return false;
    }

    private void setParaMetaCorr(int oh, int abAtom){

        double test=-0.5;

        // Distances are from oh, so distance 5 here is four bonds from abAtom.
        getAtomDistances(oh,5);
        int ring1=-1;
        int[] rInfo=findLargestRing(abAtom);
        ring1=rInfo[0];
        for(int i=0;i<sphereSize;i++){
            int a=sphere[i];
            int chg=atomArray[a].getCharge();
            if( dist[a]==5 ){
                if( pkaBasicType[a][0]==1 && pkaBasicType[a][1]==-1 && chg==0 ){
                    for(int j=0;j<cHtab[a].length;++j){
                        // This adds once for each neighbour in the same aromatic ring, not once
                        // per atom.
                        if( isArA(cHtab[a][j]) && isTheSameAraRing(ring1, cHtab[a][j])) {
                            cyanoInc[oh]+=test;
                        }
                    }
                } else if( pg.carboxy[a]==200 ){
                    for(int j=0;j<cHtab[a].length;++j){
                        if( isArA(cHtab[a][j]) && isTheSameAraRing(ring1, cHtab[a][j])) {
                            cyanoInc[oh]+=-0.40;
                        }
                    }
                } else if( pg.carboxy[a]==1 ){
                    for(int j=0;j<cHtab[a].length;++j){
                        if( isArA(cHtab[a][j]) && isTheSameAraRing(ring1, cHtab[a][j])) {
                            if( pg.groupProperty[a]==421 ){
                                cyanoInc[oh]+=-1.00;
                            } else {
                                cyanoInc[oh]+=-0.50;
                            }
                        }
                    }
                } else if( pg.carboxy[a]==1400 ){
                    // Only the first neighbour of a is tested for this group.
                    if( isArA(cHtab[a][0]) && isTheSameAraRing(ring1, cHtab[a][0])){
                        cyanoInc[oh]+=-0.30;
                    }
                }
            }else if( dist[a]==4 ){
                if( pkaAcidType[a][0]==0 && pkaAcidType[a][5]==1 && chg==0 ){ // carboxy
                    if( isTheSameAraRing(ring1, pkaAcidType[a][1])){
                        // Links the two acid atoms to each other in column 14.
                        HBT[hbtAIndex[oh]][14]=a;
                        HBT[hbtAIndex[a]][14]=oh;
                    }
                } else if( pg.carboxy[a]==2 ){
                    if( !isInRing[a] && getSymbol(a).equals("C") ){
                        boolean find=false;
                        // find stops this from adding 0.5 more than once for the same atom.
                        for(int k=0;k<cHtab[a].length&&(!find);k++){
                            if( isArA(cHtab[a][k]) && isTheSameAraRing(ring1, cHtab[a][k])) {
                                cyanoInc[oh]+=0.5;
                                find=true;
                            }
                        }
                    }
                } else if( pg.carboxy[a]==1400 ){
                    if( isArA(cHtab[a][0]) && isTheSameAraRing(ring1, cHtab[a][0]) ){
                        cyanoInc[oh]+=-0.30;
                    }
                }
            }else if( dist[a]==3 ){
                if( hconj[a]==1 ){
                    int cc=0;
                    for(int j=0;j<cHtab[a].length;++j){
                        if( isArA(cHtab[a][j]) && isTheSameAraRing(ring1, cHtab[a][j])){
                            cc=getCaseCount(a);
                            if( cc==4 ) {
                                cyanoInc[oh]+=0.45;
                            } else if( cc==3 ){
                                cyanoInc[oh]+=0.25;
                            }
                        }
                    }
                }
            }
        }
    }

    private void setOrthoCorr(int oh, int a){
        int atom2;
        for(int j=0;j<cHtab[a].length;++j){
            int beta=cHtab[a][j];
            if(beta!=oh&&beta<MOLATOMS){
                for(int k=0;k<cHtab[beta].length;++k){
                    atom2=cHtab[beta][k];
                    // Each ring-adjacent 422 group two bonds out from a, away from oh, adds 0.7.
                    if(atom2!=beta&&atom2<MOLATOMS&&pg.groupProperty[atom2]==422){
                        cyanoInc[oh]+=0.7;
                    }
                }
            }
        }
    }

    /** number of neighbours of the atom inside the molecule */
    private int getCaseCount(int a){
        int c=0;
        for(int i=0;i<cHtab[a].length;i++){
            int nb=cHtab[a][i];
            if( nb<MOLATOMS ){
                c++;
            }
        }
        return c;
    }

    private void setSimplePhenol(int alpha, int oh){
        int[] rInfo=findLargestRing(alpha);
        int ri=rInfo[0];
        // Only a six-membered largest ring can qualify.
        if( aAtoms[ri].length!=6 ){
            return;
        }
        for(int i=0;i<aAtoms[ri].length;i++){
            int ra=aAtoms[ri][i];
            if( ra!=alpha ){
                for(int j=0;j<cHtab[ra].length;j++){
                    int nb=cHtab[ra][j];
                    if( nb<MOLATOMS ){
                        // Any non-aromatic substituent that is not a carbon with hconj 1
                        // disqualifies the ring and nothing is added.
                        if( !isArA(nb) ){
                            if( !getSymbol(nb).equals("C") ){
                                return;
                            }else if( hconj[nb]!=1 ){
                                return;
                            }
                        }
                    }
                }
            }
        }
        cyanoInc[oh] += 0.48;
    }

    private void setEsterHbond(int oh, int aAtom){
        boolean sCarB=true;
        int rorc=0,rInd=0,size=0;
        for(int i=0;i<cHtab[aAtom].length;i++){
            int nb1=cHtab[aAtom][i];
            if( nb1!=oh ){
                for(int j=0;j<cHtab[nb1].length;j++){
                    int nb2=cHtab[nb1][j];
                    if( (nb2<MOLATOMS)&(nb2!=aAtom)){
                        if( pg.carboxy[nb2]==2 ){
                            // sCarB lets only the first pg.carboxy==2 atom add 2.0 and count an H
                            // bond.
                            if(sCarB){
                                sCarB=false;
                                logPHBondCounter++;
                                cyanoInc[oh] += 2.0;
                            }
                        }else if( pg.carboxy[nb2]==1000 ){
                            if(isSOR(nb2)){
                                cyanoInc[oh] += 0.30;
                            }else if(rorc==0){
                                cyanoInc[oh]+=1.20;
                                rorc++;
                            }

                        }else if(pg.carboxy[nb2]==200 || (pg.carboxy[nb2]==300) || (pg.carboxy[nb2]==1)){
                            logPHBondCounter++;
                            if( pg.carboxy[nb2]==1 ){
                                rInd=getNonARingIndex(nb2);
                                // The bonus applies only to non-aromatic rings of six atoms (2.50)
                                // or more (0.50); no ring (-1) or a smaller ring adds nothing.
                                if( rInd!=-1 ){
                                    size=nonAring[rInd].length;
                                    if( size==6 ){
                                        cyanoInc[oh]+=2.50;
                                    } else if( size>6 ){
                                        cyanoInc[oh]+=0.50;
                                    }
                                }
                            }
                        } else {
                            if( getSymbol(nb2).equals("Br") ){
                                cyanoInc[oh] += -0.50;
                            } else if( getSymbol(nb2).equals("Cl") ){
                                cyanoInc[oh] += -0.50;
                            } else if( getSymbol(nb2).equals("F") ){
                                cyanoInc[oh] += 0.50;
                            } else if( getSymbol(nb2).equals("I") ){
                                cyanoInc[oh] += -0.30;
                            }
                        }
                    }
                }
            }
        }
    }

    public void sethBond1(int atom, int abAtom, int acidType1){
        int hbType=0;
        int h=0;
        getAtomDistances(atom,5);
        for(int i=0;i<sphereSize;i++){
            int a=sphere[i];
            int acidType2=pkaAcidType[a][0];
            int chg=atomArray[a].getCharge();
            // Only uncharged atoms of acid type 0 or 1 can become aromatic-bonded partners. Others
            // are only checked for the acid-type-5 partner stored in column 10.
            if( (acidType2!=0 && acidType2!=1) || chg!=0 ){
                if( acidType1==0 && chg==0 && pkaAcidType[a][0]==5 && pkaAcidType[a][5]==1
                        && isConnected(abAtom, pkaAcidType[a][2]) ){
                    HBT[hbtAIndex[atom]][10]=a;
                }
            } else {
                int alphaAtom=pkaAcidType[a][1];
                int betaAtom=pkaAcidType[a][2];
                // Uses the alpha atom, or the beta atom if the alpha is negative; nothing is
                // stored when both are negative.
                int k=( alphaAtom<0 ) ? betaAtom : alphaAtom;
                if( k>=0 ){
                    int bondOrder=getBondType(bHtab[abAtom][k]);
                    if( bondOrder==4 ){
                        if( acidType1==0 && acidType2==1 ){
                            hbType=2;
                            HBT[hbtAIndex[atom]][h]=a;
                        } else if( acidType1==0 && acidType2==0 ){
                            hbType=1;
                            HBT[hbtAIndex[atom]][1]=a;
                        } else if( acidType1==1 && acidType2==0 ){
                            hbType=2;
                            HBT[hbtAIndex[atom]][h]=a;
                        } else if( acidType1==1 && acidType2==1 ){
                            hbType=3;
                            HBT[hbtAIndex[atom]][h]=a;
                        }
                        // The partner goes in column h and its type in column h+2, so the first
                        // two partners line up with what gethBond1Inc() reads.
                        HBT[hbtAIndex[atom]][h+2]=hbType;
                        h++;
                    }
                }
            }
        }
    }

    private boolean isConnected(int atom1, int atom2){
        for(int i=0;i<cHtab[atom1].length;i++){
            if( cHtab[atom1][i]==atom2 ){
                return true;
            }
        }
        return false;
    }

    private boolean isDoubleHBond(int aAtom){
        for(int i=0;i<MOLATOMS;i++){
            // True when any row links, in column 9, to aAtom or to its aza partner.
            if(HBT[hbtAIndex[i]][9]==aAtom||HBT[hbtAIndex[i]][9]==aza[aAtom]){
                return true;
            }
        }
        return false;
    }

    private void setAzaOHBond(int oh){
        getAtomDistances(oh,3);
        double maxpka0=-100;
        int AzaN=-1,AzaKO=-1;
        for(int i=0;i<sphereSize;i++){
            int a=sphere[i];
            int chg=atomArray[a].getCharge();
            if( dist[a]==3 ){
                if( (pkaBasicType[a][1]==901) && (aza[a]!=-1) && chg==0) {
                    if( mpk0[a]>maxpka0)  {
                        maxpka0=mpk0[a];
                        AzaKO=a;
                        AzaN=aza[a];
                        // The aza link has to be mutual; otherwise the candidate is dropped.
                        // maxpka0 keeps the raised value, though.
                        if(aza[AzaN]!=a){
                            AzaN=-1;
                            AzaKO=-1;

                        }
                    }
                }
            }
        }
        if(AzaN!=-1){
            int czN=atomArray[AzaN].getCharge();
            int czKO=atomArray[AzaKO].getCharge();
            if((czN!=1)&&(czKO!=1)&&!isArA(AzaKO)&&!isInRing[AzaN]){
                // -1 in column 9 means no aza H bond yet, so HBT rows must start with -1 there.
                if(HBT[hbtAIndex[AzaN]][9]==-1){
                    HBT[hbtAIndex[oh]][9]=AzaKO;
                    HBT[hbtAIndex[AzaKO]][9]=oh;
                    HBT[hbtAIndex[AzaN]][9]=oh;
                }
                else if(HBT[hbtAIndex[AzaN]][9]!=-1){
                    // keep the H bond of the more basic partner
                    int x=HBT[hbtAIndex[AzaN]][9];
                    if( mpk0[x]<mpk0[oh] ){
                        // The displaced donor loses its link before the new donor, the carbonyl
                        // and the nitrogen are linked to each other.
                        HBT[hbtAIndex[x]][9]=-1;
                        HBT[hbtAIndex[oh]][9]=AzaKO;
                        HBT[hbtAIndex[AzaKO]][9]=oh;
                        HBT[hbtAIndex[AzaN]][9]=oh;
                    }
                }
            }
        }
    }

    public double gethBond1Inc(int atom, int acidType, double pka){
        double hb1Inc=0,tHBTack,ch=0;
        tHBTack=0.0;

        if(HBT!=null){
            // Columns 0-1 hold the partner atoms and columns 2-3 their hBond types, as written by
            // sethBond1().
            for( int i=0;i<2 ;i++ ){
                int hbType=HBT[hbtAIndex[atom]][i+2];
                if( hbType==2 ){
                    if( acidType==1 ) {
                        hb1Inc += -0.126;
                    } else if( acidType==0 ) {
                        // For an acidType 0 acid the value is replaced rather than summed, and the
                        // larger of the old and new values is kept.
                        tHBTack=hb1Inc;
                        if( atomArray[HBT[hbtAIndex[atom]][i]].getCharge()==-1 ) {
                            ch= getBondCharge(HBT[hbtAIndex[atom]][i]) - getBondCharge(atom);
                            hb1Inc= 35.086*ch+ 11.007;
                        } else {
                            hb1Inc= 2*1.0;
                        }
                        if( tHBTack > hb1Inc) hb1Inc=tHBTack;
                    }
                } else if( hbType==3 ){
                    if( atomArray[HBT[hbtAIndex[atom]][i]].getCharge()==-1 ) {
                        hb1Inc+= 2*0.6;
                    } else {
                        hb1Inc+= 0.50;
                    }
                }
            }
            // A partner in column 1 replaces everything gathered in the loop above.
            if( (acidType==0)&(HBT[hbtAIndex[atom]][1]!=-1) ){
                int oh2=HBT[hbtAIndex[atom]][1];
                if(atomArray[oh2].getCharge()==-1){
                    hb1Inc= 2*0.875;
                }else{
                    hb1Inc= 0.8;
                }
            }
            // Column 10 overrides every value set above. The charge is scaled by 100. At -2.3 or
            // below (down to -9.1) the increment is 3.50; above -2.3 it is 0; strictly between
            // -9.1 and -2.3 it is -0.9474*charge-2.38, e.g. -5.0 gives 2.357.
            if( (acidType==0)&(HBT[hbtAIndex[atom]][10]!=-1) ){
                double charge=Qsum[atom]+getBondCharge6(pkaAcidType[atom][1]);
                charge= 100*charge;
                hb1Inc= 3.50;
                if( charge > -2.3 ) hb1Inc= 0;
                if( (charge > -9.1) & (charge < -2.3) ) hb1Inc= -0.9474*charge-2.38;
            }else if( (acidType==0)&(HBT[hbtAIndex[atom]][9]!=-1) ){
                int azaAtom=HBT[hbtAIndex[atom]][9];
                if( (atomArray[aza[azaAtom]].getCharge()!=1) && (pka>6) ) {
                    hb1Inc= 4.3;
                }
            }
        }

        return hb1Inc;
    }

    private void collectlogPHBond(int atom, int amin){
        int protonCount=atomArray[atom].getAtno();

        // sulfur and phosphorus are skipped
        if( ( (protonCount!=16) && (protonCount!=15) ) && (hCount[amin]!=0) ) {
            if( isKetoHolder(atom) ) {
                // An NH with two aromatic neighbours counts as two H bonds.
                if(isArNHAr(amin)){
                    logPHBondCounter+= 2;
                } else {
                    logPHBondCounter++;
                }
                // One H of amin is used per H bond, so an amine without H left adds no more.
                hCount[amin]--;
            }
        }
    }

    public int getlogPHBondCount(){
        return logPHBondCounter;
    }

    private boolean isArNHAr(int amine){
        int c=0;
        for(int i=0;i<cHtab[amine].length;i++){
            int nb=cHtab[amine][i];
            if( nb<MOLATOMS ){
                if( isArA(nb) ){
                    c++;
                }
            }
        }
        if(c==2){
            return true;
        }
        return false;
    }

    private boolean isKetoHolder(int faAtom){

        for(int i=0;i<cHtab[faAtom].length;i++){
            int nb=cHtab[faAtom][i];
            if( nb<MOLATOMS ) {
                // A terminal O neighbour that does not carry a -1 charge counts as a keto oxygen.
                if( ( cHtab[nb].length==1 ) & ( atomArray[nb].getCharge()!=-1 ) ) {
                    String symbol = getSymbol(nb);
                    if( symbol.equals("O") )
                        return true;
                }
            }
        }
        if(pg.carboxy[faAtom]==1200){
            return true;
        }
        return false;
    }

    /**
     * Collects the molecule atoms within MAXSPHERE bonds of the given atom
     * and fills the sphere[], sphereSize and dist[] arrays accordingly.
     */
    protected void getAtomDistances(int nAtom, int MAXSPHERE){
        int actAtom=nAtom;
        // i is used for stepping the atoms in the sphere array
        int i=0,j,length ;
        int sphereAtom;
        // distance between the actAtom's neighbours and the starting point
        int distance=1;
        boolean sChange=true;
        sphereSize=0;
        // Each call replaces dist and sphere, so a caller must finish reading them before the next
        // call of this method or getDelIsland().
        dist=new int[MOLATOMS];
        sphere=new int[MOLATOMS];
        for(i=0;i<MOLATOMS;i++){
            sphere[i]=-1;

        }
        i=0;
        // Breadth-first search: sphere doubles as the queue and i is its read position. Atoms at
        // distance MAXSPHERE are collected but never expanded, because the next distance would be
        // MAXSPHERE+1. With MAXSPHERE=2, neighbours get 1, their neighbours get 2, and the search
        // stops.
        while( distance<(MAXSPHERE+1) & sChange ) {
            sChange=false;
            if( actAtom!=-1 ) {
                length=cHtab[actAtom].length;
                for(j=0;j<length;j++){
                    sphereAtom=cHtab[actAtom][j];
                    if( sphereAtom<MOLATOMS ) {
                        // atoms already collected have a nonzero distance
                        if( ( dist[sphereAtom]==0 )&( sphereAtom!=nAtom ) ) {
                            dist[sphereAtom]=distance;
                            sphere[sphereSize]=sphereAtom;
                            sphereSize++;
                        }
                    }
                }
            }

            // The start atom is never put in sphere, so at most MOLATOMS-1 slots fill and a -1
            // always ends the queue before the array runs out.
            if( sphere[i]!=-1 ){
                actAtom=sphere[i];
                distance=dist[actAtom]+1;
                sChange=true;
            } else {
                sChange=false;
            }
            i++;
        }
        return;
    }

    /**
     * Like getAtomDistances(), but only collects delocalizable atoms;
     * the start atom itself is collected too if it is delocalizable.
     */
    private void getDelIsland(int nAtom, int MAXSPHERE){
        int actAtom=nAtom;
        int i=0,j,length ;
        int sphereAtom;
        int distance=1;
        boolean sChange=true;
        sphereSize=0;
        dist=new int[MOLATOMS];
        sphere=new int[MOLATOMS];
        for(i=0;i<MOLATOMS;i++){
            sphere[i]=-1;

        }
        i=0;

        // The start atom goes into sphere[0] at distance 0. The loop below then takes it as
        // actAtom a second time, but its neighbours are already collected by then.
        if( delocAble[nAtom]==1 ) {
            sphere[sphereSize]= nAtom;
            sphereSize++;
        }
        while( distance<(MAXSPHERE+1) & sChange ) {
            sChange=false;
            if( actAtom!=-1 ){
                length=cHtab[actAtom].length;
                for(j=0;j<length;j++){
                    sphereAtom=cHtab[actAtom][j];
                    if( sphereAtom<MOLATOMS && ( dist[sphereAtom]==0 ) && ( sphereAtom!=nAtom ) && delocAble[sphereAtom]==1 ) {
                        dist[sphereAtom]=distance;
                        sphere[sphereSize]=sphereAtom;
                        sphereSize++;

                    }
                }
            }
            if( sphere[i]!=-1 ){
                actAtom=sphere[i];
                distance=dist[actAtom]+1;
                sChange=true;
            } else {
                sChange=false;
            }
            i++;
            // Unlike getAtomDistances(), the start atom can be in sphere here, so all MOLATOMS
            // slots can be filled; stopping at i==MOLATOMS keeps sphere[i] from being read past
            // its end.
            if( i==MOLATOMS ) {
                sChange= false;
            }
        }
        // The start atom is never given a distance, so it keeps 0 while its neighbours start at 1.
        dist[nAtom]=0;
        return;
    }

    private void setStericHidrance(int a){
        int c=0;
        for(int i=0;i<cHtab[a].length;i++){
            int nb=cHtab[a][i];
            if( (nb<MOLATOMS) ){
                if( isCrossAliAtom(nb) ) {
                    c++;
                }
            }
        }
        // Two or more cross-aliphatic neighbours mark the atom as hindered: the atom itself is
        // stored in column 4 of its HBT row.
        if(c>=2){
            HBT[hbtAIndex[a]][4]=a;
        }
    }


    protected int getACount(int rInd){
        int c=0;
        for(int i=0;i<nonAring[rInd].length;i++) {
            int nb=nonAring[rInd][i];
            if( isArA(nb) ) {
                c++;
            }
        }
        return c;
    }

    protected boolean isRingHidrance(int a, int[] KeyA){

        int a1= KeyA[0];
        int a2= KeyA[1];
        int a3= KeyA[2];
        // True when a1 shares a neighbour with a other than a2 and a3. KeyA needs at least three
        // entries.
        for(int i=0;i<cHtab[a1].length;i++){
            if( (cHtab[a1][i]!= a2) & (cHtab[a1][i]!= a3)) {
                for(int j=0; j<cHtab[a].length;j++){
                    if( cHtab[a1][i]== cHtab[a][j] ) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

	/**
	 * Only neutral atoms are typed. A neutral candidate with a radical is not typed; it sets
	 * radicalBase instead. The flags covalentHydration and radicalBase are cleared once per call,
	 * not per atom.
	 */
	public void setBasicAtoms() {
		int i;
		int charge = 0;
		int arc = getARingNum();
		covalentHydration = false;
		radicalBase = false;
		for (i = 0; i < MOLATOMS; i++) {
			charge = atomArray[i].getCharge();
			int rc = atomArray[i].getRadical();
			String symbol = getSymbol(i);
			// This must be reset for every atom. getNitrogenBasicType reads it to skip the
			// nVinilInfo writes, to skip the semi-aromatic tests and to choose category 2000
			// instead of 1000.
			phosphine = false;
			if (charge == 0) {
				if (symbol.equals("N")) {
					// Nitrogens whose pg.carboxy is 100, 400, 1300 or 1200 get no basic type at
					// all.
					if (pg.carboxy[i] != 100 && pg.carboxy[i] != 400 && pg.carboxy[i] != 1300 && pg.carboxy[i] != 1200) {
						if (rc == 0)
							getNitrogenBasicType(i);
						else
							radicalBase = true;
					}
				} else if (symbol.equals("P")) {
					if (rc == 0) {
						// Only three-coordinate phosphorus is typed, and it goes through the
						// nitrogen routine with phosphine set.
						if (cHtab[i].length == 3) {
							phosphine = true;
							getNitrogenBasicType(i);
						}
					} else
						radicalBase = true;
				}
				if (symbol.equals("C")) {
					// Carbon is typed only when getARingNum() is at least 3, and then only
					// aromatic carbon.
					if (arc >= 3) {
						if (isArA(i)) {
							if (rc == 0)
								getCarbonBasicType(i);
							else
								radicalBase = true;
						}
					}
				} else if (symbol.equals("O") || symbol.equals("S")) {
					// A one-coordinate O or S is typed when its neighbour is nitrogen or when its
					// pg.carboxy is 2, 1 or 300. A two-coordinate one is typed only for 900, 1000
					// or 1100.
					if (cHtab[i].length == 1) {
						if (isNitrogen(cHtab[i][0])) {
							if (rc == 0)
								getOxigenBasicType(i);
							else
								radicalBase = true;
						} else {
							if (pg.carboxy[i] == 2) {// O=N:
								if (rc == 0)
									getOxigenBasicType(i);
								else
									radicalBase = true;
							} else if (pg.carboxy[i] == 1) {
								if (rc == 0)
									getOxigenBasicType(i);
								else
									radicalBase = true;
							} else if (pg.carboxy[i] == 300) {
								if (rc == 0)
									getOxigenBasicType(i);
								else
									radicalBase = true;
							}
						}
					} else if (cHtab[i].length == 2 && (pg.carboxy[i] == 900 || pg.carboxy[i] == 1000 || pg.carboxy[i] == 1100)) {
						if (rc == 0)
							getOxigenBasicType(i);
						else
							radicalBase = true;
					}
				}
			}
		}
	}

	/**
	 * Returns true when any atom of aromatic ring arIndx has sAra equal to 1.
	 */
	private boolean isCondensedSemiArARing(int arIndx) {
		int i, ra;
		for (i = 0; i < aAtoms[arIndx].length; i++) {
			ra = aAtoms[arIndx][i];
			if (sAra[ra] == 1)
				return true;
		}
		return false;
	}

	private void getNitrogenBasicType(int atom) {
		int i, j;
		int nnb, nb, bondOrder;
		// The value -2 means no category. Later steps test baseType < 0 to find atoms that are
		// still untyped.
		int baseType = -2;
		int commonAtom = -1;
		int cAtomArNVinil = -1;
		int subBaseType = -1;
		boolean cond1 = false, cond2 = false, iminNitrogen = false,
				atomIsImin = false, aminNitrogen = false, guanidine = false,
				amidine = false, amide = false, sAmide = false,
				vinilAmine = false, atomIsVinil = false, vinilNAmine = false, thioamideFlag = false, dRingfind = false;
		int ketoCarbon = -1;
		// Both arrays hold at most three partners. iminAtom and aminAtom guard the writes, so a
		// fourth partner is dropped. They are not reset per neighbour, so the arrays collect
		// partners from all neighbours.
		int[] iminN = {-1, -1, -1};// there are 3 imine nitrogens at max
		int[] aminN = {-1, -1, -1}; // there are 3 amine nitrogens at max
		int aa = 0, iminAtom = 0, aminAtom = 0, aminCounter = 0, iminCounter = 0, araAtom = 0,
				vinilCount = 0;
		boolean hX = false, heteroRing = false;
		// In a five-membered aromatic ring, a two-coordinate N gets 200 and a three-coordinate N
		// gets 250. For subtypes, 20 (condensed semi-aromatic) overrides 10 (imidazole). In other
		// rings only two-coordinate N is typed.
		if (isArA(atom)) {
			setRing(atom);
			if (ringSize == 5) {
				if (cHtab[atom].length == 2) {
					pkaBasicType[atom][0] = 200;
					if (isImidazoleRing(atom))
						pkaBasicType[atom][1] = 10;
					if (isCondensedSemiArARing(ringIndex)) {
						pkaBasicType[atom][1] = 20;
					}
				} else if (cHtab[atom].length == 3) {
					pkaBasicType[atom][0] = 250;
				}
			} else {// if other than pirrole nitrogen
				if (cHtab[atom].length == 2) { // if both nitrogen neighbour's are also in aromatic ring
					if (isCovalentHydration(atom)) {
						pkaBasicType[atom][0] = 500;
						pkaBasicType[atom][1] = 125;
						covalentHydration = true;
					} else {
						int rType = isCrossArom(atom);
						if (rType == 2)
							pkaBasicType[atom][0] = 600;
						else if (rType == 1) {
							pkaBasicType[atom][0] = 500;
							pkaBasicType[atom][1] = 122;
						} else
							pkaBasicType[atom][0] = 500;
					}
				}
			}
		} else if (!isArA(atom)) {// if the atom itself is not aromatic
			for (i = 0; i < cHtab[atom].length; i++) {
				nb = cHtab[atom][i];
				if (isArA(nb)) {
					cond1 = true;
					araAtom = nb;
					aa++;
					// This keeps the last aromatic neighbour. In the amide case it is overwritten
					// with ketoCarbon.
					pkaBasicType[atom][4] = nb;
					if (!heteroRing) {
						int[] rinfo = findLargestRing(araAtom);
						if (rinfo[1] != -1) {
							heteroRing = true;
						}
					}
				} else if (nb < MOLATOMS) {
					String symb = getSymbol(nb);
					if (!symb.equals("C") && !symb.equals("N") && !symb.equals("P")) {
						hX = true;
						if (pg.carboxy[nb] == 900 || pg.carboxy[nb] == 1800) {
							pkaBasicType[atom][5] = 10; // e.g. Halogen
						} else if (pg.chargeState[nb] == 1000) {
							pkaBasicType[atom][5] = 10;
						} else {
							pkaBasicType[atom][5] = 20; // putatively increasing basicity
						}
					}
					// The imine and amine flags and counters restart for every non-aromatic
					// neighbour. The guanidine and amidine test below therefore sees only that
					// neighbour's partners.
					if (getBondType(bHtab[nb][atom]) == 2) { // imine type
						iminNitrogen = true;
						aminNitrogen = false;
						aminCounter = 0;
						iminCounter = 1;
						atomIsImin = true;
					} else if (isImin(atom)) { // if the nitrogen is conjugated with a C=N (e.g. oxime)
						iminNitrogen = true;
						aminNitrogen = false;
						aminCounter = 0;
						atomIsImin = true;
						iminCounter = 1;
					} else {
						iminNitrogen = false;
						aminNitrogen = true;
						aminCounter = 1;
						iminCounter = 0;
					}
					for (j = 0; j < cHtab[nb].length; j++) {
						nnb = cHtab[nb][j];
						if (nnb != atom && nnb < MOLATOMS) {
							if (isArA(nnb)) {
								cond2 = true;
							}
							bondOrder = getBondType(bHtab[nb][nnb]);
							symb = getSymbol(nnb);
							// This is true for bond orders 2 and 3 only.
							if (bondOrder > 1 & bondOrder < 4) {
								if (symb.equals("C")) {
									if (!phosphine) {
										// Slots 0 to 2 hold the conjugated neighbour and slots 3
										// to 5 hold its multiply bonded partner at the same
										// offset. Phosphorus rows are never written.
										nVinilInfo[getNind(atom)][vinilCount] = nb;
										nVinilInfo[getNind(atom)][vinilCount + 3] = nnb;
									}
									vinilCount++;
									vinilAmine = true;
									atomIsVinil = true;
								} else if (symb.equals("O")) {
									amide = true;
									ketoCarbon = nb;
								} else if (symb.equals("S") || symb.equals("Se")) {
									sAmide = true;
									amide = true;
									ketoCarbon = nb;
								} else if (symb.equals("N")) {
									if (iminAtom < 3) {
										iminN[iminAtom] = nnb;
										iminNitrogen = true;
										iminCounter++;
										iminAtom++;
									}
									if (!phosphine) {
										nVinilInfo[getNind(atom)][vinilCount] = nb;
										nVinilInfo[getNind(atom)][vinilCount + 3] = nnb;
									}
									vinilCount++;
									vinilAmine = true;
									atomIsVinil = true;
								}
							} else if (bondOrder == 1) {
								if (symb.equals("N")) {
									if (!isImin(nnb)) {
										if (aminAtom < 3) {
											aminNitrogen = true;
											aminN[aminAtom] = nnb;
											aminCounter++;
											aminAtom++;
										}
									} else {
										if (iminAtom < 3) {
											iminN[iminAtom] = nnb;
											iminNitrogen = true;
											iminCounter++;
											iminAtom++;
										}
										vinilAmine = true; // if the nitrogen is in a C=N,
									}
								} else if (symb.equals("C")) {
									cAtomArNVinil = nb;
								}
							}
						}
					}
					bondOrder = getBondType(bHtab[nb][atom]);
					// This applies only when the neighbour is double bonded to atom. Its other
					// single-bonded amine nitrogens decide the type: two or more give guanidine
					// and one gives amidine. For example, N=C(N)N gives aminCounter 2.
					if (bondOrder == 2) {// if the CNN external nitrogen is the imine type
						if (aminCounter >= 2 && iminNitrogen)
							guanidine = true;
						else if (aminCounter == 1 && iminNitrogen)
							amidine = true;
						commonAtom = nb;
					}
				}
			}
			// The priority is amide, then guanidine, then amidine, then aromatic neighbour, then
			// vinyl. Only the first that holds sets the type.
			if (amide) {
				if (cond1) {
					baseType = 0;// amide-conjugated aromatic amine
					pkaBasicType[atom][4] = ketoCarbon;
				} else if (cond2) {
					baseType = 2;
				} else
					baseType = 2;// amide
				if (sAmide) subBaseType = 201;// thioamide
			} else if (guanidine) {
				baseType = 3;// guanidine
				subBaseType = 1;
				// Amine partners are marked with 31 in column 10 (32 for amidine), so their own
				// typing can see the link.
				for (i = 0; i < 3; i++) {
					if (aminN[i] != -1) {
						pkaBasicType[aminN[i]][10] = 31;
					} // guanidine amine N
				}
				// This counts partners whose pg.carboxy is 200, 600, 800 or 500. One such partner
				// gives subtype 17, and more than one gives 18 where allowed.
				int nhAcidCount = 0;
				for (i = 0; i < 3; i++) {
					if (aminN[i] != -1) {
						int tt = pg.carboxy[aminN[i]];
						if (tt == 200 || tt == 600 || tt == 800 || tt == 500)
							nhAcidCount++;
					}
				}
				if (cond1)
				{
					subBaseType = 12;
					if (isInRing[atom]) {// both ring carbon(aromatic) & ring nitrogens(nonaromatic)
						int rIdx = getNonARingIndex(atom);
						if (isPolarizedRing(rIdx)) {
							subBaseType = 14;
							if (nhAcidCount > 0)
								subBaseType = 17;
						} else if (isDelocAbleRing(rIdx)) {
							if (nhAcidCount > 0)
								subBaseType = 17;
						} else {// if neither polarized nor delocable ring
							if (nhAcidCount > 0) {
								subBaseType = 17;
								if (nhAcidCount > 1) subBaseType = 18;
							}
						}
					} else {// if both aryl carbon
						if (nhAcidCount > 0) {
							subBaseType = 17;
							if (nhAcidCount > 1) subBaseType = 18;
						}
					}
				} else if (nhAcidCount != 0) {// aliphatic guanidine
					if (isInRing[atom]) {// nonaromatic ring
						if (isPolarizedRing(getNonARingIndex(atom)))
							subBaseType = 11;
						else
							subBaseType = 51;
					} else
						subBaseType = 55;
				}
			} else if (amidine) {// Amidine
				subBaseType = 2;
				baseType = 3;
				for (i = 0; i < 3; i++) {
					if (aminN[i] != -1) {
						pkaBasicType[aminN[i]][10] = 32;
						pkaBasicType[atom][11] = aminN[i];
					}
				}
				if (isInRing[atom]) {
					dRingfind = false;
					for (int w = 0; w < 3 && !dRingfind; w++) {
						if (aminN[w] != -1 && isInRing[aminN[w]]) {
							int ri = getNonARingIndex(atom);
							if (!isTheSameRing(ri, aminN[w])) {
								subBaseType = 130;
								dRingfind = true;
							}
						}
					}
				}
				int nhAcidCount = 0;
				for (i = 0; i < 3; i++) {
					if (aminN[i] != -1) {
						int t = pg.carboxy[aminN[i]];
						if (t == 200 || t == 600 || t == 800 || t == 500) {
							nhAcidCount++;
							if (pg.groupType[aminN[i]] == 11) thioamideFlag = true;
						}
					}
				}
				if (cond1) {
					if (dRingfind)
						subBaseType = 136;
					else
						subBaseType = 120;
					if (heteroRing)
						subBaseType = 122;
					else if (isInRing[atom] && isDelocAbleRing(getNonARingIndex(atom))) { // neighbour nitrogen shared with aromatic ring
						if (dRingfind)
							subBaseType = 135;
						else
							subBaseType = 121;
					}
					if (nhAcidCount > 0) {
						if (thioamideFlag) {
							if (heteroRing)
								subBaseType = 126;
							else
								subBaseType = 125;
						} else {
							if (heteroRing)
								subBaseType = 128;
							else
								subBaseType = 127;
						}
					}
				} else if (nhAcidCount > 0) {// aliphatic amidine
					subBaseType = 22;
					if (isInRing[atom]) {
						subBaseType = 72;
						if (isDelocAbleRing(getNonARingIndex(atom))) {
							subBaseType = 75;
						}
					}
				}
				for (i = 0; i < 3; i++) {
					if (aminN[i] != -1)
						if (isHaloAmine(aminN[i]))
							pkaBasicType[atom][5] = 10;
				}
			} else if (cond1) {// amine-conjugated aromatic amines,1B,1C,1D,1E
				baseType = 1;
				if (aa == 2 && isImin(atom)) {
					subBaseType = 244;
					commonAtom = atom;
				}
				if (aa == 3) {
					subBaseType = 144;
				} else if (heteroRing)  // normal aromatic amines
				{
					if (atomIsVinil)
						subBaseType = 15;
					else
						subBaseType = 11;
				} else if (atomIsVinil)  // aromatic vinylamines
				{
					subBaseType = 15;
				}
				// The subtype is refined by the neighbours of carbon cAtomArNVinil. An aromatic
				// one gives 901 and blocks the rest. The first delocalizable carbon gives 902 or
				// 904, or 905 for groupType 18, 11 or 12. Otherwise the result is 903.
				if (atomIsImin) {// imine-type nitrogen with aromatic neighbour
					subBaseType = 90;
					commonAtom = cAtomArNVinil;  // In this case the second associated atom could be in neigh of commonAtom
					boolean forb = false;
					int ty = 0;
					if (commonAtom != -1) {
						for (j = 0; j < cHtab[commonAtom].length; j++) {
							nb = cHtab[commonAtom][j];
							if (nb < MOLATOMS && nb != atom) {
								if (isArA(nb)) {
									subBaseType = 901;
									forb = true;
								} else if (delocAble[nb] == 1) {
									if (getSymbol(nb).equals("C") && !forb) {
										if (pg.carboxy[nb] != 200 && pg.carboxy[nb] != 500)
											subBaseType = 902;
										else
											subBaseType = 904;
										forb = true;
										ty = pg.groupType[nb];
										if (ty == 18 || ty == 11 || ty == 12) subBaseType = 905;
									}
								} else if (!forb)
									subBaseType = 903;
							}
						}
					} else
						subBaseType = 903;
				}
			} else if (vinilAmine) {// CC=CN3 wholematrix features
				baseType = 3;
				// subBaseType is always still -1 on this path, so baseType always ends as -2. One
				// conjugated path gives 20 and more than one gives 25.
				if (subBaseType == -1) {
					baseType = -2;
					if (vinilCount == 1)
						subBaseType = 20;
					else if (vinilCount > 1)
						subBaseType = 25;
				}
			}
			int aat = getAliphaticAminType(atom);
			if (aat == 3 && aa == 2) subBaseType = 155;
			// The real amine type is stored here before the pg.carboxy 800 reset below, which
			// clears only the local aat.
			pkaBasicType[atom][3] = aat; // must store always, needed later
			// pg.carboxy 800 removes every category for this atom.
			if (pg.carboxy[atom] == 800) {
				baseType = -2;
				commonAtom = -1;
				subBaseType = -1;
				aat = -1;
			}
			pkaBasicType[atom][0] = baseType;
			pkaBasicType[atom][1] = subBaseType;
			pkaBasicType[atom][2] = commonAtom;
			// Amine type 4 with an amide or with no category becomes category 5. A conjugated path
			// longer than 2 is stored and sets a subtype from 40 to 60.
			if ((aat == 4) & (baseType < 0 || baseType == 2)) {
				if (baseType == 2) {
					baseType = 5;
					pkaBasicType[atom][0] = baseType;
					if (sAmide) pkaBasicType[atom][1] = 11;
				} else if (baseType < 0) {
					baseType = 5;
					pkaBasicType[atom][0] = baseType;
				}
				calcVinilPath(atom, 12);
				if (maxDelocLength > 2) {
					storeVinilPath(atom);
					if (amide & guanidine)
						subBaseType = 60;
					else if (amide) {
						subBaseType = 50;
						if (sAmide) subBaseType = 51;
					} else if (!vinilPathBreaked)
						subBaseType = 40;
					else if (hX)
						subBaseType = 40;
					else
						subBaseType = 402;
					pkaBasicType[atom][1] = subBaseType;
				}
			}
			// Atoms still untyped but with a positive amine type become plain amines: 1000, or
			// 2000 for phosphorus.
			if ((baseType < 0) & (aat > 0)) {
				pkaBasicType[atom][0] = 1000;
				if (aza[atom] != -1 && isAraNBexist(aza[atom]) && !phosphine) {
					subBaseType = 44;
					pkaBasicType[atom][1] = subBaseType;
					pkaBasicType[atom][2] = aza[atom];
				}
				if (phosphine) pkaBasicType[atom][0] = 2000;
				int semiAType = 0;
				if (!phosphine) semiAType = isSemiAromaticRingMember(atom);
				// A result of 500 gives 100. A result of -500 gives 300 when the nonaromatic ring
				// has five atoms and 200 otherwise.
				if (semiAType != 0) {
					if (semiAType == 500) {
						pkaBasicType[atom][7] = 100;
					} else if (semiAType == -500) {

						int ri = getNonARingIndex(atom);
						if (nonAring[ri].length != 5) {
							pkaBasicType[atom][7] = 200;
						} else if (nonAring[ri].length == 5) {
							pkaBasicType[atom][7] = 300;
						}
					}
				} else {
					if (aat == 3) {
						if (isInCondensedRing(atom)) {
							pkaBasicType[atom][9] = 100;
						}
					}
				}
			}
			// This is false for aromatic atoms. As a side effect it sets actAraNb.
			if (isAraNBexist(atom) && !phosphine) {
				if (isInRing[atom]) {
					int info = isSemiAromaticRing(getLargestRingIndex(atom));
					if (info == 200) { // semiaromatic ring with 6-5
						if (aat == 3 || aat == 2) {
							subBaseType = 17;
							pkaBasicType[atom][1] = subBaseType;
						}
					} else if (info == 100) { // semiAromatic ring with 6-5 & phenil with associated amino at 6-ra-ring
						if (aat == 3 || aat == 2) {
							subBaseType = 16;
							pkaBasicType[atom][1] = subBaseType;
						}
					}
				}
			}
		}
	}

	/**
	 * Sets actAraNb to the first aromatic neighbour found. actAraNb is left unchanged when the
	 * result is false.
	 */
	private boolean isAraNBexist(int ai) {
		int nb = 0;
		int i;
		if (isArA(ai))
			return false;
		else {
			for (i = 0; i < cHtab[ai].length; i++) {
				nb = cHtab[ai][i];
				if (nb < MOLATOMS) {
					if (isArA(nb)) {
						actAraNb = nb;
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Uses the highest-index aromatic ring that contains atom. The atom must lie in one, otherwise
	 * ringInfo stays -1. The result is true only for a five-membered ring with exactly two
	 * nitrogens.
	 */
	private boolean isImidazoleRing(int atom) { // atom-pirrole nitrogen
		int i = aRingNumber - 1, ringInfo = -1, j, nCount = 0;
		boolean find = false;
		for (; i > -1 && !find; i--) {
			for (j = 0; j < aAtoms[i].length && !find; j++) {
				if (aAtoms[i][j] == atom) {
					ringInfo = i;
					find = true;
				}
			}
		}
		if (aAtoms[ringInfo].length == 5) {
			for (i = 0; i < 5; i++) {
				if (isNitrogen(aAtoms[ringInfo][i])) nCount++;
			}
		}
		if (nCount == 2)
			return true;
		else
			return false;
	}

	/**
	 * The smallest aromatic ring must be six-membered with 2 or 3 nitrogens whose aza is -1, and
	 * the largest must have 7 to 10 atoms. The largest ring must hold more nitrogens than counted
	 * in the smallest one.
	 */
	private boolean isCovalentHydration(int atom) {
		int i;
		int riS = -1;
		int riL = -1;
		boolean find = false;
		riS = findSmallestAraRing(atom);
		int nCount = 0;
		if (aAtoms[riS].length == 6) {
			for (i = 0; i < 6; i++) {
				if (isNitrogen(aAtoms[riS][i]) && aza[aAtoms[riS][i]] == -1)
					nCount++;
			}
		}
		if (nCount != 2 && nCount != 3) return false;
		riL = getLargestAraRingIndex(atom);
		int L = aAtoms[riL].length;
		if (L > 10) return false;
		else if (L <= 6) return false;
		int a, b = -1, c = 0, k;
		// Starting at -1 means only carbons with Qsum above -1 that pass isRCH can be picked.
		double s = -1;
		for (k = 0; k < aAtoms[riL].length; k++) {
			a = aAtoms[riL][k];
			if (isTheSameAraRing(riL, a)) {
				if (getSymbol(a).equals("C")) {
					if (Qsum[a] > s && isRCH(a)) {
						s = Qsum[a];
						b = a;
					}
				} else {
					if (isNitrogen(a))
						c++;
				}
			}
		}
		if (c > nCount) {
			if (b != -1) {
				riS = findSmallestAraRing(b);
				if (!isTheSameAraRing(riS, atom)) return false;
				for (k = 0; k < aAtoms[riS].length; k++) {
					a = aAtoms[riS][k];
					if (isNitrogen(a)) {
						// Any nitrogen in the chosen carbon's ring with lower Qsum than atom
						// rejects covalent hydration.
						if (Qsum[a] < Qsum[atom])
							return false;
					}
				}
				return true;
			} else return false;
		}
		return false;
	}


	private boolean isHaloAmine(int amine) {  // halogen associated to traditional amine
		int i;
		int nb;
		for (i = 0; i < cHtab[amine].length; i++) {
			nb = cHtab[amine][i];
			if (nb < MOLATOMS) if (pg.carboxy[nb] == 1400) return true;
		}
		return false;
	}

	/**
	 * Atoms of the amine's own ring are marked in column 8 first, so their ring neighbours are
	 * skipped. The result is true when a neighbour's other nonaromatic ring contains a ring atom.
	 * The marks stay set afterwards.
	 */
	private boolean isInCondensedRing(int amine) {
		int i, j, ra;
		if (isInRing[amine]) {
			int ri1, ri2;
			int nb;
			ri1 = getNonARingIndex(amine);
			setBasicRindex(ri1);
			for (i = 0; i < nonAring[ri1].length; i++) {
				ra = nonAring[ri1][i];
				for (j = 0; j < cHtab[ra].length; j++) {
					nb = cHtab[ra][j];
					if (nb < MOLATOMS) {
						if (pkaBasicType[nb][8] != ri1) {
							if (isInRing[nb]) { // if atoms belong to another aliphatic ring then it tends to check wether they have common ring atoms
								ri2 = getNonARingIndex(nb);
								if (isFused(ri2, ra)) {
									return true;
								}
							}
						}
					}
				}
			}
		}
		return false;
	}

	private boolean isFused(int rIndex, int atom) { //is atom fused in rindex ring ?
		for (int i = 0; i < nonAring[rIndex].length; i++) {
			if (nonAring[rIndex][i] == atom) return true;
		}
		return false;
	}

	private void setBasicRindex(int rInd) {
		for (int i = 0; i < nonAring[rInd].length; i++) {
			pkaBasicType[nonAring[rInd][i]][8] = rInd;
		}
	}

    /**
     * Only subtypes 20 and 25 are examined. Returns 500 when a ring with info 100 or 200 is
     * reached through the alkene neighbours, -500 when the atom's own largest ring gives 100, and
     * 0 otherwise.
     */
    private int isSemiAromaticRingMember(int atom) {
        int basicSub = pkaBasicType[atom][1];
        int info = 0;

        if (basicSub == 20 || basicSub == 25) {

            int rInd, ri, Ri, Ni;

            if (!isInRing[atom]) {
                for (int i = 0; i < 6; i++) {

                    Ri = nVinilInfo[getNind(atom)][i];

                    if (Ri == -1) {
                        continue;
                    }

                    if (isInRing[Ri]) {

                        info = isSemiAromaticRing(getLargestRingIndex(Ri));

                        if (info == 100 || info == 200) {
                            return 500;
                        }
                    }
                }
            } else {

                rInd = getLargestRingIndex(atom);

                info = isSemiAromaticRing(rInd);

                if (info == 200) {
                    // Side effect: every call that reaches this line lowers cyanoInc again by 1.3.
                    cyanoInc[atom] += -1.3;
                    return 500;
                }

                if (info == 100) {
                    return -500;
                }

                // nVinilInfo rows have 6 slots, with -1 marking an empty one.
                for (int i = 0; i < 6; i++) {

                    Ri = nVinilInfo[getNind(atom)][i];

                    if (Ri == -1) {
                        continue;
                    }
                    for (int n = 0; n < cHtab[Ri].length; n++) {

                        Ni = cHtab[Ri][n];

                        // Only ring neighbours other than the atom itself count; those in the
                        // atom's own largest ring are skipped next.
                        if (Ni >= MOLATOMS || isInRing[Ni] == false || Ni == atom) continue;

                        ri = getLargestRingIndex(Ni);

                        if (ri == rInd)
                            continue;

                        info = isSemiAromaticRing(ri);

                        if (info == 100 || info == 200) {
                            return 500;
                        }
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Reads only the first two neighbours, so the atom needs at least two. Returns 2 when both
     * have two aromatic (type 4) bonds to other aromatic atoms, 1 when one does, and 0 otherwise.
     */
    private int isCrossArom(int atom) {

        int NA = cHtab[atom][0];
        int NB = cHtab[atom][1];
        int countA = 0;
        int countB = 0;

        // bond type 4: aromatic
        for (int i = 0; i < cHtab[NA].length; i++) {
            int nb = cHtab[NA][i];
            if (nb != atom && isArA(nb) &&
                    mol.getBond(bHtab[nb][NA]).getType() == 4) {
                countA++;
            }
        }
        for (int i = 0; i < cHtab[NB].length; i++) {
            int nb = cHtab[NB][i];

            if (nb != atom && isArA(nb) &&
                    mol.getBond(bHtab[nb][NB]).getType() == 4) {
                countB++;
            }
        }
        if (countA == 2 && countB == 2)
            return 2;

        else if (countA == 2 || countB == 2)
            return 1;
        else
            return 0;
    }

    /**
     * True when at least three ring neighbours share a nonAring ring with ai.
     */
    private boolean isCrossAliAtom(int ai) {
        int count = 0;
        for (int i = 0; i < cHtab[ai].length; i++) {
            int nb = cHtab[ai][i];
            if (nb < MOLATOMS && isInRing[nb] && isAliRingBond(ai, nb)) {
                count++;
            }
        }
        if (count >= 3)
            return true;
        return false;
    }

    /**
     * Checks only that both atoms appear in the same nonAring ring, not that they are adjacent in
     * it.
     */
    private boolean isAliRingBond(int ai, int nb) {
        for (int i = 0; i < nonAring.length; i++) {
            int c = 0;
            for (int j = 0; j < nonAring[i].length; j++) {
                int ra = nonAring[i][j];
                if (ra == ai || ra == nb) c++;
            }
            if (c == 2)
                return true;
        }
        return false;
    }

    /**
     * True for two neighbours at any charge but -1, or three neighbours at charge +1.
     */
    private boolean isImin(int atom) {
        double charge = atomArray[atom].getCharge();

        if (cHtab[atom].length == 2 & charge != -1)
            return true;
        else if (cHtab[atom].length == 3 & charge == 1.0)
            return true;
        else
            return false;
    }

    /**
     * H is counted by neighbour symbol. Tests run in order, so a two-neighbour N with two H is
     * type 1, not 4, and a four-neighbour N with one H is 0. The type is also stored in column 3.
     */
    private int getAliphaticAminType(int atom) {
        int nb = cHtab[atom].length;
        int hCount = 0;
        int type = 0;

        for (int i = 0; i < nb; i++) {
            String Symb = getSymbol(cHtab[atom][i]);
            if (Symb.equals("H")) hCount++;
        }
        if (hCount >= 2)
            type = 1;
        else if (hCount == 1 & nb == 3)
            type = 2;
        else if (hCount == 0 & nb == 3)
            type = 3;
        else if (nb == 2)
            type = 4;

        pkaBasicType[atom][3] = type;

        return type;
    }

    /**
     * Copies at most 12 entries; slots past sphereSize keep their earlier content.
     */
    private void storeVinilPath(int atom) {
        int ind = getNind(atom);

        for (int j = 0, i = 0; i < sphereSize && j < 12; i++, j++) {
            int atomIdx = sphere[i];
            vinilPath[ind][j] = atomIdx;
        }
    }

    /**
     * Breadth-first walk that uses sphere[] as a queue and dist[] == 0 as the unvisited mark. From
     * the source, only neighbours across a double bond start the walk; after that every delocAble
     * neighbour is followed. Aromatic or carboxy atoms are never queued, and each such group (by
     * pg.groupIndex) is tested only once as a path breaker.
     */
    private void calcVinilPath(int atom, int maxDistance) {
        int actAtom = atom;             //actual atom

        sphereSize = 0;
        dist = new int[MOLATOMS];
        sphere = new int[MOLATOMS];

        for (int i = 0; i < MOLATOMS; i++) {
            sphere[i] = -1;
        }

        int distance = 1;         //actual distance from 'atom'
        boolean sChange = true;                //sphere changed
        boolean direction = false;                //vinil bond
        int i = 0;                              //sphere index use
        int bondOrder = 0;
        // maxDelocLength stays 0 when no atom is reached.
        maxDelocLength = 0;

        boolean[] usedGroupIndex = new boolean[MOLATOMS];
        for (int k = 0; k < MOLATOMS; k++) usedGroupIndex[k] = false;
        vinilPathBreaked = false;

        // Stops when the queue runs dry or the next distance would pass maxDistance.
        while (distance < maxDistance + 1 && sChange == true) {

            sChange = false;

            if (actAtom != -1) {

                int length = cHtab[actAtom].length; //neighbour to actual atom

                for (int j = 0; j < length; j++) {

                    int sphereAtom = 0;
                    sphereAtom = cHtab[actAtom][j];

                    if (sphereAtom >= MOLATOMS)
                        continue;

                    if (actAtom == atom) {
                        bondOrder = mol.getBond(bHtab[atom][sphereAtom]).getType();
                        if (bondOrder == 2)
                            direction = true;
                        else
                            direction = false;
                    }

                    if (direction & dist[sphereAtom] == 0 & sphereAtom != atom) {

                        if (delocAble[sphereAtom] == 1) {

                            if (!isArA(sphereAtom) && pg.carboxy[sphereAtom] == -1) {
                                dist[sphereAtom] = distance;

                                sphere[sphereSize] = sphereAtom;
                                sphereSize++;
                            } else if (pg.groupIndex[sphereAtom] != -1 && usedGroupIndex[pg.groupIndex[sphereAtom]] == false) {
                                usedGroupIndex[pg.groupIndex[sphereAtom]] = true;
                                if (getVinilBreakerInc(sphereAtom) != 0) {
                                    vinilPathBreaked = true;
                                }
                            }

                        }
                    }
                }//for j

            }

            // Once the queue head moves on, direction stays true, so bond order no longer limits
            // the walk.
            if (sphere[i] != -1) {
                actAtom = sphere[i];                                                            //new atom in sphere
                distance = dist[actAtom] + 1;                                                 //new distance
                sChange = true;
                direction = true;
            } else
                sChange = false;

            i++;
        }

        /* Delocalization detected. */
        if (sphereSize != 0) {
            dist[atom] = 0;                                                                //reset source atom
            // The source atom is counted, so three reached atoms give 4.
            maxDelocLength = sphereSize + 1;
        }
    }

    /**
     * Codes not listed give 0, which calcVinilPath treats as not breaking the path.
     */
    private double getVinilBreakerInc(int atom) {
        int carboxyType = pg.carboxy[atom];
        double sum = 0;

        switch (carboxyType) {
            case 1:
                sum = -2.5;
                break;
            case 2:
                sum = -1.5;
                break;
            case 100:
                sum = -2.2;
                break;
            case 200:
                sum = -2.5;
                break;
            case 300:
                sum = -1.0;
                break;
            case 400:
                sum = -2.5;
                break;
            case 500:
                sum = -2.2;
                break;
            case 600:
                sum = -2.0;
                break;
            case 700:
                sum = -2.0;
                break;
            case 800:
                sum = -2.0;
                break;
            case 1200:
                sum = -2.5;
                break;
            case 1300:
                sum = -2.5;
                break;
        }
        return sum;
    }

    /**
     * Slot 0 is exempt and -1 slots are ignored. Returns false when the atom has no getNind entry,
     * and true for an empty path.
     */
    private boolean isJustC(int atom) {
        int ind = getNind(atom);
        if (ind == -1) return false;

        for (int i = 0; i < 7; i++) {
            if (vinilPath[ind][i] != -1) {
                int protonCount = atomArray[vinilPath[ind][i]].getAtno();

                if (protonCount != 6 && i != 0) return false;
            }
        }
        return true;
    }

    /**
     * Only a largest ring with rInfo[2] == 1 can give indole (101) or pyrrole (0 or -1) types;
     * every other case ends as NOTDELOC. rInfo[3] is used as pNitrogen and kept in column 3.
     */
    private void getCarbonBasicType(int atom) {
        final int NOTDELOC = -2;

        int baseType = -1;
        int pNitrogen = -1;

        int[] rInfo = findLargestRing(atom);
        boolean indole = false;
        boolean pyrrole = false;

        if (rInfo[2] == 1) {

            pNitrogen = rInfo[3];
            pkaBasicType[atom][3] = pNitrogen;

            int nr = aAtoms.length;
            int nra = aAtoms[rInfo[0]].length;
            int valenceState = getValenceState(atom);

            // Indole is chosen when any 9-atom aromatic set shares an atom with the first five
            // atoms of this ring; otherwise the ring is treated as pyrrole.
            if (nra == 5 & valenceState != 12) {
                /* Purin or purin analog indole system.*/
                for (int rIndex = 0; rIndex < nr & !indole; rIndex++) {
                    nra = aAtoms[rIndex].length;
                    if (nra == 9) {
                        for (int j = 0; j < 9 & !indole; j++) {
                            for (int k = 0; k < 5 & !indole; k++) {
                                if (aAtoms[rIndex][j] == aAtoms[rInfo[0]][k]) {
                                    indole = true;
                                }
                            }
                        }
                    }
                }
                /* Pyrrol tautomer */
                if (indole == false) {
                    pyrrole = true;

                    int nbCount = cHtab[rInfo[3]].length;
                    int nb = -1;
                    int nb1 = cHtab[pNitrogen][0];
                    int nb2 = cHtab[pNitrogen][1];
                    int nb3 = -1;
                    if (nbCount == 3) {
                        nb3 = cHtab[pNitrogen][2];
                    }
                    // Only a neighbour of pNitrogen enters here; for any other atom in the pyrrole
                    // case, column 0 is left as it was.
                    if (atom == nb1 || atom == nb2 || atom == nb3) {
                        baseType = 0;

                        nb = cHtab[pNitrogen][0];
                        if (isRingAtom(aAtoms[rInfo[0]], nb))
                            nb1 = nb;
                        nb = cHtab[pNitrogen][1];
                        if (isRingAtom(aAtoms[rInfo[0]], nb))
                            nb2 = nb;
                        else
                            nb2 = cHtab[pNitrogen][2];

                        // Exactly one of nb1 and nb2 gets 0: the one with lower Qsum, or nb2 on a
                        // tie.
                        pkaBasicType[nb1][0] = Qsum[nb1] < Qsum[nb2] ? baseType : -1;
                        pkaBasicType[nb2][0] = pkaBasicType[nb1][0] == baseType ? -1 : baseType;
                    }
                }
                /* Indol tautomere */
                else if (indole) {
                    int nbCount = cHtab[rInfo[3]].length;
                    int nb1 = cHtab[pNitrogen][0];
                    int nb2 = cHtab[pNitrogen][1];
                    int nb3 = -1;
                    if (nbCount == 3) {
                        nb3 = cHtab[pNitrogen][2];
                    }
                    // Atoms not bonded to pNitrogen get 101; its neighbours get -1.
                    if (atom != nb1 & atom != nb2 & atom != nb3) {
                        baseType = 101;
                        pkaBasicType[atom][0] = baseType;
                    } else
                        pkaBasicType[atom][0] = -1;

                }
            }
        }

        if (!indole & !pyrrole) {
            pkaBasicType[atom][0] = NOTDELOC;
        }
    }

    private boolean isRingAtom(int[] ring, int atom) {
        for (int i = 0; i < ring.length; i++) {
            if (ring[i] == atom)
                return true;
        }
        return false;
    }

    /**
     * True when exactly two neighbour indices are at or above MOLATOMS.
     */
    private boolean isH2OType(int a) {
        int c = 0;
        for (int i = 0; i < cHtab[a].length; i++) {
            if (cHtab[a][i] >= MOLATOMS) {
                c++;
            }
        }
        if (c == 2)
            return true;

        return false;
    }

    /**
     * Columns 0 to 10 start as UNKNOWN. Order matters: carboxy codes 900, 1000 and 1100 return
     * first, and an aromatic N first neighbour takes precedence over the remaining codes.
     */
    private void getOxigenBasicType(int atom) {
        final int UNKNOWN = -1;
        final int NOTDELOC = -2;

        int aN = -1;
        int baseType;

        for (int i = 0; i < 11; i++) {
            pkaBasicType[atom][i] = UNKNOWN;
        }

        if (pg.carboxy[atom] == 900) {    //HCO-like
            // Reads the first two neighbours, so a 900 oxygen needs at least two.
            if (!isArA(cHtab[atom][0]) && !isArA(cHtab[atom][1])) {
                baseType = 2500;
                pkaBasicType[atom][0] = baseType;
                if (isH2OType(atom))
                    pkaBasicType[atom][1] = 100;
                return;
            } else {
                baseType = 2600;
                pkaBasicType[atom][0] = baseType;
                return;
            }
        }
        if (pg.carboxy[atom] == 1000) {   // Aldehydehidrate
            baseType = 2700;
            pkaBasicType[atom][0] = baseType;
            return;
        }
        if (pg.carboxy[atom] == 1100) {   // Ketohidrate
            baseType = 2800;
            pkaBasicType[atom][0] = baseType;
            return;
        }
        if (isArA(cHtab[atom][0]) && getSymbol(cHtab[atom][0]).equals("N")) { //aniline
            baseType = 2000;
            aN = cHtab[atom][0];

            pkaBasicType[atom][0] = baseType;
            pkaBasicType[atom][3] = aN;
        } else if (pg.carboxy[atom] == 1200) {                /* N=N */
            baseType = 3000;
            aN = cHtab[atom][0];

            pkaBasicType[atom][3] = aN;
            for (int j = 0; j < cHtab[aN].length; j++) {
                if (isArA(cHtab[aN][j])) {
                    baseType = 4000;
                    if (aza[aN] != -1) {
                        pkaBasicType[atom][1] = 100;
                    }
                }
            }
            pkaBasicType[atom][0] = baseType;
        } else if (pg.carboxy[atom] == 2 && cHtab[atom].length == 1) {  /*OH */
            baseType = 2900;
            pkaBasicType[atom][0] = baseType;
            return;
        } else if (pg.carboxy[atom] == 100) {                 /*OH phenol*/
            baseType = 4100;
            pkaBasicType[atom][0] = baseType;
            aN = cHtab[atom][0];
            pkaBasicType[atom][3] = aN;

        } else if (pg.carboxy[atom] == 1300) {
            baseType = 4200;
            pkaBasicType[atom][0] = baseType;
            aN = cHtab[atom][0];
            pkaBasicType[atom][3] = aN;

            isAraNBexist(aN); //need to set actAraNb
            getLargestRing(actAraNb);
            pkaBasicType[atom][2] = ringIndex;
        } else if (pg.carboxy[atom] == 1) {                   /*Carbonic acid*/
            baseType = 4300;
            pkaBasicType[atom][0] = baseType;
            int alphaAtom;

            // With two neighbours, the one below MOLATOMS is taken as the alpha atom.
            if (cHtab[atom].length == 2) { //bicarbonate
                if (cHtab[atom][0] < MOLATOMS)
                    alphaAtom = cHtab[atom][0];
                else
                    alphaAtom = cHtab[atom][1];
            } else {
                alphaAtom = cHtab[atom][0];
            }
            pkaBasicType[atom][2] = alphaAtom;

            if (isBetaAra(alphaAtom))   // alpha is in aromatic ring
                pkaBasicType[atom][1] = 200;
            else if (isVinilTypeKeto(alphaAtom, atom))
                pkaBasicType[atom][1] = 300;

        } else if (pg.carboxy[atom] == 300) {                   /*Carboxylic acid*/
            baseType = 4400;
            int alphaAtom;

            if (cHtab[atom].length == 2 && pg.chargeState[atom] == 900) {      /*CO2^-*/
                if (cHtab[atom][0] < MOLATOMS)
                    alphaAtom = cHtab[atom][0];
                else
                    alphaAtom = cHtab[atom][1];
            } else if (cHtab[atom].length == 1 && pg.chargeState[atom] != 1000) {      /*CO2H*/
                alphaAtom = cHtab[atom][0];
            } else {
                // Any other neighbour count and charge state returns with column 0 still UNKNOWN,
                // not NOTDELOC.
                return;
            }

            pkaBasicType[atom][0] = baseType;
            pkaBasicType[atom][2] = alphaAtom;

            if (isBetaAra(alphaAtom))   /* alpha carbon is in aromatic ring*/
                pkaBasicType[atom][1] = 200;
        } else
            pkaBasicType[atom][0] = NOTDELOC;
    }

    /**
     * Stores up to three pairs in keto's columns 11 down to 6, each as the double-bond partner
     * followed by the neighbour in the column below. For example, two vinyl neighbours fill 11,
     * 10, 9 and 8 and leave k = 4. Further pairs only raise k, so the result is true whenever one
     * is found. Rows need at least 12 columns.
     */
    private boolean isVinilTypeKeto(int alpha, int keto) {
        int nb, nnb;
        int k = 0;
        boolean vinil;

        for (int i = 0; i < cHtab[alpha].length; i++) {
            nb = cHtab[alpha][i];
            if (nb == keto || nb >= MOLATOMS)
                continue;

            vinil = false;
            // The inner loop stops at the first such bond, so each neighbour yields at most one
            // pair.
            for (int j = 0; !vinil && j < cHtab[nb].length; j++) {
                nnb = cHtab[nb][j];
                if (nnb == alpha) continue;

                // bond type at least double
                if (nnb < MOLATOMS &&
                        mol.getBond(bHtab[nb][nnb]).getType() >= 2) {

                    if (k < 6) {
                        pkaBasicType[keto][11 - k] = nnb;
                        k++;
                        pkaBasicType[keto][11 - k] = nb;
                    }
                    k++;
                    vinil = true;
                }
            }
        }
        if (k != 0) {
            return true;
        }
        return false;
    }

    /**
     * Tests the neighbours of ai, not ai itself.
     */
    private boolean isBetaAra(int ai) {
        for (int i = 0; i < cHtab[ai].length; i++) {
            int nb = cHtab[ai][i];
            if (nb < MOLATOMS && isArA(nb))
                return true;
        }
        return false;
    }
}
