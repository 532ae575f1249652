/*
 * Draws one node's histogram of one property as a small bar chart that can sit inside a table
 * cell. A ChartPanelColumn sets the bin layout and end labels for a property from its global
 * minimum, maximum and type, and it is cached in a static list shared by every panel.
 * HistogramBars then asks the node's graph for counts per bin, marked bins and, for continuous
 * properties, a 50-point distribution. initChart loads these into the BarChart, and paint draws
 * the distribution curve or a single-value marker on top.
 */
package beldetia.clustering.gui.component;

import beldetia.clustering.MBaseNode;
import beldetia.clustering.gui.MWrapNode;

import com.objectplanet.chart.BarChart;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class ChartPanel extends JPanel implements TableCellRenderer {
  /**
   * intervalCount starts at this value and is never reassigned here, so the bars, the color slots
   * and the cached column bins all match.
   */
  public static final int DEFAULT_INTERVAL_COUNT = 6;
  private MWrapNode wrapNode = null;
  private int propertyNumber;
  private int intervalCount = DEFAULT_INTERVAL_COUNT;
  BarChart chart=null;
  HistogramBars bars=null;
  ChartPanelColumn column=null;

  /**
   * Used only by getMChartPanelCellRenderer. The result has no chart, column or bars, and serves
   * only to hand back cell values.
   */
  private ChartPanel() {}

  /**
   * Indexed by property number. The entry is created from whichever node asks first, which works
   * because the layout depends only on global min, max and type.
   */
  private static Vector columns = new Vector(10);
  private synchronized ChartPanelColumn getColumn() {
    // Pads with nulls so that set(propertyNumber) is in range; for example, size 2 and property 4
    // adds three nulls.
    while (propertyNumber >= columns.size()) {
	  columns.add(null);
    }
    if (columns.get(propertyNumber)==null)
      columns.set(propertyNumber, new ChartPanelColumn(wrapNode, propertyNumber, DEFAULT_INTERVAL_COUNT));
    return (ChartPanelColumn)columns.get(propertyNumber);
  }

  public ChartPanel(MWrapNode wrpNode, int propNumber) {
    wrapNode = wrpNode;
    propertyNumber = propNumber;
    initChart();
  }

  protected void finalize() throws Throwable {
    super.finalize();
    wrapNode = null;
    chart=null;
    bars=null;
    column = null;
    removeAll();
  }

  private void initChart() {
    setLayout(new BorderLayout());
    chart = new BarChart(intervalCount);
    chart.setValueLinesOn(true);
    try {
      column = getColumn();
      bars = new HistogramBars(column, wrapNode);

      // Bins that each hold a single integer value get half-width bars with gaps between them,
      // while wider bins and continuous data fill their slot.
      chart.setBarWidth(column.isDiscrete() && column.getColumnWidth()==1 ? 0.5 : 1);

      chart.setBackground(TreeTable.shadeColor);
      // Sample 0's color is set and then read back as the base color. With multi-color on, each
      // bar j is colored separately, red where the graph reports that bin as marked.
      chart.setSampleColor(0, ClusterViewer.MARK_COLOR);
      boolean[] selected = bars.getSelected();
      Color c = chart.getSampleColor(0);
      for (int j = 0; j < intervalCount; j++) {
        if (selected!=null && selected[j])
          chart.setSampleColor(j, Color.red);
        else
          chart.setSampleColor(j, c);
      }
      // The y axis tops out at the largest bin count, so the tallest bar fills the chart.
      chart.setRange(0, bars.getMaxScale());

      chart.setSampleValues(0, bars.getValues());
      chart.setBarLabelsOn(true);
      chart.setMultiColorOn(true);
      chart.setBarLabels(column.getLabels());
      add("Center", chart);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static ChartPanel getMChartPanelCellRenderer() {
    return new ChartPanel();
  }

  public void paint(Graphics g) {
      super.paint(g);

    // The overlays are drawn after super.paint so they sit on top of the chart, placed within its
    // plot rectangle.
    java.awt.Rectangle r = chart.getGraphBounds();
    //Draw distribution
    if (!column.isDiscrete()) {
      // Point i maps to x = r.x + 1 + r.width*i/n and y rises from the bottom by
      // (height-1)*dist[i], so values 0..1 span the plot; for example, width 100, n 50 and i 25
      // give x = r.x + 51.
      double[] dist = bars.getDistribution();
      int xp = 0; int yp = 0;
      // The blue pass is shifted one pixel right and down, and the yellow pass is drawn over it,
      // giving the curve a shadow.
      g.setColor(Color.BLUE);
      for (int i = 0; i < dist.length; i++) {
	int x = r.x + 1 + (int)(r.width * (double)i / dist.length) + 1;
	int y = r.y + r.height - (int) ((r.height - 1) * dist[i])+1;
	// Skips the first point and any segment with an end on or below the bottom edge, so zero
	// stretches are not traced along the axis.
	if (i != 0 && yp < r.y+r.height && y < r.y+r.height)
	  g.drawLine(xp, yp, x, y);
	xp = x; yp = y;
      }

      g.setColor(Color.YELLOW);
      for (int i = 0; i < dist.length; i++) {
	int x = r.x + 1 + (int)(r.width * (double)i / dist.length);
	int y = r.y + r.height - (int) ((r.height - 1) * dist[i]);
	if (i != 0 && yp < r.y+r.height && y < r.y+r.height)
	  g.drawLine(xp, yp, x, y);
	xp = x; yp = y;
      }
    }
    // Leaf nodes get a line at their own value, but only for discrete bins wider than one value,
    // where a bar alone would not show where the value falls.
    if (bars.isSingleValue() && column.isDiscrete() && column.getColumnWidth()!=1) {
        double w = (column.getMaxValue() - column.getMinValue());
        // This check prevents a division by zero when the minimum equals the maximum.
        if (w>0) {
          // The value is placed linearly between min and max; for example, min 3, max 20, value 11
          // and width 170 give x = r.x + 80. The next two lines keep the line inside the frame
          // edges.
          int x = r.x + (int)(r.width*(bars.getValue()-column.getMinValue())/w);
	       	if (x == r.x) x++;
	       	while (x>=r.x+r.width-1) x--;
	      	g.setColor(Color.YELLOW);
	      	g.drawLine(x,r.y+1,x,r.y+r.height-1);
	      	g.setColor(Color.BLUE);
	      	g.drawLine(x+1,r.y+2,x+1,r.y+r.height-1);
        }
    }
  }

  /**
   * Returns the ChartPanel stored as the cell value, after giving it a bottom and right border in
   * the grid color, so every cell value must be a ChartPanel.
   */
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,boolean hasFocus, int row, int column) {
    ((ChartPanel)value).setBorder(BorderFactory.createMatteBorder(0,0,1,1,table.getGridColor()));
    return (ChartPanel)value;
  }

  /**
   * Bin layout for one property; only the first and last labels are filled, and the rest stay
   * empty.
   */
  private static class ChartPanelColumn {
    private boolean discrete = false;
    private String[] labels = null;
    private Object propMin = null;
    private Object propMax = null;

    private int columnCount = 0;
    private int propNumber = 0;

    private int firstColValue = 0;
    private int lastColValue = 0;
    private int columnWidth = 0;

    private double minValue=0;
    private double maxValue=0;

    public ChartPanelColumn(MWrapNode wrpNode, int prpNumber, int colCount) {
      columnCount = colCount;
      propNumber = prpNumber;
      Object propertyMin = wrpNode.getPropertyGlobalMin(propNumber);
      Object propertyMax = wrpNode.getPropertyGlobalMax(propNumber);
      // Type code 2 is treated as discrete with integer values, and every other code as
      // continuous.
      discrete = wrpNode.getPropertyType(propNumber)==2;

      labels = new String[columnCount];
      Arrays.fill(labels, "");
      // Widens the range until the number of values is a multiple of the bin count. Min 3, max 15
      // and 6 bins turn 13 values into 18, so the last value is 20, the width is 3 and the labels
      // are 3..5 and 18..20. Min 1, max 4 pads to 1..6, with width 1 and labels 1 and 6.
      if (discrete) {
        firstColValue = ((Number)propertyMin).intValue();
        lastColValue = ((Number)propertyMax).intValue();
        int valueCount = lastColValue-firstColValue+1;
        if (valueCount<columnCount)
          lastColValue = firstColValue+columnCount-1;
        else {
          if (valueCount%columnCount!=0) {
            valueCount = ((valueCount/columnCount)+1)*columnCount;
            lastColValue = firstColValue+valueCount-1;
          }
        }
        columnWidth=(lastColValue-firstColValue+1)/columnCount;
        if (columnWidth==1) {
          labels[0] = ""+firstColValue;
          labels[labels.length-1] = ""+lastColValue;
        } else {
          labels[0] = ""+firstColValue+".."+(firstColValue+columnWidth-1);
          labels[labels.length-1] = ""+(lastColValue-columnWidth+1)+".."+lastColValue;
        }

        // The counting bounds are shifted half a unit so that integer values never sit on a bin
        // edge, while minValue and maxValue keep the integer ends for the marker.
        propertyMin = new Double(firstColValue - 0.5);
        propertyMax = new Double(lastColValue + 0.5);
        minValue = firstColValue;
        maxValue = lastColValue;
      } else {
        // Continuous properties keep the raw global bounds for both counting and the curve.
        minValue = ((Number) propertyMin).doubleValue();
        maxValue = ((Number) propertyMax).doubleValue();

        labels[0] = TreeTableModel.format(propertyMin);
        labels[labels.length-1] = TreeTableModel.format(propertyMax);
      }

      propMin = propertyMin;
      propMax = propertyMax;
    }

    public boolean isDiscrete() { return discrete; }
    public int getColumnCount() { return columnCount; }
    public Object getPropMin() { return propMin; }
    public Object getPropMax() { return propMax; }
    public int getPropertyNumber() { return propNumber; }
    public double getMinValue() { return minValue; }
    public double getMaxValue() { return maxValue; }
    public String[] getLabels() { return labels; }
    public int getColumnWidth() { return columnWidth; }
  }

  private static class HistogramBars {
    private double[] values = null;
    private double[] distribution = null;
    private boolean[] selected = null;
    private boolean singleValue = false;
    private double value = 0;
		private double maxscale = 0;

    public boolean isSingleValue() { return singleValue; }
    public double[] getValues() { return values; }
    public double getValue() { return value; }
    public boolean[] getSelected() { return selected; }
    public double getMaxScale() { return maxscale; }
    public double[] getDistribution() { return distribution; }

    /**
     * Counts come from the node's graph over propMin..propMax in columnCount bins, and maxscale is
     * the largest count, or 0 when every bin is empty.
     */
    public HistogramBars(ChartPanelColumn column, MWrapNode wrapNode) {

    // A node with no children stands for one item, so its own value is kept for the marker line in
    // paint.
    if (wrapNode.getChildCount()==0) {
        value = ((Number)wrapNode.getProperty(column.getPropertyNumber())).doubleValue();
        singleValue = true;
      }

      MBaseNode baseNode = wrapNode.getNode();

      int[] v = baseNode.getGraph().getPropertyInIntervalCountsNodeLevel(
          wrapNode.getPropertyKey(column.getPropertyNumber()), baseNode,
          column.getPropMin(), column.getPropMax(), column.getColumnCount());
      // initChart indexes these flags by bin to color the bars.
      selected = baseNode.getGraph().isMarkedInIntervals();

      maxscale = 0;
      values = new double[v.length];
      for (int i=0; i<v.length; i++) {
        values[i] = v[i];
        if (maxscale < values[i])
          maxscale = values[i];
      }

      // Only continuous properties get the 50-point curve, and it spans minValue..maxValue rather
      // than the padded bounds.
      if (!column.isDiscrete()) {
        distribution = baseNode.getGraph().getPropertyInIntervalDistributionNodeLevel(
            wrapNode.getPropertyKey(column.getPropertyNumber()), baseNode,
            column.getMinValue(), column.getMaxValue(), 50);
      }
    }
  }
}
