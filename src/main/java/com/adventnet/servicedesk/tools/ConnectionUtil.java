/*
 * Reports which database product sits behind the connections that RelationalAPI hands out.
 */
package com.adventnet.servicedesk.tools;

import com.adventnet.db.api.RelationalAPI;
import java.sql.Connection;

/**
 * The database the server runs on.
 */
public class ConnectionUtil {

    /** The name of the database product in lower case, e.g. "h2". */
    public static String getActiveDBServer() throws Exception {
        // The try-with-resources block closes the connection after the metadata is read, even when
        // the read throws.
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            return connection.getMetaData().getDatabaseProductName().toLowerCase();
        }
    }
}
