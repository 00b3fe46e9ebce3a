/*
 * Serves the release module of the service desk's v3 API layer: it validates role assignments
 * against user types, loads release beans with the fields that permission checks need, answers
 * stage and status questions, builds notification variables and content, sends or queues mails,
 * writes release history rows, and applies workflow changes to releases, tasks, approvals and
 * templates. Within one API request, release data is cached as transient values on the current
 * APIRequest under "PARENT_RELEASE_JSON", "FULL_RELEASE_JSON" and "role_<releaseId>". Most lookups
 * therefore check that cache first and only fall back to list API calls when a field is missing.
 * Many methods call APIContext.getAPIRequest() without a null check, so they expect to run inside
 * an API request; getReleaseDetails and loadFieldsReqForAuthorizeIntoBean take a separate path
 * when no request is active. Callers reach the instance methods through getInstance().
 */
package com.calvodex.servicedesk.release.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.setup.util.HdUserAdminUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AssetBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkflowBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.ReleaseHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.ReleaseWorkflowUtil;
import com.calvodex.sdpod.v3api.utils.WorkflowUtil;
import com.calvodex.servicedesk.common.util.GlobalVariablesUtil;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.calvodex.servicedesk.sdpapi.v3.util.conversation.ConversationAPIUtil;
import com.calvodex.servicedesk.setup.util.StatusUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.RecordCollectors;
import com.zoho.mickey.ds.Records;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Singleton helper reached through getInstance(). The instance may be a subclass supplied by
 * ServiceDeskUtil under the key "RELEASE_UTIL", so callers should not construct it directly.
 */
public class ReleaseUtil {

	public static final Logger LOGGER = Logger.getLogger(ReleaseUtil.class.getName());
    /**
     * The base field set requested whenever a release bean is loaded for edit or approve
     * permission checks. getReleaseBeanWithReqFields unions it with any caller fields, so a
     * release cached by that method carries at least these keys. Arrays.asList yields a fixed-size
     * list, which is why callers copy it into a new ArrayList before adding a field.
     */
    public static final List<String> FIELDS_FOR_CHECK_EDIT_OR_APPROVE_PERMISSION = Arrays.asList(
            "title", ReleaseAdminUtil.ReleaseRoles.RELEASE_ENGINEER.getInternalName(), ReleaseAdminUtil.ReleaseRoles.RELEASE_MANAGER.getInternalName(), "roles",
            "site", "group", "stage", "status", "template", "workflow", "deleted_time", "scheduled_start_time", "scheduled_end_time"
    );
	/**
	 * Maps each per-stage data field name to the resource-bundle key of its label.
	 * getReleaseVariables combines every entry with every eligible stage to build the
	 * "${stage[...].field}" notification variables, so adding an entry here adds one variable per
	 * stage.
	 */
	private static final Map<String, String> STAGE_DATA_FIELDS = new HashMap<>();

	static {
		STAGE_DATA_FIELDS.put("description", "common.description");
		STAGE_DATA_FIELDS.put("scheduled_start_time", "sdp.tasks.ScheduledStartTime");
		STAGE_DATA_FIELDS.put("scheduled_end_time", "sdp.tasks.ScheduledEndTime");
		STAGE_DATA_FIELDS.put("actual_start_time", "sdp.reports.projects.actualstart");
		STAGE_DATA_FIELDS.put("actual_end_time", "sdp.reports.projects.actualend");
	}
	
	/**
	 * Holder idiom: the nested class is initialised only on the first getInstance() call, which
	 * gives lazy, thread-safe creation without locking. The configured utility class is tried
	 * first. If that lookup throws or returns null, a plain ReleaseUtil is built, so getInstance
	 * still returns an instance when the lookup fails.
	 */
	private static class InstanceHolder {
		static ReleaseUtil INSTANCE = null;
		
		static {
			try {
				INSTANCE = (ReleaseUtil) ServiceDeskUtil.getUtilClassInstance("RELEASE_UTIL", null);
				
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception when initialising ReleaseUtil ", e);
			}
			if (INSTANCE == null) {
				INSTANCE = new ReleaseUtil();
			}
		}
	}
	
	public static ReleaseUtil getInstance() {
		return InstanceHolder.INSTANCE;
	}

    /**
     * These static fields are filled by the constructor, not by a static initializer. They stay
     * null until a ReleaseUtil or subclass instance has been built, and every later construction
     * overwrites them.
     */
    private static ReleaseAdminUtil releaseAdminUtil = null;
    private static ReleaseAPIUtil releaseAPIUtil = null;
	/**
	 * Package-private, so the configured subclass can live in this package while outside code goes
	 * through getInstance().
	 */
	ReleaseUtil() {
		releaseAdminUtil = ReleaseAdminUtil.getInstance();
	    releaseAPIUtil = ReleaseAPIUtil.getInstance();
	}
	/**
	 * Convenience overload that runs the same user-type check with no template.
	 */
	public void validateUserForUserType(String userType, JSONObject user, String roleName, JSONObject releaseobj) throws Exception {
		
		validateUserForUserType(userType, user, roleName, releaseobj, null);
	}
	
	/**
	 * Site and group ids are read from the release JSON and passed to the technician check.
	 * optLong("id") yields 0 when an id key is absent. "SDRM" is matched case-sensitively and
	 * requires the user to hold the SDReleaseManager role. "ST" checks the technician against the
	 * site only, while "SGT" checks site and group together. Any other user type passes with no
	 * check.
	 */
	public void validateUserForUserType(String userType, JSONObject user, String roleName, JSONObject releaseobj, JSONObject templateJSON) throws Exception {
		
		Long siteID = releaseobj.has("site") && !releaseobj.isNull("site") ? releaseobj.optJSONObject("site").optLong("id") : null;
		Long groupID = releaseobj.has("group") && !releaseobj.isNull("group") ? releaseobj.optJSONObject("group").optLong("id") : null;
		
		LOGGER.log(Level.FINE, "Checking user type validation for role {0} and UserType {1}", Arrays.asList(roleName, userType));
		
		if ("SDRM".equals(userType)) {
			Boolean isValidUser = ServiceDeskUtil.getInstance().isUserContainsRole("SDReleaseManager", Long.valueOf(user.optLong("id")));
			if (!isValidUser) {
				LOGGER.log(Level.SEVERE, "SDReleaseManager compatiblity failed");
				throw new SDPAPIException("admin.release.releaserole.release_manager", roleName, APICodes.CodeEnum.SGT_VALIDATION_FAILED.getCode(), roleName);
			}
		} else if ("ST".equalsIgnoreCase(userType)) {
			// A null technician id from the admin utility means the user is not valid for the
			// release's site, which is reported as an ST failure.
			Long techCheck = HdUserAdminUtil.getInstance().validateAndGetTechIdForAPI(user, siteID, null, null);
			if (techCheck == null) {
				LOGGER.log(Level.SEVERE, "ST User Type compatiblity failedfor the role {0}", roleName);
				throw new SDPAPIException(APICodes.CodeEnum.ST_VALIDATION_FAILED.getCode(), roleName);
			}
		} else if ("SGT".equalsIgnoreCase(userType)) {
			Long techCheck = HdUserAdminUtil.getInstance().validateAndGetTechIdForAPI(user, siteID, groupID, null);
			if (techCheck == null) {
				LOGGER.log(Level.SEVERE, "SGT User Type compatiblity failed for the role {0}", roleName);
				throw new SDPAPIException(APICodes.CodeEnum.SGT_VALIDATION_FAILED.getCode(), roleName);
			}
		}
	}

	/**
	 * Overload without a template.
	 */
	public void validateandAddValuesForRoles(JSONArray userGivenRoles, EntityBeanObject releaseBean, Boolean fromTemplate) throws Exception {
		
		validateandAddValuesForRoles(userGivenRoles, releaseBean, fromTemplate, null);
	}
	
	/**
	 * Checks each user-given role entry: roles flagged "prominent" may hold only one user, the
	 * requester role cannot be given a template default, and every user must fit the role's user
	 * type. Nothing is added to the bean despite the method name. On the first failing entry the
	 * method throws and does not look at the remaining entries.
	 */
	public void validateandAddValuesForRoles(JSONArray userGivenRoles, EntityBeanObject releaseBean, Boolean fromTemplate, JSONObject templateJSON) throws Exception {

        String entityName = releaseBean.getEntityOrRelationName();

        // When the bean is a role relation rather than the release itself, the parent release
        // cached on the request is used instead, so site and group for the user-type check come
        // from the parent release.
        releaseBean = entityName.equals("release") ? releaseBean : (EntityBeanObject) APIContext.getAPIRequest().getTransientValue("PARENT_RELEASE_JSON");

        // Caches role data by role id within this call. A role id seen a second time therefore
        // marks a repeat within the input.
        JSONObject availableRoles = new JSONObject();
        
        for (int k = 0; (userGivenRoles != null) && (k < userGivenRoles.length()); k++) {
          
        	boolean isSingleUserRoleFailed = false;
         
	       JSONObject roleobj = userGivenRoles.getJSONObject(k);
	       JSONObject role = roleobj.getJSONObject("role");
	       Long roleID = role.getLong("id");
	       JSONObject roleBehavior = new JSONObject();
	       	       
	       // First occurrence of this role in the input. For a role relation, a prominent role
	       // still fails if the release already has a user in that role. Example: adding role 7
	       // (prominent) to a release that already maps role 7 throws at once.
	       if (!availableRoles.has(roleID.toString())) {
	           roleBehavior  = releaseAdminUtil.getRolePartialDataFromCache(roleID, "id");
	           availableRoles.put(roleID.toString(), roleBehavior);
	           if (roleBehavior.optBoolean("prominent") && entityName.equals("release_to_release_role") && checkRoleIDPresent(getRolesUserArray(releaseBean), roleID)) {
	                isSingleUserRoleFailed = true; 
	           }
	       } else {
	    	   roleBehavior = availableRoles.getJSONObject(roleID.toString());
	    	   if (roleBehavior.optBoolean("prominent")) {
	               isSingleUserRoleFailed = true; 
	           }
	       }
	       if(isSingleUserRoleFailed) {
	    	   LOGGER.log(Level.SEVERE, "Only one user can be configured for the role {0}", roleBehavior.getString("name"));
            	throw new SDPAPIException("api.submission.roles.oneuser.allowed", 4001,  "role" );
			}
			// A JSON null user becomes a Java null and is passed on unchanged to the user-type
			// check.
			JSONObject user = !roleobj.isNull("user") ? roleobj.getJSONObject("user") : null;
			// A template cannot carry a default value for the release requester role.
			if(fromTemplate && ReleaseAdminUtil.ReleaseRoles.RELEASE_REQUESTER.getInternalName().equals(roleBehavior.getString("internal_name"))){
				LOGGER.log(Level.SEVERE, "cannot set default value for release requester field");
				throw new SDPAPIException("api.common.template.defaultvalue.invalid", 4001, roleBehavior.getString("name"));
			}
			String userType = roleBehavior.getString("user_type");
			validateUserForUserType(userType, user, roleBehavior.getString("name"), releaseBean, templateJSON);
      }
}

	/**
	 * Linear scan over role mappings comparing each nested role id. A null array returns false.
	 */
	public boolean checkRoleIDPresent(JSONArray rolesArray, Long roleID) {
        
		for (int k = 0; (rolesArray != null) && (k < rolesArray.length()); k++) {
        	
	          JSONObject roleobj = rolesArray.getJSONObject(k);
	          Long associatedID = roleobj.getJSONObject("role").getLong("id");
	          if (roleID.equals(associatedID)) {
	                return true;
	          }
	    }
	       return false;
    }
	
	/**
	 * Defaults to the partial-data variant.
	 */
	public EntityBeanObject getReleaseDetails(Long releaseId) {
		return getReleaseDetails(releaseId, true);
	}

