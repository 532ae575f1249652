package beldetia.marvin.plugin.gui;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.SaveImageTool;
import beldetia.marvin.util.ClipboardHandler;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.Timer;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

/**
 * ResultView handles views for plugin results.<br>
 * It includes a top and a bottom component, each of them can
 * be a text area or a molecule viewer in case of the top area.
 */

public class ResultView extends JDialog implements WindowListener,ActionListener,MouseListener,CaretListener,ItemListener{
	/**
	 * The view is a dialog that listens to its own window, menu, mouse, caret and chart item
	 * events; every handler below is registered with this instance.
	 */
	private static final long serialVersionUID = -5728800883025815500L;

	private static final Dimension VIEWPANEL_MIN_SIZE = new Dimension(240,320);
	private static final Dimension VIEWPANEL_PREFERRED_SIZE = new Dimension(360,360);
	private static final Dimension TOP_TEXTAREA_MIN_SIZE = new Dimension(160,100);
	private static final Dimension TOP_TEXTAREA_PREFERRED_SIZE = TOP_TEXTAREA_MIN_SIZE;
	private static final Dimension BOTTOM_TEXTAREA_MIN_SIZE = VIEWPANEL_MIN_SIZE;
	private static final Dimension BOTTOM_TEXTAREA_PREFERRED_SIZE = VIEWPANEL_PREFERRED_SIZE;
	private static final Dimension CHART_MIN_SIZE = new Dimension(250,250);
	private static final Dimension CHART_PREFERRED_SIZE = new Dimension(500,250);

	private MolPanel mpan = null;
	private JTextArea bottomTextArea = null;
	private JComponent bottomComponent = null;
	private JTextArea topTextArea = null;
	private JComponent topComponent = null;
	private JPanel chartPanel = null;
	private MarvinModule chart = null;
	private JMenu viewMenu = null;
	private JMenuItem copymi = null;
	private JMenuItem popupcopymi = null;
	private JMenuItem resetmi = null;
	private JPopupMenu popup = null;
	private JMenuItem detachmi = null;
	private Molecule[] viewMols = null;
	private String[] viewTexts = null;
	private ViewPanel viewPanel = null;
	private Molecule viewMol = null;
	private String viewText = null;
	private String imageFormat = null;

	/**
	 * Creates the minimal <CODE>Dimension</CODE> object<br>
	 * necessary for displaying the given text.
	 * @param text text to estimate the size
	 * @return minimal size that can display the text
	 */
	public static Dimension getDim(String text) {
		// Returns columns as width and lines as height, in characters, not pixels. An empty string
		// gives 0 columns and 1 row; "ab\n\tx" gives 2 rows and 9 columns, since the tab jumps
		// from column 0 to 8 before the x.
		int rows = 1;
		int cols = 0;
		int c = 0;
		for (int i=0,length=text.length();i<length;i++) {
			char ch = text.charAt(i);
			if (ch=='\n') {
				rows++;
				cols = Math.max(c,cols);
				c = 0;
			}
			else if (ch=='\t') {
				// Advances to the next multiple of 8, so a tab at column 3 moves to 8 and one at
				// column 8 moves to 16.
				c = c+8 - c%8;
			}
			else {
				c++;
			}
		}
		// The last line has no trailing newline to fold it in, so its width is counted here.
		cols = Math.max(c,cols);
		return new Dimension(cols,rows);
	}

