// Stand-in for the sign-in service: checks passwords against AaaPassword's salted hashes; holds the call's credential.
package com.adventnet.authentication.util;

import com.adventnet.authentication.Credential;
import com.adventnet.db.api.RelationalAPI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HexFormat;

public class AuthUtil {
    private static final ThreadLocal<Credential> CREDENTIAL = new ThreadLocal<>();

    /** The credential of the current call, or null outside a signed-in call. */
    public static Credential getUserCredential() {
        return CREDENTIAL.get();
    }

    public static void setUserCredential(Credential credential) {
        if (credential == null) {
            CREDENTIAL.remove();
        } else {
            CREDENTIAL.set(credential);
        }
    }

    /** The credential of the login when the password is right, else null. */
    public static Credential validateCredentials(String loginName, String password) throws SQLException {
        String sql = "SELECT l.USER_ID, a.ACCOUNT_ID, p.SALT, p.PASSWORD FROM AaaLogin l JOIN AaaAccount a ON a.LOGIN_ID = l.LOGIN_ID "
                + "JOIN AaaPassword p ON p.ACCOUNT_ID = a.ACCOUNT_ID WHERE l.NAME = ?";
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, loginName);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                byte[] expected = rs.getString(4).getBytes(StandardCharsets.US_ASCII);
                byte[] given = hash(rs.getString(3), password).getBytes(StandardCharsets.US_ASCII);
                return MessageDigest.isEqual(expected, given) ? new Credential(rs.getLong(1), rs.getLong(2), loginName) : null;
            }
        }
    }

    /** Sets a new password (with a new salt) for the login; this stand-in has one service and domain. */
    public static void changePasswordForUser(String loginName, String serviceName, Object accountProperties, String newPassword, String domainName)
            throws SQLException {
        byte[] saltBytes = new byte[16];
        new SecureRandom().nextBytes(saltBytes);
        String salt = HexFormat.of().formatHex(saltBytes);
        String sql = "UPDATE AaaPassword SET SALT = ?, PASSWORD = ? WHERE ACCOUNT_ID IN (SELECT a.ACCOUNT_ID FROM AaaAccount a "
                + "JOIN AaaLogin l ON l.LOGIN_ID = a.LOGIN_ID WHERE l.NAME = ?)";
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, salt);
            ps.setString(2, hash(salt, newPassword));
            ps.setString(3, loginName);
            ps.executeUpdate();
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
