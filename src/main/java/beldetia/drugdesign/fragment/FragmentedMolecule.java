package beldetia.drugdesign.fragment;

import beldetia.reaction.FragmenterConfig;
import beldetia.struc.CEdge;
import beldetia.struc.CGraph;
import beldetia.struc.CNode;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A molecule with fragmentation data added. The main structural graph of this molecule will be the
 * substructure of the molecule. Additionally this molecule stores attachment points and connections
 * between the attachment points. This may be also viewed a as molecule graph with special vertices
 * and edges which store additional data.
 */
public class FragmentedMolecule extends Molecule {
	/**
	 * Attachment point of this molecule.
	 */
	static class Attachment {
		/**
		 * Atom of the attachment.
		 */
		private MolAtom atom = null;

		/**
		 * Attachment data.
		 */
		private FragmentConnectionTypes.FCTRecord type = null;

		/**
		 * @param atom
		 *            Atom of the attachment
		 * @param type
		 *            Attachment.
		 */
		Attachment(MolAtom atom, FragmentConnectionTypes.FCTRecord type) {
			this.atom = atom;
			this.type = type;
		}
	}

	/**
	 * Connection between two fragments.
	 */
	static class Connection {
		/**
		 * Bond of the connection.
		 */
		private MolBond bond = null;

		/**
		 * Type of the first end point (reactant group type).
		 */
		private FragmentConnectionTypes.FCTRecord type1 = null;

		/**
		 * Type of the second end point (reactant group type).
		 */
		private FragmentConnectionTypes.FCTRecord type2 = null;

		/**
		 * Creates a new connection instance attached to the specified bond.
		 * 
		 * @param bond
		 *            Bond of the connection.
		 * @param type1
		 *            Type of the first end point.
		 * @param type2
		 *            Type of the second end point.
		 */
		Connection(MolBond bond, FragmentConnectionTypes.FCTRecord type1,
				FragmentConnectionTypes.FCTRecord type2) {
			this.bond = bond;
			this.type1 = type1;
			this.type2 = type2;
		}
	}

	/**
	 * List (Attachment) of this molecule.
	 */
	private ArrayList attachments = new ArrayList();

	/**
	 * List (Connection) of this molecule.
	 */
	private ArrayList connections = new ArrayList();

	/**
	 * Creates a new FragmentedMolecule instance.
	 */
	public FragmentedMolecule() {
	}

	/**
	 * Creates a new fragmented molecule.
	 * 
	 * @param fragment
	 *            Fragment to be added to the fragment database.
	 * @param name
	 *            Fragment name of the fragment.
	 * @param fc
	 *            Fragmentation configuration.
	 * @param fct
	 *            Set of fragmentation data.
	 * @throws FragmentationException
	 */
	public FragmentedMolecule(Molecule fragment, String name, FragmenterConfig fc,
			FragmentConnectionTypes fct) throws FragmentationException {
		// Copying the fragment's atoms and bonds first lets the superatom S-group below be built
		// over this molecule's own atoms.
		fuse(fragment);
		String[] keys = fragment.properties().getKeys();
		for (int j = 0; j < keys.length; j++) {
			String key = keys[j];
			setPropertyObject(key, fragment.getPropertyObject(key));
		}
		// All atoms of the fragment are grouped into one superatom whose subscript is the fragment
		// name.
		SuperatomSgroup sgroup = new SuperatomSgroup(this, true);
		sgroup.setSubscript(name);

		// The S-group graph is a selection holding every atom fused in so far, so it covers the
		// whole fragment.
		SelectionMolecule smol = new SelectionMolecule();
		smol.fuse(this);
		sgroup.setSgroupGraph(smol);
		// Iterating backwards keeps atom indices stable if setting the parent reorders atoms.
		for (int i = getAtomCount() - 1; i >= 0; --i) {
			setSgroupParent(getAtom(i), sgroup, true);
		}
		// Attachments are read last, after the atoms are in place, because they refer to atoms of
		// this molecule.
		addAttachmentsFromTag(fct, fc);
	}

