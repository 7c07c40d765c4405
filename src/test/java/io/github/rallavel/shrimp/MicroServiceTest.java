/*
 * Runs the microservice end to end over real HTTP and HTTPS: each test builds a service with
 * TestResource and a listener that records lifecycle events, starts it without blocking, sends
 * requests through HttpURLConnection and shuts it down again. The tests expect port 10871 when
 * PORT is unset and paths of the form /NAME/resource. Environment variables and system properties
 * are set per test by annotations, which is how the port, the Env injection, SSL and logging
 * options are driven. Each test must shut its service down so that the next one can bind the same
 * port.
 */
package io.github.rallavel.shrimp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.rallavel.shrimp.jersey.resolvers.Env;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.glassfish.hk2.api.ServiceLocator;
import org.junit.jupiter.api.Test;
import org.junitpioneer.jupiter.SetEnvironmentVariable;
import org.junitpioneer.jupiter.SetSystemProperty;
import org.slf4j.LoggerFactory;

class MicroServiceTest {

	// Logback takes one context name per JVM, so every service here has the same name.
	private static final String NAME = "test";
	/**
	 * Reads response bodies as trees so tests can check single fields and JSON nulls.
	 */
	private static final ObjectMapper JSON = new ObjectMapper();
	/**
	 * Written by answersOverHttps with keytool, then used as both keystore and truststore.
	 */
	private static final String KEYSTORE = "target/ssl/keystore.p12";
	/**
	 * Rewritten by loadsLogConfigFile before each service start that reads it.
	 */
	private static final String LOG_CONFIG = "target/logback-file.xml";

	/**
	 * Registered on every service here, so it answers at /NAME/test and its subpaths.
	 */
	@Path("test")
	public static class TestResource {
		/**
		 * Filled by EnvInjectionResolver; stays null when SHRIMP_TEST is unset, which
		 * answersJsonAndMapsExceptions checks.
		 */
		@Env("SHRIMP_TEST")
		private String env;

		@GET
		@Produces("application/json")
		public Map<String, String> json() {
			return java.util.Collections.singletonMap("env", this.env);
		}

		@GET
		@Path("missing")
		public String missing() {
			// MicroServiceExceptionMapper turns this into status 404 with code, message and
			// developerMessage in a JSON body.
			throw new MicroServiceException(404, "not here", "nothing at this path");
		}

		/**
		 * Declares its own charset, so CharsetUtf8Filter must leave this Content-Type unchanged.
		 */
		@GET
		@Path("latin")
		@Produces("text/plain;charset=ISO-8859-1")
		public String latin() {
			return "caf\u00e9";
		}
	}

	/**
	 * JUnit Jupiter makes a new test instance per test method, so each test starts with an empty
	 * list.
	 */
	private final List<String> events = new ArrayList<>();

	/**
	 * The listener only appends to events, so tests can assert the order of ready, started and
	 * down.
	 */
	private MicroService service() {
		MicroService service = new MicroService(NAME, new MicroService.MicroServiceListener() {
			public void onMicroServiceReady(ServiceLocator serviceLocator) {
				events.add("ready");
			}

			public void onMicroServiceStarted(ServiceLocator serviceLocator) {
				events.add("started");
			}

			public void onMicroServiceShuttedDown() {
				events.add("down");
			}
		});
		service.register(TestResource.class);
		return service;
	}

	/**
	 * Lets test lambdas throw checked exceptions, which Runnable does not allow.
	 */
	interface Check {
		void run() throws Exception;
	}

	/** Starts a service, runs the check against it and shuts it down. */
	private void serve(Check check) throws Exception {
		MicroService service = service();
		service.start(false);
		try {
			check.run();
		} finally {
			// Runs even when the check fails, so the port is released for the next test.
			service.shutdown();
		}
	}

	/**
	 * HttpURLConnection connects lazily; asking for the status sends the request at once.
	 */
	private static HttpURLConnection get(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.getResponseCode();
		return connection;
	}

