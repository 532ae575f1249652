/*
 * Writes a nested HTML debug log in which each debugPrintout owns one page under DEBUG/htmls,
 * written through debugPrintHTML, and on close writes a frameset page under DEBUG/frames. incLevel
 * opens a nested child logger with its own page while the level stays below debugLevel. Every
 * print, println, table and matrix call is forwarded down the child chain, so output lands in the
 * innermost open section. decLevel, setLevel and close unwind that chain and link each closed
 * child page from its parent, in red when errors were reported beneath it. Output is also echoed,
 * indented, to System.err when echo is set, and most page output is dropped until init has opened
 * out.
 */
package beldetia.marvin.modelling.debug;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.DecimalFormat;

public class debugPrintout {
	/**
	 * Nesting depth of this logger in the chain: 0 for the root, and each child gets its parent's
	 * value plus one; used in frame names and to refuse closing the top level.
	 */
	int myLevel;
	/**
	 * Output happens only while currentLevel is below this value; e.g. with debugLevel 3,
	 * currentLevel 2 prints and 3 does not.
	 */
	int debugLevel;

	public String fPrefix;

	debugPrintHTML out;

	boolean echo = false;
	String debugTab = "";
	/**
	 * Captured in init and printed next to the closing stack trace when this level closes.
	 */
	String open_invocation_stacktrace = "N/A";
	/**
	 * Gives each child page a distinct suffix: prefix "debug" yields debug_0, debug_1, and a
	 * grandchild debug_0_0.
	 */
	int nextChildNo;
	/**
	 * Currently open nested logger; while non-null, all output is routed to it instead of this
	 * page.
	 */
	debugPrintout child = null;

	/**
	 * Set once any child has been opened; close then writes a two-frame layout so child links have
	 * a target frame.
	 */
	boolean wasChild = false;
	int currentLevel = 0;
	private int backCheckLevel = 0;
	/**
	 * Counts errors reported while the current child is open; reset when a new child opens, and
	 * shown with firstErrorMessage in the red summary.
	 */
	private int reportedErrors = 0;
	private String firstErrorMessage;

	private String childName;
	private String childURL;
	private String childTarget;

	/**
	 * Cached result of debugLevel > currentLevel, recomputed whenever either value changes.
	 */
	boolean willPrint = false;

	/**
	 * Announces the stop first, while output is still allowed, then lowers debugLevel to
	 * currentLevel so every level check fails; the old debugLevel is returned for startDebug.
	 */
	public int  stopDebug(){
		println("Debug Stopped at level " + currentLevel);
		willPrint = false;
		int r = debugLevel;
		debugLevel = currentLevel;
		return r;
	}

	/**
	 * Restores debugLevel and only then prints, so the message appears only if the restored level
	 * permits output.
	 */
	public void startDebug(int r){
		debugLevel = r;
		willPrint = debugLevel > currentLevel;
		println("Debug restarted.");
	}

	public debugPrintout() {
		this.fPrefix = "debug";
	}

	public debugPrintout(String fp) {
		this.fPrefix = fp;
	}
	
	public int getCurrentLevel(){
		return currentLevel;
	}
	
	public void setCurrentLevel(int level){
		currentLevel = level;
		willPrint = debugLevel > currentLevel;
	}

	public int beginGroup(){
		print("<BR><TABLE BORDER=1  BGCOLOR=\"#F0F0D0\" WIDTH=100%><TR><TD>");
		return 0;
	}

	public void endGroup(int groupID){
		print("</TABLE><BR>");
	}

