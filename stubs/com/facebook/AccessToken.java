// Stand-in for the Facebook SDK's AccessToken: names the signed-in account.
package com.facebook;

public class AccessToken {
    private final String mUserId;

    public AccessToken(String userId) {
        mUserId = userId;
    }

    public String getUserId() {
        return mUserId;
    }
}
