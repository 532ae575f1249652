/*
 * Converts a CDX object tree into a Molecule, usually an RgMolecule that may hold a reaction root
 * and R-group definitions. readMol sets the coordinate scale, reads the font and colour tables,
 * then hands each page to processPage. processPage walks the page twice: the first pass records
 * alternative-group bounding boxes and reaction steps, and the second creates atoms, bonds, text,
 * arrows and groups. The shared id map links CDX object IDs to the MolAtom or MolBond built for
 * them, so bonds, attachments, brackets and atom maps can only resolve objects created before
 * them. Bracketed groups are only collected during the walk and become Sgroups at the end of
 * readMol, smallest first.
 */
package beldetia.marvin.io.formats.cdx;

import beldetia.formats.MolFormatException;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.MDocument;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.util.IntVector;

import java.awt.Color;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/** The Class CDXObjectReader.
 *  Creates Molecule objects (or Molecule class inherited)
 *  from CDX object trees.
 */
public class CDXObjectReader implements CDXConstants
{        
	/**
	 * Maps an alternative-group object ID to the string "name left top right bottom": the name
	 * comes from its text child and the box is in raw CDX units. isRgroup and the anonymous-group
	 * branch of processNode split this string on spaces to read it back.
	 */
	HashMap alternativeGroups = new HashMap();
    /** The reactants. */
    int[] reactants = null;
    
    /** The products. */
    int[] products = null;
    
    /** The atom map r. */
    int[] atomMapR = null;
    
    /** The atom map p. */
    int[] atomMapP = null;
	/**
	 * Counts reaction steps that carried a reactant list; processStep throws once a second such
	 * step arrives, so at most one step is read.
	 */
	int stepNum = 0;
	/**
	 * Number of bracketed groups collected so far. sgANum and bracketedGroup are parallel arrays
	 * indexed up to it: the count of bracketed object IDs and the CDX object of each group.
	 */
	int sgNumber = 0;
	int[] sgANum = new int[100];
	CDXObject[] bracketedGroup = new CDXObject[100];
	/**
	 * CDX object ID string to created object: a MolAtom for ordinary nodes, superatoms and
	 * multicenter central atoms, and a MolBond for bonds. An external connection point is mapped
	 * to the atom at the far end of its bond, so several IDs can share one atom.
	 */
	HashMap id = new HashMap();

    /**
     * Set in readMol to 1.54 divided by the document bond length, so a bond of that length becomes
     * 1.54 units; with the default 1966080, one CDX unit scales to about 7.83e-7.
     */
    double cdxUnitsToMarvin;
	/**
	 * Read from the root LineWidth property; only used to size arrow heads.
	 */
	int lineWidth = 0;
    /**
     * Receives the toString() of each object visited, in visit order.
     */
    StringBuffer sb = new StringBuffer();
    boolean cleanFrags = false; // arrange components after reading anonymous alternative groups
	/**
	 * Colour table from the root "colors" property; processText indexes it with a style run's
	 * colour id.
	 */
	Color[] color = null;

	/**
	 * Font objects keyed by their ID, filled in readMol before any page is read; processText takes
	 * the font name from here.
	 */
	private HashMap fonts = new HashMap();

    /**
     * Callers negate y values before scaling, which flips the vertical axis of CDX coordinates.
     */
    private double addCoord(double d)
    {
        return d * cdxUnitsToMarvin;
    }

    /**
     * Creates one MolBond from a bond object, sets its type and stereo/query flags, and registers
     * it in id under the bond's own ID.
     */
    private void processBond(CDXObject bond,Molecule mol) throws MolFormatException
    {
		sb.append(bond.toString());
        // B and E hold the IDs of the end nodes, so both nodes must already be in id; an end that
        // is missing makes the method return without adding a bond.
        Object o1 = id.get(bond.getProperty("B"));
        Object o2 = id.get(bond.getProperty("E"));
		if(o1 == null) return;
		if(o2 == null) return;
		// Two ends resolving to the same object, such as a connection point mapped onto its own
		// neighbour, would make a loop bond, so it is dropped.
		if(o1 == o2) return;
		MolAtom ma1 = null, ma2=null;
		if( o1 instanceof MolAtom ) ma1 = (MolAtom)o1;
		if( o2 instanceof MolAtom ) ma2 = (MolAtom)o2;
        MolBond mb = new MolBond(ma1, ma2);
        

		// bond order 
        if(bond.hasProp("Order"))
        {
			// Order is either one number or several space-separated ones; parsing failures fall
			// through to the named kinds in the catch block.
			String tmp = (String)bond.getProperty("Order");
			try { 
				// A single value is used as is; several values are summed and multiplied by 10,
				// e.g. "1 2" gives 3 then 30, and "1 0.5" gives 1.5 then 15.
				String ordarr[] = tmp.split(" ");
				int o; 
				double order=0;
				if(ordarr.length == 1 ) order = Double.parseDouble(tmp);
				else {
					for(int i=0;i<ordarr.length;i++)
						order += Double.parseDouble(ordarr[i]);
					order *= 10;
				}
				o = (int)order;
				// A value that is still fractional is multiplied by 10 once more: "1.5" gives 15,
				// "2.5" gives 25 and "3.5" gives 35, while "1.25" gives 12 and lands in the
				// default case.
				if(o != order) {
					order*=10;
					o = (int)order;
				}
            	// Whole orders 1 to 3 keep their type; 15 becomes type 4, or type 5 when Display2
            	// is Dash and Display is not; 25 maps to 6, 30 to 5, 35 to 7, and anything else to
            	// 0.
            	switch(o)
	            {
		            case 1: case 2: case 3:
        	            mb.setType(o);
                	    break;
	                case 15:
						mb.setType(4);
						if(bond.hasProp("Display2") &&
						   bond.getProperty("Display2").equals("Dash")) {
							String d1 = (String) bond.getProperty("Display");
							if(d1 == null || !d1.equals("Dash"))
								mb.setType(5);
						}
					break;
				case 25:
                    	mb.setType(6);
					break;
                	case 30:
	                    mb.setType(5);
        	            break;
                	case 35:
	                    mb.setType(7);
        	            break;
				default:
					mb.setType(0);
            	}// switch bond type
			}
			catch(NumberFormatException e) {
				// The four named kinds all become type 9; any other text becomes type 0. A bond
				// with no Order property is a single bond.
				if(tmp.equals("dative")) 		mb.setType(9);
				else if(tmp.equals("ionic")) 		mb.setType(9);
				else if(tmp.equals("hydrogen")) mb.setType(9);
				else if(tmp.equals("threecentre")) mb.setType(9);
				else mb.setType(0);
			}
		}// if Order
		else mb.setType(1);

		// bond display, wedge
		if(mb.getType() == 1 && bond.hasProp("Display"))
		{
			// Display is only read for single bonds. The Begin variants set the flag as given; the
			// End variants set the same flag and then call swap() on the bond. Dot turns the bond
			// into type 0.
			String dispType = (String)bond.getProperty("Display");
			if(dispType.equals("WedgeBegin") ||
			   dispType.indexOf("Hollow")> -1) 
				mb.setFlags(MolBond.UP, MolBond.STEREO1_MASK);
			else if(dispType.equals("WedgeEnd"))
			{
				mb.setFlags(MolBond.UP, MolBond.STEREO1_MASK);
				mb.swap();
			}
			else if(dispType.equals("Bold")) 
				mb.setFlags(MolBond.UP, MolBond.STEREO1_MASK);
			else if(dispType.equals("WedgedHashBegin"))
				mb.setFlags(MolBond.DOWN, MolBond.STEREO1_MASK);
			else if(dispType.equals("WedgedHashEnd"))
			{
				mb.setFlags(MolBond.DOWN, MolBond.STEREO1_MASK);
				mb.swap();
			}
			else if(dispType.equals("Hash") || dispType.equals("Dash"))
				mb.setFlags(MolBond.DOWN, MolBond.STEREO1_MASK);
			else if(dispType.equals("Wavy"))
				mb.setFlags(MolBond.WAVY, MolBond.STEREO1_MASK);
			else if(dispType.equals("Dot"))
				mb.setType(0);
		}
		else if(mb.getType()==2 && bond.hasProp("Display"))
		{
			// For double bonds only Wavy is read, setting the value 192 within the CTU mask.
			String dispType = (String)bond.getProperty("Display");
			if(dispType.equals("Wavy"))
				mb.setFlags(192, StereoConstants.CTUMASK);
		}

//-- properties (topology, rxn participation, cis/trans) --//
		if(bond.hasProp("Topology"))
		{
			// Chain and Ring are matched case-insensitively; RingOrChain and other values leave
			// the topology flags unset.
			String top = (String)bond.getProperty("Topology");
			if(top.equalsIgnoreCase("Chain"))
				mb.setFlags(MolBond.TOPOLOGY_CHAIN, MolBond.TOPOLOGY_MASK);
			else if(top.equalsIgnoreCase("Ring"))
				mb.setFlags(MolBond.TOPOLOGY_RING, MolBond.TOPOLOGY_MASK);
			else if(top.equalsIgnoreCase("RingOrChain"))
			{
			}
		}
		if(bond.hasProp("RxnParticipation"))
		{
			// Unlisted values leave the reacting-centre flags unset.
			String rxn = (String)bond.getProperty("RxnParticipation");
			if(rxn.equals("ReactionCenter"))
				mb.setFlags(MolBond.RC_REACTING_CENTER, MolBond.REACTING_CENTER_MASK);
			else if(rxn.equals("MakeOrBreak"))
				mb.setFlags(MolBond.RC_MAKE_OR_BREAK, MolBond.REACTING_CENTER_MASK);
			else if(rxn.equals("ChangeType"))
				mb.setFlags(MolBond.RC_CHANGE, MolBond.REACTING_CENTER_MASK);
			else if(rxn.equals("MakeAndChange"))
				mb.setFlags(MolBond.RC_MAKE_AND_CHANGE, MolBond.REACTING_CENTER_MASK);
			else if(rxn.equals("NotReactionCenter"))
				mb.setFlags(MolBond.RC_NOT_CENTER, MolBond.REACTING_CENTER_MASK);
			else if(rxn.equals("NoChange"))
				mb.setFlags(MolBond.RC_NOT_MODIFIED, MolBond.REACTING_CENTER_MASK);
			else if(rxn.equals("Unmapped"))
				mb.setFlags(MolBond.RC_UNMAPPED, MolBond.REACTING_CENTER_MASK);

			// BS is only examined inside the RxnParticipation branch, so it has an effect only
			// when that property is also present. Z and E write different values under mask 512; N
			// changes nothing.
			if(bond.hasProp("BS"))
			{
				String bs = (String)bond.getProperty("BS");
				if(bs.equals("Z"))
	    	            mb.setFlags(128, 512);
				else if(bs.equals("E"))
				    mb.setFlags(64, 512);
				else if(bs.equals("N"))
					{}
			}
		} // if reaction participation
        // The bond's ID is registered so that crossing-bond references in bracketed groups
        // (BondID) can find it later.
        id.put(bond.ID(), mb);
        mol.add(mb);
    }

