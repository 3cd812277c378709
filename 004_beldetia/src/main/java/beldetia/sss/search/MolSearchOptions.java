package beldetia.sss.search;

import beldetia.common.util.IntVector;
import beldetia.sss.search.options.TautomerTransformationMode;
import beldetia.sss.search.options.annotations.Option;
import beldetia.sss.search.options.annotations.Options;
import beldetia.sss.search.options.converter.HitIndexTypeOptionConverter;
import beldetia.sss.search.options.converter.MarkushHitSupergraphOptionConverter;
import beldetia.sss.search.options.implication.SetDistinctFirstAtomMatchingImplication;

import com.beldetia.common.annotations.PublicAPI;

import java.util.ArrayList;

/**
 * Search options of the molecule search: the options of {@link SearchOptions} and those
 * of the molecule searchers (absolute stereo flags, Markush search, first atom matching, hit indexes).
 */
@PublicAPI
public class MolSearchOptions extends SearchOptions {
    private static final long serialVersionUID = 3157224489110260137L;

    @Option(name = "queryAbsoluteStereo")
    private boolean queryAbsoluteStereo = false;
    @Option(name = "targetAbsoluteStereo")
    private boolean targetAbsoluteStereo = false;
    @Option(name = "markushEnabled")
    private boolean markushEnabled = true;
    @Option(name = "distinctFirstAtomMatching", implication = SetDistinctFirstAtomMatchingImplication.class)
    private boolean distinctFirstAtomMatching = false;
    /** Hit indexes of Markush targets: 0 ("m") original Markush indexes, 1 ("i") supergraph indexes. */
    @Options({
            @Option(name = "hitIndexType", converter = HitIndexTypeOptionConverter.class),
            @Option(name = "markushHitSupergraph", converter = MarkushHitSupergraphOptionConverter.class, deprecated = true)
    })
    private int hitIndexType = 0;
    private final TautomerTransformationMode tautomerEqualityMode = TautomerTransformationMode.GENERIC;

    /** Target atoms (inner indexes) whose chirality is not checked; set by the R-group search. */
    public IntVector ignoreChiralityForAtoms = null;

    public MolSearchOptions(int searchType) {
        super(searchType);
    }

    public final boolean isQueryAbsoluteStereo() {
        return queryAbsoluteStereo;
    }

    public void setQueryAbsoluteStereo(boolean value) {
        if (queryAbsoluteStereo != value) {
            queryAbsoluteStereo = value;
            setDirty(true);
        }
    }

    public final boolean isTargetAbsoluteStereo() {
        return targetAbsoluteStereo;
    }

    public void setTargetAbsoluteStereo(boolean value) {
        if (targetAbsoluteStereo != value) {
            targetAbsoluteStereo = value;
            setDirty(true);
        }
    }

    public final boolean isMarkushEnabled() {
        return markushEnabled;
    }

    public void setMarkushEnabled(boolean value) {
        if (markushEnabled != value) {
            markushEnabled = value;
            setDirty(true);
        }
    }

    public final boolean isDistinctFirstAtomMatching() {
        return distinctFirstAtomMatching;
    }

    public void setDistinctFirstAtomMatching(boolean value) {
        if (distinctFirstAtomMatching != value) {
            distinctFirstAtomMatching = value;
            setDirty(true);
        }
    }

    public final int getHitIndexType() {
        return hitIndexType;
    }

    @Override
    public void clonecopyOptions(SearchOptions other) {
        super.clonecopyOptions(other);
        if (other instanceof MolSearchOptions) {
            MolSearchOptions o = (MolSearchOptions) other;
            o.queryAbsoluteStereo = queryAbsoluteStereo;
            o.targetAbsoluteStereo = targetAbsoluteStereo;
            o.markushEnabled = markushEnabled;
            o.distinctFirstAtomMatching = distinctFirstAtomMatching;
            o.hitIndexType = hitIndexType;
            o.ignoreChiralityForAtoms = ignoreChiralityForAtoms;
        }
    }

    /** Compares with the defaults of this class, as the plain defaults lack the own options. */
    @Override
    void fillOptionList(ArrayList<String> ret, SearchOptions so) {
        MolSearchOptions defaults = new MolSearchOptions(2);
        so.clonecopy(defaults);
        super.fillOptionList(ret, defaults);
    }

    /** The tautomer form compared in tautomer equality searches (generic by default). */
    public TautomerTransformationMode getTautomerEqualityMode() {
        return tautomerEqualityMode;
    }
}
