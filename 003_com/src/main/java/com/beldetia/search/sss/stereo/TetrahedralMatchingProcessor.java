/*
 * Decides whether a query stereo center can match a target stereo center under one of three stereo
 * models (0, 1 or 2), handing the parity comparison to a ParityMatchTable. Per-atom ligand
 * symmetry (SYMMETRIC or ASYMMETRIC) is held in arrays of suppliers, one array per molecule, and
 * each entry is worked out only when get() is called on it. The two calc...StereoCenterInfo
 * methods build these arrays up front: the query array for model 2, and the target array for
 * models 1 and 2. canMatchApprox only reads arrays that already exist, and uses the symmetry-free
 * table overloads when an array is null. getMatching may build a missing array later, when the
 * table answers UNKNOWN.
 */
package com.beldetia.search.sss.stereo;

import beldetia.common.util.Lazy;
import beldetia.common.util.TernaryBoolean;
import beldetia.sss.search.stereo.LigandStructure;
import beldetia.sss.search.stereo.Parity;
import beldetia.sss.search.stereo.ParityMatchTable;
import beldetia.struc.Molecule;

import com.beldetia.search.sss.matchers.ParityExistenceCacher;

import java.util.Arrays;
import java.util.function.Supplier;

public class TetrahedralMatchingProcessor {

    private final int stereoModel;
    private final ParityMatchTable parityMatchTable;

    private final Molecule query;
    private final Molecule target;

    /**
     * A null value means the array has not been built or the current model does not need it.
     * Entries are indexed by atom index in the molecule.
     */
    private Supplier<LigandStructure>[] qSymmetries = null;
    private Supplier<LigandStructure>[] tSymmetries = null;

    public TetrahedralMatchingProcessor(
            int stereoModel,
            ParityMatchTable parityMatchTable,
            Molecule query,
            Molecule target
    ) {
        this.stereoModel = stereoModel;
        this.parityMatchTable = parityMatchTable;
        this.query = query;
        this.target = target;
    }

    public boolean[] calcQueryStereoCenterInfo(Parity[] qParities) {
        calcQuerySymmetries();
        return getStereoCenterInfo(qParities, qSymmetries);
    }

    public boolean[] calcTargetStereoCenterInfo(Parity[] tParities) {
        calcTargetSymmetries();
        return getStereoCenterInfo(tParities, tSymmetries);
    }

    private boolean[] getStereoCenterInfo(Parity[] parities, Supplier<LigandStructure>[] symmetries) {
        boolean[] result = new boolean[parities.length];
        Arrays.fill(result, false);
        for (int i = 0; i < result.length; i++) {
            // A center is flagged only if its parity is non-null and depends on ligand numbering.
            // With no symmetry array (for example under model 0), every such center is flagged.
            // Otherwise only centers whose atom is ASYMMETRIC are flagged. Parities are indexed
            // like atoms, so the array must not be longer than the atom count.
            if (parities[i] != null && parities[i].isLigandNumberingDependent()) {
                result[i] = symmetries == null
                        || symmetries[i].get() == LigandStructure.ASYMMETRIC;
            }
        }
        return result;
    }

    /**
     * Never triggers a symmetry computation; it passes symmetry to the table only for the arrays
     * that already exist. Model 0 ignores both indices.
     */
    boolean canMatchApprox(
            int qIndex,
            int tIndex,
            Parity[] qParityGroup,
            Parity[] tParityGroup
    ){
        switch(stereoModel) {
            case 0:
                return parityMatchTable.canMatchLocal(qParityGroup, tParityGroup);
            case 1:
                return (tSymmetries == null)
                        ? parityMatchTable.canMatchComprehensive(qParityGroup, tParityGroup)
                        : parityMatchTable.canMatchComprehensive(qParityGroup, tParityGroup,
                        tSymmetries[tIndex].get());
            case 2:
                return qSymmetries == null
                        ? (tSymmetries == null
                        ? parityMatchTable.canMatchGlobal(qParityGroup, tParityGroup)
                        : parityMatchTable.canMatchGlobal(qParityGroup, tParityGroup,
                        tSymmetries[tIndex].get()))
                        : (tSymmetries == null
                        ? parityMatchTable.canMatchGlobal(qParityGroup, qSymmetries[qIndex].get(),
                        tParityGroup)
                        : parityMatchTable.canMatchGlobal(qParityGroup, qSymmetries[qIndex].get(),
                        tParityGroup, tSymmetries[tIndex].get()));
            default:
                throw new IllegalArgumentException("Illegal stereoModel: " + stereoModel);
        }
    }

    private void calcQuerySymmetries() {
        // The null check keeps an array that is already built. For models 0 and 1 the field stays
        // null, so later calls repeat the check cheaply.
        if (qSymmetries == null) {
            qSymmetries = (stereoModel == 2)
                    ? getSymmetries(query)
                    : null;
        }
    }

