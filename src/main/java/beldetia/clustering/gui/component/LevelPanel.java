/*
 * Draws a column of right-pointing triangles, one per dendrogram level, at the y position the
 * DendogramViewer reports for that level. Clicks near the left edge select levels and pass mark or
 * unmark calls on to the viewer, and moving the pointer outlines the level under it. Levels are
 * numbered from 1 and `selectedLevels` is indexed by level minus one. `graphChanged` must run
 * before clicks and painting, because it sizes `selectedLevels` from the viewer. After `onRemove`,
 * painting and clicks return early because the viewer is null.
 */
package beldetia.clustering.gui.component;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.event.MouseInputListener;

/**
 * The level panel lists all levels of the dendogram and 
 * enables the highlighting of a level.
 */
public class LevelPanel extends JComponent implements MouseInputListener {
	public static final int DEFAULT_ARROW_WIDTH = 4;
	public static final int DEFAULT_ARROW_HEIGHT = 8;
	public static final int DEFAULT_X_OFFSET = 4;

	int levelCount = 0;
	/**
	 * -1 means no level is under the pointer.
	 */
	int currentLevel = -1;
	boolean[] selectedLevels;
	/**
	 * Shared vertex buffers for every triangle: the x values are fixed in the constructor and the
	 * y values are rewritten for each arrow.
	 */
	int[] xCoords = new int[3];
	int[] yCoords = new int[3];
	int arrowWidth = DEFAULT_ARROW_WIDTH;
	int arrowHeight = DEFAULT_ARROW_HEIGHT;
	int xOffset = DEFAULT_X_OFFSET;	
	
	DendogramViewer dendogram = null;
	RenderingHints renderHints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	
	public LevelPanel(DendogramViewer dendogramViewer) {
		super();
		addMouseListener(this);
		addMouseMotionListener(this);
		setMinimumSize(new Dimension(10, 10));

		// The first two points share one x and form the vertical base, and the third is the tip;
		// with the defaults the base sits at x=4 and the tip at x=12.
		xCoords[0] = xOffset;
		xCoords[1] = xOffset;
		xCoords[2] = xOffset + arrowHeight;
		dendogram = dendogramViewer;
	}
	
	public void onRemove() {
		removeMouseListener(this);
		removeMouseMotionListener(this);
		dendogram = null;
		xCoords = null;
		yCoords = null;
		selectedLevels = null;
	}
	
	public void graphChanged() {
		levelCount = dendogram.getLevelCount();
		// A fresh array drops any earlier selection, so a changed graph always starts with nothing
		// selected.
		selectedLevels = new boolean[levelCount];
		Arrays.fill(selectedLevels, false);
		repaint();
	}
	
	public void clearSelection() {
		Arrays.fill(selectedLevels, false);
		repaint();
	}

	public void paint(Graphics g) {
		super.paint(g);
		if (dendogram == null) {
			return;
		}
		if (levelCount != 0) {
			for (int i = 1; i <= levelCount; i++) {
				paintArrow(g, dendogram.getCoordOfLevel(i), selectedLevels[i-1], (i == currentLevel) ? true : false);
			}
		}
	}
	
	private void paintArrow(Graphics g, int yCoord, boolean selected, boolean current) {
		// With yCoord=100 and arrowWidth=4, the base runs from y=96 to y=104 and the tip sits at
		// y=100.
		yCoords[0] = yCoord - arrowWidth;
		yCoords[1] = yCoord + arrowWidth;
		yCoords[2] = yCoord;
		
		if (g instanceof Graphics2D) {
			((Graphics2D) g).setRenderingHints(renderHints);
		}
		// The fill colour shows selection and the outline colour shows the hovered level, so both
		// states can show at once.
		if (selected) {
			g.setColor(ClusterViewer.MARK_COLOR);
		}
		else {
			g.setColor(Color.white);
		}
		
		g.fillPolygon(xCoords, yCoords, 3);
		if (current) {
			g.setColor(ClusterViewer.MARK_COLOR_BRIGHT);
		}
		else {
			g.setColor(Color.black);
		}
		g.drawPolygon(xCoords, yCoords, 3);
	}
	
	private void paintMark(Graphics g, int yCoord, boolean selected) {
		if (g instanceof Graphics2D) {
			((Graphics2D) g).setRenderingHints(renderHints);
		}
		if (selected) {
			g.setColor(Color.black);
		}
		else {
			g.setColor(Color.white);
		}
		int x = getWidth() / 2;
		g.fillRect(x - 3, yCoord - 3, 6, 6);
		g.setColor(Color.black);
		g.drawRect(x - 3, yCoord - 3, 6, 6);
	}
	
	public void mouseClicked(MouseEvent e) {
		if (dendogram == null) {
			return;
		}
		// Only clicks with x from 0 to 15 count, which covers the arrow column (tip at x=12 by
		// default).
		if (e.getX() < 0 || e.getX() > 15) {
			return;
		}
		
		int level = dendogram.getLevelFromCoord(e.getY());
		if (level == -1) {
			return;
		}
		// Ctrl toggles one level, Shift adds one, and a plain click replaces the whole selection
		// in both this panel and the viewer.
		if (e.isControlDown()) {
			if (selectedLevels[level-1]) {
				selectedLevels[level-1] = false;
				dendogram.unmarkLevel(level);				
			}
			else {
				selectedLevels[level-1] = true;
				dendogram.markLevel(level);
			}
		}
		else if (e.isShiftDown()) {
			selectedLevels[level-1] = true;
			dendogram.markLevel(level);
		}
		else {
			dendogram.unmarkAllNodes();
			dendogram.markLevel(level);
			Arrays.fill(selectedLevels, false);
			selectedLevels[level-1] = true;
		}	
		repaint();
		dendogram.repaint();
	}	
		
	public void mouseEntered(MouseEvent e) {
		currentLevel = -1;
	}

	public void mouseExited(MouseEvent e) {
		currentLevel = -1;
		repaint();
	}

	public void mousePressed(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
	}

	public void mouseDragged(MouseEvent e) {
	}

	public void mouseMoved(MouseEvent e) {
		int l = dendogram.getLevelFromCoord(e.getY());
		// A result of -1 fails this test, so the last highlight stays until the pointer leaves the
		// panel.
		if (l >= 0 && l <= levelCount) {
			if (l != currentLevel) {
				currentLevel = l;
				repaint();
			}
		}
	}
}
