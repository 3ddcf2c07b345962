package org.ow2.odis.core;

import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.odis.connection.context.Context;
import org.ow2.odis.lifeCycle.connection.IConnectionLifeCycle;

/**
 * This class is the common class of MessageListener and
 * MessageSender
 */
public abstract class MessageProcessor {

    /**
     * the reference to a Connection interface
     */
    IConnection cnx = null;

    /**
     * Logger
     */
    final static Logger LOGGER = Monolog.initialize().getLogger(MessageProcessor.class.getName());

    /**
     * Boolean to stop the processing of the thread
     */
    public volatile boolean stopProcessing = false;

    /**
     * the connection associated to the processor
     */
    protected IConnectionLifeCycle server = null;

    /**
     * the mode
     */
    protected String mode = null;

    /**
     * The context
     */
    protected Context context;

    /**
     * The protocol
     */
    protected IProtocol protocol = null;

    /**
     * default constructor
     *
     * @param server the connection associated to the stream
     * @param cnx the connection
     */
    public MessageProcessor(IConnectionLifeCycle server, IConnection cnx) {
        this.server = server;
        // The context is not set here; it stays null until setConnection is called.
        this.cnx = cnx;
    }

    public IConnection getConnection() {
        return this.cnx;
    }

    public void setConnection(IConnection connection) {
        this.cnx = connection;
        // connection must not be null; its context is read only at this call.
        this.context = connection.getContext();
    }

    /**
     * start the MessageListener or the MessageSender
     */
    abstract protected void start();

    /**
     * Get the protocol
     *
     * @return The protocol
     */
    public IProtocol getProtocol() {
        return protocol;
    }


    /**
     * Set the protocol
     *
     * @param protocol The protocol
     */
    public void setProtocol(IProtocol protocol) {
        // Set before the processor starts and then used without null checks. The SQL listener
        // casts it to IProtocolIn and the SQL sender casts it to IProtocolOut, so it must
        // implement the matching interface.
        this.protocol = protocol;
    }
}
