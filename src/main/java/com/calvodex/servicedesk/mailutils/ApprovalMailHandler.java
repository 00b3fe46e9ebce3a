/*
 * Turns an approver's emailed reply into an approval action. getApprovalId matches the reply's
 * In-Reply-To or References header against stored approval message ids and builds an approval map,
 * and handleMailObject reads that map from incomingMail.approvalMap. handleMailObject validates
 * the approval, records the reply as a conversation and predicts the intended action from the mail
 * body with one or two predictors. It caps repeated inconclusive predictions, then hands Approve,
 * Reject or request clarification to processApproval, which acts through the v3 API or the
 * purchase utilities. Every outcome ends with an acknowledgement from sendApprovalAcknowledgement,
 * whose placeholders getReplacedString fills. Mails that cannot be handled go to
 * DefaultMailHandler.
 */
package com.calvodex.servicedesk.mailutils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.ApprovalReminderUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.approval.MLAModuleValidator;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.helpdesk.form.ApprovalBean;
import com.calvodex.servicedesk.mail.bean.MailThreadedReason;
import com.calvodex.servicedesk.mail.bean.RequestMail;
import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.platformai.PlatformAIUtil;
import com.calvodex.servicedesk.purchase.core.PurchaseFactory;
import com.calvodex.servicedesk.purchase.form.PurchaseApprovalForm;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;
import com.calvodex.servicedesk.purchase.repository.PurchaseRequestRepository;
import com.calvodex.servicedesk.sdpai.builder.QueryParameter;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.calvodex.servicedesk.sdpai.utils.ZiaOperationHandler;
import com.calvodex.servicedesk.setup.util.DelimiterUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.RegExUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no per-mail state; every method works on the IncomingMail or the approval map it is given,
 * so the single shared instance serves all mails.
 */
public class ApprovalMailHandler {

	private static Logger logger = Logger.getLogger(ApprovalMailHandler.class.getName());
	/**
	 * Created eagerly and returned by getInstance; the constructor is private, so this is the only
	 * instance.
	 */
	private static ApprovalMailHandler aprHandler = new ApprovalMailHandler();
	/**
	 * Fallback for replies that are not handled as approvals: bounced mails, disabled modules,
	 * resigned approvers and replies with no matching approval.
	 */
	private DefaultMailHandler defaultHandler = DefaultMailHandler.getInstance();

	private ApprovalMailHandler() {

	}

	public static ApprovalMailHandler getInstance() {
		return aprHandler;
	}


