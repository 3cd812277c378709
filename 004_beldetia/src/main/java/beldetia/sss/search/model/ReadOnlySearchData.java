/*
 * Exposes the search-time data of one molecule. Most of it is per-atom values addressed by an atom
 * position; the rest is directed edges addressed by an edge position, plus molecule-wide flags and
 * counts. Because it extends SearchDataAtomMapper, the same object also converts positions between
 * inner and rearranged numbering. WriteOnlySearchData extends this interface with matching
 * setters, so the object filled during initialization is the one read here.
 */
package beldetia.sss.search.model;

import beldetia.marvin.modules.smarts.SimpleNode;
import beldetia.sss.search.AtomRearranger;
import beldetia.sss.search.HydrogenInitMode;
import beldetia.sss.search.InitializationIndicator;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.util.IntArrayIntSet;
import beldetia.struc.AtomProperty;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Map;
import java.util.Set;

public interface ReadOnlySearchData extends SearchDataAtomMapper {

    /**
     * getAtomCount and getInitialAtomCount are separate values, which the writer sets
     * independently through setAtomCount and setInitialAtomCount.
     */
    int getAtomCount();

    int getInitialAtomCount();

    int getAtno(int atomPosition);

    int getMassno(int atomPosition);

    String getQueryString(int atomPosition);

    /**
     * Edge lookups take an edge position, not an atom position, and getEdgeCount gives how many
     * there are. The writer supplies a SearchBondData through setBondData, and that class offers
     * getEdge, getNeighbors and getEdgeCount with the same signatures.
     */
    DirectedEdge getEdge(int edgePosition);

    int[] getNeighbors(int atomPosition);

    int getEdgeCount();

    DirectedEdge[] getOutgoingEdgesOfAtom(int atomPosition);

    DirectedEdge getEdgeTo(int fromAtomPosition, int toAtomPosition);



    String getAliasStr(int atomPosition);

    boolean isPseudo(int atomPosition);

    Set<Map.Entry<String, Object>> getPropertySet(int atomPosition);

    int getImplicitHcount(int atomPosition);

    int getMinRepetitions(int atomPosition);

    int getMaxRepetitions(int atomPosition);

    int getQPropAsInt(int atomPosition, String propName);

    int getValenceMin(int atomPosition);

    int getValenceMax(int atomPosition);

    int getCharge(int atomPosition);

    AtomProperty.Radical getRadical(int atomPosition);

    Set<Integer> getAtomList(int atomPosition);

    /**
     * For a target molecule, TargetQueryPropertiesBuilder.build is one producer of this object,
     * handed to the writer through initQueryProperties.
     */
    QueryProperties getQueryProperties();

    int getMultiCenterCount();

    boolean hasMultiValent();

    boolean getMultiValentV(int atomPosition);

    int getCanMatchToH(int atomPosition);

    int getHeavyConnectionCount(int atomPosition);

    int getHConnectionCount(int atomPosition);

    boolean getSpecialHToHandle(int atomPosition);

    boolean hasSpecialHToHandle();

    int getHCount(int atomPosition);

    int getLpIndexesSize();

    int getLpIndex(int atomPosition);

    int getParity(int atomPosition);

    boolean hasParity();

    int getAtomStereo(int atomPosition);

    boolean hasAtomStereo();

    boolean hasUnsaturatedFlag();

    int getStereoGroupType(int atomPosition);

    int getStereoGroupNumber(int atomPosition);

    boolean hasSpecificAtomStereo();

    int getPrevIndexInStereoGroup(int atomPosition);

    /**
     * Indexed by a lookup position rather than an atom position, unlike the neighbouring per-atom
     * getters.
     */
    int getChiralAtom(int lookupPos);

    int getChiralAtomsLength();

    int getChiralAtomWaitsFor(int atomPosition);

    int[] getChiralAtomWaitsFor();

    int getLPCount(int atomPosition);

    boolean hasLpCount();

    int getExplicitHCount(int atomPosition);

    int[] getComponentLevelGrouping();

    int getComponentLevelGrouping(int atomPosition);

    boolean hasComponentLevelGrouping();

    boolean hasHydrogens();


    boolean hasSubstitutionCountProperty();

    /**
     * SubstitutionCounts has the same three per-atom lookups. There a substitution count that was
     * never set reads -1 and a can-be-H count that was never set reads 0.
     */
    byte getSubstitutionCount(int atomPosition);

    boolean hasAsDrawnProperty(int atomPosition);

    byte getCanBeHCount(int atomPosition);

    boolean hasAromatic();

    int getAromatic(int atomPosition);

    int getGlobalParity(int i);

    boolean hasLp();

    int getExcludedAtomCount();

    int getImplicitHCountPerAtom(int atomPosition);

    int getImplicitHCount();

    int getExplicitHCount();

    boolean hasMultiCenterAtom();

    int getPosVarNum(int atomPosition);

    int getSpecialHToHandleCount();

    int getMaxBonds();

    boolean isComponentNumberNeeded();

    boolean hasLpCalculated();

    boolean hasSubstitutionCountCalculated();

    boolean hasAmbigArom();

    HydrogenInitMode getInitMode();

    boolean isAllHydrogensNeeded();

    boolean hasChiralityAndParityInitialized();

    /**
     * getNeighbor returns an IntArrayIntSet per atom, while getNeighbors returns a plain int
     * array.
     */
    IntArrayIntSet getNeighbor(int atomPosition);

    int[] getWalk(int atomPosition);

    int getNumAtomAttach(int atomPosition);

    int getNumOfPossiblyHLigands(int atomPosition);

    boolean canBeH(int atomPosition);

    boolean canBeNonH(int atomPosition);

    int getRearrangedToInnerMapperSize();

    boolean hasQueryProperty();

    int getLinkNodeOuterAtom(int polyMerIdx, int i);

    Molecule getMolecule();

    SimpleNode[] getSmartsAtomTrees();

    SimpleNode[] getSmartsBondTrees();

    AtomRearranger getAtomRearranger();

    InitializationIndicator getBondInitializationIndicator();

    InitializationIndicator getAtomInitializationIndicator();

    String getKey(MolSearchOptions molSearchOptions, int i, int j);

    MolAtom getAtom(int atomPosition);

}
