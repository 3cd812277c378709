/*
 * Combines several query enumerators depth first, so every output molecule has passed through
 * every enumerator that the factory finds applicable. mols is a stack of partly expanded molecules
 * with the input molecule at the bottom, and enumerators holds the enumerator that produced each
 * molecule above it. addEnumerators keeps asking the factory for a further enumerator for the top
 * molecule until none applies, and the top molecule is then returned. step advances the deepest
 * enumerator and pops exhausted levels. setMol and setFactory must be called before nextElement.
 */
package beldetia.enumeration;

import beldetia.struc.Molecule;

import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

public class QueryCombinationEnumerator extends QueryMolEnumerator {

    private static final Logger LOGGER = Logger.getLogger(QueryCombinationEnumerator.class.getName());

    private QueryEnumeratorFactory factory = null;
    private int features = 0;
    private Stack<Molecule> mols = new Stack<Molecule>();
    private Stack<QueryMolEnumerator> enumerators = new Stack<QueryMolEnumerator>();
    private Molecule mol = null;

    protected QueryCombinationEnumerator() {
    }

    protected QueryCombinationEnumerator(Molecule molP) {
        setMol(molP);
    }

    @Override
    protected void setFeatures(int features) {
        this.features = features;
    }

    @Override
    public Object clone() {
        QueryCombinationEnumerator ce = (QueryCombinationEnumerator) super.clone();
        ce.factory = factory;
        ce.mol = mol;
        ce.mols = (Stack<Molecule>) mols.clone();
        ce.enumerators = new Stack<QueryMolEnumerator>();
        return ce;
    }

    /**
     * Tells if this instance has more elements.
     *
     * @return true if this instance has more elements, false otherwise
     */
    @Override
    public boolean hasMoreElements() {
        return !mols.empty();
    }

    /**
     * Returns the next element.
     *
     * @return next element or null is there are no more elements
     */
    @Override
    public Molecule nextElement() {
        if (!hasMoreElements()) {
            return null;
        }

        // Expands the top molecule as far as it goes; if a branch produces nothing, the stack may
        // become empty, hence the second check.
        addEnumerators();

        if (!hasMoreElements()) {
            return null;
        }

        // The popped molecule is fully expanded; step then pushes the next alternative from the
        // deepest active enumerator.
        Molecule result = mols.pop();
        if (origNeeded) {
            result.setPropertyObject("nonEnumeratedMol", mol.clone());
        }
        step();

        // Valence checking is turned back on because sub-enumerators such as the bond list one
        // switch it off on their output molecules.
        result.setValenceCheckEnabled(true);
        result.valenceCheck();
        return result;
    }

    private void addEnumerators() {
        if (LOGGER.isLoggable(Level.FINER)) {
            logEnumerators();
        }
        Molecule lastMol = mols.peek();
        QueryMolEnumerator me = factory.getFirstEnumeratorClone(
                lastMol, enumerators, features, markushSearch, licenseEnvironment);
        if (me == null) {
            return;
        }

        Molecule m = getNextMol(me);
        if (m != null) {
            enumerators.push(me);
            mols.push(m);
            addEnumerators();
        } else {
            // The applicable enumerator produced nothing, so the top molecule is dropped and the
            // search moves on to the next alternative.
            if (hasMoreElements()) {
                mols.pop();
            }
            step();
            if (hasMoreElements()) {
                addEnumerators();
            }
        }
    }

    private void step() {
        int size = enumerators.size();
        QueryMolEnumerator lastEnum = (size == 0) ? null : enumerators.get(size - 1);
        Molecule m = null;
        // Pops exhausted enumerators, each together with the molecule above it, until one yields a
        // molecule or no enumerators remain.
        while (size != 0 && (m = getNextMol(lastEnum)) == null) {
            mols.pop();
            enumerators.pop();
            lastEnum = (--size == 0) ? null : enumerators.peek();
        }
        if (m != null) {
            mols.push(m);
        }
    }

    private static Molecule getNextMol(QueryMolEnumerator me) {
        return me.hasMoreElements() ? me.nextElement() : null;
    }

    @Override
    public void setMol(Molecule molP) {
        // Clearing both stacks restarts the enumeration from the new input molecule.
        mols.clear();
        enumerators.clear();
        mol = molP;
        mols.push(mol);
    }

    protected void setFactory(QueryEnumeratorFactory f) {
        factory = f;
    }

    private void logEnumerators() {
        StringBuffer b = new StringBuffer();
        int size = enumerators.size();
        b.append(size + " enumerators:\n");
        for (int i = 0; i < size; i++) {
            b.append(enumerators.get(i));
        }
        LOGGER.finer(new String(b));
    }
}
