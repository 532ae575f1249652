package beldetia.jchem.cartridge.servlets.react;

import beldetia.jchem.cartridge.servlets.react.cache.CachedReactData;
import beldetia.reaction.ReactionException;
import beldetia.reaction.Reactor;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * Utility class to facilitate making reactions with the beldetia.reaction.Reactor class.
 * <p>
 * The basic tasks of this class are:
 * <ul>
 * <li> React the specified reactants with a list of reactants
 * <li> Produce the requested output format: products collection or reaction
 * </ul>
 *
 *
 */
public class InteropReactor implements InteropReactorConsts
{
    private static final Log log = LogFactory.getLog(InteropReactor.class);
    
    public InteropReactor()
    {
    }

    /**
     * React the specified reactants in the specified compute mode
     */
    public Molecule[] react(CachedReactData rData, Molecule[] reactants) throws Exception {
        Molecule[] products = null;
        SynthCodeInfo synthCodeInfo = rData.getSynthCodeInfo();
        //
        // In case of permutative reaction the component ID property names
        // are unified before reacting every permutation of the reactants.
        //
        if (rData.isPermuteReactants()) {
            // Must run before any permutation is reacted so that all orderings tag products with
            // the same component ID property names.
            synthCodeInfo.setComponentIDPropertyNamesUnified(rData.getReactor(), reactants);
            products = reactPermute(rData, reactants);
        }
        else {
            products = reactDefault(rData, reactants);
        }
        return products;
    }

    /**
     * Duplicate removal happens before the reaction is built, so the reaction holds the reduced
     * product list.
     */
    private static Molecule[] postProcessProducts(CachedReactData rData, Molecule[] products) throws ReactionException {
        if (rData.isRemoveDuplProdRefs()) {
            products = Reactor.removeDuplicateProductReferences(products);
        }
        if (rData.getOutputType() == OUTPUT_TYPE_REACTION) {
            products = new Molecule[] {rData.getReactor().createReaction(products)};
        }
        return products;
    }

    private static Molecule[] reactDefault(CachedReactData rData, Molecule[] reactants) throws Exception {
        List products = new ArrayList();
        Reactor reactor = rData.getReactor();
        reactor.setReactants(reactants);
        Molecule[] marr = reactor.react();
        if (log.isDebugEnabled()) {
            debugMolecules(marr, "immediate products");
        }

        // Only one react() call is made here, so the reactor is not drained of further product
        // sets.
        if (rData.getMethod() == METHOD_COMBINED_PRODUCTSET) {
            // only the first product set is returned
            return postProcessProducts(rData, marr);
        }

        //
        // Iterates in order to obtain all products
        // A further call to the react() method returns 'null'
        // when there are no more products.
        //
        while (marr != null && !isInterrupted()) {
            // Post-processing is applied per product set, so with reaction output each set becomes
            // a single reaction molecule.
            marr = postProcessProducts(rData, marr);
            if (log.isDebugEnabled()) {
                debugMolecules(marr, "post-processed products");
            }
            // postProcessProducts never returns null for a non-null input, so marr.length is safe
            // here.
            for (int mix = 0; mix < marr.length; mix++) {
                products.add(marr[mix]);
            }
            marr = reactor.react();
            if (log.isDebugEnabled()) {
                debugMolecules(marr, "immediate products");
            }
        }
        // Returns an empty array if the first react() call gives null or the thread is already
        // interrupted.
        return (Molecule[])products.toArray( new Molecule[products.size()] );
    }

    private static Molecule[] reactPermute(CachedReactData rData, Molecule[] reactants) throws Exception {
        List reactantList = Arrays.asList(reactants);
        // A set, so products equal to ones from an earlier permutation are kept once; order of the
        // result is not that of reaction.
        Set    products    = new HashSet();
        Molecule[] aMutation = new Molecule[reactantList.size()];
        Molecule[] marr = null;
        ArrayList permutations = new ArrayList();
        permute(reactantList, aMutation, permutations);
        Reactor reactor = rData.getReactor();
        // Every permutation is reacted on the same shared Reactor, so each setReactants call
        // replaces the previous reactants.
        for (int ix = 0; ix < permutations.size() && !isInterrupted(); ix++) {
            Object[] objArr  = (Object[])permutations.get(ix);
            // Permutations are stored as Object[], so they are copied into a Molecule[] before
            // being handed to the reactor.
            aMutation = new Molecule[objArr.length];
            System.arraycopy(objArr, 0, aMutation, 0, objArr.length);
            reactor.setReactants(aMutation);
            if (log.isDebugEnabled()) {
                debugMolecules(aMutation, "reactants[" + ix + "]");
            }
            marr = reactor.react();

            //
            // Iteration: A further call to the react() method returns 'null'
            // when there are no more products.
            //
            while (marr != null && !isInterrupted()) {
                if (log.isDebugEnabled()) {
                    debugMolecules(marr, "products[" + ix + "]");
                }
                marr = postProcessProducts(rData, marr);

                //
                // Add products to the set container
                //
                for (int mix = 0; mix < marr.length; mix++) {
                    products.add(marr[mix]);
                }
                marr = reactor.react();
            }
        }
        return (Molecule[])products.toArray( new Molecule[products.size()] );
    }

