/*
 * Holds per-atom and per-edge data prepared from a search query, which matching code later reads
 * by atom or edge index. setAtomCount must run first: it sizes the atom-type, isotope, MolAtom,
 * list-atom and several per-atom count arrays, and getAtomCount is derived from the atom-type
 * array length. Most other data arrives whole through setters (bond data, chirality result,
 * hydrogen counts, rearrangement maps) and is kept by reference, so getters index those arrays
 * directly and throw NullPointerException if read before their setter ran, unless the getter
 * guards null. hasQueryProperty folds many of these sources into one yes/no test.
 */
package beldetia.sss.search.model;

import beldetia.common.util.IntVector;
import beldetia.common.util.Pair;
import beldetia.marvin.modules.smarts.SimpleNode;
import beldetia.sss.search.AtomRearranger;
import beldetia.sss.search.ChiralityInitializer;
import beldetia.sss.search.HydrogenInitMode;
import beldetia.sss.search.InitializationIndicator;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.util.LazyShortVector;
import beldetia.sss.util.IntArrayIntSet;
import beldetia.struc.AtomProperty;
import beldetia.struc.MolAtom;
import beldetia.struc.MolAtomUtil;
import beldetia.struc.Molecule;
import beldetia.util.EmptyArrays;

import com.google.common.collect.Lists;
import com.google.common.primitives.Ints;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stores preprocessed data that was initialized from the search query. Contains
 * the Molecule object that was build from the search query, the array of smarts
 * nodes and the SearchBondData class.
 */

public class SearchData implements WriteOnlySearchData, ReadOnlySearchData {
	/**
	 * One of the sources hasQueryProperty checks; set only through setHasUnsaturatedFlag.
	 */
	private boolean hasUnsaturatedFlag;
	/**
	 * Starts as SubstitutionCounts.EMPTY rather than null so hasSubstitutionCountProperty, the
	 * substitution getters and toString have an object to call before setSubstitutionCounts runs.
	 */
	private SubstitutionCounts substitutionCounts = SubstitutionCounts.EMPTY;
	private int[] lPCount;
	/**
	 * Null means no grouping; hasComponentLevelGrouping tests exactly this and feeds
	 * hasQueryProperty.
	 */
	private int[] componentLevelGrouping = null;
	/**
	 * These two flags only ever go from false to true, through setLpCalculated and
	 * setSubstitutionCountCalculated; nothing here resets them.
	 */
	private boolean hasLpCalculated = false;
	private boolean hasSubstitutionCountCalculated = false;
	/**
	 * Set to true only by setHasAmbigAtom.
	 */
	private boolean hasAmbigArom = false;

	/**
	 * Null until setAromatic; hasAromatic reports whether it was set.
	 */
	private int[] aromatic;
	/**
	 * Atomic number per search atom, stored as short; its length is the atom count returned by
	 * getAtomCount.
	 */
	private short[] atomTypes;
	
	/**
	 * Kept independently of getAtomCount; nothing here derives one from the other.
	 */
	private int initialAtomCount;

	// each element holds a mass number
	private LazyShortVector isotopes;
	/**
	 * Outgoing edges per atom; getEdgeTo scans one row of it.
	 */
	private DirectedEdge[][] outEdgesByVertex;

	/**
	 * Edges by edge index; its length is getEdgeCount.
	 */
	private DirectedEdge[] edgesByIndex;
	private int[][] neighborsByVertex;

	/**
	 * Slots can stay null; the guarded getters below return fixed defaults for such atoms.
	 */
	private MolAtom[] molAtoms;
	private QueryProperties queryProperties;

	/**
	 * contains the same element count as atomCount; for list atoms (atno 128
	 * or 129) the element is the set of atomic numbers in the list, for other
	 * atoms it is an empty set
	 */
	private List<Set<Integer>> listAtomLists;

	/**
	 * hasMultiCenterAtom is true whenever this is above zero.
	 */
	private int multiCenterCount = 0;
	private boolean[] multiValentV;
	private boolean hasMultiValent;
	private int[] canMatchToHCount;
	private int[] heavyConnectionCount;
	private int[] hConnectionCount;
	/**
	 * Starts as an empty BitSet so hasSpecialHToHandle is false and getSpecialHToHandle returns
	 * false for every index until a set is supplied.
	 */
	private BitSet specialHToHandle = new BitSet();
	/**
	 * getHCount reads indices past this array's end as 0.
	 */
	private int[] hcount;
	/**
	 * May stay null; getLpIndexesSize treats null as size 0, which makes hasLp false.
	 */
	private IntVector lpIndices;

	/**
	 * Assigned only in setChiralityInitResult, together with the other stereo fields below;
	 * hasParity tests it for null.
	 */
	private int[] parity;

	private int[] atomStereo;

	private boolean hasAtomStereo;

