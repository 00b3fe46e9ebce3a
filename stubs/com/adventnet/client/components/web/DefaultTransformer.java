// Stand-in for the list-view framework's default transformer: a cell shows its value as text, a header its display name.
package com.adventnet.client.components.web;

import com.adventnet.iam.xss.IAMEncoder;
import java.util.HashMap;

public class DefaultTransformer {

    public void initCellRendering(TransformerContext context) throws Exception {
    }

    /**
     * VALUE is the value as HTML text ("-" for none; empty in a column that shows no query column),
     * ACTUAL_VALUE the value, CSSCLASS the column's.
     */
    public void renderCell(TransformerContext context) throws Exception {
        HashMap attributes = context.getRenderedAttributes();
        Object value = context.getPropertyValue();
        attributes.put("ACTUAL_VALUE", value);
        attributes.put("VALUE", context.getPropertyName() == null ? "" : value == null ? "-" : IAMEncoder.encodeHTML(String.valueOf(value)));
        Object cssClass = context.getColumnConfiguration().getFirstValue("ACColumnConfiguration", "CSSCLASS");
        if (cssClass != null) {
            attributes.put("CSSCLASS", cssClass);
        }
    }

    public void renderHeader(TransformerContext context) {
        context.getRenderedAttributes().put("VALUE", IAMEncoder.encodeHTML(((DefaultTransformerContext) context).getDisplayName()));
    }

    protected boolean checkIfColumnRendererable(TransformerContext context) throws Exception {
        return true;
    }
}
