package beldetia.sss.search;

import beldetia.sss.search.model.ReadOnlySearchData;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Maps a hit of the search's inner atoms back to the atoms of the (rearranged) query and target:
 * one target index per query atom. A target hydrogen that is not an atom of the target molecule
 * (an implicit H of target atom k) is given as -k ({@code Integer.MIN_VALUE} for k = 0), as are
 * query hydrogens left out of the search whose heavy neighbour's target has no free explicit H.
 * Query atoms left out of the search otherwise (excluded atoms, lone pairs) get -1.
 */
class SingleHitRecalculator {

    private final ReadOnlySearchData query;
    private final ReadOnlySearchData target;
    private final int[] excludedIdxInQuery;

    SingleHitRecalculator(ReadOnlySearchData query, ReadOnlySearchData target, int[] nonInitializedExcludedIdxInQuery) {
        this.query = query;
        this.target = target;
        this.excludedIdxInQuery = nonInitializedExcludedIdxInQuery;
    }

    int[] restoreSingleHitIndexes(int[] internalHit) {
        Molecule qmol = query.getMolecule();
        int[] hit = new int[qmol.getAtomCount()];
        java.util.Arrays.fill(hit, -1);
        java.util.BitSet used = new java.util.BitSet();
        for (int q = 0; q < internalHit.length; q++) {
            int r = query.getInnerToRearrangedMap(q);
            if (r >= 0 && r < hit.length) {
                hit[r] = toTarget(internalHit[q]);
                if (hit[r] >= 0) {
                    used.set(hit[r]);
                }
            }
        }
        // query hydrogens not in the search: matched to a free H of the heavy neighbour's target atom
        for (int r = 0; r < hit.length; r++) {
            MolAtom a = qmol.getAtom(r);
            if (query.getRearrangedToInnerMap(r) >= 0 || a.getAtno() != MolAtom.HYDROGEN || a.getBondCount() != 1
                    || isExcluded(r)) {
                continue;
            }
            int heavy = hit[qmol.indexOf(a.getLigand(0))];
            if (heavy >= 0) {
                hit[r] = freeHydrogen(heavy, used);
            }
        }
        return hit;
    }

    private int toTarget(int inner) {
        if (inner < 0) {
            return inner;
        }
        int r = target.getInnerToRearrangedMap(inner);
        if (r >= 0) {
            return r;
        }
        return implicitCode(target.getInnerToRearrangedMap(target.getNeighbors(inner)[0]));
    }

    private int freeHydrogen(int targetHeavy, java.util.BitSet used) {
        Molecule tmol = target.getMolecule();
        MolAtom heavy = tmol.getAtom(targetHeavy);
        for (int i = 0; i < heavy.getBondCount(); i++) {
            int l = tmol.indexOf(heavy.getLigand(i));
            if (heavy.getLigand(i).getAtno() == MolAtom.HYDROGEN && !used.get(l)) {
                used.set(l);
                return l;
            }
        }
        return implicitCode(targetHeavy);
    }

    private boolean isExcluded(int r) {
        if (excludedIdxInQuery == null) {
            return false;
        }
        AtomRearranger rearranger = query.getAtomRearranger();
        return StructureSearchUtils.isExcluded(r, rearranger != null ? rearranger.getNewToOld() : null, excludedIdxInQuery);
    }

    private static int implicitCode(int heavy) {
        return heavy == 0 ? Integer.MIN_VALUE : -heavy;
    }
}
