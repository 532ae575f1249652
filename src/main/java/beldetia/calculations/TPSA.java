/*
 * Sums per-atom polar surface increments for nitrogen, oxygen, sulfur and phosphorus atoms to give
 * a topological polar surface area. getTPSA stores the molecule and runs the valence check. Then
 * calcTPSA caches the atom, neighbour and bond tables and scores each atom: setFragmentId packs
 * hydrogen and neighbour-bond counts into shared fields, and getIncrement picks a value from the
 * truncated element mass, the attachment count, charge and ring tests. Those fields are
 * overwritten for every atom, so getIncrement must follow setFragmentId for the same atom. calcPSA
 * is a second route that counts SMARTS pattern matches and multiplies each count by a paired
 * increment.
 */
package beldetia.calculations;

import beldetia.formats.MolImporter;
import beldetia.marvin.modules.SubstructureSearch;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.io.IOException;

/** calculates the topological polar surface area (TPSA) from fragment increments
 */

public class TPSA {


  /** calculated topological polar surface area */
  private double TPSA;

  /** molecule to have its TPSA calculated
   */
  private Molecule mol;
  /**
   * Atoms of mol, filled by initTPSA and indexed by the same atom indexes as ctab.
   */
  private MolAtom[] atomArray;

  /** neighbour indexes of each atom in the actual molecule
   */
  protected int[][] ctab;

  /** bond indexes between atom pairs in the actual molecule
   */
  protected int[][] bHtab;

  /** number of atoms in the molecule
   */
  private int MOLATOMS;
  /**
   * Index of the atom being scored; setAtomTypeCounter needs it to look up the bond to each
   * neighbour in bHtab.
   */
  private int actualAtom;

  /**
   * Per-atom counters rebuilt by setFragmentId for each atom and combined into fragmentId;
   * hybridState is the neighbour count plus implicit hydrogens.
   */
  private int hCounter;
  private int xCounter;
  private int dbCCounter;
  private int arXCounter;
  private int xTripBond;
  private int hybridState;
  private int fragmentId;
  private SubstructureSearch subs;
  /**
   * Set during calcTPSA when an atom whose truncated mass is 1 has more than one neighbour;
   * cleared by getTPSA and setMolecule.
   */
  boolean hValenceError;
  public boolean criticalError; //if true an atom of the molecule has an unnatural valence
	/**
	 * Atom indexes already counted by calcPSA for the current element, with -1 marking free slots.
	 */
	int[] check;

	MolImporter mi;

	/**
	 * SMARTS queries used by calcPSA; entry i of each pattern array is paired with entry i of the
	 * increment array for the same element, and the array lengths match.
	 */
	static final String[] NITROGEN =
	{ "[N+](-*)(-*)(-*)-*",
		"[NH+](-*)(-*)-*",
		"[NH2+](-*)-*",
		"[NH3+]-*",
		"[N+](-*)(-*)=*",
		"[NH+](-*)=*",
		"[NH2+]=*",
		"[n+](:*)(:*):*",
		"[n+](-*)(:*):*",
		"[nH+](:*):*",
		"[N]1(-*)-*-*-1",
		"[NH]1-*-*-1",
		"[N](-*)(-*)-*",
		"[N](-*)(=*)=*",
		"[NH](-*)-*",
		"[NH2]-*",
		"[n](:*)(:*):*",
		"[nH](:*):*",
		"[n](-*)(:*):*",
	  "[n](=*)(:*):*",
		"[N+](-*)#*",
		"[N](-*)=*",
		"[N]#*",
		"[N](=*)#*",
		"[NH]=*",
		"[n](:*):*"
	};

	static final String[] OXIGEN =
	{	"[O]1-*-*-1",
		"[O](-*)-*",
		"[OH]-*",
		"[o](:*):*",
		"[O-]-*",
		"[O]=*"
	};

  static final String[] SULFUR =
  { "[S](-*)-*",
    "[S]=*",
    "[S](-*)(-*)=*",
    "[S](-*)(-*)(=*)=*",
    "[SH]-*",
    "[s](:*):*",
    "[s](=*)(:*):*"
  };

