/*
 * Wraps each aromatization method as a singleton transformer that aromatizes the given molecule in
 * place and reports the method it stands for. Atom indices are treated as unchanged, so each
 * transform returns an identity mapper sized to the atom count after aromatizing. fromMethod finds
 * the matching constant by a linear scan over the five values.
 */
package com.beldetia.search.transformation.transformers;

import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;
import com.beldetia.search.AromatizationMethod;
import com.beldetia.search.transformation.AromatizationDataProvider;
import com.beldetia.search.transformation.AtomIndexMapper;
import com.beldetia.search.transformation.Transformer;
import com.beldetia.search.transformation.util.IdentityAtomIndexMapper;

@PublicAPI
public enum Aromatizer implements Transformer, AromatizationDataProvider {

    NONE(AromatizationMethod.NONE),
    AMBIGUOUS(AromatizationMethod.AMBIGUOUS),
    BASIC(AromatizationMethod.BASIC),
    GENERAL(AromatizationMethod.GENERAL),
    LOOSE(AromatizationMethod.LOOSE);

    public static final Aromatizer IDENTITY = NONE;

    private final AromatizationMethod method;

    Aromatizer(AromatizationMethod method) {
        this.method = method;
    }

    @Override
    public AromatizationMethod getAromatizationMethod() {
        return method;
    }

    @Override
    public AtomIndexMapper transform(Molecule m) {
        // NONE skips the call to aromatize, so the molecule is left exactly as it was.
        if (method != AromatizationMethod.NONE) {
            m.aromatize(method.getCode());
        }
        return new IdentityAtomIndexMapper(m.getAtomArray().length);
    }

    public static Aromatizer fromMethod(AromatizationMethod method) {
        for (Aromatizer aromatizer : Aromatizer.values()) {
            if (aromatizer.method == method) {
                return aromatizer;
            }
        }
        // Reached for null or for any method that no constant here carries.
        throw new IllegalArgumentException("Unknown method: " + method);
    }

}