	/**
	 * Outside an API request this ignores partialData and uses the non-API lookup. Inside a
	 * request, partial and full beans are cached under separate keys, so one request fetches each
	 * kind at most once. The cached partial bean may hold whatever field set an earlier caller
	 * stored under that key. Exceptions are logged and turn into a null return.
	 */
	public EntityBeanObject getReleaseDetails(Long releaseId, boolean partialData) {

        APIRequest apiRequest = APIContext.getAPIRequest();
        if(apiRequest == null){
            return getReleaseDetailsForNonAPIFlow(releaseId);
        }
        EntityBeanObject releaseBean = null;
        try {
            if (partialData) {
                releaseBean = (EntityBeanObject) apiRequest.getTransientValue("PARENT_RELEASE_JSON");
                if (releaseBean == null) {

                    releaseBean = APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("release"), releaseId);
                    apiRequest.setTransientValue("PARENT_RELEASE_JSON", releaseBean);
                }
            } else {
                releaseBean = (EntityBeanObject) apiRequest.getTransientValue("FULL_RELEASE_JSON");
                if (releaseBean == null) {
                    releaseBean = SDPAPIUtil.getJSONObjectForEntity("release", releaseId,
                            EntityOperation.GET, null, null, true, null);
                    apiRequest.setTransientValue("FULL_RELEASE_JSON", releaseBean);
                }
            } 
            return releaseBean;
        } catch (Exception ex) {
        	LOGGER.log(Level.SEVERE,"Exception while fetching release details: ", ex);
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Searches active releases first, then repeats the same search in the trash filter. The result
     * is null when neither list holds the release or when the lookup throws.
     */
    public EntityBeanObject getReleaseDetailsForNonAPIFlow(Long releaseId) {
        EntityBeanObject releaseBean = null;

        try {
            releaseBean = getReleaseBeanWithReqFields(releaseId, FIELDS_FOR_CHECK_EDIT_OR_APPROVE_PERMISSION, false, null);
           if(releaseBean == null){
               releaseBean = getReleaseBeanWithReqFields(releaseId, FIELDS_FOR_CHECK_EDIT_OR_APPROVE_PERMISSION, true, null);
           }
            return releaseBean;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while fetching release details in Non API flow:  ", e);
            e.printStackTrace();
        }
       return null;
    }

    /**
     * A null old bean counts as a change, which treats a freshly created release as having moved
     * stage or status. Both beans must carry stage and status objects with ids, or the comparison
     * throws.
     */
    public boolean isStageStatusChanged(EntityBeanObject newBeanObj, EntityBeanObject oldBeanObject) {

        if (oldBeanObject == null) {
            return true;
        }

        EntityBeanObject newStageJson = newBeanObj.getEntityBeanObject("stage");
        EntityBeanObject newStatusJson = newBeanObj.getEntityBeanObject("status");

        return !newStageJson.getId().equals(oldBeanObject.getEntityBeanObject("stage").getId()) || !newStatusJson.getId().equals(oldBeanObject.getEntityBeanObject("status").getId());
    }
    /**
     * The status object is loaded into the bean on demand. A status without status_type yields "",
     * which matches none of the completed types.
     */
    public boolean isCompletedStatus(EntityBeanObject releaseBean) throws Exception {

        EntityBeanObject status = (EntityBeanObject) checkAndFillReleaseSubEntitiesInBean(releaseBean, "status");
        String status_type = status.optString("status_type");
        return Arrays.asList(ReleaseConstants.COMPLETED_STATUS_TYPES).contains(status_type);
    }

    /**
     * Same as isCompletedStatus, but tested against the success/failed subset of completed status
     * types.
     */
    public boolean isCompletedSucessStatus(EntityBeanObject releaseBean) throws Exception {

        EntityBeanObject status = (EntityBeanObject) checkAndFillReleaseSubEntitiesInBean(releaseBean, "status");
        String status_type = status.optString("status_type");
        return Arrays.asList(ReleaseConstants.COMPLETED_SUCCESS_FAILED_STATUS_TYPES).contains(status_type);
    }

    /**
     * Returns the release-to-role mappings for a release. A null id yields an empty array. Inside
     * an API request the array is cached under "role_<id>"; outside one it is fetched again on
     * every call.
     */
    public JSONArray getAllRolesOfARelease(Long releaseId) {
      
    	if(releaseId == null) {
    		return new JSONArray();
    	}
    	
    	String transKey = "role_" + releaseId;
        JSONArray rolesArray = APIContext.getAPIRequest() != null ? (JSONArray) APIContext.getAPIRequest().getTransientValue(transKey) : null;
        if (rolesArray == null) {

            String urlPath = new StringBuilder().append("/releases/").append(releaseId)
                    .append("/").append("roles").toString();
            JSONObject listInfo = new JSONObject();
            // Only the first 100 role mappings are requested, so any mappings past that count are
            // not returned.
            listInfo.put("row_count", 100);
            APIRequest apiRequest = null;
            try{
                 apiRequest = SDPAPIUtil.invokeListAPICall("release_to_release_role", listInfo,
                        urlPath, null, true, false);
            }catch (Exception e ){
            	LOGGER.log(Level.SEVERE, "Exception while fetching roles of a release ", e);
            	e.printStackTrace();
            }

            rolesArray = apiRequest.result.getResultJSON(EntityOperation.GET).getJSONArray("roles");

            if (APIContext.getAPIRequest() != null) {
                APIContext.getAPIRequest().setTransientValue(transKey, rolesArray);
            }
        }        
        return rolesArray;
    } 

    /**
     * Calls the "_links" convenience operation on the task under its release path as the given
     * user and returns the links array from the result.
     */
    public JSONArray getReleaseTaskLinks(Long taskID, Long releaseID, Long userId) throws Exception {
        
    	String urlPath = new StringBuilder().append("/releases/").append(releaseID)
                .append("/tasks/").append(taskID).append("/").append("_links").toString();
        APIRequest apiRequest = SDPAPIUtil.invokeConvenienceOperation("release_task", taskID, urlPath, EntityOperation.GET,
                null, userId, "_links", null, true, true, false, false, null, false);
        return apiRequest.result.getResultJSON(EntityOperation.GET).getJSONObject("_links").getJSONArray("links");
 
    }
    
   /**
    * Only the id of the argument is used. Outside an API request the non-API lookup result is
    * returned. Inside one, the cached parent release replaces the argument as is. Otherwise a bean
    * with the permission fields is loaded and marked non-partial. If that load throws, the method
    * returns null, because the variable already holds the null cache lookup.
    */
   public EntityBeanObject loadFieldsReqForAuthorizeIntoBean(EntityBeanObject partialEBO){
    	
        Long releaseId = partialEBO.optLong("id");
        APIRequest apiRequest = APIContext.getAPIRequest();
        if(apiRequest == null){
            return getReleaseDetailsForNonAPIFlow(releaseId);
        }

        partialEBO = (EntityBeanObject) apiRequest.getTransientValue("PARENT_RELEASE_JSON");
        if (partialEBO == null) {
           
        	// Copied because the shared constant list is fixed-size.
        	List<String> reqFields = new ArrayList<>(FIELDS_FOR_CHECK_EDIT_OR_APPROVE_PERMISSION);
        	 try {
                 partialEBO = getReleaseBeanWithReqFields(releaseId, reqFields);
                 partialEBO.setPartialObject(false);
             }catch (Exception ee) {
            	 LOGGER.log(Level.SEVERE, "Exception while loading fields required for Authorization ", ee);
             }
        }
        return partialEBO;
    } 

    /**
     * Returns the cached parent release whatever fields it carries. Only when nothing is cached
     * does it load the base permission fields.
     */
    public EntityBeanObject getReleaseBeanWithReqFields(Long releaseId) throws Exception{
    	 EntityBeanObject releaseObj = (EntityBeanObject)APIContext.getAPIRequest().getTransientValue("PARENT_RELEASE_JSON");
    	 if(releaseObj == null) {
    	   releaseObj = getReleaseBeanWithReqFields(releaseId, FIELDS_FOR_CHECK_EDIT_OR_APPROVE_PERMISSION);
    	 }
    	 return releaseObj;
    }

   
	/**
	 * Reuses the cached parent only if it already has every requested key. Otherwise it queries
	 * again with the base fields plus the requested ones, trying active then trashed releases.
	 * Example: the cache holds the base fields and the caller asks for "priority"; the key is
	 * missing, so the release is reloaded with the base fields plus "priority". The loaded bean
	 * replaces any earlier cached parent.
	 */
	public EntityBeanObject getReleaseBeanWithReqFields(Long releaseId, List<String> requiredFields) throws Exception {

        EntityBeanObject releaseBean = (EntityBeanObject) APIContext.getAPIRequest().getTransientValue("PARENT_RELEASE_JSON");

        if(releaseBean!=null) {
        	boolean hasAllFields = true;
            for (String field : requiredFields) {
                if(!releaseBean.has(field)) {
                    hasAllFields = false;
                    break;
                }
            }
            if(hasAllFields) {
                return releaseBean;
            }
        }
        
        HashSet<String> requiredFieldsSet = new HashSet<>(FIELDS_FOR_CHECK_EDIT_OR_APPROVE_PERMISSION);
        requiredFieldsSet.addAll(requiredFields);
        releaseBean = getReleaseBeanWithReqFields(releaseId, new ArrayList(requiredFieldsSet), false, null);
        if(releaseBean == null){
            releaseBean = getReleaseBeanWithReqFields(releaseId, new ArrayList(requiredFieldsSet), true, null);
        }
        if (releaseBean == null) {
            // Neither the active nor the trash list found the release.
            throw new SDPAPIException(4002);
        }
        APIContext.getAPIRequest().setTransientValue("PARENT_RELEASE_JSON", releaseBean);
        return releaseBean;
    }

    /**
     * Builds list_info with an id criterion, the required fields and, for trashed releases, the
     * "trash" filter, then runs the list call as userId. An empty or missing result yields null.
     * The first row is marked partial, since it holds only the requested fields.
     */
    public EntityBeanObject getReleaseBeanWithReqFields(Long releaseId, List<String> requiredFields, boolean isTrashed, Long userId) throws Exception {

        JSONArray fieldsReq = new JSONArray(requiredFields);
        JSONObject searchRule = RuleParser.getCriteriaObject("id", releaseId, 0);
        JSONObject listInfo = new JSONObject();
        if (isTrashed) {
            listInfo.put("filter_by", new JSONObject().put("name", "trash"));
        }
        listInfo.put("search_criteria", searchRule);
        listInfo.put("fields_required", fieldsReq);
        APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("release", listInfo, Entity.getByName("release").getPath(), userId, true, false);
        Object resp = apiRequest.er.getData();
        if ((resp == null) || (resp != null && ((JSONArray) resp).length() == 0)) {
            return null;
        }
        final EntityBeanObject releaseBeanWithReqFields = (EntityBeanObject) ((JSONArray) resp).get(0);
        releaseBeanWithReqFields.setPartialObject(true);
        // The list response may omit roles even when they are requested, so they are fetched
        // through the roles sub-resource and attached.
        if (requiredFields.contains("roles") && !releaseBeanWithReqFields.has("roles")) {
            JSONArray configuredRolesArray = getAllRolesOfARelease(releaseId);
            releaseBeanWithReqFields.put("roles", configuredRolesArray);
        }
        return releaseBeanWithReqFields;
    }

    /**
     * Ensures the bean's status belongs to the bean's stage by comparing the stage id nested in
     * the status with the release's stage id. If the bean carries no stage, no check is made. The
     * diff argument is not consulted.
     */
    public void validateReleaseStageStatus(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
        Long stageid = currentBean.has("stage") ? currentBean.getEntityBeanObject("stage").getId() : null;
        EntityBeanObject statusBeanObj = currentBean.has("status") ? currentBean.getEntityBeanObject("status") : null;
        if (stageid != null && !stageid.equals(statusBeanObj.getEntityBeanObject("stage").getId())) {
            throw new SDPAPIException("api.common.error.stage.notunder.status", 4001, Arrays.asList("stage", "status"));
        }
    }
    
    

    /**
     * Combines a release-id criterion and a stage internal-name criterion with AND and looks up
     * that release's stage-data record. A missing record counts as an empty description.
     */
    public boolean isStageDataDescriptionEmpty(String stageName, Long releaseId) throws Exception {
        JSONObject stageCriteria = RuleParser.getCriteriaObject("stage.internal_name", stageName, 0);
        JSONObject crit = RuleParser.getCriteriaObject("release", releaseId, 0);
        crit = RuleParser.combine(crit, stageCriteria, " AND ".trim());
        Rule rule = new Rule.Builder().withExpression(RuleParser.fromJSONObject(crit)).build();

        EntityBeanObject stageDataBean = releaseAPIUtil.getEntityBeanObjectFor("release_stage_data", rule);

        boolean isEmpty = true;
        if (stageDataBean != null) {
            isEmpty = isHTMLNull(stageDataBean, Entity.getByName("release_stage_data").getFieldByName("description"));
        }
        return isEmpty;
    }

    /**
     * A null value is empty. For HTML fields, blank markup also counts as empty through the string
     * overload; non-HTML fields only get the null test.
     */
    public boolean isHTMLNull(EntityBeanObject bean, Field field) {
        boolean isnull = bean.isNull(field);
        if (field.isHtml() && !isnull) {
            return isHTMLNull(bean.optString(field));
        }
        return isnull;
    }

    public boolean isHTMLNull(String value) {
        // The whole string has to match. "" and "   " count as empty, and so does a lone div
        // holding only <br>, <br/>, &nbsp; or spaces, e.g. "<div><br>&nbsp;</div>". "<div>x</div>"
        // does not count as empty. Leading whitespace in front of the div defeats the pattern,
        // because only the first test trims.
        if (value != null) return value.trim().isEmpty() || value.matches("<div>(<br>|<br(\\s)*/>|&nbsp;| )*</div>");
        else return true;
    }

    /**
     * Requires field1's time to be at or after field2's time. A null field name stands for the
     * current time. The check is skipped when either named field is JSON-null, and when neither
     * field was given by the user in this request. Example: field1 = 1000 and field2 = 2000 (ms)
     * fails with msg, naming only the fields the user edited.
     */
    public void validateGreaterEqualDate(String field1, String field2, String msg, EntityBeanObject entityBean) throws Exception {
        if ((field1 != null && entityBean.isNull(field1)) || (field2 != null && entityBean.isNull(field2))) {
            return;
        }
        if ((!entityBean.getTrackedJSONKeys().contains(field1)) && (!entityBean.getTrackedJSONKeys().contains(field2))) {
            return;
        }

        List<String> fieldsEdited = new ArrayList<>();
        if (entityBean.getTrackedJSONKeys().contains(field1)) {
            fieldsEdited.add(field1);
        }
        if (entityBean.getTrackedJSONKeys().contains(field2)) {
            fieldsEdited.add(field2);
        }


        Long date1 = (field1 == null) ? System.currentTimeMillis() : entityBean.getDateTimeValue(field1).longValue();
        Long date2 = (field2 == null) ? System.currentTimeMillis() : entityBean.getDateTimeValue(field2).longValue();
        if (date1 < date2) {
            throw new SDPAPIException(msg, 4001, fieldsEdited);
        }
    }

    /**
     * True only when the release is in the close stage and its status type is one of the completed
     * types.
     */
    public boolean isClosed_Completed(EntityBeanObject release) throws Exception
    {	
        String stageInternalName = getStageInternalName(release);
        return ReleaseAdminUtil.ReleaseStages.CLOSE.getInternalName().equals(stageInternalName) && isCompletedStatus(release);
    }

    /**
     * Same as isClosed_Completed, but restricted to the success/failed completed status types.
     */
    public boolean isClosed_SuccessFailedStatus(EntityBeanObject release) throws Exception
    {
        String stageInternalName = getStageInternalName(release);
        return ReleaseAdminUtil.ReleaseStages.CLOSE.getInternalName().equals(stageInternalName) && isCompletedSucessStatus(release);
    }

    /**
     * Loads the stage into the bean if needed. Prefers internal_name and falls back to the display
     * name when internal_name is null. The result is null when there is no stage.
     */
    public String getStageInternalName(EntityBeanObject releaseBean) throws Exception{
        
        EntityBeanObject stage = (EntityBeanObject) checkAndFillReleaseSubEntitiesInBean(releaseBean, "stage");

        String stageName =
                (stage == null) ? null : (!stage.isNull("internal_name")) ? stage.getString("internal_name") : stage.getString("name");
        return stageName;
    }
    
    /**
     * Resolves stage details by id from the admin cache.
     */
    public boolean isStageCrossed(EntityBeanObject release, Long stageId) throws Exception{
        JSONObject stageDetails = releaseAdminUtil.getStagePartialDataFromCache(stageId, "id");
        return isStageCrossed(release, stageDetails);
    }

    /**
     * Resolves stage details by internal name from the admin cache.
     */
    public boolean isStageCrossed(EntityBeanObject release, String stageName) throws Exception{
        JSONObject stageDetails = releaseAdminUtil.getStagePartialDataFromCache(stageName, "internal_name");
        return isStageCrossed(release, stageDetails);
    }

    /**
     * Compares stage_index values strictly. Example: current index 3 against target 2 is crossed;
     * being in the target stage itself (3 against 3) is not. A missing stage_index reads as 0.
     */
    public boolean isStageCrossed(EntityBeanObject releaseBean, JSONObject stageDetails) throws Exception{

        int stageIndex = stageDetails.optInt("stage_index");
        int currentStageIndex = ((EntityBeanObject) checkAndFillReleaseSubEntitiesInBean(releaseBean, "stage")).optInt("stage_index");
        return currentStageIndex > stageIndex;
    }

    /**
     * Queries ReleaseDetails directly; a non-null DELETEDTIME marks the release as trashed.
     */
    public boolean isTrashed(Long releaseId) throws Exception{

        SelectQuery sq = new SelectQueryImpl(Table.getTable("ReleaseDetails"));
        sq.addSelectColumn(new Column("ReleaseDetails", "RELEASEID"));
        sq.addSelectColumn(new Column("ReleaseDetails", "DELETEDTIME"));
        sq.setCriteria(new Criteria(new Column("ReleaseDetails", "RELEASEID"), releaseId, 0));
        return DataAccessUtil.getInstance().get(sq).getFirstValue("ReleaseDetails", "DELETEDTIME") != null;
    }

    /**
     * Uses deleted_time when the bean already has it. Otherwise it reloads the release with the
     * permission fields. If that reload throws, it falls back to the direct database query, and a
     * failure there is rethrown unchecked.
     */
    public boolean isTrashed(EntityBeanObject releaseBean) {
        if (releaseBean.has("deleted_time")) {
            return !releaseBean.isNull("deleted_time");
        }
        try {
            releaseBean = getReleaseBeanWithReqFields(releaseBean.getId());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while fetching release bean with required fields ", e);
            try {
                return isTrashed(releaseBean.getId());
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        }
        return !releaseBean.isNull("deleted_time");
    }

    /**
     * A user counts as assigned if they hold at least one role on the release. A null userId means
     * the current user.
     */
    public boolean isUserAssigned(EntityBeanObject release, Long userId) throws Exception {
        List<Long> roleIdsForUser = getRoleIdsForUser(release, userId);
        return ((null != roleIdsForUser) && (!roleIdsForUser.isEmpty()));
    }
    
    /**
     * Matches the role by internal name, not by id.
     */
    public boolean isRoleAssignedToUser(Long userId, EntityBeanObject releaseBean, String roleName) throws Exception {
		
		if(getUsersFromRoleObj(releaseBean, roleName).contains(userId)){
			return true;
		}
		
		return false;
	}
	
	
	/**
	 * Roles are loaded into the bean if absent. Every mapping whose role internal name equals
	 * roleName contributes its user id, so a user listed twice appears twice.
	 */
	public List<Long> getUsersFromRoleObj(EntityBeanObject releaseBean, String roleName) throws Exception {
	
		JSONArray mappings = (JSONArray) checkAndFillReleaseSubEntitiesInBean(releaseBean, "roles");
		List<Long> users = new ArrayList<>();
		for (int i = 0; i < mappings.length(); i++) {
			JSONObject mapping = mappings.getJSONObject(i);
			if (mapping.getJSONObject("role").getString("internal_name").equals(roleName)) {
				users.add(mapping.getJSONObject("user").getLong("id"));
			}
		}
		return users;
	}

	/**
	 * Groups user ids into sets keyed by role id. Example: (r1,u1), (r1,u2), (r2,u1) gives
	 * {r1:{u1,u2}, r2:{u1}}. Entries whose role or user lacks an id are first resolved through
	 * checkAndFillRefEntityIDs using the given request's operation and navigation. Each element
	 * must be an EntityBeanObject, and an id still missing after that reads as 0.
	 */
	public HashMap<Long, Set<Long>> getRoleUserIdMapping(JSONArray roleUserJSON, APIRequest apiRequest) throws Exception {
		
		if(roleUserJSON == null) {
			return new HashMap<Long, Set<Long>>();
		}
		
		HashMap<Long, Set<Long>> roleUser = new HashMap<>();
		
		for (int i = 0; i < roleUserJSON.length(); i++) {
            EntityBeanObject relRoleObj = ((EntityBeanObject) roleUserJSON.get(i));
            if (!relRoleObj.getJSONObject("role").has("id") || !relRoleObj.getJSONObject("user").has("id")) {
                EntityBeanUtil.checkAndFillRefEntityIDs(relRoleObj, Entity.getByName("release_to_release_role"), apiRequest.operation, apiRequest.navigationInfo, null);
            }
            Long roleId = relRoleObj.getJSONObject("role").optLong("id");
            Long userId = relRoleObj.getJSONObject("user").optLong("id");
            if (!roleUser.containsKey(roleId)) {
                roleUser.put(roleId, new HashSet<Long>());
            }
            roleUser.get(roleId).add(userId);
        }
		
		return roleUser;
	}
  
    /**
     * Reads "roles" directly without loading it, so the bean must already carry the roles array or
     * getJSONArray throws.
     */
    public Set<Long> getReleaseRoleUsers(EntityBeanObject release) {

        JSONArray mappings = release.getJSONArray("roles");
        Set<Long> users = new HashSet<>();
        for (int i = 0; i < mappings.length(); i++) {
            JSONObject mapping = mappings.getJSONObject(i);
            users.add(mapping.getJSONObject("user").getLong("id"));
        }
        return users;
    }

     /**
      * Like getReleaseRoleUsers but collects mail ids; users with an empty or missing email_id are
      * skipped, and the set removes duplicates.
      */
     public Set<String> getReleaseRoleUsersMailId(EntityBeanObject release) {

        JSONArray mappings = release.getJSONArray("roles");
        Set<String> userMailIds = new HashSet<>();
        for (int i = 0; i < mappings.length(); i++) {
            JSONObject mapping = mappings.getJSONObject(i);
            String mailid = mapping.getJSONObject("user").optString("email_id");
            if(mailid!=null && !mailid.equals("")){
                userMailIds.add(mailid);
            }
        }
        return userMailIds;
    }


    /**
     * A null userId is replaced by the current session user before matching. Role mappings are
     * loaded into the bean on demand.
     */
    public List<Long> getRoleIdsForUser(EntityBeanObject releaseBean, Long userId) throws Exception {

        List<Long> userRoleIds = new ArrayList<>();
        userId = userId == null ? ServiceDeskUtil.getInstance().getUserId() : userId;

        JSONArray roleUserMapping = getRolesUserArray(releaseBean);
        for (int i = 0; (roleUserMapping != null) && (i < roleUserMapping.length()); i++) {

            JSONObject thisRoleUserMapping = roleUserMapping.getJSONObject(i);
            Long thisRoleId = thisRoleUserMapping.getJSONObject("role").getLong("id");
            Long thisUserId = thisRoleUserMapping.getJSONObject("user").getLong("id");
            if (thisUserId.equals(userId)) {
                userRoleIds.add(thisRoleId);
            }
        }
        return userRoleIds;
    }
    
   /**
    * Overload without a template.
    */
   public void filterRoleTechsBySite(EntityBeanObject release) throws Exception {
	  
	   filterRoleTechsBySite(release, null);
   }
    
    /**
     * Keys the map by role internal name with users in mapping order. Example:
     * release_manager→[u1], release_engineer→[u2,u3].
     */
    public Map<String, List<Long>> getUserIdsForReleaseRoles(EntityBeanObject releaseBean) throws Exception {

        HashMap<String, List<Long>> roleUserIdMap = new HashMap<>();

        JSONArray roleUserArray = getRolesUserArray(releaseBean);
        for (int i = 0; (roleUserArray != null) && (i < roleUserArray.length()); i++) {

            JSONObject thisRoleUserMapping = roleUserArray.getJSONObject(i);
            String thisRoleName = thisRoleUserMapping.getJSONObject("role").getString("internal_name");
            Long thisUserId = thisRoleUserMapping.getJSONObject("user").getLong("id");
            if (roleUserIdMap.containsKey(thisRoleName)) {
                roleUserIdMap.get(thisRoleName).add(thisUserId);
            } else {
                roleUserIdMap.put(thisRoleName, new ArrayList<Long>((Collections.singleton(thisUserId))));
            }
        }
        return roleUserIdMap;
    }

	/**
	 * Revalidates every role assignment against the role's user type, using the release's current
	 * site and group, and keeps only passing ones. Only SDPAPIException marks an entry as failed;
	 * other exceptions propagate and abort the filtering. Role objects must carry user_type and
	 * name.
	 */
	public void filterRoleTechsBySite(EntityBeanObject releaseBean, EntityBeanObject templateJSON) throws Exception {

		JSONArray oldRoles = getRolesUserArray(releaseBean);
		boolean isSGTcheckFailed = false;
		
		if (oldRoles == null) {
			return;
		}

		JSONArray newRoles = new JSONArray();
		for (int i = 0; i < oldRoles.length(); i++) {
			EntityBeanObject roleObj = (EntityBeanObject) oldRoles.getJSONObject(i).getJSONObject("role");
			JSONObject user = (EntityBeanObject) oldRoles.getJSONObject(i).optJSONObject("user");
			try {
				validateUserForUserType(roleObj.getString("user_type"), user, roleObj.getString("name"), releaseBean, templateJSON);
				newRoles.put(oldRoles.get(i));
			} catch (SDPAPIException e) {
			 
				isSGTcheckFailed = true;
				LOGGER.log(Level.SEVERE, "User-Role association removed as it is not SGT compatible role and User");
			}
		}
		// Roles are replaced only when at least one entry was dropped. A warning is added to the
		// response so the caller learns of the removal.
		if (isSGTcheckFailed) {

			releaseAPIUtil.addWarningMessage("api.release.validation.role.remove_for_site", 0, null);
			// The put happens while user-key tracking is on, so "roles" is recorded among the
			// bean's tracked keys as a changed field. Tracking is switched back off afterwards.
			releaseBean.trackUserGivenJSONKeys(true);
			JSONObject roleJSON = new JSONObject();
			releaseBean.put("roles", newRoles);
			releaseBean.merge(roleJSON);
			releaseBean.trackUserGivenJSONKeys(false);
		}
	}
	
    /**
     * Permanently deletes releases that have sat in the trash past a thirty-day cutoff, and only
     * when the Release module is enabled. Errors are logged, not thrown.
     */
    public void cleanTrashedReleases() {

		try {

			if (ServiceDeskUtil.getInstance().isModuleEnabled("Release")) {

				Long currentTime = System.currentTimeMillis();
				// 30 days = 24*60*60*1000*30 = 2592000000
				Long thirtyDaysBefore = (currentTime - 2592000000L);
				// The cutoff is compared against deleted_time, and only ids are requested.
				JSONObject deleted30daysBeforeCrit = RuleParser.getCriteriaObject("deleted_time", thirtyDaysBefore, 7);
				// Each run fetches and deletes at most 100 trashed releases; any more wait for
				// later runs.
				JSONObject listInfo = new JSONObject().put("row_count", 100);
				listInfo.put("search_criteria", deleted30daysBeforeCrit);
				listInfo.put("fields_required", new JSONArray(Arrays.asList("id")));
				listInfo.put("filter_by", new JSONObject().put("name", "trash"));
				JSONArray trashedReleases = SDPAPIUtil.getJSONArrayForEntity("release", listInfo, null, true, false);
				if (trashedReleases != null && trashedReleases.length() > 0) {

					LOGGER.log(Level.INFO, "Going to cleanup trash releases older than 30 days...");
					Long[] entityIds = new Long[trashedReleases.length()];
					for (int i = 0; i < trashedReleases.length(); i++) {
						entityIds[i] = trashedReleases.getJSONObject(i).getLong("id");
					}
					Entity releaseEntity = Entity.getByName("release");
					new InputData(null, releaseEntity, entityIds);
					// One bulk delete covers all collected ids.
					SDPAPIUtil.invokeBulkDelete("release", entityIds, null, null, false, false, false, null, false);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "An error occured while deleteing the trashed release {0}, {1}", new Object[] { e.getMessage(), e });

		}
	}

    /**
     * Reads a stored string flag. A missing row gives null, and Boolean.parseBoolean(null) is
     * false, so the default is no.
     */
    public boolean canREeditAllStages() {
        return Boolean.parseBoolean(getReleaseConfig("GlobalEditOnAllStages", "IsREAllowed"));
    }

    /**
     * Loads the whole ReleaseConfigurations table and caches it under "RELEASE_CONFIGURATIONS",
     * registered against that table name. It is read from the database only when the cache is
     * empty.
     */
    public DataObject getReleaseConfigDOCache() throws Exception {
        List<String> tableNames = Collections.singletonList("ReleaseConfigurations");
        DataObject relConfigDO = (DataObject) CacheUtil.getFromCache("RELEASE_CONFIGURATIONS", tableNames, true);

        if (relConfigDO == null) {

            SelectQueryImpl configSql = new SelectQueryImpl(Table.getTable("ReleaseConfigurations"));
            configSql.addSelectColumn(Column.getColumn("ReleaseConfigurations", "*"));
            relConfigDO = DataAccessUtil.getInstance().get(configSql);
            CacheUtil.addToCache("RELEASE_CONFIGURATIONS", relConfigDO, tableNames);
        }
        LOGGER.log(Level.FINE, "Release configurations :: {0}", new Object[]{relConfigDO});
        return relConfigDO;
    }

    /**
     * Filters the cached configuration rows by category and parameter and returns PARAMVALUE. A
     * missing row or any error yields null.
     */
    public String getReleaseConfig(String category, String parameter) {

        String configValue = null;
        try {
            DataObject globalDO = getReleaseConfigDOCache();
            Criteria colCrit = new Criteria(Column.getColumn("ReleaseConfigurations", "CATEGORY"), category, 0, false);
            colCrit = colCrit.and(new Criteria(Column.getColumn("ReleaseConfigurations", "PARAMETER"), parameter, 0, false));
            Row rowObj = globalDO.getRow("ReleaseConfigurations", colCrit);
            if (rowObj != null) {
                configValue = (String) rowObj.get("PARAMVALUE");
            }
        } catch (Exception e) {
        	LOGGER.log(Level.SEVERE, "Error while fetching releaseConfigurations ", e);
        }
        return configValue;
    }

    /**
     * Falls back to the release id in the request's navigation path, loading the base permission
     * fields when nothing is cached.
     */
    public EntityBeanObject getParentReleaseObject(APIRequest apiRequest) throws Exception{

        EntityBeanObject releaseObj = (EntityBeanObject)apiRequest.getTransientValue("PARENT_RELEASE_JSON");
        if (releaseObj == null) {
            NavigationInfo navInfo = apiRequest.navigationInfo;
            Long releaseId = navInfo.getEntityIdInPath("release");
            releaseObj = getReleaseBeanWithReqFields(releaseId);
        }
        return releaseObj;
    }

    /**
     * Same as the one-argument form, but takes the release id from the auth info's parent
     * navigation instead of the request.
     */
    public EntityBeanObject getParentReleaseObject(APIRequest apiRequest, AuthInfo authInfo) throws Exception{

        EntityBeanObject releaseObj = (EntityBeanObject)apiRequest.getTransientValue("PARENT_RELEASE_JSON");
        if (releaseObj == null) {
            NavigationInfo navInfo = authInfo.parentInfo;
            Long releaseId = navInfo.getEntityIdInPath("release");
            releaseObj = getReleaseBeanWithReqFields(releaseId);
        }
        return releaseObj;
    }

    /**
     * Translates the "add" notification type into the history type stored with sent notifications;
     * any other type is kept as is.
     */
    public static final Map<String, String> NOTIFICATIONCONTENT_TYPE_VS_NOTIFICATION_TYPE_MAP = Collections.singletonMap("add", "history.release.add");

    public static String getNotificationType() {
        return getNotificationType(null, null);
    }

    /**
     * Example: ("planning", "open") gives "ReleaseStatus_E-Mail_planning_open". If either argument
     * is null, the base "ReleaseStatus_E-Mail" is returned.
     */
    public static String getNotificationType(String stageInternalName, String statusInternalName) {
        return ((stageInternalName != null) && (statusInternalName != null)) ?("ReleaseStatus_E-Mail_" + stageInternalName + "_" + statusInternalName) : "ReleaseStatus_E-Mail";
    }

    /**
     * Uses the partial release bean.
     */
    public JSONObject getReleaseNotificationContent(Long releaseId, String notificationType) throws Exception {

        EntityBeanObject releaseBean = getReleaseDetails(releaseId);
        return getReleaseNotificationContent(releaseBean, notificationType);
    }

    /**
     * Looks up the template subject and body by notification type. A missing subject is reported
     * as an invalid notification_template.
     */
    public JSONObject getReleaseNotificationContent(EntityBeanObject releaseBean, String notificationType) throws Exception {

        String subject = NotificationStringParser.getInstance().getSubjectConfiguration(notificationType);
        if (subject == null) {
            throw new SDPAPIException(4001, "notification_template");
        }
        String content = NotificationStringParser.getInstance().getContentConfiguration(notificationType);
        return getReleaseNotificationContent(releaseBean, subject, content);
    }

    /**
     * Same as the type-based lookup but by template id, and it renders against the full release
     * details rather than the partial bean.
     */
    public JSONObject getReleaseNotificationContent(Long releaseId, Long notifyTempID) throws Exception {
        String subject = NotificationStringParser.getInstance().getSubjectConfiguration(notifyTempID);

        if (subject == null) {
            throw new SDPAPIException(4001, "notification_template");
        }
        String content = NotificationStringParser.getInstance().getContentConfiguration(notifyTempID);
        EntityBeanObject release = getReleaseDetails(releaseId, false);
        return getReleaseNotificationContent(release, subject, content);
    }

    /**
     * Global variables are replaced first; failures there are only printed and leave the text as
     * is. Release placeholders are then filled by the release handler. The returned subject keeps
     * its markup, so callers that need plain text parse it themselves.
     */
    public JSONObject getReleaseNotificationContent(EntityBeanObject releaseBean, String subject, String content) throws Exception{

        try {
            subject = GlobalVariablesUtil.replace(subject, false, false);
            content = GlobalVariablesUtil.replace(content, false, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ReleaseHandler handler = ((ReleaseHandler) Entity.getByName("release").getHandlerInstance());
        subject = handler.replaceVariables(releaseBean.getId(), subject, releaseBean, false);
        content = handler.replaceVariables(releaseBean.getId(), content, releaseBean, true);
        String title = subject.trim();
        Document htmlDoc = Jsoup.parse(title);
        title = htmlDoc.text();
        // In plain-text mode HTML is stripped and newlines become <br> tags.
        if (!ServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
            content = ServiceDeskUtil.getInstance().getHTMLStrippedValue(content);
            content = content.replaceAll("\n", "<br>");
        }

        // The approval action placeholder is blanked when Zia approval is off, so the raw token
        // never reaches the mail.
        if (content.contains("$ApprovalEmailAction") && !AIUtil.isZiaApprovalEnabled()) {
            content = content.replaceAll("\\$ApprovalEmailAction", " ");
        }
        return new JSONObject().put("subject", subject).put("description", content);

    }

    /**
     * Writes one ReleaseHistory row plus one ReleaseHistoryDiff row per recorded field of the
     * child object. When a data object is passed in, rows are only added to it and the caller
     * saves them. When null, a new one is built and saved here.
     */
    public void addReleaseHistoryForChildOperation(DataObject dobj, Long releaseId, Entity childEntity, String historyOperationName,
                                                   EntityBeanObject childObj, List<String> fieldsForDiff, String description) throws Exception{

        // From here on childObj holds only the diff fields, with references reduced to ids.
        childObj = constructDiffForHistory(childEntity, childObj, fieldsForDiff);

        boolean addNow = (dobj == null) ? true : false;
        if(dobj == null){
            dobj = DataAccessUtil.getInstance().constructDataObject();
        }
        if (dobj != null) {

            // The operation owner falls back from the API's logged-in user to the session user and
            // finally to the system user.
            Long operationOwnerId = APIContext.getLoggedInUserId();
            if(operationOwnerId == null){
                operationOwnerId = ServiceDeskUtil.getInstance().getUserId();
            }
            if (operationOwnerId == null) {
                operationOwnerId = ServiceDeskUtil.getInstance().getSystemUser();
            }
            Row r = new Row("ReleaseHistory");
            r.set("OPERATION", historyOperationName);
            r.set("OPERATIONOWNERID", operationOwnerId);
            r.set("OPERATIONTIME", System.currentTimeMillis());
            r.set("RELEASEID", releaseId);
            // The description is passed through i18n resolution, so callers give a resource key.
            r.set("DESCRIPTION", SDPAPIUtil.getI18NString(description));
            dobj.addRow(r);

            if(childObj != null){
                Iterator<?> iter = childObj.keys();
                while (iter.hasNext()) {
                    String key = iter.next().toString();
                    Row diffRow = new Row("ReleaseHistoryDiff");

                    // The diff column is the field's database column name, unless the entity
                    // records history by field name, in which case the key itself is stored.
                    if(!childEntity.isFieldNameInHistoryDiff()) {
                        Field field = EntityFields.getFieldByName(childEntity, key);
                        diffRow.set("COLUMNNAME", field.getColumnName());
                    }else{
                        diffRow.set("COLUMNNAME",key);
                    }
                    Object newVal = childObj.get(key);
                    diffRow.set("CURRENT_VALUE", newVal);
                    // HISTORYID is read from the unsaved history row, so every diff row links to
                    // it when the data object is persisted together.
                    diffRow.set("HISTORYID", r.get("HISTORYID"));
                    dobj.addRow(diffRow);
                }
            }
            if (addNow) {
                DataAccessUtil.getInstance().add(dobj);
            }
        }
    }

    public void addReleaseHistoryForChildOperation(Long releaseId, Entity childEntity, String historyOperationName,
                                                   EntityBeanObject childObj, List<String> fieldsForDiff, String description) throws Exception{

       addReleaseHistoryForChildOperation(null, releaseId, childEntity, historyOperationName, childObj, fieldsForDiff, description);

    }

    /**
     * Copies only the listed fields present in the child. Referenced entities are reduced to their
     * id. A null field list yields an empty bean.
     */
    private EntityBeanObject constructDiffForHistory(Entity childEntity, EntityBeanObject childObj, List<String> fieldsForDiff) throws Exception{

        EntityBeanObject historyDiff = EntityBeanObject.getNewBeanObject(childEntity);

        if(fieldsForDiff!=null) {
            for (String field : fieldsForDiff) {
                if (childObj.has(field)) {

                    Object value = childObj.get(field);
                    if (value instanceof EntityBeanObject) {
                        historyDiff.put(field, childObj.getEntityBeanObject(field).getId());
                    } else {
                        historyDiff.put(field, childObj.get(field));
                    }
                }
            }
        }
        return historyDiff;
    }

    /**
     * Joins approval levels of the release to their approvals. With a userId, only that approver
     * counts; with null, any approval on the release counts.
     */
    public boolean isUserPresentInApprovals(Long releaseId, Long userId) throws Exception{

        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ReleaseApprovalLevel"));
        query.addJoin(new Join("ReleaseApprovalLevel", "ApprovalDetails", new String[]{"LevelID"}, new String[]{"approval_level_id"},
                2));
        query.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVERID"));
        query.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));

        Criteria approvalCrit = new Criteria(Column.getColumn("ReleaseApprovalLevel", "EntityID"), releaseId, 0);
        if(userId != null) {
            approvalCrit = approvalCrit.and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), userId, 0));
        }
        query.setCriteria(approvalCrit);
        DataObject dobj = DataAccessUtil.getInstance().get(query);
        if(dobj.isEmpty()){
            return false;
        }
        return true;
    }

