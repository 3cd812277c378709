/*
 * Decides whether the tetrahedral stereo parity of a query atom can match that of a target atom
 * under one of three stereo models: 0 (local), 1 (comprehensive) or 2 (global). Per-atom symmetry
 * classifications for query and target are cached in two mutable arrays and filled lazily from the
 * global parities of the TRANSFORMED layer. The calc*StereoCenterInfo methods fill these caches
 * where the model needs them. canMatchApprox only reads whatever is cached. getMatching computes a
 * missing cache the first time the parity table returns an undecided result, so results and cost
 * depend on call order.
 */
package beldetia.sss.search;

import beldetia.common.util.TernaryBoolean;
import beldetia.sss.search.molstack.MolStack;
import beldetia.sss.search.molstack.MolStackMapper;
import beldetia.sss.search.stereo.LigandStructure;
import beldetia.struc.ParityValue;

import com.beldetia.search.model.ChemicalStructure;

import java.util.Arrays;

/** 
 * Use of this class is not thread safe. 
 */
public class TetrahedralMatchingProcessor {

    /**
     * Accepted unchecked here; any value other than 0, 1 or 2 makes canMatchApprox and getMatching
     * throw IllegalArgumentException.
     */
    private final int stereoModel;
    private final ParityMatchTable parityMatchTable;
    private final MolStack qMolStack;
    private final MolStack tMolStack;
    /**
     * Indexed by search-internal atom index; atoms flagged false get no symmetry entry and stay
     * null in the symmetry arrays.
     */
    private final boolean[] isQAtomInCheckedRegion;
    private final boolean[] isTAtomInCheckedRegion;
    
    /**
     * Null means not computed yet, or not needed by the current model; once set, an array is never
     * reset for the life of this object.
     */
    private LigandStructure[] qSymmetries = null;
    private LigandStructure[] tSymmetries = null;
    
    TetrahedralMatchingProcessor(
            int stereoModel,
            ParityMatchTable parityMatchTable, 
            MolStack qMolStack, MolStack tMolStack,
            boolean[] isQAtomInCheckedRegion, boolean[] isTAtomInCheckedRegion
            ) {
        this.stereoModel = stereoModel;
        this.parityMatchTable = parityMatchTable;
        this.qMolStack = qMolStack;
        this.tMolStack = tMolStack;
        this.isQAtomInCheckedRegion = isQAtomInCheckedRegion;
        this.isTAtomInCheckedRegion = isTAtomInCheckedRegion;
    }

    /**
     * Symmetries are computed before flagging, so with model 2 the query cache is filled and later
     * canMatchApprox calls use it.
     */
    boolean[] calcQueryStereoCenterInfo(Parity[] qParities) {
        calcQuerySymmetries();
        return getStereoCenterInfo(qParities, qSymmetries);
    }

    boolean[] calcTargetStereoCenterInfo(Parity[] tParities) {
        calcTargetSymmetries();
        return getStereoCenterInfo(tParities, tSymmetries);
    }

    /**
     * A centre is flagged only when its parity depends on ligand numbering and the atom is not
     * known to be symmetric. With no symmetry array (models 0 and 1 for the query), every such
     * parity is flagged. With an array, only ASYMMETRIC entries count, so a null entry for an
     * unmapped or unchecked atom gives false.
     */
    private boolean[] getStereoCenterInfo(Parity[] parities, LigandStructure[] symmetries) {
        boolean[] result = new boolean[parities.length];
        Arrays.fill(result, false);
        for (int i = 0; i < result.length; i++) {
            if (parities[i] != null && parities[i].isLigandNumberingDependent()) {
                result[i] = 
                        (symmetries == null || symmetries[i] == LigandStructure.ASYMMETRIC);
            }
        }
        return result;
    }

    /**
     * Never computes symmetries itself, so the same pair can give a looser or tighter answer
     * depending on whether the caches were filled earlier.
     */
    boolean canMatchApprox(int qIndex, int tIndex, Parity[] qParityGroup, Parity[] tParityGroup) {
        switch (stereoModel) {
            case 0: // local
                return parityMatchTable.canMatchLocal(qParityGroup, tParityGroup);
            case 1: // comprehensive
                // The comprehensive model uses target symmetry only; the query side is never
                // classified.
                return tSymmetries == null ? 
                        parityMatchTable.canMatchComprehensive(qParityGroup, tParityGroup) : 
                        parityMatchTable.canMatchComprehensive(qParityGroup, tParityGroup, 
                                tSymmetries[tIndex]);
            case 2: // global
                if (qSymmetries == null) {
                    return tSymmetries == null ? 
                            parityMatchTable.canMatchGlobal(qParityGroup, tParityGroup) : 
                            parityMatchTable.canMatchGlobal(qParityGroup, tParityGroup, 
                                    tSymmetries[tIndex]);
                } else {
                    return tSymmetries == null ? 
                            parityMatchTable.canMatchGlobal(qParityGroup, 
                                    qSymmetries[qIndex], 
                                    tParityGroup) : 
                            parityMatchTable.canMatchGlobal(qParityGroup, 
                                    qSymmetries[qIndex], 
                                    tParityGroup,
                                    tSymmetries[tIndex]);
                }
            default:
                throw new IllegalArgumentException("Illegal stereoModel: " + stereoModel);
        }
    }

    /**
     * Only the global model needs query symmetry; for other models the field stays null and is
     * re-evaluated on each call.
     */
    private void calcQuerySymmetries() {
        if (qSymmetries == null) {
            qSymmetries = stereoModel == 2 ?
                    getSymmetries(qMolStack, isQAtomInCheckedRegion) :
                    null;
        }
    }

