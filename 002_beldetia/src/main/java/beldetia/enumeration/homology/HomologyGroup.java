package beldetia.enumeration.homology;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Enumeration of different kinds of groups that can be identified by means of enumeration homology analysis.
 */
public enum HomologyGroup {
    // Handled groups

    //// Acyclic groups

    /**
     * Any hydrocarbon substituent of a free valence with at least one aicylic branch.
     * Rings are allowed to be attached to quaternary aliphatic carbon.
     */
    ALKYL(Arrays.asList("alkyl", "chk"), Category.HANDLED, Topology.ACYCLIC, Substance.CARBON_ONLY),

    /**
     * Any branched or unbranched non-cyclic, hydrocarbon substituent of a free valence with at least one double bond.
     */
    ALKENYL(Arrays.asList("alkenyl", "che"), Category.HANDLED, Topology.ACYCLIC, Substance.CARBON_ONLY),

    /**
     * Any branched or unbranched non-cyclic hydrocarbon substituent of a free valence with at least one triple bond.
     */
    ALKYNYL(Arrays.asList("alkynyl", "chy"), Category.HANDLED, Topology.ACYCLIC, Substance.CARBON_ONLY),

    /**
     * Any non-cyclic tree of atoms built up with any atoms and any bonds. It is the generalised alkyl/alkenyl/alkynyl group.
     * The tree structure cannot be ended with cyclic branches, however rings can be attached to quaternary aliphatic carbon.
     * This defintion means that a carbon tree cannot contain cyclic branches in any atom except for that atom which is
     * directly attached to the free valence and that atom cannot be a hetero atom. If a carbon tree does not contain cyclic branches
     * at all, better descriptions are prefered such as alkyl/alkenyl/alkynyl/hetero-alkyl/-alkenyl/-alkynyl.
     */
    CARBON_TREE(Arrays.asList("carbontree", "acycliccarbon"), Category.HANDLED, Topology.ACYCLIC, Substance.CARBON_ONLY),

    /**
     * Any acyclic group containing atoms in addition to carbon and hydrogen (ionization state included and mandalatory).
     * Neither metals can be counted as hetero atoms, so they cannot be included.
     * It is describing the original concept of heterosubstituted-alkyl group but it is somewhat wider since it includes alkene
     * and alkyne groups besides alkyl and parafins in general.
     * Its inclusion is mainly needed to describe multiple free valences in an acyclic statement, like
     * –O–CH2–CH2–OH, –O–CH2–CH2–NH2 etc. The alternative is to define multiple free valences, but this is not supported by
     * the definition of "substructure", so this approach is not preferable.
     */
    HETERO_SUBSTITUTED_ALKYL(Arrays.asList("heterosubstitutedalkyl", "hsa"), Category.HANDLED, Topology.ACYCLIC, Substance.MIXED),


    //// Cyclic groups

    /**
     * Any monocyclic, fully conjugated group containing any mixture of atoms.
     */
    ARYL(Arrays.asList("aryl"), Category.HANDLED, Topology.FULL_CYCLIC, Substance.MIXED, RingTopology.ANY_RING),

    /**
     * A monocyclic fully conjugated carbocyclic hydrocarbon.
     */
    CARBO_ARYL(Arrays.asList("carboaryl", "ary"), Category.HANDLED, Topology.FULL_CYCLIC, Substance.CARBON_ONLY, RingTopology.ANY_RING),

    /**
     * Any monocyclic fully saturated carbocyclic hydrocarbon.
     */
    CARBO_ALICYCLYL(Arrays.asList("carboalicyclyl", "cycloalkyl", "cyc"), Category.HANDLED, Topology.FULL_CYCLIC, Substance.CARBON_ONLY, RingTopology.ANY_RING),

    /**
     * Any monocyclic fully saturated group containing any mixture of atoms.
     */
    HETERO_ALICYCLYL(Arrays.asList("heteroalicyclyl", "aliphaticheterocyclyl"), Category.HANDLED, Topology.FULL_CYCLIC, Substance.MIXED, RingTopology.ANY_RING),

