/*
 * Collects the stereo requirements of a molecule as a list of items, checks coordinates against
 * them, and builds phantom atoms from them. The long constructor turns each cis/trans double or
 * aromatic bond into one item per ligand pair across the bond, and each atom with even or odd
 * parity into a parity item. It warns about bonds it cannot handle. The check methods combine the
 * results of each item's own check, while the remove and add methods edit the shared item vector.
 * PhantomAtomList reads the items through a coordinateQuery backed by an array it refreshes, and
 * appends one hydrogen and one coordinate row per phantom descriptor after the selected fragment
 * atoms.
 */
package beldetia.marvin.modelling.struc;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.debug.VerbosePrinter;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.util.U;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.StereoConstants;
import beldetia.util.IntVector;

import java.util.BitSet;
import java.util.Vector;

public class StereoCriteriaList {
  /**
   * Holds StereoCriteriaItem objects in insertion order; getSize treats null as empty, but get and
   * the add methods use the vector directly.
   */
  private Vector items=null;

  public StereoCriteriaList(int n) {
    items=new Vector(n);
  }

  public StereoCriteriaList(SelectionMolecule mol,CleanSettings settings,int[][] ctab,int[][] bat,int[][] bonds) {
    VerbosePrinter vp=settings.getVerbosePrinter("Collect stereo",false);

   
      items=new Vector(Math.max(10,mol.getAtomCount()));

      int mdim=mol.getDim();

      if (vp!=null)
	vp.print("mol.getDim()="+mdim);

      // Any of the three tables may be passed as null and is then rebuilt from mol; bonds is
      // derived from bat, so bat has to be filled in first.
      if (ctab==null)
	ctab=mol.getCtab();
      if (bat==null)
	bat=myMolecule.constuctBat(mol);
      if (bonds==null)
	bonds=myMolecule.constructBonds(mol.getAtomCount(),bat);

      VerbosePrinter vps=null;
      if (vp!=null)
	vps=vp.incDetail("Collect C/T");

      // check for suspicious
      boolean ctinstrained=false;
      // Each flag marks one kind of unsupported bond, and its IntVector stores the two central
      // atom indices of each such bond one after the other, for the warning message.
      IntVector ctinstraineda=null;
      boolean ctextraligangs=false;
      IntVector ctextraligandsa=null;
      boolean transinsmallring=false;
      IntVector transinsmallringa=null;
      // Set only when a requirement is dropped, that is for strained bonds or for a TRANS dihedral
      // in a small ring; bonds with extra ligands are skipped without setting it.
      boolean ignored=false;

      for (int i=0;i<mol.getBondCount();i++) {
	MolBond cb=mol.getBond(i);
	
	// double (2) or aromatic (4) bonds
	if (cb.getType()==2 ||
	    cb.getType()==4 ) {
	  
	  int ii1=mol.indexOf(cb.getAtom1());
	  int ii2=mol.indexOf(cb.getAtom2());
	  
	  // Both bond atoms must be part of the selection, otherwise construction fails.
	  if (ii1<0 || ii2<0) 
	    throw new UnsupportedOperationException();

	  // The stored cis/trans flag is relative to these two reference atoms; a bond that lacks
	  // either one gets no criteria.
	  MolAtom A1=cb.getCTAtom1();
	  MolAtom A4=cb.getCTAtom4();
	  
	  if (A1!=null && A4!=null) {
	    int ctA1=mol.indexOf(A1);
	    int ctA4=mol.indexOf(A4);
	

	    int sflags=0;

	    // With dimension 0 there are no coordinates, so the stored CIS/TRANS bits are used;
	    // otherwise the value comes from calcStereo2. Any value other than exactly CIS or exactly
	    // TRANS, for example both bits set, gives no criteria.
	    if (mdim==0) {
	      sflags=cb.getFlags() & (StereoConstants.CIS | StereoConstants.TRANS);
	    }
	    else {
	      sflags=cb.calcStereo2();
	      
	    }
	    
	    // 128: cis, 64: trans
	    boolean CIS=sflags==StereoConstants.CIS;
	    boolean TRANS=sflags==StereoConstants.TRANS;

	    if (vps!=null)
	      vps.print("Bond #"+i+" ("+ii1+"-"+ii2+") ctA1="+ctA1+" ctA4="+ctA4+" CIS="+CIS+" TRANS="+TRANS);

	    if (CIS || TRANS) {
	      // CIS/TRANS bond checks

	      // First check if the bond is in a small ring......

	    
	      if (myMolecule.isInSmallRing(ii1,ii2,bat,ctab,bonds)) {
		// A double bond inside a small ring is skipped quietly: no warning, and ignored stays
		// unchanged.
		if (vps!=null)
		  vps.print("->Bond in small ring, skip");
		
	      }
	      else {
		
		// Strained bonds are recorded for the warning and get no criteria.
		if (myMolecule.isStrainedCT(ii1,ii2,bat,ctab,bonds)) {
		  // we can't handle these bonds......
		  ctinstrained=true;
		  if (ctinstraineda==null)
		    ctinstraineda=new IntVector();
		  ctinstraineda.add(ii1);ctinstraineda.add(ii2);

		  if (vps!=null)
		    vps.print("->Bond in strained");
		  ignored=true;
		  if (vps!=null)
		    vps.print("-->Skip");
		  
		  
		} else if (ctab[ii1].length>3 || ctab[ii2].length>3) {
		  // we can't handle more than 2 ligands per side....
		  ctextraligangs=true;
		  // Reached when either central atom has more than three neighbours, i.e. more than two
		  // ligands besides its partner; the pair is only listed for the warning.
		  if (ctextraligandsa==null)
		    ctextraligandsa=new IntVector();
		  ctextraligandsa.add(ii1);ctextraligandsa.add(ii2);
		  
		  if (vps!=null)
		    vps.print("->Bond has extra ligands, skip");
		}
		else {
		  // Ensures each bond enters the small-ring TRANS warning list at most once, even when
		  // several ligand pairs hit it.
		  boolean bondReportedAsTransInSmallRing=false;
		
		  // Pairs every ligand ii0 of ii1 with every ligand ii3 of ii2, leaving out the bond
		  // partners, so two ligands on each side give four 0-1-2-3 dihedrals.
		  ligandPairs:
		  for (int j=0;j<ctab[ii1].length;j++) {
		    int ii0=ctab[ii1][j];
		    for (int k=0;k<ctab[ii2].length;k++) {
		      int ii3=ctab[ii2][k];
		      if (ii0==ii2 || ii3==ii1)
			continue;
		      // we have a 0-1-2-3 dihedral now
		      // This will not work, however if the central bond is in a
		      // small ring......
		   

		      boolean toCIS=false;
		      boolean toTRANS=false;
		      boolean inSmallRing=false;
		      inSmallRing=myMolecule.isInSmallRing(ii0,ii1,ii2,ii3,bat,ctab,bonds);
		      if (inSmallRing && vps!=null) {
			vps.print("Visited criteria is in small ring");
		      }

		      // From the visited geometry we
		      // set the toCIS/toTrans variable
		      
		      if ((ii0==ctA1 && ii3==ctA4) || (ii0==ctA4 && ii3==ctA1) ||
 
			  ! (ii0==ctA1 ||
			     ii3==ctA4 ||
			     ii0==ctA4 ||
			     ii3==ctA1)) {
			// The stored relation is kept when the pair is exactly the two reference atoms, or
			// contains neither of them (both ligands swapped); with exactly one reference atom it
			// flips. Example: stored CIS with ctA1=5 and ctA4=9 gives CIS for (5,9) or (6,10), and
			// TRANS for (5,10).
			toCIS=CIS;
			toTRANS=TRANS;
		      }
		      else {
			toCIS=!CIS;
			toTRANS=!TRANS;
 
		      }


		      if (toTRANS) {
			if (inSmallRing && !bondReportedAsTransInSmallRing) {
			  transinsmallring=true;
			  if (transinsmallringa==null)
			    transinsmallringa=new IntVector();
			  transinsmallringa.add(ii1);transinsmallringa.add(ii2);

			  if (vps!=null)
			    vps.print("WARNING! TRANS stereo required in a ring smaller than 8 atoms.");

			  bondReportedAsTransInSmallRing=true;
			}
                        // A TRANS dihedral in a small ring cannot be met, so every CT item already
                        // added for this bond, CIS ones included, is removed, and the remaining
                        // ligand pairs of the bond are not visited.
                        if (inSmallRing) {
			  // This bond will be ignored for TRANS
			  ignored=true;
			  removeCT(ii1,ii2);
			  if (vps!=null)
			    vps.print("Explicit specified CT will be ignored.");

			  break ligandPairs;
			}
			addTRANS(ii0,ii1,ii2,ii3);
			if (vps!=null)
			  vps.print("Add TRANS: "+ii0+"-"+ii1+" "+ii2+"-"+ii3);
		      }
		      if (toCIS) {
			addCIS(ii0,ii1,ii2,ii3);
			if (vps!=null)
			  vps.print("Add CIS: "+ii0+"-"+ii1+" "+ii2+"-"+ii3);
		      }
		    }
		  }
		}
	      }
	    }
	  }
	}
      }

      
      // Each list holds atom pairs, so every loop pass reads two entries and writes text like
      // 3-4,7-8. The message goes to the verbose printer if one exists, otherwise to standard
      // error.
      if (ctextraligangs || ctinstrained || transinsmallring) {
	StringBuffer wmsg=new StringBuffer(200);
	wmsg.append("WARNING! ");
	if (ctextraligangs) {
	  wmsg.append("CIS/TRANS bond(s) has extra ligands (");
	  for (int i=0;i<ctextraligandsa.size();i++) {
	    if (i!=0)
	      wmsg.append(',');
	    wmsg.append(ctextraligandsa.get(i));
	    wmsg.append('-');
	    i++;
	    wmsg.append(ctextraligandsa.get(i));
	  }
	  wmsg.append(") ");
	}
	if (ctinstrained) {
	  wmsg.append("CIS/TRANS requirement(s) on strained bond(s) specified. (");
	  for (int i=0;i<ctinstraineda.size();i++) {
	    if (i!=0)
	      wmsg.append(',');
	    wmsg.append(ctinstraineda.get(i));
	    wmsg.append('-');
	    i++;
	    wmsg.append(ctinstraineda.get(i));
	  }
	  wmsg.append(") ");
	}
	if (transinsmallring) {
	  wmsg.append("TRANS required in ring(s) smaller than 8 atoms. (");
	  for (int i=0;i<transinsmallringa.size();i++) {
	    if (i!=0)
	      wmsg.append(',');
	    wmsg.append(transinsmallringa.get(i));
	    wmsg.append('-');
	    i++;
	    wmsg.append(transinsmallringa.get(i));
	  }
	  wmsg.append(") ");
	}
	if (ignored) {
	  wmsg.append("These CT requirements will be ignored. ");
	}

	if (vp!=null)
	  vp.print(wmsg.toString());
	else
	  System.err.println(wmsg.toString());
      }

      // Now check for stereo atoms
     
      vps=null;
      if (vp!=null)
	vps=vp.incDetail("Collect parities");
	
      for (int i=0;i<mol.getAtomCount();i++) {
	// Only parity 32 (even) and 16 (odd) create items; any other value, including 0, adds nothing.
	int parity=mol.getParity(i);
	if (vps!=null && parity!=0) {
	  vps.print("GetParity() on atom "+i+" returns "+parity);
	}

	// 32: even parity, 16: odd parity
	if (parity==32 ||
	    parity==16
	    ) {
	  if (vps!=null)
	    vps.print("  ==> chiral atom");
	  // Flags each neighbour that is a hydrogen with mass number 0, in ctab order, so the parity
	  // item gets the neighbour list and the flags aligned by index.
	  boolean[] isH=new boolean[ctab[i].length];
	  for (int j=0;j<isH.length;j++)
	    if (mol.getAtom(ctab[i][j]).getAtno()==1
		&& mol.getAtom(ctab[i][j]).getMassno()==0)
	      isH[j]=true;

	  if (parity==32)
	    addEVEN(i,ctab[i],isH);
	  if (parity==16)
	    addODD(i,ctab[i],isH);

	}
	
      }
      
    
    if (vp!=null)
      vp.close();
  }

