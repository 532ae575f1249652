/*
 * Runs a synthesis by walking the molecules of each synthesis set in turn and applying the
 * configured reaction steps to each molecule. init() reads phases, steps and molecule conditions
 * from the XML element, and postInit() resolves the set IDs into MoleculeSets and records their
 * sizes. Each step() call then takes the next molecule, finds the first phase that accepts it and
 * applies that phase's matching steps, followed by those of every later accepting phase within
 * phaseCount. Products are stored into the graph's product sets and, when the graph stores them,
 * recorded in the tree. When reading moves to a set, it starts at the size recorded at that set's
 * previous visit.
 */
package beldetia.reaction.synthesis;

import beldetia.jep.ConditionException;
import beldetia.jep.Evaluator;
import beldetia.jep.MolCondition;
import beldetia.license.LicenseHandler;
import beldetia.reaction.ReactionException;
import beldetia.reaction.Reactor;
import beldetia.reaction.ReactorConfiguration;
import beldetia.reaction.SynthesisAlgorithm;
import beldetia.reaction.SynthesisGraph;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

public class ExhaustiveAlgorithm extends SynthesisAlgorithm
{
    /**
     * One configured reaction step: an edge ID in the synthesis graph, a reactor mode and an
     * optional condition the molecule must satisfy.
     */
    class Step
    {
        SynthesisGraph.Edge edge = null;
        String id = null;
        int rmode = RMODE_ANY;
        MolCondition condition = null;

        Step(String id, int rmode, MolCondition condition)
        {
            this.id = id;
            this.rmode = rmode;
            this.condition = condition;
        }

        SynthesisGraph.Edge getEdge() throws ReactionException
        {
            // The edge is looked up by ID on first use and then cached, so an unknown ID fails at
            // the first getEdge call (in fillSetList or stepMolecule), not while parsing.
            if (edge == null)
            {
                edge = getGraph().getEdge(id);
                if (edge == null)
                    throw new ReactionException("No edge with ID: " + id);
            }
            return edge;
        }
    }

    /**
     * allSteps keeps every configured step, so steps can be narrowed by exclusion and restored
     * later.
     */
    class Phase
    {
        Step[] allSteps = null;
        Step[] steps = null;
        String id = null;
        MolCondition condition = null;

        Phase(String id, Step[] steps, MolCondition condition)
            { this.id = id;this.steps = steps;allSteps = steps;this.condition = condition; }

        void setExcludedIDs(String[] ids)
        {
            // A null or empty list restores the full step list.
            if (ids == null || ids.length == 0)
                { steps = allSteps; return; }
            ArrayList steplist = new ArrayList(allSteps.length);
            for (int i = 0; i < allSteps.length; i++)
            {
                Step step = allSteps[i];
                boolean exclude = false;
                // IDs are compared ignoring case; a step whose ID is null is never excluded,
                // because equalsIgnoreCase returns false for null.
                for (int j = 0; j < ids.length; j++)
                    if (ids[j].equalsIgnoreCase(step.id))
                        { exclude = true; break; }
                if (!exclude)
                    steplist.add(step);
            }
            steps = new Step[steplist.size()];
            steplist.toArray(steps);
        }
    }

    /**
     * allPhases holds every parsed phase; phases is the subset left after setExcludedIDs and
     * shares the same Phase objects.
     */
    private Phase[] allPhases = null;
    private Phase[] phases = null;
    private MolCondition globalCondition = null;

    /**
     * Parallel arrays: sizes[i] is the size of sets[i] as last seen, and getNextMolecule uses it
     * as the start index on its next visit to that set.
     */
    private MoleculeSet[] sets = null;
    private int[] sizes = null;

    /**
     * Reading position: iterator reads sets[setIndex], and molIndex is the next index it will
     * fetch.
     */
    private MolIterator iterator = null;
    private int setIndex = 0;
    private int molIndex = 0;
    private Evaluator evaluator = null;

