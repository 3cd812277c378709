package beldetia.enumeration.homology;

import beldetia.common.util.IntVector;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;

import java.util.HashMap;

/**
 * Maps atom indexes of the R-group graph union to R-group and member positions. This assumes the
 * union lists root atoms first, then members by group and member order.
 */
public final class StaticRgMoleculeUtil {

    /**
     * this class is just holder for the membership data
     */
    public class RgroupMemberShip {
        int rgIndex;
        int rgMemberIndex;

        RgroupMemberShip(final int rgIndex, final int rgMemberIndex) {
            this.rgIndex = rgIndex;
            this.rgMemberIndex = rgMemberIndex;
        }

        /**
         * @return index of the rgroup
         */
        public final int getRgIndex() {
            return rgIndex;
        }

        /**
         * @return member index of the rgroup
         */
        public final int getRgMemberIndex() {
            return rgMemberIndex;
        }

    }
    private RgMolecule rgMolecule = null;
    /**
     * Indexes for the first atom in the Rgroup members indexed in this order:
     *  1st - rgroup index
     *  2nd - member index
     */
    private int[][] memberFirstAtomIndexes = null;

    private IntVector[] parentIndexes = null;
    /**
     * stores relation between Id and Index of Rgroups. Initialized on first use.
     */
    private HashMap<Integer,Integer> rgIdIndexMap = null;

    public StaticRgMoleculeUtil(final RgMolecule rgm) {
        rgMolecule = rgm;
        fillMemberIndexes();
    }


    /**
     * Calculates the atom indexes for the rgroups members represented as a graphUnion
     */
    private void fillMemberIndexes() {
        // For example, a root of 10 atoms, group 0 with members of 3 and 4 atoms, and group 1 with
        // one member of 2 atoms give [[10, 13], [17]].
        memberFirstAtomIndexes = new int[rgMolecule.getRgroupCount()][];
        //the default atom indeces of the Rgroup only molecules
        int atomIndex = rgMolecule.getRoot().getAtomCount();
        int n = rgMolecule.getRgroupCount();
        for (int rgInd = 0; rgInd < n; rgInd++) {
            int memberCount = rgMolecule.getRgroupMemberCount(rgInd);
            memberFirstAtomIndexes[rgInd] = new int[memberCount];
            for (int memberInd = 0; memberInd < memberCount; memberInd++) {
                memberFirstAtomIndexes[rgInd][memberInd] = atomIndex;
                atomIndex += rgMolecule.getRgroupMember(rgInd, memberInd).getAtomCount();
            }
        }
    }

    /**
     * The clone is shallow, so writes into a row change this object's table.
     */
    int[][] getMemberFirstAtomIndexes() {
        return memberFirstAtomIndexes.clone();
    }

    public final int getMemberFirstAtomIndex(final int rgIndex, final int memberIndex) {
        return memberFirstAtomIndexes[rgIndex][memberIndex];
    }


    /**
     * parent indexes are >= 0, if there is no parent index the IntVector is empty
     */
    private void fillParentIndexes() {
        // getParentIndexes only calls this while parentIndexes is null, so the early return guards
        // other callers.
        if (parentIndexes != null) {
            //don't create and set the parent indices twice
            return;
        }

        MoleculeGraph union = rgMolecule.getGraphUnion();
        int atomCount = union.getAtomCount();
        parentIndexes = new IntVector[atomCount];
        for (int i = 0; i < parentIndexes.length; i++) {
            parentIndexes[i] = new IntVector();
        }

        //Initialize rgIdIndexMap array if null
        if (rgIdIndexMap == null) {
            rgIdIndexMap = calculateRgIdIndexMap();
        }
        //the Rgroup Index used in MolAtoms has to be translated to real Rgroup indices
        for (int ratomIndex = 0; ratomIndex < atomCount; ratomIndex++) {
            MolAtom rgAtom = union.getAtom(ratomIndex);
            //check if actual atom is an Rgroup atom
            if (rgAtom.getAtno() == 134) {
                //in rgatom getRgroup returns the Id of the Rgroups, not the index
                int rID = rgAtom.getRgroup();

                //check if there is a relation between the Rgroup index and Id
                Integer rIndexVal = rgIdIndexMap.get(rID);
                // R atoms whose ID matches no R-group get no children. Several R atoms with the
                // same ID all become parents of the same member atoms.
                if (rIndexVal != null) {
                    int rIndex = rIndexVal;
                    //calculate start and stop atoms of the Rgroup members
                    int firstIndex = this.getMemberFirstAtomIndex(rIndex, 0);
                    // The mapped R-group must have at least one member for the first and last
                    // member lookups to work.
                    int lastMemberIndex = rgMolecule.getRgroupMemberCount(rIndex) - 1;
                    int lastIndex = getMemberFirstAtomIndex(rIndex, lastMemberIndex)
                            + rgMolecule.getRgroupMember(rIndex, lastMemberIndex).getAtomCount() - 1;

                    //every atom of the Rgroup members gets this Rgroup atom as parent
                    for (int rgDefAtomIndex = firstIndex; rgDefAtomIndex <= lastIndex; rgDefAtomIndex++) {
                        parentIndexes[rgDefAtomIndex].add(ratomIndex);
                    }
                }
            }
        }
    }

