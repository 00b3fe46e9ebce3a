/*
 * Two start-up steps, each issuing a single write: a bulk status update on SurveyMailQueue and one
 * GlobalConfig value change. The lazily made instance holds no state, so the calls can come in any
 * order.
 */
package com.calvodex.servicedesk.survey.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Survey mail upkeep at start: survey mails left queued (SurveyMailQueue STATUS "Queued") are
 * released for sending again, and the one-time survey migration marks its GlobalConfig flag done.
 */
public class SurveyUtil {

    private static Logger logger = Logger.getLogger(SurveyUtil.class.getName());
    private static SurveyUtil instance;

    public static synchronized SurveyUtil getInstance() {
        if (instance == null) {
            instance = new SurveyUtil();
        }
        return instance;
    }

    /** Sets the survey mails that were queued when the server stopped back to "Pending", so the survey task sends them. */
    public void startSendingMail() throws Exception {
        UpdateQueryImpl query = new UpdateQueryImpl("SurveyMailQueue");
        query.setCriteria(new Criteria(Column.getColumn("SurveyMailQueue", "STATUS"), "Queued", 0));
        query.setUpdateColumn("STATUS", "Pending");
        // One update covers every matching row; count is the number of rows changed, 0 when
        // nothing was queued, and it is only logged.
        int count = DataAccessUtil.getInstance().update(query);
        logger.log(Level.INFO, "{0} queued survey mails released", count);
    }

    /** Ends the survey migration: Survey/MigrateSurveyComplete becomes "0". */
    public void startSurveyMigration() throws Exception {
        // Writes the string "0" without reading the current value, so calling this again leaves
        // the same value.
        GlobalConfigUtil.getInstance().updateGlobalConfigValue("MigrateSurveyComplete", "Survey", "0");
    }
}
