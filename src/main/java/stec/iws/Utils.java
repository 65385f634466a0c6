package stec.iws;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import stec.lang.DString;

/**
 * Static helpers shared by the server: configuration files, paths and URIs, parameters, headers,
 * dates and cookies. Parameter and header tables hold String[] values.
 */
public final class Utils
{
  private static final String copyright = "Copyright (c) 1998-2002 Example Corp. All rights reserved.";

  /*
   * The configuration files loaded so far.
   */
  private static Vector configFiles = new Vector();

  /*
   * The HTTP date formats: RFC 1123, RFC 850 and asctime.
   */
  private static final String[] dateFormats = {
    "EEE, dd MMM yyyy HH:mm:ss zzz", "EEEE, dd-MMM-yy HH:mm:ss zzz", "EEE MMM d HH:mm:ss yyyy" };

  private Utils() { }

  //
  // Configuration files
  //

  /**
   * Load a key=value file. A relative path is taken under the base directory (inside the archive
   * when running from one). Lines are trimmed; empty lines, '#' comments and lines without '='
   * are skipped.
   * @param path The file path, such as "./config/iws.ini".
   * @return The table of values; empty when the file does not exist.
   */
  public static final Hashtable load(String path) throws IOException
  {
    Hashtable table = new Hashtable();
    IOHandler handler = IOManager.getHandler(resolve(path));
    try {
      if (!handler.exists() || handler.isDirectory()) {
        return table;
      }
      BufferedReader in = new BufferedReader(new StringReader(getItem(handler.getInputStream())));
      String line;
      while ((line = in.readLine()) != null) {
        line = line.trim();
        int index = line.indexOf('=');
        if (line.length() == 0 || line.charAt(0) == '#' || index == -1) {
          continue;
        }
        table.put(line.substring(0, index).trim(), line.substring(index + 1).trim());
      }
      configFiles.addElement(path);
    } finally {
      release(handler);
    }
    return table;
  }

  /**
   * Return the configuration files loaded so far.
   */
  public static final String[] getConfigStrings()
  {
    String[] rc = new String[configFiles.size()];
    configFiles.copyInto(rc);
    return rc;
  }

  /**
   * Return the whole text of a file under the base directory.
   * @param path The file path, such as "./html/messages.html".
   */
  public static final String getItem(String path) throws IOException
  {
    IOHandler handler = IOManager.getHandler(resolve(path));
    try {
      return handler.getItem();
    } finally {
      release(handler);
    }
  }

  /**
   * Return the whole text of a file, read in the file encoding.
   */
  public static final String getItem(File file) throws IOException
  {
    return getItem(new FileInputStream(file));
  }

  /**
   * Return the whole text of a stream, read in the file encoding. The stream is closed.
   */
  public static final String getItem(InputStream in) throws IOException
  {
    Charset charset = (iws.fileEncoding == null) ? Charset.defaultCharset() : charsetOf(iws.fileEncoding);
    try {
      return getItem(new InputStreamReader(in, charset));
    } finally {
      in.close();
    }
  }

  /**
   * Return the whole text of a reader. The reader is left open.
   */
  public static final String getItem(Reader in) throws IOException
  {
    StringBuffer buf = new StringBuffer();
    char[] chars = new char[Constants.BUF_SIZE];
    int n;
    while ((n = in.read(chars)) != -1) {
      buf.append(chars, 0, n);
    }
    return buf.toString();
  }

  /*
   * A relative path is joined to the base directory.
   */
  private static final String resolve(String path)
  {
    return isAbsolute(path) ? path : normalizePath(concatPaths(iws.baseDirectory, path));
  }

  /*
   * Close the archive an ArchiveIOHandler opened.
   */
  private static final void release(IOHandler handler)
  {
    if (handler instanceof ArchiveIOHandler) {
      ((ArchiveIOHandler)handler).destroy();
    }
  }

  //
  // Paths and URIs
  //

  /**
   * Translate a URI into a path under the document root of a host. The root comes from the hosts
   * table for the host, else for "*", else it is "./wwwroot"; a relative root is taken under the
   * base directory.
   * @param host The host name.
   * @param uri The URI; it is normalized, so it cannot climb above the root.
   * @return The translated path.
   */
  public static final String translatePath(String host, String uri) throws IOException
  {
    Object root = (iws.hosts == null || host == null) ? null : iws.hosts.get(host);
    if (root == null && iws.hosts != null) {
      root = iws.hosts.get("*");
    }
    String path = (root == null) ? Constants.defaultDocumentRoot : (String)root;
    return normalizePath(concatPaths(resolve(path), normalizeURI(uri)));
  }

