/*
 * Holds a servlet's name, its created object and its parameters, which ServletManager stores by
 * name after init succeeds.
 */
package stec.iws;

import java.util.Hashtable;

import javax.servlet.Servlet;

public final
class ServletInstance
{
	private static final String	COPYRIGHT	= "Copyright (c) 1998-2002 Example Software. All rights reserved.";
	
	protected String	servletName;
	protected Servlet	servlet;
	/**
	 * Parameters parsed from the servlet's class entry, merged with any passed to the load call.
	 */
	protected Hashtable	parameters;
	
	public
	ServletInstance (String name, Servlet servlet, Hashtable parameters)
	{
		this.servletName = name;
		this.servlet = servlet;
		this.parameters = parameters;
	}
}
