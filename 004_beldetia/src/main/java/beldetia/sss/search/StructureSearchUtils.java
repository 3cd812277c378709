package beldetia.sss.search;

import beldetia.common.util.ArrayTools;
import beldetia.common.util.IntVector;
import beldetia.common.util.Pair;
import beldetia.core.ChemConst;
import beldetia.enumeration.ExpansionUtilHelper;
import beldetia.enumeration.homology.HomologyUtil;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.marvin.modules.smarts.SimpleNode;
import beldetia.marvin.util.MulticenterTransform;
import beldetia.sss.SearchTypeUtils;
import beldetia.sss.search.model.AtomInitResult;
import beldetia.sss.search.model.BondDataBuilder;
import beldetia.sss.search.model.DirectedEdge;
import beldetia.sss.search.model.QueryProperties;
import beldetia.sss.search.model.ReadOnlySearchData;
import beldetia.sss.search.model.SubstitutionCounts;
import beldetia.sss.search.model.WriteOnlySearchData;
import beldetia.sss.search.molstack.MolStack;
import beldetia.sss.search.options.HomologyTranslationOption;
import beldetia.sss.search.options.TautomerTransformationMode;
import beldetia.sss.search.options.semantics.SearchSemantics;
import beldetia.sss.search.tautomer.TautomerUtil;
import beldetia.struc.AtomProperty;
import beldetia.struc.BondType;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.util.EmptyArrays;

import com.google.common.base.Objects;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Set;

class StructureSearchUtils {

    /**
     * Returned by the QueryProperties getters below when a property is absent. Two absent values
     * therefore compare equal.
     */
    static final int MAGIC_NUMBER_FOR_NON_PRESENT_PROPERTY = -1;

    static final int CHIRAL_VALUE_FOR_IMPLICIT_H = Integer.MAX_VALUE;

    static final int CHIRAL_VALUE_FOR_LP = CHIRAL_VALUE_FOR_IMPLICIT_H - 1;

    static final int QUERY_AROMATICITY_SHIFT = 5;
    /**
     * Covers bits 5 and 6, where exact query aromaticity is duplicated by QUERY_AROMATICITY_SHIFT.
     */
    static final int QUERY_AROMATICITY_MASK = 96;


    static final int PSEUDO_IDX_AH = 0;
    static final int PSEUDO_IDX_G1 = 1;
    static final int PSEUDO_IDX_G17 = 17;
    static final int PSEUDO_IDX_QH = 19;
    static final int PSEUDO_IDX_M = 20;
    static final int PSEUDO_IDX_MH = 21;
    static final int PSEUDO_IDX_X = 22;
    static final int PSEUDO_IDX_XH = 23;

    static final Set<Integer> PSEUDO_INDICES_MATCHING_HYDROGEN =
        Sets.newHashSet(PSEUDO_IDX_AH, PSEUDO_IDX_G1, PSEUDO_IDX_MH, PSEUDO_IDX_QH, PSEUDO_IDX_XH);

    static final int UNLABELLED_STEREOCENTER_AND_GROUP_LABEL = -2;

    /**
     * Equal to Integer.MIN_VALUE.
     */
    static final int IMPLICIT_HYDROGEN_INTEGER_MIN_VALUE_FIND_BETTER_NAME = -2147483648;

    static final int NOT_MATCHING = -2;

    static final String DUPLICATE_CHECK_MARKER = "[DUP]";

    /**
     * Duplicate search (type 5) never hits an empty query. Search type 4 hits only when the target
     * has no atoms either. Any other type hits with an empty mapping.
     */
    static SearchHit getHitForEmpty(SearchOptions searchOptions, int searchDataAtomCount) {
        if (searchOptions.getSearchType() == 5) {
            return null;
        } else if (searchOptions.getSearchType() == 4) {
            if (searchDataAtomCount == 0) {
                return new SearchHit(EmptyArrays.INT);
            } else {
                return null;
            }
        } else {
            return new SearchHit(EmptyArrays.INT);
        }
    }

    /**
     * A target without query properties is treated as determinable.
     */
    static boolean isImplicitHCountDeterminable(int targetAtom, QueryProperties targetQueryProperties) {
        return (null == targetQueryProperties) || targetQueryProperties.isImplicitHCountDeterminable(targetAtom);
    }

    /**
     * @param searchData the query search data
     * @param i the index of the atom of interest
     * @return gives back the enhanced stereoconfiguration information for the atom
     */
    static int getEnhancedLabel(ReadOnlySearchData searchData, int i) {
        int enhancedLabel;
        if (searchData.hasAtomStereo()) {
            enhancedLabel = searchData.getStereoGroupType(i);
        } else {
            enhancedLabel = 0;
        }
        // An atom without a stereo group type but with atom stereo 32 is given label 1.
        if (enhancedLabel == 0 && 32 == searchData.getAtomStereo(i)) {
            enhancedLabel = 1;
        }
        return enhancedLabel;
    }

    /**
     * @param qtype original query tetra-parity
     * @param stype original target parity
     * @param optIsExactStereoMatching whether exact stereo matchig is needed
     * @return true if the query and target tetrahedral parity types match, false otherwise
     */
    static boolean areMatchingCTITypes(int qtype, int stype, boolean optIsExactStereoMatching) {
        /* no tetrahedral parity defined => unspecified */
        if (qtype == 0 || qtype == 192) {
            qtype = 448;
        }

        if (stype == 0 || stype == 192) {
            stype = 448;
        }

        // Exact matching compares the normalised values directly, so 0, 192 and 448 are all equal
        // to each other.
        if (optIsExactStereoMatching) {
            return qtype == stype;
        } else {
            /* missing parity => neither: matches with everything */
            if (stype == -1) {
                return true;
            }

            /* query is "either" parity: matches with everything */
            if ((qtype & 0xc0) == 192) {
                return true;
            }

            // A target counts as unspecified if it has the 0x100 bit set or both 0xc0 bits set.
            // Only the 0xc0 bits are compared when both sides are specified.
            boolean sUnspec = ((stype & 0x100) > 0 || (stype & 0xc0) == 192);

            if ((qtype & 0x100) > 0 && sUnspec) {
                /* query specified; target: couldn't get parity, or it's "either" */
                return true;
            } else if ((qtype & 0x100) == 0 && sUnspec) {
                /* unspecified query atoms do not differentiate, even if target
                 * provides unwanted parity information */
                return false;
            }
            /*
             * query and target specified: do parity labels match?
             */
            qtype &= 0xc0;
            stype &= 0xc0;
            return stype == qtype;
        }
    }

    static void print(String string, StringBuffer wholeSb) {
        // With no buffer the text goes to standard error.
        if (wholeSb == null) {
            System.err.print(string);
        } else {
            wholeSb.append(string);
        }
    }

    /**
     * @param orig the original 0-based index array
     * @return a 1-based index array
     */
    static int[] copyAsOneBased(int[] orig) {
        // The input array is cloned, so it is left unchanged. For example, {0, 2} gives {1, 3}.
        int[] idxOneBased = orig.clone();
        for (int i = 0; i < idxOneBased.length; i++) {
            idxOneBased[i]++;
        }
        return idxOneBased;
    }
    
    /**
     * Checks the compatibility of pseudo queryAtom and atom type.
     * 
     * @param pseudoIdx
     * @param atomType
     * @return true if atom type and pseudo queryAtom are compatible false otherwise.
     */
    static boolean areCompatiblePseudoAndSpecific(final int pseudoIdx, final int atomType) {
        if (atomType == 134) {
            return true;
        }

        if (atomType > 118) {
            return false;
        }

        switch (pseudoIdx) { 
            case -1: return false;//pseudoIdx map is not populated with the given alias 
            case PSEUDO_IDX_AH: return true;
            case PSEUDO_IDX_G17: return 17 == ChemConst.getColumn(atomType); //only halogens are compatible with pseudoAtom [G17]
            case PSEUDO_IDX_QH: return atomType != 6; //all but carbon is compatible with pseudoAtom [QH]
            case PSEUDO_IDX_MH: if (atomType == 1) return true; //hydrogen is also compatible with pseudoAtom [MH]
            case PSEUDO_IDX_M:
                if (PeriodicSystem.isMetal(atomType)) { //only metals are compatible with pseudoAtom [M] [Mh]
                    return true;
                } else {
                    return false;
                }
            case PSEUDO_IDX_XH: if (atomType == 1) return true; //hydrogen is also compatible with pseudoAtom [Xh]
            case PSEUDO_IDX_X:
                if (atomType == 85) return false; //halogens except astatine are compatible with pseudoAtom [X]
                return 17 == ChemConst.getColumn(atomType);
            default:
                // Group pseudo indices below QH match by periodic column. For example, index 14
                // accepts any element in column 14. G1 is handled here as well, since it has no
                // case of its own.
                if (pseudoIdx < PSEUDO_IDX_QH && pseudoIdx == ChemConst.getColumn(atomType)) { 
                    return true;//group atom: is it in group of the pseudoatom?
                } else {
                    return false;
                }
        }
    }

    static int getRingCountInfo(QueryProperties qprop, int atomIndex) {
        if (qprop.containsRingCount()) {
            return qprop.getRingCount(atomIndex);
        } else {
            return StructureSearchUtils.MAGIC_NUMBER_FOR_NON_PRESENT_PROPERTY;
        }
    }