    /**
     * Lists at most one in-progress task of the given stage for the release (entityId). All tasks
     * count as complete when the returned row_count is 0.
     */
    public boolean isAllTaskCompleted(Long entityId, String stageInternalName) throws Exception{

        JSONObject crit = RuleParser.getCriteriaObject("status.in_progress", true, 0);
        crit = RuleParser.combine(crit, RuleParser.getCriteriaObject("stage.internal_name", stageInternalName, 0), " AND ".trim());
        JSONObject listInfo = new JSONObject().put("search_criteria", crit).put("row_count", 1L);
        APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("release_task", listInfo,
                "/releases/"+entityId+"/tasks", null, true, false);
        JSONObject result = apiRequest.er.getResultJSON(EntityOperation.GET);
        return (result.getJSONObject("list_info").getLong("row_count") == 0);
    }

    /**
     * Checks that every deployment-stage downtime has actual times. Example: three downtimes with
     * one missing its actual end gives false. No downtimes at all returns true.
     */
    public boolean isActualDowntimeSet(EntityBeanObject release) throws Exception{

        Long releaseId = release.getId();
        Entity downtime = Entity.getByName("release_downtime");
        NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo("/releases/"+releaseId+"/downtimes");
        JSONObject list_info = new JSONObject();
        JSONObject input_data = new JSONObject().put("list_info", list_info).put("stage", ReleaseAdminUtil.ReleaseStages.DEPLOYMENT.getInternalName());
        InputData inputData = InputData.getInputDataForCustomOperation(input_data, downtime, null);
        APIRequest apiRequest = APIRequest.getInstance(inputData, navInfo, false, EntityOperation.GET, false, SDPAPIUtil.getCurrentUser());
        apiRequest.convenienceOperationName = "_total_count";
        APIResult result = SDPAPIUtil.invokeConvenienceOperation("release_downtime", null, "/releases/"+releaseId+"/downtimes/_total_count", EntityOperation.GET, input_data, null, "_total_count", null, true, true, false, false, null, false).result;

        // First count: all deployment-stage downtimes of the release.
        if(result.er.getResultJSON(EntityOperation.GET).getJSONObject("_total_count").getLong("downtimes") == 0){
            LOGGER.log(Level.INFO, "Downtimes are not configured in release");
            return true;
        }

        // Second count: downtimes whose actual start or actual end is null, with the two
        // conditions joined by "or".
        JSONObject crit =RuleParser.getCriteriaObject("actual_start_time", null, 0)
                .put("children", new JSONArray().put(
                        RuleParser.getCriteriaObject("actual_end_time", null, 0).put("logical_operator", "or")));
        input_data.getJSONObject("list_info").put("search_criteria", crit);
        inputData = InputData.getInputDataForCustomOperation(input_data, downtime, null);
        apiRequest = APIRequest.getInstance(inputData, navInfo, false, EntityOperation.GET, false, SDPAPIUtil.getCurrentUser());
        apiRequest.convenienceOperationName = "_total_count";
        result = SDPAPIUtil.invokeConvenienceOperation("release_downtime", null, "/releases/"+releaseId+"/downtimes/_total_count", EntityOperation.GET, input_data, null, "_total_count", null, true, true, false, false, null, false).result;
        if(result.er.getResultJSON(EntityOperation.GET).getJSONObject("_total_count").getLong("downtimes") != 0){
            LOGGER.log(Level.INFO, "Found downtimes with actual start/end time not configured");
            return false;
        }
        return true;
    }

