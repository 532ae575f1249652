/*
 * Models a chemical reaction as three ordered lists of component molecules (reactants, products,
 * agents) plus an optional arrow, and answers whole-graph queries by delegating to those
 * components or to their union. Components are classified and kept sorted by projecting each
 * component's center onto the arrow line: at or before the tail counts as a reactant, strictly
 * between tail and head as an agent, at or past the head as a product. When no arrow exists, one
 * is derived from edge points computed from the atom coordinates of each list and cached against
 * the grinvCC change counter, which most mutating methods bump. Atoms and bonds added to the
 * reaction are routed into the component that already holds them or a bonded neighbour, and fusing
 * or merging can split, move and re-sort components. Custom serialization writes the component
 * lists, edge points, arrow and completeness cache after a leading format version byte.
 */
package beldetia.struc;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.prop.MDoubleProp;
import beldetia.struc.prop.MIntegerProp;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Reaction object. A reaction is not a simple graph,
 * but rather a collection of graphs (i.e. reactant, product and agent
 * molecules). The class includes basic operations that deal with the
 * arrow picture element.
 */
public class RxnMolecule extends Molecule implements MObjectContainer {
	private static final long serialVersionUID = -2863036104564183121L;

	/**
	 * Names indexed by arrow type value, so indices 0 to 3 line up with REGULAR_SINGLE, RESONANCE,
	 * RETROSYNTHETIC and EQUILIBRIUM; getReactionArrowTypeName and setReactionArrowType(String)
	 * translate through this array.
	 */
	private static final String[] ARROW_TYPE_NAMES = new String[] {
    "DEFAULT", "RESONANCE", "RETROSYNTHETIC", "EQUILIBRIUM",
    };

    /**
     * Half the length of the fallback arrow, which runs on the x axis from -ODIST to +ODIST when
     * the reaction has no components at all.
     */
    private static final double ODIST = 7.7;
    /**
     * Number of component lists; the type constants below double as indices into strucVectors.
     */
    public static final int TYPE_COUNT = 3;
    public static final int REACTANTS = 0;
    public static final int PRODUCTS = 1;
    public static final int AGENTS = 2;
    /**
     * Flag bit that getComponent checks to return a copy carrying the parent's R-groups; it sits
     * above TYPE_MASK, so PRODUCTS|RGROUPED = 5 still selects list 5 & 3 = 1.
     */
    public static final int RGROUPED = 4;	// add Rgroups to component with this flag
    /**
     * Strips RGROUPED and any higher flag bits from a type argument before it is used as a list
     * index.
     */
    public static final int TYPE_MASK = 3;
    // reaction types for MRArrow:
    public static final int REGULAR_SINGLE = 0;
    public static final int TWO_HEADED_SINGLE = 1;
    public static final int REGULAR_DOUBLE = 2;
    public static final int TWO_HEADED_DOUBLE = 3;

    /** Resonance-type symbol */
    public static final int RESONANCE = 1;
    /** Retrosynthesis-type symbol */
    public static final int RETROSYNTHETIC = 2;
    /** Equilibrium-type symbol */
    public static final int EQUILIBRIUM = 3;

    /**
     * Three lists of component molecules indexed by REACTANTS, PRODUCTS and AGENTS; the array is
     * created lazily on the first addition and any list may be null, which the counting and lookup
     * methods treat as empty.
     */
    private transient List[] strucVectors = null;
		/**
		 * Step table for multistep schemes, keyed by each step's arrow with the step reaction as
		 * value; null for a single-step reaction.
		 */
		private transient Hashtable msLogic = null;

    /**
     * Cached point where the arrow tail should touch the reactants; valid only while
     * reactionEdgePointsGrinvCC equals grinvCC.
     */
    private transient DPoint3 reactantsEdgePoint = new DPoint3(0, 0, 0);
    private transient DPoint3 productsEdgePoint = new DPoint3(0, 0, 0);
    /**
     * Value of grinvCC when the edge points and componentCenters were last computed; -1 forces a
     * recomputation on next use.
     */
    private transient long reactionEdgePointsGrinvCC = -1;
    /**
     * Value of grinvCC when reactionComplete was last computed by isIncompleteReaction.
     */
    private transient long reactionCompleteGrinvCC = -1;
    private transient boolean reactionComplete = false;
    /**
     * Per-type arrays of component centers, filled together with the edge points and set to null
     * whenever components move or are reassigned.
     */
    private transient DPoint3[][] componentCenters = null;
    /**
     * The reaction arrow; may be null, in which case several getters create it from the edge
     * points.
     */
    private transient MRArrow arrow;

    /**
     * Checks whether the reaction is empty.
     * @return true if the reaction has no reactants, products, or agents
     */
    public boolean isEmpty() {
      // Only component counts are checked, so a reaction holding nothing but an arrow still counts
      // as empty.
      for (int i = 0; i < TYPE_COUNT; ++i) {
        if (getComponentCount(i) != 0) {
          return false;
        }
      }
      return true;
    }

    public boolean isAtom() {
       return false;
    }

    public boolean isBond() {
       return false;
    }

    public boolean isReaction() {
       return true;
    }

    public boolean canBeReactionComponent() {
      // Returning false makes addComponent reject a reaction as a component of another reaction.
      return false;
    }

    /**
     * Returns the formula of the reaction in "A+B->C" format.
     */
    public String getFormula() {
      // Example: reactants A and B, agent X and product C give "A+B->X->C"; without agents the
      // middle section is omitted, giving "A+B->C".
      StringBuffer sb = new StringBuffer();
      appendFormula(sb, REACTANTS);
      sb.append("->");
      if(getComponentCount(AGENTS) != 0) {
        appendFormula(sb, AGENTS);
        sb.append("->");
      }
      appendFormula(sb, PRODUCTS);
      return sb.toString();
    }

    public double getMass() {
      // Only reactant masses are summed; products and agents do not contribute.
      double m = 0;
      for(int i=0; i<getReactantCount(); i++) {
        Molecule r = getReactant(i);
        m += r.getMass();
      }

      return m;
    }
    
    private void appendFormula(StringBuffer sb, int type) {
      for (int i = 0; i < getComponentCount(type); ++i) {
        // A plus sign goes between components, never before the first.
        if (i > 0)
          sb.append('+');
        MoleculeGraph g = (MoleculeGraph)getComponent(type, i);
        sb.append(g.getFormula());
      }
    }

    public static RxnMolecule getReaction(CGraph g) {
      // The graph is reduced by getSimplifiedMolecule and, when the result is an R-group wrapper,
      // replaced by its root graph; only if that final graph is a reaction is it returned,
      // otherwise null.
      if (g != null && g instanceof Molecule) {
        MoleculeGraph m = ((Molecule)g).getSimplifiedMolecule();
        if (m instanceof RgMoleculeGraphIface) {
          m = ((RgMoleculeGraphIface) m).getRootG();
        }
        if (m instanceof RxnMolecule) {
          return (RxnMolecule)m;
        }
      }
      return null;
    }

    /**
     * Returns the number of reactants.
     */
    public int getReactantCount() {
        return getComponentCount(REACTANTS);
    }

    /**
     * Returns the number of products.
     */
    public int getProductCount() {
        return getComponentCount(PRODUCTS);
    }

    /**
     * Returns the number of agents.
     */
    public int getAgentCount() {
        return getComponentCount(AGENTS);
    }

    /**
     * Returns the number of components of the given type.
     * @param type one of {@link #REACTANTS}, {@link #PRODUCTS},
     * or {@link #AGENTS} optionally ORed with {@link #RGROUPED}
     */
    public int getComponentCount(int type) {
        List[] v = strucVectors;
        if(v != null) {
            // Masking with TYPE_MASK lets callers pass a type combined with RGROUPED.
            List w = v[type & TYPE_MASK];
            if(w != null)
                return w.size();
        }
        return 0;
    }

    /**
     * Returns the ith reactant molecule
     */
    public Molecule getReactant(int i) {
        return getComponent(REACTANTS, i);
    }

    /**
     * Returns the ith product molecule
     */
    public Molecule getProduct(int i) {
        return getComponent(PRODUCTS, i);
    }

    /**
     * Returns the ith agent molecule
     */
    public Molecule getAgent(int i) {
        return getComponent(AGENTS, i);
    }

    /**
     * Returns the component flags associated with given
     * component object.
     * The most significant 32 bits of the returned long
     * represent the index of the component while
     * the least significant bits (bit0 and bit1) represent
     * the type of the component.
     *
     * @return component id on success; -1 if the object is not member
     * of the reaction
     * @see #getComponentFlags(long)
     * @see #getComponentIndex(long)
     * @see #getComponentType(long)
     */
    public long getComponentID(Molecule m) {
        // Lists are searched in reactants, products, agents order and the first identical
        // component wins. The id packs the type into the low 32 bits and the index into the high
        // 32 bits: product number 3 gives 1 | (3 << 32) = 0x0000000300000001.
        for (int type = 0; type < TYPE_COUNT; ++type) {
            for (int i = 0; i < getComponentCount(type); ++i) {
                Molecule c = getComponent(type, i);
                if (m == c) {
                    return ((long)type | ((long)i << 32));
                }
            }
        }
        return -1;
    }

    /**
     * Same packing as the molecule variant, but matches the first component that contains the
     * atom.
     */
    public long getComponentID(MolAtom a) {
        for (int type = 0; type < TYPE_COUNT; ++type) {
            for (int i = 0; i < getComponentCount(type); ++i) {
                Molecule m = getComponent(type, i);
                if (m.contains(a)) {
                    return ((long)type | ((long)i << 32));
                }
            }
        }
        return -1;
    }

    /**
     * Same packing, matching the first component that contains the bond.
     */
    public long getComponentID(MolBond b) {
        for (int type = 0; type < TYPE_COUNT; ++type) {
            for (int i = 0; i < getComponentCount(type); ++i) {
                Molecule m = getComponent(type, i);
                if (m.contains(b)) {
                    return ((long)type | ((long)i << 32));
                }
            }
        }
        return -1;
    }

    /**
     * @return component type of the object belonged to
     * the reaction and returns -1 otherwise
     */
    public int getComponentType(long id) {
        // Only the lowest two bits hold the type, so 0x0000000300000001 yields 1.
        return (id != -1) ? (int)(id & 3) : -1;
    }

    /**
     * @return the {@link #RGROUPED} and {@link #TYPE_MASK} of
     * the object belonged to
     * the reaction and returns -1 otherwise
     */
    public int getComponentFlags(long id) {
        // 0xffffffff is an int literal equal to -1, so it widens to a long of all ones and the
        // mask keeps the whole id; the cast then keeps the low 32 bits, that is the type plus any
        // flag bits.
        return (id != -1) ? (int)(id & 0xffffffff) : -1;
    }

    /**
     * @return index of the signed reaction component
     */
    public int getComponentIndex(long id) {
        // Shifting right by 32 brings the index down, so 0x0000000300000001 gives 3; the -1
        // sentinel maps to -1 instead of being decoded.
        return (id != -1) ? (int)((id>>32) & 0xffffffff) : -1;
    }

    /**
     * Returns the specified component
     */
    public Molecule getComponent(long id) {
        // Passes the low-word flags, so an id carrying RGROUPED also yields the R-group-augmented
        // copy.
        return getComponent(getComponentFlags(id),
                            getComponentIndex(id));
    }

    /**
     * Returns the component of the given type
     * @param flags can be a combination of two flags
     * @param i index of the component
     */
    public Molecule getComponent(int flags, int i) {
        Molecule m;
        // No null check is made here: the list for the masked type must exist and i must be within
        // it, or the list access throws.
        m = (Molecule)(strucVectors[flags & TYPE_MASK].get(i));
        // With RGROUPED set and a parent R-group molecule that defines R-groups, a fresh instance
        // receives a clonelesscopy of the component and the parent attaches its R-groups; that
        // result, not the stored component, is returned with the component's input format.
        // Otherwise the stored component itself is returned.
        if((flags & RGROUPED) != 0) {
            CGraph p = getParent();
            if (p instanceof RgMolecule && ((RgMolecule)p).getRgroupCount() > 0) {
                Molecule r = (Molecule)m.newInstance();
                m.clonelesscopy(r);
                Molecule mm = ((RgMolecule)p).addRgroupsTo(r);
                mm.setInputFormat(m.getInputFormat());
                return mm;
            }
        }
        return m;
    }

