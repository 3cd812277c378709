/*
 * Holds the settings that control a structure search as mutable fields. Each one has a typed
 * getter and setter, and fields carrying @Option or @Options can also be reached by a string name
 * through a discoverer and accessor built on first use. Most typed setters check the range, store
 * a value only when it changes, and then raise the shared dirty flag, so a consumer can tell
 * whether the settings moved since it last cleared the flag. Choosing a search type resets several
 * matching options to defaults for that type, so setOptions applies the type before any individual
 * option. The reverse path, toString and toList, lists only options that differ from a fresh
 * instance with the same search type, while clone copies every option field one by one.
 */
package beldetia.sss.search;

import beldetia.sss.SearchConstants;
import beldetia.sss.search.options.ChemTermsFilterOption;
import beldetia.sss.search.options.HomologyTranslationOption;
import beldetia.sss.search.options.MarkushAromaticityHandlingOption;
import beldetia.sss.search.options.SetOfSmallestRingsOption;
import beldetia.sss.search.options.TargetHomologyMatchingMode;
import beldetia.sss.search.options.annotations.Option;
import beldetia.sss.search.options.annotations.Options;
import beldetia.sss.search.options.converter.AttachedDataMatchOptionConverter;
import beldetia.sss.search.options.converter.ChargeOptionConverter;
import beldetia.sss.search.options.converter.ChemTermsFilterConfigOptionsConverter;
import beldetia.sss.search.options.converter.ChemTermsFilterOptionConverter;
import beldetia.sss.search.options.converter.DoubleBondStereoOptionConverter;
import beldetia.sss.search.options.converter.ExactChargeMatchingOptionConverter;
import beldetia.sss.search.options.converter.ExactIsotopeMatchingOptionConverter;
import beldetia.sss.search.options.converter.ExactRadicalMatchingOptionConverter;
import beldetia.sss.search.options.converter.ExactStereoOptionConverter;
import beldetia.sss.search.options.converter.HCountMatchingOptionConverter;
import beldetia.sss.search.options.converter.HitOrderingOptionConverter;
import beldetia.sss.search.options.converter.HomologyHandlingOptionConverter;
import beldetia.sss.search.options.converter.ImplicitHMatchingOptionConverter;
import beldetia.sss.search.options.converter.IsotopeOptionConverter;
import beldetia.sss.search.options.converter.MixOptionConverter;
import beldetia.sss.search.options.converter.PolymerConverter;
import beldetia.sss.search.options.converter.RadicalMatchingOptionConverter;
import beldetia.sss.search.options.converter.ReactionUnpairedMapConverter;
import beldetia.sss.search.options.converter.SearchTypeOptionConverter;
import beldetia.sss.search.options.converter.StereoModelOptionConverter;
import beldetia.sss.search.options.converter.StereoSearchOptionConverter;
import beldetia.sss.search.options.converter.StereoSearchTypeOptionConverter;
import beldetia.sss.search.options.converter.TautomerOptionConverter;
import beldetia.sss.search.options.converter.TautomerSearchOptionConverter;
import beldetia.sss.search.options.converter.TdfOptionConverter;
import beldetia.sss.search.options.converter.UndefinedRAtomOptionConverter;
import beldetia.sss.search.options.converter.VagueBondOptionConverter;
import beldetia.sss.search.options.converter.ValenceOptionConverter;
import beldetia.sss.search.options.discovery.SearchOptionAccessor;
import beldetia.sss.search.options.discovery.SearchOptionDiscoverer;
import beldetia.sss.search.options.implication.SetExactAtomMatchingImplication;
import beldetia.sss.search.options.implication.SetSearchTypeImplication;
import beldetia.sss.search.options.implication.SetUndefinedRAtomImplication;
import beldetia.util.CxOptions;

import com.beldetia.common.annotations.PublicAPI;
import com.google.common.annotations.Beta;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableCollection;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * This class holds all options for search.
 */
@PublicAPI
public class SearchOptions implements SearchConstants, Cloneable, Serializable {
    private static final long serialVersionUID = -6845044337680993338L;

    /**
     * Raised when a setter actually changes a value, and raised unconditionally by setSearchType0
     * and clonecopyOptions; within this class it is written only through setDirty, so lowering it
     * is left to the caller.
     */
    protected boolean dirty = false;

    /**
     * Both names write this one field. The deprecated alias also carries an implication class, and
     * because it is deprecated it is left out of getOptionNames and so out of toString output.
     */
    @Options({
            @Option(name = "exactAtomMatching", deprecated = true, implication = SetExactAtomMatchingImplication.class),
            @Option(name = "exactQueryAtomMatching")
    })
    private boolean exactQueryAtomMatching = false;
    @Option(name = "doubleBondStereo", converter = DoubleBondStereoOptionConverter.class)
    private int doubleBondStereoMatchingMode = 1;
    @Option(name = "HCountMatching", converter = HCountMatchingOptionConverter.class)
    private int hCountMatching = 0;
    public boolean verbose = false;
    /**
     * The default 2 is the code getSearchType returns for "s"; the constructor overwrites it
     * anyway through setSearchType0.
     */
    @Option(name = "t", converter = SearchTypeOptionConverter.class, implication = SetSearchTypeImplication.class)
    private int searchType = 2;

    @Option(name = "vagueBond", converter = VagueBondOptionConverter.class)
    private int vagueBondLevel = 5;
    @Option(name = "completeHG")
    private boolean completeHG = true;
    @Option(name = "exactBondMatching")
    private boolean exactBondMatching = false;
    @Option(name = "orderSensitive")
    private boolean orderSensitiveSearch = false;
    @Option(name = "keepQueryOrder")
    private boolean keepQueryOrder = false;
    private boolean tautomerSearch = false;
    /**
     * Three names feed this single int. Only tautomerSearch is non-deprecated, so it is the name
     * getOptionNames lists; the typed setter setTautomerSearch accepts 0 to 3.
     */
    @Options({
            @Option(name = "tautomerSearch", converter = TautomerSearchOptionConverter.class),
            @Option(name = "tautomer", converter = TautomerOptionConverter.class, deprecated = true),
            @Option(name = "tdf", converter = TdfOptionConverter.class, deprecated = true)
    })
    private int tautomerSearchOption = 2;
    private boolean tautomerSearchOptionLeftDefault = true;
    /**
     * Of the two names only isotope is non-deprecated; the typed setter keeps the stored code
     * within 0 to 2, and setSearchType0 sets it to 1 for search type 5 and 0 otherwise.
     */
    @Options({
            @Option(name = "exactIsotopeMatching", converter = ExactIsotopeMatchingOptionConverter.class, deprecated = true),
            @Option(name = "isotope", converter = IsotopeOptionConverter.class)
    })
    private int isotopeMatching = 0;
    @Options({
            @Option(name = "exactChargeMatching", converter = ExactChargeMatchingOptionConverter.class, deprecated = true),
            @Option(name = "charge", converter = ChargeOptionConverter.class)
    })
    private int chargeMatching = 0;
    @Option(name = "valence", converter = ValenceOptionConverter.class)
    private boolean valenceMatching = true;
    @Options({
            @Option(name = "radical", converter = RadicalMatchingOptionConverter.class),
            @Option(name = "exactRadicalMatching", converter = ExactRadicalMatchingOptionConverter.class, deprecated = true)
    })
    private int radicalMatching = 0;
    @Option(name = "mix", converter = MixOptionConverter.class)
    private boolean mixSgroupMatching = true;
    @Option(name = "polymer", converter = PolymerConverter.class)
    private boolean polymerMatching = true;
    @Option(name = "endGroupMatching")
    private boolean endGroupMatching = true;
    @Option(name = "transformMonomer")
    private boolean transformMonomer = true;
    @Option(name = "phaseShift")
    private boolean phaseShift = true;
    @Option(name = "copolymerMatching")
    private boolean copolymerMatching = false;
    @Options({
            @Option(name = "homologyNarrowTranslation"),
            @Option(name = "homologyHandling", converter = HomologyHandlingOptionConverter.class, deprecated = true)
    })
    private HomologyTranslationOption homologyNarrowTranslation = HomologyTranslationOption.NONE;
    @Option(name = "homologyBroadTranslation")
    private HomologyTranslationOption homologyBroadTranslation = HomologyTranslationOption.NONE;

