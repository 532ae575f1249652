/*
 * Shows a list of Molecule objects as a single row or column of painted tiles inside a scroll
 * pane, with no table behind it. A CardLayout switches between three cards: the scrolled strip of
 * tiles, a "Loading..." wait card and a disabled card that paints a snapshot image. initComponents
 * rebuilds every child from moleculeList whenever the list is set or redoLayout is called, and
 * sizes each tile from the item holder's current visible rectangle. In horizontal mode it can
 * place labelled arrows between tiles. Selection is one index, shared by the view and each tile's
 * mouse listener, and every change to it is passed to the registered ListSelectionListeners.
 */
package beldetia.alchemist.utils;

import beldetia.struc.Molecule;

import java.awt.BasicStroke;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Polygon;
import java.awt.SystemColor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Responsible for displaying molecules in a vertical or horizontal alignment
 * without the need of a table.
 */
public class AlchemistLinearMoleculeView extends JPanel {
    
    /**
     * Card names. The same string must be used when a card is added in initialize and when it is
     * shown in setWaiting and setEnabled.
     */
    private static String NORMAL_PANEL = "normalPanel";
    private static String WAIT_PANEL = "waitPanel";
    private static String DISABLED_PANEL = "disabledPanel";

	private static final long serialVersionUID = -341731579595741305L;
    
    /**
     * Orientation values compared against orientation. getItemHolder uses the vertical BoxLayout
     * for any value other than HORIZONTAL.
     */
    public static int VERTICAL = 0;
    
    public static int HORIZONTAL = VERTICAL+1;
    
    /**
     * Only read after construction, because the scroll bar policies and the holder's layout are
     * chosen once, when getScroll and getItemHolder first build them.
     */
    private int orientation = VERTICAL;
    
    private List<Molecule> moleculeList = null;
    
    private JScrollPane scroll = null;
    
    private JPanel itemHolder = null;
    
    private boolean showArrows = false;

    /**
     * Snapshot painted by the disabled card. It stays null, leaving a plain background, until
     * setEnabled runs while the view is displayable.
     */
    private BufferedImage disabledImage = null;
    
    /**
     * The names of the reactions that has been applied to the 
     * initial molecule sort in order of application.
     */
    String[] reactionNamesArray = null;

    /**
     * Maps the reaction names to the tooltip texts shown on the arrows.
     */
    Map<String, String> reactionNames = null;
    
    private boolean isWaiting = false;

    private JPanel waitPanel = null;

    private JPanel disabledPanel = null;

    private JLabel waitLabel = null;
    
    /**
     * Gates only mouse selection in MoleculeViewPanel. setSelectedIndex and clearSelection ignore
     * it.
     */
    private boolean selectable = false;
    
    /**
     * Currently selected molecule's index in {@link #moleculeList}.
     * If no molecule is selected, then the value is -1.
     */
    private int selectionIndex = -1;
    
    /**
     * A HashSet, so a listener added twice is notified once, and notification order is
     * unspecified.
     */
    private Set<ListSelectionListener> listSelectionListeners = null;
    
    /**
     * Starts with no molecules. The list is supplied later through setMoleculeList.
     */
    public AlchemistLinearMoleculeView(int orientation) {
    	this(null, orientation);
    }
    
    AlchemistLinearMoleculeView(List<Molecule> moleculeList, int orientation) {
        this(moleculeList, orientation, null, null);
    }
    
    /**
     * The fields are assigned before initialize because initComponents reads moleculeList and both
     * reaction-name fields while building the tiles.
     */
    AlchemistLinearMoleculeView(List<Molecule> moleculeList, int orientation, HashMap<String, String> reactionNames, String[] reactionNamesArray) {
        this.moleculeList = moleculeList;
        this.orientation = orientation;
        this.reactionNames = reactionNames;
        this.reactionNamesArray = reactionNamesArray;
        listSelectionListeners = new HashSet<ListSelectionListener>();
        initialize();
    }
    
