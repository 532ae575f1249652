/*
 * Runs a list of synthesis steps read from the Step child elements of the algorithm XML, one step
 * per call to step(). Each step looks up a graph edge by ID and walks reactant combinations from
 * the edge's reactant-node sets with a MultiMolSetCounter. It runs the edge's reactor on each
 * combination and stores the products into the product-node sets and the tree. init must run
 * first; setExcludedIDs and setStepCount narrow which steps run and how many, and originCode
 * carries atom-code numbering from one step to the next.
 */
package beldetia.reaction.synthesis;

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

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;

public class LinearAlgorithm extends SynthesisAlgorithm {

	
	/**
	 * Holds the edge ID and the two modes parsed from XML. The edge is looked up on the first
	 * getEdge call and cached, so an unknown ID raises ReactionException only then, not during
	 * init.
	 */
	class Step {
		SynthesisGraph.Edge edge = null;
		String id = null;
		int rmode = RMODE_ANY;
		int smode = MultiMolSetCounter.MODE_COMBINATORIAL;
		
		Step(String id, int rmode, int smode) {
			this.id = id;
			this.rmode = rmode;
			this.smode = smode;
		}
		
		SynthesisGraph.Edge getEdge() throws ReactionException {
			if (edge == null) {
				edge = getGraph().getEdge(id);
				if (edge == null)
					throw new ReactionException("No edge with ID: " + id);
			}
			return edge;
		}
	}
	
	/**
	 * allSteps keeps the full parsed list so setExcludedIDs can always rebuild the active steps
	 * array from it.
	 */
	private Step[] allSteps = null;
	private Step[] steps = null;
	/**
	 * Base for atom origin codes; each step advances it by its reactant plus product set count.
	 * For example, with two reactant sets and one product set, step one uses codes 1 and 2 for
	 * reactants and 3 for products, and the next step starts after 3.
	 */
	private int originCode = 0;
	
	protected void init(Element algorithmElement, ReactorConfiguration reactorConfig, ConnectionHandler conn, String name) throws ReactionException {
		super.init(algorithmElement, reactorConfig, conn, name);

		ArrayList steplist = new ArrayList();
		// detect all steps
		XPath path = DocumentHelper.createXPath("Step");
		List list = path.selectNodes(algorithmElement);
		Iterator it = list.iterator();
		while (it.hasNext()) {
			Element stepelement = (Element)it.next();
			String id = stepelement.attributeValue("ID");
			// A missing Type counts as "any", and any value other than "all" or "single" also
			// falls back to RMODE_ANY.
			String rmodestr = stepelement.attributeValue("Type", "any");
			// 0 = any, 1 = single, 2 = all
			int rmode = RMODE_ANY;
			if (rmodestr.equalsIgnoreCase("all"))
				rmode = RMODE_ALL;
			else if (rmodestr.equalsIgnoreCase("single"))
				rmode = RMODE_SINGLE;
			// Only "seq" (any case) selects sequential pairing; every other value, or a missing
			// Mode, gives combinatorial.
			String smodestr = stepelement.attributeValue("Mode", "comb");
			int smode = (smodestr.equalsIgnoreCase("seq")) ? 
				MultiMolSetCounter.MODE_SEQUENTIAL : MultiMolSetCounter.MODE_COMBINATORIAL;
			steplist.add(new Step(id, rmode, smode));
		}
		steps = new Step[steplist.size()];
		steplist.toArray(steps);
		// By default every parsed step runs.
		stepCount = steps.length;
		allSteps = steps;
	}

	/**
	 * Registers the reactant and product sets of the edge of each step.
	 */
	protected void fillSetList() throws ReactionException {
		for (int i=0; i<steps.length; i++) {
			SynthesisGraph.Edge edge = steps[i].getEdge();
			addSets(edge.rnode.sets, edge.pnode.sets);
		}
	}

	/**
	 * The count is capped at the number of currently active steps.
	 */
	public void setStepCount(int count) {
		stepCount = Math.min(count, steps.length);
	}

	/**
	 * Null or empty restores every step but leaves stepCount as it was; otherwise stepCount can
	 * only shrink here. IDs are compared case-insensitively, and each entry must be non-null.
	 */
	public void setExcludedIDs(String[] ids) {
		if (ids == null || ids.length == 0) {
			steps = allSteps;
		} else {
			ArrayList steplist = new ArrayList(allSteps.length);
			for (int i=0; i<allSteps.length; i++) {
				Step step = allSteps[i];
				boolean exclude = false;
				for (int j=0; j<ids.length; j++) {
					if (ids[j].equalsIgnoreCase(step.id)) {
						exclude = true;
						break;
					}
				}
				if (!exclude) {
					steplist.add(step);
				}
			}
			steps = new Step[steplist.size()];
			steplist.toArray(steps);
			stepCount = Math.min(stepCount, steps.length);
		}
	}

	/**
	 * scount rises on every call, so with stepCount 2 the first two calls run steps[0] and
	 * steps[1] and the third returns false without reacting.
	 */
	public boolean step() throws ReactionException {
		super.step();
		if (++scount > stepCount)
			return false;
		int index = scount - 1;
		SynthesisGraph.Edge edge = steps[index].getEdge();
		Reactor reactor = edge.reactor;
		String rid = reactor.getReactionID();
		MoleculeSet[] rsets = edge.rnode.sets;
		MoleculeSet[] psets = edge.pnode.sets;
		int rmode = steps[index].rmode;
		int smode = steps[index].smode;
		int[] rids = new int[rsets.length];
		int[] pids = new int[psets.length];
		// Single mode asks the reactor for a single outcome.
		reactor.setSingle(rmode == RMODE_SINGLE);
		Molecule[] reactants = new Molecule[rsets.length];
		MultiMolSetCounter counter = new MultiMolSetCounter(smode);
		counter.init(rsets);
		while (counter.next(reactants, rids)) {
			// calculate initial atom codes (tokens)
			int acode = originCode;
			for (int i=0; i<reactants.length; i++) {
				setOriginCodes(reactants[i], counter.getOriginCodes(i), ++acode);
			}
			// save actual atom code
			int scode = acode;
			// retrieved reactants, set up reactor
			reactor.setReactants(reactants);
			try {
				Molecule[] products = reactor.react();
				// In RMODE_ALL, react() is called again until it returns null; other modes keep
				// only the first product set.
				while (products != null) {
					LicenseHandler.getInstance().checkLicense("Synthesizer", licenseEnvironment);
					acode = scode;
					for (int i=0; i<products.length; i++)
						setOriginCodes(products[i], ++acode);
					// A tree entry, numbered by rcount, is written only when the graph store
					// reports true.
					if (getGraph().store(products, psets, scode, pids))
						getTree().store(++rcount, rid, rids, pids);
					products = (rmode == RMODE_ALL) ? reactor.react() : null;
				}
			} catch (Exception e) {
				throw new ReactionException("Error in reaction definition: ID = " + rid + "\n" + e.getMessage(), e);
			}
		}
		originCode += rsets.length + psets.length;
		return true;
	}

}