    /**
     * Only Line graphics create objects; Bracket, Rectangle, Arc and every other graphic type are
     * passed over.
     */
    private void processGraphic(CDXObject grap, Molecule molecule)
    {
        sb.append(grap.toString());
        String tmp;
        RgMolecule rg = null;
        RxnMolecule mol = null;
        MDocument mdoc = null;
        if(molecule instanceof RgMolecule) {
            rg = (RgMolecule) molecule;
            // When given an RgMolecule, its root is cast to RxnMolecule, so that root must already
            // be one; processStep replaces a plain root with an RxnMolecule.
            mol = (RxnMolecule) rg.getRoot();
            mdoc = mol.getDocument();
        }
        else if(molecule instanceof RxnMolecule)
        {
            mol = (RxnMolecule)molecule;
            mdoc = mol.getDocument();
        }
        else mdoc = molecule.getDocument();

        String grType = (String)grap.getProperty("GraphicType");
        if(grType == null) grType = "Undefined";

        if(grType.equals("Line"))
        {
            // BoundingBox holds "x1 y1 x2 y2"; the first pair becomes the end point and the second
            // the start, both with y negated and scaled.
            tmp = (String)grap.getProperty("BoundingBox");
            String[] tarr = tmp.split(" ");
            MPoint end   = new MPoint(addCoord(Double.parseDouble(tarr[0])),
                                    addCoord(-Double.parseDouble(tarr[1])));
            MPoint begin = new MPoint(addCoord(Double.parseDouble(tarr[2])),
                                    addCoord(-Double.parseDouble(tarr[3])));
            MPolyline line = new MPolyline(begin,end);
            // With no ArrowType, or with NoHead, only the polyline goes into the document; an
            // ArrowType outside the four handled groups adds nothing.
            MRArrow arrow = new MRArrow(begin,end);

            // Arrow type
            if( ( tmp = (String)grap.getProperty("ArrowType") )!=null && 
            		!tmp.equals("NoHead"))
            {
                if(tmp.equals("FullHead") || tmp.equals("HalfHead") ||
                            tmp.equals("Hollow"))
                {
                    // Head width defaults to ten line widths; with HeadSize it is
                    // lineWidth*HeadSize/100 in CDX units, e.g. lineWidth 2 and HeadSize 300 give
                    // 6 units before scaling. The head length is fixed at 0.8.
                    arrow.setType(0);
                    tmp = (String)grap.getProperty("HeadSize");
                    if(tmp == null) {
	                    arrow.setArrowWidth(1, addCoord(lineWidth*10));
        	            arrow.setArrowLength(1,0.8);
                    } else {
	                    arrow.setArrowWidth(1, 
				    		addCoord(lineWidth*Double.parseDouble(tmp)/100));
        	            arrow.setArrowLength(1,0.8);
                    }
                    // The arrow goes to the reaction molecule when there is one; otherwise the
                    // plain line is added to the document.
                    if(mol != null) mol.setReactionArrow(arrow); else mdoc.addObject(line);
                }
                else if(tmp.equals("Resonance"))
                {
                    // Same sizing and placement as the FullHead group, with arrow type 1.
                    arrow.setType(1);
                    tmp = (String)grap.getProperty("HeadSize");
                    if(tmp == null) {
	                    arrow.setArrowWidth(1, addCoord(lineWidth*10));
        	            arrow.setArrowLength(1,0.8);
                    } else {
	                    arrow.setArrowWidth(1, addCoord(lineWidth*
							Double.parseDouble(tmp)/100));
        	            arrow.setArrowLength(1,0.8);
                    }
                    if(mol != null) mol.setReactionArrow(arrow); else mdoc.addObject(line);
                }
                else if(tmp.equals("Equilibrium"))
                {
                    // Same sizing and placement, with arrow type 3.
                    arrow.setType(3);
                    tmp = (String)grap.getProperty("HeadSize");
                    if(tmp == null) {
	                    arrow.setArrowWidth(1, addCoord(lineWidth*10));
        	            arrow.setArrowLength(1,0.8);
                    } else {
	                    arrow.setArrowWidth(1, addCoord(lineWidth*
							Double.parseDouble(tmp)/100));
        	            arrow.setArrowLength(1,0.8);
                    }
                    if(mol != null) mol.setReactionArrow(arrow); else mdoc.addObject(line);
                }
                else if(tmp.equals("RetroSynthetic"))
                {
                    // Same sizing and placement, with arrow type 2.
                    arrow.setType(2);
                    tmp = (String)grap.getProperty("HeadSize");
                    if(tmp == null) {
	                    arrow.setArrowWidth(1, addCoord(lineWidth*10));
        	            arrow.setArrowLength(1,0.8);
                    } else {
	                    arrow.setArrowWidth(1, addCoord(lineWidth*
							Double.parseDouble(tmp)/100));
        	            arrow.setArrowLength(1,0.8);
                    }
                    if(mol != null) mol.setReactionArrow(arrow); else mdoc.addObject(line);
                }
            }
            else mdoc.addObject(line);

        }
        else if(grType.equals("Bracket") || grType.equals("Rectangle") ||
                             grType.equals("Arc"))
        {
        }
    }

