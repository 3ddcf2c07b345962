package org.ow2.odis.connection.context;

/**
 * A message: its payload and its context
 */
public class ContextMessage {

    /** The payload */
    private final byte[] payload;

    /** The context */
    private final Context context;

    /**
     * @param payload the payload
     * @param context the context
     */
    public ContextMessage(byte[] payload, Context context) {
        this.payload = payload;
        this.context = context;
    }

    /**
     * @return the payload
     */
    public byte[] getPayload() {
        return payload;
    }

    /**
     * @return the context
     */
    public Context getContext() {
        return context;
    }
}
