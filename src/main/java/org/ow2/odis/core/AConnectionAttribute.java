package org.ow2.odis.core;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Objects;

import org.jdom.Element;
import org.objectweb.util.monolog.api.BasicLevel;
import org.ow2.odis.connection.socket.OdisProtocol;
import org.ow2.odis.exception.OdisAttributeException;
import org.ow2.odis.model.AbstractAttribute;
import org.ow2.odis.model.AbstractConnectionAttribute;
import org.ow2.odis.sql.IProtocolIn;
import org.ow2.odis.sql.IProtocolOut;
import org.ow2.odis.util.CheckUtilities;

/**
 * Holds the declared settings of one connection (protocol classes, buffer limits, timeout, server
 * side) and the live counters of its IN buffer. Declared numbers are kept as strings and parsed
 * only in checkProperties, so a bad value is reported there rather than when the XML is read.
 */
public abstract class AConnectionAttribute extends AbstractConnectionAttribute {

    // different properties

    /** Property server side. */
    public static final String PROPERTY_SERVER_SIDE = "SERVER_SIDE";

    /** Property protocol in. */
    static final String PROPERTY_PROTOCOL_IN = "PROTOCOL_IN";

    /** Property protocol out. */
    static final String PROPERTY_PROTOCOL_OUT = "PROTOCOL_OUT";

    /** Property properties. */
    static final String PROPERTY_PROPERTIES = "PROPERTIES";

    /** Property IN value. */
    public static final String PROPERTY_IN = "IN";

    /** Property OUT value. */
    public static final String PROPERTY_OUT = "OUT";

    /** Property TIMEOUT. */
    public static final String PROPERTY_TIMEOUT = "TIMEOUT";

    /** Property size byte max. */
    private static final String PROPERTY_SIZE_BYTE_MAX = "SIZE_BYTE_MAX";

    /** Property size max object. */
    private static final String PROPERTY_SIZE_MAX_OBJECT = "SIZE_MAX_OBJET";

    /** Max size object, default. */
    private int sizeMaxObject = 5000;

    /** Max size object (declared). */
    private String strSizeMaxObject = "5000";

    /** Max size message, default. */
    private int sizeByteMax = 100000;

    /** Max size message (declared). */
    private String strSizeByteMax = "100000";

    /** Name of the class of protocolIn */
    private String protocolIn = OdisProtocol.class.getName();

    /** Default name of the class of protocolOut */
    private String defaultProtocolOut = OdisProtocol.class.getName();

    /** Default name of the class of protocolIn */
    private String defaultProtocolIn = OdisProtocol.class.getName();


    /** Name of the class of protocolOut */
    private String protocolOut = OdisProtocol.class.getName();

    /** Version expected for the protocolIn class (if needed) */
    protected String protocolInVersion = "1";

    /** Version expected for the protocolOut class (if needed) */
    protected String protocolOutVersion = "1";

    /** For SOCKET, declared if the connection is in server or client side. */
    private String serverSide = PROPERTY_IN;

    /**
     * 0 : machine state not alarming, 1 : machine state too many entry to
     * treat.cf PROPERTY_SIZE_MAX_OBJECT==> the buffer could be saturate
     */
    private int state = 0;

    /** Size (bytes) of the buffer (0 - empty - as default) */
    private long sizeByte = 0;

    /** Properties for protocolIn */
    private String protocolInProperties = "";

    /** Properties for protocolOut */
    private String protocolOutProperties = "";

    /** timeOut value. */
    private int timeOut = 0;

    /** 0 : default. */
    private String strTimeOut = "0";

    /** Minimal number of threaded client request. */
    private int minClient = 0;

    /** Declared minimal number of threaded client request. */
    private String strMinClient = "0";

    /** Messages present / messages treated. */
    private int numberMessage = 0;

    /** Number of connexions established. */
    private int numberConnexion = 0;

    /**
     * @param parent the owner
     */
    public AConnectionAttribute(AbstractAttribute parent) {
        // The abstract hooks below run inside this constructor, before any subclass field
        // initialisers, so an implementation must not rely on its own fields being set yet. They
        // replace the OdisProtocol defaults set by the field initialisers above.
        super(parent);
        setDefaultProtocolIn();
        setDefaultProtocolOut();
        // Copy only after the hooks, so that until the XML says otherwise the current protocols
        // equal the subclass defaults that writeXML compares against.
        protocolIn = defaultProtocolIn;
        protocolOut = defaultProtocolOut;
    }

