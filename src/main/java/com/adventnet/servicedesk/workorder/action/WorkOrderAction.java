/*
 * Serves the request (work order) pages of the help desk. It first resolves a request id from
 * several parameters, may send the user to a template list, and copies the logged-in user's
 * details into the session. It then branches on the woMode parameter: a single history diff, the
 * purchase request form, quick create, the edit access check, the view and print modes, template
 * preview, or the new-request form. The instance fields woUtil and changeView are written by
 * execute and read later by setRequestFormValues and checkOperationalTime, so those helpers only
 * work after execute has set the fields. The remaining helpers fill request attributes for tasks,
 * sites, SLAs and purchase orders, and check submitted fields against a template's field details.
 */
package com.adventnet.servicedesk.workorder.action;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.archive.util.SDArchiveWOUtil;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.HdAttachmentUtil;
import com.adventnet.servicedesk.helpdesk.util.RequestHistoryUtils;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.tasks.TemplateTaskReqUtils;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdSDAuthorizationUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.utils.TaskReqUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAddAPIUtil;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.RequestLifeCycleUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.ConversationUtil;
import com.calvodex.servicedesk.utils.SDPThreadLocal;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.utils.StoreActionsUtil;
import com.calvodex.servicedesk.utils.TechnicianTimerUtil;
import com.calvodex.servicedesk.utils.WOAssessmentUtil;
import com.calvodex.servicedesk.utils.WorkOrderToPurchaseOrderUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps per-call state in instance fields: woUtil and changeView are overwritten on every execute
 * call and read by private helpers later in the same call, so execute must run before those
 * helpers.
 */
public class WorkOrderAction {

    /**
     * Set to WorkOrderUtil.getInstance() in execute. setRequestFormValues and checkOperationalTime
     * call through this field, so it is null until execute has reached that assignment.
     */
    private WorkOrderUtil woUtil = null;
    private static Logger logger = Logger.getLogger(WorkOrderAction.class.getName());
    /**
     * Null when the loaded personality is missing, empty or marked ISPARENT. "UNAPPROVED" when an
     * unapproved requester is found under the isMSPOrSCP settings, and "trashWO" in every other
     * case where a personality was loaded. It is only reassigned when a request id is present, so
     * a call without an id keeps the value from the previous call.
     */
    private String changeView = null;

