package beldetia.struc.graphics;

import beldetia.struc.DPoint3;

import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * This class serves as a container for most of the program logic
 * for the MTextBox class
 *
 */
class MTextBoxModule {

    /**
     * 
     * Wraps the text of the box into lines that fit into the current width
     * of the box.
     * 
     * @param tbox the MTextBox to be processed
     * @param start the start position of the String
     * @param g the Graphics object used for drawing
     * @param fm the FontMetrics object associated with  <I>g</I>
     */
    static void wrap(MTextBox tbox, int start, Graphics g, FontMetrics fm) {
        // Lines are added to the box in order as they are found, so the caller must clear earlier
        // lines before wrapping from start.
        MTextDocument text = tbox.getTextDocument();
        MTextDocument.Portion lastBreak = null;
        int lastBreakEnd = -1;
        // start is reused as the first index of the line being built; every branch that emits a
        // line moves it past the emitted text.
        for (int i = start; i < text.length(); i++) {
            char ch = text.charAt(i);
            // The candidate line always runs from start through i inclusive, so its width includes
            // the current character.
            MTextDocument.Portion portion = text.getPortion(start, i + 1);
            if (ch == '\n') { //necessarily a newline character causes new line
                tbox.addLine(portion);
                start = i + 1;
                lastBreak = null;
            } else {
                double width = portion.portionWidth(g, fm);
                if (width > tbox.currentWidth) { //check if crossed the border
                    // A breaking character that crosses the border stays on the current line,
                    // which may then be wider than the box.
                    if (tbox.getBreakingChars().indexOf(ch) > -1) {
                        tbox.addLine(portion);
                        start = i + 1;
                        lastBreak = null;
                    } else if (lastBreak != null) {
                        tbox.addLine(lastBreak);
                        // i is not reset here, so scanning continues from the overflowing
                        // character while the new line starts back at lastBreakEnd.
                        start = lastBreakEnd;
                        lastBreak = null;
                    } else {
                        // With no earlier break, the line is cut by scanning back from i; if
                        // nothing is found the cut falls at i, so the overflowing character opens
                        // the next line.
                        i = findBreakingCharacter(tbox, text, start, i);
                        tbox.addLine(text.getPortion(start, i));
                        start = i;
                    }
                } else if (tbox.getBreakingChars().indexOf(ch) > -1 && i > start) {
                    lastBreak = portion;
                    lastBreakEnd = i + 1;
                }
            }
            // Row and column are recomputed from the line start after every character, including
            // the last one.
            tbox.setRowAndColumn0(start);
        }
        // Any trailing text without a final newline or overflow becomes the last line; empty text
        // adds no line.
        if (start < text.length()) {
            //finish the line
            tbox.addLine(text.getPortion(start, text.length()));
        }
    }

    //returns the end position of the new text line: scanning back from end,
    //after a breaking character or before a pre-breaking character;
    //end itself if neither is found
    private static int findBreakingCharacter(MTextBox tbox, MTextDocument text,
                                      int start, int end) {
        // The scan stops before start, so a line is never cut to zero length by this search. For
        // example, start 0 and end 5 with a breaking char at 3 returns 4.
        for (int j = end; j > start; j--) {
            if (tbox.getBreakingChars().indexOf(text.charAt(j)) > -1) {
                return j+1;
            } else if (tbox.getPreBreakingChars().indexOf(text.charAt(j)) > -1) {
                return j;
            }
        }
        return end;
    }

