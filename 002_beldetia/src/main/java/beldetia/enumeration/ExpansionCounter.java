package beldetia.enumeration;

import beldetia.common.util.IntRange;
import beldetia.enumeration.homology.HomologyConversionUtil;
import beldetia.enumeration.homology.HomologyUtil;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import java.math.BigInteger;
import java.util.ArrayList;

import org.apache.commons.lang3.ArrayUtils;

/**
 * The <code>ExpansionCounter</code> class extends <code>ExpansionHelper</code> and allows counting
 * the number of possible expansions of the target Markush structure.<br>
 * <br>
 * Counting with <code>BigInteger</code> results:
 * <ul>
 * <li>{@link #setMolecule(Molecule)}</li>
 * <li>{@link #countExpansionsLarge()}</li>
 * <li>{@link #countExpansionsString()}</li>
 * <li>{@link #countExpansionsMagnitude()}</li>
 * </ul>
 * Counting with <code>long</code> results is limited by the maximum value of <code>long</code>
 * which is 2<sup>63</sup>-1; greater numbers cause an {@link ArithmeticOverflowException}.
 * <ul>
 * <li>{@link #setMolecule(Molecule, int[])}</li>
 * <li>{@link #countExpansions()}</li>
 * </ul>
 * Whether the counting result is approximate can be checked using the method
 * {@link #isApproximateCount()}.<br>
 * <br>
 * Counting can be performed on the whole Markush structure or on selected parts of it.
 */
public class ExpansionCounter extends ExpansionHelper implements Licensable {

    /**
     * Used for license handling.
     */
    private String licenseEnvironment = "";
    
    //****************** Labels ********************************************************************

    /** Atom property label. Value is Long or BigInteger. */
    private static final String MULTIPLICITY = "MULTIPLICITY";
    /** Atom property label. Assigned to link nodes. Value is Integer. */
    private static final String MINREP = "MINREP";
    /** Atom property label. Assigned to link nodes. Value is Integer. */
    private static final String MAXREP = "MAXREP";
    /** Atom property label. Value is Integer. */
    private static final String DEPTH = "DEPTH";
    /** Atom property label. Assigned to helper atoms. Value is <code>MultiBond</code> instance. */
    private static final String MULTIBOND = "MULTIBOND";
    /** Atom property label. Assigned to R-group member helper atoms. Value is Integer. */
    private static final String RGROUP_MEMBER_INDEX = "RGROUP_MEMBER_INDEX";
    /** Atom property label. Assigned to R-atoms and link nodes. Value is Integer. */
    private static final String ORIGINDEX = "origIndex";

    //****************** Member variables **********************************************************

    /** 
     * Copy of the expansion graph with removed indirect dependencies.
     */
    private MoleculeGraph expansionGraph = null;
    /** The Markush root atom. */
    private MolAtom expansionRoot = null;
    /** Topological sort of expansion graph atoms. */
    private int[] expansionSequence = null;
    /** Contains multicenter bond constructs. */
    private MultiBond[] multiBonds = null;
    /** Set if the counting result is approximate. */
    private boolean approx = false;
    /** If true, any bonds are counted as each of their possible types. */
    boolean anyQueryBond = false;
    /** Default true. */
    private boolean enumHomology = true;

    //**********************************************************************************************

    /**
     * Indicates arithmetic overflow.
     */
    public static class ArithmeticOverflowException extends ArithmeticException {
        private static final long serialVersionUID = 232758506114542515L;

        public ArithmeticOverflowException() {
            super();
        }
        public ArithmeticOverflowException(String message) {
            super(message);
        }
    }

    //************************ MultiBond class *********************************************************

    /**
     * Contains multicenter bond constructs.
     */
    private class MultiBond {

        int[] atomIndexes1 = null;
        int[] atomIndexes2 = null;
        /** The bond represented by this MultiBond. */
        MolBond sourceBond = null;
        /** This is the helper atom of the enumeration graph representing this MultiBond instance. */
        MolAtom helper = null;
        /** The parent atom. */
        MolAtom parent = null;
        /** Is true if link node repetitions were counted. */
        boolean approx = false;
        boolean isAtom2LinkNode; // set for a multicenter bonded to a regular atom

        /**
         * Used for a multicenter bonded to a regular atom.
         * @param sgroup1 a <code>MulticenterSgroup</code>.
         * @param atom2 a non-centric atom.
         * @param sourceBond the bond between the central and non-centric atoms.
         * @param graph the expansion graph
         */
        MultiBond(MulticenterSgroup sgroup1, MolAtom atom2, MolBond sourceBond, MoleculeGraph graph)
                                                                        throws ExpansionException {
            this(sgroup1.getAtomArray(), new MolAtom[]{atom2}, sourceBond, graph);
            isAtom2LinkNode = atom2.isLinkNode();
        }

        /**
         * Used for a bond between two multicenters.
         * @param sgroup1 a <code>MulticenterSgroup</code>.
         * @param sgroup2 a <code>MulticenterSgroup</code>.
         * @param sourceBond the bond between the two central atoms.
         * @param graph the expansion graph
         * @throws ExpansionException
         */
        MultiBond(MulticenterSgroup sgroup1, MulticenterSgroup sgroup2, MolBond sourceBond,
                                                MoleculeGraph graph) throws ExpansionException {
            this(sgroup1.getAtomArray(), sgroup2.getAtomArray(), sourceBond, graph);
        }

