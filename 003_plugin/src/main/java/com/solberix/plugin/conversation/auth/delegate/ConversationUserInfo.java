/*
 * Wraps a UserInfo and answers each query by forwarding it to that object, except isBIEditUser,
 * which reports true for any wrapped user.
 */
package com.solberix.plugin.conversation.auth.delegate;

import com.solberix.common.api.cell.user.authority.UserInfo;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ConversationUserInfo implements UserInfo {

    private final UserInfo delegate;

    /**
     * The delegate is stored without a null check, so a null argument causes a
     * NullPointerException only on the first getter call.
     */
    public ConversationUserInfo(UserInfo delegate) {
        this.delegate = delegate;
    }

    @Override
    public String getUserId() {
        return this.delegate.getUserId();
    }

    @Override
    public String getUserName() {
        return this.delegate.getUserName();
    }

    @Override
    public String getDisplayName() {
        return this.delegate.getDisplayName();
    }

    @Override
    public String getRealName() {
        return this.delegate.getRealName();
    }

    @Override
    public Locale clientLocale() {
        return this.delegate.clientLocale();
    }

    @Override
    public Locale userLocale() {
        return this.delegate.userLocale();
    }

    @Override
    public boolean isAdmin() {
        return this.delegate.isAdmin();
    }

    @Override
    public boolean isBIViewUser() {
        return this.delegate.isBIViewUser();
    }

    /**
     * Ignores the delegate and always grants edit status, while isBIViewUser and isAdmin still
     * come from the wrapped user.
     */
    public boolean isBIEditUser() {
        return true;
    }

    @Override
    public List<Map<String, String>> getDepartmentPosts() {
        return this.delegate.getDepartmentPosts();
    }

    @Override
    public List<String> getCustomRoleNames() {
        return this.delegate.getCustomRoleNames();
    }
}