	/**
	 * Walks the current call stack from index 1, skipping this method's own frame, for at most 19
	 * frames, and drops frames whose class name contains Tracer or debugPrint so the logger's own
	 * calls are hidden; each kept frame adds its line, method, class and file.
	 */
	static public String getHTMLStackTrace() {
		Throwable tt = new Throwable();
		tt.fillInStackTrace();
		String ret = "<TABLE>";
		StackTraceElement[] ttst = tt.getStackTrace();
		for (int i = 1; i < 20 && i < ttst.length; i++) {
			String n = ttst[i].getClassName();
			if (!n.equalsIgnoreCase("beldetia.marvin.modules.Clean3D$debugPrintout")
					&& n.indexOf("Tracer")<0
					&& n.indexOf("debugPrint")<0) {
				ret += "<TR><TD><TT><B>"
						+ ttst[i].getLineNumber()
						+ "</B></TD><TD><TT>"
						+ ttst[i].getMethodName()
						+ "</TT></TD></TR>"
						+ "<TD></TD><TD><TT>"
						+ ttst[i].getClassName()
						+ "</TT></TD></TR>"
						+ "<TD></TD><TD><TT>"

						+ ttst[i].getFileName() + "</TT></TD></TR>";
			}
		}

		ret += "</TABLE>";
		return ret;
	}

	/**
	 * Closes the previous writer if init is repeated, then opens DEBUG/htmls/<fPrefix>.html and
	 * resets currentLevel to 0.
	 */
	public void init() {
		if (out != null)
			out.close();
		out = new debugPrintHTML("DEBUG" + File.separator + "htmls"
				+ File.separator + fPrefix + ".html");
		currentLevel = 0;
		willPrint = debugLevel > currentLevel;
		out.println("LEVEL: " + myLevel);
		open_invocation_stacktrace = getHTMLStackTrace();
	}

	/**
	 * Closes the child first so its frameset is written, then adds a link to the child's frame
	 * page, targeted at frame<myLevel+1>; when errors reached the child, the link sits in a red
	 * box with the count and first message. A non-null s replaces the link label.
	 */
	private void closeChild(String s) {
		willPrint = debugLevel > currentLevel;
		if (s != null)
			childName = s;
		if( child != null ){
			child.close();
			child = null;
			if(reportedErrors>0) {
				out.print("<TABLE WIDTH=\"100%\" CELLSPACING=0 CELLPADDING=0><TR><TD bgcolor=\"#ff6666\">");
				out.printLink(childURL, childTarget, childName);
				out.print("</TD></TR><TR><TD bgcolor=\"#ff6666\">");
				out.print("<B>" + reportedErrors + " ERROR(s).<B> first:<BR>");
				out.print(firstErrorMessage);
				out.println("</TD></TR></TABLE>");
			}
			else out.printLink(childURL, childTarget, childName);
		}
	}

	public boolean getWillPrint(){
		return willPrint;
	}
	/**
	 * Trace with root debugLevel 3: incLevel("A") makes currentLevel 1 and opens child debug_0;
	 * incLevel("B") makes it 2 and forwards, so debug_0 opens debug_0_0; incLevel("C") reaches 3,
	 * opens nothing and underlines "C" in the root page.
	 */
	public void incLevel(String s) {
		currentLevel++;
		willPrint = debugLevel > currentLevel;
		if (debugLevel > currentLevel) {
			if( child != null )
				child.incLevel(s);
			else {
				String fnp = fPrefix + "_" + nextChildNo;
				childName = s;
				childURL = "../frames/" + fnp + "_frame.html";
				childTarget = "frame" + (myLevel + 1);
				reportedErrors = 0;
				if (echo)
					System.err.println(debugTab + s);
				child = new debugPrintout(fnp);
				child.setEcho(echo);
				child.setDebugTab(debugTab + "  ");
				child.setMyLevel(myLevel + 1);
				child.init();
				child.println("<CENTER><B>" + s + "</CENTER></B>");
				// Level settings are applied after init, so the child's willPrint is recomputed
				// with the inherited debugLevel.
				child.setDebugLevel(debugLevel);
				child.setCurrentLevel(0);
				nextChildNo++;
				wasChild = true;
			}
		}
		// When the level equals debugLevel exactly, no page is opened and the label is written
		// into this logger's own page instead.
		if (debugLevel == currentLevel && out!=null)
			out.println("<U>" + s + "</U>");
	}

