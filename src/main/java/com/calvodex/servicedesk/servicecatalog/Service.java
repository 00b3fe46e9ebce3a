/*
 * Holds a catalog service category's id, name, description, status, owner id and deleted flag,
 * written only through setters; the class has no getters and no logic of its own.
 */
package com.calvodex.servicedesk.servicecatalog;

/**
 * A service category of the catalog.
 */
public class Service {

    private Long id;
    private String name;
    private String description;
    private String status;
    /**
     * The owner is kept as a Long id, not as an object.
     */
    private Long owner;
    private boolean deleted;

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setOwner(Long owner) {
        this.owner = owner;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
}
