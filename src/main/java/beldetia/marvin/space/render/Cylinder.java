/*
 * Builds an open-ended tube or cone around the z axis as triangle-strip geometry and draws it in
 * two alternating colors. create fills the inherited vertex and normal buffers once, one pair of
 * rings per stack. getVertexCount sizes those buffers, so slices and stacks must be final before
 * create is called.
 */
package beldetia.marvin.space.render;

import javax.media.opengl.GL;

public class Cylinder extends Renderer
{
	private double baseRadius = 1;
	private double topRadius = 1;
	private double height = 1;
	private int slices = 8;
	private int stacks = 1;

	/**
	 * Incremented by putVertex; the counts reported to callers come from the formula in
	 * getVertexCount instead.
	 */
	private int vertexCount = 0;

  public Cylinder()
  {
    super();
  }

  public Cylinder(double radius, double height, int slices, int stacks)
  {
    baseRadius = radius;
    topRadius = radius;
    this.height = height;
    this.slices = slices;
    this.stacks = stacks;
  }
  
  /**
   * This constructor is told apart from the other four-argument one by its parameter types; stacks
   * stays at 1.
   */
  public Cylinder(double baseRadius, double topRadius, double height, int slices)
  {
    this.baseRadius = baseRadius;
    this.topRadius = topRadius;
    this.height = height;
    this.slices = slices;
  }
  
  public void draw (GL gl, byte[] c1, byte[] c2)
  {
      gl.glVertexPointer(3, GL.GL_FLOAT, 0, vertices.position(0));
      gl.glNormalPointer(GL.GL_FLOAT, 0, normals.position(0));
      gl.glBegin(getElementType());
     for(int i=0 ; i<getVertexCount() ; i++)
     {
         // This is true for even i; even indices are bottom-ring vertices and get c1, odd ones are
         // top-ring vertices and get c2.
         if(i/2.0 == i/2)
             gl.glColor3bv(c1, 0);
         else
             gl.glColor3bv(c2,0);
         gl.glArrayElement(i);
     }
     gl.glEnd();
  }

  public void create()
  {
		if(created)
			return;
		// Set before allocate, which skips the triangle index array when directDraw is true.
		directDraw = true;
		allocate();
		// For example, 8 slices give da = π/4, and i = 2 puts the point at x = sin(π/2) = 1, y ≈
		// 0.
		double da = 2*Math.PI/(double)slices;
		double dr = (topRadius - baseRadius)/stacks;
		double dz = height/stacks;
		// The normal's z component comes from the slope: a straight cylinder gives 0, and a cone
		// narrowing upward gives a positive value.
		double nz = (float)((baseRadius - topRadius)/height);
		double z = 0;
		double r = baseRadius;
		for(int j=0 ; j<stacks ; j++)
		{
			for(int i=0 ; i<=slices ; i++)
			{
				double x,y;
				if(i==slices)
				{
					// The closing point repeats i = 0 exactly (sin 0, cos 0), so the strip meets
					// itself without a rounding gap.
					x = 0;
					y = 1;
				}
				else
				{
					x = Math.sin(i*da);
					y = Math.cos(i*da);
				}
				putNormal((float)(x),	(float)(y),	(float)nz);
				putVertex((float)(x*r),	(float)(y*r),	(float)z);
				putNormal((float)(x),	(float)(y),	(float)nz);
				putVertex((float)(x*(r + dr)),	(float)(y*(r+dr)),	(float)(z + dz));
			}
			r += dr;
			z += dz;
		}
		created = true;
   }

	private void putVertex(float x, float y, float z)
	{
		vertices.put(x);
		vertices.put(y);
		vertices.put(z);
		vertexCount++;
	}

	private void putNormal(float x, float y, float z)
	{
		normals.put(x);
		normals.put(y);
		normals.put(z);
	}

	public int getVertexCount()
	{
		// Each stack has slices+1 columns of two vertices: 8 slices and 1 stack give 18.
		return 2*stacks*(slices + 1);
	}

	public int getTriangleCount()
	{
		// Each slice of each stack holds two triangles: 8 slices and 1 stack give 16.
		return 2*stacks*slices;
	}

  public double getHeight()
  {
    return height;
  }

  /**
   * A new height or radius only reaches geometry built by a later create, which returns early once
   * created is set.
   */
  public void setHeight(double h)
  {
    height = h;
  }

  public double getRadius()
  {
    return baseRadius;
  }

  public void setRadius(double radius)
  {
    baseRadius = radius;
    topRadius = radius;
  }

  public int getElementType()
  {
    return GL.GL_TRIANGLE_STRIP;
  }
}
