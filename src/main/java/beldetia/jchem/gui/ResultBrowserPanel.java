package beldetia.jchem.gui;

import beldetia.jchem.db.SynthesisHandler;
import beldetia.jchem.db.UpdateHandler;
import beldetia.marvin.beans.MViewPane;
import beldetia.reaction.ReactionException;
import beldetia.reaction.Synthesizer;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;
import beldetia.util.IntVector;
import beldetia.util.MolHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;

/**
* The result browser panel.
* <H2>Tutorial: How to use the ResultBrowserPanel</H2>
* 
* The ResultBrowserPanel is a dynamic, user interactive multi molecule view component.
* Structures can be selected to be deleted from the database if the
* deleteButtonEnabled attribute is set to true.
* By default, the rows and columns of the cell grid ("layout")
* is 2 and 2 respectively, the deleteButtonEnabled attribute is set to false,
* the buttonPanelEnabled and statusPanelEnabled attributes are set to true.
* <P>
* Typically, a ResultBrowser can be used in this way:<BR>
* <P><PRE>
*  // establish a connection:
*  ...
*  ConnectionHandler ch = new ConnectionHandler(driver, dbURL, loginName, password);
*  ch.connect();
*  ...
*  
*  // create an empty frame
*  JFrame nullframe = null;
*  JDialog resultFrame = new JDialog(nullframe, true);
*  resultFrame.getContentPane().setLayout(new BorderLayout());
*  
*  // create a ResultBrowser instance, set the table that will be used for
*  // molecule retrieval and enable button and status panel
*  ResultBrowserPanel resultPanel = new ResultBrowserPanel(ch);
*  resultPanel.setTableName(tableName);
*  resultPanel.setStatusPanelEnabled(true);
*  resultPanel.setButtonPanelEnabled(true);
*  resultPanel.init();       // initialize ResultBrowser   
*  resultFrame.getContentPane().add(resultPanel);
*
*  // create a larger hit list
*  IntVector hits = new IntVector();
*  for (int i = 1 ; i <= 500 ; i++ ) hits.addElement(i);
*  // set the hitList as result
*  resultPanel.setHits(hits);
*  
*                                     // initialize ResultBrowser with the larger data set
*  resultFrame.setSize(500, 400);     // set the size of the result dialog 
*  resultFrame.setTitle("Search results");
*  resultFrame.show();
*  ...
*
* </PRE></P>
*/
public class ResultBrowserPanel extends JPanel {
	private ConnectionHandler conh;
	private Connection con;
	
	/**
	 * Polling worker for dynamic hit lists. It watches the volatile flags and the hit list size
	 * and performs fetching, relayout and status updates off the caller's thread. It stops when
	 * canRun is cleared by close.
	 */
	class UpdateThread extends Thread {
		private volatile boolean canRun=true;
		
		UpdateThread() {
			super("updater");
		}
		
		/**
		 * Hit list size seen on the previous pass; written from setHits on another thread, hence
		 * volatile.
		 */
		public volatile int lastSize = 0;
		
