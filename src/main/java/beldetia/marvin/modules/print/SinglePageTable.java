/*
 * Renders the view panel's current on-screen contents onto one printed page, scaled to fit the
 * imageable area. print accepts only page index 0, and only once, recording it in previousPage. It
 * then picks one of two paths from the view handler's name. A spreadsheet view has its first child
 * scroll pane, and any table header, painted scaled and centered. Other views have each child
 * except scrollbars and progress bars resized, placed and printed, with label, text area and
 * MolButton text drawn directly at a scaled font size; each component's size is put back after it
 * is drawn.
 */
package beldetia.marvin.modules.print;

import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.StringTokenizer;

import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.JTableHeader;

/*print provider working with a single page. Only prints the visible components.*/
class SinglePageTable implements PrintProvider {

    /**
     * Panel whose children are printed; its view handler's name decides which rendering path is
     * used.
     */
    private ViewPanel viewPanel;
    /**
     * Index of the page already printed, or -1 before any print call; it ends the page sequence
     * and makes a repeated request for page 0 return NO_SUCH_PAGE.
     */
    private int previousPage = -1;

    public SinglePageTable(ViewPanel viewPanel){
        this.viewPanel = viewPanel;
    }

    //only one page is provided here.
    public boolean hasMorePages(){
       // True until print has run for page 0, since that stores 0 here.
       return previousPage == -1;
    }

    public boolean isMultiPageSupported(){
        return false;
    }

    /**
     * Printing page 0 the first time returns PAGE_EXISTS; every higher index, and any second
     * request for page 0, returns NO_SUCH_PAGE, so printing stops after one page.
     */
    public int print(Graphics g, PageFormat pageFormat, final int pageIndex) throws PrinterException  {
       if (pageIndex > 0 ){     //meaningless after
            return Printable.NO_SUCH_PAGE;
        }
        if (pageIndex == previousPage) { //waiting for feedback on single page. loop avoidance.
            return Printable.NO_SUCH_PAGE;
        }
        previousPage = pageIndex; //this is the last page.

        //imageable area of the page
        Dimension d = new Dimension();
        // The double imageable width and height are stored in an int Dimension, which
        // printVisibleComponents uses as its target size.
        d.setSize(pageFormat.getImageableWidth(), pageFormat.getImageableHeight());

        // A spreadsheet view holds its table inside a scroll pane, so it is painted through the
        // viewport instead of component by component.
        if ( viewPanel.getViewHandler().getNameAndArgs().startsWith("SpreadsheetView") ) {  //this no jtable,it is jscroolpane
            getVisibleComponentRenderer().printJScrollPane((Graphics2D) g, pageFormat); //print spreadsheet
        } else {  //normal case
            getVisibleComponentRenderer().printVisibleComponents((Graphics2D) g, d); //print visible components in image area
        }

        return Printable.PAGE_EXISTS;
    }

    //component renderer
    private VisibleComponentRenderer vcr = null;
    /**
     * Creates the renderer on first use and reuses it afterwards; the renderer keeps no fields of
     * its own and only reads viewPanel.
     */
    private VisibleComponentRenderer getVisibleComponentRenderer(){
        if ( vcr == null ){
            vcr = new VisibleComponentRenderer();
        }
        return vcr;
    }
        /** helper class, for render. Correctly SCALEs
    */
    private class VisibleComponentRenderer{

        /**
         * Scrollbars and progress bars are left off the page, and their extent is removed from the
         * panel size before the scale is computed.
         */
        private boolean isSkipComponent(Component c ){
            return (c instanceof JScrollBar || c instanceof Scrollbar || c instanceof JProgressBar);
        }

