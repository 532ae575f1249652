/*
 * Names an acyclic molecule or submolecule by splitting it into IUPAC parts. Each instance runs
 * one pass. findGroups matches characteristic groups with GroupSearch and records them in the
 * parallel lists matches, groupRoots and groupStarts, marking their atoms in marker. make then
 * tries, in order, a group on the radical, an ether, a whole-molecule or parent group, and finally
 * principal chains. Principal chains are found by depth-first search from chain ends, ranked with
 * ChainComparator, and built into Chain parts whose side branches come from fresh Acyclic
 * instances on the same molecule. marker is the state shared across all these steps: part and
 * branches set atoms to -2 as they are consumed, so later searches skip them, and callers clone
 * and restore it when they build alternatives.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/*
 * Builds parts with acyclic IUPAC root.
 * Finds principal chains, parent groups.
 */
public class Acyclic {
    Molecule m;
    /**
     * Per-atom state, indexed by m.indexOf: 0 is free; -1 is held by a matched group, the excluded
     * root, or a chain hanging off a group that cannot take substituents, and chain search does
     * not cross it; -2 is consumed by a built part and branches skip it; a positive value on a
     * group root counts its bonds plus one minus the group connections.
     */
    int[] marker;
    /**
     * Indexed by the atom index passed to findSubstituents for a matched atom carrying extra
     * substituents; holds the index of that match's first matched atom and is handed to
     * Chain.create.
     */
    int[] substituentRootGroupRoot;

    /**
     * A one-atom molecule is named as MonoNuclear; anything larger is built as a main, complete
     * fragment that acts as parent.
     */
    static Part create(Molecule m) {
        if(m.getAtomCount() == 1)
            return new MonoNuclear(m);
        return new Acyclic(m).create(true, true);
    }

    // submolecule creation
    Acyclic(Molecule m) {
        this.m = m;
        marker = new int[m.getAtomCount()];
        substituentRootGroupRoot = new int[m.getAtomCount()];
    }

    // branch creation
    Acyclic(Molecule m, int[] atomIndexMap, MolAtom root, MolAtom radical, TopologyAnalyser topologyAnalyser) {
        this(m);
        this.atomIndexMap = atomIndexMap;
        this.root = root;
        this.radical = radical;
        this.topologyAnalyser = topologyAnalyser;
    }

    Acyclic(Molecule m, MolAtom radical, MolBond rootBond, int[] atomIndexMap, ArrayList parts, IntVector substituted, TopologyAnalyser topologyAnalyser) {
        this(m, radical, rootBond, atomIndexMap, parts, topologyAnalyser);
        // The substituted vector is flattened to an array here, or left null when none was given.
        this.substituted = substituted == null ? null : substituted.toArray();
    }

    Acyclic(Molecule m, MolAtom radical, MolBond rootBond, int[] atomIndexMap, ArrayList parts, TopologyAnalyser topologyAnalyser) {
        this(m);
        this.radical = radical;
        this.rootBond = rootBond;
        this.atomIndexMap = atomIndexMap;
        this.parts = parts;
        this.topologyAnalyser = topologyAnalyser;
    }

    /**
     * Holds MolAtom[] candidates that all compare equal to the best found so far; addCandidate
     * clears it whenever a strictly better chain arrives.
     */
    ArrayList principalChains = new ArrayList();

    MolAtom root = null;
    MolAtom radical;

    MolBond rootBond;
    int[] atomIndexMap; // for substituent name calculation
    ArrayList parts;

    /**
     * An explicit rootBond wins; otherwise the bond is looked up between root and radical, and
     * there is none without a root.
     */
    MolBond getRootBond() {
        if(rootBond != null)
            return rootBond;
        if(root == null)
            return null;
        return (MolBond)root.getEdgeTo(radical);
    }

    /**
     * Indices of group root atoms whose marker fell to 2 or less after the group connections were
     * subtracted; findPrincipalChainCandidates also starts chain searches from them.
     */
    IntVector additionalEnds = new IntVector();
    int[] substituted;
    TopologyAnalyser topologyAnalyser;
    boolean incompleteMatch = false; // true if a match contains a placeholder atom that is left unmarked

    /**
     * Maps a submolecule atom to its atom in the original molecule; callers such as findGroups
     * fall back to the local atom when this gives null.
     */
    MolAtom global(MolAtom atom) {
        return SubmoleculeBuilder.originalAtom(atom);
    }

    private void findRadical() {
        // Scans from the last index down, so if several atoms are radicals the lowest index is
        // kept.
        for(int i = m.getAtomCount(); --i >= 0;) {
            MolAtom a = m.getAtom(i);
            if(Chem.isRadical(global(a)))
                radical = a;
        }
    }

    Part create(boolean completeFragment, boolean asParent) {
        return make(true, completeFragment, asParent, false, false);
    }

    Part branch() {
        return branch(false, false);
    }

    Part branch(boolean preventParentCandidate, boolean groupSubstituent) {
        // preventParentCandidate reaches make as its ether flag, which later makes Chain.create
        // ignore the radical.
        return make(false, false, false, preventParentCandidate, groupSubstituent);
    }

    private Part make(boolean main, boolean completeFragment, boolean asParent, boolean ether, boolean groupSubstituent) {
        // Branch instances normally arrive with a radical, so the scan runs only for main creation
        // or for branches built without one.
        if(radical == null)
            findRadical();
        // Marking the root -1 before findGroups keeps group matches and chain ends from reaching
        // back into the part this branch hangs from.
        if(root != null) {
            int rootIndex = m.indexOf(root);
            if(rootIndex != -1)
                marker[rootIndex] = -1;
        }
        // findGroups may clear radical when it turns a group, so every later step sees the turned
        // state.
        findGroups();

        Part res;
        // A group starting on the radical takes priority over every other interpretation.
        res = findGroupOnRadical();
        if(res != null)
            return res;

        res = findEther(asParent);
        if(res != null) {
            if(main)
                res.originalMolecule = m;
            return res;
        }


        // Only the main fragment may be named as one whole-molecule group or by its most senior
        // parent group.
        if(main) {
            res = findSingleGroup(completeFragment);
            if(res != null)
                return res;
            res = getParentGroup(true);
            if(res != null)
                return res;
        }


        res = findPrincipalChainCandidates();
        if(res != null)
            return res;

        // With no chain candidate, the best parent group is used; this can still return null.
        if(principalChains.size() == 0)
            return getParentGroup(false);

        // Consecutive duplicate candidates are collapsed before a part is built for each one.
        Util.removeConsecutiveArrayDuplicates(principalChains);


        // The main and branch paths differ in how a single candidate and simple groups are
        // handled.
        return main ? choosePrincipalChainAsMain(asParent) : choosePrincipalChainAsBranch(ether, groupSubstituent);
    }