	/**
	 * Adds the attachments described by the aliases on the atoms.
	 * 
	 * @param fct
	 *            Rules for connection types.
	 * @throws FragmentationException
	 */
	private void addAttachmentsFromTag(FragmentConnectionTypes fct, FragmenterConfig fc)
			throws FragmentationException {
		String reactionName = null;
		int reactionMap = 0;
		for (int atom = 0; atom < this.getAtomCount(); atom++) {
			String connectionString = this.getConnectionString(atom);
			if (connectionString != null) {
				// Delimiters are returned as tokens and skipped, so an empty entry between two
				// commas is ignored rather than parsed.
				StringTokenizer tokenizer = new StringTokenizer(connectionString, ",", true);
				while (tokenizer.hasMoreElements()) {
					String token = tokenizer.nextToken();
					if (token.equals(",")) {
						continue;
					}
					// Each token must look like "name:number"; without a colon, substring throws,
					// and a non-numeric map throws NumberFormatException.
					int colonPos = token.indexOf(':');
					reactionName = token.substring(0, colonPos);
					reactionMap = Integer.parseInt(token.substring(colonPos + 1));
					FragmentConnectionTypes.FCTRecord type = fct.searchType(reactionName,
							reactionMap);
					// An unknown name and map pair aborts construction instead of silently
					// dropping the attachment.
					if (type == null) {
						throw new FragmentationException("Not found fragment type: "
								+ reactionName + ":" + reactionMap);
					}
					// One atom may get several attachments, one per token, for example
					// "rg1:1,rg2:3" gives two.
					addAttachment(this.getAtom(atom), type);
				}
			}
		}
	}

	/**
	 * Return the attachment data of an atom. Atom aliases describe attachments in the following
	 * format:
	 * 
	 * <br>
	 * <br>
	 * A_{rg1:RM1,rg2:RM2} <br>
	 * <br>
	 * or: <br>
	 * <br>
	 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;A_{rg1:RM1}
	 * <br>
	 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;A_{rg2:RM2}
	 * 
	 * @param atomNo
	 *            Atom index.
	 * @return Connection string.
	 */
	private String getConnectionString(int atomNo) {
		String aliasstr = this.getAtom(atomNo).getAliasstr();
		if (aliasstr == null) {
			return null;
		}
		// Only the first "_{" and the first "}" are used; for "C_{rg1:1}" this returns "rg1:1".
		int bInd = aliasstr.indexOf("_{");
		int lInd = aliasstr.indexOf("}");
		// A "}" before "_{" or a missing brace means the alias carries no attachment data.
		if (bInd == -1 || lInd == -1 || bInd + 2 > lInd) {
			return null;
		}
		return aliasstr.substring(bInd + 2, lInd);
	}

	/**
	 * Connects two fragmented molecules.
	 * 
	 * @param mol1
	 *            First molecule to connect.
	 * @param ai1
	 *            Index of the attachment on the first molecule.
	 * @param mol2
	 *            Second molecule to connect.
	 * @param ai2
	 *            Index of the attachment on the second molecule.
	 * @return The fused (connected) molecule.
	 * @throws FragmentationException
	 */
	public static FragmentedMolecule connect(FragmentedMolecule mol1, int ai1,
			FragmentedMolecule mol2, int ai2) throws FragmentationException {
		// Both inputs are cloned so the callers' molecules and attachment lists stay unchanged.
		mol1 = (FragmentedMolecule) mol1.clone();
		mol2 = (FragmentedMolecule) mol2.clone();

		// Atoms and types are read from the clones, because fusing moves those atom objects into
		// the new molecule.
		MolAtom atom1 = mol1.getAttachmentAtom(ai1);
		MolAtom atom2 = mol2.getAttachmentAtom(ai2);

		FragmentConnectionTypes.FCTRecord type1 = mol1.getAttachmentType(ai1);
		FragmentConnectionTypes.FCTRecord type2 = mol2.getAttachmentType(ai2);

		FragmentedMolecule mol = new FragmentedMolecule();
		mol.fuse(mol1);
		mol.fuse(mol2);
		// The connection is added after both fuses so that both atoms already belong to mol.
		mol.addConnection(atom1, type1, atom2, type2);
		return mol;
	}

