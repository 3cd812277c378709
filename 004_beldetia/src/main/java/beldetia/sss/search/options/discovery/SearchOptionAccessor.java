package beldetia.sss.search.options.discovery;

import beldetia.sss.search.SearchOptions;
import beldetia.sss.search.options.converter.UnknownValueException;
import beldetia.sss.search.options.converter.ValueConverter;

import com.google.common.base.Objects;

/**
 * Provides a map-like public API for setting and getting options and their values in a {@link SearchOptions} instance,
 * by using the {@link Option} annotation above fields of a {@link SearchOptions} subclass.
 */
public class SearchOptionAccessor {

    private final SearchOptions searchOptions;
    private final SearchOptionDiscoverer searchOptionDiscoverer;

    public SearchOptionAccessor(SearchOptions searchOptions) {
        // The discoverer caches per class, so only the first accessor for a given SearchOptions
        // class pays for reflection.
        this(searchOptions, new SearchOptionDiscoverer(searchOptions));
    }

    public SearchOptionAccessor(SearchOptions searchOptions, SearchOptionDiscoverer discoverer) {
        this.searchOptions = searchOptions;
        searchOptionDiscoverer = discoverer;
    }

    /**
     * Changes the value of the search option named {@code name} to the value parsed from the string in
     * {@code stringValue}.
     *
     * @param name        name of the option to set
     * @param stringValue a string representation of an option of any known type
     *
     * @throws IllegalArgumentException if there is no known {@link SearchOptions subclass of SearchOptions} containing
     *                                  a field with an {@link Option} annotation named {@code name}.
     */
    public void setOption(String name, String stringValue) {
        // Lookup ignores case, since the discoverer lowercases both the stored and the requested
        // names.
        SearchOptionDescription searchOptionDescription = searchOptionDiscoverer.getSearchOptionDescriptionByOptionName(name);
        if (searchOptionDescription == null) {
            throw new IllegalArgumentException("Invalid option: " + name);
        }
        OptionGetter optionGetter = searchOptionDescription.getGetter();
        OptionSetter optionSetter = searchOptionDescription.getSetter();
        try {
            Object currentValue = optionGetter.getOption(searchOptions);
            // The current value is passed along with the string, so a converter may base the new
            // value on it.
            Object newValue = searchOptionDescription.getConverter().fromString(currentValue, stringValue);
            // Equal values leave the field untouched, the dirty flag unset and the implication
            // unapplied; Objects.equal treats two nulls as equal.
            if (!Objects.equal(currentValue, newValue)) {
                optionSetter.set(searchOptions, newValue);
                searchOptions.setDirty(true);
                // explicitly set options may imply value changes of others
                searchOptionDescription.getImplication().apply(searchOptions);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException("Failed to set search option '" + name + "'", e);
        } catch (UnknownValueException e) {
            // The converter's message is kept so callers can see why the value was rejected.
            throw new IllegalArgumentException("Failed to set search option '" + name + "': " + e.getMessage(), e);
        }
    }

    /**
     * Returns the value as rendered by the option's converter; throws IllegalArgumentException for
     * an unknown name, with case ignored.
     */
    public String getOption(String name) {
        SearchOptionDescription searchOptionDescription = searchOptionDiscoverer.
                getSearchOptionDescriptionByOptionName(name);
        if (searchOptionDescription == null) {
            throw new IllegalArgumentException("Invalid option: " + name);
        }
        ValueConverter<Object> valueConverter = searchOptionDescription.getConverter();
        OptionGetter optionGetter = searchOptionDescription.getGetter();
        try {
            return valueConverter.toString(optionGetter.getOption(searchOptions));
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException("Failed to get search option '" + name + "'", e);
        }
    }
}