    /**
     * Returns the center point of the given component
     * @param type reaction component type
     * @param i index of the component
     */
    public DPoint3 getCenter(int type, int i) {
        // Centers are rebuilt together with the edge points whenever the cache is missing or
        // grinvCC has moved; a copy is returned so callers cannot alter the cache, and the type is
        // masked with 3 to ignore RGROUPED.
        if (componentCenters == null ||
            grinvCC != reactionEdgePointsGrinvCC) {
            recalcReactionEdgePoints();
        }
        return new DPoint3(componentCenters[type & 3][i]);
    }

    public void revalidateCoordDependentProps() {
        // After the reaction's own properties, each component revalidates its own, since the
        // coordinates live in the components.
        super.revalidateCoordDependentProps();
        for(int type=0; type<TYPE_COUNT; type++) {
            for(int i=0; i<getComponentCount(type); i++) {
                Molecule m = getComponent(type, i);
                m.revalidateCoordDependentProps();
            }
        }
    }

    /**
     * Returns fresh copies of the two arrow end points. Without an arrow, an empty reaction yields
     * null; otherwise an arrow is built from the current edge points and stored, so this getter
     * can change state.
     */
    private DPoint3[] getReactionArrow0() {
        DPoint3[] arw = new DPoint3[2];
        if(arrow != null) {
            arw[0] = new DPoint3(arrow.getPoint(0).getLocation());
            arw[1] = new DPoint3(arrow.getPoint(1).getLocation());
        } else {
						if (isEmpty()) {
							return null;
						}
            arw[0] = getReactantsEdge();
            arw[1] = getProductsEdge();
            arrow = new MRArrow(new MPoint(arw[0]),new MPoint(arw[1]));
        }
        return arw;
    }

    /**
     * Creates the arrow if absent; otherwise replaces only its points, so the arrow's type is
     * kept.
     */
    private void setReactionArrow0(DPoint3[] arw) {
        if(arrow == null) {
            arrow = new MRArrow(new MPoint(arw[0]),new MPoint(arw[1]));
        } else {
            MPoint[] points = new MPoint[2];
            points[0] = new MPoint(arw[0]);
            points[1] = new MPoint(arw[1]);
            arrow.setPoints(points);
        }
    }

    /**
     * Always builds a new arrow from the edge points, replacing any existing one, so a previously
     * set arrow type is not carried over.
     */
    public void setReactionArrow0() {
       arrow = new MRArrow(new MPoint(getReactantsEdge()),
                           new MPoint(getProductsEdge()));
    }

    /**
     * Reassigns every component to reactants, agents or products by where its center projects onto
     * the arrow, then sorts each list along the arrow.
     */
    private void rebuildStructures0() {
        // Without an arrow there is no axis to classify against, so components are left untouched.
        if(arrow == null) {
            return;
        }
        // The parent's change counter is bumped even when there are no components to rebuild.
        if(parentGraph != null) {
            ++parentGraph.grinvCC;
        }
        if(strucVectors == null) {
            return;
        }
        // All components are first flattened in reactants, products, agents order so the three
        // lists can be rebuilt from scratch.
        int nr = getReactantCount();
        int np = getProductCount();
        int na = getAgentCount();
        int m = nr + np;
        int n = m + na;
        List structures = new ArrayList(n);
        for(int i=0; i<n; i++) {
            if(i < nr) {
                structures.add(strucVectors[0].get(i));
            } else if(i < m) {
                structures.add(strucVectors[1].get(i-nr));
            } else {
                structures.add(strucVectors[2].get(i-m));
            }
        }
        // Fresh lists with parallel projection lists, so dists[t].get(k) is the u value of
        // strucVectors[t].get(k) when sorting.
        strucVectors[0] = new ArrayList();
        strucVectors[1] = new ArrayList();
        strucVectors[2] = new ArrayList();
        ArrayList[] dists = new ArrayList[3];
        dists[0] = new ArrayList();
        dists[1] = new ArrayList();
        dists[2] = new ArrayList();
        for(int i=0; i<n; i++) {
            Molecule structure = (Molecule)(structures.get(i));
            DPoint3 p = structure.calcCenter();
            DPoint3[] arrowPoints = new DPoint3[2];
            arrowPoints[0] = arrow.getPoint(0).getLocation();
            arrowPoints[1] = arrow.getPoint(1).getLocation();
            // u is the scaled projection of the center: u <= 0 means reactant, 0 < u < 1 agent, u
            // >= 1 product. With arrow (0,0,0) to (10,0,0), a center at x = 5 gives u = 0.5 and
            // the component becomes an agent.
            double u = determineArrowDistance(p.x,p.y,p.z,arrowPoints);
            int type = (u <= 0) ? REACTANTS : ((u < 1) ? AGENTS : PRODUCTS);
            // A component with several disconnected fragments is split: fragments that fall on a
            // different side than the whole go straight into their own type's list, and the rest
            // are fused into a new molecule whose center and u are recomputed.
            if(structure.getFragCount() > 1) {
                CGraph[] frags = structure.findFrags(Molecule.class);
                Molecule newStructure = new Molecule();
                for(int j=0; j<frags.length; j++) {
                    DPoint3 q = ((Molecule)(frags[j])).calcCenter();
                    double v = determineArrowDistance(q.x,q.y,q.z,arrowPoints);
                    int frag_type = (v <= 0) ? REACTANTS : ((v < 1) ? AGENTS : PRODUCTS);
                    if(frag_type != type) {
                        dists[frag_type].add(new Double(v));
                        strucVectors[frag_type].add(frags[j]);
                    } else {
                        newStructure.fuse0(frags[j]);
                    }
                }
                structure = newStructure;
                p = structure.calcCenter();
                u = determineArrowDistance(p.x,p.y,p.z,arrowPoints);
            }
            // The remainder is empty when every fragment landed elsewhere; then nothing is added
            // for the whole.
            if(!structure.isEmpty()) {
                dists[type].add(new Double(u));
                strucVectors[type].add(structure);
            }
        }
        // Lists that ended up empty are set back to null; the others are sorted by ascending u so
        // components run from arrow tail to head.
        for(int j=0; j<TYPE_COUNT; j++) {
            if(strucVectors[j].isEmpty()) {
                strucVectors[j] = null;
            } else {
                double[] dists_array = new double[dists[j].size()];
                for(int k=0; k<dists[j].size(); k++) {
                    dists_array[k] = ((Double)(dists[j].get(k))).doubleValue();
                }
                sortStructures(strucVectors[j],dists_array);
            }
         }
         // Centers are invalidated and the own counter bumped so edge points and other cached
         // values recompute.
         componentCenters = null;
         ++grinvCC;
    }

    private void rebuildStructures0(DPoint3[] arw, int art) {
        // Points first, then type, so the reclassification uses the new geometry.
        setReactionArrow0(arw);
        setReactionArrowType(art);
        rebuildStructures0();
    }

    /**
     * Returns the arrow type
     */
    public int getReactionArrowType() {
      return arrow == null ? REGULAR_SINGLE : arrow.getType();
    }

    /**
     * Returns the arrow type
     */
    public String getReactionArrowTypeName() {
      // The arrow type must lie within 0 to 3, the range of ARROW_TYPE_NAMES.
      return ARROW_TYPE_NAMES[getReactionArrowType()];
    }

    /**
     * Sets the arrow type
     */
    public void setReactionArrowType(int type) {
      // An arrow without points is created when none exists, so the type can be set before
      // coordinates are known.
      if (arrow == null) {
        arrow = new MRArrow();
      }
      arrow.setType(type);
    }

    /**
     * Sets the arrow type
     */
    public void setReactionArrowType(String name) {
      // Matching ignores case, so "equilibrium" selects index 3; an unknown name throws
      // IllegalArgumentException and leaves the arrow untouched.
      for (int i = 0; i < ARROW_TYPE_NAMES.length; ++i) {
        if (ARROW_TYPE_NAMES[i].equalsIgnoreCase(name)) {
          if (arrow == null) {
            arrow = new MRArrow();
          }
          arrow.setType(i);
          return;
        }
      }
      throw new IllegalArgumentException("Invalid arrow type name: "+name);
    }

    /**
     * Returns the end points of the arrow in a two-element array.
     * If there is no arrow, one is created from the reaction edge points;
     * null is returned if there is no arrow and the reaction is empty.
     * <br/>
     * Note: the returned array is the copied array. Modification
     * of the array does not affect the RxnMolecule itself.
     */
    public DPoint3[] getReactionArrow() {
       return getReactionArrow0();
    }

    /**
     * Returns the actual arrow object. If <code>generate</code> is
     * true and there is no arrow yet, a new arrow is created.
     * <br/>
     * Note: the returned object is the actual arrow object. Modification
     * of this object does affect the RxnMolecule.
     */
    public MObject getReactionArrow(boolean generate) {
      // With generate true the arrow is created from the edge points if needed and added to the
      // owning document; with false the field is returned as is and may be null.
      return generate ? getItsArrow() : arrow;
    }

    /**
     * Sets the arrow coordinates by the <code>arw</code> parameter.
     * <code>arw</code> must contain the two end points.
     */
    public void setReactionArrow(DPoint3[] arw){
       setReactionArrow0(arw);
    }

    /**
     * Creates a new arrow from the reaction edge points.
     */
    public void setReactionArrow(){
       setReactionArrow0();
    }

    /**
     * Sets the arrow object. If it is null, a new arrow is created
     * from the reaction edge points.
     */
    public void setReactionArrow(MRArrow arrow) {
      // A null argument is replaced by an arrow built from the current edge points, so after this
      // call the field is not null.
      this.arrow = arrow;
      if(this.arrow==null){
        setReactionArrow0();
      }
    }

    /**
     * Removes the reaction arrow. This always succeeds.
     */
    public void removeReactionArrow() {
      arrow = null;
    }

    public void setMSLogic(Hashtable ms) {
			this.msLogic = ms;
		}

		public Hashtable getMSLogic() {
			return this.msLogic;
		}

    /**
     * Determines the new arrow endpoints.
     */
    public void recalcReactionArrow() {
      // Bumping grinvCC first invalidates the cached edge points, so the two getters below
      // recompute them from current coordinates instead of returning stale values.
      ++grinvCC;
      DPoint3[] arrowPoints = new DPoint3[2];
      arrowPoints[0] = getReactantsEdge();
      arrowPoints[1] = getProductsEdge();
			// Only the end points change; an existing arrow keeps its type.
			setReactionArrowEndPoints(arrowPoints);
    }

    /**
     * Contracts expanded Sgroups and recalculates the reaction arrow.
     */
    protected void postClean() {
      // Sgroups are contracted before the arrow is recomputed, so the edge points come from the
      // structure as it stands after contraction.
      contractExpandedSgroups();
      recalcReactionArrow();
    }

    /**
     * Rebuilds the structures from the given fragment and the arrow.
     */
    private void rebuildStructures(CGraph graph) {
      // Component assignment is delegated to a dynamically loaded module driven through string
      // callbacks in a fixed order: init with this reaction, an optional piece to add, the
      // document, then extractReaction. If the module cannot be loaded, no components change.
      String modName = "ReactionExtractor";
      CallbackIface c = (CallbackIface)MarvinModule.load(modName, null);
      if (c != null) {
        c.callback("init", this);
        // The reaction's own document is preferred; otherwise the document of the enclosing
        // supergraph is used.
        MDocument document = theDocument;
        if (theDocument == null) {
          document = ((MoleculeGraph)superGraph).getDocument();
        }
        if(graph != null) {
          c.callback("setPieceToAdd", graph);
        }
        c.callback("setDocument", document);
        c.callback("extractReaction", null);
      }
      // Runs whether or not the module loaded, so later center and edge-point queries recompute.
      componentCenters = null;
      ++grinvCC;
    }

    /**
     * Rebuilds the components. A single step reaction is rebuilt
     * according to its arrow; otherwise the reaction extractor
     * module is used.
     */
    public void rebuildStructures() {
      // For a single-step reaction the arrow-based rebuild is used, otherwise the module-driven
      // one.
      if(isSingleStepReaction()) {
          rebuildStructures0();
      } else {
          rebuildStructures((CGraph)null);
      }
    }
    
