/*
 * Holds a rich-text document inside a four-cornered box, breaks it into wrapped lines and paints
 * it with alignment, selection highlighting and a cursor. Editing calls such as adding or deleting
 * text and moving the cursor are passed to MTextBoxModule, which works on the package-visible
 * cursor, line and size fields kept here. The box keeps a cursor offset, a selection as an
 * unordered anchor/end pair, and the attributes to apply to the next typed character. Each paint
 * rebuilds the wrapped line list through wrap, which also recomputes the rows and columns of the
 * cursor and selection ends, so line queries and selection drawing reflect the last paint.
 * Attributes are exposed as strings, and serialization writes its own versioned format.
 */
package beldetia.struc.graphics;

import beldetia.marvin.util.GraphicsUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ActionMap;

/**
 * Text block object.
 * Draws rich text wrapped within a rectangular area, with left, center
 * or right horizontal and top, center or bottom vertical alignment.
 */
public class MTextBox extends MRectangle {

	private static final long serialVersionUID = -7272723232157967384L;

	/**
     * The default font scale.
     */
    final static int FONT_DEFAULT_SCALE = 10;

    /** Alignment constant. Alignment to left edge */
    public final static int ALIGN_LEFT = 0;
    /** Alignment constant. Alignment to center */
    public final static int ALIGN_CENTER = 1;
    /** Alignment constant. Alignment to right edge */
    public final static int ALIGN_RIGHT = 2;
    /** Alignment constant. Alignment to top edge */
    public final static int ALIGN_TOP = 0;
    /** Alignment constant. Alignment to bottom edge */
    public final static int ALIGN_BOTTOM = 2;

    
    private transient MTextDocument text;
    /**
     * Multiplied by the transform scale in transform, so text grows and shrinks with the box;
     * paint turns it into the text-unit scale.
     */
    private transient double fontScale;
    private transient int horizontalAlignment;
    private transient int verticalAlignment;

    /**
     * Row in wrappedLines and column within that row for cursorPosition; recomputed by wrap
     * through addLine and setRowAndColumn0 on each paint.
     */
    transient int cursorRow;
    transient int cursorColumn;
    /**
     * Offset in the plain text; the cursor sits between char(pos-1) and char(pos).
     */
    transient int cursorPosition;
    /**
     * Attributes that the next inserted character receives; null means the text has no formatting
     * at the cursor yet.
     */
    private transient MTextAttributes textAttributesAtCursor;
    /**
     * Anchor and moving end of the selection, in either order; getSelectionStartPos and
     * getSelectionEndPos give the sorted pair, and equal values mean no selection.
     */
    private transient int selectionStartPosition;
    private transient int selectionEndPosition;

    /**
     * Rebuilt from scratch by wrap on every paint; empty after construction or deserialization
     * until the first paint.
     */
    private transient List<MTextDocument.Portion> wrappedLines;

    /**
     * Row and column of the sorted selection start and end, not of the anchor and moving end,
     * because addLine compares them with getSelectionStartPos and getSelectionEndPos.
     */
    private transient int selectionStartRow;
    private transient int selectionStartColumn;
    private transient int selectionEndRow;
    private transient int selectionEndColumn;

    /**
     * First box height seen by a paint without auto sizing; auto height only resizes to text
     * heights at or above it.
     */
    private transient double minimumHeight;
    /**
     * Box width and height in text units, that is device length divided by the paint scale; with
     * autoSize the width is the widest unwrapped line.
     */
    transient double currentWidth;
    transient double currentHeight;
    transient FontMetrics currentDefaultFontMetrics;
    /**
     * Cleared by setPoints so the next ordinary paint records a fresh minimum height.
     */
    private transient boolean minimumHeightSet;
    private transient boolean autoSize;
    /**
     * One-shot request for a height fit; paint clears it after handling it.
     */
    transient boolean autoHeight;

    private ActionMap actionMap = null;

    /**
     * Creates a new empty text box.
     */
    public MTextBox() {
	// Starts with an empty document, no formatting at the cursor (textAttributesAtCursor stays
	// null) and no selection.
	text = new MTextDocument();
        fontScale = FONT_DEFAULT_SCALE;
        horizontalAlignment = ALIGN_LEFT;
        verticalAlignment = ALIGN_TOP;
        cursorPosition = 0;
        cursorRow = 0;
        cursorColumn = 0;
        selectionStartPosition = 0;
        selectionStartRow = 0;
        selectionStartColumn = 0;
        selectionEndPosition = 0;
        selectionEndRow = 0;
        selectionEndColumn = 0;
        wrappedLines = new ArrayList<MTextDocument.Portion>();
    }

    /**
     * Copying constructor.
     */
    protected MTextBox(MTextBox t) {
	// Copies the document into a new MTextDocument before setCursorPos0 runs, so the cursor
	// attributes are derived from the copy; autoHeight and the minimum height are not carried
	// over.
	super(t);
	text = new MTextDocument(t.text);
        autoSize = t.autoSize;
        fontScale = t.fontScale;
        horizontalAlignment = t.horizontalAlignment;
        verticalAlignment = t.verticalAlignment;
        cursorRow = t.cursorRow;
        cursorColumn = t.cursorColumn;
        setCursorPos0(t.cursorPosition);
        selectionStartPosition = t.selectionStartPosition;
        selectionStartRow = t.selectionStartRow;
        selectionStartColumn = t.selectionStartColumn;
        selectionEndPosition = t.selectionEndPosition;
        selectionEndRow = t.selectionEndRow;
        selectionEndColumn = t.selectionEndColumn;
        // A new list holding the same Portion references as the source; the next paint replaces
        // them anyway.
        wrappedLines = 
            new ArrayList<MTextDocument.Portion>(t.wrappedLines.size());
        wrappedLines.addAll(t.wrappedLines);
    }

    /**
     * Copies this object.
     */
    @Override
    public Object clone() {
	// Uses the copying constructor instead of Object.clone so the document gets its own copy.
	return new MTextBox(this);
    }
    
    public ActionMap getActionMap() {
        return actionMap;
    }
    
    public void setActionMap(ActionMap am) {
        actionMap = am;
    }
    
    /**
     * Returns the MTextDocument object.
     */
    public MTextDocument getTextDocument() {
        return text;
    }
    
    /**
     * Returns the text of this text object, excluding formatting
     * information.
     */
    public String getText() {
        return text.getPlainText();
    }

    /**
     * Sets the text of this text object without formatting
     * information.
     */
    public void setText(String s) {
        text.setPlainText(s);
    }

    /**
     * Returns the default font of this text block.
     */
    public final MFont getBaseFont() {
        return text.getDefaultFont();
    }
    
    /**
     * Returns the default font family of this text block.
     */
    public final String getBaseFontFamily() {
        return getBaseFont().getFamily();
    }
    
