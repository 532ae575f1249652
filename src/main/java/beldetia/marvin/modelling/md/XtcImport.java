/*
 * Decodes XTC trajectory frames, stored as big-endian 32-bit words, into double coordinates. The
 * file constructors either load the whole stream into ibuffer after checking the first header, or
 * (in direct mode) leave all reading to XtcNextStep. XtcNextStep validates the header at word
 * offset frame, decodes the body into atomcoords and, in buffered mode, moves frame on to the next
 * frame. Compressed bodies are split into bytes in cbuf and consumed bit by bit through a cursor
 * kept in a shared long array. XtcGetCoordinates only copies the last decoded frame, so
 * XtcNextStep must run first.
 */
package beldetia.marvin.modelling.md;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * This class imports XTC binbary coordinates tracjectory files.
 */
public class XtcImport extends XtcTools {

	/**
	 * Source stream, wrapped by distream below.
	 */
	protected FileInputStream istream;
	/**
	 * DataInputStream reads big-endian ints and floats, matching the word layout of the buffer.
	 */
	protected DataInputStream distream;
	/**
	 * When true, each frame is read from distream on demand instead of from a preloaded ibuffer,
	 * and frame stays 0.
	 */
	protected boolean DirectFileRead;
	/**
	 * Cleared by any failed header or decode check; XtcGetCoordinates refuses to copy while it is
	 * false.
	 */
	protected boolean valid;

	/**
	 * Atom count from the most recent header, accepted only up to Integer.MAX_VALUE / 3 so that 3
	 * * natoms fits an int array length.
	 */
	long natoms;

	long step;

	double time;

	double[] x;

	double[] y;

	double[] z;

	/**
	 * Atom count from the lsize header word, fixed by the first accepted header; later headers
	 * must repeat it, and 9 or less means the body holds plain floats.
	 */
	long size;

	/**
	 * x, y, z triples of the last decoded frame, reallocated per frame.
	 */
	double[] atomcoords;

	/**
	 * Body length in bytes, rounded up to whole words for compressed frames; used to step frame.
	 */
	int csize;

	long[] minint;

	long[] maxint;

	/**
	 * Word offset in ibuffer where the current frame starts; header fields are read at frame plus
	 * an XtcTools offset.
	 */
	int frame;

	int[] ibuffer;

	byte[] cbuffer;

	/**
	 * Compressed body split into unsigned byte values 0 to 255, consumed by xtc_receivebits.
	 */
	int[] cbuf;

	double A, B, C, alpha, beta, gamma;

	/**
	 * Scale of compressed frames; decoded integers are divided by it.
	 */
	double precision;

	/**
	 Constructor.
	 @param inputarray integer buffer containing an XTC frame.
	 */
	public XtcImport(int[] inputarray) {
		size = 0;
		frame = 0;
		istream = null;
		distream = null;
		DirectFileRead = false;

		// Arrays of XTC_LSIZE (13) words or fewer are rejected, since the header needs indices 0
		// through 13; the rest is copied only after the header passes.
		if (inputarray.length <= XTC_LSIZE) {
			valid = false;
		}
		else {
			ibuffer = new int[inputarray.length];
			for (int i = 0; i <= XTC_LSIZE; ++i) {
				ibuffer[i] = inputarray[i];
			}
			if (XtcCheckHeader()) {
				for (int i = XTC_LSIZE; i < inputarray.length; ++i) {
					ibuffer[i] = inputarray[i];
				}
				valid = true;
			}
			else {
				valid = false;
			}
		}
	}

	/**
	 Constructor method. Reads the XTC file.
	 @param is Filistream
	 @exception IOException
	 */
	public XtcImport(FileInputStream is) throws IOException {
		XtcImportFile(is, false);
	}

	/**
	 Constructor method. Reads the XTC file.
	 @param is Filistream
	 @exception IOException
	 */
	public XtcImport(FileInputStream is, boolean DirectMode) throws IOException {
		XtcImportFile(is, DirectMode);
	}

