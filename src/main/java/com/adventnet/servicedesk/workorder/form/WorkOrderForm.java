/*
 * Holds the values of one request form, for posting and display, as plain bean properties that the
 * ActionForm base class can fill and read by name. Each field starts null and changes only through
 * its setter. The setter stores the argument as given, with no trimming, parsing or check, so an
 * empty string and null stay distinct. Most fields are text; requestServiceId, serviceSla and
 * oldServiceSla are Long, so their values must already be numbers or null when set. Only some
 * properties, such as title, description, reqTemplate and the ids, also have a getter here.
 */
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
    /**
     * The underscore stays in the name, and the setter setRequester_name matches it, so a property
     * lookup by the name requester_name reaches this field.
     */
    private String requester_name;
    private String impact;
    private String impactDetails;
    private String urgency;
    private String incidentService;
    private String space;
    private String reqTemplate;
    private String woMode;
    /**
     * workOrderID and oldWorkOrderID are two separate text values; the form never copies one into
     * the other, so the caller decides what each holds.
     */
    private String workOrderID;
    /**
     * updateWO, addWO and quickReq are kept as text, not booleans, so any check on them must
     * compare the string and allow for null.
     */
    private String updateWO;
    private String addWO;
    private String quickReq;
    private String oldWorkOrderID;
    private String reqName;
    private String reqID;
    private String oboID;
    /**
     * The three Long properties are boxed so they can be null when no value was given; a caller
     * that unboxes them to long must check for null first.
     */
    private Long requestServiceId;
    private String editPage;
    private String location;
    private String contactNumber;
    private String email;
    private String jobTitle;
    /**
     * Like the two work order ids, serviceSla and oldServiceSla sit side by side with no logic in
     * the form tying them together.
     */
    private Long serviceSla;
    private Long oldServiceSla;

    public void setStatus(String status) {
        // Every setter is a plain assignment, so setting a property twice keeps only the last
        // value.
        this.status = status;
    }

    public void setModeID(String modeID) {
        this.modeID = modeID;
    }

    public void setLevel(String level) {
        this.level = level;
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

    public String getReqTemplate() {
        return reqTemplate;
    }

    public void setReqTemplate(String reqTemplate) {
        this.reqTemplate = reqTemplate;
    }

    public String getwoMode() {
        return woMode;
    }

    public void setWoMode(String woMode) {
        this.woMode = woMode;
    }

    public String getWorkOrderID() {
        return workOrderID;
    }

    public void setWorkOrderID(String workOrderID) {
        this.workOrderID = workOrderID;
    }

    public String getUpdateWO() {
        return updateWO;
    }

    public void setUpdateWO(String updateWO) {
        this.updateWO = updateWO;
    }

    public String getAddWO() {
        return addWO;
    }

    public void setAddWO(String addWO) {
        this.addWO = addWO;
    }

    public String getQuickReq() {
        return quickReq;
    }

    public void setQuickReq(String quickReq) {
        this.quickReq = quickReq;
    }

    public String getOldWorkOrderID() {
        return oldWorkOrderID;
    }

    public void setOldWorkOrderID(String oldWorkOrderID) {
        this.oldWorkOrderID = oldWorkOrderID;
    }

    public String getReqName() {
        return reqName;
    }

    public void setReqName(String reqName) {
        this.reqName = reqName;
    }

    public String getReqID() {
        return reqID;
    }

    public void setReqID(String reqID) {
        this.reqID = reqID;
    }

    public String getOboID() {
        return oboID;
    }

    public void setOboID(String oboID) {
        this.oboID = oboID;
    }

    public Long getRequestServiceId() {
        return requestServiceId;
    }

    public void setRequestServiceId(Long requestServiceId) {
        this.requestServiceId = requestServiceId;
    }

    public String getEditPage() {
        return editPage;
    }

    public void setEditPage(String editPage) {
        this.editPage = editPage;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setContactNumber(String contactNumber) {
        this.contactNumber = contactNumber;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    public Long getServiceSla() {
        return serviceSla;
    }

    public void setServiceSla(Long serviceSla) {
        this.serviceSla = serviceSla;
    }

    public Long getOldServiceSla() {
        return oldServiceSla;
    }

    public void setOldServiceSla(Long oldServiceSla) {
        this.oldServiceSla = oldServiceSla;
    }
}