	// EnhancedStereo related fields
	private int[] stereoGroupType;

	private int[] stereoGroupNumber;

	private boolean hasSpecificAtomStereo = false;

	private int[] prevIndexInStereoGroup;

	/**
	 * Null reads as length 0 in getChiralAtomsLength.
	 */
	private IntVector chiralAtoms;

	/**
	 * Null reads as an empty array in getChiralAtomWaitsFor().
	 */
	private IntVector chiralAtomWaitsFor;

	private int[] explicitHCount;

	private int[] hydrogens;

	// global parity is not set
	private int[] globalParity = null;

	private int exludedAtomCount;

	private int[] implicitHCountPerAtom;

	private int implicitHCount;

	/**
	 * Total count, kept apart from the per-atom explicitHCount array; the two setExplicitHCount
	 * overloads write different fields.
	 */
	private int explicitHCountSum;

	private int[] posVarNum;

	private int maxBonds;

	/**
	 * Left part is read by getInitMode and right part by isAllHydrogensNeeded; both throw if no
	 * pair was set.
	 */
	private Pair<HydrogenInitMode, Boolean> hydrogenMode;

	private boolean isComponentNumberNeeded;

	/**
	 * Two index maps between inner and rearranged atom order; the getters pass -1 through
	 * unchanged.
	 */
	private int[] innerToRearranged;

	private int[] rearrangedToInner;

	/**
	 * Indexed by target atom, like walks, numOfPossiblyHLigands and numAtomAttach below.
	 */
	private IntArrayIntSet[] neighbors;

	private int[][] walks;

	private int[] numOfPossiblyHLigands;

	private int[] numAtomAttach;

	private BitSet canBeH;
	private BitSet canBeNonH;

	private Molecule molecule;

	/**
	 * Any non-null value makes hasQueryProperty true, as does a non-null smartsBondTrees.
	 */
	private SimpleNode[] smartsAtomTrees;

	private AtomRearranger atomRearranger;

	private SimpleNode[] smartsBondTrees;

	private InitializationIndicator bondInitializationIndicator;

	private InitializationIndicator atomInitializationIndicator;

	/**
	 * Calling this again replaces every array it allocates, discarding earlier per-atom data, but
	 * leaves arrays set through other setters untouched. New int and boolean arrays start at 0 and
	 * false.
	 */
	public void setAtomCount(int atomsInSearch) {
		atomTypes = new short[atomsInSearch];
		isotopes = new LazyShortVector(atomsInSearch);
		molAtoms = new MolAtom[atomsInSearch];

		listAtomLists = Lists.newArrayList();
		for (int i = 0; i < atomsInSearch; i++) {
			// Every non-list atom shares the immutable empty set from Collections.emptySet;
			// setMolAtom swaps in a HashSet only for list atoms, so callers must not add to what
			// getAtomList returns.
			listAtomLists.add(Collections.<Integer> emptySet());
		}

		multiValentV = new boolean[atomsInSearch];
		canMatchToHCount = new int[atomsInSearch];
		heavyConnectionCount = new int[atomsInSearch];
		hConnectionCount = new int[atomsInSearch];
	}

	/**
	 * should be the number of atoms in the search
	 */
	public int getAtomCount() {
		// Throws NullPointerException until setAtomCount has run.
		return atomTypes.length;
	}

	@Override
	public int getInitialAtomCount() {
		return initialAtomCount;
	}
	
	@Override
	public void setInitialAtomCount(int initialAtomCount) {
		this.initialAtomCount = initialAtomCount;
	}

	/**
	 * @param atomicNumber
	 *            must be > -32768 and < 32767
	 */
	public void setAtno(int atomIndex, int atomicNumber) {
		// These checks run only with assertions enabled; the bounds are strict, so Short.MAX_VALUE
		// and Short.MIN_VALUE themselves are rejected.
		assert atomIndex < getAtomCount();
		assert atomicNumber < Short.MAX_VALUE;
		assert atomicNumber > Short.MIN_VALUE;

		// With assertions off, the cast keeps only the low 16 bits: 40000 would be stored as
		// -25536.
		atomTypes[atomIndex] = (short) atomicNumber;
	}

	@Override
	public final DirectedEdge getEdge(int edgeIndex) {
		return edgesByIndex[edgeIndex];
	}

	@Override
	public final int[] getNeighbors(int atomIndex) {
		return neighborsByVertex[atomIndex];
	}

	@Override
	public final int getEdgeCount() {
		return edgesByIndex.length;
	}

	@Override
	public final DirectedEdge[] getOutgoingEdgesOfAtom(int atomIndex) {
		return outEdgesByVertex[atomIndex];
	}

