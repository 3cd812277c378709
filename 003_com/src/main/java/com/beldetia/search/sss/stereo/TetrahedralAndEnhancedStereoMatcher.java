/*
 * Decides, each time a query atom joins a partial substructure mapping, whether the tetrahedral
 * and enhanced stereo of the mapped atoms can still agree. checkMapping keeps per-molecule data
 * (parities, ligand index lists, enhanced-stereo containers) cached against the identity of the
 * query and target objects, and rebuilds it only when a different object arrives. It then copies
 * the mapping with the new pair added and calls init. init decides whether any stereo check is
 * needed and builds a TetrahedralMatchingProcessor. compareAtoms screens the new pair, then refine
 * rechecks every mapped query atom, one by one through canMatch or, for OR/AND enhanced groups,
 * group by group.
 */
package com.beldetia.search.sss.stereo;

import beldetia.common.util.ArrayTools;
import beldetia.common.util.IntVector;
import beldetia.sss.search.stereo.EnhancedStereoGroup;
import beldetia.sss.search.stereo.EnhancedStereoMatchTable;
import beldetia.sss.search.stereo.EnhancedStereoUtil;
import beldetia.sss.search.stereo.Parity;
import beldetia.sss.search.stereo.ParityMatchTable;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.ParityType;

import com.beldetia.search.sss.CustomPartialMappingMatcher;
import com.beldetia.search.sss.matchers.MatcherUtil;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TetrahedralAndEnhancedStereoMatcher implements CustomPartialMappingMatcher {
  /**
   * Shared sentinel returned by getTargetIndexes when some index is unmapped; callers test it by
   * reference, so only this exact instance carries that meaning.
   */
  private static final int[] INVALID = new int[0];
  /**
   * Fixed at construction; the value 5 gives stereo search type 2 and stereo model 2, any other
   * value gives 0 and 1.
   */
  private final int searchType;
  private int stereoSearchType;
  /**
   * One entry per atom index, filled by getParities; atoms without usable tetrahedral stereo hold
   * Parity.NONE, never null.
   */
  private Parity[] qParities;
  private Parity[] tParities;
  private static final Logger LOGGER = Logger.getLogger(TetrahedralAndEnhancedStereoMatcher.class.getName());
  private Molecule query;
  private Molecule target;
  /**
   * Private copy of the caller's mapping, indexed by query atom and holding target atom indexes,
   * with -1 for an unmapped atom.
   */
  private int[] mapping;
  /**
   * queryNeighbors[i] lists the indexes of atom i's ligands in the order of its bonds; canMatch
   * uses this order to compare parity classes.
   */
  private int[][] queryNeighbors;
  private int[][] targetNeighbors;
  private EnhancedStereoDataContainer qEnhancedStereoGetter;
  private EnhancedStereoDataContainer tEnhancedStereoGetter;
  private TetrahedralMatchingProcessor matchingProcessor;
  /**
   * These four flags mark cached data as valid; setQuery and setTarget clear them so init rebuilds
   * it.
   */
  private boolean isTargetInitialized = false;
  private boolean isQueryInitialized = false;
  private boolean isTargetStereoInitialized = false;
  private boolean isQueryStereoInitialized = false;
  private boolean hasQueryEnhancedStereoLabel = false;
  private boolean hasTargetEnhancedStereoLabel = false;
  private boolean stereoSearchNeeded = false;


  public TetrahedralAndEnhancedStereoMatcher(final int searchType) {
    this.searchType = searchType;
  }

  @Override
  public boolean checkMapping(final Molecule queryMol, final Molecule targetMol, final int[] currentMapping, final int latestMatchedQueryAtom, final int latestMatchedTargetAtom) {


    // Hydrogen query atoms are accepted before any state is touched, so the cached mapping and
    // molecules keep their values from the previous call.
    if (queryMol.getAtom(latestMatchedQueryAtom).getAtno() == 1) {
      return true;
    }


    // Compared by reference, not equals: a new Molecule object resets the caches, while the same
    // object changed in place keeps its old cached data.
    if (query != queryMol) {
      setQuery(queryMol);
    }
    if (target != targetMol) {
      setTarget(targetMol);
    }

    // Cloned so that writing the new pair does not alter the caller's array.
    this.mapping = (int[]) currentMapping.clone();
    mapping[latestMatchedQueryAtom] = latestMatchedTargetAtom;

    init();

    // compareAtoms screens only the new pair; refine then runs over the whole mapping, and only if
    // that screen passes.
    return compareAtoms(latestMatchedQueryAtom, latestMatchedTargetAtom) ? refine() : false;
  }


  /**
   * Sets a new target and resets its cached data.
   *
   * @param target the new target
   */
  private void setTarget(final Molecule target) {
    this.isTargetInitialized = false;
    this.isTargetStereoInitialized = false;
    this.target = target;
  }

  /**
   * Sets a new query and resets its cached data.
   *
   * @param query the new query
   */
  private void setQuery(final Molecule query) {
    this.isQueryInitialized = false;
    this.isQueryStereoInitialized = false;
    this.query = query;
  }


  /**
   * Initializes the matcher for stereo atom matching.
   */
  private void init() {
    // Query data is built once per query object, and target data is built only after stereo search
    // is found to be needed, so a query without stereo atoms never touches the target.
    if (!isQueryInitialized) {
      this.qParities = getParities(query);
      this.queryNeighbors = getNeighbors(query);
      this.hasQueryEnhancedStereoLabel = hasEnhancedStereoLabel(query, isEnantiomerStereoSearchType(), isQueryAbsStereo());
      this.isQueryInitialized = true;
    }


    this.stereoSearchType = selectStereoSearchType();
    // Example: with searchType 3 and every query parity NONE or UNSPEC, the type is 0 and no
    // stereo check runs; with searchType 5 the check always runs.
    this.stereoSearchNeeded = !hasOnlyNonStereoAtoms(qParities) || stereoSearchType == 2;

    if (!stereoSearchNeeded) {
      return;
    }

    if (!isTargetInitialized) {
      this.targetNeighbors = getNeighbors(target);
      this.tParities = getParities(target);
      this.hasTargetEnhancedStereoLabel = hasEnhancedStereoLabel(target, isEnantiomerStereoSearchType(), isTargetAbsStereo());

      this.isTargetInitialized = true;
    }

    // Rebuilt on every call that needs stereo search, because it takes the current query and
    // target.
    matchingProcessor = new TetrahedralMatchingProcessor(
        selectStereoModel(),
        ParityMatchTable.get(stereoSearchType),
        query, target);


    // Enhanced containers are built only when either molecule has a label, using stereo-centre
    // flags from the processor; otherwise both are nulled, which turns off the enhanced table in
    // compareAtoms and enhancedMode in refine.
    if (hasQueryEnhancedStereoLabel || hasTargetEnhancedStereoLabel) {
      if (!isQueryStereoInitialized) {
        boolean[] queryStereoCenterInfo = matchingProcessor.calcQueryStereoCenterInfo(qParities);
        this.qEnhancedStereoGetter = getEnhancedStereoGetter(query, queryStereoCenterInfo, isEnantiomerStereoSearchType(), isQueryAbsStereo());
        isQueryStereoInitialized = true;
      }
      if (!isTargetStereoInitialized) {
        boolean[] targetStereoCenterInfo = matchingProcessor.calcTargetStereoCenterInfo(tParities);
        this.tEnhancedStereoGetter = getEnhancedStereoGetter(target, targetStereoCenterInfo, isEnantiomerStereoSearchType(), isTargetAbsStereo());
        isTargetStereoInitialized = true;
      }
    } else {
      this.qEnhancedStereoGetter = null;
      this.tEnhancedStereoGetter = null;
    }

    if (stereoSearchType == 2) {
      // in this search type the query parities of single member groups are corrected too
      EnhancedStereoUtil.correctSingleGroupParities(this.qParities, qEnhancedStereoGetter);
    }

    // Runs on every call that needs stereo search, against the cached target parity array and
    // after the containers are set.
    EnhancedStereoUtil.correctSingleGroupParities(this.tParities, tEnhancedStereoGetter);


  }

  private int selectStereoSearchType() {
    if (searchType != 5) {
      return 0;
    }
    return 2;
  }

  /**
   * ret[i][j] is the index of the ligand on atom i's j-th bond, so the order follows getLigand
   * order.
   */
  private int[][] getNeighbors(final Molecule mol) {
    final int[][] ret = new int[mol.getAtomCount()][];
    for (int i = 0; i < mol.getAtomCount(); i++) {
      final MolAtom atom = mol.getAtom(i);
      ret[i] = new int[atom.getBondCount()];
      for (int j = 0; j < ret[i].length; j++) {
        ret[i][j] = mol.indexOf(atom.getLigand(j));
      }
    }

    return ret;
  }

  private int selectStereoModel() {
    if (searchType != 5) {
      return 1;
    }
    return 2;
  }


  /**
   * Only NONE and UNSPEC count as non-stereo; an empty array returns true.
   */
  private boolean hasOnlyNonStereoAtoms(final Parity[] parities) {
    for (Parity p : parities) {
      if (p != Parity.NONE && p != Parity.UNSPEC) {
        return false;
      }
    }
    return true;
  }

  private boolean isEnantiomerStereoSearchType() {
    return stereoSearchType == 4;
  }

  /**
   * Always true, so the absolute-stereo option passed to the enhanced-stereo containers is fixed
   * for both molecules.
   */
  private boolean isQueryAbsStereo() {
    return true;
  }

  private boolean isTargetAbsStereo() {
    return true;
  }

  /**
   * Returns the matching of stereo parity info between atom indexes
   *
   * @param qIndex the index of the query atom
   * @param tIndex the index of the target atom
   * @return the matching of stereo parity info between atom indexes
   */
  private boolean compareAtoms(final int qIndex, final int tIndex) {
    if (!stereoSearchNeeded) {
      return true;
    }
    // The enhanced group-type table is used only when both containers exist.
    final EnhancedStereoMatchTable enhancedStereoMatchTable =
        (qEnhancedStereoGetter != null && tEnhancedStereoGetter != null) ? EnhancedStereoMatchTable.get(stereoSearchType) : null;

    final Parity qParity = qParities[qIndex];
    if (qParity == null) {
      return true;
    }
    // ODD or EVEN widens to the pair {ODD, EVEN}, so canMatchApprox gets both values for either
    // one; any other parity is passed alone.
    final Parity[] qParityGroup = getParityGroup(qParity);

    final Parity tParity = tParities[tIndex];
    if (tParity == null) {
      return true;
    }
    final Parity[] tParityGroup = getParityGroup(tParity);

    boolean canMatch = matchingProcessor.canMatchApprox(qIndex, tIndex, qParityGroup, tParityGroup);

    if (canMatch && enhancedStereoMatchTable != null) {
      // Even when the parities can match, the enhanced group types of the two atoms must also be
      // allowed by the table for the current search type.
      canMatch = enhancedStereoMatchTable.isMatching(qEnhancedStereoGetter.getStereoGroup(qIndex).getType(), tEnhancedStereoGetter.getStereoGroup(tIndex).getType());
    }
    return canMatch;
  }


  private Parity[] getParityGroup(final Parity parity) {
    if (parity == Parity.ODD || parity == Parity.EVEN) {
      return new Parity[]{Parity.ODD, Parity.EVEN};
    }
    return new Parity[]{parity};
  }


  /**
   * Gets parities for mol atoms.
   *
   * @param mol the molecule
   * @return the parity of only tetrahedral atoms
   */
  private Parity[] getParities(final Molecule mol) {
    // query bonds that can match a single bond are replaced on a copy of the molecule
    final Molecule clonedMol = replaceQueryBonds(mol);

    // The clone has the same atoms as the input, so indexes in the result line up with the
    // original molecule.
    final int count = clonedMol.getAtomCount();
    final Parity[] result = new Parity[count];
    for (int internalIndex = 0; internalIndex < count; internalIndex++) {
      final MolAtom atom = clonedMol.getAtom(internalIndex);
      // Adding a lone pair lets three-coordinate S, P or neutral N reach the four positions a
      // tetrahedral centre needs.
      final int lonePairCount = calculateLonePairCount(atom);


      // Example: neutral N with three bonds and no implicit H gives 3+0+1 = 4 and passes; positive
      // N with three bonds gives 3+0+0 = 3 and fails.
      final boolean hasSuitableBonds = atom.getBondCount() + atom.getImplicitHcount() + lonePairCount == 4
                                         && hasEnoughBondsForStereo(atom);

      final beldetia.struc.Parity parity = getLocalParity(clonedMol, internalIndex);

      // Only an atom that has suitable bonds and a tetrahedral parity type gets a real parity;
      // every other atom gets NONE, so the array never holds null.
      if (hasSuitableBonds && parity.type() == ParityType.TETRAHEDRAL) {
        final int localParity = parity.value().getInt();
        result[internalIndex] = Parity.fromParityInfo(localParity, true);
      } else {
        result[internalIndex] = Parity.NONE;
      }
    }
    return result;
  }

  private int calculateLonePairCount(final MolAtom atom) {
    final boolean isPositivelyCharged = atom.getCharge() > 0;
    final int atno = atom.getAtno();
    // Charge matters only for nitrogen; sulfur and phosphorus with exactly three bonds get one
    // lone pair whatever their charge.
    return ((atno == 16 || atno == 15 || (atno == 7 && !isPositivelyCharged))
                && atom.getBondCount() == 3) ? 1 : 0;
  }


  /**
   * Returns with the parity of the specified atom of the given molecule
   *
   * @param mol       the molecule containing the atom on which parity computation is performed
   * @param atomIndex the index of the atom of which the parity is computed
   * @return the parity of the atom
   */
  private beldetia.struc.Parity getLocalParity(final Molecule mol, final int atomIndex) {
    final int type = mol.getParityType(atomIndex);
    // Parity type 0 returns NO_PARITY without reading the local parity.
    if (type == 0) {
      return beldetia.struc.Parity.NO_PARITY;
    }
    final int localParity = mol.getLocalParity(atomIndex);
    final int correctedLocalParity = correctWigglyParity(localParity, mol.getAtom(atomIndex));
    return beldetia.struc.Parity.parity(type, correctedLocalParity);
  }

  private int correctWigglyParity(final int localParity, final MolAtom atom) {
    // Check if wiggly bond is attached to the stereo center or not.
    // If it's not on the stereo center, the parity is replaced.
    return (localParity == 3 && getAtomStereo(atom, localParity) == 0) ? 4 : localParity;
  }

  /**
   * correctWigglyParity uses only the branch for parity 3; the other cases return fixed values.
   */
  private int getAtomStereo(final MolAtom atom, final int parity) {
    switch (parity) {
      case 1:
      case 2:
      case 5:
      case 6:
        return 32;
      case 3: {
        final int bondCount = atom.getBondCount();
        int i;
        // Stops at the first bond whose stereo, seen from this atom, is 48; i == bondCount
        // afterwards means no such bond.
        for (i = 0; i < bondCount; i++) {
          if (atom.getBond(i).getStereo1(atom) == 48) {
            break;
          }
        }
        return (i == bondCount) ? 0 : 64;
      }
      default:
        return 0;
    }
  }

  /**
   * Returns false if it could be determined that atom isn't stereogenic.
   *
   * @param atom the atom to check
   * @return false if the atom cannot be a stereo center
   */
  private boolean hasEnoughBondsForStereo(final MolAtom atom) {
    // Fewer than two bonds can never pass the ligand counts below.
    if (atom.getBondCount() < 2) {
      return false;
    }
    int nonHLigands = 0;
    boolean hasDoubleBond = false;
    for (MolBond edge : atom.getBondArray()) {
      // Any triple bond rules the atom out at once, whatever its other bonds are.
      if (edge.getType() == MolBond.TRIPLE) {
        return false;
      }
      if (edge.getType() == MolBond.DOUBLE) {
        hasDoubleBond = true;
      }
      if (!MatcherUtil.isPlainH(edge.getOtherAtom(atom))) {
        nonHLigands++;
      }
    }
    // Example: a carbon with a double bond to O and single bonds to C and H has two non-H ligands
    // and passes; a carbon with two C and two H has two and fails, as it needs three.
    if (hasDoubleBond) {
      return nonHLigands >= 2;
    } else {
      return nonHLigands >= 3;
    }
  }

  private void logBonds(final String msg, final Molecule mol) {
    // The check keeps the bond-type stream from being built unless FINER logging is on.
    if (LOGGER.isLoggable(Level.FINER)) {
      LOGGER.finer(msg);
      LOGGER.finer(mol.bonds().stream()
          .map(bond -> bond.getBondType().toString())
          .toList()
          .toString());
    }
  }

  private Molecule replaceQueryBonds(final Molecule mol) {
    // Returns the input itself when no query bond can match a single bond; otherwise only a clone
    // is changed, so the caller's molecule stays unchanged.
    if (mol.bonds().stream()
        .noneMatch(bond -> bond.getBondType().isQueryBond()
                               && areMatchingBondTypes(bond.getType(), MolBond.SINGLE))) {
      return mol;
    }

    logBonds("Bondtypes before replacing:", mol);

    final Molecule clonedMol = mol.clone();
    clonedMol.bonds().stream()
        .filter(bond -> bond.getBondType().isQueryBond())
        .filter(bond -> areMatchingBondTypes(bond.getType(), MolBond.SINGLE))
        .forEach(bond -> {
          bond.setType(MolBond.SINGLE);
          // Both end atoms are rechecked after each change, before getParities reads their bonds
          // and implicit H counts.
          bond.getAtom1().valenceCheck();
          bond.getAtom2().valenceCheck();
        });

    logBonds("Bondtypes after replacing:", clonedMol);
    return clonedMol;
  }

  /**
   * Type 0 on either side matches anything, codes 5, 6 and 7 each match two concrete types, and
   * any other code must be equal.
   */
  private boolean areMatchingBondTypes(final int q, final int t) {
    if (q == 0 || t == 0) {
      return true;
    }
    switch (q) {
      case 5:
        return t == MolBond.SINGLE || t == MolBond.DOUBLE;

      case 6:
        return t == MolBond.SINGLE || t == MolBond.AROMATIC;

      case 7:
        return t == MolBond.DOUBLE || t == MolBond.AROMATIC;

      default:
        return q == t;
    }
  }

  /**
   * Every mapped query atom is rechecked, not just the new one, because canMatch accepts an atom
   * while any non-H neighbour is unmapped, and a later pair can settle it.
   */
  private boolean refine() {
    if (!stereoSearchNeeded) {
      return true;
    }

    final boolean enhancedMode = (qEnhancedStereoGetter != null && tEnhancedStereoGetter != null);
    for (int qIndex = 0; qIndex < qParities.length; qIndex++) {
      // Atoms in OR/AND query groups are checked only as groups; all others are checked one by
      // one.
      final boolean checkEnhancedMatchOnly = getCheckEnhancedMatchOnly(enhancedMode, qIndex);

      if (checkEnhancedMatchOnly && !refineEnhancedGroup(qIndex)) {
        return false;
      }

      if (!checkEnhancedMatchOnly) {
        final int tIndex = mapping[qIndex];
        if (tIndex < -1) { //end of found mapping
          return true;
        } else if (tIndex != -1 && !canMatch(qIndex, tIndex, false)) {
          return false;
        }
      }
    }
    return true;
  }

  private boolean getCheckEnhancedMatchOnly(final boolean enhancedMode, final int qIndex) {
    if (!enhancedMode) {
      return false;
    }
    EnhancedStereoGroup.Type qType = qEnhancedStereoGetter.getStereoGroup(qIndex).getType();
    // Only OR and AND query groups switch to group checking; ABS, NONE and other types are checked
    // atom by atom.
    return qType == EnhancedStereoGroup.Type.OR || qType == EnhancedStereoGroup.Type.AND;
  }

  private boolean canMatch(final int qIndex, final int tIndex, final boolean reverse) {
    // Each query ligand is translated to its target image through the mapping, in the query's
    // ligand order.
    int[] qNeighbours = queryNeighbors[qIndex];
    int[] tNeighbours = new int[qNeighbours.length];
    for (int i = 0; i < qNeighbours.length; i++) {
      tNeighbours[i] = mapping[qNeighbours[i]];
    }

    // The check is put off while a non-H query neighbour is still unmapped, because the ligand
    // order cannot be compared yet.
    if (MatcherUtil.hasNonHUnmatchedAtom(tNeighbours, query, qNeighbours)) {
      return true;
    }

    // Both lists are completed with any ligands still missing and their H indexes corrected before
    // the parity class is compared.
    tNeighbours = MatcherUtil.correctHIndex(MatcherUtil.addMissingNeighbour(tNeighbours, targetNeighbors[tIndex]), target);
    qNeighbours = MatcherUtil.correctHIndex(MatcherUtil.addMissingNeighbour(qNeighbours, queryNeighbors[qIndex]), query);
    Parity qParity = qParities[qIndex];
    if (reverse) {
      // reverse inverts the query parity; refineAsGroup uses it to test a whole group in inverted
      // form.
      qParity = qParity.getOpposite();
    }
    Parity tParity = tParities[tIndex];

    // when the ligand order of the query and target atoms differs in parity class,
    // the target parity is flipped

    if (qParity.isLigandNumberingDependent() && tParity.isLigandNumberingDependent()
          && qNeighbours.length <= 4 && tNeighbours.length <= 4
          && !isSameParityClass(qNeighbours, tNeighbours)) {
      tParity = tParity.getOpposite();
    }
    return matchingProcessor.getMatching(qIndex, tIndex, qParity, tParity);
  }



  /**
   * First the mapped members must land in a single target group; then, once every ligand of every
   * member is mapped, the group is checked as a whole.
   */
  private boolean refineEnhancedGroup(final int qIndex) {
    final EnhancedStereoGroup qGroup = qEnhancedStereoGetter.getStereoGroup(qIndex);
    final int[] qGroupIndexes = qEnhancedStereoGetter.getStereoGroupMembers(qGroup);

    if (!refineByTargetGroup(qIndex, qGroupIndexes)) {
      return false;
    }

    final int[] qGroupNeighbourhoodIndexes = getQueryNeighbourhood(qGroupIndexes);
    // Compared by reference to INVALID, so the group check waits until the whole neighbourhood is
    // mapped.
    if (getTargetIndexes(qGroupNeighbourhoodIndexes) != INVALID) {
      return refineAsGroup(qIndex, qGroupIndexes);
    }

    return true;
  }

  private int[] getQueryNeighbourhood(final int[] qIndexes) {
    // The result may repeat indexes and include the members themselves; it is used only to test
    // whether everything is mapped.
    return Arrays.stream(qIndexes).flatMap(i -> Arrays.stream(queryNeighbors[i])).toArray();
  }

  private boolean refineAsGroup(final int qIndex, final int[] qIndexes) {
    // An unmapped qIndex is accepted; the group is judged later, from a member that is mapped.
    if (mapping[qIndex] <= -1) {
      return true;
    }
    final int[] tIndexes = getTargetIndexes(qIndexes);
    if (tIndexes == INVALID) {
      return true;
    }
    // Example: an AND group of two centres matches if both match as drawn or both match inverted,
    // but not one each way.
    return isMatching(qIndexes, tIndexes, false) || isMatching(qIndexes, tIndexes, true);
  }

  private boolean isMatching(final int[] qIndexes, final int[] tIndexes, final boolean reverse) {
    for (int i = 0; i < qIndexes.length; i++) {
      if (!canMatch(qIndexes[i], tIndexes[i], reverse)) {
        return false;
      }
    }
    return true;
  }

  private boolean refineByTargetGroup(final int qIndex, final int[] qIndexes) {
    // Nothing is checked until qIndex is mapped, and getTargetIndexes then returns INVALID until
    // every member of its query group is mapped.
    if (mapping[qIndex] > -1) {
      final int[] tIndexes = getTargetIndexes(qIndexes);
      if (tIndexes == INVALID) {
        return true;
      }
      // Target atoms in NONE groups are dropped; all others must share the group of the first one
      // left, compared with equals.
      final IntVector tIndexesWithOutNone = removeNONEGroupType(tIndexes);
      if (tIndexesWithOutNone.isEmpty()) {
        return true;
      }
      final EnhancedStereoGroup tGroup = tEnhancedStereoGetter.getStereoGroup(tIndexesWithOutNone.get(0));

      // With search type 2 the target group must also lie wholly inside the hit, so a target group
      // split between hit and non-hit atoms fails.
      if (stereoSearchType == 2 && !allTargetGroupMembersBelongToHit(tIndexes, tGroup)) {
        return false;
      }

      for (int i = 1; i < tIndexesWithOutNone.size(); i++) {
        assert tIndexesWithOutNone.get(i) != -1;
        final EnhancedStereoGroup tGroupCurrent = tEnhancedStereoGetter.getStereoGroup(tIndexesWithOutNone.get(i));
        if (!tGroupCurrent.equals(tGroup)) {
          return false; // mixed group hit
        }
      }
    }
    return true;
  }

  private boolean allTargetGroupMembersBelongToHit(final int[] tIndexes, final EnhancedStereoGroup tGroup) {
    if (tGroup.getType() == EnhancedStereoGroup.Type.NONE || tGroup.getType() == EnhancedStereoGroup.Type.ABS) {
      // NONE and ABS stereo group type has no meaningful members... so no actual check needed
      return true;
    }
    // Every member of the target group must appear among the images, found by searching tIndexes.
    final int[] stereoGroupMembers = tEnhancedStereoGetter.getStereoGroupMembers(tGroup);
    for (int groupMember : stereoGroupMembers) {
      if (!ArrayTools.contains(tIndexes, groupMember)) {
        return false;
      }
    }
    return true;
  }

  private IntVector removeNONEGroupType(final int[] tIndexes) {
    // Keeps the input order, so get(0) is the first non-NONE image in query group order.
    final IntVector result = new IntVector(tIndexes.length);
    for (int targetIndex : tIndexes) {
      if (tEnhancedStereoGetter.getStereoGroup(targetIndex).getType() != EnhancedStereoGroup.Type.NONE) {
        result.add(targetIndex);
      }
    }
    return result;
  }

  private int[] getTargetIndexes(final int[] qIndexes) {
    // Any index below 0 (unmapped, or an end mark) gives INVALID; otherwise result[i] is the image
    // of qIndexes[i].
    if (Arrays.stream(qIndexes).anyMatch(i -> mapping[i] <= -1)) {
      return INVALID;
    }
    return Arrays.stream(qIndexes).map(i -> mapping[i]).toArray();
  }

  private boolean isSameParityClass(final int[] qNeighbours, final int[] tNeighbours) {
    // Reads exactly four entries from each list, after canMatch has completed both lists.
    return MolAtom.isSameParityClass(
        qNeighbours[0], qNeighbours[1], qNeighbours[2], qNeighbours[3],
        tNeighbours[0], tNeighbours[1], tNeighbours[2], tNeighbours[3]);
  }

  private boolean hasEnhancedStereoLabel(final Molecule mol, final boolean isEnantiomerStereoSearchType, final boolean isMolAbsolutStereoOption) {
    return EnhancedStereoDataContainer.hasEnhancedStereoLabel(mol, isEnantiomerStereoSearchType, isMolAbsolutStereoOption);
  }

  private EnhancedStereoDataContainer getEnhancedStereoGetter(final Molecule mol, final boolean[] isStereoCenter, final boolean isEnantiomerStereoSearchType, final boolean isMolAbsStereo) {
    return new EnhancedStereoDataContainer(mol, isStereoCenter, isEnantiomerStereoSearchType, isMolAbsStereo);
  }

}