    /**
     * Rebuilds the structures using the actual arrow coordinates.
     * @param arw arrow coordinates
     * @param art arrow type
     */
    public void rebuildStructures(DPoint3[] arw, int art) {
      // Like the private variant, but hands the module the arrow position and type instead of a
      // piece to add; this reaction's own arrow is not changed here.
      String modName = "ReactionExtractor";
      CallbackIface c = (CallbackIface)MarvinModule.load(modName, null);
      if (c != null) {
        c.callback("init", this);
        MDocument document = theDocument;
        if (theDocument == null) {
          document = ((MoleculeGraph)superGraph).getDocument();
        }
        c.callback("setArrowPosition", arw);
        c.callback("setArrowType", new Integer(art));
        c.callback("setDocument", document);
        c.callback("extractReaction", null);
      }
      componentCenters = null;
      ++grinvCC;
    }

    /**
     * Finds the component containing a given node in a given component type
     */
    private Molecule whichComponentContains(CNode node, int type) {
        if(node == null) {
            return null;
        }
        // it is faster to check whether a chemical object
        // belongs to the more recently added components
        for(int i=getComponentCount(type)-1; i>=0; i--) {
            Molecule m = getComponent(type,i);
            if(m.contains(node)) {
                return m;
            }
        }
        return null;
    }

    /**
     * Finds the component containing a given node in all of the
     * components.
     */
    private Molecule whichComponentContains(CNode node) {
      // Single-step reactions search the lists in type order; otherwise every distinct fragment of
      // all steps is scanned and the first containing one is returned.
      if (isSingleStepReaction()) {
        if(node == null || strucVectors == null) {
          return null;
        }
        for(int i=0; i<strucVectors.length; i++) {
          Molecule g = whichComponentContains(node, i);
          if(g != null) {
            return g;
          }
        }
        return null;
      } else {
        Molecule containingOne = null;
        ArrayList allFrags = getAllFragments();
        Iterator fIter = allFrags.iterator();
        while (fIter.hasNext() && containingOne == null) {
          Molecule frag = (Molecule)fIter.next();
          if (frag.contains(node)) {
            containingOne = frag;
          }
        }
        return containingOne;
      }
    }

    /**
     * Finds the component that should contain node or its ligand in a given
     * component type
     */
    private Molecule whichComponentShouldContain(CNode node, int type) {
        // First the component holding the node itself; failing that, the component holding any
        // bonded neighbour, checked from the last ligand back. A new atom bonded to an existing
        // reactant atom is thus routed into that reactant.
        if(node == null) {
            return null;
        }
        Molecule g = whichComponentContains(node,type);
        if(g != null) {
            return g;
        }
        for(int i=node.getEdgeCount()-1; i>=0; i--) {
            CNode a = node.getLigand(i);
            if((g = whichComponentContains(a,type)) != null) {
                return g;
            }
        }
        return null;
    }

    /**
     * Finds the component that should contain node or its ligand in any of
     * component types
     */
    private Molecule whichComponentShouldContain(CNode node) {
        // Types are tried in order and each type also checks neighbours, so a neighbour inside a
        // reactant wins over the node itself sitting in a product.
        if(node == null || strucVectors == null) {
            return null;
        }
        for(int i=0; i<strucVectors.length; i++) {
            Molecule g = whichComponentShouldContain(node, i);
            if(g != null) {
                return g;
            }
        }
        return null;
    }

    /**
     * Finds the component that should contain graph g in a given component type
     */
    private Molecule whichComponentShouldContain(CGraph g, int type) {
        if(g == null) {
            return null;
        }
        // The first node of g that resolves to a component decides the result; later nodes are not
        // checked against it.
        for(int i=0; i<g.getNodeCount(); i++) {
            CNode ii = g.getNode(i);
            Molecule gi = whichComponentShouldContain(ii,type);
            if(gi != null) {
                return gi;
            }
        }
        return null;
    }

    /**
     * Finds the component that should contain graph g in any of component types
     */
    private Molecule whichComponentShouldContain(CGraph g) {
        if(g == null || strucVectors == null) {
            return null;
        }
        for(int i=0; i<strucVectors.length; i++) {
            Molecule m = whichComponentShouldContain(g, i);
            if(m != null) {
                return m;
            }
        }
        return null;
    }

    /**
     * Computes the average of atomic coordinates of the
     * components of a given type. May return null.
     */
    private DPoint3 calcCenter(int type) {
        // Averages over atoms, not over component centers, so a large component weighs more: three
        // atoms at x = 0 and one at x = 4 give x = 1.
        if(strucVectors == null) {
            return null;
        }
        List v = strucVectors[type];
        if(v == null || v.size() == 0) {
            return null;
        }
        DPoint3 p = new DPoint3(0,0,0);
        Molecule m;
        int n = 0;
        for(int j=v.size()-1; j>=0; j--) {
            m = (Molecule)(v.get(j));
            for(int k=m.getAtomCount()-1; k>=0; k--) {
                MolAtom a = m.getAtom(k);
                p.x += a.getX();
                p.y += a.getY();
                p.z += a.getZ();
                n++;
            }
        }
        p.x /= n;
        p.y /= n;
        p.z /= n;
        return p;
    }

    /**
     * Computes the size of the reaction in the x or y direction.
     * Resulting value is set to zero if there are no components
     * of the given type
     */
    private double calcSize(int type, boolean alongX) {
        // Returns max minus min of the chosen coordinate over all atoms of the type, or 0 when
        // there are no atoms.
        if(strucVectors == null) {
            return 0;
        }
        double min=0, max=0;
        List v = strucVectors[type];
        if(v != null) {
            Molecule m;
            int n = 0;
            for(int j=v.size()-1; j>=0; j--) {
                m = (Molecule)(v.get(j));
                for(int k=m.getAtomCount()-1; k>=0; k--) {
                    MolAtom a = m.getAtom(k);
                    double xy = alongX ? a.getX() : a.getY();
                    // The first atom seeds both min and max, so coordinates need not straddle
                    // zero.
                    if(n == 0) {
											n++;
											min = xy;
											max = xy;
                    }
                    if(xy > max) {
											max = xy;
                    }
                    if(xy < min) {
											min = xy;
                    }
                }
            }
        }
        return max - min;
    }

    /**
     * Computes the reaction size along the x axis
     */
    private double calcXSize(int type) {
        return calcSize(type, true);
    }

    /**
     * Computes the reaction size along the y axis
     */
    private double calcYSize(int type) {
        return calcSize(type, false);
    }

    /**
     * Fallback projection for a type with no components: 1 for products and for the agents'
     * maximum, 0 otherwise. This places a missing side at o1 (u = 0) or o2 (u = 1).
     */
    private double defval(int type, double sign) {
        double res = 0;
        if(type == PRODUCTS) {
            res = 1;
        } else if (type == AGENTS && sign == +1) {
            res = 1;
        }
        return res;
    }

    /**
     * Projects each atom of the type onto the line o1 to o2, scaled so o1 is 0 and o2 is 1, and
     * returns the largest value for sign +1 or the smallest for sign -1. Projections 0.2 and 0.6
     * with sign -1 give max(-0.2, -0.6) = -0.2, negated back to 0.2.
     */
    private double calcUMaxOrMin(DPoint3 o1, DPoint3 o2, int type, double sign) {
        if(strucVectors == null) {
            return defval(type,sign);
        }
        List v = strucVectors[type];
        if(v == null || v.size() == 0) {
            return defval(type,sign);
        }
        double dx = o2.x - o1.x;
        double dy = o2.y - o1.y;
        double dz = o2.z - o1.z;
        double d = dx*dx + dy*dy + dz*dz;
        // Coinciding reference points leave no direction to project on, so 0 is returned.
        if(d == 0) {
            return 0;
        }
        double fx = dx / d;
        double fy = dy / d;
        double fz = dz / d;
        double umax = 0;
        int n = 0;
        for(int j=v.size()-1; j>=0; j--) {
            Molecule m = (Molecule)(v.get(j));
            for(int k=m.getAtomCount()-1; k>=0; k--) {
                MolAtom a = m.getAtom(k);
                double u = sign * (fx*(a.getX()-o1.x) + fy*(a.getY()-o1.y) +
                            fz*(a.getZ()-o1.z));
                if(n == 0 || u > umax) {
                    umax = u;
                }
                n++;
            }
        }
        umax *= sign;
        return umax;
    }

    /**
     * Computes the reaction edge points
     */
    private void recalcReactionEdgePoints() {
        double dx=0;
        double dy=0;
        double u1=0;
        double u2=1;
        DPoint3 o1 = calcCenter(REACTANTS);
        DPoint3 o2 = calcCenter(PRODUCTS);
        DPoint3 o3 = calcCenter(AGENTS);
        // With no reactants and no products, the line is either the fixed default on the x axis
        // or, with agents, spans the agents' center by 0.7 of their width on each side, both ends
        // shifted down by 0.7 of their height.
        if(o1 == null && o2 == null) {
            if(o3 == null) {
                o1 = new DPoint3(-ODIST,0,0);
                o2 = new DPoint3(ODIST,0,0);
            } else {
                dx = calcXSize(AGENTS);
                dy = calcYSize(AGENTS);
                o1 = new DPoint3(o3.x-0.7*dx, o3.y-0.7*dy, o3.z);
                o2 = new DPoint3(o3.x+0.7*dx, o3.y-0.7*dy, o3.z);
            }
        } else if(o1 == null) {
            if(o3 == null) {
                dx = calcXSize(PRODUCTS);
            } else {
                dx = o2.x - o3.x;
            }
            o1 = new DPoint3(o2.x-2*dx, o2.y, o2.z);
        } else if(o2 == null) {
            if(o3 == null) {
                dx = calcXSize(REACTANTS);
            } else {
                dx = o3.x - o1.x;
            }
            o2 = new DPoint3(o1.x+2*dx, o1.y, o1.z);
        }
        // urmax is the furthest reactant atom toward o2, upmin the product atom nearest o1, and
        // uamin and uamax the extent of the agents.
        double urmax = calcUMaxOrMin(o1,o2,REACTANTS,1);
        double upmin = calcUMaxOrMin(o1,o2,PRODUCTS,-1);
        double uamin = calcUMaxOrMin(o1,o2,AGENTS,-1);
        double uamax = calcUMaxOrMin(o1,o2,AGENTS,1);
        // Overlapping sides are swapped so urmax does not exceed upmin.
        if(upmin < urmax) {
          double min = urmax;
          double max = upmin;
          urmax = max;
          upmin = min;
        }
        // Without agents the arrow takes the middle half of the gap; with no components at all,
        // defval gives urmax = 0 and upmin = 1, so u1 = 0.25 and u2 = 0.75 put the ends at x =
        // -3.85 and 3.85. With agents each end sits midway between its side and the agents.
        if(o3 == null) {
            u1 = 0.75*urmax + 0.25*upmin;
            u2 = 0.25*urmax + 0.75*upmin;
        } else {
            u1 = 0.5*(urmax + uamin);
            u2 = 0.5*(uamax + upmin);
        }
        // Edge points are interpolated on the line from o1 toward o2 at u1 and u2.
        reactantsEdgePoint.x = o1.x + (o2.x-o1.x)*u1;
        reactantsEdgePoint.y = o1.y + (o2.y-o1.y)*u1;
        reactantsEdgePoint.z = o1.z + (o2.z-o1.z)*u1;
        productsEdgePoint.x = o1.x + (o2.x-o1.x)*u2;
        productsEdgePoint.y = o1.y + (o2.y-o1.y)*u2;
        productsEdgePoint.z = o1.z + (o2.z-o1.z)*u2;
        // Centers are refreshed in the same pass and the counter recorded, so both caches stay
        // valid until grinvCC changes.
        recalcComponentCenters();
        reactionEdgePointsGrinvCC = grinvCC;
    }

    private void recalcComponentCenters() {
        componentCenters = new DPoint3[TYPE_COUNT][];
        DPoint3[] centers;
        for (int i=0; i<componentCenters.length; ++i) {
            int n = getComponentCount(i);
            centers = new DPoint3[n];
            componentCenters[i] = centers;
            for (int j=0; j<centers.length; ++j) {
                centers[j] = getComponent(i,j).calcCenter();
            }
        }
    }

    /**
     * Returns the point where reactants are connecting to the reaction arrow
     */
    private DPoint3 getReactantsEdge() {
        // Recomputes only when grinvCC has changed since the last calculation; callers receive a
        // copy.
        if(grinvCC != reactionEdgePointsGrinvCC) {
            recalcReactionEdgePoints();
        }
        return new DPoint3(reactantsEdgePoint);
    }

