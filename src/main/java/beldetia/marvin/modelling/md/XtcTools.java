/*
 * Defines the word offsets of an XTC frame header, the magic number, and the table and bit-width
 * helpers used to size packed integers. Each offset is chained one word after the last, and the
 * decoder adds them to the frame's start.
 */
package beldetia.marvin.modelling.md;

/**
 * This class  contains public constants, predefined varaiables and some general methods 
 * related to the Gromacs XTC trajectories.
 */
public class XtcTools 
{
	public static final int XTC_MAGIC_IDX = 0;

	public static final int XTC_NATOMS = XTC_MAGIC_IDX + 1;

	public static final int XTC_STEP = XTC_NATOMS + 1;

	public static final int XTC_TIME = XTC_STEP + 1;

	public static final int XTC_X0 = XTC_TIME + 1;

	public static final int XTC_X1 = XTC_X0 + 1;

	public static final int XTC_X2 = XTC_X1 + 1;

	public static final int XTC_Y0 = XTC_X2 + 1;

	public static final int XTC_Y1 = XTC_Y0 + 1;

	public static final int XTC_Y2 = XTC_Y1 + 1;

	public static final int XTC_Z0 = XTC_Y2 + 1;

	public static final int XTC_Z1 = XTC_Z0 + 1;

	public static final int XTC_Z2 = XTC_Z1 + 1;

	public static final int XTC_LSIZE = XTC_Z2 + 1;

	/**
	 * Uncompressed floats and the compressed precision word both start at index 14, right after
	 * lsize.
	 */
	public static final int XTC_UNCOMPRESSED = XTC_LSIZE + 1;

	public static final int XTC_PRECISION = XTC_UNCOMPRESSED + 0;

	public static final int XTC_MININT_X = XTC_PRECISION + 1;

	public static final int XTC_MININT_Y = XTC_MININT_X + 1;

	public static final int XTC_MININT_Z = XTC_MININT_Y + 1;

	public static final int XTC_MAXINT_X = XTC_MININT_Z + 1;

	public static final int XTC_MAXINT_Y = XTC_MAXINT_X + 1;

	public static final int XTC_MAXINT_Z = XTC_MAXINT_Y + 1;

	public static final int XTC_SMALLIDX = XTC_MAXINT_Z + 1;

	public static final int XTC_LENGTH = XTC_SMALLIDX + 1;

	/**
	 * Compressed body starts at word 23.
	 */
	public static final int XTC_COMPRESSED = XTC_LENGTH + 1;

	/**
	 * The first word of every frame must equal this.
	 */
	public static final int XTC_MAGIC = 1995;

	/**
	 * Indexed by smallidx; entries below FIRSTIDX are zero.
	 */
	protected static final int xtc_magicints[] = { 0, 0, 0, 0, 0, 0, 0, 0, 0,
			8, 10, 12, 16, 20, 25, 32, 40, 50, 64, 80, 101, 128, 161, 203,
			256, 322, 406, 512, 645, 812, 1024, 1290, 1625, 2048, 2580, 3250,
			4096, 5060, 6501, 8192, 10321, 13003, 16384, 20642, 26007, 32768,
			41285, 52015, 65536, 82570, 104031, 131072, 165140, 208063, 262144,
			330280, 416127, 524287, 660561, 832255, 1048576, 1321122, 1664510,
			2097152, 2642245, 3329021, 4194304, 5284491, 6658042, 8388607,
			10568983, 13316085, 16777216 };

	/**
	 * Index of the first nonzero table entry, 8.
	 */
	protected static final int FIRSTIDX = 9;

	protected static final double ANGS_PER_NM = 10.0;
	
	/**
	 * Smallest n with 2^n greater than size, capped at 32; e.g. 5 gives 3, since 8 > 5.
	 */
	protected int xtc_sizeofint(long size) {
		int nbits;
		long num, ssize;

		num = 1;
		nbits = 0;

		ssize = size;

		while (ssize >= num && nbits < 32) {
			nbits++;
			num <<= 1;
		}
		return (nbits);
	}

	/**
	 * Multiplies all sizes into little-endian bytes, then returns the bits of the top byte plus 8
	 * per lower byte. Example: 10, 10, 10 give 1000 = 0xE8, 0x03, so 2 + 8 = 10 bits.
	 */
	protected int xtc_sizeofints(int nints, long sizes[]) {

		int nbits;
		long nbytes;
		long[] bytes;
		int i, num;
		long bytecnt, tmp;

		bytes = new long[32];
		nbytes = 1;

		bytes[0] = 1;
		nbits = 0;

		for (i = 0; i < nints; i++) {
			tmp = 0;
			for (bytecnt = 0; bytecnt < nbytes; bytecnt++) {
				tmp = bytes[(int) bytecnt] * sizes[i] + tmp;
				bytes[(int) bytecnt] = tmp & 0xff;
				tmp >>= 8;
			}
			while (tmp != 0) {
				bytes[(int) bytecnt++] = tmp & 0xff;
				tmp >>= 8;
			}
			nbytes = bytecnt;
		}
		num = 1;
		nbytes--;
		while (bytes[(int) nbytes] >= num) {
			nbits++;
			num = 2 * num;
		}

		return ((int) (nbits + nbytes * 8));
	}
}