    protected void init(
            Element algorithmElement,
            ReactorConfiguration reactorConfig,
            ConnectionHandler conn,
            String name) throws ReactionException
    {
        super.init(algorithmElement, reactorConfig, conn, name);

        Element condelement = (Element)algorithmElement.selectSingleNode("MolCondition");
        globalCondition = createCondition(condelement);

        /*
         *   Whether there is explicitly defined <Phase> element or not,
         *   there will be at least one Phase object to use.
         */

        List phaselist = algorithmElement.selectNodes("Phase");
        // Without Phase children, the algorithm element itself is parsed as the only phase, so its
        // MolCondition becomes both the global condition and the phase condition.
        if( phaselist.isEmpty() )
        {
            phaselist = new ArrayList(1);
            phaselist.add(algorithmElement);
        }
        phases = new Phase[phaselist.size()];
        for( int i = 0; i < phases.length; ++i )
        {
            Element phaseelement = (Element)phaselist.get(i);
            String phaseid = phaseelement.attributeValue("ID");
            condelement = (Element)phaseelement.selectSingleNode("MolCondition");
            MolCondition phasecondition = createCondition(condelement);
            ArrayList steplist = new ArrayList();
            List list = phaseelement.selectNodes("Step");
            Iterator it = list.iterator();
            while( it.hasNext() )
            {
                Element stepelement = (Element)it.next();
                condelement = (Element)stepelement.selectSingleNode("MolCondition");
                MolCondition stepcondition = createCondition(condelement);
                String id = stepelement.attributeValue("ID");
                // Type defaults to "any"; only "all" and "single", in any case, change the mode,
                // and any other text also gives RMODE_ANY.
                String rmodestr = stepelement.attributeValue("Type", "any");
                // reactor mode: 0 = any, 1 = single, 2 = all
                int rmode = RMODE_ANY;
                if( rmodestr.equalsIgnoreCase("all") )
                    rmode = RMODE_ALL;
                else if( rmodestr.equalsIgnoreCase("single") )
                    rmode = RMODE_SINGLE;
                steplist.add(new Step(id, rmode, stepcondition));
            }
            Step[] steps = new Step[steplist.size()];
            steplist.toArray(steps);
            phases[i] = new Phase(phaseid, steps, phasecondition);
        }
        // Every parsed phase starts out active. setPhaseCount can set the count to any value up to
        // phases.length, while setExcludedIDs only clamps it.
        phaseCount = phases.length;
        allPhases = phases;
    }

    protected void postInit() throws ReactionException
    {
        super.postInit();
        // sets[0] is opened below, so an empty ID list is rejected here.
        String[] setids = getSetIds();
        if (setids.length == 0)
            throw new ReactionException("No synthesis sets / steps specified.");

        sets = new MoleculeSet[setids.length];
        for (int i = 0; i < sets.length; i++)
            sets[i] = getGraph().getSet(setids[i]);
        sizes = new int[setids.length];
        // Each size is read through a temporary iterator that is closed at once, which leaves only
        // the reading iterator on sets[0] open.
        for (int i = 0; i < sets.length; i++)
        {
            MolIterator it = sets[i].iterator();
            sizes[i] = it.size();
            it.close();
        }

        setIndex = 0;
        molIndex = 0;
        iterator = sets[0].iterator();
    }

    public void setPhaseCount(int count)
    {
        // Counts above the number of active phases are clamped, and a count of 0 or less makes
        // getMolPhaseIndex reject every molecule.
        phaseCount = Math.min(count, phases.length);
    }

    public void setExcludedIDs(String[] ids)
    {
        // Null or empty ids restore all phases and the full step list of each one, undoing an
        // earlier exclusion.
        if (ids == null || ids.length == 0)
            { phases = allPhases; for( int i=0; i<phases.length; ++i ) phases[i].setExcludedIDs(null); return; }

        ArrayList phaselist = new ArrayList(allPhases.length);
        for( int i = 0; i < allPhases.length; ++i )
        {
            Phase phase = allPhases[i];
            boolean excludePhase = false;
            for( int j = 0; j < ids.length; ++j )
                if( ids[j].equalsIgnoreCase(phase.id) )
                { excludePhase = true; break; }

            if( !excludePhase )
            {
                // Exclusion changes the shared Phase object, so it also shows in allPhases until a
                // later call changes it.
                phase.setExcludedIDs(ids);
                // a phase left without steps is not kept
                if( phase.steps.length > 0 )
                    phaselist.add(phase);
            }
        }
        phases = new Phase[phaselist.size()];
        phaselist.toArray(phases);
        // phaseCount is only clamped here, never raised.
        phaseCount = Math.min(phaseCount, phases.length);
    }

    protected void fillSetList() throws ReactionException
    {
        // Registers the reactant and product sets of every step in the active phases, resolving
        // each edge on the way.
        for (int i = 0; i < phases.length; i++)
        {
            Step[] steps = phases[i].steps;
            for (int j = 0; j < steps.length; j++)
            {
                SynthesisGraph.Edge edge = steps[j].getEdge();
                addSets(edge.rnode.sets, edge.pnode.sets);
            }
        }
    }

    public boolean step() throws ReactionException
    {
        // Returns false once getNextMolecule runs out of molecules. Molecules that no phase
        // accepts are skipped inside the loop, so one call may consume several molecules.
        super.step();
        Molecule mol = null;
        int molPhaseIndex = -1;
        try {
            do {
                mol = getNextMolecule();
                if( mol == null ) return false;
                molPhaseIndex = getMolPhaseIndex(mol);
            } while( molPhaseIndex == -1 );

            // iterate over all steps of the current phase
            // to find the ones with structure condition(s) matching the current molecule
            stepMolecule(mol, molPhaseIndex);

            // iterate over the rest of the phases to include those in the react
            // with a condition which is true for the current molecule
            for( int i = molPhaseIndex + 1; i < phaseCount; ++i )
                if( phases[i].condition == null || phases[i].condition.check(mol) )
                    stepMolecule(mol, i);

            return true;
        } catch (ConditionException e) {
            throw new ReactionException(e);
        }
    }