    /**
     * Dispatches on NodeType, defaulting to Element; each branch builds an atom, a list atom or a
     * group, copies node properties onto it, and records the result in id under the node's ID.
     */
    private void processNode(CDXObject node,Molecule mol) throws MolFormatException
    {
        sb.append(node.toString());
        String type;
        if(node.hasProp("NodeType"))
            type = (String) node.getProperty("NodeType");
	    else type="Element";

        if(type.equals("Element") || type.equals("LinkNode"))
        {
            // Element holds the atomic number as text. LinkNode is read the same way; its
            // repetition limits are set afterwards in processFragment.
            int intTmp = 6; // Element: carbon by default
            if(node.hasProp("Element"))
                intTmp = Integer.parseInt((String)node.Property("Element"));
            MolAtom ma = new MolAtom(intTmp);
            setAtomProperties(node, ma);
            id.put(node.ID(),ma);
            mol.add(ma);
        }
        else if(type.equals("ElementList"))
        {
            String tmp = null;
            if(node.hasProp("ElementList")) {
                tmp = (String)node.getProperty("ElementList");
            }
            // A GenerickList property, or a missing ElementList, makes the whole read fail.
            if(node.hasProp("GenerickList") || tmp==null) {
                throw new MolFormatException("GenerickLists are not supported.");
            }
            else
            {
                boolean notList = false; // the first element is "NOT" for a not-list
				// The list is space-separated atomic numbers, optionally led by "NOT", which
				// selects atom 238 and is itself skipped; otherwise the atom is 110. "NOT 7 8"
				// gives atom 238 with list [7, 8], and a number outside 1 to 109 throws.
				String[] elements = tmp.split(" ");
                MolAtom ma;
                if(elements[0].equals("NOT")) {
                    ma = new MolAtom(238);
                    notList = true;
                } else ma = new MolAtom(110);
                IntVector olist = new IntVector();
                for(int i=0;i<elements.length;i++)
                {
					if(i==0 && notList)
						continue;
					int atno = Integer.parseInt(elements[i]);
    		       	if(atno < 1 || atno > 109)
        		           throw new MolFormatException("unknown element in list");
					olist.add(atno);
				}
				int[] list = olist.toArray();
    			ma.setList(list);
                id.put(node.ID(),ma);
    			setAtomProperties(node, ma);
                mol.add(ma);
            }
        }// if list
        else if(type.equals("ExternalConnectionPoint"))
        {
            // No atom is created here: the node's ID is mapped to the atom at the other end of any
            // sibling bond (type 32773) that names it as B or E. That atom has to be in id
            // already, or null is stored.
            for(CDXObject curr2 = node.Parent().firstChild(); 
					curr2 != null ; curr2 = curr2.Next())
            {
                if(curr2.Type() == 32773)
                    if((curr2.getProperty("B")).equals(node.ID()))
                        id.put(node.ID(),id.get(curr2.getProperty("E")));
                    else if((curr2.getProperty("E")).equals(node.ID()))
                        id.put(node.ID(),id.get(curr2.getProperty("B")));
            }
        }// if external connection point
        else if(type.equals("Unspecified"))
        {
			// The atom is built from the "*" symbol.
			MolAtom ma = new MolAtom(MolAtom.numOf("*"));
    		setAtomProperties(node, ma);
            id.put(node.ID(),ma);
            mol.add(ma);
        }
        else if(type.equals("GenericNickname"))
        {
            // 1. the Q and A specials
            CDXObject text = node.firstChild();
            // The first child is taken as the label text: Q gives atom 113, A gives 112, and
            // anything else gives 117 carrying the text as its alias.
            String pseudoType = (String) text.getProperty("Text");
            MolAtom ma;
            if(pseudoType.equals("Q"))
            {
                ma = new MolAtom(113);
            }
            else if(pseudoType.equals("A"))
            {
                ma = new MolAtom(112);
            }
            else // 2. Others
            {
                ma = new MolAtom(117);
                ma.setAliasstr(pseudoType);
            }

    		setAtomProperties(node, ma);
            id.put(node.ID(),ma);
            mol.add(ma);
        }
        else if(type.equals("Fragment")) // nested fragment
        {
            // A nested fragment becomes a SuperatomSgroup: its subscript is the Text of the first
            // child of type 32774, and its contents come from the first child of type 32771.
            SuperatomSgroup sg = new SuperatomSgroup(mol);
            CDXObject text = node.firstChild();
        	while(text != null && text.Type() != 32774)
            	text = text.Next();
	    String sgt = (String) text.getProperty("Text");
            sg.setSubscript(sgt);
            CDXObject fr = node.firstChild();
	    while(fr != null && fr.Type() != 32771) {
		fr = fr.Next();
	    }
	    // processFragment adds the inner atoms and bonds and registers them in id, which the
	    // lookups below rely on; sm then gathers every node atom of that inner fragment.
	    processFragment(fr, mol);
	    CDXObject curr = fr.firstChild();
	    SelectionMolecule sm = new SelectionMolecule();
	    while(curr != null) {
		if(curr.Type() != 32772 )
		{
		    curr = curr.Next();
		    continue;
		}
			MolAtom ma = (MolAtom) id.get(curr.ID());
	    	sm.add(ma);
		    curr = curr.Next();
	    }
	    // Another superatom group whose superatom lies in this fragment is nested here. A
	    // parentless one becomes a child of sg; one whose parent has more nodes than this fragment
	    // is moved under sg, and sg goes under that old parent, e.g. a 12-node parent and a 5-node
	    // fragment give parent > sg > tsg.
	    int sgc = mol.getSgroupCount();
	    for(int i=0;i<sgc;i++) {
		Sgroup tsg = mol.getSgroup(i);
		if(tsg != sg && tsg instanceof SuperatomSgroup)
		{
			if(sm.contains(((SuperatomSgroup)tsg).getSuperAtom())) // If tsg is nested
			{
	    			if(tsg.getParentSgroup() == null)
	    				sg.addChildSgroup(tsg);
		    		else {
					if(tsg.getParentSgroup().getSgroupGraph().getNodeCount() > sm.getNodeCount()) {
					Sgroup oldParent = tsg.getParentSgroup();
					oldParent.removeChildSgroup(tsg);
					sg.addChildSgroup(tsg);
					oldParent.addChildSgroup(sg);
					}
				}
			}
		}
	    }
		// Every node atom joins sg; among external connection points the first gets attachment 1
		// and each later one attachment 2.
		curr = fr.firstChild();
	    boolean first = true;
	    while(curr != null) {
		if(curr.Type() != 32772 )
		{
		    curr = curr.Next();
		    continue;
		}
			MolAtom ma = (MolAtom) id.get(curr.ID());
		// Superatom atoms to chem
	        mol.setSgroupParent(ma, sg, true);
	    	if(curr.hasProp("NodeType")) {
	    	    String ntype = (String) curr.getProperty("NodeType");
	    	    if(ntype.equals("ExternalConnectionPoint")) {
			if(first) 
			{
		    		ma.setAttach(1, sg);
				first = false;
			}
			else ma.setAttach(2, sg);
	    	    }
	    	}
		    curr = curr.Next();
	    }
    		// The outer node's position and properties go onto the superatom. The group is
    		// contracted and its graph cleaned, and the node ID now resolves to the superatom so
    		// outer bonds attach to it.
    		setAtomProperties(node, sg.getSuperAtom());
			sg.contract(2);
			sg.getSgroupGraph().clean(2, "");
            id.put(node.ID(),sg.getSuperAtom());
        }
        else if(type.equals("MultiAttachment") || type.equals("VariableAttachment"))
        {
    	// Attachments lists IDs of atoms already in id. Each joins one multicenter group, and the
    	// node ID is mapped to the new central atom so the node's bond ends there; an absent list
    	// or an unknown ID throws.
    	MulticenterSgroup sg = new MulticenterSgroup(mol);
	    String attachments = (String) node.getProperty("Attachments");
		if(attachments == null) throw new MolFormatException("Missing attachments for " + type + " group");
		String[] ids = attachments.split(" ");
	    	for(int i=0;i<ids.length;i++)
		{
		    MolAtom ma = (MolAtom) id.get(ids[i]);
		    if(ma == null) throw new MolFormatException("Null in attachments.");
		    mol.setSgroupParent(ma, sg, true);
		}
            	sg.addCentralAtom();
	    id.put(node.ID(), sg.getCentralAtom());
        }
        else if(type.equals("Nickname")) // nested fragment
        {
            // Follows the same steps as the Fragment branch: subscript from the text child, inner
            // fragment processed, nested superatoms adopted, all node atoms moved into sg with
            // attachment points numbered, then contraction.
            SuperatomSgroup sg = new SuperatomSgroup(mol);
            CDXObject text = node.firstChild();
        	while(text != null && text.Type() != 32774)
            	text = text.Next();
	    String sgt = (String) text.getProperty("Text");
            sg.setSubscript(sgt);
            CDXObject fr = node.firstChild();
    		while(fr != null && fr.Type() != 32771)
            		fr = fr.Next();
	    processFragment(fr, mol);
	    CDXObject curr = fr.firstChild();
	    SelectionMolecule sm = new SelectionMolecule();
	    while(curr != null) {
		if(curr.Type() != 32772 )
		{
		    curr = curr.Next();
		    continue;
		}
			MolAtom ma = (MolAtom) id.get(curr.ID());
	    	sm.add(ma);
		    curr = curr.Next();
	    }
	    int sgc = mol.getSgroupCount();
	    for(int i=0;i<sgc;i++) {
		Sgroup tsg = mol.getSgroup(i);
		if(tsg != sg && tsg instanceof SuperatomSgroup)
		{
			if(sm.contains(((SuperatomSgroup)tsg).getSuperAtom())) // if tsg is nested
			{
	    			if(tsg.getParentSgroup() == null)
	    			sg.addChildSgroup(tsg);
		    		else {
					if(tsg.getParentSgroup().getSgroupGraph().getNodeCount() > sm.getNodeCount()) {
					Sgroup oldParent = tsg.getParentSgroup();
					oldParent.removeChildSgroup(tsg);
					sg.addChildSgroup(tsg);
					oldParent.addChildSgroup(sg);
					}
				}
			}
		}
	    }
		curr = fr.firstChild();
	    boolean first = true;
	    while(curr != null) {
		if(curr.Type() != 32772 )
		{
		    curr = curr.Next();
		    continue;
		}
			MolAtom ma = (MolAtom) id.get(curr.ID());
		// Superatom atoms to chem
	    	if(curr.hasProp("NodeType")) {
	    	    String ntype = (String) curr.getProperty("NodeType");
	    	    if(ntype.equals("ExternalConnectionPoint")) {
	        	mol.setSgroupParent(ma, sg, true);
			if(first) 
			{
		    		ma.setAttach(1, sg);
				first = false;
			}
			else ma.setAttach(2, sg);
	    	    }
			else {
	        		mol.setSgroupParent(ma, sg, true);
			}
	    	}
		else {
	        		mol.setSgroupParent(ma, sg, true);
		}
		    curr = curr.Next();
	    }
    		setAtomProperties(node, sg.getSuperAtom());
			sg.contract(2);
			sg.getSgroupGraph().clean(2, "");
            id.put(node.ID(),sg.getSuperAtom());
        }
        else if(type.equals("NamedAlternativeGroup")) 
        {
		// Atom 115 takes its R-group number from the label text minus its first character, e.g.
		// "R12" gives 12. A label shorter than two characters leaves the number unset, and
		// non-numeric digits throw.
		MolAtom ma = new MolAtom(115);
		CDXObject text = node.firstChild();
		while(text != null && text.Type() != 32774)
		    text = text.Next();
	    String rgstr = (String) text.getProperty("Text");
	    if(rgstr.length() >= 2) {
	    	int rgnum = Integer.parseInt(rgstr.substring(1));
		ma.setRgroup(rgnum);
	    }
            id.put(node.ID(),ma);
    		setAtomProperties(node, ma);
            mol.add(ma);
        }
        else if(type.equals("AnonymusAlternativeGroup"))
        {
			// Chooses a number one above the largest already recorded in alternativeGroups,
			// counting unparsable names as 0; recorded R1 and R3 lead to R4.
			Set keys = alternativeGroups.keySet();
			Iterator i = keys.iterator();
			int maxRgNum = 0;
			while(i.hasNext())
			{
				String key = (String)i.next();
				String bb = (String)alternativeGroups.get(key);
				String[] tarr = bb.split(" ");
				String rgname       = tarr[0];
				String rgnumber = rgname.substring(1);
				int rgNum;
				try {
					rgNum = Integer.parseInt(rgnumber);
				} catch(NumberFormatException nfex) { rgNum = 0; }
				if(maxRgNum < rgNum)
					maxRgNum = rgNum;
			}
			// The union box of the child fragments, kept in raw CDX units like those stored by
			// preprocessAltGroup: boxes "0 0 10 10" and "5 -2 20 8" give "0 -2 20 10".
			double altg_left = 0, altg_top = 0, altg_right = 0, altg_bottom = 0;
			boolean first = true;
            for(CDXObject curr = node.firstChild(); curr != null ; 
					curr = curr.Next())
			{
				if(curr.Type() == 32771)
				{
					String bb = (String)curr.getProperty("BoundingBox");
					String[] tarr = bb.split(" ");
					double left   = Double.parseDouble(tarr[0]);
					double top    = Double.parseDouble(tarr[1]);
					double right  = Double.parseDouble(tarr[2]);
					double bottom = Double.parseDouble(tarr[3]);
					if(first || left < altg_left) altg_left = left;
					if(first || right > altg_right) altg_right = right;
					if(first || top < altg_top) altg_top = top;
					if(first || bottom > altg_bottom) altg_bottom = bottom;
					first = false;
				}
			} // iterate the altgroup tree
			String boundingBox = altg_left+" "+altg_top+" "+altg_right+" "+
						altg_bottom;
			maxRgNum++;
			MolAtom ma = new MolAtom(115);
			ma.setRgroup(maxRgNum);
    		setAtomProperties(node, ma);
            mol.add(ma);
            id.put(node.ID(),ma);
			// The box is recorded before the child fragments are processed, so isRgroup matches
			// them to this number and processFragment turns them into R-group definitions.
			alternativeGroups.put(node.ID(),"R"+maxRgNum+" "+boundingBox);
			for(CDXObject curr = node.firstChild(); curr != null ; 
					curr = curr.Next())
			{
				if(curr.Type() == 32771)
				{
					processFragment(curr, mol);
				}
			} // 2. circle
			// Makes readMol rearrange the components once everything is read.
			cleanFrags = true;
		}
	} 

