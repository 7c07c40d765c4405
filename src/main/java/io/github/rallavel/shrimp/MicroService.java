package io.github.rallavel.shrimp;

import ch.qos.logback.classic.BasicConfigurator;
import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.pattern.PatternLayoutEncoderBase;

import io.github.rallavel.shrimp.jersey.CatResource;
import io.github.rallavel.shrimp.jersey.MicroServiceExceptionMapper;
import io.github.rallavel.shrimp.jersey.filters.CharsetUtf8Filter;
import io.github.rallavel.shrimp.jersey.filters.RequestIdFilter;
import io.github.rallavel.shrimp.jersey.filters.RuntimeFilter;
import io.github.rallavel.shrimp.jersey.providers.ObjectMapperProvider;
import io.github.rallavel.shrimp.jersey.resolvers.Env;
import io.github.rallavel.shrimp.jersey.resolvers.EnvInjectionResolver;
import io.github.rallavel.shrimp.utils.Environment;
import io.github.rallavel.shrimp.utils.Strings;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.inject.Singleton;

import org.glassfish.grizzly.GrizzlyFuture;
import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.grizzly.ssl.SSLContextConfigurator;
import org.glassfish.grizzly.ssl.SSLEngineConfigurator;
import org.glassfish.hk2.api.InjectionResolver;
import org.glassfish.hk2.api.ServiceLocator;
import org.glassfish.hk2.api.ServiceLocatorFactory;
import org.glassfish.hk2.api.TypeLiteral;
import org.glassfish.hk2.utilities.ServiceLocatorUtilities;
import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.logging.LoggingFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.slf4j.LoggerFactory;

public class MicroService {

	private static final Logger LOG = Logger.getLogger(MicroService.class.getName());
	private static final String DEFAULT_LOCATOR_NAME = "default";
	private static final String DEFAULT_LOGGER_LAYOUT = "%d{yyyy-MM-dd HH:mm:ss.SSS}|[%thread]|%level|%contextName|%logger{0}|%msg%n";
	

	private final String name;
	private final MicroServiceListener listener;	
	private final ResourceConfig config;
	private final int port;
	private HttpServer server;
	
	/**
	 * Creates a new instance of class.
	 * 
	 * @param name		the name of the microservice.
	 * @param listener	an optional listener for microservice booting events.	
	 */
	public MicroService(String name, MicroServiceListener listener) {
		this.name = name;
		this.listener = listener;		
		// The port comes from the PORT option, or DEFAULT_PORT when it is unset.
		this.port = Integer.valueOf(Environment.stringValue().apply(BaseOptions.OPT_PORT).orElse(BaseOptions.DEFAULT_PORT).trim());
		
		// Set system properties
		try {
			Package pkg = this.getClass().getPackage();
			// System.setProperty throws on a null value, so when the manifest has no
			// implementation title or version the catch below skips these properties.
			System.setProperty("app.title", pkg.getImplementationTitle());
			System.setProperty("app.version", pkg.getImplementationVersion());
		} catch (Exception ex) { }
		
		// Set ResourceConfig
		this.config = new ResourceConfig();
		// Auto-discovery and META-INF lookup are off, so only the components registered below or
		// through register() are deployed.
		this.config.property("jersey.config.disableMetainfServicesLookup", true);
		this.config.property("jersey.config.disableAutoDiscovery", true);	
		this.config.property("jersey.config.disableJsonProcessing", true);
		this.config.property("jersey.config.disableMoxyJson", true);
		
		// Registers the available exception mappers.
		config.register(MicroServiceExceptionMapper.class);
		// Pojo <=> JSON
		config.register(ObjectMapperProvider.class);	
		config.register(JacksonFeature.class);
		// HTTP traffic tracer
		config.register(LoggingFeature.class);
		// Adds a request-uuid to each request.
		config.register(RequestIdFilter.class);
		// Filters and resources must be registered before start(), because createServer hands this
		// config to Grizzly.
		config.register(RuntimeFilter.class);
		// Set charset=UTF-8 to content-type header.
		config.register(CharsetUtf8Filter.class);		
		config.register(CatResource.class);
	}
	
	public void addProperties(Map<String, Object> properties) {
		this.config.addProperties(properties);
	}
	
