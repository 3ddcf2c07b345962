package org.ow2.odis.sql;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jdom.Element;
import org.objectweb.util.monolog.api.BasicLevel;
import org.ow2.odis.connection.context.ContextMessage;
import org.ow2.odis.core.AConnectionAttribute;
import org.ow2.odis.exception.OdisAttributeException;
import org.ow2.odis.model.AbstractAttribute;
import org.ow2.odis.model.Const;

/**
 * Configuration of one SQL connection. subSetter reads it from XML, checkProperties validates and
 * parses it once, and writeXML writes it back out.
 */
public class SqlConnectionAttribute extends AConnectionAttribute implements SqlConnectionAttributeMBean {

	/**
	 * Set by the first checkProperties call, which makes later calls do nothing. Raw values
	 * changed after that are never parsed again.
	 */
	private boolean isInitialized = false;

	public static final String PROPERTY_IN = "IN";

	public static final String PROPERTY_ACTION_QUERIES = "ACTION_QUERIES";

	public static final String PROPERTY_URL = "URL";

	public static final String PROPERTY_LOGIN = "LOGIN";

	public static final String PROPERTY_PASSWORD = "PASSWORD";

	public static final String PROPERTY_DRIVER = "DRIVER";

	public static final String PROPERTY_ACTION_SELECT = "ACTION_SELECT";

	public static final String PROPERTY_INTERVAL = "INTERVAL";

	public static final String PROPERTY_ACTION_ACKNOWLEDGMENT = "ACTION_ACKNOWLEDGMENT";

	public static final String PROPERTY_ACTION_QUERY = "ACTION_QUERY";

	public static final String PROPERTY_POOL_SIZE = "POOL_SIZE";

	public static final String PROPERTY_DATE_FORMAT = "DATE_FORMAT";

	private String driver = "";
	private String database = "";
	private String login = "";
	private String password = "";

	private String selectQueryName;
	/**
	 * Raw INTERVAL text from the XML. interval is only updated from it in checkProperties and
	 * keeps 1000 when the text is absent or empty.
	 */
	private String strInterval;
	private int interval = 1000;
	private String ackQueryName;

	/**
	 * The live name-to-query map that lookups use. actionQueriesList holds the raw [name, text]
	 * pairs from XML until checkProperties copies them in.
	 */
	private Map actionQueries = new HashMap();
	private String[][] actionQueriesList;

	private String url = "";

	private int defaultPoolSize = 5;
	/**
	 * Raw POOL_SIZE text. poolSize keeps the default of 5 until checkProperties parses this.
	 */
	private String strPoolSize;
	private int poolSize = defaultPoolSize;

	/**
	 * Also passed to writeXML as the default value for DATE_FORMAT.
	 */
	private String defaultDateFormat = "yyyy/MM/dd HH.mm.ss";
	private String dateFormat = defaultDateFormat;

	/**
	 * Constructeur
	 */
	public SqlConnectionAttribute(AbstractAttribute parent) {
		super(parent);
	}

	/**
	 * Est-ce que les deux configurations sont identiques?
	 * 
	 * @param obj
	 *            the configuration to compare with
	 * @return true if both configurations are identical
	 */
	public boolean equals(Object obj) {
		boolean result = false;
		SqlConnectionAttribute copy = null;
		// Any object of another class makes the cast fail, so equals returns false.
		try {
			copy = (SqlConnectionAttribute) obj;
		} catch (ClassCastException e) {
			return false;
		}
		// The common attributes are compared first. The SQL fields are only compared, and a
		// mismatch traced, when those already match.
		result = super.equals(obj);
		if (result) {
			result &= Objects.equals(driver, copy.driver);
			result &= Objects.equals(database, copy.database);
			result &= Objects.equals(url, copy.url);
			result &= Objects.equals(login, copy.login);
			result &= Objects.equals(password, copy.password);
			result &= Objects.equals(strInterval, copy.strInterval);
			result &= Objects.equals(selectQueryName, copy.selectQueryName);
			result &= Objects.equals(ackQueryName, copy.ackQueryName);
			result &= Objects.equals(dateFormat, copy.dateFormat);
			// Action queries are compared through their rendered text, not map to map.
			result &= Objects.equals(getActionQueriesAsString(), copy.getActionQueriesAsString());
			if (!result) {
				traceOnConfictualConnection(copy);
			}
		}
		return result;
	}