    static int getRingSizeInfo(QueryProperties qprop, int atomIndex) {
        if (qprop.containsSmallestRingSize()) {
            return qprop.getSmallestRingSize(atomIndex);
        } else {
            return StructureSearchUtils.MAGIC_NUMBER_FOR_NON_PRESENT_PROPERTY;
        }
    }

    static int getHydrogenCount(QueryProperties qprop, int atomIndex) {
        if (qprop.containsHydrogenCount()) {
            return qprop.getHydrogenCount(atomIndex);
        } else {
            return StructureSearchUtils.MAGIC_NUMBER_FOR_NON_PRESENT_PROPERTY;
        }
    }

    /**
     * The default when hydrogen counts are absent is 61, not -1, so two absent values still
     * compare equal.
     */
    static int getGreaterRelation(QueryProperties qprop, int atomIndex) {
        if (qprop.containsHydrogenCount()) {
            return qprop.getHydrogenGreaterRelation(atomIndex);
        } else {
            return 61;
        }
    }

    static int getImplicitHydrogenCount(QueryProperties qprop, int atomIndex) {
        if (qprop.containsImplicitHydrogenCount()) {
            return qprop.getImplicitHydrogenCount(atomIndex);
        } else {
            return StructureSearchUtils.MAGIC_NUMBER_FOR_NON_PRESENT_PROPERTY;
        }
    }

    static int getRingBondCount(QueryProperties qprop, int atomIndex) {
        if (qprop.containsRingBondCount()) {
            return qprop.getRingBondCount(atomIndex);
        } else {
            return StructureSearchUtils.MAGIC_NUMBER_FOR_NON_PRESENT_PROPERTY;
        }
    }

    static int getValenceMin(QueryProperties qprop, int atomIndex) {
        if (qprop.containsValence()) {
            return qprop.getValenceMin(atomIndex);
        } else {
            return StructureSearchUtils.MAGIC_NUMBER_FOR_NON_PRESENT_PROPERTY;
        }
    }

    static int getValenceMax(QueryProperties qprop, int atomIndex) {
        if (qprop.containsValence()) {
            return qprop.getValenceMax(atomIndex);
        } else {
            return StructureSearchUtils.MAGIC_NUMBER_FOR_NON_PRESENT_PROPERTY;
        }
    }

    static int getConnectionCount(QueryProperties qprop, int atomIndex) {
        if (qprop.containsConnectionCount()) {
            return qprop.getConnectionCount(atomIndex);
        } else {
            return StructureSearchUtils.MAGIC_NUMBER_FOR_NON_PRESENT_PROPERTY;
        }
    }

    /**
     * When somethint is at [H]queryAtom then this is a special H to handle.
     * 
     * @param atom    query atom
     * @param options options to test the H against
     * @return true if the hydrogen is a special H to handle, false otherwise
     */
    static boolean isSpecialHToHandle(MolAtom atom, SearchOptions options) {
        // Because of short-circuit evaluation, getLigand(0) is reached only when the atom has
        // exactly one bond. An option value of 2 makes the matching property irrelevant.
        return ((atom.getBondCount() != 1)
                || ((atom.getMassno() != 0) && (options.getIsotopeMatching() != 2))
                || ((atom.getCharge() != 0) && (options.getChargeMatching() != 2))
                || ((atom.getRadicalValue() != AtomProperty.Radical.NO_RADICAL)
                        && options.getRadicalMatching() != 2)
                || (atom.getLigand(0).getAtno() == 1));
    }

    /**
     * Returns the value at the given index if the given array is not null.
     * 
     * @param values the values array
     * @param index  the index to look up
     * @return the value at the given index if the values array is not null, -1 otherwise
     */
    static int getValueIfNotNull(int[] values, int index) {
        // A null array gives MAGIC_NUMBER_FOR_NON_PRESENT_PROPERTY. A non-null array is indexed
        // without a range check.
        if (values == null) {
            return MAGIC_NUMBER_FOR_NON_PRESENT_PROPERTY;
        }
        return values[index];
    }

    /**
     * Searches for a lone pair neighbor of the given atom.
     *
     * @param mol  mol (the lp neighbor belongs to)
     * @param atom the atom whose neighbors are searched
     * @return the index of the neighbor belonging to mol if it exists, otherwise -1
     */
    static int findLPNeighbor(Molecule mol, MolAtom atom) {
        int bondCount = atom.getBondCount();
        for (int j = 0; j < bondCount; ++j) {
            MolAtom n = atom.getLigand(j);
            // Returns the first lone pair ligand as an index in mol. The result is -1 if mol does
            // not contain it.
            if (n.getAtno() == 130) {
                return mol.indexOf(n);
            }
        }
        return -1;
    }

    /**
     * Returns the chirality value of the neighbour atom, that is:
     * <ul>
     * <li>{@link #CHIRAL_VALUE_FOR_IMPLICIT_H} if neighbour is a plain H,</li>
     * <li>{@link #CHIRAL_VALUE_FOR_LP} if neighbour is a lone pair,</li>
     * <li>i, otherwise.</li>
     * </ul>
     *
     * @param neighbor      atno and isoavg
     * @param neighborIndex the atom index of the neighbor
     * @return the chirality value
     */
    static int getChiralValue(MolAtom neighbor, int neighborIndex) {
        // Both sentinels exceed every real atom index, so they sort last. A plain H
        // (Integer.MAX_VALUE) sorts after a lone pair (MAX_VALUE - 1).
        int tmp;
        if (isPlainH(neighbor)) {
            tmp = CHIRAL_VALUE_FOR_IMPLICIT_H;
        } else if ((neighbor.getAtno() == 130)) {
            tmp = CHIRAL_VALUE_FOR_LP;
        } else {
            tmp = neighborIndex;
        }
        return tmp;
    }

    static int getSubstitutionCountFromNeighbors(ReadOnlySearchData searchData, int atomIndex) throws SearchException {
        // counts the neighbors that are not hydrogens without mass number
        int nsubst = 0;
        for (int n : searchData.getNeighbors(atomIndex)) {
            // A hydrogen with a mass number counts as a substituent.
            if (searchData.getAtno(n) != 1 || searchData.getMassno(n) != 0) {
                nsubst++;
            }
        }
        return nsubst;
    }

    static boolean isHitRequiredOnAtom(ReadOnlySearchData searchData, MolSearchOptions options, int i) {
        // consider required atom content on current query atom
        int atno = searchData.getAtno(i);
        // Heavy atoms always require a hit. A hydrogen requires one when isotope matching is 1 and
        // it has a mass number, or when it has no heavy neighbour in a full or duplicate search.
        return (atno != 1
                || (options.getIsotopeMatching() == 1
                        && searchData.getMassno(i) != 0)
                || (atno == 1
                        && (searchData.getHeavyConnectionCount(i) == 0)
                        && SearchTypeUtils.INSTANCE.isFullOrDuplicateSearch(options.getSearchType())
                )
        );
    }

    static boolean isExactPseudoMatchingNeeded(SearchOptions searchOptions, String alias) {
        final String specialMatch = searchOptions.getExactSpecialAtomMatching();
        if (specialMatch != null && specialMatch.length() > 0) {
            // Entries are compared case-insensitively but otherwise exactly as given, so a space
            // after a comma becomes part of the entry.
            for (String s: specialMatch.split(",")) {
                if (alias.equalsIgnoreCase(s)) {
                    return true;
                }
            }
        }
        return false;
    }

    static Boolean getIsInRing(QueryProperties qprop, int atomIndex) {
        if (qprop.containsIsInRing()) {
            return qprop.isInRing(atomIndex);
        } else {
            return null;
        }
    }

    static Boolean getIsNotInRing(QueryProperties qprop, int atomIndex) {
        if (qprop.containsIsNotInRing()) {
            return qprop.isNotInRing(atomIndex);
        } else {
            return null;
        }
    }

    static boolean compareQueryProperties(QueryProperties queryProperties, int queryAtom,
            QueryProperties targetQueryProperties, int targetAtom) {
        // A property absent on both sides gives -1 (or null) on both and counts as equal. Absent
        // on only one side is a mismatch. Neither QueryProperties may be null here.
        int qConn = getConnectionCount(queryProperties, queryAtom);
        int tConn = getConnectionCount(targetQueryProperties, targetAtom);
        if (qConn != tConn)
            return false;
        int rcoQ = getRingCountInfo(queryProperties, queryAtom);
        int rcoT = getRingCountInfo(targetQueryProperties, targetAtom);
        if (rcoQ != rcoT)
            return false;
        int srsQ = getRingSizeInfo(queryProperties, queryAtom);
        int srsT = getRingSizeInfo(targetQueryProperties, targetAtom);
        if (srsQ != srsT)
            return false;
        int hydQ = getHydrogenCount(queryProperties, queryAtom);
        int hydT = getHydrogenCount(targetQueryProperties, targetAtom);
        if (hydQ != hydT)
            return false;
        int hydQR = getGreaterRelation(queryProperties, queryAtom);
        int hydTR = getGreaterRelation(targetQueryProperties, targetAtom);
        if (hydQR != hydTR)
            return false;
        int implHQ = getImplicitHydrogenCount(queryProperties, queryAtom);
        int implHT = getImplicitHydrogenCount(targetQueryProperties, targetAtom);
        if (implHQ != implHT)
            return false;
        int rbQ = getRingBondCount(queryProperties, queryAtom);
        int rbT = getRingBondCount(targetQueryProperties, targetAtom);
        if (rbQ != rbT)
            return false;
        Boolean rbQInRing = getIsInRing(queryProperties, queryAtom);
        Boolean rbTInRing = getIsInRing(targetQueryProperties, targetAtom);
        if (!Objects.equal(rbQInRing, rbTInRing)) {
            return false;
        }
        Boolean rbQNotInRing = getIsNotInRing(queryProperties, queryAtom);
        Boolean rbTNotInRing = getIsNotInRing(targetQueryProperties, targetAtom);
        if (!Objects.equal(rbQNotInRing, rbTNotInRing)) {
            return false;
        }
        return true;
    }

