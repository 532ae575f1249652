package beldetia.util.concurrent.processors;

import beldetia.util.concurrent.ConcurrentProcessor;
import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.WorkUnit;
import beldetia.util.concurrent.WorkUnitFactory;
import beldetia.util.concurrent.util.CallableToWorkUnitAdapter;
import beldetia.util.concurrent.util.LogUtil;
import beldetia.util.concurrent.util.Timeout;
import beldetia.util.concurrent.workunitmgmt.WorkUnitManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Thread processor base class.
 *
 * Multiple WorkUnit instances are taken from a WorkUnitFactory instance, then
 * inputs handed over by a provided InputProducer are processed by worker
 * work units (threads) and their results are collected in a temporary queue.
 * The results can be obtained by calling getNext/removeNext.
 */
abstract class WorkUnitProcessorBase extends WorkUnitDataIterator implements ConcurrentProcessor {
   /**
    * The isLoggable checks below skip building stack-trace strings when the level is disabled.
    */
   private static final Logger logger = LogUtil.getLogger(WorkUnitProcessorBase.class);
               
   private int customWorkerThreadCount;
   private ArrayList myFutures = new ArrayList();

   private WorkUnitFactory workUnitFactory;
   @SuppressWarnings ("unchecked")
   
   private InputProducer workUnitInputProducer;
   /**
    * This lock is shared with the input side, where producers wait for room in the output queue.
    */
   protected Object inputProducerLock = new Object();
   private AtomicReference error = new AtomicReference();

    /**
     * Boolean that indicates whether processing was cancelled via cancel().
     */
   private volatile boolean canceled;

    /**
     * Max output queue size -- only needs a rough estimate, hence
     * it's not a precise synchronized value.
     */
   private int maxOutputQueueSize;

    /**
     * Result queue to be filled by worker threads and consumed by removeNext().
     */
   @SuppressWarnings ("unchecked")
   protected LinkedBlockingQueue outputQueue;
   protected boolean workerWaitsForRoomInOutputQueue = true;
   
   public DebugStat stat = new DebugStat();
   
   protected AtomicInteger runningMates;
   
   public WorkUnitProcessorBase() {
      int cpuCount = Runtime.getRuntime().availableProcessors();
      // The output queue is bounded at 100 results per available CPU, so fast workers block
      // instead of filling memory.
      maxOutputQueueSize = cpuCount * 100;
      
      outputQueue = new LinkedBlockingQueue(maxOutputQueueSize);
   }
   
   public void setWorkUnitFactory(WorkUnitFactory workUnitFactory) {
      this.workUnitFactory = workUnitFactory;
   }
   
   @SuppressWarnings ("unchecked")
   public void setWorkUnitInputProducer(InputProducer workUnitInputProducer) {
      this.workUnitInputProducer = workUnitInputProducer;
   }
   
   public void setWorkerThreadCount(int workerThreadCount) {
      this.customWorkerThreadCount = workerThreadCount;
   }

