/*
 * Gives each atom of the search-internal layer an enhanced stereo group and records the member
 * atoms of each group. Each group is deduced from the stereo group type and number of the matching
 * atom in the transformed layer. The constructor first fixes how unlabelled stereo centres and
 * ABS-labelled atoms are read, using the enantiomer search flag, the absolute stereo option and
 * the molecule's absolute stereo flag. Then init walks every internal index once, filling the
 * per-atom array and the group-to-members map, which getStereoGroup and getStereoGroupMembers only
 * read. The static hasEnhancedStereoLabel applies the same type deduction without building
 * anything, to tell whether an AND or OR group is involved.
 */
package beldetia.sss.search;

import beldetia.sss.search.molstack.MolStack;
import beldetia.sss.search.molstack.MolStackMapper;
import beldetia.sss.search.stereo.EnhancedStereoGetter;
import beldetia.sss.search.stereo.EnhancedStereoGroup;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EnhancedStereoDataContainer implements EnhancedStereoGetter {
    /**
     * Single shared instance for atoms with no stereo group; init tests it by identity, so every
     * such atom gets this exact object and all of them land in one member list.
     */
    private final static EnhancedStereoGroup NONE_GROUP = new EnhancedStereoGroup(EnhancedStereoGroup.Type.NONE, 0);

    /**
     * Both arrays are indexed by internal-layer atom index and are read for every index below the
     * internal layer size, so each must be at least that long.
     */
    private final boolean[] isAtomInCheckedRegion;
    private final boolean[] isStereoCenter;
    /**
     * Type given to unlabelled stereo centres (deducedNoneType) and to ABS-labelled atoms
     * (deducedAbsType); set once in the constructor and read by getDeducedStereoGroup during init.
     */
    private final EnhancedStereoGroup.Type deducedNoneType;
    private final EnhancedStereoGroup.Type deducedAbsType;

    /**
     * The array indexes are the atom indices in the search internal layer. Not using Map therefore to improve performance
     */
    EnhancedStereoGroup[] atomStereoGroups;
    /**
     * The member atom indices of each stereo group
     */
    Map<EnhancedStereoGroup, int[]> stereoGroupMembers = new HashMap<>();

    public EnhancedStereoDataContainer(MolStack molStack, boolean[] isAtomInCheckedRegion, boolean[] isStereoCenter,
            boolean isEnantiomerStereoSearchType, boolean isMolAbsolutStereoOption) {
        this.isAtomInCheckedRegion = isAtomInCheckedRegion;
        this.isStereoCenter = isStereoCenter;

        // Stereo labels are read from the transformed layer, while all stored indices are internal
        // ones; the mapper bridges the two.
        Molecule mol = molStack.getMol(MolStack.LayerName.TRANSFORMED).asMolecule();
        final int internalLayerSize = molStack.getMolSize(MolStack.LayerName.SEARCH_INTERNAL);
        MolStackMapper internalToTransformed = molStack.getMapper(MolStack.LayerName.SEARCH_INTERNAL, MolStack.LayerName.TRANSFORMED);
        atomStereoGroups = new EnhancedStereoGroup[internalLayerSize];

        deducedAbsType = getDeducedABSType(isEnantiomerStereoSearchType);
        deducedNoneType = getDeducedNONEType(isEnantiomerStereoSearchType, isMolAbsolutStereoOption,
                mol.isAbsStereo());
        // Must run after both deduced types are assigned, because getDeducedStereoGroup reads them
        // for every labelled or stereo-centre atom.
        init(mol, internalLayerSize, internalToTransformed);
    }

    private void init(Molecule transformedMol, final int internalLayerSize, MolStackMapper internalToTransformed) {
        Map<EnhancedStereoGroup, ArrayList<Integer>> groupMemberStore = new HashMap<>();
        Set<EnhancedStereoGroup> collectedStereoGroups = new HashSet<>();
        for (int j = 0; j < internalLayerSize; j++) {
            EnhancedStereoGroup deducedGroup;
            if (isAtomInCheckedRegion[j]) {
                // map the internal index to the transformed layer index
                final int index = internalToTransformed.getIndex(j);
                if (index >= 0) {
                    MolAtom atom = transformedMol.getAtom(index);
                    final int stereoGroupType = atom.getStereoGroupType();
                    int stereoGroupNumber = 0;
                    // only AND (3) and OR (2) groups carry a group number
                    if (stereoGroupType == 3
                            || stereoGroupType == 2) {
                        stereoGroupNumber = atom.getStereoGroupNumber();
                    }
                    deducedGroup = getDeducedStereoGroup(stereoGroupType, stereoGroupNumber, isStereoCenter[j]);
                } else {
                    // if it is an innerly added virtual target atom, then its stereo group is NONE
                    deducedGroup = NONE_GROUP;
                }
            } else {
                // if atom is not in checked region then its stereo group is NONE
                deducedGroup = NONE_GROUP;
            }
            // Groups are compared by equality, so two atoms of, say, AND group 1 yield equal but
            // distinct objects; swapping in the stored one makes atomStereoGroups hold one shared
            // instance per group.
            if (collectedStereoGroups.contains(deducedGroup) && deducedGroup != NONE_GROUP) {
                // collectedStereoGroups is a set, thus I use loop in order to get the real element of the Set
                for (EnhancedStereoGroup enhancedStereoGroup : collectedStereoGroups) {
                    if (deducedGroup.equals(enhancedStereoGroup)) {
                        deducedGroup = enhancedStereoGroup;
                        break;
                    }
                }
            } else {
                collectedStereoGroups.add(deducedGroup);
            }

            // Since j ascends, each member list is in increasing internal index order; e.g. atoms
            // 0 and 3 in AND 1 with atom 1 outside the checked region give AND 1 → [0, 3] and NONE
            // → [1, …].
            if (groupMemberStore.containsKey(deducedGroup)) {
                groupMemberStore.get(deducedGroup).add(j);
            } else {
                ArrayList<Integer> newList = new ArrayList<>();
                newList.add(j);
                groupMemberStore.put(deducedGroup, newList);
            }
            atomStereoGroups[j] = deducedGroup;
        }

        // Each list becomes a primitive array once here, so lookups later return it without
        // conversion.
        for (Map.Entry<EnhancedStereoGroup, ArrayList<Integer>> entry : groupMemberStore.entrySet()) {
            stereoGroupMembers.put(entry.getKey(), convertIntegers(entry.getValue()));
        }
    }

    /**
     * Copies the boxed indices into a new int array in list order.
     */
    private int[] convertIntegers(List<Integer> integers) {
        int[] ret = new int[integers.size()];
        Iterator<Integer> iterator = integers.iterator();
        for (int i = 0; i < ret.length; i++) {
            ret[i] = iterator.next().intValue();
        }
        return ret;
    }

    /**
     * In enantiomer search an ABS label is read as AND; otherwise it stays ABS.
     */
    private static EnhancedStereoGroup.Type getDeducedABSType(boolean isEnantiomerStereoSearchType) {
        if (isEnantiomerStereoSearchType) {
            return EnhancedStereoGroup.Type.AND;
        } else {
            return EnhancedStereoGroup.Type.ABS;
        }
    }

    /**
     * E.g. no enantiomer search, option off, chiral flag set → ABS; with both option and flag off
     * → AND.
     */
    private static EnhancedStereoGroup.Type getDeducedNONEType(boolean isEnantiomerStereoSearchType,
            boolean isMolAbsolutStereoOption,
            boolean isChiralFlag) {
        EnhancedStereoGroup.Type deducedNoneType;
        if (isEnantiomerStereoSearchType) {
            // only used in case of enantiomer search
            deducedNoneType = EnhancedStereoGroup.Type.AND;
        } else if (isMolAbsolutStereoOption || isChiralFlag) {
            deducedNoneType = EnhancedStereoGroup.Type.ABS;
        } else {
            deducedNoneType = EnhancedStereoGroup.Type.AND;
        }
        return deducedNoneType;
    }

    /**
     * Type code 0 on a non-stereo-centre gives NONE_GROUP; code 0 on a stereo centre and code 1
     * take the deduced types with number 0, so such atoms share one group per type; codes 2 and 3
     * keep their number. Any other code throws IllegalArgumentException, which leaves the
     * constructor unfinished.
     */
    private EnhancedStereoGroup getDeducedStereoGroup(final int stereoGroupType, int stereoGroupNumber,
            boolean isStereoCenter) {
        EnhancedStereoGroup.Type deducedType;
        switch (stereoGroupType) {
        case 0: // none
            if (isStereoCenter) {
                deducedType = deducedNoneType;
            } else {
                return NONE_GROUP;
            }
            stereoGroupNumber = 0;
            break;
        case 1: // absolute
            deducedType = deducedAbsType;
            stereoGroupNumber = 0;
            break;
        case 2:
            deducedType = EnhancedStereoGroup.Type.OR;
            break;
        case 3:
            deducedType = EnhancedStereoGroup.Type.AND;
            break;
        default:
            throw new IllegalArgumentException("Invalid value of enhanced stereo group type: " + stereoGroupType);
        }
        return new EnhancedStereoGroup(deducedType, stereoGroupNumber);
    }

    /**
     *
     * @param atomIndex target atom index
     */
    @Override
    public EnhancedStereoGroup getStereoGroup(int atomIndex) {
        // atomIndex is an internal-layer index; anything outside 0 to size − 1 throws
        // ArrayIndexOutOfBoundsException.
        return atomStereoGroups[atomIndex];
    }

    @Override
    public int[] getStereoGroupMembers(EnhancedStereoGroup enhancedStereoGroup) {
        // Returns null for a group no atom was given; lookup uses equality, so a newly built equal
        // group finds the stored members.
        return stereoGroupMembers.get(enhancedStereoGroup);
    }

    /**
     * Returns true at once when either deduced type is AND, which happens in enantiomer search or
     * when neither the option nor the chiral flag is set. Only when both types are ABS does it
     * scan checked atoms for an OR (2) or AND (3) label. Stereo centres are not looked at here.
     */
    static boolean hasEnhancedStereoLabel(MolStack molStack, boolean[] isAtomInCheckedRegion,
                                          boolean isEnantiomerStereoSearchType, boolean isMolAbsolutStereoOption) {
        Molecule mol = molStack.getMol(MolStack.LayerName.TRANSFORMED).asMolecule();
        final int internalLayerSize = molStack.getMolSize(MolStack.LayerName.SEARCH_INTERNAL);
        MolStackMapper internalToTransformed = molStack.getMapper(MolStack.LayerName.SEARCH_INTERNAL, MolStack.LayerName.TRANSFORMED);
        final EnhancedStereoGroup.Type absType = getDeducedABSType(isEnantiomerStereoSearchType);
        final EnhancedStereoGroup.Type noneType = getDeducedNONEType(isEnantiomerStereoSearchType,
                isMolAbsolutStereoOption, mol.isAbsStereo());

        if (absType == EnhancedStereoGroup.Type.AND || absType == EnhancedStereoGroup.Type.OR) {
            return true;
        }
        if (noneType == EnhancedStereoGroup.Type.AND || noneType == EnhancedStereoGroup.Type.OR) {
            return true;
        }
        for (int internalIndex = 0; internalIndex < internalLayerSize; internalIndex++) {
            // map the internal index to the transformed layer index
            final int transformedIndex = internalToTransformed.getIndex(internalIndex);
            // The transformedIndex test comes first in the condition, so getAtom is never reached
            // with a negative index.
            if (transformedIndex >= 0 && isAtomInCheckedRegion[internalIndex]) {
                MolAtom atom = mol.getAtom(transformedIndex);
                final int stereoGroupType = atom.getStereoGroupType();
                // AND (3) or OR (2) group
                if (stereoGroupType == 3
                        || stereoGroupType == 2) {
                    return true;
                }
            }
        }
        return false;
    }
}
