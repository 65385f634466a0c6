package stec.iws;

import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

/**
* A dummy session context.
*/
public final
class SessionContext
	implements HttpSessionContext
{
	/**
	 * Holds no state: getIds() always gives a fresh empty enumeration and getSession() always
	 * returns null, whatever id is passed.
	 */
	private static final String	COPYRIGHT	= "Copyright (c) 1998-2002 Example Software. All rights reserved.";
	
	/**
	* Gets the session ids associated with this context. Returns an empty enumeration.
	*/
	public final Enumeration
	getIds ()
		{ return new Vector (0).elements (); }
	
	/**
	* Returns null.
	*/
	public final HttpSession
	getSession (String id)
		{ return null; }
}
