/*
 * Lays out, draws and erases a formatted label parsed by SimpleTeX, one styled string at a time.
 * The constructor parses the text once, and draw then walks the strings with an action code that
 * decides whether they are measured, painted or erased. A caller-owned int array, center, carries
 * alignment data both ways: the constructor stores where alignment starts, and draw writes that
 * span's x offset and width back, which later passes read for tab-indented strings. Pen positions
 * for baseline, lowered and raised text are tracked apart, so stacked scripts share horizontal
 * space.
 */
package beldetia.marvin.paint.internal;

import beldetia.marvin.util.GraphicsUtil;
import beldetia.marvin.util.text.SimpleTeX;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;

public class TextGraphics {
    /**
     * Action codes for draw: INIT only measures, DRAW paints the strings, CLEAR erases their area,
     * and CLEARSEL fills that area with the Graphics' current color.
     */
    public static final int INIT = 0;
    public static final int DRAW = 1;
    public static final int CLEAR = 2;
    public static final int CLEARSEL = 3;
    public static final boolean JAVA12_TEXT_SCALING;
    /**
     * Lookup by character code with 256 entries, marking characters that reach below the baseline;
     * clearing adds the font descent for these.
     */
    private static final boolean[] DESCENT_IMPORTANT;
    private SimpleTeX tex;

    /**
     * When given, center needs at least seven ints: index 0 picks the alignment passed to
     * SimpleTeX (-1 when absent), and indexes 3 and 4 receive the string and character where
     * alignment starts.
     */
    public TextGraphics(String txt, int[] center) {
        this.tex = new SimpleTeX(txt, center != null ? center[0] : -1);
        if (center != null) {
            center[3] = this.tex.getAlignStringIndex();
            center[4] = this.tex.getAlignCharIndex();
        }

    }

    /**
     * Delegates with dirAnyway false and no region list, so CLEAR can only paint with
     * unpaintColor; painter is not used.
     */
    public int draw(int action, int x, int y, Graphics g, MolPainterCommon painter, double scale, Font font, FontMetrics fm, Font font_sup, FontMetrics fm_sup, Font font_small, FontMetrics fm_small, int[] center, Color unpaintColor) {
        return this.draw(action, x, y, g, scale, font, fm, font_sup, fm_sup, font_small, fm_small, center, false, null, unpaintColor);
    }

