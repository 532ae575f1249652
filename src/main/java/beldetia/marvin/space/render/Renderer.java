/*
 * Base for meshes kept in direct float buffers. A subclass reports its counts and element type,
 * calls allocate, and fills vertices and normals; generateRendererDisplayList then compiles a draw
 * of them into a display list. The static Spheres and Cylinders instances are shared by every
 * caller.
 */
package beldetia.marvin.space.render;

import com.sun.opengl.util.BufferUtil;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.media.opengl.GL;

public abstract class Renderer
{
	public static Spheres spheres = new Spheres();
	public static Cylinders cylinders = new Cylinders();
	
	protected FloatBuffer vertices;
	protected FloatBuffer normals;
	protected int[] triangles;
	protected int trianglePointer = 0;
	public boolean directDraw;
	
	protected boolean created;
	
	public Renderer()
	{
		directDraw = true;
		created = false;
	}

	protected void finalize() throws Throwable
	{
		vertices.clear();
		normals.clear();
		vertices = null;
		normals = null;
		triangles = null;
	}
	
	protected void allocate()
	{
		vertices = BufferUtil.newFloatBuffer(getVertexCount()*3);
		normals = BufferUtil.newFloatBuffer(getVertexCount()*3);
		// directDraw must be set before this call, because only indexed drawing gets a triangle
		// array.
		if(!directDraw)
		    triangles = new int[getTriangleCount()*3];
	}
	
	public FloatBuffer getVertices()
	{
		return vertices;
	}

	public FloatBuffer getNormals()
	{
		return normals;
	}

	public int[] getTriangles()
	{
		return triangles;
	}
	
	public abstract int getVertexCount();
	public abstract int getTriangleCount();
	public abstract int getElementType();
	
	public void generateRendererDisplayList(int listIndex, GL gl)
	{
		gl.glNewList(listIndex, GL.GL_COMPILE);
		// position(0) rewinds past the puts made while filling, so GL reads from the first float.
		// The pointer calls run at once rather than being recorded, and the draw call copies the
		// array data into the list.
		gl.glVertexPointer(3, GL.GL_FLOAT, 0, vertices.position(0));
                gl.glNormalPointer(GL.GL_FLOAT, 0, normals.position(0));

		if(directDraw)
			gl.glDrawArrays(getElementType(), 0, getVertexCount());
		else
			gl.glDrawElements(getElementType(), getTriangleCount()*3, GL.GL_UNSIGNED_INT, IntBuffer.wrap(triangles));

		gl.glEndList();
	}
}
