package com.beldetia.search.sss.simple;

import beldetia.common.util.TernaryBoolean;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import com.beldetia.search.util.AtomTypeClassifier;
import com.beldetia.search.util.BondTypeClassifier;

import java.util.Arrays;

class SearchQueryData {

    /**
     * Indexed by atom number, so entries cover numbers 0 to 35. Higher atom numbers, and every
     * atom when type matching is off, get DEFAULT_ATOM_SCORE.
     */
    private static final float[] ATOM_SCORES = new float[36];
    private static final float DEFAULT_ATOM_SCORE = 100;
    /**
     * Indexed by bond count. Atoms with 5 or more bonds use the last factor.
     */
    private static final float[] BOND_COUNT_FACTOR = {0.001f, 1, 1.2f, 1.5f, 2, 4};
    private static final float HYDROGEN_FACTOR = 0.001f;

    /**
     * If this score is assigned to a query atom, that atom will be
     * processed first.
     */
    private static final float FIXED_MATCHING_SCORE = Float.MAX_VALUE;
    // It can be assumed that there is no molecule having larger score than this.

    static {
        Arrays.fill(ATOM_SCORES, DEFAULT_ATOM_SCORE);
        ATOM_SCORES[1] = 1;
        ATOM_SCORES[6] = 3;
        ATOM_SCORES[7] = 20;
        ATOM_SCORES[8] = 15;
        ATOM_SCORES[9] = 40;
        ATOM_SCORES[15] = 40;
        ATOM_SCORES[16] = 35;
        ATOM_SCORES[17] = 50;
        ATOM_SCORES[35] = 55;
    }

    /** Number of atoms in the query molecule. */
    int atomCount;
    /** Number if bonds in the query molecule. */
    int bondCount;
    /** origToNew[original index of atom] = new index of atom */
    int[] origToNew;
    /** newToOrig[new index of atom] = old index of atom */
    int[] newToOrig;
    /** The new ordering of the atoms in the query molecule. */
    MolAtom[] atoms;
    /**
     * The parent atoms of a query atom
     *
     * parentAtoms[new index of atom][k] = the k.th parent atom
     */
    int[][] parentAtoms;
    /**
     * The bonds going from a query atom to its parents.
     *
     * parentBonds[new index of atom][k] = the bond going
     * to the k.th parent atom
     */
    MolBond[][] parentBonds;
    /** Number of query atoms that cannot be matched to implicit hydrogens. */
    int minTargetAtomCount;
    /**
     * The required amount of bonds between the mapped atoms in the target
     * molecule to map the query molecule. This is the required amount of
     * edges to match the query molecule.
     */
    int minTargetBondCount;
    /**
     * minTargetDegree[new index of atom] = the number of neighbors of the
     * query atom that cannot be matched to implicit hydrogens.
     */
    int[] minTargetDegree;
    /** Whether some query atoms may be matched to implicit hydrogens */
    boolean implicitHMatchingRequired;
    /**
     * Is this atom able to match an implicit hydrogen atom of the
     * target molecule.
     *
     * canMatchImplicitH[new index of atom]
     */
    boolean[] canMatchImplicitH;


    /**
     * The atom order has to be fixed first, since the parent and implicit-H data are indexed by
     * the new order.
     */
    SearchQueryData(Molecule queryMol, SssSearchOptions searchOpts, int[] fixedMatching) {
        atomCount = queryMol.getAtomCount();
        bondCount = queryMol.getBondCount();
        reorderAtoms(queryMol, searchOpts, fixedMatching);
        initParentData(queryMol);
        initImplicitHMatching(queryMol, searchOpts);
    }


