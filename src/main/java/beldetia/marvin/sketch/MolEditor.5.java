package beldetia.marvin.sketch;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.util.ColorSetUtil;
import beldetia.struc.CEdge;
import beldetia.struc.CGraph;
import beldetia.struc.CNode;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.MulticenterSgroup;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Encapsulates molecules created in the sketcher.
 */
public class MolEditor implements Serializable, StereoConstants
{
   /** Pointed selectable MObject or position. */
   private transient PointedObject pntObject;

   private int moveMode = 0;
   private boolean persistentMoveMode = false;

   private int rotMethod = 0;

   /** The drawn contents. */
   private MDocument document;

   /** The selected part of the drawn contents.
    * Components of selectionDoc are references to components or part of components
    * of the drawn contents.
    * This is why changes made in selectionDoc are reflected also in document. */
   private MSelectionDocument selectionDoc;

   /** Editable undo/redo history. */
   private History history;

   private MolPainter painter;

   /** The current fragment (set and used by the fragment dialog) */
   private MDocument curfrag;

   /** The current fragment joining (set and used by the fragment dialog). null for multiply joined. */
   private MolJoin curfragJoin = null;

   private double atomSize;
   private double bondSpacing;
   private double stickdst;
   private double mergedst;

   private double ptrX, ptrY;
   private double ptrZ;
   private double prevPtrX, prevPtrY;
   private double prevPtrZ;

   public void setFocus(MObject o) {
      MDocument doc = document;
      MObject old = doc.getFocus();
      // A textbox that loses focus while empty is removed from both the document and the
      // selection, and is then no longer treated as the old focus.
      if (old != null && old != o && old instanceof MTextBox && old.isEmpty()) {
         /* focus is taken over from an empty textbox: remove it */
         doc.removeObject(old);
         selectionDoc.removeObject(old);
         old = null;
      }
      doc.setFocus(o);
      MTextBox t = (o != null && o instanceof MTextBox) ? (MTextBox)o : null;
      doc.setObjectContainingSelection((t != null && t.hasSelection()) ? t : null);

      if (old != null && old != o && old instanceof MTextBox) {
         /* focus is moved away from a non-empty textbox: historize only if text
            changed, it is a partly unselection otherwise */
         String s = ((MTextBox)old).getText();
         // The focused textbox is matched to the previous history snapshot by its index in the
         // document. A new history step is recorded whenever there is no snapshot, the snapshot
         // has too few objects, or the snapshot holds no textbox at that index. If an old textbox
         // exists there, a step is recorded only when the text differs, so merely leaving the box
         // adds no step.
         int i = doc.indexOf(old);
         MDocument prevdoc = history.getPreviousDocument(1);
         if (prevdoc != null && i < prevdoc.getObjectCount()
                 && prevdoc.getObject(i) instanceof MTextBox) {
            String prevs = ((MTextBox)prevdoc.getObject(i)).getText();
            if (!prevs.equals(s))
               historize();
         }
         else
            historize();
      }
   }

   /**
    * Returns the selected MTextBox if there is exactly one MObject selected in the
    * drawn content, null otherwise.
    */
   private MTextBox getTheSelectedMTextBox() {
      MObject o = getTheSelectedMObject();
      return (o != null && o instanceof MTextBox) ? (MTextBox)o : null;
   }

   /**
    * Returns the selected MObject if there is exactly one MObject selected in the
    * drawn content, null otherwise.
    */
   MObject getTheSelectedMObject() {
      // Empty chemical structures are tolerated, but at most one of them; any non-empty structure,
      // or a second non-chemical object, makes the result null. If only empty structures are
      // selected, the result is null as well.
      int nm = 0;
      MObject o = null;
      for (int i = 0; i < selectionDoc.getObjectCount(); i++) {
         MObject mo = selectionDoc.getObject(i);
         if (mo instanceof MChemicalStruct) {
            if (!mo.isEmpty())
               return null;
            nm++;
         }
         else {
            if (o != null)
               return null;
            o = mo;
         }
      }
      return nm < 2 ? o : null;
   }

