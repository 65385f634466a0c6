package stec.iws;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.CRC32;

import stec.lang.DString;
import stec.sql.ConnectionPoolManager;
import stec.util.LocalStrings;

/**
 * The Internet Server main class. It checks the license, loads the
 * configuration, creates the request handlers, accepts connections
 * and shuts the server down.
 */
public final class iws
{
  /**
   * The copyright notice.
   */
  private static final String COPYRIGHT_NOTICE = "Copyright (c) 1998-2002 Examplesoft. All rights reserved.";
  
  /**
   * The local strings.
   */
  protected static LocalStrings localStrings = new LocalStrings("stec.iws.LocalStrings");
  /**
   * Indexes into the decoded license array, counted after the checksum line has been removed.
   */
  private static final int LICENSE_FIELD_0 = 0;
  private static final int LICENSE_FIELD_1 = 1;
  private static final int LICENSE_FIELD_2 = 2;
  private static final int LICENSE_FIELD_3 = 3;
  private static final int LICENSE_FIELD_4 = 4;
  private static final int LICENSE_FIELD_5 = 5;
  private static final int LICENSE_FIELD_6 = 6;
  private static final int LICENSE_FIELD_7 = 7;
  private static final int LICENSE_FIELD_8 = 8;
  private static final int LICENSE_FIELD_9 = 9;
  private static final int LICENSE_FIELD_10 = 10;
  private static final int LICENSE_FIELD_11 = 11;
  private static final int LICENSE_FIELD_12 = 12;
  private static final int LICENSE_FIELD_13 = 13;
  private static final int LICENSE_FIELD_14 = 14;
  private static final int LICENSE_FIELD_15 = 15;
  private static final int LICENSE_FIELD_16 = 16;
  private static final int LICENSE_FIELD_17 = 17;
  private static final int LICENSE_FIELD_18 = 18;
  private static final int LICENSE_FIELD_19 = 19;
  private static final int LICENSE_FIELD_20 = 20;
  private static final int LICENSE_FIELD_21 = 21;
  /**
   * Negative so printLicenseMessage can tell them apart from a count of days left.
   */
  private static final int EVAL_OVER = -1;
  private static final int EVAL_VERSION = -2;
  private static final int INIT_FAILED = -3;
  private static final int NOT_LICENSED = -4;
  private static final int PRODUCT_OVER = -5;
  private static final int LICENSE_EXPIRED = -6;
  private static final int LICENSE_RENEW_REQUIRED = -7;
  
  /**
   * Product release information.
   */
  private static final String COPYRIGHT = "Copyright (C) 1998-2002 Examplesoft. All rights reserved.";
  private static final String COMPANY_NAME = "Examplesoft";
  private static final String PRODUCT_INTERNET = "Internet Server";
  private static final String PRODUCT_WEB = "Application/Web Server";
  private static final String VERSION = "1.11.0";
  private static final String BUILD_SUFFIX = ".5";
  private static final String BUILD_DATE = "05/13/2002";
  private static final String RELEASE_DATE = "04/18/2003";
  private static final String PREVIEW_RELEASE = "Preview Release";
  private static final String BINARY_RELEASE = "Binary Release";
  private static final String RESELLER_RELEASE = "Reseller Release";
  private static final String EARLY_RELEASE = "Early Release";
  private static final String INITIAL_RELEASE = "Preview Release";
  private static final int EVALUATION_DAYS = 90;
  private static final int RENEWAL_DAYS = 180;
  private static final int GRACE_DAYS = 30;
  private static final long MILLIS_PER_DAY = 86400000L;
  /**
   * Radix for the time strings in the evaluation file.
   */
  private static final int RADIX = 36;
  /**
   * Flips only the high bit of each byte of the release string in the evaluation file.
   */
  private static final char XOR_MASK = 128;
  private static final int BUFFER_SIZE = 4096;
  private static final String LICENSE_RESOURCE = "/stec/iws/license.bin";
  private static final String LICENSE_VERSION = "1.0.0";
  private static boolean enterpriseEdition;
  private static boolean bannerPrinted;
  private static boolean licenseChecked = false;
  /**
   * Stays the preview value until checkLicense picks a type, and banners read it.
   */
  private static String releaseType = PREVIEW_RELEASE;
  private static String[] licenseFields;
  
  /**
   * The known mime types.
   */
  public static Hashtable mimetypes;
  
  /**
   * The server messages.
   */
  public static Hashtable messages;

  /**
   * The server path aliases.
   */
  public static Hashtable aliases;

  /**
   * The available servlets.
   */
  public static Hashtable servlets;
  
  /**
   * The available servlet contexts.
   */
  public static Hashtable servlet_contexts;
  
  /**
   * The server hosts.
   */
  public static Hashtable hosts;
  
  /**
   * The locales configuration.
   */
  public static Hashtable locales;
  
  /**
   * The resources configuration.
   */
  public static Hashtable resources;
  
  /**
   * The realms configuration.
   */
  public static Hashtable realms;
  
  /**
   * If the security is enabled.
   */
  protected static boolean securityEnabled;
  
  /*
   * The request handler thread group.
   */
  protected static ThreadGroup handlerGroup;
  
  /*
   * The list of idle handlers.
   */
  protected static Vector idleHandlers;

  /*
   * The directory from which the server was started.
   */
  protected static String baseDirectory;
  
  /*
   * The context root directory.
   */
  protected static String contextDirectory;
  
  /*
   * The server base directory is in an archive.
   */
  protected static boolean runningFromArchive;
  
  /*
   * The server admin username.
   */
  protected static String username;
  
  /*
   * The server admin password.
   */
  protected static String password;
  
  /*
   * The server port.
   */
  protected static int port;
  
  /**
   * The number of request handlers created at startup.
   */
  protected static int connections;

  /**
   * The maximum number of request handlers that can be used.
   */
  protected static int maxConnections;
  
  /**
   * The number of handler threads created.
   */
  protected static int threadCount;
  
  /**
   * The number of busy handler threads.
   */
  protected static int busyCount;
  
  /*
   * The number of active requests.
   */
  protected static int activeCount;

  /**
   * The server request input buffer size.
   */
  protected static int inputBufferSize;
  
  /**
   * The server response output buffer size.
   */
  protected static int outputBufferSize;

  /*
   * The socket send buffer size in bytes.
   */
  protected static int socketSendBufferSize;
  
  /*
   * The socket receive buffer size in bytes.
   */
  protected static int socketReceiveBufferSize;
  
  /*
   * The server shutdown delay in milliseconds.
   */
  protected static int shutdownDelay;

  /*
   * Whether to wait on close: 1 yes, 0 no, -1 not set.
   */  
  protected static int waitOnClose;
  
  /*
   * The socket linger value.
   */
  protected static int linger;

  /**
   * Socket no delay value: 1 on, 0 off, -1 not set.
   */
  protected static int noDelay;
  
  /*
   * Whether to use keep-alive connections.
   */
  protected static boolean keepAlive;

  /*
   * Keep-alive timeout in seconds.
   */
  protected static int keepAliveTimeout;
  
  /*
   * Keep-alive timeout in milliseconds.
   */
  protected static int keepAliveTimeoutMillis;
  
  /*
   * Maximum number of requests allowed for keep-alive connections.
   */
  protected static int keepAliveRequests;
  
  /**
   * The socket listening backlog value.
   */
  protected static int backlog;
  
  /*
   * The server socket.
   */
  protected static ServerSocket serverSocket;

  /*
   * The default pages.
   */
  protected static String[] defaultDocuments;

  /*
   * Whether the shell option is enabled.
   */
  protected static boolean shellEnabled;

  /*
   * Whether to perform reverse dns lookups for all requests.
   */
  protected static boolean dnsLookup;

  /*
   * Whether to enable remote administration.
   */
  protected static boolean remoteAdminEnabled;
  
  /**
   * Whether to enable servlet chaining.
   */
  protected static boolean servletChaining;
  
  /**
   * Whether to conceal the server version.
   */
  protected static boolean obscureServer;

  /**
   * Whether the restart command is refused.
   */
  protected static boolean restartDisabled;

  /**
   * Whether a directory without a default page answers not found instead of forbidden.
   */
  protected static boolean notFoundOnDirectory;

  /*
   * Additional configuration strings.
   */
  protected static String[] configStrings;

  /*
   * Original args passed to main.
   */
  protected static String[] args;
  
  /*
   * The list of servlets to load at startup.
   */
  protected static String preloadServlets;
  
  /*
   * Whether to log errors.
   */
  protected static boolean logErrors = true;

  /*
   * Whether to log events.
   */
  protected static boolean logEvents;

  /*
   * Whether to log access.
   */
  protected static boolean logAccess;
  
  /*
   * The server logger implementation.
   */
  protected static Logger logger;

  /*
   * The server logger implementation class name.
   * May contain optional parameters prefixed by a question mark ?.
   */
  protected static String loggerClassName;

  /*
   * Exceptions to ignore (not log).
   */
  protected static String[] ignoreExceptions;
  
  /*
   * The server session store implementation.
   */
  protected static SessionStore sessionStore;
  
  /*
   * The session store implementation class name.
   */
  protected static String sessionStoreClass;
  
  /*
   * The session store cleanup interval in milliseconds.
   */
  protected static long sessionInterval;
  
  /*
   * The session timeout in milliseconds.
   */
  protected static long sessionTimeout;
  
  /*
   * The session id source: 1 url, 2 cookie.
   */
  protected static int sessionSource;
  
  /*
   * The session cookie name (id).
   */
  protected static String sessionName;
  
  /*
   * The session cookie comment (optional).
   */
  protected static String sessionComment;

  /*
   * The session cookie domain (optional).
   */
  protected static String sessionDomain;

  /*
   * The session cookie path (optional).
   */
  protected static String sessionPath;

  /*
   * The session cookie max age (optional).
   */
  protected static int sessionMaxAge;

  /*
   * Whether the session cookie should be sent over secure transfers only.
   */
  protected static boolean sessionSecure;

  /*
   * Whether to check the client ip address of sessions.
   */
  protected static boolean checkIpAddress;

  /*
   * Whether to check the source of sessions.
   */
  protected static boolean checkSessionSource;

  /**
   * Whether debug is enabled.
   */
  protected static boolean debugEnabled;
  
  protected static long startupTimestamp = 0; 
  
  /**
   * The debug directory.
   */
  protected static File debugDirectory;

  /**
   * The connection pool thread interval in milliseconds.
   */
  protected static long connectionPoolInterval;
  
  /*
   * The optional listening IP address.
   */
  protected static String ipAddress;
  
  /**
   * The exit code.
   */
  private static int exitCode = 0;
  
  /*
   * The timestamp in millis when the server was started.
   */
  protected static long startTime;
  
  /*
   * Whether to use the secure socket handler.
   */
  protected static boolean sslEnabled;
  
  /**
   * The plain socket handler classname.
   */
  protected static String plainSocketHandlerName;
  
  /**
   * The plain socket handler implementation.
   */
  protected static SocketHandler plainSocketHandler;
  
  /**
   * The secure socket handler classname.
   */
  protected static String secureSocketHandlerName;
  
  /**
   * The secure socket handler implementation.
   */
  protected static SocketHandler secureSocketHandler;

  /**
   * The default servlet context (optional).
   */
  protected static ServletContextImpl servletContext;
  
  /**
   * Whether a shutdown request was issued.
   */
  protected static boolean shutdownRequested = false;
  
  /**
   * Whether the server was destroyed/closed.
   */
  protected static boolean destroyed = false;

  /**
   * Whether the servlets were started (loaded).
   */
  private static boolean servletsStarted = false;
  
  /**
   * Whether the server is running in service mode.
   */
  protected static boolean serviceMode = false;
  
  /**
   * Whether the shutdown hook has been added to the virtual machine.
   */
  private static boolean shutdownHookAdded = false;

  /**
   * Whether to shut down by sending a request to the server.
   */
  private static boolean forceShutdown = false;
  
  /**
   * Whether to perform a forced system exit.
   */
  private static boolean forceExit = false;

  /**
   * Whether the listener should wait when all handlers are busy.
   */
  protected static boolean waitOnFull;
  
  /**
   * The server socket accept timeout.
   */
  private static int serverSocketTimeout = -1;

  /**
   * The socket connection read timeout.
   */
  protected static int socketTimeout;
  
  /**
   * The server protocol version.
   */
  protected static int serverProtocol;
  
  /**
   * Whether to send a Vary header in responses.
   */
  protected static boolean varyHeader;
  
  /**
   * The default file encoding.
   */
  protected static String fileEncoding;
  
  /**
   * Whether to perform content negotiation.
   */
  protected static boolean multiViews;
  
  /**
   * The default language.
   */
  protected static String defaultLanguage;
  
  /**
   * The default charset.
   */
  protected static String defaultCharset;
  
  /**
   * The default locale.
   */
  protected static Locale defaultLocale;
  
  /**
   * The default content-encoding.
   */
  protected static String[] encodingPair;
  
  /**
   * The content-encoding mapping.
   */
  protected static Hashtable encodingSuffixes = new Hashtable();
  