	/**
	 * Copies node properties onto an atom. Unknown enumeration values are ignored, and malformed
	 * numbers are skipped in some properties but propagate in others (p, xyz, NumHydrogens,
	 * Charge).
	 */
	private void setAtomProperties(CDXObject node, MolAtom ma)
		throws MolFormatException
	{
		if(node.hasProp("p"))
		{
			String p = (String)node.getProperty("p");
			String[] tarr = p.split(" ");
	            ma.setXY(
					addCoord(Double.parseDouble(tarr[0])),
					addCoord(-Double.parseDouble(tarr[1])));
		}
		// xyz is applied after p, so when both are present the 3D position is the one kept.
		if(node.hasProp("xyz"))
		{
			String xyz = (String)node.getProperty("xyz");
			String[] tarr = xyz.split(" ");
	            ma.setXYZ(
					addCoord(Double.parseDouble(tarr[0])),
					addCoord(-Double.parseDouble(tarr[1])),
					addCoord(Double.parseDouble(tarr[2]))
		        );
		}
		if(node.hasProp("NumHydrogens")) {
			String nh = (String)node.getProperty("NumHydrogens");
			ma.setImplicitHcount(Integer.parseInt(nh));
		}
		if (node.hasProp("Isotope")) {
			String iso = (String)node.getProperty("Isotope");
			int mass = 0;
			try {
				mass = Integer.parseInt(iso);
			} catch(NumberFormatException e) {}
			if (mass != 0) {
				ma.setMassno(mass);
			}
		}
		// Singlet maps to 2, Doublet to 1 and Triplet to 3, anything else to 0. The check sees the
		// charge the atom had before this call, because Charge is read further down.
		if(node.hasProp("Radical"))
		{
			String rad = (String)node.getProperty("Radical");
			int radical = 0;
			if(rad.equals("Singlet")) radical = 2;
			else if(rad.equals("Doublet")) radical = 1;
			else if(rad.equals("Triplet")) radical = 3;
			if(ma.getCharge() == 0)	ma.setRadical(radical);
		}
		if(node.hasProp("Charge")) 
		{
			MolAtom mm = new MolAtom(8);
			mm.setCharge(-1);
			// Charge is integer text and replaces any earlier charge.
			String ch = (String)node.getProperty("Charge");
	        ma.setCharge(Integer.parseInt(ch));
		}
		if(node.hasProp("AS")) 
		{
			String cip = (String)node.getProperty("AS");
			// S and R are matched case-insensitively; only lowercase "u" sets all bits of the
			// chirality mask, and other values change nothing.
			if(cip.equalsIgnoreCase("S"))
				ma.setFlags(StereoConstants.CHIRALITY_S, StereoConstants.CHIRALITY_MASK);
			else if(cip.equalsIgnoreCase("R"))
				ma.setFlags(StereoConstants.CHIRALITY_R, StereoConstants.CHIRALITY_MASK);
			else if(cip.equals("u"))
				ma.setFlags(StereoConstants.CHIRALITY_MASK, StereoConstants.CHIRALITY_MASK);
		} 
		if(node.hasProp("RxnStereo"))
		{
			String rxnStereo = (String)node.getProperty("RxnStereo");
			// Inversion maps to 1 and "Retension" to 2; any other value resets to 0.
			if(rxnStereo.equals("Inversion"))
				ma.setReactionStereo(1);
			else if(rxnStereo.equals("Retension"))
				ma.setReactionStereo(2);
			else ma.setReactionStereo(0);
		}
		if(node.hasProp("UnsaturatedBonds"))
		{
			String unsatur = (String)node.getProperty("UnsaturatedBonds");
			if(unsatur.equals("MustBePresent"))
				ma.setQProp("u",1);
		}
		// For Or and And the group number comes from EnhancedStereoGroupNum: missing or
		// non-numeric text gives 1, and a negative number throws.
		if(node.hasProp("EnhancedStereoType"))
		{
			String stereoType = (String)node.getProperty("EnhancedStereoType");
			if(stereoType.equals("Absolute"))
				ma.setStereoGroupType(StereoConstants.STGRP_ABS);
			else if(stereoType.equals("Or"))
			{
				ma.setStereoGroupType(StereoConstants.STGRP_OR);
				String num = (String)node.getProperty("EnhancedStereoGroupNum");
				try
				{
					int n = Integer.parseInt(num);
					if(n<0) throw new MolFormatException("negative number for stereo group");
					ma.setStereoGroupNumber(n);
				}
				catch(NumberFormatException ex) { ma.setStereoGroupNumber(1); }
			}
			else if(stereoType.equals("And"))
			{
				ma.setStereoGroupType(StereoConstants.STGRP_AND);
				String num = (String)node.getProperty("EnhancedStereoGroupNum");
				try
				{
					int n = Integer.parseInt(num);
					if(n<0) throw new MolFormatException("negative number for stereo group");
					ma.setStereoGroupNumber(n);
				}
				catch(NumberFormatException ex) { ma.setStereoGroupNumber(1); }
			}
			else if(stereoType.equals("None"))
				ma.setStereoGroupType(StereoConstants.STGRP_NONE);
		}
 		// SubstituentsUpTo and SubstituentsExactly both write "s" capped at 6; when both are
 		// present the later one wins, and FreeSites below can overwrite either.
 		if(node.hasProp("SubstituentsUpTo"))
		{
	    	try {
				int x = Integer.parseInt((String)
				node.getProperty("SubstituentsUpTo"));
				if(x > 6) x = 6;
	            ma.setQProp("s", x);
			} 
	    	catch(NumberFormatException ex) {
			}
		}
		if(node.hasProp("SubstituentsExactly"))
		{
	    	try {	
				int x = Integer.parseInt((String)
					node.getProperty("SubstituentsExactly"));
				if(x > 6) x = 6;
	            ma.setQProp("s",x);
			}
			catch(NumberFormatException ex) { 
			}
		}
		// FreeSites 0 sets "s" to -2. Otherwise every bond child of the parent fragment is
		// subtracted and the result clamped to 0..6, e.g. FreeSites 5 in a fragment with 3 bonds
		// gives 2.
		if(node.hasProp("FreeSites"))
		{
	    	try {	
				int fs = Integer.parseInt((String)
					node.getProperty("FreeSites"));
		        if(fs == 0) ma.setQProp("s",-2);
				else { 
					// count the bonds of the parent fragment
		      		CDXObject fr = 	node.Parent();
                            	CDXObject curr = fr.firstChild();
		    	 	int bondNumber = 0;
				while(curr != null) {
					if(curr.Type() != 32773 )
						{
			    			curr = curr.Next();
			    			continue;
						}
					bondNumber++;
				   	curr = curr.Next();
				}
		        	fs -= bondNumber;
					if(fs > 6) fs = 6;
					else if(fs < 0) fs = 0;
		            ma.setQProp("s",fs);
				}
			}
			catch(NumberFormatException ex) { 
			}
		}
		// NoRingBonds maps to 0, SimpleRing to 2, Fusion to 3, SpiroOrHigher to 4, AsDrawn to -2,
		// and anything else to -1.
		if(node.hasProp("RingBondCount"))
		{
			String rbc = (String)node.getProperty("RingBondCount");
			int rbcnum = -1;
			if(rbc.equals("NoRingBonds"))
				rbcnum=0;
			else if(rbc.equals("SimpleRing"))
				rbcnum=2;
			else if(rbc.equals("Fusion"))
				rbcnum=3;
			else if(rbc.equals("SpiroOrHigher"))
				rbcnum=4;
			else if(rbc.equals("AsDrawn"))
				rbcnum=-2;
	        ma.setQProp("rb", rbcnum);
		}
		if(node.hasProp("ImplicitHydrogens"))
		{
			// "Yes" or "true", in any case, sets "h" to 0; other values leave it unset.
			String impH = (String)node.getProperty("ImplicitHydrogens");
			if(impH.equalsIgnoreCase("Yes") || impH.equalsIgnoreCase("true"))
                ma.setQProp("h", 0);
		}
    }

