/*
 * Holds the program's color palette as shared public static arrays in two forms, RGBA bytes where
 * 127 is full intensity and RGBA floats in 0 to 1, plus pure static helpers that pick and adjust
 * those colors. Lookups take an integer atom type, chain number, residue index, residue name or
 * secondary-structure code and return one of the shared arrays itself, not a copy, so a caller
 * that writes into a result changes that color for every later caller. The setorColors flag
 * switches the byte index lookup and the string residue lookup to the SETOR table, but not the
 * float index lookup.
 */
package beldetia.marvin.space;

import java.awt.Color;

/** Convenience class collecting the different coloring schemes used.
  */
public class Colors {

	/**
	 * Five distinct scheme codes; no method in this class switches on them.
	 */
	public final static int CPK_MODE = 1;
	public final static int CONSTANT_MODE = 2;
	public final static int RESIDUE_MODE = 3;
	public final static int CHAIN_MODE = 4;
	public final static int SS_MODE = 5;

	//colors as RGBA byte array

	public final static byte[] white = {127,127,127,127};
	/**
	 * Each byte color is about its float counterpart times 127, e.g. orangeF {1.0, 0.58, 0.1}
	 * gives {127, 74, 13} and grayF 0.3 gives 38.
	 */
	public final static byte[] black = {0,0,0,127};
	public final static byte[] blue = {0,0,127,127};
	public final static byte[] green = {0,127,0,127};
	public final static byte[] red = {127,0,0,127};
	public final static byte[] yellow = {127,127,0,127};
	public final static byte[] lightyellow = {127,127,100,127};
	public final static byte[] orange = {127,74,13,127};
	public final static byte[] gray = {38,38,38,127};
	public final static byte[] brown = {102,38,38,127};
	public final static byte[] pink = {127,38,102,127};
	public final static byte[] silver = {95,95,95,127};
	public final static byte[] lightgray = {89,89,89,127};
	public final static byte[] pink2 = {110,22,77,127};
	public final static byte[] darkgreen = {38,63,38,127};
	public final static byte[] lightblue = {63,97,114,127};
	public final static byte[] iron = { 68,45,0,127};
	public final static byte[] ochre = {111,99,28,127};
	public final static byte[] darkpurple = {67,15,103,127};
	public final static byte[] darkblue = {13,26,83,127};
	public final static byte[] mauve = {80,62,89,127};
	public final static byte[] cyan = {0,109,109,127};
	public final static byte[] greenishblue = {38,63,79,127};
	/**
	 * Only three entries, no alpha, yet getCPKByteColor returns it for atom type 30, so callers
	 * must not assume every byte color has four entries.
	 */
	public final static byte[] metalish = {74, 76, 77};	

	//colors as RGBA float array

	public final static float[] whiteF = {1.0f,1.0f,1.0f,1.0f};
	/**
	 * Float colors span 0 to 1; several, such as pinkF, cyanF and silverF, hold only RGB, which
	 * brighter(float[]) answers by writing alpha 1.
	 */
	public final static float[] blackF = {0.0f,0.0f,0.0f,1.0f};
	public final static float[] blueF = {0.0f,0.0f,1.0f,1.0f};
	public final static float[] greenF = {0.0f,1.0f,0.0f,1.0f};
	public final static float[] redF = {1.0f,0.0f,0.0f,1.0f};
	public final static float[] yellowF = {1.0f,1.0f,0.0f,1.0f};
	public final static float[] orangeF = {1.0f,0.58f,0.1f,1.0f};
	public final static float[] lightorange = {1.0f,0.9f,0.0f,1.0f};
	public final static float[] grayF = {0.3f,0.3f,0.3f,1.0f};
	public final static float[] brownF = {0.8f,0.3f,0.3f,1.0f};
	public final static float[] pinkF = {1.0f, 0.3f, 0.8f};
	public final static float[] pink2F = {0.867f, 0.176f, 0.604f};
    public final static float[] cyanF = {0.0f, 0.86f, 0.86f};
	public final static float[] darkgreenF = {0.3f, 0.5f, 0.3f, 1.0f};
	public final static float[] lightblueF = { 0.561f, 0.62f, 0.733f, 1.0f};
	public final static float[] lightgrayF = { 0.7f, 0.7f, 0.7f, 1.0f};	
	public final static float[] silverF = {0.75f, 0.75f, 0.75f};
	public final static float[] ironF = { 0.533f,0.35f,0,1.0f};
	public final static float[] ochreF = {0.874f,0.78f,0.22f};
	public final static float[] darkpurpleF = { 0.528f, 0.118f, 0.811f};
	public final static float[] darkblueF = {0.102f, 0.205f, 0.6535f};
	public final static float[] mauveF = {0.63f, 0.488f,0.7f};

