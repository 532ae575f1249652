/*
 * Runs one reaction over a stream of reactant sets and sends the products either to an output
 * queue or into a database table. The constructor reads reactant ids from the options and builds a
 * ReactantSetProducer with one producer per reactant parameter. It then creates one processor, or
 * possibly several when any reactant comes from a SQL query. start hands a ReactProcessorManager
 * to the work unit manager; that manager runs every processor, waits for them, cleans up and
 * always ends by putting POISON on the output queue. stop sets the shared cancel flag and cleans
 * up. All processors share the reactant set producer, the cancel flag and the output queue.
 */
package beldetia.jchem.cartridge.servlets.react;

import beldetia.jchem.cartridge.servlets.JCartConnectionManager;
import beldetia.jchem.cartridge.servlets.react.cache.CachedReactData;
import beldetia.jchem.cartridge.servlets.react.cache.ReactDataCache;
import beldetia.jchem.cartridge.servlets.react.prod_consumer.JChemTableProductInserter;
import beldetia.jchem.cartridge.servlets.react.prod_consumer.PlainTableProductInserter;
import beldetia.jchem.cartridge.servlets.react.prod_consumer.ProductConsumer;
import beldetia.jchem.cartridge.servlets.react.prod_consumer.StreamingConsumer;
import beldetia.jchem.cartridge.servlets.react.tant_producer.ReactantProducer;
import beldetia.jchem.cartridge.servlets.react.tant_producer.ReactantSetProducer;
import beldetia.jchem.cartridge.servlets.react.tant_producer.SimpleReactantProducer;
import beldetia.jchem.cartridge.servlets.react.tant_producer.SqlReactantProducer;
import beldetia.jchem.cartridge.util.JCartUtil;
import beldetia.jchem.cartridge.util.JChemCartProperties;
import beldetia.jchem.interop.core.JChemServerProperties;
import beldetia.reaction.ReactionException;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.CxOptions;
import beldetia.util.concurrent.workunitmgmt.WorkUnitManager;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Service object of the synthesis operation. Based on the reaction and config
 * options, it creates and runs the necessary number of processors.
 */
public class JCartReactor {
    /**
     * The log object for this class.
     */
    private static Log log = LogFactory.getLog(JCartReactor.class);
    
    /**
     * poison object for the output queue
     */
    public static Object POISON = new Object();
    /** reactor provided reactant id list */
    private String[] reactantIds;
    
    /**
     * Used as both connection arguments for SQL reactant queries, as the cache key part when
     * popping reaction data, and as the owner for the table product inserters.
     */
    private String userId;
    
    /**
     * Lazy holder of reactant sets
     */
    private ReactantSetProducer reactantSetProducer;
    
    /**
     * Sub processes
     */
    private ReactProcessor[] processors;
    
    /** Cancel operation */
    private volatile boolean cancel = false;
    
    /**
     * Carries streamed products, then at most one Throwable from a failed processor, and always
     * POISON as the last object.
     */
    private LinkedBlockingQueue outputQueue;
    
    /**
     * Creates new Reactor object.
     */
    public JCartReactor(String reactionString, CachedReactData rData, ArrayList rtantParamList, CxOptions options,
            boolean separateOutMols, String userId, LinkedBlockingQueue lbq, boolean oldJcReact) throws Exception {
       // The comma-separated id list is later written onto reactant molecules by position, through
       // SynthCodeInfo.setReactantIdsAsTags.
       String reactantIdList = JCartReactOption.REACTANT_IDS.getStringValue(options);
       reactantIds = JCartUtil.parseStringList(reactantIdList, ",");
       this.userId = userId;
       outputQueue = lbq;
       // The reactant set producer must exist before createProcessors, which asks it whether any
       // SQL producer is present to choose the thread count.
       initReactantSetProducer(rData, options, rtantParamList);
       createProcessors(reactionString, rData, options, separateOutMols, lbq, oldJcReact);
    }
    
