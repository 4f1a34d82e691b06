package com.calbeto.qahwa.api;

public class FacebookHelper {
    /** Graph API URL of the user's profile picture */
    public static String getFacebookProfilePictureUrl(String userId) {
        return "https://graph.facebook.com/" + userId + "/picture?type=large";
    }
}
