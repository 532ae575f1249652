/*
 * Builds, for a molecule and one or more lists of its atoms, every alternative set of atom lists
 * that the molecule's equivalence labels cannot tell apart from the given ones. The constructor
 * stores the inputs and then runs initialize, which fills selectedList; placeApplet only reads
 * atomlists, descriptions and selectedList, so it must be called after construction. initialize
 * grows an "original" IntSetArray from the given lists and, in step with it, a Vector of candidate
 * "selected" IntSetArrays. Each pass either adds whole groups found closed to a list or adds one
 * atom and branches every candidate over its matching group.
 */
package beldetia.marvin.modelling.geom;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.IntSetArray;
import beldetia.marvin.modelling.util.NodeGroups;
import beldetia.marvin.modelling.util.U;
import beldetia.util.IntVector;

import java.util.Vector;

public class MultiatomEquivalences {

    myMolecule m = null;
    int [][] atomlists = null;
    String [] descriptions = null;

    /**
     * Holds one int[][] per accepted mapping, each indexed like atomlists; only initialize adds to
     * it.
     */
    Vector selectedList = new Vector();

    /**
     * Set only when the first grouping is already closed to the lists, in which case selectedList
     * holds atomlists itself.
     */
    boolean closed = false;

            void calcEquivalences() {
            }


    /**
     * Shows the original lists first and then every selected mapping, one field per list. For
     * example, with two lists and three selected mappings, fields = (1 + 3) * 2 = 8: two fields
     * labelled "Original[0]" and "Original[1]", then "Selected[0][0]" through "Selected[2][1]".
     */
    public void placeApplet(String btnlabel) {
        int fields = (1 + selectedList.size()) * atomlists.length;
        String [] sel = new String[fields];
        String [] desc = new String[sel.length];

        int field = 0;
        for (int i = 0; i < atomlists.length; i++) {
            sel[field] = U.sel(atomlists[i]);
            desc[field] = "Original";
            if (atomlists.length > 1) desc[field] += "[" + i + "]";
            if (descriptions != null) desc[field] += ": " + descriptions[i];
            field++;
        }
        for (int j = 0; j < selectedList.size(); j++) {
            // Each entry has one row per list, so cs[i] is the counterpart of atomlists[i].
            int [][] cs = (int [][])selectedList.get(j);
            for (int i = 0; i < atomlists.length; i++) {
                sel[field] = U.sel(cs[i]);
                desc[field] = "Selected[" + j + "]";
                if (atomlists.length > 1) desc[field] += "[" + i + "]";
                if (descriptions != null) desc[field] += ": " + descriptions[i];
                field++;
            }
        }

        m.placeApplets(btnlabel, sel, desc);
    }

    public MultiatomEquivalences(myMolecule m,
            int [][] atomlists,
            String [] desc) {
        debugPrintout debug = CleanArgs.getDebug();
        if (debug != null) debug.incLevel("new MultiAtomEquivalences()");

        if (CleanArgs.doVerbose()) {
            CleanArgs.verbose("MultiAtomEquivalences constructor");
        }
        this.m = m;
        this.atomlists = atomlists;
        descriptions = desc;

        // Debug output is produced before initialize, so it shows the input lists as given.
        if (debug != null) m.placeApplets("Given atomlists", U.sel(atomlists));

        initialize(m, atomlists, desc, debug);

        if (debug != null) debug.decLevel();
    }

