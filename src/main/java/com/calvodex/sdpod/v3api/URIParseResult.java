/*
 * Holds the parts read from one v3 API path as plain public fields, which the servlet copies one
 * by one into an APIRequest; the servlet checks entityId for null before it wraps it.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * A v3 API path read into the entity it names, the id, the parents it is reached through and the
 * convenience operation, for example /changes/5/descriptive_fields/7 or /requests/12/close.
 */
public class URIParseResult {

    public String firstTokenInPath;
    public Entity entity;
    public Long entityId;
    public NavigationInfo navigationInfo;
    public String convenienceOperationName;
    public String convenienceOperationParam;
}
