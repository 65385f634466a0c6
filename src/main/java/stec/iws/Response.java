/*
 * Implements the servlet response on a socket. Headers are held as a table from name to String
 * array, and cookies are held in a vector. Nothing is sent until the first write, flush or close
 * on ResponseOutputStream calls commitHeaders, which sends the status line, headers, session
 * cookies and Set-Cookie lines, guarded by the committed flag. A servlet gets either a writer or a
 * stream, tracked by streamState, and the writer's charset comes from Content-Type, the locale
 * table or a default. Redirects and errors discard pending output, drop entity headers and fill an
 * HTML template from the messages table. recycle resets per-request state so one instance serves
 * successive requests of its handler.
 */
package stec.iws;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import stec.lang.DString;

public final class Response implements HttpServletResponse {
    private static final String copyright = "Copyright (c) 1998-2002 Example Software. All rights reserved.";

    /**
     * One stream serves the whole response; it is retargeted with setTarget rather than replaced,
     * so a writer built over it keeps working.
     */
    protected ResponseOutputStream outputStream;
    /**
     * Created lazily by getWriter and closed by recycle.
     */
    protected PrintWriter writer = null;

    protected static final int STATE_NONE   = 0;
    protected static final int STATE_WRITER = 1;
    protected static final int STATE_STREAM = 2;
    /**
     * Stays STATE_NONE until the first getWriter or getOutputStream call; after that the other
     * accessor throws IllegalStateException until recycle.
     */
    protected int streamState = STATE_NONE;
    /**
     * commitHeaders turns this into the status line through getErrorTitle, so it must be set
     * before the first byte reaches outputStream.
     */
    protected int statusCode;
    /**
     * Set by commitHeaders before any header output, so later calls skip it; setBufferSize and
     * discardBufferedOutput also consult it.
     */
    protected boolean committed = false;
    /**
     * Each value is a String array with one element per header value, and each element is written
     * as its own header line.
     */
    protected Hashtable headers = new Hashtable();
    protected Vector cookies = new Vector();
    protected String location = null;
    /**
     * A negative value means a default-size BufferedOutputStream, zero means the raw socket
     * stream, and a positive value means a buffer of that many bytes.
     */
    protected int bufferSize;
    protected RequestHandler requestHandler;
    /**
     * Used by getCharacterEncoding when Content-Type carries no charset.
     */
    protected Locale locale = iws.defaultLocale;
    /**
     * When false, commitHeaders neither sets nor expires session cookies.
     */
    protected boolean sessionIdEnabled = true;
    /**
     * The US locale keeps day and month names in English whatever the server's default locale is.
     */
    private SimpleDateFormat dateFormat;

    protected Response(RequestHandler requestHandler) {
        this.requestHandler = requestHandler;
        outputStream = new ResponseOutputStream(this);
        dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        bufferSize = iws.outputBufferSize;
    }

    /**
     * For example, a bufferSize of 8192 wraps the socket stream in an 8192-byte
     * BufferedOutputStream, while 0 writes straight to the socket.
     */
    protected final void bindSocket(Socket client) throws Exception {
        if (bufferSize < 0) {
            outputStream.setTarget(new BufferedOutputStream(client.getOutputStream()));
        } else if (bufferSize == 0) {
            outputStream.setTarget(client.getOutputStream());
        } else {
            outputStream.setTarget(new BufferedOutputStream(client.getOutputStream(), bufferSize));
        }
    }

    /**
     * The writer is flushed first so that characters it still holds reach outputStream;
     * outputStream's flush then commits headers and flushes the target.
     */
    public final void flush() throws java.io.IOException {
        if (writer != null) writer.flush();
        if (outputStream != null) {
            outputStream.flush();
        }
    }

//
// Returns the response to its initial state so it can be reused
//
    protected final void recycle() {
        // Closing the PrintWriter closes the chain down to outputStream, whose close commits
        // headers if they are unsent and flushes the target, leaving the socket stream open.
        if (writer != null) {
            try {
                writer.close();
            } catch (Exception e) {
            }
        }
        writer = null;
        streamState = STATE_NONE;
        // Restored because setBufferSize may have changed it for the previous request.
        bufferSize = iws.outputBufferSize;
        cookies.removeAllElements();
        headers.clear();
        committed = false;
        locale = iws.defaultLocale;
        sessionIdEnabled = true;
    }
//
// HttpServletResponse methods
//