    /**
     * Resolves what to show and returns the matching forward. Several branches return early with
     * their own forward. Some return a redirect, and some write the redirect to the response
     * directly and return null. Exceptions inside the main mode dispatch are logged and end in the
     * "success" forward, while failures in the earlier lookups can propagate to the caller.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        //time taken to process the request is logged
        long startTime = System.currentTimeMillis();
        // Parses the id for the navigation details. A non-numeric value ends the call with a
        // failure message and the list view; any other exception in this block is only logged, and
        // processing continues.
        try {
            Long id = null;
            String woIdStr = request.getParameter("woID");
            if (woIdStr != null) {
                try {
                    id = new Long(woIdStr);
                } catch (NumberFormatException nfe) {
                    HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.invalidrequestid.error"), false);
                    return mapping.findForward("woListView");
                }
            }
            // The parameters are tried in a fixed order: woID, then workOrderID, then mainReqID. A
            // later one is read only while id is still null, so woID=12 with workOrderID=40 yields
            // 12, and a missing woID with workOrderID=40 yields 40.
            if (id == null && request.getParameter("workOrderID") != null) {
                try {
                    id = new Long(request.getParameter("workOrderID"));
                } catch (NumberFormatException nfe) {
                    HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.invalidrequestid.error"), false);
                    return mapping.findForward("woListView");
                }
            } else if (id == null && request.getParameter("mainReqID") != null) {
                try {
                    id = new Long(request.getParameter("mainReqID"));
                } catch (NumberFormatException nfe) {
                    HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.invalidrequestid.error"), false);
                    return mapping.findForward("woListView");
                }
            }

	    // Parses woIdStr directly, so this step depends on the woID parameter and not on the
	    // fallback id. If woID is absent, Long.valueOf throws, and the catch below only logs it.
	    if (request.getParameter("autoWorkLog") != null && request.getParameter("autoWorkLog").equals("true")) {
	        Long techId = HdServiceDeskUtil.getInstance().getUserId(); 
	        // The worklog details are read before updateTechTimer runs, so the attribute is filled
	        // from the timer's state as it was when the call began.
	        JSONObject technicianTimerDetails = TechnicianTimerUtil.getInstance().getWorklogDetails(Long.valueOf(woIdStr), techId);
	        if (technicianTimerDetails != null) {
	            request.setAttribute("technicianTimerDetails", technicianTimerDetails);
	        }
	        TechnicianTimerUtil.getInstance().updateTechTimer(Long.valueOf(woIdStr), "", "true");
	    }
            // The template-list redirect applies only to a plain new-request entry. That means no
            // reqTemplate, no fromModule, and a woMode that is either absent or none of the listed
            // viewing, editing, printing or diff modes. For example, woMode=viewWO never
            // redirects, while woMode=newWO can. The merged-template check comes first, so a
            // merged setup never lands on the incident template list.
            if (request.getParameter("reqTemplate") == null && request.getParameter("fromModule") == null && (request.getParameter("woMode") == null || !request.getParameter("woMode").equalsIgnoreCase("viewWO") && !request.getParameter("woMode").equalsIgnoreCase("editWO") && !request.getParameter("woMode").equalsIgnoreCase("viewWOApproval") && !request.getParameter("woMode").equalsIgnoreCase("viewWOHistory") && !request.getParameter("woMode").equalsIgnoreCase("printWO") && !request.getParameter("woMode").equalsIgnoreCase("viewDetailsDiff"))) {
                if (HdServiceDeskUtil.getInstance().isDefaultRequestTemplateDisabled() && HdServiceDeskUtil.getInstance().isIncidentAndServiceMerged()) {
                    return mapping.findForward("mergedTemplateList");
                } else if (HdServiceDeskUtil.getInstance().isDefaultRequestTemplateDisabled()) {
                    return mapping.findForward("incidentTemplateList");
                }
            }

            // Builds the previous/next navigation for the detail page. It uses the id list kept in
            // the session under a key suffixed with the current helpdesk, which means each
            // helpdesk keeps its own list. The list may be null if no list view filled it.
            HashMap navDetailsMap = new HashMap();
            ArrayList list = (ArrayList) request.getSession().getAttribute("WOID_LIST_" + MDHThreadLocal.getHelpdesk());
            String navURL = "/WorkOrder.do?woMode=viewWO";
            navDetailsMap.put("LIST", list);
            navDetailsMap.put("URL", navURL);
            navDetailsMap.put("PARAM", "woID");
            navDetailsMap.put("ID", id);
            request.setAttribute("NAV_DETAILS", navDetailsMap);

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception when checking is archived reqiest : {0}", request.getParameter("woID"));
            e.printStackTrace();
        }
        // Copies the credential's login name, user id and account id into the session. Any user
        // type other than "Technician" is stored as "Requester". Exceptions here are printed and
        // ignored, so the rest of execute still runs without these session values.
        try {
            Credential cred = AuthUtil.getUserCredential();
            if (cred != null) {
                String loginName = cred.getLoginName();
                long userID = cred.getUserId();
                long acctID = cred.getAccountId();
                HttpSession session = request.getSession();
                session.setAttribute("loginName", loginName);
                session.setAttribute("userID", new Long(userID));
                session.setAttribute("accountID", new Long(acctID));
                if ("Technician".equals(ServiceDeskUtil.getInstance().getUserType(Long.valueOf(userID)))) {
                    session.setAttribute("userType", "Technician");
                } else {
                    session.setAttribute("userType", "Requester");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // userTypeInt is 2 only for a "Requester" user type and 1 otherwise. It is only passed on
        // to storeAction for usage tracking.
        String utype = HdServiceDeskUtil.getInstance().getUserType();
        int userTypeInt = 1;
        if ("Requester".equalsIgnoreCase(utype)) {
            userTypeInt = 2;
        }
        // Must be assigned before setRequestFormValues or checkOperationalTime run, because both
        // go through this field.
        woUtil = WorkOrderUtil.getInstance();
        ResourceBundle resBundle = ResourcesUtil.getInstance().getResourceBundle(request);
        WorkOrderForm f = (WorkOrderForm) form;
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.requests"));
        request.setAttribute("searchModule", "Request");

        // woRequestMode is used only when woMode is absent; woMode always wins when both are sent.
        String mode = request.getParameter("woMode");
        if (mode == null) {
            String woRequestmode = request.getParameter("woRequestMode");
            if (woRequestmode != null) {
                mode = woRequestmode;
            }
        }
        // Shows one field change from the request history. The diff id leads to its history row,
        // and the history row leads to the work order, whose access is then checked. A requester
        // may only see diffs of the FULLDESCRIPTION or RESOLUTION columns; any other column sends
        // them to the authorization error page.
        if ("viewDetailsDiff".equals(mode)) {
            SDResourceBundle bundle = new SDResourceBundle(request);
            String diffID = request.getParameter("diffID");
            if (diffID != null) {
                //get workorder ID
                Criteria c = new Criteria(Column.getColumn("WorkOrderHistoryDiff", "HISTORYDIFFID"), new Long(diffID), 0);
                Object historyId = DBUtilities.getInstance().getResultObject("WorkOrderHistoryDiff", c, "HISTORYID");
                Long woid = (Long) DBUtilities.getInstance().getResultObject("WorkOrderHistory", new Criteria(Column.getColumn("WorkOrderHistory", "HISTORYID"), historyId, 0), "WORKORDERID");
                // A diff id whose history row or work order cannot be found ends here with the
                // generic invalid-parameter error, before any permission check.
                if (woid == null) {
                    return new ActionForward("/jsp/AuthError.jsp?ErrorMsg=sdp.admin.invalidparam");
                }
                String column_name = (String) DBUtilities.getInstance().getResultObject("WorkOrderHistoryDiff", c, "COLUMNNAME");
                if (!(WorkOrderUtil.getInstance()).checkUserAccessPersmission(woid) || ("Requester".equalsIgnoreCase(utype) && (!("FULLDESCRIPTION").equals(column_name)) && !(("RESOLUTION").equals(column_name)))) {
                    request.setAttribute("Auth-Error", true);
                    request.setAttribute("ErrorMsg", bundle.getString("sdp.requests.updaterequest.autherror"));
                    request.setAttribute("url", "/HomePage.do");
                    return mapping.findForward("AuthError");
                }

                // The diff row is loaded again as a whole DataObject so its current value,
                // previous value, column name and history id can all be read from one object.
                Row row = new Row("WorkOrderHistoryDiff");
                row.set("HISTORYDIFFID", new Long(diffID));
                DataObject diffDO = DataAccessUtil.getInstance().get("WorkOrderHistoryDiff", row);
                String currValue = (String) diffDO.getFirstValue("WorkOrderHistoryDiff", "CURRENT_VALUE");
                String prevValue = (String) diffDO.getFirstValue("WorkOrderHistoryDiff", "PREV_VALUE");
                String columnname = (String) diffDO.getFirstValue("WorkOrderHistoryDiff", "COLUMNNAME");
                Long historyID = (Long) diffDO.getFirstValue("WorkOrderHistoryDiff", "HISTORYID");

                Hashtable hash = new Hashtable();
                Row histRow = new Row("WorkOrderHistory");
                histRow.set("HISTORYID", historyID);
                DataObject histDO = DataAccessUtil.getInstance().get("WorkOrderHistory", histRow);
                Long ownerID = (Long) histDO.getFirstValue("WorkOrderHistory", "OPERATIONOWNERID");
                String operation = (String) histDO.getFirstValue("WorkOrderHistory", "OPERATION");
                Long operationTime = (Long) histDO.getFirstValue("WorkOrderHistory", "OPERATIONTIME");
                String ownerName = woUtil.resolveColumnValue(bundle, "OWNERID", ownerID, request);
                hash.put("COLUMNNAME", RequestHistoryUtils.getInstance().getFieldName(bundle, columnname, null));
                hash.put("OPERATIONOWNER", ownerName);
                hash.put("OPERATIONTIME", operationTime);
                // Any operation whose name contains "worklog", in any case, is shown as "WORKLOG".
                // For the "UPDATE_requestworklog" operation on the Description column, a null
                // current value becomes "" so the page shows an empty value.
                if (operation.toLowerCase().contains("worklog")) {
                    hash.put("OPERATION", "WORKLOG");
                    if (operation.equals("UPDATE_requestworklog") && columnname.equals("Description") && (currValue == null)) {
                        currValue = "";
                    }
                } else {
                    hash.put("OPERATION", operation);
                }
                // A previous value counts as present only if it is non-null, not the text "null"
                // and not empty; in that case the page shows a modification (isAdded "false").
                // When both values are the "#History_In_File#" marker, the real texts are read
                // from the stored history files. For example, prev "#History_In_File#" and current
                // "#History_In_File#" trigger two file reads, while prev "Low" and current "High"
                // are shown as they are.
                if ((prevValue != null) && !"null".equals(prevValue) && !prevValue.isEmpty()) {
                    if ("#History_In_File#".equals(prevValue) && "#History_In_File#".equals(currValue)) {
                        request.setAttribute("isAdded", "false");
                        hash.put("CURRENT_VALUE", HdAttachmentUtil.getInstance().readHistoryFiles(Long.valueOf(diffID), "CURRENT", woid, columnname));
                        hash.put("PREV_VALUE", HdAttachmentUtil.getInstance().readHistoryFiles(Long.valueOf(diffID), "PREV", woid, columnname));
                    } else {
                        request.setAttribute("isAdded", "false");
                        hash.put("CURRENT_VALUE", currValue);
                        hash.put("PREV_VALUE", prevValue);
                    }
                } else {
                    // With no usable previous value the change is shown as an addition, and only
                    // the current value is put into the details.
                    request.setAttribute("isAdded", "true");
                    hash.put("CURRENT_VALUE", currValue);
                }
                request.setAttribute("Details", hash);
            }
            // Reached even when diffID is absent; the page then renders without the Details
            // attribute.
            return mapping.findForward("viewDetailsDiff");
        }
        String templatestatus = f.getReqTemplate();
        logger.log(Level.FINE, "templatestatus : {0}", templatestatus);

        String reqtemplate = request.getParameter("reqTemplate");
        logger.log(Level.FINE, "reqTemplate : {0}", reqtemplate);
        f.getwoMode();
        boolean reqTemplated = false;
        // 0L marks that no template was read from the stored request. The template check further
        // down treats 0 as "different from any requested template".
        Long reqTmplId = 0L;
        Boolean reqCat = false;
        Long templateServiceId = null;
        DataObject personalityDO = null;
        // The request id comes from the woID parameter, or from the form when the parameter is
        // null or empty. Only a non-empty id triggers the personality load and the changeView
        // decision below.
        String requestIDStr = request.getParameter("woID");
        if (requestIDStr == null || "".equals(requestIDStr)) {
            requestIDStr = f.getWorkOrderID();
        }
        if (requestIDStr != null && !"".equals(requestIDStr)) {
            String reqId = requestIDStr;
            //Check for request existence.
            //If not, throw exception and forward to list view
            if (reqId == null) {
                reqId = f.getWorkOrderID();
            }
            try {
                // Loads the request's personality. The exception message decides the recovery path
                // in the catch below, so the message texts matched there must stay in step with
                // what getWorkOrderPersonality throws.
                personalityDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(new Long(reqId));
                boolean isUnapproveRequesterView = false;
                if (personalityDO == null || personalityDO.isEmpty() || ((Boolean) personalityDO.getFirstValue("WorkOrder", "ISPARENT"))) {
                    changeView = null;
                } else if (ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.isUnapprovedRequesterEnabled() && (ServiceDeskUtil.getInstance()).showUnapprovedRequesterInfo()) {
                    Long requesterId = (Long) personalityDO.getValue("WorkOrder", "REQUESTERID", (Criteria) null);
                    Criteria crit = new Criteria(Column.getColumn("SDUser", "USERID"), requesterId, 0);
                    crit = crit.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "UNAPPROVED", 0));
                    DataObject dobj = DataAccessUtil.getInstance().get("SDUser", crit);
                    if (dobj.containsTable("SDUser")) {
                        changeView = "UNAPPROVED";
                        isUnapproveRequesterView = true;
                    } else {
                        changeView = "trashWO";
                        request.setAttribute("isTrash", "Trash");
                    }
                } else {
                    changeView = "trashWO";
                    request.setAttribute("isTrash", "Trash");
                }
                // Any mode except restoreWO is replaced by "trashWO" once changeView is set. The
                // only exception is a request shown in the unapproved-requester view. For example,
                // changeView "trashWO" with mode "viewWO" becomes "trashWO", while a null mode
                // stays null.
                if (changeView != null && mode != null && (!mode.equals("restoreWO")) && (!ServiceDeskUtil.isMSPOrSCP() || !ServiceDeskUtil.isUnapprovedRequesterEnabled() || !isUnapproveRequesterView)) { // when mode is printWO view is trashWO
                    mode = "trashWO";
                }
                logger.log(Level.FINE, "mode is {0}", mode);
            } catch (Exception e) {
                // Handles a request id that no longer exists. The steps run in order: jump to a
                // neighbour in the list view, open the parent of a merged request, open the
                // archived request, open the archived parent of a merged request, and finally fall
                // back to the list view with a failure message.
                String exMessage = e.getMessage();
                if (exMessage.equals("NO WORKORDER WITH ID " + reqId + " EXISTS")) {
                    ArrayList list;
                    // Finds the missing id in the session list. navType "p" takes the previous
                    // entry and "n" the next. If that neighbour is also missing, it is removed and
                    // the scan restarts from index 0 (i = -1 plus the loop increment). Example:
                    // list [5, 7, 9], id 7 missing, "n": 9 is chosen. If 9 is missing too, it is
                    // removed, 7 is now last, nextInQ stays 0, 7 is removed and nothing is
                    // redirected.
                    if (request.getParameter("fromListView") != null) {
                        Long nextInQ = 0L;
                        list = (ArrayList) request.getSession().getAttribute("WOID_LIST_" + MDHThreadLocal.getHelpdesk());
                        String type = request.getParameter("navType");
                        for (int i = 0; i < list.size(); i++) {
                            Long curId = (Long) list.get(i);
                            if (reqId.toString().equals(curId.toString())) {
                                if (i > 0 && type.equals("p")) {
                                    nextInQ = (Long) list.get(i - 1);
                                }
                                if (i < (list.size() - 1) && type.equals("n")) {
                                    nextInQ = (Long) list.get(i + 1);
                                }
                                try {
                                    personalityDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(new Long(nextInQ));
                                } catch (Exception exp) {
                                    String expMes = exp.getMessage();
                                    if (nextInQ > 0L && expMes.equals("NO WORKORDER WITH ID " + nextInQ + " EXISTS")) {
                                        i = -1;
                                        list.remove(nextInQ);
                                        nextInQ = 0L;
                                        continue;
                                    }
                                }
                                // The missing id is dropped from the session list, and the list is
                                // stored back, so later previous/next steps skip it.
                                list.remove(curId);
                                request.getSession().setAttribute("WOID_LIST_" + MDHThreadLocal.getHelpdesk(), list);
                                break;
                            }
                        }
                        if (nextInQ > 0L) {
                            // navType is URL-encoded because it comes straight from the request
                            // and is placed in the forward path.
                            String newPath = "/WorkOrder.do?woMode=viewWO&fromListView=true&woID=" + nextInQ + "&navType=" + XSSEncoder.getInstance().encodeURL(type);
                            return new ActionForward(newPath);
                        }
                    }

                    logger.log(Level.INFO, "Request does not exist.  Going to check if the request : {0} got merged with another request.", reqId);
                    // A missing request may have been merged into another one. In that case the
                    // browser is redirected to the parent, and the trash marker set earlier is
                    // removed so the parent does not render as trashed.
                    Long parentWoId = ConversationUtil.getInstance().getParentWoId(new Long(reqId));
                    if (parentWoId != null) {
                        request.removeAttribute("isTrash");
                        String newPath = "/WorkOrder.do?woMode=viewWO&woID=" + parentWoId + "&PORTALID=" + MDHThreadLocal.getHelpdesk();
                        logger.log(Level.INFO, "Request seem to be merged.  Going to open parent request : {0}", parentWoId);
                        ActionForward af = new ActionForward(newPath);
                        af.setRedirect(true);
                        return af;
                    }

                    logger.log(Level.INFO, "Going to check if the request is archived : {0}", reqId);
                    Long arcRequestId = SDArchiveWOUtil.getInstance().getParentArchivedRequest(new Long(reqId));
                    if (arcRequestId != null) {
                        logger.log(Level.INFO, "The request seem to be archived.  Hence going to open archive request id : {0}", arcRequestId);
                        String arcWoPath = "/SDArchiveWorkOrder.do?woMode=viewWO&woID=" + arcRequestId;
                        logger.log(Level.FINE, "PATH = {0}", arcWoPath);
                        return new ActionForward(arcWoPath);
                    }
                    logger.log(Level.INFO, "Going to check if the merged request is archived : {0}", reqId);
                    Long arcMergedRequestId = SDArchiveWOUtil.getInstance().getMergedArchivedRequest(new Long(reqId));
                    if (arcMergedRequestId != null) {
                        logger.log(Level.INFO, "The request seem to be merged & archived.  Hence going to open archive request id : {0}", arcMergedRequestId);
                        String arcWoPath = "/SDArchiveWorkOrder.do?woMode=viewWO&woID=" + arcMergedRequestId;
                        logger.log(Level.FINE, "PATH = {0}", arcWoPath);
                        return new ActionForward(arcWoPath);
                    }
                    HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.invalidrequestid.error"), false);
                    return mapping.findForward("woListView");
                } else if (exMessage.startsWith("getWorkOrderPersonality >>> No rows found for the given workorder ID")) {
                    Long arcRequestId = SDArchiveWOUtil.getInstance().getParentArchivedRequest(new Long(reqId));
                    if (arcRequestId != null) {
                        String arcWoPath = "/SDArchiveWorkOrder.do?woMode=viewWO&woID=" + arcRequestId;
                        logger.log(Level.FINE, "PATH = {0}", arcWoPath);
                        return new ActionForward(arcWoPath);
                    }
                } else {
                    // Any other failure while loading the personality leaves execute uncaught,
                    // because this block is outside the main try.
                    throw e;
                }
            }

        }
        // Opens the purchase request form for a request. The woID parameter must be numeric here,
        // or Long.valueOf throws out of execute. The user needs access to the request plus the
        // CreatePR, ModifyRequests and ModifyPR permissions. The second failure forwards to
        // AuthError without setting a message.
        if ("newPR".equals(request.getParameter("woMode"))) {
            Long id = Long.valueOf(request.getParameter("woID"));
            if (!(WorkOrderUtil.getInstance()).checkUserAccessPersmission(id)) {
                request.setAttribute("Auth-Error", true);
                request.setAttribute("ErrorMsg", resBundle.getString("sdp.requests.updaterequest.autherror"));
                request.setAttribute("url", "/WOListView.do");
                return mapping.findForward("AuthError");
            } else if (!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "CreatePR") || !ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyRequests") || !ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyPR")) {
                return mapping.findForward("AuthError");
            }
            JSONObject json = ServiceCatalogUtil.getInstance().getRequestedAssetDetails(id);
            // setUserSiteDetails throws when the request is not a service-catalog request, after
            // adding a failure message; that exception leaves execute.
            setUserSiteDetails(request, id);
            request.setAttribute("ASSET_DETAILS", json);
            return mapping.findForward("newPR");
        }

        // Exposes the stored request's template. Catalog requests get the "serviceTemplate"
        // attribute and others get "requestTemplate". reqTmplId, reqCat and templateServiceId
        // taken from here are what the template comparison below checks against.
        if (personalityDO != null && !personalityDO.isEmpty()) {
            reqTmplId = (Long) personalityDO.getFirstValue("WorkOrder", "TEMPLATEID");
            reqCat = (Boolean) personalityDO.getFirstValue("WorkOrder", "IS_CATALOG_TEMPLATE");
            templateServiceId = (Long) personalityDO.getFirstValue("WorkOrder", "SERVICEID");
            Long statusID = (Long) personalityDO.getFirstValue("WorkOrderStates", "STATUSID");
            if (reqCat) {
                request.setAttribute("serviceTemplate", reqTmplId);
                // "autoApproval" is set only when all of these hold: the catalog template assigns
                // a technician after approval for this requester, no owner is set yet, and an
                // approval status exists that is not 2.
                if ((ServiceCatalogUtil.getInstance()).isAssignTechIfApprovedEnabled(reqTmplId, (Long) personalityDO.getFirstValue("WorkOrder", "REQUESTERID")) && personalityDO.getFirstValue("WorkOrderStates", "OWNERID") == null && personalityDO.getFirstValue("WorkOrderStates", "APPR_STATUSID") != null && (((Long) personalityDO.getFirstValue("WorkOrderStates", "APPR_STATUSID")).longValue() != 2)) {
                    request.setAttribute("autoApproval", "yes");
                }
            } else {
                request.setAttribute("requestTemplate", reqTmplId);
            }
            // markFCR acts only on the exact texts "true" or "false", in any case. The user needs
            // at least one of ResolvingRequest, ClosingRequest or EditClosedRequest. The value is
            // written only when it differs from the stored ISFCR and the request status is not
            // pending, and the updated personality replaces the loaded one.
            String reqFCRStatus = request.getParameter("markFCR");
            if (reqFCRStatus != null) {
                if ("true".equalsIgnoreCase(reqFCRStatus) || "false".equalsIgnoreCase(reqFCRStatus)) {
                    Boolean fcrStatus = Boolean.valueOf(request.getParameter("markFCR"));
                    Boolean oldFCRvalue = (Boolean) personalityDO.getFirstValue("WorkOrderStates", "ISFCR");
                    if (!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ResolvingRequest") && !ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ClosingRequest") && !ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "EditClosedRequest")) {
                        HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.operation.autherror"), false);
                    } else if (!fcrStatus.equals(oldFCRvalue) && !HdServiceDeskUtil.getInstance().getIsPending(statusID)) {
                        personalityDO = WorkOrderUtil.getInstance().updateFCRStatus(fcrStatus, personalityDO);
                        if (fcrStatus) {
                            request.setAttribute("fcrstatusmsg", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.fcrmarksuccessmsg"));
                        } else {
                            request.setAttribute("fcrstatusmsg", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.fcrunmarksuccessmsg"));
                        }
                    }
                }
            }
        }
        //Check whether the request used template has been deleted (or) not
        if (!"TemplatePreview".equals(mode) && (reqtemplate != null) && (new Long(reqtemplate) > 0)) {
            // A positive reqTemplate that differs from the stored request's template, or any
            // positive one when no template was stored (reqTmplId 0), is checked for availability
            // before it is used.
            if (((reqTmplId == 0L) || (!reqtemplate.equals(reqTmplId.toString())))) {
                //Check whether the selected template has been deleted (or) not
                reqTemplated = true;

                Long currentTemplateId = Long.valueOf(reqtemplate);
                if (!(currentTemplateId.equals(reqTmplId))) {
                    boolean validTemplate = false;
                    // Any exception from the three template lookups counts as an unavailable
                    // template, so a deleted template id ends in the list view with a "template
                    // not found" message. On success, templateServiceId and reqCat are overwritten
                    // with the values of the selected template.
                    try {
                        templateServiceId = ServiceTemplateUtil.getInstance().getParentService(currentTemplateId);
                        reqCat = ServiceCatalogUtil.getInstance().isCatalogTemplate(currentTemplateId);
                        validTemplate = ServiceCatalogUtil.getInstance().checkTemplateAvailability4User(currentTemplateId);
                    } catch (Exception ex) {
                        validTemplate = false;
                    }
                    if (!validTemplate) {
                        ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.template.notfound"), false);
                        return mapping.findForward("woListView");
                    }
                }
            }
        }

        Long siteId = null;

        // Filled only in the new-request branch; the other modes never read it.
        ArrayList fieldDetails = null;
        // Exceptions from here on are logged and end in the final "success" forward. The finally
        // block always clears SDPThreadLocal, so values set for one request never stay on the
        // pooled thread.
        try {
            String uType = HdServiceDeskUtil.getInstance().getUserTypeFromCache();
            Long userID = HdServiceDeskUtil.getInstance().getLoggedInUserID(request);

            // The priority definitions are exposed as a list attribute for the priority drop-down
            // in every mode.
            Hashtable priorityList = this.woUtil.priorityDefinition();
            HdServiceDeskUtil.getAsArrayList(priorityList, request, "priorityArrayList");

            if (mode != null && mode.equals("editWO")) {
                f.setUpdateWO(null);
            }

            // Builds the site drop-down only when sites are enabled. It lists the technician's
            // sites, or the single site of the requester's organization.
            if (ServiceDeskUtil.getInstance().isSiteEnabled()) {
                request.setAttribute("ShowSite", "true");
                Long loggedUserID = ServiceDeskUtil.getInstance().getUserId();
                Map sites = null;

                // get current site id if workorderid is not null and on view mode
                Long currentsiteId = null;
                // && binds tighter than ||, so a non-null workorder id in the form is enough on
                // its own. The woID parameter only counts in viewWO mode.
                if ((request.getParameter("woID") != null && request.getParameter("woID") != "") && "viewWO".equals(mode) || f.getWorkOrderID() != null) {
                    String workOrderId = null;
                    if (f.getWorkOrderID() != null) {
                        workOrderId = f.getWorkOrderID();
                    } else {
                        workOrderId = request.getParameter("woID");
                    }

                    // The loaded personality's SITEID is reused when present, and otherwise it is
                    // queried by id. A null site becomes 0, so a request without a site is passed
                    // on as site 0 and not null.
                    currentsiteId = (personalityDO == null ? WorkOrderUtil.getInstance().getWorkorderSiteId(new Long(workOrderId)) : ((Long) personalityDO.getFirstValue("WorkOrder", "SITEID")));
                    currentsiteId = (currentsiteId == null) ? 0 : currentsiteId;
                }

                // Technicians get their sites, with the request's current site passed along. A
                // requester whose site is null or -1 gets one entry, key 0, with the localized
                // default-organization label. A requester site missing from getAllSite leaves the
                // map empty.
                if ("Technician".equals(uType)) {
                    // get sites for this user
                    sites = HdServiceDeskUtil.getInstance().getTechnicianSites(loggedUserID, currentsiteId);
                } else {
                    // get only the sites which the requester's organization object has
                    Long site = HdServiceDeskUtil.getInstance().getRequesterSite(loggedUserID);
                    sites = new Hashtable(1);
                    if ((site == null) || site.equals(new Long(-1))) {
                        ResourceBundle bundle = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(loggedUserID));
                        sites.put(new Long(0), bundle.getString("sdp.admin.org.technician.organizationdefault"));
                    } else {
                        String siteName = (String) HdServiceDeskUtil.getInstance().getAllSite().get(site);
                        if (siteName != null) {
                            sites.put(site, siteName);
                        }
                    }
                }
                logger.log(Level.FINE, "sites >>>>>> user: {0} {1}", new Object[]{loggedUserID, sites});
                // Key 0 is passed as the default entry when the list attribute is built.
                HdServiceDeskUtil.getAsArrayListWithDefault(sites, request, "siteArrayList", new Long(0));
            }

            Vector udfVector = null;

            if (mode != null && mode.equals("editWO")) {
		String woID = request.getParameter("woID");
                logger.log(Level.FINE, " edidWO woID {0}", woID);
                logger.log(Level.FINE, "f.getUpdateWO() : {0}", f.getUpdateWO());
                f.setUpdateWO(null);
                logger.log(Level.FINE, "f.getUpdateWO() : {0}", f.getUpdateWO());
                HdServiceDeskUtil.getInstance();
            }
            // In quick create, category prediction is switched off through the thread-local
            // additional info before the request is created.
            if ("quickReq".equalsIgnoreCase(mode)) {
                MDHThreadLocal.setAdditionalInfo("isCategoryPredictionRestricted", true);
            }
            logger.log(Level.FINE, " f.getAddWO() : {0} f.getQuickReq() : {1}", new Object[]{f.getAddWO(), f.getQuickReq()});


            // Quick create: runs the permission, template, input and SLA checks, then creates the
            // request and redirects the browser to the new request's view. Every failure path
            // returns its own forward, or redirects and returns null.
            if ("quickReq".equalsIgnoreCase(mode)) {
                // A requester posting a form that carries an old workorder id is refused outright.
                if ("Requester".equals(utype) && f.getOldWorkOrderID() != null) {
                    return mapping.findForward("AuthError");
                }
                Long reqTemplateL = (reqtemplate != null ? new Long(reqtemplate) : null);
                // A catalog template needs the service catalog module. When the template has a
                // parent service, the user must also be allowed to use that service and template.
                if (reqTemplateL != null && (ServiceCatalogUtil.getInstance()).isCatalogTemplate(reqTemplateL)) {
                    if (!(ServiceCatalogUtil.getInstance()).isServiceCatalogModuleEnabled()) {
                        request.setAttribute("ErrorMsg", resBundle.getString("sdp.servicecatalog.license.error"));
                        return mapping.findForward("AuthError");
                    }
                    Long serviceId = ServiceTemplateUtil.getInstance().getParentService(reqTemplateL);
                    if (serviceId != null) {
                        boolean canUseService = (ServiceCatalogUtil.getInstance()).checkServiceAvailability4User(serviceId, reqTemplateL);
                        if (!canUseService) {
                            return mapping.findForward("AuthError");
                        }
                    }
                }

                //if security validation is needed to be done.

                if (ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("Request_Security", "Need_Validation")) {
                    // When the security flag is on, every submitted parameter that maps to a
                    // template field must pass validateRequestInput. The error message lists the
                    // rejected parameter names, for example "[status, UDF_CHAR1]".
                    Vector invalidFields = validateRequestInput(request, reqTemplateL);
                    if (invalidFields.size() > 0) {
                        request.setAttribute("ErrorMsg", resBundle.getString("sdp.admin.invalidparam") + "  " + invalidFields.toString());
                        request.setAttribute("url", "/WOListView.do");
                        return mapping.findForward("AuthError");
                    }
                }
                // These action names only label the log lines and the storeAction record written
                // on success.
                String actionName = "New Incident";
                boolean isSR = false;
                String subActionName = "New Web Incident";
                logger.log(Level.INFO, "OPERATION:ENTERING,ACTION:{0}", actionName);
                String description = f.getDescription();
                // Newlines become "<br />" first and carriage returns are removed afterwards. For
                // example, "a\r\nb" turns into "a\r<br />b" and then "a<br />b". The cleaned text
                // is written back to the form that the create call reads.
                if (description != null) {
                    description = StringUtil.getInstance().removeMSHtmlComment(description);
                }
                if ("quickReq".equalsIgnoreCase(mode) && description != null) {
                    logger.log(Level.INFO, " Quick create Request ");
                    description = description.replaceAll("\n", "<br />");
                    description = description.replaceAll("\r", "");
                    f.setDescription(description);
                    subActionName = "Incident Quick Create";
                }
                String reqName = f.getReqName();
                String reqIDStr = f.getReqID();
                // An empty requester id becomes null, so checkForUser resolves the requester from
                // the name alone.
                Long reqID = reqIDStr.equals("") ? null : new Long(reqIDStr);
                siteId = null;

                // Under isMSPOrSCP the form is passed along as well. The returned id string
                // replaces reqIDStr and is used for every later requester check.
                if (ServiceDeskUtil.isMSPOrSCP()) {
                    reqIDStr = WorkOrderUtil.getInstance().checkForUser(reqID, reqName, f);
                } else {
                    reqIDStr = WorkOrderUtil.getInstance().checkForUser(reqID, reqName);
                }
                String userType = ServiceDeskUtil.getInstance().getUserTypeFromAPIContext();

                // Whether the requester is allowed is checked against the user type from the API
                // context. A requester outside the technician's allowed set ends the call with the
                // "not in site" error.
                if ("Technician".equals(userType)) {
                    boolean isValidRequester = woUtil.validateAllowedRequesterForUser(new Long(reqIDStr));
                    if (!isValidRequester) {
                        request.setAttribute("ErrorMsg", resBundle.getString("sdp.request.add.error.notinsite"));
                        request.setAttribute("url", "/WOListView.do");
                        return mapping.findForward("AuthError");
                    }
                }

                // SLA validation uses the on-behalf-of user when the form names one, and the
                // requester otherwise.
                if ((reqTemplateL != null) && (ServiceCatalogUtil.getInstance()).isCatalogTemplate(reqTemplateL)) {
                    Long userId = Long.valueOf(reqIDStr);
                    if ((f.getOboID() != null) && !"".equals(f.getOboID())) {
                        userId = Long.valueOf(f.getOboID());
                    }
                    validateServiceSLA(f, userId, request);
                }

                String path = null;
                DataObject dObj = null;
                Long woID = null;
                ActionForward newAF = null;
                try {
                    // A null id from quick create is turned into an exception, so it is handled by
                    // the same catch as other creation failures.
                    if ("quickReq".equalsIgnoreCase(mode)) {
                        woID = WorkOrderAddAPIUtil.getInstance().createReqViaQuickCreate(request, reqIDStr);
                        if (woID != null) {
                            // The new request is checked again for access. A creator who cannot
                            // see it gets a message in the session and is redirected to the list,
                            // rather than to a view they would be refused.
                            boolean canAccess = (WorkOrderUtil.getInstance()).checkUserAccessPersmission(woID);
                            if (!canAccess) {
                                HdServiceDeskUtil.addSuccessMessageToSession(request, new SDResourceBundle(request).getString("sdp.request.failure.message", new Object[]{woID}));
                                return new ActionForward("/WOListView.do", true);
                            }
                            request.setAttribute("ADDOPERATION", "success");
                            String woId = woID.toString();
                            path = "/WorkOrder.do?woMode=viewWO&woID=" + woId + "&PORTALID=" + MDHThreadLocal.getHelpdesk();
                            logger.log(Level.FINE, "PATH = {0}", path);
                            newAF = new ActionForward(path);
                            newAF.setRedirect(true);
                            return newAF;
                        } else {
                            request.setAttribute("ADDOPERATION", "failed");
                            throw new Exception("Exception occured while adding request via QuickCreate");
                        }
                    }
                } catch (Exception e) {
                    // Error code 70001 from ServiceDeskException only sets operationState, and
                    // execution then continues to the list-view forward below.
                    if (e instanceof ServiceDeskException && ((ServiceDeskException) e).getErrorCode() == 70001) {
                        request.setAttribute("operationState", "add_with_cancel_status_failure");
                    } else if (e instanceof SDPAPIException) {
                        int errorCode = ((SDPAPIException) e).getErrorCode();
                        JSONObject exceptionJson = (JSONObject) ((SDPAPIException) e).getDetails();
                        String failureMessage = exceptionJson.optString("message");
                        String failureField = "";
                        if (exceptionJson.optJSONArray("fields") != null) {
                            failureField = exceptionJson.optJSONArray("fields").toString();
                        }
                        String exceptionMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.newrequest.addfailuremsg");
                        String sysMessage = "";
                        String loggedInUserName = ServiceDeskUtil.getInstance().getUserNameFromAPIContext();
                        if (failureMessage != null) {
                            exceptionMsg = failureMessage;
                            if (failureField != null && !"".equals(failureField)) {
                                exceptionMsg = exceptionMsg + " : " + failureField;
                            }
                            sysMessage = "Adding Request via PM task by User : " + loggedInUserName + " is Denied by System. Reason : " + exceptionMsg;
                        }
                        if (errorCode == 4510 || errorCode == APICodes.CodeEnum.LIFE_CYCLE_NEGATE.getCode()) {
                            sysMessage = "Negate action : Adding Request by User : " + loggedInUserName + " is Denied by System. Reason : " + exceptionMsg;
                        }
                        // Error code 4012 sends the user back to the new-request form and keeps
                        // the template and a positive service id in the URL. The redirect is
                        // written to the response directly, so null is returned and no forward is
                        // used.
                        if (errorCode == 4012) {
                            HdServiceDeskUtil.addFailureMessageToSession(request, XSSEncoder.getInstance().encodeHTML(exceptionMsg), false);
                            path = "/WorkOrder.do?woMode=newWO&PORTALID=" + MDHThreadLocal.getHelpdesk();
                            String requestTemplate = f.getReqTemplate();
                            if (requestTemplate != null && !requestTemplate.equals("")) {
                                path = path + "&reqTemplate=" + requestTemplate;
                                Long requestServiceId = f.getRequestServiceId();
                                if (requestServiceId != null && requestServiceId > 0) {
                                    path = path + "&requestServiceId=" + requestServiceId;
                                }
                            }
                            response.sendRedirect(path);
                            ServiceDeskUtil.getInstance().populateSystemLog("Request", "", sysMessage, exceptionMsg, 1, 1);
                            return null;
                        } else {
                            HdServiceDeskUtil.addFailureMessageToSession(request, XSSEncoder.getInstance().encodeHTML(exceptionMsg), false);
                            ServiceDeskUtil.getInstance().populateSystemLog("Request", "", sysMessage, exceptionMsg, 1, 1);
                        }
                        // Every other API error ends on the list view by a direct redirect, after
                        // the message and system log entry are added.
                        path = "/WOListView.do";
                        response.sendRedirect(path);
                        return null;
                    } else if (e instanceof ServiceDeskException) {
                        HdServiceDeskUtil.addFailureMessageToSession(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.newrequest.addfailuremsg"), false);
                        ServiceDeskUtil.getInstance().populateSystemLog("Request", "", "failure", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.newrequest.addfailuremsg"), 1, 1);
                        path = "/WOListView.do";
                        response.sendRedirect(path);
                        return null;
                    } else {
                        // Any other failure only sets operationState and logs. woID stays null, so
                        // the block below goes to the list view.
                        request.setAttribute("operationState", "failed");
                        logger.log(Level.SEVERE, " Exception while trying to add WorkOrder", e);
                    }
                }
                request.setAttribute("operationName", "addRequest");
                // The && short-circuits, so setRequestFormValues runs only for a non-null id. Both
                // a null id and a false result end on the list view.
                if (woID != null && setRequestFormValues(woID, request)) {
                    boolean canAccess = (WorkOrderUtil.getInstance()).checkUserAccessPersmission(woID, dObj, null);
                    if (!canAccess) {
                        HdServiceDeskUtil.addSuccessMessageToSession(request, new SDResourceBundle(request).getString("sdp.request.failure.message", new Object[]{woID}));
                        return new ActionForward("/WOListView.do", true);
                    }
                    request.setAttribute("ADDOPERATION", "success");
                    path = "/WorkOrder.do?woMode=viewWO&woID=" + woID + "&PORTALID=" + MDHThreadLocal.getHelpdesk();
                    logger.log(Level.FINE, "PATH = {0}", path);
                    newAF = new ActionForward(path);
                    newAF.setRedirect(true);
                    logger.log(Level.INFO, "OPERATION:EXITING,ACTION:{0},SUBACTION:{1},WORKORDERID:{2},TIME_TAKEN:{3}ms", new Object[]{actionName, subActionName, woID, System.currentTimeMillis() - startTime});
                    StoreActionsUtil.getInstance().storeAction(actionName, subActionName, userTypeInt);
                    return newAF;
                } else {
                    logger.log(Level.INFO, "OPERATION:EXITING,ACTION:{0},SUBACTION:{1},WORKORDERID:{2},REMARKS:FAILURE,TIME_TAKEN:{3}ms", new Object[]{actionName, subActionName, woID, System.currentTimeMillis() - startTime});
                    return mapping.findForward("woListView");
                }
            } else if ("editWO".equals(mode)) {
                // The edit branch only checks access, using the loaded personality when there is
                // one. A permitted user falls through to the final "success" forward, and an
                // exception here is only logged.
                Long woID = new Long(request.getParameter("woID"));
                logger.log(Level.INFO, "OPERATION:ENTERING,ACTION:{0},SUBACTION:{1},WORKORDERID:{2}", new Object[]{"Edit Request From Details Page", "Request Details Page", woID});
                logger.log(Level.INFO, "<< Editing Request ID:{0} >>", woID);
                String fromPage = null;
                fromPage = request.getParameter("fromPage");
                request.setAttribute("fromPage", fromPage);
                try {
                    Long reqID = null;
                    Long oboID = null;
                    WorkOrderUtil.TemplateChangeType templateConversionType = WorkOrderUtil.TemplateChangeType.NONE;
                    WorkOrderUtil woUtil = WorkOrderUtil.getInstance();
                    boolean hasAccess = (personalityDO == null ? woUtil.checkUserAccessPersmission(woID) : woUtil.checkUserAccessPersmission(woID, personalityDO, null));
                    if (!hasAccess) {  // No Privilege
                        request.setAttribute("Auth-Error", true);
                        request.setAttribute("ErrorMsg", resBundle.getString("sdp.requests.updaterequest.autherror"));
                        request.setAttribute("url", "/WOListView.do");
                        return mapping.findForward("AuthError");
                    }
                    Object o = null;
                } catch (Exception e) {
                    logger.log(Level.SEVERE, " Exception while trying to get WorkOrder {0} for edit operation {1}", new Object[]{woID, e});
                }
            } else if ((mode != null) && (mode.equals("viewWO") || mode.equals("trashWO") || mode.equals("printWO") || mode.equals("viewWOResolution") || mode.equals("viewWOCost") || mode.equals("viewWOHistory") || mode.equals("viewAssessmentHistory") || mode.equals("viewWOApproval")) || f.getEditPage() != null) {
                // After a requester update, the id comes from the "requestID" attribute. When no
                // id was found at all, the "woID" attribute is tried last.
                String edit = (String) request.getAttribute("updateRequester");

                String woID = null;
                Long woIDinLong = 0L;
                if (f.getEditPage() != null) {
                    logger.log(Level.INFO, " getEditPage ");
                    woID = f.getWorkOrderID();
                } else {
                    woID = request.getParameter("woID");
                    logger.log(Level.INFO, " viewWO id:{0}", woID);
                }

                if ("true".equals(edit)) {
                    woID = (String) request.getAttribute("requestID");
                }
                if (woID == null) {
                    logger.log(Level.FINE, "woID is null");
                    woID = (String) request.getAttribute("woID");
                }

                logger.log(Level.INFO, "OPERATION:ENTERING,ACTION:{0},WORKORDERID:{1}", new Object[]{"Request Details Page", woID});

                try {
                    woIDinLong = new Long(woID);
                } catch (NumberFormatException nfe) {
                    HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.invalidrequestid.error"), false);
                    return mapping.findForward("woListView");
                }

                // A null DataObject means no access, for example when another user's request or a
                // trashed request is opened. viewWO hides the "go back" link on the error page.
                DataObject woDO = (WorkOrderUtil.getInstance()).checkUserAccessPersmission(new Long(woID), personalityDO, mode, null, true);
                boolean canAccess = woDO == null ? false : true;
                if (!canAccess) { // case for other user, from trash etc.,
                    request.setAttribute("ErrorMsg", resBundle.getString("sdp.requests.updaterequest.autherror"));
                    request.setAttribute("url", "/WOListView.do");
                    if ("viewWO".equals(mode)) {
                        request.setAttribute("hide_goback", "true");
                    }
                    return mapping.findForward("AuthError");
                }
                request.setAttribute("accessPermission", canAccess);
                // viewWO and viewAssessmentHistory skip setRequestFormValues. Every other mode,
                // including print and trash, must load successfully or end on the list view.
                if (!"viewWO".equals(mode) && !"viewAssessmentHistory".equals(mode)) {
                    if (!(setRequestFormValues(new Long(woID), request))) {
                        logger.log(Level.INFO, "forwarding to list view");
                        return mapping.findForward("woListView");
                    }
                }
                Long user_id = HdServiceDeskUtil.getInstance().getUserId();
                // viewWO records the page visit, marks the request read for its owner and updates
                // the recent-items list. It reads personalityDO directly, so this mode needs the
                // personality loaded earlier in execute.
                if ("viewWO".equals(mode)) {
                    StoreActionsUtil.getInstance().storeAction("Request Details Page", null, userTypeInt);
                    markIsRead(personalityDO, user_id);
                    String titleStr = (String) personalityDO.getFirstRow("WorkOrder").get("TITLE");
                    boolean disableRecentItems = (HdServiceDeskUtil.getInstance()).isRecentItemsDisabled();
                    if (!disableRecentItems) {
                        (HdServiceDeskUtil.getInstance()).updateRecentItemsList((personalityDO.getFirstRow("WorkOrder")).get("WORKORDERID"), "Request", user_id, titleStr);
                    }
                }
                if (mode != null) {
                    // The listed modes clear the form's requester, id, title and description
                    // fields and the "model" attribute before forwarding.
                    if ((mode.equals("viewWO") || mode.equals("viewWOResolution") || mode.equals("viewAssessmentHistory") || mode.equals("viewWOHistory") || mode.equals("viewWOCost") || mode.equals("viewWOApproval")) || f.getEditPage() != null) {
                        logger.log(Level.FINE, "in ViewWO");
                        f.setEditPage(null);
                        f.setReqID(null);
                        f.setReqName(null);
                        f.setWorkOrderID(null);
                        f.setTitle(null);
                        f.setDescription(null);
                        request.removeAttribute("model");
                        (WorkOrderUtil.getInstance()).isSurveryEnabled();
                        logger.log(Level.INFO, "OPERATION:EXITING,ACTION:{0},SUBACTION:{1},WORKORDERID:{2},TIME_TAKEN:{3}ms", new Object[]{"View Workorder", "Request Details Page", woID, System.currentTimeMillis() - startTime});
                        if (mode.equals("viewWO")) {
                            request.setAttribute("personalityDO", personalityDO);

                            // Purchase order attributes are only set for requests created from a
                            // catalog template.
                            if (personalityDO != null && !personalityDO.isEmpty() && ((Boolean)personalityDO.getFirstValue("WorkOrder", "IS_CATALOG_TEMPLATE"))) {
                                setPOAssociateAttributes(request, new Long(woID));
                            }
                            // canEditRequest is set to "false" when a closed request cannot be
                            // edited; otherwise the attribute is left unset.
                            if (!(WorkOrderUtil.getInstance()).isEditableIfClosed(personalityDO)) {
                                request.setAttribute("canEditRequest", "false");
                            }
                            return mapping.findForward("viewReq");
                        } else if (mode.equals("viewWOResolution")) {
                            return mapping.findForward("viewReqResolution");
                        } else if (mode.equals("viewAssessmentHistory")) {
                            JSONObject assessObj;
                            try {
                                assessObj = WOAssessmentUtil.getInstance().getAllValueAsJsonObject(request);
                                request.setAttribute("assessDetails", assessObj);
                            } catch (Exception e) {
                                logger.log(Level.SEVERE, "Error in viewAssessmentHistory", e);
                                e.printStackTrace();
                            }
                            return mapping.findForward("viewAssessmentHistory");
                        } else if (mode.equals("viewWOApproval")) {
                            if (!(WorkOrderUtil.getInstance()).isEditableIfClosed(personalityDO)) {
                                request.setAttribute("canEditRequest", "false");
                            }
                            return mapping.findForward("viewReqApproval");
                        }
                    } else {
                        // The print and trash modes mark the page as print mode. Only a trash view
                        // forwards to viewReq; otherwise execution falls through to the final
                        // "success" forward.
                        request.removeAttribute("model");
                        String From_node = request.getParameter("From");
                        request.setAttribute("From", From_node);
                        request.setAttribute("printMode", "true");
                        if ((changeView != null) && changeView.equals("trashWO")) {
                            return mapping.findForward("viewReq");
                        }
                    }
                }
            } else if ("TemplatePreview".equals(mode)) {
                return mapping.findForward("templatePreview");
            } else {
                // Prepares the new-request form. It checks the catalog license and the requester's
                // template access, loads the template's field details, pre-fills the requester and
                // quick-create values, limits the starting statuses, and forwards to "success".
                boolean isServiceTemplate = false;

                if(reqtemplate != null) {
                    isServiceTemplate = ServiceCatalogUtil.getInstance().isCatalogTemplate(Long.parseLong(reqtemplate));
                }

                if (!(ServiceCatalogUtil.getInstance()).isServiceCatalogModuleEnabled() && isServiceTemplate) {
                    request.setAttribute("ErrorMsg", resBundle.getString("sdp.servicecatalog.license.error"));
                    return mapping.findForward("AuthError");
                }

                String serviceIdStr = request.getParameter("requestServiceId");
                String userType = ServiceDeskUtil.getInstance().getUserType();
                Long serviceID = null;
                logger.log(Level.INFO, "OPERATION:ENTERING,ACTION:{0},SUBACTION:{1}", new Object[]{((serviceIdStr != null) && !"".equals(serviceIdStr)) ? "New Service Request" : "New Incident", "Request Details Page"});
                // For a catalog template, the SLA choices for the current user are exposed. For
                // any other template, a requester may only use a template from templateDefinition
                // or the default template.
                if (reqtemplate != null) {
                    if (isServiceTemplate) {
                        Long tempID = Long.parseLong(reqtemplate);
                        setServiceSLAAttributes(tempID, null, ServiceDeskUtil.getInstance().getUserId(), request);
                    } else {
                        Long reqTemp = new Long(reqtemplate);
                        // Check the requester authorization for the selected template id
                        if ("Requester".equals(userType)) {
                            boolean checkForTemp = WorkOrderUtil.getInstance().templateDefinition().containsKey(reqTemp);
                            if (!checkForTemp && !(WOTemplateUtil.getInstance().getDefaultTemplateID()).equals(reqTemp)) {
                                return mapping.findForward("AuthError");
                            }
                        }
                    }
                }
                logger.log(Level.INFO, " << NEW REQUEST >> ");
                f.setRequestServiceId(serviceID);
                // Without a reqTemplate the default template's id is used. Every later step parses
                // reqtemplate, so it must be numeric from here on.
                if (reqtemplate == null) {
                    reqtemplate = (WOTemplateUtil.getInstance().getDefaultTemplateID()).toString();
                }
                if (serviceID != null) {
                    HashMap locals = new HashMap();
                    locals.put("SERVICEID", serviceID);
                    SDPThreadLocal.set(locals);
                    fieldDetails = ServiceTemplateUtil.getInstance().getWorkOrderFieldDetails(request, reqtemplate, uType, null, null, null);
                } else {
                    fieldDetails = WOTemplateUtil.getInstance().getWorkOrderFieldDetails(request, reqtemplate, uType, null, null, null);
                    
                }

                request.setAttribute("serviceCategoryJson", (ServiceCatalogUtil.getInstance()).getTemplateListForRequest(Long.parseLong(reqtemplate),"all"));
			request.setAttribute("selectedTemplate", Long.parseLong(reqtemplate));
                Long locUserID = null;
                // A technician with a requester id in the form pre-fills that requester; everyone
                // else starts from the logged-in user.
                if ((f.getReqID() != null) && !f.getReqID().equals("") && utype.equals("Technician")) {
                    locUserID = new Long(f.getReqID());
                } else {
                    locUserID = userID;
                }

                String qcTitle = null;
                String qcDesc = null;
                String fromModule=null;
                String oldTitle=null;
                String oldDescription=null;
                // A requester is always the requester of their own new request, so their own
                // details fill the form. With fromModule "RecreateRequest", the title and
                // description of the given woID are read, to be copied in after the template
                // defaults.
                if (utype.equals("Requester")) {
                    f.setReqID(locUserID.toString());
                    String userName = HdServiceDeskUtil.getInstance().getUserName(locUserID);
                    f.setReqName(userName);
                    f.setLocation(HdServiceDeskUtil.getInstance().getUserDeptName(locUserID));
                    f.setContactNumber(HdServiceDeskUtil.getInstance().getUserContactNumber(locUserID));
                    f.setEmail(HdServiceDeskUtil.getInstance().getUserEMailID(locUserID));
                    f.setJobTitle(HdServiceDeskUtil.getInstance().getUserJobTitle(locUserID));

                    Long userSite = HdServiceDeskUtil.getInstance().getRequesterSite(locUserID);
                    fromModule=request.getParameter("fromModule");
                    if(fromModule!=null && fromModule.equalsIgnoreCase("RecreateRequest")){
                        Long woId=Long.valueOf(request.getParameter("woID"));
                        HashMap<String,List<String>> reqTablesList=new HashMap();
                        reqTablesList.put("WorkOrder",Arrays.asList("TITLE"));
                        reqTablesList.put("WorkOrderToDescription",Arrays.asList("FULLDESCRIPTION"));
                        DataObject woDO=WorkOrderUtil.getInstance().getWorkOrderDO(woId,reqTablesList);
                        if(woDO!=null && woDO.containsTable("WorkOrder")){
                            Row row=woDO.getFirstRow("WorkOrder");
                            oldTitle=(String) row.get("TITLE");
                            if(woDO.containsTable("WorkOrderToDescription")){
                                oldDescription=(String)woDO.getFirstValue("WorkOrderToDescription", "FULLDESCRIPTION");
                            }

                        }
                    }

                    if (userSite != null) {
                        f.setSiteID(userSite.toString());
                    }

                } else if (utype.equals("Technician")) {
                    // gotoNew keeps the title and description typed in quick create. Any other
                    // technician entry takes the requester from the reqID parameter, where "0" or
                    // an empty value gives a blank requester with id 0.
                    if ("gotoNew".equals(mode)) {
                        String reqName = f.getReqName();
                        qcTitle = f.getTitle();
                        qcDesc = f.getDescription();
                        logger.log(Level.FINE, "in gotoNew {0}  {1}  {2}", new Object[]{reqName, qcTitle, qcDesc});
                        f.setReqName(reqName);
                        f.setTitle(qcTitle);
                        f.setDescription(qcDesc);
                        request.setAttribute("fromPage", "quickCreate");
                    } else {
                        String requesterId = request.getParameter("reqID");
                        if ((requesterId != null) && (!requesterId.equals(userID)) && (!requesterId.isEmpty()) && !"0".equals(requesterId)) {
                            Long reqID = new Long(requesterId);
                            f.setReqID(requesterId);
                            String userName = HdServiceDeskUtil.getInstance().getUserName(reqID);
                            f.setReqName(userName);
                            f.setLocation(HdServiceDeskUtil.getInstance().getUserDeptName(reqID));
                            f.setContactNumber(HdServiceDeskUtil.getInstance().getUserContactNumber(reqID));
                            f.setEmail(HdServiceDeskUtil.getInstance().getUserEMailID(reqID));
                            f.setJobTitle(HdServiceDeskUtil.getInstance().getUserJobTitle(reqID));
                            locUserID = reqID;
                        } else {
                            f.setReqName("");
                            locUserID = 0L;
                        }
                    }
                    f.setReqID(locUserID.toString());
                }
                logger.log(Level.FINE, "check task for new request changed template {0}", reqtemplate);
                // No workorder id is passed, so every task of the template is marked as selected.
                setTemplateTasks(reqtemplate, true, null, request);

                f.setReqTemplate(reqtemplate);
                // The template defaults are applied first, and the recreated or quick-create
                // values are set afterwards. That order lets them override the template's title
                // and description.
                WOTemplateUtil.getInstance().setWorkorderFormValues(f, fieldDetails);
                if(fromModule!=null && fromModule.equalsIgnoreCase("RecreateRequest")){
                    f.setDescription(oldDescription);
                    f.setTitle(oldTitle);
                }
                if ("gotoNew".equals(mode) && "Technician".equals(utype)) {
                    if (qcTitle != null && !"".equals(qcTitle)) {
                        f.setTitle(qcTitle);
                    }
                    if (qcDesc != null && !"".equals(qcDesc)) {
                        f.setDescription(qcDesc);
                    }
                }
                request.setAttribute("fieldDetails", fieldDetails);
                Long statusDefaultValue = null;
                // For the STATUSID field, the allowed statuses are cut down to the lifecycle's
                // start nodes of the template. For example, statuses {1, 2, 3} with start nodes
                // [1, 3] leave {1, 3}. A null start-node list leaves the field unchanged.
                for (int i = 0; i < fieldDetails.size(); i++) {
                    FieldDetail fieldDetail = (FieldDetail) fieldDetails.get(i);
                    if (fieldDetail.getName().equals("STATUSID")) {
                        statusDefaultValue = new Long(fieldDetail.getDefaultValue().toString());
                        ArrayList allowedStatusesInRLC = (RequestLifeCycleUtil.getInstance()).getStartNodes(new Long(reqtemplate));
                        if (allowedStatusesInRLC != null) {
                            Hashtable allowedStatuses = (WorkOrderUtil.getInstance()).statusDefinition(statusDefaultValue, false);
                            allowedStatuses.keySet().retainAll(allowedStatusesInRLC);
                            fieldDetail.setAllowedValues(HdServiceDeskUtil.getAsArrayList(allowedStatuses));
                        }
                        break;
                    }
                }
                (RequestLifeCycleUtil.getInstance()).setMandatoryInFDForNewRequest(new Long(reqtemplate), statusDefaultValue, fieldDetails);
                if (serviceID != null) {
                    if (WOTemplateUtil.getInstance().isFieldPresent(fieldDetails, "APPROVERS")) {
                        Map serviceApproverList = ServiceTemplateUtil.getInstance().getServiceApproverDetails();
                        request.setAttribute("ServiceApprovers", serviceApproverList);
                        List stageOneApproverList = ServiceTemplateUtil.getInstance().getApproversForService(Long.parseLong(reqtemplate), 1);
                        request.setAttribute("stageOneApproverList", stageOneApproverList);
                    }
                }
                // The form and the new-request mode attributes are set before forwarding.
                request.setAttribute("WOForm", f);
                request.setAttribute("RequestMode", "NewRequest");
                request.setAttribute("serviceID", serviceID);
                request.setAttribute("requestTemplateID", new Long(reqtemplate));
                logger.log(Level.INFO, "OPERATION:EXITING,ACTION:{0},SUBACTION:{1},TIME_TAKEN:{2}ms", new Object[]{((serviceIdStr != null) && !"".equals(serviceIdStr)) ? "New Service Request" : "New Incident", "Request Details Page", System.currentTimeMillis() - startTime});
                return mapping.findForward("success");

            }
        } catch (Exception e) {
            // Any exception in the mode handling is logged, and the call ends in the "success"
            // forward below.
            logger.log(Level.SEVERE, "Exception while processing the operation {0}", e);
        } finally {
            SDPThreadLocal.remove();
        }
        return mapping.findForward("success");
    }

    /**
     * Sets the attributes for the purchase order menu on a catalog request. Association is enabled
     * when the build has the ServiceCatalog module, and it is allowed with ModifyRequests and
     * ModifyPurchaseOrder. The menu shows for a ViewPurchaseOrder user who may associate or has
     * associated orders, or for a requester allowed to view one that exists. For example, no
     * permissions, requester viewing allowed and one associated order shows the menu.
     */
    private void setPOAssociateAttributes(HttpServletRequest request, Long woID) throws Exception {
        HdSDAuthorizationUtil sdAuthUtil = new HdSDAuthorizationUtil();
        boolean isAssociatePOEnabled = ServiceDeskUtil.getInstance().isServiceDeskBuild() && ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog");
        boolean isAllowedToAssociatePO = false;
        isAllowedToAssociatePO = isAssociatePOEnabled && sdAuthUtil.isUserPermitted(request, "ModifyRequests") && sdAuthUtil.isUserPermitted(request, "ModifyPurchaseOrder");
        boolean canReqtrViewPO = WorkOrderToPurchaseOrderUtil.getInstance().canUserViewAssociatedPO();
        request.setAttribute("ASS_PO_ENABLED", isAssociatePOEnabled);
        request.setAttribute("USER_ALLOWED_TO_ASSOCIATE_PO", isAllowedToAssociatePO);
        Map<String, String> associatedPOs = WorkOrderToPurchaseOrderUtil.getInstance().getAssociatedPOs(woID, false);
        boolean hasAssociatedPO = false;
        String purchaseStatus = null;
        if (associatedPOs != null) {
            // The "purchaseStatus" entry is taken out of the map first, so the size counted next
            // and the list exposed at the end hold only the associated orders.
            purchaseStatus = associatedPOs.remove("purchaseStatus");
            hasAssociatedPO = associatedPOs.size() > 0;
        }
        request.setAttribute("hasAssociatedPOs", hasAssociatedPO);
        request.setAttribute("purchaseStatus", purchaseStatus);
        int associatedPRCount = WorkOrderToPurchaseOrderUtil.getInstance().getAssociatedPRCount(woID, false);
        request.setAttribute("SHOW_PO_MENU", (sdAuthUtil.isUserPermitted(request, "ViewPurchaseOrder") && (isAllowedToAssociatePO || hasAssociatedPO)) || (canReqtrViewPO && hasAssociatedPO));
        // ASSOCIATED_PR_COUNT is only set when at least one purchase request is associated.
        if (associatedPRCount > 0) {
            request.setAttribute("ASSOCIATED_PR_COUNT", associatedPRCount);
        }
        ServiceDeskUtil.getAsArrayList(associatedPOs, request, "ASSOCIATED_POS", false);
    }

