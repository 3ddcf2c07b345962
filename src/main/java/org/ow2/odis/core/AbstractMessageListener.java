package org.ow2.odis.core;

import org.objectweb.util.monolog.api.BasicLevel;

/**
 * this class create a listener to the input stream port of the connection
 */
public abstract class AbstractMessageListener extends MessageProcessor implements IMessageListener, Runnable {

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
     * @param stream the connection
     */
    AbstractMessageListener(AbstractConnectionIn server, IConnection stream) {
        super(server, stream);
        // One thread per instance; Thread.start() throws IllegalThreadStateException if start() is
        // called a second time.
        this.readThread = new Thread(this);
    }


    /**
     * Start the listener
     */
    public void start() {
        readThread.start();
    }

    /**
     * the run method waits until the protocol stream is closed, then closes the connection
     */
    public void run() {
        ((AbstractConnectionIn) this.server).attribute.incNumberConnexion(1);

        try {
            try {
                while (true) {
                    // Checked every 20 seconds, so a closed stream may be noticed up to 20 s late.
                    if (!this.protocol.isStreamStillOpen()) {
                        break;
                    }

                    // Wait until the other thread close the connection
                    Thread.sleep(20000);
                }
            } catch (InterruptedException e) {
                LOGGER.log(BasicLevel.INFO, "interrupt exception during read protocol");
            }

            // A RuntimeException here is logged, not propagated, so the connection count is still
            // decremented below.
            this.cnx.close();
        } catch (RuntimeException e) {
            LOGGER.log(BasicLevel.ERROR, "Listen exception :", e);
        }

        LOGGER.log(BasicLevel.ERROR, "END LISTENING //" + this.hashCode());
        // stopProcessing tells the keep-connection loop that this listener has ended. The count
        // below undoes the increment made at the start of run, whether the loop ended normally or
        // by interrupt.
        this.stopListening = true;
        this.stopProcessing = true;
        ((AbstractConnectionIn) this.server).attribute.incNumberConnexion(-1);
    }

}
