package com.calvodex.servicedesk.mvc;

/**
 * Where an MVC action's call goes on: the path of the view that shows it.
 */
public class ActionForward {

    private final String path;

    public ActionForward(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