	/**
	 Returns with the atom number in the first frame.
	 @return The atom number.
	 */
	public int XtcGetAtomNum() {
		// Narrowing is lossless because XtcCheckHeader caps natoms at Integer.MAX_VALUE / 3.
		return (int) natoms;
	}

	/**
	 Returns with the actual frame's step number.
	 @return The step number.
	 */
	public int XtcGetStep() {
		return (int) step;
	}

	/**
	 Returns with the actual frame's time.
	 @return The time in ps.
	 */
	public float XtcGetTime() {
		return (float) time;
	}

	/**
	 Go to the next step.
	 @return True if the next frame is found, else false.
	 @exception IOException
	 */
	public boolean XtcNextStep() throws IOException {
		boolean ret;
		if (DirectFileRead) {
			// Direct mode reads the 14 header words for each frame from the stream; frame stays 0,
			// so the header sits at the start of the buffer.
			ibuffer = new int[24];
			for (int i = 0; i <= XTC_LSIZE; ++i) {
				ibuffer[i] = distream.readInt();
			}
		}
		if (XtcCheckHeader()) {
			// Sized from natoms, while XtcRead3DCoords writes 3 * size values; the two come from
			// different header words.
			atomcoords = new double[(int) (3 * natoms)];
			ret = XtcRead3DCoords(atomcoords);
			if (!DirectFileRead) {
				// Advances to the next frame: an uncompressed one is 14 header words plus 3 per
				// atom (size 5 gives 29), a compressed one 23 words plus csize / 4 (csize 400
				// gives 123).
				if (size <= 9)
					frame += 14 + 3 * (int) size;
				else
					frame += 23 + csize / 4;
			}

			return ret;
		}
		return false;
	}

