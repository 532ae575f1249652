package beldetia.marvin.space;

import beldetia.marvin.util.GeomCalc;

import com.sun.opengl.util.BufferUtil;

import java.awt.Color;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.media.opengl.GL;

/**
 * This class represents 'in-memory' jMarvin surface objects.
 * 
 */
public class SurfaceComponent extends GraphicComponent 
{

    public static final int DOTTED_TYPE = 1;
    public static final int MESH_TYPE = 2;
    public static final int FILLED_TYPE = 3;
    public static final int TRANSPARENT_TYPE = 4;

    protected static final Color DEFAULT_COLOR = new Color(204,204,204);

    // surface size
    private int vertexCount=0;
    private int primitiveCount=0;
    // vertex coordinates
    private FloatBuffer vertices;
    // surface normals
    private FloatBuffer normals;
    // colors of vertices
    private ByteBuffer colors;
    // same colors as in colors, but with a lower alpha
    // for transparent draw
    private ByteBuffer trcolors;
    // the surface has one constant color by default
    private boolean constantColoring=true;
    // mapping vertices to primitives (triangles)
    private int[] primitives;
    // index of current node in primitives[]
    private int primitivePointer=0;
    // drawing type
    private int primitiveType=GL.GL_TRIANGLES;
    // the node count of the primitiveType
    // if primitiveType is polygon then it is the count of the vertices
    private int primitiveNodeCount=3;
    // draw the surface from a display list instead of vertex arrays
    private boolean drawWithDisplayList=false;
    private boolean rawDisplayListIsGenerated=false;
    private int rawDisplayList=0;
    private boolean dotListIsGenerated=false;
    private int dotList=0;
    // false while vertex indices are assumed to start at 1
    private boolean indicesStartWithZero=false;

    private boolean clippingEnabled=false;
    private boolean exclusiveDrawing=false;
    // Set while the draw type "Off" keeps the surface hidden.
    private boolean hiddenByOff=false;
    private byte[] exclusiveColor=Colors.lightgray;
    protected Color color=DEFAULT_COLOR;
    protected byte[] color3 = new byte[] { (byte)0x66, (byte)0x66, (byte)0x66 };

    private static float[] specular = new float[]{ 0.393548f, 0.271906f, 0.166721f, 1.000000f };
    private static float shininess = 2.0f ;

    /**
     * Constructor for vertexnumber vertices.
     * @param vertexnumber number of vertices
     */
    public SurfaceComponent(int vertexnumber)
    {
        super();
        modifiesOrigin = false;
        vertexCount = vertexnumber;
        drawType = FILLED_TYPE;
        allocate();
    }

    /**
     * Constructor for vertexnumber vertices and trianglenumber triangles.
     * @param vertexnumber number of vertices
     * @param trianglenumber number of triangles
     */
    public SurfaceComponent(int vertexnumber, int trianglenumber)
    {
        super();
        modifiesOrigin = false;
        vertexCount = vertexnumber;
        primitiveCount = trianglenumber;
        drawType = FILLED_TYPE;
        allocate();
    }

    /**
     * Constructor for vertexnumber vertices, nodecount nodes
     * and primitiveCount polygons.
     * @param vertexnumber number of vertices
     * @param primitiveCount number of primitives
     * @param primitiveType the openGL type of the primitive
     * @param nodecount number of polygon vertices
     */
    public SurfaceComponent(int vertexnumber, int primitiveCount, int primitiveType, int nodecount)
    {
        super();
        modifiesOrigin = false;
        this.vertexCount = vertexnumber;
        this.primitiveCount = primitiveCount;
        this.primitiveType = primitiveType;
        this.primitiveNodeCount = nodecount;
        drawType = FILLED_TYPE;
        allocate();
    }

    /* (non-Javadoc)
    * @see beldetia.marvin.space.GraphicComponent#onRemoveGraphicComponent()
    */
    public void onRemoveGraphicComponent()
    {
        super.onRemoveGraphicComponent();
        if ( dotListIsGenerated )
            gl.glDeleteLists(dotList,1);
        vertices.clear();
        if ( normals != null )
            normals.clear();
        colors.clear();
        trcolors.clear();
        vertices = null;
        normals = null;
        colors = null;
        trcolors = null;
        primitives = null;
    }

