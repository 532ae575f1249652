/*
 * Starts the desktop MarvinSpace viewer: main parses the command line into static settings, sets
 * the look and feel, and then builds the frame, whose constructor reads those settings. The
 * constructor sizes the window, creates the MSpaceEasy viewer, adds its panels, menu bar, tool bar
 * and popup menu, and shows the frame. Only then does it hand files, molecule strings and scene
 * properties to the viewer and start idle rotation or log replay. The static fields act as the
 * shared state between parsing and construction, so processCmdLine must run before any MSpace is
 * created.
 */
package beldetia.marvin.space.gui;

import beldetia.marvin.VersionInfo;
import beldetia.marvin.io.formats.pdb.PDBResidues;
import beldetia.marvin.space.MSpaceEasy;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.ParentPanelIface;
import beldetia.util.ArgumentException;
import beldetia.util.CLQ;
import beldetia.util.FindCodeBase;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.UIManager;

/**
 * GUI implementation for MSpaceEasy
 */




public class MSpace extends JFrame implements ParentPanelIface  {

	/**
	 * Version of the program
	 */
	public static final String version = VersionInfo.MARVIN_VERSION;

	/**
	 * Name of the program
	 */
	public static final String programName = "MarvinSpace";

	/**
	 * MSpaceEasy instance
	 */	  
	protected MSpaceEasy mspace;

	/**
	 * Starts the GUI
	 * @param args
	 */
	public static void main(String[] args) {
		// The arguments must be parsed before the constructor runs, because the constructor only
		// reads the static fields that processCmdLine fills.
		cmdLine = new CLQ(args, null);
		processCmdLine();

		// Set before the viewer exists, so that anything created afterwards sees the property.
		if (verbose)
		  System.setProperty("jogl.verbose","true");
		
		PDBResidues.readPartialCharges();
		
        // If the Plastic look and feel cannot be installed, the system look and feel is used only
        // when it is the Windows one; on any other platform, or if installing it fails, Swing
        // keeps its default.
        if (!Environment.installPlasticLookAndFeel(true)) {
            // try system look and feel on Windows
            if (UIManager
                    .getSystemLookAndFeelClassName()
                    .equals(
                            "com.sun.java.swing.plaf.windows.WindowsLookAndFeel")) {
                try {
                    UIManager.setLookAndFeel(UIManager
                            .getSystemLookAndFeelClassName());
                } catch (Exception e) {
                    // fallback to default java look and feel
                }
            }
        }

		// The frame shows itself from its constructor, so no reference to it is kept.
		new MSpace();
	}
	
	// parameter variables
	protected static CLQ cmdLine=null; 
	/**
	 * Set by -a; only MSpaceJWS acts on it, by starting the animation.
	 */
	protected static boolean animation = false;
	/**
	 * Set by -i; after the arguments are processed it turns on the event handler's idle rotation.
	 */
	protected static boolean idleRotation = false;
	protected static final String HELP_MESSAGE = "MarvinSpace 3D Molecular Structure Viewer, (C) Sample Vendor Co., 2007-2008\n"+
	"Usage: mspace [options] [files...] [smiles...]\n"+
	"Options:\n"+
	"  -h, --help                   this help message\n"+
	"  -v, --verbose                verbose mode\n"+
	"  -r, --rows <rowcount>        number of rows in multiple cell display\n"+
	"  -c, --columns <colcount>     number of columns in multiple cell display\n"+
	"  -n, --nMols <molcount>       maximum number of molecules to display (default: 1000)\n"+
	"  -q, --quality ( L[ow], M[ed], H[igh] )\n"+
	"                       display quality (default: Med)\n"+
	"  -                            read stuctures from standard input\n";
	/**
	 * Upper bounds applied in processCmdLine; for example, -c 8 becomes 5 columns.
	 */
	protected static final int MAX_COLUMN_COUNT = 5;
	protected static final int MAX_ROW_COUNT = 4;
	protected static final int MAX_MOL_COUNT = 1000;

	static boolean verbose = false;
	static boolean skipinstall = false;


	protected static int rowCount=1;
	protected static int colCount=1;
	protected static boolean multicell=false;
	protected static boolean singleCell=false;
	/**
	 * Replaced in processCmdLine by the -n value, or by 1000 when -n is absent, and then capped to
	 * the grid size when -r or -c is given.
	 */
	protected static int maxMolCount = 1;

	/**
	 * Holds one of "Low", "Medium" or "High", chosen by -q.
	 */
	protected static String displayQuality="Medium";
	