	/**
	 * Creates a white background scrollpane for a component<br>
	 * placing the right empty border between.
	 * @param	comp		<CODE>JComponent</CODE> to scrollpane
	 * @return	scrollpane containing the given component
	 * @private
	 */
	private static JScrollPane createScrollPane(JComponent comp) {
		comp.setBackground(Color.white);
		JScrollPane sp = new JScrollPane(comp);
		// The border is set on the component, not the scroll pane, so the 10 pixel right gap
		// scrolls with the content.
		comp.setBorder(BorderFactory.createEmptyBorder(0,0,0,10));
		return sp;
	}
	public ResultView(String title) {
		this(title,null);
	}
	/**
	 * Creates a titled <CODE>ResultView</CODE>.
	 * @param	title		title of the view
	 * @param	mpan		reference to the <CODE>MolPanel</CODE>,
	 *						for accessing the image saving component.
	 */
	public ResultView(String title,MolPanel mpan) {
		setTitle(title);
		this.mpan = mpan;
	}
	/**
	 * Creates a titled <CODE>ResultView</CODE> on top of a <CODE>Dialog</CODE>.
	 * @param	parent		parent <CODE>Dialog</CODE>
	 * @param	title		title of the view
	 * @param	mpan		reference to the <CODE>MolPanel</CODE>,
	 *						for accessing the image saving component.
	 */
	public ResultView(Dialog parent,String title,MolPanel mpan) {
		super(parent);
		setTitle(title);
		this.mpan = mpan;
	}
	/**
	 * Creates a titled <CODE>ResultView</CODE> on top of a <CODE>Frame</CODE>.
	 * @param	parent		parent <CODE>Frame</CODE>
	 * @param	title		title of the view
	 * @param	mpan		reference to the <CODE>MolPanel</CODE>,
	 *						for accessing the image saving component.
	 */
	public ResultView(Frame parent,String title,MolPanel mpan) {
		super(parent);
		setTitle(title);
		this.mpan = mpan;
	}
	public void setMenu() {
		setMenu(null);
	}
	public void setMenu(String[] view) {
		popup = new JPopupMenu();
		JMenuBar menubar = new JMenuBar();
		JMenu menu;
		menubar.add(menu = new JMenu("File"));
		// Tokens come in label/name pairs; the name is what actionPerformed matches on, so
		// renaming a label is harmless but renaming a name breaks its action.
		StringTokenizer st = new StringTokenizer("Write to Console/wrcon/Close/close","/");
		while (st.hasMoreTokens()) {
			JMenuItem mi;
			menu.add(mi = new JMenuItem(st.nextToken()));
			String name = st.nextToken();
			mi.setName(name);
			mi.addActionListener(this);
		}
		menubar.add(menu = new JMenu("Edit"));
		st = new StringTokenizer("Copy/copy/Select All/selall","/");
		while (st.hasMoreTokens()) {
			String item = st.nextToken();
			JMenuItem mi;
			menu.add(mi = new JMenuItem(item));
			JMenuItem pmi;
			popup.add(pmi = new JMenuItem(item));
			String name = st.nextToken();
			mi.setName(name);
			// Popup twins carry a "popup" prefix so actionPerformed can act on the text area that
			// opened the popup instead of the bottom one.
			pmi.setName("popup"+name);
			if (name.equals("copy")) {
				copymi = mi;
				popupcopymi = pmi;
				// Copy starts disabled; caretUpdate enables both copy items only while some text
				// is selected.
				mi.setEnabled(false);
				pmi.setEnabled(false);
			}
			mi.addActionListener(this);
			pmi.addActionListener(this);
		}
		if (chart!=null) {
			if (mpan!=null) {
				// The File menu is index 0 and Edit index 1; both exist at this point, so the
				// chart items are inserted first in each.
				menubar.getMenu(0).insert(createSaveChartMenuItem(),0);
			}
			menubar.getMenu(1).insert(createCopyChartMenu(),0);
		}
		if (view!=null) {
			menubar.add(menu = new JMenu("View"));
			// view must hold at least two labels: index 0 for reset and index 1 for detach.
			menu.add(resetmi = new JMenuItem(view[0]));
			resetmi.setName("reset");
			resetmi.setEnabled(false);
			resetmi.addActionListener(this);
			menu.add(detachmi = new JMenuItem(view[1]));
			detachmi.setName("detach");
			detachmi.addActionListener(this);
			viewMenu = menu;
		}
		// Called here, so calling setMenu twice registers the window listener twice.
		addWindowListener(this);
		setJMenuBar(menubar);
	}
	private JMenuItem createSaveChartMenuItem() {
		JMenuItem mi = new JMenuItem("Save Chart Image...");
		mi.setName("saveChartImage");
		mi.addActionListener(this);
		// Saving writes a file, so it is turned off when the environment is flagged untrusted.
		mi.setEnabled(!Environment.UNTRUSTED);
		return mi;
	}
	private JMenuItem createCopyChartMenu() {
		JMenuItem mi = new JMenuItem("Copy Chart Image...");
		mi.setName("copyimg");
		mi.addActionListener(this);
		mi.setEnabled(Environment.IMAGECOPY_ENABLED);
		return mi;
	}
	/**
	 * Sets the contents of the <CODE>TextArea</CODE> at the bottom.
	 * If no top component is set, the bottom component will appear there.
	 * @param	text the text to display
	 */
	public void setBottomTextArea(String text) {
		Dimension dim = getDim(text);
		// JTextArea takes rows then columns, hence height before width from getDim.
		bottomTextArea = new JTextArea(text,dim.height,dim.width);
		bottomTextArea.setEditable(false);
		bottomTextArea.setFont(new Font("Courier",Font.PLAIN,12));
		bottomTextArea.addMouseListener(this);
		bottomTextArea.addCaretListener(this);
		// Keeps the view scrolled to the start of long text.
		bottomTextArea.setCaretPosition(0);
		bottomComponent = bottomTextArea;
	}
	/**
	 * Sets the contents of the <CODE>TextArea</CODE> at the top.
	 * If a bottom component is set, it will be below the top one.
	 * @param	text the text to display
	 */
	public void setTopTextArea(String text) {
		Dimension dim = getDim(text);
		topTextArea = new JTextArea(text,dim.height,dim.width);
		topTextArea.setEditable(false);
		topTextArea.setFont(new Font("Courier",Font.BOLD,12));
		topTextArea.addMouseListener(this);
		topTextArea.addCaretListener(this);
		topTextArea.setCaretPosition(0);
		topComponent = topTextArea;
	}
	/**
	 * Sets the molecule viewer at the top.
	 * If a bottom component is set, it will be below the top one.
	 * @param	mol the molecule to display
	 */
	public void setTopMolViewer(Molecule mol) {
		setTopMolViewer(mol,null);
	}
	/**
	 * Sets the molecule viewer at the top.
	 * If a bottom component is set, it will be below the top one.
	 * @param	mol the molecule to display
	 * @param	text the text to display
	 */
	public void setTopMolViewer(Molecule mol,String text) {
		setViewPanel(mol,text);
		topComponent = viewPanel;
		viewMol = mol;
		viewText = text;
	}
	private void setViewPanel(Molecule mol,String text) {
		final int size = 200;
		// 3D molecules get a black background with ball-and-stick rendering; anything else gets
		// white wireframe. The Color and the hex string must stay in step.
		final int dim = mol.getDim();
		final Color bgcolor = (dim==3) ? Color.black : Color.white;
		final String bgstr = (dim==3) ? "#000000" : "#ffffff";
		final String rendering = (dim==3) ? "ballstick" : "wireframe";
		Properties viewProps = new Properties();
		viewProps.put("rendering",rendering);
		viewProps.put("extrabonds","arom,wedge");
		viewProps.put("molbg",bgstr);
		viewProps.put("viewmolbg2d",bgstr);
		viewProps.put("viewmolbg3d",bgstr);
		viewProps.put("rows","1");
		viewProps.put("cols","1");
		viewProps.put("layout",":2:1:M:1:0:1:1:c:b:1:1:T:0:0:1:1:w:n:0:1");
		if (text!=null) {
			// The ":T:12b" suffix is added only when a text is given, matching the setT call
			// further down.
			viewProps.put("param",":M:"+size+":"+size+":T:12b");
		}
		else {
			viewProps.put("param",":M:"+size+":"+size);
		}
		viewPanel = new ViewPanel(null,dim,null);
		viewPanel.setProperties(viewProps);
		viewPanel.setBorderWidth(1);
		viewPanel.setBackground(bgcolor);
		viewPanel.setMolbg(bgcolor);
		viewPanel.setEditable(0);
		setViewMol(mol);
		if (text!=null) {
			viewPanel.setT(0,text);
		}
	}
	/**
	 * Sets the <CODE>MarvinModule</CODE> to the chart panel;
	 * the molecules and texts of its legend become viewable.
	 * This chart panel stays at the right side of the result views.
	 * @param 	chart <CODE>MarvinModule</CODE> to display
	 */
	public void setChart(MarvinModule chart) {
		this.chart = chart;
		// The view listens to legend selection; windowClosing removes this listener again.
		chart.modfunc(new Object[] {"addItemListener",this});
		// Legend molecules and texts are indexed by the series index that itemStateChanged
		// receives, so both arrays must follow the chart's series order.
		viewMols = (Molecule[])chart.modfunc(new Object[] {"getLegendMols"});
		viewTexts = (String[])chart.modfunc(new Object[] {"getLegendTexts"});

		Component chartComp = (Component)chart.modfunc(new Object[] {"getChartComponent",null});
		chartPanel = new JPanel();
		chartPanel.setLayout(new BorderLayout());
		chartPanel.add(chartComp,BorderLayout.CENTER);

		JMenuBar menubar = getJMenuBar();
		if (menubar!=null) {
			if (mpan!=null) {
				// Inserted at position 0 when the menu bar already exists, so setChart and setMenu
				// work in either order.
				menubar.getMenu(0).insert(createSaveChartMenuItem(),0);
			}
			menubar.getMenu(1).insert(createCopyChartMenu(),0);
		}

	}