   /**
    * @return all graphical (non chemistry) MObjects in the selection.
    */
   public MObject[] getSelectedMObjects() {
      return getMObjects(selectionDoc);
   }

   /**
    * @return all graphical (non chemistry) MObjects in the document.
    */
   public MObject[] getMObjects() {
      return getMObjects(document);
   }

   /**
    * @return all graphical (no molecule repesentation) MObjects
    */
   public static MObject[] getMObjects(MDocument document) {
      List<MObject> v = new ArrayList();
      for (int i = 0; i < document.getConnectedObjectCount(); i++) {
         MObject o = document.getConnectedObject(i);
         if (!(o instanceof MChemicalStruct)
                 && !o.isInternalSelectable()) {
            v.add(o);
         }
      }
      MObject[] objs = new MObject[v.size()];
      v.toArray(objs);
      return objs;
   }

   public int getSelectedPointCount() {
      MDocument seldoc = getSelectionDocument();
      int npoints = 0;
      for (int i = 0; i < seldoc.getObjectCount(); i++) {
         npoints += seldoc.getObject(i).getPointCount();
      }
      return npoints;
   }

   public MDocument join(MolJoin j, MDocument gdoc, int options) {
      MoleculeGraph g = gdoc == null ? null : gdoc.getMainMoleculeGraph();
      SelectionMolecule sg = j != null ? j.join(g, options) : null;
  
      // When nothing was joined but the fragment still has graphical objects, an empty selection
      // lets those objects be placed on their own.
      if (sg == null && gdoc.getObjectCount() > 1) {
         /* nothing joined but the fragment has other objects: use an empty selection */
         sg = new SelectionMolecule();
      }
      if (sg != null) {
         MDocument doc = new MSelectionDocument(sg);
         /* add fragment's graphical objects to doc */
         for (int i = 0; i < gdoc.getObjectCount(); i++) {
            MObject o = gdoc.getObject(i);
            if (!(o instanceof MChemicalStruct)
                    && !o.isInternalSelectable()) {
               doc.addObject(o);
            }
         }
         MoleculeGraph sel = selectionDoc.getMainMoleculeGraph();
         Molecule mol = getMol();
         // This walks backward so that removeNode does not shift atoms not yet visited. It drops
         // selected atoms that are no longer part of the current molecule.
         for (int i = sel.getAtomCount() - 1; i >= 0; i--) {
            if (!mol.contains(sel.getAtom(i)))
               sel.removeNode(i);
         }
         return doc;
      }
      return null;
   }

   /** Rationalizes the selection: unselects a lone selected end of a free arrow bond,
    * and clears the object containing selection if anything else is selected. */
   void rationalizeSelection() {
      rationalizeSelectionWithoutUpdateFocus();
      MDocument seldoc = selectionDoc;
      MoleculeGraph sel = seldoc.getMainMoleculeGraph();
      // If several objects or any atoms are selected, the in-object text selection is cleared in
      // both documents before the focus is updated.
      if (seldoc.getObjectCount() > 1 || !sel.isEmpty()) {
         getDocument().setObjectContainingSelection(null);
         selectionDoc.setObjectContainingSelection(null);
      }
      updateFocus();
   }

   private void rationalizeSelectionWithoutUpdateFocus() {
      Molecule mol = getMol();
      MDocument seldoc = selectionDoc;
      MoleculeGraph sel = seldoc.getMainMoleculeGraph();

      MoleculeGraph umol = mol.getGraphUnion();
      // This iterates backward over the bond list of the graph union.
      for (int i = umol.getBondCount() - 1; i >= 0; i--) {
         MolBond b = umol.getBond(i);
         if (b.isArrow()) {
            MolAtom a1 = b.getAtom1();
            MolAtom a2 = b.getAtom2();
            // This only applies to a free arrow, where neither end has another bond. A
            // half-selected free arrow loses its selected end, both the atom flag and its place in
            // the selection graph, so it is moved whole or not at all.
            if (a1.getBondCount() == 1 && a2.getBondCount() == 1) {
               /* arrow edge with ends without other ligands: unselect
                * the selected end if only one of the ends is selected */
               boolean sel1 = a1.isSelected();
               boolean sel2 = a2.isSelected();
               if (sel1 && !sel2) {
                  a1.setSelected(false);
                  sel.removeNode(a1);
               }
               else if (!sel1 && sel2) {
                  a2.setSelected(false);
                  sel.removeNode(a2);
               }
            }
         }
      }
   }

