// Stand-in for the sign-in service: checks passwords against AaaPassword's salted hashes.
package com.adventnet.authentication.util;

import com.adventnet.db.api.RelationalAPI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HexFormat;

public class AuthUtil {
    /** The user id of the login when the password is right, else null. */
    public static Long validateCredentials(String loginName, String password) throws SQLException {
        String sql = "SELECT l.USER_ID, p.SALT, p.PASSWORD FROM AaaLogin l JOIN AaaAccount a ON a.LOGIN_ID = l.LOGIN_ID "
                + "JOIN AaaPassword p ON p.ACCOUNT_ID = a.ACCOUNT_ID WHERE l.NAME = ?";
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, loginName);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                byte[] expected = rs.getString(3).getBytes(StandardCharsets.US_ASCII);
                byte[] given = hash(rs.getString(2), password).getBytes(StandardCharsets.US_ASCII);
                return MessageDigest.isEqual(expected, given) ? Long.valueOf(rs.getLong(1)) : null;
            }
        }
    }

    /** Hex SHA-256 of salt followed by password. */
    private static String hash(String salt, String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(digest.digest((salt + password).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
