package org.ow2.odis.connection.context;

/**
 * What a message carries beside its payload: the service that produced it and, for the SQL
 * connection, the action query (identity), its values (subIdentity) and their types (detail)
 */
public class Context {

    /** The service name */
    private String serviceName;

    /** The service type */
    private String serviceType;

    /** The identity */
    private String identity;

    /** The sub identity */
    private String subIdentity;

    /** The detail */
    private String detail;

    /**
     * @param serviceName the service name
     * @param serviceType the service type
     */
    public Context(String serviceName, String serviceType) {
        this.serviceName = serviceName;
        this.serviceType = serviceType;
    }

    /**
     * @return the service name
     */
    public String getServiceName() {
        return serviceName;
    }

    /**
     * @return the identity
     */
    public String getIdentity() {
        return identity;
    }

    /**
     * @param identity the identity to set
     */
    public void setIdentity(String identity) {
        this.identity = identity;
    }

    /**
     * @return the sub identity
     */
    public String getSubIdentity() {
        return subIdentity;
    }

    /**
     * @param subIdentity the sub identity to set
     */
    public void setSubIdentity(String subIdentity) {
        this.subIdentity = subIdentity;
    }

    /**
     * @return the detail
     */
    public String getDetail() {
        return detail;
    }

    /**
     * @param detail the detail to set
     */
    public void setDetail(String detail) {
        this.detail = detail;
    }
}