	@Override
	public DirectedEdge getEdgeTo(int fromAtomIndex, int toAtomIndex) {
		// Linear scan over the outgoing edges of the source atom, so cost grows with its degree.
		// Returns the first edge whose target matches, or null when the atoms are not joined in
		// this direction.
		DirectedEdge[] outgoingEdgesOfVertex = outEdgesByVertex[fromAtomIndex];
		for (DirectedEdge directedEdge : outgoingEdgesOfVertex) {
			if (directedEdge.to() == toAtomIndex) {
				return directedEdge;
			}
		}
		return null;
	}

	/**
	 * @param atomIndex
	 *            is the index in the search (not in the molecule, in most cases
	 *            those are different)
	 */
	@Override
	public int getAtno(int atomIndex) {
		assert atomIndex < getAtomCount();

		// The stored short is widened back to int, so negative values set via setAtno come back
		// unchanged.
		return atomTypes[atomIndex];
	}

	/**
	 * 
	 * @param massno
	 *            must be > -32768 and < 32767
	 */
	@Override
	public void setMassno(int atomIndex, int massno) {
		assert atomIndex < getAtomCount();
		assert massno < Short.MAX_VALUE;
		assert massno > Short.MIN_VALUE;

		// Same strict bounds and low-16-bit cast as setAtno.
		isotopes.set(atomIndex, (short) massno);
	}

	/**
	 * atomIndex is the index in the search (not in the molecule, in most cases
	 * those are different)
	 * 
	 */
	public int getMassno(int atomIndex) {
		assert atomIndex < getAtomCount();

		return isotopes.get(atomIndex);
	}

	public void setBondData(SearchBondData bondData) {
		// Takes the three arrays by reference, so later changes to bondData's arrays show through
		// here. All three edge getters depend on this call.
		edgesByIndex = bondData.edgesByIndex;
		outEdgesByVertex = bondData.outEdgesByVertex;
		neighborsByVertex = bondData.neighborsByVertex;
	}

	public void setMolAtom(int innerAtomIndex, MolAtom molAtom) {
		// Stores the atom and, for atomic numbers 128 and 129, replaces that atom's empty set with
		// a HashSet of the numbers from getList. Duplicates collapse: a list of 6, 7, 7 becomes
		// the set {6, 7}. Other atoms keep the set they already had.
		molAtoms[innerAtomIndex] = molAtom;

		if (molAtom.getAtno() == 128
				|| molAtom.getAtno() == 129) {
			int[] atomList = molAtom.getList();
			listAtomLists.set(innerAtomIndex, new HashSet<Integer>(Ints.asList(atomList)));
		}
	}

	public void initQueryProperties(QueryPropertiesBuilder queryPropertiesBuilder) {
		// Drives the builder in a fixed order: size for atoms, visit each non-null MolAtom, size
		// for edges, visit every edge, then build. Needs setAtomCount, setMolAtom and setBondData
		// first; empty atom slots are skipped, edges never are.
		queryPropertiesBuilder.prepareForAtomCount(molAtoms.length);
		for (int i = 0; i < molAtoms.length; i++) {
			if (molAtomExists(i)) {
				queryPropertiesBuilder.visitAtom(i, molAtoms[i]);
			}
		}

		int edgeCount = getEdgeCount();
		queryPropertiesBuilder.prepareForEdgeCount(edgeCount);
		for (int i = 0; i < edgeCount; i++) {
			DirectedEdge edge = edgesByIndex[i];
			// Passes the index the edge itself reports, not its array position i.
			queryPropertiesBuilder.visitEdge(edge.getEdgeIndex(), edge);
		}
		// Replaces any previous result; hasQueryProperty reads it from here on.
		queryProperties = queryPropertiesBuilder.build();
	}

	public void clearQueryProperties() {
		// Afterwards getQueryProperties returns null and hasQueryProperty ignores query properties
		// until initQueryProperties runs again.
		queryProperties = null;
	}

	public String getQueryString(int atomIndex) {
		// Empty atom slots give null here, while the unguarded getters below would throw.
		if (!molAtomExists(atomIndex)) {
			return null;
		}
		return molAtoms[atomIndex].getQueryString();

	}

	public String getAliasStr(int atomIndex) {
		if (!molAtomExists(atomIndex)) {
			return null;
		}
		return molAtoms[atomIndex].getAliasstr();
	}

	public boolean isPseudo(int atomIndex) {
		if (!molAtomExists(atomIndex)) {
			return false;
		}
		return molAtoms[atomIndex].isPseudo();
	}

	/**
	 * May return null for an atom slot that setMolAtom never filled.
	 */
	public MolAtom getAtom(int atomIndex) {
		return molAtoms[atomIndex];
	}

	private boolean molAtomExists(int atomIndex) {
		return molAtoms[atomIndex] != null;
	}

	/**
	 * Unlike the guarded getters, this and the next five methods read the MolAtom directly, so the
	 * index must have a MolAtom set.
	 */
	@Override
	public Set<Map.Entry<String, Object>> getPropertySet(int atomIndex) {
		return molAtoms[atomIndex].propertySet();
	}