   public static void selectNode(CNode node, CGraph sel) {
      if (!sel.contains(node))
         sel.add(node);

      // Only edges whose other end is already selected are added. Selecting nodes one by one
      // therefore builds the induced subgraph, without duplicate nodes or edges.
      for (int j = 0; j < node.getEdgeCount(); ++j) {
         final CEdge edge = node.getEdge(j);
         final CNode a = edge.getOtherNode(node);
         if (sel.contains(a) && !sel.contains(edge)) {
            sel.add(edge);
         }
      }
   }

   void unselectAtom(final MolAtom a) {
      // This removes the atom from every selection graph and also clears its flag, so the two
      // never disagree.
      this.selectionDoc.removeNodeFromGraphs(a);
      a.setSelected(false);
   }

   public DPoint3 getO() {
      return document.getMainMoleculeGraph().getLocation();
   }

   /** Returns current pointed MObject, null if none. */
   public Object getObjectAtPointer() {
      PointedObject so = pntObject;
      return so != null ? so.getContainedObject() : null;
   }

   /**
    * Returns the MPointerPos of pointed containing MObject. MPointer can be
    * a screen coordinate of the <code>MPoint</code> or a sequential selected
    * part of a loop-<code>MPolyline</code>.
    *
    * @param objectOnly calculate it only in case of a containing MObject if true, in any case otherwise
    * @return pointer position or null if no MObject under the pointer and objectOnly is true.
    */
   public MPoint getMPointerPos(boolean objectOnly) {
      PointedObject so = pntObject;
      MPoint p = so != null ? so.getContainedObjectMPointerPos() : null;
      // Without a pointed object, and when objectOnly is false, this falls back to the pointer
      // position in molecule coordinates.
      return p == null && !objectOnly ? new MPoint(getPointerPos()) : p;
   }

   /** @return Rgroup number (or -1) of atom */
   public int rgroupIdOf(MolAtom atom) {
      Molecule mol = getMol();
      if (mol instanceof RgMolecule && atom != null) {
         RgMolecule rmol = (RgMolecule)mol;
         synchronized (mol.getLock()) {
            return rmol.rgroupIdOf(atom);
         }
      }
      return -1;
   }

   /** @return true if R-groups are enabled in the display options */
   public boolean enableRgroups() {
      return (painter.getCommon().getDispopts() & 0x4000000) != 0;
   }

   /** @return Molecule/RgMolecule */
   public Molecule getMol() {
      Molecule mol;
      MDocument doc = document;
      mol = doc != null ? (Molecule)doc.getMainMoleculeGraph() : null;
      // With R-groups disabled in the display options, only the root graph is edited, and R-group
      // definitions are hidden from callers.
      if (!enableRgroups() && mol instanceof RgMoleculeGraphIface) {
         mol = (Molecule)((RgMoleculeGraphIface)mol).getRootG();
      }
      return mol;
   }

   /** @return MDocument */
   public MDocument getDocument() {
      return document;
   }

   private void setDocument(MDocument d, boolean keepstat) {
      // The view transform is reset unless the caller asked to keep it and the new document has
      // content.
      if (!keepstat || d.isEmpty())
         setIdentityTransform();
      MDocument olddoc = document;
      // A new selection document is built only when the document really changes. The old selection
      // is cleared after the swap, so it cannot refer into the replaced document.
      if (olddoc != d) {
         MDocument oldsel = selectionDoc;
         document = d;
         MSelectionDocument sel = createSelectionDoc(d);
         selectionDoc = sel;
         if (oldsel != null)
            oldsel.clear();
      }
   }

