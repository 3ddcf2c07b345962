/*
 * Converts between type names given as strings and JDBC calls. setInStatement binds one value,
 * usually a string that it parses, to a PreparedStatement parameter. getValue reads a named column
 * of a ResultSet into a [columnName, value, className] triple. Both resolve the type name through
 * getSqlTypeValue, which first tries Java-style names such as Long or String and then
 * java.sql.Types names such as BIGINT or VARCHAR, ignoring letter case. Date, Time and Timestamp
 * strings are parsed with the pattern in the static dateFormat field, so setDateFormat needs to be
 * called before such values are bound; all state here is static and shared by every caller.
 */
package org.ow2.odis.sql;

import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.odis.exception.OdisAttributeException;
import org.ow2.odis.exception.OdisException;

public class ResultSetHelper {
	/**
	 * Used only by getValue, to log each row it builds at DEBUG level.
	 */
	static final Logger LOGGER = Monolog.initialize().getLogger(
			ResultSetHelper.class.getName());
	
	/**
	 * SimpleDateFormat pattern read by getJavaDate on every parse; static, so one setDateFormat
	 * call changes parsing for every later caller in the class loader.
	 */
	private static String dateFormat;

	/**
	 * Binds one value to the statement, choosing the setter from the type name regardless of
	 * letter case. When type is null, the parameter is left unbound; a null value binds SQL NULL
	 * of the type that getSqlTypeValue gives for the type name. Most branches expect
	 * value to be a String and parse it. "Bytes" expects a byte[], "Integer" an Integer, and
	 * "Object" anything. Parse failures surface as NumberFormatException and are not wrapped.
	 */
	public static void setInStatement(PreparedStatement pstmt, int parameterIndex,String type,Object value) throws SQLException, OdisAttributeException {
		// Checked before the null-value branch, so a null type never reaches getSqlTypeValue,
		// whose string lookups would fail on null.
		if(type==null){
			return ;
		}
		if(value == null){
			// The SQL type comes from the same name lookup as getValue, e.g. "String" gives
			// Types.VARCHAR and "Float" gives Types.REAL; an unknown name throws here before
			// reaching the final else branch.
			pstmt.setNull(parameterIndex, getSqlTypeValue(type));
			return ;
		}
		// Both sides are lowercased, so "BIGDECIMAL", "bigDecimal" and "BigDecimal" all select
		// this branch.
		if("BigDecimal".toLowerCase().equals(type.toLowerCase())){
			// An empty string binds a typed SQL NULL instead of reaching the BigDecimal
			// constructor, which would reject "".
			if("".equals(value))
				pstmt.setBigDecimal(parameterIndex, null);
			else
				pstmt.setBigDecimal(parameterIndex, new BigDecimal((String)value));
		}else if("Blob".toLowerCase().equals(type.toLowerCase())){
			throw new OdisAttributeException("java.sql.Blob type is not supported yet.");
		}else if("Boolean".toLowerCase().equals(type.toLowerCase())){
			// Boolean.parseBoolean yields true only for "true" in any letter case; every other
			// string, such as "1" or "yes", binds false.
			pstmt.setBoolean(parameterIndex, Boolean.parseBoolean((String)value));
		}else if("Byte".toLowerCase().equals(type.toLowerCase())){
			pstmt.setByte(parameterIndex, Byte.parseByte((String) value));
		}else if("Bytes".toLowerCase().equals(type.toLowerCase())){
			// Unlike the branches around it, "Bytes" takes the array as given, with no parsing.
			pstmt.setBytes(parameterIndex,(byte[]) value);
		}else if("Clob".toLowerCase().equals(type.toLowerCase())){
			throw new OdisAttributeException("java.sql.Clob type is not supported yet.");
		}else if("Date".toLowerCase().equals(type.toLowerCase())){
			// The parsed java.util.Date is narrowed to java.sql.Date through its epoch
			// milliseconds; the time of day is kept in the object and the driver decides what
			// reaches the column.
			Date date = new Date(getJavaDate((String)value).getTime());
			pstmt.setDate(parameterIndex, date);
		}else if("Double".toLowerCase().equals(type.toLowerCase())){
			pstmt.setDouble(parameterIndex, Double.parseDouble((String) value));
		}else if("Float".toLowerCase().equals(type.toLowerCase())){
			pstmt.setFloat(parameterIndex, Float.parseFloat((String) value));
		}else if("Int".toLowerCase().equals(type.toLowerCase())){
			// "Int" parses a String, while "Integer" below expects an Integer object; the two
			// names are not interchangeable for the same value.
			pstmt.setInt(parameterIndex, Integer.parseInt((String) value));
		}else if("Integer".toLowerCase().equals(type.toLowerCase())){
			// Unboxes the Integer; a String value in this branch fails the cast.
			pstmt.setInt(parameterIndex, (Integer)value);
		}else if("Long".toLowerCase().equals(type.toLowerCase())){
			pstmt.setLong(parameterIndex, Long.parseLong((String) value));
		}else if("Object".toLowerCase().equals(type.toLowerCase())){
			// The driver picks the SQL type from the runtime class of value.
			pstmt.setObject(parameterIndex, value);
		}else if("Ref".toLowerCase().equals(type.toLowerCase())){
			throw new OdisAttributeException("java.sql.Ref type is not supported yet.");
		}else if("String".toLowerCase().equals(type.toLowerCase())){
			pstmt.setString(parameterIndex, (String)value);
		}else if("Short".toLowerCase().equals(type.toLowerCase())){
			pstmt.setShort(parameterIndex, Short.parseShort((String) value));
		}else if("Time".toLowerCase().equals(type.toLowerCase())){
			// Uses the same dateFormat pattern as dates, so the pattern must cover whatever fields
			// the time string carries.
			Time time = new Time(getJavaDate((String)value).getTime());
			pstmt.setTime(parameterIndex, time);
		}else if("Timestamp".toLowerCase().equals(type.toLowerCase())){
			Timestamp timestamp = new Timestamp(getJavaDate((String)value).getTime());
			pstmt.setTimestamp(parameterIndex, timestamp);
		}else if("URL".toLowerCase().equals(type.toLowerCase())){
			try {
				// Only the URL constructor can throw here; its MalformedURLException is turned
				// into an OdisAttributeException carrying the exception class and message.
				pstmt.setURL(parameterIndex, new URL((String)value));
			} catch (MalformedURLException e) {
				throw new OdisAttributeException(e.getClass()+" "+e.getMessage());
			}
		}else{
			throw new OdisAttributeException("The type "+type+" is not reconized.");
		}
	}