    /**
     * Amino-acid colors gathered by position into the residueColors table below.
     */
    public final static float[] resred = {0.9f,0.04f,0.04f,1.0f};
    public final static float[] resredbrown = {0.45f,0.0f,0.0f,1.0f};
    public final static float[] resyellow = {0.9f,0.9f,0.3f,1.0f};
    public final static float[] resdarkyellow = {0.72f,0.63f,0.26f,1.0f};
    public final static float[] resorange = {1.0f,0.58f,0.1f,1.0f};
    public final static float[] resdarkorange = {0.72f,0.55f,0.04f,1.0f};
	public final static float[] reslightblue = {0.5f,0.76f,0.9f,1.0f};
	public final static float[] resmidblue = { 0.16f,0.57f,0.79f,1.0f};
	public final static float[] resdarkblue = { 0.1f,0.06f,0.55f,1.0f};
	public final static float[] rescyan = {0.0f, 0.86f, 0.86f};
    public final static float[] resdarkcyan = {0.0f, 0.65f, 0.63f};
	public final static float[] respink = {0.7f, 0.35f, 0.7f};	
	public final static float[] respaleblue = {0.5f, 0.5f, 0.82f, 1.0f};
	public final static float[] resflesh = {0.86f, 0.58f, 0.51f, 1.0f};
	public final static float[] resgreen = {0.06f, 0.51f, 0.2f, 1.0f};
	public final static float[] reslightgreen = {0.35f, 0.77f, 0.47f, 1.0f};
	public final static float[] resgraygreen = {0.25f, 0.44f, 0.22f, 1.0f};


	//colors as RGBA float array

	public final static float[] magentaF = { 1.0f, 0f, 1f, 1.0f};
	public final static float[] setorcyanF = { 0f, 1f, 1f, 1.0f};
	public final static float[] setorblueF = { 0.23f, 0.23f, 1f, 1.0f};
	public final static float[] setorfleshF = {1f,0.47f,0.415f, 1.0f};
	public final static float[] setormagentaF = {1f,0.16f,1f,1.0f};

    /*** The basic residue colors of nucleosides and nucleotides
     */
    public final static float[] adenosine = {0.67f, 0.84f, 0.957f};
    public final static float[] cytosine = {0.24f, 0.588f, 0.835f};
    public final static float[] guanosine = {0.035f, 0.302f, 0.486f};
	public final static float[] thymidine = { 0.455f, 0.427f, 0.55f};
    public final static float[] uridine = {0.086f, 0.478f, 0.663f};

	//residue colors as RGBA byte array

	public final static byte[] resredB = {114,5,5,127};
	public final static byte[] resredbrownB = {57,0,0,127};
	public final static byte[] resyellowB = {114,114,38,127};
	public final static byte[] resdarkyellowB = {91,80,33,127};
	public final static byte[] resorangeB = {127,74,13,127};
	public final static byte[] resdarkorangeB = {91,70,5,127};
	public final static byte[] reslightblueB = {63,97,114,127};
	public final static byte[] resmidblueB = {20,72,100,127};
	public final static byte[] resdarkblueB = {13,7,70,127};
	public final static byte[] rescyanB = {0,109,109,127};
	public final static byte[] resdarkcyanB = {0,83,80,127};
	public final static byte[] respinkB = {89,44,89,127};
	public final static byte[] respaleblueB = {63,63,104,127};
	public final static byte[] resfleshB = {109,74,65,127};
	public final static byte[] resgreenB = {8,65,25,127};
	public final static byte[] reslightgreenB = {44,98,60,127};
	public final static byte[] resgraygreenB = {32,56,28,127};