	private static JsonNode body(HttpURLConnection connection) throws Exception {
		// getInputStream throws for error statuses, so bodies of 4xx and 5xx answers are read from
		// the error stream.
		try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			return JSON.readTree(in);
		}
	}

	private static String url(int port, String path) {
		return "http://localhost:" + port + "/" + NAME + "/" + path;
	}

	@Test
	void startsServesAndShutsDown() throws Exception {
		MicroService service = service();
		service.start(false);
		assertEquals(200, get(url(10871, "test")).getResponseCode());
		// The WADL document being served shows Jersey's generated description is enabled.
		HttpURLConnection wadl = get(url(10871, "application.wadl"));
		assertEquals(200, wadl.getResponseCode());
		assertEquals(java.util.Arrays.asList("ready", "started"), this.events);

		service.shutdown();
		assertEquals(java.util.Arrays.asList("ready", "started", "down"), this.events);
		// After shutdown nothing listens, so opening a plain socket must be refused.
		assertThrows(ConnectException.class, () -> new Socket("localhost", 10871).close());
	}

	@Test
	@SetEnvironmentVariable(key = "PORT", value = "10872")
	void listensOnPort() throws Exception {
		serve(() -> assertEquals(200, get(url(10872, "test")).getResponseCode()));
	}

	@Test
	void answersJsonAndMapsExceptions() throws Exception {
		serve(() -> {
			HttpURLConnection ok = get(url(10871, "test"));
			assertEquals(200, ok.getResponseCode());
			// SHRIMP_TEST is unset here, so the injected field is null and is written as JSON
			// null.
			assertTrue(body(ok).get("env").isNull());

			HttpURLConnection missing = get(url(10871, "test/missing"));
			assertEquals(404, missing.getResponseCode());
			JsonNode error = body(missing);
			assertEquals(404, error.get("code").asInt());
			assertEquals("not here", error.get("message").asText());
			assertEquals("nothing at this path", error.get("developerMessage").asText());
		});
	}

	@Test
	@SetEnvironmentVariable(key = "SHRIMP_TEST", value = "from the environment")
	void injectsEnv() throws Exception {
		serve(() -> assertEquals("from the environment", body(get(url(10871, "test"))).get("env").asText()));
	}

	@Test
	void setsRequestIdRuntimeAndCharset() throws Exception {
		serve(() -> {
			HttpURLConnection first = get(url(10871, "test"));
			HttpURLConnection second = get(url(10871, "test"));
			String id = first.getHeaderField("X-Request-Id");
			// A UUID string is 36 characters: 32 hex digits and 4 hyphens.
			assertEquals(36, id.length());
			// Two requests must get different ids, since the filter makes a new one per request.
			assertNotEquals(id, second.getHeaderField("X-Request-Id"));
			assertTrue(Long.parseLong(first.getHeaderField("X-Runtime")) >= 0);
			// The resource declares application/json without a charset; CharsetUtf8Filter adds
			// UTF-8.
			assertEquals("application/json;charset=UTF-8", first.getContentType());
			assertEquals("text/plain;charset=ISO-8859-1", get(url(10871, "test/latin")).getContentType());
		});
	}

	@Test
	@SetSystemProperty(key = "app.title", value = "shrimp")
	@SetSystemProperty(key = "app.version", value = "1.2.3")
	void catTellsTitleAndVersion() throws Exception {
		serve(() -> {
			// CatResource reads app.title and app.version, set for this test by annotations.
			HttpURLConnection cat = get(url(10871, "cat"));
			assertEquals(200, cat.getResponseCode());
			JsonNode info = body(cat);
			assertEquals("shrimp", info.get("title").asText());
			assertEquals("1.2.3", info.get("version").asText());
		});
	}

	@Test
	@SetEnvironmentVariable(key = "KEYSTORE_FILE", value = KEYSTORE)
	@SetEnvironmentVariable(key = "KEYSTORE_PASS", value = "secret")
	@SetEnvironmentVariable(key = "TRUSTSTORE_FILE", value = KEYSTORE)
	@SetEnvironmentVariable(key = "TRUSTSTORE_PASS", value = "secret")
	void answersOverHttps() throws Exception {
		File keystore = new File(KEYSTORE);
		keystore.getParentFile().mkdirs();
		// keytool refuses an alias that already exists, so an old store from an earlier run is
		// removed first.
		keystore.delete();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", NAME,
			"-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-storetype", "PKCS12",
			"-keystore", KEYSTORE, "-storepass", "secret", "-keypass", "secret").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			store.load(in, "secret".toCharArray());
		}
		// The certificate is self-signed, so the client trusts exactly the generated store instead
		// of the JDK defaults.
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(store);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, trust.getTrustManagers(), null);

		serve(() -> {
			HttpsURLConnection https = (HttpsURLConnection) new URL("https://localhost:10871/" + NAME + "/test").openConnection();
			https.setSSLSocketFactory(ssl.getSocketFactory());
			assertEquals(200, https.getResponseCode());
		});
	}

	@Test
	@SetEnvironmentVariable(key = "KEYSTORE_FILE", value = "pom.xml")
	void refusesKeystoreWithoutPassword() {
		// Only KEYSTORE_FILE is set, so start must fail before serving, with the message below.
		IllegalArgumentException err = assertThrows(IllegalArgumentException.class, () -> service().start(false));
		assertEquals("Want SSL? Please specify also KEYSTORE_PASS, TRUSTSTORE and TRUSTSTORE_PASS", err.getMessage());
	}

	@Test
	@SetEnvironmentVariable(key = "LOG_CONFIG_FILE", value = "")
	@SetEnvironmentVariable(key = "LOG_LEVEL", value = "INFO")
	void logsToConsoleWithoutConfigFile() throws Exception {
		serve(() -> {
			// With LOG_CONFIG_FILE empty, the root logger is expected to have exactly one
			// appender, named console, at LOG_LEVEL.
			ch.qos.logback.classic.Logger root = ((LoggerContext) LoggerFactory.getILoggerFactory()).getLogger("ROOT");
			Iterator<Appender<ILoggingEvent>> appenders = root.iteratorForAppenders();
			assertEquals("console", appenders.next().getName());
			assertFalse(appenders.hasNext());
			assertEquals(Level.INFO, root.getLevel());
		});
	}

	@Test
	@SetEnvironmentVariable(key = "LOG_CONFIG_FILE", value = LOG_CONFIG)
	void loadsLogConfigFile() throws Exception {
		// A valid file sets the shrimp.file logger to WARN, which the first check reads back.
		Files.write(new File(LOG_CONFIG).toPath(), "<configuration><logger name=\"shrimp.file\" level=\"WARN\"/></configuration>".getBytes(StandardCharsets.UTF_8));
		serve(() -> assertEquals(Level.WARN, ((LoggerContext) LoggerFactory.getILoggerFactory()).getLogger("shrimp.file").getLevel()));
		// A malformed file must not leave the root logger without any appender.
		Files.write(new File(LOG_CONFIG).toPath(), "<configuration><logger".getBytes(StandardCharsets.UTF_8));
		serve(() -> assertTrue(((LoggerContext) LoggerFactory.getILoggerFactory()).getLogger("ROOT").iteratorForAppenders().hasNext()));
	}
}