    /**
     * If there is not active selection, this method add the  String <I>insertion</I>
     * to the the <tt>MTextDocument</tt> at the current cursor position. If the
     * cursor is at the end of the document, the new String is appended to the
     * end of the document. If there is an active selection,
     * the selected portion is replaced by <I>insertion</I>
     * 
     * @param tbox the text box to process
     * @param insertion the String to insert into the <tt>MTextDocument</tt>
     */
    static void addString(MTextBox tbox, String insertion) {
        MTextDocument text = tbox.getTextDocument();
        int crspos = tbox.cursorPosition;
        int selstart = tbox.getSelectionStartPos();
        int selend = tbox.getSelectionEndPos();
        if (tbox.hasSelection()) {
            // The selection is replaced using its own attributes; the current text attributes are
            // applied only on plain insertion.
            text.replace(selstart, selend - selstart, insertion);
            tbox.setCursorPos0(selstart
                                       + insertion.length());
            tbox.unselectContents();
        } else {
            MTextAttributes attrs = tbox.getCurrentTextAttributes(0);
            // Appending at the end is kept separate from insert because insert is given a position
            // inside the text.
            if (crspos == text.length()) {
                text.append(insertion, attrs);
            } else {
                text.insert(crspos, insertion, attrs);
            }
            tbox.cursorPosition += insertion.length();
        }
        // Every edit turns autoHeight on so the box height can be recomputed from the new content.
        tbox.autoHeight = true;
    }

    /**
     * Either erases the active selection or the character before the cursor
     *
     * @param tbox the text box to process
     */
    static void deleteCharBackwards(MTextBox tbox) {
        int crspos = tbox.cursorPosition;
        if (tbox.hasSelection()) {
            deleteChar(tbox);
            tbox.autoHeight = true;
        } else if (crspos > 0) {
            MTextDocument text = tbox.getTextDocument();
            // The cursor must be moved back after removal, otherwise it would sit one past the
            // shifted text.
            text.remove(crspos - 1, 1);
            tbox.setCursorPos0(crspos-1);
            tbox.autoHeight = true;
        }
    }

    /**
     * Either erases the active selection or the character following the cursor
     *
     * @param tbox the text box to process
     */
    static void deleteChar(MTextBox tbox) {
        MTextDocument text = tbox.getTextDocument();
        int crspos = tbox.cursorPosition;
        int selstart = tbox.getSelectionStartPos();
        int selend = tbox.getSelectionEndPos();
        if (tbox.hasSelection()) {
            text.remove(selstart, selend - selstart);
            // The selection start is read again here, after the text has been removed but before
            // the selection is cleared.
            tbox.setCursorPos0(tbox.getSelectionStartPos());
            tbox.unselectContents();
            tbox.autoHeight = true;
        } else if (crspos < text.length()) {
            // Forward delete leaves the cursor index unchanged because the following text shifts
            // onto it.
            text.remove(crspos, 1);
            tbox.autoHeight = true;
        }
    }

    /**
     * sets the cursor to the first position of the actual row
     *
     * @param tbox the text box to process
     * @param select if true and there is no active selection, an active selection
     * will be created starting from the original cursor position.
     */
    static void cursowToRowStart(MTextBox tbox,
                             boolean select) {
        int col = tbox.cursorColumn;
        tbox.cursorColumn = 0;
        // The row start is derived from the cursor minus its column; for example position 17 in
        // column 5 gives 12.
        int newpos = tbox.cursorPosition - col;
        tbox.setCursorPos(newpos, select);
    }

    /**
     * sets the cursor to the last position of the actual row
     * Note: If this is the last row, the cursor will be put after the last character
     *
     * @param tbox the text box to process
     * @param select if true and there is no active selection, an active selection
     * will be created starting from the original cursor position.
     */
    static void cursowToRowEnd(MTextBox tbox, boolean select) {
        int col = tbox.cursorColumn;
        MTextDocument.Portion line = tbox.getLine(tbox.cursorRow);
        // A trailing newline is excluded so the cursor stops before it rather than moving onto the
        // next row.
        int length = line.endsWith('\n') ? line.length() - 1 : line.length();
        tbox.cursorColumn = length;
        int newpos = tbox.cursorPosition
                             + (length - col);
        tbox.setCursorPos(newpos, select);
    }

