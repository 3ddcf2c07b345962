/*
 * Builds the inbound side of an SQL connection: it passes its SqlConnectionAttribute to the core
 * inbound connection, subscribes to that attribute as an observer, and supplies a
 * SqlKeepConnectionListener built on the same attribute as its keep-connection.
 */
package org.ow2.odis.sql;

import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.odis.core.AbstractConnectionIn;
import org.ow2.odis.core.AbstractKeepConnexion;

/**
 * class SqlConnectionIn.
 */
public class SqlConnectionIn
extends AbstractConnectionIn {

    /**
     * The logger.
     */
    static final Logger LOGGER = Monolog.initialize().getLogger(SqlConnectionIn.class.getName());

    /**
     * Constructor.
     * @param attribute : the attribute.
     */
    public SqlConnectionIn(final SqlConnectionAttribute attribute) {
        super(attribute);
        attribute.addObserver(this);
        if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
            LOGGER.log(BasicLevel.DEBUG, "Create SqlConnectionIn");
        }
    }

    /**
     * Get the keep connection.
     * @return an {@link SqlKeepConnectionListener}.
     */
    protected AbstractKeepConnexion getKeepConnection() {
        // Each call builds a new listener sharing this connection and its SQL attribute.
        return new SqlKeepConnectionListener(this, (SqlConnectionAttribute) attribute);
    }
}