    /**
     * Sets drawing method. To draw the surface with an openGL
     * display list invoke this method with true parameter.
     * @param b 
     */
    public void setDrawing(boolean b)
    {
        drawWithDisplayList = b;
    }

    /**
     * Sets the primitive to draw the surface. Default 
     * is GL_TRIANGLES. nodecount has no meaning with
     * GL_TRIANGLES because it is redundant: every triangle
     * has three nodes.
     * Use the two-argument form to set the node count if type is GL_POLYGON.
     * @param i the openGL type of the primitive
     */
    public void setDrawingPrimitiveType(int i)
    {
        primitiveType = i;
    }

    public void setDrawingPrimitiveType(int i, int j)
    {
        primitiveType = i;
        primitiveNodeCount = j;
    }

    /**
     * Returns the number of vertices in the surface.
     * @return the number of vertices
     */
    public int getVertexCount()
    {
        return vertexCount;
    }

    /**
     * Returns the [3*n+0]th float value in vertex buffer.
     * (The x coordinate of [n]th vertex.)
     * @param n
     * @return [3*n+0]th float value in vertex buffer
     */
    public float getVertexX(int n)
    {
        return vertices.get(n*3);
    }

    /**
     * Returns the [3*n+1]th float value in vertex buffer.
     * (The y coordinate of [n]th vertex.)
     * @param n
     * @return [3*n+1]th float value in vertex buffer
     */
    public float getVertexY(int n)
    {
        return vertices.get(n*3 + 1);
    }

    /**
     * Returns the [3*n+2]th float value in vertex buffer.
     * (The z coordinate of [n]th vertex.)
     * @param n
     * @return [3*n+2]th float value in vertex buffer
     */
    public float getVertexZ(int n)
    {
        return vertices.get(n*3 + 2);
    }

    /**
     * Appends a vertex to the vertex buffer.
     * @return the index of the appended vertex
     */
    public int putVertex(float x, float y, float z)
    {
        // Returns the index of the vertex just written, counted from zero: after two vertices the
        // position is 6 floats, so the third vertex gets index 2.
        int position = vertices.position()/3;
        vertices.put(x);
        vertices.put(y);
        vertices.put(z);
        return position;
    }

    public int putVertex(float[] xyz)
    {
        // The array is written whole, so a caller passing more or fewer than three floats shifts
        // the index returned by every later call.
        int position = vertices.position()/3;
        vertices.put(xyz);
        return position;
    }

    /**
     * Returns the [n]th normal vector.
     * @param n index of normal
     * @return the [n]th normal vector
     */
    public int getNormal(int n)
    {
        return GeomCalc.newVector(normals.get(n*3 + 0),normals.get(n*3 + 1),normals.get(n*3 + 2));
    }

    void setNormal(int position, int norm)
    {
        normals.put(position*3+0,GeomCalc.getX(norm));
        normals.put(position*3+1,GeomCalc.getY(norm));
        normals.put(position*3+2,GeomCalc.getZ(norm));
    }

    /**
     * Appends a normal vector, allocating the normal buffer if needed.
     */
    public void putNormal(float x, float y, float z)
    {
        if ( normals == null )
            manuallySetNormals(true);
        normals.put(x);
        normals.put(y);
        normals.put(z);
    }

    public void putNormal(float[] xyz)
    {
        if ( normals == null )
            manuallySetNormals(true);
        normals.put(xyz);
    }

    public void putColorComponent(byte b)
    {
        colors.put(b);
        trcolors.put(b);
    }

    public void putColor(byte[] rgb)
    {
        colors.put(rgb[0]);
        colors.put(rgb[1]);
        colors.put(rgb[2]);
        // The opaque buffer gets alpha 127 and the transparent copy 63. As signed GL_BYTE colors,
        // 127 is full alpha and 63 is about half.
        colors.put((byte)127);
        trcolors.put(rgb[0]);
        trcolors.put(rgb[1]);
        trcolors.put(rgb[2]);
        trcolors.put((byte)63);
    }

    public int[] getPrimitives()
    {
        return primitives;
    }

