package beldetia.metabolizer;

/**
 * The constant objects for the metabolizer computator server.
 */
public interface MetabolizerConstants {

	/** The name of the property file, which saved in the file system */
	public static final String PERSISTENT_PROPERTY_FILENAME = "/alchemist/metabolizerExecuter.properties";

	/** Error message, which stored in log file, if there was an error with the properties */
	public static final String PROPERTY_LOAD_ERROR = "Could not load properties file. Working with default configuration";
	/** Property key which holds the full path of the log file */
	public static final String LOG_FILE_PATH = "logFilePath";
	
	/** Error message, which stored in log file, if there was an error with the server registration */
	public static final String SERVER_REGISTER_ERROR = "Error: Could not register server, exiting...";
	/** The server name if there is no property for server name  */
	public static final String DEFAULT_SERVER_NAME = "Server";
	/** Property key which holds the name of the server, identifies so the server in the registratry  */
	public static final String SERVER_NAME = "serverName";

	/** The default limit of the metabolic measurement. */
	public static final int MAX_STABILITY = 5;

	/** Enumeration used to indicate that metabolizing reactions are required. */
	public static final String OUTPUT_TYPE_REACTION = "reaction";
	/** Enumeration used to indicate which metabolites are required. */
	public static final String OUTPUT_TYPE_PRODUCT = "product";
	
}
