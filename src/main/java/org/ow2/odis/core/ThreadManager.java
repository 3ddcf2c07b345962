package org.ow2.odis.core;

import java.util.ArrayList;
import java.util.List;

import org.ow2.odis.sql.MessageListener;

/**
 * This class contains all thread use in ODIS ressource
 */
public class ThreadManager {

    /**
     * The instance of the class
     */
    private static ThreadManager instance = null;

    /**
     * The list of connection threads
     */
    private List lsThreadCnx = null;

    /**
     * The list of listener threads
     */
    private List lsListener = null;


    /**
     * Default constructor
     */
    private ThreadManager() {
        super();
        this.lsThreadCnx = new ArrayList();
        this.lsListener = new ArrayList();
    }

    /**
     * Get the unique instance of the class
     * @return the instance
     */
    public static ThreadManager getInstance() {
        // Created on the first call; every later call returns the same instance.
        if (instance == null) {
            instance = new ThreadManager();
        }

        return instance;
    }


    /**
     * Stop all running thread
     *
     */
    public void stopAllThread() {

        // Only signals stop and does not wait for the threads to end. Entries are never removed,
        // so later calls signal already stopped instances again.
        for (int i = 0; i < this.lsThreadCnx.size(); i++) {
            AbstractKeepConnexion thread = (AbstractKeepConnexion) lsThreadCnx.get(i);
            thread.stop();
        }

        for (int i = 0; i < this.lsListener.size(); i++) {
            // Every listener entry is the SQL MessageListener; its stop() only sets
            // stopProcessing.
            MessageListener thread = (MessageListener) lsListener.get(i);
            thread.stop();
        }
    }


    /** Add a connection thread to the list
     *
     * @param abstractKeepConnexion The thread
     */
    public void add(AbstractKeepConnexion abstractKeepConnexion) {
        // Called from the AbstractKeepConnexion constructor, once per instance.
        this.lsThreadCnx.add(abstractKeepConnexion);
    }


    /** Add a message listener to the list
     *
     * @param messageListener The listener
     */
    public void add(MessageListener messageListener) {
        this.lsListener.add(messageListener);
    }


}