    /**
     * Set the defaultProtocolIn value
     */
    protected abstract void setDefaultProtocolIn();

    /**
     * Set the defaultProtocolOut value
     */
    protected abstract void setDefaultProtocolOut();
    
  /**
     * Check equality for another object.
     * @param o other object.
     * @return true if o equal this false else.
     */
    public boolean equals(Object o) {
        boolean result = false;
        AConnectionAttribute cmp = null;
        // First check that the instance is an AConnectionAttribute
        // and get a reference on it.
        try {
            // An object of any other type gives false through this cast failure rather than
            // through an instanceof test.
            cmp = (AConnectionAttribute) o;
        } catch (ClassCastException e) {
            return false;
        }

        result = super.equals(o);

        // Local fields are compared only when the parent part matches, so a conflict is traced
        // only for connections that are otherwise the same.
        if(result){
	        // Compare some attributes.
	        result &= Objects.equals(protocolIn, cmp.protocolIn);
	        result &= Objects.equals(protocolInProperties, cmp.protocolInProperties);
	        result &= Objects.equals(protocolOut, cmp.protocolOut);
	        result &= Objects.equals(protocolOutProperties, cmp.protocolOutProperties);
	        result &= Objects.equals(serverSide, cmp.serverSide);
	        // Numeric settings are compared as declared strings, not as parsed values: "0100" and
	        // "100" count as different.
	        result &= Objects.equals(strMinClient, cmp.strMinClient);
	        result &= Objects.equals(strSizeByteMax, cmp.strSizeByteMax);
	        result &= Objects.equals(strSizeMaxObject, cmp.strSizeMaxObject);
	        result &= Objects.equals(strTimeOut, cmp.strTimeOut);

            if(!result){
                // Reports the differing declarations before false is returned.
                traceOnConfictualConnection(cmp);
            }
        }
        
        return result;
    }

    /**
     * @return number of bytes in the IN buffer
     */
    public long getSizeByte() {
        return sizeByte;
    }

    /**
     * Increment the size of the queue
     * @param value size in byte of the last message analyzed
     */
    public void incSizeByte(long value) {
        // Negative values shrink the size; ackMessage passes minus the payload length of the
        // removed message.
        this.sizeByte += value;
    }

    /**
     * Increment the number of message not received
     * @param value number of new message not received
     */
    public void incNumberMessage(int value) {
        numberMessage += value;
    }

    /**
     * Increment the number of connexion not received
     * @param value number of new connection not received
     */
    public void incNumberConnexion(int value) {
        numberConnexion += value;
    }

    /**
     * Set all properties from the XML declaration file
     *
     * @param cnxDeclaration Element
     */
    public void subSetter(Element cnxDeclaration) {
        Element element;
        // Every element recognised below is removed from this list; whatever is left at the end is
        // reported as unused by checkUnusedProperties.
        List lsUnusedProperties = cnxDeclaration.getChildren();

        // If defined, the property SERVER_SIDE
        element = cnxDeclaration.getChild(PROPERTY_SERVER_SIDE);
        if (element != null) {
            // change value only when new value find (no default value here)
            serverSide = element.getAttributeValue("value", serverSide);
            lsUnusedProperties.remove(element);
        }

        // If defined, the property TIMEOUT
        element = cnxDeclaration.getChild(PROPERTY_TIMEOUT);
        if (element != null) {
            // change value only when new value find (no default value here)
            strTimeOut = element.getAttributeValue("value", strTimeOut);
            lsUnusedProperties.remove(element);
        }

        // If defined, the property PROPERTY_SIZE_BYTE_MAX
        element = cnxDeclaration.getChild(PROPERTY_SIZE_BYTE_MAX);
        if (element != null) {
            // change value only when new value find (no default value here)
            strSizeByteMax = element.getAttributeValue("value", strSizeByteMax);
            lsUnusedProperties.remove(element);
        }

        // If defined, the property PROPERTY_SIZE_MAX_OBJECT
        element = cnxDeclaration.getChild(PROPERTY_SIZE_MAX_OBJECT);
        if (element != null) {
            // change value only when new value find (no default value here)
            strSizeMaxObject = element.getAttributeValue("value", strSizeMaxObject);
            lsUnusedProperties.remove(element);
        }

        // Must run before the unused check, or PROTOCOL_IN and PROTOCOL_OUT would be reported as
        // unknown.
        subSubSetter(cnxDeclaration, lsUnusedProperties );

        CheckUtilities.checkUnusedProperties(lsUnusedProperties, LOGGER);

    }


