package org.ow2.odis.connection;

import org.ow2.odis.connection.context.IContextualConnectionOut;
import org.ow2.odis.model.AbstractAttribute;
import org.ow2.odis.model.AbstractConnectionAttribute;

/**
 * Creates the connections and the attributes of one type of connection
 */
public abstract class AbstractConnectionfactory {

    /**
     * @param attribut the declaration of the connection
     * @return a new OUT connection
     */
    public abstract IContextualConnectionOut newContextualConnexionOut(AbstractConnectionAttribute attribut);

    /**
     * @param attribut the declaration of the connection
     * @return a new IN connection
     */
    public abstract IConnectionIn newConnectionIn(AbstractConnectionAttribute attribut);

    /**
     * @param parent the owner
     * @return a new declaration of connection
     */
    public abstract AbstractConnectionAttribute newAttribute(AbstractAttribute parent);

    /**
     * @return the name of the type of connection
     */
    protected abstract String getTypeName();
}
