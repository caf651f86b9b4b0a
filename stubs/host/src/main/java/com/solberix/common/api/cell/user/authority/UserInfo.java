package com.solberix.common.api.cell.user.authority;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Host stand-in: the BI platform's UserInfo, with only the members the plug-in calls.
 */
public interface UserInfo {
    String getUserId();

    String getUserName();

    String getDisplayName();

    String getRealName();

    Locale clientLocale();

    boolean isAdmin();

    boolean isBIViewUser();

    List<String> getCustomRoleNames();

    List<Map<String, String>> getDepartmentPosts();

    boolean isBIEditUser();

    Locale userLocale();
}
