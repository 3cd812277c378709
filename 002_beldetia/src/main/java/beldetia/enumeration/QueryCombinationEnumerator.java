package beldetia.enumeration;

import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class for enumerating a query if it can contain several types of enumerable features (e.g. query atom and query bond list) at the same time.
 * 
 */
public class QueryCombinationEnumerator extends QueryMolEnumerator {

    private static final Logger LOGGER = Logger.getLogger(QueryCombinationEnumerator.class.getName());

    /**
     * The factory which creates SearchEnumerators for each enumeration feature.
     * The factory injects itself in its created enumerators so they can use QueryEnumeratorFactory.getFirstEnumeratorClone().
     */
    private QueryEnumeratorFactory factory = null;

    /**
     * Bitset of features this enumerator may apply. It is passed to the factory on every advance
     * step.
     */
    private int features = 0;

    /**
     * A stack to keep track of intermediate molecules in the process of enumeration so no re-calculation has to be performed.
     */
    private Stack<Molecule> molStack = new Stack<Molecule>();

    /**
     * An enumerator stack for on-the-fly enumeration.
     */
    private Stack<QueryMolEnumerator> enumeratorStack = new Stack<QueryMolEnumerator>();

    /**
     * A reference to the original molecule of enumerators.
     */
    private Molecule originalMol = null;

    /**
     * Creates a QueryCombinationEnumerator.
     */
    protected QueryCombinationEnumerator() {

    }

    /**
     * Creates a QueryCombinationEnumerator.
     *
     * @param mol the input query molecule for the enumeration
     */
    protected QueryCombinationEnumerator(Molecule mol) {
        setMol(mol);
    }

    /**
     * This method is only called by the {@link QueryEnumeratorFactory} to set the qualified feature list.
     * 
     * @param features a bitset of qualified enumerated features
     */
    @Override
    protected void setFeatures(int features) {
        this.features = features;
    }

    @Override
    public Object clone() {
        QueryCombinationEnumerator clone = (QueryCombinationEnumerator) super.clone();

        // The factory reference is shared, so clones draw enumerators from the same prototypes.
        clone.factory = factory;

        //the original molecule is shared
        clone.originalMol = originalMol;

        //copy of the molecule stack, empty enumerator stack
        clone.molStack = (Stack<Molecule>) molStack.clone();
        // With an empty enumerator stack, backtrack does nothing in the clone until advance pushes
        // new enumerators, so the clone never steps the enumerators of this instance.
        clone.enumeratorStack = new Stack<QueryMolEnumerator>();

        return clone;
    }

    /**
     * Indicates whether this enumerator has more to return.
     * 
     * @return true, if this enumerator has more elements to return, false otherwise
     */
    @Override
    public boolean hasMoreElements() {
        // molStack holds at least the input molecule until enumeration ends. An empty stack means
        // everything has been returned.
        return !molStack.empty();
    }

    /**
     * Returns the next molecule of this enumerator's set of molecules.
     * 
     * @return the next molecule or null.
     */
    @Override
    public Molecule nextElement() {

        if (!hasMoreElements()) {
            return null;
        }

        // advance can empty molStack, so the check is repeated after it.
        advance();

        if (!hasMoreElements()) { //everything is enumerated
            return null;
        }

        //get the enumerated molecule
        Molecule enumeratedMol = molStack.pop();

        //set original molecule as property
        if (origNeeded) {
            enumeratedMol.setPropertyObject("nonEnumeratedMol", originalMol.cloneMolecule());
        }

        //make preparations for next expansion
        backtrack();

        AromUtil.finishAromatize(enumeratedMol);

        //reset valence check status
        enumeratedMol.setValenceCheckEnabled(true);

        //enable validation of query features
        enumeratedMol.valenceCheck();

        //return enumerated molecule
        return enumeratedMol;
    }

    /**
     * Advances on the stack of query molecules until no more expansion can be made from the topmost molecule.
     * 
     * <b>Must be called if and only if molStack has at least one element.</b>
     */
    private void advance() {

        if (LOGGER.isLoggable(Level.FINER)) {
            logEnumerators();
        }

        // the topmost molecule, to be modified
        Molecule currMol = molStack.peek();

        // The enumerator stack lets the factory skip non-repeating feature types already applied
        // on this path.
        QueryMolEnumerator enumerator = factory.getFirstEnumeratorClone(currMol, enumeratorStack, features, markushSearch, licenseEnvironment);
        // No enumerator applies, so the top molecule is fully expanded and becomes the next
        // result.
        if (enumerator == null) {
            return;
        }

        // get the next molecule from currMol by the new enumerator
        Molecule next = getNextMol(enumerator);

        // Depth first: each new molecule is pushed with its enumerator and expanded further.
        if (next != null) {
            enumeratorStack.push(enumerator);
            molStack.push(next);
            advance();
        } else {
            if (hasMoreElements()) {
                // Drop the molecule that gave no expansion. Afterwards both stacks have the same
                // size, which backtrack expects.
                molStack.pop();
            }
            backtrack();

            if (hasMoreElements()) {
                advance(); //anything on stack?
            }
        }
    }

    /**
     * Does the cleanup on the stack and gets the next non-null molecule if there are more molecules.
     * If there are no more molecules then only non-null values are on the stack after truncation.
     */
    private void backtrack() {

        // On entry molStack and enumeratorStack have the same size. Each exhausted enumerator is
        // popped together with the molecule it was applied to.
        int stackSize = enumeratorStack.size();

        QueryMolEnumerator topEnumerator = (stackSize != 0) ? enumeratorStack.get(stackSize - 1) : null;

        Molecule nextChild = null;
        while (stackSize != 0 && (nextChild = getNextMol(topEnumerator)) == null) {
            molStack.pop();
            enumeratorStack.pop();

            //new top of stack
            topEnumerator = (--stackSize != 0) ? enumeratorStack.peek()
                    : null;
        }

        // Pushing the next sibling restores the rule that molStack holds one more element than
        // enumeratorStack.
        if (nextChild != null) {
            molStack.push(nextChild);
        }
    }

    /**
     * Returns the next molecule of the parameter enumerator if there is any, or null otherwise.
     * 
     * @param enumerator an enumerator to retrieve the next molecule of
     * @return the next molecule of the parameter enumerator, or null if it is exhausted
     */
    private static Molecule getNextMol(QueryMolEnumerator enumerator) {
        return enumerator.hasMoreElements() ? enumerator.nextElement() : null;
    }

    @Override
    public void setMol(Molecule mol) {
        // Clearing both stacks restarts enumeration from the new molecule.
        molStack.clear();
        enumeratorStack.clear();
        // RgMolecule inputs are replaced by cloneMolecule before initAromatize. Other inputs are
        // stored as given.
        if (mol instanceof RgMolecule) {
            mol = mol.cloneMolecule();
            AromUtil.initAromatize((RgMolecule) mol);
        }
        originalMol = mol;
        molStack.push(originalMol);
    }

    protected void setFactory(QueryEnumeratorFactory factory) {
        this.factory = factory;
    }

    /**
     * Logs the enumerators on the enumerator stack to LOGGER at finer level.
     */
    private void logEnumerators() {
        StringBuffer info = new StringBuffer();
        int count = enumeratorStack.size();
        info.append(count + " enumerators:\n");
        for (int i = 0; i < count; i++) {
            info.append(enumeratorStack.get(i));
        }
        LOGGER.finer(new String(info));
    }
}
