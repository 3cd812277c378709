package com.beldetia.search.util.rgmol;

import beldetia.struc.Molecule;

/**
 * Pairs a molecule with its R-group id. -1 is reserved for the root, and isRoot relies on it.
 */
public class RgMolPart {

    /**
     * Reference to the molecule of this RgMolPart
     */
    private final Molecule mol;

    /**
     * Id of the rgroup, this is the molecule belongs to.
     * For the root molecule the rgId is set to -1
     */
    private final int rgId;

    /**
     * Constructor for the root part.
     * @param part
     */
    public RgMolPart(Molecule part) {
        this.mol = part;
        this.rgId = -1;
    }

    /**
     * Constructor for the R-group parts.
     * @param part 
     * @param rgId
     * The rgId is decided from the structure, getRgroupId from RgMolecule.
     */
    public RgMolPart(Molecule part, int rgId) {
        this.mol = part;
        this.rgId = rgId;
    }

    public Molecule getMol() {
        return mol;
    }

    public boolean isRoot() {
        return rgId == -1;
    }

    public int getRgroupId() {
        return rgId;
    }
}
