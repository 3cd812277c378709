/*
 * Calls hydrogenize(false) on the molecule and maps each atom's index before the call to its index
 * after, matching atoms by identity.
 */
package com.beldetia.search.transformation.transformers;

import beldetia.struc.Molecule;

import com.beldetia.search.transformation.AtomIndexMapper;
import com.beldetia.search.transformation.Transformer;
import com.beldetia.search.transformation.util.MolAtomIndexMapper;

public class Dehydrogenizer implements Transformer {
    @Override
    public AtomIndexMapper transform(Molecule molecule) {
        // Must be built before the change so it captures the old atoms.
        MolAtomIndexMapper.Builder oldAtomsCollector = new MolAtomIndexMapper.Builder(molecule);
        molecule.hydrogenize(false);
        return oldAtomsCollector.create();
    }
}
