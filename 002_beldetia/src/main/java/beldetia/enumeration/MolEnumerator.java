package beldetia.enumeration;

import beldetia.enumeration.util.RandomGenerator;
import beldetia.license.Licensable;
import beldetia.marvin.io.MPropHandler;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base for enumerators that yield one Molecule per call. The public hasMoreElements and
 * nextElement are final and delegate to the *0 methods. In random mode the total of numOfEnums is
 * split into per-branch quotas once, then used up branch by branch in index order.
 */
public abstract class MolEnumerator implements Enumeration<Molecule>, Cloneable, Licensable {
    
    protected static final Logger logger = Logger.getLogger(MolEnumerator.class.getName());

    static final String PROP_ROOT_INDEX = "rootIndex";
    
    protected String licenseEnvironment = "";

    /**
     * Weights of the branches used for random enumeration.
     */
    protected double[] randomPossibilities = null;
    
    protected double[][] rp = null;
    
    protected int nextLinkNode = 0;
    
    protected boolean random = false;
    protected boolean enumHomology = false;
    protected boolean enumCodeNeeded = false;
    protected RandomGenerator randomGenerator = null;
    protected boolean origNeeded = false;
    protected int numOfEnums = 1;
    protected int[] numOfEnumsFromBranch = null;
    protected int numOfGeneratedEnumerates = 0;

    /**
     * No-op hook that subclasses may override.
     */
    protected void setFeatures(int features) {
    }

    protected void setRandomGenerator(RandomGenerator randomGenerator) {
        this.randomGenerator = randomGenerator;
    }
    
    public void setRandom(boolean random) {
        this.random = random;
    }
    
    /**
     * Returns true if this enumerator is already set to return
     * random enumerates.
     * @return true if this enumerator is already set to return
     * random enumerates.
     * @see beldetia.enumeration.MolEnumerator#setRandom
     */
    public boolean isRandom(){
       return random;
    }
    
    /**
     *  Specifies if homology enumerates should be generated or not. Default is false.
     */
    public void setEnumerateHomology(boolean enumerate) {
        enumHomology = enumerate;
    }
    
    public boolean isHomologyEnumerated(){
        return enumHomology;
    }
    
    protected void setEnumCodeNeeded(boolean enumCodeNeeded) {
        this.enumCodeNeeded = enumCodeNeeded;
    }
    
    protected boolean getEnumCodeNeeded() {
        return enumCodeNeeded;
    }

    /**
     * Set the RgMolecule that has references to the original rgroups.
     * This method is used for dependent groups.
     * 
     */
     
    public final void setMol(Molecule molP, RgMolecule rgmol) {
        setMolInternal(molP, rgmol);
    }

    /**
     * Set the molecule only.
     * 
     */
     
    public final void setMol(Molecule molP) {
        setMolInternal(molP);
    }

    /**
     * By default the RgMolecule is ignored and only the molecule is set.
     */
    protected void setMolInternal(Molecule molP, RgMolecule rgmol) {
        setMolInternal(molP);
    }

    protected abstract void setMolInternal(Molecule molP);

    public final boolean hasMoreElements() {
        return hasMoreElements0();
    }

    protected abstract boolean hasMoreElements0();

    public final Molecule nextElement() {
        return nextElement0();
    }

    /**
     * Return the next enumerate together with its generation code.
     */
    public final EnumeratedMol nextResult() {
        return new EnumeratedMol(nextElement0());
    }

    
    protected abstract Molecule nextElement0();

    /**
     * super.clone copies every field shallowly. numOfEnumsFromBranch gets a new array so the clone
     * and the original use up their quotas independently. The class implements Cloneable, so the
     * catch is not reached and null is not returned in practice.
     */
    public Object clone() {
        MolEnumerator other = null;
        try {
            other = (MolEnumerator) super.clone();
            other.random = this.random;
            other.enumCodeNeeded = this.enumCodeNeeded;
            other.licenseEnvironment = this.licenseEnvironment;
            other.numOfEnums = this.numOfEnums;
            if (numOfEnumsFromBranch != null) {
                other.numOfEnumsFromBranch = new int[numOfEnumsFromBranch.length];
                for (int i = 0; i < numOfEnumsFromBranch.length; i++) {
                    other.numOfEnumsFromBranch[i] = numOfEnumsFromBranch[i];
                }
            }
            other.numOfGeneratedEnumerates = this.numOfGeneratedEnumerates;
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return other;
    }

    public boolean isLicensed() {
        return true;
    }

    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }

    // returns -1 by default
    protected int getEnumeratorLabel() {
        return -1;
    }
    
    public void setOrigNeeded(boolean b){
        origNeeded = b;
    }
    
