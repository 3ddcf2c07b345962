package org.ow2.odis.sql;

import java.sql.SQLException;

import org.ow2.odis.connection.context.ContextMessage;
import org.ow2.odis.core.IProtocol;

/**
 * Interface for a protocol used to send of information toward
 * database
 */
public interface IProtocolOut extends IProtocol {

    /**
     * Write to database
     * @param message The message to write
     * @return True if the message is correctly processed
     * @throws SQLException If a database error occurs
     */
    public boolean write(ContextMessage message) throws SQLException;
}
