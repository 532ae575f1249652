/*
 * Keeps a library of molecular fragments as a tree flattened into the fragVec list, where each
 * Fragment records its parent's index (-1 for a head) and its children's indexes (null for a
 * leaf). addFragment files a molecule under a head whose atoms all carry ANY as their atomic
 * number. It stores the molecule there as a 2D, hydrogen-free child, and that child owns a leaf
 * copy with explicit hydrogens and, when doClean is set, 3D coordinates. Lookups start at
 * headFragments and run through findMatchingFragment with one shared CommonStructureSearch, and
 * only a leaf that matches in both directions counts as a full hit. makeTarget first cuts a
 * fragment out of a larger molecule, and read and write load and save the whole tree either as one
 * file or as a directory hierarchy, depending on the static fileMode.
 */
package beldetia.marvin.modelling.build;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.modelling.debug.ErrPrint;
import beldetia.marvin.modules.CommonStructureSearch;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.util.BitSet;
import java.util.Vector;

public class FragmentMine {

 /**
  * Bond type compared in makeTarget; a border bond of any other type except 4 pulls its neighbour
  * into the fragment.
  */
 final static int SINGLE_BOND = 1;
 /**
  * Atomic number written into border atoms of a cut fragment, so the cut bonds end on hydrogens
  * that hydrogenize(false) then drops.
  */
 final static int H           = 1;
 /**
  * Atomic number given to every atom of a new head fragment, so a head stands for the bare
  * skeleton shared by its children.
  */
 final static int ANY = 112;
  /**
   * Parent and children fields are indexes into this list, so entries are only ever removed from
   * the end.
   */
  public Vector fragVec = null;

  /**
   * Set by the path constructor when the first stored fragment has exactly one atom.
   */
  public boolean centerMine = false;

       /**
        * These fields are static and shared by every mine; fileMode true selects the single-file
        * layout in read and write.
        */
       static String      format        = "sdf";
       static String      myPath        = null;
       /**
        * Per-instance save path, preferred over the shared myPath by write().
        */
       private String     minePath      = null;
       static boolean     fileMode      = true;
       static boolean     doClean       = false;
       static boolean     storeNewFragments       = false;


  /**
   * Created before any constructor body runs; its accept method compares against the enclosing ext
   * field, which the constructors then assign.
   */
  FFilter filter = new FFilter("."+format);
  /**
   * Indexes in fragVec of the root fragments; every search starts from these.
   */
  IntVector headFragments;
  String ext;

  public FragmentMine() {
    ext=""; fragVec = null;
    headFragments = new IntVector();
    fragVec = new Vector();
  }

  /**
   * Loads the mine stored under path (with '.' and format appended in single-file mode) and
   * records the path both statically and per instance.
   */
  public FragmentMine(String path) {
    ext="";
    headFragments = new IntVector();
    myPath = path;
    minePath = path;
    fragVec = new Vector();
    read(path);
    if( fragVec.size() > 0) {
      Fragment frag = (Fragment) fragVec.elementAt(0);
      centerMine = (frag.mol.getAtomCount() == 1);
    }
 }

