/*
 * Checks that the keep-connection loop of an IN connection notices a listener that has stopped and
 * starts another. The stream is stubbed and each listener is recorded, so the test can wait until
 * a second listener has also stopped.
 */
package org.ow2.odis.core;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.ow2.odis.connection.context.Context;
import org.ow2.odis.model.AbstractConnectionAttribute;
import org.ow2.odis.sql.SqlConnectionAttribute;
import org.ow2.odis.sql.SqlDefaultProtocol;

public class AbstractKeepConnexionTest {

    @Test
    public void aListenerWhoseStreamClosedIsNoticedAndReplacedByANewOne() throws Exception {
        // Synchronized because listeners are added from the connection's thread while the test
        // thread polls the list.
        final List<AbstractMessageListener> listeners = Collections.synchronizedList(new ArrayList<AbstractMessageListener>());
        // A stub whose open, close and getContext do nothing, so no real resource is opened.
        final IConnection stream = new IConnection() {
            public void open(AbstractConnectionAttribute connectionAttribute) {
            }

            public void close() {
            }

            public Context getContext() {
                return null;
            }
        };
        AbstractConnectionIn in = new AbstractConnectionIn(new SqlConnectionAttribute(null)) {
            protected AbstractKeepConnexion getKeepConnection() {
                return new AbstractKeepConnexion(this, attribute) {
                    protected MessageProcessor getMessageProcessor(IConnection cnx) {
                        // An anonymous subclass with no overrides; it is added to the list so the
                        // test can observe each listener created.
                        AbstractMessageListener listener = new AbstractMessageListener((AbstractConnectionIn) connection, cnx) {
                        };
                        listeners.add(listener);
                        return listener;
                    }

                    protected IConnection getConnection() {
                        return stream;
                    }

                    // Its stream is never open, so each listener ends at once.
                    protected IProtocol getProtocol() {
                        return new SqlDefaultProtocol();
                    }
                };
            }
        };
        in.launchComponent();
        try {
            long end = System.currentTimeMillis() + 10000;
            // Polls every 50 ms for at most 10 seconds until a second listener exists and has set
            // stopListening.
            while (!(listeners.size() >= 2 && listeners.get(1).stopListening) && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            assertTrue("no second listener ran", listeners.size() >= 2 && listeners.get(1).stopListening);
        } finally {
            // Stopping in finally keeps the connection's thread from running on after a failed
            // assertion.
            in.stopComponent();
        }
    }
}
