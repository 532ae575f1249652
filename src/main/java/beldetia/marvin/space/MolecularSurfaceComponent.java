package beldetia.marvin.space;

import beldetia.marvin.modules.mprop.VolumetricData;
import beldetia.marvin.space.grid.AtomGrid;
import beldetia.marvin.space.grid.AtomTypeColorGrid;
import beldetia.marvin.space.grid.ElectrostaticPotentialGrid;
import beldetia.marvin.space.grid.Grid;
import beldetia.marvin.space.grid.MarchingCubes;
import beldetia.marvin.space.util.Palette;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.ColorPaletteUtil;
import beldetia.struc.MoleculeIterators;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Iterator;

import javax.media.opengl.GL;
import javax.media.opengl.glu.GLU;

/**
 * Molecular surface representation and utilities  for molecular surface.
 */
public class MolecularSurfaceComponent
    extends GraphicComponent
    implements CallbackIface,
               UsableObject {

	// types of surfaces allowed
	/**
	 * Van der Waals surface.
	 */
	public static final int SURFACE_TYPE_VDW = 1;
	/**
	 * Connolly surface.
	 */
	public static final int SURFACE_TYPE_CONNOLLY = 2;
	/**
	 * Solvent accessible surface.
	 */
	public static final int SURFACE_TYPE_SAS = 3;
	/**
	 * Blobby surface.
	 */
	public static final int SURFACE_TYPE_BLOBBY = 4;
	/**
	 * Gaussian surface.
	 */
	public static final int SURFACE_TYPE_GAUSSIAN = 5;
	/**
	 * Precision corresponding to high rendering quality.
	 */
	protected static final float[] highPrecisions = {0.25f, 0.35f, 0.45f, 0.6f, 0.7f, 0.8f, 1.0f };
	/**
	 * Precision corresponding to medium rendering quality.
	 */
	protected static final float[] mediumPrecisions = {0.35f, 0.45f, 0.55f, 0.7f, 0.8f, 0.9f, 1.2f };
	/**
	 * Precision corresponding to low rendering quality.
	 */
	protected static final float[] lowPrecisions = {0.45f, 0.55f, 0.65f, 0.8f, 0.9f, 1.0f, 1.4f };
	/**
	 * Thresholds of precisions for automatic determining of precision.
	 */
	protected static final int[] precisionThresholds = {500, 1000, 2500, 5000, 10000, 20000 };
	/**
	 * Default surface smoothness factor.
	 */
	protected static final int SURFACE_SMOOTHNESS = 2;
	/**
	 * Whether surface simplification is enabled by default.
	 */
	protected static final boolean SURFACE_SIMPLIFICATION_ENABLED = false;
	/**
	 * Automatic resolution enabled by default.
	 */
	protected static final boolean AUTO_RESOLUTION_ENABLED = true;
	/**
	 * Default grid resolution in Angstrom.
	 */
	public static final float DEFAULT_RESOLUTION = 0.55f;
	/**
	 * Probe radius in Angstrom.
	 */
	public static final float DEFAULT_PROBE_RADIUS = 1.4f;
	/**
	 * Surface threshold value.
	 */
	public static final float DEFAULT_ISOVALUE = 0.018f;
	/**
	 * Constant surface coloring.
	 */
	public static final int SURFACE_COLOR_TYPE_CONSTANT = 1;
	/**
	 * Atom type based surface coloring.
	 */
	public static final int SURFACE_COLOR_TYPE_ATOMTYPE = 2;
	/**
	 * Residue based surface coloring.
	 */
	public static final int SURFACE_COLOR_TYPE_RESIDUE = 3;
	/**
	 * Chain based surface coloring.
	 */
	public static final int SURFACE_COLOR_TYPE_CHAIN = 4;
	/**
	 * Electrostatic potential based surface coloring.
	 */
	public static final int SURFACE_COLOR_TYPE_EP = 5;
	/**
	 * Secondary structure based surface coloring.
	 */
	public static final int SURFACE_COLOR_TYPE_SS = 6;
	/**
	 * Coloring of surface by volumetric data mapping.
	 */
	public static final int SURFACE_COLOR_GRID_MAPPING = 7;
	/**
	 * Coloring of surface by atom property mapping.
	 */
	public static final int SURFACE_COLOR_PROPERTY_MAPPING = 8;
	/**
	 * B-factor based surface coloring.
	 */
	public static final int SURFACE_COLOR_TYPE_B_FACTOR = 9;
	/**
	 * Rainbow surface coloring.
	 */
	public static final int SURFACE_COLOR_TYPE_RAINBOW = 10;

	/**
	 * Triangle representation.
	 */
	SurfaceComponent surface;
	/**
	 * Molecular surface algorithm.
	 */
	AtomGrid atomGrid;
	/**
	 * Molecules that surface belongs to.
	 */
	ArrayList molecules;

	/**
	 * List of float values which were mapped to the surface.
	 */
	ArrayList atomProperties=null;

	/**
	 * Molecular surface threshold value.
	 */
	float isoValue=DEFAULT_ISOVALUE;
	/**
	 * Boolean to show the volumetric data.
	 */
	boolean showGrid=false;
	/**
	 * The volumetric data.
	 */
	Grid volumetricData=null;

    /**
     * Electrostatic potential grid
     */
    ElectrostaticPotentialGrid epPropertyGrid;

	/**
	 * Atomtype color grid
	 */
	AtomTypeColorGrid acg;

	/**
	 * Surface coloring.
	 */
	SurfaceColoring surfaceColoring;
	/**
	 * Actual palette for coloring the surface.
	 */
	protected int paletteId=0;
	/**
	 * Homogeneous palette colors.
	 */
	protected byte [][] customPaletteColors=null;

	/**
	 * Boolean to determine that surface coloring is initialized or not.
	 */
	boolean surfaceColoringInitialized=false;
	/**
	 * Surface grid precision.
	 */
	protected float surfaceGridPrecision=DEFAULT_RESOLUTION;
	/**
	 * Surface smoothness factor.
	 */
	protected int surfaceSmoothnessFactor=SURFACE_SMOOTHNESS;
	/**
	 * Boolean to determine surface simplification enabled or not.
	 */
	protected boolean surfaceSimplificationEnabled=SURFACE_SIMPLIFICATION_ENABLED;
	/**
	 * Tolerance of surface simplification.
	 */
	protected float surfaceSimplificationTolerance=0.0f;
	/**
	 * Boolean to determine automatic setting of grid resolution enabled or not.
	 */
	protected boolean automaticSettingOfGridSize=AUTO_RESOLUTION_ENABLED;

	/**
	 * Number of atoms.
	 */
	protected int atomCount;

	//used surface type
	protected int surfaceType=0;
	//surface coloring type
	protected int surfaceColorType=SURFACE_COLOR_TYPE_CONSTANT;

	// probe radius for SAS surface
	private double probeRadius = (double)DEFAULT_PROBE_RADIUS;
	private double minValue,maxValue;
	private boolean coordinatesChanged=false;

	private ProgressBarInterface progressBar =null;

	public MolecularSurfaceComponent() {
	}

	public MolecularSurfaceComponent(MoleculeIterators.MoleculeInterface mi, VolumetricData vd) throws Exception {
		this.surfaceType=SURFACE_TYPE_GAUSSIAN;
		this.atomGrid=new AtomGrid(vd);
		modifiesOrigin = false;
		molecules=new ArrayList<MacroMoleculeComponent.MoleculeVisualizer>();
		molecules.add(mi);
		// The bounding box is widened by 2 Angstrom on top of the 0.5 Angstrom set in
		// setBoundingBox, giving the Gaussian grid room around the atoms.
		setBoundingBox();
		// The elements are really MoleculeInterface values; surfaceOf and setBoundingBox cast them
		// to MoleculeVisualizer.
		boundingBox.extend(2.0f);
		computeSurface();
	}
	public MolecularSurfaceComponent(MoleculeIterators.MoleculeInterface mi,VolumetricData vd,float isoValue) throws Exception {
		this.surfaceType=SURFACE_TYPE_GAUSSIAN;
		this.atomGrid=new AtomGrid(vd);
		this.isoValue=isoValue;
		modifiesOrigin = false;
		molecules=new ArrayList<MacroMoleculeComponent.MoleculeVisualizer>();
		molecules.add(mi);
		setBoundingBox();
		boundingBox.extend(2.0f);
		computeSurface();
	}


	/**
	 * Creates an empty surface for the given molecules.
	 */
	public MolecularSurfaceComponent(ArrayList molecules) {
		this.molecules=molecules;
		modifiesOrigin = false;
		setBoundingBox();
	}


	/**
	 * @param molecules
	 * @throws Exception
	 */
	public MolecularSurfaceComponent(ArrayList molecules, String surfaceType) throws Exception {
		this.molecules=molecules;
		this.surfaceType = getSurfaceType(surfaceType);
		modifiesOrigin = false;
		setBoundingBox();
		fillAtomGrid();
		computeSurface();
	}

	/**
	 * Returns the textual representation of the given surface type.
	 *
	 * @param surfaceType the qiven surface type.
	 *
	 * @return the textual representation of the given surface type.
	 */
	public static String getSurfaceTypeString(int surfaceType) {
		switch (surfaceType) {
		case SURFACE_TYPE_VDW:
			return "van der Waals";
		case SURFACE_TYPE_CONNOLLY:
			return "Connolly";
		case SURFACE_TYPE_SAS:
			return "Solvent accessible";
		case SURFACE_TYPE_BLOBBY:
			return "Blobby";
		case SURFACE_TYPE_GAUSSIAN:
			return "Gaussian cube";
		default:
			return "Unknown";
		}
	}

	/**
	 * Returns the integer representation of the surface type for the textual description.
	 *
	 * @param type the textual desciption of the surface type.
	 *
	 * @return the integer representation of the surface type for the textual description.
	 */
	public static int getSurfaceType(String type) {
		String t = type.toLowerCase();
		// Matching is by substring, so spacing and case vary freely, for example "Van der Waals"
		// or "vanderwaals". A name that matches nothing gives 0.
		if (t.indexOf("van")>=0 && t.indexOf("der")>0 && t.indexOf("waals")>0)
			return SURFACE_TYPE_VDW;
		if (t.equals("connolly"))
			return SURFACE_TYPE_CONNOLLY;
		if (t.indexOf("solvent")>=0 && t.indexOf("accessible")>0)
			return SURFACE_TYPE_SAS;
		if (t.equals("blobby"))
			return SURFACE_TYPE_BLOBBY;
		if (t.startsWith("gaussian"))
			return SURFACE_TYPE_GAUSSIAN;
		return 0;
	}

	/**
	 * The surface is released after the superclass cleanup. Later calls that use surface or
	 * molecules fail once this has run.
	 */
	public void onRemoveGraphicComponent() {
		super.onRemoveGraphicComponent();
		surface.onRemoveGraphicComponent();
		atomGrid = null;
		surfaceColoring = null;
		molecules.clear();
		molecules = null;
		atomProperties = null;
		volumetricData = null;
		surface = null;
	}

	public void setProgressBar(ProgressBarInterface PB) {
		this.progressBar = PB;
	}

	public void receiveNotificationOnCoordinateChange(GraphicComponent gc) {
		coordinatesChanged=true;
	}

	/**
	 * Determines whether the given control is valid for this surface.
	 * It tells that it's acitve or not
	 *
	 * @param type the control type
	 *
	 * @return whether the given control is valid for this surface.
	 */
	public boolean isControllable(String type) {
		if(!this.active)return false;
		if(type.equalsIgnoreCase("Resize"))return true;
		if(type.equalsIgnoreCase("Shift"))return true;
		return false;
	}

	public void translate(float[] v) {
		surface.boundingBox.translate(v);
	}

	public void resize(double x,double y,double z) {
		// Drag offsets are scaled down tenfold. An axis is grown or shrunk on both sides only
		// while its minimum stays at or below its maximum, so a large shrink is ignored on that
		// axis.
		x = x/10;
		y = y/10;
		z = z/10;
		// The surface is clipped to the component's box the first time, so the later resizes act
		// on the clip box.
		if(!surface.isClipped()) surface.clipSurface(boundingBox);
		if((surface.boundingBox.minx()-x) > (surface.boundingBox.maxx()+x)) {
			// wrong resize
		} else {
			surface.boundingBox.setMinX(surface.boundingBox.minx()-(float)x);
			surface.boundingBox.setMaxX(surface.boundingBox.maxx()+(float)x);
		}
		if((surface.boundingBox.miny()-y) > (surface.boundingBox.maxy()+y)) {
			// wrong resize
		} else {
			surface.boundingBox.setMinY(surface.boundingBox.miny()-(float)y);
			surface.boundingBox.setMaxY(surface.boundingBox.maxy()+(float)y);
		}
		if((surface.boundingBox.minz()-z) > (surface.boundingBox.maxz()+z)) {
			// wrong resize
		} else {
			surface.boundingBox.setMinZ(surface.boundingBox.minz()-(float)z);
			surface.boundingBox.setMaxZ(surface.boundingBox.maxz()+(float)z);
		}
	}

	/**
	 * Tells whether this surface belongs to the given component.
	 *
	 * @param gc the component
	 * @return whether this surface belongs to the given component.
	 */
	public boolean surfaceOf(GraphicComponent gc) {
		MacroMoleculeComponent.MoleculeVisualizer mv;
		for (Iterator i = molecules.iterator();i.hasNext();) {
			mv=(MacroMoleculeComponent.MoleculeVisualizer)i.next();
			if(mv.getMacroMoleculeComponent()==null && mv==gc)return true;
			if(mv.getMacroMoleculeComponent()==gc)return true;
		}
		return false;
	}

	public void setMolecules(ArrayList molecules) {
		this.molecules=molecules;
		setBoundingBox();
	}

	/**
	 * Draw the surface.
	 */
	public void draw() {
		// An empty line batch is issued before the surface is drawn.
		gl.glBegin(GL.GL_LINES);
		gl.glVertex3f(0,0,0);
		gl.glEnd();

		// Recomputes only in motion mode 1 after a coordinate change: the grid and triangulation
		// are rebuilt, then any non-constant coloring is reapplied. The type is reset to constant
		// first, because coloringMolecularSurface skips a type that is already in use.
		if(visible&&coordinatesChanged&&motionMode==1) {
			try {
				boundingBox.clear();
				setBoundingBox();
				fillAtomGrid();
				try {
					computeSurface();
				} catch(Exception e) {e.printStackTrace();}
				// Surface computation and recoloring fail on their own, so a failed triangulation
				// still lets the old coloring step run, and the flag is cleared whenever this
				// block completes.
				if(surfaceColorType!=SURFACE_COLOR_TYPE_CONSTANT) {
					try {
						int type=surfaceColorType;
						surfaceColorType = SURFACE_COLOR_TYPE_CONSTANT;
						surfaceColoringInitialized=false;
						coloringMolecularSurface(type);
					} catch(Exception e) {e.printStackTrace();}
				}
				coordinatesChanged=false;
			} catch(Exception e) {e.printStackTrace();}
		}
		surface.draw();
	}

	public void drawTransparentPart() {
		if(active) {
			surface.getBoundingBox().draw(gl);
		}
		if(surface.hasTransparentPart()) surface.drawTransparentPart();
	}

	/**
	 * Returns color of surface.
	 *
	 * @return color of surface.
	 */
	public Color getColor() {
		return surface.getColor();
	}
	/**
	 * Sets the color of the surface.
	 *
	 * @param c the value of the surface color.
	 */
	public void setColor(Color c) {
		super.setColor(c);
		surface.setColor(c);
	}
	/**
	 * Returns the surface representation.
	 *
	 * @return the surface representation.
	 */
	public SurfaceComponent getSurface() {
		return surface;
	}

	public int getSurfaceType(){
		return surfaceType;
	}

	/**
	 * Sets the type of the surface representation.
	 *
	 * @param s the type of the surface representation.
	 */
	public void setSurfaceType(String s) throws Exception {
		surfaceType   = getSurfaceType(s);
		// The SAS surface lies one probe radius beyond the atoms, so the box is widened by that
		// much before the grid is filled. Calling this again widens the box again.
		if(surfaceType == SURFACE_TYPE_SAS) {
			boundingBox.extend((float)probeRadius);
		}
		fillAtomGrid();
		computeSurface();
	}

	/**
	 * Returns surface smoothness factor.
	 *
	 * @return surface smoothness factor.
	 */
	public int getSurfaceSmoothnessFactor() {
		return surfaceSmoothnessFactor;
	}
	/**
	 * Sets the surface simplification enabled or not.
	 *
	 * @param b whether the surface simplification enabled or not.
	 */
	public void setSurfaceSimplificationEnabled(boolean b) {
		surfaceSimplificationEnabled=b;
	}

	/**
	 * Tells that the surface simplification is enabled or not.
	 *
	 * @return whether the surface simplification is enabled or not.
	 */
	public boolean getSurfaceSimplificationEnabled() {
		return surfaceSimplificationEnabled;
	}

	/**
	 * Returns threshold value.
	 *
	 * @return threshold value.
	 */
	public float getSurfaceThreshold() {
		return isoValue;
	}

	/**
	 * Returns the probing radius.
	 *
	 * @return the probing radius.
	 */
	public double getProbeRadius() {
		return this.probeRadius;
	}
	/**
	 * Sets the probing radius.
	 *
	 * @param r the probing radius.
	 */
	public void setProbeRadius(double r) {
		this.probeRadius = r;
	}

	public void setVisible(boolean state) {
		super.setVisible(state);
		surface.setVisible(state);
	}

	/**
	 * Returns the surface grid precision.
	 *
	 * @return the surface grid precision.
	 */
	public double getSurfacePrecision() {
		return surfaceGridPrecision;
	}

	/**
	 * Computes and sets the surface grid precision.
	 *
	 * @param quality the desired rendering quality for surface.
	 *
	 * @exception Exception if surface computation is failed.
	 */
	public void setSurfacePrecision(String quality) throws Exception {
		if (quality.equalsIgnoreCase("high")) {
			renderingQuality = 3;
		} else if (quality.equalsIgnoreCase("medium")) {
			renderingQuality = 2;
		} else if (quality.equalsIgnoreCase("low")) {
			renderingQuality = 1;
		}
		// Precision is recomputed from the new quality only in automatic mode; otherwise the
		// manual value stays. The grid and coloring are then rebuilt so they match.
		surfaceGridPrecision = getPrecision();
		fillAtomGrid();
		computeSurface();
		int type = surfaceColorType;
		surfaceColorType = SURFACE_COLOR_TYPE_CONSTANT;
		surfaceColoringInitialized=false;
		coloringMolecularSurface(type);
	}

	/**
	 * Sets the surface grid precision.
	 *
	 * @param v the surface grid precision.
	 */
	public void setSurfacePrecision(float v) {
		// A manual value turns automatic sizing off. The grid is not rebuilt here.
		automaticSettingOfGridSize = false;
		surfaceGridPrecision = v;
	}

	/**
	 * Computes and sets the surface grid precision.
	 */
	public void setSurfacePrecision() {
		automaticSettingOfGridSize = true;
		surfaceGridPrecision = getPrecision();
	}

	/**
	 * Returns the precision for the current settings.
	 *
	 * @return the precision for the current settings.
	 */
	private float getPrecision() {
		return (automaticSettingOfGridSize) ? getPrecision( renderingQuality, getPrecisionCategory(atomCount)) : surfaceGridPrecision;
	}

	/**
	 * Returns the precision category.
	 *
	 * @param atomCount the number of atoms.
	 *
	 * @return the precision category.
	 */
	private static int getPrecisionCategory(int atomCount) {
		// Maps an atom count onto an index into the precision tables: the first threshold the
		// count stays below, else the table length. Example: 3000 atoms passes 500, 1000 and 2500
		// and stops below 5000, giving 3; 20000 or more gives 6, the last entry of each precision
		// table, so the tables need one more entry than the thresholds.
		int i = 0;
		for (i = 0; i < precisionThresholds.length; i++) {
			if( atomCount < precisionThresholds[i] ) {
				return i;
			}
		}
		return i;
	}

	/**
	 * Returns the precision for the rendering quality and category.
	 *
	 * @param quality the actual rendering quality.
	 * @param i the actual category.
	 *
	 * @return the precision for the rendering quality and category.
	 */
	private static float getPrecision(int quality, int i) {
		// Quality 1 is low and 3 is high; 2 and any other value fall back to medium. Example:
		// quality 3 with category 3 gives 0.6 Angstrom, quality 1 with category 6 gives 1.4. A
		// larger value means a coarser grid for larger molecules.
		switch( quality ) {
		case 1:
			return lowPrecisions[i];
		case 3:
			return highPrecisions[i];
		default:
			return mediumPrecisions[i];
		}
	}

	/**
	 * Sets the value of draw property defined by the key.
	 *
	 * @param propertyName the identifier of draw propertie.
	 * @param propertyValue the new value of the draw property.
	 *
	 * @exception Exception if the setting of given property is failed.
	 */
	public void setDrawProperty(String propertyName,String propertyValue) throws Exception {

		// The short key "Quality" is an alias handled through "Surface.Quality".
		if(propertyName.equals("Quality")) {
			setDrawProperty("Surface.Quality",propertyValue);
			return;
		}

		if(propertyName.startsWith("Colors.")) {
			if (surfaceColoring != null) surfaceColoring.updateColors();
		} else if(propertyName.startsWith("Palette.")) {
			double value = Double.parseDouble(propertyValue);
			if(propertyName.equalsIgnoreCase("Palette.Minimum")) {
				setPaletteMinimum(value);
			} else if(propertyName.equalsIgnoreCase("Palette.Maximum")) {
				setPaletteMaximum(value);
			} else if(propertyName.equalsIgnoreCase("Palette.Lower")) {
				setNegativeCriterium(value);
			} else if(propertyName.equalsIgnoreCase("Palette.Upper")) {
				setPositiveCriterium(value);
			}
		} else if (!propertyName.startsWith("Surface.")) return;
		storeDrawProperty(propertyName,propertyValue);
		if (propertyName.equals("Surface.Quality")) {
			if (propertyValue.equalsIgnoreCase("low")) {
				renderingQuality = 1;
			} else if(propertyValue.equalsIgnoreCase("high")) {
				renderingQuality = 3;
			} else if(propertyValue.equalsIgnoreCase("medium")) {
				renderingQuality = 2;
			}
			// Precision is refreshed only while no surface exists yet; an existing surface is only
			// recolored.
			if (surface == null) {
				surfaceGridPrecision = getPrecision();
			}
			refreshColoring();
		} else if (propertyName.equals("Surface.ColorType")) {
			coloringMolecularSurface(propertyValue);
		} else if (propertyName.equals("Surface.DrawType")) {
			surface.setDrawType(propertyValue);
		} else if (propertyName.equals("Surface.Color")) {
			surface.setColor(Color.decode(propertyValue));
			refreshColoring();
		} else if (propertyName.equals("Surface.Palette")) {
			setPalette(ColorPaletteUtil.getBuiltInPaletteId(propertyValue));
		} else if (propertyName.equals("Surface.Simplification")) {
			setSurfaceSimplificationEnabled(Boolean.valueOf(propertyValue).booleanValue());
		} else if (propertyName.equals("Surface.AutoResolution")) {
			boolean b= Boolean.valueOf(propertyValue).booleanValue();
			if(b) {
				setSurfacePrecision();
			} else {
				automaticSettingOfGridSize = false;
			}
		} else if (propertyName.equals("Surface.Resolution")) {
			// A manual resolution is ignored while automatic sizing is on.
			if( !automaticSettingOfGridSize ) {
				setSurfacePrecision(Float.parseFloat(propertyValue));
			}
		} else if (propertyName.equals("Surface.ProbeRadius")) {
			setProbeRadius(Double.parseDouble(propertyValue));
		} else if (propertyName.equals("Surface.IsoValue")) {
			float newValue = Float.parseFloat(propertyValue);
			// The sign of the current iso value is kept, so a negative threshold stays negative
			// whatever sign the new value has. Only Gaussian surfaces are recomputed from it.
			if(isoValue < 0) {
				newValue = newValue*(-1);
			}
			if (isoValue==newValue) return;
			isoValue=newValue;
			if (surfaceType==SURFACE_TYPE_GAUSSIAN) {
				computeSurface();
				surfaceColoringInitialized=false;
				refreshColoring();
			}
		}
	}

	/**
	 * Refreshes the coloring of this surface.
	 *
	 * @exception Exception if the surface coloring was not successfull.
	 */
	public void refreshColoring() throws Exception {
		int type=surfaceColorType;
		surfaceColorType=SURFACE_COLOR_TYPE_CONSTANT;
		coloringMolecularSurface(type);
	}

	/**
	 * Returns the draw type of the surface representation.
	 *
	 * @return the draw type of the surface representation.
	 */
	public int getDrawType() {
		return surface.getDrawType();
	}

	/**
	 * Tells that this surface representation has transparent parts or not.
	 *
	 * @return whether this surface representation has transparent parts or not.
	 */
	public boolean hasTransparentPart() {
		return active||surface.hasTransparentPart();
	}

	/**
	 * Returns the actual surface coloring.
	 *
	 * @return the actual surface coloring.
	 */
	public int getColorType() {
		return surfaceColorType;
	}

	/**
	 * Sets the palette for coloring the surface.
	 *
	 * @param paletteId the identifier of the palette.
	 */
	public void setPalette(int paletteId) {
		this.paletteId=paletteId;
		if(surfaceColoring !=null) {
			surfaceColoring.changeColorMapperColors(paletteId);
			try {
				surfaceColoring.updateColors();
			}catch(Exception e){e.printStackTrace();}
		}
		byte[][] p = SurfaceColoring.getBuiltInPalette(paletteId);
		// The middle color of the built-in palette becomes the exclusive color. This needs surface
		// to be set.
		surface.setExclusiveColor(p[p.length/2]);
	}

	/**
	 * Sets the homogeneous palette colors.
	 *
	 * @param colors the homogeneous palette colors.
	 */
	public void setPalette(byte[][] colors){
		customPaletteColors = colors;
	}

	/**
	 * Tells that drawing of homogeneous surface is exclusive or not.
	 *
	 * @param b whether the drawing of homogeneous surface is exclusive or not.
	 */
	public void setExclusiveDrawing(boolean b) {
		if (surfaceColoring==null) return;
		surfaceColoring.setSmoothColoringToCutoffValues( ! b);
		surface.setExclusiveDrawing(b);
		try {
			surfaceColoring.updateColors();
		} catch (Exception e) {e.printStackTrace();}
	}

	/**
	 * Tells that the volumetric data is visible or not.
	 *
	 * @return whether the volumetric data is visible or not.
	 */
	public boolean isVolumeVisible() {
		return showGrid;
	}

	/**
	 * Sets the visibility of the grid representation of molecular properties.
	 *
	 * @param b whether the grid values are visible or not.
	 */
	public void showVolume(boolean b) {
		if(surfaceColorType!=SURFACE_COLOR_GRID_MAPPING) return;
		showGrid=b;
	}

	/**
	 * Sets the criteria to separate upper and lower classes on the color palette.
	 *
	 * @param v the criteria to separate upper and lower classes on the color palette.
	 */
	public void setNegativeCriterium(double v) throws Exception {
		if (!isColorMapperEnabled()) return;
		surfaceColoring.setLowerCutoffValue(v);
		surfaceColoring.updateColors();
	}

	/**
	 * Sets the criteria to separate upper and lower classes on the color palette.
	 *
	 * @param v the criteria to separate upper and lower classes on the color palette.
	 */
	public void setPositiveCriterium(double v) throws Exception {
		if (!isColorMapperEnabled()) return;
		surfaceColoring.setUpperCutoffValue(v);
		surfaceColoring.updateColors();
	}

	/**
	 * Sets the minimum value of the palette.
	 *
	 * @param v the minimum value of the palette.
	 */
	public void setPaletteMinimum(double v) throws Exception {
		// Only EP and grid mapping have an adjustable palette range. Property mapping is excluded
		// here, though the criteria setters do accept it.
		if (surfaceColorType!=SURFACE_COLOR_TYPE_EP && surfaceColorType!=SURFACE_COLOR_GRID_MAPPING) return;
		surfaceColoring.setMinimumValue(v);
		surfaceColoring.updateColors();
	}

	/**
	 * Sets the maximum value of the palette.
	 *
	 * @param v the maximum value of the palette.
	 */
	public void setPaletteMaximum(double v) throws Exception {
		if (surfaceColorType!=SURFACE_COLOR_TYPE_EP && surfaceColorType!=SURFACE_COLOR_GRID_MAPPING) return;
		surfaceColoring.setMaximumValue(v);
		surfaceColoring.updateColors();
	}

	/**
	 * Returns the current color palette.
	 *
	 * @return the current color palette.
	 */
	public Palette getPalette() {
		if (surfaceColoring!=null)
			return surfaceColoring.pm.getBuiltInPalette();
		return null;
	}

	/**
	 * Returns the name of the current color palette.
	 *
	 * @return the name of the current color palette.
	 */
	public String getPaletteString() {
		return ColorPaletteUtil.getBuiltInPaletteString(paletteId);
	}

	/**
	 * Returns minimum mapped value of the surface.
	 *
	 * @return minimum mapped value of the surface.
	 */
	public double getMinimumMappedValue() {
		return minValue;
	}

	/**
	 * Returns maximum mapped value of the surface.
	 *
	 * @return maximum mapped value of the surface.
	 */
	public double getMaximumMappedValue() {
		return maxValue;
	}

	/**
	 * Tells that the color mapping is valid for the current settings or not.
	 *
	 * @return whether the color mapping is valid for the current settings or not.
	 */
	public boolean isColorMapperEnabled() {
		return ( surfaceColorType == SURFACE_COLOR_TYPE_EP
			|| surfaceColorType == SURFACE_COLOR_PROPERTY_MAPPING
	        || surfaceColorType == SURFACE_COLOR_GRID_MAPPING ) ;
	}

	/**
	 * Sets the volumetric data for coloring the surface.
	 *
	 * @param vd the volumetric data for coloring the surface.
	 *
	 * @exception Exception if the property mapping to surface is failed.
	 */
	public void mapPropertyToSurface(VolumetricData vd) throws Exception {
		mapPropertyToSurface(new Grid(vd));
	}

	/**
	 * Sets the volumetric data for coloring the surface.
	 *
	 * @param grid the volumetric data for coloring the surface.
	 *
	 * @exception Exception if the property mapping to surface is failed.
	 */
	public void mapPropertyToSurface(Grid grid) throws Exception {
		surfaceColorType = SURFACE_COLOR_GRID_MAPPING;
		storeDrawProperty("Surface.ColorType","GridMapping");
		// The coloring uses the grid's X step as its spacing.
		surfaceColoring = new SurfaceColoring(molecules, surface, atomGrid.getStepX());
		volumetricData = grid;
		surfaceColoring.setPropertyObject(volumetricData,0);
		surfaceColoring.setPropertyMethod(Grid.class.getMethod("getLinearWeighted",new Class[]{float.class,float.class,float.class}));
		surfaceColoring.setBuiltInColorMapperMethod(paletteId,true);
		surfaceColoring.setProgressBar(progressBar);
		surfaceColoring.doColoring();
		minValue = surfaceColoring.getMinimumValue();
		maxValue = surfaceColoring.getMaximumValue();
	}

	/**
	 * Updates the color of the surface representation.
	 *
	 * @exception Exception if the updation fails.
	 */
	public void updatePropertyMapping() throws Exception {
		if(surfaceColorType!=SURFACE_COLOR_GRID_MAPPING) return;
		surfaceColoring.doColoring();
	}

	/**
	 * Sets the list of atom properties.
	 * @param atomProperties The list of atom properties.
	 */
	public void setAtomPropertyList(ArrayList atomProperties) {
		this.atomProperties=new ArrayList(atomProperties);
	}

	/**
	 * Creates the bounding box of the molecules.
	 */
	private void setBoundingBox() {
		if (molecules==null) return;
		boundingBox.clear();
		MacroMoleculeComponent.MoleculeVisualizer mv;
		for (Iterator i = molecules.iterator();i.hasNext();) {
			mv = (MacroMoleculeComponent.MoleculeVisualizer)i.next();
			if (mv==null) continue;
			boundingBox.setWithCondition(mv.getBoundingBox());
		}
		boundingBox.extend(0.5f);
		boundingBox.ready();
	}

	/**
	 * Fills the AtomGrid for molecular surface.
	 *
	 * @exception Exception if fail occur
	 */
	private void fillAtomGrid() throws Exception {
		// The atom count is summed only once, while it is still zero, and the automatic precision
		// is taken from it then. Later calls keep that count, so atoms made visible or hidden
		// afterwards do not change the category.
		if(atomCount==0) {
			for (Iterator i = molecules.iterator();i.hasNext();) {
				MacroMoleculeComponent.MoleculeVisualizer mv = (MacroMoleculeComponent.MoleculeVisualizer)i.next();
				atomCount += mv.getVisibleAtomCount();
			}
			surfaceGridPrecision = getPrecision();
		}
		// The grid is built with the current precision and probe radius, and built again when the
		// precision has changed; otherwise only its extent follows the bounding box. The iso value
		// is replaced by the grid's own threshold only when the grid is first made.
		if (atomGrid==null) {
			atomGrid = new AtomGrid(boundingBox, surfaceGridPrecision, surfaceGridPrecision, surfaceGridPrecision, (float)probeRadius);
			isoValue = atomGrid.surfaceThreshold;
		} else if (atomGrid.getStepX()!=surfaceGridPrecision) {
			atomGrid = new AtomGrid(boundingBox, surfaceGridPrecision, surfaceGridPrecision, surfaceGridPrecision, (float)probeRadius);
		} else {
			atomGrid.realloc(boundingBox);
		}

		// the first half of the progress range is shared among the molecules
		int l=50/molecules.size();
		int li=0;

		MoleculeIterators.MoleculeInterface mv;
		for (Iterator i = molecules.iterator();i.hasNext();) {
			if(progressBar!=null) {atomGrid.setProgressBar(progressBar,li,li+l);li+=l;}
			mv=(MoleculeIterators.MoleculeInterface)i.next();
			atomGrid.setMoleculeInterface(mv);
			atomGrid.createGrid(surfaceType);
		}
	}

	/**
	 * Computes molecular surface for given atoms.
	 *
	 * @exception Exception if the surface computation fails.
	 */
	private void computeSurface() throws Exception {
		// The second half of the progress range, 50 to 100, belongs to triangulation, after
		// fillAtomGrid has used the first half.
		MarchingCubes mc = new MarchingCubes(atomGrid, isoValue);
		if(progressBar!=null) mc.setProgressBar(progressBar,50,100);
		mc.setSimplification(surfaceSimplificationEnabled);
		mc.setSmoothnessFactor(surfaceSmoothnessFactor);
		// Draw properties are reapplied only when an earlier surface is being replaced; the very
		// first surface keeps the new triangulation's defaults.
		boolean b = (surface!=null);
		surface = mc.generate();
		if(b) addDrawProperties(drawProperties);
		if(gl!=null) surface.setGL(gl,glu);

	}

	public void select() {
		super.select();
		surface.clipSurface(boundingBox);
	}

	/**
	 * Reduces the triangle count of the surface (surface simplification).
	 *
	 * @exception Exception if the surface simplification was not successful.
	 */
	public void surfaceSimplification() throws Exception {
		if (surface==null) return;

		int vc=surface.getVertexCount();
		MarchingCubes mc = new MarchingCubes(surface);
		if(progressBar!=null) mc.setProgressBar(progressBar,0,100);

		// A zero tolerance starts at the smallest grid step. It doubles when less than 20 percent
		// of the vertices were removed, for example 900 of 1000 left, so the next call reduces
		// more.
		if(surfaceSimplificationTolerance==0) {
			surfaceSimplificationTolerance=Math.min(Math.min(atomGrid.getStepX(),atomGrid.getStepY()),atomGrid.getStepZ());
		}
		surface = mc.reduceTriangleCount(surfaceSimplificationTolerance);
		// The new triangulation needs a new coloring object.
		surfaceColoringInitialized  = false;

		if(((float)surface.getVertexCount()/vc) > 0.80) {
			surfaceSimplificationTolerance*=2;
		}

		addDrawProperties(drawProperties);
		if(gl!=null) surface.setGL(gl,glu);
	}

	public void setGL(GL gl, GLU glu) {
		super.setGL(gl, glu);
		surface.setGL(gl,glu);
	}
	protected void drawSelection(int mode) {
		if (surface!=null) surface.drawSelection(mode);
	}



	/**
	 * Fills the color array of the tessellation according to the surface coloring type.
	 *
	 * @param type the surface coloring type.
	 *
	 * @exception Exception if surface coloring is failed.
	 */
	private void coloringMolecularSurface(int type) throws Exception {

		// Requesting the type already in use does nothing. Callers that want a recolor set the
		// type to constant first, and an unknown type code leaves the coloring object made but
		// records the new type.
		if (surfaceColorType==type) return;
		if (surface==null) return;
		// The coloring object holds the surface it was built for, so it is rebuilt whenever the
		// flag has been cleared after a new triangulation.
		if (!surfaceColoringInitialized) {
			surfaceColoring = new SurfaceColoring(molecules, surface, atomGrid.getStepX());
			surfaceColoring.setProgressBar(progressBar);
			surfaceColoringInitialized=true;
		}
		switch (type) {
		case SURFACE_COLOR_TYPE_CONSTANT:
			surface.coloring(false);
			surfaceColorType=type;
			return;
		case SURFACE_COLOR_TYPE_ATOMTYPE:
			surfaceColoring.reset();
			// SAS and Gaussian surfaces lie outside the atom spheres, so atom radii are extended
			// by the probe radius before nearby atoms are matched to vertices. This setup repeats
			// in every atom-based case below.
			if(surfaceType==SURFACE_TYPE_SAS) {
				surfaceColoring.setEnrtyRadiusMode(2);
				surfaceColoring.setAtomRadiusExtension((float)probeRadius);
			}
			if(surfaceType==SURFACE_TYPE_GAUSSIAN) {
				surfaceColoring.setEnrtyRadiusMode(2);
				surfaceColoring.setAtomRadiusExtension((float)probeRadius);
				surfaceColoring.setDistanceRadiusMode(1);
			}
			surfaceColoring.doColoring(2);
			break;
		case SURFACE_COLOR_TYPE_RESIDUE:
			surfaceColoring.reset();
			if(surfaceType==SURFACE_TYPE_SAS) {
				surfaceColoring.setEnrtyRadiusMode(2);
				surfaceColoring.setAtomRadiusExtension((float)probeRadius);
			}
			if(surfaceType==SURFACE_TYPE_GAUSSIAN) {
				surfaceColoring.setEnrtyRadiusMode(2);
				surfaceColoring.setAtomRadiusExtension((float)probeRadius);
				surfaceColoring.setDistanceRadiusMode(1);
			}
			surfaceColoring.doColoring(3);
			break;
		case SURFACE_COLOR_TYPE_CHAIN:
			surfaceColoring.reset();
			if(surfaceType==SURFACE_TYPE_SAS) {
				surfaceColoring.setEnrtyRadiusMode(2);
				surfaceColoring.setAtomRadiusExtension((float)probeRadius);
			}
			if(surfaceType==SURFACE_TYPE_GAUSSIAN) {
				surfaceColoring.setEnrtyRadiusMode(2);
				surfaceColoring.setAtomRadiusExtension((float)probeRadius);
				surfaceColoring.setDistanceRadiusMode(1);
			}
			surfaceColoring.doColoring(4);
			break;
		case SURFACE_COLOR_TYPE_EP:
			surfaceColoring.reset();
			if(surfaceType==SURFACE_TYPE_SAS) {
				surfaceColoring.setEnrtyRadiusMode(2);
				surfaceColoring.setAtomRadiusExtension((float)probeRadius);
			}
			if(surfaceType==SURFACE_TYPE_GAUSSIAN) {
				surfaceColoring.setEnrtyRadiusMode(2);
				surfaceColoring.setAtomRadiusExtension((float)probeRadius);
				surfaceColoring.setDistanceRadiusMode(1);
			}
			surfaceColoring.setWeightMode(3);
			surfaceColoring.setBuiltInColorMapperMethod(paletteId, true);
			surfaceColoring.setPropertyMethod(MoleculeIterators.AtomPropertyInterface.class.getMethod("getPartialAtomCharge",new Class[]{int.class}));
			surfaceColoring.doColoring();
			minValue=surfaceColoring.getMinimumValue();
			maxValue=surfaceColoring.getMaximumValue();
			break;
		case SURFACE_COLOR_TYPE_SS:
			surfaceColoring.reset();
			if(surfaceType==SURFACE_TYPE_SAS) {
				surfaceColoring.setEnrtyRadiusMode(2);
				surfaceColoring.setAtomRadiusExtension((float)probeRadius);
			}
			if(surfaceType==SURFACE_TYPE_GAUSSIAN) {
				surfaceColoring.setEnrtyRadiusMode(2);
				surfaceColoring.setAtomRadiusExtension((float)probeRadius);
				surfaceColoring.setDistanceRadiusMode(1);
			}
			surfaceColoring.doColoring(5);
			break;
		// This case needs volumetricData to be set already, which mapPropertyToSurface does.
		case SURFACE_COLOR_GRID_MAPPING:
			surfaceColoring.reset();
			surfaceColoring.setSurface(surface);
			surfaceColoring.setPropertyObject(volumetricData,0);
			surfaceColoring.setPropertyMethod(Grid.class.getMethod("getLinearWeighted",new Class[]{float.class,float.class,float.class}));
			surfaceColoring.setBuiltInColorMapperMethod(paletteId,true);
			surfaceColoring.doColoring();
			minValue=surfaceColoring.getMinimumValue();
			maxValue=surfaceColoring.getMaximumValue();
			break;
		case SURFACE_COLOR_PROPERTY_MAPPING:
			surfaceColoring.reset();
			if(surfaceType==SURFACE_TYPE_SAS) {
				surfaceColoring.setEnrtyRadiusMode(2);
				surfaceColoring.setAtomRadiusExtension((float)probeRadius);
			}
			if(surfaceType==SURFACE_TYPE_GAUSSIAN) {
				surfaceColoring.setEnrtyRadiusMode(2);
				surfaceColoring.setAtomRadiusExtension((float)probeRadius);
				surfaceColoring.setDistanceRadiusMode(1);
			}
			surfaceColoring.setWeightMode(3);
			if(customPaletteColors != null) {
				surfaceColoring.setHomogeneousPaletteColors(customPaletteColors);
			} else {
				surfaceColoring.setBuiltInColorMapperMethod(paletteId, true);
			}
			// The property object is the list given to setAtomPropertyList; this mapping reads
			// each atom's value from that list by index.
			surfaceColoring.setPropertyObject(atomProperties,1);
			surfaceColoring.setPropertyMethod(ArrayList.class.getMethod("get",new Class[]{int.class}));
			surfaceColoring.doColoring();
			minValue=surfaceColoring.getMinimumValue();
			maxValue=surfaceColoring.getMaximumValue();
			break;
		case SURFACE_COLOR_TYPE_B_FACTOR:
			surfaceColoring.reset();
			if(surfaceType==SURFACE_TYPE_SAS) {
				surfaceColoring.setEnrtyRadiusMode(2);
				surfaceColoring.setAtomRadiusExtension((float)probeRadius);
			}
			if(surfaceType==SURFACE_TYPE_GAUSSIAN) {
				surfaceColoring.setEnrtyRadiusMode(2);
				surfaceColoring.setAtomRadiusExtension((float)probeRadius);
				surfaceColoring.setDistanceRadiusMode(1);
			}
			// B-factor coloring uses a fixed four-color scale, so the chosen palette has no
			// effect, and the minimum and maximum are not updated.
			surfaceColoring.setWeightMode(2);
			byte[][] palette = {Colors.blue,Colors.cyan,Colors.green,Colors.yellow};
			surfaceColoring.setHomogeneousPaletteColors(palette);
			surfaceColoring.setPropertyMethod(MoleculeIterators.AtomPropertyInterface.class.getMethod("getBFactor",new Class[]{int.class}));
			surfaceColoring.doColoring();
			break;
		case SURFACE_COLOR_TYPE_RAINBOW:
			surfaceColoring.reset();
			if(surfaceType==SURFACE_TYPE_SAS) {
				surfaceColoring.setEnrtyRadiusMode(2);
				surfaceColoring.setAtomRadiusExtension((float)probeRadius);
			}
			if(surfaceType==SURFACE_TYPE_GAUSSIAN) {
				surfaceColoring.setEnrtyRadiusMode(2);
				surfaceColoring.setAtomRadiusExtension((float)probeRadius);
				surfaceColoring.setDistanceRadiusMode(1);
			}
			surfaceColoring.doColoring(6);
			break;
		}
		surfaceColorType = type;
	}

	/**
	 * Fills the color array of the tessellation according to the surface coloring type.
	 *
	 * @param type the surface coloring type.
	 *
	 * @exception Exception if surface coloring is failed.
	 */
	private void coloringMolecularSurface(String type) throws Exception {
		if(type.equals("Constant")){
			coloringMolecularSurface(SURFACE_COLOR_TYPE_CONSTANT);
		} else if(type.equals("AtomType") || type.equals("CPK")) {
			coloringMolecularSurface(SURFACE_COLOR_TYPE_ATOMTYPE);
		} else if(type.equalsIgnoreCase("ResidueType")) {
			coloringMolecularSurface(SURFACE_COLOR_TYPE_RESIDUE);
		} else if(type.equalsIgnoreCase("ChainType")) {
			coloringMolecularSurface(SURFACE_COLOR_TYPE_CHAIN);
		} else if(type.equalsIgnoreCase("ElectrostaticPotential") ) {
			coloringMolecularSurface(SURFACE_COLOR_TYPE_EP);
		} else if(type.equalsIgnoreCase("SecondaryStructureType") ) {
			coloringMolecularSurface(SURFACE_COLOR_TYPE_SS);
		} else if(type.equalsIgnoreCase("B-factor") ) {
			coloringMolecularSurface(SURFACE_COLOR_TYPE_B_FACTOR);
		} else if(type.equalsIgnoreCase("Rainbow") ) {
			coloringMolecularSurface(SURFACE_COLOR_TYPE_RAINBOW);
		} else if(type.equalsIgnoreCase("AtomProperty") ) {
			coloringMolecularSurface(SURFACE_COLOR_PROPERTY_MAPPING);
		} else if(type.equalsIgnoreCase("GridMapping") ) {
			coloringMolecularSurface(SURFACE_COLOR_GRID_MAPPING);
		}
	}

	public void setRotateMatrix(float[] rotateMatrix) {
		super.setRotateMatrix(rotateMatrix);
		if(surface!=null) surface.setRotateMatrix(rotateMatrix);
	}

	public Object callback(String method, Object arg) {
		try {
			if(method.equals("setAtomPropertyList")) {
				setAtomPropertyList((ArrayList)arg);
			} else if(method.equals("setDrawProperty")) {
				Object []args =(Object[]) arg;
				setDrawProperty((String)args[0],(String)args[1]);
			} else if(method.equals("setPalette")) {
				setPalette((byte[][])arg);
			} else if(method.equals("getPalette")) {
				return getPalette();
			}
		}catch(Exception e){
			// A failure is returned to the caller as the exception object rather than thrown;
			// unknown method names give null.
			return e;
		}
		return null;
	}

}
