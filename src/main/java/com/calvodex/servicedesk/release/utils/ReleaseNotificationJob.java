/*
 * Runs a queued release notification by reading the map stored under "Data" in the job's object
 * store and passing its entries, cast to their expected types, to ReleaseUtil.notifyAndPopulateDo.
 */
package com.calvodex.servicedesk.release.utils;

import com.calvodex.jobscheduler.JobExecutor;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import java.util.Map;

/**
 * The queued release notification (RELEASE_NOTIFICATION_JOB): sends what ReleaseUtil.notify queued.
 */
public class ReleaseNotificationJob implements JobExecutor {

    @Override
    public void execute(JobInput input, JobInputObjectStore objectStore) throws Exception {
        Map<?, ?> data = (Map<?, ?>) objectStore.getObject("Data");
        // A missing "sendpartial" entry counts as true, so only an explicit false turns partial
        // sending off; a value that is not a Boolean fails the cast.
        Object sendPartial = data.get("sendpartial");
        ReleaseUtil.getInstance().notifyAndPopulateDo((String) data.get("mode"), (String) data.get("module"), (Long) data.get("entityid"),
                (String) data.get("toaddress"), (String) data.get("ccaddress"), (String) data.get("subject"), (String) data.get("content"),
                (Long) data.get("userid"), (String) data.get("contenttype"), (String) data.get("notifyTemplate"), sendPartial == null || (Boolean) sendPartial);
    }
}
