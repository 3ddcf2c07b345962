/*
 * Tests how an SQL connection declaration is read, checked and written. A full declaration is
 * parsed and each getter is compared with its source text. A bad declaration must fail
 * initComponent with all of its errors named in one message. A declaration written as XML must
 * read back equal, while a changed URL or a removed IN block makes it unequal.
 */
package org.ow2.odis.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.ow2.odis.exception.OdisConnectionException;

public class SqlConnectionAttributeTest {

    /**
     * The query texts use &lt; and &amp; so that the XML parses; they must read back unescaped.
     */
    static final String DECLARATION = "<SQL name=\"orders\"><DRIVER value=\"org.h2.Driver\"/>"
        + "<URL value=\"jdbc:h2:mem:orders\"/><LOGIN value=\"sa\"/><PASSWORD value=\"secret\"/>"
        + "<POOL_SIZE value=\"3\"/><DATE_FORMAT value=\"dd/MM/yyyy\"/>"
        + "<IN><INTERVAL value=\"250\"/><ACTION_SELECT value=\"select\"/>"
        + "<ACTION_ACKNOWLEDGMENT value=\"ack\"/></IN>"
        + "<ACTION_QUERIES><ACTION_QUERY name=\"select\">SELECT * FROM t WHERE n &lt; 5 AND s = '&amp;'</ACTION_QUERY>"
        + "<ACTION_QUERY name=\"ack\">DELETE FROM t WHERE n = ?</ACTION_QUERY></ACTION_QUERIES>"
        + "<PROTOCOL_IN value=\"org.ow2.odis.sql.SqlDefaultProtocol\"><PROPERTIES value=\"-id n\"/></PROTOCOL_IN>"
        + "</SQL>";

    @Test
    public void readsAndChecksADeclaration() throws Exception {
        SqlConnectionAttribute attribute = SqlTestSupport.attribute(DECLARATION);
        attribute.checkProperties();

        assertEquals("orders", attribute.getName());
        assertEquals("org.h2.Driver", attribute.getDriver());
        assertEquals("jdbc:h2:mem:orders", attribute.getUrl());
        assertEquals("sa", attribute.getLogin());
        assertEquals("secret", attribute.getPassword());
        // The pool size is returned as the text "3", while getInterval returns the int 250.
        assertEquals("3", attribute.getPoolSize());
        assertEquals("dd/MM/yyyy", attribute.getDateFormat());
        assertEquals(250, attribute.getInterval());
        assertEquals("select", attribute.getSelectQueryName());
        assertEquals("ack", attribute.getAckQueryName());
        // Shows the escaped entities decoded: "&lt;" becomes "<" and "&amp;" becomes "&".
        assertEquals("SELECT * FROM t WHERE n < 5 AND s = '&'", attribute.getQuery("select"));
        assertEquals("DELETE FROM t WHERE n = ?", attribute.getQuery("ack"));
        assertEquals(SqlDefaultProtocol.class.getName(), attribute.getProtocolIn());
        assertEquals("-id n", attribute.getProtocolInProperties());
    }

    @Test
    public void initComponentNamesEveryBadProperty() throws Exception {
        // Four distinct faults: an empty DRIVER, a non-integer POOL_SIZE, a non-numeric
        // SIZE_BYTE_MAX and two ACTION_QUERY elements named "q".
        SqlConnectionAttribute attribute = SqlTestSupport.attribute("<SQL name=\"bad\"><DRIVER value=\"\"/>"
            + "<URL value=\"jdbc:h2:mem:bad\"/><LOGIN value=\"sa\"/><POOL_SIZE value=\"many\"/>"
            + "<SIZE_BYTE_MAX value=\"big\"/><ACTION_QUERIES><ACTION_QUERY name=\"q\">SELECT 1</ACTION_QUERY>"
            + "<ACTION_QUERY name=\"q\">SELECT 2</ACTION_QUERY></ACTION_QUERIES></SQL>");
        try {
            SqlTestSupport.factory().newConnectionIn(attribute).initComponent();
            fail("bad declaration accepted");
        } catch (OdisConnectionException e) {
            // The report is read from the cause wrapped by OdisConnectionException. All four
            // assertions must pass, so the checks must collect every error rather than stop at the
            // first.
            String message = e.getCause().getMessage();
            assertTrue(message, message.contains("DRIVER is mandatory"));
            assertTrue(message, message.contains("POOL_SIZE must be an integer"));
            assertTrue(message, message.contains("SIZE_BYTE_MAX has an invalid value \"big\""));
            assertTrue(message, message.contains("ACTION_QUERY with the name \"q\" already exists"));
        }
    }

    @Test
    public void writtenDeclarationReadsBackEqual() throws Exception {
        SqlConnectionAttribute attribute = SqlTestSupport.attribute(DECLARATION);
        attribute.checkProperties();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // With false, writeXML leaves out values equal to their defaults, so the read-back also
        // checks that the defaults are restored.
        attribute.writeXML(out, false);

        SqlConnectionAttribute copy = SqlTestSupport.attribute(out.toString());
        copy.checkProperties();
        assertEquals(attribute, copy);

        // Only the URL differs, which is enough to break equality.
        copy.setUrl("jdbc:h2:mem:elsewhere");
        assertFalse(attribute.equals(copy));

        // The regex removes the whole IN block, which works because the declaration is one line.
        // The assertion shows that equality also compares the IN settings.
        SqlConnectionAttribute withoutIn = SqlTestSupport.attribute(DECLARATION.replaceAll("<IN>.*</IN>", ""));
        withoutIn.checkProperties();
        assertFalse(attribute.equals(withoutIn));
    }
}
