/*
 * Builds an immutable list of option descriptions for a SearchOptions class and caches it per
 * class. It walks the declared fields of the class and every superclass, and reads single and
 * repeated option annotations. Each annotated field is made accessible, and each annotation on it
 * gets a converter, a fresh implication instance, and a getter and setter over that field.
 */
package beldetia.sss.search.options.discovery;

import beldetia.sss.search.SearchOptions;
import beldetia.sss.search.options.annotations.Option;
import beldetia.sss.search.options.annotations.Options;
import beldetia.sss.search.options.converter.ValueConverter;
import beldetia.sss.search.options.implication.OptionImplication;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility class for collecting all the descriptions of options by looking at the annotations of the fields
 * of the {@link SearchOptions} subclasses.
 */
public class SearchOptionDescriptionCollector {

    /**
     * Plain HashMap cache; it is only touched inside the synchronized getOptionDescriptions, which
     * makes concurrent first lookups safe.
     */
    private static Map<Class<? extends SearchOptions>, ImmutableCollection<SearchOptionDescription>>
            descriptionsByClass = new HashMap<>();

    /**
     * Returns a collection of SearchOptionDescriptions for the {@code searchOptions} class.
     */
    public static synchronized ImmutableCollection<SearchOptionDescription> getOptionDescriptions(Class<? extends SearchOptions> searchOptions) throws Exception {
        ImmutableCollection<SearchOptionDescription> result = descriptionsByClass.get(searchOptions);
        // On a miss the list is collected and stored; if collection throws, nothing is cached, so
        // the next call tries again.
        if (result == null) {
            result = collectAllOptionDescriptions(searchOptions);
            descriptionsByClass.put(searchOptions, result);
        }
        return result;
    }

    /**
     * Returns a list of all the SearchOptionDescriptions in all the fields
     * annotated with {@link Option}s.
     */
    private static ImmutableCollection<SearchOptionDescription> collectAllOptionDescriptions(Class<? extends SearchOptions> options)
            throws Exception {
        ImmutableList.Builder<SearchOptionDescription> resultBuilder = ImmutableList.builder();
        Collection<Field> fields = collectAllFields(options);
        for (Field field : fields) {
            Collection<Option> optionAnnotations = getOptionAnnotations(field);
            if (optionAnnotations.isEmpty()) {
                continue;
            }
            // Needed so the getter and setter built below can read and write private fields
            // without IllegalAccessException.
            field.setAccessible(true);
            // A field yields one description per annotation, all sharing the same Field; a field
            // with one Option plus an Options holding two entries gives three descriptions.
            for (Option optionAnnotation: optionAnnotations) {
                // For a field type with no default converter this is null, and the description
                // constructor's null check then throws, aborting collection for the whole class.
                ValueConverter<Object> converter = ValueConverterFactory.createConverter(optionAnnotation.converter(), field);
                // Requires an accessible no-argument constructor; every description gets its own
                // implication instance.
                OptionImplication<Object> implication = (OptionImplication<Object>) optionAnnotation.implication().newInstance();
                resultBuilder.add(new SearchOptionDescription(optionAnnotation,
                        converter,
                        implication,
                        new OptionSetter(field),
                        new OptionGetter(field)));
            }
        }

        return resultBuilder.build();
    }

    private static Collection<Option> getOptionAnnotations(Field field) {
        List<Option> result = new ArrayList<>();
        Option optionAnnotation = field.getAnnotation(Option.class);
        if (optionAnnotation != null) {
            result.add(optionAnnotation);
        }
        // A field may carry both annotations; the single Option comes first, then the grouped ones
        // in their declared order.
        Options optionsAnnotation = field.getAnnotation(Options.class);
        if (optionsAnnotation != null) {
            result.addAll(Arrays.asList(optionsAnnotation.value()));
        }
        return result;
    }

    private static Collection<Field> collectAllFields(Class<? extends SearchOptions> searchOptionsClass) {
        // collect declared fields of the class and all of its superclasses
        List<Field> result = new ArrayList<>();
        Class<?> currentClass = searchOptionsClass;
        while (currentClass != null) {
            // getDeclaredFields covers private and static fields of each level; the loop stops
            // after Object, whose superclass is null, and lists subclass fields before superclass
            // fields.
            result.addAll(Arrays.asList(currentClass.getDeclaredFields()));
            currentClass = currentClass.getSuperclass();
        }
        return result;
    }
}
