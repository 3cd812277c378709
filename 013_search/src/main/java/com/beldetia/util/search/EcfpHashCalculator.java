package com.beldetia.util.search;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Arrays;
import java.util.BitSet;

/**
 * Provides methods for the computation of Extended Connectivity Fingerprint (ECFP) style
 * atom hash codes and neighborhood properties.
 *
 */
public class EcfpHashCalculator {
    /**
     * int arithmetic with this multiplier wraps on overflow, and the results stay deterministic.
     */
    private static final int PRIME = 571;

    /**
     * Calculates an Extended Connectivity Fingerprint that reflects the atomic environment
     * of all atoms up to the given radius. This fingerprint can be calculated for both
     * real and pseudo atoms. For this purpose, the array of all atom hash codes relative
     * to the current molecule must be provided by the user. Let it be named as initial atom
     * invariant codes. Bond hash codes must be provided to reflect the bond properties.
     *
     * @param mol           a molecule.
     * @param atomInvHashes an array of hash code values, every value reflects the
     *                      properties of the corresponding atom. The length of the array must
     *                      be exactly the size of the molecule.
     * @param bondHashes    an array of hash code values, every value reflects the properties
     *                      of the corresponding bond. The length of the array must be exactly
     *                      the number of bonds in the molecule.
     * @param maxRadius     the maximum radius of the algorithm, ECFP will collect atom properties
     *                      in a neighborhood within this radius. The maximum value is the size
     *                      of the molecule.
     * @return an Extended Connectivity Fingerprint array, where every element represents the
     * extended hash code of the corresponding atom.
     * @throws IllegalArgumentException if the atom hash code array is {@code null}, or the array
     *                                  length does not match with the number of atoms, or if the bond hash
     *                                  code array is {@code null} or its length does not match with the
     *                                  number of the bonds in the molecule, or if the radius value is invalid.
     */
    public static int[] calculateExtendedAtomHashCodes(Molecule mol, int[] atomInvHashes,
                                                       int[] bondHashes, int maxRadius) {
        // The arguments are validated inside calculateNeighborhoodHashCodes.
        int[][] neighborhoodHcs = calculateNeighborhoodHashCodes(mol, atomInvHashes, bondHashes, maxRadius);
        int[] extendedAtomHcs = new int[neighborhoodHcs.length];
        for (int i = 0; i < neighborhoodHcs.length; i++) {
            // The hash covers the whole row, radii 0 through maxRadius, so changing maxRadius
            // changes every extended code.
            extendedAtomHcs[i] = Arrays.hashCode(neighborhoodHcs[i]);
        }
        return extendedAtomHcs;
    }

    /**
     * Calculates the hash codes of the neighborhoods of all atoms up to the given radius.
     * This can be calculated for both real and pseudo atoms. For this purpose, the array
     * of all atom hash codes relative to the current molecule must be provided by the user.
     * Let it be named as initial atom invariant codes. Bond hash codes must be provided to
     * reflect the bond properties.
     *
     * @param mol           a molecule.
     * @param atomInvHashes an array of hash code values, every value reflects the
     *                      properties of the corresponding atom. The length of the array must
     *                      be exactly the size of the molecule.
     * @param bondHashes    an array of hash code values, every value reflects the properties
     *                      of the corresponding bond. The length of the array must be exactly
     *                      the number of bonds in the molecule.
     * @param maxRadius     the maximum radius of the algorithm, ECFP will collect atom properties
     *                      in a neighborhood within this radius. The maximum value is the size
     *                      of the molecule.
     * @return a two-dimensional array containing the ECFP hash codes relative to subsequent neighborhoods.
     * Rows in the returned array contain the hash codes arranged in order of radii (from 0 to
     * {@code maxRadius}). The first element in each row is the initial atom invariant code.
     * @throws IllegalArgumentException if the atom hash code array is {@code null}, or the array
     *                                  length does not match with the number of atoms, or if the bond hash
     *                                  code array is {@code null} or its length does not match with the
     *                                  number of the bonds in the molecule, or if the radius value is invalid.
     */
    public static int[][] calculateNeighborhoodHashCodes(Molecule mol,
                                                         int[] atomInvHashes, int[] bondHashes, int maxRadius) {
        if (atomInvHashes == null || atomInvHashes.length != mol.getAtomCount()) {
            throw new IllegalArgumentException("Illegal atom hash code array.");
        }
        if (bondHashes == null || bondHashes.length != mol.getBondCount()) {
            throw new IllegalArgumentException("Illegal bond hash code array.");
        }
        // For an empty molecule only radius 0 passes, and the result has no rows.
        if (maxRadius < 0 || maxRadius > mol.getAtomCount()) {
            throw new IllegalArgumentException("Maximum radius must be between 0 and the atom count.");
        }

        int atomCount = mol.getAtomCount();
        int[][] hashCodes = new int[atomCount][maxRadius + 1];
        for (int i = 0; i < atomCount; i++) {
            hashCodes[i][0] = atomInvHashes[i];
        }
        // Radius k reads only column k-1, so every atom's previous-radius hash is complete before
        // any radius-k hash is built. Swapping the two loops would mix radii.
        for (int k = 1; k <= maxRadius; k++) {
            for (int i = 0; i < atomCount; i++) {
                MolAtom atom = mol.getAtom(i);
                int bondCount = atom.getBondCount();
                // * binds tighter than ^, so this is (bondCount * PRIME) ^ k. Example: 2 bonds at
                // k = 1 give 1142 ^ 1 = 1143.
                int h = (bondCount * PRIME ^ k);
                h = (h * PRIME) ^ hashCodes[i][k - 1];
                for (int j = 0; j < bondCount; j++) {
                    int neighborHash = hashCodes[mol.indexOf(atom.getLigand(j))][k - 1];
                    int bondHash = bondHashes[mol.indexOf(atom.getBond(j))];
                    // Neighbour terms are summed, so the result does not depend on the order in
                    // which the atom lists its bonds.
                    h += neighborHash ^ (bondHash * PRIME);
                }
                hashCodes[i][k] = h;
            }
        }
        return hashCodes;
    }

