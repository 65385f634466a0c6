/*
 * Represents one HTTP request read from a client socket and answers the servlet API's questions
 * about it from fields filled in during parsing. initInput attaches the socket stream, then
 * parseRequestLine reads the request line and headers and derives the servlet path, host and port,
 * addresses, cookies and body length. The Accept-Language, Accept-Charset, Accept and
 * Accept-Encoding headers and the request parameters are parsed only on first use and then cached
 * in fields. getInputStream and getReader exclude each other, and parameter parsing reads the body
 * only if neither was called first. recycle clears per-request state so the same object and its
 * input stream can serve the next request.
 */
package stec.iws;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.UnavailableException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import stec.lang.DString;
import stec.lang.QuickSort;

/**
 * Each instance belongs to one RequestHandler, and reads the handler's socket, response, servlet
 * mapping, realm and auth flag.
 */
public final class Request implements HttpServletRequest {
    private static final String copyright = "Copyright (c) 1998-2002 Example Software. All rights reserved.";

                        // General variables
    protected String authType;
    protected String authorization;
    protected String pendingValue;
    protected String userName;
    protected String authPassword;
    protected String location;
    protected String encoding;
    protected String remoteHost;
    protected String remoteAddr;
    protected String serverName;
    /**
     * Set from the Host header's port or iws.port; -1 when the Host port is not a number and after
     * recycle.
     */
    protected int serverPort;
    protected String method;
    protected String rawUri;
    protected String requestUri;
    protected String queryString;
    protected String servletPath;
    protected String protocol;
    protected String localAddr;

    protected String  pathInfo;

    /**
     * Taken from iws.serverProtocol, or parsed from the request's protocol string when that
     * setting is -1; setServerProtocolVersion can replace it.
     */
    protected int protocolVersion;

                        // Locale-related fields
    Vector locales = new Vector();
    boolean localesParsed;

                        // Charset-related fields
    Vector charsets = new Vector();
    boolean charsetsParsed;

                        // Accept options
    String[] acceptTypes;
    boolean acceptParsed;
    String[] acceptEncodings;
    boolean acceptEncodingsParsed;

                        // Attributes and headers
    protected Hashtable attributes = new Hashtable();
    protected Hashtable headers = new Hashtable();

                        // Parameters
    protected Hashtable parameters = null;
    /**
     * Set once getInputStream, getReader or parseParameters has claimed the body, so
     * parseParameters does not read it a second time.
     */
    private boolean inputConsumed = false;

                        // Cookies decoded from request
    protected Cookie[] cookies = null;

                        // Reference to stream-based input
    protected RequestInputStream inputStream;
    protected BufferedReader reader = null;

                        // Session information
    protected int sessionIdSource = Request.SOURCE_NONE;
    /**
     * Cleared by getSession and isRequestedSessionIdValid when it is found invalid.
     */
    protected Session session = null;

                        // States of input stream
    protected int streamState = 0;
    /**
     * SOURCE_URL and SOURCE_COOKIE are also stored in streamState: getReader sets SOURCE_URL and
     * getInputStream sets SOURCE_COOKIE, and each throws IllegalStateException once the other has
     * set its value.
     */
    protected static final int SOURCE_NONE = 0;
    protected static final int SOURCE_URL = 1;
    protected static final int SOURCE_COOKIE = 2;

                        // Reference to handler used with this request
    protected RequestHandler handler;

/* protected methods */


    protected Request(RequestHandler handler) {
        this.handler = handler;
        // The one input stream is created here and kept through recycle; initInput gives it a new
        // socket source per connection.
        this.inputStream = new RequestInputStream(this);
    }

    /**
     * Must run before parseRequestLine. A negative iws.inputBufferSize buffers with
     * BufferedInputStream's default size, zero reads the socket stream unbuffered, and a positive
     * value is used as the buffer size.
     */
    protected final void initInput(Socket socket) throws Exception {
        if (iws.inputBufferSize < 0) {
            inputStream.setSource(new BufferedInputStream(socket.getInputStream()));
        } else if (iws.inputBufferSize == 0) {
            inputStream.setSource(socket.getInputStream());
        } else {
            inputStream.setSource(new BufferedInputStream(socket.getInputStream(), iws.inputBufferSize));
        }
    }

