/*
 * Enumerates molecules in which one selected, non-polymer repeating-unit Sgroup is expanded to
 * each repetition count from its subscript range. setMolInternal picks the unit and prefetches the
 * first count into nextRepetition, where -1 means exhausted. Sequential calls build an output for
 * nextRepetition and then advance it. Random calls drain the whole range into randomValues once,
 * weight each count, and let the base class's branch quota pick which count to build.
 */
package beldetia.enumeration;

import beldetia.common.util.IntRange;
import beldetia.enumeration.bracket.PolymerUtil;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import java.util.Arrays;

public class RepeatingUnitEnumerator extends MolEnumerator {
    
    private final ExpansionCounter ec = new ExpansionCounter();

    /**
     * Sets dependencies[k] to 1 for every atom k in each selected repeating-unit Sgroup owned by
     * the root molecule, and returns whether any atom was marked. The array must be at least as
     * long as the atom count.
     */
    public static boolean getDependentAtomsFromRepeatingUnits(int dependencies[], Molecule mol) {
        boolean depset = false;
        // polymer groups are taken into account too
        Molecule parent = mol instanceof RgMolecule ? ((RgMolecule) mol).getRoot() : mol;
        for (int i = mol.getSgroupCount() - 1; i >= 0; i--) {
            Sgroup sgroup = mol.getSgroup(i);
            if (sgroup instanceof RepeatingUnitSgroup && sgroup.getParentMolecule() == parent && SelectionUtil.isSelected(sgroup)) {
                for (int j = sgroup.getAtomCount() - 1; j >= 0; j--) {
                    dependencies[mol.indexOf(sgroup.getAtom(j))] = 1;
                    depset = true;
                }
            }
        }
        return depset;
    }

    /**
     * Among eligible units with at most four crossing bonds, the largest by atom count wins.
     * Scanning runs from the last index down, so on a tie the higher index is kept.
     */
    public static int findRepeatingUnit(Molecule molP) {
        int index = -1;
        Molecule parent = molP instanceof RgMolecule ? ((RgMolecule) molP).getRoot() : molP;
        for (int i = molP.getSgroupCount() - 1; i >= 0; i--) {
            Sgroup sgroup = molP.getSgroup(i);

            if (sgroup instanceof RepeatingUnitSgroup && !PolymerUtil.isPolymerSgroup(sgroup) && sgroup.getParentMolecule() == parent && SelectionUtil.isSelected(sgroup)) {
                int x = sgroup.findCrossingBonds().length;
                if (x <= 4) { // at most 4 crossing bonds; the largest such unit wins
                    if (index == -1 || molP.getSgroup(index).getAtomCount() < sgroup.getAtomCount()) {
                        index = i;
                    }
                }

            }
        }
        return index;
    }
    
    

    private Molecule mol = null;
    private int repeatingUnitIndex = -1;
    private IntRange range = null;
    private int nextRepetition = -1;
    private int[] randomValues = null;

    
    public RepeatingUnitEnumerator() {
    }

    public RepeatingUnitEnumerator(Molecule molP) {
        setMol(molP);
    }

    @Override
    public void setMolInternal(Molecule molP) {
        mol = molP;
        init();
        
    }
    
    private void init(){
        repeatingUnitIndex = findRepeatingUnit(mol);
        if (repeatingUnitIndex != -1) {
            Sgroup sgroup = mol.getSgroup(repeatingUnitIndex);
            int x = sgroup.findCrossingBonds().length;
            if (x > 0) {
                // The subscript gives the repetition counts, capped at ten values. A unit with no
                // crossing bonds gets the single count 1.
                range = new IntRange(sgroup.getSubscript());
                range.setMaxCount(10);
            } else {
                range = new IntRange("1");
            }
            nextRepetition = getNextRepetition();
        } else {
            range = null;
            nextRepetition = -1;
        }
    }
    
    
    
    private int getNextRepetition() {
        return range != null && range.hasNext() ? range.next() : -1;
    }

