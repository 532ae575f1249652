package beldetia.jchem.file;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A gathering place for messages. These messages could be logged or shown in a GUI.
 */
public class ProgressWriter{

	private ArrayList loggerList = new ArrayList();
	

	
	/**
	 * Message severity: error.
	 */
	public final static int ERROR=0;

	/**
	 * Message severity: warning.
	 */
	public final static int WARNING=1;

	/**
	 * Message severity: information.
	 */
	public final static int INFO=2;


	/**
	 * A message handler.
	 */
	public interface Logger{

		/**
		 *
		 * This method is called from the <code>ProgressWriter</code>'s log() function.
		 * ProgressWriter.log() distributes the incoming message types to this interface's addMessage function.
		 * @param severity The severity of the message. Possible types: ProgressWriter.INFO, ProgressWriter.WARNING
		 * and ProgressWriter.ERROR
		 * @param message The message's text.
		 * @param throwable A throwable object, if there is any incident.
		 */
		public void addMessage(int severity, String message, Throwable throwable);
	}

	/**
	 * Adds a logger to the <code>ProgressWriter</code> object.
	 * @param logger
	 */
	public void addLogger(Logger logger){
		loggerList.add(logger);
	}

	/**
	 * The <code>ProgressWriter</code> calls the <code>addMessage</code> method of all of its <code>Logger</code> s.
	 * If there is no logger, the message is printed to the standard error.
	 * Typically, a message should be logged as an error, if the process can not continue,
	 * or as a warning, if the message is ignored.
	 *
	 * @param severity The severity of the message. Possible types: ProgressWriter.INFO, ProgressWriter.WARNING
	 * and ProgressWriter.ERROR
	 * @param message The message's text.
	 * @param t A throwable object, if there is any incident.
	 */
	public void log(int severity, String message, Throwable t){
		// With no loggers registered, messages go to standard error instead of being lost.
		if(loggerList.size()==0){
			System.err.println(message);
			if(t!=null) t.printStackTrace();
		}
		else{
			Iterator iter = loggerList.iterator();
			while(iter.hasNext()){
				Logger logger = (Logger)iter.next();
				logger.addMessage(severity,message,t);
			}
		}
	}
	
	
	private long tExp    = 0;   // expected execution time
	/**
	 * The remaining-time estimate assumes min <= progress <= max.
	 */
	private long progress;           // 0 <= progress <= max
	private long remSeconds, remMinutes, remHours, remDays;
	long days, hours, minutes, seconds;
	private String tExpText = " ";
	
	protected long min;
	protected long max;
	protected String text = "";
	protected String note;

	private long T0;    // the time we started the process
	
	private boolean canceled = false;
	
	/**
	* Set the note and the minimum and maximum values
	* for the progress bar.
	*/
	public ProgressWriter(String note, long minProgress, long maxProgress){
		min = minProgress;
		max = maxProgress;
		progress = min;
		this.note = note;
		T0 = System.currentTimeMillis();
	}
	
	/**
	* Get the progress value
	*/
	public long getProgress(){
		return progress;
	}

   /**
	* Set the current progress and the "to go"
	* information.
	*/
	public void setProgress(long nv){
		progress = nv;

		// The estimate is cleared at either end of the range, and reaching max closes the writer.
		if(progress <= min || progress >= max){
			tExp = 0;
			if(progress >= max) close();
		}
	}
   
   /**
    * Does nothing here; subclasses can override it to react when progress reaches the maximum.
    */
   public void close(){
   }

	/**
	* Get the minimum value of the progress.
	*/
	public long getMinimum(){
		return min;
	}

	/**
	* Set the minimum value of the progress.
	*/
	public void setMinimum(long m){
		min = m;
	}

	/**
	* Get the maximum value of the progress.
	*/
	public long getMaximum(){
		return max;
	}

	/**
	* Set the maximum value of the progress.
	*/
	public void setMaximum(long m){
		max = m;
	}

	/**
	* Set the text on the progress bar.
	*/
	public void setText(String text){
		this.text = text;
	}

	/**
	* Get the text on the progress bar.
	*/
	public String getText(){
		return text;
	}

	/**
	* Set the 'note' text.
	*/
	public void setNote(String note){
		this.note = note;
	}

	/**
	* Get the 'note' text.
	*/
	public String getNote(){
		return note;
	}

	/**
	* Get the remaining seconds.
	*/
	public long getRemainingSeconds(){
		return remSeconds;
	}
	
	/**
	* Get the remaining minutes.
	*/
	public long getRemainingMinutes(){
		return remMinutes;
	}

	/**
	* Get the remaining hours.
	*/
	public long getRemainingHours(){
		return remHours;
	}

	/**
	* Get the remaining days.
	*/
	public long getRemainingDays(){
		return remDays;
	}

	/**
	* Get a String representation of the expected
	* execution time.
	*/
	public String getExpTimeString(){
		// The estimate is recalculated on every call, using the elapsed time since T0.
		calcExpTime();
		if(tExp == 0) tExpText=" "; else{
			// Below two minutes only seconds are shown; each larger unit is used only from two of
			// that unit upward, with the next smaller remainder added.
			if(tExp < 2 * 60 * 1000)
				tExpText = seconds+" seconds";
			else if(tExp < 2 * 60 * 60 * 1000)
				tExpText = minutes+" minutes "+getRemainingSeconds()+" seconds";
			else if(tExp < 2 * 24 * 60 * 60 * 1000)
				tExpText = hours+" hours "+getRemainingMinutes()+" minutes";
			else
				tExpText = getRemainingDays()+" days "+getRemainingHours()+" hours";
			tExpText = "Remaining time: "+tExpText;
		}
		return tExpText;
	}

	/**
	* Calculate the expected execution time.
	*/
	public void calcExpTime(){
		long now = System.currentTimeMillis();
		long tElapsed = now - T0;
		// Ezredmasodpercekben lesz a tExp!
		long countAhead = max - progress - 1;
		long counted    = progress - min;

		// Before any progress there is no rate, so the estimate stays zero rather than dividing by
		// zero.
		if(counted > 0){
			tExp = (long)(tElapsed * ((double)countAhead / (double)counted));
			days	 = tExp / (24 * 3600 * 1000);
			hours   = tExp / (3600 * 1000);
			minutes = tExp / (60 * 1000);
			seconds = tExp / 1000;
			// The totals are turned into remainders within each larger unit; days is left as a
			// total.
			remSeconds = seconds - minutes * 60;
			remMinutes = minutes - hours   * 60;
			remHours   = hours   - days    * 24;
			remDays	  = days;
		}else{
			tExp = 0;
			remSeconds = 0;
			remMinutes = 0;
			remHours   = 0;
			remDays	  = 0;
		}
	}
	
	/**
	 * Has the process been canceled?
	 */
	public boolean isCanceled(){
		return canceled;
	}
	
	/**
	 * Set the canceled variable. Warning: you must set it yourself!
	 */
	public void setCanceled(boolean value){
		canceled = value;
	}
	
	/**
	 * Restarts timing from now and moves progress back to min; min, max and the cancel flag keep
	 * their values.
	 */
	public void reset(){
		T0 = System.currentTimeMillis();
		remSeconds = 0;
		remMinutes = 0;
		remHours   = 0;
		remDays	   = 0;
		days	= 0;
		hours   = 0;
		minutes = 0;
		seconds = 0;

		progress = min;
	}
   
}