    /**
     * Initialize the reactant set producer with one producer per reactant parameter.
     * @throws Exception
     */
    private void initReactantSetProducer(CachedReactData rData, CxOptions options, ArrayList rtantParamList) throws Exception {
        // 0 is the default matching method; only a value equal to "seq", ignoring case, selects 1,
        // and any other or absent value keeps 0.
        int matchingMethod = 0;
        String matchingMethodString = JCartReactOption.REACTANT_MATCHING.getStringValue(options);
        if ((matchingMethodString != null) && matchingMethodString.equalsIgnoreCase("seq")) {
            // sequential matching
            matchingMethod = 1;
        }
        // The ignore-errors flag of the caller's reaction data is handed to the set producer as
        // well as checked in run0.
        reactantSetProducer = new ReactantSetProducer(matchingMethod, rData.isIgnoreErrors());
        // One producer is added per reactant parameter, in list order.
        for (int ix = 0; ix < rtantParamList.size(); ix++) {
            String reactant = (String)rtantParamList.get(ix);
            addReactantProducer(rData, ix, reactant);
        }
    }

    private void addReactantProducer(CachedReactData rData, int indexInReaction, String reactantString) throws Exception {
        /* Structure                                */
        if (!reactantString.toUpperCase().startsWith("SELECT ")) {
           reactantSetProducer.addProducer(new SimpleReactantProducer(reactantString));
           return;
        }
        addSqlReactantProducer(rData, indexInReaction, reactantString);
    }

    private void addSqlReactantProducer(CachedReactData rData, int indexInReaction, String reactantString) throws Exception {
        // A separate connection is opened for each SQL reactant parameter.
        ConnectionHandler ch = JCartConnectionManager.getInstance().createConnectionHandler(userId, userId, true);
        Connection conn = ch.getConnection();
        // On success the connection is left open for the producer. If building the producer fails,
        // the connection is closed here and the error is rethrown wrapped in a RuntimeException.
        try {
			ReactantProducer rp = new SqlReactantProducer(conn, reactantString);
			reactantSetProducer.addProducer(rp);
        } 
        catch(Throwable th) {
        	if (log.isErrorEnabled()) {
        		log.error("error", th);
        	}

        	conn.close();
    		if (log.isDebugEnabled()) log.debug("Connection closed");
    		
        	throw new RuntimeException(th);
        }
    }
    
    private void createProcessors(String reactionString, CachedReactData rData, CxOptions options,
            boolean separateOutMols, LinkedBlockingQueue outputDevice, boolean oldJcReact) throws Exception {
       // Without a SQL producer there is always exactly one processor.
       int threadCount = 1;
       /* Only SQL reactant sources are processed by more than one processor */
       if (reactantSetProducer.hasSqlProducer()) {                                         
       		 // A configured thread count is parsed with Integer.parseInt, so a non-numeric value
       		 // throws out of the constructor. Without one, the count is the processor count of the
       		 // JVM: for example, 8 on an eight-core host.
       		 JChemServerProperties jcSrvProps = JChemCartProperties.getInstance();
		 String reactThreadCountStr = jcSrvProps.getJcReactThreadsPerCall();
		 if (reactThreadCountStr != null) {
		 	threadCount = Integer.parseInt(reactThreadCountStr);
		 }
	     else {
 	            threadCount = Runtime.getRuntime().availableProcessors();
		 }
	}
       
	processors = new ReactProcessor[threadCount];
	// With one processor the caller's reaction data is used directly. With several, each processor
	// pops its own copy from ReactDataCache and pushes it back in its cleanup. A configured count
	// of 0 gives an empty array, so the manager submits nothing and just cleans up and puts
	// POISON.
	if (threadCount == 1) {
	    createProcessor(rData, options, separateOutMols, outputDevice, oldJcReact);
	}
	else {
            for (int ix = 0; ix < processors.length; ix++) {
       	        createProcessor(ix, reactionString, options, separateOutMols, outputDevice, oldJcReact);
            }
	}
    }
    
