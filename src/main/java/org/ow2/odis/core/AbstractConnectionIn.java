package org.ow2.odis.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.odis.connection.IConnectionIn;
import org.ow2.odis.connection.context.Context;
import org.ow2.odis.connection.context.ContextMessage;
import org.ow2.odis.port.PortIn;

/**
 * Buffer for incoming messages
 */
public abstract class AbstractConnectionIn extends AbstractConnection implements IConnectionIn {
    /**
     * Logger for this class
     */
    final static Logger logger = Monolog.initialize().getLogger(AbstractConnectionIn.class.getName());

    /** Notified connection */
    protected PortIn portIn = null;

    /** Queue of messages fifo */
    private List lsContextMessages = Collections.synchronizedList(new ArrayList(5000));

    /** current connexion in as a ConnextMessageIn */
    protected AbstractConnectionIn connexionIn = null;

    /**
     * Connection constructor
     * @param attribut declared properties.
     */
    public AbstractConnectionIn(AConnectionAttribute attribut) {
        super(attribut);
        connexionIn = this;
    }

    /**
     * stock incoming message. Method is called when a message has been built.
     * The port is notified after each message.
     * @param bytes message to add in the queue
     * @param context context for the message to add
     * @throws InterruptedException if thread interrupted
     */
    public void addMessage(byte[] bytes, Context context) throws InterruptedException {
        // A refused check only delays the add: once pause returns, the message is queued anyway,
        // so the limits throttle the producer and never drop a message.
        if (!checkState(bytes.length)) {
            pause();
        }

        // State goes back to READY once the message is accepted.
        attribute.setState(0); // set to READY per default

        ContextMessage contextMessage = new ContextMessage(bytes, context);
        attribute.incSizeByte(bytes.length);
        attribute.incNumberMessage(1);
        // Messages are appended at the tail and consumed from index 0, giving FIFO order.
        lsContextMessages.add(contextMessage);
                
        // notify the port after each message
        if (portIn != null) {
            // The port is told after each add, not once per batch.
            portIn.onMessage();
        }
        
    }

    /**
     * Pause addMessage and wait for the next ack Do some verification to not
     * pause than others call are waiting
     * @throws InterruptedException if thread interrupted
     */
    private void pause() throws InterruptedException {
    	// Only waits when checkState has just flagged the buffer with state 1.
    	if(attribute.getState() == 1){
    		synchronized (this) {
    			// Waits only while both the bytes and the message count are more than half of
    			// their limits; see checkStateAgain.
    			if(!checkStateAgain()){
    				if (logger.isLoggable(BasicLevel.INFO)) {
    					logger.log(BasicLevel.INFO, "Buffer full : entering wait() for " + this);
    				}
    				// wait() needs the monitor of this; the notifyAll in ackMessage on the same
    				// monitor wakes the producer.
    				this.wait();
    				if (logger.isLoggable(BasicLevel.INFO)) {
    					logger.log(BasicLevel.INFO, "Buffer available again : wait() exited for " + this);
    				}
    			}
    		}
    	}
    }

    /**
     * Check if the buffer has room for a new message
     * @param length size of the message to add
     * @return if there place for a new message true, else false
     */
    private boolean checkState(int length) {
        int nbMsgPresent = lsContextMessages.size();
        // A limit of zero or less disables this check. The test is strictly greater: with the
        // default 5000 the add is refused only once 5001 messages are present.
        if ((attribute.getSizeObjectMax() > 0) && (attribute.getSizeObjectMax() < nbMsgPresent)) {
        	if (logger.isLoggable(BasicLevel.WARN)) {
        		StringBuffer errMsg = new StringBuffer(attribute.getTypeCnx());
        		errMsg.append(" [");
        		errMsg.append(attribute.getName());
        		errMsg.append("] refusing to addMessage() : too many messages present (");
        		errMsg.append(nbMsgPresent);
        		errMsg.append(")\n\twhile the cnx IN buffer size has been set to : ");
        		errMsg.append(attribute.getSizeObjectMax());
        		logger.log(BasicLevel.WARN, errMsg.toString());
        	}
    		attribute.setState(1);
    		return false;
        }
        
        // Refused when the new total would exceed the limit; reaching it exactly is allowed.
        // Example: limit 100000, 99000 held, 1500 more gives 100500, refused.
        if ((attribute.getSizeByteMax() > 0) && (attribute.getSizeByteMax() < length + attribute.getSizeByte())) {
        	if (logger.isLoggable(BasicLevel.WARN)) {
        		StringBuffer errMsg = new StringBuffer(attribute.getTypeCnx());
        		errMsg.append(" [");
        		errMsg.append(attribute.getName());
        		errMsg.append("] refusing to addMessage() : cnx IN buffer full");
        		errMsg.append("\n\t->capacity (bytes) : ");
        		errMsg.append(attribute.getSizeByteMax());
        		errMsg.append("\n\t->current size     : ");
        		errMsg.append(attribute.getSizeByte());
        		errMsg.append(" (on ");
        		errMsg.append(nbMsgPresent);
        		errMsg.append(" message(s))");
        		errMsg.append("\n\t->trying to add    : ");
        		errMsg.append(length);
        		errMsg.append(" bytes");
        		logger.log(BasicLevel.WARN, errMsg.toString());
        	}
        	attribute.setState(1);
        	return false;
        }
    
        return true;
    } // end checkState(int)

    /**
     * Return a boolean : have to continue pausing thread or not
     * @return a boolean : have to continue pausing thread or not
     */
    private boolean checkStateAgain() {
        // Example: limit 100000 bytes with 60000 held gives 120000 > 100000, so this half is true;
        // with 50000 held it is false and the producer does not wait.
        boolean result = (attribute.getSizeByteMax() < (attribute.getSizeByte() * 2));
        result = result && (attribute.getSizeObjectMax() < (lsContextMessages.size() * 2));

        return result;
    }

    /**
     * Get the queue size.
     * @return size of the queue
     */
    public int getPendingMessage() {
        return lsContextMessages.size();
    }

    /** {@inheritDoc} */
    public void ackMessage(boolean valid) {
        if (valid) {
            // Only a valid ack removes the head; a valid ack on an empty queue throws
            // IndexOutOfBoundsException.
            ContextMessage contextMessage = (ContextMessage) lsContextMessages.remove(0); // remove since messages were processed
            attribute.incSizeByte(-(contextMessage.getPayload().length));

            attribute.incNumberMessage(-1);
        }
        // Waiters are woken on every ack, valid or not.
        synchronized (this) {
            if (logger.isLoggable(BasicLevel.INFO)) {
                logger.log(BasicLevel.INFO, "Buffer available again : notifying " + this);
            }
            this.notifyAll();
        }
    }

    // //////////////////////////////////////////////////////////////////////////
    // // Implementation method
    // //////////////////////////////////////////////////////////////////////////
    /** @return the message */
    public ContextMessage getContextMessage() {
        ContextMessage result = null;
        // Peeks without removing: the same message is returned until a valid ack removes it, and
        // null when the queue is empty.
        if (!lsContextMessages.isEmpty()) {
            result = (ContextMessage) lsContextMessages.get(0);
        }
        return result;
    }

    /**
     * Set portin.
     * @param portIn
     * @return connection to allow chain
     */
    public IConnectionIn setPortIn(PortIn portIn) {
        this.portIn = portIn;
        return this;
    }

    /**
     * When a connection is remove from list, an unload request is vent to unload
     * entry point in particular this connection. 
     */
    public void unloadComponent() {
        // Stops attribute change notifications from reaching this connection.
        attribute.deleteObserver(this);
    }

}
