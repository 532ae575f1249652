package beldetia.marvin.space.util;

import beldetia.marvin.util.GeomCalc;
import beldetia.util.StringUtil;

import com.sun.opengl.util.GLUT;

import javax.media.opengl.GL;
import javax.media.opengl.glu.GLU;

/**
 * GLUT text writing utility class.
 *
 * @marvin.cluster space
 */
public class GLText {

    /** SMALL_CHARS font.*/
    public final static int SMALL_CHARS = 6;
    /** MED_CHARS font.*/
    public final static int MED_CHARS = 7;
    /** LARGE_CHARS font.*/
    public final static int LARGE_CHARS = 8;

    private GL gl;
    private GLU glu;
    private GLUT glut = new GLUT();
    private int font = LARGE_CHARS;
    private byte[] foreground = new byte[]{127, 127, 127, 127}; //defaults to grey
    private byte[] background = new byte[]{0, 0, 0, 127}; //defaults to black
    private byte[] border = new byte[]{127, 127, 127, 127}; //defaults to grey
    private double[] textPosWindow = new double[3];
    private float borderWidth = 1.f;
    private float textLineWidth = 2.f;
    private float scale = 1.f;
    private boolean drawBorder = true;
    private boolean drawBackground = true;
    private int width;
    private int height;

    public GLText(GL gl, GLU glu) {
        this.gl = gl;
        this.glu = glu;
    }

    /** Return coordinates of last text printing.*/
    public double[] getTextPosition() {
        return textPosWindow;
    }

    /** Return x coordinate of last text printing.*/
    public double getTextPositionX() {
        return textPosWindow[0];
    }

    /** Return y coordinate of last text printing.*/
    public double getTextPositionY() {
        return textPosWindow[1];
    }

    /**
     * Print a line of text on coordinates of a specified point
     * @param atom index of /point/
     * @param s text to be printed
     */
    public void printString(int atom, String s) {
        gl.glColor3bv(foreground, 0);
        gl.glRasterPos3d(GeomCalc.getX(atom), GeomCalc.getY(atom), GeomCalc.getZ(atom));
        glut.glutBitmapString(font, s);
    }

    /**
     * Print a line of text on specified viewport coordinates
     * @param x x coordinate of  the point at which the line begins
     * @param y y coordinate of  the point at which the line begins
     * @param s text to be printed
     */
    public void printString2D(double x, double y, String s) {
        gl.glColor4bv(foreground, 0);
        gl.glRasterPos2d(x, y);
        glut.glutBitmapString(font, s);
    }

