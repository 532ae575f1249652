/*
 * Holds what one batch run needs in one place: the statement that selects entries, the factory
 * that turns each selected row into text, the processor that receives results, and two buffer
 * sizes.
 */
package beldetia.jchem.cartridge.batch;

import java.sql.PreparedStatement;

public class BatchInfo {
    PreparedStatement ps;
    BatchEntryFactory entryFactory;
    BatchResultProcessor resultProcessor;
    int outgoingBufferSize;
    /**
     * Stored and shown by toString, but no getter here exposes it.
     */
    int incomingBufferSize;
    
    
    public BatchInfo(PreparedStatement ps,
            BatchEntryFactory entryFactory,
            BatchResultProcessor resultProcessor,
            int outgoingBufferSize,
            int incomingBufferSize) {
        this.ps = ps;
        this.entryFactory = entryFactory;
        this.resultProcessor = resultProcessor;
        this.outgoingBufferSize = outgoingBufferSize;
        this.incomingBufferSize = incomingBufferSize;
    }

    /**
     * Returns the same statement object passed to the constructor.
     */
    public PreparedStatement getEntrySelectStatement() {
        return ps;
    }

    public BatchEntryFactory getEntryFactory() {
        return entryFactory;
    }

    @Override
    public String toString() {
        return "BatchInfo[ps=" + ps + ", entryFactory=" + entryFactory + ", resultProcessor=" + resultProcessor + ", outgoingBufferSize=" + outgoingBufferSize + ", incomingBufferSize=" + incomingBufferSize + "]";
    }

    public int getOutgoingBufferSize() {
        return outgoingBufferSize;
    }

    public BatchResultProcessor getResultProcessor() {
        return resultProcessor;
    }

    
    
    
}
