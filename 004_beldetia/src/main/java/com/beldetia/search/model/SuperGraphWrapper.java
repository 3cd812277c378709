/*
 * Wraps a Supergraph as a MoleculeGraphWrapper, returning it typed as Supergraph.
 */
package com.beldetia.search.model;

import beldetia.enumeration.supergraph.Supergraph;

/**
 * ChemicalStructure wrapper for {@link Supergraph}.
 */
public final class SuperGraphWrapper extends MoleculeGraphWrapper {

    public SuperGraphWrapper(final Supergraph superGraph) {
        super(superGraph);
    }

    @Override
    public Supergraph asMolecule() {
        // The cast holds because the constructor accepts only a Supergraph.
        return (Supergraph) super.asMolecule();
    }

    public Supergraph asSuperGraph() {
        return asMolecule();
    }
}
