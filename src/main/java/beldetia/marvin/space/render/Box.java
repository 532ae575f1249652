package beldetia.marvin.space.render;

import javax.media.opengl.GL;

/**
 * Rectangular box of the given width (x) and thickness (y), centred on the z axis, reaching from
 * z=0 to z=length; drawn as separate triangles with flat normals.
 */
public class Box extends Renderer
{
	private float width;
	private float thickness;
	private float length;

	public Box(float width, float thickness, float length, boolean directDraw)
	{
		this.width = width;
		this.thickness = thickness;
		this.length = length;
		this.directDraw = directDraw;
	}

	public void create()
	{
		if(created)
			return;
		boolean direct = directDraw;
		// The triangles are written out one by one, so the buffers are sized for direct drawing.
		directDraw = true;
		allocate();
		directDraw = direct;
		float x = width/2, y = thickness/2, z = length;
		// each face: normal and four corners counter-clockwise seen from outside
		face(1, 0, 0,   x,-y,0,  x,y,0,  x,y,z,  x,-y,z);
		face(-1, 0, 0, -x,-y,0, -x,-y,z, -x,y,z, -x,y,0);
		face(0, 1, 0,  -x,y,0, -x,y,z,  x,y,z,  x,y,0);
		face(0, -1, 0, -x,-y,0, x,-y,0,  x,-y,z, -x,-y,z);
		face(0, 0, 1,  -x,-y,z, x,-y,z,  x,y,z, -x,y,z);
		face(0, 0, -1, -x,-y,0, -x,y,0,  x,y,0,  x,-y,0);
		created = true;
	}

	private void face(float nx, float ny, float nz, float... c)
	{
		int[] order = {0, 1, 2, 0, 2, 3};
		for(int i=0 ; i<order.length ; i++)
		{
			normals.put(nx).put(ny).put(nz);
			vertices.put(c[order[i]*3]).put(c[order[i]*3+1]).put(c[order[i]*3+2]);
		}
	}

	public int getVertexCount()
	{
		return 36;
	}

	public int getTriangleCount()
	{
		return 12;
	}

	public int getElementType()
	{
		return GL.GL_TRIANGLES;
	}
}
