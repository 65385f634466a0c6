/*
 * Wraps a driver connection handed out by ConnectionPool and forwards every JDBC call to it,
 * except close, which gives the wrapper back to the pool through release instead of ending the
 * physical connection. The pool reads and writes delegate and expiryTime directly: expiryTime is
 * set here at creation and reset by release on each return when the pool's idle timeout is
 * positive, and evictIdle compares it with the clock. closeDelegate is what really closes the
 * driver connection, and close reaches it only when release decides to shrink the pool or the pool
 * has already been shut down.
 */
package stec.sql;

public final class Connection implements java.sql.Connection
{
	private final static java.lang.String copyright = "Copyright (c) 1998-2002 " + "Example Software. All rights reserved.";

	/**
	 * The driver connection all calls go to; it becomes null once closeDelegate has run, which
	 * release and finalize test to tell a physically closed wrapper apart.
	 */
	protected java.sql.Connection delegate;
	/**
	 * The pool that created this wrapper and that close returns it to.
	 */
	private ConnectionPool pool;
	/**
	 * Milliseconds since the epoch after which evictIdle closes this wrapper while it sits idle;
	 * it stays 0 when idleTimeout is not positive, and evictIdle then returns without looking at
	 * it.
	 */
	protected long expiryTime;

	/**
	 * These hold the same values as the constants in java.sql.Connection and hide the inherited
	 * fields, so code that names them through this class gets the same numbers the driver expects.
	 */
	public final static int TRANSACTION_NONE = 0;
	public final static int TRANSACTION_READ_COMMITTED = 2;
	public final static int TRANSACTION_READ_UNCOMMITTED = 1;
	public final static int TRANSACTION_REPEATABLE_READ = 4;
	public final static int TRANSACTION_SERIALIZABLE = 8;

	/**
	 * Only code in this package can create a wrapper, since the class is final. Example: with
	 * pool.idleTimeout 60000 and creation at time 1000, expiryTime is 61000.
	 */
	protected Connection(ConnectionPool pool, java.sql.Connection delegate)
	{
		this.pool = pool;
		this.delegate = delegate;

		if(this.pool.idleTimeout > 0)
			this.expiryTime = java.lang.System.currentTimeMillis() +
					this.pool.idleTimeout;
	}

	public final void clearWarnings()
		throws java.sql.SQLException
	{
		delegate.clearWarnings();
	}

	/**
	 * Does not close the physical connection: release either pushes the wrapper back as idle or
	 * closes its delegate when the idle stack already holds minSize wrappers or the pool has been
	 * shut down. A second close on the same wrapper makes release throw SQLException.
	 */
	public final void close()
		throws java.sql.SQLException
	{
		pool.release(this);
	}

	public final void commit()
		throws java.sql.SQLException
	{
		delegate.commit();
	}

	public final java.sql.Statement createStatement()
		throws java.sql.SQLException
	{
		return delegate.createStatement();
	}

	public final java.sql.Statement createStatement(int resultSetType,
		int resultSetConcurrency) throws java.sql.SQLException
	{
		return delegate.createStatement(resultSetType,
			resultSetConcurrency);
	}

	public final boolean getAutoCommit()
		throws java.sql.SQLException
	{
		return delegate.getAutoCommit();
	}

	public final java.lang.String getCatalog()
		throws java.sql.SQLException
	{
		return delegate.getCatalog();
	}

	public final java.sql.DatabaseMetaData getMetaData()
		throws java.sql.SQLException
	{
		return delegate.getMetaData();
	}

	public final int getTransactionIsolation()
		throws java.sql.SQLException
	{
		return delegate.getTransactionIsolation();
	}

	public final java.sql.SQLWarning getWarnings()
		throws java.sql.SQLException
	{
		return delegate.getWarnings();
	}

	public final boolean isClosed()
		throws java.sql.SQLException
	{
		return delegate.isClosed();
	}

	public final boolean isReadOnly()
		throws java.sql.SQLException
	{
		return delegate.isReadOnly();
	}

	public final java.lang.String nativeSQL(java.lang.String sql)
		throws java.sql.SQLException
	{
		return delegate.nativeSQL(sql);
	}