	public void property(String name, Object propertyValue) {
		this.config.property(name,  propertyValue);
	}
	
	/**
	 * Registers the supplied object as a component of the resource configuration. 
	 * 
	 * @param component - the JAX-RS component instance to be registered in the configuration. The class needs to be annotated with {@link javax.ws.rs.Path @Path} 
	 * 				      and registered manually in case scanning is disabled.
	 */
	public void register(Object component) {
		this.config.register(component);
	}
	
	/**
	 * Registers the supplied class as a component of the resource configuration. The registered components will be later instantiated by the underlying 
	 * injection framework and injected where necessary.
	 * 
	 * @param componentClass - the JAX-RS component class to be registered in the configuration. The class needs to be annotated with {@link javax.ws.rs.Path @Path} 
	 * 						   and registered manually in case auto-discovery is disabled.
	 */
	public void register(Class<?> componentClass) {
		this.config.register(componentClass);
	}
	
	/**
	 * Start the microservice.
	 */
	public final void start() {
		start(true);
	}
	
	/**
	 * Start the microservice.
	 * 
	 * @param join whether we should wait until the server is stopped.
	 */
	public final void start(boolean join) {		
		LoggerContext lc = (LoggerContext)LoggerFactory.getILoggerFactory();
		lc.setName(this.name);
		
		// ------------------------------------------
		// WANT ALL THE DETAILS? SET 'LOG_LEVEL=DEBUG'
		Level logLevel = Level.toLevel(Environment.stringValue().apply(BaseOptions.OPT_LOG_LEVEL).orElse(BaseOptions.DEFAULT_LOG_LEVEL));
		if(logLevel == Level.DEBUG) {
			config.property(LoggingFeature.LOGGING_FEATURE_VERBOSITY_SERVER, LoggingFeature.Verbosity.HEADERS_ONLY);
			// Jersey traffic is logged at SEVERE, so it shows up even when the java.util.logging
			// root level is strict.
			config.property(LoggingFeature.LOGGING_FEATURE_LOGGER_LEVEL_SERVER, java.util.logging.Level.SEVERE.getName());
			
			Logger.getLogger("org.apache.http.wire").setLevel(java.util.logging.Level.FINEST);
			System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.SimpleLog");
			System.setProperty("org.apache.commons.logging.simplelog.showdatetime", "true");		
			System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.http", "INFO");
			System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.http.wire", "DEBUG");
			
			Package pkg = this.getClass().getPackage();
			
			ch.qos.logback.classic.Logger appLogger = lc.getLogger(pkg.getName());
			if(appLogger != null) {
				appLogger.setLevel(logLevel);
			}
		}		
		String logbackFileRef = Environment.stringValue().apply(BaseOptions.OPT_LOG_CONFIG_FILE).orElse(BaseOptions.DEFAULT_LOG_CONFIG_FILE);
		// The default file name is never empty, so the console-appender branch runs only when
		// LOG_CONFIG_FILE is set to an empty value.
		if(!Strings.isNullOrEmpty().test(logbackFileRef)) {
			File configFile = new File(logbackFileRef);		
			if(configFile.exists()) {
				try {
					JoranConfigurator configurator = new JoranConfigurator();
					configurator.setContext(lc);
					// reset() drops existing appenders and levels before Joran loads the file; if
					// loading fails, the catch below puts back Logback's basic console setup.
					lc.reset();
					configurator.doConfigure(configFile);
					LoggerFactory.getLogger(MicroService.class).info("Logback configured with file {}", configFile);
				} catch(Exception err) {
					BasicConfigurator basicConfigurator = new BasicConfigurator();
					basicConfigurator.setContext(lc);
					basicConfigurator.configure(lc);
					LoggerFactory.getLogger(MicroService.class).error("loading Logback configuration file {}", configFile.getAbsolutePath(), err);
		        }
			}			
		} else {
			PatternLayoutEncoderBase<ILoggingEvent> ple = new PatternLayoutEncoder();
	        ple.setPattern(DEFAULT_LOGGER_LAYOUT);
	        ple.setContext(lc);
	        ple.start();
	        
	        ConsoleAppender appender = new ConsoleAppender();
	        appender.setContext(lc);
	        appender.setName("console");
	        appender.setEncoder(ple);
	        appender.start();
	        
	        ch.qos.logback.classic.Logger log = lc.getLogger("ROOT");
	        // ROOT's earlier appenders, such as Logback's default console, are dropped, so each
	        // event is printed once on the console.
	        log.setAdditive(false);
	        log.setLevel(logLevel);
	        log.detachAndStopAllAppenders();
	        log.addAppender(appender);
		}
		
		// Binds the @Env injection resolver into a named HK2 locator.
		ServiceLocator serviceLocator = ServiceLocatorFactory.getInstance().create(MicroService.DEFAULT_LOCATOR_NAME);
		ServiceLocatorUtilities.bind(serviceLocator, new AbstractBinder() {					
			@Override
			protected void configure() {									
				bind(EnvInjectionResolver.class)
				.to(new TypeLiteral<InjectionResolver<Env>>() {})
				.in(Singleton.class);					
			}
		});
		
		// The listener sees the locator before the server is created, so its bindings and
		// registrations are included when Jersey is deployed.
		if(listener != null) {
			listener.onMicroServiceReady(serviceLocator);
		}					
		
		this.server = createServer(serviceLocator);
		runServer(serviceLocator, join);
	}
			