	/**
	 * Position les valeurs
	 * 
	 * @param declaration
	 *            the XML declaration of the connection
	 */
	public void subSetter(Element declaration) {
		// JDOM returns the live child list, so each remove below also detaches that child from
		// declaration.
		List lsUnusedProperties = declaration.getChildren();
		Element element = declaration.getChild(PROPERTY_DRIVER);
		if (element != null) {
			// A missing "value" attribute keeps the current field value.
			driver = element.getAttributeValue("value", driver);
			lsUnusedProperties.remove(element);
		}

		element = declaration.getChild(PROPERTY_LOGIN);
		if (element != null) {
			login = element.getAttributeValue("value", login);
			lsUnusedProperties.remove(element);
		}

		element = declaration.getChild(PROPERTY_PASSWORD);
		if (element != null) {
			password = element.getAttributeValue("value", password);
			lsUnusedProperties.remove(element);
		}

		element = declaration.getChild(PROPERTY_URL);
		if (element != null) {
			url = element.getAttributeValue("value", url);
			lsUnusedProperties.remove(element);
		}

		// The IN sub-elements are only read. Removing the IN element takes them away with it.
		element = declaration.getChild(PROPERTY_IN);
		if (element != null) {
			Element subElement = element.getChild(PROPERTY_INTERVAL);
			if (subElement != null) {
				strInterval = subElement.getAttributeValue("value", strInterval);
			}

			subElement = element.getChild(PROPERTY_ACTION_SELECT);
			if (subElement != null) {
				selectQueryName = subElement.getAttributeValue("value", selectQueryName);
			}

			subElement = element.getChild(PROPERTY_ACTION_ACKNOWLEDGMENT);
			if (subElement != null) {
				ackQueryName = subElement.getAttributeValue("value", ackQueryName);
			}

			lsUnusedProperties.remove(element);
		}

		element = declaration.getChild(PROPERTY_ACTION_QUERIES);
		if (element != null) {
			List listElement = element.getChildren(PROPERTY_ACTION_QUERY);
			Iterator iterator = listElement.iterator();
			int nbAction = 0;
			// One row per ACTION_QUERY child: [name attribute, or "" when missing, element text].
			// Names and queries are not checked until checkProperties.
			actionQueriesList = new String[listElement.size()][2];
			while (iterator.hasNext()) {
				Element subElement = (Element) iterator.next();
				String query[] = { subElement.getAttributeValue("name", ""), subElement.getText() };
				actionQueriesList[nbAction++] = query;
			}
			lsUnusedProperties.remove(element);
		}

		element = declaration.getChild(PROPERTY_POOL_SIZE);
		if (element != null) {
			strPoolSize = element.getAttributeValue("value", strPoolSize);
			lsUnusedProperties.remove(element);
		}

		element = declaration.getChild(PROPERTY_DATE_FORMAT);
		if (element != null) {
			dateFormat = element.getAttributeValue("value", dateFormat);
			lsUnusedProperties.remove(element);
		}

		// Must stay last: the removals above leave only the properties this class did not consume
		// for the parent to handle.
		super.subSetter(declaration);
	}

	/**
	 * retourne le type de la connexion
	 * 
	 * @return le type de la connexion
	 */
	public String getTypeConnection() {
		return "SQL";
	}

