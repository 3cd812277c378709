/*
 * Decides whether an R-group query molecule can be expanded into a bounded number of molecules or
 * must be handled as a complex query, and rejects combinations the complex path cannot handle.
 * isComplexQuery ties the steps together. isEnumerable rules out rest-H, dependencies and optional
 * occurrence, ExpansionCounter counts expansions, and getRgSearchComplexUnsupportedFeature names
 * the first unsupported feature. The optional-occurrence check walks every part with
 * RgMolPartIterator, counting atoms of atomic number 134 per R-group index and comparing the
 * counts with each RGroupLogic.
 */
package com.beldetia.search.util.rgmol;

import beldetia.enumeration.ExpansionCounter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolAtomUtil;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import com.beldetia.search.util.MolBreadthFirstSearch;

import java.util.HashSet;
import java.util.Set;

public class RgMolChecker {

    /**
     * An expansion count up to and including this value keeps an enumerable query simple. At 100,
     * isComplexQuery returns false; at 101, it returns true or throws.
     */
    public static final int MAX_COMBINATIONS_FOR_SIMPLE_CASE = 100;


    private RgMolChecker() {
    }


    /**
     * Finds out if the specified query molecule represents a complex substructure query. Complex
     * substructure queries enforce enumeration of the molecule into separate molecules for
     * matching.<p>
     *
     * This method throws an IllegalArgumentException if the query molecule represents a
     * complex query containing features that are not supported for complex queries.
     *
     * @param queryMol the query molecule to check
     * @return true if complete enumeration is required
     */
    public static boolean isComplexQuery(Molecule queryMol) {
        // Molecules that are not RgMolecule are never complex.
        if (!(queryMol instanceof RgMolecule)) {
            return false;
        }
        RgMolecule rgMol = (RgMolecule) queryMol;
        // Both results are computed up front. The unsupported feature is looked up a second time
        // only when an exception message needs it.
        boolean isEnumerable = isEnumerable(rgMol);
        boolean complexSupported = isRgSearchComplexSupported(rgMol);
        if (isEnumerable) {
            ExpansionCounter expansionCounter = new ExpansionCounter();
            // Homology enumeration is off for the count. Any failure while counting is rethrown as
            // IllegalArgumentException with the cause attached.
            expansionCounter.setEnumerateHomology(false);
            expansionCounter.setMolecule(queryMol);
            long enumCount;
            try {
                enumCount = expansionCounter.countExpansions();
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
            if (enumCount <= MAX_COMBINATIONS_FOR_SIMPLE_CASE) {
                return false;
            }
            if (complexSupported) {
                return true;
            }
            String unsupportedFeature = getRgSearchComplexUnsupportedFeature(rgMol);
            throw new IllegalArgumentException(
                    String.format("%s are not supported if the enumeration count exceeds %d.", unsupportedFeature,
                            MAX_COMBINATIONS_FOR_SIMPLE_CASE));
        }
        // A query that is not enumerable is complex whatever its size, so any unsupported feature
        // here is an error.
        if (complexSupported) {
            return true;
        }
        String unsupportedFeature = getRgSearchComplexUnsupportedFeature(rgMol);
        throw new IllegalArgumentException(
                String.format("Complex R-group logic and %s are not supported together.", unsupportedFeature));
    }


    /**
     * Returns true for molecules that are not RgMolecule. For an RgMolecule, returns false as soon
     * as any R-group has rest-H set or a dependency above zero; otherwise returns true only if no
     * R-group has optional occurrence.
     */
    public static boolean isEnumerable(Molecule queryMol) {
        if (!(queryMol instanceof RgMolecule)) {
            return true;
        }
        RgMolecule rgMol = (RgMolecule) queryMol;
        RGroupLogic[] rGroupLogicArray = RGroupLogic.getAll(rgMol);
        if (!checkRestHAndDependency(rgMol, rGroupLogicArray)) {
            return false;
        }
        return getRGroupsWithOptionalOccurrence(rgMol).isEmpty();
    }


    /**
     * Returns R-group indexes, not IDs. An index is added if its R-group fails
     * areAllOccurrencesRequired in any single part. Repeatable R-groups are collected once, by ID,
     * and compared with RGroupLogic.rgroupId.
     */
    public static Set<Integer> getRGroupsWithOptionalOccurrence(RgMolecule rgMol) {
        Set<Integer> rgIndexes = new HashSet<>();
        RGroupLogic[] rGroupLogicArray = RGroupLogic.getAll(rgMol);
        Set<Integer> repeatableRgIds = collectRepeatableRGroups(rgMol);
        RgMolPartIterator partIterator = new RgMolPartIterator(rgMol);
        while (partIterator.hasNext()) {
            RgMolPart part = partIterator.next();
            int[] actualOccurrence = getRAtomOccurrences(rgMol, part.getMol());
            for (int rgIndex = 0; rgIndex < rGroupLogicArray.length; rgIndex++) {
                if (!areAllOccurrencesRequired(rGroupLogicArray[rgIndex], actualOccurrence[rgIndex], repeatableRgIds)) {
                    rgIndexes.add(rgIndex);
                }
            }
        }
        return rgIndexes;
    }


    private static boolean checkRestHAndDependency(RgMolecule queryMol, RGroupLogic[] rGroupLogicArray) {
        for (RGroupLogic rGroupLogic : rGroupLogicArray) {
            if (rGroupLogic.restH) {
                return false;
            }
            if (rGroupLogic.dependency > 0) {
                return false;
            }
        }
        return true;
    }


    /**
     * Gathers, across all parts, the getRgroup IDs of atoms with atomic number 134 that a
     * link-node search reaches or that sit in a repeating-unit S-group.
     */
    static Set<Integer> collectRepeatableRGroups(RgMolecule queryMol) {
        Set<Integer> set = new HashSet<>();
        RgMolPartIterator partIterator = new RgMolPartIterator(queryMol);
        while (partIterator.hasNext()) {
            RgMolPart part = partIterator.next();
            collectRGroupsInLinkNode(part.getMol(), set);
            collectRGroupsInRepUnit(part.getMol(), set);
        }
        return set;
    }


    /**
     * Takes every atom of atomic number 134 in any RepeatingUnitSgroup of the part.
     */
    private static void collectRGroupsInRepUnit(Molecule part, Set<Integer> set) {
        for (Sgroup sg : part.getSgroupArray()) {
            if (sg instanceof RepeatingUnitSgroup) {
                for (MolAtom atom : sg.getAtomArray()) {
                    if (atom.getAtno() == 134) {
                        set.add(atom.getRgroup());
                    }
                }
            }
        }
    }


    /**
     * Runs a breadth-first search from each link node, excluding the two ligands picked by its
     * outer-atom indexes. Every reached atom of atomic number 134 contributes its R-group ID.
     */
    private static void collectRGroupsInLinkNode(Molecule part, Set<Integer> set) {
        boolean hasLinkNode = false;
        for (MolAtom atom : part.atoms()) {
            if (atom.isLinkNode()) {
                hasLinkNode = true;
                MolBreadthFirstSearch bfs = new MolBreadthFirstSearch(part);
                bfs.exclude(atom.getLigand(atom.getLinkNodeOuterAtom(0)));
                bfs.exclude(atom.getLigand(atom.getLinkNodeOuterAtom(1)));
                bfs.run(atom);
                for (MolAtom otherAtom : part.atoms()) {
                    if (bfs.isReached(otherAtom)) {
                        if (otherAtom.getAtno() == 134) {
                            set.add(otherAtom.getRgroup());
                        }
                    }
                }
            }
        }
        if (hasLinkNode && MolAtomUtil.hasAtomWithType(part, 137)) {
            // A link node together with an atom of type 137 makes every R-group of the part repeatable.
            for (MolAtom atom : part.atoms()) {
                if (atom.getAtno() == 134) {
                    set.add(atom.getRgroup());
                }
            }
        }
    }


    /**
     * Returns the number of R-group atoms per R-group index in the given molecule part.
     */
    static int[] getRAtomOccurrences(RgMolecule queryMol, Molecule part) {
        // Counts are indexed by R-group index. Atoms whose ID findRgroupIndex does not know (-1)
        // are skipped. For example, two atoms whose ID is at index 1 give 2 in slot 1.
        int[] actualOccurrence = new int[queryMol.getRgroupCount()];
        for (MolAtom atom : part.atoms()) {
            if (atom.getAtno() == 134) {
                int rgroupIndex = queryMol.findRgroupIndex(atom.getRgroup());
                if (rgroupIndex != -1) {
                    actualOccurrence[rgroupIndex]++;
                }
            }
        }
        return actualOccurrence;
    }


    /**
     * Returns true for zero atoms, an empty occurrence string, or an occurrence that only the full
     * count satisfies. Returns false for a repeatable R-group, or when testInterval accepts 0
     * through actualOccurrence - 1. Throws when the occurrence rejects the actual count.
     */
    static boolean areAllOccurrencesRequired(RGroupLogic rGroupLogic, int actualOccurrence,
            Set<Integer> repeatableRgIds) {
        if (actualOccurrence == 0) {
            return true;
        }
        boolean unspecOccurrence = "".equals(rGroupLogic.occurrence);
        if (unspecOccurrence) {
            return true;
        }
        // Repeatable R-groups are optional whatever their range, and this is checked before the
        // range is parsed.
        if (repeatableRgIds.contains(rGroupLogic.rgroupId)) {
            return false;
        }
        OccurrenceParser parser = new OccurrenceParser(rGroupLogic.occurrence);
        // With 3 atoms, the interval tested is 0 to 2.
        if (parser.testInterval(0, actualOccurrence - 1)) {
            return false;
        }
        // Reached only when the smaller counts are not accepted; the actual count itself must then
        // pass.
        if (!parser.test(actualOccurrence)) {
            throw new IllegalArgumentException(
                    "R-group occurrence count cannot be satisfied for R" + rGroupLogic.rgroupId + ".");
        }
        return true;
    }


    private static boolean isRgSearchComplexSupported(RgMolecule queryMol) {
        return getRgSearchComplexUnsupportedFeature(queryMol) == null;
    }


    /**
     * Returns a message fragment for the first unsupported feature found, or null. R-group bridges
     * are checked on the whole molecule first. Then every part is checked for atoms of atomic
     * number 134 with more than two bonds, and non-root parts for stereo on bonds of atoms with
     * atomic number 138.
     */
    private static String getRgSearchComplexUnsupportedFeature(RgMolecule queryMol) {
        if (queryMol.getRgroupBridgeCount() > 0) {
            return "R-group bridges";
        }
        RgMolPartIterator it = new RgMolPartIterator(queryMol);
        while (it.hasNext()) {
            RgMolPart rgPart = it.next();
            if (hasMultiAttachRgroup(rgPart.getMol())) {
                return "R-groups with more than two attachments";
            }
            if (!rgPart.isRoot()) {
                if (hasStereoOnAttachmentBond(rgPart.getMol())) {
                    return "Stereo bonds connected to attachment points";
                }
            }
        }
        return null;
    }


    private static boolean hasStereoOnAttachmentBond(Molecule rgroupMember) {
        for (MolAtom atom : rgroupMember.atoms()) {
            if (atom.getAtno() == 138) {
                for (MolBond bond : atom.getBondArray()) {
                    // Stereo is read relative to the atom of atomic number 138, and a nonzero
                    // value on any of its bonds counts.
                    if (bond.getStereo1(atom) != 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


    private static boolean hasMultiAttachRgroup(Molecule mol) {
        for (MolAtom atom : mol.atoms()) {
            // More than two bonds on an atom of atomic number 134 is what gets reported as more
            // than two attachments.
            if (atom.getAtno() == 134 && atom.getBondCount() > 2) {
                return true;
            }
        }
        return false;
    }
}
