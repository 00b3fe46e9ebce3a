package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAddAPIUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import com.calvodex.servicedesk.workorder.util.WorkOrderValidationUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Vector;
import org.json.JSONObject;

public class WorkOrderHandler extends DefaultEntityHandler{

	

	/**
	 * Narrows the allowed values for a field that refers to another entity. A supported "for"
	 * parameter is checked first and may return at once. Any early return skips every later step,
	 * including the group, site, sla and technician adjustments.
	 */
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long referringEntityId, Field referringField, JSONObject referEntJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest)throws Exception{
		Criteria returnCrit = baseCrit;
		String refname = referringField.getName();
		//Checks the roles and its corresponding types defined for allowed values
		InputData inputData = apiRequest.inputData;
		if(inputData != null && inputData.getInputJSON() != null && inputData.getInputJSON().has("for")){
			String forParam = inputData.getInputJSON().optString("for");
			if(forParam != null && !"".equals(forParam)){
				ArrayList allowedForAttributes = WorkOrderAPIUtil.getInstance().getSupportedForParamForAllowedValues();
				if(allowedForAttributes != null && allowedForAttributes.contains(forParam)){
					ArrayList<String> typeSpecificRoles = WorkOrderAPIUtil.getInstance().getRolesBasedOnTypeForAllowedValues(forParam);
					// If the type has no roles, or the field is not in the special list, control
					// falls through to the field-name rules below with returnCrit still equal to
					// baseCrit.
					if(typeSpecificRoles != null && typeSpecificRoles.size() > 0){
						//Authorizing user to check for the 'forParam' passed in input
						Boolean isRoleAuthorizedForType = WorkOrderAPIUtil.getInstance().authorizeRoleForType(typeSpecificRoles,forParam,apiRequest.userId);
						// A caller whose roles do not cover this "for" value gets error 4001
						// naming the "for" parameter.
						if(!isRoleAuthorizedForType){
							WorkOrderAPIUtil.getInstance().logWarningMessage(this, "User doesn't have permission for the specified context param");
							throw new SDPAPIException(4001,"for");
						}
						ArrayList splFieldsForAllowedValues = WorkOrderAPIUtil.getInstance().getFieldsForSeparateAllowedValuesHandling(forParam);
						if(splFieldsForAllowedValues != null && splFieldsForAllowedValues.contains(refname)){
							// on_behalf_of is limited to requesters and then returned at the end
							// of this block. The OBO configuration rules further down are never
							// reached for it.
							if("on_behalf_of".equals(refname)){
								returnCrit = returnCrit.and(WorkOrderAPIUtil.getInstance().getCritfrReqstrOnly());
							}
							else if("template".equals(refname)){
								// Replaces the base criteria entirely with the rule-specific
								// template criteria.
								return WorkOrderAPIUtil.getInstance().getTemplateAllowedValuesCriteriaForRules();
							}
							else if("request_business_rule_unique_group".equals(forParam)){
								// This branch tests forParam rather than the field name, so it
								// covers every special-handled field other than on_behalf_of and
								// template. The subquery keeps one queue per queue name: it takes
								// the smallest QUEUEID in each QUEUENAME group under the current
								// criteria. For example, two queues with the same name and ids 5
								// and 9 leave only 5 offered.
								final SelectQuery subQuery = new SelectQueryImpl(Table.getTable("QueueDefinition"));
								subQuery.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID").minimum());
								subQuery.setCriteria(returnCrit);
								subQuery.setGroupByClause(new GroupByClause(Collections.singletonList(Column.getColumn("QueueDefinition", "QUEUENAME"))));
								MDHSettings.getInstance().updateHelpdeskCriteria(subQuery);
								final DerivedColumn derivedColumn = new DerivedColumn("QUEUEID", subQuery);
								return new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), (Object)derivedColumn, 8);
							}
							return returnCrit;
						}
					}
				}
				else{
					
					// The migration context applies only to the system user on a request not made
					// from a client. Template is then limited to "Default Service Item", and every
					// other field returns null.
					if("request_custom_filter_migration".equals(forParam) && HdServiceDeskUtil.getInstance().getSystemUser().equals(apiRequest.userId) &&
							!apiRequest.requestPolicy.fromClient){
						if("template".equals(refname)){
							Criteria cri = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), "Default Service Item", 1);
							return cri;
						}
						return null;
					}
					else if("operational_hours".equals(forParam) && (HdServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("SDSiteAdmin") || HdServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("SDAdmin"))){
						return WorkOrderAPIUtil.getInstance().getCriteriaForOperHrsSite(returnCrit, apiRequest);
					}
					else if("request_share".equals(forParam) && "group".equals(refname)){
						// Ignores baseCrit and lists every group whose ISDELETED is false.
						return new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), false, 0, false);
					}
				}
			}
		}
		if("requester".equals(refname) || "on_behalf_of".equals(refname) || "editor".equals(refname)){
			Criteria onlyRequesterCriteria = WorkOrderAPIUtil.getInstance().getCritfrReqstrOnly();
			Criteria moduleCriteriaForUser = null;
			if(refname.equals("on_behalf_of")){
				// Technicians may pick any requester as on-behalf-of. Other users are further
				// limited by the OBO configuration for their user id.
				if("technician".equalsIgnoreCase(HdServiceDeskUtil.getInstance().getUserType(apiRequest.userId))){
					moduleCriteriaForUser = onlyRequesterCriteria;
				}else{
					moduleCriteriaForUser = onlyRequesterCriteria.and(getCriteriaforOBOConfig(apiRequest.userId));
				}
			}else if(refname.equals("requester")){
				Criteria siteCriteria = null;
				String requesterSearchConfig = (String)GlobalConfigUtil.getInstance().getGlobalConfigValue("RequesterSearch", "RequesterFeatures");
				Boolean canIncludeTechAsRequester = false;
				WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
				if(woTransObj != null){
					canIncludeTechAsRequester = woTransObj.getCanIncludeTechnicianAsRequester();
					// An internal call that sets the system user as requester returns null here.
					if(woTransObj.getIsInternalAPICall() && woTransObj.getIsSystemUserAsRequester()){
						return null;
					}
				}
				// Technicians stay selectable as requesters when RequesterSearch is unset, is
				// "All", or the transient object allows it. In that case baseCrit is returned
				// unchanged.
				boolean showTechniciansAsRequester = (requesterSearchConfig == null || requesterSearchConfig.equals("All") || canIncludeTechAsRequester);
				if(showTechniciansAsRequester){
					return returnCrit;
				}
				else{
					// Otherwise only requesters are offered, plus the logged-in user.
					moduleCriteriaForUser = onlyRequesterCriteria.or(new Criteria(Column.getColumn("SDUser", "USERID"),APIContext.getLoggedInUserId(),0));
				}
			}
			else if("editor".equals(refname)){
				// Technicians and the system user are limited to requesters only under the
				// "RequesterOnly" setting. Non-technicians get the ShowRequesters criteria,
				// intersected with requester-only unless EditorFeature is "All".
				if(ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId) || HdServiceDeskUtil.getInstance().isSystemUserInAPI()){
					String searchReqConfig = (String)GlobalConfigUtil.getInstance().getGlobalConfigValue("RequesterSearch", "RequesterFeatures");
					if("RequesterOnly".equals(searchReqConfig)){
						moduleCriteriaForUser = onlyRequesterCriteria;
					}
				}
				else{
					String editorConfig = (String)GlobalConfigUtil.getInstance().getGlobalConfigValue("ShowRequesters", "RequestFeatures");
					Criteria editorCrit = WorkOrderAPIUtil.getInstance().getRequesterCriteriaForConfig(editorConfig,apiRequest.userId);
					String editorConfigForRequesters = (String)GlobalConfigUtil.getInstance().getGlobalConfigValue("RequesterSearch", "EditorFeature");
					if(editorConfigForRequesters.equalsIgnoreCase("All")){
						moduleCriteriaForUser = editorCrit;
					}
					else{
						moduleCriteriaForUser = onlyRequesterCriteria.and(editorCrit);
					}
				}
			}
			returnCrit = returnCrit.and(moduleCriteriaForUser);
		}
		else if(("submitted_by".equals(refname) || "created_by".equals(refname)) && !EntityOperation.GET.equals(apiRequest.operation)){
			Long userId = null; 
			if(referEntJSON.has("id")){
				if (referEntJSON.get("id") instanceof Long)
					userId = (Long) referEntJSON.get("id");
				else
					userId = new Long(referEntJSON.get("id").toString());
			}
			else if(referEntJSON.has("name")){
				String name = referEntJSON.optString("name");
				if(name != null){
					userId = ServiceDeskUtil.getInstance().getUserID(name);
				}
			}
			if(userId != null && userId.equals(ServiceDeskUtil.getInstance().getSystemUser())){
				return null;
			}
		}
		else if("change_to_status".equals(refname)){
			// Only statuses that are pending and do not stop the clock are offered.
			Criteria scheduleCrit = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), true, 0);
			scheduleCrit = scheduleCrit.and(new Criteria(Column.getColumn("StatusDefinition", "STATUSSTOPCLOCK"), false, 0));
			returnCrit = returnCrit == null ? scheduleCrit : returnCrit.and(scheduleCrit);
		}
		else if(refname.equalsIgnoreCase("status")){
			Long currValInDB = null;
			// Only the first stored value is passed on; a null or empty list passes null.
			if(currentValueInDB != null && currentValueInDB.size() > 0) {
				currValInDB = currentValueInDB.get(0);
			}
			returnCrit = WorkOrderValidationUtil.getInstance().getCriteriaForStatusField(referringField, referringEntityId, referEntJSON, currValInDB, apiRequest, returnCrit);
		}
		else if(refname.equalsIgnoreCase("assets")){
			Criteria userCriteria = null;
			// Assets are restricted only for a requester-type logged-in user other than the system
			// user, and only when SHOWWSOFREQINSS is on. On add or update the owner comes from the
			// input on_behalf_of, looked up by id, then email, then name. An update without
			// on_behalf_of uses the stored OBO user instead. List requests take the owner from
			// list info. With no owner found, the caller's own id is used.
			if(!ServiceDeskUtil.getInstance().getSystemUser().equals(apiRequest.userId) && 
					"Requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(APIContext.getLoggedInUserId()))){
				boolean defaultConfigVal = (Boolean)HdServiceDeskUtil.getInstance().getDefaultConfigValue("SHOWWSOFREQINSS");
				if(defaultConfigVal){
					Long oboId = null;
					if(apiRequest.operation.equals(EntityOperation.ADD) || apiRequest.operation.equals(EntityOperation.UPDATE)){
						JSONObject input = apiRequest.inputData.getInputJSON();
						JSONObject reqInput = input.optJSONObject("request");
						if(reqInput.has("on_behalf_of")){
							JSONObject oboJSON = reqInput.optJSONObject("on_behalf_of");
							if(oboJSON != null){
								if(oboJSON.has("id")){
									oboId =	oboJSON.optLong("id");								
								} else if(oboJSON.opt("email_id") != null && !oboJSON.opt("email_id").equals("")){
									oboId = ServiceDeskUtil.getInstance().getUserIdForMail(oboJSON.optString("email_id"));
								} else if(oboJSON.has("name")){
									String name =	oboJSON.optString("name");
									if(name != null){
										oboId = ServiceDeskUtil.getInstance().getUserID(name);
									}
								}
							}
						}
						else if(apiRequest.operation.equals(EntityOperation.UPDATE)){
							WorkOrder oldBean = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest).getOldWOBeanForValidation();
							if(oldBean != null){
								oboId = oldBean.getOBOUserId();
							}
						}
					}
					else if(apiRequest.inputData.getInputJSON() != null && apiRequest.inputData.listInfoObj != null){
						oboId = WorkOrderValidationUtil.getInstance().validateInputForAssetAllowedValues(apiRequest.inputData.listInfoObj.getListInfo(), apiRequest.userId);
					}
					if(oboId != null){
						userCriteria = new Criteria(Column.getColumn("ResourceOwner", "USERID"), oboId, 0);
					}
					else{
						userCriteria = new Criteria(Column.getColumn("ResourceOwner", "USERID"), apiRequest.userId, 0);
					}
				}
			}
			if(returnCrit != null){
				returnCrit = userCriteria == null ? returnCrit : returnCrit.and(userCriteria);
			}
			else if(userCriteria != null){
				returnCrit = userCriteria;
			}
		}
		
		if("group".equals(referringField.getName())){
			
			// For list requests this adjusts site criteria through referEnt; returnCrit itself is
			// not changed here.
			if(apiRequest.inputData.getInputJSON() != null && apiRequest.inputData.listInfoObj != null){
				WorkOrderAPIUtil.getInstance().modifySiteCriteriaForGroupAllowedValues(apiRequest, referEnt);
			}
			
			try{
				// For a restricted technician reading with a template in the input, the template's
				// group is OR-ed in so it stays selectable. An id of 0 means no id was given.
				// Exceptions are printed, and the criteria built so far is kept.
				if(ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId) && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST") && apiRequest.operation == EntityOperation.GET && inputData != null && inputData.getInputJSON() != null && inputData.getInputJSON().has("template")){
					Long templateId = inputData.getInputJSON().getJSONObject("template").optLong("id");
					if(templateId != 0 && ServiceCatalogUtil.getInstance().checkTemplateAvailability4User(templateId)){
						Map<String, Long> templateSGT = WorkOrderAPIUtil.getInstance().getTemplateSiteGroupTech(templateId);
						if(templateSGT.containsKey("group") && templateSGT.get("group") != null){
							
							Criteria templateGroupCriteria = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), templateSGT.get("group"), 0);
							
							if(returnCrit != null){
								returnCrit = returnCrit.or(templateGroupCriteria);	
							}else{
								returnCrit = templateGroupCriteria;
							}
						}
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		//Criteria for site or organization
		if("site".equals(referringField.getName())){
			
			WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
			if(ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId)){
				if(ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST")){
					// Restricted technicians are limited to the sites mapped to them in
					// UserSiteMapping. On add, or on update when the template changed, the
					// template's site is OR-ed in.
					SelectQueryImpl siteSq = new SelectQueryImpl(Table.getTable("UserSiteMapping"));
					Criteria userCri = new Criteria(Column.getColumn("UserSiteMapping","USERID"),apiRequest.userId,0);
					siteSq.setCriteria(userCri);
					siteSq.addSelectColumn(Column.getColumn("UserSiteMapping", "SITEID"));
					final DerivedColumn column = new DerivedColumn("SITEID", siteSq);
					MDHSettings.getInstance().updateHelpdeskCriteria(siteSq);
					Criteria siteCrit = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), (Object)column, 8);
					
					Long templateSiteId = (Long) apiRequest.getTransientValue("requestTemplateSite");
					Boolean isTemplateChanged = apiRequest.getTransientValue("isRequestTemplateChanged") != null ? (Boolean) apiRequest.getTransientValue("isRequestTemplateChanged") : false;
					if (templateSiteId != null && (apiRequest.operation == EntityOperation.ADD || apiRequest.operation == EntityOperation.UPDATE && isTemplateChanged)) {
						siteCrit = siteCrit.or(new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), templateSiteId, 0));
					} 
					
					if(returnCrit != null){
						returnCrit = returnCrit.and(siteCrit);
					}
					else{
						returnCrit = siteCrit;
					}
				}
			}
			else if(!woTransObj.getIsFromMail() && !woTransObj.getIsFromPMTask() && !ServiceDeskUtil.getInstance().isSystemUserInAPI()){
			
				String forParam = "";
				if(inputData != null && inputData.getInputJSON() != null && inputData.getInputJSON().has("for")){
					forParam = inputData.getInputJSON().optString("for");
				}
				
				boolean defaultConfigVal = (Boolean)HdServiceDeskUtil.getInstance().getDefaultConfigValue("SHOWWSOFREQINSS");
				if(!"assetpopup".equals(forParam) || defaultConfigVal){
				
					ArrayList<Long> allowedSiteIDS = new ArrayList<Long>();
					allowedSiteIDS = getUsersAllowedSiteIDS(allowedSiteIDS, apiRequest);
					
					if((apiRequest.operation == EntityOperation.ADD || apiRequest.operation == EntityOperation.UPDATE) && inputData.getInputJSON() != null && inputData.getInputJSON().has("request")){
						WorkOrder woBean = (WorkOrder)apiRequest.inputData.getBeanObjectInInput();
						if(woBean.getTemplateID()!=null)
							allowedSiteIDS.add(WorkOrderAddAPIUtil.getInstance().getTemplateSite(woBean.getTemplateID()));
					}
					
					Criteria siteCrit = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), allowedSiteIDS.toArray(), 8);
					if(returnCrit != null){
						returnCrit = returnCrit.and(siteCrit);
					}
					else{
						returnCrit = siteCrit;
					}
				}
				
			}
			
			try{
				
				// Same as for group: on GET, the site of a template available to the user is OR-ed
				// in. Exceptions are printed, and the criteria built so far is kept.
				if(ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId) && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST") && apiRequest.operation == EntityOperation.GET && inputData != null && inputData.getInputJSON() != null && inputData.getInputJSON().has("template")){
					Long templateId = inputData.getInputJSON().getJSONObject("template").optLong("id");
					if(templateId != 0 && ServiceCatalogUtil.getInstance().checkTemplateAvailability4User(templateId)){
						Map<String, Long> templateSGT = WorkOrderAPIUtil.getInstance().getTemplateSiteGroupTech(templateId);
						if(templateSGT.containsKey("site") && templateSGT.get("site") != null){
							
							Criteria templateSiteCriteria = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), templateSGT.get("site"), 0);
							
							if(returnCrit != null){
								returnCrit = returnCrit.or(templateSiteCriteria);	
							}else{
								returnCrit = templateSiteCriteria;
							}
						}
					}
				}
				
				
			}catch(Exception e){
				e.printStackTrace();
			}
			
			
		}
		else if("sla".equals(referringField.getName())){
			Criteria slaCriteria = null;
			// A restricted technician gets service SLAs, OR-ed with non-service SLAs of their
			// sites. With ViewRequestsNotInAnySite, non-service SLAs without a site are added too.
			// For example, sites {3, 4} give service SLAs plus non-service SLAs with SITEID 3, 4
			// or null. An unrestricted technician is left unchanged.
			if(ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId)){
				if(ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST", apiRequest.userId)){
					slaCriteria = new Criteria(Column.getColumn("SLADefinition", "ISSERVICESLA"), true, 0);
					Vector techSites = HdServiceDeskUtil.getInstance().getSites(apiRequest.userId,"SDP_REQUEST",false);
					Criteria incidentSLACriteria = null;
					if(techSites.size()>0){
						incidentSLACriteria = new Criteria(Column.getColumn("SLADefinition", "SITEID"),techSites.toArray(),8);	
					}
					if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite", apiRequest.userId))
					{
						Criteria noSiteCriteria = new Criteria(Column.getColumn("SLADefinition", "SITEID"),null,0);
						incidentSLACriteria = (incidentSLACriteria != null)?(incidentSLACriteria.or(noSiteCriteria)):(noSiteCriteria);
					}
					if(incidentSLACriteria != null){
						incidentSLACriteria = incidentSLACriteria
								.and(new Criteria(Column.getColumn("SLADefinition", "ISSERVICESLA"), false, 0));
						slaCriteria = slaCriteria.or(incidentSLACriteria);
					}
				}
				returnCrit = slaCriteria != null ? returnCrit.and(slaCriteria) : returnCrit;
			}
		}
		
		if("technician".equals(referringField.getName())){
			// On add, or on update when the template changed, the template's technician is OR-ed
			// in, but only while that user's STATUS is "ACTIVE".
			if(ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId) && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST")){
				Long templateTechId = (Long) apiRequest.getTransientValue("requestTemplateTech");
				Boolean isTemplateChanged = apiRequest.getTransientValue("isRequestTemplateChanged") != null ? (Boolean) apiRequest.getTransientValue("isRequestTemplateChanged") : false;
				if (templateTechId != null && (apiRequest.operation == EntityOperation.ADD || apiRequest.operation == EntityOperation.UPDATE && isTemplateChanged)) {
					Criteria techCrit = new Criteria(Column.getColumn("PortalUsers", "USERID"), templateTechId, 0);
					techCrit = techCrit.and(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0));
					returnCrit = returnCrit.or(techCrit);
				}
			} 
			
			try{
				// On GET, the technician of a template available to the user is OR-ed in.
				// Exceptions are printed, and the criteria built so far is kept.
				if(ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId) && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST") && apiRequest.operation == EntityOperation.GET && inputData != null && inputData.getInputJSON() != null && inputData.getInputJSON().has("template")){
					Long templateId = inputData.getInputJSON().getJSONObject("template").optLong("id");
					if(templateId != 0 && ServiceCatalogUtil.getInstance().checkTemplateAvailability4User(templateId)){
						Map<String, Long> templateSGT = WorkOrderAPIUtil.getInstance().getTemplateSiteGroupTech(templateId);
						if(templateSGT.containsKey("technician") && templateSGT.get("technician") != null){
							
							Criteria templateTechCriteria = new Criteria(Column.getColumn("PortalUsers", "USERID"), templateSGT.get("technician"), 0);
							
							if(returnCrit != null){
								returnCrit = returnCrit.or(templateTechCriteria);	
							}else{
								returnCrit = templateTechCriteria;
							}
						}
					}
				}
				
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		if("technician".equals(referringField.getName()) && ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId) && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST")){
			Long templateTechId = (Long) apiRequest.getTransientValue("requestTemplateTech");
			Boolean isTemplateChanged = apiRequest.getTransientValue("isRequestTemplateChanged") != null ? (Boolean) apiRequest.getTransientValue("isRequestTemplateChanged") : false;
			if (templateTechId != null && (apiRequest.operation == EntityOperation.ADD || apiRequest.operation == EntityOperation.UPDATE && isTemplateChanged)) {
				Criteria techCrit = new Criteria(Column.getColumn("PortalUsers", "USERID"), templateTechId, 0);
				techCrit = techCrit.and(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0));
				returnCrit = returnCrit.or(techCrit);	
			}
		} 
		return returnCrit;
	}


	

}
