package stec.sql;

import stec.iws.iws;
import stec.util.LocalStrings;

/**
 * Holds the connection pools by name. As a thread it evicts idle connections from every pool
 * each interval until the server shuts down.
 */
public final class ConnectionPoolManager implements java.lang.Runnable
{
	private final static java.lang.String copyright = "Copyright (c) 1998-2002 " + "Example Software. All rights reserved.";

	protected static LocalStrings localStrings = new LocalStrings("stec.iws.LocalStrings");

	/**
	 * The pools, keyed by name.
	 */
	protected static java.util.Hashtable pools = new java.util.Hashtable();

	/**
	 * Milliseconds between eviction passes.
	 */
	protected long interval;

	public ConnectionPoolManager(long interval)
	{
		this.interval = interval;
	}

	/**
	 * Opens minSize connections and files the pool under name.
	 */
	public final static void createConnectionPool(java.lang.String name,
		java.lang.String driverClassName, java.lang.String url,
		java.util.Properties properties, int minSize, int maxSize,
			long idleTimeout) throws java.sql.SQLException
	{
		pools.put(name, new ConnectionPool(driverClassName, url, properties,
			minSize, maxSize, idleTimeout));
	}

	/**
	 * Closes every pool and forgets them all.
	 */
	public final static void destroyAllConnectionPools()
	{
		java.util.Enumeration e = pools.elements();

		while(e.hasMoreElements()) ((ConnectionPool)e.nextElement()).closeAll();

		pools.clear();
	}

	/**
	 * @return the pool of that name, or null if there is none.
	 */
	public final static ConnectionPool getConnectionPool(java.lang.String poolName)
	{
		return (ConnectionPool)pools.get(poolName);
	}

	/**
	 * Lends a connection; close() hands it back.
	 * @return null when there is no such pool or it is full or closed.
	 */
	public final static Connection getConnection(java.lang.String poolName)
		throws java.sql.SQLException
	{
		ConnectionPool pool = getConnectionPool(poolName);

		return (pool == null ? null : pool.acquire());
	}

	public final void run()
	{
		while(!iws.shutdown())
		{
			try
			{
				java.lang.Thread.sleep(interval);
			} catch(java.lang.InterruptedException ie) {}

			if(iws.shutdown()) break;

			java.util.Enumeration e = pools.elements();

			while(e.hasMoreElements()) ((ConnectionPool)e.nextElement()).evictIdle();
		}
	}
}