    private boolean setRequestFormValues(Long woID, HttpServletRequest request) throws Exception {
        return setRequestFormValues(woID, request, (DataObject) null);
    }

    /**
     * Loads the data the chosen mode needs and returns false when the request form could not be
     * filled. It reads the woMode parameter again and applies the same trash override from
     * changeView, so it relies on execute having set changeView and woUtil for the current call.
     * For viewWOApproval and viewWOCost nothing is loaded here, and true is returned.
     */
    private boolean setRequestFormValues(Long woID, HttpServletRequest request, DataObject personalityDO) throws Exception {
        logger.log(Level.FINE, "in setRequestFormValues woID:{0}", woID);
        String mode = request.getParameter("woMode");
        // With changeView set, a print request is handled as trash. Both of those modes still load
        // the resolution and the history below.
        if (changeView != null && mode != null && !mode.equals("restoreWO")) { // when mode is printWO view is trashWO
            mode = "trashWO";
        }

        // When no personality is passed, it is loaded by id here.
        if (personalityDO == null) {
            personalityDO = (WorkOrderUtil.getInstance()).getWorkOrderPersonality(woID);
        }
        Long siteId = null;
        HdServiceDeskUtil.getInstance().getUserId();

        // siteId is always null here, so the operational-hours check runs without a site.
        checkOperationalTime(request, siteId);
        boolean result = true;
        if ("viewWOResolution".equals(mode) || "viewWOHistory".equals(mode) || "viewWOApproval".equals(mode) || "viewWOCost".equals(mode)) {
            if (mode.equals("viewWOResolution")) {
                return woUtil.setReqResolutionForm(woID, request);
            } else if (mode.equals("viewWOHistory")) {
                return woUtil.setReqHistory(woID, request);
            }
        } else {
            logger.log(Level.INFO, "setRequestFormValues woID is  {0}", woID);
            result = woUtil.setRequestFormValues(woID, request, personalityDO);
            logger.log(Level.FINE, "setRequestFormValues returning {0}", result);
        }
        // Print and trash pages show the resolution and the history next to the request, so both
        // are loaded; their results do not change the returned value.
        if (mode != null && "printWO".equals(mode)) {
            woUtil.setReqResolutionForm(woID, request);
            woUtil.setReqHistory(woID, request);
        }
        if (mode != null && "trashWO".equals(mode)) {
            woUtil.setReqResolutionForm(woID, request);
            woUtil.setReqHistory(woID, request);
        }
        return result;
    }


