package beldetia.sss.search.rg;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;

class RgMolSplitter {

    private RgMolSplitter() {
    }

    /**
     * Extracts an R-group member as a separate molecule including all
     * sub-R-groups the member depends on.
     *
     * @param rgMol the R-group structure
     * @param rgroupIndex index of the R-group
     * @param memberIndex index of the member within the R-group
     * @return the extracted member as an R-group structure
     */
    static Molecule extractRgroupMember(RgMolecule rgMol, int rgroupIndex, int memberIndex) {
        // The selected member, cloned, becomes the root of the new structure.
        final Molecule rgMember = rgMol.getRgroupMember(rgroupIndex, memberIndex).clone();
        final RgMolecule result = new RgMolecule();
        result.setInputFormat(rgMol.getInputFormat());
        result.setRoot(rgMember);
        final Set<Integer> usedRgIndexes = findUsedRgroupIndexes(rgMol, rgMember);

        // Every member of a used R-group is copied, not only the members that were reached.
        for (int rgIndex : usedRgIndexes) {
            final int rgId = rgMol.getRgroupId(rgIndex);
            final int count = rgMol.getRgroupMemberCount(rgIndex);
            for (int j = 0; j < count; j++) {
                final Molecule nestedMember = rgMol.getRgroupMember(rgIndex, j);
                result.addRgroup(rgId, nestedMember.clone());
            }
            // The index in the result can differ from rgIndex in the source, so it is looked up by
            // ID after adding.
            final int rgIndexInResult = result.findRgroupIndex(rgId);
            result.setRlogic(rgIndexInResult, rgMol.getRlogic(rgIndex));
            result.setRlogicRange(rgIndexInResult, rgMol.getRlogicRange(rgIndex));
        }
        return result;
    }

    /**
     * Finds indexes of all R-groups which are needed for the input member to be
     * present in the resulting R-group structure.
     *
     * @param rgMol the R-group structure
     * @param memberMol the R-group member
     * @return set of the needed R-group indexes
     */
    private static Set<Integer> findUsedRgroupIndexes(RgMolecule rgMol, Molecule memberMol) {
        final Set<Integer> usedRgIndexes = new HashSet<Integer>();
        // The capacity is only a size hint; the queue can grow past it.
        final Queue<Integer> queue = new ArrayDeque<Integer>(rgMol.getRgroupCount());

        // The root member seeds a breadth-first walk through nested R-groups.
        addUsedRgroupIndexes(rgMol, memberMol, queue);

        while (!queue.isEmpty()) {
            int rgIndex = queue.remove();
            // This visited check stops the walk from looping when R-groups refer to each other or
            // to themselves.
            if (usedRgIndexes.contains(rgIndex)) {
                continue;
            }
            usedRgIndexes.add(rgIndex);
            int count = rgMol.getRgroupMemberCount(rgIndex);
            for (int j = 0; j < count; j++) {
                Molecule member = rgMol.getRgroupMember(rgIndex, j);
                addUsedRgroupIndexes(rgMol, member, queue);
            }
        }
        return usedRgIndexes;
    }

    private static void addUsedRgroupIndexes(RgMolecule rgMol, Molecule memberMol, Queue<Integer> queue) {
        final int count = memberMol.getAtomCount();
        for (int i = 0; i < count; i++) {
            MolAtom atom = memberMol.getAtom(i);
            if (atom.getAtno() == MolAtom.RGROUP) {
                final int rGroupIndex = rgMol.findRgroupIndex(atom.getRgroup());
                // R-atoms whose group is not defined (index -1) are skipped.
                if (!isUndefinedRgroupIndex(rGroupIndex)) {
                    queue.add(rGroupIndex);
                }
            }
        }
    }

    private static boolean isUndefinedRgroupIndex(final int rgroupIndex) {
        return rgroupIndex == -1;
    }

}
