/*
 * Runs the MSpaceEasy viewer as an applet, configured entirely from applet parameters read in
 * init. init sizes the grid, creates the viewer with the code base, adds the requested panels, and
 * loads molecules from "molecule", "molecules" and the numbered "cellN" parameters. It then either
 * schedules a log replay or resets the view. The public methods let page scripts add or replace
 * molecules, load PDB entries, map property files onto surfaces and create slab components.
 * Relative file names are resolved against the applet code base first, and loaded molecules are
 * kept in a shared list that the set methods clear.
 */
package beldetia.marvin.space.gui;

import beldetia.marvin.space.MSpaceEasy;
import beldetia.marvin.space.MolecularSurfaceComponent;
import beldetia.marvin.space.SlabComponent;
import beldetia.marvin.util.ParentPanelIface;
import beldetia.util.StringUtil;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JApplet;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Applet implementation for MSpaceEasy
 * Can be configured with the following parameters:
 * rowCount: number of rows(1 if not specified)
 * columnCount: number of columns(1 if not specified)
 * molecule: molecule to show
 * molecules: molecules to show
 * molSeparator: used to split the "molecules" attribute into molecule strings(space if not specified) 
 * selectionpanel: set it to "false" to display the canvas only
 * menubar: set it to "true" to display menubar
 * toolbar: set it to "true" to display toolbar
 * popupmenu: set it to "true" to display popupmenu on right click
 * cellN: molecule in N-th cell, N must start with 0, end when missing
 * log: log url (if present, it is processed instead of resetting the view)
 * verbose: set it to "true" for verbose mode
 *
 */

public class MSpaceApplet extends JApplet implements ParentPanelIface {

	/**
	 * Created in init; the add, set and processLog methods do nothing while it is null.
	 */
	MSpaceEasy mspace;
	MolecularSurfaceComponent msc = null;

	/**
	 * Accumulates what the viewer returns for each loaded molecule; setMolecule and
	 * setMoleculeString clear it first.
	 */
	ArrayList molecules  = new ArrayList();
	