  public int getSize() {
    if (items==null)
      return 0;
    return items.size();
  }

  public boolean hasTrans() {
    if (getSize()==0)
      return false;
    for (int i=0;i<getSize();i++) {
      StereoCriteriaItem it=get(i);
      if (it.type==StereoCriteriaItem.T_CT_TRANS)
	return true;
    }
    return false;
  }

  public StereoCriteriaItem get(int i) {
    return (StereoCriteriaItem)items.get(i);
  }

  /**
   * With a molecule given, also shows each item's atoms with the -1 placeholders taken out.
   */
  public void printout(debugPrintout debug,myMolecule mol) {
    if(debug==null)
      return;
    
    debug.incLevel("Stereo criteria list");
    for (int i=0;i<getSize();i++) {
      if (i!=0)
	debug.printHR();
      StereoCriteriaItem it=get(i);
      it.printout(debug);
      if (mol!=null) {
	mol.placeApplet("Involved atoms",U.sel(U.removeByValue(it.atoms,-1)));
      }
    }
    debug.decLevel();
  }

  /**
   * Removes every CIS or TRANS item whose central atoms, positions 1 and 2, are a1 and a2 in
   * either order. Walking backwards keeps the unvisited indices valid while items.remove shifts
   * later entries.
   */
  public void removeCT(int a1,int a2) {
    for (int i=getSize()-1;i>=0;i--) {
      StereoCriteriaItem it=get(i);
      // 2: trans, 1: cis
      if (it.type==StereoCriteriaItem.T_CT_TRANS || it.type==StereoCriteriaItem.T_CT_CIS) {
	boolean remove=false;
	if (it.atoms[1]==a1 && it.atoms[2]==a2) {
	  remove=true;
	}
	else if (it.atoms[1]==a2 && it.atoms[2]==a1) {
	  remove=true;
	}
	if (remove)
	  items.remove(i);
      }
    }
  }
  /**
   * Matches the four atoms forward or fully reversed: 1-2-3-4 also removes a stored 4-3-2-1, but
   * not 1-3-2-4.
   */
  public void removeTrans(int a0,int a1,int a2,int a3) {
    for (int i=getSize()-1;i>=0;i--) {
      StereoCriteriaItem it=get(i);
      if (it.type==StereoCriteriaItem.T_CT_TRANS) {
	boolean remove=false;
	if (it.atoms[0]==a0 && it.atoms[1]==a1 && it.atoms[2]==a2 && it.atoms[3]==a3) {
	  remove=true;
	} else if (it.atoms[3]==a0 && it.atoms[2]==a1 && it.atoms[1]==a2 && it.atoms[0]==a3) {
	  remove=true;
	}

	if (remove)
	  items.remove(i);
      }
    }
  }
  /**
   * Each add method appends without checking for duplicates and returns the new item.
   */
  public StereoCriteriaItem addCIS(int a0,int a1,
				   int a2,int a3) {
    StereoCriteriaItem ret=new StereoCriteriaItem(a0,a1,a2,a3,StereoCriteriaItem.T_CT_CIS);
    items.add(ret);
    return ret;
  }
  public StereoCriteriaItem addTRANS(int a0,int a1,
				     int a2,int a3) {
    StereoCriteriaItem ret=new StereoCriteriaItem(a0,a1,a2,a3,StereoCriteriaItem.T_CT_TRANS);
    items.add(ret);
    return ret;
  }
  public StereoCriteriaItem addEVEN(int a0,int[] nlis,boolean[] isH) {
    StereoCriteriaItem ret=new StereoCriteriaItem(a0,nlis,isH,StereoCriteriaItem.T_P_EVEN);
    items.add(ret);
    return ret;
  }
  public StereoCriteriaItem addODD(int a0,int[] nlis,boolean[] isH) {
    StereoCriteriaItem ret=new StereoCriteriaItem(a0,nlis,isH,StereoCriteriaItem.T_P_ODD);
    items.add(ret);
    return ret;
  }
  /**
   * Uses &= instead of a short-circuit, so every item is still checked and logged after a failure;
   * an empty list returns true.
   */
  public boolean checkStereo(double[][] c) {
    if (CleanArgs.doVerbose())
      CleanArgs.verbose("Stereo check");
    boolean ok=true;
    for (int i=0;i<getSize();i++) {
      StereoCriteriaItem req=get(i);
      ok&=req.check(c,true,null);

      if (CleanArgs.doVerbose())
	CleanArgs.verbose("#"+i+" ok: "+ok,"Item: "+req.toString());
    }
    if (CleanArgs.doVerbose())
      CleanArgs.verbose("All OK: "+ok);
    return ok;
  }

