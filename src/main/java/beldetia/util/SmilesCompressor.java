/*
 * Compresses SMILES text with fixed Huffman codes and restores it. Three code tables, one per
 * mode, are built once when the class loads, from fixed character weights. Both compress and
 * decompress switch mode on the same characters, so each side always picks the same table: space
 * or tab enters mode 1, '(' in mode 1 enters mode 2, and ')' in mode 2 returns to mode 1. The bit
 * stream is packed high bit first, and any partial last byte is filled with bits from the code of
 * byte 31, which the decoder treats as a stop mark.
 */
package beldetia.util;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * SMILES string compressor/decompressor
 * <p>Sample code:
 *
 *  <p>Compression:
 *  <pre>SmilesCompressor compressor = new SmilesCompressor();
 *byte[] compressed = compressor.compress(uncompressedSmiles);
 *String encodedCompressed = Base64Encoder.encode(compressed);</pre>
 *
 *  <p>Decompression:
 *  <pre>SmilesCompressor compressor = new SmilesCompressor();
 *byte[] compressedBytes = Base64Decoder.decode(encodedCompressed);
 *byte[] uncompressedBytes = compressor.decompress(compressedBytes);
 *String uncompressed = new String(uncompressedBytes);</pre>
 *
 */
public final class SmilesCompressor {
	/**
	 * Huffman tree node: a leaf holds a character and its weight, and an inner node holds two
	 * children and the sum of their weights. Nodes are ordered by totalWeight alone, ascending.
	 */
	private static final class Node implements Comparable {
		int totalWeight;
		int frequency;
		byte code;
		Node left = null;
		Node right = null;

		public Node(byte code, int frequency) {
			this.code = code;
			this.frequency = frequency;
			totalWeight = frequency;
		}

		public Node(Node left, Node right) {
			this.left = left;
			this.right = right;
			totalWeight = left.totalWeight+right.totalWeight;
		}

		public int compareTo(Object other) {
			Node that = (Node)other;
			return totalWeight-that.totalWeight;
		}
	}

	//<--------------------------- MODE 0 --------------------------->

	/** Character frequencies for initial mode (MODE 0) */
	private static final int[][] probability1 = {
		{'C', 2278},
		{'c', 2228},
		{'(',  929},
		{')',  929},
		{'N',  507},
		{'O',  447},
		{'=',  422},
		{'1',  339},
		{'2',  334},
		{'3',  297},
		{'4',  171},
		{' ',  169},
		/* 9 stands for tab in SMILES string */
		{'\t',  150},
		{'n',  133},
		{'[',  130},
		{']',  130},
		{'l',   78},
		{'+',   65},
		{'-',   45},
		{'\\',  23},
		{'/',   21},
		{'@',   20},
		{'H',   19},
		{'F',   18},
		{'B',   17},
		{'>',   16}
	};

	/** Character frequencies for tab mode (MODE 1) */
	private static final int[][] probability2 = {
		{'|',  100},
		{':',  100},
		{',',  100},
		{'r',   50},
		{'a',   20},
		{'o',   20},
		{'&',   20},
		{'$',   20},
		{';',   20},
		{'w',   20}
	};


	/** Character frequencies for parenthesis mode (MODE 2) */
	private static final int[][] probability3 = {
		{'0',	100},
	    {'1',	100},
		{'2',	100},
		{'3',	100},
		{'4',	100},
		{'5',	100},
		{'6',	100},
		{'7',	100},
		{'8',	100},
		{'9',	100},
		{'-',	100},
		{'.',	100},
		{',',	100},
		{';',	100},
	    {')',	100}
	};

	/**
	 * Indexed by mode, so createTree(mode) picks the matching weights: 0 is the start mode, 1
	 * follows a space or tab, and 2 is inside parentheses reached from mode 1.
	 */
	private static final int[][][] probability = {
		probability1, probability2, probability3
	};

	/**
	 * Shared by all instances; only the static initializer writes it, and compress and decompress
	 * only read it.
	 */
	private static Node[] root = new Node[3];
	/**
	 * codes[mode][ch] holds the bit sequence for ch, one 0 or 1 per array entry; only tab, byte 31
	 * and bytes 32..126 get an entry.
	 */
	private static byte[][][] codes = new byte[3][256][];

	/** buffer for bitstream storage */
	private byte[] buffer = new byte[1600];

	static {
		// Static initializers run in textual order, so this block has to come after the tables,
		// root and codes are set.
		createTree(0);
		createTree(1);
		createTree(2);
	}

	/**
	 * Copies prefix before appending newBit, so sibling branches never share an array; inner nodes
	 * always have two children, so a null left marks a leaf.
	 */
	private static void calculateCodes(Node node, byte[] prefix, byte newBit, int mode) {
		byte[] code = new byte[prefix.length+1];
		System.arraycopy(prefix, 0, code, 0, prefix.length);
		code[code.length-1] = newBit;

		if (node.left != null) {
			calculateCodes(node.left, code, (byte)0, mode);
			calculateCodes(node.right, code, (byte)1, mode);
		} else {
			codes[mode][node.code] = code;
		}
	}

