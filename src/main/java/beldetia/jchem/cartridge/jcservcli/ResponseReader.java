package beldetia.jchem.cartridge.jcservcli;

import beldetia.jchem.cartridge.Debug;
import beldetia.jchem.cartridge.batch.BatchInfo;
import beldetia.jchem.cartridge.util.JCartLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads JChemServer server response from an input stream. The read bytes
 * are stored in the in-memory rxBuffer buffer. A successful response ends
 * with the null byte; if the stream ends with any other byte, the last
 * bytes read are reported as an error message.
 */
public class ResponseReader implements Debug {
	
	private static final JCartLogger logger = JCartLogger.getLogger(ResponseReader.class);
	
	public static final int MAX_ERRMSG_LEN = 400;
	
	private final ByteArrayOutputStream rxBuffer = new ByteArrayOutputStream(100*1024);


	private InputStream in;
	private boolean lastByteValid = false;
	private byte lastByte;
	/**
	 * Each instance allocates this 4000 KiB read buffer up front.
	 */
	private byte[] tmpBuffer = new byte[4000*1024];
	private ByteArrayOutputStream backupBuffer = new ByteArrayOutputStream(MAX_ERRMSG_LEN);

	public ResponseReader(InputStream in) {
		if (logger.isDebugEnabled()) {
			logger.debug("constructor called");
		}
		this.in = in;
	}
	
	/**
	 * Reads the whole response.
	 */
	public void read() throws Exception {
		read(Integer.MAX_VALUE);
	}
	
	/**
	 * Reads up to nrRequestedBytes from input. Expects nonnegative nrRequestedBytes value.
	 */
	public void read(int nrRequestedBytes) throws Exception {
		if (logger.isDebugEnabled()) {
			logger.debug("nrRequestedBytes=" + nrRequestedBytes);
		}
			
		if (nrRequestedBytes < 0) {
			throw new IllegalArgumentException("nrRequestedBytes must be greater than or equal to 0");
		}
		
		rxBuffer.reset();

		if (in == null) {
			return;
		}
		
		while (rxBuffer.size() < nrRequestedBytes) {
			// One byte more than requested is read so the final byte stays held back in lastByte;
			// it is written out only when more data arrives, so the response terminator never
			// reaches rxBuffer.
			int extraByte = lastByteValid ? 0 : 1;// do not read +1 byte if it is already read
			// Example: 10 bytes requested, 0 buffered, no held byte: up to 11 are read, 10 written
			// and 1 kept.
			int toBuffer = Math.min(tmpBuffer.length - extraByte, nrRequestedBytes - rxBuffer.size()) + extraByte;
			int r = in.read(tmpBuffer, 0, toBuffer);	// blocks if data not available
			
			if (logger.isDebugEnabled()) {
				logger.debug("read count=" + r);
			}
			
			// A zero-length read is retried without touching lastByte.
			if (r == 0) {
				continue;
			}
			else
			if (r != -1) {	// successful read
				if (lastByteValid) {
					rxBuffer.write(lastByte);
				}
				lastByteValid = true;
				// write all of tmpBuffer except the last byte
				rxBuffer.write(tmpBuffer, 0, r - 1);
				// save last byte
				lastByte = tmpBuffer[r - 1];
				
				backupBytes(r);
			}
			else {
				try {	// end of stream reached
					in.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				in = null;
				// Only at end of stream is the held-back final byte known to be the last one, so
				// only then is it checked for the success terminator.
				checkForException();
				break;
			}
		}
		
	}

	/**
	 * The backupBuffer will contain the last MAX_ERRMSG_LEN bytes of the
	 * read data, even if this information spans over more than one buffer read.
	 */
	protected void backupBytes(int r) {
		byte[] oldBytes = backupBuffer.toByteArray();
		backupBuffer.reset();
		
		int fromNewLen = Math.min(r, MAX_ERRMSG_LEN);
		// Old bytes fill only the room the new read leaves: with r = 150, at most 250 of the
		// previous tail are kept.
		int fromOldLen = Math.min(oldBytes.length, MAX_ERRMSG_LEN - fromNewLen);
		if (fromOldLen > 0) {
			int oldStartIdx = oldBytes.length - fromOldLen;
			backupBuffer.write(oldBytes, oldStartIdx, fromOldLen);
		}
		
		backupBuffer.write(tmpBuffer, r - fromNewLen, fromNewLen);
	}
	
	protected void processBatchReceiveBuffer(BatchInfo batchInfo) throws Exception
	{
		if(batchInfo != null && batchInfo.getResultProcessor() != null)
		{
			byte[] b = rxBuffer.toByteArray();
			batchInfo.getResultProcessor().process(b);
			rxBuffer.reset();
		}
	}
	
	
	private void checkForException() throws Exception {
		// A zero final byte marks a successful response; anything else makes the retained tail an
		// error message.
		if (lastByte==0)
		{
			return;
		}
		
		byte[] msg = backupBuffer.toByteArray();
		int errMsgLength = Math.min(MAX_ERRMSG_LEN, msg.length);
		String errorString = new String(msg, msg.length - errMsgLength, errMsgLength);
		if (errorString != null) {
			throw new Exception("The following exception has been thrown in JChemServer:\n" + errorString);
		}
	}

	protected ByteArrayOutputStream getRxBuffer() {
		if (logger.isDebugEnabled()) {
			logger.debug("returning rxBuffer containing " + rxBuffer.size());
		}

		return rxBuffer;
	}

	public void cleanup() {
		if (in != null) {
			try {
				in.close();
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
	}

}
