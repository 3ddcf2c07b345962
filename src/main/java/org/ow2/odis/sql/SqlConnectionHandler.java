package org.ow2.odis.sql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Vector;

import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.odis.exception.OdisException;

/**
 * The pool is static, so all instances share one pool, and each call to init replaces it.
 */
public class SqlConnectionHandler {

	/**
	 * pool and state are parallel: state at index i holds "FREE" or "USED" for the connection at
	 * index i in pool.
	 */
	protected static Vector pool;

	protected static Vector state;

	protected static SqlConnectionAttribute attribute;

	final static Logger LOGGER = Monolog.initialize().getLogger(SqlConnectionHandler.class.getName());

	/**
	 * Constructor for the SqlConnectionHandler object
	 */
	public SqlConnectionHandler() {
	}

	/**
	 * Gets a free connection of the pool, adding a new one if none is free
	 * 
	 * @return The connection value
	 * @exception OdisException
	 *                if the pool is not initialized
	 * @exception SQLException
	 *                if no connection is free and a new one cannot be opened
	 */
	public synchronized static Connection getConnection() throws OdisException, SQLException
	{
		Connection result = null;
		if ((state != null) && (pool != null)) {
			int i = 0;
			boolean free = false;
			while ((i < state.size()) && (!free))
			{
				if (state.get(i).equals("FREE"))
				{
					free = true;
					state.set(i, "USED");
					result = (Connection) pool.get(i);
					try {
						// A closed connection is rebuilt and stored at the same index, so the two
						// vectors stay aligned.
						if (result.isClosed()) {
							if (LOGGER.isLoggable(BasicLevel.WARN)) {
								LOGGER.log(BasicLevel.WARN, "The sql connection is closed: build a new one");
							}
							result = getSqlConnection();
							pool.set(i, result);
						}
					} catch (Exception e) {
						if (LOGGER.isLoggable(BasicLevel.ERROR)) {
							LOGGER.log(BasicLevel.ERROR, e.getClass() + " " + e.getMessage());
						}
					}
				}
				i++;
			}
			// No free slot: a new connection is appended as USED, so the pool grows past its
			// initial size. If that fails, the error is logged and thrown as an SQLException.
			if (result == null) {
				if (LOGGER.isLoggable(BasicLevel.WARN)) {
					LOGGER.log(BasicLevel.WARN, "none of the sql connection are free: add a new one in the pool");
				}
				try {
					result = addConnection("USED");
				} catch (ClassNotFoundException e) {
					if (LOGGER.isLoggable(BasicLevel.ERROR)) {
						LOGGER.log(BasicLevel.ERROR, "ClassNotFoundExecption: " + e.getMessage());
					}
					throw new SQLException(e.getMessage(), e);
				} catch (SQLException e) {
					if (LOGGER.isLoggable(BasicLevel.ERROR)) {
						LOGGER.log(BasicLevel.ERROR, "SQLException: " + e.getMessage());
					}
					throw e;
				}
			}
		} else
		{
			// Thrown when init has not been called yet.
			throw new OdisException("The connections pool is not properly initialized");
		}
		return result;
	}

	/**
	 * get a new sql connection
	 * 
	 * @return a new sql connection
	 * @exception SQLException
	 *                @exception ClassNotFoundException
	 */
	protected static Connection getSqlConnection() throws SQLException, ClassNotFoundException {
		// On charge le driver JDBC, par réflexion
		Class.forName(attribute.getDriver());
		// On obtient une connection à la bdd
		return DriverManager.getConnection(attribute.getUrl(), attribute.getLogin(), attribute.getPassword());
	}

	/**
	 * add a sql connection
	 * 
	 * @return a sql connection
	 * @exception SQLException
	 *                @exception ClassNotFoundException
	 */
	private static Connection addConnection(String state) throws SQLException, ClassNotFoundException {
		// Appends to both vectors together so their indexes stay aligned.
		Connection connection = getSqlConnection();
		pool.add(connection);
		SqlConnectionHandler.state.add(state);
		return connection;
	}

	/**
	 * Marks a connection of the pool as free
	 * 
	 * @param connection
	 *            the connection to release
	 * @exception Exception
	 *                if the connection is not in the pool
	 */
	public static void freeConnection(Connection connection) throws Exception {
		// An unknown connection gives -1, and state.set then throws.
		int index = pool.indexOf(connection);
		if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
			LOGGER.log(BasicLevel.DEBUG, "Libération de la connection " + index);
		}
		state.set(index, "FREE");
	}

	/**
	 * Builds the connections pool
	 * 
	 * @param attribute
	 *            the configuration of the sql connection
	 */
	public static void init(SqlConnectionAttribute attribute) {
		SqlConnectionHandler.attribute = attribute;
		// Replaces any previous pool and state.
		pool = new Vector();
		state = new Vector();
		int i = 0;
		try
		{
			// A failed connection stops the filling, leaving a smaller pool that getConnection
			// grows on demand.
			while (i < Integer.parseInt(attribute.getPoolSize())) {
				addConnection("FREE");
				i++;
			}
			if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
				LOGGER.log(BasicLevel.DEBUG, "Pool de connections SQL créé (nombre de connexions : " + attribute.getPoolSize() + ")");
			}
		} catch (ClassNotFoundException e) {
			if (LOGGER.isLoggable(BasicLevel.ERROR)) {
				LOGGER.log(BasicLevel.ERROR, "ClassNotFoundExecption: " + e.getMessage());
			}
		} catch (SQLException e)
		{
			if (LOGGER.isLoggable(BasicLevel.ERROR)) {
				LOGGER.log(BasicLevel.ERROR, "SQLException: " + e.getMessage());
			}
		}
	}

	/**
	 * Closes all the connections of the pool
	 */
	public static void close()
	{
		int i = 0;
		// Connections are closed but stay in both vectors. getConnection then sees them as closed
		// and rebuilds them.
		while (i < pool.size())
		{
			Connection conn = (Connection) pool.get(i);
			try {
				conn.close();
			} catch (SQLException e)
			{
				if (LOGGER.isLoggable(BasicLevel.ERROR)) {
					LOGGER.log(BasicLevel.ERROR, "SQLException: " + e.getMessage());
				}
			}
			i++;
		}
	}
}
