/*
 * Reads structures from a MolImporter and either merges them into one molecule or adds them as
 * R-group members. The inner MolIterator pulls records from the importer, skips to positions given
 * by an optional IntRange and drops records that an optional MolFilter rejects. loadFrags and
 * loadRgroupMembers each create a fresh iterator and read it to the end. The importer, range and
 * filter are shared fields, so setRange and setFilter must be called before loading. Each load
 * uses up the importer's remaining records and the range's remaining positions.
 */
package beldetia.marvin.util;

import beldetia.formats.MolImporter;
import beldetia.struc.CGraph;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.util.IntRange;
import beldetia.util.MolFilter;

import java.io.IOException;
import java.util.ArrayList;

public class MolFragLoader {

    private MolImporter importer = null;
    private IntRange range = null;
    private MolFilter filter = null;
    
    public static MolFilter FILTER_ONE_ATTACHMENT = new FilterOneAttachment();
    public static MolFilter FILTER_TWO_ATTACHMENTS = new FilterTwoAttachments();
    
        
    /**
     * Accepts a fragment only when exactly one atom has attachment value 1 and no atom has 2 or 3;
     * other values are ignored. Values {0,1,0} give true, {1,1} or {1,2} give false, and a
     * fragment with no attachment atoms gives false.
     */
    static class FilterOneAttachment implements MolFilter {
        public boolean accept(Molecule mol) {
            boolean attach1 = false; //(exactly) one attachment point
            for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
		        switch (mol.getAtom(i).getAttach()) {
		        case 1:
		            if (attach1){ return false; } 
		            attach1 = true;
		            break;
		        case 2: // fall through
		        case 3:
		            return false;
                } 
            }
            return attach1;
        }
    }
    
    
    /**
     * Accepts a fragment with one atom of attachment 1 and one of attachment 2, or a single atom
     * of attachment 3, which counts as both. {1,2} and {3} pass; {1}, {1,1}, {3,1} and {3,3} fail.
     */
    static class FilterTwoAttachments implements MolFilter {
        public boolean accept(Molecule mol) {
            boolean attach1 = false,  //(exactly) one attachment point
                    attach2 = false;  //(exactly) two attachment point
            for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
                switch (mol.getAtom(i).getAttach()) {
                case 1:
                    if (attach1){ return false; }
                    attach1 = true;
                    break;
                case 2:
                    if (attach2){ return false; }
                    attach2 = true;
                    break;
                case 3:
                    if ((!attach1) && (!attach2)){
                        attach1 = attach2 = true;
                    }
                    else {
                        return false;
                    }
                    break;
                } 
            }
            return attach1 && attach2;
        }
    }

    
    class MolIterator {
        
        private int molIndex = 0; //index of mol that was read at last
        
        /**
         * Returns the next accepted structure, or null once the importer or the range runs out.
         * With a range, count is the distance from the last position read, and that many records
         * are read with only the last one kept. Example: after position 2, a next value of 5 reads
         * three records and returns record 5, so positions count from 1. A record that throws
         * IOException becomes null and the loop moves on; a null from the importer ends the
         * iteration at once.
         */
        Molecule next() {
            Molecule mol = null;
            int count = 1;

            do {
                if (range != null) {
	                if (!range.hasNext()){ return null; }
	                int next = range.next();  //index of next structure that should be read
	                count = next - molIndex;
	                molIndex = next;
                }
                for (int i = 0; i < count; i++) {
                    try {
                        mol = importer.read();
                        if (mol == null){ return null; }
                    }
                    catch (IOException e) {
                        mol = null;
                    }
                }
            } while (mol == null || (filter != null && !filter.accept(mol)));

            return mol;
        }

    }
    
    /**
     * Constructor
     */
    public MolFragLoader(MolImporter importer){
        this.importer = importer;
    }

    
    public void setImporter(MolImporter importer){
        this.importer = importer;
    }
    
    
    public void setRange(IntRange range){
        this.range = range;
    }

    
    public void setFilter(MolFilter filter){
        this.filter = filter;
    }
    
    
    
    /**
     * With arrange set, all fragments are collected first so CleanUtil can lay them out together
     * before they are fused into mol. Otherwise each fragment is fused as soon as it is read, in
     * input order.
     */
    public void loadFrags(Molecule mol, boolean arrange) {
        Molecule frag = null;
        MolIterator iterator = new MolIterator();
        if (arrange) {
            ArrayList fragList = new ArrayList();
            while ((frag = iterator.next()) != null) {
                fragList.add(frag);
            }
	        CGraph[] frags = new CGraph[fragList.size()];
	        fragList.toArray(frags);
	        CleanUtil.arrangeMolecules(frags, 2, frags.length);
	        for (int i = 0; i < frags.length; i++) {
	            mol.fuse(frags[i]);
	        }
        }
        else{
	        while ((frag = iterator.next()) != null) {
	            mol.fuse(frag);
	        }
	    }
    }
    
    public void loadRgroupMembers(RgMolecule mol, int rgroupID){
        Molecule frag = null;
        MolIterator iterator = new MolIterator();
        while ((frag = iterator.next()) != null) {
            mol.addRgroup(rgroupID, frag);
        }
    }
    
    
    /**
     * Kept apart from loadRgroupMembers, so the layout runs only when the caller asks for it.
     */
    public void arrangeRgroupMembers(RgMolecule mol){
        CleanUtil.arrangeComponents(mol);
    }
    
}
