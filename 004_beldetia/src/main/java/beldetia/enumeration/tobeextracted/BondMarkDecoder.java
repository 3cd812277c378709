/*
 * Restores bond types on aromatic bonds from a base-3 number stored in a data Sgroup whose field
 * name is GeneralBondMarker.ALIPHATIC_CODE. The public decode clones the input, finds that Sgroup,
 * parses its data and gives each bond one digit in bond order. removeCode clones the input and
 * ungroups the Sgroup instead, so callers that want both run decode and then removeCode.
 */
package beldetia.enumeration.tobeextracted;

import beldetia.formats.MolExporter;
import beldetia.struc.BondType;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;

import java.io.IOException;
import java.math.BigInteger;

public class BondMarkDecoder {

    private static final BigInteger THREE = new BigInteger("3");

    private static BigInteger parseCode(final DataSgroup g) {
        if (g == null) {
            // With no code Sgroup the code is zero, which decode treats as nothing to apply.
            return BigInteger.ZERO;
        }

        try {
            // The data is parsed in radix 3, so any other character throws; the error message
            // includes the molecule exported as mrv when that export succeeds.
            return new BigInteger(g.getData(), 3);
        } catch (NumberFormatException e) {
            try {
                throw new IllegalStateException("Cannot read encoded data. Molecule may be corrupted. Molecule: \n" + MolExporter.exportToFormat(g.getParentMolecule(), "mrv"));
            } catch (IOException ex) {
                throw new IllegalStateException("Cannot read encoded data. Molecule may be corrupted. Molecule could not be exported.");
            }
        }
    }

    public static boolean hasAliphaticCode(final Molecule mol) {
        return getCodeStorage(mol) != null;
    }

    private static DataSgroup getCodeStorage(final Molecule molecule) {
        for (final Sgroup g : molecule.getSgroupArray()) {
            // When several data Sgroups carry this field name, the first one in Sgroup array order
            // wins.
            if (g instanceof DataSgroup && GeneralBondMarker.ALIPHATIC_CODE.equals(((DataSgroup) g).getFieldName())) {
                return (DataSgroup) g;
            }
        }

        return null;
    }

    private static void decode(final Molecule molecule, BigInteger code) {
        if (code.equals(BigInteger.ZERO)) {
            return;
        }
        for (final MolBond b : molecule.bonds()) {
            // Example: data "21" is 7, so the first bond gets 7 mod 3 = 1, then 7/3 = 2 gives the
            // second bond 2, and 0 ends the loop. A digit of 0 or a non-aromatic bond leaves the
            // bond unchanged.
            int value = code.mod(THREE).intValue();
            if (b.getBondType() == BondType.AROMATIC && value != 0) {
                b.setType(value);
            }

            //each bond takes one base 3 digit, least significant digit first
            code = code.divide(THREE);
            // Once the code reaches zero, every remaining digit would be 0, so the rest of the
            // bonds are skipped.
            if (code.equals(BigInteger.ZERO)) {
                return;
            }
        }
    }

    /**
     * @param input Molecule to decode. Original input is not modified.
     * @return Molecule with decoded bonds. Encoding sgroup worth to be removed manually.
     */
    public static Molecule decode(final Molecule input) {
        final Molecule molecule = input.clone();
        final DataSgroup codeGroup = getCodeStorage(molecule);
        decode(molecule, parseCode(codeGroup));
        return molecule;
    }

    /**
     * @param input Molecule to remove code. Original input is not modified.
     * @return Molecule without encoding sgroup.
     */
    public static Molecule removeCode(final Molecule input) {
        final Molecule mol = input.clone();
        mol.ungroupSgroup(getCodeStorage(mol));
        return mol;
    }

}
