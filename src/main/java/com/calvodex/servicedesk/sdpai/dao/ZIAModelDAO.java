/*
 * Finds the enabled model of an AI module in AI_ZIAModel and wraps its model id and the module id
 * in a ZIAModel bean; getDefaultModelID reduces that to the model id alone. Read failures are
 * logged and return null, the same as finding no enabled model.
 */
package com.calvodex.servicedesk.sdpai.dao;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.bean.ZIAModel;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads the trained models of the AI modules (AI_ZIAModel); the enabled one is the module's model.
 */
public class ZIAModelDAO {

    private static Logger logger = Logger.getLogger(ZIAModelDAO.class.getName());
    private static ZIAModelDAO ziaModelDAO = null;

    public static synchronized ZIAModelDAO getInstance() {
        if (ziaModelDAO == null) {
            ziaModelDAO = new ZIAModelDAO();
        }
        return ziaModelDAO;
    }

    /** The enabled model of the module, or null. */
    public ZIAModel getActiveModel(Long moduleId) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("AI_ZIAModel", "MODULEID"), moduleId, 0)
                    .and(new Criteria(Column.getColumn("AI_ZIAModel", "ENABLED"), true, 0));
            DataObject modelDO = DataAccessUtil.getInstance().get("AI_ZIAModel", criteria);
            if (modelDO.isEmpty()) {
                return null;
            }
            // If more than one model is enabled for the module, only the first row returned is
            // used.
            Row row = modelDO.getFirstRow("AI_ZIAModel");
            ZIAModel model = new ZIAModel();
            model.put("model_id", row.get("MODELID"));
            // The module is taken from the argument, not the row, because the criteria already
            // fixed it.
            model.put("module", moduleId);
            return model;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Cannot read the AI model", e);
            return null;
        }
    }

    /** The id of the module's model for the action, or null when none has been trained. */
    public String getDefaultModelID(String action, Long moduleId) {
        ZIAModel model = getActiveModel(moduleId);
        return model == null ? null : model.getModelId();
    }
}