	public final static byte[] magenta = {127,0,127,127};
	public final static byte[] setorcyan = {0,127,127,127};
	public final static byte[] setorblue = {30,30,127,127};
	public final static byte[] setorflesh = {127,60,53,127};
	public final static byte[] setormagenta = {127,20,127,127};

	public final static byte[] adenosineB = {85,107,122,127};
	public final static byte[] cytosineB = {30,75,106,127};
	public final static byte[] guanosineB = {4,38,62,127};
	public final static byte[] thymidineB = {58,54,70,127};
	public final static byte[] uridineB = {11,61,84,127};
	public final static byte[] unknownB = {1,40,63,127};

	public final static float[] unknown = {0.008f,0.314f,0.494f};
	public final static float[] ambient = {0.2f,0.2f,0.2f,1.0f};
	public final static float[] diffuse = {0.8f,0.8f,0.8f,1.0f};
	public final static float[] specular = {0.0f,0.0f,0.0f,1.0f};
	public final static float[] emission = {0.0f,0.0f,0.0f,1.0f};

	/**
	 * The float and byte carbon tables are parallel, so the same index gives the same color in
	 * either form.
	 */
	public final static float[][] carbonColorsF = {lightgrayF, grayF, // pale gray, dark gray
		greenF, cyanF}; // green, cyan
	public final static byte[][] carbonColors = {lightgray, gray,
		green, cyan};

	/**
	 * Not final: assigning new arrays here changes what getSecondaryTypeColor returns from then
	 * on.
	 */
	public static byte[] helixColor = {127,0,0,127};
	public static byte[] sheetColor = {0,127,0,127};
	public static byte[] turnColor = {0,109,109,127};
	public static byte[] coilColor = {127,127,127,127};

	/**
	 * Per-element byte and float pairs returned by getCPKByteColor and getCPKColor; like the
	 * fields above they are reassignable.
	 */
	public static byte[] hColor = {127,127, 127,127};
	public static float[] hColorF = {1f,1f,1f,1f};
	public static byte[] cColor = {89,89, 89,127};
	public static float[] cColorF = {0.7f,0.7f,0.7f,1f};
	public static byte[] nColor = {0,0,127,127};
	public static float[] nColorF = {0f,0f,1f,1f};
	public static byte[] oColor = {127,0,0,127};
	public static float[] oColorF = {1f,0f,0f,1f};
	public static byte[] sColor = {127,127,0,127};
	public static float[] sColorF = {1f,1f,0f,1f};
	public static byte[] pColor = {127,74,13,127};
	public static float[] pColorF = {1f,0.58f,0.1f,1f};
	public static byte[] unknownAtom = {110,22,77,127};
	public static float[] unknownAtomF = {0.867f, 0.176f, 0.604f};

	/**
	 * Same values as pink and pinkF, kept as separate arrays.
	 */
	public static byte[] selected = {127,38,102,127};
	public static float[] selectedF = {1.0f, 0.3f, 0.8f};

	/*** whether SETOR residue coloring is used
	 */
	public static boolean setorColors = false;

/**
 * Converts a Color to its hexa-decimal string representation
 */
public static String toHexString(final Color c) {
	// Each channel under 16 gets a leading zero so every channel takes two lowercase hex digits;
	// alpha is dropped, e.g. Color(255, 8, 0) gives "#ff0800".
	String ret = "#";
	if (c.getRed() < 16)
		ret += "0";
	ret += Integer.toHexString(c.getRed());
	if (c.getGreen() < 16)
		ret += "0";
	ret += Integer.toHexString(c.getGreen());
	if (c.getBlue() < 16)
		ret += "0";
	ret += Integer.toHexString(c.getBlue());
	return ret;
}

