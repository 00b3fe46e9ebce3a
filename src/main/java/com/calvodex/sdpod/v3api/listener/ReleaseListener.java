/*
 * Runs release-specific work around each database write of a release. Before an ADD, it fills
 * workflow, stage and status from the template and falls back to the template's stage and status
 * when validation fails. Before an ADD or a changing UPDATE, it sets the emergency flag, validates
 * stage and status and keeps completed_time in step. After the write, it records status comments
 * and stage start/end times, sends update notifications, resets approval levels and reconciles
 * stages when the workflow changes. Each step also goes to the per-stage listeners named in the
 * request's USER_GIVEN_STAGES transient value, looked up in a static map shared by all instances.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkflowBean;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.utils.ReleaseWorkflowUtil;
import com.calvodex.servicedesk.release.listener.ReleaseBaseListener;
import com.calvodex.servicedesk.release.utils.ReleaseAPIUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.servicedesk.release.utils.ReleaseConstants;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.workflow.builder.WorkflowProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReleaseListener implements com.calvodex.sdpod.v3api.listener.EntityListener
{
	
	private static Logger logger = Logger.getLogger(ReleaseListener.class.getName());
	/**
	 * Shared by every instance and replaced by each constructor call; it stays null until an
	 * instance has been built, which the static beforeDBEvent relies on.
	 */
	private static LinkedHashMap<String, ReleaseBaseListener> stageListenerMap = null;
	/**
	 * Stays null if getInstance throws, since the static block only logs that failure.
	 */
	private static com.calvodex.servicedesk.release.utils.ReleaseUtil releaseUtil = null;
	
	static
	{
		releaseUtil = null;	
		try
		{
			releaseUtil = com.calvodex.servicedesk.release.utils.ReleaseUtil.getInstance();
		}
		catch (Exception ex)
		{
			logger.log(Level.SEVERE, "Error getting instance of utils {0}", ex.getMessage());
		}
	}

	/**
	 * Reloads the stage-name-to-listener map so the lookups by stage name in both event methods
	 * resolve.
	 */
	public ReleaseListener() throws Exception
	{
			stageListenerMap = ReleaseAPIUtil.getInstance().getStageListeners();	
	}
	
	public void beforeDBEvent(com.calvodex.sdpod.v3api.listener.EntityEvent event) throws Exception 
	{
		String entity = event.getEntity().getName();
		EventType eventType = event.getType();
		APIRequest apiRequest = event.request;
		if (entity.equals("release"))
		{
			// Template defaults apply on ADD only when the request is not from a client, carries
			// no Referer, or has a Referer containing forwardTo=apidoc.
			if (eventType.equals(EventType.ADD) && (!apiRequest.requestPolicy.fromClient || apiRequest.getTransientValue("Referer") == null || apiRequest
					.getTransientValue("Referer").toString().contains("forwardTo=apidoc")))
			{
				// Expects the template properties map to be stored on the request before this
				// listener runs.
				HashMap templateProperties = (HashMap) apiRequest.getTransientValue("RELEASE_TEMPLATE_PROPERTIES");
				JSONObject defaultJSON = (JSONObject) templateProperties.get("DEFAULT_TEMPLATE_VALUES_FIELDS");	
				// Defaults are merged before validation so ValidateStageStatusandRemove checks the
				// filled stage and status.
				fillDefaultValuesForRelDefaultFields(event.new_beanobj,templateProperties,apiRequest);
				ValidateStageStatusandRemove(event.new_beanobj,defaultJSON);
				
			}
			// An UPDATE that changed no field skips validation and every stage listener.
			if (eventType.equals(EventType.ADD) || (eventType.equals(EventType.UPDATE) && event.differingValues.size() > 0))
			{
				// The emergency flag and completed_time are merged into the new bean here, so the
				// write that follows stores them.
				setIsEmergencyFlag(eventType, event.differingValues, event.new_beanobj);
				validateStageStatus(event);
				handleCompletedTime(eventType, event.differingValues, event.old_ro_beanobj, event.new_beanobj);
				
				// Each name must be a key of stageListenerMap, or the lookup returns null and the
				// call below throws.
				ArrayList userGivenStageList = (ArrayList) event.request.getTransientValue("USER_GIVEN_STAGES");
		 		if(userGivenStageList != null) {
		 			Iterator stageItr = userGivenStageList.iterator();
		 			while(stageItr.hasNext()) {
		 				String stageName = (String)stageItr.next();
		 				ReleaseBaseListener listenerInstance = stageListenerMap.get(stageName);
		 				listenerInstance.beforeDBEvent(event);
		 			}
		 		}
			}
		}
	}
	
	/**
	 * Runs the post-write steps in a fixed order: comments, stage times and notifications, then
	 * approval resets, stage listeners and workflow reconciliation.
	 */
	@Override
	public void afterDBEvent(com.calvodex.sdpod.v3api.listener.EntityEvent event) throws Exception 
	{
		String entity = event.getEntity().getName();
		EventType eventType = event.getType();		
		
		ArrayList userGivenStageList = (ArrayList) event.request.getTransientValue("USER_GIVEN_STAGES");
		ReleaseBaseListener listenerInstance = null;
		
		// Names such as move_to_trash and restore_from_trash mark trash operations, which take
		// their own branches below.
		String convOperationName = event.request.convenienceOperationName;
		if (entity.equals("release"))
		{
			if (eventType.equals(EventType.ADD) || (eventType.equals(EventType.UPDATE) && event.differingValues.size() > 0))
			{
	 			handleStatusComment(event);
	 			updateStageActualTimes(event);
	 			handleCommonNotifications(event);
	 			
	 			if (eventType.equals(EventType.UPDATE))
	 			{
				if(event.differingValues.containsKey("stage"))
				{
					// Boolean.parseBoolean returns false for a missing or non-"true" value, so a
					// stage change resets approval levels unless the config is exactly "true".
					boolean restrictResetLevels = Boolean.parseBoolean(com.calvodex.servicedesk.release.utils.ReleaseUtil.getInstance().getReleaseConfig("ReleaseApprovals", "RestrictResetLevels"));
					if(!restrictResetLevels)
					{
						handleApprovalLevelReset(event.new_beanobj);
					}
				}
				else if(event.differingValues.containsKey("workflow"))
				{
					// A workflow change with no stage change always resets the levels, whatever
					// the config.
					handleApprovalLevelReset(event.new_beanobj);
				}
				} 
	 			if (userGivenStageList != null)
	 			{
	 				Iterator stageItr = userGivenStageList.iterator();
		 			while (stageItr.hasNext())
		 			{
		 				String stageName = (String) stageItr.next();
		 				listenerInstance = stageListenerMap.get(stageName);
		 				listenerInstance.afterDBEvent(event);
		 			}
	 			}
				if (eventType.equals(EventType.UPDATE) && event.differingValues.containsKey("workflow"))
				{
					// Clearing the workflow also deletes the release's current workflow statement
					// rows; the reconcile call below then does nothing, as it needs a non-null
					// workflow.
					if (event.new_beanobj.isNull("workflow"))
					{
						resetCurrentWorkflowStatement(event.request.entityId);
					}
					resetStageDetailsBasedOnWorkflowChange(event, null);
				}
			}			
			
			if("restore_from_trash".equals(convOperationName))
			{
				// Passing the operation name lets a restore reset the stage even for web-client
				// requests.
				resetStageDetailsBasedOnWorkflowChange(event, convOperationName);
			}
			
			if(eventType.equals(EventType.ADD) || eventType.equals(EventType.UPDATE))
			{
				WorkflowProcessor.getInstance().handleWFPostActivities(event.request, event.new_beanobj, event.differingValues);
			}
			// Trash moves are forwarded to the SUBMISSION stage listener, whether or not any
			// fields changed.
			if("move_to_trash".equals(convOperationName) || "restore_from_trash".equals(convOperationName))
			{
				stageListenerMap.get(ReleaseAdminUtil.ReleaseStages.SUBMISSION.getInternalName()).afterDBEvent(event);
			}
		}
		else if (entity.equals("release_to_release_role") && !event.request.isSubRequest() && userGivenStageList != null)
 		{
				listenerInstance = stageListenerMap.get(userGivenStageList.get(0));
 				listenerInstance.afterDBEvent(event);
		}
	}
	
	/**
	 * Deletes every ReleaseWorkflowStatement row of the release; a failure is printed and does not
	 * stop the rest of afterDBEvent.
	 */
	private void resetCurrentWorkflowStatement(Long releaseId)
	{	
		Criteria delCriteria = new Criteria(Column.getColumn("ReleaseWorkflowStatement", "RELEASEID"), releaseId, 0);
		try 
		{
			DataAccessUtil.getInstance().delete(delCriteria);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}	
	}
	
	/**
	 * Does nothing without a stage. With a workflow, it deletes the current stage's approval
	 * levels directly; without one, it calls the reset_levels action as the system user.
	 */
	private void handleApprovalLevelReset(EntityBeanObject releaseBean) throws Exception 
	{
		EntityBeanObject stage = releaseBean.getEntityBeanObject("stage");
		if(stage!=null){
		EntityBeanObject workflow = releaseBean.getEntityBeanObject("workflow");	
		
		if(workflow != null){
		
		ReleaseUtil.getInstance().deleteStageApprovalLevels(releaseBean.getId(),stage.getId());
		}else{
		
			String approvalLevelURL = new StringBuilder().append("/releases/").append(releaseBean.getId()).append("/").append("approval_levels").toString();
			// For stage ID 5 the input is {'approval_level':{'stage':[5]}}; org.json accepts the
			// single quotes.
			JSONObject inputData = new JSONObject("{'approval_level':{'stage':"+new JSONArray().put(stage.getId())+"}}");
			SDPAPIUtil.invokeAPICall("release_approval_level", null, EntityOperation.UPDATE, inputData, SDPAPIUtil.getNavigationInfo(approvalLevelURL), "reset_levels", null, false, false, false, ServiceDeskUtil.getInstance().getSystemUser(),false,null,false);
		}
		}
	}

	public boolean isNotificationNeededForDeleteFailure() {
		return false;
	}
	
	/**
	 * Hands raw DataObject writes to the COMMON stage listener; it needs stageListenerMap, which
	 * is filled only by a constructor call.
	 */
	public static void beforeDBEvent(APIRequest apiRequest, DataObject dataObj) throws Exception 
	{
		stageListenerMap.get(ReleaseAdminUtil.ReleaseStages.COMMON.getInternalName()).beforeDBEvent(dataObj, apiRequest);
	}
	
	/**
	 * On ADD or a status change, inserts one ReleaseStatusComments row with the release's current
	 * stage and status; both beans must be present or getId throws.
	 */
	private static void handleStatusComment(com.calvodex.sdpod.v3api.listener.EntityEvent event) throws Exception
	{

		if(EventType.ADD.equals(event.getType()) || event.differingValues.containsKey("status")) 
		{
			EntityBeanObject newBean = event.new_beanobj;
			Long stage = newBean.getEntityBeanObject("stage").getId();
			Long status = newBean.getEntityBeanObject("status").getId();
			
			Row stsCommentsRow = new Row("ReleaseStatusComments");
			stsCommentsRow.set("RELEASEID", newBean.getId());
			stsCommentsRow.set("STAGEID", stage);
			stsCommentsRow.set("STATUSID", status);
			// optString yields an empty string when no comment was sent.
			stsCommentsRow.set("COMMENTS",newBean.optString("comment"));				
			stsCommentsRow.set("COMMENTEDON", System.currentTimeMillis());
			stsCommentsRow.set("COMMENTEDBY", APIContext.getLoggedInUserId());
			
			DataObject dataObj = ResourcesUtil.getInstance().constructDataObject();
			dataObj.addRow(stsCommentsRow);
			ResourcesUtil.getInstance().add(dataObj);
		}
	}
	
	/**
	 * Keeps one stage_data record per stage with the times the release entered and left it.
	 */
	private static void updateStageActualTimes(EntityEvent event) throws Exception
	{
		EventType eventType = event.getType();
		if(EventType.ADD.equals(eventType) || EventType.UPDATE.equals(eventType))
		{
			JSONObject currentTime = new JSONObject().put("value", System.currentTimeMillis());
			EntityBeanObject oldBean = event.old_ro_beanobj;
			EntityBeanObject newBean = event.new_beanobj;
					
			// There is no old bean on ADD, so the old stage ID is null there.
			Long oldStageId = ((oldBean != null) ? oldBean.getEntityBeanObject("stage").getId() : null);
			Long newStageId = newBean.getEntityBeanObject("stage").getId();
			
			// True on ADD or on a stage change; the loop clears it when a record for the new stage
			// already exists, which prevents a duplicate.
			boolean isNewStage = (eventType.equals(EventType.ADD) || (eventType.equals(EventType.UPDATE)) && event.differingValues.containsKey("stage"));
			
			// Changing stage case
			if(EventType.UPDATE.equals(eventType) && event.differingValues.containsKey("stage"))
			{
				// Fetches the records of both the new and the old stage in one list call; " OR
				// ".trim() passes "OR".
				JSONObject searchCriteria = RuleParser.combine(RuleParser.getCriteriaObject("stage", newStageId, 0), RuleParser.getCriteriaObject("stage", oldStageId, 0), " OR ".trim());
				JSONArray fieldsRequired = new JSONArray(Arrays.asList(new String[]{"id", "stage", "actual_start_time", "actual_end_time"}));
				String reqPath = "/releases/"+newBean.getId()+"/stage_data";
				// At most 100 stage_data rows are read.
				JSONObject listInfo = new JSONObject().put("search_criteria", searchCriteria).put("row_count", 100).put("fields_required",fieldsRequired);
				APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("release_stage_data", listInfo, reqPath, null, true, false);
				if(apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS))
				{
					JSONArray stageDataArray = apiRequest.er.getResultJSON(EntityOperation.GET).getJSONArray("stage_data");
					for(int i = 0; i < stageDataArray.length(); i++)
					{
						JSONObject stageData = stageDataArray.getJSONObject(i);
						Long stageDataId = stageData.getLong("id");
						Long stageId = stageData.getJSONObject("stage").getLong("id");
						boolean needUpdate = false;
						// Times are set only when missing, so re-entering a stage keeps its first
						// start time and leaving it again keeps its first end time.
						if(stageId.equals(oldStageId))
						{
							JSONObject actualEndTime = stageData.optJSONObject("actual_end_time");
							if(actualEndTime == null)
							{
								stageData.put("actual_end_time", currentTime);
								needUpdate = true;
							}
						}
						else if(stageId.equals(newStageId))
						{
							JSONObject actualStartTime = stageData.optJSONObject("actual_start_time");
							if(actualStartTime == null)
							{
								stageData.put("actual_start_time", currentTime);
								needUpdate = true;
							}
							isNewStage = false;
						}
						if(needUpdate)
						{
							APIRequest apiStageRequest = SDPAPIUtil.invokeUpdateAPI("release_stage_data", stageDataId, 
																	"/releases/"+newBean.getId()+"/stage_data/"+stageDataId, stageData, 
																	ServiceDeskUtil.getInstance().getSystemUser(), true, true, false, false, null, false, false);
							// A failed update is only logged; the release write has already
							// happened.
							if(apiStageRequest.er.getFinalStatus() == MessageType.FAILED)
							{
								logger.log(Level.SEVERE, "Updating actual start/end times to stage data failed for release stage data with ID {0}", stageDataId);
							}
						}
					}
				}
			}
			// Example: moving from stage 2 to stage 3 with no record for 3 sets stage 2's end
			// time, keeps isNewStage true, and adds a record for 3 starting now.
			if(isNewStage)
			{
				JSONObject stageData = new JSONObject().put("stage", (new JSONObject()).put("id", String.valueOf(newStageId)))
														.put("actual_start_time", currentTime);
				String reqPath = "/releases/"+newBean.getId()+"/stage_data";
				APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("release_stage_data", reqPath, stageData, ServiceDeskUtil.getInstance().getSystemUser(), true, false, false, false, null, false, false);
				if(apiRequest.er.getFinalStatus() == MessageType.FAILED)
				{
					logger.log(Level.SEVERE, "Adding release stage data failed for release with ID {0} , stage ID => {1}", new Object[]{newBean.getId(),newStageId});
				}
			}
		}
	}
	
	/**
	 * On ADD or a template change, copies is_emergency from the template as the release's
	 * emergency value; optBoolean gives false when the template lacks it.
	 */
	private void setIsEmergencyFlag(EventType eventType, Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws SDPAPIException {
		if (EventType.ADD.equals(eventType) ||  (diff != null &&  diff.containsKey("template")) )
		{
			// Reads the template properties from the request in APIContext, not from the event
			// passed in.
			HashMap templateProperties = (HashMap) APIContext.getAPIRequest().getTransientValue("RELEASE_TEMPLATE_PROPERTIES");
			Boolean isEmergency = ((JSONObject) templateProperties.get("RELEASE_TEMPLATE_ASSOCIATED_FIELDS")).optBoolean("is_emergency");
			JSONObject isEmergencyJSON = new JSONObject();
			isEmergencyJSON.put("emergency",isEmergency);
			currentBean.merge(isEmergencyJSON);
		}
	}

	/**
	 * A new stage or status must be a status of the stage, and both must be allowed by a workflow
	 * that restricts the release to its own stages.
	 */
	private void validateStageStatus(EntityEvent event) throws Exception
	{
		// Only a changed stage or status is validated; the workflow checks run only when the
		// workflow drives stages.
		if(releaseUtil.isStageStatusChanged(event.new_beanobj, event.old_ro_beanobj))
		{
			releaseUtil.validateReleaseStageStatus(event.differingValues, event.new_beanobj);
			if(ReleaseWorkflowUtil.getInstance().isWFDrivenStageEnabled(event.new_beanobj))
			{
				releaseUtil.validateStageInWorkFlow(event.new_beanobj);
				releaseUtil.validateStatusInWorkFlow(event.new_beanobj);
			}
		}
	}

	/**
	 * Example: moving from a closed-completed status to an open one sets completed_time to null,
	 * and moving into a closed-completed status stamps the current time; other changes leave it
	 * alone.
	 */
	private void handleCompletedTime(EventType eventType, Map<String, FieldDiff> diff, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception
	{
		if(releaseUtil.isStageStatusChanged(newBean, oldBean))	
		{
			boolean isOldStatusClosed = false, isNewStatusClosed = false;
			// There is no old bean on ADD, so it counts as not closed.
			if(oldBean != null)
			{
				isOldStatusClosed = releaseUtil.isClosed_Completed(oldBean);
			}
			isNewStatusClosed = releaseUtil.isClosed_Completed(newBean);
			
			// When moving from closed_completed to another stage/status
			if(isOldStatusClosed && !isNewStatusClosed)
			{
				newBean.merge(new JSONObject().put("completed_time", JSONObject.NULL));
			}
			// Setting completed_time when moving to a closed completed status
			if(isNewStatusClosed)
			{
				newBean.merge(new JSONObject().put("completed_time", new JSONObject().put("value", System.currentTimeMillis())));
			}
		}
	}
	
	private void fillDefaultValuesForRelDefaultFields(EntityBeanObject newBean, HashMap templateProperties, APIRequest apiRequest) throws SDPAPIException{
		
		JSONObject defaultValueJSON = (JSONObject) templateProperties.get("DEFAULT_TEMPLATE_VALUES_FIELDS");
		
		// If the template has no workflow, opt returns null and put stores nothing, so the merge
		// adds no workflow.
		if(!newBean.has("workflow")){
			JSONObject wfJSON = new JSONObject();
			wfJSON.put("workflow", ((JSONObject) templateProperties.get("RELEASE_TEMPLATE_ASSOCIATED_FIELDS")).opt("workflow"));
			newBean.merge(wfJSON);
		}
	
		// A stage or status field is filled only when the request left it out and the template's
		// defaults have a value for it.
		Iterator relDefFields = ReleaseConstants.STAGE_STATUS_FIELDS.iterator();
		while(relDefFields.hasNext()){
			
			String field = (String)relDefFields.next();
			if(!newBean.has(field) && defaultValueJSON.has(field)){
				JSONObject tempJSON = new JSONObject();
				tempJSON.put(field, defaultValueJSON.opt(field));
				newBean.merge(tempJSON);
			}
			
		}
		 
	}
	
	/**
	 * A user-given stage is left for validateStageStatus to check later. Otherwise, an invalid
	 * default stage or status is replaced with the template's values.
	 */
	private void ValidateStageStatusandRemove(EntityBeanObject new_beanobj, JSONObject defaultJSON) {

			if (new_beanobj.isUserGivenField("stage"))
			{
				return;
			}

			try
			{
				releaseUtil.validateReleaseStageStatus(null, new_beanobj);
			}
			catch (Exception e)
			{
				// Any validation exception replaces the stage and status with the template
				// defaults.
				new_beanobj.put("stage",defaultJSON.opt("stage"));
				new_beanobj.put("status",defaultJSON.opt("status"));
			}
	}

	/**
	 * Sends Release_Updated only for UPDATE operations, judged by the request's operation rather
	 * than the event type, and skips it when only roles changed.
	 */
	private void handleCommonNotifications(EntityEvent event) throws Exception 
	{
		APIRequest apiRequest = event.request;
		Long entityID = event.new_beanobj.getId();
		EntityOperation  operation = apiRequest.operation;
		if(EntityOperation.UPDATE == operation) 
		{
			EntityBeanObject relObj = event.new_beanobj;
			if(((event.differingValues != null) && (event.differingValues.size() == 1) && event.differingValues.containsKey("roles"))) 
			{
				return;
			} 
			else 
			{
				ReleaseUtil.getInstance().notifyUsingTemplate("Release_Updated",relObj,entityID,null,null);
			}
		}
	}
	
	/**
	 * Runs only when the new workflow allows ONLY_WF_STAGES; stages that conflict between the old
	 * and new workflow get their tasks cancelled and their approvals invalidated, and the change
	 * is written to history.
	 */
	private void resetStageDetailsBasedOnWorkflowChange(EntityEvent event, String convOperationName) throws Exception
	{
		// A missing or null old workflow passes null as the old side of the conflict check.
		WorkflowBean oldWFBean = ((event.old_ro_beanobj != null) && !event.old_ro_beanobj.isNull("workflow")) ? (WorkflowBean)event.old_ro_beanobj.get("workflow") : null ;
		if(event.new_beanobj.has("workflow") && !event.new_beanobj.isNull("workflow"))
		{
			WorkflowBean newWFBean = (WorkflowBean) event.new_beanobj.get("workflow");
			long releaseId = event.new_beanobj.getLong("id");
			
			boolean isStageStatusRestricted = newWFBean.getString("allowed_stages_config").equals("ONLY_WF_STAGES");
			if(isStageStatusRestricted)
			{
				List<Long> conflictingStages = ReleaseUtil.getInstance().getConflictingStages(oldWFBean,newWFBean);
				ReleaseUtil.getInstance().checkAndCancelTasks(releaseId, conflictingStages);
				ReleaseUtil.getInstance().invalidateAllApprovals(releaseId,conflictingStages);
				ReleaseUtil.getInstance().addWorkflowHistoryInModule(releaseId,ReleaseUtil.getInstance().getStageNames(conflictingStages));
				// The release goes back to its default stage and status only for a restore or a
				// request not from the web client, and only when its current stage is among the
				// conflicting stages.
				if("restore_from_trash".equals(convOperationName) || !SDPAPIUtil.fromWebClient(event.request))
				{
				boolean isStageNotPresent = conflictingStages.contains(event.new_beanobj.getEntityBeanObject("stage").getId());
				if(isStageNotPresent) 
					{
						ReleaseUtil.getInstance().resetToDefaultStageStatus(Collections.singletonList(releaseId));
					}	
				}
			}	
		}
	}
}
