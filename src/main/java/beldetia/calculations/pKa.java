package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Acid-base microconstant model built on the partial charges from Charge. Per-atom tables use -1
 * (UNKNOWN) as "not assigned". Charge sums skip neighbour indices of MOLATOMS or above.
 */
public class pKa extends Charge {
      private int atomCount;
      public boolean deprotonation = false;
      public boolean protonation = false;

      protected int[] sphere;

      protected int[][] pkaAcidType = null;
      protected int[][] pkaBasicType = null;
      protected int[][] vinilPath = null;

      protected int[] pkaActiveAtoms = null;
      protected int[] pkaAtomIndex = null;
      protected int[] aMultiplicity = null;
      protected String[] cInfo = null;
      protected double[] mpk0 = null;
      protected int[] pkaAtoms = null;
      int[] nAtIndex = null;

      protected int[] hbtAIndex = null;

      private int[][] nVinilInfo = null;
      private int[] hCount;
      int aCount;
      int bCount;
      protected int macropKaCount;
      protected int pkaAtomCount;
      protected int[][] HBT = null;
      protected int[] dist = null;
      boolean phosphine;
      boolean araImine;
      protected int sphereSize;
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

      private int logPHBondCounter = 0;
      protected int[] acidAtomType = null;

      private boolean acidTypesAvailable = false;
      private boolean baseTypesAvailable = false;
      private int ArKeto_COOH15 = 10;
      private int COOH15_COOH15 = 15;
      private int COOH15_ASO3H2_17 = 20;

      private final int cis = 1;
      private final int trans = 2;
      private int aliAminCount;
      private int aliCarboxylCount;
      private boolean vinilPathBreaked = false;
      protected boolean covalentHydration;
      protected boolean radicalAcid;
      protected boolean radicalBase;
      static final int H2O = 0;
      static final int DMSO = 1;
      boolean tautomerCalc = false;
      boolean setSingleAtomHBTable;
      int vCount;
      int actIndx;
      int actAtType;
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


}
