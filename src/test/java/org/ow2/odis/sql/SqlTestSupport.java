/*
 * Helpers shared by the SQL tests. They build attributes from XML declarations through the factory
 * that the plug-in registers, point those declarations at H2 in-memory databases by name, and poll
 * a condition against a deadline. Both the plug-in and the tests reach the same database through
 * the same URL.
 */
package org.ow2.odis.sql;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.concurrent.Callable;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.ow2.odis.connection.AbstractConnectionfactory;
import org.ow2.odis.connection.ConnectionFactory;
import org.ow2.odis.model.AbstractConnectionAttribute;

/**
 * Joins the plug-in as the host does: the factory registered under "SQL" by SqlPlugin.bind
 * creates the attribute, which reads its XML declaration.
 */
final class SqlTestSupport {

    private SqlTestSupport() {
    }

    /**
     * Binds a new plug-in on every call, so the "SQL" factory is registered whichever test runs
     * first.
     */
    static AbstractConnectionfactory factory() {
        new SqlPlugin().bind();
        return ConnectionFactory.getInstance().getFactory("SQL");
    }

    static SqlConnectionAttribute attribute(String xml) throws Exception {
        // The root element's name attribute becomes the attribute name, and subSetter reads the
        // child elements of the same root.
        Element declaration = new SAXBuilder().build(new StringReader(xml)).getRootElement();
        AbstractConnectionAttribute attribute = factory().newAttribute(null);
        attribute.setName(declaration.getAttributeValue("name"));
        attribute.subSetter(declaration);
        return (SqlConnectionAttribute) attribute;
    }

    /** A declaration on the H2 in-memory database of that name, with the given extra elements. */
    static String declaration(String database, String body) {
        return "<SQL name=\"" + database + "\"><DRIVER value=\"org.h2.Driver\"/>"
            + "<URL value=\"" + url(database) + "\"/><LOGIN value=\"sa\"/><PASSWORD value=\"\"/>"
            + body + "</SQL>";
    }

    static String url(String database) {
        // With DB_CLOSE_DELAY=-1, H2 keeps the named in-memory database until the JVM ends. Data
        // written through the plug-in's pool therefore stays visible to the test's own connection
        // even after one side closes.
        return "jdbc:h2:mem:" + database + ";DB_CLOSE_DELAY=-1";
    }

    static Connection database(String database) throws Exception {
        return DriverManager.getConnection(url(database), "sa", "");
    }

    /**
     * Polls every 20 ms for up to 10 s. It throws AssertionError so that a timeout shows up as a
     * test failure rather than an error.
     */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within 10 s");
            }
            Thread.sleep(20);
        }
    }
}
