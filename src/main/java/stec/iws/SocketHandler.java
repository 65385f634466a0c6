package stec.iws;

/**
 * Base for pluggable socket factories. init keeps the service parameters so getParamters can hand
 * them back.
 */
public abstract class SocketHandler
{
	private final static java.lang.String copyright = "Copyright (c) 1998-2002 " + "Example Software. All rights reserved.";

	java.util.Hashtable parameters;

	/**
	 * Returns the table given to init, or null if init has not run.
	 */
	public java.util.Hashtable getParamters()
	{
		return parameters;
	}

	/**
	 The <code>init</code> method is called in order to initialize the
	 socket handler service with the parameters it was defined with.
	@param		params		parameters defined for the service

	@exception	Exception	on any error
	*/

	public void init(java.util.Hashtable params) throws Exception
	{
		this.parameters = params;
	}

	/**
	 <code>destroy</code> is called when the socket handler object is
	 cleaning up.
	*/

	public void destroy()
	{
	}

	/**
	 Returns the <code>java.net.ServerSocket</code> to listen on.
	 @param		port			is the server socket port.
	 @param		backlog			is the listen queue size.
	 @param		interfaceName	is the name or address of the ip interface.
	@return		a <code>java.net.ServerSocket</code> object.

	@exception	Exception	on any error
	*/

	public abstract java.net.ServerSocket
		getServerSocket(int port, int backlog, java.lang.String interfaceName)
			throws java.lang.Exception;

	/**
	 * Client-side counterpart of getServerSocket: returns a socket for the given host and port.
	 */
	public abstract java.net.Socket
		getSocket(java.lang.String host, int port)
			throws java.lang.Exception;

}