    private Part findPrincipalChainCandidates() {
        // For a turned group, the chain may only continue from its carbon root, and only when the
        // group eats carbon; radical is set to that atom temporarily so the search keeps only
        // paths through it, then cleared again.
        if(turnedGroup >= 0) {
            int rootIndex = groupRoots.get(turnedGroup);
            if(rootIndex != -1) {
                MolAtom a = m.getAtom(rootIndex);
                if(a.getAtno() == 6 && match(turnedGroup).group.eatCarbon) {
                    radical = a;
                    findPrincipalChain(a);
                    radical = null;
                }
            }

            // With no chain through the turned group's root, the turned group itself becomes the
            // part, built from its start atom.
            if(principalChains.size() == 0)
                return group(turnedGroup, root, m.getAtom(groupStarts.get(turnedGroup)));
        } else {
            // Without a root, every unblocked atom with at most one edge starts a search; with a
            // root, ends are the leaves reached by walking from the radical away from the root.
            MolAtom[] ends = root == null ? findEnds() : findEnds(root);
            for(int e = ends.length; --e >= 0;) {
                findPrincipalChain(ends[e]);
            }
            for(int i = additionalEnds.size(); --i >= 0;) {
                MolAtom end = m.getAtom(additionalEnds.get(i));
                findPrincipalChain(end);
            }
        }
        // Last resort: a chain starting at the radical itself, for example when every end was
        // blocked.
        if(principalChains.size() == 0 && radical != null) {
            findPrincipalChain(radical);
        }
        return null;
    }

    private Part choosePrincipalChainAsMain(boolean asParent) {
        // One candidate is built directly on the live marker array.
        if(principalChains.size() == 1) {
            MolAtom[] principalChain = (MolAtom[])principalChains.get(0);
            return createChain(principalChain, asParent);
        }

        Part[] chains = new Part[principalChains.size()];
        // createChain changes marker by consuming atoms, so each candidate starts from a copy of
        // the original; after the loop marker holds the copy used for candidate 0.
        int[] originalMarker = marker;
        for(int i = principalChains.size(); --i >= 0;) {
            MolAtom[] principalChain = (MolAtom[])principalChains.get(i);
            marker = originalMarker.clone();
            chains[i] = createChain(principalChain, asParent);
        }
        return bestChain(chains);
    }

    private Part choosePrincipalChainAsBranch(boolean ether, boolean groupSubstituent) {
        Part res;
        if(principalChains.size() == 1) {
            MolAtom[] principalChain = (MolAtom[])principalChains.get(0);
            // A one-atom chain whose original atom is a simple group becomes a SimpleGroup, bound
            // to rootBond when there is one and to root otherwise.
            if(principalChain.length == 1) {
                MolAtom a = global(principalChain[0]);
                if(SimpleGroup.isGroup(a) || SimpleGroup.isGroup2(a)) {
                    if(rootBond != null)
                        return SimpleGroup.create(rootBond, a);
                    return SimpleGroup.create(root, principalChain[0]);
                }
            }

            if(rootBond != null) {
                res = createChainOrGroup(principalChain, ether);
            } else {
                HashMap atomOwner = new HashMap();
                // Without a root bond the chain is attached through root; an ether branch passes
                // no radical.
                res = Chain.create(m, atomOwner, atomIndexMap, root, ether ? null : radical, principalChain, branches(principalChain, atomOwner), groupSubstituent);
            }
        } else {
            // each candidate works on its own copy of the markers,
            // since a group substituent may eat carbon of the optimal chain

            Part[] chains = new Part[principalChains.size()];
            int[] originalMarker = marker;
            for(int i = principalChains.size(); --i >= 0;) {
                MolAtom[] principalChain = (MolAtom[])principalChains.get(i);
                marker = originalMarker.clone();
                Part res1;
                if(rootBond != null) {
                    res1 = createChainOrGroup(principalChain, ether);
                } else {
                    HashMap atomOwner = new HashMap();
                    res1 = Chain.create(m, atomOwner, atomIndexMap, root, ether ? null : radical, principalChain, branches(principalChain, atomOwner), groupSubstituent);
                }
                chains[i] = res1;
            }
            res = bestChain(chains);
        }
        // Only Chain results that carry their molecule get every atom recorded as owned.
        if(res.originalMolecule != null && res instanceof Chain) {
            // set owner of every atom to avoid duplicate substitution names
            for(int i = res.originalMolecule.getAtomCount(); --i >= 0;) {
                res.makeOwner(res.originalMolecule.getAtom(i));
            }
        }
        return res;
    }

    private Part createChain(MolAtom[] principalChain, boolean asParent) {
        // An ether built around the chain takes precedence over a plain chain.
        Part res = findEther(principalChain);
        if(res != null)
            return res;

        // A root bond that does not reach any chain atom cannot locate the attachment, so it is
        // dropped.
        if(!bondTouchesChain(rootBond, principalChain)) {
            rootBond = null;
        }

        if(asParent && m.getAtomCount() == 1 && (SimpleGroup.isGroup(principalChain[0]) || SimpleGroup.isGroup2(principalChain[0])))
            return SimpleGroup.create(rootBond, principalChain[0]);


        // A single carbon that is the root of a carbon-eating group is checked against the other
        // groups before becoming the chain.
        if(principalChain.length == 1 && principalChain[0].getAtno() == 6) {
            GroupDictionary.Structure g = asGroup(principalChain);
            if(g != null) {
                int main = findParentGroup(false);
                // If another group is the better parent, the molecule is named from that parent
                // group instead.
                if(main >= 0 && g != match(main).group)
                    return getParentGroup(false);
                MolAtom a = principalChain[0];
                for(int i = a.getBondCount(); --i >= 0;) {
                    MolAtom neighbour = (MolAtom)a.getLigand(i);
                    if(marker[m.indexOf(neighbour)] < 0)
                        continue;
                    // A neighbour that forms a single-atom group with a lower positive suffix
                    // juniority than g starts a new naming pass with that neighbour as radical and
                    // no root.
                    if(isSingleAtomGroup(neighbour, a) && SimpleGroup.create(a, neighbour).suffixJuniority() > 0 &&
                            SimpleGroup.create(a, neighbour).suffixJuniority() < g.suffixJuniority)
                        return new Acyclic(m, atomIndexMap, null, neighbour, topologyAnalyser).create(false, asParent);
                }
            }
        }

        return createChainOrGroup(principalChain, false);
    }

    private Part createChainOrGroup(MolAtom[] principalChain, boolean ether) {
        HashMap atomOwner = new HashMap();
        // With a radical, or for a lone amine nitrogen, only groups that have a prefix name are
        // attached as branch groups.
        Part[] branches = branches(principalChain, atomOwner, false, radical != null || isAmine(principalChain));

        // parts is set only by the rootBond constructors, so complete-group detection runs only
        // for those segments.
        if(parts != null) {
            CharacteristicGroup g = asCompleteGroup(principalChain, branches);
            if(g != null) {
                g.clearAsSuffix(); // this is a branch that is group used as suffix. Used in complexum.
                return g;
            }
        }

        // Without ether mode, the radical is passed on so Chain can place the free valence.
        return Chain.create(m, atomOwner, atomIndexMap, ether ? null : radical, rootBond, principalChain, branches, substituentRootGroupRoot);
    }

