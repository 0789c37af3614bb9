/*
 * Logs each JAX-RS request on its way in and its response status on its way out, both at info
 * level; being a Provider that implements both filter interfaces, one instance serves both phases.
 */
package de.ixsavel.stb.application;

import java.io.IOException;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs method and URI of each request and the status of its response.
 */
@Provider
public class CustomLoggingFilter implements ContainerRequestFilter, ContainerResponseFilter {

    private static final Logger logger = LoggerFactory.getLogger(CustomLoggingFilter.class);

    /**
     * Runs before the resource method and logs only method and full request URI, never headers or
     * body.
     */
    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {
        logger.info("Request {} {}", requestContext.getMethod(), requestContext.getUriInfo().getRequestUri());
    }

    @Override
    public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext)
            throws IOException {
        logger.info("Response {} {}: {}", requestContext.getMethod(), requestContext.getUriInfo().getRequestUri(),
                responseContext.getStatus());
    }
}
