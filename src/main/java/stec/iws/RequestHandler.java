package stec.iws;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;

import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import stec.net.Codecs;

/**
 * One handler thread. In main mode the accept loop hands it sockets through setSocket, in queue
 * mode it takes them from the request queue, and in worker mode it accepts them on a shared server
 * socket. Its Request and Response are reused for every request it serves.
 */
public final class RequestHandler implements Runnable
{

  private static final String COPYRIGHT = "Copyright (c) 1998-2002 Examplesoft. All rights reserved.";

  /**
   * The last debug file stamp given out.
   */
  private static long lastStamp;

  /**
   * The server socket a worker accepts on, null in main and queue mode.
   */
  private ServerSocket serverSocket;

  /**
   * The connection being served, null while idle.
   */
  protected Socket socket;

  /**
   * The request and the response of the connection.
   */
  protected Request request;
  protected Response response;

  /**
   * The servlet context of the current request.
   */
  protected ServletContextImpl servletContext;

  /**
   * The dispatcher of the servlet serving the current request.
   */
  protected RequestDispatcherImpl servletMapping;

  /**
   * Whether the request passed a realm check, and that realm.
   */
  protected boolean authEnabled;
  protected Realm realm;

  /**
   * Whether the connection may stay open after this request.
   */
  protected boolean keepAlive;

  /**
   * Whether the output is kept in memory (servlet chaining), and may then be reset by a forward.
   */
  protected boolean bufferedInMemory;
  protected boolean resetRequested;

  /**
   * Cleared by a servlet so that its request gets no access log entry.
   */
  protected boolean active;

  /**
   * When the current request started.
   */
  protected long requestStartTime;

  /**
   * Copies of the bytes read and written on the connection when debug is enabled.
   */
  protected BufferedOutputStream debugStream;
  protected BufferedOutputStream traceStream;

  /**
   * Creates a handler for main or queue mode.
   */
  public RequestHandler()
  {

    request = new Request(this);
    response = new Response(this);
  }

  /**
   * Creates a worker that accepts its connections on the given server socket.
   */
  public RequestHandler(ServerSocket serverSocket)
  {

    this();
    this.serverSocket = serverSocket;
  }

  /**
   * Hands a connection to this idle handler (main mode).
   */
  protected final synchronized void setSocket(Socket socket)
  {

    this.socket = socket;
    notify();
  }

  /**
   * Stops the server.
   */
  protected final void stopServer()
  {

    iws.shutdown(Constants.STOP);
  }

  /**
   * Serves connections the way the socket source says.
   */
  public void run()
  {

    if (serverSocket != null) {

      // Worker mode: accept on the shared server socket
      //
      while (!iws.shutdownRequested) {

        Socket client;
        try {

          client = serverSocket.accept();
        } catch (InterruptedIOException e) {

          // The accept timeout lets the loop see a shutdown request
          //
          continue;
        } catch (Exception e) {

          if (!iws.shutdownRequested) {

            iws.log(e);
          }
          continue;
        }
        iws.addRequest();
        serve(client);
        iws.releaseRequest();
      }
    } else if (iws.socket_source == iws.QUEUE_SOCKET_SOURCE) {

      // Queue mode: serve queued sockets until the queue gives none (shutdown)
      //
      Socket client;
      while ((client = iws.requestQueue.dequeue()) != null) {

        serve(client);
        synchronized (iws.requestLock) {

          iws.busyCount--;
        }
      }
    } else {

      // Main mode: wait for a socket, serve it, then go back to the idle handlers and wake the
      // accept loop if it waits for one
      //
      while (true) {

        synchronized (this) {

          while (socket == null) {

            try {

              wait();
            } catch (InterruptedException e) {
            }
          }
        }
        serve(socket);
        synchronized (iws.idleHandlers) {

          iws.idleHandlers.addElement(this);
          iws.busyCount--;
          iws.idleHandlers.notify();
        }
      }
    }
  }