	public int getImplicitHcount(int atomIndex) {
		return molAtoms[atomIndex].getImplicitHcount();
	}

	public int getMinRepetitions(int atomIndex) {
		return molAtoms[atomIndex].getMinRepetitions();
	}

	public int getMaxRepetitions(int atomIndex) {
		return molAtoms[atomIndex].getMaxRepetitions();
	}

	public int getQPropAsInt(int atomIndex, String propertyName) {
		return molAtoms[atomIndex].getQPropAsInt(propertyName);
	}

	public int getValenceMin(int atomIndex) {
		// An empty atom slot reports 1 for both minimum and maximum valence.
		if (!molAtomExists(atomIndex)) {
			return 1;
		}
		return MolAtomUtil.getValenceMin(molAtoms[atomIndex]);
	}

	public int getValenceMax(int atomIndex) {
		if (!molAtomExists(atomIndex)) {
			return 1;
		}
		return MolAtomUtil.getValenceMax(molAtoms[atomIndex]);
	}

	public int getCharge(int atomIndex) {
		// An empty slot reports charge 0, and getRadical reports NO_RADICAL.
		if (!molAtomExists(atomIndex)) {
			return 0;
		}
		return molAtoms[atomIndex].getCharge();
	}

	public AtomProperty.Radical getRadical(int atomIndex) {
		if (!molAtomExists(atomIndex)) {
			return AtomProperty.Radical.NO_RADICAL;
		}
		return molAtoms[atomIndex].getRadicalValue();
	}

	public Set<Integer> getAtomList(int atomIndex) {
		// Returns the stored set itself: an immutable empty set for non-list atoms, the HashSet
		// from setMolAtom for list atoms.
		return listAtomLists.get(atomIndex);
	}

	public QueryProperties getQueryProperties() {
		return queryProperties;
	}

	public int getMultiCenterCount() {
		return this.multiCenterCount;
	}

	@Override
	public boolean hasMultiCenterAtom() {
		return multiCenterCount > 0;
	}

	public void setMultiCenterCount(int multiCenterCount) {
		this.multiCenterCount = multiCenterCount;
	}

	public boolean getMultiValentV(int atomIndex) {
		return multiValentV[atomIndex];
	}

	public void setMultiValentV(int atomIndex, boolean multiValentValue) {
		multiValentV[atomIndex] = multiValentValue;
	}

	public boolean hasMultiValent() {
		return hasMultiValent;
	}

	public void setHasMultiValent(boolean hasMultiValent) {
		this.hasMultiValent = hasMultiValent;
	}

	public void setCanMatchToH(int atomIndex, int value) {
		canMatchToHCount[atomIndex] = value;
	}

	public int getCanMatchToH(int atomIndex) {
		return canMatchToHCount[atomIndex];
	}

	public void setHeavyConnectionCount(int atomIndex, int value) {
		heavyConnectionCount[atomIndex] = value;
	}

	public int getHeavyConnectionCount(int atomIndex) {
		return heavyConnectionCount[atomIndex];
	}

	public void setHConnectionCount(int atomIndex, int value) {
		hConnectionCount[atomIndex] = value;
	}

	public int getHConnectionCount(int atomIndex) {
		return hConnectionCount[atomIndex];
	}

	public void setSpecialHToHandle(BitSet speacialHToHandle) {
		// Replaces the whole set by reference; hasSpecialHToHandle and getSpecialHToHandleCount
		// then reflect the caller's BitSet.
		this.specialHToHandle = speacialHToHandle;
	}

	public boolean getSpecialHToHandle(int atomIndex) {
		return specialHToHandle.get(atomIndex);
	}

	@Override
	public boolean hasSpecialHToHandle() {
		// True as soon as any bit is set.
		return !specialHToHandle.isEmpty();
	}

	public void setHcount(int[] hcount) {
		this.hcount = hcount;
	}

	public int getHCount(int atomIndex) {
		// Indices beyond the array read as 0: with an array of length 3, index 5 gives 0. Still
		// throws if setHcount was never called.
		return atomIndex < hcount.length ? hcount[atomIndex] : 0;
	}

	public void setLpIndices(IntVector lpIndices) {
		this.lpIndices = lpIndices;
	}

	@Deprecated
	public int getLpIndexesSize() {
		// Null reads as size 0; hasLp depends on this.
		return lpIndices != null ? lpIndices.size() : 0;
	}

	public int getLpIndex(int atomIndex) {
		return lpIndices.get(atomIndex);
	}

	public int getParity(int atomIndex) {
		return parity[atomIndex];
	}

	public boolean hasParity() {
		// Only setChiralityInitResult assigns parity, so this is false before that call or when
		// the result carried no parity array.
		return parity != null;
	}