  static final String[] PHOSPHOROUS =
  { "[P](-*)(-*)-*",
    "[P](-*)=*",
    "[P](-*)(-*)(-*)=*",
    "[P](-*)(-*)=*"
  };

	/**
	 * Increments in the order of NITROGEN; calcPSA scales each by its pattern's match count.
	 */
	static final double[] NINC =
	{   0.00,
			4.44,
			16.61,
			27.64,
			3.01,
			13.97,
			25.59,
			4.10,
			3.88,
			14.14,
			3.01,
			21.94,
			3.24,
			11.68,
			12.03,
			26.02,
			4.41,
			15.79,
			4.93,
			8.39,
			4.36,
			12.36,
			23.79,
			13.60,
			23.85,
			12.89
	};

	static final double[] OXINC =
	{   12.53,
			9.23,
			20.23,
			13.14,
			23.06,
			17.07
	};

	static final double[] SINC=
	{   25.3,
			32.09,
			19.21,
			8.38,
			38.8,
			28.24,
			21.7
	};

	static final double[] PINC=
	{   13.59,
			34.14,
			9.81,
			23.47
	};

	public TPSA () {}

  /** Construct and calculate
   */
  public TPSA (Molecule m){
    // Computes at once, so getTPSA() returns the result right after construction.
    getTPSA( m);
  }

  /** Returns TRUE if certain atom(s) of the molecule have an unnatural valence
	 */
  public boolean getCriticalErrorFlag() {
    return criticalError;
  }

  /** switch on to a new molecule
   */
  public void setMolecule( Molecule m) {
    mol = m;
	  // Only refreshes the error flags; the TPSA field keeps its old value until calcTPSA runs.
	  setCriticalErrorFlag();
    hValenceError = false;
  }

	/**
	 * Runs each element's patterns once, at the first atom of that element, since every search
	 * already spans the whole molecule. Matched atom indexes go to standard error.
	 */
	private double calcPSA()
	{
		int n = mol.getAtomCount();
		check = new int[n];
		double tpsa = 0;
		mi = new MolImporter();
		subs = new SubstructureSearch();

		subs.setIgnoreQueryProperties( false);
		subs.setIgnoreCharge( false);
		subs.setIgnoreAtomType( false);
		subs.setIgnoreHybridization( false);
		subs.setIgnoreBondType( false);

		boolean Sul = false;
		boolean Ph = false;
		boolean Nit = false;
		boolean Ox = false;

		for ( int i = 0; i < n; i++)
		{
			MolAtom atom = mol.getAtom( i);
			int pc = atom.getAtno();
			int L = 0;
			int actIndx = 0;
			// For an atomic number that is not 16, 15, 7 or 8, or an element already handled, L
			// stays 0 and the atom is skipped.
			if ( ( pc == 16) && ( Sul == false)) { L = SULFUR.length; Sul = true; }
			else if ( ( pc == 15) && ( Ph == false)) { L = PHOSPHOROUS.length; Ph = true; }
			else if ( ( pc == 7) && ( Nit == false)) { L = NITROGEN.length; Nit = true; }
			else if ( ( pc == 8) && ( Ox == false)) { L = OXIGEN.length; Ox = true; }
			if ( L != 0)
			{
				// check is cleared once per element, so an atom counted under one pattern is not
				// counted again under a later pattern of that element.
				for( int j = 0; j < n; j++) check [j] = -1;
				while ( actIndx < L)
				{
					Molecule query = getQuery( pc,actIndx);
					subs.setMolecules( query, mol);
					int c = 0;
					if ( subs.findFirst())
					{
						int[] result = subs.getResult();
						for ( int k = 0;k < result.length; k++)
							System.err.println( result[k] + "  ");
						// The first hit is stored without an isAddedYet test.
						check[ c] = result[0]; c++;
						while ( subs.findNext())
						{
							result = subs.getResult();
							for ( int k = 0; k < result.length; k++)
								System.err.println( result[ k] + "  ");
							if ( ( isAddedYet( result[ 0]) == false))
							{
								check[ c] = result[ 0];
								c++;
							}
						}
						// Example: two hydroxyl oxygens matching "[OH]-*" at index 2 add 2 * 20.23
						// = 40.46.
						tpsa += c*getIncrement( pc, actIndx);
					}
					actIndx++;
				}
			}
		}
		return tpsa;
	}