    /**
     * Returns 0 when the first line is missing or blank, -1 when shutdown is requested or the
     * stream ends inside the headers, and 1 after the whole header block is read. It throws when
     * the request line is malformed or a configured limit is exceeded, setting 413 on the response
     * for the limits.
     */
    protected final int parseRequestLine() throws Exception {
        String hdr;
        int hdrCount;

        hdr = inputStream.readHeaderLine(true);

        // A null or empty first line returns 0 before any field is set, so the caller can tell an
        // idle or closed connection from a bad request.
        if (hdr == null) {
            return 0;
        }
        
        if (hdr.length() == 0) {
            return 0;
        }

                        // Request line 
        int firstSpace = hdr.indexOf(' ');
        if (firstSpace == -1) {
            throw new Exception(iws.localStrings.getLocalString("err.invalid_request", hdr));
        }
        method = hdr.substring(0, firstSpace);

        int lastSpace = hdr.lastIndexOf(' ');
        if (lastSpace == -1) {
            throw new Exception(iws.localStrings.getLocalString("err.invalid_request", hdr));
        }

                        // Only one space, throw exception
        if (firstSpace == lastSpace) {
            throw new Exception(iws.localStrings.getLocalString("err.invalid_request", hdr));
        }
        
        // The URI runs from the first space to the last space, so "GET /a b HTTP/1.0" gives rawUri
        // "/a b". "GET /x?y=1 HTTP/1.1" with one space missing has firstSpace equal to lastSpace
        // and was rejected above.
        rawUri = hdr.substring(firstSpace + 1, lastSpace);

                        // Parse a query string, if there is one.    
        int queryIndex = rawUri.indexOf('?');
        if (queryIndex == -1) {
            requestUri = rawUri;
        } else {
            // queryString is assigned only when a '?' is present; otherwise it keeps its previous
            // value, which recycle sets to null. "/a/b?x=1&y=2" gives requestUri "/a/b" and
            // queryString "x=1&y=2".
            queryString = rawUri.substring(queryIndex + 1);
            requestUri = rawUri.substring(0, queryIndex);
        }

        protocol = hdr.substring(lastSpace+1);

        // An iws.serverProtocol of -1 means the version comes from the request's own protocol
        // string.
        if (iws.serverProtocol == -1) {
            protocolVersion = Utils.parseServerProtocolVersion(protocol);
        } else {
            protocolVersion = iws.serverProtocol;
        }

                        // Header
        hdrCount = 1;

        while (true) {

            // Checked before each header line, so a shutdown stops parsing even while headers are
            // still arriving.
            if (iws.shutdownRequested) {
                return -1;
            }

            hdr = inputStream.readHeaderLine(false);

                        // End of stream.
            if (hdr == null) {
                return -1;
            }

            // The blank line ends the header block; only then does the code go on to derive
            // server, client and body details.
            if (hdr.length() == 0) {
                break;
            }

                        // If the maximum number of request headers is exceeded,
                        // throw an exception to stop the request.
            if (iws.maxRequestHeaderCount != -1) {
                // hdrCount starts at 1 for the request line, so the limit counts it too: with a
                // limit of 3, the third header line raises hdrCount to 4 and is rejected.
                hdrCount++;
                if (hdrCount > iws.maxRequestHeaderCount) {
                    handler.response.setStatus(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE);
                    throw new IOException(iws.localStrings.getLocalString("err.request_header_count_exceeds_maximum_" +
                                                 "request_header_count", String.valueOf(hdrCount),
                                                 String.valueOf(iws.maxRequestHeaderCount)));
                }
            }

            int index = hdr.indexOf(':');

            // Lines with no colon are skipped without error.
            if (index != -1) {
                String headerName = hdr.substring(0, index);
                String headerValue = hdr.substring(index + 1).trim();
                // Names are stored in the case toHeaderCase gives them, and a repeated name keeps
                // each value, so getHeader and getHeaders can find them in any case.
                addHeader(toHeaderCase(headerName), headerValue);
            }
        }

        // The charset chosen from Accept-Charset decodes the percent-encoded URI into servletPath;
        // this needs the headers, so it runs after the loop.
        String charset = getCharset();
        if (charset == null) {
            charset = iws.defaultCharset;
        }

        // servletPath is decoded and then normalized, so encoded "." and ".." segments are
        // resolved too. requestUri keeps the raw, still-encoded form.
        servletPath = Utils.normalizeURI(Utils.decodeURL(requestUri, charset));

        String serverAddr;
        // localAddr is always the numeric address of the local socket, whatever the Host header
        // says.
        InetAddress addr = handler.socket.getLocalAddress();
        serverAddr = addr.getHostAddress();
        localAddr = serverAddr;

        // With no Host header the name comes from the local address, resolved only when
        // iws.dnsLookup is set, and the port is the configured iws.port.
        serverName = getHeader("Host");

        if (serverName == null) {
        	if (iws.dnsLookup) {
        		serverName = addr.getHostName();
        		// Strip a trailing dot from the resolved host name
        		if (serverName.endsWith(".")) {
        			serverName = serverName.substring(0, serverName.length() - 1);
        		}
        
        	} else {
        		serverName = serverAddr;
        	}
        	serverPort = iws.port;
        } else {
        	// "example:8080" gives serverName "example" and port 8080; "example" alone gives
        	// iws.port; "example:abc" gives port -1, which getRequestURL later replaces with
        	// iws.port.
        	int colonIndex = serverName.indexOf(':');

        	if (colonIndex == -1) {
        		serverPort = iws.port;
        	} else {
        		String portNo = serverName.substring(colonIndex + 1);

        		try {
        			serverPort = Integer.parseInt(portNo);
        		} catch (NumberFormatException ne) {
        			serverPort = -1;
        		}

        		serverName = serverName.substring(0, colonIndex);
        	}
        }
        
        	
        // remoteAddr stays numeric; only remoteHost is replaced by the resolved name when
        // iws.dnsLookup is set.
        String remoteAddr = handler.socket.getInetAddress().getHostAddress();
        this.remoteAddr = remoteAddr;

        if (iws.dnsLookup) {
            remoteAddr = handler.socket.getInetAddress().getHostName();
        }

        remoteHost = remoteAddr;

        // encoding starts as the configured default; getCharacterEncoding does not read it and
        // derives its value from Content-Type.
        encoding = iws.defaultCharset;

        // Cookies are decoded once here; getCookies returns this array directly.
        cookies = Utils.parseCookieHeader(getHeader("Cookie"));

                        // The content length is used to know when the input
                        // has been exhausted.
        inputStream.setBytesAvailable(getContentLength());

                        // Reject requests whose content length exceeds the
                        // maximum length specified in the configuration.
        if (iws.maxRequestContentLength != -1) {
            // getContentLength gives -1 for a missing or non-numeric header, so such requests pass
            // this check; with a limit of 1000, a Content-Length of 1001 is rejected with 413.
            int contentLength = getContentLength();
            if (contentLength != -1) {
                if (contentLength > iws.maxRequestContentLength) {
                    handler.response.setStatus(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE);
                    throw new IOException(iws.localStrings.getLocalString("err.request_content_length_exceeds" +
                                                 "_maximum_request_content_length", String.valueOf(contentLength),
                                                 String.valueOf(iws.maxRequestContentLength)));
                }
            }
        }

        return 1;
    }