    /**
     * Both the comprehensive and the global models classify target atoms.
     */
    private void calcTargetSymmetries() {
        if (tSymmetries == null) {
            tSymmetries = 
                    stereoModel == 2
                    || stereoModel == 1 ?
                    getSymmetries(tMolStack, isTAtomInCheckedRegion) :
                    null;
        }
    }

    /**
     * Each search-internal atom is mapped to the TRANSFORMED layer. An atom with a negative mapped
     * index, or outside the checked region, is left null. Otherwise it is SYMMETRIC when its
     * global parity value is NONE, and ASYMMETRIC for any other value. The array length is the
     * SEARCH_INTERNAL size, so callers index it with internal atom indices.
     */
    private static LigandStructure[] getSymmetries(MolStack molStack,
            boolean[] isAtomInCheckedRegion) {
        MolStackMapper internalToTransformed = molStack.getMapper(
                MolStack.LayerName.SEARCH_INTERNAL, MolStack.LayerName.TRANSFORMED);
        ChemicalStructure mol = molStack.getMol(MolStack.LayerName.TRANSFORMED);
        final int count = molStack.getMolSize(MolStack.LayerName.SEARCH_INTERNAL);
        LigandStructure[] result = new LigandStructure[count];
        for (int i = 0; i < count; i++) {
            int index = internalToTransformed.getIndex(i);
            if (index >= 0 && isAtomInCheckedRegion[i]) {
                result[i] = mol.getGlobalParity(index).value().equals(ParityValue.NONE)
                        ? LigandStructure.SYMMETRIC : LigandStructure.ASYMMETRIC;
            }
        }
        return result;
    }

    boolean getMatching(int qIndex, int tIndex, Parity qParity, Parity tParity) {
        switch (stereoModel) {
            case 0: // local
                return getLocalMatching(qParity, tParity);
            case 1: // comprehensive
                return getComprehensiveMatching(qParity, tParity, tIndex);
            case 2: // global
                return getGlobalMatching(qParity, qIndex, tParity, tIndex);
            default:
                throw new IllegalArgumentException("Illegal stereoModel: " + stereoModel);
        }
    }

    private boolean getLocalMatching(Parity qParity, Parity tParity) {
        return parityMatchTable.getLocalMatching(qParity, tParity);
    }

    /**
     * An undecided ternary result triggers a one-time classification of all target atoms. The
     * result is cached, so later calls take the first branch.
     */
    private boolean getComprehensiveMatching(Parity qParity, Parity tParity, int tIndex) {
        if (tSymmetries != null) {
            return parityMatchTable.getComprehensiveMatching(qParity, tParity,
                    tSymmetries[tIndex]);
        } else {
            TernaryBoolean result = parityMatchTable.getComprehensiveMatching(qParity, tParity);
            if (result == TernaryBoolean.TRUE) {
                return true;
            } else if (result == TernaryBoolean.FALSE) {
                return false;
            } else {
                tSymmetries = getSymmetries(tMolStack, isTAtomInCheckedRegion);
                return parityMatchTable.getComprehensiveMatching(qParity, tParity,
                        tSymmetries[tIndex]);
            }
        }
    }

    /**
     * Four cases, one for each combination of cached query and target symmetries. Each undecided
     * answer fills the missing side and retries with more information.
     */
    private boolean getGlobalMatching(Parity qParity, int qIndex, Parity tParity, int tIndex) {
        if (qSymmetries != null) {
            if (tSymmetries != null) {
                return parityMatchTable.getGlobalMatching(qParity, qSymmetries[qIndex], tParity,
                        tSymmetries[tIndex]);
            } else {
                TernaryBoolean result = parityMatchTable.getGlobalMatching(qParity,
                        qSymmetries[qIndex], tParity);
                if (result == TernaryBoolean.TRUE) {
                    return true;
                } else if (result == TernaryBoolean.FALSE) {
                    return false;
                } else {
                    tSymmetries = getSymmetries(tMolStack, isTAtomInCheckedRegion);
                    return parityMatchTable.getGlobalMatching(qParity,
                            qSymmetries[qIndex], tParity, tSymmetries[tIndex]);
                }                
            }
        } else {
            if (tSymmetries != null) {
                TernaryBoolean result = parityMatchTable.getGlobalMatching(
                        qParity, tParity, tSymmetries[tIndex]);
                if (result == TernaryBoolean.TRUE) {
                    return true;
                } else if (result == TernaryBoolean.FALSE) {
                    return false;
                } else {
                    // After this step both sides are classified, so the four-argument call decides
                    // definitively.
                    qSymmetries = getSymmetries(qMolStack, isQAtomInCheckedRegion);
                    return parityMatchTable.getGlobalMatching(qParity,
                            qSymmetries[qIndex], tParity, tSymmetries[tIndex]);
                }
            } else {
                // With neither side classified, an undecided answer computes only the query side
                // and recurses. The recursion enters the qSymmetries branch and may then classify
                // the target. It goes at most one level deep, because getSymmetries never returns
                // null.
                TernaryBoolean result = parityMatchTable.getGlobalMatching(qParity, tParity);
                if (result == TernaryBoolean.TRUE) {
                    return true;
                } else if (result == TernaryBoolean.FALSE) {
                    return false;
                } else {
                    qSymmetries = getSymmetries(qMolStack, isQAtomInCheckedRegion);
                    return getGlobalMatching(qParity, qIndex, tParity, tIndex);
                }
            }
        }
    }
}