    public int putTriangle(int v1, int v2, int v3)
    {
        // One zero among any triangle's corners marks the whole index set as zero-based, so
        // tidyIndices() will not shift it later. The check stays false only while every index seen
        // is nonzero.
        if ( !indicesStartWithZero )
            if ( v1 == 0 || v2 == 0 || v3 == 0 )
                indicesStartWithZero = true;
        primitives[primitivePointer++] = v1;
        primitives[primitivePointer++] = v2;
        primitives[primitivePointer++] = v3;
        // Returns the zero-based number of the triangle just stored, e.g. the second call leaves
        // the pointer at 6 and returns 1.
        return primitivePointer/3-1;
    }

    public void putPolygon(int[] n)
    {
        // Copies exactly primitiveNodeCount entries from n, so n must hold at least that many.
        // Like putTriangle, a zero index marks the whole index set as zero-based.
        for ( int i = 0; i < primitiveNodeCount; i++ )
        {
            if ( n[i] == 0 )
                indicesStartWithZero = true;
            primitives[primitivePointer++] = n[i];
        }
    }

    /**
     * Topology description is crucial with this method.
     * Invoke this method only if topology description is preset.
     */
    public void manuallySetNormals(boolean initOnly)
    {
        // Passing true only allocates an empty buffer of three floats per vertex for putNormal to
        // fill. Passing false computes one normal per primitive from the topology, so primitives
        // must already be filled.
        if ( initOnly )
            normals = BufferUtil.newFloatBuffer(vertexCount*3);
        else
            setNormals();
    }

    /**
     * Returns the color assigned to the surface
     * at half intensity, as RGB bytes.
     * @return the half intensity color of the surface
     */
    public byte[] getColor3()
    {
        return color3;
    }
  
    public Color getColor()
    {
        return color;
    }

    public void setColor(Color col)
    {
        color = col;
        // Each channel is halved, e.g. 204 becomes 102 (0x66). That keeps the values within the
        // signed byte range that glColor3b expects.
        color3[0]=(byte)(col.getRed()/2);
        color3[1]=(byte)(col.getGreen()/2);
        color3[2]=(byte)(col.getBlue()/2);
    }

    /**
     * Sets the color of the "exclusive".<br>
     * It is used with exclusive rendering type
     * @see setExclusiveDrawing
     * @param c color bytes
     */
    public void setExclusiveColor(byte[] c)
    {
        exclusiveColor = c;
    }

    /**
     * Sets exclusive drawing method.
     * Surface points with exclusiveColor color
     * are left out, while all other points
     * are drawn.
     * @param b true starts the exclusive mode
     * @see setExclusiveColor
     */
    public void setExclusiveDrawing(boolean b)
    {
        exclusiveDrawing = b;
    }

    private void dot()
    {
        // The disc list is compiled once and reused. It is rebuilt only when the list is deleted
        // on removal.
        if ( !dotListIsGenerated )
        {
            generateDotList();
            dotListIsGenerated = true;
        }
        gl.glDisable(GL.GL_LIGHTING);
        // Every vertex is drawn as a small disc turned
        // by the current irm
        for ( int current=0; current < vertexCount; current++ )
        {
            if ( !constantColoring )
            {
                byte c1 = colors.get(4*current);
                byte c2 = colors.get(4*current+1);
                byte c3 = colors.get(4*current+2);
                if ( exclusiveDrawing && c1 == exclusiveColor[0] &&
                    c2 == exclusiveColor[1] && c3 == exclusiveColor[2])
                    continue;
                else
                    gl.glColor3b(c1,c2,c3);
            }
            gl.glPushMatrix();
            gl.glTranslated(vertices.get(3*current+0),vertices.get(3*current+1),vertices.get(3*current+2));
            // Multiplying by irm turns each disc the same way, so every dot is drawn with the same
            // orientation.
            gl.glMultMatrixf(GeomCalc.getMatrix(irm),0);
            gl.glCallList(dotList);
            gl.glPopMatrix();
        }
        gl.glEnable(GL.GL_LIGHTING);
    }