	private void setSizes(JComponent component, Dimension minSize, Dimension prefSize) {
		component.setMinimumSize(minSize);
		component.setPreferredSize(prefSize);
	}

	private void setTopComponentSizes(JScrollPane topScrollPane) {
		if (viewPanel != null) {
			setSizes(viewPanel, VIEWPANEL_MIN_SIZE, VIEWPANEL_PREFERRED_SIZE);
			setSizes(topScrollPane, VIEWPANEL_MIN_SIZE, VIEWPANEL_PREFERRED_SIZE);
		}
		else if (topTextArea != null) {
			setSizes(topTextArea, TOP_TEXTAREA_MIN_SIZE, TOP_TEXTAREA_PREFERRED_SIZE);
			setSizes(topScrollPane, TOP_TEXTAREA_MIN_SIZE, TOP_TEXTAREA_PREFERRED_SIZE);
		}
		else {
			// With neither a view panel nor a top text area, only the scroll pane gets a fixed
			// size.
			topScrollPane.setPreferredSize(new Dimension(160,160));
		}
	}

	private void setBottomComponentSizes(JScrollPane bottomScrollPane) {
		setSizes(bottomComponent, BOTTOM_TEXTAREA_MIN_SIZE, BOTTOM_TEXTAREA_PREFERRED_SIZE);
		setSizes(bottomScrollPane, BOTTOM_TEXTAREA_MIN_SIZE, BOTTOM_TEXTAREA_PREFERRED_SIZE);		
	}

