package beldetia.jchem.cartridge.jcservcli;

import beldetia.jchem.cartridge.batch.BatchInfo;

/**
 * Client for calling operator services on the JChem server.
 */
public interface JChemServerClient {

    /**
    * Synchronously calls a remote service.
    *
    * @param operatorClass name of the operator service class
    * @param data request data
    * @param batchInfo entry data factory
    * @return response bytes
    */
    public byte[] call(String operatorClass, byte[] data, BatchInfo batchInfo)
            throws Exception;

    /**
     * Synchronously calls a remote service.
     *
     * @param operatorClass name of the operator service class
     * @param inputParams operator parameters
     * @param nrRequestedBytes number of requested bytes
     * @return response bytes
     */
    public byte[] call(String operatorClass,
            byte[] inputParams,
            int nrRequestedBytes)
            throws Exception;

    /**
     * Reads further data left by the previous call.
     *
     * @param nrRequestedBytes
     * @return read bytes
     */
    public byte[] readMore(int nrRequestedBytes) throws Exception;

    /**
     * Releases the resources held by the last call.
     */
    public void cleanup();


}