    /**
     * Turns the variable map into [{name, display_name}] using the user's locale. On error,
     * whatever was built so far is returned. HashMap order means entries come out in no fixed
     * order.
     */
    public JSONArray getReleaseVariablesJSON(Long userId, String notificationType, boolean forSubject)
    {

        JSONArray variablesList = new JSONArray();
        try {
            Locale locale = ResourcesUtil.getInstance().getLocale(userId, MDHThreadLocal.getLocale());
            ResourceBundle bundle = ResourcesUtil.getInstance().getResourceBundle(locale);
            HashMap<String, String> variableMap = getReleaseVariables(bundle, notificationType, forSubject);
            variableMap.forEach((k, v) -> variablesList.put(new JSONObject().put("name", k).put("display_name", v)));
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while getting resource bundle.", ex);
        }
        return variablesList;
    }


    /**
     * Builds placeholder to label pairs for the template editor. Subject use (forSubject) leaves
     * out list-type and link-type body variables. Each try block is independent, so a failure in
     * one group only drops that group. The base labels sit outside any try, and
     * ResourceBundle.getString throws MissingResourceException for a missing key.
     */
    public HashMap<String, String> getReleaseVariables(ResourceBundle bnd, String notificationType, boolean forSubject) {

        HashMap<String, String> map  = new HashMap<>();
        map.put("${id}", bnd.getString("common.release.id"));
        map.put("${created_time}", bnd.getString("sdp.change.createdtime"));
        map.put("${scheduled_start_time}",bnd.getString("sdp.tasks.ScheduledStartTime"));
        map.put("${scheduled_end_time}", bnd.getString("sdp.tasks.ScheduledEndTime"));
        map.put("${completed_time}", bnd.getString("sdp.change.completedtime"));
        map.put("${title}", bnd.getString("common.title"));
        map.put("${description}", bnd.getString("common.description"));
        map.put("${stage.name}", bnd.getString("sdp.admin.change.stage"));
        map.put("${status.name}", bnd.getString("common.status"));
        map.put("${status_comments}",bnd.getString("sdp.common.statuscomment"));
        map.put("${priority.name}", bnd.getString("common.priority"));
        map.put("${urgency.name}", bnd.getString("sdp.itil.common.urgency"));
        map.put("${release_type.name}", bnd.getString("common.type"));
        map.put("${category.name}", bnd.getString("sdp.common.category"));
        map.put("${subcategory.name}", bnd.getString("sdp.common.subcategory"));
        map.put("${impact.name}", bnd.getString("sdp.change.impact"));
        map.put("${item.name}", bnd.getString("sdp.common.item"));
        map.put("${risk.name}", bnd.getString("sdp.admin.change.risk"));
        map.put("${back_out_plan.description}", bnd.getString("sdp.change.backout"));
        map.put("${roll_out_plan.description}", bnd.getString("common.plan.rollout"));
        map.put("${checklist.description}", bnd.getString("common.plan.checklist"));
        map.put("${impact_details.description}", bnd.getString("sdp.problem.impactdetails"));
        map.put("${close_details.description}", bnd.getString("sdp.change.closedetails"));
        map.put("${release_link}", bnd.getString("admin.notification.release.link"));
        map.put("${site.name}", bnd.getString("sdp.requests.common.site"));
        map.put("${site.description}", bnd.getString("sdp.requests.common.sitedescription"));
        // Site address is exposed as one combined placeholder string made of three site variables.
        map.put("${site.door_no} ${site.street} ${site.landmark}", bnd.getString("sdp.requests.common.siteaddress"));
        map.put("${site.city}", bnd.getString("sdp.requests.common.sitecity"));
        map.put("${site.postal_code}", bnd.getString("sdp.requests.common.sitepostalcode"));
        map.put("${group.name}", bnd.getString("sdp.common.queue"));
        map.put("${workflow.name}", bnd.getString("common.workflow.label"));
        map.put("${release_roles}", bnd.getString("admin.releaseconf.roles"));


        try {
            if (!forSubject) {
                map.put("${services}", bnd.getString("sdp.itil.common.serviceaffected"));
                if (ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
                    map.put("${assets}", bnd.getString("sdp.itil.common.asset"));
                }
                if (ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule")) {
                    map.put("${configuration_items}", bnd.getString("common.association.configuration_items"));
                }
            }
            // Each active release role becomes its own "${internal_name}" variable labelled with
            // the role name; inactive roles are skipped.
            JSONArray releaseRoles = ReleaseAdminUtil.getInstance().getAllReleaseRoles();
            for (int roleIndex = 0; roleIndex < releaseRoles.length(); roleIndex++) {
                JSONObject role = releaseRoles.getJSONObject(roleIndex);

                if(!role.optBoolean("inactive")) {
                    String internalName = role.getString("internal_name");
                    map.put("${" + internalName + "}", role.getString("name"));
                }
            }
        } catch (Exception ev) {
            LOGGER.log(Level.SEVERE, "Exception while geting release role names.", ev);
        }

        // Extra variables depend on the notification type: role name for role mails, change or
        // project id, title and link for association mails, note fields for note mails.
        if ("Release_RoleAssigned".equals(notificationType) || "ReleaseRoleRemoved".equals(notificationType)) {
            map.put("${role_name}", bnd.getString("sdp.admin.roles.listview.name"));
        } else if ("Release_ChangeAssociated".equals(notificationType) || "Release_ChangeDissociated".equals(notificationType)) {
            map.put("${change_id}", bnd.getString("sdp.change.changeId"));
            map.put("${change_title}",bnd.getString("sdp.module.pluralname.change"));
            map.put("${change_link}",bnd.getString("sdp.admin.notification.change.link"));
        } else if ("Release_ProjectAssociated".equals(notificationType) || "Release_ProjectDissociated".equals(notificationType)) {
            map.put("${project_id}", bnd.getString("sdp.project.projectid"));
            map.put("${project_title}",bnd.getString("project.title"));
            map.put("${project_link}",bnd.getString("sdp.project.projectattribute.projectlink"));
        } else if ("Notify_Release_NoteAddition".equals(notificationType)) {
            map.put("${note.performed_by}", bnd.getString("sdp.requests.common.notemaker"));
            map.put("${note.performed_time}", bnd.getString("sdp.requests.common.notetime"));
            map.put("${note.description}", bnd.getString("sdp.requests.common.notedesc"));
            map.put("${note.stage}", bnd.getString("admin.notification.notes.stage"));
        }

        // Approval mails add the submitter; the body also gets the approval link, level, approver
        // and original approver tokens, which use the "$Name" form without braces.
        if ("Approval_Release".equals(notificationType) || "release_approval".equals(notificationType)) {
        	map.put("${submitter}",bnd.getString("common.submittedby"));
            if (!forSubject) {
                map.put("${approval_link}", bnd.getString("sdp.admin.notification.approvallink"));
                map.put("$ApprovalLevel", bnd.getString("common.approvallevel"));
                map.put("$ApproverName", bnd.getString("sdp.admin.notification.approvername"));
                map.put("$OriginalApprover", bnd.getString("sdp.admin.notification.originalapprover"));
            }
        }

        if(!forSubject && ("Notify_Release".equals(notificationType) || "Approval_Release".equals(notificationType) || "release_approval".equals(notificationType))) {
            map.put("${EmailSignature}",bnd.getString("sdp.msp.notification.mailSignature"));
        }
		
		try {
            Entity entity = Entity.getByName("release");
            Map<String, Field> entityFields = EntityFields.getFieldMap(entity);
            Map<String, Field> releaseUDFFields = UDFValueHandler.getDynamicFields(entityFields.get("udf_fields"));
            if(releaseUDFFields != null){
              for(Map.Entry<String,Field> fieldEntry : releaseUDFFields.entrySet()){
                 Field udfField = fieldEntry.getValue();
                 // Lowercased UDF names form the key. Example: a date-time UDF named UDF_DATE1
                 // becomes "${udf_fields.udf_date1.display_value}"; other types omit
                 // ".display_value".
                 String udfFieldName = udfField.getName().toLowerCase();
                 String temp = "${udf_fields."+udfFieldName+"}";
                 if(udfField.getFieldType().name().equals(FieldType.DATETIME.name())) {
                 	temp = "${udf_fields."+udfFieldName+".display_value}";
                 }
                 map.put(temp,udfField.getDisplayKey());
              }
           }
        } catch (Exception ev) {
            LOGGER.log(Level.SEVERE, "Exception while geting Udf names.", ev);
        }
        
        try {
            JSONArray releaseStages = ReleaseAdminUtil.getInstance().getAllReleaseStageDataFromCache();
			for (int index = 0; index < releaseStages.length(); index++) {
				JSONObject thisStage = releaseStages.getJSONObject(index);
				String internalName = thisStage.getString("internal_name");
				// Stages listed in EXCLUDE_STAGE_DATA_FOR_STAGES get no stage-data variables.
				if (!ReleaseConstants.EXCLUDE_STAGE_DATA_FOR_STAGES.contains(internalName)) {
				    // Example: stage internal name "planning" named "Planning" gives
				    // "${stage[planning].description}" labelled "Planning - " plus the description
				    // label, and likewise for the four other stage-data fields.
				    String prefix = "${stage["+internalName +"]" + ".";
				    String suffix = "}";
					for (String fieldName : STAGE_DATA_FIELDS.keySet()) {
						String variable = prefix + fieldName + suffix;
						String fieldDisplayName = thisStage.getString("name") + " - " + bnd.getString(STAGE_DATA_FIELDS.get(fieldName));
						map.put(variable, fieldDisplayName);
					}
                }
			}
        } catch (Exception ev) {
            LOGGER.log(Level.SEVERE, "Exception while adding stage data wildcard variables.", ev);
        }
        return map;
    }


