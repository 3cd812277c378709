/*
 * Holds one double bond's cis/trans stereo as four atom indices (a ligand and a pillar atom on
 * each side) plus its stereo type, and works out whether the ligand arrangement is symmetric.
 * Symmetry is computed on the first call to getSymmetry by asking the owning structure, then kept
 * in the only mutable field, so the structure must still answer for these indices at that point.
 */
package com.beldetia.search.model.stereo;

import beldetia.sss.search.stereo.DoubleBondStereo;
import beldetia.sss.search.stereo.LigandStructure;

import com.beldetia.search.model.ChemicalStructure;

/**
 * Internal double bond stereo configuration representation for the {@link ChemicalStructure}.
 */
public class DoubleBondStereoConfiguration {

    private final int ligand0;
    private final int pillar0;
    private final int pillar1;
    private final int ligand1;
    private final DoubleBondStereo type;

    private final ChemicalStructure structure;

    private LigandStructure symmetryType;

    public DoubleBondStereoConfiguration(int ligand0, int pillar0, int pillar1, int ligand1, DoubleBondStereo cisTransType, ChemicalStructure structure) {
        this.ligand0 = ligand0;
        this.pillar0 = pillar0;
        this.pillar1 = pillar1;
        this.ligand1 = ligand1;
        this.type = cisTransType;
        this.structure = structure;
    }

    public int getLigand0() {
        return ligand0;
    }

    public int getPillar0() {
        return pillar0;
    }

    public int getPillar1() {
        return pillar1;
    }

    public int getLigand1() {
        return ligand1;
    }

    public DoubleBondStereo getType() {
        return type;
    }

    public LigandStructure getSymmetry() {
        if (symmetryType == null) {
            // A getStereo2 result of 0 is taken as SYMMETRIC and any other value as ASYMMETRIC;
            // because symmetryType is null only until this runs, the structure is queried at most
            // once per instance.
            symmetryType = structure.getStereo2(ligand0, pillar0, pillar1, ligand1, true) == 0 ?
                LigandStructure.SYMMETRIC :
                LigandStructure.ASYMMETRIC;
        }
        return symmetryType;
    }
}
