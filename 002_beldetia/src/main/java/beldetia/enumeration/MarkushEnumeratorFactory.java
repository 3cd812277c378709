package beldetia.enumeration;

import beldetia.enumeration.util.RandomGenerator;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.util.MolFilter;

import java.util.ArrayList;

/**
 * Factory and container class for MarkushEnumerators and all its subclasses. If the
 * same prototypes are used for reproducible results random seed must be specified
 * to reproduce the random behavior.
 */
public class MarkushEnumeratorFactory {
	/**
	 * the Markush code separator string. If the Markush code string contains
	 * more than one information, then this separator is used to separate them.
	 * Use this separator if you want to tokenize the Markush code string.
	 */
	public static final String MARKUSH_CODE_SEPARATOR = ", ";
	
	/**
	 * the label of the enumeration code in the output molecules. The value of
	 * this property consists of the structure id and the Markush code in
	 * brackets. The Markush code always appears last.
	 */
	public static final String PROP_ENUM_CODE = "Markush code";
	
	/**
	 * Label of the atom property which stores the index of the atom in the
	 * molecule undergoing enumeration during the enumeration process.
	 */
	public static final String PROP_ENUM_INDEX = "EnumIndex";
	
	/**
	 * setting for the homology enumeration.
	 */
	private boolean enumerateHomology = false;
	
	/* the label for the random label for the atoms */
	final static String RANDOMLABEL = "randomlabel";
	
	/**
	 * the bitvector consisting of the features to be enumerated. It could be set
	 * partially or fully in order to exclude/include some features
	 */
	private int features = 6201;
	
	/**
	 * setting which indicates that only a set of random molecules is generated.
	 */
	private boolean random = false;
	
	/**
	 * indicate the filter for the enumeration
	 */
	private MolFilter filter = null;
	
	/**
	 * indicate, whether the "Markush code" molecule property must be set for each
	 * enumerated molecules (which is false by default).
	 */
	private boolean enumCodeNeeded = false;
	
	/**
	 * this object contains the seed for the random generating.
	 */
	private final RandomGenerator randomGenerator = new RandomGenerator();
	
	/**
	 * indicate the structure id of the enumerates
	 */
	private String structureID = null; 
	
	/**
	 * setting indicate the keeping of the selection markers (selection of
	 * homology atoms)
	 */
	private boolean keepSelectionMarkers = false;		
	
	private String licenseEnvironment = "";
	
	/**
	 * This method is a pure technical help method. It sets this bean
	 * properties to the containing MolEnumerator bean which corresponds
	 * a Field with getter and setter methods in each bean.
	 */
	private void setParams(MolEnumerator me) {
		if (me instanceof MarkushEnumerator) {
			MarkushEnumerator markushEnumerator = (MarkushEnumerator) me; 
			markushEnumerator.setFactory(this);
			markushEnumerator.setStructureID(structureID);
			markushEnumerator.setFilter(filter);
			markushEnumerator.setKeepSelectionMarkers(keepSelectionMarkers);
		}
		
		me.setFeatures(features);
		me.setRandom(random);
		me.setRandomGenerator(randomGenerator);
		me.setEnumerateHomology(enumerateHomology);
		me.setEnumCodeNeeded(enumCodeNeeded);
		me.setLicenseEnvironment(licenseEnvironment);
	}
			
	
	/**
	 * Prototypes of the enumerators for a specific type.
	 * It is necessary to have a prototype for the enumerator labels.
	 */
	class EnumeratorPrototype {
		/** prototype to create enumerators by cloning */ 
		protected MolEnumerator enumerator = null;
		
		/**
		 * Creates an enumerator prototype from a MolEnumerator object.
		 */
		EnumeratorPrototype(MolEnumerator enumerator) {
			this.enumerator = enumerator;
			setParams(enumerator);
		}

		/**
		 * Gets the enumerator class of this prototype 
		 */
		protected Class<? extends MolEnumerator> getEnumeratorClass() {
			return enumerator.getClass();
		}
		