    /**
     * Any fused, fully conjugated group containing at least one hetero atom. Monocyclic and metallic groups not included.
     */
    HETERO_ARYL(Arrays.asList("heteroaryl"), Category.HANDLED, Topology.FULL_CYCLIC, Substance.MIXED, RingTopology.ANY_RING),

    /**
     * Any fused, containing any mixture of atoms including at least one hetero atom, and not only cyclic, acyclic and metallic ones.
     */
    FUSED_HETERO_CYCLYL(Arrays.asList("fusedheterocyclyl", "heteropolycyclyl", "fusedhetero", "hef"), Category.HANDLED, Topology.FULL_CYCLIC, Substance.MIXED, RingTopology.FUSED),

    /**
     * Any monocyclic, fully saturated group containing at least one hetero atom. Acyclic and metallic groups not included.
     */
    HETERO_MONO_ALICYCLYL(Arrays.asList("heteromonoalicyclyl", "het"), Category.HANDLED, Topology.FULL_CYCLIC, Substance.MIXED, RingTopology.MONOCYCLIC),

    /**
     * Any group containing a ring.
     */
    CYCLYL(Arrays.asList("cyclyl", "anyring", "anycyclyl"), Category.HANDLED, Topology.FULL_CYCLIC, Substance.MIXED, RingTopology.ANY_RING),

    /**
     * Any ring segment of a cyclic group.
     */
    RING_SEGMENT(Arrays.asList("ringsegment"), Category.HANDLED, Topology.RING_SEGMENT, Substance.MIXED),


    //// Atomic groups

    /**
     * Any atom.
     */
    ANY_ATOM(Arrays.asList("anyatom"), Category.HANDLED, Topology.ATOMIC, Substance.MIXED),

    /**
     * Any metal atom.
     */
    METAL(Arrays.asList("metal", "mx"), Category.HANDLED, Topology.ATOMIC, Substance.METAL_ONLY),

    /**
     * Any alkali metal atom: Li, Na, K, Rb, Cs, and Fr.
     */
    ALKALI_METAL(Arrays.asList("alkalimetal", "amx"), Category.HANDLED, Topology.ATOMIC, Substance.METAL_ONLY),

    /**
     * Any other metal atom including any atom of Periodic Table except for H, He, alkali metals and the group of metals
     * whose atomic number ranges from 57 to 71 lanthanides, and whose atomic number ranges from 89 to 103 the actinides.
     */
    OTHER_METAL(Arrays.asList("othermetal", "a35"), Category.HANDLED, Topology.ATOMIC, Substance.METAL_ONLY),

    /**
     * Any metal atom from groups IIIB, IVB, VB, VIB, VIIB, VIIIB, IB, IIB.
     */
    TRANSITION_METAL(Arrays.asList("transitionmetal", "trm"), Category.HANDLED, Topology.ATOMIC, Substance.METAL_ONLY),

    /**
     * Any atom of the group of metals whose atomic number ranges from 57 to 71.
     */
    LANTHANIDE(Arrays.asList("lanthanide", "lan"), Category.HANDLED, Topology.ATOMIC, Substance.METAL_ONLY),

    /**
     * Any atom of the group of metals whose atomic number ranges from 89 to 103.
     */
    ACTINIDE(Arrays.asList("actinide", "act"), Category.HANDLED, Topology.ATOMIC, Substance.METAL_ONLY),

    /**
     * Any group.
     * Arbitrary group or in other words a group that does not fit in any other group. In some cases could be left empty field and not containing anything between the attachment points.
     */
    UNKNOWN(Arrays.asList("unknown", "unk", "unknowngroup"), Category.HANDLED, Topology.ANY, Substance.MIXED),


    // Convertible groups

