package beldetia.sss.search;

import beldetia.common.util.IntVector;
import beldetia.sss.search.molstack.MolStackMapper;
import beldetia.sss.search.molstack.MolStackMapperWrapperForExplicitHydrogens;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.util.Arrays;

/**
 * Static helpers that convert and rearrange SearchHit group mappings.
 */
public class SearchHitUtils {

    /**
     * Converts the given 2D hit into a simple 1D hit representation - the converted hit can be used for getting the group atom mapping of the <code>SearchHit</code> object.  
     * 
     * @param groupHit two dimensional search hit representation from the <code>SearchHit</code> object
     * @return the converted hit having one dimension
     */
    public static int[] convertToSingleHit(final int[][] groupHit) {
        return SearchHitConverter.convertToSingleHit(groupHit);
    }

    public static int[][] convertToGroupHit(final int hit[]) {
        return SearchHitConverter.convertToGroupHit(hit);
    }

    /**
     * Returns a single mapping representation which is padded with a padding value where a group member has no atom mapped.
     */
    public static int[] getExtendedSingleHit(SearchHit hit) {
        // The output is interleaved: element i of every group, then element i+1 of every group.
        // Its length is group count times the longest group, and an empty hit gives an empty
        // array. Example: groups {4},{7,8},{} give 4,7,P,4,8,P, where P is the padding value.
        int[][] groupHit = hit.getGroupHit();
        int maxLen = 0;
        for (int i = 0; i < groupHit.length; i++) {
            maxLen = Math.max(groupHit[i].length, maxLen);
        }
        IntVector hitVector = new IntVector();
        for (int i = 0; i < maxLen; i++) {
            for (int j = 0; j < groupHit.length; j++) {
                int[] row = groupHit[j];
                if (i < row.length) {
                    hitVector.add(row[i]);
                } else if (row.length > 0) {
                    // last atom repeated
                    hitVector.add(row[row.length - 1]);
                } else {
                    // no atom mapped to this group
                    hitVector.add(-2147483643);
                }
            }
        }
        return hitVector.toArray();
    }

    /**
     * Creates a match in which the search hit indices are reordered according 
     * to the given integer array: value at position <code>i</code> of
     * <code>indexMapping</code> indicates where the hit at index <code>i</code>
     * in <code>hit</code> will be moved to.
     *
     * @return the modified {@link SearchHit}
     */
    public static SearchHit mapHit(SearchHit hit, int[] indexMapping) {
        // indexMapping needs an entry for every group of the hit. The result has max index + 1
        // groups. Groups sent to the same index are concatenated in source order, and indices that
        // receive nothing stay empty.
        int maxIndex = -1;
        for (int i = 0; i < indexMapping.length; i++) {
            if (indexMapping[i] < 0) {
                throw new IllegalArgumentException("Negative value is not supported in index mapping");
            }
            maxIndex = Math.max(maxIndex, indexMapping[i]);
        }
        IntVector[] newGroupHit = new IntVector[maxIndex + 1];
        for (int i = 0; i < newGroupHit.length; i++) {
            newGroupHit[i] = new IntVector();
        }
        int[][] groupHit = hit.getGroupHit();
        for (int i = 0; i < groupHit.length; i++) {
            for (int j = 0; j < groupHit[i].length; j++) {
                newGroupHit[indexMapping[i]].add(groupHit[i][j]);
            }
        }
        int[][] convertedGroupHit = new int[newGroupHit.length][];
        for (int i = 0; i < convertedGroupHit.length; i++) {
            convertedGroupHit[i] = newGroupHit[i].toArray();
        }
        return new SearchHit(convertedGroupHit);
    }
    

    /**
     * Transforms the given {@link SearchHit}. The group hit in the result
     * {@link SearchHit} collects together the internal atom indices that
     * corresponds to the same rearranged atom index as in the original
     * {@link SearchHit}.
     *
     * @param hit the {@link SearchHit} to transform
     * @param mq {@link MolStackMapper} of the query
     * @param mt {@link MolStackMapper} of the target
     * @return the transformed {@link SearchHit}
     */
    public static SearchHit transformHit(SearchHit hit, final MolStackMapper mq, final MolStackMapper mt) {
        int[][] origGroupHit = hit.getGroupHit();
        MolStackMapperWrapperForExplicitHydrogens mtm = new MolStackMapperWrapperForExplicitHydrogens(mt);
        // The result is sized by the query mapper's target layer. Query atoms whose index is -1
        // are dropped.
        IntVector[] newGroupHitVector = new IntVector[mq.getTargetLayerSize()];

        for (int i = 0; i < origGroupHit.length; ++i) {
            if (mq.getIndex(i) != -1) {
                if (newGroupHitVector[mq.getIndex(i)] == null) {
                    newGroupHitVector[mq.getIndex(i)] = new IntVector();
                }
                // Several original atoms that map to the same index have their target indices
                // concatenated.
                newGroupHitVector[mq.getIndex(i)].addAll(mtm.getIdx(origGroupHit[i]));
            }
        }
        
        int[][] newGroupHit = new int[mq.getTargetLayerSize()][];
        for (int i = 0; i < newGroupHit.length; ++i) {
            if (newGroupHitVector[i] == null) {
                // Groups that receive no atoms hold this single marker value.
                newGroupHit[i] = new int[]{-2147483645};
            } else {
                newGroupHit[i] = newGroupHitVector[i].toArray();
            }
        }
        
        return new SearchHit(newGroupHit);
    }
    
    public static SearchHit removeMappingOfAtomsInRGroup(SearchHit hit, final Molecule queryMolecule) {
        // A hit is returned unchanged when the query is not an RgMolecule or the hit is empty.
        // Otherwise there must be one group per query atom.
        if (!(queryMolecule instanceof RgMolecule) || hit.getGroupHit().length == 0) {
            return hit;
        }
        
        RgMolecule rgMol = (RgMolecule) queryMolecule;
        MolAtom[] atomArray = rgMol.getAtomArray();
        if (atomArray.length != hit.getGroupHit().length) {
            throw new IllegalArgumentException("There must be a mapping for every query atom in the hit.");
        }
        
        int rGroupDefinitionAtomCount = 0;
        
        for (MolAtom molAtom : atomArray) {
            if (rgMol.getRgroupMemberID(molAtom) != -1L) {
                rGroupDefinitionAtomCount++;
            }
        }
        
        // The trailing N groups are dropped, where N counts atoms with an R-group member ID. Which
        // groups go depends on position only, not on which atoms are members.
        int[][] newGroupHit = Arrays.copyOf(hit.getGroupHit(), hit.getGroupHit().length - rGroupDefinitionAtomCount);
        
        return new SearchHit(newGroupHit);
    }
}
