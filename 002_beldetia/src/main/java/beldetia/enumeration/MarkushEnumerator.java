package beldetia.enumeration;

import beldetia.common.util.IntVector;
import beldetia.enumeration.homology.HomologyConversionUtil;
import beldetia.enumeration.homology.HomologyUtil;
import beldetia.license.LicenseHandler;
import beldetia.marvin.io.MPropHandler;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;
import beldetia.struc.sgroup.SgroupBracketGenerator;
import beldetia.util.MolFilter;

import java.util.Stack;
import java.util.logging.Level;

/**
 * Enumerates Markush structures (molecules with R groups). Supports enumeration
 * of R groups, link nodes, repeating units, multiple bonds and atom/bond
 * lists.
 * <br><br>
 * Homology atoms are enumerated too (only selected ones), if homology
 * enumeration is set. Unless selection markers are to be kept, the selection
 * is cleared on the results.
 * <br><br>
 * The enumeration walks a tree of enumerators: each level holds a
 * MolEnumerator created by the owner factory for the molecule of the previous
 * level. If a filter is set, only the molecules accepted by the filter are
 * followed. If random is set, only the requested number of random enumerates
 * is generated.
 * <br><br>
 * <strong>Usage:</strong>
 * 
 * <pre>
 * MolEnumerator me = new MarkushEnumeratorFactory().createEnumerator(mol);
 * while (me.hasMoreElements()) {
 * 	Molecule m = me.nextElement();
 * 	//do the work with m
 * }
 * </pre>
 * 
 * The enumeration of Markush structures needs the Markush Enumeration Plugin
 * license.
 */
public class MarkushEnumerator extends MolEnumerator {

	/**
	 * the factory object, which created this object. Used to set the enumeration
	 * properties.
	 */
	private MarkushEnumeratorFactory factory = null;
	
	/**
	 * In case of expandable RNodes, the contanier rgmol. Otherwise null.
	 */
	private RgMolecule rgmol = null;
	
	/**
	 * the bitvector of features to enumerate
	 */
	private int features = 6201;
	
	/**
	 * the filter, which filters the enumerates
	 */
	private MolFilter filter = null;
	
	/**
	 * structure id
	 */
	private String structureID = null;
	
	/**
	 * setting indicate the keeping of the selection markers (selection of
	 * homology atoms)
	 */
	private boolean keepSelectionMarkers = false;
	
	/**
	 * stack of the molecules on the different depth during the enumeration
	 */
	private Stack<Molecule> mols = new Stack<Molecule>();
	
	/**
	 * stack of the enumerator on different depths
	 */
	private Stack<MolEnumerator> enumerators = new Stack<MolEnumerator>();
	/**
	 * the numbers of enumerates to generate on the branches in random mode
	 */
	private final IntVector enumsToGetFromBranch = new IntVector();
	
	/**
	 * setter for the number of random enummerates to generate
	 * 
	 * @param n the number of random enumerates to generate
	 */
	@Override
	public void setNumberOfRandomEnumeratesToGenerate(int n) {
		if (n < 1)
			throw new IllegalArgumentException("The number of enumerates should be at least one");
		
		numOfEnums = n;

		//enum in one branch
		enumsToGetFromBranch.clear();
		enumsToGetFromBranch.add(n);
	}
	
	/**
	 * setting indicating that backtrack has occurred since the last
	 * nextElement0()
	 */
	private boolean afterBacktrack = false;
	/**
	 * the molecule which is to be enumerated. Note, that it can be different from
	 * the original one (e.g. homology atoms are replaced by non homology atoms).
	 */
	private Molecule mol = null;

	/**
	 * the original given molecule
	 */
	private Molecule origMol = null;
	
	/**
	 * In case of enumerating the next element non-filtered molecule instance has
	 * to be stored, because <code>hasMoreElements()</code> already fetches
	 * the next accepted molecule.
	 */
	private Molecule nextMol = null;
	
