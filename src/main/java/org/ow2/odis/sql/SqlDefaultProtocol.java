package org.ow2.odis.sql;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.odis.connection.context.ContextMessage;
import org.ow2.odis.encoder.GenericEncoder;
import org.ow2.odis.exception.OdisAttributeException;
import org.ow2.odis.model.AbstractConnectionAttribute;

/**
 * class SqlDefaultProtocol.
 */
public class SqlDefaultProtocol
            implements IProtocolIn, IProtocolOut {

    /**
     * The logger.
     */
    static final Logger LOGGER = Monolog.initialize().getLogger(SqlDefaultProtocol.class.getName());
    /**
     * the connection attribute.
     */
    private SqlConnectionAttribute attribute;

    /**
     * Column whose value keys each row in getPayloads and is bound to the acknowledgment query.
     * The "-id" property replaces it.
     */
    private String ID_COLUMN_NAME = "id";

    /**
     * Type name used both to read the id column and as the acknowledgment parameter type. The
     * "-idType" property replaces it.
     */
    private String ID_COLUMN_TYPE = "Integer";

    /**
     * COLUMN_NAME, COLUMN_INDEX and COLUMN_TYPE are positions inside each Object[] built by
     * getColumnProperties.
     */
    private final int COLUMN_NAME = 0;

    private final int COLUMN_INDEX = 1;

    private final int COLUMN_TYPE = 2;

    private String properties = null;

    /**
     * @return a list with a ResultSet of the applied query.
     * @see IProtocolIn#read()
     */
    @SuppressWarnings("unchecked")
    public List read()
    throws OdisAttributeException, SQLException {
        List result = new ArrayList();
        String selectQueryName = attribute.getSelectQueryName();

        // Checked before any database access, so a missing name fails without running a query.
        if (selectQueryName == null || "".equals(selectQueryName)) {
            throw new OdisAttributeException("The select query name is not properly set.");
        }

        // The result can be null when no connection was obtained. getPayloads then yields an empty
        // map and read returns an empty list.
        ResultSet rs = SqlConnectionHelper.executeQuery(attribute.getQuery(selectQueryName));
        // Rows are keyed by id value, so two rows with the same id keep only the later one.
        // HashMap order means rows are not returned in query order.
        Map payloads = getPayloads(rs);
        if (rs != null) {
            // The rows are copied, so the select's statement and cursor are closed at once.
            rs.getStatement().close();
        }
        Set payloadsId = payloads.keySet();

        for (Iterator iterator = payloadsId.iterator(); iterator.hasNext();) {
            Object id = iterator.next();
            result.add(getByte((List) payloads.get(id)));

            // query acknowledgment
            StatementParameterBean parameter = new StatementParameterBean();
            parameter.setType(ID_COLUMN_TYPE);
            parameter.setValue(id);

            StatementParameterBean[] parameters = {parameter};

            // The acknowledgment name is checked inside the loop, so with no rows a missing name
            // goes unnoticed.
            String ackQueryName = attribute.getAckQueryName();
            if (ackQueryName == null || "".equals(ackQueryName)) {
                throw new OdisAttributeException("The acknowledgment query name is not properly set.");
            }
            // One acknowledgment statement runs per id, right after that row is encoded.
            SqlConnectionHelper.execute(attribute.getQuery(ackQueryName), parameters);
        }

        // Closes statements registered more than 600000 ms (ten minutes) ago and drops them from
        // the list. The select just run is younger and stays listed.
        SqlConnectionHelper.closeAllOpenedPreparedStatement(600000);
        return result;
    }


    /**
     * @param message : the contextual message.
     * @return true if the action query ran, false if no query was found or it failed.
     * @see IProtocolOut#write(ContextMessage)
     */
    public boolean write(final ContextMessage message) {
        // Failures below are logged and give false.
        boolean result = true;
        try {
            String query = attribute.getActionQueryString(message);

            // An empty or null query means nothing is executed.
            if ((query == null) || ("".equals(query))) {
                if (LOGGER.isLoggable(BasicLevel.ERROR)) {
                    LOGGER.log(BasicLevel.ERROR, "No sql query found, set the contextual message properly !"); 
                }
                result = false;
            } else {
                SqlConnectionHelper.execute(query,
                        attribute.getParameters(message));
            }
        } catch (Exception e) {
            if (LOGGER.isLoggable(BasicLevel.ERROR)) {
                LOGGER.log(BasicLevel.ERROR, "Exception : " , e);
            }
            result = false;
        }
        return result;
    }

    /**
     * @return false since it is not possible to close a sql connection.
     * @see IProtocolOut#isStreamStillOpen()
     */
    public boolean isStreamStillOpen() {
        // Always reports the stream as not open.
        return false;
    }

    /**
     * @param attribute : the new connection attribute.
     */
    public void setAbstractConnectionAttribute(final AbstractConnectionAttribute attribute) {
        try {
            this.attribute = (SqlConnectionAttribute) attribute;
            if (attribute == null) {
                throw new RuntimeException("setAbstractCnxAttribut with null");
            }
        } catch (Exception e) {
            LOGGER.log(BasicLevel.ERROR, "setAbstractCnxAttribut with null" , e);
        }
    }

    public void setProperties(String properties) throws Exception {
        this.properties = properties;
        processProperties();
    }

    /**
     * Process the properties.
     * @throws Exception Error while processing the properties
     */
    private void processProperties() throws Exception {
        // An empty string leaves the id column name and type at their current values.
        if (!"".equals(properties)) {
            List listProperties = new ArrayList();

            // Split on spaces. StringTokenizer yields no empty tokens, so "-id  ID" with two
            // spaces still gives 2 tokens.
            StringTokenizer st = new StringTokenizer(properties, " "); // pairs of option and value, e.g. "-id ID -idType int"

            while (st.hasMoreElements()) {
                listProperties.add(st.nextToken());
            }

            // Only one or two option/value pairs are accepted: "-id ID" gives 2 tokens, "-id ID
            // -idType int" gives 4, and 3 tokens are rejected.
            if (listProperties.size() == 2 || listProperties.size() == 4) {
                processToken(listProperties, 0);
                // With 2 tokens, index 2 is past the end. processToken absorbs the resulting
                // IndexOutOfBoundsException.
                processToken(listProperties, 2);
            } else {
                throw new Exception("Error while processing  protocol properties" +
                                    " (example of properties : \"-id ID -idType int\")");
            }
        }
    }

    /**
     * @param list the list of properties
     * @param index the index of properties to process
     * @throws Exception Error while processing  protocol properties.
     */
    private void processToken(final List list, final int index) throws Exception {
        try {
            // If the same option appears twice, the second value wins.
            if ("-id".equals(list.get(index))) {
                setID_COLUMN_NAME((String) list.get(index + 1));
            } else if ("-idType".equals(list.get(index))) {
                setID_COLUMN_TYPE((String) list.get(index + 1));
            } else {
                throw new Exception("Error while processing  protocol properties" +
                                    " (example of properties : \"-mode ACK -ack ok\")");
            }
        } catch (IndexOutOfBoundsException e) {
            // only one option/value pair was given
        }
    }
    
    /**
     * Update the connection attribute.
     * @param attribute : the new connection attribute.
     */
    public void setConnectionAttribute(final AbstractConnectionAttribute attribute) {
        try {
            this.attribute = (SqlConnectionAttribute) attribute;
            if (attribute == null) {
                throw new RuntimeException("setConnectionAttribute with null");
            }
        } catch (Exception e) {
            LOGGER.log(BasicLevel.ERROR, "setConnectionAttribute with null" , e);
        }
    }

    /**
     * Get the byte.
     * @param payload_values the payload.
     * @return byte[] the encoded data.
     */
    protected byte[] getByte(final List payload_values) {
        GenericEncoder encoder = new GenericEncoder();
        return encoder.encode(payload_values);
    }

    /**
     * Get the Payloads by transferring the ResultSet.
     * @param rs : The ResultSet to transfer.
     * @return the map of row payloads, keyed by id value.
     * @throws SQLException if a database access error occurs.
     * @throws OdisAttributeException if a value cannot be read.
     */
    @SuppressWarnings("unchecked")
    protected Map getPayloads(ResultSet rs) throws SQLException,
            OdisAttributeException {
        // A null ResultSet gives an empty map.
        Map result = new HashMap();

        if (rs != null) {
            // Metadata is read once, before the rows, and reused for every row.
            List columnProperties = getColumnProperties(rs);

            while (rs.next()) {
                List rowResult = new ArrayList();

                for (Iterator iterator = columnProperties.iterator(); iterator
                        .hasNext();) {
                    Object[] columnProperty = (Object[]) iterator.next();
                    // Each column is read by name with its java.sql.Types code from the metadata.
                    Object[] o = ResultSetHelper.getValue(rs,
                            (String) columnProperty[COLUMN_NAME],
                            ((Integer) columnProperty[COLUMN_TYPE]).intValue());
                    rowResult.add(o);
                }

                // The id is read separately after the columns. If the select also lists the id
                // column, it appears in the payload too.
                Object[] idDescription = ResultSetHelper.getValue(rs, ID_COLUMN_NAME, ID_COLUMN_TYPE);
                // Element 1 of the returned array is used as the map key.
                Object idValue = idDescription[1];

                result.put(idValue, rowResult);
            }
        }

        return result;
    }

    /**
     * Get the columns properties of the ResultSet.
     * @param rs : The ResultSet.
     * @return the list of properties. Each property is associated with an Object[] which respect the following index : 
     * COLUMN_NAME = 0; COLUMN_INDEX = 1; COLUMN_TYPE = 2.
     * @throws SQLException if the metadata cannot be read.
     */
    @SuppressWarnings("unchecked")
    private List getColumnProperties(ResultSet rs) throws SQLException {
        ResultSetMetaData metadata = rs.getMetaData();
        List result = new ArrayList();

        // JDBC column indexes start at 1 and run up to getColumnCount inclusive.
        for (int i = 1; i <= metadata.getColumnCount(); i++) {
            String name = metadata.getColumnName(i);
            Integer typeSQL = metadata.getColumnType(i);
            Integer columnIndex = i;

            Object[] property = {name, columnIndex, typeSQL};
            result.add(property);
        }
        return result;
    }

    /**
     * @return the ID_COLUMN_NAME.
     */
    public String getID_COLUMN_NAME() {
        return ID_COLUMN_NAME;
    }

    /**
     * @return the ID_COLUMN_TYPE.
     */
    public String getID_COLUMN_TYPE() {
        return ID_COLUMN_TYPE;
    }

    /**
     * @param id_column_name the ID_COLUMN_NAME to set.
     */
    public void setID_COLUMN_NAME(String id_column_name) {
        this.ID_COLUMN_NAME = id_column_name;
    }

    /**
     * @param id_column_type the ID_COLUMN_TYPE to set.
     */
    public void setID_COLUMN_TYPE(String id_column_type) {
        this.ID_COLUMN_TYPE = id_column_type;
    }

    /**
     * @return the properties.
     */
    public String getProperties() {
        return properties;
    }


}
