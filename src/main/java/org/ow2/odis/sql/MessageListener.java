package org.ow2.odis.sql;

import java.util.Iterator;
import java.util.List;

import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.odis.core.AbstractConnectionIn;
import org.ow2.odis.core.IConnection;
import org.ow2.odis.core.IMessageListener;
import org.ow2.odis.core.MessageProcessor;
import org.ow2.odis.core.ThreadManager;

/**
 * this class create a listener that polls the database for the connection
 */
public class MessageListener extends MessageProcessor implements IMessageListener, Runnable {

    /**
     * Logger
     */
    final static Logger LOGGER = Monolog.initialize().getLogger(MessageListener.class.getName());

    /**
     * the connection attribute
     */
    SqlConnectionAttribute attribute;


    /**
     * the listener thread
     */
    Thread readThread = null;


    /**
     * Boolean to stop the listening of the thread
     */
    public boolean stopListening = false;


    /**
     * default constructor
     *
     * @param server the connection associated to the stream
     * @param cnx the connection
     */
    MessageListener(AbstractConnectionIn server, IConnection cnx) {
        super(server, cnx);

        // Named so the polling thread can be told apart in thread dumps.
        this.readThread = new Thread(this, "SQL.MessageListener");

        // Registered at construction, so stopAllThread can stop it even before start().
        ThreadManager.getInstance().add(this);
    }


    /**
     * Start the listener
     */
    public void start() {
        this.readThread.start();
    }


    /**
     * the run method reads the database at each interval and adds a
     * message for each payload read, until stopped
     */
    public void run() {
        ((AbstractConnectionIn) this.server).attribute.incNumberConnexion(1);

        try {
            // Only stop() ends this loop; read errors and interrupts are logged and polling goes
            // on.
            while (!this.stopProcessing) {
                // attribute must be set before start, and getInterval is read in milliseconds on
                // every pass. A null attribute or a negative interval throws outside the inner
                // catch and ends the loop.
                try {

                    // Any failure from read or addMessage is logged by message only and retried
                    // after the interval. Messages already added during this pass stay added.
                    try {
                        // Read the database
                        List payloads = ((IProtocolIn) this.protocol).read();

                        // Create message for each row
                        Iterator iterator = payloads.iterator();

                        while (iterator.hasNext()) {
                            // Each element must be a byte[]; one message is added per element, in
                            // list order, all with the same context.
                            byte[] payload = (byte[]) iterator.next();

                            // Send the message
                            if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
                                LOGGER.log(BasicLevel.DEBUG, "Add message");
                            }

                            ((AbstractConnectionIn) this.server).addMessage(payload, this.context);
                        }
                    } catch (Exception e) {
                        if (LOGGER.isLoggable(BasicLevel.ERROR)) {
                            LOGGER.log(BasicLevel.ERROR, e.getMessage());
                        }
                    }

                    // Waiting the interval attribute
                    Thread.sleep(attribute.getInterval());
                } catch (InterruptedException e) {
                    // An interrupt only cuts the current wait short; polling resumes unless
                    // stopProcessing is set.
                    if (LOGGER.isLoggable(BasicLevel.INFO)) {
                        LOGGER.log(BasicLevel.INFO, "interrupt exception during read protocol");
                    }
                }
            }
        } catch (RuntimeException e) {
            LOGGER.log(BasicLevel.ERROR, "Listen exception :", e);
        }

        LOGGER.log(BasicLevel.INFO, "END LISTENING //" + this.hashCode());
        // Marks listening as finished and, below, undoes the increment made at the start of run.
        this.stopListening = true;
        this.readThread = null;
        ((AbstractConnectionIn) this.server).attribute.incNumberConnexion(-1);
    }


    /**
     * Get the attribute
     *
     * @return the attribute
     */
    public SqlConnectionAttribute getAttribute() {
        return attribute;
    }


    /**
     * Set the attribute
     *
     * @param attribute the connection attribute
     */
    public void setAttribute(SqlConnectionAttribute attribute) {
        this.attribute = attribute;
    }

    /** Stop the thread
     *
     */
    public void stop() {
        // Seen only after the current read and sleep, so stopping can take up to one interval.
        this.stopProcessing = true;
    }
}
