package beldetia.sss.search.molstack;

import beldetia.struc.Molecule;

import com.beldetia.search.model.ChemicalStructure;
import com.beldetia.search.model.MoleculeGraphWrapper;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * <p>MolStack is a storage for different layers of the same molecule. Usually the
 * molecules found in each subsequent Layer is an expanded version of the current
 * variant. Between the layers there are index mapping arrays, which describe
 * the connection between the current molecule and the molecule above it. Managing
 * index mapping between distant layers, the MolStack user does not have to deal with
 * intermediate pseudo atoms, and so on.</p>
 *
 * <p>Usage example:
 * MolStack m = new MolStack(targetMolecule);
 * int[] markushMapping = ...; // determines how to map targetMolecule atom indexes
 * Molecule markushEnumeratedMol = ...; // this is the (somewhat) expanded base molecule
 *
 * int [] inverseMapping = ...;
 *
 * m.addLayer(MolStack.LayerName.MARKUSH_ENUMERATED, markushEnumeratedMol, markushMapping, inverseMapping);
 *
 * MolStackMapper downMapper = m.getMapper(LayerName.MARKUSH_ENUMERATED, LayerName.BASEMOLSEARCH_INPUT);
 * int target_3 = downMapper.getIndex(3);
 * </p>
 *
 */
public class MolStack {

    /**
     * Some comparable name for each layer in the MolStack.
     * Beware that ordering of the layers also depends on the position of the enum element!
     *
     */
    public static enum LayerName {
        /**
         * The input molecule of the base molecule search.
         */
        BASEMOLSEARCH_INPUT,
        /**
         * The molecule being received from the MarkushEnumerator.
         */
        MARKUSH_ENUMERATED,
        /**
         * The core input molecule of the base molecule search.
         */
        BASEMOLSEARCH_CORE_INPUT,
        /**
         * The transformed (aromatized / dearomatized) molecule.
         */
        TRANSFORMED,
        /**
         * Tautomer representation of the input molecule.
         */
        TAUTOMER_REPRESENTATION,
        /**
         * The molecule originally targeted by the compiled Searcher - as
         * specified by the API user.
         */
        SEARCHER_ORIG_INPUT,
        /**
         * The molecule targeted by the compiled Searcher.
         */
        SEARCHER_INPUT,
        /**
         * Internal buffer molecule for Markush enumeration.
         */
        MARKUSH_SUPERGRAPH,
        /**
         * Rearranged atoms.
         */
        ATOM_REARRANGED,
        /**
         * Search internal layer: Internal matrices the search algorithm is running on. No input molecule
         * is specified for that.
         */
        SEARCH_INTERNAL;
    }

    public static enum Direction {
        FORWARD, BACKWARD;
    }

    private final List<MoleculeLayer> moleculeLayers = Lists.<MoleculeLayer>newArrayList();

    /**
     * Simple map for retrieving the index of the molecule LayerName.
     * Looking up an unknown LayerName throws an IllegalArgumentException.
     *
     */
    private final Map<LayerName, Integer> layerNameToIndex;

    /**
     * Precomputed mappers between Layer-pairs (both ways). The key is the result of getLayerPairKey( startLevelInd,  endLevelInd ).
     *
     */
    private final Map<Integer, MolStackMapper> mapperCache;

    private Map<HauledLabel, Object> junkMap = Maps.newTreeMap();

    public MolStack(Molecule orig) {
        this(orig, LayerName.BASEMOLSEARCH_INPUT);

    }

    /**
     * Constructor taking a target molecule and a custom layer name to be associated with.
     *
     * @param target
     * @param levelName
     */
    public MolStack(Molecule target, LayerName levelName) {
        this(MoleculeGraphWrapper.wrapMol(target), levelName);
    }

    /**
     * Initializes the layer name map and the mapper cache.
     */
    private MolStack() {
        layerNameToIndex = new TreeMap<LayerName, Integer>() {
            private static final long serialVersionUID = -4372846948691078026L;

            @Override
            public Integer get(Object key) {

                Integer out = super.get(key);

                if (out == null) {
                    throw new IllegalArgumentException("Unknown MolStack MoleculeLayer: " + key);
                }
                return out;
            }
        };
        mapperCache = Maps.newTreeMap();
    }

