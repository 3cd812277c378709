package beldetia.sss.search.matcher.regionalized;

import beldetia.sss.search.matcher.BondPair;
import beldetia.struc.BondType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * * This class checks for every new atom pair after search added in {@link beldetia.sss.search.matcher.BondPair} object if there is still no explicit
 * hydrogen conflict in query and target. It also checks implicit hydrogens in target and query.
 */
public class HydrogenCountChecker implements GenericTautomerSearchChecker {

  public static class HydrogenCountException extends GenericTautomerSearchCheckerException {
    private static final long serialVersionUID = -7279881863060350510L;

    public HydrogenCountException(String string) {
    }
  }

  private Molecule queryKekuleOrigMol;// this is the original kekulized query. TOCHECK if it is OK to contain the added H.
  private EvolvingGenericTautomer targetEvolvingGenericTautomer;// this is the one expanded to the possible tautomeric
                                                                // forms with all electrons removed from
                                                                // the regions
  private Map<MolAtom, Integer> queryAtomsWithExplicitHydrogens;
  private Map<MolAtom, Integer> queryAtomsWithHCountProperty;
  private Molecule targetKekuleOrigMol; // this is the original kekulized target.

  public HydrogenCountChecker(Molecule queryKekuleOrigMol, EvolvingGenericTautomer targetEvolvingGenericTautomer,
      Molecule targetKekuleOrigMol) {
    this.queryKekuleOrigMol = queryKekuleOrigMol;
    this.targetEvolvingGenericTautomer = targetEvolvingGenericTautomer;
    this.targetKekuleOrigMol = targetKekuleOrigMol;
    // Both maps are built once from the query here, and addMatch only reads them.
    queryAtomsWithExplicitHydrogens = getQueryAtomsWithExplicitH();
    queryAtomsWithHCountProperty = getQueryAtomsWithHCount();
  }

  private Map<MolAtom, Integer> getQueryAtomsWithExplicitH() {
    Map<MolAtom, Integer> queryAtomsToCheck = new HashMap<>();

    for (MolAtom atom : queryKekuleOrigMol.getAtomArray()) {
      int explicitHcount = atom.getExplicitHcount();
      // Only atoms with at least one explicit hydrogen are recorded.
      if (explicitHcount > 0)
        queryAtomsToCheck.put(atom, explicitHcount);
    }

    return queryAtomsToCheck;
  }

  private Map<MolAtom, Integer> getQueryAtomsWithHCount() {
    Map<MolAtom, Integer> queryAtomsToCheck = new HashMap<>();

    for (MolAtom atom : queryKekuleOrigMol.getAtomArray()) {
      int hProp = atom.getQPropAsInt("H");

      // -1 is taken as "no H query property", so only atoms that carry one are recorded.
      if (hProp != -1)
        queryAtomsToCheck.put(atom, hProp);
    }

    return queryAtomsToCheck;
  }

  @Override
  public boolean addMatch(BondPair bondPair) {
    // With no query atom carrying explicit H or an H property, there is nothing to compare, so
    // every pair is accepted.
    if (queryAtomsWithExplicitHydrogens.isEmpty() && queryAtomsWithHCountProperty.isEmpty())
      return true;

    // Both end atoms of the new bond pair are checked; each entry holds {query atom index, target
    // atom index}.
    List<int[]> atomPairs = Lists.newArrayList(new int[]{bondPair.qAtom1Idx, bondPair.tAtom1Idx},
        new int[]{bondPair.qAtom2Idx, bondPair.tAtom2Idx});

    for (int[] matchingPair : atomPairs) {
      int targetAtomIdx = matchingPair[1];
      int queryAtomIdx = matchingPair[0];

      MolAtom queryAtom = queryKekuleOrigMol.getAtom(queryAtomIdx);
      MolAtom targetAtom = targetEvolvingGenericTautomer.getAtom(targetAtomIdx); // this is the atom in the
                                                                                 // target GenericTautomer copy
      // to check which bonds are query bonds
      MolAtom targetKekuleAtom = targetKekuleOrigMol.getAtom(targetAtomIdx);// this is the atom in the kekulized
      // target. We check this to get its valence
      if (queryAtomsWithExplicitHydrogens.containsKey(queryAtom)) { // check non-hydrogen atoms with explicit H in the query
        int queryAtomExplicitHCount = queryAtomsWithExplicitHydrogens.get(queryAtom); // this is from the original query
        int estimatedHCount = getEstimatedHCount(targetAtom, targetKekuleAtom);

        // An explicit H count is a lower bound: the target may have more hydrogens, and only fewer
        // rejects the match.
        if (queryAtomExplicitHCount > estimatedHCount)
          return false;
      }

      if (queryAtomsWithHCountProperty.containsKey(queryAtom)) {
        int queryAtomHCountProp = queryAtomsWithHCountProperty.get(queryAtom);
        int estimatedHCount = getEstimatedHCount(targetAtom, targetKekuleAtom);

        // The H property demands an exact count, so H2 rejects a target estimated at 1 or at 3.
        if (queryAtomHCountProp != estimatedHCount)
          return false;
      }
    }
    return true;
  }

  /**
   * Estimates hydrogens as getValence() of the kekulized target atom minus the bond orders in the
   * tautomer copy. For example, valence 3 with one double and one aromatic bond gives 3 - 2 - 1 =
   * 0. Bonds to hydrogen atoms are skipped, so explicit target H does not lower the estimate.
   */
  private int getEstimatedHCount(MolAtom targetAtom, MolAtom targetKekuleAtom) {
    int estimatedValence = targetKekuleAtom.getValence();
    int estimatedHCount = estimatedValence;

    for (MolBond bond : targetAtom.bonds()) {
      if (bond.getOtherAtom(targetAtom).getAtno() == 1) {
        continue; // TOCHECK there could be isotopic H sss-ed
      }

      // query and aromatic bonds count as one
      if (bond.getBondType().isQueryBond())
        estimatedHCount--;
      else if (bond.getBondType() == BondType.AROMATIC)
        estimatedHCount--;
      else
        estimatedHCount = estimatedHCount - bond.getType();
    }
    return estimatedHCount;
  }

}
