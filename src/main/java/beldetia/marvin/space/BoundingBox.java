/*
 * Keeps an axis-aligned box as min and max corner arrays, plus a derived center and half-diagonal
 * radius. A box can be grown point by point or box by box with setWithCondition, and the
 * initialised flag lets the first input seed the corners instead of widening from the origin.
 * Center and radius are recomputed only by ready(), which the corner constructor and extend call;
 * the setters and setWithCondition do not. draw renders the twelve edges as white GL lines.
 */
package beldetia.marvin.space;

import javax.media.opengl.GL;

/**
 * Bounding box class.
 */
public class BoundingBox
{

	private float[] min = new float[3];
	private float[] max = new float[3];
	private float[] center = new float[3];
	/**
	 * Half the box diagonal, i.e. the radius of a sphere around center that encloses every corner;
	 * valid only after ready().
	 */
	private double d; 
	/**
	 * While false, the next setWithCondition replaces the corners instead of widening them; set()
	 * alone leaves this flag unchanged.
	 */
	private boolean initialised = false;

	/**
	 * Constructor.
	 */
	public BoundingBox() 
	{
	}


	/**
	 * Constructor.
	 */
	public BoundingBox(float minx, float miny, float minz, float maxx, float maxy, float maxz)
	{
		set(minx, miny, minz, maxx, maxy, maxz);
		initialised = true;
		ready();
	}


	public void finalize()
	{
		min = null;
		max = null;
		center = null;
	}

	/**
	 * Draw.
	 */
	public void draw(GL gl)
	{
		// Lighting is turned off so the lines draw in flat white; at the end lighting is left on
		// and blending off, whatever they were before.
		gl.glDisable(GL.GL_LIGHTING);
		gl.glEnable(GL.GL_BLEND);
		gl.glColor3d(1.0d,1.0d,1.0d);
		gl.glBegin(GL.GL_LINES);
		// Each pair of vertices is one edge: three edges leave the min corner, three leave the max
		// corner, and six more link the remaining corners, twelve in all.
		gl.glVertex3fv(min, 0);
		gl.glVertex3f(min[0], min[1], max[2]);

		gl.glVertex3fv(min, 0);
		gl.glVertex3f(min[0], max[1], min[2]);

		gl.glVertex3fv(min, 0);
		gl.glVertex3f(max[0], min[1], min[2]);

		gl.glVertex3fv(max, 0);
		gl.glVertex3f(max[0], max[1], min[2]);

		gl.glVertex3fv(max, 0);
		gl.glVertex3f(max[0], min[1], max[2]);

		gl.glVertex3fv(max, 0);
		gl.glVertex3f(min[0], max[1], max[2]);


		gl.glVertex3f(min[0], max[1], max[2]);
		gl.glVertex3f(min[0], max[1], min[2]);

		gl.glVertex3f(min[0], max[1], max[2]);
		gl.glVertex3f(min[0], min[1], max[2]);

		gl.glVertex3f(max[0], min[1], max[2]);
		gl.glVertex3f(min[0], min[1], max[2]);

		gl.glVertex3f(max[0], min[1], max[2]);
		gl.glVertex3f(max[0], min[1], min[2]);

		gl.glVertex3f(max[0], max[1], min[2]);
		gl.glVertex3f(min[0], max[1], min[2]);

		
		gl.glVertex3f(max[0], max[1], min[2]);
		gl.glVertex3f(max[0], min[1], min[2]);
		gl.glEnd();

		gl.glDisable(GL.GL_BLEND);
		gl.glEnable(GL.GL_LIGHTING);
	}

	/**
	 * minimum x.
	 */
	public float minx()
	{
		return min[0];
	}

	/**
	 * minimum y.
	 */
	public float miny()
	{
		return min[1];
	}

	/**
	 * minimum z.
	 */
	public float minz()
	{
		return min[2];
	}

	public float getMinX()
	{
		return min[0];
	}

	public float getMinY()
	{
		return min[1];
	}

	public float getMinZ()
	{
		return min[2];
	}

	public void setMin(float minx, float miny, float minz)
	{
		min[0] = minx;
		min[1] = miny;
		min[2] = minz;
	}
	
	public void setMinX(float v)
	{
		min[0] = v;
	}

	public void setMinY(float v)
	{
		min[1] = v;
	}

	
	public void setMinZ(float v)
	{
		min[2] = v;
	}
	
	
	/**
	 * maximum x.
	 */
	public float maxx()
	{
		return max[0];
	}

	/**
	 * maximum y.
	 */
	public float maxy()
	{
		return max[1];
	}

	/**
	 * maximum z.
	 */
	public float maxz()
	{
		return max[2];
	}

	public float getMaxX()
	{
		return max[0];
	}

	public float getMaxY()
	{
		return max[1];
	}
	
	public float getMaxZ()
	{
		return max[2];
	}
	
	public void setMax(float maxx, float maxy, float maxz)
	{
		max[0] = maxx;
		max[1] = maxy;
		max[2] = maxz;
	}

	public void setMaxX(float v)
	{
		max[0] = v;
	}

	
	public void setMaxY(float v)
	{
		max[1] = v;
	}

	public void setMaxZ(float v)
	{
		max[2] = v;
	}

	/**
	 * center x.
	 */
	public float centerx()
	{
		return center[0];
	}

