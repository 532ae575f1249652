package beldetia.marvin.sketch;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.struc.CEdge;
import beldetia.struc.CGraph;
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
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MolEditor implements Serializable, StereoConstants {
  public static int ARRANGE_FRONT = 0;
  public static int ARRANGE_BACK = 1;
  private transient PointedObject pntObject;  // pointed object
  public transient Sgroup[] pntSgroups;

  private int moveMode = 0;
  private MDocument document;
  private MSelectionDocument selectionDoc;
  private double stickdst;

  boolean dragged; // true if dragged
  private double ptrX, ptrY; // location of the mouse pointer
  private transient List<Sgroup> pntSgroupsV;
  private transient int[] atomAtomMaps = null;
  private MolPainter painter;
  boolean canRotCurfrag;
  boolean canMovCurfrag;
  private double curfragR;
  private DPoint3 rotO = new DPoint3(); // center of rotation
  private double rotateZPhi;
  private Molecule piece;
  private Molecule pieceOriginalObject;
  private SketchMode sketchMode;
  MolAtom jointAtom = null;
  private boolean isDataSgroupLabelPointed = false;

  private boolean endArrowDrawing(Molecule mol, MolBond b, int connections, MolAtom[] pri) {
    boolean changed = false;

    // With two connections, the first and third atoms of pri share one atom map, and a free map is
    // taken when the first atom has none. With zero connections, the bond's end points become a
    // reaction arrow. Any other count changes nothing and returns false.
    if (connections == 2) {
      int aamap = pri[0].getAtomMap();

      if (aamap == 0) {
        aamap = findFreeAtomMap();
      }
      pri[0].setAtomMap(aamap);
      pri[2].setAtomMap(aamap);
      changed = true;
    } else if (connections == 0) {
      RxnMolecule rxmol = null;
      DPoint3[] arw = new DPoint3[2];

      arw[0] = b.getAtom1().getLocation();
      arw[1] = b.getAtom2().getLocation();

      int btype = b.getType();

      if (mol instanceof RgMolecule) {
        // reaction in an R-group molecule: the reaction becomes its root
        RgMolecule rgmol = (RgMolecule) mol;
        Molecule m = rgmol.getRoot();

        if (m instanceof RxnMolecule) {
          rxmol = (RxnMolecule) m;
          rxmol.rebuildStructures(arw, btype);
        } else {
          rxmol = RxnMolecule.createReaction(m, arw, btype);
          rgmol.setRoot(rxmol);
        }
        changed = true;
      } else {
        // An existing reaction is rebuilt around the arrow. Otherwise a new reaction replaces the
        // main molecule graph.
        if (mol instanceof RxnMolecule) {
          rxmol = (RxnMolecule) mol;
          rxmol.rebuildStructures(arw, btype);
        } else {
          rxmol = RxnMolecule.createReaction(mol, arw, btype);
          document.setMainMoleculeGraph(rxmol);
        }
        changed = true;
      }
    }
    return changed;
  }

  public boolean canArrangeCrossingBond(MolBond b, int how) {
    // Only for 2D. Front looks for crossings with bonds after b in the union's bond order; back
    // looks at bonds before it.
    if (getMolDim() == 2) {
      MoleculeGraph m = getMol().getGraphUnion();

      if (how == ARRANGE_FRONT) {
        return hasCrossing(b, m, m.indexOf(b) + 1, m.getBondCount());
      } else if (how == ARRANGE_BACK) {
        return hasCrossing(b, m, 0, m.indexOf(b));
      }
    }
    return false;
  }

  private static boolean hasCrossing(MolBond b, MoleculeGraph m, int start, int end) {
    m.getBondCount();

    for (int i = start; i < end; i++) {
      MolBond bb = m.getBond(i);
      DPoint3 p = MolPainter.crossing(m, b, bb);

      if (p != null) {
        return true;
      }
    }
    return false;
  }

  public void arrangeCrossingBond(MolBond bond, int how) {
    Molecule mol = getMol();
    MoleculeGraph umol = mol.getGraphUnion();
    // This index comes from the graph union but addresses mol's edge array, so both must share one
    // bond order.
    int index = umol.indexOf(bond);
    umol.getBond(index);
    CEdge[] edges = mol.getEdgeArray();

    CEdge tmp = edges[index];

    // Front example: edges e0 e1 e2 e3 with index 1 become e0 e2 e3 e1. Back gives e1 e0 e2 e3.
    // Any other how value leaves the order as is, but the edges are still sorted and historized.
    if (how == ARRANGE_FRONT) {
      System.arraycopy(edges, index + 1, edges, index, edges.length - index - 1);
      edges[edges.length - 1] = tmp;
    } else if (how == ARRANGE_BACK) {
      System.arraycopy(edges, 0, edges, 1, index);
      edges[0] = tmp;
    }
    mol.sortEdgesAccordingTo(edges);
    historize();
  }

  /**
   * Updates the pointed object according to the current pointer location.
   * @param sel whether the selection may be rotated or moved
   * @return true if anything pointed has changed
   */
  boolean pntAB(boolean sel) {
    Molecule mol = getMol();
    // This pick radius, stickdst * 1.54, is also the reach used by findObjectAt, findPointAt and
    // findSgroupAt.
    double sr = stickdst * 1.54;
    boolean dirty = false;

    synchronized (mol.getLock()) {
      boolean rc = canRotCurfrag;
      boolean mc = canMovCurfrag;
      double rf = rotateZPhi;
      double cfr = curfragR;
      double rox = rotO.x;
      double roy = rotO.y;
      double roz = rotO.z;
      PointedObject prevObject = pntObject;
      // pntSgroups must be non-null here.
      int nPrevSgroups = pntSgroups.length;

      setPointedObject(null);
      document.unhighlightAll();

      MObject pobj = null;
      MObject parent_pobj = null;
      MolAtom patom = null;
      MolBond pbond = null;
      MolAtom[] p2atoms = null;
      Sgroup psgroup = null;

      canMovCurfrag = false;
      canRotCurfrag = false;

      MolBond bondPiece = piece != null && piece.isBond() ? piece.getBond(0) : null;
      boolean isArrow = bondPiece != null && bondPiece.isArrow();
      SelectUtil selectUtil = sketchMode.getSelectUtil();

      if (moveMode == 0 && (selectUtil == null || !selectUtil.isSelecting())) {
        CTransform3D trot = painter.getRTransformRef();
        MolAtom patom_nl = null;

        if (sketchMode.canPointToAtom()) {
          MolAtom[] pa = sketchMode.getPointableAtoms(mol);
          // Atoms are searched twice, with the flag set and unset. An atom found by the second
          // search, or a drawn arrow piece, skips the bond, pair and rotation checks.
          patom = MolJoin.findNearAtom(pa, ptrX, ptrY, sr, true, trot);
          patom_nl = MolJoin.findNearAtom(pa, ptrX, ptrY, sr, false, trot);
        }
        if (patom_nl == null && !isArrow) {
          if (patom == null && sketchMode.canPointToBond()) {
            MolBond[] pb = sketchMode.getPointableBonds(mol);
            pbond = MolJoin.findNearBond(pb, ptrX, ptrY, sr, trot);
          }
          if (pbond == null && sketchMode.canPointToAtomPair()) {
            MolAtom[][] pp = sketchMode.getPointableAtomPairs(mol);
            double c2 = sketchMode.getPointedAtomPairMinDstRatio2();
            MolAtom[] a2 = MolJoin.findNearAtomPair(pp, ptrX, ptrY, sr, c2, trot);

            // A found pair replaces a pointed atom. With no atom, the pair result is taken even
            // when it is null.
            if (patom == null || patom != null && a2 != null) {
              patom = null;
              p2atoms = a2;
            }
          }
          if (patom == null && sel && !dragged) {
            // The center in g[0] is either a point or an atom, and g[1] must be a Double. An atom
            // center is kept in jointAtom; a point center clears it.
            Object[] g = calcRotGeom(selectionDoc);

            if (g != null && g.length == 2) {
              rotateZPhi = 0.0;
              if (g[0] instanceof DPoint3) {
                DPoint3 p = (DPoint3) g[0];
                rotO.x = p.x;
                rotO.y = p.y;
                rotO.z = p.z;
                jointAtom = null;
              } else if (g[0] instanceof MolAtom) {
                MolAtom p = (MolAtom) g[0];
                rotO.x = p.getX();
                rotO.y = p.getY();
                rotO.z = p.getZ();
                jointAtom = p;
              }

              double dx = ptrX - rotO.x;
              double dy = ptrY - rotO.y;
              double rsq = Math.sqrt(dx * dx + dy * dy);
              double Rsq = (Double) g[1];

              curfragR = Math.sqrt(Rsq);
              // Neither move nor rotate is offered while a text box is selected, because both
              // flags stay false from the reset above. Example with g[1] = 4: pointer distance 1.5
              // moves, 3 rotates, 5 does neither.
              if (getTheSelectedMTextBox() == null) {
                // inner area moves, outer ring rotates the selection
                canMovCurfrag = rsq < 0.5 * Rsq;
                canRotCurfrag = rsq < Rsq && !canMovCurfrag;
              }
              if (canRotCurfrag || canMovCurfrag) {
                pbond = null;
                p2atoms = null;
              }
            }
          }
        }

        MObject focus = document.getFocus();

        // Objects are pointable only when nothing has focus or the focused object is selected.
        if (sketchMode.canPointToMObject() && (focus == null || focus.isSelected())) {
          double[] dist = new double[1];

          // An object at distance exactly 0 is not pointed. A transformable point reference of the
          // object becomes the target, and the object is kept as its parent for highlighting.
          if ((pobj = findObjectAt(ptrX, ptrY, dist)) != null && dist[0] != 0.0) {
            MObject o = findPointAt(pobj, ptrX, ptrY);

            if (o != null && o.isTransformable()) {
              parent_pobj = pobj;
              pobj = o;
            }
            dirty = true;
          }
        }
        // S-groups aren't searched while the selection can be moved or rotated.
        if (sketchMode.canPointToSgroup() && !canRotCurfrag && !canMovCurfrag) {
          psgroup = findSgroupAt(ptrX, ptrY);
        }
      }
      // jointAtom survives only while rotating or in move mode 2.
      if (!canRotCurfrag && moveMode != 2) {
        jointAtom = null;
      }

      PointedObject po = null;

      // When several are found, the priority is atom, bond, atom pair, object, S-group.
      if (patom != null) {
        po = new AtomPO(patom);
      } else if (pbond != null) {
        po = new BondPO(pbond);
      } else if (p2atoms != null) {
        po = new AtomPairPO(p2atoms, sketchMode.getAtomPairLocationWeights());
      } else if (pobj != null) {
        po = createMObjectPO(pobj);
        document.highlight(pobj);
        if (parent_pobj != null) {
          // On a reaction arrow's midpoint the whole arrow is pointed rather than the point.
          if (isReactionArrowMidPoint(pobj)) {
            po = createMObjectPO(parent_pobj);
          }
          document.highlight(parent_pobj);
        }
      } else if (psgroup != null) {
        po = new SgroupPO(psgroup);
        if (isDataSgroupLabelPointed) {
          ((SgroupPO) po).isDataLabelPointed = true;
        }
      }

      // Dirty when the pointed object changes (compared by the identity of its contained object)
      // or the pointed S-group count changes. It is also dirty when any rotation or move state
      // saved at the start of this block differs.
      if (prevObject == null && po != null
          || prevObject != null && (po == null || prevObject.getContainedObject() != po.getContainedObject())
          || nPrevSgroups != pntSgroups.length || rc != canRotCurfrag || mc != canMovCurfrag
          || rf != rotateZPhi || rox != rotO.x || roy != rotO.y || roz != rotO.z || cfr != curfragR) {
        dirty = true;
      }
      setPointedObject(po);
      setPntbond(po != null && po instanceof BondPO ? pbond : null);
    }
    return dirty;
  }

  private MObjectPO createMObjectPO(MObject mo) {
    return new MObjectPO(mo);
  }

  /**
   * Sets a free atom map on the first atom of the piece, of its original
   * object and of the sketch mode's atom.
   */
  public void setFreePieceMap() {
    int map = findFreeAtomMap();
    // Needs piece and pieceOriginalObject with at least one atom each, and an AtomSM sketch mode,
    // or the cast fails.
    piece.getAtom(0).setAtomMap(map);
    pieceOriginalObject.getAtom(0).setAtomMap(map);
    ((AtomSM) sketchMode).getAtom().setAtomMap(map);
  }

  /**
   * Finds an unused atom map
   * @return next free atom map
   */
  public int findFreeAtomMap() {
    Molecule mol = getMol();
    MoleculeGraph umol = mol.getGraphUnion();

    // atomAtomMaps is reused as a count table and is reset on every call. Every atom map in the
    // molecule must be below its length, or the count throws. Slot 0 is skipped because 0 means no
    // map. Example: maps 0, 1, 1, 3 with length 5 give 2. When every slot from 1 to length-1 is
    // used, 0 is returned.
    for (int i = 0; i < atomAtomMaps.length; i++) {
      atomAtomMaps[i] = 0;
    }

    for (int i = 0; i < umol.getAtomCount(); i++) {
      MolAtom a = umol.getAtom(i);
      atomAtomMaps[a.getAtomMap()]++;
    }

    for (int i = 1; i < atomAtomMaps.length; i++) {
      if (atomAtomMaps[i] == 0) {
        return i;
      }
    }
    return 0;
  }

  public MTextBox getFocusedMTextBox() {
    MObject mo = document.getFocus();
    if (mo != null && mo instanceof MTextBox) {
      return (MTextBox) mo;
    }
    return null;
  }
  
  /**
   * Finds object nearest to the mouse.
   * @param x document coordinate system
   * @param y document coordinate system
   * @param dist will store the distance of the object found.
   * @return the object found, or null
   */
  public MObject findObjectAt(double x, double y, double[] dist) {
    MDocument doc = getDocument();
    MObject dragged = doc.getDraggedObject();
    MObject closest = null;
    MObject closestNonDragged = null;
    double dmin = Double.MAX_VALUE;
    double dminNonDragged = Double.MAX_VALUE;
    CTransform3D trot = painter.getRTransformRef();

    // Walks from the last object down; a strict comparison keeps the first one met, so later
    // objects win ties. A non-dragged object in reach is preferred over the dragged one. Even so,
    // dist reports the nearest of all objects, and Double.MAX_VALUE when none is in reach.
    for (int i = doc.getConnectedObjectCount() - 1; i >= 0; i--) {
      MObject o = doc.getConnectedObject(i);

      double d = o.distanceFrom(x, y, trot);

      if (d < dmin && d < stickdst * 1.54) {
        dmin = d;
        closest = o;
        if (doc.getDraggedObject() != o) {
          closestNonDragged = o;
        }
      }
      // check also if the pointer surrounding cuts any other
      // objects, to pick another object than the one dragged along
      if (dragged != null && o != dragged && ! dragged.isChildOf(o) && d < dminNonDragged
          && d < stickdst * 1.54) {
        dminNonDragged = d;
        closestNonDragged = o;
      }
    }
    if (dist != null) {
      dist[0] = dmin;
    }
    return closestNonDragged != null ? closestNonDragged : closest;
  }

  public MObject getContainerMObject(MObject o) {
    MDocument doc = getDocument();

    // The highest-indexed container wins; o itself is returned when it has none.
    for (int i = doc.getObjectCount() - 1; i >= 0; i--) {
      MObject p = doc.getObject(i);
      if (o.isChildOf(p)) {
        return p;
      }
    }
    return o;
  }

  /**
   * Ungroups the S-group of the specified atom if the smallest S-group
   * containing it is of type 1.
   * @return <code>true</code> if S-groups were ungrouped,
   * <code>false</code> otherwise.
   */
  public boolean ungroupSgroupOfAPO(MolAtom a, boolean ungroupMC) {
    CGraph parent = a.getParent();
    // Atoms whose parent isn't a Molecule are never ungrouped here.
    if (parent instanceof Molecule) {
      Molecule mol = (Molecule) parent;
      Sgroup sg = mol.findSmallestSgroupContaining(a);
      if (sg != null && sg.getType() == 1) {
        return ungroupSgroupOf(a, ungroupMC);
      }
    }
    return false;
  }

  /**
   * If ungroupMC parameter is true the multi-center Sgroup containing the
   * atom is ungrouped as well.
   * @return <code>true</code> if removable Sgroups were found,
   * <code>false</code> otherwise
   */
  public boolean ungroupSgroupOf(MolAtom a, boolean ungroupMC) {
    Molecule mol = getMol();

    Sgroup[] removableSgroups = MolJoin.getRemovableSgroups(a, mol);
    if (removableSgroups != null) {
      MolJoin.ungroupSgroupOf(mol, removableSgroups);
    }

    Sgroup sg = mol.findContainingMulticenterSgroup(a);
    if (sg != null && ungroupMC) {
      mol.ungroupSgroup(sg);
    }
    removeUngroupedSgroups();
    // The result reflects only the removable S-groups, not the multicenter one.
    return (removableSgroups != null);
  }

  public void ungroupSgroupOf(MolBond b) {
    MolJoin.ungroupSgroupOf(b, getMol());
    removeUngroupedSgroups();
  }

  private void removeUngroupedSgroups() {
    Molecule mol = getMol();
    PointedObject po = pntObject;

    // Drops pointed S-groups no longer in the molecule, keeping the order of the rest.
    if (po != null && po instanceof SgroupPO) {
      Sgroup sg = ((SgroupPO) po).getSgroup();
      if (mol.indexOf(sg) < 0) {
        pntObject = null;
      }
    }

    List<Sgroup> v = new ArrayList<>();

    for (int i = 0; i < pntSgroups.length; i++) {
      if (mol.indexOf(pntSgroups[i]) >= 0) {
        v.add(pntSgroups[i]);
      }
    }
    pntSgroups = new Sgroup[v.size()];
    v.toArray(pntSgroups);
  }

  /**
   * Finds the point reference of an object that is closest to the given
   * location, within the stick distance.
   * @param o the parent object of the point
   * @param x doc coords
   * @param y doc coords
   */
  MPoint findPointAt(MObject o, double x, double y) {
    // Squared distances avoid a square root. A strict comparison keeps the first of equally near
    // points.
    double dmaxsq = stickdst * 1.54;

    dmaxsq *= dmaxsq;

    MPoint q = null;
    CTransform3D trot = painter.getRTransformRef();

    for (int i = 0; i < o.getPointRefCount(); i++) {
      MPoint p = o.getPointRef(i, trot);
      DPoint3 pp = p.getLocation(trot);
      double dx = pp.x - x;
      double dy = pp.y - y;

      double dsq = dx * dx + dy * dy;
      if (dsq < dmaxsq) {
        q = p;
        dmaxsq = dsq;
      }
    }
    return q;
  }

  /**
   * Returns the pointed Sgroup, if any.
   * If there are more than 1 Sgroups pointed the one with the smallest area is returned
   * @param   x mouse x
   * @param   y mouse y
   */
  private Sgroup findSgroupAt(double x, double y) {
    isDataSgroupLabelPointed = false;
    Molecule mol = getMol();
    double smallestarea = Double.MAX_VALUE;
    Sgroup smallest = null;

    pntSgroupsV.clear();

    synchronized (mol.getLock()) {
      DPoint3 p = new DPoint3();
      CTransform3D trot = painter.getRTransformRef();

      for (int i = 0; i < mol.getSgroupCount(); i++) {
        Sgroup sg = mol.getSgroup(i);

        if (! sg.isVisible()) {
          continue;
        }
        // Superatom S-groups whose superatom is still in the molecule are skipped.
        if (sg instanceof SuperatomSgroup) {
          SuperatomSgroup supsg = (SuperatomSgroup) sg;

          if (mol.contains(supsg.getSuperAtom())) {
            continue;
          }
        }

        // Data Sgroup label checking
        if (sg instanceof DataSgroup) {
          DataSgroup dsg = (DataSgroup) sg;
          if (isInDataSgroupLabel(dsg, x, y)) {
            // A label hit sets the area to 0, so a later box hit can't replace it, though a later
            // label hit still does.
            smallestarea = 0.0;
            smallest = sg;
            pntSgroupsV.add(sg);
            isDataSgroupLabelPointed = true;
          }
        }

        double minxi = Double.MAX_VALUE;
        double minyi = Double.MAX_VALUE;
        double maxxi = -Double.MAX_VALUE;
        double maxyi = -Double.MAX_VALUE;

        for (int j = 0; j < sg.getAtomCount(); j++) {
          MolAtom a = sg.getAtom(j);

          a.getLocation(p);
          trot.transform(p);

          if (p.x < minxi) {
            minxi = p.x;
          }
          if (p.y < minyi) {
            minyi = p.y;
          }
          if (p.x > maxxi) {
            maxxi = p.x;
          }
          if (p.y > maxyi) {
            maxyi = p.y;
          }
        }

        // The box is padded by the pick radius on each side. Example: atoms from x 0 to 2 with
        // radius 1 give a box from -1 to 3. With no atoms, the bounds stay near ±Double.MAX_VALUE
        // and never contain the pointer.
        double d = stickdst * 1.54;

        minxi -= d;
        minyi -= d;
        maxxi += d;
        maxyi += d;

        if (x > minxi && x < maxxi && y > minyi && y < maxyi) {
          pntSgroupsV.add(sg);
          double area = (maxxi - minxi) * (maxyi - minyi);

          if (area < smallestarea) {
            smallestarea = area;
            smallest = sg;
          }
        }
      }

      pntSgroups = new Sgroup[pntSgroupsV.size()];
      pntSgroupsV.toArray(pntSgroups);
      Sgroup.sort(pntSgroups, 2);
    }
    return smallest;
  }

  /**
   * Checks if the mouse tip is within the area of a "dataSgroup" label
   * @param dsg the DataSgroup to be checked
   * @param x mouse x
   * @param y mouse y
   */
  public boolean isInDataSgroupLabel(DataSgroup dsg, double x, double y) {
    DPoint3 p = new DPoint3();
    boolean isInDsgLabel = false;
    Rectangle labelBounds = MolPainter.getDataLabelBounds(dsg, painter.getNormalFontMetrics());
    // A detached label is checked at its absolute position. An attached one is checked at every
    // atom, and any hit counts.
    if (dsg.isDataDetached()) {
      p = dsg.getAbsoluteXY();
      if(isInThisDataSgroupLabel(p, labelBounds, x, y)) {
        isInDsgLabel = true;
      }
    } else {
      // data is attached to atom set
      for (int j=0; j< dsg.getAtomCount(); j++) {
        MolAtom atom = dsg.getAtom(j);
        atom.getLocation(p);
        if(isInThisDataSgroupLabel(p, labelBounds, x, y)) {
          isInDsgLabel = true;
        }
      }
    }
    return isInDsgLabel;
  }

  private boolean isInThisDataSgroupLabel(DPoint3 p, 
          Rectangle labelBounds, double x, double y) {
    CTransform3D trot = painter.getRTransformRef();
    // p is transformed in place. Label bounds are divided by getScale()/1.54 to reach view units,
    // and y is subtracted because the label y axis runs opposite to the view's. Example: scale
    // 15.4 gives divisor 10, so x 5 with width 20 covers p.x+0.5 to p.x+2.5.
    trot.transform(p);
    double scale = painter.getScale()/1.54;
    DPoint3 p1 = new DPoint3(p.x+labelBounds.x/scale,
            p.y-labelBounds.y/scale, 0);
    double p2x = p.x+(labelBounds.x+labelBounds.width)/scale;
    double p2y = p.y-(labelBounds.y+labelBounds.height)/scale;
    DPoint3 p2 = new DPoint3(p2x, p2y, 0);
    boolean insideLabel = (p1.x<x && x<p2.x) && (p2.y<y && y<p1.y);
    return insideLabel;
  }


  /**
   * Replaces a bond with a newly created one with the same end points,
   * but with the given flags.
   * @param oldb  the bond to replace
   * @param flags the bond flags
   * @return the new created bond
   */
  public MolBond setBondFlags(MolBond oldb, int flags) {
    MolAtom a1 = oldb.getAtom1();
    MolAtom a2 = oldb.getAtom2();
    // The new bond replaces the old one in both the molecule and the selection, so the selection
    // never holds the removed bond.
    MolBond b = new MolBond(a1, a2, flags);

    Molecule mol = getMol();
    SelectionMolecule sel = getSelectionMolecule();

    mol.replaceEdge(oldb, b);
    sel.replaceEdge(oldb, b);
    return b;
  }

  /**
   * Moves a2 to distance l from a1 in direction phi, measured in the
   * rotated view.
   */
  private void regularize(MolAtom a1, MolAtom a2, double l, double phi) {
    DPoint3 pa1 = a1.getLocation();
    painter.getRTransformRef().transform(pa1);
    // a2 is placed in the rotated view, then mapped back with the inverse transform, keeping a1's
    // view z. Example: l 1.5 and phi π/2 put a2 1.5 above a1 in the view.
    DPoint3 pa2 = new DPoint3(pa1.x + l * Math.cos(phi), pa1.y + l * Math.sin(phi), pa1.z);
    painter.getInvRTransformRef().transform(pa2);
    a2.setLocation(pa2);
  }
}
