/*
 * Dispatches each *.do call by its servlet path to an action class named in a static mapping
 * table. It builds a new action and form per call by reflection. loadMappings must run before
 * calls are served, or every path answers 404. A null forward or a committed response ends the
 * call. Otherwise a redirect goes to the browser, a .do path is forwarded through the container,
 * and any other path is rendered by showView.
 */
package com.calvodex.servicedesk.mvc;

import com.calvodex.servicedesk.security.XSSEncoder;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The MVC servlet of the *.do paths: finds the call's action in the mappings read from actions.xml,
 * fills its form (kept in the request under the form class's simple name), runs it, and goes on to the forward it returns: a redirect, another action, or a view
 * page that shows what the action put into the request.
 */
public class ActionServlet extends HttpServlet {

    private static Logger logger = Logger.getLogger(ActionServlet.class.getName());
    private static final Map<String, ActionMapping> MAPPINGS = new ConcurrentHashMap<>();

    /** Reads the action mappings of actions.xml; the start calls this. */
    public static synchronized void loadMappings() throws Exception {
        // Cleared and refilled in place, so a reload drops actions that the file no longer lists.
        MAPPINGS.clear();
        try (InputStream in = ActionServlet.class.getResourceAsStream("/actions.xml")) {
            NodeList actions = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("action");
            for (int i = 0; i < actions.getLength(); i++) {
                Element action = (Element) actions.item(i);
                String form = action.getAttribute("form");
                // getAttribute returns "" for an absent attribute, so an action without form gets
                // a null form type and no form.
                ActionMapping mapping = new ActionMapping(action.getAttribute("path"), action.getAttribute("type"), form.isEmpty() ? null : form);
                NodeList forwards = action.getElementsByTagName("forward");
                for (int j = 0; j < forwards.getLength(); j++) {
                    Element forward = (Element) forwards.item(j);
                    // An absent or non-"true" redirect attribute parses as false, so such forwards
                    // are served on the server.
                    mapping.addForward(forward.getAttribute("name"),
                            new ActionForward(forward.getAttribute("path"), Boolean.parseBoolean(forward.getAttribute("redirect"))));
                }
                // Keyed by path, so a later action with the same path replaces the earlier one.
                MAPPINGS.put(mapping.getPath(), mapping);
            }
        }
        logger.log(Level.INFO, "MVC actions registered: {0}", MAPPINGS.keySet());
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        ActionMapping mapping = MAPPINGS.get(request.getServletPath());
        if (mapping == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        ActionForward forward;
        try {
            // A new action per call, so an action keeps no state between calls; its class needs an
            // accessible no-argument constructor.
            Object action = Class.forName(mapping.getType()).getDeclaredConstructor().newInstance();
            // The form is filled before execute, and an exception from one of its setters surfaces
            // as a failed action.
            ActionForm form = mapping.getFormType() == null ? null : fillForm(mapping.getFormType(), request);
            if (form != null) {
                request.setAttribute(form.getClass().getSimpleName(), form);
            }
            // The action extends nothing; any public execute with exactly this signature is found
            // by name.
            Method execute = action.getClass().getMethod("execute", ActionMapping.class, ActionForm.class, HttpServletRequest.class, HttpServletResponse.class);
            forward = (ActionForward) execute.invoke(action, mapping, form, request, response);
        } catch (InvocationTargetException e) {
            // The cause is unwrapped; other reflection failures, such as an unknown class, report
            // the action as not runnable.
            throw new ServletException("The action of " + mapping.getPath() + " failed", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new ServletException("The action of " + mapping.getPath() + " cannot be run", e);
        }
        if (forward == null || response.isCommitted()) {
            return;
        }
        String path = forward.getPath();
        if (forward.getRedirect()) {
            // The context path is prefixed: "/x.do" under "/app" redirects to "/app/x.do".
            response.sendRedirect(request.getContextPath() + path);
        } else if (path.split("\\?")[0].endsWith(".do")) {
            request.getRequestDispatcher(path).forward(request, response);
        } else {
            showView(path, request, response);
        }
    }

    private static ActionForm fillForm(String formType, HttpServletRequest request) throws ReflectiveOperationException {
        ActionForm form = (ActionForm) Class.forName(formType).getDeclaredConstructor().newInstance();
        for (Map.Entry<String, String[]> parameter : request.getParameterMap().entrySet()) {
            String name = parameter.getKey();
            if (name.isEmpty()) {
                continue;
            }
            // A parameter "userName" looks for setUserName. A String setter gets the first value,
            // or else a String[] setter gets all values, or else a Long setter is tried.
            String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
            try {
                form.getClass().getMethod(setter, String.class).invoke(form, parameter.getValue()[0]);
            } catch (NoSuchMethodException e) {
                try {
                    form.getClass().getMethod(setter, String[].class).invoke(form, (Object) parameter.getValue());
                } catch (NoSuchMethodException notArray) {
                    fillNumber(form, setter, parameter.getValue()[0]);
                }
            }
        }
        return form;
    }

    /** A Long property: set from the parameter when it is a number. */
    private static void fillNumber(ActionForm form, String setter, String value) throws ReflectiveOperationException {
        try {
            // The value is trimmed, so " 42 " sets 42.
            form.getClass().getMethod(setter, Long.class).invoke(form, Long.valueOf(value.trim()));
        } catch (NoSuchMethodException | NumberFormatException e) {
            // A parameter with no matching setter, or a non-numeric value for a Long setter, is
            // skipped and logged, and does not fail the call.
            logger.log(Level.FINE, "Form {0} takes no {1}({2})", new Object[] {form.getClass().getName(), setter, value});
        }
    }

    /** The plain view: the view's path and each request attribute the action set. */
    private static void showView(String path, HttpServletRequest request, HttpServletResponse response) throws IOException {
        XSSEncoder encoder = XSSEncoder.getInstance();
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();
        out.println("<!DOCTYPE html><html><head><title>" + encoder.encodeHTML(path) + "</title></head><body>");
        out.println("<h1>" + encoder.encodeHTML(path) + "</h1><table>");
        for (String name : Collections.list(request.getAttributeNames())) {
            // Attributes under javax. or org.eclipse. names are left out; every other one is
            // printed through String.valueOf and the encoder.
            if (!name.startsWith("javax.") && !name.startsWith("org.eclipse.")) {
                out.println("<tr><th>" + encoder.encodeHTML(name) + "</th><td>" + encoder.encodeHTML(String.valueOf(request.getAttribute(name))) + "</td></tr>");
            }
        }
        out.println("</table></body></html>");
    }
}