        /**
         * Used for regular multicenter bonds.
         * @param atoms1 one side of the multicenter bond.
         * @param atoms2 the other side.
         * @param sourceBond the combination bond between atoms1 and atoms2.
         * @param graph the expansion graph
         */
        MultiBond(MolAtom[] atoms1, MolAtom[] atoms2, MolBond sourceBond, MoleculeGraph graph)
                                                                                throws ExpansionException {
            checkAtoms(atoms1);
            checkAtoms(atoms2);
            checkPositionVariation(sourceBond);
            this.sourceBond = sourceBond;
            atomIndexes1 = getAtomIndexes(atoms1, graph);
            atomIndexes2 = getAtomIndexes(atoms2, graph);
        }

        private void checkAtoms(MolAtom[] atoms) throws ExpansionException {
            if (atoms.length == 0) {
                throw new ExpansionException("Empty MulticenterSgroup is not allowed.");
            }
            // A one-atom side skips the R-atom check; only sides with several atoms are checked.
            if (atoms.length > 1) {
                for (int i=0; i<atoms.length; i++) {
                    checkAtom(atoms[i]);
                }
            }
        }

        private void checkAtom(MolAtom atom) throws ExpansionException {
            if (atom.getAtno() == 134 && rgmol != null &&
                                            rgmol.findRgroupIndex(atom.getRgroup()) != -1) {// R-atom in union atom
                // The reported union atom position is 1-based.
                throw new ExpansionException("R-atom (union atom: " + 
                                    (union.indexOf(atom) + 1) + ") in multicenter is not allowed.");
            }
        }

        private int[] getAtomIndexes(MolAtom[] atoms, MoleculeGraph graph) {
            int[] indexes = new int[atoms.length];
            for (int i=0; i<atoms.length; i++) {
                indexes[i] = graph.indexOf(atoms[i]);
            }
            return indexes;
        }

        void setHelper(MolAtom atom) {
            helper = atom;
        }
        
        /**
         * Returns the number of multiplicities for the helper atom.
         */
        long countMultiplicity() {
            // The helper's first ligand is the atom it depends on. That atom counts once even if
            // it is a link node.
            parent = helper.getLigand(0);
            long a1 = countAtoms(atomIndexes1);
            // When the non-centric atom is a link node, that side counts as a single attachment.
            long a2 = isAtom2LinkNode ? 1L : countAtoms(atomIndexes2);
            // A side counted above its atom count includes link node repetitions, which marks the
            // result as approximate.
            approx =    a1 > atomIndexes1.length || 
                        a2 > atomIndexes2.length;
            helper.setExtraLabel("multiBond: " + a1 + "x" + a2);
            // Every choice on one side pairs with every choice on the other, e.g. 3 x 2 = 6 bond
            // placements.
            return a1 * a2;
        }

        /**
         * Each atom counts as one attachment point. A link node other than the parent counts
         * maxrep points, one per possible copy. Indexes of -1 (atoms not in the graph) count once.
         * Example: three atoms, one of them a non-parent link node with maxrep 4, give 2 + 4 = 6.
         */
        private long countAtoms(int[] atomIndexes) {
            long count = 0;
            for (int i=0; i<atomIndexes.length; i++) {
                if (atomIndexes[i] == -1) {
                    count++;
                } else {
                    MolAtom atom = expansionGraph.getAtom(atomIndexes[i]);
                    int minrep = atom.containsPropertyKey(MINREP) ?
                            ((Integer) atom.getProperty(MINREP)).intValue() : -1;
                    if (atom == parent || minrep == -1) {
                        count++;
                    } else {
                        int maxrep = ((Integer) atom.getProperty(MAXREP)).intValue();
                        count += maxrep;
                    }
                }
            }
            return count;
        }
    }

    /**
     * Returns the error message if the input structure cannot be enumerated, or 
     * <code>null</code> if there is no constraint disabling the enumeration.
     */
    public static String getMarkushErrorMessage(Molecule mol) {
        try {
            checkMarkushStructure(mol);
        } catch (ExpansionException e) {
            return e.getMessage();
        }
        return null;
    }

    /**
     * Throws exception for invalid structures, otherwise nothing happens.
     * @param mol Markush structure
     */
    public static void checkMarkushStructure(Molecule mol) throws ExpansionException {
        ExpansionCounter ec = new ExpansionCounter();
        ec.setEnumerateHomology(false);
        ec.setMolecule(mol);
        // This builds only the raw graph: it checks no license and does not remove indirect
        // dependencies, since only the validation exceptions matter here.
        ec.createExpansionGraph0();
    }

    private MultiBond[] createMultiBonds(MoleculeGraph graph) throws ExpansionException {
        ArrayList<MultiBond> mbonds = new ArrayList<>();
        ArrayList<MulticenterSgroup> mgroups = new ArrayList<>();
        for (int i=0; i<multicenterSgroups.length; i++) {
            MulticenterSgroup msg = multicenterSgroups[i];
            MolAtom ca = msg.getCentralAtom();
            if (SelectionUtil.isSelected(ca)) {
                l1:for (int j=ca.getBondCount()-1; j>=0; j--) {
                    MolBond mb = ca.getBond(j);
                    MolAtom oa = mb.getOtherAtom(ca);
                    // Bonds of type 9 and bonds to unselected atoms do not form MultiBonds.
                    if (mb.getType() != 9 && SelectionUtil.isSelected(oa)) {
                        if (oa.getAtno() == 137) { // multicenter bond
                            // A bond between two multicenters is recorded only when its second
                            // central atom is reached, that is, when the other sgroup is already
                            // in mgroups. So each such bond yields exactly one MultiBond.
                            for (int k=mgroups.size()-1; k>=0; k--) {
                                MulticenterSgroup m = mgroups.get(k);
                                if (m.getCentralAtom() == oa) {
                                    mbonds.add(new MultiBond(msg, m, mb, graph));
                                    continue l1; 
                                }
                            }
                        } else {
                            mbonds.add(new MultiBond(msg, oa, mb, graph));
                        }
                    }
                }
                mgroups.add(msg);
            }
        }
        MultiBond[] res = new MultiBond[mbonds.size()];
        mbonds.toArray(res);
        return res;
    }

