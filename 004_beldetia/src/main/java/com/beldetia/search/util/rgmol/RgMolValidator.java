package com.beldetia.search.util.rgmol;

import beldetia.enumeration.ExpansionCounter;
import beldetia.enumeration.ExpansionException;
import beldetia.enumeration.ExpansionHelper;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

public class RgMolValidator {

    private RgMolValidator() {
    }


    /**
     * Validates the molecule instance representing the query. If the input molecule is an
     * RgMolecule instance then its r-group attachment logic and Markush structure are checked,
     * otherwise its position variation is checked.
     *
     * @throws IllegalArgumentException if the molecule is invalid.
     */
    public static void validate(Molecule queryMol) {
        try {
            if (queryMol instanceof RgMolecule) {
                RgroupAttachmentChecker checker = new RgroupAttachmentChecker(queryMol);
                // Bond types are ignored when comparing attachment bonds. All attachment checks
                // run before the Markush structure check.
                checker.checkInconsistentAttachmentBonds(RgroupAttachmentChecker.CheckingMode.IGNORE_BOND_TYPES);
                checker.checkIllegalAttachmentPoints();
                checker.checkAttachmentAtomsOnScaffold();
                ExpansionCounter.checkMarkushStructure(queryMol);
            } else {
                ExpansionHelper.checkPositionVariation(queryMol);
            }
        } catch (RgroupAttachmentException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        } catch (ExpansionException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