        //method for print JScrollPane
        void printJScrollPane(Graphics2D g, PageFormat pageFormat ){
            // Returns without drawing when the panel's first child is not a scroll pane; a header
            // is only found when the viewport's first child is a JTable, and its height is added
            // to the area that must fit the page.
            JScrollPane scrollpane = null;
            JTableHeader theader = null;

            if ( viewPanel.getComponent(0) instanceof JScrollPane ){
                scrollpane = (JScrollPane) viewPanel.getComponent(0);
                if (scrollpane.getViewport().getComponent(0) instanceof JTable)
                    theader = ((JTable) scrollpane.getViewport().getComponent(0)).getTableHeader();
            } else {
                return;
            }

            double pageWidth = pageFormat.getImageableWidth();
            double pageHeight = pageFormat.getImageableHeight();
            Rectangle viewportRect = scrollpane.getViewportBorderBounds();

            double thh = 0;

            if (theader != null){
                thh = theader.getHeight();
            }

            double scaleX = (pageWidth)/(viewportRect.width);//scale component
            double scaleY = (pageHeight)/(viewportRect.height + thh);//scale component
            // One uniform scale, the smaller ratio, keeps both sides on the page; e.g. a 400x300
            // viewport with a 20 px header on a 500x480 page gives scaleX 1.25 and scaleY 480/320
            // = 1.5, so 1.25 is used.
            double scale = scaleX > scaleY ? scaleY : scaleX;
            double dx = (pageWidth - viewportRect.width*scale);//unused area on image
            double dy = (pageHeight - (viewportRect.height + thh)*scale);//unused area on image
            // Spare space is split evenly on each side; in the example above width leaves 500 -
            // 400*1.25 = 0, while height leaves 480 - 320*1.25 = 80, so the drawing moves down 40.
            double offsetX = dx > 0 ? dx/2 : 0;
            double offsetY = dy > 0 ? dy/2 : 0;

            Color c = g.getColor();
            g.setColor(Color.white);

            // The whole imageable area is blanked white before painting, and the caller's color is
            // restored afterwards.
            g.fillRect(0,0,(int)pageWidth,(int)pageHeight);

            g.setColor(c);
            g.translate(offsetX, offsetY);

            if (theader != null){
                // The header is painted at the top of the centered area, clipped to the viewport
                // width and header height, and the scale is then undone before the scroll pane is
                // drawn.
                g.scale(scale,scale);
                g.setClip(new Rectangle( 0, 0, (int) Math.ceil(viewportRect.width), (int) Math.ceil(thh)));
                theader.paint(g);
                g.scale((1.0)/scale,(1.0)/scale);
            }

            // The scroll pane paints in its own coordinates at the same scale, clipped to its
            // viewport border bounds.
            g.scale(scale, scale);
            g.setClip(viewportRect);

            scrollpane.paint(g);
            g.scale((1.0)/scale,(1.0)/scale);
        };


