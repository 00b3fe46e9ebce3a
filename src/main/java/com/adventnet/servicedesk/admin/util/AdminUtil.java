package com.adventnet.servicedesk.admin.util;

import com.adventnet.model.table.CVTableModelImpl;
import java.util.Arrays;
import javax.servlet.http.HttpServletRequest;

/**
 * The common work of the admin pages: the range of a list view's rows that a page shows, and the
 * choices of rows per page.
 */
public class AdminUtil {

    /** The choices of rows per page; the second is the default. */
    static final Integer[] VIEW_LENGTHS = {10, 25, 50, 100};

    protected AdminUtil() {
    }

    /**
     * Sets FROM_INDEX and TO_INDEX (1-based, both 0 for an empty list) of the page asked for by the
     * request parameters FROM_INDEX and VIEW_LENGTH, and TOTAL_RECORDS, the rows of the model.
     */
    public void setListViewRange(HttpServletRequest request, CVTableModelImpl model) {
        int total = model.getRowCount();
        int length = Math.max(intParameter(request, "VIEW_LENGTH", VIEW_LENGTHS[1]), 1);
        int from = Math.min(Math.max(intParameter(request, "FROM_INDEX", 1), 1), total);
        request.setAttribute("FROM_INDEX", from);
        request.setAttribute("TO_INDEX", Math.min(from + length - 1, total));
        request.setAttribute("TOTAL_RECORDS", total);
    }

    /** Sets VIEW_OPTIONS, the choices of rows per page. */
    public void setViewOptionsList(HttpServletRequest request) {
        request.setAttribute("VIEW_OPTIONS", Arrays.asList(VIEW_LENGTHS));
    }

    private static int intParameter(HttpServletRequest request, String name, int defaultValue) {
        String value = request.getParameter(name);
        try {
            return value == null ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
