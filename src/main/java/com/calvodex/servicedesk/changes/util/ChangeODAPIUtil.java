/*
 * Provides the helper layer behind the change v3 API. It fetches change JSON and strips
 * stage-restricted fields from it. It checks the closure rules that block stage or status moves,
 * and builds change history rows. It also sends role and template notifications and reads
 * configuration, roles and associations. Most methods run on the singleton from getInstance, whose
 * constructor fills the static utility references that getCmCoCrValues and getCmCoCrValuesInHM
 * read. Per-request results are stored as transient values on the APIRequest (PARENT_CHANGE_JSON,
 * CAN_EDIT_SCHEDULED, CAN_EDIT_ACTUAL, ALLOWED_SG_VALUES and release association flags), so
 * repeated calls within one request reuse them, while the stage-keyed handler, validator and
 * listener maps are built once and kept in static fields.
 */
package com.calvodex.servicedesk.changes.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.setup.util.HdUserAdminUtil;
import com.adventnet.servicedesk.setup.util.SiteUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.util.SDCacheUtil;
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
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.ChangeWorkflowUtil;
import com.calvodex.sdpod.v3api.utils.project.ProjectUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.api.ChangeOldUIUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.changes.admin.ChangeAdminODAPIUtil;
import com.calvodex.servicedesk.changes.admin.ChangeTemplateODAPIUtil;
import com.calvodex.servicedesk.changes.approvals.CMApprovalUtil;
import com.calvodex.servicedesk.changes.handler.CMBaseHandler;
import com.calvodex.servicedesk.changes.handler.CMCloseHandler;
import com.calvodex.servicedesk.changes.handler.CMCommonHandler;
import com.calvodex.servicedesk.changes.handler.CMImplementationHandler;
import com.calvodex.servicedesk.changes.handler.CMPlanningHandler;
import com.calvodex.servicedesk.changes.handler.CMReleaseHandler;
import com.calvodex.servicedesk.changes.handler.CMReviewHandler;
import com.calvodex.servicedesk.changes.handler.CMSubmissionHandler;
import com.calvodex.servicedesk.changes.handler.CMUatHandler;
import com.calvodex.servicedesk.changes.listener.CMBaseListener;
import com.calvodex.servicedesk.changes.listener.CMCloseListener;
import com.calvodex.servicedesk.changes.listener.CMCommonListener;
import com.calvodex.servicedesk.changes.listener.CMImplementationListener;
import com.calvodex.servicedesk.changes.listener.CMPlanningListener;
import com.calvodex.servicedesk.changes.listener.CMReleaseListener;
import com.calvodex.servicedesk.changes.listener.CMReviewListener;
import com.calvodex.servicedesk.changes.listener.CMSubmissionListener;
import com.calvodex.servicedesk.changes.listener.CMUatListener;
import com.calvodex.servicedesk.changes.listener.ChangeApprovalListener;
import com.calvodex.servicedesk.changes.validator.CMBaseValidator;
import com.calvodex.servicedesk.changes.validator.CMCloseValidator;
import com.calvodex.servicedesk.changes.validator.CMCommonValidator;
import com.calvodex.servicedesk.changes.validator.CMImplementationValidator;
import com.calvodex.servicedesk.changes.validator.CMPlanningValidator;
import com.calvodex.servicedesk.changes.validator.CMReleaseValidator;
import com.calvodex.servicedesk.changes.validator.CMReviewValidator;
import com.calvodex.servicedesk.changes.validator.CMSubmissionValidator;
import com.calvodex.servicedesk.changes.validator.CMUatValidator;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.setup.util.StatusUtil;
import com.calvodex.servicedesk.utils.SmsConfigUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zoho.mickey.ds.Filter;
import com.zoho.mickey.ds.Filters;
import com.zoho.mickey.ds.Indexes;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.RecordCollectors;
import com.zoho.mickey.ds.RecordStore;
import com.zoho.mickey.ds.RecordStores;
import com.zoho.mickey.ds.Records;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instance methods read the static utility references set by the static block and the constructor,
 * and the static lookup maps built on first use; per-request values live on the APIRequest, not
 * here.
 */
public class ChangeODAPIUtil {

	/**
	 * Created on the first getInstance call; later calls return the same object.
	 */
	private static ChangeODAPIUtil apiUtil;
    
    /**
     * Stage-keyed maps filled on the first call of getStageHandlers, getStageValidators and
     * getStageListeners and then reused for the life of the class.
     */
    public static HashMap<String, CMBaseHandler> handlerInstances = null;
    public static HashMap<String, CMBaseValidator> validatorInstances = null;
    public static HashMap<String, CMBaseListener> listenerInstances = null;
    /**
     * fafrKeysMap is built by getFafrKeys and convOps by getStageSpecificConvOps, each only once.
     */
    public static HashMap<String, String> fafrKeysMap = null;
    public static HashMap<String, String> convOps = null;

    /**
     * Lookup tables for history rendering, filled on first use by their getters.
     */
    private static HashMap<String, String> historyNameToColumnMap = null;
    private static HashMap<String, String> historyi18NFields = null;
    
    private static final Logger LOGGER = Logger.getLogger(ChangeODAPIUtil.class.getName());
    /**
     * Set by the static block below; ctUtil is set again by the constructor, and ctUtil and
     * chgTpltODUtil both hold the ChangeTemplateODAPIUtil instance.
     */
    private static ChangeTemplateODAPIUtil ctUtil;
    private static ChangeAdminODAPIUtil chgAdminOD;
    private static HdUserAdminUtil hdUtil;
    private static HdServiceDeskUtil hdSDUtil;
    private static AccessTheChange accTheChg;
    private static ChangeTemplateODAPIUtil chgTpltODUtil;

    /**
     * Set only by the private constructor, so they are null until getInstance has succeeded once;
     * getCmCoCrValues reads cmQUtil and serviceDeskUtil, getCmCoCrValuesInHM reads cmAdmin.
     */
    private static ChangeManagementUtil cmUtil = null;
    public static CMQueryUtil cmQUtil = null;
    public static ServiceDeskUtil serviceDeskUtil = null;
    private static ChangeAdminUtil cmAdmin = null;
	 
	static {  
		// The assignments share one try block, so if any getInstance call throws, the ones after
		// it are skipped and those fields stay null; the error is only logged and class loading
		// goes on.
		try {
			chgAdminOD = ChangeAdminODAPIUtil.getInstance();
			hdUtil = HdUserAdminUtil.getInstance();
			ctUtil = ChangeTemplateODAPIUtil.getInstance();
		    hdSDUtil =  HdServiceDeskUtil.getInstance();
		    accTheChg = AccessTheChange.getInstance();
		    chgTpltODUtil = ChangeTemplateODAPIUtil.getInstance();
	     	}
	        catch(Exception ex)
	        {	
	        	LOGGER.log(Level.SEVERE, "Error getting instance of utils", ex.getMessage());            
	        }
	}
	
       /**
        * Private so instances come only from getInstance; an exception here leaves apiUtil null,
        * so the next getInstance call builds it again.
        */
       private ChangeODAPIUtil() throws Exception {
           ctUtil = ChangeTemplateODAPIUtil.getInstance();
           cmUtil = ChangeManagementUtil.getInstance();
           serviceDeskUtil = ServiceDeskUtil.getInstance();
           cmAdmin = ChangeAdminUtil.getInstance();
           cmQUtil = CMQueryUtil.getInstance();
	}
       
	/**
	 * Lazy singleton: builds the instance on the first call and returns the same object on every
	 * later call.
	 */
	public static ChangeODAPIUtil getInstance() throws Exception
	{
		if(apiUtil == null)
		{
			apiUtil = new ChangeODAPIUtil();
		}
		return apiUtil;
	}
	
	/**
	 * Maps operation names to the stage key whose handler serves them; the values match keys of
	 * getStageHandlers, with "common" for operations not tied to one stage.
	 */
	public static HashMap<String, String> getStageSpecificConvOps() {
		if (convOps == null) {
			convOps = new HashMap<>();
			convOps.put("get_associated_assets", "Submission");
			convOps.put("assign", "common");
			convOps.put("pickup", "common");
			convOps.put("get_permissions", "common");
			convOps.put("get_properties", "common");
			convOps.put("copy", "common");
			convOps.put("notification_templates", "common");
			convOps.put("close_change", "Close");
			convOps.put("close", "Close");
		}
		return convOps;
	}
	
	/**
	 * Builds a fresh single-entry map on every call, so a caller may change the result without
	 * affecting any other caller.
	 */
	public static Map<String, String> getEntityToFieldMap() {
		Map<String, String> entityToFieldMap = new HashMap<>();
		entityToFieldMap.put("attachment", "attachments");
		return entityToFieldMap;
	}
	
    /**
     * Only the two history column names listed here get display names from i18n keys;
     * convertHistoryDiffFieldNames reads this map.
     */
    private static HashMap<String, String> getHistoryi18NFields () {
    	if (historyi18NFields == null) {
    		historyi18NFields = new HashMap<>();
    		historyi18NFields.put("UAT_DESC", "change.stage.uat.description");
    		historyi18NFields.put("RELEASE_DESC", "change.stage.release.description");
    	}
    	return historyi18NFields;
    }
    
	//Remove all fields that are not valid for the stage
	public  void removeFields (JSONObject stageJSON, JSONObject obj, ArrayList mandatoryFields) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		
		Long templateId = null;
		// isNull is true both for a missing key and for an explicit JSON null, so either case
		// falls through to the parent change.
		if (! obj.isNull("template")) {
			templateId = obj.optJSONObject("template").optLong("id");
		} else {
			// getParentChangeJSON fetches the change at most once per request and keeps it as a
			// transient value, so calls for several stages reuse it.
			templateId = getParentChangeJSON(apiRequest, null, Boolean.TRUE).optJSONObject("template").optLong("id");
		}
		HashMap templateProperties = ctUtil.getTemplateProperties(templateId);
		HashMap stageWiseFields = (HashMap) templateProperties.get("STAGE_WISE_FIELDS");
		String stageName = stageJSON.optString("internal_name");
	    ArrayList fieldsInStageList = (ArrayList)stageWiseFields.get(stageName);
	    // Cloned so the extra entry added below does not alter the list held inside
	    // templateProperties.
	    ArrayList fieldsInStage = (ArrayList) fieldsInStageList.clone();

	    // UAT and Release also own entries in the attachment_fields array, which the template's
	    // stage list does not name, so that key is added here for removal.
	    if(stageName.equals("UAT") || stageName.equals("Release")){
			fieldsInStage.add("attachment_fields");
		}
	              
