/*
 * Reports the scheme of the HTTP request the current thread is serving, as read through
 * SecurityUtil.
 */
package com.adventnet.servicedesk.server.utils;

import com.adventnet.iam.security.SecurityUtil;
import javax.servlet.http.HttpServletRequest;

/**
 * How clients reach the server.
 */
public class SDClientUtil {

    /** The scheme (http or https) the current call came in on; http outside a call, as the server listens on. */
    public String getRequestScheme() {
        HttpServletRequest request = SecurityUtil.getCurrentRequest();
        // With no current request, for example in a background job, "http" is returned instead of
        // failing.
        return request == null ? "http" : request.getScheme();
    }
}
