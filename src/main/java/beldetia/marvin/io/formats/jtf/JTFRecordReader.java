package beldetia.marvin.io.formats.jtf;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.AbstractMRecordReader;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.prop.MStringProp;

import java.io.IOException;
import java.io.InputStream;

/**
 * Record reader of JTF files: a header line of quoted field names, then one record a line of
 * quoted values separated by delimiters (a quoted value may span lines). The value of the
 * structure field (named like "CD_STRUCTURE", else the last field) is the record text; the
 * other values are the properties of the record.
 */
public class JTFRecordReader extends AbstractMRecordReader {
    private String[] fieldNames;
    private int structureField;

    public JTFRecordReader(InputStream istr, String opts) throws IOException {
        super(istr, opts);
        String l = readLine();
        fieldNames = l != null ? MFileFormatUtil.getJTFFields(l) : null;
        if (fieldNames == null || fieldNames.length == 0) {
            throw new MolFormatException("Invalid JTF header line");
        }
        structureField = fieldNames.length - 1;
        for (int i = 0; i < fieldNames.length; i++) {
            if (fieldNames[i] != null && fieldNames[i].toUpperCase().indexOf("STRUCTURE") >= 0) {
                structureField = i;
                break;
            }
        }
    }

    public String getRecognizedFormat() {
        return "jtf";
    }

    public MRecord nextRecord() throws MRecordParseException, IOException {
        return nextRecord(false);
    }

    public MRecord skipRecord() throws MRecordParseException, IOException {
        return nextRecord(true);
    }

    private MRecord nextRecord(boolean skip) throws MRecordParseException, IOException {
        long startpos = getFilePointer();
        int lineno = getLineCount();
        String l = readLine();
        while (l != null && l.trim().length() == 0) {
            startpos = getFilePointer();
            lineno = getLineCount();
            l = readLine();
        }
        if (l == null) {
            return null;
        }
        StringBuffer text = new StringBuffer(l);
        String[] values;
        while ((values = MFileFormatUtil.getJTFFields(text.toString())) == null) {
            if ((l = readLine()) == null) {
                throw new MRecordParseException(getPosition(), "unclosed quotation in JTF record");
            }
            text.append('\n').append(l);
        }
        StringBuffer sb = skip ? null : new StringBuffer();
        MPropertyContainer props = skip ? null : new MPropertyContainer();
        if (!skip) {
            for (int i = 0; i < values.length && i < fieldNames.length; i++) {
                if (i == structureField) {
                    appendLines(sb, values[i] != null ? values[i] : "");
                } else if (values[i] != null && fieldNames[i] != null) {
                    props.set(fieldNames[i], new MStringProp(values[i]));
                }
            }
        }
        int[] map = endRecord(skip);
        return new MRecord(startpos, getFilePointer(), lineno, sb != null ? sb.toString() : null,
                props, map);
    }
}
