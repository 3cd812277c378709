/*
 * Aromatizes a molecule in place with a configured method and reports the atom indices as
 * unchanged. It also answers which method it uses, so callers can read the setting from it.
 */
package com.beldetia.search.transformation.transformers;

import beldetia.struc.Molecule;

import com.beldetia.search.AromatizationMethod;
import com.beldetia.search.transformation.AromatizationDataProvider;
import com.beldetia.search.transformation.AtomIndexMapper;
import com.beldetia.search.transformation.Transformer;
import com.beldetia.search.transformation.util.IdentityAtomIndexMapper;

public class Aromatizer implements AromatizationDataProvider, Transformer {
    private final AromatizationMethod method;
    /**
     * Shared instance whose transform never touches the molecule.
     */
    public static final Aromatizer IDENTITY = new Aromatizer(AromatizationMethod.NONE);

    public Aromatizer(AromatizationMethod method) {
        this.method = method;
    }

    @Override
    public AromatizationMethod getAromatizationMethod() {
        return method;
    }

    @Override
    public AtomIndexMapper transform(Molecule molecule) {
        // With NONE the aromatize call is skipped entirely.
        if (this.method != AromatizationMethod.NONE) {
            molecule.aromatize(this.method.getCode());
        }
        // The result takes every atom to keep its index; the map is sized to the atom count after
        // the call.
        return new IdentityAtomIndexMapper(molecule.getAtomArray().length);
    }
}
