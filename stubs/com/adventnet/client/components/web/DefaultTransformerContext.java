// Stand-in for the list-view framework's default transformer context: a transformer context with the column's display name.
package com.adventnet.client.components.web;

import com.adventnet.persistence.DataObject;

public class DefaultTransformerContext extends TransformerContext {
    private String displayName;

    public DefaultTransformerContext(ViewContext viewContext, DataObject columnConfiguration, int columnIndex) throws Exception {
        super(viewContext, columnConfiguration, columnIndex);
        displayName = (String) columnConfiguration.getFirstValue("ACColumnConfiguration", "DISPLAYNAME");
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
