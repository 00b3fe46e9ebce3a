/*
 * A lazily created singleton whose only operation logs at FINE and changes nothing.
 */
package com.calvodex.servicedesk.mail.core.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The mails that report errors. They go to the outbox folder like every outgoing mail, which takes no
 * password, so there is no error-mail password to populate.
 */
public class ErrorMailUtil {

    private static Logger logger = Logger.getLogger(ErrorMailUtil.class.getName());
    private static ErrorMailUtil instance;

    /**
     * Synchronized on the class so that concurrent first calls still create a single instance.
     */
    public static synchronized ErrorMailUtil getInstance() {
        if (instance == null) {
            instance = new ErrorMailUtil();
        }
        return instance;
    }

    public void populateErrorMailPassword() {
        logger.log(Level.FINE, "Error mails use the outbox folder; no password to populate");
    }
}
