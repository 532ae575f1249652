package beldetia.reaction;

import beldetia.sss.search.MolSearch;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.SearchAttributes;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.TreeMap;

/**
 * Utility methods for chemical reactions and reaction components.
 */
public class ReactionUtil {
    private static final String STRUCTURE_SEARCH_FOR_INTERNAL_MOLSEARCH_LICENSE_ENVIRONMENT = "StructureSearchForInternalMolSearchLicenseEnvironment";

    /**
     * Creates an RxnMolecule object from the supplied array of reactants,
     * products, and agents. The components are cleaned after conversion.
     *
     * @param reactants an array of reactants
     * @param products  an array of products
     * @param agents    an array of agents
     *
     * @return an RxnMolecule object containing the supplied components
     *
     * @see #createReactionMolecule(Molecule[],Molecule[],Molecule[],boolean)
     */
    public static RxnMolecule createReactionMolecule(Molecule[] reactants,
                                                     Molecule[] products,
                                                     Molecule[] agents) {
        return createReactionMolecule(reactants, products, agents, true);
    }

    /**
     * Creates an RxnMolecule object from the supplied array of reactants,
     * products and agents.
     *
     * @param reactants an array of reactants
     * @param products  an array of products
     * @param agents    an array of agents
     * @param clean     determines if the produced RxnMolecule should be
     *                  cleaned in 2D.
     *
     * @return an RxnMolecule object containing the supplied components
     */
    static RxnMolecule createReactionMolecule(Molecule[] reactants,
                                              Molecule[] products,
                                              Molecule[] agents, boolean clean) {
        RxnMolecule rxn = new RxnMolecule();
        rxn.setDim(0);

        // Null arrays and null entries are skipped. Component types 0, 1 and 2 hold reactants,
        // products and agents.
        if (reactants != null) {
            for (int i = 0; i < reactants.length; i++) {
                Molecule mol = reactants[i];

                if (mol != null) {
                    rxn.addComponent(mol, 0);
                }
            }
        }

        if (products != null) {
            for (int i = 0; i < products.length; i++) {
                Molecule mol = products[i];

                if (mol != null) {
                    rxn.addComponent(products[i], 1);
                }
            }
        }

        if (agents != null) {
            for (int i = 0; i < agents.length; i++) {
                Molecule mol = agents[i];

                if (mol != null) {
                    rxn.addComponent(agents[i], 2);
                }
            }
        }

        if (clean) {
            rxn.clean(2, null);
        }

        return rxn;
    }

    static Molecule[] getAgents(RxnMolecule rxn) {
        Molecule[] agents = new Molecule[rxn.getAgentCount()];

        for (int i = 0; i < agents.length; i++) {
            // The agents are cloned, so changing the returned molecules leaves rxn as it is.
            agents[i] = (Molecule) rxn.getAgent(i).clone();
        }

        return agents;
    }

    /**
     * Fuses reactants and products into one component. Agents have been
     * preserved.
     *
     * @param rxn
     *
     * @return new RxnMolecule corresponding to the fused version of
     * <code>rxn</code>, or <code>rxn</code> itself if it has at most one
     * reactant and at most one product
     *
     * @see #fuseStructures(Molecule[])
     */
    public static RxnMolecule fuseReactionMolecule(RxnMolecule rxn) {
        // With at most one reactant and one product there is nothing to fuse, and the caller gets
        // rxn itself rather than a copy. Callers that modify the result must clone it first.
        if ((rxn.getReactantCount() > 1) || (rxn.getProductCount() > 1)) {
            // The fused reaction is built from a clone, so the agents added below belong to that
            // clone and not to the caller's reaction.
            rxn = (RxnMolecule) rxn.clone();

            RxnMolecule fusedrxn = (RxnMolecule) rxn.newInstance();
            Molecule reactant = fuseStructures(rxn, 0);
            Molecule product = fuseStructures(rxn, 1);

            if (reactant != null) {
                fusedrxn.addComponent(reactant, 0);
            }

            if (product != null) {
                fusedrxn.addComponent(product, 1);
            }

            int n = rxn.getAgentCount();

            for (int i = 0; i < n; i++) {
                fusedrxn.addComponent(rxn.getAgent(i), 2);
            }

            return fusedrxn;
        } else {
            return rxn;
        }
    }

