/*
 * Maps superatoms (atom number 116) whose symbol is a known amino acid abbreviation to full names
 * and to acyl names. The public-facing getAminoAcidName strips and restores prefixes around a
 * private table lookup, and acylName shortens that name. When a root atom is given, acylName uses
 * findAtomConnectedTo to find the sgroup atom bonded to the root and may insert its symbol. For
 * aspartic and glutamic acid, the alpha/beta/gamma label comes from the atoms around the sgroup's
 * carbon attachment.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

/* Names amino acid superatoms given by their three letter symbols,
 * optionally with a D/L descriptor or an N-methyl ("Me") prefix.
 */
public class AminoAcid {
    static boolean isAminoAcid(MolAtom atom){
        return getAminoAcidName(atom)!=null;
    }
    static boolean isAminoAcid(MolAtom[] chain){
        return chain.length==1 && isAminoAcid(chain[0]);
    }
      
    static String getAminoAcidName(MolAtom atom){
        if(atom.getAtno()!=116)return null;//superatom
        String sym=atom.getSymbol();
        if(sym==null)return null;
        String prefix=null;
        //removing D/L or D-/L- descriptor
        if(sym.length()==4 || (sym.length()==5 && sym.charAt(1)=='-')){
            char descriptor=sym.charAt(0);
            if(descriptor=='D' || descriptor=='L'){
                prefix=descriptor+"-";
                sym=sym.substring(sym.length()-3);
            }
        }
        // e.g. "MeAla" gives "N-methyl"+"alanine" = "N-methylalanine"; after a D/L strip only
        // three characters remain, so the two prefixes never combine.
        if(sym.startsWith("Me") && sym.length()>=5 ){
            prefix="N-methyl";
            sym=sym.substring(2);
        }
        //look in the dict, add prefix
        String res=getAminoAcidName(sym);
        if(res==null)return null;
        if(prefix==null)return res;
        return prefix+res;
    }
    private static String getAminoAcidName(String sym){
        // Interned so the == comparisons against literals work.
        sym=sym.intern();
        if(sym=="Ala")return "alanine";
        if(sym=="Arg")return "arginine";
        if(sym=="Asn")return "asparagine";
        if(sym=="Asp")return "aspartic acid";
        if(sym=="Cys")return "cysteine";
        if(sym=="Gln")return "glutamine";
        if(sym=="Glu")return "glutamic acid";
        if(sym=="Gly")return "glycine";
        if(sym=="His")return "histidine";
        if(sym=="Ile")return "isoleucine";
        if(sym=="Leu")return "leucine";
        if(sym=="Lys")return "lysine";
        if(sym=="Met")return "methionine";
        if(sym=="Phe")return "phenylalanine";
        if(sym=="Pro")return "proline";
        if(sym=="Ser")return "serine";
        if(sym=="Thr")return "threonine";
        if(sym=="Trp")return "tryptophan";
        if(sym=="Tyr")return "tyrosine";
        if(sym=="Val")return "valine";
        if(sym=="5Hyl")return "5-hydroxylysine";
        if(sym=="3Hyp")return "3-hydroxyproline";
        if(sym=="4Hyp")return "4-hydroxyproline";
        if(sym=="Abu")return "2-aminobutyric acid";
        if(sym=="Aib")return "2-aminoisobutyric acid";
        if(sym=="Orn")return "ornithine";
        if(sym=="Sar")return "sarcosine";
        if(sym=="Thi")return "\u03b2-(2-thienyl)-L-alanine";
        if(sym=="Nva")return "norvaline";
        if(sym=="Nle")return "norleucine";
        if(sym=="aIle")return "alloisoleucine";
        if(sym=="aThr")return "allothreonine";
        if(sym=="pGlu")return "pyroglutamic acid";
        
        return null;
    }
    