	public int getAtomStereo(int atomIndex) {
		return atomStereo[atomIndex];
	}

	public boolean hasAtomStereo() {
		return hasAtomStereo;
	}

	@Override
	public boolean hasUnsaturatedFlag() {
		return hasUnsaturatedFlag;
	}

	public void setHasUnsaturatedFlag(boolean hasUnsaturatedFlag) {
		this.hasUnsaturatedFlag = hasUnsaturatedFlag;
	}

	public int getStereoGroupType(int atomIndex) {
		return stereoGroupType[atomIndex];
	}

	public int getStereoGroupNumber(int atomIndex) {
		return stereoGroupNumber[atomIndex];
	}

	public boolean hasSpecificAtomStereo() {
		return hasSpecificAtomStereo;
	}

	public int getPrevIndexInStereoGroup(int atomIndex) {
		return prevIndexInStereoGroup[atomIndex];
	}

	public int getChiralAtom(int index) {
		return chiralAtoms.get(index);
	}

	public int getChiralAtomsLength() {
		// Null reads as 0, so loops bounded by this run zero times before the chirality result is
		// set.
		return chiralAtoms != null ? chiralAtoms.size() : 0;
	}

	public int getChiralAtomWaitsFor(int index) {
		return chiralAtomWaitsFor.get(index);
	}

	public int[] getChiralAtomWaitsFor() {
		// Returns EmptyArrays.INT when no vector was set, so callers never see null here.
		return chiralAtomWaitsFor != null ? chiralAtomWaitsFor.toArray() : EmptyArrays.INT;
	}

	public int getLPCount(int atomIndex) {
		return lPCount[atomIndex];
	}

	public boolean hasLpCount() {
		return lPCount != null;
	}

	public void setLpCount(int[] lPCount) {
		this.lPCount = lPCount;
	}

	@Override
	public int getExplicitHCount(int atomIndex) {
		return explicitHCount[atomIndex];
	}

	@Override
	public void setExplicitHCount(int[] explicitHCount) {
		// Per-atom counts; the int overload further down stores the sum instead.
		this.explicitHCount = explicitHCount;
	}

	public int getComponentLevelGrouping(int atomIndex) {
		return componentLevelGrouping[atomIndex];
	}

	public void setComponentLevelGrouping(int[] componentLevelGrouping) {
		this.componentLevelGrouping = componentLevelGrouping;
	}

	public boolean hasComponentLevelGrouping() {
		return componentLevelGrouping != null;
	}

	public int[] getComponentLevelGrouping() {
		// Returns a copy, so changes by the caller do not reach the stored grouping; null when no
		// grouping was set.
		return componentLevelGrouping != null ? 
				Arrays.copyOf(componentLevelGrouping, componentLevelGrouping.length) : null;
	}

	@Override
	public boolean hasHydrogens() {
		return hydrogens != null;
	}

	@Override
	public void setHydrogens(int[] hydrogens) {
		this.hydrogens = hydrogens;
	}

	public void setSubstitutionCounts(SubstitutionCounts substitutionCounts) {
		this.substitutionCounts = substitutionCounts;
	}

	@Override
	public boolean hasSubstitutionCountProperty() {
		// Treats -1 as no count for an atom. Returns true at the first atom with an as-drawn flag
		// or any other count: counts -1, -1, 2 give true at index 2. An empty SubstitutionCounts
		// gives false.
		for (int i = 0; i < substitutionCounts.size(); i++) {
			if (substitutionCounts.hasAsDrawnProperty(i) || substitutionCounts.getSubstitutionCount(i) != -1) {
				return true;
			}
		}
		return false;
	}

	@Override
	public byte getSubstitutionCount(int atomIndex) {
		return substitutionCounts.getSubstitutionCount(atomIndex);
	}

	@Override
	public boolean hasAsDrawnProperty(int atomIndex) {
		return substitutionCounts.hasAsDrawnProperty(atomIndex);
	}

	public byte getCanBeHCount(int atomIndex) {
		return substitutionCounts.getCanBeHCount(atomIndex);
	}

	public boolean hasAromatic() {
		return this.aromatic != null;
	}

	public void setAromatic(int[] aromatic) {
		this.aromatic = aromatic;
	}

	public int getAromatic(int atomIndex) {
		return aromatic[atomIndex];
	}

	public int getGlobalParity(int atomIndex) {
		return globalParity[atomIndex];
	}

	@Override
	public boolean hasLp() {
		// True only when lpIndices is non-null and holds at least one entry.
		return getLpIndexesSize() > 0;
	}

	@Override
	public void setExludedAtomCount(int excludedAtomCount) {
		this.exludedAtomCount = excludedAtomCount;
	}

	@Override
	public int getExcludedAtomCount() {
		return exludedAtomCount;
	}

	@Override
	public int getImplicitHCountPerAtom(int atomInd) {
		return implicitHCountPerAtom[atomInd];
	}

