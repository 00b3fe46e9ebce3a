// Stand-in for the sign-in service's credential: who is signed in for the current call.
package com.adventnet.authentication;

public class Credential {

    private final long userId;
    private final long accountId;
    private final String loginName;

    public Credential(long userId, long accountId, String loginName) {
        this.userId = userId;
        this.accountId = accountId;
        this.loginName = loginName;
    }

    public long getUserId() {
        return userId;
    }

    public long getAccountId() {
        return accountId;
    }

    public String getLoginName() {
        return loginName;
    }
}