    public final void addCookie(Cookie cookie) {
        cookies.addElement(cookie);
    }

    /**
     * Looks the name up as a Hashtable key, so it matches only the exact string the header was
     * stored under.
     */
    public final boolean containsHeader(String name) {
        return headers.containsKey(name);
    }

    public final String encodeRedirectUrl(String url) {
        return encodeRedirectURL(url);
    }

    /**
     * Leaves the URL alone when there is no valid URL-tracked session, when it is fragment-only,
     * or when it is absolute and differs from this server in scheme, host or port. A relative URL
     * fails URL parsing and so falls through to encoding.
     */
    public final String encodeRedirectURL(String url) {
        if (requestHandler.request.session == null) return url;
        if (url.charAt(0) == '#') return url;
        if (requestHandler.request.session.sessionSource != Constants.trackingModeUrl) return url;
        if (!requestHandler.request.session.isValid()) return url;

        try {
            URL nURL = new URL(url);
            if (!nURL.getProtocol().equalsIgnoreCase(requestHandler.request.getScheme())) return url;
            if (!nURL.getHost().equalsIgnoreCase(requestHandler.request.getServerName())) return url;
            if (nURL.getPort() != iws.port) return url;
        } catch (MalformedURLException mue) {}
        return Session.encodeUrl(url, requestHandler.request.session.id);
    }

    public final String encodeUrl(String url) {
        return encodeURL(url);
    }

    /**
     * Unlike encodeRedirectURL, this encodes any URL once the session is valid and URL-tracked,
     * whatever host the URL points to.
     */
    public final String encodeURL(String url) {
        if (requestHandler.request.session == null) return url;
        if (requestHandler.request.session.sessionSource != Constants.trackingModeUrl) return url;
        if (!requestHandler.request.session.isValid()) return url;
        return Session.encodeUrl(url, requestHandler.request.session.id);
    }

    /**
     * The location is also stored on the request so that the %location% placeholder in the
     * redirect page resolves to it.
     */
    public final void sendRedirect(String location) throws IOException {
        setHeader("Location", location);
        requestHandler.request.location = location;
        writeErrorPage(SC_MOVED_TEMPORARILY, null);
    }

    public final void sendRedirect(String location, boolean isPermanent) throws IOException {
        setHeader("Location", location);
        requestHandler.request.location = location;
        writeErrorPage(isPermanent ? SC_MOVED_PERMANENTLY : SC_MOVED_TEMPORARILY, null);
    }

    public final void sendError(int code) throws IOException {
        sendErrorPage(code, null);
    }

    public final void sendError(int code, String errorMessage) throws IOException {
        sendErrorPage(code, errorMessage);
    }

    /**
     * Logging failures are swallowed so the error page is still attempted. A status below 400
     * becomes 500: a servlet that set 200 and then threw gets a 500 page, while a 404 already set
     * is kept.
     */
    protected final void reportException(Throwable e) throws IOException {
        try {
            iws.logger.log(e);
        } catch (Exception e2) {
        }
        if (statusCode < 400) statusCode = SC_INTERNAL_SERVER_ERROR;
        sendErrorPage(statusCode, e.toString());
    }

    protected final void sendErrorPage(int code, String errorMessage) throws IOException {
        writeErrorPage(code, errorMessage);
    }

