package com.beldetia.search.model;

/**
 * Enumeration of ChemicalStructure features.
 */
public enum Feature {
    /**
     * MoleculeGraphWrapper reports every feature as representable; ChemicalGraphWrapper reports
     * none.
     */
    MARKUSH,
    SUPERATOM_SGROUP,
    GENERIC_TAUTOMER
}
