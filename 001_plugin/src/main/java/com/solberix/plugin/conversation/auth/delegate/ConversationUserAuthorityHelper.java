/*
 * Builds user authorities by asking a PlatformUserAuthorityHelper to construct or promote them,
 * then wraps each result in ConversationUserAuthority, so every construct and promote path hands
 * out the widened subject rules. Only getContext passes the platform helper's value through
 * unwrapped.
 */
package com.solberix.plugin.conversation.auth.delegate;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.cell.user.authority.UserAuthorityContext;
import com.solberix.common.api.cell.user.authority.UserAuthorityHelper;
import com.solberix.common.impl.cell.user.PlatformUserAuthorityHelper;

import javax.servlet.http.HttpServletRequest;

public class ConversationUserAuthorityHelper implements UserAuthorityHelper {

    /**
     * Created once per helper instance; each construct method passes its argument to it unchanged
     * before wrapping the result.
     */
    private final UserAuthorityHelper delegate = new PlatformUserAuthorityHelper();

    @Override
    public UserAuthority construct(String userId) {
        return new ConversationUserAuthority(delegate.construct(userId));
    }

    @Override
    public UserAuthority construct(HttpServletRequest httpServletRequest) {
        return new ConversationUserAuthority(delegate.construct(httpServletRequest));
    }

    @Override
    public UserAuthority constructByUserName(String userName) {
        return new ConversationUserAuthority(delegate.constructByUserName(userName));
    }

    @Override
    public UserAuthority constructByToken(String token) {
        return new ConversationUserAuthority(delegate.constructByToken(token));
    }

    @Override
    public UserAuthority constructAdministrator() {
        return new ConversationUserAuthority(delegate.constructAdministrator());
    }

    @Override
    public UserAuthority tryPromoteToAdministrator(UserAuthority userAuthority) {
        // The argument goes to the platform helper as given, even when it is already a
        // ConversationUserAuthority, and the result is then wrapped again.
        return new ConversationUserAuthority(delegate.tryPromoteToAdministrator(userAuthority));
    }

    @Override
    public UserAuthority tryPromoteToAdministratorForce(UserAuthority userAuthority) {
        return new ConversationUserAuthority(delegate.tryPromoteToAdministratorForce(userAuthority));
    }

    @Override
    public UserAuthority constructUnknown() {
        return new ConversationUserAuthority(delegate.constructUnknown());
    }

    @Override
    public UserAuthorityContext getContext() {
        // Not wrapped: the context returned is the platform helper's own.
        return delegate.getContext();
    }
}
