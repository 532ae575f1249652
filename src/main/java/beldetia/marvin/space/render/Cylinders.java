package beldetia.marvin.space.render;

import java.util.HashMap;

/**
 * Shared store of the cylinder meshes of the renderers: unit length along z, one per slice and
 * stack precision and radius.
 */
public class Cylinders
{
	private final HashMap cylinders = new HashMap();

	public synchronized Cylinder getCylinder(int slices, int stacks, double radius)
	{
		String key = slices + " " + stacks + " " + radius;
		Cylinder c = (Cylinder) cylinders.get(key);
		if(c == null)
		{
			c = new Cylinder(radius, 1, slices, stacks);
			c.create();
			cylinders.put(key, c);
		}
		return c;
	}

	/**
	 * A cone of unit height along z, pointed at z=1.
	 */
	public synchronized Cylinder getCone(int slices, double baseRadius)
	{
		String key = "cone " + slices + " " + baseRadius;
		Cylinder c = (Cylinder) cylinders.get(key);
		if(c == null)
		{
			c = new Cylinder(baseRadius, 0.0, 1.0, slices);
			c.create();
			cylinders.put(key, c);
		}
		return c;
	}
}
