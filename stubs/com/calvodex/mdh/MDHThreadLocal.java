// Stand-in for the multi-helpdesk framework's thread context: the helpdesk (portal) and user of the
// current call.
package com.calvodex.mdh;

public class MDHThreadLocal {
    private static final ThreadLocal<Long> HELPDESK = new ThreadLocal<>();
    private static final ThreadLocal<Long> USER = new ThreadLocal<>();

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
}
