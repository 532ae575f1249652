package beldetia.marvin.modelling.util;

/**
 * This class represents a boolean buffer that can contain true or false
 */
public class BooleanBuffer
{
	/** the actual data */
	public boolean b = false; 
	
	/**
	 * Constructor.
	 * @param init the boolean value to preset
	 */
	public BooleanBuffer(boolean init) {
		// Public mutable field, so a callee can hand a flag back through the argument.
		b = init;
	}
}
