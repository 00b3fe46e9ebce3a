// Stand-in for the list-view framework's view context: one rendering of a view in a call.
package com.adventnet.client.components.web;

import com.adventnet.client.components.table.web.TableViewModel;
import java.util.concurrent.atomic.AtomicLong;
import javax.servlet.http.HttpServletRequest;

public class ViewContext {
    private static final AtomicLong REFERENCES = new AtomicLong();
    private final String uniqueId;
    private final TableViewModel viewModel;
    private final HttpServletRequest request;
    private final long referenceId = REFERENCES.incrementAndGet();

    public ViewContext(String uniqueId, TableViewModel viewModel, HttpServletRequest request) {
        this.uniqueId = uniqueId;
        this.viewModel = viewModel;
        this.request = request;
    }

    /** The view's name. */
    public String getUniqueId() {
        return uniqueId;
    }

    /** A number that tells this rendering from the others. */
    public long getReferenceId() {
        return referenceId;
    }

    public Object getViewModel() {
        return viewModel;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    /** A state parameter of the view, as the call passes it. */
    public String getStateParameter(String name) {
        return request.getParameter(name);
    }
}
