/*
 * Hooks for release saves made through v3 API entity events, with one instance per stage. Before a
 * save, roles given in the input are validated and added through ReleaseUtil; otherwise, an update
 * that changed site or group refilters the role technicians. After a save, a trash or restore
 * operation writes one history row, and adding a release_to_release_role mails the role's users
 * with the Release_RoleAssigned template. The stage name appears only in log lines.
 */
package com.calvodex.servicedesk.release.listener;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;

/**
 * The listener of one stage of a release (or of what all stages share): before a save it checks the
 * roles given and drops those a site or group change no longer allows; after a save it records a
 * move to or from the trash in the release's history and mails the users of added roles.
 */
public class ReleaseBaseListener {

    private static Logger logger = Logger.getLogger(ReleaseBaseListener.class.getName());
    /**
     * The internal name of the stage this listener was built for.
     */
    private final String stageName;

    public ReleaseBaseListener(String stageName) {
        this.stageName = stageName;
    }

    public void beforeDBEvent(EntityEvent event) throws Exception {
        EntityBeanObject release = event.new_beanobj;
        // Roles given by the caller take priority. The site or group refilter runs only when roles
        // were not supplied or were null.
        if (release.isUserGivenField("roles") && !release.isNull("roles")) {
            ReleaseUtil.getInstance().validateandAddValuesForRoles(release.getJSONArray("roles"), release, false);
        } else if (event.getType() == EventType.UPDATE && (event.differingValues.containsKey("site") || event.differingValues.containsKey("group"))) {
            ReleaseUtil.getInstance().filterRoleTechsBySite(release);
        }
    }

    public void afterDBEvent(EntityEvent event) throws Exception {
        String operation = event.request.convenienceOperationName;
        // Trash and restore are recognised by the convenience operation name, not by the event
        // type.
        if ("move_to_trash".equals(operation) || "restore_from_trash".equals(operation)) {
            DataObject history = DataAccessUtil.getInstance().constructDataObject();
            // The history row holds the release id, the logged-in user, and the action text trash
            // or restore.
            history.addRow(ReleaseUtil.getInstance().createHistoryRow(event.new_beanobj.getId(), APIContext.getLoggedInUserId(),
                    "move_to_trash".equals(operation) ? "trash" : "restore"));
            // Saved as a separate add, after the save that raised the event.
            DataAccessUtil.getInstance().add(history);
        } else if ("release_to_release_role".equals(event.getEntity().getName()) && event.getType() == EventType.ADD) {
            // The release id is read from the request path, because the event's bean is the role,
            // not the release.
            Long releaseId = event.request.navigationInfo.getEntityIdInPath("release");
            EntityBeanObject role = event.new_beanobj;
            HashMap<Long, ArrayList> roleUsers = new HashMap<>();
            // Each Set of user ids is copied into an ArrayList, because notifyUsingTemplate takes
            // a HashMap of ArrayList values.
            for (java.util.Map.Entry<Long, java.util.Set<Long>> entry
                    : ReleaseUtil.getInstance().getRoleUserIdMapping(new JSONArray().put(role), event.request).entrySet()) {
                roleUsers.put(entry.getKey(), new ArrayList<>(entry.getValue()));
            }
            ReleaseUtil.getInstance().notifyUsingTemplate("Release_RoleAssigned", ReleaseUtil.getInstance().getReleaseDetails(releaseId, false),
                    releaseId, null, roleUsers);
        }
        // Logged at FINE for every after-event, including those that changed nothing.
        logger.log(Level.FINE, "Release stage {0}: after {1}", new Object[] {stageName, event.getType()});
    }

    /** The DataObject flow of a save has nothing of this stage to check. */
    public void beforeDBEvent(DataObject dataObject, APIRequest apiRequest) throws Exception {
        logger.log(Level.FINE, "Release stage {0}: before the save of {1}", new Object[] {stageName, dataObject});
    }
}
