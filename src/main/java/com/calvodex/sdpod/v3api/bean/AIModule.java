/*
 * Typed getters over the bean's JSON for one AI action row.
 */
package com.calvodex.sdpod.v3api.bean;

/**
 * An AI action of a module (a row of AI_Module): its module name, action, portal and whether it is on.
 */
public class AIModule extends EntityBeanObject {

    public String getName() {
        return optString("name", null);
    }

    public String getAction() {
        return optString("action_name", null);
    }

    public Boolean getActionEnabled() {
        // optBoolean gives false, not null, when action_enabled is missing.
        return optBoolean("action_enabled");
    }

    public Long getPortalId() {
        // getLong throws when portal holds a value that is not a number.
        return has("portal") ? getLong("portal") : null;
    }
}
