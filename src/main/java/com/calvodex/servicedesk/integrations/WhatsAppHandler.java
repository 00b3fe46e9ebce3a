/*
 * Runs a WhatsApp chat bot for the service desk. Webhook calls enter through handleRequest, which
 * answers the subscription handshake, checks the HMAC signature and passes message payloads to
 * handlePostRequest. Each user is tied to a desk account by a stored mapping record keyed by
 * mobile number, created either through an emailed OTP or through a sign-in link. Each message is
 * then routed to text commands, welcome-list replies or card button replies. Multi-step dialogs
 * and pending OTPs are kept in in-memory JSON maps keyed by user id. Every outgoing message is
 * sent under the default helpdesk, and the user's selected portal is put back on the thread
 * afterwards.
 */
package com.calvodex.servicedesk.integrations;

import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.utils.ChatUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.PluginHandler;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Formatter;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The public entry points are handleRequest, sendNotification, sendChatMessage, mapSDPUser and
 * getDynamicThrottleKey; the private methods carry the conversation between them.
 */
public class WhatsAppHandler implements AppIntegrationHandler {

    /**
     * Shared instance handed out by getInstance, created lazily on the first call.
     */
    private static WhatsAppHandler whatsAppHandler;
    /**
     * Integration service name used for every configuration lookup, mapping record and sendMessage
     * action call; assigned by the constructor.
     */
    private static String serviceName;
    private static Logger logger;
    /**
     * User ids, as strings, that have been mailed an OTP and whose next message is taken as the
     * answer. An entry is added only after the mail goes out and is removed after a right or wrong
     * answer.
     */
    private JSONObject otpRequired;
    private static PluginHandler pluginHandler;
    private static IntegrationUtil integrationUtil;
    /**
     * Per-user dialog state keyed by the desk user id as a string. The inputKey field names the
     * input awaited next: descRequired means the subject, createReq the description, addNote the
     * note text and approvalAction the approval comment. The entry also carries the collected
     * values. It is removed when the action completes or when the user sends /abort.
     */
    private JSONObject inputRequired;
    /**
     * Integration configuration, reloaded at the start of every handleRequest. It holds flags such
     * as botCommands, chat, emailOTP and notifications, plus hostedDomain and the Base64 encoded
     * appSecret.
     */
    private JSONObject serviceConfigObject;
    /**
     * Set when a decodeAccessToken call arrives and cleared once updateDecodedAccessToken saves a
     * decoded token; sendWelcomeMessage passes it on when a send fails.
     */
    private boolean accessTokenUpdatedNeeded;
    /**
     * OTP issued to each user id, stored as an object with an OTP field and compared with the next
     * text the user sends.
     */
    private JSONObject otpObject;
    /**
     * Optional customisation read once at construction. When present it holds the request template
     * used for bot-created requests; otherwise it is null.
     */
    private JSONObject customObject;

    /**
     * Returns one shared handler, creating it on first use. Dialog and OTP state live in instance
     * fields, so a multi-step exchange only carries over between webhook calls that reach this
     * same instance.
     */
    public static WhatsAppHandler getInstance() throws Exception {
        if (whatsAppHandler == null) {
            whatsAppHandler = new WhatsAppHandler();
        }
        return whatsAppHandler;
    }

    /**
     * Each construction reassigns the static logger, service name and helper singletons, and
     * starts with empty OTP and dialog maps.
     */
    public WhatsAppHandler() throws Exception {
        logger = Logger.getLogger(WhatsAppHandler.class.getName());
        serviceName = "whatsapp";
        otpRequired = new JSONObject();
        otpObject = new JSONObject();
        inputRequired = new JSONObject();
        pluginHandler = PluginHandler.getInstance();
        integrationUtil = IntegrationUtil.getInstance();
        //Returns the WhatsApp customisation from IntegCustomise.json if present
        customObject = startupAction();
    }

    /**
     * This method processes incoming webhook requests from WhatsApp.
     * It answers the webhook verification request during setup,
     * and processes incoming messages sent as POST requests.
     **/
    @Override
    public JSONObject handleRequest(HttpServletRequest request, String body, String type) throws Exception {
        // The configuration is reloaded on every call, so the helpers used later (validateRequest,
        // sendSignInCard, handleViewRequest and the card senders) see the current flags and
        // domain.
        serviceConfigObject = integrationUtil.getIntegrationServiceConfiguration(serviceName);
        JSONObject serviceObject = integrationUtil.getIntegrationService(serviceName);
        // The subscription handshake is answered before the enabled and signature checks. When the
        // verify token parameter equals the expected constant, the hub.challenge value is echoed
        // back as the content.
        if (request.getParameter("hub.verify_token") != null && request.getParameter("hub.verify_token").equals("sdpTokenVerification")) {
            // Respond to webhook subscription request
            return new JSONObject().put("content", request.getParameter("hub.challenge"));
        }
        // A disabled service still answers with status 200, so the call is acknowledged, but
        // nothing else runs.
        if (!serviceObject.getBoolean("isEnabled")) {
            logger.info("Incoming Request, But service " + serviceName + " is disabled");
            return new JSONObject().put("status", 200).put("content", "service is disabled");
        }
        // Every other call must carry an X-Hub-Signature-256 header that matches the raw body. The
        // body string must be exactly what was received, because any change in its bytes changes
        // the HMAC.
        if (!validateRequest(request, body)) {
            logger.info("Invalid Request");
            return new JSONObject().put("status", 400);
        }
        // Check if the current request is to decode the access token
        if (request.getParameter("decodeAccessToken") != null && request.getParameter("decodeAccessToken").equals("true")) {
            // A signed call with decodeAccessToken=true only converts the stored access token. It
            // also sets the flag that sendWelcomeMessage passes on when a send fails.
            accessTokenUpdatedNeeded = Boolean.TRUE;
            updateDecodedAccessToken(true);
            return new JSONObject().put("status", 200);
        }
        // Handle POST request for processing incoming messages
        if (type.equalsIgnoreCase("POST") && !body.isEmpty()) {
            // Only non-empty POST bodies are parsed. Whatever handlePostRequest returns, the
            // caller always gets status 200.
            JSONObject responseObject = handlePostRequest(request, new JSONObject(body));
            if (!responseObject.isEmpty()) {
                return new JSONObject().put("status", 200);
            }
        }
        return new JSONObject().put("status", 200);
    }

    /**
     * This method processes incoming POST requests containing message data from WhatsApp.
     * It extracts the relevant message information and routes it to the appropriate handler method.
     * Users mobile number is taken from the request and mapped with the users SDP account.
     * If the user is not mapped, an error message is sent to the user.
     * If the user is mapped, the message is processed based on its type (interactive, button reply, etc.).
     **/
    private JSONObject handlePostRequest(HttpServletRequest request, JSONObject body) throws Exception {
        // Only the first entry, first change and first message of the payload are examined. A
        // change value without a contacts array is acknowledged and nothing else happens.
        if (body.optJSONArray("entry").optJSONObject(0).optJSONArray("changes").optJSONObject(0).optJSONObject("value").has("contacts")) {
            // Messages carrying an errors field or an audio part are also acknowledged with status
            // 200 and skipped.
            if (!body.optJSONArray("entry").optJSONObject(0).optJSONArray("changes").optJSONObject(0).optJSONObject("value").optJSONArray("messages").optJSONObject(0).has("errors") && !body.optJSONArray("entry").optJSONObject(0).optJSONArray("changes").optJSONObject(0).optJSONObject("value").optJSONArray("messages").optJSONObject(0).has("audio")) {
                // The sender's number in the from field is the key for both the mapping record
                // lookup and every reply.
                String userNumber = body.optJSONArray("entry").optJSONObject(0).optJSONArray("changes").optJSONObject(0).optJSONObject("value").optJSONArray("messages").optJSONObject(0).optString("from");
                //set user id to null and create bundle object
                Long userID = null;
                // The bundle is built with a null user id and serves the mapping error texts sent
                // before the user is known.
                SDResourceBundle bnd = new SDResourceBundle(userID);
                // getting the user object from the users mobile number and check to permission to login into SDP
                if (getUserObject(userNumber) != null) {
                    JSONObject userValidationDetails = validateUser(userNumber);
                    // validateUser may already have deleted a stale mapping. The reply text
                    // depends on whether the number matched more than one desk user or none.
                    if (userValidationDetails.optString("result").equals("false")) {
                        if (userValidationDetails.has("more_than_one_user") && userValidationDetails.optString("more_than_one_user").equals("true")) {
                            sendMessageToUser(userNumber, bnd.getString("bot.user.morethanone"));
                            return new JSONObject().put("status", 200);
                        } else {
                            sendMessageToUser(userNumber, bnd.getString("bot.user.notmapped"));
                            return new JSONObject().put("status", 200);
                        }
                    }
                    // With botCommands off in the configuration, every mapped user gets the
                    // disabled text and nothing else runs.
                    if (!serviceConfigObject.optBoolean("botCommands")) {
                        sendMessageToUser(userNumber, bnd.getString("bot.command.disabled.all"));
                        return new JSONObject().put("status", 200);
                    }
                    // The mapping record is read again by number to get moduleID, the desk user
                    // id, and then read by that id to get the selected portal.
                    userID = getUserObject(userNumber).optLong("moduleID");
                    Long selectedPortalID = getUserObject(userID).optJSONObject("value").optLong("selectedPortalID");
                    pluginHandler.setMDHThreadHelpDesk(selectedPortalID);
                    pluginHandler.setMDHThreadUser(userID);
                    if (selectedPortalID != -1) {
                        pluginHandler.loadSDPBotCredential(userID);
                    }
                }
                // Interactive messages are sent when the user selects a list item or clicks a button
                if (body.optJSONArray("entry").optJSONObject(0).optJSONArray("changes").optJSONObject(0).optJSONObject("value").optJSONArray("messages").optJSONObject(0).has("interactive")) {
                    // An interactive payload carries either a list_reply, which is a row of the
                    // welcome list, or a button_reply, which is a card button. The id set when the
                    // message was built decides the action; the title is the text the user saw.
                    JSONObject interactive = body.getJSONArray("entry").getJSONObject(0).getJSONArray("changes").getJSONObject(0).getJSONObject("value").getJSONArray("messages").getJSONObject(0).getJSONObject("interactive");
                    //list reply is sent from WA when a list of buttons are displayed to the user by sending a list menu OR sending sub menu buttons like create request, open request, and change instance from the welcome menu of WhatsApp bot
                    if (interactive.optString("type").equalsIgnoreCase("list_reply")) {
                        String id = interactive.optJSONObject("list_reply").optString("id");
                        String title = interactive.optJSONObject("list_reply").optString("title");
                        handleInteractiveMessage(id, title, interactive, body, userID);
                        return new JSONObject().put("status", 200);
                    }
                    //Button reply is sent from WA when the view details, add note or approve or reject buttons are clicked
                    else if (interactive.optString("type").equalsIgnoreCase("button_reply")) {
                        String id = interactive.optJSONObject("button_reply").optString("id");
                        String title = interactive.optJSONObject("button_reply").optString("title");
                        handleButtonReplyMessage(id, title, interactive, body, userID);
                        return new JSONObject().put("status", 200);
                    }
                }
                //Here (Reaction), (Image), (sticker) is handled while messaging with WhatsApp bot, but that is not processed.
                if (body.optJSONArray("entry").optJSONObject(0).optJSONArray("changes").optJSONObject(0).optJSONObject("value").optJSONArray("messages").optJSONObject(0).optString("type").equals("reaction")) {
                    return new JSONObject().put("status", 200);
                } else if (body.optJSONArray("entry").optJSONObject(0).optJSONArray("changes").optJSONObject(0).optJSONObject("value").optJSONArray("messages").optJSONObject(0).optString("type").equals("image")) {
                    return new JSONObject().put("status", 200);
                } else if (body.optJSONArray("entry").optJSONObject(0).optJSONArray("changes").optJSONObject(0).optJSONObject("value").optJSONArray("messages").optJSONObject(0).optString("type").equals("sticker")) {
                    return new JSONObject().put("status", 200);
                }
                //From here other message types sent from the user to bot
                JSONObject textObject = body.optJSONArray("entry").optJSONObject(0).optJSONArray("changes").optJSONObject(0).optJSONObject("value").optJSONArray("messages").optJSONObject(0).optJSONObject("text");
                // Any remaining message type is handled as text. A message without a text object
                // reaches handleUserMessage with an empty string, which normally ends in the
                // welcome menu.
                String userMessage = textObject != null ? textObject.optString("body") : "";
                handleUserMessage(request, body, userMessage);
                return new JSONObject().put("status", 200);
            } else {
                return new JSONObject().put("status", 200);
            }
        } else {
            return new JSONObject().put("status", 200);
        }
    }

