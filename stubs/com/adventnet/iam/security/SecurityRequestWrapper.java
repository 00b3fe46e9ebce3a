// Stand-in for the sign-in framework's request wrapper: the request of a signed-in call, with its path.
package com.adventnet.iam.security;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class SecurityRequestWrapper extends HttpServletRequestWrapper {

    public SecurityRequestWrapper(HttpServletRequest request) {
        super(request);
    }

    /** The path of the call within the application, e.g. /WorkOrder.do. */
    public String getValidatedRequestPath() {
        return SecurityUtil.getRequestPath(this);
    }
}
