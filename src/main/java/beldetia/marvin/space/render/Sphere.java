/*
 * Builds sphere geometry for OpenGL in two ways: as vertex, normal and index data in the inherited
 * Renderer buffers that a display list draws, or as immediate-mode calls on a GL context. In the
 * indexed path, create() walks latitude bands, merges repeated points through getIndex and emits
 * triangles through a sliding three-index window. In the direct path, create() calls
 * createGLUSphere, whose layout is a pole fan, stacked strips and a second pole fan, and
 * generateRendererDisplayList draws that layout with three glDrawArrays calls. create() must fill
 * the shared buffers before the display list is compiled.
 */
package beldetia.marvin.space.render;

import java.nio.IntBuffer;

import javax.media.opengl.GL;

public class Sphere extends Renderer {

    /** max error for detecting already calculated points */
    private static float EPSILON = 0.00001F;

    /** center of the sphere */
    private float[] center = {0.0f, 0.0f, 0.0f};

    /** radius of the sphere */
    private double radius = 1.0;

    /** number of slices */
    private int precision = 20;
    
    private double TWOPI = Math.PI * 2;
    /**
     * Bands in create(), createDirectData() and createGLSphere() start at -PID2, so band 0 begins
     * at the pole where y is -radius.
     */
    private double PID2 = Math.PI / 2;
    
    /**
     * Counts the vertices actually written through putVertex, which is also the number getIndex
     * searches; it is separate from the size formula returned by getVertexCount().
     */
    private int vertexCount;

    /**
     * Derived from precision: drho = π/precision and dtheta = 2π/precision, 9° and 18° for
     * precision 20. The constructors and setPrecision keep them in step, and createGLFlatSphere
     * reads dtheta.
     */
    private double drho, dtheta;
    
    public Sphere() {
        vertexCount = 0;
        allocate();
        
        drho = Math.PI / precision;
        dtheta = 2.0 * drho;
    }

    public Sphere(boolean directDraw) {
        vertexCount = 0;
        // directDraw is set before allocate() because getVertexCount() branches on it.
        this.directDraw = directDraw;
        allocate();
        
        drho = Math.PI / precision;
        dtheta = 2.0 * drho;
    }
    
    public Sphere(int precision) {
        // precision is assigned before allocate() so that getVertexCount() and getTriangleCount(),
        // which derive from it, already report the requested size should allocate() consult them.
        this.precision = precision;
        vertexCount = 0;
        drho = Math.PI / precision;
        dtheta = 2.0 * drho;
        allocate();
    }
    
    public Sphere(int precision, boolean directDraw) {
        this.directDraw = directDraw;
        this.precision = precision;
        vertexCount = 0;
        drho = Math.PI / precision;
        dtheta = 2.0 * drho;
        allocate();
    }
    
    @Override
    public void generateRendererDisplayList(int listId, GL gl) { 
        // glVertexPointer and glNormalPointer are not recorded in a display list but take effect
        // at once, and the draw calls read the array contents at compile time, so the buffers must
        // already hold the sphere when this runs.
        gl.glNewList(listId, GL.GL_COMPILE);
        // position(0) rewinds each buffer, which the relative puts left at its end, so GL reads
        // from the first element.
        gl.glVertexPointer(3, GL.GL_FLOAT, 0, vertices.position(0));
        gl.glNormalPointer(GL.GL_FLOAT, 0, normals.position(0));
        if (directDraw) {
            // For precision 20 the total is 380 vertices. The top fan takes 0 to 21, the strip
            // takes 22 to 357 (336 vertices) and the bottom fan starts at 358.
            gl.glDrawArrays(GL.GL_TRIANGLE_FAN, 0, precision + 2);
            gl.glDrawArrays(GL.GL_TRIANGLE_STRIP, precision + 2, this.getVertexCount() - (2 * precision + 4));
            gl.glDrawArrays(GL.GL_TRIANGLE_FAN, this.getVertexCount() - precision - 2, precision + 2);
        }
        else
            gl.glDrawElements(getElementType(), getTriangleCount() * 3, GL.GL_UNSIGNED_INT, IntBuffer.wrap(triangles));
        gl.glEndList();
    }
    