  /**
   * The default content-type.
   */
  protected static String[] fallbackPair;
  
  /**
   * The content-type mapping.
   */
  protected static Hashtable typeSuffixes = new Hashtable();
  
  /**
   * The maximum HTTP request header length.
   */
  protected static int maxHeaderLength;
  
  /**
   * The maximum HTTP request headers count.
   */
  protected static int maxRequestHeaderCount;
  
  /**
   * The maximum HTTP request content-length value.
   */
  protected static int maxRequestContentLength;
  
  /**
   * The internal error messages html template.
   */
  protected static String messagesHtml;

  /**
   * The request queue.
   */
  protected static RequestQueue requestQueue;

  /**
   * Lock guarding the handler counters in queue mode.
   */
  protected static Object requestLock = new Object();

  /**
   * The server status lock.
   */
  protected static Object statusLock = new Object();

  // The request source constants
  //
  public static final int WORKER_SOCKET_SOURCE = 0;
  public static final int MAIN_SOCKET_SOURCE = 1;
  public static final int QUEUE_SOCKET_SOURCE = 2;

  /**
   * The server request source.
   */
  public static int socket_source = MAIN_SOCKET_SOURCE;

  /**
   * Whether to allow request headers covering multiple lines.
   */
  protected static boolean multilineRequestHeaders;

  /**
   * The server software banner.
   */
  protected final static String serverSoftware = localStrings.getLocalString("server_software");

  /**
   * Cached class used to locate the license resource.
   */
  static Class cachedClass;

  /**
   * Starts the server, runs it and destroys it on exit.
   */
  public static final void main(String[] arguments)
    throws Exception
  {

    try {

      // The license is checked inside init before any configuration is read.
      init(arguments);
      run();
    } catch (Throwable t) {

      log(t);
    } finally {

      // destroy also runs when init fails halfway, releasing whatever was already started.
      destroy();
    }

    // Exit unless running in service mode
    //
    if (!serviceMode) {

      // The exit code is the one passed to shutdown, or 0. In service mode the host process
      // decides when the JVM ends.
      System.exit(exitCode);
    }
  }

  /**
   * This is the main loop.
   */
  public static final void run()
    throws Exception
  {

    // With shell=y, outside service mode, console lines stop or restart the server as
    // CommandServlet's actions do, until the end of the console's input
    //
    if (shellEnabled && !serviceMode) {

      Thread shell = new Thread("shell") {

        public void run()
        {

          String line;
          while (!shutdownRequested && (line = readConsoleLine()) != null) {

            if (line.equalsIgnoreCase("stop")) {

              iws.shutdown(Constants.STOP);
            } else if (line.equalsIgnoreCase("restart") && !iws.restartDisabled) {

              iws.shutdown(Constants.RESTART);
            }
          }
        }
      };
      shell.setDaemon(true);
      shell.start();
    }

    // Create an instance and run the accept loop
    //
    new iws().acceptLoop();
  }

  /**
   * The accept loop. Accepts connections and hands them to request handlers.
   */
  private void acceptLoop()
    throws Exception
  {

    // In worker mode each handler accepts on the shared socket itself, so this thread only sleeps
    // until shutdown is requested.
    if (iws.socket_source != WORKER_SOCKET_SOURCE) {

      Socket socket;
      // Runs the listener above normal priority so accepting is not starved by busy handler
      // threads.
      Thread.currentThread().setPriority(Thread.NORM_PRIORITY + 1);

      // Keep looping until the shutdown is requested
      //
      while (!shutdownRequested) {

        try {

          // Accept connections from the listener
          //
          socket = serverSocket.accept();
        } catch (InterruptedIOException ioe) {

          // Thrown when server_socket_timeout expires. Looping back is what lets the listener see
          // shutdownRequested without needing an incoming connection.
          continue;
        } catch (Throwable t) {

          // Closing the listener at shutdown ends the loop without an error in the log
          //
          if (shutdownRequested) {

            break;
          }
          try {

            if (!iws.ignoreException(t)) {

              try {

                iws.log(t);
              } catch (Exception e) {
              }               
            }
            continue;
          } catch (Throwable t1) {
            continue;
          }
        }
        // A connection accepted after a shutdown request ends the loop and goes to no handler.
        if (shutdownRequested) {

          break;
        }

        // Handle this connection
        //
        if (iws.socket_source == QUEUE_SOCKET_SOURCE) {

          // Add a request to the system queue
          //
          iws.requestQueue.enqueue(socket);

          // Queue mode: the socket is queued first and the counters are changed under requestLock.
          // A new handler thread is started only when no handler is free. A maxConnections of -1
          // means no limit.
          synchronized (iws.requestLock) {

            // Add a new handler only if all are busy and we can fit in maxConnections
            //
            if ((iws.threadCount - iws.busyCount) == 0 && (iws.threadCount < iws.maxConnections || iws.maxConnections == -1)) {

              iws.threadCount++;
              RequestHandler newHandler = new RequestHandler();
              new Thread(iws.handlerGroup, newHandler).start();
            }

            // Increase the number of busy handlers
            //
            iws.busyCount++;
          }
        } else if (iws.socket_source == MAIN_SOCKET_SOURCE) {

          // Pick an idle handler from the pool and set its socket
          //
          synchronized (iws.idleHandlers) {

            // If no handlers are available to take sockets
            //
            if ((iws.threadCount - iws.busyCount) == 0) {

              // See if we're within the limit
              //
              if (iws.threadCount >= iws.maxConnections && iws.maxConnections != -1) {

                // Without wait_on_full, a connection over the limit is closed right away and
                // nothing else changes.
                if (!iws.waitOnFull) {

                  // Close the connection as the maxConnections limit was reached
                  //
                  try {

                    socket.close();
                  } catch (Exception e) {
                  }             
                  continue;
                }

                // Wait until a handler goes back to the idle pool, then hand it the socket
                //
                try {

                  while ((iws.threadCount - iws.busyCount) == 0) {

                    iws.idleHandlers.wait();
                  }
                } catch (InterruptedException e) {
                }
              }
            }
            if ((iws.threadCount - iws.busyCount) == 0) {

              // Increase the thread count
              //
              iws.threadCount++;

              // Create a new handler for this connection
              //
              RequestHandler newHandler = new RequestHandler();

              // Set the socket and start the thread
              //
              newHandler.setSocket(socket);
              new Thread(iws.handlerGroup, newHandler).start();
            } else {

              // Get an idle handler from the pool
              //
              int lastIndex = iws.idleHandlers.size() - 1;
              // The handler is taken from the end of the Vector, so removing it shifts no elements
              // and the most recently idle handler is reused first.
              RequestHandler idleHandler = (RequestHandler)iws.idleHandlers.elementAt(lastIndex);

              // Remove the idle handler and pass it the socket
              //
              iws.idleHandlers.removeElementAt(lastIndex);
              idleHandler.setSocket(socket);
            }

            // Increase the number of busy handlers
            //
            iws.busyCount++;
          }
        }
      }

      // The loop must only end after a shutdown request
      //
      if (!shutdownRequested) {

        throw new Exception(localStrings.getLocalString("err.socket_listener_exited_without_shutdown"));
      }
    } else {

      // Just keep sleeping until shutdown is requested
      //
      while (!shutdownRequested) {

        try {

          // Shutdown is noticed within about one second of the flag being set.
          Thread.sleep(1000);
        } catch (InterruptedException ie) {
        }        
      }
    }
  }

  /**
   * Closes the server. It closes the listener, waits for active requests,
   * destroys the socket handlers, unloads contexts and servlets and shuts
   * down the session store, realms, connection pools and logger.
   */
  public static final synchronized void destroy()
  {

    // Check if the server was already destroyed
    //
    if (destroyed) {

      // destroy runs at most once per init. main's finally block, the shutdown hook and shutdown()
      // may all call it.
      return;
    }
    // The flags are set before the listener is closed, so the accept loop treats the resulting
    // socket error as the end of the loop.
    shutdownRequested = true;
    destroyed = true;

    // First of all, stop listener(s)
    //
    if (iws.socket_source == MAIN_SOCKET_SOURCE) {

      // Close the server socket and stop all handler threads
      //
      if (serverSocket != null) {

        try {

          // Closing the listener first stops new connections before the wait for busy handlers
          // begins.
          serverSocket.close();
        } catch (Exception e) {

          iws.log(e);
        }
        serverSocket = null;
      }
      if (handlerGroup != null) {

        try {

          // Wait while the last requests are being serviced.
          // A shutdownDelay of -1 indicates to wait until they finish.
          //
          if (iws.shutdownDelay == -1) {

            // If -1, wait until there's no requests active
            //
            while (iws.busyCount > 0) {

              try {

                Thread.sleep(1000);
              } catch (InterruptedException ie) {
              }
            }
          } else {

            // A maximum delay is set, after that time the server stops
            //
            long max_time = System.currentTimeMillis() + iws.shutdownDelay;
            // With shutdown_delay 60, this waits at most 60000 ms and then stops the remaining
            // handlers.
            while (System.currentTimeMillis() < max_time && iws.busyCount > 0) {

              try {

                Thread.sleep(1000);
              } catch (InterruptedException ie) {
              }
            }
          }
        } catch (Exception e) {

          iws.log(e);
        }

        // Kill handler threads
        //
        try {

          // ThreadGroup.stop kills handlers that are still busy when the wait ends.
          handlerGroup.stop();
        } catch (Exception e) {

          iws.log(e);
        }
        handlerGroup = null;
      }
    } else if (iws.socket_source == QUEUE_SOCKET_SOURCE) {

      // Close the server socket
      //
      if (serverSocket != null) {

        try {

          serverSocket.close();
        } catch (Exception e) {

          iws.log(e);
        }
        serverSocket = null;
      }
      try {

        // Wait while the last requests are being serviced.
        // A shutdownDelay of -1 indicates to wait until they finish.
        //
        if (iws.shutdownDelay == -1) {

          // If -1, wait until there's no requests active
          //
          while (iws.busyCount > 0) {

            try {

              Thread.sleep(1000);
            } catch (InterruptedException ie) {
            }
          }
        } else {

          // A maximum delay is set, after that time the server stops
          //
          long max_time = System.currentTimeMillis() + iws.shutdownDelay;
          while (System.currentTimeMillis() < max_time && iws.busyCount > 0) {

            try {

              Thread.sleep(1000);
            } catch (InterruptedException ie) {
            }
          }
        }
      } catch (Exception e) {

        iws.log(e);
      }
    } else if (iws.socket_source == WORKER_SOCKET_SOURCE) {

      // One less active request
      //
      releaseRequest();

      // Wait while the last requests are being serviced.
      // A shutdownDelay of -1 indicates to wait until it finishes.
      //
      try {

        if (iws.shutdownDelay == -1) {

          // If -1, wait until there's no requests active
          //
          while (iws.getActiveRequests() > 0) {

            try {

              Thread.sleep(1000);
            } catch (InterruptedException ie) {
            }
          }
        } else {

          // A maximum delay is set, after that time the server stops
          long max_time = System.currentTimeMillis() + iws.shutdownDelay;

          while (System.currentTimeMillis() < max_time && iws.getActiveRequests() > 0) {

            try {

              Thread.sleep(1000);
            } catch (InterruptedException ie) {
            }
          }
        }
      } catch (Exception e) {

        iws.log(e);
      }
    }
    // Socket handlers are destroyed only after the wait, so requests still being served keep their
    // handler.
    if (plainSocketHandler != null) {

      // Close the plain socket handler
      //
      try {

        plainSocketHandler.destroy();
      } catch (Exception e) {

        iws.log(e);
      }
    }
    if (secureSocketHandler != null) {

      // Close the secure socket handler
      //
      try {

        secureSocketHandler.destroy();
      } catch (Exception e) {

        iws.log(e);
      }
    }

    // Destroy the servlets of the default context and unload all contexts
    //
    if (servletsStarted) {

      // The default context may not have been obtained yet
      //
      if (servletContext == null) {

        try {

          servletContext = ServletContextManager.getServletContext("/");
        } catch (Exception e) {

          iws.log(e);
        }
      }
      if (servletContext != null) {

        try {

          ServletManager.destroyServlets(servletContext);
        } catch (Exception e) {

          iws.log(e);
        }
      }
      try {

        ServletContextManager.unloadAll();
      } catch (Exception e) {

        iws.log(e);
      }
    }

    // Close down session store
    //
    if (sessionStore != null) {

      try {

        sessionStore.destroy();
      } catch (Exception e) {

        // The store is cleared even when its destroy call fails, so the server never uses it
        // again.
        sessionStore = null;
        iws.log(e);
      }
      sessionStore = null;
    }

    // Close down realm manager
    //
    try {

      RealmManager.destroyAll();
    } catch (Exception e) {
      
      iws.log(e);
    }

    // Close down connection pools
    //
    try {

      ConnectionPoolManager.destroyAllConnectionPools();
    } catch (Exception e) {

      iws.log(e);
    }

    // Log that the server was stopped
    //
    iws.log(localStrings.getLocalString("msg.server_was_stopped"));

    // Close down logger
    //
    if (logger != null) {

      try {

        logger.destroy();
      } catch (Exception e) {

        // Make sure the logger will be unassigned
        //
        logger = null;
        iws.log(e);
      }

      // Make sure the logger will be unassigned
      //
      logger = null;
    }
  }