	/**
	 * Appends one line per problem to buff. DRIVER, LOGIN, URL and DATE_FORMAT must be non-empty.
	 * A non-empty date format is passed to ResultSetHelper through a static call.
	 */
	public void checkProperties(StringBuffer buff) {
		if (!isInitialized) {
			if ("".equals(driver)) {
				buff.append(PROPERTY_DRIVER + " is mandatory.").append(Const.EOL);
			}
			if ("".equals(login)) {
				buff.append(PROPERTY_LOGIN + " is mandatory.").append(Const.EOL);
			}
			if ("".equals(url)) {
				buff.append(PROPERTY_URL + " is mandatory.").append(Const.EOL);
			}
			if ("".equals(dateFormat)) {
				buff.append(PROPERTY_DATE_FORMAT + " is mandatory.").append(Const.EOL);
			} else {
				ResultSetHelper.setDateFormat(dateFormat);
			}
			if ((strPoolSize != null) && (!"".equals(strPoolSize))) {
				try {
					// Any int is accepted, including 0 or a negative value. Non-numeric text
					// leaves poolSize at its previous value and adds an error line.
					poolSize = Integer.parseInt(strPoolSize);
				} catch (NumberFormatException e) {
					buff.append(PROPERTY_POOL_SIZE + " must be an integer.").append(Const.EOL);
				}
			}
			if ((strInterval != null) && (!"".equals(strInterval))) {
				try {
					interval = Integer.parseInt(strInterval);
				} catch (NumberFormatException e) {
					buff.append(PROPERTY_INTERVAL + " must be an integer.").append(Const.EOL);
				}
			}
			if (actionQueriesList != null) {
				try {
					// Stops at the first duplicate or empty entry. Entries added before it stay in
					// the map.
					setActionQueries(actionQueriesList);
				} catch (OdisAttributeException e) {
					buff.append(e.getMessage()).append(Const.EOL);
				}
			}
			// Set even when errors were appended, so a second call neither re-parses nor
			// re-reports.
			isInitialized = true;
		}
	}

	/**
	 * Gets the queriesAsString attribute of the SqlConnectionAttribute object
	 * 
	 * @return The actionQueriesAsString value
	 */
	public String getActionQueriesAsString() {
		// Renders the map as, for example, "[[a] SELECT 1, [b] SELECT 2]", in HashMap key order.
		// An empty map renders as "]".
		StringBuffer buffer = new StringBuffer();

		Iterator iterator = actionQueries.keySet().iterator();
		while (iterator.hasNext()) {
			// An empty buffer means this is the first entry, which gets the opening bracket.
			if ("".equals(buffer.toString())) {
				buffer.append("[");
			} else {
				buffer.append(", ");
			}
			String name = (String) iterator.next();
			String query = "";
			try {
				query = getQuery(name);
			} catch (OdisAttributeException e) {
				// Reached only when the stored query is null or empty. The entry is then rendered
				// with an empty query.
				if (LOGGER.isLoggable(BasicLevel.ERROR)) {
					LOGGER.log(BasicLevel.DEBUG, e.getClass() + " " + e.getMessage());
				}
			}
			buffer.append("[").append(name).append("] ").append(query);
		}
		buffer.append("]");

		return buffer.toString();
	}

	/**
	 * Returns the queries as {@link Map}. Each entry is the name of an action query and its related query {@link String}.
	 * 
	 * @return The actionQueries value
	 */
	public Map getActionQueries() {
		// Returns the field itself, so changes made by the caller apply to this configuration.
		return actionQueries;
	}

	/**
	 * Returns the query as {@link java.lang.String} with the specified name
	 * 
	 * @param name
	 *            the name of the query you want to retreive
	 * @return the query you ask for
	 * @throws OdisAttributeException
	 *             if the query is not contained in the {@link Map}
	 */
	public String getQuery(String name) throws OdisAttributeException {
		String result = (String) actionQueries.get(name);
		// An unknown name and a stored empty query are both reported as "not found".
		if ((result == null) || ("".equals(result))) {
			throw new OdisAttributeException("No query named \"" + name + "\" found.");
		}
		return result;
	}

	/**
	 * Gets the driver attribute of the SqlConnectionAttribute object
	 * 
	 * @return The driver value
	 */
	public String getDriver() {
		return driver;
	}

	/**
	 * Gets the database attribute of the SqlConnectionAttribute object
	 * 
	 * @return The database value
	 */
	public String getDatabase() {
		return database;
	}

