package org.ow2.odis.model;

/**
 * Remote administration common to every attribute
 */
public interface AbstractAttributeMBean {

    /**
     * @return the name of the attribute
     */
    public String getName();
}