	/**
	 * Filled from -p key/value pairs and passed whole to processArguments.
	 */
	protected static Properties sceneProperties = new Properties();

	protected static boolean readStdin = false;
	/**
	 * Arguments that name an existing file or a URL; every other leftover argument goes to
	 * moleculesFromStIn as a molecule string.
	 */
	protected static ArrayList infileName = new ArrayList();
	protected static ArrayList moleculesFromStIn = new ArrayList();


	/**
	 * processLogFile becomes true only when logIs was opened; processLogFileRepeat is set by the
	 * -lr form.
	 */
	protected static boolean processLogFile = false;
	protected static boolean processLogFileRepeat = false;
	protected static InputStream logIs = null;
	
	/**
	 * Constructor
	 *
	 */

	public MSpace() {
		MSpaceEasy.setIconImage(this);
		setTitle("MarvinSpace "+version);
		// The window takes 75% of each screen dimension; for example, a 1920x1080 screen gives a
		// 1440x810 frame, centred by the next lines.
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		screenSize.setSize(0.75*screenSize.width, 0.75*screenSize.height);
		setSize(screenSize);
		setLocationRelativeTo(null);
		
		try{
			// The installer flag is inverted, so -s skips the install step.
			mspace = new MSpaceEasy(rowCount, colCount, !skipinstall, verbose, null);
		}catch (Exception e){
			// If the viewer cannot be created, the error is printed and the frame stays
			// untitled-in-content and hidden, since setVisible is never reached.
			e.printStackTrace();
			return;
		}  
		mspace.addSelectionPanelAndProgressBar(this);
		mspace.addMenuBar(this);
		mspace.addToolBar(this);
		mspace.addPopupMenu();

		// pack resizes the frame to its preferred size, so the 75% size is applied again
		// afterwards.
		pack();
		setSize(screenSize);
		setVisible(true);

		

		try {
			// Runs after the frame is visible, so loading happens in a shown window; a failure is
			// printed and startup continues with whatever was loaded.
			mspace.processArguments(maxMolCount, infileName, moleculesFromStIn, readStdin, multicell, singleCell, sceneProperties, displayQuality);
		}catch (Exception e) {
			e.printStackTrace();
		}
		if(idleRotation){
		  mspace.getEventHandler().idleRotation(true);
		}
		// Replays the log stream opened in processCmdLine, repeating it when -lr was used.
		if (processLogFile)
		  mspace.getEventHandler().processLog(logIs,processLogFileRepeat);
		
		// Closing hides and disposes this frame; the listener does not call System.exit.
		addWindowListener(new WindowAdapter(){
			public void windowClosing(WindowEvent evt) {
				setVisible(false);
				dispose();
			}
		});
	}



