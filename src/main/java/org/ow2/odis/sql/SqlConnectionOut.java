package org.ow2.odis.sql;

import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.odis.core.AbstractConnectionOut;
import org.ow2.odis.core.AbstractKeepConnexion;

/**
 * class SqlConnectionOut.
 */
public class SqlConnectionOut
extends AbstractConnectionOut {

    /**
     * The logger.
     */
    static final Logger LOGGER = Monolog.initialize().getLogger(SqlConnectionOut.class.getName());

    /**
     * Constructor.
     * @param attributes : the connection attributes.
     */
    public SqlConnectionOut(final SqlConnectionAttribute attributes) {
        // The attributes are handed to the superclass as is.
        super(attributes);
    }

    /**
     * Does nothing.
     * @see org.ow2.odis.core.AbstractConnectionOut#usedAsTwoWay()
     */
    public void usedAsTwoWay() {
    }

    /**
     * @return the SQL keep connection.
     */
    protected AbstractKeepConnexion getKeepConnection() {
        // The outbound side uses the sender keep-connection. SqlConnectionIn uses the listener
        // one.
        return new SqlKeepConnectionSender(this, (SqlConnectionAttribute) attribute);
    }
}