                        // Parses the Accept-Language header into locales ordered
                        // by quality, falling back to the default locale.
    private final void parseLocales() {
        // The flag is set before parsing, so later calls return the cached list at once.
        if (localesParsed) {
            return;
        }

        localesParsed = true;
        String acceptHeader = getHeader("Accept-Language");

        if (acceptHeader == null) {
            locales.addElement(iws.defaultLocale);
            return;
        }

                        // Sort locales into buckets by quality, then add them
                        // into the list of locales for this request.
        Hashtable buckets = new Hashtable();
        Vector qualities = new Vector();

        // For "fr, en-US;q=0.8, de;q=0" the loop puts fr in bucket 1.0, en_US in bucket 0.8 and
        // drops de; after sorting, the list is fr then en_US.
        int localeCount = DString.dcount(acceptHeader, ',');
        for (int i = 0; i < localeCount; i++) {
            String localeTag = DString.extract(acceptHeader, ',', i).trim();

            String country = null;
            String lang;

            double quality = 1.0D;

            int qualityIndex = localeTag.indexOf(";q=");

            if (qualityIndex != -1) {
                try {
                    // An unparsable quality becomes 0.0 and so drops the entry below, as if it had
                    // been declined.
                    quality = new Double(localeTag.substring(qualityIndex+3)).doubleValue();
                } catch (NumberFormatException ne) {
                    quality = 0.0D;
                }
                localeTag = localeTag.substring(0, qualityIndex);
            }

                        // A quality of (nearly) zero means the language is
                        // not wanted.
            if (quality < 0.00005D) {
                continue;
            }

                        // Skip the wildcard.
            if (localeTag.equals("*")) {
                continue;
            }

            // Text before the first '-' is the language and the rest is the country: "en-US" gives
            // Locale("en", "US"), "fr" gives Locale("fr", "").
            int separatorIndex = localeTag.indexOf('-');

            if (separatorIndex == -1) {
                lang = localeTag;
                country = "";
            } else {
                lang = localeTag.substring(0,separatorIndex);
                country = localeTag.substring(separatorIndex+1);
            }

            Locale locale = new Locale(lang,country);
            Double Q = new Double(quality);

            // Entries are grouped by equal quality in the Hashtable, and qualities records each
            // distinct value once, in first-seen order.
            Vector bucket = (Vector)buckets.get(Q);
            if (bucket == null) {
                bucket = new Vector();
                buckets.put(Q, bucket);
                qualities.addElement(Q);
            }
            bucket.addElement(locale);
        }

                        // Now, sort the qualities
        if (qualities.size() > 1) {
            // QualitySorter puts higher qualities first; within one bucket, entries keep their
            // header order.
            qualities = new QualitySorter().sortQualities(qualities);
        }

                        // Now, we can add them in properly...
        Enumeration qualityKeys = qualities.elements();

        while (qualityKeys.hasMoreElements()) {
            Vector bucket = (Vector)buckets.get(qualityKeys.nextElement());
            Enumeration locales = bucket.elements();
            while (locales.hasMoreElements()) {
                Locale locale = (Locale)locales.nextElement();
                this.locales.addElement(locale);
            }
        }

        // If every entry was declined or a wildcard, the default locale is added, so getLocale's
        // elementAt(0) finds an element.
        if (this.locales.size() == 0) {
            this.locales.addElement(iws.defaultLocale);
        }
    }

