/*
 * Looks up one AI_Module row, either by module id or by module name and action name, and copies it
 * into an AIModule bean. Both public lookups build a Criteria and share one private reader. A
 * failed read is logged and returns null, just as an empty result does, so callers must handle
 * null rather than exceptions.
 */
package com.calvodex.servicedesk.sdpai.dao;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.bean.AIModule;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads the AI actions of the modules (AI_Module).
 */
public class AIModuleDAO {

    private static Logger logger = Logger.getLogger(AIModuleDAO.class.getName());
    private static AIModuleDAO aiModuleDAO = null;

    public static synchronized AIModuleDAO getInstance() {
        if (aiModuleDAO == null) {
            aiModuleDAO = new AIModuleDAO();
        }
        return aiModuleDAO;
    }

    public AIModule getModule(Long moduleId) {
        return getModule(new Criteria(Column.getColumn("AI_Module", "MODULEID"), moduleId, 0));
    }

    public AIModule getModule(String module, String action) {
        return getModule(new Criteria(Column.getColumn("AI_Module", "MODULENAME"), module, 0)
                .and(new Criteria(Column.getColumn("AI_Module", "ACTIONNAME"), action, 0)));
    }

    /** Whether the module's action exists and is switched on. */
    public boolean isZiaActionEnabled(String module, String action) {
        AIModule aiModule = getModule(module, action);
        // A missing module and a read failure also yield false here, since both make getModule
        // return null.
        return aiModule != null && aiModule.getActionEnabled();
    }

    /**
     * When several rows match, only the first is used, in whatever order the data layer returns
     * them.
     */
    private AIModule getModule(Criteria criteria) {
        try {
            DataObject moduleDO = DataAccessUtil.getInstance().get("AI_Module", criteria);
            if (moduleDO.isEmpty()) {
                return null;
            }
            Row row = moduleDO.getFirstRow("AI_Module");
            AIModule aiModule = new AIModule();
            aiModule.put("id", row.get("MODULEID"));
            aiModule.put("name", row.get("MODULENAME"));
            aiModule.put("action_name", row.get("ACTIONNAME"));
            // Boolean.TRUE.equals turns a null or non-Boolean column value into false instead of
            // failing.
            aiModule.put("action_enabled", Boolean.TRUE.equals(row.get("ACTION_ENABLED")));
            aiModule.putOpt("portal", row.get("HELPDESKID"));
            return aiModule;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Cannot read the AI module", e);
            return null;
        }
    }
}
