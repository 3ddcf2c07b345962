/*
 * Checks that SqlPlugin.bind puts an SqlConnectionFactory under the name "SQL" in the shared
 * ConnectionFactory registry, and that unbind takes it out again.
 */
package org.ow2.odis.sql;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.ow2.odis.connection.ConnectionFactory;

public class SqlPluginTest {

    @Test
    public void bindRegistersTheSqlFactoryAndUnbindRemovesIt() {
        SqlPlugin plugin = new SqlPlugin();
        plugin.bind();
        assertTrue(ConnectionFactory.getInstance().getFactory("SQL") instanceof SqlConnectionFactory);
        plugin.unbind();
        assertNull(ConnectionFactory.getInstance().getFactory("SQL"));
    }
}