		/**
		 * Creates an enumerator instance with the given molecule to enumerate. May
		 * return null if the molecule does not support of this enumerator or the
		 * enumerator is already have no enumerates.
		 */
		protected MolEnumerator createEnumerator(Molecule molP, RgMolecule rgmol) {
			enumerator.setMol(molP, rgmol);
			return enumerator.hasMoreElements0() ? (MolEnumerator) enumerator.clone() : null;
		}

	}
	
	//in case of repetitions, which has more dependencies to the LinkAtom enumeration:
	class RepetitionEnumeratorPrototype extends EnumeratorPrototype {
		private LinkAtomEnumerator linkenum = null;
		
		RepetitionEnumeratorPrototype() {
			super(new RepeatingUnitEnumerator());	
			linkenum = new LinkAtomEnumerator();
			setParams(linkenum);
		}
		
		@Override
		protected MolEnumerator createEnumerator(Molecule molP, RgMolecule rgmol) {
			//the link atom enumerator is needed:
			int[] dependencies = new int[molP.getAtomCount()];
			// fill dependencies with the repeating units.
			boolean repeatingUnitFound = RepeatingUnitEnumerator.getDependentAtomsFromRepeatingUnits(dependencies, molP);
			// set the Molecule for the linkenum
			linkenum.setMol(molP, dependencies);
			if (linkenum.hasMoreElements0()) {
				return (MolEnumerator) linkenum.clone();
			} else {
				// no link atom enumerates: the repeating units are enumerated, if any.
				return repeatingUnitFound ? super.createEnumerator(molP, rgmol) : null;
			}
		}
	}
	
	// This class exists in order to defer the creation of the prototype
	// until it is first needed.
	class PrototypeHolder {
		private EnumeratorPrototype ep = null;
		int code;

		PrototypeHolder(int codeP) {
			code = codeP;
		}

		EnumeratorPrototype get() {
			if (ep == null) {
				ep = create();
			}
			return ep;
		}

		private EnumeratorPrototype create() {
			if (code == 0x1001) {
				return new RepetitionEnumeratorPrototype();
			}

			MolEnumerator me = newInstance(code);
			return new EnumeratorPrototype(me);
		}
		
		private MolEnumerator newInstance(int code) {
			switch (code) {
			case 1:
				return new LinkAtomEnumerator();
				
			case 8:
				return new RgroupEnumerator();
				
			case 16:
				return new AtomListEnumerator();
				
			case 32:
				return new BondListEnumerator();
	
			case 4096:
				return new RepeatingUnitEnumerator();
				
			case 2048:
				return new MultiBondEnumerator();
			
			default:
				throw new UnsupportedOperationException(
						"Unsupported enumerator code: " + code);
			}
		}
	}
	
	private static final int[] FEATURES = new int[] {
		4097, 1, 4096, 32, 2048, 8, 16
	};
	
	/**
	 * the prototypes considering all the enumerators needed for the given types.
	 * (~ molecule in a specific state)
	 */
	private PrototypeHolder[] enumeratorPrototypes = null;
	
	/**
	 * Creates a Markush enumerator factory object with the default Markush
	 * features set and without random behaviour.
	 */
	public MarkushEnumeratorFactory() {
		this(6201);
	}
	
	/**
	 * Creates a MarkushEnumeratorFactory, ready to produce particular Markush
	 * enumerators for the given feature set.
	 *
	 * Note: the license is not checked at the creation time.
	 * 
	 * @param features the bit vector of the features to enumerate
	 * @see #isLicensed() 
	 */		
	public MarkushEnumeratorFactory(int features) {
		this.features = features;
		initPrototypes();
	}
	
	/**
	 * Initializes prototypes.
	 */
	private void initPrototypes() {
		ArrayList<PrototypeHolder> list = new ArrayList<PrototypeHolder>();
		for (int i = 0; i < FEATURES.length; i++) {
			if (isEnumeratedFeature(FEATURES[i])) {
				list.add(new PrototypeHolder(FEATURES[i]));
			}
		}
		
		enumeratorPrototypes = new PrototypeHolder[list.size()];
		list.toArray(enumeratorPrototypes);
	}
	
