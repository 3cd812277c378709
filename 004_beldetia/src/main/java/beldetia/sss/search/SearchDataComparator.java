/*
 * Answers whether a query atom or bond is compatible with a target atom or bond, reading
 * precomputed properties from two read-only search data objects and from the search options given
 * at construction. In each atom check a query value of -1 means the query sets no constraint, so
 * the check passes; only properties the query actually specifies narrow the match. Bond comparison
 * switches between exact matching, refined by SMARTS bond trees when present, and a looser
 * topology check. preCheck can reject a query/target pair up front when atom counts, bond counts
 * or stereo flags already rule out a hit.
 */
package beldetia.sss.search;

import beldetia.marvin.modules.smarts.SimpleNode;
import beldetia.sss.SearchTypeUtils;
import beldetia.sss.search.model.DirectedEdge;
import beldetia.sss.search.model.QueryProperties;
import beldetia.sss.search.model.ReadOnlySearchData;
import beldetia.struc.Molecule;

import java.util.logging.Logger;

/**
 * Keeps no mutable state: every method reads only the three fields set in the constructor, so one
 * instance is tied to one query/target pair and one set of options.
 */
public class SearchDataComparator {
    
    /**
     * The logger name carries a ".general" suffix, so logging configuration must target that full
     * name for the FINE messages from preCheck to appear.
     */
    private static final Logger LOGGER = Logger.getLogger(SearchDataComparator.class.getName() + ".general");

    private final ReadOnlySearchData querySearchData;
    private final ReadOnlySearchData targetSearchData;
    private final MolSearchOptions searchOptions;

    public SearchDataComparator(final ReadOnlySearchData querySearchData, final ReadOnlySearchData targetSearchData, final MolSearchOptions searchOptions) {
        this.querySearchData = querySearchData;
        this.targetSearchData = targetSearchData;
        this.searchOptions = searchOptions;

    }

    /**
     * If the target's implicit hydrogen count cannot be determined, the check passes. Otherwise
     * the relation '=' needs equal counts and '>' needs a target count at least the query count;
     * for example, query 2 with '>' accepts target 2 or 3 but rejects 1. A query count other than
     * -1 with any other relation character fails.
     */
    boolean isHydrogenOK(final int queryAtom, final int targetAtom) {
        QueryProperties queryProperties = querySearchData.getQueryProperties();
        QueryProperties targetProperties = targetSearchData.getQueryProperties();

        if (! StructureSearchUtils.isImplicitHCountDeterminable(targetAtom, targetProperties)) {
            return true;
        }
        return queryProperties.getHydrogenCount(queryAtom) == -1
                || (queryProperties.getHydrogenGreaterRelation(queryAtom) == '=' && targetProperties.getHydrogenCount(targetAtom) == queryProperties.getHydrogenCount(queryAtom))
                || (queryProperties.getHydrogenGreaterRelation(queryAtom) == '>' && targetProperties.getHydrogenCount(targetAtom) >= queryProperties.getHydrogenCount(queryAtom));
    }

    /**
     * Counts are compared only when both atoms have a determinable implicit hydrogen count. The
     * check also passes when the query properties hold no connection counts at all; otherwise it
     * needs exact equality.
     */
    boolean isConnectionOK(final int queryAtom, final int targetAtom) {
        QueryProperties queryProperties = querySearchData.getQueryProperties();
        QueryProperties targetProperties = targetSearchData.getQueryProperties();

        if (StructureSearchUtils.isImplicitHCountDeterminable(targetAtom, targetProperties) && StructureSearchUtils.isImplicitHCountDeterminable(queryAtom, queryProperties)) {
            return !queryProperties.containsConnectionCount()
                    || queryProperties.getConnectionCount(queryAtom) == -1
                    || queryProperties.getConnectionCount(queryAtom) == targetProperties.getConnectionCount(targetAtom);
        } else {
            return true;
        }
    }

    /**
     * A ring bond count marked as drawn must match exactly. Otherwise both sides are capped at 4,
     * so query 4 accepts target 5 or 6, while query 2 still requires target 2.
     */
    boolean isRingBondCountOk(final int queryAtom, final int targetAtom) {
        QueryProperties queryProperties = querySearchData.getQueryProperties();
        int qRbc = StructureSearchUtils.getRingBondCount(queryProperties, queryAtom);

        if (qRbc == -1) {
            return true;
        }

        int tRbc = targetSearchData.getQueryProperties().getRingBondCount(targetAtom);

        if (queryProperties.hasRingBondCountAsDrawn(queryAtom)) {
            return qRbc == tRbc;
        } else {
            int actRbQ = Math.min(qRbc, 4);
            int actRbT = Math.min(tRbc, 4);
            return actRbQ == actRbT;
        }
    }