  /**
   * Return the handler of a path when the path exists.
   * @param path The path, absolute or under the base directory.
   * @param request The request.
   * @param response The response.
   * @return The handler, or null when the path does not exist.
   */
  public static final IOHandler getBestHandler(String path, HttpServletRequest request, HttpServletResponse response)
    throws IOException
  {
    IOHandler handler = IOManager.getHandler(resolve(path));
    if (handler.exists()) {
      return handler;
    }
    release(handler);
    return null;
  }

  /**
   * Resolve the "." and ".." segments of a URI and collapse repeated slashes. A ".." never climbs
   * above the start, so "/a/../../b" gives "/b". A leading "/" or "./" and a trailing "/" are
   * kept, and backslashes become slashes.
   */
  public static final String normalizeURI(String uri)
  {
    uri = uri.replace('\\', '/');
    String prefix = uri.startsWith("/") ? "/" : (uri.startsWith("./") ? "./" : "");
    return prefix + resolveSegments(uri, '/');
  }

  /**
   * Resolve the "." and ".." segments of a file path and use the platform separator. A ".." never
   * climbs above the root or the drive.
   */
  public static final String normalizePath(String path)
  {
    char sep = File.separatorChar;
    path = path.replace('/', sep).replace('\\', sep);
    String prefix = "";
    if (path.length() > 1 && path.charAt(1) == ':') {
      prefix = path.substring(0, 2);
      path = path.substring(2);
    }
    if (path.length() > 0 && path.charAt(0) == sep) {
      prefix += sep;
    }
    return prefix + resolveSegments(path, sep);
  }

