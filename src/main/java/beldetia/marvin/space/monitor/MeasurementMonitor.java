package beldetia.marvin.space.monitor;

import beldetia.marvin.space.Colors;
import beldetia.marvin.space.ComponentElement;
import beldetia.marvin.space.GraphicComponent;
import beldetia.marvin.util.GeomCalc;

import java.text.NumberFormat;

/**
 * The monitor subclass for enumerates the measurement monitors
 *
 */
public abstract class MeasurementMonitor extends Monitor {


    /** The measurement value */
    protected double measurement = -1.0;

    /** The coordinates where to put the measurement label */
    protected double[] textPosWindow = null;

    /** The unit of the measurement. */
    protected String measure = "";

    /** The label of the measurement */
    protected Label label = null;


    /** Monitor block constructor should not be seen */
    protected MeasurementMonitor() {
    }


    /** Set a label for this monitor */
    public void setLabel(Label label) {
        this.label = label;
    }


    /* Selectable and GraphicComponent implementations */

    /** Add a component to the monitor.
      * @param item the element to outline.
      * maximumItemCount() gives the number of the componets for this monitor,
      * use the method isFull to detect a full monitor.
      * @see Monitor#isFull
      * @see Monitor#maximumItemCount
      * @see GraphicComponent
      */
    public void selectItem(ComponentElement item) {
        // Once the monitor is full, further items are silently ignored.
        if (selectionPointer == selectedItems.length) {
            return;
        }
        // The item's description is cleared when it joins a measurement.
        item.setDescription(null);
        selectedItems[selectionPointer] = item;

        float[] c = new float[3];
        item.getCoordinates(c);
        // A GeomCalc vector handle holding the item's coordinates at selection time is kept per
        // slot.
        selectedItemCoordinates[selectionPointer] = GeomCalc.newVector(c);
        selectionPointer++;
    }

    /** If any measurement selected component was moved then the measurement
      * should be recalculated also. */
    public void receiveNotificationOnCoordinateChange(GraphicComponent element) {
        super.receiveNotificationOnCoordinateChange(element);
        // Any move of a selected component triggers a recalculation.
        refresh();
    }

    /** Calculate the measurement value, that is depends on the type of
      * monitors.  */
    public abstract double measurement();


    /** Get the coordinates of the outlined components center point
      * @param c the coordinates of the outlined component */
    public void getCoordinates(float[] c) {
        // A partially filled monitor leaves c unchanged.
        if (isFull()) {
            int center = GeomCalc.newVector();
            for (int i = 0; i < maximumItemCount(); i++) {
                GeomCalc.increase(center, selectedItemCoordinates[i]);
            }
            // Mean of the item coordinates. Items at x=0 and x=4 give a center x of 2.
            GeomCalc.scale(center, 1.0f / maximumItemCount());
            c[0] = GeomCalc.getX(center);
            c[1] = GeomCalc.getY(center);
            c[2] = GeomCalc.getZ(center);
            GeomCalc.deleteVector(center);
        }
    }


    /** Get the coordinates of the outlined component
      * @param c the coordinates of the outlined component */
    public void getCoordinates(ComponentElement element, float[] c) {
        getCoordinates(c);
    }


    /** Return measurmanet and it's measure unit. */
    public String getDescription() {
        NumberFormat nf = NumberFormat.getInstance();
        // Uses default-locale formatting with at most two decimals, and the unit is appended
        // without a space. For example, 1.2345 becomes "1.23" followed by measure.
        nf.setMaximumFractionDigits(2);
        return nf.format(measurement) + measure;
    }

    /** @return getDescription() */
    public String getDescription(ComponentElement element) {
        return getDescription();
    }


    /** Resets and recalculates the measurement. */
    public void refresh() {
        // -1.0 marks the value as not calculated. The return value of measurement() is discarded,
        // so the field holds a new value only if measurement() stores it.
        this.measurement = -1.0;
        measurement();
    }



    /*   other things few   */

    /** Get this monitor's color. */
    protected byte[] getMonitorColor()
    {
        // The selection color overrides the label color.
        if (active)
            return Colors.selected;

        if (label != null)
            return label.getForegroundColor();

        return Colors.green;
    }

}