    static boolean isUnsaturatedAtomCandidate(MolAtom atom) {
        for (int i = 0; i < atom.getBondCount(); i++) {
            final int type = atom.getBond(i).getType();
            if (type == 2 || type == 3 || type == 4) {
                return true;
            }
        }
        return false;
    }

    /**
     * Packs the query edge count above the low 4 bits and the target edge count into them. For
     * example, 3 query edges and 2 target edges give 50. A target with 16 or more edges gives -1.
     */
    static int getHashCode(DirectedEdge[] edgesOfQueryAtom, DirectedEdge[] edgesOfTargetAtom) {
        int hashCode = edgesOfQueryAtom.length << 4;
        if (edgesOfTargetAtom.length < 16) {
            hashCode += edgesOfTargetAtom.length;
        } else {
            hashCode = -1;
        }
        return hashCode;
    }



    /**
     * Returns true if the neighbour atom idx neib is found in the neighbor atom list
     * chneib.
     *
     * @param chneib chneib[0..2] neighbor atoms idx's
     * @param neib   neighbor atoms idx
     * @return true if found, false otherwise
     */
    static boolean isNbFound(int[] chneib, int neib) {
        // Only the first three entries are examined, so chneib needs at least three elements.
        int foundNum = 0;
        for (int j = 0; j < 3; ++j) {
            if (chneib[j] == neib) {
                foundNum++;
                break;
            }
        }
        return foundNum != 0;

    }

    /**
     * @param neighborAtom The atom to check.
     * @return true iff the provided atom is a part of any coordination multicenter
     */
    static boolean isCoordinateMulticenterAtom(MolAtom neighborAtom) {
        return (((neighborAtom.getAtno() == 137) && (MulticenterTransform.hasCoordinateBond(neighborAtom))));
    }

    /**
     * Returns the insertion point of candidate value in a sorted array.
     *
     * @param candidate the result of a binary search
     * @return the insertion point
     */
    static int getInsertionPoint(int candidate) {
        // Reverses the Arrays.binarySearch encoding of a miss. For example, -3 gives insertion
        // point 2, and a hit of 4 stays 4.
        return candidate >= 0 ? candidate : -1 - candidate;
    }

    /**
     * Returns the aromaticity of the target atom: 1 if it has an aromatic bond,
     * 3 if it has a bond of type 0, 6 or 7, and 2 otherwise.
     *
     * @param edgesOfAtom the edges of the target atom
     * @return the target aromaticity
     */
    static int getTargetAromaticity(DirectedEdge[] edgesOfAtom) {
        // Bond types 0, 6 and 7 return 3 at once, even after an aromatic bond. A type-4 bond
        // otherwise gives 1. For example, edges {4, 1} give 1, while edges {4, 6} give 3.
        int aromaticity = 2;
        for (DirectedEdge edge : edgesOfAtom) {
            if (edge.getType() == 4 && aromaticity == 2) {
                aromaticity = 1;
            } else if (edge.getType() == 0 || edge.getType() == 6 || edge.getType() == 7) {
                return 3;
            }
        }
        return aromaticity;
    }

    /**
     * @param atom The atom to check
     * @return true iff an atom is a "special H", that is:
     * <ul>
     * <li> has exactly one bond,</li>
     * <li> has no isotope, charge or radical,</li>
     * <li> has no query bonds,</li>
     * <li> its neighbor is not a hydrogen.</li>
     * </ul>
     */
    static boolean isSpecialH(final MolAtom atom) {
        return ((atom.getBondCount() == 1) && (atom.getMassno() == 0) && (atom.getCharge() == 0)
                && (atom.getRadicalValue() == AtomProperty.Radical.NO_RADICAL) && !atom.hasQueryBonds()
                && ((atom.getBondCount() != 1) || (atom.getLigand(0).getAtno() != 1)));
    }



    static boolean isPlainH(ReadOnlySearchData searchData, int atomIndex) {
        return isPlainH(searchData.getAtno(atomIndex), searchData.getMassno(atomIndex), searchData.getCharge(atomIndex));
    }

    /**
     * @param atom The atom to check
     * @return true iff the provided atom is a plain H (that is: it is a hydrogen and has no isotope and charge)
     */
    static boolean isPlainH(MolAtom atom) {
        return isPlainH(atom.getAtno(), atom.getMassno(), atom.getCharge());
    }

    /**
     * @return true iff the provided atom data is a plain H.
     */
    static boolean isPlainH(int atno, int mass, int charge) {
        return atno == 1 && mass == 0 && charge == 0;
    }

    /**
     * Chemical descriptors for target matching:
     *
     * Target descriptor array will hold the binary representations of the possible chemical environment
     * of the atom.
     *
     * @param fragmentOptions
     * @return
     */
    static int[] calculateTargetDescriptors(ReadOnlySearchData targetSearchData, MolSearchOptions fragmentOptions) {
        // With any homology translation active, every descriptor is -1. Without it, homology atoms
        // get -1 and no bits from their edges.
        final int atomCount = targetSearchData.getAtomCount();
        final int arrayLength = Math.max(atomCount, targetSearchData.getAtomCount());
        final int[] attBondsHash;
        if (fragmentOptions.getHomologyBroadTranslation() == HomologyTranslationOption.NONE
                && fragmentOptions.getHomologyNarrowTranslation() == HomologyTranslationOption.NONE) {
            attBondsHash = new int[arrayLength];
            final Molecule molecule = targetSearchData.getMolecule();
            final boolean isSuperGraph = molecule instanceof Supergraph;
            for (int i = 0; i < atomCount; i++) {
                DirectedEdge[] outgoingEdgesOfAtom = isHomologyAtom(targetSearchData, i) ? new DirectedEdge[] {} : targetSearchData.getOutgoingEdgesOfAtom(i);
                attBondsHash[i] = outgoingEdgesOfAtom.length == 0 && isHomologyAtom(targetSearchData, i) ? -1 : 0;
                for (DirectedEdge currentEdge : outgoingEdgesOfAtom) {
                    attBondsHash[i] = SearchAtomDescriptor.addToNeighborDescriptor(attBondsHash[i], currentEdge.getType());
                    // Supergraph: ambiguous aromatic bonds also count as aromatic
                    if (isSuperGraph && (
                            currentEdge.getType() == 1 || currentEdge.getType() == 2 || currentEdge.getType() == 5
                            )) {
                        final int rearrangedIndex = targetSearchData.getInnerToRearrangedMap(i);
                        if (rearrangedIndex != -1) {
                            final int rearrangedIndexTo = targetSearchData.getInnerToRearrangedMap(currentEdge.to());
                            if (rearrangedIndexTo != -1 && ((Supergraph) molecule)
                                    .isAmbiguousAromaticBond(rearrangedIndex, rearrangedIndexTo)) {
                                attBondsHash[i] = SearchAtomDescriptor.addToNeighborDescriptor(attBondsHash[i], 4);
                            }
                        }
                    }
                }
            }
            final int to = attBondsHash.length;
            if (to > atomCount) {
                Arrays.fill(attBondsHash, atomCount, to, -1);
            }
        } else {
            attBondsHash = ArrayTools.createArray(arrayLength, -1);
        }
        return attBondsHash;
    }

    /**
     * Chemical descriptors for query matching:
     *
     * Query descriptor array will hold the binary representations of the possible chemical environment
     * of the atom.
     *
     * @param queryData
     * @return
     */
    static int[] calculateQueryDescriptors(ReadOnlySearchData queryData) {
        final int queryDescriptorsLength = Math.max(queryData.getAtomCount(), queryData.getAtomCount());
        final int[] attBondsHash = new int[queryDescriptorsLength];
        // Only bond types 1 to 4 contribute to query descriptors. Query homology atoms stay 0,
        // whereas the target uses -1 for them.
        for (int i = 0; i < queryData.getAtomCount(); i++) {
            DirectedEdge[] outgoingEdgesOfAtom = isHomologyAtom(queryData, i) ? new DirectedEdge[] {} : queryData.getOutgoingEdgesOfAtom(i);
            for (DirectedEdge currentEdge : outgoingEdgesOfAtom) {
                if (currentEdge.getType() > 0 && currentEdge.getType() < 5) {
                    attBondsHash[i] = SearchAtomDescriptor.addToNeighborDescriptor(attBondsHash[i], currentEdge.getType());
                }
            }
        }
        return attBondsHash;
    }