    static boolean isAmine(MolAtom[] chain) {
        // True only for a one-atom chain holding nitrogen whose charge is at most +1.
        if(chain.length != 1)
            return false;

        MolAtom a = chain[0];
        return a.getAtno() == 7 && a.getCharge() <= 1;
    }

    /**
     * rootBond belongs to the original molecule, so chain atoms are mapped to their original atoms
     * before the end atoms are compared.
     */
    private static boolean bondTouchesChain(MolBond bond, MolAtom[] chain) {
        if(bond == null)
            return false;
        for(int i = chain.length; --i >= 0;) {
            MolAtom a = chain[i];
            a = SubmoleculeBuilder.originalAtom(a);
            if(bond.getAtom1() == a || bond.getAtom2() == a)
                return true;
        }
        return false;
    }

    private Part findSingleGroup(boolean completeFragment) {
        // A whole-molecule group is possible only with no radical, no placeholder left unmarked,
        // and exactly one match.
        if(radical != null || incompleteMatch)
            return null;

        if(matches.size() == 1) {
            GroupMatch match = match(0);
            GroupDictionary.Structure group = match.group;
            // The single match must cover every atom and must not eat carbon to name the whole
            // fragment alone.
            if(group.query.getAtomCount() == m.getAtomCount() && !group.eatCarbon) {
                if(completeFragment && group.suffixName == null) {
                    // a complete fragment needs a suffix name: drop the match and free its atoms
                    matches.clear();
                    // The three parallel lists are cleared together so their indices stay aligned;
                    // only the match's own atoms are reset to free for chain search.
                    groupStarts.clear();
                    groupRoots.clear();
                    for(int i = match.map.length; --i >= 0;) {
                        marker[match.map[i]] = 0;
                    }
                    return null;
                }
                MolAtom root = groupRoots.get(0) < 0 ? null : m.getAtom(groupRoots.get(0));
                MolAtom start = groupStarts.get(0) < 0 ? null : m.getAtom(groupStarts.get(0));
                CharacteristicGroup g = part(0, root, null, start, false);

                match(0).setSpecialLocants(this, g);
                return g;
            } else if(groupRoots.get(0) == -1) {
                // the match has no root atom, so the group is built from its start
                return group(0, null, m.getAtom(groupStarts.get(0)));
            }
        }
        return null;
    }

    private CharacteristicGroup asCompleteGroup(MolAtom[] principalChain, Part[] branches) {
        // Applies only to a one-atom chain carrying exactly one branch, where that branch is a
        // CharacteristicGroup rooted on the chain atom rather than at the radical.
        if(principalChain.length != 1 || branches == null || branches.length != 1)
            return null;

        Part p = branches[0];
        if(p.root == radical || p.root != principalChain[0] || !(p instanceof CharacteristicGroup))
            return null;

        CharacteristicGroup g = (CharacteristicGroup)p;
        if(g.eatCarbon)
            return g;

        // For a nitrogen chain atom, an amino SimpleGroup built from the first match's start is
        // added to the group as a substituent.
        if(principalChain[0].getAtno() == 7 && g.group != null) {
            Part amino = SimpleGroup.create(m.getAtom(groupStarts.get(0)), principalChain[0]);
            g.addSubstituents(new Part[]{amino});
            return g;
        }
        return null;
    }

    private CharacteristicGroup part(int groupIndex, MolAtom root, MolAtom alternateRoot, MolAtom start, boolean asParent) {
        GroupMatch match = match(groupIndex);
        // Match atoms are marked consumed first, so the loop below does not take the group's own
        // atoms as substituents; placeholder query atoms stay unmarked.
        for(int i = match.map.length; --i >= 0;) {
            if(match.group.query.getAtom(i).getAtno() != 112)
                marker[match.map[i]] = -2;
        }

        GroupDictionary.Structure group = match.group;
        ArrayList groupSubstituents = null;
        // Extra neighbours of the start become substituents only for a parent group or a group
        // that does not eat carbon.
        if(start != null && (asParent || !group.eatCarbon)) { // substituents are only appended to a group that does not eat carbon, unless it is the parent
            for(int i = start.getBondCount(); --i >= 0;) {
                MolAtom neighbour = (MolAtom)start.getLigand(i);
                int neighbourIndex = m.indexOf(neighbour);
                int mark = marker[neighbourIndex];
                if(mark >= -1 && neighbour != root && neighbour != alternateRoot) {
                    // The neighbour is marked consumed before recursing so neither the new branch
                    // nor a later search takes it again.
                    marker[neighbourIndex] = -2;
                    Part subst = new Acyclic(m, atomIndexMap, start, neighbour, topologyAnalyser).branch();
                    if(groupSubstituents == null)
                        groupSubstituents = new ArrayList();
                    groupSubstituents.add(subst);
                }
            }
        }

        boolean turned = groupIndex == turnedGroup;

        MolAtom usualRadical = null;
        // A turned group is read backwards: its last matched atom becomes the start and its first
        // the usual radical.
        if(turned) {
            start = m.getAtom(match.map[match.map.length - 1]);
            usualRadical = m.getAtom(match.map[0]);
        }

        CharacteristicGroup res = CharacteristicGroup.create(root, alternateRoot, start, group, false, usualRadical);
        res.addSubstituents(groupSubstituents);
        res.originalMolecule = m;
        res.atoms = match.getAtoms(this);

        return res;
    }

    CharacteristicGroup group(int groupIndex, MolAtom appendage, MolAtom start) {
        return group(groupIndex, appendage, null, start, false);
    }

    CharacteristicGroup group(int groupIndex, MolAtom appendage, MolAtom alternateAppendage, MolAtom start, boolean defineParent) {
        CharacteristicGroup g = part(groupIndex, appendage, alternateAppendage, start, defineParent);
        GroupMatch match = match(groupIndex);

        // substituentRoots is laid out by findSubstituents as runs of [group atom, start, start,
        // ..., null]; for example [N, C1, C2, null] yields two group-substituent branches rooted
        // at N.
        ArrayList groupSubstituentRoots = match.substituentRoots;
        if(groupSubstituentRoots.size() > 0) {
            ArrayList groupSubstituents = new ArrayList(groupSubstituentRoots.size());
            Iterator it = groupSubstituentRoots.iterator();
            while(it.hasNext()) {
                MolAtom root = (MolAtom)it.next();
                MolAtom substituentStart;
                while((substituentStart = (MolAtom)it.next()) != null) {
                    groupSubstituents.add(new Acyclic(m, atomIndexMap, root, substituentStart, topologyAnalyser).branch(false, true));
                }
            }
            if(groupSubstituents != null)
                g.addSubstituents(groupSubstituents);
        }

        match.setSpecialLocants(this, g);
        return g;
    }

