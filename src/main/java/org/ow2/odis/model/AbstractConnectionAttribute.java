package org.ow2.odis.model;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;

import org.jdom.Element;
import org.objectweb.util.monolog.api.BasicLevel;

/**
 * Declaration of one connection, read from and written to the XML configuration
 */
public abstract class AbstractConnectionAttribute extends AbstractAttribute {

    /**
     * Indent written for each level of the XML file
     */
    private static final String INDENT = "   ";

    /**
     * @param parent the owner
     */
    public AbstractConnectionAttribute(AbstractAttribute parent) {
        super(parent);
    }

    /**
     * @return the type of connection (SQL...)
     */
    public abstract String getTypeConnection();

    /**
     * Set all properties from the XML declaration
     * @param cnxDeclaration the declaration of the connection
     */
    public abstract void subSetter(Element cnxDeclaration);

    /**
     * Two declarations are equal when they have the same type of connection and the same name;
     * subclasses then compare their own fields.
     * @param o other object
     * @return true if o declares the same connection
     */
    public boolean equals(Object o) {
        if (!(o instanceof AbstractConnectionAttribute)) {
            return false;
        }
        AbstractConnectionAttribute cmp = (AbstractConnectionAttribute) o;
        return getTypeConnection().equals(cmp.getTypeConnection())
            && Objects.equals(getName(), cmp.getName());
    }

    /**
     * Log that one name is declared twice with different settings
     * @param other the other declaration
     */
    protected void traceOnConfictualConnection(AbstractConnectionAttribute other) {
        StringBuffer buffer = new StringBuffer(getTypeConnection());
        buffer.append(" connection [");
        buffer.append(getName());
        buffer.append("] is declared twice with different settings");
        LOGGER.log(BasicLevel.WARN, buffer.toString());
    }

    /**
     * Append one line naming a bad property, its value and the cause
     * @param buff the buffer to fill in
     * @param property the property name
     * @param value the bad value
     * @param e the cause, or null
     * @return the buffer
     */
    protected StringBuffer concatException(StringBuffer buff, String property, String value, Exception e) {
        buff.append(property).append(" has an invalid value \"").append(value).append("\"");
        if (e != null) {
            buff.append(" (").append(e.getMessage()).append(")");
        }
        return buff.append(Const.EOL);
    }

    /**
     * Write &lt;TAG value="value"/&gt; when full or when the value differs from the default;
     * nothing for a null value
     * @param out the stream to write to
     * @param level the indent level
     * @param tag the element name
     * @param value the value
     * @param defaultValue the default value
     * @param full true to write default values too
     * @throws IOException if the stream fails
     */
    protected void writeXMLCNXUtilities(OutputStream out, int level, String tag, String value,
        String defaultValue, boolean full) throws IOException {
        if (value != null && (full || !value.equals(defaultValue))) {
            writeLine(out, level, "<" + tag + " value=\"" + escape(value) + "\"/>");
        }
    }

    /**
     * Write the opening &lt;TAG&gt; or closing &lt;/TAG&gt; element
     * @param out the stream to write to
     * @param level the indent level
     * @param tag the element name
     * @param close true for the closing element
     * @throws IOException if the stream fails
     */
    protected void writeXMLCNXUtilities(OutputStream out, int level, String tag, boolean close)
        throws IOException {
        writeLine(out, level, (close ? "</" : "<") + tag + ">");
    }

    /**
     * Write the opening &lt;TAG attr="attrValue"&gt;, or the closing element
     * @param out the stream to write to
     * @param level the indent level
     * @param tag the element name
     * @param close true for the closing element
     * @param attr the attribute name
     * @param attrValue the attribute value
     * @throws IOException if the stream fails
     */
    protected void writeXMLCNXUtilities(OutputStream out, int level, String tag, boolean close,
        String attr, String attrValue) throws IOException {
        if (close) {
            writeXMLCNXUtilities(out, level, tag, true);
        } else {
            writeLine(out, level, "<" + tag + " " + attr + "=\"" + escape(attrValue) + "\">");
        }
    }

    /**
     * Write &lt;TAG attr="attrValue"&gt;text&lt;/TAG&gt;
     * @param out the stream to write to
     * @param level the indent level
     * @param tag the element name
     * @param attr the attribute name
     * @param attrValue the attribute value
     * @param text the text of the element
     * @throws IOException if the stream fails
     */
    protected void writeXMLCNXUtilities(OutputStream out, int level, String tag, String attr,
        String attrValue, String text) throws IOException {
        writeLine(out, level, "<" + tag + " " + attr + "=\"" + escape(attrValue) + "\">"
            + escape(text) + "</" + tag + ">");
    }

    /**
     * Write one indented line
     * @param out the stream to write to
     * @param level the indent level
     * @param text the line
     * @throws IOException if the stream fails
     */
    private void writeLine(OutputStream out, int level, String text) throws IOException {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < level; i++) {
            buffer.append(INDENT);
        }
        out.write(buffer.append(text).append(Const.EOL).toString().getBytes());
    }

    /**
     * @param value a text
     * @return the text with the XML special characters escaped
     */
    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;");
    }
}