    /** A homology group atom stands for several atoms: its own bonds say nothing of theirs. */
    private static boolean isHomologyAtom(ReadOnlySearchData data, int i) {
        return data.isPseudo(i) && data.getAliasStr(i) != null && HomologyUtil.isHandledHomology(data.getAliasStr(i));
    }

    /**
     * @param searchData the data holding the query information
     * @param queryAtom  the index of the atom of interest
     * @return true if the given atom has enough bonds for parity to be set, false otherwise
     */
    static boolean hasEnoughBondsForStereo(ReadOnlySearchData searchData, int queryAtom) {
        // A triple bond rules out a parity. With a double bond, two non-plain-H neighbours are
        // enough. Otherwise three are needed. Fewer than two edges always gives false.
        DirectedEdge[] edgesOfAtom = searchData.getOutgoingEdgesOfAtom(queryAtom);
        if (edgesOfAtom.length < 2) {
            return false;
        }
        int nonHLigands = 0;
        boolean hasDoubleBond = false;
        for (DirectedEdge edge : edgesOfAtom) {
            switch (edge.getType()) {
                case 2:  hasDoubleBond = true; break;
                case 3: return false;
                default: //NOP
            }
            nonHLigands = !isPlainH(searchData, edge.to()) ? nonHLigands + 1 : nonHLigands;
        }

        if (hasDoubleBond) {
            return nonHLigands >= 2;
        }

        return nonHLigands >= 3;
    }

    static int getChneibValue(ReadOnlySearchData searchData, int neib) {
        // Uses the same value as CHIRAL_VALUE_FOR_IMPLICIT_H, so plain H neighbours sort last here
        // too.
        return isPlainH(searchData, neib) ? Integer.MAX_VALUE : neib;
    }


    /**
     * Adds the cartesian product of the neighbors to the provided IntVectors.
     * @param queryAtomInd
     * @param targetAtomInd
     * @param queryQueue
     * @param targetQueue
     */
    static void addNeighbourCartesian(final int queryAtomInd, final int targetAtomInd
            , final IntVector queryQueue, final IntVector targetQueue
            , final ReadOnlySearchData queryData, final ReadOnlySearchData targetData) {
        final int targetNeighbors[] = targetData.getNeighbors(targetAtomInd);
        final int queryNeighbors[] = queryData.getNeighbors(queryAtomInd);
        // Pairs are appended query-major. For example, query neighbours {a, b} and target
        // neighbours {x, y} give (a,x), (a,y), (b,x), (b,y).
        for (int qInd : queryNeighbors) { // the order of the loops is important for results ordering
            for (int tInd : targetNeighbors) {
                queryQueue.add(qInd);
                targetQueue.add(tInd);
            }
        }
    }

    /**
     * INITMODE_ALL adds implicit H as atoms. Special-hydrogens-only mode drops the explicit H and
     * adds back the special ones. For example, 10 atoms with 4 explicit H and 1 special H give 7.
     * Any other mode leaves the count unchanged.
     */
    static int getAtomCount(HydrogenInitMode initModeBoth, int atomsInSearch
            , int explicitHCount, int implicitHCount, int specialHCount) {
        switch (initModeBoth) {
            case INITMODE_ALL: {
                atomsInSearch += implicitHCount;
                break;
            }
            case INITMODE_SPECIAL_HYDROGENS_ONLY: {
                atomsInSearch += specialHCount - explicitHCount;
                break;
            }
        }
        return atomsInSearch;
    }

    /**
     * Sets the atomCount on the query search data.
     * Calculates the implicitHCount and specialHCount.
     *
     * @param molecule the query molecule
     * @param initModeBoth init mode
     * @param excludedAtomIndices excluded atom indices on query
     * @param searchOptionsAlgOnly options for implicitHydrogenMatching
     * @param writeableSearchData newly constructed write only data
     * @return the atomCount that is set on matchableMolecule
     */
    static int setSpecHLpMultiCenterCount(
            Molecule molecule,
            HydrogenInitMode initModeBoth,
            Set<Integer> excludedAtomIndices,
            MolSearchOptions searchOptionsAlgOnly,
            WriteOnlySearchData writeableSearchData)
    {
        // Only in INITMODE_ALL are ANY bonds inside generic tautomer regions read as single bonds.
        // Other modes keep the molecule's bonds unchanged.
        if (initModeBoth == HydrogenInitMode.INITMODE_ALL) {
            molecule = StructureSearchUtils.replaceGenericTautomerRegionBondsWithSingleBond(molecule);
        }
        final int atomCount = molecule.getAtomCount();
        int explicitHCount = 0;
        int implicitHCount = 0;
        int multiCenterCount = 0;
        final BitSet specialHToHandle = new BitSet(atomCount);
        int[] implicitHCountPerAtom = new int[atomCount];
        final IntVector lpIndices = new IntVector();
        // Excluded atoms are skipped here, so lone pairs and multicenters among them are not
        // subtracted a second time below.
        for (int i = 0; i < atomCount; ++i) {
            if (excludedAtomIndices.contains(i)) {
                continue;
            }
            final int atno = molecule.getAtom(i).getAtno();
            switch (atno) {
                case 1: { // H
                    // Special H are collected only in special-hydrogens-only mode with implicit-H
                    // matching mode 3. Otherwise specialHCount stays 0.
                    if (initModeBoth == HydrogenInitMode.INITMODE_SPECIAL_HYDROGENS_ONLY && searchOptionsAlgOnly.getImplicitHMatching() == 3) {
                        if (StructureSearchUtils.isSpecialHToHandle(molecule.getAtom(i), searchOptionsAlgOnly)) {
                            specialHToHandle.set(i);
                        }
                    }
                    explicitHCount++;
                    break;
                }
                case 130: { // Lone Pair
                    lpIndices.add(i);
                    break;
                }
                case 137: { // Multi Center
                    if (isCoordinateMulticenterAtom(molecule.getAtom(i))) {
                        multiCenterCount++;
                    }
                    break;
                }
                default: {
                    implicitHCountPerAtom[i] = molecule.getAtom(i).getImplicitHcount();
                    // Negative implicit-H counts are kept per atom but are not added to the total.
                    if (implicitHCountPerAtom[i] >= 0) {
                        implicitHCount += implicitHCountPerAtom[i];
                    }
                }
            }
        }
        final int excludedAtomCount = excludedAtomIndices.size();
        final int specialHCount = specialHToHandle.cardinality();
        // For example, 12 atoms with 1 excluded, 1 lone pair and 1 coordinate multicenter give 9
        // candidates before hydrogen adjustment.
        final int atomsInSearchCandidate = atomCount - excludedAtomCount - lpIndices.size() - multiCenterCount;
        final int atomsInSearch = StructureSearchUtils.getAtomCount(initModeBoth, atomsInSearchCandidate, explicitHCount, implicitHCount, specialHCount);
        writeableSearchData.setAtomCount(atomsInSearch);
        writeableSearchData.setExludedAtomCount(excludedAtomCount);
        writeableSearchData.setExplicitHCount(explicitHCount);
        writeableSearchData.setImplicitHCountPerAtom(implicitHCountPerAtom);
        writeableSearchData.setImplicitHCount(implicitHCount);
        writeableSearchData.setLpIndices(lpIndices);
        writeableSearchData.setMultiCenterCount(multiCenterCount);
        writeableSearchData.setSpecialHToHandle(specialHToHandle);
        return atomsInSearch;
    }

    private static Molecule replaceGenericTautomerRegionBondsWithSingleBond(Molecule molecule) {
        final List<DataSgroup> tautomerSgroups = TautomerUtil.getTautomerSgroups(molecule, TautomerTransformationMode.GENERIC);
        // The molecule is cloned before any bond changes, so the caller's molecule is left
        // unmodified. The regions are read again from the clone, whose bonds are the ones being
        // changed.
        if (!tautomerSgroups.isEmpty()) {
            molecule = molecule.clone();
            final List<DataSgroup> regions = TautomerUtil.getTautomerSgroups(molecule, TautomerTransformationMode.GENERIC);
            molecule.bonds().forEach(b -> {
                if (b.getBondType() == BondType.ANY
                        && regions.stream().anyMatch(sg -> sg.hasAtom(b.getAtom1()) && sg.hasAtom(b.getAtom2()))) {
                    b.setType(1);
                }
            });
        }
        return molecule;
    }

