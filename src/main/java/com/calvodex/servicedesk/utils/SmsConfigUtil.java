/*
 * Reports SMS as unavailable from one lazily created shared instance: the gateway check always
 * returns false, and the details map always carries smsMail false.
 */
package com.calvodex.servicedesk.utils;

import java.util.HashMap;

/**
 * The SMS gateway settings. No gateway can be configured here: SMS goes nowhere.
 */
public class SmsConfigUtil {

    private static SmsConfigUtil smsConfigUtil;

    public static synchronized SmsConfigUtil getInstance() {
        if (smsConfigUtil == null) {
            smsConfigUtil = new SmsConfigUtil();
        }
        return smsConfigUtil;
    }

    public boolean isSMSGatewayConfigured() {
        return false;
    }

    /** smsMail: whether SMS is sent as mail through the mail server; false, there being no gateway. */
    public HashMap checkSmsConfigDetails() {
        HashMap details = new HashMap();
        // A new map is built on each call, so one caller changing it does not affect others.
        details.put("smsMail", Boolean.FALSE);
        return details;
    }
}
