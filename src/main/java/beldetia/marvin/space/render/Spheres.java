package beldetia.marvin.space.render;

import java.util.HashMap;

/**
 * Shared store of the sphere meshes of the renderers, one per precision and radius.
 */
public class Spheres
{
	private final HashMap uniformSpheres = new HashMap();
	private final HashMap spheres = new HashMap();

	/**
	 * An octahedron based sphere created for direct drawing.
	 */
	public synchronized UniformSphere getUniformSphere(int precision, float radius)
	{
		String key = precision + " " + radius;
		UniformSphere s = (UniformSphere) uniformSpheres.get(key);
		if(s == null)
		{
			s = new UniformSphere(precision);
			// The radius is shared by every UniformSphere, so it is set right before the
			// vertices are computed.
			s.setRadius(radius);
			s.create(true);
			uniformSpheres.put(key, s);
		}
		return s;
	}

	/**
	 * A stacks and slices sphere created for direct drawing.
	 */
	public synchronized Sphere getSphere(int precision, double radius)
	{
		String key = precision + " " + radius;
		Sphere s = (Sphere) spheres.get(key);
		if(s == null)
		{
			s = new Sphere(precision, true);
			s.setRadius(radius);
			s.create();
			spheres.put(key, s);
		}
		return s;
	}
}