    /**
     * Sets the default font family of this text block.
     */
    public final void setBaseFontFamily(String name) {
        MFont f = text.getDefaultFont();
        text.setDefaultFont(new MFont(name, f.getStyle(), f.getSizeDouble()));
    }

    /**
     * Returns the default font style of this text block.
     */
    public final int getBaseFontStyle() {
        return getBaseFont().getStyle();
    }
    
    /**
     * Sets the default font style of this text block.
     */
    public final void setBaseFontStyle(int style) {
        MFont f = text.getDefaultFont();
        text.setDefaultFont(new MFont(f.getFamily(), style, f.getSizeDouble()));
    }

    /**
     * Returns the font scale average dimension in percents unit
     * according to the font size EM.
     * This refers to the base font scale factor.
     */
    public final double getFontScale() {
        return fontScale;
    }

    /**
     * Sets the font scale average dimension in percents unit
     * according to the font size EM.
     * This refers to the base font scale factor.
     */
    public final void setFontScale(double scale) {
        fontScale = scale;
    }

    /**
     * Returns the horizontal alignment constant.
     */
    public final int getHorizontalAlignment() {
	return horizontalAlignment;
    }

    /**
     * Sets the horizontal alignment constant.
     */
    public final void setHorizontalAlignment(int align) {
	horizontalAlignment = align;
    }

    /**
     * Returns the vertical alignment constant.
     */
    public final int getVerticalAlignment() {
	return verticalAlignment;
    }

    /**
     * Sets the vertical alignment constant.
     */
    public final void setVerticalAlignment(int align) {
	verticalAlignment = align;
    }

    /**
     * The line accessors read wrappedLines, so they describe the layout from the most recent
     * paint.
     */
    int getLineCount() {
        return wrappedLines.size();
    }

    MTextDocument.Portion getLine(int i) {
        return wrappedLines.get(i);
    }

    int getLinePosition(int i) {
        return getLine(i).getStartPos();
    }

    /**
     * Sets auto dimensioning
     */
    public void setAutoSize(boolean v) {
        autoSize = v;
    }

    /**
     * Returns whether it is empty
     */
    @Override
    public boolean isEmpty() {
        // Emptiness depends only on the plain text, not on formatting or box size.
        return text.getPlainText().length() == 0;
    }

    /**
     * Tells whether it contains rich text.
     * Returns true if the text does not consist of exactly one section,
     * or the attributes of the first section are not the default.
     */
    public boolean hasRichText() {
        // For example a document split into two sections counts as rich even when both use default
        // attributes.
        return text.getSectionCount() != 1 || 
            !text.getSection(0).getAttributes().isDefault();
    }

    @Override
    public void addAttributeKeys(List<String> l) {
        // The text itself goes through addCdataAttributeKeys instead, since its string form holds
        // formatting.
        super.addAttributeKeys(l);
	l.add("fontScale");
        l.add("halign");
        l.add("valign");
    }

    @Override
    public void addCdataAttributeKeys(List<String> l) {
	l.add("text");
    }

    /**
     * Returns the value of the named attribute as a String,
     * or null if not set (keys are case insensitive).
     * @see #addAttributeKeys
     */
    @Override
    public String getAttribute(String s) {
	// The parent class is asked first, so a key it knows takes precedence over the keys handled
	// here.
	String v = super.getAttribute(s);
	if (v != null)
	    return v;
	if (s.equalsIgnoreCase("text"))
	    return text.toString();
	if (s.equalsIgnoreCase("fontScale"))
	    return String.valueOf(fontScale);
	if (s.equalsIgnoreCase("halign")) {
	    // Any stored value other than right or center is reported as LEFT.
	    int align = horizontalAlignment;
	    return (align==ALIGN_RIGHT) ? "RIGHT" : (align==ALIGN_CENTER) ? "CENTER" :  "LEFT";
	}
	if (s.equalsIgnoreCase("valign")) {
	    int align = verticalAlignment;
	    return (align==ALIGN_BOTTOM) ? "BOTTOM" : (align==ALIGN_CENTER) ? "CENTER" : "TOP";
	}
	return null;
    }

    /**
     * Sets the value of the named attribute
     * (keys are case-insensitive).
     */
    @Override
    public void setAttribute(String s, String v) {
	// Keys of this class are checked before the parent's, the reverse order of getAttribute; a
	// fontScale that is not a number makes Double.valueOf throw NumberFormatException.
	if (s.equalsIgnoreCase("text"))
	    text.readFromString(v);
	else if (s.equalsIgnoreCase("fontScale"))
	    fontScale = Double.valueOf(v).doubleValue();
	else if (s.equalsIgnoreCase("halign")) {
	    // Alignment names are matched ignoring case; anything else throws IllegalArgumentException
	    // and leaves the alignment unchanged.
	    if(v.equalsIgnoreCase("RIGHT"))
		horizontalAlignment = ALIGN_RIGHT;
	    else if(v.equalsIgnoreCase("CENTER"))
		horizontalAlignment = ALIGN_CENTER;
	    else if(v.equalsIgnoreCase("LEFT"))
		horizontalAlignment = ALIGN_LEFT;
	    else
		throw new IllegalArgumentException("invalid horizontal alignment " + v);
	    
	}
	else if (s.equalsIgnoreCase("valign")) {
	    if(v.equalsIgnoreCase("BOTTOM"))
		verticalAlignment = ALIGN_BOTTOM;
	    else if(v.equalsIgnoreCase("CENTER"))
		verticalAlignment = ALIGN_CENTER;
	    else if(v.equalsIgnoreCase("TOP"))
		verticalAlignment = ALIGN_TOP;
	    else
		throw new IllegalArgumentException("invalid vertical alignment " + v);
	    
	}
	else
	    super.setAttribute(s, v);
    }

    /**
     * Tells whether any text is selected.
     */
    public boolean hasSelection() {
        return selectionEndPosition != selectionStartPosition;
    }

    /**
     * Returns the selected part of the text,
     * or null if nothing is selected.
     */
    public String getSelectedString() {
        // Uses the sorted bounds, so a selection dragged backwards returns the same string as one
        // dragged forwards.
        if (hasSelection())
            return text.substring(getSelectionStartPos(), getSelectionEndPos());
        return null;
    }

    /**
     * Handles backspace key pressing.
     * Removes the char under cursor or selection, if any.
     * Otherwise, removes the char left to the cursor.
     */
    public void deleteCharBackward() {
        MTextBoxModule.deleteCharBackwards(this);
    }

    /**
     * Handles DEL key pressing.
     * Removes the char under cursor or selection, if any.
     * Otherwise, removes the char right to the cursor.
     */
    public void deleteChar() {
        MTextBoxModule.deleteChar(this);
    }