    /**
     * Compiles an octagonal disc used to draw one dot.
     */
    private void generateDotList()
    {
        if ( dotList == 0 )
            dotList = gl.glGenLists(1);
        double h = 0.04; // Dot radius
        // The offset is cos 45° times the radius: with h=0.04 it is about 0.0283. It gives the
        // diagonal points of the octagon.
        double x2 = (Math.sqrt(2.0)/2.0) * h;
        double y2 = x2;

        gl.glNewList(dotList,GL.GL_COMPILE);
        gl.glBegin(GL.GL_TRIANGLE_FAN);
        gl.glVertex3d(0,0,0);
        gl.glVertex3d(-h,0,0);
        gl.glVertex3d(-y2,-x2,0);
        gl.glVertex3d(0,-h,0);
        gl.glVertex3d(y2,-x2,0);
        gl.glVertex3d(h,0,0);
        gl.glVertex3d(y2,x2,0);
        gl.glVertex3d(0,h,0);
        gl.glVertex3d(-y2,x2,0);
        // The first rim point is repeated so the fan closes the last of its eight triangles.
        gl.glVertex3d(-h,0,0);
        gl.glEnd();
        gl.glEndList();
    }
    
    private void mesh()
    {
        //openGL rendering
        gl.glEnable(GL.GL_BLEND);           
        // Depth writes are switched off so translucent lines do not hide geometry drawn after
        // them. Both settings are restored after filled() returns.
        gl.glDepthMask(false);              
        gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_LINE);          
        gl.glLineWidth(1.0f);              
        filled();
        gl.glDisable(GL.GL_BLEND);          
        gl.glDepthMask(true);                
        gl.glPolygonMode( GL.GL_FRONT_AND_BACK, GL.GL_FILL); 
    }

    private void filled()
    {
        // Exclusive drawing always goes through the per-primitive path, even without an index
        // array. It reads primitives, so it needs primitiveCount > 0.
        if (  exclusiveDrawing )
            drawNonColored();
        else if ( primitiveCount > 0 )
            indexedDraw();
        else 
            directDraw();
    }

    private void transparent()
    {
        //openGL rendering        
        gl.glEnable( GL.GL_BLEND );           
        gl.glDepthMask(false);                
        filled();
        gl.glDisable( GL.GL_BLEND );          
        gl.glDepthMask(true);                 
    }

    private void normals()
    {
        // Draw normal vectors as red lines
        // - direct rendering
        gl.glDisable(GL.GL_LIGHTING);        
        gl.glColor3bv(Colors.red,0);
        gl.glBegin(GL.GL_LINES);
        for ( int n=0; n < vertexCount; n ++ )
        {
            gl.glVertex3f(vertices.get(3*n),vertices.get(3*n+1),vertices.get(3*n+2));
            gl.glVertex3f(vertices.get(3*n)+normals.get(3*n),vertices.get(3*n+1)+normals.get(3*n+1),vertices.get(3*n+2)+normals.get(3*n+2));
        }
        gl.glEnd();
        gl.glEnable(GL.GL_LIGHTING);         
    }

    private void directDraw()
    {
        // Used when there is no index array; the vertices are consumed in buffer order, grouped by
        // primitiveType.
        gl.glDrawArrays(primitiveType,0,vertexCount);
    }

    private void indexedDraw()
    {
        // The count is the number of indices, not primitives: 100 triangles means 300 indices. The
        // indices must already be zero-based.
        gl.glDrawElements(primitiveType, primitiveNodeCount*primitiveCount, 
                          GL.GL_UNSIGNED_INT, IntBuffer.wrap(primitives));
    }

    private void drawNonColored()
    {
        // Draw only primitives without a node of exclusive color
        gl.glBegin(primitiveType);
        boolean draw;
        for ( int n = 0; n < primitiveCount; n++ )
        {
            draw = true;
            // With constant coloring no vertex is treated as having the exclusive color, so every
            // primitive is drawn.
            if ( !constantColoring )
                for ( int corner = 0; corner < primitiveNodeCount; corner ++ )
                {
                    int index = primitives[n*primitiveNodeCount+corner];
                    if ( colors.get(4*index) == exclusiveColor[0] &&
                         colors.get(4*index+1) == exclusiveColor[1] &&
                         colors.get(4*index+2) == exclusiveColor[2] )
                    {
                        draw = false;
                        break;
                    }
                }
            if ( draw )
            {
                for ( int corner = 0; corner < primitiveNodeCount; corner ++ )
                    gl.glArrayElement(primitives[n*primitiveNodeCount+corner]);
            }
        }
        gl.glEnd();
    }

    public void drawTransparentPart()
    {
        if ( !visible || gl == null )
            return;
        if ( vertexCount == 0 )
            return;

        if ( drawWithDisplayList )
            drawRawSurface();
         else 
            drawSurface();
    }

    /* (non-Javadoc)
     * @see beldetia.marvin.space.GraphicComponent#draw()
     */
    public void draw()
    {
        if ( !visible || gl == null )
            return;
        if ( vertexCount == 0 )
            return;
        // Mesh and transparent surfaces are skipped here because drawTransparentPart() draws them.
        // That keeps them out of the opaque pass.
        if ( drawType == MESH_TYPE || drawType == TRANSPARENT_TYPE)
          return;
        if ( drawWithDisplayList )
            drawRawSurface();
         else 
            drawSurface();
    }

    protected void drawSurface()
    {
        //openGL rendering        
      gl.glDisable(GL.GL_CULL_FACE);          
      if ( drawType  == MESH_TYPE || drawType  == TRANSPARENT_TYPE)
        gl.glColor4f(color.getRed()/255f,color.getGreen()/255f,color.getBlue()/255f,0.5f);
      else
        gl.glColor3f(color.getRed()/255f,color.getGreen()/255f,color.getBlue()/255f);
        // At openGL data first index of a vertex/node is 0 not 1!
        tidyIndices();
        // position(0) rewinds the buffer so GL reads from the first vertex. Without it, the write
        // position left by putVertex would be used as the start.
        gl.glVertexPointer(3,GL.GL_FLOAT,0,vertices.position(0));
        // If no normals were supplied, they are computed from the triangles. That fails when
        // primitiveCount is 0.
        if ( normals==null )
            manuallySetNormals(false);
        gl.glNormalPointer(GL.GL_FLOAT,0,normals.position(0));
        if ( !constantColoring ) 
        {
            gl.glEnableClientState(GL.GL_COLOR_ARRAY);
                if ( drawType  == MESH_TYPE || drawType  == TRANSPARENT_TYPE)
                    gl.glColorPointer(4,GL.GL_BYTE,0,trcolors.position(0));
                else 
                    gl.glColorPointer(4,GL.GL_BYTE,0,colors.position(0));
        }
        
        if ( clippingEnabled )
        {
            setClippingPlanes();
            gl.glEnable(GL.GL_CLIP_PLANE0);
            gl.glEnable(GL.GL_CLIP_PLANE1);
            gl.glEnable(GL.GL_CLIP_PLANE2);
            gl.glEnable(GL.GL_CLIP_PLANE3);
            gl.glEnable(GL.GL_CLIP_PLANE4);
            gl.glEnable(GL.GL_CLIP_PLANE5);
        }
        
        // Dotted surfaces are drawn with the per-vertex disc path, not the client arrays.
        if ( drawType == DOTTED_TYPE )
            dot();
        else if ( drawType == MESH_TYPE )
            mesh();
        else if ( drawType == TRANSPARENT_TYPE )
            transparent();
        else if ( drawType == FILLED_TYPE )
            filled();
        
        if ( !constantColoring ) 
            gl.glDisableClientState(GL.GL_COLOR_ARRAY);
        // Face culling is turned back on unconditionally, on the assumption that the rest of the
        // scene draws with culling enabled.
        gl.glEnable(GL.GL_CULL_FACE);
        
        if ( clippingEnabled )
        {
            gl.glDisable(GL.GL_CLIP_PLANE0);
            gl.glDisable(GL.GL_CLIP_PLANE1);
            gl.glDisable(GL.GL_CLIP_PLANE2);
            gl.glDisable(GL.GL_CLIP_PLANE3);
            gl.glDisable(GL.GL_CLIP_PLANE4);
            gl.glDisable(GL.GL_CLIP_PLANE5);
        }        
    }

    /**
     * The surface is drawn with openGL display list.
     * Invoke after setDrawing() with true parameter.
     * If it is called first time, generateRawDisplayList()
     * method is called in this object.
     */
    protected void drawRawSurface()
    {
        
        //openGL rendering
        gl.glDisable(GL.GL_CULL_FACE);
        if ( drawType  == MESH_TYPE || drawType  == TRANSPARENT_TYPE)
           gl.glColor4f(color.getRed()/255f,color.getGreen()/255f,color.getBlue()/255f,0.5f);
        else
            gl.glColor3f(color.getRed()/255f,color.getGreen()/255f,color.getBlue()/255f);
        // At openGL data first index of a vertex/node is 0 not 1!
        tidyIndices();

        if ( normals==null )
            manuallySetNormals(false);

        // The list is compiled on first use. coloring() clears the flag so the next draw
        // recompiles it with the new coloring mode.
        if ( !rawDisplayListIsGenerated )
        {
            generateRawDisplayList();
            rawDisplayListIsGenerated = true;
        }

        if ( clippingEnabled )
        {
            setClippingPlanes();
            gl.glEnable(GL.GL_CLIP_PLANE0);
            gl.glEnable(GL.GL_CLIP_PLANE1);
            gl.glEnable(GL.GL_CLIP_PLANE2);
            gl.glEnable(GL.GL_CLIP_PLANE3);
            gl.glEnable(GL.GL_CLIP_PLANE4);
            gl.glEnable(GL.GL_CLIP_PLANE5);
        }
        
        // All non-filled types blend and turn off depth testing for the whole list. Depth testing
        // is turned back on after the call.
        if ( drawType != FILLED_TYPE )
        {
            gl.glEnable(GL.GL_BLEND);
            gl.glDisable(GL.GL_DEPTH_TEST);
        }
        
        if ( drawType == MESH_TYPE )
            gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_LINE);
        
        if ( drawType == DOTTED_TYPE )
            dot();
        else
            gl.glCallList(rawDisplayList);
        
        if ( drawType == MESH_TYPE )
            gl.glPolygonMode( GL.GL_FRONT_AND_BACK, GL.GL_FILL); 
        
        if ( drawType != FILLED_TYPE )
        {
            gl.glDisable(GL.GL_BLEND);
            gl.glEnable(GL.GL_DEPTH_TEST);
        }
        
        gl.glEnable(GL.GL_CULL_FACE);

        if ( clippingEnabled )
        {
            gl.glDisable(GL.GL_CLIP_PLANE0);
            gl.glDisable(GL.GL_CLIP_PLANE1);
            gl.glDisable(GL.GL_CLIP_PLANE2);
            gl.glDisable(GL.GL_CLIP_PLANE3);
            gl.glDisable(GL.GL_CLIP_PLANE4);
            gl.glDisable(GL.GL_CLIP_PLANE5);
        }

    }

    /**
     * Compiles the surface into the raw openGL display list.
     */
    protected void generateRawDisplayList()
    {
        if ( rawDisplayList == 0 )
            rawDisplayList = gl.glGenLists(1);
        gl.glNewList(rawDisplayList,GL.GL_COMPILE);

            // Vertex data is compiled into the list with immediate calls, so later buffer changes
            // do not show until the list is regenerated.
            if ( primitiveCount > 0 )
            {
                gl.glBegin(primitiveType);
                boolean draw;
                for ( int current = 0; current < primitiveCount; current++ )
                {
                    draw = true;
                    if ( !constantColoring )
                    {
                        if ( exclusiveDrawing )
                        {
                            for ( int corner = 0; corner < primitiveNodeCount; corner ++ )
                            {
                                int index = primitives[current*primitiveNodeCount+corner];
                                if ( colors.get(4*index) == exclusiveColor[0] &&
                                    colors.get(4*index+1) == exclusiveColor[1] &&
                                    colors.get(4*index+2) == exclusiveColor[2] )
                                {
                                    draw = false;
                                    break;
                                }
                            }
                        }
                        if ( draw  )
                        {
                            int index;
                            for ( int corner = 0; corner < primitiveNodeCount; corner ++ )
                            {
                                index = primitives[current*primitiveNodeCount+corner];
                                gl.glColor3b(colors.get(4*index),colors.get(4*index+1),colors.get(4*index+2));
                                // Normals are indexed by vertex here. Normals computed by
                                // setNormals are stored one per primitive, so that layout matches
                                // only normals given per vertex.
                                gl.glNormal3f(normals.get(3*index),normals.get(3*index+1),normals.get(3*index+2));
                                gl.glVertex3f(vertices.get(3*index),vertices.get(3*index+1),vertices.get(3*index+2));
                            }
                        }
                    }
                    else 
                    {
                        int index;
                        for ( int corner = 0; corner < primitiveNodeCount; corner ++ )
                        {
                            index = primitives[current*primitiveNodeCount+corner];
                            gl.glNormal3f(normals.get(3*index),normals.get(3*index+1),normals.get(3*index+2));
                            gl.glVertex3f(vertices.get(3*index),vertices.get(3*index+1),vertices.get(3*index+2));
                        }
                    }
                }
                gl.glEnd();
            }
            else // no primitiveCount>0
            {            
                gl.glBegin(primitiveType);   
                for ( int i = 0; i < vertexCount; i ++ )
                {
                    if ( !constantColoring )
                    {
                        byte c1 = colors.get(4*i);
                        byte c2 = colors.get(4*i+1);
                        byte c3 = colors.get(4*i+2);
                        if ( exclusiveDrawing && c1 == exclusiveColor[0] &&
                            c2 == exclusiveColor[1] && c3 == exclusiveColor[2])
                            continue;
                        else
                            gl.glColor3b(c1,c2,c3);
                    }
                    gl.glNormal3f(normals.get(3*i),normals.get(3*i+1),normals.get(3*i+2));
                    gl.glVertex3f(vertices.get(3*i),vertices.get(3*i+1),vertices.get(3*i+2));
                }
                gl.glEnd();
            }

        gl.glEndList();
    }

    /**
     * Draws selected visuals only if the object has been
     * clicked on.<p>
     * Does nothing at the moment.
     */
    protected void drawSelection(int i)
    {}

    /**
     * Creates buffers and primitive-array.
     */
    private void allocate()
    {
        vertices = BufferUtil.newFloatBuffer(vertexCount*3);
        // Colors take four bytes per vertex (RGBA), while vertices and normals take three floats
        // each.
        colors = ByteBuffer.allocateDirect(vertexCount*4);
        trcolors = ByteBuffer.allocateDirect(vertexCount*4);

        // Without primitives no index array is allocated, so putTriangle and putPolygon would
        // throw.
        if ( primitiveCount > 0 )
            primitives = new int[primitiveCount*primitiveNodeCount];
    }
  
    /**
     * Make individual vertex/node index manipulation fit
     * openGL rendering: index of the first vertex indexed
     * to 1 will be Oth element in next drawing process.
     */
    private void tidyIndices ()
    {
        if ( !indicesStartWithZero )
        {
            // Every stored index is decremented once, e.g. triangle (1,2,3) becomes (0,1,2). The
            // flag stops this from being applied twice.
            for ( int i = 0; i < primitiveCount*primitiveNodeCount; i++ )
                primitives[i]--;
            indicesStartWithZero = true;
        }
    }

    /**
     * Computes the normal vectors of the primitives from
     * their vertex order.
     */
    private void setNormals()
    {
        // One normal per primitive is allocated and then filled through putNormal in primitive
        // order.
        normals = BufferUtil.newFloatBuffer(primitiveCount*3);
        
        float v1x,v1y,v1z,v2x,v2y,v2z;
        for (int triangle=0;triangle<primitiveCount;triangle++){

            // The vertex indices are multiplied by 3 to get float offsets into vertices.
            // Each p reads the coordinates starting at that float position.
            int p1 = 3*primitives[3*triangle];
            int p2 = 3*primitives[3*triangle+1];
            int p3 = 3*primitives[3*triangle+2];

            // E1=P2 - P1
            v1x = vertices.get(p2)-vertices.get(p1);
            v1y = vertices.get(p2+1)-vertices.get(p1+1);
            v1z = vertices.get(p2+2)-vertices.get(p1+2);    

            // E2=P3 - P1
            v2x = vertices.get(p3)-vertices.get(p1);
            v2y = vertices.get(p3+1)-vertices.get(p1+1);
            v2z = vertices.get(p3+2)-vertices.get(p1+2);    

            // The three components are passed in the order x, y, z of the E1 × E2 cross product
            // before normalizing.
            int v = GeomCalc.newVector(v1y*v2z-v1z*v2y,v1z*v2x-v1x*v2z,v1x*v2y-v1y*v2x);    

            GeomCalc.normalize(v);   
            putNormal(GeomCalc.getX(v),GeomCalc.getY(v),GeomCalc.getZ(v));
            GeomCalc.deleteVector(v);    
        }
    }

    /**
     * If true, every vertex has got own color according
     * to colors array.
     */
    public void coloring(boolean b)
    {
        constantColoring = !b;
        rawDisplayListIsGenerated = false;
        // Turning per-vertex coloring on replaces both color buffers with fresh zero-filled ones,
        // so colors put earlier are lost and must be put again.
        if ( b && colors != null )
        {
            colors = BufferUtil.newByteBuffer(vertexCount*4);
            trcolors = BufferUtil.newByteBuffer(vertexCount*4);
        }
    }

    /**
     * Use this method to set the type of representation. Possible
     * values: "Off", "Dot", "Mesh" and "Solid"; any other value
     * selects transparent drawing.
     */
    public void setDrawType(String name)
    {
        // Only "Off" hides the surface and it leaves drawType as it was. The other names show it
        // again if "Off" hid it; a surface hidden by setVisible stays hidden. Matching is exact and
        // case-sensitive.
        if ( hiddenByOff && !name.equals("Off") )
            visible = true;
        hiddenByOff = name.equals("Off") && (visible || hiddenByOff);
        if ( name.equals("Off") )
            visible = false;
        else if ( name.equals("Dot") )
            drawType = DOTTED_TYPE;
        else if ( name.equals("Mesh") )
            drawType = MESH_TYPE;
        else if ( name.equals("Solid") )
            drawType = FILLED_TYPE;
        else
            drawType = TRANSPARENT_TYPE;
    }

    /**
     * To set graphic parameters of the object.
     * Possible subject: "Surface.DrawType" parameters: see in 
     * setDrawType(String name).
     */
    public void setDrawProperty(String subject, String parameter) 
    {
        if ( subject.equals("Surface.DrawType") )
            setDrawType(parameter);
    }

    public boolean hasTransparentPart()
    {
        // Mesh counts as transparent because it is drawn blended, in the same pass as transparent
        // surfaces.
        return (drawType == TRANSPARENT_TYPE || drawType == MESH_TYPE);
    }
    
    public int getDrawType()
    {
        return drawType;
    }

    public boolean isClipped()
    {
        return clippingEnabled;
    }

    /**
     * Sets a bounding box to surface object
     * in order to represent only the portion 
     * surface belonging to the bounding box.
     */
    public void clipSurface(BoundingBox bb)
    {
        // Clipping stays on for every later draw once any box is set. Nothing shown here turns it
        // off.
        boundingBox.clear();
        boundingBox.setWithCondition(bb);
        clippingEnabled = true;
    }


    private void setClippingPlanes()
    {
        // Each plane keeps points where a·x+b·y+c·z+d ≥ 0. For example (1,0,0,-minx) keeps x ≥
        // minx, and (-1,0,0,maxx) keeps x ≤ maxx.
        double[] cp = new double[]{1.0,0,0,-boundingBox.minx()};
        gl.glClipPlane(GL.GL_CLIP_PLANE0,cp,0);
        cp = new double[]{0,1.0,0,-boundingBox.miny()};
        gl.glClipPlane(GL.GL_CLIP_PLANE1,cp,0);
        cp = new double[]{0,0,1.0,-boundingBox.minz()};
        gl.glClipPlane(GL.GL_CLIP_PLANE2,cp,0);
        cp = new double[]{-1.0,0,0,boundingBox.maxx()};
        gl.glClipPlane(GL.GL_CLIP_PLANE3,cp,0);
        cp = new double[]{0,-1.0,0,boundingBox.maxy()};
        gl.glClipPlane(GL.GL_CLIP_PLANE4,cp,0);
        cp = new double[]{0,0,-1.0,boundingBox.maxz()};
        gl.glClipPlane(GL.GL_CLIP_PLANE5,cp,0);
    }
    
}
