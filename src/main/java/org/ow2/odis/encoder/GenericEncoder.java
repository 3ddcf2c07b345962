package org.ow2.odis.encoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.List;

/**
 * Turns a row into a payload by Java serialization
 */
public class GenericEncoder {

    /**
     * @param values the row: a list of [column name, value, class name] arrays
     * @return the serialized list
     */
    public byte[] encode(List values) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(values);
            out.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }
}