		public void run() {
			while(canRun) {
				// A pending layout rebuilds the whole panel on this thread, then refreshes
				// cellCount from the new pane before fetching, so paging math uses the new grid
				// size.
				if(newLayout != null) {
					try {
						init();
						setColors();
					} catch(Exception e) {
						e.printStackTrace();
					}
					cellCount = mpan.getCellCount();
					// Cleared only after init so a concurrent setLayout call during the rebuild is
					// overwritten and lost.
					newLayout = null;
					fetch = true;
				}
				// An empty hit list hides the view pane entirely instead of showing empty cells.
				int sizeNow = hits.size(); 
				if(sizeNow == 0) {
					mpan.setVisible(false);
				} else {
					mpan.setVisible(true);
				}
				
				// A grown dynamic hit list is only refetched when newHits is not pending, since a
				// pending newHits triggers a full fetch below anyway.
				if(sizeNow != lastSize && !newHits) {
					updateStatus(null);
					
					// Refetches only when the last known hit falls on or before the current page's
					// end; growth beyond the visible page needs no refetch. Example: page 2 with 4
					// cells covers indices 4..7, so lastSize 6 qualifies.
					if(page * cellCount >= lastSize) {
						try {
							// Passing lastSize - 1 skips cells whose index is below it, so only
							// newly arrived hits are loaded rather than the whole page.
							fetchStructures(lastSize - 1);
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
				}
				
				// Recorded after the growth check so the next pass compares against this pass's
				// size; setHits sets it to -1 to force a mismatch.
				lastSize = sizeNow;
					
				if(newHits) {
					newHits = false;
					fetch = true;
				} 
				if(fetch) {
					try {
						fetchStructures();
						fetch = false;
						mpan.setSelectedIndex(-1);
						mpan.repaint();
					} catch(Exception ee) {
						ee.printStackTrace();
					}
				} 
				if(statusChanged) {
					if(hits != null) {
						// Rounds up so a partial last page counts. Example: 9 hits with 4 cells
						// gives 3 pages. A cellCount of 0 would give an infinite or NaN result
						// cast to int.
						maxPage = (int) Math.ceil((double)hits.size() / (double)cellCount);
						pageLabel.setText("Page: " + page + "/" + maxPage);
						strucCountLabel.setText(hits.size() + " structures");
					}
					if(statusText != null) {
						// Copies the volatile text so the label gets one consistent value even if
						// setStatus runs meanwhile.
						String text = new String(statusText);
						statusLabel.setText(text);
					}
					updateButtons();
					statusChanged = false;
				}
				
				// Polls every 100 ms; flags set by other threads are picked up within roughly that
				// delay.
				try {
					sleep(100);
				} catch(InterruptedException ie) {
					// do nothing
				}
			}
		}
	}  
	private String tableName = null;
	private beldetia.util.IntVector hits = null;
	private MViewPane mpan = null;
	private int page = 1;
	private int cellCount = 1;
	private JLabel pageLabel = null;
	private JLabel strucCountLabel = null;
	private JLabel statusLabel = null;
	private LinkedButtons nextPageButtons = new LinkedButtons();
	private LinkedButtons prevPageButtons = new LinkedButtons();
	private LinkedButtons firstPageButtons = new LinkedButtons();
	private LinkedButtons lastPageButtons = new LinkedButtons();
	private LinkedButtons goToButtons = new LinkedButtons();
	private LinkedButtons layoutButtons = new LinkedButtons();
	private int maxPage = 1;
	private boolean statusPanelEnabled = true;
	private boolean buttonPanelEnabled = true;
	private boolean deleteButtonEnabled = false;
	private JPanel buttonPanel = null;
    private String synthesisName = null;
    private Synthesizer synthesizer = null;
    private boolean dynamicHitList = false;
    private UpdateThread updateThread = null;
    private int rows = 2;
    private int columns = 2;
    
    volatile boolean statusChanged = false;
    volatile boolean fetch = false;
    volatile boolean newHits = false;
    volatile String statusText = null;
    volatile String newLayout = null;
    
	/** creates an instance */
	public ResultBrowserPanel(ConnectionHandler conh) throws SQLException {
		this(conh,false);
	}
	
	/**
	* creates an instance of the ResultBrowser with DYNAMIC hitlist. If dynamicHitList is set to true, setting
	* the hits will start a thread. This thread will handle the dynamically growing hitlist. If this param is set to false, then
	* the hitlist will be handled as static 
	* 
	* @param  conh the connection handler instance for the retrieving the molecules by id
	* @param  dynamicHitList the hit list is handled dynamically or not
	*/
	public ResultBrowserPanel(ConnectionHandler conh, boolean dynamicHitList) throws SQLException {
		// Works on its own copy of the handler, so close() closes this panel's connection rather
		// than the caller's.
		this.conh = new ConnectionHandler(conh);
		try {
			this.conh.connect();
		} catch(Exception ce) {
			ce.printStackTrace();
			// Any connect failure is rethrown as SQLException carrying only the message.
			throw new SQLException(ce.getMessage());
		}
		this.dynamicHitList = dynamicHitList;
		con = this.conh.getConnection();
		try {
			// Builds the layout immediately so the panel is usable, but errors here are only
			// printed and do not abort construction.
			init();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/** sets the table name which mlstructures will be fetched from */
	public void setTableName(String tname){
		tableName = tname;
        // Switching to a plain table drops any synthesis, so fetches stop joining the data table
        // and colouring atoms.
        synthesisName = null;
        synthesizer = null;
	}
    
    /** 
    * sets the synthesis which the browser displays data molecules of.
    * The activation colours will be set automatically.
    * @param synthesisName The name of the synthesis
    * @param synthesizer The synthesizer of the synthesis
    */
    public void setSynthesis(String synthesisName, Synthesizer synthesizer) 
    throws Exception {
        this.synthesisName = synthesisName;
        // The structure table is derived from the synthesis name, replacing any table set earlier.
        tableName = SynthesisHandler.getStructureTableName(synthesisName);
        this.synthesizer = synthesizer;
        setColors();
    }
    
    /** sets the activation colors of the molecule view pane */
    private void setColors() throws ReactionException {
        // Without a synthesizer there are no activation colours to apply.
        if(synthesizer == null) {
            return;
        }
        Color[] setColors = synthesizer.getAtomSetColors();
        // Colour x of the synthesizer becomes atom set colour x of the pane; the pane must already
        // exist.
        for(int x=0; x<setColors.length; x++) {
            mpan.setAtomSetColor(x, setColors[x]);
        }
    }
    
	/** sets the hit list which correspondes the structures displayed by the MViewPane */
	public void setHits(beldetia.util.IntVector newHits){
		hits = newHits;
		// A new hit list always restarts at page 1.
		page = 1;
		// The polling thread is started once, in either mode; later calls reuse it. Only dynamic
		// mode resets lastSize on later calls.
		if(dynamicHitList || updateThread == null) {
			if(updateThread == null) {
				updateThread = new UpdateThread();
				updateThread.setPriority(Thread.MIN_PRIORITY);
				updateThread.start();
			} else {
				// update thread already created
				// set wrong value to last size 
				// show populate CellPane
				updateThread.lastSize = -1;
			}
		}
		updateStatus(null);
		// Set last, after hits and page, so the thread sees a fully updated state when it reacts.
		this.newHits = true;
	}
	
	/** determines if the internal status panel should be displayed */
	public void setStatusPanelEnabled(boolean enabled) {
		statusPanelEnabled = enabled;
	}
	
	/** determines if the internal button panel should be displayed */
	public void setButtonPanelEnabled(boolean enabled) {
		buttonPanelEnabled = enabled;
	}
	
	/** determines if the delete button should be displayed */
	public void setDeleteButtonEnabled(boolean enabled) {
		deleteButtonEnabled = enabled;
	}
	
	/** 
	* adds an external next page button to the packed panel buttons. The Description of this field should always be "Next Page" 
	* If the page cannot be incremented the button only will be enabled
	*/
	public void addNextPageButton(JButton b) {
		nextPageButtons.add(b);
	}
	
	/** 
	* adds an external previous page button to the packed panel buttons. The Description of this field should always be "Prev. Page" 
	* If the page cannot be decremented the button only will be enabled
	*/
	public void addPrevPageButton(JButton b) {
		prevPageButtons.add(b);
	}
	
	/** 
	* adds an external first page button to the packed panel buttons. The Description of this field should always be "First Page" 
	* If the page cannot be decremented the button only will be enabled
	*/
	public void addFirstPageButton(JButton b) {
		firstPageButtons.add(b);
	}
	
	/** 
	* adds an external last page button to the packed panel buttons. The Description of this field should always be "Last Page" 
	* If the page cannot be incremented the button only will be enabled
	*/
	public void addLastPageButton(JButton b) {
		lastPageButtons.add(b);
	}
		
	/** 
	* adds an external go to page button to the packed panel buttons. The Description of this field should always be "Go to ..." 
	* If there are more then one pages the button only will be enabled
	*/
	public void addGoToButton(JButton b) {
		goToButtons.add(b);
	}
	
	/** 
	* adds an external layout button to the packed panel buttons. The Description of this field should always be "Layout" 
	*/
	public void addLayoutButton(JButton b) {
		layoutButtons.add(b);
	}

	/** Updates the state of the buttons (including external buttons) according to the state of the hit list */
	private void updateButtons(){
		// Next and Last are disabled on or past the last page, including when maxPage is still 1
		// before any status update.
		if (page >= maxPage) {
			nextPageButtons.setEnabled(false);
			lastPageButtons.setEnabled(false);
		} else {
			nextPageButtons.setEnabled(true);
			lastPageButtons.setEnabled(true);
		}
		if (page > 1) {
			prevPageButtons.setEnabled(true); 
			firstPageButtons.setEnabled(true);
		} else {
			prevPageButtons.setEnabled(false);
			firstPageButtons.setEnabled(false);
		}
		// Go To needs a hit list and more than one page.
		if(hits != null && maxPage > 1) {
			goToButtons.setEnabled(true);
		} else {
			goToButtons.setEnabled(false);
		}
	}
	/** Creates an JPanel with the inner buttons: first, prev, goto, next, last, layout, delete */
	public JPanel getButtonPanel() {
		// Built once and cached; later changes to deleteButtonEnabled do not affect an existing
		// panel.
		if (buttonPanel == null) {	
			buttonPanel = new JPanel();
			buttonPanel.setLayout(new GridBagLayout());
			GridBagConstraints gc = new GridBagConstraints();
			gc.fill = GridBagConstraints.BOTH;
			gc.gridx = 0;
			gc.gridy = 0;
			buttonPanel.add(getButtonFirstPage(),gc);
			gc.gridy++;
			buttonPanel.add(getButtonPrevPage(),gc);
			gc.gridy++;
			buttonPanel.add(getButtonGoTo(),gc);
			gc.gridy++;
			buttonPanel.add(getButtonNextPage(),gc);
			gc.gridy++;
			buttonPanel.add(getButtonLastPage(),gc);
			gc.gridy++;
			buttonPanel.add(getButtonLayout(),gc);
			gc.gridy++;
			if(deleteButtonEnabled) buttonPanel.add(getButtonDelete(),gc);
			// A large row index with vertical weight pushes a filler to the bottom so the buttons
			// stay packed at the top.
			gc.gridy = 99;
			gc.weighty = 1.0;
			buttonPanel.add(Box.createVerticalBox(),gc);
			buttonPanel.setBorder(new BevelBorder(BevelBorder.RAISED));
		}
		return buttonPanel;
	}

	/**	Creates the layout of the panel */
	public void init() throws Exception {
		// layout init
		removeAll();
		this.setLayout(new GridBagLayout());
		GridBagConstraints gc = new GridBagConstraints();
		gc.fill = GridBagConstraints.BOTH;
		gc.anchor = GridBagConstraints.NORTH;
		gc.weightx = 0.0;
		gc.weighty = 1.0;
		gc.gridx = 0;
		gc.gridy = 0;
		// button panel
		buttonPanel = getButtonPanel();
		// molecule pane
		setMarvin();
		// The button panel spans both rows, alongside the status bar and the viewer.
		gc.gridheight = 2;
		if(buttonPanelEnabled) this.add(buttonPanel,gc);
		// status panel
		gc.gridheight = 1;
		gc.gridx = 1;
		gc.weightx = 1.0;
		gc.weighty = 0.01;
		gc.fill = GridBagConstraints.HORIZONTAL;
		if(statusPanelEnabled) this.add(getStatusPanel() ,gc);
		// molecule viewer init
		gc.gridy = 1;
		gc.weighty = 1.0;
		gc.fill = GridBagConstraints.BOTH;
		this.add(mpan, gc);
		// Hidden until the thread sees a non-empty hit list.
		mpan.setVisible(false);
		updateButtons();
	}
	
	/** stops the update thread if one was created and closes the database connection */
	public void close() {
		if(updateThread != null) {
			// Only signals the thread; it exits after finishing its current pass and sleep.
			updateThread.canRun=false;
		}
        if(con != null) {
            try {
                con.close();
            } catch(SQLException e) {
                e.printStackTrace();
            }
        }
	}
	
	/**
	* Creates the marvin param attribute
	*/
	private String getMarvinLayout(int rows, int cols) {
		// Builds the MViewPane parameter string for a rows x cols grid. Each cell has one molecule
		// view and two labels, which is why label indices are 2*i and 2*i+1.
		String layout="rows="+rows+"\n"+
						 "cols="+cols+"\n"+
						 "border=1\n"+
						 "layout0="+
						 ":2:2:"+
	 					 // molecule views
	 					 "M:1:0:1:2:c:b:1:1:"+
	 					 // labels
	 					 "L:0:0:1:1:w:n:0:1:"+
	 					 "L:0:1:1:1:e:n:0:1\n"+
	 					 //paramaeters
	                     "param0="+
	                     ":M:100:100"+
	                     ":L:10b"+
	                     ":L:10b\n"; 
	 	return layout;
	}
	
	/* sets the new status text and set the statusChanged flag*/
	private void updateStatus(String text) {
		// Flag is set even when text is null so counts, page label and buttons are still
		// refreshed.
		statusChanged = true;
		if(text != null) {
			statusText = text;
		}
	}
	
	/** 
	* retrieves the molecules from the database and sets the molecule view pane.
	* The molecules' IDs are set as labels.
	*/
	private synchronized void fetchStructures() throws Exception {
		fetchStructures(-1);
	}
	 
	/** 
	* retrieves the molecules from the database and sets the molecule view pane.
	* The molecules' IDs are set as labels.
	*/
	private synchronized void fetchStructures(int lastPic) throws Exception {
    
		updateStatus(null);
		updateButtons();

        Statement stmt = con.createStatement();

		// First hit index on the current page. Example: page 3 with 4 cells starts at 8.
		int start = (page - 1) * cellCount ;
		for( int i = 0 ; i < cellCount ; i++ ) {
			int index = start + i;
			// Cells before lastPic keep their current content.
			if(index < lastPic) continue;
			// Cells past the end of the hit list are blanked.
			if(hits.size() <= index) {
				mpan.setM(i, "");
				mpan.setL(2 * i, "");
			} else {
				int id = hits.elementAt(index);
                Molecule mol = null;
                ResultSet rs = null;
                if(synthesizer != null) {
                    String dataTableName = 
                        SynthesisHandler.getDataTableName(synthesisName);
                    String sql = "SELECT " + dataTableName + ".set_id,";
                    sql += dataTableName + ".origin_code," + tableName +
                            ".cd_structure";
                    sql += " FROM " + dataTableName + ", " + tableName;
                    sql += " WHERE " + dataTableName + ".compound_id=" + id + 
                            " AND ";
                    sql += dataTableName + ".cd_id=" + tableName + ".cd_id";
                    rs = stmt.executeQuery(sql);

                    // A row is found only if the compound exists in both the data and structure
                    // tables.
                    if(rs.next()) {
                        String setID = rs.getString(1);
                        String originCode = 
                                new String(DatabaseTools.readBytes(rs, 2), "ASCII");
                        String structure =
                                new String(DatabaseTools.readBytes(rs, 3), "ASCII");
                        mol = new MolHandler(structure).getMolecule();
                        SynthesisHandler.colorMolecule(mol, originCode, 
                                                        synthesizer, setID);
                        // for activation colors work properly:
                        mol.aromatize(false); 
                        // The set label uses the second label slot of the cell.
                        mpan.setL(2 * i + 1, "Set: " + setID);
                    }
                } else {
                    String sql = "SELECT cd_structure FROM " + tableName + 
                                    " WHERE " + "cd_id = " + id ;
                    rs = stmt.executeQuery(sql);
                    if (rs.next()) {
                        String structure = 
                                new String(DatabaseTools.readBytes(rs, 1), "ASCII");
                        mol = new MolHandler(structure).getMolecule();
                    }
                }
                // the mol can be null if it was deleted
                if(mol != null) {
                    mpan.setM(i, mol);
                    String label = "ID: " + id;
                    mpan.setL(2 * i, label);
                } else {
                    mpan.setM(i, "");
                    mpan.setL(2 * i, "DELETED" + id);
                }
                // Closed per hit so only one result set is open on the shared statement at a time.
                rs.close();
			}
		}
        stmt.close();
	}
	                                                                       
	/** sets the new layout */
	public void setLayout(String param) {
		// Only stored; the polling thread applies it, so without a running thread the layout does
		// not change.
		newLayout = param;
	}

	/**
	 * Returns the database ID of the selected cell, or -1 when nothing is selected.
	 */
	public int getSelectedID() {
		int index = mpan.getSelectedIndex();
		if(index!=-1) {
			index = getIDByCellIndex(index);
		}
		return index;
	}
	/** creates a MViewPane with a layout of the current rows and columns */
	private void setMarvin() {		
		mpan = new MViewPane();
		mpan.setParams(getMarvinLayout(rows, columns));
		cellCount = mpan.getCellCount();
	}

	/** forms a next page button */
	private JButton getButtonNextPage() {
		JButton b = new JButton("Next Page");
		nextPageButtons.add(b);
		nextPageButtons.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					try {
						if(page < maxPage) {
							page++;
							page();
						}
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			});
		return b;
	}
	
	/** forms a previous page button */
	private JButton getButtonPrevPage() {
		JButton b = new JButton("Prev. Page");
		prevPageButtons.add(b);
		prevPageButtons.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					try {
						if(page > 1) {
							page--;
							page();
						}
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			});
		return b;
	}
	
	/** requests the current page molecules to be set into the mpan */
	private void page() throws Exception {
		fetch = true;
	}
	
	/** forms a first page button */
	private JButton getButtonFirstPage() {
		JButton b = new JButton("First Page");
		firstPageButtons.add(b);
		firstPageButtons.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					try {
						if(page > 1) {
							page = 1;
							page();
						}
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			});
		return b;
	}

