/*
 * Builds the per-query data a substructure search reads: a new atom order, each atom's links to
 * earlier-ordered neighbours, and lower bounds on the target's size and on atom degrees. The
 * constructor runs three steps, and their order matters. Reordering comes first because the parent
 * and implicit-H steps index through atoms and origToNew. Parent lists are built next, then the
 * target bounds, which are loosened for query atoms that may stand for implicit hydrogens. Callers
 * read the package-visible fields directly once the object is built.
 */
package com.beldetia.search.sss;

import beldetia.common.util.TernaryBoolean;
import beldetia.struc.AtomProperty;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.search.util.AtomTypeClassifier;
import com.beldetia.search.util.BondTypeClassifier;

import java.util.Arrays;

final class SearchQueryData {

    /**
     * Indexed by atomic number, 0 to 35, and filled in the static block; larger atomic numbers
     * fall back to DEFAULT_ATOM_SCORE.
     */
    private static final float[] ATOM_SCORES;
    private static final float DEFAULT_ATOM_SCORE = 100;
    /**
     * Indexed by an atom's bond count, so an isolated atom gets 0.001. Five or more bonds use the
     * last entry, 4.
     */
    private static final float[] BOND_COUNT_FACTOR = { 0.001f, 1f, 1.2f, 1.5f, 2f, 4f };
    private static final float HYDROGEN_FACTOR = 0.001f;

    /** This value is used for fixed matched atoms during the reordering of query atoms. */
    private static final float FIXED_MATCHING_SCORE = Float.MAX_VALUE;

    int atomCount;
    int bondCount;

    /**
     * Query atoms in the new order; atoms[i] is mol.getAtom(newToOrig[i]).
     */
    MolAtom[] atoms;
    /**
     * origToNew and newToOrig are inverse permutations: origToNew[newToOrig[i]] == i.
     */
    int[] origToNew;
    int[] newToOrig;

    /**
     * For each new index, the new indices of neighbours placed before it, with parentBonds holding
     * the connecting bond at the same position.
     */
    int[][] parentAtoms;
    MolBond[][] parentBonds;

    /**
     * minTargetAtomCount and minTargetBondCount are the fewest atoms and bonds a target needs to
     * hold any hit; minTargetDegree is the same bound for one atom's degree.
     */
    int minTargetAtomCount;
    int minTargetBondCount;
    int[] minTargetDegree;
    boolean implicitHMatchingRequired;
    boolean[] canMatchImplicitH;

    SearchQueryData(Molecule queryMol, SssSearchOptions searchOpts, int[] fixedMatching) {
        atomCount = queryMol.getAtomCount();
        bondCount = queryMol.getBondCount();
        reorderAtoms(queryMol, searchOpts, fixedMatching);
        initParentData(queryMol);
        initImplicitHMatching(queryMol, searchOpts);
    }

