package org.ow2.odis.sql;

import java.sql.SQLException;
import java.util.List;

import org.ow2.odis.core.IProtocol;
import org.ow2.odis.exception.OdisAttributeException;

/**
 * Interface for a protocol used to receive of information from
 * database
 */
public interface IProtocolIn extends IProtocol {

    /**
     * Read database
     * @return A list of byte array
     * @throws OdisAttributeException If an attribute error occurs
     * @throws SQLException If a database error occurs
     */
    public List read() throws OdisAttributeException, SQLException;
}