    private void createProcessor(CachedReactData rData, CxOptions options,
            boolean separateOutMols, LinkedBlockingQueue outputDevice, boolean oldJcReact) throws Exception {
        // The shared-data constructor leaves cleanupRData false, so this processor never returns
        // the caller's reaction data to the cache.
        processors[0] = new ReactProcessor(rData, options, separateOutMols, outputDevice, oldJcReact);    
    }
    
    private void createProcessor(int idx, String reactionString, CxOptions options,
            boolean separateOutMols, LinkedBlockingQueue outputDevice, boolean oldJcReact) throws Exception {
    	// Each processor pops reaction data for the same reaction string, options and user.
    	processors[idx] = new ReactProcessor(reactionString, options, separateOutMols, outputDevice, oldJcReact);
    }
    
    /**
     * Returns at once; results, any error and the final POISON arrive on the output queue.
     */
    public void start() throws Exception {
    	WorkUnitManager.submit( new ReactProcessorManager() );
    }
    
    /**
     * cancel is set before cleanup, so processor loops and the reaper loop stop at their next
     * check. Cleanup of a running processor blocks until that processor finishes.
     */
    public void stop() throws Exception {
    	cancel = true;
    	cleanup();
    }
    
    /**
     * This can run twice, from stop and from reapTasks. Processor cleanup guards the cache push
     * with a null check, and the finally still cleans the reactant set producer if a processor's
     * cleanup throws.
     */
    private void cleanup() throws Exception {
    	try {
	    	for (int i = 0; (processors != null) && (i < processors.length); i++) {
	        	ReactProcessor p = processors[i];
	        	p.cleanup();
	    	}
    	}
    	finally {
	    	if (reactantSetProducer != null) {
	    		reactantSetProducer.cleanup();
	    	}
    	}
    }
    
    /**
     * Callable that takes reactant sets, reacts them, and passes
     * the product molecules to its product consumer.
     */
    private class ReactProcessor implements Callable {
        /**
         * Either the caller's data or a copy popped from the cache; cleanupRData is true only for
         * a popped copy.
         */
        private CachedReactData rData;
        private boolean cleanupRData;
        private ProductConsumer productConsumer;
        /**
         * Tells cleanup whether to wait for call to finish instead of releasing resources itself.
         */
        private volatile boolean running;
       
        public ReactProcessor(String reactionString, CxOptions options, boolean separateOutMols,
                LinkedBlockingQueue outputDevice, boolean oldJcReact) throws Exception {
            rData = ReactDataCache.getInstance().popReactData(reactionString, options, userId);
            cleanupRData = true;
            initProductsConsumer(options, separateOutMols, outputDevice, oldJcReact);
        }

        public ReactProcessor(CachedReactData rData, CxOptions options, boolean separateOutMols,
                LinkedBlockingQueue outputDevice, boolean oldJcReact) throws Exception {
            this.rData = rData;
            initProductsConsumer(options, separateOutMols, outputDevice, oldJcReact);
        }

