/*
 * Runs the SQL plug-in from the command line. It binds the plug-in, builds one SQL connection
 * declaration from an XML file, registers that declaration with the platform MBean server, and
 * starts an IN and an OUT connection on it. Each message the IN connection delivers is decoded and
 * printed. Each line of standard input is sent through the OUT connection.
 */
package org.ow2.odis.example;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.lang.management.ManagementFactory;
import java.util.Iterator;
import java.util.List;

import javax.management.ObjectName;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.ow2.odis.connection.AbstractConnectionfactory;
import org.ow2.odis.connection.ConnectionFactory;
import org.ow2.odis.connection.IConnectionIn;
import org.ow2.odis.connection.context.Context;
import org.ow2.odis.connection.context.ContextMessage;
import org.ow2.odis.connection.context.IContextualConnectionOut;
import org.ow2.odis.core.AbstractConnectionOut;
import org.ow2.odis.model.AbstractConnectionAttribute;
import org.ow2.odis.port.PortIn;
import org.ow2.odis.sql.SqlConnectionAttribute;
import org.ow2.odis.sql.SqlPlugin;

/**
 * Does the part of the engine that loads the SQL plug-in, and no more: binds the plug-in, reads
 * the connection's declaration, registers it for remote administration, prints each message that
 * the IN connection reads and sends each line of standard input through the OUT connection.
 * Input lines: ACTION;values;types;payload
 */
public class SqlExample {

    /**
     * @param args the configuration file
     * @throws Exception if anything fails
     */
    public static void main(String[] args) throws Exception {
        SqlPlugin plugin = new SqlPlugin();
        plugin.bind();
        System.out.println(plugin.getName() + ": " + plugin.getDescription());
        // Looks up the factory by the type name "SQL" after bind, so bind must come first;
        // getFactory returns null when nothing is registered under that name.
        AbstractConnectionfactory factory = ConnectionFactory.getInstance().getFactory("SQL");

        // args[0] is the XML file, and its root element must have an SQL child; JDOM's getChild
        // returns null when there is none.
        Element declaration = new SAXBuilder().build(new File(args[0])).getRootElement().getChild("SQL");
        AbstractConnectionAttribute attribute = factory.newAttribute(null);
        attribute.setName(declaration.getAttributeValue("name"));
        attribute.subSetter(declaration);
        // The MBean name contains the declared name, so registering a second declaration with the
        // same name throws InstanceAlreadyExistsException.
        ManagementFactory.getPlatformMBeanServer().registerMBean(attribute,
            new ObjectName("org.ow2.odis:type=SQL,name=" + attribute.getName()));

        final IConnectionIn in = factory.newConnectionIn(attribute);
        // The port takes the first buffered message, prints its service name and decoded row, then
        // acknowledges it as processed with true.
        in.setPortIn(new PortIn() {
            public void onMessage() {
                ContextMessage message = in.getContextMessage();
                System.out.println(message.getContext().getServiceName() + " read " + decode(message.getPayload()));
                in.ackMessage(true);
            }
        });
        IContextualConnectionOut out = factory.newContextualConnexionOut(attribute);
        // Each connection is initialized (its properties checked) before it is launched, and the
        // IN side is started first.
        in.initComponent();
        in.launchComponent();
        out.initComponent();
        out.launchComponent();
        // Polls every 50 ms until the OUT connection has a message sender, so the first send
        // happens only after launch has created one.
        while (((AbstractConnectionOut) out).getMessageSender() == null) {
            Thread.sleep(50);
        }

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            // The limit of 4 keeps semicolons in the payload: "q;1,a;INTEGER,VARCHAR;x;y" gives
            // the payload "x;y". Each line needs at least three fields for fields[2].
            String[] fields = line.split(";", 4);
            Context context = new Context("example", "stdin");
            context.setIdentity(fields[0]);
            context.setSubIdentity(fields[1]);
            context.setDetail(fields[2]);
            // When there is no fourth field the payload is empty; getBytes uses the platform
            // charset.
            byte[] payload = (fields.length > 3 ? fields[3] : "").getBytes();
            System.out.println("send " + line + ": " + out.send(new ContextMessage(payload, context)));
        }

        // Waits twice the declared IN interval plus 500 ms before stopping, so the IN side can
        // still print rows; an interval of 250 gives 1000 ms.
        Thread.sleep(2L * ((SqlConnectionAttribute) attribute).getInterval() + 500);
        in.stopComponent();
        out.stopComponent();
        plugin.unbind();
    }

    /**
     * @param payload a row written by the SQL protocol
     * @return the row as [COLUMN=value, ...]
     */
    static String decode(byte[] payload) {
        // Deserializes the payload as a List of arrays, printing element 0 as the column and
        // element 1 as the value, so [["N",5,..],["S","a",..]] prints "[N=5, S=a]".
        StringBuffer buffer = new StringBuffer("[");
        try {
            List row = (List) new ObjectInputStream(new ByteArrayInputStream(payload)).readObject();
            for (Iterator iterator = row.iterator(); iterator.hasNext();) {
                Object[] column = (Object[]) iterator.next();
                buffer.append(column[0]).append('=').append(column[1]).append(iterator.hasNext() ? ", " : "]");
            }
        } catch (Exception e) {
            // Any failure (bad stream, wrong cast) is printed inside the brackets after any
            // columns already appended, so the port never throws.
            buffer.append(e).append(']');
        }
        return buffer.toString();
    }
}