    /**
     * Adds char at the refreshed cursor pos.
     */
    public void addChar(char c) {
        addString(String.valueOf(c));
    }

    /**
     * Adds string at the refreshed cursor pos.
     */
    public void addString(String s) {
        // After insertion, pending cursor attributes are replaced by those createNext derives from
        // them, for the character that follows.
        MTextBoxModule.addString(this, s);
        if (textAttributesAtCursor != null)
            textAttributesAtCursor = textAttributesAtCursor.createNext();
    }

    /**
     * Returns the cursor position.
     */
    public int getCursorPos() {
        return cursorPosition;
    }

    /**
     * Sets the cursor position to the given offset.
     * The new position is between char(pos-1) and char(pos).
     * If select is true, the selection is extended to the new position,
     * otherwise any text selection is cancelled.
     * The permissible range of input values is [0...MTextBox.length].
     * If the text is empty, the only permissible value is 0.
     * No check for correct range.
     */
    public void setCursorPos(int i, boolean select) {
        // The anchor is fixed at the old cursor only when no selection exists yet; for example
        // cursor 5, extend to 8 gives anchor 5 and end 8, and a further extend to 3 keeps anchor
        // 5, giving the range 3..5.
        if (select) {
            if (!hasSelection())
                selectionStartPosition = cursorPosition;
            selectionEndPosition = i;
        }
        else
            unselectContents();
        // Runs after the selection update so textAttributesAtCursor follows the new position in
        // either case.
        setCursorPos0(i);
    }
    
    /**
     * Returns the index of the closest preceding section whose sublevel
     * is lower in absolute value than the current one, or -1.
     */
    public final int getPreviousNormalTextSectionIndex() {
        // Starts from the section holding the character just before the selection or cursor and
        // takes the sublevel from the selection attributes or the cursor attributes; a position of
        // 0 leaves k0 at -1, so the result is -1.
        int k0 = -1;
        int subl = 0;
        if (hasSelection()) {
            int selstart = getSelectionStartPos();
            int selend = getSelectionEndPos();
            if (selstart > 0) {
                MTextAttributes attr = text.getAttributes(selstart,
                                                          selend - selstart,
                                                          0);
                k0 = text.getSectionIndexOfCharAt(selstart-1);
                subl = attr.getSubLevel();
            }
        }
        else if (cursorPosition > 0) {
            k0 = text.getSectionIndexOfCharAt(cursorPosition-1);
            MTextAttributes attr = textAttributesAtCursor != null
                ? textAttributesAtCursor : text.getSection(k0).getAttributes();
            subl = attr.getSubLevel();
        }
        // Looks backwards for a section with a strictly smaller absolute sublevel; for example
        // sections with levels 0 and 1 and the cursor inside section 1 give k0 = 1, subl = 1, and
        // the scan returns 0; a sublevel of 0 can never be beaten, so that returns -1.
        int abssubl = Math.abs(subl);
        for (int k = k0;  k >= 0;  k--) {
            MTextAttributes attr = text.getSection(k).getAttributes();
            if (Math.abs(attr.getSubLevel()) < abssubl)
                return k;
        }
        return -1;
    }

    /**
     * Returns the sublevel at the cursor or selection.
     */
    public final int getCurrentSubLevel() {
        // With a selection, the sublevel comes from the section of the first selected character;
        // otherwise it comes from the cursor attributes only when their set mask marks the
        // sublevel.
        MTextAttributes attr = getCurrentTextAttributes(0);
        if (hasSelection()) {
            int selstart = getSelectionStartPos();
            int k = text.getSectionIndexOfCharAt(selstart);
            MTextDocument.Section sec = text.getSection(k);
            return sec.getAttributes().getSubLevel();
        }
        // bit 1: sublevel is set
        else if (attr != null && (attr.getSet() & 1) != 0)
            return attr.getSubLevel();
        return 0;
    }

    /**
     * Returns the script count at the cursor.
     */
    public final int getCurrentScriptCount(int subl) {
        return text.getScriptCount(getCursorPos(), subl);
    }

    /**
     * Returns the current text attributes at the cursor.
     */
    public final MTextAttributes getCurrentTextAttributes(int set0) {
        // With a selection, the document merges attributes over the selected range using set0;
        // without one the cursor attributes are returned, possibly null, and adapted with
        // getCompatibleAttributes only when set0 is nonzero.
        if (hasSelection()) {
            int selstart = getSelectionStartPos();
            int selend = getSelectionEndPos();
            MTextAttributes attr = text.getAttributes(selstart,
                                                      selend - selstart,
                                                      set0);
            return attr;
        }
        else {
            MTextAttributes attr = textAttributesAtCursor;
            if (set0 != 0 && attr != null)
                attr = attr.getCompatibleAttributes(attr, text.getDefaultFont(),
                                                    text, set0);
            return attr;
        }
    }

    /**
     * Sets current text attributes at the cursor or selection.
     */
    public void setCurrentTextAttributes(MTextAttributes attr) {
        // A selection writes the attributes into the document; without one they only change the
        // pending cursor attributes for the next insertion.
        if (hasSelection()) {
            int selstart = getSelectionStartPos();
            int selend = getSelectionEndPos();
            text.setAttributes(selstart, selend - selstart, attr);
        }
        else {
            MTextAttributes orig = textAttributesAtCursor;
            if (orig == null)
                // the new formatting yet to be created
                textAttributesAtCursor = attr;
            else
                textAttributesAtCursor = orig.createCompatible(attr, null,
                                                               text.getDefaultFont(), text);
        }
    }

    /**
     * Tells whether the current selection or cursor has the default font
     */
    public final boolean isCurrentFontDefault() {
        // With no selection, missing cursor attributes count as the default font.
        if (hasSelection()) {
            int selstart = getSelectionStartPos();
            int selend = getSelectionEndPos();
            return text.isFontDefaultInRange(selstart, selend - selstart);
        }
        else {
            MTextAttributes attr = textAttributesAtCursor;
            return attr == null || attr.isFontDefault(text.getDefaultFont());
        }
    }

    /**
     * Tells whether the current selection or cursor has a regular font
     * (not bold, nor bold+italic, not italic).
     */
    public final boolean isCurrentFontRegular() {
        // Missing cursor attributes count as a regular font.
        if (hasSelection()) {
            int selstart = getSelectionStartPos();
            int selend = getSelectionEndPos();
            return text.isFontRegularInRange(selstart, selend - selstart);
        }
        else {
            MTextAttributes attr = textAttributesAtCursor;
            return attr == null || attr.isFontRegular();
        }
    }

