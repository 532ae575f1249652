package beldetia.marvin.modules.smarts;

import beldetia.struc.PeriodicSystem;

import java.io.IOException;
import java.io.Reader;

/**
 * Recursive descent parser of SMARTS atom expressions (with or without the brackets):
 * <pre>
 * expression := or (';' or)*          low precedence AND
 * or         := and (',' and)*
 * and        := not ('&amp;'? not)*        high precedence AND
 * not        := '!'* primitive
 * </pre>
 * A single operand is not wrapped into an operator node. See
 * {@link SmartsAtomTreeParserTreeConstants} for the node types.
 */
public class SmartsAtomTreeParser implements SmartsAtomTreeParserTreeConstants {
    private final Reader reader;
    private String s;
    private int pos;

    public SmartsAtomTreeParser(Reader r) {
        reader = r;
    }

    /**
     * Parses the expression read from the reader.
     * @return the root of the expression tree
     * @throws ParseException if the expression is invalid
     */
    public SimpleNode parseSmartsAtomExpression() throws ParseException {
        StringBuffer sb = new StringBuffer();
        try {
            char[] buf = new char[256];
            int n;
            while ((n = reader.read(buf)) > 0) {
                sb.append(buf, 0, n);
            }
        } catch (IOException ex) {
            throw new ParseException(ex.getMessage());
        }
        s = sb.toString().trim();
        if (s.startsWith("[") && s.endsWith("]")) {
            s = s.substring(1, s.length() - 1);
        }
        pos = 0;
        if (s.length() == 0) {
            throw new ParseException("empty SMARTS atom expression");
        }
        SimpleNode n = lowAnd();
        if (pos < s.length()) {
            throw error("unexpected character");
        }
        return n;
    }

    private ParseException error(String what) {
        return new ParseException(what + " at position " + (pos + 1) + " in \"" + s + "\"");
    }

    private boolean peek(char c) {
        return pos < s.length() && s.charAt(pos) == c;
    }

    private SimpleNode operator(int id, SimpleNode first) {
        SimpleNode op = new SimpleNode(this, id);
        op.jjtOpen();
        op.jjtAddChild(first, 0);
        first.jjtSetParent(op);
        return op;
    }

    private void add(SimpleNode op, SimpleNode child) {
        op.jjtAddChild(child, op.jjtGetNumChildren());
        child.jjtSetParent(op);
    }

    private SimpleNode lowAnd() throws ParseException {
        SimpleNode n = or();
        SimpleNode op = null;
        while (peek(';')) {
            ++pos;
            if (op == null) {
                op = operator(JJTAND, n);
            }
            add(op, or());
        }
        if (op != null) {
            op.jjtClose();
            return op;
        }
        return n;
    }

    private SimpleNode or() throws ParseException {
        SimpleNode n = and();
        SimpleNode op = null;
        while (peek(',')) {
            ++pos;
            if (op == null) {
                op = operator(JJTOR, n);
            }
            add(op, and());
        }
        if (op != null) {
            op.jjtClose();
            return op;
        }
        return n;
    }

    private SimpleNode and() throws ParseException {
        SimpleNode n = not();
        SimpleNode op = null;
        while (pos < s.length() && s.charAt(pos) != ',' && s.charAt(pos) != ';') {
            if (peek('&')) {
                ++pos;
            }
            if (op == null) {
                op = operator(JJTAND, n);
            }
            add(op, not());
        }
        if (op != null) {
            op.jjtClose();
            return op;
        }
        return n;
    }

    private SimpleNode not() throws ParseException {
        if (peek('!')) {
            ++pos;
            SimpleNode op = new SimpleNode(this, JJTNOT);
            op.jjtOpen();
            add(op, not());
            op.jjtClose();
            return op;
        }
        return primitive();
    }

    private SimpleNode leaf(int id, String value) {
        SimpleNode n = new SimpleNode(this, id);
        n.setValue(value);
        return n;
    }

    private String digits() {
        int start = pos;
        while (pos < s.length() && Character.isDigit(s.charAt(pos))) {
            ++pos;
        }
        return s.substring(start, pos);
    }

    private SimpleNode primitive() throws ParseException {
        if (pos >= s.length()) {
            throw error("missing primitive");
        }
        int start = pos;
        char c = s.charAt(pos);
        if (c == '$') {
            if (pos + 1 >= s.length() || s.charAt(pos + 1) != '(') {
                throw error("'(' expected after '$'");
            }
            int depth = 0;
            int i = pos + 1;
            for (; i < s.length(); i++) {
                char d = s.charAt(i);
                if (d == '(') {
                    ++depth;
                } else if (d == ')' && --depth == 0) {
                    break;
                }
            }
            if (i >= s.length()) {
                throw error("unclosed recursive SMARTS");
            }
            String inner = s.substring(pos + 2, i);
            pos = i + 1;
            return leaf(JJTRECURSIVE, inner);
        }
        if (c == '#') {
            ++pos;
            String d = digits();
            if (d.length() == 0) {
                throw error("atomic number expected");
            }
            return leaf(JJTATOMICNUM, "#" + d);
        }
        if (Character.isDigit(c)) {
            return leaf(JJTINTEGER, digits());
        }
        if (c == ':') {
            ++pos;
            String d = digits();
            if (d.length() == 0) {
                throw error("atom map number expected");
            }
            return leaf(JJTATOMMAP, d);
        }
        if (c == '+' || c == '-') {
            ++pos;
            if (digits().length() == 0) {
                while (peek(c)) {
                    ++pos;
                }
            }
            return leaf(JJTPRIMITIVE, s.substring(start, pos));
        }
        if (c == '@') {
            ++pos;
            if (peek('@')) {
                ++pos;
            }
            if (peek('?')) {
                ++pos;
            }
            return leaf(JJTPRIMITIVE, s.substring(start, pos));
        }
        if (c == '*') {
            ++pos;
            return leaf(JJTPRIMITIVE, "*");
        }
        if (Character.isUpperCase(c)) {
            // two letter element symbols first, then the primitives with a count
            if (pos + 1 < s.length() && Character.isLowerCase(s.charAt(pos + 1))
                && PeriodicSystem.getAtomicNumber(s.substring(pos, pos + 2)) > 0) {
                pos += 2;
                return leaf(JJTPRIMITIVE, s.substring(start, pos));
            }
            ++pos;
            if ("DHRXAQ".indexOf(c) >= 0 || PeriodicSystem.getAtomicNumber(String.valueOf(c)) == 0) {
                digits();
            }
            return leaf(JJTPRIMITIVE, s.substring(start, pos));
        }
        if (Character.isLowerCase(c)) {
            if (s.startsWith("se", pos) || s.startsWith("as", pos)) {
                pos += 2;
                return leaf(JJTPRIMITIVE, s.substring(start, pos));
            }
            ++pos;
            if ("hrvxu".indexOf(c) >= 0) {
                digits();
            } else if ("cnopsba".indexOf(c) < 0) {
                throw error("unknown primitive '" + c + "'");
            }
            return leaf(JJTPRIMITIVE, s.substring(start, pos));
        }
        throw error("unexpected character '" + c + "'");
    }
}