    void findPrincipalChain(MolAtom atom) {
        // The buffer is sized to the atom count because a path cannot be longer than that; with no
        // radical every path already counts as containing it.
        MolAtom[] chain = new MolAtom[m.getAtomCount()];
        findPrincipalChain(atom, null, chain, 0, radical == null);
    }

    /**
     * Depth-first path search. The shared buffer is overwritten at each depth, so sibling paths
     * reuse it and addCandidate copies it. Only maximal paths (leaves) that contain the radical
     * become candidates. The search does not step back to the previous atom, into root, or into
     * atoms marked -1.
     */
    void findPrincipalChain(MolAtom atom, MolAtom from, MolAtom[] chain, int len, boolean radicalFound) {
        chain[len++] = atom;
        radicalFound |= atom == radical;

        boolean couldExtend = false;
        for(int i = atom.getEdgeCount(); --i >= 0;) {
            MolAtom neighbour = (MolAtom)atom.getLigand(i);
            if(neighbour != from && neighbour != root && marker[m.indexOf(neighbour)] != -1) {
                couldExtend = true;
                findPrincipalChain(neighbour, atom, chain, len, radicalFound);
            }
        }
        if(couldExtend)
            return;

        if(!radicalFound)
            return;

        // Single-atom groups hanging at either end are trimmed off before the path is judged.
        MolAtom[] newChain = removeGroups(chain, len);
        if(newChain != chain) {
            chain = newChain;
            len = chain.length;
        }

        if(len > 1) {
            // eliminate unnecessary heteroatom
            MolAtom[] c = new MolAtom[len];
            System.arraycopy(chain, 0, c, 0, len);
            chain = seniorPart(c);
            // When no radical is present and seniorPart shortened the path, the homogeneous run
            // from the path start is offered too, so an alternative parent is not lost.
            if(radical == null && chain != c && matches.size() > 0) {
                MolAtom[] fromStart = homogeneousPart(c);
                if(!isGroup(fromStart)) {
                    addCandidate(fromStart, fromStart.length);
                } else if(Chem.isEtherAnalog(chain[0]) && chain.length <= 2 && hasExternalConnection(chain[0])) {
                    // ethers have to be kept in order finding the ether parent in findEther()
                    addCandidate(fromStart, fromStart.length);
                }
            }
            // len is updated from the trimmed chain before the final candidate is added.
            len = chain.length;
        }
        addCandidate(chain, len);
    }

    private boolean isGroup(MolAtom[] chain) {
        return asGroup(chain) != null;
    }

    private GroupDictionary.Structure asGroup(MolAtom[] chain) {
        // Only a one-atom chain can qualify; it counts as a group when its atom is the root of any
        // match that eats carbon, checking every occurrence in groupRoots.
        if(chain.length > 1)
            return null;
        MolAtom atom = chain[0];
        int index = m.indexOf(atom);
        for(int i = groupRoots.indexOf(index); i != -1; i = groupRoots.indexOf(index, i + 1)) {
            GroupDictionary.Structure group = match(i).group;
            if(group.eatCarbon)
                return group;
        }
        return null;
    }

    private void addCandidate(MolAtom[] chain, int len) {
        // A negative diff is strictly better and replaces all earlier candidates, zero is a tie
        // and is kept too, and positive is dropped; only len atoms are copied because the buffer
        // is reused.
        int diff = betterPrincipalChain(chain, len);
        if(diff <= 0) {
            if(diff < 0)
                principalChains.clear();
            MolAtom[] c = new MolAtom[len];
            System.arraycopy(chain, 0, c, 0, len);
            principalChains.add(c);
        }
    }

    void addSeniority(MolAtom atom, int[] seniority) {
        int juniority;
        // A charged atom adds its ion seniority; an amino acid adds nitrogen-class seniority and
        // stops there.
        if(atom.getCharge() != 0) {
            juniority = SimpleGroup.ionSeniority(atom);
            updateSeniority(juniority, seniority);
        }
        if(AminoAcid.isAminoAcid(atom)) {
            juniority = GroupDictionary.Structure.seniority(7, 0, 0);
            updateSeniority(juniority, seniority);
            return;
        }

        int idx = m.indexOf(atom);
        // A group starting at the atom is used first; otherwise a group rooted there, taking the
        // first match found in each list.
        int groupIndex = groupStarts.indexOf(idx);
        if(groupIndex == -1)
            groupIndex = groupRoots.indexOf(idx);
        if(groupIndex == -1)
            return;

        GroupDictionary.Structure match = match(groupIndex).group;
        juniority = match.suffixJuniority;
        updateSeniority(juniority, seniority);
    }

    /**
     * seniority[0] keeps the lowest juniority seen and seniority[1] how often it occurred.
     * Starting from {MAX, 0}: 5 gives {5,1}, 5 again {5,2}, 3 {3,1}, 7 is ignored, and -1 is
     * always ignored.
     */
    private static void updateSeniority(int juniority, int[] seniority) {
        if(juniority == -1)
            return;
        if(juniority > seniority[0])
            return;
        if(juniority < seniority[0]) {
            seniority[0] = juniority;
            seniority[1] = 1;
        } else {
            seniority[1]++;
        }
    }

    int betterPrincipalChain(MolAtom[] chain, int len) {
        if(principalChains.size() == 0)
            return -1;
        MolAtom[] principalChain = (MolAtom[])principalChains.get(0);
        return compareChains(chain, len, principalChain);
    }

    int compareChains(MolAtom[] chain, int len, MolAtom[] principalChain) {
        return ChainComparator.compare(chain, len, principalChain, this);
    }

    int[] chainSeniority(MolAtom[] chain, int len) {
        int[] seniority = new int[2];
        // A lone charged atom is ranked by ion class (4 for negative charge, 6 for positive) and
        // its element, with a count of 0.
        if(len == 1 && chain[0].getCharge() != 0) {
            MolAtom a = chain[0];
            int seniorityClass = a.getCharge() < 0 ? 4 : 6;
            seniority[0] = GroupDictionary.Structure.seniority(seniorityClass, Chem.seniority(a.getAtno()), 0);
            return seniority;
        }
        // MAX_VALUE means no group is on the chain until addSeniority lowers it.
        seniority[0] = Integer.MAX_VALUE;
        for(int i = len; --i >= 0;) {
            addSeniority(chain[i], seniority);
        }
        return seniority;
    }

    Part[] branches(MolAtom[] principalChain, HashMap atomOwner) {
        return branches(principalChain, atomOwner, false, radical != null);
    }

