package org.ow2.odis.core;

import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.odis.model.AbstractConnectionAttribute;

/**
 * This class represent a common behavior of abstractKeepConnectionIn and abstractKeepConnexionOut
 * these classes are in charge of open the streams and listen if a exception occurs or the connection is close
 */
public abstract class AbstractKeepConnexion implements Runnable {
    final static Logger LOGGER = Monolog.initialize().getLogger(AbstractKeepConnexion.class.getName());

    /**
     * Milliseconds between checks of the processor; stop() is noticed within about one second.
     */
    private static final int CHECK_CNX_DELAY = 1000;
    /**
     * Milliseconds to wait after a processor stops before the outer loop runs again, while the
     * connection is still running.
     */
    private static final int DELAY_BEFORE_RESTORE_CNX = 5000;
    protected AbstractConnection connection = null;
    protected IConnection cnx = null;
    protected AbstractConnectionAttribute attribute = null;

    /**
     * default constructor
     * @param connexion the connection associated to this class
     * @param attribute the connection attribute
     */
    public AbstractKeepConnexion(AbstractConnection connexion, AbstractConnectionAttribute attribute) {
        this.connection = connexion;
        this.attribute = attribute;

        // Registering here lets ThreadManager.stopAllThread() reach every instance, even one whose
        // thread never started.
        ThreadManager.getInstance().add(this);

        if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
            LOGGER.log(BasicLevel.DEBUG, "Create " + attribute.getTypeConnection() + " connection");
        }
    }

    /**
     * the run method initialize the stream port and start the protocol thread and listen if it closes
     */
    public void run() {
        try {
            this.connection.cnx.open(this.attribute);
            MessageProcessor processor = newMessageProcessor();

            while (this.connection.isRunning()) {
                // A sender is only published, so AbstractConnectionOut.send can use it; a listener
                // runs its own thread.
                if (processor instanceof IMessageSender) {
                    this.connection.setMessageSender((IMessageSender)processor);
                } else if (processor instanceof IMessageListener) {
                    ((IMessageListener) processor).start();
                }

                // Ends when stop() clears the running flag or the processor sets stopProcessing.
                while (connection.isRunning() && !processor.stopProcessing) {
                    //Wait for the message processor
                    Thread.sleep(CHECK_CNX_DELAY);
                }

                if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
                    LOGGER.log(BasicLevel.DEBUG, "the connexion is closed");
                }

                if (this.connection.isRunning()) {
                    try {
                        //reopen a connection
                        Thread.sleep(DELAY_BEFORE_RESTORE_CNX);
                        // The ended processor cannot be started again: a new one takes its place.
                        processor = newMessageProcessor();
                    } catch (InterruptedException e) {
                        // An interrupt during the restore delay ends the outer loop instead of
                        // retrying.
                        this.connection.setRunning(false);
                    }
                }

            }

            this.connection.cnx.close();

            // Set after closing so the processor's own loop also ends.
            processor.stopProcessing = true;

        } catch (InterruptedException ex) {
            // On this path the connection is marked stopped, but the close and stopProcessing
            // steps above are not run.
            this.connection.setRunning(false);
        }
    }


    /**
     * Build a message processor on the opened connection, with its context and protocol
     * @return the message processor
     */
    private MessageProcessor newMessageProcessor() {
        MessageProcessor processor = this.getMessageProcessor(this.connection.cnx);
        processor.setConnection(this.connection.cnx);
        processor.setProtocol(this.getProtocol());
        return processor;
    }

    /**
     * This method is an hook to get the correct message processor
     * @param cnxCommon The connection used for communication
     * @return the message processor
     */
    protected abstract MessageProcessor getMessageProcessor(IConnection cnxCommon);

    /**
     * This method is an hook to get the connection
     * @return the connection
     */
    protected abstract IConnection getConnection();

    /**
     * This method is an hook to get the protocol
     * @return the protocol
     */
    protected abstract IProtocol getProtocol();


    /**
     * @return the cnx
     */
    public IConnection getCnx() {
        return cnx;
    }

    /** Stop the thread
     *
     */
    public void stop() {
        // Only clears the running flag; run() leaves its polling loop within about CHECK_CNX_DELAY
        // and then closes the connection.
        this.connection.setRunning(false);
    }

}
