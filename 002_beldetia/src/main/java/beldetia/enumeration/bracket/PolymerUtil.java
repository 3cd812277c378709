package beldetia.enumeration.bracket;

import beldetia.common.util.IntRange;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import java.util.EnumSet;
import java.util.Set;

/**
 * Tells polymer S-groups from Markush repeating units: a repeating unit whose subscript is a
 * repetition range ("1-3") is a Markush feature; one with a label ("n") and the other polymer types
 * stand for a polymer.
 */
public final class PolymerUtil {

    private static final Set<SgroupType> POLYMER_TYPES = EnumSet.of(SgroupType.SRU, SgroupType.MONOMER,
            SgroupType.MER, SgroupType.COPOLYMER, SgroupType.COPOLYMER_ALT, SgroupType.COPOLYMER_BLK,
            SgroupType.COPOLYMER_RAN, SgroupType.CROSSLINK, SgroupType.GRAFT, SgroupType.MODIFICATION);

    private PolymerUtil() {
    }

    public static boolean isPolymerSgroup(Sgroup sgroup) {
        if (sgroup.getSgroupType() == SgroupType.SRU) {
            return !IntRange.isValidRangeString(sgroup.getSubscript());
        }
        return POLYMER_TYPES.contains(sgroup.getSgroupType());
    }

    public static boolean hasPolymerSgroup(Molecule mol) {
        for (Sgroup sgroup : mol.getSgroupArray()) {
            if (isPolymerSgroup(sgroup)) {
                return true;
            }
        }
        return false;
    }

    public static Set<SgroupType> getRelevantTypes() {
        return EnumSet.copyOf(POLYMER_TYPES);
    }

    /** 1 when the unit's head and tail are swapped, else 0 (PolymerMatcher compares it beside the connectivity). */
    public static int getFlipping(Sgroup sgroup) {
        return sgroup instanceof RepeatingUnitSgroup && ((RepeatingUnitSgroup) sgroup).isFlipped() ? 1 : 0;
    }
}