    /**
     * Returns the current char foreground at cursor or selection,
     * or null if not set.
     */
    public final Color getCurrentForeground() {
        // A selection reports its foreground only when the merged attributes mark it as set, while
        // the cursor attributes report theirs unchecked.
        if (hasSelection()) {
            int selstart = getSelectionStartPos();
            int selend = getSelectionEndPos();
            MTextAttributes attr = text.getAttributes(selstart,
                                                      selend - selstart,
                                                      0);
            // bit 2: foreground is set
            if (attr != null && (attr.getSet() & 2) != 0)
                return attr.getForeground();
        }
        else {
            MTextAttributes attr = textAttributesAtCursor;
            if (attr != null)
                return attr.getForeground();
        }
        return null;
    }

    /**
     * Sets the current char foreground at cursor or selection.
     */
    public final void setCurrentForeground(Color c) {
        // Keeps sublevel, font, scale and horizontal offset from the current attributes; the
        // vertical offset is kept only for a selection and is 0.0 for the cursor.
        MTextAttributes attr = getCurrentTextAttributes(0);
        // set flag 2: foreground
        if (attr != null) {
            double dy = hasSelection() ? attr.getDy() : 0.0;
            attr = new MTextAttributes(2,
                                       attr.getSubLevel(), c,
                                       attr.getBaseFont(), attr.getScale(),
                                       attr.getDx(), dy);
        }
        else
            attr = new MTextAttributes(2,
                                       0, c, null, 1.0, 0.0, 0.0);
        setCurrentTextAttributes(attr);
    }

    /**
     * Sets the current font at cursor or selection.
     */
    public final void setCurrentFont(MFont ft, int setflags) {
        // Same merging as setCurrentForeground, but the caller supplies the set flags and the
        // foreground is kept.
        MTextAttributes attr = getCurrentTextAttributes(0);
        if (attr != null) {
            double dy = hasSelection() ? attr.getDy() : 0.0;
            attr = new MTextAttributes(setflags, attr.getSubLevel(),
                                       attr.getForeground(), ft, attr.getScale(),
                                       attr.getDx(), dy);
        }
        else
            attr = new MTextAttributes(setflags, 0, null, ft, 1.0, 0.0, 0.0);
        setCurrentTextAttributes(attr);
    }

    /**
     * Picks the formatting for text typed at i; for example with sections "abc" at 0 and "def" at
     * 3, i = 3 falls on the start of section 1, so section 0 is used and, since its start 0 is
     * before 3, createNext derives the attributes from it; i = 0 keeps section 0's attributes
     * unchanged.
     */
    void setCursorPos0(int i) {
        int oldi = cursorPosition;
        cursorPosition = i;
        if (i >= 0 && i < text.length()) {
            int k = text.getSectionIndexOfCharAt(i);
            MTextDocument.Section sec = text.getSection(k);
            if (sec.getPosition() == i && k > 0)
                sec = text.getSection(--k);
            MTextAttributes attr = sec.getAttributes();
            if (sec.getPosition() < i)
                attr = attr.createNext();
            textAttributesAtCursor = attr;
        }
        else if (i == text.length() && text.length()!=0) {
            MTextDocument.Section sec
                = text.getSection(text.getSectionCount() - 1);
            MTextAttributes attr = sec.getAttributes();
            if (sec.getPosition() < i)
                attr = attr.createNext();
            textAttributesAtCursor = attr;
        }
        else
            textAttributesAtCursor = null; // no formatting yet
    }

    /**
     * Moves the cursor up one line.
     */
    public void cursorUp(boolean select) {
        MTextBoxModule.cursorUp(this, select);
    }

    /**
     * Moves the cursor down one line.
     */
    public void cursorDown(boolean select) {
        MTextBoxModule.cursorDown(this, select);
    }

    /**
     * Moves the cursor to the beginning of the line.
     */
    public void cursorToRowStart(boolean select) {
        MTextBoxModule.cursowToRowStart(this, select);
    }

    /**
     * Moves the cursor to the end of the line.
     */
    public void cursorToRowEnd(boolean select) {
        MTextBoxModule.cursowToRowEnd(this, select);
    }

    /**
     * Returns the lower of the end positions/indices of the selected parts.
     */
    public int getSelectionStartPos() {
        // The selection ends are stored unsorted, so both bounds are computed on demand.
        return(selectionStartPosition < selectionEndPosition
               ? selectionStartPosition : selectionEndPosition);
    }
    
    /**
     * Returns the higher of the end positions/indices of the selected parts.
     */
    public int getSelectionEndPos() {
        return selectionStartPosition < selectionEndPosition
            ? selectionEndPosition : selectionStartPosition;
    }
    
    @Override
    public void setPoints(MPoint[] p) {
        // New corner points reset the minimum height so it is recorded again at the next ordinary
        // paint.
        super.setPoints(p);
        minimumHeightSet = false;
    }

    @Override
    public boolean hasColor() {
        return true;
    }

    @Override
    public boolean hasBackground() {
        return true;
    }

    @Override
    public boolean hasFace() {
        return true;
    }

    @Override
    public void transform(CTransform3D t, int opts, CTransform3D trot) {
        super.transform(t, opts, trot);

        // Scales the font with the box so text keeps its size relative to the rectangle.
        double c = t.getScale();
        fontScale *= c;
        // snap to a multiple of 0.5 if it is one up to rounding error
        if (Math.abs(Math.round(2*fontScale) - 2*fontScale) < 1e-12)
            fontScale = 0.5 * Math.round(2*fontScale);
    }

