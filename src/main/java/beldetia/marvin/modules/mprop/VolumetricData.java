/*
 * Holds a volumetric grid of float values with its origin, three axis vectors, per-axis step and
 * point counts, and reads and writes it as Gaussian Cube text. The string constructor runs the
 * inner Parser, which writes straight into the outer fields in file order: two comment lines, the
 * origin, three axis lines that each give a count and a vector, and then the grid values. After
 * parsing, the origin, steps and axes are scaled from Bohr to Angstroms, while grid values are
 * kept as read. Export reverses that scaling and writes the same layout back.
 */
package beldetia.marvin.modules.mprop;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MProp;

import java.text.DecimalFormat;

/**
 * Molecular property holding volumetric atom or surface data.
 * Import: Gaussian Cube format atom data.
 * Export: Gaussian Cube format data.
 */
public class VolumetricData extends MProp
{
	private static final String SEP = "\t";
	private static final String COMMENT1 = "Gaussian Cube file with atom data.";
	private static final String COMMENT2 = "No surface data provided.";
	/**
	 * These factors apply only to the origin, steps and axes, and they are used in opposite
	 * directions on import and on export.
	 */
	private static final float BOHR_TO_ANGSTROMS_FACTOR    = 0.5291772f; 
	private static final float ANGSTROMS_TO_BOHR_FACTOR = 1.889726f; 	
	
    public String comment1 = COMMENT1;
	public String comment2 = COMMENT2;
	/**
	 * Origin and axes hold Angstroms after import; they hold Bohr only between parsing and
	 * convertAfterImport.
	 */
	public float[] origo = new float[3];
	public float[][] axes = new float[3][3];
	public float[] step = new float[3];
	/**
	 * Indexed [iz][iy][ix] with bounds size[0], size[1] and size[2], so the first dimension runs
	 * along the third axis read from the file.
	 */
	public float[][][] grid = null;
	/**
	 * Point counts are stored in reverse file order: the first axis line fills size[2] and the
	 * third fills size[0].
	 */
	public int[] size = new int[3];
	
	public VolumetricData()
	{
		setDummyData();
	}

    public VolumetricData(String sval) throws MolFormatException {
    	this(sval, null);
    }

	public VolumetricData(String sval, MProgressMonitor pmon) throws MolFormatException
	{
        // Parsing fills this object's fields directly, and a MolFormatException propagates out of
        // the constructor before any conversion runs.
        new Parser(sval, pmon).parseVolumetricData();
		// convert after import only
		convertAfterImport();			
	}

	/**
	 * Gives a minimal consistent state: a 1x1x1 grid holding zero, unit axes, unit steps and an
	 * origin left at zero.
	 */
	private void setDummyData()
	{
		comment1 = COMMENT1;
		comment2 = COMMENT2;
		size[0]=1;
		size[1]=1;
		size[2]=1;
		axes[0][0] = 1.0f;
		axes[1][1] = 1.0f;
		axes[2][2] = 1.0f;
		step[0] = 1.0f;
		step[1] = 1.0f;
		step[2] = 1.0f;
		grid = new float[1][1][1];
		grid[0][0][0] = 0.0f;
	}

	/*****************************************************************************
	 * *                     Conversion                                            *
	 * ***************************************************************************/
    
	private static float convertBeforeExport(float v) {
		return ( v * ANGSTROMS_TO_BOHR_FACTOR );
	}

	private void convertAfterImport() {
		convert(BOHR_TO_ANGSTROMS_FACTOR );
	}

	/**
	 * Scales the origin, the steps and all nine axis components in place; for example, an origin
	 * of 10 Bohr becomes about 5.29 Angstroms with the import factor.
	 */
	private void convert(float factor) {
		for (int i=0; i<3; i++)
		{
			origo[i] *= factor;
			step[i] *= factor;
			for (int j=0; j<3; j++)
			{
				axes[i][j] *= factor;
			}
		}
	}
	
	/*****************************************************************************
	 * *                           PARSER                                          *
	 * ***************************************************************************/
    
	class Parser {
		int pos = 0;
		String sval = null;
		int len = 0;
		MProgressMonitor pmon = null;
		
		Parser(String sval, MProgressMonitor pmon) {
			this.sval = sval;
			this.len = sval.length();
			this.pmon = pmon;
		}
		
