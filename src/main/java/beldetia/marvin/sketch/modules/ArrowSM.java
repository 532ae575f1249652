/*
 * Provides sketch modes for drawing arrows on top of LineSM. Regular and TwoHeaded only size the
 * heads of the polyline. Reaction and its four subclasses draw MRArrow reaction arrows, and when
 * the press starts on an atom they draw an atom-mapping arrow instead. A reaction gesture runs
 * buttonDown on press, pointerDrag and paintTemporaryObject while moving, and buttonUp on release.
 * The fields beginMap and itsStart carry state between these calls, and buttonUp clears beginMap.
 * Copying goes through cloneArrowSM, and serialization writes only a version byte.
 */
package beldetia.marvin.sketch.modules;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.AtomPO;
import beldetia.marvin.sketch.MObjectPO;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.PointedObject;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MMidPoint;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;

import java.awt.Graphics2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public abstract class ArrowSM extends LineSM {
    
    private static final long serialVersionUID = 8529842567778601689L;

    /**
     * The base versions ignore the argument and always report 0. Only Reaction overrides them to
     * keep a real arrow type.
     */
    public void setType(int arrowIndex) { }
    
    public int getType() { return 0; }
    
    
    /**
     * Single-headed arrow mode. The int and String constructors run init, but the copy constructor
     * does not.
     */
    public static class Regular extends ArrowSM {
        
        public Regular() {
            this(0);
        }
        
        public Regular(String opt) {
            super(opt);
            init();
        }
        
        public Regular(int f) {
            super(f);
            init();
        }
        
        public Regular(ArrowSM.Regular sm) {
            super(sm);
        }
        
        public ArrowSM cloneArrowSM() {
            return new Regular(this);
        }
        
        /**
         * Sizes only the head, to width 0.5 and length 0.8, and leaves the tail as created.
         */
        private void init() {
            MPolyline l = getPolyline();
            l.setArrowWidth(MPolyline.HEAD,0.5);
            l.setArrowLength(MPolyline.HEAD,0.8);
        }
    }
    
    public static class TwoHeaded extends ArrowSM {
        
        public TwoHeaded() {
            this(0);
        }
        
        public TwoHeaded(String opt) {
            super(opt);
            init();
        }
        
        public TwoHeaded(int f) {
            super(f);
            init();
        }
        
        public TwoHeaded(ArrowSM.TwoHeaded sm) {
            super(sm);
        }
        
        public ArrowSM cloneArrowSM() {
            return new TwoHeaded(this);
        }
        
        /**
         * Gives head and tail the same 0.5 width and 0.8 length and sets ARROW_BACK_FLAG on the
         * tail, which is the difference from Regular.
         */
        private void init() {
            MPolyline l = getPolyline();
            l.setArrowWidth(MPolyline.HEAD,0.5);
            l.setArrowLength(MPolyline.HEAD,0.8);
            l.setArrowWidth(MPolyline.TAIL,0.5);
            l.setArrowLength(MPolyline.TAIL,0.8);
            l.setArrowFlags(MPolyline.TAIL,MPolyline.ARROW_BACK_FLAG);
        }
    }
    
    /**
     * Draws reaction arrows, or atom-mapping arrows when the press starts on an atom. Its polyline
     * is normally an MRArrow, whose type selects the arrow style.
     */
    public static class Reaction extends ArrowSM {
        
        /** Location of the start point of the reaction arrow being drawn. */
        private transient DPoint3 itsStart = null;
        /** Atom where an atom mapping arrow starts, null otherwise. */
        private transient MolAtom beginMap = null;
        /**
         * Holds the arrow type written to the reaction on release. Subclass init sets it to 0, 1,
         * 2 or 3, and the copy constructor copies it from the source.
         */
        private transient int arrowType = 0;
        
        
        /**
         * Accepts the end over empty space, or anywhere once a mapping arrow has started from an
         * atom.
         */
        @Override
        protected boolean isValidEndPoint(MPoint p) {
            MolEditor med = getEditor();
            med.getMol();
            PointedObject po = med.getPointedObject();
            return po == null || beginMap != null;
        }
        
        /**
         * Accepts the start over empty space, or over an atom when no mapping arrow is in
         * progress. Pointing at any other object rejects it.
         */
        @Override
        protected boolean isValidStartPoint(MPoint p) {
            MolEditor med = getEditor();
            PointedObject po = med.getPointedObject();
            
            RxnMolecule.getReaction(med.getMol());
            boolean isValid = po == null;
            if (!isValid && po != null)
                isValid = po.getContainedObject() instanceof MolAtom && beginMap == null;
            
            return isValid;
        }
        
        @Override
        public boolean isTemporaryObjectPaintingNeeded() {
            return startPoint != null;
        }
          
        /**
         * Draws the preview with a new line that copies this mode's polyline style, so the mode's
         * own polyline is never moved.
         */
        @Override
        public void paintTemporaryObject(Graphics2D g) {
            MolEditor medit = getEditor();
            MolPainter painter = medit.getPainter();
            
            // Falls back to itsStart, the start location last recorded by createLine, when
            // startPoint is null.
            DPoint3 p1 = startPoint == null ? itsStart : startPoint.getLocation();
            DPoint3 p2 = getEndPoint().getLocation();
            CTransform3D t = painter.getTransformMatrix();
            
            // Copying into a new MRArrow keeps the reaction-arrow type in the preview.
            if (polyline instanceof MRArrow) {
                MRArrow l = new MRArrow(new MPoint(p1), new MPoint(p2));
                ((MRArrow)polyline).copyProperties(l);
                l.paint(g, t, 0, painter.getColors().getForeground(), null, null);
            } else {
                MPolyline l = new MPolyline(new MPoint(p1), new MPoint(p2));
                polyline.copyProperties(l);
                l.paint(g, t, 0, painter.getColors().getForeground(), null, null);
            }
        }

        /**
         * Unlike the int, String and copy constructors, this one does not install a new MRArrow.
         * Init's instanceof check covers either kind of polyline.
         */
        public Reaction(MolEditor editor) {
            initSketchMode(editor);
            init();
        }

        /**
         * Uses a smaller head (width 0.3, length 0.5) than Regular's 0.5 and 0.8. The MRArrow type
         * is reset to 0 here, and subclasses set their own type afterward.
         */
        private void init() {
            MPolyline l = getPolyline();
            l.setArrowWidth(MPolyline.HEAD,0.3);
            l.setArrowLength(MPolyline.HEAD,0.5);
            if (l instanceof MRArrow) {
                ((MRArrow)l).setType(0);
            }
        }

        public Reaction() {
            this(0);
            polyline = new MRArrow();
        }
        
        public Reaction(int f) {
            super(f);
            polyline = new MRArrow();
            init();
        }
        
        public Reaction(String opt) {
            super(opt);
            polyline = new MRArrow();
            init();
        }

        /**
         * Copies the arrow type onto a fresh MRArrow without running init.
         */
        public Reaction(ArrowSM.Reaction sm) {
            super(sm);
            polyline = new MRArrow();
            setType(sm.getType());
        }
        
        public ArrowSM cloneArrowSM() {
            return new Reaction(this);
        }
        
        /**
         * Returns a new arrow only for a plain molecule. For a reaction, directly or as an R-group
         * root, drawing is handed to the editor and null is returned. A mapping arrow (beginMap
         * set) also yields null, and nothing is drawn.
         */
        protected MPolyline createLine(MPoint p1, MPoint p2) {
            MRArrow l = null;
            
            if (beginMap == null) {
                MolEditor me = getEditor();
                MPoint sp = getStartPoint();
                MoleculeGraph molg = me.getMol();
                
                // An R-group molecule is looked up through its root, so arrows drawn in it still
                // reach the reaction.
                if (molg instanceof RgMolecule)
                    molg = ((RgMolecule)molg).getRoot();
                
                if (molg instanceof RxnMolecule) {
                    l = (MRArrow)((RxnMolecule)molg).getItsArrow();
                    // Records the start location here for the preview and for buttonUp's search of
                    // multi-step arrows.
                    if (sp != null)
                        itsStart = sp.getLocation();
                    // An existing reaction arrow is passed to endArrowDrawing for reuse, and null
                    // is passed when there is none. Null is returned in both cases.
                    if (l != null) {
                        //reuse existing arrow
                        me.endArrowDrawing(l, itsStart, me.getScreenPointerPos());
                        l = null;
                    } else {
                        me.endArrowDrawing(null, itsStart, me.getScreenPointerPos());
                    }
                } else {
                    // Creates a new arrow carrying this mode's type and line settings, and passes
                    // it to the editor.
                    l = new MRArrow(p1, p2);
                    l.setType(getType());
                    initLine(l);
                    
                    if (sp != null)
                        itsStart = sp.getLocation();
                    me.endArrowDrawing(l, itsStart, me.getScreenPointerPos());
                }
            }
            
            return l;
        }
        
        /**
         * A positive superclass result means the gesture finished. A reaction arrow stores
         * arrowType on the reaction and forces the result to 2. A mapping arrow dropped on an atom
         * gives both atoms one map number.
         */
        public int buttonUp(int modifiers, boolean doHist) {
            int retval = super.buttonUp(modifiers, doHist);
            MolEditor med = getEditor();
            PointedObject po = med.getPointedObject();
            
            if (retval > 0) {
                if (beginMap == null) {
                    Molecule molg = med.getMol();
                    
                    if (molg instanceof RgMolecule)
                        molg = ((RgMolecule)molg).getRoot();
                    
                    if (molg instanceof RxnMolecule) {
                        RxnMolecule rxmol = (RxnMolecule)molg;
                        
                        if (rxmol.isSingleStepReaction()) {
                            rxmol.setReactionArrowType(arrowType);
                        } else {
                            //find the step whose arrow matches the drawn one
                            Hashtable msl = rxmol.getMSLogic();
                            MPolyline keyArrow = null;
                            Enumeration rxn_arrows = msl.keys();
                            
                            while (rxn_arrows.hasMoreElements() && keyArrow == null) {
                                MPolyline arrow = (MPolyline)rxn_arrows.nextElement();
                                MPoint[] aPoints = arrow.getPoints();
                                if (aPoints[0].getLocation().equals(itsStart) && aPoints[1].equals(getEndPoint()))
                                    keyArrow = arrow;
                            }
                            
                            if (keyArrow != null) {
                                rxmol = (RxnMolecule)msl.get(keyArrow);
                                rxmol.setReactionArrowType(arrowType);
                            }
                        }
                    }
                    retval = 2;
                } else if (po instanceof AtomPO) {
                    
                    int aaMap = beginMap.getAtomMap();
                    // Reuses the start atom's existing map number, so if it is 3 both ends get 3.
                    // An unmapped start atom (0) gets a free number from the editor.
                    if (aaMap == 0)
                        aaMap = med.findFreeAtomMap();
                    beginMap.setAtomMap(aaMap);
                    
                    MolAtom ea = (MolAtom)po.getContainedObject();
                    ea.setAtomMap(aaMap);
                }
            }
            
            // Cleared even when retval is 0 or less, so the next gesture never continues an old
            // mapping.
            beginMap = null;
            return retval;
        }

        public int buttonDown(boolean dblClick, int modifiers) {
            int ret = super.buttonDown(dblClick, modifiers);
            MolEditor medit = getEditor();
            
            // In persistent move mode, returns 0 after the superclass press without recording a
            // mapping start or changing the arrow type.
            if (medit.isMoveModePersistent())
                return 0;
            
            Molecule mol = medit.getMol();
            medit.setMoveMode(0, false);
            
            // Acts only when the current fragment is empty. Deselecting and retyping happen under
            // the molecule's lock.
            if (medit.getCurfrag().isEmpty()) {
                synchronized (mol.getLock()) {
                    medit.edit0(MolEditor.UNSELECTALL);
                    
                    PointedObject po = medit.getPointedObject();
                    if (po != null && po instanceof AtomPO) {
                        //start of an atom mapping arrow
                        beginMap = ((AtomPO)po).getAtom();
                        
                    } else {
                        RxnMolecule rmol = RxnMolecule.getReaction(mol);
                        
                        // Clicking the existing reaction arrow retypes it to this mode's type. For
                        // example, clicking a type-0 arrow with TwoHeadedReaction (type 1) changes
                        // it and adds a history entry, while a second click changes nothing and
                        // adds none.
                        if (rmol != null && rmol.getReactionArrow(false) != null) {
                            MObject arrow = rmol.getReactionArrow(false);
                            if (medit.getPointedObject() != null && arrow == medit.getPointedObject().getContainedObject()) {
                                boolean changed = (rmol.getReactionArrowType() != getType());
                                rmol.setReactionArrowType(getType());
                                if (changed)
                                    medit.historize();
                            }
                        }
                    }
                }
            }
            
            return ret;
        }

        public void setType(int arrowIndex) {
            arrowType = arrowIndex;
        }

        public int getType() {
            return arrowType;
        }
        
        /**
         * Once a start point exists, a drag only marks the cursor as moved and returns true.
         * Otherwise it moves the grabbed object by the pointer's position difference. Midpoints
         * are never moved, and false is returned when nothing was moved.
         */
        public boolean pointerDrag(int modifiers) {
            cursorMoved = true;
            if (startPoint != null)
                return true;
            
            MolEditor ed = getEditor();
            
            // Chooses the dragged object from what is pointed at, but only while draggedObject is
            // still null.
            if (draggedObject == null) {
                PointedObject po = ed.getPointedObject();
                if (po != null && po instanceof MObjectPO) {
                    draggedObject = ((MObjectPO)po).getMObject();
                }
            }
            
            if (draggedObject != null && !(draggedObject instanceof MMidPoint)) {
                DPoint3 dpos = ed.getPointerPosDiff();
                CTransform3D T = new CTransform3D();
                T.setTranslation(dpos);
                
                // Applies the translation with the painter's R transform, so on-screen movement
                // maps to molecule coordinates.
                draggedObject.transform(T, 1, ed.getPainter().getRTransformRef());
                return true;
            }
            
            return false;
        }
    }
    
    /**
     * Reaction mode that draws type 0 arrows.
     */
    public static class RegularReaction extends Reaction {
        
        public RegularReaction() {
            init();
        }
        
        public RegularReaction(int f) {
            super(f);
            init();
        }
        
        public RegularReaction(MolEditor editor) {
            super(editor);
            init();
        }
        
        /**
         * Runs no init, so the source's type is kept. For example, copying a TwoHeadedReaction
         * gives a RegularReaction with type 1.
         */
        public RegularReaction(ArrowSM.Reaction sm) {
            super(sm);
        }
        
        public RegularReaction(String opt) {
            super(opt);
            init();
        }
        
        /**
         * Sets the type on both the mode and the MRArrow so the preview matches what buttonUp
         * stores.
         */
        private void init() {
            setType(0);
            if (polyline instanceof MRArrow) {
                ((MRArrow)polyline).setType(0);
            }
        }
        
        public ArrowSM cloneArrowSM() {
            return new RegularReaction(this);
        }
    }

    /**
     * Reaction mode that draws type 1 arrows, set in init on both the mode and the MRArrow.
     */
    public static class TwoHeadedReaction extends Reaction {

        public TwoHeadedReaction() {
            init();
        }

        public TwoHeadedReaction(int f) {
            super(f);
            init();
        }

        public TwoHeadedReaction(MolEditor editor) {
            super(editor);
            init();
        }

        public TwoHeadedReaction(ArrowSM.Reaction sm) {
            super(sm);
        }

        public TwoHeadedReaction(String opt) {
            super(opt);
            init();
        }

        private void init() {
            setType(1);
            if (polyline instanceof MRArrow) {
                ((MRArrow)polyline).setType(1);
            }
        }

        public ArrowSM cloneArrowSM() {
            return new TwoHeadedReaction(this);
        }
    }

    /**
     * Reaction mode that draws type 2 arrows. The copy constructor keeps the source's type
     * instead.
     */
    public static class DoubleReaction extends Reaction {

        public DoubleReaction() {
            init();
        }

        public DoubleReaction(int f) {
            super(f);
            init();
        }

        public DoubleReaction(MolEditor editor) {
            super(editor);
            init();
        }

        public DoubleReaction(ArrowSM.Reaction sm) {
            super(sm);
        }

        public DoubleReaction(String opt) {
            super(opt);
            init();
        }

        private void init() {
            setType(2);
            if (polyline instanceof MRArrow) {
                ((MRArrow)polyline).setType(2);
            }
        }

        public ArrowSM cloneArrowSM() {
            return new DoubleReaction(this);
        }
    }

    /**
     * Reaction mode that draws type 3 arrows. Like the other subclasses, copies keep the source's
     * type.
     */
    public static class TwoHeadedDoubleReaction extends Reaction {

        public TwoHeadedDoubleReaction() {
            init();
        }

        public TwoHeadedDoubleReaction(int f) {
            super(f);
            init();
        }

        public TwoHeadedDoubleReaction(MolEditor editor) {
            super(editor);
            init();
        }

        public TwoHeadedDoubleReaction(ArrowSM.Reaction sm) {
            super(sm);
        }

        public TwoHeadedDoubleReaction(String opt) {
            super(opt);
            init();
        }

        private void init() {
            setType(3);
            if (polyline instanceof MRArrow) {
                ((MRArrow)polyline).setType(3);
            }
        }

        public ArrowSM cloneArrowSM() {
            return new TwoHeadedDoubleReaction(this);
        }
    }
    
    public ArrowSM() {
        this(0);
    }
    
    public ArrowSM(String opt) {
        super(opt);
    }
    
    public ArrowSM(int f) {
        super(f);
    }
    
    public ArrowSM(ArrowSM sm) {
        super(sm);
    }
    
    /**
     * Each concrete mode returns a copy of itself built through its copy constructor. Because
     * clone is final, every copy passes through this method.
     */
    public abstract ArrowSM cloneArrowSM();
    
    public final Object clone() {
        return cloneArrowSM();
    }
    
    /**
     * Writes only a version byte of 0 for this class.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeByte(0); //version
    }
    
    /**
     * Rejects any stream whose version byte is above 0. Because readByte is signed, 0 and negative
     * values are accepted.
     */
    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        int version = ois.readByte();
        if (version > 0)
            throw new IOException("Cannot deserialize sketcher object with future version ("+version+")");
    }
}