        /**
         * Initialize the product consumer according to the actual configuration
         */
        private void initProductsConsumer(CxOptions options, boolean separateOutMols,
                LinkedBlockingQueue outputDevice, boolean oldJcReact) throws Exception {
            // Without a product table, products stream to the output queue. With a table and a
            // JChem product table name, they go to a JChemTableProductInserter; with a table
            // alone, they go to a PlainTableProductInserter.
            String productTableName = JCartReactOption.PRODUCT_TABLE.getStringValue(options);
            String jcpTableName = JCartReactOption.PRODUCT_TABLE_JCPT.getStringValue(options);
            String outFormat = JCartReactOption.OUTFORMAT.getStringValue(options);
            boolean dotSeparatedSmilesProducts = false;
            // A missing output format becomes "smiles". Dot-separated SMILES products are chosen
            // only in that case and only when oldJcReact is set.
            if (outFormat == null) {
                outFormat = "smiles";
                // HACK for solving backward compatibility problem
                if (oldJcReact) {
                    dotSeparatedSmilesProducts = true;
                }
            }
            SynthCodeInfo synthCodeInfo = rData.getSynthCodeInfo();
            if (productTableName == null) {
                productConsumer = new StreamingConsumer(outputQueue, synthCodeInfo, separateOutMols,
                        outFormat, dotSeparatedSmilesProducts);
            }
            else if (jcpTableName != null) {
                String productIdCol = JCartReactOption.PRODUCT_ID_COLNAME.getStringValue(options);
                productConsumer = new JChemTableProductInserter(userId, productTableName, outFormat,
                        jcpTableName, productIdCol, synthCodeInfo);
            }
            else {
                String productCol = JCartReactOption.PRODUCT_COLNAME.getStringValue(options);
                String productIdCol = JCartReactOption.PRODUCT_ID_COLNAME.getStringValue(options);
                productConsumer = new PlainTableProductInserter(userId, productTableName, outFormat,
                        productCol, productIdCol, synthCodeInfo);
            }
        }
        
              
        /**
         * Its result is always null; the Future only signals completion or failure.
         */
        public Object call() throws Exception {
			try {
				running = true;
				
				if (log.isDebugEnabled()) {
					log.debug("Call starting...");
				}
				run0();
			}
			catch(Throwable th) {
				// Wrapping every Throwable means the reaper's Future.get sees a failure for errors
				// as well as exceptions.
				throw new Exception(th);
			}
			finally {
				if (log.isDebugEnabled()) {
					log.debug("Call ending...");
				}
				// running is cleared before cleanup, so the cleanup below releases resources and
				// wakes any thread waiting in cleanup.
				running = false;
                cleanup();
			}
			
			return null;
        }

        public void run0() throws Exception {
        	// Each processor uses its own reactor, while all processors draw sets from the one
        	// shared reactant set producer.
        	InteropReactor interopReactor = new InteropReactor();
        	
            Reactant[] reactants = reactantSetProducer.nextSet();
            
            // The loop ends when the producer has no more sets, on cancel, or on thread
            // interruption.
            while ((reactants != null) && !cancel && !Thread.currentThread().isInterrupted()) {
                try {
                    Molecule[] rtantMols = setReactantIdTags(reactants);
                    Molecule[] products = interopReactor.react(rData, rtantMols);
                    productConsumer.consume(products);
                } catch (ReactionException reactionException) {
                    if (!rData.isIgnoreErrors()) {
                        throw reactionException;
                    }
                }
                reactants = reactantSetProducer.nextSet();
            }
        }
        
        /**
         * A reactant with its own id gets that id stored under the tag for its position, and the
         * tag is created on first use. The configured reactant ids are written afterwards, so for
         * the same position they take their place under that tag.
         */
        private Molecule[] setReactantIdTags(Reactant[] reactants) throws Exception {
        	SynthCodeInfo synthCodeInfo = rData.getSynthCodeInfo();
            Molecule[] mols = new Molecule[reactants.length];
            for (int i = 0; i < reactants.length; i++) {
                Reactant reactant = reactants[i];
                Molecule mol = reactant.getMolecule();
                mols[i] = mol;
                String producedId = reactant.getReactantId();
                if (producedId != null) {
                String tag = synthCodeInfo.getCreateReactantIdTag(i, mol);
                mol.setProperty(tag, producedId);
                }
            }
            
            if (reactantIds != null) {
               synthCodeInfo.setReactantIdsAsTags(mols, reactantIds);
            }
            
            return mols;
        }
        

        
        /**
         * If call is still running, this waits on the processor's monitor until call's own cleanup
         * calls notifyAll, then returns without cleaning again.
         */
        private synchronized void cleanup() throws Exception {
        	if (running) {
        		wait();
        		return;
        	}
        	
            Exception error = null;
            
            try {
	            if (productConsumer != null) {
	                try {
	                	productConsumer.cleanup();
	                }
	                catch(Exception e) {
	                	if (log.isErrorEnabled()) {
	                		log.error("error", e);
	                	}
	                	
	                	error = e;
	                }
	            }
	            
	            // Setting rData to null stops a second cleanup from pushing the same data back
	            // into the cache.
	            if (cleanupRData && rData != null) {
                    ReactDataCache.getInstance().pushReactData(rData);
                    rData = null;
	            }

            }
            finally {
            	notifyAll();
            	// A consumer cleanup error is rethrown only after the data has been returned and
            	// waiters have been woken.
            	if (error != null) {
            		throw error;
            	}
            }
        }
    }
    
