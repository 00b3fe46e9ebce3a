// Stand-in for the analytics integration framework: attribute changes of records are written to the log, nowhere else.
package com.calvodex.zrmeinteg.framework;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ZRMEFrameWorkHandler {

    private static final Logger logger = Logger.getLogger(ZRMEFrameWorkHandler.class.getName());
    private static final ZRMEFrameWorkHandler impl = new ZRMEFrameWorkHandler();

    public static ZRMEFrameWorkHandler getZRMEFrameWorkIMPL() {
        return impl;
    }

    /** Records that the attribute of the module's record (found by the key column's value) went from the old to the new value. */
    public void updateforAA(String module, String attribute, String oldValue, String newValue, String keyColumn, String keyValue) {
        logger.log(Level.FINE, "{0} {1}={2}: {3} {4} -> {5}", new Object[] {module, keyColumn, keyValue, attribute, oldValue, newValue});
    }
}
