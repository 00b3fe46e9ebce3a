/*
 * Turns a request's subject and description into category, template and reopen predictions from AI
 * models, and decides which of them to offer back as suggestions. doQuery sends the text to the
 * module's active model through ZiaOperationHandler. doCategorization and doTemplatePrediction
 * check the returned id and store it as the entity's predicted value, which setRequestAIFields
 * then copies into the entity's category or template. getAllPredictions and getZiaPrediction run
 * setRequestAIFields one action at a time and read those fields back, so each action overwrites
 * the shared predicted value. doZiaReopenPrediction separately decides whether a reply may reopen
 * a request, asking the model and falling back to PlatformAI.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.AIModule;
import com.calvodex.sdpod.v3api.bean.SDPAIEntity;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.bean.ZIAModel;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.mailutils.MailAPI;
import com.calvodex.servicedesk.platformai.PlatformAIUtil;
import com.calvodex.servicedesk.sdpai.builder.QueryParameter;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;
import com.calvodex.servicedesk.sdpai.dao.ZIAModelDAO;
import com.calvodex.servicedesk.utils.HtmlParser;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AIQueryUtil {

    /**
     * Shared instance, created on the first getInstance call and returned on every later call.
     */
    private static AIQueryUtil queryUtil = null;
    private static Logger logger = Logger.getLogger(AIQueryUtil.class.getName());

    public static AIQueryUtil getInstance() throws Exception {
        logger.entering("AIQueryUtil", "getInstance()");
        if (queryUtil == null) {
            queryUtil = new AIQueryUtil();
        }
        logger.exiting("AIQueryUtil", "getInstance()");
        return queryUtil;
    }

    /**
     * Returns without change on a null or empty action list or a null entity. Action names match
     * case-insensitively, and names other than the two handled ones are ignored. An exception in
     * one action is logged and the loop goes on with the next action.
     */
    public static void setRequestAIFields(List<String> aiActions, SDPAIEntity entity) {
        logger.log(Level.INFO, "inside setrequestAIFields entity");
        if (aiActions == null || aiActions.isEmpty() || entity == null) {
            return;
        }

        // doQuery reads only the subject and content, so the work order carries just those two
        // values.
        AIWorkOrder workorder = new AIWorkOrder();
        workorder.setSubject(entity.getSubject());
        workorder.setContent(entity.getContent());
        for (String action : aiActions) {
            try {
                logger.log(Level.INFO, "action value::{0}", action);
                if (action.equalsIgnoreCase("categoryprediction")) {

                    doCategorization(entity, workorder);
                    logger.log(Level.INFO, "predicted cat::{0}", entity.getPredictedValue());
                    String predicted_value = entity.getPredictedValue();
                    // A prediction is applied only when it is non-null, non-empty and neither
                    // "NO-PREDITCION" nor "unknown". A predicted "12" becomes category 12L. A
                    // non-numeric value makes the Long constructor throw; the catch below logs it
                    // and leaves the category unchanged.
                    if (predicted_value != null && !predicted_value.equalsIgnoreCase("NO-PREDITCION") && !predicted_value.equalsIgnoreCase("unknown") && !entity.getPredictedValue().isEmpty()) {
                        entity.setCategory(new Long(entity.getPredictedValue().toString()));
                    }
                } else if (action.equalsIgnoreCase("templateprediction")) {
                    doTemplatePrediction(entity, workorder);
                    logger.log(Level.INFO, "predicted temp::{0}", entity.getPredictedValue());
                    String predicted_value = entity.getPredictedValue();
                    if (predicted_value != null && !predicted_value.equalsIgnoreCase("NO-PREDITCION") && !predicted_value.equalsIgnoreCase("unknown") && !entity.getPredictedValue().isEmpty()) {
                        // The predicted template id is handed to setTemplate as the string itself.
                        entity.setTemplate(entity.getPredictedValue().toString());
                    }
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, ex.getMessage());
            }
        }
    }

    /**
     * Applies at most one range, in this priority: a positive duration with a non-blank duration
     * type, then a from/to date pair, then a from/to id pair. If none is fully set, the criteria
     * passed in is returned unchanged. The result of and() is assigned back because the combined
     * criteria is what the method returns.
     */
    public Criteria setQueryInfoToCriteria(QueryInfo info, Criteria criteria) {
        // 14 is the "between" comparator
        if (info.getDuration() != null && info.getDuration() > 0 && info.getDurationType() != null && !info.getDurationType().trim().isEmpty()) {
            Criteria durationCriteria = new Criteria(Column.getColumn("WorkOrder", "CREATEDTIME"), AIDAOUtil.getInstance().getDurationCriteria(info.getDuration(), info.getDurationType()), 14);
            criteria = criteria.and(durationCriteria);
        } else if (info.getFromDate() != null && info.getToDate() != null) {
            Criteria dateCriteria = new Criteria(Column.getColumn("WorkOrder", "CREATEDTIME"), AIDAOUtil.getInstance().getDateCriteria(info.getFromDate(), info.getToDate()), 14);
            criteria = criteria.and(dateCriteria);
        } else if (info.getFromId() != null && info.getToId() != null) {
            // The two ids go as a two-element array, which becomes the bounds of the WORKORDERID
            // range.
            Criteria dateCriteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), new Long[]{info.getFromId(), info.getToId()}, 14);
            criteria = criteria.and(dateCriteria);
        }
        return criteria;
    }

    /**
     * ziaPrediction records every predicted id. ziaSuggestion holds only predictions worth showing
     * because they differ from what the request already has. A template is suggested only when the
     * request is on the default template and the prediction differs from it. A category is
     * suggested only when it differs from the current one and a non-default predicted template
     * allows category prediction.
     */
    public SDPAIEntity getAllPredictions(SDPAIEntity entity) throws Exception {
        logger.log(Level.INFO, "getallziapredictions started:::");
        JSONObject ziaSuggestion = new JSONObject();
        JSONObject ziaPrediction = new JSONObject();

        JSONObject tempObj = new JSONObject();
        JSONObject catObj = new JSONObject();

        String subject = entity.getSubject();
        String description = entity.getContent();
        // Expects the entity's work order map to hold the request bean under "request".
        WorkOrder woBean = (WorkOrder) entity.getWOBean().get("request");

        logger.log(Level.INFO, "temp::{0}::cat::{1}", new Object[]{woBean.getTemplateID(), woBean.getCategoryID()});

        // A request without a template or category gets 0 here, so the compareTo calls below need
        // no null checks.
        Long tempIdZia = 0L;
        if (woBean.getTemplateID() != null) {
            tempIdZia = woBean.getTemplateID();
        }

        Long catID = 0L;
        if (woBean.getCategoryID() != null) {
            catID = woBean.getCategoryID();
        }
        Long defaultTempID = WOTemplateUtil.getInstance().getDefaultTemplateID();
        Properties props = new Properties();
        props.setProperty("SUBJECT", subject);
        props.setProperty("DESCRIPTION", description);

        Long templateId = null;
        Long categoryId = null;

        // The order of this list decides which pass predicts the template first.
        ArrayList allowedList = AIUtil.getZiaSuggestionList();

        for (int i = 0; i < allowedList.size(); i++) {
            String actionname = (String) allowedList.get(i);
            if (actionname.equals("templateprediction")) {
                // The template may already have been predicted in an earlier category pass. For
                // example, with the list [categoryprediction, templateprediction], the category
                // pass fills it and this pass only removes a template suggestion that matches the
                // request's current template.
                if (!ziaPrediction.has("template")) {

                    List actionList = new ArrayList();
                    actionList.add("templateprediction");
                    setRequestAIFields(actionList, entity);
                    if (entity.getTemplate() != null) {
                        templateId = entity.getTemplate();
                        String name = ServiceCatalogUtil.getInstance().getServiceTemplateName(templateId);
                        tempObj = new JSONObject();
                        tempObj.put("id", templateId);
                        tempObj.put("name", name);
                        tempObj.put("iscatalog", ServiceCatalogUtil.getInstance().isCatalogTemplate(templateId));
                        ziaPrediction.put("template", new JSONObject().put("id", templateId));
                        // Example: the default template is 1 and the request uses 1. A predicted 5
                        // is suggested; a predicted 1 is not. If the request uses 3, no template
                        // is suggested at all.
                        if (tempIdZia.compareTo(defaultTempID) == 0 && tempIdZia.compareTo(templateId) != 0) {
                            ziaSuggestion.put("template", tempObj);

                        }
                    }
                } else if (templateId != null && tempIdZia.compareTo(templateId) == 0) {
                    logger.log(Level.INFO, "Predicted template is the selected one. Hence removed template property from prediction list");
                    ziaSuggestion.remove("template");
                }

            }
            // This pass also predicts the template when template prediction is allowed and still
            // pending, because whether a category can be shown depends on the predicted template.
            if (actionname.equals("categoryprediction")) {
                List actionList = new ArrayList();
                actionList.add("categoryprediction");
                setRequestAIFields(actionList, entity);
                if (entity.getCategory() != null) {
                    categoryId = entity.getCategory();
                    // The name comes from the category definition table keyed by id, and is null
                    // if the id is not present.
                    String name = (String) WorkOrderUtil.getInstance().categoryDefinition().get(categoryId);
                    catObj = new JSONObject();
                    catObj.put("id", categoryId);
                    catObj.put("name", name);
                    ziaPrediction.put("category", new JSONObject().put("id", categoryId));
                }
                boolean tempActionEnabled = allowedList.contains("templateprediction");
                if (tempActionEnabled && !ziaPrediction.has("template")) {
                    actionList = new ArrayList();
                    actionList.add("templateprediction");
                    setRequestAIFields(actionList, entity);
                    if (entity.getTemplate() != null) {
                        templateId = entity.getTemplate();
                        String name = ServiceCatalogUtil.getInstance().getServiceTemplateName(templateId);
                        tempObj = new JSONObject();
                        tempObj.put("id", templateId);
                        tempObj.put("name", name);
                        tempObj.put("iscatalog", ServiceCatalogUtil.getInstance().isCatalogTemplate(templateId));

                        ziaPrediction.put("template", new JSONObject().put("id", templateId));
                        if (tempIdZia.compareTo(defaultTempID) == 0 && tempIdZia.compareTo(templateId) != 0) {
                            ziaSuggestion.put("template", tempObj);

                        }

                    }
                }
                // Defaults to showing. Only a predicted template that is not the default can block
                // category suggestions, through AIUtil.canDoCategoryPrediction.
                boolean canShowCategoryPrediction = true;
                if (templateId != null && templateId.compareTo(defaultTempID) != 0) {
                    canShowCategoryPrediction = AIUtil.canDoCategoryPrediction(templateId);
                }
                if (canShowCategoryPrediction) {
                    logger.log(Level.INFO, "Predicted template does not have default category. Hence category prediction is going to show");
                    // A request with no category has catID 0, so any predicted category differs
                    // from it and is suggested.
                    if (categoryId != null && catID.compareTo(categoryId) != 0) {
                        ziaSuggestion.put("category", catObj);
                    } else {
                        logger.log(Level.INFO, "Predicted category is same as the selected one. Hence category is not going to show for suggestion");
                    }
                }
            }

        }

        logger.log(Level.INFO, "predicted template::{0}::predicted category::{1}", new Object[]{templateId, categoryId});
        // Drops the working keys filled during prediction, so the caller gets the results only
        // through the two JSON objects set below.
        entity.remove("wobean");
        entity.remove("template");
        entity.remove("category");
        entity.remove("predicted_value");

        entity.setZiaPrediction(ziaPrediction);
        entity.setZiaSuggestion(ziaSuggestion);
        logger.log(Level.FINE, "return entity::{0}", entity);
        return entity;

    }

    /**
     * Runs the one named action, then removes a predicted category that is missing from the
     * category definitions and a predicted template the current user cannot use. Any failure is
     * logged, and the entity is returned in whatever state it reached.
     */
    public SDPAIEntity getZiaPrediction(SDPAIEntity entity, String forPrediction) throws Exception {
        try {
            List actionList = new ArrayList();
            actionList.add(forPrediction);
            // The category table is loaded before predicting. If loading fails, prediction is
            // skipped and the catch below handles it.
            Hashtable categoryList = WorkOrderUtil.getInstance().categoryDefinition();
            if (!actionList.isEmpty()) {
                setRequestAIFields(actionList, entity);
                logger.log(Level.INFO, "suggestion added:::{0}", entity);
                if (entity.getCategory() != null) {
                    Long categoryID = entity.getCategory();
                    if (!(categoryList.containsKey(categoryID))) {
                        entity.remove("category");
                    }
                }

                if (entity.getTemplate() != null) {
                    Long templateID = entity.getTemplate();
                    boolean tempAvailability = ServiceCatalogUtil.getInstance().checkTemplateAvailability4User(templateID);
                    logger.log(Level.INFO, "temp availability::{0}", tempAvailability);
                    if (!tempAvailability) {
                        entity.remove("template");
                    }
                }

            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getZiaPrediction", e);
        }
        return entity;
    }

    /**
     * Delegates to AIUtil and logs the result at FINE level.
     */
    public JSONObject getApprovalNotification(APIRequest apiRequest) throws Exception {
        JSONObject notifications = AIUtil.getZiaApprovalNotifications(apiRequest);
        logger.log(Level.FINE, "return value::{0}", notifications);
        return notifications;
    }

    /**
     * Delegates to AIUtil and logs the result at FINE level.
     */
    public JSONObject getReopenNotification(APIRequest apiRequest) throws Exception {
        JSONObject notifications = AIUtil.getZiaReopenNotifications(apiRequest);
        logger.log(Level.FINE, "return value::{0}", notifications);
        return notifications;
    }

    /**
     * Treated as a reply made outside mail, with no explicit sender, so the sender falls back to
     * the request's requester.
     */
    public JSONObject doZiaReopenPrediction(DataObject woDO, String content) {
        return doZiaReopenPrediction(woDO, content, false, null);
    }

    /**
     * The result always carries isZiaPredicted. It turns true once reopening is allowed, before
     * any prediction runs, and only then are reopenPrediction and mode added. A null or blank
     * content skips all work. Any Throwable is logged, and the result built so far is returned.
     */
    public JSONObject doZiaReopenPrediction(DataObject woDO, String content, boolean isReplyByMail, Long sender) {
        JSONObject resultObj = new JSONObject();
        resultObj.put("isZiaPredicted", false);
        if (content != null && !content.trim().isEmpty()) {
            try {
                Long woID = (Long) woDO.getFirstValue("WorkOrder", "WORKORDERID");
                Long statusID = (Long) woDO.getFirstValue("WorkOrderStates", "STATUSID");
                // Sender precedence is the explicit sender first, then the requester. For mail
                // replies the fallback is the system user instead of the requester.
                Long senderID = (sender != null) ? sender : (Long) woDO.getFirstValue("WorkOrder", "REQUESTERID");
                if (isReplyByMail) {
                    senderID = (sender != null) ? sender : HdServiceDeskUtil.getInstance().getSystemUser();
                }
                boolean isZiaEnabled = AIModuleDAO.getInstance().isZiaActionEnabled("request", "reopenprediction");
                boolean isPlatformAIReopenEnabled = PlatformAIUtil.isUseCaseEnabled("reopen_prediction");
                // Requests in a pending status are never run through reopen prediction.
                boolean isNonPendingStatus = !(HdServiceDeskUtil.getInstance().getIsPending(statusID));
                if ((isZiaEnabled || isPlatformAIReopenEnabled) && isNonPendingStatus) {
                    boolean canReopenRequest = false;
                    // For a Closed request the global reopen option decides. A mail reply may
                    // reopen unless the option is "Never". Any other reply needs "Always", or
                    // "TimePeriod" with completion inside the configured number of days. Requests
                    // in other statuses use the RequesterFeatures ReOpenOption flag.
                    if (statusID.equals(HdServiceDeskUtil.getInstance().getStatusID("Closed"))) {
                        String globalReopen = ServiceDeskUtil.getInstance().getGlobalReqReOpenOption();
                        if (isReplyByMail) {
                            if (!globalReopen.equalsIgnoreCase("Never")) {
                                canReopenRequest = true;
                            }
                        } else {
                            if (globalReopen.equalsIgnoreCase("Always")) {
                                canReopenRequest = true;
                            } else if (globalReopen.equalsIgnoreCase("TimePeriod")) {
                                String reOpenDays = ServiceDeskUtil.getInstance().getReOpenAgingConf();
                                Long completedTime = (Long) woDO.getFirstValue("WorkOrder", "COMPLETEDTIME");
                                Long sysTime = System.currentTimeMillis();
                                // days elapsed since the request was completed
                                long diffTime = ((sysTime / 1000) - (completedTime / 1000)) / 60 / 60 / 24;
                                // Example: a request completed 3.5 days ago gives 3 after integer
                                // division, and with a setting of "3" the check 3 <= 3 allows
                                // reopening. A non-numeric setting throws, and the outer catch
                                // handles it.
                                if (diffTime <= Long.valueOf(reOpenDays)) {
                                    canReopenRequest = true;
                                }
                            }
                        }
                    } else {
                        canReopenRequest = HdServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("RequesterFeatures", "ReOpenOption");
                    }
                    if (canReopenRequest) {
                        // MailAPI reduces the reply to its current mail content. An empty result
                        // is handled below.
                        String mailcontent = MailAPI.getInstance().getCurrentMailContent(content);
                        resultObj.put("isZiaPredicted", true);
                        boolean isPlatformAIPredicted = false;
                        String contentBasedReopenStatus = null;
                        // Stays "zia" unless a PlatformAI answer is accepted.
                        String mode = "zia";
                        if (isZiaEnabled) {
                            if (mailcontent != null && !mailcontent.trim().isEmpty()) {
                                QueryParameter qrParameter = new QueryParameter();
                                qrParameter.setActionName("reopenprediction").setQueryString(mailcontent);
                                contentBasedReopenStatus = ZiaOperationHandler.getInstance().queryData(qrParameter).getString("prediction");
                            } else {
                                logger.log(Level.INFO, "The mail content is null/empty after signature removal processing, hence zia cannot predict");
                                // The raw content is kept for saving, and "Unable to predict"
                                // triggers the PlatformAI fallback. Content was checked as
                                // non-blank above, so that fallback receives the raw text.
                                mailcontent = content;
                                contentBasedReopenStatus = "Unable to predict";
                            }
                        }
                        // PlatformAI is consulted when Zia reopen prediction is disabled, or when
                        // Zia answered "Unable to predict" in any letter case, but only if the
                        // PlatformAI use case is enabled.
                        if ((!isZiaEnabled || "Unable to predict".equalsIgnoreCase(contentBasedReopenStatus)) && isPlatformAIReopenEnabled) {
                            logger.log(Level.INFO, "Going to get reopen prediction using PlatformAI. isZiaEnabled :: {0}, contentBasedReopenStatus::{1}", new Object[]{isZiaEnabled, contentBasedReopenStatus});
                            if (mailcontent != null && !mailcontent.trim().isEmpty()) {
                                JSONObject inputData = new JSONObject();
                                JSONObject platformAIObject = new JSONObject().put("query", mailcontent);
                                inputData.put("platform_ai", platformAIObject);
                                APIRequest apiRequest = SDPAPIUtil.invokeConvenienceOperation("platform_ai", null, null, EntityOperation.GET, inputData, SDPAPIUtil.getCurrentUser(), "reopen_prediction", null, false, false, false, false, null, false);
                                if (MessageType.SUCCESS.equals(apiRequest.er.getFinalStatus())) {
                                    String platformAIResponse = ((JSONObject)apiRequest.result.er.getData()).getString("query_response");
                                    List<String> allowedReopenStatus = Arrays.asList("Reopen", "Retain Closure", "Unable to predict");
                                    // Only these three labels replace the Zia status. Any other
                                    // response, or a failed call, leaves it as it was.
                                    if (allowedReopenStatus.contains(platformAIResponse)) {
                                        contentBasedReopenStatus = platformAIResponse;
                                        isPlatformAIPredicted = true;
                                        mode = PlatformAIUtil.getModeNameForHistory("reopen_prediction", isZiaEnabled);
                                    }
                                }
                            } else {
                                logger.log(Level.INFO, "The mail content is null/empty after signature removal processing, hence not performing platformai call and retaining the zia prediction");
                            }
                        }
                        logger.log(Level.INFO, "contentbased reopen::{0}", contentBasedReopenStatus);
                        // The prediction is saved and technicians are notified only when Zia
                        // reopen prediction is enabled. A PlatformAI-only result is returned
                        // without being saved.
                        if (isZiaEnabled) {
                            Properties ziaReopenProps = new Properties();
                            ziaReopenProps.put("module", "reopenprediction");
                            ziaReopenProps.put("workorderId", woID);
                            ziaReopenProps.put("sender", senderID);
                            ziaReopenProps.put("content", mailcontent);
                            ziaReopenProps.put("prediction", contentBasedReopenStatus);

                            Long zrpID = AIUtil.setReopenPrediction(ziaReopenProps);
                            // The saved record is linked to PlatformAI only when PlatformAI
                            // supplied the answer and saving returned an id.
                            if(isPlatformAIPredicted && zrpID != null) {
                                AIUtil.setPlatformAIPrediction("reopenprediction", zrpID);
                            }

                            JSONObject messageJson = new JSONObject();
                            messageJson.put("entityid", woID);
                            messageJson.put("module", "Request");
                            messageJson.put("action", "reopenprediction");
                            AIUtil.sendNotificationToLoggedInTech(messageJson, "zia_action_performed");
                        }

                        resultObj.put("reopenPrediction", contentBasedReopenStatus);

                        resultObj.put("mode", mode);
                    }
                }
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Exception occurred while doing the request reopening process via ZIA", t);
            }
        } else {
            logger.log(Level.INFO, "Zia reopen prediction process cannot be proceeded since the mail content is empty or null : {0}", content);
        }
        return resultObj;
    }

    /**
     * Returns null when the module has no active model or when the query throws. The description
     * is converted from HTML to plain text, and the query always uses the fixed id 1.
     */
    public static JSONObject doQuery(Long moduleId, AIWorkOrder workorder, String actionname) {
        JSONObject queryValue = null;
        JSONObject responseObject = null;
        ZIAModel ziaModel = ZIAModelDAO.getInstance().getActiveModel(moduleId);
        if (ziaModel != null) {
            try {
                queryValue = new JSONObject();
                queryValue.put("subject", workorder.getSubject());
                queryValue.put("description", HtmlParser.getInstance().getPlainTextFromHtml(workorder.getContent()));
                queryValue.put("id", 1L);
                QueryParameter qrParam = new QueryParameter();
                qrParam.setActionName(actionname);
                qrParam.setQueryData(queryValue);
                qrParam.setModelID(ziaModel.getModelId());
                qrParam.setAlgorithm(AIUtil.getAlgorithm("query", actionname));
                responseObject = ZiaOperationHandler.getInstance().queryData(qrParam);

            } catch (Exception ex) {
                logger.log(Level.SEVERE, ex.getMessage(), ex);
            }
        }
        return responseObject;
    }

    /**
     * Keeps the predicted id only when the response message is "SUCCESS" and the id exists in the
     * category definitions. If the definitions come back null, that check is skipped. The
     * predicted value is always set, even to null, so it replaces whatever an earlier action left.
     */
    public static void doCategorization(SDPAIEntity entity, AIWorkOrder workorder) {
        AIModule aimodule = AIModuleDAO.getInstance().getModule("request", "categoryprediction");
        JSONObject responseObject = doQuery(aimodule.getId(), workorder, "categoryprediction");
        String category = null;
        Hashtable<Long, String> categories = null;
        if (responseObject != null && responseObject.get("message").equals("SUCCESS")) {
            category = (String) responseObject.get("prediction");

            if (category != null) {
                try {
                    categories = WorkOrderUtil.getInstance().categoryDefinition();
                    if (categories != null && !categories.containsKey(Long.valueOf(category))) {
                        category = null;
                    }
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, ex.getMessage(), ex);
                }
            }
        }
        entity.setPredictedValue(category);
    }

    /**
     * A missing template-prediction module, an unsuccessful response, or a template that is
     * unknown or out of scope all leave the predicted value null.
     */
    public static void doTemplatePrediction(SDPAIEntity entity, AIWorkOrder workorder) {
        JSONObject responseObject = null;
        Hashtable<Long, String> templateList = null;
        String template = null;
        AIModule aimodule = AIModuleDAO.getInstance().getModule("request", "templateprediction");
        if (aimodule != null) {
            responseObject = doQuery(aimodule.getId(), workorder, "templateprediction");
            if (responseObject != null && responseObject.get("message").equals("SUCCESS")) {
                template = (String) responseObject.get("prediction");
                if (template != null) {
                    try {
                        templateList = WOTemplateUtil.getInstance().getTemplatesHash(null, false);
                        logger.log(Level.FINE, "templatelist::{0}", templateList);
                        // If the template list is null, only the AIUtil.getTemplateScope check
                        // decides whether the prediction is kept.
                        if ((templateList != null && !templateList.containsKey(Long.valueOf(template))) || (!AIUtil.getTemplateScope(new Long(template)))) {
                            template = null;
                        }
                    } catch (Exception ex) {
                        logger.log(Level.SEVERE, ex.getMessage(), ex);
                    }
                }
            }
        }
        logger.log(Level.INFO, "predicted value ###{0}", template);
        entity.setPredictedValue(template);
    }
}
