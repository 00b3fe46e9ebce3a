/*
 * Builds ServiceDeskException objects whose message is a resource text in the current user's
 * language; the single instance is created lazily.
 */
package com.calvodex.servicedesk.framework.util;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.ArrayList;

/**
 * Failures reported to the user in the user's language.
 */
public class MessageUtil {

    private static MessageUtil messageUtil = null;

    public static synchronized MessageUtil getInstance() {
        if (messageUtil == null) {
            messageUtil = new MessageUtil();
        }
        return messageUtil;
    }

    public ServiceDeskException constructSDException(String key) {
        // A key with no placeholders gets an empty argument list.
        return constructSDException(key, new ArrayList());
    }

    /** A failure whose message is the text of the key with the values put in. */
    public ServiceDeskException constructSDException(String key, ArrayList values) {
        // The bundle is made on each call for the current user's id, so each failure is worded in
        // that user's language.
        SDResourceBundle bundle = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        // The values fill the text's placeholders in list order.
        return new ServiceDeskException(bundle.getString(key, values.toArray()));
    }
}
