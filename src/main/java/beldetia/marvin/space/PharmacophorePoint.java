/*
 * Draws one pharmacophore feature as a sphere at a 3D center, colored by a bit mask of feature
 * flags and rendered through two OpenGL display lists. The ball list holds the sphere mesh for the
 * current radius and precision; the outer list translates to the center, sets blend, cull and
 * polygon state for the draw type, sets the color and calls the ball list. Setters only raise
 * needRecreateBall or needRecreateDisplayList, and the lists are built on the first draw through
 * initDraw and rebuilt on later draws, so list work happens only while gl is usable. Solid points
 * draw in draw(), every other type in drawTransparentPart(), and setDrawProperty routes named
 * string properties to the typed setters.
 */
package beldetia.marvin.space;

import beldetia.marvin.space.render.Renderer;
import beldetia.marvin.space.render.UniformSphere;
import beldetia.marvin.util.GeomCalc;
import beldetia.util.ArrayTools;

import java.awt.Color;

import javax.media.opengl.GL;

public class PharmacophorePoint extends GraphicComponent implements UsableObject {

  public static final float DEFAULT_RADIUS = 1f;

  /**
   * Sphere subdivision levels that setRenderingQuality picks for quality 3, 2 and 1.
   */
  private static final int DEFAULT_H_PRECISION = 5;
  private static final int DEFAULT_M_PRECISION = 4;
  private static final int DEFAULT_L_PRECISION = 3;

  /**
   * Each value equals its position in DRAW_TYPES, which getDrawType depends on when it indexes
   * that array with drawType.
   */
  private static final int DRAW_TYPE_DOTTED = 0;
  private static final int DRAW_TYPE_WIRE = 1;
  private static final int DRAW_TYPE_FILLED = 2;
  private static final int DRAW_TYPE_TRANSPARENT = 3;

  public static final String[] DRAW_TYPES = {
    "Dotted", "Mesh", "Solid", "Transparent"
  };

  private static final int[] DRAW_TYPE_VALUES = {
    DRAW_TYPE_DOTTED, DRAW_TYPE_WIRE, DRAW_TYPE_FILLED, DRAW_TYPE_TRANSPARENT
  };

  /**
   * Single-bit flags that combine, so one point can be, for example, both acceptor and donor;
   * UNKONWN_TYPE means no bit is set.
   */
  public static final int UNKONWN_TYPE = 0x00;

  public static final int ACCEPTOR_TYPE = 0x01;
  public static final int DONOR_TYPE = 0x02;
  public static final int ANIONIC_TYPE = 0x04;
  public static final int CATIONIC_TYPE = 0x08;
  public static final int HYDROPHOBIC_TYPE = 0x10;
  public static final int AROMATIC_TYPE = 0x20;
  public static final int EXCLUDED_TYPE = 0x1000;

  private int pharmacophoreType = UNKONWN_TYPE;

  /**
   * Components stay within 0..127 so glColor4b maps 127 to full intensity; awtColor holds the same
   * color doubled into the 0..254 AWT range.
   */
  private byte[] color = new byte[3];
  private Color awtColor = Color.white;

  		//center coordinates
  private double x = 0d;
  private double y = 0d;
  private double z = 0d;

  private float radius = DEFAULT_RADIUS;

  private boolean highlighted = false;

  private boolean initialized = false;

  int precision = DEFAULT_M_PRECISION;


  /**
   * Stay -1 until setListIndices allocates them on the first draw.
   */
  private int displaylist = -1;
  private int ballDlist = -1;

  protected boolean needRecreateBall = true;
  protected boolean needRecreateDisplayList = true;


  /**
   * Base colors shared by every instance; setColor blends those of the set flags.
   */
  private static byte[] unknownColor = {127, 127, 127};
  private static byte[] anionicColor = {102, 0, 0};
  private static byte[] cationicColor = {0, 0, 102};
  private static byte[] acceptorColor = {127, 0, 0};
  private static byte[] donorColor = {0, 0, 127};
  private static byte[] hydrophobicColor = {127, 127, 0};
  private static byte[] aromaticColor = {0, 127, 0};
  private static byte[] excludedColor = {38, 38, 38};

  /**
   * Leaves the center at the origin without setting the bounding box.
   */
  public PharmacophorePoint() {
    drawType = DRAW_TYPE_TRANSPARENT;
    modifiesOrigin = false;
  }

