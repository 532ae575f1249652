/*
 * Builds a list of binary fuse commands that assemble a molecule's atoms into one tree of growing
 * fragments, and prints that tree for debugging. The constructor picks one of three generators.
 * For molecules of more than one atom, each generator refills the shared arrays indexed by command
 * number: operand kinds and references, the forward link to the consuming command, fragment size,
 * flags and descriptors, plus ATOM_Ref indexed by atom. Fragment operands always point to earlier
 * commands, so following FW_Ref upward from any command reaches the current root of its fragment.
 * The query and printout methods read arrays that a generator has filled.
 */
package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.struc.StereoCriteriaList;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.struc.myMoleculeConstants;
import beldetia.marvin.modelling.util.U;

import java.util.BitSet;

public class FuseCommandSequence
{

/**
 * Command kinds stored in OP_Type: two atoms, an atom (operand 1) with an existing fragment
 * (operand 2), or two fragments; 0 marks an unset entry.
 */
public static final int OP_UNDEF    	= 0;
public static final int OP_ATOM_ATOM	= -1;
public static final int OP_ATOM_FUSED	= -2;
public static final int OP_FUSED_FUSED	= -3;
/**
 * Operand kinds returned by getOp1Type and getOp2Type. They reuse the values -1 and -2 of
 * OP_ATOM_ATOM and OP_ATOM_FUSED, so comparing them with raw OP_Type entries would confuse command
 * kinds with operand kinds.
 */
public static final int OP_ATOM    	= -1;
public static final int OP_FUSED	= -2;

//Chainfuse
public static final int OPF_CHAINAF	= 1;
//Ringfuse
public static final int OPF_RINGAF	= 2;
//RingClosefuse
public static final int OPF_RINGCAF	= 3;
//InterRingBackBone chain afuse
public static final int OPF_IRBBAF	= 4;
//Ring set center afuse
public static final int OPF_RINGSETCAF	= 5;

//Description flags
public static final int OPD_HOPLAYERA    	= 1;
/**
 * Bit flags OR-ed into OP_Desc by the layered generator: the first marks a command that adds an
 * atom of a higher-order parity layer, the second marks the last such command of that layer.
 */
public static final int OPD_HOPLAYERFINAL 	= 2;

/**
 * Molecule the current sequence was built for; each generator replaces it, and
 * getAtomsToFragAtomsTable sizes its table from its atom count.
 */
public myMolecule mol = null;

/**
 * Per command: index of the later command that consumes this command's fragment, or -1 while the
 * fragment is still a root.
 */
public int[] 	FW_Ref  	= null;
/**
 * Per atom: index of the command that first takes this atom as an operand.
 */
public int[] 	ATOM_Ref 	= null;
/**
 * Per command: number of atoms in its fragment, e.g. 2 for an atom-atom command, or one more than
 * the fragment operand for an atom-fragment command.
 */
public int[]	setNo		= null;

/**
 * Set to atom count minus one by every generator that runs on more than one atom.
 */
public int cmds = 0;
//Op type references and opreatands
public int[] OP_Type     	= null;
/**
 * An atom index when that operand's kind is atom, otherwise the index of an earlier command whose
 * fragment is consumed.
 */
public int[] OP1_Ref		= null;
public int[] 		OP2_Ref		= null;
/**
 * Per command placement category (OPF_*); only the layered generator sets it, the others leave 0.
 */
public int[] 		OP_Flags	= null;
public int[] 		OP_Desc		= null;

/**
 * Operand 1 is an atom for atom-atom and atom-fragment commands and a fragment only for
 * fragment-fragment commands; any other OP_Type gives OP_UNDEF.
 */
public int getOp1Type(int cmd)
{
	if ((OP_Type[cmd] == OP_ATOM_ATOM) || (OP_Type[cmd] == OP_ATOM_FUSED))
   		return OP_ATOM;
   	if (OP_Type[cmd] == OP_FUSED_FUSED)
   		return OP_FUSED;
   	return OP_UNDEF;
}
/**
 * Operand 2 is an atom only for atom-atom commands; atom-fragment and fragment-fragment commands
 * carry a fragment there.
 */
public int getOp2Type(int cmd)
{
	if (OP_Type[cmd] == OP_ATOM_ATOM)
   		return OP_ATOM;
   	if ((OP_Type[cmd] == OP_ATOM_FUSED) || (OP_Type[cmd] == OP_FUSED_FUSED))
   		return OP_FUSED;
   	return OP_UNDEF;
}

/**
 * Follows OP1_Ref down through fragment-fragment commands until it reaches a command whose first
 * operand is an atom, then returns that atom.
 */
public int getAnAtomFromFragment(int stepno)
{
    while (getOp1Type(stepno) != OP_ATOM)
    {
		if (getOp2Type(stepno) == OP_ATOM)
			return OP2_Ref[stepno];
        stepno = OP1_Ref[stepno];
    }
	return(OP1_Ref[stepno]);
}
/**
 * Appends the atoms of cmd's fragment to list: this command's atom operands first, then operand
 * 1's fragment, then operand 2's. nextIndex is a one-element array so the recursive calls share
 * one write position. Example: command 2 fusing atom 5 with command 0 (atoms 3, 4) yields 5, 3, 4.
 */
private void getAtomsForCommand(int[] list, int cmd, int[] nextIndex)
{
	if (getOp1Type(cmd) == OP_ATOM)
 		list[nextIndex[0]++] = OP1_Ref[cmd];
	if (getOp2Type(cmd) == OP_ATOM)
 		list[nextIndex[0]++] = OP2_Ref[cmd];
	if (getOp1Type(cmd) == OP_FUSED)
		getAtomsForCommand(list,OP1_Ref[cmd],nextIndex);
	if (getOp2Type(cmd) == OP_FUSED)
		getAtomsForCommand(list,OP2_Ref[cmd],nextIndex);
}
/**
 * The result is sized from setNo[cmd], so it relies on setNo matching the number of atoms below
 * cmd.
 */
public int[] getAtomsForCommand(int cmd)
{
	int[] 	list 		= new int[setNo[cmd]];
	int[]	nextIndex 	= new int[1];

	nextIndex[0] = 0;
	getAtomsForCommand(list,cmd,nextIndex);
	return(list);
}

/**
 * Example: fragA {4, 1} gives table[4]=0 and table[1]=1, with every other atom -1; a duplicate
 * atom keeps its last position.
 */
public int[] getAtomsToFragAtomsTable(int[] fragA) //converts molecule atom numbers to the corresponding fragment index
{
	int[] list = new int[mol.a];

	for (int i=0;i<mol.a;i++)
	{
		list[i] = -1;
	}
	for (int i=0;i<fragA.length;i++)
	{
		list[fragA[i]] = i;
	}
	return(list);
}

/**
 * Builds a balanced tree. It first pairs bonded free atoms, then joins each leftover atom to its
 * smallest neighbouring fragment, then repeatedly fuses the two bonded fragments with the smallest
 * combined size until n-1 commands exist.
 */
public void generateDefSeq(myMolecule m)
{
    mol = m;

    if (mol.a>1)
    {
		//Parameters initialization...
		cmds=mol.a-1;
		OP_Type 	= new int[cmds];
		OP1_Ref		= new int[cmds];
		OP2_Ref		= new int[cmds];
		OP_Flags	= new int[cmds];
		OP_Desc		= new int[cmds];
		FW_Ref 		= new int[cmds];
		setNo 		= new int[cmds];
		int cmdp	= 0;
		ATOM_Ref	= new int[mol.a];

		// All fragments start as roots with no size. ATOM_Ref of an atom not yet taken stays 0, so
		// only the entries of placed atoms are meaningful.
		for (int i=0;i<cmds;i++)
		{
	    	setNo[i] 	= 0;
	    	FW_Ref[i] 	= -1;
	    	ATOM_Ref[i] = 0;
		}
		boolean [] atflag = new boolean[mol.a];
		for (int i=0;i<atflag.length;i++)
	    	atflag[i] = false;

		boolean go = true;
		//WALK THOUGH THE BONDS FIND THE OPERATIONS
		while (go)	//repeat until no free bond was found
	    {
	    	go = false;
			for (int i=0;i<mol.b;i++)
			{
			    // Each bond whose two ends are both still free becomes a pair, giving a greedy
			    // matching; a repeated pass finds nothing new and ends the loop. Afterwards every
			    // bond has at least one placed end, so each still-free atom has only placed
			    // neighbours.
			    if ((!atflag[mol.bat[0][i]]) && (!atflag[mol.bat[1][i]]))	//have i been already placed ?
			    {
		    		OP_Type[cmdp] 	= OP_ATOM_ATOM;
		    		OP1_Ref[cmdp]   = mol.bat[0][i];
		    		ATOM_Ref[mol.bat[0][i]] = cmdp;
		    		OP2_Ref[cmdp]   = mol.bat[1][i];
		    		ATOM_Ref[mol.bat[1][i]] = cmdp;
		    		setNo[cmdp]		= 2;
				    cmdp++;
				    atflag[mol.bat[0][i]] = true;
				    atflag[mol.bat[1][i]] = true;
				    go = true;
			    }
			}
	    }
		//CONNECT the free atoms...
		go = true;
		// Attaches the remaining free atoms, lowest index first; all their neighbours are placed
		// by now, so the neighbours' ATOM_Ref entries are valid.
		while (go)
		{
		    go = false;
			//FIND A FREE ATOM
			int a;
			for (a=0;a<mol.a;a++)
			    if (!atflag[a]) break;
			if (a<mol.a)	//found
			{
			    int sSetNo=0;	//sFrag first atom...
			    int sSetA=0;
				for (int i=0;i<mol.ctab[a].length;i++)
				{
					int f1=ATOM_Ref[mol.ctab[a][i]];
					if (f1>=0)
					{
						while (FW_Ref[f1] != -1) f1=FW_Ref[f1];
						// Climbs from the neighbour's command to its current root and keeps the
						// root with the fewest atoms; the strict comparison keeps the first
						// neighbour on ties. Example: neighbouring roots of sizes 2 and 3 select
						// the size-2 root, and the new command gets setNo 3.
						if ((sSetA==0) || (sSetA>setNo[f1]))
						{
						    sSetA = setNo[f1];
						    sSetNo = f1;
						}
					}
				}
			    OP_Type[cmdp] = OP_ATOM_FUSED;
			    OP1_Ref[cmdp] = a;
			    ATOM_Ref[a] = cmdp;
			    OP2_Ref[cmdp] = sSetNo;
			    // The chosen root is consumed, so the new command becomes the root of the enlarged
			    // fragment.
			    FW_Ref[sSetNo] = cmdp;
			    setNo[cmdp] = sSetA + 1;
			    cmdp++;
			    atflag[a] = true;
			    go = true;
			}
		}
		// Each command lowers the number of roots by one, counting free atoms as roots: after k
		// commands n-k remain, so n-1 commands leave a single root.
		while (cmdp < cmds)
		{
			//SEARCH FOR SMALLEST FUSING SET....
		    int mina=mol.a+10;
		    // mina starts above any possible sum of two fragment sizes, which is at most the atom
		    // count, so it acts as infinity.
		    int minf1=0;
		    int minf2=0;
			for (int i=0;i<mol.b;i++)
			{
				int f1;
				int f2;
				f1=ATOM_Ref[mol.bat[0][i]];
				// Resolves both ends of the bond to their current roots; a bond inside one
				// fragment (f1 equal to f2) is skipped.
				while (FW_Ref[f1]!=-1)
				    f1=FW_Ref[f1];
				f2=ATOM_Ref[mol.bat[1][i]];
				while (FW_Ref[f2]!=-1)
				    f2=FW_Ref[f2];
				// Keeps the bonded root pair with the smallest total size, first bond winning
				// ties. Example: with bonded roots of sizes 2-3 and 3-4, the sizes 2 and 3 merge
				// first into a size-5 fragment.
				if ((f1!=f2) && ((setNo[f1]+setNo[f2])<mina))
				{
				    mina=setNo[f1]+setNo[f2];
				    minf1=f1;
				    minf2=f2;
				}
			}
			OP_Type[cmdp]=OP_FUSED_FUSED;
			OP1_Ref[cmdp]=minf1;
			OP2_Ref[cmdp]=minf2;
			// Both roots are consumed, so the new command is the single root of their union.
			FW_Ref[minf1]=cmdp;
			FW_Ref[minf2]=cmdp;
			setNo[cmdp]=mina;
	    	cmdp++;
		}
	}
}

private boolean hasPlacedNeighbour(int a, boolean[] atflag)
{
	for (int i=0;i<mol.ctab[a].length;i++)
		if (atflag[mol.ctab[a][i]]) return true;
	return false;
}

/**
 * Builds a linear sequence. The first free bond becomes the only atom-atom command, then the
 * lowest-index free atom bonded to the placed set is fused onto the one growing fragment, so setNo
 * runs 2, 3, 4 and so on. Attaching stops when no free atom has a placed neighbour.
 */
public void generateSimplifiedSeq(myMolecule m)
{
    mol = m;

    if (mol.a>1)
    {
		//Parameters initialization...
		cmds=mol.a-1;
		OP_Type 	= new int[cmds];
		OP1_Ref		= new int[cmds];
		OP2_Ref		= new int[cmds];
		OP_Flags	= new int[cmds];
		OP_Desc		= new int[cmds];
		FW_Ref 		= new int[cmds];
		setNo 		= new int[cmds];
		int cmdp	= 0;
		ATOM_Ref	= new int[mol.a];

		for (int i=0;i<cmds;i++)
		{
	    	setNo[i] 	= 0;
	    	FW_Ref[i] 	= -1;
	    	ATOM_Ref[i] = 0;
		}
		boolean [] atflag = new boolean[mol.a];
		for (int i=0;i<atflag.length;i++)
	    	atflag[i] = false;

		boolean go = true;
		//WALK THOUGH THE BONDS FIND THE OPERATIONS
		while (go)	//repeat until the first free bond was found
	    {
			// The go test in the loop condition stops the scan right after the first pair is made,
			// and the outer loop runs once because go is cleared after the scan.
			for (int i=0;i<mol.b && go;i++)
			{
			    if ((!atflag[mol.bat[0][i]]) && (!atflag[mol.bat[1][i]]))	//have i been already placed ?
			    {
		    		OP_Type[cmdp] 	= OP_ATOM_ATOM;
		    		OP1_Ref[cmdp]   = mol.bat[0][i];
		    		ATOM_Ref[mol.bat[0][i]] = cmdp;
		    		OP2_Ref[cmdp]   = mol.bat[1][i];
		    		ATOM_Ref[mol.bat[1][i]] = cmdp;
		    		setNo[cmdp]		= 2;
				    cmdp++;
				    atflag[mol.bat[0][i]] = true;
				    atflag[mol.bat[1][i]] = true;
			    	go = false;
			    }
			}
			go = false;
	    }
		//CONNECT the free atoms...
		go = true;
		while (go)
		{
		    go = false;
			//FIND A FREE ATOM
			int a;
			// Only free atoms touching the placed set qualify, so every added atom is bonded to
			// the fragment.
			for (a=0;a<mol.a;a++)
			    if ((!atflag[a]) && (hasPlacedNeighbour(a, atflag))) break;
			if (a<mol.a)	//found
			{
			    int sSetNo=0;	//sFrag first atom...
			    int sSetA=0;
				for (int i=0;i<mol.ctab[a].length;i++)
				{
					int f1=ATOM_Ref[mol.ctab[a][i]];
					// The atflag test is needed because ATOM_Ref of a free neighbour still holds
					// the default 0 and would point to command 0.
					if ((f1>=0) && (atflag[mol.ctab[a][i]]))
					{
						while (FW_Ref[f1] != -1) f1=FW_Ref[f1];
						if ((sSetA==0) || (sSetA>setNo[f1]))
						{
						    sSetA = setNo[f1];
						    sSetNo = f1;
						}
					}
				}
				if (sSetA != 0)
				{
				    OP_Type[cmdp] = OP_ATOM_FUSED;
				    OP1_Ref[cmdp] = a;
				    ATOM_Ref[a] = cmdp;
				    OP2_Ref[cmdp] = sSetNo;
				    FW_Ref[sSetNo] = cmdp;
				    setNo[cmdp] = sSetA + 1;
				    cmdp++;
				    atflag[a] = true;
				    go = true;
				}
			}
		}
	}
}


/**
 * s selects the generator: 1 linear, 2 balanced, 3 layered with stereo and debug input. Any other
 * value builds nothing and leaves the arrays null.
 */
public  FuseCommandSequence (myMolecule m, StereoCriteriaList stereo, debugPrintout debug, int s)
{
	if (s == 1) generateSimplifiedSeq(m);
	else if (s == 2) generateDefSeq(m);
	else if (s == 3) generateLayeredSimpleSeq(m,stereo,debug);
}

/**
 * Plans a placement order layer by layer outward from a start atom, then turns it into a linear
 * command chain whose flags record why each atom was placed. Each layer's candidates are the
 * unplaced atoms bonded to placed ones, and priority flags choose which of them go now. stereo is
 * used unconditionally; a null debug disables all output.
 */
public void generateLayeredSimpleSeq(myMolecule m, StereoCriteriaList stereo, debugPrintout debug)
{
	mol = m;
	boolean doDebug =  false;
	boolean doDebug2 =  false;
	// doDebug2 governs entering and leaving a debug level, while the detailed doDebug output is
	// only switched on after that level is entered.
	if ((debug != null) && (debug.getWillPrint())) doDebug2=true;

    if (mol.a>1)
    {
		if (doDebug2)
		{
			debug.incLevel("Sequence generation");
			doDebug = debug.getWillPrint();
		}
		// May be null; every later use checks for that.
		BitSet parspec = stereo.getParityCenters();

		String mfname = "seqgen.mol";
		if (doDebug) m.placeApplet("Given molecule");

		//Init
		cmds=mol.a-1;
		OP_Type 	= new int[cmds];
		OP1_Ref		= new int[cmds];
		OP2_Ref		= new int[cmds];
		OP_Flags	= new int[cmds];
		OP_Desc		= new int[cmds];
		FW_Ref 		= new int[cmds];
		setNo 		= new int[cmds];

		// chainparam ranks chain atoms: 0 ordinary, 1 endpoint, 2 hydrogen.
		int[] atomflag 	= new int[mol.a];
		int[] chainparam = new int[mol.a];
		int[] layerno	= new int[mol.a];
		int   layers	= 0;
		// atomToStep and stepToAtom are inverse maps between atoms and placement steps, with -1
		// meaning unplaced; stepToAtomClassification keeps the layer flag that selected each step.
		int[] atomToStep = new int[mol.a];
		int[] stepToAtom = new int[mol.a];
		int[] stepToAtomClassification = new int[mol.a];

		for (int i=0;i<mol.a;i++)
		{
			atomToStep[i] = -1;
			stepToAtom[i] = -1;
		}

		//Atom classification
		int step = 0;
		if (doDebug) debug.printBC("Atom classification");
		boolean hasrings = false;
		if (mol.SSSR.length>0) hasrings = true;
		for (int i=0;i<mol.a;i++)
		{
			//initial atom categories, interrelations are taken into account later...
			//atomflag=1  CHAIN
			//atomflag=2  RING
			//atomflag=3  INTER RING BACKBONE
			switch (mol.atomFlag[i] & 0x3000)
			{
				// Bits 0x3000 of the molecule's atom flag give the class; any other value leaves
				// atomflag at 0, which none of the later class tests match.
				case 0x1000:
					atomflag[i] = OPF_CHAINAF;
					break;
				case 0x2000:
					atomflag[i] = OPF_RINGAF;
					break;
				case 0x3000:
					atomflag[i] = 3;
					break;
			}
			//Chain parameter codes
			//	1: CHAIN ENDPOINT
			//  2: HYDROGEN
			if (atomflag[i] == OPF_CHAINAF)
			{
				// A chain atom is ranked only if no neighbour is a parity centre or has bit 0x10
				// of its flag clear. A hydrogen then gets 2, an atom with exactly one non-hydrogen
				// neighbour gets 1, and any other atom keeps 0.
				int nonHneigs = 0;
				boolean pneigh = false;
				for (int j=0;j<mol.ctab[i].length;j++)
				{
					int ni = mol.ctab[i][j];
					if ((parspec != null) && (parspec.get(ni))) pneigh = true;//Parity center neighbor...
					if ((mol.atomFlag[ni] & 0x10) == 0) pneigh = true;
					if (mol.anum[ni] != 1) nonHneigs++;
				}
				if (!pneigh)
				{
					if (mol.anum[i] == 1) chainparam[i] = 2;//Hydrogen atom
					else if (nonHneigs == 1) chainparam[i] = 1;//Chain end point atom
				}

			}
		}
		if (doDebug)
		{
			String[] sel = new String[1];
			for (int j = 1; j <=5; j++)
			{
				sel[0] = null;
				for (int i=0;i<mol.a;i++)
				{
					// Selections 1 to 3 list the atoms of each class; selections 4 and 5 list
					// chain atoms of rank 1 and rank 2.
					if (( (j<=3) && (atomflag[i] == j)) || ((j>3) && (atomflag[i] == OPF_CHAINAF) && (chainparam[i] == j-3)))
					{
						if (sel[0] == null) sel[0] = ""+i;
						else sel[0] += ","+i;
					}
				}
				String prefix = "";
				String btnlabel = "";
				switch (j)
				{
					case 1: prefix = "chains"; btnlabel = "chain atoms"; break;
					case 2: prefix = "rings"; btnlabel = "ring atoms"; break;
					case 3: prefix = "ircbb"; btnlabel = "inter-ring chain backbones"; break;
					case 4: prefix = "chains4"; btnlabel = "Chain end atom with no-P SP3 n"; break;
					case 5: prefix = "chains5"; btnlabel = "H atom with no-P SP3 n"; break;
				}
				m.placeApplets(btnlabel,sel);
			}
			if (mol.chainCenterCandidate != -1)
			{
				sel = new String[1];
				sel[0] = ""+mol.chainCenterCandidate;
				m.placeApplets("Chain center candidate",sel);
			}
		}


		if (hasrings)
		{
			//Init
			if (doDebug) debug.printBC("Ring handling: ring placement center");
			//Find a central ring fuse center by a weighted score, in order of priority:
			//	* more than 4 neighbors
			//	* number of rings of the atom
			//	* sp2 hybridization
			//	* number of ring neighbors
			//	* number of sp2 ring neighbors
			if (doDebug) debug.println("Find ring placement centrum...");
			int centruma	= -1;
			int centrumn	= -1;
			int centrumr	= -1;
			boolean centrumSP2= false;
			int centrumSP2rneighs = -1;
			int finalScore = -1;
			int[] ringCentrumScore = new int[mol.a];
			for (int i=0;i<mol.a;i++)
			{
				ringCentrumScore[i] = -1;
				if (atomflag[i] == OPF_RINGAF)
				{
					int rn = 0;
					boolean isSP2 = false;
					if (mol.isHybSP2(i)) isSP2 = true;
					int SP2rneighs = 0;
					for (int j=0;j<mol.ctab[i].length;j++)
					{
						if (atomflag[mol.ctab[i][j]] == OPF_RINGAF)
						{
							rn++;
							if (mol.isHybSP2(mol.ctab[i][j])) SP2rneighs++;
						}
					}
					// Packs the criteria into decimal places, starting from -1: SP2 ring
					// neighbours in units, ring neighbours in tens, 100 if SP2, ring count in
					// thousands, 10000 for more than four neighbours. Example: an SP2 atom in 2
					// rings with 3 ring neighbours, 2 of them SP2, scores -1+2+30+100+2000=2131. A
					// count of 10 or more spills into the next place.
					int Score = 1;
					ringCentrumScore[i] += SP2rneighs * Score; Score *=10;
					ringCentrumScore[i] += rn * Score; Score *=10;
					if (isSP2) ringCentrumScore[i] += Score; Score *=10;
					ringCentrumScore[i] += mol.rings[i] * Score; Score *=10;
					if (mol.ctab[i].length>4) ringCentrumScore[i] += Score;

					if (doDebug) debug.println("Atomic params for "+i+": "+mol.ctab[i].length+" "+rn+" "+SP2rneighs+" "+isSP2);

				    // The strict comparison keeps the lowest-index atom on equal scores.
				    if (ringCentrumScore[i] > finalScore)
					{
						centruma = i;
						centrumn = rn;
						centrumr = mol.rings[i];
						centrumSP2 = isSP2;
						centrumSP2rneighs = SP2rneighs;
						finalScore = ringCentrumScore[i];
					}
				}
			}
			// The chosen centre becomes step 0 in layer 1.
			layers++;
			stepToAtom[step] = centruma;
			atomToStep[stepToAtom[step]] = step;
			layerno[stepToAtom[step]] = layers;
			if (doDebug) debug.println("<B>Step:</B> "+step+" <B>Atom:</B> "+stepToAtom[step]);
			step++;

			if (doDebug)
			{
				String[] sel = new String[1];
				sel[0] = ""+centruma;
				m.placeApplets("Ring place centrum",sel);
			}
		}
		else
		{
			if (doDebug) debug.printBC("Chain init");
			//Placing initial atoms... (chain only)
			if (doDebug) debug.println("Place chain center candidate");
			layers++;
			// Without rings, the molecule's chain centre candidate becomes step 0.
			stepToAtom[step] = mol.chainCenterCandidate;
			atomToStep[stepToAtom[step]] = step;
			layerno[stepToAtom[step]] = layers;
			if (doDebug) debug.println("<B>Step:</B> "+step+" <B>Atom:</B> "+stepToAtom[step]);
			step++;
		}
		//Planning...
		if (doDebug) debug.printBC("Place atom layers");
		int ringToBuild = -1; //The index of the ring set to build. If no ring then -1
		boolean go = true;
		// Each pass builds one layer; the loop ends when no unplaced atom is bonded to a placed
		// one.
		while (go) //Step to next layer
		{
			//Init flags
				go = false;
				// layerflags holds this layer's candidate flags, where 0 means not a candidate
				// now; maxflag collects the winning flag.
				int[] layerflags = new int[mol.a];
				int maxflag = 0;
			if (doDebug) debug.printBC("Next layer");
			if (ringToBuild == -1)
			{
				//Find ring to place...
				//	* Rings with all atoms unplaced are not allowed
				//	* Rings with all atoms placed are not allowed
				//	* The ring with the fewest unplaced atoms is selected
				int sr = -1;
				int srns = -1;
				int srsz = -1;
				// Picks the partly placed ring with the fewest unplaced members, the first in SSSR
				// order on ties. Rings that are fully placed or untouched are skipped, and sr
				// stays -1 if no ring qualifies.
				for (int i=0;i<mol.SSSR.length;i++)
				{

					int ns = 0;
					int ps = 0;
					//Count of ring set placed and unplaced members
					for (int j=0;j<mol.SSSR[i].length;j++)
					{
						if (atomToStep[mol.SSSR[i][j]] == -1) ns++;
						else ps++;
					}
					int sz = ns + ps;
					//Set selection criteria
		    		if (((sr == -1) && (ns > 0) && (ps > 0)) ||   	//Unallocated + no-unallocated members selector
		    			((sr != -1) && (ns > 0) && (ps > 0) &&
		    				(ns<srns)))									//Fewer unallocated members selector
		    		{
		    			sr = i;
		    			srns = ns;
		    			srsz = sz;
					}
				}
				ringToBuild = sr;
				if (doDebug) debug.println("RingToBuild test. RingToBuild = "+ringToBuild+" sr="+sr+" srns="+srns);
			}
			else
			{
				//Check ring set still builded ?!
				int ns0 = 0;		//Number of unplaced members
				int sz0 = 0;		//Size of the ring set
				for (int i=0;i<mol.SSSR[ringToBuild].length;i++)
					if (atomToStep[mol.SSSR[ringToBuild][i]] == -1) ns0++;
					sz0 = mol.SSSR[ringToBuild].length;
				// Switches only to a partly placed ring with strictly fewer unplaced members than
				// the current one; a fully placed current ring counts 0 and so is never replaced
				// here.
				for (int i=0;i<mol.SSSR.length;i++)
				{
					int ns = 0;		//Number of unplaced members
					int ps = 0;		//Number of placed members

					for (int j=0;j<mol.SSSR[i].length;j++)
					{
						if (atomToStep[mol.SSSR[i][j]] == -1) ns++;
						else ps++;
					}
					//Selector criine: Ring set must contain at least one already allocated atom
					//				   		Ring set must contain at least one yet unallocated atom
					//						The number of unallocated atoms must be smaller
					if ((ns<ns0) && (ns>0) && (ps>0))
					{
						ns0 = ns;
						ringToBuild = i;
						if (doDebug) debug.println("Found a better ringToBuld ("+ringToBuild+"), ns: "+ns);
					}
				}
			}
			//Find atoms to place...
			//Place only in the actual layer!
			//Classify layer atoms
			if (doDebug)
			{
				debug.Tstart();
				debug.Trow();
				debug.TprintBC(5,"Neighbor scan");
				debug.Trow();
				debug.TprintBC("#");
				debug.TprintBC("rb");
				debug.TprintBC("nrb");
				debug.TprintBC("l6b");
				debug.TprintBC("l7b");
				debug.TprintBC("l8b");
				debug.TprintBC("Flag");
				debug.TprintBC("RingToBuild");
				debug.TprintBC("HAS PSPEC 2L neigh.");
			}

			BitSet hopCentral = null;
			BitSet hopLayer = null;
			for (int i=0;i<mol.a;i++)
			{
				// For each unplaced atom: rb and nrb count ring and non-ring bonds to placed
				// atoms, using the bond descriptor's ring bit. l6b, l7b and l8b count unplaced
				// neighbours already flagged 6, 7 or 8, which covers only lower-index atoms
				// because flags are set in index order.
				if (atomToStep[i] == -1)
				{
					int rb = 0;
					int nrb = 0;
					int l6b = 0;
					int l7b = 0;
					int l8b = 0;
					boolean hasSPN2L = false;
					boolean hasHOPN = false;
					String s = "";
					for (int j=0;j<mol.ctab[i].length;j++)
					{
						int a1 = mol.ctab[i][j];
						s += "nno="+j+" (a1:"+a1+") ";
						if (atomToStep[a1] != -1)
						{
						    int bf = mol.bdesc[mol.blist[i][j]];
							s += "bno="+mol.blist[i][j];
							s += "p, bf= "+bf+" ";
						    if ((bf & myMoleculeConstants.B_R_INRING) != 0 ) rb++;
						    else nrb++;
						    // hasSPN2L: a placed neighbour is a parity centre that already has at
						    // least two placed neighbours.
						    if ((parspec != null) && (parspec.get(a1)))
						    {
						    	int pln = 0;
						    	for (int k = 0;k<mol.ctab[a1].length;k++)
						    		if (atomToStep[mol.ctab[a1][k]] != -1) pln++;
						    	if (pln >= 2) hasSPN2L = true;
							}
							//Higher order SP3 parities
							if ((mol.ctab[a1].length >= 5) || (mol.anum[a1] > 10))
							{
						    	// A placed neighbour with five or more neighbours, or an atomic
						    	// number above 10, is recorded in hopCentral, and this atom is
						    	// later added to hopLayer; both sets are created on first need in
						    	// each layer.
						    	hasHOPN = true;
						    	if (hopCentral == null)
						    	{
						    		hopCentral = new BitSet(mol.a);
						    		hopLayer = new BitSet(mol.a);
						    	}
								hopCentral.set(a1);
			    			}
						}
						else
						{
						    if (layerflags[a1] == 6) l6b++;
						    else if (layerflags[a1] == 7) l7b++;
						    else if (layerflags[a1] == 8) l8b++;
					    }
				    }
				    if ((rb > 0) || (nrb>0))	//one or more bond to an already allocated... so it is in the actual layer.
				    {
						// Every candidate starts at flag 1, which the tests below refine. Flags 2,
						// 3 and 4 mark chain, backbone and ring atoms joined by a single non-ring
						// bond; flag 5 marks a ring atom joined by two or more ring bonds.
						layerflags[i] = OPF_CHAINAF;	//allocate as a possible atom in this layer
						go = true;				//there are more than 0 atoms found in this layer
						if ((rb==0) && (nrb==1) && (atomflag[i] == OPF_CHAINAF)) 		layerflags[i] = 2;
						else if ((rb==0) && (nrb==1) && (atomflag[i] == 3))	layerflags[i] = 3;
						else if  ((rb==0) && (nrb==1) && (atomflag[i] == OPF_RINGAF))	layerflags[i] = 4;
				   		else if ((rb>1) && (nrb==0) && (atomflag[i]==OPF_RINGAF))		layerflags[i] = OPF_RINGSETCAF; //High priority atoms...
				        else if ((rb==1) && (nrb==0) && (atomflag[i]==OPF_RINGAF))
						{
							// For a ring atom with one ring bond to placed atoms: flag 7 if it
							// lies in ringToBuild and no neighbour holds 7. Flag 8 if it lies in
							// that ring, no neighbour holds 8, and it is SP2 with an SP2 ring
							// neighbour or non-SP2 with a placed SP2 neighbour. Otherwise flag 6
							// if no neighbour holds 6, and failing all of these it stays at 1.
							boolean rtba = false;
							if (ringToBuild != -1)
							{
								for (int j=0;j<mol.atomToRing[i].length;j++)
									if (mol.atomToRing[i][j] == ringToBuild) {rtba = true; break;}
							}
							if ((rtba) && (l7b==0) ) layerflags[i] = 7;
							if ((rtba) && (l8b==0) )
							{
								if (mol.isHybSP2(i))
								{
									for (int j=0;j<mol.ctab[i].length;j++)
									{
									   	int nn = mol.ctab[i][j];
									   	if ( (atomflag[nn] == OPF_RINGAF) && (mol.isHybSP2(nn))) layerflags[i] = 8;
								   	}
								}
								else
								{
									for (int j=0;j<mol.ctab[i].length;j++)
									{
								   	int nn = mol.ctab[i][j];
								   		if ((atomToStep[nn] != -1) && (mol.isHybSP2(nn))) layerflags[i] = 8;
							   		}
								}
							}
							if ((layerflags[i] != 7) && (layerflags[i] != 8) && (l6b==0)) 	//cannot have 2 ring atoms in a layer !!!! (order 2 ring interc....)
								layerflags[i] = 6;
						}
						// Parity priority 9 overrides every flag except 5, and a higher-order
						// parity neighbour forces 10 over everything.
						if ((hasSPN2L) && (layerflags[i]!=OPF_RINGSETCAF)) layerflags[i] = 9; //Parity centers gives priority, cannot be combined with RINGSET CENTROID flag
						if (hasHOPN)
						{
							hopLayer.set(i);
							layerflags[i] = 10;
						}
			    		// maxflag tracks the largest flag, except that 5 wins as soon as it
			    		// appears and then stays. Example: flags 3, 5, 9 in index order give 3,
			    		// then 5, and 9 no longer replaces it.
			    		if (((layerflags[i] > maxflag) && (maxflag!=OPF_RINGSETCAF)) || (layerflags[i] == OPF_RINGSETCAF)) maxflag = layerflags[i];
						if ((layerflags[i] == OPF_CHAINAF) && ((rb+l6b)<=1)) 	System.err.println("WARNING: Consistency error in generateLayeredSimpleSequence()");
			    }
					if (doDebug)
					{
						debug.Trow();
						debug.TprintBC(""+i);
						debug.Tprint(""+rb);
						debug.Tprint(""+nrb);
						debug.Tprint(""+l6b);
						debug.Tprint(""+l7b);
						debug.Tprint(""+l8b);
						debug.Tprint(""+layerflags[i]);
						debug.Tprint(""+ringToBuild);
						debug.Tprint(""+s);
						debug.Tprint(""+hasSPN2L);
					}
				}
		}
			if (doDebug) debug.Tstop();
			if (maxflag == OPF_CHAINAF) System.err.println("WARNING: Consistency error in generateLayeredSimpleSequence()");
			//Select layer atoms
			if ((maxflag == OPF_RINGSETCAF) && (ringToBuild != -1))
		{
			//Solve the ring centroid case from two or more origins...
				int rtbc = -1;
				// Keeps only the highest-index 5-flagged atom lying in ringToBuild, since the
				// break leaves only the inner loop; if no such atom exists, all flags stay.
				for (int i=0;i<mol.a;i++)
				{
					if (layerflags[i] == OPF_RINGSETCAF)
			    	{
			    		for (int j=0;j<mol.atomToRing[i].length;j++)
				    		if (mol.atomToRing[i][j] == ringToBuild)
				    		{
					    		rtbc = i;
					    		break;
				    		}
			   		}
				}
				if (rtbc != -1)
				{
					for (int i=0;i<mol.a;i++)
				    	if (i != rtbc) layerflags[i] = 0;
				}

			}
			//Chain selection...
			if (maxflag == OPF_RINGAF)
			{
				//find the lowest positioned chain endpoint....
				int mincp = 10;
				// Value 2 here is the single-bond chain flag. Only the atoms with the lowest chain
				// rank keep it, so ordinary chain atoms precede endpoints and hydrogens; e.g.
				// ranks 0, 1, 2 keep only the rank-0 atom.
				for (int i=0;i<layerflags.length;i++)
				{
					if ((layerflags[i] == OPF_RINGAF) && (chainparam[i] < mincp)) mincp = chainparam[i];
				}
				for (int i=0;i<layerflags.length;i++)
				{
					//...and select them...
					if ((layerflags[i] == OPF_RINGAF) && (chainparam[i] > mincp)) layerflags[i] = 0;
				}
			}
			boolean onlyOne = false;
			// For flags 1, 4, 5 and 9, just the lowest-index atom with that flag is placed in this
			// layer; for other flags all such atoms are placed.
			if ((maxflag == OPF_CHAINAF) || (maxflag == OPF_IRBBAF) || (maxflag == 9) || (maxflag==OPF_RINGSETCAF)) onlyOne = true;
			// ringToBuild carries over to the next layer only when this layer was won by flag 7 or
			// 8.
			if ((maxflag != 7) && (maxflag != 8) && (ringToBuild != -1))
			{
				ringToBuild = -1;	//disable ringToBuild --- if more zero or one high layer weight atoms
				if (doDebug) debug.println("<B>Disable ringToBuild</B>");
			}

			if (doDebug)
			{
				debug.println("Max flag: "+maxflag);
				debug.println("OnlyOne: "+onlyOne);
				debug.println("Layerflags: (1: undefined/2: chain/3:irbb/4:rscenter/5:rc/6:rspan/7:rtbuildspan/8:SP2rtbspan/9:parity ligand/10:higher oredr parity ligand)");
				debug.printVector(layerflags);
			}
			//Place best layers
			if (go)
			{
				if (doDebug) debug.println("Place atoms");
				// A new layer number is opened only when a candidate was found.
				layers++;
				boolean higherOrderParityCase = (maxflag==10);
				if (higherOrderParityCase)
				{
					//Place higher order parity centers...
					if (doDebug) debug.printB("HOP ligand sequencing");
					// hopCenters are the placed higher-order centres and layerAtoms their unplaced
					// neighbours in this layer; pHopL gathers the centres' placed neighbours for
					// debug output.
					int[] hopCenters	 =  U.collectSets(hopCentral);
					int[] layerAtoms	 =  U.collectSets(hopLayer);
					BitSet pHopL 			 = new BitSet(mol.a);
					for (int i=0;i<hopCenters.length;i++)
					{
						int ci = hopCenters[i];
						for (int j=0;j<mol.ctab[ci].length;j++)
						{
							if (atomToStep[mol.ctab[ci][j]] != -1) pHopL.set(mol.ctab[ci][j]);
						}
					}
					int[] placedHopL = 	  U.collectSets(pHopL);
					if (doDebug)
					{
						debug.println("HOP centers");
						debug.printVector(hopCenters);
						debug.println("HOP layer");
						debug.printVector(layerAtoms);
						debug.println("placed HOP ligands");
						debug.printVector(placedHopL);
					}

					//OPPOSITES STUFF
					int[][] layerOpposite = new int[layerAtoms.length][];

					for (int i=0;i<layerAtoms.length;i++)
					{
						BitSet tmp = new BitSet(mol.a);
						int la = layerAtoms[i];
						for (int j=0;j<hopCenters.length;j++)
						{
							int hc = hopCenters[j];
							if (mol.bonds[la][hc] != -1)
							{
								// For each layer atom, the opposites are the other neighbours of
								// each bonded centre whose getSSpInfo value shares a bit with the
								// layer atom's value under getSSp1DMask.
								int lssp = mol.getSSpInfo(hc,la);
								for (int k=0;k<mol.ctab[hc].length;k++)
								{
									int n = mol.ctab[hc][k];
									if (n != la)
									{
										int nssp = mol.getSSpInfo(hc,n);
										if ((nssp & lssp & mol.getSSp1DMask()) != 0) tmp.set(n);
									}
								}
							}
						}

						layerOpposite[i] = U.collectSets(tmp);

					}
					if (doDebug)
					{
						debug.println("Opposites list");
						debug.Tstart();
						debug.Trow();
						debug.TprintBC("#");
						debug.TprintBC("layer a.");
						debug.TprintBC("Opposites");
						for (int i=0;i<layerOpposite.length;i++)
						{
							debug.Trow();
							debug.TprintBC(""+i);
							debug.TprintC(""+layerAtoms[i]);
							String os = "";
							for (int j=0;j<layerOpposite[i].length;j++)
								os += layerOpposite[i][j]+" ";
							debug.Tprint(os);
						}
						debug.Tstop();
					}
					//Find the final HOP ligand placing sequence for this layer...

					BitSet alreadyPlaced = new BitSet(layerAtoms.length);
					// Makes one pick per layer atom, each taking the best still-unplaced layer
					// atom, so all of them end up placed in priority order.
					for (int i=0;i<layerAtoms.length;i++) //final #layerAtoms HOP ligand selection
					{
						int blac = -1;
						int bpoc = mol.a + 1;
						boolean blacRingclosing = false;
						boolean bestL10R = false;
						for (int j=0;j<layerAtoms.length;j++)
						{
							if (atomToStep[layerAtoms[j]] == -1)
							{
								int poc = 0; //number of placed opposite ligands
								for (int k=0;k<layerOpposite[j].length;k++)
								{
								    if (atomToStep[layerOpposite[j][k]] != -1) poc++;
								}
								boolean L10R = false;
								if ((maxflag==10) && (atomflag[layerAtoms[j]] == OPF_RINGAF))
								{
									L10R = true;
								}
								boolean ringclosing = false;
								int cla = layerAtoms[j];
								int n = 0;
								for (int k=0;k<mol.ctab[cla].length;k++)
								{
									if (atomToStep[mol.ctab[cla][k]] != -1) n++;
								}
								if (n>1) ringclosing = true;
								//Determine which ligand has higher prio.
								boolean update = false;
								// The first candidate is taken. A ring atom replaces a non-ring
								// best, and at equal ring status fewer placed opposites win. A
								// ring-closing candidate (two or more placed neighbours) replaces
								// a non-closing best, and a non-closing candidate never replaces a
								// closing best, overriding the earlier rules.
								if (blac == -1) update = true;
								if ((L10R) && (!bestL10R)) update = true;
								if ((L10R == bestL10R) && (poc < bpoc)) update = true;
								if ((!update) && (!blacRingclosing) && (ringclosing)) update = true;
								if ((update) && (blacRingclosing) && (!ringclosing)) update = false;
								if (update)
								{
									blac = layerAtoms[j];
							    	bpoc = poc;
									bestL10R = L10R;
									blacRingclosing = ringclosing;
								}
							}
						}
						// With no unplaced layer atom left, the method returns before any command
						// is built.
						if (blac == -1)
						{
							System.err.println("Consistency error in sequencing. ");
							return;
						}
						else
						{
							if (layerflags[blac] == 10)
							{
								stepToAtomClassification[step] = maxflag;
								stepToAtom[step] = blac;
								atomToStep[stepToAtom[step]] = step;
								layerno[stepToAtom[step]] = layers;
								// Command k adds the atom of step k+1, so the bits go to command
								// step-1; e.g. the atom at step 5 is added by command 4. The last
								// pick of the layer also gets the final bit.
								OP_Desc[step-1] |= OPD_HOPLAYERA;
								if (i == layerAtoms.length-1) OP_Desc[step-1] |= OPD_HOPLAYERFINAL;
								if (doDebug) debug.println("<B>Step:</B> "+step+" <B>Atom:</B> "+stepToAtom[step]);
								step++;
							}

						}
					}
				}
				else
				{
					//Place non hop layers...
					for (int i=0;i<mol.a;i++)
					{
						// Places atoms in index order and records the layer's winning flag for the
						// later flag mapping.
						if (layerflags[i] == maxflag)
				    	{
				    		stepToAtomClassification[step] = maxflag;
				    		stepToAtom[step] = i;
				    		atomToStep[stepToAtom[step]] = step;
				    		layerno[stepToAtom[step]] = layers;
				    		if (doDebug) debug.println("<B>Step:</B> "+step+" <B>Atom:</B> "+stepToAtom[step]);
				    		step++;
				    		if (onlyOne)
				    		{
				    			if (doDebug) debug.println("One atom placed, exiting.");
				    			break;
				   			}
						}
					}
				}
				if (doDebug)
				{
					String[] sel = new String[2];
					sel[0] = null;
					sel[1] = null;
					for (int i=0;i<mol.a;i++)
					{
						if (layerno[i] == layers)
						{
							if (sel[0] == null) sel[0] = ""+i;
							else sel[0] += "," + i;
						}
						if (atomToStep[i] != -1)
						{
							if (sel[1] == null) sel[1] = ""+i;
							else sel[1] += "," + i;
						}
					}
					m.placeApplets("Show layer "+layers,sel);
				}
			}
		}
		if (doDebug)
		{
			debug.printHR();
			debug.printBC("Placement sequence done.");
			debug.Tstart();
			debug.Trow();
			debug.TprintBC(mol.a+1,"States");
			debug.Trow();
			debug.TprintBC("Number:");
			for (int i=0;i<mol.a;i++)
			{
				debug.Tprint(""+i);
			}
			debug.Trow();
			debug.TprintBC("Atomflag:");
			for (int i=0;i<mol.a;i++)
			{
				debug.Tprint(""+atomflag[i]);
			}
			debug.Trow();
			debug.TprintBC("Layerno:");
			for (int i=0;i<mol.a;i++)
			{
				debug.Tprint(""+layerno[i]);
			}
			debug.Trow();
			debug.TprintBC("AtomToStep:");
			for (int i=0;i<mol.a;i++)
			{
				debug.Tprint(""+atomToStep[i]);
			}
			debug.Trow();
			debug.TprintBC("StepToAtom:");
			for (int i=0;i<mol.a;i++)
			{
				debug.Tprint(""+stepToAtom[i]);
			}
			debug.Tstop();
		}
		if (doDebug)
		{
			// Selection j lists the atoms of layers 1 to j+1, showing the cumulative growth.
			String[] sel = new String[layers];
			for (int j=0;j<layers;j++)
			{
				sel[j] = null;
				for (int i=0;i<mol.a;i++)
				{
					if (layerno[i] <= j+1)
					{
						if (sel[j] == null) sel[j] = ""+i;
						else sel[j] += "," +i;
					}
				}
			}
			m.placeApplets("Show final layers",sel);
		}
		//Build sequence
		if (doDebug) debug.println("Build sequence");
		int at1;
		int at2;
		int cmdp=0;
		// Resets the link arrays before building; the plan arrays stay in use.
		ATOM_Ref		= new int[mol.a];
		for (int i=0;i<cmds;i++)
		{
		    setNo[i] 		= 0;
		    FW_Ref[i] 		= -1;
		    ATOM_Ref[i] = 0;
		}

		// Command 0 joins the atoms of steps 0 and 1 and carries no flag, so OP_Flags[0] stays 0.
		at1 = stepToAtom[0];
		at2 = stepToAtom[1];
		OP_Type[cmdp]   = OP_ATOM_ATOM;
		OP1_Ref[cmdp]   = at1;
		ATOM_Ref[at1] 	= cmdp;
		OP2_Ref[cmdp]   = at2;
		ATOM_Ref[at2] 	= cmdp;
		setNo[cmdp]		= 2;
		cmdp++;

		// Each later command k fuses the atom of step k+1 onto command k-1's fragment, giving a
		// linear chain. Example: 4 atoms give commands of sizes 2, 3, 4 with FW_Ref 1, 2, -1.
		while (cmdp < cmds)
		{
		    at1 = stepToAtom[cmdp+1];
			// Default flag: classifications 2 to 8 remap it below, while 0 and 1 keep it.
			OP_Flags[cmdp] = OPF_CHAINAF;
			//Map the layer classification of the step to the operation flag
			switch (stepToAtomClassification[cmdp+1])
			{
				case 2: OP_Flags[cmdp] = OPF_CHAINAF; break;
				case 3: OP_Flags[cmdp] = OPF_IRBBAF; break;
				case 4: OP_Flags[cmdp] = OPF_RINGSETCAF; break;
				case 5: OP_Flags[cmdp] = OPF_RINGCAF; break;
				case 6:
				case 7:
				case 8: OP_Flags[cmdp] = OPF_RINGAF; break;
				case 9: //Parity ligand
				// For parity ligands the atom class gives a first flag, but any neighbour with a
				// planned step turns it into the ring-close flag; atomToStep covers the whole plan
				// here, not only earlier steps.
				case 10: //PParity lidgand Layer by layer sequencing
						//OP_FLAGS... AND SOLVE IT WITH WEIGHTING: (*) * 1/2/3
						switch (atomflag[at1])
						{
							case 2: OP_Flags[cmdp] = OPF_RINGAF; break;
							case 3: OP_Flags[cmdp] = OPF_IRBBAF; break;
						}
					//Check for live bonds...
						int livebondct = 0;
						for (int i=0;i<mol.ctab[at1].length;i++)
						{
							if (atomToStep[mol.ctab[at1][i]] >= 0) livebondct++;
						}
						if (livebondct == 0) System.err.println("Consistency error: No bonded atom in sequence");
						else if ((livebondct > 0) && (OP_Flags[cmdp] != OPF_RINGCAF)) OP_Flags[cmdp] = OPF_RINGCAF; //Must be bonded for parity ligands
						// The flag takes the previous command's flag when it is chain, when it is
						// backbone after a non-chain command, or when it is ring after a command
						// that is neither chain nor backbone. A ring-close flag meets none of
						// these tests and stays. pre is 0 only for command 1, whose predecessor is
						// command 0.
						int pre = OP_Flags[cmdp-1];
						int act = OP_Flags[cmdp];
						if (pre != 0)
						{
							//Shift to higher order COMPATIBLE opflag
							if ((act == OPF_CHAINAF) ||
								((act == OPF_IRBBAF) &&
									((pre != OPF_CHAINAF))) ||
								((act == OPF_RINGAF) &&
									pre != OPF_CHAINAF) &&
									(pre != OPF_IRBBAF))
							{
								OP_Flags[cmdp] = pre;
							}

						}
						break;
			}
	    	OP_Type[cmdp] 	= OP_ATOM_FUSED;
	    	OP1_Ref[cmdp]   = at1;
	    	ATOM_Ref[at1] 	= cmdp;
	    	// Operand 2 is the previous command, whose forward link now points here.
	    	OP2_Ref[cmdp]   = cmdp-1;
	    	FW_Ref[cmdp-1] 	= cmdp;
		    setNo[cmdp] 	= setNo[cmdp-1] + 1;
		    cmdp++;
		}
		if (doDebug2) debug.decLevel();
	}
}

/**
 * Prints the fragment tree below rootcmd as indented text: a header with size, forward link and
 * atom list, then operand 1 and operand 2, recursing into fragment operands with a longer prefix.
 * The operand 1 branch keeps a vertical bar so the lines under it stay connected.
 */
public void printoutRecursion(debugPrintout debug, String prefix, int rootcmd)
{
	debug.print("<B>[cmd: "+rootcmd+"] atoms: "+setNo[rootcmd]+" fwd ref: "+FW_Ref[rootcmd]+"</B> Atom list: ");
	int[] list	= getAtomsForCommand(rootcmd);
	for (int i=0;i<list.length;i++) debug.print(list[i]+" ");
	debug.print("<BR>");
	debug.print(prefix+"......|<BR>");
    if (getOp1Type(rootcmd) == OP_ATOM) debug.print(prefix+"......+-[ATOM] id: "+OP1_Ref[rootcmd]+"<BR>");
    if (getOp1Type(rootcmd) == OP_FUSED)
    {
        debug.print(prefix+"......+-");
         printoutRecursion(debug,prefix+"......|",OP1_Ref[rootcmd]);
    }
    debug.print(prefix+"......|<BR>");
    if (getOp2Type(rootcmd) == OP_ATOM) debug.print(prefix+"......+-[ATOM] id: "+OP2_Ref[rootcmd]+"<BR>");
    if (getOp2Type(rootcmd) == OP_FUSED)
    {
        debug.print(prefix+"......+-");
         printoutRecursion(debug,prefix+".......",OP2_Ref[rootcmd]);
    }
}

/**
 * Prints an HTML table of all commands with operand kinds (A atom, F fragment), references,
 * forward link, size, and named flags and descriptor bits, followed by ATOM_Ref and the glue tree.
 */
public void printout(debugPrintout debug)
{
	debug.println("Reference sequence:");

	debug.print("<TABLE BORDER=1><TR><TD ROWSPAN = 2 >#</TD><TD COLSPAN=2><CENTER><B>OP1</B></CENTER></TD><TD COLSPAN=2><CENTER><B>OP2</B></CENTER></TD><TD COLSPAN=2><CENTER><B>INFO</B></CENTER></TD><TD ROWSPAN = 2>StepFlag</TD><TD ROWSPAN = 2>StepDesc</TD></TR>");
	debug.print("<TR><TD>Type</TD><TD>Ref</TD><TD>Type</TD><TD>Ref</TD><TD>FW_REF</TD><TD>Atoms</TD></TR>");
    for (int i=0;i<cmds;i++)
    {
		String opfs = "";
		switch (OP_Flags[i])
		{
			case OPF_CHAINAF: opfs = "CHAIN atom fuse to fragment"; break;
			case OPF_RINGAF:  opfs = "RING atom fuse to fragment"; break;
			case OPF_RINGCAF: opfs = "RING CLOSE atom fuse to fragment"; break;
			case OPF_IRBBAF:  opfs = "INTER RING BACKBONE atom fuse to fragment"; break;
			case OPF_RINGSETCAF:  opfs = "RINGSET CENTER atom fuse to fragment"; break;
		}
		String opdesc = "";
		if ((OP_Desc[i] &  OPD_HOPLAYERA) != 0) opdesc += "HOP layer atom; ";
		if ((OP_Desc[i] &  OPD_HOPLAYERFINAL) != 0) opdesc += "HOP layer final; ";
        debug.print("<TR><TD>"+i+"</TD><TD>");
        if (getOp1Type(i) == OP_ATOM) debug.print("A");
        if (getOp1Type(i) == OP_FUSED) debug.print("F");
        debug.print("</TD><TD>"+OP1_Ref[i]+"</TD><TD>");
        if (getOp2Type(i) == OP_ATOM) debug.print("A");
        if (getOp2Type(i) == OP_FUSED) debug.print("F");
        debug.print("</TD><TD>"+OP2_Ref[i]+"</TD><TD>"+FW_Ref[i]+"</TD><TD>"+setNo[i]+"</TD>"
        	+"<TD>"+OP_Flags[i]+" ("+opfs+")</TD>"
        	+"<TD>"+OP_Desc[i]+" ("+opdesc+")</TD>"
        	+"</TR>");
    }
    debug.print("</TABLE>");

	debug.println("Atom references:");
	debug.printVector(ATOM_Ref);
	debug.println("Glue tree:");
    debug.print("<TT>");
	// Every generator adds its last fusion at the last index, so the tree is printed from there.
	printoutRecursion(debug,"&nbsp;", cmds-1);
	debug.print("</TT>");
}
}
