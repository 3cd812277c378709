/*
 * Keeps a running budget of deuterium (mass number 2) or tritium hydrogens on the target and
 * spends it as query atoms that carry the same isotope are matched. The constructor sums target
 * counts per region from the region's Sgroup data, and per lone atom from its bonded hydrogens. It
 * also collects the query atoms that have such neighbours. Each addMatch call checks both atom
 * pairs of a bond pair and throws when the target side cannot cover the query count. Every change
 * to either map is logged in the region matcher's log as an object whose revert() undoes it.
 */
package beldetia.sss.search.matcher.regionalized;

import beldetia.sss.search.datasgroup.ElectronAndDTMatchingChecker;
import beldetia.sss.search.matcher.BondPair;
import beldetia.sss.search.matcher.RegionMatchingLogger;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * * This class checks for every new atom pair after search added in {@link beldetia.sss.search.matcher.BondPair} object if there are still enough isotopic
 * hydrogens in the target for the mapped query atoms.
 */

public class IsotopeHCountChecker implements GenericTautomerSearchChecker {

  public static class IsotopeHCountException extends GenericTautomerSearchCheckerException {
    private static final long serialVersionUID = -7279881863060350510L;

    public IsotopeHCountException(String string) {
    }
  }

  private Molecule queryKekuleOrigMol;// this is the original kekulized query.
  /**
   * Keyed by query atom index; an entry is removed once its count has been charged against the
   * target, so each query atom is checked only once.
   */
  private Map<Integer, Integer> queryAtomsWithIsotopeH; // (queryKekulizedOrigAtoms.indexOf(qAtom)) --> (deuterium)
                                                        // or tritium count
  private Molecule targetKekuleOrigMol; // this is the original kekulized target.

  /**
   * Each key is the set of atom indices of one region, or a single atom outside every counted
   * region; an entry is dropped when its count reaches zero.
   */
  private Map<Set<Integer>, Integer> targetIsotopeHCounts; // Inds of kekulised target Atoms --> HCount
  private int massNo;
  private RegionMatcher regionMatcher;

  public IsotopeHCountChecker(Molecule queryKekuleOrigMol, RegionRepresentative[] regions, Molecule targetKekuleOrigMol,
      int massNo, RegionMatcher regionMatcher) {
    this.queryKekuleOrigMol = queryKekuleOrigMol;
    this.targetKekuleOrigMol = targetKekuleOrigMol;
    // massNo must be set before the maps are built, because getIsotopeHCounts and getDCount both
    // read it.
    this.massNo = massNo;
    this.regionMatcher = regionMatcher;

    targetIsotopeHCounts = getIsotopeHCounts(regions);
    queryAtomsWithIsotopeH = getQueryAtomsWithIsotopeH();
  }

  private Map<Set<Integer>, Integer> getIsotopeHCounts(RegionRepresentative[] regions) {
    Map<Set<Integer>, Integer> ret = new HashMap<>();

    for (RegionRepresentative representative : regions) {
      // Despite the name, dCount holds the tritium count when massNo is not 2.
      int dCount = massNo == 2 ? ElectronAndDTMatchingChecker.getDCount(representative.getSgroup().getData())
          : ElectronAndDTMatchingChecker.getTCount(representative.getSgroup().getData());

      // A region with a zero count gets no entry, so its atoms are not in allTautomerAtoms and may
      // receive single-atom entries below.
      if (dCount != 0) {
        HashSet<Integer> tautomerRegionAtoms = new HashSet<>();
        // The region's atoms are the end points of its bonds, e.g. bonds 1-2 and 2-3 give the set
        // {1, 2, 3}.
        for (Regionalized.BondEndPoints bondEndPoints : representative.getRegionBonds()) {
          tautomerRegionAtoms.add(bondEndPoints.larger);
          tautomerRegionAtoms.add(bondEndPoints.smaller);
        }
        ret.put(tautomerRegionAtoms, dCount);
      }
    }
    Set<Integer> allTautomerAtoms = new HashSet<>();
    for (Set<Integer> tautomerInds : ret.keySet()) {
      allTautomerAtoms.addAll(tautomerInds);
    }
    // atoms outside the regions get their own single-atom entry
    for (MolAtom atom : targetKekuleOrigMol.getAtomArray()) {
      int dCount = getDCount(atom);
      if (dCount > 0) {
        int atomInd = targetKekuleOrigMol.indexOf(atom);
        // An atom inside a counted region is budgeted only through that region's entry.
        if (!allTautomerAtoms.contains(atomInd)) {
          ret.put(Sets.newHashSet(atomInd), dCount);
        }
      }
    }
    return ret;
  }

  private Map<Integer, Integer> getQueryAtomsWithIsotopeH() {
    Map<Integer, Integer> queryAtomsToCheck = new HashMap<>();

    for (MolAtom atom : queryKekuleOrigMol.getAtomArray()) {
      int dCount = getDCount(atom);

      if (dCount > 0)
        queryAtomsToCheck.put(queryKekuleOrigMol.indexOf(atom), dCount);
    }

    return queryAtomsToCheck;
  }

