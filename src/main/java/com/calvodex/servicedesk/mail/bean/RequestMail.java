package com.calvodex.servicedesk.mail.bean;

/**
 * A mail that raised or updated a request, with the HTML content that the request keeps of it.
 */
public class RequestMail {

    private String htmlContent;

    public String getHTMLContent() {
        return htmlContent;
    }

    public void setHTMLContent(String htmlContent) {
        this.htmlContent = htmlContent;
    }
}
