package beldetia.enumeration;

import beldetia.struc.Molecule;

import java.util.Enumeration;
import java.util.logging.Logger;

/**
 * Base class representing an Enumerator that is able to enumerate the input query or Markush molecule.
 *
 */
public abstract class QueryMolEnumerator implements Cloneable, Enumeration<Molecule> {

    private static final Logger LOGGER = Logger.getLogger(QueryMolEnumerator.class.getName());

    protected boolean markushSearch = false;
    /**
     * When set, QueryCombinationEnumerator attaches a copy of its input to each result as property
     * nonEnumeratedMol.
     */
    protected boolean origNeeded = false;

    protected String licenseEnvironment = "";

    public static final String AROM_METH = "AROMATIZATION_METHOD";

    public void setMarkushSearch(boolean markushSearch) {
        this.markushSearch = markushSearch;
    }

    public boolean isMarkushSearch() {
        return markushSearch;
    }

    public void setOrigNeeded(boolean origNeeded) {
        this.origNeeded = origNeeded;
    }

    public boolean isOrigNeeded() {
        return origNeeded;
    }

    /**
     * This method is only called by the {@link QueryEnumeratorFactory} to set the qualified feature list.
     * 
     * @param features a bitset of qualified enumerated features
     */
    protected void setFeatures(int features) {
    }

    public void setLicenseEnvironment(String licenseEnvironment) {
        this.licenseEnvironment = licenseEnvironment;
    }

    /**
     * Sets the input molecule of this enumerator.
     * 
     * @param mol the input molecule
     */
    public abstract void setMol(Molecule mol);

    /**
     * Indicates whether this enumerator has more to return.
     * 
     * @return true, if this enumerator has more elements to return, false otherwise
     */
    public abstract boolean hasMoreElements();


    /**
     * Returns the next molecule of this enumerator's set of molecules.
     * 
     * @return the next molecule or null.
     */
    public abstract Molecule nextElement();

    /**
     * Shallow copy: subclass reference fields are shared unless the subclass replaces them, as
     * QueryCombinationEnumerator does with its stacks.
     */
    public Object clone() {
        Object clone = null;
        try {
            clone = super.clone();
        	((QueryMolEnumerator)clone).licenseEnvironment = licenseEnvironment;
        	((QueryMolEnumerator)clone).origNeeded = origNeeded;
        	((QueryMolEnumerator)clone).markushSearch = markushSearch;
        } catch (CloneNotSupportedException ex) {
            // This class implements Cloneable, so Object.clone does not throw here, and null is
            // never returned in practice.
            ex.printStackTrace();
        }
        return clone;
    }
}
