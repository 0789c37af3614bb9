package de.ixsavel.stb.utils.validation;

import static java.lang.annotation.ElementType.ANNOTATION_TYPE;
import static java.lang.annotation.ElementType.FIELD;
import static java.lang.annotation.ElementType.METHOD;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.Payload;

/**
 * Marks a boolean {@code isX()} method of a bean as a check: the bean is valid when the method
 * returns true. The message names the rule, usually as a key of ValidationMessages.properties.
 */
@Target({METHOD, FIELD, ANNOTATION_TYPE})
@Retention(RUNTIME)
@Constraint(validatedBy = ValidationMethod.Validator.class)
@Documented
public @interface ValidationMethod {

    String message() default "is not valid";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    class Validator implements ConstraintValidator<ValidationMethod, Boolean> {
        @Override
        public boolean isValid(Boolean value, ConstraintValidatorContext context) {
            return Boolean.TRUE.equals(value);
        }
    }
}
