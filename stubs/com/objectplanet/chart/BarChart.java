// Stand-in for com.objectplanet.chart.BarChart, which no registry serves: a small working bar
// chart component with one series of samples, a value range, value lines and bar labels.
package com.objectplanet.chart;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;

/**
 * Draws the samples of series 0 as vertical bars, scaled from 0 to the upper value of range 0.
 */
public class BarChart extends JComponent {

    private static final int MARGIN = 4;

    private double[] values;
    private Color[] sampleColors;
    private String[] barLabels = null;
    private double rangeMax = 1;
    private double barWidth = 0.8;
    private boolean valueLinesOn = false;
    private boolean barLabelsOn = false;
    private boolean multiColorOn = false;

    /**
     * @param sampleCount number of samples (bars)
     */
    public BarChart(int sampleCount) {
        values = new double[sampleCount];
        sampleColors = new Color[sampleCount];
        for (int i = 0; i < sampleCount; i++) {
            sampleColors[i] = Color.gray;
        }
        setOpaque(true);
        setBackground(Color.white);
    }

    public void setValueLinesOn(boolean b) {
        valueLinesOn = b;
        repaint();
    }

    /**
     * @param w width of a bar relative to its slot, 0..1
     */
    public void setBarWidth(double w) {
        barWidth = w;
        repaint();
    }

    public void setSampleColor(int index, Color c) {
        sampleColors[index] = c;
        repaint();
    }

    public Color getSampleColor(int index) {
        return sampleColors[index];
    }

    /**
     * Sets the upper value of a range; the chart has the one range 0, starting at 0.
     */
    public void setRange(int index, double max) {
        rangeMax = max;
        repaint();
    }

    /**
     * Sets the values of a series; the chart shows series 0.
     */
    public void setSampleValues(int series, double[] v) {
        values = v.clone();
        repaint();
    }

    public void setBarLabelsOn(boolean b) {
        barLabelsOn = b;
        repaint();
    }

    /**
     * If on, each bar has its own sample color; otherwise all bars have the color of sample 0.
     */
    public void setMultiColorOn(boolean b) {
        multiColorOn = b;
        repaint();
    }

    public void setBarLabels(String[] labels) {
        barLabels = labels;
        repaint();
    }

    /**
     * @return the area in which the bars are drawn
     */
    public Rectangle getGraphBounds() {
        int labelHeight = (barLabelsOn && getFont() != null) ? getFontMetrics(getFont()).getHeight() : 0;
        return new Rectangle(MARGIN, MARGIN, Math.max(getWidth() - 2 * MARGIN, 0),
                Math.max(getHeight() - 2 * MARGIN - labelHeight, 0));
    }

    public Dimension getPreferredSize() {
        return isPreferredSizeSet() ? super.getPreferredSize() : new Dimension(120, 60);
    }

    protected void paintComponent(Graphics g) {
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
        Rectangle r = getGraphBounds();
        if (valueLinesOn) {
            g.setColor(Color.lightGray);
            for (int i = 1; i < 4; i++) {
                int y = r.y + r.height - r.height * i / 4;
                g.drawLine(r.x, y, r.x + r.width, y);
            }
        }
        int n = values.length;
        if (n > 0) {
            double slot = (double) r.width / n;
            FontMetrics fm = g.getFontMetrics();
            for (int i = 0; i < n; i++) {
                double v = Math.max(0, Math.min(values[i], rangeMax));
                int h = rangeMax > 0 ? (int) Math.round(r.height * v / rangeMax) : 0;
                int w = Math.max((int) Math.round(slot * barWidth), 1);
                int x = r.x + (int) Math.round(slot * i + (slot - w) / 2);
                g.setColor(multiColorOn && i < sampleColors.length ? sampleColors[i] : sampleColors[0]);
                g.fillRect(x, r.y + r.height - h, w, h);
                if (barLabelsOn && barLabels != null && i < barLabels.length && barLabels[i] != null) {
                    g.setColor(getForeground());
                    int lx = r.x + (int) Math.round(slot * i + (slot - fm.stringWidth(barLabels[i])) / 2);
                    g.drawString(barLabels[i], lx, r.y + r.height + fm.getAscent());
                }
            }
        }
        g.setColor(Color.darkGray);
        g.drawLine(r.x, r.y + r.height, r.x + r.width, r.y + r.height);
    }
}
