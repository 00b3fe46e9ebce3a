/*
 * Handles a mail that is no approval reply, in a fixed order. It first skips a mail that an
 * earlier handler already added to a request. It then looks up the request the headers thread to
 * and adds the mail there as a conversation when the reopen check allows. Otherwise it drops a
 * bounced mail or adds a new request. The RequestMail created here reaches the rest of the flow
 * through the mail's moduleBean field.
 */
package com.calvodex.servicedesk.mailutils;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.servicedesk.mail.bean.MailThreadedReason;
import com.calvodex.servicedesk.mail.bean.RequestMail;
import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The request mail flow for a mail that is no approval reply: a mail that threads to a request (its
 * In-Reply-To or References name a notification of the request) is added to it as a conversation,
 * unless the reopen option breaks the thread; any other mail becomes a new request, with its e-mail
 * commands applied and its To, Cc and Bcc addresses recorded. A bounced or auto-generated mail never
 * becomes a new request.
 */
public class DefaultMailHandler {

    private static final Logger logger = Logger.getLogger(DefaultMailHandler.class.getName());
    private static final DefaultMailHandler instance = new DefaultMailHandler();

    public static DefaultMailHandler getInstance() {
        return instance;
    }

    public void handleMailObject(IncomingMail incomingMail) throws FetcherException {
        try {
            RequestMailUtil util = RequestMailUtil.getInstance();
            // An approver's reply that ApprovalMailHandler already added to its request is done.
            if (incomingMail.moduleBean instanceof RequestMail && !((RequestMail) incomingMail.moduleBean).addedRequestList.isEmpty()) {
                return;
            }
            RequestMail requestMail = new RequestMail(incomingMail);
            // Stored on the mail before any lookup; once addRequest records a request id here, a
            // repeated call with the same mail returns at the guard above.
            incomingMail.moduleBean = requestMail;
            // A result without a WorkOrder table means the headers name no known request, and the
            // mail goes on to the new-request path.
            DataObject threadDO = util.getWODOFromHeader(incomingMail);
            if (threadDO.containsTable("WorkOrder")) {
                Long parentId = (Long) threadDO.getFirstRow("WorkOrder").get("WORKORDERID");
                // A false result breaks the thread: parentId and the reason stay unset, and the
                // mail becomes a new request or is dropped as bounced.
                requestMail.isThreaded = util.checkRequestReopenOption(true, parentId, null);
                if (requestMail.isThreaded) {
                    requestMail.parentId = parentId;
                    // In-Reply-To takes precedence: a notification found for it gives IRT_NOTIFY,
                    // anything else is recorded as REFERENCES_NOTIFY.
                    requestMail.threadedReason = incomingMail.notificationIdForReplyId != null ? MailThreadedReason.IRT_NOTIFY : MailThreadedReason.REFERENCES_NOTIFY;
                    util.addConversationViaAPI(incomingMail);
                    return;
                }
            }
            // Checked only after the thread lookup, so a bounced mail that threads to a request is
            // still added to it as a conversation.
            if (Boolean.TRUE.equals(incomingMail.isBouncedMail)) {
                logger.log(Level.INFO, "A bounced or auto-generated mail that threads to no request is not made a request: {0}", incomingMail.subject);
                return;
            }
            addRequest(incomingMail, requestMail);
        } catch (FetcherException e) {
            // Rethrown unchanged to keep its canNotify and canRetry flags; any other exception is
            // wrapped with both flags true.
            throw e;
        } catch (Exception e) {
            throw new FetcherException("The mail " + incomingMail.getMessageId() + " could not be handled", e);
        }
    }

    /**
     * Builds the request bean from the mail and adds it through the internal add API as the
     * sending user. It then records the recipients and the mail's notification against the new
     * request id.
     */
    private void addRequest(IncomingMail incomingMail, RequestMail requestMail) throws Exception {
        RequestMailUtil util = RequestMailUtil.getInstance();
        WorkOrder woBean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
        // Only the newly written part of the reply is read for field values; the description below
        // still takes the whole HTML.
        String content = incomingMail.htmlContent == null ? null : MailAPI.getInstance().getCurrentMailContent(incomingMail.htmlContent);
        if (content != null) {
            util.getEntityBeanObjectForWorkOrder(content, woBean, incomingMail.userId);
            util.removeExtraFieldsInBean(woBean, "AddRequest", incomingMail.userId);
        }
        if (!woBean.has("subject")) {
            // A subject set from the content is kept; a null or blank subject such as "  " becomes
            // "(no subject)".
            woBean.setSubject(incomingMail.subject == null || incomingMail.subject.trim().isEmpty() ? "(no subject)" : incomingMail.subject);
        }
        woBean.setDescription(incomingMail.htmlContent);
        // With a null userId and no requester from the content, the bean gets no requester here.
        if (!woBean.has("requester") && incomingMail.userId != null) {
            woBean.setRequesterID(incomingMail.userId);
        }
        util.setAdditionalPropertiesInWOBean(woBean, incomingMail);
        // The add takes the mail, the template's default tasks and the life-cycle settings of a request added from a mail.
        WorkOrderTransientObject woTransObj = new WorkOrderTransientObject();
        woTransObj.setRequestMail(requestMail);
        util.appendDefaultTaskIdsFromTemplateInTransObject(woBean, woTransObj, "add", null);
        util.setRLCConfigurationsBasedOnOperation("AddRequest", woTransObj);
        // Authorization is skipped and the add runs as the mail's user, with the RequestMail
        // passed in the transient object.
        InternalAPICallDetail.InternalAPICallResult result = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForAddAPI(Entity.getByName("request"), woBean)
                .setUserId(incomingMail.userId).setSkipAuthorization(true).setTransientObj(Map.of("WORKORDER_TRANSIENT_OBJECT", woTransObj)).buildAndInvoke();
        if (!result.isAPICallSuccessfull()) {
            // The API's result JSON goes into the message, and the file ends in the failed folder.
            throw new FetcherException("A request could not be added from the mail " + incomingMail.getMessageId() + ": " + result.getResultJSON(), null);
        }
        // The conversation id stays null because this mail raised the request rather than adding
        // to one.
        Long requestId = result.getResultJSON().getJSONObject("request").getLong("id");
        requestMail.addInAddedRequestList(requestId, null, incomingMail);
        DataObject requestDO = util.getWODOFromParentID(requestId);
        util.addWorkOrder_RecipientsEntries(incomingMail.getToAddress(), incomingMail.getCcAddress(), incomingMail.getBccAddress(), requestDO);
        DataAccessUtil.getInstance().update(requestDO);
        // The mail is kept as the request's first notification, so that replies to it thread to the request.
        NotificationFactory.getInstance().persistMailNotificationJSON(incomingMail.getJSONObject(), "request", "Request", requestId);
        logger.log(Level.INFO, "Request {0} added from the mail {1}", new Object[] {requestId, incomingMail.getMessageId()});
    }
}