  /**
   * Requests a server shutdown with the given exit code.
   */
  public static final void shutdown(int code)
  {

    // This code becomes the process exit code in main.
    iws.exitCode = code;

    // Set a shutdownRequest flag
    //
    shutdownRequested = true;

    // Either wake up the listener with a request or destroy the server directly
    //
    if (iws.forceShutdown) {

      // Sends a local request that wakes a listener blocked in accept. The listener then sees the
      // flag and returns, and main's finally block destroys the server.
      iws.sendShutdownRequest();
    } else if (Thread.currentThread().getThreadGroup() == handlerGroup) {

      // A handler asking for the shutdown stays busy until it returns, while destroy waits for
      // the busy handlers and then stops their group: the shutdown goes on in a thread outside it.
      new Thread(handlerGroup.getParent(), "shutdown") {

        public void run()
        {

          iws.shutdown(iws.exitCode);
        }
      }.start();
    } else if (iws.socket_source != WORKER_SOCKET_SOURCE) {

      // Worker mode without a forced shutdown only sets the flag. Its sleeping loop returns and
      // main destroys the server.
      iws.destroy();   
      // Exits here when exit is forced, or when accept has no timeout and the server is not
      // running as a service.
      if (iws.forceExit || (iws.serverSocketTimeout == -1 && iws.serviceMode == false)) {

        System.exit(iws.exitCode);
      }
    }
  }

  /**
   * Log an exception to the configured logger.
   * @param e The exception to log.
   * @param msg A message to be displayed along with the exception.
   */
  public static final void log(Throwable e, String msg)
  {

    try {

      if (iws.logger == null) {

        // Without a logger, nested reflection wrappers are unwrapped so the console shows the real
        // cause.
        if (e instanceof InvocationTargetException) {

          // Unwrap reflective invocation exceptions
          //
          while (e instanceof InvocationTargetException)              
            e = ((InvocationTargetException)e).getTargetException();
        }
        // An empty message, as passed by log(Throwable), prints no extra line.
        if (msg != null && msg.length() > 0) {

          System.err.println(msg);
        }
        e.printStackTrace(System.err);
      } else {

        // Log the throwable to the configured Logger
        //
        logger.log(e, msg);
      }
    } catch (Exception ex) {

      // Simply print the caught exception
      //
      ex.printStackTrace(System.err);
    }
  }

  /**
   * Log a message to the configured logger.
   * @param msg The message String.
   */
  public static final void log(String msg)
  {

    try {

      // logger was not configured, just print to stdout
      //
      if (iws.logger == null) {

        // Plain messages go to stdout while throwables go to stderr.
        System.out.println(msg);
        return;
      }

      // Log the message
      //
      logger.log(msg);
    } catch (Exception ex) {

      // Simply print the caught exception
      //
      ex.printStackTrace(System.err);
    }
  }

  /**
   * Log an exception to the logger.
   * @param t The throwable object.
   */
  public static final void log(Throwable t)
  {

    iws.log(t, "");
  }

  /**
   * Decode and validate the license file.
   * @param line The encoded string containing the license information.
   * @exception Exception if an error occurs.
   */  
  private static final String[] loadLicenseFile(String line)
    throws Exception
  {

    // Validate license
    //
    String[] license = LicenseDecoder.decodeLicense(line);
    // The version field must match exactly, case included.
    if (!license[LICENSE_FIELD_0].equals(LICENSE_VERSION)) {

      printLicenseMessage(NOT_LICENSED);
      System.exit(0);
    }
    return license;
  }

  /**
   * Print the product information.
   */
  private static final void printBanner()
  {

    // Prints once per process even when several license paths call it.
    if (!bannerPrinted) {

      // Set flag 
      //
      bannerPrinted = true;

      // Print the server banner information
      //
      System.err.print(COMPANY_NAME);
      System.err.print(' ');
      System.err.print('(');
      System.err.print('R');
      System.err.print(')');
      System.err.print(' ');
      if (PRODUCT_WEB == null) {

        System.err.print(PRODUCT_INTERNET);
      } else {

        System.err.print(PRODUCT_WEB);
      }
      System.err.print(' ');
      System.err.print("Version");
      System.err.print(' ');
      System.err.print(VERSION);
      if (BUILD_SUFFIX != null) {

        System.err.print(BUILD_SUFFIX);
      }
      System.err.print(' ');
      System.err.print(BUILD_DATE);
      System.err.print(' ');
      System.err.println(releaseType);
      System.err.println(COPYRIGHT);
      System.err.println();
    }
  }

  /**
   * Read a line from the console.
   * @return The line, or null at the end of the console's input.
   */
  private static final String readConsoleLine()
  {

    StringBuffer buffer = new StringBuffer();      
    int c = 0;
    try {

      // Bytes are cast straight to char, so non-ASCII input is not decoded. Carriage returns are
      // dropped, and a read error ends the input as its end does, after what was read so far.
      while ((c = System.in.read()) != -1) {

        // New line tells us we're done
        //
        if (c == 0xA) {

          break;
        } else if (c != 0xD) {

          buffer.append((char)c);
        }
      }
    } catch (Exception e) {

      c = -1;
    }
    if (c == -1 && buffer.length() == 0) {

      return null;
    }
    System.err.println();
    return buffer.toString();
  }

  /**
   * The body is empty, so calls have no effect.
   */
  private static final void updateLicenseState(boolean result)
  {

    // Does nothing
    //
  }

  /**
   * Checks the bundled license or, without one, the evaluation period.
   */
  private static final void checkLicense()
  {

    boolean result = true;
    try {

      // If the license resource exists, validate it,
      // otherwise check the evaluation file.
      //
      Class cur_class = cachedClass == null ? cachedClass = loadClassOrFail("stec.iws.iws") : cachedClass;
      InputStream licenseInput = cur_class.getResourceAsStream(LICENSE_RESOURCE);
      if (licenseInput == null) {

        releaseType = PREVIEW_RELEASE;
        printBanner();
        checkEvaluationFile();
        // The evaluation path runs as enterprise edition.
        enterpriseEdition = true;
        updateLicenseState(true);
        result = false;
      } else {

        // License file exists, decode and validate
        //
        releaseType = BINARY_RELEASE;
        printBanner();

        // Read the license
        //
        readLicense(licenseInput);
      }
    } catch (Exception e) {

      // Any exception while checking, including a malformed license, is reported as not licensed
      // and ends the process with exit code 0.
      releaseType = PREVIEW_RELEASE;
      printBanner();
      if (result) {

        updateLicenseState(false);
      }
      printLicenseMessage(NOT_LICENSED);
      System.exit(0);
    }
  }

  /**
   * Read the license from the given input stream.
   * @param licenseInput The license input stream.
   */
  private static final void readLicense(InputStream licenseInput)
    throws Exception
  {

    // Read the license into a buffer
    //
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    byte[] line = new byte[BUFFER_SIZE];
    int read = 0;
    // The whole resource is read before decoding, and toString() uses the platform charset.
    while ((read = licenseInput.read(line)) != -1) {

      // Write the read bytes
      //
      buffer.write(line, 0, read);
    }

    // Decode the license
    //
    licenseFields = loadLicenseFile(buffer.toString());
    // Any edition text other than "Enterprise Edition" gives the standard edition.
    if (licenseFields[LICENSE_FIELD_7].equalsIgnoreCase("Enterprise Edition")) {

      // Enterprise edition
      //
      enterpriseEdition = true;
    } else {

      // Standard edition
      //
      enterpriseEdition = false;
    }

    String license_type = licenseFields[LICENSE_FIELD_1];

    // Check the licensed product for each type of license
    //
    if (license_type.equalsIgnoreCase("Corporate") || license_type.equalsIgnoreCase("ISV")) {

      if (!licenseFields[LICENSE_FIELD_4].equalsIgnoreCase("Examplesoft Internet Server")) {

        printLicenseMessage(NOT_LICENSED);
        System.exit(0);
      }
    } else if (license_type.equalsIgnoreCase("End-User") || license_type.equalsIgnoreCase("Evaluator") || license_type.equalsIgnoreCase("Temporary")) {

      if (!licenseFields[LICENSE_FIELD_4].equalsIgnoreCase("Examplesoft Internet Server") || !licenseFields[LICENSE_FIELD_5].equalsIgnoreCase(VERSION) || !licenseFields[LICENSE_FIELD_6].equalsIgnoreCase(BUILD_DATE)) {

        printLicenseMessage(NOT_LICENSED);
        System.exit(0);
      }
    }
    if (license_type.equalsIgnoreCase("Corporate") || license_type.equalsIgnoreCase("ISV") || license_type.equalsIgnoreCase("Reseller") || license_type.equalsIgnoreCase("Evaluator")) {

      // Reject licenses that expired before this build's date
      //
      DateFormat df = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
      // Expiry is compared with the build date, not the clock, so a license that expired before
      // this build was made is refused. The expiry field holds epoch milliseconds.
      long now = df.parse(BUILD_DATE).getTime();
      long expires = Long.valueOf(licenseFields[LICENSE_FIELD_3]).longValue();
      if (now > expires) {

        // An expired Evaluator license is reported as not licensed rather than as expired.
        if (license_type.equalsIgnoreCase("Evaluator")) {

          printLicenseMessage(NOT_LICENSED);
        } else {

          printLicenseMessage(LICENSE_EXPIRED);
        }
        System.exit(0);
      }
    }

    // Check reseller and evaluator license validity
    //
    if (license_type.equalsIgnoreCase("Reseller") || license_type.equalsIgnoreCase("Evaluator")) {

      // Check if we're within validity
      //
      long start = Long.valueOf(licenseFields[LICENSE_FIELD_2]).longValue();
      long end = Long.valueOf(licenseFields[LICENSE_FIELD_3]).longValue();
      // Reseller and Evaluator licenses are also checked against the wall clock: field 2 is the
      // start and field 3 the end.
      long now = System.currentTimeMillis();
      if (now < start) {

        if (license_type.equalsIgnoreCase("Evaluator")) {

          printLicenseMessage(LICENSE_EXPIRED);
        } else {

          printLicenseMessage(LICENSE_RENEW_REQUIRED);
        }
        System.exit(0);
      }

      // After expiry a grace period applies
      //
      if (now > end) {

        // See how many days are left in the grace period
        //
        int left = GRACE_DAYS - ((int)((now - end) / MILLIS_PER_DAY));
        if (left > 0) {

          System.err.println("Your license to use this software has expired.");
          if (license_type.equalsIgnoreCase("Evaluator")) {

            System.err.println("If after " + left + " day period you would like to continue to use it,\nyou must license it.");
          } else {

            System.err.println("If after " + left + " day period you would like to continue to use it,\nyou must renew your license.");
          }
          System.err.println();
        } else {

          if (license_type.equalsIgnoreCase("Evaluator")) {

            printLicenseMessage(LICENSE_EXPIRED);
          } else {

            printLicenseMessage(LICENSE_RENEW_REQUIRED);
          }
          System.exit(0);
        }
      }
    }

    // We've got a valid license, print license information and return
    //
    if (license_type.equalsIgnoreCase("Reseller")) {

      // Only reseller licenses change the release type shown in banners.
      releaseType = RESELLER_RELEASE;
      System.err.println("THIS SOFTWARE IS LICENSED FOR INTERNAL DEVELOPMENT AND TESTING USE ONLY.");
      System.err.println("THIS SOFTWARE IS NOT FOR SALE, RESALE, LEASE, RENT OR TRANSFER.");
      System.err.println();
    } else if (license_type.equalsIgnoreCase("Evaluator")) {

      System.err.println("THIS SOFTWARE IS LICENSED FOR INTERNAL EVALUATION USE ONLY.");
      System.err.println("THIS SOFTWARE IS NOT FOR SALE, RESALE, LEASE, RENT OR TRANSFER.");
      System.err.println();
    } else if (license_type.equalsIgnoreCase("Temporary")) {

      // Ask temporary licensees to register
      //
      System.err.println("Please take a moment to register this software at http://www.examplesoft.example.");
      System.err.println();
    }

    // Print the licensee details
    //
    if (license_type.equalsIgnoreCase("Corporate") || license_type.equalsIgnoreCase("ISV") || license_type.equalsIgnoreCase("End-User") || license_type.equalsIgnoreCase("Reseller")) {

      System.err.println("This software is licensed to:");
      if (licenseFields[LICENSE_FIELD_9].length() > 0) {

        System.err.print(licenseFields[LICENSE_FIELD_9]);
      }
      if (licenseFields[LICENSE_FIELD_10].length() > 0) {

        if (licenseFields[LICENSE_FIELD_9].length() > 0) {

          System.err.print(' ');
        }
        System.err.print(licenseFields[LICENSE_FIELD_10]);
      }
      if (licenseFields[LICENSE_FIELD_9].length() > 0 || licenseFields[LICENSE_FIELD_10].length() > 0) {

        System.err.println();
      }
      if (licenseFields[LICENSE_FIELD_19].length() > 0) {

        System.err.println(licenseFields[LICENSE_FIELD_19]);
      }
      if (licenseFields[LICENSE_FIELD_11].length() > 0) {

        System.err.println(licenseFields[LICENSE_FIELD_11]);
      }
      if (licenseFields[LICENSE_FIELD_12].length() > 0) {

        System.err.println(licenseFields[LICENSE_FIELD_12]);
      }
      if (licenseFields[LICENSE_FIELD_13].length() > 0) {

        System.err.println(licenseFields[LICENSE_FIELD_13]);
      }
      System.err.print(licenseFields[LICENSE_FIELD_14]);
      System.err.print(',');
      System.err.print(' ');
      System.err.print(licenseFields[LICENSE_FIELD_15]);
      System.err.print(' ');
      System.err.print(licenseFields[LICENSE_FIELD_16]);
      System.err.print(' ');
      System.err.println(licenseFields[LICENSE_FIELD_17]);
      if (licenseFields[LICENSE_FIELD_18].length() > 0) {

        System.err.println(licenseFields[LICENSE_FIELD_18]);
      }
      if (licenseFields[LICENSE_FIELD_20].length() > 0) {

        System.err.println(licenseFields[LICENSE_FIELD_20]);
      }
      System.err.println();
    }
    // The serial number is printed for every license type, including unknown ones.
    System.err.print("Serial Number: ");
    System.err.println(licenseFields[LICENSE_FIELD_21]);
    System.err.println();
  }

