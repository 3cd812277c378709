/*
 * Turns explicit hydrogens into implicit ones in place and returns a mapper linking atom indices
 * before and after. The builder must be created before the conversion so it captures the original
 * atom array; create captures the changed one, and indices are matched by atom identity.
 */
package com.beldetia.search.transformation.transformers;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.struc.Molecule;

import com.beldetia.search.transformation.AtomIndexMapper;
import com.beldetia.search.transformation.Transformer;
import com.beldetia.search.transformation.util.MolAtomIndexMapper;

/**
 * Transformer that converts explicit hydrogens of the molecule to implicit ones.
 */
public class Dehydrogenizer  implements Transformer {

    @Override
    public AtomIndexMapper transform(Molecule m) {
        MolAtomIndexMapper.Builder mapperBuilder = new MolAtomIndexMapper.Builder(m);
        Hydrogenize.convertExplicitHToImplicit(m);
        return mapperBuilder.create();
    }

}