    /**
     * If user wants to take actions from whatsapp, like (approve or reject) the method is called
     */
    private JSONObject handleApprovalAction(Long userID, String userNumber, JSONObject approvalObject) throws Exception {
        // Pending approvals are fetched fresh, so the request or change id carried by the card
        // button can be matched to the current approval record and its level.
        JSONArray pendingApprovalsArray = pluginHandler.pendingApprovalsForPlugin(userID);
        Long appLevelID = null, appID = null;
        SDResourceBundle bnd = new SDResourceBundle(userID);
        JSONObject appObject = new JSONObject();
        int len = pendingApprovalsArray.length();
        // A pending approval matches when its associated_entity equals the requested entity type
        // and the id under approval_level for that type equals approvalID. Example: button
        // approve_42 gives approvalID 42, which matches the record whose approval_level.request.id
        // is 42. That record's own id becomes appID and approval_level.id becomes appLevelID. With
        // no match, both stay null.
        for (int i = 0; i < len; i++) {
            JSONObject pendingApproval = pendingApprovalsArray.getJSONObject(i);
            if ("change".equals(pendingApproval.optString("associated_entity")) && "change".equals(approvalObject.optString("entity")) && (approvalObject.optString("approvalID").equals(String.valueOf(pendingApproval.getJSONObject("approval_level").getJSONObject("change")
                    .getLong("id"))))) {
                appLevelID = pendingApproval.getJSONObject("approval_level").getLong("id");
                appID = pendingApproval.getLong("id");
                appObject.put("entity", "change");
                break;
            } else if ("request".equals(pendingApproval.optString("associated_entity")) && "request".equals(approvalObject.optString("entity")) && (approvalObject.optString("approvalID").equals(String.valueOf(pendingApproval.getJSONObject("approval_level").getJSONObject("request")
                    .getLong("id"))))) {
                appLevelID = pendingApproval.getJSONObject("approval_level").getLong("id");
                appID = pendingApproval.getLong("id");
                appObject.put("entity", "request");
                break;
            }
        }
        // appObject is what pluginHandler receives: the ids, the acting user and the comment,
        // which is a hyphen when none was required. The action is set to true for approve and to
        // false for any action text containing reject.
        appObject.put("appID", appID).put("appLevelID", appLevelID).put("entityID", approvalObject.optString("approvalID")).put("userID", userID).put("comment", approvalObject.optString("comment"));
        if (approvalObject.optString("action").equals("approve")) {
            appObject.put("action", true);
        } else if (approvalObject.optString("action").contains("reject")) {
            appObject.put("action", false);
        }
        try {
            JSONObject approvalResult = pluginHandler.handleApprovalAction(appObject);
            String message = "";
            // The reply text is chosen in this order: a display_message from the result, then a
            // success response_status mapped to the approved or rejected text, and otherwise a
            // generic failure text.
            if (approvalResult.has("status") && approvalResult.getString("status").contains("200")) {
                message = approvalResult.getString("display_message");
            } else if (approvalResult.has("display_message")) {
                message = approvalResult.getString("display_message");
            } else if (approvalResult.has("response_status") && (approvalResult.getJSONObject("response_status").getString("status").equals("success"))) {
                message = bnd.getString("approval.rejected");
                if (approvalObject.optString("action").equals("approve")) {
                    message = bnd.getString("approval.approved");
                }
            } else {
                message = bnd.getString("common.operation.failed");
            }
            // The dialog entry is cleared before replying, so the user's next message is not taken
            // as another approval comment.
            inputRequired.remove(String.valueOf(userID));
            sendMessageToUser(userNumber, message);
            return new JSONObject().put("status", 200);
        } catch (Exception e) {
            // Any failure is reported with the no-permission text. The reply is sent with the
            // default helpdesk on the thread, and the helpdesk read just before is put back
            // afterwards.
            inputRequired.remove(String.valueOf(userID));
            String message = bnd.getString("sdp.api.change.get.nopermission");
            Long selectedPortalID = MDHThreadLocal.getHelpdesk();
            MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
            sendMessageToUser(userNumber, message);
            MDHThreadLocal.setHelpdeskId(selectedPortalID);
            e.printStackTrace();
            return new JSONObject().put("status", 200);
        }
    }

    //after adding notes the bot sends the message saying note has been added
    private void handleAddNote(JSONObject noteObj, Long userID) throws Exception {
        SDResourceBundle bdn = new SDResourceBundle(userID);
        // Posts the note held in the dialog entry, which carries requestID, content, userID and
        // number. Status code 2000 means success. Otherwise the first message in response_status
        // is relayed, or an empty text is sent when it has no messages.
        JSONObject responseObj = pluginHandler.handleAddNote(inputRequired.optJSONObject(String.valueOf(userID)));
        String message = "";
        if (responseObj.getJSONObject("response_status").getInt("status_code") == 2000) {
            message = bdn.getString("sdp.notification.note.added");
        } else {
            if (responseObj.optJSONObject("response_status").has("messages")) {
                message = responseObj.optJSONObject("response_status").optJSONArray("messages").optJSONObject(0).optString("message");
            }
        }
        // The number comes from the dialog entry, where handleUserMessage stored it when the note
        // text arrived; the entry is dropped after the reply.
        sendMessageToUser(noteObj.optJSONObject(String.valueOf(userID)).optString("number"), message);
        inputRequired.remove(String.valueOf(userID));
    }

    //handles the button replies by their IDs, like viewReq_, nextReq_, approve_, reject_, addNote_ and chat_with_tech
    private void handleButtonReplyMessage(String id, String title, JSONObject interactive, JSONObject body, Long userID) throws Exception {
        // The thread helpdesk, credentials and user are set to the mapped user's selected portal
        // before any branch runs.
        pluginHandler.setMDHThreadHelpDesk(getUserObject(userID).optJSONObject("value").optLong("selectedPortalID"));
        pluginHandler.loadSDPBotCredential(userID);
        pluginHandler.setMDHThreadUser(userID);
        SDResourceBundle bnd = new SDResourceBundle(userID);
        JSONObject userObj = getUserObject(userID);
        // When getPluginIntegrationChatID returns false, the button title is relayed to the plugin
        // chat as if the user had typed it, and no button action runs.
        if (!pluginHandler.getPluginIntegrationChatID(userID, serviceName)) {
            JSONObject replyObj = new JSONObject().put("message", title);
            pluginHandler.handlePluginIntegrationChat(userID, replyObj, serviceName);
        } else if (id.contains("viewReq_")) {
            // Button ids are a prefix followed by an id, and stripping the prefix gives the id. No
            // prefix contains another (approve_ does not occur in approveChange_), so the order of
            // these checks does not change which branch matches.
            String requestID = StringUtil.getInstance().replaceSomeString(id, "viewReq_", "");
            // The portal a request belongs to is derived from its id. If it differs from the
            // user's selected portal, the thread helpdesk and the stored selection are switched
            // without a confirmation and the user is told the instance changed, so the lookup that
            // follows runs in the right portal.
            Long rangePortalId = MDHSettings.getInstance().getHelpdeskId(Long.valueOf(requestID));
            if (rangePortalId != userObj.optJSONObject("value").optLong("selectedPortalID")) {
                MDHThreadLocal.setHelpdeskId(rangePortalId);
                setPortalForUser(userID, userObj.optJSONObject("value").optString("number"), String.valueOf(rangePortalId), Boolean.FALSE);
                sendMessageToUser(userObj.optJSONObject("value").optString("number"), bnd.getString("whatsapp.changeinstance", new Object[]{MDHSettings.getInstance().getHelpdeskName(rangePortalId)}));
            }
            handleViewRequest(requestID, getUserObject(userID).optJSONObject("value").optString("number"));
        } else if (id.contains("nextReq_")) {
            // The id after nextReq_ is the next request to show. When there was no next request,
            // the card wrote nextReq_null, because string concatenation turns null into the word
            // null. That text becomes an empty string here, so the card starts again from the
            // first open request.
            String nextReqButton = StringUtil.getInstance().replaceSomeString(id, "nextReq_", "");
            if (nextReqButton.equals("null")) {
                nextReqButton = "";
            }
            // The same id is parsed again to check that request. If it is deleted, or unassigned
            // while the user is a technician, the card also restarts from the first request.
            String requestID = StringUtil.getInstance().replaceSomeString(id, "nextReq_", "");
            if (!requestID.equals("null")) {
                Long rangePortalId = MDHSettings.getInstance().getHelpdeskId(Long.valueOf(requestID));
                if (rangePortalId != userObj.optJSONObject("value").optLong("selectedPortalID")) {
                    MDHThreadLocal.setHelpdeskId(rangePortalId);
                    setPortalForUser(userID, userObj.optJSONObject("value").optString("number"), String.valueOf(rangePortalId), Boolean.FALSE);
                    sendMessageToUser(userObj.optJSONObject("value").optString("number"), bnd.getString("whatsapp.changeinstance", new Object[]{MDHSettings.getInstance().getHelpdeskName(rangePortalId)}));
                }
                JSONObject requestDetails = pluginHandler.getRequestDetails(Long.valueOf(requestID));
                if (requestDetails.has("deleted_by") || (requestDetails.optJSONObject("technician") == null && ServiceDeskUtil.getInstance().isTechnicianCheck(userID))) {
                    nextReqButton = "";
                }
            }
            sendOpenRequestsCard(userID, getUserObject(userID).optJSONObject("value").optString("number"), nextReqButton);
        } else if (id.contains("approve_")) {
            String entityID = StringUtil.getInstance().replaceSomeString(id, "approve_", "");
            Long rangePortalId = MDHSettings.getInstance().getHelpdeskId(Long.valueOf(entityID));
            if (rangePortalId != userObj.optJSONObject("value").optLong("selectedPortalID")) {
                MDHThreadLocal.setHelpdeskId(rangePortalId);
                setPortalForUser(userID, userObj.optJSONObject("value").optString("number"), String.valueOf(rangePortalId), Boolean.FALSE);
                sendMessageToUser(userObj.optJSONObject("value").optString("number"), bnd.getString("whatsapp.changeinstance", new Object[]{MDHSettings.getInstance().getHelpdeskName(rangePortalId)}));
            }
            // The dialog entry is stored before any comment prompt, because initiateNodeObject
            // adds its inputKey to the existing entry.
            JSONObject userInputObj = new JSONObject().put("approvalID", entityID).put("userID", userID).put("action", "approve").put("entity", "request");
            inputRequired.put(String.valueOf(userID), userInputObj);
            // Approving a request needs a comment only when mandatory comments are on and the
            // configured action is all. Otherwise the comment is a hyphen and the approval is sent
            // at once.
            String actionForMandateComments = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("ApprovalAction", "ActionNameForMandateComments").toString();
            if (ServiceDeskUtil.getInstance().isMandateApprovalComments() && actionForMandateComments.equals("all")) {
                initiateNodeObject(userID, getUserObject(userID).optJSONObject("value").optString("number"), "commentRequired");
            } else {
                userInputObj.put("comment", "-");
                inputRequired.put(String.valueOf(userID), userInputObj);
                handleApprovalAction(userID, getUserObject(userID).optJSONObject("value").optString("number"), inputRequired.optJSONObject(String.valueOf(userID)));
            }
        } else if (id.contains("reject_")) {
            String entityID = StringUtil.getInstance().replaceSomeString(id, "reject_", "");
            Long rangePortalId = MDHSettings.getInstance().getHelpdeskId(Long.valueOf(entityID));
            if (rangePortalId != userObj.optJSONObject("value").optLong("selectedPortalID")) {
                MDHThreadLocal.setHelpdeskId(rangePortalId);
                setPortalForUser(userID, userObj.optJSONObject("value").optString("number"), String.valueOf(rangePortalId), Boolean.FALSE);
                sendMessageToUser(userObj.optJSONObject("value").optString("number"), bnd.getString("whatsapp.changeinstance", new Object[]{MDHSettings.getInstance().getHelpdeskName(rangePortalId)}));
            }
            JSONObject userInputObj = new JSONObject().put("approvalID", entityID).put("userID", userID).put("action", "reject").put("entity", "request");
            inputRequired.put(String.valueOf(userID), userInputObj);
            String actionForMandateComments = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("ApprovalAction", "ActionNameForMandateComments").toString();
            // Rejecting asks for a comment when mandatory comments are on and the configured
            // action is reject or all.
            if (ServiceDeskUtil.getInstance().isMandateApprovalComments() && (actionForMandateComments.equals("reject") || actionForMandateComments.equals("all"))) {
                initiateNodeObject(userID, getUserObject(userID).optJSONObject("value").optString("number"), "commentRequired");
            } else {
                userInputObj.put("comment", "-");
                inputRequired.put(String.valueOf(userID), userInputObj);
                handleApprovalAction(userID, getUserObject(userID).optJSONObject("value").optString("number"), inputRequired.optJSONObject(String.valueOf(userID)));
            }
        } else if (id.contains("approveChange_")) {
            String entityID = StringUtil.getInstance().replaceSomeString(id, "approveChange_", "");
            Long rangePortalId = MDHSettings.getInstance().getHelpdeskId(Long.valueOf(entityID));
            if (rangePortalId != userObj.optJSONObject("value").optLong("selectedPortalID")) {
                MDHThreadLocal.setHelpdeskId(rangePortalId);
                setPortalForUser(userID, userObj.optJSONObject("value").optString("number"), String.valueOf(rangePortalId), Boolean.FALSE);
                sendMessageToUser(userObj.optJSONObject("value").optString("number"), bnd.getString("whatsapp.changeinstance", new Object[]{MDHSettings.getInstance().getHelpdeskName(rangePortalId)}));
            }
            // Change approvals follow the request flow with entity change, so handleApprovalAction
            // matches against approval_level.change.id instead.
            JSONObject userInputObj = new JSONObject().put("approvalID", entityID).put("userID", userID).put("action", "approve").put("entity", "change");
            inputRequired.put(String.valueOf(userID), userInputObj);
            String actionForMandateComments = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("ApprovalAction", "ActionNameForMandateComments").toString();
            if (ServiceDeskUtil.getInstance().isMandateApprovalComments() && actionForMandateComments.equals("all")) {
                initiateNodeObject(userID, getUserObject(userID).optJSONObject("value").optString("number"), "commentRequired");
            } else {
                userInputObj.put("comment", "-");
                inputRequired.put(String.valueOf(userID), userInputObj);
                handleApprovalAction(userID, getUserObject(userID).optJSONObject("value").optString("number"), inputRequired.optJSONObject(String.valueOf(userID)));
            }
        } else if (id.contains("rejectChange_")) {
            String entityID = StringUtil.getInstance().replaceSomeString(id, "rejectChange_", "");
            Long rangePortalId = MDHSettings.getInstance().getHelpdeskId(Long.valueOf(entityID));
            if (rangePortalId != userObj.optJSONObject("value").optLong("selectedPortalID")) {
                MDHThreadLocal.setHelpdeskId(rangePortalId);
                setPortalForUser(userID, userObj.optJSONObject("value").optString("number"), String.valueOf(rangePortalId), Boolean.FALSE);
                sendMessageToUser(userObj.optJSONObject("value").optString("number"), bnd.getString("whatsapp.changeinstance", new Object[]{MDHSettings.getInstance().getHelpdeskName(rangePortalId)}));
            }
            JSONObject userInputObj = new JSONObject().put("approvalID", entityID).put("userID", userID).put("action", "reject").put("entity", "change");
            inputRequired.put(String.valueOf(userID), userInputObj);
            String actionForMandateComments = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("ApprovalAction", "ActionNameForMandateComments").toString();
            if (ServiceDeskUtil.getInstance().isMandateApprovalComments() && (actionForMandateComments.equals("reject") || actionForMandateComments.equals("all"))) {
                initiateNodeObject(userID, getUserObject(userID).optJSONObject("value").optString("number"), "commentRequired");
            } else {
                userInputObj.put("comment", "-");
                inputRequired.put(String.valueOf(userID), userInputObj);
                handleApprovalAction(userID, getUserObject(userID).optJSONObject("value").optString("number"), inputRequired.optJSONObject(String.valueOf(userID)));
            }
        } else if (id.contains("nextApproval_")) {
            // nextApproval_ carries an approval record id, not a request or change id. A null at
            // the end of the list restarts the card from the first approval.
            String nextApprovalbutton = StringUtil.getInstance().replaceSomeString(id, "nextApproval_", "");
            if (nextApprovalbutton.equals("null")) {
                nextApprovalbutton = "";
            }
            sendPendingApprovalsCard(userID, getUserObject(userID).optJSONObject("value").optString("number"), nextApprovalbutton);
        } else if (id.contains("setPortal_")) {
            // setPortal_ stores the chosen portal with a confirmation message and then shows the
            // bot menu for it.
            String portalID = StringUtil.getInstance().replaceSomeString(id, "setPortal_", "");
            setPortalForUser(userID, getUserObject(userID).optJSONObject("value").optString("number"), portalID, Boolean.TRUE);
            sendWelcomeMessage(getUserObject(userID).optJSONObject("value").optString("number"));
        } else if (id.contains("nextPortal_")) {
            // Portal paging works like request paging: the id is the next portal to show, and null
            // wraps round to the first portal.
            String nextPortalbutton = StringUtil.getInstance().replaceSomeString(id, "nextPortal_", "");
            if (nextPortalbutton.equals("null")) {
                nextPortalbutton = "";
            }
            sendPortalSelection(userID, getUserObject(userID).optJSONObject("value").optString("number"), nextPortalbutton);
        } else if (id.contains("addNote_")) {
            String requestID = StringUtil.getInstance().replaceSomeString(id, "addNote_", "");
            Long rangePortalId = MDHSettings.getInstance().getHelpdeskId(Long.valueOf(requestID));
            if (rangePortalId != userObj.optJSONObject("value").optLong("selectedPortalID")) {
                MDHThreadLocal.setHelpdeskId(rangePortalId);
                setPortalForUser(userID, userObj.optJSONObject("value").optString("number"), String.valueOf(rangePortalId), Boolean.FALSE);
                sendMessageToUser(userObj.optJSONObject("value").optString("number"), bnd.getString("whatsapp.changeinstance", new Object[]{MDHSettings.getInstance().getHelpdeskName(rangePortalId)}));
            }
            // A deleted request gets the invalid-id text. Otherwise a dialog entry holding the
            // request id is stored, and the note prompt then switches that entry to addNote.
            JSONObject requestDetails = pluginHandler.getRequestDetails(Long.valueOf(requestID));
            if (requestDetails.has("deleted_by")) {
                String message = bnd.getString("sdp.request.invalidrequestid.error");
                sendMessageToUser(getUserObject(userID).optJSONObject("value").optString("number"), message);
            } else {
                JSONObject userInputObj = new JSONObject().put("inputKey", "noteRequired").put("requestID", requestID);
                inputRequired.put(String.valueOf(userID), userInputObj);
                initiateNodeObject(userID, getUserObject(userID).optJSONObject("value").optString("number"), "noteRequired");
            }
        } else if (id.contains("chat_with_tech")) {
            // This branch is matched with contains because the view-details card appends the
            // request id to chat_with_tech.
            handleStartChat(userID);
        }
    }

