// Stand-in for the Facebook SDK's AccessToken.
package com.facebook;

/**
 * Unlike the SDK's token, which has no name or email, this one carries them so GraphRequest can
 * answer a me request.
 */
public final class AccessToken {
    private static AccessToken currentAccessToken;

    private final String userId;
    private final String name;
    private final String email;

    public AccessToken(String userId, String name, String email) {
        this.userId = userId;
        this.name = name;
        this.email = email;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public String toString() {
        return "{AccessToken userId:" + userId + " name:" + name + " email:" + email + "}";
    }
}
