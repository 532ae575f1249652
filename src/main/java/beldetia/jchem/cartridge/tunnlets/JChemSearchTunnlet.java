/*
 * Runs one search requested through the tunnel and streams the matching ids back in chunks.
 * readParams must come first. It reads one serialized SearchInfo message, builds and starts a
 * QueryHandler, and keeps it wrapped in jcResult. execute then pulls batches of hits until the
 * result returns null, packs each batch into bytes and writes it as one chunk. It disposes the
 * result whether or not the writing succeeds, and abort only disposes it.
 */
package beldetia.jchem.cartridge.tunnlets;

import beldetia.jchem.cartridge.rmi.impl.JchemSearchResultImpl;
import beldetia.jchem.cartridge.servlets.search.QueryHandlerCreator;
import beldetia.jchem.cartridge.tunnel.SearchInfo;
import beldetia.jchem.cartridge.tunnel.codec.ChunkwiseReader;
import beldetia.jchem.cartridge.tunnel.codec.ChunkwiseWriter;
import beldetia.jchem.db.FingerprintHandler;
import beldetia.jchem.interop.core.search.QueryHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JChemSearchTunnlet implements Tunnlet {
	private static Log log = LogFactory.getLog(JChemSearchTunnlet.class);
	
	/**
	 * Set by readParams. execute and abort both read it, so they depend on readParams having run
	 * first.
	 */
	private JchemSearchResultImpl jcResult;
	/**
	 * Shared by every toByteArray call, which resets it first so that bytes from the previous
	 * batch are not carried into the next one.
	 */
	private ByteArrayOutputStream bout = new ByteArrayOutputStream();
	
	
	/**
	 * Each non-null batch from getNextHits becomes exactly one chunk, and a null batch ends the
	 * stream. The finally block disposes the result even when writing a chunk throws.
	 */
	private void writeIds(ChunkwiseWriter chunkWriter) throws Exception { 
		try {
			int[] nh=jcResult.getNextHits();
			while(nh!=null){
				chunkWriter.writeChunk(toByteArray(nh));
				nh=jcResult.getNextHits();
		    }
			
		} 
		finally { 
			cleanup();
		}
	}
	
	
	/**
	 * Feeds the ids to getFingerprintInBytes in blocks of 1024 and appends each converted block.
	 * For 2500 ids, the loop takes two full blocks (0..1023 and 1024..2047) and stops at 452
	 * remaining, because the test is strictly greater than 1024. Exactly 1024 ids skip the loop
	 * and go out as one rest block, and an empty array still converts one empty block.
	 */
	public byte[] toByteArray(int[] cdIds) throws Exception {
		bout.reset();
		int intBufferSize = 1024;
		int[] intBuffer = new int[intBufferSize];
		int cdIdBufferIdx = 0;
		while( (cdIds.length - cdIdBufferIdx) > intBufferSize ) {
			for( int intBufferIdx = 0; intBufferIdx < intBufferSize; intBufferIdx++) {
				intBuffer[intBufferIdx] = cdIds[cdIdBufferIdx];
				cdIdBufferIdx++;
			}
			bout.write(FingerprintHandler.getFingerprintInBytes(intBuffer));
		}
		
		// Whatever the loop left, from 0 to 1024 ids, gets its own array sized to fit, so no
		// unused zero slots are converted.
		int restSize = cdIds.length - cdIdBufferIdx;
		intBuffer = new int[restSize];
		for( int intBufferIdx = 0; intBufferIdx < restSize; intBufferIdx++) {
			intBuffer[intBufferIdx] = cdIds[cdIdBufferIdx];
			cdIdBufferIdx++;
		}
		
		bout.write(FingerprintHandler.getFingerprintInBytes(intBuffer));
			
		return bout.toByteArray();
		
	}

	
	
	/**
	 * Errors from dispose are only logged. If dispose threw inside writeIds' finally block, that
	 * error would replace the exception already propagating.
	 */
	private void cleanup() {
		try {
	        jcResult.dispose();
        } catch (final Throwable throwable) {
            if (log.isErrorEnabled()) {
                log.error("error while disposing jcResult", throwable);
            }
        }
	}
	
	
	public void abort() throws Exception {
		cleanup();
	}

	
	public void execute(ChunkwiseWriter chunkWriter) throws Exception {
		writeIds(chunkWriter);
	}

	
	public void readParams(ChunkwiseReader chunkReader) throws Exception {
		if(log.isDebugEnabled()) log.debug("About to read params...");
		byte[] params = chunkReader.readMessage();
		
		if(log.isDebugEnabled()) log.debug("Params read");
		ByteArrayInputStream bist = new ByteArrayInputStream(params);
		// Every class descriptor is checked by name before super.resolveClass loads it. The stream
		// can therefore only rebuild java.* and beldetia.* classes, arrays of them, and arrays of
		// primitives.
		ObjectInputStream  objectInputStream = new ObjectInputStream(bist) {
			protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				if (!isAcceptedClassName(desc.getName())) {
					throw new InvalidClassException(desc.getName(), "class not accepted in search parameters");
				}
				return super.resolveClass(desc);
			}
		};
		Object paramObject = objectInputStream.readObject();
		// instanceof is false for null, so a null object is rejected here too and reported with
		// the name "null".
		if (!(paramObject instanceof SearchInfo)) {
			throw new InvalidClassException(paramObject == null ? "null" : paramObject.getClass().getName(),
					"search parameters expected");
		}
		SearchInfo sinfo = (SearchInfo) paramObject;
		
		QueryHandler qh = QueryHandlerCreator.create(sinfo);		
		// jcResult is assigned before start, so cleanup still has a result to dispose if start
		// throws.
		jcResult = new JchemSearchResultImpl(qh);
		qh.start();
	}

	/**
	 * Strips leading '[' characters, then unwraps the element name. For example,
	 * "[[Ljava.lang.String;" has dims 2 and is checked as "java.lang.String". "[I" has a
	 * one-letter primitive element and is accepted. "[Lorg.x.Y;" fails the prefix test.
	 */
	private static boolean isAcceptedClassName(String name) {
		int dims = 0;
		while (dims < name.length() && name.charAt(dims) == '[') {
			dims++;
		}
		if (dims > 0) {
			String element = name.substring(dims);
			if (element.length() == 1) {
				return "ZBCSIJFD".indexOf(element.charAt(0)) >= 0;
			}
			if (!element.startsWith("L") || !element.endsWith(";")) {
				return false;
			}
			name = element.substring(1, element.length() - 1);
		}
		return name.startsWith("java.") || name.startsWith("beldetia.");
	}

}