    /**
     * Works as parseLocales does, but keeps charset names as given and falls back to
     * iws.defaultCharset, or Constants.DEFAULT_CHARSET when that is null.
     */
    private final void parseCharsets() {
        if (charsetsParsed) {
            return;
        }

        charsetsParsed = true;
        String acceptHeader = getHeader("Accept-Charset");

        // With no Accept-Charset header the list holds exactly one fallback charset, which
        // getCharset then returns.
        if (acceptHeader == null) {
            if (iws.defaultCharset == null) {
                charsets.addElement(Constants.DEFAULT_CHARSET);
            } else {
                charsets.addElement(iws.defaultCharset);
            }
            return;
        }

        Hashtable buckets = new Hashtable();
        Vector qualities = new Vector();

        int charsetCount = DString.dcount(acceptHeader, ',');
        for (int i = 0; i < charsetCount; i++) {
            String charset = DString.extract(acceptHeader, ',', i).trim();
            double quality = 1.0D;
            int qualityIndex = charset.indexOf(";q=");

            if (qualityIndex != -1) {
                try {
                    quality = new Double(charset.substring(qualityIndex+3)).doubleValue();
                } catch (NumberFormatException ne) {
                    quality = 0.0D;
                }
                charset = charset.substring(0,qualityIndex);
            }

                        // If they're turned off, just leave 'em off.
            if (quality < 0.00005D) {
                continue;
            }

                        // Skip the wildcard.
            if (charset.equals("*")) {
                continue;
            }

            // Equal qualities map to the same key, since Double compares by value in the
            // Hashtable; "utf-8, iso-8859-1;q=0.5" gives buckets 1.0 and 0.5.
            Double Q = new Double(quality);

            Vector bucket = (Vector)buckets.get(Q);
            if (bucket == null) {
                bucket = new Vector();
                buckets.put(Q, bucket);
                qualities.addElement(Q);
            }
            bucket.addElement(charset);
        }

                        // Now, sort the qualities
        if (qualities.size() > 1) {
            qualities = new QualitySorter().sortQualities(qualities);
        }

                        // Now, we can add them in properly...
        Enumeration qualityKeys = qualities.elements();

        while (qualityKeys.hasMoreElements()) {
            Vector bucket = (Vector)buckets.get(qualityKeys.nextElement());
            Enumeration charsets = bucket.elements();
            while (charsets.hasMoreElements()) {
                String charset = (String)charsets.nextElement();
                this.charsets.addElement(charset);
            }
        }

        // The same fallback as for a missing header applies when every entry was dropped, so the
        // list is never empty after this method.
        if (this.charsets.size() == 0) {
            if (iws.defaultCharset == null) {
                this.charsets.addElement(Constants.DEFAULT_CHARSET);
            } else {
                this.charsets.addElement(iws.defaultCharset);
            }
        }
    }

    /**
     * Unlike the locale and charset lists there is no fallback: a missing header or one with only
     * wildcards or declined types gives an empty array.
     */
    private final void parseAccept() {
        if (acceptParsed) {
            return;
        }

        acceptParsed = true;
        Vector acceptVector = new Vector();
        String acceptHeader = getHeader("Accept");

        if (acceptHeader == null) {
            acceptTypes = new String[0];
            return;
        }

        Hashtable buckets = new Hashtable();
        Vector qualities = new Vector();

        int acceptCount = DString.dcount(acceptHeader, ',');
        for (int i = 0; i < acceptCount; i++) {
            String acceptType = DString.extract(acceptHeader, ',', i).trim();
            double quality = 1.0D;
            int qualityIndex = acceptType.indexOf(";q=");

            if (qualityIndex != -1) {
                try {
                    quality = new Double(acceptType.substring(qualityIndex+3)).doubleValue();
                } catch (NumberFormatException ne) {
                    quality = 0.0D;
                }
                acceptType = acceptType.substring(0,qualityIndex);
            }

                        // If they're turned off, just leave 'em off.
            if (quality < 0.00005D) {
                continue;
            }

                        // Skip the wildcards.
            if (acceptType.equals("*")) {
                continue;
            }

            if (acceptType.equals("*/*")) {
                continue;
            }

            Double Q = new Double(quality);

            Vector bucket = (Vector)buckets.get(Q);
            if (bucket == null) {
                bucket = new Vector();
                buckets.put(Q, bucket);
                qualities.addElement(Q);
            }
            bucket.addElement(acceptType);
        }

                        // Now, sort the qualities
        if (qualities.size() > 1) {
            qualities = new QualitySorter().sortQualities(qualities);
        }

                        // Now, we can add them in properly...
        Enumeration qualityKeys = qualities.elements();

        while (qualityKeys.hasMoreElements()) {
            Vector bucket = (Vector)buckets.get(qualityKeys.nextElement());
            Enumeration types = bucket.elements();
            while (types.hasMoreElements()) {
                String acceptType = (String)types.nextElement();
                acceptVector.addElement(acceptType);
            }
        }

        // "text/html;q=0.5, application/json" yields {"application/json", "text/html"}.
        acceptTypes = toStringArray(acceptVector);
    }

