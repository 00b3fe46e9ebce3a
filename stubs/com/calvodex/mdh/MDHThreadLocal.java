// Stand-in for the multi-helpdesk framework's thread context: the helpdesk (portal) and user of the current call.
package com.calvodex.mdh;

import java.util.HashMap;
import java.util.Map;

public class MDHThreadLocal {
    private static final ThreadLocal<Long> HELPDESK = new ThreadLocal<>();
    private static final ThreadLocal<Long> USER = new ThreadLocal<>();
    private static final ThreadLocal<Boolean> SKIP_USER_VALIDATION = ThreadLocal.withInitial(() -> Boolean.FALSE);

    public static Long getHelpdesk() {
        Long id = HELPDESK.get();
        return id == null ? MDHSettings.getInstance().getDefaultHelpdeskId() : id;
    }

    public static void setHelpdeskId(Long helpdeskId) {
        HELPDESK.set(helpdeskId);
    }

    public static void removeHelpdesk() {
        HELPDESK.remove();
    }

    public static Long getUserId() {
        return USER.get();
    }

    public static void setUserId(Long userId) {
        USER.set(userId);
    }

    /** Whether the current call skips the check that its users belong to the helpdesk. */
    public static Boolean skipUserValidation() {
        return SKIP_USER_VALIDATION.get();
    }

    public static void setUserSkipValidation(Boolean skip) {
        SKIP_USER_VALIDATION.set(skip);
    }

    /** False: each helpdesk of this stand-in keeps its own users; no directory is shared between them. */
    public static Boolean isESMDirectory() {
        return Boolean.FALSE;
    }

    private static final ThreadLocal<java.util.Locale> LOCALE = new ThreadLocal<>();

    /** The language of the current call, or null for the user's own. */
    public static java.util.Locale getLocale() {
        return LOCALE.get();
    }

    private static final ThreadLocal<Map<String, Object>> ADDITIONAL_INFO = ThreadLocal.withInitial(HashMap::new);

    /** Makes the helpdesk the current call's helpdesk. */
    public static void loadHelpdeskDetails(Long helpdeskId) {
        setHelpdeskId(helpdeskId);
    }

    /** A value that the current call's caller set for the helpdesk framework, or null. */
    public static Object getAdditionalInfo(String key) {
        return ADDITIONAL_INFO.get().get(key);
    }

    /** False: no call here comes from the native mobile app. */
    public static boolean isRequestFromSDPMobileNative() {
        return false;
    }

    public static void setAdditionalInfo(String key, Object value) {
        ADDITIONAL_INFO.get().put(key, value);
    }
}
