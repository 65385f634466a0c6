/*
 * Serves files and directory listings from the server's document tree. init reads servlet
 * parameters once into fields and may preload a FileCache. service resolves each request to an
 * IOHandler, either directly or, when iws.multiViews is on, by probing variant file names built
 * from the request's accepted types, languages, charsets and encodings; resolveHandler and
 * resolveChildHandler set Content-Type, Content-Language, Content-Encoding and Vary on the
 * response as a side effect. After conditional headers and default documents are handled, service
 * passes the handler to writeFileRange, writeFile or writeDirectoryListing, which set headers
 * before writing a body taken from the cache or read from the handler. service casts the request
 * and response to the server's own Request and Response classes, so the servlet only runs under
 * that container.
 */
package stec.iws;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import stec.lang.DString;
import stec.lang.QuickSort;

public final class FileServlet extends HttpServlet

{
    private static final String copyright =
    	"Copyright (c) 1998-2002 Example Software. All rights reserved.";
    /**
     * Sort modes chosen in writeDirectoryListing from the sort field name and tested in
     * FileSorter.compare; any name that is not Type, Size or Modified falls back to SORT_NAME.
     */
    private static final int SORT_NAME = 0;
    private static final int SORT_TYPE = 1;
    private static final int SORT_SIZE = 2;
    private static final int SORT_MODIFIED = 3;
    /**
     * Width that each file size is padded to in the listing's %length% column; directories get an
     * empty string instead.
     */
    private static final int SIZE_PAD_WIDTH = 10;
    /**
     * Placeholder in the page template where the per-entry rows are spliced in; text before it is
     * printed first and text after it last.
     */
    private static final String LIST_MARKER = "%list%";
    /**
     * Per-entry row template read once in init and copied for every listed item before its
     * placeholders are replaced.
     */
    private String	itemTemplate;
    /**
     * Stays null when cache_size is zero or negative; every use checks for null, so caching is
     * simply skipped then.
     */
    private FileCache	cache;
    /**
     * Servlet-wide sort defaults; init may override them, and the sort_field_name, sort_descending
     * and sort_ignore_case query parameters override them again per request without changing these
     * fields.
     */
    private boolean	sortEnabled = true;
    private String	sortField = "Name";
    private boolean	sortDescending = false;
    private boolean 	sortIgnoreCase = true;
    /**
     * Chunk size for reads and writes; after init it is at least 512 unless the negative-value
     * fallback supplies something smaller.
     */
    private int		bufferSize;
    /**
     * Default language and charset used by the negotiation fallback probes; init sets them only
     * when multiViews is on, which is the only mode in which they are read.
     */
    private String	language;
    private String	charset;
    /**
     * When true, a default document found in a directory is reached by a client redirect; when
     * false it is served in place under the directory's URL.
     */
    private boolean	useRedirect = true;
    /**
     * Off by default, so directories without a default document get 404 or 403 unless
     * directory_access is y.
     */
    private boolean	directoryAccess = false;
    /**
     * Turned on only through display_icons, which init reads only when directory access is
     * enabled.
     */
    private boolean	displayIcons = false;
    /**
     * Names starting with '.' are left out of listings unless this is true.
     */
    private boolean	includeHidden = false;
    /**
     * These three are read from init parameters with localized fallbacks; the two icons stay null
     * unless icons are displayed, and a null parentIcon empties the listing's %icon% placeholder.
     */
    private String	parentIcon;
    private String	folderIcon;
    private String	folderType;

    /**
     * Reads every servlet parameter once; fields keep their declared defaults when a parameter is
     * absent. Yes/no parameters are true only for y in any case, so any other present value turns
     * the option off. Non-numeric sizes raise IllegalArgumentException, which passes straight out
     * of init, while IOException from template loading or cache warm-up becomes a
     * ServletException.
     */
    public final void init(ServletConfig config) throws ServletException

    {
	super.init(config);

	try {
	    // Loaded first so every listing can copy it; a missing template file surfaces as the
	    // IOException handled at the end of init.
	    itemTemplate = Utils.getItem("./html/directory_item.tf");
	    // Starts from the server-wide output buffer size, so an absent or blank read_buffer_size
	    // inherits it.
	    int nBufSize = iws.outputBufferSize;
	    String sParam = config.getInitParameter("read_buffer_size");
	    if (sParam != null)
		{
		sParam = sParam.trim();
		if (sParam.length() > 0)
		    {
		    try {
			nBufSize = Integer.parseInt(sParam);
			}
		    catch (NumberFormatException e)
		        {
		        // Only NumberFormatException is turned into a message; it is not an IOException,
		        // so the catch at the end of init does not wrap it.
		        throw new IllegalArgumentException(iws.localStrings.
			    getLocalString("err.must_be_numeric",
			    "read_buffer_size",sParam));
		        }
		    }
		}
	    // Negative means use the server value, then the built-in default if that is negative too;
	    // 0 to 511 is raised to 512. For example "100" gives 512, "4096" gives 4096, and "-1"
	    // gives iws.outputBufferSize.
	    if (nBufSize < 0)
		{
		bufferSize = iws.outputBufferSize;		
		if (bufferSize < 0)
		    bufferSize = Constants.DEFAULT_OUTPUT_BUFFER_SIZE;
		}
	    else if (nBufSize < 512)
		bufferSize = 512;
	    else
		bufferSize = nBufSize;
	    // Cache size is counted in megabytes and defaults to 4; a value of zero or below leaves
	    // cache null and disables the cache for the life of the servlet.
	    int nCacheSize = 4;
	    sParam = config.getInitParameter("cache_size");
	    if (sParam != null)
		{
		sParam = sParam.trim();
		if (sParam.length() > 0)
		    {
		    try {
			nCacheSize = Integer.parseInt(sParam);
			}
		    catch (NumberFormatException e)
		        {
		        throw new IllegalArgumentException(iws.localStrings.
			    getLocalString("err.must_be_numeric","cache_size",
			    sParam));
		        }
		    }
		}
	    if (nCacheSize > 0)
		{
		// The capacity passed to FileCache is the megabyte count times Constants.MB, so "8" asks
		// for eight of those units.
		cache = new FileCache(nCacheSize * Constants.MB);
		sParam = config.getInitParameter("files");
		if (sParam != null)
		    {
		    sParam = sParam.trim();
		    if (sParam.length() > 0)
		        {
			// The files parameter is split on commas with DString.dcount and DString.extract; for
			// "index.html, logo.gif" two names are trimmed and looked up in turn.
			int nLimit = DString.dcount(sParam,',');
			for (int i = 0; i < nLimit; i++)
			    {
			    String sName;
			    sName = DString.extract(sParam,',',i);
			    sName = sName.trim();
			    // The returned bytes are discarded; the call only loads each listed file into the
			    // cache ahead of the first request.
			    cache.get(IOManager.getHandler(sName));
			    }
			}
		    }
	        }
	    // Absent leaves redirects on; y in any case keeps them on, any other value turns them off.
	    sParam = config.getInitParameter("use_redirect");
	    if (sParam != null)
		{
		if (sParam.equalsIgnoreCase("y"))
		    useRedirect = true;
		else
		    useRedirect = false;
		}
	    sParam = config.getInitParameter("directory_access");
	    if (sParam != null)
		{
		if (sParam.equalsIgnoreCase("y"))
		    directoryAccess = true;
		else
		    directoryAccess = false;
		}
	    // Every listing option below is read only when directory access is on; otherwise those
	    // fields keep their defaults and are never used.
	    if (directoryAccess)
		{
		sParam = config.getInitParameter("display_icons");
		if (sParam != null)
		    {
		    if (sParam.equalsIgnoreCase("y"))
			displayIcons = true;
		    else
			displayIcons = false;
		    }
		// Icon paths are read only when icons are displayed, with localized strings standing in
		// for absent parameters.
		if (displayIcons)
		    {
		    parentIcon = config.getInitParameter("parent_folder_icon");
		    if (parentIcon == null)
			parentIcon = iws.localStrings.
			    getLocalString("parent_folder_icon");
		    folderIcon = config.getInitParameter("default_folder_icon");
		    if (folderIcon == null)
			folderIcon = iws.localStrings.
			    getLocalString("default_folder_icon");
		    }
		// The folder type label is read whether or not icons are shown, because the listing's
		// %type% column uses it for every subdirectory.
		folderType = config.getInitParameter("default_folder_type");
		if (folderType == null)
		    folderType = iws.localStrings.
			getLocalString("default_folder_type");

		sParam = config.getInitParameter("include_hidden");
		if (sParam != null)
		    {
		    if (sParam.equalsIgnoreCase("y"))
			includeHidden = true;
		    else
			includeHidden = false;
		    }
		// Sorting defaults to on; sort_field_name, sort_descending and sort_ignore_case are read
		// only while it stays on.
		sParam = config.getInitParameter("sort");
		if (sParam != null)
		    {
		    if (sParam.equalsIgnoreCase("y"))
			sortEnabled = true;
		     else
			sortEnabled = false;
		    }
		if (sortEnabled)
		    {
		    sParam = config.getInitParameter("sort_field_name");
		    if (sParam == null)
			sortField = "Name";
		    else
			sortField = sParam;
		    sParam = config.getInitParameter("sort_descending");
		    if (sParam != null)
			{
			if (sParam.equalsIgnoreCase("y"))
			    sortDescending = true;
			else
			    sortDescending = false;
			}
		    sParam = config.getInitParameter("sort_ignore_case");
		    if (sParam != null)
			{
			if (sParam.equalsIgnoreCase("y"))
			    sortIgnoreCase = true;
			else
			    sortIgnoreCase = false;
			}
		    }	
		}
	    // Negotiation fallback values: the server defaults, or "en" and ISO-8859-1 when none are
	    // configured.
	    if (iws.multiViews)
		{
		if (iws.defaultLanguage == null)
		    language = "en";
		else
		    language = iws.defaultLanguage;
		if (iws.defaultCharset == null)
		    charset = "ISO-8859-1";
		else
		    charset = iws.defaultCharset;
		}
	    }
	catch (IOException e)
	    {
	    // Only the message is kept; the IOException itself is not chained to the ServletException.
	    throw new ServletException(e.getMessage());
	    }
	}