    @Option(name = "ssrType")
    private SetOfSmallestRingsOption ssrOption = SetOfSmallestRingsOption.SSSR;
    @Option(name = "stereoModel", converter = StereoModelOptionConverter.class)
    private int stereoModel = 3;

    /**
     * Four names end in this one int, three of them deprecated, so only stereoSearchType is
     * listed. setStereoSearchType allows 0 to 4, and setSearchType0 forces 2 for search type 5 and
     * 0 for every other type.
     */
    @Options({
            @Option(name = "exactStereoMatching", converter = ExactStereoOptionConverter.class, deprecated = true),
            @Option(name = "exactStereoSearch", converter = ExactStereoOptionConverter.class, deprecated = true),
            @Option(name = "stereoSearch", converter = StereoSearchOptionConverter.class, deprecated = true),
            @Option(name = "stereoSearchType", converter = StereoSearchTypeOptionConverter.class)
    })
    private int stereoSearchType = 0;
    @Option(name = "ignoreTetrahedralStereo")
    private boolean ignoreTetrahedralStereo = false;
    @Option(name = "ignoreDoubleBondStereo")
    private boolean ignoreDoubleBondStereo = false;
    @Option(name = "ignoreAxialStereo")
    private boolean ignoreAxialStereo = true; // For atropisomers
    /**
     * The deprecated alias writes the same field but is skipped by getOptionNames, so output
     * always uses the longer name.
     */
    @Options({
            @Option(name = "ignoreCumuleneOrRingCisTransStereo"),
            @Option(name = "ignoreAlleneStereo", deprecated = true)
    })
    private boolean ignoreCumuleneCisTransStereo = true; // For cumulenes & simple double bonds in rings
    @Option(name = "ignoreSynAntiStereo")
    private boolean ignoreSynAntiStereo = true;

    // Check sp hybridization
    @Option(name = "checkSpHyb")
    private boolean checkSpHyb = false;
    @Option(name = "implicitHMatching", converter = ImplicitHMatchingOptionConverter.class)
    private int implicitHMatching = 0;
    @Option(name = "reactionUnpairedMap", converter = ReactionUnpairedMapConverter.class)
    private boolean reactionUnpairedMapMatching = true;

    /**
     * Besides its converter, this option carries an implication class. undefinedRAtomUserDefined,
     * declared below, records which setter path last wrote the value.
     */
    @Option(name = "undefinedRAtom", converter = UndefinedRAtomOptionConverter.class, implication = SetUndefinedRAtomImplication.class)
    private int undefinedRAtom = 2;
    /**
     * Set to true by the public one-argument setUndefinedRAtom, or to whatever the package-private
     * overload is given. It is written even when the value itself does not change.
     */
    private boolean undefinedRAtomUserDefined = false;

    @Option(name = "bridgingRAllowed")
    private boolean bridgingRAllowed = false;
    @Option(name = "RLigandEqualityCheck")
    private boolean rLigandEqualityCheck = true;
    @Option(name = "hitOrdering", converter = HitOrderingOptionConverter.class)
    private int hitOrdering = 0;
    @Option(name = "attachedDataMatch", converter = AttachedDataMatchOptionConverter.class)
    private int attachedDataMatch = 0;
    /**
     * Null means no prefixes are set; setAttachedDataPrefixes compares values with null-safe
     * equality, so moving between null and a string counts as a change.
     */
    @Option(name = "attachedDataPrefixes")
    private String attachedDataPrefixes = null;
    /**
     * setExactSpecialAtomMatching stores this in upper case. The empty default means the first
     * non-empty value always counts as a change.
     */
    @Option(name = "exactSpecialAtomMatching")
    private String exactSpecialAtomMatching = "";
    /**
     * Two current names share one composite value: the filter expression and its config live
     * together in a ChemTermsFilterOption, and each setter replaces the whole object.
     */
    @Options({
            @Option(name = "chemTermsFilter", converter = ChemTermsFilterOptionConverter.class),
            @Option(name = "chemTermsFilterConfig", converter = ChemTermsFilterConfigOptionsConverter.class)
    })
    private ChemTermsFilterOption chemTermsFilterOption = ChemTermsFilterOption.NULL;
    /**
     * Kept apart from dirty. It is raised by every effective change to userComparators and lowered
     * only by clearChangesInUserComparators, so comparator changes can be tracked independently of
     * other options.
     */
    private boolean changedUserComparator = false;
    private ArrayList<MolComparator> userComparators = new ArrayList<MolComparator>(0);

    /**
     * A negative value means the limit is not set, as getExhaustiveModeLimit documents.
     */
    @Option(name = "exhaustiveModeLimit")
    private int exhaustiveModeLimit = -1;

    public static final int DEFAULT_TIMEOUT_LIMIT = 120000; //Go for 120 seconds
    /**
     * setTimeoutLimitMilliseconds maps zero or negative input to Integer.MAX_VALUE, so any value
     * written through that setter stays positive.
     */
    @Option(name = "timeoutLimitMilliseconds")
    protected int timeoutLimitMilliseconds = DEFAULT_TIMEOUT_LIMIT;
    @Option(name = "throwExceptionOnTimeout")
    private boolean throwExceptionOnTimeout = false;