    /**
     * Returns the fusion of either the reactants or the products of the
     * reaction.
     *
     * @param rxn reaction to be used
     * @param type the set of molecules to be fused: reactants or products
     *
     * @return the molecule that contains the fusion of the reactants or products
     */
    public static Molecule fuseStructures(RxnMolecule rxn, int type) {
        Molecule m = null;
        int n = rxn.getComponentCount(type);
        // The count uses the plain type, while getComponent receives type with 4 added, the same
        // pattern as getStructures(rxn, 0, 4) and (rxn, 1, 5). The result is null when the side
        // has no components.
        type |= 4;

        for (int i = 0; i < n; i++) {
            Molecule structure = rxn.getComponent(type, i);

            if (m == null) {
                m = (Molecule) structure.newInstance();
            }

            m.fuse(structure);
        }

        return m;
    }

    /**
     * Fuses list of molecules into one unit.
     *
     * @param mols
     *
     * @return the fused molecule
     */
    public static Molecule fuseStructures(Molecule[] mols) {
        // mols must not be empty; the result is a new instance of the first molecule's class.
        Molecule m = (Molecule) mols[0].newInstance();

        for (int i = 0; i < mols.length; i++) {
            m.fuse(mols[i]);
        }

        return m;
    }

    /**
     * Returns the reactants or products selected by the filter mask.
     * @param rxn
     * @param type 0 for reactants, 1 for products
     * @param flags the filter mask
     * @return Molecule array in component order
     */
    private static Molecule[] getStructures(RxnMolecule rxn, int type,
                                            int flags) {
        // The count comes from type while components are fetched by flags, so flags must select
        // the same side as type.
        int size = rxn.getComponentCount(type);
        Molecule[] res = new Molecule[size];

        for (int i = 0; i < size; i++) {
            res[i] = rxn.getComponent(flags, i);
        }

        return res;
    }

    /**
     * Convenient method for ordering the reactants or products in visual order.
     * @param rxn
     * @param type 0 for reactants, 1 for products
     * @param flags the filter mask
     * @return Molecule array in visual order
     */
    public static Molecule[] getStructuresInVisualOrder(RxnMolecule rxn,
                                                        int type, int flags) {
        flags |= type;

        int size = rxn.getComponentCount(type);

        // Without coordinates, or with nothing to order, component order is kept.
        if ((rxn.getDim() == 0) || (size <= 1)) {
            return getStructures(rxn, type, flags);
        }

        double epsilon = 1.0E-4;
        DPoint3[] arw = rxn.getReactionArrow();
        //for sorting structures according to their
        //distance from the reaction arrow
        TreeMap tm = new TreeMap();

        for (int i = 0; i < size; i++) {
            Molecule struc = rxn.getComponent(flags, i);
            DPoint3 p = struc.calcOutRectCenter();
            double u = RxnMolecule.determineArrowDistance(p.x, p.y, p.z, arw);
            Double key;

            // Equal distances are nudged by epsilon until the key is free, so no structure is
            // overwritten: two at 2.0 get keys 2.0 and 2.0001. The result is in ascending key
            // order.
            for (key = new Double(u); tm.containsKey(key);
                     key = new Double(key.doubleValue() + epsilon)) {
                ;
            }

            tm.put(key, struc);
        }

        Molecule[] res = new Molecule[size];
        tm.values().toArray(res);

        return res;
    }

