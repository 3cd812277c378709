/*
 * Builds atom index maps by matching MolAtom objects by identity between an atom array captured
 * before an operation and one captured after. The Builder takes the first snapshot when
 * constructed and the second in create, so it must be constructed before the molecule changes.
 * Every call to getOldToNew or getNewToOld recomputes its array from the two snapshots.
 */
package com.beldetia.search.transformation.util;

import beldetia.common.util.ArrayTools;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import com.beldetia.search.transformation.AtomIndexMapper;

/**
 * An {@link AtomIndexMapper} implementation that maps atom indexes based on object matching.
 */
public class MolAtomIndexMapper implements AtomIndexMapper {

    private final MolAtom[] oldAtomArray;
    private final MolAtom[] newAtomArray;

    /**
     * Builder that captures the <code>MolAtom</code> array of the molecule when constructed and again when the
     * mapper is created.
     */
    public static class Builder {

        private final MoleculeGraph m;
        private final MolAtom[] oldAtomArray;

        public Builder(MoleculeGraph m) {
            this.m = m;
            // Captured here, so the operation must happen after construction for the map to
            // reflect it.
            this.oldAtomArray = m.getAtomArray();
        }

        public MolAtomIndexMapper create() {
            return new MolAtomIndexMapper(oldAtomArray, m.getAtomArray());
        }

    }

    private MolAtomIndexMapper(MolAtom[] oldAtomArray, MolAtom[] newAtomArray) {
        this.oldAtomArray = oldAtomArray;
        this.newAtomArray = newAtomArray;
    }

    @Override
    public IntMapper getOldToNew() {
        return new ArrayIntMapper(getMap(oldAtomArray, newAtomArray));
    }

    @Override
    public IntMapper getNewToOld() {
        return new ArrayIntMapper(getMap(newAtomArray, oldAtomArray));
    }

    private static int[] getMap(MolAtom[] from, MolAtom[] to) {
        int[] map = new int[from.length];
        for (int i = 0; i < map.length; i++) {
            map[i] = indexInArray(from[i], to, i);
        }
        return map;
    }

    private static int indexInArray(MolAtom element, MolAtom[] array, int guess) {
        // Checks the same position first so unshifted atoms match without a search. Example:
        // removing b from [a,b,c] gives [a,c]; a matches at guess 0, while c's guess of 2 is past
        // the new length, so the search finds it at 1.
        return (guess < array.length && array[guess] == element) ? guess : ArrayTools.indexOf(array, element);
    }

}