	public void setImplicitHCountPerAtom(int[] implicitHCountPerAtom) {
		this.implicitHCountPerAtom = implicitHCountPerAtom;
	}

	@Override
	public int getImplicitHCount() {
		return implicitHCount;
	}

	@Override
	public void setImplicitHCount(int implicitHCount) {
		this.implicitHCount = implicitHCount;
	}

	@Override
	public int getExplicitHCount() {
		return explicitHCountSum;
	}

	@Override
	public void setExplicitHCount(int expl) {
		// Writes the total, not the per-atom array set by the other overload.
		explicitHCountSum = expl;
	}

	@Override
	public int getPosVarNum(int atomIndex) {
		return posVarNum[atomIndex];
	}

	@Override
	public void setPosVarNum(int[] posVarNum) {
		this.posVarNum = posVarNum;
	}

	@Override
	public String toString() {
		// Unset arrays print as "null", since Arrays.toString and StringBuilder.append both accept
		// null. substitutionCounts is called directly, so it must not have been set to null.
		StringBuilder builder = new StringBuilder();
		builder.append("atomtypes: ").append(Arrays.toString(atomTypes)).append("\n");
		builder.append("isotopes: ").append(isotopes).append("\n");
		builder.append("multicenter count: ").append(multiCenterCount).append("\n");
		builder.append("has multivalent: ").append(hasMultiValent).append("\n");
		builder.append("multivalent values: ").append(Arrays.toString(multiValentV)).append("\n");
		builder.append("can match to H count: ").append(Arrays.toString(canMatchToHCount)).append("\n");
		builder.append("heavy connection count: ").append(Arrays.toString(heavyConnectionCount)).append("\n");
		builder.append("H connection count: ").append(Arrays.toString(hConnectionCount)).append("\n");
		builder.append("special H to handle: ").append(specialHToHandle).append("\n");
		builder.append("H count: " + Arrays.toString(hcount)).append("\n");
		builder.append("LP indices: ").append(lpIndices).append("\n");
		builder.append("parity: ").append(Arrays.toString(parity)).append("\n");
		builder.append("has atom stereo: ").append(hasAtomStereo).append("\n");
		builder.append("atom stereo: ").append(Arrays.toString(atomStereo)).append("\n");
		builder.append("has unsaturated flag: ").append(hasUnsaturatedFlag).append("\n");
		builder.append("stereo group type: ").append(Arrays.toString(stereoGroupType)).append("\n");
		builder.append("stereo group number: ").append(Arrays.toString(stereoGroupNumber)).append("\n");
		builder.append("has specific atom stereo: ").append(hasSpecificAtomStereo).append("\n");
		builder.append("previous index in stereo group: ").append(Arrays.toString(prevIndexInStereoGroup)).append("\n");
		builder.append("chiral atoms: ").append(chiralAtoms).append("\n");
		builder.append("chiral atom waits for: ").append(chiralAtomWaitsFor).append("\n");
		builder.append("LP count: ").append(Arrays.toString(lPCount)).append("\n");
		builder.append("explicit H count: ").append(Arrays.toString(explicitHCount)).append("\n");
		builder.append("component level grouping: ").append(Arrays.toString(componentLevelGrouping)).append("\n");
		builder.append("hydrogens: ").append(Arrays.toString(hydrogens)).append("\n");
		builder.append("substitution count: ").append(substitutionCounts.toString()).append("\n");
		builder.append("aromatic: ").append(Arrays.toString(aromatic)).append("\n");
		builder.append("global parity: ").append(Arrays.toString(globalParity)).append("\n");
		builder.append("excluded atom count: ").append(exludedAtomCount).append("\n");
		builder.append("implicit H count per atom: ").append(Arrays.toString(implicitHCountPerAtom)).append("\n");
		builder.append("implicit H count: ").append(implicitHCount).append("\n");
		builder.append("explicit H count sum: ").append(explicitHCountSum).append("\n");
		builder.append("pos var num: ").append(posVarNum).append("\n");
		builder.append("hydrogen mode: ").append(hydrogenMode).append("\n");
		
		return builder.toString();
	}

	public int getSpecialHToHandleCount() {
		// Number of set bits in the current special-H set.
		return this.specialHToHandle.cardinality();
	}
	
	public int getMaxBonds() {
		return maxBonds;
	}
	
	public void setMaxBonds(int maxbonds) {
		this.maxBonds = maxbonds;
	}
	
	public void setHydrogenMode(Pair<HydrogenInitMode, Boolean> hydrogenMode) {
		this.hydrogenMode = hydrogenMode;
	}
	
	public void setComponentNumberNeeded(boolean isComponentNumberNeeded) {
		this.isComponentNumberNeeded = isComponentNumberNeeded;
	}
	
