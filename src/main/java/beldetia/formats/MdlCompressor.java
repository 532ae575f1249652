package beldetia.formats;

import beldetia.struc.MolAtom;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

/**
 * Converts MDL files (Molfile, Rxnfile, SDfile, RDfile, V2000) between the plain and the
 * compressed (cs) forms. In the compressed form an atom line is 10 characters (x, y, and the
 * atomic number with the parity) or 14 with a z coordinate, and a bond line is 5 characters
 * (the two atom numbers, the type with the stereo code); the numbers are written in base 64
 * ('0'-'9', 'A'-'Z', 'a'-'z', '+', '-'), least significant digit first, coordinates in units
 * of 1/10000 shifted by 0x800000. Lines holding data that the compressed form cannot carry
 * stay unchanged. Every other line is copied.
 */
public class MdlCompressor {
    /** Conversion mode: compressed to plain. */
    public static final int DECOMPRESS = 0;
    /** Conversion mode: plain to compressed. */
    public static final int COMPRESS = 1;

    private static final int COORD_OFFSET = 0x800000;

    /**
     * Converts the bytes of an MDL file.
     * @param mode {@link #COMPRESS} or {@link #DECOMPRESS}
     */
    public static byte[] convert(byte[] data, int mode) throws IOException {
        return convert(new String(data, "ISO-8859-1"), mode).getBytes("ISO-8859-1");
    }

