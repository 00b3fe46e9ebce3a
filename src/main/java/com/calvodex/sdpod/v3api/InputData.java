/*
 * Wraps the input JSON of a call together with the URL ids. It builds the input bean lazily from
 * the entity's key and tracks the bean currently being written, so that bean's id can replace the
 * URL id once known.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import org.json.JSONObject;

/**
 * The input_data of a call: the bean under the entity's name, the list_info and the other keys
 * (such as "for"), with the ids of the URL and the bean being processed.
 */
public class InputData {

    private final JSONObject inputJSON;
    private final Entity entity;
    private final Long[] ids;
    private EntityBeanObject beanInInput;
    private EntityBeanObject currentBean;
    public ListInfo listInfoObj;

    /** The input is the input_data JSON (or its text), or null. */
    public InputData(Object input, Entity entity, Long[] ids) {
        // A JSONObject is used as is; anything else is parsed from its text, and text that is not
        // a JSON object makes the constructor throw. Null gives an empty object, so later lookups
        // need no null check.
        this.inputJSON = input == null ? new JSONObject() : input instanceof JSONObject ? (JSONObject) input : new JSONObject(input.toString());
        this.entity = entity;
        // A null id array becomes empty, so getEntityId returns null instead of failing.
        this.ids = ids == null ? new Long[0] : ids;
    }

    public JSONObject getInputJSON() {
        return inputJSON;
    }

    /** The bean given under the entity's name, or null. */
    public EntityBeanObject getBeanObjectInInput() {
        // Built once and then cached. A bean set through setEntityBeanObject takes priority, and
        // the bean is built only when the entity is known and its key holds an object.
        if (beanInInput == null && entity != null && inputJSON.optJSONObject(entity.getName()) != null) {
            beanInInput = EntityBeanObject.getNewBeanObject(entity, inputJSON.getJSONObject(entity.getName()));
        }
        return beanInInput;
    }

    public void setEntityBeanObject(EntityBeanObject bean) {
        this.beanInInput = bean;
    }

    /** The bean being written: the input bean on add, the old bean merged with the input on update. */
    public EntityBeanObject getCurrentBeanObject() {
        return currentBean;
    }

    public void setCurrentBeanObject(EntityBeanObject bean) {
        this.currentBean = bean;
    }

    /** The id of the entity being processed: the bean's once it has one, else the URL's. */
    public Long getCurrentEntityID() {
        if (currentBean != null && currentBean.getId() != null) {
            return currentBean.getId();
        }
        return getEntityId();
    }

    /** The id in the URL, or null. */
    public Long getEntityId() {
        // Only the first URL id is used; for ids {5, 9} this returns 5.
        return ids.length == 0 ? null : ids[0];
    }

    /** The context the call is made for (the "for" key), or null. */
    public String getContextParam() {
        return inputJSON.optString("for", null);
    }

    /** The input of a convenience operation of the entity: the input_data JSON with the ids of the URL. */
    public static InputData getInputDataForCustomOperation(JSONObject input, Entity entity, Long[] ids) {
        return new InputData(input, entity, ids);
    }
}
