package com.beldetia.search.transformation;

import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

/**
 * Implementations change the given molecule in place. The returned mapper relates atom indexes
 * before the call to atom indexes after it.
 */
@PublicAPI
public interface Transformer {

    /**
     * Transforms the specified molecule and returns a well-defined result. The transformation will be done on the
     * specified molecule.
     * @param m molecule to transform
     * @return an {@link AtomIndexMapper}
     * @throws TransformationException
     */
    AtomIndexMapper transform(Molecule m) throws TransformationException;

}