    /**
     * Skips all replacements when the text holds no '%'. %error% becomes the numeric code, and
     * every other placeholder takes an HTML-escaped request or server value, with null giving
     * empty text.
     */
    private final String substitutePlaceholders(int code, String message) {
        if (message.indexOf('%') == -1) {
            return message;
        }
        message = DString.replace(message, "%error%", String.valueOf(code));
        message = replaceOrEmpty(message, "%auth_type%",        Utils.escapeHtml(requestHandler.request.authType));
        message = replaceOrEmpty(message, "%auth_user%",        Utils.escapeHtml(requestHandler.request.userName));
        message = replaceOrEmpty(message, "%auth_password%",    Utils.escapeHtml(requestHandler.request.authPassword));
        message = replaceOrEmpty(message, "%https%",            (requestHandler.request.isSecure() ? "on" : "off"));
        message = replaceOrEmpty(message, "%location%",         Utils.escapeHtml(requestHandler.request.location));
        message = replaceOrEmpty(message, "%instance_id%",      (requestHandler.request.session == null) ? null : Utils.escapeHtml(requestHandler.request.session.id));
        message = replaceOrEmpty(message, "%server_software%",  Utils.escapeHtml(iws.serverSoftware));
        message = replaceOrEmpty(message, "%remote_host%",      Utils.escapeHtml(requestHandler.request.remoteHost));
        message = replaceOrEmpty(message, "%remote_addr%",      Utils.escapeHtml(requestHandler.request.remoteAddr));
        message = replaceOrEmpty(message, "%server_name%",      Utils.escapeHtml(requestHandler.request.serverName));
        message = replaceOrEmpty(message, "%server_port%",      String.valueOf(requestHandler.request.serverPort));
        message = replaceOrEmpty(message, "%request_method%",   Utils.escapeHtml(requestHandler.request.method));
        message = replaceOrEmpty(message, "%request_uri%",      Utils.escapeHtml(requestHandler.request.requestUri));
        message = replaceOrEmpty(message, "%query_string%",     Utils.escapeHtml(requestHandler.request.queryString));
        message = replaceOrEmpty(message, "%script_name%",      Utils.escapeHtml(requestHandler.request.servletPath));
        message = replaceOrEmpty(message, "%server_protocol%",  Utils.escapeHtml(requestHandler.request.protocol));
        message = replaceOrEmpty(message, "%path_translated%",  Utils.escapeHtml(requestHandler.request.getPathTranslated()));
        message = replaceOrEmpty(message, "%local_addr%",       Utils.escapeHtml(requestHandler.request.localAddr));
        return message;
    }