	public boolean decLevel(){return decLevel(null);}
	/**
	 * Returns true only when this logger itself closed as a non-root leaf, which tells the parent
	 * to run closeChild and write the link. The root refuses with an error message, and otherwise
	 * currentLevel is decremented but kept at or above 0.
	 */
	public boolean decLevel(String s) {
		willPrint = debugLevel > currentLevel;
		if (debugLevel > currentLevel) {
			if( child != null ){
				if(child.decLevel(s)) closeChild(s);
			}
			else{
				if (myLevel != 0){
					if(s!=null)
						println("<B>Overriden label: "+s+"</B>");
					println("<BR>\n<BR>\n<HR>\nLEVEL OPEN INVOCATION:");
					println(open_invocation_stacktrace);
					println("LEVEL CLOSE INVOCATION:");
					println(getHTMLStackTrace());
					close();
					return true;
				}else{
					println("ERROR! Tried to close top level!");
					println(getHTMLStackTrace());
				}
			}
		}
		if (currentLevel > 0)
			currentLevel--;
		return false;
	}

	/**
	 * Closing any open child first ensures its link is written before out closes; the frame page
	 * then goes to DEBUG/frames/<fPrefix>_frame.html.
	 */
	public void close() {
		willPrint = debugLevel > currentLevel;
		if(child != null) closeChild(null);
		if( out != null ){
			out.close();
			PrintWriter outS;
			FileWriter f = null;
			try {
				f = new FileWriter("DEBUG" + File.separator
						+ "frames" + File.separator + fPrefix + "_frame.html");
				outS = new PrintWriter(f, true);
			} catch (Exception e) {
				// If the frame file cannot be created, the frameset text goes to System.err
				// instead.
				outS = new PrintWriter(System.err);
				outS.println("ERROR! exception: " + e.getMessage());
			}
			if (wasChild) {
				outS.println("<HTML><HEAD><TITLE>Automatically generated HTML document</TITLE></HEAD>");
				outS.println("<FRAMESET cols= \"200px, *\" >");
				outS.println("<FRAME src=\"../htmls/" + fPrefix
						+ ".html\" name=\"frameTop" + myLevel + "\" >");
				// Empty right-hand frame named frame<myLevel+1>, which the child links written by
				// closeChild target.
				outS.println("<FRAME src=\"\" name=\"frame" + (myLevel + 1)
						+ "\" >");
				outS.println("</FRAMESET>");
				outS.println("<NOFRAMES>");
				outS.println("<P>This frameset document contains:");
				outS.println("</NOFRAMES>");
				outS.println("</FRAMESET>");
				outS.println("</HTML>");
			}else{
				outS.println("<HTML><HEAD><TITLE>Automatically generated HTML document</TITLE></HEAD>");
				outS.println("<FRAMESET cols= \"*\" >");
				outS.println("<FRAME src=\"../htmls/" + fPrefix
						+ ".html\" name=\"frameTop" + myLevel + "\" >");
				outS.println("</FRAMESET>");
				outS.println("<NOFRAMES>");
				outS.println("<P>This frameset document contains:");
				outS.println("</NOFRAMES>");
				outS.println("</FRAMESET>");
				outS.println("</HTML>");
			}
			// Only a file-backed writer is closed; the System.err fallback is just flushed so the
			// shared stream stays open.
			if (f != null)
				outS.close();
			else
				outS.flush();
		}
	}

	/**
	 * Sets the absolute level on this logger and, when it is below debugLevel, either closes the
	 * open child (if this logger's depth equals l) or passes l on down the chain.
	 */
	public void setLevel(int l) {
		currentLevel = l;
		willPrint = debugLevel > currentLevel;
		if (l < debugLevel) {
			if(myLevel == l) {
				if( child != null) closeChild(null);
			} else {
				if (child != null)
					child.setLevel(l);
			}
		}
	}
	
	public void setMyLevel(int l) {
		myLevel = l;
	}

	public void setDebugTab(String s) {
		debugTab = s;
	}
	
	public void setDebugLevel(int l) {
		debugLevel = l;
		willPrint = debugLevel > currentLevel;
	}
	