  public PharmacophorePoint(ComponentElement ce) {
    float[] c = new float[3];
    ce.getCoordinates(c);
    x = c[0];
    y = c[1];
    z = c[2];
    drawType = DRAW_TYPE_TRANSPARENT;
    modifiesOrigin = false;
    setBoundingBox();
  }

  public PharmacophorePoint(double x, double y, double z) {
    this.x = x;
    this.y = y;
    this.z = z;
    drawType = DRAW_TYPE_TRANSPARENT;
    modifiesOrigin = false;
    setBoundingBox();
  }

  /**
   * Only the outer list holds the translation, so the ball mesh needs no rebuild here.
   */
  public void setPosition(double x, double y, double z) {
    this.x = x;
    this.y = y;
    this.z = z;
    needRecreateDisplayList = true;
    setBoundingBox();
  }

  public void getCoordinates(ComponentElement item, float[] c) {
    c[0] = (float) x;
    c[1] = (float) y;
    c[2] = (float) z;
  }


  public String getDescription() {
    return getTypeName() + "point";
  }

  public String getName() {
    return getTypeName() + "point";
  }

  /**
   * Each set flag appends its word plus a space in a fixed order, so acceptor plus donor gives
   * "Acceptor Donor " and getName makes that "Acceptor Donor point".
   */
  private String getTypeName() {
    if (pharmacophoreType == UNKONWN_TYPE) {
      return "Unknown ";
    }
    StringBuffer sb = new StringBuffer();
    if (isAnionic()) {
      sb.append("Anionic ");
    }
    if (isCationic()) {
      sb.append("Cationic ");
    }
    if (isAromatic()) {
      sb.append("Aromatic ");
    }
    if (isHydrophobic()) {
      sb.append("Hydrophobic ");
    }
    if (isAcceptor()) {
      sb.append("Acceptor ");
    }
    if (isDonor()) {
      sb.append("Donor ");
    }
    if (isExcluded()) {
      sb.append("Excluded ");
    }
    return sb.toString();
  }

  public String toString() {
    return getName();
  }

  public double getRadius() {
    return radius;
  }

  /**
   * Only the ball list is rebuilt; the outer list calls it by index, so it draws the new mesh
   * without being recompiled.
   */
  public void setRadius(float r) {
    radius = r;
    needRecreateBall = true;
  }

  public Color getColor() {
    return awtColor;
  }

  public void select() {
    super.select();
    needRecreateDisplayList = true;
  }

  public void unSelect() {
    super.unSelect();
    needRecreateDisplayList = true;
  }

  public boolean isHighlighted() {
    return highlighted;
  }

  /**
   * Needs no rebuild because highlighting is applied as material changes around each glCallList in
   * drawComponent.
   */
  public void setHighlighted(boolean flag) {
    highlighted = flag;
  }


  public void translate(float[] v) {
    x += v[0];
    y += v[1];
    z += v[2];
    needRecreateDisplayList = true;
    notifyCoordinateChange();
  }

  /**
   * Only the y delta is used, scaled by a tenth, and it is applied only while the radius is below
   * 10 for growth or above 0.3 for shrinking. Radius 1 with y 5 becomes 1.5; since the bound is
   * checked before the step, radius 9.9 with y 5 still becomes 10.4, after which further growth is
   * refused.
   */
  public void resize(double x, double y, double z) {
    y = y / 10d;
    if ((radius > 0.3 || y > 0d) && (radius < 10.0f || y < 0d)) {
      setRadius(radius + (float) y);
    }
  }

  /**
   * Shift and Resize, case-insensitive, are accepted only while the point is active.
   */
  public boolean isControllable(String type) {
    if (!active) {
      return false;
    }
    else if (type.equalsIgnoreCase("Shift")) {
      return true;
    }
    else if (type.equalsIgnoreCase("Resize")) {
      return true;
    }
    return false;
  }

  /**
   * Every type except solid has to be drawn in the transparent pass, which is why draw() returns
   * early for them.
   */
  public boolean hasTransparentPart() {
    return drawType != DRAW_TYPE_FILLED;
  }

  public void drawTransparentPart() {
    drawComponent();
  }

  public void draw() {
    if(drawType != DRAW_TYPE_FILLED) {
      return;
    }
    drawComponent();
  }