    Part[] branches(MolAtom[] principalChain, HashMap atomOwner, boolean ether, boolean prefixesOnly) {
        // A chain that covers the whole molecule has no branches, and null is returned instead of
        // an empty array.
        if(principalChain.length == m.getAtomCount())
            return null;

        // With a radical the value is 0; the suffix test below is skipped anyway, since it
        // requires radical == null.
        int bestJuniority = radical != null ? 0 : getBestBranchJuniority(principalChain);
                // lower juniority means better suffix

        ArrayList res = new ArrayList();
        for(int i = principalChain.length; --i >= 0;) {
            MolAtom cur = principalChain[i];

            int groupIndex = groupStarts.indexOf(m.indexOf(cur));
            // add primary group as branch if possible
            if(groupIndex != -1) {
                GroupDictionary.Structure group = match(groupIndex).group;
                // A group starting on the chain atom is attached if it can be a prefix, or,
                // without a radical, if it carries the best suffix juniority found on the chain.
                if(group.prefixName != null || (radical == null && group.suffixJuniority == bestJuniority)) {
                    MolAtom alternateRoot = null;
                    // At a chain end the adjacent chain atom serves as alternate root; inner atoms
                    // have none.
                    if(i == 0 && principalChain.length > 1)
                        alternateRoot = principalChain[1]; // to avoid different radical and non-radical states
                    else if(i > 0 && i == principalChain.length - 1)
                        alternateRoot = principalChain[i - 1];
                    CharacteristicGroup g = group(groupIndex, cur, alternateRoot, cur, false);
                    if(groupIndex == turnedGroup)
                        g.forceAsSuffix();
                    res.add(g);
                }
            }

            for(int n = cur.getEdgeCount(); --n >= 0;) {
                MolAtom neighbour = (MolAtom)cur.getLigand(n);

                // Hydrogens, the root and the chain's own adjacent atoms are not branches.
                if(neighbour.getAtno() == 1)
                    continue;
                if(neighbour == root)
                    continue;

                if(i != 0 && neighbour == principalChain[i - 1])
                    continue;
                if(i != principalChain.length - 1 && neighbour == principalChain[i + 1])
                    continue;

                int neighbourIndex = m.indexOf(neighbour);
                // Atoms already consumed by a group or an earlier branch are skipped so nothing is
                // named twice.
                if(marker[neighbourIndex] <= -2)
                    continue;

                groupIndex = groupStarts.indexOf(neighbourIndex);
                // In prefixes-only mode, a group without a prefix name is not treated as a group
                // and is named as a plain branch.
                if(groupIndex != -1 && prefixesOnly && match(groupIndex).group.prefixName == null)
                    groupIndex = -1;
                Part branch;
                if(groupIndex != -1) {
                    CharacteristicGroup g = group(groupIndex, cur, neighbour);
                    if(atomOwner != null)
                        match(groupIndex).setOwners(m, atomOwner, g); // record that the group's atoms belong to this branch
                    g.eatCarbon = false; // as a branch, it is not able to eat carbon
                    branch = g;
                } else {
                    branch = new Acyclic(m, atomIndexMap, cur, neighbour, topologyAnalyser).branch(ether, false);
                }
                // For an amino acid chain with a radical, a hydroxy whose connecting atom is
                // carbon is left to the amino acid part.
                if(radical != null && AminoAcid.isAminoAcid(principalChain) && branch.isHydroxy()) {
                    MolAtom root = AminoAcid.findAtomConnectedTo(neighbour, principalChain[0]);
                    if(root.getAtno() == 6)
                        continue; // hydroxy has to be a part of the amino acid
                }
                res.add(branch);
            }
        }
        return (Part[])res.toArray(new Part[res.size()]);
    }

    private int getBestBranchJuniority(MolAtom[] principalChain) {
        // Returns the lowest positive suffix juniority among groups starting on chain atoms or on
        // free side neighbours, or MAX_VALUE when none exist.
        int bestJuniority = Integer.MAX_VALUE;
        for(int i = principalChain.length; --i >= 0;) {
            MolAtom cur = principalChain[i];

            int groupIndex = groupStarts.indexOf(m.indexOf(cur));
            // a group starting on the chain itself
            if(groupIndex != -1) {
                int juniority = match(groupIndex).group.suffixJuniority;
                if(juniority > 0 && juniority < bestJuniority)
                    bestJuniority = juniority;
                // A chain atom that starts a group itself is not searched for neighbouring groups.
                continue;
            }

            for(int n = cur.getEdgeCount(); --n >= 0;) {
                MolAtom neighbour = (MolAtom)cur.getLigand(n);

                if(i != 0 && neighbour == principalChain[i - 1])
                    continue;
                if(i != principalChain.length - 1 && neighbour == principalChain[i + 1])
                    continue;
                if(neighbour == root)
                    continue;

                int neighbourIndex = m.indexOf(neighbour);
                groupIndex = groupStarts.indexOf(neighbourIndex);
                if(marker[neighbourIndex] <= -2 || groupIndex == -1)
                    continue;

                int juniority = match(groupIndex).group.suffixJuniority;
                if(juniority > 0 && juniority < bestJuniority)
                    bestJuniority = juniority;
            }
        }
        return bestJuniority;
    }


    Part findGroupOnRadical() {
        // Builds the group starting exactly at the radical, attached to root, if there is one.
        if(radical == null || matches.size() == 0)
            return null;
        int radicalIndex = m.indexOf(radical);
        int groupIndex = groupStarts.indexOf(radicalIndex);
        if(groupIndex != -1)
            return group(groupIndex, root, radical);
        return null;
    }

    CharacteristicGroup getParentGroup(boolean alwaysParent) {
        int parent = findParentGroup(alwaysParent);
        if(parent < 0)
            return null;
        return group(parent, root, null, m.getAtom(groupStarts.get(parent)), true);
    }

    int findParentGroup(boolean alwaysParent) {
        // A radical fragment never takes a parent group.
        if(radical != null)
            return -1;
        int bestJuniority = Integer.MAX_VALUE;
        int parent = -1;
        for(int i = matches.size(); --i >= 0;) {
            GroupDictionary.Structure match = match(i).group;
            if(alwaysParent) {
                if(match.suffixName == null)
                    continue;
            }
            // A negative juniority counts as MAX_VALUE - 1, so such a group still beats the
            // starting value but loses to any real juniority.
            int suffixJuniority = match.suffixJuniority >= 0 ? match.suffixJuniority : Integer.MAX_VALUE - 1;
            if(suffixJuniority < bestJuniority) {
                bestJuniority = suffixJuniority;
                // When the best group found is not always-parent, the result resets to -1 while
                // bestJuniority stays put, so a worse always-parent group cannot take its place;
                // ties keep the higher index, since the scan runs downward with a strict test.
                if(alwaysParent && !match.alwaysParent) {
                    parent = -1;
                } else {
                    parent = i;
                }
            }
        }
        return parent;
    }