	/**
	 * Splits a molecule at connection ci into exactly two new molecules; the input is cloned and
	 * left unchanged.
	 */
	public static FragmentedMolecule[] cleave(FragmentedMolecule mol, int ci)
			throws FragmentationException {
		mol = (FragmentedMolecule) mol.clone();
		MolBond bond = mol.getConnectionBond(ci);
		// Removing the bond turns its connection back into two attachments, so the halves get the
		// open ends.
		mol.removeEdge(bond); // this will update attachments and connections
		// The lists are saved because findFrags builds new molecules without copying this class's
		// lists.
		ArrayList attachments = mol.attachments;
		ArrayList connections = mol.connections;

		// splitting the molecule
		CGraph[] halves = mol.findFrags(FragmentedMolecule.class);
		// Any result other than two pieces means the connection bond did not separate the molecule
		// in two.
		if (halves.length != 2) {
			throw new FragmentationException("Panic: number of halves: " + halves.length);
		}
		FragmentedMolecule mol1 = (FragmentedMolecule) halves[0];
		FragmentedMolecule mol2 = (FragmentedMolecule) halves[1];

		// updating lists
		int size = attachments.size();
		for (int i = 0; i < size; ++i) {
			Attachment attachment = (Attachment) attachments.get(i);
			if (mol1.indexOf(attachment.atom) != -1) {
				mol1.attachments.add(attachment);
			} else if (mol2.indexOf(attachment.atom) != -1) {
				mol2.attachments.add(attachment);
			} else {
				throw new FragmentationException("Panic: non-existent attachment atom: "
						+ attachment.atom);
			}
		}
		size = connections.size();
		for (int i = 0; i < size; ++i) {
			Connection connection = (Connection) connections.get(i);
			if (mol1.indexOf(connection.bond) != -1) {
				mol1.connections.add(connection);
			} else if (mol2.indexOf(connection.bond) != -1) {
				mol2.connections.add(connection);
			} else {
				throw new FragmentationException("Panic: non-existent connection bond: "
						+ connection.bond);
			}
		}
		return new FragmentedMolecule[] {
				mol1, mol2
		};
	}

	/**
	 * Returns the number of attachments of this molecule.
	 * 
	 * @return Number of attachments.
	 */
	public int getAttachmentCount() {
		return this.attachments.size();
	}

	/**
	 * Returns the atom of an attachment.
	 * 
	 * @param i
	 *            Index of the attachment.
	 * @return The attachment atom.
	 */
	public MolAtom getAttachmentAtom(int i) {
		return ((Attachment) this.attachments.get(i)).atom;
	}

	/**
	 * Returns the type of the attachment.
	 * 
	 * @param i
	 *            Index of the attachment.
	 * @return Type of the attachment.
	 */
	public FragmentConnectionTypes.FCTRecord getAttachmentType(int i) {
		return ((Attachment) this.attachments.get(i)).type;
	}

	/**
	 * Returns the number of connections of this molecule.
	 * 
	 * @return The number of connections.
	 */
	public int getConnectionCount() {
		return this.connections.size();
	}

	/**
	 * Returns a connection of this molecule.
	 * 
	 * @param i
	 *            Index of the connection.
	 * @return The bond of the connection.
	 */
	public MolBond getConnectionBond(int i) {
		return ((Connection) this.connections.get(i)).bond;
	}

	/**
	 * Returns the type of the first end point of a connection.
	 * 
	 * @param i
	 *            Index of the connection.
	 * @return The type of the first end point.
	 */
	public FragmentConnectionTypes.FCTRecord getConnectionType1(int i) {
		return ((Connection) this.connections.get(i)).type1;
	}

	/**
	 * Returns the type of the second end point of a connection.
	 * 
	 * @param i
	 *            Index of the connection.
	 * @return The type of the second end point.
	 */
	public FragmentConnectionTypes.FCTRecord getConnectionType2(int i) {
		return ((Connection) this.connections.get(i)).type2;
	}

	/**
	 * Adds an attachment to this molecule.
	 * 
	 * @param atom
	 *            Atom of the attachment.
	 * @param type
	 *            Type of the attachment.
	 */
	public void addAttachment(MolAtom atom, FragmentConnectionTypes.FCTRecord type) {
		this.attachments.add(new Attachment(atom, type));
	}