    /**
     * Converts the stereo-group related information for the atom located at the given index
     * to an easier managable format
     *
     * @param molecule the molecule holding the atom
     * @param index the index of the atom
     * @param searchOptions the search options
     * @param isQuery true for query atom, false for target
     * @return the first element of the pair holds the stereo-group type,
     * the second element of the pair holds the stereo group number.
     * The stereo group number is -1 if the group type is not AND or OR.
     */
    static Pair<Integer, Integer> getGroupTypeAndGroupNumber(Molecule molecule, int index
            , MolSearchOptions searchOptions, boolean isQuery) {
        // Group numbers are kept only for group types 2 and 3. Every other type starts with -1.
        final MolAtom atom = molecule.getAtom(index);
        int groupType = atom.getStereoGroupType();
        int groupNumber = -1;
        if (groupType == 2 || groupType == 3) {
            groupNumber = atom.getStereoGroupNumber();
        }
        // An enantiomer search (type 4) without a group number always lands in the shared AND
        // group. For example, a type-1 atom in such a search becomes (3, -2).
        final boolean enantiomerAndNoEnh = groupNumber == -1
                && searchOptions.getStereoSearchType() == 4;
        if ((0 == groupType) || enantiomerAndNoEnh) {
            // unlabelled stereocenters are put into a common AND group if the stereo is not absolute,
            // or if enantiomer search is done without enhanced stereo labels
            if ((!molecule.isAbsStereo()
                    && (isQuery ? !searchOptions.isQueryAbsoluteStereo() : !searchOptions.isTargetAbsoluteStereo()))
                    || enantiomerAndNoEnh) {
                groupType = 3;
                groupNumber = UNLABELLED_STEREOCENTER_AND_GROUP_LABEL;
            } else {
                groupType = 1;
            }
        }
        return new Pair(groupType, groupNumber);
    }

    /**
     * Compares implied hydrogens in combination with the number of heavy atom connections.
     * Returns true if all constraints are met, false otherwise.
     *
     * @param querySearchData  the query data
     * @param targetSearchData the target data
     * @param queryAtom        the index of the query atom
     * @param targetAtom       the index of the target atom
     * @param options          the fragment options
     * @return true if all implied hydrogen and heavy atom connection number constraints are met, false otherwise
     */
    static boolean compareHydrogensAndNumberOfHeavyAtomConnections(ReadOnlySearchData querySearchData, ReadOnlySearchData targetSearchData, int queryAtom, int targetAtom, MolSearchOptions options) {
        // Checks run in this order: heavy-connection limits first, then the early returns that
        // skip hydrogen comparison. Connection counts are therefore enforced even when H counts
        // cannot be judged. Query neighbours that may map to H can be absent from the target. For
        // example, 3 query heavy neighbours with 1 able to be H passes against 2 target heavy
        // neighbours.
        final int canMatchToHCount = (options.isExactQueryAtomMatching()) ? 0 : querySearchData.getCanMatchToH(queryAtom);
        final int queryNonHConnectionCount = querySearchData.getHeavyConnectionCount(queryAtom);
        final int targetNonHConnectionCount = targetSearchData.getHeavyConnectionCount(targetAtom);
        final boolean isDuplicateSearch = (options.getSearchType() == 5);
        // duplicate search: target heavy atom connections must equal the query ones

        if (isDuplicateSearch && queryNonHConnectionCount != targetNonHConnectionCount) {
            return false;
        }
        // Equality searches forbid extra heavy substituents on the target. Duplicate search (type
        // 5) additionally demands an equal count above.
        if (SearchTypeUtils.INSTANCE.isEqualitySearch(options.getSearchType()) && targetNonHConnectionCount > queryNonHConnectionCount) {
            return false;
        }
        if (queryNonHConnectionCount - canMatchToHCount > targetNonHConnectionCount) {
            return false;
        }

        final int queryHCount = getQueryHydrogenCount(querySearchData, queryAtom, isDuplicateSearch);

        // When the target cannot report its implicit H, or implicit-H matching is in mode 3,
        // hydrogen counts are not compared at all.
        if (!isImplicitHCountDeterminable(targetAtom, targetSearchData.getQueryProperties())) {
            return true;
        }
        if (options.getImplicitHMatching() == 3) {
            return true;
        }
            final int targetHCount = getTargetHydrogenCount(targetSearchData, targetAtom);
            final int queryAtno = querySearchData.getAtno(queryAtom);
            if (isDuplicateSearch && queryAtno > 0 && queryAtno <= 118) {
            // duplicate search: for real elements the target H count must equal the query H count
            if (queryHCount != targetHCount) {
                return false;
            }
        }
        // Outside the duplicate case, the target may carry more H than the query but never fewer.
        return (queryHCount <= targetHCount);
    }

    private static int getTargetHydrogenCount(ReadOnlySearchData targetSearchData, int targetAtom) {
        return targetSearchData.hasHydrogens() ? targetSearchData.getHCount(targetAtom) : targetSearchData.getHConnectionCount(targetAtom);
    }

    /**
     * Duplicate search compares the total H count. Other searches compare only the explicit H
     * count of the query.
     */
    private static int getQueryHydrogenCount(ReadOnlySearchData querySearchData, int queryAtom, boolean isDuplicateSearch) {
        if (querySearchData.hasHydrogens()) {
            return isDuplicateSearch ? querySearchData.getHCount(queryAtom) : querySearchData.getExplicitHCount(queryAtom);
        } else {
            return querySearchData.getHConnectionCount(queryAtom);
        }
    }


    /**
     * Returns the tetrahedral parity for an atom, depending on the stereo model
     * of the search options.
     *
     * @param mol           mol holds the atom
     * @param i             atom index
     * @param searchOptions the search options holding the stereo model
     * @return the tetrahedral parity for an atom
     */
    public static int getTetrahedralParity(final Molecule mol, final int i, final MolSearchOptions searchOptions) {
        // Parity type 2 yields 0. Stereo model 2 uses the molecule's parity, and any other model
        // uses local parity.
        if (mol.getParityType(i) == 2) {
            return 0;
        } else if (searchOptions.getStereoModel() == 2) {
            return mol.getParity(i);
        } else {
            return mol.getLocalParity(i);
        }
    }

    /**
     * Determines whether an atom should be skipped, that is: it has no inner index.
     *
     * @return <code>true</code> if the atom has no inner index, <code>false</code> otherwise
     */
    static boolean skipAtom(ReadOnlySearchData searchData, final int i) {
        return searchData.getRearrangedToInnerMap(i) == -1; // -1 = not loaded into the search data
    }

    /**
     * Calculate component level grouping
     *
     * @param   searchData contains search data
     * @return  atom numbers, similar to fragID, but includes numbers for
     *          atoms which are excluded from search
     * @throws SearchException if neighbor atom is not found
     */
    static int[] calculateComponentLevelGrouping(final ReadOnlySearchData searchData, final int[] fragIds) throws SearchException {
        // An atom not mapped to the rearranged molecule inherits the group of its first neighbour.
        // It must have at least one neighbour, and that neighbour must be mapped, or an exception
        // is thrown.
        final int[] componentLevelGrouping = ArrayTools.createArray(searchData.getAtomCount(), -1);
        for (int atomIndex = 0; atomIndex < componentLevelGrouping.length; atomIndex++) {
            final int rearrangedIndex = searchData.getInnerToRearrangedMap(atomIndex);
            if (rearrangedIndex == -1) {
                final int nextAtom = searchData.getNeighbors(atomIndex)[0];
                final int rearrangedNextIndex = searchData.getInnerToRearrangedMap(nextAtom);
                if (rearrangedNextIndex == -1) {
                    throw new SearchException("Error at CLG.");
                }
                componentLevelGrouping[atomIndex] = fragIds[rearrangedNextIndex];
            } else {
                componentLevelGrouping[atomIndex] = fragIds[rearrangedIndex];
            }
        }
        return componentLevelGrouping;
    }

    static void putRearrangedIndexesToMolStackAndSearchData(final MolStack molStack, final WriteOnlySearchData writeableSearchData) {
        molStack.addLayer(MolStack.LayerName.SEARCH_INTERNAL, null, writeableSearchData.getFullRearrangedToInnerMap(), writeableSearchData.getFullInnerToRearrangedMapper());
    }

    /**
     * Collects the excluded atom indices in order to avoid further iterations.
     *
     * @param atomCount the total number of atoms
     * @return the excluded atom indices.
     */
    static Set<Integer> getExcludedAtomIndices(final int atomCount, final int[] queryRearrangedToOrigQueryOnly, final int[] nonInitializedExcludedIndexesQueryOnly) {
        final Set<Integer> excludedAtomIndices = Sets.newHashSet();
        for (int atomInd = 0; atomInd < atomCount; atomInd++) {
            if (StructureSearchUtils.isExcluded(atomInd, queryRearrangedToOrigQueryOnly, nonInitializedExcludedIndexesQueryOnly)) {
                excludedAtomIndices.add(atomInd);
            }
        }
        return excludedAtomIndices;
    }

    /**
     * Returns whether an index is excluded (thus shouldn't be initialized) or not.
     *
     * @param index         the index of interest
     * @param queryRearrangedToInnerReferenceArray if null, the index itself is used
     * @param nonInitializedExcludedIndexesQueryOnly the excluded indices
     * @return whether an index is excluded (thus shouldn't be initialized) or not
     */
    static boolean isExcluded(int index, int[] queryRearrangedToInnerReferenceArray, final int[] nonInitializedExcludedIndexesQueryOnly) {
        // The excluded array is searched with Arrays.binarySearch, so it must be sorted ascending.
        // The index is first translated through the mapping array when one is given.
        int newIndex = queryRearrangedToInnerReferenceArray != null ? queryRearrangedToInnerReferenceArray[index] : index;
        return (Arrays.binarySearch(nonInitializedExcludedIndexesQueryOnly, newIndex) >= 0);
    }

