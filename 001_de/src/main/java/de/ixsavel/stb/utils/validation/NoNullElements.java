/*
 * Bean validation constraint for collections that fails when an element is null. The annotation
 * names the nested Validator, which the validation provider calls for each annotated collection;
 * the message in braces is a key looked up in the provider's message bundle.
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
import java.util.Collection;
import java.util.Objects;

import javax.validation.Constraint;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.Payload;

/**
 * A collection holding a null element is invalid. A null collection itself is left to NotNull.
 */
@Target({METHOD, FIELD, PARAMETER, ANNOTATION_TYPE})
@Retention(RUNTIME)
@Constraint(validatedBy = NoNullElements.Validator.class)
@Documented
public @interface NoNullElements {

    String message() default "{de.ixsavel.stb.utils.validation.NoNullElements.message}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    // Accepts only Collection values, so the annotation is for collection-typed fields, getters
    // and parameters.
    class Validator implements ConstraintValidator<NoNullElements, Collection<?>> {
        @Override
        public boolean isValid(Collection<?> value, ConstraintValidatorContext context) {
            // A null collection passes so that NotNull alone decides it; an empty one passes
            // because allMatch is true with no elements; a list [a, null] fails.
            return value == null || value.stream().allMatch(Objects::nonNull);
        }
    }
}