	/**
	 * Reads every option into the static fields. The trailing count in each lookup is 1 for plain
	 * flags, 2 for options that take one value and 3 for -p, which is read as two strings.
	 * Leftover arguments are collected last.
	 */
	protected static void processCmdLine() {
		try {
			// -h prints the usage text and exits with status -1 before anything else is parsed.
			if (cmdLine.lookup("-h", "--help", "", 1, false, false) != null) {
				System.out.println(HELP_MESSAGE);
				System.exit(-1);
			}

			verbose = cmdLine.lookup("-v", "--verbose", "", 1, false, false)!=null;
			// Only ever switches the flag on; once set it is not cleared.
			if (!skipinstall)
				skipinstall = cmdLine.lookup("-s", "--skipinstall", "", 1, false, false)!=null;
			animation = cmdLine.lookup("-a", "--animate", "", 1, false, false)!=null;
			idleRotation = cmdLine.lookup("-i", "--idleRotation", "", 1, false, false)!=null;
			// -lr is tried before -l, and both share the --log long form; finding -lr also marks
			// the log for repeated replay.
			CLQ.Parameter lParam = cmdLine.lookup("-lr", "--log", "", 2, false, false);
			if (lParam==null){
				lParam = cmdLine.lookup("-l", "--log", "", 2, false, false);
			}else {
				processLogFileRepeat = true;
			}
			if (lParam != null){
				String logFileName = lParam.getString();
				// A URL is opened through a URLConnection; otherwise the name is tried as a path
				// and, if missing, under the code base directory, so "demo.log" absent from the
				// working directory becomes codeBaseDir/demo.log.
				if (MSpaceEasy.isURL(logFileName)){
					try{
						URL url = new URL(logFileName);
						URLConnection conn = url.openConnection();
						logIs = conn.getInputStream();
					}catch (Exception e) {
						e.printStackTrace();
					}
				}else {
					File logFile = new File(logFileName);
					if (!logFile.exists()){
						logFile = new File(FindCodeBase.getCodeBaseDir()+File.separator+logFileName);
					}
					try{
						logIs = new FileInputStream(logFile);
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Open failures are only printed above, so this check is the single place that
				// decides whether a log is replayed.
				processLogFile = (logIs != null);
				if (!processLogFile){
					System.out.println("Invalid Log Param: "+logFileName);
				}else {
					System.out.println("Log Param Found: "+logFileName);
				}
			}


			CLQ.Parameter cParam = cmdLine.lookup("-c", "--columns", "", 2, false, false);
			colCount = (cParam!=null)?cParam.getInt():1;
			if (colCount > MAX_COLUMN_COUNT) colCount = MAX_COLUMN_COUNT;

			CLQ.Parameter rParam = cmdLine.lookup("-r", "--rows", "", 2, false, false);
			rowCount = (rParam!=null)?rParam.getInt():1;
			if (rowCount > MAX_ROW_COUNT) rowCount = MAX_ROW_COUNT;

			CLQ.Parameter nParam = cmdLine.lookup("-n", "--nMols", "", 2, false, false);
			maxMolCount = (nParam!=null)?nParam.getInt():1000;
			if (maxMolCount > MAX_MOL_COUNT) maxMolCount = MAX_MOL_COUNT;

			multicell = cmdLine.lookup("--multiCell", "", 1, false, false)!=null;
			singleCell = cmdLine.lookup("--singleCell", "", 1, false, false)!=null;

			// Giving rows or columns forces multi-cell mode and limits molecules to the grid size;
			// for example, -r 2 -c 3 lowers the default 1000 to 6, and -c 3 alone gives 1*3 = 3.
			if (rParam != null || cParam != null) {
				multicell = true;
				if (maxMolCount > rowCount*colCount) {
					maxMolCount = rowCount*colCount;
				}
			}


			CLQ.Parameter qParam = cmdLine.lookup("-q", "--quality", "", 2, false, false);
			if (qParam!=null){
				String q = qParam.getString();
				// Matching ignores case and accepts full or one-letter names; an unknown value
				// prints a warning and keeps "Medium".
				if (q.equalsIgnoreCase("low") || q.equalsIgnoreCase("l")){
					displayQuality = "Low";
				}else if (q.equalsIgnoreCase("med") || q.equalsIgnoreCase("m")){
					displayQuality = "Medium";
				}else if (q.equalsIgnoreCase("high") || q.equalsIgnoreCase("h")){
					displayQuality = "High";
				}else {
					System.err.println("Invalid display quality: "+q+", using default value.");
				}
			}


			CLQ.Parameter pParam = cmdLine.lookup("-p", "", 3, false, false);
			// The loop ends only when lookup returns null, so it depends on each -p occurrence
			// being returned once; a repeated key keeps its last value.
			while (pParam != null) {
				sceneProperties.setProperty(pParam.getString(0), pParam.getString(1));
				pParam = cmdLine.lookup("-p", "", 3, false, false);
			}

			// A lone "-" requests reading structures from standard input.
			readStdin = cmdLine.lookup("-", "", 1, false, false)!=null;
			//files:
			for(String unused = cmdLine.notUsed();unused!=null;unused = cmdLine.notUsed()) {
				File f = new File(unused);
				// An argument that is neither an existing path nor a URL, such as "CCO", is taken
				// as a molecule string.
				if (!f.exists() && !MSpaceEasy.isURL(unused)){
					moleculesFromStIn.add(unused);
				}else {
					infileName.add(unused);
				}
			}
		}catch (ArgumentException e) {
			// An ArgumentException stops parsing at that point, so later options keep their
			// defaults.
			e.printStackTrace();
		}
	}

    /**
     * ParentPanelIface callbacks: the viewer opens, hides and disposes its auxiliary windows
     * through these.
     */
    public void showWindow(java.awt.Window f) {
    	f.setVisible(true);
	}

	public void hideWindow(java.awt.Window f) {
	    f.setVisible(false);
	}

	public void unregWindow(java.awt.Window f) {
	    f.dispose();
	}
	
	
	  /**
	   * Supplies the name and version shown by the viewer.
	   */
	  public String getProgName(){ return programName; }
	  public String getVersion(){ return version; }


};
