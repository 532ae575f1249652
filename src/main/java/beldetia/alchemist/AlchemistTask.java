package beldetia.alchemist;

import beldetia.alchemist.utils.SwingWorker;

import javax.swing.SwingUtilities;

/**
 * Subclasses supply initializeTask, calculate and finished; go runs calculate on a SwingWorker
 * thread and finished on the event dispatching thread.
 */
public abstract class AlchemistTask implements Cloneable {
	
	//The length of the task.
    protected long lengthOfTask = 0;
    //The amount done so far.
    protected long current = 0;
    //True when the task is over.
    protected boolean done = false;
    //True if the task was canceled.
    protected boolean canceled = false;
    //True once stop() has called finished().
    private boolean stopped = false;
    //The status message.
    protected String statMessage;
    
    //The time when the task was started
    protected long timeStart;
    //The time when task was finished
    private long timeEnd;
    
    /**
     * Returned by the time formatters when no value can be computed.
     */
    public static final String PROPERTY_VALUE_UNDETERMINABLE = "undeterminable";
    
    /**
     * Initialization of the task, including time query before the start, has to be done
     * @return the length of the task
     */
    protected abstract long initializeTask();

    /**
     * Closing methods after finished calculation
     */
    protected abstract void finished();
    
    /**
     * The calculations to be done go here
     */
    protected abstract void calculate();
    
    /**
     * Fork the task
     */
    public void go() {
        @SuppressWarnings("serial")
        SwingWorker worker = new SwingWorker() {
	        @Override
	        public Object construct() {
	            // Runs on the worker thread before calculate and clears any earlier cancel, so
	            // only a cancel set during initializeTask skips the work.
	            current = 0;
	            done = false;
	            canceled = false;
	            statMessage = "";
	            return new ActualTask();
	        }
	
	        //Called on the event dispatching thread (not on the worker thread)
	        //when the worker thread's construct method returns.
	        @Override
	        public void finished() {
	            super.finished();
	            // stop has already queued finished, so this keeps it from running twice.
	            if(!stopped) {
	            	AlchemistTask.this.finished();
	            }
	        }
        };
        
        // initializeTask runs on the calling thread; if it sets canceled, calculate is skipped but
        // finished still runs later on the event dispatching thread.
        lengthOfTask = initializeTask();
        if(!canceled) {
        	worker.start();
        } else {
        	SwingUtilities.invokeLater(new Runnable() {
        		public void run() {
        			AlchemistTask.this.finished();
        		}
        	});
        }
    }
    
    /**
     * Same as go(), with the given priority passed to SwingWorker.
     */
    public void go(int priority) {
        @SuppressWarnings("serial")
        SwingWorker worker = new SwingWorker(priority) {
	        @Override
	        public Object construct() {
	            current = 0;
	            done = false;
	            canceled = false;
	            statMessage = "";
	            return new ActualTask();
	        }
	
	        //Called on the event dispatching thread (not on the worker thread)
	        //when the worker thread's construct method returns.
	        @Override
	        public void finished() {
	            super.finished();
	            if(!stopped) {
	            	AlchemistTask.this.finished();
	            }
	        }
        };
        
        lengthOfTask = initializeTask();
        if(!canceled) {
        	worker.start();
        } else {
        	SwingUtilities.invokeLater(new Runnable() {
        		public void run() {
        			AlchemistTask.this.finished();
        		}
        	});
        }
    }
    
    public long getLengthOfTask() {
        return lengthOfTask;
    }

    public long getCurrent() {
        return current;
    }

    /**
     * Nothing here interrupts calculate; it keeps running unless it checks isCanceled.
     */
    public void stop() {
    	timeEnd = System.currentTimeMillis();
    	stopped = true;
    	SwingUtilities.invokeLater(new Runnable() {
    		public void run() {
    			AlchemistTask.this.finished();
    		}
    	});
        canceled = true;
        
    }

    public boolean isDone() {
        return done;
    }
    
    public boolean isCanceled() {
    	return canceled;
    }
    public String getMessage() {
        return statMessage;
    }
    
    protected String calcTime() {
    	long diff = timeEnd - timeStart;
		return getFormattedTime(diff);
    }
    
    private String getFormattedTime(long milis){
    	// -1 means no estimate; e.g. 3725000 ms gives "1h 2m 5s".
    	if(milis!=-1){
    		long seconds = milis/1000;
    		long h = 0;
    		int m = 0;
    		int s = (int) (seconds % 60);
    		seconds /= 60;
    		m = (int) (seconds % 60);
    		seconds /= 60;
    		h = seconds;
    		return  h + "h " + m + "m " + s + "s";
    	}	else	{
    		return PROPERTY_VALUE_UNDETERMINABLE;
    	}
    }
    
    protected long getEstimatedTimeAsLong() {
    	// With no length or no progress yet there is nothing to scale, so -1 is returned.
    	if(lengthOfTask == 0 || current == 0){
    		return -1;
    	}	else	{
    		// Elapsed time divided by the fraction done gives the total, minus elapsed gives the
    		// rest; e.g. 30000 ms at 25 of 100 gives 120000 - 30000 = 90000 ms.
    		return (long)((System.currentTimeMillis() - timeStart) / (((float) current) / lengthOfTask) - (System.currentTimeMillis()-timeStart));
    	}
    }
    
    public String getEstimatedTime() {
    	return getFormattedTime(getEstimatedTimeAsLong());
    }
    
    public String getElapsedTime()	{
    	return getFormattedTime((System.currentTimeMillis() - timeStart));
    }
    
    //Clone of instance
    public abstract Object clone();
    
    /**
     * The actual long running task.  This runs in a SwingWorker thread.
     */
    class ActualTask {
        ActualTask() {
            // timeStart is set only when the worker runs, so elapsed and estimated times are
            // meaningless before that.
            timeStart = System.currentTimeMillis();
            
            calculate();
            
            // timeEnd is set after calculate returns, so calcTime gives the run length.
            timeEnd = System.currentTimeMillis();
        }
    }
}
