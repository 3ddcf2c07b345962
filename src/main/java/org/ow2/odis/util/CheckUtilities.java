package org.ow2.odis.util;

import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;

/**
 * Checks shared by the readers of the configuration
 */
public class CheckUtilities {

    /**
     * Log each element left in the list as an unknown property
     * @param lsUnusedProperties the elements that no setter took
     * @param logger the logger to write to
     */
    public static void checkUnusedProperties(List lsUnusedProperties, Logger logger) {
        for (Iterator iterator = lsUnusedProperties.iterator(); iterator.hasNext();) {
            logger.log(BasicLevel.WARN, "Unknown property: " + ((Element) iterator.next()).getName());
        }
    }

    /**
     * Create an instance of a class by its name
     * @param className the name of the class
     * @param version the version expected
     * @param role what the instance is for
     * @param logger the logger to write to
     * @return a new instance of the class
     * @throws Exception if the class cannot be loaded or instantiated
     */
    public static Object createInstance(String className, String version, String role, Logger logger)
        throws Exception {
        try {
            return Class.forName(className).newInstance();
        } catch (Exception e) {
            logger.log(BasicLevel.ERROR, "Cannot create the " + role + " class \"" + className
                + "\" (version " + version + ")", e);
            throw e;
        }
    }
}