	public final java.sql.CallableStatement prepareCall(java.lang.String sql)
		throws java.sql.SQLException
	{
		return delegate.prepareCall(sql);
	}

	public final java.sql.CallableStatement
	prepareCall(java.lang.String sql, int resultSetType,
		int resultSetConcurrency) throws java.sql.SQLException
	{
		return delegate.prepareCall(sql, resultSetType, resultSetConcurrency);
	}

	public final java.sql.PreparedStatement
	prepareStatement(java.lang.String sql)
		throws java.sql.SQLException
	{
		return delegate.prepareStatement(sql);
	}

	public final java.sql.PreparedStatement
	prepareStatement(java.lang.String sql, int resultSetType,
		int resultSetConcurrency) throws java.sql.SQLException
	{
		return delegate.prepareStatement(sql, resultSetType,
			resultSetConcurrency);
	}

	public final void rollback()
		throws java.sql.SQLException
	{
		delegate.rollback();
	}

	/**
	 * The setting stays on the physical connection across returns; release rolls back pending work
	 * when autocommit is off but does not switch it back on, so the next caller of acquire
	 * receives the wrapper as it was left.
	 */
	public final void setAutoCommit(boolean autoCommit)
		throws java.sql.SQLException
	{
		delegate.setAutoCommit(autoCommit);
	}


	public final void setCatalog(java.lang.String catalog)
		throws java.sql.SQLException
	{
		delegate.setCatalog(catalog);
	}

	/**
	 * Like autocommit, read-only mode, catalog and isolation level are not reset by release and
	 * carry over to the next caller of acquire.
	 */
	public final void setReadOnly(boolean readOnly)
		throws java.sql.SQLException
	{
		delegate.setReadOnly(readOnly);
	}

	public final void setTransactionIsolation(int transactionIsolation)
		throws java.sql.SQLException
	{
		delegate.setTransactionIsolation(transactionIsolation);
	}

	/**
	 * A wrapper dropped without close still goes through release here; one whose delegate was
	 * already closed is skipped, since release would reject it.
	 */
	public final void finalize()
		throws java.sql.SQLException
	{
		if(delegate != null) close();
	}

	/**
	 * Closes the physical connection. The pool uses it for shrinking, eviction and shutdown.
	 * delegate is left null, so finalize and a second close do not hand the wrapper back.
	 */
	protected final void closeDelegate()
		throws java.sql.SQLException
	{
		delegate.close();
		delegate = null;
	}

	public final java.util.Map getTypeMap()
		throws java.sql.SQLException
	{
		return delegate.getTypeMap();
	}

	public final void setTypeMap(java.util.Map map)
		throws java.sql.SQLException
	{
		delegate.setTypeMap(map);
	}

	// JDBC 3.0, 4.0 and 4.1 methods, passed to the delegate like the ones above.

	public final void setHoldability(int holdability)
		throws java.sql.SQLException
	{
		delegate.setHoldability(holdability);
	}

	public final int getHoldability()
		throws java.sql.SQLException
	{
		return delegate.getHoldability();
	}

	public final java.sql.Savepoint setSavepoint()
		throws java.sql.SQLException
	{
		return delegate.setSavepoint();
	}

	public final java.sql.Savepoint setSavepoint(java.lang.String name)
		throws java.sql.SQLException
	{
		return delegate.setSavepoint(name);
	}

	public final void rollback(java.sql.Savepoint savepoint)
		throws java.sql.SQLException
	{
		delegate.rollback(savepoint);
	}

	public final void releaseSavepoint(java.sql.Savepoint savepoint)
		throws java.sql.SQLException
	{
		delegate.releaseSavepoint(savepoint);
	}

	public final java.sql.Statement createStatement(int resultSetType,
		int resultSetConcurrency, int resultSetHoldability) throws java.sql.SQLException
	{
		return delegate.createStatement(resultSetType, resultSetConcurrency,
			resultSetHoldability);
	}