    /**
     * Marks the request read only when the current user is its owner and ISREAD is false. It
     * writes the flag through the personality DataObject and then adds a "READ" history entry from
     * "false" to "true". Opening another technician's request changes nothing.
     */
    private void markIsRead(DataObject woDO, Long userID) throws Exception {
        Row wosRow = woDO.getFirstRow("WorkOrderStates");
        Long technicianID = (Long) wosRow.get("OWNERID");
        Boolean isRead = (Boolean) wosRow.get("ISREAD");
        if ((technicianID != null) && technicianID.equals(userID) && (!isRead)) {
            wosRow.set("ISREAD", new Boolean(true));
            woDO.updateRow(wosRow);
            WorkOrderUtil.getInstance().update(woDO);

            WorkOrderUtil.getInstance().addWOHistoryAndDiff(
                    userID,
                    (Long) wosRow.get("WORKORDERID"),
                    "READ",
                    "ISREAD",
                    "false",
                    "true",
                    null);
        }
    }

    /**
     * Sets "isOper" to "true" or "false" depending on whether the current time is inside
     * operational hours for the given site.
     */
    private void checkOperationalTime(HttpServletRequest request, Long siteId) throws Exception {
        if (woUtil.checkOperationalTime(System.currentTimeMillis(), siteId)) {
            request.setAttribute("isOper", "true");
        } else {
            request.setAttribute("isOper", "false");
        }
    }



