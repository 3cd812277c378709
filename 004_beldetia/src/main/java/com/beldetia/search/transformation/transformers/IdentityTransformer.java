/*
 * Leaves the molecule untouched and returns an identity mapper over its atom count, so every index
 * maps to itself.
 */
package com.beldetia.search.transformation.transformers;

import beldetia.struc.Molecule;

import com.beldetia.search.transformation.AtomIndexMapper;
import com.beldetia.search.transformation.Transformer;
import com.beldetia.search.transformation.util.IdentityAtomIndexMapper;

/**
 * Identity transformer that leaves the structure unchanged.
 */
public class IdentityTransformer implements Transformer {

    @Override
    public AtomIndexMapper transform(Molecule m) {
        return new IdentityAtomIndexMapper(m.getAtomCount());
    }

}
