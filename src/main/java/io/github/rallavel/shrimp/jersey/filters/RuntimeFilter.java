package io.github.rallavel.shrimp.jersey.filters;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.container.PreMatching;

/**
 * Sets the X-Runtime response header to the milliseconds that the request took.
 */
@PreMatching
public class RuntimeFilter implements ContainerRequestFilter, ContainerResponseFilter {

	/**
	 * The class-name prefix keeps this property apart from other request properties.
	 */
	private static final String START_TIME = RuntimeFilter.class.getName() + ".start";

	/**
	 * Notes when the request comes in.
	 */
	@Override
	public void filter(ContainerRequestContext request) {
		request.setProperty(START_TIME, System.currentTimeMillis());
	}

	/**
	 * Sets X-Runtime on the response.
	 */
	@Override
	public void filter(ContainerRequestContext request, ContainerResponseContext response) {
		// The request filter must have run first, since it stores the start time as a Long.
		long start = (Long) request.getProperty(START_TIME);
		// Wall-clock milliseconds: a start at 1000 and an end at 1042 give X-Runtime 42.
		response.getHeaders().putSingle("X-Runtime", System.currentTimeMillis() - start);
	}
}