    @Override
    public void paint(Graphics2D g, CTransform3D t0, int f, Color c, 
                    Color selc, Color focusc) {

        // Works in device coordinates: the four corners are transformed first, and every edge
        // length is divided by scale to get text units.
        CTransform3D t = convertTransform(t0, true);
        // average glyph height is taken as 61.6% of the font scale
        double absfontscale = 11/10.0 * 56/100.0 * fontScale / 100;

        MPoint mp0 = getPoint(0);
        MPoint mp1 = getPoint(1);
        MPoint mp2 = getPoint(2);
        MPoint mp3 = getPoint(3);
        DPoint3 p0 = mp0.getLocation(t);
        DPoint3 p1 = mp1.getLocation(t);
        DPoint3 p2 = mp2.getLocation(t);
        DPoint3 p3 = mp3.getLocation(t);

        // Edge vectors 0 to 1 give the line direction, 0 to 3 the line-advance direction and 1 to
        // 2 the right edge, used when corners are rebuilt.
        double rx01 = p1.x - p0.x;
        double ry01 = p1.y - p0.y;
        double rz01 = p1.z - p0.z;
        double r01 = Math.sqrt(rx01*rx01 + ry01*ry01 + rz01*rz01);
        double rx03 = p3.x - p0.x;
        double ry03 = p3.y - p0.y;
        double rz03 = p3.z - p0.z;
        double r03 = Math.sqrt(rx03*rx03 + ry03*ry03 + rz03*rz03);
        double rx12 = p2.x - p1.x;
        double ry12 = p2.y - p1.y;
        double rz12 = p2.z - p1.z;
        double r12 = Math.sqrt(rx12*rx12 + ry12*ry12 + rz12*rz12);

        // Axis-aligned defaults remain for any edge shorter than a tenth of the text scale, so a
        // collapsed box does not divide by nearly zero.
        double ex01 = 1.0, ey01 = 0.0, ez01 = 0;
        double ex03 = 0.0, ey03 = 1.0, ez03 = 0;
        double ex12 = 0.0, ey12 = 1.0, ez12 = 0;
        double scale = Math.abs(t.getScale() * absfontscale);
        double epsilon = 0.1 * scale;
        if (r01 > epsilon) {
            ex01 = rx01/r01;  ey01 = ry01/r01;  ez01 = rz01/r01;
        }
        if (r03 > epsilon) {
            ex03 = rx03/r03;  ey03 = ry03/r03;  ez03 = rz03/r03;
        }
        if (r12 > epsilon) {
            ex12 = rx12/r12;  ey12 = ry12/r12;  ez12 = rz12/r12;
        }

        currentHeight = Math.sqrt(rx03*rx03 + ry03*ry03 + rz03*rz03) / scale;
        Font oldfont = g.getFont();
        // The default font's metrics serve as fallback for line heights and widths throughout
        // layout and cursor drawing.
        g.setFont(text.getDefaultFont().getAWTFont());
        FontMetrics fm = g.getFontMetrics();
        currentDefaultFontMetrics = fm;
        // Must run before getLineCount and getTextHeight, since it rebuilds the line list and the
        // cursor and selection rows.
        wrap(g, fm, p0, p1, scale);
        AffineTransform oldt = (AffineTransform)
            GraphicsUtil.setAffineTransform(g,
                                            p0.x, p0.y,
                                            ex01*scale, ey01*scale,
                                            ex03*scale, ey03*scale);

        int numlines = getLineCount();
        // set current height
        double textHeight = getTextHeight(g, fm);

        if (autoHeight || autoSize) {
            // Auto height resizes only when the text height differs from the box and is not below
            // the recorded minimum; autoSize always resizes, also taking the width from the widest
            // line.
            if ((textHeight != currentHeight && textHeight >= minimumHeight)
                || autoSize) {
                DPoint3 q1 = p1;
                if (autoSize) {
                    q1 = new DPoint3(p0);
                    q1.x += ex01*currentWidth*scale;
                    q1.y += ey01*currentWidth*scale;
                    q1.z += ez01*currentWidth*scale;
                }
                
                DPoint3 q2 = new DPoint3(q1);
                DPoint3 q3 = new DPoint3(p0);
                currentHeight = textHeight;
                // The new corners are offset from corner 0 and corner 1 along the measured edge
                // directions by the text height in device units, then mapped back to model
                // coordinates through the inverted transform.
                double h = textHeight*scale;
                q2.x += ex12*h;
                q2.y += ey12*h;
                q2.z += ez12*h;
                q3.x += ex03*h;
                q3.y += ey03*h;
                q3.z += ez03*h;
                CTransform3D inv = new CTransform3D(t);
                inv.invert();
                inv.transform(q1);
                inv.transform(q2);
                inv.transform(q3);
                MPoint[] corners = new MPoint[4];
                corners[0] = mp0;
                corners[1] = new MPoint(q1);
                corners[2] = new MPoint(q2);
                corners[3] = new MPoint(q3);
                // Calls the parent directly, bypassing this class's setPoints, so minimumHeightSet
                // is not cleared by the resize.
                super.setPoints(corners);
            }
            autoHeight = false;
        }
        else {
            if (!minimumHeightSet) {
        	minimumHeight = currentHeight;
        	minimumHeightSet = true;
            }
        }

        // The original transform is restored before the parent draws the rectangle, so it is not
        // drawn in text coordinates.
        g.setTransform(oldt);
        super.paint(g, t0, f, c, selc, focusc);
        // Clipping to the box hides text that runs past its edges; with an existing clip, the two
        // bounding rectangles are intersected.
        Shape oldclip = g.getClip();
        
        // no clipping for the FreeHEP EMF and PDF graphics
        if (!(g.getClass().getName().equals("org.freehep.graphicsio.emf.EMFGraphics2D")
                || g.getClass().getName().equals("org.freehep.graphicsio.pdf.PDFGraphics2D"))) {
            if (oldclip == null)
                g.setClip(getClip(t));
            else
                g.setClip(getClip(t).getBounds2D().createIntersection(oldclip.getBounds2D()));
        }

        GraphicsUtil.setAffineTransform(g,
                                        p0.x, p0.y,
                                        ex01*scale, ey01*scale,
                                        ex03*scale, ey03*scale);

        Color old = g.getColor();
        if (c != null)
            g.setColor(c);

        // Without a background, the bitwise complement of the text color serves as the highlight
        // text color; for opaque black 0xFF000000 the complement 0x00FFFFFF gives white, since
        // Color(int) ignores the alpha bits.
        Color bg = getBackground();
        if (bg == null)
            bg = new Color(~g.getColor().getRGB());

        // Horizontal positions recorded per sublevel while drawing a line; slot 0 starts at the
        // line's left edge.
        double sublevX[] = new double[256];
        
        // flag 1: antialiasing
        if ((f & 1) != 0)
            GraphicsUtil.setAntialias(g, true);
        
        // Each line advances y by its ascent to reach its baseline and by its descent afterwards;
        // lines starting at or below the box height are skipped but still advance y.
        double y = alignVertically(textHeight);
        for (int i = 0;  i < getLineCount();  i++) {
            MTextDocument.Portion line = getLine(i);
            double ytop = y;
            y += line.getAscent(g, fm);
            double x = p0.x;
            // A line following a soft break inside a word is drawn from the left edge; only lines
            // after a space, tab, newline or the first line are aligned.
            if (isLineAligned(i)) {
                double tw = line.portionWidth(g, fm);
                x += alignHorizontally(tw);
            }
            // do not draw lines starting below the box
            if (ytop < currentHeight) {
                // The trailing newline is cut before drawing so it is not measured or rendered.
                if (line.endsWith('\n'))
                    line = line.getPortion(0, line.length() - 1);
                sublevX[0] = x;
                drawText(g, fm, line, i, x, p0.y + y, c, bg, sublevX);
            }
            y += line.getDescent(g, fm);
        }

        // flag 2: draw the cursor
        if ((f & 2) != 0) {
            drawCursor(g, p0, fm, focusc, textHeight);
        }


        if ((f & 1) != 0)
            GraphicsUtil.setAntialias(g, false);

        g.setTransform(oldt);
        g.setClip(oldclip);
        g.setColor(old);
        g.setFont(oldfont);
    }