  /*
   * Join the segments of a path without the empty, "." and ".." ones; ".." drops the segment
   * before it. A trailing separator is kept when segments remain.
   */
  private static final String resolveSegments(String path, char sep)
  {
    Vector segments = new Vector();
    int count = DString.dcount(path, sep);
    for (int i = 0; i < count; i++) {
      String segment = DString.extract(path, sep, i);
      if (segment.equals("..")) {
        if (segments.size() > 0) {
          segments.removeElementAt(segments.size() - 1);
        }
      } else if (segment.length() > 0 && !segment.equals(".")) {
        segments.addElement(segment);
      }
    }
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < segments.size(); i++) {
      if (i > 0) {
        buf.append(sep);
      }
      buf.append((String)segments.elementAt(i));
    }
    if (buf.length() > 0 && (path.endsWith(String.valueOf(sep)) || path.endsWith(sep + ".") || path.endsWith(sep + ".."))) {
      buf.append(sep);
    }
    return buf.toString();
  }

  /**
   * Return the absolute, normalized form of a path, relative paths being taken under the working
   * directory. Nothing is asked of the file system.
   */
  public static final String getCanonicalPath(String path)
  {
    if (!isAbsolute(path)) {
      path = concatPaths(System.getProperty("user.dir"), path);
    }
    return normalizePath(path);
  }

  /**
   * Whether a path is absolute: it starts with a separator or a drive letter.
   */
  public static final boolean isAbsolute(String path)
  {
    return path.startsWith("/") || path.startsWith("\\") || (path.length() > 1 && path.charAt(1) == ':');
  }

  /**
   * Join two URIs with one slash, so "/app" and "/x" give "/app/x" and "" and "a" give "/a". A
   * second part that is empty or only a query string is appended as is.
   */
  public static final String concatURIs(String uri1, String uri2)
  {
    if (uri2.length() == 0 || uri2.charAt(0) == '?') {
      return (uri1.length() == 0) ? "/" + uri2 : uri1 + uri2;
    }
    if (uri1.endsWith("/")) {
      uri1 = uri1.substring(0, uri1.length() - 1);
    }
    return uri2.startsWith("/") ? uri1 + uri2 : uri1 + "/" + uri2;
  }

  /**
   * Join two paths with one separator; a leading "./" of the second path is dropped. An empty
   * first path gives the second one.
   */
  public static final String concatPaths(String path1, String path2)
  {
    while (path2.startsWith("./") || path2.startsWith(".\\")) {
      path2 = path2.substring(2);
    }
    if (path1.length() == 0) {
      return path2;
    }
    boolean end = path1.endsWith("/") || path1.endsWith("\\");
    boolean start = path2.startsWith("/") || path2.startsWith("\\");
    if (end && start) {
      return path1 + path2.substring(1);
    }
    return (end || start) ? path1 + path2 : path1 + File.separatorChar + path2;
  }

  /**
   * Decode the %xx escapes of a URL in the default charset; '+' is kept.
   */
  public static final String decodeURL(String url)
  {
    return decode(url, iws.defaultCharset, false);
  }

  /**
   * Decode the %xx escapes of a URL in the given charset; '+' is kept.
   */
  public static final String decodeURL(String url, String charset)
  {
    return decode(url, charset, false);
  }

  /*
   * Decode %xx escapes, and '+' as a space when plus is set. Escaped bytes are decoded in the
   * charset (ISO-8859-1 when null or unknown); other characters and bad escapes stay as they are.
   */
  private static final String decode(String s, String charset, boolean plus)
  {
    if (s.indexOf('%') == -1 && (!plus || s.indexOf('+') == -1)) {
      return s;
    }
    Charset cs = charsetOf(charset);
    StringBuffer buf = new StringBuffer();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    int len = s.length();
    for (int i = 0; i < len; i++) {
      char c = s.charAt(i);
      int hi, lo;
      if (c == '%' && i + 2 < len && (hi = Character.digit(s.charAt(i + 1), 16)) != -1
          && (lo = Character.digit(s.charAt(i + 2), 16)) != -1) {
        bytes.write((hi << 4) + lo);
        i += 2;
        continue;
      }
      if (bytes.size() > 0) {
        buf.append(new String(bytes.toByteArray(), cs));
        bytes.reset();
      }
      buf.append((plus && c == '+') ? ' ' : c);
    }
    if (bytes.size() > 0) {
      buf.append(new String(bytes.toByteArray(), cs));
    }
    return buf.toString();
  }

  /*
   * The named charset; ISO-8859-1 when null or unknown.
   */
  private static final Charset charsetOf(String name)
  {
    try {
      return Charset.forName(name);
    } catch (Exception e) {
      return Charset.forName("ISO-8859-1");
    }
  }

  //
  // Parameters and headers
  //

  /**
   * Parse "a=1&b=2" into a table of String[] values. Nothing is decoded; a name without '='
   * gets "".
   */
  public static final Hashtable parseParameters(String s)
  {
    return splitParameters(s, null, false);
  }

  /**
   * Return the query string of a request.
   */
  public static final String getParameters(Request request)
  {
    return request.getQueryString();
  }

  /**
   * Decode an urlencoded query string into a table of String[] values.
   * @param query The query string; null gives an empty table.
   * @param charset The charset of the escaped bytes.
   */
  public static final Hashtable decodeParameters(String query, String charset)
  {
    return splitParameters(query, charset, true);
  }

  /**
   * Read and decode an urlencoded body into a table of String[] values.
   * @param in The body.
   * @param length The number of bytes to read; -1 reads to the end.
   * @param charset The charset of the escaped bytes.
   * @return The parameters of what could be read.
   */
  public static final Hashtable decodeParameters(InputStream in, int length, String charset)
  {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    byte[] buf = new byte[Constants.BUF_SIZE];
    try {
      while (length != 0) {
        int n = in.read(buf, 0, (length < 0 || length > buf.length) ? buf.length : length);
        if (n == -1) {
          break;
        }
        body.write(buf, 0, n);
        if (length > 0) {
          length -= n;
        }
      }
    } catch (IOException e) {
    }
    return splitParameters(new String(body.toByteArray(), charsetOf("ISO-8859-1")), charset, true);
  }

  /*
   * Split name=value pairs at '&', decoding them when decode is set.
   */
  private static final Hashtable splitParameters(String s, String charset, boolean decode)
  {
    Hashtable table = new Hashtable();
    if (s == null) {
      return table;
    }
    int count = DString.dcount(s, '&');
    for (int i = 0; i < count; i++) {
      String pair = DString.extract(s, '&', i);
      if (pair.length() == 0) {
        continue;
      }
      int index = pair.indexOf('=');
      String name = (index == -1) ? pair : pair.substring(0, index);
      String value = (index == -1) ? "" : pair.substring(index + 1);
      if (decode) {
        name = decode(name, charset, true);
        value = decode(value, charset, true);
      }
      addMultiValue(table, name, value);
    }
    return table;
  }

  /**
   * Merge two parameter tables into a new one; the values of the second follow those of the first.
   */
  public static final Hashtable mergeParameters(Hashtable p1, Hashtable p2)
  {
    Hashtable table = new Hashtable();
    Hashtable[] tables = { p1, p2 };
    for (int t = 0; t < 2; t++) {
      Enumeration names = tables[t].keys();
      while (names.hasMoreElements()) {
        String name = (String)names.nextElement();
        String[] values = (String[])tables[t].get(name);
        for (int i = 0; i < values.length; i++) {
          addMultiValue(table, name, values[i]);
        }
      }
    }
    return table;
  }

  /**
   * Append a value to the String[] of a name.
   */
  public static final void addMultiValue(Hashtable table, String name, String value)
  {
    String[] old = (String[])table.get(name);
    String[] values;
    if (old == null) {
      values = new String[1];
    } else {
      values = new String[old.length + 1];
      System.arraycopy(old, 0, values, 0, old.length);
    }
    values[values.length - 1] = value;
    table.put(name, values);
  }

  /**
   * Set the only value of a name, replacing any others.
   */
  public static final void setHeader(Hashtable table, String name, String value)
  {
    String[] values = { value };
    table.put(name, values);
  }

  //
  // Protocol
  //

  /**
   * Parse an HTTP date in the RFC 1123, RFC 850 or asctime format.
   * @return The time in milliseconds, or -1 when unreadable.
   */
  public static final long parseHttpDate(String s)
  {
    s = s.trim().replaceAll("\\s+", " ");
    for (int i = 0; i < dateFormats.length; i++) {
      SimpleDateFormat format = new SimpleDateFormat(dateFormats[i], Locale.US);
      format.setTimeZone(TimeZone.getTimeZone("GMT"));
      try {
        return format.parse(s).getTime();
      } catch (Exception e) {
      }
    }
    return -1L;
  }

  /**
   * Return the charset parameter of a content type, without quotes.
   * @param contentType The content type, may be null.
   * @param defaultCharset Returned when there is no charset.
   */
  public static final String parseCharacterEncoding(String contentType, String defaultCharset)
  {
    if (contentType == null) {
      return defaultCharset;
    }
    int index = contentType.toLowerCase().indexOf("charset=");
    if (index == -1) {
      return defaultCharset;
    }
    String charset = contentType.substring(index + 8);
    index = charset.indexOf(';');
    if (index != -1) {
      charset = charset.substring(0, index);
    }
    charset = charset.trim();
    if (charset.length() > 1 && charset.startsWith("\"") && charset.endsWith("\"")) {
      charset = charset.substring(1, charset.length() - 1).trim();
    }
    return (charset.length() == 0) ? defaultCharset : charset;
  }

  /**
   * Return the minor version of a protocol: "HTTP/1.1" gives 1, "HTTP/1.0" gives 0. An unreadable
   * version gives 0.
   */
  public static final int parseServerProtocolVersion(String protocol)
  {
    try {
      return Integer.parseInt(protocol.substring(protocol.lastIndexOf('.') + 1).trim());
    } catch (Exception e) {
      return 0;
    }
  }

  /**
   * Read a line, up to and including '\n', into a buffer.
   * @param in The stream.
   * @param buf The buffer.
   * @param off The offset in the buffer.
   * @param len The most bytes to read.
   * @return The number of bytes read, or -1 at the end of the stream.
   */
  public static final int readLine(InputStream in, byte[] buf, int off, int len) throws IOException
  {
    int count = 0;
    while (count < len) {
      int c = in.read();
      if (c == -1) {
        return (count == 0) ? -1 : count;
      }
      buf[off + count++] = (byte)c;
      if (c == '\n') {
        break;
      }
    }
    return count;
  }

  /**
   * Escape the HTML special characters of a text; null stays null.
   */
  public static final String escapeHtml(String s)
  {
    return (s == null) ? null : FileServlet.escapeHtml(s);
  }

  //
  // Cookies
  //

  /**
   * Parse a Cookie header. Attributes ($Version, $Path, ...) and invalid names are skipped, and
   * quotes around values are removed.
   * @return The cookies, or null when there are none.
   */
  public static final Cookie[] parseCookieHeader(String header)
  {
    if (header == null) {
      return null;
    }
    Vector cookies = new Vector();
    int count = DString.dcount(header, ';');
    for (int i = 0; i < count; i++) {
      String pair = DString.extract(header, ';', i).trim();
      int index = pair.indexOf('=');
      if (index <= 0 || pair.charAt(0) == '$') {
        continue;
      }
      String value = pair.substring(index + 1).trim();
      if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
        value = value.substring(1, value.length() - 1);
      }
      try {
        cookies.addElement(new Cookie(pair.substring(0, index).trim(), value));
      } catch (IllegalArgumentException e) {
      }
    }
    if (cookies.size() == 0) {
      return null;
    }
    Cookie[] rc = new Cookie[cookies.size()];
    cookies.copyInto(rc);
    return rc;
  }

  /**
   * Return the first cookie of a name.
   * @param cookies The cookies, may be null.
   * @return The cookie, or null.
   */
  public static final Cookie extractCookie(Cookie[] cookies, String name)
  {
    if (cookies != null) {
      for (int i = 0; i < cookies.length; i++) {
        if (cookies[i].getName().equals(name)) {
          return cookies[i];
        }
      }
    }
    return null;
  }

  /**
   * Encode a cookie as a Set-Cookie value. A version 0 cookie with a max age gets an Expires
   * date, a version 1 cookie gets Version and Max-Age.
   */
  public static final String encodeCookie(Cookie cookie)
  {
    StringBuffer buf = new StringBuffer();
    buf.append(cookie.getName()).append('=').append(cookie.getValue());
    if (cookie.getVersion() > 0) {
      buf.append("; Version=").append(cookie.getVersion());
    }
    if (cookie.getComment() != null) {
      buf.append("; Comment=").append(cookie.getComment());
    }
    if (cookie.getDomain() != null) {
      buf.append("; Domain=").append(cookie.getDomain());
    }
    if (cookie.getMaxAge() >= 0) {
      if (cookie.getVersion() > 0) {
        buf.append("; Max-Age=").append(cookie.getMaxAge());
      } else {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        long time = (cookie.getMaxAge() == 0) ? 0L : System.currentTimeMillis() + cookie.getMaxAge() * 1000L;
        buf.append("; Expires=").append(format.format(new Date(time)));
      }
    }
    if (cookie.getPath() != null) {
      buf.append("; Path=").append(cookie.getPath());
    }
    if (cookie.getSecure()) {
      buf.append("; Secure");
    }
    return buf.toString();
  }

  /**
   * Add a session cookie to the pending cookies, replacing those of the same name. It gets the
   * comment, domain, path, max age and secure flag of session.ini; the domain and path
   * placeholders are filled in as for an expired cookie.
   * @param handler The request handler.
   * @param cookies The pending cookies of the response.
   * @param name The cookie name.
   * @param value The cookie value.
   */
  public static final void setCookie(RequestHandler handler, Vector cookies, String name, String value)
  {
    Request request = handler.request;
    for (int i = cookies.size() - 1; i >= 0; i--) {
      if (((Cookie)cookies.elementAt(i)).getName().equals(name)) {
        cookies.removeElementAt(i);
      }
    }
    Cookie cookie = new Cookie(name, value);
    if (iws.sessionComment != null) {
      cookie.setComment(iws.sessionComment);
    }
    if (iws.sessionDomain != null) {
      String domain = DString.replace(iws.sessionDomain, "%host%", request.getServerName());
      domain = DString.replace(domain, "%local_address%", request.getLocalAddr());
      cookie.setDomain(domain);
    }
    if (iws.sessionPath != null) {
      String path = DString.replace(iws.sessionPath, "%base_uri%", request.getRequestURI());
      path = DString.replace(path, "%request_uri%", request.getRequestURI());
      path = DString.replace(path, "%script_name%", request.getServletPath());
      path = DString.replace(path, "%servlet_context_path%", request.getContextPath());
      cookie.setPath(path);
    }
    cookie.setMaxAge(iws.sessionMaxAge);
    cookie.setSecure(iws.sessionSecure);
    cookies.addElement(cookie);
  }
}
