/*
 * Extends the list-view DefaultTransformer in two ways. It translates header keys through
 * SDResourceBundle before the parent renders them. It also works out a trim length for text from a
 * screenWidth request parameter.
 */
package com.adventnet.servicedesk.common.listview;

import com.adventnet.client.components.web.DefaultTransformer;
import com.adventnet.client.components.web.DefaultTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.utils.SDResourceBundle;

/**
 * The service desk's default list-view transformer: column headers in the user's language, and the
 * length that long texts are cut to for the user's screen.
 */
public class SDDefaultTransformer extends DefaultTransformer {

    private static final int DEFAULT_TRIM_LENGTH = 50;
    private static final int PIXELS_PER_CHARACTER = 20;

    /** The header shows the text of the column's display-name key. */
    @Override
    public void renderHeader(TransformerContext context) {
        DefaultTransformerContext headerContext = (DefaultTransformerContext) context;
        // A column without a display name is rendered as the parent would render it; otherwise the
        // key is replaced by its text in the context before super reads it.
        if (headerContext.getDisplayName() != null) {
            headerContext.setDisplayName(new SDResourceBundle(context.getRequest()).getString(headerContext.getDisplayName()));
        }
        super.renderHeader(context);
    }

    /** One character for every 20 pixels of the screenWidth the call gives, at least 20; 50 when none is given. */
    protected int getTrimLengthForScreenWidth(TransformerContext context) {
        String screenWidth = context.getRequest().getParameter("screenWidth");
        // The pattern allows only one to six digits, so the value fits an int and parseInt cannot
        // fail; signs, blanks and longer numbers fall back to 50.
        if (screenWidth == null || !screenWidth.matches("\\d{1,6}")) {
            return DEFAULT_TRIM_LENGTH;
        }
        // A width of 1366 gives 68 characters; 300 gives 15, which is raised to the minimum of 20.
        return Math.max(Integer.parseInt(screenWidth) / PIXELS_PER_CHARACTER, 20);
    }
}