  /**
   * Cuts the atoms of target.atomList out of target.original into target.target, widening the set
   * until no ring closure or bond of another type than 1 or 4 is cut, and stores the sorted
   * original indexes of the kept atoms in targetList. Returns null when original is null.
   */
  SearchTarget makeTarget( SearchTarget target) {
    System.err.println("Enter makeTarget:");
    Molecule m = target.original;
    int[] atomList = target.atomList;
    if (m == null) return null;
    IntVector aVec = new IntVector( atomList.length );
    // commonFlag marks atoms already in the fragment and aVec lists them; both always grow
    // together.
    BitSet commonFlag = new BitSet();
    for (int i = 0; i < atomList.length; i++) {
      commonFlag.set( atomList[i]);
      aVec.addElement( atomList[i]);
    }
    int [] aList = atomList.clone();
    Molecule mFrag = m.cloneMolecule();
    int[][] cTab = mFrag.getCtab();
    int[][] bTab = mFrag.getBtab();
    MolBond[] bonds = mFrag.getBondArray();
    // Special handling of a single atom
    if (aList.length ==1) {
      // Add the neighbors of the center atom to the fragment
      int iAt = aList[0];
      // A one-atom list would give a bare atom, so its neighbours join at once; a carbon with
      // three neighbours becomes a four-atom fragment.
      for (int i = 0; i < cTab[iAt].length; i++) {
        aVec.addElement(cTab[iAt][i]);
        commonFlag.set(cTab[iAt][i]);
      }
      aList = new int[ aVec.size()];
      aVec.copyInto( aList);
    }
    // Mark every atom for removal except the fragment atoms
    for (int i = 0; i < mFrag.getAtomCount(); i++) {
      mFrag.getAtom(i).setSelected( true);
    }
    for (int i = 0; i < aList.length; i++) {
      int jAt = aList[i];
      mFrag.getAtom(jAt).setSelected( false);
    }
    // Whole passes repeat because atoms added in one pass may have neighbours that must join in
    // the next.
    boolean addedAtom = true;
    while (addedAtom) {

    addedAtom = false;
    // Extend the fragment (if necessary) until no more atoms are added.
    int[] cInd = new int[mFrag.getAtomCount()];
    for (int i = 0; i < aList.length; i++) {
      int iAt = aList[i];
      for (int j = 0; j < cTab[iAt].length; j++) {
        int jAt = cTab[iAt][j];
        // Every neighbour of the fragment is kept for now; those not added below become hydrogen
        // caps later.
        mFrag.getAtom(jAt).setSelected( false);

        // Handle non-single bond.
        boolean specialBond = bonds[bTab[iAt][jAt]].getType() != SINGLE_BOND;
        specialBond = specialBond && ( bonds[bTab[iAt][jAt]].getType() != 4 );

        // Check whether the neighbor is bonded to a kept atom outside the fragment
        boolean isBridged = false;
        // kAt counts when it was already reached as a fragment neighbour (so it is unselected) but
        // is not in the fragment, meaning jAt and kAt both touch the fragment and cutting them
        // would break a ring.
        for (int k = 0; k < cTab[jAt].length; k++) {
          int kAt = cTab[jAt][k];
          isBridged = isBridged || ( (!mFrag.getAtom(kAt).isSelected()) && !commonFlag.get(kAt));
        }
        cInd[jAt]++;
        // Example: fragment atoms 0 and 2 both bonded to atom 5 give cInd[5] == 2 on the second
        // visit, so atom 5 joins as a ring closure; an atom already in the fragment is never added
        // twice.
        if ((!commonFlag.get(jAt)) && ( (cInd[jAt] > 1) || specialBond || isBridged)) {
          mFrag.getAtom(jAt).setSelected( false);
          aVec.addElement( jAt);
          commonFlag.set( jAt);
          addedAtom = true;
        }
      }
    }
    // aList is refreshed only when the set grew, so the next pass also scans the new atoms; the
    // loop ends after a pass that adds nothing.
    if (addedAtom) {
      aList = new int[ aVec.size()];
      aVec.copyInto( aList);
    }

    } // addedAtom loop
    // Each remaining border atom becomes a neutral, non-radical hydrogen so the cut valences stay
    // filled; all of them were unselected during extension, so a selected one means the
    // bookkeeping is out of step.
    for (int i = 0; i < aList.length; i++) {
      int iAt = aList[i];
      for (int j = 0; j < cTab[iAt].length; j++) {
        int jAt = cTab[iAt][j];
        if( ! commonFlag.get( jAt)) {
          mFrag.getAtom(jAt).setAtno(H);
          mFrag.getAtom(jAt).setCharge(0);
          mFrag.getAtom(jAt).setRadical(0);
          if (mFrag.getAtom(jAt).isSelected()) {
            System.err.println("Consistency error in makeTarget.");
            throw new UnsupportedOperationException("makeTarget");
          }
        }
      }
    }


    // Sorted ascending so targetList follows the relative order in which the kept atoms survive
    // removal.
    aVec.sort();
    aList = new int[ aVec.size()];
    aVec.copyInto( aList);


    // Remove the selected atoms one by one
    int j = 0;
    while (j < mFrag.getAtomCount()) {
      // The index advances only when nothing is removed, because removing atom j shifts every
      // later atom down by one.
      if (mFrag.getAtom(j).isSelected()) {
        mFrag.removeNode( j);
      } else {
        j++;
      }
    }
    mFrag.hydrogenize( false);

    target.target = mFrag;
    aList = new int[ aVec.size()];
    aVec.copyInto( aList);
    target.targetList = aList;
    return target;
  }