	/**
	 * Adds a connection to the molecule. This means that atom1 and type1 on the one side and atom2
	 * and type2 on the other side will be connected using a new bond. The new bond order will be
	 * determined by look-up in type1.
	 * 
	 * @param atom1
	 *            First attachment atom.
	 * @param type1
	 *            Type of the first attachment.
	 * @param atom2
	 *            Second attachment atom.
	 * @param type2
	 *            Type of the second attachment.
	 * @return The added bond.
	 */
	public MolBond addConnection(MolAtom atom1, FragmentConnectionTypes.FCTRecord type1,
			MolAtom atom2, FragmentConnectionTypes.FCTRecord type2)
			throws FragmentationException {
		// The bond order is the entry at the same index in type1's compatible bond orders as type2
		// has in its compatible types; types are compared by identity.
		int order = -1;
		List types = type1.getCompatibleConnectionTypes();
		for (int i = types.size() - 1; i >= 0; --i) {
			if (types.get(i) == type2) {
				order = type1.getCompatibleBondOrders().elementAt(i);
				break;
			}
		}
		// An order of -1 means type2 is not in type1's compatible list, so no bond is made.
		if (order == -1) {
			throw new FragmentationException("Incompatible types:" + type1 + " and " + type2);
		}
		// Only the first matching attachment on each side is consumed; any other attachments on
		// the same atom stay open.
		for (int i = 0; i < this.attachments.size(); ++i) {
			Attachment attachment = (Attachment) this.attachments.get(i);
			if (attachment.atom == atom1 && attachment.type == type1) {
				this.attachments.remove(i);
				break;
			}
		}
		for (int i = 0; i < this.attachments.size(); ++i) {
			Attachment attachment = (Attachment) this.attachments.get(i);
			if (attachment.atom == atom2 && attachment.type == type2) {
				this.attachments.remove(i);
				break;
			}
		}
		MolBond bond = new MolBond(atom1, atom2);
		bond.setType(order);
		// The connection is recorded before the bond is added to the molecule.
		this.addConnection(bond, type1, type2);
		this.add(bond);
		return bond;
	}

	/**
	 * Adds a connection to the molecule.
	 * 
	 * @param bond
	 *            Bond of the connection.
	 * @param type1
	 *            Type of the first end point of the connection.
	 * @param type2
	 *            Type of the second end point of the connection.
	 */
	private void addConnection(MolBond bond, FragmentConnectionTypes.FCTRecord type1,
			FragmentConnectionTypes.FCTRecord type2) {
		this.connections.add(new Connection(bond, type1, type2));
	}

	//
	// CGraph implementation
	//

	/**
	 * Copies the attachment and connection data to the target molecule.
	 * 
	 * @param g
	 *            Target molecule.
	 * 
	 * @see beldetia.struc.Molecule#clonecopy(beldetia.struc.CGraph)
	 */
	public void clonecopy(CGraph g) {
		// After the superclass copies the graph, attachments and connections are remapped by index
		// so they point at the target's own atoms and bonds.
		super.clonecopy(g);
		if (g instanceof FragmentedMolecule) {
			FragmentedMolecule m = (FragmentedMolecule) g;
			// The target lists are cleared first so that copying into a reused molecule does not
			// leave entries from before.
			m.attachments.clear();
			m.connections.clear();
			int size = this.attachments.size();
			for (int i = 0; i < size; ++i) {
				Attachment attachment = (Attachment) this.attachments.get(i);
				int index = this.indexOf(attachment.atom);
				m.addAttachment(m.getAtom(index), attachment.type);
			}
			size = this.connections.size();
			for (int i = 0; i < size; ++i) {
				Connection connection = (Connection) this.connections.get(i);
				int index = this.indexOf(connection.bond);
				m.addConnection(m.getBond(index), connection.type1, connection.type2);
			}
		}
	}

	/**
	 * Copies the attachment and connection lists to the target molecule.
	 * 
	 * @param g
	 *            Target molecule.
	 * @see beldetia.struc.Molecule#clonelesscopy(beldetia.struc.CGraph)
	 */
	public void clonelesscopy(CGraph g) {
		// The lists are shallow copies: the target shares the same Attachment and Connection
		// objects, which still refer to this molecule's atoms and bonds.
		super.clonelesscopy(g);
		if (g instanceof FragmentedMolecule) {
			FragmentedMolecule m = (FragmentedMolecule) g;
			m.attachments = (ArrayList) this.attachments.clone();
			m.connections = (ArrayList) this.connections.clone();
		}
	}

	/**
	 * Clones the molecule.
	 * 
	 * @return The clone.
	 * @see beldetia.struc.Molecule#cloneMolecule()
	 */
	public Molecule cloneMolecule() {
		FragmentedMolecule m = new FragmentedMolecule();
		clonecopy(m);
		return m;
	}

	/**
	 * Adds the attachments and connections of the fused molecule to this molecule.
	 * 
	 * @param graph
	 *            Fused molecule.
	 * @param check
	 *            Passed on to the superclass.
	 * @see beldetia.struc.Molecule#fuse0(beldetia.struc.CGraph, boolean)
	 */
	protected void fuse0(CGraph graph, boolean check) {
		// The lists are merged before the superclass fuse; the entries keep the same atom and bond
		// objects that the fuse moves over.
		if (graph instanceof FragmentedMolecule) {
			FragmentedMolecule m = (FragmentedMolecule) graph;
			this.attachments.addAll(m.attachments);
			this.connections.addAll(m.connections);
		}
		super.fuse0(graph, check);
	}

