package beldetia.sss.search.options.discovery;

import beldetia.sss.search.options.annotations.Option;
import beldetia.sss.search.options.converter.ValueConverter;
import beldetia.sss.search.options.implication.OptionImplication;

import com.google.common.base.Preconditions;

/**
 * Describes a field with {@link Option} annotation in a {@link SearchOptions} instance and
 * some of its related aspects: the value converter and the implication.
 * <p> Also provides a method for setting (as in {@link java.lang.reflect.Field#set(Object, Object)}) the value
 * of the described field in a {@link SearchOptions} instance.
 */
public class SearchOptionDescription {
    /**
     * One instance exists per Option annotation, so a field with several annotations gets several
     * descriptions over the same field.
     */
    private final Option optionAnnotation;
    private final ValueConverter<Object> valueConverter;
    private final OptionImplication<Object> implication;
    private final OptionGetter optionGetter;
    private final OptionSetter optionSetter;

    /**
     * The setter is passed before the getter, the reverse of the field order.
     */
    public SearchOptionDescription(Option optionAnnotation,
                                   ValueConverter<Object> valueConverter,
                                   OptionImplication<Object> implication,
                                   OptionSetter optionSetter,
                                   OptionGetter optionGetter) {
        // All five parts are mandatory; a null fails here with NullPointerException, such as a
        // converter for a field type that has no default.
        Preconditions.checkNotNull(optionAnnotation);
        Preconditions.checkNotNull(valueConverter);
        Preconditions.checkNotNull(implication);
        Preconditions.checkNotNull(optionSetter);
        Preconditions.checkNotNull(optionGetter);
        this.optionAnnotation = optionAnnotation;
        this.valueConverter = valueConverter;
        this.implication = implication;
        this.optionSetter = optionSetter;
        this.optionGetter = optionGetter;
    }

    public Option getOptionAnnotation() {
        return optionAnnotation;
    }

    public ValueConverter<Object> getConverter() {
        return valueConverter;
    }

    public OptionImplication<Object> getImplication() {
        return implication;
    }

    public OptionGetter getGetter() {
        return optionGetter;
    }

    public OptionSetter getSetter() {
        return optionSetter;
    }
}