    private void drawText(Graphics2D g, FontMetrics fm,
                         MTextDocument.Portion line, int i,
                         double x, double y, Color c, Color bg,
                         double[] sublevX) {
        // Selected text is drawn in bg over c, inverting the colors. For a row-local selection of
        // columns 2..5 in "hello world", "he" is drawn normally, "llo" highlighted after skipping
        // the width of "he", then " world" normally from column 5.
        if (hasSelection()) {
            // Rows strictly between the selection's start and end rows are highlighted in full.
            if (i > selectionStartRow && i < selectionEndRow) {
                g.setColor(bg);
                drawTextLine(g, fm, c, line, x, y, sublevX);
                g.setColor(c);
            }
            else if (i == selectionStartRow) {
                MTextDocument.Portion s = line.getPortion(0, selectionStartColumn);
                drawTextLine(g, fm, null, s, x, y, sublevX);
                g.setColor(bg);
                // The end column is checked against the line length before it is used as a portion
                // bound on the same row.
                if (selectionEndRow == selectionStartRow
                    && selectionEndColumn <= line.length()) {
                    s = line.getPortion(0, selectionEndColumn);
                    drawTextLine(g, fm, c, s, selectionStartColumn, x, y, sublevX);
                    g.setColor(c);
                    drawTextLine(g, fm, null, line, 
                                 selectionEndColumn, x, y, sublevX);
                }
                else {
                    drawTextLine(g, fm, c, line, selectionStartColumn, x, y, sublevX);
                    g.setColor(c);
                }
            }
            else if (i == selectionEndRow) {
                // On the last selected row, the highlight runs from the row start to the end
                // column.
                g.setColor(bg);
                MTextDocument.Portion s
                    = line.getPortion(0, selectionEndColumn);
                drawTextLine(g, fm, c, s, x, y, sublevX);
                g.setColor(c);
                drawTextLine(g, fm, null, line, selectionEndColumn, x, y, sublevX);
            }
            else {
                drawTextLine(g, fm, null, line, x, y, sublevX);
            }
        }
        else {
            drawTextLine(g, fm, null, line, x, y, sublevX);
        }
    }

    @Override
    public void setSelected(boolean v) {
        super.setSelected(v);
    }

    @Override
    public void unselectContents() {
        super.unselectContents();
        selectionStartPosition = 0;
        selectionEndPosition = 0;
    }

    private void drawTextLine(Graphics2D g, FontMetrics fm,
                              Color bg, MTextDocument.Portion line,
                              int nskip, double x, double y, double[] sublevX) {
        // The width of the skipped prefix is added to x so the remainder lands where it would in
        // the full line.
        if (nskip > 0) {
            // skip leading nskip chars
            double w = line.getPortion(0, nskip).portionWidth(g, fm);
            line = line.getPortion(nskip, line.length());
            x += w;
        }
        drawTextLine(g, fm, bg, line, x, y, sublevX);
    }

    private void drawTextLine(Graphics2D g, FontMetrics fm0,
                              Color bg, MTextDocument.Portion line,
			      double x, double y, double[] sublevX) {
	// Walks the document sections covering the line's character range: the first section from the
	// line start, whole middle sections, then the last section up to the line end.
	if (line.length() == 0)
	    return;
	int starti = line.getStartPos();
        int endi = line.getEndPos();
        int startk = text.getSectionIndexOfCharAt(starti);
        int endk = text.getSectionIndexOfCharAt(endi);

        MTextDocument.Section sec = text.getSection(startk);
        MTextAttributes secattrs = sec.getAttributes();
        int sublev = secattrs.getSubLevel();
        int i0 = sec.getPosition();
        double dx = secattrs.getDx();
        // Section vertical shifts are subtracted from the baseline y, so a positive shift moves
        // text up.
        double dy = text.getSectionShiftY(startk);

        Color oldc = g.getColor();
	// A line inside one section is drawn in one call with that section's attributes.
	if (startk == endk) {
            String s = line.getPlainText();
            x = drawString(g, fm0, x, y-dy, s, startk, oldc, bg);
            text.updateSubLevel(sublevX, x, startk);
	}
	else {
            int k;
            String s = sec.substring(starti - i0);
            x = drawString(g, fm0, x, y-dy, s, startk, oldc, bg);
            text.updateSubLevel(sublevX, x, startk);
            for (k = startk + 1;  k < endk;  k++) {
                sec = text.getSection(k);
                secattrs = sec.getAttributes();
                s = sec.getString();
                int newsublev = secattrs.getSubLevel();
                // A section whose sublevel is the negation of the previous one (for example 1 then
                // -1) restarts at the x stored in sublevX for the level below, so both are drawn
                // from the same x.
                if (newsublev != 0 && newsublev == -sublev)
                    x = sublevX[Math.abs(sublev)-1];
                sublev = newsublev;
                dx = secattrs.getDx();
                dy = text.getSectionShiftY(k);
                x = drawString(g, fm0, x+dx, y-dy, s, k, oldc, bg);
                text.updateSubLevel(sublevX, x, k);
            }
            // Guards the section index before reading the last section, and a line ending exactly
            // where that section starts draws nothing from it.
            if (endk < text.getSectionCount()) {
                sec = text.getSection(endk);
                i0 = sec.getPosition();
                if (endi != i0) {
                    secattrs = sec.getAttributes();
                    int newsublev = secattrs.getSubLevel();
                    if (newsublev != 0 && newsublev == -sublev)
                        x = sublevX[Math.abs(sublev)-1];
                    sublev = newsublev;
                    s = sec.substring(0, endi - i0);
                    dx = secattrs.getDx();
                    dy = text.getSectionShiftY(endk);
                    x = drawString(g, fm0, x+dx, y-dy, s, endk, oldc, bg);
                    text.updateSubLevel(sublevX, x, endk);
                }
            }
        }
        g.setColor(oldc);
    }

    /**
     * Each section uses its own font, or the default font, scaled by the section scale; its
     * foreground, or the line's color when unset.
     */
    private double drawString(Graphics2D g, FontMetrics fm0, double x, double y,
			      String s, int k, Color oldc, Color bg) {
        MTextDocument.Section sec = text.getSection(k);
        MTextAttributes secattr = sec.getAttributes();
        MFont mft = secattr.getBaseFont();
        MFont deffnt = text.getDefaultFont();
        FontMetrics fm;
        double scale = secattr.getScale();
        if (mft != null) {
            g.setFont(GraphicsUtil.scaleFont(mft.getAWTFont(), scale));
            fm = sec.getFontMetrics(g, deffnt);
        }
        else {
            g.setFont(GraphicsUtil.scaleFont(deffnt.getAWTFont(), scale));
            fm = g.getFontMetrics();
        }
        Color fg = secattr.getForeground();
        g.setColor(fg != null ? fg : oldc);
        GraphicsUtil.drawString(g, bg, s, x, y);
        // Returns the x after the string, for example 10 plus a width of 25 gives 35, where the
        // next section starts.
        return x + GraphicsUtil.doubleStringWidth(fm, s, g);
    }