    //********************************** Public methods ****************************************************************

    /**
     * Creates an <code>ExpansionCounter</code> object for counting possible expansions
     * of the specified Markush structure <code>mol</code>.<br>
     * Calls the {@link #ExpansionCounter(Molecule, int[])} with the whole Markush structure
     * to calculate the number of possible expansions.<br>
     * @param mol Markush structure
     *
     * @see #ExpansionCounter() 
     * @see #ExpansionCounter(Molecule, int[]) 
     */
    public ExpansionCounter(Molecule mol) {
        this(mol, null);
    }

    /**
     * Creates an <code>ExpansionCounter</code> object for counting possible expansions<br>
     * of the <code>indexset</code> part of <code>mol</code>.<br>
     * If <code>indexset</code> is null, the whole Markush structure will counted.<br>
     * @param mol Markush structure
     * @param indexset if <code>null</code>, the whole structure is counted,
     *                 otherwise the specified part of the structure.
     *
     * @see #ExpansionCounter(Molecule) 
     * @see #ExpansionCounter() 
     */
    public ExpansionCounter(Molecule mol, int[] indexset) {
        setMolecule(mol, indexset);
    }

    /**
     * Creates an empty <code>ExpansionCounter</code> object. Use the
     * {@link #setMolecule(Molecule)} to set a formerly created Markush structure.<br>
     * For counting partial enumeration use {@link #ExpansionCounter(Molecule, int[])}.
     *
     * @see #ExpansionCounter(Molecule) 
     * @see #ExpansionCounter(Molecule, int[])
     * @see #setMolecule(Molecule) 
     */
    public ExpansionCounter() {
    }

    @Override
    public void setMolecule(Molecule mol) {
        setMolecule(mol, null);
    }

    /**
     * Sets the <code>mol</code> as the Markush structure of <code>ExpansionCounter</code>.
     * If <code>indexset</code> is null, the whole Markush structure will counted.<br>
     * @param mol Markush structure
     * @param indexset if <code>null</code>, the whole structure is counted,
     *                 otherwise the specified part of the structure.
     *
     * @see #setMolecule(Molecule)
     * @see #getMolecule()
     */
    public void setMolecule(Molecule mol, int[] indexset) {
        // work on a copy with cleared set sequences
        mol = mol.clone();
        // The graph building marks atoms and bonds with set sequence values (1 alternative, 4
        // multibond helper, 5 link node). Values left on the input structure are therefore cleared
        // on the copy first.
        for (int i=mol.getAtomCount()-1; i>=0; i--) {
            mol.getAtom(i).setSetSeq(0);
        }
        for (int i=mol.getBondCount()-1; i>=0; i--) {
            mol.getBond(i).setSetSeq(0);
        }
        // The selection is applied to the copy before homology conversion and R-group bridge
        // transformation.
        if (indexset != null) {
            SelectionUtil.select(mol, indexset);
        }

        if (enumHomology && HomologyUtil.containsHomology(mol)) {
            HomologyConversionUtil hcu = new HomologyConversionUtil(mol, true);
            mol = hcu.getConvertedMol();
        }

        if (mol instanceof RgMolecule) {
            ExpansionUtil.transformRgroupBridges((RgMolecule) mol);
        }
        super.setMolecule(mol);
        // The cached graph state belongs to the previous molecule and is rebuilt on the next
        // count.
        expansionGraph = null;
        expansionRoot = null;
        expansionSequence = null;
    }

    @Override
    protected void setApproximateCount(boolean approx) {
        this.approx = approx;
    }

    /**
     * Returns <code>true</code> if the last counting result was approximate.
     * Uses internally {@link #createExpansionGraph()} to set the state of this object.
     */
    public boolean isApproximateCount() throws ExpansionException {
        if (approx) {
            return true;
        }
        if (expansionGraph == null) {
            createExpansionGraph();
        }
        // Multibond approx flags are set only during counting, so this reflects the most recent
        // count.
        for (int i=0; i<multiBonds.length; i++) {
            if (multiBonds[i].approx) {
                return true;
            }
        }
        return false;
    }

    // Selection sensitive methods:

    @Override
    public boolean isExpandable(MolAtom atom) {
        return SelectionUtil.isSelected(atom) && super.isExpandable(atom);
    }

    @Override
    public boolean isExpandable(MolBond bond) {
        // A bond is expanded only when both of its ends are selected.
        return  SelectionUtil.isSelected(bond.getAtom1()) && 
                SelectionUtil.isSelected(bond.getAtom2()) && super.isExpandable(bond);
    }

    @Override
    public boolean isExpandable(RepeatingUnitSgroup rs) {
        return SelectionUtil.isSelected(rs) && super.isExpandable(rs);
    }

    @Override
    public boolean isExpandableMultiBond(MolBond bond) {
        return  SelectionUtil.isSelected(bond.getAtom1()) && 
                SelectionUtil.isSelected(bond.getAtom2()) && super.isExpandableMultiBond(bond);
    }

    //********************************* Public counting methods ********************************************************

    /**
     * Calculates the number of possible expansions of the Markush structure and returns the
     * magnitude of the number.
     * @throws ExpansionException
     * @see #countExpansionsString()
     */
    public int countExpansionsMagnitude() throws ExpansionException {
        // This is the number of decimal digits, e.g. 12345 gives 5.
        return countExpansionsString().length();
    }

    /**
     * Similar to {@link #countExpansionsLarge()} except that the result is returned as a <code>String</code>.
     * Invokes {@link #countExpansionsLarge()}.
     * @see #countExpansionsLarge() 
     */
    public String countExpansionsString() throws ExpansionException {
        return countExpansionsLarge().toString();
    }