    /**
     * Turns each CR or LF into a space so a header name or value cannot end its line early and
     * start lines of its own; null and break-free strings are returned as they are.
     */
    private final static String stripLineBreaks(String s) {
        if (s == null || (s.indexOf('\r') == -1 && s.indexOf('\n') == -1)) return s;
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            sb.append((c == '\r' || c == '\n') ? ' ' : c);
        }
        return sb.toString();
    }

    private final static String replaceOrEmpty(String message, String placeholder, String replacement) {
        if (replacement == null) replacement = "";
        return DString.replace(message, placeholder, replacement);
    }

    /**
     * Falls back from the code's own entry to the 500 entry, then to the localized
     * err.server_error string with the code; for example, an unlisted 418 uses the 500 entry if
     * that exists.
     */
    private final String getErrorMessage(int code) {
        Object rc = iws.messages.get(String.valueOf(code));
        if (rc == null) {
            rc = iws.messages.get(String.valueOf(SC_INTERNAL_SERVER_ERROR));
            if (rc == null) {
                rc = iws.localStrings.getLocalString("err.server_error", String.valueOf(code));
            }
        }
        return (String) rc;
    }

    /**
     * Entries take the form title;body, so an entry "404 Not Found;<p>Missing</p>" gives the body
     * "<p>Missing</p>"; with no ';' the whole entry serves as both title and body.
     */
    private final String getErrorMessageBody(int code) {
        String message = getErrorMessage(code);
        int pos = message.indexOf(';');
        if (pos != -1) message = message.substring(pos+1);
        return substitutePlaceholders(code, message);
    }

    /**
     * The title is also the status line text after the protocol, so with the entry above the line
     * reads "HTTP/1.1 404 Not Found".
     */
    private final String getErrorTitle(int code) {
        String message = getErrorMessage(code);
        int pos = message.indexOf(';');
        if (pos != -1) message = message.substring(0, pos);
        return substitutePlaceholders(code, message);
    }

    private final void writeErrorPage(int code, String errorMessage) throws IOException {
        // Throws IllegalStateException once headers have gone to the client, so redirects and
        // error pages work only before commit.
        discardBufferedOutput();
        //
        // The client is expecting an HTML page, remove all
        // the headers that might have been set by the servlet
        //
        headers.remove("Vary");
        headers.remove("Date");
        headers.remove("Content-Type");
        headers.remove("Content-Language");
        // A leftover Content-Length would describe the servlet's output, not the error page.
        headers.remove("Content-Length");
        headers.remove("Content-Encoding");
        headers.remove("Last-Modified");
        headers.remove("Accept-Ranges");
        headers.remove("ETag");
        headers.remove("Content-Range");
        // With keepAlive false, commitHeaders sends Connection: Close, so the connection closing
        // marks the end of the page.
        requestHandler.keepAlive = false;

        StringBuffer sb = new StringBuffer("text/html");
        if (iws.defaultCharset != null) {
            sb.append("; charset=").append(iws.defaultCharset);
        }
        // Set after the removals so the page is labelled as HTML with the default charset, which
        // getWriter uses if it creates the writer here.
        setContentType(sb.toString());
        if (iws.defaultLanguage != null) setHeader("Content-Language", iws.defaultLanguage);

        // The template's %error% receives the title, and %message% receives the caller's text,
        // HTML-escaped, or the body from the messages table.
        String message = DString.replace(new String(iws.messagesHtml), "%error%", getErrorTitle(code));
        if (errorMessage == null) {
            errorMessage = getErrorMessageBody(code);
        } else {
            // Caller text, such as an exception's toString from reportException, is escaped before
            // it goes into HTML; table bodies are left as they are because their placeholders were
            // escaped when substituted.
            errorMessage = Utils.escapeHtml(errorMessage);
        }
        message = DString.replace(message, "%message%", errorMessage);

        // Set before the page text reaches outputStream, because that first write commits the
        // status line.
        setStatus(code);
        getWriter().write(message);
    }

    /**
     * Returns early when output is buffered in memory or already committed; committed is set first
     * so a later call does not send headers again.
     */
    protected final void commitHeaders() throws IOException {
        if (requestHandler.bufferedInMemory) return;
        if (committed) return;
        committed = true;

        // A version above 0 gets an HTTP/1.1 status line; anything else gets HTTP/1.0.
        if (requestHandler.request.getServerProtocolVersion() > 0) {
            outputStream.writeString("HTTP/1.1 ");
        } else {
            outputStream.writeString("HTTP/1.0 ");
        }
        outputStream.writeLine(getErrorTitle(statusCode));
        if (!iws.obscureServer) {
            outputStream.writeString("Server: ");
            outputStream.writeLine(iws.getServerBanner());
        }
        // Keep-alive needs the server setting, the handler flag and HTTP/1.1. It is also dropped
        // when the servlet set Connection: close or when Content-Length is missing or not a
        // number, because without a length the client can find the end of the body only by the
        // connection closing.
        if (iws.keepAlive && requestHandler.keepAlive && requestHandler.request.getServerProtocolVersion() > 0) {
            String header = getHeader("Connection");
            if (header != null && header.equalsIgnoreCase("close")) {
                requestHandler.keepAlive = false;
            }
            if (requestHandler.keepAlive && parseContentLength() < 0) {
                requestHandler.keepAlive = false;
            }
            if (requestHandler.keepAlive) {
                // Connection is set before the header loop so it goes out with the other headers;
                // a keepAliveTimeout of 15 and keepAliveRequests of 100 give "timeout=15,
                // max=100".
                setHeader("Connection", "Keep-Alive");
                StringBuffer sb = new StringBuffer("timeout=");
                sb.append(iws.keepAliveTimeout);
                sb.append(", max=");
                sb.append(iws.keepAliveRequests);
                setHeader("Keep-Alive", sb.toString());
            } else {
                setHeader("Connection", "Close");
            }
        } else {
            setHeader("Connection", "Close");
        }
// Write headers
        Enumeration enm = headers.keys();
        while (enm.hasMoreElements()) {
            String key = (String) enm.nextElement();
            String[] values = (String[]) headers.get(key);
            int max = values.length;
            for (int i = 0; i < max; i++) {
                outputStream.writeString(stripLineBreaks(key));
                outputStream.writeString(": ");
                outputStream.writeLine(stripLineBreaks(values[i]));
            }
        }
// Set or expire the session cookies to match the current session
        if (sessionIdEnabled) {
            if (requestHandler.request.session == null) {
                expireCookie(iws.sessionName);
                if (iws.isEnterprise()) {
                    expireCookie("iwsServerID");
                }
            } else if (requestHandler.request.session.isValid()) {
                // A URL-tracked session carries its id in links, so no session cookie is set for
                // it.
                if (requestHandler.request.session.sessionSource != Constants.trackingModeUrl) {
                    Utils.setCookie(requestHandler, cookies, iws.sessionName, requestHandler.request.session.id);
                }
                if (iws.isEnterprise()) {
                    // iwsServerID is expired when the distributed store can hold this session;
                    // otherwise it takes the value of the request's iwsClusterID cookie, if the
                    // client sent one.
                    if (iws.sessionStore.isDistributed() && requestHandler.request.session.canSerialize()) {
// If session store is distributed then there is no need for iwsServerID
                        expireCookie("iwsServerID");
                    } else {
                        Cookie c = Utils.extractCookie(requestHandler.request.cookies, "iwsClusterID");
                        if (c != null) {
                            Utils.setCookie(requestHandler, cookies, "iwsServerID", c.getValue());
                        }
                    }
                }
            } else {
                expireCookie(iws.sessionName);
                if (iws.isEnterprise()) {
                    expireCookie("iwsServerID");
                }
            }
        }
// Write cookies
        Enumeration cenm = cookies.elements();
        while (cenm.hasMoreElements()) {
            outputStream.writeString("Set-Cookie: ");
            outputStream.writeLine(stripLineBreaks(Utils.encodeCookie((Cookie) cenm.nextElement())));
        }
        // The blank line ends the header block; everything written after it is body.
        outputStream.writeNewLine();
    }

    public final void setDateHeader(String name, long date) {
        // The zone is set on each call, so the shared formatter always renders in GMT.
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        setHeader(name, dateFormat.format(new Date(date)));
    }

    public final void setHeader(String name, String value) {
        Utils.setHeader(headers, name, value);
    }

    /**
     * Appends by copying into a longer array instead of replacing: the values {"a"} plus "b"
     * become {"a","b"}, and each is later written on its own line.
     */
    public final void addHeader(String name, String value) {
        String[] oldValues, values;
        Object prev = headers.get(name);
        if (prev == null) {
            values = new String[1];
            values[0] = value;
        } else {
            oldValues = (String[]) prev;
            values = new String[oldValues.length + 1];
            System.arraycopy(oldValues, 0, values, 0, oldValues.length);
            values[oldValues.length] = value;
        }
        headers.put(name, values);
    }

    public final void addDateHeader(String name, long date) {
        // Builds its own formatter, leaving the shared dateFormat untouched.
        DateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        addHeader(name, dateFormat.format(new Date(date)));
    }

    public final void addIntHeader(String name, int value) {
        addHeader(name, String.valueOf(value));
    }

    public final String getHeader(String name) {
        Object values = headers.get(name);
        // Returns only the first value of a header that has several.
        if (values == null) return null;
        return ((String[])values)[0];
    }

    public final void setIntHeader(String name, int value) {
        setHeader(name, String.valueOf(value));
    }

    @SuppressWarnings("deprecation")
    public final void setStatus(int sc) {
        setStatus(sc, null);
    }

    @SuppressWarnings("unused")
    public final void setStatus(int sc, String message) {
        // The message is ignored; the reason phrase sent always comes from the messages table
        // through getErrorTitle.
        statusCode = sc;
    }

