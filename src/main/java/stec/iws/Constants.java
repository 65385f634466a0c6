/*
 * Holds the server's shared constants: file locations, default and minimum settings, unit sizes,
 * shutdown codes and type prefixes. Every path is built by concatenation from BASE_DIR ".", so all
 * of them resolve against the process's working directory. Time values are built from SECOND =
 * 1000 and so count milliseconds, which Delay relies on when it adds seconds times SECOND to
 * System.currentTimeMillis(). The public constants are meant for use across code; the protected
 * ones are reachable within stec.iws, since the class is final and cannot be subclassed.
 */
package stec.iws;

//------------------------------------------------------------------------

final public class Constants
{ private static final String copyright = "Copyright (c) 1998-2002 Example Corp. All rights reserved.";

// Constants
final public static int
  ERROR = -1,
  OK = 0;

/**
 * defaultTrackingMode has the same value as trackingModeCookie declared further down.
 */
protected final static int
  defaultTrackingMode = 2,
  defaultSessionMode = 2;

//------------------------------------------------------------------------
// Directories and files
//------------------------------------------------------------------------

final public static String BASE_DIR          = ".";

/**
 * htmlDir expands to "./html", so messagesPage is "./html/messages.html"; directoryFileName is a
 * bare name with no directory part.
 */
protected final static String
  // Location of HTML pages and templates
  htmlDir = BASE_DIR+"/html",

  // Standard pages and directory templates
  messagesPage = htmlDir+"/messages.html",
  directoryPage = htmlDir+"/directory.html",
  directoryItemTemplate = htmlDir+"/directory_item.tf",
  directoryFileName = ".directory.html";

/**
 * Each configuration path is CONFIG_DIR plus a file name, so SERVER_CONFIG_FILE is
 * "./config/iws.ini".
 */
final public static String
  CONFIG_DIR = BASE_DIR+"/config",
  SERVER_CONFIG_FILE = CONFIG_DIR+"/iws.ini",
  MIMETYPES_CONFIG_FILE = CONFIG_DIR+"/mimetypes.ini",
  LOCALES_CONFIG_FILE = CONFIG_DIR+"/locales.ini",
  COUNTRY_CODES_CONFIG_FILE = CONFIG_DIR+"/country_codes.ini",
  MESSAGES_CONFIG_FILE = CONFIG_DIR+"/messages.ini",
  ALIASES_CONFIG_FILE = CONFIG_DIR+"/aliases.ini",
  SERVLETS_CONFIG_FILE = CONFIG_DIR+"/servlets.ini",
  SERVLET_CONTEXTS_CONFIG_FILE = CONFIG_DIR+"/contexts.ini",
  HOSTS_CONFIG_FILE = CONFIG_DIR+"/hosts.ini",
  USERS_CONFIG_FILE = CONFIG_DIR+"/users.ini",
  COMPUTERS_CONFIG_FILE = CONFIG_DIR+"/computers.ini",
  GROUPS_CONFIG_FILE = CONFIG_DIR+"/groups.ini",
  RESOURCES_CONFIG_FILE = CONFIG_DIR+"/resources.ini",
  REALMS_CONFIG_FILE = CONFIG_DIR+"/realms.ini",
  RIGHTS_CONFIG_FILE = CONFIG_DIR+"/rights.ini",
  ACLS_CONFIG_FILE = CONFIG_DIR+"/acl.ini",
  LOGGER_CONFIG_FILE = CONFIG_DIR+"/logger.ini",
  TEMPLATES_CONFIG_FILE = CONFIG_DIR+"/templates.ini",
  SESSION_CONFIG_FILE = CONFIG_DIR+"/session.ini",
  CONNECTION_POOLS_CONFIG_FILE = CONFIG_DIR+"/dbpools.ini",
  KEYSTORE_CONFIG_FILE = CONFIG_DIR+"/keystore.ini";

/**
 * envConfigFile sits in the same config directory but is package visible; basicAuthScheme is the
 * HTTP Basic authentication scheme token.
 */
protected final static String
  envConfigFile = CONFIG_DIR+"/env.ini",
  basicAuthScheme = "Basic";

/**
 * Expands to "./logs".
 */
final public static String DEFAULT_LOGGER_BASE_DIR = BASE_DIR+"/logs";

/**
 * The three log names have no directory part, so they must be joined to a log directory before
 * use.
 */
protected final static String
  accessLogFile     = "access.log",
  errorLogFile      = "errors.log",
  eventLogFile      = "events.log",