    /**
     * Any group.
     * Not necessarily unknown though, it can be any group well known.
     */
    ANY_GROUP(Arrays.asList("any", "xx", "anygroup"), Category.CONVERTIBLE, Topology.ANY, Substance.MIXED),

    /**
     * These constants are convertible rather than handled, so isHandled returns false for each of
     * them.
     */
    CARBO_CYCLYL(Arrays.asList("carbocyclyl"), Category.CONVERTIBLE, Topology.FULL_CYCLIC, Substance.CARBON_ONLY, RingTopology.ANY_RING),
    HALOGEN(Arrays.asList("halogen", "hal"), Category.CONVERTIBLE, Topology.ATOMIC, Substance.MIXED),
    HALO_ALKYL(Arrays.asList("haloalkyl"), Category.CONVERTIBLE, Topology.ACYCLIC, Substance.MIXED),
    HYDROXY_ALKYL(Arrays.asList("hydroxyalkyl"), Category.CONVERTIBLE, Topology.ACYCLIC, Substance.MIXED),
    HETERO_CYCLYL(Arrays.asList("heterocyclyl", "heterocycle"), Category.CONVERTIBLE, Topology.FULL_CYCLIC, Substance.MIXED, RingTopology.ANY_RING),
    HETERO_MONO_CYCLYL(Arrays.asList("heteromonocyclyl", "heteromonocycle"), Category.CONVERTIBLE, Topology.FULL_CYCLIC, Substance.MIXED, RingTopology.MONOCYCLIC),
    FUSED_HETERO_ALICYCLYL(Arrays.asList("fusedheteroalicyclyl", "heteropolyalicyclyl"), Category.CONVERTIBLE, Topology.FULL_CYCLIC, Substance.MIXED, RingTopology.FUSED),
    HETERO_MONO_ARYL(Arrays.asList("heteromonoaryl", "hea"), Category.CONVERTIBLE, Topology.FULL_CYCLIC, Substance.MIXED, RingTopology.MONOCYCLIC),
    FUSED_HETERO_ARYL(Arrays.asList("fusedheteroaryl", "heteropolyaryl"), Category.CONVERTIBLE, Topology.FULL_CYCLIC, Substance.MIXED, RingTopology.FUSED),

    /**
     * The semicolon ends the constant list. Every constant must be declared before this point.
     */
    PROTECTING(Arrays.asList("protecting", "prt"), Category.CONVERTIBLE, Topology.ANY, Substance.MIXED);

    /**
     * Classification of homology groups from different aspects.
     * Note, that the values in groups higher up in the hierarchy are not mutually exclusive.
     */


    /**
     * Level #1 of classification: These are the groups that are handled or converted to be handled.
     */
    private enum Category {
        /**
         * HANDLED groups are used directly. CONVERTIBLE groups are the ones that have to be
         * converted before they can be handled.
         */
        HANDLED, CONVERTIBLE
    }

    /**
     * Level #2 of classification: The topology of the group.
     */
    private enum Topology {
        /**
         * Only FULL_CYCLIC requires an explicit ring topology in the constant declaration.
         */
        ATOMIC, ACYCLIC, FULL_CYCLIC, RING_SEGMENT, ANY,
    }

    /**
     * Level #3 of classification: The substance of the group.
     */
    private enum Substance {
        /**
         * MIXED covers any group that is neither carbon-only nor metal-only, including halogen and
         * heteroatom groups.
         */
        CARBON_ONLY, METAL_ONLY, MIXED
    }

    /**
     * Level #4 (optional) of classification: Ring topology.
     */
    public enum RingTopology { NOT_RING, MONOCYCLIC, FUSED, ANY_RING }

    private final List<String> aliasNames;
    private final Category category;
    private final Topology topology;
    private final Substance substance;
    /**
     * This is NOT_RING unless the constant passes an explicit ring topology.
     */
    private final RingTopology ringTopology;

