/*
 * An action's path, class names and named forwards as read by ActionServlet.loadMappings. Only the
 * forwards can be added after construction.
 */
package com.calvodex.servicedesk.mvc;

import java.util.HashMap;
import java.util.Map;

/**
 * One entry of the actions file: the path of an MVC action, its action class, its form class and its
 * named forwards.
 */
public class ActionMapping {

    private final String path;
    private final String type;
    private final String formType;
    private final Map<String, ActionForward> forwards = new HashMap<>();

    public ActionMapping(String path, String type, String formType) {
        this.path = path;
        this.type = type;
        this.formType = formType;
    }

    public String getPath() {
        return path;
    }

    public String getType() {
        return type;
    }

    public String getFormType() {
        return formType;
    }

    public void addForward(String name, ActionForward forward) {
        // A repeated name replaces the earlier forward, so the last one in the file wins.
        forwards.put(name, forward);
    }

    /** The forward of that name, or null when the actions file names none. */
    public ActionForward findForward(String name) {
        ActionForward forward = forwards.get(name);
        // A fresh copy on each call, so an action can call setRedirect on it without changing the
        // mapping that all calls share.
        return forward == null ? null : new ActionForward(forward.getPath(), forward.getRedirect());
    }
}