	/**
	 * Clears all the prototypes according to the initial features.
	 */
	private synchronized void clearPrototypes() {
		for (PrototypeHolder holder : enumeratorPrototypes) {
			holder.ep = null;
		}
	}
	
	/**
	 * Sets the seed value for the random number generation. Using the same seed
	 * obtains the reproducible results of the random enumeration execution.
	 * 
	 * @param seed the random seed
	 */
	public void setRandomSeed(long seed) {
		randomGenerator.setRandomSeed(seed);
	}
	
	/**
	 * Gets the bit vector of the features to enumerate. The default is 6201.
	 * 
	 * @return the features
	 */
	public int getFeatures() {
		return features;
	}
	
	/**
	 * Indicate, whether the keeping of selection highlighting on the enumerated
	 * Markush structure is needed. Default value is <code>false</code>.
	 * 
	 * @param keepSelectionMarkers indicate, whether keeping of selection markers is
	 *          needed
	 */
	public void setKeepSelectionMarkers(boolean keepSelectionMarkers) {
		this.keepSelectionMarkers = keepSelectionMarkers;
	}
	
	/**
	 * Sets the filter, which filters the enumerates
	 * 
	 * @param filter
	 *          the filter
	 */
	public void setFilter(MolFilter filter) {
		this.filter = filter;
		clearPrototypes();
	}
	
	/**
	 * Returns the filter, which filters the enumerates
	 * 
	 * @return the filter
	 */
	public MolFilter getFilter() {
		return filter;
	}
	
	/**
	 * Sets random enumerate generation or not. By defaults set to <code>false</code>
	 * 
	 * @param random <code>true</code> if the enumerates will be generated in random way
	 */
	public void setRandom(boolean random) {
		this.random = random;
		clearPrototypes();
	}
	
	/**
	 * Indicates whether the enumeration is random or not. By default false.
	 * 
	 * @return <code>true</code>, if the enumeration is set to random 
	 */
	public boolean isRandom() {
		return random;
	}
	
	/**
	 * @see beldetia.enumeration.MolEnumerator#setEnumerateHomology(boolean)
	 */
	public void setEnumerateHomology(boolean enumerate) {
		this.enumerateHomology = enumerate;
		clearPrototypes();
	}
	
	/**
	 * @see beldetia.enumeration.MolEnumerator#isHomologyEnumerated()
	 */
	public boolean isHomologyEnumerated() {
		return enumerateHomology;
	}
	
	/**
	 * Indicate, whether the "Markush code" molecule property must be set
	 * for the enumerated molecules. For a more detailed form of this code
	 * see the {@link #setStructureID(String)} method.
	 * 
	 * @param enumCodeNeeded whether to generate the enumeration code for the outputs
	 */
	public void setEnumCodeNeeded(boolean enumCodeNeeded) {
		this.enumCodeNeeded = enumCodeNeeded;
		clearPrototypes();
	}
	
	/**
	 * Indicate whether the generating of "Markush code" properties of the products is 
	 * needed.
	 * 
	 * @return <code>true</code> if "Markush code" properties of the enumerated
	 * elements are going to be generated
	 */
	public boolean getEnumCodeNeeded() {
		return enumCodeNeeded;
	}
	
	/**
	 * Sets the given special molecule property to specify the ID of the results.
	 * If given as null then no ID is set for the results. For more details check
	 * the {@link MarkushEnumerator#setStructureID(String)} method.
	 * 
	 * @see MarkushEnumerator#setStructureID(String)
	 * @param id the structure ID string
	 */
	public void setStructureID(String id) {
		structureID = id;
	}
	
	/**
	 * Returns the structure ID property name.
	 * 
	 * @see #setStructureID(String)
	 * @return the string of the structure id or null
	 */
	public String getStructureID() {
		return structureID;
	}
	
	/**
	 * Configures the factory for the given license environment.
	 * @param env the environment specification
	 */
	public void setLicenseEnvironment(String env) {
		licenseEnvironment = env;
		clearPrototypes();
	}
	
	public boolean isLicensed() {
		return true;
	}
	
