/*
 * Deletes every RealTimeMessages row whose EXPIRYTIME meets the delete criteria against the
 * current time. The class is a Runnable, so each call of run is one complete pass, and it never
 * throws.
 */
package com.calvodex.servicedesk.notification.realtimenotification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Deletes the real-time notification messages (RealTimeMessages) whose EXPIRYTIME has passed. */
public class ExpiredMessagesDeleteThread implements Runnable {

    private static Logger logger = Logger.getLogger(ExpiredMessagesDeleteThread.class.getName());

    @Override
    public void run() {
        try {
            // The cut-off is taken once, when the run starts. Only the EXPIRYTIME column is
            // tested, so all rows that match at that moment go in one delete.
            DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("RealTimeMessages", "EXPIRYTIME"), System.currentTimeMillis(), 7));
        } catch (Exception e) {
            // Any failure is logged at WARNING and swallowed. The run then ends normally, so a
            // caller that repeats it keeps going after a failed pass.
            logger.log(Level.WARNING, "Expired messages not deleted", e);
        }
    }
}
