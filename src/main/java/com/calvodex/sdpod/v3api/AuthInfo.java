/*
 * Carries the inputs of an authorization check as plain public fields with no logic; every field
 * starts null or false, so a check must allow for any field the caller left unset.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * What an authorization check is asked about: the operation, the convenience operation, the parent
 * the entity is reached through and, on update, the bean before the change.
 */
public class AuthInfo {

    /** The field of the parent through which the entity is reached (for allowed values, the referring field). */
    public Field referringField;
    public NavigationInfo parentInfo;
    public String operationName;
    public EntityOperation originalEntityOperation;
    public boolean isGetList;
    public EntityBeanObject oldBean;
}