    // returns the index of the first phase matching the given molecule
    // or -1 if the molecule matches no phase
    private int getMolPhaseIndex(Molecule mol) throws ConditionException {
        // A failing global condition rejects the molecule before any phase condition is tried; a
        // null condition accepts everything.
        if( globalCondition == null || globalCondition.check(mol) ) {
            for( int i = 0; i < phaseCount; ++i )
                if( phases[i].condition == null || phases[i].condition.check(mol) )
                    return i;
        }
        return -1;
    }

    private void stepMolecule(
            Molecule mol, int molPhaseIndex) throws ReactionException
    {
        // originCode numbers origin codes across this phase's matched steps; each matched step
        // reserves one code per reactant set and one per product set.
        Step[] steps = phases[molPhaseIndex].steps;
        int originCode = 0;
        for (int index = 0; index < steps.length; index++)
        {
            SynthesisGraph.Edge edge = steps[index].getEdge();
            // Only edges whose every reactant set is the set currently being read are applied.
            if (!reactantSetMatched(edge, sets[setIndex]))
                continue;
            try
            {
                if (steps[index].condition != null
                      && !steps[index].condition.check(mol))
                    continue;
            }
            catch (ConditionException e)
                { throw new ReactionException(e); }
            // Example: for a first matched step with one reactant set, two product sets and two
            // products, the reactant gets code 1, the products get codes 2 and 3, and the next
            // matched step starts from 3.
            int acode = originCode;
            Reactor reactor = edge.reactor;
            String rid = reactor.getReactionID();
            MoleculeSet[] rsets = edge.rnode.sets;
            MoleculeSet[] psets = edge.pnode.sets;
            int rmode = steps[index].rmode;

            int[] rids = new int[rsets.length];
            int[] pids = new int[psets.length];

            reactor.setSingle(rmode == RMODE_SINGLE);
            Molecule[] reactants = new Molecule[rsets.length];
            for (int i = 0; i < reactants.length; i++)
            {
                // Every reactant slot takes the same molecule, so a multi-reactant edge reacts the
                // molecule with itself; every slot gets the iterator's current ID and origin
                // codes.
                reactants[i] = mol;
                rids[i] = iterator.getID();
                setOriginCodes(reactants[i], iterator.getOriginCodes(), ++acode);
            }

            // scode marks where product codes start, so each batch of products in RMODE_ALL is
            // renumbered from the same base.
            int scode = acode;
            reactor.setReactants(reactants);

            try
            {
                Molecule[] products = reactor.react();
                while (products != null)
                {
					// The licence is checked for every product batch; a failure stops the reaction
					// and is rethrown below as ReactionException.
					LicenseHandler.getInstance().checkLicense(
								"Synthesizer", licenseEnvironment);
                    acode = scode;
                    for (int i = 0; i < products.length; i++)
                        setOriginCodes(products[i], ++acode);
                    // A tree record is written only when the graph reports the products as stored,
                    // and rcount is advanced before it is used.
                    if ( getGraph().store(products, psets, scode, pids) )
                    {
                        getTree().store(++rcount, rid, rids, pids);
                    }
                    // Only RMODE_ALL asks the reactor for further products; the other modes stop
                    // after the first result.
                    products =
                            rmode == RMODE_ALL
                            ? reactor.react() : null;
                }
            }
            catch (Exception e)
            {
                // Every failure inside the reaction loop, including licence and storage errors, is
                // reported together with the reaction ID.
                throw new ReactionException(
						"Error in reaction definition: ID = " + rid + "\n"
						+ e.getMessage(), e);
            }
            // Steps skipped by the set or condition filters never reach this line, so they reserve
            // no codes.
            originCode += rsets.length + psets.length;
        }
    }

    private Molecule getNextMolecule() throws ReactionException
    {
        // counter bounds the search for a set with unread molecules: after sets.length + 1 moves
        // without finding one, reading ends.
        int counter = sets.length;

        // An exhausted set counts as one finished pass, and once scount reaches stepCount no
        // further molecule is read.
        if (molIndex >= sizes[setIndex])
        {
            if (++scount >= stepCount)
                { iterator.close(); return null; }
        }

        while (molIndex >= sizes[setIndex])
        {
            iterator.close();
            setIndex = (setIndex + 1) % sets.length;
            if (--counter < 0) return null;
            iterator = sets[setIndex].iterator();
            // Reading restarts at the size recorded at the set's previous visit, and the recorded
            // size is refreshed. Example: with sizes {3, 2}, after set 0's three molecules reading
            // moves to set 1 at index 2, and if set 1 now holds 5, indices 2 to 4 are read.
            molIndex = sizes[setIndex];
            sizes[setIndex] = iterator.size();
        }

        return iterator.get(molIndex++);
    }

    private static boolean reactantSetMatched(
            SynthesisGraph.Edge edge, MoleculeSet set)
    {
        // True only when every reactant set is the same object as set; an edge with no reactant
        // sets also matches.
        MoleculeSet[] rsets = edge.rnode.sets;
        for (int i = 0; i < rsets.length; i++)
            if (rsets[i] != set) return false;
        return true;
    }
}
