/*
 * Builds a Swing window for browsing a stored synthesis: a compound tab with a set list and a
 * result panel, a tree tab, and path tabs added on demand. The constructor copies and connects its
 * own ConnectionHandler, then init lays out the menu and tabbed pane. Opening a synthesis asks for
 * a name through a modal chooser and hands that name and a new Synthesizer to the result, tree and
 * later path panels. Picking a set-list entry builds a SELECT on the synthesis data table and runs
 * it on a low-priority HitReaderThread, which fills an IntVector the result panel already holds
 * while rows arrive. A new selection stops the previous reader and waits for it to finish before
 * starting the next, and closing the window stops the reader and closes the frame's connection.
 */
package beldetia.jchem.gui;

import beldetia.jchem.db.SynthesisHandler;
import beldetia.marvin.beans.MViewPane;
import beldetia.reaction.Synthesizer;
import beldetia.util.ConnectionHandler;
import beldetia.util.IntVector;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.BevelBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class SynthesisBrowserFrame extends JFrame
{
// PRIVATE:
    private ConnectionHandler conh;
    /**
     * Connection of the frame's own handler copy; exitForm closes it.
     */
    private Connection con;
    
    /**
     * To read the hit structures
     */
    class HitReaderThread extends Thread
    {
        /**
         * Cleared from other threads to stop the fetch loop after the current row; volatile so the
         * loop sees the change without locking.
         */
        public volatile boolean canRun = true;
        /**
         * True while a reader is live; setListSelectionChanged sets it before start() and run
         * clears it last, so a waiting caller cannot miss a reader that has not yet begun.
         */
        public volatile boolean running = false;
        private String sql = null;
        private ResultBrowserPanel resultBrowserPanel = null;
        private Statement stmt = null;      
        private ResultSet rs = null;
        private Connection c = null;
        
        /**
         * Only stores the query and target panel; the database connection is made inside run, on
         * the reader thread.
         */
        HitReaderThread(String sql, ResultBrowserPanel resultBrowserPanel)
        {
            super("HitReaderThread");
            this.sql = sql;
            this.resultBrowserPanel = resultBrowserPanel;
        }
        
        /**
         * Gives the panel the empty vector before querying, so hits show in the panel as they are
         * appended rather than after the query ends.
         */
        public synchronized void run()
        {
            running = true;
            resultBrowserPanel.setStatus("Loading ...");
            IntVector hits = new IntVector();
            resultBrowserPanel.setHits(hits);
            try
            {
                // A copy of the frame's handler is used, so the reader opens and closes its own
                // connection rather than using con.
                ConnectionHandler ch = new ConnectionHandler(conh);
                ch.connect();
                c = ch.getConnection();
                stmt = c.createStatement();      
                rs = stmt.executeQuery(sql);  
                // Asks the driver to fetch 1000 rows per round trip.
                rs.setFetchSize(1000);
                // canRun is checked before each row, so clearing it stops the read early and
                // leaves the partial hit list in the panel.
                while (canRun && rs.next())
                {  
                    // Column 1 is compound_id, the only column the query built in
                    // setListSelectionChanged selects.
                    int id = rs.getInt(1);
                    hits.addElement(id);
                }
            }
            catch (Exception e)
            {
                // Errors are only printed; the panel keeps whatever ids were read before the
                // failure.
                e.printStackTrace();
            }
            finally
            {
                // The status text is cleared whether the read finished, was stopped or failed.
                if (resultBrowserPanel!=null)
                    resultBrowserPanel.setStatus("");
                try
                {
                    rs.close();
                    stmt.close();
                    c.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    // Cleared only after the result set, statement and connection are closed, so a
                    // waiting selection handler starts the next reader once this one has released
                    // its connection.
                    running = false;
                }
            }
        }
    }  
    
    private MViewPane mpan = null;
    /**
     * The five paging buttons are created disabled by getButtonPanel and handed to
     * resultBrowserPanel in getSetViewPanel.
     */
    private JButton nextPageButton = null;
    private JButton prevPageButton = null;
    private JButton firstPageButton = null;
    private JButton lastPageButton = null;
    private JButton goToButton = null;
    private JMenuBar menuBar = null;
    private JMenu fileMenu = null;
    private JMenu viewMenu = null;
        private JMenuItem openMenuItem = null;
        private JMenuItem exitMenuItem = null;
        private JMenuItem layoutMenuItem = null;
    private JTabbedPane tabbedPane = null;
    private JList setList = null;
    private String synthesisName = null; // The currently opened synthesis.
    /**
     * Table queried for compound ids; looked up from the synthesis name each time a synthesis is
     * opened.
     */
    private String dataTableName = null;
    private ResultBrowserPanel resultBrowserPanel = null;
    private JPanel buttonPanel = null;
    private SynthesisTreePanel treeViewPanel = null;
    private HitReaderThread hrt = null; // the hit reading thread.
    /**
     * Built once per opened synthesis and shared with the result, tree and path panels; it also
     * supplies the set ids for the list.
     */
    private Synthesizer synthesizer = null;
    
// CONSTRUCTORS:
    public SynthesisBrowserFrame(ConnectionHandler conh) throws SQLException
    {
        // Works on a copy of the passed handler, so connecting and later closing affect only this
        // frame's copy.
        this.conh = new ConnectionHandler(conh);
        try
        {
            this.conh.connect();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Connection failures are rethrown with only the message, so the constructor fails
            // before any layout is built.
            throw new SQLException(e.getMessage());
        }
        con = this.conh.getConnection();
        
        try
        {
            // Layout failures are printed, not thrown, so the frame is still returned.
            init();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        
        // The window's close control runs the same cleanup as the Exit menu item.
        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent evt)
            {
                exitForm(evt);
            }
        });

    }
