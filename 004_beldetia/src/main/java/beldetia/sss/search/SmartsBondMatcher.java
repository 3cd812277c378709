package beldetia.sss.search;

import beldetia.marvin.modules.smarts.ParseException;
import beldetia.marvin.modules.smarts.SimpleNode;
import beldetia.sss.search.model.DirectedEdge;
import beldetia.sss.search.model.WriteOnlySearchData;

/**
 * Parses the SMARTS bond expressions of the query bonds (e.g. {@code "@"}, {@code "-;!@"},
 * {@code "=,#"}) into trees, one per directed edge, and notes in the initialization indicator what
 * the trees need from the target (ring membership, aromaticity).
 * Node kinds are those of the atom trees (1 AND, 2 OR, 4 NOT); primitives are kind {@link #BOND}.
 */
class SmartsBondMatcher {

    static final int BOND = 3;
    private static final String PRIMITIVES = "-=#:~@/\\";

    private final WriteOnlySearchData searchData;
    private final InitializationIndicator indicator;
    private String text;
    private int pos;

    SmartsBondMatcher(WriteOnlySearchData searchData, InitializationIndicator indicator) {
        this.searchData = searchData;
        this.indicator = indicator;
    }

    /** @return one tree per edge (null where the bond has no SMARTS expression), or null if no bond has one */
    SimpleNode[] analyseTrees() throws ParseException {
        SimpleNode[] trees = null;
        for (int i = 0; i < searchData.getEdgeCount(); i++) {
            DirectedEdge edge = searchData.getEdge(i);
            String q = edge.getQueryString();
            if (q != null && !q.isEmpty()) {
                if (trees == null) {
                    trees = new SimpleNode[searchData.getEdgeCount()];
                }
                text = q;
                pos = 0;
                trees[i] = list(';', 1);
                if (pos < text.length()) {
                    throw new ParseException("Unexpected '" + text.charAt(pos) + "' in SMARTS bond expression " + q);
                }
            }
        }
        return trees;
    }

    private SimpleNode list(char sep, int kind) throws ParseException {
        SimpleNode first = sep == ';' ? list(',', 2) : sep == ',' ? list('&', 1) : unary();
        if (pos >= text.length() || text.charAt(pos) != sep && !(sep == '&' && PRIMITIVES.indexOf(text.charAt(pos)) >= 0
                || sep == '&' && text.charAt(pos) == '!')) {
            return first;
        }
        SimpleNode n = new SimpleNode(kind, null);
        n.jjtAddChild(first);
        while (pos < text.length() && (text.charAt(pos) == sep
                || sep == '&' && (PRIMITIVES.indexOf(text.charAt(pos)) >= 0 || text.charAt(pos) == '!'))) {
            if (text.charAt(pos) == sep) {
                pos++;
            }
            n.jjtAddChild(sep == ';' ? list(',', 2) : sep == ',' ? list('&', 1) : unary());
        }
        return n;
    }

    private SimpleNode unary() throws ParseException {
        if (pos >= text.length()) {
            throw new ParseException("Missing bond primitive in " + text);
        }
        char c = text.charAt(pos++);
        if (c == '!') {
            SimpleNode n = new SimpleNode(4, null);
            n.jjtAddChild(unary());
            return n;
        }
        if (PRIMITIVES.indexOf(c) < 0) {
            throw new ParseException("Unknown SMARTS bond primitive '" + c + "' in " + text);
        }
        if (c == '@') {
            indicator.isRingMembershipNeeded = true;
        } else if (c == ':') {
            indicator.isAromaticityNeeded = true;
        }
        return new SimpleNode(BOND, String.valueOf(c));
    }
}
