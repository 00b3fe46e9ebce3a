/*
 * Routes each webhook call, by the path segment after /integrations, to the handler registered for
 * that service. The handler runs under the default portal, with the request body stored in thread
 * state, and that state is cleared afterwards. The status and text sent back come from the
 * handler's answer.
 */
package com.calvodex.servicedesk.integrations;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONObject;

/**
 * The webhook route of the integration services, /integrations/SERVICE: hands each call to the handler of
 * the service named in the path and writes back what it answers. The calls come from the service, not from
 * a signed-in user; the handler checks them itself.
 */
public class AppIntegrationServlet extends HttpServlet {

    private static Logger logger = Logger.getLogger(AppIntegrationServlet.class.getName());

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // A path of /slack gives slack; with no path info, the empty name is looked up.
        String serviceName = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1);
        // The whole body is read and decoded as UTF-8 before the handler runs, so the handler gets
        // it as a string and the stream is already used up.
        String body = new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            AppIntegrationHandler handler = IntegrationUtil.getInstance().getAppIntegrationHandler(serviceName);
            if (handler == null) {
                // An unknown service gets 404, and the finally block still clears the thread
                // state.
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            // Webhook calls carry no portal, so the default portal is set before the handler runs.
            MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
            MDHThreadLocal.setAdditionalInfo("requestBody", body.isEmpty() ? null : body);
            JSONObject answer = handler.handleRequest(request, body, request.getMethod());
            // An answer with no status gives 200.
            response.setStatus(answer.optInt("status", HttpServletResponse.SC_OK));
            response.setContentType("text/plain;charset=UTF-8");
            // Without content, the response body stays empty.
            if (answer.has("content")) {
                response.getWriter().write(String.valueOf(answer.get("content")));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "The webhook call of " + serviceName + " failed", e);
            // Failures, including a null answer, are logged and answered with 500.
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } finally {
            // Servlet threads are reused, so the body, user, portal and credential set during the
            // call are cleared on every path.
            MDHThreadLocal.setAdditionalInfo("requestBody", null);
            MDHThreadLocal.setUserId(null);
            MDHThreadLocal.removeHelpdesk();
            AuthUtil.setUserCredential(null);
        }
    }
}