    /**
     * desc is used only in verbose text; when it is null, the list descriptions are printed as
     * empty strings.
     */
    void initialize(
            myMolecule m,
            int [][] atomlists,
            String [] desc,
            debugPrintout debug) {

        NodeGroups eq0 = new NodeGroups(Equivalences.getMorganLabels(m));
        if (debug != null) eq0.placeApplet(m, "Initial eqGroups");
        // When the labels already close the lists, the only mapping is the identity, so the given
        // lists become the single result and the search is skipped.
        if (eq0.closedToLists(atomlists)) {
            if (CleanArgs.doVerbose()) CleanArgs.verbose("CLOSED",
                    "Only one set of fusing atoms found");
            closed = true;
            selectedList.add(atomlists);
            return;
        } else {
            if (CleanArgs.doVerbose()) CleanArgs.verbose("Not closed",
                    "Start equivalence set identification");
        }

        if (CleanArgs.doVerbose()) CleanArgs.verbose("INITIALIZATION");
        //find the original and selected sets
        if (CleanArgs.doVerbose()) CleanArgs.verbose("Check for closed groups");
        // lens and max size every IntSetArray built here, so the original set and all selected
        // sets share one shape.
        int [] lens = U.getLengths(atomlists);
        int max = m.a + 1;
        IntSetArray originalSets = new IntSetArray(lens, max);
        if (CleanArgs.doVerbose()) CleanArgs.verbose(
                "originalSets inited empty", originalSets.toHTMLString());

        Vector selectedSets = new Vector();

        if (CleanArgs.doVerbose()) CleanArgs.verbose("Check for closed eqgroups");
        IntSetArray news = new IntSetArray(lens, max);
        if (CleanArgs.doVerbose()) CleanArgs.verbose("news inited empty", news.toHTMLString());
        // Each label group that eq0 reports closed to list j is put into list j of both
        // originalSets and news, so news starts as an identical copy.
        for (int i = 0; i < eq0.getGroupCount(); i++) {
            for (int j = 0; j < atomlists.length; j++) {
                if (eq0.closedToList(i, atomlists[j])) {
                    if (CleanArgs.doVerbose()) CleanArgs.verbose(
                            "Group " + i + " is closed to list " + j +" (" + (desc != null ? desc[j] : "") + ")",
                            "Atoms: " + U.sel(eq0.getGroup(i)));

                    originalSets.add(j, eq0.getGroup(i));
                    news.add(j, eq0.getGroup(i));
                    if (CleanArgs.doVerbose()) CleanArgs.verbose(
                            "Original set expanded", originalSets.toHTMLString());
                    if (CleanArgs.doVerbose()) CleanArgs.verbose(
                            "news expanded", originalSets.toHTMLString());
                }
            }
        }

        if (originalSets.getSize() != 0) {
            if (CleanArgs.doVerbose()) CleanArgs.verbose("Add found closed",
                    "Closed group(s) found at the initialization<BR>" +
                    "step, which makes the initial original set.");

            // Closed groups map onto themselves, so the copy made alongside the original set
            // becomes the first and only candidate.
            selectedSets.add(news);
        } else {
            int oa = -1;
            int oalist = -1;
            int ssi = -1;
            int sss = -1;
            // With no closed group, the seed is the atom whose group is smallest; the strict
            // comparison keeps the first atom found on ties. Fewer choices means fewer candidate
            // branches.
            for (int j = 0; j < atomlists.length; j++) {
                for (int i = 0; i < atomlists[j].length; i++) {
                    int gi = eq0.getGroupForAtom(atomlists[j][i]);
                    int gs = eq0.getGroup(gi).length;
                    if ((sss < 0) ||
                        (sss > gs)) {
                        oa = atomlists[j][i];
                        oalist = j;
                        ssi = gi;
                        sss = gs;
                    }
                }
            }

            if (CleanArgs.doVerbose()) CleanArgs.verbose("Initialization",
                    "No closed initial group found. Make initial original set<BR>" +
                    "from original atom: " + oa + " in list " + oalist +
                                             "(" + (desc != null ? desc[oalist] : "") + ")" +
                    " with selected group [" + ssi + "]: " +
                            U.sel(eq0.getGroup(ssi)));

            originalSets.add(oalist, oa);
            if (CleanArgs.doVerbose()) CleanArgs.verbose("OriginalSets expanded",
                    originalSets.toHTMLString());

            // One candidate per member of the seed's group: a group of size 3 gives three selected
            // sets, each holding a single atom in list oalist.
            int [] gr = eq0.getGroup(ssi);
            for (int i = 0; i < gr.length; i++) {
                IntSetArray ns = new IntSetArray(lens, max);
                ns.add(oalist, gr[i]);
                selectedSets.add(ns);
            }
        }

        // The loop runs until the original set has as many atoms as all lists together.
        int al = U.countLengths(atomlists);

        while (originalSets.getSize() < al) {
            if (debug != null) debug.printHR();
            //Do Morgan loop to expand the first level from an original atom
            if (CleanArgs.doVerbose()) CleanArgs.verbose("Induction loop start",
                    "Original set (size=" + originalSets.getSize() + ")<BR>" +
                    "Original set: " + originalSets.toSimpleString() + "<BR>" +
                    "Selected sets size: " + selectedSets.size());

            if (CleanArgs.doVerbose()) CleanArgs.verbose("Create equivalence groups");
            // Labels are recomputed with the current original set as seed, and the same is done
            // for every candidate, so the groupings can be compared from one pass to the next.
            NodeGroups eqOi = new NodeGroups(Equivalences.getMorganLabels(m, originalSets.get()));
            if (debug != null) {
                m.placeApplets("Original sets", U.sel(originalSets.get()), desc);
                eqOi.placeApplet(m, "Original set EQgroups");
            }

            NodeGroups [] eqS = new NodeGroups[selectedSets.size()];
            for (int i = 0; i < eqS.length; i++) {
                eqS[i] = new NodeGroups(Equivalences.getMorganLabels(m,
                        ((IntSetArray)selectedSets.get(i)).get()));
                if (debug != null) {
                    m.placeApplets("Selected set " + i,
                            U.sel(((IntSetArray)selectedSets.get(i)).get()), desc);
                    eqS[i].placeApplet(m, "Selected set " + i + " EQgroups");
                }
            }

            if (CleanArgs.doVerbose()) CleanArgs.verbose("Check for closed groups");
            IntVector cgi = null;
            IntVector cli = null;
            for (int i = 0; i < eqOi.getGroupCount(); i++) {
                // Groups that already lie inside one list of the original set add nothing and are
                // skipped.
                if (originalSets.containsInOneSet(eqOi.getGroup(i))) {
                } else {
                    for (int j = 0; j < atomlists.length; j++) {
                        if (eqOi.closedToList(i, atomlists[j])) {
                            if (cgi == null) {
                                cgi = new IntVector();
                                cli = new IntVector();
                            }
                            cgi.add(i);
                            cli.add(j);
                            originalSets.add(j, eqOi.getGroup(i));
                            if (CleanArgs.doVerbose()) CleanArgs.verbose("Closed group: " + i + " in list " + j,
                                    "Group items: " + U.sel(eqOi.getGroup(i)) + "<BR>" +
                                    "Original sets: " + originalSets.toSimpleString() + originalSets.toHTMLString());
                        }
                    }
                }
            }

            // Each candidate takes, for every closed group, the group with the same index from its
            // own labelling and puts it in the same list. Groups are matched purely by index
            // between eqOi and eqS[i].
            if (cgi != null) {
                for (int i = 0; i < selectedSets.size(); i++) {
                    //should add the selected group from all the found group
                    IntSetArray ssi = (IntSetArray)selectedSets.get(i);
                    for (int j = 0; j < cgi.size(); j++) {
                        ssi.add(cli.get(j), eqS[i].getGroup(cgi.get(j)));
                        if (CleanArgs.doVerbose()) CleanArgs.verbose("Se;ected set " + i + "Expanded",
                                "Group: " + U.sel(eqS[i].getGroup(cgi.get(j))) + "<BR>" +
                                "Set items: " +ssi.toSimpleString());
                    }
                }
                // Adding groups can make candidates equal. The later copy is removed, and i is
                // decremented so the entry shifted into slot i is still checked.
                for (int i = 0; i < selectedSets.size(); i++) {
                    IntSetArray ssi = (IntSetArray)selectedSets.get(i);
                    for (int j = 0; j < i; j++) {
                        IntSetArray ssj = (IntSetArray)selectedSets.get(j);
                        if (ssj.equals(ssi)) {
                            if (CleanArgs.doVerbose()) CleanArgs.verbose("Duplicate, remove " + i);
                            selectedSets.remove(i);
                            i--;
                            break;
                        }
                    }
                }
                if (CleanArgs.doVerbose()) CleanArgs.verbose("Closed groups added, new loop");
                // The loop restarts so that the labels are recomputed with the enlarged original
                // set.
                continue;
            } else {
                if (CleanArgs.doVerbose()) CleanArgs.verbose("No closed group", "Select small group");
                int oa = -1;
                int ssi = -1;
                int sss = -1;
                int ssl = -1;
                // Among atoms not yet in the original set, the one in the smallest eqOi group is
                // picked; ties keep the first found. Its list index ssl and group index ssi drive
                // the branching below.
                for (int j = 0; j < atomlists.length; j++) {
                    for (int i = 0; i < atomlists[j].length; i++) {
                        if (originalSets.contains(atomlists[j][i])) {
                        } else {
                            int gi = eqOi.getGroupForAtom(atomlists[j][i]);
                            int gs = eqOi.getGroup(gi).length;
                            if ((sss < 0) ||
                                (sss > gs)) {
                                oa = atomlists[j][i];
                                ssi = gi;
                                sss = gs;
                                ssl = j;
                            }
                        }
                    }
                }
                if (CleanArgs.doVerbose()) CleanArgs.verbose("Expand sets",
                            "No closed group found. Expand original set [+" + ssl + "]<BR>" +
                            "" +
                            "with original atom: " +
                            oa + " with selected group [" + ssi + "]: " +
                            U.sel(eqOi.getGroup(ssi)));
                originalSets.add(ssl, oa);
                Vector newSelS = new Vector();
                // Every candidate branches into one copy per atom of group ssi in its own
                // labelling. For example, two candidates whose groups have three atoms each give
                // up to six new candidates. The last branch reuses s itself, because s is dropped
                // once newSelS replaces selectedSets.
                for (int i = 0; i < eqS.length; i++) {
                    int [] g = eqS[i].getGroup(ssi);
                    IntSetArray s = (IntSetArray)selectedSets.get(i);
                    for (int j = 0; j < g.length; j++) {
                        IntSetArray sn = null;
                        if (j == g.length - 1) {
                            sn = s;
                        } else {
                            sn = new IntSetArray(lens, max);
                            sn.add(s.get());
                        }
                        sn.add(ssl, g[j]);

                        // A branch equal to one already collected is not added again, so newSelS
                        // holds no duplicates.
                        boolean f = false;
                        for (int k = 0; k < newSelS.size(); k++) {
                            IntSetArray ns = (IntSetArray)newSelS.get(k);
                            if (ns.equals(sn)) {
                                f = true;
                                break;
                            }
                        }
                        if (!f) {
                            if (CleanArgs.doVerbose()) CleanArgs.verbose("Add: " + U.sel(sn.get()));

                            newSelS.add(sn);
                        }
                    }
                }
                selectedSets = newSelS;
            }
        }
        // The finished IntSetArrays are stored as plain int[][] rows matching atomlists.
        for (int i = 0; i < selectedSets.size(); i++) {
            selectedList.add(((IntSetArray)selectedSets.get(i)).get());
        }
        if (CleanArgs.doVerbose()) CleanArgs.verbose("done.");
    }
}