	private boolean withSSL() {
		String keyStoreFile = Environment.stringValue().apply(BaseOptions.OPT_KEYSTORE_FILE).orElse("");

		// Uses the same test as createServer, so the logged URI scheme matches the listener that
		// was actually created.
		return (!Strings.isNullOrEmpty().test(keyStoreFile) && java.nio.file.Paths.get(keyStoreFile).toFile().exists());
	}
	
	private String getServerUri(boolean withSslEnabled) {	
		String protocol = (withSslEnabled) ? "https" : "http";

		return (this.name != null && !this.name.isEmpty())
			? String.format(Locale.US, "%1$s://0.0.0.0:%2$d/%3$s/", protocol, this.port, this.name)
			: String.format(Locale.US, "%1$s://0.0.0.0:%2$d/", protocol, this.port);
	}

	private HttpServer createServer(ServiceLocator serviceLocator) {
		String keyStoreFile = Environment.stringValue().apply(BaseOptions.OPT_KEYSTORE_FILE).orElse("");
		// Falls back to plain HTTP when KEYSTORE_FILE is unset or names a file that does not
		// exist; SSL errors only arise for a keystore that exists.
		if(Strings.isNullOrEmpty().test(keyStoreFile) || !java.nio.file.Paths.get(keyStoreFile).toFile().exists()) {
			URI baseJerseyUri = URI.create(getServerUri(false));
			
			// A plain HTTP server listener.
			return (serviceLocator == null)
				? GrizzlyHttpServerFactory.createHttpServer(baseJerseyUri, config, ServiceLocatorFactory.getInstance().create(MicroService.DEFAULT_LOCATOR_NAME))
				: GrizzlyHttpServerFactory.createHttpServer(baseJerseyUri, config, serviceLocator);
		}
		
		String keyStorePass = Environment.stringValue().apply(BaseOptions.OPT_KEYSTORE_PASS).orElse("");
		if (Strings.isNullOrEmpty().test(keyStorePass)) {
			// Once a keystore file exists, every missing SSL option is fatal; the exception leaves
			// start() before any server is created.
			throw new IllegalArgumentException("Want SSL? Please specify also KEYSTORE_PASS, TRUSTSTORE and TRUSTSTORE_PASS");
		}
		
		String trustStoreFile = Environment.stringValue().apply(BaseOptions.OPT_TRUSTSTORE_FILE).orElse("");
		if (Strings.isNullOrEmpty().test(trustStoreFile)) {
			throw new IllegalArgumentException("Want SSL? Please specify also TRUSTSTORE and TRUSTSTORE_PASS");
		}
		String trustStorePass = Environment.stringValue().apply(BaseOptions.OPT_TRUSTSTORE_PASS).orElse("");
		if (Strings.isNullOrEmpty().test(trustStorePass)) {
			throw new IllegalArgumentException("Want SSL? Please specify also TRUSTSTORE_PASS");
		}
			
		SSLContextConfigurator sslCon = new SSLContextConfigurator();
		sslCon.setKeyStoreFile(keyStoreFile);
		sslCon.setKeyStorePass(keyStorePass);
		sslCon.setTrustStoreFile(trustStoreFile);
		sslCon.setTrustStorePass(trustStorePass);
		
		SSLEngineConfigurator sslEngine = new SSLEngineConfigurator(sslCon);
		sslEngine.setClientMode(false);
		// Server mode with no client-certificate check, so clients only need to trust the server
		// certificate.
		sslEngine.setNeedClientAuth(false);
	
		URI baseJerseyUri = URI.create(getServerUri(true));
		
		// A HTTPS server listener.
		return (serviceLocator == null) 
			? GrizzlyHttpServerFactory.createHttpServer(baseJerseyUri, config, true, sslEngine, ServiceLocatorFactory.getInstance().create(MicroService.DEFAULT_LOCATOR_NAME))
			: GrizzlyHttpServerFactory.createHttpServer(baseJerseyUri, config, true, sslEngine, serviceLocator);
	}
	