    /**
     * shifts cursor to the identical character of the previous row if it exists
     * Note: Shifting places the cursor after the last character of the previous row
     * if there is no identical character
     *
     * @param tbox the text box to process
     * @param select if true and there is no active selection, an active selection
     * will be created starting from the original cursor position.
     */
    static void cursorUp(MTextBox tbox, boolean select) {
        int crscol = tbox.cursorColumn;
        if (tbox.cursorRow > 0) {
            tbox.cursorRow--;
            MTextDocument.Portion line = tbox.getLine(tbox.cursorRow);
            // newpos first points at the start of the current row.
            int newpos = tbox.cursorPosition
                                 - crscol;
            int l = line.length();
            if (line.endsWith('\n')) {
                --l;
            }
            // If the old column is beyond the previous row's content, the cursor goes one before
            // the current row start, which is the previous row's end before any newline.
            if (crscol > l) {
                tbox.cursorColumn = line.length() - 1;
                --newpos;
            } else {
                // Otherwise it steps back by the rest of the previous row; for example a
                // 10-character row with column 3 gives row start minus 7.
                newpos -= line.length() - crscol;
            }
            tbox.setCursorPos(newpos,
                          select);
        }
    }

    /**
     * shifts cursor to the identical character of the following row if it exists
     * Note: Shifting places the cursor after the last character of the following row
     * if there is no identical character
     *
     * @param tbox the text box to process
     * @param select if true and there is no active selection, an active selection
     * will be created starting from the original cursor position.
     */
    static void cursorDown(MTextBox tbox, boolean select) {
        int crscol = tbox.cursorColumn;
        if (tbox.cursorRow < tbox.getLineCount()-1) {
            MTextDocument.Portion line = tbox.getLine(tbox.cursorRow);
            tbox.cursorRow++;
            // newpos becomes the start of the next row: the current row's full length, newline
            // included, minus the column already walked.
            int newpos = tbox.cursorPosition
                                 + line.length() - crscol;
            line = tbox.getLine(tbox.cursorRow);
            int l = line.length();
            if (line.endsWith('\n')) {
                --l;
            }
            // The column is clamped to the visible length of the target row and stored, so a short
            // row pulls the cursor to its end.
            if (crscol > l) {
                crscol = l;
                tbox.cursorColumn = l;
            }
            newpos += crscol;
            tbox.setCursorPos(newpos, select);
        }
    }


    /**
     * This method enables to find the character position in the string the user
     * pointed on the  Graphics  component.
     *
     * Note: if <CODE>allowExternalPoints</CODE> is true, a valid return value is
     * given even if the point is outside of the text's area.
     * 
     * @param tbox the text box to process
     * @param point the point where the search is performed
     * @param allowExternalPoints if true a valid return value is
     * given even if the point is outside of the text's area. Otherwise -1 is returned
     * if the point is outside
     * @return the  character position corresponding to the DPoint3d given if it is a valid
     * response. -1 otherwise
     */
    static int determinePosition(MTextBox tbox, DPoint3 point,
                                             boolean allowExternalPoints) {
        double width = tbox.currentWidth;
        double height = tbox.currentHeight;

        // Point 0 is the box origin, and points 1 and 3 define its local x and y axes; point 2 is
        // fetched but not used.
        DPoint3 origin = tbox.getPoint(0).getLocation();
        DPoint3 xAxisPoint = tbox.getPoint(1).getLocation();
        DPoint3 adjustedXAxisPoint = xAxisPoint;
        tbox.getPoint(2).getLocation();
        DPoint3 yAxisPoint = tbox.getPoint(3).getLocation();

        // convert to box's local system
        double rx01 = adjustedXAxisPoint.x - origin.x;
        double ry01 = adjustedXAxisPoint.y - origin.y;
        double r01 = Math.sqrt(rx01 * rx01 + ry01 * ry01);
        // A degenerate box with coinciding corners has no direction, so no position can be found.
        if (r01 == 0.0) {
            return -1;
        }
        double ex01 = rx01
                              / r01;
        double ey01 = ry01
                              / r01;

        double rx03 = yAxisPoint.x - origin.x;
        double ry03 = yAxisPoint.y - origin.y;
        double r03 = Math.sqrt(rx03 * rx03 + ry03 * ry03);
        if (r03 == 0.0) {
            return -1;
        }
        double ex03 = rx03 / r03;
        double ey03 = ry03 / r03;

        double e01p = ex01 * (point.x - origin.x)
                              + ey01 * (point.y - origin.y);
        double e03p = ex03 * (point.x - origin.x)
                              + ey03 * (point.y - origin.y);
        // The axes may be skewed; e01e03 is the cosine between them, used to take out the overlap
        // of the two projections.
        double e01e03 = ex01 * ex03 + ey01 * ey03;

        // These are approximate oblique coordinates. They are exact when the axes are
        // perpendicular, since e01e03 is then 0.
        double x = e01p - e01e03 * e03p;
        double y = e03p - e01e03 * e01p;

        // This scales from geometric length to the box's layout units; for example a point halfway
        // along an axis of length r01 maps to width / 2.
        double xi = width * (x / r01);
        double yi = height * (y / r03);

        if (!allowExternalPoints) {
            if (xi < 0 || xi >= width || yi < 0 || yi >= height) {
                return -1;
            }
        }
        return determinePosition0(tbox, xi, yi);
    }