	public int getDebugLevel() {
		return debugLevel;
	}

	public void setEcho(boolean e) {
		echo = e;
	}
	
	/**
	 * Errors are written only by the innermost logger; each ancestor on the way counts them and
	 * keeps the first message for its red link summary.
	 */
	public void reportError(String s){
		if(child==null){
			if(out != null){
				out.print("<TABLE WIDTH=\"100%\" CELLSPACING=0 CELLPADDING=0><TR><TD bgcolor=\"#ff6666\">");
				out.print("<B>ERROR: "+s+"</B>");
				out.println("</TD></TR></TABLE>");
			}
			if(echo) System.err.println(debugTab+"ERROR: "+s);
		}else{
			reportedErrors ++;
			if(reportedErrors == 1) firstErrorMessage = s;
			child.reportError(s);
		}
	}
	
	/**
	 * Returns the writer of the innermost open logger, or null if that logger has not been
	 * initialised.
	 */
	public PrintWriter getPrintWriter(){
		if(child == null){
			if(out!=null)
				return out.outS;
			else return null;
		}else
			return child.getPrintWriter();
	}

	public void printHR(){
		if (debugLevel > currentLevel) {
			if(child == null ){
				if(out!=null && willPrint)
					out.printHR();
				if (echo)
					System.err
							.println(debugTab
									+ "-----------------------------------------------------------------------------------------");
			} else
				child.printHR();
		}
	}
	

	public void println(String s, boolean putV) {println(s,putV,null);}

	/**
	 * The page is written only when willPrint is set, while the echo to System.err does not depend
	 * on it.
	 */
	public void println(String s, boolean putV, String detail) {
		if (debugLevel > currentLevel) {
			if(child == null ){
				if(out!=null && willPrint)
					out.println(s, putV, detail);
				if (echo)
					System.err.println(debugTab + s + "-"+detail);
			}
			else
				child.println(s, putV, detail);
		}
	}

	public void println(String s) {
		println(s, false);
	}

	public void startPrint(){
		if (debugLevel > currentLevel) {
			if(child == null ){
				if (echo)
					System.err.print(debugTab);
			} else
				child.startPrint();
		}
	}

	public void startPrint(String s){
		if (debugLevel > currentLevel) {
			if(child == null ){
				if (echo)
					System.err.print(debugTab);
			} else
				child.startPrint();
		}
		// Called outside the level check, but print performs its own check and routing.
		print(s);
	}

	public void print(String s) {
		if (debugLevel > currentLevel) {
			if(child == null ){
				if(out!=null && willPrint)
					out.print(s);
				if (echo)
					System.err.print(s);
			} else
				child.print(s);
		}
	}

	public void printBC(String s) {
		print("<CENTER><B>" + s + "</B></CENTER>\n");
	}

	public void printB(String s) {
		print("<B>" + s + "</B><BR>\n");
	}

	public void Tstart(){
		print("<TABLE border=1>");
	}

	public void Tstop(){
		print("</TABLE>");
	}

	public void Trow() {
		print("<TR>");
	}

	//Trow is needed after all row
	//Tprint(r,c,"asdf") -> <TD rowspan=r colspan=c>asdf</TD>
	public void Tprint(int r, int c, boolean bo, boolean ce, String s) {
		print("<TD");
		if (r != 0)
			print(" rowspan=" + r);
		if (c != 0)
			print(" colspan=" + c);
		print(">");
		if (bo)
			print("<b>");
		if (ce)
			print("<center>");
		print(s);
		if (ce)
			print("</center>");
		if (bo)
			print("</b>");
		print("</TD>");
	}

	public void Tprint(int c, String s) {
		Tprint(0, c, false, false, s);
	}

	public void Tprint(String s) {
		Tprint(0, 0, false, false, s);
	}

	public void TprintB(String s) {
		Tprint(0, 0, true, false, s);
	}

	public void TprintC(String s) {
		Tprint(0, 0, false, true, s);
	}

	public void TprintC(int c, String s) {
		Tprint(0, c, false, true, s);
	}

