/*
 * Runtime-retained field annotation that gives an option its name, plus an optional converter
 * class, a deprecation flag and an implication class; unset converter and implication default to
 * NoConverter and NoImplication.
 */
package beldetia.sss.search.options.annotations;

import beldetia.sss.search.options.converter.NoConverter;
import beldetia.sss.search.options.converter.ValueConverter;
import beldetia.sss.search.options.implication.NoImplication;
import beldetia.sss.search.options.implication.OptionImplication;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Option {
    String name();

    Class<? extends ValueConverter<?>> converter() default NoConverter.class;

    boolean deprecated() default false;

    Class<? extends OptionImplication> implication() default NoImplication.class;
}