  private void drawComponent() {
    if (!visible) {
      return;
    }

    // List indices are allocated lazily because a GL context is only available while drawing.
    if (!initialized) {
      initDraw();
      initialized = true;
    }

    generateNecessaryDisplayLists();

    // Highlighting overrides front ambient and specular with white for this call, then sets both
    // faces to gray with shininess 100.
    if (highlighted) {
      gl.glMaterialfv(GL.GL_FRONT, GL.GL_AMBIENT, Colors.whiteF, 0);
      gl.glMaterialfv(GL.GL_FRONT, GL.GL_SPECULAR, Colors.whiteF, 0);
      gl.glMaterialf(GL.GL_FRONT, GL.GL_SHININESS, 30f);
    }

    gl.glCallList(displaylist);

    if (highlighted) {
      gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL.GL_AMBIENT, Colors.grayF, 0);
      gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL.GL_SPECULAR, Colors.grayF, 0);
      gl.glMaterialf(GL.GL_FRONT_AND_BACK, GL.GL_SHININESS, 100f);
    }
  }

  /**
   * Starts from black, takes gray for no flags, otherwise blends each set flag in a fixed order
   * and the selected color last if active. Acceptor plus donor: the first blend copies {127,0,0},
   * then donor gives {(127+0)*0.6, 0, (0+127)*0.6} = {76,0,76}, shown in AWT as (152,0,152).
   */
  private void setColor() {
    color[0] = 0;
    color[1] = 0;
    color[2] = 0;
    if (pharmacophoreType == UNKONWN_TYPE) {
      color[0] = unknownColor[0];
      color[1] = unknownColor[1];
      color[2] = unknownColor[2];
    }
    else {
      if (isAcceptor()) {
        blur(acceptorColor, color);
      }
      if (isDonor()) {
        blur(donorColor, color);
      }
      if (isHydrophobic()) {
        blur(hydrophobicColor, color);
      }
      if (isAromatic()) {
        blur(aromaticColor, color);
      }
      if (isAnionic()) {
        blur(anionicColor, color);
      }
      if (isCationic()) {
        blur(cationicColor, color);
      }
      if (isExcluded()) {
        blur(excludedColor, color);
      }
      if (active) {
        blur(Colors.selected, color);
      }
    }
    awtColor = new Color(color[0] * 2, color[1] * 2, color[2] * 2);
  }

  private void blur(byte[] color, byte[] newColor) {
    // An all-black target counts as empty, so the first color is copied unchanged.
    if (newColor[0] == 0 && newColor[1] == 0 && newColor[2] == 0) {
      newColor[0] = color[0];
      newColor[1] = color[1];
      newColor[2] = color[2];
      return;
    }
    //average and then blur
    int c0 = (int) ((newColor[0] + color[0]) * 0.6);
    int c1 = (int) ((newColor[1] + color[1]) * 0.6);
    int c2 = (int) ((newColor[2] + color[2]) * 0.6);
    newColor[0] = (c0 > 127) ? 127 : (byte) c0;
    newColor[1] = (c1 > 127) ? 127 : (byte) c1;
    newColor[2] = (c2 > 127) ? 127 : (byte) c2;
  }

  /**
   * Indices must exist before either list is compiled, and setColor runs before the outer list is
   * compiled so it is not compiled with the all-zero color array.
   */
  private void initDraw() {
    setListIndices();
    generateBallDlist();
    needRecreateBall = false;
    setColor();
    generateDisplayList();
    needRecreateDisplayList = false;
  }

  private void generateNecessaryDisplayLists() {
    // Order between the two rebuilds does not matter, since the nested glCallList of ballDlist
    // takes whatever that list holds when the outer list executes.
    if (needRecreateDisplayList) {
      generateDisplayList();
      needRecreateDisplayList = false;
    }
    if (needRecreateBall) {
      generateBallDlist();
      needRecreateBall = false;
    }
  }

  private void setListIndices() {
    displaylist = gl.glGenLists(1);
    ballDlist = gl.glGenLists(1);
  }

  /**
   * GL state changed for a draw type is undone after the ball call inside the same list, leaving
   * fill mode, culling on, blending off and depth writes on; the solid type changes no state.
   */
  private void generateDisplayList() {
    gl.glNewList(displaylist, GL.GL_COMPILE);
    gl.glPushMatrix();
    if (drawType == DRAW_TYPE_WIRE) {
      gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_LINE);
      gl.glDisable(GL.GL_CULL_FACE);
      gl.glEnable(GL.GL_BLEND);
    }
    else if (drawType == DRAW_TYPE_TRANSPARENT) {
      gl.glDisable(GL.GL_CULL_FACE);
      gl.glEnable(GL.GL_BLEND);
      // Turning off depth writes lets spheres and atoms behind a translucent sphere still show
      // through it.
      gl.glDepthMask(false);
    }
    else if (drawType == DRAW_TYPE_DOTTED) {
      gl.glDisable(GL.GL_CULL_FACE);
      gl.glEnable(GL.GL_BLEND);
      gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_POINT);
      gl.glPointSize(2f);
    }
    gl.glTranslated(x, y, z);
    // Alpha 63 is roughly half opacity on the signed-byte scale; an active point uses the selected
    // color in place of its blended feature color.
    if (active) {
      byte[] selColor = Colors.selected;
      gl.glColor4b(selColor[0], selColor[1], selColor[2], (byte) 63);
    }
    else {
      gl.glColor4b(color[0], color[1], color[2], (byte) 63);
    }

    gl.glCallList(ballDlist);
    if (drawType == DRAW_TYPE_WIRE) {
      gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_FILL);
      gl.glDisable(GL.GL_BLEND);
      gl.glEnable(GL.GL_CULL_FACE);
    }
    else if (drawType == DRAW_TYPE_TRANSPARENT) {
      gl.glEnable(GL.GL_CULL_FACE);
      gl.glDisable(GL.GL_BLEND);
      gl.glDepthMask(true);
    }
    else if (drawType == DRAW_TYPE_DOTTED) {
      gl.glEnable(GL.GL_CULL_FACE);
      gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_FILL);
      gl.glDisable(GL.GL_BLEND);
    }
    gl.glPopMatrix();
    gl.glEndList();
  }


  private void generateBallDlist() {
    // The mesh comes from the shared sphere cache for this precision and radius and is compiled
    // into this point's ball list.
    UniformSphere ball = Renderer.spheres.getUniformSphere(precision, radius);
    ball.generateRendererDisplayList(ballDlist, gl);
  }

  private void setBoundingBox() {
    // The box has a fixed half-width of 2 around the center, independent of the radius.
    float e = 2f;
    boundingBox.setMin((float) x - e, (float) y - e, (float) z - e);
    boundingBox.setMax((float) x + e, (float) y + e, (float) z + e);
    boundingBox.ready();
  }

  protected void pickObject(int offset, double[] maxZ, float[] modelview) {
    if (isVisible()) {
      // The center is transformed by the modelview matrix to get its depth into maxZ[0]; the
      // temporary GeomCalc vector is released afterwards.
      int aIdx = GeomCalc.newVector((float) x, (float) y, (float) z);
      GeomCalc.multVectorWithMatrix(aIdx, modelview);
      pickedItem = new ComponentElement(this, 1, selectBuf.get(offset));
      maxZ[0] = GeomCalc.getZ(aIdx);
      GeomCalc.deleteVector(aIdx);
    }
  }

  public void setDrawType(String type) {
    int id = ArrayTools.indexInArray(DRAW_TYPES, type);
    // A name not found in DRAW_TYPES gives -1 and leaves the draw type unchanged.
    if (id != -1) {
      drawType = DRAW_TYPE_VALUES[id];
      needRecreateDisplayList = true;
    }
  }

  public String getDrawType() {
    return DRAW_TYPES[drawType];
  }


  public boolean isAcceptor() {
    return (pharmacophoreType & ACCEPTOR_TYPE) != 0;
  }

  public void setAcceptor(boolean flag) {
    setType(ACCEPTOR_TYPE, flag);
    setColor();
    needRecreateDisplayList = true;
  }


  public boolean isDonor() {
    return (pharmacophoreType & DONOR_TYPE) != 0;
  }

  public void setDonor(boolean flag) {
    setType(DONOR_TYPE, flag);
    setColor();
    needRecreateDisplayList = true;
  }


  public boolean isHydrophobic() {
    return (pharmacophoreType & HYDROPHOBIC_TYPE) != 0;
  }

  public void setHydrophobic(boolean flag) {
    setType(HYDROPHOBIC_TYPE, flag);
    setColor();
    needRecreateDisplayList = true;
  }


  public boolean isAromatic() {
    return (pharmacophoreType & AROMATIC_TYPE) != 0;
  }

  public void setAromatic(boolean flag) {
    setType(AROMATIC_TYPE, flag);
    setColor();
    needRecreateDisplayList = true;
  }

  public boolean isAnionic() {
    return (pharmacophoreType & ANIONIC_TYPE) != 0;
  }

  public void setAnionic(boolean flag) {
    setType(ANIONIC_TYPE, flag);
    setColor();
    needRecreateDisplayList = true;
  }

  public boolean isCationic() {
    return (pharmacophoreType & CATIONIC_TYPE) != 0;
  }

  public void setCationic(boolean flag) {
    setType(CATIONIC_TYPE, flag);
    setColor();
    needRecreateDisplayList = true;
  }

  public boolean isExcluded() {
    return (pharmacophoreType & EXCLUDED_TYPE) != 0;
  }

  public void setExcluded(boolean flag) {
    setType(EXCLUDED_TYPE, flag);
    setColor();
    needRecreateDisplayList = true;
  }


  /**
   * Sets or clears only the given bits, leaving the other flags untouched.
   */
  private void setType(int type, boolean flag) {
    if (flag) {
      pharmacophoreType |= type;
    }
    else {
      pharmacophoreType &= (~type);
    }
  }


  /**
   * Maps low, medium and high to 1, 2 and 3; any other string changes nothing.
   */
  public void setRenderingQuality(String quality) {
    if (quality.equalsIgnoreCase("medium")) {
      if (renderingQuality != 2) {
        setRenderingQuality(2);
      }
    }
    else if (quality.equalsIgnoreCase("high")) {
      if (renderingQuality != 3) {
        setRenderingQuality(3);
      }
    }
    else if (quality.equalsIgnoreCase("low")) {
      if (renderingQuality != 1) {
        setRenderingQuality(1);
      }
    }
  }

  /**
   * An int other than 1, 2 or 3 is stored and marks the ball for rebuild, but precision keeps its
   * previous value.
   */
  public void setRenderingQuality(int quality) {
    if (renderingQuality == quality) {
      return;
    }
    renderingQuality = quality;
    if (quality == 3) {
      precision = DEFAULT_H_PRECISION;
    }
    else if (quality == 2) {
      precision = DEFAULT_M_PRECISION;
    }
    else if (quality == 1) {
      precision = DEFAULT_L_PRECISION;
    }
    needRecreateBall = true;
  }

  public void setDrawProperty(String propertyName, String propertyValue) {
    // A bare Quality is re-sent under the prefixed name so it is stored and handled like the other
    // point properties.
    if (propertyName.equals("Quality")) {
      setDrawProperty("PharmacophorePoint.Quality", propertyValue);
      return;
    }

    // The prefix check is case-sensitive while the matches below ignore case; Boolean.valueOf
    // yields true only for "true" in any case.
    if (!propertyName.startsWith("PharmacophorePoint")) {
      return;
    }

    storeDrawProperty(propertyName, propertyValue);

    if (propertyName.equalsIgnoreCase("PharmacophorePoint.DrawType")) {
      setDrawType(propertyValue);
    }
    else if (propertyName.equalsIgnoreCase("PharmacophorePoint.Quality")) {
      setRenderingQuality(propertyValue);
    }
    else if (propertyName.equalsIgnoreCase("PharmacophorePoint.Acceptor")) {
      setAcceptor(Boolean.valueOf(propertyValue).booleanValue());
    }
    else if (propertyName.equalsIgnoreCase("PharmacophorePoint.Donor")) {
      setDonor(Boolean.valueOf(propertyValue).booleanValue());
    }
    else if (propertyName.equalsIgnoreCase("PharmacophorePoint.Hydrophobic")) {
      setHydrophobic(Boolean.valueOf(propertyValue).booleanValue());
    }
    else if (propertyName.equalsIgnoreCase("PharmacophorePoint.Aromatic")) {
      setAromatic(Boolean.valueOf(propertyValue).booleanValue());
    }
    else if (propertyName.equalsIgnoreCase("PharmacophorePoint.Anionic")) {
      setAnionic(Boolean.valueOf(propertyValue).booleanValue());
    }
    else if (propertyName.equalsIgnoreCase("PharmacophorePoint.Cationic")) {
      setCationic(Boolean.valueOf(propertyValue).booleanValue());
    }
    else if (propertyName.equalsIgnoreCase("PharmacophorePoint.Excluded")) {
      setExcluded(Boolean.valueOf(propertyValue).booleanValue());
    }
  }
}
