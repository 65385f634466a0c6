package stec.iws;

import javax.servlet.Servlet;

/**
* This class provides access to a servlet. An instance of this class is returned by {@link ServletManager#loadServlet(ServletContextImpl,String)}.
*/
public final
class ServletImpl
{
	private static final String	COPYRIGHT	= "Copyright (c) 1998-2002 Example Software. All rights reserved.";
	
	protected Servlet	servlet;
	protected ServletConfigImpl	config;

	/**
	 * A new wrapper is built on every load. The Servlet object is shared, but the config is new
	 * and bound to the given context.
	 */
	public
	ServletImpl (ServletInstance instance, ServletContextImpl context)
	{
		this.servlet = instance.servlet;
		this.config = new ServletConfigImpl (instance.servletName, context, instance.parameters);
	}
}