    /**
     * Serves the release conversation list. The input JSON, or an empty one when none was sent, is
     * tagged with is_system_user and normalised by ConversationAPIUtil. Paging and sort values are
     * then read back from it. Any exception is recorded as a failure on the messages while an
     * APIResult is still returned.
     */
    public APIResult getConversationDetails(APIRequest apiRequest) {

        EntityMessages em = new EntityMessages();
        ListResponse lr = new ListResponse("release");
        try {
            JSONObject inputData = (apiRequest.inputData.getInputJSON() == null ? (new JSONObject()) : apiRequest.inputData.getInputJSON());
            Boolean isSystemUser = ServiceDeskUtil.getInstance().isSystemUserInAPI();
            inputData.put("is_system_user", isSystemUser);
            inputData = ConversationAPIUtil.getInstance().getInputJSON(inputData);
            JSONObject conversationJson = getAllConversationDetails(apiRequest.entityId, inputData);
            JSONArray conversationArray = conversationJson.optJSONArray("conversation");
            boolean hasMoreRows = conversationJson.optBoolean("has_more_rows");
            ListInfo listInfo = new ListInfo();
            listInfo.setStartIndex(inputData.getInt("start_index"));
            listInfo.setAscending(inputData.getBoolean("sort_order"));
            lr = new ListResponse(apiRequest.convenienceOperationName, conversationArray, listInfo, em, conversationArray.length(), hasMoreRows);
        } catch (Exception ex) {
            em.addFailure(ex);
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            ex.printStackTrace();
        }
        return new APIResult(lr);
    }


    /**
     * Builds the notification query, optionally unioned with the notes query, sorts by the shared
     * ROW_NUM alias and applies a range of row_count + 1 rows. The shared inputData object is
     * handed to the row transformer, and has_more_rows and row_count are read back from it
     * afterwards.
     */
    private JSONObject getAllConversationDetails(final Long entityId, JSONObject inputData) {

        JSONObject finalJson = new JSONObject();
        try {
            UnionQueryImpl uqNotifyConvsnNotes = null;
            int startIndex = inputData.getInt("start_index");
            int rowCount = inputData.getInt("row_count") + 1;
            boolean sortOrder = inputData.getBoolean("sort_order");
            // has_more_rows starts false, so only the transformer can set it true.
            inputData.put("has_more_rows", false);
            inputData.put("entity_id", entityId);
            SelectQuery notifyQuery = getNotificationSQL(entityId, inputData);
            if (inputData.getBoolean("notes")) {
                SelectQuery notesQuery = getNotesSQL(entityId);
                uqNotifyConvsnNotes = new UnionQueryImpl(notifyQuery, notesQuery, true);
            }
            Query finalUnionQuery = notifyQuery;
            if (uqNotifyConvsnNotes != null) {
                finalUnionQuery = uqNotifyConvsnNotes;
            }
            // Both branches alias their timestamp column as ROW_NUM, which lets one sort column
            // order notifications and notes together.
            SortColumn sc = new SortColumn(Column.getColumn("ReleaseNotification", "NOTIFICATIONDATE", "ROW_NUM"), sortOrder);
            finalUnionQuery.addSortColumn(sc);
            finalUnionQuery.setRange(new Range(startIndex, rowCount));
            JSONObject finalInputData = inputData;
            JSONArray resultJson = (JSONArray) SDQueryExecutor.execQuery(finalUnionQuery, (SDQueryExecutor.SDDataSetTransformer) ds -> {
                try {
                    // For a union query the range is flagged as already handled on the result
                    // adapter before rows are converted.
                    if (ds.getSelectQuery() instanceof UnionQueryImpl) {
                        (ds.getResultSetAdapter()).setRangeHandled(true);
                    }
                    return ConversationAPIUtil.getInstance().getDetaisAsJson(ds, finalInputData, "release");
                } catch (Exception e1) {
                    e1.printStackTrace();
                    return new JSONArray();
                }
            });
            // The caller's row_count becomes the number of items actually returned.
            inputData.put("row_count", resultJson.length());
            if (inputData.has("has_more_rows")) {
                finalJson.put("has_more_rows", inputData.getBoolean("has_more_rows"));
            }
            finalJson.put("conversation", resultJson);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return finalJson;
    }

    /**
     * Selects the release's notifications under the same aliases the notes query uses, so the
     * union lines up column by column. The two optional flags each add a SENDERID condition
     * against the system user, with different comparators; a flag absent from the input adds
     * nothing.
     */
    private SelectQuery getNotificationSQL(Long entityId, JSONObject inputData) throws Exception {

        SelectQuery notificationSQL = new SelectQueryImpl(Table.getTable("ReleaseNotification"));
        notificationSQL.addJoin(new Join("ReleaseNotification", "Notify_Release", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, 2));
        Criteria woCrit = new Criteria(Column.getColumn("Notify_Release", "RELEASEID"), entityId, 0);
        boolean excludeSystemNotifications = inputData.has("system_notifications") && !inputData.getBoolean("system_notifications");
        if (excludeSystemNotifications) {
            woCrit = woCrit.and(new Criteria(new Column("ReleaseNotification", "SENDERID"), HdServiceDeskUtil.getInstance().getSystemUser(), 1));
        }
        boolean excludeEmail = inputData.has("email") && !inputData.getBoolean("email");
        if (excludeEmail) {
            woCrit = woCrit.and(new Criteria(new Column("ReleaseNotification", "SENDERID"), HdServiceDeskUtil.getInstance().getSystemUser(), 0));
        }
        notificationSQL.setCriteria(woCrit);
        notificationSQL.addSelectColumn(Column.getColumn("ReleaseNotification", "NOTIFICATIONID", "ID"));
        notificationSQL.addSelectColumn(Column.getColumn("ReleaseNotification", "NOTIFICATIONDATE", "ROW_NUM"));
        notificationSQL.addSelectColumn(Column.getColumn("ReleaseNotification", "SENDERID", "CREATED_BY"));
        notificationSQL.addSelectColumn(Column.getColumn("ReleaseNotification", "NOTIFICATIONTYPE", "TYPE"));
        notificationSQL.addSelectColumn(Column.getColumn("ReleaseNotification", "NOTIFICATIONTITLE", "title"));
        notificationSQL.addSelectColumn(Column.getColumn("ReleaseNotification", "HASATTACHMENT", "has_attachments"));
        // Notifications have no stage, so a constant BIGINT column of -1 fills the "stage" slot
        // expected by the union.
        Column stageCol = Column.createFunction("DUMMY_COL", new Object[]{-1L});
        stageCol.setColumnAlias("stage");
        stageCol.setDataType("BIGINT");
        notificationSQL.addSelectColumn(stageCol);
        return notificationSQL;
    }

    /**
     * Selects the release's notes under the aliases ID, ROW_NUM, CREATED_BY, TYPE, title,
     * has_attachments and stage, matching the notification query.
     */
    private SelectQueryImpl getNotesSQL(Long entityId) {

        SelectQueryImpl noteSQL = new SelectQueryImpl(Table.getTable("ReleaseNotes"));
        Criteria releaseCriteria = new Criteria(Column.getColumn("ReleaseNotes", "RELEASEID"), entityId, 0);
        noteSQL.addSelectColumn(Column.getColumn("ReleaseNotes", "NOTESID", "ID"));
        noteSQL.addSelectColumn(Column.getColumn("ReleaseNotes", "CREATEDTIME", "ROW_NUM"));
        noteSQL.addSelectColumn(Column.getColumn("ReleaseNotes", "CREATEDBY", "CREATED_BY"));
        noteSQL.addSelectColumn(Column.getColumn("ReleaseNotes", "NOTESTYPE", "TYPE"));
        noteSQL.addSelectColumn(Column.getColumn("ReleaseNotes", "NOTESTEXT", "title"));
        noteSQL.addSelectColumn(Column.getColumn("ReleaseNotes", "HASATTACHMENT", "has_attachments"));
        noteSQL.addSelectColumn(Column.getColumn("ReleaseNotes", "STAGEID", "stage"));
        noteSQL.setCriteria(releaseCriteria);
        return noteSQL;
    }

    /**
     * Returns silently when the template is disabled or no outgoing mail server is set.
     * Release_Updated mails all role users. Role assigned or removed templates go through
     * notifyRoles, with additionalData read as role id to user id lists. Otherwise the placeholder
     * picks the project owner, change owner or release engineer. Any other combination sends
     * nothing, and errors are logged.
     */
    public void notifyUsingTemplate(String notificationTemplate, EntityBeanObject relBeanObj, Long releaseID, String notifyPlaceHolder, Object additionalData) {
        try {
            if(!NotificationUtil.getInstance().isNotificationEnabled(notificationTemplate)){
                return;
            }
            if (!HdServiceDeskUtil.getInstance().isOutgoingMailConfigured()) {
                LOGGER.log(Level.WARNING, "Oops!!! Outgoing mail server is not configured. Not sending mail.");
                return;
            }

            if ("Release_Updated".equals(notificationTemplate)) {
                Set<String> users = getReleaseRoleUsersMailId(relBeanObj);
                if(!users.isEmpty()) {
                    notify(releaseID, relBeanObj, String.join(",", users), null, null, notificationTemplate);
                }
            } else if (Arrays.asList("Release_RoleAssigned", "ReleaseRoleRemoved").contains(notificationTemplate)) {
                notifyRoles(notificationTemplate, relBeanObj, releaseID, (HashMap<Long, ArrayList>) additionalData);
            } else if (Arrays.asList("ProjectOwner", "change_owner", ReleaseAdminUtil.ReleaseRoles.RELEASE_ENGINEER.getInternalName()).contains(notifyPlaceHolder)) {
                Set<String> userMail_Set = new HashSet<>();
                if ("ProjectOwner".equals(notifyPlaceHolder)) {
                    userMail_Set = getMailIdsForNotificationPlaceHolder("owner", (EntityBeanObject)relBeanObj.get("project"));
                } else if ("change_owner".equals(notifyPlaceHolder)) {
                    userMail_Set = getMailIdsForNotificationPlaceHolder("change_owner", (EntityBeanObject)relBeanObj.get("change"));
                } else if (ReleaseAdminUtil.ReleaseRoles.RELEASE_ENGINEER.getInternalName().equals(notifyPlaceHolder)) {
                    userMail_Set = getMailIdsForNotificationPlaceHolder(ReleaseAdminUtil.ReleaseRoles.RELEASE_ENGINEER.getInternalName(), relBeanObj);
                }
                if (userMail_Set.size() > 0) {
                    notify(releaseID, relBeanObj, String.join(",", userMail_Set), null, null, notificationTemplate);
                }
            }
        } catch (Exception e) {
        	LOGGER.log(Level.SEVERE, "Exception while notifying Release module : ", e);
            e.printStackTrace();
        }
    }

    /**
     * Loads full release details when no bean is given. The extra value is merged into the bean
     * under additionalKey so template placeholders can read it, for example the role object under
     * "release_role".
     */
    public void notify(Long releaseId, EntityBeanObject releaseBean, String to, Long senderId, String notifTemplate, String additionalKey, EntityBeanObject additionalValue) throws Exception {

        if(releaseBean == null){
            releaseBean = getReleaseDetails(releaseId, false);
        }
        releaseBean.merge(new JSONObject().put(additionalKey, additionalValue));
        getNotificationContentAndNotify(releaseId, releaseBean, to, null, senderId, notifTemplate, "E-Mail", true);

    }

    /**
     * Sends through the "E-Mail" mode without blocking.
     */
    public void notify(Long entityID, EntityBeanObject releaseBean, String toAddress, String ccAddress, Long senderId, String notificationTemplate) throws Exception {
        getNotificationContentAndNotify(entityID, releaseBean, toAddress, ccAddress, senderId, notificationTemplate, "E-Mail", true);
    }

    /**
     * Returns silently when the template is disabled or there is no bean. The subject is reduced
     * to plain text with Jsoup, and the content type follows the HTML notification setting.
     * Sending is asynchronous (sync false) with partial sending on.
     */
    private void getNotificationContentAndNotify(Long entityID, EntityBeanObject releaseBean, String toAddress, String ccAddress, Long senderId, String notificationTemplate, String mode, Boolean sendpartial) throws Exception{

        if(!APIFrameworkUtil.getNotificaitonTemplateDetails(notificationTemplate).optBoolean("isenabled")){
           return;
        }

        if(releaseBean == null){
            return ;
        }

        JSONObject NotifyTemplateJson = getReleaseNotificationContent(releaseBean, notificationTemplate);

        if (NotifyTemplateJson != null) {

            String title = NotifyTemplateJson.optString("subject").trim();
            Document htmlDoc = Jsoup.parse(title);
            title = htmlDoc.text();
            String content = NotifyTemplateJson.optString("description");
            String contentType = (HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) ? "text/html" : "text/plain";
            notify(entityID, toAddress, ccAddress, title, content, senderId, notificationTemplate, "Release", mode , contentType, false, true);
        }
    }

    /**
     * Fixes the module to "Release" and sends asynchronously.
     */
    public void notify(Long entityID, String toAddress, String ccAddress, String subject, String content, Long senderID, String notifyTemplate, String mode) throws Exception{
        
    	String contentType = (HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) ? "text/html" : "text/plain";
        notify(entityID, toAddress, ccAddress, subject, content, senderID, notifyTemplate, "Release", mode, contentType, false, true);
     
    }

    /**
     * Unlike notifyUsingTemplate, a missing outgoing mail server throws here. Recipients are
     * filtered by the intelligent-notification rules and deduplicated on commas. With no to and no
     * cc address nothing is sent. When sync is false and the job scheduler is running, the mail is
     * queued as a one-time release notification job. Otherwise it is sent inline.
     */
    public void notify(Long entityID, String toAddress, String ccAddress, String subject, String content, Long senderID, String notifyTemplate, String module, String mode, String contentType, Boolean sync, Boolean sendPartial) throws Exception {

        if (!ServiceDeskUtil.getInstance().isOutgoingMailConfigured()) {
        	LOGGER.log(Level.WARNING, "Oops!!! Outgoing mail server is not configured. Not sending mail.");
            throw new SDPAPIException("mail.warning", "", 4001, new ArrayList());
        }
         toAddress = HdServiceDeskUtil.getInstance().checkForIntelligentNotification(toAddress, notifyTemplate, mode);
        toAddress = StringUtil.getInstance().removeDuplicateString(toAddress, ",");

        if ((toAddress == null) && (ccAddress == null)) {
            return ;
        }

        if (!sync && JobScheduler.isJobSchedulerRunning()) {

            JSONObject jobInputJson = new JSONObject();
            jobInputJson.put("ENTITY_NAME", "Release");
            jobInputJson.put("NOTIFY_FROM", "ReleaseDetails");
            JobInputObjectStore jobInputObjectStore = new JobInputObjectStore();
            HashMap data = new HashMap();
            data.put("module", module);
            data.put("entityid", entityID);
            data.put("toaddress", toAddress);
            data.put("subject", subject);
            data.put("content", content);
            data.put("notifyTemplate", notifyTemplate);
            data.put("mode", mode);
            // E-Mail jobs carry cc, content type and partial-send flag. Other modes carry the
            // sender id and put the template into the job input instead.
            if ("E-Mail".equals(mode)) {
                data.put("ccaddress", ccAddress);
                data.put("contenttype", contentType);
                data.put("sendpartial", sendPartial);
            } else {
                jobInputJson.put("notifyTemplate", notifyTemplate);
                data.put("userid", senderID);
            }
            JobInput jobInput = new JobInput(jobInputJson);
            jobInputObjectStore.addObject("Data", data);
            JobQueue.addOneTimeJobToQueue(jobInput, jobInputObjectStore, JobExecutorEnum.RELEASE_NOTIFICATION_JOB);
        } else {
            notifyAndPopulateDo(mode, module, entityID, toAddress, ccAddress, subject, content, senderID, contentType, notifyTemplate, sendPartial);
        }

    }


	/**
	 * Sends by SMS when mode is "SMS" and by mail otherwise. Only when a message id comes back is
	 * the outgoing notification recorded against the module entity, with the type mapped through
	 * NOTIFICATIONCONTENT_TYPE_VS_NOTIFICATION_TYPE_MAP. Exceptions are logged and swallowed.
	 */
	public void notifyAndPopulateDo(String mode,  String module, Long entityID, String toAddress, String ccAddress, String subject, String content, Long senderID, String contentType, String notifyType, boolean sendPartial) throws Exception {
    
	    try {
	        String messageId = "";
	        if (!mode.equals("SMS")) {
	        	messageId = NotificationFactory.getInstance().sendMailNotification(null, toAddress, subject, content, ccAddress, contentType, null, null, null, null, null, module, entityID, sendPartial);
	        } else {
	            messageId = NotificationFactory.getInstance().sendSMSNotification(module, entityID, toAddress, subject, content, senderID);
	        }
	
	        if (messageId != null) {

	            notifyType = NOTIFICATIONCONTENT_TYPE_VS_NOTIFICATION_TYPE_MAP.containsKey(notifyType) ? NOTIFICATIONCONTENT_TYPE_VS_NOTIFICATION_TYPE_MAP.get(notifyType) : notifyType;
	            OutgoingMailBuilder builder = new OutgoingMailBuilder()
	                    .setSenderId(senderID)
	                    .setTitle(subject)
	                    .setDescription(content)
	                    .setNotificationType(notifyType)
	                    .setMessageId(messageId)
	                    .setToAddress(toAddress)
	                    .setCcAddress(ccAddress)
	                    .setModule(module)
	                    .setModuleId(entityID);
	            NotificationFactory.getInstance().populateNotificationWithModule(builder.buildForNotification());
	        } }catch (Exception e) {
	            LOGGER.log(Level.SEVERE, e.getMessage());
                e.printStackTrace();
	    }

	}
	
    /**
     * Returns at most one mail id, that of the user object under userfield. A null entity, a
     * missing user or an empty email_id gives an empty set.
     */
    private Set<String> getMailIdsForNotificationPlaceHolder(String userfield, EntityBeanObject entityObj) {
    	
        Set userSet = new HashSet();
        if(entityObj != null){
            entityObj.setPartialObject(true);
            if(entityObj.getEntityBeanObject(userfield) != null){
                String mailid = entityObj.getJSONObject(userfield).optString("email_id");
                if (mailid != null && !mailid.equals("")) {
                    userSet.add(mailid);
                }
            }
        }
        return userSet;
    }

    /**
     * Sends one mail per role to all its users' notify addresses, passing the role object as
     * "release_role". Example: {r1:[u1,u2]} with both addresses found sends one mail to "a,b". A
     * role whose user list is empty or yields no addresses sends nothing.
     */
    private void notifyRoles(String notificationTemplate, EntityBeanObject relBeanObj, Long releaseID, HashMap<Long, ArrayList> roles) throws Exception {

        if (roles == null || roles.isEmpty()) {
            return;
        }
        Iterator<Long> it = roles.keySet().iterator();
        while (it.hasNext()) {

            Long roleId = it.next();
            ArrayList<Long> users = roles.get(roleId);
            ArrayList<String> mailIDList = new ArrayList<>();
            EntityBeanObject roleObj = ReleaseAdminUtil.getInstance().getRolePartialDataFromCache(roleId, "id");
            String to = null;
            for (int i = 0; i < users.size(); i++) {

                Long usrId = users.get(i);
                to = NotificationFactory.getInstance().getNotifyToAddress(usrId, "E-Mail");
                if (to != null && !to.equals("")) {
                    mailIDList.add(to);
                }
                // The send happens once, after the last user of the role has been processed.
                if (i == (users.size() - 1) && mailIDList.size() > 0) {
                    notify(releaseID, relBeanObj, StringUtils.join(mailIDList, ","), null, notificationTemplate, "release_role", roleObj);
                }
            }
        }
    }

    /**
     * Reads SITEID straight from ReleaseDetails. Any failure, including no matching row, is logged
     * and gives null.
     */
    public Long getSIteIdForRelease(Long releaseid)
	{
		Long siteId = null;
		try
		{
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReleaseDetails"));
			sql.addSelectColumn(Column.getColumn("ReleaseDetails", "SITEID"));
			sql.addSelectColumn(Column.getColumn("ReleaseDetails", "RELEASEID"));
			Criteria c = new Criteria(Column.getColumn("ReleaseDetails", "RELEASEID"), releaseid, 0);
			sql.setCriteria(c);
			DataObject dob = DataAccessUtil.getInstance().get(sql);
			siteId = (Long) dob.getRow("ReleaseDetails").get("SITEID");
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "ReleaseUtil.getSiteIdForchange() : Exception while getting sitedid for change {0} ", releaseid);
			e.printStackTrace();
		}
		return siteId;
	}
    