  public boolean checkStereo(coordinateQuery getc,int mustinvolve,debugPrintout debug) {
    if (debug!=null)
      debug.printBC("Stereo check");
    boolean ret=true;
    for (int i=0;i<getSize();i++) {
      StereoCriteriaItem req=get(i);
      if (debug!=null) 
		debug.printB("See criterion #"+i);
      // Skips items that do not involve mustinvolve (when it is 0 or more) or that cannot be
      // checked through getc; skipped items don't affect the result, so if nothing is checkable
      // the method returns true.
      if (mustinvolve>=0 && !req.isInvolved(mustinvolve)||
	  !req.canCheck(getc,debug)) {
	// just not important
	if (debug!=null) {
	  debug.println("not involved or cannot check.");
	}
	continue;
      }

      if (debug!=null) 
	debug.println(" Checking criterion #"+i);
	
      boolean res=req.check(getc,debug);
	
      ret&=res;
		
    }
    return ret;
  }

  public boolean checkStereo(coordinateQuery getc,debugPrintout debug) {
    // -1 turns the atom filter off.
    return checkStereo(getc,-1,debug);
  }
  
  public boolean isInvolved(int ai) {
    for (int i=0;i<getSize();i++) {
      StereoCriteriaItem it=get(i);
      if (it.isInvolved(ai))
	return true;
    }
    return false;
  }