  /**
   * Counts bonded neighbours with atomic number 1 whose mass number equals massNo, so with massNo
   * 3 it counts tritium despite the name.
   */
  private int getDCount(MolAtom atom) {
    int explicitDcount = 0;
    for (MolBond bond : atom.bonds()) {
      MolAtom otherAtom = bond.getOtherAtom(atom);
      if (otherAtom.getAtno() == 1 && otherAtom.getMassno() == massNo) {
        explicitDcount++;
      }
    }
    return explicitDcount;
  }

  /**
   * Returns true or throws IsotopeHCountException; it never returns false.
   */
  @Override
  public boolean addMatch(BondPair bondPair) {
    // Once every query entry has been consumed, the map is empty and all later matches pass here.
    if (queryAtomsWithIsotopeH.isEmpty())
      return true;
    int[][] matchingAtomPairs = new int[][]{new int[]{bondPair.qAtom1Idx, bondPair.tAtom1Idx},
        new int[]{bondPair.qAtom2Idx, bondPair.tAtom2Idx}};

    for (int[] pair : matchingAtomPairs) {
      int qAtom = pair[0];
      int tAtom = pair[1];

      // A null count means the query atom needs no isotope hydrogens or was already charged in an
      // earlier bond pair.
      Integer qDCount = queryAtomsWithIsotopeH.get(qAtom);
      if (qDCount != null) {
        int tDCount = 0;
        Set<Integer> targetRegion = getTargetRegionOfAtom(tAtom);

        // No set contains the target atom when it never had such hydrogens or when its set's
        // budget was used up and removed.
        if (targetRegion == null) {
          throw new IsotopeHCountException(getErrorString());
        } else {
          tDCount = targetIsotopeHCounts.get(targetRegion);
        }

        // Example: a region holding 2 deuteriums matched by a query atom needing 1 keeps 1; a
        // second query atom needing 2 then fails here.
        if (qDCount > tDCount) {
          throw new IsotopeHCountException(getErrorString());
        } else {
          queryAtomsWithIsotopeH.remove(qAtom);
          RegionMatchingLogger.RevertibleRegionMatchingChange qIsotopeCountChange = getQueryIsotopeCountChange(qAtom,
              qDCount);
          regionMatcher.getLogOut().addChange(qIsotopeCountChange);

          // A budget used up exactly is removed rather than kept at zero, so getTargetRegionOfAtom
          // no longer finds it.
          if (qDCount == tDCount) {
            targetIsotopeHCounts.remove(targetRegion);
          } else {
            targetIsotopeHCounts.put(targetRegion, tDCount - qDCount.intValue());
          }
          // The logged value is the count before this match, which revert() writes back even if
          // the entry was removed.
          RegionMatchingLogger.RevertibleRegionMatchingChange tIsotopeCountChange = getTargetIsotopeCountChange(
              targetRegion, tDCount);
          regionMatcher.getLogOut().addChange(tIsotopeCountChange);
        }
      }
    }
    return true;
  }

  /**
   * revert() puts back the target set's count captured when the change was created.
   */
  private RegionMatchingLogger.RevertibleRegionMatchingChange getTargetIsotopeCountChange(Set<Integer> targetRegion,
      int tDCount) {
    RegionMatchingLogger.RevertibleRegionMatchingChange tIsotopeCountChange = new RegionMatchingLogger.RevertibleRegionMatchingChange() {
      @Override
      public void revert() {
        targetIsotopeHCounts.put(targetRegion, tDCount);
      }
    };
    return tIsotopeCountChange;
  }

  /**
   * revert() re-adds the query atom with its count, so the atom is checked again.
   */
  private RegionMatchingLogger.RevertibleRegionMatchingChange getQueryIsotopeCountChange(int atom, Integer dCount) {
    RegionMatchingLogger.RevertibleRegionMatchingChange qIsotopeCountChange = new RegionMatchingLogger.RevertibleRegionMatchingChange() {
      @Override
      public void revert() {
        queryAtomsWithIsotopeH.put(atom, dCount);
      }
    };
    return qIsotopeCountChange;
  }

  private String getErrorString() {
    // Any mass number other than 2 gets the tritium message.
    return massNo == 2 ? "too few target deuteriums." : "too few target tritiums.";
  }

  /**
   * Scans every key; if several sets contain the atom, the one met last in the map's iteration
   * order is returned.
   */
  private Set<Integer> getTargetRegionOfAtom(int tAtom) {
    Set<Integer> region = null;
    for (Set<Integer> targetRegion : targetIsotopeHCounts.keySet()) {
      if (targetRegion.contains(tAtom)) {
        region = targetRegion;
      }
    }
    return region;
  }

}