    private static void debugMolecules(Molecule[] aMutation, String text)
    {
        if (aMutation == null)
            return;
        for (int i=0  ;  i < aMutation.length  ;  i++) {
            Molecule molecule = aMutation[i];
            String molAsString = "null";
            if (molecule != null)
                molAsString = molecule.toFormat("smiles");
            StringBuffer properties = new StringBuffer();
            // A null entry is logged as "null" with no properties instead of failing the debug
            // output.
            int propCount = molecule != null ? molecule.getPropertyCount() : 0;
            for (int ix=0  ;  ix < propCount  ;  ix++) {
                if (ix > 0)
                    properties.append("; ");
                String propName  = molecule.getPropertyKey(ix);
                String propValue = molecule.getProperty(propName);
                properties.append(propName).append("=").append(propValue);
            }
            log.debug(text + "[" + i + "]: "+ molAsString + ", properties[" + properties.toString() + "]");
        }
    }

    /**
     * Recursively collects every ordering of currentArray into permutations as Object[] arrays;
     * aPermutation.length must equal the size of the top-level list. For 4 elements this yields 24
     * arrays.
     */
    public static void permute(List currentArray, Object[] aPermutation, ArrayList permutations) {
        int    origArrayLen = aPermutation.length;
        int currentArrayLen = currentArray.size();
        // Index in aPermutation this call fills: 0 on the first call, rising by one per level of
        // recursion, e.g. 4 slots and 3 remaining gives position 1.
        int       position  = origArrayLen - currentArrayLen;

        // An empty list never reaches this branch as a valid end case; callers must pass at least
        // one element.
        if (currentArrayLen == 1) {
            // last pass
            aPermutation[position] = currentArray.get(0);
            // aPermutation is shared across all recursion levels and overwritten, so each finished
            // permutation is stored as a copy.
            Object[] aperm = new Object[origArrayLen];
            System.arraycopy(aPermutation, 0, aperm, 0, origArrayLen);
            permutations.add(aperm);
        }
        else {
            // extract each element and recurse on list of remaining elements
            for (int ix = 0; ix < currentArray.size() && !isInterrupted(); ix++) {
                Object currentElement = currentArray.get(ix);
                aPermutation[position] = currentElement;

                List newCurrentArray = new ArrayList();
                Iterator iter = currentArray.iterator();
                int jx = 0;
                while (iter.hasNext()) {
                    Object element = iter.next();
                    // Elements are removed by position, not by equals(), so equal reactants in the
                    // input are each kept; n! full permutations always result.
                    if (jx++ != ix)
                        newCurrentArray.add(element);
                }
                // Stops descending once the thread is interrupted, leaving permutations partly
                // filled.
                if (!isInterrupted())
                    permute(newCurrentArray, aPermutation, permutations);
            }
        }
    }

    /**
     * Checks the flag without clearing it, so every caller up the stack still sees the
     * interruption.
     */
    private static boolean isInterrupted() {
        return Thread.currentThread().isInterrupted();
    }

    /**
     * permutation test driver
     */
    public static void main(String[] args) {
        // Driver for permute: prints the 24 orderings of 0..3, one per line.
        int arrayLen = 4;
        ArrayList theElements = new ArrayList();
        for (int ix = 0; ix < arrayLen; ix++) {
            theElements.add(new Integer(ix));
        }
        Object[] aPermutation = new Object[arrayLen];
        ArrayList permutations = new ArrayList();

        permute(theElements, aPermutation, permutations);

        // print out permutations
        for (int ix = 0; ix < permutations.size(); ix++) {
          aPermutation = (Object[])permutations.get(ix);
          System.out.print("[");
          for (int i=0; i<aPermutation.length; i++)
          {
              System.out.print(aPermutation[i]);
              if (i < aPermutation.length-1)
                  System.out.print(",");
              else
                  System.out.println("]");
          }
        }
    }

}