    /**
     * Calculates the number of possible expansions of the Markush structure.
     * Uses Markush root as start.
     * @throws ExpansionException reasons of counting limitations
     * @see #countExpansions()
     * @throws LicenseException if the required license is not found.
     */
    public BigInteger countExpansionsLarge() throws ExpansionException {
        if (expansionGraph == null) {
            createExpansionGraph();
        }
        return countExpansionsLarge(expansionRoot);
    }

    /**
     * Calculates the number of possible expansions that can be built starting 
     * from the specified atom in the Markush structure.<br>
     * @param atomId index of the Markush structure atom counted as start point.
     * @throws ExpansionException reasons of counting limitations
     * @throws LicenseException if the required license is not found.
     */
    public BigInteger countExpansionsLarge(int atomId) throws ExpansionException {
        if (expansionGraph == null) {
            createExpansionGraph();
        }
        MolAtom atom = getAtomFromExpansionGraph(atomId);
        if (atom == null) {
            throw new ExpansionException("Atom: " + atomId + " not found in expansion graph.");
        }
        return countExpansionsLarge(atom);
    }

    public BigInteger[] countExpansionsInRgroupMemberNodesLarge(int indexFrom)
                                                                    throws ExpansionException {
        if (expansionGraph == null) {
            createExpansionGraph();
        }
        MolAtom atom = getAtomFromExpansionGraph(indexFrom);
        if (atom == null) {
            // Returns null when no R-atom or link node has this original index.
            return null;
        }
        ArrayList<MolAtom> memberHelpers = new ArrayList<>();
        for (int j=atom.getBondCount()-1; j>=0; j--) {
            MolBond bond = atom.getBond(j);
            // Member helpers hang on set-sequence-1 (alternative) bonds. Results are placed by
            // RGROUP_MEMBER_INDEX, not by bond order.
            if (bond.getAtom1() == atom && bond.getSetSeq() == 1) {
                memberHelpers.add(bond.getAtom2());
            }
        }
        BigInteger[] result = new BigInteger[memberHelpers.size()];
        for (int i=0; i<result.length; i++) {
            MolAtom memberHelper = memberHelpers.get(i);
            result[((Integer) memberHelper.getProperty(RGROUP_MEMBER_INDEX)).intValue()] = countExpansionsLarge(memberHelper);
        }
        return result;
    }

    /**
     * Calculates the number of possible expansions for repeating units' children.
     * The calculation is based on the main repeating unit alone without any extra repetitions.
     * @param repunitId index of the repeating unit Sgroup in the Markush structure.
     * @return the number of possible expansions for repeating units's children.
     * @throws ExpansionException reasons of counting limitations
     * @see #countExpansionsLarge(int) 
     * @see #countChildrenExpansionsLarge(int) 
     * @throws LicenseException if the required license is not found.
     */
    public BigInteger countRepUnitChildrenExpansionsLarge(int repunitId) throws ExpansionException {
        if (expansionGraph == null) {
            createExpansionGraph();
        }
        MolAtom atom = getAtomFromExpansionGraph(mol.getSgroup(repunitId));
        if (atom == null) {
            throw new ExpansionException("RepeatingUnit not found in expansion graph.");
        }
        return countChildrenExpansionsLarge(atom);
    }

    /**
     * Calculates the number of possible expansions for children from the single Markush atom.
     * @param atomId index of the starting Markush structure atom (not counted).
     * @return the number of possible expansions for children.
     * @throws ExpansionException reasons of counting limitations
     * @see #countExpansionsLarge(int) 
     * @see #countRepUnitChildrenExpansionsLarge(int) 
     * @throws LicenseException if the required license is not found.
     */
    public BigInteger countChildrenExpansionsLarge(int atomId) throws ExpansionException {
        if (expansionGraph == null) {
            createExpansionGraph();
        }
        MolAtom atom = getAtomFromExpansionGraph(atomId);
        if (atom == null) {
            throw new ExpansionException("Atom: " + atomId + " not found in expansion graph.");
        }
        return countChildrenExpansionsLarge(atom);
    }

    /**
     * Recursive method for counting with <code>BigInteger</code>. Uses the previously added
     * "MULTIPLICITY" atom property instead of actual recursion if available.
     */
    private BigInteger countExpansionsLarge(MolAtom atom) {
        // MULTIPLICITY caches each atom's count, so a sub-graph shared by several parents is
        // counted once. Bond helpers are preset with a Long, and countExpansions stores Longs, so
        // both types must be accepted here.
        Object prop = atom.getProperty(MULTIPLICITY);
        if (prop instanceof BigInteger) {
            return (BigInteger) prop;
        } else if (prop != null) {
            return BigInteger.valueOf(((Long) prop).longValue());
        }
        BigInteger multiplicity = BigInteger.ONE;
        if (atom.getSetSeq() == 4) { // multibond
            multiplicity = countMultiBondExpansionsLarge(atom);
        } else {
            multiplicity = countChildrenExpansionsLarge(atom);
            RepeatingUnitSgroup repunit;
            if ( (repunit=(RepeatingUnitSgroup) atom.getProperty("REPEATINGUNIT")) != null) { // repetition
                // Only with at most four crossing bonds is a repetition factor applied. Otherwise
                // multiplicity stays the children count of a single copy.
                int x = repunit.findCrossingBonds().length;
                if (x <= 4) { // too many crossings would cause unfeasible long runtime
                    IntRange range = new IntRange(repunit.getSubscript());
                    range.setMaxCount(10);
                    multiplicity = countRepeatingUnitMultiplicityLarge(multiplicity, range);
                }
            } else if (atom.containsPropertyKey(MINREP)) { // link node
                int minrep = ((Integer) atom.getProperty(MINREP)).intValue();
                int maxrep = ((Integer) atom.getProperty(MAXREP)).intValue();
                multiplicity = countLinkNodeMultiplicityLarge(multiplicity, minrep, maxrep);
            }
        }
        atom.putProperty(MULTIPLICITY, multiplicity);
        atom.setExtraLabel(atom.getExtraLabel() + " M: " + multiplicity); // ez debug
        return multiplicity;
    }

