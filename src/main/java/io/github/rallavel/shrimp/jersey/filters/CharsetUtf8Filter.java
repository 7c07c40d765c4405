package io.github.rallavel.shrimp.jersey.filters;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;

/**
 * Sets charset=UTF-8 on a response's Content-Type that names no charset.
 */
public class CharsetUtf8Filter implements ContainerResponseFilter {

	/**
	 * Adds the charset where the media type has none; a response without a Content-Type is left alone.
	 */
	@Override
	public void filter(ContainerRequestContext request, ContainerResponseContext response) {
		MediaType type = response.getMediaType();
		// A charset the resource chose, such as ISO-8859-1, is kept. Only a missing one becomes
		// UTF-8.
		if(type != null && !type.getParameters().containsKey(MediaType.CHARSET_PARAMETER)) {
			// putSingle replaces the header, so the response carries exactly one Content-Type.
			response.getHeaders().putSingle(HttpHeaders.CONTENT_TYPE, type.withCharset("UTF-8"));
		}
	}
}