    private static int determinePosition0(MTextBox tbox, double x, double y) {
        // The line is chosen by summing line heights until the accumulated height passes y; h ends
        // as the top of that line.
        int nlines = tbox.getLineCount();
        double h = 0;
        int iline;

        FontMetrics defaultFm = tbox.currentDefaultFontMetrics;

        for (iline = 0; iline < nlines; iline++) {
            MTextDocument.Portion line = tbox.getLine(iline);
            double ascent = line.getAscent(null, defaultFm);
            double descent = line.getDescent(null, defaultFm);
            double nexth = h + ascent + descent;
            if (nexth > y) {
                break;
            } else {
                h = nexth;
            }
        }
        // This is checked after the loop, which simply does nothing when there are no lines.
        if (nlines == 0) {
            return -1;
        }

        if (iline < 0) {
            iline = 0;
        }
        // A point below the last line is clamped onto it; a point above the box falls into line 0
        // through the loop.
        if (iline >= nlines) {
            iline = nlines - 1;
        }

        MTextDocument text = tbox.getTextDocument();
        MTextDocument.Portion line = tbox.getLine(iline);
        // A trailing space or newline is dropped so that a click past the text lands before it,
        // not after it.
        if (line.endsWith(' ') || line.endsWith('\n')) {
            line = line.getPortion(0, line.length() - 1);
        }
        int lineStart = tbox.getLinePosition(iline);

        if (x < 0) {
            return lineStart;
        }
        double xl = 0;

        double ascent = line.getAscent(null, defaultFm);
        int index = -1;
        // Each prefix width gives a character's right edge, and the previous advance gives its
        // left edge xl.
        for (int j = 1; j <= line.length(); j++) {
            MTextDocument.Portion portion = line.getPortion(0, j);
            double xr0 = portion.portionXAdvance(null, defaultFm);
            double xr = portion.portionWidth(null, defaultFm);
            // The index is clamped into the text range so the section lookup stays valid for an
            // empty or shorter document.
            int k = text.getSectionIndexOfCharAt(
                                     Math.min(Math.max(lineStart + j - 1, 0),
                                              Math.max(text.length() - 1, 0)));
            MTextDocument.Section sec = text.getSection(k);

            // y0 is this character's baseline, shifted by its section, for example for a sub- or
            // superscript.
            double y0 = ascent + h
                                    - text.getSectionShiftY(k);
            FontMetrics fm = sec.getFontMetrics(null, text.getDefaultFont());
            sec.getAttributes();
            if (fm == null) {
                fm = defaultFm;
            }

            double ascentj = fm.getAscent();
            double descentj = fm.getDescent();
            double y1 = y0 - ascentj;
            double y2 = y0 + descentj;
            if (x >= xl && x < xr && y >= y1 && y < y2) {
                double xc = (xl + xr) / 2;
                int i = lineStart + j - 1;
                // A hit in the right half of a character puts the position after it.
                if (x > xc) {
                    i++;
                }
                index = i;
            }
            xl = xr0;
        }
        // If no character matched, the position falls at the end of the trimmed line.
        return index >= 0 ? index :
               lineStart + line.length();
    }
}