    /**
     * Returns the number of possible expansions for the "children" of <code>atom</code>
     * as <code>BigInteger</code>.
     */
    private BigInteger countChildrenExpansionsLarge(MolAtom atom) {
        BigInteger s = BigInteger.ZERO; // sum of children
        // A list atom contributes one choice per list entry before its children are multiplied in.
        BigInteger m = atom.getAtno() == 128 ? // [a/A]
                BigInteger.valueOf(atom.getList().length) : BigInteger.ONE; // multiplication of children
        for (int j=atom.getBondCount()-1; j>=0; j--) {
            MolBond bond = atom.getBond(j);
            if (bond.getAtom1() == atom) {
                BigInteger c = countExpansionsLarge(bond.getAtom2());
                if (bond.getSetSeq() == 1) { // alternative
                    s = s.add(c);
                } else {
                    m = m.multiply(c);
                }
            }
        }
        // With no alternative children only the product applies. Otherwise the chosen alternative
        // combines with every independent child. Example: alternatives 2 and 3 with one other
        // child of 4 give (2 + 3) * 4 = 20.
        if (s.equals(BigInteger.ZERO)) {
            return m;
        }
        return s.multiply(m);
    }

    private BigInteger countMultiBondExpansionsLarge(MolAtom atom) {
        return BigInteger.valueOf(countMultiBondExpansions(atom));
    }

    private static BigInteger countLinkNodeMultiplicityLarge(BigInteger multiplicity, int minrep, int maxrep) {
        // As in countLinkNodeMultiplicity, the series divisor would be zero, so the result is just
        // the number of repetition values.
        if (multiplicity.equals(BigInteger.ONE)) {
            return BigInteger.valueOf(maxrep - minrep + 1);
        }
        // geometric series: sum of multiplicity^k for k = minrep..maxrep
        BigInteger m1 = multiplicity.pow(maxrep + 1);
        BigInteger m2 = multiplicity.pow(minrep);
        // The division is exact because m1 - m2 equals multiplicity^minrep times
        // (multiplicity^(maxrep-minrep+1) - 1), which is a multiple of multiplicity - 1.
        return m1.subtract(m2).divide(multiplicity.subtract(BigInteger.ONE));
    }

    private static BigInteger countRepeatingUnitMultiplicityLarge(BigInteger multiplicity, IntRange range) {
        if (multiplicity.equals(BigInteger.ONE)) {
            return BigInteger.valueOf(range.size());
        }
        BigInteger sum = BigInteger.ZERO;
        while (range.hasNext()) {
            int n = range.next();
            sum = sum.add(multiplicity.pow(n));
        }
        return sum;
    }

    //********************************* Public brute-force counting methods *******************************************

    /**
     * Calculates the number of possible expansions of the Markush structure.<br>
     * Uses Markush root as start.
     * @throws ExpansionException reasons of counting limitations
     * @throws ArithmeticOverflowException happens if the number is >= 2<sup>63</sup>
     * @throws LicenseException if the required license is not found.
     * @see #countExpansionsLarge()
     */
    public long countExpansions() throws ExpansionException, ArithmeticOverflowException {
        if (expansionGraph == null) {
            createExpansionGraph();
        }
        return countExpansions(expansionRoot);
    }

    /**
     * Recursive method for counting. Uses the previously added "MULTIPLICITY" atom property
     * instead of actual recursion if available.
     */
    private long countExpansions(MolAtom atom) {
        // This uses the same cache as countExpansionsLarge. Counts from either method stay on the
        // graph atoms until setMolecule discards the graph.
        Object prop = atom.getProperty(MULTIPLICITY);
        long multiplicity = 1;
        if (prop instanceof BigInteger) {
            BigInteger count = (BigInteger) prop;
            // A BigInteger stored by the large counting is reused here. A bit length of 63 or more
            // raises the overflow exception instead of being truncated by longValue.
            if (count.bitLength() >= 63) {
                throw new ArithmeticOverflowException(">= 2^63 (Arithmetic overflow)");
            }
            return count.longValue();
        } else if (prop != null) {
            return ((Long) prop).longValue();
        }
        if (atom.getSetSeq() == 4) { // multibond
            multiplicity = countMultiBondExpansions(atom);
        } else {
            multiplicity = countChildrenExpansions(atom);
            RepeatingUnitSgroup repunit;
            if ( (repunit=(RepeatingUnitSgroup) atom.getProperty("REPEATINGUNIT")) != null) { // repetition
                // As in countExpansionsLarge, more than four crossing bonds leave only the
                // children count of a single copy.
                int x = repunit.findCrossingBonds().length;
                if (x <= 4) { // too many crossings would cause unfeasible long runtime
                    IntRange range = new IntRange(repunit.getSubscript());
                    range.setMaxCount(10);
                    multiplicity = countRepeatingUnitMultiplicity(multiplicity, range);
                }
            } else if (atom.containsPropertyKey(MINREP)) { // link node
                int minrep = ((Integer) atom.getProperty(MINREP)).intValue();
                int maxrep = ((Integer) atom.getProperty(MAXREP)).intValue();
                multiplicity = countLinkNodeMultiplicity(multiplicity, minrep, maxrep);
            }
        }
        atom.putProperty(MULTIPLICITY, multiplicity);
        atom.setExtraLabel(atom.getExtraLabel() + " M: " + multiplicity); // ez debug
        return multiplicity;
    }

