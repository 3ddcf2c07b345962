package org.ow2.odis.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.odis.exception.OdisAttributeException;
import org.ow2.odis.exception.OdisException;

/**
 * helper class.
 */
public abstract class SqlConnectionHelper {
    /**
     * The logger.
     */
    static final Logger LOGGER = Monolog.initialize().getLogger(SqlConnectionHelper.class.getName());
    /**
     * List of opened PreparedStatement used.
     */
    protected static Map listPreparedStatement = Collections.synchronizedMap(new HashMap());

    /**
     * execute select.
     * @param query : the pre-compiled SQL statement to be executed.
     * @return a ResultSet object that contains the data produced by the given query; null if no connection could be obtained.
     * @throws OdisAttributeException class OdisAttributeException.
     * @throws SQLException : class SQLException.
     */
    public static ResultSet executeQuery(final String query)
    throws OdisAttributeException, SQLException {
        // A null parameter array makes loadParameter bind nothing, so the query runs exactly as
        // written.
        return executeQuery(query, null);
    }

    /**
     * Execute SQL query.
     * @param query : the SQL query to be executed.
     * @param parameters : the list of parameters.
     * @return a ResultSet object.
     * @throws OdisAttributeException if query string is null;
     * @throws SQLException if a database access error occurs or this method is called on a closed PreparedStatement.
     */
    public static ResultSet executeQuery(final String query, final StatementParameterBean[] parameters)
    throws OdisAttributeException, SQLException {
        // Stays null when getConnection fails with an OdisException that is only logged below, so
        // callers must accept a null ResultSet.
        ResultSet result = null;

        Connection conn = null;

        try {
            conn = SqlConnectionHandler.getConnection();
            result = executeQuery(conn, query, parameters);
        } catch (OdisAttributeException e1) {
            // Attribute errors are passed on unchanged. Other OdisException failures from getting
            // the connection are only logged.
            throw e1;
        } catch (OdisException e) {
            if (LOGGER.isLoggable(BasicLevel.ERROR)) {
                LOGGER.log(BasicLevel.ERROR, e.getMessage());
            }
        } catch (SQLException e2) {
            throw e2;
        } finally {
            try {
                // Runs on every path, even when getConnection failed and conn is still null.
                // Anything thrown while freeing is discarded so it cannot replace the query's own
                // outcome.
                SqlConnectionHandler.freeConnection(conn);
            } catch (Exception excep) { }
        }
        // Returned after the connection has been handed back to SqlConnectionHandler.
        return result;
    }

    /**
     * Execute the PreparedStatement.
     * @param query : the pre-compiled SQL statement to be executed.
     * @throws SQLException : class SQLException.
     * @throws SQLException if a database access error occurs or this method is called on a closed PreparedStatement.
     * @throws OdisAttributeException class OdisAttributeException.
     */
    public static void execute(final String query)
    throws OdisAttributeException, SQLException {
        // Runs the statement with no bound parameters.
        execute(query, null);
    }

    /**
     * Execute action.
     * @param query : the pre-compiled SQL statement to be executed.
     * @param parameters : the list of parameters.
     * @throws SQLException : class SQLException.
     * @throws SQLException if a database access error occurs or this method is called on a closed PreparedStatement.
     * @throws OdisAttributeException class OdisAttributeException.
     */
    public static void execute(final String query, final StatementParameterBean[] parameters)
    throws OdisAttributeException, SQLException {
        Connection conn = null;

        try {
            conn = SqlConnectionHandler.getConnection();
            // If getConnection fails with a non-attribute OdisException, the statement does not
            // run and the caller gets no exception, only an ERROR log entry.
            execute(conn, query, parameters);
        } catch (OdisAttributeException e1) {
            throw e1;
        } catch (OdisException e) {
            if (LOGGER.isLoggable(BasicLevel.ERROR)) {
                LOGGER.log(BasicLevel.ERROR, e.getMessage());
            }
        } catch (SQLException e2) {
            throw e2;
        } finally {
            try {
                // Runs on every path; exceptions from freeing are discarded.
                SqlConnectionHandler.freeConnection(conn);
            } catch (Exception excep) { }
        }
    }