    public void create() {
        // Once created is set, further calls do nothing.
        if (created)
            return;
        if (directDraw) {
            createGLUSphere();
            created = true;
            return;
        }
            
        double ex = 0.0, ey = 0.0, ez = 0.0, px = 0.0, py = 0.0, pz = 0.0;
        
        // Returning here leaves created false, so a later call with a larger precision or a
        // nonzero radius still builds the mesh.
        if( precision <= 4 || radius == 0 ){
            return;
        }
                
        // t counts indices produced and is never reset, so the index window carries over from one
        // band into the next. The first two indices are only stored, and each later one adds a
        // triangle through processIndex.
        int t = 0;
        int[] idx = new int[3];
        // spheres are rendered here by slices
        for( int j = 0; j < precision / 2; j++ ){
            // Band j spans theta1 to theta2 in steps of 2π/precision from -π/2. Precision 20 gives
            // 10 bands of 18° that end at +π/2.
            double theta1 = j * TWOPI / precision - PID2;
            double theta2 = (j + 1) * TWOPI / precision - PID2;
            // i runs to precision inclusive. The point at theta3 = 2π coincides with the one at 0,
            // so getIndex returns the existing seam index.
            for( int i = 0; i <= precision; i++ ){
                double theta3 = i * TWOPI / precision;
                
                ex = Math.cos(theta2) * Math.cos(theta3);
                ey = Math.sin(theta2);
                ez = Math.cos(theta2) * Math.sin(theta3);
                px = center[0] + radius * ex;
                py = center[1] + radius * ey;
                pz = center[2] + radius * ez;
                // At a pole the cosine is 0, so every longitude gives the same position and one
                // shared index. With the seam merge this leaves (precision/2 - 1) * precision + 2
                // vertices, 182 for precision 20.
                int ny = getIndex((float)ex, (float)ey, (float)ez, (float)px, (float)py, (float)pz);
                if (t > 1) {
                    processIndex(idx, ny);
                }
                else
                    idx[t] = ny;
                t++;
               
                ex = Math.cos(theta1) * Math.cos(theta3);
                ey = Math.sin(theta1);
                ez = Math.cos(theta1) * Math.sin(theta3);
                px = center[0] + radius * ex;
                py = center[1] + radius * ey;
                pz = center[2] + radius * ez;
                ny = getIndex((float)ex, (float)ey, (float)ez, (float)px, (float)py, (float)pz);
                if (t > 1) {
                    processIndex(idx, ny);
                }
                else
                    idx[t] = ny;
                t++;
            }
        }
        created = true;
    }

    /**
     * Writes the same bands as create() with no merging and no indices. It emits two vertices for
     * each longitude below precision, 400 for precision 20, and writes nothing when precision is 4
     * or less or radius is 0. It neither checks nor sets created.
     */
    public void createDirectData() {
        double ex = 0.0, ey = 0.0, ez = 0.0, px = 0.0, py = 0.0, pz = 0.0;
        
        if( precision <= 4 || radius == 0 ){
            return;
        }
                
        // spheres are rendered here by slices
        int i, j;
        for( j = 0; j < precision / 2; j++ ){
            double theta1 = j * TWOPI / precision - PID2;
            double theta2 = (j + 1) * TWOPI / precision - PID2;
            for( i = 0; i < precision; i++ ){
                double theta3 = i * TWOPI / precision;
                ex = Math.cos(theta2) * Math.cos(theta3);
                ey = Math.sin(theta2);
                ez = Math.cos(theta2) * Math.sin(theta3);
                px = center[0] + radius * ex;
                py = center[1] + radius * ey;
                pz = center[2] + radius * ez;
                putNormal((float)ex, (float)ey, (float)ez);
                putVertex((float)px, (float)py, (float)pz);
                
                ex = Math.cos(theta1) * Math.cos(theta3);
                ey = Math.sin(theta1);
                ez = Math.cos(theta1) * Math.sin(theta3);
                px = center[0] + radius * ex;
                py = center[1] + radius * ey;
                pz = center[2] + radius * ez;
                putNormal((float)ex, (float)ey, (float)ez);
                putVertex((float)px, (float)py, (float)pz);
            }
        }
    }
    
