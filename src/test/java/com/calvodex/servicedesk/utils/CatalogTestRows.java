/*
 * Holds static helpers that insert the rows the template and catalog tests need, through
 * SDPTestContext.add or directly through DataAccess, and return the generated ids. template writes
 * a RequestTemplate_List row, its RequestTemplate_Fields row and one Form_Customizer row per field
 * triple. question writes a ColumnAliases row in the resources group.
 */
package com.calvodex.servicedesk.utils;

import static com.calvodex.servicedesk.server.SDPTestContext.add;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/** The templates and resource questions the template and catalog tests add. */
public final class CatalogTestRows {

    /**
     * The private constructor means the class is never instantiated; it is used only through its
     * static methods.
     */
    private CatalogTestRows() {
    }

    /** A template (and its Form_Customizer rows: field name, technician position, requester position, ...). */
    public static Long template(String name, boolean catalog, Long category, Object... fieldsAndPositions) throws Exception {
        // The creator is always user 2, the same id the tests pass as the acting user.
        Long id = add("RequestTemplate_List", "TEMPLATENAME", name, "IS_CATALOG_TEMPLATE", catalog, "PARENT_SERVICE", category, "CREATEDBY", 2L).getLong("TEMPLATEID");
        add("RequestTemplate_Fields", "TEMPLATEID", id, "STATUSID", 1L);
        // The varargs are read in steps of three: name, technician index, requester index. A
        // length that is not a multiple of three throws ArrayIndexOutOfBoundsException partway
        // through, after earlier rows are already added.
        for (int i = 0; i < fieldsAndPositions.length; i += 3) {
            // Each field row is tied to the template through the form name "WorkOrder_" plus the
            // template name, not through the template id.
            add("Form_Customizer", "FORM_NAME", "WorkOrder_" + name, "FIELD_NAME", fieldsAndPositions[i], "INDEX_TECH", fieldsAndPositions[i + 1],
                    "INDEX_REQ", fieldsAndPositions[i + 2]);
        }
        return id;
    }

    /** A resource question: an additional field of the resources group ("Single Line" or "Numeric") in a WorkOrder_Fields column. */
    public static Long question(String label, String type, String column) throws Exception {
        Row row = new Row("ColumnAliases");
        row.set("TABLENAME", "WorkOrder_Fields");
        row.set("COLUMNNAME", column);
        row.set("ALIASNAME", label);
        row.set("FIELD_TYPE", type);
        row.set("FIELD_GROUP", "resources");
        // The prefix depends on the type: "Numeric" gives udf_long_, and every other type gives
        // udf_sline_. The id is read from the row before the row is stored, and the tests expect
        // that id to appear in the API name.
        row.set("API_NAME", ("Numeric".equals(type) ? "udf_long_" : "udf_sline_") + row.get("COLUMNALIASESID"));
        DataObject dataObject = DataAccess.constructDataObject();
        dataObject.addRow(row);
        DataAccess.add(dataObject);
        return row.getLong("COLUMNALIASESID");
    }
}