	public void TprintBC(int i) {
		Tprint(0, 0, true, true, Integer.toString(i));
	}
	public void TprintBC(String s) {
		Tprint(0, 0, true, true, s);
	}

	public void TprintBC(int c, String s) {
		Tprint(0, c, true, true, s);
	}

	public void TprintBC(int r, int c, String s) {
		Tprint(r, c, true, true, s);
	}

	public void println() {
		if (debugLevel > currentLevel) {
			if(child == null ){
				if(out!=null && willPrint)
					out.println("");
				if (echo)
					System.err.println();
			} else
				child.println();
		}
	}

	public static String formatNumber(double x) {
		return formatNumber(7, 3, x);
	}

	/**
	 * Trace with l=7, p=3: pattern "00.000", so 3.14159 formats to " 03.142" and the leading zero
	 * becomes a space, giving "  3.142"; -3.5 gives "-03.500", then "- 3.500", and the minus is
	 * moved right to give " -3.500", so both stay 7 wide.
	 */
	public static String formatNumber(int l, int p, double x) {
		if (Double.isNaN(x))
			return " NaN ";
		if (x == Double.POSITIVE_INFINITY)
			return "+INF";
		if (x == Double.NEGATIVE_INFINITY)
			return "-INF";

		int i;
		// One character is left free for the sign or the leading space.
		int sl = l - 1; // sign "-"
		if (l < 4) // "0.0"
			sl = 3;
		char fs[] = new char[sl];
		for (i = 0; i < fs.length; i++)
			fs[i] = '0';
		if (p < 0)
			p = 0;
		// Precision is capped so that at least one integer digit, the point and the sign fit.
		if (p > l - 3)
			p = l - 3;
		if (p != 0)
			fs[fs.length - p - 1] = '.';

		DecimalFormat myFormatter = new DecimalFormat(String.valueOf(fs));
		String out = ((x < 0) ? "" : " ") + myFormatter.format(x);

		char[] outc = out.toCharArray();
		if (outc != null) {
			i = 1;
			// Stops before a zero that precedes the point, so values below 1 keep "0.".
			while (i < (outc.length - 2) && outc[i] == '0'
					&& outc[i + 1] != '.')
				outc[i++] = ' ';
			i = 0;
			while (i < (outc.length - 1) && outc[i] == '-'
					&& outc[i + 1] == ' ') {
				outc[i] = ' ';
				i++;
				outc[i] = '-';
			}
			out = String.valueOf(outc);
		}
		return out;
	}

	/**
	 * Rows may have different lengths; cols is only the widest row and is used just for the table
	 * attribute.
	 */
	public void printMatrix(double[][] mat) {
		if (debugLevel > currentLevel) {
			if(child == null ){
				int i, j;
				int rows = mat.length;
				int cols = 0;
				for (i = 0; i < rows; i++)
					if (cols < mat[i].length)
						cols = mat[i].length;
	
				out.println("<TABLE cols=" + cols + ">");
				for (i = 0; i < rows; i++) {
					out.print("  <TR>");
					for (j = 0; j < mat[i].length; j++) {
						out.print("<TD align=\"right\">" + formatNumber(mat[i][j])
								+ "</TD>");
					}
					out.print("</TR>\n");
				}
				out.println("</TABLE>");
				if (echo)
					for (i = 0; i < rows; i++) {
						System.err.print(debugTab);
						for (j = 0; j < mat[i].length; j++)
							System.err.print(formatNumber(mat[i][j]) + " ");
						System.err.println();
					}
			} else
				child.printMatrix(mat);
		}
	}

