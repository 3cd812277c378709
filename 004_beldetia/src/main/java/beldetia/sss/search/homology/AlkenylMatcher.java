package beldetia.sss.search.homology;

import beldetia.common.util.IntVector;
import beldetia.enumeration.homology.HomologyGroup;
import beldetia.sss.search.HomologySGSearch;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class implements a matcher that is designed to match Markush homology group atoms of type Alkenyl.
 *
 *
 */
class AlkenylMatcher extends HomologyMatcher {

    /**
     * Stores the first bond atom that was enumerated during expansion of critical parts.
     * The number is the Molecule atom index.
     */
    protected IntVector critBondA1 = null;

    /**
     * Stores the last bond atom that was enumerated during expansion of critical parts.
     * The number is the Molecule atom index.
     */
    protected IntVector critBondA2 = null;

    /**
     * Contains the size of the toProcess buffer at the atom in which
     * the expander stopped at when it encountered a critical atom.
     */
    protected int lastToProcLen = 0;

    /**
     * The logger of this class.
     */
    private static Logger logger = Logger.getLogger(AlkenylMatcher.class.getName());

    /**
     * Initializing constructor.
     *
     * @param hgidx        the index of the compared homology group in the Markush
     * @param structureSearch  the query structure that shall be provided with all homology groups maped onto
     * @param isquery      indicates if the super structure is a query or target
     */
    AlkenylMatcher(int hgidx, HomologySGSearch structureSearch, boolean isquery) {
        // Flags read by the HomologyMatcher template; the alkyl and carbon tree matchers set the
        // same values, and the alkynyl matcher inherits them.
        super(hgidx, structureSearch, isquery);
        lazyInit = true;
        multiOptional = false;
        neighbouringCritical = false;
        ligandOnOptional = true;
        homologyType = HomologyGroup.ALKENYL.ordinal();
    }

    /**
     * Prefilter on atom. Containing aromatic bonds means rejection (aromatic atoms are also rejected in the template method)
     * Ring atoms are rejected too.
     *
     * @param atomnum the atomic number of the current atom to check.
     * @param atomIdx the atom index to check.
     * @return true if the atom may be matched with the Markush atom.
     */
    @Override
    public boolean isInitialAtom(int atomnum, int atomIdx) {
        if (!isAcceptedCarbonicAtomType(atomnum)) {
            return false;
        }
        // Ring atoms cannot belong to an open-chain alkenyl group, so a single ring bond rejects
        // the atom.
        if (homologySGSearch.countRingBonds(atomIdx, isQuery, getHomologySgSearchData()) > 0) {
            return false;
        }
        if (hasAromaticBond(atomIdx, false)) {
            return false;
        }
        if (!checkHMatching(atomIdx, false)) {
            return false;
        }
        if (hasIncompatibleDoubleOrTripleBond(atomIdx)) {
            return false;
        }
        return super.isInitialAtom(atomnum, atomIdx);
    }