    /**
     * Put the atoms into a processing order for which for each atom index:
     * - the index of its parent(s) is smaller than its atom index
     * - processing starts with an atom having the highest score specified
     *      by {@link #computeAtomScores}.
     */
    private void reorderAtoms(Molecule mol, SssSearchOptions searchOpts, int[] fixedMatching) {
        origToNew = new int[atomCount];
        newToOrig = new int[atomCount];

        float[] score = computeAtomScores(mol, searchOpts);

        // The processing order is determined by score
        boolean[] reached = new boolean[atomCount];
        int[] candidates = new int[atomCount];
        int candidateCount = 0;

        // Atoms having fixed position should be processed first
        if (fixedMatching != null) {
            for (int qi = 0; qi < atomCount; ++qi) {
                if (fixedMatching[qi] > -1) {
                    score[qi] = FIXED_MATCHING_SCORE;
                    reached[qi] = true;
                    candidates[candidateCount++] = qi;
                }
            }
        }

        int processedCount = 0;
        // Each pass of the outer loop covers one connected component. A new start is chosen only
        // when no candidate is left.
        while (processedCount < atomCount) {
            if (candidateCount == 0) {
                // New processing start point
                int start = -1;
                // The start is the unreached atom with the highest score. When scores are equal,
                // the lower original index wins.
                float maxScore = Float.MIN_VALUE;
                for (int i = 0; i < atomCount; ++i) {
                    if (  !reached[i] && score[i] > maxScore) {
                        start = i;
                        maxScore = score[i];
                    }
                }
                reached[start] = true;
                candidates[candidateCount++] = start;
            }
            
            // Taking the candidate with the highest score
            while (candidateCount > 0) {
                int next = 0;
                for (int i = 1; i < candidateCount; ++i) {
                    // Strict comparison means that among equal scores the earliest slot in the
                    // candidate list wins.
                    if (score[candidates[i]] > score[candidates[next]]) next = i;
                }
                int nextAtomIndex = candidates[next];
                // Replace the removed candidate with the last one
                candidates[next] = candidates[--candidateCount];

                // Adding neighbors
                MolAtom nextAtom = mol.getAtom(nextAtomIndex);
                for (int i = 0; i < nextAtom.getBondCount(); ++i) {
                    int neighbor = mol.indexOf(nextAtom.getLigand(i));
                    // The reached flag puts each atom into the candidate list once, so a list of
                    // atomCount slots cannot overflow. Every atom except a component's start gets
                    // an earlier neighbour as its parent.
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

        // Set up the atom array
        atoms = new MolAtom[atomCount];
        for (int i = 0; i < atomCount; ++i) {
            atoms[i] = mol.getAtom(newToOrig[i]);
        }
    }


    /**
     * Compute priority of query atoms for ordering. Higher scores
     * mean higher processing priority.
     * @return an array containing the scores for each query atom
     */
    private float[] computeAtomScores(Molecule mol, SssSearchOptions searchOpts) {
        float[] score = new float[atomCount];
        for (int i = 0; i < atomCount; ++i) {
            MolAtom atom = mol.getAtom(i);
            if (searchOpts.isAtomTypeMatching() && atom.getAtno() < ATOM_SCORES.length) {
                score[i] = ATOM_SCORES[atom.getAtno()];
            } else {
                score[i] = DEFAULT_ATOM_SCORE;
            }
            // Adjust score by bond count
            score[i] *= atom.getBondCount() < BOND_COUNT_FACTOR.length ?
                BOND_COUNT_FACTOR[atom.getBondCount()] :
                BOND_COUNT_FACTOR[BOND_COUNT_FACTOR.length - 1];
            
            // An atom counts as hydrogen unless the classifier says a definite FALSE. A terminal
            // hydrogen ends up at 1 * 1 * 0.001 = 0.001.
            if (AtomTypeClassifier.isHydrogen(atom) != TernaryBoolean.FALSE) {
                score[i] *= HYDROGEN_FACTOR;
            }
        }
        return score;
    }


    /**
     * Create arrays listing the parents of the query atoms and the bonds
     * connecting the query atoms to their parents. Required for non-recursive
     * query matching.
     * @param mol The input query molecule.
     */
    private void initParentData(Molecule mol) {
        parentAtoms = new int[atomCount][];
        parentBonds = new MolBond[atomCount][];

        int[] tmpAtoms = new int[atomCount];
        MolBond[] tmpBonds = new MolBond[atomCount];
        for (int qi = 0; qi < atomCount; ++qi) {
            MolAtom qa = atoms[qi];
            int tmpCount = 0;
            for (int j = 0; j < qa.getBondCount(); j++) {
                int qj = origToNew[mol.indexOf(qa.getLigand(j))];
                // Parents are the neighbours placed earlier in the new order. The first atom of
                // each component gets empty arrays, never null.
                if (qj < qi) {
                    tmpAtoms[tmpCount] = qj;
                    tmpBonds[tmpCount] = qa.getBond(j);
                    ++tmpCount;
                }
            }
            parentAtoms[qi] = new int[tmpCount];
            parentBonds[qi] = new MolBond[tmpCount];
            if (tmpCount > 0) {
                System.arraycopy(tmpAtoms, 0, parentAtoms[qi], 0, tmpCount);
                System.arraycopy(tmpBonds, 0, parentBonds[qi], 0, tmpCount);
            }
        }
    }


    private void initImplicitHMatching(Molecule mol, SssSearchOptions searchOpts) {
        minTargetDegree = new int[atomCount];
        BondTypeClassifier bondClassifier = new BondTypeClassifier(true);

        // Example: a query C-H whose H is terminal and singly bonded gives minTargetAtomCount 1.
        // minTargetDegree is 0 for C and 1 for H, and minTargetBondCount is 0.
        if (   searchOpts.isImplicitHMatchingEnabled()
            && searchOpts.isAtomTypeMatching()) {
            // == Mark atoms to be possibly matched to implicit hydrogens
            canMatchImplicitH = new boolean[atomCount];
            minTargetAtomCount = 0;
            for (int qi = 0; qi < atomCount; ++qi) {
                canMatchImplicitH[qi] = canMatchImplicitH(atoms[qi], searchOpts, bondClassifier);
                if (!canMatchImplicitH[qi]) {
                    minTargetAtomCount++;
                }
            }

            // == Count the edges of the target molecule having to be matched during the full search
            minTargetBondCount = 0;
            for (int qi = 0; qi < atomCount; ++qi) {
                MolAtom qa = atoms[qi];
                for (int j = 0; j < qa.getBondCount(); j++) {
                    int qj = origToNew[mol.indexOf(qa.getLigand(j))];
                    if (!canMatchImplicitH[qj]) {
                        minTargetDegree[qi]++;
                        // Edges between two such atoms are counted from both ends.
                        if (!canMatchImplicitH[qi]) {
                            minTargetBondCount++;
                        }
                    }
                }
            }
            // Each counted edge was seen from both of its ends
            minTargetBondCount /= 2;
        } else {
            // Without implicit-H matching every atom and bond must be found in the target.
            // canMatchImplicitH stays null, and implicitHMatchingRequired is then false.
            minTargetAtomCount = atomCount;
            minTargetBondCount = bondCount;
            canMatchImplicitH = null;

            for (int qi = 0; qi < atomCount; ++qi) {
                minTargetDegree[qi] = atoms[qi].getBondCount();
            }
        }
        // When this is true, canMatchImplicitH is never null.
        implicitHMatchingRequired = minTargetAtomCount < atomCount;
    }


    /**
     * Check if this query atom can be matched to an implicit hydrogen
     * of the target molecule.
     * This is determined by atom and bond properties.
     * @return true, if this atom is matchable
     */
    private static boolean canMatchImplicitH(MolAtom atom, 
            SssSearchOptions searchOpts, BondTypeClassifier bondClassifier) {
        // A candidate must possibly be hydrogen, be terminal, be joined by a bond that is not
        // definitely non-single, and have default values for every property that is being matched.
        boolean result = AtomTypeClassifier.isHydrogen(atom) != TernaryBoolean.FALSE;
        // Only terminal atoms
        if (atom.getBondCount() != 1) {
            return false;
        }
        if (   searchOpts.isBondTypeMatching()
            && bondClassifier.isSingle(atom.getBond(0)) == TernaryBoolean.FALSE) {
            return false;
        }
        if (   searchOpts.isChargeMatching()
            && atom.getCharge() != 0) {
            return false;
        }
        if (   searchOpts.isIsotopeMatching()
            && atom.getMassno() != 0) {
            return false;
        }
        if (   searchOpts.isRadicalMatching()
            && atom.getRadical() != 0) {
            return false;
        }
        if (   searchOpts.isAtomMapMatching()
            && atom.getAtomMap() != 0) {
            return false;
        }
        return result;
    }
}