    /**
     * Returns the {@link MolAtom} from the molecule
     * that has the same index as the atom at the given index
     * The returned {@link MolAtom} should never be modified.
     * @param searchData
     * @param index
     * @return
     */
    static MolAtom getInnerToRearrangedAtom(ReadOnlySearchData searchData, int index) {
        return searchData.getMolecule().getAtom(searchData.getInnerToRearrangedMap(index));
    }

    @Deprecated // use beldetia.sss.search.StructureSearchUtils.getInnerToRearrangedAtom(ReadOnlySearchData, int)
    static MolAtom getInnerToRearrangedAtom(ReadOnlySearchData searchData, int index, Molecule mol) {
        // Reads the atom from the given molecule rather than from the search data's molecule.
        return mol.getAtom(searchData.getInnerToRearrangedMap(index));
    }

    static void initEzoteric(final Molecule molecule, final WriteOnlySearchData writeableSearchData, final HydrogenInitMode initMode, final SearchSemantics semantics, final boolean isAllHydrogensNeeded) {
        final int atomCount = writeableSearchData.getAtomCount();
        for (int queryAtom = 0; queryAtom < atomCount; ++queryAtom) {
            final int[] neighbors = writeableSearchData.getNeighbors(queryAtom);

            // number of non-H neighbors that can match a hydrogen
            int list = 0;
            for (int neighbor : neighbors) {
                if (writeableSearchData.getAtno(neighbor) != 1) {
                    if (StructureSearchUtils.canMatchToH(writeableSearchData, neighbor, false, semantics, isAllHydrogensNeeded, molecule)) {
                        ++list;
                    }
                }
            }
            writeableSearchData.setCanMatchToH(queryAtom, list);

            // heavy and hydrogen connection counts
            int queryNonHConnection = neighbors.length;
            // In special-hydrogens-only mode with no special H, hydrogens are not loaded (see
            // isNonInititializedHydrogen). The scan is then skipped, and every neighbour counts as
            // heavy, giving an H connection count of 0.
            if (initMode != HydrogenInitMode.INITMODE_SPECIAL_HYDROGENS_ONLY || writeableSearchData.hasSpecialHToHandle()) {
                for (final int neighbour : neighbors) {
                    if (writeableSearchData.getAtno(neighbour) == 1) {
                        queryNonHConnection--;
                    }
                }
            }
            writeableSearchData.setHeavyConnectionCount(queryAtom, queryNonHConnection);
            writeableSearchData.setHConnectionCount(queryAtom, neighbors.length - queryNonHConnection);
        }
    }

    /**
     * Counts as a possible H match only when the atom number or list allows hydrogen. Cases 129
     * and 131 end in the SMARTS check below rather than returning directly. For case 136, the atom
     * must be loaded and carry an alias, because the alias is upper-cased before the pseudo-index
     * lookup.
     */
    static final boolean canMatchToH(final ReadOnlySearchData writeOnlySearchData, final int queryAtom,
            final boolean toPlainH, final SearchSemantics semantics, final boolean isAllHydrogensNeeded, Molecule molecule) {
        switch (writeOnlySearchData.getAtno(queryAtom)) {
        case 1:
        case 133:
        case 134:
        case 138:
            return true;
        case 128:
            return writeOnlySearchData.getAtomList(queryAtom).contains(1);
        case 129:
            boolean containsH = writeOnlySearchData.getAtomList(queryAtom).contains(1);
            if (containsH) {
                return false;
            }
            // Reached only when the list does not name H. The semantics then decide whether a NOT
            // list allows H implicitly.
            if (semantics.notListContainsHImplicitly()) {
                return true;
            }
            break;
        case 131:
            break;
        case 136: {
            int atomIdx = writeOnlySearchData.getInnerToRearrangedMap(queryAtom);
            if (atomIdx == -1) {
                return false;
            }
            int qPseudoIdx = ExpansionUtilHelper.getSpecialPseudoIndex(molecule.getAtom(atomIdx).getAliasstr().toUpperCase());
            // G1 is in this set because hydrogen lies in column 1.
            return PSEUDO_INDICES_MATCHING_HYDROGEN.contains(qPseudoIdx);
        }
        default:
            return false;
        }
        // without an H reference in SMARTS, only a non-plain H match on Daylight input is allowed
        if (!hasHReferenceInSMARTS(writeOnlySearchData, queryAtom, writeOnlySearchData.getSmartsAtomTrees(), isAllHydrogensNeeded)
                && (toPlainH || !MoleculePropertiesUtil.isDaylightFormat(molecule.getInputFormat()))) {
            return false;
        }
        return true;
    }

    static boolean hasHReferenceInSMARTS(ReadOnlySearchData readOnlySearchData, final int queryAtom,
            final SimpleNode[] smartsAtomTrees, final boolean isAllHydrogensNeeded) {
        // H references are looked for only when the atom has a SMARTS tree and all hydrogens are
        // needed. The query string is then scanned for "#1" or "[H".
        if (smartsAtomTrees != null && smartsAtomTrees[queryAtom] != null && isAllHydrogensNeeded) {
            final String querystr = StructureSearchUtils.getInnerToRearrangedAtom(readOnlySearchData, queryAtom).getQueryString();
            return querystr.contains("#1") || querystr.indexOf("[H") != -1;
        }
        return false;
    }

    static int getUnsatQPropery(ReadOnlySearchData searchData, int atomIndex) {
        // Returns -1 when no atom has a u property or the atom is not mapped. This is the same
        // value getQPropAsInt uses for an absent property.
        if (searchData.hasUnsaturatedFlag() && searchData.getInnerToRearrangedMap(atomIndex)>=0) {
            return getInnerToRearrangedAtom(searchData, atomIndex).getQPropAsInt("u");
        } else {
            return -1;
        }
    }

    /**
     * @param searchData the search data holding the the atom of interest
     * @param atomIdx    the index of the atom to check
     * @return the target aromaticity as given by {@link #getTargetAromaticity(DirectedEdge[])}
     */
    static int getBasicTargetAromaticity(WriteOnlySearchData searchData, int atomIdx) {
        DirectedEdge[] edgesOfAtom = searchData.getOutgoingEdgesOfAtom(atomIdx);
        return StructureSearchUtils.getTargetAromaticity(edgesOfAtom);
    }

    static void initQueryForQueryProperties(final WriteOnlySearchData writeOnlySearchData, final SearchSemantics semantics) throws SearchException {
        SubstitutionCounts substitutionCounts = SubstitutionCounts.EMPTY;
        int internalAtomIndex = 0;
        final Molecule molecule = writeOnlySearchData.getMolecule();
        @SuppressWarnings("unused")
        final SimpleNode[] smartsAtomTrees = writeOnlySearchData.getSmartsAtomTrees();
        // internalAtomIndex advances only for atoms that survive both skip tests. It must follow
        // the same order as the inner indices, because every write below is keyed by it, not by
        // atomIndex.
        for (int atomIndex = 0; atomIndex < molecule.getAtomCount(); ++atomIndex) {
            final MolAtom atom = molecule.getAtom(atomIndex);
            if (skipAtom(writeOnlySearchData, atomIndex)) {
                continue;
            }
            if (StructureSearchUtils.isNonInititializedHydrogen(
                    atom.getAtno(), atomIndex, writeOnlySearchData.getInitMode(), writeOnlySearchData.getSpecialHToHandle(atomIndex))) {
                continue;
            }
            final int cCount = atom.getQPropAsInt("c");
            if (cCount != -1) {
                int[] componentLevelGrouping = writeOnlySearchData.getComponentLevelGrouping();
                if (componentLevelGrouping == null) {
                    // Allocated lazily and filled with -1, so atoms without a c property stay
                    // ungrouped.
                    componentLevelGrouping = ArrayTools.createArray(writeOnlySearchData.getAtomCount(), -1);
                }
                componentLevelGrouping[internalAtomIndex] = cCount;
                writeOnlySearchData.setComponentLevelGrouping(componentLevelGrouping);
            }
            int sCount = atom.getQPropAsInt("s");
            // a D property overrides the s property
            final int dCount = atom.getQPropAsInt("D");
            if (dCount != -1) {
                sCount = dCount;
            }
            if (sCount != -1) {
                // SubstitutionCounts starts as EMPTY and is replaced by a full-size instance the
                // first time any atom has an s or D value. If no atom has one, EMPTY is stored.
                if (substitutionCounts.size() < writeOnlySearchData.getAtomCount()) {
                    substitutionCounts = new SubstitutionCounts(writeOnlySearchData.getAtomCount());
                }
                // For example, s = 9 is stored as 6.
                if (sCount > 6) { // capped at 6
                    substitutionCounts.setSubstitutionCount(internalAtomIndex, 6);
                } else if (sCount == -2) { // as drawn
                    final int[] neighbors = writeOnlySearchData.getNeighbors(internalAtomIndex);
                    int qSubst = 0;
                    int qCanBeH = 0;
                    for (int n : neighbors) {
                        if (!StructureSearchUtils.isPlainH(writeOnlySearchData, n)) {
                            qSubst++;
                            if (StructureSearchUtils.canMatchToH(writeOnlySearchData, n, true, semantics, writeOnlySearchData.isAllHydrogensNeeded(), molecule)) {
                                qCanBeH++;
                            }
                        }
                    }
                    substitutionCounts.setHasAsDrawnProperty(internalAtomIndex, true);
                    substitutionCounts.setSubstitutionCount(internalAtomIndex, qSubst);
                    substitutionCounts.setCanBeHCount(internalAtomIndex, qCanBeH);
                } else {
                    substitutionCounts.setSubstitutionCount(internalAtomIndex, sCount);
                }
            }
            final int uCount = atom.getQPropAsInt("u");
            if (uCount != -1) {
                writeOnlySearchData.setHasUnsaturatedFlag(true);
            }
            ++internalAtomIndex;
        }
        writeOnlySearchData.setSubstitutionCounts(substitutionCounts);
        // Explicit lone pairs are added only after all atoms are processed. The substitution
        // counts are marked calculated last.
        if (writeOnlySearchData.hasLp()) {
            initLPQuery(writeOnlySearchData, molecule);
        }
        writeOnlySearchData.setSubstitutionCountCalculated();
    }