  defaultName       = "default",
  noneName          = "none";

//------------------------------------------------------------------------
// Logger log rollover intervals
//------------------------------------------------------------------------

final public static int NO_LOG_ROLLOVER_INTERVAL      = 0,
                        DAILY_LOG_ROLLOVER_INTERVAL   = 1, 
                        WEEKLY_LOG_ROLLOVER_INTERVAL  = 2, 
                        MONTHLY_LOG_ROLLOVER_INTERVAL = 3,
                        DEFAULT_LOG_ROLLOVER_INTERVAL = WEEKLY_LOG_ROLLOVER_INTERVAL;

//------------------------------------------------------------------------
// Basic size units
//------------------------------------------------------------------------

final public static int 
  KB = 1024,
  MB = KB*KB,
  BUF_SIZE = 8*KB;

/**
 * The size units above work out to KB 1024, MB 1048576 and BUF_SIZE 8192.
 */
protected final static int defaultBufferCount = 4;

/**
 * defaultDocumentRoot expands to "./wwwroot".
 */
protected final static String
  defaultServerService = "W3SVC",
  defaultDocumentRoot = BASE_DIR+"/wwwroot";

//------------------------------------------------------------------------
// Constants for time unit sizes
//------------------------------------------------------------------------

final public static int
  SECOND = 1000,
  MINUTE = 60*SECOND,
  HOUR = 60*MINUTE,
  DAY = 24*HOUR;

/**
 * With SECOND = 1000 the time units are MINUTE 60000, HOUR 3600000 and DAY 86400000, all within
 * int range; DEFAULT_SOCKET_TIMEOUT is therefore 300000 and DEFAULT_SHUTDOWN_DELAY 60000.
 */
final public static int DEFAULT_PORT            = 8080,
                        DEFAULT_CONNECTIONS     = 25,
                        DEFAULT_SOCKET_TIMEOUT  = 5*MINUTE,
                        DEFAULT_SHUTDOWN_DELAY  = MINUTE;

/**
 * MIN_SOCKET_TIMEOUT is 1000 ms; the two keep-alive minimums are not scaled by SECOND.
 */
final public static int MIN_SOCKET_TIMEOUT      = SECOND,
                        MIN_CONNECTIONS         = 0,
                        MIN_KEEP_ALIVE_TIMEOUT  = 15,  
                        MIN_KEEP_ALIVE_REQUESTS = 5;

/**
 * 30 times MINUTE gives 1800000 ms.
 */
final public static int DEFAULT_CONNECTION_TIMEOUT = 30*MINUTE;

//------------------------------------------------------------------------
// HTTP server variables
//------------------------------------------------------------------------

final public static String DEFAULT_TXT_CONTENT_TYPE  = "text/plain",
                           DEFAULT_HTML_CONTENT_TYPE = "text/html";

/**
 * htmlContentType has the same value as DEFAULT_HTML_CONTENT_TYPE; gzipEncoding is the HTTP
 * content-coding token for gzip.
 */
protected final static String
  htmlContentType = "text/html",
  gzipEncoding = "gzip";

//------------------------------------------------------------------------
// Keyword and number constants
//------------------------------------------------------------------------

final public static String DEFAULT_LANGUAGE = "en",
                           DEFAULT_CHARSET  = "ISO-8859-1";

/**
 * defaultHandlerLimit equals maxHandlerLimit and minHandlerLimit further down, all 50.
 */
protected final static int
  defaultHandlerLimit = 50,
  defaultOutputMode = 3;

//------------------------------------------------------------------------
// Shutdown codes
//------------------------------------------------------------------------

public final static int
  STOP = 0,
  RESTART = 32767;

//------------------------------------------------------------------------
// Output kinds and logger class names
//------------------------------------------------------------------------

final public static char FIELD_DELIMITER = '&';

/**
 * Fully qualified name of the ConsoleLogger class in this package, in the form needed to load a
 * class by name.
 */
protected final static String consoleLoggerClass = "stec.iws.ConsoleLogger";

protected final static int
  defaultOutputKind = 0,
  maxHandlerLimit = 50;

//------------------------------------------------------------------------
// Type prefixes
//------------------------------------------------------------------------

final public static String SERVLET_TYPE = "servlet:";
/**
 * Each type prefix, like SERVLET_TYPE, ends in a colon.
 */
final public static String SERVLET_CONTEXT_TYPE = "context:";
final public static String FILE_TYPE    = "file:";
final public static String FILTER_TYPE  = "filter:";
final public static String MIME_TYPE    = "mime:";

final public static int DEFAULT_BACKLOG = 50;                 // Default number of queued incoming connections

//------------------------------------------------------------------------
// Servlet configuration and context constants
//------------------------------------------------------------------------

protected final static String wildcard = "*";

final public static String DEFAULT_SERVLET_CONTEXT_URI = "/";

protected final static String
  defaultLabel = "Default";

/**
 * 443 is the standard HTTPS port.
 */
protected final static int httpsPort = 443;

//------------------------------------------------------------------------
// Handler variables 
//------------------------------------------------------------------------

protected final static int minHandlerLimit = 50;

//------------------------------------------------------------------------
// Variables for keystore and secure socket factories
//------------------------------------------------------------------------

final public static String DEFAULT_KEYSTORE_PROTOCOL       = "TLS", 
                           DEFAULT_KEYSTORE_TYPE           = "JKS", 
                           DEFAULT_KEYSTORE_KEY_ALGORITHM  = "SunX509", 
                           DEFAULT_KEYSTORE_FILE           = CONFIG_DIR+"/keystore.db",
                           DEFAULT_KEYSTORE_PASSWORD       = "password",
                           DEFAULT_KEYSTORE_PROVIDER_CLASSFILE = "com.sun.net.ssl.internal.ssl.Provider";

//------------------------------------------------------------------------
// Session constants
//------------------------------------------------------------------------

final public static int DEFAULT_SESSION_TIMEOUT = 30*MINUTE, 
                        DEFAULT_SESSION_MAX_AGE = -1,
                        MIN_SESSION_TIMEOUT     = SECOND;

final public static String DEFAULT_SESSION_ID = "iwsSessionID";

/**
 * Cookie names, alongside DEFAULT_SESSION_ID, for the server and cluster identifiers.
 */
protected final static String
  serverIdCookie = "iwsServerID",
  clusterIdCookie = "iwsClusterID";

/**
 * Session tracking modes as small integers: none 0, URL 1, cookie 2.
 */
protected final static int
  trackingModeNone = 0,
  trackingModeUrl = 1,
  trackingModeCookie = 2;

protected final static String cookieTrackingName = "cookie";

/**
 * 5 times MINUTE gives 300000 ms.
 */
final public static int DEFAULT_SESSION_STORE_INTERVAL = 5*MINUTE;

/**
 * memorySessionStoreClass is a fully qualified class name in this package; sessionStoreDir expands
 * to "./session_store"; contextTempDirAttr is the standard servlet context attribute name for a
 * temporary directory.
 */
protected final static String
  memorySessionStoreClass = "stec.iws.MemorySessionStore",
  sessionStoreDir = BASE_DIR+"/session_store",
  contextTempDirAttr = "javax.servlet.context.tempdir";

//------------------------------------------------------------------------

final public static String DEFAULT_CONTEXT_DIR = BASE_DIR+"/contexts";

/**
 * ".ser" is the usual file suffix for Java serialized objects.
 */
protected final static String
  serializedFileSuffix = ".ser";

protected final static int maxSessionRetries = 5;

protected final static String serverName = "iserver";

//------------------------------------------------------------------------
// JDBC/Connection pool constants
//------------------------------------------------------------------------

final public static int DEFAULT_CONNECTION_POOL_SIZE     = 10, 
                        DEFAULT_CONNECTION_POOL_INTERVAL = 5*MINUTE;

//------------------------------------------------------------------------
// Socket handler class name
//------------------------------------------------------------------------

protected final static String plainSocketHandlerClass = "stec.iws.PlainSocketHandler";

//------------------------------------------------------------------------

final public static int DEFAULT_INPUT_BUFFER_SIZE  = -1, 
                        DEFAULT_OUTPUT_BUFFER_SIZE = 8*KB;
  
/**
 * Expands to "./debug".
 */
protected final static String
  debugDir = BASE_DIR+"/debug";

/**
 * MIN_SERVER_SOCKET_TIMEOUT is 1000 ms.
 */
final public static int DEFAULT_SERVER_SOCKET_TIMEOUT = -1,
                        MIN_SERVER_SOCKET_TIMEOUT     = SECOND;

protected final static int 
  defaultCharBufferSize = -1,
  defaultLongBufferSize = 128,
  defaultNoTimeout = -1,
  defaultSmallBufferSize = 32,
  defaultSocketBacklog = -1,
  defaultStringBufferSize = 128; 

} // Constants

//========================================================================