    //sets the selected portal for the user if the portal is accessible to the user and is a production portal
    private void setPortalForUser(Long userID, String number, String portalID, Boolean messageNeeded) throws Exception {
        // Changes selectedPortalID in the user's mapping record only when the portal is both
        // accessible to the user and a production portal. A portal id that is not a number, or
        // that fails either check, only gets the invalid-instance text and leaves the record
        // unchanged.
        JSONObject valueObject = getUserObject(userID).optJSONObject("value");
        Map<Long, String> accessiblePortals = pluginHandler.getPluginUserPortals(userID);
        Map<Long, String> productionPortals = pluginHandler.getPluginUserProductionPortals();
        SDResourceBundle bnd = new SDResourceBundle(userID);
        Long portalIDLong;
        try {
            portalIDLong = Long.parseLong(portalID);
        } catch (NumberFormatException e) {
            sendMessageToUser(number, bnd.getString("mdh.invalid.instance.id.provided"));
            return;
        }
        if (accessiblePortals.containsKey(portalIDLong) && productionPortals.containsKey(portalIDLong)) {
            valueObject.put("selectedPortalID", portalIDLong);
            // The whole value object, with number and notification flag unchanged, is written back
            // to the mapping record identified by its fieldsDataID.
            integrationUtil.updateFieldsData(getUserObject(userID).getLong("fieldsDataID"), valueObject.toString());
            // Callers that switch portal automatically pass false and send their own message.
            if (messageNeeded) {
                sendMessageToUser(number, bnd.getString("whatsapp.instanceset"));
            }
        } else {
            sendMessageToUser(number, bnd.getString("mdh.invalid.instance.id.provided"));
        }
    }