    /**
     * Calculates the number of bonds within the neighborhood of each atom. At radius 1 the
     * neighborhood bonds are the bonds incident to the atom; at each further radius the
     * neighborhood also includes the bonds in the previous-radius neighborhoods of the
     * neighbor atoms.
     *
     * @param mol        a molecule.
     * @param maxRadius  the maximum radius up to which the bond count is calculated.
     *                   It must be in the range {@code 0..} the number of atoms.
     * @return a two-dimensional array containing the number of bonds within the neighborhood of subsequent
     * radii. Rows in the returned array contain values arranged in the order of increasing
     * radius (from 0 to {@code maxRadius}). The first element of each row is 0.
     * @throws IllegalArgumentException if the maximum radius is negative or larger than the
     *                                  number of the atoms in the molecule.
     */
    public static int[][] calculateNeighborhoodBondCounts(Molecule mol, int maxRadius) {
        if (maxRadius < 0 || maxRadius > mol.getAtomCount()) {
            throw new IllegalArgumentException("Maximum radius must be between 0 and the atom count.");
        }
        final int aCount = mol.getAtomCount();
        int[][] bondCounts = new int[aCount][maxRadius + 1];
        for (int i = 0; i < aCount; i++) {
            bondCounts[i][0] = 0;
        }
        // The starting sets are empty, so at radius 1 each atom gets only its incident bonds.
        BitSet[] currBonds = newBitSetArray(aCount);
        for (int k = 1; k <= maxRadius; k++) {
            BitSet[] prevBonds = currBonds;
            // A fresh array per radius keeps prevBonds unchanged while currBonds is being filled.
            currBonds = newBitSetArray(aCount);
            for (int i = 0; i < aCount; i++) {
                MolAtom atom = mol.getAtom(i);
                BitSet bonds = currBonds[i];
                for (int j = 0; j != atom.getBondCount(); j++) {
                    int bondIndex = mol.indexOf(atom.getBond(j));
                    int ligandIndex = mol.indexOf(atom.getLigand(j));
                    bonds.set(bondIndex);
                    // A union rather than a sum counts a bond shared by several neighbourhoods
                    // only once. Example: chain A-B-C with bonds 0 (A-B) and 1 (B-C). Radius 1
                    // gives A {0}, B {0, 1}, C {1}; radius 2 gives A {0, 1}, a count of 2.
                    bonds.or(prevBonds[ligandIndex]);
                }
                bondCounts[i][k] = bonds.cardinality();
            }
        }
        return bondCounts;
    }

    /**
     * Each slot gets its own BitSet; a shared instance would let or() on one atom change the
     * others.
     */
    private static BitSet[] newBitSetArray(int count) {
        BitSet[] result = new BitSet[count];
        for (int i = 0; i < result.length; i++) {
            result[i] = new BitSet();
        }
        return result;
    }

}