   /** adds reaction arrows to document */
   private void addReactionArrow(MDocument doc, List<MPolyline> list) {
      // removeReactionArrow collects arrows from the last index down, so walking this list
      // backward appends them in their original document order. For example, arrows found at
      // indices 5 and 2 are re-added as 2, then 5.
      for (int i = list.size() - 1; i >= 0; i--) {
         MObject o = list.get(i);
         doc.addObject(o);
      }
   }

   /** removes reaction arrow from document, returns the removed reaction arrow list */
   private List<MPolyline> removeReactionArrow(MDocument doc, Molecule mol) {
      List<MPolyline> list = new ArrayList<MPolyline>();
      for (int i = doc.getObjectCount() - 1; i >= 0; i--) {
         MObject o = doc.getObject(i);
         if (o.isReactionArrow(mol)) {
            doc.removeObject(i);
            list.add((MPolyline)o);
         }
      }
      return list;
   }

   /** 
    * Deselects every MPolyline that is:
    * 1: in the parameter list or reaction's arrow 
    */
   private void deselectReactionArrow(Molecule mol, List<MPolyline> list) {
      if (mol instanceof RxnMolecule) {
         RxnMolecule rxnmol = (RxnMolecule)mol;
         ArrayList arrows = rxnmol.getReactionArrowList();
         Iterator sIter = arrows.iterator();
         while (sIter.hasNext()) {
            MPolyline arrow = (MPolyline)sIter.next();
            if (arrow != null) {
               arrow.setSelected(false);
            }
         }
      }
      Iterator<MPolyline> sIter = list.iterator();
      while (sIter.hasNext()) {
         MPolyline arrow = sIter.next();
         if (arrow != null) {
            arrow.setSelected(false);
         }
      }
   }

   /**
    * @return Molecule representation of selected content
    */
   public Molecule getMolSelection() {
      // An empty selection yields a new empty Molecule rather than a clone.
      if (selectionDoc.isEmpty()) {
         return new Molecule();
      }
      Molecule mol = getMol();
      /* Remove reaction arrow(s) from the selection before cloning */
      List<MPolyline> arrows = removeReactionArrow(selectionDoc, mol);
      Molecule s = mol.cloneMolecule();
      if (s instanceof RgMolecule) {
         RgMolecule rgmol = (RgMolecule)s;
         Molecule m = rgmol.getRoot();
         for (int i = m.getSgroupCount() - 1; i >= 0; i--) {
            Sgroup sg = m.getSgroup(i);
            // Sgroups whose type is neither 0 nor 1 survive in the copy only if all of their atoms
            // are selected; partly selected ones are ungrouped.
            if (sg.getType() != 1 && sg.getType() != 0 && !isSelectedSgroup(sg))
               m.ungroupSgroup(sg);
         }
      }
  
      /* remove everything out of selection */
      MoleculeGraph us = s.getGraphUnion();
      // The clone keeps the selected flags, so selected atoms are kept with their flag cleared and
      // all others are removed. This walks backward because removal shifts indices.
      for (int i = us.getAtomCount() - 1; i >= 0; i--) {
         MolAtom a = us.getAtom(i);
         if (a.isSelected()) {
            /* unselect the selected atoms in the cloned molecule */
            a.setSelected(false);
         }
         else {
            s.removeNode(a);
         }
      }
  
      RgMolecule rgmol = null;
      RxnMolecule rxmol = null;
      if (s instanceof RgMolecule) {
         rgmol = (RgMolecule)s;
         CGraph m = rgmol.getRoot();
         if (m instanceof RxnMolecule)
            rxmol = (RxnMolecule)m;
      }
      else if (s instanceof RxnMolecule) {
         rxmol = (RxnMolecule)s;
      }
      
      /* a reaction copy is simplified to a molecule unless it is a single step
       * reaction with its reaction arrow selected */
      if (rxmol != null) {
         rxmol.removeEmptyComponents();
         // A single-step reaction whose arrow is not selected becomes a plain molecule. A
         // multi-step reaction is always simplified. A single-step reaction with its arrow
         // selected stays a reaction, with the arrow's flag cleared.
         if (rxmol.isSingleStepReaction() && rxmol.getReactionArrow(false) != null && !rxmol.getReactionArrow(false).isSelected()) {
            /* make a molecule from the reaction's selection */
            Molecule m = new Molecule();
            Molecule mm = rxmol.simplifyToMolecule();
            mm.clonelesscopy(m);
            if (rgmol != null) {
               rgmol.setRoot(m);
            }
            else {
               s = m;
            }
         }
         else if (!rxmol.isSingleStepReaction()) {
            /* make a molecule from the selection */
            Molecule m = rxmol.simplifyToMolecule();
            if (s instanceof RgMolecule) {
               rgmol = (RgMolecule)s;
               if (rgmol.getRoot() instanceof RxnMolecule)
                  rgmol.setRoot(m);
            }
            else if (s instanceof RxnMolecule) {
               s = m;
            }
         }
         else if (rxmol.isSingleStepReaction() && rxmol.getReactionArrow(false) != null && rxmol.getReactionArrow(false).isSelected()) {
            rxmol.getReactionArrow(false).setSelected(false);
         }
      }
      
      /* Create the selection MDocument from cloned MDocument */
      MDocument sdoc = new MDocument(selectionDoc);
      ColorSetUtil.copySets(sdoc, document);
      sdoc.setMainMoleculeGraph(s);
  
      /* Lets remove the select flag of each MObject in the clone */
      for (int i = 0; i < sdoc.getObjectCount(); i++) {
         sdoc.getObject(i).setSelected(false);
      }
      /* unselect reactionArrow if it exists and selected */
      deselectReactionArrow(mol, arrows   );
      addReactionArrow(selectionDoc, arrows);
      
      return s;
   }