    /**
     * Draws 3D text (stroke mode) on a specified point.
     * @param textPosition the point of text device in 3D space
     * @param text the text to write
     * @param irm the actual rotation matrix index
     */
    public void drawLabel3D(int textPosition, String text, int irm) {
        float x = GeomCalc.getX(textPosition);
        float y = GeomCalc.getY(textPosition);
        float z = GeomCalc.getZ(textPosition);
        // Stroke width in font units of font 0, taken before any scaling; it sets the box width
        // and is reused as the target width below.
        int w = glut.glutStrokeLength(0, text);
        // 119 is used as the fixed height of the stroke box in font units, so the quad below is
        // w+2 by 122 before the scale/100 transform shrinks it.
        int h = 119;
        
        gl.glPushMatrix();
            gl.glTranslated(x, y, z);
            // The rotation matrix is applied after moving to the point, so the label turns with
            // the view about its anchor rather than about the origin.
            gl.glMultMatrixf(GeomCalc.getMatrix(irm), 0);           
            // Small offset so the label sits beside the point instead of covering it.
            gl.glTranslated(0.3f, 0.3f, 0.3f);
            // scale 1 maps 100 font units to one model unit, so a 119 high box becomes about 1.19
            // units tall.
            gl.glScalef(scale/100f, scale/100f, scale/100f);

            if (drawBackground){
                //the background
                gl.glColor4bv(background, 0);
                gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_FILL);
                gl.glBegin(GL.GL_QUADS);
                    gl.glNormal3f(0.f, 0.f, 1.f);
                    gl.glVertex3f(0.f, 0.f, 0.f);
                    gl.glVertex3f(w+2, 0.f, 0.f);
                    gl.glVertex3f(w+2, h+3, 0.f);
                    gl.glVertex3f( 0.f, h+3, 0.f);
                gl.glEnd();
            }
            if (drawBorder){
                //border
                gl.glLineWidth(borderWidth);
                gl.glColor4bv(border, 0);
                gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_LINE);
                gl.glBegin(GL.GL_QUADS);
                    gl.glNormal3f(0.f, 0.f, 1.f);
                    gl.glVertex3f(0.f, 0.f, 0.f);
                    gl.glVertex3f(w+2, 0.f, 0.f);
                    gl.glVertex3f(w+2, h+3, 0.f);
                    gl.glVertex3f( 0.f, h+3, 0.f);
                gl.glEnd();
            }

            //text
            gl.glColor3bv(foreground, 0);
            gl.glLineWidth(textLineWidth);
            // Moves the text 1 right and 3 up inside the box, matching the +2 and +3 margins of
            // the quad.
            gl.glTranslated(1., 3., 1.);
            int l = glut.glutStrokeLength(0, text);
            // Scales the stroke text so its length l matches w; since both come from the same call
            // on the same text the factor is 1, and an empty text gives 0/0 and a NaN scale.
            gl.glScalef((float)w / (float)l, (float)w / (float)l, (float)w / (float)l);
            glut.glutStrokeString(0, text);
        gl.glPopMatrix();
        // Restores fill mode, because the border step leaves polygon mode on GL_LINE for later
        // drawing.
        gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_FILL);
    }

    /**
     * Draws the text on viewport position of /point/ (point in window space).
     * For picking mode.
     * @param mode GL_SELECT mode
     * @param mousex x position of mouse
     * @param mousey y position of mouse
     * @param textPosition point index (may be /unanchored point/)
     * @param text text to be written
     * @param viewport the actual viewport
     * @param modelview the actual modelview matrix
     * @param projection the actual projection matrix
     */
    public void drawLabel(int mode, int mousex, int mousey, int textPosition,
        String text, int[] viewport, double[] modelview, double[] projection) {

        // Uses the caller's matrices, so in selection mode the projection is the one in force
        // before the pick matrix replaced it.
        countTextPosWindow(textPosition, viewport, modelview, projection);
        drawLabel(mode, mousex, mousey, text, viewport);
    }

    /**
     * Draws the text on viewport position of /point/ (point in window space).
     * For render mode.
     * @param mode GL_RENDER mode
     * @param mousex x position of mouse
     * @param mousey y position of mouse
     * @param textPosition point index (may be /unanchored point/)
     * @param text text to be written
     */
    public void drawLabel(int mode, int mousex, int mousey, int textPosition, String text) {
        int[] viewport = new int[4];
        gl.glGetIntegerv(GL.GL_VIEWPORT, viewport, 0);
        // Reads the current modelview and projection; valid only while the scene matrices are
        // still loaded.
        countTextPosWindow(textPosition, viewport);
        drawLabel(mode, mousex, mousey, text, viewport);
    }

    private void drawLabel(int mode, int mousex, int mousey, String text, int[] viewport){
        // gluProject returns window coordinates including the viewport origin; subtracting it
        // gives coordinates relative to the ortho projection set up below, whose origin is the
        // viewport corner.
        textPosWindow[0] -= viewport[0];
        textPosWindow[1] -= viewport[1];
        int x1 = (int)textPosWindow[0];
        int y1 = (int)textPosWindow[1];
        int x2 = x1 + getBitmapLength(font, text);
        // Box height is the fixed per-font height from getBitmapHeight, not measured from the
        // glyphs.
        int y2 = y1 + getBitmapHeight(font);
        
        gl.glMatrixMode(GL.GL_MODELVIEW);
        gl.glPushMatrix();
            // Both matrices are replaced by identity plus an ortho projection so the rectangle and
            // raster position are in pixels; both are pushed first so the scene matrices come back
            // after.
            gl.glLoadIdentity();
            gl.glMatrixMode(GL.GL_PROJECTION);
            gl.glPushMatrix();
                gl.glLoadIdentity();
                gl.glDisable(GL.GL_LIGHTING);
                gl.glDisable(GL.GL_DEPTH_TEST);
                if (mode == GL.GL_SELECT){ //selection
                    // The pick matrix must be multiplied in before glOrtho so it narrows the 5x5
                    // pixel region around the mouse in window space.
                    glu.gluPickMatrix(mousex, mousey, 5., 5., viewport, 0);
                }
                gl.glOrtho(0.0, viewport[2], 0.0, viewport[3], -1.0, 1.0);

                if (drawBackground){
                    //the background
                    gl.glColor4bv(background, 0);
                    // A 2 pixel margin on every side of the text box.
                    gl.glRectd(x1-2, y1-2, x2+2, y2+2);
                }
                if (drawBorder){
                    //border
                    gl.glLineWidth(borderWidth);
                    gl.glColor4bv(border, 0);                    
                    gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_LINE);
                    gl.glRectd(x1-2, y1-2, x2+2, y2+2);
                    // Fill mode is restored right away so the text and later drawing are not left
                    // in line mode.
                    gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_FILL);
                }

                //text
                printString2D(x1, y1, text);
            gl.glPopMatrix();
        gl.glMatrixMode(GL.GL_MODELVIEW);
        gl.glPopMatrix();
        // Depth test and lighting are always switched on here whatever their state was before the
        // call.
        gl.glEnable(GL.GL_DEPTH_TEST);
        gl.glEnable(GL.GL_LIGHTING);
    }


    /**
     * Draws the text relative to the viewport position of /point/ (point in window space).
     * @param mode GL_SELECT or GL_RENDER mode
     * @param mousex x position of mouse
     * @param mousey y position of mouse
     * @param textPosition point index (may be /unanchored point/)
     * @param text text to be written
     * @param shiftx coordinate of /point/ + /shiftx/ = x position of the text
     * @param shifty coordinate of /point/ + /shifty/ = y position of the text
     */
    public void drawLabelRelatively(int mode, int mousex, int mousey, int textPosition,
        String text, int shiftx, int shifty){

        int[] viewport = new int[4];
        gl.glGetIntegerv(GL.GL_VIEWPORT, viewport, 0);
        countTextPosWindow(textPosition, viewport);
        // Converted to viewport-relative coordinates here, so the private overload must not
        // subtract the origin again.
        textPosWindow[0] -= viewport[0];
        textPosWindow[1] -= viewport[1];
        drawLabelRelatively(mode, mousex, mousey, text, shiftx, shifty, true);
    }

    /**
     * Draws the text relative to the viewport position of /point/ (point in window space).
     * @param mode GL_SELECT or GL_RENDER mode
     * @param mousex x position of mouse
     * @param mousey y position of mouse
     * @param textPosition point index (may be /unanchored point/)
     * @param text text to be written
     * @param shiftx coordinate of /point/ + /shiftx/ = x position of the text
     * @param shifty coordinate of /point/ + /shifty/ = y position of the text
     * @param drawRelation if true, a line will be drawn between text and /point/
     */
    public void drawLabelRelatively(int mode, int mousex, int mousey, int textPosition,
        String text, int shiftx, int shifty, boolean drawRelation) {

        int[] viewport = new int[4];
        gl.glGetIntegerv(GL.GL_VIEWPORT, viewport, 0);
        countTextPosWindow(textPosition, viewport);
        textPosWindow[0] -= viewport[0];
        textPosWindow[1] -= viewport[1];
        drawLabelRelatively(mode, mousex, mousey, text, shiftx, shifty, drawRelation);
    }

    /**
     * Draws the text relative to the specified viewport position.
     * @param mode GL_SELECT or GL_RENDER mode
     * @param mousex x position of mouse
     * @param mousey y position of mouse
     * @param x x viewport position
     * @param y y viewport position
     * @param text text to be written
     * @param shiftx coordinate of /point/ + /shiftx/ = x position of the text
     * @param shifty coordinate of /point/ + /shifty/ = y position of the text
     */
    public void drawLabelRelatively(int mode, int mousex, int mousey, int x, int y,
        String text, int shiftx, int shifty){

        int[] viewport = new int[4];
        gl.glGetIntegerv(GL.GL_VIEWPORT, viewport, 0);
        textPosWindow[0] = x;
        // y is flipped because callers pass a top-left origin coordinate, while the GL window
        // origin is bottom-left; with a 600 high viewport, y=100 becomes 500.
        textPosWindow[1] = viewport[3]-y;
        drawLabelRelatively(mode, mousex, mousey, text, shiftx, shifty, false);
    }

    /**
     * Draws the text relative to the specified viewport position.
     * @param mode GL_SELECT or GL_RENDER mode
     * @param mousex x position of mouse
     * @param mousey y position of mouse
     * @param x x viewport position
     * @param y y viewport position
     * @param text text to be written
     * @param shiftx coordinate of /point/ + /shiftx/ = x position of the text
     * @param shifty coordinate of /point/ + /shifty/ = y position of the text
     * @param drawRelation if true, a line will be drawn between text and the specified viewport position
     */
    public void drawLabelRelatively(int mode, int mousex, int mousey, int x, int y,
        String text, int shiftx, int shifty, boolean drawRelation){

        int[] viewport = new int[4];
        gl.glGetIntegerv(GL.GL_VIEWPORT, viewport, 0);
        textPosWindow[0] = x;
        textPosWindow[1] = viewport[3]-y;
        drawLabelRelatively(mode, mousex, mousey, text, shiftx, shifty, drawRelation);
    }

    private void drawLabelRelatively(int mode, int mousex, int mousey, String text, int shiftx, int shifty, boolean drawRelation) {
        int[] viewport = new int[4];
        gl.glGetIntegerv(GL.GL_VIEWPORT, viewport, 0);
        
        // The anchor is truncated to whole pixels before the shift is added.
        int x1 = (int)textPosWindow[0] + shiftx;
        int y1 = (int)textPosWindow[1] + shifty;
        String[] textlines = StringUtil.split(text, "\n");
        int height = getBitmapHeight(font);
        int x2 = x1 + getWidth(textlines);
        // Height is one font height per line, so three LARGE_CHARS lines give 54 pixels.
        int y2 = y1 + height*textlines.length;
        // Stored before clamping, so getLastWidth and getLastHeight report the full text size even
        // if the box is shifted.
        width = x2 - x1;
        this.height = y2 - y1;

        // The box is slid back inside the viewport keeping its size; with width 800 and x2 = 850,
        // both ends move 50 left. The left check runs second, so a box wider than the viewport
        // ends up starting at 0 and sticking out on the right.
        if (x2 > viewport[2]){ //if the viewport is too small
            x1 -= x2 - viewport[2];
            x2 = viewport[2];
        }
        if (x1 < 0){ //if the viewport is too small
            x2 -= x1;
            x1 = 0;
        }
        // Same rule vertically: the top edge is checked first, then the bottom edge wins if the
        // box is taller than the viewport.
        if (y2 > viewport[3]){ //if the viewport is too small
            y1 -= y2 - viewport[3];
            y2 = viewport[3];
        }
        if (y1 < 0){ //if the viewport is too small
            y2 -= y1;
            y1 = 0;
        }

        gl.glDisable(GL.GL_LIGHTING);
        gl.glMatrixMode(GL.GL_MODELVIEW);
        gl.glPushMatrix();
            gl.glLoadIdentity();
            gl.glMatrixMode(GL.GL_PROJECTION);
            gl.glPushMatrix();
                gl.glLoadIdentity();
                gl.glDisable(GL.GL_DEPTH_TEST);
                if (mode == GL.GL_SELECT){ //selection
                    glu.gluPickMatrix(mousex, mousey, 5., 5., viewport, 0);
                }
                gl.glOrtho(0.0, viewport[2], 0.0, viewport[3], -1.0, 1.0);

                gl.glColor3bv(foreground, 0);
                gl.glLineWidth(1.f);
                if (drawRelation){
                    //a line from text to atom
                    gl.glEnable(GL.GL_BLEND);
                    gl.glBegin(GL.GL_LINES);
                        gl.glVertex2d(x1, y1);
                        // The line runs from the clamped box corner back to the unshifted anchor,
                        // so it must be drawn before textPosWindow is overwritten below.
                        gl.glVertex2d((int)textPosWindow[0], (int)textPosWindow[1]);
                    gl.glEnd();
                    gl.glDisable(GL.GL_BLEND);
                }
                // From here textPosWindow holds the clamped corner of the drawn box, which
                // getTextPosition then returns.
                textPosWindow[0] = x1;
                textPosWindow[1] = y1;

                if (drawBackground){
                    //the background
                    gl.glColor4bv(background, 0);
                    gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_FILL);
                    gl.glRectd(x1-2, y1-2, x2+2, y2+2);
                }
                if (drawBorder){                    
                    //border
                    gl.glLineWidth(borderWidth);
                    gl.glColor4bv(border, 0);
                    gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_LINE);
                    gl.glRectd(x1-2, y1-2, x2+2, y2+2);
                }

                //text
                if (textlines.length == 1){
                    printString2D(x1, y1, text);
                }else{
                    for (int i = 0; i < textlines.length; i++) {
                        // Lines are drawn bottom up from y1, so the first line lands highest; with
                        // 3 lines and height 18, line 0 is at y1+36.
                        printString2D(x1, y1+(textlines.length-1-i)*height, textlines[i]);
                    }
                }
            gl.glPopMatrix();
        gl.glMatrixMode(GL.GL_MODELVIEW);
        gl.glPopMatrix();
        gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_FILL);
        gl.glEnable(GL.GL_DEPTH_TEST);
        gl.glEnable(GL.GL_LIGHTING);
    }

    /**
     * Reads the matrices currently loaded in GL at call time.
     */
    private void countTextPosWindow(int textPosition, int[] viewport){
        double[] modelview = new double[16];
        double[] projection = new double[16];
        gl.glGetDoublev(GL.GL_MODELVIEW_MATRIX, modelview, 0);
        gl.glGetDoublev(GL.GL_PROJECTION_MATRIX, projection, 0);
        glu.gluProject(GeomCalc.getX(textPosition), GeomCalc.getY(textPosition), GeomCalc.getZ(textPosition),
            modelview, 0, projection, 0, viewport, 0, textPosWindow, 0);
    }


    private void countTextPosWindow(int textPosition, int[] viewport, double[] modelview, double[] projection) {
        glu.gluProject(GeomCalc.getX(textPosition), GeomCalc.getY(textPosition), GeomCalc.getZ(textPosition),
            modelview, 0, projection, 0, viewport, 0, textPosWindow, 0);
    }


    /**
     * Draws the text at specified position in specified viewport size.
     * @param x x position of the text
     * @param y y position of the text
     * @param w viewport width
     * @param h viewport height
     * @param text text to be written
     */
    public void drawLabel2D(int x, int y, int w, int h, String text){
        String[] textlines = StringUtil.split(text, "\n");
        gl.glDisable(GL.GL_LIGHTING);
        gl.glMatrixMode(GL.GL_MODELVIEW);
        gl.glPushMatrix();
            gl.glLoadIdentity();
            gl.glMatrixMode(GL.GL_PROJECTION);
            gl.glPushMatrix();
                gl.glLoadIdentity();
                gl.glDisable(GL.GL_DEPTH_TEST);
                gl.glOrtho(0.0, w, 0.0, h, -1.0, 1.0);
                int height = getBitmapHeight(font);
                int x2 = x + getWidth(textlines);
                int y2 = y + height*textlines.length;

                if (drawBackground){
                    //the background
                    gl.glColor3bv(background, 0);
                    gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_FILL);
                    gl.glRectd(x-2, y-2, x2+2, y2+2);
                }
                if (drawBorder){
                    //border
                    gl.glLineWidth(borderWidth);
                    gl.glColor3bv(border, 0);
                    gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_LINE);
                    gl.glRectd(x-2, y-2, x2+2, y2+2);
                }

                //text
                if (textlines.length == 1){
                    printString2D(x, y, text);
                }else{
                    for (int i = 0; i < textlines.length; i++) {
                        printString2D(x, y+(textlines.length-1-i)*height, textlines[i]);
                    }
                }
                gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_FILL);
            gl.glPopMatrix();
        gl.glMatrixMode(GL.GL_MODELVIEW);
        gl.glPopMatrix();
        gl.glEnable(GL.GL_DEPTH_TEST);
        gl.glEnable(GL.GL_LIGHTING);
    }

    /**
     * Box width is the widest line in bitmap pixels; an empty array gives 0.
     */
    private int getWidth(String[] textlines) {
        int maxlength = 0;
        for (int i = 0; i < textlines.length; i++) {
            int l = getBitmapLength(font, textlines[i]);
            if (l > maxlength){
                maxlength = l;
            }
        }
        return maxlength;
    }




    /** Set the font - see constants SMALL_CHARS, MED_CHARS, LARGE_CHARS - default is LARGE_CHARS */
    public void setFont(int font){
        this.font = font;
    }

    /** Set the size of the text (3d stroke style) */
    public void setScale(float s) {
        this.scale = s;
    }

    /** Set the drawing of border. If false no border will be drawn */
    public void setBorderDrawing(boolean b){
        this.drawBorder = b;
    }

    /**
     * Sets the text color
     * @param color new color (4 byte array)
     */
    public void setForegroundColor(byte[] color) {
        // Only RGB is copied; the alpha byte stays as set by setForegroundTransparency, so a
        // 3-element array is enough.
        foreground[0] = color[0];
        foreground[1] = color[1];
        foreground[2] = color[2];
    }

    /**
     * Sets the background color
     * @param color new color (4 byte array),
     * if null no background will be drawn
     */
    public void setBackgroundColor(byte[] color) {
        // null also switches the background off; a non-null color switches it back on.
        if (color == null){
            drawBackground = false;
        }else{
            drawBackground = true;
            background[0] = color[0];
            background[1] = color[1];
            background[2] = color[2];
        }
    }

    /**
     * Set the color of border
     * @param color new color (4 byte array),
     * if null no border will be drawn
     */
    public void setBorderColor(byte[] color) {
        if (color == null){
            drawBorder = false;
        }else{
            drawBorder = true;
            border[0] = color[0];
            border[1] = color[1];
            border[2] = color[2];
        }
    }

    /**
     * Set the transparency of foreground
     * @param alpha new transparency, expected to be between 0-127 (0 is transparent)
     */
    public void setForegroundTransparency(byte alpha) {
        // Signed bytes map 127 to full intensity in glColor4bv, so values above 127 cannot be
        // stored and negatives give negative alpha.
        foreground[3] = alpha;
    }

    /**
     * Set the transparency of background
     * @param alpha new transparency, expected to be between 0-127 (0 is transparent)
     */
    public void setBackgroundTransparency(byte alpha) {
        background[3] = alpha;
    }

    /**
     * Set the transparency of border
     * @param alpha new transparency, expected to be between 0-127 (0 is transparent)
     */
    public void setBorderTransparency(byte alpha) {
        border[3] = alpha;
    }

    /**
     * Sets the width of border
     * @param w new width - default is 1
     */
    public void setBorderWidth(float w) {
        this.borderWidth = w;
    }

    /**
     * @param font the actual font of text, see the constants
     * @param string text to be written
     * @return the bitmap length of text
     */
    public int getBitmapLength(int font, String string){
        return glut.glutBitmapLength(font, string);
    }

    /**
     * @param font the actual font of text, see the constants
     * @return the bitmap height of text
     */
    public int getBitmapHeight(int font){
        // Heights in pixels for the fonts used here; any other font value falls back to the
        // LARGE_CHARS height.
        switch(font){
            case SMALL_CHARS:
                return 10;
            case MED_CHARS:
                return 12;
            case LARGE_CHARS:
                return 18;
            default:
                return 18;
        }
    }

    public int getLastWidth() {
        return width;
    }

    public int getLastHeight() {
        return height;
    }


}