    private void drawCursor(Graphics2D g, DPoint3 p0, FontMetrics fm0, Color focusc,
                           double textHeight) {
        // Drawn when a focus color is given, or when the box is selected and empty so the caret
        // shows where typing begins.
        if ((focusc != null || (isSelected() && isEmpty()))
            && cursorPosition >= 0) {
            double w = 0.0;
            // The cursor x is the width of its row up to the cursor column, with the trailing
            // newline removed first.
            if (cursorColumn > 0 && cursorRow < getLineCount()) {
                MTextDocument.Portion s = getLine(cursorRow);
                if (s.endsWith('\n'))
                    s = s.getPortion(0, s.length()-1);
                s = s.getPortion(0, cursorColumn);
                w = s.portionWidth(g, fm0);
            }
            
            // The caret's top follows the same vertical alignment and line heights as paint, so it
            // lines up with the text.
            double y = alignVertically(textHeight);
            for (int i = 0; i < cursorRow; i++) {
                MTextDocument.Portion line = getLine(i);
                double ascent = line.getAscent(g, fm0);
                double descent = line.getDescent(g, fm0);
                y += ascent + descent;
            }
            
            // Clamped to an existing character; for example with six characters and the cursor at
            // 6 it becomes 5, and empty text gives 0.
            int crspos = Math.min(Math.max(cursorPosition, 0), Math.max(text.length() - 1, 0));
            int k = text.getSectionIndexOfCharAt(crspos);
            MTextDocument.Section sec = text.getSection(k);
            // At a section start, the previous section is used as in setCursorPos0, except at the
            // end of the text.
            if (cursorPosition != text.length() && sec.getPosition() == crspos && k > 0)
                sec = text.getSection(--k);
            MTextAttributes secattr = sec.getAttributes();
            FontMetrics fm;
            double ascent;
            double textWidth;
            boolean align;
            
            // With no lines, the caret uses the default font's ascent and alignment of an empty
            // line.
            if (getLineCount() == 0) {
                ascent = fm0.getAscent();
                textWidth = 0;
                align = true;
            }
            else {
                MTextDocument.Portion line = getLine(cursorRow);
                ascent = line.getAscent(g, fm0);
                textWidth = line.portionWidth(g, fm0);
                align = isLineAligned(cursorRow);
            }
            
            double x = p0.x + w;
            if (align)
                x += alignHorizontally(textWidth);
            double y1 = p0.y + ascent + y;
            MTextAttributes attr = textAttributesAtCursor;
            MFont deffnt = text.getDefaultFont();
            
            if (attr != null) {
                MFont mft = attr.getBaseFont();
                if (mft == null)
                    mft = deffnt;
                int secl = secattr.getSubLevel();
                int l = attr.getSubLevel();
                double scale = attr.getScale();
                double ftsz = mft.getSizeDouble() * scale;
                Font ft = GraphicsUtil.scaleFont(mft.getAWTFont(), scale);
                // A cursor deeper than its section gets the section shift plus its own offset in
                // font-size units.
                if (Math.abs(secl) < Math.abs(l)) {
                    // deeper script level at the cursor: add its own shift
                    y1 -= text.getSectionShiftY(k) + attr.getDy()*ftsz;
                    fm = g.getFontMetrics(ft);
                }
                else if (l == -secl || Math.abs(secl) > Math.abs(l)) {
                    int k0 = getPreviousNormalTextSectionIndex();
                    if (k0 >= 0)
                        y1 -= text.getSectionShiftY(k0);
                    y1 -= attr.getDy() * ftsz;
                    fm = g.getFontMetrics(ft);
                }
                else {
                    fm = sec.getFontMetrics(g, deffnt);
                    y1 -= text.getSectionShiftY(k);
                }
            }
            else {
                fm = sec.getFontMetrics(g, deffnt);
                y1 -= text.getSectionShiftY(k);
            }
            if (fm == null)
                fm = fm0;
            ascent = fm.getAscent();
            double descent = fm.getDescent();
            
            // The caret is a vertical line from the descent below the baseline to the ascent above
            // it, rounded to whole units.
            g.drawLine((int) Math.round(x), (int) Math.round(y1+descent),
                       (int) Math.round(x), (int) Math.round(y1-ascent));
        }
    }