   /**
    * Test whether the aggregate content of the Sgroup is selected.
    *
    * @param sg the sgroup to test.
    * @return true if and only if the aggregate is selected
    */
   private boolean isSelectedSgroup(final Sgroup sg) {
      /* Test whether all the atoms of the Sgroup are selected */
      for (int i = sg.getAtomCount() - 1; i >= 0; i--) {
         MolAtom a = sg.getAtom(i);
         if (!a.isSelected())
            return false;
      }
      /* Test whether the multicenter atom of the Sgroup is selected */
      if (sg instanceof MulticenterSgroup) {
         final MolAtom center = ((MulticenterSgroup)sg).getCentralAtom();
         if (center != null)
            return center.isSelected();
      }
      return true;
   }
   
   /** @return MSelectionDocument */
   public MSelectionDocument getSelectionDocument() {
      return selectionDoc;
   }

   public boolean isAllSelected() {
      MDocument doc = document;
      MDocument sel = selectionDoc;
      // Object counts are compared first, then atom counts of the graph unions. Equal atom counts
      // are taken to mean that everything is selected.
      if (doc.getConnectedObjectCount() == sel.getObjectCount()) {
         MoleculeGraph m = doc.getMainMoleculeGraph().getGraphUnion();
         MoleculeGraph sm = sel.getMainMoleculeGraph().getGraphUnion();
         return m.getAtomCount() == sm.getAtomCount();
      }
      else
         return false;
   }

   public void setCurfrag(MDocument doc) {
      MDocument old = curfrag;
      if (old != doc) {
         curfrag = doc;
         // The replaced fragment is cleared when a different one is set.
         old.clear();
      }
   }

   /* @return the current fragment */
   public MDocument getCurfrag() {
      return curfrag;
   }

   /* @return the joining of curfrag (or null, if it is multiply joined) */
   public MolJoin getCurfragJoin() {
      return curfragJoin;
   }

   /* sets the joining of curfrag */
   public void setCurfragJoin(MolJoin j) {
      curfragJoin = j;
   }

   public int getMoveMode() {
      return moveMode;
   }

   public void setMoveMode(int mode, boolean persistent) {
      moveMode = mode;
      persistentMoveMode = persistent;
      // Changing the move mode always resets the rotation method.
      rotMethod = 0;
   }

   public boolean isMoveModePersistent() {
      return persistentMoveMode;
   }
   
