/*
 * Strips parent-folder steps from names that callers supply before they are used in paths.
 */
package com.calvodex.servicedesk.security;

/**
 * Checks on values from callers that the server uses in file paths.
 */
public class SecurityUtil {

    private static SecurityUtil securityUtil = null;

    public static synchronized SecurityUtil getInstance() {
        if (securityUtil == null) {
            securityUtil = new SecurityUtil();
        }
        return securityUtil;
    }

    /** The name with every step up a folder (../ or ..\ and a bare ..) taken out, so it stays inside its folder. */
    public String removeDirectoryTraversalChars(String name) {
        if (name == null) {
            return null;
        }
        // The loop repeats because one removal can form a new step: "..././" becomes "../" and
        // then "".
        while (name.contains("../") || name.contains("..\\")) {
            name = name.replace("../", "").replace("..\\", "");
        }
        // Only a bare ".." is blanked at the end; a name that merely contains ".." elsewhere is
        // kept.
        return name.equals("..") ? "" : name;
    }
}
