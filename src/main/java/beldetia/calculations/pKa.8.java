package beldetia.calculations;

/**
 * Estimates basic pKa values per atom from the charge terms in Charge, driven by the rows of
 * pkaBasicType.
 */
public class pKa extends Charge{
    /**
     * This is the divisor for the size-normalised sphere terms.
     */
    private int atomCount;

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
     */     
    protected int [][] pkaBasicType = null;

    /**
     * Per-atom rows of six neighbour indices used by the vinylogue-amine sums, with -1 marking an
     * empty slot.
     */
    private int [][] nVinilInfo = null;
    /**
     * When set, the formulas below switch to their shifted coefficients and offsets.
     */
    boolean phosphine;
    boolean araImine;
    protected int sphereSize;
    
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
                if(pkaBasicType[(int)(aza[atom])][0]==1)pka += -3;
                else if(pkaBasicType[(int)(aza[atom])][0]==1000)pka += -5;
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
                       if(pkaBasicType[(int)(aza[atom])][0]==1)pka += 1.5;// compensate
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
                t=  pg.carboxy[(int)aza[atom]];
                if(t==-1){
                    if(isArA((int)aza[atom]))pka += -2.9;// typical indole 
                    else if(pkaBasicType[(int)(aza[atom])][1]==901)pka += -2.9; // pyrrole+pyrrole
                    else if(pkaBasicType[(int)(aza[atom])][1]==1000)pka += 0.45;   // pyrrole + Pyridine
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
}
