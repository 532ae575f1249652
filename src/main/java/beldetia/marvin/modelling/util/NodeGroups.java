/*
 * Partitions node indexes into groups by equal label, numbering the groups by ascending label, and
 * keeps both directions: node to group and group to its nodes. The closedToList checks then ask
 * whether a node list takes only whole groups.
 */
package beldetia.marvin.modelling.util;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.struc.myMolecule;

import java.util.BitSet;

public class NodeGroups {
	int [] nodeToGroup;
	int groupCount = 0;
	int [][] groupToNodes;

	public NodeGroups(int [] labels) {
		if (CleanArgs.doVerbose())
			CleanArgs.verbose("new NodeGroups()",U.sel(labels));			
		
		nodeToGroup = new int [labels.length];
		int [] tmp = new int [nodeToGroup.length];
		
		// Repeatedly picks the smallest label not yet recorded in tmp and appends it, so tmp ends
		// up holding the distinct labels in ascending order; e.g. labels {5,2,5,7} give tmp
		// {2,5,7}.
		boolean found = true;
		int lab;
		groupCount = 0;
		//extra sorting
		while (found) {
			found = false;
			lab = 0;  
			for (int i = 0;i < labels.length;i++) {
				if (!U.contains(tmp,groupCount,labels[i])) {
					if (found) {
						if (lab > labels[i]) lab = labels[i];
					}
					else {
						lab = labels[i];
						found = true;
					}					
				}
			}
			if (found) tmp[groupCount++] = lab;			
		}

		// Each node gets the index of its label in tmp; for the example nodeToGroup is {1,0,1,2}.
		for (int i = 0;i < labels.length;i++) {			
			found = false;
			for (int j = 0;j < groupCount;j++) {
				if (tmp[j] == labels[i]) {
					found = true;
					nodeToGroup[i] = j;
					break;
				}
			}
			// Every label was recorded by the loop above, so this is reached only if the two
			// passes disagree.
			if (!found) throw new UnsupportedOperationException("Internal error in NodeGroups.");
		}		
		
		// tmp is reused first to count each group's nodes, then as a fill cursor per group, giving
		// groupToNodes {{1},{0,2},{3}} for the example.
		for (int i = 0;i < groupCount;i++) tmp[i] = 0;
		for (int i = 0;i < nodeToGroup.length;i++) {
			tmp[nodeToGroup[i]]++; 
		}

		groupToNodes = new int [groupCount][];
		for (int i = 0;i < groupCount;i++) {
			groupToNodes[i] = new int [tmp[i]];
			tmp[i] = 0;
		}

		for (int i = 0;i < nodeToGroup.length;i++) {
			int g = nodeToGroup[i]; 
			groupToNodes[g][tmp[g]++] = i;
		}		
	}
	
	public void placeApplet(myMolecule m) {
		placeApplet(m,"EQgroups");
	}
	
	/**
	 * Does nothing without a debug printer or when m.a differs from the node count.
	 */
	public void placeApplet(myMolecule m, String btnlabel) {
		debugPrintout debug = CleanArgs.getDebug();
    	if (debug == null) return;  
		if (m.a != nodeToGroup.length) {
			debug.println("ERROR! node count mismatch");
			return;
		}		

		String [] desc = new String [groupToNodes.length];
		for (int i = 0;i < desc.length;i++) desc[i] = "group[ " + i + " ]"; 
		m.placeApplets(btnlabel,U.sel(groupToNodes),desc);					
	}	
	
	public boolean closedToLists(int [][] lists) {
		for (int i = 0;i< lists.length;i++) {
			if (!closedToList(lists[i])) return false;
		}
		return true;
	}
	
	/**
	 * True when every group with a node in the list has all its nodes there; with the groups
	 * above, {0,2} passes and {0} fails. A group's bits are cleared once it is checked, so its
	 * other nodes are not checked again.
	 */
	public boolean closedToList(int [] list) {
		BitSet b = new BitSet(nodeToGroup.length);
		for (int i = 0;i < list.length;i++) b.set(list[i]);
		for (int i = 0;i < list.length;i++) {		
			if (b.get(list[i])) {
				int igroup = nodeToGroup[list[i]];
				for (int j = 0;j < groupToNodes[igroup].length;j++) {
					int n = groupToNodes[igroup][j];					
					if (!b.get(n)) return false;
					b.clear(n); 
				}
			}
		}		
		return true;
	}

	public boolean closedToList(int group, int [] list) {
		BitSet b = new BitSet(nodeToGroup.length);
		for (int i = 0;i < list.length;i++) b.set(list[i]);
		for (int j = 0;j < groupToNodes[group].length;j++) {
			int n = groupToNodes[group][j];					
			if (!b.get(n)) return false;
		}
		return true;
	}
	
	public int getGroupCount() {
		return groupToNodes.length;
	}
	
	/**
	 * Returns the internal array, not a copy.
	 */
	public int [] getGroup(int group) {
		return groupToNodes[group];
	}
	
	public int getGroupForAtom(int atom) {
		return nodeToGroup[atom];  
	}
}
