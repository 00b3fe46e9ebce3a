package com.calvodex.servicedesk.sdpai.utils;

import com.calvodex.servicedesk.mailutils.MailAPI;
import com.calvodex.servicedesk.sdpai.builder.QueryParameter;
import org.jsoup.Jsoup;
import org.json.JSONObject;

/** Asks the AI model about a text. With no trained model for the action, the answer is "Unable to predict". */
public class ZiaOperationHandler {

    private static final ZiaOperationHandler instance = new ZiaOperationHandler();

    public static ZiaOperationHandler getInstance() {
        return instance;
    }

    public JSONObject queryData(QueryParameter parameter) throws Exception {
        String content = parameter.isHtmlContent() ? MailAPI.getInstance().getCurrentMailContent(parameter.getQueryString()) : parameter.getQueryString();
        String text = content == null ? "" : Jsoup.parse(content).text();
        return new JSONObject().put("prediction", "Unable to predict").put("predicted_content", text).put("mail_content", text);
    }
}
