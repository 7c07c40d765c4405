package io.github.rallavel.shrimp.jersey.filters;

import java.util.UUID;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.container.PreMatching;

/**
 * Gives each request a new random id in its X-Request-Id header, and returns it in the response.
 */
@PreMatching
public class RequestIdFilter implements ContainerRequestFilter, ContainerResponseFilter {

	/**
	 * The header that carries the request id.
	 */
	public static final String REQUEST_ID = "X-Request-Id";

	/**
	 * Sets a new request id on the request.
	 */
	@Override
	public void filter(ContainerRequestContext request) {
		// Runs before matching, and any id the client sent is overwritten. A random UUID string is
		// 36 characters long.
		request.getHeaders().putSingle(REQUEST_ID, UUID.randomUUID().toString());
	}

	/**
	 * Copies the request id to the response.
	 */
	@Override
	public void filter(ContainerRequestContext request, ContainerResponseContext response) {
		// Read back from the request, so the response carries the same id the resources saw.
		response.getHeaders().putSingle(REQUEST_ID, request.getHeaderString(REQUEST_ID));
	}
}
