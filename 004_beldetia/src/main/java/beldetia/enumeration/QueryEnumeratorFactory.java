/*
 * Maps feature bit codes to enumerator types and hands out enumerators built from lazily created
 * prototypes, one per code enabled in the features mask. getFirstEnumeratorClone walks the
 * prototypes in FEATURES order. It skips codes outside its mask and non-repeatable kinds already
 * in usedEnums, and returns the first enumerator whose prototype has elements for the molecule.
 * Code 1024 uses a plain prototype that returns clones, while the codes canRepeat rejects use a
 * search prototype that gives away the configured instance and keeps a clone. Changing the license
 * environment drops every prototype so the next lookup rebuilds it.
 */
package beldetia.enumeration;

import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

public class QueryEnumeratorFactory {

	// ---------------------------------------------------------------------------
	// ----------------------------- VARIABLES -----------------------------------
	// ---------------------------------------------------------------------------

	private String licenseEnvironment = "";
	/**
	 * Bit mask of enabled feature codes, fixed at construction.
	 */
	private final int features;

	// ---------------------------------------------------------------------------
	// ---------------------------- INNER CLASSES --------------------------------
	// ---------------------------------------------------------------------------

	class EnumeratorPrototype {

		protected QueryMolEnumerator prototypeEnumerator = null;

		/**
		 * Applies this factory's features and license to the prototype up front.
		 */
		EnumeratorPrototype(QueryMolEnumerator enumerator) {
			prototypeEnumerator = enumerator;
			setParams(enumerator);
		}

		protected Class<? extends QueryMolEnumerator> getEnumeratorClass() {
			return prototypeEnumerator.getClass();
		}

		protected QueryMolEnumerator createEnumerator(Molecule molP) {
			// The shared prototype is reconfigured in place; the caller gets a clone only when the
			// molecule has something to enumerate, and null otherwise.
			prototypeEnumerator.setMol(molP);
			return prototypeEnumerator.hasMoreElements() ? (QueryMolEnumerator)prototypeEnumerator.clone() : null;
		}
	}

	// ------------------------------ SEARCH ---------------------------------

	//hands out the prototype enumerator itself and keeps a clone of it as the new prototype
	class SearchEnumeratorPrototype extends EnumeratorPrototype {

		/**
		 * Markush search flag applied to the prototype enumerator before each enumerator creation.
		 */
		protected boolean markushSearch = false;

		SearchEnumeratorPrototype(QueryMolEnumerator enumerator) {
			super(enumerator);
		}

		@Override
		protected QueryMolEnumerator createEnumerator(Molecule molP) {
			// The flag is set before setMol because enumerators such as QueryEnumerator read
			// markushSearch while choosing what to expand.
			prototypeEnumerator.setMarkushSearch(markushSearch);
			prototypeEnumerator.setMol(molP);
			if( prototypeEnumerator.hasMoreElements() ){
				QueryMolEnumerator clonedEnumerator = (QueryMolEnumerator)
						prototypeEnumerator.clone();
				// The caller receives the instance setMol just ran on, and the clone becomes the
				// prototype that the next call reconfigures.
				QueryMolEnumerator ret = prototypeEnumerator;
				prototypeEnumerator = clonedEnumerator;
				setParams(ret);
				return ret;
			} else{
				return null;
			}
		}
	}

	class PrototypeHolder {

		private EnumeratorPrototype ep = null;
		int code;

		PrototypeHolder(int codeP) {
			code = codeP;
		}

		/**
		 * Creates the prototype on first use and again after clearPrototypes has reset ep.
		 */
		EnumeratorPrototype get() {
			if (ep == null) {
				ep = create();
			}
			return ep;
		}

		private EnumeratorPrototype create() {
			QueryMolEnumerator me = newInstance(code);
			me.setLicenseEnvironment(licenseEnvironment);
			// canRepeat is false for 2, 4, 64 and 512, so among the listed codes only 1024 gets a
			// plain prototype.
			return canRepeat(code) ? new EnumeratorPrototype(me) :
			        new SearchEnumeratorPrototype(me);
		}

		private QueryMolEnumerator newInstance(int code) {
			// An unknown code throws, so every code listed in FEATURES needs a case here.
			switch( code ){
			case 64:
				return new VagueBondEnumerator();
			case 2:
				return new TautomerEnumerator();
			case 4:
				return new AmbiguousAromaticEnumerator();
			case 1024:
				return new QueryBondListEnumerator();
			case 512:
				return new QueryEnumerator();
			default: throw new UnsupportedOperationException("Unsupported enumerator code: " + code);
			}
		}
	}

	// ---------------------------------------------------------------------------
	// --------------------------- STATIC VARIABLES ------------------------------
	// ---------------------------------------------------------------------------

	private static final int[] FEATURES = {
			1024,
			2,
			4,
			64,
			512
	};

