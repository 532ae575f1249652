package beldetia.util.iterator;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Helper class for creating proper instances of MoleculeIterator in an
 * efficient, comfortable and "right" way.
 * 
 *
 */
public class MoleculeIteratorFactory {

    private static class MoleculeCollectionIterator implements MoleculeIterator {

        private Iterator<Molecule> it;
        private int size;
        private int index;
        
        MoleculeCollectionIterator(Collection<Molecule> c){
            // Null or empty input leaves it null, so hasNext() is false and next() returns null.
            if (c!=null && c.size()>0){
                this.it = c.iterator();
                this.size = c.size();
                this.index = 0;
            }
        }
        
        /* (non-Javadoc)
         * @see beldetia.util.iterator.MoleculeIterator#next()
         */
        public Molecule next() {
            if (hasNext()){
                // index counts molecules handed out and is used only for progress.
                index++;
                return it.next();
            } else {
                return null;
            }
        }

        /* (non-Javadoc)
         * @see beldetia.util.iterator.MoleculeIterator#hasNext()
         */
        public boolean hasNext() {
            return it != null ? it.hasNext() : false;
        }

        /* (non-Javadoc)
         * @see beldetia.util.iterator.MoleculeIterator#estimateProgress()
         */
        public double estimateProgress() {
            if (hasNext()){
                // E.g. 3 of 10 molecules read gives 0.3; once none are left it returns 1.
                return (double) index / (double) size;
            } else {
                return 1d;
            }
        }

        /* (non-Javadoc)
         * @see beldetia.util.iterator.MoleculeIterator#getThrowable()
         */
        public Throwable getThrowable() {
            return null;
        }
        
    }
    
    private static class MoleculeArrayIterator implements MoleculeIterator {

        private Molecule[] molecules;
        private int index;
        
        MoleculeArrayIterator(Molecule[] molecules){
            // Null or empty input leaves molecules null, which hasNext() and estimateProgress()
            // both treat as finished.
            if (molecules!=null && molecules.length>0){
                this.molecules = molecules;
                this.index = 0;
            }
        }
        
        /* (non-Javadoc)
         * @see beldetia.util.iterator.MoleculeIterator#next()
         */
        public Molecule next() {
            if (hasNext()){
                return molecules[index++];
            } else {
                return null;
            }
        }

        /* (non-Javadoc)
         * @see beldetia.util.iterator.MoleculeIterator#hasNext()
         */
        public boolean hasNext() {
            return molecules != null ? index < molecules.length : false;
        }

        /* (non-Javadoc)
         * @see beldetia.util.iterator.MoleculeIterator#estimateProgress()
         */
        public double estimateProgress() {
            if (molecules==null || molecules.length==0){
                return 1d;
            } else {
                // Reaches exactly 1 after the last element, e.g. 5 of 5 gives 1.0.
                return (double) index / molecules.length;
            }
        }

        /* (non-Javadoc)
         * @see beldetia.util.iterator.MoleculeIterator#getThrowable()
         */
        public Throwable getThrowable() {
            return null;
        }
        
    }
    
    
    /**
     * A family of constructors using collections and arrays as molecule 
     * containers. All these constructors return a MoleculeIterator.
     * 
     * @param moleculeCollection
     */
    public static MoleculeIterator createMoleculeIterator(Collection<Molecule> moleculeCollection){
        return new MoleculeCollectionIterator(moleculeCollection);
    }
    
    /**
     * @param moleculeArray
     */
    public static MoleculeIterator createMoleculeIterator(Molecule[] moleculeArray){
        return new MoleculeArrayIterator(moleculeArray);
    }

    /**
     * A family of constructors for creating molecule iterators from sources 
     * accessed through MolImporter instances.
     * All these method calls return a MoleculeIterator.
     * 
     */
    public static MoleculeIterator getMoleculeIterator(MolImporter importer){
        // Passes the call straight to the importer; importer must not be null.
        return importer.getMoleculeIterator();
    }
    
    /**
     * @param importers
     * @return the molecule iterators of the importers
     */
    public static MoleculeIterator[] getMoleculeIterators(MolImporter[] importers){
        ArrayList<MoleculeIterator> iteratorList = new ArrayList<MoleculeIterator>();
        // One iterator per importer, same order; the array and its entries must not be null.
        for (int i=0;i<importers.length;i++){
            MoleculeIterator it = importers[i].getMoleculeIterator();
            iteratorList.add(it);
          }
        // The result can be passed directly to the MoleculeIteratorChain array constructor.
        MoleculeIterator[] moleculeIterators = new MoleculeIterator[iteratorList.size()];
        iteratorList.toArray(moleculeIterators);
        return moleculeIterators;
    }
    
}
