/*
 * Runs several transformers one after another on the same molecule and folds their index maps into
 * one. The result maps indices before the first step to indices after the last. Composition is
 * lazy: the returned mappers call through every step's map each time they are queried.
 */
package com.beldetia.search.transformation.transformers;

import beldetia.struc.Molecule;

import com.beldetia.search.transformation.AtomIndexMapper;
import com.beldetia.search.transformation.TransformationException;
import com.beldetia.search.transformation.Transformer;
import com.beldetia.search.transformation.util.IdentityAtomIndexMapper;
import com.beldetia.search.transformation.util.IntMapper;

import java.util.ArrayList;
import java.util.List;

public class ChainedTransformer implements Transformer {
    private final List<Transformer> transformers;

    /**
     * Null entries are skipped, so callers can pass optional steps directly.
     */
    public ChainedTransformer(Transformer... transformers) {
        this.transformers = new ArrayList<>();
        for (Transformer transformer : transformers) {
            if (transformer != null) {
                this.transformers.add(transformer);
            }
        }
    }

    /**
     * Stored as given, without filtering nulls; later changes to the list change the chain.
     */
    public ChainedTransformer(List<Transformer> transformers) {
        this.transformers = transformers;
    }

    @Override
    public AtomIndexMapper transform(Molecule molecule) throws TransformationException {
        // Starting from identity over the current atom count means an empty chain returns an
        // identity map.
        AtomIndexMapper atomIndexMapper = new IdentityAtomIndexMapper(molecule.getAtomArray().length);
        for (Transformer transformer : transformers) {
            AtomIndexMapper current = transformer.transform(molecule);
            atomIndexMapper = composeMappers(atomIndexMapper, current);
        }
        return atomIndexMapper;
    }

    private static AtomIndexMapper composeMappers(AtomIndexMapper left, AtomIndexMapper right) {
        return new AtomIndexMapper() {
            @Override
            public IntMapper getOldToNew() {
                // Old to new applies the earlier step first; new to old applies the later step's
                // reverse map first.
                return composeMappers(left.getOldToNew(), right.getOldToNew());
            }

            @Override
            public IntMapper getNewToOld() {
                return composeMappers(right.getNewToOld(), left.getNewToOld());
            }
        };
    }

    private static IntMapper composeMappers(IntMapper left, IntMapper right) {
        return new IntMapper() {
            @Override
            public int map(int idx) throws IllegalArgumentException {
                // Example: left maps 3 to 2 and right maps 2 to 0, so 3 maps to 0; if left gives
                // -1, right is never asked.
                int tmp = left.map(idx);
                return tmp != -1 ? right.map(tmp) : -1;
            }

            @Override
            public int getSize() {
                // The size is that of the first map's domain, the indices this composite accepts.
                return left.getSize();
            }

            @Override
            public int[] getMap() {
                int[] res = new int[left.getSize()];
                for (int i = 0; i < left.getSize(); i++) {
                    res[i] = map(i);
                }
                return res;
            }
        };
    }
}
