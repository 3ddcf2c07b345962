/*
 * Registers an SQL declaration as an MBean and administers its action queries only through MBean
 * server calls: reading attributes, adding, replacing and removing queries.
 */
package org.ow2.odis.sql;

import static org.junit.Assert.assertEquals;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Test;

public class SqlAdministrationTest {

    /**
     * The invoke signature for an operation taking a query name and a query text, both String.
     */
    private static final String[] NAME_AND_QUERY = {String.class.getName(), String.class.getName()};

    @Test
    public void actionQueriesAreAdministeredThroughTheMBeanServer() throws Exception {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        SqlConnectionAttribute attribute = SqlTestSupport.attribute(SqlTestSupport.declaration("admin", ""));
        ObjectName name = new ObjectName("org.ow2.odis:type=SQL,name=admin");
        server.registerMBean(attribute, name);
        try {
            assertEquals(SqlTestSupport.url("admin"), server.getAttribute(name, "Url"));
            // A declaration with no action queries renders as "]".
            assertEquals("]", server.getAttribute(name, "ActionQueriesAsString"));

            // Adding a new name and replacing an existing one both return true. An empty query
            // returns false and keeps "SELECT 2".
            assertEquals(true, server.invoke(name, "addOrModifyActionQuery", new Object[] {"q", "SELECT 1"}, NAME_AND_QUERY));
            assertEquals("[[q] SELECT 1]", server.getAttribute(name, "ActionQueriesAsString"));
            assertEquals(true, server.invoke(name, "addOrModifyActionQuery", new Object[] {"q", "SELECT 2"}, NAME_AND_QUERY));
            assertEquals(false, server.invoke(name, "addOrModifyActionQuery", new Object[] {"q", ""}, NAME_AND_QUERY));
            assertEquals("[[q] SELECT 2]", server.getAttribute(name, "ActionQueriesAsString"));

            String[] byName = {String.class.getName()};
            assertEquals(true, server.invoke(name, "removeActionQuery", new Object[] {"q"}, byName));
            assertEquals("]", server.getAttribute(name, "ActionQueriesAsString"));
            // Removing a name that is already gone returns false.
            assertEquals(false, server.invoke(name, "removeActionQuery", new Object[] {"q"}, byName));
        } finally {
            // Unregistering in finally frees the name for later tests in the same JVM.
            server.unregisterMBean(name);
        }
    }
}
