package beldetia.enumeration.homology;

import beldetia.common.util.IntRange;
import beldetia.common.util.IntVector;
import beldetia.struc.MolAtom;
import beldetia.struc.PeriodicSystem;

import java.util.Set;

/**
 * Checks the properties of a homology group.
 */
public class HomologyPropertyChecker {

    /**
     * Interface for checking IntRange property. Either one of
     * {@link #CONTAINS_CHECKER} or {@link #MIN_OCCURRENCE_CHECKER} can be used.
     * 
     * @see IntRange
     */
    public static interface IntRangeChecker {

        public boolean check(IntRange range, int value);

    }

    /** The value has to be inside the range. */
    public static final IntRangeChecker CONTAINS_CHECKER =
            new IntRangeChecker() {
                public boolean check(IntRange range, int value) {
                    return range.contains(value);
                }
            };

    /** Only the minimum occurence of the homology group is checked. */
    public static final IntRangeChecker MIN_OCCURRENCE_CHECKER =
            new IntRangeChecker() {
                public boolean check(IntRange range, int value) {
                    return range.min() <= value;
                }
            };

    /**
     * Checks the ring property of an atom of a molecule (structure
     * classifier).
     * 
     * @param homologyProperties
     *            the properties of an atom
     * @param homologyRingClassifier
     *            holds the ring-properties of the candidate atom of the
     *            molecule
     * @param ringIndex
     *            the index of the candidate atom in the ring array of the
     *            ringclassifier
     * @return <tt>true</tt> if the candidate satisfies all given properties.
     */
    public static boolean isRingPropOK(HomologyProperties homologyProperties, HomologyPropertyRingClassifier homologyRingClassifier, int ringIndex) {
        // An unset fuseness or saturation passes these checks. A ring index flagged neither
        // saturated nor unsaturated passes both saturation checks, because each one reads a
        // different flag.
        if (homologyProperties.getFuseness() == HomologyProperties.RingTypeType.FUSED && !homologyRingClassifier.getFused(ringIndex)) {
            return false;
        }
        if (homologyProperties.getFuseness() == HomologyProperties.RingTypeType.MONOCYCLIC && homologyRingClassifier.getFused(ringIndex)) {
            return false;
        }
        if (homologyProperties.getSaturation() == HomologyProperties.SaturationType.SATURATED && homologyRingClassifier.getUnsaturated(ringIndex)) {
            return false;
        }
        if (homologyProperties.getSaturation() == HomologyProperties.SaturationType.UNSATURATED && homologyRingClassifier.getSaturated(ringIndex)) {
            return false;
        }
        // A null range means the count is not constrained. Only a set range is compared against
        // the classifier's value for this ring index.
        if (homologyProperties.getNumberOfRingAtoms() != null && !homologyProperties.getNumberOfRingAtoms().contains(homologyRingClassifier.getNumberOfRingAtoms(ringIndex))) {
            return false;
        }
        if (homologyProperties.getNumberOfRings() != null && !homologyProperties.getNumberOfRings().contains(homologyRingClassifier.getNumberOfRings(ringIndex))) {
            return false;
        }
        return true;
    }

    /**
     * Checks the size property of an atom for a molecule (structure
     * classifier).
     * 
     * @param homologyProperties
     *            the properties of an atom
     * @param structureClassifier
     *            holds the structural properties of the candidate atom for the
     *            molecule
     * @param critInd
     *            the index of the candidate atom in the structure category
     * @return <tt>true</tt> if no checking occurs or if the candidate
     *         satisfies the given property.
     * @see HomologyGroup
     */
    public static boolean isSizeOK(HomologyProperties homologyProperties, HomologyPropertyStructureClassifier structureClassifier, int critInd) {
        // 6 is the atomic number of carbon. A null carbon range accepts any size.
        int carbonCount = structureClassifier.getQuantityOfAtomType(critInd, 6);
        if (homologyProperties.getNumberOfCarbonAtoms() == null) {
            return true;
        }
        return homologyProperties.getNumberOfCarbonAtoms().contains(carbonCount);
    }