	    Iterator fieldsItr = fieldsInStage.iterator();
	    while(fieldsItr.hasNext()) {
	                
	    	String field = (String)fieldsItr.next();
	    	
	    	// A mandatory field is kept even when it belongs to this stage; scopeListData passes
	    	// null, so there nothing is exempt.
	    	if (mandatoryFields != null && mandatoryFields.contains(field)) {
	    		continue;
	    	}
	    	
	    	// Custom fields live inside the nested udf_fields object, not at the top level of obj.
	    	if(field.startsWith("udf")) {
	                    
	    		JSONObject udf_fields = obj.optJSONObject("udf_fields");
	            if(udf_fields !=null){
	            	udf_fields.remove(field);
	            	obj.put("udf_fields",udf_fields);
	            }  
	                 
	    	} else if(field.equals("descriptive_fields") || field.equals("attachment_fields")){
	    		
	    		JSONArray plans = obj.optJSONArray(field);

	    		if (plans != null) {
					for (int index = plans.length() - 1 ; index >= 0; index--) {
						JSONObject plan = plans.getJSONObject(index);
						Long stageId = plan.getJSONObject("stage").getLong("id");
						if (stageId.equals(stageJSON.getLong("id"))) {
							plans.remove(index);
						}
					}	
				}
	    	} else if(field.equals("downtimes")){
	    		
	            JSONArray downtimes = obj.optJSONArray("downtimes");
	            
	            if(downtimes !=null && downtimes.length() > 0){

	            	for(int index = downtimes.length() - 1; index >= 0; index--) {
		                JSONObject downtime = downtimes.getJSONObject(index);
		                removeDowntimeFields(downtime, stageJSON);
		            }
	            }	            
	         }
	    	else {
	    		obj.remove(field);
	    	} 
	    }
	}
	
    /**
     * Planning owns the scheduled times and Release owns the actual times of a downtime; any other
     * stage name leaves the entry as it is.
     */
    private void removeDowntimeFields(JSONObject downtime, JSONObject stageJSON){
		String stageName = stageJSON.getString("internal_name");
		if(stageName.equals("Planning")) {
			downtime.remove("scheduled_start_time");
			downtime.remove("scheduled_end_time");
		} else if(stageName.equals("Release")) {
			downtime.remove("actual_start_time");
			downtime.remove("actual_end_time");
		}
	}

	/**
	 * Resolves the group against the site through QueueUtil and requires the resolved id to equal
	 * the id in groupJSON, otherwise SITE_GROUP_MISMATCH is thrown. optLong yields 0 when
	 * groupJSON has no id, and that 0 is what gets compared. A null groupJSON means no group was
	 * given and passes.
	 */
	public void 	validateSG(Long siteID, JSONObject groupJSON) throws Exception {
		if (groupJSON == null) {
			return;
		}
		Long modGroupID = QueueUtil.getInstance().validateAndGetGroupIdForWorkOrderAPI(groupJSON, siteID, null);
		Long groupID = groupJSON.optLong("id");
		if (!Objects.equals(modGroupID, groupID)) {
			throw new SDPAPIException(APICodes.CodeEnum.SITE_GROUP_MISMATCH.getCode());
		}
	}
	
	/**
	 * Built once, in insertion order. Approval has no handler of its own and shares the common
	 * handler instance; the validator and listener maps below have no Approval key, so a lookup by
	 * that key there returns null.
	 */
	public HashMap<String, CMBaseHandler> getStageHandlers () throws Exception {
		if (handlerInstances == null) {
			handlerInstances = new LinkedHashMap<>();
			handlerInstances.put("Submission" , CMSubmissionHandler.getInstance());
			handlerInstances.put("common" , CMCommonHandler.getInstance());
			handlerInstances.put("Planning" , CMPlanningHandler.getInstance());
			handlerInstances.put("Approval" , CMCommonHandler.getInstance());
			handlerInstances.put("Implementation" , CMImplementationHandler.getInstance());
			handlerInstances.put("Review" , CMReviewHandler.getInstance());
			handlerInstances.put("Close" , CMCloseHandler.getInstance());
			handlerInstances.put("UAT" , CMUatHandler.getInstance());
			handlerInstances.put("Release" , CMReleaseHandler.getInstance()); 			
		}
		return handlerInstances;
	}
	
	/**
	 * Holds the same stage keys as the handler map except Approval, each bound to its stage
	 * validator.
	 */
	public HashMap<String, CMBaseValidator> getStageValidators () throws Exception {
		if (validatorInstances == null) {
			validatorInstances = new LinkedHashMap<>();
			validatorInstances.put("Submission" , CMSubmissionValidator.getInstance());
			validatorInstances.put("common" , CMCommonValidator.getInstance());
			validatorInstances.put("Planning" , CMPlanningValidator.getInstance());
			validatorInstances.put("Review" , CMReviewValidator.getInstance());
			validatorInstances.put("Close" , CMCloseValidator.getInstance());
			validatorInstances.put("Implementation" , CMImplementationValidator.getInstance());
			validatorInstances.put("UAT" , CMUatValidator.getInstance());
			validatorInstances.put("Release" , CMReleaseValidator.getInstance());
		}
		return validatorInstances;
	}
	
	/**
	 * Holds the same keys as the validator map, each bound to its stage listener instance.
	 */
	public HashMap<String, CMBaseListener> getStageListeners () throws Exception {
		if (listenerInstances == null) {
			listenerInstances = new LinkedHashMap<>();
			listenerInstances.put("Submission" , CMSubmissionListener.getInstance());
			listenerInstances.put("common" , CMCommonListener.getInstance());
			listenerInstances.put("Planning" , CMPlanningListener.getInstance());
			listenerInstances.put("Review" , CMReviewListener.getInstance());
			listenerInstances.put("Close" , CMCloseListener.getInstance());
			listenerInstances.put("Implementation" , CMImplementationListener.getInstance());
			listenerInstances.put("UAT" , CMUatListener.getInstance());
			listenerInstances.put("Release" , CMReleaseListener.getInstance());
		}
		return listenerInstances;
	}
	/**
	 * Maps API field names to upper-case keys, and several differ from the API name: change_owner
	 * maps to TECHNICIAN, change_requester to INITIATOR, assets to ASSET and retrospective to
	 * ISRETROSPECTIVE.
	 */
	public HashMap<String, String> getFafrKeys() {
		if (fafrKeysMap == null) {
			fafrKeysMap = new HashMap<>();
			fafrKeysMap.put("stage", "STAGE");
			fafrKeysMap.put("workflow", "WORKFLOW");
			fafrKeysMap.put("template", "TEMPLATE");
			fafrKeysMap.put("urgency", "URGENCY");
			fafrKeysMap.put("impact", "IMPACT");
			fafrKeysMap.put("priority", "PRIORITY");
			fafrKeysMap.put("risk", "RISK");
			fafrKeysMap.put("change_type", "CHANGETYPE");
			fafrKeysMap.put("subcategory", "SUBCATEGORY");
			fafrKeysMap.put("category", "CATEGORY");
			fafrKeysMap.put("title", "TITLE");
			fafrKeysMap.put("group", "GROUP");
			fafrKeysMap.put("assets", "ASSET");
			fafrKeysMap.put("change_manager", "CHANGEMANAGER");
			fafrKeysMap.put("change_owner", "TECHNICIAN");
			fafrKeysMap.put("change_requester", "INITIATOR");
			fafrKeysMap.put("completed_time", "COMPLETEDTIME");
			fafrKeysMap.put("created_time", "CREATEDTIME");
			fafrKeysMap.put("item", "ITEM");
			fafrKeysMap.put("reason_for_change", "REASONFORCHANGE");
			fafrKeysMap.put("scheduled_end_time", "SCHEDULEDENDTIME");
			fafrKeysMap.put("scheduled_start_time", "SCHEDULEDSTARTTIME");
			fafrKeysMap.put("services", "SERVICE");
			fafrKeysMap.put("status", "STATUS");
			fafrKeysMap.put("site", "SITE");
			fafrKeysMap.put("retrospective", "ISRETROSPECTIVE");
		}
		return fafrKeysMap;
	}
    
    /**
     * Maps history entry names to the column of the related record; Close Comments points to
     * CLOSEDESC, the same column name getDescColumnNameForHistory uses for close_details.
     */
    public HashMap<String, String> getHistoryNameToColumnNameMap () {
		if (historyNameToColumnMap == null) {
			historyNameToColumnMap = new HashMap<>();
			historyNameToColumnMap.put("Note", "NOTESID");
			historyNameToColumnMap.put("Close Comments", "CLOSEDESC");
			historyNameToColumnMap.put("ATT_Change_Details", "ATTACHMENTID");
			historyNameToColumnMap.put("PROJECTID", "ASSOCIATIONID");
			historyNameToColumnMap.put("Problem", "PROBLEMID");
		}
    	return historyNameToColumnMap;
    }
    
	/**
	 * Runs a v3 GET for the change, skipping authorization when skipAuth is set. Internal fields
	 * are stripped from the result before it becomes JSON. optJSONObject returns null when the
	 * result has no change object.
	 */
	public JSONObject getChange(Long changeId, boolean skipAuth, boolean removeInternalFields) throws Exception {
		APIRequest apiRequest = SDPAPIUtil.invokeAPICall("change", changeId, EntityOperation.GET, null, null, skipAuth, null);
		if(removeInternalFields) {
			apiRequest.result.removeInternalFields(apiRequest.entity);
		}
		return apiRequest.result.getResultJSON(EntityOperation.GET).optJSONObject("change");
	}
	
	/**
	 * Searches the normal change list first and, when that finds nothing, searches again with the
	 * trashed_changes filter, so a change in trash is still returned. The result is null only when
	 * neither list holds the id.
	 */
	public JSONObject getFilteredChange(Long changeId, boolean skipAuth, List<String> requiredFields) throws Exception {
		JSONObject toReturn = getFilteredChange(changeId, skipAuth, requiredFields, false, null);
		if (toReturn == null) {
			toReturn = getFilteredChange(changeId, skipAuth, requiredFields, true, null);
		}
		return toReturn;
	}

	/**
	 * Runs a list call with a search on the id instead of a GET, so only requiredFields are
	 * loaded, and the skipUDF transient value keeps custom fields out. The first match is returned
	 * as a partial bean. Roles are fetched separately when asked for but missing.
	 */
	public JSONObject getFilteredChange(Long changeId, boolean skipAuth, List<String> requiredFields, boolean isTrashed, Long userId) throws Exception{
		String url = "/changes/";
		URIParseResult uriContext = EntityLocator.getURIParseResult(url);
        NavigationInfo navInfo = uriContext.navigationInfo;
        String firstTokenInPath = uriContext.firstTokenInPath;
        
        JSONObject listinfo = new JSONObject();
        listinfo.put("fields_required", requiredFields);
        JSONObject searchRule = RuleParser.getCriteriaObject("id", changeId, 0);
        listinfo.put("search_criteria", searchRule);
        if(isTrashed){
            listinfo.put("filter_by", new JSONObject().put("name", "trashed_changes"));
        }
        HashMap transientValue = new HashMap<>();
        transientValue.put("skipUDF", true);

		APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("change", new JSONObject().put("list_info", listinfo), navInfo, url, firstTokenInPath, userId, skipAuth, false, null, null, transientValue, true );
        Object resp = apiRequest.er.getData();

        // No change in this list matched the id, for example a trashed change looked up without
        // the trash filter; the four-argument overload then retries with that filter.
        if (resp == null || ((JSONArray)resp).length() == 0) {
        	return null;
        }
		EntityBeanObject changeBeanWithReqFields = (EntityBeanObject) ((JSONArray)resp).get(0);
		// Marked partial because only requiredFields were loaded; getParentChangeJSON does not
		// cache a passed-in bean that is partial.
		changeBeanWithReqFields.setPartialObject(true);
		// The list response can lack roles even when they are requested, so they are filled in by
		// the paged getRolesOfAChange call.
		if(requiredFields.contains("roles") && !changeBeanWithReqFields.has("roles")) {
			JSONArray configuredRolesArray = getRolesOfAChange(changeId);
			changeBeanWithReqFields.put("roles", configuredRolesArray);
		}
		return changeBeanWithReqFields;
	}

	/**
	 * Only change_to_change_role gets an answer, the single common stage; every other entity name
	 * returns null, which callers must handle.
	 */
	public String[] getStagesToCheckForSubentity(String entityName) {
		String[] stagesToCheck = null;
		if (entityName.equals("change_to_change_role")) {
			// for submission stage the object is created along with the change record only
			stagesToCheck = new String[] { "common" };
		}
		return stagesToCheck;
	}

	/**
	 * Writes the referenced record's partial data under key in diffJSON. A null value, the text
	 * "null" or an empty string writes an empty string instead. A non-numeric value throws from
	 * Long.valueOf before the try. If the lookup throws, the finally still runs, and because value
	 * was never reassigned the raw id is written: value "42" with a failing lookup leaves key
	 * mapped to "42".
	 */
	public void setReferEntityForHistoryDiff (JSONObject diffJSON, String key, Object value, Entity referEntity) {
		if (value==null || value.equals("null") || value.equals("")) {
			diffJSON.put(key, "");
			return;
		}
		Long id = Long.valueOf(value.toString());
		try {
			value = APIFrameworkUtil.getRefEntityPartialData(referEntity, id);
		} catch (Exception e) {
			return;
		} finally {
			diffJSON.put(key, value);
		}
	}
	
	/**
	 * Builds, without saving, a DataObject with one ChangeHistory row stamped with the current
	 * time; DESCRIPTION is set only when desc is non-null. addHistoryDiffRow reads this row's
	 * HISTORYID, so this must run before any diff rows are added, and the caller saves the whole
	 * object afterwards.
	 */
	public DataObject initializeHistoryDO(Long changeId, Long userId, String operation, String desc) throws Exception {
		DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
		Row historyRow = new Row("ChangeHistory");
		historyRow.set("CHANGEID", changeId);
		historyRow.set("OPERATIONOWNERID", userId);
		historyRow.set("OPERATION", operation);
		historyRow.set("OPERATIONTIME", System.currentTimeMillis());
		if(desc != null) {
			historyRow.set("DESCRIPTION", desc);
		}
		historyDO.addRow(historyRow);
		return historyDO;
	}
	
	/**
	 * Sub-requests carry no value of their own, so the recursion climbs parent requests to a plain
	 * request and reads COPY_CHANGE there; the result is null when it was never set.
	 */
	public Long getCopyChangeID(APIRequest apiRequest) {
    	if(apiRequest instanceof APIRequest.SubApiRequest) {
    		return getCopyChangeID(((APIRequest.SubApiRequest) apiRequest).getParentRequest());
    	}
		return (Long)apiRequest.getTransientValue("COPY_CHANGE");
	}
	
    /**
     * Lists the mandatory closure rules with their column, display name and stage. A non-null
     * stageIDs adds an AND child criterion on stage.id, while null lists the mandatory rules of
     * all stages. Only one call is made, with row_count 50, so at most 50 rules come back.
     */
    private JSONArray getClosureRuleForstages(JSONArray stageIDs) throws Exception
    {    	
    	JSONObject list_info = new JSONObject();
    	list_info.put("fields_required", new JSONArray().put("column_name").put("display_name").put("stage"));
    	
    	JSONObject searchCri = new JSONObject().put("field", "mandatory").put("condition",
    			"is").put("values", "true");
    	
    	if(stageIDs != null) {
    		JSONArray childCriteria = new JSONArray();
    		childCriteria.put(new JSONObject().put("field", "stage.id").put("condition",
                    "is").put("values", stageIDs).put("logical_operator", "AND"));
    		searchCri.put("children", childCriteria);
    	}
    	
    	list_info.put("row_count", 50);
    	list_info.put("search_criteria", searchCri);
    	
    	APIRequest status = SDPAPIUtil.invokeListAPICall("change_closure_rule", list_info, null, null, true, false);
    	JSONObject statusIDS = status.result.getResultJSON(EntityOperation.GET);
    	return statusIDS.optJSONArray("change_closure_rules");
    }
    
    /**
     * Throws SDPAPIException naming every mandatory closure-rule field that has no value. It
     * checks the current stage's rules, or those of every closure-relevant stage when the change
     * is in, or moving to, Close/Completed. Each rule column is resolved in its own way. Any
     * non-null value counts as satisfied, including the empty JSONObject several branches use as a
     * "present" marker.
     */
    public void checkForClosureMandatoryRules(EntityBeanObject changeBean, Long statusOfNextStage, boolean setFieldsInThreadLocal) throws Exception {

		APIRequest apiRequest = APIContext.getAPIRequest();
		Long templateID = changeBean.getJSONObject("template").getLong("id");
		Set<String> activeTpltFields = null;
		// With no API request bound to the thread, active fields are read directly from the
		// template; otherwise they come from the FIELDS entry of getTemplateProperties.
		if(apiRequest == null) {
			activeTpltFields = ChangeTemplateODAPIUtil.getInstance().getChangeTemplateActiveFields(templateID); 
		}
		else {
			HashMap<String,Set> template_properties = ChangeTemplateODAPIUtil.getInstance().getTemplateProperties(templateID);	
			activeTpltFields = template_properties.get("FIELDS");
		}
		ArrayList<String> ErrorFields = new ArrayList<>();
		ArrayList mandateFieldsDisplayNames = new ArrayList<>();

		Long changeId = changeBean.getId();
		JSONObject stageJson = changeBean.getJSONObject("stage");
		JSONObject statusJson = changeBean.getJSONObject("status");
		String currStatusName = statusJson.getString("internal_name");
		String currStageName = stageJson.getString("internal_name");
		Long currStageId = stageJson.getLong("id");
		
		JSONArray stageIDs = null;
		String nextStageName = null;
		String nextStatusName = null;
		
		// statusOfNextStage is the id of the status being moved to; its stage and status names
		// decide below whether the closure checks cover all stages.
		if(statusOfNextStage != null) {
			JSONObject statusOfNextStageJSON = ChangeAdminODAPIUtil.getInstance().getChangeStatus(statusOfNextStage);
			nextStageName = statusOfNextStageJSON.getJSONObject("stage").getString("internal_name");
			nextStatusName = statusOfNextStageJSON.getString("internal_name");
		}
		
		// When closing, or already closed as Completed, the rules of every stage from
		// getCloseMandStages apply, so a skipped stage that was never visited is left out. Any
		// other move checks only the current stage; for example, leaving Planning checks only the
		// Planning rules.
		if(("Close".equals(currStageName) && "Completed".equals(currStatusName)) || ("Close".equals(nextStageName) && "Completed".equals(nextStatusName))) {
			stageIDs = getCloseMandStages (changeId,changeBean);
		} else {
			stageIDs = new JSONArray();
			stageIDs.put(currStageId);
		}
		
		JSONArray rules = getClosureRuleForstages(stageIDs);

		// Plan fields are objects on the change bean with a description and attachments. The two
		// descriptive names are stored as separate descriptive_fields records and are fetched
		// through the API below.
		ArrayList<String> planNames =  new ArrayList(Arrays.asList("roll_out_plan","back_out_plan","impact_details","checklist","review_details","close_details"));
		ArrayList<String> descNames =  new ArrayList(Arrays.asList("uat_description","release_description")); 
		
		for(int l=0;l< rules.length();l++){
			JSONObject prop = rules.getJSONObject(l);
			String columnName =  prop.getString("column_name");
			Object fieldValue = null;

			// A rule is checked when its column is an active template field or one of the special
			// columns that are not template fields. These are approvals, tasks, the two
			// descriptions, attachments, and the release and project completion checks.
			if(activeTpltFields.contains(columnName) || columnName.contains("_APPROVALS") || columnName.contains("tasks") || descNames.contains(columnName) || columnName.contains("attachments") || columnName.contains("release_completed") || columnName.contains("projects_completed")) {

				// When changeId is null, as for a change not yet saved, columns that need a saved
				// change are skipped rather than reported missing: tasks, approvals, and project
				// and release completion.
				if (changeId != null || !(columnName.contains("tasks") || columnName.contains("_APPROVALS") || columnName.contains("projects_completed") || columnName.contains("release_completed"))) {

					if(columnName.startsWith("udf")){
						// Custom field values sit under udf_fields; a missing udf_fields object
						// counts as no value.
						fieldValue = (changeBean.optJSONObject("udf_fields")!=null)?changeBean.optJSONObject("udf_fields").opt(columnName):null;
					} else if (planNames.contains(columnName) && changeBean.has(columnName) && !changeBean.isNull(columnName)) {
						JSONObject changePlanObj = changeBean.getJSONObject(columnName);
						fieldValue = changePlanObj.opt("description");
					} else if (columnName.contains("attachments")) {
						String planName = columnName.replace(".attachments", "");
						if (planNames.contains(planName) && changeBean.has(planName)) {
							JSONObject changePlanObj = changeBean.getJSONObject(planName);
							fieldValue = changePlanObj.opt("attachments");
						}
					} else if ("uat_description".equals(columnName) || "release_description".equals(columnName)) {
						String path = "/changes/" + changeId + "/" + "descriptive_fields";
						JSONObject searchRule = new JSONObject().put("field", "name").put("condition", "=").put("value", columnName);
						JSONObject list_info = new JSONObject();
						list_info.put("search_criteria", searchRule);
						APIRequest descRequest = SDPAPIUtil.invokeListAPICall("change_descriptive_field", list_info, path, null, true, false);
						JSONObject result = descRequest.result.getResultJSON(EntityOperation.GET);
						result = result.getJSONArray("descriptive_fields").getJSONObject(0);
						fieldValue = result.optString("description");
						fieldValue = "null".equals(fieldValue) || "".equals(fieldValue)? null:fieldValue;
					} else if ("uat_testplan".equals(columnName) || "uat_issues".equals(columnName) || "release_issues".equals(columnName)){
						String path = "/changes/" + changeId + "/" + "attachment_fields";
						JSONArray fieldsReq = new JSONArray().put("name").put("id");
						JSONObject searchRule = new JSONObject().put("field", "internal_name").put("condition", "is").put("value", columnName);
						JSONObject list_info = new JSONObject();
						list_info.put("search_criteria", searchRule);
						list_info.put("fields_required", fieldsReq);
						APIRequest docRequest = SDPAPIUtil.invokeListAPICall("change_attachment_field", list_info, path, null, true, false);
						JSONObject result = docRequest.result.getResultJSON(EntityOperation.GET);
						Long uat_testplan_id = result.getJSONArray("attachment_fields").getJSONObject(0).getLong("id");
						path = path + "/" + uat_testplan_id;
						docRequest = SDPAPIUtil.invokeGetAPI("change_attachment_field", uat_testplan_id, path, null, true, true, false, null);
						result = docRequest.result.getResultJSON(EntityOperation.GET);
						int att_size = result.getJSONObject("attachment_field").getJSONArray("attachments").length();
						if (att_size > 0) {
							fieldValue = new JSONObject();
						}
					} else if(columnName.contains("tasks")){
						Long oldStageId = prop.getJSONObject("stage").getLong("id");
						JSONObject crit = RuleParser.getCriteriaObject("status.in_progress", true, 0);
						String path = "/changes/" + changeId+ "/" + "tasks";
						crit = RuleParser.combine(crit, RuleParser.getCriteriaObject("stage.id", oldStageId, 0), " AND ".trim());
						JSONObject listInfo   = new JSONObject().put("search_criteria", crit).put("row_count", 1L);
						APIRequest taskApiRequest = SDPAPIUtil.invokeListAPICall("change_task", listInfo, path, null, true, false);
						JSONObject result = taskApiRequest.er.getResultJSON(EntityOperation.GET);
						Long openTasks = result.getJSONObject("list_info").getLong("row_count");
						if (openTasks == 0L) {
							fieldValue = new JSONObject();
						}
					} else if ("worklogs".equals(columnName) && changeId != null) {
						boolean isWorkLogAdded = true;
						JSONObject crit = RuleParser.getCriteriaObject("task", null, 0);
						String path = "/changes/" + changeId + "/" + "worklogs";
						JSONObject listInfo = new JSONObject().put("search_criteria", crit).put("row_count", 1L);
						APIRequest worklogApiResult = SDPAPIUtil.invokeListAPICall("change_worklog", listInfo, path, null, true, false);
						JSONObject result = worklogApiResult.er.getResultJSON(EntityOperation.GET);
						isWorkLogAdded = isWorkLogAdded && result.getJSONObject("list_info").getLong("row_count") > 0L;
						if (isWorkLogAdded) {
							fieldValue= new JSONObject();
						}
					} 
					
					else if(columnName.contains("_APPROVALS")) {
						Long stageId = prop.getJSONObject("stage").getLong("id");
						boolean isChangePreApproved = !changeBean.isNull("change_type")? isChangePreApproved(changeBean.getJSONObject("change_type").getLong("id")) : false;
						if(ChangeOldUIUtil.getInstance().approvalClosureRule(changeId,stageId)){
							fieldValue = isChangePreApproved && columnName.equals("CAB_APPROVALS")?new JSONObject():null;
						} else {
							fieldValue= new JSONObject();
						}
					} else if (columnName.equals("release_completed")){
						
						JSONArray releases =  ChangeAssociationUtil.getInstance().getAssociatedRelease(changeId,true);
						if(!releases.isEmpty()){
							Boolean hasIncompleteRelease =  false;
							for(Object release : releases){
								JSONObject associatedRelease = ((JSONObject)release).getJSONObject("release");
								EntityBeanObject releaseBean = (EntityBeanObject) associatedRelease;
								if(!ReleaseUtil.getInstance().isClosed_Completed(releaseBean)){
									hasIncompleteRelease = true;
									break;
								}
							}
							if(!hasIncompleteRelease){
								fieldValue = new JSONObject();
							}
						} else {
							fieldValue = new JSONObject();
						}
					} else if (columnName.equals("projects_completed")){	
						JSONObject projects = ChangeAssociationUtil.getInstance().getInCompleteProjectsInitiatedbyChange(changeId);					
						boolean hasIncompleteProject = false;
						
						JSONArray inCompleteProjects = projects.getJSONArray("projects");
						
						for(Object obj : inCompleteProjects){
							JSONObject jobj = ((JSONObject)obj).getJSONObject("project");
							if (!ProjectUtil.getInstance().isCompletedStatus(jobj.getJSONObject("status").getLong("id"))) {
								hasIncompleteProject = true;
							}
						}
						if(!hasIncompleteProject){
							fieldValue = new JSONObject();
						}
					} else {
						fieldValue = changeBean.opt(columnName);
					}

					// An empty JSONArray, such as an attachments list with no entries, counts as
					// no value.
					fieldValue = (fieldValue instanceof JSONArray)? ((JSONArray) fieldValue).length() ==0?null:fieldValue:fieldValue;

					// JSONObject.NULL covers a field present with an explicit JSON null. Display
					// names of built-in rules are i18n keys and are translated; custom field
					// display names are used as stored.
					if(fieldValue == null || fieldValue == JSONObject.NULL){
						if(!columnName.startsWith("udf")){
							ErrorFields.add(SDPAPIUtil.getI18NString(prop.getString("display_name")));
							mandateFieldsDisplayNames.add(SDPAPIUtil.getI18NString(prop.getString("display_name")));
						} else {
							ErrorFields.add(prop.getString("display_name"));
							mandateFieldsDisplayNames.add(prop.getString("display_name"));
						}
					}
				}
			}
		}
		// All missing fields are reported together in one exception rather than one at a time.
		// When requested, their display names are also put in thread-local storage through
		// ChangeManagementUtil before the throw.
		if(ErrorFields.size()>0){
			if(setFieldsInThreadLocal) {
				ChangeManagementUtil.getInstance().setCloseMandFieldsInThreadLocal(new JSONObject().put("mandateFieldsDisplayNames",mandateFieldsDisplayNames));
			}
			throw new SDPAPIException(4003,"Following fields are mandatory : "+ErrorFields);
		}
	}

	public int getMaxCIforChange() {
		return accTheChg.getMaxCIforChange();
	}

	/**
	 * Sets field.display_name from the i18n key for the field name and returns the same object,
	 * changed in place. Only UAT_DESC and RELEASE_DESC have keys; for any other name the map
	 * lookup yields null, and that null is what is passed to getI18NString.
	 */
	public JSONObject convertHistoryDiffFieldNames (JSONObject histDiff) {
		JSONObject fieldObj = histDiff.getJSONObject("field");
		String fieldName = fieldObj.getString("name");
		fieldObj.put("display_name", SDPAPIUtil.getI18NString(getHistoryi18NFields().get(fieldName)));
		return histDiff;
	}

	/**
	 * Compares stage order numbers from AccessTheChange: true when the change's current stage
	 * comes after stageName. A change at order 1 is never past a stage whose order is 1 or lower;
	 * without that check, current order 1 against a stage order of 0 would give true.
	 */
	public boolean isStageCrossed(EntityBeanObject change, String stageName) throws Exception {
		Long stageIndexId = accTheChg.getStageOrderFromInternalName(stageName);
		Long curStgIndexId = accTheChg.getStageOrderFromInternalName(change.getJSONObject("stage").getString("internal_name"));
		if( curStgIndexId == 1 && stageIndexId <= 1){
			return Boolean.FALSE;
		}
		return curStgIndexId > stageIndexId;
	}
				
	/**
	 * The answer is whether the parent change cached on the current request has a non-null
	 * workflow.
	 */
	public boolean hasWorkFlowConfigured (APIRequest apiRequest) throws Exception {
		Long changeId = (Long)apiRequest.getTransientValue("approval_module_id");

		boolean skipAuth = true;
		JSONArray fieldsArray = new JSONArray();
		fieldsArray.put("id").put("workflow");
		JSONObject changeBean = getParentChangeJSON(apiRequest, null, Boolean.TRUE);
		return changeBean.isNull("workflow") ? false : true;
	}
		
	/**
	 * Compares the stage_index of the parent change on the current API request with that of the
	 * named stage from the full stage list. If no stage has that internal name, stage_index stays
	 * 0, so any change with a positive index counts as past it.
	 */
	public boolean hasStageCrossed (Long changeId, String stageName) throws Exception {
		JSONArray fieldsArray = new JSONArray();
		fieldsArray.put("id").put("stage");
		boolean skipAuth =true;
		JSONObject changeBean = getParentChangeJSON(APIContext.getAPIRequest(), null, Boolean.TRUE);
		
		int chg_stage_index = changeBean.getJSONObject("stage").getInt("stage_index");
		int stage_index = 0;
		
		JSONArray stages = chgAdminOD.getAllStages();
		for (int i=0; i<stages.length(); i++) {
			 String stgName = stages.getJSONObject(i).getString("internal_name");
			 if (stgName.equals(stageName)) {
				 stage_index = stages.getJSONObject(i).getInt("stage_index");
				 break;
			 }
		}
		
		return chg_stage_index > stage_index;
	}
	
	/**
	 * Cached per change id on the request, so repeated checks within one request make only one
	 * list call. Only one page of up to 10 associations is read, which is enough to tell whether
	 * at least one exists.
	 */
	public boolean isChangeAssociatedWithRelease(EntityBeanObject change) throws Exception{
		APIRequest apiRequest = APIContext.getAPIRequest();
		if(apiRequest.getTransientValue("IsChangeAssociatedWithRelease_"+change.getId()) != null){
			return (boolean)apiRequest.getTransientValue("IsChangeAssociatedWithRelease_"+change.getId());
		}
		Long  changeID = change.optLong("id");
		JSONObject list_info = new JSONObject();
		list_info.put("start_index",1);
		list_info.put("row_count",10);
		String reqPath = "changes/"+changeID+"/releases";
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		JSONObject result = SDPAPIUtil.invokeListAPICall("release_change_association", list_info, reqPath, userId, true, false).result.getResultJSON(EntityOperation.GET);
		boolean toReturn =  (result.getJSONArray("releases").length() > 0) ? Boolean.TRUE : Boolean.FALSE;
		apiRequest.setTransientValue("IsChangeAssociatedWithRelease_"+change.getId(), toReturn);
		return toReturn;
	}

	public JSONObject getStageDetails (Long stageId) throws Exception {
		APIRequest stageRequest = SDPAPIUtil.invokeAPICall("change_stage", stageId, EntityOperation.GET, null, null, true, null);
		JSONObject stageJSON = stageRequest.result.getResultJSON(EntityOperation.GET);
		return stageJSON.optJSONObject("change_stage");
	}

	/**
	 * Returns quietly when the template is disabled or outgoing mail is not configured; checking
	 * here keeps this path silent, since notify throws in the second case. Change variables are
	 * filled first, then the entity placeholders, and the message is queued when the job scheduler
	 * runs.
	 */
	public void getContentAndNotify(String notificationTemplate, EntityBeanObject eob, Long entityId, String entity, String toAddress, String ccAddress, Long senderId, String mode) throws Exception {
		
		if(!NotificationUtil.getInstance().isNotificationEnabled(notificationTemplate)) {
			return;
		}
		if(!ServiceDeskUtil.getInstance().isOutgoingMailConfigured()) {
			LOGGER.log(Level.WARNING, "Oops!!! Outgoing mail server is not configured. Not sending mail.");
			return ;
		}
		
	    String subject =  NotificationStringParser.getInstance().getSubjectConfiguration(notificationTemplate);
	    String content = NotificationStringParser.getInstance().getContentConfiguration(notificationTemplate);
	    String contentType = HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification() ? "text/html" : "text/plain";

		// The change DataObject supplies the values for change variables in both subject and
		// content; only the last flag differs between the two calls.
		DataObject changeDO = ChangeApprovalListener.getInstance().getChangeDOWithSiteRule(entityId.toString());
	    subject = ChangeManagementUtil.getInstance().getReplacedString(subject, changeDO,NotificationUtil.getInstance().getReplaceListForChange(), null, null, false);
		content = ChangeManagementUtil.getInstance().getReplacedString(content, changeDO,NotificationUtil.getInstance().getReplaceListForChange(), null, null, true);
		subject = replaceEntityContent(subject,eob,entity);
		content = replaceEntityContent(content,eob,entity);
		notify(entityId,toAddress,ccAddress,subject,content,senderId,notificationTemplate,"CHANGE",mode,contentType,Boolean.FALSE,Boolean.TRUE);
		return;
	}

	/**
	 * Fills the placeholders for the single associated problem, project or request, with counts
	 * fixed at 1. Each count placeholder is replaced first because $Problems and $Incidents are
	 * prefixes of them. Replacing $Problems first would turn $ProblemsCount into the id followed
	 * by Count, for example 42Count.
	 */
	private String replaceEntityContent(String subject, EntityBeanObject eob, String entity) throws Exception {

			if(entity.equals("problem")){
				subject = StringUtils.replace(subject,"$ProblemsCount", String.valueOf(1));
				subject = StringUtils.replace(subject,"$Problems",String.valueOf(eob.getJSONObject(entity).get("id")));
			} else if(entity.equals("project")){
				subject = StringUtils.replace(subject,"$AssocProjectID",String.valueOf(eob.getJSONObject(entity).get("id")));
				subject = StringUtils.replace(subject,"$AssocProjectTitle",String.valueOf(eob.getJSONObject(entity).get("title")));
			} else if(entity.equals("request")){
				subject = StringUtils.replace(subject,"$IncidentsCount", String.valueOf(1));
				subject = StringUtils.replace(subject,"$Incidents",String.valueOf(eob.getJSONObject(entity).get("id")));
			}

		// For project-association beans, the change link is filled using the id of the bean's
		// change object.
		if(eob.getEntityOrRelationName().equals("change_project_association")){
			subject = NotificationUtil.getInstance().replaceLink(subject,eob.getJSONObject("change").getLong("id"),"Change");
		}
			return subject;
	}

	/**
	 * Adds the email_id of the user object stored under the key technician to userSet. In
	 * org.json, JSONObject.NULL.equals(null) is true, so an explicit JSON null counts as no user.
	 * Otherwise the bean is marked partial and the key is read again.
	 */
	public void getUserMail(EntityBeanObject eob, String technician, Set<String> userSet){
			if(eob !=null && eob.has(technician) && !eob.get(technician).equals(null)) {
				userSet.add(eob.getJSONObject(technician).optString("email_id"));
				return;
			} 
			eob.setPartialObject(true);
			if(eob !=null && !eob.get(technician).equals(null)){
				userSet.add(eob.getJSONObject(technician).optString("email_id"));
			}
	}
	/**
	 * Unlike getContentAndNotify, this throws when outgoing mail is not configured. Recipients are
	 * filtered by checkForIntelligentNotification and deduplicated, and nothing is sent with
	 * neither to nor cc. Asynchronous sends become a one-time CHANGE_NOTIFICATION_JOB carrying the
	 * message in a data map. Sync requests, or a stopped scheduler, send at once through
	 * notifyViaApi.
	 */
	public void notify(Long entityID, String toAddress, String ccAddress, String subject, String content, Long senderID,  String notifyTemplate, String module, String mode, String contentType, Boolean sync, Boolean sendPartial) throws Exception
	{
		if(!ServiceDeskUtil.getInstance().isOutgoingMailConfigured())
		{
			LOGGER.log(Level.WARNING, "Oops!!! Outgoing mail server is not configured. Not sending mail.");
			throw new SDPAPIException("mail.warning", "",4001,new ArrayList());
		}
		toAddress = HdServiceDeskUtil.getInstance().checkForIntelligentNotification(toAddress, notifyTemplate, mode);
		toAddress = StringUtil.getInstance().removeDuplicateString(toAddress, ",");
		if(toAddress == null && ccAddress == null)
		{
			return;
		}
		// E-Mail jobs carry cc, content type and sendPartial. Any other mode, such as SMS, instead
		// carries the template name in the job input and the sender id as userid.
		if(!sync && JobScheduler.isJobSchedulerRunning()) {
				JSONObject jobInputJson = new JSONObject();
				jobInputJson.put("ENTITY_NAME", "Change");
				jobInputJson.put("NOTIFY_FROM", "Change");
				JobInputObjectStore jobInputObjectStore = new JobInputObjectStore();
				HashMap data = new HashMap<>();
				data.put("module", module);
				data.put("entityid", entityID);
				data.put("toaddress", toAddress);
				data.put("subject", subject);
				data.put("content", content);
				data.put("notifyTemplate", notifyTemplate);
				data.put("mode", mode);
				if("E-Mail".equals(mode)) {
					data.put("ccaddress", ccAddress);
					data.put("contenttype",contentType);
					data.put("sendpartial", sendPartial);
				} else {
					jobInputJson.put("notifyTemplate", notifyTemplate);
					data.put("userid", senderID);
				}

				JobInput jobInput = new JobInput(jobInputJson);
				jobInputObjectStore.addObject("Data", data);
				JobQueue.addOneTimeJobToQueue(jobInput, jobInputObjectStore, JobExecutorEnum.CHANGE_NOTIFICATION_JOB);
		} else {
			notifyViaApi(mode, module, entityID, toAddress, ccAddress, subject, content, senderID, contentType, notifyTemplate, sendPartial);
		}
	}

	/**
	 * Posts a notification through an internal v3 add call on the change's notifications path,
	 * splitting the comma-separated to and cc strings into arrays. A response whose
	 * response_status is failed becomes a plain Exception. toAddress must be non-null here, since
	 * it is split without a check.
	 */
	private void notifyViaApi(String mode,String module,Long entityID, String toAddress, String ccAddress, String subject, String content, Long senderID,
			String contentType, String notifyTemplate, Boolean sendPartial) throws Exception{
		LinkedList navInfo = new LinkedList<>();
		HashMap parent = new HashMap<>();
		parent.put("entity","CHANGE");
		parent.put("id", entityID);
		navInfo.add(parent);
		HashMap entityDetails = new HashMap<>();
		entityDetails.put("entity","notifications");
		navInfo.add(entityDetails);
		JSONObject input = new JSONObject();
		JSONObject notification = new JSONObject();
		notification.put("type", contentType);
		notification.put("attachments", new JSONArray());
		input.put("notification", notification);
		input.put("fromID",senderID);
		JSONObject conv = null; 
			JSONArray to = new JSONArray(toAddress.split(","));
			notification.put("to", to);
			if (ccAddress != null) {
				notification.put("cc", new JSONArray(ccAddress.split(",")));
			}
			notification.put("description", content);
			notification.put("title",subject);
			conv = SDPAPIV2Util.getInstance().makeInternalAPIV3Call("add", navInfo, input);

		if(conv!=null && conv.has("response_status") && conv.getJSONObject("response_status").getString("status").equals("failed")) {
			throw new Exception("Notification sending failed.");
		}
	}

	/**
	 * Adds, without saving, one diff row pointing at the ChangeHistory row already in historyDO,
	 * so historyDO has to come from initializeHistoryDO or otherwise hold that row.
	 */
	public void addHistoryDiffRow  (String columnName, Object prevValue, Object currentValue, DataObject historyDO) throws DataAccessException {
		Row historyDiff = new Row("ChangeHistoryDiff");
		historyDiff.set("COLUMNNAME", columnName);
		historyDiff.set("PREV_VALUE", prevValue);
		historyDiff.set("CURRENT_VALUE", currentValue);
		historyDiff.set("HISTORYID", historyDO.getRow("ChangeHistory").get("HISTORYID"));
		historyDO.addRow(historyDiff);
	}
	
	/**
	 * Reads one parameter from the cached configuration store by category and parameter. Any
	 * exception in the lookup is logged and null returned, so null means the value could not be
	 * read.
	 */
	public String getChangeConfigParamValue (String category, String parameter)
	{
		String result = null;
		try {
			RecordStore chgConfigRecordStore = getChangeConfigurationRecords();
			Filter filter = Filter.and(Filters.equal("CATEGORY", category), Filters.equal("PARAMETER", parameter));
			return chgConfigRecordStore.findFirst(filter).get().getObject("PARAMVALUE").toString();		
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Error while fetching changeConfigurations ",e);
		}
		return result;
	}

	/**
	 * Groups all configuration rows by category, then parameter, then value. optJSONObject with a
	 * default gives a new object for a category's first parameter and the existing object after
	 * that. So rows (A, x, 1) and (A, y, 2) yield {A: {x: 1, y: 2}}, and a repeated category and
	 * parameter keeps the last value read.
	 */
	public JSONObject getAllChangeConfigs() throws Exception {
		JSONObject result = new JSONObject();
		RecordStore changeConfigRecords = getChangeConfigurationRecords();
		Iterator changeConfigIter = changeConfigRecords.records().iterator();
		while (changeConfigIter.hasNext()) {
			Record changeConfig = (Record) changeConfigIter.next();
			String category = changeConfig.getString("CATEGORY");
			String parameter = changeConfig.getString("PARAMETER");
			String paramvalue = changeConfig.getString("PARAMVALUE");
			result.put(category, result.optJSONObject(category, new JSONObject()).put(parameter, paramvalue));
		}
		return result;
	}

	/**
	 * Cached under CHANGE_CONFIGURATIONS and tied to the ChangeConfigurations table. On a miss,
	 * the current helpdesk's rows are loaded into an in-memory store indexed on CATEGORY and
	 * PARAMETER, which getChangeConfigParamValue filters on. The store is then cached and read
	 * back, so the caller gets the cached object.
	 */
	public RecordStore getChangeConfigurationRecords() throws Exception {
		ArrayList tableNames = new ArrayList();
		tableNames.add("ChangeConfigurations");
		RecordStore chgConfigurations = (RecordStore)CacheUtil.getFromCache("CHANGE_CONFIGURATIONS",tableNames,true);
		if( chgConfigurations == null)
		{
			SelectQueryImpl configSql = new SelectQueryImpl(Table.getTable("ChangeConfigurations"));
			configSql.addSelectColumn(Column.getColumn("ChangeConfigurations", "CONFIG_ID"));
			configSql.addSelectColumn(Column.getColumn("ChangeConfigurations", "PARAMVALUE"));
			configSql.addSelectColumn(Column.getColumn("ChangeConfigurations", "CATEGORY"));
			configSql.addSelectColumn(Column.getColumn("ChangeConfigurations", "PARAMETER"));
			Criteria hdCrit = new Criteria(Column.getColumn("ChangeConfigurations", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 0);
			configSql.setCriteria(hdCrit);
			RecordStore recordStore = RecordStores.indexedStoreBuilder().addIndex(Indexes.createNonUniqueIndex("CATEGORY", "PARAMETER")).asIndexStore();
			recordStore.addAll(Records.query(configSql).type(Record.Type.IN_MEMORY)::stream);
			CacheUtil.addToCache("CHANGE_CONFIGURATIONS", recordStore, tableNames);
			chgConfigurations =  (RecordStore)CacheUtil.getFromCache("CHANGE_CONFIGURATIONS",tableNames,true);
		}
		LOGGER.log(Level.FINE, "Change configurations :: {0}", chgConfigurations);
		return chgConfigurations;
	}
	
	/**
	 * Reads SITEID straight from ChangeDetails for one change. Any exception is logged and null
	 * returned, so callers cannot tell a failure apart from a change with no site.
	 */
	public Long getSIteIdForChange(Long changeid)
	{
		Long siteId = null;
		try {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
			sql.addSelectColumn(Column.getColumn("ChangeDetails", "SITEID"));
			sql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
			Criteria c = new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeid, 0);
			sql.setCriteria(c);
			DataObject dob = DataAccessUtil.getInstance().get(sql);
			siteId = (Long)dob.getRow("ChangeDetails").get("SITEID");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "ChangeManagementUtil.getSiteIdForchange() : Exception while getting sitedid for change {0}", new Object[]{changeid});
			LOGGER.log(Level.SEVERE, "Exception:: ", e);
		}
		return siteId;
	}

	/**
	 * Passes no bean, so the workflow-driven stage branch of the two-argument form is never taken.
	 */
	private JSONArray getCloseMandStages (Long changeId) throws Exception {
		return getCloseMandStages(changeId, null);
	}

	/**
	 * Returns the stage ids whose closure rules apply when a change closes. Stages come from the
	 * change's workflow when a bean is given and workflow-driven stages are enabled; otherwise
	 * they are all stages, in ascending key order of the TreeMap. A stage is left out when the
	 * decision map marks it skipped and unvisited, or when its comments equal preapp in any case.
	 * Stages with no map entry, as for a new change or stages beyond the current one, are kept.
	 */
	private JSONArray getCloseMandStages (Long changeId, EntityBeanObject changeBean) throws Exception{
		LinkedHashMap stageApprMap = new LinkedHashMap();
		if(changeId != null) {
			stageApprMap = getLatestApprovalDecisionMap(changeId.toString());
		}
		JSONArray closeMandStages = new JSONArray();

		Iterator<Long> stagesItr = null;
		if(changeBean != null && ChangeWorkflowUtil.getInstance().isWFDrivenStageEnabled(changeBean)){
			List<Long> allowedStageIds = (List<Long>) ChangeWorkflowUtil.getInstance().getParticipatingStagesDetailsAsMap(changeId, changeBean).get("id");
			stagesItr = allowedStageIds.listIterator(); 
		} else {
			TreeMap stageMap = ChangeAdminUtil.getInstance().getStageDetails();
			stagesItr = stageMap.keySet().iterator();
		}
		
		while(stagesItr.hasNext()) {
			Long stageId = stagesItr.next();
			if(stageApprMap.get(stageId) != null) {
				HashMap<String, String> sgDetails = (HashMap) stageApprMap.get(stageId);
				String skipStatus = sgDetails.get("latestDecision");
				String isVisited = sgDetails.get("visited");
				String comments = sgDetails.get("comments");
				// && binds tighter than ||, so a stage is excluded when it was skipped and never
				// visited, or when it is preapp. Comments are only stored for approved or rejected
				// stages, so the preapp test can only match those.
				if( "skip".equals(skipStatus) && "false".equals(isVisited) || "preapp".equalsIgnoreCase(comments)  ) {
					continue;
				} else {
					closeMandStages.put(stageId);
				}
			} else {
				closeMandStages.put(stageId);
			}
		}
		return closeMandStages;
	}

	/**
	 * The Close/Completed status id decides the mode. Moving to it checks every closure-relevant
	 * stage; otherwise only the current stage is checked, and only when hasStageJump is true. The
	 * fields found are stored in thread-local storage with an isclose_by_workflow flag and
	 * returned, or null when no stage qualifies.
	 */
	public JSONObject getCloseMandFields (Long changeId, Long currentStage, boolean hasStageJump, Long nextStatus) throws Exception {
		LOGGER.log(Level.FINE, "getCloseMandFields():: ChangeID: {0}, FromStage: {1}, hasNextConnector: {2}, NextStatus: {3}", new Object[] {changeId, currentStage, hasStageJump, nextStatus});
		Long compStId = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Completed");
		List closeMandStages = new ArrayList();
		boolean isClosing = nextStatus != null && nextStatus.equals(compStId);
		if(isClosing) {
			closeMandStages = getCloseMandStages(changeId).toList();
		} else{
			if(currentStage != null && hasStageJump) {
				closeMandStages.add(currentStage);
			}
		}
		LOGGER.log(Level.INFO, "getCloseMandFields():: Stages that are included for closure rule check:{0}", new Object[] {closeMandStages});
		if(closeMandStages.size() != 0) {
			JSONObject closeMandFields = ChangeAdminUtil.getInstance().getCloseMandFields(changeId, null, closeMandStages);
			ChangeManagementUtil.getInstance().setCloseMandFieldsInThreadLocal(new JSONObject().put("isclose_by_workflow", isClosing).put("close_mand_fields", closeMandFields));
			return closeMandFields;
		}
		return null;
	}

	/**
	 * Assignment-notice overloads: both send the ChangeAssigned e-mail and SMS templates, and a
	 * null DataObject makes the five-argument form load the change itself.
	 */
	public void notifyRoles(HashMap<Long, ArrayList> roles, Long changeId) {
		DataObject changeDO = null;
		notifyRoles(roles,changeId,changeDO);
	}
	
	public void notifyRoles(HashMap<Long, ArrayList> roles, Long changeId, DataObject changeDO) {
		ArrayList notTypes = new ArrayList();
		notTypes.add("ChangeAssigned");
		notTypes.add("ChangeAssigned_SMS");
		String notInd = "CH_NOT_TECH";
		notifyRoles(changeId,changeDO,roles,notTypes,notInd);
	}
	
	/**
	 * For each enabled template type, fills the change variables once, then for each role replaces
	 * $RoleName and sends to that role's users. With a non-login link in the template, each user
	 * gets a separate message, since links are built per user. Otherwise a role's addresses are
	 * joined and sent once after its last user. Any exception ends all remaining sends and is only
	 * logged.
	 */
	public void notifyRoles(Long changeId, DataObject chgDO, HashMap<Long, ArrayList> roles, ArrayList notTypes, String notInd) //No I18N 
	{
		LOGGER.log(Level.FINER, "notifyroles() roles:{0}, changeid:{1}", new Object[]{roles,changeId});
		try
		{
			if(!roles.isEmpty())
			{
				if(chgDO == null)
				{
					chgDO = ChangeApprovalListener.getInstance().getChangeDOWithSiteRule(changeId.toString());
				}
				NotificationUtil.getInstance().getReplaceListForChange();
				boolean hasNonLogin = false;
				for(int count = 0; count< notTypes.size();count++){
					String notType = (String) notTypes.get(count);
					
					if(NotificationUtil.getInstance().isNotificationEnabled(notType))
					{
						String subjectOrg =  NotificationStringParser.getInstance().getSubjectConfiguration(notType);
						String content = NotificationStringParser.getInstance().getContentConfiguration(notType);
						// Checked on the raw template, before any variables are replaced.
						hasNonLogin = ChangeManagementUtil.getInstance().verifyNonLoginLink(subjectOrg,content);
						subjectOrg = NotificationUtil.getInstance().getReplacedString(subjectOrg, chgDO,NotificationUtil.getInstance().getReplaceListForChange(),false);
						content = ChangeManagementUtil.getInstance().getReplacedString(content, chgDO,NotificationUtil.getInstance().getReplaceListForChange(),null,true);
						Iterator<Long> it = roles.keySet().iterator();

						while(it.hasNext())
						{
							// Reset for each role, then switched to SMS below for template names
							// containing _SMS after the first character.
							String type = "E-Mail";
							Long role = it.next();
							String roleName = ChangeAdminUtil.getInstance().getRoleDisplayName(role);
							LOGGER.log(Level.FINE, "notifyroles() rolename::", roleName);
							String subject = ChangeManagementUtil.getInstance().replaceVariable(subjectOrg, "$RoleName", roleName);
							ArrayList<Long> users = roles.get(role);
							String to = null;
							String toAddresses = "";
							Hashtable notifDetails  = null;
							for(int i=0; i<users.size(); i++)
							{
								Long usrId = users.get(i);
								LOGGER.log(Level.FINE, "notifyroles() userid::{0}", usrId);
									if(notType.indexOf("_SMS") > 0)
									{
										type = "SMS";
									}
									to = NotificationFactory.getInstance().getNotifyToAddress(usrId, type);
									// Users without an address are skipped. Without non-login
									// links, addresses a, b and empty for three users give
									// toAddresses a,b, sent once when i reaches the last user.
									if(to != null && !to.equals(""))
									{
										if(hasNonLogin ==false){
											if(toAddresses.equals(""))
											{
												toAddresses = to;
											}
											else
											{
												toAddresses = toAddresses + "," + to;
											}
										}
									}
									// With non-login links, each user that has an address gets a
									// send; otherwise the send happens only at the last index and
									// only if some address was collected. In the combined case
									// replaceLink gets the last user's id.
									if((hasNonLogin && to != null && !to.equals("")) ||(i == (users.size() - 1) && !toAddresses.equals("")))
									{
										if(hasNonLogin ==false){
											to = toAddresses;
										}
										notifDetails = ChangeManagementUtil.getInstance().replaceLink(subject,content, usrId,changeId);
										// Applies only when outgoing mail is not configured:
										// e-mail is skipped, and so is SMS unless a gateway is
										// configured. break leaves only this role's user loop, so
										// the next role is still tried.
										if(!HdServiceDeskUtil.getInstance().isOutgoingMailConfigured() && (type.equals("E-Mail") || type.equals("SMS") && !SmsConfigUtil.getInstance().isSMSGatewayConfigured()))
										{
											LOGGER.log(Level.WARNING, "Oops!!! Outgoing mail server is not configured. Not sending mail.");
											break;
										}
										String contentType = HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification() ? "text/html" : "text/plain";
										// Sends with sender id 1, asynchronously, with partial
										// sending allowed; notify can still throw, which ends
										// everything through the catch below.
										getInstance().notify(changeId,to,null,(String)notifDetails.get("subject"),(String)notifDetails.get("content"),Long.valueOf(1),notType,"change",type,contentType,Boolean.FALSE,Boolean.TRUE);
									}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception while notifying Roles {0}", new Object[]{roles});
			LOGGER.log(Level.SEVERE, "Exception :: ", e);
		}
	}
	
	public void notifyRemovedUsers(HashMap<Long, ArrayList> roles, Long changeId)
	{
		DataObject changeDO = null;
		notifyRemovedUsers(roles,changeId,changeDO);
	}
	
	/**
	 * Same flow as the role notice, using only the ChangeRoleRemoval template.
	 */
	public void notifyRemovedUsers(HashMap<Long, ArrayList> roles, Long changeId, DataObject chgDO)
	{
		ArrayList notTypes = new ArrayList();
		notTypes.add("ChangeRoleRemoval");
		String notInd = "CH_NOT_REMOVAL_TECH";
		notifyRoles(changeId,chgDO,roles,notTypes,notInd);
	}
		
	public void notifyRoles(Long changeId, HashMap<Long, ArrayList> roles, ArrayList notTypes, String notInd) //Notify to all techs configured in role list always.
	{
		DataObject changeDO = null;
		notifyRoles(changeId, changeDO, roles, notTypes, notInd);
	}
		
	/**
	 * Defaults to asynchronous sending, so this overload always returns null.
	 */
	public HashMap<Long,Long> notifyUsingTemplate(List<Long> users, Long changeId, String notifTpltName , DataObject chgDO, HashMap<String, String> additionParam) throws Exception//No I18N 
	{
		return notifyUsingTemplate(users, changeId, notifTpltName, chgDO, additionParam, false);
	}

	/**
	 * Sends a named template to each user. For sync calls it returns a map of user id to
	 * notification id, with null for users not reached; asynchronous calls return null. Change_SLA
	 * is sent even when that template is disabled. additionParam keys are replaced literally
	 * before the change variables.
	 */
	public HashMap<Long,Long> notifyUsingTemplate(List<Long> users, Long changeId, String notifTpltName , DataObject chgDO, HashMap<String, String> additionParam, Boolean sync) throws Exception//No I18N 
	{
		LOGGER.log(Level.INFO, "ChangeManagementUtil.notifyusingtemplate() :: users : {0}, changeid : {1}, notiftpltname : {2}", new Object[]{users, changeId, notifTpltName});
		LOGGER.log(Level.FINE, "ChangeManagementUtil.notifyusingtemplate() :: chgDO :{0}", chgDO); 
		HashMap<Long,Long> notIds = new HashMap<>();
		try
		{
			if(!notifTpltName.equalsIgnoreCase("Change_SLA") && !NotificationUtil.getInstance().isNotificationEnabled(notifTpltName))
			{
				LOGGER.log(Level.INFO, "ChangeManagementUtil.notifyUsingTemplate():: notification template {0} is not enabled", notifTpltName);
			}
			else
			{
				String subjectOrg =  NotificationStringParser.getInstance().getSubjectConfiguration(notifTpltName);
				String content = NotificationStringParser.getInstance().getContentConfiguration(notifTpltName);

				//Replace additional parameters (like $ProblemDesc)
				if(additionParam != null)
				{
					Set<String> keys = additionParam.keySet();
					for(String key:keys)
					{
						String value = additionParam.get(key);
						subjectOrg = StringUtils.replace(subjectOrg, key, value);
						content = StringUtils.replace(content, key, value);
					}
				}
				subjectOrg = NotificationUtil.getInstance().getReplacedString(subjectOrg, chgDO,NotificationUtil.getInstance().getReplaceListForChange(),false);
				content = ChangeManagementUtil.getInstance().getReplacedString(content, chgDO,NotificationUtil.getInstance().getReplaceListForChange(),null,true);	

				DataObject notDO = NotificationUtil.getInstance().getNotificationDetails(notifTpltName);
				Row notRow = notDO.getRow("NotificationContent");
				Object escid = notRow.get("ESCALATETOID");

				// When no users are passed and the template has an escalation target, the
				// recipients are that target's users from EscalateToN.
				if(escid!=null && users == null )
				{
					users = new ArrayList<>();
					SelectQueryImpl sqlimpl = new SelectQueryImpl(Table.getTable("EscalateToN"));
					sqlimpl.addSelectColumn(Column.getColumn("EscalateToN", "ESCALATETONID"));
					sqlimpl.addSelectColumn(Column.getColumn("EscalateToN", "USERID"));
					Criteria escCrit = new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escid, 0);
					sqlimpl.setCriteria(escCrit);
					DataObject escDo = DataAccessUtil.getInstance().get(sqlimpl);
					Iterator<Row> iter = escDo.getRows("EscalateToN");
					int sz = escDo.size("EscalateToN");
					users = new ArrayList<>(sz);
					int i=0;
					while(iter.hasNext())
					{
						Row escRow = iter.next();
						Long ownerId = (Long) escRow.get("USERID");
						users.add(ownerId);
						i++;
					}

				}
				String type = "E-Mail" ;
				String to = null;
				for(int i=0; i<users.size(); i++)
				{
					Long usrId = users.get(i);
					notIds.put(usrId, null);
					// Template names containing _SMS after the first character send by SMS; since
					// the name is fixed for the call, every user takes the same branch.
					if(notifTpltName.indexOf("_SMS") > 0)
					{
						to = NotificationFactory.getInstance().getNotifyToAddress(usrId, "SMS");
						type = "SMS";
					} else {
						to = NotificationFactory.getInstance().getNotifyToAddress(usrId, "E-Mail");
					}
					if(to != null && !to.equals(""))
					{
						Hashtable notifDetails = ChangeManagementUtil.getInstance().replaceLink(subjectOrg,content, usrId,changeId);
						String notInd = "CH_NOT_TECH";
						HashMap hmp = SmsConfigUtil.getInstance().checkSmsConfigDetails();
						// With no outgoing mail, e-mail stops the loop, and SMS stops it only when
						// smsMail is true; break ends sending to all remaining users.
						if(!HdServiceDeskUtil.getInstance().isOutgoingMailConfigured() && (type.equals("E-Mail") || (type.equals("SMS") && hmp.get("smsMail").toString().equals("true"))))
						{
							LOGGER.log(Level.WARNING, "Oops!!! Outgoing mail server is not configured. Not sending mail.");
							break;
						}
						Long notId = null;
						// A failed send for one user is logged and leaves notId null, and the loop
						// goes on to the next user.
						try {
							notId = ProblemAndChangeUtil.getInstance().sendNotification(changeId, to,(String)notifDetails.get("subject"),(String)notifDetails.get("content"),new Long("1"),null,notInd,"Change",type, sync);                            
						} catch(Exception e) {
							LOGGER.log(Level.SEVERE, "ChangeManagementUtil.notifyUsingTemplate():: Error while sending mail to userID {0} for Change {1}", new Object[]{usrId, changeId});
							LOGGER.log(Level.SEVERE, "Exception :: ", e);
						}
						notIds.put(usrId, notId);
						LOGGER.log(Level.FINE, "ChangeManagementUtil.notifyUsingTemplate():: Mail sent to userID {0} for Change {1}", new Object[]{usrId, changeId});
					}
				}
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "ChangeManagementUtil.notifyUsingTemplate():: Error while sending mail to userID {0} for Change {1} : {2}", new Object[]{users, changeId, e.getMessage()});
			if (users != null) {
				for (Long userId : users) {
					notIds.put(userId, null);
				}
			}
		}
		if (sync) {
			return notIds;
		} else {
			return null;
		}
	}
	
	/**
	 * Loads the change's stage and status, then filters that row in memory for the Close stage's
	 * Completed or Canceled status; true when one of them matches.
	 */
	public boolean isChangeClosed(Long changeId) throws Exception{
		ChangeAdminUtil cmAdmin = ChangeAdminUtil.getInstance();
		Long closeCompleted = cmAdmin.getStatusId(cmAdmin.getStageId("Close"), "Completed");
		Long closeCancelled = cmAdmin.getStatusId(cmAdmin.getStageId("Close"), "Canceled");
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
		sql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
		sql.addSelectColumn(Column.getColumn("ChangeDetails", "WFSTAGEID"));
		sql.addSelectColumn(Column.getColumn("ChangeDetails", "WFSTATUSID"));
		Criteria changeIdCrit = new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeId, 0);
		Criteria closed = new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), closeCompleted, 0);
		closed = closed.or(new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), closeCancelled, 0));		
		sql.setCriteria(changeIdCrit);
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		DataObject closedChangeDO = dObj.getDataObject("ChangeDetails", closed);
		if (closedChangeDO.isEmpty()) {
			return false;
		}else{
			return true;
		}
	}
	
	/**
	 * Builds a list of {id, text} maps for the change's assets, using names from AssetUtil, then
	 * sorts it with StringUtil.sortListOfHashmaps.
	 */
	public ArrayList<HashMap> getAssetsForChange(Long changeId) throws Exception
	{
		ArrayList newAssets = new ArrayList<>();
		ArrayList assets = new ArrayList<>();
		getServicesAssetsList(changeId,new ArrayList<>(),assets);
		Iterator iter = assets.iterator();
		while(iter.hasNext())
		{
			Long assetId = (Long) iter.next();
			String assetName = AssetUtil.getInstance().getAssetName(assetId);
			HashMap assetObj = new HashMap<>();		
			assetObj.put("id",assetId);
			assetObj.put("text",assetName);
			newAssets.add(assetObj);
		}
		StringUtil.getInstance().sortListOfHashmaps(newAssets);
		return newAssets;
	}

	/**
	 * Output parameters: service ids are appended to serList and asset ids to assList, both
	 * supplied by the caller. Both association tables are joined to ChangeDetails on CHANGEID, and
	 * their rows are read separately.
	 */
	public void getServicesAssetsList(Long changeId, ArrayList serList, ArrayList assList) throws Exception
	{
		SelectQueryImpl sql = new SelectQueryImpl (Table.getTable("ChangeDetails"));
		sql.addSelectColumn (Column.getColumn ("ChangeDetails", "CHANGEID"));
		sql.addSelectColumn(Column.getColumn("ChangeToAsset", "ID"));
		sql.addSelectColumn(Column.getColumn("ChangeToAsset", "ASSETID"));
		sql.addSelectColumn(Column.getColumn("ChangeToService", "*"));
		String[] pkCol = {"CHANGEID"};
		sql.addJoin(new Join("ChangeDetails", "ChangeToAsset", pkCol, pkCol, 1));
		sql.addJoin(new Join("ChangeDetails", "ChangeToService", pkCol, pkCol, 1));
		Criteria crit = new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeId, 0);
		sql.setCriteria(crit);
		DataObject dataObject = DataAccessUtil.getInstance().get(sql);
		Iterator serIter = dataObject.getRows("ChangeToService");
		while(serIter.hasNext())
		{	
			Row serRow = (Row)serIter.next();
			serList.add((Long)serRow.get("SERVICEID"));
		}	

		Iterator assIter = dataObject.getRows("ChangeToAsset");
		while(assIter.hasNext())
		{	
			Row assRow = (Row) assIter.next();
			Long ciid = (Long) assRow.get("ASSETID");
			assList.add(ciid);
		}
	}
	
	/**
	 * A null planId reads the descriptive_fields array and wraps it under that key; otherwise the
	 * single change_descriptive_field record is returned.
	 */
	public JSONObject getChangePlan(Long changeId, Long planId, boolean skipAuth) throws Exception
	{	
		String urlPath = "/changes/"+changeId+"/descriptive_fields";
		APIRequest apiRequest = SDPAPIUtil.invokeGetAPI("change_descriptive_field", planId, urlPath, null, skipAuth, false, false, null);
		JSONObject resultJson = apiRequest.result.getResultJSON(EntityOperation.GET);
		
		JSONObject plan = null;
		if(planId == null) 
		{
			plan = new JSONObject().put("descriptive_fields", resultJson.getJSONArray("descriptive_fields"));
		} 
		else 
		{
			plan = resultJson.getJSONObject("change_descriptive_field");
		}
		
		return plan;
	}
	
	/**
	 * Acts only when text contains $ChangeRoles. Users per role come from the change's roles, then
	 * manager, owner and requester, then CAB approvers, and putAll lets a later map replace a role
	 * id already present. Only roles returned for the change's template are listed, one line each
	 * with the role name and its users; the CAB role lists approvers per approval level.
	 */
	public String replaceRolesVariables (String text, Long changeId) throws Exception //No I18N 
	{
		LOGGER.log(Level.FINE, "replacerolesvariables() changeid::{0}", changeId);
		if(text.contains("$ChangeRoles"))
		{
			HashMap<Long,ArrayList> roleVsUsers = new HashMap<>(AccessTheChange.getInstance().getChangeRoles(changeId));
			HashMap<Long,ArrayList> cRoleVsUsers = getCmCoCrValuesInHM(changeId);
			DataObject cabList = CMQueryUtil.getInstance().getChangeCABUsersDO(changeId, true);
			boolean htmlEnabled = ServiceDeskUtil.getInstance().isHtmlEnabledForNotification();
			HashMap<Long,ArrayList> cabVsUsers = ChangeManagementUtil.getInstance().getChangeCABUsers(cabList);
			roleVsUsers.putAll(cRoleVsUsers);
			roleVsUsers.putAll(cabVsUsers);
			Long templateId = AccessTheChange.getInstance().getTemplateIdForGivenChange(changeId);
			Set<Long> tpltRoleIds = AccessTheChange.getInstance().getAllChangeRolesWithType(templateId, false, roleVsUsers).keySet(); //Only roles associated with that template has to be shown in the replaced content

			StringBuilder allRoles = new StringBuilder();

			Iterator<Long> roleNames = tpltRoleIds.iterator();

			while(roleNames.hasNext())
			{
				Long roleId = roleNames.next();
				String roleDisplayName = ChangeAdminUtil.getInstance().getRoleDisplayName(roleId);
				if(htmlEnabled)
				{
					roleDisplayName = XSSEncoder.getInstance().encodeHTML(roleDisplayName);
				}
				if (! roleDisplayName.equalsIgnoreCase("CAB")) {
					allRoles.append("<br/>"+roleDisplayName+": ");
					// Each user entry is a list whose index 1 is the display name, the layout
					// getCmCoCrValues builds as id, name, email.
					ArrayList<ArrayList> users = roleVsUsers.get(roleId);
					if (users!=null) {
						int size = users.size();
						for(int i=0; i< size - 1 ;i++) {
							allRoles.append(XSSEncoder.getInstance().encodeHTML(users.get(i).get(1).toString())+",");
						}
						// The last name is appended without a trailing comma, and a dollar sign in
						// it is escaped first.
						Object userName = users.get(size-1).get(1);
						if(userName!=null && userName.toString().contains("$"))
						{
							userName = StringUtils.replace(userName.toString(), "$", "\\$");
						}
						allRoles.append(XSSEncoder.getInstance().encodeHTML(userName.toString()));
					}
				} else {
					allRoles.append("<br/>"+roleDisplayName+":");
					Iterator<Row> levelsIter = cabList.getRows("ApprovalLevel");
					while (levelsIter.hasNext()) {
						Row levelRow = levelsIter.next();
						Long levelId = (Long) levelRow.get("id");
						String levelName = levelRow.get("name").toString();
						Criteria crit = new Criteria(Column.getColumn("ApprovalDetails", "approval_level_id"), levelId, 0);
						Iterator<Row> approvalsIter = cabList.getRows("ApprovalDetails", crit);
						// Lists each level's approvers by first name, separated by comma and
						// space, and cuts the trailing separator when the level had any approver,
						// giving for example Level : L1, Users : Ann, Bob.
						allRoles.append("<br>Level : " + levelName + ", Users : ");
						boolean isEmpty = true;
						while (approvalsIter.hasNext()) {
							isEmpty = false;
							Row approvalRow = approvalsIter.next();
							Long approver = (Long) approvalRow.get("APPROVERID");
							Row userRow = cabList.getRow("AaaUser", new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), approver, 0));
							allRoles.append(XSSEncoder.getInstance().encodeHTML(userRow.get("FIRST_NAME").toString())+", ");
						}
						if (!isEmpty) {
							allRoles.delete(allRoles.length()-2, allRoles.length());
						}
					}
				}
			}
			String allRolesStr = allRoles.toString();
			// replaceAll reads $ in a replacement as a group reference, so dollar signs in the
			// built text are swapped for ##_## and restored only after the placeholder has been
			// replaced.
			allRolesStr = allRolesStr.replaceAll("\\$", "##_##");//No I18N 
			text = text.replaceAll("\\$ChangeRoles", allRolesStr);
			text = text.replaceAll("##_##", "\\$");//No I18N 
		}   
		return text;
	}

	//Replaces single roles variables
	public String replaceSingleRolesVariables (String text, Long changeId) throws Exception //No I18N 
	{
		LOGGER.log(Level.FINER, "replacesinglerolesvariables() text::"+text+" changeid::"+changeId);
		
		HashMap<Long,ArrayList> roleVsUsers = new HashMap<>(AccessTheChange.getInstance().getChangeRoles(changeId));
		HashMap<Long,ArrayList> cRoleVsUsers = getCmCoCrValuesInHM(changeId);
		DataObject cabList = CMQueryUtil.getInstance().getChangeCABUsersDO(changeId, true);
		HashMap<Long,ArrayList> cabVsUsers = ChangeManagementUtil.getInstance().getChangeCABUsers(cabList);
		roleVsUsers.putAll(cRoleVsUsers);
		roleVsUsers.putAll(cabVsUsers);
		Map rolemap = CMQueryUtil.getInstance().getAllChange_RolesMap();
		Iterator roleItr = rolemap.entrySet().iterator();
		StringBuilder  allRoles = new StringBuilder();
		boolean htmlEnabled = ServiceDeskUtil.getInstance().isHtmlEnabledForNotification();
		while(roleItr.hasNext())
		{
			Map.Entry<Long,String> rolePair = (Map.Entry) roleItr.next();
			Long roleId = rolePair.getKey();
			String roleName = rolePair.getValue();
			String roleInternalName = ChangeAdminUtil.getInstance().getRoleInternalName(roleId);
			ArrayList<ArrayList> users = roleVsUsers.get(roleId);
			if(roleInternalName.equals("ChangeRequester"))
			{
				Long userId = users != null ? (Long)users.get(0).get(0) : null;
				text = replaceChangeReqAttributes(userId, text);
			}			
			// allRoles is rebuilt only when the placeholder occurs; otherwise the loop below finds
			// nothing to replace, so a value left from an earlier role is never written.
			if (text.contains("$"+roleName)  )  //$NON-NLS-1$
			{
				allRoles = new StringBuilder();
				String roleDisplayName = ChangeAdminUtil.getInstance().getRoleDisplayName(roleId);
				if (! roleDisplayName.equalsIgnoreCase("CAB")) {
					if (users != null) {
						int size = users.size();
						for(int i=0; i< size - 1 ;i++) {
							allRoles.append(XSSEncoder.getInstance().encodeHTML(users.get(i).get(1).toString())+",");
						}
						allRoles.append(XSSEncoder.getInstance().encodeHTML(users.get(size-1).get(1).toString()));
					}
				} else {
					Iterator<Row> levelsIter = cabList.getRows("ApprovalLevel");
					while (levelsIter.hasNext()) {
						Row levelRow = levelsIter.next();
						Long levelId = (Long) levelRow.get("id");
						String levelName = levelRow.get("name").toString();
						Criteria crit = new Criteria(Column.getColumn("ApprovalDetails", "approval_level_id"), levelId, 0);
						Iterator<Row> approvalsIter = cabList.getRows("ApprovalDetails", crit);
						allRoles.append("<br>Level : " + levelName + ", Users : ");
						boolean isEmpty = true;
						while (approvalsIter.hasNext()) {
							isEmpty = false;
							Row approvalRow = approvalsIter.next();
							Long approver = (Long) approvalRow.get("APPROVERID");
							Row userRow = cabList.getRow("AaaUser", new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), approver, 0));
							allRoles.append(XSSEncoder.getInstance().encodeHTML(userRow.get("FIRST_NAME").toString())+", ");
						}
						if (!isEmpty) {
							allRoles.delete(allRoles.length()-2, allRoles.length());
						}
					}
				}
				// if the role is not part of the template this will remain as empty list
			}	
			String allRolesStr = allRoles.toString();
					
			// replaceVariable is called until no occurrence remains, so every occurrence of the
			// placeholder is replaced.
			while(text.indexOf("$"+roleName) != -1)
			{
				text = ChangeManagementUtil.getInstance().replaceVariable(text, "$"+roleName, allRolesStr);
			}
		} 
		return text;
	}

	//Replaces change requester attributes
	public String replaceChangeReqAttributes (Long reqId, String text) throws Exception
	{
		Map<String,String> variables = new HashMap<>();
		JSONObject user = new JSONObject();
		try {
			
			if (reqId!=null) {
				user = SDPAPIUtil.invokeGetAPI("orguser", reqId, null, ServiceDeskUtil.getInstance().getUserId(), true, true, true, null).result.getResultJSON(EntityOperation.GET).getJSONObject("orguser");
			}
			String email = user.optString("email_id");
			String phone  = user.optString("phone");
			String mobile  = user.optString("mobile");
			String reportingTo  = "";
			if(!user.isNull("reporting_to")) {
				reportingTo  = user.getJSONObject("reporting_to").getString("name");
			}
			variables.put("change_requester.email_id",email);
			variables.put("change_requester.phone",phone);
			variables.put("change_requester.mobile",mobile);
			variables.put("change_requester.reporting_to",reportingTo);
			for (Map.Entry<String, String> variableSet : variables.entrySet()) {
				String variable = variableSet.getKey();
				String value = variableSet.getValue();
				while(text.indexOf("$"+variable) != -1)
				{
					text = ChangeManagementUtil.getInstance().replaceVariable(text, "$"+variable, value);
				}
			}
			
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception occured AccessTheChange.replaceChangeReqAttributes()");
		}

		return text;
	}

	//Gets the latest approval decision details of each stage up to the current stage
	public LinkedHashMap getLatestApprovalDecisionMap(String changeId) throws Exception
	{
		
		LOGGER.log(Level.FINE, "getlatestapprovaldecisionMAP() changeid:: {0}", changeId);
		Long changeIdL = new Long(changeId);
		LinkedHashMap latestDecMap = new LinkedHashMap();
		ReadOnlyMap sgMap = CMQueryUtil.getInstance().getAllStageDefinition();
		ReadOnlyMap statusmap = ChangeAdminUtil.getInstance().getAllStatusDefinition();
		ArrayList sgList = new ArrayList();
		sgList.addAll(sgMap.keySet());
		ArrayList<Long> apprStArray = new ArrayList<>();
		ArrayList<Long> rejStArray = new ArrayList<>();
		HashMap stMap = null;
		// The approved and rejected status ids of every stage are gathered into flat lists, so a
		// comment row's status is matched against all stages at once.
		for(int i=0; i<sgList.size(); i++)
		{
			stMap = (HashMap)CMQueryUtil.getInstance().getApprovedRejectedId().get(sgList.get(i));
			apprStArray.add((Long)stMap.get("approvedId"));
			rejStArray.add((Long)stMap.get("rejectedId"));
		}
		Long closeStageId = ChangeAdminUtil.getInstance().getStageId("Close");
		ReadOnlyMap stageInternalNameMap = CMQueryUtil.getInstance().getAllStageIDWithName();
		DataObject changeDO = ChangeManagementUtil.getInstance().getChangeDetailsFromThreadLocal(changeIdL);
		Row changeRow = changeDO.getRow("ChangeDetails");
		Long currentStageId = (Long)changeRow.get("WFSTAGEID");
		Long currentStageOrderId = (Long)CMQueryUtil.STAGEVSORDER.get((String) stageInternalNameMap.get(currentStageId));
		DataObject dataObject = CMQueryUtil.getInstance().getLatestApprovalDecisionDO(changeIdL, currentStageId);
		Long prevStageCommentedTime=0L;
		for(int i=0; i<sgList.size(); i++)
		{
			Long stageOrderId = (Long)CMQueryUtil.STAGEVSORDER.get((String) stageInternalNameMap.get((Long)sgList.get(i)));
			// Stages after the current one get no entry, which is why getCloseMandStages keeps
			// them.
			if(stageOrderId > currentStageOrderId)
			{
					continue;
			}
			HashMap<String,Object> detailsMap = new HashMap<>();
			Criteria sgCri = new Criteria(Column.getColumn("ChangeStatusComments", "WFSTAGEID"), sgList.get(i), 0);
			Row row = dataObject.getRow("ChangeStatusComments", sgCri);
			LOGGER.log(Level.FINE, "getlatestapprovaldecisionMAP() row::{0}", row);
			String latestDecision  = null;
			String wasStageVisited = "false";
			if(currentStageId.equals(sgList.get(i)))
			{
				latestDecision  ="inProgress"; 
			}
			else
			{
				latestDecision = "skip";
			}
			if(row != null)
			{
				wasStageVisited = "true";
				Long statusId = (Long)row.get("WFSTATUSID");
				Long stageId = (Long)row.get("WFSTAGEID");
				Long commentedTime = (Long)row.get("COMMENTEDON");
				// A comment older than the last counted one is ignored, so the stage keeps its
				// default decision but stays visited. For example, S1 approved at 100 and S2
				// approved at 50 give S2 skip with visited true; S2 approved at 150 would count
				// and move the mark to 150.
				if(commentedTime < prevStageCommentedTime) {
					LOGGER.log(Level.FINE, "Stage id : {0} is considered as skipped. commentedTime : {1} . previousStageCommentedTime : {2}", new Object[]{sgList.get(i),commentedTime,prevStageCommentedTime});
				}
				else 
				{	
					if(apprStArray.contains(statusId))
					{
							latestDecision = "approve";
					}
					else if(rejStArray.contains(statusId))
					{
							latestDecision = "reject";
					}
					// Updated for any counted row, even one whose status is neither approved nor
					// rejected.
					prevStageCommentedTime = commentedTime;
				}
				if(latestDecision.equals("skip") || latestDecision.equals("inProgress"))
				{}
				else {
					detailsMap.put("stageName", sgMap.get(stageId).toString());
					detailsMap.put("statusName", statusmap.get(statusId).toString());
					detailsMap.put("commentedBy",ServiceDeskUtil.getInstance().getUserName((Long)row.get("COMMENTEDBY")) );
					detailsMap.put("commentedOn",ChangeManagementUtil.getInstance().getTimeAsString(ServiceDeskUtil.getInstance().getUserId(),(Long)row.get("COMMENTEDON")) );
					detailsMap.put("comments", (String)row.get("COMMENTS"));
					// Only approval levels whose status is Approved or Denied are attached, keyed
					// by level id.
					Criteria crit = new Criteria(Column.getColumn("ApprovalLevel", "status_id"), new Long[]{MultiLevelApprovalUtil.getApprStatusId("Approved"), MultiLevelApprovalUtil.getApprStatusId("Denied")}, 8);				
					DataObject approvalLevelDO = CMApprovalUtil.getInstance().getApprovalLevelDOForEntity(changeIdL, "change", stageId, crit);				  
					Iterator<Row> iter = approvalLevelDO.getRows("ApprovalLevel");				
					HashMap<Long, HashMap> approvalLevels = new HashMap<>();
					while (iter.hasNext()) {
						HashMap<String, String> levelMap = new HashMap<>();				
						Row levelRow = iter.next();
						levelMap.put("level", levelRow.get("level").toString());
						levelMap.put("level_name", levelRow.get("name").toString());
						levelMap.put("status_id", levelRow.get("status_id").toString());
						levelMap.put("action_by", ServiceDeskUtil.getInstance().getUserName((Long)levelRow.get("action_by")));				
						levelMap.put("action_on",ChangeManagementUtil.getInstance().getTimeAsString(ServiceDeskUtil.getInstance().getUserId(),(Long)levelRow.get("action_on")));
						
						approvalLevels.put( (Long)levelRow.get("id"), levelMap);
					}				
					detailsMap.put("approval_levels", approvalLevels);				
				}
				
			}
			detailsMap.put("visited", wasStageVisited);
			detailsMap.put("latestDecision", latestDecision);
			latestDecMap.put(sgList.get(i), detailsMap);
		}
		return latestDecMap;
	}
	
	/**
	 * Returns the users of the template's escalation target, or an empty list when it has none.
	 */
	public ArrayList<Long> getUsersToBeNotified(String notifyType) throws Exception {
		DataObject notDO = NotificationUtil.getInstance().getNotificationDetails(notifyType);
		Row notRow = notDO.getRow("NotificationContent");
		Object escid = notRow.get("ESCALATETOID");
		ArrayList<Long> techUsers = new ArrayList<>();
		if (escid!=null) {
			SelectQueryImpl sqlimpl = new SelectQueryImpl(Table.getTable("EscalateToN"));
			sqlimpl.addSelectColumn(Column.getColumn("EscalateToN", "ESCALATETONID"));
			sqlimpl.addSelectColumn(Column.getColumn("EscalateToN", "USERID"));
			Criteria escCrit = new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escid, 0);
			sqlimpl.setCriteria(escCrit);
			DataObject escDo = DataAccessUtil.getInstance().get(sqlimpl);
			Iterator<Row> iter = escDo.getRows("EscalateToN");
			int sz = escDo.size("EscalateToN");
			while(iter.hasNext())
			{
				Row escRow = iter.next();
				Long ownerId = (Long) escRow.get("USERID");
				techUsers.add(ownerId);
			}
		}
		return techUsers;
	}

	/**
	 * Pages through the change's roles 100 at a time. start_index begins at 0 and grows by the
	 * rows each page returns, until has_more_rows is false; 230 roles are read at start_index 0,
	 * 100 and 200. Any page without SUCCESS status aborts with an Exception.
	 */
	public JSONArray getRolesOfAChange(long changeID) throws Exception{
		String urlPath = new StringBuilder().append("/").append("changes").append("/").append(changeID).append("/").append("roles").toString();
		Long start_index = 0L;
		Boolean hasMoreRows = false;
		JSONObject list_info = new JSONObject();
		list_info.put("row_count",100);
		list_info.put("start_index",start_index);
		JSONArray changeRoles = null;
		do{
		APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("change_to_change_role", list_info, urlPath, null, true, false);
		if(apiRequest.result.er.getFinalStatus()!= MessageType.SUCCESS){
			throw new Exception("Error in fetching role association details");
		}
		if(changeRoles == null){
		 changeRoles = apiRequest.result.er.getResultJSON(EntityOperation.GET).getJSONArray("roles");
		 }
		else{
		  JSONArray respArray = apiRequest.result.er.getResultJSON(EntityOperation.GET).getJSONArray("roles");
		  for( int i = 0; i< respArray.length();i++){
		  	changeRoles.put(respArray.get(i)) ;
		  	}
		  }

		start_index  = start_index+apiRequest.result.er.getResultJSON(EntityOperation.GET).getJSONObject("list_info").getLong("row_count");
		list_info.put("start_index", start_index);
		hasMoreRows = apiRequest.result.er.getResultJSON(EntityOperation.GET).getJSONObject("list_info").getBoolean("has_more_rows");
		} while(hasMoreRows);
		return changeRoles;
	}

	/**
	 * Returns the parent change cached on the request under PARENT_CHANGE_JSON, and stores a
	 * passed change bean there when it is complete and carries deleted_time. When nothing is
	 * cached or a bean is passed, a false fetchIfNotPresent returns null at once, even if the bean
	 * was just stored. A true value loads the change again, replacing a stored bean whenever the
	 * request resolves to a change id.
	 */
	public JSONObject getParentChangeJSON(APIRequest apiRequest, EntityBeanObject ebo, Boolean fetchIfNotPresent) throws Exception {
		if(apiRequest.getTransientValue("PARENT_CHANGE_JSON") == null || ebo != null) {
			if(ebo!= null && ebo.getEntityOrRelationName().equals("change") && !ebo.isPartialObject() && ebo.has("deleted_time")) {
				apiRequest.setTransientValue("PARENT_CHANGE_JSON",ebo);
			}
			if(!fetchIfNotPresent){
				return null;
			}
			setParentChangeJson(apiRequest);
		}
		return (JSONObject)apiRequest.getTransientValue("PARENT_CHANGE_JSON");
	}

	/**
	 * Loads a fixed set of change fields with authorization skipped, falling back to trash, and
	 * caches the result; when the request yields no change id, the cache is left untouched.
	 */
	private void setParentChangeJson(APIRequest apiRequest) throws Exception{
		JSONObject parentChangeJson = null;

		Long changeIdForSubentity = getChangeId(apiRequest);
		if(changeIdForSubentity == null){
			return;
		}
		List<String> fieldsRequired = new ArrayList<>(Arrays.asList("id","title","stage","status","created_time","emergency","retrospective","sla","sla_violation","risk","approval_status","change_type","category","subcategory","item","site","group","template","workflow","change_owner","change_requester","change_manager","impact","priority","urgency","deleted_time","completed_time","scheduled_start_time","scheduled_end_time","next_review_on","uat_scheduled_start","uat_scheduled_end","uat_actual_start","uat_actual_end","release_scheduled_start","release_scheduled_end","release_actual_start","release_actual_end","roles"));
		parentChangeJson = getInstance().getFilteredChange(changeIdForSubentity, true ,fieldsRequired);
		apiRequest.setTransientValue("PARENT_CHANGE_JSON",parentChangeJson);
	}
	
	/**
	 * Uses the request's entity id when there is no navigation info; otherwise it takes the id of
	 * the nearest parent, grandparent or great-grandparent whose entity is change. Returns null
	 * when none of them is a change.
	 */
	public Long getChangeId(APIRequest apiRequest) throws Exception {
		Long changeIdForSubentity = null;
		NavigationInfo navInfo = apiRequest.navigationInfo;
		if (navInfo == null) {
			changeIdForSubentity = apiRequest.entityId;
		} else if (navInfo.getParentEntity().getName().equals("change")) {
			changeIdForSubentity = navInfo.getParentId();
		} else if (navInfo.getGrandParentInfo() != null && navInfo.getGrandParentInfo().getParentEntity().getName().equals("change")) {
			changeIdForSubentity = navInfo.getGrandParentInfo().getParentId();
		} else if (navInfo.getGrandParentInfo() != null && navInfo.getGrandParentInfo().getGrandParentInfo().getParentEntity().getName().equals("change")) {
			changeIdForSubentity = navInfo.getGrandParentInfo().getGrandParentInfo().getParentId();
		}
		return changeIdForSubentity;
	}

	/**
	 * Selects the change's tasks by matching their status against the completed status ids. Each
	 * gets one history row with three diffs, then all move to the cancel status, 100 percent and
	 * the current end time. The cancel status is Cancelled, or Closed when no Cancelled id exists.
	 * History is added before the task update.
	 */
	public void cancelTasksAssociatedToChange(Long changeIDL) throws Exception
   {
	   ArrayList completedStatusIDs = StatusUtil.getInstance().getCompletedStatusIDs();
	   Long cancelStatusID = (Long) StatusUtil.getInstance().getStatusWithInternalName("Cancelled").get("id");
	   if(cancelStatusID == null) 
	   {
		   cancelStatusID = (Long) StatusUtil.getInstance().getStatusWithInternalName("Closed").get("id");
	   }
       SelectQuery tasksSql = new SelectQueryImpl (Table.getTable("TaskDetails"));
       tasksSql.addJoin (new Join ("TaskDetails", "ChangeToTaskDetails", new String[] {"TASKID"}, new String[] {"TASKID"}, 2));
       tasksSql.addSelectColumn(Column.getColumn("TaskDetails","TASKID"));
       tasksSql.addSelectColumn(Column.getColumn("TaskDetails","STATUSID"));
       tasksSql.addSelectColumn(Column.getColumn("TaskDetails","PER_OF_COMPLETION"));
       Criteria cr = new Criteria(Column.getColumn("ChangeToTaskDetails","CHANGEID"), changeIDL, 0);
       cr = cr.and(new Criteria(Column.getColumn("TaskDetails","STATUSID"),completedStatusIDs.toArray(),9));
       tasksSql.setCriteria(cr);
       DataObject tasksObj = DataAccessUtil.getInstance().get(tasksSql);
       DataObject tasksHistoryDO = DataAccessUtil.getInstance().constructDataObject();
       Long systemUserId = HdServiceDeskUtil.getInstance().getSystemUser();
       Iterator tasksIter = tasksObj.getRows("TaskDetails");
       while(tasksIter.hasNext())
       {
    	   Row taskRow = (Row)tasksIter.next();
           Long taskId = (Long)taskRow.get("TASKID");
           Long oldStatusID = (Long)taskRow.get("STATUSID");
           String oldStatus = SDUtil.getStatusName(oldStatusID, "");
           // Captured before the update so the diff rows can show the old percent and status name.
           Integer oldPercentOfCompletion = (Integer)taskRow.get("PER_OF_COMPLETION");
           Row taskHistoryRow = new Row("TaskDetailsHistory");
           taskHistoryRow.set("TASKID", taskId);
           taskHistoryRow.set("OPERATIONOWNERID", systemUserId);
           taskHistoryRow.set("OPERATIONTIME", System.currentTimeMillis());
           taskHistoryRow.set("OPERATION","UPDATE_changetask");
           tasksHistoryDO.addRow(taskHistoryRow);
           Row taskHistoryDiffRow1 = new Row("TaskDetailsHistoryDiff");
           taskHistoryDiffRow1.set("HISTORYID", taskHistoryRow.get("HISTORYID"));
           taskHistoryDiffRow1.set("COLUMNNAME", "PerOfCompletion");
           taskHistoryDiffRow1.set("PREV_VALUE", String.valueOf(oldPercentOfCompletion));
           taskHistoryDiffRow1.set("CURRENT_VALUE", "100");
           tasksHistoryDO.addRow(taskHistoryDiffRow1);
           Row taskHistoryDiffRow2 = new Row("TaskDetailsHistoryDiff");
           taskHistoryDiffRow2.set("HISTORYID", taskHistoryRow.get("HISTORYID"));
           taskHistoryDiffRow2.set("COLUMNNAME", "ActualEndTime");
           taskHistoryDiffRow2.set("CURRENT_VALUE", String.valueOf(System.currentTimeMillis()));
           tasksHistoryDO.addRow(taskHistoryDiffRow2);
           Row taskHistoryDiffRow3 = new Row("TaskDetailsHistoryDiff");
           taskHistoryDiffRow3.set("HISTORYID", taskHistoryRow.get("HISTORYID"));
           taskHistoryDiffRow3.set("COLUMNNAME", "StatusID");
           taskHistoryDiffRow3.set("PREV_VALUE", oldStatus);
           taskHistoryDiffRow3.set("CURRENT_VALUE", SDUtil.getStatusName(cancelStatusID, ""));
           tasksHistoryDO.addRow(taskHistoryDiffRow3);
       }

       ResourcesUtil.getInstance().add(tasksHistoryDO);
       // Guards the bulk set: when no task matched, there is no TaskDetails table to set.
       if(tasksObj.containsTable("TaskDetails")) 
       {
    	   tasksObj.set("TaskDetails", "STATUSID", cancelStatusID);
    	   tasksObj.set("TaskDetails", "PER_OF_COMPLETION", Integer.valueOf(100));
    	   tasksObj.set("TaskDetails", "ACTUALENDTIME", System.currentTimeMillis());
       }
       ResourcesUtil.getInstance().update(tasksObj);
   }
	
   /**
    * Checks that user fits userType and throws SDPAPIException with role name and user name when
    * it does not. ALL only needs an active user. TECH validates a technician for the site, COTECH
    * also for the group, and SUPGRP validates a group and fills in a missing id. An inactive user
    * or an unknown type leaves techCheck null and throws.
    */
   public void validateUserForUserType(String userType, JSONObject user, String roleName, Long siteID, Long groupID, boolean setTransValue) throws Exception 
   {
		Long techCheck = null;
		if ("ALL".equalsIgnoreCase(userType)) 
		{
			Boolean isUserActive = UserAdminUtil.getInstance().isActiveUser(user.optLong("id"));
			if (isUserActive) 
			{
				return;
		    }
		} 
		else if ("TECH".equalsIgnoreCase(userType))
		{
			techCheck = HdUserAdminUtil.getInstance().validateAndGetTechIdForAPI(user, siteID, null, null);
		} 
		else if ("COTECH".equalsIgnoreCase(userType))
		{
			techCheck = HdUserAdminUtil.getInstance().validateAndGetTechIdForAPI(user, siteID, groupID, null);
		} 
		else if ("SUPGRP".equalsIgnoreCase(userType)) 
		{
			techCheck = QueueUtil.getInstance().validateAndGetGroupIdForAPI(user, siteID, null);
			if (!user.has("id")) 
			{
				user.put("id", techCheck);
			}
		}

		if (techCheck == null) 
		{
			// The message uses the given name, or looks the name up by id, which must then be
			// present.
			throw new SDPAPIException(4001,
					roleName + "-" + (user.has("name") ? user.getString("name")
							: ServiceDeskUtil.getInstance().getUserName(user.getLong("id"))));
		} 
		else if(setTransValue) 
		{
			// Validation passed, so the request's allowed site and queue sets are intersected with
			// this user's.
			setAllowedSGAsTrans(userType, techCheck);
		}
	}
    
   /**
    * For ADD requests only, keeps the site and queue ids allowed by every validated user. The
    * first call seeds all sites plus 0L and all queues. Each call intersects the site set with the
    * user's Change sites and, for COTECH, the queue set with the user's queues. The sets live on
    * the request, so results accumulate: sites {0,1,2,3} with users allowed {1,2} and {2,3} end as
    * {2}.
    */
   private static void setAllowedSGAsTrans(String userType, Long techCheck) throws Exception 
   {
		APIRequest apiRequest = APIContext.getAPIRequest();
		if (!apiRequest.operation.equals(EntityOperation.ADD)) 
		{
			return;
		}

		Object[] sgArray = (Object[]) apiRequest.getTransientValue("ALLOWED_SG_VALUES");
		Set<Long> siteSet;
		Set<Long> queueSet;
		if (sgArray == null) 
		{
			siteSet = new HashSet(ServiceDeskUtil.getInstance().getAllSite().keySet());
		    queueSet = new HashSet(QueueUtil.getInstance().getAllQueues().keySet());
			siteSet.add(0L);
			sgArray = new Object[] { siteSet, queueSet };
			apiRequest.setTransientValue("ALLOWED_SG_VALUES", sgArray);
		}
		else 
		{
		   siteSet = (Set) sgArray[0];
		   queueSet = (Set) sgArray[1];
		}

		siteSet.retainAll(SiteUtil.getInstance().getUserSites(techCheck, "Change").keySet());
		if ("COTECH".equalsIgnoreCase(userType)) 
		{
			queueSet.retainAll(Arrays.asList(HdUserAdminUtil.getInstance().getUserQueueIDs(techCheck)));
		}
	}
    
    /**
     * Cached as CAN_EDIT_SCHEDULED per request. A stage given in the request decides alone, true
     * only for Planning. Otherwise the user needs edit permission on Planning and the change must
     * not be past Planning, a check made only when a workflow is set. Errors return false without
     * caching.
     */
    public boolean canEditDowntimeScheduleOnly(APIRequest apiRequest){	
		try{
			if(apiRequest.getTransientValue("CAN_EDIT_SCHEDULED")!=null)
				return (boolean)(apiRequest.getTransientValue("CAN_EDIT_SCHEDULED"));
			String planning_stage = "Planning";
			boolean can_edit_scheduled;
			if(apiRequest.getTransientValue("USER_GIVEN_STAGE") != null) {
				JSONObject userGivenStage = (JSONObject)apiRequest.getTransientValue("USER_GIVEN_STAGE");
				can_edit_scheduled = userGivenStage.optString("internal_name").equals(planning_stage);
			} else {
				JSONObject stageJson = (JSONObject)chgAdminOD.getChangeStagesFromInternalNames(planning_stage).get(0);
				EntityBeanObject parentChangeJson = (EntityBeanObject) getParentChangeJSON(apiRequest, null, Boolean.TRUE);
				boolean isStageCrossed = parentChangeJson.isNull("workflow")? false : accTheChg.isStageCrossed(parentChangeJson, planning_stage);
				boolean canEditStage = accTheChg.isUserHasSpecificPermission(null, parentChangeJson.getId(),stageJson.getLong("id") , APIContext.getLoggedInUserId(), "edit");
				can_edit_scheduled =  canEditStage && !isStageCrossed;
			}
			apiRequest.setTransientValue("CAN_EDIT_SCHEDULED", can_edit_scheduled);
			return can_edit_scheduled;
			
		}catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception in getting downtimes scheduled_time_edit_role ",e);
		}
		return false;
	}

	/**
	 * Cached as CAN_EDIT_ACTUAL per request. A given stage must be Release; otherwise the user
	 * needs edit permission on Release and the change must currently be in Release. Errors return
	 * false without caching.
	 */
	public boolean canEditDowntimeActualOnly(APIRequest apiRequest){	
		try{
			if(apiRequest.getTransientValue("CAN_EDIT_ACTUAL")!=null)
				return (boolean)(apiRequest.getTransientValue("CAN_EDIT_ACTUAL"));
			String release_stage = "Release";
			boolean can_edit_actual;
			if(apiRequest.getTransientValue("USER_GIVEN_STAGE") != null) {
				JSONObject userGivenStage = (JSONObject)apiRequest.getTransientValue("USER_GIVEN_STAGE");
				can_edit_actual = userGivenStage.optString("internal_name").equals(release_stage);
			} else {
				JSONObject stageJson = (JSONObject)chgAdminOD.getChangeStagesFromInternalNames(release_stage).get(0);
				EntityBeanObject parentChangeJson = (EntityBeanObject) getParentChangeJSON(apiRequest, null, Boolean.TRUE);
				boolean canEditStage = accTheChg.isUserHasSpecificPermission(null, parentChangeJson.getId(), stageJson.getLong("id") , APIContext.getLoggedInUserId(), "edit");
				boolean isChangeInReleaseStage = parentChangeJson.getJSONObject("stage").getString("internal_name").equals("Release");
				can_edit_actual = canEditStage && isChangeInReleaseStage;
			}	
			apiRequest.setTransientValue("CAN_EDIT_ACTUAL", can_edit_actual);
			return can_edit_actual;

		}catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception in getting downtimes actual_time_edit_role ",e.getMessage());
		}
			return false;
	}

	/**
	 * Checks the named descriptive fields of the bean. Outside bulk operations, a field present
	 * without an id throws SDPAPIException with its name. In a bulk operation, a present field
	 * instead gets the id of the old bean's close_details entry. Absent fields are ignored.
	 */
	public void validateDescField(String[] descriptiveFields, EntityBeanObject currentBean) throws Exception{

		APIRequest apiRequest = APIContext.getAPIRequest();

		for(String sub: descriptiveFields) {
			JSONObject currentdescField = currentBean.optJSONObject(sub);

			if(apiRequest != null && apiRequest.isBulkOperation() && currentdescField != null) {
				Long descFieldId = apiRequest.authInfo.oldBean.getJSONObject("close_details").getLong("id");
				currentdescField.put("id",descFieldId);
			}

			else if(currentdescField != null && !currentdescField.has("id")) {
				throw new SDPAPIException(4001, sub);
			}
		}
	}

	/**
	 * Writes one history row for an added attachment, unless FROM_COPY_CHANGE is set in
	 * MDHThreadLocal. Descriptive fields, notes and attachment fields get a new history object for
	 * the change in entityIDMap, replacing the one passed in. Any other case records
	 * ATT_Change_Details in the given historyDO. The diff has no previous value and the first
	 * attachment name as current, and it is saved here.
	 */
	public void addHistoryForAttachments(DataObject historyDO, DataObject newdo, Map<String, Long> entityIDMap, String operation) throws Exception{
		LOGGER.log(Level.INFO, "Adding history for attachments. EntityID Map: {0}", entityIDMap);
		if(MDHThreadLocal.getAdditionalInfo("FROM_COPY_CHANGE") != null) {
			return;
		}
		String columnName = null;
		if(entityIDMap != null && ( entityIDMap.containsKey("change_descriptive_field") || entityIDMap.containsKey("change_note") || entityIDMap.containsKey("change_attachment_field"))){
			String operationForHistory = operation;
			Long changeID = entityIDMap.get("change");
			Long userID = APIContext.getLoggedInUserId();
			historyDO = getInstance().initializeHistoryDO(changeID, userID, operationForHistory,null);
            if(entityIDMap.containsKey("change_descriptive_field")){
				Long descID = entityIDMap.get("change_descriptive_field");
				JSONObject descDetails = SDPAPIUtil.getJSONObjectForEntity("change_descriptive_field", descID, EntityOperation.GET, null, null, true, null);
				String descName = descDetails.getString("internal_name");
				// Attachment naming, for example roll_out_plan gives ATT_Change_ROLLOUTPLAN.
				columnName = getDescColumnNameForHistory(descName, true);
            }else if(entityIDMap.containsKey("change_note")){
				columnName = "ATT_Change_Note";
            }else if(entityIDMap.containsKey("change_attachment_field")){
				String attachmentFieldName = SDPAPIUtil.getEntityBeanObject("change_attachment_field",entityIDMap.get("change_attachment_field")).getString("internal_name");
				// Attachment fields use their internal name, for example uat_testplan gives
				// ATT_Change_uat_testplan.
				columnName = "ATT_Change_"+attachmentFieldName;
			}
        }
		else {
			columnName = "ATT_Change_Details";
        }
        Object currVal = newdo.getFirstValue("SDeskAttachment","ATTACHMENTNAME");
		getInstance().addHistoryDiffRow(columnName, null, currVal, historyDO);
        DataAccessUtil.getInstance().add(historyDO);
	}

	/**
	 * Only CONTENT diffs become history rows, named from the plan's NAME column; historyDO is
	 * saved after each such diff.
	 */
	public void addhistoryDiffForDescriptiveFields(List<FieldDiff> differingValues, DataObject historyDO, String operationName, DataObject newdo) throws Exception{
		for(FieldDiff fieldDiff : differingValues){
			if(fieldDiff.getFieldOrColName().equals("CONTENT")) {
					String planName = newdo.getRow("ChangeDescriptiveField").get("NAME").toString();
					LOGGER.log(Level.FINE, "Adding history for Plan: {0}", planName);
					String colName = getDescColumnNameForHistory(planName, false);
					getInstance().addHistoryDiffRow(colName, fieldDiff.getOldValue(), fieldDiff.getNewValue(), historyDO);
					DataAccessUtil.getInstance().add(historyDO);						
				}
			}
	}

	/**
	 * Maps a descriptive field name to its history column, and unknown names pass through.
	 * close_details gives CLOSEDESC for attachments but Close Comments otherwise. With fromAtt the
	 * prefix ATT_Change_ is added, so close_details gives ATT_Change_CLOSEDESC and an unknown name
	 * foo gives ATT_Change_foo.
	 */
	private String getDescColumnNameForHistory(String descName, boolean fromAtt) {

		String colName = descName;
		switch(descName){
			case "impact_details":colName = "IMPACTDESC";
				break;
			case "roll_out_plan":colName = "ROLLOUTPLAN";
				break;
			case "back_out_plan":colName = "BACKOUTPLAN";
				break;
			case "checklist":colName = "CHECKLIST";
				break;
			case "review_details":colName = "REVIEW";
				break;
			case "close_details":colName = fromAtt ? "CLOSEDESC" : "Close Comments";
				break;
			case "uat_description":colName = "UAT_DESC";
				break;
			case "release_description":colName = "RELEASE_DESC";
		}
		if (fromAtt) {
			colName = "ATT_Change_" + colName;
		}
		return colName;
	}
	
	/**
	 * Removes the stage's fields from obj when the user may not view the stage, as decided by
	 * authorizeUserOperation. If that call throws, viewPermission keeps its earlier value: true
	 * for the system user, false otherwise.
	 */
	public void scopeListData (APIRequest apiRequest, JSONObject stageJSON, JSONObject obj) throws Exception {
		Boolean viewPermission = false;
		HashMap nonLogin = (HashMap)apiRequest.getTransientValue("nonLogin");
		try {
		if(apiRequest.userId.equals(ServiceDeskUtil.getInstance().getSystemUser())) {
			viewPermission = true;
		}
		viewPermission = AccessTheChange.getInstance().authorizeUserOperation(stageJSON, obj, "view", nonLogin, Boolean.FALSE);		
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!viewPermission) {
			getInstance().removeFields(stageJSON, obj, null);
		}
	}

	/**
	 * Selects the change approval levels where userID is the approver, with a criterion on
	 * OBO_APPROVERID against null, limited to one change when changeId is given.
	 */
	public DataObject getChangeApprovalsDOForBackupApprover(Long userID, Long changeId) throws Exception{

		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
		sql.addSelectColumn(Column.getColumn("Change_ApprovalLevel", "ID"));
		sql.addSelectColumn(Column.getColumn("Change_ApprovalLevel", "LevelID"));
		sql.addJoin(new Join("ApprovalDetails", "ApprovalLevel", new String[]{"approval_level_id"}, new String[]{"id"}, 2));
		sql.addJoin(new Join("ApprovalLevel", "Change_ApprovalLevel", new String[]{"id"}, new String[]{"LevelID"}, 2));
		Criteria cri = new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), userID, 0);
		cri = cri.and(new Criteria(Column.getColumn("ApprovalDetails", "OBO_APPROVERID"), null, 1));
		if(changeId != null) {
			cri = cri.and(new Criteria(Column.getColumn("Change_ApprovalLevel", "EntityID"), changeId, 0));
		}
		sql.setCriteria(cri);
		return DataAccessUtil.getInstance().get(sql);
	}
	
	/**
	 * Returned without running, so callers can add columns and criteria. onlyCAB limits it to
	 * levels of the Approval stage, and only approval details not marked deleted are joined.
	 */
	public SelectQueryImpl getChangeToApprovalSql(boolean onlyCAB) throws Exception{
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Change_ApprovalLevel"));
		sql.addSelectColumn(Column.getColumn("Change_ApprovalLevel", "ID"));		
		sql.addJoin(new Join("Change_ApprovalLevel", "ApprovalDetails", new String[]{"LevelID"}, new String[]{"approval_level_id"}, 2));
		Criteria crit = new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"), false, 0);
		if (onlyCAB) {
			crit = crit.and(new Criteria(Column.getColumn("Change_ApprovalLevel", "StageID"), AccessTheChange.getInstance().getStageId("Approval"), 0));
		}
		sql.setCriteria(crit);
		return sql;
	}
	
	/**
	 * Only the first stage in stagesJSON decides. Its id selects the permission object, and a null
	 * entry uses the -1 entry. GET checks view, and any other operation checks edit. An empty
	 * array is never authorized.
	 */
	public boolean authorizeStageLinks(AuthInfo info, JSONArray stagesJSON, Map<String, FieldDiff> diff, EntityBeanObject changeBean, APIRequest apiRequest) throws Exception {
		
		Long changeId = changeBean != null ? changeBean.getId() : null;
		Long userId = apiRequest.userId;
		EntityOperation infoOperation = info.originalEntityOperation;

		JSONObject permission = accTheChg.getUIPermissionsForAllStages(changeId, userId);
		
		JSONObject stagePerm = null;
		// Only the first stage decides the permission
		if (stagesJSON.length() > 0) {
			JSONObject stageJSON = stagesJSON.getJSONObject(0);
			if (stageJSON==null) {
				stagePerm = permission.getJSONObject("-1");
			} else {
				String id = stageJSON.getString("id");
				stagePerm = permission.getJSONObject(id);
			}
			return stagePerm.optBoolean(EntityOperation.GET.equals(infoOperation) ? "view" : "edit");
		}
		return false;
	}

	/**
	 * Bundles the parent change and the stage permissions for the parent id for sub-API calls; the
	 * second getParentChangeJSON call reads the value cached by the first.
	 */
	public HashMap getChangeTransientObjectForApiCalls(APIRequest apiRequest) throws Exception {

		HashMap transientValue = new HashMap();
		transientValue.put("PARENT_CHANGE_JSON", getParentChangeJSON(apiRequest, null, Boolean.TRUE));
		JSONObject stagePerm = accTheChg.getUIPermissionsForAllStages(apiRequest.navigationInfo.getParentId(), apiRequest.userId, null,(EntityBeanObject)getInstance().getParentChangeJSON(apiRequest, null, Boolean.TRUE));
		transientValue.put("StagePermissions", stagePerm);
		return transientValue;
	}

	/**
	 * Returns a criterion on Change_StageDefinition.WFSTAGEID over the stage ids whose permission
	 * entry has permissionToCheck true, skipping the -1 entry; when no stage is allowed, the id
	 * array is empty.
	 */
	public Criteria getStageCriteriaForReferedEntityAllowedValues (APIRequest apiRequest, String permissionToCheck) throws Exception{

		long changeId = apiRequest.navigationInfo.getEntityIdInPath("change");
		JSONObject perms = accTheChg.getmodifiedPermissionForAllStages(changeId, apiRequest , Boolean.TRUE, Boolean.TRUE);
        Set<String> stages = perms.keySet();
		ArrayList<String> stageList = new ArrayList<>();
		for (String id: stages){
            if(!id.equals("-1") && perms.getJSONObject(id).optBoolean(permissionToCheck)){
            	stageList.add(id);
            }
		} 

		String[] stagesAllowed = stageList.toArray(new String[0]);
		
		Criteria stageCri = new Criteria(Column.getColumn("Change_StageDefinition", "WFSTAGEID"), stagesAllowed, 8);

		return stageCri;
	}

	/**
	 * Cached as PREAPPR_CTIDS and tied to ChangeTypeDefinition. On a miss, the ids of pre-approved
	 * change types are loaded, cached and then checked; being static, it needs no instance.
	 */
	public static boolean isChangePreApproved(Long ctID) throws Exception
	{
		LOGGER.log(Level.FINE, "ischangepreapproved() ctid::{0}", ctID);
		List tableNames = new ArrayList();
		tableNames.add("ChangeTypeDefinition");
		ArrayList ctypeList = (ArrayList)SDCacheUtil.getFromCache("PREAPPR_CTIDS", tableNames, true);
		if(ctypeList == null)
		{
			ArrayList apprCtList = new ArrayList<>();
			SelectQueryImpl selq = new SelectQueryImpl(Table.getTable("ChangeTypeDefinition"));
			selq.addSelectColumn(Column.getColumn("ChangeTypeDefinition", "CHANGETYPEID"));
			selq.addSelectColumn(Column.getColumn("ChangeTypeDefinition", "ISPREAPPROVED"));
			Criteria crit = new Criteria(Column.getColumn("ChangeTypeDefinition", "ISPREAPPROVED"), true, 0);
			selq.setCriteria(crit);
			DataObject daob = DataAccessUtil.getInstance().get(selq);
			Row row = null;
			for (Iterator iter = daob.getRows("ChangeTypeDefinition"); iter.hasNext();)
			{
				row = (Row)iter.next();
				apprCtList.add((Long)row.get("CHANGETYPEID"));                    
			}
			SDCacheUtil.addToCache("PREAPPR_CTIDS", apprCtList, tableNames);
			return apprCtList.contains(ctID);
		}
		LOGGER.log(Level.FINE, "ischangepreapproved() list::{0}", ctypeList);
			return ctypeList.contains(ctID);
	}

	/**
	 * Reads one page of up to 100 problem associations without problem details; a failed response
	 * gives an empty array.
	 */
	public JSONArray getAssociatedProblemMappingJsons (Long changeId, Long userId) throws Exception{
		String path = "changes/"+changeId+"/"+"problems";
		JSONObject listInfo = new JSONObject().put("row_count", 100);
		HashMap transientObj = new HashMap();
		transientObj.put("skipProblemDetails", "true");
		APIRequest apiReq = SDPAPIUtil.invokeListAPICall("change_problem_association", new JSONObject().put("list_info", listInfo), EntityLocator.getURIParseResult(path).navigationInfo, path, null, userId, true, false, null, null, transientObj, true);
		JSONArray probList = new JSONArray();
		if(apiReq.er.getResultJSON(EntityOperation.GET).has("response_status") && apiReq.er.getResultJSON(EntityOperation.GET).getJSONObject("response_status").getString("status").equals("failed")) 
			return probList;
		probList = apiReq.result.getResultJSON(EntityOperation.GET).getJSONArray("problems");
		return probList;
	}

	/**
	 * Reads one page of up to 100 requests that initiated the change, without work order details.
	 */
	public JSONArray getInitiatedByRequestMappingJsons (Long changeId, Long userId) throws Exception{
		String path = "changes/"+changeId+"/"+"initiated_by_requests";
		JSONObject listInfo = new JSONObject().put("row_count", 100);
		HashMap transientObj = new HashMap();
		transientObj.put("skipWorkOrderDetails", "true");
		APIRequest apiReq = SDPAPIUtil.invokeListAPICall("request_initiated_change", new JSONObject().put("list_info", listInfo), EntityLocator.getURIParseResult(path).navigationInfo, path, null, userId, true, false, null, null, transientObj, true);
		return apiReq.result.getResultJSON(EntityOperation.GET).getJSONArray("initiated_by_requests");
	}

	/**
	 * Same as above, for requests that the change initiated.
	 */
	public JSONArray getInitiatedRequestMappingJsons (Long changeId, Long userId) throws Exception{
		String path = "changes/"+changeId+"/"+"initiated_requests";
		JSONObject listInfo = new JSONObject().put("row_count", 100);
		HashMap transientObj = new HashMap();
		transientObj.put("skipWorkOrderDetails", "true");
		APIRequest apiReq = SDPAPIUtil.invokeListAPICall("request_caused_by_change", new JSONObject().put("list_info", listInfo), EntityLocator.getURIParseResult(path).navigationInfo, path, null, userId, true, false, null, null, transientObj, true);
		return apiReq.result.getResultJSON(EntityOperation.GET).getJSONArray("initiated_requests");
	}

	/**
	 * No list_info is passed, so paging follows the list API's own defaults.
	 */
	public JSONArray getAssociatedReleasesMappingJsons(Long changeId,Long userId) throws Exception{
		String path = "changes/"+changeId+"/"+"releases";
		APIRequest apiReq = SDPAPIUtil.invokeListAPICall("release_change_association",null, path, userId, true, false);
		return apiReq.result.getResultJSON(EntityOperation.GET).getJSONArray("releases");
	}

	/**
	 * Reads only projects whose initiated_by is change, first page of up to 100.
	 */
	public JSONArray getAssociatedProjectsInitiatedByChange(Long changeId,Long userId) throws Exception {
		String path = "changes/"+changeId+"/"+"projects";
		JSONObject search_criteria = new JSONObject().put("field","initiated_by")
							.put("condition","is")
							.put("value","change");
		JSONObject listInfo = new JSONObject().put("row_count",100)
							.put("search_criteria",search_criteria);
		APIRequest projectListReq = SDPAPIUtil.invokeListAPICall("change_project_association", listInfo,path, userId, true, false);
		return projectListReq.result.getResultJSON(EntityOperation.GET).getJSONArray("projects");
	}

	/**
	 * Deletes the given association records under the change path in one bulk operation.
	 */
	public void dissociateBulkAssociations (Long changeId, String fieldPathName, String entityName, JSONArray entityJsons, Long userId, boolean skipAuth) throws Exception{
		String path = "/changes/"+changeId+"/"+ fieldPathName;
		NavigationInfo navInfo = APIFrameworkUtil.getNavigationInfo(path);
		SDPAPIUtil.invokeBulkOperation(entityName, null, EntityOperation.DELETE, entityJsons, navInfo, null, null, skipAuth, false, null, null, userId, true, false, null, false, false);
	}
	
	public void disassociateBulkProject(Long changeId, JSONArray entityJsons, Long userId, boolean skipAuth) throws Exception{
		String path = "/changes/"+changeId+"/"+"projects";
		NavigationInfo navInfo = APIFrameworkUtil.getNavigationInfo(path);
		SDPAPIUtil.invokeBulkOperation("change_project_association", null, EntityOperation.DELETE, entityJsons, navInfo, path, "changes", skipAuth, false, null, null, userId, true, false, null, false, false);
	}
	
   /**
    * Default stage as defined on the change entity's stage field; getDefaultStatus does the same
    * for the status field.
    */
   public JSONObject getDefaultStage() throws Exception
   {
	  Entity entity = Entity.getByName("change");
	  Field field = entity.getFieldByName("stage");
	  return (JSONObject) ChangeAdminODAPIUtil.getInstance().getDefaultStage(field);
   }
   
   public JSONObject getDefaultStatus() throws Exception
   {
	  Entity entity = Entity.getByName("change");
	  Field field = entity.getFieldByName("status");
	  return (JSONObject) ChangeAdminODAPIUtil.getInstance().getDefaultStatus(field);
   }
   
	/**
	 * When the workflow leaves out some stages, ChangeWorkflowUtil handles their subentities. If
	 * the change's new stage is one of them, the change is moved back to the default stage and
	 * status.
	 */
	public void performActionsOnImpactedStages(Long changeId, Long workflowId, EntityEvent event) throws Exception
	{
		List<Long> changeIds = Arrays.asList(changeId);
		Map<String, ArrayList> stagesNotInWF = ChangeWorkflowUtil.getInstance().getStagesNotInWorkflow(workflowId, null);
		if(stagesNotInWF.isEmpty())
		{
			return;
		}
		ChangeWorkflowUtil.getInstance().performOperationOnImpactedSubentities(changeIds, stagesNotInWF);
		
		boolean isStageNotPresent = stagesNotInWF.get("id").contains(event.new_beanobj.getEntityBeanObject("stage").getId());
		if(isStageNotPresent)
		{
			resetImpactedIdsToDefaultStageStatus(changeIds,"/changes");
		}
	}
	
	/**
	 * Runs a bulk update as the system user, with a comment naming the new stage and status.
	 */
	public void resetImpactedIdsToDefaultStageStatus(List<Long> entityIds, String reqPath) throws Exception
	{
		Entity entity = Entity.getByPath(reqPath);
		JSONObject stageJson = getInstance().getDefaultStage();
		JSONObject statusJson = getInstance().getDefaultStatus();
		
		JSONObject inputData = new JSONObject()
				.put("stage", new JSONObject().put("id", stageJson.getString("id")))
				.put("status", new JSONObject().put("id", statusJson.getString("id")))
				.put("comment",SDPAPIUtil.getI18NString("workflow.update.status.comment",new Object[]{stageJson.getString("name"),statusJson.getString("name")}));


	SDPAPIUtil.invokeBulkUpdateAPI(entity.getName(), entityIds.toArray(new Long[0]), reqPath, inputData, ServiceDeskUtil.getInstance().getSystemUser(),false,false,false,false, null, false,Boolean.FALSE);
	}
    
    /**
     * Returns the change manager, owner and requester at indexes 0, 1 and 2, each null or a list
     * of id, first name and e-mail, with a blank e-mail stored as null. The result is kept in a
     * thread-local map under CMCOCRValues, which is not keyed by changeId, so while it is there,
     * calls for any change on the same thread return it.
     */
    public  ArrayList<ArrayList> getCmCoCrValues(Long changeId) throws Exception
    {
        
        HashMap hMapLcl = ChangeManagementUtil.thLocalRef.get();   
        if(hMapLcl == null){
           hMapLcl = new HashMap();
           ChangeManagementUtil.thLocalRef.set(hMapLcl);
           
        }   
        if(hMapLcl.get("CMCOCRValues") == null){
            DataObject dObj = cmQUtil.getCmCoCrDO(changeId);
            LOGGER.log(Level.FINE,"getCmCoCrValues(): dataobj "+ dObj);
            Row data = dObj.getRow("ChangeDetails");
            ArrayList<ArrayList> allVals = new ArrayList<ArrayList>(3);
            Long cmId = (Long)data.get("CHANGEMANAGERID");
            if (cmId != null){
               ArrayList cmVal = new ArrayList();
               cmVal.add(0, cmId);
               cmVal.add(1,dObj.getFirstValue("ChangeManager","FIRST_NAME"));
               String emailID = serviceDeskUtil.getUserEMailID(cmId);
               if("".equals(emailID)){
                   emailID = null;
               }
               cmVal.add(2, emailID);
               allVals.add(0,cmVal);
            }
            else{
                allVals.add(0, null);
            }
            Long techId = (Long)data.get("TECHNICIANID");
            if (techId != null){
                ArrayList coVal = new ArrayList();
                coVal.add(0, techId);
                coVal.add(1,dObj.getFirstValue("ChangeOwner","FIRST_NAME"));
                String emailID = serviceDeskUtil.getUserEMailID(techId);
                if("".equals(emailID)){
                    emailID = null;
                }               
                coVal.add(2, emailID);
                allVals.add(1,coVal); 
            }
            else{
                allVals.add(1, null); 
            }
            Long crId = (Long)data.get("INITIATORID");
            if (crId != null){
                ArrayList reqVal = new ArrayList();
                reqVal.add(0, crId);
                reqVal.add(1,dObj.getFirstValue("ChangeRequester","FIRST_NAME"));
                String emailID = serviceDeskUtil.getUserEMailID(crId);
                if("".equals(emailID)){
                    emailID = null;
                }
                reqVal.add(2, emailID);
                allVals.add(2,reqVal);
            }
            else{
                allVals.add(2, null); 
            }
            hMapLcl.put("CMCOCRValues", allVals);
            LOGGER.log(Level.FINE,"getCmCoCrValues() return cvals:"+ allVals);
            return allVals;
        }
        else{
            ArrayList allVals = (ArrayList)hMapLcl.get("CMCOCRValues");
            LOGGER.log(Level.FINE,"getCmCoCrValues() return cvals:"+ allVals);
            return allVals;
        }
    }
	
	/**
	 * Re-keys the three entries by role id, each wrapped in a one-element list to match the
	 * getChangeRoles layout; null entries are left out.
	 */
	public HashMap<Long,ArrayList> getCmCoCrValuesInHM(Long changeId) throws Exception
	{
		ArrayList<ArrayList> allVals = getCmCoCrValues(changeId);
		HashMap<Long,ArrayList> allValsHM = new HashMap<>(3);
		if(allVals.get(0) != null){
			ArrayList<ArrayList> cmList = new ArrayList<>();
			cmList.add(allVals.get(0));
			allValsHM.put(cmAdmin.getRoleID("ChangeManager"),cmList);
		}
		if(allVals.get(1) != null){
			ArrayList<ArrayList> coList = new ArrayList<>();
			coList.add(allVals.get(1));
			allValsHM.put(cmAdmin.getRoleID("ChangeOwner"),coList);
		}
		if(allVals.get(2) != null){
			ArrayList<ArrayList> crList = new ArrayList<>();
			crList.add(allVals.get(2));
			allValsHM.put(cmAdmin.getRoleID("ChangeRequester"),crList);
		}
		LOGGER.log( Level.FINE,"getCmCoCrValues() return cvals in hmap:"+ allValsHM);
        return allValsHM;
	}

	/**
	 * Stage ids taking part in the change's workflow, read from the id list of the participating
	 * stage details.
	 */
	public List<Long> getAllowedStageIds(EntityBeanObject changeBean) throws Exception {
		return (List<Long>)ChangeWorkflowUtil.getInstance().getParticipatingStagesDetailsAsMap(changeBean.getId(), changeBean).get("id");
	}

	/**
	 * A task stage criterion against the allowed ids, joined by OR with a STAGEID criterion
	 * against null.
	 */
	public Criteria getStageScopedWorklogCriteria(EntityBeanObject changeBean) throws Exception {
		List<Long> allowedStages = getAllowedStageIds(changeBean);
		Criteria stageCriteria = new Criteria(Column.getColumn("ChangeToTaskDetails", "STAGEID") , allowedStages.toArray(), 8);
		stageCriteria = stageCriteria.or(new Criteria(Column.getColumn("ChangeToTaskDetails", "STAGEID" ), null, 0));
		return stageCriteria;
	}

	/**
	 * For workflow-driven changes, counts tasks whose stage is not in the allowed list and returns
	 * true when any exist; other changes return false.
	 */
	public boolean checkAnyTaskPresentInRemovedStage(long changeId) throws Exception {
		List<String> fieldsRequired = new ArrayList<>(Arrays.asList( "id" ,"workflow"));
		JSONObject changeObj = getInstance().getFilteredChange(changeId, true, fieldsRequired);
		if(ChangeWorkflowUtil.getInstance().isWFDrivenStageEnabled(changeObj))
		{
			List<Long> allowedStages = getInstance().getAllowedStageIds((EntityBeanObject)changeObj);
			String reqPath = "/changes/" + changeId + "/tasks";
			JSONObject list_info = new JSONObject();
			JSONObject searchCriteriaJSON = new JSONObject();
			searchCriteriaJSON.put("field", "stage.id");
			searchCriteriaJSON.put("condition","not in");
			searchCriteriaJSON.put("values",allowedStages);
			list_info.put("get_total_count",Boolean.TRUE).put("search_criteria", searchCriteriaJSON).put("fields_required", new JSONArray().put("id"));
			APIRequest response = SDPAPIUtil.invokeListAPICall("change_task", list_info, reqPath, SDPAPIUtil.getCurrentUser(), true, false);
			Long totalCount = response.er.getResultJSON(EntityOperation.GET).getJSONObject("list_info").getLong("total_count");
			if(totalCount > 0l){
				return true;
			}
		}
		return false;
	}

	/**
	 * For workflow-driven changes, queries the change's charges joined through tasks to their
	 * stage, with STAGEID criteria against the allowed ids and against null; any row gives true,
	 * and other changes return false.
	 */
	public boolean checkAnyWorkLogPresentInRemovedStage(long changeId) throws Exception{
		List<String> fieldsRequired = new ArrayList<>(Arrays.asList( "id" ,"workflow"));
		EntityBeanObject changeBean = (EntityBeanObject) getInstance().getFilteredChange(changeId, true, fieldsRequired);
		if(ChangeWorkflowUtil.getInstance().isWFDrivenStageEnabled(changeBean))
		{
			List<Long> allowedStages = getInstance().getAllowedStageIds(changeBean);
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ChargesTable"));
			selectQuery.addSelectColumn(Column.getColumn("ChargesTable", "CHARGEID"));
			selectQuery.addSelectColumn(Column.getColumn("ChangeToTaskDetails", "STAGEID"));
			selectQuery.addJoin(new Join("ChargesTable" ,"ChangeToCharge" ,new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, 1));
			selectQuery.addJoin(new Join("ChargesTable" ,"TaskToCharge" ,new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, 1));
			selectQuery.addJoin(new Join("TaskToCharge" ,"ChangeToTaskDetails" ,new String[]{"TASKID"}, new String[]{"TASKID"}, 1));
			Criteria stageCriteria = new Criteria(Column.getColumn("ChangeToTaskDetails", "STAGEID" ),  allowedStages.toArray(), 9);
			stageCriteria = stageCriteria.and(new Criteria(Column.getColumn("ChangeToTaskDetails", "STAGEID" ), null, 1));
			selectQuery.setCriteria(stageCriteria.and(new Criteria(Column.getColumn("ChangeToCharge", "CHANGEID"), changeId, 0)));
			final List<Record> records = (List<Record>) Records.query(selectQuery).collect(RecordCollectors.toReadOnlyList());
			return !records.isEmpty();
		}
		return false;
	}

}
