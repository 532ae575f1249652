package beldetia.marvin.util;

/**
 * A print device of the viewer, loaded by class name.
 */
public interface PrintControl {

    /**
     * Sets the panel whose content is printed.
     * @throws ClassCastException if the content is not of the kind the
     * device prints
     */
    void setContent(Object content) throws ClassCastException;

    /**
     * Asks for the print settings.
     * @param type what to print: 0 the current cell, 1 the visible cells, 2 all
     * @throws CancelPrintException if printing is cancelled
     */
    void initSettings(int type) throws CancelPrintException;

    /**
     * Prints.
     */
    void doPrint();
}