	public boolean isComponentNumberNeeded() {
		return isComponentNumberNeeded;
	}

	/**
	 *
	 * @return true if lp degree is calculated
	 * @see #setLpCalculated()
	 */
	public boolean hasLpCalculated() {
		return hasLpCalculated;
	}
	
	/**
	 * 
	 * @return true if substitution count is calculated
	 * @see #setSubstitutionCountCalculated()
	 */    
	public boolean hasSubstitutionCountCalculated() {
		return hasSubstitutionCountCalculated;
	}

	/**
	 * Sets the {@link #hasSubstitutionCountCalculated} flag to true.
	 * @see #hasSubstitutionCountCalculated()
	 */
	public void setSubstitutionCountCalculated() {
		// One-way: nothing here clears the flag again.
		this.hasSubstitutionCountCalculated = true;
	}
	
	/**
	 *
	 * Sets the {@link #hasLpCalculated} flag to true.
	 * @see #hasLpCalculated()
	 */
	public void setLpCalculated() {
		this.hasLpCalculated = true;
	}
	
	/**
	 * Returns the {@link #hasAmbigArom} flag.
	 * @see #hasAmbigArom
	 */    
	public boolean hasAmbigArom() {
		return hasAmbigArom;
	}

	/**
	 * Sets the {@link #hasAmbigArom} flag to true.
	 * @see #hasAmbigArom
	 */    
	public void setHasAmbigAtom() {
		// Sets hasAmbigArom, the field read by hasAmbigArom().
		hasAmbigArom = true;
	}

	public HydrogenInitMode getInitMode() {
		// Throws NullPointerException if setHydrogenMode was never called; the same holds for
		// isAllHydrogensNeeded.
		return hydrogenMode.left();
	}
	
	public boolean isAllHydrogensNeeded() {
		return hydrogenMode.right();
	}
	
	public boolean hasChiralityAndParityInitialized() {
		// Becomes true once setChiralityInitResult has stored a non-null global parity array.
		return globalParity != null; 
	}
	
	public void setInnerToRearrangedMap(int[] innerToRearranged) {
		this.innerToRearranged = innerToRearranged;
	}
	
	public void setRearrangedToInnerMap(int[] rearrangedToInner) {
		this.rearrangedToInner = rearrangedToInner;
	}
	
	public int getInnerToRearrangedMap(int index) {
		// -1 maps to -1 without touching the array, in both directions; other indices must lie
		// within the array. With innerToRearranged = {2, 0, 1}, index 0 gives 2 and -1 gives -1.
		return index == -1 ? -1 : innerToRearranged[index];
	}
	
	public int getRearrangedToInnerMap(int index) {
		return index == -1 ? -1 : rearrangedToInner[index];
	}
	
	public int getInnerToRearrangedMapperSize() {
		return innerToRearranged.length;
	}
	
	public int[] getFullInnerToRearrangedMapper() {
		// Returns the stored array itself, so writes by the caller change the map used by
		// getInnerToRearrangedMap; the same holds for getFullRearrangedToInnerMap.
		return innerToRearranged;
	}
	
	public int[] getFullRearrangedToInnerMap() {
		return rearrangedToInner;
	}
	
	public IntArrayIntSet getNeighbor(int targetAtomIndex) {
		return neighbors[targetAtomIndex];
	}
	
	public int[] getWalk(int targetAtom) {
		return walks[targetAtom];
	}
	
	public void setNeighbors(IntArrayIntSet[] neighbors) {
		this.neighbors = neighbors;
	}
	
	public void setWalks(int[][] walks) {
		this.walks = walks;
	}
	
	public int getNumAtomAttach(int targetAtom) {
		return numAtomAttach[targetAtom];
	}
	
	public void setNumAtomAttach(int[] numAtomAttach) {
		this.numAtomAttach = numAtomAttach;
	}
	
	public int getNumOfPossiblyHLigands(int targetAtom) {
		return numOfPossiblyHLigands[targetAtom];
	}
	
	public void setNumOfPossiblyHLigands(int[] numOfPossiblyHLigands) {
		this.numOfPossiblyHLigands = numOfPossiblyHLigands;
	}
	
	public boolean canBeH(int atomIndex) {
		// BitSet.get returns false for indices past the highest set bit, so unlisted atoms read as
		// false. Both this and canBeNonH throw if their BitSet was never set.
		return canBeH.get(atomIndex);
	}
	
	public boolean canBeNonH(int atomIndex) {
		return canBeNonH.get(atomIndex);
	}
	
	public void setCanBeH(BitSet canBeH) {
		this.canBeH = canBeH;
	}
	
	public void setCanBeNonH(BitSet canBeNonH) {
		this.canBeNonH = canBeNonH;
	}
	
	public int getRearrangedToInnerMapperSize() {
		return rearrangedToInner.length;
	}
	