    /**
     * @param cnxDeclaration
     */
    public void subSubSetter(Element cnxDeclaration, List lsUnusedProperties) {

        Element element = null;

        // If defined, the property PROTOCOL_IN
        element = cnxDeclaration.getChild(PROPERTY_PROTOCOL_IN);
        if (element != null) {
            // change value only when new value find (no default value here)
            protocolIn = element.getAttributeValue("value", protocolIn);

            // Retrieve the properties for this protocolIn
            Element subElement = element.getChild(PROPERTY_PROPERTIES);
            // The nested PROPERTIES element is optional; without it the previous properties string
            // stays.
            if( subElement != null) {
                protocolInProperties = subElement.getAttributeValue("value", protocolInProperties );
            }

            lsUnusedProperties.remove(element);
        }

        // If defined, the property PROTOCOL_OUT
        element = cnxDeclaration.getChild(PROPERTY_PROTOCOL_OUT);
        if (element != null) {
            // change value only when new value find (no default value here)
            protocolOut = element.getAttributeValue("value", protocolOut);

            // Retrieve the properties for this protocolOut
            Element subElement = element.getChild(PROPERTY_PROPERTIES);
            // Same rule as for PROTOCOL_IN: without a nested PROPERTIES element the previous
            // string stays.
            if( subElement != null) {
                protocolOutProperties = subElement.getAttributeValue("value", protocolOutProperties );
            }
            lsUnusedProperties.remove(element);
        }
    }

    /**
     * Getter : type of connection (SOCKET...)
     *
     * @return String
     */
    public String getTypeCnx() {
        return "SOCKET";
    }

    /**
     * Create the protocolIn instance based on the current property
     *
     * @return The protocolIn
     * @throws OdisAttributeException
     */
    public IProtocolIn createProtocolInInstance() throws OdisAttributeException {
        IProtocolIn result = null;

        try {

            // A class that does not implement IProtocolIn fails on this cast and is logged below
            // by name; any other failure is wrapped without extra logging.
            result = (IProtocolIn) CheckUtilities.createInstance(protocolIn, protocolInVersion, "protocolIn", LOGGER);
            result.setProperties(protocolInProperties);
            result.setConnectionAttribute(this);

        } catch (ClassCastException e) {

            StringBuffer buff = new StringBuffer("protocolIn class \"");
            buff.append(protocolIn);
            buff.append("\" is invalid");
            LOGGER.log(BasicLevel.ERROR, buff.toString());
            throw new OdisAttributeException(buff.toString(), e);
        } catch (Exception e) {
            throw new OdisAttributeException(e);
        }

        return result;
    }

    /**
     * Create the protocolOut instance based on the current property
     *
     * @return The protocolOut
     * @throws OdisAttributeException
     */
    public IProtocolOut createProtocolOutInstance() throws OdisAttributeException {
        IProtocolOut result = null;

        try {

            // A class that does not implement IProtocolOut fails on this cast and is logged below
            // by name.
            result = (IProtocolOut) CheckUtilities.createInstance(protocolOut, protocolOutVersion, "protocolOut", LOGGER);
            result.setProperties(protocolOutProperties);
   

            result.setConnectionAttribute(this);

        } catch (ClassCastException e) {

            StringBuffer buff = new StringBuffer("protocolOut class \"");
            buff.append(protocolOut);
            buff.append("\" is invalid");
            LOGGER.log(BasicLevel.ERROR, buff.toString());
            throw new OdisAttributeException(buff.toString(), e);
        } catch (Exception e) {
            throw new OdisAttributeException(e);
        }

        return result;
    }

