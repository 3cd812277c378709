package beldetia.enumeration.bracket;

import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;
import java.util.EnumSet;
import java.util.Set;

/**
 * Mixture S-groups: components (numbered by their subscript, e.g. "c2") inside mixtures and
 * formulations.
 */
public final class MixtureUtil {

    private static final Set<SgroupType> TYPES = EnumSet.of(SgroupType.COMPONENT, SgroupType.MIXTURE,
            SgroupType.FORMULATION);

    private MixtureUtil() {
    }

    public static boolean hasComponentSgroup(Molecule mol) {
        for (Sgroup sgroup : mol.getSgroupArray()) {
            if (TYPES.contains(sgroup.getSgroupType())) {
                return true;
            }
        }
        return false;
    }

    public static Set<SgroupType> getRelevantTypes() {
        return EnumSet.copyOf(TYPES);
    }

    /** The component's order number from its subscript, -1 if it has none (as MixtureSearchUtil reads it). */
    public static int getComponentNum(Sgroup sgroup) {
        String digits = sgroup.getSubscript().replaceAll("\\D", "");
        return digits.isEmpty() ? -1 : Integer.parseInt(digits);
    }

    /** Components, mixtures and formulations: the brackets BracketComparator compares by type and order. */
    public static boolean isMixForSgroup(Sgroup sgroup) {
        return TYPES.contains(sgroup.getSgroupType());
    }
}
