/*
 * Runs the SQL input side against named H2 in-memory databases. Rows picked by a select query turn
 * into serialized messages, and each acknowledgment runs an update query. The file also covers the
 * protocol's option string, reads that lack a query name, the limits of the pending-message
 * buffer, and how the connection pool grows and replaces a closed connection. Each test gets its
 * own database name, so tables and rows stay separate even though the databases outlive their
 * connections.
 */
package org.ow2.odis.sql;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.ow2.odis.connection.IConnectionIn;
import org.ow2.odis.connection.context.ContextMessage;
import org.ow2.odis.exception.OdisAttributeException;
import org.ow2.odis.port.PortIn;

public class SqlReadTest {

    /**
     * The IN block gives a polling interval of 50 and names the select and acknowledgment queries.
     * The select takes rows still at done = 0, and the ack update sets done = 1 for the msg_id
     * bound to its single "?".
     */
    private static final String QUERIES = "<IN><INTERVAL value=\"50\"/><ACTION_SELECT value=\"select\"/>"
        + "<ACTION_ACKNOWLEDGMENT value=\"ack\"/></IN><ACTION_QUERIES>"
        + "<ACTION_QUERY name=\"select\">SELECT msg_id, name FROM msg WHERE done = 0</ACTION_QUERY>"
        + "<ACTION_QUERY name=\"ack\">UPDATE msg SET done = 1 WHERE msg_id = ?</ACTION_QUERY></ACTION_QUERIES>";

    /**
     * Builds two rows that are not yet done (ids 1 and 2). It returns the connection so the test
     * can check the done flags later and close the database.
     */
    private static Connection table(String database) throws Exception {
        Connection db = SqlTestSupport.database(database);
        db.createStatement().execute("CREATE TABLE msg (msg_id INT PRIMARY KEY, name VARCHAR(20), done INT DEFAULT 0)");
        db.createStatement().execute("INSERT INTO msg (msg_id, name) VALUES (1, 'alpha'), (2, 'beta')");
        return db;
    }

    /**
     * Reads the first column of the first row, so the query must return at least one row, as a
     * COUNT(*) does.
     */
    private static int count(Connection db, String query) throws Exception {
        ResultSet rs = db.createStatement().executeQuery(query);
        rs.next();
        return rs.getInt(1);
    }

    @Test
    public void rowsBecomeAcknowledgedMessagesWithTheConnectionContext() throws Exception {
        Connection db = table("readjob");
        SqlConnectionAttribute attribute = SqlTestSupport.attribute(SqlTestSupport.declaration("readjob", QUERIES
            + "<PROTOCOL_IN value=\"org.ow2.odis.sql.SqlDefaultProtocol\"><PROPERTIES value=\"-id msg_id\"/></PROTOCOL_IN>"));
        final IConnectionIn in = SqlTestSupport.factory().newConnectionIn(attribute);
        // Synchronized lists, because onMessage runs on the input's own thread while the test
        // thread polls their sizes.
        final List rows = Collections.synchronizedList(new ArrayList());
        final List services = Collections.synchronizedList(new ArrayList());
        // The port must be set before initComponent and launchComponent so that the first polled
        // row already has a listener.
        in.setPortIn(new PortIn() {
            public void onMessage() {
                ContextMessage message = in.getContextMessage();
                try {
                    // The payload is a serialized List with one Object[] per selected column, with
                    // the value at index 1. Row 1 therefore reads "1/alpha".
                    List row = (List) new ObjectInputStream(new ByteArrayInputStream(message.getPayload())).readObject();
                    rows.add(((Object[]) row.get(0))[1] + "/" + ((Object[]) row.get(1))[1]);
                } catch (Exception e) {
                    // A decoding failure is stored as a row, so the set comparison below fails and
                    // shows the exception instead of hanging.
                    rows.add(e);
                }
                services.add(message.getContext().getServiceName());
                // Acknowledging here is what runs the ack query and sets done = 1 for that msg_id.
                in.ackMessage(true);
            }
        });
        in.initComponent();
        in.launchComponent();
        try {
            SqlTestSupport.waitUntil(() -> rows.size() >= 2);
            // With a 50 interval, this extra wait allows several more polls. The exact count of 2
            // then shows that acknowledged rows are not delivered again.
            Thread.sleep(300);
            assertEquals(new HashSet(Arrays.asList("1/alpha", "2/beta")), new HashSet(rows));
            assertEquals(2, rows.size());
            assertEquals(Collections.nCopies(2, "SQL Connection"), services);
            assertEquals(2, count(db, "SELECT COUNT(*) FROM msg WHERE done = 1"));
            // Every delivered message was acknowledged, so none may remain pending.
            assertEquals(0, in.getPendingMessage());
        } finally {
            in.stopComponent();
            db.close();
        }
    }

