/*
 * Stands in for net.osmand.PlatformUtil of the OsmAnd library (not served by any registry).
 */
package net.osmand;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PlatformUtil {

    public static Log getLog(Class<?> cl) {
        return LogFactory.getLog(cl);
    }
}
