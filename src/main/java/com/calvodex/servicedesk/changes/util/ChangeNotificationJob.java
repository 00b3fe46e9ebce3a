/*
 * Runs a queued change notification by reading the stored Data map and passing its values on to
 * ChangeODAPIUtil.notify.
 */
package com.calvodex.servicedesk.changes.util;

import com.calvodex.jobscheduler.JobExecutor;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import java.util.Map;

/**
 * The queued job of a change notification: sends it as ChangeODAPIUtil.notify queued it (its "Data").
 */
public class ChangeNotificationJob implements JobExecutor {

    @Override
    public void execute(JobInput input, JobInputObjectStore objectStore) throws Exception {
        Map data = (Map) objectStore.getObject("Data");
        // A notifyTemplate in the job's input JSON wins; the template stored in Data is used only
        // when the input has none.
        String template = input.getJSON().optString("notifyTemplate", (String) data.get("notifyTemplate"));
        // entityid and userid must be stored as Long, and the other values as String or Boolean,
        // or the casts throw ClassCastException. A missing Data object throws
        // NullPointerException.
        ChangeODAPIUtil.getInstance().notify((Long) data.get("entityid"), (String) data.get("toaddress"), (String) data.get("ccaddress"),
                (String) data.get("subject"), (String) data.get("content"), (Long) data.get("userid"), template, (String) data.get("module"),
                (String) data.get("mode"), (String) data.get("contenttype"), Boolean.TRUE, (Boolean) data.get("sendpartial"));
    }
}
