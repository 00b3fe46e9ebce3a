/*
 * Builds two-element {from, to} millisecond arrays, either from a duration ending now or from
 * given dates, through one shared instance.
 */
package com.calvodex.servicedesk.sdpai.utils;

import java.util.concurrent.TimeUnit;

/**
 * Time ranges for the AI queries, as {from, to} milliseconds for a BETWEEN criteria.
 */
public class AIDAOUtil {

    private static AIDAOUtil aiDAOUtil = null;

    public static synchronized AIDAOUtil getInstance() {
        if (aiDAOUtil == null) {
            aiDAOUtil = new AIDAOUtil();
        }
        return aiDAOUtil;
    }

    /** The last duration units (days, hours, ... as TimeUnit names) up to now. */
    public Long[] getDurationCriteria(Long duration, String durationType) {
        long now = System.currentTimeMillis();
        // For example, a duration of 2 with "days" gives {now - 172800000, now}. The type is
        // trimmed and upper-cased to a TimeUnit name, so an unknown type throws
        // IllegalArgumentException.
        return new Long[]{now - TimeUnit.valueOf(durationType.trim().toUpperCase()).toMillis(duration), now};
    }

    public Long[] getDateCriteria(Long fromDate, Long toDate) {
        return new Long[]{fromDate, toDate};
    }
}
