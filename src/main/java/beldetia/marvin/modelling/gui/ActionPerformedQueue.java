/*
 * Drains the player's shared queue of ActionEvents and dispatches each one by its action command
 * string. Each command changes the player's state (current molecule, coordinates, iterators, pause
 * flags, settings panels) and then refreshes its view. run() holds the player's action lock for
 * the whole loop, so a second run that starts meanwhile returns at once. The loop polls the queue
 * every 10 ms while it is empty and leaves when the player is flagged cancelled.
 */
package beldetia.marvin.modelling.gui;

import beldetia.marvin.common.UserSettings;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractButton;

class ActionPerformedQueue implements Runnable {

	/**
	 * Player whose queue, flags and fields this runnable reads and writes; it holds all state
	 * shared with other threads.
	 */
	private final MViewPlayer viewPlayer;

	protected ActionPerformedQueue(MViewPlayer viewPlayer) {
		super();
		this.viewPlayer = viewPlayer;
	}

	public void run() {
		
		if (viewPlayer.isActionLocked() || viewPlayer.isCancelled())
			return;
		
		/*
		 * Actions stay locked while queued events are processed, until the player is cancelled.
		 */
		viewPlayer.setActionLocked(true);
		try {
		
		String cmd = null;
		ActionEvent ev = null;
		boolean emptyqueue = false;
		
		synchronized (viewPlayer.actionQueue) {
			emptyqueue = viewPlayer.actionQueue.isEmpty();
        }
		for (;;) {
			// The queue is read under its own lock because other threads append events to it.
			synchronized (viewPlayer.actionQueue) {
				emptyqueue = viewPlayer.actionQueue.isEmpty();
            }
			// Sleeping 10 ms keeps an empty queue from spinning the CPU; an interrupt counts as
			// cancellation, so the check below breaks.
			if (emptyqueue) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
					viewPlayer.setCancelled(true);
				}
			}
			// Cancellation wins even with events pending; empty and not cancelled means poll
			// again; otherwise exactly one event is taken.
			if (!emptyqueue || viewPlayer.isCancelled()) {
				if (viewPlayer.isCancelled()) {
					break;
				}
			} else
				continue;
			
			// Events are handled oldest first; the cast relies on only ActionEvents being queued.
			ev = (ActionEvent)viewPlayer.actionQueue.remove(0);
			cmd = ev.getActionCommand();
			// Visibility of both panels and the window bounds are written under the settings lock
			// and saved before the window closes.
			if ( cmd.equals("exit") ) {
			    System.err.println("Saving user settings...");
			    synchronized (viewPlayer.viewPlayerSettings) {
				viewPlayer.viewPlayerSettings.put("viewPlayerShowSettings", 
							   Boolean.toString(viewPlayer.settings.isVisible()));
				viewPlayer.settings.exit();
				if ( viewPlayer.streamIterator != null ) {
				viewPlayer.viewPlayerSettings.put("viewPlayerShowStreamSettings", 
							   Boolean.toString(viewPlayer.streamIterator.isVisible()));
				viewPlayer.streamIterator.exit();
				// Nulling the stream iterator makes later commands skip all of their stream
				// branches.
				viewPlayer.streamIterator = null;
				}
				viewPlayer.settings = null;
				Rectangle b = viewPlayer.getBounds();
				viewPlayer.viewPlayerSettings.put("viewPlayerWindowX",Integer.toString(b.x));
				viewPlayer.viewPlayerSettings.put("viewPlayerWindowY",Integer.toString(b.y));
				viewPlayer.viewPlayerSettings.put("viewPlayerWindowWidth",Integer.toString(b.width));
				viewPlayer.viewPlayerSettings.put("viewPlayerWindowHeight",Integer.toString(b.height));
				try {
				    viewPlayer.viewPlayerSettings.save("Settings by MViewPlayer");
				} catch (IOException ioe) {ioe.printStackTrace();}
			    }
			    viewPlayer.windowClosing(null);
			    
			} else if ( cmd.equals("open") ) {
			    
			    viewPlayer.viewPane.showFileOpenDialog();
			    
			} else if ( cmd.equals("file") ) {
				
				File f = viewPlayer.viewPane.getFile();				
				
				// The directory is stored in the user settings even when no file was chosen.
				viewPlayer.workingDirectory = viewPlayer.viewPane.getDirectory();
				UserSettings uS = viewPlayer.viewPane.getUserSettings();
				uS.setViewLoadWorkingDir(viewPlayer.workingDirectory.getAbsolutePath());
				viewPlayer.viewPane.setUserSettings(uS);
				
				if ( f != null ) {
					// The first file creates a cyclic loader registered at index 0 of the source
					// lists and starts showing its first molecule; later files only join
					// fileNames.
					if ( viewPlayer.molIterator == null  ) {
						viewPlayer.setPause(true);
						String[] fileNameList = {f.getAbsolutePath()};
						MoleculeLoader mL = new MoleculeLoader(viewPlayer,fileNameList);
						mL.setCyclicMode(true);
						viewPlayer.molIterator = mL;
						viewPlayer.sourceIteratorVector.insertElementAt(null,0); // 0 = File !!!
						String loaderName = "File";
						viewPlayer.sourceIteratorNames.insertElementAt(loaderName,0); // -""-
						viewPlayer.settings.sourceSelectionChanged();
						
						synchronized (viewPlayer.molIterator) {
							if ( viewPlayer.molIterator.hasNext() ) {
								new Thread(viewPlayer.new SetMoleculeThred((Molecule)viewPlayer.molIterator.next())).start();
							}
						}
						
					} else {
						synchronized (viewPlayer.fileNames) {
							viewPlayer.fileNames.addElement(f.getAbsolutePath());
						}
					}
				}
	
			} else if ( cmd.equals("newMol") ) {
				
				viewPlayer.viewPane.setM(0,viewPlayer.newMol);
				MDocument mD = viewPlayer.viewPane.getDocuments()[0];
				viewPlayer.m = mD.getAllMolecules()[0];
				// Sized atomCount by 3 so "redraw" can index one xyz row per atom.
				viewPlayer.coordinates = new double[viewPlayer.m.getAtomCount()][3];
		
				// Stream label beats labelString, which beats the counter: counter 5, no
				// labelString, no stream gives "5".
				String labelString = Integer.toString(viewPlayer.counter);
				if ( viewPlayer.labelString != null )
					labelString = viewPlayer.labelString;
				if ( viewPlayer.streamIterator != null )
					labelString = viewPlayer.streamIterator.getLabel();
				viewPlayer.viewPane.setL(0,labelString);
				
				viewPlayer.mP.repaintMolComponent(0);
		
			} else if ( cmd.equals("redraw") ) {
		
				MolAtom aT;
				// Copies row j of coordinates into atom j, which needs at least atomCount rows, as
				// "newMol" allocates.
				for ( int j=0; j<viewPlayer.m.getAtomCount(); j++ ) {
					aT = viewPlayer.m.getAtom(j);
					aT.setXYZ(viewPlayer.coordinates[j][0],
							viewPlayer.coordinates[j][1],
							viewPlayer.coordinates[j][2]);
				}
		
				String labelString = Integer.toString(viewPlayer.counter);
				if ( viewPlayer.labelString != null )
					labelString = viewPlayer.labelString;
				if ( viewPlayer.streamIterator != null )
					labelString = viewPlayer.streamIterator.getLabel();
				viewPlayer.viewPane.setL(0,labelString);
				
				viewPlayer.mP.repaintMolComponent(0);
		
			} else if ( cmd.equals("Next") ) {
				// Ignored while already waiting; when not in autoplay it pauses and resets the
				// button to Play; with no molecule iterator it only flags the wait.
				if ( !viewPlayer.isWaitingForNextMolecule() ) {
					if ( !viewPlayer.isAutoPlay() ) {
						viewPlayer.setPause(true);
						viewPlayer.fpsDelay();
						AbstractButton button = viewPlayer.viewPane.getVisibleButtonB(1);
						button.setText("Play");
					}				
					if ( viewPlayer.streamIterator != null ) {
						synchronized (viewPlayer.streamIterator) {
							viewPlayer.streamIterator.remove();
						}
					}
					if ( viewPlayer.molIterator != null ) {
						new Thread(viewPlayer.new SetMoleculeThred()).start();
					} else {
						viewPlayer.setWaitingForNextMolecule(true);
					}
				}
				
			} else if ( cmd.equals("Play") ) {
				AbstractButton button = (AbstractButton)ev.getSource();
				// The button shows the opposite command, so its next click sends the other one.
				button.setText("Pause");
				viewPlayer.setPause(false);
			} else if ( cmd.equals("Pause") ) {
				AbstractButton button = (AbstractButton)ev.getSource();
				button.setText("Play");
				viewPlayer.setPause(true);
			} else if ( cmd.equals("Step") ) {
				viewPlayer.setOneStepAllowed(true);
				AbstractButton button = viewPlayer.viewPane.getVisibleButtonB(1);
				button.setText("Play");
			} else if ( cmd.equals("Settings") ) {
				// Both are counted visible only if both are shown: settings shown, stream hidden
				// gives false, so both become shown.
				boolean visible = viewPlayer.settings.isVisible();
				if ( viewPlayer.streamIterator != null ) {
					visible &= viewPlayer.streamIterator.isVisible();
					viewPlayer.streamIterator.setVisible(!visible);
				}
				viewPlayer.settings.setVisible(!visible);
			} else if ( cmd.equals("label") ) {
				String labelString = Integer.toString(viewPlayer.counter);
				if ( viewPlayer.streamIterator != null )
					labelString = viewPlayer.streamIterator.getLabel();
				// Here labelString overrides the stream label, the reverse of the order used for
				// "newMol" and "redraw".
				if ( viewPlayer.labelString != null )
					labelString = viewPlayer.labelString;
				viewPlayer.viewPane.setL(0,labelString);
			} else {
				// An unrecognized command pauses the player and closes the window.
				viewPlayer.setPause(true);
				viewPlayer.windowClosing(null);
				System.err.println("Unknown action: " + cmd);
			}
			viewPlayer.viewPane.validate();
			// Checked after each command, so cancellation set while handling it stops the loop
			// before the next event.
			if (viewPlayer.isCancelled()) {
				break;
			}
		}
		} finally {
			// Released in finally, so a later run can still start when a command throws.
			viewPlayer.setActionLocked(false);
		}
	}
}