  /**
   * Check the evaluation file to see if the user is authorized to run.
   */
  private static final void checkEvaluationFile()
    throws Exception
  {

    // RELEASE_DATE is a non-null constant, so the fingerprint uses it. The fingerprint must be
    // identical on every run, or a new record is appended and a new evaluation period starts.
    String temp = (RELEASE_DATE == null) ? BUILD_DATE : RELEASE_DATE;
    String release = COMPANY_NAME + ' ' + PRODUCT_INTERNET + ' ' + VERSION + ' ' + temp;

    // Search for a place to save evaluation file
    //
    String[] paths = new String[] { "c:/windows/system", "c:/winnt/system32", "/etc", "/var/tmp", System.getProperty("java.home") };

    // Find the first valid path
    //
    File locked_file = null;
    String locked_path = null;
    boolean valid_path = false;
    for (int i = 0; i < paths.length; i++) {

      locked_file = new File(paths[i]);
      if (locked_file.exists() && locked_file.canRead() && locked_file.canWrite()) {

        locked_path = paths[i] + "/." + System.getProperty("user.name") + ".font.properties";
        locked_file = new File(locked_path);

        // File didn't exist, we'll use this directory
        //
        if (!locked_file.exists()) {

          valid_path = true;
          break;
        } else {

          // File exists and has read/write permissions
          //
          if (locked_file.canRead() && locked_file.canWrite()) {

            valid_path = true;
            break;
          }
        }
      }
    }

    // No usable path was found
    //
    if (!valid_path) {

      // No usable directory means the process stops with exit code 0.
      printLicenseMessage(INIT_FAILED);
      System.exit(0);
    }

    // Get current time
    //
    long current = System.currentTimeMillis();

    // Read the evaluation file if it exists
    //
    boolean license_found = false;
    if (locked_file.exists()) {

      // The clock must not be earlier than the file's last modification
      //
      if (current < locked_file.lastModified()) {

        printLicenseMessage(EVAL_OVER);
        System.exit(0);
      }

      // Search for the release record
      //
      FileInputStream fis = new FileInputStream(locked_file);
      int bytes = 0;

      // Each record is one length byte, the radix-36 ASCII text of the evaluation end time, one
      // length byte, then the release string with every byte XORed with XOR_MASK. Records for
      // other releases are skipped by reading past them.
      do {

        // Read the length of the time string
        //
        if ((bytes = fis.read()) == -1) {

          // No record for this release
          //
          break;
        }

        // Read the time string
        //
        byte[] time_buffer = new byte[bytes];
        fis.read(time_buffer);
        // The stamp is the end of the evaluation period, not its start. "zzz" in radix 36, for
        // example, is 36^3 - 1 = 46655.
        long stamp = Long.parseLong(new String(time_buffer), RADIX);

        // Read the length of the release string 
        //
        bytes = fis.read();
        // If the file ends after a time string, read() returns -1 and the array size is negative.
        // That exception reaches checkLicense, which reports the server as not licensed.
        byte[] release_buffer = new byte[bytes];
        bytes = fis.read(release_buffer);

        // Unscramble the string
        //
        for (int i = 0; i < release_buffer.length; i++) {

          // XOR with 128 flips only the high bit, so applying it twice restores the byte. Writing
          // and reading must use the same mask.
          release_buffer[i] ^= XOR_MASK;
        }

        // Compare with this release
        //
        String other_release = new String(release_buffer, 0, bytes);
        if (other_release.equals(release)) {

          // Running is allowed until GRACE_DAYS after the stored evaluation end.
          if (current > stamp + (GRACE_DAYS * MILLIS_PER_DAY)) {

            printLicenseMessage(EVAL_OVER);
            System.exit(0);
          } else {

            // Integer division truncates toward zero. At 10.5 days past the stamp, days is 30 - 10
            // = 20. At 45 days before the stamp, it is 30 + 45 = 75. At exactly 30 days past it is
            // 0, which printLicenseMessage prints as "0 days".
            int days = GRACE_DAYS - ((int)((current - stamp) / MILLIS_PER_DAY));
            // The release window must still have at least this many whole days left, or the
            // process exits.
            checkEvaluationWindow(days);
            if (current > stamp) {

              printLicenseMessage(days);
            } else {

              printLicenseMessage(EVAL_VERSION);
            }
          }
          // Only the first record matching this release is used.
          license_found = true;
          break;
        }
      } while (true);
    }

    // No record found, append one for this release
    //
    if (!license_found) {

      // A first run needs EVALUATION_DAYS + GRACE_DAYS = 120 days left in the release window.
      checkEvaluationWindow(EVALUATION_DAYS + GRACE_DAYS);

      // Opened in append mode so records for other releases stay in the file.
      FileOutputStream fos = new FileOutputStream(locked_path, true);

      // Save the evaluation end time in radix 36
      //
      String time = Long.toString(current + (EVALUATION_DAYS * MILLIS_PER_DAY), RADIX);
      // write(int) keeps only the low 8 bits, so the time string and the release string must each
      // stay under 256 bytes.
      fos.write(time.length());
      fos.write(time.getBytes());

      // Add release fingerprint
      //
      fos.write(release.length());
      byte[] temporary = release.getBytes();

      // Scramble the string
      //
      for (int i = 0; i < temporary.length; i++) {

        temporary[i] ^= XOR_MASK;
      }
      fos.write(temporary);

      // Save
      //
      fos.close();

      printLicenseMessage(EVAL_VERSION);
    }
  }

  /**
   * Check that the current date is within the release's evaluation window.
   */
  private static final void checkEvaluationWindow(int days)
    throws Exception
  {

    DateFormat df = new SimpleDateFormat("MM/dd/yyyy", Locale.US);

    long now = System.currentTimeMillis();
    String release = (RELEASE_DATE == null) ? BUILD_DATE : RELEASE_DATE;
    // Parsed at local midnight of the release date, in the default time zone.
    long start = df.parse(release).getTime();

    // Before the release date
    //
    if (now < start) {

      printLicenseMessage(PRODUCT_OVER);
      System.exit(0);
    } else {

      // The window is RENEWAL_DAYS + GRACE_DAYS = 210 days. The product is computed as a long:
      // 18,144,000,000 ms.
      long end = start + ((RENEWAL_DAYS + GRACE_DAYS) * MILLIS_PER_DAY);
      if (now > end) {

        // After the end of the window
        //
        printLicenseMessage(PRODUCT_OVER);
        System.exit(0);
      } else {

        // Not enough days left in the window
        //
        if ((int)((end - now) / MILLIS_PER_DAY) < days) {

          printLicenseMessage(PRODUCT_OVER);
          System.exit(0);
        }
      }
    }
  }

  /**
   * Print a license message.
   * @param days The message code or the number of available days.
   */
  private static final void printLicenseMessage(int days)
  {

    // The status codes are negative so they never collide with a day count. Any other value,
    // including 0, is printed as days left, and 1 prints "today".
    if (days == EVAL_OVER) {

      System.err.print("Your ");
      System.err.print(EVALUATION_DAYS);
      System.err.print(" day evaluation period is over. If you would like to continue to use");
      System.err.print('\n');
      System.err.print(COMPANY_NAME);
      System.err.print(' ');
      System.err.print(PRODUCT_INTERNET);
      System.err.println(", you must license it.");
    } else if (days == EVAL_VERSION) {

      System.err.print("This is a ");
      System.err.print(EVALUATION_DAYS);
      System.err.print(" day evaluation version of ");
      System.err.print(COMPANY_NAME);
      System.err.print(' ');
      System.err.print(PRODUCT_INTERNET);
      System.err.println(".\nIf after evaluation period you would like to continue to use it,\nyou must license it.");
    } else if (days == INIT_FAILED) {

      System.err.print("Unable to initialize ");
      System.err.print(COMPANY_NAME);
      System.err.print(' ');
      System.err.println(PRODUCT_INTERNET);
    } else if (days == NOT_LICENSED) {

      System.err.println("You are not licensed to use this software.");
      System.err.println("If you would like to use this software you must license it.");
    } else if (days == LICENSE_EXPIRED) {

      System.err.println("Your license to use this software has expired.");
      System.err.println("If you would like to continue to use this software you "
                             + "must license it.");
    } else if (days == LICENSE_RENEW_REQUIRED) {

      System.err.println("Your license to use this software has expired.");
      System.err.println("If you would like to continue to use this software you "
                             + "must renew your license.");
    } else if (days == PRODUCT_OVER) {

      System.err.println("This product's evaluation period is over. "
                             + "Please download a newer version.");
    } else {

      System.err.print("Your ");
      System.err.print(EVALUATION_DAYS);
      System.err.print(" day evaluation period is over. After ");

      // If days is 1 a proper singular message is shown
      //
      if (days == 1) {

        System.err.print("today");
      } else {

        System.err.print(days);
        System.err.print(" days");
      }
      System.err.print(" this software will not\nrun. If you would like to continue to use ");
      System.err.print(COMPANY_NAME);
      System.err.print(' ');
      System.err.print(PRODUCT_INTERNET);
      System.err.println(",\nyou must license it.");
    }
    System.err.println();
  }

  /**
   * Make sure the server is licensed.
   */
  private static final void ensureLicensed()
  {

    // The check runs once per process. Later init calls skip it.
    if (!licenseChecked) {

      try {

        checkLicense();
      } catch (Exception e) {

        throw new RuntimeException(e.getMessage());
      }
      licenseChecked = true;
    }
  }