    /**
     * Returns the point where products are connecting to the arrow
     */
    private DPoint3 getProductsEdge() {
        if(grinvCC != reactionEdgePointsGrinvCC) {
            recalcReactionEdgePoints();
        }
        return new DPoint3(productsEdgePoint);
    }

    /**
     *
     * Determines the projection of the point (x,y,z) onto the line
     * specified by ar[0] and ar[1], scaled so that ar[0] is at u=0
     * and ar[1] is at u=1. The distance of the projected point from
     * ar[0] along the line is
     * <PRE>
     *    dist = u * sqrt((ar[1].x-ar[0].x)^2 + (ar[1].y-ar[0].y)^2 + (ar[1].z-ar[0].z)^2)
     * </PRE>
     * @param x point coordinate in x direction
     * @param y point coordinate in y direction
     * @param z point coordinate in z direction
     * @param ar fixed vector describing a direction in 3D
     * @return scaled projection u; 0 if ar is null or its points coincide
     */
    public static double determineArrowDistance(
        double x, double y, double z, DPoint3[] ar) {
        // Dividing by the squared length instead of the length makes the dot product come out in
        // arrow lengths. Arrow (0,0,0) to (10,0,0) and point (12,3,0) give d = 100, ex = 0.1 and u
        // = 1.2; the sideways y offset does not count.
        double u = 0;
        if(ar != null) {
            double dx = ar[1].x-ar[0].x;
            double dy = ar[1].y-ar[0].y;
            double dz = ar[1].z-ar[0].z;
            double d  = dx*dx + dy*dy + dz*dz;
            if(d != 0) {
                double ex = dx / d;
                double ey = dy / d;
                double ez = dz / d;
                u = ex*(x-ar[0].x) + ey*(y-ar[0].y) + ez*(z-ar[0].z);
            }
        }
        return u;
    }

    /**
     *
     * Determines the component type of a point specified by its coordinates,
     * using the u value determined by the determineArrowDistance method.
     * @param x vector component in x direction
     * @param y vector component in y direction
     * @param z vector component in z direction
     * @param ar reaction arrow
     * @return REACTANTS if u <= 0
     *         AGENTS    if  0 < u < 1
     *         PRODUCTS, otherwise
     */
    public static int determineType(double x, double y, double z, DPoint3[] ar) {
        // With arrow (0,0,0) to (10,0,0): x = -2 gives u = -0.2, REACTANTS; x = 0 gives 0, still
        // REACTANTS; x = 5 gives 0.5, AGENTS; x = 10 gives 1, PRODUCTS. A null or zero-length
        // arrow yields u = 0, so every point counts as a reactant.
        double u = determineArrowDistance(x,y,z,ar);
        if(u <= 0) {
            return REACTANTS;
        } else if( u < 1) {
            return AGENTS;
        } else {
            return PRODUCTS;
        }
    }

    /**
     * Determines the type of the vector from the perspective
     * of the reaction arrow.
     */
    public int determineType(double x, double y, double z) {
        // Uses getReactionArrow, which may build and store an arrow from the edge points; on an
        // empty reaction without an arrow it gets null and the point is classified as a reactant.
        DPoint3[] ar = getReactionArrow();
        return determineType(x,y,z,ar);
    }

    /**
     * The list a component is stored in takes precedence; only a molecule not held by the reaction
     * is classified by its center position.
     */
    private int determineType(Molecule g) {
        if(strucVectors != null) {
            for(int i=0; i<strucVectors.length; i++) {
                List v = strucVectors[i];
                if(v != null) {
                    for(int j=v.size()-1; j>=0; j--) {
                        if(v.get(j) == g) {
                            return i;
                        }
                    }
                }
            }
        }
        DPoint3 p = g.calcCenter();
        return determineType(p.x,p.y,p.z);
    }

    /**
     * Classifies by center against the given arrow, not the reaction's own.
     */
    private void addComponent(Molecule m, DPoint3[] arw) throws IllegalArgumentException {
        DPoint3 p = m.calcCenter();
        int type = determineType(p.x,p.y,p.z,arw);
        addComponent(m,type);
    }

    /**
     * Adds a new component to the reaction. Components are indexed
     * sequentially in the order they were added.
     *
     * @param m the molecule to be added
     * @param type reactants, products or agents
     * @exception IllegalArgumentException if the reaction does
     * not accept the molecule
     * @see #canBeReactionComponent
     */
    public void addComponent(Molecule m, int type)
    throws IllegalArgumentException {
        addComponent(m, type, false);
    }

    /**
     * Adds a new component to the reaction. Components are indexed
     * sequentially in the order they were added.
     *
     * @param m the molecule to be added
     * @param type reactants, products or agents
     * @param beNew add as a new component even if it is possible
     * to add as a fragment to an existing component
     * @exception IllegalArgumentException if the reaction does
     * not accept the molecule
     * @see #canBeReactionComponent
     */
    public void addComponent(Molecule m, int type, boolean beNew)
    throws IllegalArgumentException {
        if(!m.canBeReactionComponent()) {
            throw new IllegalArgumentException(
                "Addition of "+m+" to a reaction is illegal.");
        }
        // The component is attached to this reaction's supergraph, parent and location before any
        // node lookup.
        m.superGraph = superGraph;
        m.parentGraph = this;
        m.setLocation(getLocation());
        if(strucVectors == null) {
            strucVectors = new ArrayList[TYPE_COUNT];
        }
        List v = strucVectors[type];
        if(v == null) {
            strucVectors[type] = v = new ArrayList();
        }
        // An existing component of this type that holds a node of m, or a neighbour of one,
        // becomes the fusion target.
        Molecule g = whichComponentShouldContain(m,type);
        if(g != null) {
          // With beNew the target is dropped, so the stripping below covers every component and m
          // is appended as a new one.
          if(beNew) {
            g = null;
          }
          // m's edges and nodes are removed from every other component so no atom or bond sits in
          // two components, and components emptied this way are removed. The index and identity
          // check guards against the list having changed during those removals.
          for(int i=0; i<strucVectors.length; i++) {
            List vv = strucVectors[i];
            if(vv!=null) {
              for(int j=vv.size()-1; j>=0; j--) {
                CGraph gg = (CGraph)(vv.get(j));
                if(gg != g) {
                  for(int k=m.getEdgeCount()-1; k>=0; k--) {
                    CEdge edge = m.getEdge(k);
                    gg.removeEdge(edge,0);
                  }
                  for(int k=m.getNodeCount()-1; k>=0; k--) {
                    CNode node = m.getNode(k);
                    gg.removeNode(node,0);
                  }
                  if(gg.isEmpty()) {
                    if(j<vv.size() && gg==vv.get(j)) {
                      vv.remove(j);
                    }
                  }
                }
              }
            }
          }
        }
        // A new component owns its nodes and edges: each is reparented to m and reindexed by its
        // position in m.
        if(g==null) {
            for(int i=m.getNodeCount()-1; i>=0; i--) {
              CNode node = m.getNode(i);
              node.parentGraph = m;
              node.index = i;
            }
            for(int i=m.getEdgeCount()-1; i>=0; i--) {
              CEdge edge = m.getEdge(i);
              edge.setParent(m);
              edge.setIndex(i);
            }
            v.add(m);
        } else {
            // Otherwise m is fused into the existing target component.
            g.fuse(m);
        }
        addSgroupsOf(m);
        // Absolute stereo on any added component turns it on for the whole reaction.
        if(m.isAbsStereo()) {
        	super.setAbsStereo(true);
        }
        resetCtab();
    }

    /**
     * Removes the component from the reaction and returns it.
     */
    public Molecule removeComponent(int flags, int i) {
        // The entry is removed from the list chosen by the masked flags; the returned molecule
        // loses its parent link and each of its atoms is passed to the reaction's removeNode.
        Molecule m = getComponent(flags,i);
        strucVectors[flags&TYPE_MASK].remove(i);
        m.parentGraph = null;
        for(int j=m.getAtomCount()-1; j>=0; j--) {
            removeNode(m.getAtom(j));
        }
        return m;
    }

    /**
     * After the base clearing, all component lists are emptied but kept, edge points zeroed, both
     * caches invalidated with -1 and the arrow dropped.
     */
    public void clearForImport(String fmt) {
        super.clearForImport(fmt);
        // remove structures
        if(strucVectors != null) {
            for(int t=0; t<strucVectors.length; t++) {
    	        List v = strucVectors[t];
                if(v != null) {
                    v.clear();
                }
            }
        }
        reactantsEdgePoint.x = reactantsEdgePoint.y = reactantsEdgePoint.z = 0.0;
        productsEdgePoint.x = productsEdgePoint.y = productsEdgePoint.z = 0.0;
        componentCenters = null;
        reactionEdgePointsGrinvCC = -1;
        reactionCompleteGrinvCC = -1;
        arrow = null;
    }

    public void setDim(int d) {
        // The reaction's own dimension bits are replaced through DIM_MASK, then every component
        // receives the same dimension.
        setFlags((getFlags()&~DIM_MASK)|(d&DIM_MASK));
        for(int i=0; i<TYPE_COUNT; i++) {
            for(int j=0; j<getComponentCount(i); j++) {
                getComponent(i,j).setDim(d);
            }
        }
    }

    public void setAbsStereo(boolean c) {
        super.setAbsStereo(c);
        for(int i=0; i<TYPE_COUNT; i++) {
          for(int j=0; j<getComponentCount(i); j++) {
        	  getComponent(i, j).setAbsStereo(c);
            }
        }
    }

    /**
     * Node, edge, table and invariant queries all go through the union of the components.
     */
    public Vector getNodeVector() {
        return getGraphUnion().getNodeVector();
    }

    public Vector getEdgeVector() {
        return getGraphUnion().getEdgeVector();
    }

    public int getNodeCount() {
        return getGraphUnion().getNodeCount();
    }

    public CNode getNode(int i) {
        return getGraphUnion().getNode(i);
    }

    /**
     * Global node indices run through reactants, then products, then agents, each component's
     * nodes in one block. Reactants with 5 and 3 nodes make index 6 select node 1 of the second
     * reactant; an index beyond the total throws ArrayIndexOutOfBoundsException.
     */
    public void setNode(int iu, CNode node) {
        int i = iu;
        for(int j=0; j<TYPE_COUNT; j++) {
            int n = getComponentCount(j);
            for(int k=0; k<n; k++) {
                Molecule m = getComponent(j,k);
                int na = m.getNodeCount();
                if(i < na) {
                    m.setNode(i, node);
                    return;
                }
                i -= na;
            }
        }
        throw new ArrayIndexOutOfBoundsException("Invalid node index "+iu);
    }

    public int[][] getCtab() {
        return getGraphUnion().getCtab();
    }

    public int[][] getBtab() {
        return getGraphUnion().getBtab();
    }

    public int[][] createCHtab() {
        return getGraphUnion().createCHtab();
    }

    public int[][] createBHtab() {
        return getGraphUnion().createBHtab();
    }

    public int getGrinv(int[] gi) {
        return getGraphUnion().getGrinv(gi);
    }

    protected int[] getGrinv() {
        return getGraphUnion().getGrinv();
    }