	private static void createTree(int mode) {
		ArrayList trees = new ArrayList();

		// create initial frequency nodes
		for (byte x=30; x<127; x++) {
			// Slot 30 is reused for tab (9), so the 97 leaves cover tab, byte 31 and the printable
			// range 32..126.
			byte code = (x == 30) ? (byte)9 : x;
			// Byte 31 gets weight 0 and so a long, rarely used code; unlisted characters get
			// weight 1 so each still receives a code.
			int frequency = (code == 31) ? 0 : 1;

			for (int y=0; y<probability[mode].length; y++) {
				int[] p = probability[mode][y];

				if (p[0] == code) {
					frequency = p[1];
					break;
				}
			}

			trees.add(new Node(code, frequency));
		}

		// Collections.sort is stable, so ties keep their order and the tree, and with it every
		// code, comes out the same on each run.
		Collections.sort(trees);

		while (trees.size() > 1) {
			Node smallest = (Node)trees.get(0);
			Node small = (Node)trees.get(1);

			trees.remove(0);
			trees.remove(0);
			// The merged node is appended before the re-sort, so after sorting it sits behind
			// older nodes of equal weight.
			trees.add(new Node(smallest, small));

			Collections.sort(trees);
		}

		root[mode] = (Node)trees.get(0);

		// The root itself contributes no bit; its two children start the codes with 0 and 1.
		calculateCodes(root[mode].left, new byte[0], (byte)0, mode);
		calculateCodes(root[mode].right, new byte[0], (byte)1, mode);

	}

	/**
	 * Input bytes must be tab or 32..126, since only those have codes; the mode switching below
	 * must match decompress exactly.
	 */
	public byte[] compress(byte[] smiles) {
		int mode = 0;

		// Each buffer entry holds one bit, so the buffer is sized for 14 bits per input character
		// plus 8 padding bits; it is kept between calls.
		if (buffer.length < 14*smiles.length+8) {
			buffer = new byte[14*smiles.length+8];
		}

		int p = 0; // bit pointer

		for (int x=0; x<smiles.length; x++) {
			byte ch = smiles[x];
			byte[] code = codes[mode][ch];

			for (int y=0; y<code.length; y++) {
				buffer[p++] = code[y];
			}

			// switch mode if needed
			if (ch == ' ' || ch == 9) {
				mode = 1;
			}

			if (ch == '(' && mode == 1) {
				mode = 2;
			}

			if (ch == ')' && mode == 2) {
				mode = 1;
			}
		}

		// Bits needed to reach a byte boundary: p=13 gives excess 3, p becomes 16 and two bytes
		// are emitted; p=16 gives 8, which is reset to 0.
		int excess = 8-p%8;

		if (excess == 8) { // fully terminating string
			excess = 0;
		}

		byte[] dummy = codes[mode][31]; // transmission control byte, used for filling up the last byte
		int length = dummy.length;

		for (int x=0; x<excess; x++) {
			// Cycles through the stop code if excess exceeds its length; the decoder ends on a
			// whole stop code or when the bits run out.
			buffer[p++] = dummy[x%length];
		}

		int resSize = p/8;
		byte[] result = new byte[resSize];

		for (int x=0; x<result.length; x++) {
			byte sum = 0;

			for (int y=0; y<8; y++) {
				if (x*8+y < p) {
					// The first bit of each group becomes the high bit; the compound += narrows to
					// byte, so a lone high bit yields -128, the same bit pattern as 0x80.
					sum += buffer[x*8+y]*(1<<(7-y));
				}
			}

			result[x] = sum;
		}

		return result;
	}

	public byte[] compress(String smiles) {
		try {
			return compress(smiles.getBytes("ASCII"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Walks the tree one bit at a time from each byte's high bit, emits a character at every leaf,
	 * then restarts at the root for the current mode.
	 */
	public byte[] decompress(byte[] csmiles) {
		int mode = 0;
		int max = csmiles.length*8;
		// Leaves room for four characters per compressed byte.
		byte[] bytes = new byte[csmiles.length*4];
		Node node = root[mode];

		int p = 0;

		for (int x=0; x<max; x++) {
			int b = csmiles[x/8]&(1<<(7-x%8));

			if (b==0) {
				node = node.left;
			} else {
				node = node.right;
			}

			if (node.left == null) {
				byte code = node.code;

				// Code 31 comes from the padding, so decoding stops here even if bits remain.
				if (code == 31) {
					break;
				}

				bytes[p++] = code;

				// switch mode if needed
				if (code == ' ' || code == 9) {
					mode = 1;
				}

				if (code == '(' && mode == 1) {
					mode = 2;
				}

				if (code == ')' && mode == 2) {
					mode = 1;
				}

				// The mode is updated before the root is chosen, matching the order in compress,
				// so the next character is read with the table the encoder used.
				node = root[mode];
			}
		}

		byte[] result = new byte[p];
		System.arraycopy(bytes, 0, result, 0, p);

		return result;
	}
}