    /**
     * @param target Layer Molecule
     * @param levelName Layer Name
     */
    public MolStack(ChemicalStructure target, LayerName levelName) {
        this();
        moleculeLayers.add(new MoleculeLayer(this, 0, target, levelName, null));
        layerNameToIndex.put(levelName, moleculeLayers.size() - 1);
    }

    /**
     * Clone method, for truncating originalQueryMolStack at <code>layersAbove</code> (inclusive).
     *
     * @param originalQueryMolStack
     * @param layersAbove
     */
    public MolStack(MolStack originalQueryMolStack, LayerReference layersAbove) {
        this();
        for (MoleculeLayer layer : originalQueryMolStack.moleculeLayers) {
            moleculeLayers.add(layer.copyFor(this));
            if (layer.getLayerName().isPresent()) {
                layerNameToIndex.put(layer.getLayerName().get(), originalQueryMolStack.layerNameToIndex.get(layer.getLayerName().get()));
            }
            if (layer == layersAbove) {
                break;
            }
        }
    }

    /**
     * Adds a new named layer on top of the stack.
     *
     * @param layerName the name of the new layer
     * @param m the molecule of the new layer
     * @param mapping the map of indices from the current top layer to the new layer.
     * @param inverseMap the map of indices from the new layer to the current top layer. Is set to null if not needed.
     */
    public void addLayer(LayerName layerName, Molecule m, int[] mapping, int[] inverseMap) {
        addChemicalStructureLayer(layerName, MoleculeGraphWrapper.wrapMol(m), mapping, inverseMap);
    }

    public void addChemicalStructureLayer(LayerName layerName, ChemicalStructure m, int[] mapping, int[] inverseMap) {

        if (!isValidMapping(mapping) && !isValidMapping(inverseMap)) {
            // Neither mapping is usable, the layers are mapped by identity
            inverseMap = null;
            mapping = null;
        }

        assert moleculeLayers.size() > 0;

        if (layerNameToIndex.containsKey(layerName)) {
            throw new IllegalArgumentException("layer: " + layerName + " is already defined");
        }

        Optional<LayerName> lastLayerName = moleculeLayers.get(moleculeLayers.size() - 1).getLayerName();

        if (lastLayerName.isPresent() && (layerName.ordinal() < lastLayerName.get().ordinal())) {
            throw new IllegalArgumentException("A higher layer than " + layerName + " is already defined: " + lastLayerName.get());
        }

        MoleculeLayer lastMoleculeLayer = moleculeLayers.get(moleculeLayers.size() - 1);

        lastMoleculeLayer.setForwardMap(mapping);

        int newLayerId = moleculeLayers.size();
        moleculeLayers.add(new MoleculeLayer(this, newLayerId, m, layerName, inverseMap));
        layerNameToIndex.put(layerName, newLayerId);
    }

    public LayerReference addChemicalStructureLayer(ChemicalStructure m, int[] mapping, int[] inverseMap) {

        if (!isValidMapping(mapping) && !isValidMapping(inverseMap)) {
            // Neither mapping is usable, the layers are mapped by identity
            inverseMap = null;
            mapping = null;
        }

        assert moleculeLayers.size() > 0;

        MoleculeLayer lastMoleculeLayer = moleculeLayers.get(moleculeLayers.size() - 1);

        lastMoleculeLayer.setForwardMap(mapping);

        int newLayerId = moleculeLayers.size();
        MoleculeLayer newMoleculeLayer = new MoleculeLayer(this, newLayerId, m, null, inverseMap);
        moleculeLayers.add(newMoleculeLayer);
        return newMoleculeLayer;
    }

    public LayerReference addLayer(Molecule m, int[] mapping, int[] inverseMap) {
        return addChemicalStructureLayer(MoleculeGraphWrapper.wrapMol(m), mapping, inverseMap);
    }