	/**
	 * center y.
	 */
	public float centery()
	{
		return center[1];
	}

	/**
	 * center z.
	 */
	public float centerz()
	{
		return center[2];
	}

	/**
	 * Clears bounding box.
	 */
	public void clear()
	{
		min[0] = 0;
		min[1] = 0;
		min[2] = 0;

		max[0] = 0;
		max[1] = 0;
		max[2] = 0;

		center[0] = 0;
		center[1] = 0;
		center[2] = 0;
		// Zeroing alone would make the next setWithCondition widen from the origin; resetting the
		// flag makes it seed from its argument instead.
		initialised = false;
	}

	/**
	 * Sets center point and bounding spehere.
	 */
	public void ready()
	{
		// Must follow any change made through set, the setMin/setMax family or setWithCondition,
		// since those leave center and d stale.
		setCenter();
		setD();
	}

	/**
	 * Sets bounding box.
	 */
	public void set(float minx, float miny, float minz, float maxx, float maxy, float maxz)
	{
		setMin(minx, miny, minz);
		setMax(maxx, maxy, maxz);
	}


	/**
	 * Sets bounding box with condition.
	 */
	public void setWithCondition(float x, float y, float z)
	{
		// The first point makes a zero-size box; for example (1,2,3) then (-1,5,0) gives min
		// (-1,2,0) and max (1,5,3).
		if(!initialised)
		{
			set(x, y, z, x, y, z);
			initialised = true;
			return;
		}

		if(min[0] > x)
			min[0] = x;
		if(max[0] < x)
			max[0] = x;
		if(min[1] > y)
			min[1] = y;
		if(max[1] < y)
			max[1] = y;
		if(min[2] > z)
			min[2] = z;
		if(max[2] < z)
			max[2] = z;
	}


	/**
	 * Sets bounding box with condition.
	 */
	public void setWithCondition(BoundingBox bb)
	{
		// A box whose x extent is zero or negative is skipped, which includes a cleared box and a
		// single-point box; only x is tested.
		if((bb.maxx()-bb.minx()) <= 0)
			return;
		
		if(!initialised)
		{
			set(bb.getMinX(), bb.getMinY(), bb.getMinZ(), bb.getMaxX(), bb.getMaxY(), bb.getMaxZ());
			initialised = true;
			return;
		}

		if(min[0] > bb.getMinX())
			min[0] = bb.getMinX();
		if(max[0] < bb.getMaxX())
			max[0] = bb.getMaxX();
		if(min[1] > bb.getMinY())
			min[1] = bb.getMinY();
		if(max[1] < bb.getMaxY())
			max[1] = bb.getMaxY();
		if(min[2] > bb.getMinZ())
			min[2] = bb.getMinZ();
		if(max[2] < bb.getMaxZ())
			max[2] = bb.getMaxZ();
	}

	
	/**
	 * Extends the box by v on every side, then recomputes center and radius.
	 */
	public void extend(float v)
	{
		for(int i=0; i< 3; i++)
		{
			min[i] -= v;
			max[i] += v;
		}
		
		// For example, a box from 0 to 2 on each axis extended by 1 becomes -1 to 3, with center 1
		// and d = sqrt(48)/2, about 3.46.
		ready();
	}
	
	/**
	 * Function to return bounding box center.
	 */
	public float[] getBoundingCenter()
	{
		// Returns the internal array itself, so writes by the caller move the box's center.
		return center;
	}

	/**
	 * Functions calculates bounding box center point.
	 */
	private void setCenter()
	{
		center[0]=(min[0]+max[0])/2f;
		center[1]=(min[1]+max[1])/2f;
		center[2]=(min[2]+max[2])/2f;
	}

	/**
	 * Function returns bounding sphere's radius of bounding box. 
	 */
	public double getBoundingRadius()
	{
		return d;
	}

	/**
	 * Returns true if specified point is bounded by this instance.
	 */
	public boolean contains( float x, float y, float z )
    {
        // Bounds are inclusive, so a point lying on a face counts as contained.
        return( x >= minx()
             && y >= miny()
             && z >= minz() 
             && x <= maxx()
             && y <= maxy()
             && z <= maxz());
    }

	
	/**
	 * Translates bounding box with a vector.
	 */
	public void translate(float[] v)
	{
		// The center is shifted along with the corners, so no ready() call is needed, and d stays
		// valid because the extents do not change.
		min[0] += v[0];
		max[0] += v[0];
		center[0] += v[0];
		
		min[1] += v[1];
		max[1] += v[1];
		center[1] += v[1];

		min[2] += v[2];
		max[2] += v[2];
		center[2] += v[2];
	}

	
	/**
	 * Functions calculates bounding box enclosing sphere.
	 */
	private void setD()
	{
		// For extents 2, 3 and 6 this gives sqrt(4+9+36) = 7, so d = 3.5.
		d = Math.sqrt(Math.pow(max[2]-min[2], 2) + Math.pow(max[1]-min[1], 2) + Math.pow(max[0]-min[0], 2));
		d /= 2.0d;
	}

	public String toString()
	{
		String ret = "";

		ret += "Min: " + minx() + ", " + miny() + ", " + minz() + "\n";
		ret += "Max: " + maxx() + ", " + maxy() + ", " + maxz() + "\n";
		
		return ret;
	}
}