  /**
   * Serves the requests of one connection, then closes it.
   */
  private final void serve(Socket client)
  {

    socket = client;
    try {

      // Socket options from the server configuration
      //
      if (iws.socketTimeout != -1) {

        socket.setSoTimeout(iws.socketTimeout);
      }
      if (iws.noDelay != -1) {

        socket.setTcpNoDelay(iws.noDelay == 1);
      }
      if (iws.waitOnClose != -1) {

        socket.setSoLinger(iws.waitOnClose == 1, iws.linger);
      }
      if (iws.socketSendBufferSize > 0) {

        socket.setSendBufferSize(iws.socketSendBufferSize);
      }
      if (iws.socketReceiveBufferSize > 0) {

        socket.setReceiveBufferSize(iws.socketReceiveBufferSize);
      }
      request.initInput(socket);
      if (iws.debugEnabled) {

        long stamp = debugStamp();
        debugStream = iws.openDebugStream("request", stamp);
        traceStream = iws.openDebugStream("response", stamp);
      }

      // Serve requests while the connection is kept alive
      //
      for (int count = 0; processRequest(count); count++) {
      }
    } catch (Exception e) {

      iws.log(e);
    } finally {

      // Close the connection and the debug files
      //
      response.closeOutputStream();
      request.closeInput();
      try {

        if (debugStream != null) {

          debugStream.close();
          traceStream.close();
        }
        socket.close();
      } catch (Exception e) {
      }
      debugStream = null;
      traceStream = null;
      socket = null;
    }
  }

  /**
   * Serves one request of the connection.
   * @param count The number of requests served before on this connection.
   * @return Whether the connection stays open for another request.
   */
  private final boolean processRequest(int count)
    throws Exception
  {

    // Reset what the previous request left
    //
    request.recycle();
    response.recycle();
    response.bindSocket(socket);
    response.setStatus(HttpServletResponse.SC_OK);
    InputStream input = request.inputStream.getInputStream();
    servletContext = null;
    servletMapping = null;
    authEnabled = false;
    realm = null;
    bufferedInMemory = false;
    resetRequested = false;
    active = true;
    requestStartTime = System.currentTimeMillis();
    int errorCode = Constants.OK;

    // The handler allows keep-alive up to the last request a connection may carry
    //
    keepAlive = iws.keepAliveRequests == -1 || count + 1 < iws.keepAliveRequests;

    // A following request is awaited no longer than the keep-alive timeout
    //
    if (count > 0) {

      socket.setSoTimeout(Math.max(iws.keepAliveTimeoutMillis, 0));
    }
    boolean parsed = false;
    try {

      if (request.parseRequestLine() < 1) {

        // The connection ended, or shutdown was requested
        //
        return false;
      }
      parsed = true;
      if (count > 0) {

        socket.setSoTimeout(Math.max(iws.socketTimeout, 0));
        requestStartTime = System.currentTimeMillis();
      }
      if ("close".equalsIgnoreCase(request.getHeader("Connection"))) {

        keepAlive = false;
      }
      serviceRequest();
    } catch (Throwable t) {

      if (t instanceof ThreadDeath) {

        // Stopped at shutdown: the thread ends and serve closes the connection
        //
        throw (ThreadDeath)t;
      }
      if (parsed) {

        // What the servlet threw becomes an error page, if the headers are not sent yet; an
        // unavailable (or still delayed) servlet gives 503
        //
        errorCode = Constants.ERROR;
        try {

          if (t instanceof UnavailableException) {

            response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
          }
          response.reportException(t);
        } catch (IllegalStateException e) {

          keepAlive = false;
        }
      } else if (response.statusCode == HttpServletResponse.SC_OK && t instanceof IOException) {

        // The client went away or timed out before sending a request
        //
        return false;
      } else {

        // A malformed request line, or a limit exceeded (the parser set 413 or 414)
        //
        response.sendError((response.statusCode == HttpServletResponse.SC_OK) ? HttpServletResponse.SC_BAD_REQUEST : response.statusCode);
      }
    }

    // Output kept in memory goes to the client now
    //
    if (response.outputStream.getOutputStream() instanceof ByteArrayOutputStream) {

      response.flush();
      byte[] data = ((ByteArrayOutputStream)response.outputStream.getOutputStream()).toByteArray();
      response.bindSocket(socket);
      if (bufferedInMemory) {

        // The headers are unsent: they go first, with the length of the kept body
        //
        bufferedInMemory = false;
        if (response.parseContentLength() < 0) {

          response.setContentLength(data.length);
        }
        response.outputStream.write(data);
      } else {

        // The kept output already starts with its headers (an error page)
        //
        response.outputStream.writeBytes(data);
      }
    }
    response.flush();

    // Save the session through the store
    //
    if (request.session != null) {

      try {

        iws.sessionStore.saveSession(request.session, false);
      } catch (Exception e) {

        iws.log(e);
      }
    }

    // One access log entry, unless the servlet cleared active
    //
    if (active) {

      AccessLogEntry entry = new AccessLogEntry();
      entry.timestamp = requestStartTime;
      entry.responseTime = System.currentTimeMillis() - requestStartTime;
      entry.remoteAddress = request.remoteAddr;
      entry.remoteHost = request.remoteHost;
      entry.remoteUser = request.getRemoteUser();
      entry.host = request.serverName;
      entry.port = request.serverPort;
      entry.localAddress = request.localAddr;
      entry.requestLength = request.inputStream.getBytesRead();
      entry.contentLength = response.outputStream.getBytesWritten();
      entry.statusCode = response.statusCode;
      entry.errorCode = errorCode;
      entry.requestMethod = request.method;
      entry.requestURI = request.rawUri;
      entry.baseURI = request.requestUri;
      entry.queryString = request.queryString;
      entry.userAgent = request.getHeader("User-Agent");
      entry.referer = request.getHeader("Referer");
      entry.protocol = request.protocol;
      entry.serverService = Constants.defaultServerService;
      iws.logger.log(entry);
    }

    // The next request reads the connection again, with its counters cleared
    //
    request.inputStream.setSource(input);
    return keepAlive && "Keep-Alive".equals(response.getHeader("Connection")) && !iws.shutdownRequested;
  }

