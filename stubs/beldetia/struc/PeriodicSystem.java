// Stand-in for the outside toolkit (not this project's code): element classes by atomic number, from CDK's periodic table.
package beldetia.struc;

import java.util.Set;
import org.openscience.cdk.config.Elements;
import org.openscience.cdk.tools.periodictable.PeriodicTable;

public final class PeriodicSystem {
    private static final Set<String> METALS = Set.of("AlkaliMetals", "AlkalineEarthMetals", "TransitionMetals",
            "Lanthanides", "Actinides", "Metals");

    private PeriodicSystem() {
    }

    static String symbol(int atno) {
        return atno >= 1 && atno <= 118 ? Elements.ofNumber(atno).symbol() : null;
    }

    public static boolean isMetal(int atno) {
        String s = symbol(atno);
        return s != null && METALS.contains(PeriodicTable.getChemicalSeries(s));
    }

    public static boolean isHalogen(int atno) {
        String s = symbol(atno);
        return s != null && PeriodicTable.getGroup(s) == 17;
    }

    /** The atomic number of an element symbol, 0 if unknown. */
    public static int findAtomicNumber(String symbol) {
        return MolAtom.numOf(symbol);
    }
}