    /**
     * Process page.
     *
     * @param page the page
     * @param m the molecule
     * 
     * @throws MolFormatException the mol format exception
     */
    private void processPage(CDXObject page, Molecule m) throws MolFormatException
    {
        sb.append(page.toString());


        // readMol passes an RgMolecule here; an empty root is created when none exists yet.
        RgMolecule rg = (RgMolecule) m;
        if(rg.getRoot() == null) rg.setRoot(new Molecule());
        Molecule mol = rg.getRoot();
				// The first pass has to finish before the second: processFragment decides whether
				// a fragment is an R-group definition, a reactant, a product or plain content from
				// alternativeGroups, reactants and products, which this pass fills.
				CDXObject curr = page.firstChild();

		// first pass: groups, alternative groups and reaction steps
		while(curr != null) {
			switch(curr.Type()) {
			case 32778:
				preprocessAltGroup(curr, mol);
				break;
			case 32770:
				preprocessGroup(curr, mol);
				break;
			case 32781:
				processScheme(curr, mol);
				break;
			case 32782:
				processStep(curr, mol);
				break;
			}
			curr = curr.Next();
		}
        // second pass: the content of the page
        curr = page.firstChild();
        // The root is read again because processStep may have replaced it with an RxnMolecule
        // during the first pass.
        mol = rg.getRoot();
		while(curr != null)
		{ 
			switch(curr.Type())
			{
				case 32771:
					processFragment(curr, mol);
		           	curr = curr.Next();
		           	continue;
            	case 32774: 
		           	processText(curr, mol);
		           	curr = curr.Next();
					continue;
            	case 32775: 
		           	processGraphic(curr, mol);
		           	curr = curr.Next();
					continue;
            	case 32791:
		           	// Bracketed groups are only recorded here; readMol turns them into Sgroups
		           	// after all pages are read.
		           	processBracketedGroup(curr, mol);
		           	curr = curr.Next();
					continue;
				case 32778:
					processAltGroup(curr, mol);
		           	curr = curr.Next();
					continue;
            	case 32770:
		           	processGroup(curr, mol);
		           	curr = curr.Next();
					continue;
	            default:
		           	curr = curr.Next();
			}
		}
    }

	//////////////////////////Bracketed Groups///////////////////////////////
    private void processBracketedGroup(CDXObject bgr,Molecule mol)
    	throws MolFormatException
	{
        // Nested brackets are recorded before their enclosing group, and each entry stores its ID
        // count for the size sort in readMol.
        sb.append(bgr);

        for(CDXObject curr = bgr.firstChild(); curr != null ; curr = curr.Next())
        {
			switch(curr.Type())
			{
				case 32791: // nested brackets
					processBracketedGroup(curr, mol);
					break;
				default:
			}
        }
	    String ids = (String) bgr.getProperty("BracketedObjectIDs");
        // The count includes every listed ID, bonds and other objects as well as atoms.
        String[] idarr = ids.split(" ");
		if(sgNumber >= sgANum.length || sgNumber >= bracketedGroup.length) {
			// When full, both arrays grow to twice the larger length plus one, e.g. 100 to 201,
			// with the recorded entries copied across.
			int newLength = Math.max(sgANum.length, bracketedGroup.length) * 2 + 1;
			int[] tmpNum = new int[newLength];
			System.arraycopy(sgANum, 0, tmpNum, 0, sgNumber);
			sgANum = tmpNum;
			CDXObject[] tmpGroup = new CDXObject[newLength];
			System.arraycopy(bracketedGroup, 0, tmpGroup, 0, sgNumber);
			bracketedGroup = tmpGroup;
		}
		sgANum[sgNumber] = idarr.length;
		bracketedGroup[sgNumber] = bgr;
		sgNumber++;
	}