  /**
   * Returns null, not an empty set, when there are no parity items.
   */
  public BitSet getParityCenters() {
    BitSet ret=null;
    for (int i=0;i<getSize();i++) {
      if (get(i).isTypeParity()) {
	int c=get(i).getCenterAtom();

	if (ret==null)
	  ret=new BitSet();
	ret.set(c);
      }
    }
    return ret;
  }

  /**
   * One phantom atom: its coordinates and ba, the original index of the atom it bonds to; coord is
   * read after StereoCriteriaItem.refreshPhantomAtom during coordinate filling.
   */
  static class PhantomAtomDescriptor {
    double[] coord=null;
    int ba=-1;
    int type=-1;
    int[] il=null;
    public PhantomAtomDescriptor(double[] coord,int ba) {
      this.coord=coord;
      this.ba=ba;
    }
    
    public double[] getCoord() {
      return coord;
    }
    public int getBIndex() {
      return ba;
    }

    /**
     * Expects coord to have at least three entries and il to be set.
     */
    public void printout(debugPrintout debug) {
      debug.Tstart();
      debug.Trow();
      debug.TprintBC(2,"Phantom atom descriptor ");

      debug.Trow();
      debug.TprintBC("Coordinates:");
      debug.Tprint(debugPrintout.formatNumber(coord[0])+" "+debugPrintout.formatNumber(coord[1])+" "+debugPrintout.formatNumber(coord[2]));

      debug.Trow();
      debug.TprintBC("Bonded atom:");
      debug.Tprint(""+ba);

      debug.Trow();
      debug.TprintBC("Type:");
      debug.Tprint(""+type);

      debug.Trow();
      debug.TprintBC("Index list:");
      String ils="";
      for (int i=0;i<il.length;i++) {
	ils+=il[i]+" ";
      }
      debug.Tprint(ils);

      debug.Tstop();
    }


  }