	/**
	 * Linear scan of the first MOLATOMS slots of check; MOLATOMS is set by initTPSA.
	 */
	private boolean isAddedYet( int q)
	{
		int i = 0;

		while ( i < MOLATOMS)
		{
			if ( check[ i] == q) return true;
			i++;
		}
		return false;
	}

  /**
   * Maps an atomic number and pattern index to the increment array of that element; other elements
   * give 0.
   */
  private double getIncrement( int pc, int indx)
	{
	  if ( pc == 16) return SINC[ indx];
		else if ( pc == 15) return PINC[ indx];
		else if ( pc == 8) return OXINC[ indx];
		else if ( pc == 7) return NINC[ indx];
		else return 0.0;
	}

	/**
	 * Parses the pattern for the element's atomic number as SMARTS; returns null on a read failure
	 * or for any other element.
	 */
	private Molecule getQuery( int pc, int indx)
	{
		try{
	  if ( pc == 16)
	  {
		  Molecule query =( MolImporter.importMol( SULFUR[ indx],"smarts"));
		  return query;
	  }
		else if ( pc == 15)
		{
			Molecule query = ( MolImporter.importMol( PHOSPHOROUS[ indx], "smarts"));
			return query;
		}
		else if ( pc == 7)
		{
			Molecule query = ( MolImporter.importMol( NITROGEN[ indx], "smarts"));
			return query;
		}
		else if ( pc == 8)
		{
			Molecule query = ( MolImporter.importMol( OXIGEN[ indx], "smarts"));
			return query;
		}
	  else return null;
	}catch( IOException ioe)
	{ return null;}
	}

  /** Returns actual molecule
   */
  public Molecule getMolecule() {
    return mol;
  }

 /** Sets the reference to the actual molecule, calculates its TPSA
  *  and returns it.
  */
  public double getTPSA( Molecule m) {
    mol = m;
    hValenceError = false;
	  // Runs before calcTPSA, so the flag reflects this molecule even if scoring later fails.
	  setCriticalErrorFlag();
    calcTPSA();
    return( TPSA);
  }

	/** check if there is any unnatural atom valence in the molecule
   */
  protected void setCriticalErrorFlag() {
    criticalError = false;
    int n = mol.getAtomCount();
    for ( int i=0; i<n; i++) {
      MolAtom atom = mol.getAtom( i);
      // Only atoms that report a valence error are tested; hydrogen gets the limit 1, atoms up to
      // atomic number 10 the limit 4, the rest 8. The loop stops at the first breach.
      if ( atom.hasValenceError()) {
        int vc = atom.getValence();
        int pc = atom.getAtno();
	      //H
	      if ( pc == 1 && vc > 1) {
		      criticalError = true;
		      break;
	      }
        //1.-10.order
	      if ( pc <= 10 && vc > 4) {
		      criticalError = true;
		      break;
	      }
        //11.-order
        if ( pc > 10 && vc > 8) {
	       criticalError = true;
	       break;
        }
      }
    }
  }

  /** Sets variables after a molecule has been set.
   */
  private void initTPSA(){
    MOLATOMS = mol.getAtomCount();
    atomArray = mol.getAtomArray();
    ctab = mol.getCtab();
    // bHtab[a][b] is the bond index between atoms a and b, used in place of a neighbour search in
    // setAtomTypeCounter and isThreeMemRing.
    bHtab = mol.createBHtab();
  }

  /** Calculates the TPSA of the actual molecule
   */
  public void calcTPSA(){
    initTPSA();
    TPSA = 0d;
    for ( int i=0; i<MOLATOMS; i++) {
	    TPSA += getTPSAIncrement(i);
    }
  }