	private void  postprocessBracketedGroup(CDXObject bgr, Molecule mol)
	{
	    // Builds one Sgroup from a recorded bracket. BracketUsage selects the class and type; a
	    // missing or unlisted usage gives the same RepeatingUnitSgroup as Anypolymer.
	    String brUsage = (String) bgr.getProperty("BracketUsage");
	    Sgroup sg;
        if(brUsage == null) brUsage = "Unspecified";
        if(brUsage.equals("SRU")) // simple repeating unit
            sg = new RepeatingUnitSgroup(mol, 2);
        else if(brUsage.equals("Monomer"))
			sg = new RepeatingUnitSgroup(mol, 3);
        else if(brUsage.equals("Mer"))
			sg = new RepeatingUnitSgroup(mol, 4);
        else if(brUsage.equals("Copolymer"))
            sg = new RepeatingUnitSgroup(mol, 5);
        else if(brUsage.equals("CopolymerAlternating"))
        {
            sg = new RepeatingUnitSgroup(mol, 5);
            sg.setSubType(1);
        }
        else if(brUsage.equals("CopolymerRandom"))
        {
            sg = new RepeatingUnitSgroup(mol, 5);
            sg.setSubType(2);
        }
        else if(brUsage.equals("CopolymerBlock"))
        {
            sg = new RepeatingUnitSgroup(mol, 5);
            sg.setSubType(3);
        }
        else if(brUsage.equals("Crosslink"))
			sg = new RepeatingUnitSgroup(mol, 6);
        else if(brUsage.equals("Graft"))
			sg = new RepeatingUnitSgroup(mol, 15);
        else if(brUsage.equals("Modification"))
			sg = new RepeatingUnitSgroup(mol, 7);
        else if(brUsage.equals("Component"))
			sg = new Sgroup(mol, 13);
        else if(brUsage.equals("MixtureOrdered"))
			sg = new Sgroup(mol, 9);
        else if(brUsage.equals("MixtureUnordered"))
			sg = new Sgroup(mol, 8);
        else if(brUsage.equals("MultipleGroup")) 
			sg = new MultipleSgroup(mol, false);
        else if(brUsage.equals("Generic"))
			sg = new Sgroup(mol, 12);
        else if(brUsage.equals("Anypolymer"))
            sg = new RepeatingUnitSgroup(mol, 11);
        else // default
            sg = new RepeatingUnitSgroup(mol, 11);

	    String ids = (String) bgr.getProperty("BracketedObjectIDs");
        String[] idarr = ids.split(" ");
		// Only IDs that resolve to atoms go into the selection; other bracketed objects are
		// ignored.
		SelectionMolecule sm = new SelectionMolecule();
	    	for(int i=0;i<idarr.length;i++)
			{
		    	Object o = id.get(idarr[i]);
				if(o instanceof MolAtom)
				{
					MolAtom ma = (MolAtom)o;
		    		sm.add(ma);
				}
			}
		// Existing parentless groups lying inside the bracket become children: superatom groups
		// are tested by their superatom, others by their whole graph. Because smaller brackets are
		// built first, inner groups exist by the time an outer one is made.
		int sgc = mol.getSgroupCount();
		for(int i=0;i<sgc;i++) {
			Sgroup tsg = mol.getSgroup(i);
			if(tsg == sg) continue;
			if(tsg instanceof SuperatomSgroup)
			{
				if(sm.contains(((SuperatomSgroup)tsg).getSuperAtom()))
				{
		    		if(tsg.getParentSgroup() == null)// if tag not set before
		    			sg.addChildSgroup(tsg);
				}
			}
			else if(sm.contains(tsg.getSgroupGraph()) &&
				tsg.getParentSgroup() == null)
	    		sg.addChildSgroup(tsg);
		}
		
	    // Each bracketed atom is then moved into the new group.
	    for(int i=0;i<idarr.length;i++)
			{
		    	Object o = id.get(idarr[i]);
				if(o instanceof MolAtom)
				{
					MolAtom ma = (MolAtom)o;
					mol.setSgroupParent(ma, sg, true);
				}
			}
		if(sg instanceof RepeatingUnitSgroup)
		{
            RepeatingUnitSgroup rsg = (RepeatingUnitSgroup)sg; 
			// The first bracket child (type 32792) fills slots 0 and 2 with its crossing bonds
			// (type 32793), the second slots 1 and 3. Correspondence is set only when all four
			// slots hold bonds.
			MolBond[] crbs = new MolBond[4];
			int braNum = 0;
			for(CDXObject bra = bgr.firstChild(); bra != null; bra = bra.Next())
			{
				if(bra.Type() == 32792)
				{
					CDXObject crb = bra.firstChild();
					int cbNum = braNum;
					while(crb != null )
					{
						if(crb.Type() == 32793 && cbNum < 4)
						{
							crbs[cbNum] = (MolBond)id.get((String)crb.getProperty("BondID"));
							cbNum += 2;
						}
						crb = crb.Next();
					}
					braNum++;
				}
			}
			boolean hasCrB = true;
			for(int i=0;i<crbs.length;i++)
				if(crbs[i] == null) { hasCrB = false; break; }
			if(hasCrB) rsg.setBondCorrespondence(crbs);
            // Flip and star atoms are applied after the bond correspondence; an SRULabel becomes
            // the subscript.
            String flip = (String) bgr.getProperty("PolymerFlipType");
            if(flip != null && flip.equalsIgnoreCase("Flip")) {
		rsg.setFlipped(true);
	    }
            
			((RepeatingUnitSgroup)sg).addStarAtoms();       

	    String srulabel = (String)bgr.getProperty("SRULabel");
	    if(srulabel != null)
                sg.setSubscript(srulabel);
        }
		else if(sg instanceof MultipleSgroup)
		{
	    // Every bracketed ID is marked as a repeating-unit atom. RepeatCount is parsed as a double
	    // and truncated, e.g. "3" gives multiplier 3, while 0 leaves the multiplier unset.
	    for(int i=0;i<idarr.length;i++)
			{
		    	MolAtom ma = (MolAtom)id.get(idarr[i]);
				((MultipleSgroup)sg).setRepeatingUnitAtom(ma,true);
			}
			String repeatC =(String) bgr.getProperty("RepeatCount");
			double rc = Double.parseDouble(repeatC);
			if( rc != 0)
				((MultipleSgroup)sg).setMultiplier((int)rc);
		}
		// presenting the component order
	    String cOrder = (String) bgr.getProperty("ComponentOrder");
	    if(cOrder != null)
		sg.setSubscript("c"+cOrder);
		// polymer repeat pattern
	    String patt = (String) bgr.getProperty("PolymerRepeatPattern");
		// EitherUnknown maps to 0 and HeadToHead to 1; any other value, or no pattern at all,
		// gives 2.
		if(patt != null)
		{
			if(patt.equals("EitherUnknown"))
				sg.setConnectivity(0);
			else if(patt.equals("HeadToHead"))
				sg.setConnectivity(1);
			else // Head To Tail
				sg.setConnectivity(2);				
		}
		else
			sg.setConnectivity(2);
	}
    /**
     * Records a reaction step's reactant and product fragment IDs and atom-map pairs into the
     * reader's arrays; processFragment and readMol consume them later.
     */
    private void processStep(CDXObject step, Molecule m) throws MolFormatException
    {
		sb.append(step);

        // Under an RgMolecule parent, a root that is not an RxnMolecule is replaced by a new empty
        // RxnMolecule so that components can be added to it.
        if(m.getParent() instanceof RgMolecule)
        {
            RgMolecule rg = (RgMolecule)m.getParent();
            Molecule rootMol = rg.getRoot();
            if(!(rootMol instanceof RxnMolecule)) rg.setRoot(new RxnMolecule());
        }
        String r = (String)step.getProperty("ReactionStepReactants");
        if(r == null) {}
		else
		{
			// Only a step with a reactant list counts, so one further step without reactants
			// passes this check.
			if(stepNum != 0) // only a single step is supported
					throw new MolFormatException("Can't read multistep reaction.");
	    	stepNum++;
            // Reactant fragment IDs are parsed to ints and appended after any already stored.
            String[] rarr = r.split(" ");
			int start = 0;
			if(reactants == null) reactants = new int[rarr.length];
			else {
	    		int[] tmp = reactants.clone();
				reactants = new int[tmp.length + rarr.length];
		    	for(int i=0;i<tmp.length;i++) reactants[i] = tmp[i];
				start = tmp.length;
			}
            for(int i=start;i<rarr.length;i++) {
				reactants[i] = Integer.parseInt(rarr[i-start]); 
			}
        }
        String p = (String)step.getProperty("ReactionStepProducts");
        if(p != null)
		{
			String[] parr = p.split(" ");
			int start = 0;
			if(products == null) products = new int[parr.length]; 
			else {
	    		int[] tmp = products.clone();
				products = new int[tmp.length + parr.length];
		    	for(int i=0;i<tmp.length;i++) products[i] = tmp[i];
				start = tmp.length;
			}
            for(int i=start;i<parr.length;i++) products[i] = Integer.parseInt(parr[i-start]); 
        }
        String atomMap = (String)step.getProperty("ReactionStepAtomMap");
        if(atomMap != null)
		{
			// The map is a flat list of ID pairs: even positions go to atomMapP and odd positions
			// to atomMapR, e.g. "10 3 11 4" gives P [10, 11] and R [3, 4]. A trailing unpaired ID
			// is dropped by the division by 2.
			String[] marr = atomMap.split(" ");
			int start = 0;
			if(atomMapP == null) {
				atomMapP = new int[marr.length/2]; 
				atomMapR = new int[marr.length/2]; 
			}
			else {
	    		int[] tmp = atomMapP.clone();
				int[] tmp2 = atomMapR.clone();
				atomMapP = new int[marr.length/2 + tmp.length];
				atomMapR = new int[marr.length/2 + tmp.length];
		    	for(int i=0;i<tmp.length;i++) {
					atomMapP[i] = tmp[i];
					atomMapR[i] = tmp2[i];
				}
				start = tmp.length;
			}
            for(int i=start;i<marr.length/2;i++) {
				atomMapP[i] = Integer.parseInt(marr[2*(i-start)]);
				atomMapR[i] = Integer.parseInt(marr[1+2*(i-start)]);
			}
        }
    }

    private void processScheme(CDXObject scheme, Molecule m) throws MolFormatException
    {
        sb.append(scheme.toString());
        // Only step children of the scheme are read.
        for(CDXObject curr = scheme.firstChild(); curr != null ; curr = curr.Next())
        {
            if(curr.Type() == 32782)
                processStep(curr, m);
        }

    }