    Part findEther(boolean asParent) {
        // a segment cut at a non-single bond is not an ether
        if(getRootBond() != null && getRootBond().getType() != 1)
            return null;

        MolAtom candidate;
        // Only the radical, or the sole atom of a one-atom fragment, can be the ether atom.
        if(radical != null) {
            candidate = radical;
        } else if(m.getAtomCount() == 1) {
            candidate = m.getAtom(0);
        } else {
            return null;
        }

        // The candidate must be free, have at most two bonds, and be an ether analog.
        if(marker[m.indexOf(candidate)] < 0)
            return null;
        if(candidate.getBondCount() > 2)
            return null;

        if(!Chem.isEtherAnalog(candidate)) {
            return null;
        }

        // The first neighbour other than root becomes the inner branch, and the ether is returned
        // at once.
        for(int i = candidate.getBondCount(); --i >= 0;) {
            MolAtom neighbour = (MolAtom)candidate.getLigand(i);
            if(neighbour == root)
                continue;
            Part inner = new Acyclic(m, atomIndexMap, candidate, neighbour, topologyAnalyser).branch();
            return new EtherSubstituent(root, candidate, inner);
        }
        // No local neighbour other than root, so the other side must lie outside this submolecule.
        return externalEther(candidate, asParent);
    }

    boolean hasExternalConnection(MolAtom candidate) {
        MolAtom global = global(candidate);
        // True when the original atom has exactly two bonds and at least one more than the local
        // atom; for example one local bond against two original ones.
        if(global != null && global.getBondCount() == 2 && global.getBondCount() >= candidate.getBondCount() + 1)
            return true;
        return false;
    }

    Part externalEther(MolAtom candidate, boolean asParent) {
        if(!hasExternalConnection(candidate))
            return null;

        MolAtom global = global(candidate);

        Part etherPart = null;
        // Neighbours of the original atom are resolved to parts already built by the topology
        // analyser; the root side is skipped.
        for(int i = global.getEdgeCount(); --i >= 0;) {
            MolAtom neighbour = (MolAtom)global.getLigand(i);
            if(neighbour == global(root))
                continue;

            Part neighbourPart = topologyAnalyser.getOwner(neighbour);

            if(neighbourPart == null)
                continue;
            // Two owned neighbours make this atom join two parents, giving an EtherParent.
            if(etherPart != null)
                return new EtherParent(m, root, candidate.getAtno(), etherPart, neighbourPart, global(candidate));
            etherPart = neighbourPart;
        }
        // A single owned neighbour gives an ether substituent, but never when a parent is
        // requested.
        if(etherPart == null || asParent) {
            return null;
        }
        return new EtherSubstituent(root, candidate, etherPart);
    }

    Part findEther(MolAtom[] principalChain) {
        // Only a single atom, or two atoms of the same element, can be the ether bridge.
        if(principalChain.length != 1 && (principalChain.length != 2 || principalChain[0].getAtno() != principalChain[1].getAtno()))
            return null;

        if(!Chem.isEtherAnalog(principalChain[0]))
            return null;

        // branches consumes atoms, so marker is snapshotted and restored around each of the two
        // passes; the first builds the sides in ether mode, the second in substituent mode.
        int[] originalMarker = marker.clone();
        Part[] parentBranches = branches(principalChain, null, true, true);
        marker = originalMarker;

        if(parentBranches == null || parentBranches.length != 2)
            return null;   // butadiene-1,4-diol

        originalMarker = marker.clone();
        Part[] substituentBranches = branches(principalChain, null, false, true);
        marker = originalMarker;

        Part parent, parentAsSubstituent, substituent;
        // ParentFinder.compare is tested against Util.randomInt(2) to choose the parent side; the
        // matching substituent-mode branch of that side supplies the attachment index, and the
        // other side becomes the ether's substituent.
        if(ParentFinder.compare(parentBranches[0], parentBranches[1]) >= Util.randomInt(2)) {
            parent = parentBranches[1];
            parentAsSubstituent = substituentBranches[1];
            substituent = substituentBranches[0];
        } else {
            parent = parentBranches[0];
            parentAsSubstituent = substituentBranches[0];
            substituent = substituentBranches[1];
        }

        if(!parent.canBeParent())
            return null; //butan-2-yloxymethane considered.

        Ether ether;
        if(principalChain.length == 2) {
            ether = new EtherSubstituent(parent.radical, principalChain[0], principalChain[1], substituent);
        } else {
            ether = new EtherSubstituent(parent.radical, principalChain[0], substituent);
        }
        // The ether attaches at the index of the parent-as-substituent radical in its original
        // molecule, or -1 when that molecule is unknown.
        int etherIndex = parentAsSubstituent.originalMolecule == null ? -1 : parentAsSubstituent.originalMolecule.indexOf(parentAsSubstituent.radical);
        parent.addSubstituent(ether, etherIndex);
        return parent;
    }

    static int seniorAtom(MolAtom[] chain) {
        // Picks the index with the highest ParentFinder.atomSeniority; the downward scan with a
        // strict test keeps the highest index on ties, and an empty chain gives -1.
        long best = Long.MIN_VALUE;
        int res = -1;
        for(int i = chain.length; --i >= 0;) {
            MolAtom a = chain[i];
            long value = ParentFinder.atomSeniority(a);
            if(value > best) {
                best = value;
                res = i;
            }
        }
        return res;
    }

    // Principal chain is senior either inside or outside.
    // if S on a disulfide is senior, it does not mean that all the chain is senior.
    MolAtom[] seniorPart(MolAtom[] chain) {
        // The centre is the radical when present, otherwise the most senior atom.
        int centerIndex;
        if(radical == null) {
            centerIndex = seniorAtom(chain);
        } else {
            centerIndex = Util.indexOf(radical, chain);
        }

        if(centerIndex == -1) {
            throw new Error("Radical not found in chain");
        }

        MolAtom center = chain[centerIndex];
        // An atom of atomic number 116 at the centre forms the chain on its own.
        if(center.getAtno() == 116)
            return new MolAtom[]{center};

        boolean homogeneous = true;
        boolean hasSgroup = false;
        int heteroUnits = 0;
        int lastAtom = -1;
        // heteroUnits counts runs of non-carbon atoms, counting a new run whenever the element
        // changes; C-O-O-C has one unit and C-O-S-C has two.
        for(int i = chain.length; --i >= 0;) {
            MolAtom a = chain[i];
            int atno = a.getAtno();
            if(atno != 6) {
                if(atno != lastAtom) {
                    heteroUnits++;
                }
            }
            lastAtom = atno;
            homogeneous &= a.getAtno() == center.getAtno();
            if(atno > 109)
                hasSgroup = true;
        }
        // A mixed chain with fewer than four hetero units, or any atom numbered above 109, is cut
        // to the maximal run of the centre's element around the centre; the result is reversed, so
        // [C, S, S, C] with centre 1 gives [S2, S1].
        if(!homogeneous && heteroUnits < 4 || hasSgroup) {
            int start;
            {
                for(start = centerIndex; start > 0; start--) {
                    if(chain[start - 1].getAtno() != chain[centerIndex].getAtno())
                        break;
                }
            }
            int end;
            {
                for(end = centerIndex; end < chain.length - 1; end++) {
                    if(chain[end + 1].getAtno() != chain[centerIndex].getAtno())
                        break;
                }
            }
            MolAtom[] res = new MolAtom[end - start + 1];
            for(int i = res.length; --i >= 0;) {
                res[i] = chain[end - i];
            }
            return res;
        }

        return chain;
    }