    public void addLayer(LayerName layerName, Molecule m) {
        // just a convenience method
        addLayer(layerName, m, null, null);
    }

    /**
     * Checks if a molecule mapping array is valid, i.e. represents a mapping.
     *
     * See description of addLayer()
     *
     * @param mapping the mapping array being inspected
     * @return true if the mapping array is not null and is either empty or contains at least one value different from -1;
     */
    private boolean isValidMapping(int[] mapping) {
        // Mapping may be not specified
        if (mapping == null) {
            return false;
        }

        // An empty mapping is accepted
        if (mapping.length == 0) {
            return true;
        }

        for (int i = 0; i < mapping.length; i++) {
            if (mapping[i] != -1) {
                return true;
            }
        }

        return false;
    }

    /**
     * Just adds the intermediate layer to the stack if it is not there yet.
     * Layer referenced by <code>layerName</code> must not be lower than the current top layer.
     *
     * @param layerName
     */
    public void amendLayer(LayerName layerName) {
        assert moleculeLayers.size() > 0;
        if (layerNameToIndex.containsKey(layerName)) {
            // The layer with the name layerName already exists - nothing is to be done
            return;
        }
        MoleculeLayer lastMoleculeLayer = moleculeLayers.get(moleculeLayers.size() - 1);

        // No mappings: the atom indexes of lastMoleculeLayer are identity mapped to the amended layer.
        addChemicalStructureLayer(layerName, lastMoleculeLayer.getMolecule(), null, null);
    }

    public MolStackMapper getIdentityMapper() {
        return new IdentityMapper();
    }

    /**
     * @param sourceLayer
     * @param targetLayer
     *
     * @return The Mapper between sourceIndex and targetIndex, in the direction implied by sourceLevel and targetLevel.
     */
    public MolStackMapper getMapper(LayerReference sourceLayer, LayerReference targetLayer) {
        return getMapper(sourceLayer.getId(), targetLayer.getId());
    }

    public MolStackMapper getMapper(LayerName sourceLayer, LayerName targetLayer) {
        Integer sourceLayerIndex = layerNameToIndex.get(sourceLayer);
        Integer targetLayerIndex = layerNameToIndex.get(targetLayer);
        return getMapper(sourceLayerIndex, targetLayerIndex);
    }

    Integer getLayerPairKey(Integer sourceLayerIndex, Integer targetLayerIndex) {
        return sourceLayerIndex << 16 | targetLayerIndex;
    }

    /**
     *
     * @param cacheKey result of getLayerPairKey ( sourceLayerIndex,  targetLayerIndex )
     * @param layerIndex
     * @return true if either layer of the key is above layerIndex
     */
    private boolean isCacheElementDeeperThan(Integer cacheKey, int layerIndex) {
        return (cacheKey >> 16) > layerIndex || (cacheKey & 0xFFFF) > layerIndex;
    }

    /**
     * Cached / autobuilding getter for any MolStackMapper.
     *
     * @param sourceLayerIndex
     * @param targetLayerIndex
     * @return the cached or newly built mapper
     */
    private MolStackMapper getMapper(Integer sourceLayerIndex, Integer targetLayerIndex) {
        Integer mapperKey = getLayerPairKey(sourceLayerIndex, targetLayerIndex);
        MolStackMapper molStackMapper = mapperCache.get(mapperKey);

        if (molStackMapper == null) {
            if (sourceLayerIndex < targetLayerIndex) {
                molStackMapper = new PreCalculatingMapper(moleculeLayers.subList(sourceLayerIndex,
                                targetLayerIndex + 1),
                        Direction.FORWARD);
            } else {
                molStackMapper = new PreCalculatingMapper(moleculeLayers.subList(targetLayerIndex,
                                sourceLayerIndex + 1),
                        Direction.BACKWARD);
            }
            mapperCache.put(mapperKey, molStackMapper);
        }
        return molStackMapper;
    }

    public boolean isLayerDefined(LayerName layerName) {
        return layerNameToIndex.keySet().contains(layerName);
    }