  /**
   * Initialize the server.
   * @param arguments The arguments passed to main method.
   */
  public static void init(String[] arguments)
    throws Exception
  {

    // First of all, check if we're allowed to run
    //
    args = arguments;
    // Refusal inside the license check calls System.exit(0), so nothing after this line runs for
    // an unlicensed copy.
    ensureLicensed();

    // Initialize flags
    //
    servletsStarted = false;
    // These flags are reset so init can run again in the same JVM after destroy.
    exitCode = 0;
    destroyed = false;
    shutdownRequested = false;

    // Add a shutdown hook to the machine, unless System property DISABLE_SHUTDOWN_HOOK is set,
    // we're in service mode or a forced exit is requested
    //
    forceShutdown = System.getProperty("FORCE_SHUTDOWN") != null;
    forceExit = System.getProperty("FORCE_EXIT") != null;
    serviceMode = System.getProperty("SERVICE") != null;
    boolean disableShutdownHook = (System.getProperty("DISABLE_SHUTDOWN_HOOK") == null) ? false : true;
    // The hook is added at most once per JVM because shutdownHookAdded is never cleared.
    if (!disableShutdownHook && !serviceMode && !shutdownHookAdded && !forceExit) {

      try {

        Runtime.getRuntime().addShutdownHook(new Thread() {

          public void run()
          {

            iws.destroy();
          }
        });

        // Set a flag once this has been added
        //
        shutdownHookAdded = true;
      } catch (NoSuchMethodError e) {
      }
    }
    startTime = System.currentTimeMillis();
    iws.serverSocket = null;

    // If the server base directory is not specified, use the 
    // current one
    //
    if (args.length == 0) {

      // With no arguments, the base directory is the working directory. It must exist and is
      // stored in canonical form.
      baseDirectory = ".";
    } else {

      baseDirectory = args[0];
    }

    // Normalize and store the base directory
    //
    File baseFile = new File(baseDirectory);
    if (!baseFile.exists()) {

      throw new Exception(localStrings.getLocalString("err.base_directory_does_not_exist", baseDirectory));
    }
    baseDirectory = baseFile.getCanonicalPath();

    // Check if the server is running in an archive file or not
    //
    String lowerCaseBaseDirectory = baseDirectory.toLowerCase();
    // A base path ending in .jar or .zip counts as an archive, and getBaseDirectory then returns
    // its parent directory.
    if (lowerCaseBaseDirectory.endsWith(".jar") || lowerCaseBaseDirectory.endsWith(".zip")) {

      runningFromArchive = true;
    } else {

      runningFromArchive = false;
    }

    configStrings = new String[0];

    String codeset = System.getProperty("file.encoding");
    if (codeset == null) {

      fileEncoding = defaultEncoding();
    } else {

      fileEncoding = codeset;
    } 

    // Read server config
    //
    loadServerConfig();

    // Read sessions config
    //
    loadSessionConfig();

    // Read logger configuration
    //
    loadLoggerConfig();

    // Read the mimetypes
    //
    mimetypes = Utils.load("./config/mimetypes.ini");

    // Read the messages
    //
    messages = Utils.load("./config/messages.ini");

    // Read the aliases
    //
    aliases = Utils.load("./config/aliases.ini");

    // Read the servlets
    //
    servlets = Utils.load("./config/servlets.ini");

    // Read the servlet contexts
    //
    servlet_contexts = Utils.load("./config/contexts.ini");

    // Read the hosts
    //
    hosts = Utils.load("./config/hosts.ini");

    // Read the locales
    //
    locales = Utils.load("./config/locales.ini");

    // If debug is enabled create/clear debug directory
    //
    if (debugEnabled) {

      clearDebugDirectory();
    }

    // Read the resources and realms if enabled
    //
    if (securityEnabled) {

      resources = Utils.load("./config/resources.ini");
      realms = Utils.load("./config/realms.ini");
    }

    configStrings = Utils.getConfigStrings();

    createConnectionPools();

    // Create logger instance
    //
    String name;
    Hashtable table;
    // A class name may carry parameters after the first '?'. "a.B?x=1" creates class a.B and
    // passes the parameters parsed from "x=1".
    int index = loggerClassName.indexOf('?');
    if (index == -1) {

      name = loggerClassName;
      table = new Hashtable();
    } else {

      name = loggerClassName.substring(0, index);
      table = Utils.parseParameters(loggerClassName.substring(index + 1));
    }
    Logger logger = (Logger)Class.forName(name).newInstance();
    logger.init(table);
    // The static logger is assigned only after init(table) succeeds, so a failing logger leaves
    // console output in place.
    iws.logger = logger;
    if (logger.interval > 0) {

      // Start the logger thread as daemon
      //
      Thread loggerThread = new Thread(logger);
      // Daemon threads so the logger and the session store never keep the JVM alive on their own.
      loggerThread.setDaemon(true);
      loggerThread.start();
    }

    // Check session store class for parameters
    //
    index = sessionStoreClass.indexOf('?');
    if (index == -1) {

      name = sessionStoreClass;
      table = new Hashtable();
    } else {

      name = sessionStoreClass.substring(0, index);
      table = Utils.parseParameters(sessionStoreClass.substring(index + 1));
    }

    // Create session store instance
    //
    SessionStore store = (SessionStore)Class.forName(name).newInstance();
    store.init(table);
    sessionStore = store;

    // Start session store thread if the cleanup interval is positive
    //
    if (sessionInterval > 0) {

      Thread sessionThread = new Thread(sessionStore);
      sessionThread.setDaemon(true);
      sessionThread.start();
    }

    // Create queue if in this mode
    //
    if (iws.socket_source == QUEUE_SOCKET_SOURCE) {

      // A backlog below 1 uses the no-argument queue constructor. Otherwise the backlog is the
      // queue size.
      if (backlog < 1) {

        requestQueue = new RequestQueue();
      } else {

        // Create a queue with the specified maximum number of entries
        //
        requestQueue = new RequestQueue(backlog);
      }
    }

    // Pre-create the request handler threads unless in worker mode
    //
    if (iws.socket_source != WORKER_SOCKET_SOURCE) {

      // All pre-created handlers start idle: threadCount equals connections and busyCount is 0.
      threadCount = connections;
      busyCount = 0;

      ThreadGroup group = new ThreadGroup("RequestHandlers");
      RequestHandler handler;
      handlerGroup = group;

      // Only main mode keeps a pool of idle handlers
      //
      if (iws.socket_source == MAIN_SOCKET_SOURCE) {

        // Only main mode keeps the idle pool, and filling it here sets up the invariant the accept
        // loop relies on.
        idleHandlers = new Vector(connections);
      }
      for (int i = 0; i < connections; i++) {

        handler = new RequestHandler();
        new Thread(group, handler).start();
        if (iws.socket_source == MAIN_SOCKET_SOURCE) {

          idleHandlers.addElement(handler);
        }
      }
    }

    // Create plain socket handler instance
    //
    index = plainSocketHandlerName.indexOf('?');
    if (index == -1) {

      name = plainSocketHandlerName;
      table = new Hashtable();
    } else {

      name = plainSocketHandlerName.substring(0, index);
      table = Utils.parseParameters(plainSocketHandlerName.substring(index + 1));
    }
    plainSocketHandler = (SocketHandler)Class.forName(name).newInstance();
    plainSocketHandler.init(table);

    // Create secure socket handler instance (if configured)
    //
    if (secureSocketHandlerName != null) {

      index = secureSocketHandlerName.indexOf('?');
      if (index == -1) {

        name = secureSocketHandlerName;
        table = new Hashtable();
      } else {

        name = secureSocketHandlerName.substring(0, index);
        table = Utils.parseParameters(secureSocketHandlerName.substring(index + 1));
      }
      secureSocketHandler = (SocketHandler)Class.forName(name).newInstance();
      secureSocketHandler.init(table);
    }

    if (iws.socket_source == WORKER_SOCKET_SOURCE) {

      // Worker threads accept connections on a shared server socket
      //
      ServerSocket sharedSocket;
      if (sslEnabled) {

        // SSL without a configured secure handler stops startup.
        if (secureSocketHandler == null) {

          throw new Exception(iws.localStrings.getLocalString("err.was_not_specified", "secure_socket_handler"));
        }
        sharedSocket = secureSocketHandler.getServerSocket(port, backlog, ipAddress);
      } else {

        sharedSocket = plainSocketHandler.getServerSocket(port, backlog, ipAddress);
      }

      // Configure the accept timeout
      //
      if (serverSocketTimeout != -1) {

        sharedSocket.setSoTimeout(serverSocketTimeout);
      }

      // Create all threads
      //
      ThreadGroup group = new ThreadGroup("RequestHandlers");
      RequestHandler handler;
      for (int i = 0; i < connections; i++) {

        handler = new RequestHandler(sharedSocket);
        new Thread(group, handler).start();
      }
    } else {

      // The accept loop uses the server socket
      //
      if (sslEnabled) {

        if (secureSocketHandler == null) {

          throw new Exception(iws.localStrings.getLocalString("err.was_not_specified", "secure_socket_handler"));
        }
        serverSocket = secureSocketHandler.getServerSocket(port, backlog, ipAddress);
      } else {

        serverSocket = plainSocketHandler.getServerSocket(port, backlog, ipAddress);
      }

      // Configure the accept timeout on server socket
      //
      if (serverSocketTimeout != -1) {

        serverSocket.setSoTimeout(serverSocketTimeout);
      }
    }

    // Notify the server was started
    //
    logger.log(localStrings.getLocalString("msg.server_was_started"));

    // Set servlets started flag
    //
    servletsStarted = true;

    // Preload default servlets
    //
    loadPreloadServlets();
  }

  /**
   * Create the connection pools as configured in dbpools.ini.
   */
  private static final void createConnectionPools()
    throws Exception
  {

    Hashtable definitions = Utils.load("./config/dbpools.ini");
    Enumeration names = definitions.keys();
    while (names.hasMoreElements()) {

      try {

        // Get the name and parameter string for this pool
        //
        String name = (String)names.nextElement();
        String parameterString = (String)definitions.get(name);

        // Parse the parameter string
        //
        Hashtable parameters = Utils.parseParameters(parameterString);

        // Get the driver
        //
        Object driverObject = parameters.remove("driver");
        if (driverObject == null) {

          throw new Exception(iws.localStrings.getLocalString("err.invalid_connection_pool_entry_was_not_specified", name, "driver"));
        }
        String driver = ((String[])driverObject)[0];

        // Get the url
        //
        Object urlObject = parameters.remove("url");
        if (urlObject == null) {

          throw new Exception(iws.localStrings.getLocalString("err.invalid_connection_pool_entry_was_not_specified", name, "url"));
        }
        String url = ((String[])urlObject)[0];

        // Get the initial size
        //
        Object initSizeObject = parameters.remove("init_size");
        int initSize = Constants.DEFAULT_CONNECTION_POOL_SIZE;
        if (initSizeObject == null) {

          initSize = Constants.DEFAULT_CONNECTION_POOL_SIZE;
        } else {

          String initSizeString = ((String[])initSizeObject)[0].trim();
          if (initSizeString.length() == 0) {

            initSize = Constants.DEFAULT_CONNECTION_POOL_SIZE;
          } else {

            try {

              initSize = Integer.parseInt(initSizeString);
            } catch (NumberFormatException nfe) {

              throw new Exception(iws.localStrings.getLocalString("err.invalid_connection_pool_entry_must_be_numeric", name, "init_size", initSizeString));
            }
          }
        }

        // Get the max size
        //
        Object maxSizeObject = parameters.remove("max_size");
        int maxSize = 20;
        if (maxSizeObject == null) {

          maxSize = 20;
        } else {

          String maxSizeString = ((String[])maxSizeObject)[0].trim();
          if (maxSizeString.length() == 0) {

            maxSize = 20;
          } else {

            try {

              maxSize = Integer.parseInt(maxSizeString);
            } catch (NumberFormatException nfe) {

              throw new Exception(iws.localStrings.getLocalString("err.invalid_connection_pool_entry_must_be_numeric", name, "max_size", maxSizeString));
            }
          }
        }

        // If the initial size is greater than the max size, then use the initial size
        //
        if (initSize > maxSize) {

          maxSize = initSize;
        }

        // Get the timeout
        //
        Object timeoutObject = parameters.remove("timeout");
        // Without a timeout value the default is 1800000 ms. A configured value is in minutes.
        long timeout = Constants.DEFAULT_CONNECTION_TIMEOUT;
        if (timeoutObject == null) {

          timeout = Constants.DEFAULT_CONNECTION_TIMEOUT;
        } else {

          String timeoutString = ((String[])timeoutObject)[0].trim();
          if (timeoutString.length() == 0) {

            timeout = Constants.DEFAULT_CONNECTION_TIMEOUT;
          } else {

            try {

              timeout = Integer.parseInt(timeoutString);
            } catch (NumberFormatException nfe) {

              throw new Exception(iws.localStrings.getLocalString("err.invalid_connection_pool_entry_must_be_numeric", name, "timeout", timeoutString));
            }

            // Convert minutes to milliseconds unless infinite
            //
            if (timeout != -1) {

              if (timeout < 1) {

                timeout = Constants.MINUTE;
              } else {

                timeout *= Constants.MINUTE;
              }
            }
          }
        }

        // The remaining parameters become connection properties
        //
        Properties properties = new Properties();
        if (parameters.size() > 0) {

          Enumeration keys = parameters.keys();
          while (keys.hasMoreElements()) {

            String key = (String)keys.nextElement();
            // Every parameter other than driver, url, init_size, max_size and timeout is passed to
            // the driver as a property.
            properties.put(key, ((String[])parameters.get(key))[0]);
          }
        }

        // Create an entry in the connection manager
        //
        ConnectionPoolManager.createConnectionPool(name, driver, url, properties, initSize, maxSize, timeout);
      } catch (Exception e) {

        iws.log(e);
      }
    }

    // Start the connection pool manager thread if an interval is set
    //
    if (iws.connectionPoolInterval > 0) {

      ConnectionPoolManager cpm = new ConnectionPoolManager(connectionPoolInterval);
      Thread cpmThread = new Thread(cpm);
      cpmThread.setDaemon(true);
      cpmThread.start();
    }
  }

  /**
   * Read a boolean value from a table of parameters.
   */
  private static final boolean getBooleanParam(Hashtable params, String name, boolean defaultValue)
  {

    String value = (String)params.get(name);
    if (value != null) {

      // Only "y", in either case, counts as true. "yes", "true" and "1" all read as false. A
      // missing key gives the default.
      if (value.equalsIgnoreCase("y")) {

        return true;
      } else {

        return false;
      }
    }
    return defaultValue;
  }

  /**
   * Read a String value from a table of parameters.
   */
  private static final String getStringParam(Hashtable params, String name, String defaultValue)
  {

    String value = (String)params.get(name);
    if (value != null) {

      // A blank or whitespace-only value falls back to the default.
      value = value.trim();
      if (value.length() > 0) {

        return value;
      }
    }
    return defaultValue;
  }

