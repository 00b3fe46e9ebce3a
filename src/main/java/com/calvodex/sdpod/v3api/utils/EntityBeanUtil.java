package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

/** Helpers on entity beans. */
public class EntityBeanUtil {

    /** A bean that stands for the instance by its id alone, as a reference in another bean. */
    public static EntityBeanObject getTempObject(Entity entity, Long id) {
        EntityBeanObject bean = EntityBeanObject.getNewBeanObject(entity);
        bean.put("id", id);
        return bean;
    }
}
