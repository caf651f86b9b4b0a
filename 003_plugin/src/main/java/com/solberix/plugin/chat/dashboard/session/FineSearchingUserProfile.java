/*
 * Minimal user profile for dashboard searching that stores only the user name given at
 * construction and returns it unchanged.
 */
package com.solberix.plugin.chat.dashboard.session;

import com.solberix.plugin.chat.dashboard.api.searching.user.SearchingUserProfile;

public class FineSearchingUserProfile implements SearchingUserProfile {
    private final String userName;
    public FineSearchingUserProfile(String userName) {
        this.userName = userName;
    }

    @Override
    public String getUserName() {
        return userName;
    }
}