    /**
     * Builds TaskList as one vector per template task: the task template id, its title and a
     * "true"/"false" selection flag. With woid null every task is selected. For an existing
     * request with WO_Template_Tasks rows, only tasks stored there are selected; without stored
     * rows, selectAll decides. Nothing is set when the template has no tasks.
     */
    public void setTemplateTasks(String reqtemplate, Boolean selectAll, String woid, HttpServletRequest request) throws Exception {
        logger.log(Level.FINE, "in setTemplateTasks for template {0}  woid {1}", new Object[]{reqtemplate, woid});
        DataObject templateTaskDO = TemplateTaskReqUtils.getInstance().getTemplateTasks(reqtemplate);
        if (templateTaskDO.containsTable("TaskTemplateDetails")) {
            logger.log(Level.FINE, "tasks exists for template ");
            request.setAttribute("TemplateTasksPresent", "true");

            DataObject woTTaskDO = null;
            Row wttRow = null;
            if (woid != null) {
                // Reads the tasks already chosen for this request and template. Finding any marks
                // the template in "tasksForTemplate".
                SelectQuery sql = new SelectQueryImpl(Table.getTable("WO_Template_Tasks"));
                Criteria cr = new Criteria(Column.getColumn("WO_Template_Tasks", "WORKORDERID"), new Long(woid), 0);
                cr = cr.and(new Criteria(Column.getColumn("WO_Template_Tasks", "WO_TEMPLATEID"), new Long(reqtemplate), 0));
                sql.setCriteria(cr);
                sql.addSelectColumn(Column.getColumn("WO_Template_Tasks", "*"));
                woTTaskDO = DataAccessUtil.getInstance().get(sql);
                if (woTTaskDO.containsTable("WO_Template_Tasks")) {
                    request.setAttribute("tasksForTemplate", reqtemplate);
                }
            }
            Iterator iter = templateTaskDO.getRows("TaskTemplateDetails");
            ArrayList taskList = new ArrayList();
            while (iter.hasNext()) {
                Vector taskDetails = new Vector();
                Row ttRow = (Row) iter.next();
                taskDetails.add(ttRow.get("TEMPLATEID"));
                taskDetails.add(ttRow.get("TITLE"));
                if (woid == null) {
                    taskDetails.add("true");
                } else if (woTTaskDO.containsTable("WO_Template_Tasks")) {
                    // A task counts as selected when a stored row has its TEMPLATE_TASKID equal to
                    // the task template's TEMPLATEID.
                    wttRow = woTTaskDO.getRow("WO_Template_Tasks", new Criteria(Column.getColumn("WO_Template_Tasks", "TEMPLATE_TASKID"),
                            ttRow.get("TEMPLATEID"), 0));
                    if (wttRow == null) {
                        taskDetails.add("false");
                    } else {
                        taskDetails.add("true");
                    }
                } else {
                    if (selectAll) {
                        taskDetails.add("true");
                    } else {
                        taskDetails.add("false");
                    }
                }
                taskList.add(taskDetails);
            }
            request.setAttribute("TaskList", taskList);
            // Technicians always see the task list. Requesters see it only when it is non-empty
            // and the template's configuration lets requesters view tasks.
            if ("technician".equalsIgnoreCase(HdServiceDeskUtil.getInstance().getUserType()) || (!taskList.isEmpty() && TaskReqUtil.getInstance().getCanRequesterViewTasksConfig(new Long(reqtemplate)))) {
                request.setAttribute("ShowTemplateTasks", "true");


            }
        }
    }

