/*
 * Describes an acid functional group for name export: a query whose OH positions may also match
 * halogens, cyanide carbon or pseudohalide nitrogen chains, with suffix and prefix names rewritten
 * as matching proceeds. During a match, specificCheckMatchedAtom classifies each atom found at an
 * OH position and records it through addOH, which may turn the group into an acid halide; the same
 * method may also turn the group into an ion. checkSubstitutedAtom turns substituted OH positions
 * into an ester. isAcceptable then accepts or rejects the result and builds the final suffix from
 * the recorded atoms. The renaming state (ohs, halide, charge, hydrogen, namesChanged) is per
 * instance, and only clone creates the ohs list, so matching works on a clone; setMolecule must
 * run before makeHalide so that inChain sees the size of the whole part.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.ArrayList;

class Acid extends GroupDictionary.Structure implements Cloneable{
    /**
     * Atom count of the whole part, set by setMolecule; makeHalide lowers it for cyanide and
     * isocyanate before inChain compares it with the query size.
     */
    int wholeLength;
    Acid(int suffix2, int suffix3, String suffixName, String prefixName, String query){
        // makeEster acts only while getSuffix1() still returns 7, the value handed up here;
        // makeIon, makeEster and makeHalide replace it with 4 or 6, 9 or 10.
        super(7, suffix2, suffix3, suffixName, prefixName, query);
        ignoreCharge=true;
        ignoreQueryProperties=true;
        
        // Only query strings containing '=' or '#' get their OH atoms widened to the element list
        // below.
        if(query.indexOf('=')!=-1 || query.indexOf('#')!=-1){
            updateQueryForHalides();   
        }
        
    }
    void setMolecule(Molecule wholePart){
        wholeLength=wholePart.getAtomCount();
    }
        
    boolean inChain(){
        //FG is in chain, if the whole part is larger than the query
        return wholeLength>query.getAtomCount();
    }
    
    /**
     * Elements a widened OH atom may match; C and N hits are later recoded to the negative
     * pseudohalide codes by specificCheckMatchedAtom.
     */
    final private static int[] O_OR_REPLACEMENT=new int[]{ 
        8,  // O
        35, // Br
        17, // Cl
        9,  // F
        53, // I
        6,  // C
        7   // N
    };
    private boolean notEster;
    
    void updateQueryForHalides(){
        // Counts down but stops before index 0, so the first query atom is never widened, matching
        // checkRadical, which treats only atom 0.
        for(int i=query.getAtomCount();--i>0;){
            MolAtom atom=query.getAtom(i);
            // An OH atom with exactly one H becomes atom number 110 with the list attached, and
            // its H property is dropped so the replacement atoms need not carry that H.
            if(atom.getAtno()==8 && atom.getQPropAsInt("H")==1){
                atom.setAtno(110);
                atom.setList(O_OR_REPLACEMENT);
                atom.setQProp("H", null);
            }
        }
    }
    /**
     * Returns this for chaining; isAcceptable then refuses an ester reading that still counts a
     * hydrogen.
     */
    Acid notEster(){
        notEster=true;
        return this;
    }
        
    //--------------functional group specific methods---------------
    
    private boolean halide=false;
    private boolean pseudoHalide=false;
    
    boolean canHaveSubstituents(){
        return !pseudoHalide;
    }
    
    private IntVector ohs;
    
    public Object clone() throws CloneNotSupportedException{
        Acid res=(Acid)super.clone();
        // super.clone copies the field reference, so without a new list every clone would append
        // to the same one; ohs is assigned nowhere else, so addOH needs a cloned instance.
        res.ohs=new IntVector();//field is call by reference!
        return res;
        
    }
    
    //Records one OH or replacement atom
    private   boolean addOH(int atno){//atno also acts as a flag
        ohs.addElement(atno);
        if(atno!=8){
            makeHalide(atno);
        }
        return true;
    }
    
    private String computeSuffixName(){
        
        // Only a name ending in a space, as left by makeHalide, is completed; other names pass
        // through unchanged.
        if(!suffixName.endsWith(" "))return suffixName;
        
        ArrayList suffixes=new ArrayList(ohs.size());
        for(int i=ohs.size();--i>=0;){
            String suffix=suffix(ohs.elementAt(i));
            // Oxygen (8) has no suffix, so a group mixing OH with a halide, e.g. codes {8, 17},
            // yields null and isAcceptable rejects it.
            if(suffix==null)return null;
            Util.insertSortedAlphabetically(suffix,suffixes);
        }
        // e.g. chloride on carboxylic acid leaves the stem "carbonyl ", and the sorted words from
        // suffix() are passed to Util.multipliedNames.
        return suffixName+Util.multipliedNames(suffixes);
    }
    
    /**
     * Negative codes are the pseudohalide constants declared below, positive ones atomic numbers;
     * any other code gives null.
     */
    private String suffix(int atno){
        switch(atno){
        case -7:
            return "azide";
        case -6:
            return "cyanide";
        case -5:
            return "isocyanide";
        case -4:
            return "isotellurocyanate";
        case -3:
            return "isoselenocyanate";
        case -2:
            return "isothiocyanate";
        case -1:
            return "isocyanate";
            
        case 9:
            return "fluoride";
        case 17:
            return "chloride";
        case 35:
            return "bromide";
        case 53:
            return "iodide";
        default:
            return null;
        }
    }
    
    /**
     * The anion flag picks suffix1 4 or 6 and moves charge by one; because of namesChanged only
     * the first ion or ester renames the group.
     */
    void makeIon(MolAtom atom){
        boolean anion=atom.getCharge()<0;
        setSuffix1(anion?4:6);
        if(anion)charge--;
        else charge++;
        if(anion)setAnionNames();
        else setCationNames(atom);
    }
    
    void makeEster(){
        // Only a still plain acid becomes an ester; setAnionNames may throw Error, which
        // checkSubstitutedAtom catches to refuse the match.
        if(getSuffix1()!=7)return;
        setSuffix1(9);
        setAnionNames();
        prefixName=null;
    }
    
    void makeHalide(int atomType){
        // pseudoHalide is set on every call, while the renaming below runs only for the first
        // halide.
        if(atomType<0)pseudoHalide=true;
        if(halide)return;
        halide=true;
        setSuffix1(10);
        String ending=suffix(atomType);
        int halideSeniority=23-Chem.seniority(atomType);
        //Pseudohalides are treated exceptionally
        switch(atomType){
        case -7://AZIDE
            break;
        case -6://CYANIDE
            // Cyanide takes one atom and isocyanate two off wholeLength before inChain runs;
            // isocyanate also gets a fixed seniority of 33 instead of 23 minus Chem.seniority.
            wholeLength--;
            break;
        case -5://ISOCYANIDE
            break;
        case -4://ISOTELLUROCYANATE
            break;
        case -3://ISOSELENOCYANATE
            break;
        case -2://ISOTHIOCYANATE
            break;
        case -1://ISOCYANATE
            wholeLength-=2;
            halideSeniority=33;
            break;
            
        }
        setSuffix4(halideSeniority);
        if(!inChain()){
            // These tests use == and rely on interned names; e.g. chloride on carboxylic acid
            // outside a chain gives "carbono"+"chlorid"+"oyl" = "carbonochloridoyl".
            if(suffixName=="carboxylic acid"){
                prefixName="carbono"+ending.substring(0,ending.length()-1)+"oyl";
                complex=true;
            }else if(suffixName=="carbothioic O-acid"){
                prefixName="carbono"+ending.substring(0,ending.length()-1)+"othioyl";
                complex=true;
            }else{
                prefixName=null;
            }
        }else{
            prefixName=null;
        }
        // The trailing space marks the name for computeSuffixName, which appends the halide words.
        suffixName=acyl(suffixName)
        +" ";
        
    }
    /**
     * Builds the acyl stem: "carboxylic acid" gives "carbonyl", "sulfonic acid" gives
     * "sulfon"+"yl", "carbonoperoxoic acid" is cut at "oic " to "carbonoperox"+"oyl"; the == tests
     * need interned arguments.
     */
    static String acyl(String suffix){
        if(suffix=="carboxylic acid" || suffix=="carbonic acid"){
            return "carbonyl";
        }else if(suffix.endsWith("carbonic acid")){
            return remove(suffix,"carbonic acid")+"carbonic";
        }else if(suffix=="carboximidic acid"){
            return "carbonimidoyl";
        }else if(suffix=="oxalic acid"){
            return "oxalic";
        }else if(suffix=="cyanic acid"){
            return "carbononitridic";
        }else{
            
            //removing ic
            String base;
            // "carbothioic O-acid" also contains "oic ", giving "carbothi"+"oyl" = "carbothioyl".
            if(suffix.indexOf("oic ")!=-1){//carbonoperoxoic
                base=suffix.substring(0,suffix.indexOf("oic "));
            }else{
                base=remove(suffix,"ic acid");
            }
            
            // Interned so the == tests against the literals below can match.
            base=base.intern();
            if(base=="sulfon"||base=="sulfin"
                ||base=="selenon"||base=="selenin"
                ||base=="telluron"||base=="tellurin"
                ){
                //sulfonic acid // sulfonyl
                return base+"yl";
            }
            return base+"oyl";
        }
    }
    int getCharge(){
        return charge;
    }
    /**
     * Net charge added by makeIon; specificCheckMatchedAtom reads the atom charge into a local of
     * the same name, not into this field.
     */
    private int charge=0;
    /**
     * Counts OH-position atoms with exactly one H; getPrefix and isAcceptable read it.
     */
    private int hydrogen=0;
    /**
     * Set by the first renaming, so later ions or esters keep the first name.
     */
    private boolean namesChanged=false;
    void setCationNames(MolAtom atom){
        if(namesChanged)return;
        namesChanged=true;
        
        String suffix;
        suffix="ium";
        
        // e.g. "sulfuric acid" becomes "sulfuric acidium"; any other ending throws Error.
        if(suffixName.endsWith("ic acid") || suffixName.endsWith("ous acid")){
            suffixName=suffixName+suffix;
        }else{
            throw new Error("Unhandled cation acid: "+suffixName);
        }
        suffixName=suffixName.intern();
    }
    void setAnionNames(){
        if(namesChanged)return;
        namesChanged=true;
        // Irregular names come first, then endings: "nitric acid" gives "nitrate" and "carbothioic
        // O-acid" gives "carbothioate"; an "ate" name also yields a prefix with the final e
        // swapped for o, e.g. "nitrato", while "ite" names get none.
        if(suffixName=="phosphoric acid"){
            suffixName="phosphate";
        }else if(suffixName=="phosphorous acid"){
            suffixName="phosphite";
        }else if(suffixName=="sulfuric acid"){
            suffixName="sulfate";
        }else if(suffixName=="sulfurous acid"){
            suffixName="sulfite";
        }else if(suffixName.endsWith("ic acid")){
            suffixName=remove(suffixName,"ic acid")+"ate";
        }else if(suffixName.endsWith("ous acid")){
            suffixName=remove(suffixName,"ous acid")+"ite";
        }else if(suffixName.endsWith("ic O-acid")){
            suffixName=remove(suffixName,"ic O-acid")+"ate";
        }else{
            throw new Error("Incorrect acid name: "+suffixName);
        }
        suffixName=suffixName.intern();
        if(suffixName.endsWith("ate")){
            prefixName=(suffixName.substring(0,suffixName.length()-1)+'o').intern();
        }else{
            prefixName=null;
        }
    }
    /**
     * Drops as many trailing characters as suffix has, without checking that from really ends with
     * it.
     */
    static String remove(String from, String suffix){
        return from.substring(0,from.length()-suffix.length());
    }
    
    String getPrefix(){
        // A hydrogen prefix appears only after an ion or ester renaming and only when one-H
        // positions were counted.
        if(hydrogen==0 || !namesChanged)return null;
        return Chem.diMultiplier(hydrogen)+"hydrogen ";
    }
    
    //-----------------general stuff---------------------
    
    MolAtom getMatched(MolAtom queryAtom,Molecule m,int[] groupAtoms){
        // groupAtoms holds, at each query atom index, the index of the matched target atom.
        return m.getAtom(groupAtoms[query.indexOf(queryAtom)]);
    }
    MolAtom getMatching(MolAtom matchedAtom,Molecule m,int[] groupAtoms){
        // Reverse lookup; a target atom outside the match gives null.
        int index=Util.indexOf(m.indexOf(matchedAtom),groupAtoms);
        if(index==-1)return null;
        return query.getAtom(index);
    }
    boolean isOH(MolAtom queryAtom){
        // 110 is the atom number set by updateQueryForHalides.
        return (queryAtom.getAtno()==8 && queryAtom.getQPropAsInt("H")==1)
        || queryAtom.getAtno()==110;
    }
    
    boolean checkRadical(MolAtom matched,MolAtom queryAtom){
        // Only the first query atom may carry the radical.
        if(queryAtom!=query.getAtom(0))return false;
        return super.checkRadical(matched, queryAtom);
    }
    //**** chained acyl azides, isocyanides, ... (bond type, atomic number pairs) ****
    private static final int[] CHAIN_azide={
        2,7,
        3,7
        
    };
    private static final int[] CHAIN_isocyanide={
        2,6,
    };
    private static final int[] CHAIN_isotellurocyanate={
        2,6,
        2,52,
    };
    private static final int[] CHAIN_isoselenocyanate={
        2,6,
        2,34,
    };
    private static final int[] CHAIN_isothiocyanate={
        2,6,
        2,16,
    };
    private static final int[] CHAIN_isocyanate={
        2,6,
        2,8,
    };
    
    //chained pseudo halides
    private final static int AZIDE=-7;
    private final static int CYANIDE=-6;
    private final static int ISOCYANIDE=-5;
    private final static int ISOTELLUROCYANATE=-4;
    private final static int ISOSELENOCYANATE=-3;
    private final static int ISOTHIOCYANATE=-2;
    private final static int ISOCYANATE=-1;
    

    
    boolean specificCheckMatchedAtom(MolAtom matchedAtom,MolAtom queryAtom){
        int charge=matchedAtom.getCharge();
        if(!isOH(queryAtom)){
            // Atoms other than OH positions must be neutral.
            return charge==0;
        }
        int atno=matchedAtom.getAtno();
        // A carbon at an OH position counts only as cyanide and needs a type-3 bond to nitrogen.
        if(atno==6){
            //cyanide
            atno=CYANIDE;
            {
                boolean ok=false;
                for(int i=matchedAtom.getBondCount();--i>=0;){
                    MolAtom neighbour=(MolAtom)matchedAtom.getLigand(i);
                    if(neighbour.getAtno()==7 &&
                        matchedAtom.getBond(i).getType()==3){
                        ok=true;
                        break;
                    }
                }
                if(!ok)return false;
            }
        }
        // The nitrogen must start one of the chains; azide is tried first, and the first chain
        // that fits decides the code.
        if(atno==7){
            //check the chain type
            if(findChain(matchedAtom,CHAIN_azide))atno=AZIDE;
            else if(findChain(matchedAtom,CHAIN_isocyanide))atno=ISOCYANIDE;
            else if(findChain(matchedAtom,CHAIN_isocyanate))atno=ISOCYANATE;
            
            else if(findChain(matchedAtom,CHAIN_isothiocyanate))atno=ISOTHIOCYANATE;
            else if(findChain(matchedAtom,CHAIN_isoselenocyanate))atno=ISOSELENOCYANATE;
            else if(findChain(matchedAtom,CHAIN_isotellurocyanate))atno=ISOTELLUROCYANATE;
            else return false;
        }
        // Recording comes before the charge test so that makeHalide has already set halide, and a
        // charged halide or pseudohalide is then rejected.
        if(!addOH(atno))return false;
        switch(charge){
            case  0:
                ;//ok
            break;
            case -1:
            case  1:{
                //IONs:
                if(halide)return false;
                //a cation is only accepted on a trivalent oxygen
                if(charge==1){
                    // e.g. an oxygen with charge +1 and valence 3 is accepted, while a positive
                    // nitrogen is not.
                    if( atno!=8 || matchedAtom.getValence()!=3){
                        return false;
                    }
                }
                makeIon(matchedAtom);
            }
            break;
            default:
                return false;
        }
        
        if(Chem.getHCount(matchedAtom)==1){
            hydrogen++;
        }
        return true;
    }
    
    //** @return true, if whole chain matches
    private boolean findChain(MolAtom atom,int[] chain){
        for(int i=0;i<chain.length;i+=2){
            int bondType=chain[i];
            int atno=chain[i+1];
            boolean ok=false;
            for(int bondCount=atom.getBondCount();--bondCount>=0;){
                if(atom.getBond(bondCount).getType() != bondType)continue;
                MolAtom next=(MolAtom)atom.getLigand(bondCount);
                if(next.getAtno()!=atno)continue;
                ok=true;
                atom=next;
                break;
            }
            if(!ok)return false;
            {
                int bondCount=atom.getBondCount();
                // The last chain atom must be terminal, and middle atoms from the third chain atom
                // on may have at most two bonds; in the shown two-step chains the middle atom is
                // not checked.
                if( i+2==chain.length ){
                    if(bondCount!=1)return false;
                }else if(i>0){
                    if(bondCount>2)return false;
                }
            }
            
        }
        return true;
    }
    boolean checkSubstitutedAtom(MolAtom matchedAtom,MolAtom queryAtom,Molecule target,int[] groupAtoms){
        // For carbamic names the query N is rejected if any neighbour is another nitrogen.
        if((suffixName=="carbamic acid" || suffixName=="carbamate")
            && queryAtom.getAtno()==7 ){
            for(int i=matchedAtom.getEdgeCount();--i>=0;){
                MolAtom neighbour=(MolAtom)matchedAtom.getLigand(i);
                if(neighbour.getAtno()==7)return false;
            }
            return true;
        }else if( !isOH(queryAtom) ){
            return super.checkSubstitutedAtom(matchedAtom,queryAtom,target,groupAtoms);
        }
        // For a substituted OH, a neighbour of its matched neighbours that lies outside the match
        // and is a terminal O or any N rules out the ester reading.
        for(int i=queryAtom.getBondCount();--i>=0;){
            MolAtom queryNeighbour=(MolAtom)queryAtom.getLigand(i);
            MolAtom matchedNeighbour=getMatched(queryNeighbour,target,groupAtoms);
            if(matchedNeighbour==null)continue;
            for(int j=matchedNeighbour.getBondCount();--j>=0;){
                MolAtom candidate=(MolAtom)matchedNeighbour.getLigand(j);
                //candidate is not in the match
                if(getMatching(candidate,target,groupAtoms)==null
                    && (
                    (candidate.getAtno()==8 && candidate.getBondCount()==1)
                    ||candidate.getAtno()==7
                    )
                ){
                    return false;
                }
            }
        }
        
        //make ester
        try{
            // An Error from the renaming means the name has no ester form, so the match is
            // refused.
            makeEster();
        }catch(Error e){
            return false;
        }
        queryAtom.setAliasstr(" ");
        return true;
    }
    
    boolean isAcceptable(){
        // e.g. an ester with hydrogen 1 is refused once notEster was set.
        if(notEster && getSuffix1()==9 //ester
            && hydrogen>0
        ){
            //we dont want to name a proton as an ester
            return false;
        }
        // A group renamed as ion or ester cannot also be a halide.
        if(namesChanged && halide )return false;
        
        // Runs last because it overwrites suffixName, possibly with null.
        suffixName=computeSuffixName();
        return suffixName!=null;
    }
    
    //no locants in carbamic acid
    boolean needsLocants(){
        if(suffixName=="carbamic acid")return false;
        return true;
    }
}