    //create a message from the requestID with respective details, using bot message format using custom buttons with add note and chat_with_tech
    private void handleViewRequest(String requestID, String number) throws Exception {
        // The user's selected portal is read first so it can be put back after the send switches
        // the thread to the default helpdesk.
        Long selectedPortalID = getUserObject(number).optJSONObject("value").optLong("selectedPortalID");
        JSONObject userObject = getUserObject(number);
        Long userID = getUserObject(number).optLong("moduleID");
        SDResourceBundle bnd = new SDResourceBundle(userID);
        try {
            // The request lookup runs in the current thread helpdesk. Any exception while building
            // the card falls to the no-privilege reply at the end.
            JSONObject requestDetails = pluginHandler.getRequestDetails(Long.valueOf(requestID));
            String message = "";
            if (requestDetails.has("deleted_by")) {
                message = bnd.getString("sdp.request.invalidrequestid.error");
                sendMessageToUser(number, message);
            } else {
                // An absent or null technician is shown as the not-assigned text.
                String technician = "";
                if (requestDetails.has("technician") && requestDetails.optJSONObject("technician") != null) {
                    technician = requestDetails.optJSONObject("technician").optString("name");
                } else {
                    technician = bnd.getString("sdp.request.common.notassigned");
                }
                // The body uses WhatsApp bold markup, with text between asterisks. It lists id,
                // requester, subject, technician and status, then a link built from hostedDomain,
                // the request id and the selected portal id. Example with request 42 and portal 3:
                // the link ends in WorkOrder.do?woMode=viewWO&woID=42&PORTALID=3.
                message = "*" + bnd.getString("sdp.requests.common.requestid") + "* : #" + requestDetails.optLong("id") + "\n\n"
                        + "*" + bnd.getString("common.requester") + "* : " + requestDetails.getJSONObject("requester")
                        .getString("name") + "\n\n" + "*" + bnd.getString("sdp.common.subject") + "* : " + requestDetails.getString("subject") + "\n\n"
                        + "*" + bnd.getString("sdp.requests.common.technician") + "* : " + technician + "\n\n"
                        + "*" + bnd.getString("common.status") + "* : " + requestDetails.getJSONObject("status").optString("name") + "\n\n"
                        + serviceConfigObject.optString("hostedDomain") + "/WorkOrder.do?woMode=viewWO&woID=" + requestDetails.optLong("id") + "&PORTALID="
                        + getUserObject(number).optJSONObject("value").optString("selectedPortalID");
                JSONObject interactiveMessage = new JSONObject();
                interactiveMessage.put("messaging_product", "whatsapp");
                interactiveMessage.put("recipient_type", "individual");
                interactiveMessage.put("to", number);
                interactiveMessage.put("type", "interactive");
                JSONObject interactiveBody = new JSONObject();
                interactiveBody.put("type", "button");
                JSONObject bodyText = new JSONObject();
                bodyText.put("text", message);
                interactiveBody.put("body", bodyText);
                JSONArray buttonsArray = new JSONArray();
                JSONObject addNote = new JSONObject();
                addNote.put("type", "reply");
                // The addNote_ button id returns later as a button reply carrying the request id
                // and starts the note dialog.
                addNote.put("reply", new JSONObject().put("id", "addNote_" + requestID).put("title", bnd.getString("sdp.requests.notes.addnotes.title")));
                buttonsArray.put(addNote);
                // The chat button is added only for a non-technician, and only when the
                // integration allows chat, a support group is not mandatory and chat is enabled
                // for requesters.
                if (!pluginHandler.isTechnician(userObject.optLong("moduleID")) && serviceConfigObject.optBoolean("chat") && !ChatUtil.getInstance().isSupportGroupMandate() && ChatUtil.getInstance().isChatEnabled(userObject.optLong("moduleID"), "Requester")) {
                    JSONObject chatWithTech = new JSONObject();
                    chatWithTech.put("type", "reply");
                    chatWithTech.put("reply", new JSONObject().put("id", "chat_with_tech" + requestID).put("title", bnd.getString("zia.bot.chat.tech")));
                    buttonsArray.put(chatWithTech);
                }
                JSONObject actionButtons = new JSONObject();
                actionButtons.put("buttons", buttonsArray);
                interactiveBody.put("action", actionButtons);
                interactiveMessage.put("interactive", interactiveBody);
                JSONObject payload = new JSONObject().put("content", interactiveMessage);
                try {
                    // The sendMessage action runs under the default helpdesk. The finally block
                    // restores the user's portal whether or not the send failed.
                    pluginHandler.setMDHThreadHelpDesk(MDHSettings.getInstance().getDefaultHelpdeskId());
                    String response = integrationUtil.executeIntegrationServiceAction("sendMessage", integrationUtil.getServiceID(serviceName), payload);
                    // A Malformed access token error triggers conversion of the stored Base64
                    // token, so later sends use the decoded one; this message itself is not
                    // resent.
                    if (new JSONObject(response).has("error") && new JSONObject(response).optJSONObject("error").optString("message").equals("Malformed access token")) {
                        updateDecodedAccessToken(Boolean.TRUE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    pluginHandler.setMDHThreadHelpDesk(selectedPortalID);
                }
            }
        } catch (Exception e) {
            String message = bnd.getString("sdp.common.noprivilege");
            sendMessageToUser(number, message);
        }
    }

    //creates the request from the subject and description collected from the user
    private void handleCreateRequest(JSONObject requestObject, String userNumber, Long userID) throws Exception {
        // The description is HTML-escaped and its line breaks become <br>. Example: a<b, a
        // newline, then c becomes a&lt;b<br>c.
        String description = StringEscapeUtils.escapeHtml(requestObject.optJSONObject(String.valueOf(userID)).optString("description"));
        description = description.replace("\n", "<br>");
        JSONObject reqObj = new JSONObject().put("userID", userID).put("subject", requestObject.optJSONObject(String.valueOf(userID)).optString("subject"));
        // An empty description, as set when the template has no usable description field, is left
        // out of the request.
        if (!description.equals("")) {
            reqObj.put("description", description);
        }
        // A template from the customisation file replaces the default template.
        if (customObject != null && customObject.has("template")) {
            reqObj.put("template", customObject.optString("template"));
        }
        JSONObject responseObj = pluginHandler.handleCreateRequest(reqObj);
        // Status code 4000 marks a failure: the first message is sent back, with
        // MORE_THAN_MAX_LENGTH replaced by a localized description-length text. Otherwise the new
        // request id is read from the response as a string and a confirmation card follows.
        if ((responseObj.optJSONObject("response_status").optString("status_code").equals("4000"))) {
            String message = responseObj.optJSONObject("response_status").optJSONArray("messages").optJSONObject(0).optString("message");
            if (message.equals("MORE_THAN_MAX_LENGTH")) {
                message = SDPAPIUtil.getI18NString("whatsapp.descexc");
            }
            sendMessageToUser(userNumber, message);
        } else {
            String requestID = (String) responseObj.getJSONObject("request").get("id");
            sendRequestCreatedMessage(userNumber, requestID);
        }
        // The dialog entry is removed in both cases, so after a failure the user starts over from
        // the menu.
        inputRequired.remove(String.valueOf(userID));
    }

    // When a request is created in whatsapp bot, and a message is shown once the  request is created with a view details button with reqID as the ID
    private void sendRequestCreatedMessage(String userNumber, String requestID) throws Exception {
        // Sends the confirmation with a single viewReq_ button carrying the new id, which
        // handleButtonReplyMessage turns into the details card.
        Long selectedPortalID = getUserObject(userNumber).optJSONObject("value").optLong("selectedPortalID");
        JSONObject interactiveMessage = new JSONObject();
        interactiveMessage.put("messaging_product", "whatsapp");
        interactiveMessage.put("recipient_type", "individual");
        interactiveMessage.put("to", userNumber);
        interactiveMessage.put("type", "interactive");
        Long userID = getUserObject(userNumber).optLong("moduleID");
        SDResourceBundle bnd = new SDResourceBundle(userID);
        JSONObject interactiveBody = new JSONObject();
        interactiveBody.put("type", "button");
        JSONObject bodyText = new JSONObject();
        bodyText.put("text", bnd.getString("whatsapp.reqcreated", new Object[]{requestID}));
        interactiveBody.put("body", bodyText);
        JSONArray buttonsArray = new JSONArray();
        JSONObject viewDetailsButton = new JSONObject();
        viewDetailsButton.put("type", "reply");
        viewDetailsButton.put("reply", new JSONObject().put("id", "viewReq_" + requestID).put("title", bnd.getString("common.viewdetails")));
        buttonsArray.put(viewDetailsButton);
        JSONObject actionButtons = new JSONObject();
        actionButtons.put("buttons", buttonsArray);
        interactiveBody.put("action", actionButtons);
        interactiveMessage.put("interactive", interactiveBody);
        JSONObject payload = new JSONObject().put("content", interactiveMessage);
        try {
            pluginHandler.setMDHThreadHelpDesk(MDHSettings.getInstance().getDefaultHelpdeskId());
            String response = integrationUtil.executeIntegrationServiceAction("sendMessage", integrationUtil.getServiceID(serviceName), payload);
            if (new JSONObject(response).has("error") && new JSONObject(response).optJSONObject("error").optString("message").equals("Malformed access token")) {
                updateDecodedAccessToken(Boolean.TRUE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            pluginHandler.setMDHThreadHelpDesk(selectedPortalID);
        }
    }

    // validates the user, handles sign in (OTP or sign in card), ongoing chat, pending inputs and the text commands
    private JSONObject handleUserMessage(HttpServletRequest request, JSONObject body, String userMessage) throws Exception {
        String userNumber = body.optJSONArray("entry").optJSONObject(0).
                optJSONArray("changes").optJSONObject(0).optJSONObject("value").
                optJSONArray("messages").optJSONObject(0).optString("from");
        // The mapping is revalidated first. A number that matches more than one desk user, or
        // none, is told so and nothing else happens.
        JSONObject userValidationDetails = validateUser(userNumber);
        if (userValidationDetails.optString("result").equals("false")) {
            if (userValidationDetails.has("more_than_one_user") && userValidationDetails.optString("more_than_one_user").equals("true")) {
                sendMessageToUser(userNumber, SDPAPIUtil.getI18NString("bot.user.morethanone"));
                return new JSONObject().put("status", 200);
            } else {
                sendMessageToUser(userNumber, SDPAPIUtil.getI18NString("bot.user.notmapped"));
                return new JSONObject().put("status", 200);
            }
        }
        // There is no mapping yet. A user with an outstanding OTP has this text checked as the
        // OTP. Otherwise, if login is enabled, a new OTP is mailed when emailOTP is on, or a
        // sign-in link card is sent.
        JSONObject userObject = getUserObject(userNumber);
        if (userObject == null) {
            if (otpRequired.has(getOTPUserID(userNumber)) && otpObject.has(getOTPUserID(userNumber))) {
                handleOTPAuthentication(userNumber, userMessage);
                return null;
            }
            boolean isOTPEnabled = serviceConfigObject.optBoolean("emailOTP");
            // The desk user id comes from the contact details for the number, not from a mapping
            // record.
            Long userID = Long.valueOf(getOTPUserID(userNumber));
            if (!pluginHandler.isLoginEnabled(userID)) {
                sendMessageToUser(userNumber, SDPAPIUtil.getI18NString("bot.login.notenabled"));
                return null;
            }
            if (isOTPEnabled) {
                handleOTPAuthentication(userNumber, null);
                return null;
            } else {
                sendSignInCard(request, body, userNumber);
                return null;
            }
        }
        // From here on the user is mapped, and the thread helpdesk, user and bot credentials
        // follow the selected portal for all later calls.
        Long userID = userObject.optLong("moduleID");
        SDResourceBundle bnd = new SDResourceBundle(userID);
        pluginHandler.setMDHThreadHelpDesk(userObject.optJSONObject("value").optLong("selectedPortalID"));
        pluginHandler.setMDHThreadUser(userID);
        pluginHandler.loadSDPBotCredential(userID);
        // When getPluginIntegrationChatID returns false, text goes to the plugin chat instead of
        // the bot. /end chat ends the chat, messages over 2000 characters are refused, and
        // anything else is relayed.
        if (!pluginHandler.getPluginIntegrationChatID(userID, serviceName)) {
            if (userMessage.equals("/end chat")) {
                pluginHandler.endPluginIntegrationChat(userID, serviceName);
                return null;
            } else {
                JSONObject replyObj = new JSONObject().put("message", userMessage);
                if (userMessage.length() > 2000) {
                    sendMessageToUser(userNumber, bnd.getString("whatsapp.chatexc"));
                    logger.log(Level.INFO, "Chat message limit exceeded");
                    return new JSONObject().put("status", 200);
                }
                pluginHandler.handlePluginIntegrationChat(userID, replyObj, serviceName);
                return null;
            }
        } else if (inputRequired.has(String.valueOf(userID))) {
            // A pending dialog entry means this text answers the last prompt. /abort instead
            // clears the entry and shows the menu.
            if (userMessage.equalsIgnoreCase("/abort")) {
                inputRequired.remove(String.valueOf(userID));
                sendWelcomeMessage(userNumber);
                return new JSONObject().put("status", 200);
            }
            JSONObject userInputObj = inputRequired.optJSONObject(String.valueOf(userID));
            String inputKey = userInputObj.optString("inputKey");
            inputRequired.put(String.valueOf(userID), userInputObj);
            // descRequired means this text is the subject. The template's fields then decide
            // whether to ask for a description: a description field counts if it is editable, or,
            // for technicians, even when it is not.
            if (inputKey.equals("descRequired")) {
                userInputObj.put("subject", userMessage);
                ArrayList fieldsArray = new ArrayList();
                // The thread user is saved before the template lookup and restored in finally,
                // whatever the lookup changes. On failure the field list stays empty, so no
                // description is asked for.
                Long currentUserID = MDHThreadLocal.getUserId();
                try {
                    fieldsArray = WOTemplateUtil.getInstance().getRequesterTemplateFields(null, WOTemplateUtil.getInstance().getDefaultTemplateName());
                    if (customObject != null && customObject.has("template")) {
                        fieldsArray = WOTemplateUtil.getInstance().getRequesterTemplateFields(null, customObject.optString("template"));
                    }
                } catch (Exception e) {
                    logger.log(Level.INFO, "Exception while getting template fields");
                } finally {
                    MDHThreadLocal.setUserId(currentUserID);
                }
                boolean descriptionFieldExists = false;
                for (int i = 0; i < fieldsArray.size(); i++) {
                    FieldDetail fieldDetail = (FieldDetail) fieldsArray.get(i);
                    if ("description".equalsIgnoreCase(fieldDetail.getName())) {
                        if (fieldDetail.getEditable()) {
                            descriptionFieldExists = true;
                            break;
                        } else {
                            if (ServiceDeskUtil.getInstance().isTechnicianCheck(userID)) {
                                descriptionFieldExists = true;
                                break;
                            }
                        }
                    }
                }
                // Without a usable description field, the request is created at once with an empty
                // description. Otherwise initiateNodeObject prompts for the description and moves
                // the entry to createReq.
                if (!descriptionFieldExists) {
                    userInputObj.put("description", "");
                    inputRequired.put(String.valueOf(userID), userInputObj);
                    handleCreateRequest(inputRequired, userNumber, userID);
                } else {
                    initiateNodeObject(userID, userNumber, inputKey);
                }
                return new JSONObject().put("status", 200);
            } else if (inputKey.equals("createReq")) {
                userInputObj.put("description", userMessage);
                inputRequired.put(String.valueOf(userID), userInputObj);
                handleCreateRequest(inputRequired, userNumber, userID);
                return new JSONObject().put("status", 200);
            } else if (inputKey.equals("addNote")) {
                userInputObj.put("content", userMessage).put("userID", userID).put("number", userNumber);
                inputRequired.put(String.valueOf(userID), userInputObj);
                handleAddNote(inputRequired, userID);
                return new JSONObject().put("status", 200);
            } else if (inputKey.equals("approvalAction")) {
                userInputObj.put("comment", userMessage).put("userID", userID).put("number", userNumber);
                inputRequired.put(String.valueOf(userID), userInputObj);
                handleApprovalAction(userID, userNumber, inputRequired.optJSONObject(String.valueOf(userID)));
                return new JSONObject().put("status", 200);
            }
        }
        // Slash commands. /revoke deletes the mapping and returns. The notification toggles update
        // the value in the mapping record and then, like any other text, end with the welcome
        // menu.
        if (userMessage.equals("/revoke")) {
            handleRevokeAction(userID);
            return new JSONObject().put("status", 200);
        } else if (userMessage.equals("/disable_notifications")) {
            JSONObject valueObj = getUserObject(userID).optJSONObject("value");
            valueObj.put("notifications", Boolean.FALSE);
            integrationUtil.updateFieldsData(getUserObject(userID).optLong("fieldsDataID"), valueObj.toString());
            String message = bnd.getString("common.disabled.success.msg", new Object[]{bnd.getString("sdp.common.notifications")});
            sendMessageToUser(userNumber, message);
        } else if (userMessage.equals("/enable_notifications")) {
            JSONObject valueObj = getUserObject(userID).optJSONObject("value");
            valueObj.put("notifications", Boolean.TRUE);
            integrationUtil.updateFieldsData(getUserObject(userID).optLong("fieldsDataID"), valueObj.toString());
            String message = bnd.getString("common.enabled.success.msg", new Object[]{bnd.getString("sdp.common.notifications")});
            sendMessageToUser(userNumber, message);
        }
        sendWelcomeMessage(userNumber);
        return null;
    }

    //when the user sends /revoke to the bot, the user's mapping to the integration is deleted
    private void handleRevokeAction(Long userID) throws Exception {
        // The confirmation is sent while the mapping still exists, because sendMessageToUser reads
        // it to choose the portal to restore. The record is then deleted under the default
        // helpdesk. Errors are only printed.
        Long selectedPortalID = getUserObject(userID).getJSONObject("value").getLong("selectedPortalID");
        try {
            Long fieldsDataID = getUserObject(userID).getLong("fieldsDataID");
            sendMessageToUser(getUserObject(userID).getJSONObject("value").optString("number"), SDPAPIUtil.getI18NString("bot.user.revoked"));
            pluginHandler.setMDHThreadHelpDesk(MDHSettings.getInstance().getDefaultHelpdeskId());
            integrationUtil.deleteFieldsData(fieldsDataID);
            pluginHandler.setMDHThreadHelpDesk(selectedPortalID);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //verifies the OTP sent by the user and maps the user, or mails a new OTP to the user's email address
    private void handleOTPAuthentication(String userNumber, String otp) throws Exception {
        // The desk user id for the number comes from the contact lookup and is the key in both OTP
        // maps.
        String otpUserID = getUserDetailsByMobile(userNumber).optString("id");
        SDResourceBundle bnd = new SDResourceBundle(Long.valueOf(otpUserID));
        // With an OTP outstanding, the text is compared with it. A match saves a mapping record
        // with the number, a selected portal of 1 and notifications on, then offers portal
        // selection; the OTP entries are cleared only if the save succeeds. A mismatch clears
        // them, so the user's next message starts a fresh OTP.
        if (otpRequired.has(getOTPUserID(userNumber)) && otpObject.has(getOTPUserID(userNumber))) {
            String cacheOTP = otpObject.optJSONObject(String.valueOf(otpUserID)).optString("OTP");
            if (cacheOTP.equals(otp)) {
                JSONObject valueObject = new JSONObject().put("number", userNumber).put("selectedPortalID", 1L).put("notifications", Boolean.TRUE);
                if (integrationUtil.saveFieldsData(integrationUtil.getIntegrationServiceID(serviceName), "user", otpUserID, valueObject.toString())) {
                    sendMessageToUser(userNumber, SDPAPIUtil.getI18NString("whatsapp.user.identity"));
                    sendPortalSelection(Long.valueOf(otpUserID), userNumber, "");
                    otpObject.remove(otpUserID);
                    otpRequired.remove(otpUserID);
                }
            } else {
                otpObject.remove(otpUserID);
                otpRequired.remove(otpUserID);
                sendMessageToUser(userNumber, SDPAPIUtil.getI18NString("whatsapp.invalid.otp"));
            }
        } else {
            // On first contact, an OTP is mailed only when outgoing mail is configured and the
            // user has an email address.
            if (!HdServiceDeskUtil.getInstance().isOutgoingMailConfigured()) {
                sendMessageToUser(userNumber, SDPAPIUtil.getI18NString("sdp.common.mail.serverErr"));
            } else {
                String userMail = getUserDetailsByMobile(userNumber).optString("email_id");
                if (userMail.isEmpty()) {
                    sendMessageToUser(userNumber, SDPAPIUtil.getI18NString("tfa.email.not.configured.info"));
                } else {
                    String oneTimePassword = pluginHandler.generateOTP(Long.valueOf(otpUserID));
                    String userName = ServiceDeskUtil.getInstance().getUserName(Long.valueOf(otpUserID));
                    String message = bnd.getString("whatsapp.authmessage", new Object[]{userName});
                    try {
                        pluginHandler.sendMail(userMail, SDPAPIUtil.getI18NString("bot.otpauth"), bnd.getString("whatsapp.otpmessage", new Object[]{userName, oneTimePassword}));
                        sendMessageToUser(userNumber, message);
                        // The OTP is recorded only after the mail is sent. If sending throws,
                        // nothing is stored and the user gets the mail failure text.
                        otpRequired.put(otpUserID, true);
                        JSONObject userOTPObj = new JSONObject().put("OTP", oneTimePassword);
                        otpObject.put(otpUserID, userOTPObj);
                    } catch (Exception e) {
                        message = SDPAPIUtil.getI18NString("ads.login.twofactor.unable_to_send_mail");
                        sendMessageToUser(userNumber, message);
                        logger.log(Level.INFO, "Unable to send mail -> " + e.getLocalizedMessage());
                    }
                }
            }
        }
    }

    //returns the SDP user id of the user with the given mobile number
    public String getOTPUserID(String number) throws Exception {
        // Returns the id field of the contact details, or an empty string when it is absent;
        // callers that parse it with Long.valueOf need a matched user.
        JSONObject userObject = getUserDetailsByMobile(number);
        return userObject.optString("id");
    }

    //when the user text comes first his number is validated if he exists with the portal
    private JSONObject validateUser(String userNumber) throws Exception {
        // Runs the checks under the plugin default helpdesk and restores the caller's helpdesk in
        // finally. Returns result true only when the number belongs to exactly one desk user, any
        // mapping for it belongs to that same user, and the caller's helpdesk licence has not
        // expired. A mapping found inconsistent is deleted, and any exception gives result false.
        Long selectedPortalID = pluginHandler.getMDHThreadHelpDesk();
        try {
            pluginHandler.setMDHThreadHelpDesk(pluginHandler.getPluginDefaultHelpdesk());
            JSONObject userDetails = getUserDetailsByMobile(userNumber);
            JSONObject userObject = getUserObject(userNumber);
            // When the number is shared by several users, any existing mapping is removed, and the
            // flag tells the caller which text to send.
            if (userDetails.has("more_than_one_user") && userDetails.optString("more_than_one_user").equals("true")) {
                if (userObject != null) {
                    integrationUtil.deleteFieldsData(Long.valueOf(userObject.optLong("fieldsDataID")));
                }
                return new JSONObject().put("more_than_one_user", "true").put("result", "false");
            } else {
                boolean isUserDetailsNotEmpty = userDetails != null;
                boolean isUserObjectNotNull = userObject != null;
                // Example: the number's contact is user 7 but the mapping record says moduleID 5,
                // so the stale record is deleted and the result is false.
                boolean isUserIdDifferent = isUserObjectNotNull && isUserDetailsNotEmpty && !(userDetails.optString("id").equals(userObject.optString("moduleID")));

                if (isUserDetailsNotEmpty && isUserObjectNotNull && isUserIdDifferent) {
                    integrationUtil.deleteFieldsData(Long.valueOf(userObject.optLong("fieldsDataID")));
                    return new JSONObject().put("result", "false");
                }

                if (!isUserDetailsNotEmpty) {
                    if (isUserObjectNotNull) {
                        integrationUtil.deleteFieldsData(Long.valueOf(userObject.optLong("fieldsDataID")));
                    }
                    return new JSONObject().put("result", "false");
                }

                // The licence is checked for the helpdesk that was on the thread when the method
                // was called, not for the default helpdesk set above.
                if (MDHSettings.getInstance().isLicenseExpiredHelpdesk(selectedPortalID)) {
                    integrationUtil.deleteFieldsData(Long.valueOf(userObject.optLong("fieldsDataID")));
                    return new JSONObject().put("result", "false");
                }

                return new JSONObject().put("result", "true");
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Invalid request from user");
            return new JSONObject().put("result", "false");
        } finally {
            pluginHandler.setMDHThreadHelpDesk(selectedPortalID);
        }
    }

    // Returns the user details for the mobile number from the cache if present,
    // otherwise fetches them from IntegrationUtil
    public JSONObject getUserDetailsByMobile(String mobileNumber) throws Exception {
        // The USER_CONTACT cache is a JSON object keyed by mobile number; a miss falls through to
        // IntegrationUtil.
        JSONObject userCacheDetails = (JSONObject) CacheUtil.getFromCache("USER_CONTACT");
        if (userCacheDetails != null && userCacheDetails.has(mobileNumber)) {
            return userCacheDetails.optJSONObject(mobileNumber);
        }
        return IntegrationUtil.getInstance().getUserDetails(mobileNumber);
    }

    // creating the format of message when the user need to login the system which is sent to user from bot
    private void sendSignInCard(HttpServletRequest request, JSONObject body, String userNumber) throws Exception {
        // Sends a call-to-action URL card whose link opens ExternalIntegration.do on the hosted
        // domain, with the service name and the number as parameters. mapSDPUser reads a number
        // parameter of the same name.
        JSONObject bodyText = new JSONObject();
        bodyText.put("text", SDPAPIUtil.getI18NString("whatsapp.signin"));

        JSONObject action = new JSONObject();
        action.put("name", "cta_url");

        JSONObject parameters = new JSONObject();
        parameters.put("display_text", "Sign In");
        parameters.put("url", serviceConfigObject.optString("hostedDomain") + "/ExternalIntegration.do?serviceName=" + serviceName + "&number=" + userNumber);
        action.put("parameters", parameters);

        JSONObject interactive = new JSONObject();
        interactive.put("type", "cta_url");
        interactive.put("body", bodyText);
        interactive.put("action", action);

        JSONObject messageObject = new JSONObject();
        messageObject.put("messaging_product", "whatsapp");
        messageObject.put("recipient_type", "individual");
        messageObject.put("to", userNumber);
        messageObject.put("type", "interactive");
        messageObject.put("interactive", interactive);
        JSONObject payload = new JSONObject().put("content", messageObject);
        // The card is sent under the default helpdesk, and a malformed-token error triggers
        // conversion of the stored token.
        pluginHandler.setMDHThreadHelpDesk(MDHSettings.getInstance().getDefaultHelpdeskId());
        String response = integrationUtil.executeIntegrationServiceAction("sendMessage", integrationUtil.getServiceID(serviceName), payload);
        if (new JSONObject(response).has("error") && new JSONObject(response).optJSONObject("error").optString("message").equals("Malformed access token")) {
            updateDecodedAccessToken(Boolean.TRUE);
        }
    }

    //sends a card with one open request of the user, with view details and next request buttons
    public void sendOpenRequestsCard(Long userID, String number, String nextRequestButton) throws Exception {
        // Shows one open request per card, with View Details and Next buttons, paging through the
        // list from openRequestsForPlugin by request id.
        Long selectedPortalID = getUserObject(userID).optJSONObject("value").optLong("selectedPortalID");
        SDResourceBundle bnd = new SDResourceBundle(userID);
        JSONObject openRequests = pluginHandler.openRequestsForPlugin(userID);
        JSONArray requestsArray = openRequests.getJSONArray("requests");
        String requestID1 = null, requestID2 = null, requestSubject = "";
        // With a next id, the list is searched for it; that request is shown, and the one after it
        // becomes the next button's id. Example with open requests 101, 102, 103: empty input
        // shows 101 with nextReq_102, and nextReq_102 shows 102 with nextReq_103. 103 is last, so
        // its button id is nextReq_null, and the next press starts again at 101.
        if (!"".equals(nextRequestButton)) {
            int len = requestsArray.length();
            for (int i = 0; i < len; i++) {
                JSONObject request = requestsArray.getJSONObject(i);
                String requestID = request.getString("id");
                if (requestID.equals(nextRequestButton)) {
                    requestID1 = requestID;
                    requestSubject = request.getString("subject");
                    if (i < requestsArray.length() - 1) {
                        JSONObject nextRequest = requestsArray.getJSONObject(i + 1);
                        requestID2 = nextRequest.getString("id");
                    }
                    break;
                }
            }
        } else if (requestsArray.length() > 0) {
            // Empty input shows the first request, with the second as the next id when there is
            // one.
            JSONObject firstRequest = requestsArray.getJSONObject(0);
            requestID1 = firstRequest.getString("id");
            requestSubject = firstRequest.getString("subject");
            if (requestsArray.length() > 1) {
                JSONObject secondRequest = requestsArray.getJSONObject(1);
                requestID2 = secondRequest.getString("id");
            }
        }
        JSONObject interactiveMessage = new JSONObject();
        interactiveMessage.put("messaging_product", "whatsapp");
        interactiveMessage.put("recipient_type", "individual");
        interactiveMessage.put("to", number);
        interactiveMessage.put("type", "interactive");
        JSONObject interactiveBody = new JSONObject();
        interactiveBody.put("type", "button");
        JSONObject bodyText = new JSONObject();
        bodyText.put("text", "*" + bnd.getString("sdp.requests.viewrequest.openrequests") + "* " + " \n\n" +
                "*ID* : " + requestID1 + "\n\n" + "*" + bnd.getString("sdp.common.subject") + "* : " + requestSubject);
        interactiveBody.put("body", bodyText);
        JSONArray buttonsArray = new JSONArray();
        JSONObject viewDetailsButton = new JSONObject();
        viewDetailsButton.put("type", "reply");
        viewDetailsButton.put("reply", new JSONObject().
                put("id", "viewReq_" + requestID1).put("title", bnd.getString("common.viewdetails")));
        JSONObject nextRequestButtonObj = new JSONObject();
        nextRequestButtonObj.put("type", "reply");
        nextRequestButtonObj.put("reply", new JSONObject().
                put("id", "nextReq_" + requestID2).put("title", bnd.getString("whatsapp.nextreq")));
        buttonsArray.put(viewDetailsButton);
        buttonsArray.put(nextRequestButtonObj);
        JSONObject actionButtons = new JSONObject();
        actionButtons.put("buttons", buttonsArray);
        interactiveBody.put("action", actionButtons);
        interactiveMessage.put("interactive", interactiveBody);
        JSONObject payload = new JSONObject().put("content", interactiveMessage);
        try {
            pluginHandler.setMDHThreadHelpDesk(MDHSettings.getInstance().getDefaultHelpdeskId());
            String response = integrationUtil.executeIntegrationServiceAction("sendMessage", integrationUtil.getServiceID(serviceName), payload);
            if (new JSONObject(response).has("error") && new JSONObject(response).optJSONObject("error").optString("message").equals("Malformed access token")) {
                updateDecodedAccessToken(Boolean.TRUE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            pluginHandler.setMDHThreadHelpDesk(selectedPortalID);
        }
    }

    // sends a card with one portal of the user, with select portal and next portal buttons, like the open requests card
    public void sendPortalSelection(Long userID, String userNumber, String nextPortalButton) throws Exception {
        // Offers the user's portals one at a time. The list holds the accessible portals that are
        // also production portals, kept in the order of the accessible map's keys by the
        // LinkedHashSet.
        Long selectedPortalID = getUserObject(userID).optJSONObject("value").optLong("selectedPortalID");
        SDResourceBundle bnd = new SDResourceBundle(userID);
        Map<Long, String> portalMap = pluginHandler.getPluginUserPortals(userID);
        Set<Long> portalSet = new LinkedHashSet(portalMap.keySet());
        portalSet.retainAll(pluginHandler.getPluginUserProductionPortals().keySet());
        List<Long> portalList = new ArrayList(portalSet);
        int portalIndex = 0;
        // A non-empty next id sets the index to that portal's position. Example with portals 1, 5,
        // 9: empty input shows 1 with nextPortal_5, and nextPortal_5 shows 5 with nextPortal_9. At
        // 9 the button becomes nextPortal_null, which the reply handler turns back into empty
        // input.
        if (!"-1L".equals(nextPortalButton) && !"".equals(nextPortalButton)) {
            portalIndex = portalList.indexOf(Long.parseLong(nextPortalButton));
        }
        String portalID1 = null, portalID2 = null, portalName = "";
        // With an empty portal list, the card shows an empty name and the id setPortal_null.
        // Pressing it makes setPortalForUser reply with the invalid-instance text.
        if (portalIndex < portalList.size()) {
            portalID1 = String.valueOf(portalList.get(portalIndex));
            portalName = portalMap.get(portalList.get(portalIndex));
        }
        if (portalIndex + 1 < portalList.size()) {
            portalID2 = String.valueOf(portalList.get(portalIndex + 1));
        }
        JSONObject interactiveMessage = new JSONObject();
        interactiveMessage.put("messaging_product", "whatsapp");
        interactiveMessage.put("recipient_type", "individual");
        interactiveMessage.put("to", userNumber);
        interactiveMessage.put("type", "interactive");
        JSONObject interactiveBody = new JSONObject();
        interactiveBody.put("type", "button");
        JSONObject bodyText = new JSONObject();
        bodyText.put("text", "*" + bnd.getString("sdp.esm.mandatory.choose.instance") + "*" + "\n\n" + portalName);
        interactiveBody.put("body", bodyText);
        JSONArray buttonsArray = new JSONArray();
        JSONObject viewDetailsButton = new JSONObject();
        viewDetailsButton.put("type", "reply");
        viewDetailsButton.put("reply", new JSONObject().
                put("id", "setPortal_" + portalID1).put("title", bnd.getString("whatsapp.selpotal")));
        JSONObject nextRequestButtonObj = new JSONObject();
        nextRequestButtonObj.put("type", "reply");
        nextRequestButtonObj.put("reply", new JSONObject().
                put("id", "nextPortal_" + portalID2).put("title", bnd.getString("whatsapp.nextportal")));
        buttonsArray.put(viewDetailsButton);
        buttonsArray.put(nextRequestButtonObj);
        JSONObject actionButtons = new JSONObject();
        actionButtons.put("buttons", buttonsArray);
        interactiveBody.put("action", actionButtons);
        interactiveMessage.put("interactive", interactiveBody);
        JSONObject payload = new JSONObject().put("content", interactiveMessage);
        try {
            pluginHandler.setMDHThreadHelpDesk(MDHSettings.getInstance().getDefaultHelpdeskId());
            String response = integrationUtil.executeIntegrationServiceAction("sendMessage", integrationUtil.getServiceID(serviceName), payload);
            if (new JSONObject(response).has("error") && new JSONObject(response).optJSONObject("error").optString("message").equals("Malformed access token")) {
                updateDecodedAccessToken(Boolean.TRUE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            pluginHandler.setMDHThreadHelpDesk(selectedPortalID);
        }
    }

    // pending approvals are for user is fetched from the pluginHandler api. and is appended in the message format
    public void sendPendingApprovalsCard(Long userID, String number, String nextApprovalButton) throws Exception {
        Long selectedPortalID = getUserObject(userID).optJSONObject("value").optLong("selectedPortalID");
        SDResourceBundle bnd = new SDResourceBundle(userID);
        JSONArray pendingApprovals = pluginHandler.pendingApprovalsForPlugin(userID);
        // An empty approval list gets the no-approvals text.
        if (pendingApprovals.isEmpty()) {
            sendMessageToUser(number, bnd.getString("bot.pendingapproval.none"));
        } else {
            int length = pendingApprovals.length();
            // Purchase requests, purchase orders and releases are removed. The loop walks
            // backwards so that each removal does not shift entries still to be visited.
            for (int i = length - 1; i >= 0; i--) {
                JSONObject approval = pendingApprovals.getJSONObject(i);
                String associatedEntity = approval.optString("associated_entity");
                if ("purchase_request".equals(associatedEntity) || "purchase_order".equals(associatedEntity) || "release".equals(associatedEntity)) {
                    pendingApprovals.remove(i);
                }
            }
            Long len = (long) pendingApprovals.length();
            // Paging uses the approval record's id, while the buttons carry the request or change
            // id from approval_level. Requests show their subject; other entities show their
            // title.
            if (len > 0) {

                JSONObject approvalObject = pendingApprovals.getJSONObject(0);
                String approvalID1 = null, approvalID2 = null, approvalSubject = "";
                Long entityID = null;
                String assocEntity = "";
                boolean foundNextApproval = false;

                if (!"".equals(nextApprovalButton)) {
                    for (int i = 0; i < len; i++) {
                        JSONObject approval = pendingApprovals.getJSONObject(i);
                        String approvalID = approval.getString("id");
                        if (approvalID.equals(nextApprovalButton)) {
                            approvalID1 = approvalID;
                            assocEntity = approval.optString("associated_entity");
                            if (assocEntity.equals("request")) {
                                approvalSubject = approval.getJSONObject("approval_level").getJSONObject("request").getString("subject");
                                entityID = approval.getJSONObject("approval_level").getJSONObject("request").getLong("id");
                            } else {
                                approvalSubject = approval.getJSONObject("approval_level").getJSONObject(assocEntity).getString("title");
                                entityID = approval.getJSONObject("approval_level").getJSONObject(assocEntity).getLong("id");
                            }
                            if (i < len - 1) {
                                JSONObject nextApproval = pendingApprovals.getJSONObject(i + 1);
                                approvalID2 = nextApproval.getString("id");
                            }
                            foundNextApproval = true;
                            break;
                        }
                    }
                } else {
                    approvalID1 = approvalObject.getString("id");
                    assocEntity = approvalObject.optString("associated_entity");
                    if (assocEntity.equals("request")) {
                        approvalSubject = approvalObject.getJSONObject("approval_level").getJSONObject("request").getString("subject");
                        entityID = approvalObject.getJSONObject("approval_level").getJSONObject("request").getLong("id");
                    } else {
                        approvalSubject = approvalObject.getJSONObject("approval_level").getJSONObject(assocEntity).getString("title");
                        entityID = approvalObject.getJSONObject("approval_level").getJSONObject(assocEntity).getLong("id");
                    }
                    if (len > 1) {
                        JSONObject secondApproval = pendingApprovals.getJSONObject(1);
                        approvalID2 = secondApproval.getString("id");
                    }
                    foundNextApproval = true;
                }

                // A next id that is no longer in the list, for example an approval already acted
                // on, restarts from the first approval. The recursive call with empty input always
                // finds one, because the list is non-empty here.
                if (!foundNextApproval) {
                    sendPendingApprovalsCard(userID, number, "");
                    return;
                }

                // The capitalized entity is both the Type text and the switch between
                // approveChange_/rejectChange_ and approve_/reject_ button ids.
                if (assocEntity.equals("request")) {
                    assocEntity = "Request";
                } else if (assocEntity.equals("change")) {
                    assocEntity = "Change";
                }

                JSONObject interactiveMessage = new JSONObject();
                interactiveMessage.put("messaging_product", "whatsapp");
                interactiveMessage.put("recipient_type", "individual");
                interactiveMessage.put("to", number);
                interactiveMessage.put("type", "interactive");
                JSONObject interactiveBody = new JSONObject();
                interactiveBody.put("type", "button");
                JSONObject bodyText = new JSONObject();
                bodyText.put("text", "*" + bnd.getString("sdp.approvals.filter.mypendingapprovals") + "*" + "\n\n" + "*" + bnd.getString("sdp.common.id") + "* : " + entityID + "\n\n" + "*" + bnd.getString("common.type") + "* :  " + assocEntity
                        + "\n\n" + "*" + bnd.getString("sdp.common.subject") + "* : " + approvalSubject);
                interactiveBody.put("body", bodyText);
                JSONArray buttonsArray = new JSONArray();

                JSONObject approveButton = new JSONObject();
                approveButton.put("type", "reply");
                if (assocEntity.equals("Change")) {
                    approveButton.put("reply", new JSONObject().put("id", "approveChange_" + entityID).put("title", bnd.getString("approval.approve")));
                } else {
                    approveButton.put("reply", new JSONObject().put("id", "approve_" + entityID).put("title", bnd.getString("approval.approve")));
                }

                JSONObject rejectButton = new JSONObject();
                rejectButton.put("type", "reply");
                if (assocEntity.equals("Change")) {
                    rejectButton.put("reply", new JSONObject().put("id", "rejectChange_" + entityID).put("title", bnd.getString("approval.reject")));
                } else {
                    rejectButton.put("reply", new JSONObject().put("id", "reject_" + entityID).put("title", bnd.getString("approval.reject")));
                }

                JSONObject nextAppButton = new JSONObject();
                nextAppButton.put("type", "reply");
                // As with requests, a missing next approval gives nextApproval_null, which wraps
                // round to the first approval.
                nextAppButton.put("reply", new JSONObject().put("id", "nextApproval_" + approvalID2).put("title", bnd.getString("whatsapp.nextapproval")));

                buttonsArray.put(approveButton);
                buttonsArray.put(rejectButton);
                buttonsArray.put(nextAppButton);
                JSONObject actionButtons = new JSONObject();
                actionButtons.put("buttons", buttonsArray);
                interactiveBody.put("action", actionButtons);
                interactiveMessage.put("interactive", interactiveBody);
                JSONObject payload = new JSONObject().put("content", interactiveMessage);

                try {
                    pluginHandler.setMDHThreadHelpDesk(MDHSettings.getInstance().getDefaultHelpdeskId());
                    String response = integrationUtil.executeIntegrationServiceAction("sendMessage", integrationUtil.getServiceID(serviceName), payload);
                    if (new JSONObject(response).has("error") && new JSONObject(response).optJSONObject("error").optString("message").equals("Malformed access token")) {
                        updateDecodedAccessToken(Boolean.TRUE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    pluginHandler.setMDHThreadHelpDesk(selectedPortalID);
                }
            } else {
                sendMessageToUser(number, bnd.getString("bot.pendingapproval.none"));
            }
        }
    }

    //Fetching the mapped user data of the integration by the user's mobile number
    public JSONObject getUserObject(String userNumber) throws Exception {
        // Mapping records are read under the default helpdesk, and the caller's helpdesk is
        // restored in finally. Any exception returns null, which callers treat as not mapped. A
        // record provides moduleID (the desk user id), fieldsDataID and a value object with
        // number, selectedPortalID and notifications.
        Long selectedPortalID = MDHThreadLocal.getHelpdesk();
        try {
            MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
            return integrationUtil.getFieldsData(serviceName, "user", "number", userNumber);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            MDHThreadLocal.setHelpdeskId(selectedPortalID);
        }
    }

    //Fetching the mapped user data of the integration by the SDP user id
    public JSONObject getUserObject(Long userID) throws Exception {
        // Same lookup as above, keyed by the desk user id instead of the number.
        Long selectedPortalID = MDHThreadLocal.getHelpdesk();
        try {
            MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
            return integrationUtil.getFieldsData(serviceName, "user", userID.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            MDHThreadLocal.setHelpdeskId(selectedPortalID);
        }
    }

    //Handles the list replies from the welcome menu (create request, open requests, pending approvals, change instance, chat with technician)
    private void handleInteractiveMessage(String id, String title, JSONObject interactiveObj, JSONObject body, Long userID) throws Exception {
        // The reply number is taken from the incoming message rather than from the mapping record.
        String fromNumber = body.optJSONArray("entry").optJSONObject(0).optJSONArray("changes").optJSONObject(0).optJSONObject("value").optJSONArray("messages").optJSONObject(0).optString("from");
        pluginHandler.setMDHThreadHelpDesk(getUserObject(userID).optJSONObject("value").optLong("selectedPortalID"));
        pluginHandler.loadSDPBotCredential(userID);
        pluginHandler.setMDHThreadUser(userID);
        SDResourceBundle bnd = new SDResourceBundle(userID);
        // As with buttons, a false result from getPluginIntegrationChatID relays the row title to
        // the plugin chat instead of running the command.
        if (!pluginHandler.getPluginIntegrationChatID(userID, serviceName)) {
            JSONObject replyObj = new JSONObject().put("message", title);
            pluginHandler.handlePluginIntegrationChat(userID, replyObj, serviceName);
        } else if (id.equalsIgnoreCase("create_request")) {
            // When the default template is disabled for requesters, non-technicians can create
            // requests only if a custom template is configured. Otherwise they are told the
            // default template is disabled.
            String isDefaultTemplateDisabled = (String) ServiceDeskUtil.getInstance().getGlobalConfigParamValue("SSP", "DISABLE_DEFAULT_REQUEST_TEMPLATE");
            boolean isTemplateDisabledForUser = isDefaultTemplateDisabled.equals("true") && !pluginHandler.isTechnician(userID);
            if (isTemplateDisabledForUser) {
                if (customObject != null && customObject.has("template")) {
                    initiateNodeObject(userID, fromNumber, "subRequired");
                } else {
                    sendMessageToUser(fromNumber, bnd.getString("common.action.disabled", new Object[]{bnd.getString("common.default.template")}));
                }
            } else {
                initiateNodeObject(userID, fromNumber, "subRequired");
            }
        } else if (id.equalsIgnoreCase("open_requests")) {
            // Open requests: the no-requests text when the list is empty, otherwise the first
            // card.
            if (pluginHandler.openRequestsForPlugin(userID).getJSONArray("requests").isEmpty()) {
                sendMessageToUser(fromNumber, bnd.getString("bot.openreq.none"));
            } else {
                sendOpenRequestsCard(userID, fromNumber, "");
            }
        } else if (id.equalsIgnoreCase("pending_approvals")) {
            sendPendingApprovalsCard(userID, fromNumber, "");
        } else if (id.equalsIgnoreCase("change_instance")) {
            sendPortalSelection(userID, fromNumber, "");
        } else if (id.equalsIgnoreCase("chat_with_tech")) {
            handleStartChat(userID);
        }
    }

    // asks the user for the next input (subject, description, note or comment) and records the step awaited
    private void initiateNodeObject(Long userID, String fromNumber, String inputKey) throws Exception {
        // Sends a text prompt and advances the dialog entry. subRequired starts a new entry
        // awaiting the subject (descRequired). descRequired, noteRequired and commentRequired
        // update the existing entry to createReq, addNote and approvalAction, so for those three
        // the caller must already have stored an entry for the user.
        Long selectedPortalID = getUserObject(fromNumber).optJSONObject("value").optLong("selectedPortalID");
        JSONObject userInputObj = new JSONObject();
        SDResourceBundle bnd = new SDResourceBundle(userID);
        JSONObject textObject = new JSONObject();
        textObject.put("preview_url", false);
        if (inputKey.equals("descRequired")) {
            textObject.put("body", bnd.getString("whatsapp.enterdesc"));
            userInputObj = inputRequired.optJSONObject(String.valueOf(userID));
            userInputObj.put("inputKey", "createReq");
            inputRequired.put(String.valueOf(userID), userInputObj);
        } else if (inputKey.equals("subRequired")) {
            textObject.put("body", bnd.getString("whatsapp.entersub"));
            // The new entry replaces any earlier one, dropping values left by an unfinished
            // dialog.
            userInputObj = new JSONObject().put("inputKey", "descRequired");
            inputRequired.put(String.valueOf(userID), userInputObj);
        } else if (inputKey.equals("noteRequired")) {
            textObject.put("body", bnd.getString("whatsapp.addnote"));
            userInputObj = inputRequired.optJSONObject(String.valueOf(userID));
            userInputObj.put("inputKey", "addNote");
            inputRequired.put(String.valueOf(userID), userInputObj);
        } else if (inputKey.equals("commentRequired")) {
            textObject.put("body", bnd.getString("whatsapp.entercom"));
            userInputObj = inputRequired.optJSONObject(String.valueOf(userID));
            userInputObj.put("inputKey", "approvalAction");
            inputRequired.put(String.valueOf(userID), userInputObj);
        }
        JSONObject messageObject = new JSONObject();
        messageObject.put("messaging_product", "whatsapp");
        messageObject.put("recipient_type", "individual");
        messageObject.put("to", fromNumber);
        messageObject.put("type", "text");
        messageObject.put("text", textObject);

        JSONObject payload = new JSONObject().put("content", messageObject);
        try {
            pluginHandler.setMDHThreadHelpDesk(MDHSettings.getInstance().getDefaultHelpdeskId());
            String response = integrationUtil.executeIntegrationServiceAction("sendMessage", integrationUtil.getServiceID(serviceName), payload);
            if (new JSONObject(response).has("error") && new JSONObject(response).optJSONObject("error").optString("message").equals("Malformed access token")) {
                updateDecodedAccessToken(Boolean.TRUE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            pluginHandler.setMDHThreadHelpDesk(selectedPortalID);
        }
    }

    /**
     * Starts a technician chat when the configuration allows chat and getPluginIntegrationChatID
     * returns true; technicians, and portals that mandate a support group, get an explanation
     * instead. The reply is the chat's message, or its text when the response carries an action. A
     * false chat-id result gives the maximum-count warning.
     */
    private void handleStartChat(Long userID) throws Exception {
        String replyText = null;
        JSONObject configuration = integrationUtil.getIntegrationServiceConfiguration("whatsapp");
        SDResourceBundle bnd = new SDResourceBundle(userID);
        if (configuration.optBoolean("chat")) {
            if (pluginHandler.getPluginIntegrationChatID(userID, serviceName)) {
                JSONObject inputObj = new JSONObject().put("message", "Chat from WhatsApp");
                if (ChatUtil.getInstance().isSupportGroupMandate()) {
                    replyText = bnd.getString("whatsapp.groupmandate");
                } else if (ServiceDeskUtil.getInstance().isTechnicianCheck(userID)) {
                    replyText = bnd.getString("bot.chat.user.error");
                } else {
                    JSONObject responseObj = pluginHandler.handlePluginIntegrationChat(userID, inputObj, serviceName);
                    if (responseObj.has("message")) {
                        replyText = responseObj.getString("message");
                    } else if (responseObj.has("action")) {
                        replyText = responseObj.optString("text");
                    }
                }
            } else {
                replyText = bnd.getString("api.chat.maximum.count.warning.message");
            }
        } else {
            replyText = bnd.getString("api.channel.chat.disabled");
        }
        sendMessageToUser(getUserObject(userID).optJSONObject("value").optString("number"), replyText);
    }

    /**
     * Sends plain text to a number. The portal restored afterwards is the user's selected portal
     * if the number is mapped, otherwise the default helpdesk, so after the call the thread
     * helpdesk holds that value whatever it held before.
     */
    public void sendMessageToUser(String fromNumber, String replyMessage) throws Exception {
        Long selectedPortalID = null;
        if (getUserObject(fromNumber) != null) {
            selectedPortalID = getUserObject(fromNumber).optJSONObject("value").optLong("selectedPortalID");
        } else {
            selectedPortalID = MDHSettings.getInstance().getDefaultHelpdeskId();
        }
        JSONObject textObject = new JSONObject();
        textObject.put("preview_url", false);
        textObject.put("body", replyMessage);

        JSONObject messageObject = new JSONObject();
        messageObject.put("messaging_product", "whatsapp");
        messageObject.put("recipient_type", "individual");
        messageObject.put("to", fromNumber);
        messageObject.put("type", "text");
        messageObject.put("text", textObject);

        JSONObject payload = new JSONObject().put("content", messageObject);
        try {
            pluginHandler.setMDHThreadHelpDesk(MDHSettings.getInstance().getDefaultHelpdeskId());
            String response = integrationUtil.executeIntegrationServiceAction("sendMessage", integrationUtil.getServiceID(serviceName), payload);
            if (new JSONObject(response).has("error") && new JSONObject(response).optJSONObject("error").optString("message").equals("Malformed access token")) {
                updateDecodedAccessToken(Boolean.TRUE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            pluginHandler.setMDHThreadHelpDesk(selectedPortalID);
        }
    }

    // decodes the Base64 encoded access token of the sendMessage action and saves it in the action's request config
    public void updateDecodedAccessToken(boolean updateNeeded) throws Exception {
        // Converts the stored token of the sendMessage action. The Base64 value in
        // auth_details.accessToken is decoded as UTF-8, put back, marked for encryption through
        // encrypt_me and used in the Bearer Authorization header. url_params, response_format,
        // request_fields and request_payload are removed before the request config is saved. Only
        // actions named sendMessage that have auth_details change; any failure is logged and
        // swallowed.
        JSONObject actionDetails;
        try {
            if (updateNeeded) {
                Iterator actionIDs = integrationUtil.getAllActionIDsInAService(integrationUtil.getIntegrationServiceID(serviceName)).iterator();
                while (actionIDs.hasNext()) {
                    Long actionID = new Long(actionIDs.next().toString());
                    if (integrationUtil.getActionName(actionID).equals("sendMessage")) {
                        actionDetails = integrationUtil.getFullActionDetails(actionID);
                        JSONObject reqConfig = actionDetails.getJSONObject("request_configs");
                        if (reqConfig.has("auth_details")) {
                            JSONObject authObject = reqConfig.getJSONObject("auth_details");
                            String encodedAccessToken = authObject.getString("accessToken");
                            byte[] decodedBytes = Base64.getDecoder().decode(encodedAccessToken);
                            String decodedAccessToken = new String(decodedBytes, StandardCharsets.UTF_8);
                            authObject.put("accessToken", decodedAccessToken);
                            reqConfig.put("auth_details", authObject);
                            reqConfig.put("encrypt_me", new JSONArray().put("auth_details.accessToken"));
                            JSONObject requestHeaders = reqConfig.getJSONObject("request_headers");
                            requestHeaders.put("Authorization", "Bearer " + decodedAccessToken);
                            reqConfig.put("request_headers", requestHeaders);
                            reqConfig.remove("url_params");
                            reqConfig.remove("response_format");
                            reqConfig.remove("request_fields");
                            reqConfig.remove("request_payload");
                            integrationUtil.saveServiceActionReqConfigDetails(actionID, reqConfig);
                            logger.log(Level.INFO, "accessToken updated");
                            // Clearing the flag stops the failure path in sendWelcomeMessage from
                            // converting again.
                            accessTokenUpdatedNeeded = Boolean.FALSE;
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "accessToken updation failed");
        }
    }


    /*
    sends the welcome message with the list of bot commands (create request, open requests, pending approvals,
    change instance and chat with technician) allowed for the user.
     */
    private void sendWelcomeMessage(String toNumber) throws Exception {
        // Builds the bot menu as a list message headed with the user's name. The create and
        // open-request rows need the matching role, while pending approvals and change instance
        // always appear. The chat row has the same conditions as the view-details chat button,
        // plus new-request chat being enabled. Row ids are matched in handleInteractiveMessage.
        Long selectedPortalID = getUserObject(toNumber).optJSONObject("value").optLong("selectedPortalID");
        // This id comes from the contact details and is used only for the chat check; the other
        // lookups use the mapping's moduleID.
        Long userID = Long.valueOf(getOTPUserID(toNumber));
        JSONObject userObject = getUserObject(toNumber);
        SDResourceBundle bnd = new SDResourceBundle(Long.valueOf(userObject.optLong("moduleID")));
        String userName = pluginHandler.getUsernameForID(userObject.optLong("moduleID"));
        JSONObject content = new JSONObject();
        content.put("messaging_product", "whatsapp");
        content.put("recipient_type", "individual");
        content.put("to", toNumber);
        content.put("type", "interactive");
        JSONObject interactive = new JSONObject();
        interactive.put("type", "list");
        JSONObject header = new JSONObject();
        header.put("type", "text");
        header.put("text", bnd.getString("whatsapp.welcome", new Object[]{userName}));
        interactive.put("header", header);
        JSONObject body = new JSONObject();
        body.put("text", bnd.getString("zia.bot.start.title"));
        interactive.put("body", body);
        JSONObject action = new JSONObject();
        action.put("button", "Bot Commands");
        JSONArray sections = new JSONArray();
        JSONObject botCommandsSection = new JSONObject();
        botCommandsSection.put("title", "Bot Commands");
        JSONArray rows = new JSONArray();
        if (ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequests")) {
            rows.put(createRow("create_request", bnd.getString("sdp.kbs.createReq"), null));
        }
        if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")) {
            rows.put(createRow("open_requests", bnd.getString("sdp.requests.viewrequest.myopenrequests"), null));
        }
        rows.put(createRow("pending_approvals", bnd.getString("zia.bot.pending.approvals"), null));
        rows.put(createRow("change_instance", bnd.getString("whatsapp.changeportal"), null));
        if (!pluginHandler.isTechnician(userObject.optLong("moduleID")) && serviceConfigObject.optBoolean("chat") && ChatUtil.getInstance().isChatEnabled(userID, "Requester") && !ChatUtil.getInstance().isSupportGroupMandate() && ChatUtil.getInstance().getIsNewReqChatEnabled()) {
            rows.put(createRow("chat_with_tech", bnd.getString("zia.bot.chat.tech"), null));
        }
        botCommandsSection.put("rows", rows);
        sections.put(botCommandsSection);
        action.put("sections", sections);
        interactive.put("action", action);
        content.put("interactive", interactive);
        JSONObject payload = new JSONObject().put("content", content);
        try {
            pluginHandler.setMDHThreadHelpDesk(MDHSettings.getInstance().getDefaultHelpdeskId());
            String response = integrationUtil.executeIntegrationServiceAction("sendMessage", integrationUtil.getServiceID(serviceName), payload);
            if (new JSONObject(response).has("error") && new JSONObject(response).optJSONObject("error").optString("message").equals("Malformed access token")) {
                updateDecodedAccessToken(Boolean.TRUE);
            }
        } catch (Exception e) {
            // On a send failure, the token is converted only if a decodeAccessToken call set the
            // flag and no conversion has succeeded since.
            updateDecodedAccessToken(accessTokenUpdatedNeeded);
            e.printStackTrace();
        } finally {
            pluginHandler.setMDHThreadHelpDesk(selectedPortalID);
        }
    }

    /**
     * Builds one list row. org.json drops a key put with a null value, so rows built with a null
     * description have no description field.
     */
    private JSONObject createRow(String id, String title, String description) {
        JSONObject row = new JSONObject();
        row.put("id", id);
        row.put("title", title);
        row.put("description", description);
        return row;
    }

    //Validating the request that received from WhatsApp using signature using X-Hub-Signature-256
    private boolean validateRequest(HttpServletRequest request, String body) {
        // Recomputes the HMAC-SHA256 of the raw body with the app secret; the configuration stores
        // the secret Base64 encoded, and it is decoded to UTF-8 text first. The result is written
        // as lowercase hex with a sha256= prefix and compared with the header. A missing header or
        // any exception gives false.
        String xHubSignature = request.getHeader("X-Hub-Signature-256");
        byte[] decodedAppSecretBytes = Base64.getDecoder().decode(serviceConfigObject.optString("appSecret"));
        String appSecret = new String(decodedAppSecretBytes, StandardCharsets.UTF_8);
        try {
            String algorithm = "HmacSHA256";
            Mac mac = Mac.getInstance(algorithm);
            SecretKeySpec secretKey = new SecretKeySpec(appSecret.getBytes(StandardCharsets.UTF_8), algorithm);
            mac.init(secretKey);
            byte[] signatureBytes = mac.doFinal(body.getBytes(StandardCharsets.UTF_8));
            String calculatedSignature = "sha256=" + byteArrayToHexString(signatureBytes);
            if (!calculatedSignature.equals(xHubSignature)) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Writes two lowercase hex digits per byte, with negative bytes as their unsigned value.
     * Example: the bytes 0x0A and -1 give 0aff, and a 32-byte HMAC gives 64 characters.
     */
    private String byteArrayToHexString(byte[] bytes) {
        Formatter formatter = new Formatter();
        for (byte b : bytes) {
            formatter.format("%02x", b);
        }
        return formatter.toString();
    }

    /**
     * Links the desk user to the number in the request's number parameter, only when neither the
     * number nor the user is mapped yet. The record gets selected portal 1 and notifications on,
     * and is saved under the plugin default helpdesk. On success the portal selection card is sent
     * and true is returned; every other outcome, including exceptions, returns false.
     */
    public boolean mapSDPUser(Long userID, HttpServletRequest request) {
        try {
            JSONObject userObject = getUserObject(request.getParameter("number"));
            if (userObject == null) {
                if (getUserObject(userID) == null) {
                    JSONObject valueObject = new JSONObject().put("number", request.getParameter("number")).put("selectedPortalID", 1).put("notifications", Boolean.TRUE);
                    Long currentPortal = pluginHandler.getMDHThreadHelpDesk();
                    pluginHandler.setMDHThreadHelpDesk(pluginHandler.getPluginDefaultHelpdesk());
                    if (integrationUtil.saveFieldsData(integrationUtil.getIntegrationServiceID(serviceName), "user", userID.toString(), valueObject.toString())) {
                        sendPortalSelection(userID, request.getParameter("number"), "");
                        return true;
                    } else {
                        pluginHandler.setMDHThreadHelpDesk(currentPortal);
                    }
                }
            } else {
                logger.info("SDP User already mapped to the service");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // sends a request or approval notification to the user, with a view details button for the request
    public JSONObject sendNotification(JSONObject deskObj, Long userID) throws Exception {
        // A notification is sent only when notifications are on both in the configuration and in
        // the user's mapping record; the method always returns an empty object.
        Long selectedPortalID = getUserObject(userID).optJSONObject("value").optLong("selectedPortalID");
        JSONObject configuration = integrationUtil.getIntegrationServiceConfiguration(serviceName);
        SDResourceBundle bnd = new SDResourceBundle(userID);
        if (configuration.optBoolean("notifications") && getUserObject(userID).optJSONObject("value").optBoolean("notifications")) {
            String toNumber = getUserObject(userID).optJSONObject("value").optString("number");
            String notifType = deskObj.getString("type");
            String message = "";
            // req-approval: the message names the portal derived from the request id. If the user
            // lacks access to that request, the text is sent alone, without the View Details
            // button.
            if (notifType.equals("req-approval")) {
                Long requestID = deskObj.getLong("module_id");
                String portalName = MDHSettings.getInstance().getHelpdeskName(MDHSettings.getInstance().getHelpdeskId(requestID));
                message = bnd.getString("whatsapp.appnotify", new Object[]{portalName, String.valueOf(requestID)});
                if (!WorkOrderUtil.getInstance().checkUserAccessPersmission(requestID, null, userID)) {
                    sendMessageToUser(toNumber, message);
                    return new JSONObject().put("status", 200);
                }
            } else {
                // Other notification types name the portal of the helpdesk currently on the
                // thread.
                String portalName = MDHSettings.getInstance().getHelpdeskName(MDHThreadLocal.getHelpdesk());
                Long requestID = deskObj.getLong("module_id");
                message = bnd.getString("whatsapp.reqnotify", new Object[]{portalName, String.valueOf(requestID)});
            }
            Long requestID = deskObj.getLong("module_id");
            JSONObject interactiveMessage = new JSONObject();
            interactiveMessage.put("messaging_product", "whatsapp");
            interactiveMessage.put("recipient_type", "individual");
            interactiveMessage.put("to", toNumber);
            interactiveMessage.put("type", "interactive");
            JSONObject interactiveBody = new JSONObject();
            interactiveBody.put("type", "button");
            JSONObject bodyText = new JSONObject();
            bodyText.put("text", message);
            interactiveBody.put("body", bodyText);
            JSONArray buttonsArray = new JSONArray();
            JSONObject viewDetailsButton = new JSONObject();
            viewDetailsButton.put("type", "reply");
            // The viewReq_ button later opens the request card in handleButtonReplyMessage, which
            // switches portal when needed.
            viewDetailsButton.put("reply", new JSONObject().
                    put("id", "viewReq_" + requestID).put("title", "View Details"));
            buttonsArray.put(viewDetailsButton);
            JSONObject actionButtons = new JSONObject();
            actionButtons.put("buttons", buttonsArray);
            interactiveBody.put("action", actionButtons);
            interactiveMessage.put("interactive", interactiveBody);
            JSONObject payload = new JSONObject().put("content", interactiveMessage);
            try {
                pluginHandler.setMDHThreadHelpDesk(MDHSettings.getInstance().getDefaultHelpdeskId());
                String response = integrationUtil.executeIntegrationServiceAction("sendMessage", integrationUtil.getServiceID(serviceName), payload);
                if (new JSONObject(response).has("error") && new JSONObject(response).optJSONObject("error").optString("message").equals("Malformed access token")) {
                    updateDecodedAccessToken(Boolean.TRUE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                pluginHandler.setMDHThreadHelpDesk(selectedPortalID);
            }
        }
        return new JSONObject();
    }

    /**
     * Relays a chat event to the user's mapped number. With no chat object, the message is sent as
     * given. Text from a technician gets an italic line naming them; a note is sent only when
     * chat_note.is_shared is 1, and other notes and attachments are dropped. Exceptions are
     * printed.
     */
    public void sendChatMessage(Long userID, String message, JSONObject chatObj) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(userID);
        Long selectedPortalID = getUserObject(userID).optJSONObject("value").optLong("selectedPortalID");
        try {
            integrationUtil.getIntegrationServiceConfiguration(serviceName);
            String replyText = message;
            String type = null;
            Boolean isPublicNote = false;
            if (chatObj != null) {
                chatObj.getJSONObject("user").getString("name");
                type = chatObj.getString("type");
                if (!chatObj.isNull("chat_note") && !chatObj.getJSONObject("chat_note").isNull("is_shared")) {
                    int isPublic = chatObj.getJSONObject("chat_note").getInt("is_shared");
                    if (isPublic == 1) {
                        isPublicNote = true;
                    }
                }
                Long fromTechnician = chatObj.getJSONObject("user").getLong("id");
                if ("text".equals(type)) {
                    replyText = "_" + bnd.getString("bot.chat.technician.says", new Object[]{SDUtil.getUserName(fromTechnician, "technician")}) + "_" + " : " + chatObj.optString("text");
                } else if ("note".equals(type) && isPublicNote) {
                    replyText = "_" + bnd.getString("request.note-add", new Object[]{SDUtil.getUserName(fromTechnician, "technician")}) + "_" + " : " + chatObj.optJSONObject("chat_note").optString("note");
                } else if ("note".equals(type)) {
                    return;
                } else if ("attachment".equals(type)) {
                    return;
                }
            }
            JSONObject textObject = new JSONObject();
            textObject.put("preview_url", false);
            textObject.put("body", replyText);
            JSONObject messageObject = new JSONObject();
            messageObject.put("messaging_product", "whatsapp");
            messageObject.put("recipient_type", "individual");
            messageObject.put("to", getUserObject(userID).optJSONObject("value").optString("number"));
            messageObject.put("type", "text");
            messageObject.put("text", textObject);
            JSONObject payload = new JSONObject().put("content", messageObject);
            try {
                pluginHandler.setMDHThreadHelpDesk(MDHSettings.getInstance().getDefaultHelpdeskId());
                String response = integrationUtil.executeIntegrationServiceAction("sendMessage", integrationUtil.getServiceID(serviceName), payload);
                if (new JSONObject(response).has("error") && new JSONObject(response).optJSONObject("error").optString("message").equals("Malformed access token")) {
                    updateDecodedAccessToken(Boolean.TRUE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                pluginHandler.setMDHThreadHelpDesk(selectedPortalID);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the sender's number from the request body held in the thread-local additional info
     * as the throttle key. It returns an empty string when no body is stored or the body has no
     * messages array.
     */
    public String getDynamicThrottleKey() {
        Object requestBody = MDHThreadLocal.getAdditionalInfo("requestBody");
        if (requestBody != null) {
            JSONObject bodyObject = new JSONObject(requestBody.toString());
            JSONArray messages = bodyObject.optJSONArray("entry").optJSONObject(0).optJSONArray("changes").optJSONObject(0).optJSONObject("value").optJSONArray("messages");
            if (messages != null) {
                return messages.optJSONObject(0).optString("from");
            }
        }
        return "";
    }

    /**
     * Reads IntegCustomise.json from integration/conf under the root directory. Returns an object
     * holding only the whatsapp section's template, or null when the file is missing, unreadable
     * or has no whatsapp section. A section without a template yields an empty template string.
     */
    private JSONObject startupAction() {
        String filePath = SDDataManager.getInstance().getRootDir() + File.separator + "integration" + File.separator + "conf" + File.separator + "IntegCustomise.json";
        try {
            String customInteg = CommonUtil.getInstance().readFile(filePath);
            JSONObject customisation = new JSONObject(customInteg);
            if (!customisation.has("whatsapp")) {
                return null;
            }
            JSONObject customSettings = new JSONObject();
            customSettings.put("template", customisation.optJSONObject("whatsapp").optString("template"));
            return customSettings;
        } catch (Exception e) {
            logger.log(Level.INFO, "IntegCustomise.json not available");
        }
        return null;
    }
}
