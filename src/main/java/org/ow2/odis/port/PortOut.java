package org.ow2.odis.port;

/**
 * The engine's port that feeds an OUT connection
 */
public interface PortOut {
}
