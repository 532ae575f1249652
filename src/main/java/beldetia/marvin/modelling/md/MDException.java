/*
 * Checked exception signalling invalid MD input or step failures; its package-private constructors
 * restrict creation to this package.
 */
package beldetia.marvin.modelling.md;

/**
   MD exception class
*/
   
public class MDException extends Exception
{
	private static final long serialVersionUID = -1849639401608259009L;

	MDException()
   {
      super();
   }
   
   MDException(String msg)
   {
      super(msg);
   }
   
} // MDException