    /**
     * Checks the branching property of an atom for a molecule (structure
     * classifier).
     * 
     * @param homologyProperties
     *            the properties of an atom
     * @param structureClassifier
     *            holds the structural properties of the candidate atom for the
     *            molecule
     * @param critInd
     *            the index of the candidate atom in the structure category
     * @return <tt>true</tt> if no checking occurs or if the candidate
     *         satisfies the given property.
     */
    public static boolean isBranchingOK(HomologyProperties homologyProperties, HomologyPropertyStructureClassifier structureClassifier, int critInd) {
        // Without a branching property, any shape is accepted and the neighbour walk is skipped.
        if (homologyProperties.getBranching() == null) {
            return true;
        }
        int[] matchables = structureClassifier.getMatchableAtoms(critInd);
        boolean branchedFound = false;
        for (int m : matchables) {
            // An atom with more than two HG-mappable neighbours is a branch point. Plain chain
            // atoms have at most two.
            int neighNum = structureClassifier.getHgMappableNeighbours(m).length;
            if (neighNum > 2) {
                // STRAIGHT rejects at the first branch point, without looking at the remaining
                // atoms.
                if (homologyProperties.getBranching() == HomologyProperties.BranchingType.STRAIGHT) {
                    return false;
                }
                branchedFound = true;
            }
        }
        // Only BRANCHED needs at least one branch point. Any other non-null value that gets this
        // far passes.
        return homologyProperties.getBranching() != HomologyProperties.BranchingType.BRANCHED || branchedFound;
    }