	/**
	 * Returns false if the enumerator may not be repeated.
	 */
	private static boolean canRepeat(int feature){
		switch( feature ){
		case 4:
		case 2:
		case 64:
		case 512:
			return false;
		default: return true;
		}
	}

	// ---------------------------------------------------------------------------
	// --------------------------- PRIVATE VARIABLES -----------------------------
	// ---------------------------------------------------------------------------

	private PrototypeHolder[] enumeratorPrototypes = null;

	// ---------------------------------------------------------------------------
	// ----------------------------- CONSTRUCTORS --------------------------------
	// ---------------------------------------------------------------------------

	public QueryEnumeratorFactory(int features) {
		this.features = features;
		initPrototypes();
	}

	private void initPrototypes() {
		ArrayList<PrototypeHolder> list = new ArrayList<PrototypeHolder>();
		for (int i = 0; i < FEATURES.length; ++i) {
			// Keeps only codes whose bit is set: features 514 keeps 2 and 512, in that order.
			if (isEnumeratedFeature(FEATURES[i])) {
				list.add(new PrototypeHolder(FEATURES[i]));
			}
		}
		enumeratorPrototypes = new PrototypeHolder[list.size()];
		list.toArray(enumeratorPrototypes);
	}

	private synchronized void clearPrototypes() {
		for (PrototypeHolder holder : enumeratorPrototypes) {
			// Nulling ep makes the next get() rebuild the prototype with the current license
			// environment.
			holder.ep = null;
		}
	}

	// ---------------------------------------------------------------------------
	// ---------------------------- PUBLIC METHODS -------------------------------
	// ---------------------------------------------------------------------------

	public int getFeatures() {
		return features;
	}

	public void setLicenseEnvironment(String env) {
		licenseEnvironment = env;
		clearPrototypes();
	}


	public boolean isLicensed() {
		return true;
	}


	public QueryMolEnumerator createEnumerator(Molecule mol) {
		// setParams runs before setMol, so the factory reference, features and license are in
		// place when the molecule is loaded.
		QueryMolEnumerator enumerator = new QueryCombinationEnumerator();
		setParams(enumerator);
		enumerator.setMol(mol);
		return enumerator;
	}

	public QueryMolEnumerator getFirstEnumeratorClone(Molecule molP) {
		// Uses the factory's own mask, no used-enumerator filter, no Markush search and an empty
		// license environment.
		return getFirstEnumeratorClone(molP, null, features, false, "");
	}

	public synchronized QueryMolEnumerator getFirstEnumeratorClone(
			Molecule molP,
			List<QueryMolEnumerator> usedEnums, //classes must be tested
			int f,
			boolean markushSearch,
			String licenseEnvironment) {
		// Order follows FEATURES, so the first enabled code whose prototype yields elements wins.
		for (int i = 0; i < this.enumeratorPrototypes.length; ++i) {
			if( !isEnumeratedFeature(enumeratorPrototypes[i].code,f) )
			    continue;

			// Classes are compared exactly, so a subclass of a used enumerator does not count as
			// used; calling get() here may create the prototype.
			if( !canRepeat(enumeratorPrototypes[i].code) && usedEnums!=null ){
		        //check whether this enumerator has already been used
		        boolean notUsed = true;
		        for( int j=0 ; j<usedEnums.size() ; ++j ){
		            if( enumeratorPrototypes[i].get().getEnumeratorClass().equals(usedEnums.get(j).getClass()) ){
		                notUsed = false;
		                break;
		            }
		        }
		        if( !notUsed ){
		            continue;
		        }
		    }

			EnumeratorPrototype prototype = enumeratorPrototypes[i].get();
			if (prototype instanceof SearchEnumeratorPrototype) {
				((SearchEnumeratorPrototype)prototype).markushSearch = markushSearch;
			}

			QueryMolEnumerator enumerator =  prototype.createEnumerator(molP);
			if (enumerator != null) {
				// The returned enumerator takes the license passed to this call, not the factory's
				// own.
				enumerator.setLicenseEnvironment(licenseEnvironment);
				enumerator.setMarkushSearch(markushSearch);
				return enumerator;
			}
		}
		return null;
	}

	public boolean isEnumeratedFeature(int code) {
		return isEnumeratedFeature(code, features);
	}

	public static boolean isEnumeratedFeature(int code, int f){
		// Code 4 with mask 6 gives 4 and is enumerated; code 1024 with mask 6 gives 0 and is not.
		return (code & f) != 0;
	}

	private void setParams(QueryMolEnumerator me) {
		// Only combination enumerators receive the factory reference.
		if (me instanceof QueryCombinationEnumerator) {
		    QueryCombinationEnumerator ce = (QueryCombinationEnumerator)me;
			ce.setFactory(this);
		}
		me.setFeatures(features);
		me.setLicenseEnvironment(licenseEnvironment);
	}

}