   /** @return selection molecule (don't clone, just read it out) */
   public SelectionMolecule getSelectionMolecule() {
      return (SelectionMolecule)selectionDoc.getMainMoleculeGraph();
   }
   
   /** @return a referenced set of <MolAtom> of all atoms or the selected atoms if any selected */
   public Set<MolAtom> getSetOfAllOrSelectedAtoms(){
      Set<MolAtom> set = new HashSet<MolAtom>();
      
      // The returned atoms are the live ones, not copies.
      MoleculeGraph m = hasSelection() ? getSelectionMolecule() : getMol().getGraphUnion();
      for (int i = 0; i < m.getAtomCount(); ++i) {
         set.add(m.getAtom(i));
      }
      
      return set;
   }
   
   public double[] calcMolBoundsInMolCoords() {

      Molecule mol = getDocument().getPrimaryMolecule();
      synchronized (mol.getLock()) {
         // Make sure the graph union is built before calculating molecule's bounding box.
         mol.getGraphUnion();

         if (getDocument().isEmpty()) {
            return null;
         }

         double[] borders = painter.preCalcBounds(mol);

         return borders;
      }
   }

   /**
    * The cache is keyed by the molecule's getGrinvCC value; -1 marks an empty cache.
    */
   private transient double[] cachedMolBounds = null;
   private transient long cachedMolBoundsInvCC = -1L;

   private synchronized void clearCachedMolBounds() {
      cachedMolBounds = null;
      cachedMolBoundsInvCC = -1L;
   }

   /**
    * @return a copy of cached molecule bounds, if there is one, null otherwise.
    */
   private synchronized double[] getCachedMolBounds() {
      // Callers get a copy, so they cannot alter the cached array.
      if (cachedMolBounds == null || getMol() == null || getMol().getGrinvCC() != cachedMolBoundsInvCC) {
         return null;
      } 
      return (double[])cachedMolBounds.clone();
   }

   private synchronized void setCachedMolBounds(long grinvCC, double[] bounds) {
      cachedMolBoundsInvCC = grinvCC;
      // A copy is stored, so the caller's array can change without affecting the cache.
      cachedMolBounds = bounds != null ? (double[])bounds.clone() : null;
   }

   public Rectangle calcMolBoundingRectangle() {
      // Get cached bounds of molecule.
      double[] borders = getCachedMolBounds();
      if (borders == null) {
         // If bounds are not cached then calculate them.
         borders = calcMolBoundsInMolCoords();
         // An empty document gives null bounds. These are stored as no cache, so they are
         // recomputed on each call.
         setCachedMolBounds(getMol().getGrinvCC(), borders);
      }

      // An empty document gives a zero rectangle at the origin.
      if (borders == null) {
         return new Rectangle(0, 0, 0, 0);
      }

      Point corner = getCorner();
      // The bounds hold the minimum x, y, z followed by the maximum x, y, z. Both corners go to
      // screen space, then are offset by the corner and rounded. For example, x1 = 10.4, x2 = 40.6
      // and corner.x = 5 give xmin = 15 and width = 30.
      DPoint3 point1 = new DPoint3(borders[0], borders[1], borders[2]);
      DPoint3 point2 = new DPoint3(borders[3], borders[4], borders[5]);
      painter.calcGP(point1);
      painter.calcGP(point2);
      int xmin = (int)Math.round(point1.x + corner.x);
      int width = (int)Math.round(point2.x - point1.x);
      int ymin = (int)Math.round(point1.y + corner.y);
      int height = (int)Math.round(point2.y - point1.y);
      return new Rectangle(xmin, ymin, width, height);
   }