  /**
   * Lets items read coordinates by original atom index; isPlaced tells whether get can supply
   * them.
   */
  public interface coordinateQuery {
    public boolean isPlaced(int ii);
    public double[] get(int ii);
  }


  /**
   * The extended layout puts the sel atoms first, in sel order, then one atom per descriptor in
   * pal order; extendMol and the coordinate methods rely on the same order.
   */
  public static class PhantomAtomList {
    coordinateQuery cq=null;
    int[] selecteds=null;
    int[] selInv=null;
    double[][] coords=null;
    Vector pal=null;
    public PhantomAtomList(StereoCriteriaList slist,int[] sel) {
      debugPrintout debug=CleanArgs.getDebug();
      if (debug!=null)
	debug.printB("construct PhantomAtomList");

      final double[][] c=new double[sel.length][3];
      selecteds=sel;
      coords=c;

      // selInverse maps an original index to its position in sel; an index past its end or with a
      // negative entry counts as not placed.
      final int[] selInverse=U.genInverse(sel,1+U.max(sel));
      selInv=selInverse;
      
      // The query reads from c, the same array kept in coords, so later copies into coords are
      // seen by everything holding cq.
      cq=new coordinateQuery() {
	  public boolean isPlaced(int i) {
	    if (i>=selInverse.length)
	      return false;
	    if (selInverse[i]<0)
	      return false;
	    return true;
	  }
	  public double[] get(int i) {
	    if (!isPlaced(i))
	      return null;
	    return c[selInverse[i]];
	  }
	};

      if (debug!=null)
	debug.printB("Create phantom atom list");
      pal=new Vector();

      for (int i=0;i<slist.getSize();i++) {
	// Each item adds its own descriptors to pal, possibly none.
	slist.get(i).addPhantomAtomDescriptors(cq,pal,debug);
      }
    }
    
