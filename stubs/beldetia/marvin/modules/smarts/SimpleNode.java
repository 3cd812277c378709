// Stand-in for the outside toolkit (not this project's code): a node of a parsed SMARTS expression tree
// (node kinds in SmartsAtomTreeParserTreeConstants; the text of a primitive in its value).
package beldetia.marvin.modules.smarts;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class SimpleNode {
    private final int id;
    private final String value;
    private SimpleNode parent;
    private final List<SimpleNode> children = new ArrayList<>();

    public SimpleNode(int id, String value) {
        this.id = id;
        this.value = value;
    }

    public int getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    public void jjtAddChild(SimpleNode child) {
        child.parent = this;
        children.add(child);
    }

    public SimpleNode jjtGetChild(int i) {
        return children.get(i);
    }

    public int jjtGetNumChildren() {
        return children.size();
    }

    public SimpleNode jjtGetParent() {
        return parent;
    }

    /** Two SMARTS bond trees are equal when they have the same shape, kinds and values. */
    public static boolean compareSMARTSBondTrees(SimpleNode a, SimpleNode b) {
        if (a.id != b.id || !Objects.equals(a.value, b.value) || a.children.size() != b.children.size()) {
            return false;
        }
        for (int i = 0; i < a.children.size(); i++) {
            if (!compareSMARTSBondTrees(a.children.get(i), b.children.get(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return children.isEmpty() ? id + ":" + value : id + children.toString();
    }
}