    /**
     * The oldest index drops out and i becomes the newest; the window as it then stands is
     * appended as one triangle.
     */
    private void processIndex(int[] idx, int i) {
        idx[0] = idx[1];
        idx[1] = idx[2];
        idx[2] = i;
        putTriangle(idx[0], idx[1], idx[2]);
    }
    
    /**
     * This is a linear search over every stored position, so building a mesh takes time quadratic
     * in its vertex count. Only positions are compared, and on a match the normal arguments are
     * dropped. A new point gets index vertexCount, the value i holds when the loop ends.
     */
    private int getIndex(float nx, float ny, float nz, float vx, float vy, float vz) {
        int i = 0;
        for (; i < vertexCount; i++) {
            if (equals(vertices.get(i * 3), vx) && 
                    equals(vertices.get(i * 3 + 1), vy) && 
                    equals(vertices.get(i * 3 + 2), vz)) {
                return i;
            }
        }
        putVertex(vx, vy, vz);
        putNormal(nx, ny, nz);
        return i;
    }

    /**
     * This overload takes two floats and does not override Object.equals; its tolerance does not
     * scale with radius.
     */
    private boolean equals(float v1, float v2) {
        return Math.abs(v1 - v2) < EPSILON;
    }
    
    private void putVertex(float x, float y, float z) {
        // Relative puts place vertex k at floats 3k to 3k+2, the same slots getIndex reads with
        // absolute get.
        vertices.put(x);
        vertices.put(y);
        vertices.put(z);
        vertexCount++;
    }
    
    private void putNormal(float x, float y, float z) {
        // Normal k lines up with vertex k only because each caller here pairs every putVertex with
        // one putNormal.
        normals.put(x);
        normals.put(y);
        normals.put(z);
    }
    
    private void putTriangle(int i1, int i2, int i3) {
        // trianglePointer is the next free slot and advances by three; going past the end of
        // triangles throws ArrayIndexOutOfBoundsException.
        triangles[trianglePointer++] = i1;
        triangles[trianglePointer++] = i2;
        triangles[trianglePointer++] = i3;
    }
    
    /**
     * <p>Generates sphere model and make it active (e)</p>
     * 
     */
    public void createGLSphere(GL gl) {
        double ex = 0, ey = 0, ez = 0, px = 0, py = 0, pz = 0;
        
        // glBegin comes before the degenerate check so that branch still closes a complete
        // begin/end pair around its single vertex.
        gl.glBegin(GL.GL_TRIANGLE_STRIP);
        if( precision <= 4 || radius == 0 ){
            /* this would be a single point */
            gl.glNormal3d(0, 0, 0);
            gl.glVertex3fv(center, 0);
            gl.glEnd();
            return;
        }
                
        // spheres are rendered here by slices
        int i, j;
        // Uses the same bands as create() but sends them straight to GL as one continuous strip,
        // so nothing is stored and created is untouched.
        for( j = 0; j < precision / 2; j++ ){
            double theta1 = j * TWOPI / precision - PID2;
            double theta2 = (j + 1) * TWOPI / precision - PID2;
            for( i = 0; i <= precision; i++ ){
                double theta3 = i * TWOPI / precision;
                ex = Math.cos(theta2) * Math.cos(theta3);
                ey = Math.sin(theta2);
                ez = Math.cos(theta2) * Math.sin(theta3);
                px = center[0] + radius * ex;
                py = center[1] + radius * ey;
                pz = center[2] + radius * ez;
                gl.glNormal3d(ex, ey, ez);
                gl.glVertex3d(px, py, pz);
                ex = Math.cos(theta1) * Math.cos(theta3);
                ey = Math.sin(theta1);
                ez = Math.cos(theta1) * Math.sin(theta3);
                px = center[0] + radius * ex;
                py = center[1] + radius * ey;
                pz = center[2] + radius * ez;
                gl.glNormal3d(ex, ey, ez);
                gl.glVertex3d(px, py, pz);
            }
        }
        gl.glEnd();
    }
    