    /**
     *
     * @param atomIdx the atom index to check.
     * @return the validity of containing double or triple bond.
     */
    protected boolean hasIncompatibleDoubleOrTripleBond(int atomIdx) {
        // target can have any bond orders.
        // Query can have triple bond only when the Markush atom as well.
        if (isQuery) {
            // The atom is read on the target side (!isQuery) and the homology atom on the query
            // side; a triple bond is tolerated only if the Markush atom has one as well.
            if (hasTripleBond(atomIdx, !isQuery) && !hasTripleBond(hgIndex, isQuery)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Expands a critical part and restricts matching to the path leading to the only attainable essential bond.
     * @param critAtPos the position in the criticalParts two dimensional array to be expanded
     */
    @Override
    protected void expandCritical(int critAtPos) {
        // Starts at the largest value so the first essential bond met during this expansion always
        // passes the "queue shorter than last record" test.
        lastToProcLen = Integer.MAX_VALUE;

        // Fresh vectors for each critical part; checkEssentialBond fills them in pairs with the
        // two ends of each recorded bond.
        critBondA1 = new IntVector();
        critBondA2 = new IntVector();

        super.expandCritical(critAtPos);
        logger.finer("Expanding critical for alkenyl.");
        if (completeHG && !isMatchingOnSameHg(criticalParts[critAtPos][0])) {
            int[] compath;
            // The number of recorded bonds decides. None means no double bond is reachable, so the
            // start atom is cleared. Exactly one means every atom on the path to it is pinned to
            // this group. Two or more leave the choice open.
            switch (critBondA1.size()) {
            case 0:
                logger.fine("No attainable double bond -> reject.");
                clearHGMap(criticalParts[0][0]);
                break;
            case 1: // One path -> allow only this path
                compath = getPathToCrit(0, critBondA2.lastElement());
                if (logger.isLoggable(Level.FINE)) {
                    logger.finest("Clearing path to double bond: " + Arrays.toString(compath));
                }
                // Every path entry except the last is pinned to the group.
                for (int i = 0; i < compath.length - 1; i++) {
                    allowOnlyHGMap(compath[i]);
                }
                // Emptied so that later clearHGMap calls no longer re-check a bond already
                // committed to.
                critBondA1.clear();
                critBondA2.clear();
                break;
            default:
                break;
            }

        }

    }


    /**
     * Bonds of type 1 and 6 are always expanded; any other bond is expanded only if
     * {@link #checkEssentialBond(int, int, int)} accepts it.
     *
     * @param parent   the parent atom. A negative sign means the atom was already processed.
     * @param currAtom the child atom.
     * @return true if the bond can be expanded
     */
    @Override
    protected boolean isExpansionBond(int parent, int currAtom) {
        // A shrinking queue or an already processed parent starts a new branch. The record length
        // is reset so that branch can store its own first essential bond.
        if (toProcessExp.size() < lastToProcLen || parent < 0) {
            lastToProcLen = Integer.MAX_VALUE;
        }
        // Processed parents arrive as -(index + 1); for example, -1 decodes to atom 0 and -5 to
        // atom 4.
        parent = (parent < 0) ? (-parent - 1) : parent;
        int bondType = getBondType(parent, currAtom);
        // Types 1 and 6 are always followed. Every other type goes through checkEssentialBond,
        // which the alkynyl matcher overrides.
        if (bondType == 1 || bondType == 6) {
            return true;
        }
        return checkEssentialBond(parent, currAtom, bondType);
    }

    /**
     * Whether the bond is essential
     * @param parent the parent atom
     * @param currAtom the child atom
     * @param bondType the type of the bond
     * @return True if the bond is essential
     */
    protected boolean checkEssentialBond(int parent, int currAtom, int bondType) {
        // A bond is recorded only when the queue is shorter than at the previous record, so equal
        // or deeper queue sizes do not add a second entry.
        if (bondType == 2 || bondType == 5 || bondType == 7) {
            // store the last double bond atom
            if (completeHG && toProcessExp.size() < lastToProcLen) {
                lastToProcLen = toProcessExp.size();
                critBondA1.add(parent);
                critBondA2.add(currAtom);
            }
            return true;
        }
        return false;
    }

    /**
     * Clears an atom, so that it cannot match the Markush.
     * @param atom the atom to clear
     */
    @Override
    protected void clearHGMap(int atom) {
        super.clearHGMap(atom);
        // Clearing the start atom of the first critical part drops every recorded bond.
        if (atomsAdded > 0 && atom == criticalParts[0][0]) {
            critBondA1.clear();
            critBondA2.clear();
        }
        if (critBondA1 != null &&
            critBondA1.size() > 0) {
            // If a recorded bond loses an end, the remaining fully mappable bonds are counted.
            // With none left, the group can no longer hold the bond, so its start atom is
            // prohibited.
            if (critBondA1.contains(atom) || critBondA2.contains(atom)) { // an atom is removed from the bond
                int num = 0;
                for (int i = 0; i < critBondA1.size(); i++) {
                    if (isHgMappable(critBondA1.get(i)) && isHgMappable(critBondA2.get(i))) {
                        num++;
                    }
                }
                if (num == 0 && isHgMappable(criticalParts[0][0])) {
                    prohibitMatching(criticalParts[0][0]);
                }
            }
        }
    }

    @Override
    protected void clearStructures() {
        super.clearStructures();
        // Both vectors are emptied together so their indices stay paired.
        critBondA1.clear();
        critBondA2.clear();
    }

}