  /**
   * Read an int value from a table of parameters.
   */
  private static final int getIntParam(Hashtable params, String name, int defaultValue, String filename)
    throws NumberFormatException
  {

    String value = (String)params.get(name);
    if (value != null) {

      value = value.trim();
      if (value.length() > 0) {

        try {

          // A value that is not an integer throws an exception naming the file, the key and the
          // value.
          return Integer.parseInt(value);
        } catch (NumberFormatException nfe) {

          // Throw an exception indicating the value must be an integer
          //
          throw new NumberFormatException(iws.localStrings.getLocalString("err.config_must_be_numeric", filename, name, value));
        }
      }
    }
    return defaultValue;
  }

  /**
   * The default file encoding for the platform.
   */
  private static final String defaultEncoding()
  {

    // Use the encoding of a default OutputStreamWriter
    //
    return new OutputStreamWriter(new ByteArrayOutputStream()).getEncoding();
  }

  /**
   * Split a key=value pair; the value gets a leading '.'.
   */
  private static final String[] splitKeyValue(String value)
  {

    String[] pair = new String[2];

    // Find an equal sign to separate values
    //
    int i = value.indexOf('=');
    if (i == -1) {

      // No equal sign found
      //
      pair[0] = value.trim();
      pair[1] = "";
    } else {

      // Equal sign found
      //
      pair[0] = value.substring(0, i).trim();
      pair[1] = value.substring(i + 1).trim();
      // The value gets a leading '.' to match extension keys such as ".gz". "gzip=gz" gives
      // {"gzip", ".gz"}. An empty value after '=' makes charAt throw.
      if (pair[1].charAt(0) != '.') {

        pair[1] = "." + pair[1];
      }
    }
    return pair;
  }

  /**
   * Load the server configuration from iws.ini.
   */
  private static final void loadServerConfig()
    throws Exception,
           IOException
  {

    // Read the server configuration
    //
    Hashtable config = Utils.load("./config/iws.ini");

    // Read the socket source value; may be main, worker or queue
    //
    String data = getStringParam(config, "socket_source", "main");
    if (data.equalsIgnoreCase("worker")) {

      socket_source = WORKER_SOCKET_SOURCE;
    } else if (data.equalsIgnoreCase("queue")) {

      socket_source = QUEUE_SOCKET_SOURCE;
    } else {

      // Any socket_source other than worker or queue, including a misspelling, selects main mode.
      socket_source = MAIN_SOCKET_SOURCE;
    }

    // The default document list
    //
    defaultDocuments = null;
    data = getStringParam(config, "default", null);
    if (data != null) {

      // Number of documents
      //
      int count = DString.dcount(data, ',');
      if (count > 0) {

        defaultDocuments = new String[count];
        for (int i = 0; i < count; i++) {

          defaultDocuments[i] = DString.extract(data, ',', i).trim();
        }
      }
    }

    // Shell option
    //
    shellEnabled = getBooleanParam(config, "shell", false);

    // Reverse DNS lookup of request origin
    //
    dnsLookup = getBooleanParam(config, "dns_lookup", false);

    // Remote administration
    //
    remoteAdminEnabled = getBooleanParam(config, "remote_admin", true);

    // Enable security
    //
    securityEnabled = getBooleanParam(config, "security", true);

    // Enable Secure Socket layer if configured
    //
    sslEnabled = getBooleanParam(config, "ssl", false);

    // Servlet chaining
    //
    servletChaining = getBooleanParam(config, "servlet_chaining", false);

    // Conceal server version
    //
    obscureServer = getBooleanParam(config, "obscure_server", false);

    // Refuse the restart command
    //
    restartDisabled = getBooleanParam(config, "restart_disabled", false);

    // Answer not found for directories without a default page
    //
    notFoundOnDirectory = getBooleanParam(config, "not_found_on_directory", false);

    // Wait when all handlers are busy
    //
    waitOnFull = getBooleanParam(config, "wait_on_full", false);

    // Multiline request headers
    //
    multilineRequestHeaders = getBooleanParam(config, "multiline_request_headers", false);

    // Debug enabled
    //
    debugEnabled = getBooleanParam(config, "debug", false);

    // Set nodelay value
    //
    data = getStringParam(config, "nodelay", null);
    if (data == null) {

      data = "";
    }
    // Tri-state: 1 turns no-delay on, 0 turns it off, and -1 leaves the socket default.
    if (data.equalsIgnoreCase("y")) {

      // Turn on noDelay (Nagle algorithm off)
      //
      noDelay = 1;
    } else if (data.equalsIgnoreCase("n")) {

      // Turn off noDelay (Nagle algorithm on)
      //
      noDelay = 0;
    } else {

      // Don't set noDelay flag
      //
      noDelay = -1;
    }

    // Whether to wait on close
    //
    data = getStringParam(config, "wait_on_close", null);
    if (data == null) {

      data = "";
    }
    if (data.equalsIgnoreCase("y")) {

      // Turn on wait on close
      //
      waitOnClose = 1;
    } else if (data.equalsIgnoreCase("n")) {

      // Turn off wait on close
      //
      waitOnClose = 0;
    } else {

      // Don't set flag
      //
      waitOnClose = -1;
    }

    iws.linger = iws.getIntParam(config, "linger", -1, "./config/iws.ini");

    // Negative values use the default linger
    //
    if (iws.linger < 0) {

      iws.linger = 128;
    }

    // Set the keep-alive flag (default to on)
    //
    keepAlive = iws.getBooleanParam(config, "keep_alive", true);

    // Set keep-alive timeout value
    //
    keepAliveTimeout = iws.getIntParam(config, "keep_alive_timeout", 15, "./config/iws.ini");

    // The lower limit is 15 seconds
    //
    if (keepAliveTimeout < Constants.MIN_KEEP_ALIVE_TIMEOUT && keepAliveTimeout != -1) {

      keepAliveTimeout = Constants.MIN_KEEP_ALIVE_TIMEOUT;
    }

    // Convert value to milliseconds
    //
    if (keepAliveTimeout == -1) {

      // Infinite timeout
      //
      keepAliveTimeoutMillis = -1;
    } else {

      // Convert to millis
      //
      keepAliveTimeoutMillis = keepAliveTimeout * Constants.SECOND;
    }

    // Keep-alive requests per connection
    //
    keepAliveRequests = iws.getIntParam(config, "keep_alive_requests", 5, "./config/iws.ini");
    // Fewer than 5 becomes 5, and -1 means no limit.
    if (keepAliveRequests < Constants.MIN_KEEP_ALIVE_REQUESTS && keepAliveRequests != -1) {

      // Force minimum of 5 requests for keep-alive connections
      //
      keepAliveRequests = Constants.MIN_KEEP_ALIVE_REQUESTS;
    }

    // Get the plain socket handler name
    //
    plainSocketHandlerName = getStringParam(config, "plain_socket_handler", "stec.iws.PlainSocketHandler");

    // Get the secure socket handler name
    //
    secureSocketHandlerName = getStringParam(config, "secure_socket_handler", null);

    // The connection pool manager cleanup interval
    //
    connectionPoolInterval = getIntParam(config, "connection_pool_interval", 5, "./config/iws.ini");
    // The value is in minutes: 5 becomes 300000 ms, below 1 becomes 60000 ms, and -1 stays -1.
    if (connectionPoolInterval < 1 && connectionPoolInterval != -1) {

      connectionPoolInterval = Constants.MINUTE;
    } else if (connectionPoolInterval != -1) {

      // Do not calculate if -1
      //
      connectionPoolInterval *= Constants.MINUTE;
    }

    // Set read timeout on socket
    //
    socketTimeout = iws.getIntParam(config, "socket_timeout", Constants.DEFAULT_SOCKET_TIMEOUT, "./config/iws.ini");
    // Milliseconds: 0 and -1 are kept as they are, and 1 to 999 become 1000.
    if (socketTimeout < Constants.MIN_SOCKET_TIMEOUT && socketTimeout != -1 && socketTimeout != 0) {

      // Minimum timeout is one second
      //
      socketTimeout = Constants.MIN_SOCKET_TIMEOUT;
    }

    // Set server socket accept timeout (in milliseconds)
    //
    serverSocketTimeout = iws.getIntParam(config, "server_socket_timeout", -1, "./config/iws.ini");
    // -1 means accept blocks with no timeout, so only a close or a wake-up request ends it.
    if (serverSocketTimeout < Constants.MIN_SERVER_SOCKET_TIMEOUT && serverSocketTimeout != -1 && serverSocketTimeout != 0) {

      // Minimum timeout is one second
      //
      serverSocketTimeout = Constants.MIN_SERVER_SOCKET_TIMEOUT;
    }

    // Get the port number or use default
    //
    port = iws.getIntParam(config, "port", Constants.DEFAULT_PORT, "./config/iws.ini");
    // Port 0 falls back to 8080 instead of an ephemeral port.
    if (port == 0) {

      port = Constants.DEFAULT_PORT;
    }

    // Get the number of connections
    //
    connections = iws.getIntParam(config, "connections", Constants.DEFAULT_CONNECTIONS, "./config/iws.ini");
    if (connections < Constants.MIN_CONNECTIONS) {

      connections = Constants.MIN_CONNECTIONS;
    }
    // Worker mode reads no max_connections, because its thread count is fixed at connections.
    if (iws.socket_source != WORKER_SOCKET_SOURCE) {

      // Get the maximum number of connections (if not found, connections will be used)
      //
      maxConnections = getIntParam(config, "max_connections", connections, "./config/iws.ini");
      // max_connections below connections is raised to it, and -1 means no limit.
      if (maxConnections < connections && maxConnections != -1) {

        maxConnections = connections;
      }

      // Make sure this is not set to zero
      //
      if (maxConnections == 0) {

        // Zero can only happen when connections is 0. It is raised to 1.
        maxConnections = 1;
      }
    }

    // Listener backlog
    //
    backlog = iws.getIntParam(config, "backlog", Constants.DEFAULT_BACKLOG, "./config/iws.ini");
    // Every negative backlog value becomes -1.
    if (backlog < 0 && backlog != -1) {

      backlog = -1;
    }

    // Input buffer size
    //
    inputBufferSize = iws.getIntParam(config, "input_buffer_size", Constants.DEFAULT_INPUT_BUFFER_SIZE, "./config/iws.ini");

    // Output buffer size
    //
    outputBufferSize = iws.getIntParam(config, "output_buffer_size", Constants.DEFAULT_OUTPUT_BUFFER_SIZE, "./config/iws.ini");

    // Socket send buffer size
    //
    socketSendBufferSize = iws.getIntParam(config, "socket_send_buffer_size", -1, "./config/iws.ini");

    // Socket receive buffer size
    //
    socketReceiveBufferSize = iws.getIntParam(config, "socket_receive_buffer_size", -1, "./config/iws.ini");

    // Maximum request header length (-1 for no limit)
    //
    maxHeaderLength = iws.getIntParam(config, "max_request_header_length", -1, "./config/iws.ini");
    // -1 means no limit, and any other value below the minimum is raised to it: 128 for length, 32
    // for count and 128 for content length.
    if (maxHeaderLength < 128 && maxHeaderLength != -1) {

      // Enforce minimum header length
      //
      maxHeaderLength = 128;
    }

    // Maximum request header count (-1 for no limit)
    //
    maxRequestHeaderCount = iws.getIntParam(config, "max_request_header_count", -1, "./config/iws.ini");
    if (maxRequestHeaderCount < 32 && maxRequestHeaderCount != -1) {

      // Enforce minimum header count
      //
      maxRequestHeaderCount = 32;
    }

    // Maximum request content length (-1 for no limit)
    //
    maxRequestContentLength = iws.getIntParam(config, "max_request_content_length", -1, "./config/iws.ini");
    if (maxRequestContentLength < 128 && maxRequestContentLength != -1) {

      // Enforce minimum content length
      //
      maxRequestContentLength = 128;
    }

    // Get the server shutdown delay
    //
    shutdownDelay = iws.getIntParam(config, "shutdown_delay", 60, "./config/iws.ini");
    // Seconds, converted to milliseconds. Values above 2147483 overflow the int. A negative value
    // other than -1 becomes 60000 ms without multiplying.
    if (shutdownDelay != -1 && shutdownDelay < 0) {

      shutdownDelay = Constants.DEFAULT_SHUTDOWN_DELAY;
    } else if (shutdownDelay != -1) {

      // Convert to milliseconds if not infinite
      //
      shutdownDelay = shutdownDelay * Constants.SECOND;
    }

    // Get the server admin credentials
    //
    username = iws.getStringParam(config, "username", "");
    password = iws.getStringParam(config, "password", "");

    // Find the IP address to listen for connections
    //
    ipAddress = iws.getStringParam(config, "ip_address", null);
    if (ipAddress != null) {

      // A blank address or "*" becomes null, meaning listen on all addresses.
      if (ipAddress.length() == 0) {

        ipAddress = null;
      } else {

        // "*" listens on all addresses
        //
        if (ipAddress.equals("*")) {

          ipAddress = null;
        }
      }
    }

    // Find the server protocol version
    //
    data = getStringParam(config, "server_protocol", null);
    if (data == null) {

      serverProtocol = -1;
    } else {

      data = data.trim();
      if (data.length() == 0) {

        serverProtocol = -1;
      } else {

        // Parse the server protocol value
        //
        serverProtocol = Utils.parseServerProtocolVersion(data);
      }
    }

    // Whether to enable negotiated content
    //
    multiViews = getBooleanParam(config, "content_negotiation", false);

    // Whether to send a Vary header
    varyHeader = getBooleanParam(config, "send_vary", false);

    // Default language and locale
    //
    defaultLanguage = getStringParam(config, "default_language", null);
    if (defaultLanguage != null && defaultLanguage.length() == 0) {

      defaultLanguage = null;
    }
    // default_country and default_variant are read only when default_language is set.
    if (defaultLanguage == null) {

      defaultLocale = Locale.getDefault();
    } else {

      String country = getStringParam(config, "default_country", null);
      if (country != null && country.length() == 0) {

        country = null;
      }
      if (country == null) {

        country = "";
      }
      String variant = getStringParam(config, "default_variant", null);
      if (variant != null && variant.length() == 0) {

        variant = null;
      }

      // Create the locale using the configured parameters
      //
      if (variant == null) {

        defaultLocale = new Locale(defaultLanguage, country);
      } else {

        defaultLocale = new Locale(defaultLanguage, country, variant);
      }
    }

    // Default charset
    //
    defaultCharset = getStringParam(config, "default_charset", null);
    if (defaultCharset != null && defaultCharset.length() == 0) {

      defaultCharset = null;
    }

    // Default file content encoding
    //
    String value = getStringParam(config, "default_content_encoding", null);
    if (value != null) {

      encodingPair = splitKeyValue(value);
    }

    // Get the content encodings
    // 
    String mappings = getStringParam(config, "content_encodings", "");
    int count = DString.dcount(mappings, ',');
    // Repeated keys keep every value in order. "gzip=gz,gzip=z" maps gzip to {".gz", ".z"}. The
    // tables are static, so values also accumulate when this runs again.
    for (int i = 0; i < count; i++) {

      // Split the current key/value pair
      //
      String[] pair = splitKeyValue(DString.extract(mappings, ',', i));

      // See if we have a previous value
      //
      String[] values = (String[])encodingSuffixes.get(pair[0]);

      // Create a new entry
      //
      if (values == null) {

        values = new String[1];
        values[0] = pair[1];
      } else {

        // Expand the values array to the required size
        //
        String[] oldValues = values;
        values = new String[oldValues.length + 1];

        // Copy the old values and set the new one
        //
        System.arraycopy(oldValues, 0, values, 0, oldValues.length);
        values[oldValues.length] = pair[1];
      }
      encodingSuffixes.put(pair[0], values);
    }

    // Default file content type
    //
    value = getStringParam(config, "default_content_type", null);
    if (value != null) {

      fallbackPair = splitKeyValue(value);
    }

    // Get the content types
    // 
    mappings = getStringParam(config, "content_types", "");
    count = DString.dcount(mappings, ',');
    for (int i = 0; i < count; i++) {

      // Split the current key/value pair
      //
      String[] pair = splitKeyValue(DString.extract(mappings, ',', i));

      // See if we have a previous value
      //
      String[] values = (String[])typeSuffixes.get(pair[0]);

      // Create a new entry
      //
      if (values == null) {

        values = new String[1];
        values[0] = pair[1];
      } else {

        // Expand the values array to the required size
        //
        String[] oldValues = values;
        values = new String[oldValues.length + 1];

        // Copy the old values and set the new one
        //
        System.arraycopy(oldValues, 0, values, 0, oldValues.length);
        values[oldValues.length] = pair[1];
      }
      typeSuffixes.put(pair[0], values);
    }

    // List of servlets to load at startup
    //
    preloadServlets = getStringParam(config, "preload_servlets", null);

    // Directory where contexts are stored
    //
    contextDirectory = getStringParam(config, "contextdir", "./contexts");
    // Relative paths resolve against the base directory, and the directory is created when
    // missing.
    contextDirectory = getWorkDirectory(contextDirectory);

    // Get the default HTML messages page
    //
    messagesHtml = Utils.getItem("./html/messages.html");
  }