    /**
     * <p>Generates sphere model in the easy way and make it active (e)</p>
     * 
     * @param gl  GL context
     */
    public void createGLSphere2(GL gl) {
        double rho, x, y, z, theta;
        // These locals equal the fields. Precision stacks of one quad strip each cover rho from 0
        // to π with the pole on the z axis, and vertices are scaled by radius but not offset by
        // center.
        double drho = Math.PI / precision;
        double dtheta = 2.0 * drho;

        for (int i = 0; i < precision; i++)
        {
             rho = i * drho;
             gl.glBegin(GL.GL_QUAD_STRIP);
             for (int j = 0; j <= precision; j++)
             {
                  // Forcing theta to 0.0 on the last column makes the seam vertex exactly equal to
                  // the first one rather than depending on sin and cos of 2π.
                  theta = (j == precision) ? 0.0 : j * dtheta;
                  x = -Math.sin(theta) * Math.sin(rho);
                  y = Math.cos(theta) * Math.sin(rho);
                  z = Math.cos(rho);
                  gl.glNormal3d(x, y, z);
                  gl.glVertex3d(x * radius, y * radius, z * radius);
                  
                  x = -Math.sin(theta) * Math.sin(rho + drho);
                  y = Math.cos(theta) * Math.sin(rho + drho);
                  z = Math.cos(rho + drho);
                  gl.glNormal3d(x, y, z);
                  gl.glVertex3d(x * radius, y * radius, z * radius);
             }
             gl.glEnd();
        }
    }

    /**
     * <p>Generates the sphere data into the vertex and normal buffers</p>
     */
    public void createGLUSphere() {
        int stacks = precision / 2;
        double ex = 0, ey = 0, ez = 0, px = 0, py = 0, pz = 0;
        double rho, x, y, z, theta;
        // drho is π/(precision/2) here, so precision 20 gives 10 stacks of 18° and longitudes
        // every 18°, with the poles on the z axis.
        double drho = Math.PI / stacks;
        double dtheta = (Math.PI * 2) / precision;
        
        double sindrho = Math.sin(drho);
        double cosdrho = Math.cos(drho);

        int j;
        // top cap
        putNormal(0, 0, 1);
        // The pole vertex is offset by center, like the ring vertices below.
        putVertex(center[0], center[1], (float)(center[2] + radius));
        // The top ring at rho = drho has precision+1 vertices, repeating the seam, and fans from
        // the pole vertex above.
        for (j = 0; j <= precision; j++) {
            theta = (j == precision) ? 0.0 : j * dtheta;
            x = -Math.sin(theta) * sindrho;
            y = Math.cos(theta) * sindrho;
            z = cosdrho;
            
            ex = x;
            ey = y;
            ez = z;
            px = center[0] + radius * ex;
            py = center[1] + radius * ey;
            pz = center[2] + radius * ez;
            putNormal((float)ex, (float)ey, (float)ez);
            putVertex((float)px, (float)py, (float)pz);
        }
        int imin = 1;
        // Stacks 1 to stacks-2 each write precision+1 vertex pairs at rho and rho+drho, running
        // from the top ring's latitude to π - drho. A precision below 6 writes no middle stacks.
        int imax = stacks - 1;
        // stack
        for (int i = imin; i < imax; i++) {
            rho = i * drho;
            for (j = 0; j <= precision; j++) {
                theta = (j == precision) ? 0.0 : j * dtheta;

                x = -Math.sin(theta) * Math.sin(rho);
                y = Math.cos(theta) * Math.sin(rho);
                z = Math.cos(rho);
                ex = x;
                ey = y;
                ez = z;
                px = center[0] + radius * ex;
                py = center[1] + radius * ey;
                pz = center[2] + radius * ez;
                putNormal((float)ex, (float)ey, (float)ez);
                putVertex((float)px, (float)py, (float)pz);

                x = -Math.sin(theta) * Math.sin(rho + drho);
                y = Math.cos(theta) * Math.sin(rho + drho);
                z = Math.cos(rho + drho);
                ex = x;
                ey = y;
                ez = z;
                px = center[0] + radius * ex;
                py = center[1] + radius * ey;
                pz = center[2] + radius * ez;
                putNormal((float)ex, (float)ey, (float)ez);
                putVertex((float)px, (float)py, (float)pz);
            }
        }
        
        // bottom cap
        putNormal(0, 0, -1);
        putVertex(center[0], center[1], (float)(center[2] - radius));
        rho = Math.PI - drho;
        // The ring runs from j = precision down to 0, so viewed from below this fan winds the same
        // way the top fan does viewed from above.
        for (j = precision; j >=0; j--) {
            theta = (j == precision) ? 0.0 : j * dtheta;
            x = -Math.sin(theta) * Math.sin(rho);
            y = Math.cos(theta) * Math.sin(rho);
            z = Math.cos(rho);
            ex = x;
            ey = y;
            ez = z;
            px = center[0] + radius * ex;
            py = center[1] + radius * ey;
            pz = center[2] + radius * ez;
            putNormal((float)ex, (float)ey, (float)ez);
            putVertex((float)px, (float)py, (float)pz);
        }
    }

