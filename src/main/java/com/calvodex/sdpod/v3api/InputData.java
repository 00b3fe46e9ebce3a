package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import org.json.JSONObject;

/**
 * The input_data of a call: the bean under the entity's name, the list_info and the other keys
 * (such as "for"), and the bean being processed.
 */
public class InputData {

    private final JSONObject inputJSON;
    private final Entity entity;
    private EntityBeanObject beanInInput;
    private EntityBeanObject currentBean;
    public ListInfo listInfoObj;

    /** The input is the input_data JSON (or its text), or null. */
    public InputData(Object input, Entity entity) {
        this.inputJSON = input == null ? new JSONObject() : input instanceof JSONObject ? (JSONObject) input : new JSONObject(input.toString());
        this.entity = entity;
    }

    public JSONObject getInputJSON() {
        return inputJSON;
    }

    /** The bean given under the entity's name, or null. */
    public EntityBeanObject getBeanObjectInInput() {
        if (beanInInput == null && entity != null && inputJSON.optJSONObject(entity.getName()) != null) {
            beanInInput = EntityBeanObject.getNewBeanObject(entity, inputJSON.getJSONObject(entity.getName()));
        }
        return beanInInput;
    }

    /** The bean being written: the input bean on add, the old bean merged with the input on update. */
    public EntityBeanObject getCurrentBeanObject() {
        return currentBean;
    }

    public void setCurrentBeanObject(EntityBeanObject bean) {
        this.currentBean = bean;
    }
}