    /**
     * Reads a fragment's nodes, bonds and graphics into a target chosen by position or reaction
     * role, attaches that target where it belongs, then applies per-node hydrogen, link-count and
     * attachment settings.
     */
    private void processFragment(CDXObject fr, Molecule m) throws MolFormatException
    {
        sb.append(fr.toString());
		boolean rg = false;
		int rp = -1;
		Molecule mol = null;

		int rgnum = isRgroup(fr);

        	// A fragment inside an alternative-group box gets its own Molecule to become an
        	// R-group definition. Otherwise, when both reactant and product lists exist, a listed
        	// fragment gets its own Molecule; a fragment listed as both ends up a product because
        	// products are checked last.
        	if(!alternativeGroups.isEmpty() && rgnum >= 0) {
            mol = new Molecule(); //RGroup for RgMolecule
            rg = true;
		}
		else if(reactants == null || products == null)
		{
		}
		else //(reactants and products)
		{
        		// The fragment ID must be integer text here.
        		int frid = Integer.parseInt(fr.ID());
			for(int i=0;i<reactants.length;i++)
				if(reactants[i] == frid) { rp = 0; mol = new Molecule(); }
			for(int i=0;i<products.length;i++)
				if(products[i] == frid) { rp = 1; mol = new Molecule(); }
		}

		if(mol == null)	mol = m;
		CDXObject curr = fr.firstChild();
		while(curr != null)
		{ 
			switch(curr.Type())
			{
            	case 32772:
		           	processNode(curr, mol);
		        	curr = curr.Next();
					continue;
	        	case 32773:
		           	processBond(curr, mol);
		           	curr = curr.Next();
					continue;
        		case 32775: 
		           	processGraphic(curr, mol);
		           	curr = curr.Next();
					continue;
	            default:
		           	curr = curr.Next();
			}
		}// iterate the fragment tree
		// R-group definitions go to the RgMolecule that is m's parent, under the matched number;
		// reaction components go to m as reactant (0) or product (1). A mismatched target type
		// throws.
		if(rg) {
			if(m.getParent() instanceof RgMolecule) {
				RgMolecule rgm = (RgMolecule) m.getParent();
				rgm.addRgroup(rgnum,mol);
			}
			else {
			throw new MolFormatException("importig rgroup to a non RgMolecule");
			}
		}
		else if(rp != -1)
		{
			if(m instanceof RxnMolecule) {
				RxnMolecule rxn = (RxnMolecule) m;
				rxn.addComponent(mol, rp);
			}
			else throw new MolFormatException("reading reaction into non reaction molecule.");
		}
			   
		int attNum = 0;
		for(curr = fr.firstChild(); curr != null ; curr = curr.Next())
	    	{
			if(curr.Type() == 32772)
			{
	        	    Object o = id.get(curr.ID());
				// IDs that resolve to nothing or to a non-atom, such as an unresolved connection
				// point, are skipped.
				if(!(o instanceof MolAtom)) continue;
	        	    MolAtom ma = (MolAtom)o;
				if(curr.hasProp("HDash"))
				{
			    // HDash and HDot first add explicit hydrogens to the atom, then mark the first
			    // bond found to a hydrogen DOWN or UP respectively.
			    MolAtom[] mas = { ma };
			    mol.addExplicitHydrogens(0, mas);
			    int bc = ma.getBondCount();
			    for(int i=0;i<bc;i++) {
				MolBond mb = ma.getBond(i);
				MolAtom ma2 = mb.getOtherAtom(ma);
				if( ma2.getAtno() == 1 ) {
                        		mb.setFlags(MolBond.DOWN, MolBond.STEREO1_MASK);
		    			break;
				}
			    }
				}
				if(curr.hasProp("HDot"))
				{
			    MolAtom[] mas = { ma };
			    mol.addExplicitHydrogens(0, mas);
			    int bc = ma.getBondCount();
			    for(int i=0;i<bc;i++) {
				MolBond mb = ma.getBond(i);
				MolAtom ma2 = mb.getOtherAtom(ma);
				if( ma2.getAtno() == 1 ) {
                        		mb.setFlags(MolBond.UP, MolBond.STEREO1_MASK);
		    			break;
				}
			    }
				}
				if(curr.hasProp("LinkCountLow") || curr.hasProp("LinkCountHigh"))
				{
					// A missing or non-numeric link count stays at 1 before the limits and default
					// outer atoms are set.
					int lcl = 1, lch = 1;
		    		try {
						lcl = Integer.parseInt((String) 
						curr.getProperty("LinkCountLow"));
					} catch (NumberFormatException ex) {
					} catch (NullPointerException ex) {
					}
		    		try {
						lch = Integer.parseInt((String) 
						curr.getProperty("LinkCountHigh"));
					} catch (NumberFormatException ex) {
					} catch (NullPointerException ex) {
					}
					ma.setMinRepetitions(lcl);
					ma.setMaxRepetitions(lch);
		    			ma.setLinkNodeDefaultOuters();
				}
				// Attachment points are only numbered inside R-group definitions: the first
				// external connection point gets 1 and each later one gets 2.
				if(rg && curr.hasProp("NodeType"))
	    	    		{
		    			String ntype = (String) curr.getProperty("NodeType");
		    			if(ntype.equals("ExternalConnectionPoint")) {
							if(attNum == 0) 
							{
			    				ma.setAttach(1);
								attNum++;
							}
							else ma.setAttach(2);
		    			}
				}
			} // if it is node
		} // attachments
	} // processFragment

	/**
	 * Returns the number of an alternative group whose box contains the fragment's box: 0 when the
	 * name's digits do not parse, and -1 when no box matches. The groups are visited in HashMap
	 * order, so with overlapping boxes any match may be returned.
	 */
	private int isRgroup(CDXObject fr)
	{
			Set keys = alternativeGroups.keySet();
			Iterator i = keys.iterator();
			while(i.hasNext())
			{
				String key = (String)i.next();
				String bb = (String)alternativeGroups.get(key);
				String[] tarr = bb.split(" ");
				String rgname       = tarr[0];
			    double altg_left    = (Double.parseDouble(tarr[1]));
			    double altg_top     = -(Double.parseDouble(tarr[2]));
			    double altg_right   = (Double.parseDouble(tarr[3]));
			    double altg_bottom  = -(Double.parseDouble(tarr[4]));
				bb = (String)fr.getProperty("BoundingBox");
				tarr = bb.split(" ");
				double left     = (Double.parseDouble(tarr[0]));
			    double top      = -(Double.parseDouble(tarr[1]));
			    double right    = (Double.parseDouble(tarr[2]));
			    double bottom   = -(Double.parseDouble(tarr[3]));
				String rgnumber = rgname.substring(1);
				// Both boxes have y negated, so containment means alt top >= top and alt bottom <=
				// bottom: group "R1 0 0 100 100" contains fragment "10 10 50 50" because 0 >= -10
				// and -100 <= -50, giving 1.
				if(
		   			altg_left <= left &&
					altg_top >= top &&
		   			altg_bottom <= bottom &&
					altg_right >= right)
				{
					try {
						return Integer.parseInt(rgnumber);
					}
					catch(NumberFormatException e) { return 0; }
				}
			}
        	return -1;
	}

    private void processObjectTag(CDXObject tag, Molecule mol)
    {
        sb.append(tag.toString());
    }

    private void processText(CDXObject text, Molecule mol)
    {
		// Builds an MTextBox from a text object, with an estimated size and inline style markup,
		// and adds it to the molecule's document.
		sb.append(text.toString());
    	MDocument md = mol.getDocument();
        if(md == null) md = new MDocument(mol);
        MTextBox textbox = new MTextBox();

		Integer.parseInt((String)text.getProperty("Text_styleRunCount"));
		String tmp = (String)text.getProperty("BoundingBox");
		String[] tarr = tmp.split(" ");
	    double left   = addCoord(Double.parseDouble(tarr[0]));
	    double top    = addCoord(-Double.parseDouble(tarr[1]));
	    double right  = addCoord(Double.parseDouble(tarr[2]));
	    double bottom = addCoord(-Double.parseDouble(tarr[3]));
				
		String t = (String)text.getProperty("Text");
	// A text consisting only of "+" produces no text box.
	if(t.equals("+"))
		return; // ignore text

	// Lines are split on carriage returns. The width is 0.4 per character of the longest line,
	// plus 1 if "=" occurs and 0.5 for each distinct digit present; "CH3" gives 1.2 + 0.5 = 1.7.
	// The height is 0.802 per line.
	tarr = t.split("\r");
	double lineNum = tarr.length;
	double maxLineLenght = tarr[0].length();
	for(int i=1;i<tarr.length;i++) 
		if(tarr[i].length() > maxLineLenght) maxLineLenght = tarr[i].length();

	double width = right - left ;
	double height= top - bottom ;

	right = (left + maxLineLenght * 0.4);
	if(t.indexOf("=") != -1 )
	    	right += 1;

	double corr = 0.5;

	if(t.indexOf("9") > -1)
	    right += corr;
	if(t.indexOf("8") > -1)
	    right += corr;
	if(t.indexOf("7") > -1)
	    right += corr;
	if(t.indexOf("6") > -1)
	    right += corr;
	if(t.indexOf("5") > -1)
	    right += corr;
	if(t.indexOf("4") > -1)
	    	right += corr;
	if(t.indexOf("3") > -1)
	    	right += corr;
	if(t.indexOf("2") > -1)
	    	right += corr;
	if(t.indexOf("1") > -1)
	    	right += corr;
	if(t.indexOf("0") > -1)
	    	right += corr;

	bottom = (top - (lineNum *0.802));
	MPoint tL = new MPoint(left, top);
	MPoint bR = new MPoint(right, bottom);
        
        textbox.setAutoSize(true);
	textbox.setCorners(tL, bR);
	
	// Each child is a style run covering the text from its start to the next run's charstart, or
	// to the end of the text. Each run appends "{options}" followed by its slice to the markup.
	CDXObject style = text.firstChild();
	StringBuffer formattedText = new StringBuffer();
	int begin = 0;
	int end = 0;
	boolean wasBold = false;
	boolean wasItalic = false;
	boolean wasSub = false;
	boolean wasSuper = false;
	while(style != null) {
		try {
			String strEnd;
			if(style.Next() != null) {
				strEnd = (String) style.Next().getProperty("charstart");
			}
			else strEnd = Integer.toString(t.length());
			end = Integer.parseInt(strEnd);
			StringBuffer styleOpts = new StringBuffer("{");
			String strFace = (String) style.getProperty("face");
			int face = Integer.parseInt(strFace);
			// Subscript and superscript options are written only when the state changes, and the
			// reset options only when it ends; bold and italic are written on every run that has
			// them.
			if((face & 0x20) != 0) { // subscript
				if(!wasSub) {
					styleOpts.append("subL=-1,");
					styleOpts.append("scale=0.7,");
					styleOpts.append("dy=-0.4,");
					wasSub = true;
				}
			} else {
				if(wasSub) {
					styleOpts.append("subL=0,");
					styleOpts.append("scale=1,");
					wasSub = false;
				}
			}
			if((face & 0x40) != 0) { // superscript
				if(!wasSuper) {
					styleOpts.append("subL=1,");
					styleOpts.append("scale=0.7,");
					styleOpts.append("dy=0.6,");
					wasSuper = true;
				}
			} else {
				if(wasSuper) {
					styleOpts.append("subL=0,");
					styleOpts.append("scale=1,");
					wasSuper = false;
				}
			}
			if((face & 1) != 0) { // bold
				styleOpts.append("bold,");
				wasBold = true;
			} else {
				if(wasBold) {
					styleOpts.append("nobold,");
					wasBold = false;
				}
			}
			if((face & 2) != 0) { // italic
				styleOpts.append("italic,");
				wasItalic = true;
			} else {
				if(wasItalic) {
					styleOpts.append("noitalic,");
					wasItalic = false;
				}
			}
			String fontId = (String) style.getProperty("font");
			CDXObject font = (CDXObject) fonts.get(fontId);
			String fontName = "SansSerif";
			if(font != null) {
				fontName = (String) font.getProperty("name");
			}
			styleOpts.append("font="+fontName+",");
			String strSize = (String) style.getProperty("size");
			double size = Double.parseDouble(strSize);
			// Sizes are divided by 20, e.g. 240 becomes 12.0.
			size /= 20;
			styleOpts.append("size="+size+",");
			String strColorId = (String) style.getProperty("color");

			int colorId = Integer.parseInt(strColorId);
			// toHexString of an opaque colour gives eight digits, e.g. "ffff0000"; dropping the
			// first two leaves "ff0000".
			String rgb = Integer.toHexString(color[colorId].getRGB());
			// throw away the alpha channel
			rgb = rgb.substring(2,rgb.length());
			styleOpts.append("fg=#"+rgb+"}");
			String currentText = t.substring(begin,end);
			formattedText.append(styleOpts.toString()+currentText);
			begin = end;
		}
		catch(NumberFormatException e)
		{
			// A run with a bad number is skipped, and begin is not advanced, so its text joins the
			// next successful run.
			e.printStackTrace();
		}
	
	style = style.Next();
	}

	textbox.setAttribute("text", formattedText.toString());
	md.addObject(textbox);
    }