    @Override
    protected boolean hasMoreElements0() {
        boolean retVal = nextRepetition != -1;
        // In random mode nextRepetition is left unchanged, so the requested total is what ends the
        // enumeration.
        if(random && numOfEnums - numOfGeneratedEnumerates <= 0) retVal = false;
        return retVal;
        
    }

    @Override
    protected Molecule nextElement0() {
        Molecule mol1 = null;
        if (hasMoreElements0()) {
            mol1 = generateOutMol(random);
            if (!random) {
                nextRepetition = getNextRepetition();
            }
        }
        
        return mol1;

    }

    private Molecule generateOutMol(boolean random) {
        int select = random ? getRandomRepetition() : nextRepetition;
        Molecule outMol = mol.clone();
        // Valence checking is turned off before the repeating part is inserted.
        outMol.setValenceCheckEnabled(false);
        RepeatingUnitSgroup repeatingUnit = (RepeatingUnitSgroup) outMol.getSgroup(repeatingUnitIndex);
        ExpansionUtil.insertRepeatingPart(outMol, repeatingUnit, select);

        // A count of 0 removes the unit, after which the R-group definitions of an RgMolecule are
        // rebuilt on a new object.
        if (select == 0 && outMol instanceof RgMolecule) {
            outMol = ExpansionUtil.fixRgroupDefs((RgMolecule) outMol);
        }

        if (getEnumCodeNeeded()) {
            // For example, unit index 2 expanded three times gives "RU2:3".
            addMarkushCodeToMolecule(outMol, "RU" + repeatingUnitIndex + ":" + select);
        }

        return outMol;
    }
    
    @Override
    protected int getBranchIndex(){
        return unitIndex;
    }
    
    @Override
    protected int getBranchCount(){
        return range.size();
    }
    
    @Override
    protected int getRandomBranchIndex(){
        return randomGenerator.generate(randomPossibilities);
    }
    
    /**
     * Branch cursor advanced by the base class; it is the position in randomValues.
     */
    private int unitIndex=0;
    
    @Override
    protected int incrementAndGetBranchIndex(){
        return ++unitIndex;
    }

    private int getRandomRepetition() {
        if (randomPossibilities == null) {
            // Slot 0 holds the prefetched count, and the rest come from draining range, so range
            // is spent after the first random call.
            this.randomValues = new int[range.size()];
            this.randomValues[0] = nextRepetition;
            int i = 0;
            while (range.hasNext()) {
                this.randomValues[++i] = range.next();
            }
            randomPossibilities = new double[this.randomValues.length];

            // each repetition count is weighted by the expansion count of the
            // unit's children raised to the power of the repetition count
            
            double multi = 1;
            try {
                ec.setEnumerateHomology(isHomologyEnumerated());
                ec.setMolecule(mol);
                multi = ec.countRepUnitChildrenExpansionsLarge(repeatingUnitIndex).doubleValue();
            } catch (ExpansionException e) {
                e.printStackTrace();
                multi = 1;
            }
            // When the children give fewer than 1.5 expansions, counts are weighted equally.
            // Otherwise the weight is multi to the power of the count; with multi 3 and counts 1,
            // 2, 3 the weights are 3, 9 and 27.
            if (multi < 1.5) {
                Arrays.fill(randomPossibilities, 1);
            } else {
                for (i = 0; i < randomPossibilities.length; i++) {
                    randomPossibilities[i] = Math.pow(multi, this.randomValues[i]);
                }
            }
            
        }
        if(numOfEnumsFromBranch == null) initNumOfEnumsFromBranch();
        int branchIndex = getIndexOfBranchToEnumerateFrom();
        return this.randomValues[branchIndex];
    }

    
    
    public Object clone() {
        // The new object shares mol and range with this enumerator.
        RepeatingUnitEnumerator rue = (RepeatingUnitEnumerator) super.clone();
        rue.mol = mol;
        rue.repeatingUnitIndex = repeatingUnitIndex;
        rue.nextRepetition = nextRepetition;
        rue.range = range;
        return rue;
    }
}
