package beldetia.sss.search.options;

import beldetia.marvin.calculations.TautomerizationPlugin;
import beldetia.sss.search.tautomer.AlternatingRingSegmentConverter;
import beldetia.sss.search.tautomer.AromaticTautomerExtender;
import beldetia.sss.search.tautomer.TautomerUtil;
import beldetia.struc.Molecule;

import com.beldetia.search.model.ChemicalStructure;
import com.beldetia.search.model.Feature;

/**
 * Tautomer transformation mode.
 *
 * <p>Takes a tautomer structure or a Markush structure containing tautomer data and returns a ready to match
 * structure that can be used in substructure search.
 */
public enum TautomerTransformationMode implements HasOptionString {
    /**
     * The deconstructed tautomeric Markush atoms are converted to generic. Matches any specific tautomer classes.
     */
    GENERIC,
    /**
     * The canonical form of the specific tautomer class selected in the Markush structure.
     * Matches any compounds where canonical form of the Markush contained tautomer class is present.
     */
    NORMAL_CANONICAL;

    public static TautomerTransformationMode getDefault() {
        return GENERIC;
    }

    /**
     * Adjusts the tautomerization plugin to the tautomerization type.
     * @param tautomerizationPlugin tautomerization plugin
     */
    public void adjustTautomerizationPlugin(TautomerizationPlugin tautomerizationPlugin) {
        // This only sets flags to true and never clears any. A plugin reused across modes keeps
        // the flags set by earlier calls.
        switch (this) {
            case GENERIC -> tautomerizationPlugin.setTakeGenericTautomer(true);
            case NORMAL_CANONICAL -> {
                tautomerizationPlugin.setNormalTautomerGenerationMode(true);
                tautomerizationPlugin.setTakeCanonicalForm(true);
            }
            // Unreachable with the two current constants. A constant added without its own case
            // reaches this, here and in every other switch of this enum.
            default -> throw new UnsupportedOperationException("Unsupported tautomerization type: " + this);
        }
    }

    /**
     * Modifies the tautomer molecule into the final stage representation used for Markush substructure search.
     * @param tautomer input/output tautomer molecule
     */
    public void postModification(final Molecule tautomer) {
        // The modes split post-processing. GENERIC changes the molecule here. NORMAL_CANONICAL
        // leaves it unchanged and reports postAromatizationNeeded as true instead.
        switch (this) {
            case GENERIC -> AlternatingRingSegmentConverter.executeConversion(tautomer);
            case NORMAL_CANONICAL -> {}
            default -> throw new UnsupportedOperationException("Unsupported tautomerization type: " + this);
        }
    }

    /**
     * Determines if the tautomerization type is compatible with regionalized matching.
     * @return {@code true} if the type is regionalized compatible, {@code false} otherwise
     */
    public boolean isRegionalizedMatchingCompatible() {
        switch (this) {
            case GENERIC -> {
                return true;
            }
            case NORMAL_CANONICAL -> {
                return false;//never
            }
            default -> throw new UnsupportedOperationException("Unsupported tautomerization type: " + this);
        }
    }

    /**
     * Determines if all possible tautomer states must be enumerated for the Markush input structure.
     * @return {@code true} if all tautomer states has to be explicitly enumerated, {@code false} if not
     */
    public boolean isEnumerationNeeded() {
        // Both modes return false, so no mode currently asks for explicit enumeration of tautomer
        // states.
        switch (this) {
            case GENERIC -> {
                return false;
            }
            case NORMAL_CANONICAL -> {
                return false;
            }
            default -> throw new UnsupportedOperationException("Unsupported tautomerization type: " + this);
        }
    }

    /**
     * Determines if a tautomer contained in a Markush structure needs to be decorated as a Markush tautomer.
     * It is needed in case of generic tautomers.
     * It is not needed in case of normal canonical tautomers.
     * @return {@code true} if tautomer feature is needed
     */
    public boolean isMarkush() {
        // Currently gives the same result as isRegionalizedMatchingCompatible: true only for
        // GENERIC.
        switch (this) {
            case GENERIC -> {
                return true;
            }
            case NORMAL_CANONICAL -> {
                return false;
            }
            default -> throw new UnsupportedOperationException("Unsupported tautomerization type: " + this);
        }
    }