	public final java.sql.PreparedStatement
	prepareStatement(java.lang.String sql, int resultSetType,
		int resultSetConcurrency, int resultSetHoldability)
		throws java.sql.SQLException
	{
		return delegate.prepareStatement(sql, resultSetType,
			resultSetConcurrency, resultSetHoldability);
	}

	public final java.sql.CallableStatement
	prepareCall(java.lang.String sql, int resultSetType,
		int resultSetConcurrency, int resultSetHoldability)
		throws java.sql.SQLException
	{
		return delegate.prepareCall(sql, resultSetType, resultSetConcurrency,
			resultSetHoldability);
	}

	public final java.sql.PreparedStatement
	prepareStatement(java.lang.String sql, int autoGeneratedKeys)
		throws java.sql.SQLException
	{
		return delegate.prepareStatement(sql, autoGeneratedKeys);
	}

	public final java.sql.PreparedStatement
	prepareStatement(java.lang.String sql, int[] columnIndexes)
		throws java.sql.SQLException
	{
		return delegate.prepareStatement(sql, columnIndexes);
	}

	public final java.sql.PreparedStatement
	prepareStatement(java.lang.String sql, java.lang.String[] columnNames)
		throws java.sql.SQLException
	{
		return delegate.prepareStatement(sql, columnNames);
	}

	public final java.sql.Clob createClob()
		throws java.sql.SQLException
	{
		return delegate.createClob();
	}

	public final java.sql.Blob createBlob()
		throws java.sql.SQLException
	{
		return delegate.createBlob();
	}

	public final java.sql.NClob createNClob()
		throws java.sql.SQLException
	{
		return delegate.createNClob();
	}

	public final java.sql.SQLXML createSQLXML()
		throws java.sql.SQLException
	{
		return delegate.createSQLXML();
	}

	public final boolean isValid(int timeout)
		throws java.sql.SQLException
	{
		return delegate.isValid(timeout);
	}

	public final void setClientInfo(java.lang.String name, java.lang.String value)
		throws java.sql.SQLClientInfoException
	{
		delegate.setClientInfo(name, value);
	}

	public final void setClientInfo(java.util.Properties properties)
		throws java.sql.SQLClientInfoException
	{
		delegate.setClientInfo(properties);
	}

	public final java.lang.String getClientInfo(java.lang.String name)
		throws java.sql.SQLException
	{
		return delegate.getClientInfo(name);
	}

	public final java.util.Properties getClientInfo()
		throws java.sql.SQLException
	{
		return delegate.getClientInfo();
	}

	public final java.sql.Array createArrayOf(java.lang.String typeName,
		java.lang.Object[] elements) throws java.sql.SQLException
	{
		return delegate.createArrayOf(typeName, elements);
	}

	public final java.sql.Struct createStruct(java.lang.String typeName,
		java.lang.Object[] attributes) throws java.sql.SQLException
	{
		return delegate.createStruct(typeName, attributes);
	}

	public final void setSchema(java.lang.String schema)
		throws java.sql.SQLException
	{
		delegate.setSchema(schema);
	}

	public final java.lang.String getSchema()
		throws java.sql.SQLException
	{
		return delegate.getSchema();
	}

	/**
	 * Acts on the physical connection only; the pool's counts and this wrapper's delegate field
	 * are left as they were.
	 */
	public final void abort(java.util.concurrent.Executor executor)
		throws java.sql.SQLException
	{
		delegate.abort(executor);
	}

	public final void setNetworkTimeout(java.util.concurrent.Executor executor,
		int milliseconds) throws java.sql.SQLException
	{
		delegate.setNetworkTimeout(executor, milliseconds);
	}

	public final int getNetworkTimeout()
		throws java.sql.SQLException
	{
		return delegate.getNetworkTimeout();
	}

	/**
	 * The answer comes from the driver, which does not know this wrapper, so an object unwrapped
	 * here is the driver's own and its methods do not pass through the pool.
	 */
	public final <T> T unwrap(java.lang.Class<T> iface)
		throws java.sql.SQLException
	{
		return delegate.unwrap(iface);
	}

	public final boolean isWrapperFor(java.lang.Class<?> iface)
		throws java.sql.SQLException
	{
		return delegate.isWrapperFor(iface);
	}
}