    /**
     * A query ring count of -1 accepts any target; any other value must equal the target's ring
     * count.
     */
    boolean isRingCountOk(final int queryAtom, final int targetAtom) {
        int queryRingCount = StructureSearchUtils.getRingCountInfo(querySearchData.getQueryProperties(), queryAtom);
        return queryRingCount == -1 || queryRingCount == targetSearchData.getQueryProperties().getRingCount(targetAtom);
    }

    /**
     * The smallest ring size follows the same rule: -1 on the query accepts anything, and any
     * other value needs equality.
     */
    boolean isSmallestRingSizeOk(final int queryAtom, final int targetAtom) {
        int querySmallestRingSize = querySearchData.getQueryProperties().getSmallestRingSize(queryAtom);

        return querySmallestRingSize == -1 || querySmallestRingSize == targetSearchData.getQueryProperties().getSmallestRingSize(targetAtom);
    }

    /**
     * Returns whether aromatic features match on two atoms.
     * When <code>MolSearchOptions.isExactQueryAtomMatching</code> turned on, it also needs to compare sssrClassification.
     */
    boolean compareAromaticity(int queryAtom, int targetAtom) {
        // When either side has no aromatic data its value stays 0, and a query value of 0 then
        // accepts any target.
        int aroQ = 0;
        if (querySearchData.hasAromatic()) {
            aroQ = querySearchData.getAromatic(queryAtom);
        }

        int aroT = 0;

        if (targetSearchData.hasAromatic()) {
            aroT = targetSearchData.getAromatic(targetAtom);
        }

        // In exact query atom matching, every bit from position 5 upward must agree before the
        // masked comparison below is reached.
        if (searchOptions.isExactQueryAtomMatching()) {
            //comparing the sssrClassifications

            int aroQQ = aroQ >> 5;
            int aroQT = aroT >> 5;

            if (aroQQ != aroQT) {
                return false;
            }
        }
        aroQ &= ~0x60; // filtering out the sssrClassification bits
        aroT &= ~0x60; // filtering out the sssrClassification bits

        // After masking, a query value of 0 or a target value of 3 accepts the pair; otherwise the
        // values must be equal, so query 1 against target 2 fails.
        return aroQ == 0 || aroT == 3 || aroQ == aroT;
    }

    /**
     * Returns whether two atoms match on the basis of valence.
     */
    boolean compareValence(final int queryAtom, final int targetAtom, final boolean checkValenceOfAtomInStructure) {
        final QueryProperties queryProperties = querySearchData.getQueryProperties();
        final QueryProperties targetProperties = targetSearchData.getQueryProperties();
        int valQMin, valQMax, valTMin, valTMax;

        boolean exactQueryAtomMatching = searchOptions.isExactQueryAtomMatching();

        // Valence plays no part unless exact query atom matching or valence matching is switched
        // on.
        if (!exactQueryAtomMatching && !searchOptions.isValenceMatching()) {
            return true;
        }

        valQMin = StructureSearchUtils.getValenceMin(queryProperties, queryAtom);
        // Outside exact matching, a minimum of -1 means the query atom sets no valence bound, so
        // the pair is accepted without reading the target.
        if (!exactQueryAtomMatching && valQMin == -1) {
            return true;
        }

        valQMax = StructureSearchUtils.getValenceMax(queryProperties, queryAtom);
        valTMin = StructureSearchUtils.getValenceMin(targetProperties, targetAtom);
        valTMax = StructureSearchUtils.getValenceMax(targetProperties, targetAtom);

        // Tests whether the intervals [valQMin, valQMax] and [valTMin, valTMax] overlap; for
        // example, query 3–4 and target 4–5 overlap on 4 and pass, while query 2–3 and target 4–5
        // do not.
        if (valQMin <= valTMax && valTMin <= valQMax) {
            return true;
        } else if (!checkValenceOfAtomInStructure) {
            return false;
        } else {
            // Each bound still at -1 from the properties is replaced by the value the search data
            // holds for the atom, and then the overlap test runs again.
            if (valQMin == -1) {
                valQMin = querySearchData.getValenceMin(queryAtom);
            }

            if (valQMax == -1) {
                valQMax = querySearchData.getValenceMax(queryAtom);
            }

            if (valTMin == -1) {
                valTMin = targetSearchData.getValenceMin(targetAtom);
            }

            if (valTMax == -1) {
                valTMax = targetSearchData.getValenceMax(targetAtom);
            }

            return valQMin <= valTMax && valTMin <= valQMax;
        }
    }

