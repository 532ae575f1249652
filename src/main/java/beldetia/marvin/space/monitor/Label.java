package beldetia.marvin.space.monitor;

import beldetia.marvin.space.Colors;
import beldetia.marvin.space.ComponentElement;
import beldetia.marvin.space.GraphicComponent;
import beldetia.marvin.space.util.GLText;
import beldetia.marvin.util.GeomCalc;

import java.awt.Color;

import javax.media.opengl.GL;

/**
 * A monitor class used for displaying labels.
 *
 */

public class Label extends Monitor {

    /** Label text size. */
    public static final int LARGE_FONT_SIZE = 8;
    /** Label text size. */
    public static final int MEDIUM_FONT_SIZE = 7;
    /** Label text size. */
    public static final int SMALL_FONT_SIZE = 6;

    /** border drawing mode. */
    public static final int BORDER_MODE_NONE = 0;
    /** border drawing mode. */
    public static final int BORDER_MODE_OWN_COLOR = 1;
    /** border drawing mode. */
    public static final int BORDER_MODE_FOREGROUND_COLOR = 2;
    /** border drawing mode. */
    public static final int BORDER_MODE_BRIGHTER_FOREGROUND = 3;

    /** background drawing mode. */
    public static final int BACKGROUND_MODE_NONE = 0;
    /** background drawing mode. */
    public static final int BACKGROUND_MODE_OWN_COLOR = 1;

    /** Border color mode. */
    protected int borderColorMode = BORDER_MODE_OWN_COLOR;
    /** Background color mode. */
    protected int backgroundColorMode = BACKGROUND_MODE_OWN_COLOR;

    /** Number of labelled components. */
    protected static final int ITEM_COUNT = 1;


    /** Label position coordinates in the GraphicCell. */
    protected float[] position = {0, 0, 0};

    /** The width of the label in the Cell. */
    protected int sizeX = 10;
    /** The hight of the label in the Cell. */
    protected int sizeY = 10;

    /** The x coordinate of the label in the Cell. */
    protected double textPositionX;
    /** The y coordinate of the label in the Cell. */
    protected double textPositionY;


    /** Relative x coordinate compared to a given point in the Cell. */
    protected double relativeX = 0;
    /** Relative y coordinate compared to a given point in the Cell. */
    protected double relativeY = 0;


    /** Draw the label in 2D mode. */
    protected boolean draw2D = true;
    /** Draw a line to the position from the label box. */
    protected boolean drawRelation = false;
    /** A flag to indicate wether the position considered to be on the Z=0 plane. */
    protected boolean positionInPlane;


    /** If true then drawing properties passed to setDrawProperty are ignored. */
    protected boolean ignoreDrawProperties = false;


    /** Shift from the original x position. */
    protected int shiftx = 0;
    /** Shift from the original y position. */
    protected int shifty = 0;


    /** Label text. */
    protected String text;
    /** Size of the label text. */
    protected int labelSize = 8;
    /** Scale of labelsize. */
    protected float labelScale = 0.5f;


    /** foreground color of the label text. */
    protected byte[] foregroundColor = new byte[4];
    /** Background color of the label cell. */
    protected byte[] backgroundColor = new byte[4];
    /** Border color of the label cell. */
    protected byte[] borderColor = new byte[4];


    /** A flag to store that the background color set. */
    protected boolean backgroundColorChanged = false;
    /** A flag to store that the foreground color set. */
    protected boolean foregroundColorChanged = false;
    /** A flag to store that the border color set. */
    protected boolean borderColorChanged = false;

    /** The text drawing facility for openGL. */
    protected GLText gltext = null;

    /** Create a default label with green text, size=7, border color is default green */
    public Label() {
        // Defaults are medium size (7, overriding the field's 8), a green foreground, a black
        // background and a light green border, all with alpha 100.
        labelSize = 7;
        foregroundColor[0] = Colors.green[0];
        foregroundColor[1] = Colors.green[1];
        foregroundColor[2] = Colors.green[2];
        foregroundColor[3] = 100;
        backgroundColor[0] = 0;
        backgroundColor[1] = 0;
        backgroundColor[2] = 0;
        backgroundColor[3] = 100;

        borderColor[0] = Colors.reslightgreenB[0];
        borderColor[1] = Colors.reslightgreenB[1];
        borderColor[2] = Colors.reslightgreenB[2];
        borderColor[3] = 100;
    }