		void parseVolumetricData() throws MolFormatException {
			initProgress();
			parseComments();				
			// Skips the whitespace after the second comment line so that readFloat starts on the
			// first origin number.
			pos = findWordStart(); 
			parseOrigo();
			setProgress(5);
			parseAxes();
			setProgress(10);
			parseGrid();
			setProgress(100);		
		}

		void parseComments() throws MolFormatException {
			comment1 = readLine();
			comment2 = readLine();
		}

		void parseOrigo() throws MolFormatException {
			origo[0] = readFloat(); 
			origo[1] = readFloat(); 
			origo[2] = readFloat(); 
		}

		void parseAxes() throws MolFormatException {
			for (int i=0; i<3; i++) {
				// Negative counts are accepted and stored as their absolute value; storing into
				// size[2-i] keeps the grid loops in the order the values appear.
				size[2-i] = Math.abs(readInteger());
				axes[i][0] = readFloat();
				axes[i][1] = readFloat();
				axes[i][2] = readFloat();
				step[i] = axes[i][i];
				// NOTE: step can be used for all three axes only when all other components 
				//       in the axes vectors are all 0.0 (i.e. it's not a triclinic box).
			}
		}
    
		void parseGrid() throws MolFormatException {
			// Each value takes at least one character, so no single dimension and no running
			// product of dimensions may exceed the characters left. For example, 1000 x 1000 x
			// 1000 with 50000 characters left fails once the product reaches 1000000, before the
			// array is allocated; count is a long, so the product cannot overflow an int.
			long remaining = len - pos;
			long count = 1;
			for (int i = 0; i < 3; i++) {
				count *= size[i];
				if (size[i] < 0 || size[i] > remaining || count > remaining) {
					throw new MolFormatException("grid size " + size[2] + " x " + size[1] + " x " + size[0]
						+ " exceeds the data available at position: " + pos);
				}
			}
			grid = new float[size[0]][size[1]][size[2]];
			// Spreads progress from 10 toward 100 over the outer loop: with size[2] = 40, pl is 2
			// and progress goes 10, 12, ..., 88 before the final 100; above 90 points, pl is 0 and
			// progress stays at 10.
			int pl = size[2] > 0 ? 90/size[2] : 0;
			for(int ix = 0; ix < size[2]; ix++) {
				for(int iy = 0; iy < size[1]; iy++) {
					for(int iz = 0; iz < size[0]; iz++) {
						// The third index changes slowest and the first changes fastest, which is
						// the same order convertGridToString writes.
						grid[iz][iy][ix] = readFloat();
					}
				}
				setProgress( 10 + pl*ix);
			}
		}
		
		/********************************************************
		 *   PARSER HELPER METHODS
		 ********************************************************/ 
    
		private int findWordEnd()
		{
			int i = pos;
			while ((i<len) && (!Character.isWhitespace(sval.charAt(i)))) i++; 
			return i;
		}

		private int findWordStart()
		{
			int i = pos;
			while ((i<len) && (Character.isWhitespace(sval.charAt(i)))) i++; 
			return i;
		}

       	private int findLineEnd()
		{
			int i = pos;
			while ((i<len) && (sval.charAt(i)!='\n')) i++; 
			return i;
		}
       	
		/**
		 * Expects pos at the start of a token and reads up to the next whitespace, then skips
		 * whitespace so the next read starts on the next token. At end of input the token is
		 * empty, so parsing fails with its start position in the message.
		 */
		private int readInteger() throws MolFormatException {
			int result;
			int i = pos;
			pos = findWordEnd();
			try {
			    result = Integer.parseInt(sval.substring(i,pos));
		    } catch (NumberFormatException e) {
			    throw new MolFormatException(sval.substring(i,pos) + " - integer expected at position: "+i);
		    }
			pos = findWordStart();
			return result;
		}

		private float readFloat() throws MolFormatException {
			float result;
			int i = pos;
			pos = findWordEnd();
			try {
			    result = Float.parseFloat(sval.substring(i,pos));
		    } catch (NumberFormatException e) {
			    throw new MolFormatException(sval.substring(i,pos) + " - float expected at position: "+i);
		    }
			pos = findWordStart();
			return result;
		}

		/**
		 * Returns the text up to but not including '\n' and steps past that newline; a '\r' before
		 * the newline stays in the returned text, and at end of input the rest of the string is
		 * returned.
		 */
		private String readLine() throws MolFormatException {
			int i = pos;
			pos = findLineEnd();
			String line = sval.substring(i, pos);
			if (pos < len) { pos++; }
			return line;
		}
		
