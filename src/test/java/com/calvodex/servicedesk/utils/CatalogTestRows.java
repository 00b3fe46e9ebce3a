package com.calvodex.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;

/** Rows the template and catalog tests add, written as the program writes them (so cached reads drop). */
public final class CatalogTestRows {

    private CatalogTestRows() {
    }

    /** Adds a row: column, value, column, value, ...; returns it with its generated id. */
    public static Row add(String table, Object... columnsAndValues) throws Exception {
        Row row = new Row(table);
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            row.set((String) columnsAndValues[i], columnsAndValues[i + 1]);
        }
        DataObject dataObject = DataAccess.constructDataObject();
        dataObject.addRow(row);
        DataAccess.add(dataObject);
        return row;
    }

    /** A template (and its Form_Customizer rows: field name, technician position, requester position, ...). */
    public static Long template(String name, boolean catalog, Long category, Object... fieldsAndPositions) throws Exception {
        Long id = add("RequestTemplate_List", "TEMPLATENAME", name, "IS_CATALOG_TEMPLATE", catalog, "PARENT_SERVICE", category, "CREATEDBY", 2L).getLong("TEMPLATEID");
        add("RequestTemplate_Fields", "TEMPLATEID", id, "STATUSID", 1L);
        for (int i = 0; i < fieldsAndPositions.length; i += 3) {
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
        row.set("API_NAME", ("Numeric".equals(type) ? "udf_long_" : "udf_sline_") + row.get("COLUMNALIASESID"));
        DataObject dataObject = DataAccess.constructDataObject();
        dataObject.addRow(row);
        DataAccess.add(dataObject);
        return row.getLong("COLUMNALIASESID");
    }

    public static String unique(String name) {
        return name + " " + System.nanoTime();
    }

    public static Object value(String sql, Object... params) throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getObject(1) : null;
            }
        }
    }

    /** A request with the given parameters, keeping its attributes in the map. */
    public static HttpServletRequest request(Map<String, String> parameters, Map<String, Object> attributes) {
        return (HttpServletRequest) Proxy.newProxyInstance(CatalogTestRows.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getParameter": return parameters.get(args[0]);
                        case "setAttribute": return attributes.put((String) args[0], args[1]);
                        case "getAttribute": return attributes.get(args[0]);
                        case "getRequestURI": return "/WorkOrder.do";
                        default: throw new UnsupportedOperationException(method.getName());
                    }
                });
    }
}