    /**
     * @throws OdisAttributeException if one or more properties is invalid
     */
    public void checkProperties() throws OdisAttributeException {

        // Errors are collected instead of thrown one by one, so a single exception lists every bad
        // property.
        StringBuffer buff = new StringBuffer();

        try {
            // On a parse failure the previous int value is kept; only a valid string replaces it.
            setTimeOut(Integer.parseInt(strTimeOut));
        } catch (NumberFormatException e) {
            buff = concatException(buff, PROPERTY_TIMEOUT, strTimeOut, e);
        }
        try {
            // setSizeByteMax also notifies observers, so a successful check can trigger updates
            // elsewhere.
            setSizeByteMax(Integer.parseInt(strSizeByteMax));
        } catch (NumberFormatException e) {
            buff = concatException(buff, PROPERTY_SIZE_BYTE_MAX, strSizeByteMax, e);
        }
        try {
            setSizeObjectMax(Integer.parseInt(strSizeMaxObject));
        } catch (NumberFormatException e) {
            buff = concatException(buff, PROPERTY_SIZE_MAX_OBJECT, strSizeMaxObject, e);
        }
        // check value for enum field
        if ((!serverSide.equals(PROPERTY_IN)) && (!serverSide.equals(PROPERTY_OUT))) {
            buff = concatException(buff, PROPERTY_SERVER_SIDE, serverSide, null);
        }

        // Subclass checks write into the same buffer before the decision to throw.
        checkProperties( buff );

        // An empty buffer means every check passed.
        if (!"".equals(buff.toString())) {
            LOGGER.log(BasicLevel.ERROR, buff.toString());
            throw new OdisAttributeException(buff.toString());
        } 

    }

    /**
     * Check properties, and fill the string buffer buff in case of failure
     * @param buff the string buffer to fill in
     */
    protected abstract void checkProperties( StringBuffer buff);

    /**
     * check all others properties
     *
     * @param buff
     */
    public void subCheckProperties(StringBuffer buff) {
        try { 
            // The instances are built only to prove the configured classes load and match their
            // interfaces; they are then discarded.
            createProtocolInInstance();
        } catch (OdisAttributeException e) {
            buff = concatException(buff, PROPERTY_PROTOCOL_IN, protocolIn, e);
        }
        try { 
            createProtocolOutInstance();
        } catch (OdisAttributeException e) {
            buff = concatException(buff, PROPERTY_PROTOCOL_OUT, protocolOut, e);
        }
    }

    /**
     * @return the protocolIn
     */
    public String getProtocolIn() {
        return protocolIn;
    }

    /**
     * @param pProtocolIn the protocolIn to set
     */
    public void setProtocolIn(String pProtocolIn) {
        this.protocolIn = pProtocolIn;
    }

    /**
     * @return the protocolOut
     */
    public String getProtocolOut() {
        return protocolOut;
    }

    /**
     * @param pProtocolOut the protocolOut to set
     */
    public void setProtocolOut(String pProtocolOut) {
        this.protocolOut = pProtocolOut;
    }

    /**
     * @param side
     */
    public void setServerSide(String side) {
        if (PROPERTY_IN.equals(side)) {
            serverSide = PROPERTY_IN;
        } else if (PROPERTY_OUT.equals(side)) {
            serverSide = PROPERTY_OUT;
        } else {
            LOGGER.log(BasicLevel.ERROR, new StringBuffer().append("unknown value ").append(side).append(" for ").append(PROPERTY_SERVER_SIDE).append(" 's property").toString());
        }
    }

    /**
     * @return the serverSide
     */
    public String getServerSide() {
        return serverSide;
    }

    /**
     * Set the SizeObjectMax
     * @param sizeMax value to set
     */
    public void setSizeObjectMax(int sizeMax) {
        sizeMaxObject = sizeMax;
    }

    /**
     * Get the SizeObjectMax value
     * @return size max Object
     */
    public int getSizeObjectMax() {
        return sizeMaxObject;
    }

    /**
     * Get the SizeByteMax value
     * @return size max Byte
     */
    public int getSizeByteMax() {
        return sizeByteMax;
    }

    /**
     * Set the SizeByteMax
     * @param pValue
     */
    public void setSizeByteMax(int pValue) {
        sizeByteMax = pValue;
        // notify the observers of the change
        setChanged();
        // Observers receive this attribute as the argument.
        notifyObservers(this);
    }