	public void build() {
		getContentPane().setLayout(new BorderLayout());
		// When a chart supplies legend molecules and no top viewer exists yet, the first legend
		// entry is loaded into a view panel. That panel is not made the top component, so select
		// has to swap it in later.
		if (viewMols!=null) {
			String text = (viewTexts!=null) ? viewTexts[0] : null;
			if (viewPanel==null) {
				setViewPanel(viewMols[0],text);
			}
		}

		JComponent leftPane = null;
		if (topComponent!=null && bottomComponent!=null) {
			JScrollPane topScrollPane = createScrollPane(topComponent);
			setTopComponentSizes(topScrollPane);
			JScrollPane bottomScrollPane = createScrollPane(bottomComponent);
			setBottomComponentSizes(bottomScrollPane);
			JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, topScrollPane,bottomScrollPane);
			splitPane.setOneTouchExpandable(true);
			// The vertical split holds two view-panel-sized panes, so its height is twice a single
			// pane's.
			splitPane.setMinimumSize(new Dimension(VIEWPANEL_MIN_SIZE.width, VIEWPANEL_MIN_SIZE.height * 2));
			splitPane.setPreferredSize(new Dimension(VIEWPANEL_PREFERRED_SIZE.width, VIEWPANEL_PREFERRED_SIZE.height * 2));
			leftPane = splitPane;
		}
		else if (topComponent!=null) {
			JScrollPane topScrollPane = createScrollPane(topComponent);
			setTopComponentSizes(topScrollPane);
			leftPane = topScrollPane;
		}
		else if (bottomComponent!=null) {
			JScrollPane bottomScrollPane = createScrollPane(bottomComponent);
			setBottomComponentSizes(bottomScrollPane);
			leftPane = bottomScrollPane;
		}

