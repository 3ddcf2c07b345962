/*
 * Runs the SQL output side. A message names an action query in its context identity, lists
 * comma-separated values in its sub-identity and their type names in its detail, and carries the
 * payload. The tests check which sends report success, how values are bound to statement
 * parameters, that statements get closed, and how type names map to SQL types.
 */
package org.ow2.odis.sql;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.ow2.odis.connection.context.Context;
import org.ow2.odis.connection.context.ContextMessage;
import org.ow2.odis.exception.OdisAttributeException;

public class SqlWriteTest {

    /**
     * Builds a message whose context carries the action name, the values and the types, in the
     * order the output side reads them.
     */
    private static ContextMessage message(String action, String values, String types, String payload) {
        Context context = new Context("test", "test");
        context.setIdentity(action);
        context.setSubIdentity(values);
        context.setDetail(types);
        return new ContextMessage(payload.getBytes(), context);
    }

    @Test
    public void actionQueriesWriteTypedValuesPayloadsAndNulls() throws Exception {
        Connection db = SqlTestSupport.database("writejob");
        db.createStatement().execute("CREATE TABLE note (name VARCHAR(20), n INT, body VARBINARY(100))");
        final SqlConnectionOut out = (SqlConnectionOut) SqlTestSupport.factory().newContextualConnexionOut(
            SqlTestSupport.attribute(SqlTestSupport.declaration("writejob", "<ACTION_QUERIES><ACTION_QUERY name=\"insert\">"
                + "INSERT INTO note (name, n, body) VALUES (?, ?, ?)</ACTION_QUERY></ACTION_QUERIES>")));
        out.initComponent();
        out.launchComponent();
        try {
            // Launching sets up the message sender, so the test waits for it before the first
            // send.
            SqlTestSupport.waitUntil(() -> out.getMessageSender() != null);
            // The value PAYLOAD binds the message body, so "hello" ends up in the body column.
            assertTrue(out.send(message("insert", "alpha, 7, PAYLOAD", "String, Int, Bytes", "hello")));
            // The value NULL gives an SQL null in the INT column.
            assertTrue(out.send(message("insert", "beta, NULL, PAYLOAD", "String, Int, Bytes", "bye")));
            // Each of these three must be refused: an unknown action name, a 25-character name
            // that overflows VARCHAR(20), and a context without any action. None of them may add a
            // row.
            assertFalse(out.send(message("unknown", "gamma, 1, PAYLOAD", "String, Int, Bytes", "lost")));
            assertFalse(out.send(message("insert", "a name longer than twenty, 1, PAYLOAD", "String, Int, Bytes", "lost")));
            assertFalse(out.send(new ContextMessage("lost".getBytes(), new Context("test", "test"))));

            // Ordering by name makes alpha come before beta, and the final next() proves that no
            // refused message left a row.
            ResultSet rs = db.createStatement().executeQuery("SELECT name, n, body FROM note ORDER BY name");
            assertTrue(rs.next());
            assertEquals("alpha", rs.getString(1));
            assertEquals(7, rs.getInt(2));
            assertArrayEquals("hello".getBytes(), rs.getBytes(3));
            assertTrue(rs.next());
            assertEquals("beta", rs.getString(1));
            assertNull(rs.getObject(2));
            assertArrayEquals("bye".getBytes(), rs.getBytes(3));
            assertFalse(rs.next());
        } finally {
            out.stopComponent();
            db.close();
        }
    }

    @Test
    public void senderReportsADatabaseErrorOfItsProtocolAsNotSent() {
        // Every call on the proxy protocol throws SQLException. Send must turn that into false
        // rather than let it escape.
        MessageSender sender = new MessageSender(null, null);
        sender.setProtocol((IProtocolOut) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {IProtocolOut.class},
            (proxy, method, args) -> {
                throw new SQLException("database down");
            }));
        assertFalse(sender.send(message("insert", "a", "String", "")));
    }

    @Test
    public void executeClosesItsStatement() throws Exception {
        final Connection db = SqlTestSupport.database("close");
        final List<Statement> prepared = new ArrayList<Statement>();
        // The proxy passes each call on to the real connection and records every Statement it
        // returns, so the test can check afterwards whether execute closed it.
        Connection watched = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Connection.class},
            (proxy, method, args) -> {
                Object result = method.invoke(db, args);
                if (result instanceof Statement) {
                    prepared.add((Statement) result);
                }
                return result;
            });
        try {
            SqlConnectionHelper.execute(watched, "CREATE TABLE closed (n INT)");
            assertTrue(prepared.get(0).isClosed());
        } finally {
            db.close();
        }
    }

    @Test
    public void moreValuesThanTypesIsRefused() throws Exception {
        SqlConnectionAttribute attribute = SqlTestSupport.attribute(SqlTestSupport.declaration("counts", ""));
        try {
            // Two values against one type name must be refused before any statement is involved.
            attribute.getParameters(message("insert", "a, b", "String", ""));
            fail("two values with one type accepted");
        } catch (OdisAttributeException expected) {
        }
    }

    @Test
    public void setInStatementBindsByTypeNameAndTheDeclaredDateFormat() throws Exception {
        // The attribute is not kept. What counts is that checkProperties applies the dd/MM/yyyy
        // format that the static setInStatement uses for dates further down.
        SqlTestSupport.attribute(SqlTestSupport.declaration("bind", "<DATE_FORMAT value=\"dd/MM/yyyy\"/>"))
            .checkProperties();
        Connection db = SqlTestSupport.database("bind");
        try {
            PreparedStatement ps = db.prepareStatement("SELECT CAST(? AS VARCHAR), CAST(? AS INT), CAST(? AS DATE)");
            // Type names match regardless of case, as "sTRING", "INT" and "date" show.
            ResultSetHelper.setInStatement(ps, 1, "sTRING", "text");
            ResultSetHelper.setInStatement(ps, 2, "INT", "42");
            ResultSetHelper.setInStatement(ps, 3, "date", "29/02/2024");
            ResultSet rs = ps.executeQuery();
            rs.next();
            assertEquals("text", rs.getString(1));
            assertEquals(42, rs.getInt(2));
            // "29/02/2024" parsed with dd/MM/yyyy gives the leap day 2024-02-29.
            assertEquals(java.sql.Date.valueOf("2024-02-29"), rs.getDate(3));

            // An unknown type, Blob, and a date written in a form that does not match the declared
            // format must each throw OdisAttributeException.
            String[][] refused = {{"Unknown", "x"}, {"Blob", "x"}, {"Date", "2024-02-29"}};
            for (String[] typeAndValue : refused) {
                try {
                    ResultSetHelper.setInStatement(ps, 1, typeAndValue[0], typeAndValue[1]);
                    fail("bound " + typeAndValue[0] + " " + typeAndValue[1]);
                } catch (OdisAttributeException expected) {
                }
            }
        } finally {
            db.close();
        }
    }

    @Test
    public void javaTypeNamesWinOverSqlTypeNames() throws Exception {
        // "FLOAT" maps to Types.REAL, the Java float, rather than Types.FLOAT. Lower-case names
        // are also accepted.
        assertEquals(Types.REAL, ResultSetHelper.getSqlTypeValue("FLOAT"));
        assertEquals(Types.NUMERIC, ResultSetHelper.getSqlTypeValue("numeric"));
    }
}
