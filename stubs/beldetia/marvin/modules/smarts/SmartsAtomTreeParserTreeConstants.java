// Stand-in for the outside toolkit (not this project's code): kinds of the SMARTS expression tree nodes.
package beldetia.marvin.modules.smarts;

public interface SmartsAtomTreeParserTreeConstants {
    int JJTAND = 1;        // '&', ';' and juxtaposition
    int JJTOR = 2;         // ','
    int JJTNOT = 4;        // '!'
    int JJTPROPERTY = 5;   // a A D H h R r X v x charge mass (value: the primitive's text)
    int JJTATOM = 6;       // element symbol, "#n" or "*"
    int JJTCHIRALITY = 7;  // "@" or "@@"
    int JJTRECURSIVE = 8;  // $(...) (value: the inner SMARTS)
    int JJTMAP = 9;        // ":n"
}