    @Test
    public void binaryColumnsAreReadAsByteArrays() throws Exception {
        Connection db = SqlTestSupport.database("binary");
        try {
            // The hex literal gives a two-byte BINARY column, read back under the upper-case label
            // "B" with the type name "Bytes".
            ResultSet rs = db.createStatement().executeQuery("SELECT CAST(X'0102' AS BINARY(2)) AS b");
            rs.next();
            Object[] column = ResultSetHelper.getValue(rs, "B", "Bytes");
            assertArrayEquals(new byte[] {1, 2}, (byte[]) column[1]);
            // Index 2 of the returned column holds the Java class name of the value, here that of
            // byte[].
            assertEquals(byte[].class.getName(), column[2]);
        } finally {
            db.close();
        }
    }

    @Test
    public void protocolTakesOneOrTwoOptionPairs() throws Exception {
        SqlDefaultProtocol protocol = new SqlDefaultProtocol();
        protocol.setProperties("-id KEY");
        assertEquals("KEY", protocol.getID_COLUMN_NAME());
        protocol.setProperties("-id CODE -idType String");
        assertEquals("CODE", protocol.getID_COLUMN_NAME());
        assertEquals("String", protocol.getID_COLUMN_TYPE());
        // The first string ends with an option that has no value, and the second uses an option
        // the protocol does not know. Both must throw.
        for (String bad : new String[] {"-id CODE -idType", "-mode ACK"}) {
            try {
                protocol.setProperties(bad);
                fail("accepted " + bad);
            } catch (Exception expected) {
            }
        }
    }

    @Test
    public void readRefusesAMissingSelectOrAcknowledgmentName() throws Exception {
        SqlDefaultProtocol protocol = new SqlDefaultProtocol();
        // A declaration with no extra elements has no select query name, so read must fail before
        // it touches any database.
        protocol.setConnectionAttribute(SqlTestSupport.attribute(SqlTestSupport.declaration("noselect", "")));
        try {
            protocol.read();
            fail("read without select query name");
        } catch (OdisAttributeException expected) {
        }

        // The second case prepares the table, the checked attribute, the id option and the pool.
        // With all of that in place, the only thing missing is the acknowledgment name.
        Connection db = table("noack");
        SqlConnectionAttribute attribute = SqlTestSupport.attribute(SqlTestSupport.declaration("noack",
            QUERIES.replace("<ACTION_ACKNOWLEDGMENT value=\"ack\"/>", "")));
        attribute.checkProperties();
        protocol.setProperties("-id msg_id");
        protocol.setConnectionAttribute(attribute);
        SqlConnectionHandler.init(attribute);
        try {
            protocol.read();
            fail("read without acknowledgment query name");
        } catch (OdisAttributeException expected) {
        } finally {
            // The pool is static, so it is closed in the finally block to keep later tests from
            // inheriting its connections.
            SqlConnectionHandler.close();
            db.close();
        }
    }

