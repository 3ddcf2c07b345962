package org.ow2.odis.sql;

import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.odis.connection.context.Context;
import org.ow2.odis.core.IConnection;
import org.ow2.odis.core.ThreadManager;
import org.ow2.odis.model.AbstractConnectionAttribute;

/**
 * IConnection adapter whose connection state is held statically by SqlConnectionHandler.
 */
public class SqlConnection implements IConnection {
	
    static final Logger LOGGER = Monolog.initialize().getLogger(SqlConnection.class.getName());


	/**
	 * Operation used to close the connection and stop all managed threads.
	 */
	public void close() {
		// The handler is closed before managed threads are stopped. If closing throws, the error
		// is only logged and the threads are stopped all the same.
		try {
			SqlConnectionHandler.close();
		} catch (Exception e) {			
			if (LOGGER.isLoggable(BasicLevel.ERROR)) {
	            LOGGER.log(BasicLevel.ERROR,e.getClass()+" "+e.getMessage());	
			}
		} finally {
			ThreadManager.getInstance().stopAllThread();
		}
	}

	/**
	 * Operation which returns the product context information.
	 * <p>
	 * In the context we have :
	 * <ul>
	 * <li>the service name</li>
	 * <li>the service type</li>
	 * </ul>
	 * 
	 * @return This context.
	 */
	public Context getContext() {				
		return new Context("SQL Connection","SQL Connection");
	}

	/**
	 * Operation which initializes this connection according to the given
	 * attribute.
	 * 
	 * @param attribute
	 *            The attribute which includes handler parameters
	 *            (SqlConnectionAttribute).
	 */
	public void open(AbstractConnectionAttribute attribute) {
		// The attribute must be a SqlConnectionAttribute, or the cast throws ClassCastException.
		SqlConnectionHandler.init((SqlConnectionAttribute) attribute);
	}

}