    MolAtom[] homogeneousPart(MolAtom[] chain) {
        // Returns the leading run of atoms with the same element as chain[0]; a first atom
        // numbered 116 stands alone.
        if(chain[0].getAtno() == 116)
            return new MolAtom[]{chain[0]};

        int end;
        {
            for(end = 0; end < chain.length - 1; end++) {
                if(chain[end + 1].getAtno() != chain[0].getAtno())
                    break;
            }
        }
        MolAtom[] res = new MolAtom[end + 1];
        for(int i = res.length; --i >= 0;) {
            res[i] = chain[i];
        }
        return res;
    }

    MolAtom[] findEnds() {
        ArrayList res = new ArrayList();
        // Any atom with at most one edge that is not marked -1 is a chain end.
        for(int i = m.getAtomCount(); --i >= 0;) {
            if(marker[i] == -1)
                continue;

            MolAtom a = m.getAtom(i);
            if(a.getEdgeCount() <= 1) {
                res.add(a);
            }
        }
        return (MolAtom[])res.toArray(new MolAtom[res.size()]);
    }

    MolAtom[] findEnds(MolAtom from) {
        ArrayList ends = new ArrayList();
        // Walks from the radical, never back towards from and never into atoms marked negative;
        // atoms with no further step are ends, which includes the radical itself when it is
        // blocked on all sides.
        findEnds(radical, from, ends);
        return (MolAtom[])ends.toArray(new MolAtom[ends.size()]);
    }

    void findEnds(MolAtom a, MolAtom from, ArrayList ends) {
        boolean couldContinue = false;
        for(int i = a.getEdgeCount(); --i >= 0;) {
            MolAtom neighbour = (MolAtom)a.getLigand(i);
            if(neighbour == from || marker[m.indexOf(neighbour)] < 0)
                continue;
            couldContinue = true;
            findEnds(neighbour, a, ends);
        }
        if(!couldContinue) {
            ends.add(a);
        }
    }

    Part bestChain(Part[] chains) {
        // Any non-Chain part is returned at once, taking the highest index first.
        for(int i = chains.length; --i >= 0;) {
            if(!(chains[i] instanceof Chain))
                return chains[i]; // if there is a chain and something else, use this "something else"
        }

        Chain best = (Chain)chains[0];
        // Among chains the lowest comparison wins; ties are settled by Util.randomBoolean.
        for(int i = chains.length; --i >= 1;) {
            int diff = ChainComparator.compare((Chain)chains[i], best);
            if(diff < 0 || diff == 0 && Util.randomBoolean())
                best = (Chain)chains[i];
        }
        return best;
    }

    boolean isSingleAtomGroup(MolAtom atom, MolAtom neighbour) {
        int atno = atom.getAtno();
        // Two atoms of the same element never form a single-atom group.
        if(atno == neighbour.getAtno()) // consider only "inter-element" groups, like SO2, CO or PO4
            return false;

        switch(((MolBond)atom.getEdgeTo(neighbour)).getType()) {
            case 1: // single bond
                return SimpleGroup.isGroup(atom);
            case 2: // double bond
                return SimpleGroup.isGroup2(atom);
            default:
                return false;
        }
    }

    MolAtom[] removeGroups(MolAtom[] chain, int len) {
        // A single atom cannot be trimmed.
        if(len == 1)
            return chain;

        int start = 0;
        int end = len;
        MolAtom atom = chain[0];
        // The first atom is trimmed, unless it is the radical, when it is terminal in the original
        // molecule (or has no original) and forms a single-atom group with its chain neighbour;
        // the last atom is tested the same way without the radical check.
        if(atom != radical) {
            MolAtom global = global(atom);
            if((global == null || global.getBondCount() <= 1) && isSingleAtomGroup(atom, chain[1])) {
                start++;
            }
        }
        atom = chain[len - 1];
        MolAtom global = global(atom);
        if((global == null || global.getBondCount() <= 1) && isSingleAtomGroup(atom, chain[len - 2])) {
            end--;
        }
        if(start == 0 && end == len)
            return chain;
        // If both ends of a two-atom chain would be trimmed, nothing would remain, so the chain is
        // kept whole.
        if(start == end)
            return chain;
        MolAtom[] res = new MolAtom[end - start];
        System.arraycopy(chain, start, res, 0, end - start);
        return res;
    }

    /**
     * Parallel lists: index i in matches, groupRoots and groupStarts describes the same match; a
     * root of -1 means the match has none.
     */
    ArrayList matches = new ArrayList();
    IntVector groupRoots = new IntVector();
    IntVector groupStarts = new IntVector();

    GroupMatch match(int index) {
        return (GroupMatch)matches.get(index);
    }

    /**
     * Index of the match read in reverse because its nitrogen was the radical; -1 when no match is
     * turned.
     */
    int turnedGroup = -1;

