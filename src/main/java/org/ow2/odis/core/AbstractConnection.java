package org.ow2.odis.core;

import java.util.Observable;

import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.odis.exception.OdisAttributeException;
import org.ow2.odis.exception.OdisConnectionException;
import org.ow2.odis.lifeCycle.connection.AbstractConnectionState;
import org.ow2.odis.lifeCycle.connection.IConnectionLifeCycle;
import org.ow2.odis.lifeCycle.connection.StateConnectionLoaded;
import org.ow2.odis.model.AbstractConnectionAttribute;

/**
 * Class Connexion handle one connection.
 * Connection is a manager item (as a queue), he can be started or stopped.
 */
public abstract class AbstractConnection implements IConnectionLifeCycle {

    /**
     * Logger for this class
     */
    final static Logger logger = Monolog.initialize().getLogger(AbstractConnection.class.getName());

    /** follower for messageGroup */
    protected IMessageSender messageSender = null;

    /** conditionnate timing of the fifo threaded queue run method */
    protected volatile boolean running = true;

    /** connectionAttributes read in xml file */
    public final AConnectionAttribute attribute;

    /** current state */
    private AbstractConnectionState cnxState = new StateConnectionLoaded();


   
    /** real connection */
    public IConnection cnx = null;

    /**
     * Thread running the keep-connexion object; it is set only by launchComponent.
     */
    private Thread keepConnexionThread;

    /**
	 * @return Returns the running.
	 */
	public boolean isRunning() {
		return running;
	}




	/**
	 * @param running The running to set.
	 */
	public void setRunning(boolean running) {
		this.running = running;
	}




	/**
     * Connection constructor
     * @param attribute connection attributes
     */
    AbstractConnection(AConnectionAttribute attribute) {
        this.attribute = attribute;

    }

    /**
     * Set parameters for connecion
     * @throws OdisConnectionException if check n'ot be done
     */
    public void initComponent() throws OdisConnectionException {
        try {
            // Parsing of the declared strings happens here, so launchComponent sees the final int
            // limits.
            this.attribute.checkProperties();
        } catch (OdisAttributeException e) {
            throw new OdisConnectionException(e);
        }
    }

    /**
     * Set the state for the Connection
     * @param state the state (Loaded, etc.)
     */
    public void setConnectionState(AbstractConnectionState state) {
        cnxState = state;
        // The message is built only when INFO is enabled.
        if (logger.isLoggable(BasicLevel.INFO)) {
            StringBuffer buffer = new StringBuffer(this.toString());
            buffer.append(" set to ");
            buffer.append(state.getStateName());
            logger.log(BasicLevel.INFO, buffer.toString());
        }
    }

    /**
     * Give to the connection, the listen activated
     * @return AbstractConnectionState the connection's state
     */
    public AbstractConnectionState getConnectionState() {
        return cnxState;
    }

    /**
     * Called when the attribute decide it could be notified (see addObserver in
     * AbstractListConnection)
     * @param o object witch notified (must be a connectionAttribute)
     * @param arg ??? not defined
     */
    public void update(Observable o, Object arg) {
    }

    /** @return connectionAttribute. */
    public AbstractConnectionAttribute getAttribute() {
        return attribute;
    }

    /**
     * Launch the connection : field cnx is built;
     * thread created
     * @throws OdisConnectionException when fail
     */
    public void launchComponent() throws OdisConnectionException {
    	// cnx is taken from the keep-connexion before its thread starts, so stopComponent can
    	// close it. The thread is named after the connection type, giving SOCKET_Connexion for the
    	// type returned by AConnectionAttribute.
    	AbstractKeepConnexion keepConnexion = getKeepConnection();
    	cnx = keepConnexion.getConnection();
    	keepConnexionThread = new Thread(keepConnexion, attribute.getTypeCnx() + "_Connexion");
    	keepConnexionThread.start();
    }
    
    /**
     * @return the instance for managing the connection
     */
    protected abstract AbstractKeepConnexion getKeepConnection();

    public void stopComponent() {
    	// The flag is cleared before the interrupt so the woken thread sees it should stop.
    	// Calling this before launchComponent throws NullPointerException, since
    	// keepConnexionThread is still null.
    	running = false;
    	keepConnexionThread.interrupt();
    	// cnx is null when the keep-connexion returned no connection.
    	if(cnx!=null)
    		cnx.close();
    	
    }

    /** @return the messageSender */
    public IMessageSender getMessageSender() {
        return messageSender;
    }

    /**
     * follower for messageGroup
     * @param messageSender follower for messageGroup
     */
    public void setMessageSender(IMessageSender messageSender) {
        this.messageSender = messageSender;
    }

    /** @param cnx the connection */
    public void setConnection(IConnection cnx) {
        this.cnx = cnx;
    }
}
