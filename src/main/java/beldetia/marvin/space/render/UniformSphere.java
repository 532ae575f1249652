/*
 * Builds a sphere by splitting each face of an octahedron into four triangles, level after level,
 * and writes the result into the inherited vertex and normal buffers. create(boolean) sets the
 * triangle and vertex counts from the level, calls allocate(), and then fills the buffers. center,
 * radius and the six axis vectors are static and so shared by every instance, and the octahedron's
 * faces hold those same vector arrays, which subdivideToDirectData rescales in place.
 */
package beldetia.marvin.space.render;

import javax.media.opengl.GL;

import beldetia.marvin.util.GeomCalc;

public class UniformSphere extends Renderer {
    
    /** center of the sphere */
    private static float[] center = {0.0f, 0.0f, 0.0f};

    /** radius of the sphere */
    private static float radius = 1.0f;

    /**
     * The octahedron table refers to these very arrays, so rescaling them changes its faces as
     * well.
     */
    private static float[] XPLUS = { 1,  0,  0};
    private static float[] XMIN  = {-1,  0,  0};
    private static float[] YPLUS = { 0,  1,  0};
    private static float[] YMIN  = { 0, -1,  0};
    private static float[] ZPLUS = { 0,  0,  1};
    private static float[] ZMIN  = { 0,  0, -1};
    
    private static final float octahedron[][][] = {
        {XPLUS, YPLUS, ZPLUS}, {YPLUS, XMIN, ZPLUS}, {XMIN, YMIN, ZPLUS}, {YMIN, XPLUS, ZPLUS},
        {XPLUS, ZMIN, YPLUS},  {YPLUS, ZMIN,  XMIN}, {XMIN, ZMIN, YMIN},  {YMIN, ZMIN, XPLUS}
    };
    
    private final static int DEFAULT_VERTEX_COUNT = 6;
    private final static int DEFAULT_TRIANGLE_COUNT = 8;
    
    private int vertexCount;
    private int triangleCount;
    /**
     * Level 1 is the bare octahedron, and each further level quadruples the faces.
     */
    private int maxlevel; // 1..
    
    public UniformSphere() {
        vertexCount = DEFAULT_VERTEX_COUNT;
        triangleCount = DEFAULT_TRIANGLE_COUNT;
        maxlevel = 4;
    }
    
    public UniformSphere(int precision) {
        vertexCount = DEFAULT_VERTEX_COUNT;
        triangleCount = DEFAULT_TRIANGLE_COUNT;
        maxlevel = precision;
    }
    
    public void create(boolean directDraw) {
        if (directDraw) {
            this.directDraw = true;
            // The count is 8 * 4^(maxlevel-1) faces, 512 at the default level 4. Each face gets
            // its own three vertices, 1536 in all. The counts are set before allocate() so they
            // already hold the new sizes if it reads them.
            triangleCount = (int)(DEFAULT_TRIANGLE_COUNT * Math.pow(4, maxlevel - 1));
            vertexCount = triangleCount * 3;
            allocate(); 
            subdivideToDirectData();
        }
        else {
            this.directDraw = false;
            // Shared vertices of a closed triangulated sphere: V = T/2 + 2 (6 at maxlevel 1).
            triangleCount = (int)(DEFAULT_TRIANGLE_COUNT * Math.pow(4, maxlevel - 1));
            // Level 4 gives 512 / 2 + 2 = 258.
            vertexCount = triangleCount / 2 + 2;
            allocate();
            subdivide();
        }
    }
    
    @Override
    public int getVertexCount() {
        return vertexCount;
    }

    @Override
    public int getTriangleCount() {
        return triangleCount;
    }
    
    @Override
    public int getElementType() {
        return GL.GL_TRIANGLES;
    }
    
    public double getRadius() {
        return radius;
    }

    public void setRadius(float r) {
        // radius is static, so this changes every instance; subdivideToDirectData writes it into
        // the axis vectors.
        radius = r;
    }
    
    public float[] getCenter() {
        return center;
    }
    
