/*
 * Turns a single substructure hit, given as a target atom index per query atom index, into the set
 * of matched (query bond index, target bond index) pairs. For each query bond it maps both end
 * atoms through the hit and takes the target bond between their images. Iteration yields the pairs
 * in hash-set order.
 */
package beldetia.sss.search.matcher.regionalized;

import beldetia.sss.search.SearchHit;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * <p>
 * * This class is used to keep track of atom mapping when regionalised search is used. It holds all matching query-target bond pairs (by bond index) as a set of
 * {@link BondMapEntry}.
 */
public class MatchingBondPairs implements Iterable<MatchingBondPairs.BondMapEntry> {
  public static class BondMapEntry {
    public int qBondIndex;
    public int tBondIndex;

    public BondMapEntry(int qBondIndex, int tBondIndex) {
      this.qBondIndex = qBondIndex;
      this.tBondIndex = tBondIndex;
    }

    @Override
    public int hashCode() {
      // Operator precedence makes this (q + t) << 8, e.g. q=1, t=2 gives 768; equal entries still
      // share a hash.
      return qBondIndex + tBondIndex << 8;
    }

    @Override
    public boolean equals(Object obj) {
      BondMapEntry o = (BondMapEntry) obj;
      return qBondIndex == o.qBondIndex && tBondIndex == o.tBondIndex;
    }

    public int getQBondIndex() {
      return qBondIndex;
    }

    public int getTBondIndex() {
      return tBondIndex;
    }
  }

  Set<BondMapEntry> bondMap = new HashSet<BondMapEntry>();

  public MatchingBondPairs(Molecule q, Molecule t, SearchHit searchHit) {
    MolAtom[] qaa = q.getAtomArray();
    for (int qAI = 0; qAI < qaa.length; qAI++) {
      MolAtom qA = qaa[qAI];
      MolBond[] n = qA.getBondArray();
      // Each query bond is reached from both of its ends, and the set keeps the repeated pair only
      // once.
      for (MolBond qBond : n) {
        MolAtom qB = qBond.getOtherAtom(qA);
        MolAtom tA = t.getAtom(searchHit.getSingleHit()[q.indexOf(qA)]);
        MolAtom tB = t.getAtom(searchHit.getSingleHit()[q.indexOf(qB)]);
        MolBond tBond = tA.getBondTo(tB);
        assert tBond != null;
        bondMap.add(new BondMapEntry(q.indexOf(qBond), t.indexOf(tBond)));
      }
    }
  }

  @Override
  public Iterator<BondMapEntry> iterator() {
    return bondMap.iterator();
  }

}
