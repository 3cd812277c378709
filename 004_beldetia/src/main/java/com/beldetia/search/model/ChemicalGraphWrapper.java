/*
 * Adapts a ChemicalGraph to the ChemicalStructure interface, built through a nested builder that
 * inherits the graph setters. The input format is kept in a field and copied onto a Molecule that
 * is created from the graph on the first asMolecule call and cached afterwards. Double-bond stereo
 * comes from the graph's own global or local stereo lookup, while both stereo configuration lists
 * are unsupported.
 */
package com.beldetia.search.model;

import beldetia.struc.ChemicalGraphConverter;
import beldetia.struc.Molecule;
import beldetia.struc.graph.chemicalgraph.ChemicalGraph;
import beldetia.struc.graph.chemicalgraph.ChemicalGraphSetters;
import beldetia.struc.interfaces.chemicalgraph.builder.Builder;

import com.beldetia.search.model.stereo.DoubleBondStereoConfiguration;
import com.google.common.collect.ImmutableList;

public final class ChemicalGraphWrapper extends ChemicalGraph implements ChemicalStructure {

    private String inputFormat = null;
    private Molecule asMolecule = null;

    public static class ChemicalGraphWrapperBuilder
        extends ChemicalGraphSetters
        implements Builder<ChemicalGraphWrapper> {

        /**
         * Private, so builders come only from builder().
         */
        private ChemicalGraphWrapperBuilder() { }

        @Override
        public ChemicalGraphWrapper build() {
            return new ChemicalGraphWrapper(this);
        }
    }


    public ChemicalGraphWrapper(ChemicalGraphSetters builder) {
        super(builder);
    }

    public static ChemicalGraphWrapperBuilder builder() {
        return new ChemicalGraphWrapperBuilder();
    }

    @Override
    public Molecule asMolecule() {
        // Converted once; a format set after this first call is not applied to the cached
        // molecule.
        if (asMolecule == null) {
            asMolecule = ChemicalGraphConverter.createMolecule(this);
            asMolecule.setInputFormat(inputFormat);
        }
        return asMolecule;
    }

    @Override
    public void setInputFormat(String inputFormat) {
        this.inputFormat = inputFormat;
    }

    @Override
    public String getInputFormat() {
        return this.inputFormat;
    }

    @Override
    public int getTotalNodeCount() {
        return this.getNodeCount();
    }

    @Override
    public int getStereo2(int ligand0Ind, int pillar0Ind, int pillar1Ind, int ligand1Ind,
                          boolean checkGraphInvariants) {
        // The pillar pair identifies the double bond; checkGraphInvariants chooses global over
        // local stereo before the result is turned into an int.
        int bondIndex = getConnectionBetween(pillar0Ind, pillar1Ind);
        return checkGraphInvariants ?
               getGlobalDoubleBondStereo(bondIndex, ligand0Ind, ligand1Ind).getInt() :
               getLocalDoubleBondStereo(bondIndex, ligand0Ind, ligand1Ind).getInt();
    }

    @Override
    public int getBondCount(int atomIndex) {
        return this.getNeighbors(atomIndex).length;
    }

    @Override
    public boolean canRepresent(Feature feature) {
        // Every case, listed or not, falls through to default, so no feature is reported as
        // representable.
        switch (feature) {
        case SUPERATOM_SGROUP:
        case GENERIC_TAUTOMER:
        case MARKUSH:
        default:
            return false;
        }
    }

    @Override
    public ImmutableList<DoubleBondStereoConfiguration> getAllDoubleBondStereoConfigurations() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ImmutableList<DoubleBondStereoConfiguration> getMarkedDoubleBondStereoConfigurations() {
        throw new UnsupportedOperationException();
    }

}
