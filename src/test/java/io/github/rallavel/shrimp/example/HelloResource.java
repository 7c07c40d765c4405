package io.github.rallavel.shrimp.example;

import io.github.rallavel.shrimp.MicroServiceException;
import io.github.rallavel.shrimp.jersey.resolvers.Env;
import io.github.rallavel.shrimp.utils.Strings;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * Greets whoever is named in the query, and tells the value of the GREETING option.
 */
@Path("hello")
public class HelloResource {

	/**
	 * Null when GREETING is unset. It still goes into the body, as a null value.
	 */
	@Env("GREETING")
	private String greeting;

	/**
	 * @param name whom to greet.
	 * @return a JSON object with the name and the GREETING option.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Map<String, String> hello(@QueryParam("name") String name) {
		// An empty name, as in hello?name=, is refused like a missing one. The mapper turns this
		// into a 400 JSON error.
		if(Strings.isNullOrEmpty().test(name)) {
			throw new MicroServiceException(400, "name is missing", "Add the query parameter name, e.g. hello?name=world");
		}
		Map<String, String> body = new LinkedHashMap<>();
		body.put("hello", name);
		body.put("greeting", this.greeting);
		return body;
	}
}