	/** forms a last page button */
	private JButton getButtonLastPage() {
		JButton b = new JButton("Last Page");
		lastPageButtons.add(b);
		lastPageButtons.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					try {
						if(page < maxPage) {
							page = maxPage;
							page();
						}
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			});
		return b;
	}
	
	/** forms a "Go to ..." button */
	private JButton getButtonGoTo() {
		JButton b = new JButton("Go to ...");
		goToButtons.add(b);
		goToButtons.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					try {
						goToPressed();
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			});
		
		return b;
	}
	
	/** forms a Layout button */
	private JButton getButtonLayout() {
		JButton b = new JButton("Layout");
		layoutButtons.add(b);
		layoutButtons.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					try {
						layoutPressed();
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			});
		
		return b;
	}
	
	/** 
	* gets the molecule id by the origin cell index of the MViewPane and the current page
	* @param index the molecule's cell index (origin) in the MViewPane
	* @return the molecule id (found in the database for retrieval) according the current page and the index
	*/
	private int getIDByCellIndex(int index) {
		// Maps a cell on the current page to its hit. Example: page 2, 4 cells, index 1 gives hit
		// index 5.
		return hits.elementAt((page - 1) * cellCount + index);
	}
	
	/** forms a delete button */
	private JButton getButtonDelete() {
		JButton b = new JButton("Delete");
		b.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					try {
						int index = mpan.getSelectedIndex();
						if(index == -1) {
							MessageDialog.showMessage(mpan, "No structure is selected");
						} else {
							int id = getIDByCellIndex(index);
							// Deletes by cd_id in the current table; the refetch then shows the
							// cell as deleted.
							UpdateHandler.deleteRows(conh, tableName, "WHERE cd_id=" + id ); 
							page();
						}
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			});
		
		return b;
	}
	
	/** returns the status label (the middle component of the status panel) */
	private JLabel getStatusLabel() {
		if (statusLabel == null) {	
			statusLabel = new JLabel();	
		}
		return statusLabel;
	}
	
	/** sets the status text (the middle component of the status panel) */
	public void setStatus(String text) {
		updateStatus(text);
	}
	
	/** returns a status panel component */
	private JPanel getStatusPanel() {
		JPanel statusPanel = new JPanel();
		statusPanel.setLayout(new GridBagLayout());
		GridBagConstraints gc = new GridBagConstraints();
		gc.gridx = 0;
		gc.gridy = 0;
		gc.insets = new Insets(0,5,0,5);
		statusPanel.add(strucCountLabel = new JLabel(" "), gc);
		gc.gridx = 2;
		statusPanel.add(pageLabel = new JLabel(), gc);
		gc.gridx = 1;
		gc.weightx = 1.0;
		gc.anchor = GridBagConstraints.CENTER;
		statusPanel.add(getStatusLabel(),gc);
		statusPanel.setBorder(new BevelBorder(BevelBorder.RAISED));
		return statusPanel;
	}
	
	/** shows modal dialog and sets the current page */
	void goToPressed() throws Exception {
		String javaVer = System.getProperty("java.version");
		int sPage = 0;
		// Runtimes whose version starts with 1.2 or 1.3 use the separate dialog class.
		if(javaVer.startsWith("1.2") || javaVer.startsWith("1.3")) {
			SelectPageDialog13 spd = new SelectPageDialog13(hits,cellCount,page);
			spd.setModal(true);
			spd.setLocationRelativeTo(this);
			spd.show();
			sPage = spd.getSelectedPage();
		} else {
			SelectPageDialog spd = new SelectPageDialog(hits,cellCount,page);
			spd.setModal(true);
			spd.setLocationRelativeTo(this);
			spd.show();
			sPage = spd.getSelectedPage();
		}
		// 0 means no page was chosen, and the current page is kept.
		if(sPage != 0) {
			page = sPage;
			page();
		}
	}
	
	/** shows a modal dialog and sets the new layout */
	public void layoutPressed() throws Exception {
		String javaVer = System.getProperty("java.version");
		if(javaVer.startsWith("1.2") || javaVer.startsWith("1.3")) {
			LayoutDialog13 ld = new LayoutDialog13(rows,columns);
			ld.setModal(true);
			ld.setLocationRelativeTo(this);
			ld.show();
			rows = ld.getRows();
			columns = ld.getColumns();
		} else {
			LayoutDialog ld = new LayoutDialog(rows,columns);
			ld.setModal(true);
			ld.setLocationRelativeTo(this);
			ld.show();
			rows = ld.getRows();
			columns = ld.getColumns();
		}
		// The new grid is applied asynchronously by the polling thread.
		setLayout(getMarvinLayout(rows,columns));
		if(hits != null) {
			// Returns to page 1 because the old page number may not exist with the new cell count.
			page=1;
			page();
		}
		
	}
	
	/** 
	* for test purpouses.
	* connects to a local MySQL database and shows a result browser panel
	* for the "3D" table in a modal dialog.
	*/
	public static void main(String[] args) throws Exception {
		try {
		
			ConnectionHandler ch = new ConnectionHandler();
			ch.setDriver("org.gjt.mm.mysql.Driver");
			ch.setUrl("jdbc:mysql://localhost/cdexample");
			ch.setLoginName("cduser");
			ch.setPassword("secret");
			ch.connect();
			
			// create an empty fram
			JFrame nullframe = null;
			JDialog resultFrame = new JDialog(nullframe,true);
			resultFrame.getContentPane().setLayout(new BorderLayout());
			// creating the BrowserResult instance
			ResultBrowserPanel resultPanel = new ResultBrowserPanel(ch);
			
			resultPanel.setTableName("3D");
			resultPanel.setStatusPanelEnabled(true);
			resultPanel.setButtonPanelEnabled(true);
			resultPanel.setDeleteButtonEnabled(true);
			resultPanel.init();
			// adding for the BrowserResult instance
			resultFrame.getContentPane().add(resultPanel);
			
			resultFrame.setSize(500, 400);
			resultFrame.setTitle("Search results");
			resultFrame.show();
			ch.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
