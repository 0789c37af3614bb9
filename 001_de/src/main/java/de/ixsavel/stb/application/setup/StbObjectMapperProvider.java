/*
 * Supplies the one injected ObjectMapper to JAX-RS for every requested type, so JSON providers use
 * the mapper that StbApplication creates and binds.
 */
package de.ixsavel.stb.application.setup;

import com.fasterxml.jackson.databind.ObjectMapper;

import javax.inject.Inject;
import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

@Provider
public class StbObjectMapperProvider implements ContextResolver<ObjectMapper> {

	private final ObjectMapper defaultObjectMapper;

	@Inject
	public StbObjectMapperProvider(ObjectMapper defaultObjectMapper) {
		this.defaultObjectMapper = defaultObjectMapper;
	}

	@Override
	public ObjectMapper getContext(Class<?> type) {
		return defaultObjectMapper;
	}

}
