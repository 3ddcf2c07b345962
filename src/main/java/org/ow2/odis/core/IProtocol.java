package org.ow2.odis.core;

import org.ow2.odis.model.AbstractConnectionAttribute;

/**
 * This class represent the way messages are sent or transfered
 */
public interface IProtocol {

    /**
     * close the connection if the protocol no longer read on the stream
     *
     * @return true If the stream is still used
     */
    public boolean isStreamStillOpen();


    /**
     * Set the connection attribute
     * @param attribute the connection attribute
     */
    public void setConnectionAttribute(final AbstractConnectionAttribute attribute);


    /**
     * Set the parameters on protocol
     * @param parametersList the parameter
     * @throws Exception if the parameters cannot be set
     */
    public void setProperties(String parametersList) throws Exception;


    /**
     * Get the parameters of the protocol
     * @return the parameters
     */
    public String getProperties();

}