    /** Before using the drawing engine initializations has to be done at first by using the
      * openGL context. */
    protected void presetTextDraw() {
        // Without a GL context no GLText is created, so gltext stays null until a later call finds
        // a context.
        if (gl == null) {
            System.out.println("no gl!!");
            return;
        }
        // The GLText is built only once, from the values current at that moment. Later changes
        // reach it through the *Changed flags in setColor or directly in setLabelSize.
        if (gltext == null) {
            gltext = new GLText(this.gl, this.glu);
            gltext.setFont(labelSize);
            gltext.setScale(labelScale);
            gltext.setForegroundColor(foregroundColor);
            gltext.setBorderColor(borderColor);
            gltext.setBackgroundColor(backgroundColor);
        }
    }






    /*   Selectable implementation */

    /**
     * Returns the only component of this Sqelectable.
     * For subclasses overwrite this method to get Component which collects the features of the components in this
     * selectable
     */
    public ComponentElement getSelectedItem() {
        // A label holds at most ITEM_COUNT (1) item, so slot 0 is the only one.
        return selectedItems[0];
    }

    /**
     * @return 1
     * @see Selectable
     */
    public int maximumItemCount() {
        return ITEM_COUNT;
    }

    /**
     * If you add a component to a label set its position. Postion can be set only one time.
     * This label selects only one item.
     * @param ge the component
     * @see GraphicElement
     */
    public void selectItem(ComponentElement ge) {
        super.selectItem(ge);
        // The label takes the item's current coordinates, and turns on the line from the label box
        // to that point.
        ge.getCoordinates(position);
        drawRelation = true;
    }

    /**
     * If you add a component to a label set its position. Postion can be set only one time.
     * This label selects only one item.
     * @param ge the component
     * @see GraphicComponent
     */
    public void selectItem(GraphicComponent ge) {
        selectItem(ge.getComponentElement());
    }

    /**
     * Label has only one component. Returns the component of the labelled item,
     * or null if there is none.
     */
    public GraphicComponent getComponent() {
        return (selectedItems[0] == null) ? null : selectedItems[0].getComponent();
    }


    /** Refreshes the position from the coordinates of the labelled item */
    public void refresh() {
        // Requires a selected item in slot 0.
        selectedItems[0].getCoordinates(position);
    }

    /**
     * Get the coordinates of the label position
     */
    public void getCoordinates(float[] c) {
        c[0] = position[0];
        c[1] = position[1];
        c[2] = position[2];
    }

    /**
     * Get the coordinates of the label position
     */
    public void getCoordinates(ComponentElement element, float[] c) {
        // The element is ignored, because a label has a single position.
        c[0] = position[0];
        c[1] = position[1];
        c[2] = position[2];
    }

    /** Returns the Labels text */
    public String getText() {
        return text;
    }

    /** Set the label text */
    public void setText(String text) {
        this.text = text;
    }

    /**
     * select monitor not primitive
     */
    public void select() {
        // Setting foregroundColorChanged makes the next setColor switch the text to
        // Colors.selected.
        if (active) {
            return;
        }
        active = true;
        foregroundColorChanged = true;
    }

    /**
     * unselect monitor not primitive
     */
    public void unSelect() {
        // Raises the flag so that the next draw restores the label's own foreground color.
        if (!active) {
            return;
        }
        active = false;
        foregroundColorChanged = true;
    }

    /**
     * unselect monitor not primitive
     */
    public void unSelect(ComponentElement ge) {
        if (!active) {
            return;
        }
        active = false;
        foregroundColorChanged = true;
    }


    /**
     * set the position of the label.
     * @param position pointer to a vector with 3 float values
     */
    void setPosition(int position) {
        // position is a GeomCalc vector handle. It is freed here, so the caller must not use it
        // afterwards.
        this.position[0] = GeomCalc.getX(position);
        this.position[1] = GeomCalc.getY(position);
        this.position[2] = GeomCalc.getZ(position);
        GeomCalc.deleteVector(position);
    }

    /** set the position of the label. */
    public void setPosition(float x, float y, float z) {
        this.position[0] = x;
        this.position[1] = y;
        this.position[2] = z;
    }

    /** set the position of label. */
    public void setPosition(float[] position) {
        this.position[0] = position[0];
        this.position[1] = position[1];
        this.position[2] = position[2];
    }

    /** set the position of the label. It is considered to be on the plane Z=0 */
    public void setPosition(float x, float y) {
        // z is left unchanged. positionInPlane makes draw2DPart pass x and y as integer window
        // coordinates instead of a projected 3D point.
        this.position[0] = x;
        this.position[1] = y;
        positionInPlane = true;
    }

