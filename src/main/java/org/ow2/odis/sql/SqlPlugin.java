package org.ow2.odis.sql;

import org.ow2.odis.admin.IPlugin;
import org.ow2.odis.connection.ConnectionFactory;

/**
 * class SqlPlugin.
 */
public class SqlPlugin
implements IPlugin {
    /**
     * The Sql factory.
     */
    private SqlConnectionFactory factory;

    /**
     * Constructor.
     */
    public SqlPlugin() {
        // One factory per plugin instance, so unbind removes the very instance that bind added.
        factory = new SqlConnectionFactory();
    }
    /**
     * @see IPlugin#getDescription()
     * @return the description.
     */
    public String getDescription() {
        StringBuffer buffer = new StringBuffer();

        buffer.append("SQLConnection :");
        buffer.append(" Allow send SQL query.");
        return buffer.toString();
    }

    /**
     * @see IPlugin#getName()
     * @return the plugin name.
     */
    public String getName() {
        return "SQLPlugin";
    }

    /**
     * Bond all implementation.
     */
    public void bind() {
        // Registered under the key "SQL". unbind must use the same key and instance.
        ConnectionFactory.getInstance().addFactory("SQL", factory);
    }

    /**
     * unbond all sql implementation.
     */
    public void unbind() {
        // Same key and factory instance as in bind.
        ConnectionFactory.getInstance().removeFactory("SQL", factory);
    }
}