    /**
     * Same bucket-and-sort scheme as parseAccept, applied to Accept-Encoding; for "gzip;q=0.5, br"
     * the result is {"br", "gzip"}.
     */
    private final void parseAcceptEncoding() {
        if (acceptEncodingsParsed) {
            return;
        }

        acceptEncodingsParsed = true;
        Vector acceptVector = new Vector();
        String acceptHeader = getHeader("Accept-Encoding");

        if (acceptHeader == null) {
            acceptEncodings = new String[0];
            return;
        }

        Hashtable buckets = new Hashtable();
        Vector qualities = new Vector();

        int acceptCount = DString.dcount(acceptHeader, ',');
        for (int i = 0; i < acceptCount; i++) {
            String acceptEncoding = DString.extract(acceptHeader, ',', i).trim();
            double quality = 1.0D;
            int qualityIndex = acceptEncoding.indexOf(";q=");

            if (qualityIndex != -1) {
                try {
                    quality = new Double(acceptEncoding.substring(qualityIndex+3)).doubleValue();
                } catch (NumberFormatException ne) {
                    quality = 0.0D;
                }
                acceptEncoding = acceptEncoding.substring(0,qualityIndex);
            }

                        // If they're turned off, just leave 'em off.
            if (quality < 0.00005D) {
                continue;
            }

                        // Skip the wildcard.
            if (acceptEncoding.equals("*")) {
                continue;
            }

            Double Q = new Double(quality);

            Vector bucket = (Vector)buckets.get(Q);
            if (bucket == null) {
                bucket = new Vector();
                buckets.put(Q, bucket);
                qualities.addElement(Q);
            }
            bucket.addElement(acceptEncoding);
        }

                        // Now, sort the qualities
        if (qualities.size() > 1) {
            qualities = new QualitySorter().sortQualities(qualities);
        }

                        // Now, we can add them in properly...
        Enumeration qualityKeys = qualities.elements();

        while (qualityKeys.hasMoreElements()) {
            Vector bucket = (Vector)buckets.get(qualityKeys.nextElement());
            Enumeration encodings = bucket.elements();
            while (encodings.hasMoreElements()) {
                String acceptEncoding = (String)encodings.nextElement();
                acceptVector.addElement(acceptEncoding);
            }
        }

        acceptEncodings = toStringArray(acceptVector);
    }

    /**
     * Copies the vector in order; each element must be a String or the cast fails.
     */
    private static final String[] toStringArray(Vector vector) {
        String[] strings = new String[vector.size()];
        for (int i=0; i<strings.length; i++) {
            strings[i] = (String)vector.elementAt(i);
        }
        return strings;
    }

    /**
     * Resets per-request state so the same object can handle the next request; the reader is
     * closed first and close errors are ignored.
     */
    protected final void recycle() {
        if (reader != null) {
            try {
                reader.close();
            } catch (Exception e) {
            }
        }

        reader = null;
        streamState = 0;

        authType = null;
        authorization = null;
        pendingValue = null;
        userName = null;
        authPassword = null;
        location = null;
        encoding = null;
        remoteHost = null;
        remoteAddr = null;
        serverName = null;
        // Reset to -1, the same value parseRequestLine gives a non-numeric Host port.
        serverPort = -1;
        method = null;
        rawUri = null;
        requestUri = null;
        queryString = null;
        servletPath = null;

        protocol = null;
        protocolVersion = 0;
        localAddr = null;
        locales.removeAllElements();
        localesParsed = false;
        charsets.removeAllElements();
        charsetsParsed = false;
        acceptTypes = null;
        acceptParsed = false;
        acceptEncodings = null;
        acceptEncodingsParsed = false;

        cookies = null;
        attributes.clear();
        headers.clear();
        // Setting parameters to null makes the next parameter call parse again from the new
        // request.
        parameters = null;
        inputConsumed = false;

        sessionIdSource = SOURCE_NONE;
        session = null;
    }


/* public HttpServletRequest implementation */

    public final String getAuthType() {
        return authType;
    }

    public final Cookie[] getCookies() {
        return cookies;
    }

    /**
     * Returns only the first value. The name is recased as the stored names are, so
     * "content-type" finds "Content-Type".
     */
    public final String getHeader(String name) {
        // Only the first stored value is returned; getHeaders gives them all.
        Object value = headers.get(toHeaderCase(name));
        if (value == null) {
            return null;
        } else {
            return ((String[])value)[0];
        }
    }

    /**
     * Returns -1 when the header is absent, but a present, non-numeric value throws
     * NumberFormatException.
     */
    public final int getIntHeader(String name) throws NumberFormatException {
        String value = getHeader(name);
        if (value == null) {
            return -1;
        } else {
            return Integer.parseInt(value);
        }
    }

    public final long getDateHeader(String name) {
        String value = getHeader(name);
        if (value == null) {
            return -1L;
        } else {
            // Returns -1 only for a missing header; a present value is handed to
            // Utils.parseHttpDate as is.
            return Utils.parseHttpDate(value);
        }
    }

