// Stand-in for the outside toolkit (not this project's code): recursive-descent parser of a SMARTS atom
// expression (the text between '[' and ']') into a SimpleNode tree.
// Precedence, loosest first: ';' (AND), ',' (OR), '&' or juxtaposition (AND), '!' (NOT).
package beldetia.marvin.modules.smarts;

import java.io.IOException;
import java.io.Reader;
import org.openscience.cdk.config.Elements;

public class SmartsAtomTreeParser implements SmartsAtomTreeParserTreeConstants {
    private static final String AROMATIC = "cnospb";
    private final String text;
    private int pos;

    public SmartsAtomTreeParser(Reader reader) {
        StringBuilder sb = new StringBuilder();
        try {
            for (int c = reader.read(); c != -1; c = reader.read()) {
                sb.append((char) c);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        String s = sb.toString().trim();
        text = s.startsWith("[") && s.endsWith("]") ? s.substring(1, s.length() - 1) : s;
    }

    public SimpleNode parseSmartsAtomExpression() throws ParseException {
        if (text.isEmpty()) {
            throw new ParseException("Empty SMARTS atom expression");
        }
        SimpleNode n = list(';', JJTAND);
        if (pos < text.length()) {
            throw new ParseException("Unexpected '" + text.charAt(pos) + "' in SMARTS atom expression " + text);
        }
        return n;
    }

    private SimpleNode list(char sep, int kind) throws ParseException {
        SimpleNode first = sep == ';' ? list(',', JJTOR) : highAnd();
        if (pos >= text.length() || text.charAt(pos) != sep) {
            return first;
        }
        SimpleNode n = new SimpleNode(kind, null);
        n.jjtAddChild(first);
        while (pos < text.length() && text.charAt(pos) == sep) {
            pos++;
            n.jjtAddChild(sep == ';' ? list(',', JJTOR) : highAnd());
        }
        return n;
    }

    private SimpleNode highAnd() throws ParseException {
        SimpleNode first = unary();
        SimpleNode n = null;
        while (pos < text.length() && ";,)".indexOf(text.charAt(pos)) < 0) {
            if (text.charAt(pos) == '&') {
                pos++;
            }
            if (n == null) {
                n = new SimpleNode(JJTAND, null);
                n.jjtAddChild(first);
            }
            n.jjtAddChild(unary());
        }
        return n == null ? first : n;
    }

    private SimpleNode unary() throws ParseException {
        if (pos < text.length() && text.charAt(pos) == '!') {
            pos++;
            SimpleNode n = new SimpleNode(JJTNOT, null);
            n.jjtAddChild(unary());
            return n;
        }
        return primitive();
    }

    private SimpleNode primitive() throws ParseException {
        if (pos >= text.length()) {
            throw new ParseException("Missing primitive in SMARTS atom expression " + text);
        }
        int start = pos;
        char c = text.charAt(pos);
        if (c == '$') {
            if (pos + 1 >= text.length() || text.charAt(pos + 1) != '(') {
                throw new ParseException("'(' expected after '$' in " + text);
            }
            int depth = 0;
            for (int i = pos + 1; i < text.length(); i++) {
                depth += text.charAt(i) == '(' ? 1 : text.charAt(i) == ')' ? -1 : 0;
                if (depth == 0) {
                    pos = i + 1;
                    return new SimpleNode(JJTRECURSIVE, text.substring(start + 2, i));
                }
            }
            throw new ParseException("Unbalanced parentheses in " + text);
        }
        pos++;
        if (c == '@') {
            if (pos < text.length() && text.charAt(pos) == '@') {
                pos++;
            }
            return new SimpleNode(JJTCHIRALITY, text.substring(start, pos));
        }
        if (c == ':') {
            digits();
            return new SimpleNode(JJTMAP, text.substring(start, pos));
        }
        if (c == '#') {
            if (digits() == 0) {
                throw new ParseException("Atomic number expected after '#' in " + text);
            }
            return new SimpleNode(JJTATOM, text.substring(start, pos));
        }
        if (c == '*') {
            return new SimpleNode(JJTATOM, "*");
        }
        if (c == '+' || c == '-') {
            if (digits() == 0) {
                while (pos < text.length() && text.charAt(pos) == c) {
                    pos++;
                }
            }
            return new SimpleNode(JJTPROPERTY, text.substring(start, pos));
        }
        if (Character.isDigit(c)) {
            pos--;
            digits();
            return new SimpleNode(JJTPROPERTY, text.substring(start, pos));
        }
        if (Character.isUpperCase(c)) {
            if (pos < text.length() && Character.isLowerCase(text.charAt(pos)) && isElement(text.substring(start, pos + 1))) {
                pos++;
                return new SimpleNode(JJTATOM, text.substring(start, pos));
            }
            boolean hydrogenAtom = c == 'H' && start == 0 && (pos >= text.length() || !Character.isDigit(text.charAt(pos)));
            if ("DHRXA".indexOf(c) >= 0 && !hydrogenAtom) {
                digits();
                return new SimpleNode(JJTPROPERTY, text.substring(start, pos));
            }
            if (isElement(String.valueOf(c))) {
                return new SimpleNode(JJTATOM, String.valueOf(c));
            }
        } else if (Character.isLowerCase(c)) {
            if (pos < text.length() && (text.startsWith("se", start) || text.startsWith("as", start))) {
                pos++;
                return new SimpleNode(JJTATOM, text.substring(start, pos));
            }
            if (AROMATIC.indexOf(c) >= 0) {
                return new SimpleNode(JJTATOM, String.valueOf(c));
            }
            if ("ahrvx".indexOf(c) >= 0) {
                digits();
                return new SimpleNode(JJTPROPERTY, text.substring(start, pos));
            }
        }
        throw new ParseException("Unknown SMARTS primitive '" + c + "' in " + text);
    }

    private int digits() {
        int start = pos;
        while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
            pos++;
        }
        return pos - start;
    }

    private static boolean isElement(String symbol) {
        return Elements.ofString(symbol) != Elements.Unknown;
    }
}