	/**
	 * Parses value with the shared dateFormat pattern and the French locale, so month and day
	 * names in the text must be French; returns null for a null value.
	 */
	protected static java.util.Date getJavaDate(String value) throws OdisAttributeException {
		java.util.Date date = null;
		if (value != null) {
			// A new formatter is built for each call, so no formatter state is shared between
			// concurrent callers.
			DateFormat formatter = new SimpleDateFormat(dateFormat,
					Locale.FRENCH);
			try {
				// DateFormat.parse reads from the start of the string and can stop before its end,
				// so trailing text after a matching prefix does not cause an error.
				date = formatter.parse(value);
			} catch (Exception e) {
				// Any failure, not only ParseException, is rethrown with the expected pattern and
				// the rejected value in the message.
				throw new OdisAttributeException(e.getMessage()
						+ " - date format needed: " + dateFormat
						+ " (value received = " + value + ")");
			}
		}
		return date;
	}

	/**
	 * Operation used to get the value associate at column name of a result set.
	 * 
	 * @param resultSet
	 *            The result set.
	 * @param columnName
	 *            The column name.
	 * @param type
	 *            The type name (a java type name or a java.sql.Types name).
	 * @return An Object table which is constitute like this :
	 *         <code>[columnName (String), value (Object), className (String)]</code>
	 * @throws SQLException
	 * @throws OdisAttributeException
	 */
	public static Object[] getValue(ResultSet resultSet, String columnName,
			String type) throws SQLException, OdisAttributeException {
		// The name is first turned into a java.sql.Types code, e.g. "BigDecimal" becomes
		// Types.DECIMAL, so reading column "AMOUNT" returns ["AMOUNT", a BigDecimal,
		// "java.math.BigDecimal"].
		return getValue(resultSet, columnName, getSqlTypeValue(type));
	}