    /**
     * Builds an unsaved ReleaseHistory row stamped with the current time; the caller adds and
     * persists it.
     */
    public Row createHistoryRow(Object id, Long userId, String updateType) throws Exception {

        String historyTable = "ReleaseHistory";
        String colName = "RELEASEID";
        Row historyRow = new Row(historyTable);
        historyRow.set(colName, id);
        historyRow.set("OPERATIONOWNERID", userId);
        historyRow.set("OPERATIONTIME", System.currentTimeMillis());
        historyRow.set("OPERATION", updateType);
        return historyRow;
    }

    /**
     * Builds an unsaved ReleaseHistoryDiff row linked to the given history id.
     */
    public Row createHistoryDiffRow(Object historyId, String columnName, String prevValue, String currentValue) {

        String diffTable = "ReleaseHistoryDiff";
        Row updatedRow = new Row(diffTable);
        updatedRow.set("HISTORYID", historyId);
        updatedRow.set("COLUMNNAME", columnName);
        updatedRow.set("PREV_VALUE", prevValue);
        updatedRow.set("CURRENT_VALUE", currentValue);
        return updatedRow;
    }

    /**
     * Updates one approval under its release approval-level path as userId. The lowercased action
     * is passed as the operation name, and comments and the fromZia flag go in the "approval"
     * body.
     */
    public void updateApprovalDetails(Long approvalId, Long approvalLevelId, Long releaseID, String approvalAction, String comments, Long userId, boolean fromZia) throws Exception {

    	String url = new StringBuilder().append("/releases/").append(releaseID)
		.append("/").append("approval_levels").append("/").append(approvalLevelId).append("/").append("approvals").toString();
		NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(url);
        JSONObject inputData = new JSONObject();
        JSONObject actionJSON = new JSONObject();
        actionJSON.put("comments", comments);
        actionJSON.put("fromZia", fromZia);
        inputData.put("approval", actionJSON);
        SDPAPIUtil.invokeAPICall("approval", approvalId, EntityOperation.UPDATE, inputData, navInfo, approvalAction.toLowerCase(), true, userId, false, null);
        
    }

