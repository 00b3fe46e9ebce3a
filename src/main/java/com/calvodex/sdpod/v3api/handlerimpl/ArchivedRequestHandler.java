/*
 * Serves the API entity for archived requests, whose records live in tables prefixed Arc_, on top
 * of the default entity handler. Single-request reads join attachment, conversation, task and note
 * tables onto the parent query, and getEntityDO replaces the stored description and resolution
 * with the contents of HTML files under the archive root, except during DELETE. Deletion first
 * removes those files, inline images, history diff files and the user's recent-item entry, then
 * lets the parent delete the records. isAuthorized runs request-specific checks before falling
 * back to the parent's, and getDynamicFields assembles user-defined fields per table through a
 * cache, passing them through a request template for some convenience operations.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.archive.util.SDArchiveUtil;
import com.adventnet.servicedesk.archive.util.SDArchiveWOUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.workorder.RequestNotesAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.RequestUDFUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArchivedRequestHandler extends DefaultEntityHandler {

    private static Logger logger = Logger.getLogger(ArchivedRequestHandler.class.getName());


    public ArchivedRequestHandler(Entity entity) {
        super(entity);
    }

    /**
     * Adds email_ids_to_notify, built from the comma-style EMAIL_CC string by
     * getJSONArrayFromString, only when the DataObject holds Arc_WorkOrder; otherwise the parent's
     * bean is returned unchanged.
     */
    @Override
    protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj)  throws Exception {
        EntityBeanObject beanObject = super.convertToJSON(apiRequest, dobj);
        if(dobj.containsTable("Arc_WorkOrder")){
            String emailIds = (String) dobj.getFirstValue("Arc_WorkOrder", "EMAIL_CC");
            beanObject.put("email_ids_to_notify", WorkOrderAPIUtil.getInstance().getJSONArrayFromString(emailIds));
        }
        return beanObject;
    }

    /**
     * File and image cleanup runs before the parent delete, while entityDO still carries the
     * notification rows whose IDs name the files to remove; when entityId is null only the parent
     * delete runs.
     */
    @Override
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {
        Long woID = apiRequest.entityId;
        WorkOrderUtil woUtil = WorkOrderUtil.getInstance();
        if (woID != null) {
            deleteArchiveRelatedContentFiles(entityDO, apiRequest.entityId);
            RequestNotesAPIUtil.getInstance().deleteWoNotesInlineImages(woID, "Arc_WorkOrder_Notes"); // request notes inline images
            woUtil.deleteWOInlineImgs(woID); // request description and resolution inline images
            // History diff files are removed for both the Request and the Resolution kind, with
            // the same flag, for this request ID.
            woUtil.deleteHistoryDiffFiles(woID, true, "Request");
            woUtil.deleteHistoryDiffFiles(woID, true, "Resolution");
            // The recent-items entry is removed only for the user taken from the API context, not
            // for other users.
            ServiceDeskUtil.getInstance().deleteRecentItems(woID, ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), "Request");
        }
        super.handleDelete(entityDO, apiRequest, entityJSON);
    }

    /**
     * Extends the parent's single-request query with joins to child tables, each using join type
     * 1, so that the returned DataObject carries the ID columns deleteArchiveRelatedContentFiles
     * and attachment handling read.
     */
    @Override
    public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
        SelectQuery sql = super.getSelectQueryForEntityGet(id);

        // for Attachments
        Join j1 = new Join("Arc_WorkOrder", "Arc_WorkOrderAttachment", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
        sql.addJoin(j1);
        sql.addSelectColumn(Column.getColumn("Arc_WorkOrderAttachment", "WORKORDERID"));
        sql.addSelectColumn(Column.getColumn("Arc_WorkOrderAttachment", "ATTACHMENTID"));

        // for Resolution Attachments
        Join j2 = new Join("Arc_WorkOrder", "Arc_WoResolutionAttachment", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
        sql.addJoin(j2);
        sql.addSelectColumn(Column.getColumn("Arc_WoResolutionAttachment", "WORKORDERID"));
        sql.addSelectColumn(Column.getColumn("Arc_WoResolutionAttachment", "ATTACHMENTID"));

        // for Conversation Content
        Join j3 = new Join("Arc_WorkOrder", "Arc_Notify_WorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
        sql.addJoin(j3);
        // All notify columns are selected, including NOTIFICATIONID, which the two joins below use
        // and which the file cleanup iterates.
        sql.addSelectColumn(Column.getColumn("Arc_Notify_WorkOrder", "*"));

        // OLD_CONV_ID is selected because deleteArchiveRelatedContentFiles names each conversation
        // file by it; this join hangs off Arc_Notify_WorkOrder, so it must be added after that
        // table's join.
        Join j31 = new Join("Arc_Notify_WorkOrder", "Arc_Notification", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, 1);
        sql.addJoin(j31);
        sql.addSelectColumn(Column.getColumn("Arc_Notification", "NOTIFICATIONID"));
        sql.addSelectColumn(Column.getColumn("Arc_Notification", "OLD_CONV_ID"));

        // for Conversation Content Attachments
        Join j4 = new Join("Arc_Notify_WorkOrder", "Arc_Notify_Attachments", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, 1);
        sql.addJoin(j4);
        sql.addSelectColumn(Column.getColumn("Arc_Notify_Attachments", "*"));

        //for Task Attachments
        Join j7 = new Join("Arc_WorkOrder", "Arc_WO_ToTaskDetails", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
        sql.addJoin(j7);
        sql.addSelectColumn(Column.getColumn("Arc_WO_ToTaskDetails", "*"));

        // Task attachments are reached through the task details table by TASKID, so this join
        // depends on the one just above.
        Join j8 = new Join("Arc_WO_ToTaskDetails", "Arc_TaskAttachments", new String[]{"TASKID"}, new String[]{"TASKID"}, 1);
        sql.addJoin(j8);
        sql.addSelectColumn(Column.getColumn("Arc_TaskAttachments", "TASKID"));
        sql.addSelectColumn(Column.getColumn("Arc_TaskAttachments", "ATTACHMENTID"));

        //for Worklog Notes Attachments
        Join j9 = new Join("Arc_WorkOrder", "Arc_WorkOrder_Notes", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
        sql.addJoin(j9);
        sql.addSelectColumn(Column.getColumn("Arc_WorkOrder_Notes", "WORKORDERID"));
        sql.addSelectColumn(Column.getColumn("Arc_WorkOrder_Notes", "NOTESID"));

        // Note attachments are reached through the notes table by NOTESID, so this join must
        // follow the notes join.
        Join j10 = new Join("Arc_WorkOrder_Notes", "Arc_NotesAttachment", new String[]{"NOTESID"}, new String[]{"NOTESID"}, 1);
        sql.addJoin(j10);
        sql.addSelectColumn(Column.getColumn("Arc_NotesAttachment", "NOTESID"));
        sql.addSelectColumn(Column.getColumn("Arc_NotesAttachment", "ATTACHMENTID"));

        return sql;
    }

    /**
     * Deletes the archived HTML files for a request; each path is root +
     * archive/<kind>/<getDescFolder(id)>/<id>.html, for example request 42's description sits at
     * archive/arcDescription/<getDescFolder(42)>/42.html. Any exception is logged with the request
     * ID and swallowed, so a failure stops the remaining deletions but never aborts the caller's
     * delete.
     */
    public void deleteArchiveRelatedContentFiles(DataObject dataObject, Long woID) throws Exception{
        String subDir = null;
        String targetFolderName = null;
        File file = null;
        // No separator is inserted between the root directory and archive, so the path relies on
        // getRootDir ending with one; getEntityDO builds its paths the same way.
        String rootDir = SDDataManager.getInstance().getRootDir() + "archive";
        SDArchiveUtil archiveUtil = SDArchiveUtil.getInstance();
        Long id = null;
        try {
            // An empty DataObject returns at once, so in that case even the request's own
            // description and resolution files are left in place.
            if (dataObject.isEmpty()) {
                return;
            }
            // Notification Description file path
            if (dataObject.containsTable("Arc_Notify_WorkOrder")) {
                String baseDirForNotification = rootDir + File.separator + "arcNotification";
                // Each NOTIFICATIONID value of Arc_Notify_WorkOrder names one notification
                // description file under arcNotification.
                Iterator itr = dataObject.get("Arc_Notify_WorkOrder", "NOTIFICATIONID");
                while (itr.hasNext()) {
                    id = (Long) itr.next();
                    subDir = archiveUtil.getDescFolder(id);
                    targetFolderName = baseDirForNotification + File.separator + subDir + File.separator + id.toString() + ".html";
                    file = new File(targetFolderName);
                    // Missing files are skipped, and the boolean result of delete is not checked.
                    if (file.exists()) {
                        file.delete();
                    }
                }
            }

            // Notification Content file path
            if (dataObject.containsTable("Arc_Notification")) {
                String baseDirForNotification = rootDir + File.separator + "arcConversation";
                // Conversation files under arcConversation are named by OLD_CONV_ID; rows where
                // that column is null have no file and are skipped.
                Iterator itr = dataObject.getRows("Arc_Notification");

                while (itr.hasNext()) {
                    Row notifyRow = (Row) itr.next();
                    id = (Long) notifyRow.get("OLD_CONV_ID");
                    if (id != null) {
                        subDir = archiveUtil.getDescFolder(id);
                        targetFolderName = baseDirForNotification + File.separator + subDir + File.separator + id.toString() + ".html";
                        file = new File(targetFolderName);
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                }
            }

            // Description and resolution share the subfolder computed from the request ID.
            subDir = archiveUtil.getDescFolder(woID);

            // Request description file path
            String baseDir = rootDir + File.separator + "arcDescription" + File.separator + subDir + File.separator + woID.toString() + ".html";
            file = new File(baseDir);
            if (file.exists()) {
                file.delete();
            }

            // Request resolution file path
            baseDir = rootDir + File.separator + "arcResolution" + File.separator + subDir + File.separator + woID.toString() + ".html";
            file = new File(baseDir);
            if (file.exists()) {
                file.delete();
            }
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Error occurred while deleting archive related content files : {0}", new Object[] {woID});
            e.printStackTrace();
        }
    }

    /**
     * Runs in two phases: the first try handles allowed-values lookups and media under a user
     * field, and any exception there denies access; the second handles GET requests. Requests that
     * no branch decides, including every non-GET, end in the parent's role check.
     */
    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        try {

            // The ID comes from the bean only, so without a bean both special branches below deny.
            Long arcWorkOrderID = (eob != null && eob.getId() != null) ? eob.getId() : null;

            // An allowed-values lookup passes only with a user ID parameter and a bean ID, and
            // either the requester field asked by a technician, or on_behalf_of asked by a
            // requester while the ON_BEHALF_OF_USERFIELD setting is the string true.
            if (PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES.name().equalsIgnoreCase(apiRequest.convenienceOperationName)) {
                String referingField = info.referringField.getName();
                String userType = ServiceDeskUtil.getInstance().getUserType();
                String isOboEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("ON_BEHALF_OF_USERFIELD", "RequesterFeatures");

                if (apiRequest.convenienceOperationParam != null && arcWorkOrderID != null && (("requester".equals(referingField) && "technician".equalsIgnoreCase(userType)) || ("on_behalf_of".equals(referingField) && "true".equals(isOboEnabled) && "requester".equalsIgnoreCase(userType)))) {
                    // A non-numeric parameter makes Long.valueOf throw, which the catch below
                    // turns into a denial; an exception from validateURL is denied the same way.
                    // Passing this branch does not grant access, it continues into the GET checks.
                    Long userID = Long.valueOf(apiRequest.convenienceOperationParam);
                    APIFrameworkUtil.validateURL(apiRequest.navigationInfo, info.referringField.getEntity(), new Long[]{userID});
                } else {
                    WorkOrderAPIUtil.getInstance().logWarningMessage(this, referingField + " allowed operation is unauthorized");
                    return false;
                }
            }
            // Navigation GET Operation of media under a user field of the archived request
            else if (apiRequest.operation.equals(EntityOperation.GET) && info.referringField != null && "media".equals(info.referringField.getRefEntityName()) && "user".equals(apiRequest.navigationInfo.getParentEntity().getName())) {

                // The grandparent navigation names the request field the user was reached through,
                // such as requester or on_behalf_of.
                String userRefField = apiRequest.navigationInfo.getGrandParentInfo().getRefField().getName();
                String userType = ServiceDeskUtil.getInstance().getUserType();
                String isOboEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("ON_BEHALF_OF_USERFIELD", "RequesterFeatures");

                // The same field and user-type rule as the allowed-values branch, written in
                // negated form: it denies unless requester with a technician, or on_behalf_of with
                // the setting enabled and a requester.
                if (arcWorkOrderID == null || ((!"requester".equals(userRefField) || !"technician".equalsIgnoreCase(userType)) && (!"on_behalf_of".equals(userRefField) || !"true".equals(isOboEnabled) || !"requester".equalsIgnoreCase(userType)))) {
                    return false;
                }
                // Access is delegated to a nested allowed_values call on the parent user,
                // navigated from this archived request, so a user's media is visible only when
                // that user is a permitted value of that field; any status other than FAILED
                // grants it.
                NavigationInfo navInfo = new NavigationInfo(apiRequest.navigationInfo.getGrandParentInfo().getParentEntity(), arcWorkOrderID, apiRequest.navigationInfo.getGrandParentInfo().getRefField(), null);
                APIRequest apiRequest1 = SDPAPIUtil.invokeAPICall(apiRequest.navigationInfo.getParentEntity().getName(), apiRequest.navigationInfo.getParentId(), EntityOperation.GET, null, navInfo, "allowed_values", String.valueOf(apiRequest.navigationInfo.getParentId()), Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, null, Boolean.TRUE, null,Boolean.FALSE);
                if (apiRequest1.result.er.getFinalStatus() != MessageType.FAILED) {
                    return true;
                }
                return false;
            }
        }
        catch (Exception e) {
            WorkOrderAPIUtil.getInstance().logWarningMessage(this, "Trying to access invalid URL");
            return false;
        }
        try {
            String url = apiRequest.reqPath;

            if (apiRequest.operation.equals(EntityOperation.GET)) {
                // Listing all archived requests, with or without a trailing slash, needs the
                // SDAdmin role.
                if ("/archive_requests".equalsIgnoreCase(url) || "/archive_requests/".equalsIgnoreCase(url)) {
                    return ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
                }
                // Without a bean ID the request's own entityId is used.
                Long woID = (eob != null && eob.getId() != null) ? eob.getId() : apiRequest.entityId;
                // Every other GET needs the ViewRequests role before any further check.
                if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")) {
                    return false;
                }
                if (woID != null) {
                    // Navigation GET Operations of Notifications
                    if (apiRequest.navigationInfo != null && "archive_notification".equals(apiRequest.navigationInfo.getParentEntity().getName()) && info.referringField != null && ("media".equals(info.referringField.getRefEntityName()) || "attachment".equals(info.referringField.getRefEntityName())) && !HdServiceDeskUtil.getInstance().isTechnician()) {
                        // Restricting the logged in requester from accessing archive notification of other requesters
                        if (apiRequest.navigationInfo.getParentId() != null) {
                            // Access is granted only when the conversation lookup for the parent
                            // notification, restricted to requester scope, returns at least one
                            // entry; with no parent ID the check falls through to the parent
                            // handler.
                            return SDArchiveWOUtil.getInstance().getRequestConversationDetails(apiRequest.navigationInfo.getParentId().toString(), !HdServiceDeskUtil.getInstance().isTechnician()).size() > 0;
                        }
                    } else {
                        // The general per-request access check; its result is returned unless the
                        // requester-worklog branch below applies.
                        boolean isAuthorized = SDArchiveWOUtil.getInstance().checkUserAccessPersmission(woID);

                        // Navigation GET Operations of Requester Worklog
                        if (apiRequest.navigationInfo != null && isAuthorized && info.referringField != null && ("media".equals(info.referringField.getRefEntityName()) || "attachment".equals(info.referringField.getRefEntityName())) && "archive_note".equals(apiRequest.navigationInfo.getParentEntity().getName()) && !HdServiceDeskUtil.getInstance().isTechnician()) {
                            // A requester must name the note; without a note ID access is denied.
                            if (apiRequest.navigationInfo.getParentId() == null) {
                                return false;
                            }
                            // Restricting the logged in requester from accessing requester worklog of other requesters
                            Criteria criteria = new Criteria(Column.getColumn("Arc_WorkOrder_Notes", "WORKORDERID"), woID, 0);
                            criteria = criteria.and(new Criteria(Column.getColumn("Arc_WorkOrder_Notes", "NOTESID"), apiRequest.navigationInfo.getParentId(), 0));

                            // The note must belong to this request and be public; if the lookup
                            // yields null, unboxing throws and the catch below denies access.
                            boolean isWorkLogPublic = (Boolean) DBUtilities.getInstance().getResultObject("Arc_WorkOrder_Notes", criteria, "ISPUBLIC");
                            return isWorkLogPublic;
                        }

                        return isAuthorized;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return super.isAuthorized(info, definedRoles, eob, apiRequest);
    }

    /**
     * For any operation other than DELETE, replaces RESOLUTION and DESCRIPTION with the content of
     * the archived HTML files. Lines are read with readLine and appended without terminators, so a
     * file holding <p>a</p> and <p>b</p> on two lines yields <p>a</p><p>b</p>.
     */
    @Override
    public DataObject getEntityDO(Long id) throws Exception {
        DataObject woDo= super.getEntityDO(id);

        APIRequest apiRequest = APIContext.getAPIRequest();
        // Deletion needs no file contents, so the records are returned as loaded.
        if(apiRequest != null && apiRequest.operation.equals(EntityOperation.DELETE)) {
            return woDo;
        }

        Boolean movedToFile = true;
        StringBuilder resolution = null;
        StringBuilder description = null;
        FileInputStream ipDescriptionStream = null;
        try{
            String descFolder = SDArchiveUtil.getInstance().getDescFolder(id);
            // The folder name is passed through removeDirectoryTraversalChars before it is used to
            // build either file path.
            descFolder = SecurityUtil.getInstance().removeDirectoryTraversalChars(descFolder);
          //get resolution Content from the file
            try {
              String resoFile = SDDataManager.getInstance().getRootDir() + "archive" + File.separator + "arcResolution"+File.separator+ descFolder + File.separator +id.toString() + ".html";
              ipDescriptionStream = new FileInputStream(new File(resoFile));
              InputStreamReader resoReader = new InputStreamReader (ipDescriptionStream ,"UTF-8");
              BufferedReader resolutionBR = new BufferedReader(resoReader);
              resolution = new StringBuilder();
              String resoLine=null;

              while(( resoLine = resolutionBR.readLine()) != null)
                {
                resolution.append(resoLine);
                }
              resolutionBR.close();
            }
            catch(Exception e) {
              // A missing or unreadable file leaves the column value loaded from the database.
              movedToFile = false;
            }
            finally {
              if(ipDescriptionStream!= null) {
                  ipDescriptionStream.close();
              }
            }
            // The column is overwritten only when the table is present and the file was read.
            if(!woDo.isEmpty() && (woDo.containsTable("Arc_RequestResolution")) && movedToFile)
                woDo.set("Arc_RequestResolution","RESOLUTION",resolution.toString() == null ? "" : resolution.toString());

          // get description content from the file
            movedToFile = true;
             try {
                 String descFile = SDDataManager.getInstance().getRootDir() + "archive" + File.separator + "arcDescription" + File.separator + descFolder + File.separator + id.toString() + ".html";
            ipDescriptionStream = new FileInputStream(new File(descFile));
            InputStreamReader descReader = new InputStreamReader (ipDescriptionStream,"UTF-8");
                 BufferedReader descBR = new BufferedReader(descReader);
                 description = new StringBuilder();
                 String descLine=null;
              while(( descLine = descBR.readLine()) != null)
              {
                description.append(descLine);
              }
              descBR.close();
           }
           catch(Exception e) {
             movedToFile = false;
          }
          finally {
              if(ipDescriptionStream!= null) {
                  ipDescriptionStream.close();
              }
          }
            if(!woDo.isEmpty() && (woDo.containsTable("Arc_WorkOrder")) && movedToFile) {
                woDo.set("Arc_WorkOrder","DESCRIPTION",description.toString() == null ? "" : description.toString());
            }
          return woDo;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            // Errors are printed and rethrown, so a caller still sees the failure.
            throw ex;
        }
    }

    /**
     * Resolves a request template ID in a fixed order: the transient object, then the stored
     * TEMPLATEID of the archived request, then, for METAINFO, template.id from the input JSON. It
     * then merges every UDF table's fields in table-list order, where later tables overwrite
     * duplicate names, and for ALLOWED_VALUES_FOR_FIELDS, or METAINFO with for set to
     * requestproperties, passes the map to getAllowedTemplateUDF in add mode.
     */
    @Override
    public Map<String, Field> getDynamicFields(Field udfHolder) throws Exception {

        logger.log(Level.FINE, "Inside getDynamicFields method");
        Map<String, Field> fields = new LinkedHashMap<String, Field>();
        APIRequest request = APIContext.getAPIRequest();
        String forStr = null;
        ArrayList<String> tableNames = RequestUDFUtil.getInstance().getUDFTableList(true,true,true,true);
        Long tempId = null;

        if (request != null && (request.entity.equals(Entity.getByName("archive_request")) || request.entity.equals(Entity.getByName("udf_field")))) {
            Long reqId = request.entityId;
            // With no entity ID in the URL, the current entity ID from the input data is used.
            if (reqId == null) {
                reqId = request.inputData.getCurrentEntityID();
            }

            // Under udf_field navigation the parent's ID identifies the request and overrides the
            // earlier values.
            if (request.entity.equals(Entity.getByName("udf_field")) && request.navigationInfo.getParentId() != null) {
                reqId = request.navigationInfo.getParentId();
            }

            WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(request);

            if (tempId == null && woTransObj != null) {
                tempId = woTransObj.getRequestTemplateId();
            }

            if (reqId != null && tempId == null) {
                // The template read from the archived request is stored back on the transient
                // object for later lookups.
                tempId = (Long) WorkOrderUtil.getInstance().getRequestValue("Arc_WorkOrder", "TEMPLATEID", reqId, "WORKORDERID");
                if (woTransObj != null) {
                    woTransObj.setRequestTemplateId(tempId);
                }
            }

            if (tempId == null && request.convenienceOperationName != null) {
                PreDefaultEntityHandler.DefaultOperations convenienceOp = PreDefaultEntityHandler.DefaultOperations.getOperation(request.convenienceOperationName);
                if (convenienceOp == PreDefaultEntityHandler.DefaultOperations.METAINFO) {
                    InputData inputData = request.inputData;
                    JSONObject inputJson = inputData.getInputJSON();
                    if (inputJson != null) {
                        JSONObject template = inputJson.optJSONObject("template");
                        // optString gives an empty string when for is absent, so forStr is
                        // non-null whenever the input JSON exists.
                        forStr = inputJson.optString("for");
                        if (template != null) {
                            // optLong gives 0 when id is missing or not a number, so a template
                            // object without an id yields 0 rather than null.
                            tempId = template.optLong("id");
                        }
                    }
                }
            }
        }

        for (int i = 0; i < tableNames.size(); i++) {
            String tableName = tableNames.get(i);
            String cacheKey = "DynamicFields_" + tableName;
            // Fields are cached per table under DynamicFields_<table>; an empty cached map counts
            // as a miss and is rebuilt, then registered against the ColumnAliases table.
            LinkedHashMap dynamicFields = (LinkedHashMap) ApiInterfaceUtil.getApiInterfaceImpl().getFromDOCache(cacheKey, null);
            if (dynamicFields == null || dynamicFields.size() == 0) {
                dynamicFields = getDynamicFieldsForTable(udfHolder, tableName);
                ArrayList tableList = new ArrayList();
                tableList.add("ColumnAliases");
                ApiInterfaceUtil.getApiInterfaceImpl().addToCache(cacheKey, dynamicFields, null, tableList);
            }
            fields.putAll(dynamicFields);
        }
        // Template filtering applies only when a template ID was found and a convenience operation
        // was named.
        if (tempId != null && request != null && request.convenienceOperationName != null) {
            PreDefaultEntityHandler.DefaultOperations convenienceOp = PreDefaultEntityHandler.DefaultOperations.getOperation(request.convenienceOperationName);
            if (convenienceOp == PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES_FOR_FIELDS) {
                WorkOrderAPIUtil.getInstance().getAllowedTemplateUDF(tempId, fields, "add", APIContext.getLoggedInUserId());
            }
            else if(convenienceOp == PreDefaultEntityHandler.DefaultOperations.METAINFO && forStr != null && forStr.equalsIgnoreCase("requestproperties")) {
                WorkOrderAPIUtil.getInstance().getAllowedTemplateUDF(tempId, fields, "add", APIContext.getLoggedInUserId());
            }
        }
        return fields;
    }

    /**
     * Builds one DynamicField per ColumnAliases row of the table named by dropping the first four
     * characters of udfTableName, so a name beginning Arc_ loses that prefix. Fields are keyed by
     * generated name, so duplicate names keep the last row.
     */
    protected LinkedHashMap<String, Field> getDynamicFieldsForTable(Field udfHolder, String udfTableName) throws Exception {
        LinkedHashMap<String, Field> dynamicFields = new LinkedHashMap<>();
        String activeTableName = udfTableName.substring(4);
        DataObject dob = ServiceDeskUtil.getInstance().getUDFDO(activeTableName);
        if (dob.containsTable("ColumnAliases")) {
            Iterator<Row> udfRows = dob.getRows("ColumnAliases");
            while (udfRows.hasNext()) {
                Row row = udfRows.next();

                // Fields in the resources group are left out whenever the table name contains
                // arc_, compared in lower case.
                if(row.get("FIELD_GROUP") != null && "resources".equals(row.getString("FIELD_GROUP")) && udfTableName.toLowerCase().contains("arc_")){
                    continue;
                }

                Long id = (Long) row.get("COLUMNALIASESID");
                String fieldType = (String) row.get("FIELD_TYPE");
                CustomModuleConstants.CustomFieldType customType = CustomModuleConstants.CustomFieldType.getFieldType(fieldType);
                // The field name is generated from the field type and the alias row's ID.
                String name = WOTemplateUtil.getInstance().getDynamicFieldName(fieldType, id);
                JSONObject fieldJson = new JSONObject();
                fieldJson.put("name", name);
                fieldJson.put("type", customType.getApiType());
                fieldJson.put("display_name", (String) row.get("ALIASNAME"));
                fieldJson.put("selectable", CustomModuleConstants.CustomFieldType.getFieldType(fieldType).isSelectable());
                fieldJson.put("display_type", customType.getFieldName());

                // Adding the relational mapping of udf fields
                String tableName = (String) row.get("TABLENAME");
                // relational_mapping uses the UDF table passed in, not the row's TABLENAME, joined
                // to the row's column as table.column.
                String relTable = udfTableName;
                String columnName = (String) row.get("COLUMNNAME");
                
                // Adding the constraints for decimal fields.
                if (customType.equals(CustomModuleConstants.CustomFieldType.DECIMAL)) {
                    String additionalAttributes = row.getString("CONFIG_JSON");
                    if (!org.apache.commons.lang3.StringUtils.isEmpty(additionalAttributes)) {
                        JSONObject additionalAttributesObj = new JSONObject(additionalAttributes);
                        // A precision constraint is added only when precision is above zero;
                        // CONFIG_JSON {"precision":2} gives constraints {"decimal":"2"}.
                        if (additionalAttributesObj.optInt("precision") > 0) {
                            JSONObject constraints = new JSONObject();
                            String precision = String.valueOf(additionalAttributesObj.get("precision"));
                            constraints.put("decimal", precision);
                            fieldJson.put("constraints", constraints);
                        }//else No need to add the constraint
                    }
                }
                fieldJson.put("relational_mapping", relTable + "." + columnName);

                DynamicField field = new DynamicField(udfHolder, fieldJson, id);
                dynamicFields.put(name, field);
            }
        }
        return dynamicFields;
    }
}
