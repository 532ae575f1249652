package beldetia.marvin.util;

/**
 * getChild may return null, so code walking child monitors has to check for it.
 */
public interface MProgressMonitor {

	/** set current text, value and maximum. */
	public void initProgressMonitor(String text, int value, int maximum);

	/**
	 * set current value.
	 *
	 * @return whether need more refresh.
	 */
	public boolean setProgressValue(int value);

	/** get maximum. */
	public int getMaximum();

	/** set maximum. */
	public void setMaximum(int maximum);

	public boolean isCanceled();
	
	/** child or null */
	public MProgressMonitor getChild();

	/** level of the monitor. */
	public int getLevel();

	public boolean isDialogVisible();
	
	/** Creates a new monitor instance. */
	public MProgressMonitor newInstance();
	
}
