// Stand-in for the common library's module detail: a custom module as the module registry names it.
package com.calvodex.common.util;

public class SDModuleDetail {
    private final String name;

    public SDModuleDetail(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
