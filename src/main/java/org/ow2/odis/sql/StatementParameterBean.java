/*
 * Holds one prepared-statement parameter, either an object value or a raw byte payload, plus a
 * type string, and binds it to a statement at a given index. Callers fill it through the setters,
 * then call setInStatement, which hands the chosen data and the type to ResultSetHelper.
 */
package org.ow2.odis.sql;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.odis.exception.OdisAttributeException;

public class StatementParameterBean {

    /**
     * Shared by all instances and used only for debug tracing of bindings.
     */
    static final Logger LOGGER = Monolog.initialize().getLogger(StatementParameterBean.class.getName());

    private Object value;

    /**
     * When non-null, this is bound instead of value.
     */
    private byte[] payload;

    /**
     * Passed unchanged to ResultSetHelper with whichever data is bound.
     */
    private String type;

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setInStatement(PreparedStatement pstmt,
                               int parameterIndex) throws SQLException,
                                                          OdisAttributeException {
        // The check skips building the message when debug is off.
        if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
            LOGGER.log(BasicLevel.DEBUG, new StringBuffer("setInStatement: parameterIndex=")
                                           .append(parameterIndex)
                                           .append(" - value=")
                                           .append(value)
                                           .append(" - payload=")
                                           .append(payload)
                                           .append(" - type=")
                                           .append(type)
                                           .toString());
        }

        // The payload wins whenever it is set: with a payload and a value of "abc", only the
        // payload is bound.
        if (payload != null) {
            ResultSetHelper.setInStatement(pstmt, parameterIndex, type, payload);
        } else {
            ResultSetHelper.setInStatement(pstmt, parameterIndex, type, value);
        }
    }

}
