/*
 * Base class for molecule enumerators: subclasses load a molecule with setMol and then hand out
 * expanded molecules through the Enumeration interface, while the base keeps the Markush search
 * flag, the origNeeded flag and the license environment.
 */
package beldetia.enumeration;

import beldetia.struc.Molecule;

import java.util.Enumeration;

public abstract class QueryMolEnumerator implements Enumeration<Molecule>, Cloneable {
    
    // ---------------------------------------------------------------------------
    // ----------------------------- VARIABLES -----------------------------------
    // ---------------------------------------------------------------------------
    
    protected boolean markushSearch = false; //used for Markush expansion
    
    protected boolean origNeeded = false;

	protected String licenseEnvironment = "";
    
    public static final String AROM_METH = "AROMATIZATION_METHOD";

    // ---------------------------------------------------------------------------
    // ---------------------------- PUBLIC METHODS -------------------------------
    // ---------------------------------------------------------------------------

    public void setMarkushSearch(boolean markushSearch) {
        this.markushSearch = markushSearch;
    }

    public boolean isMarkushSearch() {
        return markushSearch;
    }
    
    
    public void setOrigNeeded( boolean origNeeded ){
        this.origNeeded = origNeeded;
    }
    
    public boolean isOrigNeeded(){
        return origNeeded;
    }
    
    
    /**
     * Does nothing here; the factory calls it on every enumerator it configures.
     */
    protected void setFeatures(int f) {
	}
	
    public void setLicenseEnvironment(String env) {
    	licenseEnvironment = env;
    }
    
    public abstract void setMol(Molecule mol);

    public abstract boolean hasMoreElements();
	
    public abstract Molecule nextElement();
   
    /**
     * Object.clone already copies every field shallowly, so the three assignments keep the same
     * values; because the class implements Cloneable the catch branch is not reached and the copy
     * is never null.
     */
    public Object clone(){
        QueryMolEnumerator other = null;
        try {
            other = (QueryMolEnumerator)super.clone();
            other.licenseEnvironment = licenseEnvironment;
            other.origNeeded = origNeeded;
            other.markushSearch = markushSearch;
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return other;
    }

}
