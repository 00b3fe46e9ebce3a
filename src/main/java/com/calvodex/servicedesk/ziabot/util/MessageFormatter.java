/*
 * Turns a bot response JSON, whose "messages" array holds typed entries, into one chat reply
 * object for the chat client. Each entry becomes either card elements (notes, a summary vcard with
 * buttons, a radio list, a string prompt) or a queued message object. Flags set along the way
 * decide whether the queue or the card reaches the reply, and what status it carries. The reply
 * goes to ZiaBotUtil.loadLastReplyIntoBotMemory unless the input is marked as an error, and is
 * returned wrapped with the user chat id unless it is an initial transcript. Small helpers pad or
 * wrap plain text.
 */
package com.calvodex.servicedesk.ziabot.util;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageFormatter
    {
        /**
         * Needs "messages", "user_chat_id" and "zia_chat_id" in the input; if any is missing, the
         * JSONException is caught and null is returned. Exceptions of other types are not caught
         * here and reach the caller. Messages are processed in array order, and several branches
         * depend on flags set by earlier entries.
         */
        public static JSONObject botJSONObject (JSONObject json) throws Exception
        {
            try
            {
                // These flags only affect entries that come after the one that set them. For
                // example, an "invalid-input" entry placed before a text input prompt hides that
                // prompt, but not one placed before it.
                boolean isSummary = false, isFeedback=false, isInvalidInput = false, isEmptyData = false;
                // The bundle is built for the current user's id and supplies every label and the
                // translation passed to ZiaBotUtil.translate.
                SDResourceBundle bnd=  new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
                JSONArray msgarray = json.getJSONArray("messages");
                Long user_chat_id = json.getLong("user_chat_id");
                Long zia_chat_id = json.getLong("zia_chat_id");
                // A missing key reads as false, so by default the reply is returned wrapped with
                // the user chat id.
                boolean isInitialTranscript = json.optBoolean("isInitialTranscript");
                JSONArray card = new JSONArray();
                JSONArray cardData = new JSONArray();
                JSONArray messageList = new JSONArray();
                Long time = System.currentTimeMillis();
                // Empty means no status has been chosen yet. The plain-text branch fills it only
                // while it is empty, but button options and the later status checks overwrite it
                // freely. If nothing sets it, it becomes "param_prompt" at the end.
                String actionStatus = "";
                // The reply payload; the card, the queued messages, the radio param and the status
                // are added to it after the loop.
                JSONObject data = new JSONObject();
                data.put("id",zia_chat_id);
                data.put("sender","zia");
                data.put("mode","chat");
                data.put("time",time.toString());
                boolean isStylingRequired = false;
                for(int i=0;i<msgarray.length();i++){
                    JSONObject obj = msgarray.getJSONObject(i);
                    JSONObject messages = new JSONObject();   
                    switch (obj.getString("type"))
                    {
                        case "text":
                            // Only the first element of "list" is looked at; any further elements
                            // are ignored.
                            if(obj.has("list"))
                            {
                                JSONArray list = obj.getJSONArray("list");
                                JSONObject listObj = list.getJSONObject(0);
                                String msg_type = listObj.getString("message_type");
                                String module = null;
                                JSONObject message_details = listObj.optJSONObject("message_details");
                                // message_details belongs to the list entry itself, so removing
                                // the key keeps it out of any entry that is later queued as it is.
                                if (message_details.has("action_status"))
                                {
                                    actionStatus = message_details.optString("action_status");
                                    message_details.remove("action_status");
                                }
                                if (message_details.has("module")){
                                    module = message_details.getString("module");
                                }

                                // The summary builds a heading note, a vcard of the data fields,
                                // then either one take-action button for approvals or a
                                // confirmation note with yes/no buttons. Setting isSummary stops
                                // the message queue from being sent at all.
                                if(msg_type.equalsIgnoreCase("summary"))
                                {
                                    cardData = message_details.getJSONArray("data");
                                    String entity = message_details.optString("entity");
                                    String entity_id = message_details.optString("entity_id");
                                    String summary_type = message_details.optString("summary_type");
                                    // Only the entity "change" gets the change title; anything
                                    // else, including an empty or missing entity, is titled as a
                                    // request.
                                    String summaryTitleKey = "change".equals(entity) ? "common.change" : "common.request";
                                    card.put(new JSONObject().put("type","note").put("content",bnd.getString("zia.bot.module.details",new String[] {bnd.getString(summaryTitleKey)})).put("entity",entity).put("entity_id",entity_id).put("summary_type",summary_type));
                                    card.put(new JSONObject().put("type","vcard").put("info",new JSONObject().put("fields",cardData)));
                                    if(summary_type.equals("approval"))
                                    {
                                    	JSONObject onclickObj = new JSONObject();
                                        onclickObj.put("function", "test").put("execute", "function").put("data",  new JSONObject());         				
                                		card.put(new JSONObject().put("onclick", onclickObj).put("theme", "positive").put("label", bnd.getString("sdp.approve.approval.takeAction")).put("id","32").put("type","button"));
                                    }
                                    else
                                    {
                                    	JSONObject onclickObj = new JSONObject();
                                        // The yes and no buttons below share this same onclick
                                        // object.
                                        onclickObj.put("function", "test").put("execute", "function").put("data",  new JSONObject());
                                        card.put(new JSONObject().put("type","note").put("content",bnd.getString("sdp.admin.formcustom.removefield.confirmation.msz5")));
                                	    card.put(new JSONObject().put("onclick", onclickObj).put("theme", "positive").put("label", bnd.getString("common.yes")).put("id","33").put("type","button"));
                                        card.put(new JSONObject().put("onclick",onclickObj).put("theme","negative").put("label", bnd.getString("common.no")).put("id","34").put("type","button"));
                                    }
                                    isSummary = true;
                                    messageList = new JSONArray();                                    
                                }
                                else if(msg_type.equalsIgnoreCase("radio") && !"technician".equalsIgnoreCase(module))
                                {
                                    // The fallback title is not translated. If the first queued
                                    // message is of type text, its translated text is used
                                    // instead. For example, a queued {message_type:"text",
                                    // message_details:{text:"Pick a task"}} becomes the title, and
                                    // the queue is then cleared so that text is not sent twice.
                                    String title = "Choose anyone";
                                    if(!messageList.isEmpty())
                                    {
                                        JSONObject msgObj = messageList.getJSONObject(0);
                                        if(msgObj.get("message_type").equals("text"))
                                        {
                                            title = ZiaBotUtil.translate(msgObj.getJSONObject("message_details").getString("text"),bnd);
                                        }
                                    }
                                    cardData = message_details.getJSONArray("data");
                                    JSONObject paramProps = new JSONObject();
                                    paramProps.put("name","tasks").put("data_type","ARRAY_RADIO").put("input_mode","VISUAL").put("skippable",false).put("permit_custom_values",false).put("enable_autocomplete",true);
                                    // The param and action namespace tell the client to collect an
                                    // ARRAY_RADIO answer named "tasks".
                                    data.put("param",paramProps);
                                    data.put("action",new JSONObject().put("namespace","choosetask"));
                                    card.put(new JSONObject().put("type","note").put("content",title));
                                    JSONObject radioObj = new JSONObject();
                                    radioObj.put("type", "ARRAY_RADIO").put("options", cardData).put("title", title);
                                    card.put(radioObj);
                                    messageList = new JSONArray();
                                }
                                else if(msg_type.equalsIgnoreCase("user_feedback"))
                                {
                                    // The entry itself is not queued. The flag makes every later
                                    // plain-text message be sent as "feedback_followup".
                                    isFeedback = true;
                                }
                                else if(msg_type.equalsIgnoreCase("no-data")) {
                                    // Earlier queued messages are discarded, and this entry is
                                    // kept, relabelled as text. isEmptyData then hides later text
                                    // input prompts.
                                    messageList = new JSONArray();
                                    JSONObject msgObj = list.getJSONObject(0);
                                    msgObj.put("message_type","text");
                                    messageList.put(msgObj);
                                    isEmptyData = true;
                                }
                                else if(msg_type.equalsIgnoreCase("invalid-input"))
                                {
                                    // Unlike no-data, the earlier queue is kept and this entry is
                                    // appended, relabelled as text.
                                    JSONObject msgObj = list.getJSONObject(0);
                                    msgObj.put("message_type","text");
                                    messageList.put(msgObj);
                                    isInvalidInput = true;
                                }
                                else if(msg_type.equalsIgnoreCase("text") &&  message_details.has("is_styling_required")){
                                    JSONObject cardObj = new JSONObject().put("type","note").put("content",message_details.getString("text"));
                                    card.put(cardObj);
                                    if(message_details.has("is_platformai_input")){
                                        cardObj.put("is_platformai_input",true);
                                    }
                                    isStylingRequired = true;
                                }
                                else
                                {
                                    messageList.put(list.get(0));
                                }
                                break;
                            }
                            else
                            {
                                // An empty "action_status" on the first plain-text entry gives
                                // "action_completion"; later plain-text entries do not change a
                                // status that is already set.
                                if(actionStatus.isEmpty()){
                                    actionStatus = obj.optString("action_status").isEmpty() ? "action_completion" : obj.getString("action_status");
                                }
                                // Read separately because actionStatus may already hold a value
                                // from an earlier entry.
                                String requestStatus = obj.optString("action_status");
                                if(isFeedback)
                                {
                                    messages.put("message_type","feedback_followup");
                                }
                                else if(requestStatus.equalsIgnoreCase("already_transferred"))
                                {
                                    messages.put("message_type","transferred_to_tech");
                                    actionStatus= "action_completion";
                                }
                                else if(requestStatus.equals("bot_disabled"))
                                {
                                    messages.put("message_type","exit_bot");
                                    actionStatus= "action_completion";
                                }
                                else if(requestStatus.equalsIgnoreCase("action_cancellation"))
                                {
                                    // A cancellation forces completion, but no message_type is
                                    // set, so the queued message carries only its details.
                                    actionStatus= "action_completion";
                                }
                                else 					              				
                                {
                                    messages.put("message_type","text");
                                }	              				
                                // Every plain-text entry is queued with translated text, whichever
                                // type was chosen above.
                                messages.put("message_details",new JSONObject().put("text",ZiaBotUtil.translate(obj.getString("text"),bnd)));
                                messageList.put(messages);
                            }
                            break;
                        case "input":
                            if(obj.getString("inputType").equals("text"))
                            {
                                String msgText = ZiaBotUtil.translate(obj.getString("text"),bnd);
                                // When the input prompt is the only entry, it becomes a STRING
                                // card element titled with the prompt. Otherwise it is queued as
                                // text, unless an earlier invalid-input or no-data entry set its
                                // flag.
                                if(msgarray.length()==1){
                                    messages.put("type", "STRING");
                                    messages.put("title", msgText);
                                    card.put(messages);
                                }
                                else{
                                    if (!isInvalidInput && !isEmptyData)
                                    {
                                       messages.put("message_type", "text");
                                       messages.put("message_details",new JSONObject().put("text",msgText));
                                       messageList.put(messages);
                                    }
                                }
                            }
                            else{                        
                                //card button
                                String messageType = "button";
                                // The type stays "button" unless some option's "other" has
                                // feedbacknode "true". Once switched to "user_feedback", later
                                // options cannot switch it back.
                                JSONObject msgDetails = new JSONObject();
                                if(obj.has("title"))
                                    msgDetails.put("title",ZiaBotUtil.translate(obj.getString("title"),bnd));
                                JSONArray optionArr = new JSONArray();
                                JSONArray options = obj.getJSONArray("options");
                                // Each option is handled in its own try block. An option missing
                                // "id" or "text" is logged and left out, and the remaining options
                                // are still processed.
                                for(int j=0;j<options.length();j++){ 
                                    JSONObject option = options.getJSONObject(j);
                                    try 
                                    {
                                        // "other" JSONObject
                                        JSONObject otherObj, optionObj = new JSONObject();
                                        // An option with no "other" is always shown. One with
                                        // "other" is shown only if ZiaBotUtil.isOptionAllowed
                                        // accepts it. Its status and feedback flags below are read
                                        // either way.
                                        if(!option.has("other") || ZiaBotUtil.isOptionAllowed(option.getJSONObject("other")))
                                        {
                                            optionObj.put("id",option.getString("id") ).put("text", ZiaBotUtil.translate(option.getString("text"),bnd));
                                            optionArr.put(optionObj);
                                        }
                                        if(option.has("other"))
                                        {
                                            otherObj= option.getJSONObject("other");
                                            // These flags are compared as the string "true".
                                            // Either one forces the status to "action_completion",
                                            // replacing any earlier status.
                                            if("true".equals(otherObj.optString("startnode")) || "true".equals(otherObj.optString("further_assistance_node")))
                                            {
                                                actionStatus = "action_completion";                                            
                                            }
                                            if(otherObj.optString("feedbacknode").equals("true"))
                                            {
                                                messageType = "user_feedback";
                                            }
                                            if(otherObj.has("platformai_scope")) {
                                                optionObj.put("is_platformai_button", true);
                                            }
                                        }
                                    }
                                    catch(Exception e)
                                    {
                                        e.printStackTrace();
                                    }                                   
                                }
                                // All options of this entry go into one queued message, with the
                                // title only if the entry had one.
                                messages.put("message_type",messageType);
                                msgDetails.put("options",optionArr);
                                messages.put("message_details",msgDetails);
                                messageList.put(messages);
                            }
                            break;
                    }
                }
                // The card is attached only if some branch added an element. Summaries also get
                // the confirmation text as the top-level message.
                if(card.length()>0){
                    data.put("card",card);
                    if(isSummary)
                        data.put("message",bnd.getString("sdp.admin.formcustom.removefield.confirmation.msz5"));
                }
                // The queue is nested as data.data.messages with display false, and only if
                // neither a summary nor a styled note was produced.
                if(messageList.length()>0 && !isSummary &&!isStylingRequired){
                    JSONObject dataObj = new JSONObject();
                    dataObj.put("data",new JSONObject().put("messages",messageList));
                    data.put("data",dataObj);
                    data.put("display",false);
                }
                // Reached when no entry set a status, for example a single input prompt with no
                // status flags.
                if(actionStatus.isEmpty()){
                    actionStatus = "param_prompt";            		
                }
                data.put("status", actionStatus);
                JSONObject returnObj = new JSONObject();
                returnObj.put("id",user_chat_id);
                returnObj.put("reply",data);
                // Error responses are left out of this call, so it receives only normal replies.
                if(!json.has("is_error_response")){
                    ZiaBotUtil.loadLastReplyIntoBotMemory(data.toString(),"last_zia_msg");
                }
                // Initial transcripts get the bare payload; every other call gets it under "reply"
                // next to the user chat id.
                if (!isInitialTranscript)
                {
                	return returnObj;
                }
                return data;
            }
            catch(JSONException e){
                e.printStackTrace();
            }
            // Reached only after a JSONException was caught and logged.
            return null;
        }
    
        /**
         * "%20s" applied to an empty string yields twenty spaces, so "hi" becomes twenty spaces
         * followed by "hi".
         */
        public static String storageMessage(String input){
            return String.format("%20s","")+input;
        }
    
        /**
         * Right-justifies to width 100: "hi" becomes 98 spaces then "hi". Input of 100 or more
         * characters comes back unchanged.
         */
        public static String userMessage(String input){
            return String.format("%100s",input);
        }
    
        /**
         * Breaks text into lines of about 100 characters by turning spaces into newlines.
         */
        private static String wrap(String input){
            StringBuilder sb = new StringBuilder(input);
            int i = 0;
            // Each pass looks for the last space at or before i + 100 and makes it a newline,
            // which then becomes the new i. For 150 characters with a single space at 90, the
            // space at 90 is replaced, then 190 < 150 fails and the loop stops. If no space is
            // found, lastIndexOf returns -1 and the rest is left unwrapped.
            while (i + 100 < sb.length() && (i = sb.lastIndexOf(" ", i + 100)) != -1) {
                sb.replace(i, i + 1, "\n");
            }
            return sb.toString();
        }
    
    }