	/**
	 * Gets the login attribute of the SqlConnectionAttribute object
	 * 
	 * @return The login value
	 */
	public String getLogin() {
		return login;
	}

	/**
	 * Gets the password attribute of the SqlConnectionAttribute object
	 * 
	 * @return The password value
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * Gets the selectQueryName attribute of the SqlConnectionAttribute object
	 * 
	 * @return The selectQueryName value
	 */
	public String getSelectQueryName() {
		return selectQueryName;
	}

	public String getAckQueryName() {
		return ackQueryName;
	}

	public void setAckQueryName(String ackQueryName) {
		this.ackQueryName = ackQueryName;
	}

	/**
	 * Gets the url attribute of the SqlConnectionAttribute object
	 * 
	 * @return The url value
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * Ecrit le contenu de la configuration dans un flux
	 * 
	 * @param out
	 * @param full
	 * @throws IOException
	 */
	public void writeXML(OutputStream out, boolean full) throws IOException {

		out.write(("   <SQL name=\"" + this.getName() + "\">" + Const.EOL).getBytes());

		super.writeXML(out, true);

		writeXMLCNXUtilities(out, 2, PROPERTY_URL, this.getUrl(), "", full);
		writeXMLCNXUtilities(out, 2, PROPERTY_LOGIN, this.getLogin(), "", full);
		writeXMLCNXUtilities(out, 2, PROPERTY_PASSWORD, this.getPassword(), "", full);
		writeXMLCNXUtilities(out, 2, PROPERTY_DRIVER, this.getDriver(), "", full);
		writeXMLCNXUtilities(out, 2, PROPERTY_POOL_SIZE, this.getPoolSize(), Integer.toString(defaultPoolSize), full);
		writeXMLCNXUtilities(out, 2, PROPERTY_DATE_FORMAT, this.getDateFormat(), defaultDateFormat, full);

		// The IN block is only written when a select query name is set. INTERVAL is written from
		// the parsed int, so 1000 appears when none was configured.
		if ((this.getSelectQueryName() != null) && (!"".equals(this.getSelectQueryName()))) {
			writeXMLCNXUtilities(out, 2, PROPERTY_IN, false);
			writeXMLCNXUtilities(out, 3, PROPERTY_INTERVAL, Integer.toString(this.getInterval()), "", full);
			writeXMLCNXUtilities(out, 3, PROPERTY_ACTION_SELECT, this.getSelectQueryName(), "", full);
			writeXMLCNXUtilities(out, 3, PROPERTY_ACTION_ACKNOWLEDGMENT, this.getAckQueryName(), "", full);
			writeXMLCNXUtilities(out, 2, PROPERTY_IN, true);
		}
		if ((actionQueries != null) && (actionQueries.size() != 0)) {
			writeXMLCNXUtilities(out, 2, PROPERTY_ACTION_QUERIES, false);
			Iterator iterator = actionQueries.keySet().iterator();
			while (iterator.hasNext()) {
				String name = (String) iterator.next();
				try {
					// Entries whose query cannot be fetched are logged and left out of the output.
					writeXMLCNXUtilities(out, 3, PROPERTY_ACTION_QUERY, "name", name, getQuery(name));
				} catch (OdisAttributeException e) {
					if (LOGGER.isLoggable(BasicLevel.ERROR)) {
						LOGGER.log(BasicLevel.ERROR, e.getClass() + " " + e.getMessage());
					}
				}
			}
			writeXMLCNXUtilities(out, 2, PROPERTY_ACTION_QUERIES, true);
		}
		out.write(("   </SQL>" + Const.EOL).getBytes());

	}

	/**
	 * Gets the pName attribute of the SqlConnectionAttribute object
	 * 
	 * @return The pName value
	 */
	public String getPName() {
		// For example, parent name "P" gives "P.SqlCnx".
		StringBuffer buffer = new StringBuffer(this.getParent().getPName());
		buffer.append(".");
		buffer.append("SqlCnx");
		return buffer.toString();
	}

	/**
	 * Sets the driver attribute of the SqlConnectionAttribute object
	 * 
	 * @param driver
	 *            The new driver value
	 */
	public void setDriver(String driver) {
		this.driver = driver;
	}

