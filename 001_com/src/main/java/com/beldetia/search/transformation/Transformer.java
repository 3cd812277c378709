/*
 * Changes a molecule and returns how its atom indices moved.
 */
package com.beldetia.search.transformation;

import beldetia.struc.Molecule;

public interface Transformer {
    AtomIndexMapper transform(Molecule molecule) throws TransformationException;
}
