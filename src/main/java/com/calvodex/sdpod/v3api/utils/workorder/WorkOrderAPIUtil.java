package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import java.util.Iterator;

/** Helpers of the v3 request API. */
public class WorkOrderAPIUtil {

    private static WorkOrderAPIUtil instance;

    public static synchronized WorkOrderAPIUtil getInstance() {
        if (instance == null) {
            instance = new WorkOrderAPIUtil();
        }
        return instance;
    }

    /**
     * Gives each request additional field (ColumnAliases of a WorkOrder table) that has no API name the
     * field name the forms use (udf_<type>_<id>), then records Request_UDF_Default_Column_Handling/IS_COMPLETED.
     */
    public void updateAPINameForDefaultUDFColumns() throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "WorkOrder", 10)
                .and(new Criteria(Column.getColumn("ColumnAliases", "API_NAME"), null, 0));
        DataObject aliases = DataAccessUtil.getInstance().get("ColumnAliases", criteria);
        Iterator rows = aliases.getRows("ColumnAliases");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            row.set("API_NAME", WOTemplateUtil.getInstance().getDynamicFieldName((String) row.get("FIELD_TYPE"), (Long) row.get("COLUMNALIASESID")));
            aliases.updateRow(row);
        }
        DataAccessUtil.getInstance().update(aliases);
        GlobalConfigUtil.getInstance().updateGlobalConfigValue("IS_COMPLETED", "Request_UDF_Default_Column_Handling", "true");
    }
}
