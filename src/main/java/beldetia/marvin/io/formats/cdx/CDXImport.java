/*
 * Parses the binary CDX format from a MolInputStream into a tree of CDXObject nodes, then has
 * CDXObjectReader turn that tree into a Molecule or MDocument. After a 28-byte header the data is
 * a run of little-endian tags: 0x8000 or more opens an object with a 4-byte id, 0 closes it, and
 * any other tag is a property with a 2-byte length and that many bytes. Each process method
 * handles one object kind, recursing into known children and handing others to skipObject. All of
 * them read one shared stream in order, so ignored properties must still be consumed.
 */
package beldetia.marvin.io.formats.cdx;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Import module whose parse state lives in instance fields, so one instance works through one
 * stream at a time. Each call to readMol or readDocument runs processCDX again, which replaces
 * root with a freshly built tree before conversion.
 */
public class CDXImport extends MolImportModule {

    /**
     * Shared input for every parse method. Each read advances it, so the order of calls across
     * methods must follow the byte layout exactly; one byte too many or too few and every later
     * tag is read from the wrong place. Set by initMolImport.
     */
    MolInputStream mis;
    StringBuffer output = new StringBuffer();
    int pageNum = 0;
    boolean firstAtomInFragment;
    /**
     * Top of the parsed tree, typed 0x8000 and created anew by processCDX. It holds the
     * document-level properties, including the font table that readCDXString looks up, and is what
     * CDXObjectReader receives afterwards.
     */
    CDXObject root;
    /**
     * Codepage identifiers of the font table, paired by index with charsetNames.
     */
    int[] charsetCodes = {0, 37, 437, 500, 708, 709, 710, 720, 737, 775, 850, 852, 855, 857, 860, 861, 862, 863, 864,
        865, 866, 869, 874, 875, 932, 936, 949, 950, 1200, 1250, 1251, 1252, 1253, 1254, 1255, 1256, 1257, 1258,
        1361, 10000, 10001, 10002, 10003, 10004, 10005, 10006, 10007, 10008, 10009, 10010, 10011, 10012, 10013,
        10014, 10015, 10016, 10017, 10018, 10019, 10020, 10021, 10022, 10023, 10024, 10025, 10026, 10027, 10028,
        10029, 10030, 10031, 10032, 10079, 10081};

    /**
     * Names are used as given when readCDXString decodes text with String(byte[], String); a name
     * the JVM does not recognise makes that decoding fall back to the platform default charset.
     */
    String[] charsetNames = {"Unknown", "EBCDICOEM", "MSDOSUS", "EBCDIC500V1", "ASMO-708", "ArabicASMO449P", "ArabicTransparent", "DOS-720", "Greek437G",
        "cp775", "windows-850", "ibm852", "cp855", "cp857", "cp860",
        "cp861", "DOS-862", "cp863", "cp864", "cp865", "cp866", "cp869",
        "windows-874", "EBCDIC", "shift_jis", "gb2312", "ks_c_5601-1987",
        "big5", "iso-10646", "windows-1250", "windows-1251", "iso-8859-1",
        "iso-8859-7", "iso-8859-9", "windows-1255", "windows-1256", "windows-1257",
        "windows-1258", "windows-1361", "x-mac-roman","x-mac-japanese","x-mac-tradchinese","x-mac-korean",
    "x-mac-arabic","x-mac-hebrew","x-mac-greek","x-mac-cyrillic","x-mac-reserved","x-mac-devanagari","x-mac-gurmukhi",
    "x-mac-gujarati","x-mac-oriya","x-mac-nengali","x-mac-tamil","x-mac-telugu","x-mac-kannada","x-mac-Malayalam",
    "x-mac-sinhalese","x-mac-burmese","x-mac-khmer","x-mac-thai","x-mac-lao","x-mac-georgian","x-mac-armenian",
    "x-mac-simpChinese","x-mac-tibetan","x-mac-mongolian","x-mac-ethiopic","x-mac-ce","x-mac-vietnamese","x-mac-extArabic",
    "x-mac-uninterpreted","x-mac-icelandic","x-mac-turkish"};
   

