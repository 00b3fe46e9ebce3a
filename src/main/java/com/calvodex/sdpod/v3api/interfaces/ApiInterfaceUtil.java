/*
 * Hands the framework's cache and text lookups to the application. Cache keys get the context
 * appended after an underscore, and texts come from the resource bundle for the logged-in user's
 * locale.
 */
package com.calvodex.sdpod.v3api.interfaces;

import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIContext;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.ResourceBundle;

/**
 * The services the v3 API framework takes from the application: its cache and its texts.
 */
public class ApiInterfaceUtil {

    private static ApiInterfaceUtil apiInterfaceImpl = null;

    public static synchronized ApiInterfaceUtil getApiInterfaceImpl() {
        if (apiInterfaceImpl == null) {
            apiInterfaceImpl = new ApiInterfaceUtil();
        }
        return apiInterfaceImpl;
    }

    /** The value cached under the key (and the context, when one is given). */
    public Object getFromDOCache(String key, Object context) {
        // A key k with context 5 is stored as k_5, so reads must pass the same context that was
        // used when the value was added.
        return CacheUtil.getFromCache(context == null ? key : key + "_" + context);
    }

    /** Caches the value until one of the tables is written. */
    public void addToCache(String key, Object value, Object context, Collection tableNames) {
        CacheUtil.addToCache(context == null ? key : key + "_" + context, value, tableNames);
    }

    /** The text of an i18n key with its values filled in; a key without a text is itself the text. */
    public String getI18nMsg(String key, String[] args) {
        ResourcesUtil resources = ResourcesUtil.getInstance();
        ResourceBundle bundle = resources.getResourceBundle(resources.getLocale(APIContext.getLoggedInUserId()));
        String text = bundle.containsKey(key) ? bundle.getString(key) : key;
        // MessageFormat fills {0}, {1} and so on from args. With no args the text is returned
        // unformatted, so any quotes and braces in it stay exactly as written.
        return args == null || args.length == 0 ? text : MessageFormat.format(text, (Object[]) args);
    }
}