    /**
     * getScroll creates itemHolder through getItemHolder before initComponents, which uses the
     * field directly. The first card added, NORMAL_PANEL, is the one CardLayout shows initially.
     */
    private void initialize(){
        this.setLayout(new CardLayout());
        this.add(getScroll(), NORMAL_PANEL);
        this.add(getWaitPanel(), WAIT_PANEL);
        this.add(getDisabledPanel(), DISABLED_PANEL);
        initComponents();
    }

	/**
	 * This method initializes waitPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getWaitPanel() {
		if (waitPanel == null) {
			waitPanel = new JPanel();
			waitPanel.setLayout(new GridLayout());
			// The label is the panel's only component, so it fills the single grid cell. The text
			// is centred by the label's CENTER alignment.
			waitPanel.add(getWaitLabel(), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		}
		return waitPanel;
	}

	/**
	 * This method initializes waitLabel	
	 * 	
	 * @return javax.swing.JLabel	
	 */
	private JLabel getWaitLabel() {
		if (waitLabel == null) {
			waitLabel = new JLabel("Loading...", JLabel.CENTER);
			waitLabel.setOpaque(false);
		}
		return waitLabel;
	}

	/**
	 * This method initializes disabledPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getDisabledPanel() {
		if (disabledPanel == null) {
			disabledPanel = new JPanel() {

				private static final long serialVersionUID = -7273575509832909063L;

				/* (non-Javadoc)
				 * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
				 */
				@Override
				protected void paintComponent(Graphics g) {
					super.paintComponent(g);
					if (disabledImage != null) {
						Graphics gc = g.create();
						gc.drawImage(disabledImage, 0, 0, null);
						gc.dispose();
					}
				}
				
			};
		}
		return disabledPanel;
	}

	/**
	 * @return the moleculeList
	 */
	public List<Molecule> getMoleculeList() {
		return moleculeList;
	}
	
	/**
	 * Sets the waiting state of the component.
	 * 
	 * @param waiting the waiting state
	 */
	public void setWaiting(boolean waiting) {
	    isWaiting = waiting;
	    ((CardLayout) this.getLayout()).show(this, isWaiting ? WAIT_PANEL : NORMAL_PANEL);
	}
	
	/**
	 * @return the waiting state of the component
	 */
	public boolean isWaiting() {
		return isWaiting;
	}
	
	/**
	 * Sets the text shown on the wait panel.
	 * 
	 * @param text text to display
	 */
	public void setWaitText(String text) {
		getWaitLabel().setText(text);
	}

	/**
	 * @return the text shown on the wait panel
	 */
	public String getWaitText() {
		return getWaitLabel().getText();
	}
	
    /**
     * @param moleculeList the moleculeList to set
     */
    public void setMoleculeList(List<Molecule> moleculeList) {
    	setMoleculeList(moleculeList, null, null);

    }
    
    /**
     * Clears the selection and notifies listeners with index -1 before rebuilding the tiles. When
     * reactionNamesArray is non-null and arrows are shown, reactionNames must also be non-null,
     * because initComponents looks up each arrow's tooltip in it.
     */
    public void setMoleculeList(List<Molecule> moleculeList, Map<String, String> reactionNames, String[] reactionNamesArray) {
        this.reactionNames = reactionNames;
        this.moleculeList = moleculeList;
        this.reactionNamesArray = reactionNamesArray;
		selectionIndex = -1;
		fireSelectionValueChanged(selectionIndex, selectionIndex, false);
        initComponents();
    }
    
    /**
     * @return the reactionNames
     */
    public String[] getReactionNames(){
        // Requires reactionNames to be non-null. The key order follows the map's own iteration
        // order.
        return reactionNames.keySet().toArray(new String[reactionNames.size()]);
    }
    
    private JScrollPane getScroll() {
        if(scroll == null){
            scroll = new JScrollPane();
            scroll.setBorder(null);
            scroll.setOpaque(false);
			// Only the scroll bar along the orientation axis is shown, and it is always visible.
			// The cross axis never scrolls.
			scroll.setHorizontalScrollBarPolicy(orientation == HORIZONTAL ? ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS : ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			scroll.setVerticalScrollBarPolicy(orientation == VERTICAL ? ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS : ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
            scroll.setViewportView(getItemHolder());
            scroll.getVerticalScrollBar().setUnitIncrement(10);
            scroll.getHorizontalScrollBar().setUnitIncrement(10);
        }
        return scroll;
    }
    
    public void setUnitIncrement(int increment){
        getScroll().getVerticalScrollBar().setUnitIncrement(increment);
        getScroll().getHorizontalScrollBar().setUnitIncrement(increment);
    }
    
    /**
     * @return The current scroll increment.
     */
    public int getUnitIncrement() {
        // Reports the increment of the scroll bar along the orientation axis, although the setters
        // change both bars.
        return orientation == HORIZONTAL ? getScroll().getHorizontalScrollBar().getUnitIncrement() : getScroll().getVerticalScrollBar().getUnitIncrement();
    }

    public void setBlockIncrement(int increment){
        getScroll().getVerticalScrollBar().setBlockIncrement(increment);
        getScroll().getHorizontalScrollBar().setBlockIncrement(increment);
    }

    /**
     * @return The current scroll increment.
     */
    public int getBlockIncrement() {
        return orientation == HORIZONTAL ? getScroll().getHorizontalScrollBar().getBlockIncrement() : getScroll().getVerticalScrollBar().getBlockIncrement();
    }

    private JPanel getItemHolder(){
        if(itemHolder == null){
            itemHolder = new JPanel();
            if(orientation == HORIZONTAL){
            	// Left-aligned flow with 1-pixel gaps. The vertical gap is subtracted twice in
            	// getHorizontalDimension.
            	itemHolder.setLayout(new FlowLayout(FlowLayout.LEFT, 1, 1));
            }else{
                itemHolder.setLayout(new BoxLayout(itemHolder, BoxLayout.Y_AXIS));
            }
        }
        return itemHolder;
    }
    
    /**
     * This method initializes this.
     * 
     */
    private void initComponents() {
    	// Removes the old tiles, arrows and filler, so each rebuild starts from an empty holder.
    	itemHolder.removeAll();
    	if(moleculeList != null) {
    		for(int i=0; i < moleculeList.size(); i++){
    			// A final copy, so the anonymous arrow panel can look up its label when it paints.
    			final int index = i;
    			Molecule m = moleculeList.get(i);
                MoleculeViewPanel element = new MoleculeViewPanel(i);
    			// An arrow goes before every molecule except the first, so n molecules get n-1
    			// arrows, and only in horizontal mode with showArrows set.
    			if(showArrows && orientation == HORIZONTAL && i != 0){
    				JPanel arrow = new JPanel() {
    					private static final long serialVersionUID = 5579023196979479628L;

    					private int yCor(int len, double dir) {
    						return (int)(len * Math.cos(dir));
    					}

    					private int xCor(int len, double dir) {
    						return (int)(len *  Math.sin(dir));
    					}
    					
    					/** Draw the arrow head **/
    					private void drawArrow(Graphics2D g, int x1, int y1, int x2, int y2, float h) {
    						// atan2(dx, dy) has its arguments swapped so the angle matches xCor
    						// (sin) and yCor (cos) and points back toward the start. For the
    						// horizontal call, dy=0 and dx<0 give -π/2, so the notch lands barb
    						// pixels left of the tip. With h=1.5, len=7 and barb=5, and the two
    						// barbs sit ±0.5 rad off the back direction.
    						double dx = x1 - x2, dy = y1 - y2;
    						double angle = Math.atan2(dx, dy);
    						g.drawLine(x2, y2, x1, y1);
    						int len = 4 + (int)(h*2);
    						int barb = 4 + (int)h;
    						g.setStroke(new BasicStroke(1f));
    						
    						Polygon arrowHead = new Polygon();
    			                
    			                // 0,0
    			                arrowHead.addPoint(x2, y2);
    			                
    			                // 1,1
    			                arrowHead.addPoint(x2 + xCor(len, angle + 0.5), y2 + yCor(len, angle + 0.5));
    			                
    			                // 1,2
    			                arrowHead.addPoint(x2 + xCor(barb, angle), y2 + yCor(barb, angle));
    					
    			                // 2,2
    			                arrowHead.addPoint(x2 + xCor(len, angle - 0.5), y2 + yCor(len, angle - 0.5));
    	    					
    	    					// 3,3
    			                arrowHead.addPoint(x2, y2); 

    			                g.drawPolygon(arrowHead);
    					
    			                g.fillPolygon(arrowHead);
    			                // Draws the label of the reaction leading into this molecule,
    			                // centred across the arrow panel and 10 pixels above the line.
    			                if (reactionNamesArray != null) {
    			                	if (index > 0) {
										int width = SwingUtilities.computeStringWidth(getFontMetrics(getFont()), reactionNamesArray[index -1]);
										int startW = (getWidth() - width) / 2;
			    						g.drawString(reactionNamesArray[index -1], startW, y2 - 10);
    			                	}
    			                }
    			           }

    					public void paint(Graphics g){
    						super.paint(g);
    						Dimension d = getSize();
    						Graphics2D g2 = (Graphics2D) g;
    						// The arrow runs from x=10 to width-10 at mid-height, so the head sits
    						// at the right end, pointing toward the next tile.
    						drawArrow(g2, 10, d.height/2, d.width-10, d.height/2, 1.5f);
    					}
    				};
    				arrow.setOpaque(false);
    				// Inside this branch orientation is always HORIZONTAL, so the size comes from
    				// getHorizontalDimension. The width is halved, then widened if needed so the
    				// label text fits.
    				Dimension dim = orientation == HORIZONTAL ? getHorizontalDimension(m.isReaction()) : getVerticalDimension();
    				dim.width = dim.width/2;
        			if (reactionNamesArray != null) {
        				if (i > 0) {
	        				int labelwidth = SwingUtilities.computeStringWidth(arrow.getFontMetrics(arrow.getFont()), reactionNamesArray[i -1]);
	        				if (dim.width < labelwidth) {
	        					dim.width = labelwidth;
	        				}
	        				arrow.setToolTipText(reactionNames.get(reactionNamesArray[i -1]));
        				}
        			}
    				arrow.setPreferredSize(dim);
    				itemHolder.add(arrow);
    			}
                // Preferred sizes are fixed when the tiles are rebuilt, using the current visible
                // rectangle. Calling redoLayout after the view is resized recomputes them.
                element.setPreferredSize(orientation == HORIZONTAL ? getHorizontalDimension(m.isReaction()) : getVerticalDimension());
    			itemHolder.add(element);
    		}
    	}
    	// if we're displaying molecules vertically we have to add a filler to the end to glue
    	// molecules together if they don't fill up whole screen
		if (orientation == VERTICAL) {
	    	// Counts every child of the holder. For example, a visible height of 500 with three
	    	// 150-pixel tiles leaves 50, so a 50-pixel filler is appended.
	    	int correction = (itemHolder.getVisibleRect().height - itemHolder.getComponentCount() * getVerticalDimension().height);
	    	if (correction > 0) {
				itemHolder.add(new Box.Filler(new Dimension(0,0), new Dimension(0,correction), new Dimension(0,correction)));
			}
    	}
    	updateUI();
    }
    
	private Dimension getHorizontalDimension(boolean twoLines) {
		Dimension dim = new Dimension();
		// With a visible height of 200 and vgap 1, the correction is 2. A plain molecule gets
		// 198x198. A reaction (twoLines) gets firstdim 400, so width 398 and height 198: twice as
		// wide at the same height.
		int firstdim = twoLines ? (itemHolder.getVisibleRect().height * 2) : itemHolder.getVisibleRect().height;
		int correction = (orientation == HORIZONTAL ? ((FlowLayout)itemHolder.getLayout()).getVgap() * 2 : 0);
		dim.width = firstdim - correction;
		dim.height = twoLines ? (firstdim / 2) - correction : dim.width;
		return dim;
	}

	private Dimension getVerticalDimension() {
		// Tiles are as wide as the view and square, capped at the view height. A 300x200 visible
		// area gives 300x200.
		int firstdim = itemHolder.getVisibleRect().width;
		int seconddim = firstdim;
		if (itemHolder.getVisibleRect().height < firstdim) {
			seconddim = itemHolder.getVisibleRect().height;
		}
		return new Dimension(firstdim,seconddim);
	}
    
    public void redoLayout(){
        initComponents();
    }
    
    /**
     * Forwards the colour to the item holder and the wait card rather than to this panel, and
     * getBackground reads it back from the holder.
     */
    public void setBackground(Color bg) {
        getItemHolder().setBackground(bg);
        getWaitPanel().setBackground(bg);
    }
    
    public Color getBackground() {
        return getItemHolder().getBackground();
    }

	/**
	 * Setting this means you want arrows to be shown between the molecules
	 * indicating a transition. This is only shown in horizontal orientation.
	 * Only works as intended if molecules are only reactions.
	 * By default it is false.
	 * 
	 * @param showArrows the showArrows to set
	 */
	public void setShowArrows(boolean showArrows) {
		// Takes effect on the next rebuild, through setMoleculeList or redoLayout.
		this.showArrows = showArrows;
	}

	/**
	 * @return the showArrows
	 */
	public boolean isShowArrows() {
		return showArrows;
	}
	
	/**
	 * @return Returns the selectable.
	 */
	public boolean isSelectable() {
		return selectable;
	}
	
	/**
	 * @param selectable The selectable to set.
	 */
	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}
	
	/**
	 * @param listener
	 * @see javax.swing.JList#addListSelectionListener(javax.swing.event.ListSelectionListener)
	 */
	public void addListSelectionListener(ListSelectionListener listener) {
		listSelectionListeners.add(listener);
	}

	/**
	 * @return
	 * @see javax.swing.DefaultListSelectionModel#getListSelectionListeners()
	 */
	public ListSelectionListener[] getListSelectionListeners() {
		return listSelectionListeners.toArray(new ListSelectionListener[listSelectionListeners.size()]);
	}

	/**
	 * @param listener
	 * @see javax.swing.DefaultListSelectionModel#removeListSelectionListener(javax.swing.event.ListSelectionListener)
	 */
	public void removeListSelectionListener(ListSelectionListener listener) {
		listSelectionListeners.remove(listener);
	}
	
	/**
	 * firstIndex and lastIndex both equal the new index, or -1 when the selection is cleared.
	 * Listeners must not add or remove listeners inside valueChanged, because the set is being
	 * iterated.
	 */
	protected void fireSelectionValueChanged(int firstIndex, int lastIndex, boolean isAdjusting) {
		ListSelectionEvent event = new ListSelectionEvent(this, firstIndex, lastIndex, isAdjusting);
		Iterator<ListSelectionListener> iter = listSelectionListeners.iterator();
		for (; iter.hasNext();) {
			ListSelectionListener listener = iter.next();
			listener.valueChanged(event);
		}
	}
	
	/**
     * Panel displaying a molecule.
     */
    private class MoleculeViewPanel extends JPanel {

        private static final long serialVersionUID = -310731578141317141L;

        private int index = -1;
        
        MoleculeViewPanel(int index) {
            this.index = index;
            setBackground(SystemColor.window);
    		addMouseListener(new MouseAdapter() {
    			
    			public void mouseClicked(MouseEvent e) {
    				if (isSelectable()) {
    					// Fires even when the already-selected tile is clicked again. The whole
    					// view is repainted so the previously selected tile loses its marks.
    					selectionIndex = MoleculeViewPanel.this.index;
    					fireSelectionValueChanged(selectionIndex, selectionIndex, false);
    					AlchemistLinearMoleculeView.this.repaint();
    				}
    			}
    		});
        }
        
        public void paint(Graphics g) {
            super.paint(g);
            // Reads the molecule by index on every paint, so moleculeList must not shrink without
            // a rebuild.
            Molecule molecule = moleculeList.get(index);
            AlchemistMoleculePainter.drawMolecule(molecule, g, orientation == HORIZONTAL ? getHorizontalDimension(molecule.isReaction()) : getVerticalDimension());
            
      		// Draws blue L-shaped marks, 20 pixels long and 2 pixels thick, at each corner of the
      		// selected tile. The graphics clip bounds the oversized rectangles to the tile.
      		if (selectionIndex == index) {
    			int borderWidth = 20;
    			Graphics2D g2 = (Graphics2D) g.create();
    			g2.setColor(Color.BLUE);
    			
    			// top left
    			g2.fillRect(0, 0, 20, 0 + 2);
    			g2.fillRect(0, 0, 2, 20);
    			
    			// bottom left
    			g2.fillRect(0, getHeight() - borderWidth, 0 + 2, getHeight());
    			g2.fillRect(0, getHeight() - 2, 20, getHeight());
    			
    			// top right
    			g2.fillRect(getWidth() - borderWidth, 0, getWidth(), 0 + 2);
    			g2.fillRect(getWidth() - 2, 0, getWidth(), 20);
    			
    			// bottom right
    			g2.fillRect(getWidth() - borderWidth, getHeight() - 2, getWidth(), getHeight());
    			g2.fillRect(getWidth() - 2, getHeight() - borderWidth, getWidth(), getHeight());
    			g2.dispose();
    		}
        }
    }

	/* (non-Javadoc)
	 * @see javax.swing.JComponent#setEnabled(boolean)
	 */
	public void setEnabled(boolean enable) {
		super.setEnabled(enable);
		CardLayout layout = (CardLayout) this.getLayout();
		// The snapshot is taken before the switch, so it shows whichever card was visible.
		// Re-enabling restores the wait card if waiting is still set.
		refreshDisabledPanel();
		layout.show(this, enable ? isWaiting ? WAIT_PANEL : NORMAL_PANEL : DISABLED_PANEL);
	}

	private void refreshDisabledPanel() {
		// A component without a native peer cannot be captured, so the previous image, or null, is
		// kept.
		if (this.isDisplayable()) {
			disabledImage = AlchemistGraphicsUtilities.createDisabledImage(this);
		}
	}

	public int getSelectedIndex() {
		return selectionIndex;
	}

	public Object getSelectedValue() {
		// Returns null when nothing is selected.
		if (selectionIndex != -1) {
			return moleculeList.get(selectionIndex);
		}
		return null;
	}

	public boolean isSelectedIndex(int index) {
		return selectionIndex == index;
	}

	public boolean isSelectionEmpty() {
		return selectionIndex == -1;
	}

	public void clearSelection() {
		selectionIndex = -1;
		fireSelectionValueChanged(selectionIndex, selectionIndex, false);
		repaint();
	}

	/**
	 * Accepts any index without checking it, and ignores selectable. getSelectedValue then throws
	 * IndexOutOfBoundsException for an index outside the list.
	 */
	public void setSelectedIndex(int selectedIndex) {
		selectionIndex = selectedIndex;
		fireSelectionValueChanged(selectionIndex, selectionIndex, false);
		repaint();
	}
	
}
