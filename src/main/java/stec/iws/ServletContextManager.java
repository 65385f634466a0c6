package stec.iws;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Contexts are keyed by name, so several aliases mapping to the same "context:" name share one
 * object. Its URI is the alias prefix that first created it.
 */
public final
class ServletContextManager
{
	private static final String	COPYRIGHT	= "Copyright (c) 1998-2002 Example Software. All rights reserved.";
	
	protected static Hashtable		contexts	= new Hashtable ();	// ServletContext objects indexed by context name
	
	/**
	 * Parameters are parsed only when the context is created. Later calls return the stored object
	 * and ignore both params and alias.
	 */
	private static final synchronized ServletContextImpl
	getOrCreateContext (String name, String alias, String params)
		throws Exception
	{
		// See if it exists
		Object o = contexts.get (name);
		if (o != null)
		{
			// Cast it back and return it
			return (ServletContextImpl)o;
		}
		
		// Doesn't exist -- create it
		
		// Parse the parameters
		Hashtable p = Utils.parseParameters (params);
		
		// Create the context object
		ServletContextImpl ctx = new ServletContextImpl (name, alias, p);
		
		// Save context
		contexts.put (name, ctx);
		
		// Return it
		return ctx;
	}
	
	/**
	* Get the servlet context for the given alias. Contexts are shared by name.
	*/
	public static final synchronized ServletContextImpl
	getServletContext (String alias)
		throws Exception
	{
		String s;
		Object o;
		
		// The alias is shortened one step at a time until a "context:" entry matches: "/a/b/c",
		// "/a/b/", "/a/b", "/a/", "/a", "/", and finally "", before falling back to "*".
		while (true)
		{
			// Find the alias
			o = iws.aliases.get (alias);
			if (o != null)
			{
				// Cast it back and see if it's a context
				s = (String)o;
				if (s.startsWith ("context:"))
				{
					String name = s.substring ("context:".length ());

					// Get the servlet context parameters
					o = iws.servlet_contexts.get (name);
					if (o == null)
					{
						throw
							new Exception
								(iws.localStrings.getLocalString ("err.was_not_found", iws.localStrings.getLocalString ("Servlet_Context"), name));
					}

					//	Get the context
					return getOrCreateContext (name, alias, (String)o);
				}
			}
			
			// Strip off the trailing / and try again
			if (alias.endsWith ("/"))
			{
				alias = alias.substring (0, alias.length () - 1);
				continue;
			}
			
			// Find the last /
			int ind = alias.lastIndexOf ('/');
			if (ind == -1)
				break;										// get the default
			
			// Cut it off
			alias = alias.substring (0, ind + 1);
		}
		
		// Find the default alias
		o = iws.aliases.get ("*");
		
		// See if a default default alias is defined
		if (o == null)
		{
			// Without a "*" alias the "Default" context is used, with an empty parameter string if
			// none is configured for it.
			String name = "Default";
			
			// Get the servlet context parameters
			o = iws.servlet_contexts.get (name);
			if (o == null)
				return getOrCreateContext (name, "/", "" );
			
			// Get the context
			return getOrCreateContext (name, "/", (String)o);
		}
		
		// Cast it back and see if it's a servlet context
		s = (String)o;
		if (s.startsWith ("context:"))
		{
			String name = s.substring ("context:".length ());
			
			// Get the servlet context parameters
			o = iws.servlet_contexts.get (name);
			if (o == null)
			{
				throw
					new Exception
						(iws.localStrings.getLocalString ("err.was_not_found", iws.localStrings.getLocalString ("Servlet_Context"), name));
			}
			
			//	Get the context
			return getOrCreateContext (name, "/", (String)o);
		}
		
		// The default alias is not a context
		return null;
	}

	protected static final synchronized void
	unloadAll()
	{
		// Each context is dropped from the table before its sessions are unloaded.
		Enumeration e = contexts.elements ();
		while ( e.hasMoreElements() )
		{
			ServletContextImpl ctx = (ServletContextImpl)e.nextElement ();
			contexts.remove (ctx.getName ());
			ctx.unload ();
		}
	}

	/**
	* Get all the defined servlet contexts
	*/
	public static final Enumeration
	getServletContexts ()
	{
		// Not synchronized; the enumeration runs over the live table.
		return contexts.elements ();
	}
}
