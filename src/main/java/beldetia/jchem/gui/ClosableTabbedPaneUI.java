package beldetia.jchem.gui;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.plaf.basic.BasicTabbedPaneUI;

/**
 * Tabbed pane look whose tabs, from a given index on, have a close mark that removes the tab.
 */
public class ClosableTabbedPaneUI extends BasicTabbedPaneUI {

    private static final int MARK_SIZE = 8;
    private static final int MARK_GAP = 6;

    private final int firstClosable;

    /**
     * @param firstClosable index of the first tab that can be closed
     */
    public ClosableTabbedPaneUI(int firstClosable) {
        this.firstClosable = firstClosable;
    }

    @Override
    protected void installListeners() {
        super.installListeners();
        tabPane.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int tab = tabForCoordinate(tabPane, e.getX(), e.getY());
                if (tab >= firstClosable && getMarkRect(tab).contains(e.getPoint())) {
                    tabPane.remove(tab);
                }
            }
        });
    }

    @Override
    protected int calculateTabWidth(int tabPlacement, int tabIndex,
            java.awt.FontMetrics metrics) {
        int w = super.calculateTabWidth(tabPlacement, tabIndex, metrics);
        return (tabIndex >= firstClosable) ? w + MARK_SIZE + MARK_GAP : w;
    }

    @Override
    protected void paintTab(Graphics g, int tabPlacement, Rectangle[] rects, int tabIndex,
            Rectangle iconRect, Rectangle textRect) {
        super.paintTab(g, tabPlacement, rects, tabIndex, iconRect, textRect);
        if (tabIndex >= firstClosable) {
            Rectangle r = getMarkRect(tabIndex);
            g.setColor(tabPane.getForegroundAt(tabIndex));
            g.drawLine(r.x, r.y, r.x + r.width, r.y + r.height);
            g.drawLine(r.x, r.y + r.height, r.x + r.width, r.y);
        }
    }

    @Override
    protected void layoutLabel(int tabPlacement, java.awt.FontMetrics metrics, int tabIndex,
            String title, javax.swing.Icon icon, Rectangle tabRect, Rectangle iconRect,
            Rectangle textRect, boolean isSelected) {
        Rectangle r = tabRect;
        if (tabIndex >= firstClosable) {
            r = new Rectangle(tabRect.x, tabRect.y, tabRect.width - MARK_SIZE - MARK_GAP,
                    tabRect.height);
        }
        super.layoutLabel(tabPlacement, metrics, tabIndex, title, icon, r, iconRect, textRect,
                isSelected);
    }

    private Rectangle getMarkRect(int tabIndex) {
        Rectangle tab = getTabBounds(tabPane, tabIndex);
        return new Rectangle(tab.x + tab.width - MARK_SIZE - MARK_GAP / 2,
                tab.y + (tab.height - MARK_SIZE) / 2, MARK_SIZE, MARK_SIZE);
    }
}
