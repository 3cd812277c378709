package beldetia.markush;

import beldetia.common.util.IntRange;
import beldetia.enumeration.ExpansionCounter;
import beldetia.enumeration.ExpansionException;
import beldetia.enumeration.ExpansionUtilHelper;
import beldetia.enumeration.bracket.PolymerUtil;
import beldetia.markush.graph.ExpansionGraphUtil;
import beldetia.markush.graph.UnsupportedMarkushException;
import beldetia.markush.properties.EnumerationCountAssembler;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import java.math.BigInteger;
import java.util.logging.Logger;

/**
 * Utility class for testing whether a Markush could be searched successfully, that is, whether it
 * can be expected not to hang when used as a partial query.
 */
public class MarkushCheckerUtil {

    private static final Logger logger = Logger.getLogger(MarkushCheckerUtil.class.getName());

    /**
     * Detects whether the markush is searchable or not when used as search query (having speed in
     * mind). The repeating unit ranges, the repeating unit structures and the enumeration count of
     * the Markush are checked.
     *
     * @param m
     * @return true if the markush is searchable
     */
    public static boolean isSearchable(Molecule m) {
        // The cheap sgroup checks run first; counting expansions only happens when both pass.
        return checkRepUnitRange(m) && checkRepUnitConsistency(m) && checkEnumerationCountAndRepUnit(m);
    }

    /**
     * Checks if there are any non-polymer repeating units with two or four crossing bonds whose
     * range starts at 500 or above.
     *
     * @param m
     * @return true if the check is successful
     */
    private static boolean checkRepUnitRange(Molecule m) {
        int count = m.getSgroupCount();
        for (int i = 0; i < count; i++) {
            Sgroup sgroup = m.getSgroup(i);
            if (sgroup instanceof RepeatingUnitSgroup) {
                if (!PolymerUtil.isPolymerSgroup(sgroup)) {
                    int x = sgroup.findCrossingBonds().length;
                    // Only units with two or four crossing bonds are range checked here; other
                    // counts are handled by checkRepUnitConsistency.
                    if (x == 2 || x == 4) {
                        IntRange range = new IntRange(sgroup.getSubscript());
                        // Only the lower bound matters; a range such as 1-1000 still passes.
                        if (range.min() >= 500) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Rejects non-polymer repeating units with three or more than four crossing bonds, and those
     * with more than one crossing bond whose graph has more than one fragment.
     */
    private static boolean checkRepUnitConsistency(Molecule m) {
        int count = m.getSgroupCount();
        for (int i = 0; i < count; i++) {
            Sgroup sgroup = m.getSgroup(i);
            if (sgroup instanceof RepeatingUnitSgroup) {
                if (!PolymerUtil.isPolymerSgroup(sgroup)) {
                    int x = sgroup.findCrossingBonds().length;
                    // A single crossing bond is accepted without looking at fragments.
                    if (x == 1) {
                        continue;
                    } else if (x == 3 || x > 4) {
                        return false;
                    } else {
                        MoleculeGraph graph = sgroup.getSgroupGraph();
                        int fragCount = graph.getFragCount(1);
                        if (fragCount > 1) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    private static boolean checkEnumerationCountAndRepUnit(Molecule m) {

        // When ExpansionGraph rejects the markush, the older ExpansionCounter is used instead.
        boolean useNewCountMethod = true;
        try {
            ExpansionGraphUtil.checkMarkush(m);
        } catch (UnsupportedMarkushException e) {
            logger.fine("Markush " + m.getName() + " is not supported by ExpansionGraph: " + e);
            useNewCountMethod = false;
        }

        // With no repeating unit and no link node, the markush is accepted without counting.
        if (!ExpansionUtilHelper.containsRepeatingUnit(m) && !ExpansionUtilHelper.containsLinkNode(m)) {
            return true;
        }

        String countString = null;
        if (useNewCountMethod) {
            EnumerationCountAssembler enumCount = new EnumerationCountAssembler();

            BigInteger count = null;
            try {
                count = enumCount.calculate(m);
            } catch (UnsupportedMarkushException e) {
                // checkMarkush already succeeded above, so an exception here is treated as an
                // internal error.
                throw new RuntimeException("should never reach this line, Markush "
                        + "has already been checked!", e);
            }
            countString = count.toString();

        } else {

            ExpansionCounter counter = new ExpansionCounter();
            counter.setMolecule(m);
            try {
                countString = counter.countExpansionsString();

            } catch (ExpansionException e) {
                logger.fine("Markush " + m.getName() + " is not supported by ExpansionCounter: " + e);
                // A markush that neither counter supports is reported as not searchable.
                return false;
            }
        }
        // At most 100 decimal digits, meaning an expansion count below 10^100.
        return countString.length() < 101;
    }

}