	/**
	 * Merges two nodes.
	 * 
	 * @param that
	 *            Atom that takes over the attachments of the other atom.
	 * @param a
	 *            Atom merged into the first one.
	 * @see beldetia.struc.Molecule#mergeNodes(beldetia.struc.CNode, beldetia.struc.CNode)
	 */
	public void mergeNodes(CNode that, CNode a) {
		// replace a with that in the attachment list
		this.replaceAttachments((MolAtom) a, (MolAtom) that);
		super.mergeNodes(that, a);
	}

	/**
	 * Sets an atom on the specified position. Update the attachment list.
	 * 
	 * @param i
	 *            Position of the new node.
	 * @param node
	 *            New atom.
	 */
	protected void setNode0(int i, CNode node) {
		// replace atom in the attachment list
		this.replaceAttachments(this.getAtom(i), (MolAtom) node);
		super.setNode0(i, node);
	}

	/**
	 * Replaces the atoms of the attachement list.
	 * 
	 * @param from
	 *            Atom to be replaced.
	 * @param to
	 *            Replacement atom.
	 * @return True if replacement was done; false, otherwise.
	 */
	private boolean replaceAttachments(MolAtom from, MolAtom to) {
		boolean replaced = false;
		// All matches are replaced, since one atom can carry several attachments.
		for (int i = this.attachments.size() - 1; i >= 0; --i) {
			Attachment attachment = (Attachment) this.attachments.get(i);
			if (attachment.atom == from) {
				attachment.atom = to;
				replaced = true;
			}
		}
		return replaced;
	}

	/**
	 * Removes attachments from the attachment list.
	 * 
	 * @param atom
	 *            Atom of the attachment list element to be removed.
	 * @return True if nothing was removed; false, otherwise.
	 */
	private boolean removeAttachments(MolAtom atom) {
		int size = this.attachments.size();
		for (int i = size - 1; i >= 0; --i) {
			Attachment attachment = (Attachment) this.attachments.get(i);
			if (attachment.atom == atom) {
				this.attachments.remove(i); // dereference atom here
			}
		}
		// The return value is true when nothing was removed.
		return this.attachments.size() == size;
	}