    public boolean isOrigNeeded(){
        return origNeeded;
    }
    
    /**
     * Appends to any existing "Markush code" property, separated by a comma. For example, "RU0:2"
     * followed by code "PV1:3" gives "RU0:2, PV1:3".
     */
    void addMarkushCodeToMolecule(Molecule mol, String code) {
        String mID = MPropHandler.convertToString(mol.properties(), "Markush code");
        if (mID != null) {
            mID += ", " + code;
        } else {
            mID = code;
        }
        mol.setProperty("Markush code", mID);
    }
    
    /**
     * Only meant for random mode, before any count is set. The asserts check this only when
     * assertions are enabled. n below 1 is always rejected.
     */
    public void setNumberOfRandomEnumeratesToGenerate(int n){
        assert (random);
        assert (numOfEnums == 1);
        if(n<1) throw new IllegalArgumentException("The number of enumerates should be at least one");
        numOfEnums = n;
    }
    
    protected int getNumberOfRandomEnumeratesToGenerate(){
        assert(random);
        return numOfEnums;
    }
    
    protected int getNumberOfEnumeratesGeneratedSoFar(){
        assert(random);
        return numOfGeneratedEnumerates;
    }
 
    /**
     * Sum of the quotas still left. All branches before the current index must already be at zero.
     */
    protected int getRemainingEnumeratesOnTheBranches(){
        assert(random);
        for(int j=0; j<getBranchIndex(); j++){
            assert (numOfEnumsFromBranch[j] == 0);
        }
        int sum = 0;
        for(int i : numOfEnumsFromBranch ){
            assert (i>=0 && i<=numOfEnums);
            sum += i;
        }
        return sum ;
    }
    
    /**
     * Subclasses that support random mode must override this and the three branch methods below.
     * The base versions fail when assertions are enabled and otherwise return -1.
     */
    protected int getBranchIndex(){
        assert(false);
        return -1;
    }
    
    protected int incrementAndGetBranchIndex(){
        assert(false);
        return -1;
    }
    
    protected int getBranchCount(){
        assert(false);
        return -1;
    }
    
    protected int getRandomBranchIndex(){
        assert(false);
        return -1;
    }
    
    protected int getNumOfEnumsFromBranch(){
        assert (random); // redundant, but easier to read
        return numOfEnumsFromBranch[getBranchIndex()];
    }
    
    protected void logState(){
        logger.fine(this.getClass().getSimpleName() + "\n" + Arrays.toString(numOfEnumsFromBranch));
    }
    
    /**
     * Makes numOfEnums draws of getRandomBranchIndex and counts the hits per branch. For example,
     * 5 draws over 3 branches may give [2,0,3]. It must run only once, after the branch count and
     * weights are available.
     */
    protected void initNumOfEnumsFromBranch(){
        assert(random);
        assert (numOfEnumsFromBranch == null);
        numOfEnumsFromBranch = new int[getBranchCount()];
        for(int i = 0; i<numOfEnums; i++)
            numOfEnumsFromBranch[getRandomBranchIndex()]++;
        if(logger.isLoggable(Level.FINE)) logState();
       
    }
    
    /**
     * Returns the index of the branch which should be used for generating an enumerate.
     * @return the index of the branch which should be used for generating an enumerate.
     */
    protected int getIndexOfBranchToEnumerateFrom(){
        // Skips branches whose quota is used up. The caller must make sure some quota remains at
        // or after the current index, as hasMoreElements0 does by comparing numOfEnums with
        // numOfGeneratedEnumerates.
        assert (random);
        while (numOfEnumsFromBranch[getBranchIndex()] == 0) {
            incrementAndGetBranchIndex();
        }
        int branchIndex = getBranchIndex();
        // in the lowlevel code u can use branchIndex instead of getBranchIndex()
         // this is needed, because this is a random control structure, and the curgroup 'receiving back' the
         // control needs to be on the same index.
        numOfEnumsFromBranch[branchIndex] -= 1;
        numOfGeneratedEnumerates += 1;
        return branchIndex;
        
    }
    
    /**
     * Drops the rest of the current branch's quota but counts it as generated, so the total still
     * reaches numOfEnums. Returns the quota of the next non-empty branch, or 0 when the branches
     * run out.
     */
    protected int switchToTheNextBranch(){
        assert (random);
        numOfGeneratedEnumerates += numOfEnumsFromBranch[getBranchIndex()];
        numOfEnumsFromBranch[getBranchIndex()] = 0;
        int retVal=0;
        while (retVal == 0 && incrementAndGetBranchIndex() < getBranchCount()) {
            retVal = numOfEnumsFromBranch[getBranchIndex()];
        }
        return retVal;
    }
    
}