        /**
         * Fits the panel, minus skipped bars, into image with one scale factor, centers it along
         * the axis with room to spare, then prints each child at its scaled position and size.
         */
        void printVisibleComponents(Graphics2D g, Dimension image){
            Dimension margin = new Dimension(0,0);
            Dimension d = viewPanel.getSize();
            Component compArr[] = viewPanel.getComponents(); //visible components
            for ( int i=0; i<compArr.length; i++ ){
                if (isSkipComponent(compArr[i])){ //not print scrollbars
                    // A bar wider than tall is treated as horizontal and reduces the height; any
                    // other bar reduces the width.
                    if ( (compArr[i].getSize()).width > (compArr[i].getSize()).height ){
                        d.height = d.height - compArr[i].getSize().height ;
                    }
                    else{
                        d.width = d.width - compArr[i].getSize().width ;
                    }
                }
            }
            double realScaleX = ((double)image.width)/ d.width;//scale component
            double realScaleY = ((double)image.height)/ d.height;//scale component
            // E.g. a 600x400 panel on a 540x720 image gives realScaleX 0.9 and realScaleY 1.8, so
            // 0.9 is used; since 1.8 > 1 the content is centered vertically at ceil((720 - 360) /
            // 2) = 180.
            double realScale = realScaleX < realScaleY ? realScaleX : realScaleY;
            Point offset = new Point(margin.width, margin.height); //component beginning on image
            // Only the axis with the larger ratio has spare room, and it is centered only when
            // that ratio exceeds 1; margin is zero, so offsets otherwise start at 0.
            if ( realScaleX < realScaleY ){
                if ( realScaleY > 1 ){
                    offset.y = margin.height + (int) Math.ceil( ( image.height - d.height*realScale ) / 2 );
                }
            }
            else{
                if ( realScaleX > 1 ){
                    offset.x = margin.width + (int) Math.ceil( ( image.width - d.width*realScale ) / 2 );
                }
            }
            //fill the area of the components
                Color c = g.getColor();
                g.setColor(Color.white);
                // The white fill reaches 3 pixels beyond the scaled area in width and height.
                g.fillRect(offset.x, offset.y, (int) Math.ceil( (d.width)*realScale ) + 3 , (int) Math.ceil( d.height*realScale ) + 3);
                g.setColor(c);
            Rectangle fullrect = new Rectangle(offset.x, offset.y, (int) Math.ceil( d.width*realScale ), (int) Math.ceil( d.height*realScale ));
            // Drawing is clipped to the scaled panel area; the text and image branches narrow the
            // clip per component and reset it to this rectangle afterwards.
            g.setClip( fullrect );
            for ( int i=0; i<compArr.length; i++ ){
                Point p;    //visible components location
                Dimension compDefSize;  //visible components defalut size
                Font defFont = null;    //visible components default font
                Image img = null;
                String s = null;  //current string for JLabel,JTextArea, Molbutton
                int fontSize = -1;   //new size of extended font

                if (isSkipComponent(compArr[i])){
                    continue; //no scrollbars on pic
                }

                // Size and location are read before any resizing, so positions scale from the
                // original layout and the size can be put back.
                compDefSize = compArr[i].getSize();
                p = compArr[i].getLocation();

                if ( compArr[i] instanceof ViewCanvas ){    //special case
                    // A canvas that is 1 pixel high or wide keeps that dimension at 1 and scales
                    // only the other side.
                    if (compDefSize.height==1)     //the special case
                        compArr[i].setSize ( (int) Math.ceil( compDefSize.width*realScale ), 1 );
                    else if (compDefSize.width==1) //the special case
                        compArr[i].setSize ( 1, (int) Math.ceil( compDefSize.height*realScale ) );
                    else                                             //the otherwise case
                        compArr[i].setSize ( (int) Math.ceil( compDefSize.width*realScale ), (int) Math.ceil( compDefSize.height*realScale ) );
                } else if ( compArr[i] instanceof MolButton ){                    //special case
                    // A button with text gets a font size rounded up from the scaled size, and its
                    // text is drawn later; a button without text is first printed into an
                    // offscreen image at its original size, which is later drawn stretched to the
                    // scaled bounds.
                    if ((s = ((MolButton) compArr[i]).getText()) != null){
                        defFont = ((MolButton) compArr[i]).getFont();
                        fontSize = (int) Math.ceil( defFont.getSize()*realScale );
                    } else{
                        img = compArr[i].createImage(compDefSize.width, compDefSize.height);
                        compArr[i].print(img.getGraphics());
                    }
                    compArr[i].setSize ( (int) Math.ceil( compDefSize.width*realScale ), (int) Math.ceil( compDefSize.height*realScale ) );
                } else if ( (compArr[i] instanceof JLabel) || (compArr[i] instanceof JTextArea) ) {   //special case JLabel, JTextArea
                    s = compArr[i] instanceof JLabel ? ((JLabel) compArr[i]).getText() : ((JTextArea) compArr[i]).getText();
                    if ( s != null ){ //step fontsize
                        defFont = compArr[i] instanceof JLabel ? ((JLabel) compArr[i]).getFont() : ((JTextArea) compArr[i]).getFont();
                        // Label and text area fonts are scaled with floor, e.g. 12 pt at 0.9 gives
                        // 10, and the smaller font stays set on the component until it is restored
                        // at the end of the loop.
                        fontSize = (int) Math.floor( defFont.getSize()*realScale );
                        compArr[i].setFont( defFont.deriveFont( (float) fontSize) );
                    }
                    compArr[i].setSize ( (int) Math.ceil( compDefSize.width*realScale ), (int) Math.ceil( compDefSize.height*realScale ) ); //fontSize
                } else if ( compArr[i] instanceof JScrollPane ) {
                    // The scroll pane is marked invalid before resizing so its layout is redone at
                    // the new size.
                    compArr[i].invalidate();
                    compArr[i].setSize ( (int) Math.ceil( compDefSize.width*realScale ), (int) Math.ceil( compDefSize.height*realScale ) );
                }
                // The location is scaled by the same factor, rounded up, and shifted by the
                // centering offset.
                int px = offset.x + (int) Math.ceil( p.x*realScale );   //suitable x position for component on image
                int py = offset.y + (int) Math.ceil( p.y*realScale );   //suitable y position for component on image
                // Everything except MolButtons, and labels or text areas that have text, prints
                // through its own print with g moved to the scaled position; its size is restored
                // right after.
                if (!(compArr[i] instanceof MolButton) && (!((compArr[i] instanceof JLabel) || (compArr[i] instanceof JTextArea)) || (s == null)) ){
                    g.translate(px, py );
                    compArr[i].print(g);
                    compArr[i].setSize(compDefSize);
                    g.translate(-px,-py); //translate & retranslate g to component
                } else {
                    if ( s!=null ) {
                        Dimension d0 = compArr[i].getSize();
                        Color defColor = g.getColor();
                        // Text is clipped to the scaled component bounds and drawn in black with
                        // the scaled font.
                        g.setClip(px, py, d0.width, d0.height);
                        g.setColor(Color.black);
                        g.setFont(defFont.deriveFont((float) fontSize));
                        if ( compArr[i] instanceof JTextArea ){
                            // Text area content is split on newlines, and each baseline moves down
                            // by the font size, starting one font size below the top;
                            // StringTokenizer returns no empty tokens, so blank lines take no
                            // space.
                            StringTokenizer textrows = new StringTokenizer(s, "\n");
                            py += fontSize;
                            while (textrows.hasMoreTokens()){
                                s = textrows.nextToken();
                                g.drawString(s, px, py);
                                py += fontSize;
                            }
                        } else {
                            // A single line of label or button text is drawn with its baseline one
                            // font size below the scaled top.
                            g.drawString(s, px, py + fontSize);
                        }
                        g.setClip( fullrect );
                        g.setColor(defColor);
                    }
                    else{
                        Dimension d0 = compArr[i].getSize();
                        g.setClip(px, py, d0.width, d0.height);
                        // The button's offscreen image is stretched into its scaled bounds and
                        // then flushed.
                        g.drawImage(img, px, py,d0.width, d0.height, null);
                        img.flush();
                        g.setClip( fullrect );
                    }
                }
                // Only components whose text was read get their font set back; every drawn
                // component gets its original size back.
                if (s!=null) compArr[i].setFont(defFont); //step backFont
                compArr[i].setSize ( compDefSize ); //step backSize
            }
        }
    }
}