    /**
     * <p>Generates sphere model in the easy way and make it active (e)</p>
     * 
     * @param gl  GL context
     */
    public void createGLFlatSphere(GL gl) {
        // Draws one fan from an apex at (0, 0, radius) to a circle of that radius in the z = 0
        // plane, ignoring center; the normals (cos, sin, 0.5) are not unit length.
        double x, y, theta;

        gl.glBegin(GL.GL_TRIANGLE_FAN);
         gl.glNormal3d(0, 0, 1.0);
         gl.glVertex3d(0, 0, radius);
         for (int j = 0; j <= precision; j++) {
              theta = (j == precision) ? 0.0 : j * dtheta;
              x = Math.cos(theta);
              y = Math.sin(theta);
              gl.glNormal3d(x, y, 0.5);
              gl.glVertex3d(x * radius, y * radius, 0.0);
         }
        gl.glEnd();
    }

    /**
     * <p>Returns radius of the sphere</p>
     * 
     * @return  radius
     */
    public double getRadius() {
        return radius;
    }

    /**
     * <p>Sets radius of the sphere</p>
     * 
     * @param  r  new radius
     */
    public void setRadius(double r) {
        this.radius = r;
    }
    
    /**
     * <p>Returns center of sphere</p>
     * 
     * @return  center
     */
    public float[] getCenter() {
        // Returns the live array, so a caller's edits move any sphere generated later.
        return center;
    }

    /**
     * <p>Sets center of sphere</p>
     * 
     * @param  c  new center
     */
    public void setCenter(float[] c) {
        // Keeps the caller's array by reference, and the three-argument setCenter then writes into
        // that same array.
        center = c;
    }
    
    /**
     * <p>Sets center of sphere</p>
     * 
     * @param  x  1st coordinate
     * @param  y  2nd coordinate
     * @param  z  3rd coordinate
     */
    public void setCenter(float x, float y, float z) {
        this.center[0] = x;
        this.center[1] = y;
        this.center[2] = z;
    }
    
    public int getPrecision() {
        return precision;
    }
    
    public void setPrecision(int n) {
        // Recomputes drho and dtheta but neither calls allocate() nor clears created, so data
        // already generated stays as it was.
        precision = n;
        drho = Math.PI / precision;
        dtheta = 2.0 * drho;
    }
    
    @Override
    public int getVertexCount() {
        // In the direct layout the count is two caps of precision+2 plus 2*(precision+1) for each
        // of precision/2 - 2 stacks, 380 for precision 20. In the indexed layout it is
        // (precision/2 - 1) * precision ring vertices plus two poles, 182 for precision 20.
        if (directDraw)
            return 2 * (precision + 2) + 2 * (precision / 2 - 2) * (precision + 1);
        return (precision / 2 + 1) * precision - 2 * (precision - 1);        
    }

    @Override
    public int getTriangleCount() {
        // create() emits precision/2 bands of 2*(precision+1) indices, and each index after the
        // first two adds one triangle, so precision 20 gives 420 indices and 418 triangles.
        return precision * (precision + 1) - 2;
    }
    
    @Override
    public int getElementType() {
        // Passed to glDrawElements as the primitive mode in the indexed path of
        // generateRendererDisplayList.
        return GL.GL_TRIANGLE_STRIP;
    }
    
}
