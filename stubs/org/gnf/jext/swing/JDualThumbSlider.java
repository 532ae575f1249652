// Stand-in for org.gnf.jext.swing.JDualThumbSlider, which no registry serves: a small working
// Swing slider with two thumbs that select a range (min value .. max value) between a minimum and a
// maximum.
package org.gnf.jext.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * A slider with a low and a high thumb. Values are placed along the track between two thumb
 * widths at its ends; a vertical slider has its maximum at the top. A change of either value
 * notifies the change listeners and fires a "minValue" or "maxValue" property change.
 */
public class JDualThumbSlider extends JComponent {

    private static final int THUMB = 15;

    private int orientation;
    private int minimum;
    private int maximum;
    private int minValue;
    private int maxValue;
    private EventListenerList changeListeners = new EventListenerList();
    /** The thumb being dragged: -1 low, 1 high, 0 none. */
    private int dragged = 0;

    public JDualThumbSlider() {
        this(SwingConstants.HORIZONTAL);
    }

    public JDualThumbSlider(int orientation) {
        this(orientation, 25, 75, 0, 100);
    }

    public JDualThumbSlider(int orientation, int minValue, int maxValue, int minimum, int maximum) {
        this.orientation = orientation;
        setBackground(javax.swing.UIManager.getColor("Slider.background"));
        this.minimum = minimum;
        this.maximum = maximum;
        this.minValue = minValue;
        this.maxValue = maxValue;
        MouseAdapter mouse = new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                int v = toValue(e);
                dragged = (Math.abs(v - getMinValue()) <= Math.abs(v - getMaxValue()) && v <= getMaxValue()) ? -1 : 1;
                mouseDragged(e);
            }

            public void mouseDragged(MouseEvent e) {
                if (dragged < 0) {
                    setMinValue(Math.min(toValue(e), getMaxValue()));
                } else if (dragged > 0) {
                    setMaxValue(Math.max(toValue(e), getMinValue()));
                }
            }

            public void mouseReleased(MouseEvent e) {
                dragged = 0;
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
    }

    private boolean isHorizontal() {
        return orientation == SwingConstants.HORIZONTAL;
    }

    private int trackLength() {
        Insets ins = getInsets();
        int len = isHorizontal() ? getWidth() - ins.left - ins.right : getHeight() - ins.top - ins.bottom;
        return Math.max(len - 2 * THUMB, 1);
    }

    private int toValue(MouseEvent e) {
        Insets ins = getInsets();
        int pos = isHorizontal() ? e.getX() - ins.left - THUMB : e.getY() - ins.top - THUMB;
        double f = Math.max(0, Math.min(1, (double) pos / trackLength()));
        if (!isHorizontal()) {
            f = 1 - f;
        }
        return minimum + (int) Math.round(f * (maximum - minimum));
    }

    private int toPosition(int value) {
        int span = Math.max(maximum - minimum, 1);
        double f = (double) (value - minimum) / span;
        if (!isHorizontal()) {
            f = 1 - f;
        }
        return THUMB + (int) Math.round(f * trackLength());
    }

    public int getMinimum() {
        return minimum;
    }

    public void setMinimum(int minimum) {
        this.minimum = minimum;
        fireStateChanged();
        repaint();
    }

    public int getMaximum() {
        return maximum;
    }

    public void setMaximum(int maximum) {
        this.maximum = maximum;
        fireStateChanged();
        repaint();
    }

    public int getMinValue() {
        return minValue;
    }

    public void setMinValue(int v) {
        int old = minValue;
        if (old != v) {
            minValue = v;
            firePropertyChange("minValue", old, v);
            fireStateChanged();
            repaint();
        }
    }

    public int getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(int v) {
        int old = maxValue;
        if (old != v) {
            maxValue = v;
            firePropertyChange("maxValue", old, v);
            fireStateChanged();
            repaint();
        }
    }

    public void setValues(int minValue, int maxValue) {
        setMinValue(minValue);
        setMaxValue(maxValue);
    }

    public void addChangeListener(ChangeListener l) {
        changeListeners.add(ChangeListener.class, l);
    }

    public void removeChangeListener(ChangeListener l) {
        changeListeners.remove(ChangeListener.class, l);
    }

    protected void fireStateChanged() {
        ChangeEvent e = new ChangeEvent(this);
        ChangeListener[] ls = changeListeners.getListeners(ChangeListener.class);
        for (int i = 0; i < ls.length; i++) {
            ls[i].stateChanged(e);
        }
    }

    public Dimension getPreferredSize() {
        if (isPreferredSizeSet()) {
            return super.getPreferredSize();
        }
        return isHorizontal() ? new Dimension(150, 20) : new Dimension(20, 150);
    }

    protected void paintComponent(Graphics g) {
        Insets ins = getInsets();
        int w = getWidth() - ins.left - ins.right;
        int h = getHeight() - ins.top - ins.bottom;
        int lo = toPosition(minValue);
        int hi = toPosition(maxValue);
        g.setColor(getBackground());
        g.fillRect(ins.left, ins.top, w, h);
        if (isHorizontal()) {
            int y = ins.top + h / 2;
            g.setColor(Color.gray);
            g.fillRect(ins.left + THUMB, y - 2, trackLength(), 4);
            g.setColor(Color.darkGray);
            g.fillRect(ins.left + lo, y - 2, hi - lo, 4);
            g.fillRect(ins.left + lo - THUMB, ins.top + 2, THUMB, h - 4);
            g.fillRect(ins.left + hi, ins.top + 2, THUMB, h - 4);
        } else {
            int x = ins.left + w / 2;
            g.setColor(Color.gray);
            g.fillRect(x - 2, ins.top + THUMB, 4, trackLength());
            g.setColor(Color.darkGray);
            g.fillRect(x - 2, ins.top + hi, 4, lo - hi);
            g.fillRect(ins.left + 2, ins.top + hi - THUMB, w - 4, THUMB);
            g.fillRect(ins.left + 2, ins.top + lo, w - 4, THUMB);
        }
    }
}
