package beldetia.sss.search.ratom;

import beldetia.common.util.IntVector;
import beldetia.enumeration.homology.HomologyUtil;
import beldetia.sss.search.UnsupportedQueryException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolAtomUtil;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.util.StringUtil;

import java.util.Arrays;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Static helpers used when rewriting a query around R-atoms: 1-based printing of hit arrays,
 * component ID checks and rules that reject R-atom layouts.
 */
class QueryModifierUtil {

    private static final Logger logger = Logger.getLogger(QueryModifierUtil.class.getName());

    /**
     *     Array to string converter that shifts every element away from zero by one.
     * Makes atom indexes, component IDs and group IDs 1 based. Negative values are
     * shifted down by one, except for Integer.MIN_VALUE, as this shifted value can
     * not be presented as an integer. This is replaced by -1.
     *
     * @param arr array
     * @param sep1 separator between numbers in a group
     * @param sep2 separator between groups
     * @return 1 based string of the array
     */
    static String arrayTo1BasedString(int[][] arr, String sep1, String sep2) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < arr.length; i++) {
            if (i > 0) {
                b.append(sep2);
            }
            for (int j = 0; j < arr[i].length; j++) {
                if (j > 0) {
                    b.append(sep1);
                }
                b.append(getSymbol(arr[i][j]));
            }
        }
        return b.toString();
    }

    /**
     * Shifts a value one step away from zero, e.g. 0 to 1, 4 to 5, -1 to -2. Integer.MIN_VALUE
     * gives -1, because subtracting one from it would wrap round to Integer.MAX_VALUE.
     */
    static int getSymbol(int c) {
        //if code is Integer.MIN_VALUE return -1
        if (c == Integer.MIN_VALUE) {
            return -1;
        }
        return (c >= 0) ? (c + 1) : (c - 1);
    }

    static String getGroupHitString(int[][] groupHit) {
        // One line per group, values space separated and 1-based, e.g. {{0,2},{-1}} gives "1
        // 3\n-2".
        return arrayTo1BasedString(groupHit, " ", "\n");
    }

    /**
     * Unlike getGroupHitString, the IDs are not shifted to 1-based. Every ID is followed by a
     * space, so the result ends in a space, and an empty array gives "".
     */
    static String getCompIdString(int[] array) {
        StringBuffer b = new StringBuffer();
        for (int c : array) {
            b.append(getIdCode(c));
            b.append(" ");
        }
        return new String(b);
    }

    static String getCompIdString(int[][] array) {
        StringBuffer b = new StringBuffer();
        for (int[] a : array) {
            // Single-value groups print bare, and all others, including empty ones, are wrapped in
            // braces.
            if (a.length == 1) {
                b.append(getIdCode(a[0]));
            } else {
                b.append("{" + StringUtil.arrayToString(a, ",") + "}");
            }
            b.append(" ");
        }
        return new String(b);
    }

    /**
     * Two reserved codes print as letters; every other value prints unchanged.
     */
    private static String getIdCode(int c) {
        switch (c) {
            case -2147483643:
                return "E";
            case -2147483642:
                return "-";
            default:
                return String.valueOf(c);
        }
    }

    /**
     * Counts entries, not distinct atoms, so a repeated index counts each time. Every index must
     * be valid in mol.
     */
    static int getNumberOfNonRGroups(Molecule mol, int[] hit) {
        int count = 0;
        for (int i : hit) {
            if (mol.getAtom(i).getAtno() != MolAtom.RGROUP) {
                count++;
            }
        }
        return count;
    }

    /**
     * Finds the connected component IDs of the target molecule.
     * Component ID is -1 for atom indexes not given in an array.
     * @param target the target molecule
     * @param inds specific indexes in an array
     * @return component ID for each target atom
     */
    static int[] findTargetToCompId(Molecule target, int[] inds) {
        // compIds[i] belongs to inds[i]; every index in inds must be below the atom count.
        int[] compIds = target.findComponentIds(inds);
        int[] targetToCompId = new int[target.getAtomCount()];
        // -1 marks target atoms not listed in inds.
        Arrays.fill(targetToCompId, -1);
        for (int i = 0; i < inds.length; i++) {
            targetToCompId[inds[i]] = compIds[i];
        }
        return targetToCompId;
    }

    /**
     * Finds indexes of map[i] == value (for all i).
     * @param map
     * @param value
     * @return the matching indexes
     */
    static int[] getIndexesMappedTo(int[] map, int value) {
        // Indexes come out in ascending order; an empty result means no match.
        IntVector v = new IntVector();
        for (int i = 0; i < map.length; i++) {
            if (map[i] == value) {
                v.add(i);
            }
        }
        return v.toArray();
    }

    /**
     * Returns all indexes below count except the ones set in the input hit
     * or in the excluded array.
     * Values out of this range are ignored.
     * @param hit2D
     * @param excluded
     * @param count
     * @return the uncovered indexes
     */
    static int[] getUncoveredAtomIndexes(int[][] hit2D, int[] excluded, int count) {
        IntVector v = new IntVector();
        // The list starts as 0..count-1, and removal is by value, so the result stays ascending.
        for (int i = 0; i < count; i++) {
            v.add(i);
        }
        for (int[] g : hit2D) {
            for (int j : g) {
                v.removeElement(j);
            }
        }
        // excluded may be null; hit2D may not.
        if (excluded != null) {
            for (int j : excluded) {
                v.removeElement(j);

            }
        }
        return v.toArray();
    }

    /**
     * Returns true if atom is an explicit H atom.
     * @param atom MolAtom
     * @return
     */
    static boolean isH(MolAtom atom) {
        // An atom with a mass number set does not count as an explicit H here.
        return atom.getAtno() == 1 && (atom.getMassno() == 0);
    }

    /**
     * Returns the number of explicit H ligands of the atom.
     * @param atom
     * @return
     */
    static int getExplicitHcount(MolAtom atom) {
        int n = 0;
        for (int i = atom.getBondCount() - 1; i >= 0; i--) {
            if (isH(atom.getLigand(i))) {
                n++;
            }
        }
        return n;
    }

    /**
     * Returns true if any of the atoms have parity
     * in their neghbourhood.
     * @param atoms
     * @param parent
     * @return
     */
    static boolean hasStereo(Set<MolAtom> atoms, Molecule parent) {
        //check neighbourhood
        for (MolAtom atom : atoms) {
            // Looks at the atom itself, then its direct neighbours only; the first atom with
            // parity ends the search.
            if (hasParity(atom, parent)) {
                return true;
            }
            for (int k = atom.getBondCount() - 1; k >= 0; k--) {
                MolAtom ligand = atom.getLigand(k);
                if (hasParity(ligand, parent)) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean hasParity(MolAtom atom, Molecule parent) {
        int parity = parent.getParity(parent.indexOf(atom));
        // Only parity values 1 and 2 count; any other value counts as no parity.
        return (parity == 1 || parity == 2);
    }

    static boolean hasDefinedRgroup(Molecule mol) {
        // A plain Molecule never has defined R-groups.
        return (mol instanceof RgMolecule) && (((RgMolecule) mol).getRgroupCount() > 0);
    }

    /**
     * Blacklists atoms which can not be handled by the "s" property:
     * R-atoms, atoms of type 138 and hydrogens.
     *
     * @param a
     * @return
     */
    static boolean isSPropertyUnsupported(MolAtom a) {
        return a.getAtno() == MolAtom.RGROUP
                || a.getAtno() == 138
                || a.getAtno() == 1;
    }

    /**
     * Returns false if there are unassigned components or
     * query assigned to the same component.
     *
     * @param queryOrigToCompId component ID for each query atom in the original
     * order; not sorted!
     * @param connectedCompIds
     * @param bridgingRAllowed
     * @return
     */
    static boolean checkQueryCompIdMaps(int[] queryOrigToCompId, IntVector connectedCompIds, boolean bridgingRAllowed) {
        /*
         * One component ID is assigned to only one query component and all
         * components have to be assigned with a query component.
         */
        int[] v = queryOrigToCompId.clone();
        // Sorting puts equal IDs next to each other for the duplicate check and is needed for the
        // binarySearch below.
        Arrays.sort(v);
        if (!bridgingRAllowed) {
            // Walks from the largest ID down and stops at the first negative one, since negative
            // IDs may repeat. E.g. {-1,-1,0,2,2} fails on 2 and {-1,-1,0,1} passes.
            for (int i = v.length - 1; i >= 1; i--) {
                if (v[i] < 0) {
                    break;
                }
                if (v[i] == v[i - 1]) {
                    logger.fine("Component ID: " + v[i] + " is assigned to more query atoms.");
                    return false;
                }
            }
        }
        for (int i = connectedCompIds.size() - 1; i >= 0; i--) {
            int compId = connectedCompIds.get(i);
            // Every connected component ID must occur at least once, even when bridging R-atoms
            // are allowed.
            if (Arrays.binarySearch(v, compId) < 0) {
                logger.fine("Connected component ID: " + compId + " is not assigned to any query atom");
                return false;
            }
        }
        return true;
    }

    /**
     * Returns if a search tree can reach the end of the query if a fragment
     * match is made. Queries are fragments too, so this means a full match.
     *
     * @param queryOrigToCompIds
     * @param connectedCompIds
     * @return
     */
    static boolean fullFragmentMatchPossible(int[][] queryOrigToCompIds, IntVector connectedCompIds) {
        // The result is true only if every connected component ID is matched by a query ID;
        // negative query IDs are skipped. The removals act on a clone of connectedCompIds.
        IntVector v = connectedCompIds.clone();
        for (int[] ids : queryOrigToCompIds) {
            for (int id : ids) {
                if (id >= 0) {
                    v.removeElement(id);
                }
            }
        }
        return v.isEmpty();
    }

    /**
     * Rules are checked in this order; the first one that fails decides the message.
     */
    static void throwExceptionForUnsupportedCases(Set<MolAtom> undefRs) {
        if (hasRAtomNeighbor(undefRs)) {
            throw new UnsupportedQueryException("Undefined R-atoms next to other R-atoms are not allowed in query.");
        }
        if (hasOnlyHLigand(undefRs)) {
            throw new UnsupportedQueryException("Undefined R-atoms with only-H ligands are not allowed in query.");
        }
        if (MolAtomUtil.hasAnyOfAtomsQProps(undefRs)) {
            throw new UnsupportedQueryException("Undefined R-atoms with query properties are not allowed in query.");
        }
        if(hasAdjacentHomology(undefRs)) {
            throw new UnsupportedQueryException("Undefined R-atom adjacent to a homology group is not allowed.");
        }
    }

    /* PRIVATE */

    private static boolean hasRAtomNeighbor(Set<MolAtom> atoms) {
        for (MolAtom atom : atoms) {
            for (MolAtom ligand : atom.ligands()) {
                if (ligand.getAtno() == MolAtom.RGROUP) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean hasOnlyHLigand(Set<MolAtom> atoms) {
        for (MolAtom atom : atoms) {
            int bcount = atom.getBondCount();
            int hcount = getExplicitHcount(atom);
            // Atoms without bonds do not count as having only H ligands.
            if (bcount > 0 && bcount == hcount) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasAdjacentHomology(Set<MolAtom> atoms) {
        for (MolAtom atom : atoms) {
            for (MolAtom ligand : atom.ligands()) {
                // Only pseudo atoms whose alias string is a homology name count.
                if (ligand.isPseudo() && HomologyUtil.isHomology(ligand.getAliasstr())) {
                    return true;
                }
            }
        }
        return false;
    }
}