    /**
     * Returns the number of possible expansions for the "children" according to the
     * current connetions defined by <code>atom</code>. 
     */
    private long countChildrenExpansions(MolAtom atom) {
        long s = 0; // sum of children
        long m = atom.getAtno() == 128 ? // [a/A]
                atom.getList().length : 1; // multiplication of children
        // all bond (and rgroup) depictions from atom must be taken into account
        for (int j=atom.getBondCount()-1; j>=0; j--) {
            MolBond bond = atom.getBond(j);
            if (bond.getAtom1() == atom) { // all are expandable bonds
                long c = countExpansions(bond.getAtom2());
                if (bond.getSetSeq() == 1) { // non-bridged repeated alternative depiction 
                    checkAddition(s, c);
                    s += c;
                } else { // bridge
                    checkMultiplication(m, c);
                    m *= c;
                }
            }
        }
        long multiplicity = m;
        // Same rule as the BigInteger version: without alternatives s stays 0 and the product
        // alone is returned.
        if (s != 0) {
            checkMultiplication(s, m);
            multiplicity *= s;
        }
        return multiplicity;
    }

    private long countMultiBondExpansions(MolAtom atom) {
        MultiBond multiBond = (MultiBond) atom.getProperty(MULTIBOND);
        return multiBond.countMultiplicity();
    }

    private static long countLinkNodeMultiplicity(long multiplicity, int minrep, int maxrep)  {
        // The geometric formula would divide by zero here. With one choice per copy, each
        // repetition count from minrep to maxrep is one expansion, so 1..3 gives 3.
        if (multiplicity == 1) {
            return maxrep - minrep + 1;
        }
        long m1 = multiplicity;
        for (int j=0; j<maxrep; j++) {
            checkMultiplication(m1, multiplicity);
            m1 *= multiplicity;
        }
        long m2 = 1;
        for (int j=0; j<minrep; j++) {
            m2 *= multiplicity;
        }
        // With minrep ≤ maxrep this is the sum of multiplicity^k for k = minrep..maxrep: after the
        // loops m1 is multiplicity^(maxrep+1) and m2 is multiplicity^minrep. Example: multiplicity
        // 2, minrep 1, maxrep 3 gives (16 - 2) / 1 = 14 = 2 + 4 + 8.
        return (m1 - m2) / (multiplicity - 1);
    }

    private static long countRepeatingUnitMultiplicity(long multiplicity, IntRange range)  {
        // With multiplicity 1, each repetition count adds exactly one expansion.
        if (multiplicity == 1) {
            return range.size();
        }
        long sum = 0;
        long m = 1;
        int p = 0;
        // Each power is built from the previous exponent p, so the range must yield ascending
        // values. Each value n adds multiplicity^n. Example: multiplicity 3 over 1..3 gives 3 + 9
        // + 27 = 39.
        while (range.hasNext()) {
            int n = range.next();
            for (int j=p; j<n; j++) {
                checkMultiplication(m, multiplicity);
                m *= multiplicity;
            }
            checkAddition(sum, m);
            sum += m;
            p = n;
        }
        return sum;
    }

    private static void checkAddition(long a, long b) throws ArithmeticOverflowException {
        // Both operands are counts and so non-negative, which lets this single bound detect
        // overflow.
        if (b > Long.MAX_VALUE - a) {
            throw new ArithmeticOverflowException(">= 2^63 (Arithmetic overflow: " + a +
                                                            " + " + b + ")");
        }
    }

    private static void checkMultiplication(long a, long b) throws ArithmeticOverflowException {
        // The a != 0 test prevents division by zero. Example: a = 2^32, b = 2^31 gives
        // Long.MAX_VALUE / a = 2^31 - 1 < b, so this overflows.
        if (a != 0 && b > Long.MAX_VALUE / a) {
            throw new ArithmeticOverflowException(">= 2^63 (Arithmetic overflow: " + a +
                                                            " * " + b + ")");
        }
    }

    //****************************** Methods for graph builders *********************************************

    /**
     * Creates the expansion graph either from {@link #setMolecule(Molecule)} or
     * {@link #setMolecule(Molecule, int[])}.
     * @throws ExpansionException reasons of unsupported structures
     * @throws LicenseException if the required license is not found.
     */
    @Override
    public MoleculeGraph createExpansionGraph() throws ExpansionException {

        // The license is checked before any graph is built, so every counting entry point fails
        // early without it.
        checkLicense();
        
        createExpansionGraph0();
        // This needs expansionSequence from createExpansionGraph0. All counting relies on indirect
        // dependencies being gone.
        removeIndirectDependencies();
        return expansionGraph;
    }