    private String byteArrayToSymols(byte[] part) {
        String coded = "";
        StringBuffer sb;
        sb = new StringBuffer();
        byte[] b = new byte[2];

        try {
            int i;
            i = 0;
            while (i < part.length) {
                b[0] = (byte)0x03;
                b[1] = (byte)0x91;

                String s = new String(b,0,2,"UTF-16");
                sb.append(s);
                System.err.println(b[0] + "+" + b[1] + " to:" + s + "");
                switch (part[i]) {
                    default:
                        i += 1;
                        break;
                }
                
            }
        } catch (UnsupportedEncodingException ex) {
            Logger.getLogger(CDXImport.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(CDXImport.class.getName()).log(Level.SEVERE, null, ex);
        }
        coded = sb.toString();
        return coded;
    }

    /**
     * Reads up to 28 header bytes and accepts them only when the first eight, each byte widened to
     * a char, match the signature and bytes 8 to 11 are 04 03 02 01. It returns false instead of
     * throwing so processCDX can report its own format error; the stream position moves past the
     * header bytes either way.
     */
    private boolean checkHeader() throws IOException {
        byte[] b = new byte[28];
        mis.read(b, 0, 28);
        StringBuffer s = new StringBuffer();

        for (int i = 0; i < 8; i++) {
            char c = (char) b[i];
            s.append(c);
        }
        if (!s.toString().equals("VjCD0100")) {
            return false;
        }
        if (b[8] == 0x04 && b[9] == 0x03 && b[10] == 0x02 && b[11] == 0x01) {

            for (int i = 12; i < 28; i++) {
                if (b[i] != 0x00) {
                    continue;
                }
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Shorthand for the first l bytes of b. Callers pass the count returned by the preceding read,
     * so only the bytes that read filled in are combined.
     */
    private int joinToInt(byte[] b, int l) {
        return joinToInt(b, 0, l);
    }

    /**
     * Combines b[from] through b[to-1] as an unsigned little-endian number: the loop starts at the
     * last byte and shifts each earlier byte in below it. For b = {0x34, 0x12} and the range 0 to
     * 2 the result is 0x1234. An empty range gives 0, a reversed range gives -1, and a four-byte
     * range whose top byte is 0x80 or more comes out as a negative int, which readProperty rejects
     * as a length.
     */
    private int joinToInt(byte[] b, int from, int to) {
        if (to - from < 0) {
            return -1;
        }
        int num = 0;
        // little-endian
        for (int i = 0; i < (to - from); i++) {
            num <<= 8;
            // Masking with 0xff stops sign extension, so a byte 0xFF adds 255 rather than -1 to
            // the result.
            num = num | (b[to - i - 1] & 0xff);
        }
        return num;
    }

    /**
     * Reads eight bytes from start as a little-endian IEEE 754 double: byte k fills bits 8k to
     * 8k+7 of the long before the bit pattern is reinterpreted. The bytes 00 00 00 00 00 00 F0 3F
     * build 0x3FF0000000000000, which is 1.0. The array must hold at least start + 8 bytes.
     */
    private double arr2double(byte[] arr, int start) {
        int i = 0;

        int len = 8;
        int cnt = 0;

        byte[] tmp = new byte[len];
        for (i = start; i < (start + len); i++) {
            tmp[cnt] = arr[i];
            cnt++;
        }

        long accum = 0;
        i = 0;
        for (int shiftBy = 0; shiftBy < 64; shiftBy += 8) {
            accum |= (long) (tmp[i] & 0xff) << shiftBy;
            i++;
        }

        return Double.longBitsToDouble(accum);
    }

    /**
     * Parses a bond whose 4-byte id comes next, storing its properties as strings on bond and
     * linking its child objects beneath it. Object tags 0x8011 are parsed as object tags and any
     * other child object is skipped. Returns once the closing tag 0 has been read, leaving the
     * stream on the next sibling.
     */
    private void processBond(CDXObject bond) throws IOException {

        byte[] b = new byte[4];
        int code = 0;
        int z = 0;
        z = mis.read(b, 0, 4);
        int bondId = joinToInt(b, 4);
        bond.setID(bondId);

        code = -1;
        int propLength = 0;
        // Placeholder for the next child. Each object tag types it, links a fresh placeholder
        // after it and moves on, so the child chain always ends in one extra node on which setType
        // is never called.
        CDXObject curr = new CDXObject();

        while (code != 0) {
            zero(b);
            z = mis.read(b, 0, 2);


            code = joinToInt(b, z);

            // Tags with the top bit set introduce objects; anything lower is a property, and 0
            // ends this bond.
            if (code >= 0x8000) {
                curr.setType(code);
                curr.setParent(bond);
                CDXObject obj = new CDXObject();
                obj.setPrev(curr);
                curr.setNext(obj);

                // Only the first object found becomes firstChild; later ones are reached through
                // the Next links set just above.
                if (!bond.hasChild()) {
                    bond.setFirstChild(curr);
                }

                switch (code) {
                    case 0x8011:
                        processObjectTag(curr);
                        curr = obj;
                        break;
                    default:
                        skipObject(curr);
                        curr = obj;
                        break;
                }

                continue;
            }
            if (code == 0) {
                break;
            }

            // Two-byte property length; the value 0xffff is an escape meaning the real length
            // follows as four bytes. The same sequence appears in every handler below.
            z = mis.read(b, 0, 2);

            propLength = joinToInt(b, z);

            if (propLength == 0xffff) {
                z = mis.read(b, 0, 4);
                propLength = joinToInt(b, z);

            }
            // The value is read in full even for tags the switch ignores; leaving it unread would
            // make its bytes be taken as the next tag.
            byte[] prop = readProperty(propLength);

            int intTmp = 0;

            switch (code) {
                // The order is read as a little-endian integer over the whole value. Values 1 and
                // 2 keep their number, 3 becomes "1 2", single bits from 4 through 0x8000 each map
                // to one label, 0x81 and 0x82 map to the mixed pairs, and anything else, 0
                // included, becomes "any".
                case 0x0600:
                    intTmp = joinToInt(prop, propLength);
                    switch (intTmp) {
                        case 0x00000001:
                        case 0x000000002:
                            bond.setProperty("Order", Integer.toString(intTmp));
                            break;
                        case 0x000000003:
                            bond.setProperty("Order", "1 2");
                            break;
                        case 0x000000004:
                            bond.setProperty("Order", "3");
                            break;
                        case 0x000000008:
                            bond.setProperty("Order", "4");
                            break;
                        case 0x000000010:
                            bond.setProperty("Order", "5");
                            break;
                        case 0x000000020:
                            bond.setProperty("Order", "6");
                            break;
                        case 0x000000040:
                            bond.setProperty("Order", "0.5");
                            break;
                        case 0x000000080:
                            bond.setProperty("Order", "1.5");
                            break;
                        case 0x000000081:
                            bond.setProperty("Order", "1 1.5");
                            break;
                        case 0x000000082:
                            bond.setProperty("Order", "2 1.5");
                            break;
                        case 0x000000100:
                            bond.setProperty("Order", "2.5");
                            break;
                        case 0x000000200:
                            bond.setProperty("Order", "3.5");
                            break;
                        case 0x000000400:
                            bond.setProperty("Order", "4.5");
                            break;
                        case 0x000000800:
                            bond.setProperty("Order", "5.5");
                            break;
                        case 0x000001000:
                            bond.setProperty("Order", "dative");
                            break;
                        case 0x000002000:
                            bond.setProperty("Order", "ionic");
                            break;
                        case 0x000004000:
                            bond.setProperty("Order", "hydrogen");
                            break;
                        case 0x000008000:
                            bond.setProperty("Order", "threecenter");
                            break;
                        default:
                            bond.setProperty("Order", "any");
                    }
                    break;
                // Display style from the full value: codes 0 to 14 select a named style and any
                // other value falls back to Solid, the same as code 0. Tag 0x0602 below repeats
                // the table under Display2.
                case 0x0601:
                    intTmp = joinToInt(prop, propLength);
                    switch (intTmp) {
                        case 0:
                            bond.setProperty("Display", "Solid");
                            break;
                        case 1:
                            bond.setProperty("Display", "Dash");
                            break;
                        case 2:
                            bond.setProperty("Display", "Hash");
                            break;
                        case 3:
                            bond.setProperty("Display", "WedgedHashBegin");
                            break;
                        case 4:
                            bond.setProperty("Display", "WedgedHashEnd");
                            break;
                        case 5:
                            bond.setProperty("Display", "Bold");
                            break;
                        case 6:
                            bond.setProperty("Display", "WedgeBegin");
                            break;
                        case 7:
                            bond.setProperty("Display", "WedgeEnd");
                            break;
                        case 8:
                            bond.setProperty("Display", "Wavy");
                            break;
                        case 9:
                            bond.setProperty("Display", "HollowWedgeBegin");
                            break;
                        case 10:
                            bond.setProperty("Display", "HollowWedgeEnd");
                            break;
                        case 11:
                            bond.setProperty("Display", "WawyWedgeBegin");
                            break;
                        case 12:
                            bond.setProperty("Display", "WavyWedgeEnd");
                            break;
                        case 13:
                            bond.setProperty("Display", "Dot");
                            break;
                        case 14:
                            bond.setProperty("Display", "DashDot");
                            break;
                        default:
                            bond.setProperty("Display", "Solid");
                    }
                    break;
                case 0x0602:
                    intTmp = joinToInt(prop, propLength);

                    switch (intTmp) {
                        case 0:
                            bond.setProperty("Display2", "Solid");
                            break;
                        case 1:
                            bond.setProperty("Display2", "Dash");
                            break;
                        case 2:
                            bond.setProperty("Display2", "Hash");
                            break;
                        case 3:
                            bond.setProperty("Display2", "WedgedHashBegin");
                            break;
                        case 4:
                            bond.setProperty("Display2", "WedgedHashEnd");
                            break;
                        case 5:
                            bond.setProperty("Display2", "Bold");
                            break;
                        case 6:
                            bond.setProperty("Display2", "WedgeBegin");
                            break;
                        case 7:
                            bond.setProperty("Display2", "WedgeEnd");
                            break;
                        case 8:
                            bond.setProperty("Display2", "Wavy");
                            break;
                        case 9:
                            bond.setProperty("Display2", "HollowWedgeBegin");
                            break;
                        case 10:
                            bond.setProperty("Display2", "HollowWedgeEnd");
                            break;
                        case 11:
                            bond.setProperty("Display2", "WawyWedgeBegin");
                            break;
                        case 12:
                            bond.setProperty("Display2", "WavyWedgeEnd");
                            break;
                        case 13:
                            bond.setProperty("Display2", "Dot");
                            break;
                        case 14:
                            bond.setProperty("Display2", "DashDot");
                            break;
                        default:
                            bond.setProperty("Display2", "Solid");
                    }
                    break;

                // Ids of the bond's begin and end nodes, kept as decimal strings under B and E;
                // they match the ids that processNode sets on node objects.
                case 0x0604:
                    intTmp = joinToInt(prop, propLength);
                    bond.setProperty("B", Integer.toString(intTmp));
                    break;
                case 0x0605:
                    intTmp = joinToInt(prop, propLength);
                    bond.setProperty("E", Integer.toString(intTmp));
                    break;
                case 0x0606:
                    // Only the first byte is used, and as a signed byte any value of 0x80 or more
                    // turns negative and lands in Unspecified. The value must hold at least one
                    // byte.
                    int top = prop[0];
                    switch (top) {
                        case 0x01:
                            bond.setProperty("Topology", "Ring");
                            break;
                        case 0x02:
                            bond.setProperty("Topology", "Chain");
                            break;
                        case 0x03:
                            bond.setProperty("Topology", "RingOrChain");
                            break;
                        default:
                            bond.setProperty("Topology", "Unspecified");
                    }
                    break;
                case 0x0607:
                    // Reaction participation codes 1 to 7 have names; any other first byte is
                    // stored as Unspecified.
                    int rxnState = prop[0];

                    switch (rxnState) {
                        case 0x01:
                            bond.setProperty("RxnParticipation", "ReactionCenter");
                            break;
                        case 0x02:
                            bond.setProperty("RxnParticipation", "MakeOrBreak");
                            break;
                        case 0x03:
                            bond.setProperty("RxnParticipation", "ChangeType");
                            break;
                        case 0x04:
                            bond.setProperty("RxnParticipation", "MakeAndChange");
                            break;
                        case 0x05:
                            bond.setProperty("RxnParticipation", "NotReactionCenter");
                            break;
                        case 0x06:
                            bond.setProperty("RxnParticipation", "NoChange");
                            break;
                        case 0x07:
                            bond.setProperty("RxnParticipation", "Unmapped");
                            break;
                        default:
                            bond.setProperty("RxnParticipation", "Unspecified");
                    }
                    break;


                case 0x060A:
                    // Double-bond stereo from the first byte: 1, 2 and 3 give N, E and Z, and any
                    // other value gives U.
                    int bs = prop[0];
                    switch (bs) {
                        case 0x01:
                            bond.setProperty("BS", "N");
                            break;
                        case 0x02:
                            bond.setProperty("BS", "E");
                            break;
                        case 0x03:
                            bond.setProperty("BS", "Z");
                            break;
                        default:
                            bond.setProperty("BS", "U");
                    }
                    break;
                case 0x060B:
                    // The value is a packed list of 4-byte ids, turned into a space-separated
                    // string by readObjIdArr.
                    String ids = readObjIdArr(prop);
                    bond.setProperty("BondCircularOrder", ids);
                    break;
                default:

            }
        }

        return;
    }

    /**
     * Parses a fragment: atoms (0x8004) go to processNode, bonds (0x8005) to processBond, graphics
     * and object tags to their handlers, and other objects are skipped. The only property kept is
     * 0x0204; when the fragment has none, a box is derived from its atoms' positions after the
     * closing tag, which is why that step follows the loop.
     */
    private void processFragment(CDXObject fr) throws IOException {

        byte[] b = new byte[4];
        int code = 0;
        int z = 0;

        z = mis.read(b, 0, 4);
        int fragmentId = joinToInt(b, 4);
        fr.setID(fragmentId);

        code = -1;
        int propLength = 0;
        String tmp = "";
        CDXObject curr = new CDXObject();

        while (code != 0) {
            zero(b);
            z = mis.read(b, 0, 2);
            code = joinToInt(b, z);

            if (code >= 0x8000) {
                curr.setType(code);
                curr.setParent(fr);
                CDXObject obj = new CDXObject();
                obj.setPrev(curr);
                curr.setNext(obj);
                if (!fr.hasChild()) {
                    fr.setFirstChild(curr);
                }
                switch (code) {
                    case 0x8004:
                        // atom
                        processNode(curr);
                        curr = obj;
                        break;
                    case 0x8005:
                        // bond
                        processBond(curr);
                        curr = obj;
                        break;
                    case 0x8007:
                        // graphic
                        processGraphic(curr);
                        curr = obj;
                        break;
                    case 0x8011:

                        processObjectTag(curr);
                        curr = obj;
                        break;

                    default:
                        skipObject(curr);
                        curr = obj;
                        break;
                }
                continue;
            }
            if (code == 0) {
                break;
            }
            z = mis.read(b, 0, 2);

            propLength = joinToInt(b, z);

            if (propLength == 0xffff) {
                z = mis.read(b, 0, 4);
                propLength = joinToInt(b, z);

            }
            byte[] prop = readProperty(propLength);
            switch (code) {
                // Four 4-byte values in the order top, left, bottom, right, stored reordered as
                // "left top right bottom". processAltGroup, processGroup, processText and
                // processGraphic use the same layout.
                case (0x0204)://BoundingBox
                    int top = joinToInt(prop, 0, 4);
                    int left = joinToInt(prop, 4, 8);
                    int bottom = joinToInt(prop, 8, 12);
                    int right = joinToInt(prop, 12, 16);
                    fr.setProperty("BoundingBox", "" + left + " " + top + " " + right + " " + bottom);
                    break;

                default:
                    break;
            }
        }

        // no stored bounding box: derive one from the node positions
        if (!fr.hasProp("BoundingBox")) {
            // Walks the sibling chain through Next until null, which also reaches the trailing
            // placeholder; only nodes typed 0x8004 that carry a p property, written by processNode
            // as "x y", contribute.
            CDXObject c = fr.firstChild();
            double bb_left = 0.0;
            double bb_top = 0.0;
            double bb_right = 0.0;
            double bb_bottom = 0.0;
            boolean first = true;
            for (; c != null; c = c.Next()) {
                String p = (String) c.getProperty("p");
                if (c.Type() == 0x8004 && p != null) {
                    String tarr[] = p.split(" ");
                    double x = Double.parseDouble(tarr[0]);
                    double y = Double.parseDouble(tarr[1]);

                    // Each bound is padded by 2 and moves only when a coordinate passes the padded
                    // value. Atoms at x = 10 then x = 5 give left 8 and then 3, since 5 < 8; an
                    // atom at x = 9 instead leaves left at 8 because 9 is not below 8.
                    if (first || x < bb_left) {
                        bb_left = x - 2.0;
                    }

                    if (first || x > bb_right) {
                        bb_right = x + 2.0;
                    }

                    if (first || y < bb_top) {
                        bb_top = y - 2.0;
                    }

                    if (first || y > bb_bottom) {
                        bb_bottom = y + 2.0;
                    }
                    first = false;

                }

            }

            // With no qualifying atoms every bound stays 0.0 and the box is "0.0 0.0 0.0 0.0".
            // Unlike a stored box, these values print as doubles.
            fr.setProperty("BoundingBox", bb_left + " " + bb_top + " " + bb_right + " " + bb_bottom);
        }
    }

    /**
     * Parses an atom or other node: nested fragments (0x8003), text labels (0x8006) and object
     * tags are parsed and other child objects skipped. Recognised properties become string values
     * on node under fixed keys; unknown property tags are consumed and dropped.
     */
    private void processNode(CDXObject node) throws IOException {
        // The node object (atom stuff)

        byte[] b = new byte[4];
        int code = 0;
        int z = 0;

        z = mis.read(b, 0, 4);
        int nodeId = joinToInt(b, 4);
        node.setID(nodeId);

        int propLength = 0;
        String tmp = "";
        code = -1;

        CDXObject curr = new CDXObject();
        while (code != 0) {
            zero(b);
            z = mis.read(b, 0, 2);
            code = joinToInt(b, z);
            // A nested fragment is parsed with processFragment, so a node can hold a whole
            // sub-structure whose atoms become children of that fragment rather than of this node.
            if (code >= 0x8000) {
                curr.setType(code);
                curr.setParent(node);
                CDXObject obj = new CDXObject();
                obj.setPrev(curr);
                curr.setNext(obj);
                if (!node.hasChild()) {
                    node.setFirstChild(curr);
                }
                switch (code) {
                    case 0x0000:
                        return;
                    case 0x8003:
                        processFragment(curr);
                        curr = obj;
                        break;
                    case 0x8006:
                        processText(curr);
                        curr = obj;
                        break;
                    case 0x8011:
                        processObjectTag(curr);
                        curr = obj;
                        break;
                    default:
                        skipObject(curr);
                        curr = obj;
                        break;
                }
                continue;
            }
            if (code == 0) {
                break;
            }
            z = mis.read(b, 0, 2);

            propLength = joinToInt(b, z);

            if (propLength == 0xffff) {
                z = mis.read(b, 0, 4);
                propLength = joinToInt(b, z);

            }

            byte[] prop = readProperty(propLength);

            int intTmp = 0;

            switch (code) {
                // Position is stored y first, then x, each as 4 bytes; it is written as "x y", the
                // form processFragment parses back when deriving a bounding box.
                case 0x0200:
                    int y = joinToInt(prop, 0, 4);
                    int x = joinToInt(prop, 4, 8);
                    node.setProperty("p", x + " " + y);
                    break;
                // Three 4-byte values in z, y, x order, written out as "x y z".
                case 0x0201:
                    int zz = joinToInt(prop, 0, 4);
                    int yy = joinToInt(prop, 4, 8);
                    int xx = joinToInt(prop, 8, 12);
                    node.setProperty("xyz", xx + " " + yy + " " + zz);
                    break;

                // Node kind as a full little-endian integer; codes 1 to 13 have names, and 0 or
                // any other value is stored as Unspecified.
                case 0x0400:
                    intTmp = joinToInt(prop, propLength);

                    switch (intTmp) {
                        case (1):
                            node.setProperty("NodeType", "Element");
                            break;
                        case (2):
                            node.setProperty("NodeType", "ElementList");
                            break;
                        case (3):
                            node.setProperty("NodeType", "ElementListNickname");
                            break;
                        case (4):
                            node.setProperty("NodeType", "Nickname");
                            break;
                        case (5):
                            node.setProperty("NodeType", "Fragment");
                            break;
                        case (6):
                            node.setProperty("NodeType", "Formula");
                            break;
                        case (7):
                            node.setProperty("NodeType", "GenericNickname");
                            break;
                        case (8):
                            node.setProperty("NodeType", "AnonymusAlternativeGroup");
                            break;
                        case (9):
                            node.setProperty("NodeType", "NamedAlternativeGroup");
                            break;
                        case (10):
                            node.setProperty("NodeType", "MultiAttachment");
                            break;
                        case (11):
                            node.setProperty("NodeType", "VariableAttachment");
                            break;
                        case (12):
                            node.setProperty("NodeType", "ExternalConnectionPoint");
                            break;
                        case (13):
                            node.setProperty("NodeType", "LinkNode");
                            break;

                        case (0):
                        default:
                            node.setProperty("NodeType", "Unspecified");
                    }
                    break;
                case 0x0402:
                    // The element value is read over the whole property and kept as a decimal
                    // string.
                    intTmp = joinToInt(prop, propLength);
                    node.setProperty("Element", Integer.toString(intTmp));
                    break;


                case 0x0403: {
                    StringBuffer sb = new StringBuffer();
                    // a negative count marks an excluded element list
                    if (prop[0] < 0) {
                        // When the first byte is negative, the high byte is cleared and the low
                        // byte negated, so the count read below is positive; the property array is
                        // changed in place. For {0xFE, 0xFF, 6, 0, 7, 0}, prop[0] = -2 becomes 2,
                        // the count reads 2 and the list becomes "NOT 6 7 ".
                        prop[1] = 0;
                        int t = -prop[0];
                        prop[0] = (byte) t;
                        sb.append("NOT ");
                    }
                    int elementNum = joinToInt(prop, 2);

                    int[] elements = new int[elementNum];

                    // Element i occupies bytes 2i+2 and 2i+3, and each is followed by a space, so
                    // the stored list ends with one.
                    for (int i = 0; i < elements.length; i++) {
                        elements[i] = joinToInt(prop, 2 * i + 2, 2 * i + 4);
                        sb.append(elements[i] + " ");
                    }

                    node.setProperty("ElementList", sb.toString());
                    break;
                }

                case 0x0420:
                    // Isotope is read over the whole value and kept in decimal.
                    int isotope = joinToInt(prop, propLength);
                    node.setProperty("Isotope", Integer.toString(isotope));
                    break;
                case 0x0421:
                    // Charge is the first byte read as signed, so 0xFF gives "-1" and 0x02 gives
                    // "2".
                    node.setProperty("Charge", Integer.toString(prop[0]));
                    break;
                case 0x0422:
                    // Radical codes 1 to 3 map to Singlet, Doublet and Triplet; any other first
                    // byte is stored as None.
                    int rad = prop[0];
                    switch (rad) {
                        case 0x01:
                            node.setProperty("Radical", "Singlet");
                            break;
                        case 0x02:
                            node.setProperty("Radical", "Doublet");
                            break;
                        case 0x03:
                            node.setProperty("Radical", "Triplet");
                            break;
                        default:
                            node.setProperty("Radical", "None");
                    }
                    break;
                case 0x0423:
                    node.setProperty("FreeSites", Integer.toString(prop[0]));
                    break;
                case 0x0424:
                    // Only the tag's presence matters; the value bytes are not inspected and the
                    // key is set to True whenever the tag appears.
                    node.setProperty("ImplicitHydrogens", "True");
                    break;
                case 0x0425:
                    // Ring bond count codes 0 to 4 have names, so 0 means NoRingBonds here rather
                    // than Unspecified; other values give Unspecified.
                    int rbc = prop[0];
                    switch (rbc) {
                        case 0x00:
                            node.setProperty("RingBondCount", "NoRingBonds");
                            break;
                        case 0x01:
                            node.setProperty("RingBondCount", "AsDrawn");
                            break;
                        case 0x02:
                            node.setProperty("RingBondCount", "SimpleRing");
                            break;
                        case 0x03:
                            node.setProperty("RingBondCount", "Fusion");
                            break;
                        case 0x04:
                            node.setProperty("RingBondCount", "SpiroOrHigher");
                            break;
                        default:
                            node.setProperty("RingBondCount", "Unspecified");
                    }
                    break;
                case 0x0426:
                    // Only 1 and 2 have names; every other first byte, 0 included, becomes
                    // Unspecified.
                    int uns = prop[0];
                    switch (uns) {
                        case 0x01:
                            node.setProperty("UnsaturatedBonds", "MustBeAbsent");
                            break;
                        case 0x02:
                            node.setProperty("UnsaturatedBonds", "MustBePresent");
                            break;
                        default:
                            node.setProperty("UnsaturatedBonds", "Unspecified");
                    }
                    break;


                case 0x0428:
                    // Stereo change across a reaction: 1 and 2 have names, anything else is stored
                    // as Unspecified.
                    int rxnStereo = prop[0];
                    switch (rxnStereo) {
                        case 0x01:
                            node.setProperty("RxnStereo", "Inversion");
                            break;
                        case 0x02:
                            node.setProperty("RxnStereo", "Retension");
                            break;
                        default:
                            node.setProperty("RxnStereo", "Unspecified");
                    }
                    break;

                case 0x042B:
                    // Hydrogen count over the whole value, stored in decimal.
                    intTmp = joinToInt(prop, propLength);

                    node.setProperty("NumHydrogens", Integer.toString(intTmp));
                    break;

                case 0x042E:
                    // HDot and HDash, like ImplicitHydrogens, depend only on the tag being
                    // present.
                    node.setProperty("HDot", "True");
                    break;

                case 0x042F:
                    node.setProperty("HDash", "True");
                    break;

                case 0x0430:/*
                     *   kNodeGeometryUnknown 			= 0x00,
                        kNodeGeometry1 					= 0x01,
                        kNodeGeometryLinear 			= 0x02,
                        kNodeGeometryBent 				= 0x03,
                        kNodeGeometryTrigonalPlanar 	= 0x04,
                        kNodeGeometryTrigonalPyramidal 	= 0x05,
                        kNodeGeometrySquarePlanar 		= 0x06,
                        kNodeGeometryTetrahedral 		= 0x07,
                        kNodeGeometryTrigonalBipyramidal= 0x08,
                        kNodeGeometrySquarePyramidal 	= 0x09,
                        kNodeGeometry5 					= 0x0A,
                        kNodeGeometryOctahedral 		= 0x0B,
                        kNodeGeometry6 					= 0x0C,
                        kNodeGeometry7 					= 0x0D,
                        kNodeGeometry8 					= 0x0E,
                        kNodeGeometry9 					= 0x0F,
                        kNodeGeometry10 				= 0x10
                        */
                    int geom = prop[0];
                    // Codes 1 to 16 follow the list above, with the numbered geometries stored as
                    // their digits; 0 and any unlisted value give Unknown.
                    switch (geom) {
                        case 0x01:
                            node.setProperty("Geometry", "1");
                            break;
                        case 0x02:
                            node.setProperty("Geometry", "Linear");
                            break;
                        case 0x03:
                            node.setProperty("Geometry", "Bent");
                            break;
                        case 0x04:
                            node.setProperty("Geometry", "TrigonalPlanar");
                            break;
                        case 0x05:
                            node.setProperty("Geometry", "TrigonalPyramidal");
                            break;
                        case 0x06:
                            node.setProperty("Geometry", "SquarePlanar");
                            break;
                        case 0x07:
                            node.setProperty("Geometry", "Tetrahedral");
                            break;
                        case 0x08:
                            node.setProperty("Geometry", "TrigonalBipyramidal");
                            break;
                        case 0x09:
                            node.setProperty("Geometry", "SquarePyramidal");
                            break;
                        case 0x0A:
                            node.setProperty("Geometry", "5");
                            break;
                        case 0x0B:
                            node.setProperty("Geometry", "Octahedral");
                            break;
                        case 0x0C:
                            node.setProperty("Geometry", "6");
                            break;
                        case 0x0D:
                            node.setProperty("Geometry", "7");
                            break;
                        case 0x0E:
                            node.setProperty("Geometry", "8");
                            break;
                        case 0x0F:
                            node.setProperty("Geometry", "9");
                            break;
                        case 0x10:
                            node.setProperty("Geometry", "10");
                            break;
                        default:
                            node.setProperty("Geometry", "Unknown");
                    }
                    break;


                case 0x0431:
                    // BondOrdering keeps every whole 4-byte id in the value, in file order.
                    String ids = readObjIdArr(prop);
                    node.setProperty("BondOrdering", ids);
                    break;

                case 0x0432:
                    // 2-byte count followed by the attached object ids
                    String att = readObjIdArrWithC(prop);
                    node.setProperty("Attachments", att);
                    break;

                case 0x0435:

                    // Substituent limits use the first byte as a signed count, so a byte of 0x80
                    // or more is stored as negative.
                    node.setProperty("SubstituentsUpTo", Integer.toString(prop[0]));

                    break;

                case 0x0436:
                    // num of subst

                    node.setProperty("SubstituentsExactly", Integer.toString(prop[0]));

                    break;
                case 0x0437:
                    // CIP stereo descriptor
                    int cip = prop[0];
                    // Codes 1 to 6 map to N, R, S, r, s and u; 0 and any other value map to U.
                    switch (cip) {
                        case 0x01:
                            node.setProperty("AS", "N");
                            break;
                        case 0x02:
                            node.setProperty("AS", "R");
                            break;
                        case 0x03:
                            node.setProperty("AS", "S");
                            break;
                        case 0x04:
                            node.setProperty("AS", "r");
                            break;
                        case 0x05:
                            node.setProperty("AS", "s");
                            break;
                        case 0x06:
                            node.setProperty("AS", "u");
                            break;
                        default:
                            node.setProperty("AS", "U");
                    }
                    break;
                case 0x043D:
                    // Link counts are read over the whole value and stored in decimal, low and
                    // high bounds under separate keys.
                    int lcl = joinToInt(prop, propLength);
                    node.setProperty("LinkCountLow", Integer.toString(lcl));
                    break;
                case 0x043E:
                    int lch = joinToInt(prop, propLength);
                    node.setProperty("LinkCountHigh", Integer.toString(lch));
                    break;

                case 0x0445:
                    // Any non-zero first byte, negative ones included, counts as yes.
                    if (prop[0] == 0) {
                        node.setProperty("ShowAtomEnhancedStereo", "no");
                    } else {
                        node.setProperty("ShowAtomEnhancedStereo", "yes");
                    }
                    break;
                case 0x0446:

                    // Enhanced stereo codes 1 to 4 have names; other values are stored as
                    // Unspecified.
                    int est = prop[0];
                    switch (est) {
                        case 0x01:
                            node.setProperty("EnhancedStereoType", "None");
                            break;
                        case 0x02:
                            node.setProperty("EnhancedStereoType", "Absolute");
                            break;
                        case 0x03:
                            node.setProperty("EnhancedStereoType", "Or");
                            break;
                        case 0x04:
                            node.setProperty("EnhancedStereoType", "And");
                            break;
                        default:
                            node.setProperty("EnhancedStereoType", "Unspecified");
                    }

                    break;

                case 0x0447:
                    // Group number over the whole value, stored in decimal.
                    int esgn = joinToInt(prop, propLength);
                    node.setProperty("EnhancedStereoGroupNum", Integer.toString(esgn));
                    break;

                default:

            }

        }


    }

    /**
     * Parses a page, the only object processCDX accepts directly under root. Groups, fragments,
     * text, graphics, alternative groups, schemes, steps and bracketed groups go to their handlers
     * and other objects are skipped. Page properties are read only to keep the stream aligned;
     * nothing from them is stored.
     */
    private void processPage(CDXObject page) throws IOException {

        byte[] b = new byte[4];
        int code = 0;
        int z = 0;
        z = mis.read(b, 0, 4);
        int pageId = joinToInt(b, 4);
        page.setID(pageId);

        int propLength = 0;
        String tmp = "";
        code = -1;
        CDXObject curr = new CDXObject();
        while (code != 0) {

            //finding objects
            z = mis.read(b, 0, 2);
            code = joinToInt(b, z);


            if (code >= 0x8000) {
                curr.setType(code);
                curr.setParent(page);
                CDXObject obj = new CDXObject();
                obj.setPrev(curr);
                curr.setNext(obj);

                if (!page.hasChild()) {
                    page.setFirstChild(curr);
                }
                // Each handler reads its own 4-byte id and runs to its closing 0 tag, so after it
                // returns the stream is positioned on the next tag of this page.
                switch (code) {
                    case 0x8002:
                        processGroup(curr);
                        curr = obj;
                        break;
                    case 0x8003:
                        processFragment(curr);
                        curr = obj;
                        break;
                    case 0x8006:
                        processText(curr);
                        curr = obj;
                        break;
                    case 0x8007:
                        processGraphic(curr);
                        curr = obj;
                        break;
                    case 0x800A:
                        processAltGroup(curr);
                        curr = obj;
                        break;
                    case 0x800D:
                        processScheme(curr);
                        curr = obj;
                        break;
                    case 0x800E:
                        processStep(curr);
                        curr = obj;
                        break;
                    case 0x8017:
                        processBracketedGroup(curr);
                        curr = obj;
                        break;

                    default:
                        skipObject(curr);
                        curr = obj;

                }

            }
            //skip non-object data

            else {
                if (code == 0) {

                    break;
                }

                z = mis.read(b, 0, 2);

                propLength = joinToInt(b, z);

                if (propLength == 0xffff) {
                    z = mis.read(b, 0, 4);
                    propLength = joinToInt(b, z);

                }

                // The value is consumed so the next read lands on a tag; no page property is kept.
                byte[] prop = readProperty(propLength);

                for (int i = 0; i < propLength; i++) {
                    tmp = Integer.toHexString(prop[i]) + " " + tmp;
                }
            }
        }
    }

    /**
     * Parses a reaction step. All child objects are skipped; each property from 0x0C00 to 0x0C08
     * is a packed list of 4-byte object ids stored as a space-separated string, and other
     * properties are dropped.
     */
    private void processStep(CDXObject step) throws IOException {
        byte[] b = new byte[4];
        mis.read(b, 0, 4);
        int objId = joinToInt(b, 4);
        step.setID(objId);
        int code = -1;
        int z;
        int propLength = 0;
        CDXObject curr = new CDXObject();

        while (code != 0) {
            z = mis.read(b, 0, 2);
            code = joinToInt(b, z);
            if (code >= 0x8000) {
                curr.setType(code);
                curr.setParent(step);
                CDXObject obj = new CDXObject();
                obj.setPrev(curr);
                curr.setNext(obj);
                if (!step.hasChild()) {
                    step.setFirstChild(curr);
                }
                switch (code) {
                    default:
                        skipObject(curr);
                        curr = obj;
                        break;
                }
                continue;
            }
            if (code == 0) {
                break;
            }
            z = mis.read(b, 0, 2);
            propLength = joinToInt(b, z);
            if (propLength == 0xffff) {
                z = mis.read(b, 0, 4);
                propLength = joinToInt(b, z);

            }
            byte[] prop = readProperty(propLength);

            String ids = null;
            switch (code) {
                // Atom map, reactants, products, plus signs, arrows and the objects above and
                // below the arrow all share the id-list layout decoded by readObjIdArr.
                case 0x0C00:
                    ids = readObjIdArr(prop);

                    step.setProperty("ReactionStepAtomMap", ids);
                    break;
                case 0x0C01:
                    ids = readObjIdArr(prop);

                    step.setProperty("ReactionStepReactants", ids);
                    break;
                case 0x0C02:
                    ids = readObjIdArr(prop);

                    step.setProperty("ReactionStepProducts", ids);
                    break;
                case 0x0C03:
                    ids = readObjIdArr(prop);

                    step.setProperty("ReactionStepPlusses", ids);
                    break;
                case 0x0C04:
                    ids = readObjIdArr(prop);

                    step.setProperty("ReactionStepArrows", ids);
                    break;
                case 0x0C05:
                    ids = readObjIdArr(prop);

                    step.setProperty("ReactionStepAboveArrow", ids);
                    break;
                case 0x0C06:
                    ids = readObjIdArr(prop);

                    step.setProperty("ReactionStepBelowArrow", ids);
                    break;
                case 0x0C07:
                    ids = readObjIdArr(prop);

                    step.setProperty("ReactionStepAtomMapManual", ids);
                    break;
                case 0x0C08:
                    ids = readObjIdArr(prop);

                    step.setProperty("ReactionStepAtomMapAuto", ids);
                    break;


            }
        }
    }

    /**
     * Splits prop into consecutive 4-byte little-endian ids joined by spaces, leaving a trailing
     * space. Bytes that don't fill a whole id are ignored, so 10 bytes yield two ids. For 05 00 00
     * 00 09 00 00 00 the result is "5 9 ", and an empty value gives "".
     */
    private String readObjIdArr(byte[] prop) {
        StringBuffer ids = new StringBuffer();
        for (int i = 0; i < prop.length / 4; i++) {
            int id = joinToInt(prop, i * 4, i * 4 + 4);
            ids.append(id);
            ids.append(" ");
        }
        return ids.toString();
    }

    private String readObjIdArrWithC(byte[] prop) {//id list preceded by a 2-byte count
        StringBuffer ids = new StringBuffer();
        // The count, not the value length, decides how many ids are read: id i sits at bytes 4i+2
        // to 4i+5. For 02 00 05 00 00 00 09 00 00 00 the result is "5 9 "; a count of 2 needs at
        // least 10 bytes.
        int idCount = joinToInt(prop, 2);
        for (int i = 0; i < idCount; i++) {
            int id = joinToInt(prop, i * 4 + 2, i * 4 + 6);
            ids.append(id);
            ids.append(" ");
        }
        return ids.toString();
    }

    /**
     * Parses a reaction scheme: nested steps go to processStep, other objects are skipped, and the
     * scheme's own properties are consumed without being stored.
     */
    private void processScheme(CDXObject scheme) throws IOException {
        byte[] b = new byte[4];
        mis.read(b, 0, 4);
        int objId = joinToInt(b, 4);
        scheme.setID(objId);
        int code = -1;
        int z;
        int propLength = 0;
        CDXObject curr = new CDXObject();

        while (code != 0) {
            z = mis.read(b, 0, 2);
            code = joinToInt(b, z);
            if (code >= 0x8000) {
                curr.setType(code);
                curr.setParent(scheme);
                CDXObject obj = new CDXObject();
                obj.setPrev(curr);
                curr.setNext(obj);
                if (!scheme.hasChild()) {
                    scheme.setFirstChild(curr);
                }
                switch (code) {
                    case 0x800E:
                        processStep(curr);
                        curr = obj;
                        break;
                    default:
                        skipObject(curr);
                        curr = obj;
                        break;
                }
                continue;
            }
            if (code == 0) {
                break;
            }
            z = mis.read(b, 0, 2);
            propLength = joinToInt(b, z);
            if (propLength == 0xffff) {
                z = mis.read(b, 0, 4);
                propLength = joinToInt(b, z);

            }
            // The value is discarded; reading it only advances the stream past it.
            byte[] prop = readProperty(propLength);
        }
    }

    /**
     * Parses an alternative group: nested groups, fragments, text and object tags are parsed and
     * other objects skipped. Its bounding box, text frame, group frame and valence are stored.
     */
    private void processAltGroup(CDXObject altg) throws IOException {
        byte[] b = new byte[4];
        mis.read(b, 0, 4);
        int objId = joinToInt(b, 4);
        altg.setID(objId);
        int code = -1;
        int z;
        int propLength = 0;
        CDXObject curr = new CDXObject();

        while (code != 0) {
            z = mis.read(b, 0, 2);
            code = joinToInt(b, z);
            if (code >= 0x8000) {
                curr.setType(code);
                curr.setParent(altg);
                CDXObject obj = new CDXObject();
                obj.setPrev(curr);
                curr.setNext(obj);
                if (!altg.hasChild()) {
                    altg.setFirstChild(curr);
                }
                switch (code) {

                    case 0x8002:
                        processGroup(curr);
                        curr = obj;
                        break;
                    case 0x8003:
                        processFragment(curr);
                        curr = obj;
                        break;
                    case 0x8006:
                        processText(curr);
                        curr = obj;
                        break;
                    case 0x8011:
                        processObjectTag(curr);
                        curr = obj;
                        break;
                    default:
                        skipObject(curr);
                        curr = obj;
                        break;
                }
                continue;
            }
            if (code == 0) {
                break;
            }
            z = mis.read(b, 0, 2);
            propLength = joinToInt(b, z);
            if (propLength == 0xffff) {
                z = mis.read(b, 0, 4);
                propLength = joinToInt(b, z);

            }
            byte[] prop = readProperty(propLength);
            int top;
            int left;
            int bottom;
            int right;
            switch (code) {
                case 0x0204://BoundingBox
                    top = joinToInt(prop, 0, 4);
                    left = joinToInt(prop, 4, 8);
                    bottom = joinToInt(prop, 8, 12);
                    right = joinToInt(prop, 12, 16);
                    altg.setProperty("BoundingBox", left + " " + top + " " + right + " " + bottom);
                    break;
                // Text and group frames use the same top, left, bottom, right layout as the
                // bounding box and are stored in the same reordered form.
                case 0x0b00:
                    top = joinToInt(prop, 0, 4);
                    left = joinToInt(prop, 4, 8);
                    bottom = joinToInt(prop, 8, 12);
                    right = joinToInt(prop, 12, 16);
                    altg.setProperty("TextFrame", left + " " + top + " " + right + " " + bottom);
                    break;
                case 0x0b01:
                    top = joinToInt(prop, 0, 4);
                    left = joinToInt(prop, 4, 8);
                    bottom = joinToInt(prop, 8, 12);
                    right = joinToInt(prop, 12, 16);
                    altg.setProperty("GroupFrame", left + " " + top + " " + right + " " + bottom);
                    break;
                case (0x0b02)://valence

                    // Valence is read over the whole value and stored in decimal.
                    altg.setProperty("Valence", Integer.toString(joinToInt(prop, propLength)));
                    break;
                default:
            }
        }
    }

    /**
     * Parses a group. Groups may nest, so 0x8002 children recurse straight back into processGroup
     * and the recursion depth follows the nesting in the file; fragments, text, graphics,
     * alternative groups, steps and object tags go to their handlers.
     */
    private void processGroup(CDXObject group) throws IOException {
        byte[] b = new byte[4];
        mis.read(b, 0, 4);
        int objId = joinToInt(b, 4);
        group.setID(objId);
        int code = -1;
        int z;
        int propLength = 0;
        CDXObject curr = new CDXObject();

        while (code != 0) {

            z = mis.read(b, 0, 2);
            code = joinToInt(b, z);
            if (code >= 0x8000) {
                curr.setType(code);
                curr.setParent(group);
                CDXObject obj = new CDXObject();
                obj.setPrev(curr);
                curr.setNext(obj);
                if (!group.hasChild()) {
                    group.setFirstChild(curr);
                }
                switch (code) {
                    case 0x8002:
                        processGroup(curr);
                        curr = obj;
                        break;
                    case 0x8003:
                        processFragment(curr);
                        curr = obj;
                        break;
                    case 0x8006:
                        processText(curr);
                        curr = obj;
                        break;
                    case 0x8007:
                        processGraphic(curr);
                        curr = obj; 
                        break;
                    case 0x800A:
                        processAltGroup(curr);
                        curr = obj;
                        break;
                    case 0x800E:
                        processStep(curr);
                        curr = obj;
                        break;
                    case 0x8011:
                        processObjectTag(curr);
                        curr = obj;
                        break;
                    default:
                        skipObject(curr);
                        curr = obj;
                        break;
                }

                continue;
            }
            if (code == 0) {
                break;
            }

            z = mis.read(b, 0, 2);
            propLength = joinToInt(b, z);
            if (propLength == 0xffff) {
                z = mis.read(b, 0, 4);
                propLength = joinToInt(b, z);

            }
            byte[] prop = readProperty(propLength);
            int top;
            int left;
            int bottom;
            int right;
            switch (code) {
                case 0x0204://BoundingBox
                    top = joinToInt(prop, 0, 4);
                    left = joinToInt(prop, 4, 8);
                    bottom = joinToInt(prop, 8, 12);
                    right = joinToInt(prop, 12, 16);
                    group.setProperty("BoundingBox", left + " " + top + " " + right + " " + bottom);
                    break;
                case (0x0b02)://integral
                    // The same tag 0x0b02 means valence in an alternative group; here only whether
                    // the first byte is zero matters.
                    if (prop[0] == 0) {
                        group.setProperty("Integral", "False");
                    } else {
                        group.setProperty("Integral", "True");
                    }

                    break;
                default:
            }
        }
    }

    /**
     * Parses a text object: only object tags are parsed as children, and position, bounding box,
     * warning and text content are stored. Text values are decoded by readCDXString, which needs
     * the document font table already on root.
     */
    private void processText(CDXObject text) throws IOException {
        byte[] b = new byte[4];
        mis.read(b, 0, 4);
        int textId = joinToInt(b, 4);
        text.setID(textId);
        int code = -1;
        int z;
        int propLength = 0;
        String tmp = "";

        CDXObject curr = new CDXObject();
        while (code != 0) {

            z = mis.read(b, 0, 2);
            code = joinToInt(b, z);

            if (code >= 0x8000) {
                curr.setType(code);
                curr.setParent(text);
                CDXObject obj = new CDXObject();
                obj.setPrev(curr);
                curr.setNext(obj);
                if (!text.hasChild()) {
                    text.setFirstChild(curr);
                }
                switch (code) {
                    case 0x8011:
                        processObjectTag(curr);
                        curr = obj;
                        break;
                    default:
                        skipObject(curr);
                        curr = obj;
                        break;
                }
                continue;
            }
            if (code == 0) {
                break;
            }

            z = mis.read(b, 0, 2);
            propLength = joinToInt(b, z);
            if (propLength == 0xffff) {
                z = mis.read(b, 0, 4);
                propLength = joinToInt(b, z);

            }
            byte[] prop = readProperty(propLength);

            int top;
            int left;
            int bottom;
            int right;
            switch (code) {
                case 0x0010:

                    //warning message
                    readCDXString(text, prop, "Warning");

                    break;

                case 0x0200:
                    // Same y-then-x layout as a node position, stored as "x y".
                    int y = joinToInt(prop, 0, 4);
                    int x = joinToInt(prop, 4, 8);
                    text.setProperty("p", x + " " + y);
                    break;
                    
                case 0x0201:
                    int zz = joinToInt(prop, 0, 4);
                    int yy = joinToInt(prop, 4, 8);
                    int xx = joinToInt(prop, 8, 12);
                    text.setProperty("xyz", xx + " " + yy + " " + zz);
                    break;

                case 0x0204://BoundingBox
                    top = joinToInt(prop, 0, 4);
                    left = joinToInt(prop, 4, 8);
                    bottom = joinToInt(prop, 8, 12);
                    right = joinToInt(prop, 12, 16);
                    text.setProperty("BoundingBox", left + " " + top + " " + right + " " + bottom);
                    break;

                case 0x0700:

                    // Main text content, decoded with its style runs under the key Text.
                    readCDXString(text, prop, "Text");

                    break;
                default:
                    for (int i = 0; i < propLength; i++) {
                        tmp = Integer.toHexString(prop[i]) + " " + tmp;
                    }
            }
        }
    }

    /**
     * Decodes a styled string value into obj's property type and adds one 0x0101 child per style
     * run. The value holds a 2-byte run count, then 10 bytes per run, then the text bytes. Each
     * run's font must be in root's font table, so the table must have been parsed before any text;
     * if the table or a referenced font id is missing, a NullPointerException ends the parse.
     */
    private void readCDXString(CDXObject obj, byte[] b, String type) {

        int styleRunCount = joinToInt(b, 2);

        CDXObject[] style = new CDXObject[styleRunCount];
        int[] startChars = new int[styleRunCount];

        obj.setProperty(type + "_styleRunCount", Integer.toString(styleRunCount));

        // each style run is 10 bytes: start char, font id, face, size, color
        for (int i = 0; i < styleRunCount; i++) {

            // Run i starts at byte 10i+2 and holds start char, font id, face, size and colour, two
            // bytes each. With one run the text begins at byte 12.
            int charStart = joinToInt(b, 10 * i + 2, 10 * i + 4);
            int fontId = joinToInt(b, 10 * i + 4, 10 * i + 6);
            int fontType = joinToInt(b, 10 * i + 6, 10 * i + 8);
            int fontSize = joinToInt(b, 10 * i + 8, 10 * i + 10);
            int fontColor = joinToInt(b, 10 * i + 10, 10 * i + 12);
            startChars[i] = charStart;
            style[i] = new CDXObject(0x0101);
            style[i].setParent(obj);
            // Runs are linked to each other in file order, and the first one is set as obj's first
            // child.
            if (i != 0) {
                style[i].setPrev(style[i - 1]);
                style[i - 1].setNext(style[i]);
            } else {
                obj.setFirstChild(style[i]);
            }
            style[i].setProperty("charstart", Integer.toString(charStart));

            style[i].setProperty("font", Integer.toString(fontId));

            style[i].setProperty("face", Integer.toString(fontType));

            style[i].setProperty("size", Integer.toString(fontSize));

            style[i].setProperty("color", Integer.toString(fontColor));

            // Looked up for every run from the table processCDX stored on root under "fonttable".
            CDXObject fonttable = (CDXObject) root.getProperty("fonttable");

            CDXObject font = (CDXObject) fonttable.getProperty(Integer.toString(fontId));

            // The charset may be null when readFont found no matching code; the decoding step
            // below then uses the platform default.
            String enc = (String) font.getProperty("charset");


            style[i].setProperty("charset", enc);

        }

        int j = 0;
        StringBuffer sb = new StringBuffer();
        if (styleRunCount > 0) {

            // Text bytes are everything after the 2 + 10n header bytes, so with one run they start
            // at offset 12.
            byte[] text = new byte[b.length - (styleRunCount * 10 + 2)];
            j = 0;
            for (int i = (styleRunCount * 10 + 2); i < b.length; i++) {
                text[j] = b[i];
                j++;
            }

            // decode each style run with the charset of its font
            byte[] part = null;
            for (int i = 0; i < styleRunCount; i++) {
                int partLength = 0;
                // Run lengths come from the gap between consecutive start offsets, the last run
                // taking the rest. With starts 0 and 3 and 5 text bytes, the runs are bytes 0 to 2
                // and 3 to 4. Start offsets count bytes, not decoded characters, and must be
                // ascending and within the text.
                if (i < (styleRunCount - 1)) {
                    partLength = startChars[i + 1] - startChars[i];
                } else {
                    partLength = text.length - startChars[i];
                }
                part = new byte[partLength];
                String enc = (String) style[i].getProperty("charset");

                j = 0;
                for (int k = startChars[i]; k < startChars[i] + partLength; k++) {
                    part[j] = text[k];
                    j++;
                }

                try {
                    // A null charset or a name the JVM rejects both fall back to the platform
                    // default charset, so each run still yields text.
                    String str = enc != null ? new String(part, enc) : new String(part);
                    sb.append(str);
                } catch (UnsupportedEncodingException e) {
                    String str = new String(part);
                    sb.append(str);
                }
            }
        } else {
            // With no style runs, bytes from offset 2 are copied one per char; since bytes are
            // signed, only values 1 to 127 are kept and zeros and bytes of 0x80 or more are
            // dropped.
            for (int i = (styleRunCount * 10 + 2); i < b.length; i++) {
                if (b[i] > 0) {
                    sb.append((char) b[i]);
                }

            }
        }
        // The decoded runs are joined in order and stored under type, next to the run count kept
        // under type_styleRunCount.
        obj.setProperty(type, sb.toString());

    }

    /**
     * Parses a bracketed group: nested bracketed groups recurse, bracket attachments go to
     * processBracketAttachment, other objects are skipped. Usage, repeat pattern, flip type,
     * bracketed ids, repeat count, component order and label are stored.
     */
    private void processBracketedGroup(CDXObject bgr) throws IOException {
       byte[] b = new byte[4];
       mis.read(b, 0, 4);
       int textId = joinToInt(b, 4);
       bgr.setID(textId);
       int code = -1;
       int z;
       int propLength = 0;
       CDXObject curr = new CDXObject();

       while (code != 0) {

          z = mis.read(b, 0, 2);
          code = joinToInt(b, z);

          if (code >= 0x8000) {
             curr.setType(code);
             curr.setParent(bgr);
             CDXObject obj = new CDXObject();
             obj.setPrev(curr);
             curr.setNext(obj);
             if (!bgr.hasChild()) {
                bgr.setFirstChild(curr);
             }
             switch (code) {
                case 0x8017:
                   processBracketedGroup(curr);
                   curr = obj;
                   break;
                case 0x8018:
                   processBracketAttachment(curr);
                   curr = obj;
                   break;
                default:
                   skipObject(curr);
                   curr = obj;
                   break;
             }
             continue;
          }
          if (code == 0) {
             break;
          }

          z = mis.read(b, 0, 2);
          propLength = joinToInt(b, z);
          if (propLength == 0xffff) {
             z = mis.read(b, 0, 4);
             propLength = joinToInt(b, z);
          }
          byte[] prop = readProperty(propLength);

          int bru;
          switch (code) {
             // Usage codes 3 to 0x12 map to names; any other first byte leaves BracketUsage unset
             // instead of storing a default.
             case 0x0A24:
                bru = prop[0];
                switch (bru) {
                   case (0x03):
                      bgr.setProperty("BracketUsage", "SRU");
                      break;
                   case (0x04):
                      bgr.setProperty("BracketUsage", "Monomer");
                      break;
                   case (0x05):
                      bgr.setProperty("BracketUsage", "Mer");
                      break;
                   case (0x06):
                      bgr.setProperty("BracketUsage", "Copolymer");
                      break;
                   case (0x07):
                      bgr.setProperty("BracketUsage", "CopolymerAlternating");
                      break;
                   case (0x08):
                      bgr.setProperty("BracketUsage", "CopolymerRandom");
                      break;
                   case (0x09):
                      bgr.setProperty("BracketUsage", "CopolymerBlock");
                      break;
                   case (0x0A):
                      bgr.setProperty("BracketUsage", "Crosslink");
                      break;
                   case (0x0B):
                      bgr.setProperty("BracketUsage", "Graft");
                      break;
                   case (0x0C):
                      bgr.setProperty("BracketUsage", "Modification");
                      break;
                   case (0x0D):
                      bgr.setProperty("BracketUsage", "Component");
                      break;
                   case (0x0E):
                      bgr.setProperty("BracketUsage", "MixtureUnordered");
                      break;
                   case (0x0F):
                      bgr.setProperty("BracketUsage", "MixtureOrdered");
                      break;
                   case (0x10):
                      bgr.setProperty("BracketUsage", "MultipleGroup");
                      break;
                   case (0x11):
                      bgr.setProperty("BracketUsage", "Generic");
                      break;
                   case (0x12):
                      bgr.setProperty("BracketUsage", "Anypolymer");
                      break;
                   default:
                }
                break;

             case 0x0A25:
                int ht = prop[0];
                // Codes 1 and 2 select HeadToHead and EitherUnknown; everything else, 0 included,
                // is stored as HeadToTail.
                switch (ht){
                   case (0x01):
                      bgr.setProperty("PolymerRepeatPattern", "HeadToHead");
                      break;
                   case (0x02):
                      bgr.setProperty("PolymerRepeatPattern", "EitherUnknown");
                      break;
                   default:
                      bgr.setProperty("PolymerRepeatPattern", "HeadToTail");
                }
                break;
             case 0x0A26:
                int flip = prop[0];
                // Flip codes 1 and 2 have names; other values are stored as Unspecified.
                switch (flip){
                   case (0x01):
                      bgr.setProperty("PolymerFlipType", "NoFlip");
                      break;
                   case (0x02):
                      bgr.setProperty("PolymerFlipType", "Flip");
                      break;
                   default:
                      bgr.setProperty("PolymerFlipType", "Unspecified");
                }
                break;
             case 0x0A27:
                String ids = readObjIdArr(prop);
                bgr.setProperty("BracketedObjectIDs", ids);
                break;
             case 0x0A28:
                // The repeat count is an 8-byte little-endian double decoded by arr2double, so the
                // bytes of 1.0 are stored as "1.0"; the value must hold at least 8 bytes.
                double repeatCount = arr2double(prop, 0);

                bgr.setProperty("RepeatCount", Double.toString(repeatCount));
                break;
             case 0x0A29:
                int co = joinToInt(prop, propLength);

                bgr.setProperty("ComponentOrder", Integer.toString(co));

                break;

             case 0x0A2A:

                // Label bytes are copied one per char with zero bytes dropped; no charset is
                // applied.
                StringBuffer sb = new StringBuffer();

                for (int i = 0; i < prop.length; i++) {
                   if (prop[i] != (byte) 0) {
                      sb.append((char) prop[i]);
                   }
                }
                bgr.setProperty("SRULabel", sb.toString());

                break;
          }
       }
    }

    /**
     * Parses a bracket attachment: crossing bonds (0x8019) go to processCrossingBond, other
     * objects are skipped, and only the graphic id property is stored.
     */
    private void processBracketAttachment(CDXObject bra) throws IOException {
        byte[] b = new byte[4];
        mis.read(b, 0, 4);
        int objId = joinToInt(b, 4);
        bra.setID(objId);
        int code = -1;
        int z;
        int propLength = 0;
        String tmp = "";

        CDXObject curr = new CDXObject();
        while (code != 0) {

            z = mis.read(b, 0, 2);
            code = joinToInt(b, z);

            if (code >= 0x8000) {
                curr.setType(code);
                curr.setParent(bra);
                CDXObject obj = new CDXObject();
                obj.setPrev(curr);
                curr.setNext(obj);
                if (!bra.hasChild()) {
                    bra.setFirstChild(curr);
                }
                switch (code) {
                    case 0x8019:
                        processCrossingBond(curr);
                        curr = obj;
                        break;
                    
                    default:
                        skipObject(curr);
                        curr = obj;
                        break;
                }
                continue;
            }
            if (code == 0) {
                break;
            }
            z = mis.read(b, 0, 2);
            propLength = joinToInt(b, z);
            if (propLength == 0xffff) {
                z = mis.read(b, 0, 4);
                propLength = joinToInt(b, z);

            }
            byte[] prop = readProperty(propLength);

            int gid;
            switch (code) {

                
                case 0x0A2B:
                    gid = joinToInt(prop, propLength);
                    bra.setProperty("GraphicID", Integer.toString(gid));
                    break;
                default:
            }
        }
    }

    /**
     * Parses a crossing bond, a leaf in practice: every child object is skipped and only the bond
     * id and inner atom id are stored, each in decimal.
     */
    private void processCrossingBond(CDXObject cb) throws IOException {

        byte[] b = new byte[4];
        mis.read(b, 0, 4);
        int objId = joinToInt(b, 4);
        cb.setID(objId);

        int code = -1;
        int z;
        int propLength = 0;

        CDXObject curr = new CDXObject();

        while (code != 0) {
            z = mis.read(b, 0, 2);
            code = joinToInt(b, z);
            if (code >= 0x8000) {
                curr.setType(code);
                curr.setParent(cb);
                CDXObject obj = new CDXObject();
                obj.setPrev(curr);
                curr.setNext(obj);
                if (!cb.hasChild()) {
                    cb.setFirstChild(curr);
                }
                switch (code) {
                    default:
                        skipObject(curr);
                        curr = obj;
                        break;
                }
                continue;
            }
            if (code == 0) {
                break;
            }
            z = mis.read(b, 0, 2);
            propLength = joinToInt(b, z);
            if (propLength == 0xffff) {
                z = mis.read(b, 0, 4);
                propLength = joinToInt(b, z);

            }
            byte[] prop = readProperty(propLength);
            switch (code) {
                case 0x0A2C:
                    int bondID = joinToInt(prop, propLength);
                    cb.setProperty("BondID", Integer.toString(bondID));
                    break;
                case (0x0A2D):
                    int innerAtomID = joinToInt(prop, propLength);
                    cb.setProperty("InnerAtomID", Integer.toString(innerAtomID));
                    break;
                default:

            }
        }
    }

    /**
     * Parses a graphic: object tags are parsed as children and others skipped. Graphic, line,
     * arrow, rectangle and bracket kinds are mapped to names, with bounding box, bracket usage,
     * bracketed ids and the SupersededBy id stored alongside.
     */
    private void processGraphic(CDXObject gr) throws IOException {
        int z;
        byte[] b = new byte[4];
           z = mis.read(b, 0, 4);
           int objId = joinToInt(b, 4);
           gr.setID(objId);
           int code = -1;
           int propLength = 0;

        CDXObject curr = new CDXObject();

        while (code != 0) {
            z = mis.read(b, 0, 2);
            code = joinToInt(b, z);

            if (code >= 0x8000) {
                curr.setType(code);
                curr.setParent(gr);
                CDXObject obj = new CDXObject();
                obj.setPrev(curr);
                curr.setNext(obj);
                if (!gr.hasChild()) {
                gr.setFirstChild(curr);
                }
                switch (code) {
                    case 0x8011:

                        processObjectTag(curr);
                        curr=obj;
                    break;
                    default:
                        skipObject(curr);
                        curr=obj;
                    break;
                }

                continue;
            }

            if (code == 0) {
                break;
            }

                z = mis.read(b, 0, 2);
                propLength = joinToInt(b, z);
                if (propLength == 0xffff) {
                    z = mis.read(b, 0, 4);
                    propLength = joinToInt(b, z);

               }
                byte[] prop = readProperty(propLength);

            switch (code){
                case 0x0012:
                    // Id of the object that replaces this graphic, read over the whole value and
                    // kept in decimal.
                    int supersededby = joinToInt(prop, propLength);
                    gr.setProperty("SupersededBy", Integer.toString(supersededby));
                break;
                case 0x0204://BoundingBox

                    int top   = joinToInt(prop,  0,  4);
                    int left   =  joinToInt(prop,  4,  8);
                    int bottom   =  joinToInt(prop,  8, 12);
                    int right   =  joinToInt(prop,  12, 16);
                    gr.setProperty("BoundingBox",left+" "+top+" "+right+" "+bottom);

            break;
               case (0x0A00):
                    // Graphic kinds 1 to 7 have names; 0 and any other value become Undefined.
                    int grapType = joinToInt(prop, propLength);
                    switch (grapType) {
                        case 0x01:
                            gr.setProperty("GraphicType", "Line");
                            break;
                        case 0x02:
                            gr.setProperty("GraphicType", "Arc");
                            break;
                        case 0x03:
                            gr.setProperty("GraphicType", "Rectangle");
                            break;
                        case 0x04:
                            gr.setProperty("GraphicType", "Oval");
                            break;
                        case 0x05:
                            gr.setProperty("GraphicType", "Orbital");
                            break;
                        case 0x06:
                            gr.setProperty("GraphicType", "Bracket");
                            break;
                        case 0x07:
                            gr.setProperty("GraphicType", "Symbol");
                            break;

                        default:
                            gr.setProperty("GraphicType", "Undefined");
                    }
             break;
               case (0x0A01):
                    // Only 0, 1, 2 and 4 have names; any other value, 3 included, is stored as
                    // Solid.
                    int lineType = joinToInt(prop, propLength);
                    switch (lineType) {
                        case 0x00:
                            gr.setProperty("LineType", "Solid");
                            break;
                        case 0x01:
                            gr.setProperty("LineType", "Dashed");
                            break;
                        case 0x02:
                            gr.setProperty("LineType", "Bold");
                            break;
                        case 0x04:
                            gr.setProperty("LineType", "Wavy");
                            break;
                        default:
                            gr.setProperty("LineType", "Solid");

                    }
               break;
               case (0x0A02):
//                   none, half, full, resonance, equilibrium, hollow, retrosynthetic
                    int arrowType = joinToInt(prop, propLength);
                    switch (arrowType) {
                        case 0x00:
                            gr.setProperty("ArrowType", "NoHead");
                            break;
                        case 0x01:
                            gr.setProperty("ArrowType", "HalfHead");
                            break;
                        case 0x02:
                            gr.setProperty("ArrowType", "FullHead");
                            break;
                        case 0x04:
                            gr.setProperty("ArrowType", "Resonance");
                            break;
                        case 0x08:
                            gr.setProperty("ArrowType", "Equilibrium");
                            break;
                        case 0x10:
                            gr.setProperty("ArrowType", "Hollow");
                            break;
                        case 0x20:
                            gr.setProperty("ArrowType", "RetroSynthetic");
                            break;

                        default:
                            gr.setProperty("ArrowType", "NoHead");
                    }
               break;
               case (0x0A03):
                    // Rectangle styles use the same single-bit codes; combined or unlisted values
                    // fall back to Plain.
                    int rectType = joinToInt(prop, propLength);

                    switch (rectType) {
                        case 0x00:
                            gr.setProperty("RectangleType", "Plain");
                            break;
                        case 0x01:
                            gr.setProperty("RectangleType", "RoundEdge");
                            break;
                        case 0x02:
                            gr.setProperty("RectangleType", "Shadow");
                            break;
                        case 0x04:
                            gr.setProperty("RectangleType", "Shaded");
                            break;
                        case 0x08:
                            gr.setProperty("RectangleType", "Filled");
                            break;
                        case 0x10:
                            gr.setProperty("RectangleType", "Dashed");
                            break;
                        case 0x20:
                            gr.setProperty("RectangleType", "Bold");
                            break;

                        default:
                            gr.setProperty("RectangleType", "Plain");
                    }
               break;
            case (0x0A06):
                    // Bracket codes 0 to 5 have names; any other value falls back to RoundPair,
                    // the same as 0.
                    int bracketType = joinToInt(prop, propLength);

                    switch (bracketType) {
                        case 0x00:
                            gr.setProperty("BracketType", "RoundPair");
                            break;
                        case 0x01:
                            gr.setProperty("BracketType", "SquarePair");
                            break;
                        case 0x02:
                            gr.setProperty("BracketType", "CurlyPair");
                            break;
                        case 0x03:
                            gr.setProperty("BracketType", "Square");
                            break;
                        case 0x04:
                            gr.setProperty("BracketType", "Curly");
                            break;                        
                        case 0x05:
                            gr.setProperty("BracketType", "Round");
                            break;
                        default:
                            gr.setProperty("BracketType", "RoundPair");
                    }
                break;

                case 0x0A24:
                // Same usage table as in processBracketedGroup: codes 3 to 0x12 are named and
                // anything else leaves the property unset.
                int bru = prop[0];

                    switch (bru) {
                        case (0x03):
                            gr.setProperty("BracketUsage", "SRU");
                            break;
                        case (0x04):
                            gr.setProperty("BracketUsage", "Monomer");
                            break;
                        case (0x05):
                            gr.setProperty("BracketUsage", "Mer");
                            break;
                        case (0x06):
                            gr.setProperty("BracketUsage", "Copolymer");
                            break;
                        case (0x07):
                            gr.setProperty("BracketUsage", "CopolymerAlternating");
                            break;
                        case (0x08):
                            gr.setProperty("BracketUsage", "CopolymerRandom");
                            break;
                        case (0x09):
                            gr.setProperty("BracketUsage", "CopolymerBlock");
                            break;
                        case (0x0A):
                            gr.setProperty("BracketUsage", "Crosslink");
                            break;
                        case (0x0B):
                            gr.setProperty("BracketUsage", "Graft");
                            break;
                        case (0x0C):
                            gr.setProperty("BracketUsage", "Modification");
                            break;
                        case (0x0D):
                            gr.setProperty("BracketUsage", "Component");
                            break;
                        case (0x0E):
                            gr.setProperty("BracketUsage", "MixtureUnordered");
                            break;
                        case (0x0F):
                            gr.setProperty("BracketUsage", "MixtureOrdered");
                            break;
                        case (0x10):
                            gr.setProperty("BracketUsage", "MultipleGroup");
                            break;
                        case (0x11):
                            gr.setProperty("BracketUsage", "Generic");
                            break;
                        case (0x12):
                            gr.setProperty("BracketUsage", "Anypolymer");
                            break;
                        default:

                    }
            break;
               case 0x0A27:
                    // Ids of the bracketed objects, packed as 4-byte values and joined with
                    // spaces.
                    String ids = readObjIdArr(prop);
                    gr.setProperty("BracketedObjectIDs", ids);
                break;

            }

        }
    }

    /**
     * Parses an object tag attached to its parent object: nested text objects are parsed, other
     * children are skipped, and the tag's name and type are stored.
     */
    private void processObjectTag(CDXObject ot) throws IOException {
        byte[] b = new byte[4];
        mis.read(b, 0, 4);
        int objId = joinToInt(b, 4);
        ot.setID(objId);
        int code = -1;
        int z;
        int propLength = 0;
        String tmp = "";

        CDXObject curr = new CDXObject();
        while (code != 0) {

            z = mis.read(b, 0, 2);
            code = joinToInt(b, z);

            if (code >= 0x8000) {
                curr.setType(code);
                curr.setParent(ot);
                CDXObject obj = new CDXObject();
                obj.setPrev(curr);
                curr.setNext(obj);
                if (!ot.hasChild()) {
                    ot.setFirstChild(curr);
                }
                switch (code) {
                    case 0x8006:
                        processText(curr);
                        curr = obj;
                        break;
                    default:
                        skipObject(curr);
                        curr = obj;
                        break;
                }
                continue;
            }
            if (code == 0) {
                break;
            }
            z = mis.read(b, 0, 2);
            propLength = joinToInt(b, z);
            if (propLength == 0xffff) {
                z = mis.read(b, 0, 4);
                propLength = joinToInt(b, z);

            }
            byte[] prop = readProperty(propLength);

            switch (code) {
                case 0x0008:
                    StringBuffer sbx = new StringBuffer();
                    // Each byte becomes one char with zero bytes kept, unlike the header strings
                    // in processCDX, which drop them.
                    for (int i = 0; i < prop.length; i++) {
                        sbx.append((char) prop[i]);
                    }
                    ot.setProperty("Name", sbx.toString());
                    break;
                case (0x0D00)://tag type
                    // Tag type over the whole value, stored in decimal.
                    int type = joinToInt(prop, propLength);
                    ot.setProperty("TagType", Integer.toString(type));
                    break;
                default:
            }
        }
    }

    // reads an object and all of its subobjects without interpreting their properties
    private void skipObject(CDXObject xobj) throws IOException {
        // The id is still recorded and every nested object is linked as a typed child, so the tree
        // keeps the shape of skipped objects even though they carry no properties.
        byte[] b = new byte[4];
        mis.read(b, 0, 4);
        int objId = joinToInt(b, 4);
        xobj.setID(objId);

        int code = -1;
        int z;
        int propLength = 0;
        String tmp = "";
        CDXObject curr = new CDXObject();

        while (code != 0) {

            z = mis.read(b, 0, 2);
            code = joinToInt(b, z);

            if (code >= 0x8000) {
                curr.setType(code);
                curr.setParent(xobj);
                CDXObject obj = new CDXObject();
                obj.setPrev(curr);
                curr.setNext(obj);
                if (!xobj.hasChild()) {
                    xobj.setFirstChild(curr);
                }
                // Objects have no length prefix, so recursion is what finds the end of a nested
                // object: each level stops at its own 0 tag.
                skipObject(curr);
                curr = obj;
                continue;
            }
            if (code == 0) {
                break;
            }

            z = mis.read(b, 0, 2);

            propLength = joinToInt(b, z);

            if (propLength == 0xffff) {
                z = mis.read(b, 0, 4);
                propLength = joinToInt(b, z);

            }
            // Property values here are read only to move past them.
            byte[] prop = readProperty(propLength);

        }
    }

    /**
     * Parses the whole stream into a new root. A bad header, any top-level object other than a
     * page, and I/O errors all surface as MolFormatException. Top-level properties kept on root
     * are six text fields, the font and colour tables, bond length, bold width and line width;
     * other properties are consumed and dropped.
     */
    private void processCDX() throws MolFormatException {
        int z = 0;
        try {
            if (!checkHeader()) {
                throw new MolFormatException("Not CDX file! Header error.");
            }
            int code = -1;
            int propLength = 0;
            root = new CDXObject(0x8000);
            root.setProperty("FromCDX", "True");
            CDXObject curr = new CDXObject();
            byte[] b = new byte[4];

            while (code != 0) {
                z = mis.read(b, 0, 2);
                code = joinToInt(b, z);
                // At top level properties are tested first; every property case ends in continue,
                // so only object tags reach the linking code after the switch.
                if (code < 0x8000) {
                    if (code == 0) {
                        break;
                    }
                    z = mis.read(b, 0, 2);
                    propLength = joinToInt(b, z);
                    if (propLength == 0xffff) {
                        z = mis.read(b, 0, 4);
                        propLength = joinToInt(b, z);
                    }
                    byte[] prop = readProperty(propLength);
                    StringBuffer s;
                    switch (code) {
                        case (1):
                            // Header strings keep only non-zero bytes, one char per byte, so a
                            // trailing zero terminator disappears.
                            s = new StringBuffer();
                            for (int i = 0; i < propLength; i++) {
                                if (prop[i] != (byte) 0) {
                                    s.append((char) prop[i]);
                                }
                            }
                            root.setProperty("CreationUserName", s.toString());
                            continue;
                        case (2):
                            s = new StringBuffer();
                            for (int i = 0; i < propLength; i++) {
                                if (prop[i] != (byte) 0) {
                                    s.append((char) prop[i]);
                                }
                            }
                            root.setProperty("CreationDate", s.toString());
                            continue;
                        case (3):
                            s = new StringBuffer();
                            for (int i = 0; i < propLength; i++) {
                                if (prop[i] != (byte) 0) {
                                    s.append((char) prop[i]);
                                }
                            }
                            root.setProperty("CreationProgram", s.toString());
                            continue;
                        case (4):
                            s = new StringBuffer();
                            for (int i = 0; i < propLength; i++) {
                                if (prop[i] != (byte) 0) {
                                    s.append((char) prop[i]);
                                }
                            }
                            root.setProperty("ModificationUserName", s.toString());
                            continue;
                        case (8):

                            s = new StringBuffer();
                            for (int i = 0; i < propLength; i++) {
                                if (prop[i] != (byte) 0) {
                                    s.append((char) prop[i]);
                                }
                            }
                            root.setProperty("Name", s.toString());
                            continue;

                        case (9):
                            s = new StringBuffer();
                            for (int i = 0; i < propLength; i++) {
                                if (prop[i] != (byte) 0) {
                                    s.append((char) prop[i]);
                                }
                            }
                            root.setProperty("Comment", s.toString());
                            continue;

                        case (0x0100): {
                            // font table
                            int env = joinToInt(prop, 2);
                            // The first two bytes of the table are kept as env; the fonts
                            // themselves start at offset 4.
                            int num = joinToInt(prop, 2, 4);

                            CDXObject fonttable = new CDXObject(0x0100);
                            fonttable.setProperty("env", Integer.toString(env));
                            fonttable.setParent(root);
                            root.setProperty("fonttable", fonttable);


                            CDXObject font = new CDXObject(0x0101);
                            fonttable.setFirstChild(font);
                            font.setParent(fonttable);

                            // Fonts are read until the value is used up, with readFont returning
                            // the offset just past each font; the stored count is not consulted.
                            int in = 4;
                            while (in < prop.length) {
                                in = readFont(font, in, prop);
                                CDXObject next = new CDXObject(0x0101);
                                // Each font is filed on the table under its id, then a fresh
                                // 0x0101 node is linked after it, so the chain ends with one node
                                // that has no id; readCDXString reaches fonts only through the id
                                // lookup.
                                fonttable.setProperty(font.ID(), font);
                                font.setNext(next);
                                next.setPrev(font);
                                next.setParent(fonttable);
                                font = next;
                            }
                            continue;
                        }
                        case (0x0300): {
                            // color table
                            int colorNum = joinToInt(prop, 2);
                            // Two slots are reserved, black at 0 and white at 1, so file colour i
                            // lands at index i + 2.
                            Color[] color = new Color[colorNum + 2];
                            color[0] = Color.BLACK;
                            color[1] = Color.WHITE;

                            byte[] col = new byte[2];
                            // Each colour takes 6 bytes after the 2-byte count: red, green and
                            // blue as unsigned 16-bit values scaled by 1/65535, so 0xFFFF becomes
                            // 1.0 and 0x8000 about 0.5.
                            for (int i = 0; i < colorNum; i++) {
                                col[0] = prop[2 + 0 + i * 6];
                                col[1] = prop[2 + 1 + i * 6];
                                int redInt = joinToInt(col, 2);

                                col[0] = prop[2 + 2 + i * 6];
                                col[1] = prop[2 + 3 + i * 6];
                                int greenInt = joinToInt(col, 2);

                                col[0] = prop[2 + 4 + i * 6];
                                col[1] = prop[2 + 5 + i * 6];
                                int blueInt = joinToInt(col, 2);

                                float red = ((float) redInt) / ((float) 65535);
                                float green = ((float) greenInt) / ((float) 65535);
                                float blue = ((float) blueInt) / ((float) 65535);

                                color[i + 2] = new Color(red, green, blue);
                            }

                            root.setProperty("colors", color);
                            continue;
                        }
                        case (0x0805): {
                            // The bond length is taken from the first 4 bytes of the value,
                            // whatever its stated length.
                            int bl = joinToInt(prop, 4);
                            root.setProperty("BondLength", Integer.toString(bl));
                            continue;
                        }
                        case (0x0806): {
                            int bw = joinToInt(prop, propLength);
                            root.setProperty("BoldWidth", Integer.toString(bw));
                            continue;
                        }
                        case (0x0807): {
                            int lw = joinToInt(prop, propLength);
                            root.setProperty("LineWidth", Integer.toString(lw));
                            continue;
                        }
                        default: {
                            continue;
                        }
                    }
                }
                curr.setType(code);
                curr.setParent(root);
                CDXObject obj = new CDXObject();
                obj.setPrev(curr);
                curr.setNext(obj);
                if (!root.hasChild()) {
                    root.setFirstChild(curr);
                }

                // Only pages are accepted at top level; any other object is consumed by skipObject
                // and then rejected with MolFormatException.
                switch (code) {
                    case 0x8001://page
                        processPage(curr);
                        curr = obj;
                        break;
                    default:
                        skipObject(curr);
                        curr = obj;
                        throw new MolFormatException("illegal subobject: " + code);

                }
                continue;
            }
        } catch (FileNotFoundException ex) {
            throw new MolFormatException(ex);
        } catch (IOException ex) {
            if (ex instanceof MolFormatException) {
                throw new MolFormatException(ex);
            }
            throw new MolFormatException(ex);
        }
    }

    /**
     * Reads one font record at offset i and returns the offset after it: 2-byte id, 2-byte charset
     * code, 2-byte name length, then the name bytes. The code is matched in charsetCodes and the
     * name at the same index is stored, so 1252 gives iso-8859-1 and 932 gives shift_jis; an
     * unmatched code stores null. Only the low byte of the name length is read, though both bytes
     * are stepped over.
     */
    private int readFont(CDXObject font, int i, byte[] b) {
        int id = joinToInt(b, i, i + 2);
        font.ID(id);
        i += 2;
        int fontC = joinToInt(b, i, i + 2);
        i += 2;
        String charsetName = null;
        for (int j = 0; j < charsetCodes.length; j++) {
            if (charsetCodes[j] == fontC) {
                charsetName = charsetNames[j];
                break;
            }
        }
        font.setProperty("charset", charsetName);

        int fontNameLength = joinToInt(b, i, i + 1);
        i += 2;
        StringBuffer sb = new StringBuffer();
        for (int j = i; j < i + fontNameLength; j++) {
            // Name bytes are widened to chars one at a time, without any charset.
            sb.append((char) b[j]);
        }
        font.setProperty("name", sb.toString());
        i += fontNameLength;
        return i;
    }

    /**
     * Clears every element; the handlers call it before reading a tag into the buffer left over
     * from the 4-byte id read.
     */
    private void zero(byte[] ar) {
        for (int i = 0; i < ar.length; i++) {
            ar[i] = 0;
        }
    }

    private void zero(byte[] ar, int l) {
        for (int i = 0; i < l; i++) {
            ar[i] = 0;
        }
    }

    /**
     * Returns exactly length bytes from the stream, or throws MolFormatException if length is
     * negative or the stream ends first. Reads go through a buffer of at most 8192 bytes into a
     * growing output, so a large stated length allocates memory only as data arrives. For length
     * 20000 the reads ask for 8192, 8192 and 3616 bytes, more calls if the stream returns short
     * reads; length 0 returns an empty array without reading.
     */
    private byte[] readProperty(int length) throws IOException {
        if (length < 0) {
            throw new MolFormatException("Invalid property length: " + length);
        }
        int chunk = Math.min(length, 8192);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
        byte[] buf = new byte[chunk];
        int remaining = length;
        while (remaining > 0) {
            int n = mis.read(buf, 0, Math.min(remaining, buf.length));
            if (n < 0) {
                throw new MolFormatException("Unexpected end of CDX data");
            }
            out.write(buf, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Records the stream position before and after parsing on mol so the consumed byte range is
     * known, then converts the tree. Returns the reader's result, true when the converted molecule
     * is not empty.
     */
    @Override
    public boolean readMol(Molecule mol) throws MolFormatException, IOException {
        mol.clearForImport("cdx");
        mol.setStartPosition(mis.getFilePointer());
        processCDX();
        CDXObjectReader r = new CDXObjectReader();
        boolean notEmpty = r.readMol(root, mol);
        mol.setEndPosition(mis.getFilePointer());
        if (notEmpty) {
            return true;
        }
        return false;
    }

    /**
     * Parses the stream, then returns the document produced by CDXObjectReader from root; the
     * return value is the reader's result rather than the md argument itself.
     */
    @Override
    public MDocument readDocument(MDocument md) throws IOException {
        processCDX();

        CDXObjectReader reader = new CDXObjectReader();

        md = reader.readDocument(root, md);

        return md;
    }

    /**
     * Tells callers that readDocument can produce a whole MDocument from this format.
     */
    @Override
    public boolean isDocumentImporter() {
        return true;
    }

    /**
     * Must run before readMol or readDocument, which read only from the stored stream; nothing is
     * read here.
     */
    @Override
    public void initMolImport(MolInputStream is) throws MolFormatException, IOException {
        mis = is;
    }

    /**
     * Same as initMolImport above; opts has no effect in this class.
     */
    public void initMolImport(MolInputStream is, String opts) {
        mis = is;
    }

    /**
     * Returns a new empty RgMolecule on each call.
     */
    @Override
    public Molecule createMol() {
        RgMolecule mol = new RgMolecule();
        return mol;
    }
}