    /**
     * Takes release and change ids from the first ReleaseToChanges row of obj, which must hold
     * one, and copies each of the change's downtimes into new ReleaseDownTimeDetails rows. The
     * rows are only added to obj, so they are saved when the caller persists it. Errors are
     * logged.
     */
    public void copyChangeDownTimesToRelease(DataObject obj) {

    	try {

			Long releaseId = (Long) obj.getFirstRow("ReleaseToChanges").get("RELEASEID");
			Long changeId = (Long) obj.getFirstRow("ReleaseToChanges").get("CHANGEID");

			SelectQuery sql = new SelectQueryImpl(Table.getTable("Change_DownTimeDetails"));
			sql.setCriteria(new Criteria(Column.getColumn("Change_DownTimeDetails", "CHANGEID"), changeId, 0));
			sql.addSelectColumn(Column.getColumn("Change_DownTimeDetails", "*"));

			DataObject downtimes = DataAccessUtil.getInstance().get(sql);
			if (!downtimes.isEmpty()) {

				Iterator it = downtimes.getRows("Change_DownTimeDetails");
				while (it.hasNext()) {

					Row downtime = (Row) it.next();
					Row copiedDtRow = new Row("ReleaseDownTimeDetails");
					copiedDtRow.set("DESCRIPTION", downtime.get("DESCRIPTION"));
					copiedDtRow.set("STARTTIME", downtime.get("STARTTIME"));
					copiedDtRow.set("ENDTIME", downtime.get("ENDTIME"));
					copiedDtRow.set("TIME_TYPE", downtime.get("TIME_TYPE"));
					copiedDtRow.set("ACTUALSTARTTIME", downtime.get("ACTUALSTARTTIME"));
					copiedDtRow.set("ACTUALENDTIME", downtime.get("ACTUALENDTIME"));
					copiedDtRow.set("TYPEID", downtime.get("TYPEID"));
					copiedDtRow.set("RELEASEID", releaseId);
					obj.addRow(copiedDtRow);

				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "An error occurred while copying downtimes", e.getMessage());
		}

    }

    /**
     * Records a failure as a history entry owned by the system user. The main diff row stores
     * message under column, and optional rows hold cause, field and errorCode when non-null. All
     * exceptions are printed and swallowed despite the throws clause.
     */
    public void addHistoryEntryForFailure(Long releaseId, String operation, String message, String desc, String column, String errorCode,
            String cause, String field) throws Exception {
		try {
			Long technicianID = ServiceDeskUtil.getInstance().getSystemUser();
			Row historyRow = new Row("ReleaseHistory");
			historyRow.set("RELEASEID", releaseId);
			historyRow.set("OPERATIONOWNERID", technicianID);
			historyRow.set("OPERATION", operation);
			historyRow.set("OPERATIONTIME", System.currentTimeMillis());
			historyRow.set("DESCRIPTION", desc);
			DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();
			historyDO.addRow(historyRow);

			Row historyDiffRow = new Row("ReleaseHistoryDiff");
			historyDiffRow.set("HISTORYID", historyRow.get("HISTORYID"));
			historyDiffRow.set("COLUMNNAME", column);
			historyDiffRow.set("CURRENT_VALUE", message);
			historyDO.addRow(historyDiffRow);
			if (cause != null) {
				Row historyDiffRow2 = new Row("ReleaseHistoryDiff");
				historyDiffRow2.set("HISTORYID", historyRow.get("HISTORYID"));
				historyDiffRow2.set("COLUMNNAME", "cause");
				historyDiffRow2.set("CURRENT_VALUE", cause);
				historyDO.addRow(historyDiffRow2);
			}
			if (field != null) {
				Row historyDiffRow3 = new Row("ReleaseHistoryDiff");
				historyDiffRow3.set("HISTORYID", historyRow.get("HISTORYID"));
				historyDiffRow3.set("COLUMNNAME", "field");
				historyDiffRow3.set("CURRENT_VALUE", field);
				historyDO.addRow(historyDiffRow3);
			}
			if (errorCode != null) {
				Row historyDiffRow3 = new Row("ReleaseHistoryDiff");
				historyDiffRow3.set("HISTORYID", historyRow.get("HISTORYID"));
				historyDiffRow3.set("COLUMNNAME", "errorCode");
				historyDiffRow3.set("CURRENT_VALUE", errorCode);
				historyDO.addRow(historyDiffRow3);
			}
			ResourcesUtil.getInstance().add(historyDO);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

    /**
     * Reports whether any release is linked to the CI, as seen by the current user. Without
     * release-tab access the answer is false. Asset or component CIs match on the asset resource
     * id or the CI id. Service CIs match on the first mapped service id. Other CIs match on the CI
     * id alone.
     */
    public Boolean renderReleaseInCMDBAssoc(long ciId) throws Exception {

        if (!ReleaseAuthUtil.getInstance().canAccessReleaseTab()) {
            return false;
        }
        JSONObject searchRule = null;
        CMDBUtil cmdbUtil = CMDBUtil.getInstance();
        Long ciTypeId = cmdbUtil.getCITypeId(ciId);
        if (cmdbUtil.isAssetOrComponent(ciTypeId)) {
            JSONObject assetCriteria = RuleParser.getCriteriaObject("assets.id", cmdbUtil.getResourceID(ciId), 0);
            JSONObject ciCriteria = RuleParser.getCriteriaObject("configuration_items.id", ciId, 0);
            searchRule = RuleParser.combine(assetCriteria, ciCriteria, " OR ");
        } else if (CMDBUtil.checkIfCITypeIsService(ciTypeId)) {
            final ArrayList serviceId = ServiceDeskUtil.getInstance().getServiceIDsForCIs(new ArrayList<>(Arrays.asList(ciId)));
            searchRule = RuleParser.getCriteriaObject("services.id",serviceId.get(0), 0);
        } else {
            searchRule = RuleParser.getCriteriaObject("configuration_items.id", ciId, 0);
        }
        JSONObject listInfo = new JSONObject();
        listInfo.put("fields_required", new JSONArray().put("id"));
        listInfo.put("search_criteria", searchRule);
        listInfo.put("row_count", 1);
        JSONObject result = SDPAPIUtil.invokeListAPICall("release", listInfo, Entity.getByName("release").getPath(), ServiceDeskUtil.getInstance().getUserId(), true, false).er.getResultJSON(EntityOperation.GET);
        if(result.has("list_info") && result.optJSONObject("list_info").optLong("row_count") > 0 ){
            return true;

        }
       return false;
    }

    /**
     * Splits two id sets into added and removed. When sizes differ, the larger side's difference
     * is computed first. The other side is computed only if that difference does not equal the
     * size gap, since equality means the smaller set is contained in the larger. Example: old
     * {1,2}, new {2,3,4} gives added {3,4}; that is not 1, so removed {1} is also computed. Equal
     * sets give both sets empty.
     */
    public JSONObject getCIDiff(HashSet oldCIObj, HashSet newCIObj) {
        JSONObject ciObj = new JSONObject();
        HashSet addedCIs = new HashSet<>();
        HashSet removedCIs = new HashSet<>();

        if (oldCIObj.size() < newCIObj.size()) {
            addedCIs = new HashSet(newCIObj);
            addedCIs.removeAll(oldCIObj);

            if(addedCIs.size() != (newCIObj.size() - oldCIObj.size())){
                removedCIs = new HashSet(oldCIObj);
                removedCIs.removeAll(newCIObj);
            }
        } else if (oldCIObj.size() > newCIObj.size()) {
            removedCIs = new HashSet(oldCIObj);
            removedCIs.removeAll(newCIObj);


            if(removedCIs.size() != (oldCIObj.size() - newCIObj.size())){
                addedCIs = new HashSet(newCIObj);
                addedCIs.removeAll(oldCIObj);
            }

        } else if (oldCIObj.size() == newCIObj.size() && !oldCIObj.containsAll(newCIObj)) {

            addedCIs = new HashSet(newCIObj);
            addedCIs.removeAll(oldCIObj);
            removedCIs = new HashSet(oldCIObj);
            removedCIs.removeAll(newCIObj);
        }
        ciObj.putOpt("addedCIs", addedCIs);
        ciObj.putOpt("removedCIs", removedCIs);
        return ciObj;
    }

    /**
     * Collects CI ids from assets (via their nested ci), from configuration items of asset or
     * component type, and from services mapped to their CIs. Ids are expected as strings and
     * parsed to Long. Missing keys count as empty lists.
     */
    public HashSet<Long> getAssociatedCIIds(EntityBeanObject beanObj) throws Exception {
       JSONArray assetObj = beanObj.has("assets") ? beanObj.optJSONArray("assets") : new JSONArray();
       JSONArray ciObj = beanObj.has("configuration_items") ? beanObj.optJSONArray("configuration_items") : new JSONArray();
       JSONArray servicesObj = beanObj.has("services") ? beanObj.optJSONArray("services") : new JSONArray();
       HashSet<Long> ciSet = new HashSet<>();

        for (int i = 0; i < assetObj.length(); i++) {
            ciSet.add(Long.parseLong((String) ((EntityBeanObject)((AssetBean)assetObj.get(i)).get("ci")).get("id")));
		}

        for (int i = 0; i < ciObj.length(); i++) {
            Long ciId = Long.parseLong((String) ((EntityBeanObject)ciObj.get(i)).get("id"));
            if(CMDBUtil.getInstance().isAssetOrComponent(CMDBUtil.getInstance().getCITypeId(ciId))){
                ciSet.add(ciId);
            }
        }

        if(!servicesObj.isEmpty()){
            ArrayList serviceIds = new ArrayList();
            for (int i = 0; i < servicesObj.length(); i++) {
                serviceIds.add(servicesObj.getJSONObject(i).get("id"));
        }
            ArrayList<Long> ciIds = ServiceDeskUtil.getInstance().getCIIDsForServices(serviceIds);
             ciSet.addAll(ciIds);
    }
        return ciSet;
}

    /**
     * Lists statuses of the named stage whose status_type matches the given types and returns
     * their ids. An unsuccessful list call yields an empty list.
     */
    public ArrayList getReleaseStatusIds(String stageName, String[] statusType) throws Exception{
        ArrayList statusId = new  ArrayList();
        JSONObject listInfo = new JSONObject();
        JSONObject searchCriteria = RuleParser.getCriteriaObject("status_type", statusType, 8);
        listInfo.put("search_criteria", searchCriteria);
        listInfo.put("fields_required", new JSONArray(Arrays.asList("id")));
        APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("release_status", listInfo, "/release_stages/"+ReleaseAdminUtil.getInstance().getStageId(stageName)+"/statuses",null, true, true);
        if (apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)) {
            JSONArray statusList = apiRequest.er.getResultJSON(EntityOperation.GET).optJSONArray("statuses");
            for(int i=0;i<statusList.length();i++){
              statusId.add(((EntityBeanObject) statusList.get(i)).get("id"));
            }
        }
        return statusId;
    }

    /**
     * Returns ids of close-stage statuses whose type is in COMPLETED_STATUS_TYPES, from the admin
     * cache.
     */
    public List<Long> getClosedStatusIds() throws Exception {
   	List<Long> closedStatusIds = new ArrayList<>();
    	Long closeStageId = ReleaseAdminUtil.getInstance().getStageId(ReleaseAdminUtil.ReleaseStages.CLOSE.getInternalName());
    	JSONArray statusBean = ReleaseAdminUtil.getInstance().getAllReleaseStatuses(closeStageId);
    	for(int i=0; i<statusBean.length(); i++) {
    		JSONObject status = (JSONObject) statusBean.get(i);
    		if(Arrays.asList(ReleaseConstants.COMPLETED_STATUS_TYPES).contains(status.getString("status_type"))) {
    			closedStatusIds.add(status.getLong("id"));
    		}
    	}
    	return closedStatusIds;
   }
    
   /**
    * Stage ids allowed by the release's workflow; the bean must carry a workflow with an id.
    */
   public List<Long> getAllowedStageIds(EntityBeanObject releaseBean) throws Exception {
   	Long workflowId = releaseBean.getEntityBeanObject("workflow").getId();
       WorkflowBean workflow = WorkflowUtil.getWorkflow(workflowId);
       return ReleaseWorkflowUtil.getInstance().getStages(workflow);
   }
   
   public List<Long> getAllowedStatusIds(EntityBeanObject releaseBean) throws Exception {
   	return getAllowedStatusIds(releaseBean, null);
   }
   
   /**
    * Status ids the workflow allows in the given stage, defaulting to the release's current stage
    * when stageId is null.
    */
   public List<Long> getAllowedStatusIds(EntityBeanObject releaseBean, Long stageId) throws Exception {
       if (stageId == null) {
           stageId = releaseBean.getEntityBeanObject("stage").getId();
       }
       Long workflowId = releaseBean.getEntityBeanObject("workflow").getId();
       WorkflowBean workflow = WorkflowUtil.getWorkflow(workflowId);
       return ReleaseWorkflowUtil.getInstance().getStatuses(workflow, stageId);
   }

   /**
    * Rejects a release whose stage is not among its workflow's stages.
    */
   public void validateStageInWorkFlow(EntityBeanObject releaseBean) throws Exception {
       List<Long> allowedStageIds = getAllowedStageIds(releaseBean);
       if (!allowedStageIds.contains(releaseBean.getEntityBeanObject("stage").getId())) {
           throw new SDPAPIException(SDPAPIUtil.getI18NString(SDPAPIUtil.getI18NString("stage.status.operation.notallowed", new Object[]{SDPAPIUtil.getI18NString("sdp.admin.change.stage")})),
                   4002);
       }
   }

   /**
    * Rejects a release whose status is not allowed for its current stage in the workflow.
    */
   public void validateStatusInWorkFlow(EntityBeanObject releaseBean) throws Exception {
       List<Long> allowedStatusIds = getAllowedStatusIds(releaseBean);
       if (!allowedStatusIds.contains(releaseBean.getEntityBeanObject("status").getId())) {
           throw new SDPAPIException(SDPAPIUtil.getI18NString(SDPAPIUtil.getI18NString("stage.status.operation.notallowed", new Object[]{SDPAPIUtil.getI18NString("sdp.notifiaction.status")})), 4002);
       }
   }

   /**
    * Worklog criteria: STAGEID among the workflow's stages, or a null STAGEID so stage-less
    * worklogs stay included.
    */
   public Criteria getStageScopedWorklogCriteria(EntityBeanObject releaseBean) throws Exception {
       List<Long> stageList = getAllowedStageIds(releaseBean);
       Criteria stageCriteria = new Criteria(Column.getColumn("ReleaseToCharge", "STAGEID"), stageList.toArray(), 8);
       stageCriteria = stageCriteria.or(new Criteria(Column.getColumn("ReleaseToCharge", "STAGEID"), null, 0));
       return stageCriteria;
   }
   /**
    * Returns the stages a release loses when moving to the new workflow. If the old workflow
    * limits itself to its own stages, those are used; otherwise, including a null old workflow,
    * every stage in the cache counts. Example: old covers all {1,2,3,4}, new allows {1,2,4},
    * giving [3].
    */
   public ArrayList<Long> getConflictingStages(WorkflowBean oldWFBean, WorkflowBean newWFBean) throws Exception {
       ArrayList<Long> removedStages = new ArrayList<>();
       List<Long> oldStageList;
       if (oldWFBean != null && oldWFBean.getString("allowed_stages_config").equals("ONLY_WF_STAGES")) {
           oldStageList = ReleaseWorkflowUtil.getInstance().getStages(oldWFBean);
       } else {
           oldStageList = (List) ReleaseAdminUtil.getInstance().getAllReleaseStageDataFromCache().toList().stream().map(stage -> ((HashMap) stage).get("id"))
                   .collect(Collectors.toList());
       }
       List<Long> newStageList = ReleaseWorkflowUtil.getInstance().getStages(newWFBean);
       for (Long oldStageId : oldStageList) {
           if (!newStageList.contains(oldStageId)) {
               removedStages.add(oldStageId);
           }
       }
       return removedStages;
   }

    /**
     * Lists up to 100 approval levels of one stage, sorted by id ascending, with the total count
     * included.
     */
    public JSONObject getApprovalsForAStage(long releaseID, long stageID) throws Exception {
        String url = "/releases/" + releaseID + "/" + "approval_levels";
        JSONObject listInfo = new JSONObject();
        listInfo.put("get_total_count", true);
        listInfo.put("row_count", 100);
        listInfo.put("sort_field", "id");
        listInfo.put("sort_order", "asc");
        listInfo.put("search_criteria", RuleParser.getCriteriaObject("stage", stageID, 0));
        APIRequest getLevelsApiRequest = SDPAPIUtil.invokeListAPICall("release_approval_level", listInfo, url, null, true, false);
        return getLevelsApiRequest.result.getResultJSON(EntityOperation.GET);
    }

    /**
     * An unsaved release (no id) returns its own non-empty roles or a new empty array that is not
     * stored. A saved release uses its own roles, else the cached parent's non-empty roles, else
     * the roles sub-resource. Roles found elsewhere are stored in the bean, except an empty
     * fetched array.
     */
    public JSONArray getRolesUserArray(EntityBeanObject releaseBean){
        JSONArray roleUserMapping ;
        if(releaseBean.getId() == null) {
            if(releaseBean.has("roles") && !releaseBean.getJSONArray("roles").isEmpty()){
                 return releaseBean.getJSONArray("roles");
            }
            return new JSONArray();
        }
        if(releaseBean.has("roles")){
            roleUserMapping = releaseBean.getJSONArray("roles");
        }else {
            APIRequest apiRequest = APIContext.getAPIRequest();
            if (apiRequest != null) {
                EntityBeanObject eob = (EntityBeanObject)APIContext.getAPIRequest().getTransientValue("PARENT_RELEASE_JSON");
                if (eob  != null && eob.has("roles") && !eob.getJSONArray("roles").isEmpty()) {
                    roleUserMapping = eob.getJSONArray("roles");
                    releaseBean.put("roles", roleUserMapping);
                } else {
                    roleUserMapping = getAllRolesOfARelease(releaseBean.getId());
                    if (!roleUserMapping.isEmpty() && (releaseBean != null && !releaseBean.has("roles"))) {
                        releaseBean.put("roles", roleUserMapping);
                    }
                }
            } else {
                roleUserMapping = getAllRolesOfARelease(releaseBean.getId());
                if (!roleUserMapping.isEmpty() && (releaseBean != null && !releaseBean.has("roles"))) {
                    releaseBean.put("roles", roleUserMapping);
                }
            }
        }
        return roleUserMapping;
    }

    /**
     * Returns the field from the bean, else copies it from the cached parent. Otherwise it loads
     * the base fields plus this one, copies the value into the bean and caches this bean, not the
     * loaded one, as PARENT_RELEASE_JSON. An active API request is required, and a bean without
     * the field must be non-null.
     */
    public Object checkAndFillReleaseSubEntitiesInBean(EntityBeanObject releaseBean, String fieldName) throws Exception {

        if(releaseBean != null && releaseBean.has(fieldName)) {
            return releaseBean.get(fieldName);
       }

        EntityBeanObject eob = (EntityBeanObject) APIContext.getAPIRequest().getTransientValue("PARENT_RELEASE_JSON");
        if (eob != null && eob.has(fieldName)) {
            releaseBean.put(fieldName, eob.get(fieldName));
            return eob.get(fieldName);
        }
        List<String> requiredFields = new ArrayList<>();
        requiredFields.addAll(FIELDS_FOR_CHECK_EDIT_OR_APPROVE_PERMISSION);
        requiredFields.add(fieldName);
        releaseBean.put(fieldName, getReleaseBeanWithReqFields(releaseBean.getId(), requiredFields).get(fieldName));
        APIContext.getAPIRequest().setTransientValue("PARENT_RELEASE_JSON", releaseBean);
        return releaseBean.get(fieldName);
}

    /**
     * Writes a separate history entry per removed stage, owned by the session user, each with a
     * reason diff row and a stage-name diff row, and saves each immediately.
     */
    public void addWorkflowHistoryInModule(long releaseId, List<String> conflictingStageNames) throws Exception {
        for (String stageName : conflictingStageNames) {
            DataObject historyObj = DataAccessUtil.getInstance().constructDataObject();
            Row historyRow = createHistoryRow(releaseId, ServiceDeskUtil.getInstance().getUserId(), "stage_remove");
            historyObj.addRow(historyRow);
            historyObj.addRow(createHistoryDiffRow(historyRow.get("HISTORYID"), SDPAPIUtil.getI18NString("sdp.request.edit.reason"), null, SDPAPIUtil.getI18NString("workflow.stage.removed.history.reason")));
            historyObj.addRow(createHistoryDiffRow(historyRow.get("HISTORYID"), SDPAPIUtil.getI18NString("sdp.admin.change.stage"),null, stageName));
            DataAccessUtil.getInstance().add(historyObj);
        }

    }

 /**
  * Finds the release's tasks in the conflicting stages, filtered by STATUSID against the completed
  * status ids. It moves them all in one update to the status named by COMPLETED_STATUS_TYPES[1],
  * then writes one history entry per task owned by the system user. With no matching tasks nothing
  * is written.
  */
 public void checkAndCancelTasks(long releaseId, List<Long> conflictingStages) throws Exception {
        ArrayList cancelStatusId = StatusUtil.getInstance().getCompletedStatusIDs(false);
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ReleaseToTasks"));
        selectQuery.addSelectColumn(Column.getColumn("ReleaseToTasks", "TASKID"));
        selectQuery.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
        selectQuery.addJoin(new Join("ReleaseToTasks", "TaskDetails", new String[]{"TASKID"}, new String[]{"TASKID"}, 2));
        Criteria stageCriteria = new Criteria(Column.getColumn("ReleaseToTasks", "STAGEID"), conflictingStages.toArray(), 8);
        Criteria taskStatusCriteria = new Criteria(Column.getColumn("TaskDetails", "STATUSID"), cancelStatusId.toArray(), 9);
        selectQuery.setCriteria(taskStatusCriteria.and(stageCriteria.and(new Criteria(Column.getColumn("ReleaseToTasks", "RELEASEID"), releaseId, 0))));
        DataObject taskDO = DataAccessUtil.getInstance().get(selectQuery);
        if (!taskDO.isEmpty()) {
            List<Long> taskIds = new ArrayList<>();
            Iterator it = taskDO.getRows("ReleaseToTasks");
            while (it.hasNext()) {
                taskIds.add((Long) ((Row) it.next()).get("TASKID"));
            }
            UpdateQuery updateQuery = new UpdateQueryImpl("TaskDetails");
            updateQuery.setUpdateColumn("STATUSID", StatusUtil.getInstance().getStatusWithInternalName(ReleaseConstants.COMPLETED_STATUS_TYPES[1]).get("id"));
            updateQuery.setCriteria(new Criteria(Column.getColumn("TaskDetails", "TASKID"), taskIds.toArray(), 8));
            DataAccessUtil.getInstance().update(updateQuery);

            for (Long taskId : taskIds) {
                DataObject taskHistoryDO = DataAccessUtil.getInstance().constructDataObject();
                Row historyRow = new Row("TaskDetailsHistory");
                historyRow.set("TASKID", taskId);
                historyRow.set("OPERATIONOWNERID", ServiceDeskUtil.getInstance().getSystemUser());
                historyRow.set("OPERATION", "UPDATE_releasetask");
                historyRow.set("OPERATIONTIME", System.currentTimeMillis());
                taskHistoryDO.addRow(historyRow);

                Row historyDiffRow = new Row("TaskDetailsHistoryDiff");
                historyDiffRow.set("HISTORYID", historyRow.get("HISTORYID"));
                historyDiffRow.set("COLUMNNAME", SDPAPIUtil.getI18NString("sdp.request.edit.reason"));
                historyDiffRow.set("CURRENT_VALUE", SDPAPIUtil.getI18NString("task.workflow.update.content"));
                historyDiffRow.set("PREV_VALUE", null);
                taskHistoryDO.addRow(historyDiffRow);
                DataAccessUtil.getInstance().add(taskHistoryDO);
            }
        }
 }

    /**
     * Removes every approval level of each conflicting stage through deleteStageApprovalLevels.
     */
    public void invalidateAllApprovals(long releaseId, List<Long> conflictingStages) throws Exception {
    		for (long stageId : conflictingStages) {
                    deleteStageApprovalLevels(releaseId, stageId);
            }
    }
/**
 * Bulk-updates the given releases to the default stage and status as the system user, with a
 * localized comment naming both.
 */
public void resetToDefaultStageStatus(List<Long> wfImpactedReleaseIds) throws Exception {
    JSONObject defaultStageObj = ReleaseAdminUtil.getInstance().getDefaultStage();
    JSONObject defaultStatusObj = ReleaseAdminUtil.getInstance().getDefaultStatus();
    JSONObject inputData = new JSONObject();
    inputData.put("stage", new JSONObject().put("id", defaultStageObj.getString("id")));
    inputData.put("status", new JSONObject().put("id", defaultStatusObj.getString("id")));
    inputData.put("comment", SDPAPIUtil.getI18NString("workflow.update.status.comment", new Object[]{defaultStageObj.getString("name"), defaultStatusObj.getString("name")}));
    SDPAPIUtil.invokeBulkUpdateAPI("release", wfImpactedReleaseIds.toArray(new Long[0]), null, inputData, ServiceDeskUtil.getInstance().getSystemUser(), false, false, false, false, null, false, false);
}

/**
 * Rewrites the stored default stage and default status of the given templates. The field id comes
 * from a ColumnAliases subquery, first for "release.stage", then reused for "release.status". The
 * first update must run before the subquery criteria and update column are changed, because both
 * updates share the same query objects. An admin audit entry with the same reason is then added
 * per template as the system user.
 */
public void modifyDefaultStageStatusInReleaseTemplate(List<Long> impactedTemplateIds) throws Exception {
    JSONObject defaultStageObj = ReleaseAdminUtil.getInstance().getDefaultStage();
    JSONObject defaultStatusObj = ReleaseAdminUtil.getInstance().getDefaultStatus();
    long defaultStageId = defaultStageObj.getLong("id");
    UpdateQuery updateQuery = new UpdateQueryImpl("TemplateFieldValues");
    Criteria templateCriteria = new Criteria(Column.getColumn("TemplateFieldValues", "TEMPLATE_ID"), impactedTemplateIds.toArray(), 8);
    SelectQuery columnAliasQuery = new SelectQueryImpl(new Table("ColumnAliases"));
    columnAliasQuery.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
    columnAliasQuery.setCriteria(new Criteria(Column.getColumn("ColumnAliases", "ALIASNAME"), "release.stage", 0));
    Criteria columnAliasCriteria = new Criteria(Column.getColumn("TemplateFieldValues", "FIELD_ID"), new DerivedColumn("ColAlias", columnAliasQuery), 8);
    updateQuery.setUpdateColumn("DEFAULT_VALUE", defaultStageId);
    updateQuery.setCriteria(columnAliasCriteria.and(templateCriteria));
    DataAccessUtil.getInstance().update(updateQuery);
    long defaultStatusId = defaultStatusObj.getLong("id");
    columnAliasQuery.setCriteria(new Criteria(Column.getColumn("ColumnAliases","ALIASNAME"), "release.status", 0));
    columnAliasCriteria = new Criteria(Column.getColumn("TemplateFieldValues", "FIELD_ID"), new DerivedColumn("ColAlias", columnAliasQuery), 8);
    updateQuery.setUpdateColumn("DEFAULT_VALUE", defaultStatusId);
    updateQuery.setCriteria(columnAliasCriteria.and(templateCriteria));
    DataAccessUtil.getInstance().update(updateQuery);
    // Add admin audit history for each impacted template
    List<FieldDiff> historyDiffValues = new ArrayList<>();
    historyDiffValues.add(new FieldDiff(SDPAPIUtil.getI18NString("sdp.request.edit.reason"), null, SDPAPIUtil.getI18NString("workflow.update.status.comment", new Object[]{defaultStageObj.getString("name"), defaultStatusObj.getString("name")})));
    for (long templateId : impactedTemplateIds) {
        HashMap<String, Object> paramsMap = AdminAuditHistoryUtil.getParamMapForAdminAudit("edit","release_template", templateId, null);
        paramsMap.put("userId", ServiceDeskUtil.getInstance().getSystemUser());
        AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(historyDiffValues, null, paramsMap);
    }
}
    
    /**
     * Collects up to 100 approval-level ids of the stage and deletes them in one bulk call as the
     * system user; an empty list deletes nothing.
     */
    public void deleteStageApprovalLevels(Long releaseId, Long stageId) throws Exception {
        String approvalLevelURL = new StringBuilder().append("/releases/").append(releaseId)
        .append("/").append("approval_levels").toString();
        JSONArray approvalLevelsArray = getApprovalsForAStage(releaseId, stageId).optJSONArray("approval_levels");

        if (!approvalLevelsArray.isEmpty()) {

            Long[] approvalIds = new Long[approvalLevelsArray.length()];

            for (int i = 0; i < approvalLevelsArray.length(); i++) {

                approvalIds[i] = approvalLevelsArray.getJSONObject(i).getLong("id");
            }
            SDPAPIUtil.invokeBulkDelete("release_approval_level", approvalIds, approvalLevelURL, ServiceDeskUtil.getInstance().getSystemUser(), true, true, false, null, false);
        }
    }

    /**
     * Names come out in cache order, not in stageIds order, and ids missing from the cache are
     * skipped.
     */
    public List<String> getStageNames(List<Long> stageIds) throws Exception
    {ArrayList<String> stageNames = new ArrayList<>();
        JSONArray releaseStageData = ReleaseAdminUtil.getInstance().getAllReleaseStageDataFromCache();
        for (int i = 0; i < releaseStageData.length(); i++) {
            JSONObject stageObj = releaseStageData.getJSONObject(i);
            if (stageIds.contains(stageObj.getLong("id"))) {
                stageNames.add(stageObj.getString("name"));
            }
        }
        return stageNames;
    }
    
    /**
     * Same as getStageNames but returns internal names.
     */
    public List<String> getStageInternalNames(List<Long> stageIds) throws Exception
    {ArrayList<String> stageInternalNames = new ArrayList<>();
        JSONArray releaseStageData = ReleaseAdminUtil.getInstance().getAllReleaseStageDataFromCache();
        for (int i = 0; i < releaseStageData.length(); i++) {
            JSONObject stageObj = releaseStageData.getJSONObject(i);
            if (stageIds.contains(stageObj.getLong("id"))) {
                stageInternalNames.add(stageObj.getString("internal_name"));
            }
        }
        return stageInternalNames;
    }

    /**
     * Only for releases with workflow-driven stages. It queries the release's tasks with STAGEID
     * tested against the workflow's allowed stage ids and reports whether any row comes back;
     * otherwise the answer is false.
     */
    public boolean checkAnyTaskPresentInRemovedStage(long releaseId) throws Exception {
        EntityBeanObject releaseBean = getReleaseDetails(releaseId);
        if (ReleaseWorkflowUtil.getInstance().isWFDrivenStageEnabled(releaseBean)) {
            List<Long> allowedStages = getAllowedStageIds(releaseBean);
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ReleaseToTasks"));
            selectQuery.addSelectColumn(Column.getColumn("ReleaseToTasks", "TASKID"));
            Criteria stageCriteria = new Criteria(Column.getColumn("ReleaseToTasks", "STAGEID"), allowedStages.toArray(), 9);
            selectQuery.setCriteria(stageCriteria.and(new Criteria(Column.getColumn("ReleaseToTasks", "RELEASEID"), releaseId, 0)));
            List<Record> records = (List) Records.query(selectQuery).collect(RecordCollectors.toReadOnlyList());
            return !records.isEmpty();
        }
        return false;
    }

    /**
     * Same check as checkAnyTaskPresentInRemovedStage, applied to worklogs in ReleaseToCharge.
     */
    public boolean checkAnyWorkLogPresentInRemovedStage(long releaseId) throws Exception {
        EntityBeanObject releaseBean = getReleaseDetails(releaseId);
        if (ReleaseWorkflowUtil.getInstance().isWFDrivenStageEnabled(releaseBean)) {
            List<Long> allowedStages = getAllowedStageIds(releaseBean);
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ReleaseToCharge"));
            selectQuery.addSelectColumn(Column.getColumn("ReleaseToCharge", "CHARGEID"));
            selectQuery.addSelectColumn(Column.getColumn("ReleaseToCharge", "RELEASEID"));
            Criteria stageCriteria = new Criteria(Column.getColumn("ReleaseToCharge", "STAGEID"), allowedStages.toArray(), 9);
            selectQuery.setCriteria(stageCriteria.and(new Criteria(Column.getColumn("ReleaseToCharge", "RELEASEID"), releaseId, 0)));
            List<Record> records = (List) Records.query(selectQuery).collect(RecordCollectors.toReadOnlyList());
            return !records.isEmpty();
        }
        return false;
    }

    
    /**
     * Caches a map of the planning and deployment stage ids under "DOWNTIME_STAGE_IDS", registered
     * against ReleaseStageDefinition. A stage absent from the stage data is simply absent from the
     * map.
     */
    public Map<String, Long> getDowntimeStageIds() throws Exception {
        HashMap<String,Long> stageIds = (HashMap<String, Long>) CacheUtil.getFromCache("DOWNTIME_STAGE_IDS");
        if(stageIds == null){
            stageIds = new HashMap<>();
            JSONArray releaseStageData = ReleaseAdminUtil.getInstance().getAllReleaseStageDataFromCache();
        for (int i = 0; i < releaseStageData.length(); i++) {
            JSONObject stageObj = releaseStageData.getJSONObject(i);
            if (stageObj.getString("internal_name").equals(ReleaseAdminUtil.ReleaseStages.PLANNING.getInternalName())) {
                stageIds.put(ReleaseAdminUtil.ReleaseStages.PLANNING.getInternalName(),stageObj.getLong("id"));
            }
            if (stageObj.getString("internal_name").equals(ReleaseAdminUtil.ReleaseStages.DEPLOYMENT.getInternalName())) {
                stageIds.put(ReleaseAdminUtil.ReleaseStages.DEPLOYMENT.getInternalName(),stageObj.getLong("id"));
        }
        }
            CacheUtil.addToCache("DOWNTIME_STAGE_IDS",stageIds,Collections.singletonList("ReleaseStageDefinition"));
    }
        return stageIds;
}
}
