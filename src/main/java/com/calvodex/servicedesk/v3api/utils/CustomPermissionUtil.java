/*
 * Answers whether a user may act on a custom module; the answer rests on the user's SDAdmin role
 * alone and is the same for every module, operation and bean.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.EntityOperation;

/**
 * Permissions on custom modules.
 */
public class CustomPermissionUtil {

    /** Whether the user may run the operation on the custom module: administrators (SDAdmin) may. */
    public static Boolean isUserAllowed(String moduleName, EntityOperation operation, Object bean, long userId) {
        return ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId);
    }
}
