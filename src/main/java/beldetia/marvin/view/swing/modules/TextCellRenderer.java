/*
 * Renders JTable cells with a read-only styled text pane that is refilled for each cell. The
 * colours come from the table, its header or an optional row colour function, and the cell value
 * is shown as plain or HTML text. In HTML mode each newline-separated line becomes a separate
 * line, and a "key=value" line shows its key in bold. When the text needs more room than the cell
 * gives, paint draws a zigzag torn edge along the clipped bottom or right side, and otherwise a
 * plain grid line there. Validation, repaint and most property-change notifications are emptied,
 * as is usual for a renderer component reused across cells.
 */
package beldetia.marvin.view.swing.modules;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.GeneralPath;
import java.util.StringTokenizer;

import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class TextCellRenderer extends JTextPane implements TableCellRenderer {
    /**
     * Bit in the options mask; when set, header colours are the fallback colours in
     * getTableCellRendererComponent instead of the table's.
     */
    public static final int HEADER = 1;

    private int options;
    /**
     * Only affects HTML content: true separates lines with br tags, false puts each line in its
     * own NOWRAP table row. It does not change the pane's own wrapping.
     */
    private boolean lineWrap;
    private RowColorFunction rowColorFunc;
    /**
     * Colour of the grid line and torn-edge outlines; it starts as the foreground and is replaced
     * by the table's grid colour on every render call.
     */
    private Color gridColor;


    public TextCellRenderer(int opts, RowColorFunction rcf) {
        super();
        setEditable(false);
        setLineWrap(true);
        options = opts;
        rowColorFunc = rcf;
        gridColor = getForeground();
    }


    public boolean getLineWrap() {
        return lineWrap;
    }


    public void setLineWrap(boolean w) {
        lineWrap = w;
    }


    public void paint(Graphics g0) {
        super.paint(g0);
        Dimension prefsz = getPreferredSize();
        Dimension sz = getSize();
        Graphics2D g = (Graphics2D)g0;
        // Tooth size is a third of the font line height, so a 15 px line gives d = 5 and one tooth
        // every 10 px.
        int d = g.getFontMetrics().getHeight() / 3;
        // A preferred height above the real height means text is cut off at the bottom, so teeth
        // replace the bottom grid line.
        if ( prefsz.height > sz.height ) {
            int x, y = sz.height;
            // Teeth run from the right edge leftwards, each 2*d wide, and stop once x reaches 0.
            for ( x = sz.width - 1; x > 0; x -= 2*d ) {
                drawTornEdge(g, x, y, d, d, false);
            }
        } else {
            g0.setColor(gridColor);
            g0.drawLine(0, sz.height-1, sz.width-1, sz.height-1);
        }
        // The same check for the right side; here the teeth run upward from the bottom.
        if ( prefsz.width > sz.width ) {
            int x = sz.width, y;
            for ( y = sz.height - 1; y > 0; y -= 2*d ) {
                drawTornEdge(g, x, y, d, d, true);
            }
        } else {
            g0.setColor(gridColor);
            g0.drawLine(sz.width-1, 0, sz.width-1, sz.height-1);
        }
    }


    /**
     * Draws one triangular tooth from (x,y), pointing into the cell by dx and dy: left for a
     * vertical edge, up for a horizontal one. The closed triangle is filled with the background to
     * hide the text under it, and only its two slanted sides are stroked.
     */
    private void drawTornEdge(Graphics2D g, int x, int y, int dx, int dy, boolean vert) {
        GeneralPath gpf = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 4);
        gpf.moveTo(x, y);
        if ( vert ) {
            gpf.lineTo(x - dx, y - dy);
            gpf.lineTo(x, y - 2*dy);
        } else {
            gpf.lineTo(x - dx, y - dy);
            gpf.lineTo(x - 2*dx, y);
        }
        // Cloned before closing the path, so the outline drawn later stays open along the cell
        // edge.
        GeneralPath gpd = (GeneralPath)gpf.clone();
        gpf.lineTo(x, y);
        g.setColor(getBackground());
        g.fill(gpf);
        g.setColor(gridColor);
        g.draw(gpd);
    }


    /**
     * Colour precedence is that a focused cell takes the selection colours over everything.
     * Otherwise the row function's colours win, falling back to the header or table colours. The
     * isSelected flag is not consulted.
     */
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, 
                                                   boolean hasFocus, int row, int column)  {
        Color bg = rowColorFunc != null ? rowColorFunc.rowBackground(row) : null;
        Color fg = rowColorFunc != null ? rowColorFunc.rowForeground(row) : null;
        gridColor = table.getGridColor();
        if ( hasFocus ) {
            fg = table.getSelectionForeground();
            super.setBackground(table.getSelectionBackground());
        }
        else if ( (options & HEADER) != 0 ) {
            JTableHeader h = table.getTableHeader();
            if ( fg == null )
                fg = h.getForeground();
            super.setBackground(bg != null ? bg : h.getBackground());
        } else {
            if ( fg == null )
                fg = table.getForeground();
            super.setBackground(bg != null ? bg : table.getBackground());
        }
        super.setForeground(fg);

        // A null value is shown as empty text.
        String s = value != null ? value.toString() : "";
        boolean html = getContentType().equals("text/html");
        if ( html ) {
            // StringTokenizer drops empty tokens, so blank lines vanish. For example, "a = 1\nb"
            // with line wrap gives "<b>a</b> = 1<br>\nb".
            StringTokenizer st = new StringTokenizer(s, "\n");
            StringBuffer sb = new StringBuffer();
            int n,i;
            if ( !lineWrap )
                sb.append("<table CELLSPACING=0 CELLPADDING=0><tr>\n<td NOWRAP>");
            for ( i = 0; st.hasMoreTokens(); ++i ) {
                if ( i != 0 ) {
                    if ( lineWrap )
                        sb.append("<br>\n");
                    else {
                        sb.append("</td></tr>\n<tr><td NOWRAP>");
                    }
                }
                s = st.nextToken();
                // Only the first '=' splits the line; any later '=' stays in the value part.
                n = s.indexOf('=');
                if ( n >= 0 ) {
                    sb.append("<b>");
                    sb.append(s.substring(0, n).trim());
                    sb.append("</b>");
                    sb.append(" = ");
                    sb.append(s.substring(n+1).trim());
                } else {
                    sb.append(s);
                }
            }
            if ( !lineWrap )
                sb.append("</td></tr></table>");
            s = sb.toString();
        }
        setText(s);
        Font font = getFont();
        if ( font != null ) {
            // Font attributes are reapplied after setText, because the new text does not carry
            // them.
            setJTextPaneFont(font, fg);
        }
        return this;
    }


    /**
     * Copies the component font's family, size, bold and italic flags plus the given foreground
     * into the input attributes. It then merges them (replace=false) over the whole document; the
     * +1 also covers the document's trailing implicit newline.
     */
    private void setJTextPaneFont(Font font, Color fg) {
        MutableAttributeSet attrs = getInputAttributes();

        StyleConstants.setFontFamily(attrs, font.getFamily());
        StyleConstants.setFontSize(attrs, font.getSize());
        StyleConstants.setItalic(attrs, (font.getStyle() & Font.ITALIC) != 0);
        StyleConstants.setBold(attrs, (font.getStyle() & Font.BOLD) != 0);
        StyleConstants.setForeground(attrs, fg);

        StyledDocument doc = getStyledDocument();
        doc.setCharacterAttributes(0, doc.getLength() + 1, attrs, false);
    }    


    /**
     * Validation and repaint requests are no-ops; the table positions and paints the renderer
     * itself.
     */
    public void invalidate()
    {}

    public void revalidate()
    {}

    public void validate()
    {}

    public void repaint()
    {}

    public void repaint(Rectangle r)
    {}


    public void repaint(int x, int y, int width, int height)
    {}

    public void firePropertyChange(String propertyName, boolean oldValue, boolean newValue)
    {}


    /**
     * Only "document" changes are passed on, so the pane's UI can still react to a replaced
     * document.
     */
    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue)
    {
        if("document".equals(propertyName))
            super.firePropertyChange(propertyName, oldValue, newValue);
    }
}