    /**
     * Fast path: splits only at newlines while each paragraph fits the box width; at the first
     * paragraph that doesn't fit, the rest from i0 is handed to MTextBoxModule.wrap.
     */
    private void wrap(Graphics2D g, FontMetrics fm, DPoint3 p0, DPoint3 p1,
                      double scale) {
        double rx = p1.x - p0.x;
        double ry = p1.y - p0.y;
        double rz = p1.z - p0.z;
        // With autoSize the width starts at 0 and grows to the widest paragraph, so nothing ever
        // needs wrapping.
        if (autoSize)
            currentWidth = 0.0;
        else
            currentWidth = Math.sqrt(rx*rx + ry*ry + rz*rz) / scale;
        wrappedLines.clear();
	int i0 = 0;
        boolean needswrap = false;
	// Rows are recomputed from scratch; addLine and setRowAndColumn0 assign them as lines are
	// appended.
	cursorRow = 0;
        for (int i = 0;  i < text.length() && !needswrap;  i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                MTextDocument.Portion s = text.getPortion(i0, i);
                double w = s.portionWidth(g, fm);
                if (autoSize) {
                    if (w > currentWidth)
                        currentWidth = w;
                }
                // The width is rounded before comparing; for example a box of 99.6 text units
                // accepts a 99.8-wide paragraph.
                double cw = Math.round(currentWidth);
                if (w <= cw || autoSize) {
                    addLine(text.getPortion(i0, i+1));
                    i0 = i + 1;
                    // A position just after the newline becomes column 0 of the next row.
                    setRowAndColumn0(i0);
                }
                else {
                    needswrap = true;
                }
            }
        }
        if (!needswrap) {
            MTextDocument.Portion s = text.getPortion(i0, text.length());
            if (s.length() != 0) {
                double w = s.portionWidth(g, fm);
                if (autoSize) {
                    if (w > currentWidth)
                        currentWidth = w;
                }
                double cw = Math.round(currentWidth);
                if (w <= cw || autoSize)
                    addLine(s);
                else {
                    needswrap = true;
                }
            }
        }
        if (needswrap)
            MTextBoxModule.wrap(this, i0, g, fm);
        // Text ending in a newline gets an empty final line, so a cursor after it has a row to sit
        // on.
        if (text.endsWith('\n'))
            addLine(text.getPortion(text.length(), text.length()));
    }

    private boolean isLineAligned(int i) {
        if (i == 0)
            return true;
        int p = getLine(i-1).getEndPos();
        // The preceding line's last character decides alignment; '\0' is not in the set, so it
        // counts as unaligned.
        char c = p > 0 ? text.charAt(p-1) : '\0';
        return " \t\n".indexOf(c) >= 0;
    }

    /**
     * For a box width of 100 and a line of 60, right gives 40, center 20 and left 0; a wider line
     * gives a negative offset.
     */
    private double alignHorizontally(double w) {
        double x = 0;
	if (horizontalAlignment != ALIGN_LEFT) {
	    if (horizontalAlignment == ALIGN_RIGHT)
		x = currentWidth - w;
	    else
		x = (currentWidth - w) / 2;
	}
        return x;
    }

    /**
     * Same rule as alignHorizontally with the box height.
     */
    private double alignVertically(double h) {
        double y = 0;
	if (verticalAlignment != ALIGN_TOP) {
	    if (verticalAlignment == ALIGN_BOTTOM)
		y = currentHeight - h;
	    else
		y = (currentHeight - h) / 2;
	}
        return y;
    }

    /**
     * The line count is the index of the next line to be added, so any of the three positions
     * equal to i is placed at its column 0.
     */
    void setRowAndColumn0(int i) {
        int numlines = getLineCount();
        if (cursorPosition == i) {
            cursorRow = numlines;
            cursorColumn = 0;
        }
        if (getSelectionStartPos() == i) {
            selectionStartRow = numlines;
            selectionStartColumn = 0;
        }
        if (getSelectionEndPos() == i) {
            selectionEndRow = numlines;
            selectionEndColumn = 0;
        }
    }


    /**
     * Returns the position in the plain text associated with the
     * point, which is specified in the same coordinate system.
     */
    public int determinePosition(DPoint3 p, boolean allowExternalPoints) {
        return MTextBoxModule.determinePosition(this, p, allowExternalPoints);
    }


    /**
     * Positions from the line start to its end inclusive map to this line; a later line starting
     * at the same position overrides them, so a position at a soft break lands at the start of the
     * next row.
     */
    void addLine(MTextDocument.Portion s) {
        int i0 = s.getStartPos();
        int numlines = getLineCount();
        if (cursorPosition >= i0 && cursorPosition <= s.getEndPos()) {
            cursorRow = numlines;
            cursorColumn = cursorPosition - i0;
            // A position right after the line's newline belongs to the next row; for "ab\n"
            // starting at 0, position 3 gives row + 1, column 0, while 2 gives column 2.
            if (cursorColumn == s.length() && s.endsWith('\n')) {
                cursorColumn = 0;
                cursorRow++;
            }
        }
        if (getSelectionStartPos() >= i0
            && getSelectionStartPos() <= s.getEndPos()) {
            selectionStartRow = numlines;
            selectionStartColumn = getSelectionStartPos() - i0;
            if (selectionStartColumn == s.length() && s.endsWith('\n')) {
                selectionStartColumn = 0;
                selectionStartRow++;
            }
        }
        if (getSelectionEndPos() >= i0
            && getSelectionEndPos() <= s.getEndPos()) {
            selectionEndRow = numlines;
            selectionEndColumn = getSelectionEndPos() - i0;
            if (selectionEndColumn == s.length() && s.endsWith('\n')) {
                selectionEndColumn = 0;
                selectionEndRow++;
            }
        }
        wrappedLines.add(s);
    }

    /**
     * An empty line list still returns one default-font line height, so an empty box has room for
     * the caret.
     */
    private double getTextHeight(Graphics2D g, FontMetrics fm0) {
        int nlines = getLineCount();
        double h = 0.0;
        if (nlines == 0)
        	h = fm0.getAscent() + fm0.getDescent();
        else {
    	for (int i = 0;  i < nlines;  i++) {
    	    MTextDocument.Portion line = getLine(i);
                double ascent = line.getAscent(g, fm0);
                double descent = line.getDescent(g, fm0);
    	    h += ascent + descent;
    	}
        }
        return h;
    }
    
    
    /**
     * Returns a string (char set) with odd characters before a line-break
     */
    public String getPreBreakingChars() {
	return "";
    }

    /**
     * Returns a string (char set) with odd characters where a line-break can occur
     */
    public String getBreakingChars() {
	// Space and tab are the positions where the wrapping module may break a line.
	return " \t";
    }

    /**
     * Field order here must match readObject; the leading byte is the format version, currently 3.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
	oos.writeByte(3);
        text.writeExternal(oos);
	oos.writeDouble(fontScale);
	// Both alignments fit in one byte: right (2) with bottom (2) gives 2 | 8 = 10, and reading
	// back gives 10 & 3 = 2 and (10 >> 2) & 3 = 2.
	int align = horizontalAlignment | (verticalAlignment << 2);
	oos.writeByte((byte)align);
        oos.writeInt(cursorPosition);
        oos.writeInt(selectionStartPosition);
        oos.writeInt(selectionEndPosition);
        // Bit 1 holds autoSize.
        int f = 0;
        if (autoSize)
            f |= 1;
	oos.writeInt(f);
    }

    private void readObject(ObjectInputStream ois)
	throws ClassNotFoundException, IOException {
	// Newer versions are rejected; version 0 carries no font scale, and versions before 3 carry no
	// alignment byte, so left and top are used.
	int version = ois.readByte();
        if (version > 3)
            throw new IOException("Cannot deserialize text object with future version (" + version + ")");
        text = new MTextDocument();
        text.readExternal(ois);
	if (version > 0)
	    fontScale = ois.readDouble();
	if (version > 2) {
	    byte align = ois.readByte();
	    horizontalAlignment = align & 3;
	    verticalAlignment = (align >> 2) & 3;
	}
	else {
	    horizontalAlignment = ALIGN_LEFT;
	    verticalAlignment = ALIGN_TOP;
	}
        // Rows, columns and cursor attributes are not stored; textAttributesAtCursor stays null
        // until the cursor is set again, and rows are rebuilt on the next paint.
        cursorPosition = ois.readInt();
        selectionStartPosition = ois.readInt();
        selectionEndPosition = ois.readInt();
	int f = ois.readInt();
	autoSize = (f & 1) != 0;
        // A fresh empty list because the line list is transient and not written; the next paint
        // fills it.
        wrappedLines = new ArrayList<MTextDocument.Portion>();
    }

}
