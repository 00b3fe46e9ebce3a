/*
 * Answers questions about the running server from SDPServer settings and JVM system properties,
 * through a lazily created shared instance. Each call reads the setting afresh, and nothing is
 * cached here.
 */
package com.adventnet.servicedesk.server.utils;

import com.calvodex.servicedesk.server.SDPServer;
import java.io.File;

/**
 * Facts about the running server: its root folder, where its files live.
 */
public class SDDataManager {

    private static SDDataManager sdDataManager = null;

    public static synchronized SDDataManager getInstance() {
        if (sdDataManager == null) {
            sdDataManager = new SDDataManager();
        }
        return sdDataManager;
    }

    /** The absolute server root folder (the server.home setting), ending with a separator. */
    public String getRootDir() {
        // getAbsolutePath resolves a relative server.home against the working directory. The
        // appended separator lets callers concatenate file names directly.
        return new File(SDPServer.getSetting("server.home")).getAbsolutePath() + File.separator;
    }

    /** The word size of the running Java, "64" or "32". */
    public String getBuildArchitecture() {
        // The sun.arch.data.model property is not set by every JVM; where it is absent, "64" is
        // assumed.
        return System.getProperty("sun.arch.data.model", "64");
    }

    /** The product name that system mails show (setting product.name). */
    public String getProductName() {
        return SDPServer.getSetting("product.name");
    }

    /** The build number that system mails show (setting product.build). */
    public String getBuildNumber() {
        return SDPServer.getSetting("product.build");
    }
}