    public void setCenter(float[] c) {
        center = c;
    }
    
    public void setCenter(float x, float y, float z) {
        center[0] = x;
        center[1] = y;
        center[2] = z;
    }
    
    public int getPrecision() {
        return maxlevel;
    }
    
    public void setPrecision(int n) {
        // The counts are recomputed only on the next create() call.
        maxlevel = n;
    }
    
    private void subdivideToDirectData() {
        float[][][] polyhedron = new float[octahedron.length][3][3];
        // System.arraycopy copies only the references to the face arrays, so the working list
        // starts out sharing the static faces.
        System.arraycopy(octahedron, 0, polyhedron, 0, octahedron.length);
        
        float[][] triangle;
        int ab, bc, ac;
        float[][] newPolyhedron[];
        float[][] newTriangle;
        
        // scale the base vertices to the radius
        XPLUS[0] = radius;
        XMIN[0] = -radius;
        YPLUS[1] = radius;
        YMIN[1] = -radius;
        ZPLUS[2] = radius;
        ZMIN[2] = -radius;
        
        // Runs maxlevel - 1 times, so at level 4 the face count grows 8, 32, 128, 512.
        for (int level = 1; level < maxlevel; level++) {
            newPolyhedron = new float[polyhedron.length * 4][3][3];  
            for (int i = 0; i < polyhedron.length; i++) {
                triangle = polyhedron[i];
                // For a face with corners a, b and c, each edge yields one int from GeomCalc.half.
                // That int is passed through normalize and scale by radius, then read with
                // getFloatVector before deleteVector is called on it.
                ab = GeomCalc.half(triangle[0], triangle[1]);
                bc = GeomCalc.half(triangle[1], triangle[2]);
                ac = GeomCalc.half(triangle[0], triangle[2]);

                GeomCalc.normalize(ab);
                GeomCalc.normalize(bc);
                GeomCalc.normalize(ac);
                
                GeomCalc.scale(ab, radius);
                GeomCalc.scale(bc, radius);
                GeomCalc.scale(ac, radius);
                
                // The children are (a, ab, ac), (bc, c, ac), (ab, bc, ac) and (ab, b, bc); the
                // corner slots reuse the parent's arrays by reference.
                newTriangle = newPolyhedron[i * 4];
                newTriangle[0] = triangle[0];
                newTriangle[1] = GeomCalc.getFloatVector(ab);
                newTriangle[2] = GeomCalc.getFloatVector(ac);
                
                newTriangle = newPolyhedron[i * 4 + 1];
                newTriangle[0] = GeomCalc.getFloatVector(bc);
                newTriangle[1] = triangle[2];
                newTriangle[2] = GeomCalc.getFloatVector(ac);
                
                newTriangle = newPolyhedron[i * 4 + 2];
                newTriangle[0] = GeomCalc.getFloatVector(ab);
                newTriangle[1] = GeomCalc.getFloatVector(bc);
                newTriangle[2] = GeomCalc.getFloatVector(ac);
                
                newTriangle = newPolyhedron[i * 4 + 3];
                newTriangle[0] = GeomCalc.getFloatVector(ab);
                newTriangle[1] = triangle[1];
                newTriangle[2] = GeomCalc.getFloatVector(bc);
                
                GeomCalc.deleteVector(ab);
                GeomCalc.deleteVector(bc);
                GeomCalc.deleteVector(ac);
            }
            polyhedron = new float[newPolyhedron.length][3][3];
            System.arraycopy(newPolyhedron, 0, polyhedron, 0, newPolyhedron.length);
        }
        // Each face adds nine floats to both buffers, and the normal written for a corner is that
        // corner's position.
        for (int i = 0; i < polyhedron.length; i++) {
            vertices.put(polyhedron[i][0]);
            vertices.put(polyhedron[i][1]);
            vertices.put(polyhedron[i][2]);
            normals.put(polyhedron[i][0]);
            normals.put(polyhedron[i][1]);
            normals.put(polyhedron[i][2]);
        }
        
    }
    
    private void subdivide() {
        
    }
}