		if (chartPanel!=null && leftPane!=null) {
			setSizes(chartPanel, CHART_MIN_SIZE, CHART_PREFERRED_SIZE);
			JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,true,leftPane,chartPanel);
			splitPane.setOneTouchExpandable(true);
			getContentPane().add(splitPane,BorderLayout.CENTER);
		}
		else if (chartPanel!=null) {
			setSizes(chartPanel, CHART_MIN_SIZE, CHART_PREFERRED_SIZE);
			getContentPane().add(chartPanel,BorderLayout.CENTER);
		}
		else if (leftPane!=null) {
			getContentPane().add(leftPane,BorderLayout.CENTER);
		}
		
		if (detachmi!=null) {
			// Detaching is only offered while the top shows a molecule, not text.
			detachmi.setEnabled(topTextArea==null);
		}
		if (viewPanel!=null) {
			viewPanel.setDetachable(viewMenu!=null);
		}
		pack();
	}

	public void windowOpened(WindowEvent e) {
	}
	/**
	 * Also called directly by the Close item with a null event, so the event must not be used
	 * here.
	 */
	public void windowClosing(WindowEvent e) {
		if (chart!=null) {
			// Unhooks from the chart first so a closed view no longer gets selection events.
			chart.modfunc(new Object[] {"removeItemListener",this});
			chart = null;
		}
		if (bottomTextArea!=null) {
			bottomTextArea.removeCaretListener(this);
			bottomTextArea.removeMouseListener(this);
		}
		if (topTextArea!=null) {
			topTextArea.removeCaretListener(this);
			topTextArea.removeMouseListener(this);
		}
		setVisible(false);
		dispose();
	}
	public void windowClosed(WindowEvent e) {
	}
	public void windowIconified(WindowEvent e) {
	}
	public void windowDeiconified(WindowEvent e) {
	}
	public void windowActivated(WindowEvent e) {
	}
	public void windowDeactivated(WindowEvent e) {
	}
	public void mouseClicked(MouseEvent e) {
	}
	public void mouseEntered(MouseEvent e) {
	}
	public void mouseExited(MouseEvent e) {
	}
	public void mousePressed(MouseEvent e) {
		// A press while the popup is open only closes it; the popup trigger is tested on both
		// press and release because platforms differ in which one fires it.
		if (popup.isVisible()) {
			popup.setVisible(false);
		}
		else if (e.isPopupTrigger()) {
			popup.show(e.getComponent(), e.getX(), e.getY());
		}
	}
	public void mouseReleased(MouseEvent e) {
		if(e.isPopupTrigger()) {
			popup.show(e.getComponent(), e.getX(), e.getY());
		}
	}
	public void actionPerformed(ActionEvent e) {
		Object t = e.getSource();
		if (t instanceof JMenuItem) { // menuitem, or popup
			String name = ((JComponent)t).getName();
			if (name!=null) {	// popup items are named with a "popup" prefix
				if (name.equals("wrcon")) {
					if (topTextArea!=null) {
						System.out.println(topTextArea.getText());
					}
					if (bottomTextArea!=null) {
						System.out.println(bottomTextArea.getText());
					}
				}
				else if (name.equals("close")) {
					windowClosing(null);
				}
				else if (name.equals("copy")) {
					copy(bottomTextArea!=null ? bottomTextArea : topTextArea);
				}
				else if (name.equals("popupcopy")) {
					// The popup is only shown on text areas, so its invoker is cast to JTextArea.
					copy((JTextArea)popup.getInvoker());
				}
				else if (name.equals("selall")) {
					selall(bottomTextArea);
				}
				else if (name.equals("popupselall")) {
					selall((JTextArea)popup.getInvoker());
				}
				else if (name.equals("reset")) {
					reset();
				}
				else if (name.equals("detach")) {
					detach(1);
				}
				else if (name.equals("copyimg")) {
					copyChartImage();
				}
				else if (name.equals("saveChartImage")) {
					// The save runs from a one-shot 20 ms timer, so the file chooser opens after
					// the menu has closed. The Timer is recognised below by its event source.
					imageFormat = name;
					Timer timer = new Timer(20,this);
					timer.setRepeats(false);
					timer.start();
				}
			}
		}
		else if (t instanceof Timer) {
			saveChartImage();
		}
	}
	private void copy(JTextArea ta) {
		ClipboardHandler.putStringToClipboard(ta.getSelectedText());
	}
	private void selall(JTextArea ta) {
		if (ta!=null) {
			ta.requestFocus();
			ta.setSelectionStart(0);
			ta.setSelectionEnd(ta.getText().length());
		}
	}
	public void caretUpdate(CaretEvent ev) {
		// dot and mark differ only when a selection exists.
		boolean enable = ev.getDot()!=ev.getMark();
		copymi.setEnabled(enable);
		popupcopymi.setEnabled(enable);
	}
	public void itemStateChanged(ItemEvent e) {
		if (viewMols==null) {
			return;
		}
		Object item = e.getItem();
		int state = e.getStateChange();
		// The chart maps the legend item to its series index.
		int index = ((Integer)chart.modfunc(new Object[] {"getSeries",item})).intValue();
		if (state==ItemEvent.SELECTED) {
			select(index);
		}
		else {
			// Any change other than SELECTED, such as deselection, restores the original content.
			reset();
		}
	}
	private void select(int index) {
		// Mode 0 re-attaches a detached viewer before content is swapped; mode 1 detaches it.
		// viewPanel must be non-null here.
		detach(0);
		if (topComponent!=viewPanel) {
			topComponent = viewPanel;
			topComponent.revalidate();
			topComponent.repaint();
			if (detachmi!=null) {
				detachmi.setEnabled(true);
			}
		}
		setViewMol(viewMols[index]);
		if (viewTexts!=null) {
			setViewText(viewTexts[index]);
		}
		if (resetmi!=null) {
			resetmi.setEnabled(true);
		}
	}
	private void reset() {
		detach(0);
		// Restores the molecule and text set through setTopMolViewer; if there is none, a top text
		// area takes the top position back.
		if (viewMol!=null) {
			setViewMol(viewMol);
		}
		if (viewText!=null) {
			setViewText(viewText);
		}
		else if (topTextArea!=null && topComponent!=topTextArea) {
			topComponent = topTextArea;
			topComponent.revalidate();
			topComponent.repaint();
			if (detachmi!=null) {
				detachmi.setEnabled(false);
			}
		}
		if (resetmi!=null) {
			resetmi.setEnabled(false);
		}
	}
	private void detach(int mode) {
		viewPanel.beginHourglass();
		try {
			viewPanel.setWinmode(mode,0);
		}
		finally {
			viewPanel.endHourglass();
		}
	}
	private void setViewMol(Molecule mol) {
		viewPanel.setM(0,mol);
	}
	private void setViewText(String text) {
		viewPanel.setT(0,text);
	}
	private void copyChartImage() {
		Dimension dim = chartPanel.getSize();
		Image image = (Image)chart.modfunc(new Object[] {"getChartImage",new Integer(dim.width),new Integer(dim.height)});
		ClipboardHandler.putImageToClipboard(image);
	}
	private void saveChartImage() {
		// Stops quietly when the user cancels the chooser; mpan must be non-null, which the menu
		// item creation ensures.
		if (!mpan.showSaveImageFileChooser(3)) {
			return;
		}
		Dimension dim = chartPanel.getSize();
		SaveImageTool sit = mpan.getSaveImageTool();
		Object[] imgs = sit.createInitialImages(dim,chartPanel.getBackground(),1.0d,1);
		if (imgs!=null) {
			sit.getMagnification();
			Color bgcolor = sit.getBackground();
			Graphics g = ((Image)imgs[0]).getGraphics();
			// The chart is rendered at the panel's on-screen size and drawn over the prepared
			// image using the tool's background.
			Image image = (Image)chart.modfunc(new Object[] {"getChartImage",new Integer(dim.width),new Integer(dim.height)});
			g.drawImage(image,0,0,dim.width,dim.height,bgcolor,null);
			sit.exportImage(imgs);
		}
	}
}
