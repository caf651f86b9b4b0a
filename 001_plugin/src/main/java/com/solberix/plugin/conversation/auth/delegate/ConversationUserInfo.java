/*
 * Wraps a UserInfo and forwards every query to it, except isBIEditUser, which always reports true.
 * ConversationUserAuthority.getInfo returns this wrapper, so callers of that authority see every
 * user as a BI edit user.
 */
package com.solberix.plugin.conversation.auth.delegate;

import com.solberix.common.api.cell.user.authority.UserInfo;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ConversationUserInfo implements UserInfo {

    private final UserInfo delegate;

    public ConversationUserInfo(UserInfo delegate) {
        this.delegate = delegate;
    }

    @Override
    public String getUserId() {
        return delegate.getUserId();
    }

    @Override
    public String getUserName() {
        return delegate.getUserName();
    }

    @Override
    public String getDisplayName() {
        return delegate.getDisplayName();
    }

    @Override
    public String getRealName() {
        return delegate.getRealName();
    }

    @Override
    public Locale clientLocale() {
        return delegate.clientLocale();
    }

    @Override
    public Locale userLocale() {
        return delegate.userLocale();
    }

    @Override
    public boolean isAdmin() {
        return delegate.isAdmin();
    }

    @Override
    public boolean isBIViewUser() {
        return delegate.isBIViewUser();
    }

    /**
     * Ignores the delegate, so a user the platform does not mark as an edit user still reads as
     * one here. isBIViewUser, by contrast, keeps the delegate's answer.
     */
    @Override
    public boolean isBIEditUser() {
        return true;
    }

    @Override
    public List<Map<String, String>> getDepartmentPosts() {
        return delegate.getDepartmentPosts();
    }

    @Override
    public List<String> getCustomRoleNames() {
        return delegate.getCustomRoleNames();
    }
}