	/**
	 * Runs the whole approval flow for one reply: bounce check, approver check, conversation,
	 * module gate, validation, prediction, repeat limit, saving the prediction, then
	 * acknowledgement or processApproval. The declared FetcherException never escapes, because the
	 * outer catch also catches the one thrown by addConversation and only logs it. In that case
	 * the mail is neither acted on nor forwarded to the default handler.
	 */
	public void handleMailObject(IncomingMail incomingMail) throws FetcherException {
		logger.log(Level.INFO, "ApprovalMailHandler handlemailobject called");
		// Expected to carry the keys set by getApprovalId (module, approvalid, entityId,
		// approverId, approverEmail and others); an empty map means no approval matched the reply.
		HashMap approvalMap = incomingMail.approvalMap;
		String module = (String) approvalMap.get("module");
		try {
			Boolean isBouncedMail = incomingMail.isBouncedMail;
			if(isBouncedMail) {
				logger.log(Level.INFO, "The reply mail received for approval process is a Bounced/Auto-generated one, so Approval Prediction using ZIA will not take place!");
				MailAPI.getInstance().removeApprovalLink(incomingMail, module);
				defaultHandler.handleMailObject(incomingMail);
				return;
			}
			HashMap validationResult = new HashMap();
			HashMap poApprovalMap = new HashMap();
			Boolean isApproverExists = true;

			// An approver with RESIGNED status turns off the approval path even when the map is
			// filled, and the mail is forwarded further down.
			if (UserAdminUtil.getInstance().checkSDUserStatus((Long)approvalMap.get("approverId"), "RESIGNED")) {
				isApproverExists = false;
			}
			logger.log(Level.FINE, "isapprover available::{0}", isApproverExists);
			
			Long approverId = null;
			String fromAddress = incomingMail.getFromAddress();
			// addConversation runs before the module-enabled check, so the reply is recorded
			// against the entity even when its module turns out to be disabled.
			if (approvalMap.size() > 0 && approvalMap.get("approvalid") != null && isApproverExists) {
				addConversation(incomingMail, approvalMap);
				// Change and Release share the ChangeModule switch, and both purchase modules
				// share the Purchase switch.
				if (("Request".equalsIgnoreCase(module) && ServiceDeskUtil.getInstance().isModuleEnabled("Requests")) || 
						("Change".equalsIgnoreCase(module) && ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) || 
						("Release".equalsIgnoreCase(module) && ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) || 
						(("PurchaseOrder".equalsIgnoreCase(module)||"PurchaseRequest".equalsIgnoreCase(module)) && ServiceDeskUtil.getInstance().isModuleEnabled("Purchase"))) {
					Long approvalId = (Long) approvalMap.get("approvalid");
					String content =  incomingMail.htmlContent;
					// Only the Request and purchase branches set the local approverId. For Change
					// and Release it stays null, and the acknowledgement helpers receive null.
					if (module != null && "Request".equalsIgnoreCase(module)) {
						ApprovalBean approvalForm = new ApprovalBean();
						approvalForm.setApprovalId(String.valueOf(approvalId));
						approvalForm.setModule(module);
						approvalForm.setEntityId(String.valueOf(approvalMap.get("entityId")));
						approverId = (Long) approvalMap.get("approverId");
						validationResult = ApprovalUtil.getInstance().validateApprovalDetails(approvalForm);
					}
					if (module != null && ("Change".equalsIgnoreCase(module) || "Release".equalsIgnoreCase(module))) {
						ApprovalBean approvalForm = new ApprovalBean();
						approvalForm.setApprovalId(String.valueOf(approvalId));
						// The last argument is the lower-case module word that
						// validateChangeReleaseApproval expects, chosen from the module name.
						validationResult = ApprovalUtil.getInstance().validateChangeReleaseApproval(approvalId,(Long) approvalMap.get("entityId"),(Long) approvalMap.get("approverId"),null,module.equalsIgnoreCase("change")?"change":"release");
					}
					if (module != null && "PurchaseOrder".equalsIgnoreCase(module)) {
						// If no PO approval details exist for this id, validationResult stays
						// empty and the flow goes on to prediction as if validation had passed.
						poApprovalMap = POUtil.getInstance().getPOApprovalDetailsMap(approvalId);
						if (poApprovalMap.size() > 0) {
							final Long approvalLevelId = (Long) poApprovalMap.get("ApprovalLevel");
							final Long associatedEntityId = (Long) poApprovalMap.get("EntityId");
							approverId = (Long) poApprovalMap.get("ApproverId");
							final Long oboApproverId = (Long) poApprovalMap.get("oboApprId");
							validationResult = POUtil.getInstance().validatePOApproval(approvalLevelId, associatedEntityId, approverId, oboApproverId);
						}
					}
					// Same lookup pattern as the PO branch, but validation goes through
					// PurchaseRequestRepository with the default-locale bundle.
					if (module != null && "PurchaseRequest".equalsIgnoreCase(module)) {
						poApprovalMap = POUtil.getInstance().getPurchaseApprovalDetailsMap(approvalId);
						if (poApprovalMap.size() > 0) {
							final Long approvalLevelId = (Long) poApprovalMap.get("ApprovalLevel");
							final Long associatedEntityId = (Long) poApprovalMap.get("EntityId");
							approverId = (Long) poApprovalMap.get("ApproverId");
							final Long oboApproverId = (Long) poApprovalMap.get("oboApprId");
							PurchaseRequestRepository prRepository = new PurchaseRequestRepository();
							SDResourceBundle bnd = SDResourceBundle.getDefaultLocaleResourceBundle();
							validationResult = prRepository.validatePRApproval(associatedEntityId, approvalLevelId, approverId, null, bnd);
						}
					}
					// Any entry in validationResult stops the flow. The current_action marker
					// makes getReplacedString fill $ApprovalActionStatus from the message, here
					// the validation status text, instead of from ApprovalAction.
					if (!validationResult.isEmpty()) {
						approvalMap.put("current_action","actiontaken");
						handleValidationErrors(validationResult, fromAddress, approverId,approvalMap);
						return;
					}
					else {
						// approvalActionInfo stays null unless a predictor runs. mode defaults to
						// "zia" and is replaced only when the second predictor supplies the
						// result.
						String approvalActionInfo = null;
						boolean isZiaActionEnabled = incomingMail.isApprovalViaZiaEnabled;						
						boolean isPlatformAIEnabled = incomingMail.isApprovalViaPlatformAIEnabled;
						
						String sentencePredicted = null; // The sentence which was used to get the Prediction
						String mailcontent = null ;
						boolean isPlatformAIPredicted = false;
						String mode = "zia";
						// The first predictor gets the full HTML body. Its JSON must hold
						// prediction, predicted_content and mail_content, because getString throws
						// on a missing key and the outer catch then ends the flow.
						if(isZiaActionEnabled) {
							logger.log(Level.INFO,"Approval action is not yet taken. Approval by Zia starts");
							QueryParameter qrParameter = new QueryParameter();
							qrParameter.setActionName("approvalprediction").setQueryString(content).setHtmlContentFlag(true);
							
							JSONObject ziaResultObj = ZiaOperationHandler.getInstance().queryData(qrParameter) ;
							approvalActionInfo = ziaResultObj.getString("prediction");
							sentencePredicted = ziaResultObj.getString("predicted_content");
							mailcontent = ziaResultObj.getString("mail_content");
						}
						// The second predictor runs when the first is off or returned "Unable to
						// predict", and only if isApprovalViaPlatformAIEnabled is set.
						if(!isZiaActionEnabled || "Unable to predict".equalsIgnoreCase(approvalActionInfo)) {	
							if(isPlatformAIEnabled) {
								logger.log(Level.INFO,"Going to get approval prediction using PlatformAI. isZiaEnabled :: {0}, approvalActionInfo::{1}",new Object[] {isZiaActionEnabled,approvalActionInfo});
								// Both mailcontent and approvalActionInfo are overwritten before
								// the call. If the current content is empty or the call fails, the
								// result is "Unable to predict" rather than the first predictor's
								// value.
								mailcontent = MailAPI.getInstance().getCurrentMailContent(content);
								approvalActionInfo = "Unable to predict" ;
								if(mailcontent != null && !mailcontent.trim().isEmpty()) {
									JSONObject inputData = new JSONObject();
									JSONObject platformAIObject = new JSONObject().put("query", mailcontent);
									inputData.put("platform_ai", platformAIObject);
									// Runs the platform_ai convenience operation with the
									// approval_prediction action as the current user, with the
									// extracted mail text as the query.
									APIRequest apiRequest = SDPAPIUtil.invokeConvenienceOperation(
										     "platform_ai", null, null, EntityOperation.GET, inputData, SDPAPIUtil.getCurrentUser(), "approval_prediction",
										     null, Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false), null,Boolean.valueOf(false));
									
									// A response is taken only on SUCCESS and only if it exactly
									// matches one of the four allowed strings. List.contains is
									// case-sensitive, so "Approve" is accepted while "approve" or
									// "Approved" leaves the result at "Unable to predict".
									if (MessageType.SUCCESS.equals(apiRequest.er.getFinalStatus())) {
										String platformAIResponse = ((JSONObject) apiRequest.result.er.getData()).getString("query_response");
										List<String> allowedApprovalStatus = Arrays.asList("Approve","Reject","Need Clarification","Unable to predict");
										if(allowedApprovalStatus.contains(platformAIResponse)) {
											approvalActionInfo = platformAIResponse;
											sentencePredicted = mailcontent;
											isPlatformAIPredicted = true;
											// The mode name is stored with the approval action so
											// that history can show which predictor decided it.
											mode = PlatformAIUtil.getModeNameForHistory("approval_prediction", isZiaActionEnabled);
											logger.log(Level.INFO,"PlatformAI Response for approval prediction is ::{0}",platformAIResponse);
										}
										else {
											logger.log(Level.INFO,"The platformai response ::{0} is not in the allowed list of approval predictions. Hence not performing the approval action",new Object[] {platformAIResponse});
										}
									}
								}else {
										logger.log(Level.INFO, "The mail content is null/empty while getting the current mail content, hence not performing platformai call and retaining the zia prediction");
								}
							}							
						}
						// Null here means neither predictor was enabled. The method then reaches
						// the return below with no action and no acknowledgement.
						if (approvalActionInfo != null) {
							module = (String) approvalMap.get("module");
							approvalId = (Long) approvalMap.get("approvalid");
							Long entityId = (Long) approvalMap.get("entityId");
							 
							// Need Clarification is acted on only for requests; for Change,
							// Release and purchase modules it is treated as unsupported.
							boolean isUnknownPrediction = approvalActionInfo.equals("Unable to predict");//NO I18N
							boolean isUnSupportedModule = (!module.equalsIgnoreCase("request")&& (approvalActionInfo.equalsIgnoreCase("Need Clarification")));
							// The repeat limit applies to every Need Clarification result, and to
							// inconclusive results only when the first predictor is on. If only
							// the second predictor ran and returned "Unable to predict", this
							// block is skipped and the unknown acknowledgement below is sent
							// without a limit check.
							if((isZiaActionEnabled && (isUnknownPrediction || isUnSupportedModule)) || approvalActionInfo.equals("Need Clarification")) // Need Clarification is limited too, since it cannot always be acted upon.
							{
								int maxCount;
								int predictionCount;
								// Inconclusive results, and any result for non-request modules,
								// are limited by counting prediction rows already saved for this
								// approval id. For non-request modules, saved Need Clarification
								// rows count as well.
								if(isUnknownPrediction || (!module.equalsIgnoreCase("request"))) {
									// The limit comes from an AI property. A missing or
									// non-numeric value makes parseInt throw, and the outer catch
									// ends the flow.
									maxCount = Integer.parseInt(AIUtil.getAIProperty("max_approval_unknown_prediction"));//NO I18N
									Criteria approvalCriteria = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "APPROVALID"), approvalId, 0);//NO I18N
									Criteria predictionCriteria = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "PREDICTION"), "Unable to predict", 0);//NO I18N
									if(!module.equalsIgnoreCase("request")) {
										predictionCriteria = predictionCriteria.or(new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "PREDICTION"), "Need Clarification", 0));//NO I18N
									}
									predictionCriteria = approvalCriteria.and(predictionCriteria);
									predictionCount=(DataAccessUtil.getInstance().get("ZIA_ApprovalPrediction",predictionCriteria)).size("ZIA_ApprovalPrediction");
								}
								else //If a Need Clarification prediction is received for Request module
								{
									// A request's Need Clarification is limited by the
									// clarifications and replies already recorded on its approval
									// level, not by saved predictions.
									maxCount = MLAModuleValidator.getInstance().getMaxAllowedApprovalClarification();
									predictionCount = MultiLevelApprovalUtil.getInstance().getClarificationsAndRepliesCountForLevel("request", entityId, (Long)approvalMap.get("approvalLevelId"), null);
								}	
								