    /**
     * For making uniq atom-to-atom maps for tranformations
     *
     * @param rxn
     * @param map2map buffer to contain map-to-map relation (normally Array of
     *                length = 1024)
     *
     * @throws ReactionException if the needed number of free maps will not be
     *                           found.
     */
    public static void makeUniqueMaps(RxnMolecule rxn, int[] map2map)
                               throws ReactionException {
        //get references for the mapped product atoms
        ArrayList plist = new ArrayList(rxn.getAtomCount());

        // Atoms are collected backwards, and the renaming loop below reads the list from its end,
        // so product atoms are renamed in forward order.
        for (int i = rxn.getProductCount() - 1; i >= 0; --i) {
            Molecule product = rxn.getProduct(i);

            for (int j = product.getAtomCount() - 1; j >= 0; --j) {
                MolAtom atom = product.getAtom(j);

                if (atom.getAtomMap() != 0) {
                    plist.add(atom);
                }
            }
        }

        //make indication of unsed maps
        //assumption : atom maps in the range [0,1023]
        Arrays.fill(map2map, -1);

        // -1 marks a map that no reactant uses and 0 one that some reactant uses. Every map must
        // be below map2map.length, and that length must be at least 1024 because free maps are
        // searched up to 1023.
        for (int i = rxn.getReactantCount() - 1; i >= 0; --i) {
            Molecule reactant = rxn.getReactant(i);

            for (int j = reactant.getAtomCount() - 1; j >= 0; --j) {
                int map = reactant.getAtom(j).getAtomMap();

                if (map != 0) {
                    map2map[map] = 0;
                }
            }
        }

        //reactant maps occurring more than once get new unique maps
        for (int i = rxn.getReactantCount() - 1; i >= 0; --i) {
            Molecule reactant = rxn.getReactant(i);

            for (int j = reactant.getAtomCount() - 1; j >= 0; --j) {
                int map = reactant.getAtom(j).getAtomMap(); //reactant mapping

                if (map != 0) {
                    // The first occurrence met keeps its map, and each further one takes the next
                    // free map above it. The maps of one group form a cycle in map2map: after
                    // duplicates of 3 take 4 and 5, map2map[3]=4, map2map[4]=5 and map2map[5]=3.
                    if (map2map[map] == 0) /* map not used yet */
                     {
                        map2map[map] = map; //mark the mapping as used
                    } else /* the reactant mapping is already used = must make an unique mapping */
                     {
                        //check previous mappings
                        int pmap = map;

                        // This walks the cycle to the member that points back to map, so the new
                        // map is appended after it.
                        while (map2map[pmap] != map) {
                            pmap = map2map[pmap]; //get new map instead of the used map
                        }

                        //search for the next free map
                        int m = map + 1;

                        while (m < 1024) {
                            if (map2map[m] == -1) {
                                break;
                            }

                            m++;
                        }

                        // No unused map exists between map+1 and 1023.
                        if (m == 1024) {
                            throw new ReactionException(
                                "There is not enough free maps.");
                        }

                        map2map[pmap] = m;
                        map2map[m] = map;
                        //change the reactant mapping
                        reactant.getAtom(j).setAtomMap(m);

                        //and change the mapping of one product atom
                        for (int k = plist.size() - 1; k >= 0; k--) {
                            // Only one product atom that still carries the old map is renamed per
                            // duplicate, so each copy claims a different product atom. If none is
                            // left, no product changes.
                            MolAtom atom = (MolAtom) plist.get(k);

                            if (atom.getAtomMap() == map) {
                                atom.setAtomMap(m);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    static boolean areAllReactionComponentsMapped(RxnMolecule rxn) {
        // check if all reactants are mapped
        Molecule[] reactants = getStructures(rxn, 0, 4);

        // A component counts as mapped if any of its atoms carries a map; a component with no
        // atoms counts as unmapped.
        for (int i = 0; i < reactants.length; i++) {
            if (isUnmapped(reactants[i])) {
                return false;
            }
        }

        // and also all products
        Molecule[] products = getStructures(rxn, 1, 5);

        for (int i = 0; i < products.length; i++) {
            if (isUnmapped(products[i])) {
                return false;
            }
        }

        return true;
    }

    static boolean hasIdenticalMapsOnProductSide(RxnMolecule rxn) {
        HashSet mapset = new HashSet();

        for (int i = rxn.getProductCount() - 1; i >= 0; --i) {
            Molecule product = rxn.getProduct(i);

            for (int j = product.getAtomCount() - 1; j >= 0; --j) {
                int map = product.getAtom(j).getAtomMap();

                // Map 0 means unmapped and is ignored; the first repeated map returns true.
                if ((map != 0) && !mapset.add(new Integer(map))) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Check if the reaction is in the atom-to-atom mapping style.
     *
     * @param rxn the checked reaction
     *
     * @return <code>true</code> if the reaction follows the atom-to-atom
     *         style (i.e. all changing atoms are mapped to each other)
     */
    static boolean areAllChangingAtomsMapped(RxnMolecule rxn) {
        // A reaction with an empty side is never treated as atom-to-atom mapped.
        if ((rxn.getReactantCount() == 0) || (rxn.getProductCount() == 0)) {
            return false;
        }

        // working with the fused reaction of the given reaction
        RxnMolecule rxnmol = fuseReactionMolecule(rxn);

        // working only with the first component, after fusion
        // there is only one component on each side
        Molecule reactant = (rxnmol == rxn) ? rxnmol.getReactant(0)
                                              .cloneMolecule()
                                            : rxnmol.getReactant(0);
        // When no fusion took place, the components still belong to rxn, so they are cloned before
        // removeChangingBonds alters them. Fused components are already separate objects.
        Molecule product = (rxnmol == rxn) ? rxnmol.getProduct(0).cloneMolecule()
                                             : rxnmol.getProduct(0);

        // next steps remove the bonds between mapped atoms and the atoms
        // left without bonds. At the end of removing atoms we check if the
        // product and reactant are graph-isomorphic.
        if (!removeChangingBonds(reactant)) {
            return false;
        }

        if (!removeChangingBonds(product)) {
            return false;
        }

        // check product and reactant (maybe both are empty at this time)
        if ((reactant.getAtomCount() == 0) && (product.getAtomCount() == 0)) {
            // Both sides were fully removed, so no unmapped core is left to compare.
            return true;
        }

        // Sides of different sizes cannot match, so the search is skipped.
        if (reactant.getAtomCount() != product.getAtomCount()) {
            return false;
        }

        // graph isomorphy check
        MolSearch perfectSearcher = new MolSearch();
        perfectSearcher.setLicenseEnvironment(STRUCTURE_SEARCH_FOR_INTERNAL_MOLSEARCH_LICENSE_ENVIRONMENT);
        perfectSearcher.setSearchType(5);
        perfectSearcher.getSearchOptions().setUndefinedRAtom(0);
        perfectSearcher.setQuery(reactant);
        perfectSearcher.setTarget(product);
        try {
            return perfectSearcher.isMatching();
        } catch (SearchException e) {
            // A failed search counts as not mapped.
            return false;
        }
    }

    /**
     * Removes bonds between mapped atoms (and bonds of unmapped hydrogens
     * to mapped atoms) from the given molecule, together with the atoms
     * left without bonds.
     *
     * @param mol oridinal mapped molecule
     *
     * @return <code>false</code> if the same atom-map was occured at least
     * 		   two times.
     */
    private static boolean removeChangingBonds(Molecule mol) {
        HashSet mapset = new HashSet();

        // Atoms are visited from the highest index down, so removing the current atom does not
        // shift those still to be visited. Bonds are walked the same way for the same reason.
        for (int i = mol.getAtomCount() - 1; i >= 0; --i) {
            MolAtom atom = mol.getAtom(i);

            int map = atom.getAtomMap();

            // Mapped atoms and unmapped hydrogens lose their bonds to mapped neighbours. An atom
            // left without bonds is then removed, including one that had none to begin with.
            if ((map != 0) || ((map == 0) && (atom.getAtno() == 1))) {
                // Returning here leaves the molecule partly modified.
                if ((map != 0) && !mapset.add(new Integer(map))) {
                    return false; //at least two same atom-map
                }

                for (int j = atom.getBondCount() - 1; j >= 0; --j) {
                    MolBond bond = atom.getBond(j);

                    if (bond.getOtherAtom(atom).getAtomMap() != 0) {
                        mol.removeEdge(bond);
                    }
                }

                if (atom.getBondCount() == 0) {
                    mol.removeNode(atom);
                }
            }
        }

        return true;
    }

    /**
     * Adjusting seach procedure to the given attributes.
     *
     * @param searcher
     * @param attributes
     */
    public static void setSearchAttributes(MolSearch searcher,
                                           SearchAttributes attributes) {
        // Null attributes leave the searcher's options unchanged.
        if (attributes != null) {
            MolSearchOptions mso = searcher.getSearchOptions();

            mso.setStereoSearch(attributes.isStereoSearch());
            mso.setDoubleBondStereoMatchingMode(attributes.getDoubleBondStereoMatchingMode());
            mso.setSubgraphSearch(attributes.isSubgraphSearch());

            boolean exact = attributes.isExactAtomMatching();

            // Exact atom matching switches radical, charge and isotope matching together, to 1 or
            // else to 0.
            if (exact) {
                mso.setRadicalMatching(MolSearchOptions.RADICAL_MATCHING_EXACT);
                mso.setChargeMatching(MolSearchOptions.CHARGE_MATCHING_EXACT);
                mso.setIsotopeMatching(MolSearchOptions.ISOTOPE_MATCHING_EXACT);
            } else {
                mso.setRadicalMatching(MolSearchOptions.RADICAL_MATCHING_DEFAULT);
                mso.setChargeMatching(MolSearchOptions.CHARGE_MATCHING_DEFAULT);
                mso.setIsotopeMatching(MolSearchOptions.ISOTOPE_MATCHING_DEFAULT);
            }

            mso.setExactQueryAtomMatching(exact);
            mso.setExactStereoMatching(attributes.isExactStereoMatching());
            searcher.setSearchOptions(mso);
        }
    }

    /**
     * Returns <code>true</code> if at least one stereocenter in
     * <code>mol</code> is not specified with a group label.
     *
     * @param mol the query molecule, un-, partially or fully specified
     * 		      with respect of both the absolute and relative stereochemistry.
     *
     * @return <code>true</code> if at least one stereocenter in
     * <code>mol</code> is not specified with a group label.
     */
    public static boolean isAbsoluteStereoRelevant(Molecule mol) {
        for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
            int parity = mol.getParity(i);

            //stereocentre without group label
            if (((parity == MolAtom.PARITY_ODD) || (parity == MolAtom.PARITY_EVEN))
                    && (mol.getAtom(i).getStereoGroupType() == MolAtom.STGRP_NONE)) {
                return true;
            }
        }

        return false;
    }

    /**
     * An empty molecule counts as unmapped.
     */
    public static boolean isUnmapped(Molecule mol) {
        for (int i = mol.getAtomCount() - 1; i >= 0; --i) {
            if (mol.getAtom(i).getAtomMap() != 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Creates directory for temorary data generation.
     *
     * @param dirname base path name
     * @param temporary this directory is temporary.
     *
     * @return pathname on the local file system if creation was successful
     *
     * @throws ReactionException if there was any problem during creation
     */
    public static String createWorkDir(String dirname, boolean temporary)
                                throws ReactionException {
        Random random = null;
        String basedirname = dirname;
        boolean created;

        // Up to three names are tried: dirname, then basedirname followed by a random int, which
        // may be negative. mkdir also returns false when the name already exists, which moves on
        // to the next name.
        for (int i = 0; i < 3; i++) {
            File dir = new File(dirname);

            try {
                created = dir.mkdir();

                if (created) {
                    if (temporary) {
                        // deleteOnExit removes a directory only if it is empty when the JVM exits.
                        dir.deleteOnExit();
                    } //schedule for deletion
                    return dirname;
                }
            } catch (SecurityException e) {
                throw new ReactionException(e);
            }

            if (random == null) {
                random = new Random();
            }

            dirname = basedirname + random.nextInt();
        }

        throw new ReactionException("could not create directory: " + basedirname);
    }

    /**
     * @param atno
     *
     * @return <code>true</code> if <code>atno</code> can be wrongly treated
     * 		   as if it had unspecified hydrogen.
     */
    public static boolean isHProblematicAtno(int atno) {
        // TODO: check if problem occurs wih atno's other than N and P
        return (atno == 7) || (atno == 15);
    }
}