	/**
	 Returns with the coordinates of the actual frame.
	 @param coords Constains the coordinates on return. The size of the array should be
	 3*(atomnumber in first frame).
	 @return True if the coords array is properly initialized and the
	 coordinates are read successfully, else false.
	 */
	public boolean XtcGetCoordinates(double[] coords) throws IOException {

		// Copies only if the last check and decode succeeded and coords holds at least 3 * natoms
		// values.
		if (valid && coords.length >= 3 * natoms) {
			int idx = 0;
			for (int i = 0; i < natoms; ++i) {
				for (int j = 0; j < 3; ++j) {
					coords[idx] = atomcoords[idx];
					++idx;
				}
			}
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 Private helper method for <code>XtcImport</code> constructor method.
	 Reads the xtc file.
	 @param is Filistream
	 @exception IOException
	 */
	private void XtcImportFile(FileInputStream is, boolean DirectMode)
			throws IOException {
		size = 0;
		frame = 0;
		istream = is;
		distream = new DataInputStream(istream);
		DirectFileRead = DirectMode;

		// In direct mode nothing is read here; XtcNextStep fetches each header itself.
		if (!DirectFileRead) {

			ibuffer = new int[XTC_LSIZE + 1];
			int[] saveheader = new int[XTC_LSIZE + 1];

			// saveheader keeps the first 14 words because ibuffer is reallocated below.
			for (int i = 0; i <= XTC_LSIZE; ++i) {
				ibuffer[i] = distream.readInt();
				saveheader[i] = ibuffer[i];
			}

			if (XtcCheckHeader()) {
				// Reads what available() reports as the rest of the stream in one call; body words
				// are placed after the header at index XTC_LSIZE + 1.
				cbuffer = new byte[istream.available()];
				long cread = istream.read(cbuffer);

				// Word count rounded up, e.g. 10 bytes give 3 words.
				int iread = (int) (cread / 4);
				if ((cread % 4) != 0)
					++iread;
				ibuffer = new int[iread + XTC_LSIZE + 1];

				for (int i = 0; i <= XTC_LSIZE; ++i) {
					ibuffer[i] = saveheader[i];
				}
				// assemble big-endian 32-bit words from the remaining bytes
				for (int i = 0; i < cbuffer.length; i += 4) {
					long tmp;
					// Each signed byte is made unsigned before being shifted in, e.g. bytes 0, 0,
					// 7, -53 become 0, 0, 7, 203 and assemble to 7 * 256 + 203 = 1995.
					tmp = (cbuffer[i] >= 0) ? cbuffer[i] : cbuffer[i] + 256;
					tmp = tmp * 256
							+ ((cbuffer[i + 1] >= 0) ? cbuffer[i + 1]
									: cbuffer[i + 1] + 256);
					tmp = tmp * 256
							+ ((cbuffer[i + 2] >= 0) ? cbuffer[i + 2]
									: cbuffer[i + 2] + 256);
					tmp = tmp * 256
							+ ((cbuffer[i + 3] >= 0) ? cbuffer[i + 3]
									: cbuffer[i + 3] + 256);

					ibuffer[i / 4 + XTC_LSIZE + 1] = (int) tmp;
				}
				valid = true;
			}
			else {
				valid = false;
			}
		}
	}

	/**
	 Private helper method for <code>XtcImport</code> constructor method.
	 Convert a 32-bit signed integer into 64-bit signed one.
	 */
	private long XtcInt2Long(int i) {
		long tmp = i;

		// Reads the int as unsigned 32-bit, e.g. -1 becomes 4294967295.
		if (tmp < 0)
			tmp += (long) Math.pow(2, 32);
		return (tmp);
	}

	/**
	 Private method.
	 Convert a 32-bit signed integer into float.
	 */
	private float XtcInt2Float(int i) {
		// Reinterprets the raw bits as an IEEE float rather than converting the integer value.
		float tmp = Float.intBitsToFloat(i);

		return (tmp);
	}

	/**
	 Splits the compressed words of the current frame into bytes stored in cbuf.
	 */
	private long XtcReadCompressed(long[] buf, long len) {
		int i, maxidx;
		long nxt, mask;

		// Words spanning len bytes, rounded up.
		maxidx = (int) (len / 4);
		if (len % 4 != 0)
			++maxidx;

		for (i = 0; i < maxidx; ++i) {
			if (frame + XTC_COMPRESSED + i >= ibuffer.length) {
				return 4 * (i - 1);
			}
			// The body begins at XTC_COMPRESSED within the current frame.
			nxt = ibuffer[frame + XTC_COMPRESSED + i];
			if (nxt < 0)
				nxt += (long) Math.pow(2, 32);
			mask = 0xff000000L;
			// Splits the word big-endian, e.g. 0x01020304 gives cbuf entries 1, 2, 3, 4; buf[i +
			// 3] keeps the unsigned word, leaving buf[0..2] for the bit cursor.
			cbuf[i * 4] = (int) (nxt & mask) >> 24;
			if (cbuf[i * 4] < 0)
				cbuf[i * 4] += 256;
			mask >>= 8;
			cbuf[i * 4 + 1] = (int) (nxt & mask) >> 16;
			mask >>= 8;
			cbuf[i * 4 + 2] = (int) (nxt & mask) >> 8;
			mask >>= 8;
			cbuf[i * 4 + 3] = (int) (nxt & mask);

			buf[i + 3] = nxt;
		}
		// Returns bytes covered, a multiple of 4, which the caller compares with the rounded
		// csize.
		return maxidx * 4;
	}

	/**
	 * Parses the header at offset frame into natoms, step, time and the box vectors x, y, z,
	 * requiring every box entry to be non-negative. On any failure valid is cleared and false
	 * returned. The first accepted header fixes size, so all frames of one reader share an atom
	 * count.
	 */
	private boolean XtcCheckHeader() {

		if ((frame + XTC_LSIZE >= ibuffer.length)) {
			valid = false;
			return false;
		}
		if (ibuffer[frame + XTC_MAGIC_IDX] != XTC_MAGIC) {
			valid = false;
			return false;
		}
		if ((natoms = XtcInt2Long(ibuffer[frame + XTC_NATOMS])) < 0
				|| natoms > Integer.MAX_VALUE / 3) {
			valid = false;
			return false;
		}
		if ((step = XtcInt2Long(ibuffer[frame + XTC_STEP])) < 0) {
			valid = false;
			return false;
		}
		time = XtcInt2Float(ibuffer[frame + XTC_TIME]);
		x = new double[3];
		y = new double[3];
		z = new double[3];
		if ((x[0] = XtcInt2Float(ibuffer[frame + XTC_X0])) < 0) {
			valid = false;
			return false;
		}
		if ((x[1] = XtcInt2Float(ibuffer[frame + XTC_X1])) < 0) {
			valid = false;
			return false;
		}
		if ((x[2] = XtcInt2Float(ibuffer[frame + XTC_X2])) < 0) {
			valid = false;
			return false;
		}
		if ((y[0] = XtcInt2Float(ibuffer[frame + XTC_X0])) < 0) {
			valid = false;
			return false;
		}
		if ((y[1] = XtcInt2Float(ibuffer[frame + XTC_Y1])) < 0) {
			valid = false;
			return false;
		}
		if ((y[2] = XtcInt2Float(ibuffer[frame + XTC_Y2])) < 0) {
			valid = false;
			return false;
		}
		if ((z[0] = XtcInt2Float(ibuffer[frame + XTC_Z0])) < 0) {
			valid = false;
			return false;
		}
		if ((z[1] = XtcInt2Float(ibuffer[frame + XTC_Z1])) < 0) {
			valid = false;
			return false;
		}

		if ((z[2] = XtcInt2Float(ibuffer[frame + XTC_Z2])) < 0) {
			valid = false;
			return false;
		}
		long lsize = XtcInt2Long(ibuffer[frame + XTC_LSIZE]);

		if (size != 0) {
			if (size != lsize) {
				valid = false;
				return false;
			}
		}
		else {
			size = lsize;
		}
		valid = true;
		return true;
	}

	/**
	 Reads nbits bits from cbuf; buf holds the byte counter, the number of
	 pending bits and the last byte read.
	 */
	private int xtc_receivebits(long[] buf, int nbits) {

		long mask;
		int cnt;
		long lastbits;
		long lastbyte;
		int num;

		// buf[0] is the next cbuf index, buf[1] the number of unread low bits in lastbyte, buf[2]
		// lastbyte itself; bits are taken most significant first. Example: cbuf 0xB4, fresh state,
		// nbits 3: lastbits becomes 8 then 5, and (0xB4 >> 5) & 7 gives 5.
		mask = (1 << nbits) - 1;
		cnt = (int) buf[0];
		lastbits = buf[1];
		lastbyte = buf[2];
		num = 0;

		// Whole bytes first, each placing 8 bits above the bits still to be read.
		while (nbits >= 8) {
			if (cnt >= cbuf.length) {
				valid = false;
				return 0;
			}
			lastbyte = (lastbyte << 8) | cbuf[cnt++];
			num = (int) (num | ((lastbyte >> lastbits) << (nbits - 8)));
			nbits -= 8;
		}
		if (nbits > 0) {
			// Loads another byte only when the pending bits cannot cover the remainder.
			if (lastbits < nbits) {
				lastbits += 8;
				if (cnt >= cbuf.length) {
					valid = false;
					return 0;
				}
				lastbyte = (lastbyte << 8) | cbuf[cnt++];
			}
			lastbits -= nbits;
			num = (int) (num | ((lastbyte >> (int) lastbits) & ((1 << nbits) - 1)));
		}
		// Trims bits that came from above the requested width.
		num = (int) (num & mask);
		// Stores the cursor so the next call continues where this one stopped.
		buf[0] = cnt;
		buf[1] = lastbits;
		buf[2] = lastbyte;

		return num;
	}

	/**
	 Decodes nints integers packed together in nbits bits.
	 */
	private void xtc_receiveints(long[] buf, int nints, int nbits, long[] sizes,
			long[] nums) {

		long[] bytes = new long[32];
		bytes[3] = bytes[2] = bytes[1] = 0;
		int nbytes = 0;
		// The packed number is read as little-endian bytes; nbits 10 gives one 8-bit byte and then
		// a 2-bit byte.
		while (nbits > 8) {
			bytes[nbytes++] = xtc_receivebits(buf, 8);
			nbits -= 8;
		}
		if (nbits > 0) {
			bytes[nbytes++] = xtc_receivebits(buf, nbits);
		}
		// Mixed-radix decode: dividing by sizes[i] leaves the remainder in nums[i] and the
		// quotient for the next round. Example: sizes 10, 10, 10 and packed 123 give nums[2] = 3,
		// nums[1] = 2, nums[0] = 1.
		for (int i = nints - 1; i > 0; i--) {
			long num = 0;
			for (int j = nbytes - 1; j >= 0; j--) {
				num = (num << 8) | bytes[j];
				long p = num / sizes[i];
				bytes[j] = p;
				num = num - p * sizes[i];
			}
			nums[i] = num;
		}
		// Only four bytes are combined, so the last quotient must fit in 32 bits.
		nums[0] = bytes[0] | (bytes[1] << 8) | (bytes[2] << 16)
				| (bytes[3] << 24);
	}

	private boolean XtcRead3DCoords(double[] fp) throws IOException {
		int bitsize;
		double inv_precision;
		long[] thiscoordarray = new long[3];
		long[] prevcoord = new long[3];
		int run;
		int i = 0;
		int k;
		int lfp;
		long tmp;
		int is_smaller;
		long magicsmallNext;
		long[] sizeint = new long[3];
		long[] sizesmall = new long[3];
		int[] bitsizeint = new int[3];
		long[] buf;
		long[] ip;

		// Rejects fp too short for size atoms.
		if (fp.length < 3 * size) {
			valid = false;
			return false;
		}
		// Frames with 9 or fewer atoms store raw floats right after the 14-word header, 12 bytes
		// per atom.
		if (size <= 9) {
			int idx = XTC_UNCOMPRESSED;
			csize = (int) size * 3 * 4;
			for (int j = 0; j < size; ++j) {
				if (DirectFileRead) {
					fp[3 * j] = distream.readFloat();
					fp[3 * j + 1] = distream.readFloat();
					fp[3 * j + 2] = distream.readFloat();
				}
				else {
					if (frame + size * 3l > ibuffer.length
							|| frame + idx + 3l * size > ibuffer.length) {
						valid = false;
						return false;
					}
					fp[3 * j] = Float.intBitsToFloat(ibuffer[frame + idx + 3 * j]);
					fp[3 * j + 1] = Float
							.intBitsToFloat(ibuffer[frame + idx + 3 * j + 1]);
					fp[3 * j + 2] = Float
							.intBitsToFloat(ibuffer[frame + idx + 3 * j + 2]);
				}
			}
			return true;
		}
		// Direct mode fetches the nine words from precision to length (indices 14 to 22) before
		// the body.
		if (DirectFileRead) {
			for (int j = XTC_UNCOMPRESSED; j < XTC_COMPRESSED; ++j) {
				ibuffer[j] = distream.readInt();
			}
		}
		if (frame + XTC_COMPRESSED > ibuffer.length) {
			valid = false;
			return false;
		}

		precision = Float.intBitsToFloat(ibuffer[frame + XTC_PRECISION]);
		inv_precision = 1.0 / precision;
		minint = new long[3];
		maxint = new long[3];
		minint[0] = ibuffer[frame + XTC_MININT_X];
		minint[1] = ibuffer[frame + XTC_MININT_Y];
		minint[2] = ibuffer[frame + XTC_MININT_Z];
		maxint[0] = ibuffer[frame + XTC_MAXINT_X];
		maxint[1] = ibuffer[frame + XTC_MAXINT_Y];
		maxint[2] = ibuffer[frame + XTC_MAXINT_Z];
		// Inclusive range per axis, e.g. minint 0 and maxint 999 give 1000 values.
		sizeint[0] = maxint[0] - minint[0] + 1;
		sizeint[1] = maxint[1] - minint[1] + 1;
		sizeint[2] = maxint[2] - minint[2] + 1;
		if (sizeint[0] <= 0 || sizeint[1] <= 0 || sizeint[2] <= 0) {
			valid = false;
			return false;
		}

		// If any range needs more than 24 bits, each axis is read with its own width and bitsize 0
		// marks that case; otherwise all three are packed into one mixed-radix number.
		if ((sizeint[0] | sizeint[1] | sizeint[2]) > 0xffffff) {
			bitsizeint[0] = xtc_sizeofint(sizeint[0]);
			bitsizeint[1] = xtc_sizeofint(sizeint[1]);
			bitsizeint[2] = xtc_sizeofint(sizeint[2]);
			bitsize = 0;
		}
		else {
			bitsize = xtc_sizeofints(3, sizeint);
		}

		int smallidx = ibuffer[frame + XTC_SMALLIDX];
		if (smallidx < FIRSTIDX || smallidx >= xtc_magicints.length) {
			valid = false;
			return false;
		}
		// smallidx picks the radix of small deltas from xtc_magicints; small is half of it, the
		// offset that keeps deltas non-negative, and smaller is half the previous entry, clamped
		// at FIRSTIDX.
		int smaller = xtc_magicints[(FIRSTIDX > smallidx - 1 ? FIRSTIDX
				: smallidx - 1)] / 2;
		int small = xtc_magicints[smallidx] / 2;
		long magicsmall = xtc_magicints[smallidx];
		sizesmall[2] = magicsmall;
		sizesmall[1] = magicsmall;
		sizesmall[0] = magicsmall;

		// ip holds decoded integers; buf carries the bit cursor in 0..2 and raw words from index
		// 3, hence the csize bound below.
		ip = new long[(int) (size * 3 * 1.3)];
		buf = new long[(int) (size * 3 * 1.3)];
		buf[2] = 0l;
		buf[1] = 0l;
		buf[0] = 0l;

		csize = ibuffer[frame + XTC_LENGTH];
		if (csize < 0 || (csize + 3L) / 4 + 3 > buf.length) {
			valid = false;
			return false;
		}
		buf[0] = csize;

		// Rounds bytes up to whole words, e.g. 10 becomes 12, matching what XtcReadCompressed
		// returns.
		if (csize % 4 != 0)
			csize += 4 - (csize % 4);
		cbuf = new int[(int) (buf[0] * 4) + 1 + 6 + 1];
		if (DirectFileRead) {
			ibuffer = new int[XTC_COMPRESSED + csize / 4 + 1];
			for (int j = XTC_COMPRESSED; j < XTC_COMPRESSED + csize / 4; ++j) {
				ibuffer[j] = distream.readInt();
			}
		}
		if (XtcReadCompressed(buf, buf[0]) < csize) {
			valid = false;
			return false;
		}

		// Restarts the bit cursor at the start of cbuf.
		buf[2] = 0l;
		buf[1] = 0l;
		buf[0] = 0l;
		lfp = 0;
		run = 0;

		i = 0;

		// Each pass decodes one full coordinate relative to minint, then an optional run of small
		// deltas relative to it.
		while (i < size) {
			int thiscoord = i * 3;
			if (bitsize == 0) {
				ip[thiscoord] = xtc_receivebits(buf, bitsizeint[0]);
				ip[thiscoord + 1] = xtc_receivebits(buf, bitsizeint[1]);
				ip[thiscoord + 2] = xtc_receivebits(buf, bitsizeint[2]);
			}
			else {
				xtc_receiveints(buf, 3, bitsize, sizeint, thiscoordarray);
				ip[thiscoord] = thiscoordarray[0];
				ip[thiscoord + 1] = thiscoordarray[1];
				ip[thiscoord + 2] = thiscoordarray[2];
			}
			i++;

			ip[thiscoord] += minint[0];
			ip[thiscoord + 1] += minint[1];
			ip[thiscoord + 2] += minint[2];
			prevcoord[0] = ip[thiscoord];
			prevcoord[1] = ip[thiscoord + 1];
			prevcoord[2] = ip[thiscoord + 2];

			// A set flag is followed by a 5-bit run: run % 3 minus 1 changes smallidx by -1, 0 or
			// +1, and the rest counts delta values, three per atom; e.g. 10 gives is_smaller 0 and
			// run 9, three atoms. A clear flag keeps the previous run.
			int flag = xtc_receivebits(buf, 1);
			is_smaller = 0;
			if (flag == 1) {
				run = xtc_receivebits(buf, 5);
				is_smaller = run % 3;
				run -= is_smaller;
				is_smaller--;
			}
			if (run > 0) {
				thiscoord += 3;
				// Each delta atom uses radix magicsmall per axis and is shifted by prevcoord -
				// small.
				for (k = 0; k < run; k += 3) {
					if (i >= size) {
						valid = false;
						return false;
					}
					xtc_receiveints(buf, 3, smallidx, sizesmall,
							thiscoordarray);
					ip[thiscoord] = thiscoordarray[0];
					ip[thiscoord + 1] = thiscoordarray[1];
					ip[thiscoord + 2] = thiscoordarray[2];
					i++;
					ip[thiscoord] += prevcoord[0] - small;
					ip[thiscoord + 1] += prevcoord[1] - small;
					ip[thiscoord + 2] += prevcoord[2] - small;
					// The first delta atom swaps places with the full coordinate, so it is written
					// before it.
					if (k == 0) {
						tmp = ip[thiscoord];
						ip[thiscoord] = prevcoord[0];
						prevcoord[0] = tmp;
						tmp = ip[thiscoord + 1];
						ip[thiscoord + 1] = prevcoord[1];
						prevcoord[1] = tmp;
						tmp = ip[thiscoord + 2];
						ip[thiscoord + 2] = prevcoord[2];
						prevcoord[2] = tmp;
						fp[lfp++] = prevcoord[0] * inv_precision;
						fp[lfp++] = prevcoord[1] * inv_precision;
						fp[lfp++] = prevcoord[2] * inv_precision;
					}
					else {
						// Later atoms chain, each delta taken from the atom just decoded.
						prevcoord[0] = ip[thiscoord];
						prevcoord[1] = ip[thiscoord + 1];
						prevcoord[2] = ip[thiscoord + 2];
					}
					fp[lfp++] = ip[thiscoord] * inv_precision;
					fp[lfp++] = ip[thiscoord + 1] * inv_precision;
					fp[lfp++] = ip[thiscoord + 2] * inv_precision;
				}
			}
			else {
				// Output is scaled by 1 / precision, e.g. 1234 with precision 1000 gives 1.234.
				fp[lfp++] = ip[thiscoord] * inv_precision;
				fp[lfp++] = ip[thiscoord + 1] * inv_precision;
				fp[lfp++] = ip[thiscoord + 2] * inv_precision;
			}
			// Adapts the delta width for the next run and refreshes the radix passed to
			// xtc_receiveints.
			smallidx += is_smaller;
			if (smallidx < FIRSTIDX || smallidx >= xtc_magicints.length) {
				valid = false;
				return false;
			}
			if (is_smaller < 0) {
				small = smaller;
				if (smallidx > FIRSTIDX) {
					smaller = xtc_magicints[smallidx - 1] / 2;
				}
				else {
					smaller = 0;
				}
			}
			else if (is_smaller > 0) {
				smaller = small;
				small = xtc_magicints[smallidx] / 2;
			}
			magicsmallNext = xtc_magicints[smallidx];
			sizesmall[2] = magicsmallNext;
			sizesmall[1] = magicsmallNext;
			sizesmall[0] = magicsmallNext;

		}
		return true;
	}
}
