/*
 * Bean Validation constraint that accepts a value only when its toString text equals one of the
 * listed strings; the nested Validator copies the list from the annotation in initialize, and
 * isValid, which the framework calls afterwards, checks against that copy.
 */
package de.ixsavel.stb.utils.validation;

import static java.lang.annotation.ElementType.ANNOTATION_TYPE;
import static java.lang.annotation.ElementType.FIELD;
import static java.lang.annotation.ElementType.METHOD;
import static java.lang.annotation.ElementType.PARAMETER;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.Target;
import java.util.Arrays;

import javax.validation.Constraint;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.Payload;

/**
 * The value's text must be one of the given values. A null value is left to NotNull.
 */
@Target({METHOD, FIELD, PARAMETER, ANNOTATION_TYPE})
@Retention(RUNTIME)
@Constraint(validatedBy = OneOf.Validator.class)
@Documented
public @interface OneOf {

    String[] value();

    String message() default "{de.ixsavel.stb.utils.validation.OneOf.message}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    class Validator implements ConstraintValidator<OneOf, Object> {
        private String[] values;

        @Override
        public void initialize(OneOf constraint) {
            this.values = constraint.value();
        }

        @Override
        public boolean isValid(Object value, ConstraintValidatorContext context) {
            // The match is exact and case-sensitive on toString, so an enum constant passes when
            // its name is listed and its toString is not overridden. With an empty list every
            // non-null value fails, and null always passes.
            return value == null || Arrays.asList(values).contains(value.toString());
        }
    }
}