    /**
     * The acyl name of this amino acid, e.g. alanine -> alanyl.
     */
    static String acylName(MolAtom atom){
        return acylName(atom,null);
    }

    
    /**
     * With a root, the sgroup atom bonded to it decides the form: none, C or N give plain "...yl",
     * while any other element is inserted, e.g. cysteine bound through S gives "cystein-S-yl".
     */
    static String acylName(MolAtom atom, MolAtom root){
        MolAtom radical=null;
        if(root!=null){
            radical=findAtomConnectedTo(root,atom);
        }
        
        String acylNameStart=acylNameStart(atom);
        if(radical==null || radical.getAtno()==6
            || radical.getAtno()==7){
            return acylNameStart+"yl";
        }
        return acylNameStart+'-'+radical.getSymbol()+'-'+"yl";
    }
    private static String acylNameStart(MolAtom atom){
        // Callers must pass a superatom holding a known amino acid; a null name or a
        // non-SgroupAtom would fail below.
        String base=getAminoAcidName(atom);
        // cysteine loses its final e ("cystein"), tryptophan its final "an" ("tryptoph").
        if(base.endsWith("cysteine")){
            return base.substring(0,base.length()-1);
        }else if(base.endsWith("tryptophan")){
            return base.substring(0,base.length()-2);
        }else if(base.endsWith("aspartic acid")||(base.endsWith("glutamic acid")&&!base.endsWith("pyroglutamic acid"))){
            // Keeps any D-, L- or N-methyl prefix in front of the 13-character acid name.
            String prefix=base.substring(0,base.length()-13);
            
            //alpha if the carbon next to the attachment has a nitrogen neighbour
            SuperatomSgroup sg=((SgroupAtom)atom).getSgroup();
            MolAtom attach=findCarbonAttachment(sg);
            MolAtom neighbour=findNeighbour(attach,6);
            // Alpha when the carbon next to the attachment carbon has an N neighbour; otherwise
            // beta for aspartic and gamma for glutamic acid.
            boolean alpha=findNeighbour(neighbour,7)!=null;
            if(base.endsWith("aspartic acid"))
              return prefix+(alpha?"\u03b1-aspart":"\u03b2-aspart");//alpha/beta

            return prefix+(alpha?"\u03b1-glutam":"\u03b3-glutam");
        }
        // pyroglutamic acid and 2-aminobutyric acid end here, as "pyroglutam" and "2-aminobutyr".
        if(base.endsWith("ic acid")){
            return base.substring(0,base.length()-7);// ic acid
        }
        // The remaining names are taken to end in "ine": "alanine" becomes "alan".
        return base.substring(0,base.length()-3);// ine
    }
    static MolAtom findAtomConnectedTo(MolAtom root, MolAtom superAtom){
        // Works on the original atoms and expands the sgroup so its crossing bonds can be listed;
        // the result is the other end of the first crossing bond that touches root, or null.
        root=SubmoleculeBuilder.originalAtom(root);
        superAtom=SubmoleculeBuilder.originalAtom(superAtom);
        SgroupAtom sga=(SgroupAtom)superAtom;
            
        SuperatomSgroup sg=sga.getSgroup();
        boolean expanded=false;
        try{
            expanded=sg.expand(0);
            MolBond[] crosses=sg.findCrossingBonds();
            for(int i=crosses.length;--i>=0;){
                MolBond b=crosses[i];
                if(b.getAtom1()==root){
                    return b.getAtom2();
                }
                if(b.getAtom2()==root){
                    return b.getAtom1();
                }
            }
            return null;
        }finally{
            // Contracts only if expand reported a change, so the sgroup returns to its previous
            // state on every return path.
            if(expanded)sg.contract(0);
        }
    }
    /**
     *@return a carbon attachment atom of the sgroup, or else an atom with an attachment point
     */
    private static MolAtom findCarbonAttachment(SuperatomSgroup sg){
        // Carbon attachment atoms are preferred, scanning from the last; otherwise any sgroup atom
        // with a nonzero attachment value is used, and null if there is none.
        MolAtom[] attachments=sg.getAttachAtoms();
        for(int i=attachments.length;--i>=0;){
            MolAtom neighbour=attachments[i];
            if(neighbour.getAtno()==6){
                return neighbour;
            }
        }
        for(int i=sg.getAtomCount();--i>=0;){
            MolAtom atom=sg.getAtom(i);
            if(atom.getAttach()!=0){
                return atom;
            }
        }
        return null;
    }
    private static MolAtom findNeighbour(MolAtom atom,int atno){
        // Returns the first matching neighbour, scanning bonds from the last, or null.
        for(int i=atom.getBondCount();--i>=0;){
            MolAtom neighbour=(MolAtom)atom.getLigand(i);
            if(neighbour.getAtno()==atno){
                return neighbour;
            }
        }
        return null;
    }
}
