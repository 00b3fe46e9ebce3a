/*
 * Carries one entity write to its listeners. Every field is set once in the constructor. The new
 * bean and the differing values are the exceptions: they are public and writable, so a listener
 * can replace them before the write.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import java.util.Map;

/**
 * A write of an entity as its listeners see it: the call, the new bean (which beforeDBEvent may
 * change), the old bean (null on add) and the differing values by field name.
 */
public class EntityEvent {

    private final Entity entity;
    private final EventType type;
    /**
     * The whole call is kept here, and getNavigationInfo reads from it, so it must not be null.
     */
    public final APIRequest request;
    public EntityBeanObject new_beanobj;
    public final EntityBeanObject old_ro_beanobj;
    public Map<String, FieldDiff> differingValues;

    public EntityEvent(Entity entity, EventType type, APIRequest request, EntityBeanObject newBean, EntityBeanObject oldBean,
            Map<String, FieldDiff> differingValues) {
        this.entity = entity;
        this.type = type;
        this.request = request;
        this.new_beanobj = newBean;
        this.old_ro_beanobj = oldBean;
        this.differingValues = differingValues;
    }

    public Entity getEntity() {
        return entity;
    }

    public EventType getType() {
        return type;
    }

    /** The parent the entity is written under, or null. */
    public NavigationInfo getNavigationInfo() {
        // Read from the call each time this is called, so it reflects the call's navigation info
        // at that moment.
        return request.navigationInfo;
    }
}
