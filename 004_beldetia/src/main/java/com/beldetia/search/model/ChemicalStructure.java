package com.beldetia.search.model;

import beldetia.struc.interfaces.chemicalgraph.AtomProperties;
import beldetia.struc.interfaces.chemicalgraph.BasicStructure;
import beldetia.struc.interfaces.chemicalgraph.MoleculeCompatible;
import beldetia.struc.interfaces.chemicalgraph.StructureWithImplicitH;
import beldetia.struc.interfaces.chemicalgraph.StructureWithParity;
import beldetia.struc.interfaces.chemicalgraph.StructureWithValenceProperty;

import com.beldetia.search.model.stereo.DoubleBondStereoConfiguration;
import com.google.common.collect.ImmutableList;

/**
 * Common view of a structure for searching, implemented over both Molecule and ChemicalGraph.
 */
public interface ChemicalStructure
    extends BasicStructure,
            AtomProperties,
            MoleculeCompatible,
            StructureWithImplicitH,
            StructureWithParity,
            StructureWithValenceProperty {

    /**
     * The input format travels with the structure; MoleculeGraphWrapper stores it on the wrapped
     * Molecule.
     */
    void setInputFormat(String inputFormat);
    String getInputFormat();

    /**
     * @return the number of all nodes attached to the current <code>ChemicalStructure</code>
     * instance.
     */
    int getTotalNodeCount();

    /**
     * Returns the stereo of the double bond between the two pillar atoms, relative to the
     * given ligands.
     */
    int getStereo2(int ligand0Ind, int pillar0Ind, int pillar1Ind, int ligand1Ind,
                   boolean checkGraphInvariants);

    /**
     * @return bond count for the given <code>atomIndex</code> atom
     */
    int getBondCount(int atomIndex);

    /**
     * @param feature the {@link Feature} to query
     * @return {@code true} if it is supposed that all representations of this interface handles
     * the given feature.
     */
    boolean canRepresent(Feature feature);
    
    /**
     * ChemicalGraphWrapper throws UnsupportedOperationException for both of these.
     */
    ImmutableList<DoubleBondStereoConfiguration> getAllDoubleBondStereoConfigurations();
    ImmutableList<DoubleBondStereoConfiguration> getMarkedDoubleBondStereoConfigurations();

}
