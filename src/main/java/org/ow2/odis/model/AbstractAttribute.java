package org.ow2.odis.model;

import java.util.Observable;

import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.Logger;

/**
 * A named element of the configuration, observed by the components built from it
 */
public abstract class AbstractAttribute extends Observable implements AbstractAttributeMBean {

    /**
     * Logger of the attributes
     */
    protected static final Logger LOGGER = Monolog.initialize().getLogger(AbstractAttribute.class.getName());

    /**
     * The owner of this attribute
     */
    private AbstractAttribute parent;

    /**
     * The name declared for this attribute
     */
    private String name;

    /**
     * @param parent the owner
     */
    public AbstractAttribute(AbstractAttribute parent) {
        this.parent = parent;
    }

    /**
     * @return the owner
     */
    public AbstractAttribute getParent() {
        return parent;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the full name of the attribute in the configuration
     */
    public abstract String getPName();
}