	private void runServer(ServiceLocator serviceLocator, boolean join) {				
			
		// A new hook is added on every runServer call, so starting twice gives two hooks that both
		// call shutdown().
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
			public void run() {
				LOG.info(String.format("microservice [%1$s] is about to stopping...", MicroService.this.name));
				shutdown();
			}
		}, "shutdownHook"));
		
		if(this.server != null) {			
			try {
				// Start the client selector and worker threads.
				this.server.start();
				
				// Test to determine whether server is started or not.
				if(this.server.isStarted()) {						
					String uri = getServerUri(withSSL());
					
					LOG.info(String.format(Locale.US, "microservice [%1$s] started with WADL available @ %2$sapplication.wadl Press CTRL^C to exit.", this.name, uri));
										
					if(this.listener != null) {
						this.listener.onMicroServiceStarted(serviceLocator);
					}
				}					
				
				// Wait until server has stopped.
				if(join) {
					// Joining the current thread never returns on its own; only an interrupt or
					// the JVM exit ends this wait.
					Thread.currentThread().join();
				}
			} catch(IOException | InterruptedException err) {
				// createServer has already started the server, so a port that cannot be bound
				// throws from there; an interrupt of the join above is logged here.
				LOG.log(java.util.logging.Level.SEVERE, String.format(Locale.US, "starting microservice [%1$s]", this.name), err);
		    }
		}
	}
	
	public void shutdown() {
		// Without this check, calling shutdown() a second time, or before start(), would try to
		// stop a server that is not running.
		if (this.server != null && this.server.isStarted()) {
			 // Stops the server in the specified limit of time.
			GrizzlyFuture<HttpServer> future = this.server.shutdown(10, TimeUnit.SECONDS);
			
			// Waiting for graceful shutdown.
			while (!future.isDone()) {
			    try {
			        // Interrupts are swallowed and the loop keeps polling, so this waits until the
			        // future completes, up to about the 10-second grace period plus one 2-second
			        // sleep.
			        Thread.sleep(2000);
			    } catch (InterruptedException e) {
			    }
			}
		}
		
		// The listener is notified even when no server was started, and once per shutdown() call.
		if (this.listener != null) {
			this.listener.onMicroServiceShuttedDown();
		}
	}

	/**
	 * The microservice listener interface for receiving boot based events. An implementation is passed to the
	 * {@link MicroService} constructor and its methods are invoked when the corresponding events occur.
	 */
	public interface MicroServiceListener {
		/**
		 * Invoked when a microservice is ready to boot the Grizzly server, but prior to any other deployment operations.
		 * All web services and listener registration must happen in this event.
		 * 
		 * @param serviceLocator a specific, named {@link org.glassfish.hk2.api.ServiceLocator HK2 service locator}
		 */
		public void onMicroServiceReady(ServiceLocator serviceLocator);
		
		/**
		 * Invoked after the microservice's server has started.
		 * 
		 * @param serviceLocator a specific, named {@link org.glassfish.hk2.api.ServiceLocator HK2 service locator}
		 */
		public void onMicroServiceStarted(ServiceLocator serviceLocator);
		
		/**
		 * Invoked after the microservice is shut down. 
		 */
		public void onMicroServiceShuttedDown();			
	}
}