    @Option(name = "markushAromHandling")
    private MarkushAromaticityHandlingOption markushAromHandling = MarkushAromaticityHandlingOption.ALL_MATCH_AMBIG;

    @Option(name = "targetHomologyMatchingMode")
    private TargetHomologyMatchingMode targetHomologyMatchingMode = TargetHomologyMatchingMode.ALL;

    /**
     * Transient, so these are not serialized. After deserialization, or after clone nulls them,
     * the lazy getters below rebuild them for the current instance.
     */
    private transient SearchOptionAccessor searchOptionAccessor;
    private transient SearchOptionDiscoverer searchOptionDiscoverer;

    /**
     * Goes through setSearchType0, so a new instance starts with the defaults for that type
     * applied and with dirty already true. For example, new SearchOptions(5) starts with charge,
     * isotope and radical matching at 1.
     */
    public SearchOptions(int aSearchType) {
        setSearchType0(aSearchType);
    }

    /**
     * Built on first use and bound to this instance; clone nulls the field so a copy never reuses
     * a discoverer built for the original.
     */
    private SearchOptionDiscoverer getOptionDiscoverer() {
        if (searchOptionDiscoverer == null) {
            searchOptionDiscoverer = new SearchOptionDiscoverer(this);
        }
        return searchOptionDiscoverer;
    }

    /**
     * Needs the discoverer and fetches it through its own lazy getter, so the first string-based
     * option call builds both, discoverer first.
     */
    private SearchOptionAccessor getOptionAccessor() {
        if (searchOptionAccessor == null) {
            searchOptionAccessor = new SearchOptionAccessor(this, getOptionDiscoverer());
        }
        return searchOptionAccessor;
    }

    public final boolean isExactQueryAtomMatching() {
        return exactQueryAtomMatching;
    }

    public void setExactQueryAtomMatching(boolean isExact) {
        // The setters share this pattern: compare first, so writing an unchanged value leaves the
        // dirty flag alone.
        if (exactQueryAtomMatching != isExact) {
            exactQueryAtomMatching = isExact;
            this.setDirty(true);
        }
    }

    /**
     * Sets the default double bond stereo matching mode
     *
     * @param value matching mode as an int (values: 0, 1 and 2)
     */
    public void setDoubleBondStereoMatchingMode(int value) {
        // The range is checked before the comparison, so an out-of-range value never reaches the
        // field; for example 3 throws, while 0, 1 and 2 are accepted.
        if (value != 2
            && value != 1
            && value != 0) {
            throw new IllegalArgumentException(
                    "Illegal value for setDoubleBondStereoMatchingMode " + value);
        }
        if (doubleBondStereoMatchingMode != value) {
            doubleBondStereoMatchingMode = value;
            this.setDirty(true);
        }
    }

    public final int getDoubleBondStereoMatchingMode() {
        return this.doubleBondStereoMatchingMode;
    }

    /**
     * Sets the searchtype, and consequently query properties.
     */
    void setSearchType0(int searchType) {
        // The type is stored first, then the options that depend on it are reset through their own
        // setters, which also check their ranges.
        this.searchType = searchType;
        // Only code 5, which getSearchType returns for "d" and "p", switches to strict matching;
        // every other type gets the relaxed defaults.
        boolean isP = searchType == 5;
        // For type 5 this gives stereoSearchType 2; charge, isotope and radical matching 1; exact
        // atom and bond matching on; monomer transformation off. For type 2 it gives 0, 0, 0, 0,
        // off, off and on. Any earlier explicit choices are overwritten, which is why setOptions
        // applies "t" before the other options.
        this.setStereoSearchType(isP ? 2 : 0);
        this.setChargeMatching(isP ? 1 : 0);
        this.setIsotopeMatching(isP ? 1 : 0);
        this.setRadicalMatching(isP ? 1 : 0);
        this.setExactQueryAtomMatching(isP);
        this.setExactBondMatching(isP);
        this.setMonomerTransform(!isP);
        // Valence matching on and the sp-hybridization check off are reset the same way for every
        // type.
        this.setValenceMatching(true); // switched on.
        this.setCheckSpHyb(false);
        // The setters above mark dirty only on an actual change, so this unconditional call raises
        // the flag even when every dependent value already matched.
        this.setDirty(true);
    }

    public final int getSearchType() {
        return this.searchType;
    }

    public final int getHCountMatching() {
        return this.hCountMatching;
    }

    /**
     * Sets the default hydrogen matching mode
     *
     * @param value matching mode as an int (values: 0, 1 and 2)
     */
    public void setHCountMatching(int value) {
        // Accepts only 0, 1 and 2; anything else throws before the field is touched.
        if (0 != value
            && 1 != value
            && 2 != value) {
            throw new IllegalArgumentException("Illegal value for setHCountMatching " + value);
        }
        if (this.hCountMatching != value) {
            this.hCountMatching = value;
            this.setDirty(true);
        }
    }

    public final boolean isVerbose() {
        return this.verbose;
    }

    /**
     * A plain assignment with no comparison, and unlike the matching setters it leaves the dirty
     * flag as it is.
     */
    public void setVerbose(boolean verboseP) {
        this.verbose = verboseP;
    }

    /**
     * Maps a one- or two-letter code to a search type, ignoring case. Several codes share a value:
     * "i" and "t" give 3, "u" and "r" give 6, "f" and "e" give 4, "ff" and "ef" give 7, and "d"
     * and "p" give 5; for example "FF" gives 7.
     */
    public static int getSearchType(String searchTypeValue) {
        if ("s".equalsIgnoreCase(searchTypeValue)) {
            return 2;
        } else if ("d".equalsIgnoreCase(searchTypeValue)) {
            return 5;
        } else if ("f".equalsIgnoreCase(searchTypeValue)) {
            return 4;
        } else if ("ff".equalsIgnoreCase(searchTypeValue)) {
            return 7;
        } else if ("u".equalsIgnoreCase(searchTypeValue)) {
            return 6;
        } else if ("i".equalsIgnoreCase(searchTypeValue)) {
            return 3;
        } else if ("t".equalsIgnoreCase(searchTypeValue)) {
            return 3;
        } else if ("r".equalsIgnoreCase(searchTypeValue)) {
            return 6;
        } else if ("na".equalsIgnoreCase(searchTypeValue)) {
            return 1;
        } else if ("ns".equalsIgnoreCase(searchTypeValue)) {
            return 0;
        } else if ("e".equalsIgnoreCase(searchTypeValue)) {
            return 4;
        } else if ("ef".equalsIgnoreCase(searchTypeValue)) {
            return 7;
        } else if ("p".equalsIgnoreCase(searchTypeValue)) {
            return 5;
        }
        // Reached for any other string, and also for null, because equalsIgnoreCase(null) is false
        // for every literal above.
        throw new IllegalArgumentException
                ("error: search type: t:" + searchTypeValue + "\nUse -h for help.");
    }