    /**
     * Determines if this tautomerization type can represent and support substructure matching
     * of the given structure.
     * @param chemicalStructure structure object built from input
     * @return {@code true} if the tautomerization type can represent the structure, {@code false} otherwise
     */
    public boolean canRepresent(final ChemicalStructure chemicalStructure) {
        // Only GENERIC depends on the structure. NORMAL_CANONICAL accepts any structure.
        switch (this) {
            case GENERIC -> {
                return chemicalStructure.canRepresent(Feature.GENERIC_TAUTOMER);
            }
            case NORMAL_CANONICAL -> {
                return true;
            }
            default -> throw new UnsupportedOperationException("Unsupported tautomerization type: " + this);
        }
    }

    /**
     * Determines if post-aromatization needs to be applied after tautomer modification.
     * @return {@code true} if the post-aromatization step is needed
     */
    public boolean postAromatizationNeeded() {
        switch (this) {
            case GENERIC -> {
                return false;
            }
            case NORMAL_CANONICAL -> {
                return true;
            }
            default -> throw new UnsupportedOperationException("Unsupported tautomerization type: " + this);
        }
    }

    /**
     * Creates a tautomer molecule based on the tautomer data decorated molecule.
     * @param tautomerDecoratedMol the structure that contains the decoration data
     * @return the novel molecule
     */
    public Molecule createTautomerMoleculeBasedOnDecoration(Molecule tautomerDecoratedMol) {
        switch (this) {
            case GENERIC -> {
                return makeGenerictTautomer(tautomerDecoratedMol);
            }
            case NORMAL_CANONICAL -> {
                return TautomerUtil.recreateNormalCanonicalTautomer(tautomerDecoratedMol);
            }
            default -> throw new UnsupportedOperationException("Unsupported tautomerization type: " + this);
        }
    }

    private Molecule makeGenerictTautomer(Molecule tautomerDecoratedMol) {
        // Each pass below gets both the any-bond molecule and the decorated one, and nothing it
        // returns is used. Its effect must come from changing the molecules passed in, so each
        // later pass starts from what the earlier ones left. Keep the order.
        Molecule tautomer = TautomerUtil.anyBondize(tautomerDecoratedMol);

        new AromaticTautomerExtender(tautomer, tautomerDecoratedMol)
            .fuseIntersectingAromaticRegionsToTautomerRegion();
        new AromaticTautomerExtender(tautomer, tautomerDecoratedMol)
            .fuseDoubleBondsNextToAromaticTautomerRegion();
        new AromaticTautomerExtender(tautomer, tautomerDecoratedMol)
            .fuseIntersectingTautomerRegions();

        return tautomer;
    }

    public String getTautomerizationSgroupName() {
        switch (this) {
            case GENERIC -> {
                return "BEC";
            }
            case NORMAL_CANONICAL -> {
                return "TNC";
            }
            default -> throw new UnsupportedOperationException("Unsupported tautomerization type: " + this);
        }
    }

    @Override
    public String getOptionString() {
        // These strings must stay distinct, because getType returns the first constant whose
        // string equals its argument.
        switch (this) {
            case GENERIC -> {
                return "g";
            }
            case NORMAL_CANONICAL -> {
                return "nc";
            }
            default -> throw new UnsupportedOperationException("Unsupported tautomerization type: " + this);
        }
    }

    /**
     * Matching is exact and case-sensitive, unlike OptionUtil. "nc" gives NORMAL_CANONICAL, but
     * "NC" or null throws UnsupportedOperationException rather than IllegalArgumentException.
     */
    public static TautomerTransformationMode getType(String optionString) {
        for (TautomerTransformationMode tautomerizationStrategyForFullTypeSearch : values()) {
            if (tautomerizationStrategyForFullTypeSearch.getOptionString().equals(optionString)) {
                return tautomerizationStrategyForFullTypeSearch;
            }
        }
        throw new UnsupportedOperationException("Unsupported tautomerization type: " + optionString);
    }
}