    /**
     * Constructor for groups that are not full cyclic.
     */
    HomologyGroup(final List<String> alias, final Category category, final Topology topology,
                  final Substance substance) {
        // Only non-full-cyclic groups may use this constructor; the ring topology is derived from
        // the topology.
        this(alias, category, topology, substance, getDefaultRingTopology(topology));
    }

    private static RingTopology getDefaultRingTopology(final Topology topology) {
        if (topology == Topology.FULL_CYCLIC) {
            // This runs while the enum constants are built, so a full cyclic constant declared
            // without a ring topology makes loading the whole enum fail.
            throw new IllegalArgumentException("Ring topology should be specified for full cyclic groups.");
        }
        // Atomic, acyclic, ring segment and unrestricted groups all get NOT_RING.
        return RingTopology.NOT_RING;
    }

    /**
     * Constructor for groups with an explicit ring topology.
     */
    HomologyGroup(final List<String> alias, final Category category, final Topology topology,
                  final Substance substance, final RingTopology ringTopology) {
        // The alias list is wrapped as a read-only view, so callers of getAliasNames cannot change
        // it.
        this.aliasNames = Collections.unmodifiableList(alias);
        this.category = category;
        this.topology = topology;
        this.substance = substance;
        this.ringTopology = ringTopology;
    }

    public RingTopology getRingTopolgy(){
        return ringTopology;
    }

    public static HomologyGroup get(final String alias) {
        final String name = getUniformAlias(alias);
        // A null alias gives null instead of throwing.
        if (name == null) {
            return null;
        }
        for (HomologyGroup group : HomologyGroup.values()) {
            // The first constant in declaration order that lists the alias wins, so an alias must
            // appear on only one constant or later ones become unreachable by it. Stored aliases
            // must already be lowercase with no whitespace, because only the lookup side is
            // normalised.
            if (group.aliasNames.contains(name)) {
                return group;
            }
        }
        // An alias that matches no group also gives null, so callers must check for null in both
        // cases.
        return null;
    }

    static String getUniformAlias(final String alias) {
        if (alias == null) {
            return null;
        }
        // Lowercasing with a fixed locale keeps the result independent of the default locale, so
        // "Carbo Aryl" always becomes "carboaryl".
        return StringUtils.deleteWhitespace(alias.toLowerCase(Locale.ENGLISH));
    }

    public boolean is(final String alias) {
        final String uniformAlias = getUniformAlias(alias);
        // A null alias never matches any group.
        return uniformAlias != null && aliasNames.contains(uniformAlias);
    }

    public List<String> getAliasNames() {
        return aliasNames;
    }

    /**
     * Every constant has exactly one category, so exactly one of isHandled and isConvertible is
     * true.
     */
    public boolean isHandled() {
        return category == Category.HANDLED;
    }

    public boolean isConvertible() {
        return category == Category.CONVERTIBLE;
    }

    public boolean isAtomic() {
        return topology == Topology.ATOMIC;
    }

    public boolean isAcyclic() {
        return topology == Topology.ACYCLIC;
    }

    public boolean isFullCyclic(){
        return topology == Topology.FULL_CYCLIC;
    }

    public boolean isCyclic() {
        // Unlike isFullCyclic, this also counts ring segments. Groups with ANY topology count as
        // neither cyclic nor acyclic.
        return topology == Topology.FULL_CYCLIC || topology == Topology.RING_SEGMENT;
    }

    /**
     * MIXED groups are neither carbonic nor metallic, so both this check and isMetallic return
     * false for them.
     */
    public boolean isCarbonic() {
        return substance == Substance.CARBON_ONLY;
    }

    public boolean isMetallic() {
        return substance == Substance.METAL_ONLY;
    }

    public boolean isAromatic(){
        // Aromaticity is read from the constant's name, so it is true for ARYL, CARBO_ARYL,
        // HETERO_ARYL, HETERO_MONO_ARYL and FUSED_HETERO_ARYL, and false for the ALICYCLYL groups.
        // Renaming a constant changes this result.
        return this.name().contains("ARYL");
    }
}
