package beldetia.calculations;

public class pKa extends Charge {
    /** atoms collected by getAtomDistances() / getDelIsland(), in order of collection */
    protected int[] sphere;
    /** acid type properties of the atoms, indexed by atom */
    protected int[][] pkaAcidType=null;
    /** base type properties of the atoms, indexed by atom */
    protected int[][] pkaBasicType=null;
    protected double[] mpk0=null;
    /** index of the atom's row in HBT */
    protected int[] hbtAIndex=null;
    /**
     * Remaining H count per amine, used up by collectlogPHBond().
     */
    private int[] hCount;
    /** hydrogen bond properties, one row per atom (see hbtAIndex) */
    protected int[][] HBT=null;
    /** distances measured from the start atom of getAtomDistances() / getDelIsland() */
    protected int[] dist=null;
    /** number of atoms collected in sphere */
    protected int sphereSize;
    /** counts the logP H bonds */
    private int logPHBondCounter=0;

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
                    String xxx = getSymbol(nb);
                    if( xxx.equals("O") )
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

}