    /**
     * Handles one request: checks the method, resolves the handler, applies If-Modified-Since and
     * If-Unmodified-Since, swaps a directory for its first default document, then writes a listing
     * or the file. A not-modified result still runs the writer with headOnly set so headers are
     * computed, and only the status is replaced with 304 at the end.
     */
    public final void service(HttpServletRequest request,
        HttpServletResponse response) throws IOException, ServletException

	{
	// GET and POST are served the same way, HEAD produces headers without a body, and every other
	// method is answered with 405.
	boolean headOnly = false;
	String method = request.getMethod();
	if (method.equals("GET") || method.equals("POST"))
	    headOnly = false;
	else if (method.equals("HEAD"))
	    headOnly = true;
	else
	    {
	    response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
	    return;
	    }
	// A request with no extra path resolves to the server root for the requested host.
	String pathTranslated = request.getPathTranslated();
	if (pathTranslated == null)
	    pathTranslated = Utils.translatePath(request.getServerName(),"/");
	// The server's own request and response classes expose the negotiation lists, the protocol
	// version and a mutable headers map that this servlet needs.
	Request rq = (Request)request;
	Response rs = (Response)response;
	// Besides finding the handler, this clears and then sets the content headers that describe the
	// chosen variant.
	IOHandler handler =
	    resolveHandler(rq,rs,pathTranslated);
	// A null handler means neither the path nor any negotiated variant exists as a file; under
	// multiViews a plain existing directory still yields a handler, not null.
	if (handler == null)
	    {
	    //
	    //  Remove the handler from the cache
	    //
	    if ((!iws.multiViews) && (cache != null))
		cache.remove(IOManager.getHandler(pathTranslated));
	    // Under multiViews no acceptable variant was found, so 406 is returned; otherwise the
	    // plain path is absent and 404 is returned.
	    if (iws.multiViews)
		response.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE);
	    else
		response.sendError(HttpServletResponse.SC_NOT_FOUND);
	    return;
	    }
	//
	//  Check if the file has been modified
	//
	boolean notModified = false;
	// If the file is not newer than the client's copy, the body is suppressed but processing
	// continues so the later writer still sets Date and Last-Modified before the status becomes
	// 304.
	String sDate = request.getHeader("If-Modified-Since");
	if (sDate != null)
	    {
	    // Both stamps are truncated to whole seconds before comparing; a file stamped 12.7 seconds
	    // into a minute and a header for second 12 both give 12, so the file counts as unmodified.
	    long lDate = Utils.parseHttpDate(sDate);
	    //
	    //  HTTP dates hold whole seconds, so compare seconds
	    //
	    if (handler.lastModified() / Constants.SECOND <= lDate / Constants.SECOND)
		{
		headOnly = true;
		notModified = true;
		}
	    }
	// If-Unmodified-Since is honoured only when the server protocol version is above zero; a file
	// newer than the given date ends the request with 412.
	sDate = request.getHeader("If-Unmodified-Since");
	int nHttpVersion = rq.getServerProtocolVersion();
	if (nHttpVersion > 0)
	    {
	    if (sDate != null)
		{
		long lDate = Utils.parseHttpDate(sDate);
		if (handler.lastModified() / Constants.SECOND > lDate / Constants.SECOND)
		    {
		    response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED);
		    return;
		    }
		}
	    }
	// Each configured default document is tried in order through resolveChildHandler, which also
	// negotiates variants; the first file found wins and later names are not tried.
	if (handler.isDirectory())
	    {
	    //
	    // If the handler is a directory then check for default pages
	    //
	    if (iws.defaultDocuments != null)
	 	{
		// Every failed attempt clears the content headers again inside resolveChildHandler, so
		// headers from a partial match never survive.
		int nLen = iws.defaultDocuments.length;
		for (int i = 0; i < nLen; i++)
		    {
		    String pageName = iws.defaultDocuments[i];
		    IOHandler pageHandler =
			resolveChildHandler(rq,rs,handler,pageName);
		    if (pageHandler != null)
			{
			handler = pageHandler;
			// With redirects on, the client is sent to the directory URI plus the page name; the
			// query string is dropped, and a slash is added when missing, so /docs becomes
			// /docs/index.html for a page named index.html.
			if (useRedirect)
			    {
			    //
			    //  Page found, perform a client redirect
			    //
			    String uri = request.getRequestURI();
			    int pos = uri.indexOf('?');
			    if (pos != -1)
				uri = uri.substring(0,pos);
			    String uri2 = Utils.normalizeURI(uri);
			    StringBuffer buf = new StringBuffer(uri2);
			    if (!uri2.endsWith("/"))
				buf.append('/');
			    buf.append(pageName);
			    response.sendRedirect(buf.toString());
			    return;
			    }
			// Without redirects the page is served under the directory's URL by replacing the
			// handler, and the negotiated headers from resolveChildHandler remain in place.
			break;
			}
		    }
		}
	    }
	// Still a directory here means no default document matched, or none are configured.
	if (handler.isDirectory())
	    {
	    //
	    //  Write a directory listing
	    //
	    if (directoryAccess)
		writeDirectoryListing(rq,rs,handler,headOnly);
	    else
		{
		// notFoundOnDirectory hides that the directory exists by answering 404 instead of 403.
		if (iws.notFoundOnDirectory)
		    response.sendError(HttpServletResponse.SC_NOT_FOUND);
		else
		    response.sendError(HttpServletResponse.SC_FORBIDDEN);
		return;
		}
	    }
	else
	    {
	    //
	    //  Write the file
	    //
	    if (nHttpVersion > 0)
		writeFileRange(rq,rs,handler,headOnly);
	    else
		writeFile(rq,rs,handler,
		    headOnly);
	    }
	// The body was already skipped because headOnly was forced; only the status and length are
	// corrected here.
	if (notModified)
 	   {
	   rs.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
	   // The writers skip Content-Length for head-only calls, and this also drops any length a
	   // listing path may have set, since a 304 carries no body.
	   rs.headers.remove("Content-Length");
	   }
        }

    /**
     * Maps a translated path to an existing handler. Without multiViews the path is used as is;
     * with it, candidate names are built by appending suffixes for accepted type, language,
     * charset and encoding, most specific first, and the first existing non-directory wins. The
     * response headers then describe that variant. Returns null when nothing exists; an existing
     * directory is returned only by the plain-path steps.
     */
    private final IOHandler resolveHandler(Request request,Response response,
	String path) throws IOException

	{
	// Cleared first so headers from an earlier call in the same request, such as default document
	// attempts, cannot describe the wrong file.
	response.headers.remove("Content-Type");
	response.headers.remove("Content-Language");
	response.headers.remove("Content-Encoding");
        if (iws.varyHeader)
            response.headers.remove("Vary");
	// Plain mode: a directory is returned without a content type, while a file gets its MIME type
	// plus the default charset and language when configured.
	if (!iws.multiViews)
	    {
	    IOHandler handler = IOManager.getHandler(path);
 	    if (!handler.exists())
		return null;
	    if (!handler.isDirectory())
		{
		StringBuffer tbuf = new StringBuffer(iws.getMimeType(path));
	        if (iws.defaultCharset != null)
		    {
		    tbuf.append("; charset=");
		    tbuf.append(iws.defaultCharset);
		    }
		response.setContentType(tbuf.toString());
		if (iws.defaultLanguage != null)
		    response.setHeader("Content-Language",iws.defaultLanguage);
		}
	    return handler;
	    }
	// One buffer holds the candidate name; after each failed probe setLength cuts it back to a
	// saved prefix length, so appending the next suffix reuses the same prefix.
	StringBuffer temp = new StringBuffer(path);
	int baseLen = temp.length();
	// The order of these lists, accepted types and encodings sets the search order; earlier
	// entries are always tried before later ones at the same level.
	Vector languages = request.getLocaleList();
	Vector charsets = request.getCharsetList();
	int langCount = languages.size();
	int charsetCount = charsets.size();
	String[] encodingList = request.getAcceptEncodings();
	int encodeCount = encodingList.length;
	String[] typeList = request.getAcceptTypes();
	// First pass: names carrying a type suffix. For a path /d/page, type suffix .html, language
	// en, charset utf-8 and encoding suffix .gz, the order is page.html.en.utf-8.gz,
	// page.html.en.utf-8, page.html.en.gz, page.html.en, page.html.gz, then page.html.
	for (String type : typeList)
	    {
	    //
	    //  Look for files suffixed for the accepted type
	    //
	    Object o = iws.typeSuffixes.get(type);
	    // Accepted types with no suffixes configured in iws.typeSuffixes are skipped.
	    if (o != null)
		{
		String[] suffixes = (String[])o;
		for (String entry : suffixes)
		    {
		    temp.append(entry);
		    // typeLen marks the end of the type suffix, so each language probe restarts from that
		    // prefix.
		    int typeLen = temp.length();
		    for (int i = 0; i < langCount; i++)
			{
			Locale locale = (Locale)languages.get(i);
			String lang = locale.getLanguage();
			// The language part is the locale's bare language code, joined with a dot.
			temp.append('.');
			temp.append(lang);
			int langLen = temp.length();
			for (int j = 0; j < charsetCount; j++)
			    {
			    String charset = (String)charsets.get(j);
			    temp.append('.');
			    temp.append(charset);
			    int charsetLen = temp.length();
			    // With type, language and charset fixed, each accepted encoding's suffixes are
			    // tried first, since they are the most specific names.
			    for (int k = 0; k < encodeCount; k++)
				{
				String encoding = encodingList[k];
				Object p = iws.encodingSuffixes.get(encoding);
				if (p != null)
				    {
				    String[] suffixes2 = (String[])p;
				    for (String entry2 : suffixes2)
					{
					temp.append(entry2);
					IOHandler handler =
					    IOManager.getHandler(temp.toString());
		 		        if (handler.exists() &&
					    (!handler.isDirectory()))
					    {
					    // The content type is the accepted type with the negotiated charset, and
					    // the encoding header uses the Accept-Encoding token rather than the file
					    // suffix.
					    String sTrans = type + 
						"; charset=" + charset;
					    response.setContentType(sTrans);
					    response.setHeader("Content-Language",lang);
					    response.setHeader("Content-Encoding",encoding);
					    if (iws.varyHeader)
						response.setHeader("Vary","negotiate,accept,accept-language,accept-charset,accept-encoding");
					    return handler;
					    }
					// Cut back to the charset prefix so the next encoding suffix replaces, rather
					// than extends, the failed one.
					temp.setLength(charsetLen);
					}
				    }
				}
			    // No encoded form exists for this charset, so the uncompressed type, language and
			    // charset name is tried.
			    IOHandler handler =
				IOManager.getHandler(temp.toString());
		 	    if (handler.exists() && (!handler.isDirectory()))
				{
				String sTrans = type + "; charset=" + charset;
				response.setContentType(sTrans);
				response.setHeader("Content-Language",lang);
				if (iws.varyHeader)
				    response.setHeader("Vary","negotiate,accept,accept-language,accept-charset");
				return handler;
				}
			    // Back to the language prefix before the next charset is appended.
			    temp.setLength(langLen);
			    }
			// Language with encoding but no charset; the content type then carries no charset
			// parameter.
			for (int j = 0; j < encodeCount; j++)
			    {
			    String encoding = encodingList[j];
			    Object p = iws.encodingSuffixes.get(encoding);
			    if (p != null)
				{
				String[] suffixes2 = (String[])p;
				for (String entry2 : suffixes2)
				    {
				    temp.append(entry2);
				    IOHandler handler =
					IOManager.getHandler(temp.toString());
		 		    if (handler.exists() &&
					(!handler.isDirectory()))
					{
					response.setContentType(type);
					response.setHeader("Content-Language",lang);
					response.setHeader("Content-Encoding",encoding);
					if (iws.varyHeader)
					    response.setHeader("Vary","negotiate,accept,accept-language,accept-encoding");
					return handler;
					}
				    temp.setLength(langLen);
				    }
				}
			    }
			// Type and language alone.
			IOHandler handler = IOManager.getHandler(temp.toString());
		 	if (handler.exists() && (!handler.isDirectory()))
			    {
			    response.setContentType(type);
			    response.setHeader("Content-Language",lang);
			    if (iws.varyHeader)
				response.setHeader("Vary","negotiate,accept,accept-language");
			    return handler;
			    }
			// Cut back to the type suffix before the next language.
			temp.setLength(typeLen);
			}
		    // Type with encoding, no language or charset; only these dimensions are listed in
		    // Vary.
		    for (int i = 0; i < encodeCount; i++)
			{
			String encoding = encodingList[i];
			Object p = iws.encodingSuffixes.get(encoding);
			if (p != null)
			    {
			    String[] suffixes2 = (String[])p;
			    for (String entry2 : suffixes2)
				{
				temp.append(entry2);
				IOHandler handler =
				    IOManager.getHandler(temp.toString());
		 		if (handler.exists() && (!handler.isDirectory()))
				    {
				    response.setContentType(type);
				    response.setHeader("Content-Encoding",encoding);
				    if (iws.varyHeader)
					response.setHeader("Vary","negotiate,accept,accept-encoding");
				    return handler;
				    }
				temp.setLength(typeLen);
				}
			    }
			}
		    // The bare type suffix is the last try for this suffix before moving to the next.
		    IOHandler handler = IOManager.getHandler(temp.toString());
		    if (handler.exists() && (!handler.isDirectory()))
			{
			response.setContentType(type);
			if (iws.varyHeader)
			    response.setHeader("Vary","negotiate,accept");
			return handler;
			}
		    // Restores the base path so the next type suffix starts clean.
		    temp.setLength(baseLen);
		    }
		}
	    }
	// Second pass: the same language, charset and encoding combinations without a type suffix. The
	// content type comes from the MIME type of the requested path, not the variant name, so
	// page.en.gz still takes page's own type.
	for (int i = 0; i < langCount; i++)
	    {
	    Locale locale = (Locale)languages.get(i);
	    String lang = locale.getLanguage();
	    temp.append('.');
	    temp.append(lang);
	    int langLen = temp.length();
	    for (int j = 0; j < charsetCount; j++)
		{
		String charset = (String)charsets.get(j);
		temp.append('.');
		temp.append(charset);
		int charsetLen = temp.length();
		for (int k = 0; k < encodeCount; k++)
		    {
		    String encoding = encodingList[k];
		    Object p = iws.encodingSuffixes.get(encoding);
		    if (p != null)
			{
			String[] suffixes2 = (String[])p;
			for (String entry2 : suffixes2)
			    {
			    temp.append(entry2);
			    IOHandler handler =
				IOManager.getHandler(temp.toString());
		 	    if (handler.exists() && (!handler.isDirectory()))
				{
				// Only Content-Type is derived from the original path; the charset parameter comes
				// from the negotiated list entry.
				String sTrans = iws.getMimeType(path) +
				    "; charset=" + charset;
				response.setContentType(sTrans);
				response.setHeader("Content-Language",lang);
				response.setHeader("Content-Encoding",encoding);
				if (iws.varyHeader)
				    response.setHeader("Vary","negotiate,accept-language,accept-charset,accept-encoding");
				return handler;
				}
			    temp.setLength(charsetLen);
			    }
			}
		    }
		IOHandler handler = IOManager.getHandler(temp.toString());
		if (handler.exists() && (!handler.isDirectory()))
		    {
		    String sTrans = iws.getMimeType(path) +
			"; charset=" + charset;
		    response.setContentType(sTrans);
		    response.setHeader("Content-Language",lang);
		    if (iws.varyHeader)
			response.setHeader("Vary","negotiate,accept-language,accept-charset");
		    return handler;
		    }
		temp.setLength(langLen);
		}
	    for (int j = 0; j < encodeCount; j++)
		{
		String encoding = encodingList[j];
		Object p = iws.encodingSuffixes.get(encoding);
		if (p != null)
		    {
		    String[] suffixes2 = (String[])p;
		    for (String entry2 : suffixes2)
			{
			temp.append(entry2);
			IOHandler handler =
			    IOManager.getHandler(temp.toString());
		 	if (handler.exists() && (!handler.isDirectory()))
			    {
			    response.setContentType(iws.getMimeType(path));
			    response.setHeader("Content-Language",lang);
			    response.setHeader("Content-Encoding",encoding);
			    if (iws.varyHeader)
				response.setHeader("Vary","negotiate,accept-language,accept-encoding");
			    return handler;
			    }
			temp.setLength(langLen);
			}
		    }
		}
	    // Language alone, then the base is restored for the next language.
	    IOHandler handler = IOManager.getHandler(temp.toString());
	    if (handler.exists() && (!handler.isDirectory()))
		{
		response.setContentType(iws.getMimeType(path));
		response.setHeader("Content-Language",lang);
		if (iws.varyHeader)
		    response.setHeader("Vary","negotiate,accept-language");
		return handler;
		}
	    temp.setLength(baseLen);
	    }
	//
	//  See if the fallback mime type is enabled
	//
	if (iws.fallbackPair != null)
	    {
	    // Third pass: a configured fallback type, used only when its type name is a key in
	    // typeSuffixes. fallbackPair holds the type name and its file suffix, encodingPair the
	    // encoding name and its suffix, and the server default language and charset from init
	    // replace the request's lists.
	    if (iws.typeSuffixes.get(iws.fallbackPair[0]) != null)
		{
		String typeName = iws.fallbackPair[0];
		// The probes below run type+language+charset+encoding, type+language+charset,
		// type+language+encoding, type+language, type+encoding, then type alone, each cutting back
		// to the saved length before the next.
		temp.append(iws.fallbackPair[1]);
		int typeLen = temp.length();
		temp.append('.');
		temp.append(language);
		int langLen = temp.length();
		temp.append('.');
		temp.append(charset);
		int charsetLen = temp.length();
		if (iws.encodingPair != null)
		    {
		    temp.append(iws.encodingPair[1]);
		    IOHandler handler = IOManager.getHandler(temp.toString());
		    if (handler.exists() && (!handler.isDirectory()))
			{
			String sTrans = typeName + "; charset=" + charset;
			response.setContentType(sTrans);
			response.setHeader("Content-Language",language);
			response.setHeader("Content-Encoding",
			    iws.encodingPair[0]);
			if (iws.varyHeader)
			    response.setHeader("Vary","negotiate,accept,accept-language,accept-charset,accept-encoding");
			return handler;
			}
		    temp.setLength(charsetLen);
		    }
		IOHandler handler = IOManager.getHandler(temp.toString());
		if (handler.exists() && (!handler.isDirectory()))
		    {
		    String sTrans = typeName + "; charset=" + charset;
		    response.setContentType(sTrans);
		    response.setHeader("Content-Language",language);
		    if (iws.varyHeader)
			response.setHeader("Vary","negotiate,accept,accept-language,accept-charset");
		    return handler;
		    }
		// Drops the charset part; the next candidates carry only type and language.
		temp.setLength(langLen);
		if (iws.encodingPair != null)
		    {
		    temp.append(iws.encodingPair[1]);
		    handler = IOManager.getHandler(temp.toString());
		    if (handler.exists() && (!handler.isDirectory()))
			{
			response.setContentType(typeName);
			response.setHeader("Content-Language",language);
			response.setHeader("Content-Encoding",
			    iws.encodingPair[0]);
			if (iws.varyHeader)
			    response.setHeader("Vary","negotiate,accept,accept-language,accept-encoding");
			return handler;
			}
		    temp.setLength(langLen);
		    }
		handler = IOManager.getHandler(temp.toString());
		if (handler.exists() && (!handler.isDirectory()))
		    {
		    response.setContentType(typeName);
		    response.setHeader("Content-Language",language);
		    if (iws.varyHeader)
			response.setHeader("Vary","negotiate,accept,accept-language");
		    return handler;
		    }
		// Drops the language part; the last two fallback candidates carry only the type suffix.
		temp.setLength(typeLen);
		if (iws.encodingPair != null)
		    {
		    temp.append(iws.encodingPair[1]);
		    handler = IOManager.getHandler(temp.toString());
		    if (handler.exists() && (!handler.isDirectory()))
			{
			response.setContentType(typeName);
			response.setHeader("Content-Encoding",
			    iws.encodingPair[0]);
			if (iws.varyHeader)
			    response.setHeader("Vary","negotiate,accept,accept-encoding");
			return handler;
			}
		    temp.setLength(typeLen);
		    }
		handler = IOManager.getHandler(temp.toString());
		if (handler.exists() && (!handler.isDirectory()))
		    {
		    response.setContentType(typeName);
		    if (iws.varyHeader)
			response.setHeader("Vary","negotiate,accept");
		    return handler;
		    }
		// Restores the base before the typeless default probes.
		temp.setLength(baseLen);
		}
	    }
	// Fourth pass: default language and charset with no type suffix, Content-Type again taken from
	// the requested path.
	temp.append('.');
	temp.append(language);
	int langLen = temp.length();
	temp.append('.');
	temp.append(charset);
	int charsetLen = temp.length();
	// encodingPair is optional; when it is absent every encoded probe of the fourth pass is
	// skipped.
	if (iws.encodingPair != null)
	    {
	    temp.append(iws.encodingPair[1]);
	    IOHandler handler = IOManager.getHandler(temp.toString());
	    if (handler.exists() && (!handler.isDirectory()))
		{
		String sTrans = iws.getMimeType(path) + "; charset=" +
		    charset;
		response.setContentType(sTrans);
		response.setHeader("Content-Language",language);
		response.setHeader("Content-Encoding",iws.encodingPair[0]);
		if (iws.varyHeader)
		    response.setHeader("Vary","negotiate,accept-language,accept-charset,accept-encoding");
		return handler;
		}
	    temp.setLength(charsetLen);
	    }
	IOHandler handler = IOManager.getHandler(temp.toString());
	if (handler.exists() && (!handler.isDirectory()))
	    {
	    String sTrans = iws.getMimeType(path) + "; charset=" +
		charset;
	    response.setContentType(sTrans);
	    response.setHeader("Content-Language",language);
	    if (iws.varyHeader)
		response.setHeader("Vary","negotiate,accept-language,accept-charset");
	    return handler;
	    }
	// Default language without charset, with and then without the default encoding.
	temp.setLength(langLen);
	if (iws.encodingPair != null)
	    {
	    temp.append(iws.encodingPair[1]);
	    handler = IOManager.getHandler(temp.toString());
	    if (handler.exists() && (!handler.isDirectory()))
		{
		response.setContentType(iws.getMimeType(path));
		response.setHeader("Content-Language",language);
		response.setHeader("Content-Encoding",iws.encodingPair[0]);
		if (iws.varyHeader)
		    response.setHeader("Vary","negotiate,accept-language,accept-encoding");
		return handler;
		}
	    temp.setLength(langLen);
	    }
	handler = IOManager.getHandler(temp.toString());
	if (handler.exists() && (!handler.isDirectory()))
	    {
	    response.setContentType(iws.getMimeType(path));
	    response.setHeader("Content-Language",language);
	    if (iws.varyHeader)
		response.setHeader("Vary","negotiate,accept-language");
	    return handler;
	    }
	// Base name with the default encoding suffix only.
	temp.setLength(baseLen);
	if (iws.encodingPair != null)
	    {
	    temp.append(iws.encodingPair[1]);
	    handler = IOManager.getHandler(temp.toString());
	    if (handler.exists() && (!handler.isDirectory()))
		{
		response.setContentType(iws.getMimeType(path));
		response.setHeader("Content-Encoding",iws.encodingPair[0]);
		if (iws.varyHeader)
		    response.setHeader("Vary","negotiate,accept-encoding");
		return handler;
		}
	    temp.setLength(baseLen);
	    }
	// Base name with each encoding the client accepts, in the order listed.
	for (int i = 0; i < encodeCount; i++)
	    {
	    String encoding = encodingList[i];
	    Object p = iws.encodingSuffixes.get(encoding);
	    if (p != null)
		{
		String[] suffixes = (String[])p;
		for (String entry : suffixes)
		    {
		    temp.append(entry);
		    handler = IOManager.getHandler(temp.toString());
		    if (handler.exists() && (!handler.isDirectory()))
			{
			response.setContentType(iws.getMimeType(path));
			response.setHeader("Content-Encoding",encoding);
			if (iws.varyHeader)
			    response.setHeader("Vary","negotiate,accept-encoding");
			return handler;
			}
		    temp.setLength(baseLen);
		    }
		}
	    }
	// Last resort is the path itself, accepted even when it is a directory, which lets directory
	// requests reach default documents and listings; a directory gets no content type.
	handler = IOManager.getHandler(path);
	if (handler.exists())
	    {
	    if (!handler.isDirectory())
		response.setContentType(iws.getMimeType(path));
	    return handler;
	    }
	// Null here is what makes service answer 406.
	return null;
	}

    /**
     * Same probe order and header rules as resolveHandler, but each name is resolved inside parent
     * through IOManager.getHandler(parent, name), and MIME types come from the child name. Unlike
     * resolveHandler it never returns a directory, so a subdirectory named like a default document
     * is skipped. service calls it once per default document name.
     */
    private final IOHandler resolveChildHandler(Request request,
	Response response,IOHandler parent,String child)
	throws IOException

	{
	// Cleared on every call, so each default document attempt starts without headers from the
	// previous one.
	response.headers.remove("Content-Type");
	response.headers.remove("Content-Language");
	response.headers.remove("Content-Encoding");
        if (iws.varyHeader)
            response.headers.remove("Vary");
	// Plain mode: only an existing regular file is accepted; otherwise null lets service try the
	// next default name.
	if (!iws.multiViews)
	    {
	    IOHandler handler = IOManager.getHandler(parent,child);
	    if (handler.exists() && (!handler.isDirectory()))
		{
		StringBuffer tbuf = new StringBuffer(iws.getMimeType(child));
	        if (iws.defaultCharset != null)
		    {
		    tbuf.append("; charset=");
		    tbuf.append(iws.defaultCharset);
		    }
		response.setContentType(tbuf.toString());
		if (iws.defaultLanguage != null)
		    response.setHeader("Content-Language",iws.defaultLanguage);
		return handler;
		}
	    return null;
	    }
	// The buffer holds only the child name, since parent supplies the directory.
	StringBuffer temp = new StringBuffer(child);
	int baseLen = temp.length();
	Vector languages = request.getLocaleList();
	Vector charsets = request.getCharsetList();
	int langCount = languages.size();
	int charsetCount = charsets.size();
	String[] encodingList =
	    request.getAcceptEncodings();
	int encodeCount = encodingList.length;
	String[] typeList = request.getAcceptTypes();
	// First pass over accepted type suffixes, with the same nesting and cut-back points as in
	// resolveHandler.
	for (String type : typeList)
	    {
	    //
	    //  Look for files suffixed for the accepted type
	    //
	    Object o = iws.typeSuffixes.get(type);
	    if (o != null)
		{
		String[] suffixes = (String[])o;
		for (String entry : suffixes)
		    {
		    temp.append(entry);
		    int typeLen = temp.length();
		    for (int i = 0; i < langCount; i++)
			{
			Locale locale = (Locale)languages.get(i);
			String lang = locale.getLanguage();
			temp.append('.');
			temp.append(lang);
			int langLen = temp.length();
			for (int j = 0; j < charsetCount; j++)
			    {
			    String charset = (String)charsets.get(j);
			    temp.append('.');
			    temp.append(charset);
			    int charsetLen = temp.length();
			    for (int k = 0; k < encodeCount; k++)
				{
				String encoding = encodingList[k];
				Object p = iws.encodingSuffixes.get(encoding);
				if (p != null)
				    {
				    String[] suffixes2 = (String[])p;
				    for (String entry2 : suffixes2)
					{
					temp.append(entry2);
					IOHandler handler =
					    IOManager.getHandler(parent,temp.toString());
		 		        if (handler.exists() &&
					    (!handler.isDirectory()))
					    {
					    String sTrans = type + 
						"; charset=" + charset;
					    response.setContentType(sTrans);
					    response.setHeader("Content-Language",lang);
					    response.setHeader("Content-Encoding",encoding);
					    if (iws.varyHeader)
						response.setHeader("Vary","negotiate,accept,accept-language,accept-charset,accept-encoding");
					    return handler;
					    }
					temp.setLength(charsetLen);
					}
				    }
				}
			    IOHandler handler =
				IOManager.getHandler(parent,temp.toString());
		 	    if (handler.exists() && (!handler.isDirectory()))
				{
				String sTrans = type + "; charset=" + charset;
				response.setContentType(sTrans);
				response.setHeader("Content-Language",lang);
				if (iws.varyHeader)
				    response.setHeader("Vary","negotiate,accept,accept-language,accept-charset");
				return handler;
				}
			    temp.setLength(langLen);
			    }
			for (int j = 0; j < encodeCount; j++)
			    {
			    String encoding = encodingList[j];
			    Object p = iws.encodingSuffixes.get(encoding);
			    if (p != null)
				{
				String[] suffixes2 = (String[])p;
				for (String entry2 : suffixes2)
				    {
				    temp.append(entry2);
				    IOHandler handler =
					IOManager.getHandler(parent,temp.toString());
		 		    if (handler.exists() &&
					(!handler.isDirectory()))
					{
					response.setContentType(type);
					response.setHeader("Content-Language",lang);
					response.setHeader("Content-Encoding",encoding);
					if (iws.varyHeader)
					    response.setHeader("Vary","negotiate,accept,accept-language,accept-encoding");
					return handler;
					}
				    temp.setLength(langLen);
				    }
				}
			    }
			IOHandler handler =
			    IOManager.getHandler(parent,temp.toString());
		 	if (handler.exists() && (!handler.isDirectory()))
			    {
			    response.setContentType(type);
			    response.setHeader("Content-Language",lang);
			    if (iws.varyHeader)
				response.setHeader("Vary","negotiate,accept,accept-language");
			    return handler;
			    }
			temp.setLength(typeLen);
			}
		    for (int i = 0; i < encodeCount; i++)
			{
			String encoding = encodingList[i];
			Object p = iws.encodingSuffixes.get(encoding);
			if (p != null)
			    {
			    String[] suffixes2 = (String[])p;
			    for (String entry2 : suffixes2)
				{
				temp.append(entry2);
				IOHandler handler =
				    IOManager.getHandler(parent,temp.toString());
		 		if (handler.exists() && (!handler.isDirectory()))
				    {
				    response.setContentType(type);
				    response.setHeader("Content-Encoding",encoding);
				    if (iws.varyHeader)
					response.setHeader("Vary","negotiate,accept,accept-encoding");
				    return handler;
				    }
				temp.setLength(typeLen);
				}
			    }
			}
		    IOHandler handler =
			IOManager.getHandler(parent,temp.toString());
		    if (handler.exists() && (!handler.isDirectory()))
			{
			response.setContentType(type);
			if (iws.varyHeader)
			    response.setHeader("Vary","negotiate,accept");
			return handler;
			}
		    temp.setLength(baseLen);
		    }
		}
	    }
	// Second pass without type suffix; the content type is the MIME type of the bare child name.
	for (int i = 0; i < langCount; i++)
	    {
	    Locale locale = (Locale)languages.get(i);
	    String lang = locale.getLanguage();
	    temp.append('.');
	    temp.append(lang);
	    int langLen = temp.length();
	    for (int j = 0; j < charsetCount; j++)
		{
		String charset = (String)charsets.get(j);
		temp.append('.');
		temp.append(charset);
		int charsetLen = temp.length();
		for (int k = 0; k < encodeCount; k++)
		    {
		    String encoding = encodingList[k];
		    Object p = iws.encodingSuffixes.get(encoding);
		    if (p != null)
			{
			String[] suffixes2 = (String[])p;
			for (String entry2 : suffixes2)
			    {
			    temp.append(entry2);
			    IOHandler handler =
				IOManager.getHandler(parent,temp.toString());
		 	    if (handler.exists() && (!handler.isDirectory()))
				{
				// For a child of index.html with language fr, the candidate index.html.fr is still
				// typed from index.html.
				String sTrans = iws.getMimeType(child) +
				    "; charset=" + charset;
				response.setContentType(sTrans);
				response.setHeader("Content-Language",lang);
				response.setHeader("Content-Encoding",encoding);
				if (iws.varyHeader)
				    response.setHeader("Vary","negotiate,accept-language,accept-charset,accept-encoding");
				return handler;
				}
			    temp.setLength(charsetLen);
			    }
			}
		    }
		IOHandler handler = IOManager.getHandler(parent,temp.toString());
		if (handler.exists() && (!handler.isDirectory()))
		    {
		    String sTrans = iws.getMimeType(child) +
			"; charset=" + charset;
		    response.setContentType(sTrans);
		    response.setHeader("Content-Language",lang);
		    if (iws.varyHeader)
			response.setHeader("Vary","negotiate,accept-language,accept-charset");
		    return handler;
		    }
		temp.setLength(langLen);
		}
	    for (int j = 0; j < encodeCount; j++)
		{
		String encoding = encodingList[j];
		Object p = iws.encodingSuffixes.get(encoding);
		if (p != null)
		    {
		    String[] suffixes2 = (String[])p;
		    for (String entry2 : suffixes2)
			{
			temp.append(entry2);
			IOHandler handler =
			    IOManager.getHandler(parent,temp.toString());
		 	if (handler.exists() && (!handler.isDirectory()))
			    {
			    response.setContentType(iws.getMimeType(child));
			    response.setHeader("Content-Language",lang);
			    response.setHeader("Content-Encoding",encoding);
			    if (iws.varyHeader)
				response.setHeader("Vary","negotiate,accept-language,accept-encoding");
			    return handler;
			    }
			temp.setLength(langLen);
			}
		    }
		}
	    IOHandler handler = IOManager.getHandler(parent,temp.toString());
	    if (handler.exists() && (!handler.isDirectory()))
		{
		response.setContentType(iws.getMimeType(child));
		response.setHeader("Content-Language",lang);
		if (iws.varyHeader)
		    response.setHeader("Vary","negotiate,accept-language");
		return handler;
		}
	    temp.setLength(baseLen);
	    }
	//
	//  See if the fallback mime type is enabled
	//
	if (iws.fallbackPair != null)
	    {
	    // Fallback type pass, using the default language and charset fields as in resolveHandler.
	    if (iws.typeSuffixes.get(iws.fallbackPair[0]) != null)
		{
		String typeName = iws.fallbackPair[0];
		temp.append(iws.fallbackPair[1]);
		int typeLen = temp.length();
		temp.append('.');
		temp.append(language);
		int langLen = temp.length();
		temp.append('.');
		temp.append(charset);
		int charsetLen = temp.length();
		if (iws.encodingPair != null)
		    {
		    temp.append(iws.encodingPair[1]);
		    IOHandler handler = IOManager.getHandler(parent,temp.toString());
		    if (handler.exists() && (!handler.isDirectory()))
			{
			String sTrans = typeName + "; charset=" + charset;
			response.setContentType(sTrans);
			response.setHeader("Content-Language",language);
			response.setHeader("Content-Encoding",
			    iws.encodingPair[0]);
			if (iws.varyHeader)
			    response.setHeader("Vary","negotiate,accept,accept-language,accept-charset,accept-encoding");
			return handler;
			}
		    temp.setLength(charsetLen);
		    }
		IOHandler handler = IOManager.getHandler(parent,temp.toString());
		if (handler.exists() && (!handler.isDirectory()))
		    {
		    String sTrans = typeName + "; charset=" + charset;
		    response.setContentType(sTrans);
		    response.setHeader("Content-Language",language);
		    if (iws.varyHeader)
			response.setHeader("Vary","negotiate,accept,accept-language,accept-charset");
		    return handler;
		    }
		temp.setLength(langLen);
		if (iws.encodingPair != null)
		    {
		    temp.append(iws.encodingPair[1]);
		    handler = IOManager.getHandler(parent,temp.toString());
		    if (handler.exists() && (!handler.isDirectory()))
			{
			response.setContentType(typeName);
			response.setHeader("Content-Language",language);
			response.setHeader("Content-Encoding",
			    iws.encodingPair[0]);
			if (iws.varyHeader)
			    response.setHeader("Vary","negotiate,accept,accept-language,accept-encoding");
			return handler;
			}
		    temp.setLength(langLen);
		    }
		handler = IOManager.getHandler(parent,temp.toString());
		if (handler.exists() && (!handler.isDirectory()))
		    {
		    response.setContentType(typeName);
		    response.setHeader("Content-Language",language);
		    if (iws.varyHeader)
			response.setHeader("Vary","negotiate,accept,accept-language");
		    return handler;
		    }
		temp.setLength(typeLen);
		if (iws.encodingPair != null)
		    {
		    temp.append(iws.encodingPair[1]);
		    handler = IOManager.getHandler(parent,temp.toString());
		    if (handler.exists() && (!handler.isDirectory()))
			{
			response.setContentType(typeName);
			response.setHeader("Content-Encoding",
			    iws.encodingPair[0]);
			if (iws.varyHeader)
			    response.setHeader("Vary","negotiate,accept,accept-encoding");
			return handler;
			}
		    temp.setLength(typeLen);
		    }
		handler = IOManager.getHandler(parent,temp.toString());
		if (handler.exists() && (!handler.isDirectory()))
		    {
		    response.setContentType(typeName);
		    if (iws.varyHeader)
			response.setHeader("Vary","negotiate,accept");
		    return handler;
		    }
		temp.setLength(baseLen);
		}
	    }
	// Default language and charset without type suffix, then the default encoding and each
	// accepted encoding on the bare child name.
	temp.append('.');
	temp.append(language);
	int langLen = temp.length();
	temp.append('.');
	temp.append(charset);
	int charsetLen = temp.length();
	if (iws.encodingPair != null)
	    {
	    temp.append(iws.encodingPair[1]);
	    IOHandler handler = IOManager.getHandler(parent,temp.toString());
	    if (handler.exists() && (!handler.isDirectory()))
		{
		String sTrans = iws.getMimeType(child) + "; charset=" +
		    charset;
		response.setContentType(sTrans);
		response.setHeader("Content-Language",language);
		response.setHeader("Content-Encoding",iws.encodingPair[0]);
		if (iws.varyHeader)
		    response.setHeader("Vary","negotiate,accept-language,accept-charset,accept-encoding");
		return handler;
		}
	    temp.setLength(charsetLen);
	    }
	IOHandler handler = IOManager.getHandler(parent,temp.toString());
	if (handler.exists() && (!handler.isDirectory()))
	    {
	    String sTrans = iws.getMimeType(child) + "; charset=" +
		charset;
	    response.setContentType(sTrans);
	    response.setHeader("Content-Language",language);
	    if (iws.varyHeader)
		response.setHeader("Vary","negotiate,accept-language,accept-charset");
	    return handler;
	    }
	temp.setLength(langLen);
	if (iws.encodingPair != null)
	    {
	    temp.append(iws.encodingPair[1]);
	    handler = IOManager.getHandler(parent,temp.toString());
	    if (handler.exists() && (!handler.isDirectory()))
		{
		response.setContentType(iws.getMimeType(child));
		response.setHeader("Content-Language",language);
		response.setHeader("Content-Encoding",iws.encodingPair[0]);
		if (iws.varyHeader)
		    response.setHeader("Vary","negotiate,accept-language,accept-encoding");
		return handler;
		}
	    temp.setLength(langLen);
	    }
	handler = IOManager.getHandler(parent,temp.toString());
	if (handler.exists() && (!handler.isDirectory()))
	    {
	    response.setContentType(iws.getMimeType(child));
	    response.setHeader("Content-Language",language);
	    if (iws.varyHeader)
		response.setHeader("Vary","negotiate,accept-language");
	    return handler;
	    }
	temp.setLength(baseLen);
	if (iws.encodingPair != null)
	    {
	    temp.append(iws.encodingPair[1]);
	    handler = IOManager.getHandler(parent,temp.toString());
	    if (handler.exists() && (!handler.isDirectory()))
		{
		response.setContentType(iws.getMimeType(child));
		response.setHeader("Content-Encoding",iws.encodingPair[0]);
		if (iws.varyHeader)
		    response.setHeader("Vary","negotiate,accept-encoding");
		return handler;
		}
	    temp.setLength(baseLen);
	    }
	for (int i = 0; i < encodeCount; i++)
	    {
	    String encoding = encodingList[i];
	    Object p = iws.encodingSuffixes.get(encoding);
	    if (p != null)
		{
		String[] suffixes = (String[])p;
		for (String entry : suffixes)
		    {
		    temp.append(entry);
		    handler = IOManager.getHandler(parent,temp.toString());
		    if (handler.exists() && (!handler.isDirectory()))
			{
			response.setContentType(iws.getMimeType(child));
			response.setHeader("Content-Encoding",encoding);
			if (iws.varyHeader)
			    response.setHeader("Vary","negotiate,accept-encoding");
			return handler;
			}
		    temp.setLength(baseLen);
		    }
		}
	    }
	// The plain child is tried last and must be a regular file.
	handler = IOManager.getHandler(parent,child);
	if (handler.exists() && (!handler.isDirectory()))
	    {
	    response.setContentType(iws.getMimeType(child));
	    return handler;
	    }
	return null;
	}

    /**
     * Writes a whole file without range or ETag support; service uses it when the server protocol
     * version is zero. Headers come first and HEAD stops there, so a head-only reply has no
     * Content-Length.
     */
    private final void writeFile(HttpServletRequest request,
	HttpServletResponse response,IOHandler handler,boolean headOnly)
	throws IOException

	{
	// Content-Type and related headers were already set during handler resolution.
	response.setStatus(HttpServletResponse.SC_OK);
	handler.getCanonicalPath();
	response.setDateHeader("Date",System.currentTimeMillis());
	response.setDateHeader("Last-Modified",handler.lastModified());
	if (headOnly)
	    return;
	OutputStream os = response.getOutputStream();
	byte[] data = null;
	// A non-null array from the cache is the whole file content, so its length becomes
	// Content-Length; a null result means the file is streamed from disk.
	if (cache != null)
	    data = cache.get(handler);
	if (data == null)
	    {
	    byte[] dataBuf = new byte[bufferSize];
	    response.setContentLength((int)handler.length());
	    BufferedInputStream bis =
		new BufferedInputStream(handler.getInputStream());
	    try {
		int nRead;
	    	// Copies in bufferSize chunks until end of stream; the stream is closed even if a
	    	// write fails.
	    	while ((nRead = bis.read(dataBuf)) != -1)
		    os.write(dataBuf,0,nRead);
		}
	    finally
		{
		bis.close();
		}
	    }
	else
	    {
	    response.setContentLength(data.length);
	    // Cached bytes are written in bufferSize slices: 1300 bytes with a 512 buffer give two
	    // full slices at offsets 0 and 512, then a 276-byte remainder from offset 1024.
	    int nParts = data.length / bufferSize;
	    for (int i = 0; i < nParts; i++)
		os.write(data,(i * bufferSize),bufferSize);
	    int nRemain = data.length - (nParts * bufferSize);
	    if (nRemain > 0)
		{
		os.write(data,(nParts * bufferSize),nRemain);
		}
	    }
	}

    /**
     * Writes a file with byte-range support: it sets Accept-Ranges and an ETag, decides whether a
     * Range header applies, and sends either one range with status 206 and Content-Range, or the
     * whole file with 200. Each of the cached and uncached sources has its own ranged and
     * whole-file path.
     */
    private final void writeFileRange(HttpServletRequest request,
	HttpServletResponse response,IOHandler handler,boolean headOnly)
	throws IOException

	{
	response.setStatus(HttpServletResponse.SC_OK);
	String canonicalPath = handler.getCanonicalPath();
	response.setDateHeader("Date",System.currentTimeMillis());
	response.setDateHeader("Last-Modified",handler.lastModified());
	response.setHeader("Accept-Ranges","bytes");
	// The tag joins hex values of the canonical path hash, the modification time and the length; a
	// 1300-byte file contributes 514. Changing the file's time or size gives a different tag.
	String sEtag = "\"" + Integer.toHexString(canonicalPath.hashCode()) +
	    "-" + Long.toHexString(handler.lastModified()) + "-" +
	    Long.toHexString(handler.length()) + "\"";
	response.setHeader("ETag",sEtag);
	// HEAD gets the validators but no length or body.
	if (headOnly)
	    return;
	// A Range header applies when If-Range is absent, equals the ETag exactly, or is a date the
	// file is not newer than in whole seconds. A date that fails to parse makes the range be
	// ignored, and the full file is sent.
	String sIfRange = request.getHeader("If-Range");
	boolean consider;
	if (sIfRange == null)
	    consider = true;
	else if (sIfRange.equals(sEtag))
	    consider = true;
	else 
	    {
	    try {
	    	long lDate = Utils.parseHttpDate(sIfRange);
		consider = handler.lastModified() / Constants.SECOND <= lDate / Constants.SECOND;
		}
	    catch (Exception e)
		{
		consider = false;
		}
	    }
	// Defaults cover the whole file; ranged becomes true only when a single valid range is parsed
	// below.
	long lFirst = 0,lLast = handler.length() - 1;
	boolean ranged = false;
	if (consider)
	    {
	    // Only the bytes unit with exactly one range is accepted; a comma means several ranges,
	    // and such requests get the full file with 200.
	    String sRange = request.getHeader("Range");
    	    if (sRange != null)
		{
		int nPos = sRange.indexOf('=');
		if (nPos != -1)
		    {
		    String sType = sRange.substring(0,nPos).trim();
		    if (sType.equalsIgnoreCase("bytes"))
			{
		        sRange = sRange.substring(nPos + 1);
			if (sRange.indexOf(',') == -1)
			    {
			    nPos = sRange.indexOf('-');
			    if (nPos != -1)
				{
				String sTemp;
				sTemp = sRange.substring(0,nPos).trim();
				try {
				    // A missing first number becomes -1, marking the suffix form; a missing last
				    // number means the end of the file.
				    lFirst = Long.parseLong(sTemp);
				    }
				catch (NumberFormatException e)
				    {
				    lFirst = -1;
				    }
				sTemp = sRange.substring(nPos + 1).trim();
				try {
				    lLast = Long.parseLong(sTemp);
				    }
				catch (NumberFormatException e)
				    {
				    lLast = handler.length() - 1;
				    }
				// Suffix form with a 1000-byte file: bytes=-200 gives first 800 and last 999.
				// bytes=500- gives 500 to 999, and bytes=900-5000 is clamped to 900 to 999.
				if (lFirst == -1)
				    {
				    lFirst = handler.length() - lLast;
				    lLast = handler.length() - 1;
				    }
				if (lLast >= handler.length())
				    lLast = handler.length() - 1;
				// A suffix longer than the file, such as bytes=-2000 on 1000 bytes, becomes 0 to
				// 999 and is still sent as 206.
				if (lFirst < 0)
				    lFirst = 0;
				// A start past the end, such as bytes=1200- on 1000 bytes, leaves last below
				// first, so the full file is sent instead.
				if (lLast >= lFirst)
				    ranged = true;
				}
			    }
			}
		    }
		}
	    }
	//
	//  Determine which data source to use
	//
	OutputStream os = response.getOutputStream();
	byte[] data = null;
	if (cache != null)
	    data = cache.get(handler);
	// Four paths follow: uncached ranged, uncached whole, cached ranged and cached whole.
	if (data == null)
	    {
	    byte[] dataBuf = new byte[bufferSize];
	    if (ranged)
		{
		// A FileIOHandler exposes its file, so the range start is reached by seeking; any other
		// handler is read from its stream and skipped forward.
		if (handler instanceof FileIOHandler)
		    {
		    //
		    //  Use file seek method
		    //
		    long len = lLast - lFirst + 1;
		    // Content-Range reads first-last/total; for 800 to 999 of a 1000-byte file it is
		    // "bytes 800-999/1000" with Content-Length 200.
		    StringBuffer tbuf = new StringBuffer("bytes ");
		    tbuf.append(lFirst);
		    tbuf.append("-");
		    tbuf.append(lLast);
		    tbuf.append("/");
		    tbuf.append(handler.length());
		    response.setHeader("Content-Range",tbuf.toString());
		    response.setContentLength((int)len);
		    response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
		    RandomAccessFile file =
			new RandomAccessFile(((FileIOHandler)handler).file,"r");
		    try {
			file.seek(lFirst);
	    		// The range is read as nParts full buffers followed by the remainder; each write
	    		// uses the count that read returned.
	    		long nParts = len / bufferSize;
	    		for (int i = 0; i < nParts; i++)
			    {
			    int nRead = file.read(dataBuf);
			    os.write(dataBuf,0,nRead);
			    }
	    		int nRemain = (int)(len - (nParts * bufferSize));
	    		if (nRemain > 0)
			    {
			    int nRead = file.read(dataBuf,0,nRemain);
			    os.write(dataBuf,0,nRead);
			    }
			}
		    finally
			{
			file.close();
			}
		    }
		else
		    {
		    //
		    //  Use input stream and skip method
		    //
		    BufferedInputStream bis =
			new BufferedInputStream(handler.getInputStream());
		    try {
			// skip can move fewer bytes than asked, so it repeats until the start is reached or
			// skip reports no progress.
			long nSkip = lFirst,nSkipped;
			while ((nSkip > 0) && ((nSkipped = bis.skip(nSkip)) > 0))
			    nSkip -= nSkipped;
			int remaining = (int)(lLast - lFirst + 1);
			StringBuffer tbuf = new StringBuffer("bytes ");
			tbuf.append(lFirst);
			tbuf.append("-");
			tbuf.append(lLast);
			tbuf.append("/");
			tbuf.append(handler.length());
			response.setHeader("Content-Range",tbuf.toString());
			response.setContentLength(remaining);
			response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
			// Each chunk is filled by repeated reads, and both loops stop early at end of stream,
			// so a file shorter than its reported length sends fewer bytes than Content-Length.
			int nParts = remaining / bufferSize;
	    		for (int i = 0; i < nParts; i++)
			    {
			    int nToRead = bufferSize;
			    while (nToRead > 0)
				{
				int nRead = bis.read(dataBuf,0,nToRead);
				if (nRead == -1)
				    break;
				os.write(dataBuf,0,nRead);
				nToRead -= nRead;
		    		}
			    }
	    		int nRemain = (int)(remaining - (nParts * bufferSize));
	    		while (nRemain > 0)
			    {
			    int nRead = bis.read(dataBuf,0,nRemain);
			    if (nRead == -1)
				break;
			    os.write(dataBuf,0,nRead);
			    nRemain -= nRead;
		    	    }
			}
			finally
			    {
			    bis.close();
			    }
		    }
		}
	    else
		{
		//
		//  Send entire file
		//
		response.setContentLength((int)handler.length());
		// No usable range, so the whole file is streamed with status 200.
		BufferedInputStream bis =
		    new BufferedInputStream(handler.getInputStream());
		try {
		    int nRead;
	    	    while ((nRead = bis.read(dataBuf)) != -1)
		    	os.write(dataBuf,0,nRead);
		    }
		finally
		    {
		    bis.close();
		    }
		}
	    }
	else // data != null
	    {
	    //
	    //  Data source is in a byte array
	    //
	    if (ranged)
		{
		// Slices are offset by lFirst into the cached array: bytes 800 to 999 with a 512 buffer
		// give no full slice and one 200-byte write from offset 800. The total in Content-Range is
		// the array length.
		int remaining = (int)(lLast - lFirst + 1);
		StringBuffer tbuf = new StringBuffer("bytes ");
		tbuf.append(lFirst);
		tbuf.append("-");
		tbuf.append(lLast);
		tbuf.append("/");
		tbuf.append(data.length);
		response.setHeader("Content-Range",tbuf.toString());
		response.setContentLength(remaining);
		response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
		long nParts = remaining / bufferSize;
		for (int i = 0; i < nParts; i++)
		    os.write(data,(int)((i * bufferSize) + lFirst),bufferSize);
		int nRemain = (int)(remaining - (nParts * bufferSize));
		if (nRemain > 0)
		    {
		    os.write(data,(int)((nParts * bufferSize) + lFirst),nRemain);
		    }
		}
	    else
	        {
	        // Whole cached array, sliced as in writeFile.
	        response.setContentLength(data.length);
		int nParts = data.length / bufferSize;
		for (int i = 0; i < nParts; i++)
		    os.write(data,(i * bufferSize),bufferSize);
		int nRemain = data.length - (nParts * bufferSize);
		if (nRemain > 0)
		    {
		    os.write(data,(nParts * bufferSize),nRemain);
		    }
		}
	    }
	}

    /**
     * Builds an HTML listing of a directory: picks a page template, decodes it with a chosen
     * charset, sets headers, fills the page placeholders and then prints one filled row template
     * per entry at %list%. HEAD returns after the headers. Sort settings come from query
     * parameters, falling back to the servlet defaults.
     */
    private final void writeDirectoryListing(Request request,
	Response response,IOHandler handler,boolean headOnly) throws IOException

	{
	response.setStatus(HttpServletResponse.SC_OK);
	String canonicalPath = handler.getCanonicalPath();
	// A .directory.html file in the listed directory overrides the server-wide template.
	String templatePath = Utils.concatPaths(canonicalPath,
	    ".directory.html");
	String sCharset = null;
	// The directory's own template decides the charset through the response encoding that
	// getBestHandler leaves; the server template always uses the default charset or ISO-8859-1.
	IOHandler templateHandler = Utils.getBestHandler(templatePath,
	    request,response);
	if (templateHandler == null)
	    templateHandler = Utils.getBestHandler(
		Utils.concatPaths(iws.baseDirectory,"./html/directory.html"),
		request,response);
	else
	    sCharset = response.getCharacterEncoding();
	if (sCharset == null)
	    {
	    if (iws.defaultCharset == null)
		sCharset = "ISO-8859-1";
	    else
		sCharset = iws.defaultCharset;
	    }
	String template;
	// The reader is closed even if reading the template fails.
	InputStreamReader reader = new InputStreamReader(
                new BufferedInputStream(templateHandler.getInputStream()),sCharset);
        try
	    {
	    template = Utils.getItem(reader);
	    }
	finally
	    {
	    reader.close();
	    }
	// sCharset is never null by this point, so the content type always names the charset the
	// template was decoded with.
	StringBuffer tbuf = new StringBuffer("text/html");
	if (sCharset != null)
	    {
	    tbuf.append("; charset=");
	    tbuf.append(sCharset);
	    }
	response.setContentType(tbuf.toString());
	if (iws.defaultLanguage != null)
	    response.setHeader("Content-Language",iws.defaultLanguage);
	response.setDateHeader("Date",System.currentTimeMillis());
	response.setDateHeader("Last-Modified",handler.lastModified());
	// HEAD returns with headers only; the listing is not built.
	if (headOnly)
	    return;
	//
	//  Get URI without query
	//
	String uri = request.getRequestURI();
	int indexQ = uri.indexOf('?');
	if (indexQ != -1)
	    uri = uri.substring(0,indexQ);
	//
	//  Decode the URI path and remove any trailing slash
	//
	String charset = request.getCharset();
	if (charset == null)
	    if (iws.defaultCharset == null)
		charset = "ISO-8859-1";
	    else
		charset = iws.defaultCharset;
	String uri2 = Utils.decodeURL(uri,charset);
	uri2 = Utils.normalizeURI(uri2);
	// Trailing slash removed before deriving the parent: /docs/sub/ gives parent /docs, /docs
	// gives /, and / becomes an empty path whose parent is also /.
	if (uri2.endsWith("/"))
	    uri2 = uri2.substring(0,uri2.length() - 1);
	//
	//  Derive the parent path
	//
	String parentURI;
	int lastPos = uri2.lastIndexOf('/');
	if ((lastPos != -1) && (lastPos != 0))
	    parentURI = uri2.substring(0,lastPos);
	else
	    parentURI = "/";
	//
	//  Fill in the page placeholders
	//
	String temp;
	// Host, path and parent are HTML-escaped before insertion; %date% is the server's current time
	// in Date's default text form.
	temp = DString.replace(template,"%host%",
	    escapeHtml(request.getServerName()));
	temp = DString.replace(temp,"%uri%",escapeHtml(uri2));
	temp = DString.replace(temp,"%parent%",escapeHtml(parentURI));
	temp = DString.replace(temp,"%date%",(new Date()).toString());
	// parentIcon is set only when icons are displayed, and it is inserted as given, without
	// escaping.
	if (parentIcon == null)
	    temp = DString.replace(temp,"%icon%","");
	else
	    {
	    StringBuffer tempBuf = new StringBuffer("<img src=\"");
	    tempBuf.append(parentIcon);
	    tempBuf.append("\">");
    	    temp = DString.replace(temp,"%icon%",tempBuf.toString());
	    }
	//
	//  Resolve the sort parameters
	//
	String sortField = request.getParameter("sort_field_name");
	if (sortField == null)
	    sortField = this.sortField;
	boolean sortDescending;	
	String sortDescendString = request.getParameter("sort_descending");
	if (sortDescendString == null)
	    sortDescending = this.sortDescending;
	else 
	    if (sortDescendString.equalsIgnoreCase("y"))
		sortDescending = true;
	    else
		sortDescending = false;
	boolean sortIgnoreCase;	
	String sortIgnoreCaseString = request.getParameter("sort_ignore_case");
	if (sortIgnoreCaseString == null)
	    sortIgnoreCase = this.sortIgnoreCase;
	else 
	    if (sortIgnoreCaseString.equalsIgnoreCase("y"))
		sortIgnoreCase = true;
	    else
		sortIgnoreCase = false;
	// The active column's placeholder gets the reverse of the current direction and every other
	// column gets n, so following that column's link flips the order. For example, Size ascending
	// gives y to %size_sort_descending% and n to the rest.
	int nSortMode;
	if (sortField.equalsIgnoreCase("Type"))
	    {
	    nSortMode = SORT_TYPE;
    	    temp = DString.replace(temp,"%name_sort_descending%","n");
    	    temp = DString.replace(temp,"%type_sort_descending%",
		sortDescending ? "n" : "y");
    	    temp = DString.replace(temp,"%size_sort_descending%","n");
    	    temp = DString.replace(temp,"%modified_sort_descending%","n");
	    }
	else if (sortField.equalsIgnoreCase("Size"))
	    {
	    nSortMode = SORT_SIZE;
    	    temp = DString.replace(temp,"%name_sort_descending%","n");
    	    temp = DString.replace(temp,"%type_sort_descending%","n");
    	    temp = DString.replace(temp,"%size_sort_descending%",
		sortDescending ? "n" : "y");
    	    temp = DString.replace(temp,"%modified_sort_descending%","n");
	    }
	else if (sortField.equalsIgnoreCase("Modified"))
	    {
	    nSortMode = SORT_MODIFIED;
    	    temp = DString.replace(temp,"%name_sort_descending%","n");
    	    temp = DString.replace(temp,"%type_sort_descending%","n");
    	    temp = DString.replace(temp,"%size_sort_descending%","n");
    	    temp = DString.replace(temp,"%modified_sort_descending%",
		sortDescending ? "n" : "y");
	    }
	else
	    {
	    // Name, and any unrecognised field name, sort by name.
	    nSortMode = SORT_NAME;
    	    temp = DString.replace(temp,"%name_sort_descending%",
		sortDescending ? "n" : "y");
    	    temp = DString.replace(temp,"%type_sort_descending%","n");
    	    temp = DString.replace(temp,"%size_sort_descending%","n");
    	    temp = DString.replace(temp,"%modified_sort_descending%","n");
	    }
	PrintWriter pw = response.getWriter();
	// Without the %list% marker the filled page is printed as is, with no entries.
	int pos = temp.indexOf(LIST_MARKER);
	if (pos == -1)
	    pw.print(temp);
	else
	    {
	    //
	    //  Write the page contents before the list metatag
	    //
	    pw.print(temp.substring(0,pos));
	    //
	    //  Get and sort the directory listing
	    //
	    String[] items = handler.list();
	    // A null list yields zero rows. With sorting disabled, entries keep the order list
	    // returned, while the placeholders above are still filled.
	    if ((items != null) && sortEnabled)
	    	items = (new FileSorter(handler,nSortMode,sortDescending,
		    sortIgnoreCase)).sortNames(items);
	    //
	    //  Merge the template for each item into the output
	    //
	    Locale locale = request.getLocale();
	    // Short date and time forms follow the request locale.
	    SimpleDateFormat dateFormat = (SimpleDateFormat)
		DateFormat.getDateInstance(DateFormat.SHORT,locale);
	    SimpleDateFormat timeFormat = (SimpleDateFormat)
		DateFormat.getTimeInstance(DateFormat.SHORT,locale);
	    int nLen = (items == null) ? 0 : items.length;
	    for (int j = 0; j < nLen; j++)
		{
		String itemName = items[j];
		// Names starting with '.' are hidden unless includeHidden is set.
		if (includeHidden || (itemName.charAt(0) != '.'))
		    {
		    // Links are built from the decoded directory path plus the raw entry name, then
		    // HTML-escaped when inserted.
		    String uriName = Utils.concatURIs(uri2,itemName);
		    String myTemplate = new String(itemTemplate);
		    IOHandler itemHandler =
			IOManager.getHandler(handler,itemName);
	    	    // Each entry gets its own handler for its time, size and directory check.
	    	    Date date = new Date(itemHandler.lastModified());
    	    	    myTemplate = DString.replace(myTemplate,"%date%",
			dateFormat.format(date));
    	    	    myTemplate = DString.replace(myTemplate,"%time%",
			timeFormat.format(date));
		    String sLength;
		    if (itemHandler.isDirectory())
			sLength = "";
		    else
		        sLength = DString.pad(String.valueOf(itemHandler.length()),
			    ' ',SIZE_PAD_WIDTH,'R');
    		    // Sizes are padded to SIZE_PAD_WIDTH with spaces so the column lines up;
    		    // directories leave it empty.
    		    myTemplate = DString.replace(myTemplate,"%length%",
			sLength);
		    // Icon paths are trimmed and wrapped in an img tag without escaping; a null icon,
		    // always the case when icons are off, leaves the placeholder empty.
		    String sIcon = getFileIcon(itemHandler,itemName);
		    if (sIcon == null)
			sIcon = "";
		    else
		        {
		    	StringBuffer tempBuf = new StringBuffer("<img src=\"");
	    	    	tempBuf.append(sIcon.trim());
	    	    	tempBuf.append("\">");
			sIcon = tempBuf.toString();
		        }
    	    	    myTemplate = DString.replace(myTemplate,"%icon%",sIcon);
    	    	    // The type label resolves the entry against the listed directory; getFileType
    	    	    // returns folderType for subdirectories.
    	    	    myTemplate = DString.replace(myTemplate,"%type%",
			getFileType(handler,itemName));
    	    	    myTemplate = DString.replace(myTemplate,"%link%",
			escapeHtml(uriName));
    	    	    myTemplate = DString.replace(myTemplate,"%name%",
			escapeHtml(itemName));
		    pw.print(myTemplate);
		    }
		}
	    //
	    //  Write the page contents after the list metatag
	    //
	    pw.print(temp.substring(pos + LIST_MARKER.length()));
	    }
	}

    /**
     * Replaces the five HTML-special characters with entities and copies every other character
     * unchanged; null gives an empty string. For example a<b&"c" becomes a&lt;b&amp;&quot;c&quot;.
     */
    static String escapeHtml(String sInput)

	{
	if (sInput == null)
	    return "";
	StringBuffer buf = new StringBuffer(sInput.length() + 16);
	for (int i = 0; i < sInput.length(); i++)
	    {
	    char c = sInput.charAt(i);
	    switch (c)
		{
		case '&': buf.append("&amp;"); break;
		case '<': buf.append("&lt;"); break;
		case '>': buf.append("&gt;"); break;
		case '"': buf.append("&quot;"); break;
		case '\'': buf.append("&#39;"); break;
		default: buf.append(c);
		}
	    }
	return buf.toString();
	}

    /**
     * Returns the lowercased text from the last dot onward, or "." when there is none, so dropping
     * the first character always leaves the bare extension. Report.PDF gives .pdf, archive.tar.gz
     * gives .gz, and README gives ".".
     */
    private final String getFileExtension(String sName)

	{
	String temp;
    	int dotPos = sName.lastIndexOf('.');
    	if (dotPos == -1)
	    temp = ".";
    	else
	    temp = sName.substring(dotPos);
	temp = temp.toLowerCase();
	return temp;
	}

    /**
     * Looks up the mimetypes entry for the suffix from the last dot, falling back to the "*"
     * entry. Callers extract delimited fields from the result: field 1 is the icon and field 2 the
     * type label. getFileType passes an already lowercased extension, while getFileIcon passes the
     * raw name, so case affects only the icon lookup.
     */
    private final String getFileMimeType(String sName)

	{
	String temp = null;
    	int dotPos = sName.lastIndexOf('.');
    	if (dotPos != -1)
	    temp = (String)iws.mimetypes.get(sName.substring(dotPos));
	if (temp == null)
	    temp = (String)iws.mimetypes.get("*");
	return temp;
	}

    /**
     * Blank fields become null so callers fall back to the "*" entry and then to localized
     * defaults.
     */
    private final String cleanString(String sInput)

	{
	if (sInput != null)
	    {
	    sInput = sInput.trim();
	    if (sInput.length() == 0)
		sInput = null;
	    }
	return sInput;
	}

    /**
     * Produces the listing's type label: folderType for directories, otherwise field 2 of the
     * extension's mimetypes entry, then of the "*" entry, then a localized default. %extension% in
     * the label is replaced by the upper-case extension without its dot, so "%extension% File" for
     * report.pdf becomes PDF File, and a name without a dot gives " File" trimmed to File.
     */
    private final String getFileType(IOHandler parentHandler,String sName)

	{
	String temp;
	String ext = getFileExtension(sName);
	String type = null;
	IOHandler handler;
	try {
	    // An IOException here leaves handler null, which skips both lookups and yields the
	    // localized default label.
	    handler = IOManager.getHandler(parentHandler,sName);
	    }
	catch (IOException e)
	    {
	    handler = null;
	    }
	if (handler != null)
	    {
	    if (handler.isDirectory())
		return folderType;
	    String names = getFileMimeType(ext);
	    if (names != null)
		type = cleanString(DString.extract(names,Constants.FIELD_DELIMITER,2));
	    if (type == null)
		{
	        names =	(String)iws.mimetypes.get("*");
		if (names != null)
		    type = cleanString(DString.extract(names,Constants.FIELD_DELIMITER,2));
		}
	    }
	if (type == null)
	    return iws.localStrings.getLocalString("default_file_type");
	else
	    {
	    temp = DString.replace(type,"%extension%",
		ext.substring(1).toUpperCase()).trim();
	    }
	return temp;
	}

    /**
     * Returns the icon path, or null when icons are off; directories get folderIcon and files use
     * field 1 of their mimetypes entry with the same fallbacks as getFileType.
     */
    private final String getFileIcon(IOHandler handler,String sName)

	{
	if (!displayIcons)
	    return null;
	if (handler.isDirectory())
	    return folderIcon;
	String type = null;
	String names = getFileMimeType(sName);
	if (names != null)
	    type = cleanString(DString.extract(names,Constants.FIELD_DELIMITER,1));
	if (type == null)
	    {
	    names =	(String)iws.mimetypes.get("*");
	    if (names != null)
		type = cleanString(DString.extract(names,Constants.FIELD_DELIMITER,1));
	    }
	if (type == null)
	    return iws.localStrings.getLocalString("default_file_icon");
	else
	    return type;
	}

    /**
     * Sorts directory entry names through QuickSort. The sorted object is treated as a String[]:
     * count gives its length, extract reads one element and replace stores one. compare orders by
     * the chosen mode, breaks ties by name, and multiplies by direction to reverse the order.
     */
    private class FileSorter extends QuickSort

	{
	IOHandler handler;
	boolean ignoreCase;
	int direction;
	int sortMode;

	FileSorter(IOHandler handler,int sortMode,boolean descending,
	    boolean ignoreCase)

	    {
	    this.handler = handler;
	    this.sortMode = sortMode;
	    // -1 flips the sign of every comparison, so descending order needs no separate code.
	    this.direction = descending ? -1 : 1;
	    this.ignoreCase = ignoreCase;
	    }

	public final String[] sortNames(String[] data)

	    {
	    // The sorted result is cast back to the String[] the caller passed in.
	    return (String[])super.sort(data);
	    }

	public final int compare(Object o1,Object o2)

	    {
	    int result;
	    if (sortMode == SORT_TYPE)
		{
		// Type labels are compared in lower case whatever ignoreCase says; only the name tie-break
		// follows ignoreCase.
		result = getFileType(handler,(String)o1).toLowerCase().
	    	    compareTo(getFileType(handler,(String)o2).toLowerCase());
		if (result == 0)
		    {
		    if (ignoreCase)
			result = ((String)o1).toLowerCase().
    	    		    compareTo(((String)o2).toLowerCase());
		    else
			result = ((String)o1).compareTo((String)o2);
		    }
		}
	    else if (sortMode == SORT_SIZE)
		{
		try {
		    // The long difference is mapped to -1 or 1 instead of being cast to int, so a size gap
		    // beyond the int range cannot flip its sign; equal sizes fall back to name order.
		    long temp = IOManager.getHandler(handler,(String)o1).length() -
			IOManager.getHandler(handler,(String)o2).length();
		    if (temp == 0)
			{
			if (ignoreCase)
			    result = ((String)o1).toLowerCase().
    		    		compareTo(((String)o2).toLowerCase());
			else
			    result = ((String)o1).compareTo((String)o2);
		        }
		    else if (temp < 0)
			result = -1;
		    else
			result = 1;
		    }
		catch (IOException e)
		    {
		    // A handler failure counts as equal, leaving the pair in whatever order the sort
		    // produces.
		    result = 0;
		    }
		}
	    else if (sortMode == SORT_MODIFIED)
		{
		// Modification times are compared the same way as sizes, with name order breaking ties.
		try {
		    long temp =
			IOManager.getHandler(handler,(String)o1).lastModified() -
			IOManager.getHandler(handler,(String)o2).lastModified();
		    if (temp == 0)
			{
			if (ignoreCase)
			    result = ((String)o1).toLowerCase().
    		    		compareTo(((String)o2).toLowerCase());
			else
			    result = ((String)o1).compareTo((String)o2);
		        }
		    else if (temp < 0)
			result = -1;
		    else
			result = 1;
		    }
		catch (IOException e)
		    {
		    result = 0;
		    }
		}
	    else if (ignoreCase)
		result = ((String)o1).toLowerCase().
    	    	    compareTo(((String)o2).toLowerCase());
	    else
 		result = ((String)o1).compareTo((String)o2);
	    // Applied last so the tie-breaks reverse together with the primary key.
	    return (result * direction);
	    }

	public final int count(Object o)

	    {
	    return ((String[])o).length;
	    }

	public final Object extract(Object o,int index)

	    {
	    return ((String[])o)[index];
	    }

	public final void replace(Object o,int index,Object data)

	    {
	    ((String[])o)[index] = (String)data;
	    }
	}
    }
