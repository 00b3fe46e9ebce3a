package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.SDPAIEntity;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.bean.ZIAWOSuggestion;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class AIUtil {
	private static Logger logger = Logger.getLogger(AIUtil.class.getName());
	
	/**
	 * Builds the template recommendation for a request: AISuggestedTemplate plus either
	 * isSetRemindLater or canRecommendTemplate. The object stays empty when suggestion is not
	 * allowed or the checks fail.
	 */
	public static JSONObject getZiaRecommendation(Long woID){
		JSONObject ziaRecommendationObj = new JSONObject();
		try {
			SDPAIEntity entity = (SDPAIEntity) EntityBeanObject.getNewBeanObject(Entity.getByName("zia_action"));
			entity.setWorkOrder(woID);
			entity.setActionName("templateprediction");
			entity = ZIAAPIUtil.getZiaSuggestionScope(entity,true);
			JSONObject ziaObj = entity.getZiaScope();
			logger.log(Level.INFO, "ziaobj::{0}", ziaObj);
			Boolean canDoSuggestion = ziaObj.getBoolean("canDoSuggestion");
			Long ZiaSuggestedTemplate = null;
			if (canDoSuggestion) {
				SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
				sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
				sql.addSelectColumn(Column.getColumn("WorkOrder", "TITLE"));
				sql.addSelectColumn(Column.getColumn("WorkOrder", "TEMPLATEID"));
				sql.addSelectColumn(Column.getColumn("WorkOrder", "RECOMMEND_TEMPLATEID"));
				sql.addSelectColumn(Column.getColumn("WorkOrder", "IS_CATALOG_TEMPLATE"));
				sql.addSelectColumn(Column.getColumn("WorkOrder", "OBOID"));
				sql.addSelectColumn(Column.getColumn("WorkOrder", "REQUESTERID"));
				sql.addSelectColumn(Column.getColumn("WorkOrderToDescription", "WORKORDERID"));
				sql.addSelectColumn(Column.getColumn("WorkOrderToDescription", "FULLDESCRIPTION"));
				sql.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
				sql.addSelectColumn(Column.getColumn("WorkOrderStates", "STATUSID"));
				sql.addJoin(new Join("WorkOrder", "WorkOrderToDescription", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 2));
				sql.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 2));
				sql.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, 0));
				DataObject woDO = ResourcesUtil.getInstance().get(sql);
				String subject = woDO.getRow("WorkOrder").getString("TITLE");
				String desc = woDO.getRow("WorkOrderToDescription").getString("FULLDESCRIPTION");
				Long oldTempId = woDO.getRow("WorkOrder").getLong("TEMPLATEID");
				Long recommendedTemplateId = woDO.getRow("WorkOrder").getLong("RECOMMEND_TEMPLATEID");
				Long defaultTemplate = WOTemplateUtil.getInstance().getDefaultTemplateID();
				entity.setSubject(subject);
				entity.setContent(desc);
				boolean isSetRemindLater = ziaObj.getBoolean("isSetRemindLater");
				Long templateID = null;
				// With remind-later set, the template of the first recorded suggestion for this
				// request is read so it can be compared with the new prediction below.
				if (isSetRemindLater) {
					JSONObject search_cri = new JSONObject().put("field", "workorder").put("condition", "=").put("value", woID);
					JSONObject list_info = new JSONObject().put("search_criteria", search_cri);
					APIRequest newRequest = SDPAPIUtil.invokeListAPICall("zia_wo_suggestion", list_info, null, null,Boolean.valueOf(true), Boolean.valueOf(false));
					JSONObject resultObj = newRequest.er.getResultJSON(EntityOperation.GET);
					JSONArray suggestArray = (JSONArray) resultObj.get("zia_wo_suggestions");
					JSONObject jsonobj = suggestArray.getJSONObject(0);
					templateID = jsonobj.getLong("template");
				}
				APIRequest newRequest = SDPAPIUtil.invokeConvenienceOperation("zia_action", null, null, EntityOperation.ADD, entity, null, "templateprediction", null, Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false), null, false);
				entity = (SDPAIEntity) newRequest.result.getResultJSON(EntityOperation.ADD).getJSONObject("ziaaction");
				// Only a non-null predicted template is recorded as a suggestion and carried into
				// the checks below.
				if (entity.getTemplate() != null) {
					ZIAWOSuggestion suggestion = (ZIAWOSuggestion) EntityBeanObject.getNewBeanObject(Entity.getByName("zia_wo_suggestion"));
					suggestion.setTemplate(entity.getTemplate());
					suggestion.setWorkorder(entity.getWorkOrder());
					ZIAAPIUtil.recordZiaSuggestion(suggestion);
					ZiaSuggestedTemplate = entity.getTemplate();
					logger.log(Level.INFO, "template prediction completed::{0}", ZiaSuggestedTemplate);
				}
				Hashtable temptable = WOTemplateUtil.getInstance().getTemplatesHash(null, false);
				// A suggestion is surfaced only when the predicted template is still in the
				// templates hash, the request still has the default template, the prediction
				// differs from that template, and the request has no earlier recommended template.
				if ((ZiaSuggestedTemplate != null) && (temptable.containsKey(ZiaSuggestedTemplate)) && (oldTempId.compareTo(defaultTemplate) == 0) && (oldTempId.compareTo(ZiaSuggestedTemplate) != 0) && (recommendedTemplateId == null)) {
					Long loggedInUserID = ServiceDeskUtil.getInstance().getUserId();
					if (isSetRemindLater) {
						// A prediction equal to the one the user deferred keeps the remind-later
						// state; a different prediction drops the cached remind-later entry and is
						// offered as new.
						if (ZiaSuggestedTemplate.equals(templateID))
						{
							ziaRecommendationObj.put("isSetRemindLater", true);
						}
						else
						{
							isSetRemindLater = false;
							removeRemindLaterCache(woID, loggedInUserID);
						}
					}
					if (!isSetRemindLater) {
						Long requesterID = woDO.getRow("WorkOrder").getLong("REQUESTERID");
						boolean canRecommendTemplate;
						// A requester viewing their own request is never offered the
						// recommendation; a portal technician requester needs both listed roles,
						// and other requesters need the modify check to return 1.
						if (loggedInUserID.equals(requesterID))
						{
							canRecommendTemplate = false;
						}
						else if (MDHUsers.getInstance().isPortalTechnician(requesterID)) {
							String[] rolesToHave = { "CreateRequests", "ModifyRequests" };
							canRecommendTemplate = HdServiceDeskUtil.getInstance().isUserContainsRole(rolesToHave, requesterID, true);
						} else {
							canRecommendTemplate = HdServiceDeskUtil.getInstance().allowedToModifyRequest(woID, "Requester", woDO, false).equals(Long.valueOf(1L));
						}
						ziaRecommendationObj.put("canRecommendTemplate", canRecommendTemplate);
					}
					ziaRecommendationObj.put("AISuggestedTemplate", ZiaSuggestedTemplate);
				}
			}
		} catch (Exception e) {
			// Failures are logged only, so the caller gets whatever was added to the result before
			// the error, often an empty object.
			logger.log(Level.SEVERE, "Exception while getting Zia Recommendation", e);
		}
		return ziaRecommendationObj;
	}
	
	/**
	 * Prediction is skipped for mobile native requests, when the thread-local restriction flag is
	 * set, when category prediction is disabled, or when the bean already carries zia_properties,
	 * so one bean is predicted at most once.
	 */
	public static void handleZiaCategoryPrediction(WorkOrder woBean) {
		try {
			if (!MDHThreadLocal.isRequestFromSDPMobileNative()
					&& MDHThreadLocal.getAdditionalInfo("isCategoryPredictionRestricted") == null
					&& isZiaSuggestionEnabled("categoryprediction")
					&& !woBean.has("zia_properties")) {

				SDPAIEntity entity = (SDPAIEntity) EntityBeanObject.getNewBeanObject(Entity.getByName("zia_action"));
				entity.setSubject(woBean.getSubject());
				entity.setContent(woBean.getDescription());

				APIRequest newRequest = SDPAPIUtil.invokeConvenienceOperation("zia_action", null, null, EntityOperation.ADD, entity, null, "categoryprediction", null, false, false, false, false, null, false);
				APIResult result = newRequest.result;
				entity = (SDPAIEntity) result.getResultJSON(EntityOperation.ADD).getJSONObject("ziaaction");
				if (entity.getCategory() != null) {
					Long categoryID = entity.getCategory();
					JSONObject ziaPropObj = new JSONObject();
					JSONObject predictionObj = new JSONObject();
					JSONObject catObj = new JSONObject();
					catObj.put("id", categoryID);
					catObj.put("name", WorkOrderUtil.getInstance().categoryDefinition().get(categoryID));
					predictionObj.put("category", catObj);
					ziaPropObj.put("prediction", predictionObj);
					// The prediction is always stored, but the category is applied only when none
					// was set; ziaAppliedList marks that it was applied.
					if (woBean.getCategoryID() == null) {
						woBean.setCategoryID(categoryID);
						JSONArray ziaAppliedList = new JSONArray();
						ziaAppliedList.put(new JSONObject().put("category", categoryID));
						ziaPropObj.put("ziaAppliedList", ziaAppliedList);
					}

					woBean.put("zia_properties", ziaPropObj);
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while handling Zia Category Prediction", e);
		}
	}
	
	/**
	 * Creation picks the algorithm from the platform: FASTTEXT on 64-bit builds unless the OS name
	 * contains "windows server 2012", else WVCS. Other operations read the configured algorithm,
	 * using the template one for every action except categoryprediction.
	 */
	public static String getAlgorithm(String operation, String action)
			throws Exception {
		if(operation.equalsIgnoreCase("create"))
		{
			String algorithm = "WVCS";
			if(SDDataManager.getInstance().getBuildArchitecture().equals("64") && !(System.getProperty("os.name").toLowerCase().contains("windows server 2012")))
			{
				algorithm = "FASTTEXT";
			}
			return algorithm;
		}
		else if(action.equalsIgnoreCase("categoryprediction"))
		{
			return getAIProperty("category_algorithm");	
		}
		else
		{
			return getAIProperty("template_algorithm");
		}
		
	}
	
	/**
	 * True only when a template prediction is stored for the request and the suggestion scope
	 * allows it. A rejected template that differs from the stored one, or a suggested template
	 * that differs from it, gives false.
	 */
	public static boolean canPerformZiaSuggestion(JSONObject inputObject) throws Exception{
		Long woID = inputObject.getLong("woID");
		String action  = inputObject.getString("action");
		boolean internalCall = false;
		Criteria cri = new Criteria(Column.getColumn("AI_WOSuggestion", "WORKORDERID"), woID, 0);
		Long templateID = (Long) DBUtilities.getInstance().getResultObject("AI_WOSuggestion", cri, "TEMPLATEID");
		if(templateID != null)
		{
			// rejectedTempID is checked first, so ziaSuggestedTemplateId is ignored when both are
			// present.
			if(inputObject.has("rejectedTempID"))
			{
				Long rejectedTemplate = inputObject.getLong("rejectedTempID");
				if(!templateID.equals(rejectedTemplate))
				{
					logger.log(Level.INFO,"The rejected template ({0}) is different from the Zia predicted template ({1})" , new Object[]{rejectedTemplate, templateID});
					return false;
				}
			}
			else if (inputObject.has("ziaSuggestedTemplateId"))
			{
				Long ziaSuggestedTemplate = inputObject.getLong("ziaSuggestedTemplateId");
				if(!templateID.equals(ziaSuggestedTemplate))
				{
					logger.log(Level.INFO,"The request''s template ({0}) is different from the Zia predicted template ID ({1})" , new Object[]{ziaSuggestedTemplate, templateID});
					return false;
				}
				else
				{
					// Only a matching suggested template marks the scope lookup as an internal
					// call.
					internalCall = true;
				}
			}
			SDPAIEntity entity = (SDPAIEntity) EntityBeanObject.getNewBeanObject(Entity.getByName("zia_action"));
			entity.setActionName(action);
			entity.setWorkOrder(woID);
			JSONObject ziaObj = ZIAAPIUtil.getZiaSuggestionScope(entity,internalCall).getZiaScope();
			return ziaObj.getBoolean("canDoSuggestion");
		}
		else{
			logger.log(Level.INFO,"Zia has no template prediction for the request: {0}" , woID);
		}
		return false;
	
	}
	
	/**
	 * Maps the request locale to a supported language name; an unsupported locale or any error
	 * falls back to English.
	 */
	public static String getUserPreferredLocaleBasedLanguage(){
		String language = "English";
		try{
			HttpServletRequest request = SecurityUtil.getCurrentRequest();
			String userLang = String.valueOf(ResourcesUtil.getInstance().getLocale(request));
			if(!AIConstants.MLAP_SUPPORTED_LANGUAGES.containsKey(userLang)){
				return language;
			}
			return AIConstants.MLAP_SUPPORTED_LANGUAGES.get(userLang);
		}
		catch (Exception e) {
			logger.log(Level.SEVERE,"Error in getting the user preferred language. Hence going with default language - english", e);
			return language;
		}		
	}
	
	/**
	 * Returns "_" plus the key whose mapped name equals the language exactly, so a name mapped
	 * from key k gives "_k". English, case-insensitive, or an unmatched name gives an empty
	 * string.
	 */
	public static String getLanguageSuffix(String language){
		String suffix = "";
		if(!language.equalsIgnoreCase("english")){			
			for (Map.Entry<String, String> entry : AIConstants.MLAP_SUPPORTED_LANGUAGES.entrySet()) {
			    if(language.equals(entry.getValue())){
			    	return "_"+entry.getKey();
			    }
			}
		}		
		return suffix;
	}
	
	/**
	 * Filled from ZIA_ApprovalAction on the first call and reused afterwards; an action name with
	 * no row returns null.
	 */
	private static HashMap<String, Long> approvalActionMap = null;
	public static Long getApprovalActionId(String action) throws Exception{
		if(approvalActionMap==null){
			DataObject dataObject = DataAccessUtil.getInstance().get("ZIA_ApprovalAction", (Criteria) null);
			Iterator iterator = dataObject.getRows("ZIA_ApprovalAction");
			approvalActionMap = new HashMap<String, Long>();
			while(iterator.hasNext()){
				Row approvalActionRow = (Row) iterator.next();
				approvalActionMap.put(approvalActionRow.getString("ACTION_NAME"), approvalActionRow.getLong("ID"));
			}
		}		
		return approvalActionMap.get(action);
	}
	
	/**
	 * Every line of the file is split on commas only, so spaces around codes are kept. A missing
	 * file gives an empty list, and a read error keeps what was read before it.
	 */
	public static ArrayList<String> getZiaSupportedLanguages() {
		ArrayList<String> supportedLanguages = new ArrayList<>();
		try {
			String filePath = ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator + "ZIA" + File.separator + "dataset" + File.separator + "approval" + File.separator + "supported_languages.txt";
			if (new File(filePath).exists()) {
				try (FileReader fr = new FileReader(filePath);
						BufferedReader br = new BufferedReader(fr);) {
					String line;
					while ((line = br.readLine()) != null) {
						supportedLanguages.addAll(Arrays.asList(line.split(",")));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return supportedLanguages;
	}
	
	/**
	 * Each entry pairs the language name localized for the current user with its default name.
	 */
	public static ArrayList<JSONObject> getLanguagesToBeShown() throws Exception {       
        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		HashMap<String, String> unsortedlanguageMap = new HashMap<>();
		for (Map.Entry<String, String> entry : AIConstants.MLAP_SUPPORTED_LANGUAGES_I18N.entrySet()) {
			String language= bnd.getString(entry.getValue());
			unsortedlanguageMap.put(entry.getKey(), language);
		}
		List<Map.Entry<String, String>> entryList = new ArrayList<>(unsortedlanguageMap.entrySet());
		// Sorting on the localized names makes the order follow the user's language rather than
		// the keys.
		entryList.sort(Map.Entry.comparingByValue());
		ArrayList<JSONObject> languagesToBeShown = new ArrayList<>();
		for(Map.Entry<String, String> entry :entryList){
			
			JSONObject languageObj = new JSONObject();
			languageObj.put("i18n_value", entry.getValue());
			languageObj.put("default_value",AIConstants.MLAP_SUPPORTED_LANGUAGES.get(entry.getKey()));
			languagesToBeShown.add(languageObj);
			
		}	
		return languagesToBeShown;
	}
	
}
