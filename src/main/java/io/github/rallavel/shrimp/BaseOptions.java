package io.github.rallavel.shrimp;

public interface BaseOptions {		
	
	/**
	 *	Nome del servizio.
	 */
	public static final String OPT_APP_NAME = "APP_NAME";
	
	/**
	 *	La porta utilizzata per il servizio RESTful (default=10871 ).
	 */
	public static final String OPT_PORT = "PORT";
	
	/**
	 * File di configurazione per logback. 
	 */
	public static final String OPT_LOG_CONFIG_FILE = "LOG_CONFIG_FILE";
	
	/**
	 *	Specifica il livello di dettaglio del logger (default="DEBUG").
	 */
	public static final String OPT_LOG_LEVEL = "LOG_LEVEL";
	
	/**
	 * The path to the SSL keystore.
	 */
	public static final String OPT_KEYSTORE_FILE = "KEYSTORE_FILE";
	
	/**
	 * The password to the SSL keystore.
	 */
	public static final String OPT_KEYSTORE_PASS = "KEYSTORE_PASS";
	

	/**
	 * The path to the SSL truststore.
	 */
	public static final String OPT_TRUSTSTORE_FILE = "TRUSTSTORE_FILE";
	
	/**
	 * The password to the SSL truststore.
	 */
	public static final String OPT_TRUSTSTORE_PASS = "TRUSTSTORE_PASS";
	
	/**
	 * Used when PORT is unset; the port is trimmed and parsed by MicroService, and a value that is
	 * not an integer makes its constructor throw NumberFormatException.
	 */
	public static final String DEFAULT_PORT = "10871";
	
	/**
	 * Relative path, resolved against the working directory; if no file exists there, Logback
	 * keeps its current configuration.
	 */
	public static final String DEFAULT_LOG_CONFIG_FILE = "logback.xml";
	
	/**
	 * Parsed by Logback Level.toLevel, which falls back to DEBUG for unknown names.
	 */
	public static final String DEFAULT_LOG_LEVEL = "DEBUG";
}
