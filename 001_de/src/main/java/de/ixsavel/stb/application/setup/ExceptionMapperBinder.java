package de.ixsavel.stb.application.setup;

import de.ixsavel.stb.errors.ConstraintViolationExceptionMapper;

import javax.inject.Singleton;
import javax.ws.rs.ext.ExceptionMapper;

import org.glassfish.hk2.utilities.binding.AbstractBinder;

/**
 * Binds the project's exception mappers, so that Jersey takes them in place of its own.
 */
public class ExceptionMapperBinder extends AbstractBinder {

    /**
     * With true, bean validation failures are answered by ConstraintViolationExceptionMapper
     * (400 with an ErrorMessage); with false, Jersey's own mapper answers them.
     */
    private final boolean mapValidationErrors;

    public ExceptionMapperBinder(boolean mapValidationErrors) {
        this.mapValidationErrors = mapValidationErrors;
    }

    @Override
    protected void configure() {
        if (mapValidationErrors) {
            bind(ConstraintViolationExceptionMapper.class).to(ExceptionMapper.class).in(Singleton.class);
        }
    }
}