  /**
   * Returns the target only when the cut fragment reaches a stored leaf; a head-only partial match
   * or no match gives null.
   */
  public SearchTarget findFragment(Molecule m, int[] atomList)
  {
    SearchTarget target = new SearchTarget(m, atomList);
    target = makeTarget(target);
    target = lookForAFragment(target);
    if ((target != null) && (target.match != null) && (target.match.children == null)) {
      return target;
    }
    return null;
  }


  /**
   * Looks up a whole molecule without cutting it; returns the matched leaf, or null when only a
   * head matched.
   */
  public Fragment findFragment(final Molecule m)
  {
    SearchTarget target = new SearchTarget();
    target.target = m;
    Fragment frag = lookForAFragment(target).match;

    if ((frag != null) && (frag.children != null)) {
      return null;
    }
    return frag;
  }

  public boolean addFragment(Molecule m, int[] atomList)
  {
    SearchTarget target = makeTarget(new SearchTarget(m, atomList));

    Molecule mT = target.target;
    return addFragment(mT);
  }

  /**
   * Returns false when a leaf for the molecule already exists, when the match stopped below head
   * level, or when the new entries cannot be found again afterwards.
   */
  public boolean addFragment( Molecule m) {

    boolean ok = true;
    int parentIndex;
    Fragment headFrag = null;
    Molecule headM;
    Fragment storeFrag;
    Molecule storeM;
    Molecule mol3D;
    Fragment frag3D;

    parentIndex = fragVec.size();
    // A result with children is a head that matched none of its leaves; a leaf result means the
    // fragment is already stored.
    headFrag = lookForAFragment( m);
    if (headFrag == null) {
      headM = m.cloneMolecule();
      headM.setDim( 0);  // Remove coordinates just in case they are present
      headM.hydrogenize( false);  // Removed H-atoms just in case they are present

      for (int i = 0; i < headM.getAtomCount(); i++) {
        headM.getAtom(i).setAtno( ANY);
      }
      headFrag = new Fragment( headM, -1, new IntVector());
      // new entry as head fragment
      parentIndex = fragVec.size();
      headFragments.addElement( parentIndex);
      fragVec.addElement( headFrag);
    }
    else {
      if (headFrag.children == null) return false;
      if( headFrag.parent != -1) {
        System.err.println("Consistency error in addFragment.");
        ErrPrint.errPrint("Not added fragment:", m);
        ErrPrint.errPrint("Partial match found in addFragment:", headFrag.mol);

        return false;
      } else {
        // indexOf finds the head because the search returns the same Fragment object held in
        // fragVec.
        parentIndex = fragVec.indexOf( headFrag);
      }
    }


    storeM = m.cloneMolecule();
    storeM.setDim(0);  // Remove coordinates just in case they are present
    storeM.hydrogenize( false);  // Removed H-atoms just in case they are present
    // The index of the new entry is the list size before the add, e.g. size 5 gives index 5, which
    // the head records as its child.
    storeFrag = new Fragment( storeM, parentIndex, new IntVector());
    parentIndex = fragVec.size();
    headFrag.children.addElement( parentIndex);
    fragVec.add( storeFrag);

    // 3D input is kept as is; other input loses its coordinates and gains explicit hydrogens, like
    // the hydrogenized copy that findMatchingFragment compares leaves with.
    mol3D = m.cloneMolecule();
    if( mol3D.getDim() != 3) {
        mol3D.setDim( 0);  // Remove coordinates just in case they are present
        mol3D.hydrogenize( true);  // Add H atoms
    }

    // Clean failures are only printed, and the leaf is then stored without 3D coordinates.
    if ((mol3D.getDim() != 3) && (doClean)) {
      try {
        mol3D.clean(3, "S{conformers}[acceptfault][timestamp]");
        System.err.println("Clean done.");
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    // A null children list marks this entry as a leaf.
    frag3D = new Fragment( mol3D, parentIndex, null);
    parentIndex = fragVec.size() ;
    storeFrag.children.addElement( parentIndex);
    fragVec.add( frag3D);


    // Check is it succesful:
    headFrag = lookForAFragment( m);
    // Success means the same molecule now reaches a leaf.
    if((headFrag != null) && (headFrag.children == null)) {
      System.err.println("Adding fragment was succesful: "+ fragVec.size());
     // Writes to this mine's path every 1000 stored fragments. For example, at sizes 1000 and 2000.
     if( (fragVec.size() % 1000) == 0) {
        System.err.println("Storing fragments: "+ fragVec.size());
       write();
      }
      return true;
    }
    ErrPrint.errPrint("Adding fragment failed:", m);
    dump();
    // Rolls back from the last entry, the new leaf, through the ancestors that become childless.
    unLinkFragment( fragVec.size() - 1);

    return false;
  }

   /**
    * Removes the entry at index, then walks up parent indexes, taking the child out of each
    * parent's list until a parent still has children or a head is passed; an entry is physically
    * removed only when it is last in fragVec, so earlier indexes never shift. Always returns true.
    */
   public boolean unLinkFragment( int index) {
     boolean ok = true;
     int childIndex;
     int parentIndex;

     Fragment frag = (Fragment) fragVec.elementAt( index);
     childIndex = index;
     parentIndex = frag.parent;
     ok = removeIfLastElement( fragVec, index) && ok;



     while (parentIndex != -1) {
       frag = (Fragment) fragVec.elementAt( parentIndex);
       frag.children.removeElement( childIndex);
       if (!((frag.children == null) || (frag.children.size() == 0))) {
         break;
       }
        removeIfLastElement(fragVec,parentIndex);
       childIndex = parentIndex;
       parentIndex = frag.parent;
     }
     return true;
   }

       /**
        * Only the tail may go, since removing elsewhere would shift the indexes held in parent and
        * children fields.
        */
       private boolean removeIfLastElement( Vector V, int index)
       {
           boolean ok = (index == fragVec.size()-1);
           if( ok) {
               V.removeElementAt( index);
           }
           return ok;
       }


    /**
     * Picks the atom with the most neighbours; ties keep the lowest index, and a molecule without
     * bonded atoms gives 0.
     */
    int getCenterIndx(Molecule m) {
      Molecule mX = null;
      int maxNeighbor = 0;
      int maxAt = 0;
      int[][] cTab = m.getCtab();

      for(int i = 0; i < m.getAtomCount(); i++) {
        if (cTab[i].length > maxNeighbor) {
          maxNeighbor = cTab[i].length;
          maxAt = i;
        }
      }
      return maxAt;
    }

    /**
     * Builds a one-atom molecule from the most connected atom, with its implicit hydrogen count
     * set to its neighbour count; a carbon with three neighbours gets three.
     */
    Molecule getCenter(Molecule m) {
      int[][] cTab = m.getCtab();

      int maxAt = getCenterIndx( m);
      Molecule mX = null;
      MolAtom a;
      if (maxAt >= 0) {
        a = m.getAtom(maxAt);
        mX = new Molecule();
        mX.add( a);
        mX.getAtom(0).setImplicitHcount( cTab[maxAt].length);
      }
      return mX;
    }

    /**
     * Searches with the whole molecule as target, each atom mapped to itself through targetList,
     * and returns only the matched Fragment.
     */
    Fragment lookForAFragment( Molecule m) {
      if (m == null) return null;
      SearchTarget sTarget = new SearchTarget();

      sTarget.original = m;
      sTarget.target = m;
      sTarget.targetList = new int[ m.getAtomCount()];
      for (int i=0; i < sTarget.targetList.length; i++) {
        sTarget.targetList[i] = i;
      }
      sTarget.atomList = sTarget.targetList.clone();
      sTarget = lookForAFragment(sTarget);
      if (sTarget == null) return null;
      return sTarget.match;
    }

    /**
     * A single search object, ignoring charge but honouring query properties, serves the whole
     * recursive descent from the heads.
     */
    SearchTarget lookForAFragment( SearchTarget sTarget) {
      long startTime = System.currentTimeMillis();
      if (sTarget == null) return null;
      if (sTarget.target == null) return null;
      Molecule m = sTarget.target;
      CommonStructureSearch css = new CommonStructureSearch();
      css.setIgnoreCharge( true);
      css.setIgnoreQueryProperties(false);
      css.setTarget(m);
      int[] headList = new int[ headFragments.size()];
      headFragments.copyInto( headList);
      sTarget = findMatchingFragment(sTarget, headList, css);
      long endTime = System.currentTimeMillis();
      return sTarget;
    }

    /**
     * Tries each fragment index in order: an interior fragment needs an equal atom count and a
     * passing search before its children are tried, while a leaf is compared with a hydrogenized
     * copy of the target in both directions. The first leaf hit fills match and matchList and
     * returns; if a head's children give none, match is left as that head.
     */
    SearchTarget findMatchingFragment(SearchTarget target, int[] frags, CommonStructureSearch css)
    {
       boolean matchMode = false;
       boolean matchFound = true;
       int querySize = 0;
       Fragment frag;
       Molecule tMol=null;
       int[] tmpList = null;

       for (int i = 0; i < frags.length; i++) {
         matchMode = false;
         frag = (Fragment) fragVec.elementAt(frags[i]);
         tMol = target.target;
         // Only leaves carry explicit hydrogens, so only they are compared with a hydrogenized
         // clone; target.target stays unchanged.
         if ((!matchMode) && (frag.children == null)) {
           matchMode = true;
           tMol = target.target.cloneMolecule();
            tMol.hydrogenize( true);  // Add explicit H atoms
         }
         // Atom counts must agree exactly, so a fragment is never matched as a part of a larger
         // target.
         if( frag.mol.getAtomCount() == tMol.getAtomCount()) {
           css.setQuery(frag.mol);
           css.setTarget(tMol);
           querySize = tMol.getAtomCount();
           if (matchMode) {
             // The forward search must map every query atom.
             matchFound = (css.search()) && (css.getResultSize() == querySize);
             matchFound = matchFound && (querySize == frag.mol.getAtomCount());
            // Swap query and target
             if (matchFound) {
               // The reverse search run below must also cover every atom, so the two molecules map
               // fully onto each other.
               css.setQuery(tMol);
               css.setTarget(frag.mol);
            }
           } else {
              // Interior fragments rely on the single search below, with the fragment as query.
              matchFound = (tMol.getAtomCount() == frag.mol.getAtomCount());
           }
          int j = 0;
          try {
            boolean found = false;
            if ((matchFound) && (css.search()) && (css.getResultSize() == querySize)) {
              if (matchMode) {
                // Each leaf hit is counted; the count is saved as COUNTER.
                frag.count();
                target.match = frag;;
                int[] tmpLH = css.getResult();

                // Only as many result entries are copied as target.target has atoms.
                tmpList = new int[ target.target.getAtomCount()];
                for(int iA = 0; iA < tmpList.length; iA++)
                  tmpList[ iA] = tmpLH[ iA];

                target.matchList = new int[frag.mol.getAtomCount()];

                for(j = 0; j < target.matchList.length; j++)
                  target.matchList[j] = -1;

                // Entry j is used as a fragment atom index, so matchList maps fragment atoms to
                // original atom indexes, and fragment atoms not reached stay -1.
                for(j = 0; j < tmpList.length; j++)
                  target.matchList[ tmpList[j]] = target.targetList[j];

                // Points the shared search object back at the unhydrogenized target.
                css.setTarget( target.target);
                return target;
              } else{
                int[] childrenInd = new int[frag.children.size()];
                frag.children.copyInto(childrenInd);
                // The returned value is not used; a leaf hit shows up in target.match and stops
                // the scan of the remaining fragments.
                findMatchingFragment(target, childrenInd, css);
                if (target.match == null) {
                  // Only a head is recorded as a partial match, which lets addFragment file the
                  // new molecule under it.
                  if (frag.parent == -1) {
                    target.match = frag;
                  }
                } else {
                  break;
                }
              }
            }

          }
          catch (Exception e) {
             System.err.println("Error in findMAtchingFragment (return SearchTarget):");
             e.printStackTrace();
             String errMessage = e.getMessage();
             System.err.println("Error message: "+ errMessage);
             // A queue overflow ends this search with null instead of rethrowing.
             if("Queue overflow.".equals(errMessage)) {
               return null;
             } else {
               ErrPrint.errPrintAtomList( "tmpList",tmpList);
               ErrPrint.errPrintAtomList( "targetList",target.targetList);
               ErrPrint.errPrintAtomList( "matchList",target.matchList);
               System.err.println("Actual index is: "+j);
               ErrPrint.errPrint("target.original",target.original);
               ErrPrint.errPrint("target.target:",target.target);
               ErrPrint.errPrint("frag.mol:",frag.mol);
               throw new UnsupportedOperationException("makeTarget");
             }
          }
         }
        }
       return target;
    }

  public class FFilter implements FileFilter {
    public FFilter(String extension) {
      ext = extension;
    }

    /**
     * Accepts a file when ext last occurs exactly at the end of its name, e.g. ext ".sdf" accepts
     * "a.sdf" but not "a.sdf.bak".
     */
    public boolean accept(File fil) {
      String name = fil.getName();
      int indx = name.length() - ext.length();
      return ( name.lastIndexOf(ext) == indx);
    }

  }

  public void read(String path) {
    if( fileMode) {
      readSingleFile( path);
      return;
    }

    File fil = new File(path);
    int indx;
    if( (fil.exists()) && ( fil.isDirectory())) {
      File[] fList = fil.listFiles( filter);
      for(int i = 0; i < fList.length; i++) {
        // Each matching file is read as a root together with its subtree.
        indx = readFragment( fList[i],-1);
        if( indx >= 0) {
          headFragments.addElement( indx);
        }
      }
    }
  }

  /**
   * Reads one fragment file and, when its CHILDREN_DIR property names a directory, each matching
   * file there as its child. The slot is added before the children, so they get higher indexes and
   * can point back to myIndex. Without that property children stays null and the entry is a leaf.
   */
  int readFragment(File fil, int indToParent) {
    if( fil.isDirectory()) return -1;
    Fragment frag = new Fragment();
    frag.parent = indToParent;
    frag.mol = getMolecule( fil);
    String s = null;
    int myIndex = fragVec.size();
    fragVec.addElement( frag);
    String childrenDir = frag.mol.getProperty("CHILDREN_DIR");
    if( childrenDir != null) {
      frag.children = new IntVector();
      File dir = new File( childrenDir);
      if( (dir.exists()) && (dir.isDirectory())) {
        File[] fList = dir.listFiles( filter);
        for(int i = 0; i < fList.length; i++) {
          int childIndex = readFragment( fList[i], myIndex);
          if (childIndex >= 0) {
            frag.children.addElement( childIndex);
          }
        }
      }
    }
    fragVec.set( myIndex, frag);
    return myIndex;
  }

  public boolean write() {
    return write( (minePath != null) ? minePath : myPath);
  }

  /**
   * In directory mode the parent of path must exist and path must be or become a directory; heads
   * are saved as fragment_0, fragment_1 and so on, and writing stops at the first failure.
   */
  public boolean write( String path) {
    if( fileMode) {
      return writeSingleFile( path);
    }
    boolean ok = true;
    File fil = new File( path);

    File pDir = fil.getParentFile( );

    if( ( pDir.exists()) &&
        ( (fil.exists()) && ( fil.isDirectory()) || fil.mkdir())
    ) {
      for(int i = 0; i < headFragments.size(); i++) {
        ok = ok && writeFragment(path, headFragments.elementAt(i),i);
      }
      return ok;
    }
    return ok;
  }

  /**
   * myID is the position among siblings, used in the file and directory names; children go to
   * Children_<myID> beside the file, and non-leaf molecules lose their coordinates before saving.
   */
  boolean writeFragment( String path,int myIndex, int myID) {
    Fragment frag = (Fragment) fragVec.elementAt(myIndex);
    if( frag.children != null) { frag.mol.setDim( 0);  }
    String childrenDir = path + File.separator + "Children_" + String.valueOf(myID);
    if (frag.children != null) frag.mol.setProperty("CHILDREN_DIR",childrenDir);
    frag.mol.setProperty("COUNTER",String.valueOf(frag.counter));
    File fil = new File( path + File.separator + "fragment_"+String.valueOf(myID)+"."+format);
    boolean ok = putMolecule(fil, frag.mol);

    // childrenDir is never null here, so the else branch only reports a failed file write.
    if( (childrenDir != null) && ok) {
      File dir = new File( childrenDir);
      if( (frag.children != null) &&
          ( (dir.exists()) && (dir.isDirectory()) ||
         dir.mkdir())
      ) {
        for(int i = 0; i < frag.children.size(); i++) {
          int childIndex = frag.children.elementAt( i);
          ok = ok && writeFragment( childrenDir, childIndex, i);
        }
      }
    } else {
      System.err.println("I/O erro in writeFragment.");
    }
    fragVec.set( myIndex, frag);
    return ok;
  }


 /**
  * Prints every entry to standard output as SDF, with children indexes, parent index and counter
  * attached as properties.
  */
 public void dump() {
  Fragment frag;
  Molecule m;
  for(int i = 0; i < fragVec.size(); i++) {
    frag = (Fragment) fragVec.elementAt(i);
    m = frag.mol;
    if( frag.children != null) {
      int[] children = new int[frag.children.size()];
      frag.children.copyInto( children);
      m.setPropertyObject("CHILDREN",children);
    }
    m.setProperty("CHILDREN_DIR",null);
    m.setProperty("PARENT",String.valueOf(frag.parent));
    m.setProperty("COUNTER",String.valueOf(frag.counter));
    System.out.print( m.toFormat("sdf"));
   }
 }

 /**
  * Writes every entry in fragVec order with its parent index and COUNTER; readSingleFile depends
  * on this order because it rebuilds indexes by position.
  */
 public boolean writeSingleFile( String path) {
   File outFil = new File( path+"."+format);
   MolExporter molExp = null;
   boolean ok = true;
   try {
     FileOutputStream fo = new FileOutputStream(outFil);
     molExp = new MolExporter(fo, format);
     Fragment frag;
     Molecule m;
     for(int i = 0; i < fragVec.size(); i++) {
       frag = (Fragment) fragVec.elementAt(i);
       m = frag.mol;

       m.setProperty("CHILDREN_DIR",null);
       m.setProperty("PARENT",String.valueOf(frag.parent));
       m.setProperty("COUNTER",String.valueOf(frag.counter));
       molExp.write(m);
     }
     molExp.close();
   } catch(Exception e) {
     ok = false;
     System.err.println(e.getMessage());
   }
   return ok;
 }

 /**
  * Rebuilds the tree by position: the n-th molecule read becomes index n, so fragVec must start
  * empty and each parent must precede its children in the file. Only entries that get children
  * receive a list, so the others stay leaves. A missing file or absent PARENT value ends the read
  * and returns false.
  */
 public boolean readSingleFile( String path) {
   String inpName = path+"."+format;
   MolImporter molImp = null;

   boolean ok = true;
   int parent, indx;
   Molecule m = null;
   Fragment frag;
   try {
     molImp = new MolImporter(inpName);
     m = null;
     indx = 0;
     while ((m = molImp.read()) != null) {
       parent = Integer.parseInt(m.getProperty("PARENT"));
       frag = new Fragment(m, parent, null);
       fragVec.addElement(frag);
       if (parent != -1) {
         frag = (Fragment) fragVec.elementAt(parent);
         if (frag.children == null) {
           frag.children = new IntVector();
         }
         frag.children.addElement(indx);
       } else {
         headFragments.addElement(indx);
       }
       indx++;
     }
   } catch(Exception e) {
     ok = false;
     System.err.println(e.getMessage());
   }
   return ok;
 }

  public class SearchTarget
  {
      SearchTarget() {
          original = null;
          atomList = null;
          target = null;
          matchList = null;
          match = null;
          matchVec = null;
      }
      SearchTarget( Molecule o, int[] aL) {
          original = o;
          atomList = aL;
          target = null;
          matchList = null;
          match = null;
          matchVec = null;
      }

      /**
       * The molecule and atom indexes the search started from.
       */
      public Molecule   original;
      public int[]      atomList;

      /**
       * Molecule actually searched; targetList gives, for each of its atoms, the index in
       * original.
       */
      public Molecule   target;
      public int[]      targetList;
      /**
       * Matched fragment, or a head after only a partial match; matchList maps each of its atoms
       * to an original atom index or -1.
       */
      public Fragment   match;
      public int[]      matchList;
      public Vector     matchVec = null;
  }


  /**
   * One tree node: parent is -1 for a head, and children is null for a leaf.
   */
  public class Fragment {
    int parent = -1;
    IntVector children = null;

    Molecule mol = null;
    int    counter = 0;

    public Fragment( Molecule m, int indexToParent, IntVector indexesToChildren) {
      parent = indexToParent;
      children = indexesToChildren;
      int[] parentMap = null;
      // The node stores a clone, not the caller's molecule.
      mol = m.cloneMolecule();
    }

    /**
     * Used by readFragment, which fills the fields itself.
     */
    Fragment() {
    }
    public void count() { counter ++;}
  }

  /**
   * Canonical path, or null after printing the error.
   */
  static String getFullName( File fil) {
    try {
      return fil.getCanonicalPath();
    } catch(Exception e) {
      System.err.println(e.getMessage());
    }
    return null;
  }

  /**
   * Reads only the first molecule of the file; any failure is printed and gives null.
   */
  static Molecule getMolecule(File fil) {
    Molecule m = null;
    try {
      MolImporter molImp = new MolImporter(fil.getCanonicalPath());
      m = molImp.read();
    } catch(Exception e) {
      System.err.println(e.getMessage());
    }
  return m;
  }

  /**
   * Writes one molecule in the shared format; returns false after printing any error.
   */
  static boolean putMolecule( File fil, Molecule m) {
    try {
      FileOutputStream fo = new FileOutputStream(fil);
      MolExporter molExp = new MolExporter( fo, format);
      molExp.write(m);
      molExp.close();
    } catch(Exception e) {
      System.err.println(e.getMessage());
      return false;
    }
    return true;
  }

 /**
  * Next molecule, or null at the end or after a printed error.
  */
 static Molecule getNextMolecule( MolImporter mI) {
    Molecule m = null;
    try {
      m = mI.read();
    } catch(Exception e) {
      System.err.println(e.getMessage());
      m = null;
    }
    return m;
  }

  }