    /**
     * Lists the tasks already linked to a request, with every task marked selected. The list is
     * shown to technicians, and to requesters only when the request's task scope allows it.
     */
    public void setWorkOrderTasks(Long woid, HttpServletRequest request) throws Exception {
        DataObject workOrderTasks = getWorkOrderTasks(woid);
        request.setAttribute("TemplateTasksPresent", "true");
        Iterator iter = workOrderTasks.getRows("TaskDetails");
        ArrayList taskList = new ArrayList();
        while (iter.hasNext()) {
            Vector taskDetails = new Vector();
            Row taskRow = (Row) iter.next();
            taskDetails.add(taskRow.get("TASKID"));
            taskDetails.add(taskRow.get("TITLE"));
            taskDetails.add("true");
            taskList.add(taskDetails);
        }

        if ("technician".equalsIgnoreCase(HdServiceDeskUtil.getInstance().getUserType())) {
            request.setAttribute("ShowTemplateTasks", "true");
        } else {
            if ((TaskScopeUtils.getInstance()).canRequesterViewTasks(woid)) {
                request.setAttribute("ShowTemplateTasks", "true");
            }
        }
        request.setAttribute("TaskList", taskList);
    }

    /**
     * Selects the id and title of every task linked to the request through WorkOrderToTaskDetails.
     * A null id returns null without a query.
     */
    private DataObject getWorkOrderTasks(Long requestid) throws Exception {
        if (requestid == null) {
            return null;
        }
        SelectQuery sql = new SelectQueryImpl(new Table("TaskDetails"));
        sql.addJoin(new Join("TaskDetails", "WorkOrderToTaskDetails", new String[]{"TASKID"}, new String[]{"TASKID"}, 2));
        sql.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
        sql.addSelectColumn(Column.getColumn("TaskDetails", "TITLE"));
        sql.setCriteria(new Criteria(Column.getColumn("WorkOrderToTaskDetails", "WORKORDERID"), requestid, 0));
        return DataAccessUtil.getInstance().get(sql);
    }

