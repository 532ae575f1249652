/*
 * Contract for a unit of tunnel work: read its parameters, then either write its output or abort.
 */
package beldetia.jchem.cartridge.tunnlets;

import beldetia.jchem.cartridge.tunnel.codec.ChunkwiseReader;
import beldetia.jchem.cartridge.tunnel.codec.ChunkwiseWriter;

public interface Tunnlet {
	
	public void readParams(ChunkwiseReader chunkReader) throws Exception;
	
	public void execute(ChunkwiseWriter chunkWriter) throws Exception;
	
	public void abort() throws Exception;

}