	/**
	 * Removes a connection.
	 * 
	 * @param bond
	 *            Bond of the connection element to be removed.
	 * @return True, if the connection existed.
	 */
	private boolean removeConnection(MolBond bond) {
		// remove connection bond: convert it first to attachments
		for (int i = this.connections.size() - 1; i >= 0; --i) {
			Connection connection = (Connection) this.connections.get(i);
			if (connection.bond == bond) {
				this.addAttachment(bond.getAtom1(), connection.type1);
				this.addAttachment(bond.getAtom2(), connection.type2);
				this.connections.remove(i);
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes an atom from the molecule.
	 * 
	 * @param node
	 *            Atom to be removed.
	 * @param cleanupFlags
	 *            Cleanup data after node deletion.
	 */
	public void removeNode(CNode node, int cleanupFlags) {
		super.removeNode(node, cleanupFlags);
		// Attachments on the deleted atom are dropped, so none point at an atom no longer in the
		// molecule.
		this.removeAttachments((MolAtom) node);
	}

	/**
	 * Removes a node from position.
	 * 
	 * @param i
	 *            Position if atom to be removed.
	 * @param cleanupFlags
	 *            Cleanup data after node deletion.
	 */
	public void removeNode(int i, int cleanupFlags) {
		// The atom is fetched before removal because index i is no longer valid after it.
		MolAtom atom = this.getAtom(i);
		super.removeNode(i, cleanupFlags);
		this.removeAttachments(atom);
	}

	/**
	 * Removes a connection.
	 * 
	 * @param edge
	 *            Bond of the connection to be removed.
	 * @param cleanupFlags
	 *            Cleanup data after bond deletion.
	 */
	protected void removeEdge(CEdge edge, int cleanupFlags) {
		// convert the connection to attachments before the bond is removed
		this.removeConnection((MolBond) edge);
		super.removeEdge(edge, cleanupFlags);
	}

	/**
	 * Remove a connection.
	 * 
	 * @param i
	 *            Index of the bond to be removed.
	 * @param cleanupFlags
	 *            Cleanup data after bond deletion.
	 */
	protected void removeEdge(int i, int cleanupFlags) {
		// convert the connection to attachments before the bond is removed
		this.removeConnection(this.getBond(i));
		super.removeEdge(i, cleanupFlags);
	}

	/**
	 * Removes the connections of the molecule.
	 * 
	 */
	public void removeAllEdges() {
		// don't get rid of attachments at the ends of bonds
		for (int i = this.connections.size() - 1; i >= 0; --i) {
			Connection connection = (Connection) this.connections.get(i);
			this.addAttachment(connection.bond.getAtom1(), connection.type1);
			this.addAttachment(connection.bond.getAtom2(), connection.type2);
		}
		this.connections.clear();
		super.removeAllEdges();
	}

	/**
	 * Removes all atoms, bonds along with the attachments and connections.
	 */
	public void removeAll() {
		this.attachments.clear();
		this.connections.clear();
		super.removeAll();
	}

	/**
	 * Removes all the attachments.
	 */
	public void clear() {
		// Only attachments are cleared here; connections are left as they are.
		this.attachments.clear();
		super.clear();
	}

	/**
	 * Remove the connections.
	 * 
	 * @param format
	 *            Format of the import.
	 */
	public void clearForImport(String format) {
		// Only connections are cleared here; attachments are left as they are.
		this.connections.clear();
		super.clearForImport(format);
	}

	/**
	 * Creates a new instance with the same type.
	 * 
	 * @return The new instance.
	 */
	public CGraph newInstance() {
		FragmentedMolecule m = new FragmentedMolecule();
		this.makeItSimilar(m);
		return m;
	}

	/**
	 * Returns the number of fragments in the fragmented molecule. If there are atoms in it but no
	 * connections, the <code>getFragmentCount()</code> return 1. The following two forms are
	 * equivalent:
	 * 
	 * <pre>
	 * 
	 * if (fmol.getAtomCount() == 0)
	 * 	{
	 * 		h = 0;
	 * 	}
	 * 
	 * ...equals to:
	 * 
	 * if (fmol.getFragmentCount() == 0)
	 * 	{
	 * 		h = 0;
	 * 	}
	 * 
	 * ...equals to:
	 * 
	 * if (fmol.getFragmentCount() == 0)
	 *     h = 0;
	 * 
	 * ...equals to:
	 * 
	 * if (fmol.getAtomCount() == 0) h = 0;
	 * </pre>
	 * 
	 * This is a small difference as compared to the <code>Molecule.getFragmentCount()</code> method
	 * because we want to have additional informations about the existence of atoms also.
	 * 
	 * @return Number of fragments.
	 */
	public int getFragmentCount() {
		// Each connection joins two fragments, so n connections mean n + 1 fragments; with no
		// atoms the count is 0.
		if (this.getAtomCount() > 0) {
			return this.getConnectionCount() + 1;
		}
		return 0;
	}

	/**
	 * Returns the list index of the first attachment whose type is the same object as type, or -1
	 * if there is none.
	 */
	public int getFirstAttachmentIndex(FragmentConnectionTypes.FCTRecord type) {
		int i = 0;
		for (Iterator iterator = this.attachments.iterator(); iterator.hasNext(); ++i) {
			Attachment attachment = (Attachment) iterator.next();
			if (attachment.type == type) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns a random compatible attachment index.
	 * 
	 * @param type
	 *            Type of the attachment to be investigated.
	 * @return A random index if there are compatible attachments; -1 otherwise.
	 */
	public int getRandomCompAttachmentIdx(FragmentConnectionTypes.FCTRecord type) {
		// The first pass counts compatible attachments and the second returns the index of the one
		// drawn, so each is equally likely.
		int count = 0;
		Vector compTypes = type.getCompatibleConnectionTypes();
		for (Iterator iterator = this.attachments.iterator(); iterator.hasNext();) {
			Attachment attachment = (Attachment) iterator.next();
			if (compTypes.contains(attachment.type)) {
				++count;
			}
		}
		if (count == 0) {
			return -1;
		}
		// Math.random() is below 1, so index stays in the range 0 to count - 1.
		int index = (int) (Math.random() * count);
		int i = 0;
		for (Iterator iterator = this.attachments.iterator(); iterator.hasNext(); ++i) {
			Attachment attachment = (Attachment) iterator.next();
			if (compTypes.contains(attachment.type)) {
				if (index == 0) {
					return i;
				}
				--index;
			}
		}
		return -1;
	}
}