   /**
    * This returns the rotation center in g[0] and, unless there is exactly one point, the RMS
    * distance of all points from it in g[1]. It returns null when the document has no objects.
    */
   private Object[] calcRotGeom(MDocument doc) {
      double x = 0, y = 0, z = 0;
      MolAtom aa = null;
      int nrotc = 0;
      int n = 0, n2 = 0;
      for (int i = 0; i < doc.getObjectCount(); i++) {
         MObject o = doc.getObject(i);
         if (o instanceof MChemicalStruct) {
            MoleculeGraph m = ((MChemicalStruct)o).getMoleculeGraph();
            MoleculeGraph u = m.getGraphUnion();
            for (int j = 0; j < u.getAtomCount(); j++) {
               MolAtom a = u.getAtom(j);
               x += a.getX();
               y += a.getY();
               z += a.getZ();
               // An atom with a ligand outside its own graph union marks a link to unselected
               // content. Setting k to 0 ends the loop, so each atom counts at most once.
               for (int k = a.getBondCount() - 1; k >= 0; k--) {
                  if (!u.contains(a.getLigand(k))) {
                     aa = a;
                     nrotc++;
                     k = 0;
                  }
               }
               n++;
               n2++; 
            }
         }
         else {
            // A graphical object adds its center once to the centroid, but all of its points to
            // n2.
            DPoint3 p = new DPoint3();
            o.calcCenter(p, null);
            x += p.x;
            y += p.y;
            z += p.z;
            n++;
            n2 += o.getPointCount();
         }
      }
      if (n == 0)
         return null;
      x /= n;
      y /= n;
      z /= n;
      Object[] g = new Object[n2 == 1 ? 1 : 2];
      // If exactly one atom links outward, that atom becomes the pivot instead of the centroid.
      if (nrotc == 1) {
         x = aa.getX();
         y = aa.getY();
         z = aa.getZ();
         g[0] = aa;
      } else {
         g[0] = new DPoint3(x, y, z);
      }
      double x2 = 0, y2 = 0, z2 = 0;
      CTransform3D trot = painter.getRTransformRef();
      CTransform3D tinvrot = painter.getInvRTransformRef();
      for (int i = 0; i < doc.getObjectCount(); i++) {
         MObject o = (MObject)doc.getObject(i);
         for (int j = 0; j < o.getPointCount(); j++) {
            DPoint3 p = o.getPoint(j).getLocation(trot);
            tinvrot.transform(p);
            // For example, two points each at distance 1 from the center give a radius of sqrt((1
            // + 1) / 2) = 1.
            double dx = p.x - x, dy = p.y - y, dz = p.z - z;
            x2 += dx * dx;
            y2 += dy * dy;
            z2 += dz * dz;
         }
      }
      if (n2 != 1)
         g[1] = new Double(Math.sqrt((x2 + y2 + z2) / n2));
      return g;
   }

   DPoint3 getScreenFromMolPos(DPoint3 p) { // only molpainter-dependent
      // This transforms the argument in place and returns the same object.
      painter.getRTransformRef().transform(p);
      return p;
   }

   public boolean isEmpty() {
      // The document must also have no objects outside the connected ones.
      return document.isEmpty() && document.getObjectCount() == document.getConnectedObjectCount();
   }

   public boolean hasSelection() {
      return !selectionDoc.isEmpty();
   }

   public double getAtomSize() {
      return atomSize;
   }

   public double getBondSpacing() {
      return bondSpacing;
   }

   public double getMergedst() {
      return mergedst;
   }

   public double getStickdst() {
      return stickdst;
   }

   /** @return pointer postition in molecule coordinates */
   public DPoint3 getPointerPos() {
      // Screen coordinates are mapped back through the inverse rotation. A new point is made on
      // each call, so the stored pointer fields are not changed.
      DPoint3 p = getScreenPointerPos();
      painter.getInvRTransformRef().transform(p);
      return p;
   }

   /** @return pointer postition in screen coordinates */
   public DPoint3 getScreenPointerPos() {
      return new DPoint3(ptrX, ptrY, ptrZ);
   }

   /** @return previous pointer postition in molecule coordinates */
   public DPoint3 getPrevPointerPos() {
      DPoint3 p = getPrevScreenPointerPos();
      painter.getInvRTransformRef().transform(p);
      return p;
   }

   /** @return previous pointer postition in screen coordinates */
   private DPoint3 getPrevScreenPointerPos() {
      return new DPoint3(prevPtrX, prevPtrY, prevPtrZ);
   }
}
