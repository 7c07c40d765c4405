package io.github.rallavel.shrimp.jersey;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * Tells the title and version of the application, as set by MicroService from the jar's manifest.
 */
@Path("cat")
public class CatResource {

	/**
	 * @return the system properties app.title and app.version, null where unset.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Map<String, String> cat() {
		// The LinkedHashMap keeps title before version in the JSON. An unset property keeps its
		// key, with a null value.
		Map<String, String> info = new LinkedHashMap<>();
		info.put("title", System.getProperty("app.title"));
		info.put("version", System.getProperty("app.version"));
		return info;
	}
}