    /**
     * Each match passes a validation loop and then a marking loop; a match touching any atom
     * already marked -1 is skipped whole, so accepted matches never overlap.
     */
    void findGroups() {
        GroupSearch s = new GroupSearch(m);

        l1:
        while(s.findNext()) {
            GroupDictionary.Structure match = s.getMatch().cloneIfNeeded(m);
            int root = s.getMatchRoot();
            int[] groupAtoms = s.getMatchedAtoms();
            Molecule query = s.getQuery();

            ArrayList groupSubstituentRoots = new ArrayList();
            boolean startMustBeBondedToCarbon = false;

            // Atoms are checked from last to first, so a requirement set at the last atom (the
            // radical nitrogen) is enforced when i reaches 0.
            for(int i = groupAtoms.length; --i >= 0;) {
                int atom = groupAtoms[i];
                if(marker[atom] == -1)
                    continue l1; // do not mark, as other groups may include this atom, too

                MolAtom localMatched = m.getAtom(atom);
                MolAtom queryAtom = query.getAtom(i);
                MolAtom matched = global(localMatched);
                if(matched == null)
                    matched = localMatched;

                if(localMatched == radical && !match.checkRadical(matched, queryAtom))
                    continue l1;
                if(!match.checkMatchedAtom(matched, queryAtom))
                    continue l1;

                if(i == 0 && startMustBeBondedToCarbon) {
                    if(!isBondedToCarbon(queryAtom, matched))
                        continue l1;
                    // Unlike continue l1, a plain continue only skips the remaining checks for
                    // this atom and keeps the match.
                    continue;
                }

                // The start's bond to the match root must be of the type the group requires, when
                // the group specifies one.
                if(i == 0 && radical != null && root >= 0) {
                    MolBond rootBond = (MolBond)m.getAtom(root).getEdgeTo(localMatched);
                    if(rootBond != null && match.rootBond > 0 && match.rootBond != rootBond.getType())
                        continue l1;
                }

                if(i == 0 && !match.checkAllSubstitutions()) {
                    continue;
                }

                // A radical nitrogen is accepted only as the last matched atom, single-bonded to
                // this instance's root if there is one, and then the start must be bonded to
                // carbon.
                if(localMatched == radical && localMatched.getAtno() == 7) {
                    // amino is accepted only on group starters. Amino is single bonded to C, so C should be a start.
                    if(i != groupAtoms.length - 1)
                        continue l1;
                    if(this.root != null) {
                        MolBond bondToRoot = (MolBond)global(radical).getEdgeTo(global(this.root));
                        // it should be a single bond
                        if(bondToRoot == null || bondToRoot.getType() != 1)
                            continue l1;
                    }
                    startMustBeBondedToCarbon = true;
                }

                // allow both aminomethylidyne acid (by adding N) and methanidylidynemethylidenemethanedioic acid (by adding OH)
                if(queryAtom.getAtno() != 112 && matched.getBondCount() != queryAtom.getBondCount() && !match.checkSubstitutedAtom(matched, queryAtom, m, groupAtoms))
                    continue l1;
            }
            if(!match.isAcceptable()) {  // For example, hydroxylamine accepts radicals but R-CH2-N-OH does not
                continue;
            }


            for(int i = groupAtoms.length; --i >= 0;) {
                int atom = groupAtoms[i];

                boolean mark = true;
                // A carbon-eating group leaves its first atom free so the chain can still include
                // it.
                if(i == 0) {
                    if(match.eatCarbon)
                        mark = false;
                } else {
                    MolAtom localMatched = m.getAtom(atom);
                    MolAtom queryAtom = query.getAtom(i);
                    MolAtom matched = global(localMatched);
                    if(matched == null)
                        matched = localMatched;

                    // A radical nitrogen past index 0 turns the group: its index is recorded and
                    // radical is cleared for all later steps.
                    if(localMatched == radical && localMatched.getAtno() == 7) {
                        // turn: R-CH2-NH- is replaced by R-NH-CH2-
                        turnedGroup = matches.size();
                        radical = null;
                    }

                    // Placeholder query atoms stay unmarked and flag the fragment as an incomplete
                    // match.
                    if(queryAtom.getAtno() == 112) {
                        incompleteMatch = true;
                        mark = false;
                    } else if(matched.getBondCount() != queryAtom.getBondCount()) {
                        //group contains substituent. We need to save it.
                        findSubstituents(groupAtoms, groupSubstituentRoots, atom, localMatched, match.canHaveSubstituents());
                    }
                }
                if(mark)
                    marker[atom] = -1; // will be changed to -2 after creating the group
            }

            // A free root's marker is set to its bond count plus one, then reduced by the bonds
            // the group uses (the query start's bonds for a carbon-eating group, otherwise 1). For
            // example a root with two bonds and one group gives 3 - 1 = 2, which makes it an
            // additional end.
            if(root >= 0 && marker[root] >= 0) {
                if(marker[root] == 0)
                    marker[root] = m.getAtom(root).getBondCount() + 1;
                int connections;
                if(match.eatCarbon)
                    connections = query.getAtom(0).getBondCount();
                else
                    connections = 1;
                marker[root] -= connections; // alternative carbon is not an end
                if(marker[root] <= 2)
                    additionalEnds.add(root);
            }
            GroupMatch groupMatch = new GroupMatch(match, groupAtoms, groupSubstituentRoots);
            matches.add(groupMatch);
            groupRoots.add(root);
            groupStarts.add(s.getMatchStart());
        }
        // More than 50 groups is rejected as too large to name.
        if(groupRoots.size() > 50)
            throw new IUPACNamer.UnsupportedError("Structure is too large to be named");
    }

    private boolean isBondedToCarbon(MolAtom queryAtom, MolAtom matched) {
        // Passes when the atom has no extra bonds beyond the query, or when any neighbour is
        // carbon.
        if(matched.getBondCount() == queryAtom.getBondCount())
            return true;
        for(int j = matched.getBondCount(); --j >= 0;) {
            MolAtom a = (MolAtom)matched.getLigand(j);
            if(a.getAtno() == 6)
                return true;
        }
        return false;
    }

    private void findSubstituents(int[] groupAtoms, ArrayList groupSubstituentRoots, int i, MolAtom localMatched, boolean canHaveSubstituents) {
        // When the group can take substituents, the run [atom, outside neighbours..., null] is
        // recorded; otherwise the atom and everything reachable through those neighbours is
        // blocked with -1.
        if(canHaveSubstituents)
            groupSubstituentRoots.add(localMatched);
        else
            marker[m.indexOf(localMatched)] = -1;

        for(int n = localMatched.getBondCount(); --n >= 0;) {
            MolAtom neighbour = (MolAtom)localMatched.getLigand(n);
            // Compares with this instance's root, not the match root; neighbours inside the match
            // are skipped too.
            if(neighbour == root)
                continue;
            if(Util.indexOf(m.indexOf(neighbour), groupAtoms) != -1)
                continue; // it is a group itself
            if(canHaveSubstituents)
                groupSubstituentRoots.add(neighbour);
            else
                markChain(neighbour);
        }
        if(!canHaveSubstituents) {
            return;
        }
        groupSubstituentRoots.add(null);
        substituentRootGroupRoot[i] = groupAtoms[0];
    }

    /**
     * Flood-fills -1 through all connected atoms, stopping at atoms already negative, which also
     * ends the recursion.
     */
    private void markChain(MolAtom atom) {
        int idx = m.indexOf(atom);
        if(marker[idx] < 0) {
            return;
        }
        marker[idx] = -1;
        for(int i = atom.getBondCount(); --i >= 0;) {
            markChain((MolAtom)atom.getLigand(i));
        }
    }

    private String debugPrintChainIndexes(MolAtom[] chain) {
        IntVector v = new IntVector();
        for(int j = 0; j < chain.length; j++) {
            v.add(SubmoleculeBuilder.indexOf(chain[j]));
        }
        return Util.print(v.toArray());
    }

    private static final boolean dbg = false;
}