    /**
     * Sets the search options. The argument is the list of options in the
     * form of NAME:VALUE, parsed by <code>CxOptions</code>. If the string
     * contains "\n" and does not start with "sep=", the newline is used as
     * separator.
     *
     * @see SearchOptions#setOption(String, String)
     */
    public void setOptions(String optionString) {
        // For example, "charge:1\nisotope:1" becomes "sep=\n charge:1\nisotope:1", so CxOptions
        // splits on the newline. A string that already names its separator with "sep=" is left as
        // it is, and null passes through unchanged.
        if (optionString != null && optionString.contains("\n") && !optionString.startsWith("sep=")) {
            optionString = "sep=\n " + optionString;
        }
        CxOptions jco = new CxOptions(optionString);
        // The search type goes first because setSearchType0 overwrites the charge, isotope,
        // radical, stereo and exact-matching options; applying it after them would throw away the
        // values the caller gave explicitly.
        String searchTypeValue = jco.getStringValue("t");
        if (searchTypeValue != null) {
            setSearchType0(getSearchType(searchTypeValue));
            // Removed so the loop below does not apply the search type a second time through
            // setOption.
            jco.removeOption("t");
        }
        // Each remaining pair goes through setOption, so the accessor resolves names, deprecated
        // aliases included. If one call throws, the exception propagates and options already
        // applied stay set.
        for (Iterator<String> i = jco.optionNames(); i.hasNext(); ) {
            String name = i.next();
            String value = jco.getStringValue(name);
            setOption(name, value);
        }
    }

    public void setOrderSensitiveSearch(boolean value) {
        if (this.orderSensitiveSearch != value) {
            this.orderSensitiveSearch = value;
            this.setDirty(true);
        }
    }

    public final boolean isOrderSensitiveSearch() {
        return this.orderSensitiveSearch;
    }

    public final boolean isExactBondMatching() {
        return this.exactBondMatching;
    }

    public void setExactBondMatching(boolean value) {
        if (this.exactBondMatching != value) {
            this.exactBondMatching = value;
            this.setDirty(true);
        }
    }

    /**
     * Accepts the six levels 0 to 5; any other value throws before the comparison.
     */
    public void setVagueBondLevel(int value) {
        if (value != 1
            && value != 2
            && value != 3
            && value != 4
            && value != 5
            && value != 0) {
            throw new IllegalArgumentException
                    ("Illegal value for setVagueBondLevel " + value);
        }
        if (this.vagueBondLevel != value) {
            this.vagueBondLevel = value;
            this.setDirty(true);
        }
    }

    public final int getVagueBondLevel() {
        return this.vagueBondLevel;
    }

    public void setCompleteHG(boolean completeStr) {
        if (this.completeHG != completeStr) {
            this.completeHG = completeStr;
            this.setDirty(true);
        }
    }

    public final boolean getCompleteHG() {
        return this.completeHG;
    }

    public final boolean hasChangesInUserComparators() {
        return changedUserComparator;
    }

    public final void clearChangesInUserComparators() {
        changedUserComparator = false;
    }

    public final boolean hasUserComparators() {
        return !userComparators.isEmpty();
    }

    /**
     * Null and duplicate entries are accepted, as ArrayList allows. Every call raises both dirty
     * and changedUserComparator, even when the comparator was already present.
     */
    public void addUserComparator(MolComparator mc) {
        userComparators.add(mc);
        this.setDirty(true);
        changedUserComparator = true;
    }

    /**
     * Null is ignored. Otherwise only the first equal element is removed, and both flags are
     * raised only when a removal really happened.
     */
    public void deleteUserComparator(MolComparator mc) {
        if (mc == null) {
            return;
        }
        if (hasUserComparators() && userComparators.remove(mc)) {
            this.setDirty(true);
            changedUserComparator = true;
        }
    }

    /**
     * Only a non-empty list counts as a change, so clearing an empty list leaves both flags alone.
     */
    public void deleteAllUserComparators() {
        if (hasUserComparators()) {
            userComparators.clear();
            this.setDirty(true);
            changedUserComparator = true;
        }
    }

    /**
     * Returns a new array on each call, so changing the array does not alter the stored list.
     */
    public MolComparator[] getUserComparators() {

        return userComparators.toArray(new MolComparator[userComparators.size()]);
    }

    public final boolean isDirty() {
        return dirty;
    }

    /**
     * The class's only writer of the flag.
     */
    public final void setDirty(boolean v) {
        dirty = v;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies every field by reference, including the transient helpers bound to
        // this instance. They are nulled so the copy builds its own on demand.
        SearchOptions so = (SearchOptions) super.clone();
        so.searchOptionAccessor = null;
        so.searchOptionDiscoverer = null;
        // Every option is then copied explicitly, which matters most for userComparators: without
        // this step the clone and the original would share one list.
        this.clonecopy(so);
        return so;
    }

    /**
     * Copies the search type and then all other options into other without calling setSearchType0,
     * so the defaults for that type are not applied again and other ends up matching this
     * instance.
     */
    public void clonecopy(SearchOptions other) {
        other.searchType = this.searchType;
        clonecopyOptions(other);
    }

