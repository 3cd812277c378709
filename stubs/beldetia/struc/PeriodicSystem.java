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

    public static boolean isAlkaliMetal(int atno) {
        return series(atno, "AlkaliMetals");
    }

    public static boolean isAlkalineEarthMetal(int atno) {
        return series(atno, "AlkalineEarthMetals");
    }

    public static boolean isTransitionMetal(int atno) {
        return series(atno, "TransitionMetals");
    }

    public static boolean isLanthanideMetal(int atno) {
        return series(atno, "Lanthanides");
    }

    public static boolean isActinideMetal(int atno) {
        return series(atno, "Actinides");
    }

    /** Post-transition ("other") metals. */
    public static boolean isOtherMetal(int atno) {
        return series(atno, "Metals");
    }

    public static boolean isNobleGas(int atno) {
        return series(atno, "NobleGasses") || series(atno, "NobleGases");
    }

    private static boolean series(int atno, String name) {
        String s = symbol(atno);
        return s != null && name.equals(PeriodicTable.getChemicalSeries(s));
    }

}