	@Override
	public boolean hasQueryProperty() {
		// Returns at the first source found; the cheap null and flag tests come before the
		// per-atom loop in hasSubstitutionCountProperty.
		if (queryProperties != null && queryProperties.isPresent()) {
			return true;
		}
		if (smartsBondTrees != null) {
			return true;
		}
		if (smartsAtomTrees != null) {
			return true;
		}
		if (hasComponentLevelGrouping()) {
			return true;
		}
		if (hasUnsaturatedFlag()) {
			return true;
		}
		if (hasLp()) {
			return true;
		}
		if (hasSubstitutionCountProperty()) {
			return true;
		}
		return false;
	}
	
	@Deprecated
	public void setAtomInitResult(AtomInitResult atomInitResult) {
		// Same effect as calling setSmartsAtomTrees and setAtomRearranger with the two parts of
		// the result.
		this.smartsAtomTrees = atomInitResult.getSmartsAtomTrees();
		this.atomRearranger = atomInitResult.getAtomRearranger();
	}
	
	public int getLinkNodeOuterAtom(int atomIndex, int idx) {
		return molAtoms[atomIndex].getLinkNodeOuterAtom(idx);
	}
	
	public void setMolecule(Molecule molecule) {
		this.molecule = molecule;
	}
	
	public Molecule getMolecule() {
		return molecule;
	}
	
	public void setSmartsAtomTrees(SimpleNode[] smartsAtomTrees) {
		this.smartsAtomTrees = smartsAtomTrees;
	}
	
	public SimpleNode[] getSmartsAtomTrees() {
		return smartsAtomTrees;
	}
	
	public SimpleNode[] getSmartsBondTrees() {
		return smartsBondTrees;
	}
	
	public void setSmartsBondTrees(SimpleNode[] smartsBondTrees) {
		this.smartsBondTrees = smartsBondTrees;
	}
	
	public void setChiralityInitResult(ChiralityInitializer.InitResult initResult) {
		// Overwrites all stereo fields at once from one result, so parity, stereo groups, chiral
		// atoms and global parity always come from the same initializer run.
		this.parity = initResult.getParity();
		this.prevIndexInStereoGroup = initResult.getPrevIndexInStereoGroup();
		this.chiralAtoms = initResult.getChiralAtoms();
		this.chiralAtomWaitsFor = initResult.getChiralAtomWaitsFor();
		this.globalParity = initResult.getGlobalParity();
		this.atomStereo = initResult.getAtomStereo();
		this.hasAtomStereo = initResult.hasAtomStereo();
		this.stereoGroupType = initResult.getStereoGroupType();
		this.stereoGroupNumber = initResult.getStereoGroupNumber();
		this.hasSpecificAtomStereo = initResult.hasSpecificAtomStereo();
	}
	
	public AtomRearranger getAtomRearranger() {
		return atomRearranger;
	}
	
	public void setAtomRearranger(AtomRearranger atomRearranger) {
		this.atomRearranger = atomRearranger;
	}

	@Override
	public InitializationIndicator getBondInitializationIndicator() {
		return bondInitializationIndicator;
	}

	@Override
	public InitializationIndicator getAtomInitializationIndicator() {
		return atomInitializationIndicator;
	}

	@Override
	public void setBondInitializationIndicator(
			InitializationIndicator bondInitializationIndicator) {
		this.bondInitializationIndicator = bondInitializationIndicator;
	}

	@Override
	public void setAtomInitializationIndicator(
			InitializationIndicator atomInitializationIndicator) {
		this.atomInitializationIndicator = atomInitializationIndicator;
	}
	
	@Override
	public String getKey(MolSearchOptions searchOptionsAlgOnly, int atomIndex, int esgt) {
		// key is used (es. equality check) between atom stereo center of target and query
		if (esgt == 3) {
			// Group number is read from the Molecule set by setMolecule, not from the
			// stereoGroupNumber array. With a group number of 2, esgt 3 gives "&2" and esgt 2
			// gives "|2".
			return "&" + getMolecule().getAtom(atomIndex).getStereoGroupNumber();
		}
		else if (esgt == 2) {
			return "|" + getMolecule().getAtom(atomIndex).getStereoGroupNumber();
		}
		else if (hasAtomStereo() && getAtomStereo(atomIndex) != 0 && 
				getAtomStereo(atomIndex) != 64 && esgt != 1 && (esgt != 0 || 
						(!searchOptionsAlgOnly.isQueryAbsoluteStereo() && !getMolecule().isAbsStereo()))) {
			// Reached only when atom stereo data exists, the atom's value is neither 0 nor 64, and
			// esgt is not 1. For esgt 0, neither the query options nor the molecule may be
			// absolute stereo: an atom value of 16 with both flags false gives "rel", but if the
			// molecule is absolute stereo it gives "".
			return "rel";
		}
		else {
			return "";
		}
	}
}
