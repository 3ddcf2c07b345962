package org.ow2.odis.connection.socket;

/**
 * The engine's default protocol, named until a type of connection sets its own
 */
public class OdisProtocol {
}
