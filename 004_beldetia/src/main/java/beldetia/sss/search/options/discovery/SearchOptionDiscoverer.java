/*
 * Maps option names, case-insensitively, to descriptions for the runtime class of a SearchOptions
 * instance. The constructor takes the collector's descriptions and keys them by lowercased
 * annotation name. It caches the resulting map per class under the cache's own lock, so all
 * discoverers for one class share a single map.
 */
package beldetia.sss.search.options.discovery;

import beldetia.sss.search.SearchOptions;
import beldetia.sss.search.options.annotations.Option;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;

/**
 * For matching {@link SearchOptions} fields with {@link Option} annotations to names.
 */
public class SearchOptionDiscoverer {

    /**
     * Guarded by synchronizing on itself; an entry is added only after a successful discovery.
     */
    private static final Map<Class<? extends SearchOptions>, Map<String, SearchOptionDescription>>
            OPTION_DESCRIPTIONS_MAP_CACHE = Maps.newHashMap();

    /**
     * Possibly shared with other instances for the same class, so it must not be modified.
     */
    private final Map<String, SearchOptionDescription> optionDescriptionsByOptionName;

    /**
     * Performs discovery, registers discovered options by names.
     *
     * @param searchOptions for options that must be discovered
     *
     * @throws IllegalArgumentException if the discovery of the options fails
     */
    public SearchOptionDiscoverer(SearchOptions searchOptions) {
        Class<? extends SearchOptions> searchOptionsClass = searchOptions.getClass();
        synchronized (OPTION_DESCRIPTIONS_MAP_CACHE) {
            Map<String, SearchOptionDescription> cachedDescriptions =
                    OPTION_DESCRIPTIONS_MAP_CACHE.get(searchOptionsClass);
            if (cachedDescriptions == null) {
                Map<String, SearchOptionDescription> searchOptionsDescriptorsByName = Maps.newHashMap();
                try {
                    Collection<SearchOptionDescription> allDescriptions =
                            SearchOptionDescriptionCollector.getOptionDescriptions(searchOptionsClass);
                    for (SearchOptionDescription descriptions: allDescriptions) {
                        // Names differing only in case share one key; the later description, such
                        // as a superclass field listed after a subclass one, replaces the earlier.
                        searchOptionsDescriptorsByName.put(descriptions.getOptionAnnotation().name().toLowerCase(),
                                descriptions);
                    }
                    optionDescriptionsByOptionName = searchOptionsDescriptorsByName;
                    OPTION_DESCRIPTIONS_MAP_CACHE.put(searchOptionsClass, searchOptionsDescriptorsByName);
                } catch (Exception e) {
                    // Any collector failure, including a missing converter or implication
                    // construction error, surfaces here and is not cached.
                    throw new IllegalArgumentException(e);
                }
            } else {
                optionDescriptionsByOptionName = cachedDescriptions;
            }
        }
    }

    /**
     * Returns the field's static description for the given option name
     */
    public SearchOptionDescription getSearchOptionDescriptionByOptionName(String optionName) {
        // A null name throws NullPointerException; an unknown name returns null.
        return optionDescriptionsByOptionName.get(optionName.toLowerCase());
    }

    /**
     * Returns all option annotations in the {@link SearchOptions} under examination.
     */
    public ImmutableCollection<Option> getAllOptions() {
        ImmutableList.Builder<Option> resultBuilder = ImmutableList.builder();
        // Order follows HashMap iteration, and descriptions replaced by a same-named one are
        // absent.
        for (SearchOptionDescription searchOptionDescription : optionDescriptionsByOptionName.values()) {
            resultBuilder.add(searchOptionDescription.getOptionAnnotation());
        }
        return resultBuilder.build();
    }
}