  /**
   * Load the logger configuration.
   */
  private static final void loadLoggerConfig()
    throws Exception,
           IOException
  {

    // Clear the current logger
    //
    logger = null;

    // Read the configuration file
    //
    Hashtable config = Utils.load("./config/logger.ini");

    logErrors = getBooleanParam(config, "log_errors", true);
    logEvents = getBooleanParam(config, "log_events", true);
    logAccess = getBooleanParam(config, "log_access", true);

    // Set logger classname (including any parameters)
    //
    loggerClassName = getStringParam(config, "service", "stec.iws.ConsoleLogger");

    // Exceptions that should not be logged
    //
    ignoreExceptions = null;
    String data = getStringParam(config, "ignore_exceptions", null);
    if (data != null) {

      int count = DString.dcount(data, ',');
      if (count > 0) {

        ignoreExceptions = new String[count];
        for (int i = 0; i < count; i++) {

          // Names are compared with the thrown object's exact class, ignoring case, so subclasses
          // of a listed class are still logged.
          ignoreExceptions[i] = DString.extract(data, ',', i).trim();
        }
      }
    }
  }

  /**
   * Load the session configuration.
   */
  private static final void loadSessionConfig()
    throws Exception,
           IOException
  {

    // Read the session configuration
    //
    Hashtable config = Utils.load("./config/session.ini");

    // Session store
    //
    sessionStoreClass = getStringParam(config, "session_store", "stec.iws.MemorySessionStore");
    checkIpAddress = getBooleanParam(config, "check_ip_address", true);
    checkSessionSource = getBooleanParam(config, "check_session_source", true);

    // Enforce a minimum of 1 minute interval
    //
    sessionInterval = getIntParam(config, "interval", 5, "./config/session.ini");
    if (sessionInterval != -1) {

      // Calculate if not -1
      //
      sessionInterval *= Constants.MINUTE;
      // Interval and timeout are read in minutes, and both have a minimum of one minute. -1 is
      // kept as it is.
      if (sessionInterval < Constants.MINUTE) {

        sessionInterval = Constants.MINUTE;
      }
    }

    // Enforce a minimum of 1 minute timeout
    //
    sessionTimeout = getIntParam(config, "timeout", 30, "./config/session.ini");
    if (sessionTimeout != -1) {

      // Calculate if not -1
      //
      sessionTimeout *= Constants.MINUTE;
      if (sessionTimeout < Constants.MINUTE) {

        sessionTimeout = Constants.MINUTE;
      }
    }

    // Whether session id source is url (1) or cookie (2)
    //
    String source = getStringParam(config, "source", "cookie");
    // Any source other than "url" means the session id comes from a cookie.
    if (source.equalsIgnoreCase("url")) {

      sessionSource = Constants.trackingModeUrl;
    } else {

      sessionSource = Constants.trackingModeCookie;
    }

    // Session cookie name or url rewriting session id
    //
    sessionName = getStringParam(config, "name", "iwsSessionID");

    // Session cookie options
    //
    sessionComment = getStringParam(config, "comment", null);
    sessionDomain = getStringParam(config, "domain", null);
    sessionPath = getStringParam(config, "path", null);
    sessionMaxAge = getIntParam(config, "max_age", Constants.DEFAULT_SESSION_MAX_AGE, "./config/session.ini");
    sessionSecure = getBooleanParam(config, "secure", false);
  }

  /**
   * Load the servlets configured for preloading.
   */
  private static final void loadPreloadServlets()
    throws Exception
  {

    String servletName;
    int i = 0;
    if (preloadServlets != null) {

      // Get the default context
      //
      servletContext = ServletContextManager.getServletContext("/");

      // Start preloading
      //
      while ((servletName = DString.extract(preloadServlets, ',', i++)) != null) {

        servletName = servletName.trim();

        // Load the servlet
        //
        try {

          if (ServletManager.loadServlet(servletContext, servletName) == null) {

            iws.log(localStrings.getLocalString("err.was_not_found", iws.localStrings.getLocalString("Servlet"), servletName));
          }
        } catch (Exception e) {

          iws.log(e, iws.localStrings.getLocalString("err.unable_to_load", iws.localStrings.getLocalString("Servlet"), servletName));
        }
      }
    }
  }

  /**
   * Get mimetype of a file.
   */
  public static final String getMimeType(String fileName)
  {

    // Look up the extension
    //
    String mime = null;
    int index = fileName.lastIndexOf('.');
    if (index != -1) {

      // The extension includes the dot and is lowercased, so "A.GZ" looks up ".gz". A dot in a
      // directory name such as "a.b/file" gives ".b/file".
      String extension = fileName.substring(index).toLowerCase();
      mime = (String)mimetypes.get(extension);
    }

    if (mime == null) {

      // Use the catch-all wildcard
      mime = (String)mimetypes.get("*");
    }

    // Extract the first entry
    //
    if (mime != null) {

      // A mime entry may hold several values separated by '&', and only the first is returned.
      mime = DString.extract(mime, '&', 0);
    }
    return mime;
  }

  /**
   * Return the server base directory.
   */
  public static final String getBaseDirectory()
  {

    int index;
    if (runningFromArchive) {

      // For an archive, this is the directory holding the archive, or the root separator when the
      // path has no separator.
      index = baseDirectory.lastIndexOf(File.separatorChar);
      if (index == -1) {

        return File.separator;
      }
      return baseDirectory.substring(0, index);
    }
    return baseDirectory;
  }

  /**
   * Return the time in millis the server was started.
   */
  public static final long getStartTime()
  {

    return startTime;
  }

  /**
   * Resolves a path against the base directory and creates the directory if needed.
   * @param path An absolute or relative path.
   * @return The canonical path of the directory.
   * @exception IOException if the path is not a directory or an error occurs.
   */
  public static final String getWorkDirectory(String path) 
    throws IOException
  {

    // Resolve/normalize path
    //
    String fullPath;
    if (Utils.isAbsolute(path)) {

      fullPath = Utils.normalizePath(path);
    } else {

      // Resolve relative path
      //
      path = Utils.normalizeURI(path);
      fullPath = Utils.concatPaths(getBaseDirectory(), path);
    }

    // Ensure directory (recursively)
    //
    File directory = new File(fullPath);
    if (directory.exists()) {

      // An existing path that is not a directory fails startup instead of being replaced.
      if (!directory.isDirectory()) {

        throw new IOException(iws.localStrings.getLocalString("err.path_is_not_a_directory", fullPath));
      }
    } else {

      directory.mkdirs();
    }
    return directory.getCanonicalPath();
  }

  /**
   * Return whether a shutdown was requested.
   * @return true if yes.
   */
  public static final boolean shutdown()
  {

    return shutdownRequested;
  }

  /**
   * Returns the exit code.
   * @return The exit/shutdown code.
   */
  public static final int getShutdownCode()
  {

    return exitCode;
  }

  /**
   * Clear the debug directory.
   * @exception IOException if something fails.
   */
  protected static final synchronized void clearDebugDirectory()
    throws IOException
  {

    // Open and list the directory (create if necessary)
    //
    debugDirectory = new File(getWorkDirectory("./debug"));
    String[] entries = debugDirectory.list();
    int length = entries.length;
    // Only top-level entries are deleted, and a subdirectory that is not empty stays.
    for (int i = 0; i < length; i++) {

      // Delete each entry
      //
      new File(debugDirectory, entries[i]).delete();
    }
  }

  /**
   * Open a debug file stream.
   * @param method The file name prefix.
   * @param timestamp The number appended to the file name.
   * @return A stream writing to the debug file.
   * @exception IOException if an error occurs.
   */
  protected static final synchronized BufferedOutputStream openDebugStream(String method, long timestamp)
    throws IOException
  {

    // Create a file in the debug directory
    //
    StringBuffer buffer = new StringBuffer(method);
    // "service" with 1234 gives "service1234.dbg". debugDirectory is set only by
    // clearDebugDirectory, which runs when debug is enabled.
    buffer.append(timestamp);
    buffer.append(".dbg");
    return new BufferedOutputStream(new FileOutputStream(new File(debugDirectory, buffer.toString())));
  }

  /**
   * Returns true if the exception's class is configured to be ignored.
   */
  public static final boolean ignoreException(Throwable t)
  {

    boolean result = false;

    if (ignoreExceptions != null) {

      // Get the thrown exception name
      //
      String name = t.getClass().getName();
      for (int i = 0, l = ignoreExceptions.length; i < l; i++) {

        if (name.equalsIgnoreCase(ignoreExceptions[i])) {

          result = true;
          break;
        }
      }
    }
    return result;
  }

  /**
   * Sends a request to the local server so that the listener wakes up.
   */
  private static final void sendShutdownRequest()
  {

    try {

      Socket socket;
      if (sslEnabled) {

        if (secureSocketHandler == null) {

          return;
        }
        socket = secureSocketHandler.getSocket("localhost", port);
      } else {

        if (plainSocketHandler == null) {

          return;
        }
        socket = plainSocketHandler.getSocket("localhost", port);
      }
      try {

        OutputStream out = socket.getOutputStream();
        try {

          // Send a simple request
          //
          out.write("GET / HTTP/1.0\n".getBytes());
          out.write("Connection: Close\n".getBytes());
          out.write(0xa);
        } finally {

          out.close();
        }
      } finally {

        socket.close();
      }
    } catch (Throwable t) {

      // Server is down, nothing to do
      //
    }
  }

