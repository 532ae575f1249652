package beldetia.marvin.view.swing.modules;

import java.awt.Color;

/**
 * Gives the colors of the rows of a table (e.g. by the record ID colors).
 */
public interface RowColorFunction {

    /**
     * The background of a row.
     * @param row the row
     * @return the color, or {@code null} for the default
     */
    Color rowBackground(int row);

    /**
     * The foreground of a row.
     * @param row the row
     * @return the color, or {@code null} for the default
     */
    Color rowForeground(int row);
}