	/**
	 * Constructor for MarkushEnumerator
	 */
	protected MarkushEnumerator() {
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
	 */
	public void setFilter(MolFilter filter) {
		this.filter = filter;
	}
	
	/**
	 * @return the filter
	 */
	public MolFilter getFilter() {
		return filter;
	}
	
	/**
	 * Sets the bit vector of the features to enumerate. The default is 6201.
	 * 
	 * @param features
	 */
	@Override
	protected void setFeatures(int features) {
		this.features = features;
	}
	
	/**
	 * Clones the enumerator instance.
	 * 
	 * @return a clone instance
	 */
	@Override
    public Object clone() {
		MarkushEnumerator copy = (MarkushEnumerator) super.clone();

		copy.factory = factory;
		copy.mol = mol;
		copy.mols = (Stack<Molecule>) mols.clone();
		copy.enumerators = new Stack<MolEnumerator>();
			
		return copy;	
	}
	
	/**
	 * Returns <code>true</code> if the enumerator object generates more
	 * enumerates for this enumerator. If the instance is configured with filter,
	 * then this method can perform very 'hot' task.
	 * 
	 * @see java.util.Iterator#hasNext()
	 */
	@Override
	public boolean hasMoreElements0() {
		if (filter == null) {
			return hasMoreElementsWithoutFilter();
		} else {
			if (nextMol == null) nextMol = nextElementWithoutFilter();
			return nextMol != null;
		}
	}
	
	/**
	 * A simple check whether all enumerators needed to enumerate the given
	 * molecule have been filled. Note, that returning <code>true</code>
	 * doesn't mean that this enumerator has more enumerates: the usage of
	 * the filter can quickly reduce the enumerator to a dead-end one.
	 * 
	 * @return whether we've reached a leaf in the enumerator tree
	 */
	private boolean hasMoreElementsWithoutFilter() {
		return !mols.empty();
	}
	
	/**
	 * Returns the next element in the iteration. If <code>hasMoreElements()</code>
	 * already fetched the next element, that one is returned.
	 * 
	 * @return the next element in the iteration
	 * @see java.util.Iterator#next()
	 */
	@Override
	public Molecule nextElement0() {
		Molecule m = null;
		if (filter == null) {
			m = nextElementWithoutFilter();
		} else {
			if (nextMol == null) {
				m = nextElementWithoutFilter();
			} else {
				m = nextMol;
				nextMol = null;
			}
		}
		return m;
	}
	
	/**
	 * Checks if there are any unenumerated homology atoms.
	 * 
	 * @param molecule the molecule to be checked
	 */
	private void checkRemainingHomologies(Molecule molecule) {
		if (!enumHomology)
			return;
		int n = molecule.getAtomCount();
		for (int i = 0; i < n; i++) {
			MolAtom atom = molecule.getAtom(i);
			if (!SelectionUtil.isSelected(atom)) continue;
			if (atom.isPseudo()) {
				if (HomologyUtil.isHomology(atom.getAliasstr())) {
					Object failureProperty = atom.getProperty("homology_property_enumeration_failure");
					String errorStr;
					if (failureProperty != null && failureProperty instanceof String) {
						errorStr = (String) failureProperty;
					} else {
						errorStr = HomologyConversionUtil.getErrorMessage(molecule, atom);
					}
					throw new IllegalArgumentException("Some homology atoms could not be enumerated. " + errorStr);
				}
			}
		}
	}
	
	/**
	 * Returns the next element from the MolEnumerator which passes the filter 
	 * (if any is set).
	 */
	private static Molecule getNextFilteredMol(MolEnumerator me, MolFilter filter) {
		Molecule m = null;
		while (m == null && me.hasMoreElements()) {
			m = me.nextElement();
			if (filter != null && !filter.accept(m)) {
				m = null;
			}
		}		
		return m;
	}
	
	/**
	 * Gets enumerators while it is possible and the molecule is acceptable (if
	 * filter has been given) or no more enumerator is needed. If a dead-end is
	 * reached during the random fill of the enumerator stack, no more enumerators
	 * are added to the tree, also when it is possible and needed, but it is tried
	 * to fill the tree in a next step (if needed).
	 * 
	 * @param random whether to use the randomness of enumerator generation
	 */
	private void addEnumerators(boolean random) {

		while (hasMoreElementsWithoutFilter()) {
			if (logger.isLoggable(Level.FINER))
				logEnumerators();
			Molecule lastMol = mols.peek();
			MolEnumerator me = factory.getFirstEnumeratorClone(lastMol, rgmol, features, licenseEnvironment);
			if (me == null) {
				return; //no more possible enumerate
			}
			
			int enumLabel = me.getEnumeratorLabel();
			if (random) {
				logger.fine("depth : " + enumerators.size());
				me.setNumberOfRandomEnumeratesToGenerate(calcNumberOfRandomEnumeratesToGenerate());
				/* important if the queue is not empty for this enumerator on this
				 * branch set the enumerator to give the same molecules again:
				 */
				if (me.hasMoreElements() && enumLabel != -1 && rp[enumLabel] != null) {
					me.randomPossibilities = rp[enumLabel];
				}
			}
			
			if (random && enumLabel != -1 && rp[enumLabel] == null) {
				rp[enumLabel] = me.randomPossibilities;
			}
			
			Molecule m = getNextFilteredMol(me, filter);
			
			//null means a dead-end due to the filter on this current molecule.
			if (m != null) {
				enumerators.push(me);
				mols.push(m);
				//pushing number of enumerates to generate
				if (random) {
					enumsToGetFromBranch.add(me.getNumOfEnumsFromBranch() + 1);
				}
			} else {
				//no more possibility:
				if (hasMoreElementsWithoutFilter()) {
					mols.pop();
				}
				step();
			}
		}
		
	}
	
	/**
	 * calculates the number of same enumerate which shoud be genrerated
	 * on the next branch. Some logging in case of after backtrack of
	 * logging level is fine.
	 * @return the number of enumerates to generate
	 */
	private int calcNumberOfRandomEnumeratesToGenerate() {
		int n = 0;
		if (enumerators.size() > 0) {
			n = enumerators.peek().getNumOfEnumsFromBranch() + 1;//enough to have this enumerator on this branch, too.
		} else {
			n = numOfEnums;
		}
		if (afterBacktrack) {
			afterBacktrack = false;
			if (logger.isLoggable(Level.FINE))
				logState(enumerators.peek(), n);
		}
		return n;
	}
	
	/**
	 * Returns the next element without filter set.
	 * 
	 * @return the next element in the iteration
	 */
	protected Molecule nextElementWithoutFilter() {
		if (!hasMoreElementsWithoutFilter())
			return null;
		
		addEnumerators(random);
		
		if (!hasMoreElementsWithoutFilter())
			return null; // after the random fill there is no more enumerate, 
		// also when it is possible to fill the stack in a next step.
		
		Molecule result = mols.pop();
		
		if (origNeeded) {
			result.setPropertyObject("nonEnumeratedMol", mol.clone());
		}
		
		step();
		
		checkRemainingHomologies(result);
		
		if (getEnumCodeNeeded())
			setEnumCode(result, getStructureID(mol));
		result.setValenceCheckEnabled(true);
		result.valenceCheck();
		removeHelperProperties(result);
		if (rgmol != null)
			result = ExpansionUtil.addRgroupDefs(result, rgmol);
		result.setName(null);
		
		//some rsgs are disappeared
		fixBrackets(result);
		
		if (!keepSelectionMarkers) {
			SelectionUtil.select(result);
		}
		return result;
	}
	
	/**
	 * Sets the "Markush code" property of the given <code>Molecule</code>: the
	 * given id followed by the previous Markush code of the molecule in
	 * parentheses.
	 */
	private static void setEnumCode(Molecule result, String strID) {
		String mCode = MPropHandler.convertToString(result.properties(), MarkushEnumeratorFactory.PROP_ENUM_CODE);
		if (strID != null) {
			if (mCode != null) {
				// wrap mCode in parentheses
				strID = strID + "(" + mCode + ")";
			} else {
				strID = strID + "()";
			}
		} else {
			if (mCode != null) {
				strID = mCode;
			} else {
				strID = "";
			} 
		}
		
		result.setProperty(MarkushEnumeratorFactory.PROP_ENUM_CODE, strID);
	}
	
	private static void fixBrackets(Molecule m) {
		// regenerate the brackets of the repeating units
		for (int i = m.getSgroupCount() - 1; i >= 0; i--) {
			Sgroup sg = m.getSgroup(i);
			if (sg.getSgroupType() == SgroupType.SRU) {
				SgroupBracketGenerator.generateBracketCoords(sg, 1);
			}
		}
	}

	/**
	 * finds the next enumerator on the stack which is to be incremented and
	 * pop the enumerators which are no more needed. The next molecule
	 * accepted by the filter is pushed on the molecule stack.
	 */
	private void step() {
		int size = enumerators.size();
		MolEnumerator lastEnum = size == 0 ? null : enumerators.peek();
		Molecule m = null;
		while (size != 0 && (m = getNextFilteredMol(lastEnum, filter)) == null) {
			mols.pop();
			enumerators.pop();
			//poping number of enumerates to generate
			if (random) {
				enumsToGetFromBranch.removeLast();
				afterBacktrack = true;
			}

			lastEnum = --size == 0 ? null : enumerators.peek();

			if (lastEnum != null && random) {
				lastEnum.switchToTheNextBranch();
			}

		}

		if (m != null) {//pushing into the stack
				mols.push(m);
		}
	} /* end step */
	
	/**
	 * @see beldetia.enumeration.MolEnumerator#setMol(beldetia.struc.Molecule)
	 */
	@Override
	public void setMolInternal(Molecule molP) {

		if (MarkushEnumeratorFactory.isEnumeratedFeature(6201, features)) {
			checkLicense();
		}

		//clear everything with the given mol:
		mols.clear();
		enumerators.clear();
		enumsToGetFromBranch.clear();
		afterBacktrack = false;
		
		origMol = molP;

		if (enumHomology && HomologyUtil.containsHomology(molP)) {
			HomologyConversionUtil hcu = new HomologyConversionUtil(molP, true, false);
			molP = hcu.getConvertedMol();
		}
		
		// we need the Rg-bridges expanded in order to build the link-node chain correctly
		if (molP instanceof RgMolecule) {
			/*if the given molecule is cloned for the internal use, then the original Molecule should
			 *be kept at the moment it is called with getOriginalMolecule()
			 */
			if(molP == origMol){
				molP = molP.clone();
			}
			ExpansionUtil.transformRgroupBridges( (RgMolecule) molP );
		}
		
		// check if molP match the filter
		if (filter != null && !filter.accept(molP))
			return;
		
		this.mol = molP;
		
		this.rgmol = mol instanceof RgMolecule ? (RgMolecule) mol : null;
		
		if (getEnumCodeNeeded()) {
			prepareMarkushIndexesForEnumCode();
		}

		Molecule m = rgmol != null ? rgmol.getRoot().clone() : mol;
		mols.push(m);

		int n = 0;
		if (mol instanceof RgMolecule) {
			//the number of labelled rgroupnodes
			n = ((RgMolecule) mol).getRgroupCount(); 
		}
		
		//set the label counter of the link nodes:
		nextLinkNode = n;

		/* random labelling of the linknodes
		 * n comes from the rgroups
		 */
		if (isRandom()) {
			//random labels for the link nodes, too. There should be
			//no atom with this property before we call setmol so
			//only linknodes has this property
			
			//set the property for the link nodes too
			n = labellingLinkNodes(n);
		}
		
		// setting up rp with this size
		
		if (n > 0)
			rp = new double[n][];

	}
	
	@Override
    public void setRandom(boolean random) {
		if (this.isRandom() != random) {
			super.setRandom(random);
			factory.setRandom(random);
			if (origMol != null) {
				setMol(origMol);
			}
		}			
	}
	
	/**
	 * Puts the random label property on the link nodes. The labels start at n,
	 * which comes from the rgroup labels, and are increased by one for each
	 * link node.
	 * @param n Integer the current key value
	 * @return int is the new key value
	 * @note there should be no atom with the same property before setting
	 * up the whole molecule at least the property which is used here.
	 */
	private int labellingLinkNodes(int n) {
		for (int i = mol.getGraphUnion().getAtomCount()-1; i >= 0; i--) {
			if (mol.getAtom(i).isLinkNode()) {
				mol.getAtom(i).putProperty(MarkushEnumeratorFactory.RANDOMLABEL, n++);
			}
		}
		return n;
	}
	
	/**
	 * Sets this MarkushEnumerator's creator factory.
	 * 
	 * @param f the owner factory of the enumerator
	 */
	protected void setFactory(MarkushEnumeratorFactory f) {
		factory = f;
	}
	
	/**
	 * Overrides the MolEnumerator implementation for the dependency.
	 */
	@Override
	public void setEnumCodeNeeded(boolean enumCodeNeeded) {
		super.setEnumCodeNeeded(enumCodeNeeded);
		if (enumCodeNeeded)
			prepareMarkushIndexesForEnumCode();
	}	
	
	/**
	 * Sets the molecule property name whose value is used as the ID of the
	 * results. If the molecule has no such property, the given string itself is
	 * used as ID. If given as null then no ID is set for the results. This
	 * feature is only used, when <code>Markush code</code> is needed for the
	 * results.
	 */
	public void setStructureID(String id) {
		structureID = id;
	}
	
	/**
	 * Returns the structure ID of the given molecule.
	 * 
	 * @see #setStructureID(String)
	 * @return the string of the structure id or null
	 */
	private String getStructureID(Molecule mol) {
		if (!getEnumCodeNeeded())
			return null;
		String idOrTagName = structureID;
		if (idOrTagName == null)
			return null;
		String id = MPropHandler.convertToString(mol.properties(), idOrTagName);
		if (id == null)
			id = idOrTagName; // the given tag name was not interpretable on the given molecule. Display the name itself as ID.
		return id;
	}
	
	/**
	 * Returns if this enumerator is licensed or not, which means if the
	 * Markush Enumeration Plugin license is available.
	 */
	@Override
	public boolean isLicensed() {
		return LicenseHandler.getInstance().isLicensed("Markush Enumeration Plugin", licenseEnvironment);
	}
	
	
	/**
	 * Throws runtime exception if the user is not licensed to use the Markush
	 * enumeration plugin.
	 */
	private void checkLicense() {
		LicenseHandler.getInstance().checkLicense("Markush Enumeration Plugin", licenseEnvironment);
	}
	
	/**
	 * Places the index of each atom in the molecule as <code>EnumIndex</code>
	 * property on the atoms. If mol is RgMolecule, the atoms of its graph union
	 * are marked.
	 * @note should be invoked both when setMol is callled or when the
	 * enumCodeNeeded is changed from false to true.
	 */
	private void prepareMarkushIndexesForEnumCode() {
		if (mol == null) return; //not yet setted
		MoleculeGraph graph;
		if (mol instanceof RgMolecule) {
			graph = mol.getGraphUnion();
		} else {
			graph = mol;
		}
		for (int i = 0; i < graph.getAtomCount(); i++) {
			MolAtom atom = graph.getAtom(i);
			atom.putProperty(MarkushEnumeratorFactory.PROP_ENUM_INDEX, mol.indexOf(atom));
		}
	}
	
	/**
	 * Removes the helper properties from the atoms of the molecule.
	 */
	protected void removeHelperProperties(Molecule m) {
		int acount = m.getAtomCount();
		
		for (int i = 0; i < acount; i++) {
			MolAtom atom = m.getAtom(i);
			atom.removeProperty(MarkushEnumeratorFactory.PROP_ENUM_INDEX);
		}
	}
	
	/**
	 * Indicates that the homology atoms has to be enumerated, in case of
	 * <code>true</code>. If the setting changes, the original molecule is
	 * set again.
	 * 
	 * @param enumerate <code>true</code> if the homology atoms to be enumerated
	 */
	@Override
    public void setEnumerateHomology(boolean enumerate) {
		boolean changed = (enumHomology != enumerate);
		super.setEnumerateHomology(enumerate);
		if (changed && origMol != null)
			setMol(origMol);
	}
	
	/**
	 * Logs the stack of enumerators.
	 */
	private void logEnumerators() {
		StringBuffer sb = new StringBuffer();
		final int size = enumerators.size();
		sb.append("" + size + " enumerators:\n");
		for (int i = 0; i < size; i++) {
			sb.append(enumerators.get(i));
		}
		logger.finer(new String(sb));
	}
	
	private static void logState(MolEnumerator me, int n) {
		logger.fine("After backtrack, generate " + n + " on branch " + me.getBranchIndex());
		me.logState();
		int nEnum = me.getNumberOfEnumeratesGeneratedSoFar();
		int nAll = me.getNumberOfRandomEnumeratesToGenerate();
		int nRem = me.getRemainingEnumeratesOnTheBranches();
		logger.finer("Gen. " + nEnum + " of " + nAll + ", remaining " + nRem);
		assert nAll == nRem + nEnum;
	}

}