    private void calcTargetSymmetries() {
        if (tSymmetries == null) {
            // Models 1 and 2 both compare against target symmetry, while only model 2 needs query
            // symmetry.
            this.tSymmetries = ((stereoModel == 2)
                    || (stereoModel == 1))
                    ? getSymmetries(target)
                    : null;
        }
    }

    private Supplier<LigandStructure>[] getSymmetries(Molecule mol) {
        int count = mol.getAtomCount();
        Supplier<LigandStructure>[] result = new Supplier[count];
        for (int i = 0; i < count; i++) {
            int atomInd = i;
            // atomInd is a per-iteration copy because the lambda can only capture an effectively
            // final variable. The parity check runs when get() is called, not here.
            result[i] = Lazy.of(() -> {
                return !hasGlobalParity(mol, atomInd)
                        ? LigandStructure.SYMMETRIC
                        : LigandStructure.ASYMMETRIC;
            });
        }
        return result;
    }

    private boolean hasGlobalParity(Molecule mol, int atomIndex) {
        int type = mol.getParityType(atomIndex);

        // Parity type 0 gives SYMMETRIC at once, without creating a ParityExistenceCacher. Any
        // other type creates a new cacher for each call.
        return (type == 0)
                ? false
                : new ParityExistenceCacher().hasParity(mol, atomIndex);
    }

    boolean getMatching(
            int qIndex,
            int tIndex,
            Parity qParity,
            Parity tParity
    ) {
        // The indices are used only by models 1 and 2, to pick symmetry entries. Model 0 compares
        // the parities alone.
        switch(stereoModel) {
            case 0:
                return getLocalMatching(qParity, tParity);
            case 1:
                return getComprehensiveMatching(qParity, tParity, tIndex);
            case 2:
                return getGlobalMatching(qParity, qIndex, tParity, tIndex);
            default:
                throw new IllegalArgumentException("Illegal stereoModel: " + stereoModel);
        }
    }

    private boolean getLocalMatching(
            Parity qParity,
            Parity tParity
    ) {
        return parityMatchTable.getLocalMatching(qParity, tParity);
    }

    private boolean getComprehensiveMatching(
            Parity qParity,
            Parity tParity,
            int tIndex
    ) {
        TernaryBoolean result = parityMatchTable.getComprehensiveMatching(qParity, tParity);
        if (result == TernaryBoolean.TRUE){
            return true;
        } else if (result == TernaryBoolean.FALSE) {
            return false;
        } else {
            // The target array is rebuilt here even if one exists, replacing it, unlike
            // calcTargetSymmetries, which keeps an existing array.
            tSymmetries = getSymmetries(target);
            return parityMatchTable.getComprehensiveMatching(qParity, tParity,
                    tSymmetries[tIndex].get());
        }
    }

    private boolean getGlobalMatching(
            Parity qParity,
            int qIndex,
            Parity tParity,
            int tIndex
    ) {
        // The branch depends on which symmetry arrays exist. On each side, an UNKNOWN from the
        // table fills the missing array, then asks again with both symmetries.
        if (qSymmetries != null) {
            if (tSymmetries != null) {
                return parityMatchTable.getGlobalMatching(qParity, qSymmetries[qIndex].get(),
                        tParity, tSymmetries[tIndex].get());
            } else {
                TernaryBoolean result =
                        parityMatchTable.getGlobalMatching(qParity, qSymmetries[qIndex].get(),
                                tParity);
                if (result == TernaryBoolean.TRUE) {
                    return true;
                } else if (result == TernaryBoolean.FALSE) {
                    return false;
                } else {
                    // In this branch tSymmetries is null and the model is 2, so this call always
                    // builds the target array before it is indexed.
                    calcTargetSymmetries();
                    return parityMatchTable.getGlobalMatching(qParity, qSymmetries[qIndex].get(),
                            tParity, tSymmetries[tIndex].get());
                }
            }
        } else {
            if (tSymmetries != null) {
                TernaryBoolean result = parityMatchTable.getGlobalMatching(qParity,
                        tParity, tSymmetries[tIndex].get());
                if (result == TernaryBoolean.TRUE) {
                    return true;
                } else if (result == TernaryBoolean.FALSE) {
                    return false;
                } else {
                    calcQuerySymmetries();
                    return parityMatchTable.getGlobalMatching(qParity, qSymmetries[qIndex].get(),
                            tParity, tSymmetries[tIndex].get());
                }
            } else {
                TernaryBoolean result = parityMatchTable.getGlobalMatching(qParity, tParity);
                if (result == TernaryBoolean.TRUE) {
                    return true;
                } else if (result == TernaryBoolean.FALSE) {
                    return false;
                } else {
                    calcQuerySymmetries();
                    // After calcQuerySymmetries the query array is non-null, so the recursive call
                    // takes the first branch. Trace: both arrays null, table gives UNKNOWN, query
                    // array is built, recursion asks with query symmetry. Only if that is also
                    // UNKNOWN is the target array built for the four-argument call, so the
                    // recursion goes one level deep.
                    return getGlobalMatching(qParity, qIndex, tParity, tIndex);
                }
            }
        }
    }

}
