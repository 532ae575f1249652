/*
 * Turns the per-atom acid and base classification tables of a pKa calculator into a flat list of
 * readable pKa centre labels for a cloned molecule. setMolecule must be called first, then
 * calcpKaCenters. That call builds a pKa object on the clone and runs its three classification
 * calls. It counts the centres, then walks the atoms, sending each basic or acidic atom to a
 * setter chosen by element or acid kind. Each setter writes one label into centerType at the same
 * slot where centerIndex holds the atom's index.
 */
package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class pKaCentrumType {

    /**
     * Catalogue of every label text per centre family; the setters below assign string literals
     * spelled like these entries rather than reading the arrays, so a label edited in one place
     * must be edited in the other to stay equal.
     */
    public static final String[] PKACENTERS_OH_ACID = {"OH-ACID,ROH", "OH-ACID,PHENOL,HETERO RING",	"OH-ACID,PHENOL","OH-ACID,BENZOIC ACID,HETERO RING","OH-ACID,BENZOIC ACID","OH-ACID,AR-S(=O)(OH)","OH-ACID,AR-P(=O)(OH)","OH-ACID,AR-C(=S)(OH)","OH-ACID,Ar_S(=O)(=O)OH","OH-ACID,PHENYL-VINIL ALCOHOL","OH-ACID,ALIPHATIC CARBOXYLIC ACID","OH-ACID,ALIPHATIC SULPHINIC AICD , R_S(=O)OH","OH-ACID,ALIPHATIC DIPHOSPHONIC AICD ESTER","OH-ACID,ALIPHATIC PHOSPHINIC AICD , R_P(=O)OH","OH-ACID,ALIPHATIC THIOCARBOXILIC AICD , R_C(=S)OH","OH-ACID,ALIPHATIC SULPHONIC AICD , R_S(=O)(=O)OH","OH-ACID,ALIPHATI VINIL ALCOHOL, in-DELOCABLE RING","OH-ACID,ALIPHATIC VINIL ALCOHOL, in-RING","OH-ACID,ALIPHATIC VINIL ALCOHOL","OH-ACID,AROMATIC PEROXIDE, AR-OOH","OH-ACID,ALIPHATIC PEROXIDE, R-OOH","OH-ACID,a-VINIL CARBOXYLIC ACID, X=Y-COOH","OH-ACID,AROMATIC di-ARSENIC ACID, Ar_As(=O)(OH)2","OH-ACID,ALIPHATIC di-ARSENIC ACID, R_As(=O)(OH)2","OH-ACID,AROMATIC ARSENIC ACID, Ar(R)As(=O)(OH)","OH-ACID,ALIPHATIC ARSENIC ACID, (R2)As(=O)(OH)","OH-ACID,NITRONIC ACID,HNO3","OH-ACID,NITRONIC ACID,HNO2","OH-ACID,ALIPHATIC HYDROXAMIC ACID,RCONHOH","OH-ACID,AROMATIC HYDROXAMIC ACID,AR_NH(OH)COR","OH-ACID,GLYOXIM,R=N-OH","OH-ACID,WATER,H2O","OH-ACID,CARBON ACID,H2CO3","OH-ACID,AROMATIC BORIC ACID,ArB(OH)2","OH-ACID, BORIC ACID,H2BO3","OH-ACID, AROMATIC SULPHONIC ACID,Ar-S(=X)(=O)-OH","OH-ACID, AROMATIC HALO ACID,Ar_Hal(=O)OH","OH-ACID, ALIPHATIC HALO ACID,R_Hal(=O)OH","OH-ACID, PROTONATED AROMATIC NITROACID (I),Ar_N(+)(=S)(OH)","OH-ACID, PROTONATED AROMATIC NITROACID (II) ,Ar_N(+)(=O)(OH)","OH-ACID, PROTONATED ALIPHATIC NITROACID,R-N(+)(=O)(OH)","OH-ACID,  NITRONIC ACID ,R=N(=O)OH ","OH-ACID,OXIM,Ar-=N-OH"};
	public static final String[] PKACENTERS_O_BASIC ={"O-BASIC,PYRIDINE N-OXIDE",	"O-BASIC,H2O",	"O-BASIC,ROH",	"O-BASIC,PHENYL-OH",	"O-BASIC,R1-O-R2",	"O-BASIC,PHENYL-O-PHENYL",	"O-BASIC,ESTER",	"O-BASIC,R-N=O",	"O-BASIC,PHENYL-N-N=O",	"O-BASIC,PHENYL-N=O",	"O-BASIC,R-NO2",	"O-BASIC,PHENYL-NO2",	"O-BASIC,R-C=O(+H),alpha deloc.","O-BASIC,R-C=O(+H)", "O-BASIC,R-COOH"};
	public static final String[] PKACENTERS_N_BASIC ={"N-BASIC,IMIDAZOLE",	"N-BASIC,PYRROLE",	"N-BASIC,COVALENT-HYDRATION TYPE PYRIDINE",	"N-BASIC,QUINOLINE TYPE PYRIDINE",	"N-BASIC,PYRIDINE",	"N-BASIC,ACCRIDINE TYPE PYRIDINE",	"N-BASIC,ANILINE,ARNH2",	"N-BASIC,ANILINE,ARNHR",	"N-BASIC,ANILINE,ARNR2",	"N-BASIC, ArNCOR",	"N-BASIC,RCONHR",	"N-BASIC,Guanidine",	"N-BASIC,Ar-Guanidine",	"N-BASIC,hetero-Ar-Guanidine",	"N-BASIC,Amidine",	"N-BASIC,Ar-amidine, Ar-N=CNR",	"N-BASIC,Ar-amidine, Ar-N=CNR,N is in deloc. ring",	"N-BASIC,Ar-amidine,hetero_Ar-N=-NR",	"N-BASIC,amidine,RN=-NHCOR",	"N-BASIC,PRIMER ALIPHATIC AMINE",	"N-BASIC,SECUNDER ALIPHATIC AMINE",	"N-BASIC,TERTIER ALIPHATIC AMINE",	"N-BASIC,R=NH",	"N-BASIC,PRIMER ALIPHATIC,AMIDINE TYPE",	"N-BASIC,SECUNDER ALIPHATIC,AMIDINE TYPE",	"N-BASIC,TERTIER ALIPHATIC,AMIDINE TYPE",	"N-BASIC,R=N-X"};
	public static final String[] PKACENTERS_NH_ACID={"NH-ACID,RNH",	"NH-ACID,Pyrrole NH",	"NH-ACID,hetero(Ar)NHR ",	"NH-ACID,ArNHR",	"NH-ACID,RCONHR",	"NH-ACID,ArNHCOR",	"NH-ACID, ArNH in pyridone ring",	"NH-ACID, NH in semi aromatic ring",	"NH-ACID, ArNH in aliphatic keto ring",	"NH-ACID, R=NH",	"NH-ACID, R=NH",	"NH-ACID, R=x-NH",	"NH-ACID, R=x-NH-x=R",	"NH-ACID, R-NH"};
	public static final String[] PKACENTERS_CH_ACID={"CH-ACID, RCHN(+)=O",	"CH-ACID, RCH(NO2)",	"CH-ACID, RCHN",	"CH-ACID, ArCHN",	"CH-ACID, RCH(NO2)x",	"CH-ACID, aromatic CYCLOPENTADIENIL-anion type",	"CH-ACID, antiaromatic CYCLOALKENE type",	"CH-ACID, ArCHCOR",	"CH-ACID, RCOCHR in semi aromatic ring",	"CH-ACID, RCOCHR in delocable ring",	"CH-ACID, RCOCHR",	"CH-ACID, ArCOCHR",	"CH-ACID, RCOOR",	"CH-ACID, RCOCH2COR",	"CH-ACID, Ar-CH-C=N",	"CH-ACID, Ar-CH-C=O",	"CH-ACID, GAMMA KETO CH-C=C-C=O",	"CH-ACID, RNHCO-CH-R, in semi ara ring",	"CH-ACID, RNHCO-CH-R, in delocable ring",	"CH-ACID, RCH-N(+)N, DIAZONIUM CATION",	"CH-ACID, R-CH2-R",	"CH-ACID, Ar-CH2-Ar",	"CH-ACID, X-CH2-R",	"CH-ACID, Ar-CH2-R",	"CH-ACID, RCH=S, Aldehyde CH in aromatic ring",	"CH-ACID, RCH=S",	"CH-ACID, RCH=S, Aldehyde CH in deloc.ring",	"CH-ACID, RCHC=O",	"CH-ACID, RCHC=O, Aldehyde CH in aromatic ring",	"CH-ACID, RCHC=O, Aldehyde CH in deloc.ring",	"CH-ACID, RCH-C=N",	"CH-ACID, D-CH-CN",	"CH-ACID, D2-CH-CN",	"CH-ACID, XD-CH-CN",	"CH-ACID, R-CH",	"CH-ACID, R-CH=CH2"};
	public static final String[] PKACENTERS_P_BASIC ={"P-BASIC,PH3",	"P-BASIC,RPH2",	"P-BASIC,PR3",	"P-BASIC,PHENYL-PHOSPHINE"};
		public static final String[] PKACENTERS_S_BASIC ={"S-BASIC,PYRIDINE N-THIOXIDE",	"S-BASIC,H2S",	"S-BASIC,RSH",	"S-BASIC,PHENYL-SH",	"S-BASIC,R1-S-R2",	"S-BASIC,PHENYL-S-PHENYL",	"S-BASIC,ESTER",	"S-BASIC,R-N=S",	"S-BASIC,PHENYL-N-N=S",	"S-BASIC,PHENYL-N=S",	"S-BASIC,R-NS2",	"S-BASIC,PHENYL-NS2",	"S-BASIC,R-C=SH",	"S-BASIC,R-CSOH"};
		
		/**
		 * Holds one label, the only text setCarbonBasicCenter can assign.
		 */
		public static final String[] PKACENTERS_C_BASIC = {"C-BASIC,Pyrrolle ring"};

		public static final String[] PKACENTERS_SH_ACID={"SH-ACID,RSH",	"SH-ACID,THIOPHENOL, in HETERO AROMATIC RING",	"SH-ACID,THIOPHENOL",	"SH-ACID,THIOBENZOIC ACID,AR_C(=O)SH,in HETERO RING",	"SH-ACID,THIOBENZOIC ACID,AR_C(=O)SH",	"SH-ACID,di-THIOBENZOIC ACID,AR_C(=S)SH,in HETERO RING",	"SH-ACID,di-THIOBENZOIC ACID,AR_C(=S)SH",	"SH-ACID,ALIPHATIC THIOCARBOXYLIC ACID,R_C(=O)SH",	"SH-ACID,ALIPHATIC di-THIOCARBOXYLIC ACID,R_C(=S)SH",	"SH-ACID,ALIPHATIC THIO ACID ,R_X(=O)SH",	"SH-ACID, THIO ACID ,X(=O)SH",	"SH-ACID,ALIPHATIC VINIL THIOALCOHOL, in-DELOCABLE RING",	"SH-ACID,ALIPHATIC VINIL THIOALCOHOL, in-RING",	"SH-ACID,ALIPHATIC VINIL THIOALCOHOL",	"SH-ACID, H2S",	"SH-ACID, H2SO3" };

		public static final String[] PKACENTERS_XH_ACID={"XH-ACID, HF",	"XH-ACID, HCl",	"XH-ACID, HBr", "XH-ACID, HI"};
                
                /**
                 * Calculator built fresh on each calcpKaCenters call; its tables pkaBasicType,
                 * pkaAcidType, atomArray and cHtab are read by every setter, indexed by atom
                 * position in mol.
                 */
                pKa pkalc;
                /**
                 * Working molecule handed to the calculator; it is the clone made in setMolecule,
                 * so atom indices in centerIndex refer to this clone.
                 */
                protected Molecule mol=null;
                  /**
                   * Keeps the exact instance passed to setMolecule, alongside the clone in mol.
                   */
                  protected Molecule molCopy=null;
                /**
                 * Label per centre, parallel to centerIndex and sized by centerCount; a slot stays
                 * null when no branch of its setter matches the codes.
                 */
                protected String[] centerType;
                /**
                 * Atom index per centre, parallel to centerType; an atom that is both basic and
                 * acidic appears in two consecutive slots.
                 */
                protected int[]centerIndex;
                int atomCount;
                /**
                 * Number of basic plus acidic centres, fixed by countCenterTypes before the two
                 * arrays are allocated.
                 */
                int centerCount;
                /**
                 * Stores the caller's molecule and works on a copy made by
                 * cloneMoleculeWithDocument; it must run before calcpKaCenters, whose first steps
                 * read mol.
                 */
                public void setMolecule(Molecule m){
                     molCopy = m;
                    mol= m.cloneMoleculeWithDocument();
                }
                /**
                 * Returns 0 until calcpKaCenters has run, since the field keeps its int default
                 * until countCenterTypes sets it.
                 */
                protected int getCenterCount(){
                    return centerCount;
                }
                /**
                 * Each call rebuilds the calculator and replaces both result arrays, so results
                 * from an earlier molecule are not kept.
                 */
                protected void calcpKaCenters(){
                    setpKaCenters();
                }
                private void setpKaCenters(){
                    // The calculator's tables are read only after initChargeCalc, setBasicAtoms
                    // and setAcidTypes have run in this order.
                    pkalc = new pKa(mol);
                    pkalc.initChargeCalc();
                    pkalc.setBasicAtoms();
                    pkalc.setAcidTypes();
                    atomCount = mol.getAtomCount();
                    // Next free slot in centerType and centerIndex; it advances once per centre
                    // assigned below.
                    int cc=0;
                     // The arrays must be sized before the loop, and their length comes from the
                     // same two tests the loop applies, so the loop's slots fit within it.
                     countCenterTypes();
                     centerType = new String[centerCount];
                     centerIndex = new int[centerCount];
                    // One pass tests each atom twice, first as a base and then as an acid. For
                    // example, a nitrogen at index 4 with basic type 1000, amine order 1 and acid
                    // kind 2 with acid type -2 fills slot k with "N-BASIC,PRIMER ALIPHATIC AMINE"
                    // and slot k+1 with "NH-ACID,RNH", both with atom index 4.
                    for (int i=0;i<atomCount;i++){
                        // Column 0 of the basic table marks a basic atom whenever it is zero or
                        // more; a negative value skips the basic part for this atom.
                        int bt=pkalc.pkaBasicType[i][0];
                        int pc;
                        
                        if (bt>=0){
                             MolAtom atom = pkalc.atomArray[i];
                             // The atom index is written before the element test, so the setter
                             // and the index share slot cc.
                             centerIndex[cc]=i;
                             // The atomic number picks the setter: 7 nitrogen, 15 phosphorus, 8
                             // oxygen, 16 sulfur, 6 carbon.
                             pc = atom.getAtno();
                             
                             if (pc==7) {
                                 //  nitrogen center 
                                 setAminBasicCenter(i,cc);
                                 cc++;
                             }else if (pc==15) {
                                  // phosforus center
                                 
                                 setPhosporBasicCenter(i,cc);
                                 cc++;
                             }else if (pc==8) {
                                 // oxigen center
                                 
                                 setOxigenBasicCenter(i,cc);
                                 cc++;
                             }else if (pc==16) {
                                 // sulfur center
                                 setSulfurBasicCenter(i,cc);
                                 cc++;
                             }else if (pc==6) {
                                 // carbon center
                                 setCarbonBasicCenter(i,cc);
                                 cc++;
                             }
                            
                        }
                        // acidic center kind: 1 O, 2 N, 3 S, 4 C, 5 halogen
                        int at=pkalc.pkaAcidType[i][5];
                        // Column 5 of the acid table gives the acid kind; -1 means the atom is not
                        // acidic. The acid part runs after the basic part for the same atom, so
                        // its slot follows the basic one.
                        if (at!=-1){
                              // As in the basic branch, the index is stored first so it pairs with
                              // the label the chosen setter writes at cc.
                              centerIndex[cc]=i;
                             if (at==2) {
                                 setAminAcidicCenter(i,cc);
                                 cc++;
                             }else if (at==1) {
                                 
                                 setOxigenAcidicCenter(i,cc);
                                 cc++;
                             }else if (at==3) {
                                 setSulfurAcidicCenter(i,cc);
                                 cc++;
                             }else if (at==4) {
                                 setCarbonAcidicCenter(i,cc);
                                 cc++;
                             }else if (at==5) {
                                 setHaloAcidicCenter(i,cc);
                                 cc++;
                             }
                             
                              
                        }
                    }
                }
                
                /**
                 * Counts the same conditions the main loop tests: one for a non-negative basic
                 * type and one for an acid kind other than -1. An atom meeting both counts twice,
                 * and a molecule with no centres gives 0 and zero-length arrays.
                 */
                private void countCenterTypes(){
                   centerCount=0;
                    for (int i=0;i<atomCount;i++){
                        int bt=pkalc.pkaBasicType[i][0];
                        if (bt>=0){
                            centerCount++;
                        }
                        int at=pkalc.pkaAcidType[i][5];
                        if (at!=-1){
                            centerCount++;
                        }
                    }
                
                }
                /**
                 * Maps nitrogen basic codes to an N-BASIC label. Column 0 is the main type, column
                 * 1 the subtype, column 3 the amine order and column 10 a flag for the amidine
                 * variants. The same subtype value means different things under different main
                 * types: 122 gives a quinoline label under type 500 but a hetero-aryl amidine
                 * label under type 3.
                 */
                private void setAminBasicCenter(int atomIndex,int idx){
                    int type=pkalc.pkaBasicType[atomIndex][0];
                    int stype=pkalc.pkaBasicType[atomIndex][1];
                    int aminOrder = pkalc.pkaBasicType[atomIndex][3];
                    int agDel = pkalc.pkaBasicType[atomIndex][10];
                    if (type==200){
                        centerType[idx]="N-BASIC,IMIDAZOLE";
                    }else if (type==250){
                         centerType[idx]="N-BASIC,PYRROLE";
                    }else if (type==500){
                        // Type 500 with subtype 125 or 122 gets a specific pyridine label; any
                        // other subtype falls back to plain "N-BASIC,PYRIDINE".
                        if (stype==125){
                            centerType[idx]="N-BASIC,COVALENT-HYDRATION TYPE PYRIDINE";
                        }else if (stype==122){
                            centerType[idx]="N-BASIC,QUINOLINE TYPE PYRIDINE";
                        }else {
                            centerType[idx]="N-BASIC,PYRIDINE";
                        }
                    }else if (type==600){
                          centerType[idx]="N-BASIC,ACCRIDINE TYPE PYRIDINE";
                    }else if (type==1){
                        if (aminOrder==1){
                             centerType[idx]="N-BASIC,ANILINE,ARNH2";
                        }else if (aminOrder==2){
                             centerType[idx]="N-BASIC,ANILINE,ARNHR";
                        }else if (aminOrder==3){
                             centerType[idx]="N-BASIC,ANILINE,ARNR2";
                        }
                    }else if (type==0){
                          centerType[idx]="N-BASIC, ArNCOR";
                    }else if (type==2){
                           centerType[idx]="N-BASIC,RCONHR";
                    }else if (type==3){
                        if (stype == 1){
                            centerType[idx]="N-BASIC,Guanidine";
                        }else if (stype == 12){
                            centerType[idx]="N-BASIC,Ar-Guanidine";
                        }else if (stype == 14){
                            centerType[idx]="N-BASIC,hetero-Ar-Guanidine";
                        }else if (stype == 2){
                            centerType[idx]="N-BASIC,Amidine";
                        }else if (stype == 120){
                            centerType[idx]="N-BASIC,Ar-amidine, Ar-N=CNR";
                        }else if (stype == 121){
                           centerType[idx]="N-BASIC,Ar-amidine, Ar-N=CNR,N is in deloc. ring";
                        }else if (stype == 122){
                            centerType[idx]="N-BASIC,Ar-amidine,hetero_Ar-N=-NR";
                        }else if (stype == 22){
                            centerType[idx]="N-BASIC,amidine,RN=-NHCOR";
                        }
                    }else if (type==1000){
                        boolean amidine=false;
                        if (agDel==31 || agDel==32){
                            amidine=true;
                        }
                        if (aminOrder==1){
                            if (amidine){
                                centerType[idx]="N-BASIC,PRIMER ALIPHATIC,AMIDINE TYPE";
                            }else{
                                centerType[idx]="N-BASIC,PRIMER ALIPHATIC AMINE";
                            }
                        }else if (aminOrder==2){
                            if (amidine){
                                centerType[idx]="N-BASIC,SECUNDER ALIPHATIC,AMIDINE TYPE";
                            }else{
                                centerType[idx]="N-BASIC,SECUNDER ALIPHATIC AMINE";
                            }
                        }else if (aminOrder==3){
                            if (amidine){
                                centerType[idx]="N-BASIC,TERTIER ALIPHATIC,AMIDINE TYPE";
                            }else{
                                centerType[idx]="N-BASIC,TERTIER ALIPHATIC AMINE";
                            }
                        }
                    }else if (type==5){
                        if (stype==111){
                                centerType[idx]="N-BASIC,R=N-X";
                        }else{
                            centerType[idx]="N-BASIC,R=NH";
                        }
                    
                    }
                
                }
                /**
                 * Maps phosphorus basic codes. Type 2000 uses the order in column 3 to choose PH3,
                 * RPH2 or PR3, and type 1 with a subtype below 900 is labelled as a phenyl
                 * phosphine. Other combinations, such as type 1 with subtype 950, leave the slot
                 * null.
                 */
                private void setPhosporBasicCenter(int atomIndex,int idx){
                    int type=pkalc.pkaBasicType[atomIndex][0];
                    int stype=pkalc.pkaBasicType[atomIndex][1];
                    int order=pkalc.pkaBasicType[atomIndex][3];
                    if (type==2000){
                        if (order==1){
                            centerType[idx]="P-BASIC,PH3";
                        }else if (order==2){
                            centerType[idx]="P-BASIC,RPH2";
                        }else if (order==3){
                            centerType[idx]="P-BASIC,PR3";
                        }
                    }else 
                    if (type==1){
                        if (stype < 900){
                            centerType[idx]="P-BASIC,PHENYL-PHOSPHINE";
                        }
                    }
                }
                /**
                 * Maps oxygen basic codes through a chain of main types from 2000 to 4400. Only
                 * types 2500, 4000 and 4300 consult the subtype: 100 splits water from alcohol and
                 * nitroso forms, and 300 marks the alpha-delocalised carbonyl.
                 */
                private void setOxigenBasicCenter(int atomIndex,int idx){
                    int type=pkalc.pkaBasicType[atomIndex][0];
                    int stype=pkalc.pkaBasicType[atomIndex][1];
                    
                    if (type==2000){
                        centerType[idx]="O-BASIC,PYRIDINE N-OXIDE";
                    }else
                    if (type==2500){
                        // Subtype 100 selects the water label; every other subtype under type 2500
                        // is treated as an alcohol.
                        if (stype==100){
                            centerType[idx]="O-BASIC,H2O";
                        }else{
                            centerType[idx]="O-BASIC,ROH";
                        }
                    }else
                    if (type==2600){
                        centerType[idx]="O-BASIC,PHENYL-OH";
                    }else
                    if (type==2700){
                        centerType[idx]="O-BASIC,R1-O-R2";
                    }else
                    if (type==2800){
                        centerType[idx]="O-BASIC,PHENYL-O-PHENYL";
                    }else
                    if (type==2900){
                        centerType[idx]="O-BASIC,ESTER";
                    }else
                    if (type==3000){
                        centerType[idx]="O-BASIC,R-N=O";
                    }else
                    if (type==4000){
                        if (stype==100){
                            centerType[idx]="O-BASIC,PHENYL-N-N=O";
                        }else{
                            centerType[idx]="O-BASIC,PHENYL-N=O";
                        }
                    }else
                    if (type==4100){
                        centerType[idx]="O-BASIC,R-NO2";
                    }else
                    if (type==4200){
                        centerType[idx]="O-BASIC,PHENYL-NO2";
                    }else
                    if (type==4300){
                        // Subtype 300 adds the alpha-delocalisation wording; any other subtype
                        // gives the plain protonated carbonyl label.
                        if (stype==300){
                             centerType[idx]="O-BASIC,R-C=O(+H),alpha deloc.";
                        }else{
                            centerType[idx]="O-BASIC,R-C=O(+H)";
                        }
                    }else
                    if (type==4400){
                            centerType[idx]="O-BASIC,R-COOH";
                    }
                }
                /**
                 * Uses the same main-type codes as the oxygen setter with the sulfur analogue of
                 * each label, e.g. 2500 with subtype 100 gives "S-BASIC,H2S" and otherwise
                 * "S-BASIC,RSH". Type 4300 has no subtype split here.
                 */
                private void setSulfurBasicCenter(int atomIndex,int idx){
                    int type=pkalc.pkaBasicType[atomIndex][0];
                    int stype=pkalc.pkaBasicType[atomIndex][1];
                    
                    if (type==2000){
                        centerType[idx]="S-BASIC,PYRIDINE N-THIOXIDE";
                    }else
                    if (type==2500){
                        if (stype==100){
                            centerType[idx]="S-BASIC,H2S";
                        }else{
                            centerType[idx]="S-BASIC,RSH";
                        }
                        
                        
                    }else
                    if (type==2600){
                        centerType[idx]="S-BASIC,PHENYL-SH";
                    }else
                    if (type==2700){
                        centerType[idx]="S-BASIC,R1-S-R2";
                    }else
                    if (type==2800){
                        centerType[idx]="S-BASIC,PHENYL-S-PHENYL";
                    }else
                    if (type==2900){
                        centerType[idx]="S-BASIC,ESTER";
                    }else
                    if (type==3000){
                        centerType[idx]="S-BASIC,R-N=S";
                    }else
                    if (type==4000){
                        if (stype==100){
                            centerType[idx]="S-BASIC,PHENYL-N-N=S";
                        }else{
                            centerType[idx]="S-BASIC,PHENYL-N=S";
                        }
                    }else
                    if (type==4100){
                        centerType[idx]="S-BASIC,R-NS2";
                    }else
                    if (type==4200){
                        centerType[idx]="S-BASIC,PHENYL-NS2";
                    }else
                    if (type==4300){
                        centerType[idx]="S-BASIC,R-C=SH";
                    }else
                    if (type==4400){
                            centerType[idx]="S-BASIC,R-CSOH";
                    }
                }
                /**
                 * The label comes from column 0 of the acid table, not the basic table; only the
                 * value 250 gives a label, and any other value leaves the slot null.
                 */
                private void setCarbonBasicCenter(int atomIndex,int idx){
                    int type=pkalc.pkaAcidType[atomIndex][0];
                    
                    if (type==250){
                        centerType[idx]="C-BASIC,Pyrrolle ring";
                        
                    }
                }
                /**
                 * Maps nitrogen acid codes from column 0 (main type) and column 7 (subtype). Among
                 * negative types only -2 is labelled; other negative values leave the slot null.
                 */
                private void setAminAcidicCenter(int atomIndex,int idx){
                    int type=pkalc.pkaAcidType[atomIndex][0];
                    int stype=pkalc.pkaAcidType[atomIndex][7];
                    if (type<0){
                        if (type==-2){
                           centerType[idx]="NH-ACID,RNH";
                            
                        }
                        

                     }else if (type==0){
                        centerType[idx]="NH-ACID,Pyrrole NH";
                    }else if (type==6){
                        // Subtype 10 marks the heteroaromatic form; any other subtype under type 6
                        // gives "NH-ACID,ArNHR".
                        if (stype==10){
                            centerType[idx]="NH-ACID,hetero(Ar)NHR ";
                        }else
                        centerType[idx]="NH-ACID,ArNHR";
                    }else if (type==17){
                        centerType[idx]="NH-ACID,RCONHR";
                    }else if (type==4){
                        centerType[idx]="NH-ACID,ArNHCOR";
                        
                     }else if (type==28){
                         centerType[idx]="NH-ACID, ArNH in pyridone ring";
                     }else if (type==29){
                        centerType[idx]="NH-ACID, NH in semi aromatic ring";
                     }else if (type==280){
                         centerType[idx]="NH-ACID, ArNH in aliphatic keto ring";
                     }else if (type==33){
                         // Both branches assign the same label, so under type 33 the subtype does
                         // not change the result.
                         if (stype==1){
                             centerType[idx]="NH-ACID, R=NH";
                         }else{
                             centerType[idx]="NH-ACID, R=NH";
                         }
                     }else if ((type==30) || (type==31) || (type== 32)){
                         if (stype==20){
                             centerType[idx]="NH-ACID, R=x-NH";
                         }else if (stype==25){
                             centerType[idx]="NH-ACID, R=x-NH-x=R";
                         }else{
                             centerType[idx]="NH-ACID, R-NH";
                         }
                        
                     }
                   
                 }
                /**
                 * Maps oxygen acid codes to OH-ACID labels, mostly one label per main type. Column
                 * 7 refines only types 0, 1, 10 and 13; main types 36 to 38 and values above 39
                 * leave the slot null.
                 */
                private void setOxigenAcidicCenter(int atomIndex,int idx){
                    int type=pkalc.pkaAcidType[atomIndex][0];
                    int subType=pkalc.pkaAcidType[atomIndex][7];
                   
                    
                    // Only -2 among negative types is labelled as an aliphatic alcohol; any other
                    // negative value leaves the slot null.
                    if (type<0){
                        if (type==-2){
                            centerType[idx]="OH-ACID,ROH";
                            
                        }
                        

                     }else if (type==0){
                         if (subType==10){
                             centerType[idx]="OH-ACID,PHENOL,HETERO RING";
                         }else{
                            centerType[idx]="OH-ACID,PHENOL";
                         }
                      }else if (type==1){
                          // Subtypes 10, 20 and 30 all select the heteroaromatic benzoic acid
                          // label; any other subtype gives plain benzoic acid.
                          if ((subType==10)||(subType==20)||(subType==30)){
                             centerType[idx]="OH-ACID,BENZOIC ACID,HETERO RING";
                         }else{
                            centerType[idx]="OH-ACID,BENZOIC ACID";
                         }
                        
                    }else if (type==2){
                        centerType[idx]="OH-ACID,AR-S(=O)(OH)";
                    }else if (type==3){
                         centerType[idx]="OH-ACID,AR-P(=O)(OH)";
                    }else if (type==4){
                         centerType[idx]="OH-ACID,AR-C(=S)(OH)";
                    }else if (type==5){
                        centerType[idx]="OH-ACID,Ar_S(=O)(=O)OH";
                    }else if (type==6){
                          centerType[idx]="OH-ACID,PHENYL-VINIL ALCOHOL";
                    }else if (type==8){
                       centerType[idx]="OH-ACID,ALIPHATIC CARBOXYLIC ACID";
                    }else if (type==9){
                        centerType[idx]="OH-ACID,ALIPHATIC SULPHINIC AICD , R_S(=O)OH";
                     }else if (type==10){
                         // Subtype 11 separates the diphosphonic ester from the general phosphinic
                         // acid label used for every other subtype of type 10.
                         if (subType==11){
                              centerType[idx]="OH-ACID,ALIPHATIC DIPHOSPHONIC AICD ESTER";
                         }else{
                            centerType[idx]="OH-ACID,ALIPHATIC PHOSPHINIC AICD , R_P(=O)OH";
                         }
                        
                    }else if (type==11){
                       centerType[idx]="OH-ACID,ALIPHATIC THIOCARBOXILIC AICD , R_C(=S)OH";
                    }else if (type==12){
                        centerType[idx]="OH-ACID,ALIPHATIC SULPHONIC AICD , R_S(=O)(=O)OH";
                     }else if (type==13){
                         // Subtype 1 gives the delocalisable-ring vinyl alcohol, 2 the in-ring
                         // form, and any other value the open-chain form.
                         if (subType==1){
                             centerType[idx]="OH-ACID,ALIPHATI VINIL ALCOHOL, in-DELOCABLE RING";
                         }else if (subType==2){
                             centerType[idx]="OH-ACID,ALIPHATIC VINIL ALCOHOL, in-RING";
                         }else{
                              centerType[idx]="OH-ACID,ALIPHATIC VINIL ALCOHOL";
                         }
                     }else if (type==14){
                            centerType[idx]="OH-ACID,AROMATIC PEROXIDE, AR-OOH";
                     }else if (type==7){
                       centerType[idx]="OH-ACID,ALIPHATIC PEROXIDE, R-OOH";
                    }else if (type==15){
                       centerType[idx]="OH-ACID,a-VINIL CARBOXYLIC ACID, X=Y-COOH";
                    }else if (type==16){
                       centerType[idx]="OH-ACID,AROMATIC di-ARSENIC ACID, Ar_As(=O)(OH)2";
                    }else if (type==17){
                       centerType[idx]="OH-ACID,ALIPHATIC di-ARSENIC ACID, R_As(=O)(OH)2";
                    }else if (type==18){
                       centerType[idx]="OH-ACID,AROMATIC ARSENIC ACID, Ar(R)As(=O)(OH)";
                    }else if (type==19){
                       centerType[idx]="OH-ACID,ALIPHATIC ARSENIC ACID, (R2)As(=O)(OH)";
                    }else if (type==20){
                             centerType[idx]="OH-ACID,NITRONIC ACID,HNO3";
                     }else if (type==21){
                       centerType[idx]="OH-ACID,NITRONIC ACID,HNO2";
                    }else if (type==22){
                       centerType[idx]="OH-ACID,ALIPHATIC HYDROXAMIC ACID,RCONHOH";
                    }else if (type==23){
                       centerType[idx]="OH-ACID,AROMATIC HYDROXAMIC ACID,AR_NH(OH)COR";
                    }else if (type==24){
                       centerType[idx]="OH-ACID,GLYOXIM,R=N-OH";
                    }else if (type==25){
                       centerType[idx]="OH-ACID,WATER,H2O";
                    }else if (type==26){
                            centerType[idx]="OH-ACID,CARBON ACID,H2CO3";
                     }else if (type==27){
                       centerType[idx]="OH-ACID,AROMATIC BORIC ACID,ArB(OH)2";
                    }else if (type==28){
                       centerType[idx]="OH-ACID, BORIC ACID,H2BO3";
                    }else if (type==29){
                       centerType[idx]="OH-ACID, AROMATIC SULPHONIC ACID,Ar-S(=X)(=O)-OH";
                    }else if (type==30){
                       centerType[idx]="OH-ACID, AROMATIC HALO ACID,Ar_Hal(=O)OH";
                    }else if (type==31){
                       centerType[idx]="OH-ACID, ALIPHATIC HALO ACID,R_Hal(=O)OH";
                    }else if (type==32){
                       centerType[idx]="OH-ACID, PROTONATED AROMATIC NITROACID (I),Ar_N(+)(=S)(OH)";
                    }else if (type==33){
                       centerType[idx]="OH-ACID, PROTONATED AROMATIC NITROACID (II) ,Ar_N(+)(=O)(OH)";
                    }else if (type==34){
                       centerType[idx]="OH-ACID, PROTONATED ALIPHATIC NITROACID,R-N(+)(=O)(OH)";
                    }else if (type==35){
                       centerType[idx]="OH-ACID,  NITRONIC ACID ,R=N(=O)OH ";
                    }else if (type==39){
                       centerType[idx]="OH-ACID,OXIM,Ar-=N-OH";
                    }
                   
                 }
                /**
                 * Maps sulfur acid codes using the same column layout as the oxygen acid setter,
                 * with subtype 10 marking heteroaromatic rings for types 0, 1 and 4. Unmatched
                 * types, including negatives other than -2, leave the slot null.
                 */
                private void setSulfurAcidicCenter(int atomIndex,int idx){
                    int type=pkalc.pkaAcidType[atomIndex][0];
                    int subType=pkalc.pkaAcidType[atomIndex][7];
                    if (type<0){
                        if (type==-2){
                             centerType[idx]="SH-ACID,RSH";
                            
                        }
                        

                     }else if (type==0){
                         if (subType==10){
                             centerType[idx]="SH-ACID,THIOPHENOL, in HETERO AROMATIC RING";
                         }else{
                             centerType[idx]="SH-ACID,THIOPHENOL";
                         }
                    }else if (type==1){
                         if (subType==10){
                             centerType[idx]="SH-ACID,THIOBENZOIC ACID,AR_C(=O)SH,in HETERO RING";
                         }else{
                             centerType[idx]="SH-ACID,THIOBENZOIC ACID,AR_C(=O)SH";
                         }
                     }else if (type==4){
                         if (subType==10){
                              centerType[idx]="SH-ACID,di-THIOBENZOIC ACID,AR_C(=S)SH,in HETERO RING";
                         }else{
                            centerType[idx]="SH-ACID,di-THIOBENZOIC ACID,AR_C(=S)SH";
                         }
                    }else if (type==8){
                       centerType[idx]="SH-ACID,ALIPHATIC THIOCARBOXYLIC ACID,R_C(=O)SH";
                    }else if (type==11){
                       centerType[idx]="SH-ACID,ALIPHATIC di-THIOCARBOXYLIC ACID,R_C(=S)SH";
                    }else  if (type==10 || type==9){
                        centerType[idx]="SH-ACID,ALIPHATIC THIO ACID ,R_X(=O)SH";
                     }else if (type==21){
                       centerType[idx]="SH-ACID, THIO ACID ,X(=O)SH";
                     }else if (type==13){
                         // The type 13 subtypes follow the oxygen setter: 1 gives the
                         // delocalisable ring, 2 the in-ring form, and any other value the open
                         // chain.
                         if (subType==1){
                             centerType[idx]="SH-ACID,ALIPHATIC VINIL THIOALCOHOL, in-DELOCABLE RING";
                         }else if (subType==2){
                             centerType[idx]="SH-ACID,ALIPHATIC VINIL THIOALCOHOL, in-RING";
                         }else{
                              centerType[idx]="SH-ACID,ALIPHATIC VINIL THIOALCOHOL";
                         }
                    
                     }else if (type==25){
                             centerType[idx]="SH-ACID, H2S";
                     }else if (type==26){
                       centerType[idx]="SH-ACID, H2SO3";
                    }
                      
                       
                      
                 }
                /**
                 * Maps carbon acid codes using column 0 (main type), column 7 (subtype) and column
                 * 9 (keto type), plus the length of the atom's cHtab row. Several type and subtype
                 * pairs have no label, e.g. type 65 with a subtype other than 80, type 101 with
                 * one other than 15 or 16, or an unlisted type; these leave the slot null.
                 */
                private void setCarbonAcidicCenter(int atomIndex,int idx){
                    int type=pkalc.pkaAcidType[atomIndex][0];
                    int stype=pkalc.pkaAcidType[atomIndex][7];
                    int ketoType=pkalc.pkaAcidType[atomIndex][9];
                    // The row length is read for every carbon acid, but it affects the label only
                    // for type 520 with subtype 20.
                    int len = pkalc.cHtab[atomIndex].length;
                    if (type==1){
                        if (stype==10){
                            centerType[idx]="CH-ACID, RCHN(+)=O";
                        }else{
                             centerType[idx]="CH-ACID, RCH(NO2)";
                        }
                        
                    }else if (type==3){
                        // Subtypes 1 and 4 give D-CH-CN, 2 and 3 give D2-CH-CN, 5 gives XD-CH-CN,
                        // and any other subtype gives the plain RCHN label.
                        if ((stype==1)||(stype==4)){
                            centerType[idx]="CH-ACID, D-CH-CN";
                        }else if ((stype==2)||(stype==3) ){
                             centerType[idx]="CH-ACID, D2-CH-CN";
                        }else if (stype==5){
                            centerType[idx]="CH-ACID, XD-CH-CN";
                        }else{
                           centerType[idx]="CH-ACID, RCHN";   
                        }
                             
                    }else if (type==4){
                             centerType[idx]="CH-ACID, ArCHN";
                    }else if (type==11){
                             centerType[idx]="CH-ACID, RCH(NO2)x";
                    }else if (type==120){
                        // Subtypes 1 to 3 give the aromatic cyclopentadienyl-anion label; any
                        // other subtype under type 120 is labelled an antiaromatic cycloalkene.
                        if ((stype==1)||(stype==2)||(stype==3)){
                         centerType[idx]="CH-ACID, aromatic CYCLOPENTADIENIL-anion type";
                        }else{
                              centerType[idx]="CH-ACID, antiaromatic CYCLOALKENE type";
                        }                
                    }else if (type==65){
                        if (stype==80){
                             centerType[idx]="CH-ACID, ArCHCOR";
                        }
                   
                    }else if (type==67){
                        if (stype==16){
                            centerType[idx]="CH-ACID, RCOCHR in semi aromatic ring";
                        } else if (stype==15){
                             centerType[idx]="CH-ACID, RCOCHR in delocable ring";
                         }else{
                            centerType[idx]="CH-ACID, RCOCHR";
                         }

                    }else if (type==650){
                         centerType[idx]="CH-ACID, ArCOCHR";
                   }else if (type==69){
                         centerType[idx]="CH-ACID, RCOOR";
                    }else if (type==100){
                         centerType[idx]="CH-ACID, RCOCH2COR";
                    }else if (type==71){
                       if (ketoType==5){
                          centerType[idx]="CH-ACID, Ar-CH-C=N";
                       }else{
                           centerType[idx]="CH-ACID, Ar-CH-C=O";
                       }
                   }else if (type==70){
                       // The ring wording is built first and appended to whichever keto-type stem
                       // is chosen. For example, subtype 16 with keto type 1 gives "CH-ACID,
                       // RCH=S, Aldehyde CH in aromatic ring". A subtype other than 15 or 16
                       // appends nothing.
                       String str="";
                       if (stype==15){
                           str+=", Aldehyde CH in deloc.ring";  
                       }else if(stype==16){
                           str+=", Aldehyde CH in aromatic ring";  
                       }
                       // Keto types 1 to 5 choose the stem, and any other value gives RCHC=O. Some
                       // results, such as keto type 2 giving "CH-ACID, RCH=Se", have no matching
                       // entry in PKACENTERS_CH_ACID.
                       if (ketoType==1){
                            
                              centerType[idx]="CH-ACID, RCH=S"+str;
                       }else if (ketoType==2){
                              centerType[idx]="CH-ACID, RCH=Se"+str;
                       }else if (ketoType==3){
                          centerType[idx]="CH-ACID, RCS=O"+str;
                       }else if (ketoType==4){
                          centerType[idx]="CH-ACID, RCHX=O"+str;
                       }else if (ketoType==5){
                          centerType[idx]="CH-ACID, RCH-C=N"+str;
                       }else{
                           centerType[idx]="CH-ACID, RCHC=O"+str;
                       }
                   }else if (type==705){
                         centerType[idx]="CH-ACID, GAMMA KETO CH-C=C-C=O";
                  }else if (type==101){
                       if (stype==16){
                              centerType[idx]="CH-ACID, RNHCO-CH-R, in semi ara ring";
                       }else if (stype==15){
                             centerType[idx]="CH-ACID, RNHCO-CH-R, in delocable ring";
                         }

                   }else if (type==510){
                       centerType[idx]="CH-ACID, RCH-N(+)N, DIAZONIUM CATION";
                 }else if (type==520){
                       // For type 520 the subtype picks the methylene label: 30 gives R-CH2-R, 5
                       // gives Ar-CH2-Ar and 10 gives Ar-CH2-R. Subtype 20 defers to the cHtab row
                       // length: 2 gives "R-CH", 3 gives "R-CH=CH2", and any other length, e.g. 4,
                       // gives "X-CH2-R".
                       if (stype==30){
                           centerType[idx]="CH-ACID, R-CH2-R";
                        }else if  (stype==5){
                           centerType[idx]="CH-ACID, Ar-CH2-Ar";
                        }else if  (stype==20){
                            if (len==2){
                                centerType[idx]="CH-ACID, R-CH";
                            }else if (len==3){
                                centerType[idx]="CH-ACID, R-CH=CH2";
                            }else{
                                centerType[idx]="CH-ACID, X-CH2-R";
                            }
                                
                       }else if  (stype==10){
                           centerType[idx]="CH-ACID, Ar-CH2-R";
                        }
                }
                
                 }
                /**
                 * Type codes 1 to 4 select HF, HCl, HBr and HI, in the order of
                 * PKACENTERS_XH_ACID; any other value leaves the slot null.
                 */
                private void setHaloAcidicCenter(int atomIndex,int idx){
                    int type=pkalc.pkaAcidType[atomIndex][0];
                    if (type==1){
                        centerType[idx]="XH-ACID, HF";
                    }else if (type==2){
                        centerType[idx]="XH-ACID, HCl";
                        
                    }else if (type==3){
                       centerType[idx]="XH-ACID, HBr";
                        
                    }else if (type==4){
                        centerType[idx]="XH-ACID, HI";
                        
                    }
                }
                
                
	
}
