/*
 * Narrows a search map so that every query atom in a ring can map only to target atoms in a ring.
 * Setting a query or target stores its search data and molecule and clears the cached
 * ring-membership bit set. compareAllAtoms rebuilds any cleared set by running a ring classifier
 * on the molecule and translating the result into search-data indices, then ANDs each ring atom's
 * row with the target set. The other matcher hooks do nothing: options are ignored, no hydrogen
 * counts as special and refine leaves the map unchanged.
 */
package beldetia.sss.search;

import beldetia.core.calculations.BondClassifier;
import beldetia.core.calculations.RingClassifier;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.enumeration.supergraph.util.SupergraphBondClassifier;
import beldetia.sss.search.model.ReadOnlySearchData;
import beldetia.sss.search.model.SearchDataAtomMapper;
import beldetia.sss.search.molstack.MolStack;
import beldetia.sss.search.searchmap.SearchMap;
import beldetia.struc.Molecule;

import java.util.BitSet;

/**
 * Finds all the atoms that are part of a ring in a query, then finds all the
 * corresponding atoms in a target that are part of a ring.
 */
public class SearchRingAtomMatcher implements MoleculeMatcher {

    /**
     * Bit i is set when search-data atom i is a ring atom; null means the set has not yet been
     * built for the current target or query.
     */
    private BitSet targetRingMembership;
    private BitSet queryRingMembership;
    private ReadOnlySearchData targetSearchData;
    private ReadOnlySearchData querySearchData;
    private Molecule query;
    private Molecule target;

    @Override
    public void setTarget(ReadOnlySearchData targetSearchData, MolStack targetMolStack) {
        target = targetSearchData.getMolecule();
        this.targetSearchData = targetSearchData;
        targetRingMembership = null;
    }

    @Override
    public void setQuery(ReadOnlySearchData querySearchData, MolStack queryMolStack) {
        query = querySearchData.getMolecule();
        this.querySearchData = querySearchData;
        queryRingMembership = null;
    }

    @Override
    public void setSearchOptions(MolSearchOptions searchOptions) {
    }

    @Override
    public void compareAllAtoms(SearchMap map) {
        if (queryRingMembership == null) {
            fillQueryRingMembership();
        }
        if (targetRingMembership == null) {
            fillTargetRingMembership();
        }
        // ring atoms of the query may only map to ring atoms of the target
        int qMatomIndex = -1;
        // Query atoms outside rings leave their rows untouched, so they may still map to ring
        // atoms in the target.
        while ((qMatomIndex = queryRingMembership.nextSetBit(qMatomIndex + 1)) != -1) {
            map.andRowWithoutStack(qMatomIndex, targetRingMembership);
        }
    }

    private void fillTargetRingMembership() {
        BitSet ringMembership = new BitSet(targetSearchData.getAtomCount());
        // A Supergraph target gets the classifier built for supergraphs, while the query always
        // uses BondClassifier.
        RingClassifier rc = (target instanceof Supergraph) ? new SupergraphBondClassifier() : new BondClassifier();
        fillRingMembership(target, targetSearchData, ringMembership, rc, targetSearchData.getAtomCount());
        targetRingMembership = ringMembership;
    }

    private void fillQueryRingMembership() {
        BitSet ringMembership = new BitSet(querySearchData.getAtomCount());
        RingClassifier rc = new BondClassifier();
        fillRingMembership(query, querySearchData, ringMembership, rc, querySearchData.getAtomCount());
        queryRingMembership = ringMembership;
    }

    /**
     * classify must run before isRingAtom is read. Search-data indices that map to a negative
     * molecule index keep their bit clear, so such atoms count as outside any ring.
     */
    private void fillRingMembership(Molecule molecule, SearchDataAtomMapper innerToRearrangedMapper, BitSet ringMembership, RingClassifier rc, int matomLength) {
        rc.classify(molecule);
        for (int matomIndex = 0; matomIndex < matomLength; matomIndex++) {
            int atomIndex = innerToRearrangedMapper.getInnerToRearrangedMap(matomIndex);
            if (atomIndex >= 0) {
                ringMembership.set(matomIndex, rc.isRingAtom(atomIndex));
            }
        }
    }

    @Override
    public boolean isSpecialQueryH(int atomInd,
            MolStack molStack) {
        return false;
    }

    @Override
    public boolean isSpecialTargetH(int atomInd,
            MolStack molStack) {
        return false;
    }

    @Override
    public void refine(int depth, SearchMap map, int[] idxAlgOnly) {
    }
}