    public boolean contains(CNode node) {
        for(int i=0; i<TYPE_COUNT; i++) {
            int n = getComponentCount(i);
            for(int j=0; j<n; j++) {
                Molecule m = getComponent(i,j);
                if(m.contains(node)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean contains(CEdge edge) {
        for(int i=0; i<TYPE_COUNT; i++) {
            int n = getComponentCount(i);
            for(int j=0; j<n; j++) {
                Molecule m = getComponent(i,j);
                if(m.contains(edge)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasAtomSet() {
        for(int i=0; i<TYPE_COUNT; i++) {
            for(int j=0; j<getComponentCount(i); j++) {
                if(getComponent(i,j).hasAtomSet()) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasBondSet() {
        for(int i=0; i<TYPE_COUNT; i++) {
            for(int j=0; j<getComponentCount(i); j++) {
                if(getComponent(i,j).hasBondSet()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Uses the same block numbering as setNode: k accumulates the node counts of components ahead
     * of the node's parent. Only that parent component is consulted, so -1 results when the parent
     * is not a component.
     */
    public int indexOf(CNode node) {
        int k = 0;
        CGraph p = node.getParent();
        for(int i=0; i<TYPE_COUNT; i++) {
            int n = getComponentCount(i);
            for(int j=0; j<n; j++) {
                Molecule m = getComponent(i,j);
                if(m == p) {
                    int l = m.indexOf(node);
                    return l >= 0 ? (k + l) : -1;
                }
                k += m.getNodeCount();
            }
        }
        return -1;
    }

    /**
     * Same block numbering as indexOf(CNode), over edge counts.
     */
    public int indexOf(CEdge edge) {
        int k = 0;
        CGraph p = edge.getParent();
        for(int i=0; i<TYPE_COUNT; i++) {
            for(int j=0; j<getComponentCount(i); j++) {
                Molecule m = getComponent(i,j);
                if(m == p) {
                    int l = m.indexOf(edge);
                    return l >= 0 ? (k + l) : -1;
                }
                k += m.getEdgeCount();
            }
        }
        return -1;
    }

    /**
     * A node that neither sits in nor borders a component starts a new one of capacity 32, typed
     * by its position against the arrow; the cast requires the node to be a MolAtom.
     */
    public void add(CNode node) {
        Molecule g = whichComponentShouldContain(node);
        if(g == null) {
            g = new Molecule(this,32,32);
            MolAtom a = (MolAtom)node;
            int type =
                determineType(a.getX(),a.getY(),a.getZ());
            addComponent(g,type);
        }
        g.add(node);
    }

    public int getEdgeCount() {
        return getGraphUnion().getEdgeCount();
    }

    public CEdge getEdge(int i) {
        return getGraphUnion().getEdge(i);
    }

    /**
     * Same block numbering as setNode, over edge counts.
     */
    public void setEdge(int iu, CEdge edge) {
        int i = iu;
        for(int j=0; j<TYPE_COUNT; j++) {
            int n = getComponentCount(j);
            for(int k=0; k<n; k++) {
                Molecule m = getComponent(j,k);
                int nb = m.getEdgeCount();
                if(i < nb) {
                    m.setEdge(i,edge);
                    return;
                }
                i -= nb;
            }
        }
        throw new ArrayIndexOutOfBoundsException("Invalid edge index "+iu);
    }

    public void replaceEdge(CEdge olde, CEdge newe) {
        for(int j=0; j<TYPE_COUNT; j++) {
            int n = getComponentCount(j);
            for(int k=0; k<n; k++) {
                Molecule m = getComponent(j,k);
                m.replaceEdge(olde,newe);
            }
        }
    }

    /**
     * A bond joining atoms of two components fuses the second into the first and drops it from
     * whichever list held it. A bond inside one component goes there; with neither end in a
     * component the bond is not added anywhere.
     */
    public void add(CEdge e) {
        MolAtom a1 = (MolAtom)e.getNode1();
        MolAtom a2 = (MolAtom)e.getNode2();
        Molecule g1 = whichComponentContains(a1);
        Molecule g2 = whichComponentContains(a2);
        if( g1 != null && g2 != null && g1 != g2 ) {
            g1.fuse0(g2);
            g1.add(e);
            if(strucVectors != null) {
                for(int i=0; i<strucVectors.length; i++) {
                    if(strucVectors[i] != null) {
                        strucVectors[i].remove(g2);
                    }
                }
            }
        } else {
            CGraph g = (g1 != null)? g1 : g2;
            if(g != null) {
                g.add(e);
            }
        }
    }

    /**
     * If the reaction consists of only one component then it returns
     * this molecule object (regardless of its component type).
     * Otherwise it returns this reaction object itself.
     */
    public Molecule simplifyIncompleteReactionToMolecule() {
        // Counts all components while m remembers the component of a type holding exactly one. One
        // reactant and nothing else gives that reactant; one reactant plus one product gives this
        // reaction.
        Molecule m = null;
        int ntot = 0;
        for(int i=0; i<TYPE_COUNT; i++) {
            int n = getComponentCount(i);
            if(n == 1) {
                m = getComponent(i,0);
            }
            ntot += n;
        }
        return (ntot == 1) ? m : this;
    }

    /**
     * Each component is asked to remove the node, iterating lists backwards. If a removal changed
     * the list, the tables are reset and the method returns at once, since the remaining indices
     * can no longer be trusted.
     */
    public void removeNode(CNode node, int cleanupFlags) {
        if(strucVectors != null) {
            for(int j=0; j<strucVectors.length; j++) {
                List v = strucVectors[j];
                if(v != null) {
                    for(int k=v.size()-1; k>=0; k--) {
                        MoleculeGraph m = (MoleculeGraph)(v.get(k));
                        m.removeNode(node,cleanupFlags);
                        if(k >= v.size() || m != v.get(k)) {
                            resetCtab();
                            return;
                        }
                        // RMCLEANUP_FIXCOMPONENT keeps a component that has lost its atoms as long as it still
                        // has properties; otherwise any empty component is removed.
                        if((cleanupFlags & RMCLEANUP_FIXCOMPONENT) != 0) {
                            if(m.getNodeCount() == 0 && m.properties().size() == 0) {
                                v.remove(k);
                            }
                        } else {
                            if(m.isEmpty()) {
                                v.remove(k);
                            }
                        }
                        resetCtab();
                    }
                }
            }
        }
    }

    /**
     * Maps the global index as setNode does, removes the node from that component, then drops the
     * component if it became empty under the same rule as removeNode(CNode, int); the identity
     * check skips that step when the removal already changed the list.
     */
    public void removeNode(int iu, int cleanupFlags) {
        int i = iu;
        for(int j=0; j<TYPE_COUNT; j++) {
            int n = getComponentCount(j);
            List v = strucVectors[j];
            for(int k=0; k<n; k++) {
                Molecule m = getComponent(j,k);
                int na = m.getNodeCount();
                if(i < na) {
                    m.removeNode(i,cleanupFlags);
                    if(k < v.size() && m == v.get(k)) {
                        if((cleanupFlags & RMCLEANUP_FIXCOMPONENT) != 0) {
                            if(m.getNodeCount() == 0 && m.properties().size() == 0) {
                                v.remove(k);
                            }
                        } else {
                            if(m.isEmpty()) {
                                v.remove(k);
                            }
                        }
                        resetCtab();
                    } else {
                        resetCtab();
                    }
                    return;
                }
                i -= na;
            }
        }
        throw new ArrayIndexOutOfBoundsException("Invalid node index "+iu);
    }

    /**
     * The edge removal is offered to every component, with the connection table reset after each.
     */
    protected void removeEdge(CEdge edge, int cleanupFlags) {
        if(strucVectors != null) {
            for(int j=0; j<strucVectors.length; j++) {
                List v = strucVectors[j];
                if(v != null) {
                    for(int k=0; k<v.size(); k++) {
                        CGraph m = (CGraph)(v.get(k));
                        m.removeEdge(edge,cleanupFlags);
                        resetCtab();
                    }
                }
            }
        }
    }

    /**
     * The global edge index maps to a component with the same block numbering as setEdge.
     */
    protected void removeEdge(int iu, int cleanupFlags) {
        int i = iu;
        for(int j=0; j<TYPE_COUNT; j++) {
            int n = getComponentCount(j);
            for(int k=0; k<n; k++) {
                Molecule m = getComponent(j,k);
                int nb = m.getEdgeCount();
                if(i < nb) {
                    m.removeEdge(i,cleanupFlags);
                    resetCtab();
                    return;
                }
                i -= nb;
            }
        }
        throw new ArrayIndexOutOfBoundsException("Invalid edge index "+iu);
    }

    public void removeAllEdges() {
        if(strucVectors != null) {
            for(int i=0; i<strucVectors.length; i++) {
                List v = strucVectors[i];
                if(v != null) {
                    for(int j=0; j<v.size(); j++) {
                        CGraph m = (CGraph)(v.get(j));
                        m.removeAllEdges();
                    }
                }
            }
        }
    }

    /**
     * Besides emptying each component, the lists themselves are cleared; for a multistep scheme
     * every step is emptied too and the step table discarded.
     */
    public void removeAll() {
        super.removeAll();
        if(strucVectors != null) {
            for(int i=0; i<strucVectors.length; i++) {
                List v = strucVectors[i];
                if(v != null) {
                    for(int j=0; j<v.size(); j++) {
                        CGraph m = (CGraph)(v.get(j));
                        m.removeAll();
                    }
                    v.clear();
                }
            }
        }
        if (!isSingleStepReaction()) {
          ArrayList allSteps = getReactionSteps();
          Iterator sIter = allSteps.iterator();
          while (sIter.hasNext()) {
            ((RxnMolecule)sIter.next()).removeAll();
          }
          msLogic.clear();
          msLogic = null;
        }
    }

    /**
     * Returns false since a reaction cannot be a forced but implicit node
     * of an enclosing parent (see RgMolecule).
     */
    protected boolean isRealNodeParent() {
      return false;
    }

    public void regenEdges() {
        if(strucVectors != null) {
            for(int i=0; i<strucVectors.length; i++) {
                List v = strucVectors[i];
                if(v != null) {
                    for(int j=0; j<v.size(); j++) {
                        CGraph m = (CGraph)(v.get(j));
                        m.regenEdges();
                    }
                }
            }
        }
    }

    public void sortEdgesAccordingTo(CEdge[] order) {
        if(strucVectors != null) {
            for(int i=0; i<strucVectors.length; i++) {
                List v = strucVectors[i];
                if(v != null) {
                    for(int j=0; j<v.size(); j++) {
                        CGraph m = (CGraph)(v.get(j));
                        m.sortEdgesAccordingTo(order);
                    }
                }
            }
        }
    }

    /**
     * The location is propagated to every component.
     */
    public void setLocation(DPoint3 p) {
        super.setLocation(p);
        if(strucVectors != null) {
            for(int i=0; i<strucVectors.length; i++) {
                List v = strucVectors[i];
                if(v != null) {
                    for(int j=0; j<v.size(); j++) {
                        Molecule m = (Molecule)v.get(j);
                        m.setLocation(p);
                    }
                }
            }
        }
    }

    /**
     * The component holding that, or node if that is in none, performs the merge. For a
     * single-step reaction, distinct nodes trigger regrouping: node is removed, the bonds
     * snapshotted, the fragment around that moved into the merged component's type, and any
     * snapshotted bond touching the new component but missing from it is added back before the
     * list is re-sorted.
     */
    public void mergeNodes(CNode that, CNode node) {
        Molecule g = whichComponentContains(that);
        if(g == null) {
            g = whichComponentContains(node);
        }
        g.mergeNodes(that,node);
        if (isSingleStepReaction()) {
          if(that != node) {
            removeNode(node);
            int type = determineType(g);
            // Captures every bond before fixComponent removes and re-adds atoms, so bonds lost in
            // the move can be restored.
            SelectionMolecule umol = new SelectionMolecule();
            fillSelectionMolecule(umol);
            // fix component contaning "that":
            fixComponent(that,type);
            g = whichComponentContains(that);
            // reassign edge affected:
            for(int i=0; i<umol.getBondCount(); i++) {
              MolBond b = umol.getBond(i);
              MolAtom a1 = b.getAtom1();
              MolAtom a2 = b.getAtom2();
              if((g.contains(a1) || g.contains(a2)) &&
                 !g.contains(b)) {
                g.add(b);
              }
            }
            fixOrder(type);
          }
        } else {
          updateComponentRoles();
        }
    }

    public void fuse(CGraph graph, boolean check) {
        // The argument is reduced to its graph union before fusing.
        MoleculeGraph m = ((MoleculeGraph)graph).getGraphUnion();
        fuse0(m,check);
    }

    // remember: rebuild or fixes the components
    protected void fuse0(CGraph graph, boolean check) {
        // Empty graphs are ignored without touching the dimension or counters.
        if(graph.isEmpty()) {
            return;
        }
        if(graph instanceof MoleculeGraph) {
            updateDim((MoleculeGraph)graph);
        }
        int type=-1;
        // If graph overlaps or borders an existing component it is fused into that one and its
        // whole fragment regrouped by fixComponent; otherwise it becomes a new component typed by
        // its center against the arrow.
        Molecule g = whichComponentShouldContain(graph);
        if(g == null) {
          if (isSingleStepReaction()) {
            g = new Molecule(this,graph.getNodeCount(),graph.getEdgeCount());
            DPoint3 p = ((MoleculeGraph)graph).calcCenter();
            type = determineType(p.x,p.y,p.z);
            g.fuse0(graph, check);
            if(strucVectors == null) {
              strucVectors = new ArrayList[TYPE_COUNT];
            }
            List v = strucVectors[type];
            if(v == null) {
              strucVectors[type] = v = new ArrayList();
            }
            v.add(g);
            // The counter bump invalidates the edge points, since a component was appended
            // directly to a list.
            ++grinvCC;
          } else {
            rebuildStructures(graph);
          }
        } else {
            g.fuse0(graph, check);
            type = determineType(g);
            fixComponent(g.getNode(0),type);
        }
        // The affected list is re-sorted along the arrow.
        if (isSingleStepReaction()) {
          fixOrder(type);
        }
        if(graph instanceof Molecule) {
            addSgroupsOf((Molecule)graph);
        }
    }

    public void setSgroupParent(MolAtom a, Sgroup sg, boolean set) {
        // Sgroup parenting is delegated to the component holding the atom; an atom outside every
        // component throws IllegalArgumentException.
        Molecule m = whichComponentContains(a);
        if(m == null) {
            throw new IllegalArgumentException("Neither reactants,"
                                               +" nor products or agents"
                                               + " contain atom "+a);
        }
        m.setSgroupParent(a,sg,set);
    }

    public void clonecopy(CGraph g) {
        if(g instanceof RxnMolecule) {
            RxnMolecule rmol = (RxnMolecule)g;
            // Sgroups are excluded from the base copy and re-created per component by
            // addSgroupClones below, so they attach to the cloned atoms.
            super.clonecopyWithoutSgroups(rmol);
            rmol.removeAllSgroups(); //add back via reaction step clonecopies
            // Edge points and both cache counters are copied, while centers are left to be
            // recomputed.
            rmol.reactantsEdgePoint = new DPoint3(reactantsEdgePoint);
            rmol.productsEdgePoint = new DPoint3(productsEdgePoint);
            rmol.reactionEdgePointsGrinvCC = reactionEdgePointsGrinvCC;
            rmol.reactionCompleteGrinvCC = reactionCompleteGrinvCC;
            rmol.componentCenters = null;
            // For a multistep scheme every distinct fragment is cloned once and each step is
            // rebuilt from those clones, so a fragment shared by two steps stays shared in the
            // copy; each cloned step is keyed by its own arrow.
            if (!isSingleStepReaction()) {
							rmol.msLogic = new Hashtable();
              ArrayList allFrags = getAllFragments();
              ArrayList cloneFrags = new ArrayList();
              Iterator fIter = allFrags.iterator();
              while (fIter.hasNext()) {
                Molecule f = (Molecule)fIter.next();
                cloneFrags.add(f.clone());
              }
              Enumeration keys = msLogic.keys();
							while (keys.hasMoreElements()) {
                Object itsKey = keys.nextElement();
								RxnMolecule target = (RxnMolecule)msLogic.get(itsKey);
								RxnMolecule cloneRxn = new RxnMolecule();
                Iterator fIter1 = allFrags.iterator();
                while (fIter1.hasNext()) {
                  Molecule f = (Molecule)fIter1.next();
                  long fID = target.getComponentID(f);
                  int type = target.getComponentType(fID);
                  if (type >= 0) {
                    int cloneIdx = allFrags.indexOf(f);
                    Molecule cFrag = (Molecule)cloneFrags.get(cloneIdx);
                    cloneRxn.addComponent(cFrag,type);
                  }
                }
                MRArrow cloneKey;
                if(target.arrow==null) {
                  cloneRxn.setReactionArrow0();
                  cloneKey = cloneRxn.arrow;
                } else {
                  cloneRxn.arrow = (MRArrow)target.arrow.clone();
                  cloneKey = cloneRxn.arrow;
                }
                int type = target.getReactionArrowType();
                cloneRxn.setReactionArrowType(type);
								rmol.msLogic.put(cloneKey, cloneRxn);
              }
              rmol.updateComponentRoles();
            } else {
							rmol.msLogic = null;
              // The single-step copy receives a clone of the arrow with the same type.
              if(arrow==null) {
                 rmol.arrow = null;
              } else {
                rmol.arrow = (MRArrow)arrow.clone();
                rmol.arrow.setType(arrow.getType());
              }
            }
            // Each component is deep-cloned and attached to the target reaction; null lists stay
            // null.
            if (isSingleStepReaction()) {
              if(strucVectors == null) {
                rmol.strucVectors = null;
                return;
              }
              rmol.strucVectors = new ArrayList[TYPE_COUNT];
              for(int i=0; i<strucVectors.length; i++) {
                List v = strucVectors[i];
                if(v == null) {
                  rmol.strucVectors[i] = null;
                } else {
                  List gv = rmol.strucVectors[i];
                  if(gv == null) {
                    rmol.strucVectors[i] = gv = new ArrayList();
                  } else {
                    gv.clear();
                  }
                  for(int j=0; j<v.size(); j++) {
                    Molecule m = (Molecule)(v.get(j));
                    Molecule gm = m.cloneMolecule();
                    gm.superGraph = rmol.superGraph;
                    gm.parentGraph = rmol;
                    gv.add(gm);
                    rmol.addSgroupClones(this, m, gm);
                  }
                }
              }
            }
        } else {
          super.clonecopy(g);
        }
    }

    /**
     * For a reaction target only the base part is copied, with no atom subset and an empty bond
     * array; any other target type throws IllegalArgumentException.
     */
    public void clonecopy(int[] iatoms, MoleculeGraph g) {
        if(g instanceof RxnMolecule) {
           RxnMolecule rmol = (RxnMolecule)g;
           super.clonecopyCGraphWithoutSgroups(null, new MolBond[0], 0, rmol);
        } else {
            throw new IllegalArgumentException(
                "Cannot clonecopy RxnMolecule into "+g.getClass());
        }
    }

    /**
     * Distinct components in products, reactants, agents order; for a multistep scheme the union
     * over all steps, with duplicates dropped through contains.
     */
    public ArrayList getAllFragments() {
      ArrayList frags = new ArrayList();
      if (isSingleStepReaction()) {
        for (int i = 0; i < getProductCount(); i++) {
          Object mFrag = getProduct(i);
          if (!frags.contains(mFrag)) {
            frags.add(mFrag);
          }
        }
        for (int i = 0; i < getReactantCount(); i++) {
          Object mFrag = getReactant(i);
          if (!frags.contains(mFrag)) {
            frags.add(mFrag);
          }
        }
        for (int i = 0; i < getAgentCount(); i++) {
          Object mFrag = getAgent(i);
          if (!frags.contains(mFrag)) {
            frags.add(mFrag);
          }
        }
      } else {
        ArrayList steps = getReactionSteps();
        Iterator sIter = steps.iterator();
        while (sIter.hasNext()) {
          RxnMolecule sstep = (RxnMolecule)sIter.next();
          ArrayList stepFrags = sstep.getAllFragments();
          Iterator fIter = stepFrags.iterator();
          while (fIter.hasNext()) {
            Object mFrag = fIter.next();
            if (!frags.contains(mFrag)) {
              frags.add(mFrag);
            }
          }
        }
      }
      return frags;
    }

    /**
     * Mirrors clonecopy, but each component is copied into a newInstance by clonelesscopy rather
     * than cloned; the target must already have an arrow, whose type is set to this one's.
     */
    public void clonelesscopy(CGraph g) {
        super.clonelesscopy(g);
        if(g instanceof RxnMolecule) {
            RxnMolecule rmol = (RxnMolecule)g;
            rmol.reactantsEdgePoint = new DPoint3(reactantsEdgePoint);
            rmol.productsEdgePoint = new DPoint3(productsEdgePoint);
            rmol.reactionEdgePointsGrinvCC = reactionEdgePointsGrinvCC;
            rmol.reactionCompleteGrinvCC = reactionCompleteGrinvCC;
            rmol.componentCenters = null;
            rmol.arrow.setType(arrow.getType());
            if(strucVectors == null) {
                rmol.strucVectors = null;
                return;
            }
            if(rmol.strucVectors == null) {
                rmol.strucVectors = new ArrayList[TYPE_COUNT];
            }
            for(int i=0; i<strucVectors.length; i++) {
                List v = strucVectors[i];
                if(v == null) {
                    rmol.strucVectors[i] = null;
                } else {
                    List gv = rmol.strucVectors[i];
                    if(gv == null) {
                        rmol.strucVectors[i] = gv = new ArrayList();
                    } else {
                        gv.clear();
                    }
                    for(int j=0; j<v.size(); j++) {
                        CGraph m = (CGraph)(v.get(j));
                        CGraph gm = m.newInstance();
                        m.clonelesscopy(gm);
                        gm.superGraph = rmol.superGraph;
                        gm.parentGraph = rmol;
                        gv.add(gm);
                    }
                }
            }
        }
    }

    /**
     * Clones this reaction and returns the new instance.
     * To clonecopy the reaction use the <code>clonecopy</code> method.
     */
    public Molecule cloneMolecule() {
        RxnMolecule m = new RxnMolecule();
        clonecopy(m);
        return m;
    }

    /**
     * Creates an empty instance with the same class as the reaction
     * and makes it similar to this reaction by <code>makeItSimilar</code>,
     * which also copies the arrow coordinates.
     */
    public CGraph newInstance() {
        // makeItSimilar may create this reaction's arrow as a side effect, because
        // getReactionArrow builds one from the edge points when absent.
        RxnMolecule m = new RxnMolecule();
        makeItSimilar(m);
        return m;
    }

    protected void makeItSimilar(CGraph g) {
        super.makeItSimilar(g);
        if(g instanceof RxnMolecule) {
            RxnMolecule m = (RxnMolecule)g;
						DPoint3[] arw = this.getReactionArrow();
						if (arw != null) {
							m.setReactionArrow(arw);
						}
        }
    }

    /*  Moves the fragment containing node into a component of the given
     *  type. Returns true if the component has been fixed (i.e. if node
     *  belongs to a component)
     */
    private boolean fixComponent(CNode node, int type) {
        // Extracts the connected fragment around node from its component, removes its atoms and
        // bonds from the reaction with cleanup flag 32, and re-adds it as a component of the given
        // type. Components left with no atoms and no bonds are deleted and their properties
        // carried over to the fragment.
        boolean fixed = false;
        Molecule mol = whichComponentContains(node);
        if(mol != null) {
            Molecule frag = new Molecule();
            frag.setDim(getDim());
            mol.findFrag(mol.indexOf(node),frag);
            for(int i=frag.getNodeCount()-1; i>=0; i--) {
              removeNode(frag.getNode(i),32);
            }
            for(int i=frag.getEdgeCount()-1; i>=0; i--) {
              removeEdge(frag.getEdge(i),32);
            }
            for(int i=0; i<strucVectors.length; i++) {
                List v = strucVectors[i];
                if(v == null) {
                    continue;
                }
                for(int j=v.size()-1; j>=0; j--) {
                    MoleculeGraph g = (MoleculeGraph)(v.get(j));
                    if(g.getAtomCount() == 0 &&
                       g.getBondCount() == 0) {
                        MPropertyContainer p = g.properties();
                        for(int k=0; k<p.size(); k++) {
                            String key = p.getKey(k);
                            frag.properties().set(key,p.get(key));
                        }
                        v.remove(j);
                    }
                }
            }
            // Sgroups are re-parented to the fragment before it is added, so they follow its
            // atoms.
            reparentSgroups(frag);
            if (isSingleStepReaction()) {
              addComponent(frag,type);
            } else {
              replaceEmptyComponent(frag,type);
            }
            fixed = true;
        }
        return fixed;
    }

  /**
   * In single step reactions atom and bond objects may be added to the reaction
   * to extend an already existing component. To be able to handle multistep
   * schemes in a transparent way also in this case it is necessary to recompute
   * the components if the underneath import filter does not build the components.
   * This method extracts and removes the empty molecule that is assumed to represent
   * the component and assigns the fragment this component.
   *
   * @param frag the filled molecule fragment
   */
  private void replaceEmptyComponent(Molecule frag, int type) {
    // The first fragment with no nodes and no edges is the one replaced. In the single-step path
    // its index is taken from its id, that entry removed from the given type's list and frag added
    // in its place.
    Molecule emptyOne = null;
    ArrayList allFrags = getAllFragments();
    Iterator iter = allFrags.iterator();
    while (iter.hasNext() && emptyOne == null) {
      Molecule mol = (Molecule)iter.next();
      if (mol.getNodeCount() == 0 && mol.getEdgeCount() == 0) {
        emptyOne = mol;
      }
    }
    if(isSingleStepReaction()) {
      long mID = getComponentID(emptyOne);
      int idx = getComponentIndex(mID);
      this.removeComponent(type,idx);
      this.addComponent(frag,type);
    } else if(emptyOne != null) {
      ArrayList steps = getReactionSteps();
      Iterator sIter = steps.iterator();
      while (sIter.hasNext()) {
        RxnMolecule sstep = (RxnMolecule)sIter.next();
        if(sstep.getComponentID(emptyOne) >= 0) {
          long mID = sstep.getComponentID(emptyOne);
          int fragType = sstep.getComponentType(mID);
          sstep.replaceEmptyComponent(frag,fragType);
        }
      }
      updateComponentRoles();
    }
  }

  public void splitDisconnectedComponent(long id) {
    splitDisconnectedComponent(getComponentType(id),
                               getComponentIndex(id));
  }

	 /* Splits a component consisting of several fragments into separate components */
  public void splitDisconnectedComponent(int type, int index) {
    // A single-step component with more than one fragment is replaced by one component per
    // fragment, all of the same type, and the list re-sorted along the arrow.
    if (isSingleStepReaction()) {
      if(strucVectors == null) return;
      if(strucVectors[type] == null) return;
      CGraph m = getComponent(type,index);
      if(m.getFragCount() > 1) {
        removeComponent(type,index);
        CGraph[] frags = m.findFrags(m.getClass());
        for(int i=0; i<frags.length; i++) {
          addComponent((Molecule)frags[i], type);
        }
        fixOrder(type);
      }
    } else {
      // For a multistep scheme each step containing the component receives the same split, after
      // which roles are recomputed.
      ArrayList steps = getReactionSteps();
      ArrayList containingSteps = new ArrayList();
      CGraph m = getComponent(type, index);
      Iterator sIter = steps.iterator();
      while (sIter.hasNext()) {
        RxnMolecule sstep = (RxnMolecule)sIter.next();
        if(sstep.contains(m)) {
          containingSteps.add(sstep);
        }
      }
      if(m.getFragCount() > 1) {
        CGraph[] frags = m.findFrags(m.getClass());
        Iterator sIter1 = containingSteps.iterator();
        while (sIter1.hasNext()) {
          RxnMolecule sstep = (RxnMolecule)sIter1.next();
          long mID = sstep.getComponentID((Molecule)m);
          int subType = sstep.getComponentType(mID);
          int idx = sstep.getComponentIndex(mID);
          sstep.removeComponent(subType, idx);
          for (int i=0; i<frags.length; ++i) {
            sstep.addComponent((Molecule)frags[i], subType);
          }
          sstep.fixOrder(subType);
        }
      }
      updateComponentRoles();
    }
  }

    /**
     * Sorts one list by the projection of each component center onto the arrow; getReactionArrow0
     * may create the arrow first. A missing array or list returns early.
     */
    private void fixOrder(int type) {
      if(strucVectors == null) return;
      if(strucVectors[type] == null) return;
      DPoint3[] arrowPoints = getReactionArrow0();
      List v = strucVectors[type];
      int n = v.size();
      double[] m = new double[n];
      for(int i=0; i<n; i++) {
        Molecule structure = (Molecule)(v.get(i));
        DPoint3 p = structure.calcCenter();
        m[i] = determineArrowDistance(p.x,p.y,p.z,arrowPoints);
      }
      sortStructures(v,m);
    }

    /**
     * Insertion sort of v by the parallel key array m, ascending, moving keys alongside: keys 0.3,
     * 0.1, 0.2 become 0.1, 0.2, 0.3. An element lands just after the nearest earlier key strictly
     * smaller than it, so a later equal key goes in front of earlier equal ones; keys 1, 1 swap
     * their structures.
     */
    private static void sortStructures(List v, double[] m) {
      int n = v.size();
      double u; Object structure;
      for(int i=1; i<n; i++) {
        structure = v.get(i);
        u = m[i];
        int t = 0;
        for(int j=i-1; j>=0; j--) {
          if(u > m[j]) {
            t = j+1;
            break;
          }
        }
        for(int j=i; j>t; j--) {
          v.set(j,v.get(j-1));
          m[j] = m[j-1];
        }
        v.set(t,structure);
        m[t] = u;
      }
    }

    /**
     * Transforms the base, each component and the arrow together, so the arrow keeps its position
     * relative to the components.
     */
    public void transform(CTransform3D t, boolean incg) {
        super.transform(t, incg);
        for(int i=0; i<TYPE_COUNT; i++) {
            for(int j=0; j<getComponentCount(i); j++) {
                MoleculeGraph m = (MoleculeGraph)getComponent(i,j);
                m.transform(t,incg);
            }
        }
        transformReactionArrow(t);
    }

    protected void transformReactionArrow(CTransform3D t) {
        // The cached edge points are moved by the transform instead of recomputed; only the
        // centers are dropped.
        t.transform(reactantsEdgePoint);
        t.transform(productsEdgePoint);
        componentCenters = null;
        if(arrow != null) {
          arrow.transform(t,0,null);
        }
    }

    /**
     * Each fragment of mol becomes a component typed by its center against arw; the arrow is
     * created from arw only if missing, and a final rebuild reclassifies and sorts all components
     * against arw with the current arrow type.
     */
    private void addMolecule(Molecule mol, DPoint3[] arw) {
        CGraph[] frags = mol.findFrags(mol.getClass());
        for(int i=0; i<frags.length; i++) {
            Molecule frag = (Molecule)(frags[i]);
            addComponent( frag, arw );
        }
        if(arrow == null) {
          setReactionArrow(arw);
        }
        rebuildStructures0(arw,arrow.getType());
    }

    private void addMolecule(Molecule mol) {
      addMolecule(mol, getReactionArrow());
    }

    /**
    * Creates a reaction from a molecule.
    * @param mol the molecule
    * @param arw array of two points being the ends of the arrow
    * @param art arrow type
    * @return a reaction object
    */
    public static RxnMolecule createReaction(Molecule mol, DPoint3[] arw, int art) {
      // Arrow points and type are set before the molecule is added, so the rebuild keeps the given
      // type.
      RxnMolecule rxmol = new RxnMolecule();
      rxmol.setReactionArrow0(arw);
      rxmol.setReactionArrowType(art);
      rxmol.addMolecule(mol,arw);
      return rxmol;
    }

    /**
     * Creates a reaction from molecule.
     * @param mol the molecule graph
     * @param pos array of two points being the ends of the arrow
     * @return a reaction object
     */
    public static RxnMolecule createReaction(MoleculeGraph mol, DPoint3[] pos) {
      // No type is set here; the arrow is created from pos while adding.
      RxnMolecule rxmol = new RxnMolecule();
      rxmol.addMolecule((Molecule)mol,pos);
      return rxmol;
    }

    public MoleculeGraph getGraphUnion() {
        return getGraphUnionAsSelection();
    }

    /**
     * Components are visited in reactants, products, agents order in both methods, so getSubGraphs
     * fills arr in the order counted here, each component taking getSubGraphCount slots from off.
     */
    protected final int getSubGraphCount() {
        int n = 0;
        for(int i=0; i<TYPE_COUNT; i++) {
            for(int j=0; j<getComponentCount(i); j++) {
                Molecule m = getComponent(i,j);
                n += m.getSubGraphCount();
            }
        }
        return n;
    }

    protected final void getSubGraphs(MoleculeGraph[] arr, int off) {
        for(int i=0; i<TYPE_COUNT; i++) {
            for(int j=0; j<getComponentCount(i); j++) {
                Molecule m = getComponent(i,j);
                m.getSubGraphs(arr,off);
                off += m.getSubGraphCount();
            }
        }
    }

    protected void fillSelectionMolecule(SelectionMolecule s) {
        for(int i=0; i<TYPE_COUNT; i++) {
            for(int j=0; j<getComponentCount(i); j++) {
                Molecule m = getComponent(i,j);
                m.fillSelectionMolecule(s);
            }
        }
    }

    /**
     * The structure methods are aliases of the component methods.
     */
    public int getStructureCount(int type) {
        return getComponentCount(type);
    }

    public Molecule getStructure(int flags, int i) {
        return getComponent(flags,i);
    }

    public void addStructure(Molecule m, int type) {
        addComponent(m, type);
    }

    public void addStructure(Molecule m, int type, boolean beNew) {
        addComponent(m, type, beNew);
    }

    public Molecule removeStructure(int flags, int i) {
        return removeComponent(flags, i);
    }

    public String toString() {
        // Appends counts as [reactants>agents>products], leaving the agent count out when zero: 2
        // reactants, 1 agent and 1 product give "[2>1>1]", and no agents give "[2>>1]".
        StringBuffer sb = new StringBuffer(super.toString());
        sb.append('[');
        sb.append(getStructureCount(REACTANTS));
        sb.append('>');
        int agents = getStructureCount(AGENTS);
        if(agents != 0) {
            sb.append(agents);
        }
        sb.append('>');
        sb.append(getStructureCount(PRODUCTS));
        sb.append(']');
        return sb.toString();
    }

    public void implicitizeHydrogens(int f, MolAtom[] atoms) {
        // Applied to reactants, products and agents in turn with the same flag and atom array.
        for(int i=0; i<getReactantCount(); i++) {
            getReactant(i).implicitizeHydrogens(f,atoms);
        }
        for(int i=0; i<getProductCount(); i++) {
            getProduct(i).implicitizeHydrogens(f,atoms);
        }
        for(int i=0; i<getAgentCount(); i++) {
            getAgent(i).implicitizeHydrogens(f,atoms);
        }
    }

    /**
     * Returns true if mass, charge or radical electron balance
     * in the reaction is not equal to zero.
     */
    public boolean isIncompleteReaction() {
      // Cached against grinvCC. Reactant atoms are summed with sign -1 and product atoms with +1
      // into 130 slots by the parent graph's sumConservedQuantities, agents being ignored; a
      // temporary empty graph stands in when there is no parent.
      if(this.grinvCC != reactionCompleteGrinvCC) {
        MoleculeGraph parent = (MoleculeGraph)getParent();
        if(parent == null) {
          parent = new MoleculeGraph(null,0,0);
        }
        int[] atoms = new int[130];
        for(int i=0; i<2; i++) {
          int sign = 2*i-1;
          int n = getComponentCount(i);
          for(int j=0; j<n; j++) {
            Molecule m = getComponent(i,j);
            for(int k=m.getAtomCount()-1; k>=0; k--) {
              MolAtom a = m.getAtom(k);
              parent.sumConservedQuantities(a,atoms,sign);
            }
          }
        }
        // Slot 2 is folded into slots 0 and 3 and then cleared before the zero test.
        atoms[0] += atoms[2];
        atoms[3] += atoms[2];
        atoms[2] = 0;
        reactionComplete = true;
        // The reaction counts as complete only when every slot balances to zero.
        for(int i=0; i<atoms.length; i++) {
          if(atoms[i] != 0) {
            reactionComplete = false;
            break;
          }
        }
        reactionCompleteGrinvCC = this.grinvCC;
      }
      return !reactionComplete;
    }

    /**
     * The arrow is created if needed and added to the reaction's document when that document does
     * not already contain it.
     */
    public MObject getItsArrow() {
      if(arrow==null) {
        setReactionArrow0();
      }
      // the arrow is an object of the reaction's document
      MDocument doc = getDocument();
      if (doc != null && !doc.contains(arrow)) {
        doc.addObject(arrow);
      }
       return arrow;
    }

    public MPropertyContainer getArrowAsProperty() {
      // Only the arrow type and the x and y of both ends are stored, under "arrowType", "x1",
      // "y1", "x2" and "y2"; z coordinates are dropped.
      MPropertyContainer ap = new MPropertyContainer();
      MRArrow itsArrow = (MRArrow)getItsArrow();
      MIntegerProp aType = new MIntegerProp(itsArrow.getType());
      ap.set("arrowType", aType);
      MPoint[] points = itsArrow.getPoints();
      DPoint3 start = points[0].getLocation();
      MDoubleProp x1 = new MDoubleProp(start.x);
      ap.set("x1", x1);
      MDoubleProp y1 = new MDoubleProp(start.y);
      ap.set("y1", y1);
      DPoint3 end = points[1].getLocation();
      MDoubleProp x2 = new MDoubleProp(end.x);
      ap.set("x2", x2);
      MDoubleProp y2 = new MDoubleProp(end.y);
      ap.set("y2", y2);
      return ap;
    }

    /**
     * Same behaviour as setReactionArrow0(DPoint3[]): an existing arrow keeps its type.
     */
    public void setReactionArrowEndPoints(DPoint3[] points) {
      if (arrow==null) {
        arrow = new MRArrow(new MPoint(points[0]),new MPoint(points[1]));
      } else {
        MPoint [] aPoints = new MPoint[] {new MPoint(points[0]),
                                          new MPoint(points[1])};
        arrow.setPoints(aPoints);
      }
    }

    /* removes all component added but left empty by an import filter */
    public void removeEmptyComponents() {
      // Components without nodes are collected first and removed afterwards, so the list is not
      // modified while it is iterated; the id is looked up again for each removal because earlier
      // removals shift indices.
      if(strucVectors == null) return;
      for (int i=0; i<TYPE_COUNT; ++i) {
        List cmpList = strucVectors[i];
        ArrayList toBeRemoved = new ArrayList();
        if(cmpList == null) continue;
        for (int j=0; j<cmpList.size(); ++j) {
          Molecule mol = (Molecule)cmpList.get(j);
          if(mol.getNodeCount() == 0) {
            toBeRemoved.add(mol);
          }
        }
        Iterator iter = toBeRemoved.iterator();
        while (iter.hasNext()) {
          Molecule m = (Molecule)iter.next();
          long cmpID = getComponentID(m);
          int flags = getComponentFlags(cmpID);
          int idx = getComponentIndex(cmpID);
          removeComponent(flags,idx);
        }
      }
    }

    protected void checkSgroupConsistency() {
      for (int type = 0; type < TYPE_COUNT; ++type) {
        for (int i = 0; i < getComponentCount(type); ++i) {
          Molecule c = getComponent(type, i);
          c.checkSgroupConsistency();
        }
      }
    }

    /**
     * Hand-written format, version byte 1: three counts each followed by that many components,
     * reactant and then product edge point as six doubles, the edge-point counter, a byte marking
     * the arrow followed by its two end points as three doubles each, then the version-1 fields.
     * The transient fields are written here explicitly.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
      oos.writeByte(1);

      if(strucVectors == null) {
          oos.writeInt(0);
          oos.writeInt(0);
          oos.writeInt(0);
      } else {
          writeStrucVector(oos,0);
          writeStrucVector(oos,1);
          writeStrucVector(oos,2);
      }

      oos.writeDouble(reactantsEdgePoint.x);
      oos.writeDouble(reactantsEdgePoint.y);
      oos.writeDouble(reactantsEdgePoint.z);
      oos.writeDouble(productsEdgePoint.x);
      oos.writeDouble(productsEdgePoint.y);
      oos.writeDouble(productsEdgePoint.z);
      oos.writeLong(reactionEdgePointsGrinvCC);

      if(arrow == null) {
          oos.writeByte(0);
      } else {
          oos.writeByte(1);
          for(int i=0; i<2; i++) {
            oos.writeDouble(arrow.getPoint(i).getLocation().x);
            oos.writeDouble(arrow.getPoint(i).getLocation().y);
            oos.writeDouble(arrow.getPoint(i).getLocation().z);
          }
      }

      // version 1:
      byte b = (byte)(reactionComplete?1:0);
      oos.writeByte(b);
      oos.writeLong(reactionCompleteGrinvCC);
      // -1 marks the absence of an arrow, so readObject then leaves the type untouched.
      if (arrow == null) {
        oos.writeInt(-1);
      } else {
        oos.writeInt(arrow.getType());
      }
    }

    private void writeStrucVector(ObjectOutputStream oos, int type)
            throws IOException {
        List v = strucVectors[type];
        if(v == null) {
            oos.writeInt(0);
        } else {
            oos.writeInt(v.size());
            for(int j=0; j<v.size(); j++) {
                oos.writeObject(v.get(j));
            }
        }
    }

    /**
     * Reads the layout written by writeObject, accepting versions 0 and 1 and rejecting higher
     * ones. Transient field initializers do not run during deserialization, so the edge points
     * must be assigned here.
     */
    private void readObject(ObjectInputStream ois)
      throws ClassNotFoundException, IOException {
        double x, y, z;
        byte control;

        int version = ois.readByte();
        if (version > 1) {
          throw new IOException(
            "Cannot deserialize reaction with future version ("+version+")");
        }
        // Lists with count 0 stay null, and if all three are empty the array itself stays null.
        readStrucVector(ois,0);
        readStrucVector(ois,1);
        readStrucVector(ois,2);

        x=ois.readDouble();
        y=ois.readDouble();
        z=ois.readDouble();
        reactantsEdgePoint = new DPoint3(x,y,z);
        x=ois.readDouble();
        y=ois.readDouble();
        z=ois.readDouble();
        productsEdgePoint = new DPoint3(x,y,z);
        reactionEdgePointsGrinvCC = ois.readLong();
        control=ois.readByte();
        // The arrow is restored from its points; its type follows only in version 1 data.
        if((control&1) == 1) {
          DPoint3[] arrowPoints = new DPoint3[2];
          for(int i=0; i<2; i++) {
                x=ois.readDouble();
                y=ois.readDouble();
                z=ois.readDouble();
                arrowPoints[i] = new DPoint3(x,y,z);
          }
          setReactionArrow(arrowPoints);
        }
        // Version 0 data ends here, leaving the completeness cache and the arrow type at their
        // defaults.
        if (version > 0) {
          byte b = ois.readByte();
          reactionComplete = (b&1) != 0;
          reactionCompleteGrinvCC = ois.readLong();
          int type = ois.readInt();
          if (type != -1) {
            setReactionArrowType(type);
          }
        }
    }

    private void readStrucVector(ObjectInputStream ois, int type)
            throws IOException, ClassNotFoundException {
        int n = ois.readInt();
        if(n != 0) {
            if(strucVectors == null) {
                strucVectors = new ArrayList[TYPE_COUNT];
            }
            strucVectors[type] = new ArrayList();
            for(int j=0; j<n; j++) {
                strucVectors[type].add(ois.readObject());
            }
        }
    }
    
    /**
     * Admits the input of new mechanistic steps. The reactants and products
     * can be given as ArrayLists of molecules.
     */
    public void addReactionStep(ArrayList reactants, 
                                ArrayList products,
                                ArrayList agents,
                                MRArrow arrow, 
                                int arrowType) {
      // Each step becomes a new reaction holding the given components under their role, stored in
      // the step table with its arrow as key; null lists are skipped.
      if (msLogic == null) {
        msLogic = new Hashtable();
      }
      RxnMolecule newStep = new RxnMolecule();
      for (int type=0; type<TYPE_COUNT; ++type) {
        ArrayList collection = null;
        switch(type) {
          case REACTANTS: collection = reactants; break;
          case PRODUCTS: collection = products; break;
          case AGENTS: collection = agents; break;
        }
        if(collection != null) {
          Iterator iter = collection.iterator();
          while (iter.hasNext()) {
            Molecule cmp = (Molecule)iter.next();
            newStep.addComponent(cmp,type);
          }
        }
      }
      newStep.setReactionArrow(arrow);
      msLogic.put(arrow,newStep);
    }

    /**
     * This implementation answers true unconditionally; methods that test it choose between the
     * component-list path and the step-table path.
     */
    public boolean isSingleStepReaction() {
      return true;
    }

		/*If not single step reaction updates the superReaction
		* with data from the msLogic table: each component of a reaction
		* step that does not yet belong to the reaction is added with its
		* role in the step, while a component whose role differs from its
		* role in the step is moved to the agents.
		* Then if the msLogic table contains a single step only, it simplifies
		* the reaction (eliminates arrow/mechanism wrapper).
		*/
		public void updateComponentRoles() {
			if (!isSingleStepReaction()) {
				Enumeration iter = msLogic.keys();
				while (iter.hasMoreElements()) {
					Object key = iter.nextElement();
					RxnMolecule subRxn = (RxnMolecule)msLogic.get(key);
					for (int type=0; type<3; ++type) {
						for (int cc=0; cc<subRxn.getComponentCount(type); ++cc) {
							Molecule m = subRxn.getComponent(type,cc);
							// A negative id means the step's component is not yet part of this
							// reaction.
							long cID = this.getComponentID(m);
							if (cID < 0) {
								this.addComponent(m,type);
							} else {
								int oldType = this.getComponentType(cID);
								if (oldType != type) {
									int cIdx = this.getComponentIndex(cID);
									this.removeComponent(oldType,cIdx);
									this.addComponent(m,AGENTS);
								}
							}
						}
					}
				}
				simplifyMsLogic();
			}
		}

		private void simplifyMsLogic() {
			// Only a table with exactly one step is collapsed: the reaction adopts that step's
			// arrow and type and the table is discarded.
			if (msLogic.size()==1) {
				RxnMolecule rxn = (RxnMolecule)msLogic.values().toArray()[0];
				this.setReactionArrow(rxn.arrow);
				this.setReactionArrowType(rxn.getReactionArrowType());
				msLogic.clear();
				msLogic = null;
			}
		}

		/**
		 * Returns each reaction step in an ArrayList. 
		 * If this is a single-step reaction returns null.
		 */
    public ArrayList getReactionSteps() {
      // The list is a new copy of the step values, so changing it does not alter the table; null
      // for a single-step reaction.
      ArrayList rs = null;
      if (!isSingleStepReaction()) {
        rs = new ArrayList();
        Collection c = msLogic.values();
        Iterator iter = c.iterator();
        while (iter.hasNext()) {
          rs.add(iter.next());
        }
      }
      return rs;
    }

  	public ArrayList getReactionArrowList() {
  		// Either the single arrow, when present, or every step arrow taken from the table keys.
  		ArrayList ral = new ArrayList();
  		if(isSingleStepReaction()) {
  			if (this.arrow != null) {
  			    ral.add(this.arrow);
  			}
  		} else {
  			if (!isSingleStepReaction()) {
  				Enumeration arrows = msLogic.keys();
  				while (arrows.hasMoreElements()) {
  					ral.add(arrows.nextElement());
  				}
  			}
  		}
  		return ral;
  	}

    public Molecule simplifyToMolecule() {
      // Edges and then nodes of every component are moved into one new molecule, and each list is
      // set to null, so the reaction is left without components.
      Molecule mol = new Molecule();
      if (strucVectors == null) return mol;
      for (int i=0; i<strucVectors.length; ++i) {
        if (strucVectors[i] != null) {
          for (int j=0; j<strucVectors[i].size(); ++j) {
            Molecule m = (Molecule)strucVectors[i].get(j);
            for(int k=m.getEdgeCount()-1; k>=0; k--) {
                CEdge edge = m.getEdge(k);
                mol.add(edge);
            }
            for(int k=m.getNodeCount()-1; k>=0; k--) {
                CNode node = m.getNode(k);
                mol.add(node);
            }
          }
          strucVectors[i] = null;
        }
      }
      return mol;
    }

    // MObjectContainer
    public void clearObjects() {
      // Drops the arrow and, for multistep schemes, the step table as well.
      if (isSingleStepReaction()) {
        arrow = null;
      } else {
        arrow = null;
        msLogic = null;
      }
    }

    // MObjectContainer IMPLEMENTATION:
    public void removeObject(MObject o) {
      // The arrow is dropped only when it is the object given; any other object is treated as a
      // step key and removed from the table, which then collapses to a plain reaction if one step
      // is left.
      if (isSingleStepReaction() && o == arrow) {
          arrow = null;
      } else {
        msLogic.remove(o);
        simplifyMsLogic();
      }
    }

    /**
     * The arrow is the only object exposed, whatever the index.
     */
    public MObject getObject(int index) {
      return arrow;
    }

    public int getObjectCount() {
      return arrow != null ? 1 : 0;
    }

    public void selectAllObjects(boolean s) {
      if(arrow!=null) arrow.setSelected(s);
    }

    public int indexOf(MObject mo) {
      if(mo == arrow) {
        return 1;
      } else {
        return -1;
      }
    }
}