    /**
     * @return the state
     */
    public int getState() {
        return state;
    }

    /**
     * Change the state FULL.
     * @param pState the state to set
     */
    public void setState(int pState) {
        state = pState;
    }

    /**
     * State in String, cnx will be displayed for administration
     * @return cnx state (0 -> READY, 1 -> NOT READY)
     */
    public String getStateString() {
        // Any state other than 0 shows as NOT READY.
        return state == 0 ? "READY" : "NOT READY";
    }

    /**
     * @return number of messages treated
     */
    public int getNumberMessage() {
        return numberMessage;
    }

    /**
     * @return number of connexions opened
     */
    public int getNumberConnexion() {
        return numberConnexion;
    }

    /**
     * @return the timeOut
     */
    public int getTimeOut() {
        return timeOut;
    }

    /**
     * @param pTimeOut the timeOut to set
     */
    public void setTimeOut(int pTimeOut) {
        timeOut = pTimeOut;
    }

    /**
     * Write the Connection with Socket mechanism properties to the OutputStream
     * We have to put the Connection isn't useless properties. And also the
     * internal properties.
     * @param out file to write in
     * @param full parameter (full meaning that we have to put all connections
     *        attributes in opposition to the only not defaulted ones)
     * @throws IOException if any error 
     */
    public void writeXML(OutputStream out, boolean full) throws IOException {

        writeXMLCNXUtilities(out, 2, PROPERTY_SERVER_SIDE, getServerSide(),
            "", full);

        //case of parameters given
        if (protocolInProperties!=null  && !"".equals(protocolInProperties)){
            // With properties, PROTOCOL_IN is written as an open element holding a nested
            // PROPERTIES at indent 3, then closed: the same shape subSubSetter reads back.
            writeXMLCNXUtilities(out, 2, PROPERTY_PROTOCOL_IN, false,
                    "value", protocolIn);
            writeXMLCNXUtilities(out, 3, PROPERTY_PROPERTIES, protocolInProperties,
                    "", full);
            writeXMLCNXUtilities(out, 2, PROPERTY_PROTOCOL_IN, true);
        } else {  // no parameters for the protocol
            // Without properties a single element is written, with the default passed alongside
            // the current value.
            writeXMLCNXUtilities(out, 2, PROPERTY_PROTOCOL_IN, getProtocolIn(), defaultProtocolIn, full);
        }

        //case of parameters given
        if (protocolOutProperties!=null  && !"".equals(protocolOutProperties)){
            // Same nested shape as PROTOCOL_IN when protocolOut has properties.
            writeXMLCNXUtilities(out, 2, PROPERTY_PROTOCOL_OUT, false,
                            "value", protocolOut);
            writeXMLCNXUtilities(out, 3, PROPERTY_PROPERTIES, protocolOutProperties,
                    "", full);
            writeXMLCNXUtilities(out, 2, PROPERTY_PROTOCOL_OUT, true);
        } else {  // no parameters for the protocol
            writeXMLCNXUtilities(out, 2, PROPERTY_PROTOCOL_OUT, getProtocolOut(), defaultProtocolOut, full);
        }
    }

    /**
     * @param defaultProtocolOut the defaultProtocolOut to set
     */
    public void setDefaultProtocolOut(String defaultProtocolOut) {
        this.defaultProtocolOut = defaultProtocolOut;
    }

    /**
     * @param defaultProtocolIn the defaultProtocolIn to set
     */
    public void setDefaultProtocolIn(String defaultProtocolIn) {
        this.defaultProtocolIn = defaultProtocolIn;
    }

    /**
     * @return the protocolInProperties
     */
    public String getProtocolInProperties() {
        return protocolInProperties;
    }

    /**
     * @param protocolInProperties the protocolInProperties to set
     */
    public void setProtocolInProperties(String protocolInProperties) {
        this.protocolInProperties = protocolInProperties;
    }

    /**
     * @return the protocolOutProperties
     */
    public String getProtocolOutProperties() {
        return protocolOutProperties;
    }

    /**
     * @param protocolOutProperties the protocolOutProperties to set
     */
    public void setProtocolOutProperties(String protocolOutProperties) {
        this.protocolOutProperties = protocolOutProperties;
    }
}