    /**
     * Starts worker threads in order to process the work units and to retrieve
     * inputs for them.
     *
     * <p/>
     * Since this method calls getNextInput0() it can potentially be blocked
     * until input and/or output queues go below a minimum.
     *
     * @throws java.util.concurrent.ExecutionException Execution exception.
     */
   public void start() throws ExecutionException {
      WorkUnit workUnit;
      try {
         workUnit = workUnitFactory.createWorkUnit();
      } catch (Exception e) {
          if (logger.isLoggable(Level.SEVERE)) {
              logger.severe(LogUtil.stackTrace(e));
          }
          throw new RuntimeException(e);
      }

      Callable coreWu = workUnit;
      WorkUnitData firstInput = WorkUnitData.VOID;

      try {
         if (workUnit instanceof CallableToWorkUnitAdapter) {
            // For an adapter the real callable travels as the input itself, so one input is taken
            // here to learn the concurrency degree from it. That input is then handed to the first
            // worker, so it is not lost.
            firstInput = getNextInput0();
            coreWu = (Callable) firstInput.getInput();
         }
      } catch (InterruptedException ie) {
          Thread.currentThread().interrupt();
          return;
      }

      int threadCount = customWorkerThreadCount;
      // Zero means no explicit count was set, so the degree comes from the core callable rather
      // than from the adapter.
      if (threadCount == 0) {
          // Get thread count from the implemented callable only.
          // Otherwise the thread count becomes zero for CallableToWorkUnitAdapter instances
          threadCount = WorkUnitManager.getConcurrDegree(coreWu);
      }

      // runningMates starts at threadCount-1 and each worker decrements it once on exit, so the
      // worker that reads 0 is the last one still running. For example, 4 threads start it at 3,
      // the exiting workers read 3, 2, 1 and 0, and only the fourth puts the end marker.
      runningMates = new AtomicInteger(threadCount-1);
      if (logger.isLoggable(Level.FINE)) {
          logger.fine(threadCount + " thread(s) will be started for work unit " + coreWu.getClass().getName());
      }
      // With a degree of zero no worker is submitted and start returns at once.
      if (threadCount == 0) return;

      try {
          Worker firstWorker = null;
          // VOID means no input was consumed above, so the first worker fetches all of its inputs
          // itself.
          if (firstInput == WorkUnitData.VOID) {
              firstWorker = new Worker(workUnit);
          } else {
              firstWorker = new Worker(workUnit, firstInput);
          }
        Future ft = WorkUnitManager.submit(firstWorker);
        myFutures.add(ft);

          for (int i=1; i < threadCount; i++) {
              workUnit = workUnitFactory.createWorkUnit();
              Worker worker = new Worker(workUnit);
              ft = WorkUnitManager.submit(worker);
              myFutures.add(ft);
          }
       } catch (Throwable cause) {
           // This may happen e.g. in case of a RejectedExecutionException.
           if (logger.isLoggable(Level.SEVERE)) {
               logger.severe("An error occurred during start: " + LogUtil.stackTrace(cause));
          }
          // The counter is reduced by the workers that were never submitted. If none was submitted,
          // or all submitted workers already ended, no worker will ever put the end marker.
          // The marker is put here so that getNext and removeNext return instead of blocking
          // forever, and the put is retried until it succeeds.
          if (myFutures.size() == 0 || runningMates.addAndGet(myFutures.size() - threadCount) < 0) {
            // if even the first worker cannot be started,
            // it's an error. we need to deliver this error to
            // the getNext() and removeNext() methods.
            while(true) {
                try {
                    outputQueue.put(new WorkUnitData(WorkUnitData.POISONOUS_INPUT));
                    break;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
         }
         if (cause instanceof ExecutionException) {
             throw (ExecutionException) cause;
         } else
             throw new RuntimeException(cause);
      }
   }

   protected abstract WorkUnitData getNextInput(InputProducer inputProducer) throws InterruptedException, ExecutionException;

    protected WorkUnitData getNextInput0() throws InterruptedException, ExecutionException {
        Object nextInput = null;
        try {
            // Failures are not thrown to the worker but returned as a WorkUnitData carrying the
            // error. An interrupt becomes a CancellationException, and the interrupt flag is
            // restored.
            return getNextInput(workUnitInputProducer);
        } catch (InterruptedException e) {
            WorkUnitData wuData = new WorkUnitData(nextInput);
            wuData.setError(new CancellationException());
            Thread.currentThread().interrupt();
            return wuData;
        } catch (Throwable cause) {
            WorkUnitData wuData = new WorkUnitData(nextInput);
            wuData.setError(cause);
            return wuData;
        }
    }

   protected abstract void postProcessData(WorkUnitData workUnitData) throws InterruptedException;
   
   protected void process(WorkUnit callable, WorkUnitData workUnitData) throws Exception {
      try {
         callable.setInput(workUnitData.getInput());
         workUnitData.setResult(callable.call());
      } catch (InterruptedException e) {
          // The interrupt is recorded as a cancellation on the data, and the flag is restored so
          // the worker loop sees it and stops.
          workUnitData.setError(new CancellationException());
          Thread.currentThread().interrupt();
          return;
      } catch (Throwable cause) {
          if (logger.isLoggable(Level.FINE)) {
              logger.fine(LogUtil.stackTrace(cause));
          }
          workUnitData.setError(cause);
      } finally {
         // postProcessData runs on success, on error and on interrupt alike, so every input that
         // is taken produces exactly one result entry.
         postProcessData(workUnitData);
      }
   }

    /**
     * Takes the next result from the output queue, blocking until one is available.
     * @return the next result
     * @throws InterruptedException
     * @throws java.util.concurrent.ExecutionException
     */
    @Override
    @SuppressWarnings ({"unchecked"})
    protected WorkUnitData removeNext() throws InterruptedException, ExecutionException {
        Object next = outputQueue.take();
        
        if (workerWaitsForRoomInOutputQueue) {
            // Workers waiting for room are woken once the queue falls below four fifths of its
            // capacity. For example, 8 CPUs give a capacity of 800 and a threshold of 640.
            if (outputQueue.size() < (maxOutputQueueSize * 4 / 5)) {
                synchronized (inputProducerLock) {
                    inputProducerLock.notify();
                }
            }
        }

        if (logger.isLoggable(Level.FINE)) {
            stat.stat();
        }

        return (WorkUnitData) next;
    }

    public void cleanup() throws InterruptedException, ExecutionException, TimeoutException {
        cleanup(Long.MAX_VALUE);
    }

    public void cleanup(long joinTimeout) throws InterruptedException, ExecutionException, TimeoutException {
        Timeout timeout = new Timeout(joinTimeout);
        Throwable error = null;

        // Workers are cancelled first. The remaining results are then drained so that workers
        // blocked on a full output queue can finish.
        cancel();

        while (this.hasNext()) {
            try {
                this.getNext();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (CancellationException e) {
                // if the current thread was interrupted, it results in a CancellationException
            } catch (ExecutionException e) {
                // Cancel-induced errors are acceptable, since we mean to interrupt
                if (!(e.getCause() instanceof CancellationException)) {
                    error = e;
                }
            } catch (Throwable e) {
                error = e;
            }
            if (error != null) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("Error while \"unblocking\" results: " + LogUtil.stackTrace(error));
                }
            }
        }

        // The first error recorded by a worker takes precedence. Only when none was recorded are
        // the futures inspected.
        if (this.error.get() == null) {
            error = reapWorkerError(timeout);
        } else {
            error = (Throwable) this.error.get();
        }

        if (error != null) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.severe(LogUtil.stackTrace(error));
            }
            if (error instanceof InterruptedException) {
                throw (InterruptedException) error;
            } else if (error instanceof ExecutionException) {
                throw (ExecutionException) error;
            } else if (error instanceof TimeoutException) {
                throw (TimeoutException) error;
            } else {
                // Any other throwable is wrapped, so callers only ever see the three declared
                // checked exception types.
                throw new ExecutionException(error);
            }
        }
    }

    public void cancel() {
        int cancelCount = 0;
        // The flag is set before the futures are cancelled, so workers that are not interrupted
        // still leave their loop at the next check.
        canceled = true;
        for (Iterator iter = myFutures.iterator(); iter.hasNext();) {
            try {
                Future ft = (Future) iter.next();
                // cancel(true) interrupts workers that are already running. Futures that have
                // already completed report false and are not counted.
                if (ft.cancel(true)) {
                    cancelCount++;
                }
            } catch (Throwable throwable) {
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.severe("Error while canceling long running work units" + LogUtil.stackTrace(throwable));
                }
            }
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("cancelWorkers: " + cancelCount + " worker(s) cancelled");
        }
   }
   
    public boolean isCanceled() {
        return canceled;
    }
    
    private Throwable reapWorkerError(Timeout timeout) {
        Throwable error = null;
        for (Iterator iter = myFutures.iterator(); iter.hasNext();) {
            try {
                Future ft = (Future) iter.next();
                // All futures share one Timeout, so the join as a whole is bounded by joinTimeout
                // rather than each future getting the full amount.
                ft.get(timeout.getTimeout(), TimeUnit.MILLISECONDS);
            } catch (CancellationException e) {
                // Cancel-induced errors are acceptable, since we mean to interrupt
                continue;
            } catch (TimeoutException e) {
                // A worker that is still running past the timeout is skipped rather than reported.
                // When several workers failed, the last failure seen is the one returned.
                continue;
            } catch (Throwable cause) {
                error = cause;
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.severe("Error in worker: " + LogUtil.stackTrace(error));
                }
            }
        }
        return error;
    }

    /**
     * A worker thread. It pulls inputs via getNextInput0(), processes them with
     * its work unit and hands the results over to postProcessData(). The last
     * terminating worker puts a poisonous item into the output queue.
     */
    private class Worker implements WorkUnit {
        private WorkUnit workUnit;
        private WorkUnitData firstInput = WorkUnitData.VOID;
        private int processedCount;
        
        private Worker(WorkUnit workUnit) throws Exception {
            this.workUnit = workUnit;
        }
    
        private Worker(WorkUnit workUnit, WorkUnitData firstInput) throws Exception {
            this.workUnit = workUnit;
            // The VOID marker means "no first input", so passing it to this constructor is
            // rejected.
            if (firstInput != WorkUnitData.VOID) {
                this.firstInput = firstInput;
            } else {
                throw new IllegalArgumentException("firstInput should not be WUDATA_VOID");
            }
        }
    
        public void setInput(Object input) {
            // A Worker pulls its own inputs through getNextInput0, so setting an input from
            // outside is refused.
            throw new UnsupportedOperationException();
        }
    
        public Object call() throws Exception {
            try {
    
                // The input consumed by start() is processed first, before any new input is
                // fetched.
                if (firstInput != WorkUnitData.VOID) {
                    process(workUnit, firstInput);
                    processedCount++;
                }
    
                // The loop ends on an interrupt, on cancel(), or when the end marker arrives.
                while (!Thread.currentThread().isInterrupted() && !canceled) {
                    WorkUnitData workUnitInput = getNextInput0();
                    if (workUnitInput.isPoisoned()) {
                        // No more input: terminate quietly without calling getNextInput0() again.
                        break;
                    }
                    // Inputs that carry an error are not processed. A fetch error other than
                    // cancellation is recorded and stops the processor. Only the flag is set, so a
                    // worker that has not started yet still runs, ends and counts down.
                    if (workUnitInput.getError() == null) {
                        process(workUnit, workUnitInput);
                        processedCount++;
                    } else if (!(workUnitInput.getError() instanceof CancellationException)) {
                        error.compareAndSet(null, workUnitInput.getError());
                        canceled = true;
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("Cancelled -- no action: " + LogUtil.stackTrace(e));
                }
            } catch (Throwable cause) {
                // Only the first error across all workers is kept. The processor is then cancelled
                // so that the remaining workers stop.
                error.compareAndSet(null, cause);
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.severe("Error while processing callable producer: " + LogUtil.stackTrace(cause));
                }
                cancel();
            } finally {
                // This runs on every exit path, so each worker decrements the counter exactly
                // once.
                int remaining = runningMates.getAndDecrement();
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("WorkUnitProcessor worker terminating: interrupt status: " + Thread.currentThread().isInterrupted() + ", processedCount=" + processedCount + ", running mates: " + remaining);
                }
                if (remaining == 0) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.fine("Last WorkUnitProcessor worker terminating: ouput queue size=" + outputQueue.size());
                    }
                    WorkUnitData poisonous = new WorkUnitData(WorkUnitData.POISONOUS_INPUT);
                    // Interrupts are ignored here because the consumer relies on this marker to
                    // stop waiting, so the put is retried until it succeeds.
                    while (true) {
                        try {
                            outputQueue.put(poisonous);
                            break;
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }
            return null;
        }
    }
    
    private class DebugStat {
        private int sampleSize = 0;
        private int oqSizeMin = Integer.MAX_VALUE;
        private int oqSizeMax = 0;
        private int oqSizeTotal = 0;

        public void stat() {
            sampleSize++;
            int oqSize = outputQueue.size();
            oqSizeMin = Math.min(oqSizeMin, oqSize);
            oqSizeMax = Math.max(oqSizeMax, oqSize);
            oqSizeTotal += oqSize;
            // Every 10000 samples the minimum, maximum and average queue sizes are printed, and
            // the counters start over.
            if (sampleSize % 10000 == 0) {
                System.out.println("oqSizeMin=" + oqSizeMin + ", oqSizeMax=" + oqSizeMax + ", oqSizeAvg=" + oqSizeTotal / sampleSize);
                sampleSize = 0;
                oqSizeMin = Integer.MAX_VALUE;
                oqSizeMax = 0;
                sampleSize = 0;
                oqSizeTotal = 0;
            }
        }
    }
}