	/**
	 * Sets the database attribute of the SqlConnectionAttribute object
	 * 
	 * @param database
	 *            The new database value
	 */
	public void setDatabase(String database) {
		this.database = database;
	}

	/**
	 * Sets the login attribute of the SqlConnectionAttribute object
	 * 
	 * @param login
	 *            The new login value
	 */
	public void setLogin(String login) {
		this.login = login;
	}

	/**
	 * Sets the password attribute of the SqlConnectionAttribute object
	 * 
	 * @param password
	 *            The new password value
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * @param poolSize
	 *            The new pool size
	 */
	public void setPoolSize(int poolSize) {
		this.poolSize = poolSize;
	}

	/**
	 * Sets the selectQueryName attribute of the SqlConnectionAttribute object
	 * 
	 * @param selectQueryName
	 *            The new selectQueryName value
	 */
	public void setSelectQueryName(String selectQueryName) {
		this.selectQueryName = selectQueryName;
	}

	/**
	 * Sets the actionQueries attribute of the SqlConnectionAttribute object
	 * 
	 * @param actionQueries
	 *            The new actionQueries value
	 */
	public void setActionQueries(HashMap actionQueries) {
		this.actionQueries = actionQueries;
	}

	/**
	 * Sets the actionQueries attribute of the SqlConnectionAttribute object
	 * 
	 * @param actionQueries
	 *            The new actionQueries value
	 * @throws OdisAttributeException
	 */
	public void setActionQueries(String[][] actionQueries) throws OdisAttributeException {
		// Each row needs at least two elements. The first rejected entry stops the loop and
		// earlier rows stay added.
		for (int i = 0; i < actionQueries.length; i++) {
			addActionQuery(actionQueries[i][0], actionQueries[i][1]);
		}
	}

	/**
	 * Sets the url attribute of the SqlConnectionAttribute object
	 * 
	 * @param url
	 *            The new url value
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Add or modify an action query with name and query
	 * 
	 * @param name
	 *            The name of the query
	 * @param query
	 *            The query linked with the name
	 * @return true if the action query is created or modified, otherwise false
	 */
	public boolean addOrModifyActionQuery(String name, String query) {
		// Returns false, after logging, when the name or query is empty.
		boolean result = true;
		try {
			if (actionQueries.containsKey(name)) {
				modifyActionQuery(name, query);
			} else {
				addActionQuery(name, query);
			}
		} catch (OdisAttributeException e) {
			if (LOGGER.isLoggable(BasicLevel.ERROR)) {
				LOGGER.log(BasicLevel.ERROR, e.getClass() + " " + e.getMessage());
			}
			result = false;
		}
		return result;
	}

	/**
	 * Modify an action query with name and query
	 * 
	 * @param name
	 *            The name of the query
	 * @param query
	 *            The query linked with the name
	 * @throws OdisAttributeException
	 *             if the query is empty
	 */
	protected void modifyActionQuery(String name, String query) throws OdisAttributeException {
		// Unknown names fall back to addActionQuery, which also rejects an empty name.
		if (!actionQueries.containsKey(name)) {
			addActionQuery(name, query);
		} else {
			if (isEmpty(query)) {
				throw new OdisAttributeException("The query of the action query is mandatory.");
			}
			actionQueries.remove(name);
			actionQueries.put(name, query);
		}
	}

	/**
	 * Add an action query with name and query
	 * 
	 * @param name
	 *            The name of the query
	 * @param query
	 *            The query linked with the name
	 * @throws OdisAttributeException
	 *             if the name already exists, or the name or query is empty
	 */
	protected void addActionQuery(String name, String query) throws OdisAttributeException {
		// The duplicate check comes first, so an existing name is reported as a duplicate even
		// when the query is empty.
		if (actionQueries.containsKey(name)) {
			throw new OdisAttributeException("An ACTION_QUERY with the name \"" + name + "\" already exists.");
		} else if (isEmpty(name)) {
			throw new OdisAttributeException("The name of the ACTION_QUERY is mandatory.");
		} else if (isEmpty(query)) {
			throw new OdisAttributeException("The query of the ACTION_QUERY is mandatory.");
		} else {
			actionQueries.put(name, query);
		}
	}

