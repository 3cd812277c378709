package beldetia.sss.search.options.discovery;

import beldetia.sss.search.options.converter.BooleanConverter;
import beldetia.sss.search.options.converter.DefaultEnumConverter;
import beldetia.sss.search.options.converter.DefaultIntConverter;
import beldetia.sss.search.options.converter.NoConverter;
import beldetia.sss.search.options.converter.StringConverter;
import beldetia.sss.search.options.converter.ValueConverter;

import com.google.common.collect.ImmutableMap;

import java.lang.reflect.Field;

/**
 * Utility class for creating {@link ValueConverter}s based on the type of option fields and on
 * the {@code converter} attribute of {@link Option} annotations used with them.
 */
public class ValueConverterFactory {

    /**
     * Boxed and primitive types map to the same converter, so int and Integer fields both get one
     * by default.
     */
    private static final ImmutableMap<Class<?>, Class<? extends ValueConverter<?>>> DEFAULT_CONVERTERS =
            ImmutableMap.<Class<?>, Class<? extends ValueConverter<?>>>of(
                    String.class, StringConverter.class,
                    Integer.class, DefaultIntConverter.class,
                    Integer.TYPE, DefaultIntConverter.class,
                    Boolean.class, BooleanConverter.class,
                    Boolean.TYPE, BooleanConverter.class
            );

    /**
     * If provided converter class is {@link NoConverter}, a default one (see {@link #getDefaultConverter(Field)}) is
     * returned. Otherwise an instance of the converter is returned. The default instance of the class is created every
     * time a converter is requested.
     */
    public static ValueConverter<Object> createConverter(final Class<? extends ValueConverter<?>> converterClass, Field field)
            throws InstantiationException, IllegalAccessException {
        ValueConverter<Object> result;
        // NoConverter in the annotation means the converter is picked from the field's type.
        if (converterClass == NoConverter.class) {
            result = getDefaultConverter(field);
        } else {
            // The converter class needs an accessible no-argument constructor.
            result = (ValueConverter<Object>) converterClass.newInstance();
        }
        return result;
    }

    private static ValueConverter<Object> getDefaultConverter(Field optionField)
            throws IllegalAccessException, InstantiationException {
        Class<?> optionFieldType = optionField.getType();
        // Every enum type shares one generic converter, so no enum needs its own entry in the map.
        if (optionFieldType.isEnum()) {
            return (ValueConverter<Object>) DefaultEnumConverter.class.newInstance();
        } else {
            Class<? extends ValueConverter<?>> defConverterClass = DEFAULT_CONVERTERS.get(optionFieldType);
            // Returns null for types absent from the map, such as long or double.
            return defConverterClass == null ? null : (ValueConverter<Object>) defConverterClass.newInstance();
        }
    }
}
