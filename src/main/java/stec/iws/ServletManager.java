package stec.iws;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.Servlet;
import javax.servlet.UnavailableException;

/**
* The servlet manager loads and unloads servlets. A servlet is looked up by name in the server's servlet list; its class name
* may be followed by a ? and parameters separated with an &amp; symbol.
*/
public final
class ServletManager
{
	private static final String	COPYRIGHT	= "Copyright (c) 1998-2002 Example Software. All rights reserved.";
	
	/**
	 * An entry is added when init() throws UnavailableException. It is removed on the first load
	 * after getSecondsRemaining() returns 0.
	 */
	protected static Hashtable		delays		= new Hashtable ();	// delay objects indexed by servlet name
	protected static Hashtable		instances	= new Hashtable ();	// ServletInstance objects indexed by servlet name

	// This method is the same as the loadServlet() public method below, except that it allows parameters to be passed in, which
	// are merged with the ones already defined for the servlet.
	protected static final ServletImpl
	loadServletWithParams (ServletContextImpl context, String servletName, Hashtable parameters)
		throws Exception
	{
		// Everything, init() included, runs under the instances lock. Only one thread creates a
		// given servlet, and a slow init() holds up every other load. Parameters are merged only
		// when the instance is first created; later calls with other parameters get the existing
		// instance unchanged.
		Delay delay;
		int delaySecs;
	
		// Get exclusive access to servlet instances
		synchronized (ServletManager.instances)
		{
			// Is the servlet delayed ?
			delay = (Delay)ServletManager.delays.get (servletName);
			if (delay != null)
			{
				// Is it still delayed ?
				delaySecs = delay.getSecondsRemaining ();
				// -1 is reported as permanent unavailability, and any other non-zero value as the
				// seconds still to wait.
				if (delaySecs != 0)
				{
					if (delaySecs == -1)
						throw
							new UnavailableException
								(iws.localStrings.getLocalString ("err.is_permanently_unavailable",
									iws.localStrings.getLocalString ("Servlet"), servletName));
	
					throw
						new UnavailableException
							(iws.localStrings.getLocalString ("err.is_unavailable",
								iws.localStrings.getLocalString ("Servlet"), "" + delaySecs, servletName),
							delaySecs);
				}
	
				// The servlet was delayed, but is now OK, so remove the delay object (further hits will not need to initialize it)
				ServletManager.delays.remove (servletName);
			}
	
			// Look for an existing instance
			ServletInstance s = (ServletInstance)ServletManager.instances.get (servletName);
			// An existing instance gets a fresh wrapper for this context; init() is not called
			// again.
			if (s != null)
				return new ServletImpl (s, context);
	
			// The servlet instance doesn't exist
	
			// Lookup the servlet class
			Object o = iws.servlets.get (servletName);
			if (o == null)
				return null;
			String servletClassName = (String)o;
	
			// Parse the parameters (if any)
			Hashtable p;
			// "pkg.Foo?a=1&b=2" loads class "pkg.Foo" with parameters parsed from "a=1&b=2".
			int index = servletClassName.indexOf ('?');
			if (index == -1)
				p = new Hashtable ();
			else
			{
				// Parse the parameters (into their own hashtable)
				p = Utils.parseParameters (servletClassName.substring (index + 1));
	
				// Change the servlet class from "class?params" to just "class"
				servletClassName = servletClassName.substring (0, index);
			}
	
			// Merge the parameters
			if (parameters != null)
				p = Utils.mergeParameters (p, parameters);
	
			// Get and instantiate the servlet class -- get the servlet and its info
			Object servletObject = Class.forName (servletClassName).newInstance ();
			// The class needs a public no-argument constructor and must implement Servlet, or the
			// cast here throws ClassCastException.
			s = new ServletInstance (servletName, (Servlet)servletObject, p);
			
			// Create the servlet wrapper with its config object
			ServletImpl servlet = new ServletImpl (s, context);
			
			// Initialize the servlet
			try
			{
				// If init() throws anything other than UnavailableException, nothing is recorded,
				// so the next load tries again from scratch.
				servlet.servlet.init (servlet.config);
			}
			catch (UnavailableException e)
			{
				// Log the delay
				delay = new Delay (e.getUnavailableSeconds ());
				// Later loads are refused until the Delay built from the exception's seconds
				// reports 0.
				ServletManager.delays.put (servletName, delay);
	
				// Throw it upstairs
				throw e;
			}
	
			// Save the servlet to the loaded list
			ServletManager.instances.put (servletName, s);
	
			// Return the servlet impl
			return servlet;
		}
	}

	/**
	* Get a servlet instance for a servlet name. All the parameters that are defined
	* for the servlet will be assigned to the servlet when its init() method is called.
	*/
	public static final ServletImpl
	loadServlet (ServletContextImpl context, String servletName)
		throws Exception
	{
		return loadServletWithParams (context, servletName, null);
	}

	// Destroys a loaded servlet and removes it from the loaded list.
	public static final void
	unloadServlet (ServletContextImpl context, String servletName)
	{
		// Remove it from the loaded list
		ServletInstance s = (ServletInstance)ServletManager.instances.remove (servletName);
		// The instance leaves the table before destroy() is called, so a load running afterwards
		// creates a fresh one. This method does not take the instances lock.
		if (s == null)
			return;

		// Construct the servlet
		ServletImpl servlet = new ServletImpl (s, context);

		// Destroy it
		servlet.servlet.destroy ();
	}

