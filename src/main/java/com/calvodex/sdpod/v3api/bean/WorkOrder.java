package com.calvodex.sdpod.v3api.bean;

/**
 * A request (work order) as the v3 API gives it: the bean class of the request entity.
 */
public class WorkOrder extends EntityBeanObject {

    public String getSubject() {
        return optString("subject", null);
    }

    public String getDescription() {
        return optString("description", null);
    }

    public Long getCategoryID() {
        return getRefId("category");
    }

    public void setCategoryID(Long categoryId) {
        setReferEntityID("category", "category", categoryId);
    }

    public Long getTemplateID() {
        return getRefId("template");
    }

    private Long getRefId(String key) {
        EntityBeanObject ref = getEntityBeanObject(key);
        return ref == null ? null : ref.getId();
    }
}
