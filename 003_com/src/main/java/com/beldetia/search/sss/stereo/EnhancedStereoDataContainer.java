/*
 * Precomputes, for one molecule, the enhanced stereo group of each atom and the atom indices
 * belonging to each group, and serves both as lookups. Raw group labels are normalized during
 * construction. Plain ABS labels and unlabeled stereo centres get types chosen from the search
 * options and the molecule's absolute-stereo flag, and non-stereo atoms share one NONE group. The
 * static hasEnhancedStereoLabel applies the same type rules to tell whether any OR or AND grouping
 * arises.
 */
package com.beldetia.search.sss.stereo;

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
     * Shared group for every atom that is neither labeled nor a stereo centre.
     */
    private static final EnhancedStereoGroup NONE_GROUP = new EnhancedStereoGroup(
            EnhancedStereoGroup.Type.NONE, 0);
    private final boolean[] isStereoCenter;
    private final EnhancedStereoGroup.Type deducedNoneType;
    private final EnhancedStereoGroup.Type deducedAbsType;
    EnhancedStereoGroup[] atomStereoGroups;
    /**
     * Member arrays list atom indices in ascending order, since init visits atoms from 0 upward.
     */
    Map<EnhancedStereoGroup, int[]> stereoGroupMembers = new HashMap<>();

    /**
     * Create a new DataContainer for atom stereo data.
     *
     * @param mol            the molecule
     * @param isStereoCenter a list that the ith element is true if the ith atom is stereo center.
     */
    public EnhancedStereoDataContainer(Molecule mol, boolean[] isStereoCenter,
                                       boolean isEnantiomerStereoSearchType, boolean isMolAbsolutStereoOption) {
        // isStereoCenter must have an entry for every atom index, or init fails with an index
        // exception. The deduced types must be set before init, which reads them.
        this.isStereoCenter = isStereoCenter;
        deducedAbsType = getDeducedABSType(isEnantiomerStereoSearchType);
        deducedNoneType = getDeducedNONEType(isEnantiomerStereoSearchType, isMolAbsolutStereoOption, mol.isAbsStereo());
        init(mol);
    }

    private void init(Molecule transformedMol) {
        int internalLayerSize = transformedMol.getAtomCount();
        this.atomStereoGroups = new EnhancedStereoGroup[internalLayerSize];
        Map<EnhancedStereoGroup, ArrayList<Integer>> groupMemberStore = new HashMap<>();
        Set<EnhancedStereoGroup> collectedStereoGroups = new HashSet<>();
        for (int j = 0; j < internalLayerSize; j++) {
            MolAtom atom = transformedMol.getAtom(j);
            int stereoGroupType = atom.getStereoGroupType();
            int stereoGroupNumber = 0;
            // Group numbers are read only for OR and AND labels. ABS and unlabeled atoms keep
            // number 0, so they fall into one group per deduced type.
            if (stereoGroupType == 3
                    || stereoGroupType == 2) {
                stereoGroupNumber = atom.getStereoGroupNumber();
            }
            EnhancedStereoGroup deducedGroup = getDeducedStereoGroup(stereoGroupType, stereoGroupNumber, isStereoCenter[j]);
            // Grouping relies on EnhancedStereoGroup equality: atoms share a member list only
            // where their deduced groups compare equal.
            if (!collectedStereoGroups.add(deducedGroup)) { //the same group type with the same number has been seen before
                groupMemberStore.get(deducedGroup).add(j);
            } else {
                ArrayList<Integer> list = new ArrayList<>();
                list.add(j);
                groupMemberStore.put(deducedGroup, list);
            }
            atomStereoGroups[j] = deducedGroup;
        }

        for (Map.Entry<EnhancedStereoGroup, ArrayList<Integer>> entry : groupMemberStore
                .entrySet()) {
            stereoGroupMembers.put(entry.getKey(), convertIntegers(entry.getValue()));
        }
    }

    private int[] convertIntegers(List<Integer> integers) {
        int[] ret = new int[integers.size()];
        Iterator<Integer> iterator = integers.iterator();
        for (int i = 0; i < ret.length; i++) {
            ret[i] = iterator.next();
        }
        return ret;
    }

    private static EnhancedStereoGroup.Type getDeducedABSType(boolean isEnantiomerStereoSearchType) {
        if (isEnantiomerStereoSearchType) {
            return EnhancedStereoGroup.Type.AND;
        } else {
            return EnhancedStereoGroup.Type.ABS;
        }
    }

    /**
     * An enantiomer search gives AND. Otherwise the absolute-stereo option or the chiral flag
     * gives ABS, and with neither set an unlabeled stereo centre becomes AND.
     */
    private static EnhancedStereoGroup.Type getDeducedNONEType(boolean isEnantiomerStereoSearchType, boolean isMolAbsolutStereoOption, boolean isChiralFlag) {
        if (isEnantiomerStereoSearchType) {
            return EnhancedStereoGroup.Type.AND;
        }
        if (isMolAbsolutStereoOption || isChiralFlag) {
            return EnhancedStereoGroup.Type.ABS;
        } else {
            return EnhancedStereoGroup.Type.AND;
        }
    }

    private EnhancedStereoGroup getDeducedStereoGroup(int stereoGroupType, int stereoGroupNumber, boolean isStereoCenter) {
        int deducedNumber = stereoGroupNumber;
        final EnhancedStereoGroup.Type deducedType;
        // group types: 0 none, 1 abs, 2 or, 3 and
        switch (stereoGroupType) {
            // With deducedNoneType ABS, two unlabeled stereo centres both become (ABS, 0), the
            // same type and number as an ABS-labeled atom when deducedAbsType is also ABS.
            case 0 -> {
                deducedNumber = 0;
                if (!isStereoCenter) {
                    return NONE_GROUP;
                }
                deducedType = deducedNoneType;
            }
            case 1 -> {
                deducedType = deducedAbsType;
                deducedNumber = 0;
            }
            case 2 -> deducedType = EnhancedStereoGroup.Type.OR;
            case 3 -> deducedType = EnhancedStereoGroup.Type.AND;
            // Labels outside 0 to 3 abort construction with this exception.
            default -> throw new IllegalArgumentException("Invalid value of enhanced stereo group type: " + stereoGroupType);
        }
        return new EnhancedStereoGroup(deducedType, deducedNumber);
    }

    @Override
    public EnhancedStereoGroup getStereoGroup(int atomIndex) {
        return this.atomStereoGroups[atomIndex];
    }

    @Override
    public int[] getStereoGroupMembers(EnhancedStereoGroup enhancedStereoGroup) {
        return this.stereoGroupMembers.get(enhancedStereoGroup);
    }

    /**
     * Returns true without scanning atoms whenever the options alone make ABS or unlabeled atoms
     * AND-grouped, such as in an enantiomer search, even if the molecule has no stereo centres.
     * Otherwise only an atom labeled OR or AND makes it true.
     */
    static boolean hasEnhancedStereoLabel(Molecule mol, boolean isEnantiomerStereoSearchType, boolean isMolAbsoluteStereoOption) {
        int count = mol.getAtomCount();
        EnhancedStereoGroup.Type deducedAbsType = getDeducedABSType(isEnantiomerStereoSearchType);
        EnhancedStereoGroup.Type deducedNoneType = getDeducedNONEType(isEnantiomerStereoSearchType, isMolAbsoluteStereoOption, mol.isAbsStereo());
        if (deducedAbsType == EnhancedStereoGroup.Type.AND || deducedAbsType == EnhancedStereoGroup.Type.OR || deducedNoneType == EnhancedStereoGroup.Type.AND || deducedNoneType == EnhancedStereoGroup.Type.OR) {
            return true;
        }
        for (int internalIndex = 0; internalIndex < count; internalIndex++) {
            MolAtom atom = mol.getAtom(internalIndex);
            int stereoGroupType = atom.getStereoGroupType();
            if (stereoGroupType == 3 || stereoGroupType == 2) {
                return true;
            }
        }
        return false;
    }

}
