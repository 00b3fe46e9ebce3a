package com.adventnet.servicedesk.workorder.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * The request form: the request's fields as the form posts and shows them, by their form names, each kept
 * as text.
 */
public class WorkOrderForm extends ActionForm {
    private String status;
    private String modeID;
    private String level;
    private String priority;
    private String technician;
    private String group;
    private String category;
    private String subCategory;
    private String item;
    private String title;
    private String siteID;
    private String description;
    private String resolution;
    private String emailCC;
    private String requestType;
    private String requester_name;
    private String impact;
    private String impactDetails;
    private String urgency;
    private String incidentService;
    private String space;

    public void setStatus(String status) {
        this.status = status;
    }

    public void setModeID(String modeID) {
        this.modeID = modeID;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public void setTechnician(String technician) {
        this.technician = technician;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setSubCategory(String subCategory) {
        this.subCategory = subCategory;
    }

    public void setItem(String item) {
        this.item = item;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSiteID(String siteID) {
        this.siteID = siteID;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public void setEmailCC(String emailCC) {
        this.emailCC = emailCC;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }

    public void setRequester_name(String requester_name) {
        this.requester_name = requester_name;
    }

    public void setImpact(String impact) {
        this.impact = impact;
    }

    public void setImpactDetails(String impactDetails) {
        this.impactDetails = impactDetails;
    }

    public void setUrgency(String urgency) {
        this.urgency = urgency;
    }

    public void setIncidentService(String incidentService) {
        this.incidentService = incidentService;
    }

    public void setSpace(String space) {
        this.space = space;
    }
}