	/**
	 * Operation used to get the value associate at column name of a result set.
	 * 
	 * @param resultSet
	 *            The result set.
	 * @param columnName
	 *            The column name.
	 * @param type
	 *            The type (in the enumeration of a java.sql.Type type).
	 * @return An Object table which is constitute like this :
	 *         <code>[columnName (String), value (Object), className (String)]</code>
	 * @throws SQLException
	 * @throws OdisAttributeException
	 */
	public static Object[] getValue(ResultSet resultSet, String columnName,
			int type) throws SQLException, OdisAttributeException {

		Object value = null;
		String className = null;

		// For the primitive getters (TINYINT to REAL, BIT, BOOLEAN) JDBC returns 0 or false for
		// SQL NULL, and the boxed result is never null; the object getters return null instead.
		switch (type) {
		case (Types.TINYINT):
			value = resultSet.getByte(columnName);
			className = Byte.class.getName();
			break;
		case (Types.SMALLINT):
			value = resultSet.getShort(columnName);
			className = Short.class.getName();
			break;
		case (Types.INTEGER):
			value = resultSet.getInt(columnName);
			className = Integer.class.getName();
			break;
		case (Types.BIT):
			value = resultSet.getBoolean(columnName);
			className = Boolean.class.getName();
			break;
		case (Types.BIGINT):
			value = resultSet.getLong(columnName);
			className = Long.class.getName();
			break;
		// JDBC FLOAT is read as a double, while REAL below is read as a float.
		case (Types.FLOAT):
			value = resultSet.getDouble(columnName);
			className = Double.class.getName();
			break;
		case (Types.REAL):
			value = resultSet.getFloat(columnName);
			className = Float.class.getName();
			break;
		case (Types.DOUBLE):
			value = resultSet.getDouble(columnName);
			className = Double.class.getName();
			break;
		case (Types.NUMERIC):
			value = resultSet.getBigDecimal(columnName);
			className = BigDecimal.class.getName();
			break;
		case (Types.DECIMAL):
			value = resultSet.getBigDecimal(columnName);
			className = BigDecimal.class.getName();
			break;
		case (Types.CHAR):
			value = resultSet.getString(columnName);
			className = String.class.getName();
			break;
		case (Types.VARCHAR):
			value = resultSet.getString(columnName);
			className = String.class.getName();
			break;
		case (Types.BOOLEAN):
			value = resultSet.getBoolean(columnName);
			className = Boolean.class.getName();
			break;
		case (Types.DATE):
			value = resultSet.getDate(columnName);
			className = java.sql.Date.class.getName();
			break;
		case (Types.TIME):
			value = resultSet.getTime(columnName);
			className = java.sql.Time.class.getName();
			break;
		case (Types.TIMESTAMP):
			value = resultSet.getTimestamp(columnName);
			className = java.sql.Timestamp.class.getName();
			break;
		// byte[].class.getName() yields "[B", the JVM name of a byte array, as the className for
		// all three binary types.
		case (Types.BINARY):
			value = resultSet.getBytes(columnName);
			className = byte[].class.getName();
			break;
		case (Types.VARBINARY):
			value = resultSet.getBytes(columnName);
			className = byte[].class.getName();
			break;
		case (Types.LONGVARBINARY):
			value = resultSet.getBytes(columnName);
			className = byte[].class.getName();
			break;
		// These type codes can be resolved by getSqlTypeValue_fromSqlType but always fail here, so
		// a name such as "NULL" or "STRUCT" passes the lookup and is rejected only at read time.
		case (Types.NULL):
			throw new OdisAttributeException(
					"The java.sql.type.NULL type is not supported.");
		case (Types.OTHER):
			throw new OdisAttributeException(
					"The java.sql.type.OTHER type is not supported.");
		// The className is always java.lang.Object, whatever class the driver actually returns.
		case (Types.JAVA_OBJECT):
			value = resultSet.getObject(columnName);
			className = Object.class.getName();
			break;
		case (Types.DISTINCT):
			throw new OdisAttributeException(
					"The java.sql.type.DISTINCT type is not supported.");
		case (Types.STRUCT):
			throw new OdisAttributeException(
					"The java.sql.type.STRUCT type is not supported.");
		case (Types.ARRAY):
			value = resultSet.getArray(columnName);
			className = Array.class.getName();
			break;
		case (Types.BLOB):
			value = resultSet.getBlob(columnName);
			className = Blob.class.getName();
			break;
		case (Types.CLOB):
			value = resultSet.getClob(columnName);
			className = Clob.class.getName();
			break;
		case (Types.REF):
			value = resultSet.getRef(columnName);
			className = Ref.class.getName();
			break;
		// DATALINK columns are read as URLs.
		case (Types.DATALINK):
			value = resultSet.getURL(columnName);
			className = URL.class.getName();
			break;
		// Reached for a Types code with no case above, e.g. LONGVARCHAR.
		default:
			throw new OdisAttributeException("The type \"" + type
					+ "\" is not reconized as a java.sql.type.");
		}

		// The element order columnName, value, className is the contract that both getValue
		// overloads document.
		Object[] row = { columnName, value, className };

		// The guard skips building the log string when DEBUG is off.
		if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
			LOGGER.log(BasicLevel.DEBUG, "[" + columnName + ", " + value + ", "
					+ className + "]");
		}