    /**
     * Prefills the purchase request form from a service request: its site, its requester and a
     * purchase priority matched by name. A request that is not a catalog request adds a failure
     * message and throws, so the form is never shown for it.
     */
    private void setUserSiteDetails(HttpServletRequest request, Long workOrderId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
        query.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        query.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        query.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
        query.addSelectColumn(Column.getColumn("WorkOrderStates", "PRIORITYID"));
        query.addSelectColumn(Column.getColumn("PriorityDefinition", "PRIORITYID"));
        query.addSelectColumn(Column.getColumn("PriorityDefinition", "PRIORITYNAME"));
        query.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
        query.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));

        String[] requesterId = {
            "REQUESTERID"
        };
        String[] userId = {
            "USER_ID"
        };
        String[] workorderId = {
            "WORKORDERID"
        };
        String[] priorityId = {
            "PRIORITYID"
        };
        Join requester = new Join("WorkOrder", "AaaUser", requesterId, userId, 1);
        query.addJoin(requester);

        Join workorderObj = new Join("WorkOrder", "WorkOrderStates", workorderId, workorderId, 1);
        query.addJoin(workorderObj);

        Join priority = new Join("WorkOrderStates", "PriorityDefinition", priorityId, priorityId, 1);
        query.addJoin(priority);

        String[] siteId = {
            "SITEID"
        };
        String[] orgId = {
            "ORG_ID"
        };
        Join site = new Join("WorkOrder", "SDOrganization", siteId, orgId, 1);
        query.addJoin(site);


        // Filtering on IS_CATALOG_TEMPLATE makes a non-catalog request return no WorkOrder row,
        // which leads to the exception branch below.
        Criteria criteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workOrderId, 0);
        //SR data identifier
        criteria = criteria.and(Column.getColumn("WorkOrder", "IS_CATALOG_TEMPLATE"), Boolean.TRUE, 0);
        query.setCriteria(criteria);

        DataObject dObject = DataAccessUtil.getInstance().get(query);
        if (dObject.containsTable("WorkOrder")) {
            Long woSiteId = null;
            Row requesterRow;
            if (dObject.containsTable("SDOrganization")) {
                Row siteRow = dObject.getFirstRow("SDOrganization");
                woSiteId = (Long) siteRow.get("ORG_ID");
                request.setAttribute("SR_SITE_ID", siteRow.get("ORG_ID"));
                request.setAttribute("SR_SITE_NAME", siteRow.get("NAME"));
            }
            if (dObject.containsTable("AaaUser")) {
                requesterRow = dObject.getFirstRow("AaaUser");
                if (woSiteId != null) {
                    // When the request has a site, the requester is filled only if their own site
                    // matches it. For example, site 4 with a requester whose site is 7 leaves the
                    // requester attributes unset.
                    if ((ServiceDeskUtil.getInstance().getUserSite((Long) requesterRow.get("USER_ID"))).equals(woSiteId)) {
                        request.setAttribute("SR_REQUESTER_ID", requesterRow.get("USER_ID"));
                        request.setAttribute("SR_REQUESTER_NAME", requesterRow.get("FIRST_NAME"));
                    }
                } else {
                    request.setAttribute("SR_REQUESTER_ID", requesterRow.get("USER_ID"));
                    request.setAttribute("SR_REQUESTER_NAME", requesterRow.get("FIRST_NAME"));
                }
            }
            if (dObject.containsTable("PriorityDefinition")) {
                Row priorityRow = dObject.getFirstRow("PriorityDefinition");
                // The request priority is matched to a purchase priority by its name. The
                // attribute is set only when a purchase priority with that name exists.
                Long PRPriorityID = new PurchaseRepository().getPriorityID((String) priorityRow.get("PRIORITYNAME"));
                if (PRPriorityID != null) {
                    request.setAttribute("PRPriorityID", PRPriorityID);
                }
            }


        } else {
            HdServiceDeskUtil.addFailureMessage(request, new SDResourceBundle(request).getString("sdp.purchase.request.isnotservicerequest.warn", new Object[]{workOrderId}), false);
            throw new Exception(new SDResourceBundle(request).getString("sdp.purchase.request.isnotservicerequest.warn", new Object[]{workOrderId}));
        }
    }

    /**
     * Appends the part of str that follows index i. For example, "abcdef" with i = 2 appends
     * "cdef", and a string of length i or less appends nothing.
     */
    private void appendIfNeeded(String str, int i, StringBuffer sb) {
        if (str.length() > i) {
            str = str.substring(i);
            sb.append(str);
        }
    }

    /**
     * Checks only an SLA that differs from the form's old one. An SLA outside the user's allowed
     * associations is cleared from the form, and the user gets a session message; the request is
     * still created, without that SLA.
     */
    private void validateServiceSLA(WorkOrderForm f, Long userId, HttpServletRequest request) throws Exception {
        Long serviceSLA = f.getServiceSla();
        Long oldServiceSLA = f.getOldServiceSla();
        if (serviceSLA != null && !serviceSLA.equals(oldServiceSLA)) {
            boolean isAllowed = ServiceTemplateUtil.getInstance().isAllowedSLAAssociation(userId, serviceSLA);
            if (!isAllowed) {
                f.setServiceSla(null);
                logger.log(Level.SEVERE, "SLA not set because it is beyond this Requester's/OBO user's scope.");
                SDResourceBundle bnd = new SDResourceBundle(request);
                (ServiceDeskUtil.getInstance()).addFailureMessageToSession(request, bnd.getString("srequest.sla.failure.msg"), false);
            }
        }
    }

    /**
     * Exposes whether the template has SLA associations, the associations available to this user,
     * and the current SLA for the new-request page.
     */
    private void setServiceSLAAttributes(Long templateId, Long currentServiceSLA, Long userId, HttpServletRequest request) throws Exception {
        Boolean hasSLAAssociations = ServiceTemplateUtil.getInstance().hasSLAAssociations(templateId);
        JSONArray serviceSlaAssociations = ServiceTemplateUtil.getInstance().getSlaAssociations(templateId, currentServiceSLA, userId);
        request.setAttribute("HAS_SERVICE_SLA_ASSOCIATIONS", hasSLAAssociations);
        request.setAttribute("Service_SLA_Associations", serviceSlaAssociations);
        request.setAttribute("Current_Service_SLA", currentServiceSLA);
    }

    /**
     * Returns the names of submitted parameters that fail the template's field rules. A parameter
     * is checked only when it maps to a field name, either through parameterToFieldMap or by
     * containing "UDF_". A mapped parameter whose field is not in the template's details is
     * rejected, because isValid stays false.
     */
    private Vector validateRequestInput(HttpServletRequest request, Long templateId) throws Exception {
        Vector invalidFields = new Vector();
        String userType = ServiceDeskUtil.getInstance().getUserType();
        Map oldFieldDetailsMap = null;
        ArrayList fieldDetails = WOTemplateUtil.getInstance().getTemplateFieldDetails(templateId, userType);
        Map fieldDetailsMap = convertArrayListToMap(fieldDetails);
        boolean isRequester = !ServiceDeskUtil.getInstance().isTechnician();
        for (Enumeration paramnames = request.getParameterNames(); paramnames.hasMoreElements();) {
            String paramName = (String) paramnames.nextElement();
            String paramValue = request.getParameter(paramName);
            if (paramValue != null) {
                paramValue = paramValue.trim();
            }
            logger.log(Level.FINE, "Security:The param name is:{0}:::for value is:{1}", new Object[]{paramName, paramValue});
            String formName = parameterToFieldMap.get(paramName);
            // Names containing "UDF_" map to themselves. Companion names ending in "_Value" are
            // skipped here, because they are read together with their main parameter below. For
            // example, "UDF_CHAR1" is checked and "UDF_CHAR1_Value" is skipped.
            if (((formName == null) && (paramName.indexOf("UDF_") != -1))) {
                formName = paramName;
                if (paramName.endsWith("_Value")) {
                    continue;
                }
            }
            boolean isValid = false;
            if (formName != null) {
                if (fieldDetailsMap.containsKey(formName)) {
                    FieldDetail fd = (FieldDetail) fieldDetailsMap.get(formName);
                    String ftype = fd.getType();
                    // For MultiSelect and CheckBox fields the submitted value is taken from the
                    // "_Value" companion parameter and not from the parameter itself.
                    if ((("MultiSelect".equals(ftype)) || ("CheckBox".equals(ftype)))) {
                        paramValue = request.getParameter(paramName + "_Value");
                    }
                    isValid = isValidField(fd, paramValue, paramName, formName, isRequester);

                }
                logger.log(Level.FINE, "isValid: {0} ::for formName: {1}", new Object[]{isValid, formName});
                if (isValid == false) {
                    logger.log(Level.FINE, "added to invalid fields");

                    invalidFields.add(paramName);
                }
            }
        }
        // Logged at INFO on every call, even when no field was rejected.
        logger.log(Level.INFO, "Security :Requester tries to change the unauthorized fields {0}", invalidFields.toString());
        return invalidFields;
    }
    /**
     * Maps form parameter names to template field names. Parameters not in this map, and without
     * "UDF_" in the name, are never checked by validateRequestInput.
     */
    public static HashMap<String, String> parameterToFieldMap = new HashMap<String, String>();

    static {
        parameterToFieldMap.put("category", "CATEGORYID");
        parameterToFieldMap.put("subCategory", "SUBCATEGORYID");
        parameterToFieldMap.put("item", "ITEMID");
        parameterToFieldMap.put("status", "STATUSID");
        parameterToFieldMap.put("modeID", "MODEID");
        parameterToFieldMap.put("priority", "PRIORITYID");
        parameterToFieldMap.put("siteID", "SITEID");
        parameterToFieldMap.put("group", "GROUPID");
        parameterToFieldMap.put("level", "LEVELID");
        parameterToFieldMap.put("technician", "TECHNICIANID");
        parameterToFieldMap.put("requestType", "REQUESTTYPEID");
        parameterToFieldMap.put("impact", "IMPACTID");
        parameterToFieldMap.put("impactDetails", "IMPACTDETAILS");
        parameterToFieldMap.put("urgency", "URGENCYID");
        parameterToFieldMap.put("title", "TITLE");
        parameterToFieldMap.put("description", "DESCRIPTION");
        parameterToFieldMap.put("incidentService", "SERVICE");
        parameterToFieldMap.put("emailCC", "EMAILCC");
    }
    /**
     * Values that count as "no value" when the template field has none: a fixed field left unset
     * in the template accepts these and nothing else.
     */
    private static ArrayList<String> ignorePatterList = new ArrayList<String>();

    static {
        ignorePatterList.add("-");
        ignorePatterList.add("");
        ignorePatterList.add("null");
        ignorePatterList.add("-1");
        ignorePatterList.add("0");
    }

    /**
     * Checks a submitted site against the current user's sites. An empty or null value is treated
     * as site 0, and a non-numeric value makes the check fail.
     */
    private boolean isValidSiteId(String siteIdStr) {
        boolean isValidSite = false;
        try {
            Long siteId = -1L;
            if (siteIdStr != null && !"".equals(siteIdStr)) {
                siteId = Long.valueOf(siteIdStr);
            } else {
                siteId = 0L;
            }
            Map sites = (HdServiceDeskUtil.getInstance()).getUserSites((ServiceDeskUtil.getInstance()).getUserId());
            isValidSite = sites.containsKey(siteId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isValidSite;
    }
    /**
     * UDF types whose submitted values must be among the field's allowed values.
     */
    private static ArrayList<String> needToCheckUDFType = new ArrayList<String>();
    static {
        needToCheckUDFType.add("Pick List");
        needToCheckUDFType.add("Radio");
        needToCheckUDFType.add("MultiSelect");
        needToCheckUDFType.add("CheckBox");
    }

    /**
     * Applies the rules in order. Empty MultiSelect or CheckBox values and a Pick List value of
     * "0" pass. Choice-type UDFs must use allowed values, and PRIORITYID always passes. Fields
     * with no position or a negative one must equal the template's value. A technician's site,
     * under restricted request access, may differ only if it is one of their sites.
     */
    private boolean isValidField(FieldDetail fd, String paramValue, String paramName, String formName, boolean isRequester) throws Exception {
        String ftype = fd.getType();
        // Pick List, Radio and MultiSelect fields are checked against their allowed values
        if ((("MultiSelect".equals(ftype)) || ("CheckBox".equals(ftype)))) {
            if (paramValue == null) {
                return true;
            }
        } else if ("Pick List".equals(ftype) && "0".equals(paramValue))
        {
            return true;
        }
        if ((fd.getIsUDF()) && needToCheckUDFType.contains(ftype) && !"".equals(paramValue) && paramValue != null && !"null".equals(paramValue)) {
            List valueList = fd.getAllowedValues();
            boolean validField = false;
            if ((("MultiSelect".equals(ftype)) || ("CheckBox".equals(ftype)))) {
                // Multi-value UDFs submit values joined by ";", and every part must be allowed.
                // For example, "a;b" passes only if both "a" and "b" are allowed values.
                List pList = new ArrayList(Arrays.asList(paramValue.split(";")));
                validField = valueList.containsAll(pList);
                return validField;
            }
            validField = valueList.contains(paramValue);
            return validField;
        }
        if ("PRIORITYID".equals(fd.getName())) {
            return true;
        }
        boolean isValidField = true;
        Object templateObj = fd.getValue();
        logger.log(Level.FINE, "The fielddetails is:{0}  :", fd);
        String templateValueStr = null;
        if (templateObj != null) {
            templateValueStr = templateObj.toString();
        }
        // An empty template value is treated like a missing one, so the ignore-list rule below
        // applies to it.
        if (("".equals(templateValueStr))) {
            templateValueStr = null;
        }
        Integer pos = fd.getPosition();
        // form fields-L0,its having negative position, we are not changing value for these fields
        if (pos == null || pos < 0) {
            logger.log(Level.FINE, "Security:The param name is:{0}:::for value is:{1}:with:{2}", new Object[]{paramName, paramValue, templateValueStr});
            // Example with template value "5": "5" passes and "6" fails. With no template value:
            // "-1" or "0" pass through the ignore list, while "3" fails.
            if ((paramValue == null && null != templateValueStr) || ((templateValueStr == null) && (paramValue != null) && (!ignorePatterList.contains(paramValue))) || (templateValueStr != null && !paramValue.equals(templateValueStr))) {
                logger.log(Level.FINE, "marked as invalide field at 1");
                isValidField = false;
            }
        }
        if (!isRequester && "SITEID".equals(formName) && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST")) {
            // Site field has to be checked for Technician
            fd.getValue();
            // The same mismatch test as for fixed fields, but here a differing site is still
            // accepted when isValidSiteId finds it among the user's sites.
            if ((paramValue == null && null != templateValueStr) || ((templateValueStr == null) && (paramValue != null) && (!ignorePatterList.contains(paramValue))) || (templateValueStr != null && !paramValue.equals(templateValueStr))) {
                boolean isValidSite = isValidSiteId(paramValue);
                if (!isValidSite) {
                    logger.log(Level.FINE, "marked as invalide field at 2");
                    isValidField = false;
                }
            }
        }
        return isValidField;
    }

    /**
     * Indexes the field details by name; when two details share a name, the later one replaces the
     * earlier.
     */
    public Map convertArrayListToMap(ArrayList fieldDetails) {
        Map<String, FieldDetail> fieldTypeMap = new HashMap<String, FieldDetail>();
        Iterator fdIter = fieldDetails.iterator();
        while (fdIter.hasNext()) {
            FieldDetail fd = (FieldDetail) fdIter.next();
            String fieldName = fd.getName();
            fieldTypeMap.put(fieldName, fd);
        }
        return fieldTypeMap;
    }
}