    /**
     * Runs on the work unit manager and owns the lifecycle of all processors.
     */
    private class ReactProcessorManager implements Runnable {
        private ExecutorCompletionService ecs;
        private ArrayList processorFutures = new ArrayList();
        
    	public void run() {
    		try {
    			try {
    				// Reaping sits in a finally, so cleanup and POISON still happen if submitting
    				// fails. All errors end up logged, never thrown.
    				startTasks();
    			} 
    			finally {
    				reapTasks();
    			}
    		} catch (Throwable th) {
        		if (log.isErrorEnabled())
        			log.error("error", th);
    		}
    	}
        
    	private void startTasks() throws Exception {
            // The completion service lets the reaper take futures in the order processors finish.
            ExecutorService es = WorkUnitManager.getInstance().getService(ReactProcessor.class);
        	ecs = new ExecutorCompletionService(es);
 
        	for (int i = 0; i < processors.length; i++) {
        		ReactProcessor proc = processors[i];
        		try {
                    // A processor whose submit fails is only logged, so the reaper counts only the
                    // submitted ones.
                    Future future = ecs.submit(proc);
	            	processorFutures.add(future);
        		}
        		catch(Exception e) {
                	if (log.isErrorEnabled())
                		log.error("error", e);
        		}
        	}
    	}
    	
    	private void reapTasks() throws Exception {
    		int taskCount = processorFutures.size();
    		
    		// The loop stops early once cancel is set. For example, with three processors where
    		// the second fails first, its error is queued, cancel becomes true, and the loop exits
    		// with two still uncounted.
    		while ((taskCount > 0) && !cancel) {
    			try {
    				Future f = ecs.take();
    				f.get();
    			}
    			catch(Throwable th) {
    			    // Setting cancel makes the other processors stop at their next loop check, and
    			    // the failure goes to the queue reader.
    			    cancel = true;
    			    putForced(th);
    			}
    			taskCount--;
    			if (log.isDebugEnabled()) {
                    log.debug("Reactor processor reaped. Left " + taskCount + " more processor(s)");
                }
    		}
    		
    		try {
    			try {    		
		    		for (Iterator iter = processorFutures.iterator(); iter.hasNext(); ) {
			            Future f = (Future)iter.next();
			            // cancel(false) keeps queued processors from starting without interrupting
			            // running ones; cleanup then waits for those.
			            f.cancel(false);
		    		}
		            if (log.isDebugEnabled()) {
	                    log.debug("No more reactor processor left.");
	                }
    			}
    			finally {
            		cleanup();
    			}
    		}
    		finally {
    			// POISON is put in a finally so the queue reader always gets an end marker, even
    			// after a failure.
    			putForced(POISON);
    		}
    	}
        
        /**
         * Retries until put succeeds, ignoring interruptions, so the object is not lost. The debug
         * message is the same for errors and for POISON.
         */
        private void putForced(Object obj) {
	       	for (;;) {
	       		try {
       				outputQueue.put(obj);
	            	if (log.isDebugEnabled()) {
                        log.debug("lbq poisoned.");
                    }
	            	break;
	       		}
	       		catch(InterruptedException ex) {
	       		}
	       		
	       	}
        }
    }
}