//
// ServletResponse methods
//

    public final String getCharacterEncoding() {
        // Tries the charset in Content-Type first, then the locales entry for the full locale
        // string such as "fr_CA", then the entry for its language "fr", then iws.defaultCharset,
        // then ISO-8859-1.
        String rc = Utils.parseCharacterEncoding(currentContentType(), null);
        if (rc == null) {
            Object rcObj = iws.locales.get(locale.toString());
            if (rcObj == null) {
                String language = locale.getLanguage();
                rcObj = iws.locales.get(language);
                if (rcObj == null) {
                    if (iws.defaultCharset == null) {
                        rcObj = "ISO-8859-1";
                    } else {
                        rcObj = iws.defaultCharset;
                    }
                }
            }
            rc = (String) rcObj;
        }
        return rc;
    }

    private final void openBufferedStream() throws IOException {
//
// Only re-target the output stream when the buffer size differs
// from the default and output is not being buffered in memory
//
        if (bufferSize != iws.outputBufferSize && !requestHandler.bufferedInMemory) {
            if (bufferSize < 0) {
                outputStream.setTarget(new BufferedOutputStream(requestHandler.socket.getOutputStream()));
            } else if (bufferSize == 0) {
                outputStream.setTarget(requestHandler.socket.getOutputStream());
            } else {
                outputStream.setTarget(new BufferedOutputStream(requestHandler.socket.getOutputStream(), bufferSize));
            }
        }
    }

    public final ServletOutputStream getOutputStream() throws IOException {
        // Repeated calls return the same stream; a call after getWriter throws
        // IllegalStateException.
        if (streamState == STATE_WRITER) {
            throw new IllegalStateException(iws.localStrings.getLocalString("err.has_already_been_called", "getWriter()"));
        } else if (streamState == STATE_NONE) {
            streamState = STATE_STREAM;
            openBufferedStream();
        }
        return outputStream;
    }

    public final PrintWriter getWriter() throws IOException {
        if (streamState == STATE_STREAM) {
            throw new IllegalStateException(iws.localStrings.getLocalString("err.has_already_been_called", "getOutputStream()"));
        } else if (streamState == STATE_NONE) {
            openBufferedStream();
            streamState = STATE_WRITER;
// Get character encoding from content type
            writer = new PrintWriter(new OutputStreamWriter(outputStream, getCharacterEncoding()));
        }
        return writer;
    }

    public final void setContentLength(int len) {
        setHeader("Content-Length", String.valueOf(len));
    }

    public final void setContentType(String type) {
        setHeader("Content-Type", type);
    }

    protected final String currentContentType() {
        return getHeader("Content-Type");
    }

    /**
     * Returns -1 for a missing or non-numeric header, which commitHeaders treats as an unknown
     * length.
     */
    protected final int parseContentLength() {
        String header = getHeader("Content-Length");
        if (header == null) return -1;
        try {
            return Integer.parseInt(header);
        } catch (NumberFormatException nfe) {
            return -1;
        }
    }

    public final void setBufferSize(int bufferSize) {
        // Throws once any byte has been written, headers are committed or an output accessor has
        // been called, because by then the target is chosen; in memory mode the new size is
        // accepted but ignored.
        if (outputStream.getBytesWritten() > 0 || committed || streamState != STATE_NONE) {
            throw new IllegalStateException(iws.localStrings.getLocalString("err.output_stream_has_already_been_used"));
        }
        if (!requestHandler.bufferedInMemory) this.bufferSize = bufferSize;
    }

    public final int getBufferSize() {
        if (requestHandler.bufferedInMemory) {
            // In memory mode the result is the number of bytes held so far, not a capacity.
            return ((ByteArrayOutputStream)outputStream.getOutputStream()).size();
        }
        return bufferSize;
    }

    public final void reset() throws IllegalStateException {
        // Drops pending output and all headers and cookies; the status code and locale are kept.
        discardBufferedOutput();
        headers.clear();
        cookies.clear();
    }

    /**
     * In memory mode the held bytes are emptied and bufferedInMemory is cleared, so later writes
     * commit fresh headers into the same in-memory stream. Otherwise no byte has reached
     * outputStream unless committed is set, and in that case the headers are already sent, so this
     * throws.
     */
    private final void discardBufferedOutput() throws IllegalStateException {
        if (requestHandler.bufferedInMemory) {
            try {
                outputStream.flush();
            } catch (Exception e) {}
            headers.remove("Content-Length");
            requestHandler.bufferedInMemory = false;
            committed = false;
            ByteArrayOutputStream out = (ByteArrayOutputStream) outputStream.getOutputStream();
            out.reset();
            // setTarget also resets bytesWritten to zero for the emptied stream.
            outputStream.setTarget(out);
        } else if (committed) {
            throw new IllegalStateException(iws.localStrings.getLocalString("err.headers_have_already_been_sent"));
        }
    }

    public final boolean isCommitted() {
        return committed;
    }

    public final void flushBuffer() throws IOException {
        flush();
    }

    public final void setLocale(Locale locale) {
        // "text/html" becomes "text/html; charset=" plus the charset the locale maps to. When a
        // charset is already present, getCharacterEncoding() returns that same charset. Without
        // a Content-Type only the locale is kept.
        this.locale = locale;
// Fix up character encoding in content type
        String curType = currentContentType();
        if (curType == null) return;
        String newType;
        int pos = curType.indexOf("charset=");
        if (pos == -1) {
            newType = curType + "; charset=" + getCharacterEncoding();
        } else {
            // Everything after "charset=" is replaced, so "text/html; charset=UTF-8; level=1" also
            // loses its trailing "; level=1".
            newType = curType.substring(0, pos + "charset=".length()) + getCharacterEncoding();
        }
        setContentType(newType);
    }

    public final Locale getLocale() {
        return locale;
    }

    /**
     * i advances only past cookies that are kept, because a removal shifts later elements down,
     * while the loop still runs once per original element. For [A,B,A] and the name A, it removes
     * index 0, keeps B, then removes the A now at index 1, leaving [B].
     */
    protected final void removeCookies(String name) {
        int i = 0;
        int max = cookies.size();
        for (int ii = 0; ii < max; ii++) {
            if (((Cookie)cookies.elementAt(i)).getName().equals(name)) {
                cookies.removeElementAt(i);
            } else {
                i++;
            }
        }
    }

    /**
     * Drops any pending cookie of that name. Only when the client sent the cookie is a copy with
     * Max-Age 0 added, carrying the secure flag and the configured domain and path with their
     * placeholders filled from the request.
     */
    private final void expireCookie(String cookieName) {
        removeCookies(cookieName);
        Cookie current = Utils.extractCookie(requestHandler.request.cookies, cookieName);
        if (current == null) return;
        Cookie cookie = new Cookie(cookieName, current.getValue());
        if (iws.sessionDomain != null) {
            String domain = DString.replace(iws.sessionDomain, "%host%", requestHandler.request.getServerName());
            domain = DString.replace(domain, "%local_address%", requestHandler.request.getLocalAddr());
            cookie.setDomain(domain);
        }
        if (iws.sessionPath != null) {
            // %base_uri% and %request_uri% both take the full request URI here.
            String path = DString.replace(iws.sessionPath, "%base_uri%", requestHandler.request.getRequestURI());
            path = DString.replace(path, "%request_uri%", requestHandler.request.getRequestURI());
            path = DString.replace(path, "%script_name%", requestHandler.request.getServletPath());
            path = DString.replace(path, "%servlet_context_path%", requestHandler.request.getContextPath());
            cookie.setPath(path);
        }
        cookie.setSecure(iws.sessionSecure);
        cookie.setMaxAge(0);
        cookies.addElement(cookie);
    }

    /**
     * Closes the socket-side target itself, unlike ResponseOutputStream.close, which only flushes;
     * failures are ignored.
     */
    protected final void closeOutputStream() {
        if (outputStream != null) {
            try {
                outputStream.closeTarget();
            } catch (Exception ioe) {
            }
        }
    }


//
// Non standard methods
//

    public final void sendSessionID(boolean isOn) {
        // Passing false stops commitHeaders from setting or expiring session cookies for this
        // response; recycle turns it back on.
        sessionIdEnabled = isOn;
    }

    public final boolean sendSessionID() {
        return sessionIdEnabled;
    }

//
// Stop server
    public final void shutdown() {
        requestHandler.stopServer();
    }
}