    /**
     * Creates the expansionGraph similarly to the super.createExpansionGraph(), but
     * with recording original atom indexes to R-atoms and link nodes, and registering
     * helper atoms of multibonds.<br>
     * Will be checked if there are invalid structures on which enumeration cannot be performed.
     */
    private void createExpansionGraph0() throws ExpansionException {

        MoleculeGraph graph = super.createExpansionGraph(); // contains helper atoms (Rgroup members and sgroups)
        MoleculeGraph temporaryExpansionGraph = new Molecule();
        temporaryExpansionGraph.setValenceCheckEnabled(false);

        int atomCount = graph.getAtomCount();
        // Atoms are copied in index order so that graph index i maps to temporary index i, which
        // the bond copying below relies on.
        for (int i=0; i<atomCount; i++) {
            MolAtom atom = graph.getAtom(i);
            MolAtom newatom = atom.clone();
            if (expansionRoot == atom) {
                expansionRoot = newatom;
            } else if (newatom.isLinkNode()) {
                int minrep = newatom.getMinRepetitions();
                int maxrep = newatom.getMaxRepetitions();
                // The original repetition bounds are kept in MINREP and MAXREP because counting
                // reads them from there, while the clone's own link settings are reset.
                newatom.setSetSeq(5);
                newatom.setLinkNodeOuterAtom(0, -1);
                newatom.setLinkNodeOuterAtom(1, -1);
                newatom.setMaxRepetitions(1);
                newatom.putProperty(MINREP, Integer.valueOf(minrep));
                newatom.putProperty(MAXREP, Integer.valueOf(maxrep));
                // ORIGINDEX holds the index in the Markush structure. It is the only key by which
                // the public per-atom counting methods find atoms.
                newatom.putProperty(ORIGINDEX, Integer.valueOf(mol.indexOf(atom)));
                newatom.setExtraLabel("link: " +  minrep + " - " +  maxrep);
            } else if (newatom.getAtno() == 134) {
                newatom.putProperty(ORIGINDEX, Integer.valueOf(mol.indexOf(atom)));
            } else if (newatom.getSetSeq() == 4) { // multibond helper
                MultiBond multiBond = (MultiBond) newatom.getProperty(MULTIBOND);
                multiBond.setHelper(newatom);
            }
            temporaryExpansionGraph.add(newatom);
        }
        for (int i=graph.getBondCount()-1; i>=0; i--) {
            MolBond bond = graph.getBond(i);
            MolAtom atom1 = bond.getAtom1();
            MolAtom atom2 = bond.getAtom2();
            MolAtom newatom1 = temporaryExpansionGraph.getAtom(graph.indexOf(atom1));
            MolAtom newatom2 = temporaryExpansionGraph.getAtom(graph.indexOf(atom2));
            temporaryExpansionGraph.add(bond.cloneBond(newatom1, newatom2));
        }

        // The topological order is computed before the graph is published, and
        // removeIndirectDependencies walks it.
        expansionSequence =
            findExpansionSequence(temporaryExpansionGraph, temporaryExpansionGraph);
        expansionGraph = temporaryExpansionGraph;
    }

    /**
     * Deletes indirect dependencies from the full expansion graph.
     */
    private void removeIndirectDependencies() {

        // Bonds are collected first and removed only after the scan of the atom's bond list, so
        // the list being scanned is not changed during the loop.
        ArrayList<MolBond> list = new ArrayList<>();

        // Atoms are visited in topological order, so every parent already has DEPTH when its child
        // is reached; a parent without DEPTH would fail on unboxing. An atom's depth is one more
        // than its deepest parent's, so the root, having no parents, gets 0.
        for (int i=0; i<expansionSequence.length; i++) {
            
            MolAtom atom = expansionGraph.getAtom(expansionSequence[i]); // dependent atom
            int depth = -1;
            for (int j=atom.getBondCount()-1; j>=0; j--) {
                MolBond bond = atom.getBond(j);
                if (bond.getAtom2() == atom) {
                    MolAtom atom1 = bond.getAtom1();
                    int depth1 = ((Integer) atom1.getProperty(DEPTH)).intValue();
                    depth = Math.max(depth1, depth);
                    if (bond.getSetSeq() != 1) { // this dependency to be checked
                        list.add(bond);
                    }
                }
            }
            // A non-alternative dependency on a parent shallower than the deepest parent is also
            // reached through the deeper path, so it is dropped to avoid counting it twice.
            // Example: root→A, root→B and A→B give B parent depths 0 and 1, so root→B is removed
            // and B gets depth 2. Alternative bonds (set sequence 1) are never removed.
            for (int j=list.size()-1; j>=0; j--) {
                MolBond bond = list.get(j);
                if (((Integer) bond.getAtom1().getProperty(DEPTH)).intValue() < depth) {
                    expansionGraph.removeBond(bond);
                }
            }
            list.clear();

            atom.putProperty(DEPTH, Integer.valueOf(depth+1));
            atom.setExtraLabel(atom.getExtraLabel() + "  D:" + (depth+1)); // ez debug
        }
    }

    @Override
    protected boolean areBondsIncluded() {
        return true;
    }

    /**
     * Creates an enumeration root and connects the expandable atoms, repeating units,
     * bonds and multibonds to it.
     */
    @Override
    protected void initExpansionGraph(MoleculeGraph graph) throws ExpansionException {
        super.initExpansionGraph(graph);
        // Helper type 3 marks the root; types 1, 2 and 4 are used for R-group member, bond and
        // multibond helpers.
        MolAtom root = createHelperAtom(3);
        root.setExtraLabel("root");
        expansionRoot = root;
        graph.add(root);
        // join  atoms and link nodes to root
        for (int i=mol.getAtomCount()-1; i>=0; i--) {
            MolAtom depatom = mol.getAtom(i);
            if (isExpandable(depatom)) {
                connect(graph, root, depatom);
            }
        }
        // add repeating units to root
        Molecule parent = mol instanceof RgMolecule ? 
                            ((RgMolecule) mol).getRoot() : mol;
        // Only repeating units of the root structure attach directly to the expansion root.
        for (int i=mol.getSgroupCount()-1; i>=0; i--) {
            Sgroup sgroup = mol.getSgroup(i);
            if (sgroup instanceof RepeatingUnitSgroup &&
                        sgroup.getParentMolecule() == parent &&
                        isExpandable((RepeatingUnitSgroup) sgroup)) { // expandable unrooted repeating unit
                MolAtom helper = helperTable.get(sgroup);
                connect(graph, root, helper);
            }
        }
            
        // add query bonds to root
        for (int i=mol.getBondCount()-1; i>=0; i--) {
            MolBond bond = mol.getBond(i);
            if (isExpandable(bond)) {
                addBondListExpansion(graph, root, bond);
            }
        }
        // add multicenters to root
        multiBonds = createMultiBonds(graph);
        // only multibonds of the root structure
        for (int i=0; i<multiBonds.length; i++) {
            Molecule molRoot = mol instanceof RgMolecule ? 
                                   ((RgMolecule) mol).getRoot() : mol;
            // Only multibonds whose source bond belongs to the root structure attach directly to
            // the expansion root.
            if (ArrayUtils.contains(molRoot.getBondArray(), multiBonds[i].sourceBond)) {
                addMultiBondExpansion(graph, root, multiBonds[i]);
            }
        }
    }

