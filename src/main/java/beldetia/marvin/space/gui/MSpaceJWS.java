/*
 * Runs the viewer in a Java Web Start frame, using the static command-line settings inherited from
 * MSpace. It shows a fixed 800x750 window first, then creates the viewer, sizes its canvas and
 * adds the panels and bars. It loads the arguments and optionally starts the animation, idle
 * rotation or log replay.
 */
package beldetia.marvin.space.gui;

import beldetia.marvin.space.MSpaceEasy;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/*
 * MSpace variant for Java Web Start
 */
public class MSpaceJWS extends MSpace  {


		/**
		 * Constructor
		 *
		 */

		public MSpaceJWS() {
			MSpaceEasy.setIconImage(this);
			setTitle("MarvinSpace "+version);
			setSize(800, 750);
			setLocationRelativeTo(null);
			setVisible(true);
			
			try{
				// The three-argument viewer constructor is used, with the verbose setting applied
				// on the next line.
				mspace = new MSpaceEasy(rowCount, colCount, false);
			}catch (Exception e){
				e.printStackTrace();
			}  
			mspace.setVerbose(verbose);
			mspace.setSize(600,600);
			mspace.addSelectionPanelAndProgressBar(this);
			mspace.addMenuBar(this);
			mspace.addToolBar(this);
			mspace.addPopupMenu();

			pack();
			

			try {
				mspace.processArguments(maxMolCount, infileName, moleculesFromStIn, readStdin, multicell, singleCell, sceneProperties, displayQuality);
			}catch (Exception e) {
				e.printStackTrace();
				
			}
			// Unlike the desktop frame, this variant acts on the -a flag.
			if (animation){
			  mspace.getEventHandler().startAnimation();
			}
			if(idleRotation){
			  mspace.getEventHandler().idleRotation(true);
			}
			if (processLogFile)
			  mspace.getEventHandler().processLog(logIs,processLogFileRepeat);

			addWindowListener(new WindowAdapter(){
				public void windowClosing(WindowEvent evt) {
					// Closing only disposes the frame.
					dispose();
				}
			});
		}
		
}
