package io.github.rallavel.shrimp.jersey;

import io.github.rallavel.shrimp.MicroServiceException;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Turns a {@link MicroServiceException} into an HTTP error with a JSON body.
 */
@Provider
public class MicroServiceExceptionMapper implements ExceptionMapper<MicroServiceException> {

	/**
	 * @return a response with the exception's code as status and its code, message and developer message as body.
	 */
	@Override
	public Response toResponse(MicroServiceException exception) {
		// The LinkedHashMap keeps the body keys in the order code, message, developerMessage.
		Map<String, Object> body = new LinkedHashMap<>();
		body.put("code", exception.getCode());
		body.put("message", exception.getMessage());
		body.put("developerMessage", exception.getDeveloperMessage());
		// The code doubles as the HTTP status, so it must lie between 100 and 599. The explicit
		// type keeps the body JSON whatever the request accepts.
		return Response.status(exception.getCode()).entity(body).type(MediaType.APPLICATION_JSON_TYPE).build();
	}
}
