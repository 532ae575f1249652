/*
 * Renders a macromolecule by splitting it into per-part visualizers (polymer chains, ligands,
 * water, ions) kept in one list, then passing drawing, visibility, selection and draw-property
 * changes on to every entry of that list. The constructor builds the list and both colour
 * palettes, then the bounding box. OpenGL setup of the parts waits until the first draw after
 * setGL has supplied a context. A part's position in the list is the shared key: it is the GL
 * selection name, the part id inside ComponentElement and the part index inside UOID. Picking
 * pushes that index as a name, and touchObject reads it back to find the atom.
 */
package beldetia.marvin.space;

import beldetia.marvin.space.util.Palette;
import beldetia.marvin.util.GeomCalc;
import beldetia.struc.MacroMolecule;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeIterators;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;

import javax.media.opengl.GL;
import javax.media.opengl.glu.GLU;

public class MacroMoleculeComponent extends GraphicComponent {

	// for selection :
	protected static final int COMPONENT_TYPE_ATOM = 2;
	protected static final int COMPONENT_TYPE_BOND = 3;
	protected static final int COMPONENT_TYPE_MOLECULE = 4;
	protected static final int COMPONENT_TYPE_RESIDUE = 5;

	/**
	 * Set only by a successful initDraw from draw; if initDraw fails it stays false, so the next
	 * draw tries again.
	 */
	protected boolean initialised = false; // this is necessary for lazy
											// OpenGL initialization.
	private MacroMolecule macroMolecule = null;

	// components are : Ligands, polymer chains and other hetero compounds.
	// all these componets can be treated as molecules
	// except amino acid chains; these can be less than molecules.
	private ArrayList components = null;

	public static final int RAINBOW_MODE = 11;
	public static final int B_FACTOR_MODE = 12;

	/**
	 * Colour stops from blue to red, loaded into rainbowPalette by initComponents.
	 */
	private static byte rainbow[][] = { Colors.blue, Colors.cyan, Colors.green,
			Colors.yellow, Colors.red };

	/**
	 * Shared by every protein chain's visualizer; its maximum becomes the total C-alpha count, so
	 * colour positions run on from one chain to the next.
	 */
	Palette rainbowPalette = new Palette(0d, 1d);
	/**
	 * Its range becomes the smallest and largest B-factor found over all polymer atoms.
	 */
	Palette bfactorPalette = new Palette(0d, 1d);

	/**
	 * Optional; while null, initDraw reports no progress.
	 */
	ProgressBarInterface progressBar = null;

	/**
	 * Leaves macroMolecule and components unset; draw returns at once while macroMolecule is null.
	 */
	protected MacroMoleculeComponent() {
		super();
	}

	public MacroMoleculeComponent(MacroMolecule mol) {
		super();
		this.macroMolecule = mol;
		// Must run before setBoundingBox, because the box is built from the visualizers this call
		// creates.
		initComponents();

		setBoundingBox();

		String name = mol.getName();
		if (name == null || name.length() == 0)
			name = "Unknown";
		setName(name);
	}

	/**
	 * Passes the removal on to each part after the superclass handles it.
	 */
	public void onRemoveGraphicComponent() {
		super.onRemoveGraphicComponent();
		for (int i = 0; i < components.size(); ++i) {
			((MoleculeVisualizer) components.get(i)).onRemove();
		}
	}

	public void setProgressBar(ProgressBarInterface pb) {
		progressBar = pb;
	}

	public Molecule getMolecule() {
		// A new Molecule is built and filled by toMolecule on every call.
		Molecule mol = new Molecule();
		macroMolecule.toMolecule(mol);
		return mol;
	}

	public MacroMolecule getMacroMolecule() {
		return macroMolecule;
	}

	public void draw() {
		// Nothing can be drawn without a GL context from setGL or without a molecule.
		if (gl == null || macroMolecule == null) {
			return;
		}

		if (!initialised) {
			// The first draw that has a context sets up all parts; a false result leaves the flag
			// clear so the next draw tries again.
			initialised = initDraw();
		}

		for (int i = 0; i < components.size(); ++i) {
			((MoleculeVisualizer) components.get(i)).draw();
		}

	}

	public boolean has2DPart() {
		return false;
	}

	public void draw2DPart() {
		;
	}

	public boolean hasTransparentPart() {
		// Always true; drawTransparentPart asks each part itself and skips parts without one.
		return true;
	}