    private HashMap<Integer, Integer> calculateRgIdIndexMap() {
        HashMap<Integer, Integer> result = new HashMap<Integer, Integer>();
        int rgCount = rgMolecule.getRgroupCount();
        for (int rgInd = 0; rgInd < rgCount; rgInd++) {
            result.put(rgMolecule.getRgroupId(rgInd), rgInd);
        }
        return result;
    }

    /**
     * Get the parents rgroup index of the given atom to process
     * @param atomInd
     * @return parent rgroup indexes of the atom to process. The parent indeces is stored as: real rgroup index.
     */
    public IntVector getParentIndexes(final int atomInd) {
        // The member table is rebuilt first so the parent ranges match the molecule's current
        // member sizes.
        if (parentIndexes == null) {
            fillMemberIndexes();
            fillParentIndexes();
        }
        return parentIndexes[atomInd];
    }

    /**
     * Returns the indexof the Rgroup which id is given
     * @param rgroupId the rgroupId
     * @return the index if the Rgroup on succes, -1 on failure (e.g. if there is no such Rgroup in the molecule)
     */
    public int getRgIndexFromId(int rgroupId) {
        if (rgIdIndexMap==null) {
            rgIdIndexMap = calculateRgIdIndexMap();
        }
        Integer index = rgIdIndexMap.get(rgroupId);
        // Returns -1 for an ID that no R-group in the molecule has.
        return index == null ? -1 : index;
    }

    public final int getRgroupMemberCount(final int rgInd) {
        return memberFirstAtomIndexes[rgInd].length;
    }

    public RgroupMemberShip getRgroupMemberShip(final int indexOfAtomToProcess) {
        // Atoms below the first member's first index belong to the root, reported as (-1, -1).
        if ((memberFirstAtomIndexes.length < 1) || (indexOfAtomToProcess < memberFirstAtomIndexes[0][0])) {
            //The atom is a root atom
            return new RgroupMemberShip(-1, -1);
        }

        //find the member where this atom contained
        int rgCount = memberFirstAtomIndexes.length;
        for (int rgIndex = 0; rgIndex < rgCount ; rgIndex++) {
            int memberCount = memberFirstAtomIndexes[rgIndex].length;
            for (int memberIndex = 0; memberIndex < memberCount; memberIndex++) {
                // The first start index above the atom marks the member after it. With [[10, 13],
                // [17]], atom 14 first falls below 17, so it maps to (0, 1).
                if (indexOfAtomToProcess < memberFirstAtomIndexes[rgIndex][memberIndex]) {
                    if (memberIndex > 0) {
                        return new RgroupMemberShip(rgIndex,memberIndex - 1);
                    } else {
                        // Atoms past the last start index, such as 18 in the example, fall through
                        // to the final member of the last group.
                        return new RgroupMemberShip(rgIndex - 1, memberFirstAtomIndexes[rgIndex - 1].length - 1);
                    }
                }
            }
        }
        //in this case this is the last atom of the most outer member
        return new RgroupMemberShip(rgCount - 1, memberFirstAtomIndexes[rgCount - 1].length - 1);
    }
}
