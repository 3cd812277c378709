package com.beldetia.search.sss.matchers;

import beldetia.common.util.IntVector;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Arrays;

public class MatcherUtil {

    public static final String STEREO_DATA = "stereoData";

    /**
     * Returns the target atom mapped to each query atom, in the same order. An unmatched query
     * atom gives -1.
     */
    static int[] getCorrespondingTargets(int[] mapping, final int[] queryAtoms) {
        return Arrays.stream(queryAtoms).map(q -> mapping[q]).toArray();
    }

    /**
     * Since there might be an unmatched atom in the neighbourhood, we cannot give a decision
     * about the stereo matching if the unmatched atom is not a hydrogen.
     *
     * @param targetAtoms the mapped target atoms
     * @param queryMol    the query
     * @param queryAtoms  the mapped query atoms
     * @return does it contain an unmatched atom? <tt>false</tt> if the unmatched atoms are hydrogens
     */
    public static boolean hasNonHUnmatchedAtom(int[] targetAtoms, Molecule queryMol, int[] queryAtoms) {
        for (int t = 0; t < targetAtoms.length; t++) {
            if (targetAtoms[t] == -1 && queryMol.getAtom(queryAtoms[t]).getAtno() != 1) {
                return true; // if neighbour unmapped, and its not H, we cannot decide anything
            }
        }
        return false;
    }

    /**
     * Replaces negative indices and hydrogen indices with Integer.MAX_VALUE, the same value
     * addMissingNeighbour uses for a lone pair, so these compare alike in parity-class checks. The
     * atom-count check keeps getAtom from being called on MAX_VALUE. Example: {2, -1, 5} with atom
     * 5 a hydrogen gives {2, MAX, MAX}.
     */
    public static int[] correctHIndex(int[] tNeighbours, Molecule mol) {
        int[] ret = tNeighbours.clone();
        for (int i = 0; i < tNeighbours.length; i++) {
            if (tNeighbours[i] < 0 || tNeighbours[i] < mol.getAtomCount() && mol.getAtom(tNeighbours[i]).getAtno() == 1) {
                ret[i] = Integer.MAX_VALUE;
            }
        }
        return ret;
    }

    /**
     * Lists of four or more are returned as they are. Otherwise the fourth slot is set to the
     * first entry of allNeighbours not already listed, or to Integer.MAX_VALUE (lone pair) when
     * none is left.
     */
    public static int[] addMissingNeighbour(int[] neighbours, int[] allNeighbours) {
        if (neighbours.length >= 4) {
            return neighbours;
        }
        IntVector allNeighList = new IntVector(allNeighbours);
        for (int n : neighbours) {
            allNeighList.removeElement(n);
        }
        int[] extendedNeighbours = new int[4];
        System.arraycopy(neighbours, 0, extendedNeighbours, 0, neighbours.length);
        if (allNeighList.isEmpty()) { //lone pair
            extendedNeighbours[3] = Integer.MAX_VALUE;
        } else {
            extendedNeighbours[3] = allNeighList.get(0);
        }
        return extendedNeighbours;
    }

    public static boolean isPlainH(MolAtom atom) {
        return atom.getAtno() == 1 && atom.getMassno() == 0 && atom.getCharge() == 0;
    }

}