  /**
   * Finds the context, checks the realm and the session, then runs the servlet of the request and
   * the servlets its output is chained to.
   */
  private final void serviceRequest()
    throws Exception
  {

    // The servlet context of the path
    //
    servletContext = ServletContextManager.getServletContext(request.servletPath);
    if (servletContext == null) {

      response.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }

    // A path protected by a realm needs valid credentials
    //
    if (iws.securityEnabled && !authenticate()) {

      return;
    }

    // The session named by the cookie, else by the URL parameter
    //
    String id = null;
    Cookie cookie = Utils.extractCookie(request.cookies, iws.sessionName);
    if (cookie != null) {

      id = cookie.getValue();
      request.sessionIdSource = Request.SOURCE_COOKIE;
    } else if (request.queryString != null) {

      String[] values = (String[])Utils.parseParameters(request.queryString).get(iws.sessionName);
      if (values != null) {

        id = values[0];
        request.sessionIdSource = Request.SOURCE_URL;
      }
    }
    if (id != null) {

      // It must be valid, and may have to come from the same address and the same source
      //
      Session session = iws.sessionStore.getSession(servletContext, id);
      if (session != null && session.isValid()
          && (!iws.checkIpAddress || socket.getInetAddress().equals(session.clientAddress))
          && (!iws.checkSessionSource || session.sessionSource == request.sessionIdSource)) {

        session.touch();
        request.session = session;
      }
    }

    // The servlet of the raw path below the context uri
    //
    String uri = servletContext.uri;
    if (uri.endsWith("/")) {

      uri = uri.substring(0, uri.length() - 1);
    }
    String path = request.rawUri.startsWith(uri) ? request.rawUri.substring(uri.length()) : request.rawUri;
    servletMapping = (RequestDispatcherImpl)servletContext.getRequestDispatcher(request.serverName, path);
    if (servletMapping == null) {

      response.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }

    // Chaining keeps the output in memory
    //
    if (iws.servletChaining) {

      bufferedInMemory = true;
      resetRequested = true;
      response.outputStream.setTarget(new ByteArrayOutputStream());
    }
    servletMapping.dispatcher(request, response);

    // Skip the body the servlet left unread, so the next request starts at its request line
    //
    while (request.inputStream.skip(Constants.BUF_SIZE) > 0) {
    }

    // While the content type of the kept output has a mime alias, the servlet it names runs with
    // that output as its request body
    //
    while (bufferedInMemory) {

      String type = response.currentContentType();
      if (type == null) {

        break;
      }
      int index = type.indexOf(';');
      String name = ServletManager.findMimeType((index == -1) ? type : type.substring(0, index).trim());
      if (name == null) {

        break;
      }
      servletMapping.servlet = ServletManager.loadServlet(servletContext, name);
      if (servletMapping.servlet == null) {

        throw new ServletException(iws.localStrings.getLocalString("err.was_not_found", iws.localStrings.getLocalString("Servlet"), name));
      }
      response.flush();
      ByteArrayOutputStream kept = (ByteArrayOutputStream)response.outputStream.getOutputStream();
      byte[] data = kept.toByteArray();
      request.inputStream.setSource(new ByteArrayInputStream(data));
      request.inputStream.setBytesAvailable(data.length);
      Utils.setHeader(request.headers, "Content-Type", type);
      Utils.setHeader(request.headers, "Content-Length", String.valueOf(data.length));
      request.streamState = 0;
      request.reader = null;

      // Its output starts again in the emptied buffer
      //
      kept.reset();
      response.outputStream.setTarget(kept);
      response.writer = null;
      response.streamState = Response.STATE_NONE;
      response.headers.remove("Content-Type");
      response.headers.remove("Content-Length");
      servletMapping.dispatcher(request, response);
    }
  }