	public void drawTransparentPart() {
		for (int i = 0; i < components.size(); ++i) {
			MoleculeVisualizer mv = (MoleculeVisualizer) components.get(i);
			if (mv.hasTransparentPart()) {
				mv.drawTransparentPart();
			}
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////
	// initialising :

	private void initComponents() {
		// Walks the macromolecule's components in iterator order; polymers become
		// PolymerVisualizers, and hetero parts are tested as ligand, then water, then ion. A
		// hetero part that is none of these gets no visualizer.
		components = new ArrayList();
		int chn = 0;
		int calphaIndex = 0;
		// Start values that the first comparisons replace; for example, B-factors of 12.5 and 40
		// give a range of 12.5 to 40. With no polymer atoms the range stays 100 to 0.
		float minB = 100f;
		float maxB = 0f;
		MacroMolecule.ComponentIterator ci = macroMolecule.getIterator();
		while (ci.hasNext()) {
			MacroMolecule.Component c = ci.next();
			if (c instanceof MacroMolecule.Polymer) {
				MoleculeIterators.AtomPropertyInterface props = c
						.getAtomProperty();
				MoleculeIterators.AtomIteratorInterface ai = c
						.getAtomIterator(true);
				// Resets before the scan; each pass reads the current atom, then advances.
				ai.reset();
				while (ai.hasNext()) {
					float bf = props.getBFactor(ai.current());
					if (maxB < bf)
						maxB = bf;
					if (minB > bf)
						minB = bf;
					ai.next();
				}
				PolymerVisualizer pv = new PolymerVisualizer(
						(MacroMolecule.Polymer) c, this);
				// Chains are numbered 0, 1, 2 … in the order the polymers appear.
				pv.setChainNumber(chn++);
				pv.setBFactorPalette(bfactorPalette);
				// Only proteins with at least two C-alpha atoms get the rainbow, starting at
				// offset calphaIndex. For example, chains with 120 and 80 C-alphas get offsets 0
				// and 120, and the palette maximum becomes 200.
				if (c instanceof MacroMolecule.Protein
						&& ((MacroMolecule.Protein) c).getCAlphaAtomIterator()
								.getCount() > 1) {
					pv.setRainbowPalette(calphaIndex, rainbowPalette);
					calphaIndex += ((MacroMolecule.Protein) c)
							.getCAlphaAtomIterator().getCount();
				}
				components.add(pv);
			} else if (c instanceof MacroMolecule.HeteroComponent) {
				MacroMolecule.HeteroComponent hc = (MacroMolecule.HeteroComponent) c;
				if (hc.isLigand()) {
					components.add(new MoleculeComponent(hc, this));
				} else if (hc instanceof MacroMolecule.Water) {
					components.add(new WaterVisualizer(hc, this));
				} else if (hc.isIon()) {
					components.add(new IonVisualizer(hc, this));
				}
			}
		}

		// Applies the stored draw properties from the superclass to the new visualizers. This runs
		// before the palettes are filled, but the visualizers already hold the palette objects
		// that are filled below.
		Enumeration esp = drawProperties.propertyNames();
		while (esp.hasMoreElements()) {
			String key = (String) esp.nextElement();
			setVisualizerProperty(key, drawProperties.getProperty(key));
		}

		// setting rainbow palette
		rainbowPalette.clear();
		// Cleared first so that the colour stops are loaded only once.
		rainbowPalette.putColors(rainbow);
		rainbowPalette.setMax(calphaIndex);

		// setting bfactor palette
		bfactorPalette.clear();
		// Four stops, without the red used by the rainbow.
		bfactorPalette.putColors(new byte[][] { Colors.blue, Colors.cyan,
				Colors.green, Colors.yellow });
		bfactorPalette.setMin(minB);
		bfactorPalette.setMax(maxB);

	}

	public Palette getRainbowPalette() {
		return rainbowPalette;
	}

	public Palette getBFactorPalette() {
		return bfactorPalette;
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////
	// iterator-related methods :

	public Iterator getComponentIterator() {
		// Iterates over the live list, not over a copy.
		return components.iterator();
	}

	public ArrayList getComponents() {
		// Returns the list object itself, so changes made through it change this component's
		// parts.
		return components;
	}

	public MoleculeVisualizer getComponent(int cIdx) {
		// cIdx is the list position also used as the GL name and as the ComponentElement part id.
		return (MoleculeVisualizer) components.get(cIdx);
	}

	public void setGL(GL gl, GLU glu) {
		// Stored here for this component's own drawing, then passed to every part so that all of
		// them draw into the same context.
		this.gl = gl;
		this.glu = glu;
		for (int i = 0; i < components.size(); ++i) {
			((MoleculeVisualizer) components.get(i)).setGL(gl, glu);
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////
	// bounding box

	void setBoundingBox() {
		// Padding added on each side; for example, atoms spanning x from 0 to 10 give a box from
		// -2 to 12.
		float e = 2.0f;
		boundingBox.clear();
		for (int i = 0; i < components.size(); ++i) {
			// Only visible parts that also implement MoleculeInterface add their atoms.
			if (((MoleculeVisualizer) components.get(i)).isVisible()) {
				if (components.get(i) instanceof MoleculeIterators.MoleculeInterface) {
					setBoundingBox(((MoleculeVisualizer) components.get(i)),
							(MoleculeIterators.MoleculeInterface) components
									.get(i));
				}
			}
		}
		// The padding is applied once, after every qualifying atom has been added.
		boundingBox
				.setMin(boundingBox.minx() - e, boundingBox.miny() - e,
						boundingBox.minz() - e);
		boundingBox
				.setMax(boundingBox.maxx() + e, boundingBox.maxy() + e,
						boundingBox.maxz() + e);
		boundingBox.ready();
	}

	private void setBoundingBox(MoleculeVisualizer mv,
			MoleculeIterators.MoleculeInterface c) {
		MoleculeIterators.AtomIteratorInterface ai = c.getAtomIterator(true);
		for (ai.reset(); ai.hasNext(); ai.next()) {
			// Faded atoms are left out, so they do not widen the box even though they are still
			// shown.
			if (mv.isAtomVisible(ai.current()) && !mv.isAtomFaded(ai.current())) {
				boundingBox.setWithCondition(ai.getX(), ai.getY(), ai.getZ());
			}
		}
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////////
	// init components drawing ...

	private boolean initDraw() {

		try {
			// The bar is optional; every use is guarded against null.
			if (progressBar != null) {
				progressBar.setMessage("Initialize Component Rendering...");
				progressBar.setProgress(0);
				progressBar.start();
			}

			float step = components.size() / 100f;
			int si = 0;

			for (int i = 0; i < components.size(); ++i, ++si) {
				((MoleculeVisualizer) components.get(i)).initDraw();
				if (progressBar != null) {
					progressBar.setProgress((int) (si * step));
				}
			}

			if (progressBar != null) {
				progressBar.stop();
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (progressBar != null) {
				progressBar.stop();
			}
			return false;
		}

		return true;
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////////
	// selection ...

	protected void drawSelection(int mode) {
		// Selection drawing covers atoms only.
		drawAtomSelection(mode);
	}

	private void drawAtomSelection(int mode) {
		// Lighting and culling are off while the selection is drawn in plain white; both are
		// switched back on after the loop.
		gl.glDisable(GL.GL_LIGHTING);
		gl.glDisable(GL.GL_CULL_FACE);
		gl.glColor3d(1, 1, 1);

		for (int i = 0; i < components.size(); ++i) {
			MoleculeVisualizer c = (MoleculeVisualizer) components.get(i);
			if (c.isVisible()) {
				if (mode == GL.GL_SELECT) {
					// Pushes the part's list index as a GL name; touchObject reads it as cIdx and
					// expects the part to add the atom index as the next name.
					gl.glPushName(i);
				}
				c.drawAtomSelection(mode);
				if (mode == GL.GL_SELECT) {
					gl.glPopName();
				}
			}
		}
		gl.glEnable(GL.GL_CULL_FACE);
		gl.glEnable(GL.GL_LIGHTING);
	}

	public void getCoordinates(ComponentElement tmpCE, float[] c) {

		// A whole-component element resolves to the centre of the padded bounding box.
		if (tmpCE.getElementType() == COMPONENT_TYPE_ENTIRE && boundingBox != null) {
			float[] bc = boundingBox.getBoundingCenter();
			c[0] = bc[0];
			c[1] = bc[1];
			c[2] = bc[2];
			return;
		}

		// Any other element type uses its part id as an index into components.
		MoleculeVisualizer mmv = (MoleculeVisualizer) components.get(tmpCE
				.getComponentPartId());
		if (tmpCE.getElementType() == COMPONENT_TYPE_MOLECULE) {
			float[] cbc = mmv.getBoundingBox().getBoundingCenter();
			c[0] = cbc[0];
			c[1] = cbc[1];
			c[2] = cbc[2];
			return;
		}
		// Atom coordinates come from parts that implement MoleculeInterface; for other parts c is
		// left unchanged.
		if (tmpCE.getElementType() == COMPONENT_TYPE_ATOM
				&& mmv instanceof MoleculeIterators.MoleculeInterface) {
			c[0] = ((MoleculeIterators.MoleculeInterface) mmv)
					.getAtomProperty().getX(tmpCE.getElementIndex());
			c[1] = ((MoleculeIterators.MoleculeInterface) mmv)
					.getAtomProperty().getY(tmpCE.getElementIndex());
			c[2] = ((MoleculeIterators.MoleculeInterface) mmv)
					.getAtomProperty().getZ(tmpCE.getElementIndex());
		}
	}

	public ComponentElement getComponentElement() {
		// When inactive, the first selected part becomes a molecule-type element; if no part is
		// selected, the previous pickedItem is returned unchanged.
		if (!active) { // setting molecules
			for (int i = 0; i < components.size(); ++i) {
				if (((MoleculeVisualizer) components.get(i)).isSelected()) {
					pickedItem = new ComponentElement(this, i,
							COMPONENT_TYPE_MOLECULE, 0);
					break;
				}
			}
		} else { // setting this (entire MacroMolecule)
			pickedItem = new ComponentElement(this, 1, 0);
		}
		return pickedItem;
	}

	public ComponentElement getComponentElement(MoleculeVisualizer mv) {
		// Matches by identity, so only the exact visualizer object is found; returns null if it is
		// not in the list.
		for (int i = 0; i < components.size(); ++i) {
			if (components.get(i) == mv) {
				return new ComponentElement(this, i, COMPONENT_TYPE_MOLECULE,
						0);
			}
		}
		return null;
	}

	public UOID getUsableObjectId(MoleculeVisualizer mv) {
		for (int i = 0; i < components.size(); ++i) {
			if (components.get(i) == mv) {
				// Keeps this component's cell and component index and adds the part's list
				// position as the part index.
				return new UOID(uoid.getCellIndex(), uoid.getComponentIndex(),
						i);
			}
		}
		return null;
	}

	public UsableObject getUsableObject(UOID uoid) {
		// A part index of -1 addresses the whole macromolecule rather than one of its parts.
		if (uoid.getComponentPartIndex() == -1) {
			return this;
		}
		return (UsableObject) components.get(uoid.getComponentPartIndex());
	}

	public String getDescription(ComponentElement tmpCE) {
		// The whole component is described by its name; a part delegates to its visualizer.
		if (tmpCE.getElementType() == COMPONENT_TYPE_ENTIRE) {
			return name;
		}
		MoleculeVisualizer mmv = (MoleculeVisualizer) components.get(tmpCE
				.getComponentPartId());
		return mmv.getDescription(tmpCE);
	}

	public ComponentElement[] getLabelInformation(String format) {
		// Joins the labels of all parts in list order.
		ArrayList ce = new ArrayList();
		for (int i = 0; i < components.size(); ++i) {
			ComponentElement[] cei = ((MoleculeVisualizer) components.get(i))
					.getLabelInformation(format);
			ce.addAll(Arrays.asList(cei));
		}
		return (ComponentElement[]) ce.toArray(new ComponentElement[0]);
	}

	public boolean isVisible() {
		// True if any part is visible, whatever this component's own visible flag holds.
		for (int i = 0; i < components.size(); ++i) {
			if (((MoleculeVisualizer) components.get(i)).isVisible()) {
				return true;
			}
		}
		return false;
	}

	public boolean isVisible(ComponentElement tmpCE) {
		// Part elements ask their part; whole-component elements read this component's own flag.
		if (tmpCE.isComponentPart()) {
			return getComponent(tmpCE.getComponentPartId()).isVisible();
		} else {
			return visible;
		}
	}

	public void setVisible(boolean tmpBoolean) {
		// The bounding box is rebuilt afterwards because it counts only visible atoms; the hide,
		// fade and show methods below rebuild it for the same reason.
		super.setVisible(tmpBoolean);
		for (int i = 0; i < components.size(); ++i) {
			((MoleculeVisualizer) components.get(i)).setVisible(tmpBoolean);
		}
		setBoundingBox();
	}

	/**
	 * Tells every part to show faded atoms again, so they count in the rebuilt bounding box.
	 */
	public void showFaded() {
		for (int i = 0; i < components.size(); ++i) {
			((MoleculeVisualizer) components.get(i)).showFaded();
		}
		setBoundingBox();
	}

	public void hideSelected() {
		for (int i = 0; i < components.size(); ++i) {
			((MoleculeVisualizer) components.get(i)).hideSelected();
		}
		setBoundingBox();
	}

	public void hideUnselected() {
		for (int i = 0; i < components.size(); ++i) {
			((MoleculeVisualizer) components.get(i)).hideUnselected();
		}
		setBoundingBox();
	}

	public void fadeSelected() {
		for (int i = 0; i < components.size(); ++i) {
			((MoleculeVisualizer) components.get(i)).fadeSelected();
		}
		setBoundingBox();
	}

	public void fadeUnselected() {
		for (int i = 0; i < components.size(); ++i) {
			((MoleculeVisualizer) components.get(i)).fadeUnselected();
		}
		setBoundingBox();
	}

	public void exclusiveSelection() {
		// Clears every selection, then selects only the picked atom; a non-atom pick just clears
		// the selection. In every case pickedItem is used up.
		if (pickedItem == null) {
			return;
		}
		unSelect();

		if (pickedItem.getElementType() == COMPONENT_TYPE_ATOM) {
			MoleculeVisualizer mmv = (MoleculeVisualizer) components.get(pickedItem
					.getComponentPartId());
			if (mmv instanceof MoleculeIterators.MoleculeInterface) {
				mmv.selectAtom(pickedItem.getElementIndex());
			}
		}
		pickedItem = null;
	}

	public void extendSelection() {
		if (pickedItem == null) {
			return;
		}
		// If the pick is already selected, the method returns early and keeps pickedItem.
		if (isSelected(pickedItem)) {
			return;
		}

		if (pickedItem.getElementType() == COMPONENT_TYPE_ATOM) {
			MoleculeVisualizer mmv = (MoleculeVisualizer) components.get(pickedItem
					.getComponentPartId());
			if (mmv instanceof MoleculeIterators.MoleculeInterface) {
				mmv.selectAtom(pickedItem.getElementIndex());
			}
		}
		pickedItem = null;
	}

	public void invertSelection() {
		if (pickedItem == null) {
			return;
		}

		// Toggles only the picked atom; other selections stay as they are.
		if (pickedItem.getElementType() == COMPONENT_TYPE_ATOM) {
			MoleculeVisualizer mmv = (MoleculeVisualizer) components.get(pickedItem
					.getComponentPartId());
			if (mmv instanceof MoleculeIterators.MoleculeInterface) {
				int i = pickedItem.getElementIndex();
				if (mmv.isSelectedAtom(i)) {
					mmv.unSelectAtom(i);
				} else {
					mmv.selectAtom(i);
				}
			}
		}
		pickedItem = null;
	}

	public void select() {
		// Selects the whole component, then every part that implements MoleculeInterface.
		super.select();
		for (int c = 0; c < components.size(); ++c) {
			MoleculeVisualizer mmv = (MoleculeVisualizer) components.get(c);
			if (mmv instanceof MoleculeIterators.MoleculeInterface) {
				mmv.select();
			}
		}
	}

	public void unSelect() {
		// Same order and filter as select, but clearing the selection.
		super.unSelect();
		for (int c = 0; c < components.size(); ++c) {
			MoleculeVisualizer mmv = (MoleculeVisualizer) components.get(c);
			if (mmv instanceof MoleculeIterators.MoleculeInterface) {
				mmv.unSelect();
			}
		}
	}

	// by mouse group (area) selection
	public void selectComponentElementsInside(BoundingBox bb) {
		// Each part that implements MoleculeInterface selects its own elements inside the box.
		for (int c = 0; c < components.size(); ++c) {
			MoleculeVisualizer mmv = (MoleculeVisualizer) components.get(c);
			if (mmv instanceof MoleculeIterators.MoleculeInterface) {
				mmv.selectComponentElementsInside(bb);
			}
		}
	}

	public boolean hasSelectedElements() {
		// Counts only parts that implement MoleculeInterface; the first one with a selected atom
		// ends the search.
		for (int c = 0; c < components.size(); ++c) {
			MoleculeVisualizer mmv = (MoleculeVisualizer) components.get(c);
			if (mmv instanceof MoleculeIterators.MoleculeInterface
					&& mmv.selectedAtomCount() > 0) {
				return true;
			}
		}
		return false;
	}

	protected double touchObject(int hits) {
		// Reads OpenGL selection hit records (name count, minimum depth, maximum depth, names). It
		// takes each record as holding exactly two names, part index and atom index, so offset
		// moves five slots per hit. Returns the nearest eye-space z, or -1 when no hit falls on a
		// part that implements MoleculeInterface.
		int offset = 0;
		pickedItem = null;

		float[] modelview = new float[16];
		gl.glGetFloatv(GL.GL_MODELVIEW_MATRIX, modelview, 0);

		double[] maxZ = new double[1];
		maxZ[0] = -1d;

		for (int i = 0; i < hits; ++i) {

			// The name count is skipped; the layout of two names per record is taken as given.
			selectBuf.get(offset);
			offset++;
			float z1 = selectBuf.get(offset)
					/ (float) Integer.MAX_VALUE;
			offset++;
			float z2 = selectBuf.get(offset)
					/ (float) Integer.MAX_VALUE;
			offset++;
			int cIdx = selectBuf.get(offset);
			offset++;

			// offset now points at the atom-index name; the increment after this call steps past
			// it.
			processAtomHit(cIdx, offset, maxZ, modelview);
			offset++;
		}

		if (pickedItem != null) {
		}

		return maxZ[0];
	}

	private void processAtomHit(int cIdx, int offset, double[] maxZ,
			float[] modelview) {
		// Hits on parts that do not implement MoleculeInterface are ignored.
		MoleculeVisualizer c = (MoleculeVisualizer) components.get(cIdx);
		if (!(c instanceof MoleculeIterators.MoleculeInterface)) {
			return;
		}
		float x = ((MoleculeIterators.MoleculeInterface) c).getAtomProperty()
				.getX(selectBuf.get(offset));
		float y = ((MoleculeIterators.MoleculeInterface) c).getAtomProperty()
				.getY(selectBuf.get(offset));
		float z = ((MoleculeIterators.MoleculeInterface) c).getAtomProperty()
				.getZ(selectBuf.get(offset));

		// Moves the atom into eye space with the modelview matrix; in OpenGL eye space a larger z
		// is nearer the viewer, so the largest z wins.
		int vector = GeomCalc.newVector(x, y, z);
		GeomCalc.multVectorWithMatrix(vector, modelview);

		// -1 marks that no hit has been taken yet, so the first qualifying atom is always kept.
		if (maxZ[0] == -1d) {
			maxZ[0] = GeomCalc.getZ(vector);
			pickedItem = new ComponentElement(this, cIdx,
					COMPONENT_TYPE_ATOM, selectBuf.get(offset));
		} else {
			if (GeomCalc.getZ(vector) > maxZ[0]) {
				maxZ[0] = GeomCalc.getZ(vector);
				pickedItem = new ComponentElement(this, cIdx,
						COMPONENT_TYPE_ATOM, selectBuf.get(offset));
			}
		}
		
		// Releases the vector handle taken by newVector above.
		GeomCalc.deleteVector(vector);
	}

	// ///////////////////////////////////////////////////////////////

	public boolean isControllable(String controller) {
		// The first MoleculeComponent part that accepts the controller becomes the picked item.
		for (int c = 0; c < components.size(); ++c) {
			MoleculeVisualizer mv = (MoleculeVisualizer) components.get(c);
			if (mv instanceof MoleculeComponent) {
				if (((MoleculeComponent) mv).isControllable(controller)) {
					pickedItem = new ComponentElement(this, c, 1, 0);
					return true;
				}
			}
		}
		return false;
	}

	public void translate(float[] vector) {
		// Only the first selected MoleculeComponent is moved; one change notice is sent and the
		// loop ends.
		for (int c = 0; c < components.size(); ++c) {
			MoleculeVisualizer mv = (MoleculeVisualizer) components.get(c);
			if (mv instanceof MoleculeComponent && mv.isSelected()) {
				((MoleculeComponent) mv).translate(vector);
				notifyCoordinateChange();
				break;
			}
		}
	}

	public void rotate(float[] vector, float[] center) {
		// Same first-selected rule as translate, with rotation about the given centre.
		for (int c = 0; c < components.size(); ++c) {
			MoleculeVisualizer mv = (MoleculeVisualizer) components.get(c);
			if (mv instanceof MoleculeComponent && mv.isSelected()) {
				((MoleculeComponent) mv).rotate(vector, center);
				notifyCoordinateChange();
				break;
			}
		}
	}

	private void setVisualizerProperty(String name, String value) {
		// Sends the property to every part, whatever its type.
		for (int i = 0; i < components.size(); ++i) {
			((MoleculeVisualizer) components.get(i)).setDrawProperty(name,
					value);
		}
	}

	private void setVisualizerProperty(String name, String value,
			Class visualizerClass) {
		for (int i = 0; i < components.size(); ++i) {
			// Exact class match, so subclasses of visualizerClass do not receive the property.
			if (components.get(i).getClass() == visualizerClass) {
				((MoleculeVisualizer) components.get(i)).setDrawProperty(name,
						value);
			}
		}
	}

	private void setVisualizerProperty(String name, String value,
			MoleculeVisualizer mmv) {
		mmv.setDrawProperty(name, value);
	}

	public void setDrawProperty(String name, String value) {
		// Stores the property first, then routes it by name. General keys go to all parts and
		// prefixed keys only to parts of the matching class; for example, "Ligand.DrawType"
		// reaches only MoleculeComponent parts. An unrecognised name is stored but sent to no
		// part.
		storeDrawProperty(name, value);

		if (name.equals("DrawType")) {
			setVisualizerProperty(name, value);
		} else if (name.equals("ColorType")) {
			setVisualizerProperty(name, value);
		} else if (name.equals("Quality")) {
			setVisualizerProperty(name, value);
		} else if (name.equals("CarbonColorStyle")) {
			setVisualizerProperty(name, value);
		} else if (name.equals("ResidueColors")) {
			setVisualizerProperty(name, value, PolymerVisualizer.class);
		} else if (name.startsWith("Colors.")) {
			setVisualizerProperty(name, value);
		} else if (name.startsWith("MacroMolecule.")) {
			setVisualizerProperty(name, value, PolymerVisualizer.class);
		} else if (name.startsWith("Ligand.")) {
			setVisualizerProperty(name, value, MoleculeComponent.class);
		} else if (name.startsWith("Water.")) {
			setVisualizerProperty(name, value, WaterVisualizer.class);
		} else if (name.startsWith("Ion.")) {
			setVisualizerProperty(name, value, IonVisualizer.class);
		}
	}

	public void setDrawProperty(String name, String value,
			MoleculeVisualizer mmv) {

		// Matches by suffix, so prefixed names such as "Water.DrawType" also apply; unlike the
		// other overload, nothing is stored.
		if (name.endsWith("DrawType")) {
			setVisualizerProperty(name, value, mmv);
		} else if (name.endsWith("ColorType")) {
			setVisualizerProperty(name, value, mmv);
		} else if (name.equals("Quality")) {
			setVisualizerProperty(name, value, mmv);
		}
	}

	/**
	 * Every entry in components is cast to this interface, so each visualizer must implement it.
	 */
	public interface MoleculeVisualizer {

		public MacroMoleculeComponent getMacroMoleculeComponent();

		public void onRemove();

		public String getName();

		public void initDraw();

		public boolean hasTransparentPart();

		public void drawTransparentPart();

		public void draw();

		public void selectAtom(int i);

		public void unSelectAtom(int i);

		public boolean isSelectedAtom(int i);

		public int selectedAtomCount();

		public String getDescription(ComponentElement tmpCE);

		public ComponentElement[] getLabelInformation(String format);

		public boolean isSelected();

		public void select();

		public void unSelect();

		public void selectComponentElementsInside(BoundingBox bb);

		public void drawAtomSelection(int mode);

		public void setGL(GL gl, GLU glu);

		public boolean isVisible();

		public void setVisible(boolean tmpBoolean);

		public boolean isAtomVisible(int i);

		public boolean isAtomFaded(int i);

		public int getVisibleAtomCount();

		public void showFaded();

		public void hideSelected();

		public void hideUnselected();

		public void fadeSelected();

		public void fadeUnselected();

		public boolean isHighlighted();

		public void setHighlighted(boolean highlighted);

		public Color getColor();

		public int getColorType();

		public BoundingBox getBoundingBox();

		public String getDrawProperty(String name);

		public void setDrawProperty(String name, String value);

	}

}