  /**
   * Returns true if the server is running as Enterprise Edition.
   */
  protected static final boolean isEnterprise()
  {

    return enterpriseEdition;
  }

  /**
   * Returns true if the server is configured to accept remote administration.
   */
  public static final boolean remoteAdmin()
  {

    return remoteAdminEnabled;
  }

  /**
   * Returns the server session name.
   */
  public static final String getSessionName()
  {

    return sessionName;
  }

  /**
   * Returns the listening port number.
   */
  public static final int getPort()
  {

    return port;
  }

  /**
   * Returns whether the server is running in service mode.
   */
  public static final boolean isService()
  {

    return serviceMode;
  }

  /**
   * Verify the administration credentials.
   * @param user The user name.
   * @param pass The password.
   * @return true if correct.
   */
  public static final boolean verifyAdminLogin(String user, String pass)
  {

    // Both arguments must be non-null, or equals throws. Without a configured username no
    // login is accepted.
    return username.length() > 0 && user.equals(username) && pass.equals(password);
  }

  /**
   * Get the configured plain socket handler.
   */
  public static final SocketHandler getPlainSocketHandler()
  {

    return plainSocketHandler;
  }

  /**
   * Get the configured secure socket handler.
   */
  public static final SocketHandler getSecureSocketHandler()
  {

    return secureSocketHandler;
  }

  /**
   * Returns the default language.
   * @return The default language.
   */
  public static final String getDefaultLanguage()
  {

    return defaultLanguage;
  }

  /**
   * Returns the default charset.
   * @return The default charset.
   */
  public static final String getDefaultCharset()
  {

    return defaultCharset;
  }

  /**
   * Returns the default content-encoding for files.
   */
  public static final String[] getDefaultContentEncoding()
  {

    return encodingPair;
  }

  /**
   * Returns the default content-type for files.
   */
  public static final String[] getDefaultContentType()
  {

    return fallbackPair;
  }
  /**
   * Returns the default file encoding.
   */
  public static final String getFileEncoding()
  {

    return fileEncoding;
  }

  /**
   * Returns whether content negotiation is enabled.
   */
  public static final boolean isContentNegotiated()
  {

    return multiViews;
  }

  /**
   * Get the default locale.
   */
  public static final Locale getDefaultLocale()
  {

    // Return (and set) the default locale
    //
    if (defaultLocale == null) {

      defaultLocale = Locale.getDefault();
    }
    return defaultLocale;
  }

  /**
   * Return the number of active requests.
   */
  protected static final int getActiveRequests()
  {

    // activeCount is guarded by requestLock, not the class monitor that destroy holds while it
    // waits for the count to drop.
    synchronized (iws.requestLock) {

      return iws.activeCount;
    }
  }

  /**
   * Release a request.
   */
  protected static final void releaseRequest()
  {

    // One less active request
    //
    synchronized (iws.requestLock) {

      iws.activeCount--;
    }
  }

  /**
   * Add a request.
   */
  protected static final void addRequest()
  {

    // One more active request
    //
    synchronized (iws.requestLock) {

      iws.activeCount++;
    }
  }

  /**
   * Returns the server software version banner.
   */
  protected static String getServerBanner()
  {

    StringBuffer buffer = new StringBuffer();
    buffer.append(COMPANY_NAME);
    buffer.append(' ');
    buffer.append(PRODUCT_INTERNET);
    buffer.append(' ');
    buffer.append(VERSION);
    if (BUILD_SUFFIX != null) {

      buffer.append(BUILD_SUFFIX);
    }
    buffer.append(' ');
    buffer.append(BUILD_DATE);
    buffer.append(' ');
    // releaseType depends on the license result, so the banner is only final after init has
    // checked the license.
    buffer.append(releaseType);
    return buffer.toString();
  }

  /**
   * Return a short server version banner.
   */
  public static String getServerVersion()
  {

    String tempVersion = VERSION + ((BUILD_SUFFIX == null) ? "" : BUILD_SUFFIX) + " " + BUILD_DATE + " " + releaseType;
    return tempVersion;
  }

  /**
   * Returns the product release information.
   */
  public static final String getReleaseInfo()
  {

    StringBuffer buffer = new StringBuffer();
    buffer.append(COMPANY_NAME);
    buffer.append(' ');
    buffer.append('(');
    buffer.append('R');
    buffer.append(')');
    buffer.append(' ');
    buffer.append(PRODUCT_INTERNET);
    buffer.append(' ');
    buffer.append(VERSION);
    if (BUILD_SUFFIX != null) {

      buffer.append(BUILD_SUFFIX);
    }
    buffer.append(' ');
    buffer.append(BUILD_DATE);
    buffer.append(' ');
    buffer.append(releaseType);
    buffer.append('\n');
    buffer.append(COPYRIGHT);
    return buffer.toString();
  }

  /**
   * Returns the license information.
   */
  public static final String getLicenseInfo()
  {

    StringBuffer buffer = new StringBuffer();
    if (licenseFields != null) {

      String license_type = licenseFields[LICENSE_FIELD_1];
      // Must stay in step with the licensee printout in readLicense. The result is empty when no
      // license file was read.
      if (license_type.equalsIgnoreCase("Corporate") || license_type.equalsIgnoreCase("ISV") || license_type.equalsIgnoreCase("End-User") || license_type.equalsIgnoreCase("Reseller")) {

        // Append the licensee details
        //
        if (licenseFields[LICENSE_FIELD_9].length() > 0) {

          buffer.append(licenseFields[LICENSE_FIELD_9]);
        }
        if (licenseFields[LICENSE_FIELD_10].length() > 0) {

          if (licenseFields[LICENSE_FIELD_9].length() > 0) {

            buffer.append(' ');
          }
          buffer.append(licenseFields[LICENSE_FIELD_10]);
        }
        if (licenseFields[LICENSE_FIELD_9].length() > 0 || licenseFields[LICENSE_FIELD_10].length() > 0) {

          buffer.append('\n');
        }
        if (licenseFields[LICENSE_FIELD_19].length() > 0) {

          buffer.append(licenseFields[LICENSE_FIELD_19]);
          buffer.append('\n');
        }
        if (licenseFields[LICENSE_FIELD_11].length() > 0) {

          buffer.append(licenseFields[LICENSE_FIELD_11]);
          buffer.append('\n');
        }
        if (licenseFields[LICENSE_FIELD_12].length() > 0) {

          buffer.append(licenseFields[LICENSE_FIELD_12]);
          buffer.append('\n');
        }
        if (licenseFields[LICENSE_FIELD_13].length() > 0) {

          buffer.append(licenseFields[LICENSE_FIELD_13]);
          buffer.append('\n');
        }
        buffer.append(licenseFields[LICENSE_FIELD_14]);
        buffer.append(',');
        buffer.append(' ');
        buffer.append(licenseFields[LICENSE_FIELD_15]);
        buffer.append(' ');
        buffer.append(licenseFields[LICENSE_FIELD_16]);
        buffer.append(' ');
        buffer.append(licenseFields[LICENSE_FIELD_17]);
        buffer.append('\n');
        if (licenseFields[LICENSE_FIELD_18].length() > 0) {

          buffer.append(licenseFields[LICENSE_FIELD_18]);
          buffer.append('\n');
        }
        if (licenseFields[LICENSE_FIELD_20].length() > 0) {

          buffer.append(licenseFields[LICENSE_FIELD_20]);
          buffer.append('\n');
        }
      }
    }
    return buffer.toString();
  }

  /**
   * Returns the serial number.
   */
  public static final String getSerialNumber()
  {

    if (licenseFields != null) {

      // Evaluation copies have no license fields and return an empty serial number.
      return licenseFields[LICENSE_FIELD_21];
    }
    return "";
  }

  /**
   * Loads a class or throws a NoClassDefFoundError with the original exception message.
   * @param className The name of the class.
   * @return The loaded Class object.
   */
  static Class loadClassOrFail(String className)
  {
    try {

      // NoClassDefFoundError is an Error, so checkLicense's catch of Exception does not intercept
      // it.
      return Class.forName(className);
    } catch (ClassNotFoundException e) {

      // Rethrow as NoClassDefFoundError
      //
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  /**
   * Reverses the license encoding in three steps: character substitution, de-interleaving, and
   * CRC32 checks per line plus one checksum over all line checksums. Any checksum mismatch ends
   * the process with exit code 0.
   */
  static final class LicenseDecoder
  {

    /*
     * The plain character table.
     */
    private static final String PLAIN_TABLE = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890`~!@#$%^&*()-_=+\\|[{]};:'\",<.>/? ";
    
    /*
     * The scrambled character table.
     */
    private static final String SCRAMBLED_TABLE = "q1a2z3w4s5x6e7d8c9r0f`v~t!g@b#y$h%n^u&j*m(i)k-o_l=p+Q\\A|Z[W{S]X}E;D:C'R\"F,V<T.G>B/Y?H NUJMIKOLP";

    /**
     * Decode the license lines and verify their checksums.
     * @param content The encoded string containing the license information.
     * @return A string array with the information elements.
     * @exception Exception if an error occurs.
     */
    private static final String[] decodeLicense(String content)
      throws Exception
    {

      // Uses the platform default charset, the same one that buffer.toString() in readLicense
      // used.
      byte[] data = content.getBytes();
      int count = data.length;

      // Map scrambled characters back to plain ones
      //
      for (int i = 0; i < count; i++) {

        // indexOf(int) gets the signed byte value, so bytes above 127 arrive negative and never
        // match. Bytes missing from the scrambled table are also left as they are. The two tables
        // work position by position, so they must stay the same length and in the same order.
        int index = SCRAMBLED_TABLE.indexOf(data[i]);
        if (index != -1) {

          data[i] = (byte)PLAIN_TABLE.charAt(index);
        }
      }
      // The copy is needed because the de-interleave writes into data while still reading the old
      // order from buffer.
      byte[] buffer = new byte[data.length];
      System.arraycopy(data, 0, buffer, 0, data.length);
      int scount = 0;
      // The first half of the buffer goes to the even positions and the rest to the odd ones. With
      // count 5 and buffer "ABCDE", positions 0, 2 and 4 get A, B and C, and positions 1 and 3 get
      // D and E, giving "ADBEC". When count is odd, the even positions take one more byte than the
      // odd ones.
      for (int i = 0; i < count; i += 2) {

        // First half goes to the even positions
        //
        data[i] = buffer[scount++];
      }
      for (int i = 1; i < count; i += 2) {

        // Second half goes to the odd positions
        //
        data[i] = buffer[scount++];
      }

      String temp = new String(data);
      Vector vector = new Vector();
      int start = 0;
      int index;
      // Lines end at each line feed, and the character just before it is dropped, so every line
      // must end with a two-character terminator. Text after the last line feed is ignored. A line
      // feed right after another one gives an end index below the start, and substring throws.
      while ((index = temp.indexOf(0xA, start)) != -1) {

        // Separate lines, dropping the character before the line feed
        //
        vector.addElement(temp.substring(start, index - 1));
        start = index + 1;
      }

      // Copy the lines to an array
      //
      String[] file = new String[vector.size()];
      vector.copyInto(file);

      // The first line holds the checksums, 25 characters each
      //
      vector.removeAllElements();
      // The first line is cut into 25-character fields, so its length must be a multiple of 25, or
      // the last substring throws.
      for (int i = 0; i < file[0].length(); i += 25) {

        vector.addElement(file[0].substring(i, i + 25));
      }

      CRC32 check = new CRC32();
      CRC32 fcheck = new CRC32();

      // Verify each non empty line
      //
      for (int i = 1; i < vector.size() - 1; i++) {

        if (file[i].length() > 0) {

          // Long.valueOf does not trim, so a field must be all digits. Leading zeros are fine: a
          // field of 22 zeros followed by "123" parses to 123.
          long signature = Long.valueOf((String)vector.elementAt(i)).longValue();

          // Add to final check
          //
          fcheck.update((String.valueOf(signature)).getBytes());

          // Check the current line
          //
          check.reset();
          // getBytes uses the platform charset, so a line with non-ASCII characters may checksum
          // differently on another platform.
          check.update(file[i].getBytes());
          if (signature != check.getValue()) {

            printLicenseMessage(NOT_LICENSED);
            System.exit(0);
          }
        }
      }

      // Verify the checksum of all checksums
      //
      long masterFinger = Long.valueOf((String)vector.elementAt(vector.size() - 1)).longValue();
      if (masterFinger != fcheck.getValue()) {

        printLicenseMessage(NOT_LICENSED);
        System.exit(0);
      }

      // Return the lines without the checksum line
      //
      String[] license = new String[file.length - 1];
      System.arraycopy(file, 1, license, 0, license.length);
      return license;
    }
  }
}