    /** Shift the label with the mouse */
    public void shift(int x, int y) {

        // A shift is accepted only while the box stays inside the cell. This uses textPositionX/Y
        // from the last locateObject and sizeX/Y from the last draw2DPart.
        if ((x > 0) && (textPositionX < graphicCell.getRight() - sizeX)) {
            shiftx += x;
        } else if ((x < 0) && (textPositionX > graphicCell.getLeft())) {
            shiftx += x;
        }
        if ((y > 0) && (textPositionY + shifty < graphicCell.getTop() - sizeY)) {
            shifty += y;
        } else if ((y < 0) && (textPositionY > graphicCell.getButtom())) {
            shifty += y;
        }

    }

    /** Refreshes the label position from the labelled item */
    public void receiveNotificationOnCoordinateChange(GraphicComponent ge) {
        super.receiveNotificationOnCoordinateChange(ge);
        // Guards against an empty selection array before reading slot 0.
        if (selectedItems.length > 0) {
            selectedItems[0].getCoordinates(position);
        }
    }


    /*  Drawable implementation */

    /** 3D Drawing mode for labels is not implemented */
    public void draw() {
        return;
    }

    /**
     * Draw a label in 3D space if draw2d = false
     */
    public void drawTransparentPart() {
        if (!visible || hasInvisibleItem()) {
            return;
        }

        presetTextDraw();
        gl.glEnable(GL.GL_BLEND);
        // Every GeomCalc.newVector here is matched by a deleteVector at the end of the method.
        int coordinates = GeomCalc.newVector(position);

        // Pending color changes are pushed to gltext before the text is drawn.
        setColor();
        if (text != null) {
            // Explicit text takes precedence over the labelled item's description.
            gltext.drawLabel3D(coordinates, text, irm);
        } else if (selectedItems[0] != null) {
            gltext.drawLabel3D(coordinates, selectedItems[0].getDescription(), irm);
        }

        gl.glDisable(GL.GL_BLEND);
        GeomCalc.deleteVector(coordinates);
    }

    /** @return !draw2D */
    public boolean hasTransparentPart() {
        return !draw2D;
    }

    /** @return draw2D */
    public boolean has2DPart() {
        return draw2D;
    }


    /** The z coordinate is considered to be our given value. */
    public float getZCoordinateTo2DPart() {
        return position[2];
    }

    /** Draws a label in the plane. This can realized only if draw2D = true */
    public void draw2DPart() {
        if (!visible || hasInvisibleItem()) {
            return;
        }
        presetTextDraw();
        // Lighting is off while the flat text is drawn, and it is re-enabled at the end.
        gl.glDisable(GL.GL_LIGHTING);

        int coordinates = GeomCalc.newVector(position);

        setColor();

        if (text != null) {

            if (positionInPlane) {
                gltext.drawLabelRelatively(7168, 0, 0,
                                          (int)position[0], (int)position[1], text, shiftx, shifty, drawRelation);
            } else {
                gltext.drawLabelRelatively(7168, 0, 0,
                                           coordinates, text, shiftx, shifty, drawRelation);
            }
        } else if (selectedItems[0] != null) {
            gltext.drawLabelRelatively(7168, 0, 0, coordinates,
                                       selectedItems[0].getDescription(),
                                       shiftx, shifty, drawRelation);
        }

        // The size of the box just drawn is kept for picking in locateObject and for the bounds in
        // shift.
        sizeX = gltext.getLastWidth();
        sizeY = gltext.getLastHeight();

        GeomCalc.deleteVector(coordinates);
        gl.glEnable(GL.GL_LIGHTING);
    }

    /**
     * @return if no components then true otherwise selectedItems[0].isVisible()
     * @see GraphicComponent#setVisible(boolean b)
     */
    public boolean hasInvisibleItem() {
        // A label with no item is hidden only when it also has no text.
        if (selectedItems[0] == null) {
            return (text == null);
        }
        return !selectedItems[0].isVisible();
    }

    /**
     * Each flag is cleared after its value is pushed, so a change is sent to gltext once. While
     * active, the selection color replaces the own foreground.
     */
    private void setColor() {
        if (foregroundColorChanged) {
            if (active) {
                gltext.setForegroundColor(Colors.selected);
            } else {
                gltext.setForegroundColor(foregroundColor);
            }
            foregroundColorChanged = false;
        }
        if (backgroundColorChanged) {
            if (backgroundColorMode == BACKGROUND_MODE_NONE) {
                gltext.setBackgroundColor(null);
            } else {
                gltext.setBackgroundColor(backgroundColor);
            }
            backgroundColorChanged = false;
        }
        if (borderColorChanged) {
            if (borderColorMode == BORDER_MODE_NONE) {
                gltext.setBorderColor(null);
            } else {
                gltext.setBorderColor(borderColor);
            }
            borderColorChanged = false;
        }
    }

