/*
 * Contract for a cancellation flag that can be set, queried and reset.
 */
package beldetia.marvin.modelling.util;

public interface Canceller extends SimpleCanceller
{
	public boolean isCancelled();
	public void set();	
	public void reset();		
}