    private void reorderAtoms(Molecule mol, SssSearchOptions searchOpts, int[] fixedMatching) {
        // Atoms are ordered by a best-first traversal of the query graph: among the reached but not yet processed
        // atoms the one with the highest score comes next, so the ordering stays connected where possible.

        origToNew = new int[atomCount];
        newToOrig = new int[atomCount];
        float[] score = computeAtomScores(mol, searchOpts);
        boolean[] reached = new boolean[atomCount];
        int[] candidates = new int[atomCount];
        int candidateCount = 0;
        // fixedMatching is indexed by original query index, where -1 means not fixed. Fixed atoms
        // get the maximum score and are all seeded as candidates, so they come first.
        if (fixedMatching != null) { // fixed matched atoms are to have the highest matching scores, so they initialize
                                     // the reordering to be a connected graph
            for (int qi = 0; qi < atomCount; qi++) {
                if (fixedMatching[qi] > -1) {
                    score[qi] = FIXED_MATCHING_SCORE;
                    reached[qi] = true;
                    candidates[candidateCount++] = qi;
                }
            }

        }    
        int processedCount = 0;
        while (processedCount < atomCount) {
            // If reached atoms equal processed atoms, an unreached atom must remain. Every score
            // is positive (lowest about 1e-6), so it is always above Float.MIN_VALUE and start is
            // always found.
            if (candidateCount == 0) { // reordered graph has been disconnected, reset it on highest scored new atom
                int start = -1;
                float maxScore = Float.MIN_VALUE;
                for (int i = 0; i < atomCount; i++) {
                    if (!reached[i] && score[i] > maxScore) {
                        start = i;
                        maxScore = score[i];
                    }
                }
                reached[start] = true;
                candidates[candidateCount++] = start;
            }
            while (candidateCount > 0) {
                int next = 0;
                // The strict comparison means ties keep the earliest-added candidate.
                for (int i = 1; i < candidateCount; i++) {
                    if (score[candidates[i]] > score[candidates[next]]) {
                        next = i;
                    }
                }
                int nextAtomIndex = candidates[next];
                candidateCount--;
                // Shifting left rather than swapping keeps the remaining candidates in insertion
                // order, which the tie rule depends on.
                System.arraycopy(candidates, next + 1, candidates, next, candidateCount - next);
                MolAtom nextAtom = mol.getAtom(nextAtomIndex);
                for (int i = 0; i < nextAtom.getBondCount(); i++) {
                    int neighbor = mol.indexOf(nextAtom.getLigand(i));
                    // Marking an atom reached when it is queued puts each atom into candidates at
                    // most once, so an array of atomCount never overflows.
                    if (!reached[neighbor]) {
                        reached[neighbor] = true;
                        candidates[candidateCount++] = neighbor;
                    }
                }
                newToOrig[processedCount] = nextAtomIndex;
                origToNew[nextAtomIndex] = processedCount;
                processedCount++;
            }
        }
        atoms = new MolAtom[atomCount];
        for (int i = 0; i < atomCount; i++) {
            atoms[i] = mol.getAtom(newToOrig[i]);
        }
    }

    /**
     * Score is the element score, times the bond-count factor, times HYDROGEN_FACTOR if the atom
     * may be hydrogen. For example, a carbon with 3 bonds scores 3 * 1.5 = 4.5, and a nitrogen
     * with 1 bond scores 20 * 1 = 20.
     */
    private float[] computeAtomScores(Molecule mol, SssSearchOptions searchOpts) {
        float[] score = new float[atomCount];
        for (int i = 0; i < atomCount; i++) {
            MolAtom atom = mol.getAtom(i);
            // With atom-type matching off, every atom starts at 100, so only bond count and
            // hydrogen status set the order.
            if (searchOpts.isAtomTypeMatching() && atom.getAtno() < ATOM_SCORES.length) {
                score[i] = ATOM_SCORES[atom.getAtno()];
            } else {
                score[i] = DEFAULT_ATOM_SCORE;
            }
            score[i] *=
                    atom.getBondCount() < BOND_COUNT_FACTOR.length
                            ? BOND_COUNT_FACTOR[atom.getBondCount()]
                            : BOND_COUNT_FACTOR[BOND_COUNT_FACTOR.length - 1];

            if (AtomTypeClassifier.isHydrogen(atom).canBeTrue()) {
                score[i] *= HYDROGEN_FACTOR;
            }
        }
        return score;
    }

    /**
     * Parents are neighbours with a smaller new index, so each bond is listed once, under its
     * later endpoint. Any atom reached through a processed neighbour has at least one parent.
     */
    private void initParentData(Molecule mol) {
        parentAtoms = new int[atomCount][];
        parentBonds = new MolBond[atomCount][];
        // Scratch buffers shared by all atoms; their first tmpCount entries are copied into
        // right-sized arrays.
        int[] tmpAtoms = new int[atomCount];
        MolBond[] tmpBonds = new MolBond[atomCount];
        for (int qi = 0; qi < atomCount; qi++) {
            MolAtom qa = atoms[qi];
            int tmpCount = 0;
            for (int j = 0; j < qa.getBondCount(); j++) {
                int qj = origToNew[mol.indexOf(qa.getLigand(j))];
                if (qj < qi) {
                    tmpAtoms[tmpCount] = qj;
                    tmpBonds[tmpCount] = qa.getBond(j);
                    tmpCount++;
                }
            }
            parentAtoms[qi] = new int[tmpCount];
            parentBonds[qi] = new MolBond[tmpCount];
            if (tmpCount > 0) {
                for (int t = 0; t < tmpCount; t++) {
                    parentAtoms[qi][t] = tmpAtoms[t];
                    parentBonds[qi][t] = tmpBonds[t];
                }
            }
        }
    }

