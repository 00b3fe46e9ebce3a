/*
 * One link of a navigated path, holding the parent entity, its id and reference field, plus the
 * link for the parent's own parent. The links form a chain that ends in null at the top-level
 * entity. A parent bean can be attached afterwards and read back by whoever holds the chain.
 */
package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

/**
 * The parent an entity is reached through in a path: /changes/5/descriptive_fields gives the parent
 * entity change, its id 5 and its field descriptive_fields; the parent's own parent, if any, is the
 * grand-parent info.
 */
public class NavigationInfo {

    private final Entity parentEntity;
    private final Long parentId;
    private final Field refField;
    private final NavigationInfo grandParentInfo;
    /**
     * The only mutable part; null until setParentBean is called.
     */
    private EntityBeanObject parentBean;

    /** The last argument is the parent's own NavigationInfo, or null. */
    public NavigationInfo(Entity parentEntity, Long parentId, Field refField, Object grandParentInfo) {
        this.parentEntity = parentEntity;
        this.parentId = parentId;
        this.refField = refField;
        // Anything other than a NavigationInfo, null included, ends the chain here.
        this.grandParentInfo = grandParentInfo instanceof NavigationInfo ? (NavigationInfo) grandParentInfo : null;
    }

    public Entity getParentEntity() {
        return parentEntity;
    }

    public Long getParentId() {
        return parentId;
    }

    /** The parent's field through which the entity is reached. */
    public Field getRefField() {
        return refField;
    }

    public NavigationInfo getGrandParentInfo() {
        return grandParentInfo;
    }

    public EntityBeanObject getParentBean() {
        return parentBean;
    }

    public void setParentBean(EntityBeanObject parentBean) {
        this.parentBean = parentBean;
    }

    /** The id of the named entity in the path (the parent's or an ancestor's), or null. */
    public Long getEntityIdInPath(String entityName) {
        // Walks from the nearest parent towards the root and returns the first match, so the
        // closest ancestor of that entity wins, and its id may be null when the path gave none.
        // For the chain of /changes/5/descriptive_fields, asking for change gives 5.
        for (NavigationInfo info = this; info != null; info = info.grandParentInfo) {
            if (info.parentEntity.getName().equals(entityName)) {
                return info.parentId;
            }
        }
        return null;
    }
}
