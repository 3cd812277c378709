// Stand-in for the outside toolkit (not this project's code): element constants; the periodic table column from CDK.
package beldetia.core;

import org.openscience.cdk.config.Elements;
import org.openscience.cdk.tools.periodictable.PeriodicTable;

public final class ChemConst {
    private ChemConst() {
    }

    /** The IUPAC group (1-18) of the element, 0 for f-block elements and non-elements. */
    public static int getColumn(int atno) {
        if (atno < 1 || atno > 118)
            return 0;
        Integer g = PeriodicTable.getGroup(Elements.ofNumber(atno).symbol());
        return g == null ? 0 : g;
    }
}