    /**
     * In 3D mode returns -1.0 else checks whether point(x,y) is in the
     * labels area and if so sets the picked item
     * @param x the screen x cooordinate
     * @param y the screen y cooordinate
     * @see Drawable#locateObject(int, int)
     */
    public double locateObject(int x, int y) {
        // Picking works only in 2D mode, and only after a draw has created gltext.
        if (!draw2D || gltext == null) {
            return -1.0;
        }
        // Converts the text origin to window coordinates by adding the cell's left and bottom. The
        // result is cached for shift.
        textPositionX = gltext.getTextPositionX() + graphicCell.getLeft();
        textPositionY = gltext.getTextPositionY() + graphicCell.getButtom();
        // The edges are excluded. With textPositionX 100 and sizeX 40, only x from 101 to 139
        // picks.
        boolean pick = ((x > textPositionX) && (x - textPositionX < sizeX) &&
                        (y > textPositionY) && (y - textPositionY < sizeY));
        if (pick) {
            pickedItem = new ComponentElement(this, ITEM_COUNT, 0);
        }
        return pick ? pickedIndicator() : -1.0;
    }


    /*   Other   */

    /**
     * Set the size of the font. Modes are [Large, Medium, Small]. If intended then you can give
     * a float parameter which represent the size ratio of the font.
     */
    protected void setLabelSize(String size) {

        // A null size throws NullPointerException here.
        if (size.equalsIgnoreCase("Small")) {
            labelSize = SMALL_FONT_SIZE;
            labelScale = 0.25f;
        } else if (size.equalsIgnoreCase("Medium")) {
            labelSize = MEDIUM_FONT_SIZE;
            labelScale = 0.5f;
        } else if (size.equalsIgnoreCase("Large")) {
            labelSize = LARGE_FONT_SIZE;
            labelScale = 1.0f;
        } else { // float
            // Any other string is read as a scale only, and labelSize stays as it is. If parsing
            // fails, the previous scale is kept.
            try {
                labelScale = Float.parseFloat(size);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // An existing GLText is updated at once. Otherwise presetTextDraw applies the values when
        // it creates one.
        if (gltext != null) {
            gltext.setFont(labelSize);
            gltext.setScale(labelScale);
        }
    }

    /**
     * Can be used in subclasses for calculating the x coordinate of label.
     * Default is 0.0
     */
    public void setRelativeXCoordinate(float x) {
        this.relativeX = x;
    }

    /**
     * Can be used in subclasses for calculating the y coordinate of label.
     * Default is 0.0
     */
    public void setRelativeYCoordinate(float y) {
        this.relativeY = y;
    }

    /** @return the FOREground color [r,g,b,a] */
    public byte[] getForegroundColor() {
        return foregroundColor;
    }

    /** set FOREground rgb color and border color*/
    public void setForegroundColor(Color c) {
        // Each channel is halved, so 0..255 maps to 0..127 (200 becomes 100). Alpha is kept.
        foregroundColor[0] = (byte)(c.getRed() / 2);
        foregroundColor[1] = (byte)(c.getGreen() / 2);
        foregroundColor[2] = (byte)(c.getBlue() / 2);
        Colors.checkRange(foregroundColor);
        foregroundColorChanged = true;
        // In the foreground-derived border modes the border follows the new color.
        setBorderColor();
    }

    /** @return the background color [r,g,b,a] */
    public byte[] getBackgroundColor() {
        return backgroundColor;
    }

    /** set background rgb color and border color */
    public void setBackgroundColor(Color c) {
        // null turns the background off and keeps the previous color.
        if (c == null) {
            setBackgroundColorMode(BACKGROUND_MODE_NONE);
            return;
        }
        backgroundColor[0] = (byte)(c.getRed() / 2);
        backgroundColor[1] = (byte)(c.getGreen() / 2);
        backgroundColor[2] = (byte)(c.getBlue() / 2);
        Colors.checkRange(backgroundColor);
        backgroundColorChanged = true;
        setBorderColor();
    }

    /** @see #setBackgroundColor(Color c) */
    public void setBackgroundColorMode(int mode) {
        if (backgroundColorMode == mode) {
            return;
        }
        backgroundColorMode = mode;
        backgroundColorChanged = true;
    }

    /** @return the border color [r,g,b,a] */
    public byte[] getBorderColor() {
        return borderColor;
    }

    /** set border rgb color and border drawing mode to "own color" */
    public void setBorderColor(Color c) {
        // An explicit border color always switches to own-color mode.
        if (borderColorMode != BORDER_MODE_OWN_COLOR) {
            borderColorMode = BORDER_MODE_OWN_COLOR;
        }

        borderColor[0] = (byte)(c.getRed() / 2);
        borderColor[1] = (byte)(c.getGreen() / 2);
        borderColor[2] = (byte)(c.getBlue() / 2);
        borderColorChanged = true;
    }

    /** @see #setBorderColor(Color c) */
    public void setBorderColorMode(int mode) {
        if (borderColorMode == mode) {
            return;
        }
        borderColorMode = mode;
        // Re-derives the border for the new mode. For BORDER_MODE_NONE this raises
        // borderColorChanged, so setColor passes null.
        setBorderColor();
    }

    /** set border color according to the border drawing mode*/
    private void setBorderColor() {
        // Own-color mode keeps borderColor and raises no flag.
        if (borderColorMode == BORDER_MODE_OWN_COLOR) {
            return;
        }
        if (borderColorMode == BORDER_MODE_FOREGROUND_COLOR) {
            System.arraycopy(foregroundColor, 0, borderColor, 0, 4);
        } else if (borderColorMode == BORDER_MODE_BRIGHTER_FOREGROUND) {
            Colors.brighter(borderColor, foregroundColor);
        }
        // Also reached for BORDER_MODE_NONE and any unknown mode. The border array is then
        // untouched, but setColor is forced to refresh.
        borderColorChanged = true;
    }


    /**
     * Set the 2D drawing mode. These fucntion is important by subclassing to set a label 3D
     * drawing mode which overwrites the default mode.
     */
    public void setLabel2DDrawing(boolean b) {
        draw2D = b;
    }

    /**
     * If true then drawing properties passed to setDrawProperty are ignored.
     */
    public void ignoreDrawProperties(boolean b) {
        ignoreDrawProperties = b;
    }

    /**
     * Set drawing properties.
     * properties: "Label.Size", "Label.ForegroundColor", "Label.BackgroundColor",
     * "Label.Background", "Label.BorderColor", "Label.Border", "Label.Draw2D",
     * "Label.DrawRelation"
     */
    public void setDrawProperty(String propertyName, String propertyValue) throws Exception {


        if (ignoreDrawProperties) {
            return;
        }

        if (propertyName.equals("Label.Size")) {
            setLabelSize(propertyValue);
            // Only the size is recorded through storeDrawProperty.
            storeDrawProperty(propertyName, propertyValue);
        } else if (propertyName.equals("Label.ForegroundColor")) {
            // Color.decode throws NumberFormatException on an unparsable value, and it propagates
            // to the caller.
            setForegroundColor(Color.decode(propertyValue));
        } else if (propertyName.equals("Label.BackgroundColor")) {
            setBackgroundColor(Color.decode(propertyValue));
        } else if (propertyName.equals("Label.Background")) {
            // Boolean.valueOf is true only for "true" in any case. Any other value, including
            // null, switches the background off.
            if (Boolean.valueOf(propertyValue).booleanValue()) {
                setBackgroundColorMode(BACKGROUND_MODE_OWN_COLOR);
            } else {
                setBackgroundColorMode(BACKGROUND_MODE_NONE);
            }
        } else if (propertyName.equals("Label.BorderColor")) {
            setBorderColor(Color.decode(propertyValue));
        } else if (propertyName.equals("Label.Border")) {
            if (Boolean.valueOf(propertyValue).booleanValue()) {
                setBorderColorMode(BORDER_MODE_OWN_COLOR);
                // Needed because switching to own-color mode raises no flag. Without it, a border
                // turned off earlier would stay null in gltext.
                borderColorChanged = true;
            } else {
                setBorderColorMode(BORDER_MODE_NONE);
            }
        } else if (propertyName.equals("Label.Draw2D")) {
            setLabel2DDrawing(Boolean.valueOf(propertyValue).booleanValue());
        } else if (propertyName.equals("Label.DrawRelation")) {
            drawRelation = Boolean.valueOf(propertyValue).booleanValue();
        }

    }


}