  /** Returns the calculated TPSA. See also calcTPSA.
   */
  public double getTPSA(){
    return(TPSA);
  }

  private double getTPSAIncrement( int atom){

    // The element's average mass, not an isotope's, is truncated, so the element keys below are
    // N 14, O 15, S 32 and P 30.
    int Mass = (int)PeriodicSystem.getMass(atomArray[atom].getAtno());
    if ( Mass == 1 && ctab[atom].length > 1) hValenceError = true;
    // Must be set before setFragmentId, whose neighbour loop reads it.
    actualAtom = atom;
    double dTPSA = 0d;
    setFragmentId( atom);
    dTPSA = getIncrement(Mass);
    return( dTPSA);
  }

	private void setFragmentId( int atom)
	{
		int n, nb;
		n = ctab[atom].length;
		// All counters restart for each atom; hCounter starts from implicit hydrogens and grows
		// with explicit hydrogen neighbours.
		xTripBond = arXCounter = dbCCounter = xCounter = 0;

    hCounter = atomArray[atom].getImplicitHcount();
		hybridState = n + hCounter;

		for ( int i=0; i<n; i++) {
		  nb = ctab[atom][i];
		  setAtomTypeCounter(nb);
	  }

	  // Example: an NH2 on one single-bonded heavy atom has hCounter 2 and xCounter 1, giving 2 +
	  // 36 = 38, which getIncrement maps to 26.02. Two type-4 bonds give 2 * (7776 + 36) = 15624.
	  fragmentId = 1 * hCounter + 36 * xCounter + 216 * dbCCounter + 7776 *
		  arXCounter + 150 * xTripBond;
	}

  /** Unmatched fragments get no increment.
   */
  private double getIncrement( int keyAtom)
	{
		// Within an element, each hybridState case without a return falls into the next lower one.
		// An unmatched code then leaves the switch and gets 0, not another element's increment.
		switch (keyAtom)
	  {
		  case 14:
			{
				switch (hybridState)
				{
		      case 4:
	        {
	          switch (fragmentId)
	          {
	            // Four attachments, e.g. three single-bonded neighbours and no hydrogen give 108 +
	            // 36 = 144, scored 0.0.
	            case 39: return 27.64;
	            case 74: return 16.61;
	            case 109: return 4.44;
	            case 144: return 0.0;
	            default:
	          }
	        }
          case 3:
	        {
	          if (isCharged(actualAtom))
			      {
			        switch (fragmentId)
				      {
				        // Charged, three attachments: 218 is two hydrogens plus one double bond.
				        case 218: return 25.59;
                case 253: return 13.97;
                case 288: return 3.01;
				        case 15625: return 14.14;
                case 15660: return 3.88;
				        case 23436: return 4.10;
				        default:
			        }
			      }
		        else if (isThreeMemRing(actualAtom, 14))
		        {
				      // Ring-strained neighbours: 108 is three single-bonded neighbours, 73 is one
				      // hydrogen with two.
				      switch (fragmentId)
				      {
					      case 73: return 21.94;
					      case 108: return 3.01;
			        }
		        }
		        else
		        {
			        switch (fragmentId)
			        {
				        case 38: return 26.02;
				        case 73: return 12.03;
                case 108: return 3.24;
                case 468: return 11.68;
                case 15625: return 15.79;
                case 15660: return 4.93;
                case 15840: return 8.39;
                case 23436: return 4.41;
                default:
			        }
			      }
	        }
					case 1:
					case 2:
          {
            if (isCharged(actualAtom))
	          {
	            switch (fragmentId)
		          {
	              case 222: return 4.36;
	              default:
	          }
	        }
	        switch (fragmentId)
	        {
	          // 186 is one triple bond, counted as 150 plus 36 because triple bonds also raise
	          // xCounter.
	          case 186: return 23.79;
	          case 217: return 23.85;
	          case 252: return 12.36;
	          case 402: return 13.60;
	          case 15624: return 12.89;
	          default:
	        }
	      }
	      default:
	    }
	    break;
	  }
    case 15:
	  {
			switch (hybridState)
			{
				case 2:
				{
					// Oxygen with two attachments in a three-membered ring scores 12.53 before any
					// fragment code is tried; 37 is a hydroxyl, 72 two single-bonded neighbours.
					if (isThreeMemRing(actualAtom, 15)) return 12.53;
					switch (fragmentId)
					{
				    case 37: return 20.23;
						case 72: return 9.23;
						case 15624: return 13.14;
						default:
					}
				}
	      case 1:
				{
					if (isCharged(actualAtom))
					{
						switch (fragmentId)
						{
							// 36 is a charged oxygen with one single-bonded neighbour; uncharged,
							// 216 is one double bond.
							case 36: return 23.06;
							default:
						}
					}

					switch (fragmentId)
					{
					  case 216: return 17.07;
					  default:
				  }
				}
	      default:
	    }
	    break;
  }
	  case 32:
	  {
		  // Sulfur has no hybridState split; e.g. 504 is two double bonds plus two single bonds.
		  switch (fragmentId)
			{
				case 37: return 38.8;
				case 72: return 25.3;
				case 216: return 32.09;
				case 288: return 19.21;
				case 504: return 8.38;
				case 15624: return 28.24;
				case 15840: return 21.7;
				default:
	    }
	    break;
	  }
    case 30:
    {
	switch (fragmentId)
	{
	 // Example: three single-bonded neighbours give 3 * 36 = 108, scored 13.59.
	 case 108: return 13.59;
	 case 252: return 34.14;
	 case 289: return 23.47;
	 case 324: return 9.81;
	 default:
  }
    }
    default:
}

    return 0d;
}

private void setAtomTypeCounter( int atom)
{
int Mass, bondorder;

Mass = (int)PeriodicSystem.getMass(atomArray[atom].getAtno());

switch ( Mass)
{
//hydrogens
case 1: hCounter++; break;
default: // Mass > 1
  // Bond type 4 raises arXCounter and type 3 raises xTripBond; both also fall into the else branch
  // and raise xCounter. Only type 2 raises dbCCounter alone.
  bondorder = mol.getBond( bHtab[actualAtom][atom]).getType();
	if  ( bondorder == 4)
	  arXCounter++;
	else if ( bondorder == 3)
		xTripBond++;
	if ( bondorder == 2) dbCCounter ++;
	else xCounter++;
	break;
}
}

