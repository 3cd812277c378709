package com.beldetia.search.model;

import beldetia.struc.Molecule;

/**
 * Conversions of {@link ChemicalStructure}s.
 */
public final class ChemicalStructureUtil {

    private ChemicalStructureUtil() {
    }

    /** @return the molecule the structure stands for, null for null */
    public static Molecule chemicalStructure2Molecule(ChemicalStructure cs) {
        return cs == null ? null : cs.asMolecule();
    }
}