	/**
	 * @param string
	 * @return true if the string is null or empty
	 */
	private boolean isEmpty(String string) {
		return (string == null) || ("".equals(string));
	}

	/**
	 * Remove the action query linked to the name in parameter
	 * 
	 * @param name
	 *            The name of the query to be removed
	 * @return true if the action query is removed, otherwise false
	 */
	public boolean removeActionQuery(String name) {
		return actionQueries.remove(name) != null;
	}

	/**
	 * Return the String which reprensents a query based on the identity property of the ContextMessage
	 * 
	 * @param msg
	 *            ContextMessage whose context has the identity property
	 * @return sql query as String
	 * @throws OdisAttributeException
	 *             if no actionQueries is found for the msg
	 */
	public String getActionQueryString(ContextMessage msg) throws OdisAttributeException {
		String result = null;
		// When any of these is missing, the error is only logged and null is returned; nothing is
		// thrown.
		if ((msg == null) || (msg.getContext() == null) || (msg.getContext().getIdentity() == null) || (getActionQueries() == null)) {
			if (LOGGER.isLoggable(BasicLevel.ERROR)) {
				LOGGER.log(BasicLevel.ERROR, "To run action query, you need a valid contextual message and a listing of possible action queries.");
			}
		} else {
			// The identity names the action query
			String actionName = msg.getContext().getIdentity();
			// Throws when the identity names no stored query or an empty one.
			result = getQuery(actionName);
		}
		return result;
	}

	/**
	 * Return the values of the parameters in a StatementParameterBean[]
	 * 
	 * @param msg
	 * @return the values of the parameters in a StatementParameterBean[]
	 */
	public StatementParameterBean[] getParameters(ContextMessage msg) throws OdisAttributeException {
		StatementParameterBean[] result = null;
		// subIdentity holds comma-separated values and detail the matching types, paired by
		// position. For example, "12, null, PAYLOAD" with "INTEGER, VARCHAR, BLOB" gives three
		// beans. Returns null when any of these is missing.
		if ((msg != null) && (msg.getContext() != null) && (msg.getContext().getSubIdentity() != null) && (msg.getContext().getDetail() != null)) {
			String[] values = msg.getContext().getSubIdentity().split(",");
			String[] types = msg.getContext().getDetail().split(",");
			// String.split drops trailing empty fields, so "a,b," counts as two values.
			if (values.length != types.length) {
				throw new OdisAttributeException("You must set the same quantity of values (in the ContextMessage subIdentity) than types (in the ContextMessage detail)");
			}
			result = new StatementParameterBean[values.length];
			for (int i = 0; i < types.length; i++) {
				StatementParameterBean parameter = new StatementParameterBean();
				parameter.setType(types[i].trim());
				String value = values[i].trim();
				// "null" matches in any case and leaves the bean without a value, which binds SQL
				// NULL of the declared type. "PAYLOAD" must match exactly after trimming.
				if ("null".equals(value.toLowerCase())) {
					value = null;
				} else if ("PAYLOAD".equals(value)) {
					parameter.setPayload(msg.getPayload());
				} else {
					parameter.setValue(value);
				}
				result[i] = parameter;
			}
		}
		return result;
	}

	/**
	 * @return the pool size
	 */
	public String getPoolSize() {
		// Returned as text; SqlConnectionHandler.init parses it back to an int.
		return Integer.toString(poolSize);
	}

	public int getInterval() {
		return interval;
	}

	public void setActionQueriesList(String[][] actionQueriesList) {
		this.actionQueriesList = actionQueriesList;
	}

	protected void setDefaultProtocolIn() {
		super.setDefaultProtocolIn(SqlDefaultProtocol.class.getName());
	}

	protected void setDefaultProtocolOut() {
		super.setDefaultProtocolOut(SqlDefaultProtocol.class.getName());
	}

	public String getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

}
