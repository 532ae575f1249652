package beldetia.marvin.space.render;

import javax.media.opengl.GL;

/**
 * Flat circle in the z=0 plane drawn as a triangle fan, closing the end of a cylinder. The lower
 * disk faces -z; the upper one has the same vertices and faces +z, so it is drawn with clockwise
 * front faces.
 */
public class Disk extends Renderer
{
	private double radius;
	private int slices;
	private boolean upper;

	public Disk(double radius, int slices, boolean upper)
	{
		this.radius = radius;
		this.slices = slices;
		this.upper = upper;
	}

	public void create()
	{
		if(created)
			return;
		directDraw = true;
		allocate();
		float nz = upper ? 1 : -1;
		normals.put(0).put(0).put(nz);
		vertices.put(0).put(0).put(0);
		double da = 2*Math.PI/slices;
		for(int i=0 ; i<=slices ; i++)
		{
			double x = i == slices ? 0 : Math.sin(i*da);
			double y = i == slices ? 1 : Math.cos(i*da);
			normals.put(0).put(0).put(nz);
			vertices.put((float)(x*radius)).put((float)(y*radius)).put(0);
		}
		created = true;
	}

	public int getVertexCount()
	{
		return slices + 2;
	}

	public int getTriangleCount()
	{
		return slices;
	}

	public int getElementType()
	{
		return GL.GL_TRIANGLE_FAN;
	}
}