    /**
     * Deletes all layers above <code>layerName</code>. Cached mappers connecting
     * any of the deleted layers are dropped, the others are kept.
     *
     * @param layerName
     */
    public void deleteLayersAbove(LayerName layerName) {
        if (!isLayerDefined(layerName)) {
            return;
        }
        Integer startIdx = layerNameToIndex.get(layerName);
        deleteLayersAbove(startIdx);
    }

    /**
     * Deletes <code>layerName</code> and all layers above it.
     * @param layerName
     */
    public void deleteLayers(LayerName layerName) {
        if (!isLayerDefined(layerName)) {
            return;
        }
        Integer startIdx = layerNameToIndex.get(layerName);
        deleteLayersAbove(startIdx - 1);
    }

    /**
     * Deletes the layer given in <code>layerReference</code> and all layers above it,
     * if it belongs to this MolStack.
     * @param layerReference
     */
    public void deleteLayers(LayerReference layerReference) {
        if (layerReference != null && layerReference.belongsTo(this)) {
            deleteLayersAbove(layerReference.getId() - 1);
        } else {
            return;
        }
    }

    private void deleteLayersAbove(int layerIndex) {
        Preconditions.checkArgument(layerIndex >= -1);
        while (moleculeLayers.size() > layerIndex + 1) {
            deleteLastLayer();
        }

        Iterator<Integer> it = mapperCache.keySet().iterator();

        while (it.hasNext()) {
            if (isCacheElementDeeperThan(it.next(), layerIndex)) {
                it.remove();
            }
        }
    }

    private void deleteLastLayer() {
        Preconditions.checkState(moleculeLayers.size() > 0);
        int lastIndex = moleculeLayers.size() - 1;
        MoleculeLayer lastMoleculeLayer = moleculeLayers.get(lastIndex);
        if (lastMoleculeLayer.getLayerName().isPresent()) {
            LayerName layerName = lastMoleculeLayer.getLayerName().get();
            layerNameToIndex.remove(layerName);
        }
        moleculeLayers.remove(lastIndex);
        // the forward map of the layer below pointed to the removed
        // layer, so it is cleared.
        if (lastIndex > 0) {
            moleculeLayers.get(lastIndex - 1).clearForwardMap();
        }
    }

    /**
     * Returns the molecule associated with a certain layer name
     *
     * @param layerName
     * @return the molecule of the layer
     */
    public ChemicalStructure getMol(LayerName layerName) {
        if (layerName == LayerName.SEARCH_INTERNAL) {
            throw new IllegalArgumentException("Input molecule is not specified for the search internal layer.");
        }

        return moleculeLayers.get(layerNameToIndex.get(layerName)).getMolecule();
    }

    /**
     *
     * @return The molecule currently being processed (in the topmost layer of this MolStack).
     */
    public ChemicalStructure peekMol() {
        return moleculeLayers.get(moleculeLayers.size() - 1).getMolecule();
    }

    public LayerReference peekLayer() {
        return moleculeLayers.get(moleculeLayers.size() - 1);
    }

    /**
     * @param layerName
     * @return the molecule size of the layer
     */
    public int getMolSize(LayerName layerName) {
        return moleculeLayers.get(layerNameToIndex.get(layerName)).getMolSize();
    }

    /**
     * Labels for objects attached to the MolStack.
     */
    public enum HauledLabel {
        EXCLUDE_LIST;
    }

    /**
     * Hauls in cargo <code>object</code>, using label <code>id</code>.
     * @param id
     * @param object
     */
    public void addJunk(HauledLabel id, Object object) {
        junkMap.put(id, object);
    }

    /**
     * Retrieves the object from the junk-map based on its label <code>id</code>.
     * @param id
     * @return the stored object, or null
     */
    public Object getJunk(HauledLabel id) {
        return junkMap.get(id);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (MoleculeLayer ml: moleculeLayers) {
            sb.append(ml.getLayerName().isPresent() ? ml.getLayerName().get() : "unnamed").
            append(": ").append(Arrays.toString(ml.getForwardMap())).append("\n");

        }
        return sb.toString();
    }

}