	public MSpaceApplet() {
		try {
			// An applet sandbox may forbid setting system properties, so the SecurityException is
			// caught and construction continues.
			System.setProperty("jogl.verbose","true");
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}

	public synchronized void init() {

		try {
			String rc = getParameter("rowCount");
			String cc = getParameter("columnCount");
			// A non-numeric value makes parseInt throw, which the outer catch reports, abandoning
			// the rest of init.
			int rowCount = (rc==null) ? 1 : Integer.parseInt(rc);
			int columnCount = (cc==null) ? 1 : Integer.parseInt(cc);
			String v = getParameter("verbose");
			boolean verbose = (v != null && v.equals("true"));
			//create MSpaceEasy
			
			try{
		      mspace = new MSpaceEasy(rowCount, columnCount, true, verbose, getCodeBase());
            }catch(UnsatisfiedLinkError ule){
              // The native-library case is detected from the error message; any other
              // UnsatisfiedLinkError is swallowed without a dialog.
              if(ule.getMessage().lastIndexOf("already loaded")>0){
                 JOptionPane.showMessageDialog(this, "Native libraries are already loaded by another applet. You need to restart your browser before starting MarvinSpace applet");
              }
            }
            
			// With selectionpanel=false only the canvas goes into the content pane; any other
			// value, or none, adds the selection panel and progress bar.
			if (getParameter("selectionpanel")!=null && 
					getParameter("selectionpanel").equals("false")){
				mspace.addCanvas(getContentPane());
			}else {
				mspace.addSelectionPanelAndProgressBar(this);
			}
			if (getParameter("menubar")!=null && getParameter("menubar").equals("true")){
          		 mspace.addMenuBar(this);
            }
            if (getParameter("toolbar")!=null && getParameter("toolbar").equals("true")){
          		 mspace.addToolBar(this);
            }
            if (getParameter("popupmenu")!=null && getParameter("popupmenu").equals("true")){
          		 mspace.addPopupMenu();
            }
            
            setVisible(true);

			String mol = getParameter("molecule");
			if (mol != null) {
				addMolecule(mol);
			}
			String mols = getParameter("molecules");
			if (mols != null) {
				String molSeparator = getParameter("molSeparator");
				if (molSeparator == null) {
					molSeparator = " ";
				}
				addMolecules(mols,molSeparator);
			}
			// Cells are read from cell0 upwards and stop at the first missing index or at
			// rows*columns; for example, a 2x2 grid with cell0, cell1 and cell3 loads only the
			// first two.
			for(int n=0; n < rowCount*columnCount; n++) {
				String moln = getParameter("cell"+n);
				if (moln == null) break;
				mspace.addMoleculeToEmptyCell(moln);
			}
			String log = getParameter("log");
			if (log != null) {
				// The log is replayed later on the event dispatch thread, after init has returned,
				// and its errors go to the viewer's error handler.
				final String fLog = log;
				SwingUtilities.invokeLater(
				  new Runnable() {
					  public void run() {
						  try {
							  processLog(fLog);
						  } catch (Throwable t) {
							  mspace.getEventHandler().handleMyErrors(t, "Error processing log");
						  }
					  }
				});
			} else {
				// Without a log the view is reset, so a log replay fully controls the starting
				// view.
				mspace.resetAll();
			}
			mspace.refresh();
		} catch (Throwable t) {
			t.printStackTrace();
		}

	}

	/**
	 * URLs and existing local paths are returned unchanged; any other name is appended to the code
	 * base with one leading slash removed, so "/data/a.mol" becomes codeBase + "data/a.mol". The
	 * catch falls back to the same code base form when the file check throws.
	 */
	private String getAbsoluteFileName(String fileName) {
		 if ((MSpaceEasy.isURL(fileName))) {
         return fileName;
       } else {
         try {
           File f = new File(fileName);
           if (f.exists()) {
             return fileName;
           } else {
             return getCodeBase()+(fileName.charAt(0)!='/'?fileName:fileName.substring(1));
           }
         } catch (Exception e) {
        	 return getCodeBase()+(fileName.charAt(0)!='/'?fileName:fileName.substring(1));
         }
       }
	}
		
        public void setProperty(String propertyName, String propertyValue) {
			mspace.setProperty(propertyName, propertyValue);
		}

        public MSpaceEasy getMSpaceEasy() {
			return mspace;
		}
		
        public void addPDB(String pdbId) throws Exception {
                if (mspace!=null) {
                        mspace.addPDB(pdbId);
                }
        }

        /**
         * Clears every component before loading, so the new entry replaces the scene.
         */
        public void setPDB(String pdbId) throws Exception {
                if (mspace!=null) {
                        mspace.removeAllComponents();
                        mspace.addPDB(pdbId);
                }
        }
	

        /**
         * Splits the string and loads each part through addMolecule, which refreshes after every
         * molecule.
         */
        public void addMolecules(String mols, String separator) throws Exception {
          String[] molecules = StringUtil.split(mols,separator);
          for(int i=0; i < molecules.length; i++) {
            addMolecule(molecules[i]);
          }
        }
        
        public void addMolecule(String fileName) throws Exception {
		  if (mspace!=null) {
            molecules.addAll(mspace.addMolecule(getAbsoluteFileName(fileName)));
			mspace.refresh();
		  }
		}

        /**
         * The string goes to the viewer as is, without resolving it as a file name.
         */
        public void addMoleculeString(String smiles) throws Exception {
          if (mspace!=null) {
            molecules.addAll(mspace.addMolecule(smiles));
            mspace.refresh();
          }
        }

        /**
         * openMolecule replaces the displayed molecules, and the list is cleared to match.
         */
        public void setMolecule(String fileName) throws Exception {
          if (mspace!=null) {
            molecules.clear();
            molecules.addAll(mspace.openMolecule(getAbsoluteFileName(fileName)));
            mspace.refresh();
          }
        }

        public void setMoleculeString(String smiles) throws Exception {
          if (mspace!=null) {
            molecules.clear();
            molecules.addAll(mspace.openMolecule(smiles));
            mspace.refresh();
          }
        }

        public void refresh() {
          mspace.getEventHandler().refresh();
        }

        /**
         * Replays the log once, since repeat is false; the name is resolved like a molecule file.
         */
        public synchronized void processLog(String filename) throws IOException {
                if (mspace!=null) {
                        mspace.getEventHandler().processLog(MSpaceEasy.getInputStream(getAbsoluteFileName(filename)), false);
                }
        }

        public synchronized void readPropertyFile(String filename, float isoValue) {
                // The iso value is stored as a property before the file is read, so reading uses
                // it.
                mspace.setProperty("Surface.IsoValue",""+isoValue);
                mspace.readPropertyFile(getAbsoluteFileName(filename));

        }

        public synchronized void mapPropertyFile(String filename,
                String surfacetype, float min, float max) {
                // The surface of the given type is computed first, and the property file is then
                // mapped onto it across the min to max range.
                mspace.computeSurface(surfacetype);
                mspace.mapPropertyFile(getAbsoluteFileName(filename), min, max);
        }

        public synchronized void mapPropertyFile(String filename,
                String surfacetype, float min, float max,
                float surfacePrecision) {
                // Turns off automatic resolution and fixes it to the given value, e.g. 0.5 becomes
                // "0.5", before delegating.
                setProperty("Surface.AutoResolution", "false");
                setProperty("Surface.Resolution", ""+surfacePrecision);
                mapPropertyFile(filename, surfacetype, min, max);
        }

        public synchronized void mapPropertyFile(String filename, float min, float max) {
                // Uses the Connolly surface type when none is given.
                mapPropertyFile(filename, "Connolly", min, max);
        }

        public synchronized void mapPropertyFile(String filename, float min, float max, float surfacePrecision) {
                mapPropertyFile(filename, "Connolly", min, max, surfacePrecision);
        }
        
        /**
         * Creates an empty slab and registers it with the event handler; on failure the error is
         * reported and null is returned.
         */
        public SlabComponent createSlabComponent() {
		try {
			SlabComponent sc = new SlabComponent();
                        mspace.getEventHandler().addComponent(sc, true, null, true);
			return sc;
		} catch(Exception e) {
			mspace.getEventHandler().handleMyErrors(e, "Error creating slab component");
		}
		return null;
	}

	public SlabComponent createSlabComponent(String name) {
		// Returns null when creation failed, so callers must check before using the slab.
		SlabComponent sc = createSlabComponent();
		if (sc!=null) {
			sc.setName(name);
			return sc;
		}
		return null;
	}

	public SlabComponent createSlabComponent(String name, int r, int g, int b) {
		// Colour components are passed straight to setColor.
		SlabComponent sc = createSlabComponent();
		if (sc!=null) {
			sc.setName(name);
			sc.setColor(r, g, b);
			return sc;
		}
		return null;
	}

//vertices: array of floats containing the vertices of a slab as float[i][j],
//where 0 <= i < #of vertices and
//0 <= j < 3 correspond to x,y,z coordinates of a vertex
	public SlabComponent createSlabComponent(float[][] vertices) {
		try {
			SlabComponent sc = new SlabComponent(vertices);
                        mspace.getEventHandler().addComponent(sc, true, null, true);
			return sc;
		} catch(Exception e) {
			mspace.getEventHandler().handleMyErrors(e, "Error creating slab component");
		}
		return null;
	}


//vertices: array of floats containing the vertices of a slab
//3*i+0 <= component <= 3*i+2, where 0 <= i < #of vertices, correspond to x, y, z coordinates of a vertex
	public SlabComponent createSlabComponent(float[] vertices) {
		try {
			SlabComponent sc = new SlabComponent(vertices);
                        mspace.getEventHandler().addComponent(sc, true, null, true);
			return sc;
		} catch(Exception e) {
			mspace.getEventHandler().handleMyErrors(e, "Error creating slab component");
		}
		return null;
	}
        
        
        
        /**
         * ParentPanelIface callbacks, matching the desktop frame.
         */
        @Override
        public void showWindow(Window f) {
          f.setVisible(true);
        }
        
        @Override
        public void hideWindow(Window f) {
          f.setVisible(false);
        }
        
        @Override
        public void unregWindow(Window f) {
          f.dispose();
        }


        /**
         * Reuses the desktop program's name and version.
         */
        @Override
        public String getProgName(){ return MSpace.programName; }

        @Override
        public String getVersion(){ return MSpace.version; }

        
        
}
