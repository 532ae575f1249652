package beldetia.marvin.io.formats.smiles;

import beldetia.marvin.io.formats.SingleLineRecordReader;
import beldetia.struc.MPropertyContainer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Reads one SMILES or CXSMILES per line, with extra tab-separated fields stored as properties.
 */
public final class SMILESRecordReader extends SingleLineRecordReader {
    // flag set if the input is CXSMILES instead of SMILES
    private boolean inputIsCx = false;

    public SMILESRecordReader(InputStream istr, String opts) throws IOException {
        super(istr, opts);

        // parse import options
        if (opts == null || opts.length() == 0) return;
        ArrayList fields = new ArrayList();
        // Options of the form "fName," add a field name; names are taken in order and the last may
        // end at the string's end.
        for (int i = 0; i < opts.length(); i++) {
            char c = opts.charAt(i);
            if (c == 'f') { // field names
                i++;
                int k = opts.indexOf(',', i);
                if (k < 0)
                    k = opts.length();
                if (k > i) {
                    String s = opts.substring(i, k);
                    fields.add(s);
                    i = k;
                }
            }

        }
        if (fields.size() != 0) {
            fieldNames = new String[fields.size()];
            fields.toArray(fieldNames);
        }
    }

    /** Blank lines hold no molecule: they are skipped like comments. */
    protected boolean isComment(String line) {
        return super.isComment(line) || line.trim().length() == 0;
    }

    protected String[] parseFieldNamesFromHeaderRow(String line) {
        if (line != null) {
            String lline = line.toLowerCase();
            if (lline.startsWith("smiles") ||
                lline.startsWith("#smiles") ||
                lline.startsWith("smarts") ||
                lline.startsWith("#smarts") ||
                lline.startsWith("#cxsmiles") ||
                lline.startsWith("#cxsmarts")) {
                StringTokenizer st = new StringTokenizer(line, "\t");
                // The first column is the structure itself, so it is skipped and n counts only the
                // data columns.
                int n = st.countTokens() - 1;
                st.nextToken();
                String[] fieldNames = new String[n];
                for (int i = 0; i < n; i++)
                    fieldNames[i] = st.nextToken().trim();
                return fieldNames;
            }
        }
        return null;
    }

    protected String parseFields(String line, MPropertyContainer pc) {
        // (1) skip smiles
        int starti = -1;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == ' ' || c == '\t') {
                starti = i;
                break;
            }
        }
        if (starti >= 0) {
            // if found a whitespace, then lets see what it is
            // (1a) handle CXSMILES strings
            if (starti + 1 < line.length() && line.charAt(starti + 1) == '|') {
                // possable CXSMILES
                boolean end_found = false;
                for (int i = starti + 2; i < line.length() && !end_found; i++) {
                    char c = line.charAt(i);
                    if (c == '|') {
                        starti = i + 1;
                        end_found = true;
                    }
                }

                if (!end_found) {
                    // OK malformed CXSMILES that has only one '|'
                    starti = line.length();
                }
            }

            // (2) parse records & files into properties

            String[] fields = readFields(line, starti);
            for (int i = 0; i < fields.length; i++) {
                // Columns beyond the known names get "field_" plus their index; empty values are
                // stored as null.
                String name = fieldNames != null && i < fieldNames.length ? fieldNames[i] : "field_" + i;
                pc.setString(name, fields[i].length() == 0 ? null : fields[i]);
            }
            // without column names the first column after the SMILES is the molecule name
            if (fieldNames == null && fields.length > 0 && fields[0].length() > 0)
                return line.substring(0, starti) + "\t" + fields[0];
            return line.substring(0, starti);
        }
        return line;
    }

    private String[] readFields(String line, int starti) {
        ArrayList v = new ArrayList();

        outer: for (int i = starti; i < line.length(); i++) {
            // fields are separated by tabs

            char c = line.charAt(i);

            // skip whitespace
            if (c == ' ' || c == '\t') {
                // Safe because starti always points just past a space or tab or "|", so i is at
                // least 1 here.
                if (c == '\t' && line.charAt(i-1) == '\t') {
                    // two consecutive tabs mean an empty field
                    v.add("");
                }
                continue;
            } else if (c == '"') {
                // read a quoted string, \\ and \" are escaped by a backslash
                i++;
                for (int j = i; j < line.length(); j++) {
                    c = line.charAt(j);
                    if (c == '\\' && j + 1 < line.length() ) {

                        // drop the escaping backslash
                        c = line.charAt(j + 1);
                        if (c == '\\' || c == '"' ) {
                            // Removing the backslash shortens line, so j now points at the escaped
                            // character and the loop moves past it.
                            line = line.substring(0, j) + line.substring(j + 1);
                        }
                    } else if (c == '"') {
                        v.add(line.substring(i, j));
                        i = j;
                        continue outer;
                    }
                }
                // An unterminated quote gives an empty field, and the loop continues from just
                // past the opening quote.
                v.add("");
                continue;
            } else if (c == '|' && v.size() == 0) {
                // this should be a CXSMILES (can be marked as SMILES)
                inputIsCx = true;
                continue;
            }

            // find the end of this field
            for (int j = i + 1; j <= line.length(); j++) {
                // 0 stands for the end of the line so the last field is closed without a trailing
                // tab.
                c = (j == line.length() ? 0 : line.charAt(j));
                if (c == '\t' || c == '\r' || c == '\n' || c == 0) {
                    String s = line.substring(i, j);
                    v.add(s) ;
                    i = j - 1;
                    break;
                }
            }
        }

        String[] fields = new String[v.size()];
        v.toArray(fields);
        return fields;
    }

}