    /**
     * Returns the widest line and the summed line advance packed into one int. For example, a
     * widest line of 120 and two breaks of 15 give 120 | 30 << 16 = 1966200.
     */
    public int draw(int action, int x, int y, Graphics g, double scale, Font font, FontMetrics fm, Font font_sup, FontMetrics fm_sup, Font font_small, FontMetrics fm_small, int[] center, boolean dirAnyway, ArrayList<RoundRectangle2D> unpaintedRegions, Color unpaintColor) {
        // Half the scaled small-font ascent shifts raised and lowered text. With scale 2 and
        // ascent 9 it is 9, so at y 100 raised text sits at 91 and lowered text at 109.
        int sascent2 = (int)Math.round(scale * fm_small.getAscent() / 2.0D);
        int head = 0;
        // Pen x per channel, indexed by attr & 3: 0 for baseline text, 1 for lowered text and 2
        // for raised text.
        int[] tailx = new int[4];
        tailx[0] = tailx[1] = tailx[2] = 0;
        int xx = 0;
        int indentx = 0;
        int offs = y;
        int totyinc = 0;

        for(int i = 0; i < this.tex.getStringCount(); ++i) {
            String txt = this.tex.getString(i);
            boolean indent = false;
            // A leading tab marks an indented string. INIT records it to widen the result; other
            // actions start it at the offset in center[5], so center must not be null then.
            if (txt.length() > 0 && txt.charAt(0) == '\t') {
                txt = txt.substring(1);
                if (action == INIT) {
                    indent = true;
                } else {
                    tailx[0] = tailx[1] = tailx[2] = center[5];
                }
            }

            int attr = this.tex.getAttributes(i);
            Font f;
            FontMetrics metric;
            int sxx;
            if ((attr & 3) != 0) {
                f = font_small;
                metric = fm_small;
                sxx = (attr & 3) == 2 ? y - sascent2 : y + sascent2;
                if (sxx > offs) {
                    offs = sxx;
                }
            } else if ((attr & 8) != 0) {
                f = font_sup;
                metric = fm_sup;
                sxx = y;
            } else if ((attr & 4) != 0) {
                f = font_small;
                metric = fm_small;
                sxx = y;
            } else {
                f = font;
                metric = fm;
                sxx = y;
            }

            int inc = (int)Math.round(scale * metric.stringWidth(txt));
            head += inc;
            int hinc = (int)Math.round(scale * metric.getAscent());
            // Empty strings draw and clear nothing but still update the alignment data and pen
            // positions below.
            if (inc > 0) {
                if (action != CLEAR && action != CLEARSEL) {
                    if (action == DRAW) {
                        g.setFont(f);
                        drawString(g, txt, x + tailx[attr & 3], sxx, scale);
                    }
                } else {
                    // characters with descenders need a taller clearing area
                    for(int k = 0; k < txt.length(); ++k) {
                        char c = txt.charAt(k);
                        if (c < DESCENT_IMPORTANT.length && DESCENT_IMPORTANT[c]) {
                            hinc += (int)Math.round(scale * metric.getDescent());
                            break;
                        }
                    }

                    int xo = x + tailx[attr & 3];
                    int yo = sxx - (int)Math.round(scale * metric.getAscent());
                    if (action == CLEAR) {
                        // Without a color the rounded region is only collected for the caller;
                        // with neither a list nor a color nothing is erased.
                        if (unpaintedRegions != null && unpaintColor == null) {
                            unpaintedRegions.add(new RoundRectangle2D.Double(xo, yo, inc * 1.1D, hinc * 1.3D, inc * 0.75D, hinc * 0.75D));
                        } else if (unpaintColor != null) {
                            this.clearRect(g, xo, yo, inc, hinc, unpaintColor);
                        }
                    } else if (action == CLEARSEL) {
                        g.fillRoundRect(xo, yo, (int)Math.round(inc * 1.1D), (int)Math.round(hinc * 1.3D), (int)Math.round(inc * 0.75D), (int)Math.round(hinc * 0.75D));
                    }
                }
            }

            // On the alignment string, store the span's offset in center[5] and its width in
            // center[6]; the span is center[1] characters from center[4], cut at the string end.
            if (center != null && i == center[3]) {
                int p0 = center[4];
                int p1 = p0 + center[1];
                if (p1 > txt.length()) {
                    p1 = txt.length();
                }

                if (p0 > 0) {
                    center[6] = (int)Math.round(scale * metric.stringWidth(txt.substring(p0, p1)));
                    // Without dirAnyway the offset is head, the advance through this whole string,
                    // minus the span width.
                    center[5] = dirAnyway ? (int)Math.round(scale * metric.stringWidth(txt.substring(0, p0))) : head - center[6];
                } else {
                    // A span at the string start begins at the current baseline pen, and its width
                    // is the prefix up to p1, or the whole string.
                    center[5] = tailx[0];
                    center[6] = p1 < txt.length() ? (int)Math.round(scale * metric.stringWidth(txt.substring(0, p1))) : inc;
                }
            }

            // Baseline text moves every channel; script text moves only its own, and the baseline
            // resumes past the longer script. Example: C of width 10 sets all to 10, a lowered 2
            // of width 5 makes channels 1 and 0 15, then a raised + of width 6 starts at 10 and
            // makes channels 2 and 0 16.
            if ((attr & 3) == 0) {
                tailx[2] = tailx[0] + inc;
                tailx[1] = tailx[0] + inc;
                tailx[0] = tailx[0] + inc;
            } else {
                tailx[attr & 3] += inc;
                tailx[0] = Math.max(tailx[1], tailx[2]);
            }

            if (tailx[0] > xx) {
                xx = tailx[0];
            }

            if (indent && tailx[0] > indentx) {
                indentx = tailx[0];
            }

            // Bits 16 and 32 end a line: y moves down by the main font's ascent, plus its descent
            // for bit 32, and all pens return to the left edge.
            if ((attr & 48) != 0) {
                int inc2 = (int)Math.round(scale * fm.getAscent());
                if ((attr & 32) != 0) {
                    inc2 += (int)Math.round(scale * fm.getDescent());
                }

                offs = y += inc2;
                totyinc += inc2;
                tailx[0] = tailx[1] = tailx[2] = 0;
            }
        }

        // In other passes, indented strings start at the alignment offset, so the width must cover
        // their measured end shifted by center[5].
        if (action == INIT && center != null) {
            indentx += center[5];
            if (indentx > xx) {
                xx = indentx;
            }
        }

        // width in the low 16 bits, total vertical increment above
        return xx | totyinc << 16;
    }

    /**
     * he is the width and le the height; the box grows by 10% and 30% with arcs of 75%, the same
     * proportions as CLEARSEL.
     */
    private void clearRect(Graphics g, int x, int y, int he, int le, Color unpaintColor) {
        g.setColor(unpaintColor);
        g.fillRoundRect(x, y, (int)(he * 1.1D), (int)(le * 1.3D), (int)(he * 0.75D), (int)(le * 0.75D));
    }

    /**
     * With scaling on, the transform carries the scale and is restored afterwards; otherwise the
     * string is drawn at x, y unchanged.
     */
    public static final void drawString(Graphics g, String txt, double x, double y, double scale) {
        if (JAVA12_TEXT_SCALING) {
            Object oldt = GraphicsUtil.setAffineTransform(g, x, y, scale, 0.0D, 0.0D, scale);
            GraphicsUtil.drawString(g, (Color)null, txt, x, y);
            GraphicsUtil.setTransform(g, oldt);
        } else {
            GraphicsUtil.drawString(g, (Color)null, txt, x, y);
        }

    }

    static {
        System.getProperty("java.version");
        JAVA12_TEXT_SCALING = false;
        DESCENT_IMPORTANT = new boolean[256];
        String s = "fgjpq()";

        for(int i = 0; i < s.length(); ++i) {
            DESCENT_IMPORTANT[s.charAt(i)] = true;
        }

    }
}