    /**
     * {@code lpCount} will hold the number of lone-pairs on the corresponding atom (by index). no lone electron pair => 0
     *
     * @param writeOnlySearchData
     * @param molecule
     * @throws SearchException
     */
    private static void initLPQuery(final WriteOnlySearchData writeOnlySearchData, final Molecule molecule) throws SearchException {
        // The lone-pair count array is stored on the search data before it is filled, so the
        // explicit counts land in the stored array.
        final int lpCount[] = new int[writeOnlySearchData.getAtomCount()];
        writeOnlySearchData.setLpCount(lpCount);
        innerInitLP(writeOnlySearchData, lpCount, molecule);
    }

    /**
     * {@code lpCount} will hold the number of lone-pairs on the corresponding atom (by index). no lone electron pair => 0
     *
     * @param writeOnlySearchData
     * @param molecule
     */
    static void initLPTarget(final WriteOnlySearchData writeOnlySearchData, final Molecule molecule) {
        // Targets start from the lone pair count of each loaded atom in the molecule and then add
        // explicit lone pair atoms on top. Unloaded atoms stay at 0.
        final int[] lpCount = new int[writeOnlySearchData.getAtomCount()];
        for (int i = 0; i < writeOnlySearchData.getAtomCount(); i++) {
            final int atomIdx = writeOnlySearchData.getInnerToRearrangedMap(i);
            if (atomIdx >= 0) {
                lpCount[i] = molecule.getLonePairCount(atomIdx);
            }
        }
        writeOnlySearchData.setLpCount(lpCount);
        if (writeOnlySearchData.hasLp()) {
            innerInitLP(writeOnlySearchData, lpCount, molecule);
        }
        writeOnlySearchData.setLpCalculated();
    }

    /**
     * Validates the lone pair count. If the atom has lone pairs, then, iterates over the explicit lone pair indexes and increase the
     * lone pair count for each connected atom.
     *
     * @param writeOnlySearchData holds the index of the explicit lone pairs
     * @param lpCount             the lone pair counts of the atoms
     * @param molecule            the query molecule
     */
    private static void innerInitLP(final WriteOnlySearchData writeOnlySearchData, final int[] lpCount, final Molecule molecule) {
        // Every explicit lone pair atom adds one to each of its loaded neighbours. A lone pair
        // with no bond stops initialization with an exception.
        for (int i = 0; i < writeOnlySearchData.getLpIndexesSize(); i++) {
            final MolAtom atom = molecule.getAtom(writeOnlySearchData.getLpIndex(i));
            final int bondCount = atom.getBondCount();
            if (bondCount == 0) {
                throw new UnsupportedQueryException("Isolated lone pair is not supported!");
            } else {
                for (int j = 0; j < bondCount; ++j) {
                    final int nIndex = molecule.indexOf(atom.getLigand(j));
                    final int nIndInMatom = writeOnlySearchData.getRearrangedToInnerMap(nIndex);
                    if (nIndInMatom != -1) {
                        lpCount[nIndInMatom]++;
                    }
                }
            }
        }
    }

    /**
     * Returns the lone pair count of the molecule atom if no explicit lone pair is given,
     * otherwise the explicit lone pair count.
     *
     * @param searchData       the search data
     * @param queryAtom        the queryAtom
     * @param explicitLpCount  the explicit lone pair count.
     * @return the lone pair count on the atom
     */
    static int getImplicitLpCount(final ReadOnlySearchData searchData, final int queryAtom, final int explicitLpCount) {
        // An explicit count of 0 falls back to the molecule's lone pair count. Unloaded atoms
        // return 0.
        if (explicitLpCount == 0) {
            final int mqa = searchData.getInnerToRearrangedMap(queryAtom);
            if (mqa >= 0) {
                return searchData.getMolecule().getLonePairCount(mqa);
            }
        }
        return explicitLpCount;
    }

    /**
     * Returns the number of internal atoms in the multicenter S-group containing the atom.
     *
     * @param atom
     * @param readOnlySearchData
     * @param molecule
     * @param initMode
     * @param queryRearrangedToOrigQueryOnly
     * @param nonInitializedExcludedIndexesQueryOnly
     * @return
     */
    static int getMultiCenterInternalAtomCount(final MolAtom atom, final ReadOnlySearchData readOnlySearchData, final Molecule molecule
            , final HydrogenInitMode initMode, final int[] queryRearrangedToOrigQueryOnly, final int[] nonInitializedExcludedIndexesQueryOnly) {
        // Counts only members that are loaded as internal atoms. Excluded atoms, lone pairs and
        // uninitialized hydrogens are left out. An atom outside any multicenter S-group gives 0.
        int mcInnerAtomCount = 0;
        final MulticenterSgroup msg = molecule.findContainingMulticenterSgroup(atom);
        if (msg != null) {
            for (int i = 0; i < msg.getAtomCount(); i++) {
                final MolAtom sgAtom = msg.getAtom(i);
                final int sgAtomIdx = molecule.indexOf(sgAtom);
                if (isInternalAtom(sgAtomIdx, sgAtom.getAtno(), initMode, readOnlySearchData.getSpecialHToHandle(sgAtomIdx), queryRearrangedToOrigQueryOnly, nonInitializedExcludedIndexesQueryOnly)) {
                    mcInnerAtomCount++;
                }
            }
        }
        return mcInnerAtomCount;
    }

    /**
     * Returns true if the atom at atomIndex is excluded from search or is a lone pair.
     *
     * @param atomIndex
     * @param atno      atom number
     * @return
     */
    static boolean isExcludedOrLP(final int atomIndex, final int atno, final int[] queryRearrangedToOrigQueryOnly, final int[] nonInitializedExcludedIndexesQueryOnly) {
        return isExcluded(atomIndex, queryRearrangedToOrigQueryOnly, nonInitializedExcludedIndexesQueryOnly) || atno == 130;
    }

    /**
     * Returns true if the atom is to be handled/initialized.
     *
     * @param atomIndex the index of the atom
     * @param atno      atom number
     * @return
     */
    static boolean isInternalAtom(final int atomIndex, final int atno, final HydrogenInitMode initMode, final boolean specialHToHandle, final int[] queryRearrangedToOrigQueryOnly, final int[] nonInitializedExcludedIndexesQueryOnly) {
        return !isExcludedOrLP(atomIndex, atno, queryRearrangedToOrigQueryOnly, nonInitializedExcludedIndexesQueryOnly) && !isNonInititializedHydrogen(atno, atomIndex, initMode, specialHToHandle);
    }

    /**
     * Returns whether the actual atom is a hydrogen that is not initialized.
     *
     * @param atno      atom number
     * @param atomIndex the index of the atom
     * @param initMode  the hydrogen init mode
     * @param specialHToHandle whether the atom is a special H to handle
     * @return
     */
    static boolean isNonInititializedHydrogen(final int atno, final int atomIndex, final HydrogenInitMode initMode, final boolean specialHToHandle) {
        // In special-hydrogens-only mode, a hydrogen is loaded only when it is flagged as a
        // special H to handle.
        return (initMode == HydrogenInitMode.INITMODE_SPECIAL_HYDROGENS_ONLY && atno == 1 && !specialHToHandle);
    }