  /**
   * Checks the Basic credentials of the request against the realm of the longest protected prefix
   * of its path (resources.ini, walked like the aliases).
   * @return false when a 401 was sent.
   */
  private final boolean authenticate()
    throws Exception
  {

    String path = request.servletPath;
    Object name;
    while ((name = iws.resources.get(path)) == null) {

      if (path.endsWith("/")) {

        path = path.substring(0, path.length() - 1);
      } else if (path.indexOf('/') == -1) {

        // Not protected
        //
        return true;
      } else {

        path = path.substring(0, path.lastIndexOf('/') + 1);
      }
    }
    realm = RealmManager.getRealm((String)name);

    // Decode "Basic base64(user:password)"; unreadable credentials count as missing
    //
    String header = request.getHeader("Authorization");
    String scheme = Constants.basicAuthScheme;
    String user = null, password = null;
    if (header != null && header.regionMatches(true, 0, scheme, 0, scheme.length())) {

      try {

        String credentials = Codecs.base64Decode(header.substring(scheme.length()).trim());
        int index = credentials.indexOf(':');
        user = credentials.substring(0, index);
        password = credentials.substring(index + 1);
      } catch (Exception e) {
      }
    }
    if (user != null && realm != null && realm.checkUser(user, password)) {

      request.authType = scheme;
      request.userName = user;
      request.authPassword = password;
      authEnabled = true;
      return true;
    }
    response.setHeader("WWW-Authenticate", scheme + " realm=\"" + name + "\"");
    // The session is not looked up yet: the challenge leaves its cookie alone
    response.sendSessionID(false);
    response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
    return false;
  }

  /**
   * Returns a distinct time stamp for the debug files of a connection.
   */
  private static final synchronized long debugStamp()
  {

    lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
    return lastStamp;
  }
}
