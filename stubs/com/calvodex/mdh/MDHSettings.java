// Stand-in for the multi-helpdesk framework's settings: one default helpdesk (portal), read from its table.
package com.calvodex.mdh;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class MDHSettings {
    private static MDHSettings instance;
    private Long defaultHelpdeskId;

    public static synchronized MDHSettings getInstance() {
        if (instance == null) {
            instance = new MDHSettings();
        }
        return instance;
    }

    /** The id of the default helpdesk, the first row of HelpdeskDetails. */
    public synchronized Long getDefaultHelpdeskId() {
        if (defaultHelpdeskId == null) {
            try {
                DataObject helpdesks = DataAccess.get("HelpdeskDetails", (Criteria) null);
                Row row = helpdesks.getFirstRow("HelpdeskDetails");
                defaultHelpdeskId = row == null ? null : row.getLong("HELPDESKID");
            } catch (Exception e) {
                throw new IllegalStateException("The default helpdesk cannot be read", e);
            }
        }
        return defaultHelpdeskId;
    }

    /** Whether the helpdesk (null: the current call's) is the default one. */
    public boolean isDefaultHelpdesk(Long helpdeskId) {
        return getDefaultHelpdeskId().equals(helpdeskId == null ? MDHThreadLocal.getHelpdesk() : helpdeskId);
    }

    /** No licence is held here: every helpdesk's licence counts as expired. */
    public boolean isLicenseExpiredHelpdesk(Long helpdeskId) {
        return true;
    }

    /** No licence is held here: every helpdesk's licence counts as expired. */
    public boolean isRetiredOrLicenseExpiredHelpdesk(Long helpdeskId) {
        return true;
    }

    /** The name a view (or a value kept for it) has in the current helpdesk: the name itself in the default one. */
    public String getPortalViewName(String name) {
        long helpdeskId = MDHThreadLocal.getHelpdesk();
        return isDefaultHelpdesk(helpdeskId) ? name : name + "_" + helpdeskId;
    }

    /** The rows of the query over every helpdesk (this stand-in keeps all helpdesks in one database). */
    public DataObject getAllHelpdeskData(SelectQuery query) throws DataAccessException {
        return DataAccess.get(query);
    }

    /** The name of each helpdesk by its id. */
    public CustomMap<Long, String> getHelpdeskDetails() throws DataAccessException {
        CustomMap<Long, String> helpdesks = new CustomMap<>();
        for (Iterator<?> it = DataAccess.get("HelpdeskDetails", (Criteria) null).getRows("HelpdeskDetails"); it.hasNext();) {
            Row row = (Row) it.next();
            helpdesks.put(row.getLong("HELPDESKID"), row.getString("NAME"));
        }
        return helpdesks;
    }

    /** The id of the helpdesk status of that name (HelpdeskStatusDefinition), or null. */
    public Long getPortalStatusId(String statusName) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("HelpdeskStatusDefinition", "STATUSNAME"), statusName, QueryConstants.EQUAL);
        return (Long) DataAccess.get("HelpdeskStatusDefinition", criteria).getFirstValue("HelpdeskStatusDefinition", "STATUSID");
    }

    /** The table of a per-helpdesk table name for the current helpdesk; with one helpdesk it is the name itself. */
    public String getDynamicTableName(String tableName) {
        return tableName;
    }

    /** The short name of the current helpdesk (HelpdeskDetails.SHORTNAME). */
    public String getPortalShortNameForHelpdesk() {
        try {
            DataObject helpdesks = DataAccess.get("HelpdeskDetails",
                    new Criteria(Column.getColumn("HelpdeskDetails", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL));
            Row row = helpdesks.getFirstRow("HelpdeskDetails");
            return row == null ? null : row.getString("SHORTNAME");
        } catch (Exception e) {
            throw new IllegalStateException("The helpdesk cannot be read", e);
        }
    }

    /** Limits the table's users (its USER_ID) to the users of the current helpdesk (PortalUsers). */
    public Criteria getUserCriteria(String tableName) throws DataAccessException {
        java.util.List<Object> userIds = new java.util.ArrayList<>();
        userIds.add(-1L);
        Iterator rows = DataAccess.get("PortalUsers", new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), MDHThreadLocal.getHelpdesk() != null ? MDHThreadLocal.getHelpdesk() : getDefaultHelpdeskId(), QueryConstants.EQUAL)).getRows("PortalUsers");
        while (rows.hasNext()) {
            userIds.add(((Row) rows.next()).get("USERID"));
        }
        return new Criteria(Column.getColumn(tableName, "USER_ID"), userIds.toArray(), QueryConstants.IN);
    }

    /** Narrows the query to the current helpdesk: its base table's HELPDESKID, where the table has one. */
    public void updateHelpdeskCriteria(SelectQuery query) {
        String table = query.getTableList().get(0).getTableName();
        if (MetaDataUtil.getColumnDefinition(table, "HELPDESKID") != null) {
            Criteria helpdesk = new Criteria(Column.getColumn(query.getTableList().get(0).getTableAlias(), "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL);
            query.setCriteria(query.getCriteria() == null ? helpdesk : query.getCriteria().and(helpdesk));
        }
    }

    /** The name of each helpdesk by its id. */
    public Map getAllHelpdeskNames() throws DataAccessException {
        return getHelpdeskDetails();
    }

    /** The tables whose creation time the framework fills, each with that column: every BIGINT CREATEDTIME column. */
    public Map<String, String> getAutoPopulateDateColumnDetails() throws SQLException {
        Map<String, String> tables = new LinkedHashMap<>();
        try (Connection con = RelationalAPI.getInstance().getConnection();
                ResultSet columns = con.getMetaData().getColumns(null, con.getSchema(), null, "CREATEDTIME")) {
            while (columns.next()) {
                if (columns.getInt("DATA_TYPE") == Types.BIGINT) {
                    tables.put(columns.getString("TABLE_NAME"), "CREATEDTIME");
                }
            }
        }
        return tables;
    }

    /** The helpdesk that the entity of that id belongs to: this stand-in keeps one helpdesk, which holds every entity. */
    public Long getHelpdeskId(Long entityId) {
        return getDefaultHelpdeskId();
    }

    /** The name of the helpdesk, or null when there is none. */
    public String getHelpdeskName(Long helpdeskId) throws DataAccessException {
        return getHelpdeskDetails().get(helpdeskId);
    }
}