	/**
	* Determines if a servlet is already loaded.
	*/
	public static final boolean
	isServletLoaded (String servletName)
	{
		return ServletManager.instances.containsKey (servletName);
	}

	// All loaded servlets are destroyed.
	protected static final void
	destroyServlets (ServletContextImpl context)
	{
		if (ServletManager.instances == null)
			return;

		// Get exclusive access to servlet instances
		synchronized (ServletManager.instances)
		{
			// Destroy all the servlet instances
			Enumeration e = ServletManager.instances.elements ();
			while (e.hasMoreElements ())
			{
				try
				{
					// An exception from one destroy() is logged, and the loop goes on with the
					// next instance.
					ServletInstance s = (ServletInstance)e.nextElement ();
					ServletImpl servlet = new ServletImpl (s, context);
					servlet.servlet.destroy ();
				}
				catch (Exception e1)
				{
					iws.logger.log (e1);
				}
			}
		}
	}

	/**
	 * Returns the longest alias prefix whose value starts with "servlet:", walking up as
	 * getServletContext() does. Returns null once no '/' is left.
	 */
	protected static final String
	findServletPath (String alias)
	{
		String s;
		Object o;
		int ind;
		for (;;)
		{
			// Find the alias
			o = iws.aliases.get (alias);
			if (o != null)
			{
				// Cast it back and see if it's a servlet
				s = (String)o;
				if (s.startsWith ("servlet:"))
					return alias;
			}

			// Strip off the trailing / and try again
			if (alias.endsWith ("/"))
			{
				alias = alias.substring (0, alias.length () - 1);
				continue;
			}

			// Find the last /
			ind = alias.lastIndexOf ('/');
			if (ind == -1)
				return null;

			// Cut it off
			alias = alias.substring (0, ind + 1);
		}
	}

	/**
	 * Same walk as findServletPath() but returns the class part. Both must stay in step so that
	 * the path and the class come from the same alias.
	 */
	protected static final String
	findServletClass (String alias)
	{
		String s;
		Object o;
		int ind;
		for (;;)
		{
			// Find the alias
			o = iws.aliases.get (alias);
			if (o != null)
			{
				// Cast it back and see if it's a servlet
				s = (String)o;
				if (s.startsWith ("servlet:"))
					return s.substring ("servlet:".length ());
			}

			// Strip off the trailing / and try again
			if (alias.endsWith ("/"))
			{
				alias = alias.substring (0, alias.length () - 1);
				continue;
			}

			// Find the last /
			ind = alias.lastIndexOf ('/');
			if (ind == -1)
				return null;

			// Cut it off
			alias = alias.substring (0, ind + 1);
		}
	}

	/**
	 * Keys are the lower-cased extension with its dot, or "." when there is none: "/a/Index.JSP"
	 * gives ".jsp". The dot is searched over the whole path, so "/v1.2/x" gives ".2/x".
	 */
	private static final String
	getExtensionAlias (String name)
	{
		Object o;
		int ind;

		// Find the extension
		ind = name.lastIndexOf ('.');

		// See if there is an extension
		if (ind == -1)
			name = ".";
		else
			name = name.substring (ind).toLowerCase ();

		// Find the alias
		o = iws.aliases.get (name);
		if (o == null)
			return null;

		// Cast it back and return it
		return (String)o;
	}

	/**
	 * Cuts the path back until its extension maps to a "filter:" alias. For "/dir/a.jsp/extra"
	 * with ".jsp" a filter, it tries ".jsp/extra", ".jsp/", then ".jsp". It returns "/dir/a.jsp"
	 * and leaves "/extra" to the caller.
	 */
	protected static final String
	findFilterPath (String path)
	{
		String s;
		int ind;
		for (;;)
		{
			// Get the extension alias
			s = getExtensionAlias (path);

			// If no extension alias, or it's not a filter, remove the last dir spec
			if ((s == null) || (!s.startsWith ("filter:")))
			{
				// Strip off the trailing / and try again
				if (path.endsWith ("/"))
				{
					path = path.substring (0, path.length () - 1);
					continue;
				}

				// Find the last /
				ind = path.lastIndexOf ('/');
				if (ind == -1)
					return null;

				// Cut it off
				path = path.substring (0, ind + 1);

				// Try again
				continue;
			}

			return path;
		}
	}

	/**
	 * Must walk the path exactly as findFilterPath() does so that the class belongs to the
	 * returned path.
	 */
	protected static final String
	findFilterClass (String path)
	{
		String s;
		int ind;
		for (;;)
		{
			// Get the extension alias
			s = getExtensionAlias (path);

			// If no extension alias, or it's not a filter, remove the last dir spec
			if ((s == null) || (!s.startsWith ("filter:")))
			{
				// Strip off the trailing / and try again
				if (path.endsWith ("/"))
				{
					path = path.substring (0, path.length () - 1);
					continue;
				}

				// Find the last /
				ind = path.lastIndexOf ('/');
				if (ind == -1)
					return null;

				// Cut it off
				path = path.substring (0, ind + 1);

				// Try again
				continue;
			}

			// Get the servlet class name
			return s.substring ("filter:".length ());
		}
	}

	/**
	 * The extension is looked up as given; unlike getExtensionAlias(), it is not lower-cased here.
	 */
	protected static final String
	findMimeType (String extension)
	{
		Object o;
		String s;

		// Find the alias
		o = iws.aliases.get (extension);
		if (o == null)
			return null;

		// Cast it back and see if it's a mime type
		s = (String)o;
		if (s.startsWith ("mime:"))
			return s.substring ("mime:".length ());

		// Not a mime type
		return null;
	}
}