// METHODS of the enclosing class:

    /**
     * Exits form
     */
    public void exitForm(WindowEvent e)
    {
        // Only raises the stop flag; it does not wait, so the reader may still finish its current
        // row and close its own connection after this returns. The event argument is not read,
        // which is why Exit passes null.
        if (hrt!=null)
            hrt.canRun = false;
        if (resultBrowserPanel!=null)
            resultBrowserPanel.close();
        if (con!=null )
        {
            try
            {
                con.close();
            }
            catch (SQLException ex)
            {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Built once; as a side effect it assigns the five paging-button fields, which getSetViewPanel
     * then registers with the result panel. One row: paging buttons in columns 0 to 4, a
     * stretching filler in column 5 and the two action buttons pushed to the right edge.
     */
    private JPanel getButtonPanel()
    {
        if (buttonPanel==null)
        {
            buttonPanel = new JPanel();
            buttonPanel.setLayout(new GridBagLayout());
            GridBagConstraints gc = new GridBagConstraints();
            gc.fill = GridBagConstraints.BOTH;
            
            gc.gridx = 0;
            gc.gridy = 0;
            buttonPanel.add(firstPageButton=getButtonFirstPage(), gc);

            gc.gridx++;
            buttonPanel.add(prevPageButton=getButtonPrevPage(), gc);

            gc.gridx++;
            buttonPanel.add(goToButton=getButtonGoTo(), gc);

            gc.gridx++;
            buttonPanel.add(nextPageButton=getButtonNextPage(), gc);
            
            gc.gridx++;
            buttonPanel.add(lastPageButton=getButtonLastPage(), gc);
                        
            gc.gridx++;
            gc.weightx = 1;
            buttonPanel.add(Box.createHorizontalBox(), gc);
            
            gc.gridx++;
            // weightx goes back to 0 so only the filler takes extra width.
            gc.weightx = 0;
            buttonPanel.add(getButtonShowInTree(), gc);

            gc.gridx++;
            gc.weightx = 0;
            buttonPanel.add(getButtonShowPath(), gc);
                        
            buttonPanel.setBorder(new BevelBorder(BevelBorder.RAISED));
        }
        return buttonPanel;
    }
    
    /**
     * Opens a synthesis
     */
    private void openMenuItemActionPerformed()
    {
        // The modal dialog blocks here until OK or Cancel; Cancel yields null, which overwrites
        // synthesisName.
        SynthesisChooserDialog dialog = new SynthesisChooserDialog(conh);
        dialog.setModal(true);
        dialog.setLocationRelativeTo(this);
        dialog.show();
        synthesisName = dialog.getSynthesisName();
        setTitle();
        
        if (synthesisName!=null)
        {
            Cursor prevCursor = getCursor();
            setCursor( new Cursor(Cursor.WAIT_CURSOR) );
            // Tabs 0 and 1 are the compound and tree views, so the loop removes path tabs from
            // index 2 up, counting down so each removal leaves the indices still to visit
            // unchanged.
            try
            {
                // remove former path tabs:
                for (int x=tabbedPane.getTabCount()-1; x>1; x--)
                    tabbedPane.remove(x);
                    
                // The data table is resolved from the synthesis name before the panels are told
                // about it, since the set-list query reads dataTableName.
                dataTableName = SynthesisHandler.getDataTableName(synthesisName);
                synthesizer = new Synthesizer(conh, synthesisName,false);
                resultBrowserPanel.setSynthesis(synthesisName,synthesizer);
                updateSetList();
                treeViewPanel.setSynthesis(synthesisName,synthesizer);
                // The tabbed pane is shown only after a successful load and hidden again if any
                // step fails.
                tabbedPane.setVisible(true);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                tabbedPane.setVisible(false);
            }
            finally
            {
                // The previous cursor comes back even when loading throws.
                setCursor(prevCursor);
            }
        }
    }
    
    /**
     * Closes the frame
     */
    private void exitMenuItemActionPerformed()
    {
        // Cleans up, disposes the frame, then posts a WINDOW_CLOSING so window listeners run as if
        // the user closed it; that listener calls exitForm again, and closing an already closed
        // JDBC Connection has no effect.
        exitForm(null);
        dispose();
        processWindowEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
    }
    
    /**
     * Layouts a single structure.
     */
    private void layoutMenuItemActionPerformed()
    {
        try
        {
            // Delegates to the result panel; failures are only printed.
            resultBrowserPanel.layoutPressed();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Updates the title of the frame according to the opened synthesis.
     */
    private void setTitle()
    {
    	// For a synthesis named abc the title becomes "Synthesis Browser : abc"; with none open it
    	// is just the base text.
    	String title = "Synthesis Browser";
    	if ( synthesisName != null )
    		title += " : " + synthesisName;
    	setTitle(title);
    }
    
    /**
     * Returns the menu bar of the frame
     */
    private JMenuBar getMenu()
    {
        // Built once; later calls return the same bar.
        if (menuBar==null)
        {
            menuBar = new JMenuBar();
            fileMenu = new JMenu("File");
            menuBar.add(fileMenu);
            openMenuItem = new JMenuItem("Open Synthesis");
            openMenuItem.addActionListener(new java.awt.event.ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    openMenuItemActionPerformed();
                }
            });
            fileMenu.add(openMenuItem);
            fileMenu.addSeparator();
            exitMenuItem = new JMenuItem("Exit");
            exitMenuItem.addActionListener(new java.awt.event.ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    exitMenuItemActionPerformed();
                }
            }
            );
            fileMenu.add(exitMenuItem);
            
            viewMenu = new JMenu("View");
            menuBar.add(viewMenu);
            layoutMenuItem = new JMenuItem("Layout");
            layoutMenuItem.addActionListener(new java.awt.event.ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    layoutMenuItemActionPerformed();
                }
            });
            viewMenu.add(layoutMenuItem);
        }
        return menuBar;
    }
    
    /**
     * Index 0 is always "<ALL>" and set ids follow in the order getSetIds returns them, so list
     * index i above 0 maps to sets[i-1]; setListSelectionChanged treats index 0 as no filter.
     */
    private void updateSetList() throws Exception
    {
        Vector listData = new Vector();
        listData.add("<ALL>");
        String sets[] = synthesizer.getSetIds();
        for (int x=0; x<sets.length; x++)
        {
             listData.add(sets[x]);
        }
        setList.setListData(listData);
    }
    
    /**
     * Synchronized on the frame so two selection events cannot each start a reader.
     */
    private synchronized void setListSelectionChanged() throws Exception
    {               
        int selection = setList.getSelectedIndex();
        
        // The old reader is flagged first so it is already winding down while the new query is
        // built.
        if (hrt != null)
            hrt.canRun = false;
        // The result panel is enabled only while some entry is selected.
        if (selection==-1)
        {
            resultBrowserPanel.setEnabled(false);
        }
        else
        {
            resultBrowserPanel.setEnabled(true);
        }
        String sqlCond = "";
        // Index 0 is "<ALL>" and gets no WHERE clause. Selecting set S1 gives SELECT compound_id
        // FROM followed by the table name and WHERE set_id='S1'.
        if (selection!=0)
        {
            // quotes in the set id are doubled for the SQL literal
            sqlCond = " WHERE set_id='" + 
                    String.valueOf(setList.getSelectedValue()).replace("'", "''") +"'"; 
        }
        String sql = "SELECT compound_id FROM "+ 
                dataTableName + sqlCond;       
        
        // The calling thread sleeps in 10 ms steps until the old reader has closed its resources,
        // so two readers never fill the panel at the same time.
        if (hrt!=null )
        {
            hrt.canRun = false;
            while( hrt.running ) // wait till the old reader thread dies.
            {
                Thread.sleep(10);
            }
        }
        
        hrt = new HitReaderThread(sql, resultBrowserPanel);
        // Minimum priority keeps the fetch from competing with the GUI thread.
        hrt.setPriority(Thread.MIN_PRIORITY);
        // Set before start() so that if another selection arrives before run begins, the wait
        // above still sees this reader as live.
        hrt.running = true;
        hrt.start();
    }
    
    /**
     * Returns the set list of the set view panel. 
     */
    private JList getSetList()
    {
        // Not cached: each call makes a new list and replaces the field; getSetListPanel calls it
        // once during layout.
        setList = new JList();
        
        setList.addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            {
                try
                {
                    // Reacts only to the final selection, not to intermediate events while the
                    // selection is still changing.
                    if (!e.getValueIsAdjusting())
                        setListSelectionChanged();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        });
        // Single selection, so getSelectedIndex and getSelectedValue name exactly one set.
        setList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        
        return setList;
    }
    
    /**
     * returns the panel holding the setList
     */
    private JPanel getSetListPanel()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        JScrollPane scp = new JScrollPane(getSetList());
        panel.add(scp);
        // The 80 by 200 preferred size sets how much width the list side of the split pane gets at
        // first.
        panel.setPreferredSize(new Dimension(80,200));
        return panel;
    }
    
    /**
     * Returns the panel with the set view tab
     */
    private JPanel getSetViewPanel() throws Exception
    {
        // getButtonPanel runs before the add*Button calls below because it creates the buttons
        // those fields hold.
        JPanel panel = new JPanel();
        
        panel.setLayout(new GridBagLayout());
        GridBagConstraints gc = new GridBagConstraints();
        gc.fill = GridBagConstraints.BOTH;
        
        gc.gridx = 0;
        gc.gridy = 0;
        
        // Row 0 holds the button panel with no vertical weight; row 1 holds the split pane, which
        // takes all extra height.
        gc.weightx = 1.0;
        gc.weighty = 0.0;
        panel.add(getButtonPanel(), gc);
        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        splitPane.add(getSetListPanel());
        // The result panel's own button panel is turned off and the frame's paging buttons are
        // handed to it instead.
        splitPane.add(resultBrowserPanel = new ResultBrowserPanel(conh,true));
        resultBrowserPanel.setButtonPanelEnabled(false);
        resultBrowserPanel.init();
        resultBrowserPanel.addNextPageButton(nextPageButton);
        resultBrowserPanel.addPrevPageButton(prevPageButton);
        resultBrowserPanel.addFirstPageButton(firstPageButton);
        resultBrowserPanel.addLastPageButton(lastPageButton);
        resultBrowserPanel.addGoToButton(goToButton);

        gc.gridy++;
        gc.weighty = 1.0;
        panel.add(splitPane, gc);
        return panel;
    }
    
    /**
     * Returns the treeViewPanel
     */
    private JPanel getTreeViewPanel()
    {
        // Created once; the panel gets this frame so it can call back into the frame.
        if (treeViewPanel==null)
        {
            try
            {
                treeViewPanel = new SynthesisTreePanel(conh, this);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return treeViewPanel;
    }

    /**
     * Returns the tabbed pane of the frame.
     */
    private JTabbedPane getTabbedPane() throws Exception
    {
        if (tabbedPane==null)
        {
            tabbedPane = new JTabbedPane();
            tabbedPane.setUI(new ClosableTabbedPaneUI(2));
            // Tabs are added in fixed order, compound view at index 0 and tree view at index 1;
            // the path-tab removal in openMenuItemActionPerformed depends on this.
            tabbedPane.add("Compound view", getSetViewPanel());
            tabbedPane.add("Tree view", getTreeViewPanel());
        }
        return tabbedPane;
    }
    
    /**
     * Opens a synthesis from the synthesis selection dialog. 
     */
    public void open()
    {
        // If the chooser is cancelled the frame closes itself through the Exit path.
        try
        {
            openMenuItemActionPerformed();
            if (synthesisName == null)
                exitMenuItemActionPerformed();
        }        
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Layouts form
     */
    public void init() throws Exception
    {
        // Menu first, then the tabbed pane, whose construction builds every panel, then the title;
        // pack sizes the frame to the panels' preferred sizes.
        setJMenuBar(getMenu());
        Container cp = getContentPane();
        cp.setLayout( new BorderLayout());
        cp.add(getTabbedPane());
        setTitle();
        pack();
    }
    
    /**
     * All paging buttons start disabled; the result panel they are handed to is the only code that
     * gets them after creation.
     */
    private JButton getButtonNextPage()
    {
        JButton button = new JButton(">>");
        button.setEnabled(false);
        return button;
    }
    private JButton getButtonPrevPage()
    {
        JButton button = new JButton("<<");
        button.setEnabled(false);
        return button;
    }
    
    private JButton getButtonFirstPage()
    {
        JButton button = new JButton("|<<");
        button.setEnabled(false);
        return button;
    }
    
    private JButton getButtonLastPage()
    {
        JButton button = new JButton(">>|");
        button.setEnabled(false);
        return button;
    }
    
    private JButton getButtonGoTo()
    {
        JButton button = new JButton("...");
        button.setEnabled(false);
        return button;
    }
    
    /**
     * An id of -1 means nothing is selected. Each call adds a new tab, even for an id already
     * shown, and selects it before loading; these tabs are removed when another synthesis is
     * opened.
     */
    public void showPath(int id) throws Exception
    {
        if ( id == -1 )
        {
            MessageDialog.showMessage(mpan, "No structure is selected");
        }
        else
        {
            SynthesisPathPanel sp = new SynthesisPathPanel(conh);
            tabbedPane.add("Path for ID: " + id, sp);
            tabbedPane.setSelectedComponent(sp);
            Cursor prevCursor = getCursor();
            setCursor( new Cursor(Cursor.WAIT_CURSOR) );
            try
            {
                sp.setSynthesis(synthesisName,synthesizer);
                sp.displayStructure(id);
            }
            finally
            {
                setCursor(prevCursor);
            }
        }
    }
    
    /**
     * Switches to the tree tab before asking the tree panel to locate the structure, so the user
     * sees the search.
     */
    public void showInTree(int id) throws Exception
    {
        if ( id == -1 )
        {
            MessageDialog.showMessage(mpan, "No structure is selected");
        }
        else
        {
            tabbedPane.setSelectedComponent(treeViewPanel);
            Cursor prevCursor = getCursor();
            setCursor( new Cursor(Cursor.WAIT_CURSOR) );
            try
            {
                treeViewPanel.showStructure(id);
            }
            finally
            {
                setCursor(prevCursor);
            }
        }
    }
    
    private JButton getButtonShowPath()
    {
        JButton button = new JButton("View Synthesis Path");
        button.addActionListener(
            new ActionListener()
            {
                public void actionPerformed(ActionEvent event)
                {
                    try
                    {
                        // getSelectedID returning -1 is reported by showPath as no selection.
                        int id = resultBrowserPanel.getSelectedID();
                        showPath(id);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        return button;
    }
    
    private JButton getButtonShowInTree()
    {
        JButton button = new JButton("Show in tree");
        button.addActionListener(
            new ActionListener()
            {
                public void actionPerformed(ActionEvent event)
                {
                    try
                    {
                        int id = resultBrowserPanel.getSelectedID();
                        showInTree(id);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        return button;
    }

}
