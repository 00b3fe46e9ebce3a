/*
 * Links the signed-in user to a chat number. It checks the parameters, asks the service's handler
 * to do the mapping, and forwards to the success view with the result.
 */
package com.calvodex.servicedesk.integrations;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The sign-in link that a chat service sends to an unknown number (/ExternalIntegration.do?serviceName=
 * SERVICE&number=NUMBER): maps the signed-in user to the number through the service's handler.
 */
public class ExternalIntegrationAction {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String serviceName = request.getParameter("serviceName");
        AppIntegrationHandler handler = serviceName == null ? null : IntegrationUtil.getInstance().getAppIntegrationHandler(serviceName);
        // A missing service name, an unknown service or a missing number is answered with 400, and
        // null is returned so that no view is forwarded.
        if (handler == null || request.getParameter("number") == null) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return null;
        }
        // mapSDPUser is not in the handler interface, so it is found by reflection on the
        // handler's class. getMethod sees only public methods, and a handler without this method
        // makes execute throw NoSuchMethodException.
        Object mapped = handler.getClass().getMethod("mapSDPUser", Long.class, HttpServletRequest.class)
                .invoke(handler, ServiceDeskUtil.getInstance().getUserId(), request);
        request.setAttribute("serviceName", serviceName);
        request.setAttribute("number", request.getParameter("number"));
        // The success view reads these three attributes.
        request.setAttribute("mapped", mapped);
        return mapping.findForward("success");
    }
}