    /** Adds one message of that size from another thread and waits until it is added or held. */
    private static Thread add(final SqlConnectionIn in, final int size) throws Exception {
        // The count is taken before the producer starts, so the wait below can tell a new pending
        // message from an old one.
        final int before = in.getPendingMessage();
        Thread producer = new Thread(() -> {
            try {
                in.addMessage(new byte[size], null);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        producer.start();
        // Either the message got in, or the producer blocked inside addMessage. In the second case
        // the returned thread is still WAITING.
        SqlTestSupport.waitUntil(() -> in.getPendingMessage() > before || producer.getState() == Thread.State.WAITING);
        return producer;
    }

    /**
     * Expects a held producer and an attribute in the NOT READY state. One ack removes a message
     * and lets the held one in, so the pending count stays the same and the state goes back to
     * READY.
     */
    private static void assertHeldUntilAck(SqlConnectionIn in, Thread producer) throws Exception {
        assertEquals(Thread.State.WAITING, producer.getState());
        assertEquals("NOT READY", in.attribute.getStateString());
        int pending = in.getPendingMessage();
        in.ackMessage(true);
        producer.join(5000);
        assertEquals(pending, in.getPendingMessage());
        assertEquals("READY", in.attribute.getStateString());
    }

    @Test
    public void inBufferHoldsItsProducerPastEitherLimitUntilAnAck() throws Exception {
        SqlConnectionIn byCount = (SqlConnectionIn) SqlTestSupport.factory().newConnectionIn(SqlTestSupport.attribute(
            SqlTestSupport.declaration("count", "<SIZE_MAX_OBJET value=\"2\"/>")));
        byCount.initComponent();
        // Each join returns once the message is in. With a limit of 2, three messages are
        // accepted, which leaves 3 pending.
        for (int i = 0; i < 3; i++) {
            add(byCount, 1).join(5000);
        }
        // With 3 already pending against a limit of 2, the fourth producer must block until an
        // ack.
        assertHeldUntilAck(byCount, add(byCount, 1));

        SqlConnectionIn byBytes = (SqlConnectionIn) SqlTestSupport.factory().newConnectionIn(SqlTestSupport.attribute(
            SqlTestSupport.declaration("bytes", "<SIZE_BYTE_MAX value=\"10\"/>")));
        byBytes.initComponent();
        add(byBytes, 6).join(5000);
        // A 6-byte message fits under the 10-byte limit, but a second 6-byte message would bring
        // the total to 12, so its producer is held.
        assertHeldUntilAck(byBytes, add(byBytes, 6));

        for (SqlConnectionIn in : new SqlConnectionIn[] {byCount, byBytes}) {
            // Acks until nothing is pending, including the messages that held producers added
            // after their release. The byte and message counters must then both be back at zero.
            while (in.getPendingMessage() > 0) {
                in.ackMessage(true);
            }
            org.ow2.odis.core.AConnectionAttribute attribute = in.attribute;
            assertEquals(0, attribute.getSizeByte());
            assertEquals(0, attribute.getNumberMessage());
        }
    }

    /**
     * Uses only the static SqlConnectionHandler pool, with a declared size of 1 and no input
     * component.
     */
    @Test
    public void poolGrowsWhenNoConnectionIsFreeAndRebuildsAClosedOne() throws Exception {
        SqlConnectionAttribute attribute = SqlTestSupport.attribute(SqlTestSupport.declaration("pool", "<POOL_SIZE value=\"1\"/>"));
        attribute.checkProperties();
        SqlConnectionHandler.init(attribute);
        try {
            Connection first = SqlConnectionHandler.getConnection();
            // The first connection has not been freed, so the pool must open a second one instead
            // of blocking or failing, which brings its size to 2.
            Connection second = SqlConnectionHandler.getConnection();
            assertNotSame(first, second);
            assertEquals(2, SqlConnectionHandler.pool.size());

            // The connection is freed and then closed. The next request must replace it with a new
            // open connection, and the pool size stays at 2.
            SqlConnectionHandler.freeConnection(first);
            first.close();
            Connection rebuilt = SqlConnectionHandler.getConnection();
            assertNotSame(first, rebuilt);
            assertTrue(!rebuilt.isClosed());
            assertEquals(2, SqlConnectionHandler.pool.size());

            // Both connections in the pool are still taken. With the URL changed, the pool can
            // neither hand out a free connection nor open a new one, so it must throw an
            // SQLException.
            attribute.setUrl("jdbc:unknown:pool");
            try {
                SqlConnectionHandler.getConnection();
                fail("no connection free and none opened, yet no error");
            } catch (Exception expected) {
                assertTrue(expected instanceof SQLException);
            }
        } finally {
            SqlConnectionHandler.close();
        }
    }
}