    private int size() {
      return pal.size();
    }
    private PhantomAtomDescriptor get(int i) {
      return (PhantomAtomDescriptor)pal.get(i);
    }

    /**
     * Needs a fragment with exactly one atom per selected index. Each descriptor adds a hydrogen
     * after the fragment atoms, single-bonded to the fragment atom at selInv of its bonded index.
     */
    public Molecule extendMol(Molecule baseFrag) {
      if (baseFrag.getAtomCount()!=selecteds.length)
	throw new UnsupportedOperationException();
      Molecule ret=baseFrag.cloneMolecule();
      
      for (int i=0;i<size();i++) {
	PhantomAtomDescriptor d=get(i);
	MolAtom pa=new MolAtom(1);
	ret.add(pa);
	MolAtom ba=ret.getAtom(selInv[d.getBIndex()]);

	MolBond nb=new MolBond(pa,ba,1);
	ret.add(nb);
      }
      return ret;
    }

    public double[][] getExtendedCoordinates(double[][] fragCoords) {
      double[][] ret=new double[selecteds.length+size()][3];
      fillExtendedCoordinates(fragCoords, ret);
      return ret;
    }

    /**
     * Order matters: the fragment coordinates go into coords first, so each phantom atom is
     * recomputed from the new positions through cq and then written to the rows after the
     * fragment. Example: 5 selected atoms and 2 descriptors need 7 rows, with the phantoms in rows
     * 5 and 6.
     */
    public void fillExtendedCoordinates(double[][] fragCoords,double[][] extendedCoords) {
      debugPrintout debug=CleanArgs.getDebug();
      if (debug!=null && debug.getWillPrint())
	debug.printB("FillExtendedCoordinates"); 

      if (fragCoords.length!=selecteds.length)
	throw new UnsupportedOperationException();
      if (extendedCoords.length!=selecteds.length+size())
	throw new UnsupportedOperationException();
      
      U.copyTo(coords,fragCoords);

      
      for (int i=0;i<size();i++) {
	PhantomAtomDescriptor d=get(i);
	StereoCriteriaItem.refreshPhantomAtom(cq,d,debug);
	U.copyTo(extendedCoords[selecteds.length+i],d.coord);
      }

      for (int i=0;i<fragCoords.length;i++) {
	U.copyTo(extendedCoords[i],fragCoords[i]);
      }

    }

    public void printout(debugPrintout debug) {
      if (debug==null || !debug.getWillPrint())
	return;

      debug.printBC("Phantom atom list");

      debug.println("selecteds: "+U.sel(selecteds));
      debug.println("selInv: "+U.sel(selInv));
      debug.println("size: "+size());
      for (int i=0;i<size();i++) {
	get(i).printout(debug);
      }
    }
  }

  public PhantomAtomList constructPhantomAtomList(int[] sel) {
    return new PhantomAtomList(this,sel);
  }

  /**
   * Items whose cloneWithPermutation returns null are dropped, so the clone may have fewer items.
   */
  public StereoCriteriaList cloneWithProjection(int[] pt,int[] newGrinv,int[][] newCtab,debugPrintout debug) {
    if (debug!=null) {
      debug.printBC("Clone criteria list with projection");
      debug.println("Permutation table (orig)->(new)");
      debug.printVector(pt);
    }
    
    StereoCriteriaList ret=new StereoCriteriaList(getSize());
    for (int i=0;i<getSize();i++) {
      StereoCriteriaItem it=get(i).cloneWithPermutation(pt,newGrinv,newCtab,debug);
      if (it!=null)
	ret.items.add(it);
    }
    return ret;
  }
}