    /**
     * Read mol.
     * 
     * Reads the CDX object tree into the given molecule.
     *
     * @param root - the root of the CDX document object tree
     * @param mol - molecule or molecule class inherited
     *
     * @return boolean - true if the document of the molecule is not empty
     *
     * @throws MolFormatException the mol format exception
     */
	public boolean readMol(CDXObject root, Molecule mol) throws MolFormatException
    {
        // 1966080 CDX units is the bond length assumed when the root gives none; the scale makes
        // that length equal 1.54.
        double cdxBondLength = 1966080;
        if(root == null) return false;
        sb.append(root.toString());

		// A plain target becomes the root of a new RgMolecule so pages can add R-groups and
		// reaction roots; the given mol still receives the name, comment, atom maps and bracket
		// groups.
		RgMolecule rgmol = null;
		if(mol instanceof RgMolecule)
			rgmol = (RgMolecule) mol;
		else {
            rgmol = new RgMolecule();
			rgmol.setRoot(mol);
        }
        Molecule m = mol;
        MDocument md = m.getDocument();
        if(md == null) md = new MDocument(m);
        if(root.hasProp("BondLength"))
            cdxBondLength = Integer.parseInt((String)root.Prop("BondLength"));
        cdxUnitsToMarvin = 1.54 / cdxBondLength; 
		
        String name = (String) root.getProperty("Name");
        if(name != null) m.setName(name);
        String comment = (String) root.getProperty("Comment");
        if(comment != null) m.setComment(comment);
        String lw = (String) root.getProperty("LineWidth");
        if(lw != null) lineWidth  = Integer.parseInt(lw);

        // The font table has to exist, because its children are read without a null check.
        CDXObject fontTable = (CDXObject)root.getProperty("fonttable");
        for(CDXObject font = fontTable.firstChild(); font != null; font = font.Next()) {
			fonts.put(font.ID(),font);
        }

        color = (Color[])root.getProperty("colors");
        CDXObject curr = root.firstChild();
        while(curr != null)
        {
            switch(curr.Type())
            {
            case 32769:
                processPage(curr, rgmol);
                curr = curr.Next();
                continue;
            default:
                curr = curr.Next();
            }
        }
		// Pair i of the step's atom map gives both atoms map number i+1, so both IDs must resolve
		// to atoms.
		if(atomMapP != null)
		{
			for(int i=0;i<atomMapP.length;i++)
			{
				MolAtom r = (MolAtom) id.get(Integer.toString(
											atomMapP[i]));
				MolAtom p = (MolAtom) id.get(Integer.toString(
											atomMapR[i]));
				r.setAtomMap(i + 1);
				p.setAtomMap(i + 1);
			}
		}

		// Sorts bracket groups by ascending ID count, e.g. [5, 2, 8] becomes [2, 5, 8], so inner
		// groups are built before the groups that enclose them and can be adopted.
		boolean wasChange = true;
		while(wasChange) 
		{
			wasChange = false;
			// bubble sort by bracketed atom count
			for(int i=1;i<sgNumber;i++) {
				if( sgANum[i-1] > sgANum[i] ) {
					int tmp = sgANum[i];
					sgANum[i] = sgANum[i-1];
					sgANum[i-1] = tmp;
					CDXObject tmpcdx = bracketedGroup[i];
					bracketedGroup[i] = bracketedGroup[i-1];
					bracketedGroup[i-1] = tmpcdx;
					wasChange = true;
				}
			}// for l
		} // while
		for(int i=0;i<sgNumber;i++)
			postprocessBracketedGroup(bracketedGroup[i], m);
		if(cleanFrags) 
			CleanUtil.arrangeComponents(m);
		// True when the molecule's document holds any object.
		return !m.getDocument().isEmpty();
    } 

	private void preprocessAltGroup(CDXObject altg, Molecule m) throws MolFormatException
	{
			// First-pass handling: stores the group's label text and bounding box for isRgroup,
			// then preprocesses nested groups. A text child is required.
			sb.append(altg.toString());

		altg.getID();
		String bb = (String)altg.getProperty("BoundingBox");
		CDXObject text = altg.firstChild();
		while(text != null && text.Type() != 32774)
	        text = text.Next();
	    String rgname = (String) text.getProperty("Text");
		alternativeGroups.put(altg.ID(),rgname+" "+bb);
        for(CDXObject curr = altg.firstChild(); curr != null ; curr = curr.Next())
      	{
		switch(curr.Type())
		{
			case 32770:
	 	   		preprocessGroup(curr, m);
				break;
			default:
		}
	}
}
	private void processAltGroup(CDXObject altg, Molecule m)
		throws MolFormatException
	{
        // Second-pass handling: nested groups and fragments are read, and the fragments become
        // R-group definitions through isRgroup.
        for(CDXObject curr = altg.firstChild(); curr != null ; curr = curr.Next())
      	{
		switch(curr.Type())
		{
			case 32770:
	 	   		processGroup(curr, m);
				break;
			case 32771:
				processFragment(curr, m);
				break;
			default:
		}
	}
	}

	private void preprocessGroup(CDXObject g, Molecule mol)
		throws MolFormatException
	{
		// First-pass walk of a group. Nested groups recurse and steps are recorded; alternative
		// groups found inside are processed in full at this point, fragments included.
		CDXObject curr = g.firstChild();
		while(curr != null) {
			switch(curr.Type())
			{
			case 32770:
				preprocessGroup(curr, mol);
	    	    	curr = curr.Next();
				continue;
			case 32778:
				processAltGroup(curr, mol);
				curr = curr.Next();
				continue;
			case 32782:
				processStep(curr, mol);
				curr = curr.Next();
				continue;
			default:
				curr = curr.Next();
			}
		}//while
	}

    /**
     * Process group.
     *
     * Processes the groups, fragments, texts and graphics of the group
     * into the given molecule.
     * 
     * @param g the group object
     * @param mol the root mol (or rxnmol inherited)
     * 
     * @throws MolFormatException the mol format exception
     */
    private void processGroup(CDXObject g, Molecule mol)
        			throws MolFormatException
    {
        // Second-pass walk of a group: nested groups recurse, and fragments, text and graphics are
        // read into mol.
        CDXObject curr = g.firstChild();
        while(curr != null) {
            switch(curr.Type())
            {
            case 32770:
                processGroup(curr, mol);
                curr = curr.Next();
                continue;
	        case 32771:
		    processFragment(curr, mol);
                    curr = curr.Next();
                    continue;
	        case 32774:
		           	processText(curr, mol);
		        	curr = curr.Next();
					continue;
            case 32775:
                       	processGraphic(curr, mol);
                       	curr = curr.Next();
			continue;
		   default:
			curr = curr.Next();
		}
		}//while
	}

    /**
     * Creates a mol.
     *
     * @return the molecule (RgMolecule) created by the reader
     */
    public Molecule createMol()
    {
		// An RgMolecule is returned so that readMol and processPage can place reaction roots and
		// R-group definitions in it.
		RgMolecule mol = new RgMolecule();
		return mol;
    }

	/**
    * Reads the CDX object tree into a new molecule set as the main molecule
    * graph of the document.
    */
    public MDocument readDocument(CDXObject root, MDocument md) throws MolFormatException
    {
	    sb.append(root.toString());
            Molecule mol = createMol();
	    // The new molecule is registered as the document's main graph before reading; the document
	    // returned is the one the molecule holds after readMol.
	    md.setMainMoleculeGraph(mol);
            readMol(root, mol);
	    md = mol.getDocument();
            return md;
    }
}