    private void initImplicitHMatching(Molecule mol, SssSearchOptions searchOpts) {
        minTargetDegree = new int[atomCount];
        BondTypeClassifier bondClassifier = new BondTypeClassifier(true);
        if (searchOpts.isImplicitHMatchingEnabled() && searchOpts.isAtomTypeMatching()) {
            // init whether some query atoms can match implicit hydrogens
            canMatchImplicitH = new boolean[atomCount];
            minTargetAtomCount = 0;
            // Atoms that cannot match an implicit H must map to distinct real target atoms, so
            // they alone set minTargetAtomCount.
            for (int qi = 0; qi < atomCount; qi++) {
                canMatchImplicitH[qi] = canMatchImplicitH(atoms[qi], searchOpts, bondClassifier);
                if (!canMatchImplicitH[qi]) {
                    minTargetAtomCount++;
                }
            }
            // init target vertex degree requirements and target min bond count
            minTargetBondCount = 0;
            // Only neighbours that need a real target atom count toward degree. For example, a
            // carbon bonded to two carbons and one H that may be implicit needs target degree 2.
            for (int qi = 0; qi < atomCount; qi++) {
                MolAtom qa = atoms[qi];
                for (int j = 0; j < qa.getBondCount(); j++) {
                    if (!canMatchImplicitH[origToNew[mol.indexOf(qa.getLigand(j))]]) {
                        minTargetDegree[qi]++;
                        if (!canMatchImplicitH[qi]) {
                            // only bonds between atoms that cannot match implicit H are counted
                            minTargetBondCount++;
                        }
                    }
                }
            }
            // Each counted bond was seen from both endpoints. For example, two bonded carbons add
            // 2, which halves to 1.
            minTargetBondCount /= 2;
        } else {
            // Without implicit-H matching, every query atom and bond needs a real target
            // counterpart, and each degree is the full bond count.
            minTargetAtomCount = atomCount;
            minTargetBondCount = bondCount;
            canMatchImplicitH = null;
            for (int qi = 0; qi < atomCount; qi++) {
                minTargetDegree[qi] = atoms[qi].getBondCount();
            }
        }
        // True exactly when at least one query atom may map to an implicit hydrogen.
        implicitHMatchingRequired = minTargetAtomCount < atomCount;
    }

    /**
     * A query atom may match an implicit H only if it could be hydrogen, has exactly one bond, and
     * that bond could be single. Each enabled charge, isotope, radical or atom-map check must also
     * find nothing set.
     */
    private static boolean canMatchImplicitH(
            MolAtom atom, SssSearchOptions searchOpts, BondTypeClassifier bondClassifier) {
        if (searchOpts.isAtomTypeMatching()
                && !canBeTrue(AtomTypeClassifier.isHydrogen(atom), searchOpts.isExactQueryAtomMatching())) {
            return false;
        }
        if (atom.getBondCount() != 1) {
            return false;
        }
        if (searchOpts.isBondTypeMatching()
                && !canBeTrue(bondClassifier.isSingle(atom.getBond(0)), searchOpts.isExactQueryBondMatching())) {
            return false;
        }
        if (searchOpts.isChargeMatching() && atom.getCharge() != 0) {
            return false;
        }
        if (searchOpts.isIsotopeMatching() && atom.getMassno() != 0) {
            return false;
        }
        if (searchOpts.isRadicalMatching() && atom.getRadicalValue() != AtomProperty.Radical.NO_RADICAL) {
            return false;
        }
        if (searchOpts.isAtomMapMatching() && atom.getAtomMap() != 0) {
            return false;
        }
        return true;
    }

    /**
     * In strict mode the property must be definitely true; otherwise it only needs to be possibly
     * true.
     */
    private static boolean canBeTrue(TernaryBoolean tb, boolean strict) {
        return strict ? tb.isTrue() : tb.canBeTrue();
    }

    static {
        // Length 36 covers atomic numbers up to bromine; every unlisted element keeps 100.
        ATOM_SCORES = new float[36];
        Arrays.fill(ATOM_SCORES, 100);
        ATOM_SCORES[1] = 1; // H
        ATOM_SCORES[6] = 3; // C
        ATOM_SCORES[7] = 20; // N
        ATOM_SCORES[8] = 15; // O
        ATOM_SCORES[35] = 55; // Br
        ATOM_SCORES[9] = 40; // F
        ATOM_SCORES[15] = 40; // P
        ATOM_SCORES[17] = 50; // Cl
        ATOM_SCORES[16] = 35; // S
    }
}