    public final Enumeration getHeaders(String name) {
        // Returns null rather than an empty enumeration when the header was not sent.
        String[] values = (String[])headers.get(toHeaderCase(name));
        if (values == null) {
            return null;
        }

        int valueCount = values.length;
        Vector valueVector = new Vector(valueCount);

        for (int i=0; i<valueCount; i++) {
            valueVector.addElement(values[i]);
        }

        return valueVector.elements();
    }

    public final Enumeration getHeaderNames() {
        // Names come out in the recased form toHeaderCase produced, each once, even when the
        // header was repeated.
        return headers.keys();
    }

    protected final void addHeader(String name, String value) {
        Utils.addMultiValue(headers, name, value);
    }

    public final String getMethod() {
        return method;
    }


    public final String getPathInfo() {
        return pathInfo;
    }

    /**
     * Maps pathInfo to a file path for this serverName; any exception from the translation gives
     * null.
     */
    public final String getPathTranslated() {
        if (pathInfo == null) {
            return null;
        }
        try {
            return Utils.translatePath(serverName, pathInfo);
        } catch (Exception e) {
        }
        return null;
    }

    public final String getContextPath() {
        // Strips one trailing slash from the context's uri: "/app/" gives "/app" and "/" gives "".
        String context = handler.servletMapping.servlet.config.servletContext.uri;
        if (context.endsWith("/")) {
            return context.substring(0, context.length()-1);
        }
        return context;
    }

    public final String getQueryString() {
        return queryString;
    }

    public final String getRemoteUser() {
        // userName is reported only while the handler has authentication enabled.
        if (handler.authEnabled) {
            return userName;
        }
        return null;
    }