		private void initProgress() {
			if (pmon != null) {
				pmon.initProgressMonitor("Reading volumetric data", 0, 100);
			}
		}

		private void setProgress(int i) {
			if (pmon != null) { 
				pmon.setProgressValue(i);
			}
		}		
	}
	
	/*****************************************************************************
	 * *                     EXPORT                                                *
	 * ***************************************************************************/
    
	public String convertToString(String fmt, int flags) throws MolExportException {
		StringBuffer b = new StringBuffer();
		b.append( comment1 + "\n" + comment2 );
		// Every coordinate passes through convertBeforeExport, so imported data is written back in
		// Bohr.
		b.append( "\n" + convertBeforeExport(origo[0]) + SEP + convertBeforeExport(origo[1]) + SEP + convertBeforeExport(origo[2]) );
		// Axis lines are written with size[2], size[1] and size[0], the reverse of the stored
		// order, so parsing the output again restores the same size array.
		b.append( "\n" + size[2] + SEP + convertBeforeExport(axes[0][0]) + SEP + convertBeforeExport(axes[0][1]) + SEP + convertBeforeExport(axes[0][2]) );
		b.append( "\n" + size[1] + SEP + convertBeforeExport(axes[1][0]) + SEP + convertBeforeExport(axes[1][1]) + SEP + convertBeforeExport(axes[1][2]) );
		b.append( "\n" + size[0] + SEP + convertBeforeExport(axes[2][0]) + SEP + convertBeforeExport(axes[2][1]) + SEP + convertBeforeExport(axes[2][2]) );
		b.append( "\n" );
		b.append( convertGridToString() );
		return new String(b);
	}

	/**
	 * Generates the grid for the Gaussian Cube format
	 * @return Gaussian Cube file fragment representing the grid
	 */
	public String convertGridToString() {
		// Scientific notation with five decimals, so 0.0123 is written as 1.23000E-02.
		DecimalFormat df = new DecimalFormat("0.00000E00");
		StringBuffer s = new StringBuffer();
		int k = 0;		
		for(int ix = 0; ix < size[2]; ix++) {
			for(int iy = 0; iy < size[1]; iy++) {
				for(int iz = 0; iz < size[0]; iz++) {
					// Positive values get two leading spaces, and zero or negative values get one,
					// so that a minus sign takes the place of a space.
					s.append(grid[iz][iy][ix] > 0 ? "  " : " ");
					s.append(df.format(grid[iz][iy][ix]));
					// Breaks the line after every sixth value, counted across the whole grid
					// rather than per grid row.
					if(++k == 6) {
						s.append("\n");
						k = 0;
					}
				}
			}
		}
		// Adds a closing newline only when the last line holds fewer than six values.
		if(s.charAt(s.length()-1) != '\n') {  
			s.append("\n");
		}
		return s.toString();
	}	
	
	/*****************************************************************************
	 * *                     MProp methods                                         *
	 * ***************************************************************************/

	public Object getPropValue() {
		// The property value is the object itself, so callers receive the live arrays.
		return this;
    }

	public String getPropType() {
		return "VolumetricData";
    }

	/**
	 * @see beldetia.struc.MProp
	 */
	public String getPropXSDType() {
		return "ENTITY";
	}

	public MProp cloneProp()
	{
		// Starts from dummy data and overwrites every field with element copies, so the clone
		// shares no arrays with this object.
		VolumetricData vd = new VolumetricData();
		vd.comment1 = this.comment1;
		vd.comment2 = this.comment2;
		for (int i=0; i<origo.length; i++)
		{
			vd.origo[i] = this.origo[i];
		}
		for (int i=0; i<axes.length; i++)
		{
			for (int j=0; j<axes[i].length; j++)
			{
				vd.axes[i][j] = this.axes[i][j];
			}
		}
		for (int i=0; i<step.length; i++)
		{
			vd.step[i] = this.step[i];
		}
		for (int i=0; i<size.length; i++)
		{
			vd.size[i] = this.size[i];
		}
		// The grid is allocated from size rather than from grid's own lengths, and each innermost
		// array is then copied in turn.
		vd.grid = new float[ size[0] ][ size[1] ][ size[2] ];		
		for (int i=0; i<grid.length; i++)
		{
			for (int j=0; j<grid[i].length; j++)
			{
				System.arraycopy( this.grid[i][j], 0, vd.grid[i][j], 0, this.grid[i][j].length );
			}
		}
		return vd;
	}
}
