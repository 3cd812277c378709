/*
 * Adds setters to ReadOnlySearchData, so initialization can fill a search data object and the
 * search can read it back through the same reference. Some setters write one atom, such as setAtno
 * and setMultiValentV. Others replace whole arrays or bit sets, and several take no argument and
 * only raise a flag.
 */
package beldetia.sss.search.model;

import beldetia.common.util.IntVector;
import beldetia.common.util.Pair;
import beldetia.marvin.modules.smarts.SimpleNode;
import beldetia.sss.search.AtomRearranger;
import beldetia.sss.search.ChiralityInitializer;
import beldetia.sss.search.HydrogenInitMode;
import beldetia.sss.search.InitializationIndicator;
import beldetia.sss.util.IntArrayIntSet;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.BitSet;

public interface WriteOnlySearchData extends ReadOnlySearchData {

    void setAtomCount(int size);

    void setInitialAtomCount(int size);

    void setAtno(int i, int an);

    void setMassno(int i, int mn);

    /**
     * Supplies the SearchBondData holding neighbours and directed edges, whose getters match the
     * reader's edge getters in signature.
     */
    void setBondData(SearchBondData searchBondData);

    void setMolAtom(int index, MolAtom ma);

    /**
     * TargetQueryPropertiesBuilder is one such builder; it expects prepareForAtomCount and
     * prepareForEdgeCount before its visit calls, then build.
     */
    void initQueryProperties(QueryPropertiesBuilder qPropBuilder);
    void clearQueryProperties();

    void setMultiCenterCount(int multiCenterCount);

    void setHasMultiValent(boolean hasMultiValent);

    void setMultiValentV(int i, boolean value);

    void setCanMatchToH(int i, int value);

    void setHeavyConnectionCount(int i, int indegree);

    void setHConnectionCount(int i, int indegree);

    void setSpecialHToHandle(BitSet b);

    void setHcount(int[] hcount);

    void setLpIndices(IntVector lp);

    void setHasUnsaturatedFlag(boolean hasUnsaturatedFlag);

    void setLpCount(int[] lpCount);

    void setExplicitHCount(int[] explicitHCount);

    void setComponentLevelGrouping(int[] componentLevelGrouping);

    void setHydrogens(int[] ih);

    /**
     * Takes a SubstitutionCounts, in which substitution counts never set read -1 and can-be-H
     * counts never set read 0.
     */
    void setSubstitutionCounts(SubstitutionCounts substitutionCounts);

    void setAromatic(int[] aromatic);

    void setExludedAtomCount(int excludedAtomCount);

    void setImplicitHCountPerAtom(int[] implicitHCountPerAtom);

    void setImplicitHCount(int implicitHCount);

    void setExplicitHCount(int explicitHCount);

    void setPosVarNum(int[] posVarNum);

    void setMaxBonds(int maxBonds);

    void setComponentNumberNeeded(boolean componentNumberNeeded);

    /**
     * Together with setLpCalculated and setHasAmbigAtom, takes no value; the reader side has
     * hasSubstitutionCountCalculated, hasLpCalculated and hasAmbigArom.
     */
    void setSubstitutionCountCalculated();

    void setLpCalculated();

    void setHasAmbigAtom();

    void setHydrogenMode(Pair<HydrogenInitMode, Boolean> hydrogenMode);

    /**
     * These arrays pair with the full-array getters of SearchDataAtomMapper.
     * TargetQueryPropertiesBuilder treats a mapped value of -1 as an atom with no counterpart.
     */
    void setInnerToRearrangedMap(int[] array);

    void setRearrangedToInnerMap(int[] array);

    void setNeighbors(IntArrayIntSet[] neighbors);

    void setWalks(int[][] atomWalk);

    void setNumAtomAttach(int[] array);

    void setNumOfPossiblyHLigands(int[] array);

    void setCanBeH(BitSet b);

    void setCanBeNonH(BitSet b);

    void setAtomInitResult(AtomInitResult atomInitResult);

    void setMolecule(Molecule rearrangedQueryMolecule);

    void setSmartsAtomTrees(SimpleNode[] smartsAtomTrees);

    void setSmartsBondTrees(SimpleNode[] smartsBondTrees);

    void setChiralityInitResult(ChiralityInitializer.InitResult result);

    void setAtomRearranger(AtomRearranger atomRearranger);

    void setBondInitializationIndicator(InitializationIndicator initializationIndicator);

    void setAtomInitializationIndicator(InitializationIndicator initializationIndicator);
}