    /**
     * Copies every option except searchType by writing fields directly rather than through
     * setters, so no range checks run. A new option field needs its own line here, or clones and
     * copies will lose it.
     */
    public void clonecopyOptions(SearchOptions other) {
        other.exactQueryAtomMatching = this.exactQueryAtomMatching;
        other.doubleBondStereoMatchingMode = this.doubleBondStereoMatchingMode;
        other.hCountMatching = this.hCountMatching;
        other.verbose = this.verbose;
        other.exactBondMatching = this.exactBondMatching;
        other.checkSpHyb = this.checkSpHyb;
        other.orderSensitiveSearch = this.orderSensitiveSearch;
        other.userComparators = new ArrayList<MolComparator>(this.userComparators); // Shallow copy ok, although manipulations in one instance wouldn't show on the other.
        other.changedUserComparator = this.changedUserComparator;
        other.vagueBondLevel = this.vagueBondLevel;
        other.completeHG = this.completeHG;
        other.keepQueryOrder = this.keepQueryOrder;
        other.tautomerSearch = this.tautomerSearch;
        other.tautomerSearchOption = this.tautomerSearchOption;
        other.tautomerSearchOptionLeftDefault = this.tautomerSearchOptionLeftDefault;
        other.isotopeMatching = this.isotopeMatching;
        other.chargeMatching = this.chargeMatching;
        other.valenceMatching = this.valenceMatching;
        other.radicalMatching = this.radicalMatching;
        other.mixSgroupMatching = this.mixSgroupMatching;
        other.polymerMatching = this.polymerMatching;
        other.endGroupMatching = this.endGroupMatching;
        other.transformMonomer = this.transformMonomer;
        other.phaseShift = this.phaseShift;
        other.copolymerMatching = this.copolymerMatching;
        other.homologyNarrowTranslation = this.homologyNarrowTranslation;
        other.homologyBroadTranslation = this.homologyBroadTranslation;
        other.targetHomologyMatchingMode = this.targetHomologyMatchingMode;
        other.ssrOption = this.ssrOption;
        other.stereoModel = this.stereoModel;
        other.stereoSearchType = this.stereoSearchType;
        other.ignoreTetrahedralStereo = this.ignoreTetrahedralStereo;
        other.ignoreDoubleBondStereo = this.ignoreDoubleBondStereo;
        other.ignoreAxialStereo = this.ignoreAxialStereo;
        other.ignoreCumuleneCisTransStereo = this.ignoreCumuleneCisTransStereo;
        other.ignoreSynAntiStereo = this.ignoreSynAntiStereo;
        other.implicitHMatching = this.implicitHMatching;
        other.reactionUnpairedMapMatching = this.reactionUnpairedMapMatching;
        other.attachedDataMatch = this.attachedDataMatch;
        other.attachedDataPrefixes = this.attachedDataPrefixes;
        other.exactSpecialAtomMatching = this.exactSpecialAtomMatching;
        other.chemTermsFilterOption = this.chemTermsFilterOption;
        other.undefinedRAtom = this.undefinedRAtom;
        other.undefinedRAtomUserDefined = this.undefinedRAtomUserDefined;
        other.bridgingRAllowed = this.bridgingRAllowed;
        other.rLigandEqualityCheck = this.rLigandEqualityCheck;
        other.hitOrdering = this.hitOrdering;

        other.markushAromHandling = this.markushAromHandling;

        other.exhaustiveModeLimit = this.exhaustiveModeLimit;

        other.timeoutLimitMilliseconds = this.timeoutLimitMilliseconds;
        other.throwExceptionOnTimeout = this.throwExceptionOnTimeout;

        // Marks the target dirty even when it already held identical values.
        other.setDirty(true);
    }

    /**
     * Sets the tautomer search mode.
     *
     * @param value the mode, one of 0, 1, 2 or 3; mode 3 is not
     *              supported for substructure search
     */
    public void setTautomerSearch(int value) {
        // Accepts 0 to 3; the extra restriction on 3 below applies only when the value changes.
        if (value != 2
            && value != 0
            && value != 1
            && value != 3) {
            throw new IllegalArgumentException("Illegal value for setTautomerSearch(int): " + value);
        }
        if (this.tautomerSearchOption != value) {
            // Checked only when the mode actually changes, and only against search type 2. For
            // example, with type 5 the value 3 is stored, while with type 2 it throws and the old
            // mode stays.
            if (value == 3 && this.getSearchType() == 2) {
                throw new IllegalArgumentException("Ignoring stereo in tautomer regions is not implemented for substructure search.");
            }
            this.tautomerSearchOption = value;
            this.setDirty(true);
        }
    }

    public final int getTautomerSearch() {
        return this.tautomerSearchOption;
    }

    /**
     * Sets a search option by its name and string value.
     * See examples in {@link #setOptions(String)}.
     */
    public void setOption(String name, String value) {
        // Delegates to the accessor built on first use; name lookup, converters and implications
        // are handled there.
        getOptionAccessor().setOption(name, value);
    }

    /**
     * Returns the option value as a string.
     */
    public String getOption(String name) {
        // Also goes through the lazily built accessor; the string it returns is what toList and
        // getAllOptionsAsString compare and print.
        return getOptionAccessor().getOption(name);
    }