								// The count covers rows saved before this reply. With maxCount 3,
								// the first three inconclusive replies find 0, 1 and 2 rows and
								// are saved, and the fourth finds 3 and stops here with an
								// acknowledgement and no new row.
								if (predictionCount >= maxCount) {
									logger.log(Level.INFO, "Zia has predicted \""+ approvalActionInfo+"\" more than "+ maxCount+ " times for the same approval (ID- " + approvalId + ") in " + module + " module. Hence not saving the prediction");// NO I18N
									// Branch order matters: unknown results get the inconclusive
									// acknowledgement, other non-request results the unsupported
									// one, and only a request's Need Clarification gets the
									// limitation acknowledgement.
									if(isUnknownPrediction) {
										sendUnknownAcknowledgement(fromAddress, approverId, approvalMap);
										return;
									}
									else if(!module.equalsIgnoreCase("request")) { // unsupported flow
										sendUnsupportedModuleAcknowledgement(fromAddress,approvalMap);
										return;
									}
									else // Reply on top prediction count reached case for Request module.
									{
										sendNeedClarificationLimitationAcknowledgement(fromAddress,approvalMap);
										return;
									}
								}
							}							
							
							// The prediction row is saved only when the first predictor is
							// enabled, even if the second one produced the result. In that case
							// the returned id is also linked to a platform-AI record.
							if(isZiaActionEnabled) {
								Properties appProperties = new Properties();	
								appProperties.put("module", module);//NO I18N
								appProperties.put("entityId",entityId);//NO I18N
								appProperties.put("approvalId",approvalId);//NO I18N
								appProperties.put("content",sentencePredicted);//NO I18N
								appProperties.put("prediction",approvalActionInfo);//NO I18N
					            Long zapID = AIUtil.setApprovalPrediction(appProperties);
					            logger.log(Level.INFO,"Zia predict the approval action as {0}",new Object[] {approvalActionInfo});
					            if(isPlatformAIPredicted &&  zapID!=null) {
					            	AIUtil.setPlatformAIPrediction("approvalprediction", zapID);
					            }
					            // Logged-in technicians are told about the prediction except when
					            // it is unsupported for the module.
					            if(!isUnSupportedModule) {
					            	JSONObject messageJson = new JSONObject();
				                    messageJson.put("entityid", (Long)approvalMap.get("entityId"));//NO I18N
				                    messageJson.put("module", module);//NO I18N
				                    messageJson.put("action", "approvalprediction");//NO I18N
				                    AIUtil.sendNotificationToLoggedInTech(messageJson, "zia_action_performed");
					            }
							}
							// Past this point, unknown and unsupported results end with an
							// acknowledgement. Only Approve, Reject or a request's Need
							// Clarification reach processApproval.
							if(isUnknownPrediction) {
								sendUnknownAcknowledgement(fromAddress, approverId, approvalMap);
								return;
								}
							else if(isUnSupportedModule) {
								sendUnsupportedModuleAcknowledgement(fromAddress,approvalMap);
								return;
							}				
							// The extracted mail text becomes the approval comments: mail_content
							// from the first predictor, or MailAPI's current content if the second
							// predictor ran.
							processApproval(approvalActionInfo, mailcontent, incomingMail,mode);			
							}				
					}
					// Returning here keeps a handled approval reply away from the default handler
					// below.
					return;
				} else {
					logger.log(Level.INFO,"Seems like module is not enabled in the application. Hence forwarded to default handler to proceed ");
					MailAPI.getInstance().removeApprovalLink(incomingMail, module);
					defaultHandler.handleMailObject(incomingMail);
					return;
				}

			} else if(!isApproverExists) {
				logger.log(Level.INFO, "Seems that the approver is not available in the application. Hence forwarded to default handler to proceed ");
				// Marks the mail as not an approver reply before it takes the shared fallback path
				// below.
				incomingMail.isApproverReply = false;
			} else {
				logger.log(Level.INFO, "Unable to get approval details from the mail. Hence forwarded to default handler to proceed ");
			}
			// Shared fallback for a resigned approver and for a reply with no approval details:
			// strip the approval link and pass the mail to the default handler.
			MailAPI.getInstance().removeApprovalLink(incomingMail, module);
			defaultHandler.handleMailObject(incomingMail);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception occurs while processing approvaL from mail. Trace: ", e);
		}
	}




	/**
	 * Applies the predicted action. Request, Change and Release go through the v3 approval API;
	 * purchase orders and purchase requests are updated directly through their utilities.
	 * ApprovalAction is written into the shared map first so that acknowledgements can show it.
	 * Any exception is only logged, and no acknowledgement is sent.
	 */
	private void processApproval(String approvalAction, String comments, IncomingMail incomingMail,String mode) {
		try {
			HashMap approvalMap = incomingMail.approvalMap;
			String fromAddress = incomingMail.getFromAddress();
			if (approvalMap.size() > 0 && approvalMap.get("approvalid") != null) {
				approvalMap.put("ApprovalAction", approvalAction);
				String module = (String) approvalMap.get("module");
				Long approvalId = (Long) approvalMap.get("approvalid");

				// Request is matched case-insensitively but Change and Release only in the exact
				// case getApprovalId stores.
				if ("Request".equalsIgnoreCase(module) || "Change".equals(module) || "Release".equals(module)) {

					JSONObject apiResponse = takeApprovalAction(approvalId, (Long) approvalMap.get("approvalLevelId"), (Long) approvalMap.get("entityId"),
							approvalAction, comments, (Long) approvalMap.get("approverId"), (Long) approvalMap.get("requesterId"), module, mode);
					// The Change API call leaves thread-local state that must be cleared before
					// this thread handles anything else.
					if("Change".equals(module)) {
						ChangeManagementUtil.getInstance().resetThreadLocal(); // thread local is reset after the API call to Change
					}
					try {
						// Only the first message of a failed response is examined. Status code
						// 4301 sends the inconclusive acknowledgement and every other failure code
						// sends nothing, while any non-failed status counts as success.
						apiResponse = apiResponse.getJSONObject("response_status");

						if (apiResponse.getString("status").equalsIgnoreCase("failed")) {
							apiResponse = (apiResponse.getJSONArray("messages")).getJSONObject(0);
							int statusCode = apiResponse.getInt("status_code");
							switch (statusCode) {
							case 4301:
								sendApprovalAcknowledgement("", fromAddress, approvalMap, "ZiaAcknowledgement_InconclusiveAction");
								break;
							}
						} else {
							sendSuccessAcknowledgement(fromAddress, (Long) approvalMap.get("approverId"), approvalMap);
						}
					}
					catch (Exception e) {
						logger.log(Level.SEVERE, "Exception while handling Approval API responses", e);
					}
				} else  if ("PurchaseOrder".equalsIgnoreCase(module) || "PurchaseRequest".equalsIgnoreCase(module)) {
					POUtil poUtil = POUtil.getInstance();

					if ("PurchaseOrder".equalsIgnoreCase(module)) {
						HashMap poApprovalMap = poUtil.getPOApprovalDetailsMap(approvalId);
						if (poApprovalMap.size() > 0) {
							final Long approvalLevelId = (Long) poApprovalMap.get("ApprovalLevel");
							final Long associatedEntityId = (Long) poApprovalMap.get("EntityId");
							final Long approverId = (Long) poApprovalMap.get("ApproverId");
							String approvalStatus = null;
							String mailSubject = null;
							// Any action other than exactly "Approve" is applied as a rejection.
							// Need Clarification for purchase modules has already returned earlier
							// as unsupported.
							if ("Approve".equals(approvalAction)) {
								approvalStatus = "Approved";
								// getNotificationContent returns an array whose first element is
								// used as the mail subject.
								mailSubject = NotificationFactory.getInstance().getNotificationContent("POApprovedNotification", poUtil.getPurchaseOrderDetails(associatedEntityId))[0];
							} else {
								approvalStatus = "Rejected";
								mailSubject = NotificationFactory.getInstance().getNotificationContent("PORejectedNotification", poUtil.getPurchaseOrderDetails(associatedEntityId))[0];
							}
							if (mailSubject != null) {
								mailSubject = mailSubject.replaceAll("\\$Link", ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl() + "/PurchaseOrder.do?module=view&poID=" + associatedEntityId );
							}
							String notifyEmailIds = poUtil.getPOApproverMailIDs(associatedEntityId, approvalLevelId).toString();
							// Strips the brackets from the list's toString form, so [a@x, b@x]
							// becomes "a@x, b@x" and an empty list becomes "".
							notifyEmailIds = notifyEmailIds.substring(1, notifyEmailIds.length() - 1);
							final String ownerMailId = poUtil.getPOOwnerMailID(associatedEntityId.toString());

							// The owner is appended only when missing, using a substring test.
							// With "a@x, b@x" and owner o@x, the result is "a@x, b@x,o@x".
							if (ownerMailId != null && !ownerMailId.trim().equals("") && !notifyEmailIds.contains(ownerMailId)) {
								notifyEmailIds += "," + ownerMailId;
							}
							// Updates the PO status and sends the notification to the collected
							// addresses, recording the approval level and mode.
							poUtil.updatePOStatus(associatedEntityId, approvalStatus, null, approverId, comments, notifyEmailIds, mailSubject, ServiceDeskUtil.getInstance().getScheme(), true, approvalLevelId, null,mode);
							sendSuccessAcknowledgement(fromAddress, approverId, approvalMap);
						}
					}
					else if("PurchaseRequest".equalsIgnoreCase(module)){
						// Purchase requests follow the same pattern as purchase orders, but the
						// update is described by a PurchaseApprovalForm and the subject comes from
						// the default-locale bundle, filled with the request id and approver name.
						HashMap poApprovalMap = poUtil.getPurchaseApprovalDetailsMap(approvalId);
						if (poApprovalMap.size() > 0) {
							final Long approvalLevelId = (Long) poApprovalMap.get("ApprovalLevel");
							final Long associatedEntityId = (Long) poApprovalMap.get("EntityId");
							final Long approverId = (Long) poApprovalMap.get("ApproverId");
							final SDResourceBundle bnd = SDResourceBundle.getDefaultLocaleResourceBundle();
							PurchaseRequestRepository prRepository = new PurchaseRequestRepository();
							String approvalStatus = null;
							String approverName = ServiceDeskUtil.getInstance().getUserName(approverId);
							PurchaseApprovalForm formObj = new PurchaseApprovalForm();
							formObj.setRequestId(associatedEntityId);
							formObj.setApproverId(approverId);
							formObj.setApprovalLevel(approvalLevelId);
							formObj.setDescription(comments);
							if ("Approve".equals(approvalAction)) {
								approvalStatus = "Approved";
								formObj.setSubject(bnd.getString("sdp.purchase.request.changestatus.approvedby.subject", new String[] { associatedEntityId.toString(), approverName }));
							} else {
								approvalStatus = "Rejected";
								formObj.setSubject(bnd.getString("sdp.purchase.request.changestatus.rejectedby.subject", new String[] { associatedEntityId.toString(), approverName }));
							}
							// Only approvers of the level who have not yet approved are notified,
							// plus the owner, using the same bracket stripping as above.
							String notifyEmailIds = new PurchaseRepository().getUnApprovedApproverMailIds(associatedEntityId, approvalLevelId)
									.toString();
							notifyEmailIds = notifyEmailIds.substring(1, notifyEmailIds.length() - 1);
							final String ownerMailId = prRepository.getPROwnerMailID(associatedEntityId);
							if (ownerMailId != null &&  notifyEmailIds.indexOf(ownerMailId)==-1) {
								notifyEmailIds += "," + ownerMailId;
							}
							formObj.setMailIds(notifyEmailIds);
							formObj.setEnableMailNotify(true);
							formObj.setApprovalActionMode(mode);
							// Status change and mail notification are both done by updatePRStatus;
							// the form carries the addresses, notify flag and mode.
							new PurchaseFactory("PurchaseRequest").updatePRStatus(formObj, approvalStatus);
							sendSuccessAcknowledgement(fromAddress, approverId, approvalMap);
						}
					}
				}
			}
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception occurs while updating approvaL action mail", ex);
		}
	}

	/**
	 * Builds the link an approver uses to act on the approval, from the ApprovalDetails row of the
	 * getSelectQuery result. Request, Change and Release links carry approval_id, KEY and USERID,
	 * except that Release links carry no key. Purchase links put KEY last, after PORTALID. An
	 * unknown module or any exception returns "", because url is assigned only after a link is
	 * complete.
	 */
	public String getApprovalLink(final DataObject daob, final String module, final Long entityId) {
		String url = "";
		try {
			final Row approvalDetailsRow = daob.getRow("ApprovalDetails");
			StringBuilder link = new StringBuilder(ServiceDeskUtil.getInstance().getScheme()).append("://").append(HdServiceDeskUtil.getInstance().getSDWebUrl());
			if (module.equalsIgnoreCase("request") || module.equalsIgnoreCase("change") || module.equalsIgnoreCase("release")) {
				String key = (String) approvalDetailsRow.get("APPROVAL_KEY");
				String email = (String) approvalDetailsRow.get("EMAIL");
				Long userid = (Long) approvalDetailsRow.get("APPROVERID");
				Long approvalId = (Long) approvalDetailsRow.get("APPROVALID");

				if (module.equalsIgnoreCase("request")) {
					// Under an MSP license the base URL is resolved per approver user, replacing
					// the common one built above.
					if (ServiceDeskUtil.isMSPLicense()) {
						link = new StringBuilder(ServiceDeskUtil.getInstance().getScheme()).append("://").append(HdServiceDeskUtil.getInstance().getSDWebUrl(userid, "Approval"));
					}
					link.append("/approval/Approve.jsp?ITEMID=").append(entityId).append("&woID=").append(entityId).append("&MODULE=").append(module);
				}
				else if (module.equalsIgnoreCase("release")) {
					link.append("/ui/releases?entity_id=").append(entityId).append("&mode=detail");
				}
				else {
					Row approvalLevelRow = daob.getRow("ApprovalLevel");
					Row changeApprovalLevelRow = daob.getRow("Change_ApprovalLevel");
					// Change links need the ApprovalLevel and Change_ApprovalLevel rows. If either
					// is missing, the call on null throws and "" is returned.
					link.append("/sd/ChangeDetails.sd?CHANGEID=").append(entityId).append("&MODULE=Change").append("&mode=takeAction").append("&stageId=" +changeApprovalLevelRow.get("StageID")).append("&approval_level_id=" +approvalLevelRow.get("id")).append("&approval_level_name=" +approvalLevelRow.get("name"));
				}
				// The portal id is added only when a helpdesk is set on the current thread.
				if(MDHThreadLocal.getHelpdesk() != null){ 
					link.append("&PORTALID="+MDHThreadLocal.getHelpdesk());
				}
				if (!module.equalsIgnoreCase("release")) {
					link.append("&approval_id=" + approvalId);
					link.append("&KEY=" + key);
					link.append("&USERID=" + userid);
				}
				url = link.toString();
			}
			if (module.equalsIgnoreCase("purchaserequest")) {
				String key = (String) approvalDetailsRow.get("APPROVAL_KEY");
				Long approvalId = (Long) approvalDetailsRow.get("APPROVALID");
				link.append("/PRApproval?id=").append(entityId).append("&approval_id=" + approvalId).append("&operation=get");

				if(MDHThreadLocal.getHelpdesk() != null){ 
					link.append("&PORTALID="+MDHThreadLocal.getHelpdesk());
				}
				url = link.toString() + "&KEY=" + key;
			}
			if (module.equalsIgnoreCase("purchaseorder")) {
				String key = (String) approvalDetailsRow.get("APPROVAL_KEY");
				Long approvalId = (Long) approvalDetailsRow.get("APPROVALID");
				link.append("/POApproval?id=").append(entityId).append("&approval_id=" + approvalId).append("&module=get");

				if(MDHThreadLocal.getHelpdesk() != null){ 
					link.append("&PORTALID="+ MDHThreadLocal.getHelpdesk());
				}
				url = link.toString() + "&KEY=" + key;
			}
			return url;
		}
		catch (final Exception e) {
			return url;
		}

	}

	/**
	 * Matches a reply to a sent approval mail and collects what the rest of this class needs. The
	 * In-Reply-To header is preferred; otherwise the whole References header is used as the
	 * message id to look up. The module is decided by which level table the result contains,
	 * checked in the order Request, Change, Release, PurchaseOrder, PurchaseRequest. The map is
	 * empty when there is no header, no match or an early exception.
	 */
	public HashMap getApprovalId(IncomingMail incomingMail) {
		HashMap approvalMap = new HashMap();
		String inreplyTo = incomingMail.getInReplyTo();
		String referencesHeader = incomingMail.getReferencesHeader();
		String replyId = inreplyTo != null ? inreplyTo : referencesHeader;
		if (replyId != null) {
			try {
				SelectQueryImpl sql = getSelectQuery(replyId);
				DataObject daob = DataAccessUtil.getInstance().get(sql);

				if (!daob.isEmpty() && daob.containsTable("Approval_Messageid")) {
					if (daob.containsTable("Request_ApprovalLevel")) {
						// Request entries also carry requesterId, which takeApprovalAction uses as
						// the recipient of a clarification.
						Long entityId = (Long) daob.getRow("Request_ApprovalLevel").get("EntityID");
						approvalMap.put("module", "Request");
						approvalMap.put("approvalid", (Long) daob.getRow("Approval_Messageid").get("APPROVALID"));
						approvalMap.put("entityId", entityId);
						approvalMap.put("approvalLevelId", daob.getRow("Request_ApprovalLevel").get("LevelID"));
						approvalMap.put("approverId", daob.getRow("ApprovalDetails").get("APPROVERID"));
						approvalMap.put("approverEmail", daob.getRow("ApprovalDetails").get("EMAIL"));
						approvalMap.put("approvalLink", getApprovalLink(daob, "Request", entityId));
						approvalMap.put("requesterId", WorkOrderUtil.getInstance().getWorkOrderRequesterID(entityId));
						approvalMap.put("helpdeskUrl", HdServiceDeskUtil.getInstance().getScheme() + "://" +HdServiceDeskUtil.getInstance().getSDWebUrl() + "/WorkOrder.do?woMode=viewWO&woID="+entityId);


					} else if (daob.containsTable("Change_ApprovalLevel")) {
						Long entityId = (Long) daob.getRow("Change_ApprovalLevel").get("EntityID");
						approvalMap.put("module", "Change");
						approvalMap.put("approvalid", (Long) daob.getRow("Approval_Messageid").get("APPROVALID"));
						approvalMap.put("entityId", entityId);
						approvalMap.put("approvalLevelId", daob.getRow("Change_ApprovalLevel").get("LevelID"));
						approvalMap.put("approverId", daob.getRow("ApprovalDetails").get("APPROVERID"));
						approvalMap.put("approverEmail", daob.getRow("ApprovalDetails").get("EMAIL"));
						approvalMap.put("approvalLink", getApprovalLink(daob, "Change", entityId));
						approvalMap.put("helpdeskUrl", HdServiceDeskUtil.getInstance().getScheme() + "://" + HdServiceDeskUtil.getInstance().getSDWebUrl()+"/ui/changes?entity_id="+entityId+"&mode=detail");

					}
					else if (daob.containsTable("ReleaseApprovalLevel")) {
						Long entityId = (Long) daob.getRow("ReleaseApprovalLevel").get("EntityID");
						approvalMap.put("module", "Release");
						approvalMap.put("approvalid", (Long) daob.getRow("Approval_Messageid").get("APPROVALID"));
						approvalMap.put("entityId", entityId);
						approvalMap.put("approvalLevelId", daob.getRow("ReleaseApprovalLevel").get("LevelID"));
						approvalMap.put("approverId", daob.getRow("ApprovalDetails").get("APPROVERID"));
						approvalMap.put("approverEmail", daob.getRow("ApprovalDetails").get("EMAIL"));
						approvalMap.put("approvalLink", getApprovalLink(daob, "Release", entityId));
						approvalMap.put("helpdeskUrl", HdServiceDeskUtil.getInstance().getScheme() + "://" + HdServiceDeskUtil.getInstance().getSDWebUrl()+"/ui/releases?entity_id="+entityId+"&mode=detail");

					}
					else if (daob.containsTable("Purchase_ApprovalLevel")) {
						Long entityId = (Long) daob.getRow("Purchase_ApprovalLevel").get("EntityID");
						// A non-numeric POCUSTOMID makes new Long throw after module, approvalid
						// and entityId have already been put, so a partly filled map is returned.
						String customID = (String) daob.getRow("PurchaseOrder").get("POCUSTOMID");
						approvalMap.put("module", "PurchaseOrder");
						approvalMap.put("approvalid", (Long) daob.getRow("Approval_Messageid").get("APPROVALID"));
						approvalMap.put("entityId", entityId);
						approvalMap.put("customId", new Long(customID));
						// Purchase modules store the level number as approvalLevel for the
						// $ApprovalLevel placeholder and have no approvalLevelId key.
						approvalMap.put("approvalLevel", new Long(((Integer) daob.getRow("ApprovalLevel").get("level")).intValue()));
						approvalMap.put("approvalLink", getApprovalLink(daob, "PurchaseOrder", entityId));
						approvalMap.put("approverId", daob.getRow("ApprovalDetails").get("APPROVERID"));
						approvalMap.put("approverEmail", daob.getRow("ApprovalDetails").get("EMAIL"));
						approvalMap.put("helpdeskUrl", HdServiceDeskUtil.getInstance().getScheme() + "://" + HdServiceDeskUtil.getInstance().getSDWebUrl() + "/PurchaseOrder.do?module=view&poID=" + entityId);
					}
					else if (daob.containsTable("PR_ApprovalLevel")) {
						Long entityId = (Long) daob.getRow("PR_ApprovalLevel").get("EntityID");
						approvalMap.put("module", "PurchaseRequest");
						approvalMap.put("approvalid", (Long) daob.getRow("Approval_Messageid").get("APPROVALID"));
						approvalMap.put("entityId", entityId);
						approvalMap.put("approvalLevel", new Long(((Integer) daob.getRow("ApprovalLevel").get("level")).intValue()));
						approvalMap.put("approvalLink", getApprovalLink(daob, "PurchaseRequest", entityId));
						approvalMap.put("approverId", daob.getRow("ApprovalDetails").get("APPROVERID"));
						approvalMap.put("approverEmail", daob.getRow("ApprovalDetails").get("EMAIL"));
						approvalMap.put("helpdeskUrl", HdServiceDeskUtil.getInstance().getScheme() + "://" + HdServiceDeskUtil.getInstance().getSDWebUrl() + "/PurchaseRequest.do?task=viewPR&requestId=" + entityId +"&sectionLoad=false");
					}
				}
			} catch (Exception e) {
				// Errors are only logged; the caller receives whatever entries were put before the
				// failure.
				logger.log(Level.INFO, " Exception occurs while getting approvaId from Inreplyto - {0} .   ###   {1}",new Object[] { replyId, e });
			}
		}
		return approvalMap;
	}

	/**
	 * Starts from Approval_Messageid filtered by the reply's message id and joins the approval
	 * details, stage mapping, level and every module's level table. getApprovalId can then tell
	 * the module by which table has rows. The selected columns are exactly those read by
	 * getApprovalId and getApprovalLink, such as APPROVAL_KEY, StageID, level name and POCUSTOMID.
	 * A column removed here breaks those readers.
	 */
	private SelectQueryImpl getSelectQuery(String replyId) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Approval_Messageid"));
		sql.addSelectColumn(Column.getColumn("Approval_Messageid", "*"));
		Join join = new Join("Approval_Messageid", "ApprovalDetails", new String[] { "APPROVALID" }, new String[] { "APPROVALID" }, 1);
		sql.addJoin(join);

		Join join2 = new Join("ApprovalDetails", "ApprovalStageMapping", new String[] { "APPROVAL_STAGEID" }, new String[] { "APPROVAL_STAGEID" }, 1);
		sql.addJoin(join2);

		Join join3 = new Join("ApprovalDetails", "ApprovalLevel", new String[] { "approval_level_id" }, new String[] { "id" }, 1);
		sql.addJoin(join3);
		Join join7 = new Join("ApprovalLevel", "Request_ApprovalLevel", new String[] { "id" }, new String[] { "LevelID" }, 1);
		sql.addJoin(join7);
		Join join4 = new Join("ApprovalLevel", "Change_ApprovalLevel", new String[] { "id" }, new String[] { "LevelID" }, 1);
		sql.addJoin(join4);
		Join join5 = new Join("ApprovalLevel", "Purchase_ApprovalLevel", new String[] { "id" }, new String[] { "LevelID" }, 1);
		sql.addJoin(join5);
		Join join6 = new Join("ApprovalLevel", "PR_ApprovalLevel", new String[] { "id" }, new String[] { "LevelID" }, 1);
		sql.addJoin(join6);
		// The PurchaseOrder row is reached through the purchase level so that its custom id can be
		// shown in place of the internal id.
		Join pucustomInfo = new Join("Purchase_ApprovalLevel", "PurchaseOrder", new String[] { "EntityID" },new String[] { "PURCHASEORDERID" }, 1);
		sql.addJoin(pucustomInfo);
		Join releaseJoin = new Join("ApprovalLevel", "ReleaseApprovalLevel", new String[] { "id" }, new String[] { "LevelID" }, 1);
		sql.addJoin(releaseJoin);
		Criteria crit = new Criteria(Column.getColumn("Approval_Messageid", "MESSAGEID"), replyId, 0);
		sql.setCriteria(crit);

		sql.addSelectColumn(Column.getColumn("ApprovalStageMapping", "WORKORDERID"));
		sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));
		sql.addSelectColumn(Column.getColumn("ApprovalDetails", "STAGEID"));
		sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVAL_STAGEID"));
		sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVAL_KEY"));
		sql.addSelectColumn(Column.getColumn("ApprovalDetails", "EMAIL"));
		sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVERID"));
		sql.addSelectColumn(Column.getColumn("ApprovalLevel", "id"));
		sql.addSelectColumn(Column.getColumn("ApprovalLevel", "level"));
		sql.addSelectColumn(Column.getColumn("ApprovalLevel", "name"));
		sql.addSelectColumn(Column.getColumn("ApprovalStageMapping", "APPROVAL_STAGEID"));

		sql.addSelectColumn(Column.getColumn("Change_ApprovalLevel", "ID"));
		sql.addSelectColumn(Column.getColumn("Change_ApprovalLevel", "EntityID"));
		sql.addSelectColumn(Column.getColumn("Change_ApprovalLevel", "LevelID"));
		sql.addSelectColumn(Column.getColumn("Change_ApprovalLevel", "StageID"));

		sql.addSelectColumn(Column.getColumn("ReleaseApprovalLevel", "EntityID"));
		sql.addSelectColumn(Column.getColumn("ReleaseApprovalLevel", "LevelID"));

		sql.addSelectColumn(Column.getColumn("Purchase_ApprovalLevel", "ID"));
		sql.addSelectColumn(Column.getColumn("Purchase_ApprovalLevel", "EntityID"));
		sql.addSelectColumn(Column.getColumn("Purchase_ApprovalLevel", "LevelID"));

		sql.addSelectColumn(Column.getColumn("Request_ApprovalLevel", "ID"));
		sql.addSelectColumn(Column.getColumn("Request_ApprovalLevel", "EntityID"));
		sql.addSelectColumn(Column.getColumn("Request_ApprovalLevel", "LevelID"));

		sql.addSelectColumn(Column.getColumn("PR_ApprovalLevel", "ID"));
		sql.addSelectColumn(Column.getColumn("PR_ApprovalLevel", "EntityID"));
		sql.addSelectColumn(Column.getColumn("PR_ApprovalLevel", "LevelID"));
		sql.addSelectColumn(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"));
		sql.addSelectColumn(Column.getColumn("PurchaseOrder", "POCUSTOMID"));
		return sql;
	}

	/**
	 * The success text is resolved in the approver's own resource bundle and sent with the
	 * approval-action template.
	 */
	public void sendSuccessAcknowledgement(String email, Long approverId, HashMap approvalMap) throws Exception {
		SDResourceBundle bnd = new SDResourceBundle(approverId);
		String message = bnd.getString("api.updated.success", new String[] { "Approval" });
		sendApprovalAcknowledgement(message, email, approvalMap,"ZiaAcknowledgement_ApprovalAction");
	}

	/**
	 * Fixed English text; the inconclusive template decides what the approver actually sees.
	 */
	public void sendUnknownAcknowledgement(String email, Long approverId, HashMap approvalMap) throws Exception {
		String message = "Approval action could not be predicted by Zia";
		sendApprovalAcknowledgement(message, email, approvalMap,"ZiaAcknowledgement_InconclusiveAction");
	}
	
	/**
	 * The message is empty because sendApprovalAcknowledgement builds the whole body for this type
	 * from resource strings.
	 */
	private void sendUnsupportedModuleAcknowledgement(String email, HashMap approvalMap) {
		sendApprovalAcknowledgement("", email, approvalMap,"ZiaAcknowledgement_UnsupportedModule");
	}

	private void sendNeedClarificationLimitationAcknowledgement(String email, HashMap approvalMap) {
		sendApprovalAcknowledgement("", email, approvalMap,"ZiaAcknowledgement_NeedClarificationLimitation");
	}

	/**
	 * Whatever validation failed, the status text is sent with the already-approved template.
	 * Errors are only logged.
	 */
	public void handleValidationErrors(HashMap validationResult, String email, Long approverID, HashMap approvalMap) {
		try {
			String message = (String) validationResult.get("status");
			sendApprovalAcknowledgement(message, email,approvalMap,"ZiaAcknowledgement_AlreadyApproved");
		}
		catch (Exception ex) {
			logger.log(Level.INFO, "Exception while sending approval reminder for pending approvals :", ex);

		}
	}
	
	/**
	 * Returns true once the acknowledgement has been handed off, and false when the feature is off
	 * or sending fails. Only a config value parsing as true, in any case, enables it. The approval
	 * map is copied into JSON with an approver object, a status named after ApprovalAction, the
	 * message and the template type; getReplacedString reads that JSON. The email argument is used
	 * only in the failure log; the mail goes to approverEmail from the map.
	 */
	private boolean sendApprovalAcknowledgement(String message, String email,HashMap approvalMap,String appAction) {
			boolean ismailSent=false;
			Boolean isAckNotificationenabled=true;
			try{
				isAckNotificationenabled = Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("EnableAcknowledgeMentNotification", "ApprovalEmailReplyAction"));
				if(isAckNotificationenabled) {
					String module = String.valueOf(approvalMap.get("module"));
					logger.log(Level.INFO, "Going to send Approval Acknowledgement for {0}",approvalMap.get("approverId"));
					HashMap<String,Object> inputData = new HashMap();
					JSONObject approvalDetails = new JSONObject(approvalMap);
					approvalDetails.put("approvalLevelId", approvalMap.get("approvalLevelId"));
					JSONObject approver = new JSONObject();
					approver.put("email_id", approvalMap.get("approverEmail"));
					approver.put("id", approvalMap.get("approverId"));
					approvalDetails.put("approver",approver);		
					JSONObject approvalStatus = new JSONObject();
					approvalStatus.put("name", approvalMap.get("ApprovalAction"));
					approvalDetails.put("status", approvalStatus);
					approvalDetails.put("message",message);
					approvalDetails.put("approveAction",appAction);
					inputData.put("approval_details", approvalDetails);

					/* If Module is WO, notification replies are handled using API. Send ACK for WO using API*/
					if(module.equalsIgnoreCase("request") && !appAction.equalsIgnoreCase("ZiaAcknowledgement_NeedClarificationLimitation")) { // Email acknowledgement for requests is handled by the API layer.
						WorkOrderAPIUtil.getInstance().notifyOnRequestSynchronousUsingAPI((Long)approvalMap.get("entityId"), null, appAction, null, inputData, (HdServiceDeskUtil.getInstance().getUserIdFromAPIContext()), MDHThreadLocal.getHelpdesk(), null, null);
						ismailSent=true;
					}
					else {
						String contenttype = "text/html";
						String subject;
						String desc;
						// The limitation and unsupported-module bodies are assembled from resource
						// strings. Their $EntityID, $FullName and $ApprovalLink placeholders are
						// filled below like those of stored templates.
						if(appAction.equalsIgnoreCase("ZiaAcknowledgement_NeedClarificationLimitation")) {
							SDResourceBundle bnd = SDResourceBundle.getDefaultLocaleResourceBundle();
							subject = bnd.getString("zia.need.clarification.limitation.subject",new String[] {"$EntityID"});
							desc = bnd.getString("common.hi",new String[] {"$FullName"})+",<br/> <br/>"+bnd.getString("zia.need.clarification.limitation.description")+ "<br/><br/>" + bnd.getString("reports.schedule.automatedmail"); //no i18n
						}
						else if(appAction.equals("ZiaAcknowledgement_UnsupportedModule")) {
							SDResourceBundle bnd = SDResourceBundle.getDefaultLocaleResourceBundle();
							subject = bnd.getString("zia.need.clarification.limitation.subject",new String[] {"$EntityID"});
							desc = bnd.getString("common.hi",new String[] {"$FullName"})+",<br/> <br/>"+bnd.getString("zia.needclarification.not.supported")+ "<br/><br/>"+ bnd.getString("approval.action.email.link",new String[] {"<br/><br/>$ApprovalLink"});
						}
						else {
							// Every other type reads subject and content from the stored
							// notification template named by appAction.
							DataObject dob = NotificationUtil.getInstance().getNotificationDetails(appAction);
							Row nRow = dob.getRow("NotificationContent");
							subject = (String) nRow.get("SUBJECT");
							desc = (String) nRow.get("CONTENT");
						}
						subject = getReplacedString(subject, approvalDetails);
						desc = getReplacedString(desc, approvalDetails);
						// Plain text is used when HTML notifications are turned off globally.
						if(!ServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
							contenttype = "text/plain";
						}
						OutgoingMail notificationMail =  new OutgoingMailBuilder().setToAddress(approver.getString("email_id")).setRecipientId(approver.getLong("id")).setContentType(contenttype).setTitle(subject).setDescription(desc).setNotificationType(appAction).setModule(module).build();//No I18N
						String messageId = NotificationFactory.getInstance().sendMail(notificationMail);
						// A null message id means nothing was sent. After sending, the approval
						// link is removed from the stored description before the notification is
						// recorded against the entity.
						if(messageId!=null) {
							notificationMail.messageId = messageId;
							desc = MailAPI.getInstance().removeApprovalLink(desc,module);
							notificationMail.description = desc;
							notificationMail.moduleId = (Long) approvalMap.get("entityId");// ModuleID approval mail= entityID i.e workorder/change/purchaseorder/prchaseRequest ID						
							NotificationFactory.getInstance().populateNotificationWithModule(notificationMail);
							ismailSent=true;
						}
					}
				}
			}
			catch (Exception ex) {
				// A failure is written to the system log under MAIL_FETCHING before being logged,
				// and the method returns false.
				try {
					ServiceDeskUtil.getInstance().populateSystemLog("MAIL_FETCHING", "Approval", "Exception while sending approval Action taken acknowledgement to : " + email, MailUtilities.getInstance().getRootCauseAsString(ex), 1, 1);
				}
				catch (Exception e) {
					logger.log(Level.INFO, "Exception while populating systemlog :", e);
				}
				logger.log(Level.INFO, "Exception while sending approval acknowledgement :", ex);
			}
			return ismailSent;
	}


	/**
	 * Acts on one approval through the v3 API as the approver. For module Request, entity 5, level
	 * 2 and approval 9, the base URL is /requests/5/approval_levels/2/approvals/9/.
	 * "clarifications" or the lower-cased action, such as "approve" or "reject", is appended. Need
	 * Clarification is acted on only for requests; otherwise an empty JSON object is returned. The
	 * response JSON comes from the result on success and from the request's own error otherwise.
	 */
	private JSONObject takeApprovalAction(Long approvalId, Long approvalLevelId, Long moduleId, String approvalAction, String comments, Long userId,Long requesterId, String module,String mode) throws Exception {
		String url = new StringBuilder().append("/").append(module.toLowerCase()).append("s/").append(moduleId).append("/").append("approval_levels").append("/").append(approvalLevelId).append("/").append("approvals").append("/").append(approvalId).append("/").toString();
		JSONObject inputData = new JSONObject();
		JSONObject json = new JSONObject();
		if (approvalAction.equalsIgnoreCase("Need Clarification")) {
			if ("Request".equalsIgnoreCase(module)) {
				inputData.put("content", comments);
				// The clarification is addressed to the requester, with the reply text as its
				// content.
				inputData.put("users", new JSONArray().put(new JSONObject().put("id", requesterId)));
				inputData.put("mode", mode);
				url = url + "clarifications";
				APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("approval_clarification", url, inputData, userId, false, false, false, true, null, false, false);
				json = apiRequest.er.getResultJSON(EntityOperation.ADD);
			}
		} else {
			JSONObject actionJSON = new JSONObject();
			actionJSON.put("comments", comments);
			actionJSON.put("mode", mode);
			inputData.put("approval", actionJSON);
			url = url + approvalAction.toLowerCase();
			// The entity name for the module comes from MultiLevelApprovalUtil; the approval id,
			// built URL and comments with mode are passed as an UPDATE.
			final APIRequest apiRequest = SDPAPIUtil.invokeConvenienceOperation(MultiLevelApprovalUtil.getInstance().getApprovalEntityName(module.toLowerCase()), approvalId, url, com.calvodex.sdpod.v3api.EntityOperation.UPDATE, inputData, userId, approvalAction.toLowerCase(), null, Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false), null,Boolean.valueOf(false));
			json = SDPAPIUtil.isAPICallSuccessfull(apiRequest) ? apiRequest.result.er.getResultJSON(EntityOperation.UPDATE) : apiRequest.er.getResultJSON(EntityOperation.UPDATE);
		}
		logger.log(Level.INFO, "API response for takeApprovalAction ::{0}", json.optJSONObject("response_status")); 
		return json;
	}

	/**
	 * Records the approver's reply on the entity after stripping the approval marker from the
	 * mail. Requests are added as a conversation threaded to the entity through the API. Change
	 * and Release replies are persisted as notification JSON of type approver_reply. Other modules
	 * are only logged. Any failure is rethrown as FetcherException without its cause.
	 */
	private void addConversation(IncomingMail incomingMail, HashMap approvalMap) throws Exception{
		logger.log(Level.INFO, "Going to add conversation for Approver Replies");
		String module = (String) approvalMap.get("module");
		Long entityId = (Long) approvalMap.get("entityId");
		MailAPI.getInstance().removeApprovalLink(incomingMail, module);//to remove approval flag in mail content

		try {
			switch (module) {
			case "Request":
				// Setting moduleBean, parentId and the threaded reason before the API call is what
				// ties the conversation to the approval's request.
				RequestMail requestMail = new RequestMail(incomingMail);
				incomingMail.moduleBean = requestMail;
				requestMail.parentId = entityId;
				requestMail.isThreaded = true;
				requestMail.threadedReason = MailThreadedReason.IRT_NOTIFY;
				RequestMailUtil.getInstance().addConversationViaAPI(incomingMail);
				break;
			case "Change":
			case "Release":
				NotificationFactory.getInstance().persistMailNotificationJSON(incomingMail.getJSONObject(), "approver_reply", module, entityId);
				break;
			default:
				logger.log(Level.SEVERE, "Unsupported Module Specified: {0}", module);
				break;
			}
		}
		catch (Exception e) {
			throw new FetcherException("Exception while adding Approver's reply as conversation. Module: " + module, null);
		}
	}
	
	/**
	 * Fills the $ placeholders of a subject or body from the JSON built by
	 * sendApprovalAcknowledgement. Each placeholder is resolved only if it occurs in the content.
	 * Some, such as $SentOn, $ActedOn and $ApproveComments, need keys that the approval map must
	 * already carry. An exception stops at the placeholder that failed and returns the content
	 * with only the earlier replacements made.
	 */
	public String getReplacedString(String content, JSONObject approval) {
		try {
			if(content.contains("$SentOn")) {
				JSONObject sentOn = (JSONObject) approval.get("sent_on");
				Object value = sentOn.get("display_value");
				content = StringUtil.getInstance().replaceNotificationVariable(content, value, "SentOn");
			}
			Object email;
			// The approver's email is used to look up the user, falling back to the name. Name
			// placeholders are resolved from that user's AaaUser and SDUser rows.
			JSONObject approver = approval.isNull("approver")?null:(JSONObject)approval.get("approver");
			if (approver != null) {
            	if(!approver.isNull("email_id")) {
        			email = approver.get("email_id");
            	}
            	else {
            		email = approver.get("name");
            	}
        		DataObject userDO = ApprovalReminderUtil.getInstance().getUserDO((String) email);

    			if(content.contains("$ApprovalSentTo")) {
    				content = StringUtil.getInstance().replaceNotificationVariable(content,email, "ApprovalSentTo");
    			}
    			if(content.contains("$FullName")) {
    				content = StringUtil.getInstance().replaceNotificationVariable(content, ApprovalReminderUtil.getInstance().getFullName(userDO.getRow("AaaUser")), "FullName");
    			}
    			if(content.contains("$FirstName")) {
    				content = StringUtil.getInstance().replaceNotificationVariable(content, ApprovalReminderUtil.getInstance().getFirstName(userDO.getRow("SDUser")), "FirstName");
    			}
    			if(content.contains("$MiddleName")) {
    				content = StringUtil.getInstance().replaceNotificationVariable(content,ApprovalReminderUtil.getInstance().getMiddleName(userDO.getRow("SDUser")), "MiddleName");
    			}
    			if(content.contains("$LastName")) {
    				content = StringUtil.getInstance().replaceNotificationVariable(content,ApprovalReminderUtil.getInstance().getLastName(userDO.getRow("SDUser")), "LastName");
    			}
    			
    			// The approver name is looked up by approver id and replaced with a regular
    			// expression, not with the notification helper.
    			if (content.contains("$ApproverName")) {
    				Long approverId = approver.getLong("id");
    				String approverName = com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getUserName(approverId);
    				content = RegExUtils.replaceAll(content, "\\$ApproverName", approverName);
    			}									
			}

			if(content.contains("$Module")) {
				Object value = approval.isNull("module")?null:approval.get("module");
				content = StringUtil.getInstance().replaceNotificationVariable(content, value, "Module");
			}
			if(content.contains("$EntityID")) {
				String module = approval.isNull("module")?null:(String)approval.get("module");
				Object value;
				// Purchase orders show their custom id formatted by DelimiterUtil; other modules
				// show the internal entity id.
				if("PurchaseOrder".equalsIgnoreCase(module)) {
					value = DelimiterUtil.getInstance().getModifiedModuleID(module,(Long)approval.get("customId"));
				}
				else {
					value = approval.isNull("entityId")?null:approval.get("entityId");
				}
				content = StringUtil.getInstance().replaceNotificationVariable(content, value, "EntityID");
			}
			if(content.contains("$ApprovalLevel")) {
				Object value = approval.get("approvalLevel");
				content = StringUtil.getInstance().replaceNotificationVariable(content, value, "ApprovalLevel");
			}
			if(content.contains("$HelpdeskUrl")) {
				Object value = approval.isNull("helpdeskUrl")?null:approval.get("helpdeskUrl");
				content = StringUtil.getInstance().replaceNotificationVariable(content, value, "HelpdeskUrl");
			}
			if(content.contains("$ApprovalLink")) {
				Object value = approval.isNull("approvalLink")?null:approval.get("approvalLink");
				content = StringUtil.getInstance().replaceNotificationVariable(content, value, "ApprovalLink");
			}
			if(content.contains("$ActedOn")) {
				JSONObject actedOn = (JSONObject) approval.get("action_taken_on");
				Object value = actedOn.isNull("display_value")?null:actedOn.get("display_value");
				content = StringUtil.getInstance().replaceNotificationVariable(content, value, "ActedOn");
			}
			if(content.contains("$ApproveStatus")) {
				JSONObject approvalStatus = (JSONObject) approval.get("status");
				Object value = approvalStatus.isNull("name")?null:approvalStatus.get("name");
				content = StringUtil.getInstance().replaceNotificationVariable(content, value, "ApproveStatus");
			}
			if(content.contains("$ApproveComments")) {
				Object value = approval.isNull("comments")?null:approval.get("comments");
				content = StringUtil.getInstance().replaceNotificationVariable(content, value, "ApproveComments");
			}

			// current_action is set only on the validation-error path. Example: a validation error
			// shows the status message, while a successful approval shows "Approve".
			if(content.contains("$ApprovalActionStatus")) {
				Object value;
				if(!(approval.isNull("current_action"))) {
					value = approval.get("message");
				}
				else {
					value = approval.get("ApprovalAction");
				}
				content = StringUtil.getInstance().replaceNotificationVariable(content, value, "ApprovalActionStatus");
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in replacing the Mail content Parameters", e);
		}
		return content;
	}
	
	/**
	 * Case-insensitive check against the three acknowledgement types listed here; the
	 * unsupported-module and clarification-limitation types return false.
	 */
	public Boolean isApprovalNotificationType(String type) {
		String[] approvalNotificationTypes = {"ZiaAcknowledgement_ApprovalAction","ZiaAcknowledgement_AlreadyApproved","ZiaAcknowledgement_InconclusiveAction"};
		for(String str: approvalNotificationTypes) {
			if(str.equalsIgnoreCase(type)) {
				return true;
			}
		}
		return false;
	}
}