    @Override
    protected void addRgroupMemberExpansion(MoleculeGraph graph, MolAtom atom, 
                                            Molecule rgroup, int index) throws ExpansionException {

        MolAtom helper = helperTable.get(rgroup);
        if (helper == null) {
            helper = createHelperAtom(1);
            helper.setExtraLabel("rgroup");
            helper.putProperty(RGROUP_MEMBER_INDEX, Integer.valueOf(index));
            graph.add(helper);
            helperTable.put(rgroup, helper);
            super.addRgroupMemberExpansion(graph, helper, rgroup, index);
        }
        // Set sequence 1 marks R-group members as alternatives, so their counts are summed. One
        // helper is created per member and shared by every atom that uses that member.
        connect(graph, atom, helper, 1);
    }

    @Override
    protected void addBondListExpansion(MoleculeGraph graph, MolAtom atom, MolBond bond) {
        connect(graph, atom, getBondHelper(bond, graph));
    }

    private MolAtom getBondHelper(MolBond bond, MoleculeGraph graph) {
        // One helper per bond is kept in helperTable, so a bond reached from several atoms is
        // counted once.
        MolAtom helper = helperTable.get(bond);
        if (helper == null) {
            helper = createHelperAtom(2);
            int length = getBondTypes(bond).length;
            // The bond helper's count is fixed to the number of its bond types, so counting never
            // recurses below it.
            helper.putProperty(MULTIPLICITY, Long.valueOf(length));
            helper.setExtraLabel("bond: " + length);
            graph.add(helper);
            helperTable.put(bond, helper);
        }
        return helper;
    }

    /**
     * Connects the helper atom of the multibond to <code>atom</code>, creating the helper if needed.
     */
    protected void addMultiBondExpansion(MoleculeGraph graph, MolAtom atom, MultiBond multiBond) {
        if (multiBond.helper == null) {
            MolAtom helper = createHelperAtom(4);
            helper.putProperty(MULTIBOND, multiBond);
            graph.add(helper);
            multiBond.setHelper(helper);
        }
        connect(graph, atom, multiBond.helper);
    }

    /**
     * Throws exception if there is no corresponding <code>MultiBond</code> instance.
     */
    @Override
    protected void addMultiBondExpansion(MoleculeGraph graph, MolAtom atom, MolBond depbond)
                                                                        throws ExpansionException {
        MultiBond multiBond = getMultiBond(depbond);
        if (multiBond == null) {
            throw new ExpansionException("Multicenter found with no corresponding MulticenterSgroup.");
        }
        addMultiBondExpansion(graph, atom, multiBond);
    }

    private MultiBond getMultiBond(MolBond sourceBond) {
        for (int i=0; i<multiBonds.length; i++) {
            if (multiBonds[i].sourceBond == sourceBond) {
                return multiBonds[i];
            }
        }
        return null;
    }

    private MolAtom getAtomFromExpansionGraph(int index) {
        // Only R-atoms and link nodes carry ORIGINDEX; any other index gives null.
        for (int i=expansionGraph.getAtomCount()-1; i>=0; i--) {
            MolAtom atom = expansionGraph.getAtom(i);
            int origIndex = atom.containsPropertyKey(ORIGINDEX) ?
                    ((Integer) atom.getProperty(ORIGINDEX)).intValue() : -1;
            if (origIndex == index) {
                return atom;
            }
        }
        return null;
    }

    private MolAtom getAtomFromExpansionGraph(Sgroup repunit) {
        for (int i=expansionGraph.getAtomCount()-1; i>=0; i--) {
            MolAtom atom = expansionGraph.getAtom(i);
            if (atom.getProperty("REPEATINGUNIT") == repunit) {
                return atom;
            }
        }
        return null;
    }

    /**
     * Can be used for setting the license environment handled by {@link LicenseHandler}.
     * It is passed to {@link LicenseHandler}, thus license checking details are as specified there.
     * @param env identifies the environment, defaults to "".
     * @see beldetia.license.LicenseHandler
     */
    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }

    /**
     * Checks if the required Markush enumeration license is present.
     * Passes the license environment to {@link LicenseHandler}.
     * @see beldetia.license.LicenseHandler
     */
    @Override
    public boolean isLicensed() {
        return LicenseHandler.getInstance().
                isLicensed("Markush Enumeration Plugin", licenseEnvironment);
    }

    private void checkLicense() throws LicenseException {
        LicenseHandler.getInstance().
                checkLicense("Markush Enumeration Plugin", licenseEnvironment);
    }

    /**
     * Returns the possible bond types of the given bond.
     * If <code>anyQueryBond</code> is set, type 0 bonds return a fixed set of bond types.
     */
    int[] getBondTypes(MolBond bond) {
        int t = bond.getType();
        // Type 0 bonds then count as five possible types.
        if (anyQueryBond && t == 0) {
            return new int[]{1, 2, 3, 4, 9};
        }
        return BOND_TYPES[t];
    }

    /**
     * If <code>enumerationHomology</code> is <code>true</code> and the molecule contains
     * homology groups, then the structure will be converted to a finite structure.
     * The default value is <code>true</code>.
     */
    public void setEnumerateHomology(boolean enumerationHomology) {
        this.enumHomology = enumerationHomology;
    }

}