	/**
	 * Creates a Markush enumerator instance to enumerate the given molecule. The
	 * molecule might contain non-expanded Rgroup bridges.
	 * 
	 * Note: this method never returns with <code>null</code>.
	 * 
	 * @param mol the molecule as input
	 * @return the Markush enumerator
	 */
	public MolEnumerator createEnumerator(Molecule mol) {
		return createEnumerator(mol, null);
	}
	
	/**
	 * Creates a Markush enumerator instance to enumerate the given molecule. If
	 * indexes are given, only the atoms with these indexes are selected for
	 * enumeration on a clone of the molecule.
	 * 
	 * @param mol
	 *          the Molecule as input which can be a Markush structure or even a
	 *          RgMolecule.
	 * @param indexes
	 *          the indexes
	 * @return the Markush enumerator
	 */
	public MolEnumerator createEnumerator(Molecule mol, int[] indexes) throws IllegalArgumentException {
		
		if (indexes != null) {
			// clone the molecule and select only the given indexes
			mol = mol.clone();
			SelectionUtil.select(mol, indexes);
		}
		
		// register a new Markush enumerator
		MolEnumerator enumerator = new MarkushEnumerator();
		setParams(enumerator);
		
		enumerator.setMol(mol);
		return enumerator;
	}	
	
	/**
	 * Gets the first enumerator instance for the given molecule. The molecule might
	 * contain non-expanded Rgroup bridges. (==> mol instanceof RgMolecule)  
	 * 
	 * @param molP the molecule to enumerate
	 * @return the first enumerator
	 */
	public MolEnumerator getFirstEnumeratorClone(Molecule molP) {
		return getFirstEnumeratorClone(molP, features, "");
	}

	/**
	 * Gets the first enumerator instance to enumerate the given molecule. The
	 * given <code>RgMolecule</code> contains the definition of non-expanded
	 * Rgroup bridges.
	 * 
	 * @param molP the molecule to enumerate
	 * @return the first enumerator
	 * @param rgmol
	 *          the rgmol
	 */
	public MolEnumerator getFirstEnumeratorClone(Molecule molP, RgMolecule rgmol) {
		return getFirstEnumeratorClone(molP, rgmol, features, "");
	}

	/**
	 * Gets the first enumerator instance for the given molecule.
	 * 
	 * @param molP the molecule to enumerate
	 * @param f the bit vector of the features to enumerate
	 * @param licenseEnvironment the license environment for this factory
	 * @return the first enumerator
	 */
	public MolEnumerator getFirstEnumeratorClone(Molecule molP, int f, String licenseEnvironment) {
		RgMolecule rgmol = molP instanceof RgMolecule ? (RgMolecule) molP : null;
		return getFirstEnumeratorClone(molP, rgmol, f, licenseEnvironment);
	}
	
	public synchronized MolEnumerator getFirstEnumeratorClone(Molecule molP, RgMolecule rgmol, int f, String licenseEnvironment) {
		for (int i = 0; i < enumeratorPrototypes.length; i++) {
			if (isEnumeratedFeature(enumeratorPrototypes[i].code, f)) {
				EnumeratorPrototype prototype = enumeratorPrototypes[i].get();
				MolEnumerator enumerator = prototype.createEnumerator(molP, rgmol);
				if (enumerator != null) {
					enumerator.setLicenseEnvironment(licenseEnvironment);
					return enumerator;
				}
			}
		}
		return null;
	}
	
	/**
	 * Indicates whether the given kind of enumeration is among the features
	 * of this factory.
	 * 
	 * @param code the code of the enumeration type
	 * @return whether the given enumeration code is to be enumerated
	 */
	public boolean isEnumeratedFeature(int code) {
		return isEnumeratedFeature(code, features);
	}
	
	/**
	 * Indicates whether the given kind of enumeration is among the given
	 * features.
	 * 
	 * @param code the code of the enumeration type
	 * @param f the bit vector of the features
	 * @return whether the given enumeration code is to be enumerated
	 */
	public static boolean isEnumeratedFeature(int code, int f) {
		return (code & f) != 0;
	}
	
}
