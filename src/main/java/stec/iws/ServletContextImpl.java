package stec.iws;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;

/**
 * One context per name, created by ServletContextManager. Attributes and init parameters live
 * here. Servlet instances are held by ServletManager under the servlet name alone, so all contexts
 * share them.
 */
public final
class ServletContextImpl
	implements ServletContext
{
	private static final String	COPYRIGHT	= "Copyright (c) 1998-2002 Example Software. All rights reserved.";
	
	// the string for the directory where temporary files are created (relative to the context directory)
	private static final String	TEMP_DIR	= "./temp";
	
	protected Hashtable					sessions;				// all sessions (javax.servlet.http.HttpSession)
	protected String						name;
	protected String						uri;
	/**
	 * Each value is a String[]. The table must not be null, since every lookup calls get on it.
	 */
	protected Hashtable					initParameters;
	protected Hashtable					attributes;
	
	/**
	 * The session store is loaded last so that the name, URI, attributes and sessions table are
	 * already set when it receives this context. The tempdir attribute holds the File even if the
	 * directory could not be created.
	 */
	ServletContextImpl (String name, String uri, Hashtable params)
		throws Exception
	{
		this.name = name;
		// NB: the uri is needed for getRealPath()
		this.uri = uri;
		this.initParameters = params;
		this.sessions = new Hashtable ();
		this.attributes = new Hashtable ();
		
		// <root>/<context name>/temp
		String dir = Utils.concatPaths (Utils.concatPaths (iws.contextDirectory, name), Utils.normalizeURI (TEMP_DIR));
		
		File f = new File (dir);
		if (!f.exists ())
			f.mkdirs ();
		
		// standard temporary directory attribute
		this.attributes.put ("javax.servlet.context.tempdir", f);
		
		// Let the session store load the sessions of this context
		iws.sessionStore.load (this);
	}
	
	/**
	* Returns the context attribute with the given name, or null if there is no attribute by that name.
	*/
	public final Object getAttribute (String name)
		{ return this.attributes.get (name); }
	
	/**
	* Returns an Enumeration containing the attribute names available within this servlet context.
	*/
	public final Enumeration getAttributeNames ()
		{ return this.attributes.keys (); }
	
	/**
	* Removes an attribute from this servlet context.
	*/
	public final void removeAttribute (String name)
		{ this.attributes.remove (name); }
	
	/**
	 * A null value removes the attribute; a null name throws NullPointerException.
	 */
	public final void setAttribute (String name, Object object)
	{
		if (object == null)
			this.removeAttribute (name);
		else
			this.attributes.put (name, object);
	}
	
	/**
	* Returns a String containing the value of the named context-wide initialization parameter, or null if the parameter does not exist.
	*/
	public final String getInitParameter (String name)
	{
		// A multi-valued parameter yields only its first value here; getInitParameterValues
		// returns all of them.
		Object s = this.initParameters.get (name);
		if (s == null)
			return null;
		return ((String[])s) [0];
	}
	
	/**
	* Returns all values of the named context-wide initialization parameter, or null if the parameter does not exist.
	*/
	public final String [] getInitParameterValues (String name)
	{
		Object s = this.initParameters.get (name);
		if (s == null)
			return null;
		return (String[])s;
	}
	
	public final Enumeration getInitParameterNames ()
		{ return this.initParameters.keys (); }
	
	/**
	* Returns a ServletContext object that corresponds to a specified URI on the server. This method allows servlets to gain access to the context for various parts of the server,
	* and as needed obtain RequestDispatcher objects or resources from the context.
	*/
	public final ServletContext getContext (String path)
	{
		// Any lookup failure, including an alias that names an unconfigured context, is turned
		// into null.
		try
		{
			return ServletContextManager.getServletContext (path);
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	/**
	* Returns the major version of the servlet API that this servlet container supports.
	*/
	public final int getMajorVersion ()
		{ return 2; }
	
	/**
	* Returns the minor version of the servlet API that this servlet container supports.
	*/
	public final int getMinorVersion ()
		{ return 2; }
	
	/**
	* Returns the MIME type of the specified file, or null if the MIME type is not known. The MIME type is determined by the configuration of the servlet container, and may be specified in a
	* web application deployment descriptor. Common MIME types are "text/html" and "image/gif".
	*/
	public final String getMimeType (String s)
		{ return iws.getMimeType (s); }
	
	/**
	* Returns a String containing the real path for a given virtual path. For example, the path "/index.html" returns the absolute file path on the server's filesystem would be served by a request for "http://host/contextPath/index.html".
	*/
	public final String getRealPath (String path)
	{
		try
		{
			// The path is taken relative to this context's URI and translated with the "*" host.
			// An IOException from the translation gives null.
			return Utils.translatePath ("*", Utils.concatURIs (this.uri, Utils.normalizeURI (path)));
		}
		catch (IOException e)
		{
			return null;
		}
	}
	
	/**
	* Returns a RequestDispatcher object that acts as a wrapper for the resource located at the given path. A RequestDispatcher object can be used to forward
	* a request to the resource or to include the resource in a response. The resource can be dynamic or static.
	*/
	public final RequestDispatcher getRequestDispatcher (String path)
	{
		try
		{
			return getRequestDispatcher ("*", path);
		}
		catch (UnavailableException e)
		{
			return null;
		}
	}
	
	/**
	* Returns a RequestDispatcher object that acts as a wrapper for the resource located at the given path. A RequestDispatcher object can be used to forward
	* a request to the resource or to include the resource in a response. The resource can be dynamic or static.
	*/
	public final RequestDispatcher getRequestDispatcher (String hostname, String path)
		throws UnavailableException
	{
		// Filter aliases, which match by extension, are tried before servlet path aliases, so a
		// filter extension wins over a servlet prefix. On success rawUri holds the full URI,
		// requestUri the URI without the query, queryString the query string, servletPath the
		// matched alias and pathInfo the rest of the path.
		RequestDispatcherImpl d;
		
		try
		{
			d = new RequestDispatcherImpl ();

			// save the full URI
			d.rawUri = Utils.concatURIs (this.uri, path);
			
			// the query string, if any
			int indx = d.rawUri.indexOf ('?');
			// Without a query string the queryString field is left null.
			if (indx == -1)
			{
				d.requestUri = d.rawUri;
				d.queryString = null;
			}
			else
			{
				d.requestUri = d.rawUri.substring (0, indx);
				d.queryString = d.rawUri.substring (indx + 1);
			}
			
			// deal with escapes and non-ASCII chars
			d.servletPath = Utils.normalizeURI (Utils.decodeURL (d.requestUri));
		
			// Look for a filter alias
			String s = ServletManager.findFilterPath (d.servletPath);
	
			// Yup!
			if (s != null)
			{
				// chop off the extra part
				d.pathInfo = (d.servletPath.length () == s.length ()) ? null : d.servletPath.substring (s.length ());
				// The remainder always starts with '/'. With servletPath "/servlet/foo/bar" and matched
				// alias "/servlet/", "foo/bar" becomes "/foo/bar". When the alias is the whole
				// path, pathInfo stays null.
				if (d.pathInfo != null)
				{
					if (d.pathInfo.charAt (0) != '/')
						d.pathInfo = "/" + d.pathInfo;
				}
				d.servletPath = s;
				
				// get the servlet class name
				s = ServletManager.findFilterClass (d.servletPath);
				if (s == null)
					return null;
				
				// get an instance of the filter servlet
				d.servlet = ServletManager.loadServlet (this, s);
				if (d.servlet == null)
					return null;
				
				return d;
			}
			
			// Look for a servlet alias
			s = ServletManager.findServletPath (d.servletPath);
			if (s != null)
			{
				// chop off the extra part
				d.pathInfo = (d.servletPath.length () == s.length ()) ? null : d.servletPath.substring (s.length ());
				if (d.pathInfo != null)
				{
					if (d.pathInfo.charAt (0) != '/')
						d.pathInfo = "/" + d.pathInfo;
				}
				d.servletPath = s;
				
				// get the servlet class name
				s = ServletManager.findServletClass (d.servletPath);
				if (s == null)
					return null;
				
				// get an instance of the servlet
				d.servlet = ServletManager.loadServlet (this, s);
				if (d.servlet == null)
					return null;
				
				return d;
			}
		}
		catch (UnavailableException e)
		{
			// a servlet that is unavailable (or still delayed) is reported to the caller
			throw e;
		}
		catch (Exception e)
		{
			// the cause is logged
			iws.log (e);
		}
		
		// Null both when no alias matches and, through the catch above, when finding, loading or
		// initializing the servlet throws anything but UnavailableException.
		return null;
	}
	
	/**
	* Returns a RequestDispatcher object that acts as a wrapper for the named servlet.
	*/
	public final RequestDispatcher getNamedDispatcher (String name)
	{
		return getNamedDispatcher ("*", name);
	}
	
	/**
	* Returns a RequestDispatcher object that acts as a wrapper for the named servlet.
	*/
	public final RequestDispatcher getNamedDispatcher (String hostname, String name)
	{
		try
		{
			// The name serves as both the URI suffix and the servlet name. No query string is
			// split off, and pathInfo is always null.
			RequestDispatcherImpl d = new RequestDispatcherImpl ();
			
			// save the alias
			d.rawUri = Utils.concatURIs (this.uri, name);
			d.requestUri = d.rawUri;
			d.pathInfo = null;
			d.servletPath = d.requestUri;
			
			// get an instance of the servlet
			d.servlet = ServletManager.loadServlet (this, name);
			if (d.servlet == null)
				return null;
			
			return d;
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	/**
	* Returns a file URL for the resource located at the given path.
	*/
	public final URL getResource (String path)
		throws MalformedURLException
	{
		// Get the real path
		path = getRealPath (path);
		
		// Built from the real path without checking that a file exists there; a missing file only
		// shows when the stream is opened.
		return new URL ("file", null, -1, path);
	}
	
	/**
	* Returns an InputStream that can be used to read the resource, or null if no resource is found at the specified path.
	*/
	public final InputStream getResourceAsStream (String path)
	{
		try
		{
			// Any failure, a missing file included, yields null rather than an exception.
			return getResource (path).openStream ();
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	/**
	* Gets the complete server version.
	*/
	public final String getServerInfo ()
		{ return iws.getServerBanner(); }
	
	/**
	* Always returns null.
	*/
	public final Servlet getServlet (String name)
		throws ServletException
	{
		return null;
	}
	
	/**
	* Get an enumeration of names of servlets
	*/
	public final Enumeration getServletNames ()
	{
		// all names have been deprecated -- return an empty enumeration
		return new Vector (0).elements ();
	}
	
	/**
	* Always returns an empty enumeration.
	*/
	public final Enumeration getServlets ()
	{
		// all servlets have been deprecated -- return an empty enumeration
		return new Vector (0).elements ();
	}
	
	/**
	* Logs the specified exception and the given message to the servlet container log file.
	*/
	public final void log (Exception exception, String message)
		{ iws.logger.log (exception, message); }
	
	/**
	* Writes the given message and a stack trace for the given Throwable exception to the servlet log file.
	*/
	public final void log (String message, Throwable exception)
		{ iws.logger.log (exception, message); }
	
	/**
	* Writes the given message to the servlet log file.
	*/
	public final void log (String message)
		{ iws.logger.log (message); }
	
	// Called by ServletContextManager.unloadAll()
	protected final void unload ()
	{
		// Destroy the servlet context by telling the session store to unload this context
		try
		{
			// Errors are logged rather than thrown so that unloadAll() goes on to the next
			// context.
			if (iws.sessionStore != null)
				iws.sessionStore.unload (this);
		}
		catch (Exception e)
		{
			iws.logger.log (iws.localStrings.getLocalString ("err.error_while_unloading_context", this.name, e.getMessage ()));
		}
	}
	
	// NOT part of the ServletContext interface
	public final Enumeration getSessions ()
		{ return this.sessions.elements (); }
	
	/**
	* Returns the name of this servlet context
	*/
	public final String getName ()
		{ return this.name; }
	
	/**
	* Returns the URI of this servlet context
	*/
	public final String getURI ()
		{ return this.uri; }
}
