// Stand-in for the sign-in service's filter: HTTP Basic against the login tables, sets the call's user (else 401).
package com.adventnet.iam.security;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Base64;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SecurityFilter implements Filter {

    @Override
    public void init(FilterConfig config) {
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletResponse response = (HttpServletResponse) res;
        Credential credential = signIn(((HttpServletRequest) req).getHeader("Authorization"));
        if (credential == null) {
            response.setHeader("WWW-Authenticate", "Basic realm=\"ServiceDesk\", charset=\"UTF-8\"");
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        SecurityRequestWrapper request = new SecurityRequestWrapper((HttpServletRequest) req);
        try {
            AuthUtil.setUserCredential(credential);
            SecurityUtil.setCurrentRequest(request);
            MDHThreadLocal.setUserId(credential.getUserId());
            MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
            chain.doFilter(request, response);
        } finally {
            AuthUtil.setUserCredential(null);
            SecurityUtil.setCurrentRequest(null);
            MDHThreadLocal.setUserId(null);
            MDHThreadLocal.removeHelpdesk();
        }
    }

    private static Credential signIn(String authorization) throws ServletException {
        if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        String pair;
        try {
            pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = pair.indexOf(':');
        if (colon < 0) {
            return null;
        }
        try {
            return AuthUtil.validateCredentials(pair.substring(0, colon), pair.substring(colon + 1));
        } catch (SQLException e) {
            throw new ServletException("The login tables cannot be read", e);
        }
    }

    @Override
    public void destroy() {
    }
}