    /**
     * Returns whether two bonds match, either exactly or on the basis of topology.
     */
    boolean compareBonds(final DirectedEdge queryBond, final DirectedEdge targetBond) throws SearchException {
        // Either array may be null; both are indexed by edge index, and a null entry means that
        // bond has no SMARTS tree.
        SimpleNode[] qSmartsTrees = querySearchData.getSmartsBondTrees();
        SimpleNode[] tSmartsTrees = targetSearchData.getSmartsBondTrees();

        if (searchOptions.isExactBondMatching()) {
            // The directed edges must first pass exactMatch. A query bond without a SMARTS tree
            // then matches, while a query bond with a tree needs a target tree and defers to the
            // tree comparison.
            if (!queryBond.exactMatch(targetBond)) {
                return false;
            }

            if (qSmartsTrees != null && qSmartsTrees[queryBond.getEdgeIndex()] != null) {
                if (tSmartsTrees != null && tSmartsTrees[targetBond.getEdgeIndex()] != null) {
                    return SimpleNode.compareSMARTSBondTrees(qSmartsTrees[queryBond.getEdgeIndex()],
                            tSmartsTrees[targetBond.getEdgeIndex()]);
                } else {
                    return false;
                }
            }
        } else {
            // Topology mode: query topology 0 accepts any bond, and the values 1024 and 2048 each
            // require the same value on the target bond. Any other non-zero value also accepts the
            // bond.
            int queryTopology = querySearchData.getQueryProperties().getBondTopology(queryBond.getEdgeIndex());

            if (queryTopology != 0) {
                int targetbondTopology = targetSearchData.getQueryProperties().getBondTopology(targetBond.getEdgeIndex());

                if (((queryTopology == 1024) && (targetbondTopology != 1024))
                        || ((queryTopology == 2048) && (targetbondTopology != 2048))) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Returns <code>true</code> if pre-check was successful and the search can be performed.
     */
    boolean preCheck(boolean isMarkush, Molecule query) {
        // The checks below run only when both sides are in special-hydrogens-only mode with no
        // special hydrogens to handle, or when both are in all-hydrogen mode. Every other
        // combination passes unchecked.
        if ((querySearchData.getInitMode() == HydrogenInitMode.INITMODE_SPECIAL_HYDROGENS_ONLY
                && !querySearchData.hasSpecialHToHandle()
                && targetSearchData.getInitMode() == HydrogenInitMode.INITMODE_SPECIAL_HYDROGENS_ONLY
                && !targetSearchData.hasSpecialHToHandle())
                || (querySearchData.getInitMode() == HydrogenInitMode.INITMODE_ALL
                && targetSearchData.getInitMode() == HydrogenInitMode.INITMODE_ALL)) {
            boolean isFullOrDuplicateSearch = SearchTypeUtils.INSTANCE.isFullOrDuplicateSearch(searchOptions.getSearchType());

            // For a full or duplicate, non-Markush search in special-hydrogens-only mode, atom and
            // edge counts must be equal. A null or "cxsmarts" format is treated as "smarts", and
            // SMARTS queries skip this size test.
            if (isFullOrDuplicateSearch && !isMarkush) {
                if (HydrogenInitMode.INITMODE_SPECIAL_HYDROGENS_ONLY == querySearchData.getInitMode()
                        && HydrogenInitMode.INITMODE_SPECIAL_HYDROGENS_ONLY == targetSearchData.getInitMode()) {
                    String inputFormat = query.getInputFormat();
                    if (inputFormat == null || inputFormat.equals("cxsmarts")) {
                        inputFormat = "smarts";
                    }
                    if (!inputFormat.equals("smarts") &&
                            (targetSearchData.getAtomCount() != querySearchData.getAtomCount() ||
                                    targetSearchData.getEdgeCount() != querySearchData.getEdgeCount())) {
                        LOGGER.fine("atom or bond length mismatch");
                        return false;
                    }
                }
            }

            // A query with specific atom stereo is rejected against a target without it, unless
            // the stereo model is 1 or the target has multivalent atoms.
            if (querySearchData.hasSpecificAtomStereo()
                    && !targetSearchData.hasSpecificAtomStereo()
                    && searchOptions.getStereoModel() != 1 && !targetSearchData.hasMultiValent()) {

                LOGGER.fine("hasSpecificAtomStereo mismatch");
                return false;
            }

            if (querySearchData.hasChiralityAndParityInitialized()
                    && targetSearchData.hasChiralityAndParityInitialized()
                    && searchOptions.getStereoModel() != 1
                    && searchOptions.getStereoSearchType() == 2
                    && !targetSearchData.hasMultiValent()) {

                if (querySearchData.hasAtomStereo() && !targetSearchData.hasAtomStereo()) {
                    LOGGER.fine("hasAtomStereo mismatch - chirality");
                    return false;
                }

                // A substructure search only rejects a query with atom stereo against a target
                // without it. A full or duplicate search also rejects the reverse case, for
                // example a query without stereo against a target with stereo.
                if (isFullOrDuplicateSearch && (querySearchData.hasAtomStereo() != targetSearchData.hasAtomStereo())) {
                    LOGGER.fine("hasAtomStereo mismatch - full or duplicate search");
                    return false;
                }
            }
        }
        return true;
    }

}