	public void printMatrix(int[][] mat) {
		if (debugLevel > currentLevel) {
			if(child == null ){
				int i, j;
				int rows = mat.length;
				int cols = 0;
				for (i = 0; i < rows; i++)
					if (cols < mat[i].length)
						cols = mat[i].length;
	
				if(out!=null){
					out.println("<TABLE cols=" + cols + ">");
					for (i = 0; i < rows; i++) {
						out.print("  <TR>");
						for (j = 0; j < mat[i].length; j++) {
							out.print("<TD align=\"right\">" + mat[i][j] + "</TD>");
						}
						out.print("</TR>\n");
					}
					out.println("</TABLE>");
				}
				if (echo)
					for (i = 0; i < rows; i++) {
						System.err.print(debugTab);
						for (j = 0; j < mat[i].length; j++)
							System.err.print(mat[i][j] + " ");
						System.err.println();
					}
			} else
				child.printMatrix(mat);
		}
	}

	public void printVector(int[] vect) {
		if (debugLevel > currentLevel) {
			if(vect == null){
				println("NULL");
				return;
			}

			// The vector becomes the single row of a one-row matrix.
			int mat[][] = new int[1][0];
			mat[0] = vect;
			printMatrix(mat);
		}
	}

	public void printVector(double[] vect) {
		if (debugLevel > currentLevel) {
			double mat[][] = new double[1][0];
			mat[0] = vect;
			printMatrix(mat);
		}
	}

	public void printCoord(double[][] coord, double[] metric) {
		if (debugLevel > currentLevel) {
			// Metric goes in row 0, row 1 stays an empty spacer row, and coordinate rows start at
			// index 2.
			double[][] mat = new double[coord.length + 2][0];
			mat[0] = metric;
			for (int i = 0; i < coord.length; i++) {
				mat[i + 2] = coord[i];
			}
			printMatrix(mat);
		}
	}

	/**
	 * Row count is limited to the shortest of coord, index and flag; row i prints coord[index[i]]
	 * labelled by index[i] and is skipped when flag[index[i]] is -1. The extra column holds the
	 * label.
	 */
	public void printCoordEnchanced(double[][] coord, double[] metric,
			int[] index, int[] flag) {
		if (debugLevel > currentLevel) {
			if(child == null ){
				int i, j;
				int rows = coord.length;
				if (rows > index.length)
					rows = index.length;
				if (rows > flag.length)
					rows = flag.length;
				int cols = 0;
				if (metric.length > cols)
					cols = metric.length;
				for (i = 0; i < rows; i++)
					if (cols < coord[i].length)
						cols = coord[i].length;
				if(out!=null){
					out.print("<TABLE cols=" + (cols + 1) + ">");
					out.print("  <TR><TD></TD>");
					for (j = 0; j < metric.length; j++) {
						out.print("<TD align=\"right\">" + formatNumber(metric[j])
								+ "</TD>");
					}
					out.print("</TR>\n");
					out.print("  <TR><TD colspan=" + (cols + 1) + ">&nbsp;</TD></TR>\n");
					for (i = 0; i < rows; i++) {
						if (flag[index[i]] != -1) {
							out.print("  <TR>");
							out.print("<TD align=\"right\">" + index[i] + ":</TD>");
							for (j = 0; j < coord[index[i]].length; j++) {
								out.print("<TD align=\"right\">"
										+ formatNumber(coord[index[i]][j])
										+ "</TD>");
							}
							out.print("</TR>\n");
						}
					}
					out.println("</TABLE>");
				}
				if (echo) {
					for (j = 0; j < metric.length; j++)
						System.err.print(formatNumber(metric[j]) + " ");
					System.err.println();
					System.err.println();
					for (i = 0; i < rows; i++) {
						if (flag[index[i]] != -1) {
							System.err.print(debugTab + index[i] + ": ");
							for (j = 0; j < coord[index[i]].length; j++)
								System.err.print(formatNumber(coord[index[i]][j])
										+ " ");
							System.err.println();
						}
					}
				}
			} else
				child.printCoordEnchanced(coord, metric, index, flag);
		}
	}
	public void setBackCheckLevel(int level) {
		backCheckLevel = level;
	}
	public int getBackCheckLevel(){
		return backCheckLevel;
	}
	/**
	 * With backCheckLevel 2, doCheck(2) is true and doCheck(3) is false.
	 */
	public boolean doCheck(int level){
		return level <= backCheckLevel;
	}
}