    /**
     * Returns a new array, leaving c unchanged: each RGB channel gains 0.4 and is capped at 1,
     * e.g. 0.7 gives 1.0 and 0.3 gives 0.7; alpha is copied from a four-entry input, else set to
     * 1.
     */
    public static float[] brighter(final float[] c) {
        final float[] nc = new float[4];
		nc[0] = c[0]+0.4f > 1 ? 1 : c[0]+0.4f;
		nc[1] = c[1]+0.4f > 1 ? 1 : c[1]+0.4f;
		nc[2] = c[2]+0.4f > 1 ? 1 : c[2]+0.4f;
		nc[3] = (c.length == 4) ?c[3]:1;
		return nc;
	}

    /**
     * The byte sums are made in int, so c[0]+50 cannot wrap before the comparison; e.g. 100
     * becomes 127 and 38 becomes 88. The result always has four entries, with alpha 127 for a
     * three-entry input such as metalish.
     */
    public static byte[] brighter(final byte[] c) {
        final byte[] nc = new byte[4];
		nc[0] = c[0]+50 > 127 ? (byte)127 : (byte)(c[0]+50);
		nc[1] = c[1]+50 > 127 ? (byte)127 : (byte)(c[1]+50);
		nc[2] = c[2]+50 > 127 ? (byte)127 : (byte)(c[2]+50);
		nc[3] = (c.length == 4) ?c[3]:127;
		return nc;
	}

    /**
     * Writes the brightened c2 into c1 in place, so c1 needs at least four entries; passing the
     * same array for both brightens it in place.
     */
    public static void brighter(final byte[] c1, final byte[] c2) {
		c1[0] = c2[0]+50 > 127 ? (byte)127 : (byte)(c2[0]+50);
		c1[1] = c2[1]+50 > 127 ? (byte)127 : (byte)(c2[1]+50);
		c1[2] = c2[2]+50 > 127 ? (byte)127 : (byte)(c2[2]+50);
		c1[3] = (c2.length == 4) ? c2[3]:127;
	}

    /**
     * Like brighter(byte[]) with the step set by bf, e.g. bf 20 turns 110 into 127 and 38 into 58;
     * only the upper bound of 127 is checked.
     */
    public static byte[] brighter(final byte[] c, final byte bf) {
        final byte[] nc = new byte[4];
		nc[0] = c[0]+bf > 127 ? (byte)127 : (byte)(c[0]+bf);
		nc[1] = c[1]+bf > 127 ? (byte)127 : (byte)(c[1]+bf);
		nc[2] = c[2]+bf > 127 ? (byte)127 : (byte)(c[2]+bf);
		nc[3] = (c.length == 4) ?c[3]:127;
		return nc;
	}

    /**
     * Subtracts 50 from each RGB channel and floors at 0, e.g. 89 becomes 39 and 38 becomes 0;
     * returns a new four-entry array.
     */
    public static byte[] darker(final byte[] c) {
        final byte[] nc = new byte[4];
		nc[0] = c[0]-50 < 0 ?(byte)0 : (byte)(c[0]-50);
		nc[1] = c[1]-50 < 0 ? (byte)0 : (byte)(c[1]-50);
		nc[2] = c[2]-50 < 0 ? (byte)0 : (byte)(c[2]-50);
		nc[3] = (c.length == 4) ?c[3]:127;
		return nc;
	}

