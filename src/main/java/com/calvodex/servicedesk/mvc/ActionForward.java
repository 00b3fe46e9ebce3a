/*
 * A path and a redirect flag that ActionServlet reads to decide how a call goes on; only the flag
 * can change after construction.
 */
package com.calvodex.servicedesk.mvc;

/**
 * Where an MVC action's call goes on: a path, and whether the browser is redirected to it or the
 * call is forwarded to it on the server.
 */
public class ActionForward {

    private String path;
    private boolean redirect;

    /**
     * A one-argument forward is served on the server, not redirected.
     */
    public ActionForward(String path) {
        this(path, false);
    }

    public ActionForward(String path, boolean redirect) {
        this.path = path;
        this.redirect = redirect;
    }

    public String getPath() {
        return path;
    }

    public boolean getRedirect() {
        return redirect;
    }

    public void setRedirect(boolean redirect) {
        this.redirect = redirect;
    }
}