    public final boolean isUserInRole(String role) {
        if (handler.authEnabled) {
            try {
                // Any exception from the realm lookup is treated as not being in the role.
                return handler.realm.checkGroup(role, getRemoteUser());
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    public final Principal getUserPrincipal() {
        if (handler.authEnabled && handler.realm != null) {
            return handler.realm.getPrincipal(getRemoteUser());
        }
        return null;
    }

    public final String getRequestedSessionId() {
        // Reports the id of whatever session this request holds, including one just created by
        // getSession.
        return (session == null)? null : session.id;
    }

    public final String getRequestURI() {
        return requestUri;
    }

    /**
     * Built from scheme, server name, port and the still-encoded requestUri, without the query
     * string.
     */
    public final StringBuffer getRequestURL() {
        StringBuffer url = new StringBuffer();
        boolean ssl = isSecure();

        String scheme = getScheme();
        int port = getServerPort();

        // A negative port, such as the -1 from a non-numeric Host port, falls back to the
        // configured port.
        if (port < 0) {
            port = iws.port;
        }

        url.append(scheme);
        url.append("://");
        url.append(getServerName());

        if ((ssl && port != Constants.httpsPort) || (!ssl && port != 80)) {
            url.append(':');
            url.append(port);
        }
        url.append(getRequestURI());

        return url;
    }

    public final String getServletPath() {
        return servletPath;
    }

    public final HttpSession getSession() {
        return getSession(true);
    }

    public final HttpSession getSession(boolean create) {
        // An invalidated session is dropped, so with create false the caller gets null rather than
        // a dead session.
        if (session != null) {
            if (session.isValid()) {
                return session;
            } else {
            	session = null;
            }
        }
        if (create) {
            try {
                // The session store builds the session from the handler; a failure is logged and
                // null is returned.
                session = iws.sessionStore.createSession(handler);
                return session;
            } catch (Exception e) {
                iws.logger.log(iws.localStrings.getLocalString("err.unable_to_create_session", e.getMessage()));
            }
        }
        return null;
    }

    public final boolean isRequestedSessionIdValid() {
        if (session == null) {
            return false;
        } else if (session.isValid()) {
            return true;
        } else {
            session = null;
            return false;
        }
    }

    public final boolean isRequestedSessionIdFromCookie() {
        return (sessionIdSource == Request.SOURCE_COOKIE);
    }

    public final boolean isRequestedSessionIdFromUrl() {
        return isRequestedSessionIdFromURL();
    }

    public final boolean isRequestedSessionIdFromURL() {
        return (sessionIdSource == Request.SOURCE_URL);
    }

    public final Object getAttribute(String name) {
        return attributes.get(name);
    }

    public final Enumeration getAttributeNames() {
        return attributes.keys();
    }

    public final void setAttribute(String name, Object value) {
        // A null value removes the attribute
        if (value == null) {
            // Hashtable rejects null values, so a null value is turned into a removal.
            removeAttribute(name);
        } else {
            attributes.put(name, value);
        }
    }

    public final void removeAttribute(String name) {
        attributes.remove(name);
    }

    public final Locale getLocale() {
        parseLocales();
        // parseLocales always leaves at least one element, so elementAt(0) does not throw here.
        return  (Locale)locales.elementAt(0);
    }

    public final Enumeration getLocales() {
        parseLocales();
        return locales.elements();
    }

    /**
     * Returns the cached vector itself, so changes by the caller affect later getLocale and
     * getLocales calls on this request.
     */
    protected final Vector getLocaleList() {
        parseLocales();
        return locales;
    }

    public final String getCharset() {
        parseCharsets();
        // parseCharsets always leaves at least one entry, which is either the client's most
        // preferred charset or the fallback.
        return (String)charsets.elementAt(0);
    }

    public final Enumeration getCharsets() {
        parseCharsets();
        return charsets.elements();
    }

    protected final Vector getCharsetList() {
        parseCharsets();
        return charsets;
    }

    /**
     * Derived from the Content-Type header, with the configured default, or
     * Constants.DEFAULT_CHARSET when that is null, as the fallback.
     */
    public final String getCharacterEncoding() {
        String defaultCharset;

        if (iws.defaultCharset == null) {
            defaultCharset = Constants.DEFAULT_CHARSET;
        } else {
            defaultCharset = iws.defaultCharset;
        }

        return Utils.parseCharacterEncoding(getContentType(), defaultCharset);
    }

    protected final String[] getAcceptTypes() {
        parseAccept();
        return acceptTypes;
    }

    protected final String[] getAcceptEncodings() {
        parseAcceptEncoding();
        return acceptEncodings;
    }

    /**
     * Missing and non-numeric values both give -1, which callers treat as no known length.
     */
    public final int getContentLength() {
        String lengthString = getHeader("Content-Length");
        if (lengthString == null) {
            return -1;
        }
        try {
            return Integer.parseInt(lengthString);
        } catch (NumberFormatException e) {
        }
        return -1;
    }

    public final String getContentType() {
        return getHeader("Content-Type");
    }

    public final String getLocalAddr() {
        return this.localAddr;
    }

    public final ServletInputStream getInputStream() throws IOException {
        if (streamState == Request.SOURCE_URL) {
            throw new IllegalStateException(iws.localStrings.getLocalString("err.has_already_been_called", "getReader()"));
        }

        // Claims the body for raw reading; once set, getReader throws, and parseParameters will
        // not decode a POST body.
        streamState = Request.SOURCE_COOKIE;
        inputConsumed = true;

        return inputStream;
    }

    /**
     * Parses at most once per request, because a non-null parameters map ends the method at once;
     * setParameters also satisfies that check.
     */
    protected final void parseParameters() {
        if (parameters != null) {
            return;
        }

        String charset = getCharset();
        if (charset == null) {
            charset = iws.defaultCharset;
        }

        String method = getMethod();

        // GET uses only what Utils.getParameters extracts from this request; methods other than
        // GET and POST get an empty map.
        if (method.equals("GET")) {
            parameters = Utils.decodeParameters(Utils.getParameters(this), charset);
        } else if (method.equals("POST")) {
            Hashtable queryParms = Utils.decodeParameters(Utils.getParameters(this), charset);

            // If a servlet already took the body through getInputStream or getReader, only the
            // query-side parameters are kept.
            if (inputConsumed) {
                parameters = queryParms;
                return;
            }

            // inputConsumed is set before getInputStream is called, so a failure there still
            // leaves the body marked as consumed.
            inputConsumed = true;
            ServletInputStream stream;

            try {
                stream = getInputStream();
            } catch (Exception e) {
                 parameters = queryParms;
                 return;
            }

            // The body is decoded for getContentLength() bytes in the chosen charset, then merged
            // with the query-side parameters.
            parameters = Utils.decodeParameters(stream, getContentLength(), charset);
            parameters = Utils.mergeParameters(parameters, queryParms);
        } else {
            parameters = new Hashtable();
        }
    }

    /**
     * Replaces the cached map; since it is non-null, later parameter calls use it without parsing
     * the request.
     */
    public final void setParameters(Hashtable p) {
        parameters=p;
    }

    public final String getParameter(String name) {
        parseParameters();
        Object values = parameters.get(name);
        if (values == null) {
            return null;
        } else {
            // Values are stored as String arrays; only the first is returned.
            return ((String[])values)[0];
        }
    }

    public final Enumeration getParameterNames() {
        parseParameters();
        return parameters.keys();
    }

    public final String[] getParameterValues(String name) {
        parseParameters();
        Object values = parameters.get(name);
        if (values == null) {
            return null;
        } else {
            return (String[])values;
        }
    }

    public final String getProtocol() {
        return protocol;
    }

    public int getServerProtocolVersion() {
        return protocolVersion;
    }

    /**
     * Overrides the protocolVersion parsed from the request line.
     */
    public void setServerProtocolVersion(int protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    /**
     * Builds the reader once and returns the same one on later calls; throws IllegalStateException
     * if getInputStream was called first.
     */
    public final BufferedReader getReader() throws IOException {
        if (streamState == Request.SOURCE_COOKIE) {
            throw new IllegalStateException(iws.localStrings.getLocalString("err.has_already_been_called", "getInputStream()"));
        }

        if (reader == null) {
            String charset = getCharacterEncoding();

            if (charset == null) {
                if (iws.defaultCharset == null) {
                    charset = Constants.DEFAULT_CHARSET;
                } else {
                    charset = iws.defaultCharset;
                }
            }

            // The reader wraps the shared request input stream, so it reads the same body bytes
            // getInputStream would.
            reader = new BufferedReader(new InputStreamReader(inputStream,
                      Utils.parseCharacterEncoding(getContentType(), charset)));
            streamState = Request.SOURCE_URL;
            inputConsumed = true;
        }

        return reader;
    }

    public final String getRealPath(String path) {
        try {
            // Translation is by serverName, so the same path can map to different files for
            // different Host values; an IOException gives null.
            return Utils.translatePath(serverName, path);
        } catch (IOException e) {
        }

        return null;
    }

    public final String getRemoteAddr() {
        return remoteAddr;
    }

    public final String getRemoteHost() {
        return remoteHost;
    }

    public final String getScheme() {
        if (isSecure()) {
            return "https";
        } else {
            return "http";
        }
    }

    public final boolean isSecure() {
        // The flag is server-wide, so every request on this server reports the same scheme.
        return iws.sslEnabled;
    }

    public final RequestDispatcher getRequestDispatcher(String path) {
        ServletContextImpl context = handler.servletMapping.servlet.config.servletContext;

        String uri;
        // An absolute path is only normalized; a relative one is resolved as described below.
        if (Utils.isAbsolute(path)) {
            uri = Utils.normalizeURI(path);
        } else {
            // A relative path is resolved against the directory part of servletPath with the
            // context prefix removed. With context uri "/app" and servletPath "/app/dir/page",
            // "/dir" is joined with path; with the context uri "/" and servletPath "/page", "".
            // servletPath must start with the context path.
            int index = servletPath.lastIndexOf('/');
            if (index == -1) {
                uri = Utils.concatURIs("/", path);
            } else {
                uri = servletPath.substring(getContextPath().length(), index);
                uri = Utils.concatURIs(uri, path);
            }
            uri = Utils.normalizeURI(uri);
        }

        try {
            // The dispatcher is looked up by serverName in the current servlet's context;
            // UnavailableException gives null.
            return context.getRequestDispatcher(serverName, uri);
        } catch (UnavailableException e) {
            return null;
        }
    }

    public final String getServerName() {
        return serverName;
    }

    public final int getServerPort() {
        return serverPort;
    }


/* private methods */

    private static final String toHeaderCase(String incoming) {
        // Capitalizes the first character and each one after a '-', and lowercases the rest:
        // "content-TYPE" gives "Content-Type" and "x-forwarded-for" gives "X-Forwarded-For".
        StringBuffer outgoing = new StringBuffer();
        boolean doUpper = true;
        char c, headerChar;

        int length = incoming.length();
        
        for (int i = 0; i < length; i++) {
            c = incoming.charAt(i);

            if (doUpper) {
                headerChar = Character.toUpperCase(c);
                doUpper = false;
            } else {
                headerChar = Character.toLowerCase(c);
            }

            outgoing.append(headerChar);

            if (headerChar == '-') {
                doUpper = true;
            }
        }

        return outgoing.toString();
    }


/* other public methods */


    public final Socket getSocket() {
        // Gives callers the handler's raw connection socket.
        return handler.socket;
    }

/* protected methods */


    protected final void closeInput() {
        // Closes the underlying source of the request stream and ignores any error from closing.
        if (inputStream != null) {
            try {
                inputStream.closeSource();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Adapts QuickSort to a Vector of Double quality values, ordering them from highest to lowest.
     */
    final class QualitySorter extends QuickSort {

        /**
         * The vector returned by QuickSort.sort is cast back to Vector and replaces the caller's
         * list.
         */
        public final Vector sortQualities(Vector qualities) {
            return (Vector)super.sort(qualities);
        }

        /**
         * Returns 1 when x is smaller, so larger qualities sort first: [0.5, 1.0, 0.8] becomes
         * [1.0, 0.8, 0.5]; equal values compare as 0.
         */
        public final int compare(Object x, Object y) {
            double Xv = ((Double)x).doubleValue();
            double Yv = ((Double)y).doubleValue();

            if (Xv < Yv) {
                return 1;
            } else if (Xv > Yv) {
                return -1;
            } else {
                Double.doubleToLongBits(Xv);
                long Yb = Double.doubleToLongBits(Yv);
                if (Yb == Yb) {
                    return 0;
                } else if (Yb < Yb) {
                    return 1;
                } else {
                    return -1;
                }
            }
        }

        /**
         * count, extract and replace give QuickSort its element access through Vector's size,
         * elementAt and setElementAt.
         */
        public final int count(Object x) {
            return ((Vector)x).size();
        }

        public final Object extract(Object x, int position) {
            return ((Vector)x).elementAt(position);
        }

        public final void replace(Object x, int position, Object value) {
            ((Vector)x).setElementAt(value, position);
        }
    }
}