		return row;
	}

	/**
	 * Operation which returns a java.sql.Type value from the name of this type in a
	 * String format.
	 * 
	 * @param typeName
	 *            The type name (included in java.sql.type enumeration).
	 * @return A type value (<code>java.sql.Types</code>).
	 * @throws OdisAttributeException
	 */
	public static int getSqlTypeValue(String typeName)
			throws OdisAttributeException {
		// The Java-name table is tried first, so a name in both tables takes its Java meaning:
		// "FLOAT" gives Types.REAL rather than Types.FLOAT, and "BOOLEAN" gives Types.BIT rather
		// than Types.BOOLEAN.
		try {
			return getSqlTypeValue_fromJavaType(typeName);
		} catch (OdisAttributeException e) {
			try {
				return getSqlTypeValue_fromSqlType(typeName);
			} catch (OdisException ex) {
				// When the SQL-name lookup also throws, the caller gets the exception from the
				// Java-name lookup.
				throw e;
			}
		}
	}

	/**
	 * Operation which returns a java.sql.Type value from the JAVA VARIABLE
	 * TYPES NAMES in a String format.
	 * 
	 * @param typeName
	 *            The name of a java variable type.
	 * @return A type value (<code>java.sql.Types</code>).
	 * @throws OdisAttributeException
	 */
	private static int getSqlTypeValue_fromJavaType(String typeName)
			throws OdisAttributeException {
		// typeName must not be null, since it is upper-cased in each comparison; matching is
		// therefore case-insensitive.
		if ("ARRAY".equals(typeName.toUpperCase())) {
			return Types.ARRAY;
		} else if ("LONG".equals(typeName.toUpperCase())) {
			return Types.BIGINT;
		} else if ("BYTES".equals(typeName.toUpperCase())) {
			// "BYTES" maps to BINARY, which getValue reads with getBytes, matching the byte[] that
			// setInStatement expects for "Bytes".
			return Types.BINARY;
		} else if ("BOOLEAN".equals(typeName.toUpperCase())) {
			return Types.BIT;
		} else if ("BLOB".equals(typeName.toUpperCase())) {
			return Types.BLOB;
		} else if ("CLOB".equals(typeName.toUpperCase())) {
			return Types.CLOB;
		} else if ("DATE".equals(typeName.toUpperCase())) {
			return Types.DATE;
		} else if ("BIGDECIMAL".equals(typeName.toUpperCase())) {
			// "BIGDECIMAL" and "DECIMAL" both give DECIMAL, which getValue reads as BigDecimal.
			return Types.DECIMAL;
		} else if ("DECIMAL".equals(typeName.toUpperCase())) {
			return Types.DECIMAL;
		} else if ("DOUBLE".equals(typeName.toUpperCase())) {
			return Types.DOUBLE;
		} else if ("INTEGER".equals(typeName.toUpperCase())) {
			return Types.INTEGER;
		} else if ("INT".equals(typeName.toUpperCase())) {
			return Types.INTEGER;
		} else if ("JAVA_OBJECT".equals(typeName.toUpperCase())) {
			return Types.JAVA_OBJECT;
		} else if ("STRING".equals(typeName.toUpperCase())) {
			// "STRING" gives VARCHAR, read by getValue as a String.
			return Types.VARCHAR;
		} else if ("FLOAT".equals(typeName.toUpperCase())) {
			// "FLOAT" gives REAL, so a Java float name is read as a float and not as a JDBC FLOAT
			// double.
			return Types.REAL;
		} else if ("REF".equals(typeName.toUpperCase())) {
			return Types.REF;
		} else if ("SHORT".equals(typeName.toUpperCase())) {
			return Types.SMALLINT;
		} else if ("TIME".equals(typeName.toUpperCase())) {
			return Types.TIME;
		} else if ("TIMESTAMP".equals(typeName.toUpperCase())) {
			return Types.TIMESTAMP;
		} else if ("BYTE".equals(typeName.toUpperCase())) {
			return Types.TINYINT;
		} else {
			throw new OdisAttributeException("The type \""
					+ typeName.toUpperCase()
					+ "\" is not reconized as a java.sql.type.");
		}
	}

	/**
	 * Operation which returns a java.sql.Type value from the SQL TYPES NAMES in
	 * a String format.
	 * 
	 * @param typeName
	 *            The name of a SQL type.
	 * @return A type value (<code>java.sql.Types</code>).
	 * @throws OdisException
	 */
	private static int getSqlTypeValue_fromSqlType(String typeName)
			throws OdisException {
		// Reached only for names the Java-name table rejects, such as "CHAR", "NUMERIC" or
		// "VARBINARY"; names in both tables never get here.
		if ("ARRAY".equals(typeName.toUpperCase())) {
			return Types.ARRAY;
		} else if ("BIGINT".equals(typeName.toUpperCase())) {
			return Types.BIGINT;
		} else if ("BINARY".equals(typeName.toUpperCase())) {
			return Types.BINARY;
		} else if ("BIT".equals(typeName.toUpperCase())) {
			return Types.BIT;
		} else if ("BLOB".equals(typeName.toUpperCase())) {
			return Types.BLOB;
		} else if ("BOOLEAN".equals(typeName.toUpperCase())) {
			return Types.BOOLEAN;
		} else if ("CHAR".equals(typeName.toUpperCase())) {
			return Types.CHAR;
		} else if ("CLOB".equals(typeName.toUpperCase())) {
			return Types.CLOB;
		} else if ("DATALINK".equals(typeName.toUpperCase())) {
			return Types.DATALINK;
		} else if ("DATE".equals(typeName.toUpperCase())) {
			return Types.DATE;
		} else if ("DECIMAL".equals(typeName.toUpperCase())) {
			return Types.DECIMAL;
		} else if ("DISTINCT".equals(typeName.toUpperCase())) {
			return Types.DISTINCT;
		} else if ("DOUBLE".equals(typeName.toUpperCase())) {
			return Types.DOUBLE;
		} else if ("FLOAT".equals(typeName.toUpperCase())) {
			return Types.FLOAT;
		} else if ("INTEGER".equals(typeName.toUpperCase())) {
			return Types.INTEGER;
		} else if ("INT".equals(typeName.toUpperCase())) {
			return Types.INTEGER;
		} else if ("JAVA_OBJECT".equals(typeName.toUpperCase())) {
			return Types.JAVA_OBJECT;
		} else if ("LONGVARBINARY".equals(typeName.toUpperCase())) {
			return Types.LONGVARBINARY;
		} else if ("NULL".equals(typeName.toUpperCase())) {
			return Types.NULL;
		} else if ("NUMERIC".equals(typeName.toUpperCase())) {
			return Types.NUMERIC;
		} else if ("OTHER".equals(typeName.toUpperCase())) {
			return Types.OTHER;
		} else if ("REAL".equals(typeName.toUpperCase())) {
			return Types.REAL;
		} else if ("REF".equals(typeName.toUpperCase())) {
			return Types.REF;
		} else if ("SMALLINT".equals(typeName.toUpperCase())) {
			return Types.SMALLINT;
		} else if ("STRUCT".equals(typeName.toUpperCase())) {
			return Types.STRUCT;
		} else if ("TIME".equals(typeName.toUpperCase())) {
			return Types.TIME;
		} else if ("TIMESTAMP".equals(typeName.toUpperCase())) {
			return Types.TIMESTAMP;
		} else if ("TINYINT".equals(typeName.toUpperCase())) {
			return Types.TINYINT;
		} else if ("VARBINARY".equals(typeName.toUpperCase())) {
			return Types.VARBINARY;
		} else if ("VARCHAR".equals(typeName.toUpperCase())) {
			return Types.VARCHAR;
		} else {
			// This message mirrors the Java-name lookup's, but getSqlTypeValue surfaces the first
			// lookup's exception instead of this one.
			throw new OdisAttributeException("The type \""
					+ typeName.toUpperCase()
					+ "\" is not reconized as a java.sql.type.");
		}
	}

	public static String getDateFormat() {
		return dateFormat;
	}

	/**
	 * Sets the pattern for every later Date, Time and Timestamp parse in this class; values bound
	 * before the call keep the old parse result.
	 */
	public static void setDateFormat(String dateFormat) {
		ResultSetHelper.dateFormat = dateFormat;
	}
}
