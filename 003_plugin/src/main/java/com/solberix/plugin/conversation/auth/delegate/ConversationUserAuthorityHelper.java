/*
 * Wraps a platform user-authority helper so that every authority it builds or promotes comes back
 * as a ConversationUserAuthority, while the context comes straight from the platform helper. Each
 * construct or promote call passes its argument unchanged to the delegate and wraps whatever the
 * delegate returns.
 */
package com.solberix.plugin.conversation.auth.delegate;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.cell.user.authority.UserAuthorityContext;
import com.solberix.common.api.cell.user.authority.UserAuthorityHelper;
import com.solberix.common.impl.cell.user.PlatformUserAuthorityHelper;

import javax.servlet.http.HttpServletRequest;

public class ConversationUserAuthorityHelper implements UserAuthorityHelper {
    /**
     * Created once in the constructor and never replaced; every method except updateUserCacheSize
     * reads it.
     */
    private final UserAuthorityHelper delegate;

    public ConversationUserAuthorityHelper() {
        this.delegate = new PlatformUserAuthorityHelper();
    }
    /**
     * The platform helper does the whole login-string lookup; this class only wraps the authority
     * it returns.
     */
    @Override
    public UserAuthority construct(String loginString) {
        return new ConversationUserAuthority(delegate.construct(loginString));
    }

    @Override
    public UserAuthority construct(HttpServletRequest httpServletRequest) {
        return new ConversationUserAuthority(delegate.construct(httpServletRequest));
    }

    @Override
    public UserAuthority constructByUserName(String username) {
        return new ConversationUserAuthority(delegate.constructByUserName(username));
    }

    @Override
    public UserAuthority constructByToken(String token) {
        return new ConversationUserAuthority(delegate.constructByToken(token));
    }

    @Override
    public UserAuthority constructAdministrator() {
        return new ConversationUserAuthority(delegate.constructAdministrator());
    }

    /**
     * The argument goes to the delegate as given, even when it is already a
     * ConversationUserAuthority, and the result is wrapped again.
     */
    @Override
    public UserAuthority tryPromoteToAdministrator(UserAuthority userAuthority) {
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

    /**
     * Returned without wrapping, so callers see the platform helper's own context.
     */
    @Override
    public UserAuthorityContext getContext() {
        return this.delegate.getContext();
    }

    /**
     * 不做任何处理，始终返回null
     */
    public UserAuthorityHelper updateUserCacheSize(int cacheSize) {
        return null;
    }
}