    /**
     * Execute query with connection as parameter.
     * @param conn : the connection used to execute the query.
     * @param query : the pre-compiled SQL statement to be executed.
     * @throws OdisAttributeException if query string is null;
     * @throws SQLException : class SQLException if a database access error occurs or this method is called on a closed PreparedStatement.
     */
    protected static void execute(final Connection conn, final String query)
    throws OdisAttributeException, SQLException {
        // Uses the caller's connection. Getting and freeing that connection is the caller's job.
        execute(conn, query, null);
    }

    /**
     * Execute query with connection and list of parameter as parameter.
     * @param conn : the connection used to execute the query.
     * @param query : the pre-compiled SQL statement to be executed.
     * @param parameters : the list of parameters.
     * @throws OdisAttributeException if query string is null;
     * @throws SQLException : class SQLException if a database access error occurs or this method is called on a closed PreparedStatement.
     */
    protected static void execute(final Connection conn, final String query, final StatementParameterBean[] parameters)
    throws OdisAttributeException, SQLException {
        PreparedStatement pstmt =  conn.prepareStatement(query);

        if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
            LOGGER.log(BasicLevel.DEBUG, query);
        }
        try {
            // Parameters must be bound before execution. Their order must match the '?'
            // placeholders in the query.
            loadParameter(parameters, pstmt);
            // The boolean telling whether a result set was produced is ignored.
            pstmt.execute();
        } finally {
            pstmt.close();
        }
    }

    /**
     * Execute SQL select with a given query.
     * @param conn The Sql connection to use.
     * @param query the SQL query.
     * @param parameters : the list of parameters.
     * @return ResultSet the result of the sql query.
     * @throws SQLException : class SQLException.
     * @throws OdisAttributeException class OdisAttributeException .
     */
    protected static ResultSet executeQuery(final Connection conn, final String query, final StatementParameterBean[]  parameters)
    throws OdisAttributeException, SQLException {
        // This statement is not closed here: under JDBC, closing it would also close the ResultSet
        // returned to the caller.
        PreparedStatement pstmt =  conn.prepareStatement(query);

        if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
            LOGGER.log(BasicLevel.DEBUG, query);
        }

        loadParameter(parameters, pstmt);
        ResultSet result = pstmt.executeQuery();
        // Recorded with its creation time only after executeQuery succeeded, so
        // closeAllOpenedPreparedStatement can close it once it is old enough.
        listPreparedStatement.put(pstmt, new Date());
        return result;
    }

    /**
     * Load parameters into a PreparedStatement.
     * Each parameter is set in the statement at its 1-based position.
     * @param parameters the list of parameters of type <code>StatementParameterBean</code>;
     * @param pstmt The PreparedStatement <code>PreparedStatement</code> to fill with parameter.
     * @throws OdisAttributeException if query string is null.
     * @throws SQLException : if a database access error occurs or this method is called on a closed PreparedStatement.
     */
    private static void loadParameter(final StatementParameterBean[] parameters, final PreparedStatement pstmt)
    throws OdisAttributeException, SQLException {
        // A null array binds nothing. Every element of a non-null array must itself be non-null.
        if (parameters != null) {
            for (int i = 0; i < parameters.length; i++) {
                StatementParameterBean parameter = parameters[i];
                // JDBC parameter indexes start at 1, so parameters[0] binds the first '?'.
                parameter.setInStatement(pstmt, i + 1);
            }
        }
    }

    /**
     * close opened prepared statements older than the given age.
     * @param statementAge the age of statement, in milliseconds.
     */
    @SuppressWarnings("unchecked")
    public static void closeAllOpenedPreparedStatement(long statementAge) {
        // Taken once so every statement is aged against the same instant.
        long currentTimestamp = new Date().getTime();

        synchronized (listPreparedStatement) {
            // Keys are copied to an array first, so entries can be removed from the map inside the
            // loop without a ConcurrentModificationException.
            Object pstmList[] = listPreparedStatement.keySet().toArray();
            for (int i = 0; i < pstmList.length; i++) {
                PreparedStatement psmt = (PreparedStatement) pstmList[i];
                Date date = (Date) listPreparedStatement.get(psmt);

                // Strictly greater: with statementAge 600000, a statement registered exactly
                // 600000 ms ago is kept and one registered 600001 ms ago is closed.
                if ((currentTimestamp - date.getTime()) > statementAge) {
                        try {
                            psmt.close();
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                        // Removed even when close threw, so the statement is not tried again on
                        // later sweeps.
                        listPreparedStatement.remove(psmt);
                }
            }
        }
    }

}
