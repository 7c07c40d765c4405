package io.github.rallavel.shrimp.example;

import io.github.rallavel.shrimp.BaseOptions;
import io.github.rallavel.shrimp.MicroService;
import io.github.rallavel.shrimp.utils.Environment;

import org.glassfish.hk2.api.ServiceLocator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts a microservice with one resource, {@link HelloResource}.
 */
public class Example {

	private static final Logger LOG = LoggerFactory.getLogger(Example.class);

	/**
	 * Starts the service named by APP_NAME ("example" when unset) and waits until it is stopped.
	 * 
	 * @param args not used.
	 */
	public static void main(String[] args) {
		// The name also prefixes every path, so with the option unset the resource answers under
		// /example/hello.
		String name = Environment.stringValue().apply(BaseOptions.OPT_APP_NAME).orElse("example");
		MicroService service = new MicroService(name, new MicroService.MicroServiceListener() {
			public void onMicroServiceReady(ServiceLocator serviceLocator) {
				LOG.info("ready with locator {}", serviceLocator.getName());
			}

			public void onMicroServiceStarted(ServiceLocator serviceLocator) {
				LOG.info("started");
			}

			public void onMicroServiceShuttedDown() {
				LOG.info("shut down");
			}
		});
		// Only HelloResource is registered, yet cat also answers, as the tests show with
		// TestResource.
		service.register(HelloResource.class);
		service.start();
	}
}
