package org.ow2.odis.core;

import org.ow2.odis.connection.context.Context;
import org.ow2.odis.model.AbstractConnectionAttribute;

/**
 * Common interface for all connection
 */
public interface IConnection {

	/**
	 * open the connection
	 */
	public void open(AbstractConnectionAttribute connectionAttribute);

	/**
	 * close the connection
	 */
	public void close();


	/**
	 * Read once by MessageProcessor.setConnection into its context field.
	 */
	public Context getContext();
}