    /**
     * Stores bonds from the perspective of the underlying Molecule; bonds to a coordinate multicenter atom
     * are stored to each internal atom of its multicenter S-group.
     *
     * @param bondDataBuilder
     * @param bondIdx
     * @param fromAtom queries ToAtom from fromAtom's perspective
     * @param toAtomIdx atom index.
     * @param to
     * @param bondType
     * @param topology
     * @param queryString
     * @return the total number of bonds inserted into the bondData
     * @throws SearchException
     */
    static int storeBond(final BondDataBuilder bondDataBuilder, int bondIdx, final int fromAtom
            , final int toAtomIdx, MolAtom to, final int bondType, final int topology, final int exactMatchFlags, final String queryString, final ReadOnlySearchData readOnlySearchData
            , final Molecule molecule, final HydrogenInitMode initMode, final int[] queryRearrangedToOrigQueryOnly, final int[] nonInitializedExcludedIndexesQueryOnly) throws SearchException {
        // Bonds to a coordinate multicenter atom are expanded into one bond to each loaded member
        // of its multicenter S-group. Any other bond is stored once. The count returned lets the
        // caller advance its bond index. For example, a bond to a multicenter with three loaded
        // members deposits 3.
        int deposited = 0;
        if (isCoordinateMulticenterAtom(to)) {
            final MulticenterSgroup msg = molecule.findContainingMulticenterSgroup(to);
            if (msg != null) {
                for (int l = msg.getAtomCount() - 1; l >= 0; l--) {
                    final MolAtom sgAtom = msg.getAtom(l);
                    final int sgAtomIdx = molecule.indexOf(sgAtom);
                    final int sgAtomNo = sgAtom.getAtno();
                    if (isInternalAtom(sgAtomIdx, sgAtomNo, initMode, readOnlySearchData.getSpecialHToHandle(sgAtomIdx), queryRearrangedToOrigQueryOnly, nonInitializedExcludedIndexesQueryOnly)) {
                        // A member that is the multicenter atom itself would recurse back into
                        // this branch, so it is rejected with an exception.
                        if (toAtomIdx == sgAtomIdx) {
                            throw new SearchException("Multicenter S-group contains its central atom (atom " + toAtomIdx + ").");
                        }
                        // The recursive call writes at bondIdx + deposited so that successive
                        // members never overwrite each other. Members are visited from last to
                        // first.
                        deposited += storeBond(bondDataBuilder, bondIdx + deposited, fromAtom, sgAtomIdx, sgAtom, bondType, topology, exactMatchFlags, queryString, readOnlySearchData, molecule, initMode, queryRearrangedToOrigQueryOnly, nonInitializedExcludedIndexesQueryOnly);
                    }
                }
            }
        } else {
            bondDataBuilder.addBond(readOnlySearchData.getRearrangedToInnerMap(fromAtom), readOnlySearchData.getRearrangedToInnerMap(toAtomIdx), bondType, topology, exactMatchFlags, queryString);
            deposited++;
        }
        return deposited;
    }

    /**
     * @param searchData the search data holding the bonds of the atom
     * @param atom   the MolAtom holding the aromatic isomer information
     * @param atomIdx the index of the atom of interest
     * @param optIsExactQueryAtomMatching whether exact query atom matching is needed or not
     * @return the aromaticity information of a query atom
     */
    private static int getQueryAromaticity(final WriteOnlySearchData searchData, final MolAtom atom, int atomIdx, final boolean optIsExactQueryAtomMatching) {
        // Value 3 is treated as "no constraint" (0). In exact mode the value is copied into bits
        // 5–6 as well. For example, 1 becomes (1 << 5) | 1 = 33, and 33 & QUERY_AROMATICITY_MASK
        // gives 32.
        int v = atom.getQueryAromaticity();
        if (v == 3) {
            v = 0;
        }
        final int queryValue = v;
        if (optIsExactQueryAtomMatching) {
            v <<= QUERY_AROMATICITY_SHIFT;
            v |= queryValue;
        }
        /*
         * If neither AROM nor ALIPH is specified, then add the aromaticity info from the bond data.
         * Otherwise return the atom aromaticity flag.
         */
        if ((queryValue != 1) && (queryValue != 2)) {
            int ta = StructureSearchUtils.getBasicTargetAromaticity(searchData, atomIdx);
            if (ta == 2 || ta == 3) {
                ta = 0;
            }
            v |= ta;
            return v;
        } else {
            return v;
        }
    }

    /**
     * Creates an array (or null) for speed-up aromaticity matching.
     *
     * @param writeOnlySearchData
     * @param optIsExactQueryAtomMatching whether is exact query atom matching is needed or not
     */
    static void initAromaticForQuery(final WriteOnlySearchData writeOnlySearchData, final boolean optIsExactQueryAtomMatching) {
        // A null array means no atom carries an aromaticity constraint. It is allocated on the
        // first non-zero value, and 0 in it also means no constraint.
        int[] aromatic = null;
        int nextAromIndex = 0;
        final Molecule molecule = writeOnlySearchData.getMolecule();
        for (int i = 0; i < molecule.getAtomCount(); i++) {
            if (skipAtom(writeOnlySearchData, i)) {
                continue;
            } else {
                final MolAtom atom = molecule.getAtom(i);
                // nextAromIndex is the inner index of the atom, not the molecule index i. It is
                // used both for the edge lookup and for the slot in the array.
                final int value = getQueryAromaticity(writeOnlySearchData, atom, nextAromIndex, optIsExactQueryAtomMatching);
                if (value != 0) {
                    if (aromatic == null) { // null means no constraint on any atom
                        aromatic = new int[writeOnlySearchData.getAtomCount()]; // initial 0 => no constraint
                    }
                    // A combined value of 3 is stored as 0, which is the same as no constraint.
                    aromatic[nextAromIndex] = (value == 3) ? 0 : value;
                }
                ++nextAromIndex;
            }
        }
        writeOnlySearchData.setAromatic(aromatic);
    }

    static boolean canMatchToH(final ReadOnlySearchData querySearchData, final ReadOnlySearchData targetSearchData, final int queryAtom
            , final SearchSemantics semanticsAlgOnly) {
        return canMatchToH(querySearchData, queryAtom, true, semanticsAlgOnly
                , getCombinedInitializationIndicator(querySearchData, targetSearchData).isAllHydrogensNeeded, querySearchData.getMolecule());
    }

    /**
     * @param querySearchData
     * @param targetSearchData
     * @return initializaton indicator from multiple ReadOnlySearchData objects (molecules)
     */
    static InitializationIndicator getCombinedInitializationIndicator(
            final ReadOnlySearchData querySearchData, final ReadOnlySearchData targetSearchData)
    {
        final InitializationIndicator initializationIndicator = new InitializationIndicator();
        // Collects the atom and bond indicators of both sides into one fresh indicator. The inputs
        // are not changed.
        initializationIndicator.fill(querySearchData.getAtomInitializationIndicator());
        initializationIndicator.fill(targetSearchData.getAtomInitializationIndicator());
        initializationIndicator.fill(querySearchData.getBondInitializationIndicator());
        initializationIndicator.fill(targetSearchData.getBondInitializationIndicator());
        return initializationIndicator;
    }

    /**
     * @param queryAtomInitResult
     * @param targetAtomInitResult
     * @return combined atom initialization results
     */
    static InitializationIndicator getCombinedInitializationIndicator(final AtomInitResult queryAtomInitResult, final AtomInitResult targetAtomInitResult) {
        final InitializationIndicator initializationIndicator = new InitializationIndicator();
        initializationIndicator.fill(queryAtomInitResult.getInitializationIndicator());
        initializationIndicator.fill(targetAtomInitResult.getInitializationIndicator());
        return initializationIndicator;
    }

    /**
     * @param searchData the ReadOnlySearchData object
     * @return the initialization indicator
     */
    static InitializationIndicator getCombinedInitializationIndicator(
            final ReadOnlySearchData searchData)
    {
        final InitializationIndicator initializationIndicator = new InitializationIndicator();
        initializationIndicator.fill(searchData.getAtomInitializationIndicator());
        initializationIndicator.fill(searchData.getBondInitializationIndicator());
        return initializationIndicator;
    }

    /**
     * Returns true if both the query atom and its matching target atom have lone pairs
     * and either of them has an explicit lone pair neighbor.
     * Note: idxAlgOnly[queryIndex] might be different from queryIndex
     *
     * @param queryIndex
     * @param idxAlgOnly
     * @return
     */
    static boolean isLPStereoCentre(final ReadOnlySearchData querySearchData, final ReadOnlySearchData targetSearchData, final int queryIndex, final int[] idxAlgOnly) {
        // idxAlgOnly maps query inner indices to target inner indices. Both atoms must carry lone
        // pairs before explicit lone pair neighbours are looked for.
        final int targetIndex = idxAlgOnly[queryIndex];
        if (querySearchData.hasLpCount() && querySearchData.getLPCount(queryIndex) != 0 && targetSearchData.hasLpCount() && targetSearchData.getLPCount(targetIndex) != 0) {
            final MolAtom qma = StructureSearchUtils.getInnerToRearrangedAtom(querySearchData, queryIndex);
            final MolAtom tma = StructureSearchUtils.getInnerToRearrangedAtom(targetSearchData, targetIndex);
            return (findLPNeighbor(querySearchData.getMolecule(), qma) != -1) || (findLPNeighbor(targetSearchData.getMolecule(), tma) != -1);
        }
        return false;
    }

    /**
     * @param isQuery true if we need the query excluded indexes
     * @param nonInitializedExcludedIndexesInQuery the excluded indexes in the query molecule ordering
     *
     * @return the nonInitializedExcludedIndexesInQuery if isQuery is true, or an empty array otherwise
     */
    static int[] getNonInitializedExcludedIndexesInQuery(boolean isQuery, int[] nonInitializedExcludedIndexesInQuery) {
        // Targets get an empty array, so no target index is ever excluded.
        return isQuery ? nonInitializedExcludedIndexesInQuery : EmptyArrays.INT;
    }

    static int[] getEmptyArrayForNull(int[] orig) {
        return orig == null ? EmptyArrays.INT : orig;
    }
}