    /**
     * Converts the text of an MDL file.
     * @param mode {@link #COMPRESS} or {@link #DECOMPRESS}
     */
    public static String convert(String s, int mode) throws IOException {
        String[] lines = s.split("\n", -1);
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < lines.length; i++) {
            String l = lines[i];
            if (i > 0) {
                sb.append('\n');
            }
            sb.append(l);
            if (isV2CountsLine(l)) {
                int na = field(l, 0);
                int nb = field(l, 3);
                for (int j = 0; j < na + nb && i + 1 < lines.length; j++) {
                    String x = stripCR(lines[++i]);
                    boolean atom = j < na;
                    if (mode == COMPRESS) {
                        x = atom ? compressAtom(x) : compressBond(x);
                    } else {
                        x = atom ? decompressAtom(x) : decompressBond(x);
                    }
                    sb.append('\n').append(x);
                }
            }
        }
        return sb.toString();
    }

    private static String stripCR(String l) {
        return l.endsWith("\r") ? l.substring(0, l.length() - 1) : l;
    }

    private static boolean isV2CountsLine(String l) {
        l = stripCR(l);
        if (l.length() < 39 || !l.substring(34, 39).equals("V2000")) {
            return false;
        }
        for (int i = 0; i < 6; i++) {
            char c = l.charAt(i);
            if (c != ' ' && (c < '0' || c > '9')) {
                return false;
            }
        }
        return true;
    }

    private static int field(String l, int b) {
        String s = l.substring(b, b + 3).trim();
        return s.length() == 0 ? 0 : Integer.parseInt(s);
    }

    private static int field(String l, int b, int w) {
        if (l.length() < b + w) {
            return 0;
        }
        String s = l.substring(b, b + w).trim();
        return s.length() == 0 ? 0 : Integer.parseInt(s);
    }

    // --------------------------------------------------------- base 64 digits

    private static void encode(StringBuffer sb, int v, int n) {
        for (int i = 0; i < n; i++) {
            int d = (v >> (6 * i)) & 63;
            char c;
            if (d < 10) {
                c = (char) ('0' + d);
            } else if (d < 36) {
                c = (char) ('A' + d - 10);
            } else if (d < 62) {
                c = (char) ('a' + d - 36);
            } else {
                c = d == 62 ? '+' : '-';
            }
            sb.append(c);
        }
    }

    private static int decode(String s, int b, int n) throws IOException {
        int k = 0;
        for (int j = 0; j < n; j++) {
            char c = s.charAt(b + j);
            int x;
            if (c >= '0' && c <= '9') {
                x = c - '0';
            } else if (c >= 'A' && c <= 'Z') {
                x = c - 'A' + 10;
            } else if (c >= 'a' && c <= 'z') {
                x = c - 'a' + 36;
            } else if (c == '+') {
                x = 62;
            } else if (c == '-') {
                x = 63;
            } else {
                throw new MolFormatException("Invalid character '" + c + "' in compressed line \""
                        + s + "\"");
            }
            k |= x << (6 * j);
        }
        return k;
    }

    // --------------------------------------------------------- atoms

    private static String compressAtom(String l) throws IOException {
        if (l.length() < 34) {
            return l;
        }
        int atno = MolAtom.numOf(l.substring(31, 34).trim());
        if (atno < 1 || atno > 127) {
            return l;
        }
        for (int c = 34; c < l.length(); c++) {
            char ch = l.charAt(c);
            if (ch != ' ' && ch != '0' && !(c >= 39 && c < 42)) {
                return l; // a field other than the parity is set
            }
        }
        double x, y, z;
        try {
            x = Double.parseDouble(l.substring(0, 10).trim());
            y = Double.parseDouble(l.substring(10, 20).trim());
            z = Double.parseDouble(l.substring(20, 30).trim());
        } catch (NumberFormatException ex) {
            throw new MolFormatException("Invalid coordinates in atom line \"" + l + "\"");
        }
        if (!fits(x) || !fits(y) || !fits(z)) {
            return l;
        }
        int parity = field(l, 39, 3);
        StringBuffer sb = new StringBuffer(14);
        encode(sb, coord(x), 4);
        encode(sb, coord(y), 4);
        if (coord(z) != COORD_OFFSET) {
            encode(sb, coord(z), 4);
        }
        encode(sb, atno | ((parity & 3) << 7), 2);
        return sb.toString();
    }

    private static boolean fits(double x) {
        return Math.abs(x) * 10000 < COORD_OFFSET - 1;
    }

    private static int coord(double x) {
        return (int) Math.round(x * 10000) + COORD_OFFSET;
    }

    private static String decompressAtom(String l) throws IOException {
        int len = l.length();
        if (len != 10 && len != 14) {
            return l;
        }
        double x = (decode(l, 0, 4) - COORD_OFFSET) / 10000.0;
        double y = (decode(l, 4, 4) - COORD_OFFSET) / 10000.0;
        double z = len == 14 ? (decode(l, 8, 4) - COORD_OFFSET) / 10000.0 : 0.0;
        int f = decode(l, len - 2, 2);
        String sym = MolAtom.symbolOf(f & 0x7f);
        StringBuffer sb = new StringBuffer(69);
        sb.append(String.format(Locale.ENGLISH, "%10.4f%10.4f%10.4f ", x, y, z));
        sb.append(sym).append("   ".substring(Math.min(sym.length(), 3)));
        sb.append(" 0  0").append(pad((f >> 7) & 3));
        sb.append("  0  0  0  0  0  0  0  0  0");
        return sb.toString();
    }

    // --------------------------------------------------------- bonds

    private static String compressBond(String l) {
        if (l.length() < 12) {
            return l;
        }
        int i1, i2, type, stereo;
        try {
            i1 = field(l, 0, 3);
            i2 = field(l, 3, 3);
            type = field(l, 6, 3);
            stereo = field(l, 9, 3);
            for (int c = 12; c < l.length(); c++) {
                char ch = l.charAt(c);
                if (ch != ' ' && ch != '0') {
                    return l; // topology or reacting center
                }
            }
        } catch (NumberFormatException ex) {
            return l;
        }
        if (i1 > 1023 || i2 > 1023 || type < 1 || type > 7 || stereo < 0 || stereo > 7) {
            return l;
        }
        StringBuffer sb = new StringBuffer(5);
        encode(sb, i1, 2);
        encode(sb, i2, 2);
        encode(sb, type | (stereo << 3), 1);
        return sb.toString();
    }

    private static String decompressBond(String l) throws IOException {
        if (l.length() != 5) {
            return l;
        }
        int f = decode(l, 4, 1);
        return pad(decode(l, 0, 2) & 0x3ff) + pad(decode(l, 2, 2) & 0x3ff) + pad(f & 7)
                + pad(f >> 3) + "  0  0  0";
    }

    private static String pad(int n) {
        String s = Integer.toString(n);
        return "   ".substring(Math.min(s.length(), 3)) + s;
    }
}