    /**
     * In-place form of darker: c1 receives the darkened c2 and must hold at least four entries.
     */
    public static void darker(final byte[] c1, final byte[] c2) {
		c1[0] = c2[0]-50 < 0 ?(byte)0 : (byte)(c2[0]-50);
		c1[1] = c2[1]-50 < 0 ? (byte)0 : (byte)(c2[1]-50);
		c1[2] = c2[2]-50 < 0 ? (byte)0 : (byte)(c2[2]-50);
		c1[3] = (c2.length == 4) ?c2[3]:127;
	}

/**
 * Compares RGB only, ignoring alpha, so white and coilColor count as equal since both are
 * {127,127,127}; both arrays need at least three entries.
 */
public static boolean equals(final byte[] c1, final byte[] c2){
	return (c1[0] == c2[0] && c1[1] == c2[1] && c1[2] == c2[2]);
}

/**
 * Raises negative channels to 0 in place; a byte cannot exceed 127, so the upper branch never
 * changes a value. Alpha is left untouched.
 */
public static void checkRange(final byte[] c){
	c[0] = c[0] < 0 ?(byte)0 : c[0] > 127 ? 127 : c[0];
	c[1] = c[1] < 0 ?(byte)0 : c[1] > 127 ? 127 : c[1];
	c[2] = c[2] < 0 ?(byte)0 : c[2] > 127 ? 127 : c[2];
}

/**
 * Clamps each RGB channel into 0..1 in place, e.g. 1.3 becomes 1 and -0.2 becomes 0; alpha is left
 * untouched.
 */
public static void checkRange(final float[] c){
	c[0] = c[0] < 0 ? 0 : c[0] > 1 ? 1 : c[0];
	c[1] = c[1] < 0 ? 0 : c[1] > 1 ? 1 : c[1];
	c[2] = c[2] < 0 ? 0 : c[2] > 1 ? 1 : c[2];
}

/**
 * The four OpenGL-default getters return the shared static arrays, so writing into a result alters
 * the default for all callers.
 */
public static float[] getOpenGLDefaultAmbient() {
	return ambient;
}

public static float[] getOpenGLDefaultDiffuse() {
	return diffuse;
}

public static float[] getOpenGLDefaultEmission() {
	return emission;
}

public static float[] getOpenGLDefaultSpecular() {
	return specular;
}

/**
 * The OpenGL-default shininess is 0, while getDefaultShininess below returns 100.
 */
public static float getOpenGLDefaultShininess() {
	return 0;
}

/**
 * Ambient and specular defaults here are grayF and whiteF, distinct from the OpenGL-default arrays
 * above.
 */
public static float[] getDefaultAmbient() {
	return grayF;
}

public static float[] getDefaultSpecular() {
	return whiteF;
}

public static float getDefaultShininess() {
	return 100;
}

//colors as RGBA byte array 0-127
public static byte[] getCPKByteColor(final int atomtype) {
	// Types without a case, including 0 and negatives, fall to unknownAtom; types 20 and 30 get
	// different colors here, unlike getCPKColor.
	switch (atomtype) {
		case 1:
			return hColor;
		case 6:
			return cColor;
		case 7:
			return nColor;
		case 8:
			return oColor;
		case 15:
			return pColor;
		case 16:
			return sColor;
		case 9:
			return lightblue;
		case 17:
			return green;
		case 35:
			return brown;
		case 53:
			return mauve;
		case 11:
			return ochre;
		case 19:
			return darkpurple;
		case 26:
			return iron;
		case 29:
			return darkblue;
		case 12:
			return darkgreen;
		case 20:
			return greenishblue;
		case 30:
			return metalish;
		default:
			return unknownAtom;
	}
}

/**
 * Float counterpart of getCPKByteColor; type 9 maps to reslightblue rather than lightblueF, types
 * 20 and 30 share grayF, and the fallback unknownAtomF has no alpha entry.
 */
public static float[] getCPKColor(final int atomtype) {
	switch (atomtype) {
		case 1:
			return hColorF;
		case 6:
			return cColorF;
		case 7:
			return nColorF;
		case 8:
			return oColorF;
		case 15:
			return pColorF;
		case 16:
			return sColorF;
		case 9:
			return reslightblue;
		case 17:
			return greenF;
		case 35:
			return brownF;
		case 53:
			return mauveF;
		case 11:
			return ochreF;
		case 19:
			return darkpurpleF;
		case 26:
			return ironF;
		case 29:
			return darkblueF;
		case 12:
			return darkgreenF;
		case 20:
		case 30:
			return grayF;
		default:
			return unknownAtomF;
	}
}

//colors as RGBA byte array 0-127
//chain array
public static byte[] getChainColor(final int chainNo) {
	// Covers chain numbers 0 through 20 only; 4 and 11 both give mauve, and 21 or any negative
	// number falls to pink rather than wrapping around.
	switch (chainNo) {
		case 0: //white
			return white;
		case 1:
			return orange;
		case 2:
			return green;
		case 3:
			return lightblue;
		case 4:
			return mauve;
		case 5:
			return brown;
		case 6:
			return darkblue;
		case 7:
			return yellow;
		case 8:
			return gray;
		case 9:
			return ochre;
		case 10:
			return greenishblue;
		case 11:
			return mauve;
		case 12:
			return resredB;
		case 13:
			return darkpurple;
		case 14:
			return lightgray;
		case 15:
			return darkgreen;
		case 16:
			return resfleshB;
		case 17:
			return blue;
		case 18:
			return resgraygreenB;
		case 19:
			return resredbrownB;
		case 20:
			return resdarkorangeB;
		default:
			return pink;
	}
}

/**
 * Indexed by residue code: 0 to 21 follow the amino-acid order of the string lookup from ALA
 * through VAL (index 9 GLY is lightgrayF), 22 to 27 are A, C, G, I, T, U, and 28 is unknown.
 */
public static float[][] residueColors = {grayF,resmidblue,rescyan,resred,
	resred,resyellow,resdarkcyan,resredbrown,resredbrown,lightgrayF,
	respaleblue, resgraygreen, reslightgreen, reslightblue,
	resdarkyellow, resdarkblue, resflesh, resorange, resdarkorange, respink,
	resgreen, whiteF, adenosine, cytosine, guanosine, blueF, thymidine,
	uridine, unknown};

/**
 * Byte form of residueColors; both tables hold 29 entries, and the same index must name the same
 * residue in each.
 */
public static byte[][] residueColorsB = {gray, resmidblueB, rescyanB, resredB,
	resredB, resyellowB, resdarkcyanB, resredbrownB, resredbrownB, lightgray,
	respaleblueB, resgraygreenB, reslightgreenB, reslightblueB,
	resdarkyellowB, resdarkblueB, resfleshB, resorangeB, resdarkorangeB, respinkB,
	resgreenB, white, adenosineB, cytosineB, guanosineB, blue, thymidineB,
	uridineB, unknownB};

/**
 * Same 29-entry index order as residueColors, so an index picks the SETOR color for the same
 * residue.
 */
public static byte[][] SETORResidueColors = {setorflesh, //ala
	blue, //Arg
	setorcyan, //asn
	red, //asp
	white, //asx
	yellow, //cys
	setorcyan, //gln
	red, //glu
	white, //glx
	white, //gly
	setorblue, //his
	setorflesh, //ile
	setorflesh, //leu
	blue, //lys
	yellow, //met
	setormagenta, //phe
	setorflesh, //pro
	setorcyan, //ser
	setorcyan, //thr
	setormagenta, //trp
	setormagenta, //tyr
	setorflesh, //val
	red, //a
	blue, //c
	green, //g
	white, //i
	yellow, //+t
	magenta, //u
	white};

/**
 * Accepts indices 0 to 27, so the trailing unknown entry at 28 is reached only through the
 * out-of-range fallback; setorColors is not consulted here.
 */
public static float[] getResidueColor(final int residue) {
	if (residue >= 0 && residue <= 27)
		return residueColors[residue];
	else
		return unknown;
}

/**
 * With setorColors on, an out-of-range index yields white from the SETOR table; otherwise it
 * yields unknownB, e.g. residue 40 gives unknownB.
 */
public static byte[] getResidueByteColor(final int residue) {
	if (setorColors)
		return getSETORResidueColor(residue);
	else
		if (residue >= 0 && residue <= 27)
			return residueColorsB[residue];
		else
			return unknownB;
}

/**
 * Out-of-range indices, including negatives, return white.
 */
public static byte[] getSETORResidueColor(final int residue) {
	if (residue >= 0 && residue <= 27)
		return SETORResidueColors[residue];
	else
		return white;
}

/**
 * Delegates to the SETOR lookup when setorColors is on; otherwise names are matched
 * case-insensitively, with each "+" nucleotide colored like its plain form, e.g. "gly" gives
 * lightgrayF and "+G" gives guanosine. A null name throws NullPointerException at the first
 * equalsIgnoreCase.
 */
public static float[] getResidueColor(final String res) {
	if (setorColors)
		return getSETORResidueColor(res);
	else
		if (res.equalsIgnoreCase("A"))
			return adenosine;
		else
			if (res.equalsIgnoreCase("+A"))
				return adenosine;
			else
				if (res.equalsIgnoreCase("C"))
					return cytosine;
				else
					if (res.equalsIgnoreCase("+C"))
						return cytosine;
					else
						if (res.equalsIgnoreCase("G"))
							return guanosine;
						else
							if (res.equalsIgnoreCase("+G"))
								return guanosine;
							else
								if (res.equalsIgnoreCase("T"))
									return thymidine;
								else
									if (res.equalsIgnoreCase("+T"))
										return thymidine;
									else
										if (res.equalsIgnoreCase("I"))
											return blueF;
										else
											if (res.equalsIgnoreCase("+I"))
												return blueF;
											else
												if (res.equalsIgnoreCase("U"))
													return uridine;
												else
													if (res.equalsIgnoreCase("+U"))
														return uridine;
       else
	    if (res.equalsIgnoreCase("ALA"))
			return grayF;
		else
			if (res.equalsIgnoreCase("ARG"))
				return resmidblue;
			else
				if (res.equalsIgnoreCase("ASN"))
					return rescyan;
				else
					if (res.equalsIgnoreCase("ASP"))
						return resred;
					else
						if (res.equalsIgnoreCase("ASX"))
							return resred;
						else
							if (res.equalsIgnoreCase("CYS"))
								return resyellow;
							else
								if (res.equalsIgnoreCase("GLN"))
									return resdarkcyan;
								else
									if (res.equalsIgnoreCase("GLU"))
										return resredbrown;
									else
										if (res.equalsIgnoreCase("GLX"))
											return resredbrown;
										else
											if (res.equalsIgnoreCase("GLY"))
												return lightgrayF;
											else
												if (res.equalsIgnoreCase("HIS"))
													return respaleblue;
												else
													if (res.equalsIgnoreCase("ILE"))
														return resgraygreen;
													else
														if (res.equalsIgnoreCase("LEU"))
															return reslightgreen;
														else
															if (res.equalsIgnoreCase("LYS"))
																return reslightblue;
															else
																if (res.equalsIgnoreCase("MET"))
																	return resdarkyellow;
																else
																	if (res.equalsIgnoreCase("PHE"))
																		return resdarkblue;
																	else
																		if (res.equalsIgnoreCase("PRO"))
																			return resflesh;
																		else
																			if (res.equalsIgnoreCase("SER"))
																				return resorange;
																			else
																				if (res.equalsIgnoreCase("THR"))
																					return resdarkorange;
																				else
																					if (res.equalsIgnoreCase("TRP"))
																						return respink;
																					else
																						if (res.equalsIgnoreCase("TYR"))
																							return resgreen;
																						else
																							if (res.equalsIgnoreCase("VAL"))
																								return whiteF;
																							else //inner, unknown residue
              {
				// Names matching nothing, other than "UNK", are reported on standard output; all
				// of them return unknown.
				if(!res.equalsIgnoreCase("UNK"))
					System.out.println("no color for residue: "+res);
				return unknown;
			}
}

/**
 * Same case-insensitive name matching as getResidueColor(String), returning SETOR float colors,
 * e.g. "ASX" and "GLY" give whiteF.
 */
public static float[] getSETORResidueColor(final String res) {

	// Each branch tests one distinct name, so the order of tests does not change the result.
	if (res.equalsIgnoreCase("A"))
		return redF;
	else
		if (res.equalsIgnoreCase("+A"))
			return redF;
		else
			if (res.equalsIgnoreCase("C"))
				return blueF;
			else
				if (res.equalsIgnoreCase("+C"))
					return blueF;
				else
					if (res.equalsIgnoreCase("G"))
						return greenF;
					else
						if (res.equalsIgnoreCase("+G"))
							return greenF;
						else
							if (res.equalsIgnoreCase("T"))
								return yellowF;
							else
								if (res.equalsIgnoreCase("+T"))
									return yellowF;
								else
									if (res.equalsIgnoreCase("I"))
										return whiteF;
									else
										if (res.equalsIgnoreCase("+I"))
											return whiteF;
										else
											if (res.equalsIgnoreCase("U"))
												return magentaF;
											else
												if (res.equalsIgnoreCase("+U"))
													return magentaF;
       else
	    if (res.equalsIgnoreCase("ALA"))
			return setorfleshF;
		else
			if (res.equalsIgnoreCase("ARG"))
				return blueF;
			else
				if (res.equalsIgnoreCase("ASN"))
					return setorcyanF;
				else
					if (res.equalsIgnoreCase("ASP"))
						return redF;
					else
						if (res.equalsIgnoreCase("ASX"))
							return whiteF;
						else
							if (res.equalsIgnoreCase("CYS"))
								return yellowF;
							else
								if (res.equalsIgnoreCase("GLN"))
									return setorcyanF;
								else
									if (res.equalsIgnoreCase("GLU"))
										return redF;
									else
										if (res.equalsIgnoreCase("GLX"))
											return whiteF;
										else
											if (res.equalsIgnoreCase("GLY"))
												return whiteF;
											else
												if (res.equalsIgnoreCase("HIS"))
													return setorblueF;
												else
													if (res.equalsIgnoreCase("ILE"))
														return setorfleshF;
													else
														if (res.equalsIgnoreCase("LEU"))
															return setorfleshF;
														else
															if (res.equalsIgnoreCase("LYS"))
																return blueF;
															else
																if (res.equalsIgnoreCase("MET"))
																	return yellowF;
																else
																	if (res.equalsIgnoreCase("PHE"))
																		return setormagentaF;
																	else
																		if (res.equalsIgnoreCase("PRO"))
																			return setorfleshF;
																		else
																			if (res.equalsIgnoreCase("SER"))
																				return setorcyanF;
																			else
																				if (res.equalsIgnoreCase("THR"))
																					return setorcyanF;
																				else
																					if (res.equalsIgnoreCase("TRP"))
																						return setormagentaF;
																					else
																						if (res.equalsIgnoreCase("TYR"))
																							return setormagentaF;
																						else
																							if (res.equalsIgnoreCase("VAL"))
																								return setorfleshF;
																							else //inner, unknown residue
              {
				// Unmatched names other than "UNK" are printed; SETOR falls back to whiteF rather
				// than unknown.
				if(!res.equalsIgnoreCase("UNK"))
					System.out.println("no color for residue: "+res);
				return whiteF;
			}
}

/**
 * Codes 3 and 4 share sheetColor, while code 0 and any code without a case, including negatives,
 * get coilColor.
 */
public static byte[] getSecondaryTypeColor(final int sstype) {
	switch (sstype) {
		case 1:
			return turnColor;
		case 2:
			return helixColor;
		case 3: //Extended
		case 4: //Beta
			return sheetColor;
		case 0: //coil
		default:
			return coilColor;
	}
}

}