    /**
     * Checks the deuterium and tritium count of an atom for a molecule
     * (structure classifier).
     * 
     * @param homologyProperties
     *            the properties of an atom
     * @param structureClassifier
     *            holds the structural properties of the candidate atom for the
     *            molecule
     * @param critInd
     *            the index of the candidate atom in the structure category
     * @param canReduce
     *            if true, then the number of isotopes in the candidate can be
     *            smaller than the selected range
     * @return <tt>true</tt> if no checking occurs or if the candidate
     *         satisfies the given property.
     */
    public static boolean isDTCountOK(HomologyProperties homologyProperties, HomologyPropertyStructureClassifier structureClassifier, int critInd, boolean canReduce) {
        IntRange dRange = homologyProperties.getNumberOfDeuteriums();
        IntRange tRange = homologyProperties.getNumberOfTritiums();
        // With neither range set, the neighbour walk is skipped and the candidate is accepted.
        if (dRange == null && tRange == null) {
            return true;
        }
        int[] matchables = structureClassifier.getMatchableAtoms(critInd);
        int numOfH = structureClassifier.getQuantityOfAtomType(critInd, 1);
        // Deuterium and tritium are hydrogens, so a minimum above the total hydrogen count can
        // never be met. This rejects early, before walking the neighbours.
        if (dRange != null) {
            if (dRange.min() > numOfH) {
                return false;
            }
        }
        if (tRange != null) {
            if (tRange.min() > numOfH) {
                return false;
            }
        }
        int dCount = 0;
        int tCount = 0;
        for (int m : matchables) {
            int[] neigh = structureClassifier.getNeighbours(m);
            for (int n : neigh) {
                // Only hydrogen neighbours (atomic number 1) of matchable atoms are counted, split
                // by mass number 2 or 3.
                if (structureClassifier.getAtNoOfAtom(n) == 1) {
                    if (structureClassifier.getIsotopeOfAtom(n) == 2) {
                        dCount++;
                    }
                    if (structureClassifier.getIsotopeOfAtom(n) == 3) {
                        tCount++;
                    }
                }
            }
        }
        // Strict mode needs the counts inside the ranges. With canReduce only the minimum applies.
        // For example, a range of 2-4 with 5 deuteriums fails here but passes in the other branch.
        if (!canReduce) {
            if (dRange != null) {
                if (!dRange.contains(dCount)) {
                    return false;
                }
            }
            if (tRange != null) {
                if (!tRange.contains(tCount)) {
                    return false;
                }
            }
        } else {
            if (dRange != null) {
                if (dRange.min() > dCount) {
                    return false;
                }
            }
            if (tRange != null) {
                if (tRange.min() > tCount) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Checks the textnote property of an atom for a molecule (structure
     * classifier)
     * 
     * @param homologyProperties
     *            the properties of an atom
     * @param structureClassifier
     *            holds the structural properties of the candidate atom for the
     *            molecule
     * @param strIndex
     *            the index of the candidate atom in the structure category
     * @param checker
     *            can be {@link #MIN_OCCURRENCE_CHECKER} or
     *            {@link #CONTAINS_CHECKER}
     * @return <tt>true</tt> if no checking occurs or if the candidate
     *         satisfies the given property.
     */
    public static boolean isTextNoteOK(HomologyProperties homologyProperties, HomologyPropertyStructureClassifier structureClassifier, int strIndex, IntRangeChecker checker) {
        // Atom counts are checked before bond counts, and the first failure rejects. Both use the
        // caller's checker, so MIN_OCCURRENCE_CHECKER ignores every upper bound.
        if (!checkAtomNumbers(homologyProperties, structureClassifier, strIndex, checker)) {
            return false;
        }
        if (!checkBondNumbers(homologyProperties, structureClassifier, strIndex, checker)) {
            return false;
        }
        // This compares by reference, so only the shared CONTAINS_CHECKER instance turns on
        // attachment checks. Another checker with the same behaviour would skip them.
        if (checker == CONTAINS_CHECKER) {
            // checking attachments is allowed only if the checked homology
            // fully contains the element (and not something like >=)
            if (!checkAttachments(homologyProperties, structureClassifier, strIndex, false)) {
                return false;
            }
        }
        return true;
    }

    private static boolean checkAttachments(HomologyProperties homologyProperties, HomologyPropertyStructureClassifier structureClassifier, int strIndex, boolean onSingleAtom) {
        // An empty attachment set means no attachment constraint.
        if (homologyProperties.getAtomTypesWithAttachment().size() == 0) {
            return true;
        }
        int[] attachAtoms = structureClassifier.getAttachAtoms(strIndex);
        // Indexed by atomic number, each slot holds how many attachment entries belong to that
        // element.
        int[] attachNumForAtoms = new int[118];
        if (!onSingleAtom) {
            for (int attachedAtom : attachAtoms) {
                // Every entry in the attach array adds one, so a repeated atom index is counted
                // each time it appears.
                attachNumForAtoms[structureClassifier.getAtNoOfAtom(attachedAtom)]++;
            }
        } else {
            IntVector atomIndex = new IntVector();
            IntVector attachNum = new IntVector();
            for (int attachedAtom : attachAtoms) {
                if (!atomIndex.contains(attachedAtom)) {
                    atomIndex.add(1);
                } else {
                    int position = atomIndex.indexOf(attachedAtom);
                    atomIndex.set(position, atomIndex.get(position) + 1);
                }
            }

            int n = atomIndex.size();
            for (int i = 0; i < n; i++) {
                int atNo = structureClassifier.getAtNoOfAtom(atomIndex.get(i));
                if (attachNumForAtoms[atNo] < attachNum.get(i)) {
                    attachNumForAtoms[atNo] = attachNum.get(i);
                }
            }
        }
        Set<Integer> typesToCheck = homologyProperties.getAtomTypesWithAttachment();
        // Every type in this set needs an attachment entry. An element with no attachments counts
        // as 0, so a range with a minimum above 0 rejects it.
        for (Integer integer : typesToCheck) {
            int t = integer;
            IntRange desiredRange = homologyProperties.getAtomTypeAttachment(t).getRange();
            if (!desiredRange.contains(attachNumForAtoms[t])) {
                return false;
            }
        }
        return true;
    }

    private static boolean checkBondNumbers(HomologyProperties homologyProperties, HomologyPropertyStructureClassifier structureClassifier, int strIndex, IntRangeChecker checker) {
        // Only bond orders 2 and 3 can be constrained here. A null range skips that order.
        IntRange doubleBondRange = homologyProperties.getBondTypeRange(2);
        IntRange tripleBondRange = homologyProperties.getBondTypeRange(3);
        if (doubleBondRange != null) {
            if (!checker.check(doubleBondRange, structureClassifier.getQuantityOfBonds(strIndex, 2))) {
                return false;
            }
        }
        if (tripleBondRange != null) {
            if (!checker.check(tripleBondRange, structureClassifier.getQuantityOfBonds(strIndex, 3))) {
                return false;
            }
        }
        return true;
    }

    private static boolean checkAtomNumbers(HomologyProperties homologyProperties, HomologyPropertyStructureClassifier structureClassifier, int strIndex, IntRangeChecker checker) {
        Set<Integer> types = homologyProperties.getAtomTypesWithSpecificConstraint();

        // Per-element constraints are applied first, each with the caller's checker.
        for (Integer t : types) {
            if (!checker.check(homologyProperties.getAtomTypeConstraint(t), structureClassifier.getQuantityOfAtomType(strIndex, t))) {
                return false;
            }
        }

        if (homologyProperties.getNumberOfCarbonAtoms() != null) {
            if (!checker.check(homologyProperties.getNumberOfCarbonAtoms(), structureClassifier.getQuantityOfAtomType(strIndex, 6))) {
                return false;
            }
        }
        int notDefinedHeteroNum = 0;
        int allHeteroNum = 0;
        int halogenNum = 0;
        // Elements with a generic constraint count toward all hetero atoms but not undefined ones.
        // For example, 2 N, 1 O and 1 Cl with {7} defined give all=4, undefined=2 and halogens=1.
        // Halogens count in both the halogen and hetero sums.
        Set<Integer> definedHeteroTypes = homologyProperties.getAtomTypesWithGenericConstraint();
        // Starting at 2 keeps hydrogen out of every total. Carbon (6) is kept out of the hetero
        // sums below.
        for (int atNo = 2; atNo < 118; atNo++) {
            int quantityOfAtomType = structureClassifier.getQuantityOfAtomType(strIndex, atNo);
            if (PeriodicSystem.isHalogen(atNo)) {
                halogenNum += quantityOfAtomType;
            }
            if (atNo != 6) {
                allHeteroNum += quantityOfAtomType;
                if (!definedHeteroTypes.contains(atNo)) {
                    notDefinedHeteroNum += quantityOfAtomType;
                }
            }
        }
        if (homologyProperties.getNumberOfUndefinedHeteroAtoms() != null) {
            if (!checker.check(homologyProperties.getNumberOfUndefinedHeteroAtoms(), notDefinedHeteroNum)) {
                return false;
            }
        }
        if (homologyProperties.getNumberOfAllHeteroAtoms() != null) {
            if (!checker.check(homologyProperties.getNumberOfAllHeteroAtoms(), allHeteroNum)) {
                return false;
            }
        }
        if (homologyProperties.getNumberOfHalogens() != null) {
            if (!checker.check(homologyProperties.getNumberOfHalogens(), halogenNum)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks if the given ring properties make any sense for a homology.
     */
    public static boolean hasRingnumberError(IntRange numberOfRingAtoms, String aliasString) {
        // A positive minimum needs a cyclic alias, and a maximum of 0 needs an acyclic one. A
        // range like 0-3 fits either, so it never reports an error, and neither does null.
        if (numberOfRingAtoms != null) {
            if (numberOfRingAtoms.min() > 0) {
                return !HomologyUtil.isCyclicHomology(aliasString);
            } else if (numberOfRingAtoms.max() == 0) {
                return HomologyUtil.isCyclicHomology(aliasString);
            }

        }
        return false;
    }

    /** Checks if the homology property for an atom is correctly set. */
    public static boolean hasNonApplicableProperties(HomologyProperties homologyProperties, MolAtom hgAtom) {
        return hasNonApplicableProperties(homologyProperties, hgAtom.getAliasstr());
    }

    /** Checks if the homology property for an atom is correctly set. */
    public static boolean hasNonApplicableProperties(HomologyProperties homologyProperties, String aliasString) {
        // Each set property must be applicable to the alias. The first one that is not makes the
        // property set invalid.
        if (homologyProperties.getBranching() != null && !HomologyPropertyTypes.Branching.isApplicableOnAtomWithAliasString(aliasString)) {
            return true;
        }
        if (homologyProperties.getFuseness() != null && !HomologyPropertyTypes.RingType.isApplicableOnAtomWithAliasString(aliasString)) {
            return true;
        }
        if (homologyProperties.getSaturation() != null && !HomologyPropertyTypes.Saturation.isApplicableOnAtomWithAliasString(aliasString)) {
            return true;
        }
        IntRange ringRange = homologyProperties.getNumberOfRingAtoms();
        if (hasRingnumberError(ringRange, aliasString)) {
            return true;
        }
        // Ring count follows the same cyclic rule as ring-atom count.
        ringRange = homologyProperties.getNumberOfRings();
        if (hasRingnumberError(ringRange, aliasString)) {
            return true;
        }
        return false;
    }

}
