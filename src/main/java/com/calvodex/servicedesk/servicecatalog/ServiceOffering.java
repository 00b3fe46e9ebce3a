/*
 * Carries one catalog offering's fields, filled only through setters; the object has no getters
 * and no behaviour of its own.
 */
package com.calvodex.servicedesk.servicecatalog;

/**
 * A request template as the catalog offers it: its name, description, cost and category, and whether it is
 * a service (catalog) template.
 */
public class ServiceOffering {

    private Long id;
    private String name;
    private String comments;
    private String desc;
    private String status;
    private Double cost;
    /**
     * Id of the parent category, stored as a plain Long rather than a Service object.
     */
    private Long parentService;
    private boolean deleted;
    private boolean serviceCatalog;

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setCost(Double cost) {
        this.cost = cost;
    }

    public void setParentService(Long parentService) {
        this.parentService = parentService;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * The flag can only be turned on: no method clears it, so once marked an offering stays a
     * service template, and a new instance starts as false.
     */
    public void setAsServiceCatalog() {
        this.serviceCatalog = true;
    }
}