	/** @return     TRUE - if the atom involved in a 3 membered ring
	 */
	private boolean isThreeMemRing( int atom, int atomMass)
	{
		int nb1, nb2, nb3;

		// Tests whether two neighbours of the atom are bonded to each other; relies on hCounter
		// left by setFragmentId for the same atom. With no hydrogen, nitrogen checks all three
		// neighbour pairs; with one hydrogen, its first two neighbours.
		if ( atomMass == 15 & hCounter == 0)
		{
			nb1 = ctab[atom][0];
			nb2 = ctab[atom][1];
			if ( bHtab[nb1][nb2] > 0) return true;
		}
		else if ( atomMass == 14)
		{
			if ( hCounter == 0)
			{
				nb1 = ctab[atom][0];
				nb2 = ctab[atom][1];
				nb3 = ctab[atom][2];
				if ( bHtab[nb1][nb2] > 0) return true; else if
					( bHtab[nb1][nb3] > 0) return true; else if
					( bHtab[nb2][nb3] > 0) return true;
			}
			else if ( hCounter == 1)
			{
				nb1 = ctab[atom][0];
				nb2 = ctab[atom][1];
				if ( bHtab[nb1][nb2] > 0) return true;
			}
		}
		return false;
	}

	/** @return     TRUE - atom is charged
	 */
	private boolean isCharged( int atom)
	{
		double charge = atomArray[atom].getCharge();
		// Any nonzero charge counts, whatever its sign.
		if ( charge != 0.0) return true; else return false;
	}

  /** If the method returns true, at least one hydrogen atom of the
   * molecule has more than one neighbour.
   */
  public boolean getHValenceError(){
    return hValenceError;
  }
}