    /**
     * Null, empty, "y" and "true" give true; "n" and "false" give false; case is ignored. So "Y"
     * is true and "FALSE" is false, while "yes" or "1" throws. An option given without a value
     * therefore reads as switched on.
     */
    protected static boolean getBoolean(String value) {
        boolean isEmpty = value == null || "".equals(value);
        if (isEmpty || "y".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value)) {
            return true;
        } else if ("n".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
            return false;
        }
        throw new IllegalArgumentException("No boolean value: " + value);
    }

    /**
     * Writes the same "y" and "n" tokens that getBoolean accepts, so a value written this way
     * parses back to the same boolean.
     */
    protected String returnOptionString(boolean value) {
        return value ? "y" : "n";
    }

    public final boolean isKeepQueryOrder() {
        return this.keepQueryOrder;
    }

    public void setKeepQueryOrder(boolean value) {
        if (this.keepQueryOrder != value) {
            this.keepQueryOrder = value;
            this.setDirty(true);
        }
    }

    public final int getIsotopeMatching() {
        return this.isotopeMatching;
    }

    /**
     * Accepts only 0, 1 and 2; setSearchType0 relies on this setter to store 1 or 0.
     */
    public void setIsotopeMatching(int value) {
        if (value != 0
            && value != 1
            && value != 2) {
            throw new IllegalArgumentException
                    ("Illegal value for setIsotopeMatching " + value);
        }
        if (this.isotopeMatching != value) {
            this.isotopeMatching = value;
            this.setDirty(true);
        }
    }

    public final int getChargeMatching() {
        return this.chargeMatching;
    }

    /**
     * Same three-value range as the isotope and radical setters; values outside 0 to 2 throw
     * before the comparison.
     */
    public void setChargeMatching(int value) {
        if (value != 0
            && value != 1
            && value != 2) {
            throw new IllegalArgumentException
                    ("Illegal value for setChargeMatching " + value);
        }
        if (this.chargeMatching != value) {
            this.chargeMatching = value;
            this.setDirty(true);
        }
    }

    public final boolean isValenceMatching() {
        return this.valenceMatching;
    }

    public void setValenceMatching(boolean value) {
        if (this.valenceMatching != value) {
            this.valenceMatching = value;
            this.setDirty(true);
        }
    }

    public final int getRadicalMatching() {
        return this.radicalMatching;
    }

    /**
     * Set radical matching mode.
     *
     * @param value 0, 1 or 2
     */
    public void setRadicalMatching(int value) {
        if (value != 0
            && value != 1
            && value != 2) {
            throw new IllegalArgumentException
                    ("Illegal value for setRadicalMatching " + value);
        }
        if (this.radicalMatching != value) {
            this.radicalMatching = value;
            this.setDirty(true);
        }
    }

    public final boolean isMixSgroupMatching() {
        return this.mixSgroupMatching;
    }

    public void setMixSgroupMatching(boolean value) {
        if (this.mixSgroupMatching != value) {
            this.mixSgroupMatching = value;
            this.setDirty(true);
        }
    }

    public final boolean isPolymerMatching() {
        return this.polymerMatching;
    }

    public void setPolymerMatching(boolean value) {
        if (this.polymerMatching != value) {
            this.polymerMatching = value;
            this.setDirty(true);
        }
    }

    public final boolean isEndgroupMatching() {
        return this.endGroupMatching;
    }

    public void setEndgroupMatching(boolean value) {
        if (this.endGroupMatching != value) {
            this.endGroupMatching = value;
            this.setDirty(true);
        }
    }

    public final boolean areMonomersTransformed() {
        return this.transformMonomer;
    }

    public void setMonomerTransform(boolean value) {
        if (this.transformMonomer != value) {
            this.transformMonomer = value;
            this.setDirty(true);
        }
    }

    public final boolean isPhaseShiftedMatching() {
        return this.phaseShift;
    }

    public void setPhaseShiftedMatching(boolean value) {
        if (this.phaseShift != value) {
            this.phaseShift = value;
            this.setDirty(true);
        }
    }

    public final boolean isCopolymerMatching() {
        return this.copolymerMatching;
    }

    public void setCopolymerMatching(boolean value) {
        if (this.copolymerMatching != value) {
            this.copolymerMatching = value;
            this.setDirty(true);
        }
    }

    public final HomologyTranslationOption getHomologyNarrowTranslation() {
        return this.homologyNarrowTranslation;
    }

    public void setHomologyNarrowTranslation(HomologyTranslationOption value) {
        if (this.homologyNarrowTranslation != value) {
            this.homologyNarrowTranslation = value;
            this.setDirty(true);
        }
    }

    public final HomologyTranslationOption getHomologyBroadTranslation() {
        return this.homologyBroadTranslation;
    }

    public void setHomologyBroadTranslation(HomologyTranslationOption value) {
        if (this.homologyBroadTranslation != value) {
            this.homologyBroadTranslation = value;
            this.setDirty(true);
        }
    }

    public void setTargetHomologyMatchingMode(TargetHomologyMatchingMode mode) {
        if (targetHomologyMatchingMode != mode) {
            targetHomologyMatchingMode = mode;
            this.setDirty(true);
        }
    }

    public TargetHomologyMatchingMode getTargetHomologyMatchingMode() {
        return targetHomologyMatchingMode;
    }

    public void setSSRType(SetOfSmallestRingsOption value) {
        if (this.ssrOption != value) {
            this.ssrOption = value;
            this.setDirty(true);
        }
    }

    public SetOfSmallestRingsOption getSSRType() {
        return this.ssrOption;
    }

    @Beta
    public MarkushAromaticityHandlingOption getMarkushAromHandling() {
        return markushAromHandling;
    }

    @Beta
    public void setMarkushAromHandling(MarkushAromaticityHandlingOption value) {
        // Rejects null explicitly, so this setter never stores null in the field.
        if (value == null) {
            throw new IllegalArgumentException("Invalid option for setMarkushArom(): null");
        }
        if (this.markushAromHandling != value) {
            this.markushAromHandling = value;
            this.setDirty(true);
        }
    }

    public final int getStereoModel() {
        return this.stereoModel;
    }

    public void setStereoModel(int value) {
        // Accepts the four models 0 to 3; the field default is 3.
        if (value != 0
            && value != 1
            && value != 2
            && value != 3) {
            throw new IllegalArgumentException("Illegal value for setStereoModel " + value);
        }
        if (this.stereoModel != value) {
            this.stereoModel = value;
            this.setDirty(true);
        }
    }

    /**
     * Final and limited to 0 to 4. setSearchType0 calls it, so every search type change runs
     * through this range check.
     */
    public final void setStereoSearchType(int value) {
        if (value != 0
            && value != 1
            && value != 2
            && value != 3
            && value != 4) {
            throw new IllegalArgumentException
                    ("Illegal value for setStereoSearchType " + value);
        }
        if (this.stereoSearchType != value) {
            this.stereoSearchType = value;
            this.setDirty(true);
        }
    }

    public final int getStereoSearchType() {
        return this.stereoSearchType;
    }

    public final void setIgnoreTetrahedralStereo(boolean value) {
        if (this.ignoreTetrahedralStereo != value) {
            this.ignoreTetrahedralStereo = value;
            this.setDirty(true);
        }
    }

    public final boolean isIgnoreTetrahedralStereo() {
        return this.ignoreTetrahedralStereo;
    }

    public final void setIgnoreDoubleBondStereo(boolean value) {
        if (this.ignoreDoubleBondStereo != value) {
            this.ignoreDoubleBondStereo = value;
            this.setDirty(true);
        }
    }

    public final boolean isIgnoreDoubleBondStereo() {
        return this.ignoreDoubleBondStereo;
    }

    public final void setIgnoreCumuleneOrRingCisTransStereo(boolean value) {
        if (this.ignoreCumuleneCisTransStereo != value) {
            this.ignoreCumuleneCisTransStereo = value;
            this.setDirty(true);
        }
    }

    public final boolean isIgnoreCumuleneOrRingCisTransStereo() {
        return this.ignoreCumuleneCisTransStereo;
    }

    public final void setIgnoreAxialStereo(boolean value) {
        if (this.ignoreAxialStereo != value) {
            this.ignoreAxialStereo = value;
            this.setDirty(true);
        }
    }

    public final boolean isIgnoreAxialStereo() {
        return this.ignoreAxialStereo;
    }

    public final void setIgnoreSynAntiStereo(boolean value) {
        if (this.ignoreSynAntiStereo != value) {
            this.ignoreSynAntiStereo = value;
            this.setDirty(true);
        }
    }

    public final boolean isIgnoreSynAntiStereo() {
        return this.ignoreSynAntiStereo;
    }

    /**
     * Flag for hybridization check
     */
    public final boolean getCheckSpHyb() {
        return checkSpHyb;
    }

    public void setCheckSpHyb(boolean checkSp) {
        if (this.checkSpHyb != checkSp) {
            this.checkSpHyb = checkSp;
            this.setDirty(true);
        }
    }

    public final int getImplicitHMatching() {
        return implicitHMatching;
    }

    /**
     * Accepts 0 to 3, written in a different order from the other range checks; any other value
     * throws.
     */
    public void setImplicitHMatching(int value) {
        if (value != 0
            && value != 2
            && value != 1
            && value != 3) {
            throw new IllegalArgumentException("Illegal value for setImplicitHMatching "
                                               + value);
        }
        if (this.implicitHMatching != value) {
            this.implicitHMatching = value;
            this.setDirty(true);
        }
    }

    public final boolean isReactionUnpairedMapMatching() {
        return this.reactionUnpairedMapMatching;
    }

    public void setReactionUnpairedMapMatching(boolean value) {
        if (this.reactionUnpairedMapMatching != value) {
            this.reactionUnpairedMapMatching = value;
            this.setDirty(true);
        }
    }

    public void setChemTermsFilter(String value) {
        // Both sides null means nothing changes; this early return also keeps the equals call
        // below from running with a null receiver in that case.
        if (chemTermsFilterOption.getChemTermsFilter() == null && value == null) {
            return;
        }
        // A change is when exactly one side is null, or when both are non-null strings that
        // differ. The option is then rebuilt from a copy of the current one with only the filter
        // replaced, so the config part carries over.
        if (chemTermsFilterOption.getChemTermsFilter() == null || value == null
                || !chemTermsFilterOption.getChemTermsFilter().equals(value)) {
            chemTermsFilterOption = ChemTermsFilterOption.copyOf(chemTermsFilterOption).chemTermsFilter(value).build();
            this.setDirty(true);
        }
    }

    public final String getChemTermsFilter() {
        return chemTermsFilterOption.getChemTermsFilter();
    }

    /**
     * Sets the content of the chemterms filter config from a file.
     *
     * @param file the config file, read with the default charset
     * @throws IOException in case of error
     */
    public void setChemTermsFilterConfig(File file) throws IOException {
        // Reads the whole file with the platform default charset and passes the text on. If
        // reading fails, the IOException propagates and the current config stays.
        String config = Files.toString(file, Charset.defaultCharset());
        setChemTermsFilterConfig(config);
    }

    /**
     * Sets the content of the chemterms filter config.
     *
     * @param value the config content or null
     */
    public void setChemTermsFilterConfig(String value) {
        // Same null-aware comparison as setChemTermsFilter, but it replaces only the config part
        // of the composite option and keeps the filter.
        if (chemTermsFilterOption.getChemTermsFilterConfig() == null && value == null) {
            return;
        }
        if (chemTermsFilterOption.getChemTermsFilterConfig() == null || value == null
                || !chemTermsFilterOption.getChemTermsFilterConfig().equals(value)) {
            chemTermsFilterOption = ChemTermsFilterOption.copyOf(chemTermsFilterOption).chemTermsFilterConfig(value).build();
            this.setDirty(true);
        }
    }

    public final String getChemTermsFilterConfig() {
        return chemTermsFilterOption.getChemTermsFilterConfig();
    }

    public void setUndefinedRAtom(int value) {
        setUndefinedRAtom(value, true);
    }

    /**
     * The userDefined flag is written before the comparison, so it changes even when the value
     * stays the same; only a change of value marks dirty.
     */
    void setUndefinedRAtom(int value, boolean userDefined) {
        if (value != 0
            && value != 1
            && value != 2
            && value != 3
            && value != 4) {
            throw new IllegalArgumentException("Illegal value for setUndefinedRAtom: " + value);
        }
        undefinedRAtomUserDefined = userDefined;
        if (this.undefinedRAtom != value) {
            this.undefinedRAtom = value;
            this.setDirty(true);
        }
    }

    boolean isUndefinedRAtomUserDefined() {
        return undefinedRAtomUserDefined;
    }

    public void setUndefinedRAtomUserDefined(boolean undefinedRAtomUserDefined) {
        this.undefinedRAtomUserDefined = undefinedRAtomUserDefined;
    }

    /**
     * Returns the matching mode of undefined R atoms.
     */
    public final int getUndefinedRAtom() {
        return this.undefinedRAtom;
    }

    /**
     * True for codes 2, 3 and 4 and false for 0 and 1, so the default value 2 counts as matching a
     * group.
     */
    public final boolean isUndefinedRAtomMatchingGroup() {
        return this.undefinedRAtom == 2
               || this.undefinedRAtom == 3
               || this.undefinedRAtom == 4;
    }

    /**
     * Sets whether bridging R atoms are allowed
     */
    public void setBridgingRAllowed(boolean value) {
        if (this.bridgingRAllowed != value) {
            this.bridgingRAllowed = value;
            this.setDirty(true);
        }
    }

    /**
     * Returns whether bridging R atoms are allowed.
     */
    public final boolean isBridgingRAllowed() {
        return this.bridgingRAllowed;
    }

    /**
     * Sets whether R-ligand equality is checked
     */
    public void setRLigandEqualityCheck(boolean value) {
        if (this.rLigandEqualityCheck != value) {
            this.rLigandEqualityCheck = value;
            this.setDirty(true);
        }
    }

    /**
     * Returns whether R-ligand equality is checked
     */
    public final boolean getRLigandEqualityCheck() {
        return this.rLigandEqualityCheck;
    }

    /**
     * Sets whether the hits are sorted based on specific target property
     * or just return them as appear by traversing the target
     */
    public void setHitOrdering(int value) {
        // Only 0 and 1 are valid; anything else throws before the comparison.
        if (value != 0 && value != 1) {
            throw new IllegalArgumentException("Illegal value for setHitOrdering: " + value);
        }
        if (this.hitOrdering != value) {
            this.hitOrdering = value;
            this.setDirty(true);
        }
    }

    public int getHitOrdering() {
        return hitOrdering;
    }

    public void setAttachedDataMatch(int value) {
        if (attachedDataMatch != value) {
            attachedDataMatch = value;
            this.setDirty(true);
        }
    }

    public final int getAttachedDataMatch() {
        return this.attachedDataMatch;
    }

    public void setAttachedDataPrefixes(String value) {
        // Guava's Objects.equal treats two nulls as equal and null against a string as different,
        // so setting a value from null, or clearing one to null, both count as changes.
        if (!Objects.equal(this.attachedDataPrefixes, value)) {
            this.attachedDataPrefixes = value;
            this.setDirty(true);
        }
    }

    public final String getAttachedDataPrefixes() {
        return this.attachedDataPrefixes;
    }

    /**
     * Sets the way special atoms are matched. The value is stored in
     * upper case.
     */
    public void setExactSpecialAtomMatching(String value) {
        // The comparison ignores case and the value is stored upper-cased. With "ABC" stored,
        // "abc" changes nothing, while "xyz" stores "XYZ". The value must not be null, since
        // toUpperCase is called on it.
        if (!this.exactSpecialAtomMatching.equalsIgnoreCase(value)) {
            this.exactSpecialAtomMatching = value.toUpperCase();
            this.setDirty(true);
        }
    }

    public final String getExactSpecialAtomMatching() {
        return this.exactSpecialAtomMatching;
    }

    /**
     * Limit of the exhaustive search relative to the first found solution.
     *
     * @return the limit, negative if not set
     */
    public final int getExhaustiveModeLimit() {
        return this.exhaustiveModeLimit;
    }

    /**
     * @see #getExhaustiveModeLimit()
     */
    public void setExhaustiveModeLimit(int value) {
        // Stored exactly as given with no range check; any negative number reads back as "not
        // set".
        this.exhaustiveModeLimit = value;
    }

    public int getTimeoutLimitMilliseconds() {
        return this.timeoutLimitMilliseconds;
    }

    public void setTimeoutLimitMilliseconds(int value) {
        // For example, 500 stays 500, while 0 and -3 both become Integer.MAX_VALUE.
        this.timeoutLimitMilliseconds = nonPositiveToInfinite(value);
    }

    /**
     * Keeps positive values and maps zero and every negative number to Integer.MAX_VALUE.
     */
    protected static int nonPositiveToInfinite(int value) {
        return value > 0 ? value : Integer.MAX_VALUE;
    }

    public final boolean isThrowExceptionOnTimeout() {
        return throwExceptionOnTimeout;
    }

    public void setThrowExceptionOnTimeout(boolean value) {
        this.throwExceptionOnTimeout = value;
    }

    @Beta
    public ChemTermsFilterOption getChemTermsFilterOption() {
        return chemTermsFilterOption;
    }

    @Beta
    public void setChemTermsFilterOption(ChemTermsFilterOption chemTermsFilterOption) {
        // Guava throws NullPointerException on null before the field is assigned, so the field
        // keeps its previous option.
        Preconditions.checkNotNull(chemTermsFilterOption);
        this.chemTermsFilterOption = chemTermsFilterOption;
    }

    @Override
    public String toString() {
        // Passing null makes toString(String) choose a separator that occurs in no listed entry.
        return this.toString(null);
    }

    /**
     * Converts this object to a string.
     *
     * @param sep the separator, null if need to determine automatically
     * @return the toString of this class
     */
    public String toString(String sep) {
        // Only options that differ from the defaults for this search type appear, so an instance
        // still holding all its defaults prints as the empty string.
        ArrayList<String> al = this.toList();
        if (al.size() == 0) {
            return "";
        }
        if (sep == null) {
            sep = this.findAppropriateSeparator(al);
        }
        StringBuffer b = new StringBuffer();
        // With newline as the separator no "sep=" header is written, since setOptions already
        // treats newline-containing text as newline-separated. For example, entries ["a:1", "b:2"]
        // with "," give "sep=, a:1,b:2".
        if (!sep.equals("\n")) {
            b.append("sep=").append(sep).append(" ");
        }

        // The first entry is written bare and each later one is preceded by the separator, so
        // there is no trailing separator.
        b.append(al.get(0));
        for (int i = 1; i < al.size(); i++) {
            b.append(sep).append(al.get(i));
        }
        return new String(b);
    }

    /**
     * Tries candidates of length 1, then 2, then 3, each a run of consecutive characters from
     * seps, and returns the first that appears in no entry. If no entry contains ",", the result
     * is ","; if every entry contains "," but none contains ";", it is ";".
     */
    private String findAppropriateSeparator(ArrayList<String> al) {
        String seps = ",;><*-!#*^*%@~`_/?$&";

        for (int l = 1; l < 4; l++) {
            // The bound keeps i + l within the string's length, so substring never goes past its
            // end.
            for (int i = 0; i < seps.length() - l + 1; i++) {
                String sep = seps.substring(i, i + l);
                boolean found = false;
                for (int j = 0; j < al.size(); j++) {
                    if (al.get(j).contains(sep)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    return sep;
                }
            }
        }
        // Reached only when every candidate run up to length 3 occurs in at least one entry.
        throw new IllegalArgumentException("Unable to find a valid separator.");
    }

    /**
     * Returns all options marked with @Option annotation as a String
     */
    public String getAllOptionsAsString() {
        // Goes through all non-deprecated names in case-insensitive order, including those still
        // at their defaults, and writes name:value pairs separated by single spaces; trim removes
        // the final space.
        StringBuilder sb = new StringBuilder();
        for (String optionName : this.getOptionNames()) {
            sb.append(optionName).append(":").append(this.getOption(optionName)).append(" ");
        }
        return sb.toString().trim();
    }

    /**
     * Return all options marked with @Option annotation as a String
     */
    public String getAllOptionsAsString(String sep) {
        return addSeparator(this.getAllOptionsAsString(), sep);
    }

    /**
     * With a separator, spaces become sep and a "sep=" header is added in front; with null, the
     * space-separated text is returned unchanged. For example, "a:1 b:2" with ";" gives "sep=;
     * a:1;b:2".
     */
    private static String addSeparator(String optionsString, String sep) {
        if (sep != null) {
            optionsString = optionsString.replaceAll(" ", sep);
            optionsString = "sep=" + sep + " " + optionsString;
        }
        return optionsString;
    }

    public ArrayList<String> toList() {
        ArrayList<String> ret = new ArrayList<String>();
        // The baseline for comparison is a fresh instance built with search type 2, so the
        // constructor has already applied that type's defaults to it.
        SearchOptions so = new SearchOptions(2);

        String searchType = this.getOption("t");
        // If this instance's search type differs from the baseline's, it is listed first and also
        // set on the baseline, so fillOptionList then compares against a baseline carrying the
        // same type, "t" included.
        if (!searchType.equalsIgnoreCase(so.getOption("t"))) {
            ret.add("t:" + searchType);
            so.setOption("t", searchType);
        }
        this.fillOptionList(ret, so);
        return ret;
    }

    /**
     * Returns all non-deprecated options of a SearchOptions instance
     */
    public Collection<String> getOptionNames() {
        // A TreeSet with a case-insensitive comparator sorts names ignoring case and keeps only
        // one of any names that differ only in case. Deprecated aliases are skipped, so only
        // current names are returned.
        ImmutableCollection<Option> allOptions = getOptionDiscoverer().getAllOptions();
        Collection<String> result = new TreeSet<String>(new SortIgnoreCase());
        for (Option anOption : allOptions) {
            if (!anOption.deprecated()) {
                result.add(anOption.name());
            }
        }
        return result;
    }

    void fillOptionList(ArrayList<String> ret, SearchOptions so) {
        this.fillOptionList(ret, so, this.getOptionNames());
    }

    /**
     * An option is listed when this instance has a non-null value that the baseline either lacks
     * or holds as different text, ignoring case; so "Y" against "y" is not a difference.
     */
    private void fillOptionList(ArrayList<String> ret, SearchOptions so, Collection<String> optNames) {
        for (String optionName : optNames) {
            String defaultValue = so.getOption(optionName);
            String thisValue = this.getOption(optionName);
            if (thisValue != null && (defaultValue == null || !defaultValue.equalsIgnoreCase(thisValue))) {
                ret.add(optionName + ":" + thisValue);
            }
        }
    }

    /**
     * Serializable so that a TreeSet ordered by it can be serialized together with its comparator.
     * It compares lower-cased copies, so for example "HCountMatching" sorts before "hitOrdering"
     * because "hc" comes before "hi".
     */
    private static class SortIgnoreCase implements Comparator<String>, Serializable {

        @Override
        public int compare(String s1, String s2) {
            return s1.toLowerCase().compareTo(s2.toLowerCase());
        }
    }

}
