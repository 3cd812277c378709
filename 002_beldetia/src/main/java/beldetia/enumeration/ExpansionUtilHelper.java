package beldetia.enumeration;

import beldetia.enumeration.bracket.PolymerUtil;
import beldetia.enumeration.homology.HomologyUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.StringTokenizer;

public class ExpansionUtilHelper {

    /**
     * This is used as a map to gather some special pseudos like AH (any
     * hydrogen) and their indexes. If a molecule contains such pseudos, they will be
     * expanded as build in expansions.
     */
    public static final Map<String, Integer> SPECIAL_PSEUDO_INDEXES = Maps.newHashMap();

    static {
        // Each token's index is its position in this string, counting from 0: AH is 0, G1 to G18
        // are 1 to 18, QH is 19, M is 20, MH is 21, X is 22 and XH is 23. Inserting or reordering
        // tokens shifts every later index returned by getSpecialPseudoIndex.
        String indexedPseudos = "AH G1 G2 G3 G4 G5 G6 G7 G8 G9 G10 G11 G12 G13 G14 G15 G16 G17 G18 QH M MH X XH";
        StringTokenizer st = new StringTokenizer(indexedPseudos);
        int i = 0;
        while (st.hasMoreElements()) {
            SPECIAL_PSEUDO_INDEXES.put(st.nextToken(), i++);
        }
    }

    /**
     * checks whether a molecule is markush mol or not.
     *
     * @param m molecule to be tested.
     * @return true, if m is a markush mol, false otherwrite.
     */
    public static boolean isMarkushMolecule(final Molecule m) {
        // Homology is checked last, so it only runs when no other Markush feature is found.
        return isMarkushMoleculeExceptHomology(m)
               || HomologyUtil.containsHomology(m);
    }

    /**
     * checks whether a molecule is markush mol except homologies.
     *
     * @param m molecule to be tested.
     * @return true, if m is a markush mol not considering homologies,
     *         false otherwrite.
     */
    public static boolean isMarkushMoleculeExceptHomology(
                                                    final Molecule m) {
        return containsRgroup(m) || isMarkushMoleculeExceptHomologyAndRgroup(m);
    }

    /**
     * checks whether a molecule is markush mol except homologies and R groups.
     *
     * @param m molecule to be tested.
     * @return true, if m is a markush mol not considering homologies
     *         and R groups, false otherwrite.
     */
    public static boolean isMarkushMoleculeExceptHomologyAndRgroup(
                                                    final Molecule m) {
        return containsMarkushQueryAtom(m) || containsAtomList(m) || containsLinkNode(
                m) || containsBondList(m) || containsMulticenter(m)
               || containsRepeatingUnit(m);
    }

    /**
     * Checks whether an m molecule contains an R group or not.
     *
     * @param m molecule to be tested.
     * @return true, if m containse R groups. false, otherwise.
     */
    public static boolean containsRgroup(final Molecule m) {
        // Only an RgMolecule can report R groups here, and only its R-group count is checked.
        if (!(m instanceof RgMolecule)) {
            return false;
        }
        final RgMolecule rgm = (RgMolecule) m;
        return rgm.getRgroupCount() > 0;
    }

    /**
     * @param m molecule to be tested.
     * @return true if m contains atom lists. false, otherwise.
     */
    public static boolean containsAtomList(final Molecule m) {
        final int ac = m.getAtomCount();
        for (int i = 0; i < ac; ++i) {
            final MolAtom atom = m.getAtom(i);
            // 128: atom list
            if (atom.getAtno() == 128) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param m molecule to be tested.
     * @return true if m contains link nodes. false, otherwise.
     */
    public static boolean containsLinkNode(final Molecule m) {
        final int ac = m.getAtomCount();
        for (int i = 0; i < ac; ++i) {
            final MolAtom atom = m.getAtom(i);
            if (atom.isLinkNode()) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param m molecule to be tested.
     * @return true if m contains bond lists. false, otherwise.
     */
    public static boolean containsBondList(final Molecule m) {
        final int bc = m.getBondCount();
        for (int i = 0; i < bc; ++i) {
            if (isBondList(m.getBond(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param m molecule to be tested
     * @return true if m contains multi-center bond. false, otherwise.
     */
    public static boolean containsMulticenter(final Molecule m) {
        final int bc = m.getBondCount();
        for (int i = 0; i < bc; i++) {
            final MolBond bond = m.getBond(i);
            final int t = bond.getType();
            // 9: coordinate bond type, 137: multicenter atom
            if (t != 9
                && (bond.getAtom1().getAtno() == 137
                    || bond.getAtom2().getAtno() == 137)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param m molecule to be tested.
     * @return true if m contains repeating unit Sgroup. false, otherwise.
     */
    public static boolean containsRepeatingUnit(final Molecule m) {
        // A repeating unit counts only if it is not a polymer Sgroup and has at most four crossing
        // bonds.
        for (int i = m.getSgroupCount() - 1; i >= 0; --i) {
            final Sgroup sgroup = m.getSgroup(i);
            if (sgroup instanceof RepeatingUnitSgroup
                    && !PolymerUtil.isPolymerSgroup(sgroup)
                    && sgroup.findCrossingBonds().length <= 4) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param mb molecule bond to be tested.
     * @return true if mb is a bond list.
     */
    public static boolean isBondList(final MolBond mb) {
        // The bond type is used directly as an array index, so a type outside BOND_TYPES throws
        // ArrayIndexOutOfBoundsException. More than one allowed type means the bond is a list.
        return ExpansionUtil.BOND_TYPES[mb.getType()].length > 1;
    }

    /**
     * Checks whether an m molecule contains any Markush-query atom.
     *
     * @param graph molecule to be checked.
     * @return true, if m containse Markush-query atoms. false, otherwise.
     */
    public static boolean containsMarkushQueryAtom(final MoleculeGraph graph) {
        // For an RgMolecule, the root and every member of every R group are searched recursively
        // before the graph's own atoms.
        if (graph instanceof RgMolecule) {
            final RgMolecule rgm = (RgMolecule) graph;
            if (containsMarkushQueryAtom(rgm.getRoot())) {
                return true;
            }
            for (int rgInd = 0; rgInd < rgm.getRgroupCount(); ++rgInd) {
                final int rgMemberCount = rgm.getRgroupMemberCount(rgInd);
                for (int rgMemberInd = 0; rgMemberInd < rgMemberCount; ++rgMemberInd) {
                    if (containsMarkushQueryAtom(
                            rgm.getRgroupMemberG(rgInd, rgMemberInd))) {
                        return true;
                    }
                }
            }
        }
        for (final MolAtom atom : graph.getAtomArray()) {
            if (isMarkushQueryAtom(atom)) {
                return true;
            }
        }
        return false;
    }

    /**
     * checks whether atom is a Markush-query atom.
     *
     * @param atom atom to be tested.
     */
    private static boolean isMarkushQueryAtom(final MolAtom atom) {
        // A pseudo atom counts only by its alias, and a null alias never counts. Other atoms count
        // only by atomic number 131 or 132.
        if (atom.isPseudo()) {
            final String atomAlias = atom.getAliasstr();
            return atomAlias != null && SPECIAL_PSEUDO_INDEXES.containsKey(atomAlias);
        }

        final int atomNumber = atom.getAtno();
        return atomNumber == 131
               || atomNumber == 132;
    }

    /**
     * Returns -1 for any name not in the list, including null.
     */
    public static int getSpecialPseudoIndex(final String key) {
        return SPECIAL_PSEUDO_INDEXES.getOrDefault(key, -1);
    }
}
