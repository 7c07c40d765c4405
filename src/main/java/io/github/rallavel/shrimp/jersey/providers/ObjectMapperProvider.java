package io.github.rallavel.shrimp.jersey.providers;

import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Hands the one shared Jackson {@link ObjectMapper} to Jersey's JSON support.
 */
@Provider
public class ObjectMapperProvider implements ContextResolver<ObjectMapper> {

	/**
	 * Built once and returned for every type, so any setting made on it applies to all JSON.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * @return the shared object mapper, whatever the type.
	 */
	@Override
	public ObjectMapper getContext(Class<?> type) {
		return MAPPER;
	}
}
