/*
 * Rejects a partial substructure mapping when a mapped query atom with defined tetrahedral parity
 * cannot match its target atom's parity. Each new pair is checked on the newly matched query atom
 * and on every query neighbour of it, since the new pair may complete their ligand sets. The
 * target parity is first aligned to the order of the query neighbours. It is then compared through
 * a parity match table, and the target atom's symmetry is used when the table cannot decide.
 */
package com.beldetia.search.sss.matchers;

import beldetia.common.util.TernaryBoolean;
import beldetia.sss.search.stereo.LigandStructure;
import beldetia.sss.search.stereo.Parity;
import beldetia.sss.search.stereo.ParityMatchTable;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.beldetia.search.sss.CustomPartialMappingMatcher;

import java.util.List;

public class TetrahedralStereoPartialMappingMatcher implements CustomPartialMappingMatcher {

    /**
     * Identity cache of the last query and its bond-replaced form; lastModifiedQuery may be the
     * same object as lastQuery when the query has no query bonds.
     */
    private Molecule lastQuery;
    private Molecule lastModifiedQuery;
    private final ParityExistenceCacher hasParityCache;

    public TetrahedralStereoPartialMappingMatcher() {
        hasParityCache = new ParityExistenceCacher();
    }

    @Override
    public boolean checkMapping(Molecule queryMol, Molecule targetMol,
                                int[] currentMapping,
                                int latestMatchedQueryAtom, int latestMatchedTargetAtom) {
        // Works on a copy, so the caller's mapping stays unchanged while the new pair is added to
        // it.
        currentMapping = currentMapping.clone();
        currentMapping[latestMatchedQueryAtom] = latestMatchedTargetAtom;
        int[] qNeighbours = getNeighbours(queryMol, latestMatchedQueryAtom);

        if (!checkQueryAtom(queryMol, targetMol, currentMapping, latestMatchedQueryAtom)) {
            return false;
        }
        for (int q : qNeighbours) {
            if (!checkQueryAtom(queryMol, targetMol, currentMapping, q)) {
                return false;
            }
        }
        return true;
    }

    private boolean checkQueryAtom(Molecule queryMol, Molecule targetMol, int[] currentMapping, int
            queryAtom) {
        if (lastQuery != queryMol) {
            lastQuery = queryMol;
            lastModifiedQuery = replaceQueryBonds(lastQuery);
        }
        final int targetAtom = currentMapping[queryAtom];
        // An unmapped query atom has no target to compare yet, so it passes.
        if (targetAtom == -1) {
            return true;
        }
        Parity qParity = Parity.fromParityInfo(lastModifiedQuery.getLocalParity(queryAtom), true);
        if (qParity == Parity.NONE || qParity == Parity.UNSPEC) {
            return true;
        } else {
            Parity tParity = Parity.fromParityInfo(targetMol.getLocalParity(targetAtom), true);
            int[] qNeighbours = getNeighbours(lastModifiedQuery, queryAtom);
            int[] tNeighbours = MatcherUtil.getCorrespondingTargets(currentMapping, qNeighbours);
            if (MatcherUtil.hasNonHUnmatchedAtom(tNeighbours, lastModifiedQuery, qNeighbours)) {
                return true; // not enough information
            }
            tParity = switchTargetParityIfNeeded(queryMol, targetMol, targetAtom, tParity, qNeighbours, tNeighbours);
            ParityMatchTable matchTable = ParityMatchTable.get(0);
            TernaryBoolean matchWithoutSymmetry = matchTable.getComprehensiveMatching(qParity, tParity);
            // Only a table result other than UNKNOWN is final; otherwise the decision needs the
            // target atom's ligand symmetry.
            if (matchWithoutSymmetry != TernaryBoolean.UNKNOWN) {
                return matchWithoutSymmetry.isTrue();
            }
            final LigandStructure tSymmetry;
            if (!hasParityCache.hasParity(targetMol, targetAtom)) {
                tSymmetry = LigandStructure.SYMMETRIC;
            } else {
                tSymmetry = LigandStructure.ASYMMETRIC;
            }
            return matchTable.getComprehensiveMatching(qParity, tParity, tSymmetry);
        }
    }

    /**
     * Returns the input itself when it has no query bonds. Otherwise it returns a clone in which
     * each query bond becomes single and both end atoms of that bond are valence-checked.
     */
    public static Molecule replaceQueryBonds(Molecule query) {
        if (query.bonds().stream().anyMatch(b -> b.getBondType().isQueryBond())) {
            Molecule replacedQuery = query.clone();
            // query bonds are replaced by single bonds
            replacedQuery.bonds().stream().filter(bond -> bond.getBondType().isQueryBond()).forEach(bond -> {
                bond.setType(1);
                bond.getAtom1().valenceCheck();
                bond.getAtom2().valenceCheck();
            });
            return replacedQuery;
        } else {
            return query;
        }
    }

    /**
     * Pads both neighbour lists to four and replaces hydrogen and negative indices with
     * Integer.MAX_VALUE before the parity classes are compared. The query list is padded from
     * itself, so a three-neighbour query such as [2, 5, 7] becomes [2, 5, 7, MAX_VALUE]. The
     * fourth target slot takes the first target neighbour not already listed.
     */
    private Parity switchTargetParityIfNeeded(Molecule queryMol, Molecule targetMol, int
            targetAtom, Parity tParity, int[] qNeighbours, int[] tNeighbours) {
        int[] allTNeighbours = getNeighbours(targetMol, targetAtom);
        qNeighbours = MatcherUtil.correctHIndex(MatcherUtil.addMissingNeighbour(qNeighbours, qNeighbours), queryMol);
        tNeighbours = MatcherUtil.correctHIndex(MatcherUtil.addMissingNeighbour(tNeighbours, allTNeighbours), targetMol);
        if (!MolAtom.isSameParityClass(qNeighbours[0], qNeighbours[1], qNeighbours[2], qNeighbours[3],
                tNeighbours[0], tNeighbours[1], tNeighbours[2], tNeighbours[3])) {
            tParity = tParity.getOpposite();
        }
        return tParity;
    }

    /**
     * Returns the atom's ligand indices in the order ligands() lists them; the parity-class
     * comparison depends on this order.
     */
    private int[] getNeighbours(Molecule queryMol, int latestMatchedQueryAtom) {
        List<MolAtom> ligands = queryMol
                .getAtom(latestMatchedQueryAtom).ligands();
        int[] neigh = new int[ligands.size()];
        for (int i = 0; i < neigh.length; i++) {
            neigh[i] = queryMol.indexOf(ligands.get(i));
        }
        return neigh;
    }

}
